/*
 * Holds one ICE candidate string together with its SDP m-line index and media id.
 */
package com.alravo.core.p2p

data class IceCandidate(
    val candidate: String,
    val sdpMLineIndex: Int,
    val mid: String,
) {
    override fun toString(): String {
        return "ICECandidate(candidate=$candidate, sdpMLineIndex=$sdpMLineIndex, mid=$mid)"
    }
}
