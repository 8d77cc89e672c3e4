/*
 * Media3 player listener that drives the shared playback state in SharedPlayerManager. It shows or
 * hides the loading indicator, hides the controller, refreshes EPG data and sends heartbeats as
 * playback starts, pauses or ends. On an error it tries recovery steps in a fixed order: decoder
 * fallback, P2P-to-direct, an alternate live path, TS-to-HLS, then a delayed retry with backoff.
 * Each fallback stores the playback generation in its own marker, so it runs at most once per
 * generation. Delayed work compares its captured generation with playGeneration, so callbacks from
 * an earlier generation do nothing.
 */
package com.vellenix.plus

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.vellenix.plus.SharedPlayerManager.activePlaybackUrl
import com.vellenix.plus.SharedPlayerManager.activePlaybackUsesP2P
import com.vellenix.plus.SharedPlayerManager.activePlayer
import com.vellenix.plus.SharedPlayerManager.activeTrackSelector
import com.vellenix.plus.SharedPlayerManager.getAppContextSafe
import com.vellenix.plus.SharedPlayerManager.attachedView
import com.vellenix.plus.SharedPlayerManager.automaticHlsFallbackAllowed
import com.vellenix.plus.SharedPlayerManager.buildMediaItem
import com.vellenix.plus.SharedPlayerManager.currentName
import com.vellenix.plus.SharedPlayerManager.currentUrl
import com.vellenix.plus.SharedPlayerManager.decoderFallbackGeneration
import com.vellenix.plus.SharedPlayerManager.deviceHlsFallbackGeneration
import com.vellenix.plus.SharedPlayerManager.ensureVideoSurface
import com.vellenix.plus.SharedPlayerManager.fallbackFromP2PToDirect
import com.vellenix.plus.SharedPlayerManager.hardResetPlayerAfterDecoderFailure
import com.vellenix.plus.SharedPlayerManager.hideLoading
import com.vellenix.plus.SharedPlayerManager.lastPlaybackErrorAt
import com.vellenix.plus.SharedPlayerManager.looksLikeDirectLiveTs
import com.vellenix.plus.SharedPlayerManager.mainHandler
import com.vellenix.plus.SharedPlayerManager.playGeneration
import com.vellenix.plus.SharedPlayerManager.prepareWarmForNeighbors
import com.vellenix.plus.SharedPlayerManager.refreshEpgNowAsync
import com.vellenix.plus.SharedPlayerManager.renderedFirstFrameGeneration
import com.vellenix.plus.SharedPlayerManager.scheduleLoadingFailsafe
import com.vellenix.plus.SharedPlayerManager.schedulePlaybackNudge
import com.vellenix.plus.SharedPlayerManager.sendHeartbeat
import com.vellenix.plus.SharedPlayerManager.sendHeartbeatStopped
import com.vellenix.plus.SharedPlayerManager.showLoading
import com.vellenix.plus.SharedPlayerManager.startHeartbeatLoop
import com.vellenix.plus.SharedPlayerManager.surfaceGuardAttemptGeneration
import com.vellenix.plus.SharedPlayerManager.toHlsVariantUrl
import com.vellenix.plus.SharedPlayerManager.xuiPathFallbackGeneration

private class ActiveListener : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                showLoading("buffering")
                // The nudge is tagged with the current generation, so a later play attempt can
                // tell that it is stale.
                schedulePlaybackNudge(playGeneration.get())
            }
            Player.STATE_READY -> {
                hideLoading()
                val v = attachedView
                if (v != null) {
                    // Re-checks the video surface on the attached view each time playback becomes
                    // ready.
                    ensureVideoSurface(v.context, v, false)
                }
                prepareWarmForNeighbors(getAppContextSafe())
                if (currentName.isNotBlank()) refreshEpgNowAsync(currentName)
                // Exceptions from hiding the controller are swallowed, so the heartbeat below is
                // still sent.
                try {
                    attachedView?.hideController()
                } catch (_: Exception) {
                }
                sendHeartbeat()
            }
            Player.STATE_ENDED -> {
                hideLoading()
                sendHeartbeatStopped()
            }
            Player.STATE_IDLE -> {
                // Going idle only arms the loading failsafe for this generation; recovery from
                // errors is handled in onPlayerError.
                scheduleLoadingFailsafe(playGeneration.get())
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            hideLoading()
            startHeartbeatLoop()
            if (currentName.isNotBlank()) refreshEpgNowAsync(currentName)
            sendHeartbeat()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Any pause or stop request ends the heartbeat, whatever the reason.
        if (!playWhenReady) {
            sendHeartbeatStopped()
        }
    }

    override fun onRenderedFirstFrame() {
        // Records that this generation has shown a frame and clears the surface-guard marker by
        // setting it to -1.
        renderedFirstFrameGeneration = playGeneration.get()
        surfaceGuardAttemptGeneration = -1
        hideLoading()
        try {
            attachedView?.hideController()
        } catch (_: Exception) {}
        if (currentName.isNotBlank()) refreshEpgNowAsync(currentName)
        sendHeartbeat()
    }

    override fun onPlayerError(error: PlaybackException) {
        // Uses monotonic elapsed time, so the backoff below is not affected by wall-clock changes.
        val nowMs = SystemClock.elapsedRealtime()
        val gen = playGeneration.get()
        showLoading("reconnect")

        // The decoder fallback runs once per generation. On devices with a fragile codec it posts
        // a hard reset 180 ms later and skips every other step. Otherwise it continues to the
        // steps below with the reduced track selection.
        if (TvPlaybackTuner.isVideoDecoderFailure(error) && decoderFallbackGeneration != gen) {
            decoderFallbackGeneration = gen
            TvPlaybackTuner.applyLiveFullHdFallback(activeTrackSelector, false)
            if (TvDeviceCompat.hasFragileVideoCodec()) {
                mainHandler.postDelayed({ hardResetPlayerAfterDecoderFailure(gen) }, 180L)
                lastPlaybackErrorAt = nowMs
                return
            }
        }

        val player = activePlayer
        // When the P2P-to-direct switch handles the error, it only needs a nudge and a failsafe
        // for this generation.
        if (player != null && fallbackFromP2PToDirect(player, gen)) {
                lastPlaybackErrorAt = nowMs
                schedulePlaybackNudge(gen)
                scheduleLoadingFailsafe(gen)
                return
        }

        val ctx = getAppContextSafe()
        // The alternate path is tried only for direct playback, with a context available, and at
        // most once per generation.
        if (player != null && !activePlaybackUsesP2P && ctx != null && xuiPathFallbackGeneration != gen) {
            val baseUrl = activePlaybackUrl.ifBlank { currentUrl }
            val altUrl = XtreamPlaybackUrlResolver.alternateLivePath(ctx, baseUrl)
            // Skips the switch when the resolver gives nothing or gives back the same URL, since
            // that would just reload the failing source.
            if (altUrl.isNotBlank() && altUrl != baseUrl) {
                // The marker is set before the attempt, so a switch that throws is not tried again
                // in this generation.
                xuiPathFallbackGeneration = gen
                try {
                    player.stop()
                    player.clearMediaItems()
                    player.setMediaItem(buildMediaItem(altUrl), true)
                    activePlaybackUrl = altUrl
                    activePlaybackUsesP2P = false
                    player.playWhenReady = true
                    player.prepare()
                    player.play()
                    schedulePlaybackNudge(gen)
                    scheduleLoadingFailsafe(gen)
                    lastPlaybackErrorAt = nowMs
                    return
                } catch (_: Exception) {
                    // If the switch throws, the base URL is restored and control falls through to
                    // the HLS step.
                    activePlaybackUrl = baseUrl
                }
            }
        }

        // These empty branches skip the HLS switch and fall through to the timed retry.
        if (player == null || activePlaybackUsesP2P || deviceHlsFallbackGeneration == gen) {
            // segue para retry normal
        } else if (!automaticHlsFallbackAllowed(ctx)) {
            // sem fallback automático para HLS; segue para retry normal
        } else {
            val baseUrl = activePlaybackUrl.ifBlank { currentUrl }
            if (looksLikeDirectLiveTs(baseUrl)) {
                val hlsUrl = toHlsVariantUrl(baseUrl)
                // The candidate must differ from the base URL and contain "m3u8" in any letter
                // case before the player is switched to it.
                if (hlsUrl.isNotBlank() && hlsUrl != baseUrl && hlsUrl.lowercase().contains("m3u8")) {
                    deviceHlsFallbackGeneration = gen
                    try {
                        player.stop()
                        player.clearMediaItems()
                        player.setMediaItem(buildMediaItem(hlsUrl, true), true)
                        activePlaybackUrl = hlsUrl
                        activePlaybackUsesP2P = false
                        player.playWhenReady = true
                        player.prepare()
                        player.play()
                        schedulePlaybackNudge(gen)
                        scheduleLoadingFailsafe(gen)
                        lastPlaybackErrorAt = nowMs
                        return
                    } catch (_: Exception) {
                        // If the HLS switch throws, the URL is reset to currentUrl and the timed
                        // retry takes over.
                        activePlaybackUrl = currentUrl
                    }
                }
            }
        }

        val dElapsed = nowMs - lastPlaybackErrorAt
        // Backoff grows when errors cluster. Errors 500 ms apart wait 2500 ms, errors 2000 ms
        // apart wait 1500 ms, and errors 5000 ms apart wait 800 ms.
        val retryDelayMs = when {
            dElapsed < 800L -> 2500L   // erros em sequência rápida → backoff maior
            dElapsed < 3000L -> 1500L  // erro recente → backoff médio
            else -> 800L
        }
        // The timestamp is updated only after the delay is worked out, so the next error measures
        // its gap from this one.
        lastPlaybackErrorAt = nowMs

        // Retry: reprepara o player, trocando o media item se a URL mudou.
        mainHandler.postDelayed({
            // A retry queued for an earlier generation exits without touching the player.
            if (gen != playGeneration.get()) return@postDelayed
            try {
                val p = activePlayer
                if (p != null) {
                    // Prefers the active URL unless it is blank or P2P, then falls back to
                    // currentUrl. If both are blank, the retry is abandoned.
                    val playingUrl = activePlaybackUrl
                        .takeIf { it.isNotBlank() && !activePlaybackUsesP2P }
                        ?: currentUrl.takeIf { it.isNotBlank() }
                        ?: return@postDelayed
                    // Reading the loaded item's URI is wrapped so that any failure counts as an
                    // empty URL, which forces the item to be replaced below.
                    val mediaUrl = runCatching {
                        p.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
                    }.getOrDefault("")
                    // The media item is rebuilt only when none is loaded or it points elsewhere.
                    // Otherwise the same item is just prepared again.
                    if (p.currentMediaItem == null || mediaUrl != playingUrl) {
                        p.stop()
                        p.clearMediaItems()
                        p.setMediaItem(buildMediaItem(playingUrl), true)
                        activePlaybackUrl = playingUrl
                        activePlaybackUsesP2P = false
                    }
                    p.prepare()
                    p.playWhenReady = true
                    p.play()
                }
                if (currentName.isNotBlank()) refreshEpgNowAsync(currentName)
                sendHeartbeat()
            } catch (_: Exception) {
                hideLoading()
            }
        }, retryDelayMs)
    }
}
