/*
 * Shows a long toast saying an image could not be prepared; it changes no state.
 */
package com.vellenix.plus

import android.widget.Toast

internal class ImageUnsupportedToastAction(
    private val activity: GoogleTvSettingsActivity
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(activity, "Não foi possível preparar esta imagem", Toast.LENGTH_LONG).show()
    }
}
