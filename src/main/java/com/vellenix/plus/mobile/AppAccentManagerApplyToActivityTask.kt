/*
 * Fetches a remote palette on the calling thread and stores it, then posts to the main thread to
 * apply it alongside the palette read before the fetch. A null fetch result ends the task with
 * nothing saved or applied.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.os.Handler
import android.os.Looper

internal class AppAccentManagerApplyToActivityTask(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        val oldPalette = AppAccentManager.getPalette(activity)
        val newPalette = AppAccentManager.fetchRemotePalette() ?: return
        AppAccentManager.savePalette(activity, newPalette)

        Handler(Looper.getMainLooper()).post {
            AppAccentManager.applyNow(activity, newPalette, oldPalette)
        }
    }
}
