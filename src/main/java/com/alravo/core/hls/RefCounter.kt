package com.alravo.core.hls

import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

class RefCounter {
    /**
     * Reference counts per level and segment sequence number
     */
    private val counts: MutableMap<Int, MutableMap<Long, Int>> = ConcurrentHashMap()

    /**
     * Remove a reference of the specified segment.
     * The segment entry is removed when its reference count drops to zero
     *
     * @param sn segment sequence number
     * @param level segment level
     */
    fun decrement(sn: Long, level: Int) {
        // Decrement of an unknown segment is a no-op, so counts never go below one; the entry is
        // removed instead of stored as zero.
        val segments = countsFor(level)
        if (segments.containsKey(sn)) {
            val count = segments[sn]
            if (count == 1) {
                segments.remove(sn)
            } else if (count != null) {
                segments[sn] = count - 1
            }
        }
    }

    /**
     * True while at least one reference is held, since zero-count entries are removed.
     */
    fun contains(sn: Long, level: Int): Boolean {
        val segments = countsFor(level)
        return segments.containsKey(sn)
    }

    /**
     * Add a reference of the specified segment
     *
     * @param sn segment sequence number
     * @param level segment level
     */
    fun increment(sn: Long, level: Int) {
        val segments = countsFor(level)
        // The containment check and write are separate steps, so concurrent increments on the same
        // level can lose an update.
        if (!segments.containsKey(sn)) {
            segments[sn] = 1
        } else {
            val count = segments[sn]
            if (count != null) {
                segments[sn] = count + 1
            }
        }
    }

    fun countsFor(level: Int): MutableMap<Long, Int> {
        var segments = counts[level]
        if (segments == null) {
            // Inner maps are plain LinkedHashMap, not concurrent, even though the outer map is a
            // ConcurrentHashMap.
            segments = LinkedHashMap()
            counts[level] = segments
        }
        return segments
    }
}
