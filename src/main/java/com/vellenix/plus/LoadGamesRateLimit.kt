/*
 * Ends a rate-limited game-list load by showing the wait in retrySeconds, then clearing isLoading.
 */
package com.vellenix.plus

internal class LoadGamesRateLimit(
    private val launcher: TFA17,
    private val e: TFA17.RateLimitException
) : () -> Unit {
    override fun invoke() {
        launcher.setLoading(false, "Rate limit da API. Tente novamente em ${e.retrySeconds}s")
        launcher.isLoading = false
    }
}
