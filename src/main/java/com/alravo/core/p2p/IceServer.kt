/*
 * Describes an ICE server by URL, with optional host, port and credentials.
 */
package com.alravo.core.p2p

data class IceServer(
    val url: String?,
    val hostname: String? = null,
    val port: Short? = 0,
    val username: String? = null,
    val password: String? = null
)
