/*
 * Stand-in for the native WebRTC stack (libdc), which no served package gives here. It is not
 * WebRTC: it pairs two PeerConnections of this JVM once each holds the other's description and
 * one of its candidates, as carried by the project's own signaling, and then delivers the data
 * channels' text and binary messages between them in order. Two connections that never
 * exchanged descriptions and candidates never connect.
 */
package com.galvilor.libdc

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * This imitates a WebRTC peer connection inside one JVM, unlike real WebRTC, which reaches its
 * peer over the network. A PeerConnection finds its peer in a process-wide registry, keyed by the
 * port in the remote candidate and checked against the fingerprint in the remote description. The
 * iceServers list is never read. No ICE gathering or network traffic takes place.
 */
enum class ReliabilityType { RELIABLE, REXMIT, TIMED }

class Reliability(val type: ReliabilityType, val unordered: Boolean, val rexmit: Long)

class DataChannelInit(
    val reliability: Reliability,
    val negotiated: Boolean,
    val id: Int?,
    val protocol: String
)

class PeerConnection(val iceServers: List<String>) {
    enum class State { NEW, CONNECTING, CONNECTED, CLOSED }

    var onLocalDescription: ((sdp: String, type: String) -> Unit)? = null
    var onLocalCandidate: ((candidate: String, mid: String) -> Unit)? = null
    var onStateChange: ((State) -> Unit)? = null
    var onDataChannel: ((DataChannel) -> Unit)? = null

    @Volatile
    var state = State.NEW
        private set

    private val fingerprint = UUID.randomUUID().toString()
    private val port = nextPort.incrementAndGet()
    private val channels = CopyOnWriteArrayList<DataChannel>()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "libdc-$port").apply { isDaemon = true }
    }
    private var remoteFingerprint: String? = null
    private var remoteCandidatePort = 0
    private var remote: PeerConnection? = null

    init {
        byPort[port] = this
    }

    /**
     * The first channel makes this side the offerer: its description and candidate follow.
     */
    fun createDataChannel(label: String, init: DataChannelInit): DataChannel {
        // Only init.protocol is used here. Reliability, negotiated and id are ignored, so every
        // channel delivers in order without loss. Every channel is also announced to the answering
        // side, even a negotiated one. In WebRTC, a negotiated channel raises no data-channel
        // event on the remote side.
        val channel = DataChannel(this, label, init.protocol)
        channels.add(channel)
        if (channels.size == 1 && remoteFingerprint == null) describe("offer")
        return channel
    }

    @Synchronized
    fun setRemoteDescription(sdp: String, type: String) {
        remoteFingerprint = Regex("a=fingerprint:(\\S+)").find(sdp)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("no fingerprint in description")
        if (type == "offer") describe("answer")
        tryConnect()
    }

    @Synchronized
    fun addRemoteCandidate(candidate: String, mid: String) {
        val parts = candidate.removePrefix("a=").split(" ")
        remoteCandidatePort = parts.getOrNull(5)?.toIntOrNull()
            ?: throw IllegalArgumentException("bad candidate $candidate")
        tryConnect()
    }

    private fun describe(type: String) {
        state = State.CONNECTING
        val sdp = "v=0\r\no=- $port 0 IN IP4 127.0.0.1\r\ns=-\r\n" +
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=fingerprint:$fingerprint\r\n" +
            "a=setup:${if (type == "offer") "actpass" else "active"}\r\na=mid:0\r\n"
        post {
            onLocalDescription?.invoke(sdp, type)
            onLocalCandidate?.invoke("candidate:1 1 UDP 2122260223 127.0.0.1 $port typ host", "0")
        }
    }

    /**
     * Connects when both sides hold each other's description and candidate.
     */
    private fun tryConnect() {
        val peer = byPort[remoteCandidatePort] ?: return
        if (peer.fingerprint != remoteFingerprint) return
        synchronized(lock) {
            if (remote != null || peer.remote != null) return
            if (peer.remoteFingerprint != fingerprint || peer.remoteCandidatePort != port) return
            remote = peer
            peer.remote = this
        }
        linked()
        peer.linked()
    }

    private fun linked() {
        state = State.CONNECTED
        post {
            onStateChange?.invoke(State.CONNECTED)
            // The offerer's channels appear on the answering side.
            remote?.channels?.filter { it.remoteChannel == null }?.forEach { theirs ->
                val mine = DataChannel(this, theirs.label, theirs.protocol)
                channels.add(mine)
                mine.remoteChannel = theirs
                theirs.remoteChannel = mine
                onDataChannel?.invoke(mine)
                mine.opened()
                theirs.connection.post { theirs.opened() }
            }
        }
    }

    internal fun post(task: () -> Unit) {
        if (!executor.isShutdown) executor.execute(task)
    }

    fun close() {
        if (state == State.CLOSED) return
        state = State.CLOSED
        byPort.remove(port)
        channels.forEach { it.close() }
        post {
            onStateChange?.invoke(State.CLOSED)
            executor.shutdown()
        }
        remote?.close()
    }

    companion object {
        private val lock = Any()
        private val nextPort = AtomicInteger(50000)
        private val byPort = ConcurrentHashMap<Int, PeerConnection>()
    }
}

class DataChannel internal constructor(
    internal val connection: PeerConnection,
    val label: String,
    val protocol: String
) {
    var onOpen: (() -> Unit)? = null
    var onClosed: (() -> Unit)? = null
    var onMessage: ((String) -> Unit)? = null
    var onBinary: ((ByteArray) -> Unit)? = null

    @Volatile
    internal var remoteChannel: DataChannel? = null

    @Volatile
    var isOpen = false
        private set

    internal fun opened() {
        isOpen = true
        onOpen?.invoke()
    }

    fun send(text: String): Boolean {
        val peer = remoteChannel?.takeIf { isOpen } ?: return false
        peer.connection.post { peer.onMessage?.invoke(text) }
        return true
    }

    fun send(data: ByteArray): Boolean {
        val peer = remoteChannel?.takeIf { isOpen } ?: return false
        val copy = data.copyOf()
        peer.connection.post { peer.onBinary?.invoke(copy) }
        return true
    }

    fun close() {
        val wasOpen = isOpen
        isOpen = false
        val peer = remoteChannel
        remoteChannel = null
        if (wasOpen) connection.post { onClosed?.invoke() }
        if (peer != null && peer.remoteChannel === this) peer.close()
    }
}
