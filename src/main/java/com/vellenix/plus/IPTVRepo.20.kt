package com.vellenix.plus

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class IPTVRepo(private val context: Context) {

    private val dbHelper = IPTVDb(context)

    @Volatile
    private var fastCatalogOpenIndexesReady = false

    fun saveRetroRomNames(
        platformSlug: String,
        query: String,
        page: Int,
        items: List<RetroCatalogGameItem>
    ) {
        // Platform and query are normalized the same way in save, prune, last-updated and get;
        // change one and stored keys stop matching. A blank platform becomes "all".
        val cleanPlatform = platformSlug.trim().ifBlank { "all" }
        val cleanQuery = query.trim().lowercase()
        val cleanPage = page.coerceAtLeast(1)
        ensureRetroRomNamesTable()
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            // The whole page is replaced: rows missing from a refreshed page are dropped rather
            // than left beside the new ones.
            db.delete(
                "retro_rom_names",
                "platform_slug=? AND query=? AND page=?",
                arrayOf(cleanPlatform, cleanQuery, cleanPage.toString())
            )
            val now = System.currentTimeMillis()
            items.forEachIndexed { index, item ->
                val slug = item.slug.trim().ifBlank { normalizedCacheKey(item.title) }
                // Items whose slug and normalized title are both blank, or whose title is blank,
                // are skipped but still use up their index in sort_order.
                if (slug.isBlank() || item.title.isBlank()) return@forEachIndexed
                val row = ContentValues().apply {
                    put("platform_slug", cleanPlatform)
                    put("query", cleanQuery)
                    put("slug", slug)
                    put("title", item.title)
                    put("description", item.description)
                    put("cover", item.cover)
                    put("platform", item.platform)
                    put("genre", item.genre)
                    put("year", item.year)
                    put("size", item.size)
                    put("rating", item.rating)
                    put("downloads", item.downloads)
                    put("developer", item.developer)
                    put("views", item.views)
                    put("version", item.version)
                    put("video_url", item.videoUrl)
                    put("created_at", item.createdAt)
                    put("page", cleanPage)
                    // Keeps the original order across pages of up to 1000 items each.
                    put("sort_order", (cleanPage - 1) * 1000 + index)
                    put("updated_at", now)
                }
                db.insertWithOnConflict("retro_rom_names", null, row, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } catch (_: Exception) {
        } finally {
            try { db.endTransaction() } catch (_: Exception) {}
        }
    }


    /**
     * Deletes cached pages after lastPage for one platform and query; lastPage 0 or below removes
     * every page of that key.
     */
    fun pruneRetroRomNamesAfterPage(
        platformSlug: String,
        query: String,
        lastPage: Int
    ) {
        val cleanPlatform = platformSlug.trim().ifBlank { "all" }
        val cleanQuery = query.trim().lowercase()
        ensureRetroRomNamesTable()
        try {
            dbHelper.writableDatabase.delete(
                "retro_rom_names",
                "platform_slug=? AND query=? AND page>?",
                arrayOf(cleanPlatform, cleanQuery, lastPage.coerceAtLeast(0).toString())
            )
        } catch (_: Exception) {}
    }

    /**
     * Returns 0 when no rows exist for the key or the query fails.
     */
    fun getRetroRomNamesLastUpdatedAt(
        platformSlug: String,
        query: String = ""
    ): Long {
        val cleanPlatform = platformSlug.trim().ifBlank { "all" }
        val cleanQuery = query.trim().lowercase()
        ensureRetroRomNamesTable()
        return try {
            dbHelper.readableDatabase.rawQuery(
                "SELECT MAX(updated_at) FROM retro_rom_names WHERE platform_slug=? AND query=?",
                arrayOf(cleanPlatform, cleanQuery)
            ).use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * The default maxAgeMs of 3,888,000,000 ms is 45 days (45 × 86,400,000). maxItems is clamped
     * to 8..5000 and maxPage to at least 1.
     */
    fun getRetroRomNames(
        platformSlug: String,
        query: String = "",
        maxAgeMs: Long = 3888000000L,
        maxItems: Int = 5000,
        maxPage: Int = Int.MAX_VALUE
    ): List<RetroCatalogGameItem> {
        val cleanPlatform = platformSlug.trim().ifBlank { "all" }
        val cleanQuery = query.trim().lowercase()
        val cappedMaxItems = maxItems.coerceIn(8, 5000)
        val cappedMaxPage = maxPage.coerceAtLeast(1)
        ensureRetroRomNamesTable()
        // Rows older than the cutoff are excluded but not deleted; with the default, a row saved
        // 46 days ago is skipped.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        // Initial capacity stops at 512 so a large limit does not preallocate 5000 slots.
        val out = ArrayList<RetroCatalogGameItem>(cappedMaxItems.coerceAtMost(512))
        try {
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT platform_slug, title, slug, description, cover, platform, genre, year, size, rating, downloads,
                       developer, views, version, video_url, created_at, page, query
                FROM retro_rom_names
                WHERE platform_slug=? AND query=? AND updated_at>=? AND page<=?
                ORDER BY page ASC, sort_order ASC, title COLLATE NOCASE ASC
                LIMIT $cappedMaxItems
                """.trimIndent(),
                arrayOf(cleanPlatform, cleanQuery, cutoff.toString(), cappedMaxPage.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    // Arguments are positional and follow the SELECT column order; reordering
                    // either side shifts fields. A null page reads as 0.
                    out.add(
                        RetroCatalogGameItem(
                            c.getString(0) ?: cleanPlatform,
                            c.getString(1) ?: "",
                            c.getString(2) ?: "",
                            c.getString(3) ?: "",
                            c.getString(4) ?: "",
                            c.getString(5) ?: "",
                            c.getString(6) ?: "",
                            c.getString(7) ?: "",
                            c.getString(8) ?: "",
                            c.getString(9) ?: "",
                            c.getString(10) ?: "",
                            c.getString(11) ?: "",
                            c.getString(12) ?: "",
                            c.getString(13) ?: "",
                            c.getString(14) ?: "",
                            c.getString(15) ?: "",
                            c.getInt(16),
                            c.getString(17) ?: cleanQuery
                        )
                    )
                }
            }
            // Keeps the first row per slug (or normalized title when the slug is blank).
            return out.distinctBy { it.slug.ifBlank { normalizedCacheKey(it.title) } }
        } catch (_: Exception) {
            // A failed read returns the same empty list as a cache miss.
            return emptyList()
        }
    }

    private fun tableHasAnyRow(table: String): Boolean {
        return try {
            dbHelper.readableDatabase.rawQuery("SELECT 1 FROM $table LIMIT 1", null).use { c ->
                c.moveToFirst()
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun tableHasColumn(table: String, column: String): Boolean {
        return try {
            dbHelper.readableDatabase.rawQuery("PRAGMA table_info($table)", null).use { c ->
                while (c.moveToNext()) {
                    if ((c.getString(1) ?: "").equals(column, ignoreCase = true)) return true
                }
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun addColumnIfMissing(table: String, column: String, definition: String) {
        try {
            val db = dbHelper.writableDatabase
            // Columns are only added to a table that already exists; a missing table is left
            // alone.
            if (tableHasAnyRow(table) || tableExists(table)) {
                if (!tableHasColumn(table, column)) {
                    db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
                }
            }
        } catch (_: Exception) {}
    }

    private fun tableExists(table: String): Boolean {
        return try {
            dbHelper.readableDatabase.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
                arrayOf(table)
            ).use { c -> c.moveToFirst() }
        } catch (_: Exception) {
            false
        }
    }

    private fun movieCatalogIndexIsCompleteSchema(): Boolean {
        return tableHasAnyRow("movie_catalog_index") &&
            tableHasColumn("movie_catalog_index", "content_key") &&
            tableHasColumn("movie_catalog_index", "is_kids")
    }

    private fun seriesCatalogIndexIsCompleteSchema(): Boolean {
        return tableHasAnyRow("series_catalog_index") &&
            tableHasColumn("series_catalog_index", "content_key") &&
            tableHasColumn("series_catalog_index", "is_kids")
    }

    private fun ensureFastCatalogTableCompatibility() {
        try {
            if (tableExists("movie_catalog_index")) {
                // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given,
                // so existing rows get 0 or ''.
                addColumnIfMissing("movie_catalog_index", "is_kids", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing("movie_catalog_index", "posicao", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing("movie_catalog_index", "movie_id", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("movie_catalog_index", "url", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("movie_catalog_index", "logo", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("movie_catalog_index", "category", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("movie_catalog_index", "name", "TEXT NOT NULL DEFAULT ''")
            }
            if (tableExists("series_catalog_index")) {
                addColumnIfMissing("series_catalog_index", "is_kids", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing("series_catalog_index", "posicao", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing("series_catalog_index", "series_id", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("series_catalog_index", "poster", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("series_catalog_index", "category", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("series_catalog_index", "serie", "TEXT NOT NULL DEFAULT ''")
            }
        } catch (_: Exception) {}
    }

    private fun ensureFastCatalogOpenIndexes() {
        // The check isn't synchronized, so two threads may both run the body; every statement uses
        // IF NOT EXISTS, so a second run only repeats work.
        if (fastCatalogOpenIndexesReady) return

        // Each statement fails on its own, so one missing table or column does not stop the other
        // indexes.
        fun safeIndex(db: SQLiteDatabase, sql: String, enabled: Boolean = true) {
            if (!enabled) return
            try { db.execSQL(sql) } catch (_: Exception) {}
        }

        try {
            val db = dbHelper.writableDatabase
            // Missing columns are added first, so the column checks below see the upgraded schema.
            ensureFastCatalogTableCompatibility()
            ensureTmdbMediaCacheTable()

            // Each index is created only when its table and every indexed column exist.
            val hasMoviesIndex = tableExists("movie_catalog_index") && tableHasColumn("movie_catalog_index", "category") && tableHasColumn("movie_catalog_index", "posicao")
            val hasMoviesKidsIndex = hasMoviesIndex && tableHasColumn("movie_catalog_index", "is_kids")
            val hasSeriesIndex = tableExists("series_catalog_index") && tableHasColumn("series_catalog_index", "category") && tableHasColumn("series_catalog_index", "posicao")
            val hasSeriesKidsIndex = hasSeriesIndex && tableHasColumn("series_catalog_index", "is_kids")
            val hasTmdbCacheIndex = tableExists("tmdb_media_cache") && tableHasColumn("tmdb_media_cache", "media_type") && tableHasColumn("tmdb_media_cache", "cache_key")

            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_movie_id ON movies(movie_id)")
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_name_nocase ON movies(name COLLATE NOCASE)")
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_category_pos ON movie_catalog_index(category, posicao)", hasMoviesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movie_catalog_name_nocase ON movie_catalog_index(name COLLATE NOCASE)", hasMoviesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_category_nocase ON movie_catalog_index(category COLLATE NOCASE)", hasMoviesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_kids_pos ON movie_catalog_index(is_kids, posicao)", hasMoviesKidsIndex)

            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_series_id ON series(series_id)")
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_name_nocase ON series(serie COLLATE NOCASE)")
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_category_pos ON series_catalog_index(category, posicao)", hasSeriesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_catalog_name_nocase ON series_catalog_index(serie COLLATE NOCASE)", hasSeriesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_category_nocase ON series_catalog_index(category COLLATE NOCASE)", hasSeriesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_kids_pos ON series_catalog_index(is_kids, posicao)", hasSeriesKidsIndex)

            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_tmdb_cache_key ON tmdb_media_cache(media_type, cache_key)", hasTmdbCacheIndex)
        } catch (_: Exception) {
        } finally {
            // Set in finally, so the flag flips even after a failure; later calls never retry the
            // index creation for this instance.
            fastCatalogOpenIndexesReady = true
        }
    }
}
