/*
 * Handles the answer to the hello request that opens a polling session. Failure sets stopped, so
 * later polls are refused. Any response marks the session running and runs onResponded before the
 * body is parsed, so the poll loop starts even when onError(null) follows instead of onOpen.
 */
package com.alravo.core.signaling

import com.google.gson.JsonObject
import com.alravo.core.utils.GsonUtils
import com.alravo.core.utils.JsonUtils.getInt
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PollingStartCallback(
    val session: PollingSession,
    val onResponded: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        session.stopped = true
        if (call.isCanceled()) return
        session.listener?.onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        session.running = true
        onResponded.invoke()
        val bodyStr = response.body()!!.string()
        val jsonObject =
            GsonUtils.fromJson(bodyStr, JsonObject::class.java)
        if (jsonObject == null) {
            session.listener?.onError(null)
            return
        }
        session.listener?.onOpen(getInt(jsonObject, "ver"))
    }
}
