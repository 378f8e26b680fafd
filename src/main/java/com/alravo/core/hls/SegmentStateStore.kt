/*
 * Tracks, for each level and sequence number, the latest state and segment id seen. Entries come
 * from the constructor seed or from put. They are read through matches and isReady, and exported
 * with snapshotCompleted, whose output has the same shape as the seed. When pruning is on, each
 * put also removes old entries.
 */
package com.alravo.core.hls

import com.alravo.core.segment.SegmentState
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe store of segment states per level and sequence number.
 */
class SegmentStateStore(
    private val pruneEnabled: Boolean,
    states: Map<Int, Array<Long>>? = null,
) {
    /**
     * level -> (sn -> state)
     */
    private val states =
        ConcurrentHashMap<Int, MutableMap<Long, SegmentStateEntry>>()

    init {
        // Levels below 0 are skipped. Every seeded sequence number becomes COMPLETE with no
        // segment id.
        states?.forEach { (level, snList) ->
            if (level < 0) return@forEach
            val segmentMap =
                ConcurrentHashMap<Long, SegmentStateEntry>()
            snList.forEach { sn ->
                segmentMap[sn] = SegmentStateEntry(null, SegmentState.COMPLETE)
            }
            this.states[level] = segmentMap
        }
    }

    /**
     * Passes a null segId, so only the level, the sequence number and the state decide the result.
     */
    fun matchesState(sn: Long, level: Int, expectedState: SegmentState = SegmentState.ANY): Boolean{
        return matches(sn, level, null, expectedState)
    }

    fun matches(
        sn: Long,
        level: Int,
        segId: String?,
        state: SegmentState,
    ): Boolean {
        val entry = statesFor(level)[sn] ?: return false
        // A mismatch counts only when both ids are known, so seeded entries with a null id match
        // any segId.
        if (segId != null && entry.segId != null && entry.segId != segId) {
            return false
        }
        if (state == SegmentState.ANY) {
            return true
        }
        return entry.state == state
    }

    /**
     * COMPLETE always counts as ready. readyState adds one more accepted state.
     */
    fun isReady(sn: Long, level: Int, readyState: SegmentState): Boolean {
        val entry = statesFor(level)[sn] ?: return false
        return entry.state == SegmentState.COMPLETE || entry.state == readyState
    }

    /**
     * Replaces any earlier entry for the same level and sequence number.
     */
    fun put(sn: Long, level: Int, segId: String?, state: SegmentState) {
        statesFor(level)[sn] = SegmentStateEntry(segId, state)
        if (pruneEnabled) {
            // drop the entry 20 sequence numbers behind, and reset levels that grew too large
            val expiredSn = sn - 20
            // A put of sn 25 removes sn 5 from every level. Puts with sn 20 or lower prune
            // nothing.
            if (expiredSn > 0) {
                states.forEach { (_, segmentMap) ->
                    segmentMap.remove(expiredSn)
                    // Any level still holding more than 60 entries is emptied completely. On the
                    // level just written, this also drops the new entry.
                    if (segmentMap.size > 60) {
                        segmentMap.clear()
                    }
                }
            }
        }
    }

    /**
     * Returns a new map with only the COMPLETE sequence numbers of each level. A level with no
     * complete entries maps to an empty array.
     */
    fun snapshotCompleted(): Map<Int, Array<Long>> {
        val map = LinkedHashMap<Int, Array<Long>>()
        states.forEach { (level, segmentMap) ->
            val list = ArrayList<Long>()
            segmentMap.forEach { (sn, entry) ->
                if (entry.state == SegmentState.COMPLETE) list.add(sn)
            }
            map[level] = list.toTypedArray()
        }
        return map
    }

    /**
     * Creates and stores an empty map for an unseen level, so even lookups add a level; when two
     * threads create one at once, both keep the map stored first.
     */
    fun statesFor(level: Int): MutableMap<Long, SegmentStateEntry> {
        var segmentMap = states[level]
        if (segmentMap == null) {
            segmentMap = ConcurrentHashMap()
            segmentMap = states.putIfAbsent(level, segmentMap) ?: segmentMap
        }
        return segmentMap
    }

}
