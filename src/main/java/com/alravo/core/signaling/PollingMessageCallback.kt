package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.alravo.core.utils.GsonUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Long-poll callback that immediately re-arms the next poll so one request is always outstanding.
 */
class PollingMessageCallback(val session: PollingSession) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (call.isCanceled()) return
        if (session.running) {
            // Retries while the count is 0..3, so up to four re-polls after the first failure
            // before reporting an error.
            if (session.retryCount <= 3) {
                session.retryCount++
                PollingSession.poll(session)
            } else {
                session.running = false
                session.listener?.onError(e)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // An error status is handled as a failed poll. Otherwise re-polls before parsing, so a bad
        // body never breaks the loop; a non-array body is silently dropped.
        if (!response.isSuccessful) {
            response.close()
            return onFailure(call, IOException("status ${response.code()}"))
        }
        session.retryCount = 0
        PollingSession.poll(session)
        response.body()?.let {
            val bodyStr = it.string()
            val jsonArray =
                GsonUtils.fromJson(bodyStr, JsonArray::class.java)
            if (jsonArray != null) {
                session.listener?.onMessage(jsonArray)
            }
        }
    }

}
