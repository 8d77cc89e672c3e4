package com.vellenix.plus

import android.content.Context

class IPTVRepo(private val appCtx: Context, private val dbHelper: IPTVDb) {

    fun getLiveChannelById(liveId: String): LiveItem? {
        val r = dbHelper.readableDatabase.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live WHERE live_id=? LIMIT 1",
            arrayOf(liveId)
        )
        r.use {
            if (!it.moveToFirst()) return null
            val nome = it.getString(0) ?: ""
            val logo = it.getString(1) ?: ""
            val url = it.getString(2) ?: ""
            val epg = it.getString(3) ?: ""
            val cat = it.getString(4) ?: ""
            // A row that exists but has a blank name or url is treated as not found.
            if (nome.isBlank() || url.isBlank()) return null
            return buildLiveItem(nome, logo, url, epg, cat, it.getString(5) ?: "", it.getString(6) ?: "", it.getString(7) ?: "")
        }
    }

    fun getSeriesById(seriesId: String): SeriesItem? {
        ensureFastCatalogOpenIndexes()
        val r = dbHelper.readableDatabase.rawQuery(
            "SELECT serie, poster, category, series_id FROM series WHERE series_id=? LIMIT 1",
            arrayOf(seriesId)
        )

        r.use {
            if (!it.moveToFirst()) return null

            return SeriesItem(
                serie = it.getString(0) ?: "",
                poster = it.getString(1) ?: "",
                category = it.getString(2) ?: "",
                seriesId = it.getString(3) ?: ""
            )
        }
    }

    fun saveSeriesInfoCache(seriesId: String, json: String) {
        try {
            val prefs = appCtx.getSharedPreferences("series_info_cache", Context.MODE_PRIVATE)
            // apply() writes asynchronously. Failures are swallowed, so the cache may simply lack
            // the entry.
            prefs.edit().putString(seriesId, json).apply()
        } catch (_: Exception) {}
    }

    fun getSeriesInfoCache(seriesId: String): String {
        return try {
            val prefs = appCtx.getSharedPreferences("series_info_cache", Context.MODE_PRIVATE)
            // Returns "" both for a missing entry and for a read failure, so callers cannot tell
            // the two apart.
            prefs.getString(seriesId, "") ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    fun saveMovieCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase

        db.execSQL(
            """
CREATE TABLE IF NOT EXISTS movie_categories_order (
    nome TEXT PRIMARY KEY,
    posicao INTEGER
)
""".trimIndent()
        )

        // The DELETE and the inserts commit together. A failure, such as a duplicate name breaking
        // the PRIMARY KEY, rolls back to the previous order and the exception propagates. An empty
        // list clears the order.
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM movie_categories_order")

            lista.forEachIndexed { index, nome ->
                db.execSQL(
                    "INSERT INTO movie_categories_order(nome,posicao) VALUES(?,?)",
                    arrayOf(nome, index)
                )
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun getSeriesIdLocal(serie: String): String {
        val c = dbHelper.readableDatabase.rawQuery(
            "SELECT series_id FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        )
        return c.use {
            val id = if (it.moveToFirst()) it.getString(0) ?: "" else ""
            // A whitespace-only id is returned as "", the same as no row.
            if (id.isBlank()) "" else id
        }
    }

    private fun ensureSeriesIndexes() {
        // The flag lives in the companion object, so one successful run covers every IPTVRepo in
        // the process. The check is repeated inside the lock because another thread may have
        // finished while this one waited.
        if (seriesIndexesReadyGlobal) return

        synchronized(seriesIndexLock) {
            if (seriesIndexesReadyGlobal) return

            try {
                val db = dbHelper.writableDatabase
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_series_category_name ON series(category, serie COLLATE NOCASE)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_series_name ON series(serie COLLATE NOCASE)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_series_series_id ON series(series_id)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_favorites_tipo_nome ON favorites(tipo, nome COLLATE NOCASE)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_continue_tipo_nome ON continue_watching(tipo, nome COLLATE NOCASE)"
                )
                // Set only after all five statements succeed. If any of them throws, the flag
                // stays false and the next call tries again.
                seriesIndexesReadyGlobal = true
            } catch (_: Exception) {
            }
        }
    }

    fun countSeriesByCategory(category: String): Int {
        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val count = db.rawQuery(
            """
SELECT COUNT(DISTINCT serie)
FROM series
WHERE category=? AND serie<>'' AND series_id<>''
""".trimIndent(),
            arrayOf(category)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        // A blank category returns the exact count, which may be 0, without the full-table scan
        // below.
        if (count > 0 || category.isBlank()) return count

        // No exact category rows: count distinct titles whose category matches by alias
        val seen = HashSet<String>()
        db.rawQuery(
            "SELECT serie, category, series_id FROM series WHERE serie<>'' AND series_id<>''",
            null
        ).use { cursor ->
            var effectiveCount = 0
            while (cursor.moveToNext()) {
                val title = cursor.getString(0) ?: ""
                val rawCategory = cursor.getString(1) ?: ""
                if (isSpecialCategoryAliasMatch(category, rawCategory)) {
                    // Titles are deduplicated by catalogContentTitleKey, not by the raw serie
                    // text, so this count can be lower than a COUNT(DISTINCT serie) over the same
                    // rows.
                    val key = catalogContentTitleKey(title)
                    if (seen.add(key)) effectiveCount++
                }
            }
            return effectiveCount
        }
    }

    fun listSeriesByCategoryPaged(category: String, offset: Int, limit: Int): List<SeriesItem> {
        val cacheKey = "series:cat:${category.trim().lowercase()}:$offset:$limit"
        CatalogMemoryCache.get(appCtx, cacheKey)?.let { return it }

        val indexed = listSeriesByCategoryIndexedPaged(category, offset, limit)
        // The indexed result is used only when it fills the whole page. A short page is discarded
        // and the table query below decides the result.
        if (indexed.size >= limit) return CatalogMemoryCache.put(appCtx, cacheKey, indexed)

        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val items = mutableListOf<SeriesItem>()
        db.rawQuery(
            """
SELECT
    serie,
    poster,
    category,
    series_id
FROM series
WHERE category=? AND serie<>'' AND series_id<>''
ORDER BY rowid ASC
LIMIT ? OFFSET ?
""".trimIndent(),
            arrayOf(category, limit.toString(), offset.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0) ?: ""
                val poster = cursor.getString(1) ?: ""
                val cat = cursor.getString(2) ?: ""
                val sid = cursor.getString(3) ?: ""

                if (nome.isNotBlank() && sid.isNotBlank()) {
                    items.add(
                        SeriesItem(
                            serie = nome,
                            poster = poster,
                            category = cat,
                            seriesId = sid
                        )
                    )
                }
            }
        }

        // Nothing under the exact category name: page through the full category listing instead
        if (items.isEmpty() && category.isNotBlank()) {
            val matched = listSeriesByCategory(category)
            // An offset at or beyond the full match list yields an empty page. That empty page is
            // cached like any other result.
            if (offset >= matched.size) return CatalogMemoryCache.put(appCtx, cacheKey, emptyList())
            return CatalogMemoryCache.put(appCtx, cacheKey, matched.drop(offset).take(limit))
        }
        return CatalogMemoryCache.put(appCtx, cacheKey, items)
    }

    fun searchSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        val indexed = searchSeriesIndexedPaged(query, offset, limit)
        // Search pages are not put in CatalogMemoryCache, unlike the category listing.
        if (indexed.size >= limit) return indexed

        ensureSeriesIndexes()
        val q = query.trim()
        val like = "%$q%"
        val db = dbHelper.readableDatabase
        val items = mutableListOf<SeriesItem>()
        db.rawQuery(
            """
SELECT
    serie,
    poster,
    category,
    series_id
FROM series
WHERE (serie LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
  AND serie<>'' AND series_id<>''
ORDER BY CASE
    WHEN serie LIKE ? COLLATE NOCASE THEN 0
    WHEN serie LIKE ? COLLATE NOCASE THEN 1
    ELSE 2
END, rowid ASC
LIMIT ? OFFSET ?
""".trimIndent(),
            arrayOf(like, like, q, "$q%", limit.toString(), offset.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0) ?: ""
                val poster = cursor.getString(1) ?: ""
                val cat = cursor.getString(2) ?: ""
                val sid = cursor.getString(3) ?: ""
                if (nome.isNotBlank() && sid.isNotBlank()) {
                    items.add(SeriesItem(nome, poster, cat, sid))
                }
            }
        }
        return items
    }

    fun countSearchSeries(query: String): Int {
        ensureSeriesIndexes()
        val q = query.trim()
        val like = "%$q%"

        val db = dbHelper.readableDatabase
        // Counts distinct titles, while searchSeriesPaged returns rows. A title stored under
        // several categories is counted once but can appear more than once across pages.
        return db.rawQuery(
            """
SELECT COUNT(DISTINCT serie)
FROM series
WHERE (serie LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
  AND serie<>'' AND series_id<>''
""".trimIndent(),
            arrayOf(like, like)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    fun getSeriesCategoryCounts(): Map<String, Int> {
        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        // LinkedHashMap keeps the case-insensitive order from the query.
        val result = LinkedHashMap<String, Int>()

        db.rawQuery(
            """
SELECT category, COUNT(DISTINCT serie) as qtd
FROM series
WHERE category<>'' AND serie<>'' AND series_id<>''
GROUP BY category
ORDER BY category COLLATE NOCASE
""".trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val cat = c.getString(0) ?: ""
                val qtd = c.getInt(1)
                if (cat.isNotBlank()) result[cat] = qtd
            }
        }
        return result
    }

    /**
     * Unlike ensureSeriesIndexes this has no flag and runs on every call. IF NOT EXISTS makes
     * repeats no-ops, and the series index names match those created there.
     */
    private fun ensureKidsIndexes() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_category_name ON movies(category, name COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_name ON movies(name COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_movie_id ON movies(movie_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_category_name ON series(category, serie COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_name ON series(serie COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_series_id ON series(series_id)")
        } catch (_: Exception) {
        }
    }

    fun listKidsMovieCategories(): List<String> {
        ensureKidsIndexes()
        val found = LinkedHashMap<String, String>()

        fun add(category: String) {
            val clean = category.trim()
            val key = normKey(clean)
            if (clean.isBlank() || key.isBlank()) return
            if (isKidsCategoryNameForRepo(clean)) {
                // The fast source is read first, so its spelling wins when both sources give names
                // with the same normKey.
                found.putIfAbsent(key, clean)
            }
        }

        // Each source is guarded separately. If one fails, the other still contributes.
        try {
            listIndexedMovieCategoriesFast().forEach(::add)
        } catch (_: Exception) {
        }

        try {
            dbHelper.readableDatabase.rawQuery(
                "SELECT DISTINCT category FROM movies WHERE category<>'' ORDER BY category COLLATE NOCASE",
                null
            ).use { c ->
                while (c.moveToNext()) add(c.getString(0) ?: "")
            }
        } catch (_: Exception) {
        }

        return found.values.toList()
    }

    fun listKidsSeriesCategories(): List<String> {
        ensureKidsIndexes()
        val found = LinkedHashMap<String, String>()

        fun add(category: String) {
            val clean = category.trim()
            val key = normKey(clean)
            if (clean.isBlank() || key.isBlank()) return
            if (isKidsCategoryNameForRepo(clean)) {
                found.putIfAbsent(key, clean)
            }
        }

        // The fast source is read first, so its spelling wins when both sources give names with
        // the same normKey.
        try {
            listIndexedSeriesCategoriesFast().forEach(::add)
        } catch (_: Exception) {
        }

        try {
            dbHelper.readableDatabase.rawQuery(
                "SELECT DISTINCT category FROM series WHERE category<>'' ORDER BY category COLLATE NOCASE",
                null
            ).use { c ->
                while (c.moveToNext()) add(c.getString(0) ?: "")
            }
        } catch (_: Exception) {
        }

        return found.values.toList()
    }

    companion object {
        @Volatile private var seriesIndexesReadyGlobal = false
        private val seriesIndexLock = Any()

    }

}
