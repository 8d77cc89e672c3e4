/*
 * Passes a tapped JogoItem to activity.abrirJogoNoCanalHome, which handles the opening.
 */
package com.vellenix.plus.mobile

internal class HomeJogosFutebolClick(
    private val activity: HomeActivity
) : (JogoItem) -> Unit {
    override fun invoke(item: JogoItem) {
        activity.abrirJogoNoCanalHome(item)
    }
}
