/*
 * Rewrites an M3U8 playlist line by line. It can insert a start-time tag after the media-sequence
 * tag, and it turns each absolute segment URL into its path and query, with the origin carried in
 * a _ProxyOrigin_ parameter. A playlist that needs neither change may come back as the very same
 * input array.
 */
package com.alravo.core.abs.m3u8

import com.alravo.core.utils.LineReader
import com.alravo.core.utils.UrlUtils
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayDeque
import java.util.Locale

internal object M3u8Rewriter {

    @Throws(IOException::class)
    fun rewritePlaylist(
        m3u8: ByteArray,
        timeOffset: Double?
    ): ByteArray {
        val newM3u8 = ByteArrayInputStream(m3u8)
        val br = BufferedReader(InputStreamReader(newM3u8))

        val lineReader = LineReader(ArrayDeque(), br)

        var urlChanged = false // 标志变量，表示 URL 是否有变化
        val resultString = StringBuilder()

        while (lineReader.hasNextLine()) {
            var str = lineReader.nextLine()
            // With a timeOffset of 12.5, "#EXT-X-MEDIA-SEQUENCE:7" is followed in the output by a
            // new line "#EXT-X-START:TIME-OFFSET=12.5".
            if (timeOffset != null && str.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                str += "\n#EXT-X-START:TIME-OFFSET=$timeOffset"
            } else if (!str.startsWith("#")) {
                if (str.startsWith("http")) {
                    val url = URL(str.trim { it <= ' ' })
                    val originUrl = UrlUtils.getOrigin(url)
                    val encodedOrigin = URLEncoder.encode(originUrl, "UTF-8")
                    str = if (url.query != null) {  // 检查查询参数是否存在
                        String.format(
                            Locale.ENGLISH,
                            "%s?%s&_ProxyOrigin_=%s",
                            url.path,
                            url.query,
                            encodedOrigin
                        )
                    } else {
                        String.format(
                            Locale.ENGLISH,
                            "%s?_ProxyOrigin_=%s",
                            url.path,
                            encodedOrigin
                        )
                    }
                    urlChanged = true // 发生替换，标志变量设置为 true
                } else {
                    // Any other non-tag line, blank ones included, stops the rewrite and returns
                    // the input array unchanged, but only if no URL was rewritten before it and no
                    // timeOffset was given.
                    if (!urlChanged && timeOffset == null) {
                        return m3u8
                    }
                }
            }

            // 添加当前行到结果字符串，并添加换行符
            resultString.append(str).append("\n")
        }

        val newStr = resultString.toString()

        // The output is encoded as UTF-8, and every line ends with a newline, the last one
        // included.
        return newStr.toByteArray()
    }

}
