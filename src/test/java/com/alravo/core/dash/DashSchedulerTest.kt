package com.alravo.core.dash

import android.os.Looper.getMainLooper
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PlayerInteractor
import com.alravo.core.segment.DashSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentState
import com.google.gson.JsonObject
import java.util.concurrent.FutureTask
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashSchedulerTest {
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
    private val body = ByteArray(150000) { it.toByte() } // three pieces

    @After
    fun tearDown() = server.shutdown()

    private fun scheduler() = DashScheduler(P2pConfig().apply {
        okHttpClient = OkHttpClient()
        playerInteractor = object : PlayerInteractor {
            override fun onBufferedDuration() = 20000L
        }
    }, null, false)

    /** Wired the way PeerTracker wires a channel, with the signals handed straight across. */
    private class Wire(val scheduler: DashScheduler) : DataChannelListener {
        lateinit var other: DataChannel
        override fun onSignal(channel: DataChannel, data: JsonObject) = synchronized(this) { other.signal(data) }
        override fun onOpen(channel: DataChannel) = scheduler.handlePeer(channel)
        override fun onClose(channel: DataChannel, fatal: Boolean) = scheduler.removePeer(channel)
        override fun onMessage(channel: DataChannel, event: String, msg: JsonObject) {
            if (event == "METADATA") scheduler.addPeer(channel, msg)
        }
    }

    /** Returns a's channel to b and b's channel to a, once both schedulers hold them. */
    private fun connect(a: DashScheduler, aId: String, b: DashScheduler, bId: String): Pair<DashDataChannel, DashDataChannel> {
        val wireA = Wire(a)
        val wireB = Wire(b)
        val onB = DashDataChannel(bId, aId, false, a.config, wireB, true, "chan", null, null)
        wireA.other = onB
        val onA = synchronized(wireB) {
            DashDataChannel(aId, bId, true, a.config, wireA, true, "chan", null, null).also { wireB.other = it }
        }
        eventually { assertEquals(onA, a.peers.channels[bId]); assertEquals(onB, b.peers.channels[aId]) }
        return onA to onB
    }

    private fun eventually(check: () -> Unit) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            try {
                return check()
            } catch (e: AssertionError) {
                if (System.currentTimeMillis() > end) throw e
            }
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** prepareSegment off the main thread, which it waits on for the player's buffer. */
    private fun load(s: DashScheduler, seg: SegmentBase): SegmentBase {
        val task = FutureTask { s.prepareSegment(seg) }
        Thread(task).start()
        while (!task.isDone) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        return task.get()!!
    }

    private fun bytesOf(seg: SegmentBase) = seg.buffer ?: seg.stream!!.use { it.readBytes() }

    private fun media() = MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(body))

    @Test
    fun segmentLoadedOverHttpByOnePeerReachesTheOtherOverP2p() {
        server.enqueue(media())
        val url = server.url("/v/1.m4s").toString()
        val a = scheduler()
        val b = scheduler()
        assertArrayEquals(body, bytesOf(load(a, DashSegment(1, "d1", 0, url))))
        val (_, bToA) = connect(a, "A1", b, "B1")
        assertEquals(SegmentState.COMPLETE, bToA.segmentCache!!.states["d1"])

        val fromPeer = load(b, DashSegment(1, "d1", 0, url))
        assertArrayEquals(body, fromPeer.buffer)
        assertEquals(DashSegment.DEFAULT_CONTENT_TYPE, fromPeer.contentType)
        assertEquals(1, server.requestCount)
        assertEquals(body.size / 1024, b.statistics.p2pDownloaded)
        // The second load is a cache hit.
        assertArrayEquals(body, load(b, DashSegment(1, "d1", 0, url)).buffer)

        // A third peer asks one holder for the head and the other for the tail.
        val c = scheduler()
        connect(a, "A1", c, "C1")
        connect(b, "B1", c, "C1")
        assertArrayEquals(body, load(c, DashSegment(1, "d1", 0, url)).buffer)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun notFoundAtThePeerFallsBackToHttp() {
        server.enqueue(media())
        val a = scheduler()
        val b = scheduler()
        val (aToB, bToA) = connect(a, "A2", b, "B2")
        aToB.notifyHave(2, "d2", 0, false, true) // a claims what it does not hold
        eventually { assertEquals(1, b.refCounter.refCounts["d2"]) }

        assertArrayEquals(body, bytesOf(load(b, DashSegment(2, "d2", 0, server.url("/v/2.m4s").toString()))))
        assertEquals(1, server.requestCount)
        assertFalse(bToA.hasSegment("d2"))
        assertEquals(null, b.refCounter.refCounts["d2"])
    }

    @Test
    fun refCountsAndStatesFollowHaveLostAndRemovedPeer() {
        val a = scheduler()
        val (aToB, bToA) = connect(a, "A3", scheduler(), "B3")
        val (_, cToA) = connect(a, "A3", scheduler(), "C3")
        bToA.notifyHave(3, "x", 0, false, true)
        cToA.notifyHave(3, "x", 0, false, true)
        bToA.notifyHave(4, "y", 0, false, false)
        bToA.notifyHave(4, "y", 0, false, true) // a second state of one id is not a second peer
        eventually {
            assertEquals(mapOf("x" to 2, "y" to 1), a.refCounter.refCounts)
            assertEquals(SegmentState.COMPLETE, aToB.segmentCache!!.states["y"])
        }
        bToA.notifySegmentRemoved(3, "x", 0)
        eventually { assertEquals(mapOf("x" to 1, "y" to 1), a.refCounter.refCounts) }
        assertFalse(aToB.hasSegment("x"))

        aToB.close(false)
        assertEquals(mapOf("x" to 1), a.refCounter.refCounts)
        assertEquals(setOf("C3"), a.peers.channels.keys)
    }
}
