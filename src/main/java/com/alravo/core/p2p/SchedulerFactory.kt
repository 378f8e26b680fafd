/*
 * Picks the segment scheduler for a streaming type. HLS and DASH each get their own scheduler,
 * built from the same config, statistics listener and live flag. Any other type throws a
 * RuntimeException.
 */
package com.alravo.core.p2p

import com.alravo.core.dash.DashScheduler
import com.alravo.core.hls.HlsScheduler
import com.alravo.core.tracking.StreamingType

object SchedulerFactory {
    @JvmStatic
    fun createScheduler(
        streamingType: StreamingType, config: P2pConfig,
        statisticsListener: P2pStatisticsListener?,
        isLive: Boolean
    ): SegmentScheduler {
        return when (streamingType) {
            StreamingType.HLS -> {
                HlsScheduler(config, statisticsListener, isLive)
            }
            StreamingType.DASH -> {
                DashScheduler(config, statisticsListener, isLive)
            }
            else -> {
                throw RuntimeException("Not yet implemented")
            }
        }
    }
}
