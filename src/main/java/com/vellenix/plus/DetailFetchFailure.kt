/*
 * Removes a failed detail fetch from the in-flight set and blocks retries for that slug for 90
 * seconds through detailRetryAt.
 */
package com.vellenix.plus

internal class DetailFetchFailure(
    private val activity: TFB28,
    private val game: TFB28.RemoteGame
) : () -> Unit {
    override fun invoke() {
        synchronized(activity.detailLoading) {
            activity.detailLoading.remove(game.slug)
        }
        activity.detailRetryAt[game.slug] = System.currentTimeMillis() + 90_000L
    }
}
