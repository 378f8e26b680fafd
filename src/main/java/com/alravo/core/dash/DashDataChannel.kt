/*
 * A DataChannel that can carry a SegmentStateCache, so callers can ask which segments, and in
 * which state, are recorded for the remote peer, and can drop segments from that record.
 */
package com.alravo.core.dash

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PeerChannelPool
import com.alravo.core.segment.SegmentState

class DashDataChannel constructor(
    peerId: String, remotePeerId: String, initiator: Boolean,
    config: P2pConfig, listener: DataChannelListener?,
    trackerAnnounce: Boolean,
    channel: String,
    swarmId: String?,
    pool: PeerChannelPool?
): DataChannel(peerId, remotePeerId, initiator, config, listener, trackerAnnounce, channel, swarmId, pool) {

    /**
     * Stays null until assigned; while it is null, hasSegment answers false and removeSegment does
     * nothing.
     */
    var segmentCache: SegmentStateCache? = null

    fun hasSegment(segId: String, state: SegmentState = SegmentState.ANY): Boolean {
        return segmentCache?.hasState(segId, state) ?: false
    }

    fun removeSegment(segId: String) {
        segmentCache?.removeSegment(segId)
    }
}
