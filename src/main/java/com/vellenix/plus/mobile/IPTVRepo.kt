package com.vellenix.plus.mobile

import android.content.Context
import java.text.Normalizer
import java.util.Locale

class IPTVRepo(context: Context) {

    private val appCtx = context.applicationContext
    private val dbHelper = IPTVDb(appCtx)
    private val prefsIptv = mobileSharedPreferences(appCtx, "iptv", 0)

    fun hasAnyData(): Boolean {
        val db = dbHelper.readableDatabase
        return count(db, "live") > 0 || count(db, "movies") > 0 ||
                count(db, "series") > 0 || count(db, "episodes") > 0
    }

    fun countLive(): Int = count(dbHelper.readableDatabase, "live").toInt()
    fun countMovies(): Int = count(dbHelper.readableDatabase, "movies").toInt()
    fun countSeries(): Int = count(dbHelper.readableDatabase, "series").toInt()
    fun countEpisodes(): Int = count(dbHelper.readableDatabase, "episodes").toInt()

    fun clearAll() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.setTransactionSuccessful()
            // Runs only when every delete succeeded; a throw above rolls the transaction back and
            // leaves the cache as it was.
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    private fun catalogCacheVersion(): String {
        val cacheUpdate = prefsIptv.getLong("last_cache_update", 0L)
        // Changes whenever last_cache_update changes, so keys built from it go stale after each
        // catalog refresh.
        return "23:$cacheUpdate"
    }

    private fun isCatalogBuilding(): Boolean {
        val phase = prefsIptv.getString("download_phase", "").orEmpty()
        val running = prefsIptv.getBoolean("download_running", false)
        val pronto = prefsIptv.getBoolean("cache_pronto", false)
        // Building unless cache_pronto is set, no download is running and the phase is outside
        // this list, so an unset flag counts as still building.
        return running || !pronto || phase in setOf(
            "download_live",
            "download_vod",
            "download_series",
            "index",
            "index_live",
            "index_movies",
            "index_series"
        )
    }

    private fun normKey(s: String): String {
        return try {
            val raw = s.trim().lowercase(Locale.getDefault())
            // NFD splits accented letters so the marks can be stripped: "Ação" becomes "acao".
            val norm = Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
            norm
        } catch (e: Exception) {
            s.trim().lowercase(Locale.getDefault())
        }
    }

    /**
     * Accepts list-like text: "[\"3\",\"7\"]" or "3|7" both give [3, 7]; "null" items are dropped.
     */
    private fun splitCategoryIds(raw: String): List<String> =
        raw
            .replace("[", "")
            .replace("]", "")
            .replace("\"", "")
            .split(",", "|", ";")
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    /**
     * Each placeholder matches one position of the id in a comma list; the patterns are added in
     * this order by addCategoryIdArgs.
     */
    private fun categoryIdsContainsSql(column: String = "category_ids"): String {
        return "($column=? OR $column LIKE ? OR $column LIKE ? OR $column LIKE ?)"
    }

    /**
     * Matches the id only as a whole list item. For "7": "7", "7,12", "3,7,12" and "3,7" match,
     * "17,3" does not.
     */
    private fun addCategoryIdArgs(args: MutableList<String>, id: String) {
        args.add(id)
        args.add("$id,%")
        args.add("%,$id,%")
        args.add("%,$id")
    }

    private fun parseCategoryQuery(input: String): Pair<String, String> {
        val raw = input.trim()
        var id = ""
        var name = raw
        // Structured only when both ':' and '|' occur: "id:7|name:Sports" gives ("7", "Sports");
        // any other input is all name with an empty id.
        if (raw.contains(":") && raw.contains("|")) {
            for (part in raw.split("|")) {
                when {
                    part.startsWith("id:", ignoreCase = true) -> id = part.substringAfter(":").trim()
                    part.startsWith("name:", ignoreCase = true) -> name = part.substringAfter(":").trim()
                }
            }
        }
        return id to name
    }

    private fun resolveCategoryMatch(table: String, query: String): CategoryMatch {
        val (queryId, queryName) = parseCategoryQuery(query)
        val cleanName = queryName.trim()
        if (cleanName.isBlank()) return CategoryMatch(emptySet(), emptySet())

        val normalizedQuery = normKey(cleanName)
        val queryIds = linkedSetOf<String>().apply {
            addAll(splitCategoryIds(cleanName))
            add(cleanName)
            if (queryId.isNotBlank()) add(queryId)
        }
        val names = linkedSetOf<String>()
        val ids = linkedSetOf<String>()
        val db = dbHelper.readableDatabase

        // An unknown table leaves this empty, the query then fails and only the fallback below
        // applies.
        val countsTable = when (table) {
            "live" -> "live_category_counts"
            "series" -> "series_category_counts"
            "movies" -> "movie_category_counts"
            else -> ""
        }

        try {
            db.rawQuery(
                """
                SELECT DISTINCT category,
                       COALESCE(category_id, '') AS category_id
                FROM $countsTable
                WHERE total > 0 AND TRIM(COALESCE(category, '')) <> ''
                """.trimIndent(),
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val catalogName = cursor.getString(0).orEmpty().trim()
                    val catalogId = cursor.getString(1).orEmpty().trim()
                    val normalizedCatalog = normKey(catalogName)
                    val idMatch = catalogId in queryIds
                    val sameName = catalogName.equals(cleanName, ignoreCase = true) ||
                            normalizedCatalog == normalizedQuery
                    // Substring matching needs at least 3 characters on the shorter side, so very
                    // short names don't match most categories.
                    val containedName = (normalizedQuery.length >= 3 && normalizedCatalog.contains(normalizedQuery)) ||
                            (normalizedCatalog.length >= 3 && normalizedQuery.contains(normalizedCatalog))

                    if (idMatch || sameName || containedName) {
                        if (catalogName.isNotBlank()) names.add(catalogName)
                        if (catalogId.isNotBlank()) ids.add(catalogId)
                    }
                }
            }
        } catch (e: Exception) {
            // No usable counts table: fall back to the query itself below.
        }

        if (names.isEmpty()) names.add(cleanName)
        // Only query values containing a digit become ids, so a plain name is never used as an id.
        queryIds.filter { it.any(Char::isDigit) }.forEach { ids.add(it) }

        return CategoryMatch(
            names,
            ids.filter { it.isNotBlank() }.toSet()
        )
    }

    companion object {
        private const val PAGE_CACHE_MAX = 80
        private const val LIVE_CATEGORY_CACHE_MAX = 12

        @Volatile private var liveCategoriesMemory: List<CatalogCategory>? = null
        @Volatile private var movieCategoriesMemory: List<CatalogCategory>? = null
        @Volatile private var seriesCategoriesMemory: List<CatalogCategory>? = null

        /**
         * Access order makes this an LRU cache; the least recently read page is dropped once size
         * passes PAGE_CACHE_MAX.
         */
        private val moviePageMemory = object : LinkedHashMap<String, List<MovieItem>>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<MovieItem>>?): Boolean {
                return size > PAGE_CACHE_MAX
            }
        }

        private val seriesPageMemory = object : LinkedHashMap<String, List<SeriesItem>>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<SeriesItem>>?): Boolean {
                return size > PAGE_CACHE_MAX
            }
        }

        private val liveCategoryMemory = object : LinkedHashMap<String, List<LiveItem>>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<LiveItem>>?): Boolean {
                return size > LIVE_CATEGORY_CACHE_MAX
            }
        }
        @Volatile private var fastIndexesReady = false
    }
}
