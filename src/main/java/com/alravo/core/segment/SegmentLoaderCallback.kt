/*
 * A LoaderCallback that can also receive the response as a stream, with its type, its length and a
 * SegmentBuffer.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.LoaderCallback
import java.io.InputStream

interface SegmentLoaderCallback : LoaderCallback {
    fun onResponseStream(stream: InputStream, contentType: String, contentLength: Long, builder: SegmentBuffer)
}
