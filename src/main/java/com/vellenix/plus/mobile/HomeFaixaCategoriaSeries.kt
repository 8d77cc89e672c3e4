/*
 * Opens the complete series category cat, titled by activity.tituloPremium(cat), through
 * abrirCategoriaCompleta.
 */
package com.vellenix.plus.mobile

internal class HomeFaixaCategoriaSeries(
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
