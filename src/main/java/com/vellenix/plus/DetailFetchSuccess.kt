/*
 * Applies a fetched game detail by caching it in detailMemory and refreshing the selected-game
 * panel.
 */
package com.vellenix.plus

internal class DetailFetchSuccess(
    private val activity: TFB28,
    private val token: Int,
    private val game: TFB28.RemoteGame,
    private val detail: TFB28.RemoteGameDetail
) : () -> Unit {
    override fun invoke() {
        // The slug leaves the in-flight set first, even for stale results, so a later selection
        // can fetch it again.
        synchronized(activity.detailLoading) {
            activity.detailLoading.remove(game.slug)
        }
        // The result is dropped, and not cached, if detailGeneration has changed or another game
        // is now selected.
        if (token != activity.detailGeneration ||
            activity.games.getOrNull(activity.selectedPosition)?.slug != game.slug
        ) return

        synchronized(activity.detailMemory) {
            activity.detailMemory.put(game.slug, detail)
        }
        activity.detailRetryAt.remove(game.slug)
        activity.updateSelectedGamePanel()
    }
}
