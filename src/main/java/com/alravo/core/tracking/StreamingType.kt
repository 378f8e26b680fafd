package com.alravo.core.tracking

/**
 * Stream types a tracker may name; only HLS and DASH have a scheduler.
 */
enum class StreamingType {
    HLS, DASH, MP4
}
