/*
 * Posted when no cached catalog rows were found. It passes games.isEmpty() as the loading flag and
 * shows a first-time message for an empty list, or an updating message otherwise.
 */
package com.vellenix.plus

internal class CatalogLoadingStatus(
    private val request: TFB28.CatalogRequest,
    private val activity: TFB28
) : () -> Unit {
    override fun invoke() {
        if (request.generation != activity.catalogGeneration) return
        activity.setLoading(
            activity.games.isEmpty(),
            if (activity.games.isEmpty()) {
                "Buscando ROMs online pela primeira vez..."
            } else {
                "Atualizando biblioteca online..."
            }
        )
    }
}
