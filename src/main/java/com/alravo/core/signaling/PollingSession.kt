/*
 * Carries signaling over plain HTTP when a WebSocket cannot be used. The ws or wss address is
 * rewritten to http or https, and the companion poll keeps one long GET outstanding, chained by
 * PollingMessageCallback. Outgoing messages are queued and POSTed in batches. The volatile stopped
 * flag blocks new polls. running is set by PollingStartCallback once the hello request is
 * answered, and tells callers that polling is the active channel.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.GsonUtils
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class PollingSession(addr: String) {
    @JvmField
    var listener: PollingListener? = null
    var pollCall: Call? = null
    val pendingMessages = ConcurrentLinkedQueue<Map<String, Any>>()
    var retryCount: Int = 0

    val httpClient : OkHttpClient
    var httpAddr: String = if (addr.startsWith("wss")) {
        addr.replaceFirst("wss", "https")
    } else {
        addr.replaceFirst(Regex("^ws"), "http")
    }
    @Volatile
    var stopped: Boolean = false
    @Volatile
    var running: Boolean = false
    @Volatile var sending = false

    companion object {
        /**
         * Returns without a request once stopped is set, so a stopped session is not restarted by
         * a late callback; pollCall is stored so stop() can cancel the poll in flight.
         */
        fun poll(session: PollingSession) {
            if (session.stopped) { return }
            val call = session.httpClient.newCall(session.buildRequest(false, false))
            call.enqueue(PollingMessageCallback(session))
            session.pollCall = call
        }
    }

    init {
        // Zero timeouts turn off OkHttp's limits, so a long poll may wait on the server
        // indefinitely.
        httpClient = HttpClientBase.getInstance().newBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    fun setListener(listener: PollingListener) {
        this.listener = listener
    }

    fun send(msg: Map<String, Any>) {
        pendingMessages.add(msg)
        // While a flush is in flight the message only stays queued; that flush's onResponse sees
        // the non-empty queue and flushes again.
        if (!sending) {
            flush()
        }
    }

    /**
     * Sends every queued message as one JSON array; each message is taken off the queue as it is
     * added, so one queued meanwhile waits for the next flush.
     */
    fun flush() {
        val jsonArray = JsonArray()
        generateSequence { pendingMessages.poll() }.forEach {
            jsonArray.add(GsonUtils.gson.toJsonTree(it))
        }
        sending = true
        httpClient.newCall(buildRequest(false, true, JsonUtils.toJson(jsonArray)!!)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                sending = false
                if (call.isCanceled()) return
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                sending = false
                if (!pendingMessages.isEmpty()) {
                    flush()
                }
            }

        })
    }

    fun stop() {
        if (running) {
            stopped = true
            running = false
            pollCall?.cancel()
            listener?.onClose()
        }
    }

    // hello marks the request that opens the polling session
    fun buildRequest(hello: Boolean, post: Boolean, json: String = ""): Request {
        // The hello marker is appended with "&", so httpAddr is expected to already carry a query
        // string.
        val url = if (hello) "$httpAddr&hello" else httpAddr
        val builder = Request.Builder()
            .url(url)
        if (post) {
            builder.post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json))
        }
        return builder.build()
    }
}
