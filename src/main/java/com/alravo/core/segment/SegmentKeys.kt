package com.alravo.core.segment

object SegmentKeys {
    /**
     * "level-sn", the form HlsScheduler.abortSegment parses back.
     */
    @JvmStatic
    fun segmentKey(sn: Long, level: Int): String = "$level-$sn"
}
