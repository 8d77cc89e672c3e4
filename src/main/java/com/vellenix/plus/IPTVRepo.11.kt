package com.vellenix.plus

import android.content.ContentValues
import android.content.Context
import kotlin.concurrent.thread
import java.util.Locale

/**
 * Queries that read and write random picks, paged movie lists, poster lookups
 * and episode-watched state in the local database.
 */
class IPTVRepo(context: Context) {

    private val appCtx = context.applicationContext
    private val dbHelper = IPTVDb(appCtx)

    fun listLiveByCategoryFromDb(
        category: String,
        onDone: (List<LiveItem>) -> Unit
    ) {
        // onDone runs on this background thread, not the caller's. Any failure is reported as an
        // empty list.
        thread {
            val items = try {
                listLiveByCategory(category)
            } catch (_: Exception) {
                emptyList()
            }

            onDone(items)
        }
    }

    fun listLiveCategoriesFromDb(onDone: (List<String>) -> Unit) {
        thread {
            val items = try {
                listLiveCategories()
            } catch (_: Exception) {
                emptyList()
            }

            onDone(items)
        }
    }

    /**
     * LIMIT applies before de-duplication by title key and before blank titles are dropped, so
     * fewer than limit items can come back. Any error yields an empty list.
     */
    fun listRandomSeries(limit: Int = 50): List<SeriesItem> {
        return try {
            val list = ArrayList<SeriesItem>(limit)
            val seen = HashSet<String>()
            val c = dbHelper.readableDatabase.rawQuery(
                """
                SELECT serie, poster, category
                FROM series
                ORDER BY RANDOM()
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            )
            c.use {
                while (it.moveToNext()) {
                    val title = it.getString(0) ?: ""
                    if (title.isBlank()) continue

                    val poster = it.getString(1) ?: ""
                    val category = it.getString(2) ?: ""
                    val key = catalogContentTitleKey(title)
                    if (seen.contains(key)) continue
                    seen.add(key)

                    list.add(SeriesItem(title, poster, category))
                }
            }
            list
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun listRandomMovies(limit: Int = 50): List<MovieItem> {
        return try {
            val list = ArrayList<MovieItem>(limit)
            val seen = HashSet<String>()
            val c = dbHelper.readableDatabase.rawQuery(
                """
                SELECT name, logo, url, category, movie_id
                FROM movies
                ORDER BY RANDOM()
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            )
            c.use {
                while (it.moveToNext()) {
                    val title = it.getString(0) ?: ""
                    val url = it.getString(2) ?: ""
                    // Rows without a title or URL are skipped, as are titles whose key was already
                    // seen.
                    if (title.isBlank() || url.isBlank()) continue

                    val logo = it.getString(1) ?: ""
                    val category = it.getString(3) ?: ""
                    val movieId = it.getString(4) ?: ""
                    val key = catalogContentTitleKey(title)
                    if (seen.contains(key)) continue
                    seen.add(key)

                    list.add(
                        MovieItem(
                            title = title,
                            logo = logo,
                            url = url,
                            category = category,
                            movieId = movieId
                        )
                    )
                }
            }
            list
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun listMoviesByCategoryPaged(
        category: String,
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        // The cache key uses the trimmed, lower-cased category, so requests differing only in case
        // or surrounding spaces share one entry. The SQL below still matches the category exactly
        // as passed.
        val normalizedCategory = category.trim().lowercase(Locale.ROOT)
        val cacheKey = "movie:cat:$normalizedCategory:$offset:$limit"
        CatalogMemoryCache.get(appCtx, cacheKey)?.let { return it }

        val indexedItems = listMoviesByCategoryIndexedPaged(category, offset, limit)
        // The indexed result is used only when it fills the whole page. A short page falls through
        // to the table scan. CatalogMemoryCache.put returns the list it stores, so it doubles as
        // the return value.
        if (indexedItems.size >= limit) return CatalogMemoryCache.put(appCtx, cacheKey, indexedItems)

        ensureMovieIndexes()

        val list = ArrayList<MovieItem>(limit)
        val db = dbHelper.readableDatabase
        db.rawQuery(
            """
            SELECT
                name,
                logo,
                url,
                category,
                movie_id
            FROM movies
            WHERE category=? AND name<>'' AND url<>''
            ORDER BY rowid ASC
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(category, limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val title = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val cat = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""

                if (title.isNotBlank() && url.isNotBlank()) {
                    list.add(
                        MovieItem(
                            title = title,
                            logo = logo,
                            url = url,
                            category = cat,
                            movieId = movieId
                        )
                    )
                }
            }
        }

        // This fallback runs only when the scan found nothing. It pages the full category list in
        // memory: for offset 40, limit 20 and 50 items it returns items 40..49. An offset past the
        // end caches an empty page.
        if (list.isEmpty() && category.isNotBlank()) {
            val all = listMoviesByCategory(category)
            if (offset >= all.size) return CatalogMemoryCache.put(appCtx, cacheKey, emptyList())
            return CatalogMemoryCache.put(appCtx, cacheKey, all.drop(offset).take(limit))
        }

        return CatalogMemoryCache.put(appCtx, cacheKey, list)
    }

    fun searchMoviesPaged(
        query: String,
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        val indexedItems = searchMoviesIndexedPaged(query, offset, limit)
        if (indexedItems.size >= limit) return indexedItems

        ensureMovieIndexes()
        // The arguments must follow placeholder order: contains, contains, exact, prefix, limit,
        // offset. For query " Alien " they are "%Alien%", "%Alien%", "Alien", "Alien%".
        val like = "%${query.trim()}%"
        val list = ArrayList<MovieItem>(limit)
        val db = dbHelper.readableDatabase
        // Ranking puts exact name matches first, then name prefixes, then other name or category
        // hits. Within a rank, rows keep rowid order, which keeps paging stable. Unlike the
        // category path, search results are not cached.
        db.rawQuery(
            """
            SELECT
                name,
                logo,
                url,
                category,
                movie_id
            FROM movies
            WHERE (name LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
              AND name<>'' AND url<>''
            ORDER BY CASE
                WHEN name LIKE ? COLLATE NOCASE THEN 0
                WHEN name LIKE ? COLLATE NOCASE THEN 1
                ELSE 2
            END, rowid ASC
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(like, like, query.trim(), "${query.trim()}%", limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val title = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val cat = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""

                if (title.isNotBlank() && url.isNotBlank()) {
                    list.add(
                        MovieItem(
                            title = title,
                            logo = logo,
                            url = url,
                            category = cat,
                            movieId = movieId
                        )
                    )
                }
            }
        }
        return list
    }

    fun countSearchMovies(query: String): Int {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val like = "%${query.trim()}%"

        val c = db.rawQuery(
            """
            SELECT COUNT(DISTINCT name)
            FROM movies
            WHERE (name LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
              AND name<>'' AND url<>''
            """.trimIndent(),
            arrayOf(like, like)
        )

        c.use {
            if (it.moveToFirst()) {
                return it.getInt(0)
            }
        }

        return 0
    }

    fun getMovieCategoryCounts(): Map<String, Int> {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val map = LinkedHashMap<String, Int>()

        db.rawQuery(
            """
            SELECT category, COUNT(DISTINCT name) as qtd
            FROM movies
            WHERE category<>'' AND name<>'' AND url<>''
            GROUP BY category
            ORDER BY category COLLATE NOCASE
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val cat = c.getString(0) ?: ""
                val qtd = c.getInt(1)
                if (cat.isNotBlank()) {
                    map[cat] = qtd
                }
            }
        }

        return map
    }

    fun limparAgendamentosVencidos() {
        val db = dbHelper.writableDatabase
        val agora = System.currentTimeMillis()
        // Removes schedules whose end time is earlier than now, in epoch milliseconds.
        db.execSQL("DELETE FROM epg_agendamentos WHERE epg_end < ?", arrayOf(agora))
    }

    fun getSeriesPosterByName(serie: String): String {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT poster FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        )

        return cursor.use {
            if (it.moveToFirst()) it.getString(0) ?: "" else ""
        }
    }

    fun saveMoviePoster(title: String, poster: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("poster", poster)

        // Every movie row with this exact name gets the poster, not just the first.
        db.update(
            "movies",
            cv,
            "name=?",
            arrayOf(title)
        )
    }

    fun getMoviePoster(title: String): String {
        val db = dbHelper.readableDatabase
        // With several rows of the same name, LIMIT 1 without ORDER BY gives no fixed choice. A
        // missing row or a null poster both yield "".
        val cursor = db.rawQuery(
            "SELECT poster FROM movies WHERE name=? LIMIT 1",
            arrayOf(title)
        )

        return cursor.use {
            if (it.moveToFirst()) it.getString(0) ?: "" else ""
        }
    }

    fun saveSeriesPoster(serie: String, poster: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("poster", poster)

        db.update(
            "series",
            cv,
            "serie=?",
            arrayOf(serie)
        )
    }

    fun getSeriesPoster(serie: String): String {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT poster FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        )

        cursor.use {
            return if (it.moveToFirst()) {
                it.getString(0) ?: ""
            } else {
                ""
            }
        }
    }

    /**
     * Every episode method calls this first. IF NOT EXISTS makes repeated calls harmless, so the
     * table needs no separate setup step.
     */
    private fun ensureEpisodesWatchedTable() {
        val db = dbHelper.writableDatabase
        // Tabela de episódios já assistidos. Chave = (serie, temporada, episodio).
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
        val s = serie.trim()
        // A blank name or a non-positive season or episode is never stored, so this returns false
        // without querying. The trimmed name must equal the stored trimmed name.
        if (s.isBlank() || season <= 0 || episode <= 0) return false
        val db = dbHelper.readableDatabase
        val cur = db.rawQuery(
            "SELECT 1\nFROM episodes_watched\nWHERE serie=? AND season=? AND episode=?\nLIMIT 1",
            arrayOf(s, season.toString(), episode.toString())
        )
        return cur.use { it.moveToFirst() }
    }

    fun getWatchedEpisodeKeys(serie: String): Set<String> {
        ensureEpisodesWatchedTable()
        val s = serie.trim()
        if (s.isBlank()) return emptySet()
        val db = dbHelper.readableDatabase
        val set = linkedSetOf<String>()
        val cur = db.rawQuery(
            "SELECT season, episode FROM episodes_watched WHERE serie=? ORDER BY season, episode",
            arrayOf(s)
        )
        cur.use {
            while (it.moveToNext()) {
                val se = it.getInt(0)
                val ep = it.getInt(1)
                // Keys have the form "season:episode", for example "2:5". They are inserted in
                // season, then episode order.
                if (se > 0 && ep > 0) set.add("$se:$ep")
            }
        }
        return set
    }

    fun markEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        val s = serie.trim()
        if (s.isBlank() || season <= 0 || episode <= 0) return
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("serie", s)
            put("season", season)
            put("episode", episode)
            put("watched_at", System.currentTimeMillis())
        }
        // CONFLICT_REPLACE relies on UNIQUE(serie, season, episode). Marking an episode again
        // replaces its row and refreshes watched_at instead of adding a duplicate.
        db.insertWithOnConflict(
            "episodes_watched", null, cv,
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun unmarkEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        val s = serie.trim()
        if (s.isBlank() || season <= 0 || episode <= 0) return
        val db = dbHelper.writableDatabase
        db.execSQL(
            "DELETE FROM episodes_watched WHERE serie=? AND season=? AND episode=?",
            arrayOf(s, season.toString(), episode.toString())
        )
    }

    fun clearWatchedForSerie(serie: String) {
        ensureEpisodesWatchedTable()
        val db = dbHelper.writableDatabase
        // The name is matched exactly as passed. The other episode methods trim it first.
        db.execSQL("DELETE FROM episodes_watched WHERE serie=?", arrayOf(serie))
    }

    fun getRelatedMovies(title: String, limit: Int = 24): List<MovieItem> {
        return getRelatedMoviesFromDb(title, limit)
    }
}
