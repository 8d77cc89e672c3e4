package com.vellenix.plus

import android.database.sqlite.SQLiteDatabase

class IPTVRepo(private val db: IPTVDb) {

    /**
     * Counts distinct names, so one channel watched several times counts once. Rows with an empty
     * name or url are excluded. The indexes are ensured first because they include
     * continue_watching(tipo, nome).
     */
    fun countContinueWatchingLive(): Int {
        ensureLiveIndexes()
        return db.readableDatabase.rawQuery(
            """
            SELECT COUNT(DISTINCT nome)
            FROM continue_watching
            WHERE tipo='live' AND nome<>'' AND url<>''
            """.trimIndent(),
            null
        ).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    private fun count(db: SQLiteDatabase, table: String): Long {
        return db.rawQuery("SELECT COUNT(1) FROM $table", null).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }
    }

    fun getRecentAddedMovies(limit: Int = 18): List<MovieItem> {
        // Clamped to 1..50: for example, 0 becomes 1 and 200 becomes 50.
        val cappedLimit = limit.coerceIn(1, 50)
        val out = try {
            listRecentAddedMoviesPaged(0, cappedLimit, 50)
        } catch (_: Exception) {
            emptyList()
        }
        // An empty or failed recent-added page falls back to the general home candidates with the
        // same cap.
        if (out.isNotEmpty()) return out
        return try {
            listHomeMovieCandidates(cappedLimit)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * LIMIT applies before de-duplication by title key, so the result can hold fewer than limit
     * items. Any exception yields an empty list instead of propagating.
     */
    fun listHomeMovieCandidates(limit: Int = 120): List<MovieItem> {
        return try {
            ensureMovieIndexes()
            val out = ArrayList<MovieItem>(limit)
            val seen = HashSet<String>()
            db.readableDatabase.rawQuery(
                """
                SELECT name, logo, url, category, movie_id, tmdb_id
                FROM movies
                WHERE name<>'' AND url<>''
                ORDER BY CASE WHEN movie_id<>'' THEN 0 ELSE 1 END, id DESC
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0).orEmpty()
                    val url = c.getString(2).orEmpty()
                    if (name.isBlank() || url.isBlank()) continue
                    val key = catalogContentTitleKey(name)
                    if (seen.add(key)) {
                        // A tmdb_id that cannot be read as an int becomes 0.
                        val tmdbId = try { c.getInt(5) } catch (_: Exception) { 0 }
                        out.add(MovieItem(name, c.getString(1).orEmpty(), url, c.getString(3).orEmpty(), c.getString(4).orEmpty(), tmdbId))
                    }
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Same ordering and title de-duplication as the movie candidates: rows with a series_id come
     * first, then the highest id.
     */
    fun listHomeSeriesCandidates(limit: Int = 120): List<SeriesItem> {
        return try {
            val out = ArrayList<SeriesItem>(limit)
            val seen = HashSet<String>()
            db.readableDatabase.rawQuery(
                """
                SELECT serie, poster, category, series_id
                FROM series
                WHERE serie<>''
                ORDER BY CASE WHEN series_id<>'' THEN 0 ELSE 1 END, id DESC
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0).orEmpty()
                    if (name.isBlank()) continue
                    val key = catalogContentTitleKey(name)
                    if (seen.add(key)) {
                        out.add(SeriesItem(name, c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty()))
                    }
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    companion object {
        @Volatile
        private var liveIndexesReadyGlobal = false
        private val liveIndexLock = Any()
    }

    private fun ensureLiveIndexes() {
        if (liveIndexesReadyGlobal) return
        synchronized(liveIndexLock) {
            if (liveIndexesReadyGlobal) return
            try {
                val w = db.writableDatabase
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_category_name ON live(category, name COLLATE NOCASE)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_category_id ON live(category, id)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_name ON live(name COLLATE NOCASE)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_url ON live(url)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_stream_id ON live(stream_id)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_tipo_nome ON favorites(tipo, nome COLLATE NOCASE)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_tipo_criado_em ON favorites(tipo, criado_em DESC)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_continue_tipo_nome ON continue_watching(tipo, nome COLLATE NOCASE)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_continue_tipo_last_watched ON continue_watching(tipo, last_watched DESC)")
                liveIndexesReadyGlobal = true
            } catch (_: Exception) { }
        }
    }

    /**
     * Several tipo spellings are accepted. Unlike the home lists, query errors propagate to the
     * caller.
     */
    fun listFavoriteRetroGames(): List<RetroFavoriteGameItem> {
        val b = db.readableDatabase
        val out = mutableListOf<RetroFavoriteGameItem>()
        val seen = HashSet<String>()
        b.rawQuery(
            """
            SELECT nome, logo, url, category
            FROM favorites
            WHERE tipo IN ('game','games','retro_game','retro')
            ORDER BY criado_em DESC
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0).orEmpty()
                val logo = c.getString(1).orEmpty()
                val url = c.getString(2).orEmpty()
                val category = c.getString(3).orEmpty()
                if (nome.isBlank() || url.isBlank()) continue
                // Rows arrive newest first, so for a repeated normalized url the newest entry is
                // kept.
                val key = normKey(url.ifBlank { nome })
                if (!seen.add(key)) continue
                out.add(RetroFavoriteGameItem(nome, logo, url, category))
            }
        }
        return out
    }

    /**
     * "game" is one of the tipo values that listFavoriteRetroGames reads.
     */
    fun isRetroGameFavorite(slug: String): Boolean {
        return isFavorite("game", slug)
    }

    fun toggleRetroGameFavorite(title: String, cover: String, slug: String, platform: String): Boolean {
        // A blank slug never touches favorites and reports false.
        if (slug.isBlank()) return false
        return toggleFavorite("game", title, cover, slug, platform)
    }

    /**
     * Falls back to the trimmed raw key when normKey yields blank. Callers treat a result that is
     * still blank as "no key" and do nothing.
     */
    private fun normalizedCacheKey(key: String): String = normKey(key).ifBlank { key.trim() }

    private fun ensureTmdbMediaCacheTable() {
        val w = db.writableDatabase
        try {
            w.execSQL(
                """
                CREATE TABLE IF NOT EXISTS tmdb_media_cache (
                    media_type TEXT NOT NULL,
                    cache_key TEXT NOT NULL,
                    overview TEXT DEFAULT '',
                    release_date TEXT DEFAULT '',
                    rating REAL DEFAULT 0,
                    tmdb_id INTEGER DEFAULT 0,
                    logo_url TEXT DEFAULT '',
                    backdrop_url TEXT DEFAULT '',
                    updated_at INTEGER DEFAULT 0,
                    PRIMARY KEY(media_type, cache_key)
                )
                """.trimIndent()
            )
            w.execSQL("CREATE INDEX IF NOT EXISTS idx_tmdb_media_cache_type_key ON tmdb_media_cache(media_type, cache_key)")
        } catch (_: Exception) {
        }
    }

    private fun ensureTmdbEpisodeCacheTable() {
        val w = db.writableDatabase
        try {
            w.execSQL(
                """
                CREATE TABLE IF NOT EXISTS tmdb_episode_cache (
                    series_key TEXT NOT NULL,
                    season INTEGER NOT NULL,
                    episode INTEGER NOT NULL,
                    still_path TEXT DEFAULT '',
                    name TEXT DEFAULT '',
                    overview TEXT DEFAULT '',
                    vote_average REAL DEFAULT 0,
                    air_date TEXT DEFAULT '',
                    updated_at INTEGER DEFAULT 0,
                    PRIMARY KEY(series_key, season, episode)
                )
                """.trimIndent()
            )
            w.execSQL("CREATE INDEX IF NOT EXISTS idx_tmdb_episode_cache_key ON tmdb_episode_cache(series_key, season, episode)")
        } catch (_: Exception) {
        }
    }

    private fun ensureRetroGamesHomeCacheTable() {
        val w = db.writableDatabase
        try {
            w.execSQL(
                """
                CREATE TABLE IF NOT EXISTS retro_games_home_cache (
                    slug TEXT PRIMARY KEY,
                    title TEXT DEFAULT '',
                    cover TEXT DEFAULT '',
                    platform TEXT DEFAULT '',
                    genre TEXT DEFAULT '',
                    year TEXT DEFAULT '',
                    rating REAL DEFAULT 0,
                    sort_order INTEGER DEFAULT 0,
                    updated_at INTEGER DEFAULT 0
                )
                """.trimIndent()
            )
            w.execSQL("CREATE INDEX IF NOT EXISTS idx_retro_games_home_cache_order ON retro_games_home_cache(sort_order, updated_at DESC)")
        } catch (_: Exception) {
        }
    }

    private fun saveTmdbDetails(mediaType: String, key: String, overview: String, releaseDate: String, rating: Float, tmdbId: Int, logoUrl: String, backdropUrl: String) {
        // Blank keys are dropped before the table is created or written.
        val cacheKey = normalizedCacheKey(key)
        if (cacheKey.isBlank()) return
        ensureTmdbMediaCacheTable()
        val w = db.writableDatabase
        val cv = android.content.ContentValues().apply {
            put("overview", overview)
            put("release_date", releaseDate)
            put("rating", rating)
            put("tmdb_id", tmdbId)
            put("logo_url", logoUrl)
            put("backdrop_url", backdropUrl)
            put("updated_at", System.currentTimeMillis())
        }
        // Update first so an existing row keeps its place. If no row matched, the key columns are
        // added and a row is inserted. CONFLICT_REPLACE covers a row that appeared between the
        // update and the insert.
        val updated = try { w.update("tmdb_media_cache", cv, "media_type=? AND cache_key=?", arrayOf(mediaType, cacheKey)) } catch (_: Exception) { 0 }
        if (updated <= 0) {
            cv.put("media_type", mediaType)
            cv.put("cache_key", cacheKey)
            try { w.insertWithOnConflict("tmdb_media_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE) } catch (_: Exception) { }
        }
    }

    /**
     * Returns null both when no row exists and when the query fails.
     */
    private fun getTmdbDetails(mediaType: String, key: String): TmdbDetailsCache? {
        val cacheKey = normalizedCacheKey(key)
        if (cacheKey.isBlank()) return null
        ensureTmdbMediaCacheTable()
        return try {
            db.readableDatabase.rawQuery(
                "SELECT overview, release_date, rating, tmdb_id, logo_url, backdrop_url, updated_at FROM tmdb_media_cache WHERE media_type=? AND cache_key=? LIMIT 1",
                arrayOf(mediaType, cacheKey)
            ).use { c ->
                if (!c.moveToFirst()) return@use null
                TmdbDetailsCache(
                    overview = c.getString(0).orEmpty(),
                    releaseDate = c.getString(1).orEmpty(),
                    rating = c.getFloat(2),
                    tmdbId = c.getInt(3),
                    logoUrl = c.getString(4).orEmpty(),
                    backdropUrl = c.getString(5).orEmpty(),
                    updatedAt = c.getLong(6)
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only the one named column and updated_at are written, so other cached fields on an existing
     * row survive. A freshly inserted row gets the table defaults for the rest. A blank value is
     * skipped so it can never erase a stored asset.
     */
    private fun saveTmdbAsset(mediaType: String, key: String, column: String, value: String) {
        val cacheKey = normalizedCacheKey(key)
        if (cacheKey.isBlank() || value.isBlank()) return
        ensureTmdbMediaCacheTable()
        val w = db.writableDatabase
        val cv = android.content.ContentValues().apply {
            put(column, value)
            put("updated_at", System.currentTimeMillis())
        }
        val updated = try { w.update("tmdb_media_cache", cv, "media_type=? AND cache_key=?", arrayOf(mediaType, cacheKey)) } catch (_: Exception) { 0 }
        if (updated <= 0) {
            cv.put("media_type", mediaType)
            cv.put("cache_key", cacheKey)
            try { w.insertWithOnConflict("tmdb_media_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE) } catch (_: Exception) { }
        }
    }

    /**
     * The column name is placed into the SQL text rather than bound. The public wrappers pass only
     * "logo_url" or "backdrop_url".
     */
    private fun getTmdbAsset(mediaType: String, key: String, column: String): String {
        val cacheKey = normalizedCacheKey(key)
        if (cacheKey.isBlank()) return ""
        ensureTmdbMediaCacheTable()
        return try {
            db.readableDatabase.rawQuery(
                "SELECT $column FROM tmdb_media_cache WHERE media_type=? AND cache_key=? LIMIT 1",
                arrayOf(mediaType, cacheKey)
            ).use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() else "" }
        } catch (_: Exception) {
            ""
        }
    }

    fun saveMovieTmdbDetails(key: String, overview: String, releaseDate: String, rating: Float, tmdbId: Int, logoUrl: String, backdropUrl: String) {
        saveTmdbDetails("movie", key, overview, releaseDate, rating, tmdbId, logoUrl, backdropUrl)
        // Propagates a positive TMDB id into the catalog. Rows match the trimmed raw key either as
        // a case-insensitive name or as a movie_id, not the normalized cache key. Failures are
        // ignored.
        if (tmdbId > 0) {
            try {
                val raw = key.trim()
                if (raw.isNotBlank()) {
                    val cv = android.content.ContentValues().apply { put("tmdb_id", tmdbId) }
                    db.writableDatabase.update("movies", cv, "name = ? COLLATE NOCASE OR movie_id = ?", arrayOf(raw, raw))
                }
            } catch (_: Exception) {
            }
        }
    }

    fun getMovieTmdbDetails(key: String): TmdbDetailsCache? = getTmdbDetails("movie", key)
    fun saveMovieLogoTmdb(key: String, logoUrl: String) = saveTmdbAsset("movie", key, "logo_url", logoUrl)
    fun getMovieLogoTmdb(key: String): String = getTmdbAsset("movie", key, "logo_url")
    fun saveMovieBackdropTmdb(key: String, backdropUrl: String) = saveTmdbAsset("movie", key, "backdrop_url", backdropUrl)
    fun getMovieBackdropTmdb(key: String): String = getTmdbAsset("movie", key, "backdrop_url")

    fun saveSeriesTmdbDetails(key: String, overview: String, releaseDate: String, rating: Float, tmdbId: Int, logoUrl: String, backdropUrl: String) = saveTmdbDetails("series", key, overview, releaseDate, rating, tmdbId, logoUrl, backdropUrl)
    fun getSeriesTmdbDetails(key: String): TmdbDetailsCache? = getTmdbDetails("series", key)
    fun saveSeriesLogoTmdb(key: String, logoUrl: String) = saveTmdbAsset("series", key, "logo_url", logoUrl)
    fun getSeriesLogoTmdb(key: String): String = getTmdbAsset("series", key, "logo_url")
    fun saveSeriesBackdropTmdb(key: String, backdropUrl: String) = saveTmdbAsset("series", key, "backdrop_url", backdropUrl)
    fun getSeriesBackdropTmdb(key: String): String = getTmdbAsset("series", key, "backdrop_url")

}
