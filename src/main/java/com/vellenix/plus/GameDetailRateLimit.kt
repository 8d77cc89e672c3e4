/*
 * Ends the loading state with a rate-limit notice giving the exception's retrySeconds wait.
 */
package com.vellenix.plus

internal class GameDetailRateLimit(
    private val launcher: TFA17,
    private val e: TFA17.RateLimitException
) : () -> Unit {
    override fun invoke() {
        launcher.setLoading(false, "Rate limit. Aguarde ${e.retrySeconds}s")
    }
}
