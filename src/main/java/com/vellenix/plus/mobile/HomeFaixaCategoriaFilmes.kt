/*
 * Opens the complete movie category cat, titled by activity.tituloPremium(cat), through
 * abrirCategoriaCompleta.
 */
package com.vellenix.plus.mobile

internal class HomeFaixaCategoriaFilmes(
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
