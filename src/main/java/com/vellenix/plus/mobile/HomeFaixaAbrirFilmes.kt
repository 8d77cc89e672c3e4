/*
 * Opens the full movies screen through activity.abrirTela, with no extras.
 */
package com.vellenix.plus.mobile

import android.content.Intent

internal class HomeFaixaAbrirFilmes(
    private val activity: HomeActivity
) : () -> Unit {
    override fun invoke() {
        activity.abrirTela(Intent(activity, MoviesActivity::class.java))
    }
}
