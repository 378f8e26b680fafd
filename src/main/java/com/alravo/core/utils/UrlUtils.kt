/*
 * Gives a URL's origin as scheme and host, adding the port only when the URL names one.
 */
package com.alravo.core.utils

import java.net.URL

object UrlUtils {
    /**
     * scheme://host[:port] of the URL.
     */
    @JvmStatic
    fun getOrigin(url: URL): String =
        if (url.port == -1) "${url.protocol}://${url.host}" else "${url.protocol}://${url.host}:${url.port}"
}
