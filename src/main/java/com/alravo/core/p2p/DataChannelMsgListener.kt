/*
 * Callbacks, one per kind of message or event a DataChannel gets from its remote peer. Each passes
 * the channel itself, so one listener can serve many peers, and names the segment by segId, sn and
 * level.
 */
package com.alravo.core.p2p

/**
 * What a DataChannel hears from its remote peer, handed to the scheduler.
 */
interface DataChannelMsgListener {
    fun onDataChannelDisconnect(peer: DataChannel)
    fun onDataChannelPieceAck(peer: DataChannel, segId: String, sn: Long, pieceIndex: Int, size: Int, level: Int)
    fun onDataChannelPieceAbort(peer: DataChannel, sn: Long, segId: String, pieceIndex: Int, reason: String?)
    fun onDataChannelDownloadError(peer: DataChannel, segId: String?, sn: Long, level: Int)
    fun onDataChannelHave(peer: DataChannel, sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean)
    fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int)
    /**
     * As SetupPeerHandler uses it, msg.attachments is the number of binary pieces and msg.reverse
     * says whether they are sent from the tail.
     */
    fun onDataChannelPiece(peer: DataChannel, msg: DataChannelPieceMsg)
    fun onDataChannelPieceCancel(peer: DataChannel, segId: String, sn: Long, level: Int)
    fun onDataChannelPieceNotFound(peer: DataChannel, segId: String?, sn: Long, level: Int)
    fun onDataChannelRequest(peer: DataChannel, segId: String?, sn: Long, level: Int, isForward: Boolean, isReverse: Boolean)
}
