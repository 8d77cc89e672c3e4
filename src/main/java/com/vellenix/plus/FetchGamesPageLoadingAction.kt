/*
 * Shows the loading state for a catalog page request unless a newer catalog generation has
 * superseded it.
 */
package com.vellenix.plus

internal class FetchGamesPageLoadingAction(
    private val request: TFB28.CatalogRequest,
    private val activity: TFB28
) : () -> Unit {
    override fun invoke() {
        if (request.generation != activity.catalogGeneration) return
        // The first argument is true only while no games are listed.
        activity.setLoading(activity.games.isEmpty(), if (request.replace) "Atualizando ROMs..." else "Carregando mais ROMs...")
    }
}
