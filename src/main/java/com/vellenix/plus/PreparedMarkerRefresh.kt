/*
 * Installs a new set of prepared-marker names. When asked, it also reorders the catalog with
 * sortDownloadedFirst while keeping the selected game on the visible page.
 */
package com.vellenix.plus

internal class PreparedMarkerRefresh(
    private val activity: TFB28,
    private val markers: Set<String>,
    private val reorderCatalog: Boolean
) : () -> Unit {
    override fun invoke() {
        if (!activity.canTouchUi()) return
        activity.preparedMarkerNames = markers
        activity.preparedMarkerSnapshotReady = true
        // Cached validation results are cleared so that later checks run again against the new
        // markers.
        synchronized(activity.downloadedValidationCache) { activity.downloadedValidationCache.clear() }
        if (reorderCatalog && activity.catalogGames.isNotEmpty()) {
            val selectedSlug = activity.games.getOrNull(activity.selectedPosition)?.slug.orEmpty()
            activity.catalogGames = activity.sortDownloadedFirst(activity.catalogGames)
            if (selectedSlug.isNotBlank()) {
                val index = activity.catalogGames.indexOfFirst { it.slug == selectedSlug }
                // Moves to the page that holds the selection. With 20 games per page, index 45
                // gives displayPage 3.
                if (index >= 0) activity.displayPage = (index / activity.gamesPerDisplayPage) + 1
            }
            activity.applyQuickFilter(false, selectedSlug)
        }
    }
}
