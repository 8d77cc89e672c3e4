/*
 * Shows the panel's games at once while the public catalog is still being fetched, but only if the
 * request's generation is still current. It copies the list, page, next flag and total into the
 * activity. It then reapplies the quick filter, keeping the requested slug, and focuses the loaded
 * games.
 */
package com.vellenix.plus

import kotlin.jvm.internal.Ref

private class FetchGamesPagePanelAction(
    private val request: TFB28.CatalogRequest,
    private val activity: TFB28,
    private val immediatePanelGames: List<TFB28.RemoteGame>,
    private val panelNext: Ref.BooleanRef,
    private val panelTotal: Ref.IntRef
) : () -> Unit {
    override fun invoke() {
        if (request.generation != activity.catalogGeneration) return
        activity.displayedCatalogKey = request.cacheKey
        activity.catalogGames = immediatePanelGames
        activity.currentPage = request.page
        // The Ref holders are read when the action runs, so values set after construction are
        // used.
        activity.hasNext = panelNext.element
        activity.serverTotal = panelTotal.element
        activity.applyQuickFilter(false, request.selectedSlug)
        activity.setLoading(false, "${immediatePanelGames.size} ROMs do painel • atualizando catálogo público")
        activity.focusLoadedGames(false)
    }
}
