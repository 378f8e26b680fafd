/*
 * Runs HttpSegmentLoader against a local MockWebServer and records every callback in one queue. An
 * unbuffered load delivers the whole body and its content type. A buffered load hands over a
 * stream plus a SegmentBuffer; a listener that attaches late is first given the pieces already
 * read, then the rest, and the whole body is reported once the stream ends. The synchronous call
 * sends given headers, throws on an error status, and through ProgressInputStream reports a
 * chunked body in 64000-byte pieces. A cancelled load reports nothing.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.StreamListener
import com.alravo.core.utils.HttpClientHolder
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpSegmentLoaderTest {
    private val server = MockWebServer()
    private val body = ByteArray(150000) { (it % 251).toByte() }
    /**
     * Each callback puts one item: a data and type pair, a status code, or a stream and builder
     * pair, so tests tell them apart by type.
     */
    private val results = LinkedBlockingQueue<Any>()
    private val callback = object : SegmentLoaderCallback {
        override fun onResponse(data: ByteArray, contentType: String) = results.put(data to contentType)
        override fun onFailure(segId: String, statusCode: Int, retry: Boolean) = results.put(statusCode)
        override fun onResponseStream(stream: InputStream, contentType: String, contentLength: Long, builder: SegmentBuffer) =
            results.put(stream to builder)
    }

    @Before
    fun start() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        HttpClientHolder.createInstance("token", "app", "ua", "127.0.0.1")
    }

    @After fun stop() = server.shutdown()

    private fun segment() = HlsSegment(7, "seg7", 1, server.url("/7.ts").toString())
    private fun media() = MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(body))
    /**
     * true takes the stream path through onResponseStream; false gives onResponse with the whole
     * body.
     */
    private fun load(buffered: Boolean) = HttpSegmentLoader.loadSegment(segment(), emptyMap(), callback, null, buffered)
    /**
     * null if no callback comes within 5 s, which makes the caller's cast fail.
     */
    private fun next() = results.poll(5, SECONDS)

    @Test
    fun wholeBodyComesWithItsContentType() {
        server.enqueue(media())
        load(false)
        val (data, type) = next() as Pair<*, *>
        assertArrayEquals(body, data as ByteArray)
        assertEquals("video/mp2t", type)
    }

    @Test
    fun streamedBodyReachesALateListenerIn64000BytePieces() {
        server.enqueue(media())
        load(true)
        val (stream, builder) = next() as Pair<*, *>
        // 70000 bytes are read before the listener attaches, past the first 64000-byte piece.
        DataInputStream(stream as InputStream).readFully(ByteArray(70000))
        val pieces = mutableListOf<String>()
        val got = Buffer()
        (builder as SegmentBuffer).addStreamListener(false, object : StreamListener {
            override fun getPeerId() = "p"
            override fun onInitialBufferArray(bufArr: List<ByteBuffer>) =
                bufArr.forEach { pieces += "${it.remaining()}"; got.write(it) }
            override fun onData(data: ByteBuffer, isLast: Boolean) { pieces += "${data.remaining()}$isLast"; got.write(data) }
            override fun onAbort(reason: String) {}
        })
        stream.use { it.readBytes() }
        // Worked sizes: one 64000 piece is replayed, then 64000 (not last) and 22000 (last) arrive
        // live, totaling 150000.
        assertEquals(listOf("64000", "64000false", "22000true"), pieces)
        assertArrayEquals(body, got.readByteArray())
        // After the stream ends, onResponse also reports the whole body.
        assertArrayEquals(body, (next() as Pair<*, *>).first as ByteArray)
    }

    @Test
    fun errorStatusIsAFailure() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("not found"))
        load(true)
        assertEquals(404, next())
    }

    @Test
    fun syncLoadSendsTheRangeAndFailsOnAnErrorStatus() {
        server.enqueue(MockResponse().setResponseCode(206).setBody("3456"))
        // The given header is sent as is, and a 206 answer is returned.
        val response = HttpSegmentLoader.loadSegmentSync(segment(), mapOf("Range" to "bytes=3-6"), null)
        assertEquals("3456", response.string())
        assertEquals("bytes=3-6", server.takeRequest().getHeader("Range"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("error page"))
        // A 500 answer throws IOException instead of returning the response.
        assertThrows(IOException::class.java) { HttpSegmentLoader.loadSegmentSync(segment(), null, null) }
    }

    @Test
    fun syncBodyOfUnknownLengthComesIn64000BytePieces() {
        // Sent in 8192-byte chunks, yet the listener sees 64000-byte pieces: the stream regroups
        // the bytes.
        server.enqueue(MockResponse().setChunkedBody(Buffer().write(body), 8192))
        val pieces = mutableListOf<String>()
        var whole: ByteArray? = null
        ProgressInputStream(HttpSegmentLoader.loadSegmentSync(segment(), null, null), object : ProgressListener {
            override fun update(byteBuffer: ByteBuffer, done: Boolean) { pieces += "${byteBuffer.remaining()}$done" }
            // Gets the whole body once the last piece is read.
            override fun bodyComplete(data: ByteArray, contentType: String) { whole = data }
        }).use { it.readBytes() }
        assertEquals(listOf("64000false", "64000false", "22000true"), pieces)
        assertArrayEquals(body, whole)
    }

    @Test
    fun cancelledLoadReportsNothing() {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        load(false)
        server.takeRequest()
        // Cancels while NO_RESPONSE holds the request open; takeRequest has already confirmed the
        // server has it.
        HttpSegmentLoader.cancelAllRequests(null)
        val dispatcher = HttpClientHolder.instance.client.dispatcher()
        // Waits for the cancelled call to leave the dispatcher, so any callback would already be
        // queued before the check.
        while (dispatcher.runningCallsCount() > 0) Thread.sleep(10)
        assertNull(results.poll())
    }
}
