/*
 * A node's hold on a segment: whole, or partial from the head or the tail.
 */
package com.alravo.core.segment

enum class SegmentState {
    ANY, COMPLETE, PARTIAL_FORWARD, PARTIAL_REVERSE
}
