/*
 * Passes polling events on to the owning WebSocketSignaling's listener. Errors and closes are
 * ignored while its WebSocket reports connected, so stopping polling after the WebSocket reopens
 * does not announce a close. Each element of a polled array is forwarded as a JSON object with the
 * signaling's name.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.orhanobut.logger.Logger
import com.alravo.core.utils.ResponseBodyUtils

class PollingSignalListener(val signaling: WebSocketSignaling) : PollingListener {
    override fun onOpen(version: Int) {
        Logger.i("http polling opened")
        signaling.listener?.onOpen()
    }

    override fun onError(e: Exception?) {
        if (signaling.wsManager.isWsConnected) {
            return
        }
        e?.let {
            Logger.e(ResponseBodyUtils.stackTraceToString(it))
        }
        signaling.listener?.onClose()
    }

    override fun onClose() {
        if (signaling.wsManager.isWsConnected) {
            return
        }
        signaling.listener?.onClose()
    }

    override fun onMessage(msgs: JsonArray) {
        signaling.listener?.also { l ->
            msgs.iterator().forEach {
                l.onMessage(it.getAsJsonObject(), signaling.name)
            }
        }
    }
}
