/*
 * WsSender holds one okhttp WebSocket at a time; startConnect opens it. okhttp's callbacks update
 * currentStatus and forward to the WsStatusListener. A close or failure of the current socket
 * clears it and schedules connect() on an executor that all senders share. Callbacks from a socket
 * since replaced or stopped fail an identity check and are dropped. stopConnect sets stopped,
 * cancels the pending retry and closes the socket, so no retry follows.
 */
package com.alravo.core.utils

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * A WebSocket on okhttp that reconnects after a drop, each wait growing by reconnectBackoff.
 */
class WsManager private constructor() {

    interface WsStatusListener {
        fun onOpen(response: Response)
        fun onMessage(text: String)
        fun onMessage(bytes: ByteString)
        fun onClosed(code: Int, reason: String)
        fun onReconnect()
        fun onFailure(t: Throwable)
    }

    class WsSender private constructor(
        private val wsUrl: String,
        private val needReconnect: Boolean,
        private val reconnectInterval: Int,
        private val reconnectBackoff: Double,
        private val client: OkHttpClient
    ) {
        class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
            private var wsUrl = ""
            /**
             * By default it reconnects, the first wait is 1000 ms, and a backoff of 1.0 keeps
             * every wait at 1000 ms.
             */
            private var needReconnect = true
            private var reconnectInterval = 1000
            private var reconnectBackoff = 1.0
            private var client: OkHttpClient? = null

            fun wsUrl(url: String) = apply { wsUrl = url }
            fun needReconnect(need: Boolean) = apply { needReconnect = need }
            fun reconnectInterval(ms: Int) = apply { reconnectInterval = ms }
            fun reconnectBackoff(factor: Double) = apply { reconnectBackoff = factor }
            fun client(client: OkHttpClient) = apply { this.client = client }
            /**
             * Without a client, the shared HttpClientBase client is used.
             */
            fun build() = WsSender(
                wsUrl, needReconnect, reconnectInterval, reconnectBackoff,
                client ?: HttpClientBase.getInstance()
            )
        }

        /**
         * -1 closed, 0 connecting, 1 open.
         */
        @Volatile
        var currentStatus = -1
            private set

        val isWsConnected: Boolean
            get() = currentStatus == 1

        private var listener: WsStatusListener? = null
        private var webSocket: WebSocket? = null
        @Volatile
        private var stopped = true
        /**
         * Counts retries since the last open; onOpen resets it to 0.
         */
        private var reconnectCount = 0
        private var reconnectTask: ScheduledFuture<*>? = null

        fun setWsStatusListener(listener: WsStatusListener) {
            this.listener = listener
        }

        @Synchronized
        fun startConnect() {
            // Cleared before connect(), which returns early while stopped is set.
            stopped = false
            connect()
        }

        @Synchronized
        fun stopConnect() {
            stopped = true
            // false does not interrupt a connect already running; that connect sees stopped and
            // returns.
            reconnectTask?.cancel(false)
            currentStatus = -1
            // Sends close code 1000. Nulling the field makes this socket's later callbacks fail
            // isCurrent, so its close starts no retry.
            webSocket?.close(1000, "normal close")
            webSocket = null
        }

        /**
         * Returns false when no socket is held. okhttp's send only queues the text, so true does
         * not mean it was delivered.
         */
        fun send(text: String): Boolean = webSocket?.send(text) ?: false

        @Synchronized
        private fun connect() {
            // A second call while connecting or open does nothing, and so does a retry that fires
            // after stop.
            if (stopped || currentStatus != -1) return
            currentStatus = 0
            webSocket = client.newWebSocket(Request.Builder().url(wsUrl).build(), socketListener)
        }

        @Synchronized
        private fun reconnectLater() {
            if (stopped || !needReconnect) return
            // The delay is computed before the count grows. With 1000 ms and a backoff of 2.0, the
            // retries wait 1000, 2000, then 4000 ms.
            val delay = (reconnectInterval * Math.pow(reconnectBackoff, reconnectCount.toDouble())).toLong()
            reconnectCount++
            listener?.onReconnect()
            // connect runs on the shared ws-reconnect thread and checks stopped again there.
            reconnectTask = scheduler.schedule({ connect() }, delay, TimeUnit.MILLISECONDS)
        }

        private val socketListener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!isCurrent(webSocket)) return
                // Status and count change before the listener hears, so isWsConnected is already
                // true inside onOpen.
                currentStatus = 1
                reconnectCount = 0
                listener?.onOpen(response)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                listener?.onMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                listener?.onMessage(bytes)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close, so okhttp finishes the close handshake and then
                // calls onClosed.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!isCurrent(webSocket)) return
                // The listener hears of the close first, so it may still stop the reconnect.
                listener?.onClosed(code, reason)
                dropped()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!isCurrent(webSocket)) return
                // Set before the listener runs, so isWsConnected reads false inside onFailure.
                currentStatus = -1
                listener?.onFailure(t)
                dropped()
            }
        }

        // Locked, so a callback that beats connect()'s assignment waits for it; a socket replaced
        // or stopped since is ignored.
        @Synchronized
        private fun isCurrent(webSocket: WebSocket) = webSocket === this.webSocket

        @Synchronized
        private fun dropped() {
            // Clearing the socket lets the scheduled connect() pass its currentStatus check.
            currentStatus = -1
            webSocket = null
            reconnectLater()
        }
    }

    companion object {
        /**
         * One daemon thread for every WsSender, so pending retries run one at a time and do not
         * keep the process alive.
         */
        private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "ws-reconnect").apply { isDaemon = true }
        }
    }
}
