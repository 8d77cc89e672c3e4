/*
 * Reports the outcome of a profile photo deletion with a long toast, picking the message by
 * whether saved is null, then redraws the profile detail.
 */
package com.vellenix.plus

import android.widget.Toast

internal class DeleteProfilePhotoAction(
    private val saved: PanelProfileManager.Profile?,
    private val activity: GoogleTvSettingsActivity
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            activity,
            if (saved != null) {
                "Foto apagada na TV, celular e painel"
            } else {
                "Exclusão pendente; será tentada novamente quando houver conexão"
            },
            Toast.LENGTH_LONG
        ).show()
        // Redraws only when the profile detail is current, so another open panel is not replaced.
        if (activity.currentDetail == "profile") {
            activity.showProfileDetail()
        }
    }
}
