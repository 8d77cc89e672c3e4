/*
 * Runs the cache-first phase of a catalog load before the network page fetch. For a replacing
 * request, it reads stored ROM names under request.cacheKey, then falls back to the legacy query
 * key and then the older catalog-games cache, and posts CachedCatalogShow. A fresh, non-legacy
 * snapshot ends the load with CatalogRefreshDone; every other path reaches fetchGamesPage. The Ref
 * holders are shared with CachedCatalogShow, which reads them later when the UI callback runs.
 */
package com.vellenix.plus

import kotlin.jvm.internal.Ref

internal class CatalogMemoryLoad(
    private val request: TFB28.CatalogRequest,
    private val memoryWasShown: Ref.BooleanRef,
    private val activity: TFB28
) : () -> Unit {
    override fun invoke() {
        // Requests that do not replace the list, or that already have memoryWasShown set, go
        // straight to the network fetch.
        if (request.replace && !memoryWasShown.element) {
            val cached = Ref.ObjectRef<List<RetroCatalogGameItem>>()
            cached.element = try {
                activity.repo.getRetroRomNames(
                    platformSlug = activity.platformSlug,
                    query = request.cacheKey,
                    maxItems = activity.coldCacheItemLimit,
                    maxPage = activity.coldCachePageLimit
                )
            } catch (e: Exception) {
                // A failed read counts as an empty cache, so the fallbacks and the network fetch
                // still run.
                emptyList()
            }
            val cachedUpdatedAt = Ref.LongRef()
            cachedUpdatedAt.element = try {
                activity.repo.getRetroRomNamesLastUpdatedAt(
                    platformSlug = activity.platformSlug,
                    query = request.cacheKey
                )
            } catch (e: Exception) {
                // A value of 0 means no known timestamp, which later forces a refresh.
                0L
            }
            val legacyOnly = Ref.BooleanRef()
            if (cached.element!!.isEmpty()) {
                // Fall back to the caches stored under the legacy query key
                val legacyQueryKey = activity.legacyCacheQueryKey()
                cached.element = try {
                    activity.repo.getRetroRomNames(
                        platformSlug = activity.platformSlug,
                        query = legacyQueryKey,
                        maxItems = activity.coldCacheItemLimit,
                        maxPage = activity.coldCachePageLimit
                    )
                } catch (e: Exception) {
                    emptyList()
                }
                if (cached.element!!.isEmpty()) {
                    cached.element = try {
                        activity.repo.getRetroCatalogGamesCache(
                            platformSlug = activity.platformSlug,
                            query = legacyQueryKey,
                            maxItems = activity.coldCacheItemLimit
                        )
                    } catch (e: Exception) {
                        emptyList()
                    }
                }
                // legacyOnly is true only when a fallback produced rows. Its timestamp is forced
                // to 0, so the snapshot always counts as stale.
                legacyOnly.element = cached.element!!.isNotEmpty()
                if (legacyOnly.element) {
                    cachedUpdatedAt.element = 0L
                }
            }
            if (cached.element!!.isNotEmpty()) {
                if (!legacyOnly.element) {
                    // Only rows stored under the current key are copied into RetroRomMemoryStore.
                    // A missing timestamp is replaced by the current time.
                    RetroRomMemoryStore.put(
                        platformSlug = activity.platformSlug,
                        queryKey = request.cacheKey,
                        items = cached.element!!,
                        updatedAt = cachedUpdatedAt.element.takeIf { it > 0L } ?: System.currentTimeMillis()
                    )
                }
                // The posted callback reads these Ref holders, so they are not changed after this
                // point.
                activity.postCatalogUi(CachedCatalogShow(request, activity, cached, cachedUpdatedAt, legacyOnly))
                // For example, with a timestamp 5 minutes old and catalogRefreshMs of 10 minutes,
                // the cached list is final and no fetch is made.
                if (!legacyOnly.element &&
                    cachedUpdatedAt.element > 0L &&
                    System.currentTimeMillis() - cachedUpdatedAt.element <= activity.catalogRefreshMs
                ) {
                    activity.postCatalogUi(CatalogRefreshDone(request, activity))
                    return
                }
            } else {
                // No cached rows were found anywhere, so a loading status is shown before the
                // fetch.
                activity.postCatalogUi(CatalogLoadingStatus(request, activity))
            }
        }
        // Reached for requests that do not replace the list, for empty caches, and for stale or
        // legacy snapshots.
        activity.fetchGamesPage(request)
    }
}
