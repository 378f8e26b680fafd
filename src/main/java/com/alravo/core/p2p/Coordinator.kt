package com.alravo.core.p2p

/**
 * The HTTP speed (bytes per ms) seen by range loads, shared by a scheduler's synthesizers.
 */
class Coordinator {
    @Volatile
    var averageSpeed: Int = 0

    val bandwidth: Int
        get() = averageSpeed
}
