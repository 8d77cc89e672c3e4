/*
 * Resets download progress and the game panel after a rate-limited room request, and shows the
 * retry wait in seconds.
 */
package com.vellenix.plus

internal class CreateOnlineRoomRateLimitAction(
    private val activity: TFB28,
    private val e: TFB28.RateLimitException
) : () -> Unit {
    override fun invoke() {
        activity.activeDownloadSlug = ""
        activity.hideDownloadProgress()
        activity.setLoading(false, "Rate limit. Aguarde ${e.retrySeconds}s")
        activity.updateSelectedGamePanel()
    }
}
