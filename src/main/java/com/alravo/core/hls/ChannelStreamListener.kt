/*
 * Passes the events of one peer stream on to a DataChannel: data is appended, and the stream is
 * ended after the last chunk, after an abort, or once the initial buffers reach the expected
 * count.
 */
package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.StreamListener
import java.nio.ByteBuffer

internal class ChannelStreamListener(
    private val channel: DataChannel,
    private val config: DataChannelPieceMsg
) : StreamListener {
    override fun getPeerId(): String {
        return channel.remotePeerId
    }

    override fun onData(data: ByteBuffer, isLast: Boolean) {
        channel.appendData(data)
        if (isLast) {
            channel.endStream()
        }
    }

    override fun onInitialBufferArray(bufArr: List<ByteBuffer>) {
        if (bufArr.isNotEmpty()) {
            channel.appendBuffers(bufArr)
        }
        // With attachments 3 and three initial buffers, the stream ends here; with fewer it stays
        // open for onData. An empty list with attachments 0 also ends it.
        if (bufArr.size == config.attachments) {
            channel.endStream()
        }
    }

    override fun onAbort(reason: String) {
        channel.handleAbort(reason)
        channel.endStream()
    }
}
