/*
 * A DataChannel that answers segment questions from an optional SegmentStateStore. With no store
 * set, hasSegment returns false and removeSegment does nothing. The store can be replaced at any
 * time through the public store field.
 */
package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PeerChannelPool
import com.alravo.core.segment.SegmentState

class HlsDataChannel constructor(
    peerId: String,
    remotePeerId: String,
    initiator: Boolean,
    config: P2pConfig,
    listener: DataChannelListener?,
    trackerAnnounce: Boolean,
    channel: String,
    swarmId: String?,
    pool: PeerChannelPool?
) : DataChannel(
    peerId,
    remotePeerId,
    initiator,
    config,
    listener,
    trackerAnnounce,
    channel,
    swarmId,
    pool
) {
    var store: SegmentStateStore? = null

    /**
     * This goes through statesFor, so removing from a level that has never been seen adds an empty
     * map for that level.
     */
    public override fun removeSegment(sn: Long, level: Int) {
        store?.statesFor(level)?.remove(sn)
    }

    /**
     * The default ANY accepts an entry in any state. The segment id is not checked.
     */
    fun hasSegment(sn: Long, level: Int, expectedState: SegmentState = SegmentState.ANY): Boolean{
        return store?.matchesState(sn, level, expectedState) ?: false
    }
}
