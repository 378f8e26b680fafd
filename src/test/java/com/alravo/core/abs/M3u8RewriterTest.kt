/*
 * Checks the playlist rewriter's two outcomes. A playlist with absolute segment URLs comes back
 * with each URL cut to its path and query, plus a _ProxyOrigin_ parameter holding the URL-encoded
 * scheme, host and port, and with a start-offset tag inserted after the media-sequence line. A
 * relative playlist with a null offset is returned as the very same array. A bare
 * PlaylistInterceptor passes playlists through and reports no URL as a segment or a bypass.
 */
package com.alravo.core.abs

import com.alravo.core.abs.m3u8.M3u8Rewriter
import org.junit.Assert.*
import org.junit.Test

class M3u8RewriterTest {
    @Test
    fun absoluteUrlsGoThroughTheProxyAndTheOffsetFollowsTheMediaSequence() {
        val playlist = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n#EXTINF:4.0,\nhttp://cdn.test:8080/v/a.ts?k=1\n" +
            "#EXTINF:4.0,\nhttps://cdn.test/v/b.ts\n"
        // Worked case: a.ts already has ?k=1, so the origin is joined with &, while b.ts has no
        // query and gets ?; the 12.5 offset appears as TIME-OFFSET=12.5.
        assertEquals(
            "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-START:TIME-OFFSET=12.5\n#EXTINF:4.0,\n" +
                "/v/a.ts?k=1&_ProxyOrigin_=http%3A%2F%2Fcdn.test%3A8080\n#EXTINF:4.0,\n" +
                "/v/b.ts?_ProxyOrigin_=https%3A%2F%2Fcdn.test\n",
            String(M3u8Rewriter.rewritePlaylist(playlist.toByteArray(), 12.5))
        )
    }

    @Test
    fun relativePlaylistAndInterceptorDefaultsPassThrough() {
        val playlist = "#EXTM3U\n#EXTINF:4.0,\na.ts\n".toByteArray()
        assertSame(playlist, M3u8Rewriter.rewritePlaylist(playlist, null))
        val interceptor = PlaylistInterceptor()
        assertSame(playlist, interceptor.interceptPlaylist(playlist, "http://cdn.test/a.m3u8"))
        assertFalse(interceptor.isMediaSegment("http://cdn.test/a.ts"))
        assertFalse(interceptor.shouldBypassSegment("http://cdn.test/a.ts"))
    }
}
