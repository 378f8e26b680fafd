/*
 * Runs two or three DASH peers in one in-process Swarm and checks how the scheduler shares
 * segments. A segment fetched over HTTP by one peer reaches the others over peer channels while
 * the media server sees one request, and uploads and downloads are counted in whole KB. A false
 * have-claim ends in an HTTP fallback, and the per-segment ref counts follow have, removed and
 * closed-channel events. meet holds each test until every peer sees the other n-1.
 */
package com.alravo.core.dash

import com.alravo.core.segment.DashSegment
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.PeerTracker
import com.alravo.core.tracking.StreamingType
import com.alravo.example.Swarm
import com.alravo.example.Swarm.Companion.onPlayerThread
import com.alravo.example.Swarm.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashSchedulerTest {
    private val swarm = Swarm(StreamingType.DASH)
    /**
     * 150000 / 1024 gives 146 by integer division, the KB figure the statistics are compared
     * against.
     */
    private val body = ByteArray(150000) { it.toByte() } // three pieces

    @After
    fun tearDown() = swarm.close()

    private fun meet(n: Int): List<PeerTracker> {
        val peers = (1..n).map { swarm.peer() }
        waitUntil { peers.all { it.scheduler.getPeerCount() == n - 1 } }
        return peers
    }

    /**
     * Runs on the player thread and, when the answer is a stream, reads it to its end into buffer
     * as a player would; the !! makes a null answer fail the test.
     */
    private fun load(peer: PeerTracker, sn: Long) = onPlayerThread {
        peer.scheduler.prepareSegment(DashSegment(sn, "d$sn", 0, swarm.url("d$sn.m4s")))
            ?.also { s -> s.stream?.use { s.buffer = it.readBytes() } }
    }!!

    /**
     * The channel this peer holds toward other, cast to the DASH type so its have-state queries
     * can be reached.
     */
    private fun PeerTracker.to(other: PeerTracker) = channels[other.peerId] as DashDataChannel

    private val PeerTracker.uploaded get() = scheduler.statistics.p2pUploaded

    /**
     * Per-segment count of peers that announced holding it, read off the DASH scheduler's ref
     * counter.
     */
    private val PeerTracker.refCounts get() = (scheduler as DashScheduler).refCounter.refCounts

    @Test
    fun segmentLoadedOverHttpByOnePeerReachesTheOtherOverP2p() {
        swarm.segments["d1.m4s"] = body
        val (a, b) = meet(2)
        load(a, 1)
        waitUntil { b.to(a).hasSegment("d1", SegmentState.COMPLETE) }
        assertArrayEquals(body, load(b, 1).buffer)
        // Still one media request: b's copy came from a over the peer channel.
        assertEquals(1, swarm.media.requestCount)
        waitUntil { b.scheduler.segmentManager.contains("d1") } // stored after delivery
        // Credited in whole KB: 150000 / 1024 = 146.
        assertEquals(body.size / 1024, b.scheduler.statistics.p2pDownloaded)
        assertArrayEquals(body, load(b, 1).buffer) // a cache hit
        waitUntil { a.uploaded == body.size / 1024 }

        // A third peer asks one holder for the head and the other for the tail; each is credited
        // with what it sent, though neither sent the whole segment.
        val c = swarm.peer()
        waitUntil { c.scheduler.getPeerCount() == 2 }
        assertArrayEquals(body, load(c, 1).buffer)
        assertEquals(1, swarm.media.requestCount)
        // a has already uploaded 146 KB to b; c's 146 KB is split between a and b, and each
        // sender's share is floored on its own, so the total may fall one short of 292.
        waitUntil { a.uploaded + b.uploaded >= 2 * (body.size / 1024) - 1 }
    }

    @Test
    fun notFoundAtThePeerFallsBackToHttp() {
        swarm.segments["d2.m4s"] = body
        val (a, b) = meet(2)
        a.to(b).notifyHave(2, "d2", 0, false, true) // a claims what it does not hold
        waitUntil { b.refCounts["d2"] == 1 }
        // b asks a, gets not-found and fetches d2 over HTTP with the one media request; afterward
        // a's entry for d2 and b's ref count for it are gone.
        assertArrayEquals(body, load(b, 2).buffer)
        assertEquals(1, swarm.media.requestCount)
        assertFalse(b.to(a).hasSegment("d2"))
        assertEquals(null, b.refCounts["d2"])
    }

    @Test
    fun refCountsAndStatesFollowHaveLostAndRemovedPeer() {
        val (a, b, c) = meet(3)
        b.to(a).notifyHave(3, "x", 0, false, true)
        c.to(a).notifyHave(3, "x", 0, false, true)
        b.to(a).notifyHave(4, "y", 0, false, false)
        b.to(a).notifyHave(4, "y", 0, false, true) // a second state of one id is not a second peer
        // Worked counts: x is held by b and c, so 2; y is announced twice by b, which still counts
        // 1, and the later state is the one kept.
        waitUntil { a.refCounts == mapOf("x" to 2, "y" to 1) && a.to(b).hasSegment("y", SegmentState.COMPLETE) }
        b.to(a).notifySegmentRemoved(3, "x", 0)
        waitUntil { a.refCounts == mapOf("x" to 1, "y" to 1) }
        assertFalse(a.to(b).hasSegment("x"))
        // Closing a's channel to b drops b's holdings from the counts (y goes, x keeps c's 1) and
        // removes b from a's channel map.
        a.to(b).close(false)
        assertEquals(mapOf("x" to 1), a.refCounts)
        assertEquals(setOf(c.peerId), a.scheduler.peers.channels.keys)
    }
}
