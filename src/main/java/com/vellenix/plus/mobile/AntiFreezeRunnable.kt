/*
 * Watches an ExoPlayer that keeps buffering without moving forward and reloads the current URL at
 * the last read position. Each run samples the player, updates the activity's stall-tracking
 * fields and posts itself again after 2500 ms. The loop shares lastPosMs, lastPosCheckAt and
 * lastPlaybackOkAt with the activity and stops once the activity changes antiFreezeToken.
 */
package com.vellenix.plus.mobile

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class AntiFreezeRunnable(
    private val token: Int,
    private val activity: SeriesPlayerActivity
) : Runnable {

    override fun run() {
        // A runnable whose token no longer matches returns without reposting, so bumping the token
        // ends an older loop.
        if (token != activity.antiFreezeToken) return

        val now = SystemClock.elapsedRealtime()
        val p: ExoPlayer? = activity.player

        // A failed read or a null player gives state 0, which is not STATE_BUFFERING, so no reload
        // follows.
        val stState =
            try {
                p?.playbackState ?: 0
            } catch (_: Exception) {
                0
            }
        val isBuffering =
            stState == Player.STATE_BUFFERING
        val curPos =
            try {
                p?.currentPosition ?: 0L
            } catch (_: Exception) {
                0L
            }
        // Position is sampled at most once per 2500 ms. With lastPosMs 10000, a curPos of 10250
        // leaves lastPlaybackOkAt alone, but 10400 sets it to now.
        if (now - activity.lastPosCheckAt > 2500L) {
            if (curPos > activity.lastPosMs + 300L) activity.lastPlaybackOkAt = now
            activity.lastPosMs = curPos
            activity.lastPosCheckAt = now
        }
        // Travamento: buffering sem avanco de posicao por mais de 12s recarrega a midia atual
        // na posicao em que parou.
        if (isBuffering && now - activity.lastPlaybackOkAt > 12000L) {
            // lastPlaybackOkAt is reset after the reload so the new load gets a full 12 s before
            // it can be reloaded again; if the position read failed earlier, playback restarts at
            // 0.
            try {
                val current = activity.currentPlayingUrl
                activity.player?.stop()
                activity.player?.clearMediaItems()
                val mi = MediaItem.fromUri(Uri.parse(current))
                activity.player?.setMediaItem(mi, curPos)
                activity.player?.prepare()
                activity.player?.playWhenReady = true
                activity.lastPlaybackOkAt = now
            } catch (_: Exception) {}
        }

        // The repost is unconditional, so only the token check at the top ends the loop.
        activity.antiFreezeHandler.postDelayed(this, 2500)
    }
}
