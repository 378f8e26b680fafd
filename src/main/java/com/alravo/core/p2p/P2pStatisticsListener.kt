package com.alravo.core.p2p

/**
 * Told of transfers (in whole KB), of the peers connected and of the signaling server's state.
 */
interface P2pStatisticsListener {
    fun onP2pUploaded(kb: Int, level: Int)
    fun onP2pDownloaded(kb: Int, level: Int)
    fun onHttpDownloaded(kb: Int)
    fun onPeers(peers: List<String>)
    fun onServerConnected(connected: Boolean)
}
