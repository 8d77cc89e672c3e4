/*
 * Replaces the visible catalog with a favorites list for the current generation and presents it as
 * one complete page.
 */
package com.vellenix.plus

internal class FavoriteGamesApply(
    private val generation: Int,
    private val activity: TFB28,
    private val mapped: List<TFB28.RemoteGame>,
    private val selectedSlug: String,
    private val replace: Boolean
) : () -> Unit {
    override fun invoke() {
        if (generation != activity.catalogGeneration) return
        // The favorites fit on one page: hasNext is false and serverTotal equals the list size, so
        // 12 favorites give serverTotal 12 on page 1.
        activity.currentPage = 1
        activity.hasNext = false
        activity.displayPage = 1
        activity.pendingDisplayPage = 0
        activity.serverTotal = mapped.size
        // A fixed key in displayedCatalogKey sets this list apart from query-based catalogs.
        activity.displayedCatalogKey = "__favorites__"
        activity.catalogGames = mapped
        activity.applyQuickFilter(false, selectedSlug)
        // games is checked after applyQuickFilter, so an empty result means no favorite passed the
        // filter.
        activity.setLoading(false, if (activity.games.isEmpty()) "Nenhuma ROM favorita" else activity.romStatus())
        activity.focusLoadedGames(replace)
        activity.isLoading = false
    }
}
