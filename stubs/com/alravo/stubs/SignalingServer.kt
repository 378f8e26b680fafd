/*
 * Stand-in for the signaling server, which can't be had here: a relay on 127.0.0.1 that takes each
 * peer at /ws/signal by the `id` in its address's query string, over a WebSocket or over HTTP
 * long-polling (hello POST at `&hello`, GET for pending messages, POSTed arrays of outgoing ones),
 * and forwards every `signal` and `reject` to the named peer with `from_peer_id` set, on that peer's
 * transport.
 */
package com.alravo.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.internal.ws.WebSocketProtocol
import okio.BufferedSink
import okio.Okio

class SignalingServer {
    private val serverSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val threads = Executors.newCachedThreadPool { Thread(it, "signaling-server").apply { isDaemon = true } }
    private val connections = ConcurrentHashMap.newKeySet<Socket>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    // Messages waiting for a peer that polls, or whose socket is not open yet.
    private val mailboxes = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()

    /** When false, WebSocket upgrades are refused with 403, so clients must poll. */
    @Volatile
    var acceptWebSocket = true

    /** The ws:// address clients append `?id=<peerId>` to. */
    val url: String get() = "ws://127.0.0.1:${serverSocket.localPort}/ws/signal"

    fun start() {
        threads.execute {
            while (true) {
                val socket = try { serverSocket.accept() } catch (e: IOException) { break }
                connections += socket
                threads.execute {
                    try { socket.use { serve(it) } } catch (e: IOException) { } finally { connections -= socket }
                }
            }
        }
    }

    fun shutdown() {
        serverSocket.close()
        connections.forEach { it.close() }
        threads.shutdownNow()
    }

    /** Sends the peer the server's `close` action. */
    fun sendClose(peerId: String, reason: String) = deliver(peerId, JsonObject().apply {
        addProperty("action", "close")
        addProperty("reason", reason)
    })

    /** Closes the peer's socket with [code]. */
    fun closeSocket(peerId: String, code: Int, reason: String) = sockets[peerId]?.close(code, reason)

    private fun mailbox(peerId: String) = mailboxes.getOrPut(peerId) { LinkedBlockingQueue() }

    // One request per connection, answered with "Connection: close" unless upgraded.
    private fun serve(socket: Socket) {
        val source = Okio.buffer(Okio.source(socket))
        val sink = Okio.buffer(Okio.sink(socket))
        val (method, target) = source.readUtf8LineStrict().split(" ")
        val headers = generateSequence { source.readUtf8LineStrict().takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
        val body = source.readUtf8(headers["content-length"]?.toLong() ?: 0)
        val url = HttpUrl.get("http://127.0.0.1$target")
        if (url.encodedPath() != "/ws/signal") return respond(sink, 404, "")
        val peerId = url.queryParameter("id") ?: return respond(sink, 400, "")
        if ("websocket".equals(headers["upgrade"], true)) {
            if (!acceptWebSocket) return respond(sink, 403, "")
            sink.writeUtf8("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n")
                .writeUtf8("Sec-WebSocket-Accept: ${WebSocketProtocol.acceptHeader(headers["sec-websocket-key"])}\r\n\r\n")
            return serveSocket(socket, peerId, Request.Builder().url(url).build(), source, sink)
        }
        when {
            method == "GET" -> {
                // Long poll: held until a message arrives or a second passes.
                val out = JsonArray()
                val first = try { mailbox(peerId).poll(1, TimeUnit.SECONDS) } catch (e: InterruptedException) { return }
                first?.let { out.add(JsonParser.parseString(it)) }
                while (true) out.add(JsonParser.parseString(mailbox(peerId).poll() ?: break))
                respond(sink, 200, out.toString())
            }
            url.queryParameterNames().contains("hello") -> {
                mailbox(peerId)
                respond(sink, 200, "{\"ver\":1}")
            }
            else -> {
                JsonParser.parseString(body).asJsonArray.forEach { relay(peerId, it.asJsonObject) }
                respond(sink, 200, "[]")
            }
        }
    }

    private fun respond(sink: BufferedSink, code: Int, body: String) {
        val bytes = body.toByteArray()
        sink.writeUtf8("HTTP/1.1 $code ${if (code == 200) "OK" else "Refused"}\r\n")
            .writeUtf8("Content-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n")
            .write(bytes).flush()
    }

    private fun serveSocket(socket: Socket, peerId: String, request: Request, source: okio.BufferedSource, sink: BufferedSink) {
        val closed = CountDownLatch(1)
        val listener = SocketListener(peerId)
        val webSocket = RealWebSocket(request, listener, SecureRandom(), 0)
        val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(101).message("Switching Protocols").build()
        listener.onOpen(webSocket, response)
        // The 101 goes out only once the socket is registered, so an opened client can be reached.
        sink.flush()
        try {
            webSocket.initReaderAndWriter("signaling-server $peerId", object : RealWebSocket.Streams(false, source, sink) {
                override fun close() { socket.close(); closed.countDown() }
            })
            webSocket.loopReader()
            closed.await()
        } catch (e: Exception) {
            webSocket.failWebSocket(e, null)
        }
    }

    private fun relay(fromPeerId: String, msg: JsonObject) {
        val action = msg.get("action")?.asString
        if (action != "signal" && action != "reject") return
        val to = msg.get("to_peer_id")?.asString ?: return
        msg.addProperty("from_peer_id", fromPeerId)
        deliver(to, msg)
    }

    @Synchronized
    private fun deliver(peerId: String, msg: JsonObject) {
        val socket = sockets[peerId]
        if (socket != null) socket.send(msg.toString()) else mailbox(peerId).add(msg.toString())
    }

    private inner class SocketListener(val peerId: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@SignalingServer) {
                sockets[peerId] = webSocket
                while (true) webSocket.send(mailbox(peerId).poll() ?: break)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) =
            relay(peerId, JsonParser.parseString(text).asJsonObject)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(peerId, webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(peerId, webSocket)
        }
    }
}
