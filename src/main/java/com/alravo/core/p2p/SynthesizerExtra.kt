/*
 * Pairs a segment with the HTTP load time supplied alongside it.
 */
package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase

data class SynthesizerExtra(val segment: SegmentBase, val httpLoadTime: Long)
