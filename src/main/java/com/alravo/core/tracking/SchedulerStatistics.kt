package com.alravo.core.tracking

/**
 * KB moved since the tracker was last told.
 */
class SchedulerStatistics {
    var p2pUploaded = 0
    var p2pDownloaded = 0
    var httpDownloaded = 0
}
