/*
 * Keeps data channels keyed by string in a concurrent map, exposed as a public field, and returns
 * lists copied from its values.
 */
package com.alravo.core.p2p

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

class DataChannelRegistry {
    @JvmField
    val channels = ConcurrentHashMap<String, DataChannel>()

    fun getChannels(): List<DataChannel> {
        return ArrayList(channels.values)
    }

    fun getReadyChannels(): ArrayList<DataChannel> {
        val readyChannels = ArrayList<DataChannel>(30)
        for (dc in channels.values) {
            if (dc.isReady()) {
                readyChannels.add(dc)
            }
        }
        // Sorted by DataChannel's own ordering; the list is new on each call, so callers may
        // change it freely.
        readyChannels.sort()
        return readyChannels
    }
}
