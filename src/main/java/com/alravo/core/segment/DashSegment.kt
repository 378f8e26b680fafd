/*
 * A SegmentBase for DASH, whose default content type is declared as video/mp4.
 */
package com.alravo.core.segment

class DashSegment(sn: Long, segId: String, level: Int, urlString: String) :
    SegmentBase(sn, segId, level, urlString) {
    companion object {
        const val DEFAULT_CONTENT_TYPE = "video/mp4"
    }
}
