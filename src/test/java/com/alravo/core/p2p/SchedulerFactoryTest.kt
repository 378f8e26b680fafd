/*
 * Checks that SchedulerFactory builds an HlsScheduler for HLS and a DashScheduler for DASH and
 * throws a RuntimeException for MP4, given a default P2pConfig and no statistics listener.
 */
package com.alravo.core.p2p

import com.alravo.core.dash.DashScheduler
import com.alravo.core.hls.HlsScheduler
import com.alravo.core.tracking.StreamingType
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchedulerFactoryTest {
    private fun create(type: StreamingType) = SchedulerFactory.createScheduler(type, P2pConfig(), null, true)

    @Test
    fun eachStreamTypeGetsItsScheduler() {
        assertTrue(create(StreamingType.HLS) is HlsScheduler)
        assertTrue(create(StreamingType.DASH) is DashScheduler)
        assertThrows(RuntimeException::class.java) { create(StreamingType.MP4) }
    }
}
