package com.alravo.core.tracking

import com.alravo.example.Swarm
import com.alravo.example.Swarm.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeerTrackerTest {
    private val swarm = Swarm()

    @After
    fun tearDown() = swarm.close()

    private fun meet(statsA: Swarm.Stats = Swarm.Stats()): Pair<PeerTracker, PeerTracker> {
        val a = swarm.peer(statsA)
        val b = swarm.peer()
        waitUntil { a.scheduler.getPeerCount() == 1 && b.scheduler.getPeerCount() == 1 }
        return a to b
    }

    @Test
    fun twoPeersOnOneChannelMeet() {
        val stats = Swarm.Stats()
        val (a, b) = meet(stats)
        assertEquals(setOf(b.peerId), a.scheduler.peers.channels.keys)
        assertEquals(setOf(a.peerId), b.scheduler.peers.channels.keys)
        waitUntil { stats.peers == listOf(b.peerId) }
    }

    @Test
    fun rejectClosesTheChannelOnBothSides() {
        val (a, b) = meet()
        a.signaling.sendReject(b.peerId, "full", true, null)
        waitUntil { a.scheduler.getPeerCount() == 0 && b.scheduler.getPeerCount() == 0 }
        assertEquals(0, a.channels.size + b.channels.size)
    }

    @Test
    fun closedPeerIsRemovedFromTheOther() {
        val (a, b) = meet()
        b.stop()
        waitUntil { a.scheduler.getPeerCount() == 0 }
    }
}
