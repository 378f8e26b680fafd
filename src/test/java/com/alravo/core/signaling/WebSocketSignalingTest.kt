/*
 * Connects WebSocketSignaling clients to the local SignalingServer stub under Robolectric and
 * checks that a signal and a reject are relayed between them with from_peer_id set. Each client is
 * built by client with its id in the query string and an Events listener that counts down on open,
 * counts closes and queues messages. Further tests cover falling back to HTTP polling while
 * WebSocket upgrades are refused, closing by the server, and PollingSession retrying failed polls
 * against a MockWebServer. setUp sets the shared context and starts the server before any client
 * exists, and tearDown destroys every client before shutting the server down.
 */
package com.alravo.core.signaling

import com.alravo.core.tracking.PeerTracker
import com.alravo.stubs.SignalingServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebSocketSignalingTest {
    private val server = SignalingServer()
    private val clients = mutableListOf<WebSocketSignaling>()

    private class Events : SignalListener {
        val opened = CountDownLatch(1)
        val closes = AtomicInteger()
        val messages = LinkedBlockingQueue<JsonObject>()
        override fun onOpen() = opened.countDown()
        override fun onClose() { closes.incrementAndGet() }
        override fun onMessage(message: JsonObject, signalingName: String?) { messages.add(message) }
        // Waits up to 5 s for the next message; on timeout the !! throws, which fails the test.
        fun next(): JsonObject = messages.poll(5, SECONDS)!!
    }

    @Before
    fun setUp() {
        PeerTracker.sharedState.context = RuntimeEnvironment.getApplication()
        server.start()
    }

    @After
    fun tearDown() {
        clients.forEach { it.destroy() }
        server.shutdown()
    }

    private fun client(id: String): Pair<WebSocketSignaling, Events> {
        val events = Events()
        // The stub routes each connection by the id query parameter, so this id is the peer id
        // other clients address.
        val signaling = WebSocketSignaling("${server.url}?id=$id", 30, "signal")
        signaling.setListener(events)
        clients += signaling
        signaling.connect()
        // connect returns before the socket opens, so the test blocks here until onOpen or 5 s.
        assertTrue(events.opened.await(5, SECONDS))
        return signaling to events
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Checks every 20 ms for up to 5 s, then asserts once more so a timeout fails with the
        // condition still false.
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(done())
    }

    private fun exchange(a: WebSocketSignaling, ea: Events, b: WebSocketSignaling, eb: Events) {
        // Addresses the peer "b" by name, so exchange works only with clients created as "a" and
        // "b".
        a.sendSignal("b", JsonObject().apply { addProperty("sdp", "offer") }, null)
        val signal = eb.next()
        assertEquals(listOf("signal", "a", "offer"),
            listOf(signal["action"].asString, signal["from_peer_id"].asString, signal["data"].asJsonObject["sdp"].asString))
        b.sendReject("a", "full", true, null)
        val reject = ea.next()
        assertEquals(listOf("reject", "b", "full", true),
            listOf(reject["action"].asString, reject["from_peer_id"].asString, reject["reason"].asString, reject["fatal"].asBoolean))
    }

    @Test
    fun twoClientsExchangeASignalAndAReject() {
        val (a, ea) = client("a")
        val (b, eb) = client("b")
        exchange(a, ea, b, eb)
    }

    @Test
    fun refusedSocketFallsBackToPollingUntilTheSocketComesBack() {
        val (a, ea) = client("a")
        // Set before b connects, so b's upgrade gets 403 and b is expected to be polling with no
        // socket connected.
        server.acceptWebSocket = false
        val (b, eb) = client("b")
        assertTrue(b.polling.running && !b.wsManager.isWsConnected)
        exchange(a, ea, b, eb)
        server.acceptWebSocket = true
        // Upgrades are allowed again; reconnect is expected to bring the socket back and stop
        // polling without b ever reporting a close.
        b.reconnect()
        waitUntil { b.wsManager.isWsConnected && !b.polling.running }
        exchange(a, ea, b, eb)
        assertEquals(0, eb.closes.get())
    }

    @Test
    fun serverCloseActionAndCloseCodeCloseTheSignaling() {
        val (a, _) = client("a")
        val (b, eb) = client("b")
        server.sendClose("a", "kicked")
        server.closeSocket("b", 4001, "refused")
        waitUntil { a.isClosed() && b.isClosed() }
        // A 4000-4999 code closes the signaling instead of reporting a drop.
        assertEquals(0, eb.closes.get())
    }

    @Test
    fun pollsAnsweredWithAnErrorStatusAreRetriedThenReported() {
        val http = MockWebServer()
        // Five 500 answers queued; the test expects exactly five requests before onError.
        repeat(5) { http.enqueue(MockResponse().setResponseCode(500)) }
        val errors = CountDownLatch(1)
        val session = PollingSession(http.url("/ws/signal?id=a").toString().replaceFirst("http", "ws"))
        session.setListener(object : PollingListener {
            override fun onOpen(version: Int) {}
            override fun onError(e: Exception?) = errors.countDown()
            override fun onClose() {}
            override fun onMessage(msgs: JsonArray) {}
        })
        // poll is called on the session directly, so running is set first.
        session.running = true
        PollingSession.poll(session)
        assertTrue(errors.await(5, SECONDS))
        assertEquals(5, http.requestCount)
        http.shutdown()
    }
}
