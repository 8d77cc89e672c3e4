/*
 * Clears the download state for a game after a delay, but only while that game is still the active
 * download.
 */
package com.vellenix.plus

internal class CreateOnlineRoomDelayedAction(
    private val activity: TFB28,
    private val game: TFB28.RemoteGame
) : () -> Unit {
    override fun invoke() {
        // Skipped when another slug has become active since scheduling.
        if (activity.activeDownloadSlug == game.slug) {
            activity.activeDownloadSlug = ""
            activity.hideDownloadProgress()
            activity.setLoading(false, "Sala online iniciada")
            activity.updateSelectedGamePanel()
        }
    }
}
