/*
 * Base for schedulers that move segment data between peer data channels and HTTP, and report
 * traffic totals. Construction posts two repeating main-looper tasks: a connection check every 40
 * s, and, for non-live streams only, a peer check whose delay depends on how many peers loaded
 * data since its last run. It then builds the segment manager and calls the subclass's
 * initScheduler. Peers live in peers.channels, keyed by peer id. Adding or removing a peer posts a
 * snapshot of the ids to the statistics listener. Byte counts become KB in the atomic counters and
 * statistics, and the listener is notified on the main thread.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.logger.LoggerConfig
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuffer
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.PeerTracker
import com.alravo.core.tracking.SchedulerStatistics
import com.alravo.core.tracking.StreamingType
import com.alravo.core.utils.FixedThreadPool
import com.alravo.core.utils.ResponseBodyUtils
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

abstract class SegmentScheduler(
    var config: P2pConfig,
    var statisticsListener: P2pStatisticsListener?,
    var isLive: Boolean
) : DataChannelMsgListener {

    companion object {
        /**
         * Lives in the companion, so every scheduler instance posts its timers and listener
         * callbacks to this one main-looper handler.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Runs on a pool thread from checkConnsTask; it only changes channel flags and sends
         * messages, and removes nothing from the registry.
         */
        private fun checkConnections(scheduler: SegmentScheduler) {
            Logger.i("start check conns")
            val currentTs = System.currentTimeMillis()
            val contentLevel = PeerTracker.defaultLevel
            // Counts down as peers are closed, so closing stops once 4 remain. With 6 stale
            // channels, the first two are closed (6 > 4, 5 > 4) and the other four are sent STATS
            // with total_conns 4.
            var totalConns = scheduler.peers.channels.size
            scheduler.peers.getChannels().forEach {
                // with more than 4 connections, peers without recent data or stats are closed
                if (totalConns > 4 && ((currentTs - it.lastDataTime) / 1000 > 150 ||
                            (currentTs - it.lastStatsTime) / 1000 >= 83)
                ) {
                    Logger.w(
                        "close dead peer ${it.peerId} currentTs $currentTs "
                                + "dataExchangeTs ${it.lastDataTime} "
                                + "gotStatsTs ${it.lastStatsTime}"
                    )
                    // The idle checks use whole seconds from integer division: data idle for 150.9
                    // s counts as 150 and does not close, while stats idle for 83 s does.
                    it.connected = false
                    it.closeRequested = true
                    it.sendMessage(
                        mapOf(
                            "event" to "CLOSE",
                            "fatal" to false
                        )
                    )
                    totalConns--
                } else if (it.connected) {
                    // total_conns is the count after closes made so far in this pass, so peers
                    // earlier in the iteration can see a larger number than later ones.
                    it.sendMessage(
                        mapOf(
                            "event" to "STATS",
                            "total_conns" to totalConns,
                            "level" to contentLevel
                        )
                    )
                }
            }
        }

        /**
         * These helpers run inside mainHandler posts; once destroy has nulled statisticsListener,
         * they do nothing.
         */
        private fun notifyP2pUploaded(scheduler: SegmentScheduler, kb: Int, level: Int) {
            scheduler.statisticsListener?.onP2pUploaded(kb, level)
        }

        private fun notifyP2pDownloaded(scheduler: SegmentScheduler, kb: Int, level: Int) {
            scheduler.statisticsListener?.onP2pDownloaded(kb, level)
        }

        private fun notifyHttpDownloaded(scheduler: SegmentScheduler, kb: Int) {
            scheduler.statisticsListener?.onHttpDownloaded(kb)
        }

        private fun notifyPeers(scheduler: SegmentScheduler, peerIds: ArrayList<String>) {
            scheduler.statisticsListener?.onPeers(peerIds)
        }

        /**
         * Gives null when the config has no playerInteractor.
         */
        private fun getBufferedDuration(scheduler: SegmentScheduler): Long? {
            return scheduler.config.playerInteractor?.onBufferedDuration()
        }
    }

    var startTime: Long = System.currentTimeMillis()
    var active = true

    /**
     * The four counters hold kilobytes, not bytes or events.
     */
    var p2pDownloadCount = AtomicInteger(0)
    var p2pUploadCount = AtomicInteger(0)
    var httpDownloadCount = AtomicInteger(0)
    var errorCount = AtomicInteger(0)
    val statistics = SchedulerStatistics()
    /**
     * Looked up by synthesizer id in notifySynthesizer.
     */
    val synthesizers = KeyedCache()
    val httpBuilders: MutableMap<String, SegmentBuffer> = ConcurrentHashMap()
    var peers = DataChannelRegistry()
    val lock = Any()
    /**
     * Gives peers 1.5 s more than the HTTP load time; for example, httpLoadTime 4000 gives 5500
     * ms.
     */
    var p2pTimeout = config.httpLoadTime + 1500L
    val coordinator = Coordinator()
    /**
     * Read by getCheckDelay and reset to 0 on each checkPeersTask run, so it counts only peers
     * loaded since the last check.
     */
    var loadedPeers = 0

    @Volatile
    lateinit var segmentManager: SegmentManager

    @Volatile
    var loadingSn: Long = 0

    @JvmField
    var streamLevel = 0

    @JvmField
    var uploadLevel = 0

    @Volatile
    var segmentBase: SegmentBase? = null
    var pendingLevel: Int = 0

    /**
     * decideSwitch clears both this flag and forceSwitch at its start.
     */
    @Volatile
    var switchPending = false

    @Volatile
    var forceSwitch = false

    abstract fun initScheduler()
    abstract fun getStreamingType(): StreamingType
    abstract fun prepareSegment(segment: SegmentBase): SegmentBase?
    abstract fun handlePeer(peer: DataChannel)
    abstract fun checkPeers()
    abstract fun abortSegment(peerId: String)

    /**
     * First posted 40 s after construction; it reposts itself every 40 s until destroy removes all
     * callbacks.
     */
    private val checkConnsTask = object : Runnable {
        override fun run() {
            FixedThreadPool.getInstance().execute {
                checkConnections(this@SegmentScheduler)
            }
            mainHandler.postDelayed(this, 40 * 1000)
        }
    }

    /**
     * The delay is computed before loadedPeers is reset. With 3 loaded peers the next run is 1660
     * ms away; with none it is 3000 ms.
     */
    private val checkPeersTask = object : Runnable {
        override fun run() {
            val checkDelay = getCheckDelay()
            if (LoggerConfig.isEnabled()) {
                Logger.d("loaded peers $loadedPeers next checkDelay is $checkDelay")
            }
            loadedPeers = 0
            FixedThreadPool.getInstance().execute {
                checkPeers()
            }
            mainHandler.postDelayed(this, checkDelay)
        }
    }

    /**
     * initScheduler is called from the base constructor, so a subclass's override runs before that
     * subclass's own property initializers.
     */
    init {
        mainHandler.postDelayed(checkConnsTask, 40000)
        if (!isLive) {
            mainHandler.postDelayed(checkPeersTask, getCheckDelay())
        }
        // Live streams get a disk cache limit of 0; only non-live streams use
        // config.diskCacheLimit.
        val diskCacheLimit =
            if (isLive) 0L else config.diskCacheLimit
        val memoryCacheCountLimit = config.memoryCacheCountLimit
        if (LoggerConfig.isEnabled()) {
            Logger.d("scheduler cacheDir: " + PeerTracker.getCacheDir())
        }
        segmentManager = SegmentManager(
            memoryCacheCountLimit,
            diskCacheLimit,
            PeerTracker.getCacheDir()
        )
        initScheduler()
    }

    fun setStreamLevel(level: Int) {
        streamLevel = level
    }

    fun getPeerCount(): Int {
        return peers.channels.size
    }

    /**
     * Blocks the caller for up to 100 ms while the main thread computes the value. Timeout, any
     * exception, and a null result (no playerInteractor, which fails the cast) all give -1. When
     * called on the main thread itself, the posted task cannot run until the caller returns, so
     * the result is -1.
     */
    fun getBufferedDurationSync(): Long {
        val future = FutureTask(Callable {
            getBufferedDuration(
                this
            )
        })
        mainHandler.post(future)
        return try {
            future.get(100, TimeUnit.MILLISECONDS) as Long
        } catch (e: Exception) {
            Logger.e(ResponseBodyUtils.stackTraceToString(e))
            -1L
        }
    }

    /**
     * Channels are detached rather than closed: each one is marked disconnected, has its timeout
     * callback removed from MainHandler and has its listeners nulled so it no longer calls back
     * here. Then the shared handler's pending work and the statistics listener are dropped.
     */
    open fun destroy() {
        Logger.i("destroy SegmentScheduler")
        peers.channels.values.forEach {
            it.connected = false
            MainHandler.getMainHandler().removeCallbacks(it.timeoutTask)
            it.segmentListener = null
            it.msgListener = null
        }
        peers.channels.clear()
        notifyPeersChanged()
        segmentManager.release()
        mainHandler.removeCallbacksAndMessages(null)
        statisticsListener = null
    }

    /**
     * The peer's segment is aborted while the peer is still registered, and only then is the peer
     * removed and the change announced.
     */
    open fun removePeer(peer: DataChannel) {
        abortSegment(peer.peerId)
        peers.channels.remove(peer.peerId)
        notifyPeersChanged()
    }

    /**
     * The key list is copied on the calling thread, so the listener receives the peer set as of
     * this call, not as of when the post runs.
     */
    fun notifyPeersChanged() {
        val list: ArrayList<String> = ArrayList(peers.channels.keys)
        mainHandler.post {
            notifyPeers(this, list)
        }
    }

    override fun onDataChannelDisconnect(peer: DataChannel) {
        abortSegment(peer.peerId)
    }

    /**
     * Acks with size 0 or less are ignored for statistics.
     */
    override fun onDataChannelPieceAck(
        peer: DataChannel, segId: String, sn: Long, pieceIndex: Int,
        size: Int, level: Int
    ) {
        if (size > 0) {
            recordUpload(size, level)
            Logger.i("Uploaded seg $segId size $size to ${peer.peerId}")
        }
    }

    override fun onDataChannelPieceAbort(
        peer: DataChannel, sn: Long, segId: String,
        pieceIndex: Int, reason: String?
    ) {
        Logger.w("peer ${peer.peerId} download aborted, reason $reason")
        abortSegment(peer.peerId)
    }

    /**
     * A peer with an id already present replaces the earlier entry. More peers are requested only
     * when this peer has not been asked yet, allows it, has sent more than one stats report, and
     * the registry holds at most 5 peers including this one.
     */
    open fun addPeer(peer: DataChannel, metadata: JsonObject) {
        peers.channels[peer.peerId] = peer
        peer.msgListener = this
        notifyPeersChanged()
        Logger.i("add peer ${peer.peerId}, now has ${getPeerCount()} peers")
        if (!peer.peersRequested && peer.canRequestPeers && getPeerCount() <= 5 &&
            peer.statsReports > 1
        ) {
            peer.sendMessage(
                mapOf(
                    "event" to "GET_PEERS"
                )
            )
        }
    }

    /**
     * Attaches the reporting peer to a synthesizer that still has a free slot and then requests
     * the piece from it. It exits early for an unknown synId, a segId mismatch when both ids are
     * known, both slots taken, a range request already taken, or a deadline under 400 ms away (for
     * example, 300 ms left); a loadDeadline of 0 or less skips the deadline test.
     */
    fun notifySynthesizer(
        peer: DataChannel, synId: String, segId: String?, sn: Long,
        pieceIndex: Int, state: SegmentState
    ) {
        val synthesizer = synthesizers[synId] ?: return
        val synSegId = synthesizer.getSegId()
        if (segId != null && synSegId != null && segId != synSegId) {
            Logger.w("notifySynthesizer segId $segId not match $synSegId")
            return
        }
        if (synthesizer.hasBothChannels()) {
            return
        }
        val loadDeadline = synthesizer.loadDeadline
        if (synthesizer.rangeReqTaken ||
            (loadDeadline > 0 &&
                    (loadDeadline - System.currentTimeMillis()) < 400)
        ) {
            Logger.i("almost deadline, ignored")
            return
        }
        when {
            // With no channels attached, a peer holding reverse or complete data takes the
            // secondary (reverse) slot when a forward piece already exists. Otherwise the peer
            // takes the primary (forward) slot if reverseOffset is still below the attachment
            // count. The last requestSegment argument is true only for the reverse direction.
            synthesizer.noChannels() -> if (synthesizer.hasForwardPiece() &&
                (state == SegmentState.PARTIAL_REVERSE || state == SegmentState.COMPLETE)
            ) {
                synthesizer.attachSecondary(peer)
                peer.requestSegment(segId, sn, pieceIndex, true, true)
            } else if (synthesizer.reverseOffset < synthesizer.segInfo.attachments &&
                (state == SegmentState.PARTIAL_FORWARD || state == SegmentState.COMPLETE)
            ) {
                synthesizer.attachPrimary(peer)
                peer.requestSegment(segId, sn, pieceIndex, true, false)
            }
            !synthesizer.hasPrimary() && (state == SegmentState.PARTIAL_FORWARD ||
                    state == SegmentState.COMPLETE) -> {
                synthesizer.attachPrimary(peer)
                peer.requestSegment(segId, sn, pieceIndex, true, false)
            }
            !synthesizer.hasSecondary() && (state == SegmentState.PARTIAL_REVERSE ||
                    state == SegmentState.COMPLETE) -> {
                synthesizer.attachSecondary(peer)
                peer.requestSegment(segId, sn, pieceIndex, true, true)
            }
        }
    }

    /**
     * any stops at the first peer with an active piece, so only idle peers checked before it are
     * logged.
     */
    fun hasDownloadingPeers(): Boolean {
        return if (peers.channels.isNotEmpty()) {
            peers.channels.values.any {
                val activePiece = it.hasActivePiece()
                if (!activePiece && LoggerConfig.isEnabled()) {
                    Logger.d(
                        "${it.peerId} peer connect ${it.connected} downloading ${it.downloading} sn " +
                                "${it.pieceMsg.sn} packets ${it.pieceMsg.attachments -
                                it.remainPackets} total ${it.pieceMsg.attachments}"
                    )
                }
                activePiece
            }
        } else {
            false
        }
    }

    /**
     * Integer division drops the remainder: 1500 bytes count as 1 KB, while 1000 bytes count as 0
     * KB and still trigger a post with 0.
     */
    fun recordUpload(bytes: Int, level: Int) {
        if (bytes <= 0) return
        val kb = bytes / 1024
        statistics.p2pUploaded += kb
        p2pUploadCount.addAndGet(kb)
        mainHandler.post { notifyP2pUploaded(this, kb, level) }
    }

    fun recordP2pDownload(bytes: Int, level: Int) {
        if (bytes <= 0) return
        val kb = bytes / 1024
        p2pDownloadCount.addAndGet(kb)
        statistics.p2pDownloaded += kb
        mainHandler.post { notifyP2pDownloaded(this, kb, level) }
    }

    fun recordHttpDownload(bytes: Int) {
        if (bytes <= 0) return
        val kb = bytes / 1024
        statistics.httpDownloaded += kb
        httpDownloadCount.addAndGet(kb)
        mainHandler.post { notifyHttpDownloaded(this, kb) }
    }

    fun setUploadLevel(level: Int) {
        uploadLevel = level
    }

    /**
     * Returns false when no peer is downloading. With neither flag set it returns true about 80%
     * of the time. With exactly one flag set it returns isLowBuffer, so low buffer alone gives
     * true and rollback alone gives false. With both flags set it returns true.
     */
    fun decideSwitch(isLowBuffer: Boolean, shouldRollback: Boolean): Boolean {
        forceSwitch = false
        switchPending = false
        if (!hasDownloadingPeers()) {
            return false
        }
        // with neither flag set, switch at random with a probability of 0.8
        if (!isLowBuffer && !shouldRollback) {
            if (!(Math.random() > 0.2)) {
                return false
            }
        } else if (!(isLowBuffer && shouldRollback)) {
            return isLowBuffer
        }
        return true
    }

    /**
     * Grows by 330 ms per loaded peer: 1 peer gives 1000 ms and 3 peers give 1660 ms. With no
     * loaded peers it falls back to 3000 ms.
     */
    fun getCheckDelay(): Long {
        return if (loadedPeers == 0) {
            3000L
        } else {
            (1000 * (0.67 + 0.33 * loadedPeers)).toLong()
        }
    }

}
