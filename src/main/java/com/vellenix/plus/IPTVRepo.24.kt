package com.vellenix.plus

import android.content.Context

class IPTVRepo(context: Context) {
    private val appCtx = context.applicationContext
    private val dbHelper = IPTVDb(appCtx)

    companion object {

    }

    fun countRecentAddedMovies(maxItems: Int = 50): Int =
        countMovies().coerceAtMost(maxItems.coerceAtLeast(1))

    fun listRecentAddedMoviesPaged(offset: Int, limit: Int, maxItems: Int = 50): List<MovieItem> {
        ensureMovieIndexes()
        val max = maxItems.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        // An offset at or past the cap yields nothing, so paging stops at max items in total.
        if (safeOffset >= max) return emptyList()
        // The limit is clipped to what is left under the cap. With max 50, offset 40 and limit 20,
        // only 10 rows are read.
        val safeLimit = limit.coerceIn(1, max - safeOffset)
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        // The index table is used only once it holds at least one row. Otherwise the raw movies
        // table is read.
        val table = if (tableHasAnyRow("movie_catalog_index")) "movie_catalog_index" else "movies"
        val idCol = if (table == "movie_catalog_index") "movie_id" else "movie_id"
        try {
            // GLOB only checks that the id starts with a digit, and CAST keeps the leading digits,
            // so "12abc" sorts as 12. Ids not starting with a digit sort as 0, after all numeric
            // ones. Ties fall back to id DESC.
            db.rawQuery("""
                SELECT name, logo, url, category, $idCol
                FROM $table
                WHERE name<>'' AND url<>''
                ORDER BY CASE WHEN TRIM($idCol) GLOB '[0-9]*' THEN CAST($idCol AS INTEGER) ELSE 0 END DESC,
                         id DESC
                LIMIT ? OFFSET ?
                """.trimIndent(), arrayOf(safeLimit.toString(), safeOffset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(MovieItem(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: ""))
                }
            }
        } catch (e: Exception) {
            // Keep whatever rows were read before the failure.
        }
        return out
    }

    fun countRecentAddedSeries(maxItems: Int = 50): Int =
        countSeries().coerceAtMost(maxItems.coerceAtLeast(1))

    fun listRecentAddedSeriesPaged(offset: Int, limit: Int, maxItems: Int = 50): List<SeriesItem> {
        ensureSeriesIndexes()
        val max = maxItems.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        if (safeOffset >= max) return emptyList()
        val safeLimit = limit.coerceIn(1, max - safeOffset)
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val table = if (tableHasAnyRow("series_catalog_index")) "series_catalog_index" else "series"
        val idCol = if (table == "series_catalog_index") "series_id" else "series_id"
        try {
            db.rawQuery("""
                SELECT serie, poster, category, $idCol
                FROM $table
                WHERE serie<>'' AND $idCol<>''
                ORDER BY CASE WHEN TRIM($idCol) GLOB '[0-9]*' THEN CAST($idCol AS INTEGER) ELSE 0 END DESC,
                         id DESC
                LIMIT ? OFFSET ?
                """.trimIndent(), arrayOf(safeLimit.toString(), safeOffset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(SeriesItem(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: ""))
                }
            }
        } catch (e: Exception) {
            // Keep whatever rows were read before the failure.
        }
        return out
    }

    fun listAllMoviesPaged(offset: Int, limit: Int): List<MovieItem> {
        val cacheKey = "movie:all:$offset:$limit"
        // The key includes both offset and limit, so the same rows asked for with a different
        // limit are cached separately.
        CatalogMemoryCache.get(appCtx, cacheKey)?.let { return it }

        // An indexed page shorter than the limit is not trusted and is rebuilt from movies.
        listAllMoviesIndexedPaged(offset, limit).takeIf { it.size >= limit }?.let { cached ->
            return CatalogMemoryCache.put(appCtx, cacheKey, cached)
        }

        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        // Rows are deduplicated by movie_id, or by lower-cased trimmed name when movie_id is
        // empty. The first-inserted row of each key is kept. LIMIT/OFFSET apply to distinct keys,
        // so the offset counts titles, not raw rows.
        db.rawQuery("""
SELECT m.name, m.logo, m.url, m.category, m.movie_id
FROM movies m
INNER JOIN (
    SELECT CASE WHEN movie_id<>'' THEN movie_id ELSE LOWER(TRIM(name)) END AS k, MIN(rowid) AS r
    FROM movies
    WHERE name<>'' AND url<>''
    GROUP BY k
    ORDER BY r ASC
    LIMIT ? OFFSET ?
) x ON x.k = CASE WHEN m.movie_id<>'' THEN m.movie_id ELSE LOWER(TRIM(m.name)) END AND x.r = m.rowid
WHERE m.name<>'' AND m.url<>''
GROUP BY x.k
ORDER BY x.r ASC""".trimIndent(), arrayOf(limit.toString(), offset.toString())).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                // SQL only excludes empty strings. Whitespace-only values are dropped here, so a
                // page can hold fewer than limit items.
                if (name.isNotBlank() && url.isNotBlank()) {
                    out.add(MovieItem(name, c.getString(1) ?: "", url, c.getString(3) ?: "", c.getString(4) ?: ""))
                }
            }
        }
        return CatalogMemoryCache.put(appCtx, cacheKey, out)
    }

    fun listAllSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
        val cacheKey = "series:all:$offset:$limit"
        CatalogMemoryCache.get(appCtx, cacheKey)?.let { return it }

        listAllSeriesIndexedPaged(offset, limit).takeIf { it.size >= limit }?.let { cached ->
            return CatalogMemoryCache.put(appCtx, cacheKey, cached)
        }

        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        db.rawQuery("""
SELECT s.serie, s.poster, s.category, s.series_id
FROM series s
INNER JOIN (
    SELECT CASE WHEN series_id<>'' THEN series_id ELSE LOWER(TRIM(serie)) END AS k, MIN(rowid) AS r
    FROM series
    WHERE serie<>'' AND series_id<>''
    GROUP BY k
    ORDER BY r ASC
    LIMIT ? OFFSET ?
) x ON x.k = CASE WHEN s.series_id<>'' THEN s.series_id ELSE LOWER(TRIM(s.serie)) END AND x.r = s.rowid
WHERE s.serie<>'' AND s.series_id<>''
GROUP BY x.k
ORDER BY x.r ASC""".trimIndent(), arrayOf(limit.toString(), offset.toString())).use { c ->
            while (c.moveToNext()) {
                val title = c.getString(0) ?: ""
                val id = c.getString(3) ?: ""
                if (title.isNotBlank() && id.isNotBlank()) {
                    out.add(SeriesItem(title, c.getString(1) ?: "", c.getString(2) ?: "", id))
                }
            }
        }
        return CatalogMemoryCache.put(appCtx, cacheKey, out)
    }

    /**
     * Returns -1 both when the category has no row and when the read fails.
     */
    private fun readCategoryCountCache(table: String, category: String): Int {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery("SELECT total FROM $table WHERE category=? LIMIT 1", arrayOf(category)).use { c ->
                if (c.moveToFirst()) c.getInt(0) else -1
            }
        } catch (e: Exception) {
            -1
        }
    }

    private fun readCategoryCountsCache(table: String): Map<String, Int> {
        return try {
            val db = dbHelper.readableDatabase
            val out = LinkedHashMap<String, Int>()
            // Categories keep the stored posicao order. A repeated category keeps its first
            // position but takes the later total.
            db.rawQuery("SELECT category, total FROM $table WHERE category<>'' ORDER BY posicao ASC", null).use { c ->
                while (c.moveToNext()) {
                    val category = c.getString(0) ?: ""
                    if (category.isNotBlank()) out[category] = c.getInt(1)
                }
            }
            out
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun getMovieCategoryCountsCacheOnly(): Map<String, Int> =
        readCategoryCountsCache("movie_category_counts").filterValues { it >= 0 }

    fun getSeriesCategoryCountsCacheOnly(): Map<String, Int> =
        readCategoryCountsCache("series_category_counts").filterValues { it >= 0 }

    fun getMovieCategoryCountsCachedFirst(): Map<String, Int> =
        mergeCategoryCountMaps(readCategoryCountsCache("movie_category_counts"), buildMovieCategoryCountsFromSource())

    fun getSeriesCategoryCountsCachedFirst(): Map<String, Int> =
        mergeCategoryCountMaps(readCategoryCountsCache("series_category_counts"), buildSeriesCategoryCountsFromSource())

    /**
     * Counts from source win when positive, otherwise the cached count is kept. Cached order comes
     * first, and new source categories are appended. Example: cached {A:5, B:3} and source {B:7,
     * C:2} give {A:5, B:7, C:2}. The early returns skip the final filter that drops counts of zero
     * or less.
     */
    private fun mergeCategoryCountMaps(
        cached: Map<String, Int>,
        real: Map<String, Int>
    ): Map<String, Int> {
        if (cached.isEmpty()) return real
        if (real.isEmpty()) return cached

        val out = LinkedHashMap<String, Int>()
        cached.forEach { (category, cachedCount) ->
            val realCount = real[category] ?: 0
            out[category] = if (realCount > 0) realCount else cachedCount
        }
        real.forEach { (category, realCount) ->
            if (realCount > 0 && !out.containsKey(category)) out[category] = realCount
        }
        return out.filterValues { it > 0 }
    }

    private fun buildMovieCategoryCountsFromSource(): Map<String, Int> {
        return try {
            val db = dbHelper.readableDatabase
            val out = LinkedHashMap<String, Int>()
            // Categories are ordered by the first row that uses them. The filters match the ones
            // used when listing movies, so the counts agree with what is listed.
            db.rawQuery("SELECT category, COUNT(*) FROM movies WHERE category<>'' AND name<>'' AND url<>'' GROUP BY category ORDER BY MIN(rowid) ASC", null).use { c ->
                while (c.moveToNext()) {
                    val category = c.getString(0) ?: ""
                    val count = c.getInt(1)
                    if (category.isNotBlank() && count > 0) out[category] = count
                }
            }
            out
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun buildSeriesCategoryCountsFromSource(): Map<String, Int> {
        return try {
            val db = dbHelper.readableDatabase
            val out = LinkedHashMap<String, Int>()
            db.rawQuery("SELECT category, COUNT(*) FROM series WHERE category<>'' AND serie<>'' AND series_id<>'' GROUP BY category ORDER BY MIN(rowid) ASC", null).use { c ->
                while (c.moveToNext()) {
                    val category = c.getString(0) ?: ""
                    val count = c.getInt(1)
                    if (category.isNotBlank() && count > 0) out[category] = count
                }
            }
            out
        } catch (e: Exception) {
            emptyMap()
        }
    }
}
