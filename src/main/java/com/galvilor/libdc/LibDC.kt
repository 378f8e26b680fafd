/*
 * Lets createDataChannel be called without init by substituting a RELIABLE DataChannelInit.
 */
package com.galvilor.libdc

fun PeerConnection.createDataChannel(
    label: String,
    init: DataChannelInit? = null
) = createDataChannel(label,
    init ?: DataChannelInit(
        Reliability(ReliabilityType.RELIABLE, false, 0L),
        false, null, ""))
