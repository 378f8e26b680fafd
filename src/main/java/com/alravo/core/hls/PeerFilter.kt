/*
 * Filters a peer list down to the channels whose store holds the segment in the given state. The
 * input order is kept, and peers with no store are left out.
 */
package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.segment.SegmentState

/**
 * Selects the peers whose stored state of the segment matches the given state.
 */
object PeerFilter {
    @JvmStatic
    fun selectPeers(
        peers: List<DataChannel>,
        state: SegmentState,
        sn: Long,
        level: Int,
        segId: String
    ): List<DataChannel>{
        val result = mutableListOf<DataChannel>()
        peers.forEach {
            // The cast throws ClassCastException if any peer is not an HlsDataChannel.
            val dataChannel = it as HlsDataChannel
            val store = dataChannel.store
            if (store != null && store.matches(sn, level, segId, state)) {
                result.add(dataChannel)
            }
        }
        return result
    }
}
