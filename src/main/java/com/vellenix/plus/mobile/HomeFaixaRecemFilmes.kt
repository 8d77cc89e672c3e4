/*
 * Opens the complete movie category of the first recent item, titled "Recém adicionados". An empty
 * list passes an empty category.
 */
package com.vellenix.plus.mobile

internal class HomeFaixaRecemFilmes(
    private val activity: HomeActivity,
    private val recentesMovies: List<MovieItem>
) : () -> Unit {
    override fun invoke() {
        activity.abrirCategoriaCompleta(
            "movie",
            recentesMovies.firstOrNull()?.category
                ?: "",
            "Recém adicionados"
        )
    }
}
