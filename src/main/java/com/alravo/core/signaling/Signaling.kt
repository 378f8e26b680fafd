/*
 * Interfaces for the signaling connection that carries offers, answers and candidates between
 * peers, for its listener, and for a polling transport's listener.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.google.gson.JsonObject

interface Signaling {
    val name: String
    fun connect()
    fun close()
    fun isClosed(): Boolean
    fun isBackupConnected(): Boolean
    fun isOpen(): Boolean
    fun destroy()
    fun reconnect()
    fun sendSignal(remotePeerId: String, data: JsonObject, trackerUsername: String?)
    /**
     * PeerTracker calls this with reason "closed" and fatal true once it is stopped, passing the
     * signal's intermediator as trackerUsername.
     */
    fun sendReject(remotePeerId: String, reason: String?, fatal: Boolean, trackerUsername: String?)
    fun setListener(listener: SignalListener?)
}

interface SignalListener {
    fun onOpen()
    fun onClose()
    fun onMessage(message: JsonObject, signalingName: String?)
}

interface PollingListener {
    fun onOpen(version: Int)
    fun onError(e: Exception?)
    fun onClose()
    fun onMessage(msgs: JsonArray)
}
