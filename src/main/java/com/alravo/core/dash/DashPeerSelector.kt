/*
 * Narrows a peer list to the peers whose segment cache holds the given segment in the given state,
 * keeping their order.
 */
package com.alravo.core.dash

import com.alravo.core.p2p.DataChannel
import com.alravo.core.segment.SegmentState

object DashPeerSelector {

    internal fun filterPeersWithSegment(
        peers: List<DataChannel?>, state: SegmentState, segId: String
    ): List<DataChannel?> {
        val list = ArrayList<DataChannel?>()
        for (peer in peers) {
            // Every entry must be a non-null DashDataChannel, or this cast throws.
            val dashDataChannel = peer as DashDataChannel
            if (dashDataChannel.segmentCache?.hasState(segId, state) == true) {
                list.add(peer)
            }
        }
        return list
    }
}
