package com.vellenix.plus

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class IPTVRepo(context: Context) {
    private val dbHelper = IPTVDb(context)

    private fun isKidsCategoryNameForRepo(category: String): Boolean {
        val n = normKey(category)

        // Anime is checked first so that names like "animacao japonesa", which also contain
        // "animacao", never count as kids categories.
        if (isAnimeCategoryNameForRepo(category)) return false

        // These are substring checks on the normKey form, so any category whose key contains one
        // of these fragments matches, and shorter fragments also cover their longer forms.
        return n.contains("infant") ||
            n.contains("animacao") ||
            n.contains("cartoon") ||
            n.contains("desenho") ||
            n.contains("kids") ||
            n.contains("kid") ||
            n.contains("crianca") ||
            n.contains("criancas") ||
            n.contains("famil") ||
            n.contains("family")
    }
    private fun isAnimeCategoryNameForRepo(category: String): Boolean {
        val n = normKey(category)
        return n.contains("anime") ||
            n.contains("animes") ||
            n.contains("crunchyroll") ||
            n.contains("otaku") ||
            n.contains("japan") ||
            n.contains("japones") ||
            n.contains("japonesa") ||
            n.contains("animacao japonesa") ||
            n.contains("donghua")
    }
    fun listAnimeSeriesCategories(): List<String> {
        ensureKidsIndexes()
        // Keyed by normKey, so spellings that normalize to the same key collapse into one entry.
        // The first spelling seen wins, and the order is the order of first appearance.
        val out = linkedMapOf<String, String>()
        fun add(category: String) {
            val clean = category.trim()
            val key = normKey(clean)
            if (clean.isNotBlank() && key.isNotBlank() && isAnimeCategoryNameForRepo(clean)) out.putIfAbsent(key, clean)
        }
        try {
            // The indexed list is read first, so its spelling takes precedence. The raw table
            // below only adds keys that are still missing. Each source fails on its own, and if
            // both fail the result is empty.
            listIndexedSeriesCategoriesFast().forEach(::add)
        } catch (_: Exception) {}
        try {
            val db = dbHelper.readableDatabase
            db.rawQuery("SELECT DISTINCT category FROM series WHERE category<>'' ORDER BY category COLLATE NOCASE", null).use { cursor ->
                while (cursor.moveToNext()) add(cursor.getString(0) ?: "")
            }
        } catch (_: Exception) {}
        return out.values.toList()
    }

    /**
     * Runs on every access. Creation errors are swallowed, and a later query on a missing table
     * falls into the caller's catch and its default value.
     */
    private fun ensureKidsCacheTable() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS kids_home_cache (
                    cache_key TEXT PRIMARY KEY,
                    cache_json TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_kids_home_cache_updated ON kids_home_cache(updated_at)")
        } catch (_: Exception) {
        }
    }

    fun saveKidsHomeCache(json: String) {
        try {
            ensureKidsCacheTable()
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put("cache_key", "kids_home")
                put("cache_json", json)
                put("updated_at", System.currentTimeMillis())
            }
            // cache_key is the primary key, so REPLACE keeps exactly one "kids_home" row and
            // overwrites its JSON and timestamp.
            db.insertWithOnConflict("kids_home_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns "" when no row exists or on any error, so callers cannot tell a missing cache from a
     * failed read.
     */
    fun getKidsHomeCache(): String {
        return try {
            ensureKidsCacheTable()
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT cache_json
                FROM kids_home_cache
                WHERE cache_key='kids_home'
                LIMIT 1
                """.trimIndent(),
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) ?: "" else ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    fun getKidsHomeCacheUpdatedAt(): Long {
        return try {
            ensureKidsCacheTable()
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT updated_at
                FROM kids_home_cache
                WHERE cache_key='kids_home'
                LIMIT 1
                """.trimIndent(),
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    fun isKidsHomeCacheFresh(maxHours: Int = 24): Boolean {
        return try {
            val updatedAt = getKidsHomeCacheUpdatedAt()
            // The hours are widened to Long before multiplying, so large values cannot overflow
            // Int. For example, 24 hours is 86,400,000 ms. A stored time of 0 means the row is
            // missing or the read failed. A stored time later than now gives a negative age and
            // counts as fresh.
            if (updatedAt <= 0L) false else System.currentTimeMillis() - updatedAt < maxHours * 60L * 60L * 1000L
        } catch (_: Exception) {
            false
        }
    }

    fun clearKidsHomeCache() {
        try {
            ensureKidsCacheTable()
            dbHelper.writableDatabase.execSQL("DELETE FROM kids_home_cache WHERE cache_key='kids_home'")
        } catch (_: Exception) {
        }
    }
    private fun ensureEpgHttpCacheTable() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS epg_http_cache (
                    channel_key TEXT PRIMARY KEY,
                    channel_name TEXT NOT NULL,
                    epg_json TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_http_cache_updated ON epg_http_cache(updated_at)")
        } catch (_: Exception) {
        }
    }

    fun saveEpgHttpCache(channelKey: String, channelName: String, json: String) {
        try {
            // Blank keys and empty payloads are never stored. The key is trimmed here, and the
            // reads trim it the same way so lookups still match.
            if (channelKey.isBlank() || json.isBlank()) return
            ensureEpgHttpCacheTable()
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put("channel_key", channelKey.trim())
                put("channel_name", channelName.trim())
                put("epg_json", json)
                put("updated_at", System.currentTimeMillis())
            }
            db.insertWithOnConflict("epg_http_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {
        }
    }

    fun getEpgHttpCache(channelKey: String): String {
        return try {
            if (channelKey.isBlank()) return ""
            ensureEpgHttpCacheTable()
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT epg_json
                FROM epg_http_cache
                WHERE channel_key=?
                LIMIT 1
                """.trimIndent(),
                arrayOf(channelKey.trim())
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) ?: "" else ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    fun getEpgHttpCacheUpdatedAt(channelKey: String): Long {
        return try {
            if (channelKey.isBlank()) return 0L
            ensureEpgHttpCacheTable()
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT updated_at
                FROM epg_http_cache
                WHERE channel_key=?
                LIMIT 1
                """.trimIndent(),
                arrayOf(channelKey.trim())
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    fun isEpgHttpCacheFresh(channelKey: String, maxHours: Int = 24): Boolean {
        return try {
            val updatedAt = getEpgHttpCacheUpdatedAt(channelKey)
            // Same rule as the kids cache. A blank key reads as 0, so it is never fresh.
            if (updatedAt <= 0L) false else System.currentTimeMillis() - updatedAt < maxHours * 60L * 60L * 1000L
        } catch (_: Exception) {
            false
        }
    }

    fun clearOldEpgHttpCache(maxAgeHours: Int = 72) {
        try {
            ensureEpgHttpCacheTable()
            // With the default 72 hours, the cutoff is now minus 259,200,000 ms. Only rows
            // strictly older than that are deleted.
            val minKeep = System.currentTimeMillis() - maxAgeHours * 60L * 60L * 1000L
            dbHelper.writableDatabase.execSQL("DELETE FROM epg_http_cache WHERE updated_at < ?", arrayOf(minKeep))
        } catch (_: Exception) {
        }
    }

    fun listKidsMoviesPaged(offset: Int, limit: Int): List<MovieItem> {
        val indexed = listKidsMoviesIndexedPaged(offset, limit)
        // Query the raw movies table only when the catalog index has not been built yet.
        if (indexed.isNotEmpty() || tableHasAnyRow("movie_catalog_index")) return indexed

        ensureKidsIndexes()
        val categories = listKidsMovieCategories()
        if (categories.isEmpty()) return emptyList()

        val placeholders = categories.joinToString(",") { "?" }
        // The order must match the SQL: first one value per IN placeholder, then limit, then
        // offset for "LIMIT ? OFFSET ?".
        val args = ArrayList<String>().apply {
            addAll(categories)
            add(limit.toString())
            add(offset.toString())
        }.toTypedArray()

        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        // Grouping with NOCASE merges titles that differ only in letter case. Logo, url and
        // movie_id are each taken by a separate MAX, so they may come from different rows of the
        // group.
        val sql = """
        SELECT
            name,
            MAX(logo) as logo,
            MAX(url) as url,
            category,
            MAX(movie_id) as movie_id
        FROM movies
        WHERE category IN ($placeholders)
          AND name<>'' AND url<>''
        GROUP BY name COLLATE NOCASE
        ORDER BY name COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val n = c.getString(0) ?: ""
                val lg = c.getString(1) ?: ""
                val u = c.getString(2) ?: ""
                val cat = c.getString(3) ?: ""
                val mid = c.getString(4) ?: ""
                // The SQL only excludes exactly empty strings. This also drops whitespace-only
                // names and urls.
                if (n.isNotBlank() && u.isNotBlank()) out.add(MovieItem(n, lg, u, cat, mid))
            }
        }
        return out
    }

    fun countKidsMovies(): Int {
        ensureKidsIndexes()
        val categories = listKidsMovieCategories()
        if (categories.isEmpty()) return 0

        val placeholders = categories.joinToString(",") { "?" }
        val args = categories.toTypedArray()
        val db = dbHelper.readableDatabase
        val sql = """
        SELECT COUNT(DISTINCT name)
        FROM movies
        WHERE category IN ($placeholders)
          AND name<>'' AND url<>''
        """.trimIndent()
        return db.rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun listKidsSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
        val indexed = listKidsSeriesIndexedPaged(offset, limit)
        // Query the raw series table only when the catalog index has not been built yet.
        if (indexed.isNotEmpty() || tableHasAnyRow("series_catalog_index")) return indexed

        ensureKidsIndexes()
        val categories = listKidsSeriesCategories()
        if (categories.isEmpty()) return emptyList()

        val placeholders = categories.joinToString(",") { "?" }
        // Arguments follow the placeholder order: categories, then limit, then offset.
        val args = ArrayList<String>().apply {
            addAll(categories)
            add(limit.toString())
            add(offset.toString())
        }.toTypedArray()

        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        val sql = """
        SELECT
            serie,
            MAX(poster) as poster,
            category,
            MAX(series_id) as series_id
        FROM series
        WHERE category IN ($placeholders)
          AND serie<>'' AND series_id<>''
        GROUP BY serie COLLATE NOCASE
        ORDER BY serie COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val s = c.getString(0) ?: ""
                val p = c.getString(1) ?: ""
                val cat = c.getString(2) ?: ""
                val sid = c.getString(3) ?: ""
                // Whitespace-only titles or ids pass the SQL filter but are skipped here.
                if (s.isNotBlank() && sid.isNotBlank()) out.add(SeriesItem(s, p, cat, sid))
            }
        }
        return out
    }

    fun countKidsSeries(): Int {
        ensureKidsIndexes()
        val categories = listKidsSeriesCategories()
        if (categories.isEmpty()) return 0

        val placeholders = categories.joinToString(",") { "?" }
        val args = categories.toTypedArray()
        val db = dbHelper.readableDatabase
        val sql = """
        SELECT COUNT(DISTINCT serie)
        FROM series
        WHERE category IN ($placeholders)
          AND serie<>'' AND series_id<>''
        """.trimIndent()
        return db.rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }
}
