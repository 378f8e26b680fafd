/*
 * Runs a tracker, a signaling server and a MockWebServer on loopback, and builds PeerTrackers
 * aimed at them for tests that drive several peers on one stream. The tracker starts in the
 * trackerUrl initializer, before init starts signaling and media. Files put into segments
 * afterwards are served by name, with byte ranges. Each peer() call blocks until that peer reports
 * started, and close() stops the peers before the servers.
 */
package com.alravo.example

import android.os.Looper
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PlayerInteractor
import com.alravo.core.tracking.PeerTracker
import com.alravo.core.tracking.StreamingType
import com.alravo.core.utils.HttpClientHolder
import com.alravo.stubs.SignalingServer
import com.alravo.stubs.TrackerServer
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The local tracker, signaling and media servers, and peers on one stream, as a caller sets them up. */
class Swarm(private val type: StreamingType = StreamingType.HLS, private val live: Boolean = false) {
    val tracker = TrackerServer()
    val signaling = SignalingServer()
    val media = MockWebServer()
    val segments = HashMap<String, ByteArray>()
    val peers = mutableListOf<PeerTracker>()
    private val trackerUrl = tracker.start()

    /** Statistics as a listener hears them. */
    class Stats : P2pStatisticsListener {
        // Each callback adds its KB to a running total; onPeers keeps only the latest list.
        var up = 0; var p2p = 0; var http = 0
        var peers: List<String> = emptyList()
        override fun onP2pUploaded(kb: Int, level: Int) { up += kb }
        override fun onP2pDownloaded(kb: Int, level: Int) { p2p += kb }
        override fun onHttpDownloaded(kb: Int) { http += kb }
        override fun onPeers(peers: List<String>) { this.peers = peers }
        override fun onServerConnected(connected: Boolean) {}
    }

    init {
        signaling.start()
        media.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The last path element names the file; a name not in segments gets a 404.
                val data = segments[request.path!!.substringAfterLast('/')] ?: return MockResponse().setResponseCode(404)
                val range = request.getHeader("Range") ?: return MockResponse().setBody(Buffer().write(data))
                // An open range such as bytes=150000- on a 151000-byte file ends at 150999, so
                // copyOfRange(150000, 151000) sends the last 1000 bytes with status 206.
                val (from, to) = range.removePrefix("bytes=").split("-")
                val end = if (to.isEmpty()) data.size - 1 else to.toInt()
                return MockResponse().setResponseCode(206).setBody(Buffer().write(data.copyOfRange(from.toInt(), end + 1)))
            }
        }
        // Port 0 lets the system pick a free loopback port, which url() reads back.
        media.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        HttpClientHolder.createInstance("", "", "", "127.0.0.1")
    }

    fun url(name: String) = media.url("/$name").toString()

    fun peer(stats: Stats = Stats(), bufferedMs: Long = 20000, setup: P2pConfig.() -> Unit = {}): PeerTracker {
        // setup runs first, so the tracker URL, signal URL and player interactor set below always
        // override whatever it set.
        val config = P2pConfig().apply(setup).apply {
            trackerUrl = this@Swarm.trackerUrl
            signalUrl = signaling.url
            playerInteractor = object : PlayerInteractor {
                // The player reports a fixed bufferedMs, 20000 by default, as its buffered
                // duration.
                override fun onBufferedDuration() = bufferedMs
            }
        }
        val peer = PeerTracker(RuntimeEnvironment.getApplication(), config, "channel", type, live, stats)
        peer.start()
        peers.add(peer)
        // Returns only once the peer reports started, or fails the test after the 10 s default.
        waitUntil { peer.started }
        return peer
    }

    fun close() {
        // Peers stop before the servers they talk to shut down.
        peers.forEach { it.stop() }
        tracker.shutdown()
        signaling.shutdown()
        media.shutdown()
    }

    companion object {
        /**
         * onPlayerThread tasks run here, so the test thread stays free to idle the main looper.
         */
        private val pool = Executors.newCachedThreadPool()

        /** Idles the main looper, where the library posts its callbacks, until [done] holds. */
        fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
            // The deadline is wall-clock time; each pass advances the looper 5 ms and also sleeps
            // 5 ms so other threads can make progress, and the final assert fails the test if
            // done() is still false.
            val end = System.currentTimeMillis() + timeoutMs
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MILLISECONDS)
                Thread.sleep(5)
            }
            assertTrue("timed out", done())
        }

        /** Runs [task] as a player's thread would, idling the main looper meanwhile. */
        fun <T> onPlayerThread(task: () -> T): T {
            val future: Future<T> = pool.submit(Callable { task() })
            // Twice the default wait; future.get then returns the result, or rethrows the task's
            // failure wrapped in an ExecutionException.
            waitUntil(20000) { future.isDone }
            return future.get()
        }
    }
}
