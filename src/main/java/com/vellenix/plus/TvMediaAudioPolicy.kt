/*
 * Keeps one lazily built AudioAttributes for movie media and applies it, together with the audio
 * focus and becoming-noisy flags, to a given ExoPlayer.
 */
package com.vellenix.plus

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

/**
 * Shared ExoPlayer audio attributes and audio focus / becoming-noisy handling
 * for TV playback surfaces.
 */
internal object TvMediaAudioPolicy {
    private val mediaAttributes: AudioAttributes by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
    }

    fun attributes(): AudioAttributes = mediaAttributes

    /**
     * handleBecomingNoisy defaults to handleAudioFocus, and a null player makes this a no-op. Each
     * setter has its own runCatching, so a failure setting the attributes still lets the noisy
     * flag be applied.
     */
    fun configure(
        player: ExoPlayer?,
        handleAudioFocus: Boolean,
        handleBecomingNoisy: Boolean = handleAudioFocus
    ) {
        if (player == null) return
        runCatching {
            player.setAudioAttributes(mediaAttributes, handleAudioFocus)
        }
        runCatching { player.setHandleAudioBecomingNoisy(handleBecomingNoisy) }
    }
}
