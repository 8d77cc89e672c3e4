/*
 * Closes the cast tutorial by putting the MediaRouteButton back to its saved scale and elevation
 * and removing the overlay from root.
 */
package com.vellenix.plus.mobile

import android.widget.FrameLayout
import androidx.mediarouter.app.MediaRouteButton

internal class HomeTutorialCastDismiss(
    private val anchor: MediaRouteButton,
    private val oldScaleX: Float,
    private val oldScaleY: Float,
    private val oldElevation: Float,
    private val root: FrameLayout,
    private val overlay: FrameLayout
) : () -> Unit {
    override fun invoke() {
        // The scale is animated back over 160 ms. Each step catches Throwable on its own, so a
        // failure still lets the overlay be removed.
        try { anchor.animate().scaleX(oldScaleX).scaleY(oldScaleY).setDuration(160L).start() } catch (_: Throwable) {}
        try { anchor.elevation = oldElevation } catch (_: Throwable) {}
        try { root.removeView(overlay) } catch (_: Throwable) {}
    }
}
