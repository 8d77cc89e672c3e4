package com.vellenix.plus

import android.content.Context
import android.content.SharedPreferences

class IPTVRepo(context: Context, private val dbHelper: IPTVDb, private val prefsIptv: SharedPreferences) {
    private val appCtx = context.applicationContext

    fun searchLive(query: String): List<LiveItem> {
        // Runs before the length check, so even a one-character query prepares the indexes.
        ensureLiveSearchIndexes()
        val q = query.trim()
        // Queries shorter than two characters after trimming return nothing instead of matching
        // most of the table.
        if (q.length < 2) return emptyList()
        val prefix = "$q%"
        val contains = "%$q%"
        val db = dbHelper.readableDatabase
        val results = ArrayList<LiveItem>(80)
        val seen = HashSet<String>()

        // Exact name matches first, then name prefixes, then category prefixes.
        db.rawQuery(
            """
            SELECT name, logo, url, epg, stream_id, epg_channel_id, category_id, category
            FROM live
            WHERE (name LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
              AND name<>'' AND url<>''
            ORDER BY CASE
                WHEN name = ? COLLATE NOCASE THEN 0
                WHEN name LIKE ? COLLATE NOCASE THEN 1
                WHEN category LIKE ? COLLATE NOCASE THEN 2
                ELSE 3
            END, name COLLATE NOCASE
            LIMIT 180
            """.trimIndent(),
            arrayOf(contains, contains, q, prefix, prefix)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                // Rows arrive in rank order, so when several rows share a normalized name, the
                // best-ranked one is kept and later ones are skipped.
                if (!seen.add(normKey(name))) continue
                results.add(
                    buildLiveItem(
                        name,
                        c.getString(1) ?: "",
                        url,
                        c.getString(3) ?: "",
                        c.getString(7) ?: "",
                        c.getString(4) ?: "",
                        c.getString(5) ?: "",
                        c.getString(6) ?: ""
                    )
                )
                // The SQL limit of 180 leaves room for rows dropped as blank or as duplicates, so
                // up to 80 distinct names can still be returned.
                if (results.size >= 80) break
            }
        }
        return results
    }

    fun saveChannelEPG(channelName: String, epg: String) {
        val db = dbHelper.writableDatabase
        // Updates every row whose name matches exactly and case-sensitively. If no row matches,
        // nothing is written.
        db.execSQL("UPDATE live SET epg=? WHERE name=?", arrayOf(epg, channelName))
    }

    fun getChannelEPG(channelName: String): String {
        val db = dbHelper.readableDatabase
        // With several rows of the same name, the row read is whichever SQLite returns first. A
        // missing row or a NULL epg both give an empty string.
        db.rawQuery("SELECT epg FROM live WHERE name=?", arrayOf(channelName)).use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    // ================= MOVIES =================
    fun listMovieCategories(): List<String> {
        val indexed = listIndexedMovieCategoriesFast()
        if (indexed.isNotEmpty()) return indexed
        return queryList("SELECT DISTINCT category FROM movies").filter{it.isNotEmpty()}
    }

    fun listIndexedMovieCategoriesFast(): List<String> {
        // A cached list is returned as is, including an empty one. The value stored on a miss is
        // whatever put returns.
        CatalogMemoryCache.get(appCtx, "cats:movie")?.let { return it }
        val indexed = listIndexedCategoryOrder("movie_categories_order")
        val values = if (indexed.isNotEmpty()) indexed else listCachedCategoryOrder("cache_vod_cat_path", "cache_vod_cat")
        return CatalogMemoryCache.put(appCtx, "cats:movie", values)
    }

    fun listMoviesByCategory(category: String): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val movies = mutableListOf<MovieItem>()
        val seen = HashSet<String>()

        fun add(name: String, logo: String, url: String, cat: String, movieId: String) {
            if (name.isBlank() || url.isBlank()) return
            val key = catalogContentTitleKey(name)
            if (!seen.add(key)) return
            movies.add(MovieItem(name, logo, url, cat, movieId))
        }

        db.rawQuery(
            "SELECT name, logo, url, category, movie_id FROM movies WHERE category=? ORDER BY name COLLATE NOCASE",
            arrayOf(category)
        ).use {
            while (it.moveToNext()) {
                add(
                    name = it.getString(0) ?: "",
                    logo = it.getString(1) ?: "",
                    url = it.getString(2) ?: "",
                    cat = it.getString(3) ?: "",
                    movieId = it.getString(4) ?: ""
                )
            }
        }

        // Fallback: match rows whose stored category is an alias of the requested one.
        if (movies.isEmpty() && category.isNotBlank()) {
            db.rawQuery(
                "SELECT name, logo, url, category, movie_id FROM movies WHERE name<>'' AND url<>'' ORDER BY name COLLATE NOCASE",
                null
            ).use {
                while (it.moveToNext()) {
                    val rawCategory = it.getString(3) ?: ""
                    if (!isSpecialCategoryAliasMatch(category, rawCategory)) continue
                    add(
                        name = it.getString(0) ?: "",
                        logo = it.getString(1) ?: "",
                        url = it.getString(2) ?: "",
                        cat = rawCategory,
                        movieId = it.getString(4) ?: ""
                    )
                }
            }
        }
        return movies
    }

    fun searchMovies(query: String): List<MovieItem> {
        // A blank query becomes "%%", which matches every name, up to the 1200-row limit.
        val q = "%${query.trim()}%"
        val db = dbHelper.readableDatabase
        val results = mutableListOf<MovieItem>()
        val seen = HashSet<String>()

        db.rawQuery(
            """
            SELECT name, logo, url, category, movie_id
            FROM movies
            WHERE name LIKE ? COLLATE NOCASE
            ORDER BY name COLLATE NOCASE
            LIMIT 1200
            """.trimIndent(),
            arrayOf(q)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val category = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                val key = catalogContentTitleKey(name)
                // Deduplication happens after LIMIT, so fewer than 1200 items can come back even
                // when more titles match.
                if (!seen.add(key)) continue
                results.add(MovieItem(name, logo, url, category, movieId))
            }
        }
        return results
    }

    // ================= SERIES =================
    fun listSeriesCategories(): List<String> {
        val indexed = listIndexedSeriesCategoriesFast()
        if (indexed.isNotEmpty()) return indexed
        return queryList("SELECT DISTINCT category FROM series").filter{it.isNotEmpty()}
    }

    fun listIndexedSeriesCategoriesFast(): List<String> {
        CatalogMemoryCache.get(appCtx, "cats:series")?.let { return it }
        val indexed = listIndexedCategoryOrder("series_categories_order")
        val values = if (indexed.isNotEmpty()) indexed else listCachedCategoryOrder("cache_series_cat_path", "cache_series_cat")
        return CatalogMemoryCache.put(appCtx, "cats:series", values)
    }

    private fun listIndexedCategoryOrder(table: String): List<String> {
        return try {
            val db = dbHelper.readableDatabase
            val out = ArrayList<String>()
            // The table name is spliced into the SQL, so it must be one of the fixed order table
            // names passed by this class.
            db.rawQuery("SELECT nome FROM $table WHERE nome<>'' ORDER BY posicao ASC", null).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0) ?: ""
                    if (name.isNotBlank()) out.add(name)
                }
            }
            out.distinct()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun listCachedCategoryOrder(pathKey: String, legacyKey: String): List<String> {
        val raw = try {
            // A configured file path takes precedence. If that file is missing or unreadable, the
            // result is empty and the legacy key is not consulted.
            val path = prefsIptv.getString(pathKey, "").orEmpty().trim()
            if (path.isNotBlank()) {
                val file = java.io.File(path)
                if (file.exists() && file.isFile) file.readText(Charsets.UTF_8) else ""
            } else {
                prefsIptv.getString(legacyKey, "").orEmpty()
            }
        } catch (_: Exception) {
            ""
        }
        if (raw.isBlank()) return emptyList()
        val arr = try {
            val trimmed = raw.trim()
            when {
                trimmed.startsWith("[") -> org.json.JSONArray(trimmed)
                // For an object, the first of these keys holding an array is used. An object with
                // none of them yields no categories.
                trimmed.startsWith("{") -> {
                    val obj = org.json.JSONObject(trimmed)
                    obj.optJSONArray("categories")
                        ?: obj.optJSONArray("results")
                        ?: obj.optJSONArray("data")
                        ?: obj.optJSONArray("items")
                        ?: obj.optJSONArray("vod_categories")
                        ?: obj.optJSONArray("series_categories")
                        ?: org.json.JSONArray()
                }
                else -> org.json.JSONArray()
            }
        } catch (_: Exception) {
            org.json.JSONArray()
        }
        val out = ArrayList<String>(arr.length().coerceAtLeast(16))
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped.
            val item = arr.optJSONObject(i) ?: continue
            val name = item.optString("category_name")
                .ifBlank { item.optString("name") }
                .ifBlank { item.optString("title") }
                .trim()
            val key = normKey(name)
            // Duplicates are compared by normKey, so the first spelling seen is the one kept.
            if (name.isNotBlank() && seen.add(key)) out.add(name)
        }
        return out
    }

    fun listSeriesByCategory(category: String): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()

        fun add(name: String, poster: String, cat: String, seriesId: String) {
            // Series without an id are dropped, because an entry that cannot be opened would be
            // useless.
            if (name.isBlank() || seriesId.isBlank()) return
            val key = catalogContentTitleKey(name)
            if (!seen.add(key)) return
            out.add(SeriesItem(name, poster, cat, seriesId))
        }

        db.rawQuery(
            "SELECT serie, poster, category, series_id FROM series WHERE category=? ORDER BY serie COLLATE NOCASE",
            arrayOf(category)
        ).use {
            while (it.moveToNext()) {
                add(
                    name = it.getString(0) ?: "",
                    poster = it.getString(1) ?: "",
                    cat = it.getString(2) ?: "",
                    seriesId = it.getString(3) ?: ""
                )
            }
        }

        // Fallback: match rows whose stored category is an alias of the requested one.
        if (out.isEmpty() && category.isNotBlank()) {
            db.rawQuery(
                "SELECT serie, poster, category, series_id FROM series WHERE serie<>'' AND series_id<>'' ORDER BY serie COLLATE NOCASE",
                null
            ).use {
                while (it.moveToNext()) {
                    val rawCategory = it.getString(2) ?: ""
                    if (!isSpecialCategoryAliasMatch(category, rawCategory)) continue
                    add(
                        name = it.getString(0) ?: "",
                        poster = it.getString(1) ?: "",
                        cat = rawCategory,
                        seriesId = it.getString(3) ?: ""
                    )
                }
            }
        }
        return out
    }

    fun searchSeries(query: String): List<SeriesItem> {
        // A blank query matches every series name, up to 1200 rows before deduplication.
        val q = "%${query.trim()}%"
        val db = dbHelper.readableDatabase
        val results = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()

        db.rawQuery(
            """
            SELECT serie, poster, category, series_id
            FROM series
            WHERE serie LIKE ? COLLATE NOCASE
            ORDER BY serie COLLATE NOCASE
            LIMIT 1200
            """.trimIndent(),
            arrayOf(q)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""
                val category = c.getString(2) ?: ""
                val seriesId = c.getString(3) ?: ""
                if (serie.isBlank() || seriesId.isBlank()) continue
                val key = catalogContentTitleKey(serie)
                if (!seen.add(key)) continue
                results.add(SeriesItem(serie, poster, category, seriesId))
            }
        }
        return results
    }

    fun listSeasonsForSerie(serie: String): List<Int> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<Int>()
        // The series name is matched exactly and case-sensitively. Seasons come back ascending and
        // without repeats.
        db.rawQuery("SELECT DISTINCT season FROM episodes WHERE serie=? ORDER BY season ASC", arrayOf(serie)).use {
            while (it.moveToNext()) out.add(it.getInt(0))
        }
        return out
    }
}
