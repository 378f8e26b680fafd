/*
 * Unit tests for small helpers: SegmentWaiter hand-off between threads, MD5 and HMAC-MD5 hex
 * digests, BackupDns lookups, JsonUtils and GsonUtils defaults on missing or mistyped keys,
 * LazyHolder, LineReader, ResponseBodyUtils rules and SegmentRefCounter under concurrent use. The
 * tests share no state, apart from SegmentWaiter, which is used through its companion-level
 * register and deliver.
 */
package com.alravo.core.utils

import com.alravo.core.dash.SegmentRefCounter
import com.alravo.core.download.SegmentWaiter
import com.alravo.core.segment.Md5Util
import com.alravo.core.segment.SegmentBase
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.BufferedReader
import java.io.StringReader
import java.net.InetAddress
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

class HelpersTest {
    @Test
    fun segmentWaiterDeliversToEveryWaiterOrTimesOut() {
        val seg = SegmentBase(1, "seg-1", 0, "http://127.0.0.1/1.ts")
        val start = System.currentTimeMillis()
        val results = ConcurrentLinkedQueue<SegmentBase?>()
        // Both waiters are registered for the same id before delivery, and each waits on its own
        // thread.
        val threads = List(2) { SegmentWaiter.register("seg-1") }.map { w -> thread { results.add(w.awaitSegment(5000)) } }
        // Gives both threads time to start waiting before deliver runs.
        Thread.sleep(300)
        SegmentWaiter.deliver("seg-1", seg)
        threads.forEach { it.join() }
        assertEquals(listOf(seg, seg), results.toList())
        // Both returned well before their 5 s timeout, so deliver woke every waiter rather than
        // the timeout.
        assertTrue(System.currentTimeMillis() - start < 4000)
        // Nothing is delivered for seg-2, so the wait ends after 50 ms with null.
        assertNull(SegmentWaiter.register("seg-2").awaitSegment(50))
    }

    @Test
    fun digests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5Hex("abc"))
        // Known digest values for these inputs, MD5 of "abc" and HMAC-MD5 with key "Jefe", both
        // given as lowercase hex.
        assertEquals("750c783e6ab0b503eaa86e310a5db738",
            HmacSigner.hmacMd5Hex("what do ya want for nothing?".toByteArray(), "Jefe".toByteArray()))
    }

    @Test
    fun backupDnsDropsLoopbackAndAddsAlternative() {
        assertEquals(emptyList<InetAddress>(), BackupDns(null).lookup("localhost"))
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), BackupDns("127.0.0.1").lookup("localhost"))
    }

    @Test
    fun jsonDefaultsOnMissingOrBadKeys() {
        val json = JsonUtils.parseJsonObject("""{"n":"x","o":{}}""")
        // "n" holds a string that is not a number, so getInt gives 0, and "o" is an object, so
        // getString gives null rather than its text.
        assertEquals(0, JsonUtils.getInt(json, "n"))
        assertEquals(0L, JsonUtils.getLong(json, "missing"))
        assertFalse(JsonUtils.getBoolean(json, "missing"))
        assertNull(JsonUtils.getString(json, "o"))
        assertEquals(0, JsonUtils.getJsonArray(json, "missing").size())
        val odd = JsonUtils.parseJsonObject("""{"a":null,"b":1}""")
        // A JSON null and a number where an array is asked for both give an empty array, so the
        // sum is 0.
        assertEquals(0, JsonUtils.getJsonArray(odd, "a").size() + JsonUtils.getJsonArray(odd, "b").size())
        assertEquals(JsonObject(), JsonUtils.getJsonObject(odd, "b"))
        // Unparseable text gives an empty object from parseJsonObject and null from
        // GsonUtils.fromJson.
        assertEquals(JsonObject(), JsonUtils.parseJsonObject("[1"))
        assertNull(GsonUtils.fromJson("{", JsonObject::class.java))
    }

    @Test
    fun lazyHolderInitializesOnce() {
        var runs = 0
        val holder = object : LazyHolder<String>() {
            // The initializer counts its runs, so two reads of v with runs at 1 show it ran once.
            override fun createInitializer(): () -> String = { runs++; "v" }
        }
        assertEquals("v", holder.v)
        assertEquals("v", holder.v)
        assertEquals(1, runs)
    }

    @Test
    fun lineReaderGivesExtraLinesThenTrimmedNonBlankLines() {
        // Lines from the deque come first, then the reader's lines trimmed, with empty and blank
        // lines skipped.
        val reader = LineReader(ArrayDeque(listOf("#EXTM3U")), BufferedReader(StringReader("  a.ts \n\n   \nb.ts")))
        assertEquals(listOf("#EXTM3U", "a.ts", "b.ts"), generateSequence { if (reader.hasNextLine()) reader.nextLine() else null }.toList())
    }

    @Test
    fun responseBodyRules() {
        assertEquals("http://h/p.ts", ResponseBodyUtils.stripQueryString("http://h/p.ts?a=1&b=2"))
        assertEquals("h:8080", ResponseBodyUtils.extractHost("wss://h:8080/path"))
        assertEquals("", ResponseBodyUtils.extractHost(null))
        val key = byteArrayOf(1, 2)
        val xored = ResponseBodyUtils.xorBytes(byteArrayOf(5, 6, 7), key)
        // The key repeats over the data: 5 xor 1 = 4, 6 xor 2 = 4, 7 xor 1 = 6; xoring again with
        // the same key restores the input.
        assertArrayEquals(byteArrayOf(4, 4, 6), xored)
        assertArrayEquals(byteArrayOf(5, 6, 7), ResponseBodyUtils.xorBytes(xored, key))
        assertTrue(ResponseBodyUtils.isValidResponse("video/mp2t", 1))
        assertFalse(ResponseBodyUtils.isValidResponse("text/html", 10))
        // A response is valid only with a media content type and a length above 0.
        assertFalse(ResponseBodyUtils.isValidResponse("video/mp2t", 0))
        assertEquals("http://h:8080/p.ts", ResponseBodyUtils.normalizeUrl("http://h:8080/p.ts?a=1"))
        assertFalse(ResponseBodyUtils.isInvalidPort("h", 65535))
        // Port 65535 is accepted and port 0 is not.
        assertTrue(ResponseBodyUtils.isInvalidPort("h", 0))
    }

    @Test
    fun refCountsSurviveConcurrentAcquiresAndReleases() {
        val counter = SegmentRefCounter()
        // Each iteration nets one reference, so 4 threads times 20000 iterations give 80000; any
        // lost update would leave fewer.
        List(4) { thread { repeat(20000) { counter.acquire("s"); counter.acquire("s"); counter.release("s") } } }.forEach { it.join() }
        assertEquals(80000, counter.refCounts["s"])
    }
}
