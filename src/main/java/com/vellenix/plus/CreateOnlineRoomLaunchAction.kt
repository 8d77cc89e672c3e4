/*
 * Launches NativeGameActivity with netplay extras once an online room is ready. It then schedules
 * CreateOnlineRoomDelayedAction to clear the download state 600 ms later.
 */
package com.vellenix.plus

import android.content.Intent
import org.json.JSONObject

internal class CreateOnlineRoomLaunchAction(
    private val activity: TFB28,
    private val game: TFB28.RemoteGame,
    private val onlineGame: JSONObject,
    private val fullSlug: String,
    private val roomId: String,
    private val token: String,
    private val player: Int,
    private val host: String,
    private val port: Int,
    private val maxPlayers: Int,
    private val downloadUrl: String,
    private val fullTitle: String,
    private val fullPlatform: String,
    private val detail: TFB28.RemoteGameDetail
) : () -> Unit {
    override fun invoke() {
        // Progress is shown at 100 only if this game is still the active download.
        if (activity.activeDownloadSlug == game.slug) activity.showDownloadProgress(100, "Sala online pronta")
        activity.launchedPlayer = true
        activity.startActivity(Intent(activity, NativeGameActivity::class.java).apply {
            // Each ROM field prefers the online-game JSON value and falls back to the full-game
            // value when that value is blank; optString gives an empty string for a missing key,
            // so a missing key also falls back.
            putExtra("remote_rom_url", onlineGame.optString("rom_url").ifBlank { downloadUrl })
            putExtra("remote_rom_title", onlineGame.optString("title").ifBlank { fullTitle })
            putExtra("remote_rom_platform", onlineGame.optString("platform").ifBlank { fullPlatform })
            putExtra("remote_rom_slug", fullSlug)
            putExtra("remote_rom_platform_slug", activity.platformSlug)
            // The cover falls back twice: the online cover first, then detail.cover, then
            // game.cover.
            putExtra("remote_cover_image", onlineGame.optString("cover_image").ifBlank { detail.cover.ifBlank { game.cover } })
            putExtra("force_game_fullscreen", true)
            putExtra("netplay_enabled", true)
            putExtra("netplay_room_id", roomId)
            putExtra("netplay_token", token)
            putExtra("netplay_player", player)
            putExtra("netplay_host", host)
            putExtra("netplay_port", port)
            putExtra("netplay_max_players", maxPlayers)
        })
        // The delayed action re-checks the active slug, because it may change during the 600 ms.
        activity.postCatalogUiDelayed(600L, CreateOnlineRoomDelayedAction(activity, game))
    }
}
