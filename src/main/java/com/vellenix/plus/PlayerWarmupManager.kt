/*
 * Thin facade over the preloaded player store: preload a URL, later claim the player only if its
 * URL matches, check whether a URL is warm, and release.
 */
package com.vellenix.plus

import android.content.Context

import androidx.media3.exoplayer.ExoPlayer

object PlayerWarmupManager {

    fun preload(context: Context, url: String, startPositionMs: Long = 0L, subtitlesEnabled: Boolean = false) {
        PreloadedPlayerStore.preload(context, url = url, startPositionMs = startPositionMs)
    }

    /**
     * A null URL becomes an empty string before the store lookup.
     */
    fun takePlayerIfMatches(url: String?): ExoPlayer? = PreloadedPlayerStore.takePlayerIfMatches(url.orEmpty())

    fun hasWarmUrl(url: String?): Boolean = PreloadedPlayerStore.hasWarmUrl(url.orEmpty())

    fun release() {
        PreloadedPlayerStore.release()
    }
}
