package com.vellenix.plus.mobile

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class IPTVRepo(
    private val appCtx: Context,
    private val dbHelper: IPTVDb
) {

    fun listRandomSeries(limit: Int): List<SeriesItem> {
        // Guests get no series at all, while guest movie calls go to PublicM3UProvider instead.
        if (GuestMode.isGuest(appCtx)) return emptyList()

        return try {
            val db = dbHelper.readableDatabase
            // This sits inside the try, so a negative limit makes ArrayList throw and the caller
            // gets an empty list.
            val out = ArrayList<SeriesItem>(limit)
            val seen = HashSet<String>()

            val sql = """
                SELECT serie, poster, category
                FROM series
                ORDER BY RANDOM()
                LIMIT ?
            """.trimIndent()

            // The limit goes in as a string because rawQuery binds only string arguments.
            db.rawQuery(sql, arrayOf(limit.toString())).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0) ?: ""
                    if (name.isBlank()) continue

                    val poster = c.getString(1) ?: ""
                    val category = c.getString(2) ?: ""
                    // Dedupe happens after the SQL LIMIT, so repeated names can leave fewer than
                    // limit items.
                    val k = normKey(name)
                    if (k in seen) continue
                    seen.add(k)

                    out.add(
                        SeriesItem(
                            name = name,
                            poster = normalizePoster(poster),
                            category = category
                        )
                    )
                }
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun listRandomMovies(limit: Int = 50): List<MovieItem> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.randomMovies(appCtx, limit)

        return try {
            val db = dbHelper.readableDatabase
            val out = ArrayList<MovieItem>(limit)
            val seen = HashSet<String>()

            val sql = """
                SELECT name, logo, url, category
                FROM movies
                ORDER BY RANDOM()
                LIMIT ?
            """.trimIndent()

            db.rawQuery(sql, arrayOf(limit.toString())).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0) ?: ""
                    val url = c.getString(2) ?: ""
                    if (name.isBlank() || url.isBlank()) continue

                    val logo = c.getString(1) ?: ""
                    val category = c.getString(3) ?: ""
                    val k = normKey(name)
                    if (k in seen) continue
                    seen.add(k)

                    out.add(
                        MovieItem(
                            name = name,
                            logo = normalizePoster(logo),
                            url = url,
                            category = category
                        )
                    )
                }
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }


    fun listMoviesByCategoryPaged(category: String, offset: Int, limit: Int): List<MovieItem> {
        return if (GuestMode.isGuest(appCtx)) {
            PublicM3UProvider.movieByCategory(appCtx, category, offset, limit)
        } else {
            val wanted = category.trim()
            if (wanted.isBlank()) {
                emptyList()
            } else {
                ensureFastIndexes()

                val safeOffset = offset.coerceAtLeast(0)
                // A negative offset becomes 0, and the page size is kept between 1 and 180.
                val safeLimit = limit.coerceIn(1, 180)
                val version = catalogCacheVersion()
                // The catalog version is part of the key, so pages cached before a catalog change
                // are never served again. The key also holds the offset and the clamped limit, so
                // each page is cached on its own.
                val cacheKey = "category|$version|${wanted.lowercase()}|${normKey(wanted)}|${safeOffset}|${safeLimit}"
                // A cache hit returns before the database is opened.
                moviePageGet(cacheKey)?.let { return it }

                val db = dbHelper.readableDatabase
                val out = ArrayList<MovieItem>(safeLimit)
                val seen = HashSet<String>()
                val categoryMatch = resolveCategoryMatch("movies", wanted)
                val (where, args) = buildCategoryWhere(categoryMatch)

                try {
                    val sql = """
                    SELECT name,
                           CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                           url,
                           category,
                           rating
                    FROM movies
                    WHERE $where AND name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''
                    ORDER BY posicao ASC, name COLLATE NOCASE, id ASC
                    """.trimIndent()

                    db.rawQuery(sql, args).use { c ->
                        var seenRows = 0
                        // The SQL has no LIMIT or OFFSET because paging must happen after the
                        // dedupe. The scan stops as soon as the page is full.
                        while (c.moveToNext() && out.size < safeLimit) {
                            val name = c.getString(0) ?: ""
                            val url = c.getString(2) ?: ""
                            if (name.isBlank() || url.isBlank()) continue

                            val cat = c.getString(3) ?: ""
                            // Dedupe by URL, or by name and category when the URL is blank
                            val dedupeKey = url.trim().ifBlank { "${normKey(name)}|${normKey(cat)}" }
                            // seen.add returns false for a key already present, so the duplicate
                            // check and the insert happen in one step.
                            if (dedupeKey.isBlank() || !seen.add(dedupeKey)) continue

                            // The offset counts only unique rows that survived the dedupe, so a
                            // duplicate URL never shifts page boundaries. With offset 20 and limit
                            // 10, the first 20 unique URLs are skipped and the next 10 are
                            // returned.
                            val rowIndex = seenRows
                            seenRows++
                            if (rowIndex < safeOffset) continue

                            // A decimal comma is accepted: "7,5" becomes 7.5. A blank or
                            // non-numeric rating becomes null.
                            val rating = (c.getString(4) ?: "").replace(",", ".").toFloatOrNull()
                            out.add(
                                MovieItem(
                                    name = name,
                                    logo = normalizePoster(c.getString(1)),
                                    url = url,
                                    category = cat,
                                    rating = rating
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // On failure, fall through to the fallbacks below.
                }

                // The fallbacks run only when the main query returned nothing, and that includes
                // the case where it threw.
                if (out.isEmpty()) {
                    // This fallback reads the whole table and filters rows in Kotlin, where
                    // category_id and category_ids can also match.
                    out += listMoviesByCategoryPagedFallback(wanted, safeOffset, safeLimit, categoryMatch)
                }

                if (out.isEmpty()) {
                    out += listMoviesByCategoryPagedRemoteFallback(wanted, safeOffset, safeLimit, categoryMatch)
                }

                val finalResult = out.toList()
                // Only results approved by shouldCachePage are stored, so other results are
                // fetched again next time.
                if (shouldCachePage(finalResult, safeOffset)) {
                    moviePagePut(cacheKey, finalResult)
                }
                finalResult
            }
        }
    }


    private fun listMoviesByCategoryPagedFallback(
        category: String,
        offset: Int,
        limit: Int,
        categoryMatch: CategoryMatch = resolveCategoryMatch("movies", category)
    ): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        val seen = HashSet<String>()

        try {
            val sql = """
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating,
                       category_id,
                       category_ids
                FROM movies
                WHERE name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE, id ASC
            """.trimIndent()

            db.rawQuery(sql, null).use { c ->
                var seenRows = 0
                while (c.moveToNext() && out.size < limit) {
                    // The category test runs before the dedupe, so rows from other categories
                    // never use up a dedupe key or an offset slot.
                    if (!rowMatchesCategory(categoryMatch, c.getString(3), c.getString(5), c.getString(6))) continue

                    val name = c.getString(0) ?: ""
                    val url = c.getString(2) ?: ""
                    val cat = c.getString(3) ?: ""

                    val dedupeKey = url.trim().ifBlank { "${normKey(name)}|${normKey(cat)}" }
                    if (dedupeKey.isBlank() || !seen.add(dedupeKey)) continue

                    val rowIndex = seenRows
                    seenRows++
                    if (rowIndex < offset) continue

                    val rating = (c.getString(4) ?: "").replace(",", ".").toFloatOrNull()
                    out.add(MovieItem(name, normalizePoster(c.getString(1)), url, cat, rating))
                }
            }
        } catch (e: Exception) {
            // Return whatever was collected before the failure.
        }

        return out
    }

    fun limparAgendamentosVencidos() {
        val db = dbHelper.writableDatabase
        val agora = System.currentTimeMillis()
        // epg_end is compared with epoch milliseconds, so it must be stored in that unit.
        db.execSQL("DELETE FROM epg_agendamentos WHERE epg_end < ?", arrayOf(agora))
    }


    fun getSeriesPosterByName(serie: String): String {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT poster FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        )
        cursor.use {
            // A missing row and a null poster both come back as "".
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    fun saveMoviePoster(title: String, poster: String) {
        dbHelper.writableDatabase.apply {
            val cv = ContentValues().apply { put("poster", poster) }
            // Every row with this exact name is updated, while getMoviePoster reads only the first
            // match.
            update("movies", cv, "name=?", arrayOf(title))
        }
    }


    fun getMoviePoster(title: String): String {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT poster FROM movies WHERE name=? LIMIT 1",
            arrayOf(title)
        )
        cursor.use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }


    fun saveSeriesPoster(serie: String, poster: String) {
        dbHelper.writableDatabase.apply {
            val cv = ContentValues().apply { put("poster", poster) }
            update("series", cv, "serie=?", arrayOf(serie))
        }
    }


    fun getSeriesPoster(serie: String): String {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("SELECT poster FROM series WHERE serie=? LIMIT 1", arrayOf(serie))
        cursor.use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    /**
     * This runs before every watched-episode call. IF NOT EXISTS makes repeat runs do nothing.
     */
    private fun ensureEpisodesWatchedTable() {
        val db = dbHelper.writableDatabase
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS episodes_watched (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                serie TEXT NOT NULL,
                season INTEGER NOT NULL,
                episode INTEGER NOT NULL,
                watched_at INTEGER NOT NULL DEFAULT 0,
                UNIQUE(serie, season, episode)
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_epswatched_serie ON episodes_watched(serie)"
        )
    }

    fun isEpisodeWatched(serie: String, season: Int, episode: Int): Boolean {
        ensureEpisodesWatchedTable()
        val cursor = dbHelper.readableDatabase.rawQuery(
            "SELECT 1 FROM episodes_watched WHERE serie=? AND season=? AND episode=? LIMIT 1",
            arrayOf(serie, season.toString(), episode.toString())
        )
        // The result is true when at least one matching row exists.
        cursor.use { return it.moveToFirst() }
    }

    fun markEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        dbHelper.writableDatabase.apply {
            val cv = ContentValues().apply {
                put("serie", serie)
                put("season", season)
                put("episode", episode)
                put("watched_at", System.currentTimeMillis())
            }
            // Because of UNIQUE(serie, season, episode), marking an episode again replaces its row
            // and refreshes watched_at instead of adding a duplicate.
            insertWithOnConflict(
                "episodes_watched",
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    fun unmarkEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM episodes_watched WHERE serie=? AND season=? AND episode=?",
            arrayOf(serie, season.toString(), episode.toString())
        )
    }

    fun clearWatchedForSerie(serie: String) {
        ensureEpisodesWatchedTable()
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM episodes_watched WHERE serie=?",
            arrayOf(serie)
        )
    }

    fun getRelatedMovies(title: String, limit: Int = 24): List<MovieItem> =
        getRelatedMoviesFromDb(title, limit)

}
