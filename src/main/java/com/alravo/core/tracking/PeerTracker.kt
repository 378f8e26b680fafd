/*
 * A PeerTracker builds its scheduler, channel pool and WebSocket signaling at construction. start
 * opens signaling and posts to the tracker; peer ids from the reply are queued and then dialled as
 * initiator DataChannels. A signal from an unknown peer creates the answering channel. connectPeer
 * and handleSignal share the tracker's lock, so they cannot both create a channel for one peer.
 * Channels report back through DataChannelListener: opens go to the scheduler, closes drop the
 * channel, and peer-list and playlist messages are handled inline. stop marks the tracker closed
 * before tearing down, so later signals are rejected.
 */
package com.alravo.core.tracking

import android.content.Context
import android.os.Handler
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.abs.TimedData
import com.alravo.core.dash.DashDataChannel
import com.alravo.core.hls.HlsDataChannel
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.MainHandler
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PeerChannelPool
import com.alravo.core.p2p.SchedulerFactory
import com.alravo.core.p2p.SegmentScheduler
import com.alravo.core.signaling.WebSocketSignaling
import com.alravo.core.utils.GsonUtils
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.ResponseBodyUtils
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.Request
import okhttp3.RequestBody

/**
 * State shared by every stream of this process.
 */
class SharedState {
    /**
     * Each PeerTracker's init sets this, so the last tracker built decides it; getCacheDir reads
     * it.
     */
    @JvmField
    @Volatile
    var context: Context? = null
    @Volatile
    var startOffset: Long = 0
    @Volatile
    var positionBase: Long = 0

    fun getContext(): Context? = context
}

/**
 * One viewer of one stream: registers with the tracker, meets the channel's other peers through
 * the signaling server and hands each opened DataChannel to the scheduler.
 */
class PeerTracker(
    context: Context,
    val config: P2pConfig,
    val channelId: String,
    streamingType: StreamingType,
    isLive: Boolean,
    val statisticsListener: P2pStatisticsListener?
) : DataChannelListener {

    /**
     * These live in the companion, so every PeerTracker in the process sees the same values.
     */
    companion object {
        val mainHandler: Handler = MainHandler.getMainHandler()
        val sharedState = SharedState()
        @Volatile
        var defaultLevel = 0
        @Volatile
        var currentLevel = 0
        @Volatile
        var wifiOnly = false
        @Volatile
        var wifiOnlyActive = false

        /**
         * Whether the origin takes Range requests, so a stalled P2P load may finish over HTTP.
         */
        @Volatile
        var autoNetwork = false

        /**
         * Returns null until some PeerTracker has set the context.
         */
        fun getCacheDir(): File? =
            sharedState.getContext()?.let { ResponseBodyUtils.getDiskCacheDir(it, "p2p_segments") }
    }

    /**
     * A random UUID's 32 hex digits with the dashes removed, cut to the first 16, for example
     * 3f2a9c0e1b7d4a56.
     */
    val peerId: String = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
    val scheduler: SegmentScheduler
    /**
     * Keyed by remote peer id, with at most one channel per peer. connectPeer, handleSignal,
     * rejectPeer, onClose and stop change it.
     */
    val channels = ConcurrentHashMap<String, DataChannel>()
    /**
     * Filled from PLAYLIST messages, keyed by URL; a later message for the same URL replaces the
     * entry.
     */
    val playlists = ConcurrentHashMap<String, TimedData>()
    val signaling: WebSocketSignaling
    private val pool: PeerChannelPool
    /**
     * Peer ids from the tracker that are waiting for connectQueuedPeers.
     */
    private val queuedPeers = ConcurrentLinkedQueue<String>()

    @Volatile
    var started = false
    @Volatile
    var closed = false

    init {
        // Falls back to the given context when it has no application context.
        sharedState.context = context.applicationContext ?: context
        scheduler = SchedulerFactory.createScheduler(streamingType, config, statisticsListener, isLive)
        pool = PeerChannelPool(config, 1)
        // The signaling URL carries this tracker's peerId as the id query parameter.
        signaling = WebSocketSignaling("${config.signalUrl}?id=$peerId", 30, "signal")
        signaling.setListener(TrackingSignalListener(this))
    }

    fun start() {
        signaling.connect()
        requestPeers()
    }

    /**
     * Registers with the tracker, reporting the KB moved since last time, and asks for the
     * channel's peers.
     */
    fun requestPeers() {
        // The totals come from the scheduler's SchedulerStatistics and are sent as http, p2p and
        // up.
        val stats = currentStats()
        val body = mapOf(
            "channel" to channelId, "peer_id" to peerId, "http" to stats.httpDownloaded,
            "p2p" to stats.p2pDownloaded, "up" to stats.p2pUploaded
        )
        // The request goes out on the shared HttpClientBase client, not config.okHttpClient, and
        // PeersCallback receives the reply.
        val request = Request.Builder().url(config.trackerUrl)
            .post(RequestBody.create(jsonMediaType, JsonUtils.toJson(body)!!)).build()
        HttpClientBase.getInstance().newCall(request).enqueue(PeersCallback(this))
    }

    fun currentStats(): SchedulerStatistics = scheduler.statistics

    fun handleChannelPeers(json: JsonObject) {
        // Entries without an id are dropped here; duplicates and our own id are left for
        // connectPeer to skip.
        GsonUtils.fromJsonArray(JsonUtils.getJsonArray(json, "peers"), Peer::class.java)
            .mapNotNull { it.id }.forEach { queuedPeers.add(it) }
        // Queued first, so a signaling that opens meanwhile still finds them.
        if (started) connectQueuedPeers()
    }

    fun connectQueuedPeers() {
        // Drains the queue; the elvis return ends the method once poll finds the queue empty.
        while (true) connectPeer(queuedPeers.poll() ?: return)
    }

    // One channel per remote peer: the check and the put below happen under one lock.
    @Synchronized
    private fun connectPeer(remoteId: String) {
        // Does nothing after stop, for our own id, or for a peer that already has a channel,
        // whichever side opened it.
        if (closed || remoteId == peerId || channels.containsKey(remoteId)) return
        Logger.i("connect to peer $remoteId")
        // This side is the initiator, so the new channel makes the data channel and the offer.
        channels[remoteId] = createChannel(remoteId, true)
    }

    private fun createChannel(remoteId: String, initiator: Boolean): DataChannel =
        if (scheduler.getStreamingType() == StreamingType.DASH) {
            DashDataChannel(peerId, remoteId, initiator, config, this, true, channelId, null, pool)
        } else {
            HlsDataChannel(peerId, remoteId, initiator, config, this, true, channelId, null, pool)
        }

    @Synchronized
    fun handleSignal(fromPeerId: String, data: JsonObject, intermediator: String?, signalingName: String?) {
        // Once stopped, every incoming signal is answered with a fatal reject instead of a
        // channel.
        if (closed) {
            signaling.sendReject(fromPeerId, "closed", true, intermediator)
            return
        }
        // A signal from a peer we have not dialled creates the answering, non-initiator side; a
        // signal for a known peer goes to its channel, whichever side started it.
        val channel = channels[fromPeerId]
            ?: createChannel(fromPeerId, false).also { channels[fromPeerId] = it }
        channel.signal(data)
    }

    fun rejectPeer(remoteId: String, reason: String?, fatal: Boolean) {
        Logger.w("peer $remoteId rejected: $reason")
        // An unknown remoteId does nothing; the fatal flag is passed on to the channel's close.
        channels.remove(remoteId)?.close(fatal)
    }

    fun stop() {
        // Set first, so connectPeer and handleSignal stop creating channels while the teardown
        // below runs.
        closed = true
        signaling.destroy()
        // Closes with fatal false. Any onClose callback this triggers only removes an entry still
        // mapped to the same channel.
        channels.values.forEach { it.close(false) }
        channels.clear()
        scheduler.destroy()
        pool.clearPool()
    }

    override fun onSignal(channel: DataChannel, data: JsonObject) {
        // The local offer, answer or candidate goes to the remote peer with no tracker username.
        signaling.sendSignal(channel.remotePeerId, data, null)
    }

    override fun onOpen(channel: DataChannel) {
        scheduler.handlePeer(channel)
    }

    override fun onClose(channel: DataChannel, fatal: Boolean) {
        // The two-argument remove drops the entry only while it still maps to this channel, so a
        // newer channel for the same peer stays.
        channels.remove(channel.remotePeerId, channel)
        // A channel the scheduler does not hold leaves the peer's live one in place.
        if (scheduler.peers.channels[channel.remotePeerId] === channel) scheduler.removePeer(channel)
    }

    override fun onMessage(channel: DataChannel, event: String, msg: JsonObject) {
        // Unknown events are ignored. GET_PEERS is answered with every known peer id except the
        // asker's. PEERS dials each listed id through connectPeer, which skips known ones.
        when (event) {
            "METADATA" -> scheduler.addPeer(channel, msg)
            "GET_PEERS" -> channel.sendMessage(
                mapOf("event" to "PEERS", "peers" to channels.keys.filter { it != channel.remotePeerId })
            )
            "PEERS" -> JsonUtils.getJsonArray(msg, "peers").forEach { connectPeer(it.asString) }
            "PLAYLIST" -> JsonUtils.getString(msg, "url")?.let {
                // A missing data field is stored as an empty string.
                playlists[it] = TimedData(JsonUtils.getLong(msg, "seq"), JsonUtils.getString(msg, "data") ?: "")
            }
        }
    }
}
