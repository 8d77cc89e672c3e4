/*
 * Forwards ROM download progress to the emulator activity's views by posting to emulator.main. It
 * skips the update if the activity is destroyed by the time it runs.
 */
package com.vellenix.plus

private class RomDownloadProgressHandler(private val emulator: RetroEmulatorActivity) : (RetroRomCache.DownloadProgress) -> Unit {
    override fun invoke(progress: RetroRomCache.DownloadProgress) {
        emulator.main.post {
            if (emulator.destroyed) return@post
            // When total is zero or less, the bar turns indeterminate and the label reads
            // "Baixando...". Otherwise a percent of 130 would show as 100%.
            emulator.progress.isIndeterminate = progress.total <= 0L
            emulator.progress.progress = progress.percent.coerceIn(0, 100)
            emulator.percentView.text = if (progress.total > 0L) "${progress.percent.coerceIn(0, 100)}%" else "Baixando..."
        }
    }
}
