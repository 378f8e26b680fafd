/*
 * Callbacks from a Synthesizer: the assembled segment, or an error or abort that names its piece
 * message. LoaderCallback carries an HTTP load's body, or its failure with a retry flag.
 */
package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase

interface SynthesizerListener {
    fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo)
    fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?)
    fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg)
}

interface LoaderCallback {
    fun onResponse(data: ByteArray, contentType: String)
    fun onFailure(segId: String, statusCode: Int, retry: Boolean)
}
