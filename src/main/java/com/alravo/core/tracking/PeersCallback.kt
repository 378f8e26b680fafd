package com.alravo.core.tracking

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.logger.LoggerConfig
import com.alravo.core.utils.GsonUtils
import com.alravo.core.utils.ResponseBodyUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class PeersCallback(private val tracker: PeerTracker) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (call.isCanceled()) {
            return
        }
        Logger.e("doPeersReq fail", e.message)
        val stats = tracker.currentStats()
        stats.httpDownloaded = 0
        stats.p2pDownloaded = 0
        stats.p2pUploaded = 0
    }

    override fun onResponse(call: Call, response: Response) {
        if (tracker.closed) return response.close()

        val stats = tracker.currentStats()
        stats.httpDownloaded = 0
        stats.p2pDownloaded = 0
        stats.p2pUploaded = 0

        if (response.code() == 200) {
            try {
                val body = response.body()!!.string()
                val json = GsonUtils.fromJson(body, JsonObject::class.java) ?: return

                if (LoggerConfig.isEnabled()) {
                    Logger.d(json)
                }
                tracker.handleChannelPeers(json)
            } catch (e: Exception) {
                Logger.e(ResponseBodyUtils.stackTraceToString(e))
            }
        }
        response.close()
    }
}
