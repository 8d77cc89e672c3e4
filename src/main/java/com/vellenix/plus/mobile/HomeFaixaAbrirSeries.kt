/*
 * Opens the full series screen through activity.abrirTela, with no extras.
 */
package com.vellenix.plus.mobile

import android.content.Intent

internal class HomeFaixaAbrirSeries(
    private val activity: HomeActivity
) : () -> Unit {
    override fun invoke() {
        activity.abrirTela(Intent(activity, SeriesActivity::class.java))
    }
}
