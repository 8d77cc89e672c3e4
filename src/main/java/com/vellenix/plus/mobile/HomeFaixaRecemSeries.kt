/*
 * Opens the complete series category of the first recent series, titled "Séries recém
 * adicionadas". An empty list passes an empty category.
 */
package com.vellenix.plus.mobile

internal class HomeFaixaRecemSeries(
    private val activity: HomeActivity,
    private val recentesSeries: List<SeriesItem>
) : () -> Unit {
    override fun invoke() {
        activity.abrirCategoriaCompleta(
            "series",
            recentesSeries.firstOrNull()?.category
                ?: "",
            "Séries recém adicionadas"
        )
    }
}
