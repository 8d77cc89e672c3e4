/*
 * Marks an update intent as manual and started from the settings screen by setting three fixed
 * extras.
 */
package com.vellenix.plus

import android.content.Intent

internal object UpdateIntentExtras : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("skip_auth_validation", true)
        intent.putExtra("manual_update", true)
        intent.putExtra("update_reason", "settings_screen")
    }
}
