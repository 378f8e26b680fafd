/*
 * Identifies an upload by segment id, sn and level; the volatile canceled flag is visible across
 * threads.
 */
package com.alravo.core.p2p

data class UploadInterrupter(
    val currentSegId: String?, val sn: Long, val level: Int,
    @Volatile
    var canceled: Boolean
)
