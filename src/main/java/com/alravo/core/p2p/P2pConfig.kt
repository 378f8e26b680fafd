package com.alravo.core.p2p

import okhttp3.OkHttpClient

/**
 * Tells the scheduler how much the player has buffered, in ms.
 */
interface PlayerInteractor {
    fun onBufferedDuration(): Long
}

/**
 * What the library's caller sets for a stream; times are in ms.
 */
class P2pConfig {
    var trackerUrl: String = ""
    var signalUrl: String = ""
    var iceServers: List<IceServer> = emptyList()
    var httpLoadTime: Long = 2000
    var dcDownloadTimeout: Long = 6000
    var downloadTimeout: Long = 10000
    var diskCacheLimit: Long = 512L * 1024 * 1024
    var memoryCacheCountLimit: Int = 15
    var okHttpClient: OkHttpClient? = null
    var playerInteractor: PlayerInteractor? = null
}
