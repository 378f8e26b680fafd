package com.alravo.core.dash

import java.util.concurrent.ConcurrentHashMap

class SegmentRefCounter {
    val refCounts: MutableMap<String, Int> = ConcurrentHashMap()

    /**
     * Synchronized, so the check and the update by two threads at once lose no count.
     */
    @Synchronized
    fun acquire(segId: String) {
        if (!refCounts.containsKey(segId)) {
            refCounts[segId] = 1
        } else {
            // 如果 segId 存在，将其引用计数加 1。
            refCounts[segId] = refCounts[segId]!! + 1
        }
    }

    /**
     * Releasing an unknown id does nothing, so counts never go below one.
     */
    @Synchronized
    fun release(segId: String) {
        // 如果 segId 存在于 refCounts 中。
        if (refCounts.containsKey(segId)) {
            val count = refCounts[segId]!!
            if (count == 1) {
                // 如果引用计数只有 1，则将其从 refCounts 中移除。
                refCounts.remove(segId)
            } else {
                // 否则引用计数减 1。
                refCounts[segId] = count - 1
            }
        }
    }

    /**
     * Drops the entry whatever its count.
     */
    @Synchronized
    fun discard(segId: String) {
        refCounts.remove(segId)
    }
}
