/*
 * Opens the complete movie category cat through abrirCategoriaCompleta, with the title from
 * activity.tituloPremium(cat).
 */
package com.vellenix.plus.mobile

internal class HomeFaixaPremiumCategoriaFilmes(
    private val activity: HomeActivity,
    private val cat: String
) : () -> Unit {
    override fun invoke() {
        activity.abrirCategoriaCompleta(
            "movie",
            cat,
            activity.tituloPremium(cat)
        )
    }
}
