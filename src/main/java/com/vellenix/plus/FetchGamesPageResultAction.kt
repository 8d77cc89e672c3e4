/*
 * Applies a fetched catalog page when its generation is still current. It merges the page with the
 * shown games, puts downloaded games first, updates the paging state and restores the selection.
 */
package com.vellenix.plus

import kotlin.jvm.internal.Ref

internal class FetchGamesPageResultAction(
    private val request: TFB28.CatalogRequest,
    private val activity: TFB28,
    private val incoming: ArrayList<TFB28.RemoteGame>,
    private val next: Ref.BooleanRef,
    private val totalFromApi: Ref.IntRef
) : () -> Unit {
    override fun invoke() {
        if (request.generation != activity.catalogGeneration) return
        val sameCatalog = activity.displayedCatalogKey == request.cacheKey
        // A replacing request for a different catalog key starts from an empty list; otherwise it
        // builds on the shown games.
        val base = if (request.replace && !sameCatalog) emptyList() else activity.catalogGames
        // Keeps the slug of the current selection, or uses the request's slug when nothing is
        // selected.
        val selected = activity.games.getOrNull(activity.selectedPosition)?.slug.orEmpty().ifBlank { request.selectedSlug }
        // A replacing page goes in front of what is shown; a further page is appended.
        val merged = when {
            // Incoming [a,b] with base [b,c] gives [a,b,c], and distinctBy keeps the incoming copy
            // of b.
            request.replace && incoming.isNotEmpty() -> (incoming + base).distinctBy { it.slug }
            // An empty replacing page keeps the current list as it is.
            request.replace -> if (base.isEmpty()) emptyList() else base
            else -> base + incoming
        }
        activity.displayedCatalogKey = request.cacheKey
        activity.catalogGames = activity.sortDownloadedFirst(merged)
        activity.currentPage = request.page
        activity.hasNext = next.element
        activity.serverTotal = totalFromApi.element
        // A pending page jump applies only once enough pages are loaded; then it is cleared.
        if (activity.pendingDisplayPage > 0 && activity.pendingDisplayPage <= activity.loadedDisplayPageCount()) {
            activity.displayPage = activity.pendingDisplayPage
            activity.pendingDisplayPage = 0
        }
        activity.applyQuickFilter(activity.pendingDisplayPage == 0 && !request.replace && activity.displayPage > 1, selected)
        activity.setLoading(false, activity.romStatus())
        activity.focusLoadedGames(request.replace && request.selectedSlug.isBlank())
        // The loading flag is cleared last, after the status and focus updates.
        activity.isLoading = false
    }
}
