package com.alravo.example

import com.alravo.core.segment.HlsSegment
import com.alravo.example.Swarm.Companion.onPlayerThread
import com.alravo.example.Swarm.Companion.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The library's caller: starts the local stand-ins, puts two peers on one HLS stream, has the
 * first load three segments and the second the same three, and prints where each peer's bytes
 * came from.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun twoPeersShareAStream() {
        val swarm = Swarm()
        val stats = listOf(Swarm.Stats(), Swarm.Stats())
        val peers = stats.map { swarm.peer(it) }
        waitUntil { peers.all { it.scheduler.getPeerCount() == 1 } }
        for (sn in 1L..3L) swarm.segments["seg$sn.ts"] = ByteArray(150000 + sn.toInt() * 1000) { (it % 97).toByte() }
        peers.forEachIndexed { i, peer ->
            for (sn in 1L..3L) {
                val before = stats[i].http to stats[i].p2p
                val seg = onPlayerThread {
                    peer.scheduler.prepareSegment(HlsSegment(sn, "seg$sn", 0, swarm.url("seg$sn.ts")))
                        ?.also { s -> s.stream?.use { s.buffer = it.readBytes() } }
                }
                waitUntil { stats[i].http + stats[i].p2p > before.first + before.second }
                println(
                    "peer ${"AB"[i]} seg$sn: ${seg?.buffer?.size} bytes, " +
                        "HTTP ${stats[i].http - before.first} KB, P2P ${stats[i].p2p - before.second} KB"
                )
            }
        }
        println("media server requests: ${swarm.media.requestCount}")
        swarm.close()
    }
}
