/*
 * Keeps a state for each segment ID, optionally capped at 20 entries. It answers exact-state,
 * any-state and availability queries, and lists IDs up to a total-length budget.
 */
package com.alravo.core.dash

import com.alravo.core.segment.SegmentState
import java.util.concurrent.ConcurrentHashMap

/**
 * SegmentStateCache 是一个用于管理段落状态的缓存类。它允许跟踪和更新各个段落的状态，并可在条目超过上限时淘汰缓存项。
 */
class SegmentStateCache(val evictOldest: Boolean, seenSegments: Set<String>? = null) {
    val states = ConcurrentHashMap<String, SegmentState>()

    /**
     * Segments passed in at construction are recorded as COMPLETE.
     */
    init {
        seenSegments?.forEach {
            states[it] = SegmentState.COMPLETE
        }
    }

    /**
     * 获取指定段落是否存在给定状态
     *
     * @param segId 段落的唯一标识符
     * @param state 要查询的段落状态
     * @return 是否存在指定状态的段落
     */
    fun hasState(segId: String, state: SegmentState = SegmentState.ANY): Boolean {
        return if (state == SegmentState.ANY) {
            states.containsKey(segId)
        } else {
            states[segId] == state
        }
    }

    /**
     * 判断指定段落的状态是否可用
     *
     * @param segId 段落的唯一标识符
     * @param state 要匹配的段落状态
     * @return 是否存在指定状态的段落或已完成状态的段落
     */
    fun isAvailable(segId: String, state: SegmentState): Boolean {
        val segmentState = states[segId]
        // COMPLETE satisfies any requested state; an unknown segment is never available.
        return segmentState == SegmentState.COMPLETE || segmentState == state
    }

    /**
     * 移除指定段落的状态
     *
     * @param segId 段落的唯一标识符
     */
    fun removeSegment(segId: String) {
        states.remove(segId)
    }

    /**
     * 设置指定段落的状态
     *
     * @param segId 段落的唯一标识符
     * @param state 要设置的段落状态
     */
    fun setState(segId: String, state: SegmentState) {
        this.states[segId] = state
        if (evictOldest && this.states.size > 20) {
            while (this.states.size > 20) {
                // Removes whichever key the enumeration yields first until 20 remain. That order
                // follows ConcurrentHashMap's table order, not insertion order; with 21 entries,
                // one is dropped.
                this.states.remove(this.states.keys().nextElement())
            }
        }
    }

    /**
     * 列出段落ID，累计长度超过 60000 字符后停止
     */
    fun listSegmentIds(): Set<String> {
        val keys = HashSet<String>()
        var totalLength = 0
        val iterator = this.states.keys().iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            keys.add(key)
            totalLength += key.length
            // The key that crosses the limit is still included: 2,001 keys of 30 characters reach
            // 60,030, and the set keeps all 2,001.
            if (totalLength > 60 * 1000) {
                break
            }
        }
        return keys
    }

}
