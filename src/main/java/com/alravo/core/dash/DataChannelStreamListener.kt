/*
 * Feeds a streamed piece into its DataChannel. Initial buffers and later chunks are appended, and
 * the stream is ended on abort, on the final chunk, or when the initial buffers already number
 * bufferInfo.attachments.
 */
package com.alravo.core.dash

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.StreamListener
import java.nio.ByteBuffer

class DataChannelStreamListener(
    val channel: DataChannel,
    val bufferInfo: DataChannelPieceMsg
) : StreamListener {

    override fun getPeerId(): String {
        return channel.remotePeerId
    }

    override fun onAbort(reason: String) {
        channel.handleAbort(reason)
        channel.endStream()
    }

    override fun onData(data: ByteBuffer, isFinished: Boolean) {
        channel.appendData(data)
        if (isFinished) {
            channel.endStream()
        }
    }

    override fun onInitialBufferArray(bufArr: List<ByteBuffer>) {
        if (bufArr.isNotEmpty()) {  // 确保累积的数据被传递
            channel.appendBuffers(bufArr)
        }
        // If all expected attachments arrive in the initial batch, for example 3 of 3, the stream
        // ends here without waiting for an onData call.
        if (bufArr.size == bufferInfo.attachments) {
            channel.endStream()
        }
    }
}
