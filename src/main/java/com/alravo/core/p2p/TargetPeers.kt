/*
 * A forward and a reverse peer slot; it counts as empty only when both are null.
 */
package com.alravo.core.p2p

data class TargetPeers(var forwardPeer: DataChannel?, var reversePeer: DataChannel?) {
    fun isEmpty(): Boolean {
        return forwardPeer == null && reversePeer == null
    }
}
