/*
 * Holds the fields of one piece message on a data channel, and toString labels sn as SN.
 */
package com.alravo.core.p2p

data class DataChannelPieceMsg(
    val sn: Long,
    val segId: String,
    val level: Int,
    val dataSize: Int,
    val attachments: Int,
    val reverse: Boolean
) {
    override fun toString(): String {
        return "DataChannelPieceMsg(SN=$sn, segId=$segId, level=$level, dataSize=$dataSize, " +
                "attachments=$attachments, reverse=$reverse)"
    }
}
