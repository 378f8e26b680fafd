/*
 * Connects DataChannel pairs in one process, with a Wire listener carrying each side's signals to
 * the other, and checks how a Synthesizer assembles one segment from two senders. d's peer c sends
 * only the head; once the synthesizer has that forward piece, b is attached as secondary and
 * asked, and its peer a sends the segment tail first. The result must be byte-for-byte whole, with
 * each sender acknowledged for just the bytes it sent. A second case feeds tail pieces straight in
 * and checks that listeners in both directions are replayed all three buffers.
 */
package com.alravo.core.p2p

import com.google.gson.JsonObject
import com.alravo.core.segment.SegmentBase
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataChannelTest {
    private val config = P2pConfig()

    /** Passes each side's signals to the other, as the signaling server would. */
    private class Wire(val opened: CountDownLatch) : DataChannelListener {
        // lateinit because the far channel is built after this wire, which that channel's peer
        // takes at construction.
        lateinit var other: DataChannel
        override fun onSignal(channel: DataChannel, data: JsonObject) = other.signal(data)
        override fun onOpen(channel: DataChannel) = opened.countDown()
        override fun onClose(channel: DataChannel, fatal: Boolean) {}
        override fun onMessage(channel: DataChannel, event: String, msg: JsonObject) {}
    }

    private fun pair(): Pair<DataChannel, DataChannel> {
        val opened = CountDownLatch(2)
        val toA = Wire(opened)
        val toB = Wire(opened)
        val b = DataChannel("b", "a", false, config, toA, true, "c", null, null)
        toB.other = b
        val a = DataChannel("a", "b", true, config, toB, true, "c", null, null)
        toA.other = a
        // The latch counts both channels' onOpen calls; the exchange has 5 s.
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        return a to b
    }

    /**
     * Builds a DataChannelMsgListener from method-name handlers through a dynamic proxy: callbacks
     * not listed do nothing, and every call returns null.
     */
    private fun on(vararg handlers: Pair<String, (Array<Any?>) -> Unit>) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(DataChannelMsgListener::class.java)
    ) { _, method, args -> handlers.toMap()[method.name]?.invoke(args); null } as DataChannelMsgListener

    @Test
    fun segmentFromTwoPeersIsWholeAndEachSenderIsCreditedWithWhatItSent() {
        val (a, b) = pair() // a sends the tail first
        val (c, d) = pair() // c is slow: it has sent only the head
        val data = ByteArray(130000) { (it % 251).toByte() }
        val credited = ConcurrentHashMap<String, Int>()
        val done = CountDownLatch(1)
        var output: SegmentBase? = null
        // lateinit so the listener, created first, can destroy the synthesizer.
        lateinit var syn: Synthesizer
        val listener = object : SynthesizerListener {
            override fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo) {
                output = segment
                syn.destroy() // as the scheduler does
                done.countDown()
            }
            override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?) = done.countDown()
            override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) = done.countDown()
        }
        syn = Synthesizer(Coordinator(), config, 7, 0, "s7", false, listener, null)
        a.msgListener = on("onDataChannelRequest" to { _ -> a.sendSegment(data, "s7", 7, 0, true) },
            "onDataChannelPieceAck" to { args -> credited["a"] = args[4] as Int })
        c.msgListener = on("onDataChannelRequest" to { _ ->
            c.sendPieceMsg(DataChannelPieceMsg(7, "s7", 0, data.size, 3, false))
            c.appendData(ByteBuffer.wrap(data, 0, 64000))
        }, "onDataChannelPieceAck" to { args -> credited["c"] = args[4] as Int })
        b.msgListener = on("onDataChannelPiece" to { _ -> syn.onPiece(b, b.pieceMsg) })
        d.msgListener = on("onDataChannelPiece" to { _ -> syn.onPiece(d, d.pieceMsg) })
        syn.attachPrimary(d)
        d.requestSegment("s7", 7, 0, true, false)
        val end = System.currentTimeMillis() + 5000
        // The secondary is attached only once the head piece from d has arrived, polling up to the
        // shared 5 s deadline.
        while (!syn.hasForwardPiece() && System.currentTimeMillis() < end) Thread.sleep(5)
        syn.attachSecondary(b)
        b.requestSegment("s7", 7, 0, true, true)
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // 130000 bytes make 3 pieces of at most 64000: 64000, 64000 and 2000.
        assertEquals(3, b.pieceMsg.attachments)
        assertArrayEquals(data, output!!.buffer)
        while (credited.size < 2 && System.currentTimeMillis() < end) Thread.sleep(5)
        // c is credited the 64000-byte head it sent; a gets 130000 − 64000 = 66000.
        assertEquals(mapOf("a" to 66000, "c" to 64000), credited)
    }

    @Test
    fun tailRunAloneLeavesEachReplayListWhole() {
        val listener = object : SynthesizerListener {
            override fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo) {}
            override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?) {}
            override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) {}
        }
        val syn = Synthesizer(Coordinator(), config, 7, 0, "s7", false, listener, null)
        // 130000 bytes in 3 pieces: 64000, 64000 and a last one of 2000, matching the sizes
        // allocated below.
        syn.segInfo = DataChannelPieceMsg(7, "s7", 0, 130000, 3, false)
        syn.bufArr = arrayOfNulls(3)
        syn.reverseOffset = 3
        for (sn in 3 downTo 1) syn.receivePieceData(true, sn, ByteBuffer.allocate(if (sn == 3) 2000 else 64000), true)
        val sizes = mutableListOf<Int>()
        for (reverse in listOf(false, true)) syn.addStreamListener(reverse, object : StreamListener {
            override fun getPeerId() = "p"
            override fun onData(data: ByteBuffer, isLast: Boolean) {}
            override fun onInitialBufferArray(bufArr: List<ByteBuffer>) { sizes += bufArr.size }
            override fun onAbort(reason: String) {}
        })
        // A forward and a reverse listener each get all 3 buffers when attached.
        assertEquals(listOf(3, 3), sizes)
    }
}
