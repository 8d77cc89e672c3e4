/*
 * Launches NativeGameActivity for a prepared local ROM. It passes the ROM's absolute path, title
 * and platform, plus the catalog's platform slug, as extras and requests fullscreen.
 */
package com.vellenix.plus

import android.content.Intent

internal class ManualRomOpenAction(
    private val activity: RetroCatalogActivity,
    private val prepared: RetroRomCache.PreparedRom
) : () -> Unit {
    override fun invoke() {
        activity.launchedPlayer = true
        val intent = Intent(activity, NativeGameActivity::class.java).apply {
            putExtra("local_rom_file", prepared.file.absolutePath)
            putExtra("remote_rom_title", prepared.title)
            putExtra("remote_rom_platform", prepared.platform)
            putExtra("remote_rom_platform_slug", activity.platformSlug)
            putExtra("force_game_fullscreen", true)
        }
        activity.startActivity(intent)
        // startActivity only queues the launch, so the download state and loading UI are reset
        // while the player opens.
        activity.activeDownloadSlug = ""
        activity.hideDownloadProgress()
        activity.setLoading(false, "Abrindo ROM local")
    }
}
