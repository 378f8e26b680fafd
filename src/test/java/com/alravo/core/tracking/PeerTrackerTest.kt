/*
 * Starts PeerTracker instances in a shared Swarm under Robolectric and waits, through
 * Swarm.waitUntil, for their schedulers to list or drop each other. meet builds two peers and
 * returns once each counts exactly one peer. The tests cover meeting, a reject, a stopped peer, a
 * spare channel closing, a peer dropped when its STATS stop, and the cache folder when no external
 * storage exists. tearDown closes the swarm after each test.
 */
package com.alravo.core.tracking

import android.content.ContextWrapper
import android.os.Looper
import com.alravo.core.hls.HlsDataChannel
import com.alravo.example.Swarm
import com.alravo.example.Swarm.Companion.waitUntil
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
        // The Stats given to a's peer are expected to end up listing b's id alone.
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

    @Test
    fun spareChannelClosingLeavesTheLivePeer() {
        val (a, b) = meet()
        // A second channel to b that never opened times out.
        HlsDataChannel(a.peerId, b.peerId, false, a.config, a, true, "channel", null, null).close(false)
        assertEquals(setOf(b.peerId), a.scheduler.peers.channels.keys)
    }

    @Test
    fun peerWithoutStatsIsClosedOnBothSidesAfterClose() {
        val peers = (1..6).map { swarm.peer() }
        // Six peers each expecting the other five, a full mesh, so the wait is raised to 20 s.
        waitUntil(20000) { peers.all { it.scheduler.getPeerCount() == 5 } }
        val (a, g) = peers.first() to peers.last()
        // Stops STATS from g to a, and zeroing a's record of g's last STATS makes g look silent
        // for a long time.
        g.channels[a.peerId]!!.connected = false // g sends a no more STATS
        a.channels[g.peerId]!!.lastStatsTime = 0
        // Advances the main looper's clock by 40 s so the periodic check runs without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.SECONDS) // the periodic check
        waitUntil { !a.scheduler.peers.channels.containsKey(g.peerId) && !a.channels.containsKey(g.peerId) }
        waitUntil { !g.scheduler.peers.channels.containsKey(a.peerId) }
        // Only g is dropped, so a keeps 4 of its 5 peers.
        assertEquals(4, a.scheduler.getPeerCount())
    }

    @Test
    fun cacheDirIsTheInternalOneWithoutExternalStorage() {
        val app = RuntimeEnvironment.getApplication()
        // A context whose external cache dir is null, so getCacheDir is expected to fall back to
        // p2p_segments under the internal cache dir.
        PeerTracker.sharedState.context = object : ContextWrapper(app) { override fun getExternalCacheDir(): File? = null }
        assertEquals(File(app.cacheDir, "p2p_segments"), PeerTracker.getCacheDir())
    }
}
