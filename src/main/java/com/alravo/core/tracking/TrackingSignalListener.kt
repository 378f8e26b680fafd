package com.alravo.core.tracking

import com.google.gson.JsonObject
import com.alravo.core.signaling.SignalListener
import com.alravo.core.utils.JsonUtils

internal class TrackingSignalListener(private val tracker: PeerTracker) : SignalListener {

    private companion object Notifier {

        private fun notifyServerDisconnected(tracker: PeerTracker) {
            tracker.statisticsListener?.onServerConnected(false)
        }

        private fun notifyServerConnected(tracker: PeerTracker) {
            tracker.statisticsListener?.onServerConnected(true)
        }
    }

    override fun onClose() {
        PeerTracker.mainHandler.post { notifyServerDisconnected(tracker) }
    }

    override fun onMessage(message: JsonObject, signalingName: String?) {
        val action = JsonUtils.getString(message, "action")
        val fromPeerId = JsonUtils.getString(message, "from_peer_id")
            ?: JsonUtils.getString(message, "from")
            ?: return

        when (action) {
            "signal" ->
                tracker.handleSignal(
                    fromPeerId,
                    message.getAsJsonObject("data"),
                    null,
                    signalingName
                )

            "reject" ->
                tracker.rejectPeer(
                    fromPeerId,
                    JsonUtils.getString(message, "reason"),
                    JsonUtils.getBoolean(message, "fatal")
                )
        }
    }

    override fun onOpen() {
        tracker.started = true
        PeerTracker.mainHandler.post { notifyServerConnected(tracker) }
        tracker.connectQueuedPeers()
    }
}
