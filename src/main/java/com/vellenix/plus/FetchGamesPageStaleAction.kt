/*
 * Ends loading for a rate-limited catalog request, asking the user to wait before querying again.
 */
package com.vellenix.plus

internal class FetchGamesPageStaleAction(
    private val request: TFB28.CatalogRequest,
    private val activity: TFB28
) : () -> Unit {
    override fun invoke() {
        if (request.generation != activity.catalogGeneration) return
        activity.setLoading(false, "Aguarde para consultar o catalogo de novo")
        activity.isLoading = false
    }
}
