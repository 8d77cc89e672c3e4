/*
 * Forwards download progress to the game screen by posting UI updates to the main handler, which
 * are skipped once the activity is destroyed.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class RomPreparedProgressAction(
    private val activity: NativeGameActivity
) : Lambda<Unit>(1), Function1<RetroRomCache.DownloadProgress, Unit> {

    override fun invoke(p: RetroRomCache.DownloadProgress) {
        activity.main.post {
            if (activity.destroyed) return@post
            // A non-positive total means the size is unknown, so the bar turns indeterminate and
            // the label reads "Baixando..."; the percent is clamped, e.g. 130 shows 100%.
            activity.progress.isIndeterminate = p.total <= 0L
            activity.progress.progress = p.percent.coerceIn(0, 100)
            activity.percentView.text = if (p.total > 0L) "${p.percent.coerceIn(0, 100)}%" else "Baixando..."
        }
    }
}
