/*
 * Runs WsManager.WsSender against a MockWebServer under Robolectric and records its status
 * callbacks in events as short strings. sender starts the server on a free loopback port, builds a
 * sender with reconnection on, a 50 ms first wait and a backoff of 2.0, and attaches the recording
 * listener. One test queues a socket the server drops and two refused handshakes, and expects the
 * waits between retries to grow; the other stops the sender while it connects and expects no
 * callbacks.
 */
package com.alravo.core.utils

import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WsManagerTest {
    private val server = MockWebServer()
    private val events = LinkedBlockingQueue<String>()
    private val closedByClient = CountDownLatch(1)

    /**
     * Each upgrade answers a client close by closing back with the same code and counts down
     * closedByClient, so a test can see the client began closing.
     */
    private fun upgrade(onOpen: (WebSocket) -> Unit = {}) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            closedByClient.countDown()
        }
    })

    private fun sender(): WsManager.WsSender {
        // Port 0 picks a free port; the server must start first because the URL below reads
        // server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val sender = WsManager.WsSender.Builder(RuntimeEnvironment.getApplication())
            .wsUrl("ws://127.0.0.1:${server.port}/log").needReconnect(true)
            .reconnectInterval(50).reconnectBackoff(2.0).client(OkHttpClient()).build()
        sender.setWsStatusListener(object : WsManager.WsStatusListener {
            override fun onOpen(response: Response) { events.add("open") }
            override fun onMessage(text: String) {}
            override fun onMessage(bytes: ByteString) {}
            override fun onClosed(code: Int, reason: String) { events.add("closed $code") }
            override fun onReconnect() { events.add("reconnect") }
            override fun onFailure(t: Throwable) { events.add("failure") }
        })
        return sender
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun reconnectsAfterTheServerDropsTheSocketWithGrowingWaits() {
        // Responses are served in queue order: a socket the server closes at once with 1001, two
        // 503 handshakes that fail, then a socket that stays open.
        server.enqueue(upgrade { it.close(1001, "bye") })
        repeat(2) { server.enqueue(MockResponse().setResponseCode(503)) }
        server.enqueue(upgrade())
        val sender = sender()
        sender.startConnect()
        assertEquals("open", events.poll(5, SECONDS))
        // Timed from the first open, so only the three reconnect waits count.
        val start = System.currentTimeMillis()
        val expected = listOf("closed 1001", "reconnect", "failure", "reconnect", "failure", "reconnect", "open")
        assertEquals(expected, List(expected.size) { events.poll(5, SECONDS) })
        // Waits of 50, 100 and 200 ms.
        assertTrue(System.currentTimeMillis() - start >= 350)
        assertTrue(sender.isWsConnected)
        sender.stopConnect()
    }

    @Test
    fun stopWhileConnectingStaysClosed() {
        server.enqueue(upgrade())
        val sender = sender()
        sender.startConnect()
        // Stopped right after starting, before the socket has opened.
        sender.stopConnect()
        // The socket opened and then sent the close that stopConnect queued.
        assertTrue(closedByClient.await(5, SECONDS))
        // Expected to end with status -1 and without reporting the open or close to the listener.
        assertEquals(-1, sender.currentStatus)
        assertTrue(events.isEmpty())
    }
}
