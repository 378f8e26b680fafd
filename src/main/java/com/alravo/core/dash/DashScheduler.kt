package com.alravo.core.dash

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.SegmentScheduler
import com.alravo.core.p2p.SynthesizerInfo
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.segment.SegmentBase
import com.alravo.core.tracking.StreamingType

class DashScheduler(config: P2pConfig, listener: P2pStatisticsListener?, isLive: Boolean) :
    SegmentScheduler(config, listener, isLive), SynthesizerListener {
    override fun initScheduler() {}
    override fun getStreamingType(): StreamingType = StreamingType.DASH
    override fun prepareSegment(segment: SegmentBase): SegmentBase? = TODO("DashScheduler.prepareSegment")
    override fun handlePeer(peer: DataChannel) = TODO("DashScheduler.handlePeer")
    override fun checkPeers() {}
    override fun abortSegment(segId: String) {}
    override fun onDataChannelDownloadError(peer: DataChannel, segId: String?, sn: Long, level: Int) {}
    override fun onDataChannelHave(peer: DataChannel, sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean) {}
    override fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int) {}
    override fun onDataChannelPiece(peer: DataChannel, msg: DataChannelPieceMsg) {}
    override fun onDataChannelPieceCancel(peer: DataChannel, segId: String, sn: Long, level: Int) {}
    override fun onDataChannelPieceNotFound(peer: DataChannel, segId: String?, sn: Long, level: Int) {}
    override fun onDataChannelRequest(peer: DataChannel, segId: String?, sn: Long, level: Int, isForward: Boolean, isReverse: Boolean) {}
    override fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo) {}
    override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?) {}
    override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) {}
}
