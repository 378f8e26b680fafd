/*
 * Provides peer signaling over a reconnecting WebSocket, with HTTP long polling as a fallback. A
 * WebSocket failure other than SocketException starts polling with a hello request. A later
 * WebSocket open stops polling. While polling runs, send() prefers it, and isOpen() counts either
 * channel. Server "close" actions and close codes 4000–4999 end both channels. Other closes only
 * notify the listener, leaving reconnection to WsManager.
 */
package com.alravo.core.signaling

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.logger.LoggerConfig
import com.alravo.core.tracking.PeerTracker
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.GlobalInstance
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.ResponseBodyUtils
import com.alravo.core.utils.WsManager
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.JsonUtils.getInt
import com.alravo.core.utils.JsonUtils.getString
import com.alravo.core.utils.JsonUtils.parseJsonObject
import java.net.SocketException
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okio.ByteString

class WebSocketSignaling(addr: String, pingInterval: Int, override val name: String) :
    Signaling {

    @JvmField
    var listener: SignalListener? = null
    /**
     * Makes onFailure report a signal exception to GlobalInstance only once for this instance.
     */
    var exceptionReported = false

    val wsManager: WsManager.WsSender
    val polling : PollingSession

    init {
        polling = PollingSession(addr)

        if (LoggerConfig.isEnabled()) Logger.d("websocket $name addr：$addr")
        // Math.random() is in [0, 1), so this is 15 to 59 seconds; for example 0.5 gives 15 + 22.5
        // = 37.5, truncated to 37, so the interval is 37000 ms.
        val additionalReconnect = (15 + Math.random() * 45).toInt()
        val httpClientBuilder = HttpClientBase.getInstance().newBuilder()
        httpClientBuilder.pingInterval(pingInterval.toLong(), TimeUnit.SECONDS)
        httpClientBuilder.retryOnConnectionFailure(true)
        wsManager = WsManager.WsSender.Builder(PeerTracker.sharedState.getContext()!!).wsUrl(addr)
            .needReconnect(true)
            .reconnectInterval(additionalReconnect * 1000)
            .reconnectBackoff(1.3)
            .client(httpClientBuilder.build())
            .build()
        wsManager.setWsStatusListener(object : WsManager.WsStatusListener {
            override fun onOpen(response: Response) {
                Logger.i("$name signal connection opened")
                // When polling was the active channel, the listener is not told of a second open.
                // The onClose that polling.stop() raises reaches PollingSignalListener, which
                // ignores it if the WebSocket reports connected.
                if (polling.running) {
                    polling.stop()
                } else {
                    listener?.onOpen()
                }
            }

            override fun onMessage(text: String) {
                try {
                    val json = parseJsonObject(text)
                    val action = getString(json, "action") ?: return
                    if (action == "close") {
                        close()
                        Logger.w("server close signal $name reason ${getString(json, "reason")}")
                    } else if (action == "ver") {
                        getInt(json, "ver")
                    } else {
                        listener?.onMessage(json, name)
                    }
                } catch (e: Exception) {
                    Logger.e(ResponseBodyUtils.stackTraceToString(e))
                }
            }

            override fun onMessage(bytes: ByteString) {}
            override fun onClosed(code: Int, reason: String) {
                Logger.i("$name signal ws connection closed, code:$code, reason:$reason")
                // RFC 6455 leaves 4000–4999 to applications; such a close shuts down both
                // channels, while any other code only notifies the listener.
                if (code in 4000..4999) {
                    close()
                } else {
                    listener?.onClose()
                }
            }

            override fun onReconnect() {
                Logger.w("$name signal reconnect")
            }

            override fun onFailure(t: Throwable) {
                Logger.e("$name signal ws connection failed, reason: ${t.message}")
                // A SocketException neither starts polling nor is reported.
                if (t !is SocketException) {
                    if (!polling.running) {
                        Logger.i("start polling")
                        // stopped is cleared so poll() will issue requests again after an earlier
                        // stop.
                        polling.stopped = false
                        polling.setListener(PollingSignalListener(this@WebSocketSignaling))
                        // once the hello request is answered, the polling loop begins
                        val callback = { PollingSession.poll(polling) }
                        // The hello is a POST with an empty body, since json defaults to "".
                        polling.httpClient.newCall(polling.buildRequest(true, true))
                            .enqueue(PollingStartCallback(polling, callback))
                    }
                    if (!exceptionReported) {
                        GlobalInstance.getInstance().onSignalException(EngineException(t))
                        exceptionReported = true
                    }
                }
            }
        })
    }

    override fun connect() {
        wsManager.startConnect()
    }

    override fun close() {
        wsManager.stopConnect()
        polling.stop()
    }

    override fun isClosed(): Boolean {
        // Closed only when status is -1 and polling is not running, read under the same lock that
        // reconnect() uses.
        synchronized(wsManager) { return wsManager.currentStatus == -1 && !polling.running }
    }

    override fun isBackupConnected(): Boolean { return false }

    override fun isOpen(): Boolean {
        return polling.running || synchronized(wsManager) { wsManager.currentStatus } == 1
    }

    override fun destroy() {
        // The listener is cleared first, so the onClose raised while closing reaches no one.
        listener = null
        close()
        polling.stop()
        polling.listener = null
    }

    override fun reconnect() {
        synchronized(wsManager) {
            // Starts a connection only when status is neither 1 nor 0, so a repeat call does not
            // open a second one.
            if (wsManager.currentStatus != 1 && wsManager.currentStatus != 0) wsManager.startConnect()
        }
    }

    fun send(msg: Map<String, Any>) {
        // With neither channel available the message is neither sent nor queued.
        if (polling.running) {
            polling.send(msg)
        } else if (wsManager.isWsConnected) {
            wsManager.send(JsonUtils.toJson(msg)!!)
        }
    }

    override fun sendSignal(
        remotePeerId: String,
        data: JsonObject,
        trackerUsername: String?
    ) {
        val map = mutableMapOf<String, Any>()
        map["to_peer_id"] = remotePeerId
        map["action"] = "signal"
        map["data"] = data
        send(map)
    }

    override fun sendReject(
        remotePeerId: String, reason: String?,
        fatal: Boolean, trackerUsername: String?
    ) {
        val map = mutableMapOf<String, Any>()
        map["action"] = "reject"
        map["to_peer_id"] = remotePeerId
        // "fatal" is written only when true, and "reason" only when non-null.
        if (fatal) map["fatal"] = true
        reason?.let { map["reason"] = reason }
        send(map)
    }

    override fun setListener(listener: SignalListener?) { this.listener = listener }
}
