package com.vellenix.plus

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.util.Locale

class IPTVRepo(private val dbHelper: IPTVDb) {

    fun saveEpisodeTmdbInfo(
        seriesKey: String,
        season: Int,
        episode: Int,
        stillPath: String?,
        name: String?,
        overview: String?,
        voteAverage: Float,
        airDate: String?
    ) {
        val key = normalizedCacheKey(seriesKey)
        // A blank key or a season or episode of zero or below is ignored rather than stored,
        // matching the lookup, which returns null for the same input.
        if (key.isBlank() || season <= 0 || episode <= 0) return
        ensureTmdbEpisodeCacheTable()
        val values = ContentValues().apply {
            put("series_key", key)
            put("season", season)
            put("episode", episode)
            put("still_path", stillPath)
            put("name", name)
            put("overview", overview)
            put("vote_average", voteAverage)
            put("air_date", airDate)
            put("updated_at", System.currentTimeMillis())
        }
        // Any row that conflicts on a unique key is replaced rather than kept. Write errors are
        // dropped silently.
        try { dbHelper.writableDatabase.insertWithOnConflict("tmdb_episode_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE) } catch (_: Exception) {}
    }

    fun getEpisodeTmdbInfo(seriesKey: String, season: Int, episode: Int): EpisodeTmdbInfo? {
        val key = normalizedCacheKey(seriesKey)
        if (key.isBlank() || season <= 0 || episode <= 0) return null
        ensureTmdbEpisodeCacheTable()
        return try {
            dbHelper.readableDatabase.rawQuery(
                """
SELECT still_path, name, overview, vote_average, air_date, updated_at
FROM tmdb_episode_cache
WHERE series_key=? AND season=? AND episode=?
LIMIT 1
""".trimIndent(),
                arrayOf(key, season.toString(), episode.toString())
            ).use { c ->
                if (!c.moveToFirst()) return null
                // NULL text columns come back as empty strings, so callers cannot tell a stored
                // NULL from an empty value.
                EpisodeTmdbInfo(
                    seriesKey = key,
                    season = season,
                    episode = episode,
                    stillPath = c.getString(0) ?: "",
                    name = c.getString(1) ?: "",
                    overview = c.getString(2) ?: "",
                    voteAverage = c.getFloat(3),
                    airDate = c.getString(4) ?: "",
                    updatedAt = c.getLong(5)
                )
            }
        } catch (_: Exception) { null }
    }

    fun saveRetroGamesHomeCache(items: List<RetroHomeGameItem>) {
        ensureRetroGamesHomeCacheTable()
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            // Only the first 30 items are stored. Skipped items leave gaps in sort_order, since
            // the index comes from the input list. Rows from earlier saves are not deleted.
            items.take(30).forEachIndexed { index, item ->
                val slug = item.slug.trim().ifBlank { normalizedCacheKey(item.title) }
                if (slug.isBlank() || item.title.isBlank()) return@forEachIndexed
                val values = ContentValues().apply {
                    put("slug", slug)
                    put("title", item.title)
                    put("cover", item.cover)
                    put("platform", item.platform)
                    put("genre", item.genre)
                    put("year", item.year)
                    put("rating", item.rating)
                    put("sort_order", index)
                    put("updated_at", now)
                }
                db.insertWithOnConflict("retro_games_home_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // This is reached only if every insert succeeded. Any exception rolls back the whole
            // batch, and the caller is not told.
            db.setTransactionSuccessful()
        } catch (_: Exception) {
        } finally {
            try { db.endTransaction() } catch (_: Exception) {}
        }
    }

    /**
     * The default age is 24 hours, which is 86,400,000 ms. Rows older than now minus maxAgeMs are
     * filtered out but never deleted here.
     */
    fun getRetroGamesHomeCache(maxAgeMs: Long = 24L * 60L * 60L * 1000L): List<RetroHomeGameItem> {
        ensureRetroGamesHomeCacheTable()
        val now = System.currentTimeMillis()
        return try {
            // Rows from an older save still inside maxAgeMs can come back too. At equal sort_order
            // the newer row comes first.
            dbHelper.readableDatabase.rawQuery(
                """
SELECT title, cover, platform, slug, genre, year, rating
FROM retro_games_home_cache
WHERE updated_at>=?
ORDER BY sort_order ASC, updated_at DESC
LIMIT 30
""".trimIndent(),
                arrayOf((now - maxAgeMs).toString())
            ).use { c ->
                val out = ArrayList<RetroHomeGameItem>()
                while (c.moveToNext()) {
                    out.add(
                        RetroHomeGameItem(
                            title = c.getString(0) ?: "",
                            cover = c.getString(1) ?: "",
                            platform = c.getString(2) ?: "",
                            slug = c.getString(3) ?: "",
                            genre = c.getString(4) ?: "",
                            year = c.getString(5) ?: "",
                            rating = c.getFloat(6)
                        )
                    )
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * If creation fails the method returns early, so no column or index changes are attempted.
     */
    private fun ensureRetroCatalogCacheTable() {
        val db = dbHelper.writableDatabase
        try {
            db.execSQL(
                """
CREATE TABLE IF NOT EXISTS retro_catalog_cache (
    platform_slug TEXT NOT NULL,
    slug TEXT NOT NULL,
    title TEXT DEFAULT '',
    description TEXT DEFAULT '',
    cover TEXT DEFAULT '',
    platform TEXT DEFAULT '',
    genre TEXT DEFAULT '',
    year TEXT DEFAULT '',
    size TEXT DEFAULT '',
    rating TEXT DEFAULT '',
    downloads TEXT DEFAULT '',
    developer TEXT DEFAULT '',
    views TEXT DEFAULT '',
    version TEXT DEFAULT '',
    video_url TEXT DEFAULT '',
    created_at TEXT DEFAULT '',
    page INTEGER DEFAULT 1,
    query TEXT DEFAULT '',
    sort_order INTEGER DEFAULT 0,
    updated_at INTEGER DEFAULT 0,
    PRIMARY KEY(platform_slug, slug, query)
)
""".trimIndent()
            )
        } catch (_: Exception) { return }

        // CREATE TABLE IF NOT EXISTS leaves an older table unchanged, so the column list is read
        // here to add columns it lacks.
        val existing = HashSet<String>()
        try {
            db.rawQuery("PRAGMA table_info(retro_catalog_cache)", null).use { c ->
                val idx = c.getColumnIndex("name")
                while (c.moveToNext()) {
                    // A cursor without a "name" column adds nothing, so later ALTERs all run.
                    if (idx >= 0) existing.add(c.getString(idx) ?: "")
                }
            }
        } catch (_: Exception) {}

        try {
            val columns = listOf(
                "developer" to "TEXT DEFAULT ''",
                "views" to "TEXT DEFAULT ''",
                "version" to "TEXT DEFAULT ''",
                "video_url" to "TEXT DEFAULT ''",
                "created_at" to "TEXT DEFAULT ''"
            )
            columns.forEach { (col, def) ->
                if (!existing.contains(col)) {
                    try { db.execSQL("ALTER TABLE retro_catalog_cache ADD COLUMN $col $def") } catch (_: Exception) {}
                }
            }
            // This index matches the read path's platform_slug and query filter and its sort_order
            // ordering.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_retro_catalog_cache_platform ON retro_catalog_cache(platform_slug, query, sort_order, updated_at DESC)")
        } catch (_: Exception) {}
    }

    fun saveRetroCatalogGamesCache(platformSlug: String, query: String, page: Int, items: List<RetroCatalogGameItem>) {
        // The blank-to "all" and trimmed, lowercased query rules must stay identical to
        // getRetroCatalogGamesCache, or saved rows will never be found.
        val key = platformSlug.trim().ifBlank { "all" }
        val q = query.trim().lowercase(Locale.ROOT)
        // An empty list writes nothing and does not create the table.
        if (items.isEmpty()) return
        ensureRetroCatalogCacheTable()
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            items.forEachIndexed { index, item ->
                val slug = item.slug.trim().ifBlank { normalizedCacheKey(item.title) }
                if (slug.isBlank() || item.title.isBlank()) return@forEachIndexed
                val values = ContentValues().apply {
                    put("platform_slug", key)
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
                    put("page", page)
                    put("query", q)
                    // Rows are ordered across pages by giving each page its own block of 1000
                    // positions: page 3, index 5 gives 2005. A page below 1 counts as page 1. A
                    // page with more than 1000 items would overlap the next page's range.
                    put("sort_order", ((page.coerceAtLeast(1) - 1) * 1000) + index)
                    put("updated_at", now)
                }
                db.insertWithOnConflict("retro_catalog_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } catch (_: Exception) {
        } finally {
            try { db.endTransaction() } catch (_: Exception) {}
        }
    }

    /**
     * The default age is 7 days, which is 604,800,000 ms.
     */
    fun getRetroCatalogGamesCache(platformSlug: String, query: String = "", maxAgeMs: Long = 7L * 24L * 60L * 60L * 1000L, maxItems: Int = 1200): List<RetroCatalogGameItem> {
        // Same normalization as saveRetroCatalogGamesCache, so both sides agree on the key.
        val key = platformSlug.trim().ifBlank { "all" }
        val q = query.trim().lowercase(Locale.ROOT)
        // maxItems is clamped, so 0 reads 8 rows and 5000 reads 2000.
        val limit = maxItems.coerceIn(8, 2000)
        ensureRetroCatalogCacheTable()
        val now = System.currentTimeMillis()
        return try {
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT platform_slug, title, slug, description, cover, platform, genre, year, size, rating, downloads,
                       developer, views, version, video_url, created_at, page, query
                FROM retro_catalog_cache
                WHERE platform_slug=? AND query=? AND updated_at>=?
                ORDER BY sort_order ASC, updated_at DESC
                LIMIT $limit
                """.trimIndent(),
                arrayOf(key, q, (now - maxAgeMs).toString())
            ).use { c ->
                val out = ArrayList<RetroCatalogGameItem>(limit.coerceAtMost(512))
                while (c.moveToNext()) {
                    out.add(
                        RetroCatalogGameItem(
                            platformSlug = c.getString(0) ?: key,
                            title = c.getString(1) ?: "",
                            slug = c.getString(2) ?: "",
                            description = c.getString(3) ?: "",
                            cover = c.getString(4) ?: "",
                            platform = c.getString(5) ?: "",
                            genre = c.getString(6) ?: "",
                            year = c.getString(7) ?: "",
                            size = c.getString(8) ?: "",
                            rating = c.getString(9) ?: "",
                            downloads = c.getString(10) ?: "",
                            developer = c.getString(11) ?: "",
                            views = c.getString(12) ?: "",
                            version = c.getString(13) ?: "",
                            videoUrl = c.getString(14) ?: "",
                            createdAt = c.getString(15) ?: "",
                            page = c.getInt(16),
                            requestQuery = c.getString(17) ?: ""
                        )
                    )
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }


    private fun ensureRetroRomNamesTable() {
        val db = dbHelper.writableDatabase
        try {
            db.execSQL(
                """
CREATE TABLE IF NOT EXISTS retro_rom_names (
    platform_slug TEXT NOT NULL,
    query TEXT NOT NULL DEFAULT '',
    slug TEXT NOT NULL,
    title TEXT NOT NULL DEFAULT '',
    description TEXT DEFAULT '',
    cover TEXT DEFAULT '',
    platform TEXT DEFAULT '',
    genre TEXT DEFAULT '',
    year TEXT DEFAULT '',
    size TEXT DEFAULT '',
    rating TEXT DEFAULT '',
    downloads TEXT DEFAULT '',
    developer TEXT DEFAULT '',
    views TEXT DEFAULT '',
    version TEXT DEFAULT '',
    video_url TEXT DEFAULT '',
    created_at TEXT DEFAULT '',
    page INTEGER NOT NULL DEFAULT 1,
    sort_order INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY(platform_slug, query, slug)
)
""".trimIndent()
            )
            // If creating the table fails, these index statements are skipped, because they share
            // the same try block.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_retro_rom_names_page ON retro_rom_names(platform_slug, query, page, sort_order)")
            // NOCASE on title serves only lookups or orderings that also compare titles with
            // NOCASE.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_retro_rom_names_title ON retro_rom_names(platform_slug, query, title COLLATE NOCASE)")
        } catch (_: Exception) {}
    }

}
