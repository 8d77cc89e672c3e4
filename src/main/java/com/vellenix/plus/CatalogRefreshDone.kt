/*
 * Closes a catalog load served entirely from a fresh cache, restoring the normal ROM status and
 * the pagination buttons, but only for the current catalog generation.
 */
package com.vellenix.plus

internal class CatalogRefreshDone(
    private val request: TFB28.CatalogRequest,
    private val activity: TFB28
) : () -> Unit {
    override fun invoke() {
        if (request.generation == activity.catalogGeneration) {
            activity.isLoading = false
            activity.setLoading(false, activity.romStatus())
            activity.updatePaginationButtons()
        }
    }
}
