package com.vellenix.plus.mobile

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.vellenix.plus.R
import kotlin.concurrent.thread

class IPTVRepo(
    private val appCtx: Context,
    private val dbHelper: IPTVDb
) {

    companion object {
        @Volatile
        private var fastIndexesReady = false
        @Volatile
        private var liveCategoriesMemory: List<CatalogCategory>? = null

        private fun createFastIndex(db: SQLiteDatabase, sql: String) {
            // A failure on one index, for example a missing table, is ignored so the remaining
            // indexes are still attempted.
            try { db.execSQL(sql) } catch (_: Exception) {}
        }
    }

    private fun ensureFastIndexes() {
        // Double-checked locking on the @Volatile flag. The lock is the class object because the
        // flag is shared by all instances.
        if (fastIndexesReady) return
        synchronized(IPTVRepo::class.java) {
            if (fastIndexesReady) return
            try {
                val db = dbHelper.writableDatabase
                // NOCASE index columns match the ORDER BY … COLLATE NOCASE used by the list
                // queries.
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_movies_category_name_fast ON movies(category, name COLLATE NOCASE)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_movies_category_id_fast ON movies(category_id, name COLLATE NOCASE)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_movies_stream_id_fast ON movies(stream_id)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_movie_category_counts_fast ON movie_category_counts(total, posicao, category)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_movies_name_fast ON movies(name COLLATE NOCASE)")

                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_series_category_serie_fast ON series(category, serie COLLATE NOCASE)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_series_category_id_fast ON series(category_id, serie COLLATE NOCASE)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_series_id_fast ON series(series_id)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_series_category_counts_fast ON series_category_counts(total, posicao, category)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_series_serie_fast ON series(serie COLLATE NOCASE)")

                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_movie_categories_order_fast ON movie_categories_order(posicao, nome)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_series_categories_order_fast ON series_categories_order(posicao, nome)")

                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_live_category_name_fast ON live(category, name COLLATE NOCASE)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_live_category_id_fast ON live(category_id, name COLLATE NOCASE)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_live_category_counts_fast ON live_category_counts(total, posicao, category)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_live_name_fast ON live(name COLLATE NOCASE)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_live_url_fast ON live(url)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_live_categories_order_fast ON live_categories_order(posicao, nome)")

                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_favorites_tipo_url_fast ON favorites(tipo, url)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_continue_watching_tipo_time_fast ON continue_watching(tipo, last_watched DESC)")
            } finally {
                // Marked ready even on failure so index creation is attempted only once
                fastIndexesReady = true
            }
        }
    }

    fun apagarTudo() {
        val db = dbHelper.writableDatabase
        // All tables are cleared in one transaction, so a failing delete leaves nothing
        // half-wiped.
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg_agendamentos", null, null)
            db.delete("continue_watching", null, null)
            db.delete("jogos_cache", null, null)
            db.delete("episodes_watched", null, null)
            db.setTransactionSuccessful()
            // This runs after setTransactionSuccessful, so if it throws, the deletes are still
            // committed in finally.
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    private fun cursorStreamId(cursor: android.database.Cursor, index: Int): Int {
        // A negative or out-of-range index or a NULL value yields 0.
        if (index < 0 || index >= cursor.columnCount || cursor.isNull(index)) return 0
        return try {
            cursor.getInt(index)
        } catch (_: Exception) {
            // If getInt throws, the trimmed text is parsed instead. Text that is not a number
            // yields 0.
            cursor.getString(index)?.trim()?.toIntOrNull() ?: 0
        }
    }

    private fun normalizePoster(raw: String): String =
        PosterUrlResolver.normalize(appCtx, raw)

    private fun liveItem(
        name: String,
        logo: String,
        url: String,
        epg: String = "",
        category: String = "",
        streamId: Int = 0
    ): LiveItem = LiveItem(name, logo, url, epg, category, streamId)

    fun listLiveCategoriesFromApi(onDone: (List<String>) -> Unit) {
        // Each call starts a new thread, and onDone runs on that thread, not the caller's. Any
        // exception is turned into an empty list, or null for the single-channel lookups.
        thread {
            val result = try { listLiveCategories() } catch (_: Exception) { emptyList() }
            onDone(result)
        }
    }

    fun listLiveByCategoryFromApi(category: String, onDone: (List<LiveItem>) -> Unit) {
        thread {
            val result = try { listLiveByCategory(category) } catch (_: Exception) { emptyList() }
            onDone(result)
        }
    }

    fun findLiveChannelByNameLikeFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        thread {
            val result = try { findLiveChannelByNameLike(name) } catch (_: Exception) { null }
            onDone(result)
        }
    }

    fun getLiveChannelByNameFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        thread {
            val result = try { getLiveChannelByName(name) } catch (_: Exception) { null }
            onDone(result)
        }
    }

    private fun listCatalogCategories(
        categoryCountsTable: String,
        sourceTable: String,
        searchColumn: String,
        requiresPlayableUrl: Boolean
    ): List<CatalogCategory> {
        ensureFastIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<CatalogCategory>()
        try {
            db.rawQuery(
                """
                SELECT COALESCE(category_id, '') AS category_id,
                       category,
                       total,
                       posicao
                FROM $categoryCountsTable
                WHERE total > 0 AND TRIM(COALESCE(category, '')) <> ''
                ORDER BY posicao ASC, category COLLATE NOCASE
                """.trimIndent(),
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // SQL TRIM strips only spaces, while Kotlin trim strips all whitespace, so a
                    // category made of tabs or newlines passes the query but is dropped here.
                    val name = cursor.getString(1).orEmpty().trim()
                    if (name.isNotEmpty()) {
                        out.add(CatalogCategory(cursor.getString(0).orEmpty().trim(), name, cursor.getInt(2), cursor.getInt(3)))
                    }
                }
            }
            // If the counts table yields any rows, the source-table fallback is skipped. If the
            // first query fails partway, rows already read stay in out and are merged with the
            // fallback rows; the id|normKey filter drops the duplicates.
            if (out.isNotEmpty()) {
                val seen = HashSet<String>()
                return out.filter { seen.add("${it.id}|${normKey(it.name)}") }
            }
        } catch (_: Exception) {}

        // Counts table unavailable or empty: aggregate categories from the source table
        val urlFilter = if (requiresPlayableUrl) "AND url IS NOT NULL AND TRIM(url)<>''" else ""
        // Grouping by both category_id and category keeps same-named categories with different ids
        // apart. MIN(posicao) places each category at its earliest item.
        try {
            db.rawQuery(
                """
                SELECT COALESCE(category_id, '') AS category_id,
                       category,
                       COUNT(1) AS total,
                       MIN(posicao) AS posicao
                FROM $sourceTable
                WHERE category IS NOT NULL
                  AND TRIM(category)<>''
                  AND $searchColumn IS NOT NULL
                  AND TRIM($searchColumn)<>''
                  $urlFilter
                GROUP BY category_id, category
                HAVING total > 0
                ORDER BY posicao ASC, category COLLATE NOCASE
                """.trimIndent(),
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(1).orEmpty().trim()
                    if (name.isNotEmpty()) {
                        out.add(CatalogCategory(cursor.getString(0).orEmpty().trim(), name, cursor.getInt(2), cursor.getInt(3)))
                    }
                }
            }
        } catch (_: Exception) {}

        val seen = HashSet<String>()
        return out.filter { seen.add("${it.id}|${normKey(it.name)}") }
    }

    fun listLiveCatalogCategories(): List<CatalogCategory> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.liveCategories(appCtx)
        // Only a non-empty cached list is reused, so an empty catalog is queried again on every
        // call. The cache is companion-level and shared by every IPTVRepo instance.
        liveCategoriesMemory?.takeIf { it.isNotEmpty() }?.let { return it }
        return listCatalogCategories("live_category_counts", "live", "name", true).also { liveCategoriesMemory = it }
    }

    fun listLiveCategories(): List<String> = listLiveCatalogCategories().map { it.name }

    fun listLiveByCategory(category: String): List<LiveItem> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.liveByCategory(appCtx, category)
        ensureFastIndexes()
        val cat = category.trim()
        // The key includes catalogCacheVersion(), so entries stored under an earlier catalog
        // version are not returned.
        val cacheKey = "live|${catalogCacheVersion()}|${normKey(cat)}"
        liveCategoryGet(cacheKey)?.let { return it }

        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        // A blank category adds no WHERE clause, so every live channel is returned. With no
        // arguments, null is passed to rawQuery.
        val where = if (cat.isBlank()) "" to emptyArray<String>() else buildCategoryWhere(resolveCategoryMatch("live", cat)).let { "WHERE ${it.first}" to it.second }
        db.rawQuery("""
            SELECT name, logo, url, epg, category, stream_id
            FROM live
            ${where.first}
            ORDER BY posicao ASC, name COLLATE NOCASE, id ASC
            """.trimIndent(), where.second.takeIf { it.isNotEmpty() }).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty().trim()
                val logoRaw = c.getString(1).orEmpty().trim()
                // A blank logo is replaced with the bundled default channel drawable as an
                // android.resource URI.
                val logo = if (logoRaw.isNotBlank()) logoRaw else "android.resource://${appCtx.packageName}/${R.drawable.mobile_ic_channel_default}"
                val url = c.getString(2).orEmpty().trim()
                val epg = c.getString(3).orEmpty()
                // Rows are skipped when the name or url is blank after trimming.
                if (name.isBlank() || url.isBlank()) continue
                out.add(liveItem(name, logo, url, epg, c.getString(4).orEmpty(), cursorStreamId(c, 5)))
            }
        }
        val result = out.toList()
        // An empty result is cached only when isCatalogBuilding() is false, so a list read while
        // the catalog is still being filled is queried again on the next call instead of staying
        // empty.
        if (result.isNotEmpty() || !isCatalogBuilding()) liveCategoryPut(cacheKey, result)
        return result
    }

    fun warmLiveFastAccess(preferredCategory: String = "") {
        // Every step swallows its own errors, so warming up never throws.
        try { ensureFastIndexes() } catch (_: Exception) {}
        try { listLiveCategories() } catch (_: Exception) {}
        // With no preferred category, the first cached category's queryKey is used. If there is
        // none, no category is preloaded.
        val target = preferredCategory.trim().ifBlank {
            try { liveCategoriesMemory?.firstOrNull()?.queryKey } catch (_: Exception) { null }.orEmpty()
        }
        if (target.isNotBlank()) {
            try { listLiveByCategory(target) } catch (_: Exception) {}
        }
    }

}
