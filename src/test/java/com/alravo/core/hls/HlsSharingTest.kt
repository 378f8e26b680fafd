/*
 * Runs two HLS peers in one in-process Swarm and follows segments between them. An HTTP load by a
 * is announced to b, which then gets the bytes over its channel; b falls back to HTTP on
 * not-found, finishes a stalled transfer with a Range request, prefetches ahead, and sees disk
 * eviction announced. A live Swarm checks that playlists replace older ones only and that a
 * pending live load waits for a peer. PeerTracker keeps static switches and offsets, so tearDown
 * resets them.
 */
package com.alravo.core.hls

import com.alravo.example.Swarm
import com.alravo.example.Swarm.Companion.onPlayerThread
import com.alravo.example.Swarm.Companion.waitUntil
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.tracking.PeerTracker
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HlsSharingTest {
    /**
     * A var because the live tests close it and put a live Swarm in its place.
     */
    private var swarm = Swarm()
    private val statsA = Swarm.Stats()
    private val statsB = Swarm.Stats()

    @After
    fun tearDown() {
        swarm.close()
        PeerTracker.autoNetwork = false
        PeerTracker.sharedState.startOffset = 0
        PeerTracker.sharedState.positionBase = 0
    }

    private fun segment(sn: Long, size: Int = 130000): HlsSegment {
        // Bytes depend on sn, so different segments' bodies differ; 130000 / 1024 floors to the
        // 126 KB the stats expect.
        swarm.segments["s$sn.ts"] = ByteArray(size) { (it * sn % 253).toByte() }
        return HlsSegment(sn, "s$sn", 0, swarm.url("s$sn.ts"))
    }

    /** Loads as a player does: a streamed answer is read to its end. */
    private fun load(peer: PeerTracker, seg: HlsSegment): SegmentBase? = onPlayerThread {
        peer.scheduler.prepareSegment(seg)?.also { s -> s.stream?.use { s.buffer = it.readBytes() } }
    }

    private fun meet(): Pair<PeerTracker, PeerTracker> {
        val a = swarm.peer(statsA)
        val b = swarm.peer(statsB)
        waitUntil { a.scheduler.getPeerCount() == 1 && b.scheduler.getPeerCount() == 1 }
        return a to b
    }

    /**
     * Tests wait on this before b loads, so a's announcement has reached b's channel to a.
     */
    private fun knows(b: PeerTracker, a: PeerTracker, sn: Long) = waitUntil {
        (b.scheduler.peers.channels[a.peerId] as HlsDataChannel).hasSegment(sn, 0)
    }

    @Test
    fun segmentLoadedByAReachesBOverP2p() {
        val (a, b) = meet()
        val seg = segment(1)
        load(a, seg)
        knows(b, a, 1)
        val got = load(b, HlsSegment(1, "s1", 0, seg.urlString))!!
        assertArrayEquals(swarm.segments["s1.ts"], got.buffer)
        // One media request overall, and it was a's; b's copy came over the peer channel.
        assertEquals(1, swarm.media.requestCount)
        // a's 126 KB counts as HTTP and as upload; b's counts as peer download only, with no HTTP.
        waitUntil { statsB.p2p == 126 && statsA.up == 126 && statsA.http == 126 && statsB.http == 0 }
    }

    @Test
    fun notFoundFallsBackToHttp() {
        val (a, b) = meet()
        val seg = segment(2)
        load(a, seg)
        knows(b, a, 2)
        // Emptying a's cache makes a answer not-found while b still lists s2 for a.
        a.scheduler.segmentManager.release()
        assertArrayEquals(swarm.segments["s2.ts"], load(b, HlsSegment(2, "s2", 0, seg.urlString))!!.buffer)
        // The first request is a's own load; the second, within 5 s, must be b's fallback for the
        // same path.
        swarm.media.takeRequest()
        assertEquals("/s2.ts", swarm.media.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)?.path)
    }

    @Test
    fun stalledPeerIsFinishedOverARangeRequest() {
        PeerTracker.autoNetwork = true
        val (a, b) = meet()
        val seg = segment(3)
        // Only 64000 bytes of a's stream are read and the rest is left unread, so a's copy stalls
        // there; b takes that head from a and the HTTP request for the rest starts at byte 64000.
        val stream = onPlayerThread { a.scheduler.prepareSegment(seg)!!.stream!! }
        val head = ByteArray(64000)
        var read = 0
        // read may return fewer bytes than asked, so the loop runs until head is full.
        while (read < head.size) read += stream.read(head, read, head.size - read)
        knows(b, a, 3)
        val got = load(b, HlsSegment(3, "s3", 0, seg.urlString))!!
        assertArrayEquals(swarm.segments["s3.ts"], got.buffer)
        swarm.media.takeRequest()
        assertEquals("bytes=64000-", swarm.media.takeRequest().getHeader("Range"))
        // Closed only now, so a's transfer stays stalled while b loads.
        stream.close()
    }

    @Test
    fun prefetchLandsInBsCache() {
        PeerTracker.sharedState.startOffset = 10
        PeerTracker.sharedState.positionBase = 1
        val (a, b) = meet()
        val seg1 = segment(1)
        load(a, segment(2))
        knows(b, a, 2)
        load(b, seg1)
        // b never loads s2 itself, so s2 can be in b's cache only by prefetch; up to 15 s is
        // allowed for that.
        waitUntil(15000) { b.scheduler.segmentManager.contains("s2") }
        assertArrayEquals(swarm.segments["s2.ts"], b.scheduler.segmentManager["s2"]!!.buffer)
    }

    @Test
    fun diskRemovalIsAnnouncedAsLost() {
        // a keeps one segment in memory and 150000 bytes on disk: with three 130000-byte segments
        // s3 stays in memory, s2 fits on disk, and s1 must leave, so b should see s1 lost and s2
        // still held.
        val a = swarm.peer(statsA) { memoryCacheCountLimit = 1; diskCacheLimit = 150000 }
        val b = swarm.peer(statsB)
        waitUntil { a.scheduler.getPeerCount() == 1 && b.scheduler.getPeerCount() == 1 }
        for (sn in 1L..3L) load(a, segment(sn))
        knows(b, a, 3)
        waitUntil { !(b.scheduler.peers.channels[a.peerId] as HlsDataChannel).hasSegment(1, 0) }
        assertEquals(true, (b.scheduler.peers.channels[a.peerId] as HlsDataChannel).hasSegment(2, 0))
    }

    @Test
    fun livePlaylistReachesEachPeerOnlyWhenNewer() {
        swarm.close()
        swarm = Swarm(live = true)
        val (a, b) = meet()
        val scheduler = a.scheduler as HlsScheduler
        // Sequence 5 goes out before 4; the older one must not replace the newer at b.
        scheduler.broadcastPlaylist("live.m3u8", "#EXTM3U seq 5", 5)
        scheduler.broadcastPlaylist("live.m3u8", "#EXTM3U seq 4", 4)
        waitUntil { b.playlists["live.m3u8"]?.timestamp == 5L }
        // Gives a late seq 4 time to arrive, so the check below would catch it overwriting seq 5.
        Thread.sleep(200)
        assertEquals("#EXTM3U seq 5", b.playlists["live.m3u8"]!!.data)
    }

    @Test
    fun liveLoadHangsUpUntilThePeerHasTheSegment() {
        swarm.close()
        swarm = Swarm(live = true)
        val a = swarm.peer(bufferedMs = 0)
        val b = swarm.peer()
        waitUntil { a.scheduler.getPeerCount() == 1 && b.scheduler.getPeerCount() == 1 }
        val seg = segment(5)
        b.scheduler.forceSwitch = true
        b.scheduler.switchPending = true
        // b's load starts first on another thread, before any peer has s5.
        val fromB = java.util.concurrent.Executors.newSingleThreadExecutor().submit<SegmentBase> {
            b.scheduler.prepareSegment(HlsSegment(5, "s5", 0, seg.urlString))
        }
        val start = System.currentTimeMillis()
        // Holds 300 ms so b's load is pending before a has the segment.
        waitUntil { System.currentTimeMillis() - start > 300 }
        load(a, seg)
        waitUntil { fromB.isDone }
        assertArrayEquals(swarm.segments["s5.ts"], fromB.get().buffer)
        // b's load finished with a's single HTTP request, so it waited for a instead of fetching
        // over HTTP itself.
        assertEquals(1, swarm.media.requestCount)
    }
}
