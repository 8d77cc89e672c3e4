/*
 * Connects one ExoPlayer to a platform MediaSession. Session callbacks drive the player, and
 * updateState republishes the session state both from the player listener and after each callback.
 * Construction registers the listener, activates the session and publishes a first state. release
 * detaches the listener and frees the session.
 */
package com.vellenix.plus

import android.content.Context
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Compatibilidade de MediaSession por instancia de player.
 *
 * Nao registra MediaButtonReceiver global.
 */
class TvMediaSessionBridge(
    context: Context,
    private val player: ExoPlayer,
    tag: String
) {
    private val session = MediaSession(context.applicationContext, tag).apply {
        @Suppress("DEPRECATION")
        setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
        // Every callback runs its player calls inside runCatching, so a failing player call is
        // dropped and updateState still runs.
        setCallback(object : MediaSession.Callback() {
            override fun onPlay() {
                runCatching {
                    // Playing after the end would otherwise stay at the end, so seeking to zero
                    // restarts it; an idle player must be prepared before it can play.
                    if (player.playbackState == Player.STATE_ENDED) {
                        player.seekTo(0L)
                    }
                    if (player.playbackState == Player.STATE_IDLE) {
                        player.prepare()
                    }
                    player.playWhenReady = true
                    player.play()
                }
                updateState()
            }

            override fun onPause() {
                runCatching {
                    player.playWhenReady = false
                    player.pause()
                }
                updateState()
            }

            // Stop is handled like pause, so media and position are kept and a later play resumes
            // from where it stopped.
            override fun onStop() {
                runCatching {
                    player.playWhenReady = false
                    player.pause()
                }
                updateState()
            }

            override fun onSeekTo(pos: Long) {
                runCatching { player.seekTo(pos.coerceAtLeast(0L)) }
                updateState()
            }

            override fun onRewind() {
                runCatching {
                    // Steps back 10 s, clamped at zero: from 4 000 ms it lands on 0.
                    player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L))
                }
                updateState()
            }

            override fun onFastForward() {
                runCatching {
                    val target = player.currentPosition + 10_000L
                    val duration = player.duration
                    // The target is clamped only to a positive duration: 95 000 ms with a 100 000
                    // ms duration lands on 100 000, and any other duration leaves the target
                    // unclamped.
                    player.seekTo(if (duration > 0L) target.coerceAtMost(duration) else target)
                }
                updateState()
            }
        })
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) = updateState()
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = updateState()
        override fun onIsPlayingChanged(isPlaying: Boolean) = updateState()
    }

    init {
        player.addListener(playerListener)
        session.isActive = true
        updateState()
    }

    /**
     * Buffering and ended are checked first, then isPlaying decides between playing and paused;
     * any exception while reading the player yields STATE_NONE.
     */
    fun updateState() {
        val state = runCatching {
            when {
                player.playbackState == Player.STATE_BUFFERING ->
                    PlaybackState.STATE_BUFFERING
                player.playbackState == Player.STATE_ENDED ->
                    PlaybackState.STATE_STOPPED
                player.isPlaying ->
                    PlaybackState.STATE_PLAYING
                else ->
                    PlaybackState.STATE_PAUSED
            }
        }.getOrDefault(PlaybackState.STATE_NONE)

        val position = runCatching { player.currentPosition.coerceAtLeast(0L) }.getOrDefault(0L)
        // Speed is 1 only while playing, so controllers advance the position from the
        // elapsedRealtime stamp only in that state; the action set is the same in every state.
        val speed = if (state == PlaybackState.STATE_PLAYING) 1f else 0f

        runCatching {
            session.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE or
                            PlaybackState.ACTION_PLAY_PAUSE or
                            PlaybackState.ACTION_STOP or
                            PlaybackState.ACTION_SEEK_TO or
                            PlaybackState.ACTION_FAST_FORWARD or
                            PlaybackState.ACTION_REWIND
                    )
                    .setState(state, position, speed, SystemClock.elapsedRealtime())
                    .build()
            )
        }
    }

    /**
     * Each step is guarded separately so one failure does not skip the rest; the player itself is
     * not released here.
     */
    fun release() {
        runCatching { player.removeListener(playerListener) }
        runCatching { session.isActive = false }
        runCatching { session.release() }
    }
}
