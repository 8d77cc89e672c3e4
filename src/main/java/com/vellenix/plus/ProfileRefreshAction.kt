/*
 * Finishes a profile refresh: unless silent, toasts whether the shared profile reference now holds
 * a value, then redraws the profile detail if it is shown.
 */
package com.vellenix.plus

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class ProfileRefreshAction(
    private val silent: Boolean,
    private val activity: GoogleTvSettingsActivity,
    private val profile: Ref.ObjectRef<PanelProfileManager.Profile?>
) : () -> Unit {
    override fun invoke() {
        if (!silent) {
            Toast.makeText(
                activity,
                if (profile.element != null) {
                    "Perfil atualizado"
                } else {
                    "Não foi possível atualizar"
                },
                Toast.LENGTH_SHORT
            ).show()
        }

        // Needs both a detail column and the profile detail current before redrawing.
        if (activity.detailColumn != null && activity.currentDetail == "profile") {
            activity.showProfileDetail()
        }
    }
}
