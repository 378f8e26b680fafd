package com.alravo.core.dash

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.download.SegmentWaiter
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.SegmentScheduler
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerInfo
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.segment.DashSegment
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuffer
import com.alravo.core.segment.SegmentLoaderCallback
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.PeerTracker
import com.alravo.core.tracking.StreamingType
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.ResponseBodyUtils
import java.io.InputStream

/**
 * The DASH twin of HlsScheduler: segments, synthesizers, HTTP builders and peer states are all
 * keyed by segment id.
 */
class DashScheduler(config: P2pConfig, listener: P2pStatisticsListener?, isLive: Boolean) :
    SegmentScheduler(config, listener, isLive), SynthesizerListener {

    /**
     * The ids this node holds complete; sent to each new peer as METADATA.
     */
    private val segmentStates = SegmentStateCache(isLive)

    /**
     * How many peers have each id: one count per id in a peer's SegmentStateCache.
     */
    val refCounter = SegmentRefCounter()

    override fun initScheduler() {
        // Called from the base constructor: the observer reads this class's fields only later.
        segmentManager.observer = object : SegmentManager.Observer {
            override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) {
                if (!isLive) dropSegment(sn, segId, level)
            }

            override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) {
                if (isLive) dropSegment(sn, segId, level)
            }

            override fun onSegmentAdded(segId: String, segment: SegmentBase) {}
        }
    }

    private fun dropSegment(sn: Long, segId: String, level: Int) {
        segmentStates.removeSegment(segId)
        for (peer in peers.channels.values) {
            if (peer.ready) peer.notifySegmentRemoved(sn, segId, level)
        }
    }

    override fun getStreamingType(): StreamingType = StreamingType.DASH

    override fun prepareSegment(segment: SegmentBase): SegmentBase? {
        val segId = segment.segId
        val cached = segmentManager[segId]
        if (cached?.buffer != null) {
            Logger.i("hit cache $segId")
            segment.buffer = cached.buffer
            segment.contentType = cached.contentType
            return segment
        }
        val waiter = SegmentWaiter.register(segId)
        segmentBase = segment
        val bufferTime = getBufferedDurationSync()
        // P2P is tried only when the player's buffer covers p2pTimeout and some peer has the id.
        if (bufferTime < p2pTimeout || !refCounter.refCounts.containsKey(segId) ||
            !loadFromPeers(segment, bufferTime)
        ) {
            loadSegmentHttp(segment)
        }
        val retSeg = waiter.awaitSegment(config.downloadTimeout)
        segmentBase = null
        if (retSeg != null && retSeg.contentType == "") {
            retSeg.contentType = DashSegment.DEFAULT_CONTENT_TYPE
        }
        return retSeg
    }

    /**
     * Asks a forward peer (partial forward, else complete) and a reverse peer (another complete
     * one, else partial reverse) through one synthesizer; false when no ready peer has the id.
     */
    private fun loadFromPeers(segment: SegmentBase, bufferTime: Long): Boolean {
        val segId = segment.segId
        val ready = peers.getReadyChannels()
        val complete = DashPeerSelector.filterPeersWithSegment(ready, SegmentState.COMPLETE, segId)
        val forwardPeer = DashPeerSelector.filterPeersWithSegment(ready, SegmentState.PARTIAL_FORWARD, segId)
            .firstOrNull() ?: complete.firstOrNull()
        val reversePeer = complete.firstOrNull { it != forwardPeer }
            ?: DashPeerSelector.filterPeersWithSegment(ready, SegmentState.PARTIAL_REVERSE, segId).firstOrNull()
        if (forwardPeer == null && reversePeer == null) {
            return false
        }
        // As in HLS: the buffer left after an HTTP load, capped at dcDownloadTimeout, at least 3500.
        val remainLoadTime = (bufferTime - config.httpLoadTime).let {
            if (it > config.dcDownloadTimeout) config.dcDownloadTimeout else maxOf(it, 3500)
        }
        val syn = synthesizers[segId] ?: Synthesizer(
            coordinator, config, segment.sn, segment.level, segId, PeerTracker.autoNetwork, this, null
        ).also { synthesizers.put(segId, it) }
        syn.applyParams(SynthesizerExtra(segment, config.httpLoadTime - 500))
        if (forwardPeer != null) {
            syn.attachPrimary(forwardPeer)
            forwardPeer.requestSegment(segId, segment.sn, segment.level, true, false)
        }
        if (reversePeer != null) {
            syn.attachSecondary(reversePeer)
            reversePeer.requestSegment(segId, segment.sn, segment.level, true, true)
        }
        Logger.i("load $segId from peers, timeout $remainLoadTime")
        syn.updateTimeout(remainLoadTime)
        return true
    }

    private fun loadSegmentHttp(segment: SegmentBase) {
        val segId = segment.segId
        HttpSegmentLoader.loadSegment(segment, segment.headers ?: mutableMapOf(), object : SegmentLoaderCallback {
            override fun onFailure(segId: String, statusCode: Int, retry: Boolean) {
                Logger.e("failed to load $segId over http, status $statusCode")
                httpBuilders.remove(segId)
                segment.statusCode = statusCode
                SegmentWaiter.deliver(segId, segment)
            }

            override fun onResponse(httpPayload: ByteArray, contentType: String) {
                segment.contentType = contentType
                val valid = ResponseBodyUtils.isValidResponse(contentType, httpPayload.size)
                if (valid) {
                    segment.buffer = httpPayload
                }
                // A streamed segment reached the waiter in onResponseStream already.
                if (segment.stream == null) {
                    SegmentWaiter.deliver(segId, segment)
                }
                httpBuilders.remove(segId)
                if (!valid) {
                    Logger.e("loaded $segId contentType $contentType size ${httpPayload.size}")
                    return
                }
                recordHttpDownload(httpPayload.size)
                storeSegment(segment)
            }

            override fun onResponseStream(
                stream: InputStream, contentType: String, contentLength: Long, builder: SegmentBuffer
            ) {
                segment.stream = stream
                segment.contentType = contentType
                segment.contentLength = contentLength
                // The builder lets peers stream the segment while the player reads it; peers hear
                // of it before the player can read it to its end and announce it complete.
                httpBuilders[segId] = builder
                notifyAllPeers(segId, segment.sn, segment.level, SegmentState.PARTIAL_FORWARD)
                SegmentWaiter.deliver(segId, segment)
            }
        }, config.okHttpClient, true)
    }

    /**
     * Caches a segment once, records it as complete and announces it.
     */
    private fun storeSegment(segment: SegmentBase) {
        synchronized(lock) {
            if (segmentManager.contains(segment.segId)) return
            segmentManager.put(segment.segId, segment)
        }
        segmentStates.setState(segment.segId, SegmentState.COMPLETE)
        notifyAllPeers(segment.segId, segment.sn, segment.level, SegmentState.COMPLETE)
    }

    private fun notifyAllPeers(segId: String, sn: Long, level: Int, state: SegmentState) {
        val syn = synthesizers[segId]
        for (peer in peers.channels.values) {
            // Peers feeding this segment's synthesizer, and peers known to have it, are skipped.
            if (!peer.ready || syn?.isOwnChannel(peer) == true ||
                (peer as DashDataChannel).segmentCache?.isAvailable(segId, state) == true
            ) {
                continue
            }
            peer.notifyHave(sn, segId, level, state == SegmentState.PARTIAL_REVERSE, state == SegmentState.COMPLETE)
        }
    }

    override fun handlePeer(peer: DataChannel) {
        peer.sendMessage(
            mapOf(
                "event" to "METADATA", "field" to segmentStates.listSegmentIds(), "server" to isLive,
                "peers" to getPeerCount(), "wifi_only" to PeerTracker.wifiOnlyActive
            )
        )
    }

    override fun addPeer(peer: DataChannel, metadata: JsonObject) {
        val ids = JsonUtils.getJsonArray(metadata, "field").map { it.asString }.toSet()
        (peer as DashDataChannel).segmentCache = SegmentStateCache(isLive, ids)
        ids.forEach { refCounter.acquire(it) }
        super.addPeer(peer, metadata)
    }

    override fun removePeer(peer: DataChannel) {
        // The base aborts the peer's syntheses first, which drops those ids from its cache.
        super.removePeer(peer)
        (peer as DashDataChannel).segmentCache?.states?.keys?.forEach { refCounter.release(it) }
    }

    /**
     * Drops a peer's claim to an id, and its count.
     */
    private fun forgetSegment(peer: DashDataChannel, segId: String) {
        if (peer.hasSegment(segId)) {
            peer.removeSegment(segId)
            refCounter.release(segId)
        }
    }

    override fun checkPeers() {}

    /**
     * The peer leaves every synthesis it feeds.
     */
    override fun abortSegment(peerId: String) {
        val peer = peers.channels[peerId] as? DashDataChannel ?: return
        for ((segId, syn) in synthesizers.map) {
            if (syn.hasChannelPeer(peerId)) {
                Logger.i("delete $peerId in synthesizer $segId")
                forgetSegment(peer, segId)
                syn.removeChannel(peer)
            }
        }
    }

    override fun onDataChannelDownloadError(peer: DataChannel, segId: String?, sn: Long, level: Int) {
        Logger.w("datachannel download error $segId from ${peer.peerId}")
    }

    override fun onDataChannelHave(
        peer: DataChannel, sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean
    ) {
        val state = when {
            reverse -> SegmentState.PARTIAL_REVERSE
            complete -> SegmentState.COMPLETE
            else -> SegmentState.PARTIAL_FORWARD
        }
        val cache = (peer as DashDataChannel).segmentCache ?: return
        val known = synchronized(peer) {
            cache.hasState(segId).also { cache.setState(segId, state) }
        }
        if (!known) {
            refCounter.acquire(segId)
        }
    }

    override fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int) {
        if (segId != null) {
            forgetSegment(peer as DashDataChannel, segId)
        }
    }

    override fun onDataChannelPiece(peer: DataChannel, msg: DataChannelPieceMsg) {
        synthesizers[msg.segId]?.onPiece(peer, msg)
        notifyAllPeers(
            msg.segId, msg.sn, msg.level,
            if (msg.reverse) SegmentState.PARTIAL_REVERSE else SegmentState.PARTIAL_FORWARD
        )
    }

    override fun onDataChannelPieceCancel(peer: DataChannel, segId: String, sn: Long, level: Int) {
        httpBuilders[segId]?.removeStreamListener(peer.peerId)
        synthesizers[segId]?.removeStreamListener(peer.peerId)
    }

    override fun onDataChannelPieceNotFound(peer: DataChannel, segId: String?, sn: Long, level: Int) {
        Logger.i("$segId not found at ${peer.peerId}")
        segId ?: return
        forgetSegment(peer as DashDataChannel, segId)
        // With no peer left the synthesizer fails, and the segment is loaded over HTTP.
        synthesizers[segId]?.takeIf { !it.destroyed }?.removeChannel(peer)
    }

    override fun onDataChannelRequest(
        peer: DataChannel, segId: String?, sn: Long, level: Int, isForward: Boolean, isReverse: Boolean
    ) {
        if (segId == null) {
            peer.sendNotFound(null, sn, level)
            return
        }
        // Expired live segments are treated as missing rather than served stale.
        val sb = segmentManager[segId]?.takeUnless { isLive && it.isExpired }
        val data = sb?.buffer
        val syn = synthesizers[segId]
        val buf = httpBuilders[segId]
        when {
            sb != null && data != null -> peer.sendSegment(data, segId, sb.sn, sb.level, isReverse)
            // A synthesizer relays once its first piece header has given the piece count.
            syn != null && syn.isPieceStarted() && syn.segInfo.attachments > 0 -> {
                val pieceMsg = syn.segInfo
                peer.sendPieceMsg(pieceMsg.copy(reverse = isReverse))
                syn.addStreamListener(isReverse, DataChannelStreamListener(peer, pieceMsg))
            }
            // An HTTP builder streams forward only; locked so no piece slips between header and listener.
            buf != null && !isReverse -> synchronized(buf) {
                peer.sendPieceMsg(buf.pieceMsg)
                buf.addStreamListener(false, DataChannelStreamListener(peer, buf.pieceMsg))
            }
            else -> peer.sendNotFound(segId, sn, level)
        }
    }

    override fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo) {
        Logger.i("onSynthesizerOutput ${segment.segId} http ${info.http} p2p ${info.p2p}")
        segment.contentType = DashSegment.DEFAULT_CONTENT_TYPE
        SegmentWaiter.deliver(segment.segId, segment)
        recordP2pDownload(info.p2p, segment.level)
        recordHttpDownload(info.http)
        storeSegment(segment)
        synthesizers.remove(segment.segId)
    }

    override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?) {
        synthesizers.remove(pieceMsg.segId)
        // Only the segment the player waits for falls back to HTTP.
        if (segment != null && segmentBase?.segId == segment.segId) {
            loadSegmentHttp(segment)
        }
    }

    override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) {
        Logger.w("syn abort ${pieceMsg.segId} with partial buffer")
    }
}
