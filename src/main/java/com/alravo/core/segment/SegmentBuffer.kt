package com.alravo.core.segment

import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.StreamListener
import com.alravo.core.p2p.StreamListenerAdder
import java.nio.ByteBuffer

/**
 * A segment while HttpSegmentLoader streams it in: the 64000-byte pieces so far, and the peers'
 * listeners that get each new piece.
 */
class SegmentBuffer(sn: Long, level: Int, segId: String, contentLength: Int) : StreamListenerAdder {
    @Volatile
    var ended = false
    val listeners: MutableList<StreamListener> = ArrayList()
    val buffers: MutableList<ByteBuffer> = ArrayList()
    val pieceMsg = DataChannelPieceMsg(
        sn, segId, level, contentLength, (contentLength + PIECE_SIZE - 1) / PIECE_SIZE, false
    )

    /**
     * Only forward streams are served; the listener first gets the pieces already here.
     */
    override fun addStreamListener(reverse: Boolean, listener: StreamListener) {
        synchronized(listeners) {
            listener.onInitialBufferArray(buffers.map { it.duplicate() })
            if (!ended) listeners.add(listener)
        }
    }

    override fun removeStreamListener(peerId: String) {
        synchronized(listeners) {
            listeners.removeAll { it.getPeerId() == peerId }
        }
    }

    companion object {
        const val PIECE_SIZE = 64000
    }
}
