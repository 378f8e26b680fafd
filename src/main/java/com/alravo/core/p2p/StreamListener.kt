package com.alravo.core.p2p

import java.nio.ByteBuffer

/**
 * A peer's stream of a segment's pieces, fed by a Synthesizer or a SegmentBuffer.
 */
interface StreamListener {
    fun getPeerId(): String
    fun onData(data: ByteBuffer, isLast: Boolean)
    fun onInitialBufferArray(bufArr: List<ByteBuffer>)
    fun onAbort(reason: String)
}

interface StreamListenerAdder {
    fun addStreamListener(reverse: Boolean, listener: StreamListener)
    fun removeStreamListener(peerId: String)
}

interface Destroyer {
    fun destroy()
}
