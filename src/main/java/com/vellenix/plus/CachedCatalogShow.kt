/*
 * Callback that shows a cached catalog list for a request. It then sets isLoading when that
 * snapshot is legacy, undated or older than catalogRefreshMs, which is the case where
 * CatalogMemoryLoad goes on to fetch from the network.
 */
package com.vellenix.plus

import kotlin.jvm.internal.Ref

internal class CachedCatalogShow(
    private val request: TFB28.CatalogRequest,
    private val activity: TFB28,
    private val cached: Ref.ObjectRef<List<RetroCatalogGameItem>>,
    private val cachedUpdatedAt: Ref.LongRef,
    private val legacyOnly: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        // A request whose generation no longer matches catalogGeneration is ignored, so an
        // outdated load cannot overwrite a newer list.
        if (request.generation != activity.catalogGeneration) return
        activity.showCachedCatalogSnapshot(
            request,
            cached.element!!,
            cachedUpdatedAt.element,
            if (legacyOnly.element) "cache anterior" else "SQLite",
            legacyOnly.element
        )
        // This is the inverse of the freshness test in CatalogMemoryLoad. For example, with
        // catalogRefreshMs of 600000, a snapshot 700000 ms old sets isLoading.
        if (legacyOnly.element ||
            cachedUpdatedAt.element <= 0L ||
            System.currentTimeMillis() - cachedUpdatedAt.element > activity.catalogRefreshMs
        ) {
            activity.isLoading = true
        }
    }
}
