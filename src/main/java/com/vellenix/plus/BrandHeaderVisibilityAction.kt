/*
 * Shows or hides the support box for a Boolean, deferring the change to the view's message queue.
 */
package com.vellenix.plus

import android.view.View
import android.widget.LinearLayout

internal class BrandHeaderVisibilityAction(
    private val supportBox: LinearLayout,
    private val activity: GoogleTvSettingsActivity
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        supportBox.post {
            // The posted block runs later, so the activity may have closed meanwhile; this check
            // avoids touching views of a finishing or destroyed screen.
            if (
                !activity.isFinishing &&
                !activity.isDestroyed
            ) {
                supportBox.visibility =
                    if (visible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }
    }
}
