/*
 * Posts a percentage to the game screen's bar and label on the main handler, ignoring it after
 * destruction.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class SupportReadyProgressAction(
    private val activity: NativeGameActivity
) : Lambda<Unit>(1), Function1<Int, Unit> {

    override fun invoke(p: Int) {
        activity.main.post {
            if (!activity.destroyed) {
                activity.progress.isIndeterminate = false
                activity.progress.progress = p.coerceIn(0, 100)
                // Only the bar is clamped; the label shows the raw value, e.g. 120 gives "120%".
                activity.percentView.text = "$p%"
            }
        }
    }
}
