package com.alravo.core.p2p

import com.galvilor.libdc.PeerConnection
import com.galvilor.libdc.createDataChannel
import com.google.gson.JsonObject
import com.alravo.core.utils.JsonUtils
import java.nio.ByteBuffer

/**
 * What a PeerChannel reports: signals to carry to the remote peer, and the data channel's life.
 */
interface PeerChannelListener {
    fun onSignal(data: JsonObject)
    fun onOpen()
    fun onMessage(text: String)
    fun onBinary(data: ByteBuffer)
    fun onClose()
}

/**
 * A connection to one remote peer over a libdc PeerConnection, with one data channel. Signals
 * are {"type": "offer"|"answer", "sdp": ...} or {"candidate": IceCandidate}.
 */
class PeerChannel(
    val id: String,
    val initiator: Boolean,
    @Volatile var listener: PeerChannelListener?,
    iceServers: List<IceServer>
) {
    private val connection = PeerConnection(iceServers.mapNotNull { it.url })
    private var channel: com.galvilor.libdc.DataChannel? = null

    init {
        connection.onLocalDescription = { sdp, type ->
            listener?.onSignal(JsonObject().apply {
                addProperty("type", type)
                addProperty("sdp", sdp)
            })
        }
        connection.onLocalCandidate = { candidate, mid ->
            listener?.onSignal(JsonObject().apply {
                add("candidate", JsonUtils.toJsonObject(IceCandidate(candidate, 0, mid)))
            })
        }
        connection.onDataChannel = { attach(it) }
    }

    /**
     * The initiating side makes the data channel, which starts the offer.
     */
    fun connect() {
        attach(connection.createDataChannel(id))
    }

    fun signal(data: JsonObject) {
        val candidate = data.getAsJsonObject("candidate")
        if (candidate != null) {
            connection.addRemoteCandidate(
                JsonUtils.getString(candidate, "candidate") ?: return,
                JsonUtils.getString(candidate, "mid") ?: "0"
            )
        } else {
            connection.setRemoteDescription(
                JsonUtils.getString(data, "sdp") ?: return,
                JsonUtils.getString(data, "type") ?: return
            )
        }
    }

    private fun attach(dc: com.galvilor.libdc.DataChannel) {
        channel = dc
        dc.onOpen = { listener?.onOpen() }
        dc.onMessage = { listener?.onMessage(it) }
        dc.onBinary = { listener?.onBinary(ByteBuffer.wrap(it)) }
        dc.onClosed = { listener?.onClose() }
    }

    fun send(text: String): Boolean = channel?.send(text) ?: false

    fun send(data: ByteArray): Boolean = channel?.send(data) ?: false

    fun close() {
        channel?.close()
        connection.close()
    }
}
