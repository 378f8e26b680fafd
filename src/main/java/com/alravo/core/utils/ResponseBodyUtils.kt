package com.alravo.core.utils

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import java.io.Closeable
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset

object ResponseBodyUtils {
    @JvmStatic
    fun decodeBase64(encoded: String): String {
        val decode = Base64.decode(encoded, Base64.DEFAULT)
        return String(decode, Charset.forName("UTF-8"))
    }

    @JvmStatic
    fun normalizeUrl(originUrl: String): String {
        var url = originUrl
        try {
            val u = URL(url)
            url = URL(u.protocol, u.host, u.port, u.path).toString()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        return url
    }

    @JvmStatic
    fun stripQueryString(url: String): String {
        return url.split("\\?".toRegex()).toTypedArray()[0]
    }

    @JvmStatic
    fun isInvalidPort(host: String, port: Int): Boolean {
        if (TextUtils.isEmpty(host)) return true
        return !(port >= 1 && port <= 65535)
    }

    @JvmStatic
    fun extractHost(url: String?): String {
        if (url == null) {
            return ""
        }
        var host: String = url
        if (host.startsWith("wss://")) {
            host = host.replace("wss://", "")
        } else if (host.startsWith("ws://")) {
            host = host.replace("ws://", "")
        }
        if (host.contains("/")) {
            val i = host.indexOf("/")
            host = host.substring(0, i)
        }
        return host
    }

    @JvmStatic
    fun getDiskCacheDir(context: Context, uniqueName: String): File {
        val cachePath: String = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
            || !Environment.isExternalStorageRemovable()
        ) context.externalCacheDir?.path ?: context.cacheDir.path else context.cacheDir.path
        val file = File(cachePath + File.separator + uniqueName)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    @JvmStatic
    fun stackTraceToString(e: Throwable): String {
        val writer: Writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    /**
     * A segment body is valid when it is not empty and not a text page (an error page from the
     * origin, say).
     */
    @JvmStatic
    fun isValidResponse(contentType: String, size: Int): Boolean {
        return size > 0 && !contentType.startsWith("text/")
    }

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (rethrown: RuntimeException) {
                throw rethrown
            } catch (ignored: Exception) {
            }
        }
    }

    @JvmStatic
    fun xorBytes(input: ByteArray?, key: ByteArray): ByteArray? {
        if (input == null) {
            return input
        }
        if (input.isEmpty() || key.isEmpty()) {
            return input
        }
        val output = ByteArray(input.size)
        for (i in input.indices) {
            output[i] = (input[i].toInt() xor key[i % key.size].toInt()).toByte()
        }
        return output
    }
}
