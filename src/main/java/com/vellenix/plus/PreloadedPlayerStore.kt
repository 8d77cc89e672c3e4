/*
 * Keeps at most one muted, already-prepared ExoPlayer for a single URL, so that a later player
 * screen can take it over with data already buffered. preload builds and prepares the player while
 * holding the object's lock. A listener then flips the ready and preparing flags as the player
 * reports state. takePlayerIfMatches hands the player to the caller and clears the store without
 * releasing it, while release() or a preload for another URL releases it. hasWarmUrl and isReady
 * read the @Volatile fields without taking the lock.
 */
package com.vellenix.plus

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

object PreloadedPlayerStore {
    @Volatile
    private var warmedPlayer: ExoPlayer? = null
    @Volatile
    private var warmedUrl: String = ""
    @Volatile
    private var warmedReady: Boolean = false
    @Volatile
    private var warmedPosition: Long = 0L
    @Volatile
    private var isPreparing: Boolean = false

    fun preload(context: Context, url: String, startPositionMs: Long = 0L, playWhenReady: Boolean = false) {
        if (url.isBlank()) return

        // Low-spec devices, or a failed detection, skip preloading entirely
        val lowSpec = runCatching { TvPerformanceProfiles.detect(context).lowSpec }
            .getOrDefault(true)
        if (lowSpec) {
            // Also drops any player warmed earlier, so a low-spec device never keeps one alive.
            release()
            return
        }

        synchronized(this) {
            // Calling again for the same URL while it is preparing or already held does nothing. A
            // different URL releases the current player first.
            if (isPreparing && warmedUrl == url) return
            if (warmedPlayer != null && warmedUrl == url) return
            releaseLocked()

            // The URL is recorded before the player exists, so hasWarmUrl turns true at once.
            // isReady stays false until warmedPlayer is assigned after prepare.
            isPreparing = true
            warmedReady = false
            warmedUrl = url
            warmedPosition = startPositionMs

            val appContext = context.applicationContext
            val loadControl = TvPlaybackTuner.buildLoadControl(
                context = appContext,
                forVod4k = true
            )

            val trackSelector = TvPlaybackTuner.buildVod4kTrackSelector(appContext)
            val renderersFactory = TvPlaybackTuner.buildRenderersFactory(appContext)
            val dataSourceFactory = PlaybackDataSourceFactory.create(
                context = appContext,
                connectTimeoutMs = 25_000,
                readTimeoutMs = 60_000
            )
            val mediaSourceFactory = TvPlaybackTuner.buildMediaSourceFactory(
                context = appContext,
                dataSourceFactory = dataSourceFactory
            )

            val player = ExoPlayer.Builder(appContext)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setAudioAttributes(TvMediaAudioPolicy.attributes(), false)
                .build()
            player.setHandleAudioBecomingNoisy(false)
            // The player is muted so that warming with playWhenReady = true makes no sound. The
            // false passed above keeps it from managing audio focus.
            player.volume = 0f
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Events from a player that has since been taken or replaced are ignored, so
                    // they cannot change the flags of the current one.
                    if (warmedPlayer !== player) return
                    if (playbackState == Player.STATE_READY) {
                        warmedReady = true
                        isPreparing = false
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (warmedPlayer !== player) return
                    // The player and URL stay stored after an error, so a later preload for the
                    // same URL returns early at the second check.
                    warmedReady = false
                    isPreparing = false
                }
            })

            val mediaBuilder = MediaItem.Builder()
                .setUri(Uri.parse(url))

            detectMime(url)?.let { mime -> mediaBuilder.setMimeType(mime) }

            val mediaItem = mediaBuilder.build()

            try {
                // The position is reset and then moved only for a positive start, so 0 or a
                // negative value plays from the beginning.
                player.setMediaItem(mediaItem, /* resetPosition= */ true)
                if (startPositionMs > 0L) {
                    player.seekTo(startPositionMs)
                }
                player.playWhenReady = playWhenReady
                player.prepare()
                warmedPlayer = player
            } catch (_: Exception) {
                // warmedPlayer is still null at this point, so the new player is released here
                // directly and the fields are then cleared.
                runCatching { player.release() }
                releaseLocked()
            }
        }
    }

    /**
     * This is true even while preparing or after an error. A blank URL never matches.
     */
    fun hasWarmUrl(url: String): Boolean {
        return warmedUrl.isNotBlank() && warmedUrl == url
    }

    fun isReady(url: String): Boolean {
        return warmedUrl == url && warmedReady && warmedPlayer != null
    }

    /**
     * Ownership moves to the caller, who must release the player. It returns null if the URLs
     * differ or no player was stored.
     */
    fun takePlayerIfMatches(url: String): ExoPlayer? {
        synchronized(this) {
            if (warmedUrl != url) return null
            val player = warmedPlayer ?: return null
            warmedPlayer = null
            warmedUrl = ""
            warmedReady = false
            warmedPosition = 0L
            isPreparing = false
            return player
        }
    }

    fun release() {
        synchronized(this) {
            releaseLocked()
        }
    }

    /**
     * The caller must hold the lock. A failing release is swallowed so the fields are always
     * reset.
     */
    private fun releaseLocked() {
        runCatching { warmedPlayer?.release() }
        warmedPlayer = null
        warmedUrl = ""
        warmedReady = false
        warmedPosition = 0L
        isPreparing = false
    }

    /**
     * The first match in this order wins, by substring anywhere in the lowercased URL. For
     * example, "Movie.MKV?t=1" gives video/x-matroska. A null result leaves the MIME type unset on
     * the MediaItem.
     */
    private fun detectMime(url: String): String? {
        val clean = url.lowercase()
        return when {
            clean.contains(".m3u8") -> "application/x-mpegURL"
            clean.contains(".mpd") -> "application/dash+xml"
            clean.contains(".ism") || clean.contains(".isml") -> "application/vnd.ms-sstr+xml"
            clean.contains(".mp4") || clean.contains(".m4v") -> "video/mp4"
            clean.contains(".mkv") -> "video/x-matroska"
            clean.contains(".webm") -> "video/webm"
            clean.contains(".ts") -> "video/mp2t"
            clean.contains(".mov") -> "video/quicktime"
            clean.contains(".avi") -> "video/avi"
            clean.contains(".flv") -> "video/x-flv"
            clean.contains(".3gp") -> "video/3gpp"
            clean.contains(".3g2") -> "video/3gpp2"
            clean.contains(".wmv") -> "video/x-ms-wmv"
            else -> null
        }
    }
}
