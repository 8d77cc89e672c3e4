/*
 * Ends a catalog load that hit a rate limit. If the request is still current, it clears the
 * pending display page and the loading state and shows retrySeconds as the wait.
 */
package com.vellenix.plus

internal class CatalogRateLimitUpdate(
    private val request: TFB28.CatalogRequest,
    private val activity: TFB28,
    private val e: TFB28.RateLimitException
) : () -> Unit {
    override fun invoke() {
        if (request.generation != activity.catalogGeneration) return
        activity.pendingDisplayPage = 0
        activity.setLoading(
            false,
            "Rate limit. Tente novamente em ${e.retrySeconds}s"
        )
        activity.isLoading = false
    }
}
