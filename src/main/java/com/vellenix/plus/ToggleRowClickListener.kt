/*
 * Forwards a click on a toggle row to the activity's handleToggleClick, passing along the row
 * layout, label, action, enabled flag and the clicked view.
 */
package com.vellenix.plus

import android.view.View
import android.widget.LinearLayout

class ToggleRowClickListener(
    private val activity: GoogleTvSettingsActivity,
    private val layout: LinearLayout,
    private val label: String,
    private val action: () -> Unit,
    private val enabled: Boolean
) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.handleToggleClick(layout, label, action, enabled, view)
    }
}
