/*
 * Ends a failed game-list load by showing the error message, then clearing isLoading.
 */
package com.vellenix.plus

internal class LoadGamesFailure(
    private val launcher: TFA17,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        launcher.setLoading(false, "Falha ao carregar API: ${e.message ?: "erro"}")
        launcher.isLoading = false
    }
}
