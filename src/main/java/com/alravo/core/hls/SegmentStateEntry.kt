/*
 * Pairs an optional segment id with a state and compares entries by value. Two entries are equal
 * only when both the id and the state match.
 */
package com.alravo.core.hls

import com.alravo.core.segment.SegmentState

class SegmentStateEntry(val segId: String?, val state: SegmentState) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SegmentStateEntry) return false

        if (segId != other.segId) return false
        if (state != other.state) return false

        return true
    }

    override fun hashCode(): Int {
        // A null segId hashes as 0, matching the equality above.
        var result = segId?.hashCode() ?: 0
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String {
        return "SegmentStateEntry(segId=$segId, state=$state)"
    }
}
