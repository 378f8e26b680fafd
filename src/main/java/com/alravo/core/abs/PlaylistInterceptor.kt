package com.alravo.core.abs

/**
 * 播放列表拦截器
 * <p>
 * PlaylistInterceptor is an open class for intercepting and modifying playlist data,
 * such as M3U8 playlists. Subclasses override its methods to customize how playlists
 * and segment URLs are handled.
 * </p>
 */
open class PlaylistInterceptor {

    /**
     * Intercepts and potentially modifies the playlist data.
     *
     * Subclasses can override this method to modify the raw playlist data.
     * The default implementation returns it unchanged.
     *
     * @param text The original byte data of the playlist.
     * @param url The URL of the playlist.
     * @return The possibly modified playlist data.
     */
    open fun interceptPlaylist(text: ByteArray, url: String): ByteArray {
        // Returning the same array means the default makes no copy.
        return text
    }

    /**
     * Determines whether the given URL is a media segment.
     *
     * @param url The URL to check.
     * @return True if the URL is a media segment, false otherwise. The default is false.
     */
    open fun isMediaSegment(url: String): Boolean {
        // With the default false, no URL is treated as a media segment.
        return false
    }

    /**
     * Indicates whether the segment at the given URL should be bypassed.
     *
     * @param url The URL to check.
     * @return True if the segment should be bypassed, false otherwise. The default is false.
     */
    open fun shouldBypassSegment(url: String): Boolean {
        // Subclasses that never override this bypass no segment.
        return false
    }
}
