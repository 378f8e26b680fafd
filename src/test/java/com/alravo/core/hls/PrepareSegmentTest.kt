/*
 * Drives the HLS scheduler alone against a local media server and checks what prepareSegment
 * returns. A streamed HTTP answer is counted once in KB and then served from cache as a buffer. A
 * chunked body of unknown length comes as one buffer. A low-buffer load and its retry both go over
 * HTTP, a failed load keeps its status code, and nothing within the download timeout gives null.
 * Each prepare runs on its own thread while the test idles the main looper.
 */
package com.alravo.core.hls

import android.os.Looper.getMainLooper
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PlayerInteractor
import com.alravo.core.p2p.SchedulerFactory
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.tracking.PeerTracker
import com.alravo.core.tracking.StreamingType
import com.alravo.core.utils.HttpClientHolder
import java.net.InetAddress
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** No peers; a local media server; player buffer 20 s unless a test lowers it. */
@RunWith(RobolectricTestRunner::class)
class PrepareSegmentTest {
    private val server = MockWebServer()
    private val body = ByteArray(150000) { (it % 251).toByte() }
    /**
     * KB values reported through onHttpDownloaded, in call order.
     */
    private val httpKb = mutableListOf<Int>()
    private var playerBuffer = 20000L
    private val config = P2pConfig().apply {
        downloadTimeout = 1500
        playerInteractor = object : PlayerInteractor { override fun onBufferedDuration() = playerBuffer }
    }
    private val scheduler by lazy {
        SchedulerFactory.createScheduler(StreamingType.HLS, config, object : P2pStatisticsListener {
            override fun onHttpDownloaded(kb: Int) { httpKb += kb }
            override fun onP2pUploaded(kb: Int, level: Int) {}
            override fun onP2pDownloaded(kb: Int, level: Int) {}
            override fun onPeers(peers: List<String>) {}
            override fun onServerConnected(connected: Boolean) {}
        }, false)
    }

    @Before
    fun start() {
        PeerTracker.sharedState.context = RuntimeEnvironment.getApplication()
        // Creates the shared client instance that loads take their requests from; it must exist
        // before the first prepare.
        HttpClientHolder.createInstance("token", "app", "ua", "127.0.0.1")
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stop() { scheduler.destroy(); server.shutdown() }

    private fun segment(sn: Long) = HlsSegment(sn, "seg$sn", 0, server.url("/$sn.ts").toString())
    private fun media() = MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(body))

    /** Off the main thread; the main looper is idled so the player's buffer is read. */
    private fun start(segment: HlsSegment) = FutureTask { scheduler.prepareSegment(segment) }.also { Thread(it).start() }

    private fun idleUntil(done: () -> Boolean) {
        // Each round runs the main-thread work posted so far, then sleeps 5 ms so the worker can
        // move on.
        while (!done()) { shadowOf(getMainLooper()).idle(); Thread.sleep(5) }
    }

    /**
     * get() returns the result once the task is done, or throws what prepareSegment threw, wrapped
     * in ExecutionException.
     */
    private fun prepare(segment: HlsSegment): SegmentBase? = start(segment).also { idleUntil(it::isDone) }.get()

    @Test
    fun streamedHttpLoadIsCountedAndThenACacheHit() {
        server.enqueue(media())
        val streamed = prepare(segment(1))!!
        assertEquals("video/mp2t", streamed.contentType)
        assertArrayEquals(body, streamed.stream!!.use { it.readBytes() })
        // Runs main-thread work posted while the stream was read, so httpKb is filled before it is
        // checked.
        shadowOf(getMainLooper()).idle()
        // 150000 / 1024 = 146 KB, counted once for the whole stream.
        assertEquals(listOf(146), httpKb)
        val cached = prepare(segment(1))!!
        assertArrayEquals(body, cached.buffer)
        assertEquals("video/mp2t", cached.contentType)
        // The second prepare was a cache hit: a buffer instead of a stream, with the same content
        // type and no new request.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun bodyOfUnknownLengthComesWhole() {
        server.enqueue(MockResponse().setHeader("Content-Type", "video/mp2t").setChunkedBody(Buffer().write(body), 8192))
        val whole = prepare(segment(2))!!
        // A chunked body has no Content-Length, and such a body is not handed out as a stream but
        // comes whole in buffer.
        assertNull(whole.stream)
        assertArrayEquals(body, whole.buffer)
    }

    @Test
    fun lowBufferLoadAndItsRetryGoOverHttp() {
        playerBuffer = 1000
        // The first answer's headers are held back 1 s so the retry overlaps it; the second answer
        // serves the retry.
        server.enqueue(media().setHeadersDelay(1, SECONDS))
        server.enqueue(media())
        val first = start(segment(3))
        idleUntil { server.requestCount == 1 }
        playerBuffer = 20000 // a retry takes the low-buffer path all the same
        val retried = prepare(segment(3))!!
        assertArrayEquals(body, retried.stream!!.use { it.readBytes() })
        // Two requests: the retry made its own request instead of reusing the first load.
        assertEquals(2, server.requestCount)
        // Also waits for the first load, so it finishes before destroy() runs.
        idleUntil(first::isDone)
    }

    @Test
    fun failedLoadReturnsTheSegmentWithItsStatus() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("gone"))
        // A failed load still returns a segment, and it carries the HTTP status.
        assertEquals(404, prepare(segment(4))!!.statusCode)
    }

    @Test
    fun nothingWithinDownloadTimeoutIsNull() {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // The server takes the request but never answers, so after the 1500 ms download timeout
        // prepare gives null.
        assertNull(prepare(segment(5)))
    }
}
