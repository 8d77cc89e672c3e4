/*
 * Opens the complete series category cat through abrirCategoriaCompleta, with the title from
 * activity.tituloPremium(cat).
 */
package com.vellenix.plus.mobile

internal class HomeFaixaPremiumCategoriaSeries(
    private val activity: HomeActivity,
    private val cat: String
) : () -> Unit {
    override fun invoke() {
        activity.abrirCategoriaCompleta(
            "series",
            cat,
            activity.tituloPremium(cat)
        )
    }
}
