/*
 * Launches NativeGameActivity on a prepared local ROM, then clears the manual-import progress and
 * status.
 */
package com.vellenix.plus

import android.content.Intent

internal class ManualRomImportSuccess(
    private val activity: TFB28,
    private val prepared: RetroRomCache.PreparedRom
) : () -> Unit {
    override fun invoke() {
        // Full progress is shown only while activeDownloadSlug still holds the manual-import
        // marker.
        if (activity.activeDownloadSlug == "__manual__") {
            activity.showDownloadProgress(100, "Abrindo ROM local")
        }
        activity.launchedPlayer = true
        activity.startActivity(
            Intent(activity, NativeGameActivity::class.java).apply {
                // The absolute path, title and platform are passed as extras, and
                // force_game_fullscreen is always true.
                putExtra("local_rom_file", prepared.file.absolutePath)
                putExtra("remote_rom_title", prepared.title)
                putExtra("remote_rom_platform", prepared.platform)
                putExtra("remote_rom_platform_slug", activity.platformSlug)
                putExtra("force_game_fullscreen", true)
            }
        )
        // The download state is reset no matter which slug was checked above.
        activity.activeDownloadSlug = ""
        activity.hideDownloadProgress()
        activity.setLoading(false, "ROM local importada")
        activity.updateSelectedGamePanel()
    }
}
