package com.alravo.core.p2p

import java.nio.ByteBuffer

/**
 * Hands the pieces a DataChannel receives to the synthesizer that asked that peer for them.
 */
class SetupPeerHandler(private val synthesizer: Synthesizer, private val channel: DataChannel) {
    /**
     * [index] counts from 1 in the order the pieces are sent (from the tail when reverse).
     */
    fun onPieceData(msg: DataChannelPieceMsg, index: Int, data: ByteBuffer) {
        val dataSn = if (msg.reverse) msg.attachments - index + 1 else index
        synthesizer.receivePieceData(msg.reverse, dataSn, data, true)
    }
}
