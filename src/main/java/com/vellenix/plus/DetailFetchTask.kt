/*
 * Calls fetchGameDetail for one game and posts DetailFetchSuccess or DetailFetchFailure through
 * postCatalogUi. It carries the token that the success path uses to detect stale results.
 */
package com.vellenix.plus

internal class DetailFetchTask(
    private val activity: TFB28,
    private val game: TFB28.RemoteGame,
    private val token: Int
) : () -> Unit {
    override fun invoke() {
        try {
            val detail = activity.fetchGameDetail(game)
            activity.postCatalogUi(DetailFetchSuccess(activity, token, game, detail))
        } catch (e: Exception) {
            activity.postCatalogUi(DetailFetchFailure(activity, game))
        }
    }
}
