package com.alravo.core.p2p

import com.google.gson.JsonObject
import com.alravo.core.segment.SegmentBase
import java.lang.reflect.Proxy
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
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        return a to b
    }

    private fun on(name: String, action: () -> Unit) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(DataChannelMsgListener::class.java)
    ) { _, method, _ -> if (method.name == name) action(); null } as DataChannelMsgListener

    @Test
    fun segmentArrivesAsPiecesOf64000AndIsWhole() {
        val (a, b) = pair()
        val data = ByteArray(130000) { (it % 251).toByte() }
        val packets = mutableListOf<Int>()
        val done = CountDownLatch(1)
        var output: SegmentBase? = null
        val listener = object : SynthesizerListener {
            override fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo) {
                output = segment
                done.countDown()
            }
            override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?) = done.countDown()
            override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) = done.countDown()
        }
        val syn = Synthesizer(Coordinator(), config, 7, 0, "s7", false, listener, null)
        a.msgListener = on("onDataChannelRequest") { a.sendSegment(data, "s7", 7, 0, true) }
        b.msgListener = on("onDataChannelPiece") { syn.onPiece(b, b.pieceMsg) }
        syn.attachSecondary(b)
        b.requestSegment("s7", 7, 0, true, true)
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(3, b.pieceMsg.attachments)
        assertArrayEquals(data, output!!.buffer)
    }
}
