/*
 * Loads HLS segments for a player thread from one of three sources: the local segment cache, peers
 * through a Synthesizer, or HTTP. It also prefetches upcoming segments from peers and answers peer
 * requests. prepareSegment registers a SegmentWaiter for the segment and picks a load path, then
 * blocks until some path calls SegmentWaiter.deliver for that segId. Loads from HTTP and from
 * synthesizers end in the same steps: store the segment in segmentManager, announce it to peers,
 * record it in segmentRecord and drop it from refCounter. Peer callbacks keep each peer's store
 * and refCounter current, and checkPeers uses them to start prefetch synthesizers. In live mode,
 * liveLatch and requestingSN let a load wait briefly for some peer to announce the wanted sn.
 */
package com.alravo.core.hls

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.abs.TimedData
import com.alravo.core.download.SegmentWaiter
import com.alravo.core.logger.LoggerConfig
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.SegmentScheduler
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerInfo
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.p2p.TargetPeers
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuffer
import com.alravo.core.segment.SegmentKeys
import com.alravo.core.segment.SegmentLoaderCallback
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.PeerTracker
import com.alravo.core.tracking.StreamingType
import com.alravo.core.utils.BufferedPredictor
import com.alravo.core.utils.FixedThreadPool
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.ResponseBodyUtils
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Synthesizers created here receive this object as their listener, so onSynthesizerOutput,
 * onSynthesizerError and onSynthesizerAbort run when a peer transfer ends.
 */
class HlsScheduler(config: P2pConfig, listener: P2pStatisticsListener?, isLive: Boolean) :
    SegmentScheduler(config, listener, isLive), SynthesizerListener {
    /**
     * Used only in VOD mode, where checkPeers stops prefetching once ref passes it. Once
     * lastLoadedSN reaches it, prefetch restarts from fallbackSn instead.
     */
    private var httpStartSn = -1L
    private val playlists = mutableMapOf<String, TimedData>()
    /**
     * In VOD mode, the sn where checkPeers starts its prefetch walk once lastLoadedSN has reached
     * httpStartSn.
     */
    private var fallbackSn = 0L
    /**
     * Set on every disk removal. In VOD mode, checkPeers holds off prefetching while loadingSn is
     * within 30 of it.
     */
    private var lastDiskRemovedSN = -1L
    /**
     * Non-null only while loadWithNoPrefetch is blocked in a live hangup. onDataChannelHave,
     * notifyLatch and destroy count it down to release the loading thread early.
     */
    private var liveLatch: CountDownLatch? = null
    /**
     * The sn a live hangup is waiting for, or 0 when none. It is written on the loading thread and
     * cleared from peer callbacks, which is why it is volatile. After the wait, a value of 0 tells
     * loadWithNoPrefetch that the latch was released by an announcement and did not time out.
     */
    @Volatile
    private var requestingSN = 0L
    /**
     * Per-level counts of peer announcements for sn values not yet held here. Entries are
     * incremented in onDataChannelHave and addPeer, decremented when a peer loses or cannot serve
     * a segment, and removed by markComplete.
     */
    private var refCounter = RefCounter()
    /**
     * This node's own segment states. Every announce and count path checks it first, and its
     * completed snapshot is sent to new peers in handlePeer.
     */
    private var segmentRecord = SegmentStateStore(isLive)

    /**
     * Stays 0 until the first segment is loaded from HTTP or cache, and checkPeers does nothing
     * until then.
     */
    private var lastLoadedSN = 0L

    /**
     * Filled when a segment is stored from HTTP or a synthesizer, and read in onDataChannelRequest
     * when a peer asks by sn without a segId. It is concurrent because those writers and readers
     * run on different callback threads.
     */
    private val snToSegId = ConcurrentHashMap<Long, String>()

    /**
     * uploadLevel limits how many sn values one checkPeers pass may examine: 2 for live, 150 for
     * VOD. streamLevel is the offset from loadingSn where that walk starts.
     */
    init {
        if (isLive) {
            this.uploadLevel = 2
            this.streamLevel = 1
        } else {
            this.uploadLevel = 150
            this.streamLevel = 1
            httpStartSn = PeerTracker.sharedState.startOffset
            fallbackSn = PeerTracker.sharedState.positionBase
        }
    }

    /**
     * Only live streams share playlists. A peer receives the PLAYLIST message only when its last
     * sent seq for this url is strictly older. For example, a peer last sent seq 5 gets seq 6 but
     * not seq 5 again. The latest playlist is stored locally even when sending is skipped because
     * wifiOnlyActive is set.
     */
    fun broadcastPlaylist(url: String, data: String, seq: Long) {
        if (!this.isLive) {
            return
        }
        if (!PeerTracker.wifiOnlyActive) {
            Logger.i("broadcast playlist seq $seq")
            for (peer in peers.channels.values) {
                val meta = peer.sentPlaylists[url]
                if (meta == null || meta.timestamp < seq) {
                    val obj = mutableMapOf<String, Any>()
                    obj["event"] = "PLAYLIST"
                    obj["url"] = url
                    obj["data"] = data
                    obj["seq"] = seq
                    peer.sentPlaylists[url] = TimedData(seq, data)
                    peer.sendMessage(obj)
                }
            }
        }

        playlists[url] = TimedData(seq, data)
    }

    /**
     * Clears forceSwitch, which startSynthesis sets, before the plain HTTP load starts. Every
     * outcome removes the segment's builder entry, so httpBuilders only holds downloads still in
     * progress.
     */
    private fun loadSegmentHttp(segment: SegmentBase) {
        forceSwitch = false
        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level
        val headers = segment.headers ?: mutableMapOf()
        HttpSegmentLoader.loadSegment(segment, headers, object : SegmentLoaderCallback {
            // Delivering the segment with only its status code set wakes the waiting
            // prepareSegment right away instead of leaving it to time out.
            override fun onFailure(segId: String, statusCode: Int, retry: Boolean) {
                Logger.e("failed to request ts from ${segment.segId}")
                httpBuilders.remove(SegmentKeys.segmentKey(sn, level))
                segment.statusCode = statusCode
                SegmentWaiter.deliver(segId, segment)
            }

            // An invalid body is still delivered to the waiter when it was read whole, but it is
            // never cached, announced or counted in the statistics.
            override fun onResponse(httpPayload: ByteArray, contentType: String) {
                segment.contentType = contentType
                if (LoggerConfig.isEnabled()) {
                    Logger.d("receive ts from http size ${httpPayload.size} SN $sn level $level segId $segId")
                }
                val valid =
                    ResponseBodyUtils.isValidResponse(contentType, httpPayload.size)

                if (valid) {
                    segment.buffer = httpPayload
                    // The sn to segId mapping is written before the segment enters segmentManager,
                    // so a peer request by sn alone can find it.
                    snToSegId[segment.sn] = segId
                    if (!segmentManager.contains(segment.segId)) {
                        synchronized(lock) {
                            segmentManager.put(segId, segment)
                        }
                    }
                }
                // A body read whole is delivered here; a streamed one was delivered in
                // onResponseStream.
                if (segment.stream == null) {
                    SegmentWaiter.deliver(segId, segment)
                }
                val key = SegmentKeys.segmentKey(
                    sn,
                    level
                )
                httpBuilders.remove(key)
                // Any prefetch synthesizer for the same key is dropped, since the HTTP copy now
                // supersedes it.
                synthesizers.remove(key)
                if (!valid) {
                    Logger.e("loaded segment contentType is ${contentType} size ${httpPayload.size}")
                    return
                }

                // If segmentRecord already records this sn at this level, it was announced and
                // counted before, so the function stops here.
                if (segmentRecord.matchesState(
                        segment.sn,
                        segment.level
                    )
                ) {
                    return
                }

                lastLoadedSN = segment.sn
                // notifyAllPeers must run before markComplete. notifyAllPeers returns early when
                // segmentRecord already shows COMPLETE, and markComplete is what writes that
                // state.
                notifyAllPeers(
                    segment.sn,
                    segId,
                    segment.level,
                    SegmentState.COMPLETE
                )
                markComplete(
                    segment.sn,
                    segment.level,
                    segId
                )
                // Only a valid, newly recorded HTTP body adds to the HTTP byte statistics.
                recordHttpDownload(httpPayload.size)
            }

            override fun onResponseStream(
                stream: InputStream,
                contentType: String,
                contentLength: Long,
                builder: SegmentBuffer
            ) {
                // Setting stream here makes onResponse skip its own delivery, so the waiter
                // receives this segment exactly once.
                segment.stream = stream
                segment.contentType = contentType
                segment.contentLength = contentLength
                // The builder is registered so peers can stream from it while it downloads, before
                // the streaming segment is handed to waiters, whose read of the body ends it.
                httpBuilders.put(
                    SegmentKeys.segmentKey(
                        segment.sn,
                        segment.level
                    ), builder
                )
                SegmentWaiter.deliver(segId, segment)
                // Peers learn that a forward-order partial copy exists while the body is still
                // downloading. They can then request it and be served from the builder.
                if (!PeerTracker.wifiOnlyActive) {
                    notifyAllPeers(
                        segment.sn,
                        segId, segment.level, SegmentState.PARTIAL_FORWARD
                    )
                }
            }
        }, config.okHttpClient, active)
    }

    override fun getStreamingType(): StreamingType {
        return StreamingType.HLS
    }

    /**
     * Synchronized because both peer callbacks and notifyLatch call it. It walks candidate sn
     * values ahead of playback and picks at most one peer per sn. For each pick it creates a
     * Synthesizer and asks that peer for the segment. Every sn checked must be advertised by
     * refCounter and have no synthesizer yet.
     */
    @Synchronized
    override fun checkPeers() {
        val level = PeerTracker.currentLevel
        if (getPeerCount() == 0) {
            return
        }

        if (lastLoadedSN == 0L) {
            return
        }

        // If no sn is counted for the current level, no peer offers anything this node lacks.
        if (refCounter.countsFor(level).size == 0) {
            return
        }

        if (!this.isLive) {
            // VOD example: with lastDiskRemovedSN 100 and loadingSn 125, the gap is 25, which is
            // 30 or less, so no prefetch happens.
            if (lastDiskRemovedSN > 0) {
                if (this.loadingSn - lastDiskRemovedSN <= 30) {
                    return
                }
            }
        }

        if (LoggerConfig.isEnabled()) {
            Logger.d("-------check peers--------")
        }

        val readyPeers = peers.getReadyChannels()
        if (readyPeers.size == 0) {
            return
        }

        // Live prefetches from at most one peer per pass; VOD from up to five.
        val maxCount = if (this.isLive) 1 else 5

        // Example: loadingSn 10 with streamLevel 1 starts the walk at sn 11.
        var ref = loadingSn + this.streamLevel
        // In VOD mode, once loading has reached httpStartSn, prefetch stops while segmentManager
        // reports a full buffer. Otherwise it restarts from fallbackSn.
        if (!isLive && lastLoadedSN >= httpStartSn) {
            if (this.segmentManager.fullBuffer) {
                return
            }
            ref = fallbackSn
        }

        val retPeers = mutableSetOf<DataChannel>()
        var count = 0
        // The loop ends once enough peers are picked, every ready peer is used, or uploadLevel
        // steps are counted. Skipping an sn that is already recorded does not increase count.
        while (retPeers.size < maxCount && retPeers.size < readyPeers.size && count < this.uploadLevel) {
            if (!this.isLive) {
                if (ref > httpStartSn) {
                    return
                }
            }
            if (this.isLive) {
                // Live prefetch looks at most two segments past playback. With loadingSn 10 it
                // checks sn 11 and 12, then returns at 13.
                if (ref > this.loadingSn + 2) {
                    return
                }
            }
            if (segmentRecord.matchesState(ref, level)) {
                ref++
                continue
            }

            // The sn being played is skipped, along with any sn already being synthesized. Only sn
            // values refCounter counts for this level are requested.
            if (ref != loadingSn && refCounter.contains(ref, level) &&
                !synthesizers.contains(SegmentKeys.segmentKey(ref, level))
            ) {
                // The first ready peer not yet picked that lists this sn with a known state is
                // used. The loop breaks after one request, so each sn gets at most one peer.
                for (p in readyPeers) {
                    val peer = p as HlsDataChannel
                    if (!retPeers.contains(p)) {
                        if (!peer.hasSegment(ref, level)) {
                            continue
                        }

                        // A peer with no recorded state for this sn is skipped, because its
                        // direction cannot be chosen.
                        val state = peer.store?.statesFor(level)?.get(ref)?.state ?: continue

                        // A COMPLETE peer is asked in a random direction. A PARTIAL_REVERSE peer
                        // is asked in reverse, and a PARTIAL_FORWARD peer forward.
                        val reverse = if (state == SegmentState.COMPLETE)
                            Math.random() > 0.5
                        else (state == SegmentState.PARTIAL_REVERSE)
                        retPeers.add(p)
                        val peerSegId = peer.store?.statesFor(level)?.get(ref)?.segId
                        // The prefetch synthesizer gets a null extra. If prepareSegment later
                        // reaches this key, startSynthesis supplies the segment through
                        // applyParams.
                        val syn = Synthesizer(
                            this.coordinator,
                            this.config,
                            ref,
                            level,
                            peerSegId,
                            PeerTracker.autoNetwork,
                            this,
                            null
                        )
                        // The direction decides the slot: a reverse transfer attaches the peer as
                        // secondary, a forward transfer as primary.
                        if (reverse) {
                            syn.attachSecondary(p)
                        } else {
                            syn.attachPrimary(p)
                        }
                        this.synthesizers.put(SegmentKeys.segmentKey(ref, level), syn)
                        Logger.i("request prefetch ${level}-${ref} from peer ${p.peerId}")
                        p.requestSegment(null, ref, level, false, reverse)
                        break
                    }
                }
            }
            count++
            ref++
        }
        // Records how many peers were picked in the final pass.
        this.loadedPeers = retPeers.size
    }

    /**
     * Installs the cache observer that keeps segmentRecord, refCounter and snToSegId in step with
     * evictions.
     */
    override fun initScheduler() {
        segmentManager.observer = object : SegmentManager.Observer {
            // Live mode only records the sn here. In VOD mode the local record is forgotten, and
            // ready peers are told the segment is gone so they stop requesting it.
            override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) {
                lastDiskRemovedSN = sn
                if (isLive) {
                    return
                }
                if (segmentRecord.matchesState(sn, level)) {
                    segmentRecord.statesFor(level).remove(sn)
                    refCounter.countsFor(level).remove(sn)
                    snToSegId.remove(sn)
                    for (peer in this@HlsScheduler.peers.channels.values) {
                        if (!peer.ready) {
                            continue
                        }
                        peer.notifySegmentRemoved(sn, segId, level)
                    }
                }
            }

            // In live mode a memory eviction forgets the segment locally without telling peers.
            override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) {
                if (isLive) {
                    segmentRecord.statesFor(level).remove(sn)
                    refCounter.countsFor(level).remove(sn)
                    snToSegId.remove(sn)
                }
            }

            override fun onSegmentAdded(segId: String, segment: SegmentBase) {
                if (LoggerConfig.isEnabled()) {
                    Logger.d("cacheManager onSegmentAdded ${segment.sn}")
                }
            }
        }
    }

    /**
     * Releases a live hangup once refCounter shows the awaited sn available at the current level.
     * After that, if no segment is loading (prepareSegment clears segmentBase when it returns), a
     * prefetch pass runs.
     */
    private fun notifyLatch() {
        if (liveLatch != null) {
            if (refCounter.contains(requestingSN, PeerTracker.currentLevel)) {
                Logger.i("notify $requestingSN to liveLatch")
                requestingSN = 0
                liveLatch?.countDown()
            }
        }
        if (segmentBase == null) {
            checkPeers()
        }
    }

    override fun onDataChannelDownloadError(peer: DataChannel, segId: String?, sn: Long, level: Int) {
        Logger.w("datachannel download error $sn from ${peer.peerId}")
    }

    /**
     * Updates the peer's view of one segment and the availability counts. When the peer is an
     * active source, it also feeds the running synthesizer and may release a live hangup waiting
     * for this sn.
     */
    override fun onDataChannelHave(
        peer: DataChannel,
        sn: Long,
        segId: String,
        level: Int,
        reverse: Boolean,
        complete: Boolean
    ) {
        val hlsPeer = peer as HlsDataChannel
        val peerId = peer.peerId
        if (LoggerConfig.isEnabled()) {
            Logger.d("dc $peerId have $sn level $level")
        }

        // A reverse flag wins over complete. reverse gives PARTIAL_REVERSE, else complete gives
        // COMPLETE, else PARTIAL_FORWARD.
        val state = when {
            reverse -> SegmentState.PARTIAL_REVERSE
            complete -> SegmentState.COMPLETE
            else -> SegmentState.PARTIAL_FORWARD
        }
        // The peer's store is changed under the peer object's lock.
        synchronized(hlsPeer) {
            hlsPeer.store?.put(
                sn, level, segId, state
            )
        }
        // Segments already held here are not counted, so refCounter only tracks sn values still
        // worth fetching.
        if (!segmentRecord.matchesState(sn, level)) {
            refCounter.increment(sn, level)
        }

        if (peer.isActiveSource()) {
            notifySynthesizer(
                peer,
                SegmentKeys.segmentKey(sn, level),
                segId,
                sn,
                level,
                state
            )
            if (this.isLive) {
                if (this.segmentBase == null) {
                    checkPeers()
                }
            }
        }

        if (this.isLive) {
            // Only an announcement from an active source releases a waiting live hangup.
            // requestingSN is reset to 0 first, so loadWithNoPrefetch can tell the wait ended
            // early.
            if (sn == requestingSN) {
                if (peer.isActiveSource()) {
                    Logger.i("receive requestingSN $sn from $peerId")
                    requestingSN = 0L
                    liveLatch?.countDown()
                }
            }
        }
    }

    /**
     * The count is decremented only when the peer's store held the sn, so a lost message for an
     * unknown sn leaves refCounter alone.
     */
    override fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int) {
        val peerId = peer.peerId
        if (LoggerConfig.isEnabled()) {
            Logger.d("dc $peerId lost $sn")
        }
        val hlsPeer = peer as HlsDataChannel
        if (hlsPeer.hasSegment(sn, level)) {
            hlsPeer.store?.statesFor(level)?.remove(sn)
            refCounter.decrement(sn, level)
        }
    }

    /**
     * Passes the piece to the synthesizer for its key, if one exists. It then announces a partial
     * copy in the piece's direction to other peers, skipping the synthesizer's own channels.
     */
    override fun onDataChannelPiece(peer: DataChannel, msg: DataChannelPieceMsg) {
        if (LoggerConfig.isEnabled()) {
            Logger.d("receive piece ${msg.sn} from ${peer.peerId} size ${msg.dataSize}")
        }
        val key = SegmentKeys.segmentKey(msg.sn, msg.level)
        if (synthesizers.contains(key)) {
            val synthesizer = this.synthesizers.get(key)
            if (synthesizer != null) {
                synthesizer.onPiece(peer, msg)
            }
        }

        val state =
            if (msg.reverse) SegmentState.PARTIAL_REVERSE else SegmentState.PARTIAL_FORWARD
        notifyAllPeers(
            msg.sn, msg.segId, msg.level,
            state
        )
    }

    /**
     * A peer that stops receiving is removed as a stream listener from both the HTTP builder and
     * the synthesizer for that key. Exceptions are logged and not rethrown.
     */
    override fun onDataChannelPieceCancel(
        peer: DataChannel,
        segId: String,
        sn: Long,
        level: Int
    ) {
        try {
            val key = SegmentKeys.segmentKey(sn, level)
            val buf = this.httpBuilders.get(key)
            buf?.removeStreamListener(peer.peerId)

            val syn = this.synthesizers.get(key)
            if (syn == null) {
                return
            }
            val peerId = peer.peerId
            syn.removeStreamListener(peerId)
        } catch (e: Exception) {
            Logger.e(ResponseBodyUtils.stackTraceToString(e))
        }
    }

    /**
     * The peer has no such segment. It is removed from the live synthesizer, its entry is dropped
     * from its store and from refCounter, and the peer is rejected.
     */
    override fun onDataChannelPieceNotFound(
        peer: DataChannel,
        segId: String?,
        sn: Long,
        level: Int
    ) {
        Logger.i("piece %d not found", sn)
        val key = SegmentKeys.segmentKey(sn, level)
        if (synthesizers.contains(key)) {
            val syn = this.synthesizers.get(key)
            if (syn != null && !syn.destroyed) {
                syn.removeChannel(peer)
            }
        }

        val hlsPeer = (peer as HlsDataChannel)
        hlsPeer.store?.statesFor(level)?.remove(sn)
        this.refCounter.decrement(sn, level)
        peer.reject(true)
    }

    /**
     * Serves a peer request, trying sources in this order. First a cached segment at the same
     * level, then a synthesizer that has started receiving pieces. Forward requests may also
     * stream from an in-progress HTTP builder. Anything else gets a not-found reply. switchPending
     * is set to true, which loadWithNoPrefetch later passes to decideSwitch.
     */
    override fun onDataChannelRequest(
        peer: DataChannel,
        segId: String?,
        sn: Long,
        level: Int,
        isForward: Boolean,
        isReverse: Boolean
    ) {
        this.switchPending = true
        if (LoggerConfig.isEnabled()) {
            Logger.d("onDataChannelRequest $sn from ${peer.peerId}")
        }

        var newSegId = segId
        // A request without a segId is resolved through snToSegId.
        if (newSegId == null) {
            newSegId = this.snToSegId[sn]
        }

        val key = SegmentKeys.segmentKey(sn, level)
        val syn = this.synthesizers.get(key)
        val synHasBuffer = syn != null && syn.isPieceStarted() && syn.segInfo.attachments > 0

        var sb: SegmentBase? = if (newSegId == null) null else segmentManager[newSegId]
        // In live mode an expired cached segment is treated as missing.
        if (this.isLive && sb?.isExpired == true) {
            Logger.e("onDataChannelRequest seg $newSegId is expired for ${System.currentTimeMillis() - sb.timestamp}")
            sb = null
        }

        if (sb != null && sb.level == level) {
            Logger.i("found seg ${level}-${sn} from bufMgr")
            val buf = sb.buffer
            if (buf != null) {
                peer.sendSegment(buf, sb.segId, sb.sn, sb.level, isReverse)
            }
        } else if (synHasBuffer) {
            // The peer first gets the synthesizer's piece header with the requested direction. It
            // is then registered to receive the remaining pieces as they arrive.
            val pieceMsg = syn!!.segInfo
            val clonedMsg = pieceMsg.copy(reverse = isReverse)
            peer.sendPieceMsg(clonedMsg)
            syn.addStreamListener(
                isReverse,
                ChannelStreamListener(
                    peer,
                    pieceMsg
                )
            )
            Logger.i("syn had ${syn.getLoadedPieces()}/${pieceMsg.attachments} packets, wait for remain from upstream ${syn.getChannelPeers()}")
        } else {
            // The HTTP builder is filled in forward order only, so reverse requests cannot be
            // served from it.
            if (!isReverse) {
                val buf = this.httpBuilders.get(key)
                if (buf != null) {
                    // The header send and listener registration happen under the builder's lock.
                    synchronized(buf) {
                        Logger.i("peer request $sn wait from builder, sent ${buf.buffers.size}")
                        peer.sendPieceMsg(buf.pieceMsg)
                        val msg = buf.pieceMsg
                        buf.addStreamListener(
                            false,
                            ChannelStreamListener(
                                peer,
                                msg
                            )
                        )
                    }
                } else {
                    peer.sendNotFound(newSegId, sn, level)
                }
            } else {
                peer.sendNotFound(newSegId, sn, level)
            }
        }
    }

    /**
     * An abort in live mode only re-checks the hangup latch and prefetch.
     */
    override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) {
        Logger.w("syn abort with partial buffer")
        if (this.isLive) {
            this.notifyLatch()
        }
    }

    /**
     * Removes the failed synthesizer. If it was building the segment prepareSegment is waiting on,
     * the load falls back to HTTP so the waiter is still served. A failed prefetch is simply
     * dropped.
     */
    override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?) {
        synthesizers.remove(SegmentKeys.segmentKey(pieceMsg.sn, pieceMsg.level))
        if (segment != null) {
            Logger.w("onSynthesizerError sn ${segment.sn}")
            if (this.segmentBase?.segId == segment.segId) {
                this.loadSegmentHttp(segment)
            }
        }
        if (this.isLive) {
            this.notifyLatch()
        }
    }

    /**
     * Delivers a finished peer-built segment and updates statistics. If the segment is new here,
     * it is stored, announced, marked complete and mapped by sn, in that order.
     */
    override fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo) {
        val speed = info.speed
        val httpBytes = info.http
        val p2pBytes = info.p2p

        // pendingLevel rises by one for each output that needed HTTP bytes and falls by one, never
        // below 0, for each pure P2P output.
        if (httpBytes > 0) {
            pendingLevel += 1
        } else {
            if (pendingLevel > 0) {
                pendingLevel -= 1
            }
        }

        val sn = segment.sn
        val level = segment.level
        val segId = segment.segId

        Logger.i("onSynthesizerOutput sn $sn http $httpBytes p2p $p2pBytes")
        // Throws when the synthesizer produced no buffer, so an empty segment is never delivered.
        segment.buffer!!
        segment.contentType = HlsSegment.DEFAULT_CONTENT_TYPE
        SegmentWaiter.deliver(segId, segment)

        // P2P bytes are counted only the first time this sn and level is recorded locally.
        if (!segmentRecord.matchesState(sn, level)) {
            recordP2pDownload(p2pBytes, level)
        }
        recordHttpDownload(httpBytes)
        if (!segmentManager.contains(segId)) {
            snToSegId[sn] = segId
            synchronized(lock) {
                if (LoggerConfig.isEnabled()) {
                    Logger.d("segment manager add seg $segId")
                }
                segmentManager.put(segId, segment)
            }
            // Announces before markComplete for the same reason as in onResponse.
            this.notifyAllPeers(sn, segId, level, SegmentState.COMPLETE)
            this.markComplete(sn, level, segId)
        }

        synthesizers.remove(SegmentKeys.segmentKey(sn, level))
        if (this.isLive) {
            this.notifyLatch()
        }
    }

    /**
     * Setting lastLoadedSN here lets checkPeers run after cached loads too. Delivery happens on
     * the thread pool after a 100 ms sleep, so prepareSegment has already reached its wait by
     * then.
     */
    private fun loadFromCache(seg: SegmentBase) {
        Logger.i("hit cache ${seg.segId}")
        this.lastLoadedSN = seg.sn
        FixedThreadPool.getInstance().execute {
            val info = this.segmentManager[seg.segId]
            if (info?.buffer != null) {
                seg.buffer = info.buffer
            }
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            SegmentWaiter.deliver(seg.segId, seg)
        }
    }

    /**
     * Continues a prefetch synthesizer for the current segment. Missing or mismatched synthesizers
     * fall back to loadWithNoPrefetch. If the synthesizer can still finish within remainLoadTime,
     * it is only given new parameters and a new timeout. Otherwise the function tries to fill its
     * empty direction with another peer, or falls back to HTTP.
     */
    private fun loadWithPrefetch(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        remainLoadTime: Long,
        key: String
    ) {
        Logger.i("loadWithPrefetch $level-$sn remainLoadTime $remainLoadTime")

        val syn = this.synthesizers.get(key)

        if (syn == null) {
            this.loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime, key)
            return
        }

        // Stays empty when the synthesizer can still finish in time, in which case startSynthesis
        // only re-applies parameters and the timeout.
        val tp = TargetPeers(null, null)
        val synSegId = syn.getSegId()
        if (synSegId != null && synSegId != segId) {
            Logger.w("syn segId $synSegId not match $segId")
            this.synthesizers.remove(key)
            this.loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime, key)
            return
        }

        if (!syn.shouldWaitRemain(remainLoadTime)) {
            Logger.w("syn prefetch timeout at $sn")
            // With both directions already attached, no peer can be added, so the load goes to the
            // low-buffer path.
            if (syn.hasBothChannels()) {
                Logger.w("syn is full")
                this.loadWithLowBuffer(sn, level, segId, segment, remainLoadTime, key, false)
                return
            }

            var isGet = false

            val readyPeers = this.peers.getReadyChannels()
            val complete = PeerFilter.selectPeers(readyPeers, SegmentState.COMPLETE, sn, level, segId).toMutableList()
            val partialForward = PeerFilter.selectPeers(readyPeers, SegmentState.PARTIAL_FORWARD, sn, level, segId)
            val partialReverse = PeerFilter.selectPeers(readyPeers, SegmentState.PARTIAL_REVERSE, sn, level, segId)

            // A synthesizer with only a secondary channel needs a forward peer, and complete or
            // partial-forward peers fill that slot.
            if (syn.hasSecondary()) {
                complete.addAll(partialForward)
                if (complete.isNotEmpty()) {
                    tp.forwardPeer = complete.first()
                    isGet = true
                }
            } else if (!syn.hasPrimary()) {
                if (complete.isNotEmpty()) {
                    if (syn.hasForwardPiece()) {
                        tp.reversePeer = complete.first()
                    } else {
                        tp.forwardPeer = complete.first()
                    }
                    isGet = true
                } else {
                    if (partialForward.isNotEmpty()) {
                        tp.forwardPeer = partialForward.first()
                        isGet = true
                    }
                    if (partialReverse.isNotEmpty()) {
                        tp.reversePeer = partialReverse.first()
                        isGet = true
                    }
                }
            } else {
                // Only a primary channel exists, so a complete or partial-reverse peer fills the
                // reverse slot.
                complete.addAll(partialReverse)
                if (complete.isNotEmpty()) {
                    tp.reversePeer = complete.first()
                    isGet = true
                }
            }
            if (!isGet) {
                // With no new peer, the synthesizer keeps waiting only when autoNetwork is on,
                // time left exceeds p2pTimeout, and a channel is still attached. Otherwise the
                // load moves to the low-buffer path.
                if (!(PeerTracker.autoNetwork && remainLoadTime > p2pTimeout && !syn.noChannels())) {
                    this.loadWithLowBuffer(sn, level, segId, segment, remainLoadTime, key, false)
                    return
                }
            }
        } else {
            Logger.i("prefetch $sn wait for remain")
        }

        this.startSynthesis(sn, level, segId, segment, tp, remainLoadTime, key)
    }

    /**
     * Tells a new peer which segments are complete here, how many peers this node has, and the
     * wifiOnlyActive flag.
     */
    override fun handlePeer(peer: DataChannel) {
        if (LoggerConfig.isEnabled()) {
            Logger.d("sendMetaData to ${peer.peerId}")
        }
        val hlsPeer = peer as HlsDataChannel
        hlsPeer.sendMetaData(
            segmentRecord.snapshotCompleted(),
            true,
            getPeerCount(),
            PeerTracker.wifiOnlyActive
        )
    }

    /**
     * Picks up to one forward and one reverse peer for the segment. When none is available, it
     * either waits briefly in live mode (a hangup) or loads over HTTP.
     */
    private fun loadWithNoPrefetch(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        loadTimeout: Long,
        key: String
    ) {
        Logger.i("loadWithNoPrefetch $level-$sn loadTimeout $loadTimeout")

        var tp = TargetPeers(null, null)
        // Peers are chosen only if some peer is downloading and refCounter lists this sn at this
        // level. Pairs are (forward, reverse): complete peers fill either side, and partial peers
        // fill only their own direction.
        if (this.hasDownloadingPeers() && refCounter.countsFor(level).containsKey(sn)) {

            // Example: two complete peers A and B give A forward and B reverse. One complete peer
            // C with a partial-forward peer F gives F forward and C reverse. C alone gets a random
            // side.
            val readyPeers = this.peers.getReadyChannels()
            val complete = PeerFilter.selectPeers(readyPeers, SegmentState.COMPLETE, sn, level, segId)

            if (complete.size >= 2) {
                tp = TargetPeers(complete[0], complete[1])
            } else if (complete.size == 1) {
                val partialForward =
                    PeerFilter.selectPeers(readyPeers, SegmentState.PARTIAL_FORWARD, sn, level, segId)
                if (partialForward.isNotEmpty()) {
                    tp = TargetPeers(partialForward[0], complete[0])
                } else {
                    val partialReverse = PeerFilter.selectPeers(
                        readyPeers,
                        SegmentState.PARTIAL_REVERSE,
                        sn,
                        level, segId
                    )
                    if (partialReverse.isNotEmpty()) {
                        tp = TargetPeers(complete[0], partialReverse[0])
                    } else {
                        tp = if (Math.random() > 0.5) {
                            TargetPeers(null, complete[0])
                        } else {
                            TargetPeers(complete[0], null)
                        }
                    }
                }
            } else {
                // Without complete peers, a partial-forward peer is preferred; failing that, a
                // partial-reverse peer goes to the reverse side.
                val partialForward =
                    PeerFilter.selectPeers(readyPeers, SegmentState.PARTIAL_FORWARD, sn, level, segId)
                if (partialForward.isNotEmpty()) {
                    tp = TargetPeers(partialForward[0], null)
                } else {
                    val partialReverse = PeerFilter.selectPeers(
                        readyPeers,
                        SegmentState.PARTIAL_REVERSE,
                        sn,
                        level, segId
                    )
                    tp =
                        if (partialReverse.isNotEmpty()) TargetPeers(null, partialReverse[0]) else TargetPeers(
                            null,
                            null
                        )
                }
            }
        }

        if (tp.isEmpty()) {
            // A live hangup needs decideSwitch to agree, no hangup already running, and more than
            // 1500 ms of budget left. The wait lasts min(budget − 1500, 2000) ms. For example,
            // loadTimeout 3000 waits 1500 ms, and 5000 waits 2000 ms.
            val syncRemainLoadTime = loadTimeout - 1500

            // live hangup
            if (this.isLive && decideSwitch(
                    this.forceSwitch,
                    this.switchPending
                ) && liveLatch == null && syncRemainLoadTime > 0
            ) {
                requestingSN = sn
                Logger.i("loadWithNoPrefetch start hangup")
                liveLatch = CountDownLatch(1)
                val start = System.currentTimeMillis()
                try {
                    if (LoggerConfig.isEnabled()) {
                        Logger.d("liveLatch await for $syncRemainLoadTime")
                    }
                    liveLatch!!.await(
                        if (syncRemainLoadTime > 2000) 2000 else syncRemainLoadTime,
                        TimeUnit.MILLISECONDS
                    )
                } catch (e: InterruptedException) {
                    Logger.e(ResponseBodyUtils.stackTraceToString(e))
                } finally {
                    // liveLatch is cleared even when the wait is interrupted, so a later hangup
                    // can start.
                    liveLatch = null
                }
                // After the wait: a cached copy is served from cache and a new synthesizer is
                // continued. If requestingSN was reset by an announcement, the search is retried
                // with the elapsed time taken off the budget. A wait that timed out leaves
                // requestingSN set and falls through to HTTP.
                if (segmentManager.contains(segId)) {
                    this.loadFromCache(segment)
                    return
                } else if (this.synthesizers.contains(key)) {
                    this.loadWithPrefetch(sn, level, segId, segment, loadTimeout, key)
                    return
                } else if (this.requestingSN == 0L) {
                    this.loadWithNoPrefetch(
                        sn, level, segId, segment,
                        (loadTimeout - (System.currentTimeMillis() - start)), key
                    )
                    return
                }
            }

            this.loadSegmentHttp(segment)
            return
        }

        this.startSynthesis(sn, level, segId, segment, tp, loadTimeout, key)
    }

    /**
     * On a first attempt, with autoNetwork on and an active synthesizer for this segId, the
     * segment is handed to syn.terminate and no HTTP request is made here. Retries of the same
     * segment always go straight to HTTP.
     */
    private fun loadWithLowBuffer(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        remainLoadTime: Long,
        key: String,
        sameSegment: Boolean
    ) {
        Logger.i("loadWithLowBuffer $level-$sn remainLoadTime $remainLoadTime")

        val syn = synthesizers[key]
        if (!sameSegment && PeerTracker.autoNetwork && syn?.getSegId() == segId && syn.isActive()) {
            Logger.i("syn has partial buffer for ${segId}, terminate it")
            syn.terminate(segment)
            return
        }

        Logger.i("low buffer time, http loadSegment $segId")
        this.loadSegmentHttp(segment)
    }

    /**
     * Takes one count off every sn that the removed peer's completed snapshot lists, per level.
     */
    override fun removePeer(peer: DataChannel) {
        super.removePeer(peer)
        val hlsPeer = peer as HlsDataChannel
        hlsPeer.store?.apply {
            for (item in this.snapshotCompleted()) {
                val level = item.key
                for (sn in item.value) {
                    refCounter.decrement(sn, level)
                }
            }
        }
    }

    /**
     * Reads the peer's metadata "field" object, which maps level strings to sn arrays. For
     * example, {"field":{"0":[5,6]}} becomes level 0 → [5, 6]. An element that fails to parse
     * stays 0 at its index.
     */
    override fun addPeer(peer: DataChannel, metadata: JsonObject) {
        val levels = JsonUtils.getJsonObject(metadata, "field")
        val states = mutableMapOf<Int, Array<Long>>()
        for (level in levels.keySet()) {
            val jsonVal = levels[level].asJsonArray!!
            val snArray = Array(jsonVal.size()) { 0L }
            var index = 0
            for (element in jsonVal) {
                try {
                    snArray[index] = element.asLong
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                index += 1
            }
            states[Integer.parseInt(level)] = snArray
        }

        val hlsPeer = (peer as HlsDataChannel)
        // The peer's store must exist before super.addPeer, so later callbacks can read it.
        hlsPeer.store = SegmentStateStore(hlsPeer.isServer, states)
        super.addPeer(peer, levels)
        // Only sn values not already recorded here are counted, matching onDataChannelHave.
        for (entry in states) {
            val level = entry.key
            for (sn in entry.value) {
                if (segmentRecord.matchesState(
                        sn,
                        level
                    )
                ) {
                    continue
                }
                refCounter.increment(sn, level)
            }
        }
    }

    /**
     * Sends a have notice to each eligible peer once per sn, level and state. It sends nothing
     * when wifiOnly is set or when segmentRecord already shows this state.
     */
    private fun notifyAllPeers(sn: Long, segId: String, level: Int, state: SegmentState) {
        if (PeerTracker.wifiOnly) {
            return
        }
        if (LoggerConfig.isEnabled()) {
            Logger.d("notifyAllPeers $sn level $level state $state")
        }

        if (segmentRecord.matchesState(sn, level, state)) {
            return
        }

        // Dedup key such as "12-1-" followed by the state's string form, stored per peer in
        // notifiedKeys.
        val key = "$sn-$level-$state"
        val complete = state == SegmentState.COMPLETE

        val syn = synthesizers.get(SegmentKeys.segmentKey(sn, level))
        for (peer in peers.channels.values) {
            val hlsPeer = peer as HlsDataChannel
            // Peers feeding the synthesizer for this segment are skipped, as are peers not ready,
            // already notified, already at this state, or busy.
            if (syn?.isOwnChannel(peer) == true) {
                continue
            }
            if (!peer.ready) {
                continue
            }

            if (peer.notifiedKeys.contains(key)) {
                continue
            }
            if (hlsPeer.store?.isReady(sn, level, state) == true) {
                continue
            }

            if (peer.busy) {
                continue
            }

            peer.notifyHave(sn, segId, level, state == SegmentState.PARTIAL_REVERSE, complete)
            peer.notifiedKeys.add(key)

            // In live mode each peer's notifiedKeys is cut from its front until at most 20 remain.
            if (this.isLive) {
                val keys = peer.notifiedKeys
                if (keys.size > 20) {
                    do {
                        keys.remove(keys.first())
                    } while (keys.size > 20)
                }
            }
        }
    }

    /**
     * Does nothing if the sn is already complete. Otherwise it records the segment as COMPLETE and
     * drops its count, so checkPeers and loadWithNoPrefetch stop treating it as fetchable.
     */
    private fun markComplete(sn: Long, level: Int, segId: String) {
        val complete = SegmentState.COMPLETE
        if (segmentRecord.isReady(sn, level, complete)) {
            return
        }
        segmentRecord.put(sn, level, segId, complete)
        refCounter.countsFor(level).remove(sn)
    }

    /**
     * Removes the peer from every synthesizer it feeds. Each synthesizer key is split on "-" and
     * read as level, then sn, to decrement refCounter and clear the peer's record of that segment.
     */
    override fun abortSegment(peerId: String) {
        val peer = peers.channels[peerId]
        if (peer !is HlsDataChannel) {
            return
        }
        for (item in synthesizers.map.entries) {
            val parts = item.key.split("-")
            val level = Integer.parseInt(parts[0])
            val sn = parts[1].toLong()
            val syn = item.value
            if (syn.hasChannelPeer(peerId)) {
                Logger.i("delete $peerId in synthesizer ${item.key}")
                syn.removeChannel(peer)
                refCounter.decrement(sn, level)
                peer.removeSegment(sn, level)
            }
        }
    }

    /**
     * Each call stores the segment in segmentBase and loadingSn, and a call for the same segId as
     * the last one counts as a retry in errorCount.
     */
    override fun prepareSegment(segment: SegmentBase): SegmentBase? {
        // Blocks the calling thread until the segment arrives or config.downloadTimeout passes. On
        // timeout it returns null. The waiter is taken from the registry before any load starts, so
        // a load that finishes early still reaches this caller.
        val hlsSegment = segment as HlsSegment
        this.startTime = System.currentTimeMillis()
        val segId = hlsSegment.segId
        val sn = hlsSegment.sn
        val level = hlsSegment.level
        val waiter = SegmentWaiter.register(segId)
        val playerDurMs = getBufferedDurationSync()

        // The player's reported buffer is used when it is positive; otherwise BufferedPredictor's
        // estimate is.
        val bufferTime =
            if (playerDurMs > 0) playerDurMs else BufferedPredictor.instance.estimate()
        Logger.i("load segment bufferTime: $bufferTime playerBufferedDuration: $playerDurMs")

        this.loadingSn = hlsSegment.sn
        val sameSegment = this.segmentBase?.segId == hlsSegment.segId

        if (sameSegment) {
            errorCount.incrementAndGet()
        }

        this.segmentBase = hlsSegment

        val key = SegmentKeys.segmentKey(sn, level)

        if (segmentManager.contains(segId)) {
            this.loadFromCache(segment)
        } else {
            // remainLoadTime is bufferTime minus config.httpLoadTime. Example with httpLoadTime
            // 2000 and dcDownloadTimeout 6000: bufferTime 10000 gives 8000, capped to 6000; a
            // result of 1000 is raised to 3500. In the low-buffer case the result is capped at
            // 2500.
            var remainLoadTime = bufferTime - config.httpLoadTime
            remainLoadTime = when {
                bufferTime >= p2pTimeout && !sameSegment -> {
                    if (remainLoadTime > config.dcDownloadTimeout) config.dcDownloadTimeout
                    else if (remainLoadTime < 3500) 3500 else remainLoadTime
                }

                else -> if (remainLoadTime > 2500) 2500 else remainLoadTime
            }

            // A P2P path is taken only with enough buffer on a first attempt. It continues a
            // prefetch synthesizer if one exists, or else searches for peers afresh.
            if (bufferTime >= p2pTimeout && !sameSegment) {
                if (synthesizers.contains(key)) {
                    this.loadWithPrefetch(sn, level, segId, segment, remainLoadTime, key)
                } else {
                    this.loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime, key)
                }
            } else {
                this.loadWithLowBuffer(sn, level, segId, segment, remainLoadTime, key, sameSegment)
            }
        }

        val retSeg = waiter.awaitSegment(config.downloadTimeout)
        if (retSeg != null) {
            Logger.i("load segment ret sn $sn size ${retSeg.bufLength}")
        } else {
            Logger.w("load segment $sn ret is null")
        }

        // Clearing segmentBase allows notifyLatch and onDataChannelHave to start prefetch passes
        // again.
        this.segmentBase = null
        if (retSeg != null && retSeg.contentType == "") {
            retSeg.contentType = HlsSegment.DEFAULT_CONTENT_TYPE
        }
        return retSeg
    }

    /**
     * Creates or reuses the synthesizer for the key, attaches the chosen peers and sets its
     * timeout. With no synthesizer and no peers, the segment goes to HTTP instead.
     */
    private fun startSynthesis(
        sn: Long, level: Int, segId: String,
        segment: SegmentBase, tp: TargetPeers,
        remainLoadTime: Long,
        key: String
    ) {
        // Marks that a P2P attempt began; loadSegmentHttp clears this flag again.
        this.forceSwitch = true
        val forwardPeer = tp.forwardPeer
        val reversePeer = tp.reversePeer

        var remainLoadTime = remainLoadTime
        // The synthesizer gets 500 ms less than config.httpLoadTime as its HTTP load time.
        val synConfig = SynthesizerExtra(segment, httpLoadTime = config.httpLoadTime - 500)

        val syn = synthesizers.get(key)

        val synthesizer: Synthesizer
        if (syn == null) {
            if (tp.isEmpty()) {
                this.loadSegmentHttp(segment)
                return
            }

            synthesizer = Synthesizer(
                this.coordinator, config, sn, level, segId, PeerTracker.autoNetwork, this,
                synConfig
            )
            synthesizers.put(key, synthesizer)
        } else {
            syn.applyParams(synConfig)
            synthesizer = syn
        }

        // The forward peer becomes the primary channel and is asked for the segment in forward
        // order; the reverse peer becomes the secondary channel and is asked in reverse.
        if (forwardPeer != null) {
            synthesizer.attachPrimary(forwardPeer)
            forwardPeer.requestSegment(segId, sn, level, true, false)
        }
        if (reversePeer != null) {
            synthesizer.attachSecondary(reversePeer)
            reversePeer.requestSegment(segId, sn, level, true, true)
        }
        // With no channel attached, the timeout is set to 0.
        if (synthesizer.noChannels()) {
            remainLoadTime = 0
        }
        Logger.i("syn setTimeout $remainLoadTime")
        synthesizer.updateTimeout(remainLoadTime)
    }

    override fun destroy() {
        // A live hangup is released first so the loading thread is not left blocked. Pending HTTP
        // requests on the shared client are cancelled last.
        liveLatch?.countDown()
        super.destroy()
        Logger.i("destroy HlsScheduler")
        HttpSegmentLoader.cancelAllRequests(config.okHttpClient)
    }
}
