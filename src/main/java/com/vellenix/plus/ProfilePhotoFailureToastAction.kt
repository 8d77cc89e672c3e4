/*
 * Shows a fixed long toast saying the profile photo could not be processed; it takes no input and
 * changes nothing.
 */
package com.vellenix.plus

import android.widget.Toast

internal class ProfilePhotoFailureToastAction(
    private val activity: GoogleTvSettingsActivity
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            activity,
            "Falha ao processar a foto do perfil.",
            Toast.LENGTH_LONG
        ).show()
    }
}
