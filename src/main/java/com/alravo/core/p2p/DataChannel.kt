/*
 * Wraps a PeerChannel to one remote peer and runs both sides of a segment transfer over it.
 * Outgoing JSON goes through sendMessage; incoming text is parsed in onMessage, which hands
 * segment events to msgListener and everything else to listener. Downloading: requestSegment sets
 * downloading and requestedSn; a PIECE header with that sn sets remainPackets from its attachment
 * count, onBinary counts packets down and passes them to handler, and reaching zero clears
 * downloading, whose setter sends PIECE_ACK. Uploading: sendPieceMsg records the header and sets
 * busy until endStream. An open timer is posted at construction and removed on open or close.
 */
package com.alravo.core.p2p

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.abs.TimedData
import com.alravo.core.segment.SegmentBuffer.Companion.PIECE_SIZE
import com.alravo.core.utils.JsonUtils
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * What a DataChannel hands to whoever made it (the PeerTracker).
 */
interface DataChannelListener {
    fun onSignal(channel: DataChannel, data: JsonObject)
    fun onOpen(channel: DataChannel)
    /**
     * fatal comes from a remote CLOSE message or from a caller of close; the open timeout and a
     * remote hang-up both pass false.
     */
    fun onClose(channel: DataChannel, fatal: Boolean)

    /**
     * METADATA, GET_PEERS, PEERS and PLAYLIST.
     */
    fun onMessage(channel: DataChannel, event: String, msg: JsonObject)
}

/**
 * The link to one remote peer: JSON messages, and a segment as a PIECE header followed by binary
 * packets of PIECE_SIZE bytes (sent from the tail when reverse). [peerId] and [remotePeerId] both
 * name the remote peer; [localPeerId] is this node.
 */
open class DataChannel(
    val localPeerId: String,
    val remotePeerId: String,
    val initiator: Boolean,
    config: P2pConfig,
    @Volatile var listener: DataChannelListener?,
    val trackerAnnounce: Boolean,
    val channel: String,
    val swarmId: String?,
    pool: PeerChannelPool?
) : Comparable<DataChannel>, PeerChannelListener {
    val peerId: String get() = remotePeerId

    /**
     * Only an initiator with a pool takes a pooled PeerChannel; every other case builds a new one
     * with the configured ICE servers.
     */
    private val peerChannel: PeerChannel = if (initiator && pool != null) pool.acquire()
    else PeerChannel(channel, initiator, null, config.iceServers)

    /**
     * Set on open and cleared on close; requests are sent only while this holds and downloading
     * does not.
     */
    @Volatile
    var ready = false
    @Volatile
    var connected = false
    /**
     * Lets onClose still close the link after connected has gone false; close clears it again.
     */
    @Volatile
    var closeRequested = false
    /**
     * Taken from the remote peer's METADATA.
     */
    @Volatile
    var isServer = false
    @Volatile
    var rejected = false
    /**
     * True from sendPieceMsg until endStream.
     */
    @Volatile
    var busy = false
    /**
     * Refreshed by every binary packet and text message.
     */
    @Volatile
    var lastDataTime = System.currentTimeMillis()
    @Volatile
    var lastStatsTime = System.currentTimeMillis()
    /**
     * Counts STATS messages; lastStatsTime keeps the time of the latest.
     */
    var statsReports = 0
    /**
     * Set whenever a GET_PEERS message goes out through sendMessage.
     */
    var peersRequested = false
    /**
     * True when the remote METADATA reports more than one peer: peers=2 gives true, peers=1 false.
     */
    var canRequestPeers = false
    var msgListener: DataChannelMsgListener? = null
    var segmentListener: StreamListener? = null
    val sentPlaylists: MutableMap<String, TimedData> = ConcurrentHashMap()
    val notifiedKeys: MutableSet<String> = LinkedHashSet()

    // Download state: the request out to this peer and the piece coming back.
    /**
     * However a download ends (whole, halves met, cancelled, timed out), the sender is credited
     * with the bytes that arrived.
     */
    @Volatile
    var downloading = false
        /**
         * Synchronized so the PIECE_ACK check and the write happen together. An ack is sent only
         * on a true-to-false change after a header arrived, before the field flips, and carries
         * bytesDownloaded; setting false again sends nothing.
         */
        @Synchronized set(value) {
            if (field && !value && headerReceived) {
                sendMessage(
                    mapOf(
                        "event" to "PIECE_ACK", "seg_id" to pieceMsg.segId, "sn" to pieceMsg.sn,
                        "level" to pieceMsg.level, "size" to bytesDownloaded
                    )
                )
            }
            field = value
        }
    /**
     * Replaced by each PIECE header accepted for the current request; cancel and the PIECE_ACK
     * read their segId, sn and level.
     */
    var pieceMsg = DataChannelPieceMsg(-1, "", 0, 0, 0, false)
    @Volatile
    var remainPackets = 0
    @Volatile
    var bytesDownloaded = 0
    var stallCount = 0
    var lastRequestTime = 0L
    /**
     * PIECE, PIECE_ABORT and PIECE_NOT_FOUND replies are acted on only when their sn equals this.
     */
    private var requestedSn = -1L
    /**
     * Reset by each request, so binary packets that arrive before the new header are ignored.
     */
    private var headerReceived = false
    /**
     * A 1-based index of the packet handed to handler.
     */
    private var packetsReceived = 0
    private var downloadStart = 0L
    /**
     * The last header this side sent; handleAbort needs it to name the segment.
     */
    private var uploadMsg: DataChannelPieceMsg? = null

    /**
     * Set by the synthesizer that asked this peer; cleared, the download is dropped.
     */
    @Volatile
    var handler: SetupPeerHandler? = null
        set(value) {
            field = value
            // Dropping the handler ends the download, which may send PIECE_ACK through the setter.
            if (value == null) downloading = false
        }

    /**
     * Closes the channel if it has not opened in time.
     */
    val timeoutTask = Runnable {
        // Runs OPEN_TIMEOUT after construction unless onOpen or close removed it first.
        if (!connected) {
            Logger.w("datachannel to $remotePeerId not opened in time")
            close(false)
        }
    }

    init {
        // The listener is attached and the timer posted before an initiator connects, so no early
        // event is missed.
        peerChannel.listener = this
        MainHandler.getMainHandler().postDelayed(timeoutTask, OPEN_TIMEOUT)
        if (initiator) peerChannel.connect()
    }

    /**
     * Ready for a new request: open, and not downloading already.
     */
    fun isReady(): Boolean = ready && !downloading

    /**
     * A rejected peer stays ready for messages but is not an active source.
     */
    fun isActiveSource(): Boolean = ready && !rejected

    fun reject(rejected: Boolean) {
        this.rejected = rejected
    }

    fun hasActivePiece(): Boolean = connected && !downloading

    /**
     * Bytes per ms of the current piece: 30000 bytes after 100 ms gives 300. Zero before the first
     * header, or when no whole millisecond has passed.
     */
    fun getSpeed(): Int {
        val elapsed = System.currentTimeMillis() - downloadStart
        return if (downloadStart == 0L || elapsed <= 0) 0 else (bytesDownloaded / elapsed).toInt()
    }

    /**
     * Faster peers come first.
     */
    override fun compareTo(other: DataChannel): Int = other.getSpeed().compareTo(getSpeed())

    fun signal(data: JsonObject) = peerChannel.signal(data)

    open fun removeSegment(sn: Long, level: Int) {}

    fun sendMessage(msg: Map<String, Any>) {
        if (msg["event"] == "GET_PEERS") peersRequested = true
        // The !! throws if JsonUtils.toJson returns null.
        peerChannel.send(JsonUtils.toJson(msg)!!)
    }

    fun sendMetaData(field: Map<Int, Array<Long>>, isServer: Boolean, peerCount: Int, wifiOnly: Boolean) {
        sendMessage(
            mapOf(
                "event" to "METADATA", "field" to field, "server" to isServer,
                "peers" to peerCount, "wifi_only" to wifiOnly
            )
        )
    }

    /**
     * The receiving DashScheduler reads reverse first, then complete, and treats neither as a
     * partial forward copy.
     */
    fun notifyHave(sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean) {
        sendMessage(
            mapOf(
                "event" to "HAVE", "sn" to sn, "seg_id" to segId, "level" to level,
                "reverse" to reverse, "complete" to complete
            )
        )
    }

    /**
     * The remote side drops its record of this peer holding the id.
     */
    fun notifySegmentRemoved(sn: Long, segId: String, level: Int) {
        sendMessage(mapOf("event" to "LOST", "sn" to sn, "seg_id" to segId, "level" to level))
    }

    /**
     * Asks for a segment; [urgent] is false for a prefetch. One download at a time.
     */
    fun requestSegment(segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean) {
        // A second request while one is running is dropped with only a log; the caller is not
        // told.
        if (downloading) {
            Logger.w("$remotePeerId is downloading $requestedSn, request $sn skipped")
            return
        }
        // Set before the REQUEST goes out, so a fast PIECE reply passes the downloading check in
        // onMessage.
        downloading = true
        requestedSn = sn
        headerReceived = false
        remainPackets = 0
        lastRequestTime = System.currentTimeMillis()
        val msg = mutableMapOf<String, Any>(
            "event" to "REQUEST", "sn" to sn, "level" to level, "urgent" to urgent, "reverse" to reverse
        )
        // Without seg_id the receiver sees a null id and can answer only with PIECE_NOT_FOUND.
        segId?.let { msg["seg_id"] = it }
        sendMessage(msg)
    }

    /**
     * Drops the current download; [notify] also tells the peer to stop sending.
     */
    fun cancel(notify: Boolean) {
        if (notify && downloading) {
            sendMessage(
                mapOf("event" to "PIECE_CANCEL", "seg_id" to pieceMsg.segId, "sn" to pieceMsg.sn, "level" to pieceMsg.level)
            )
        }
        // If a header had arrived, clearing downloading sends PIECE_ACK for the bytes received.
        downloading = false
        remainPackets = 0
    }

    fun sendPieceMsg(msg: DataChannelPieceMsg) {
        uploadMsg = msg
        busy = true
        sendMessage(
            mapOf(
                "event" to "PIECE", "sn" to msg.sn, "seg_id" to msg.segId, "level" to msg.level,
                "size" to msg.dataSize, "attachments" to msg.attachments, "reverse" to msg.reverse
            )
        )
    }

    fun sendSegment(data: ByteArray, segId: String, sn: Long, level: Int, reverse: Boolean) {
        // Ceiling division: a size of 2 × PIECE_SIZE + 1 gives 3 packets, the last holding 1 byte.
        val count = (data.size + PIECE_SIZE - 1) / PIECE_SIZE
        sendPieceMsg(DataChannelPieceMsg(sn, segId, level, data.size, count, reverse))
        val pieces = (0 until count).map {
            // Each buffer is a view of data; appendData copies the bytes when it sends them.
            ByteBuffer.wrap(data, it * PIECE_SIZE, minOf(PIECE_SIZE, data.size - it * PIECE_SIZE))
        }
        // Reverse sends packets from last to first, so the short tail packet goes out first.
        appendBuffers(if (reverse) pieces.reversed() else pieces)
        endStream()
    }

    fun appendData(data: ByteBuffer) {
        val bytes = ByteArray(data.remaining())
        // duplicate leaves the caller's buffer position unchanged.
        data.duplicate().get(bytes)
        peerChannel.send(bytes)
    }

    fun appendBuffers(buffers: List<ByteBuffer>) = buffers.forEach { appendData(it) }

    fun endStream() {
        busy = false
    }

    fun handleAbort(reason: String) {
        // Without a header ever sent there is nothing to abort.
        val msg = uploadMsg ?: return
        sendMessage(mapOf("event" to "PIECE_ABORT", "sn" to msg.sn, "seg_id" to msg.segId, "level" to msg.level, "reason" to reason))
    }

    fun sendNotFound(segId: String?, sn: Long, level: Int) {
        val msg = mutableMapOf<String, Any>("event" to "PIECE_NOT_FOUND", "sn" to sn, "level" to level)
        segId?.let { msg["seg_id"] = it }
        sendMessage(msg)
    }

    fun close(fatal: Boolean) {
        connected = false
        closeRequested = false
        ready = false
        // Writing the property runs its setter, so a PIECE_ACK may go out before the channel is
        // closed below.
        if (downloading) {
            downloading = false
            msgListener?.onDataChannelDownloadError(this, pieceMsg.segId, requestedSn, pieceMsg.level)
        }
        msgListener?.onDataChannelDisconnect(this)
        MainHandler.getMainHandler().removeCallbacks(timeoutTask)
        // The PeerChannel may report its own close back through onClose, which now sees connected
        // and closeRequested both false and does nothing.
        peerChannel.close()
        listener?.onClose(this, fatal)
        // A later close still reaches msgListener, but no longer listener.
        listener = null
    }

    override fun onSignal(data: JsonObject) {
        listener?.onSignal(this, data)
    }

    override fun onOpen() {
        connected = true
        ready = true
        // The open timer must not close a channel that did open.
        MainHandler.getMainHandler().removeCallbacks(timeoutTask)
        listener?.onOpen(this)
    }

    /**
     * The remote hung up, also after this side asked it to with CLOSE.
     */
    override fun onClose() {
        // Acts only once: after close both flags are false, so a repeated hang-up is ignored.
        if (connected || closeRequested) close(false)
    }

    override fun onBinary(data: ByteBuffer) {
        lastDataTime = System.currentTimeMillis()
        // Packets count only during a download, after its header, while packets remain.
        if (!downloading || !headerReceived || remainPackets <= 0) return
        packetsReceived++
        remainPackets--
        bytesDownloaded += data.remaining()
        handler?.onPieceData(pieceMsg, packetsReceived, data)
        // With attachments = 3, the third packet brings remainPackets to 0, and clearing
        // downloading sends PIECE_ACK with the total bytes.
        if (remainPackets == 0) downloading = false
    }

    override fun onMessage(text: String) {
        lastDataTime = System.currentTimeMillis()
        val json = JsonUtils.parseJsonObject(text)
        // Text with no event field is ignored.
        val event = JsonUtils.getString(json, "event") ?: return
        val sn = JsonUtils.getLong(json, "sn")
        val level = JsonUtils.getInt(json, "level")
        val segId = JsonUtils.getString(json, "seg_id")
        val ml = msgListener
        when (event) {
            "HAVE" -> ml?.onDataChannelHave(
                this, sn, segId ?: "", level, JsonUtils.getBoolean(json, "reverse"), JsonUtils.getBoolean(json, "complete")
            )
            "LOST" -> ml?.onDataChannelLost(this, sn, segId, level)
            "REQUEST" -> ml?.onDataChannelRequest(
                this, segId, sn, level, JsonUtils.getBoolean(json, "urgent"), JsonUtils.getBoolean(json, "reverse")
            ) ?: sendNotFound(segId, sn, level)
            "PIECE" -> if (downloading && sn == requestedSn) {
                // A header is taken only for the sn this side asked for; its attachment count sets
                // how many packets onBinary will accept.
                pieceMsg = DataChannelPieceMsg(
                    sn, segId ?: "", level, JsonUtils.getInt(json, "size"),
                    JsonUtils.getInt(json, "attachments"), JsonUtils.getBoolean(json, "reverse")
                )
                headerReceived = true
                remainPackets = pieceMsg.attachments
                packetsReceived = 0
                // Counters restart here, so speed and the PIECE_ACK size cover only this piece.
                bytesDownloaded = 0
                downloadStart = System.currentTimeMillis()
                ml?.onDataChannelPiece(this, pieceMsg)
            }
            "PIECE_ACK" -> ml?.onDataChannelPieceAck(this, segId ?: "", sn, 0, JsonUtils.getInt(json, "size"), level)
            "PIECE_ABORT" -> if (downloading && sn == requestedSn) {
                // Clearing downloading first sends PIECE_ACK for the bytes so far; msgListener
                // then learns how many packets came.
                downloading = false
                ml?.onDataChannelPieceAbort(this, sn, segId ?: "", packetsReceived, JsonUtils.getString(json, "reason"))
            }
            "PIECE_CANCEL" -> ml?.onDataChannelPieceCancel(this, segId ?: "", sn, level)
            "PIECE_NOT_FOUND" -> if (downloading && sn == requestedSn) {
                // Without a received header, clearing downloading sends no PIECE_ACK.
                downloading = false
                ml?.onDataChannelPieceNotFound(this, segId, sn, level)
            }
            "STATS" -> {
                statsReports++
                lastStatsTime = System.currentTimeMillis()
            }
            "CLOSE" -> close(JsonUtils.getBoolean(json, "fatal"))
            "METADATA" -> {
                isServer = JsonUtils.getBoolean(json, "server")
                // The remote peer's count is read before listener gets the same message.
                canRequestPeers = JsonUtils.getInt(json, "peers") > 1
                listener?.onMessage(this, event, json)
            }
            else -> listener?.onMessage(this, event, json)
        }
    }

    companion object {
        /**
         * 20 s for the channel to open before timeoutTask closes it.
         */
        const val OPEN_TIMEOUT = 20_000L
    }
}
