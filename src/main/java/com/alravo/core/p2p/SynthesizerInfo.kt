/*
 * Three integer figures (speed, http, p2p), compared by value.
 */
package com.alravo.core.p2p

data class SynthesizerInfo(val speed: Int, val http: Int, val p2p: Int)
