package com.vellenix.plus.mobile

import android.content.Context

class IPTVRepo(
    ctx: Context,
    private val dbHelper: IPTVDb = IPTVDb.getInstance(ctx)
) {

    private val appCtx = ctx.applicationContext

    fun searchLive(query: String): List<LiveItem> {
        // Guests are served from the public provider and never touch the local database.
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.searchLive(appCtx, query)
        val data = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val seen = HashSet<String>()
        // A blank query becomes "%%" and matches every name, still capped at 1200 rows.
        val like = "%${query.trim()}%"
        data.rawQuery(
            """
            SELECT name, logo, url, epg, category, stream_id
            FROM live
            WHERE name LIKE ? COLLATE NOCASE
            ORDER BY name COLLATE NOCASE
            LIMIT 1200
            """.trimIndent(),
            arrayOf(like)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normKey(name)
                // Rows whose normalized names collide keep only the first in name order, so this
                // can return fewer than 1200 items.
                if (!seen.add(key)) continue
                out.add(
                    liveItem(
                        name = name,
                        logo = cursor.getString(1).orEmpty(),
                        url = url,
                        epg = cursor.getString(3).orEmpty(),
                        category = cursor.getString(4).orEmpty(),
                        streamId = cursorStreamId(cursor, 5)
                    )
                )
            }
        }
        return out
    }

    fun countRecentAddedMovies(maxItems: Int = 50): Int {
        // The count is capped to maxItems but not to the 200 the paged list allows, so maxItems
        // above 200 reports more rows than paging can return. maxItems 0 still caps at 1.
        return countMovies().coerceAtMost(maxItems.coerceAtLeast(1))
    }

    fun listRecentAddedMoviesPaged(offset: Int, limit: Int, maxItems: Int = 50): List<MovieItem> {
        ensureFastIndexes()
        // Worked numbers: maxItems 50, offset 40, limit 20 gives safeLimit 10, so a page never
        // reaches past cappedMax; offset 50 returns nothing.
        val cappedMax = maxItems.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        if (safeOffset >= cappedMax) return emptyList()
        val safeLimit = limit.coerceIn(1, (cappedMax - safeOffset).coerceAtLeast(1))

        val out = ArrayList<MovieItem>(safeLimit)

        // A failed query yields an empty list instead of an exception.
        val cursor = try {
            // Newest first: a positive stream_id wins, then a movie_id starting with a digit, else
            // 0; id DESC breaks ties. GLOB only checks the first character and CAST keeps the
            // leading digits, so "12abc" sorts as 12.
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END,
                       url, category, rating
                FROM movies
                WHERE name<>'' AND url<>''
                ORDER BY CASE
                    WHEN stream_id > 0 THEN stream_id
                    WHEN TRIM(movie_id) GLOB '[0-9]*' THEN CAST(movie_id AS INTEGER)
                    ELSE 0 END DESC,
                    id DESC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(safeLimit.toString(), safeOffset.toString())
            )
        } catch (_: Exception) {
            return out
        }

        try {
            cursor.use {
                while (it.moveToNext()) {
                    // A comma decimal is accepted: "7,5" becomes 7.5; anything unparseable gives a
                    // null rating.
                    val rating = it.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(
                        MovieItem(
                            it.getString(0).orEmpty(),
                            normalizePoster(it.getString(1)),
                            it.getString(2).orEmpty(),
                            it.getString(3).orEmpty(),
                            rating
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Keep the rows read before the failure.
        }
        return out
    }


    fun countRecentAddedSeries(maxItems: Int = 50): Int {
        return countSeries().coerceAtMost(maxItems.coerceAtLeast(1))
    }

    /**
     * Same bounds and failure rules as the movie list; ordering uses only a series_id that starts
     * with a digit.
     */
    fun listRecentAddedSeriesPaged(offset: Int, limit: Int, maxItems: Int = 50): List<SeriesItem> {
        ensureFastIndexes()
        val cappedMax = maxItems.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        if (safeOffset >= cappedMax) return emptyList()
        val safeLimit = limit.coerceIn(1, (cappedMax - safeOffset).coerceAtLeast(1))

        val out = ArrayList<SeriesItem>(safeLimit)

        val cursor = try {
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END,
                       category, series_id, rating
                FROM series
                WHERE serie<>'' AND series_id<>''
                ORDER BY CASE WHEN TRIM(series_id) GLOB '[0-9]*' THEN CAST(series_id AS INTEGER) ELSE 0 END DESC,
                         id DESC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(safeLimit.toString(), safeOffset.toString())
            )
        } catch (_: Exception) {
            return out
        }

        try {
            cursor.use {
                while (it.moveToNext()) {
                    val rating = it.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(
                        SeriesItem(
                            it.getString(0).orEmpty(),
                            normalizePoster(it.getString(1)),
                            it.getString(2).orEmpty(),
                            it.getString(3).orEmpty(),
                            rating
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Keep the rows read before the failure.
        }
        return out
    }

    fun listAllMoviesPaged(offset: Int, limit: Int): List<MovieItem> {
        // The empty category name asks the guest provider for all movies.
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.movieByCategory(appCtx, "", offset, limit)
        ensureFastIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // catalogCacheVersion() is part of the key, so when it changes, pages cached under the old
        // value are not hit.
        val cacheKey = "all|${catalogCacheVersion()}|$safeOffset|$safeLimit"
        moviePageGet(cacheKey)?.let { return it }

        val data = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        // The offset is applied here, after de-duplication, rather than with SQL OFFSET, so pages
        // count unique URLs. Each call still reads and discards the first offset unique rows;
        // offset 360 with limit 180 walks at least 540 unique rows.
        try {
            data.rawQuery(
                """
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating
                FROM movies
                WHERE name IS NOT NULL AND TRIM(name)<>''
                  AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE, id ASC
            """.trimIndent(),
                null
            ).use { cursor ->
                while (cursor.moveToNext() && out.size < safeLimit) {
                    val title = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    val category = cursor.getString(3).orEmpty()
                    if (title.isBlank() || url.isBlank()) continue
                    val movieKey = url.trim().ifBlank { "${normKey(title)}|${normKey(category)}" }
                    if (movieKey.isBlank()) continue
                    // The trimmed URL is the identity, so the same URL under two categories
                    // appears once.
                    if (!seen.add(movieKey)) continue
                    if (skipped < safeOffset) {
                        skipped++
                        continue
                    }
                    out.add(
                        MovieItem(
                            title,
                            normalizePoster(cursor.getString(1)),
                            url,
                            category,
                            cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // A failed query or read keeps the rows collected so far.
        }

        // A copy is cached and returned, so later changes to out cannot alter the cached page.
        val result = out.toList()
        if (shouldCachePage(result, safeOffset)) moviePagePut(cacheKey, result)
        return result
    }

    fun listMovieCatalogCategories(): List<CatalogCategory> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.movieCategories(appCtx)
        val cached = movieCategoriesMemory
        // An empty cached list counts as a miss, so an empty result is reloaded on every call.
        if (!cached.isNullOrEmpty()) return cached
        val loaded = listCatalogCategories(
            countsTable = "movie_category_counts",
            sourceTable = "movies",
            titleColumn = "name",
            requireUrl = true
        )
        movieCategoriesMemory = loaded
        return loaded
    }

    fun listMovieCategories(): List<String> {
        return listMovieCatalogCategories().map { it.name }
    }

    fun listMoviesByCategory(category: String): List<MovieItem> {
        return listMoviesByCategoryPaged(category, 0, 1200)
    }

    fun listMoviesByCategoryFast(category: String, limit: Int = 72): List<MovieItem> {
        return listMoviesByCategoryPaged(category, 0, limit)
    }

    fun listMoviesByCategoryPaged(
        categoryId: String,
        categoryName: String,
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.movieByCategory(appCtx, categoryName, offset, limit)
        val safeId = categoryId.trim()
        val safeName = categoryName.trim()
        // With neither id nor name there is nothing to match: no query, no cache entry and no
        // remote fallback.
        if (safeId.isBlank() && safeName.isBlank()) return emptyList()

        ensureFastIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // The name is normalized in the key while the id is only trimmed, so names differing only
        // in what normKey folds share a cache entry.
        val cacheKey = "category_exact|${catalogCacheVersion()}|id:$safeId|name:${normKey(safeName)}|$safeOffset|$safeLimit"
        moviePageGet(cacheKey)?.let { return it }

        val data = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        val (where, args) = buildExactCategoryWhere(safeId, safeName)
        try {
            data.rawQuery(
                """
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating
                FROM movies
                WHERE $where AND name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE, id ASC
                """.trimIndent(),
                args
            ).use { cursor ->
                while (cursor.moveToNext() && out.size < safeLimit) {
                    val title = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    if (title.isBlank() || url.isBlank()) continue
                    // A null row category falls back to the requested name, for both the key and
                    // the item.
                    val rowCategory = cursor.getString(3) ?: safeName
                    val key = url.trim().ifBlank { "${normKey(title)}|${normKey(rowCategory)}" }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (skipped < safeOffset) {
                        skipped++
                        continue
                    }
                    out.add(
                        MovieItem(
                            name = title,
                            poster = normalizePoster(cursor.getString(1)),
                            url = url,
                            category = rowCategory,
                            rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // A failed query or read keeps the rows collected so far.
        }

        // An empty local page, including one whose offset runs past the last local row, triggers
        // the remote fallback, so paging beyond the local end still asks it for rows.
        if (out.isEmpty()) {
            val remoteCategory = if (safeId.isNotBlank()) "id:$safeId|name:$safeName" else "name:$safeName"
            out.addAll(
                listMoviesByCategoryPagedRemoteFallback(
                    remoteCategory,
                    safeOffset,
                    safeLimit,
                    CategoryMatch(setOf(safeName).filter { it.isNotBlank() }.toSet(), setOf(safeId).filter { it.isNotBlank() }.toSet())
                )
            )
        }

        val result = out.toList()
        if (shouldCachePage(result, safeOffset)) moviePagePut(cacheKey, result)
        return result
    }

}
