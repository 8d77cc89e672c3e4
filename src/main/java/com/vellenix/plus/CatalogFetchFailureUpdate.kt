/*
 * Reports a failed catalog fetch for the current generation. The message quotes the exception only
 * when no games are shown; otherwise it says the saved list was kept. Loading is then cleared.
 */
package com.vellenix.plus

internal class CatalogFetchFailureUpdate(
    private val request: TFB28.CatalogRequest,
    private val activity: TFB28,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        if (request.generation != activity.catalogGeneration) return
        val message = if (activity.games.isEmpty()) {
            "Falha ao carregar ROMs: ${e.message ?: "erro"}"
        } else {
            "Falha ao atualizar • lista salva mantida"
        }
        activity.pendingDisplayPage = 0
        activity.setLoading(false, message)
        activity.isLoading = false
    }
}
