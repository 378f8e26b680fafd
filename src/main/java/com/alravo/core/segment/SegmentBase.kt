package com.alravo.core.segment

import java.io.InputStream

/**
 * One media segment: where it comes from, and what was loaded for it (bytes or a stream).
 */
open class SegmentBase(
    val sn: Long,
    val segId: String,
    val level: Int,
    val urlString: String
) {
    var headers: Map<String, String>? = HashMap()
    var buffer: ByteArray? = null
    var statusCode: Int = 200
    var contentType: String = ""
    var stream: InputStream? = null
    var contentLength: Long = 0
    val timestamp: Long = System.currentTimeMillis()

    /**
     * A segment older than EXPIRE_MS is no longer served to peers of a live stream.
     */
    val isExpired: Boolean
        get() = System.currentTimeMillis() - timestamp > EXPIRE_MS

    val bufLength: Int
        get() = buffer?.size ?: 0

    companion object {
        const val EXPIRE_MS = 60_000L
    }
}
