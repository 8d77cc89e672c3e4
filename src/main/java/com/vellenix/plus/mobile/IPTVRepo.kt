/*
 * Serves the app's IPTV catalog of live channels, movies, series and episodes from a local SQLite
 * database, along with favorites, continue-watching rows, watched-episode marks, EPG schedules and
 * a few small caches. Reads filter categories by name or id in SQL, then deduplicate and page the
 * rows in Kotlin with a skip counter. Several category and page results are memoized in
 * synchronized LRU maps in the companion. Their keys embed a version string built from the last
 * cache update time, so a new import produces new keys. When local movie or series category
 * queries return nothing, the code calls the remote player API using credentials kept in
 * preferences. Guest sessions go to PublicM3UProvider instead. Writes that change categories or
 * empty tables call invalidateFastCache.
 */
package com.vellenix.plus.mobile

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.vellenix.plus.R
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.isBlank
import kotlin.text.toFloatOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the application context, so a repository built from an activity does not hold that
 * activity. Every instance shares the companion caches, so an invalidation through one instance
 * empties them for all instances.
 */
class IPTVRepo(context: Context) {

    private val appCtx = context.applicationContext
    /**
     * The query methods open the database through this helper, choosing readable or writable by
     * whether they write.
     */
    private val dbHelper = IPTVDb(appCtx)
    /**
     * The preferences file "iptv" holds the server host, user and pass. It also holds the download
     * flags read by isCatalogBuilding, the last_cache_update timestamp used in cache keys, and the
     * cache_series_json array read by getSeriesFullInfo.
     */
    private val prefsIptv = appCtx.mobileSharedPreferences("iptv", Context.MODE_PRIVATE)

    /**
     * Short-circuits at the first table that has rows, so between one and four COUNT queries run.
     * Favorites and other user tables do not count as data here.
     */
    fun hasAnyData(): Boolean {
        val db = dbHelper.readableDatabase
        return count(db, "live") > 0 || count(db, "movies") > 0 ||
                count(db, "series") > 0 || count(db, "episodes") > 0
    }

    /**
     * SQLite returns the count as a Long and it is narrowed with toInt. Each call runs a full
     * COUNT(1) over the table.
     */
    fun countLive(): Int = count(dbHelper.readableDatabase, "live").toInt()
    fun countMovies(): Int = count(dbHelper.readableDatabase, "movies").toInt()
    fun countSeries(): Int = count(dbHelper.readableDatabase, "series").toInt()
    fun countEpisodes(): Int = count(dbHelper.readableDatabase, "episodes").toInt()

    /**
     * Empties the four catalog tables and favorites in one transaction. Continue-watching rows,
     * EPG schedules, watched marks and jogos_cache are left in place, unlike apagarTudo and
     * clearAllTables, which clear those too.
     */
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
            // The caches are cleared only when every delete succeeded. If a delete throws, this
            // line is skipped, the transaction rolls back, and the caches keep their entries.
            invalidateFastCache()
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached. Otherwise it
            // rolls back all five deletes together.
            db.endTransaction()
        }
    }

    /**
     * Page and category cache keys embed this token. When an import stores a new last_cache_update
     * value, old keys stop being requested and age out of the LRU maps. With no timestamp stored,
     * the value ends in 0.
     */
    private fun catalogCacheVersion(): String {
        val cacheUpdate = prefsIptv.getLong("last_cache_update", 0L)
        return "23:$cacheUpdate"
    }

    /**
     * Treats the catalog as still being built in three cases: when download_running is set, when
     * cache_pronto is false or was never written, or when download_phase names a download or index
     * stage. Callers use this to avoid caching empty results that may fill in once the import
     * finishes.
     */
    private fun isCatalogBuilding(): Boolean {
        val phase = prefsIptv.getString("download_phase", "").orEmpty()
        val running = prefsIptv.getBoolean("download_running", false)
        val pronto = prefsIptv.getBoolean("cache_pronto", false)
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

    /**
     * Produces the comparison key used by every dedupe and fuzzy match. It lowercases the text
     * with the device locale, applies NFD decomposition and drops combining marks, turns every
     * character outside a-z, 0-9 and space into a space, and collapses runs of spaces. For
     * example, "  Ação & Aventura " becomes "acao aventura".
     */
    private fun normKey(s: String): String {
        return try {
            val raw = s.trim().lowercase(Locale.getDefault())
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
     * Accepts id lists stored as JSON-like or delimited text. Brackets and double quotes are
     * removed, the text is split on comma, pipe or semicolon, and blank pieces and the literal
     * word null are dropped. For example, ["12","7", null] gives [12, 7].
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
     * Matches an id inside a comma-separated category_ids column in four ways: whole value, first
     * item, middle item or last item. Each use must be paired with addCategoryIdArgs, which
     * supplies exactly four arguments in this order.
     */
    private fun categoryIdsContainsSql(column: String = "category_ids"): String {
        return "($column=? OR $column LIKE ? OR $column LIKE ? OR $column LIKE ?)"
    }

    /**
     * For id 7 the four arguments are "7", "7,%", "%,7,%" and "%,7". The commas keep 7 from
     * matching 17 or 70. The patterns assume the stored list has no spaces after its commas.
     */
    private fun addCategoryIdArgs(args: MutableList<String>, id: String) {
        args.add(id)
        args.add("$id,%")
        args.add("%,$id,%")
        args.add("%,$id")
    }

    /**
     * Reads the "id:X|name:Y" label that the exact-category methods build. Parsing starts only
     * when both ':' and '|' are present. Parts without an id: or name: prefix are ignored, and the
     * raw text stays as the name when no name: part appears. For example, "id:12|name:Filmes"
     * gives (12, Filmes), while "Filmes" gives an empty id and Filmes.
     */
    private fun parseCategoryQuery(input: String): Pair<String, String> {
        val raw = input.trim()
        var id = ""
        var name = raw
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

    /**
     * Expands a category selection into every catalog name and id that should count as the same
     * category, using the counts table for the given content table. A catalog row qualifies on any
     * of three tests: the id is one of the candidates, the name is equal (case-insensitive or
     * normalized), or one normalized name contains the other, where the contained name has at
     * least three characters. For example, query "Acao" against rows "Ação" (id 5) and "Ação 4K"
     * (id 9) gives names {Ação, Ação 4K} and ids {5, 9}.
     */
    private fun resolveCategoryMatch(table: String, query: String): CategoryMatch {
        val (queryId, queryName) = parseCategoryQuery(query)
        val cleanName = queryName.trim()
        // A blank name returns an empty match even when an id: part was supplied.
        // buildCategoryWhere turns an empty match into 1=0.
        if (cleanName.isBlank()) return CategoryMatch(emptySet(), emptySet())

        val normalizedQuery = normKey(cleanName)
        // Candidate ids include the pieces of the name split as an id list, the whole name, and
        // any parsed id. This lets a caller pass a raw id such as 12, or a list such as 12,15, as
        // the category text.
        val queryIds = linkedSetOf<String>().apply {
            addAll(splitCategoryIds(cleanName))
            add(cleanName)
            if (queryId.isNotBlank()) add(queryId)
        }
        val names = linkedSetOf<String>()
        val ids = linkedSetOf<String>()
        val db = dbHelper.readableDatabase

        // A table other than live, series or movies leaves this blank. The SQL then fails, and the
        // catch below leaves the match built from the query alone.
        val countsTable = when (table) {
            "live" -> "live_category_counts"
            "series" -> "series_category_counts"
            "movies" -> "movie_category_counts"
            else -> ""
        }

        // The counts table holds one row per category with its id and total. Only categories with
        // items and a non-blank name are considered.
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
                    // Containment needs at least three normalized characters on the contained
                    // side, so a two-letter name such as "tv" does not pull in every category that
                    // contains it.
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

        // When no catalog row matched, the query name is still used, so the SQL filter searches
        // for that text literally.
        if (names.isEmpty()) names.add(cleanName)
        // Only candidates containing a digit become ids. A plain name like "Filmes" is never
        // compared against category_id, while "12" is.
        queryIds.filter { it.any(Char::isDigit) }.forEach { ids.add(it) }

        // Ids read from catalog rows are kept even without digits. Blank values are removed from
        // the final set.
        return CategoryMatch(
            names,
            ids.filter { it.isNotBlank() }.toSet()
        )
    }

    companion object {
        /**
         * Maximum entries in each of the movie and series page caches.
         */
        private const val PAGE_CACHE_MAX = 80
        /**
         * Live category entries hold a category's whole channel list rather than a page, so fewer
         * are kept.
         */
        private const val LIVE_CATEGORY_CACHE_MAX = 12

        /**
         * Null means not loaded. The public getters also treat an empty list as not loaded and
         * query again.
         */
        @Volatile private var liveCategoriesMemory: List<CatalogCategory>? = null
        @Volatile private var movieCategoriesMemory: List<CatalogCategory>? = null
        @Volatile private var seriesCategoriesMemory: List<CatalogCategory>? = null

        /**
         * Passing true as the third constructor argument switches the map to access order, so each
         * get moves its entry to the tail. removeEldestEntry then drops the least recently used
         * page when an insert makes the size 81.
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

        /**
         * Same LRU scheme, holding up to 12 categories. Keys start with "live|" and the cache
         * version.
         */
        private val liveCategoryMemory = object : LinkedHashMap<String, List<LiveItem>>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<LiveItem>>?): Boolean {
                return size > LIVE_CATEGORY_CACHE_MAX
            }
        }
        /**
         * Becomes true after the first ensureFastIndexes attempt in the process. It is volatile so
         * the unlocked first check in ensureFastIndexes sees the write made under the lock.
         */
        @Volatile private var fastIndexesReady = false

        /**
         * Errors are swallowed per statement, so one missing table does not stop the remaining
         * index statements.
         */
        private fun createFastIndex(db: SQLiteDatabase, sql: String) {
            try { db.execSQL(sql) } catch (_: Exception) {}
        }

        /**
         * Uses the same companion lock as the page get and put helpers, so a clear cannot
         * interleave with a put on the same map. Catalog wipes and category-order saves call it
         * after their writes.
         */
        @Synchronized
        fun invalidateFastCache() {
            movieCategoriesMemory = null
            seriesCategoriesMemory = null
            liveCategoriesMemory = null
            moviePageMemory.clear()
            seriesPageMemory.clear()
            liveCategoryMemory.clear()
        }

        /**
         * Even reads take the lock, because in access-order mode a get relinks the entry and so
         * modifies the map.
         */
        @Synchronized
        private fun moviePageGet(key: String): List<MovieItem>? = moviePageMemory[key]

        @Synchronized
        private fun moviePagePut(key: String, value: List<MovieItem>) {
            moviePageMemory[key] = value
        }

        @Synchronized
        private fun seriesPageGet(key: String): List<SeriesItem>? = seriesPageMemory[key]

        @Synchronized
        private fun seriesPagePut(key: String, value: List<SeriesItem>) {
            seriesPageMemory[key] = value
        }

        @Synchronized
        private fun liveCategoryGet(key: String): List<LiveItem>? = liveCategoryMemory[key]

        @Synchronized
        private fun liveCategoryPut(key: String, value: List<LiveItem>) {
            liveCategoryMemory[key] = value
        }
    }

    /**
     * Builds an OR of three kinds of tests. The trimmed category column is compared
     * case-insensitively against the name set, category_id is compared against the id set, and
     * each id gets a four-way category_ids list test. The argument list must follow the
     * placeholder order exactly. For example, names {Ação} and ids {5} give the args [Ação, 5, 5,
     * "5,%", "%,5,%", "%,5"].
     */
    private fun buildCategoryWhere(match: CategoryMatch, categoryColumn: String): Pair<String, Array<String>> {
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (match.names.isNotEmpty()) {
            // joinToString with a "?" transform emits one placeholder per set element. The values
            // are appended to args next, in the same iteration order.
            conditions += match.names.joinToString(
                prefix = "TRIM(COALESCE($categoryColumn, '')) COLLATE NOCASE IN (",
                postfix = ")",
                transform = { "?" }
            )
            args += match.names
        }
        if (match.ids.isNotEmpty()) {
            conditions += match.ids.joinToString(
                prefix = "category_id IN (",
                postfix = ")",
                transform = { "?" }
            )
            args += match.ids
            // Each id adds one list-membership group and four matching arguments, placed after the
            // IN arguments added just above.
            match.ids.forEach { id ->
                conditions += categoryIdsContainsSql()
                addCategoryIdArgs(args, id)
            }
        }
        // An empty match becomes a clause that selects nothing. An empty WHERE would instead
        // return the whole table.
        if (conditions.isEmpty()) return "1=0" to emptyArray()
        return conditions.joinToString(separator = " OR ", prefix = "(", postfix = ")") to args.toTypedArray()
    }

    /**
     * A stricter form of buildCategoryWhere with no fuzzy name expansion. When an id is given, the
     * name is ignored and rows match on trimmed category_id or on membership in category_ids.
     * Without an id, only a case-insensitive exact name test is used. For id 12, the args are [12,
     * 12, "12,%", "%,12,%", "%,12"].
     */
    private fun buildExactCategoryWhere(
        categoryId: String,
        categoryName: String,
        categoryColumn: String = "category"
    ): Pair<String, Array<String>> {
        val id = categoryId.trim()
        val name = categoryName.trim()
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()
        // categoryIdsContainsSql keeps its default column here, so membership is always tested on
        // category_ids, whatever categoryColumn is.
        if (id.isNotBlank()) {
            conditions += "TRIM(COALESCE(category_id, '')) = ?"
            args += id
            conditions += categoryIdsContainsSql()
            addCategoryIdArgs(args, id)
        } else if (name.isNotBlank()) {
            conditions += "TRIM(COALESCE($categoryColumn, '')) = ? COLLATE NOCASE"
            args += name
        }
        if (conditions.isEmpty()) return "1=0" to emptyArray()
        return conditions.joinToString(separator = " OR ", prefix = "(", postfix = ")") to args.toTypedArray()
    }

    /**
     * The in-memory counterpart of buildCategoryWhere, used by the full-scan fallbacks. A row
     * matches when any match id equals its category_id or appears in its category_ids. Otherwise
     * it is compared by name, and name containment needs four normalized characters here, compared
     * with three in resolveCategoryMatch. For example, row "Filmes de Ação" and target "Ação" give
     * keys "filmes de acao" and "acao"; the four-character target is contained, so the row
     * matches.
     */
    private fun rowMatchesCategory(
        match: CategoryMatch,
        rowCategory: String?,
        rowCategoryId: String?,
        rowCategoryIds: String?
    ): Boolean {
        val category = rowCategory?.trim().orEmpty()
        val categoryId = rowCategoryId?.trim().orEmpty()
        // The single category_id is merged into the parsed list, so a single id test covers both
        // columns.
        val categoryIds = splitCategoryIds(rowCategoryIds.orEmpty()).toMutableSet()
        if (categoryId.isNotBlank()) categoryIds += categoryId
        if (match.ids.any { it.isNotBlank() && categoryIds.contains(it) }) return true
        if (match.names.isEmpty()) return false
        val categoryKey = normKey(category)
        // A row without a usable category name cannot match by name. This also keeps an empty key
        // from counting as contained in every target.
        if (categoryKey.isBlank()) return false
        return match.names.any { rawTarget ->
            val target = rawTarget.trim()
            val targetKey = normKey(target)
            target.isNotBlank() && targetKey.isNotBlank() && (
                category.equals(target, ignoreCase = true) ||
                    categoryKey == targetKey ||
                    (targetKey.length >= 4 && categoryKey.contains(targetKey)) ||
                    (categoryKey.length >= 4 && targetKey.contains(categoryKey))
                )
        }
    }

    /**
     * Returns null unless host, user and pass are all non-blank. Trailing slashes are removed from
     * the host so that URLs built as "$host/movie/..." do not get a double slash.
     */
    private fun xtreamCreds(): Triple<String, String, String>? {
        val host = (prefsIptv.getString("host", "") ?: "").trim().trimEnd('/')
        val user = (prefsIptv.getString("user", "") ?: "").trim()
        val pass = (prefsIptv.getString("pass", "") ?: "").trim()
        if (host.isBlank() || user.isBlank() || pass.isBlank()) return null
        return Triple(host, user, pass)
    }

    /**
     * Every failure becomes an empty array: missing credentials, network errors, timeouts, bad
     * JSON, or a body that does not start with '[' (such as an error object). Callers therefore
     * cannot tell a failure from an empty category. The request runs on the calling thread, with
     * an 8 s connect timeout and an 18 s read timeout.
     */
    private fun fetchXtreamArray(action: String, extraParams: Map<String, String> = emptyMap()): JSONArray {
        val (host, user, pass) = xtreamCreds() ?: return JSONArray()
        return try {
            val conn = URL(BaseUrl.playerApiUrl(host, user, pass, action, extraParams)).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 18000
            // The body is decoded as UTF-8 and trimmed before the '[' check, so leading whitespace
            // does not hide an array.
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                val body = reader.readText().trim()
                if (body.startsWith("[")) JSONArray(body) else JSONArray()
            }
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * Only movies and series have a remote category action here. Any other kind returns an empty
     * list without a request. Entries missing either an id or a name are dropped.
     */
    private fun remoteCategories(kind: String): List<RemoteCategory> {
        val action = when (kind) {
            "movies" -> "get_vod_categories"
            "series" -> "get_series_categories"
            else -> return emptyList()
        }
        val arr = fetchXtreamArray(action)
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("category_id").trim()
                val name = obj.optString("category_name").trim()
                if (id.isNotBlank() && name.isNotBlank()) add(RemoteCategory(id, name))
            }
        }
    }

    /**
     * Picks at most three remote categories to download, in priority order. First come entries
     * whose id is already in the match. Next come entries whose name equals the parsed name or
     * contains it (or is contained in it), with a three-character minimum for containment. Last
     * come selected ids absent from the remote list, labeled with the parsed name or a default
     * label.
     */
    private fun remoteCategoryCandidates(kind: String, category: String, match: CategoryMatch): List<RemoteCategory> {
        val parsedName = parseCategoryQuery(category).second
        val selectedKey = normKey(parsedName)
        val selectedIds = match.ids.filter { it.isNotBlank() }.toSet()
        val categories = remoteCategories(kind)
        val out = mutableListOf<RemoteCategory>()

        // Keeps insertion order and skips repeated ids, so stronger matches stay ahead of looser
        // name matches when the list is cut to three.
        fun add(candidate: RemoteCategory) {
            if (candidate.id.isNotBlank() && out.none { it.id == candidate.id }) out += candidate
        }

        // The remote list is fetched even when the selected ids would be enough, because name
        // matches may add categories.
        categories.filter { it.id in selectedIds }.forEach(::add)
        if (selectedKey.isNotBlank()) {
            categories.filter { candidate ->
                val candidateKey = normKey(candidate.name)
                candidate.name.equals(parsedName, ignoreCase = true) ||
                    candidateKey == selectedKey ||
                    (selectedKey.length >= 3 && candidateKey.contains(selectedKey)) ||
                    (candidateKey.length >= 3 && selectedKey.contains(candidateKey))
            }.forEach(::add)
        }

        // Selected IDs missing from the remote category list are still queried directly.
        selectedIds.forEach { id ->
            if (out.none { it.id == id }) add(RemoteCategory(id, parsedName.ifBlank { "Categoria" }))
        }

        // Each candidate costs one full category download in the remote fallbacks, so the cap
        // limits network work per page.
        return out.distinctBy { it.id }.take(3)
    }

    /**
     * Returns the first trimmed value that is non-null, non-blank and not the text "null" in any
     * case, or an empty string. The "null" check matters because Android's JSONObject.optString
     * returns the text "null" for JSON null values.
     */
    private fun firstNotBlank(vararg values: String?): String =
        values.firstNotNullOfOrNull { value ->
            value?.trim().orEmpty().takeIf { it.isNotBlank() && it.lowercase(Locale.US) != "null" }
        }.orEmpty()

    /**
     * backdrop_path may be an array of URLs or a single string. When it is a non-empty array, its
     * first element is returned as is. Otherwise the first usable value of backdrop_path, backdrop
     * or cover_big is returned.
     */
    private fun firstBackdropFromJson(o: JSONObject): String {
        val backdropArray = o.optJSONArray("backdrop_path")
        if (backdropArray != null && backdropArray.length() > 0) {
            return backdropArray.optString(0).trim()
        }
        return firstNotBlank(
            o.optString("backdrop_path"),
            o.optString("backdrop"),
            o.optString("cover_big")
        )
    }

    /**
     * Takes the first usable value of year, releaseDate or release_date, then extracts the first
     * four-digit number from 1900 to 2099. For example, "2019-05-01" gives "2019". Without such a
     * number it returns the first four characters.
     */
    private fun firstYearFromJson(o: JSONObject): String {
        val raw = firstNotBlank(
            o.optString("year"),
            o.optString("releaseDate"),
            o.optString("release_date")
        )
        return Regex("(19|20)\\d{2}").find(raw)?.value ?: raw.take(4)
    }

    /**
     * Runs only when the local tables give no rows for a category. It downloads the streams of up
     * to three candidate categories and turns each entry into a MovieItem. Entries without a
     * positive stream id or a title are skipped. Streams are deduplicated by URL across all
     * candidate categories.
     */
    private fun listMoviesByCategoryPagedRemoteFallback(
        category: String,
        offset: Int,
        limit: Int,
        match: CategoryMatch
    ): List<MovieItem> {
        val (host, user, pass) = xtreamCreds() ?: return emptyList()
        val categories = remoteCategoryCandidates("movies", category, match)
        if (categories.isEmpty()) return emptyList()
        // Presized for a full page. The page ends early once limit rows are collected.
        val rows = ArrayList<MovieItem>(limit)
        val seenStreams = HashSet<String>()
        for (remoteCategory in categories) {
            val arr = fetchXtreamArray("get_vod_streams", mapOf("category_id" to remoteCategory.id))
            var localOffset = 0
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // stream_id may arrive as text or as a number. The text form is parsed first, and
                // optInt is the fallback.
                val streamId = o.optString("stream_id").trim().toIntOrNull() ?: o.optInt("stream_id", 0)
                if (streamId <= 0) continue
                val title = firstNotBlank(o.optString("title"), o.optString("name"))
                if (title.isBlank()) continue
                val ext = o.optString("container_extension", "mp4").trim().ifBlank { "mp4" }
                val direct = o.optString("direct_source").trim().ifBlank { "$host/movie/$user/$pass/$streamId.$ext" }
                // seenStreams.add returns false for a URL already taken from an earlier candidate
                // category, so that entry is skipped.
                if (direct.isBlank() || !seenStreams.add(direct)) continue
                // localOffset restarts at zero for each candidate category, so the offset is
                // applied within each category's list rather than across the combined list.
                if (localOffset++ < offset) continue
                rows += MovieItem(
                    title,
                    normalizePoster(PosterUrlResolver.bestFromJson(appCtx, host, o, listOf("stream_icon", "cover", "cover_big", "movie_image", "poster", "poster_path", "image", "thumbnail", "icon"))),
                    direct,
                    firstNotBlank(o.optString("category_name"), o.optString("category"), remoteCategory.name),
                    firstNotBlank(o.optString("rating"), o.optString("rating_5based")).replace(",", ".").toFloatOrNull()
                )
                // Returns as soon as the page is full, which skips the downloads for the remaining
                // candidates.
                if (rows.size >= limit) return rows
            }
        }
        return rows
    }

    /**
     * Series counterpart of the movie fallback. Only the host is needed, for poster resolution,
     * because series entries carry no playback URL here.
     */
    private fun listSeriesByCategoryPagedRemoteFallback(
        category: String,
        offset: Int,
        limit: Int,
        match: CategoryMatch
    ): List<SeriesItem> {
        val (host, _, _) = xtreamCreds() ?: return emptyList()
        val categories = remoteCategoryCandidates("series", category, match)
        if (categories.isEmpty()) return emptyList()
        val rows = ArrayList<SeriesItem>(limit)
        val seenKeys = HashSet<String>()
        for (remoteCategory in categories) {
            val arr = fetchXtreamArray("get_series", mapOf("category_id" to remoteCategory.id))
            var localOffset = 0
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val seriesId = o.optString("series_id").trim()
                val title = firstNotBlank(o.optString("title"), o.optString("name"))
                if (title.isBlank()) continue
                // When series_id is blank, the key is the normalized title plus the remote
                // category id. Such an entry can therefore appear once per category.
                val key = seriesId.ifBlank { "${normKey(title)}|${remoteCategory.id}" }
                if (!seenKeys.add(key)) continue
                if (localOffset++ < offset) continue
                rows += SeriesItem(
                    title,
                    normalizePoster(PosterUrlResolver.bestFromJson(appCtx, host, o, listOf("cover", "stream_icon", "cover_big", "movie_image", "poster", "poster_path", "image", "thumbnail", "icon"))),
                    firstNotBlank(o.optString("category_name"), o.optString("category"), remoteCategory.name),
                    seriesId,
                    firstNotBlank(o.optString("rating"), o.optString("rating_5based")).replace(",", ".").toFloatOrNull()
                )
                if (rows.size >= limit) return rows
            }
        }
        return rows
    }

    /**
     * A result is cached when it is non-empty, or when isCatalogBuilding is false. An empty page
     * seen during an import is retried on the next call instead of being served from memory.
     */
    private fun shouldCachePage(result: List<*>, offset: Int): Boolean =
        result.isNotEmpty() ||
            (offset == 0 && !isCatalogBuilding()) ||
            !isCatalogBuilding()

    /**
     * Double-checked initialization. The volatile flag is read once without the lock and again
     * under the class lock, so concurrent first callers create the indexes only once. Every
     * statement uses IF NOT EXISTS, so running them on a database that already has the indexes
     * changes nothing.
     */
    private fun ensureFastIndexes() {
        if (fastIndexesReady) return
        synchronized(IPTVRepo::class.java) {
            if (fastIndexesReady) return
            try {
                // Needs the writable database even when called from a read path. The first catalog
                // query in a process may therefore wait while all indexes are built.
                val db = dbHelper.writableDatabase
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_movies_category_name_fast ON movies(category, name COLLATE NOCASE)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_movies_category_id_fast ON movies(category_id, name COLLATE NOCASE)")
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_movies_stream_id_fast ON movies(stream_id)")
                // The counts-table indexes follow the shape used by listCatalogCategories: filter
                // on total, then order by posicao and category.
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
                // last_watched is indexed descending to match the newest-first continue-watching
                // listings.
                createFastIndex(db, "CREATE INDEX IF NOT EXISTS idx_continue_watching_tipo_time_fast ON continue_watching(tipo, last_watched DESC)")
            } finally {
                // Marked ready even on failure so index creation is attempted only once
                fastIndexesReady = true
            }
        }
    }

    /**
     * The broadest wipe. Besides the catalog and favorites it clears EPG schedules,
     * continue-watching, jogos_cache and watched marks, all in one transaction. It deletes the
     * same nine tables as clearAllTables.
     */
    fun apagarTudo() {
        val db = dbHelper.writableDatabase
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
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns 0 for an out-of-range index or a NULL cell. It tries getInt first; if the cursor
     * throws, it parses the trimmed string, and text that cannot be parsed gives 0.
     */
    private fun cursorStreamId(cursor: android.database.Cursor, index: Int): Int {
        if (index < 0 || index >= cursor.columnCount || cursor.isNull(index)) return 0
        return try {
            cursor.getInt(index)
        } catch (_: Exception) {
            // Reached only when getInt threw, for example on a cursor that rejects text-to-integer
            // conversion.
            cursor.getString(index)?.trim()?.toIntOrNull() ?: 0
        }
    }

    private fun normalizePoster(raw: String): String =
        PosterUrlResolver.normalize(appCtx, raw)

    /**
     * The single place that builds LiveItem, so every query passes fields in the same order. The
     * defaults cover callers without EPG, category or stream id.
     */
    private fun liveItem(
        name: String,
        logo: String,
        url: String,
        epg: String = "",
        category: String = "",
        streamId: Int = 0
    ): LiveItem = LiveItem(name, logo, url, epg, category, streamId)

    /**
     * Reads the local catalog through listLiveCategories on a new thread, not from the network.
     * onDone runs on that background thread, not the main thread, and any error becomes an empty
     * list.
     */
    fun listLiveCategoriesFromApi(onDone: (List<String>) -> Unit) {
        thread {
            val result = try { listLiveCategories() } catch (_: Exception) { emptyList() }
            onDone(result)
        }
    }

    /**
     * Same threading as above. onDone is called from the worker thread, so UI updates must be
     * posted by the caller.
     */
    fun listLiveByCategoryFromApi(category: String, onDone: (List<LiveItem>) -> Unit) {
        thread {
            val result = try { listLiveByCategory(category) } catch (_: Exception) { emptyList() }
            onDone(result)
        }
    }

    /**
     * Runs the local LIKE lookup on a new thread. onDone receives null when nothing matched or the
     * lookup failed.
     */
    fun findLiveChannelByNameLikeFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        thread {
            val result = try { findLiveChannelByNameLike(name) } catch (_: Exception) { null }
            onDone(result)
        }
    }

    /**
     * Background wrapper for the exact-then-LIKE lookup. Errors and misses both arrive as null.
     */
    fun getLiveChannelByNameFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        thread {
            val result = try { getLiveChannelByName(name) } catch (_: Exception) { null }
            onDone(result)
        }
    }

    /**
     * Lists categories in two stages. It first reads the precomputed counts table, ordered by
     * posicao and then name. If that yields nothing or fails, it aggregates the source table with
     * COUNT and MIN(posicao). Results are deduplicated by id plus normalized name.
     * requiresPlayableUrl adds a non-blank url condition to the aggregation.
     */
    private fun listCatalogCategories(
        categoryCountsTable: String,
        sourceTable: String,
        searchColumn: String,
        requiresPlayableUrl: Boolean
    ): List<CatalogCategory> {
        ensureFastIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<CatalogCategory>()
        // The counts table can be missing or stale during an import. Any failure falls through to
        // the aggregation below.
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
                    val name = cursor.getString(1).orEmpty().trim()
                    if (name.isNotEmpty()) {
                        out.add(CatalogCategory(cursor.getString(0).orEmpty().trim(), name, cursor.getInt(2), cursor.getInt(3)))
                    }
                }
            }
            // A non-empty counts table wins outright. The source-table aggregation runs only when
            // the first stage returned nothing.
            if (out.isNotEmpty()) {
                val seen = HashSet<String>()
                // For example, "Ação" and "ACAO" under id 5 collapse to the first row, while the
                // same name under two different ids is kept twice.
                return out.filter { seen.add("${it.id}|${normKey(it.name)}") }
            }
        } catch (_: Exception) {}

        // Counts table unavailable or empty: aggregate categories from the source table
        val urlFilter = if (requiresPlayableUrl) "AND url IS NOT NULL AND TRIM(url)<>''" else ""
        // Grouping by both category_id and category keeps same-named categories with different ids
        // apart. Rows must have a non-blank category and a non-blank search column to be counted.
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

        // Reached with an empty out from the first stage, because a non-empty result already
        // returned above.
        val seen = HashSet<String>()
        return out.filter { seen.add("${it.id}|${normKey(it.name)}") }
    }

    /**
     * Guests get the public playlist categories. For other users, the first non-empty result is
     * kept in memory until invalidateFastCache. An empty result is stored but not served, so the
     * next call queries again.
     */
    fun listLiveCatalogCategories(): List<CatalogCategory> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.liveCategories(appCtx)
        // takeIf turns an empty cached list into a miss.
        liveCategoriesMemory?.takeIf { it.isNotEmpty() }?.let { return it }
        return listCatalogCategories("live_category_counts", "live", "name", true).also { liveCategoriesMemory = it }
    }

    /**
     * Names only, in the same order as the catalog categories.
     */
    fun listLiveCategories(): List<String> = listLiveCatalogCategories().map { it.name }

    /**
     * Returns every channel of a category, not a page, ordered by posicao, name and id. A blank
     * category lists all channels. Rows with a blank name or url are dropped, and channels without
     * a logo get the bundled default channel drawable as an android.resource URI.
     */
    fun listLiveByCategory(category: String): List<LiveItem> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.liveByCategory(appCtx, category)
        ensureFastIndexes()
        val cat = category.trim()
        // The normalized name is used in the key, so "Esportes" and " ESPORTES " share one cached
        // list.
        val cacheKey = "live|${catalogCacheVersion()}|${normKey(cat)}"
        liveCategoryGet(cacheKey)?.let { return it }

        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        // A blank category means no WHERE clause. Otherwise the fuzzy match from
        // resolveCategoryMatch becomes the filter.
        val where = if (cat.isBlank()) "" to emptyArray<String>() else buildCategoryWhere(resolveCategoryMatch("live", cat), "category").let { "WHERE ${it.first}" to it.second }
        // takeIf passes null instead of an empty array when the query has no placeholders.
        db.rawQuery("""
            SELECT name, logo, url, epg, category, stream_id
            FROM live
            ${where.first}
            ORDER BY posicao ASC, name COLLATE NOCASE, id ASC
            """.trimIndent(), where.second.takeIf { it.isNotEmpty() }).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty().trim()
                val logoRaw = c.getString(1).orEmpty().trim()
                // The default logo is built from the package name and a drawable resource id, so
                // it stays valid across builds.
                val logo = if (logoRaw.isNotBlank()) logoRaw else "android.resource://${appCtx.packageName}/${R.drawable.mobile_ic_channel_default}"
                val url = c.getString(2).orEmpty().trim()
                val epg = c.getString(3).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                out.add(liveItem(name, logo, url, epg, c.getString(4).orEmpty(), cursorStreamId(c, 5)))
            }
        }
        val result = out.toList()
        // Follows the same rule as shouldCachePage: an empty list is remembered only after the
        // catalog finished building.
        if (result.isNotEmpty() || !isCatalogBuilding()) liveCategoryPut(cacheKey, result)
        return result
    }

    /**
     * Preloads for a fast first screen. It creates the indexes, loads the category list (which
     * fills liveCategoriesMemory), then loads one category's channels into the LRU map. Each step
     * swallows its own errors, so one failure does not stop the others. All the work is blocking
     * database access on the calling thread.
     */
    fun warmLiveFastAccess(preferredCategory: String = "") {
        try { ensureFastIndexes() } catch (_: Exception) {}
        try { listLiveCategories() } catch (_: Exception) {}
        // Without a preferred category, it uses the first loaded category's queryKey. Nothing is
        // preloaded when there are no categories.
        val target = preferredCategory.trim().ifBlank {
            try { liveCategoriesMemory?.firstOrNull()?.queryKey } catch (_: Exception) { null }.orEmpty()
        }
        if (target.isNotBlank()) {
            try { listLiveByCategory(target) } catch (_: Exception) {}
        }
    }

    /**
     * Substring search on channel name. SQL caps the rows at 1200 before deduplication, so fewer
     * results can come back. Channels with the same normalized name collapse to the first one
     * alphabetically, even when their URLs differ.
     */
    fun searchLive(query: String): List<LiveItem> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.searchLive(appCtx, query)
        val data = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val seen = HashSet<String>()
        // The trimmed query is wrapped in % on both sides. An empty query therefore matches every
        // channel, up to the cap.
        val like = "%${query.trim()}%"
        data.rawQuery(
            """
            SELECT name, logo, url, epg, category, stream_id
            FROM live
            WHERE name LIKE ? COLLATE NOCASE
            ORDER BY name COLLATE NOCASE
            LIMIT 1200
            """.trimIndent(),
            arrayOf(like)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                // Dedupe is by normalized name, so "Canal 1 HD" and "canal 1 hd" count as one
                // channel.
                val key = normKey(name)
                if (!seen.add(key)) continue
                out.add(
                    liveItem(
                        name = name,
                        logo = cursor.getString(1).orEmpty(),
                        url = url,
                        epg = cursor.getString(3).orEmpty(),
                        category = cursor.getString(4).orEmpty(),
                        streamId = cursorStreamId(cursor, 5)
                    )
                )
            }
        }
        return out
    }

    /**
     * Reports the smaller of the movie count and maxItems, with maxItems raised to at least 1. For
     * example, 3000 movies and maxItems 50 give 50, while 12 movies give 12.
     */
    fun countRecentAddedMovies(maxItems: Int = 50): Int {
        return countMovies().coerceAtMost(maxItems.coerceAtLeast(1))
    }

    /**
     * Pages through the newest movies. Newest means highest stream_id, or else numeric movie_id,
     * or else 0, with row id as the tie-breaker. maxItems, clamped to 1 to 200, bounds the whole
     * window. No dedupe or guest routing is applied.
     */
    fun listRecentAddedMoviesPaged(offset: Int, limit: Int, maxItems: Int = 50): List<MovieItem> {
        ensureFastIndexes()
        val cappedMax = maxItems.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        // For example, with maxItems 50, an offset of 50 or more returns nothing.
        if (safeOffset >= cappedMax) return emptyList()
        // The limit is shrunk so the page does not pass the window's end. With maxItems 50, offset
        // 40 and limit 20, safeLimit becomes 10.
        val safeLimit = limit.coerceIn(1, (cappedMax - safeOffset).coerceAtLeast(1))

        val out = ArrayList<MovieItem>(safeLimit)

        // GLOB '[0-9]*' checks only that the first character is a digit, and CAST keeps the
        // leading digits, so "123abc" sorts as 123. A failed query returns the empty list.
        val cursor = try {
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END,
                       url, category, rating
                FROM movies
                WHERE name<>'' AND url<>''
                ORDER BY CASE
                    WHEN stream_id > 0 THEN stream_id
                    WHEN TRIM(movie_id) GLOB '[0-9]*' THEN CAST(movie_id AS INTEGER)
                    ELSE 0 END DESC,
                    id DESC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(safeLimit.toString(), safeOffset.toString())
            )
        } catch (_: Exception) {
            return out
        }

        // Rating text with a comma decimal is converted to a dot before parsing, so "7,5" reads as
        // 7.5.
        try {
            cursor.use {
                while (it.moveToNext()) {
                    val rating = it.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(
                        MovieItem(
                            it.getString(0).orEmpty(),
                            normalizePoster(it.getString(1)),
                            it.getString(2).orEmpty(),
                            it.getString(3).orEmpty(),
                            rating
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Keep the rows read before the failure.
        }
        return out
    }

    /**
     * Same bound as countRecentAddedMovies, applied to the series count.
     */
    fun countRecentAddedSeries(maxItems: Int = 50): Int {
        return countSeries().coerceAtMost(maxItems.coerceAtLeast(1))
    }

    /**
     * Series version of the recent window. Recency is numeric series_id, with rows whose id does
     * not start with a digit sorted as 0, and row id breaks ties.
     */
    fun listRecentAddedSeriesPaged(offset: Int, limit: Int, maxItems: Int = 50): List<SeriesItem> {
        ensureFastIndexes()
        val cappedMax = maxItems.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        if (safeOffset >= cappedMax) return emptyList()
        val safeLimit = limit.coerceIn(1, (cappedMax - safeOffset).coerceAtLeast(1))

        val out = ArrayList<SeriesItem>(safeLimit)

        val cursor = try {
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END,
                       category, series_id, rating
                FROM series
                WHERE serie<>'' AND series_id<>''
                ORDER BY CASE WHEN TRIM(series_id) GLOB '[0-9]*' THEN CAST(series_id AS INTEGER) ELSE 0 END DESC,
                         id DESC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(safeLimit.toString(), safeOffset.toString())
            )
        } catch (_: Exception) {
            return out
        }

        try {
            cursor.use {
                while (it.moveToNext()) {
                    val rating = it.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(
                        SeriesItem(
                            it.getString(0).orEmpty(),
                            normalizePoster(it.getString(1)),
                            it.getString(2).orEmpty(),
                            it.getString(3).orEmpty(),
                            rating
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Keep the rows read before the failure.
        }
        return out
    }

    /**
     * Pages the whole movie catalog in posicao, name, id order. Paging happens in Kotlin: the
     * query reads from the top and skips deduplicated rows until the offset is reached, so later
     * pages read more rows. Guests are served by the public provider with an empty category.
     */
    fun listAllMoviesPaged(offset: Int, limit: Int): List<MovieItem> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.movieByCategory(appCtx, "", offset, limit)
        ensureFastIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        // The limit is clamped to 1 to 180 and the offset to at least 0, and both clamped values
        // go into the cache key.
        val safeLimit = limit.coerceIn(1, 180)
        val cacheKey = "all|${catalogCacheVersion()}|$safeOffset|$safeLimit"
        moviePageGet(cacheKey)?.let { return it }

        val data = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        try {
            data.rawQuery(
                """
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating
                FROM movies
                WHERE name IS NOT NULL AND TRIM(name)<>''
                  AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE, id ASC
            """.trimIndent(),
                null
            ).use { cursor ->
                while (cursor.moveToNext() && out.size < safeLimit) {
                    val title = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    val category = cursor.getString(3).orEmpty()
                    if (title.isBlank() || url.isBlank()) continue
                    // Blank URLs were skipped above, so in practice the key is the trimmed URL.
                    val movieKey = url.trim().ifBlank { "${normKey(title)}|${normKey(category)}" }
                    if (movieKey.isBlank()) continue
                    if (!seen.add(movieKey)) continue
                    // skipped counts unique rows, so the offset is measured in deduplicated items.
                    // An offset of 60 skips the first 60 distinct URLs.
                    if (skipped < safeOffset) {
                        skipped++
                        continue
                    }
                    out.add(
                        MovieItem(
                            title,
                            normalizePoster(cursor.getString(1)),
                            url,
                            category,
                            cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // A failed query or read keeps the rows collected so far.
        }

        val result = out.toList()
        // Caching follows shouldCachePage, so empty pages during an import are not kept.
        if (shouldCachePage(result, safeOffset)) moviePagePut(cacheKey, result)
        return result
    }

    /**
     * Guests get the public provider's categories. Otherwise a non-empty result is memoized until
     * invalidateFastCache, and an empty one is queried again on the next call.
     */
    fun listMovieCatalogCategories(): List<CatalogCategory> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.movieCategories(appCtx)
        val cached = movieCategoriesMemory
        if (!cached.isNullOrEmpty()) return cached
        val loaded = listCatalogCategories(
            categoryCountsTable = "movie_category_counts",
            sourceTable = "movies",
            searchColumn = "name",
            requiresPlayableUrl = true
        )
        movieCategoriesMemory = loaded
        return loaded
    }

    /**
     * Names only, in catalog order.
     */
    fun listMovieCategories(): List<String> {
        return listMovieCatalogCategories().map { it.name }
    }

    /**
     * For non-guests, the paged method clamps the limit of 1200 to 180, so at most 180 movies come
     * back.
     */
    fun listMoviesByCategory(category: String): List<MovieItem> {
        return listMoviesByCategoryPaged(category, 0, 1200)
    }

    /**
     * The first page of the fuzzy category listing, with a default size of 72.
     */
    fun listMoviesByCategoryFast(category: String, limit: Int = 72): List<MovieItem> {
        return listMoviesByCategoryPaged(category, 0, limit)
    }

    /**
     * Exact-category page. It filters by id when one is given, otherwise by exact name, with no
     * fuzzy expansion. If the local query yields nothing, it calls the remote fallback with an
     * "id:..|name:.." label that remoteCategoryCandidates parses back. Pages share the movie LRU
     * map under a category_exact key.
     */
    fun listMoviesByCategoryPaged(
        categoryId: String,
        categoryName: String,
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.movieByCategory(appCtx, categoryName, offset, limit)
        val safeId = categoryId.trim()
        val safeName = categoryName.trim()
        // With neither an id nor a name there is nothing to filter on. This returns before any
        // database or network work.
        if (safeId.isBlank() && safeName.isBlank()) return emptyList()

        ensureFastIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // The key includes the id, the normalized name, the offset and the limit, so different
        // page sizes are cached separately.
        val cacheKey = "category_exact|${catalogCacheVersion()}|id:$safeId|name:${normKey(safeName)}|$safeOffset|$safeLimit"
        moviePageGet(cacheKey)?.let { return it }

        val data = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        // The id takes precedence, so a mismatched name has no effect once an id is given.
        val (where, args) = buildExactCategoryWhere(safeId, safeName)
        try {
            data.rawQuery(
                """
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating
                FROM movies
                WHERE $where AND name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE, id ASC
                """.trimIndent(),
                args
            ).use { cursor ->
                while (cursor.moveToNext() && out.size < safeLimit) {
                    val title = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    if (title.isBlank() || url.isBlank()) continue
                    // A row with NULL category is labeled with the requested name.
                    val rowCategory = cursor.getString(3) ?: safeName
                    val key = url.trim().ifBlank { "${normKey(title)}|${normKey(rowCategory)}" }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (skipped < safeOffset) {
                        skipped++
                        continue
                    }
                    out.add(
                        MovieItem(
                            nome = title,
                            logo = normalizePoster(cursor.getString(1)),
                            url = url,
                            category = rowCategory,
                            tmdb_rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // A failed query or read keeps the rows collected so far.
        }

        // The network is used only when the local page is empty. That also happens when the offset
        // is past the last local row, and the request runs on the caller's thread.
        if (out.isEmpty()) {
            // The label carries the id and name in the form parseCategoryQuery understands.
            val remoteCategory = if (safeId.isNotBlank()) "id:$safeId|name:$safeName" else "name:$safeName"
            out.addAll(
                listMoviesByCategoryPagedRemoteFallback(
                    remoteCategory,
                    safeOffset,
                    safeLimit,
                    CategoryMatch(setOf(safeName).filter { it.isNotBlank() }.toSet(), setOf(safeId).filter { it.isNotBlank() }.toSet())
                )
            )
        }

        val result = out.toList()
        if (shouldCachePage(result, safeOffset)) moviePagePut(cacheKey, result)
        return result
    }

    /**
     * Paged substring search on movie name, deduplicated by trimmed URL, with the offset counted
     * in unique rows. The poster comes from logo only, and no rating is read. Query errors
     * propagate to the caller because there is no try here.
     */
    fun searchMoviesPaged(
        query: String,
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.searchMovies(appCtx, query, offset, limit)
        }
        val q = query.trim()
        if (q.isBlank()) return emptyList()

        ensureFastIndexes()

        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // The key uses the trimmed query as typed. "Dragão" and "dragão" are separate entries even
        // though SQL matches both the same way.
        val cacheKey = "search|${catalogCacheVersion()}|$q|$safeOffset|$safeLimit"

        moviePageGet(cacheKey)?.let { return it }

        val like = "%$q%"
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        // Rows are scanned from the start on every page. The loop stops early once safeLimit items
        // are collected.
        db.rawQuery(
            """
            SELECT name, logo, url, category
            FROM movies
            WHERE name LIKE ? COLLATE NOCASE
              AND name IS NOT NULL AND TRIM(name)<>''
              AND url IS NOT NULL AND TRIM(url)<>''
            ORDER BY name COLLATE NOCASE, id ASC
            """.trimIndent(),
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val title = c.getString(0).orEmpty()
                val streamUrl = c.getString(2).orEmpty()
                val category = c.getString(3).orEmpty()
                if (title.isBlank() || streamUrl.isBlank()) continue
                val playUrlHint = streamUrl.trim()
                val key = playUrlHint.ifBlank { "${normKey(title)}|${normKey(category)}" }
                if (key.isBlank() || !seen.add(key)) continue
                if (skipped < safeOffset) { skipped++; continue }

                out.add(
                    MovieItem(
                        nome = title,
                        logo = normalizePoster(c.getString(1)),
                        url = streamUrl,
                        category = category
                    )
                )
                if (out.size >= safeLimit) break
            }
        }

        val result = out.toList()
        // Every result is cached, including an empty one, whatever the catalog build state.
        moviePagePut(cacheKey, result)
        return result
    }

    /**
     * Unpaged search capped at 1200 SQL rows. Dedupe is by normalized title rather than URL, so
     * two versions of a film with the same title collapse to the first one alphabetically.
     */
    fun searchMovies(query: String): List<MovieItem> {
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.searchMovies(appCtx, query, 0, 1200)
        }
        val like = "%${query.trim()}%"
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>()
        val seen = HashSet<String>()

        // No ORDER BY tie-breaker is given, so among rows with equal names SQLite decides which
        // one comes first.
        db.rawQuery(
            """
                SELECT name, logo, url, category
                FROM movies
                WHERE name LIKE ? COLLATE NOCASE
                ORDER BY name COLLATE NOCASE
                LIMIT 1200
            """.trimIndent(),
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val title = c.getString(0).orEmpty()
                val poster = c.getString(1).orEmpty()
                val streamUrl = c.getString(2).orEmpty()
                val category = c.getString(3).orEmpty()

                if (title.isBlank() || streamUrl.isBlank()) continue

                // Title dedupe means two different films with the same name show only once.
                val key = normKey(title)
                if (seen.contains(key)) continue
                seen.add(key)

                out.add(
                    MovieItem(
                        nome = title,
                        logo = normalizePoster(poster),
                        url = streamUrl,
                        category = category
                    )
                )
            }
        }

        return out
    }

    /**
     * Series counterpart of listAllMoviesPaged. Guests get an empty list. No url is required.
     * Errors keep the rows collected so far.
     */
    fun listAllSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
        if (GuestMode.isGuest(appCtx)) return emptyList()

        ensureFastIndexes()

        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // This key has the same format as the movie "all" key, but it lives in the separate series
        // map, so the two never collide.
        val cacheKey = "all|${catalogCacheVersion()}|$safeOffset|$safeLimit"

        seriesPageGet(cacheKey)?.let { return it }

        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        try {
            db.rawQuery(
                """
            SELECT serie,
                   CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                   category,
                   series_id,
                   rating
            FROM series
            WHERE serie IS NOT NULL AND TRIM(serie)<>''
            ORDER BY posicao ASC, serie COLLATE NOCASE, id ASC
            """.trimIndent(),
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val title = c.getString(0).orEmpty()
                    val category = c.getString(2).orEmpty()
                    val seriesId = c.getString(3).orEmpty()
                    if (title.isBlank()) continue

                    // The key is the trimmed series_id, or the normalized title plus category when
                    // the id is blank.
                    val key = seriesId.trim().ifBlank { "${normKey(title)}|${normKey(category)}" }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (skipped < safeOffset) { skipped++; continue }

                    out.add(
                        SeriesItem(
                            nome = title,
                            logo = normalizePoster(c.getString(1)),
                            category = category,
                            seriesId = seriesId,
                            tmdb_rating = c.getString(4)?.replace(",", ".")?.toFloatOrNull()
                        )
                    )
                    if (out.size >= safeLimit) break
                }
            }
        } catch (e: Exception) {}

        val result = out.toList()
        // An empty page is cached only after the catalog finished building.
        if (shouldCachePage(result, safeOffset)) {
            seriesPagePut(cacheKey, result)
        }

        return result
    }

    /**
     * Guests get no series categories. The aggregation fallback has no url condition for series.
     */
    fun listSeriesCatalogCategories(): List<CatalogCategory> {
        if (GuestMode.isGuest(appCtx)) return emptyList()
        seriesCategoriesMemory?.takeIf { it.isNotEmpty() }?.let { return it }

        val fresh = listCatalogCategories(
            categoryCountsTable = "series_category_counts",
            sourceTable = "series",
            searchColumn = "serie",
            requiresPlayableUrl = false
        )
        seriesCategoriesMemory = fresh
        return fresh
    }

    /**
     * Names only, in catalog order.
     */
    fun listSeriesCategories(): List<String> =
        listSeriesCatalogCategories().map { it.name }

    /**
     * The paged method clamps 1200 to 180 items.
     */
    fun listSeriesByCategory(category: String): List<SeriesItem> {
        if (GuestMode.isGuest(appCtx)) return emptyList()
        return listSeriesByCategoryPaged(category, 0, 1200)
    }

    /**
     * Mirrors the exact movie page: an id-first exact filter, then the remote fallback only when
     * the local page is empty. Results are cached in the series map under a category_exact key.
     */
    fun listSeriesByCategoryPaged(
        categoryId: String,
        categoryName: String,
        offset: Int,
        limit: Int
    ): List<SeriesItem> {
        val trimmedId = categoryId.trim()
        val trimmedName = categoryName.trim()
        if (trimmedId.isBlank() && trimmedName.isBlank()) return emptyList()

        ensureFastIndexes()

        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val cacheKey = "category_exact|${catalogCacheVersion()}|id:$trimmedId|name:${normKey(trimmedName)}|$safeOffset|$safeLimit"

        seriesPageGet(cacheKey)?.let { return it }

        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        // As with movies, an id makes the name irrelevant to the SQL filter.
        val (whereCategory, categoryArgs) = buildExactCategoryWhere(trimmedId, trimmedName)
        try {
            db.rawQuery(
                """
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE $whereCategory AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY posicao ASC, serie COLLATE NOCASE, id ASC
                """.trimIndent(),
                categoryArgs
            ).use { c ->
                while (c.moveToNext()) {
                    val title = c.getString(0).orEmpty()
                    if (title.isBlank()) continue

                    val seriesId = c.getString(3).orEmpty()
                    // A NULL category is labeled with the requested name.
                    val itemCategory = c.getString(2) ?: trimmedName
                    val key = seriesId.trim().ifBlank { "${normKey(title)}|${normKey(itemCategory)}" }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (skipped < safeOffset) { skipped++; continue }

                    out.add(
                        SeriesItem(
                            nome = title,
                            logo = normalizePoster(c.getString(1)),
                            category = itemCategory,
                            seriesId = seriesId,
                            tmdb_rating = c.getString(4)?.replace(",", ".")?.toFloatOrNull()
                        )
                    )
                    if (out.size >= safeLimit) break
                }
            }
        } catch (e: Exception) {}

        // The label and the match passed to the remote fallback carry only the non-blank parts of
        // the id and the name.
        if (out.isEmpty()) {
            val label = if (trimmedId.isNotBlank()) "id:$trimmedId|name:$trimmedName" else "name:$trimmedName"
            val names = setOf(trimmedName).filter { it.isNotBlank() }.toSet()
            val ids = setOf(trimmedId).filter { it.isNotBlank() }.toSet()
            out += listSeriesByCategoryPagedRemoteFallback(
                label,
                safeOffset,
                safeLimit,
                CategoryMatch(names, ids)
            )
        }

        val result = out.toList()
        if (shouldCachePage(result, safeOffset)) {
            seriesPagePut(cacheKey, result)
        }
        return result
    }

    /**
     * Fuzzy category page with three stages. First an SQL filter built from resolveCategoryMatch,
     * then a full-table scan tested row by row with rowMatchesCategory, then the remote API. Each
     * later stage runs only when the earlier ones produced no rows.
     */
    fun listSeriesByCategoryPaged(
        category: String,
        offset: Int,
        limit: Int
    ): List<SeriesItem> {
        val cat = category.trim()
        if (cat.isBlank()) return emptyList()

        ensureFastIndexes()

        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // For example, "Ação" at offset 0 and limit 72 gives a key ending in "ação|acao|0|72".
        val cacheKey = "category|${catalogCacheVersion()}|${cat.lowercase()}|${normKey(cat)}|$safeOffset|$safeLimit"

        seriesPageGet(cacheKey)?.let { return it }

        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        // The match is resolved once and reused by both fallbacks, so they test the same names and
        // ids.
        val match = resolveCategoryMatch("series", cat)
        val (whereCategory, categoryArgs) = buildCategoryWhere(match, "category")
        try {
            db.rawQuery(
                """
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE $whereCategory AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY posicao ASC, serie COLLATE NOCASE, id ASC
                """.trimIndent(),
                categoryArgs
            ).use { c ->
                while (c.moveToNext()) {
                    val title = c.getString(0).orEmpty()
                    if (title.isBlank()) continue

                    val seriesId = c.getString(3).orEmpty()
                    val itemCategory = c.getString(2).orEmpty()
                    val key = seriesId.trim().ifBlank { "${normKey(title)}|${normKey(itemCategory)}" }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (skipped < safeOffset) { skipped++; continue }

                    out.add(
                        SeriesItem(
                            nome = title,
                            logo = normalizePoster(c.getString(1)),
                            category = itemCategory,
                            seriesId = seriesId,
                            tmdb_rating = c.getString(4)?.replace(",", ".")?.toFloatOrNull()
                        )
                    )
                    if (out.size >= safeLimit) break
                }
            }
        } catch (e: Exception) {}

        // The scan catches rows whose category text differs from catalog names in ways the SQL IN
        // list cannot match, such as containment.
        if (out.isEmpty()) {
            out += listSeriesByCategoryPagedFallback(cat, safeOffset, safeLimit, match)
        }

        // Reached only when neither local pass found anything.
        if (out.isEmpty()) {
            out += listSeriesByCategoryPagedRemoteFallback(cat, safeOffset, safeLimit, match)
        }

        val result = out.toList()
        if (shouldCachePage(result, safeOffset)) {
            seriesPagePut(cacheKey, result)
        }
        return result
    }

    /**
     * Reads every series row in display order and keeps those that rowMatchesCategory accepts. The
     * cost grows with the whole table, not the page size. The default match resolves the category
     * itself when a caller passes none.
     */
    private fun listSeriesByCategoryPagedFallback(category: String, offset: Int, limit: Int, match: CategoryMatch = resolveCategoryMatch("series", category)): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        val seen = HashSet<String>()
        val sql = """
SELECT serie,
       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
       category,
       series_id,
       rating,
       category_id,
       category_ids
FROM series
WHERE serie IS NOT NULL AND TRIM(serie)<>''
ORDER BY posicao ASC, serie COLLATE NOCASE, id ASC
"""
        var i = 0

        try {
            db.rawQuery(sql, null).use { c ->
                while (c.moveToNext()) {
                    val rowCategory = c.getString(2) ?: ""
                    val rowCategoryId = c.getString(5)
                    val rowCategoryIds = c.getString(6)
                    // The raw, nullable category is passed so rowMatchesCategory can treat NULL as
                    // blank.
                    if (!rowMatchesCategory(match, c.getString(2), rowCategoryId, rowCategoryIds)) {
                        continue
                    }

                    val serie = c.getString(0) ?: ""
                    val rawId = c.getString(3)?.trim().orEmpty()
                    // The same key rule as the SQL pass, so duplicates are handled the same way in
                    // both.
                    val serieKey = if (rawId.isNotBlank()) rawId else "${normKey(serie)}|${normKey(rowCategory)}"
                    if (serieKey.isBlank() || !seen.add(serieKey)) {
                        continue
                    }
// i counts unique matching rows, so the offset is measured in deduplicated items.
val idx = i++
                    if (idx < offset) {
                        continue
                    }

                    out.add(
                        SeriesItem(
                            nome = serie,
                            logo = normalizePoster(c.getString(1)),
                            category = rowCategory,
                            seriesId = c.getString(3) ?: "",
                            tmdb_rating = (c.getString(4) ?: "").replace(",", ".").toFloatOrNull()
                        )
                    )
                    if (out.size >= limit) {
                        break
                    }
                }
            }
        } catch (_: Exception) {
            // Em caso de erro, devolve o que já foi lido.
        }

        return out
    }

    /**
     * The first page of the fuzzy series listing.
     */
    fun listSeriesByCategoryFast(category: String, limit: Int = 72): List<SeriesItem> {
        return listSeriesByCategoryPaged(category, 0, limit)
    }

    /**
     * Like searchMoviesPaged, but for series. There is no guest routing, dedupe uses series_id or
     * title plus category, every result is cached, and query errors propagate.
     */
    fun searchSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        ensureFastIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // The trimmed query is used as typed in the key, so differently cased queries are cached
        // separately.
        val cacheKey = "search|${catalogCacheVersion()}|${q}|$safeOffset|$safeLimit"
        seriesPageGet(cacheKey)?.let { return it }
        val like = "%${q}%"
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()

        val sql = """
SELECT serie,
       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
       category,
       series_id,
       rating
FROM series
WHERE serie LIKE ? COLLATE NOCASE
  AND serie IS NOT NULL AND TRIM(serie)<>''
ORDER BY serie COLLATE NOCASE, id ASC
"""

        var i = 0
        db.rawQuery(sql, arrayOf(like)).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                if (serie.isBlank()) continue
                val rawId = c.getString(3)?.trim().orEmpty()
                val category = c.getString(2) ?: ""
                val key = if (rawId.isNotBlank()) rawId else "${normKey(serie)}|${normKey(category)}"
                if (key.isBlank() || !seen.add(key)) continue

                val idx = i++
                if (idx < safeOffset) continue
                out.add(
                    SeriesItem(
                        nome = serie,
                        logo = normalizePoster(c.getString(1)),
                        category = category,
                        seriesId = c.getString(3) ?: "",
                        tmdb_rating = (c.getString(4) ?: "").replace(",", ".").toFloatOrNull()
                    )
                )
                if (out.size >= safeLimit) break
            }
        }
        val result = out.toList()
        // Cached even when empty.
        seriesPagePut(cacheKey, result)
        return result
    }

    /**
     * Capped at 1200 SQL rows. Dedupe here is by series_id when present, unlike searchMovies,
     * which dedupes by title.
     */
    fun searchSeries(query: String): List<SeriesItem> {
        val like = "%${query.trim()}%"
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>()
        val seen = HashSet<String>()
        // Busca global limitada a 1200 resultados.
        val sql = """
SELECT serie,
       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
       category,
       series_id,
       rating
FROM series
WHERE serie LIKE ? COLLATE NOCASE
  AND serie IS NOT NULL AND TRIM(serie)<>''
ORDER BY serie COLLATE NOCASE
LIMIT 1200
"""
        db.rawQuery(sql, arrayOf(like)).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val logo = normalizePoster(c.getString(1))
                val category = c.getString(2) ?: ""
                val rawId = c.getString(3) ?: ""
                val rating = (c.getString(4) ?: "").replace(",", ".").toFloatOrNull()
                if (serie.isBlank()) continue
                // The series_id is trimmed for the key, but the untrimmed value is passed to
                // SeriesItem.
                val key = if (rawId.trim().isNotBlank()) rawId.trim() else "${normKey(serie)}|${normKey(category)}"
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(SeriesItem(serie, logo, category, rawId, rating))
            }
        }
        return out
    }

    /**
     * Looks up seasons by an exact serie value. Seasons come back in ascending order, each listed
     * once.
     */
    fun listSeasonsForSerie(serie: String): List<Int> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<Int>()
        db.rawQuery("SELECT DISTINCT season FROM episodes WHERE serie=? ORDER BY season ASC", arrayOf(serie))
            .use { c ->
                while (c.moveToNext()) out.add(c.getInt(0))
            }
        return out
    }

    /**
     * Returns null when no row matches or on any error. A rating that does not parse becomes 0f,
     * and comma decimals are not converted here.
     */
    fun getSeriesInfoFromDb(serie: String): SeriesInfoFull? {
        val sql = """
SELECT 
    serie,
    poster,
    category,
    plot,
    rating,
    backdrop
FROM series
WHERE serie = ?
LIMIT 1
"""
        return try {
            dbHelper.readableDatabase.rawQuery(sql, arrayOf(serie)).use { c ->
                if (!c.moveToFirst()) return null
                SeriesInfoFull(
                    nome = c.getString(0) ?: "",
                    poster = c.getString(1) ?: "",
                    categoria = c.getString(2) ?: "",
                    plot = c.getString(3) ?: "",
                    rating = (c.getString(4)?.toFloatOrNull() ?: 0f),
                    backdrop = c.getString(5) ?: ""
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Rows with a blank URL are dropped. Episodes are ordered by episode number within the season.
     */
    fun listEpisodes(serie: String, season: Int): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()
        db.rawQuery(
            "SELECT season, episode, url, logo, title FROM episodes WHERE serie=? AND season=? ORDER BY episode ASC",
            arrayOf(serie, season.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val url = c.getString(2) ?: ""
                if (url.isNotBlank()) out.add(EpisodeItem(c.getInt(0), c.getInt(1), url, c.getString(3) ?: ""))
            }
        }
        return out
    }

    /**
     * Same filter as listEpisodes, across all seasons, ordered by season and then episode.
     */
    fun listEpisodesAllBySerie(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()
        db.rawQuery(
            """SELECT season, episode, url, logo, title
FROM episodes
WHERE serie=?
ORDER BY season ASC, episode ASC""",
            arrayOf(serie)
        ).use { c ->
            while (c.moveToNext()) {
                val url = c.getString(2) ?: ""
                if (url.isNotBlank()) out.add(EpisodeItem(c.getInt(0), c.getInt(1), url, c.getString(3) ?: ""))
            }
        }
        return out
    }

    /**
     * Scans every episode row and keeps those whose normalized series name or title contains the
     * wanted key. A blank key keeps all episodes. For example, "Dark Tales" becomes "dark tales",
     * which matches the series "Dark Tales (US)". Episodes of different series with overlapping
     * names are returned together.
     */
    fun listEpisodesAllBySerieNorm(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()
        // Compara por nome normalizado: o nome da série ou o título do episódio precisa conter o nome buscado.
        val want = normKey(serie)
        db.rawQuery(
            """SELECT season, episode, url, logo, title, serie
FROM episodes
ORDER BY season ASC, episode ASC""",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val url = c.getString(2) ?: ""
                val title = c.getString(4) ?: ""
                val currentSerie = c.getString(5) ?: ""
                val a = normKey(currentSerie)
                val b = normKey(title)
                // Episodes without a URL are skipped even when their names match.
                if (url.isNotBlank() && (want.isBlank() || a.contains(want) || b.contains(want))) {
                    out.add(EpisodeItem(c.getInt(0), c.getInt(1), url, c.getString(3) ?: ""))
                }
            }
        }
        return out
    }

    // Favoritos
    fun isFavorite(type: String, url: String): Boolean {
        // A favorite's identity is the pair of type and url. The name is not part of it.
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT 1 FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url)).use {
            return it.moveToFirst()
        }
    }

    /**
     * Returns the new state: false after a removal, true after an insert. criado_em stores
     * milliseconds since the epoch, which listFavoriteMovies sorts on, newest first.
     */
    fun toggleFavorite(type: String, name: String, logo: String, url: String, category: String): Boolean {
        val db = dbHelper.writableDatabase
        val cursor = db.rawQuery("SELECT id FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url))
        val exists = cursor.moveToFirst()
        cursor.close()
        if (exists) {
            db.execSQL("DELETE FROM favorites WHERE tipo=? AND url=?", arrayOf(type, url))
            return false
        }
        val cv = ContentValues().apply {
            put("tipo", type)
            put("nome", name)
            put("logo", logo)
            put("url", url)
            put("category", category)
            put("criado_em", System.currentTimeMillis())
        }
        db.insert("favorites", null, cv)
        return true
    }

    /**
     * Ordered by name. Entries with the same normalized name collapse to the first, even when
     * their URLs differ.
     */
    fun listFavoriteSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, category FROM favorites WHERE tipo='series' ORDER BY nome COLLATE NOCASE", null).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val k = normKey(name)
                if (seen.contains(k)) continue
                seen.add(k)
                out.add(SeriesItem(name, c.getString(1) ?: "", c.getString(2) ?: ""))
            }
        }
        return out
    }

    /**
     * Joins each favorite to the live table by url to fill in current data. A non-empty saved logo
     * wins over the channel's logo. The channel's category wins over the saved one, and EPG and
     * stream id come only from the channel. When the channel is no longer in the catalog, the
     * saved fields remain and the stream id is 0.
     */
    fun listFavoriteLive(): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        val seen = HashSet<String>()
        val sql = """SELECT
                f.nome,
                COALESCE(NULLIF(f.logo, ''), l.logo, '') AS logo,
                f.url,
                COALESCE(l.epg, '') AS epg,
                COALESCE(NULLIF(l.category, ''), f.category, '') AS category,
                COALESCE(l.stream_id, 0) AS stream_id
              FROM favorites f
              LEFT JOIN live l ON l.url = f.url
              WHERE f.tipo='live'
              ORDER BY f.nome COLLATE NOCASE"""
        db.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                val k = normKey(name)
                if (seen.contains(k)) continue
                seen.add(k)
                out.add(liveItem(
                    name = name,
                    logo = c.getString(1) ?: "",
                    url = url,
                    epg = c.getString(3) ?: "",
                    category = c.getString(4) ?: "",
                    streamId = cursorStreamId(c, 5)
                ))
            }
        }
        return out
    }

    /**
     * Newest favorites first. Entries with the same normalized title keep only the most recently
     * added one.
     */
    fun listFavoriteMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seenFav = HashSet<String>()

        // The logo is returned as saved, without normalizePoster.
        db.rawQuery(
            "SELECT nome, logo, url, category FROM favorites WHERE tipo='movie' ORDER BY criado_em DESC",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val url  = c.getString(2) ?: ""
                if (nome.isBlank() || url.isBlank()) continue
                val key = normKey(nome)
                if (seenFav.contains(key)) continue
                seenFav.add(key)

                out.add(
                    MovieItem(
                        nome = nome,
                        logo = c.getString(1) ?: "",
                        url = url,
                        category = c.getString(3) ?: ""
                    )
                )
            }
        }
        return out
    }

    /**
     * Returns the first column of each row, with NULL mapped to an empty string.
     */
    private fun queryList(sql: String): List<String> {
        val db = dbHelper.readableDatabase
        db.rawQuery(sql, null).use { c ->
            val out = ArrayList<String>()
            while (c.moveToNext()) out.add(c.getString(0) ?: "")
            return out
        }
    }

    /**
     * Returns the first substring match. There is no ORDER BY, so when several movies match,
     * SQLite's scan order decides which one comes back.
     */
    fun getMovieByNameLike(title: String): MovieItem? {
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.findMovieByName(appCtx, title)
        }
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT name, logo, url, category FROM movies WHERE name LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${title.trim()}%")
        ).use { c ->
            if (!c.moveToFirst()) return null
            val nome = c.getString(0) ?: ""
            val capa = c.getString(1) ?: ""
            val url  = c.getString(2) ?: ""
            val cat  = c.getString(3) ?: ""
            // If that single row has a blank name or url, the result is null; the next row is not
            // tried.
            if (nome.isBlank() || url.isBlank()) return null
            return MovieItem(
                nome = nome,
                logo = normalizePoster(capa),
                url = url,
                category = cat
            )
        }
    }

    /**
     * First substring match in scan order, mapped with empty strings for NULL columns. A blank
     * name is not checked here.
     */
    fun findLiveChannelByNameLike(name: String): LiveItem? {
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.searchLive(appCtx, name).firstOrNull()
        }
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${name.trim()}%")
        ).use { c ->
            if (!c.moveToFirst()) return null
            return liveItem(
                c.getString(0) ?: "",
                c.getString(1) ?: "",
                c.getString(2) ?: "",
                c.getString(3) ?: "",
                c.getString(4) ?: "",
                cursorStreamId(c, 5)
            )
        }
    }

    /**
     * Looks up in two steps. First an exact case-insensitive name, then the shortest name
     * containing the text. For input "news", that favors "News" over "News 24 HD".
     */
    fun getLiveChannelByName(name: String): LiveItem? {
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.searchLive(appCtx, name).firstOrNull()
        }

        val clean = name.trim()
        if (clean.isBlank()) return null
        val db = dbHelper.readableDatabase

        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live WHERE name = ? COLLATE NOCASE LIMIT 1",
            arrayOf(clean)
        ).use { c ->
            if (c.moveToFirst()) {
                return liveItem(
                    c.getString(0) ?: "",
                    c.getString(1) ?: "",
                    c.getString(2) ?: "",
                    c.getString(3) ?: "",
                    c.getString(4) ?: "",
                    cursorStreamId(c, 5)
                )
            }
        }

        // Ordering by LENGTH picks the tightest containing name when there is no exact match.
        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE ORDER BY LENGTH(name) ASC LIMIT 1",
            arrayOf("%" + clean + "%")
        ).use { c ->
            if (c.moveToFirst()) {
                return liveItem(
                    c.getString(0) ?: "",
                    c.getString(1) ?: "",
                    c.getString(2) ?: "",
                    c.getString(3) ?: "",
                    c.getString(4) ?: "",
                    cursorStreamId(c, 5)
                )
            }
        }

        return null
    }

    /**
     * Compares the exact url after trimming the input only. Stored URLs are not trimmed.
     */
    fun getLiveChannelByUrl(url: String): LiveItem? {
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.findLiveByUrl(appCtx, url)
        }
        val clean = url.trim()
        if (clean.isBlank()) return null
        val db = dbHelper.readableDatabase

        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live WHERE url = ? LIMIT 1",
            arrayOf(clean)
        ).use { c ->
            if (!c.moveToFirst()) return null
            return liveItem(
                c.getString(0) ?: "",
                c.getString(1) ?: "",
                c.getString(2) ?: "",
                c.getString(3) ?: "",
                c.getString(4) ?: "",
                cursorStreamId(c, 5)
            )
        }
    }

    /**
     * The cache is valid only for the current UTC day. The row is looked up by today's date in
     * yyyy-MM-dd format in UTC, which can differ from the user's local date near midnight.
     */
    fun getCachedJogosHoje(): String? {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        val today = fmt.format(java.util.Date())

        dbHelper.readableDatabase.rawQuery(
            "SELECT json FROM jogos_cache WHERE data=? LIMIT 1",
            arrayOf(today)
        ).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    /**
     * Keeps at most one row: every row is deleted, then today's JSON is inserted. The two
     * statements do not share a transaction.
     */
    fun saveJogosHoje(json: String) {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        val today = fmt.format(java.util.Date())

        val db = dbHelper.writableDatabase
        // Older days are removed together with any existing row for today.
        db.execSQL("DELETE FROM jogos_cache")

        val cv = android.content.ContentValues().apply {
            put("data", today)
            put("json", json)
            put("atualizado_em", System.currentTimeMillis())
        }
        db.insert("jogos_cache", null, cv)
    }

    /**
     * Matches movies and series whose uppercased category contains the uppercased provider text.
     * Series are appended as MovieItem entries with a blank logo and url. They share the title
     * dedupe set with movies, so a series with a movie's title is skipped.
     */
    fun listByStreaming(provider: String): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val p = provider.uppercase(Locale.US)
        val like = "%$p%"

        val seenMovies = HashSet<String>()

        db.rawQuery(
            "SELECT name, logo, url, category FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url  = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue

                val key = normKey(name)
                if (seenMovies.contains(key)) continue
                seenMovies.add(key)

                out.add(
                    MovieItem(
                        nome = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        category = c.getString(3) ?: ""
                    )
                )
            }
        }

        // Series rows are read after all movies, so movies take precedence in the shared title
        // set.
        db.rawQuery(
            "SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val cat   = c.getString(1) ?: ""
                if (serie.isBlank()) continue

                val key = normKey(serie)
                // The same normalized-title key is used as for movies, which is why both kinds
                // share one set.
                if (seenMovies.contains(key)) continue
                seenMovies.add(key)

                out.add(
                    MovieItem(
                        nome = serie,
                        logo = "",
                        url = "",
                        category = cat
                    )
                )
            }
        }

        return out
    }

    /**
     * Returns a mixed list: every MovieItem first, then SeriesItem entries, so callers must check
     * each element's type. Movies are deduplicated by normalized title, and series separately by
     * series_id or by title plus category.
     */
    fun listByStreamingUnified(provider: String): List<Any> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<Any>()
        val p = provider.uppercase(Locale.US)
        val like = "%$p%"


        val seenMovieKeys = HashSet<String>()
        db.rawQuery(
            "SELECT name, logo, url, category FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url  = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue

                val key = normKey(name)
                if (seenMovieKeys.contains(key)) continue
                seenMovieKeys.add(key)

                out.add(
                    MovieItem(
                        nome = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        category = c.getString(3) ?: ""
                    )
                )
            }
        }


        val seenSeries = HashSet<String>()
        db.rawQuery(
            """
            SELECT serie,
                   CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                   category,
                   series_id,
                   rating
            FROM series
            WHERE UPPER(category) LIKE ?
              AND serie IS NOT NULL AND TRIM(serie)<>''
            ORDER BY serie COLLATE NOCASE
            """.trimIndent(),
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val poster = normalizePoster(c.getString(1))
                val cat   = c.getString(2) ?: ""
                val sid   = c.getString(3) ?: ""
                val rating = c.getString(4)?.replace(",", ".")?.toFloatOrNull()

                if (serie.isBlank()) continue

                // A separate set means a series may share a title with a listed movie and still
                // appear.
                val key = sid.trim().ifBlank { "${normKey(serie)}|${normKey(cat)}" }
                if (seenSeries.contains(key)) continue
                seenSeries.add(key)

                out.add(
                    SeriesItem(
                        nome = serie,
                        logo = poster,
                        category = cat,
                        seriesId = sid,
                        tmdb_rating = rating
                    )
                )
            }
        }

        return out
    }

    /**
     * Series only, deduplicated by normalized title, with a blank logo and no id.
     */
    fun listSeriesByStreaming(provider: String): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val p = provider.uppercase(Locale.US)
        val like = "%$p%"

        val seen = HashSet<String>()

        db.rawQuery(
            "SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val cat   = c.getString(1) ?: ""
                if (serie.isBlank()) continue

                val key = normKey(serie)
                if (seen.contains(key)) continue
                seen.add(key)

                out.add(SeriesItem(nome = serie, logo = "", category = cat))
            }
        }

        return out
    }

    /**
     * Writes locally first, then pushes to the remote sync. The position unit is whatever the
     * player passes. last_watched is set to the current time in milliseconds, which drives the
     * newest-first listings.
     */
    fun saveContinueWatching(
        tipo: String,
        nome: String,
        logo: String,
        url: String,
        category: String,
        position: Long,
        syncRemote: Boolean = true
    ) {
        val db = dbHelper.writableDatabase
        val cv = android.content.ContentValues().apply {
            put("tipo", tipo)
            put("nome", nome)
            put("logo", logo)
            put("url", url)
            put("category", category)
            put("position", position)
            put("last_watched", System.currentTimeMillis())
        }
        // With CONFLICT_REPLACE, a row that collides with a unique constraint of continue_watching
        // is deleted and re-inserted with the new values.
        db.insertWithOnConflict(
            "continue_watching",
            null,
            cv,
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        )

        // Set syncRemote to false when applying a value that came from the remote, so it is not
        // pushed back.
        if (syncRemote) {
            try {
                ContinueWatchingSyncManager.push(
                    context = appCtx,
                    tipo = tipo,
                    nome = nome,
                    logo = logo,
                    url = url,
                    category = category,
                    position = position
                )
            } catch (e: Exception) {
                // remote sync failures must not break the local save
            }
        }
    }

    /**
     * For series, the url argument is also compared against nome, so a caller can remove a series
     * entry by its name. The remote removal runs whether or not a local row was deleted.
     */
    fun removeContinueWatching(tipo: String, url: String) {
        val db = dbHelper.writableDatabase
        if (tipo.equals("series", ignoreCase = true)) {
            // The same argument is bound twice, once for url and once for nome.
            db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND (url=? OR nome=?)", arrayOf(tipo, url, url))
        } else {
            db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND url=?", arrayOf(tipo, url))
        }
        try {
            ContinueWatchingSyncManager.remove(appCtx, tipo, url)
        } catch (_: Exception) {
        }
    }

// =========================
// Continue assistindo
// =========================
    fun listContinueWatchingMovies(): List<MovieItem> {
        // Newest first. A title already seen is skipped, so each normalized title keeps its most
        // recent row.
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>()
        val seen = HashSet<String>()

        db.rawQuery(
            """
            SELECT nome, logo, url, category
            FROM continue_watching
            WHERE tipo='movie'
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url  = c.getString(2) ?: ""
                val cat  = c.getString(3) ?: ""
                if (nome.isBlank() || url.isBlank()) continue
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(MovieItem(nome, logo, url, category = cat))
            }
        }
        return out
    }

    fun listContinueWatchingSeries(): List<SeriesItem> {
        // Series entries need only a name, so rows with a blank url are kept.
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>()
        val seen = HashSet<String>()

        db.rawQuery(
            """
            SELECT nome, logo, category
            FROM continue_watching
            WHERE tipo='series'
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val cat  = c.getString(2) ?: ""
                if (nome.isBlank()) continue
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(SeriesItem(nome, logo, category = cat))
            }
        }
        return out
    }

    /**
     * Guests get null. Otherwise this returns the first substring match in scan order, with its
     * poster normalized.
     */
    fun getSeriesByNameLike(title: String): SeriesItem? {
        if (GuestMode.isGuest(appCtx)) return null
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT serie, poster, category FROM series WHERE serie LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${title.trim()}%")
        ).use { c ->
            if (!c.moveToFirst()) return null
            val nome = c.getString(0) ?: ""
            val poster = c.getString(1) ?: ""
            val cat = c.getString(2) ?: ""
            if (nome.isBlank()) return null
            return SeriesItem(nome, normalizePoster(poster), category = cat)
        }
    }

    /**
     * DISTINCT compares exact text, so names that differ only in case are both returned.
     */
    fun getAllSeriesNames(): List<String> {
        val names = mutableListOf<String>()
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("SELECT DISTINCT serie FROM series", null)
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0))
        }
        cursor.close()
        return names
    }

    /**
     * Same as getAllSeriesNames, over movie names.
     */
    fun getAllMovieNames(): List<String> {
        val names = mutableListOf<String>()
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("SELECT DISTINCT name FROM movies", null)
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0))
        }
        cursor.close()
        return names
    }

    /**
     * Resolves a broadcaster label from a sports listing to a live channel by trying a series of
     * lookups. It builds candidate names from the whole label and from each part split on comma,
     * bullet, pipe, slash or semicolon, and adds alias spellings. Each candidate is tried with the
     * exact lookup and then the substring lookup, in insertion order. As a last step it scans all
     * channels comparing compact normalized keys.
     */
    fun findLiveChannelForSportsChannel(channelName: String): LiveItem? {
        // The leading label prefix is removed case-insensitively before any matching.
        val requested = channelName.replace("Aonde assistir:", "", ignoreCase = true).trim()
        if (requested.isBlank()) return null

        val candidates = LinkedHashSet<String>()

        // Adds the cleaned name plus its common spelling variants to the candidate set.
        fun addCandidate(raw: String) {
            // Drops a '+' followed by a number and everything after it, removes the listed
            // standalone words, and trims separator characters. For example, "Esporte 1 + 3
            // canais" becomes "Esporte 1".
            val clean = raw
                .replace(Regex("\\+\\s*\\d+.*$"), "")
                .replace(Regex("\\b(canais?|transmissao|transmissão|assistir)\\b", RegexOption.IGNORE_CASE), "")
                .trim(' ', ',', '•', '|', '/', '\u002D')
                .trim()

            if (clean.isBlank()) return

            // Adds the spelling variants. For "Esporte 1" these are the name itself, its first
            // word "Esporte", and the name without its trailing number, also "Esporte". The set
            // collapses the repeats.
            candidates.add(clean)
            candidates.add(clean.replace("+", " ").trim())
            candidates.add(clean.replace("+", "").trim())
            candidates.add(clean.substringBefore(" ").trim())
            candidates.add(clean.replace(Regex("\\s+\\d+$"), "").trim())
            candidates.add(clean.replace(Regex("\\s+[A-Z]{1,3}$"), "").trim())
        }

        // The whole label goes in first, so its variants are tried before any single part.
        addCandidate(requested)

        // Each separated part is cleaned and expanded the same way as the whole label.
        requested
            .split(",", "•", "|", "/", ";")
            .forEach { addCandidate(it) }

        // Keys are uppercase. A candidate uppercased with Locale.US that equals a key adds every
        // listed spelling through addCandidate.
        val aliases = mapOf(
            "PRIME VIDEO" to listOf("PRIME VIDEO", "PRIME", "AMAZON PRIME", "AMAZON PRIME VIDEO"),
            "CAZÉTV" to listOf("CAZÉTV", "CAZE TV", "CAZETV", "CAZÉ TV"),
            "SPORTV" to listOf("SPORTV", "SporTV"),
            "GLOBO" to listOf("GLOBO", "TV GLOBO"),
            "SBT" to listOf("SBT"),
            "NSPORTS" to listOf("NSPORTS", "N SPORTS")
        )

        // Iterates over a snapshot, because addCandidate adds to the set during the loop.
        candidates.toList().forEach { candidate ->
            val upper = candidate.uppercase(Locale.US)
            aliases[upper]?.forEach { addCandidate(it) }
        }

        // The first hit wins. The whole-label candidates, which were added first, get the first
        // chance at both lookups.
        for (candidate in candidates) {
            getLiveChannelByName(candidate)?.let { return it }
            findLiveChannelByNameLike(candidate)?.let { return it }
        }

        // Compact keys drop spaces and punctuation, so "Canal+ 2" and "canal plus 2" compare
        // equal.
        val normalizedCandidates = candidates
            .map { normalizeChannelLookupKey(it) }
            .filter { it.isNotBlank() }
            .distinct()

        // The last resort reads every live channel in name order and returns the first whose key
        // equals, contains, or is contained in a candidate key.
        return dbHelper.readableDatabase.rawQuery(
            """
        SELECT name, logo, url, epg, category, stream_id
        FROM live
        ORDER BY name COLLATE NOCASE
        """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue

                val normalizedName = normalizeChannelLookupKey(name)

                // Containment in both directions means a short candidate key can match a longer
                // channel name, and a longer candidate can match a shorter one.
                val matched = normalizedCandidates.any { candidate ->
                    normalizedName == candidate ||
                            normalizedName.contains(candidate) ||
                            candidate.contains(normalizedName)
                }

                if (matched) {
                    return liveItem(
                        name = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        epg = c.getString(3) ?: "",
                        category = c.getString(4) ?: "",
                        streamId = cursorStreamId(c, 5)
                    )
                }
            }

            null
        }
    }

    /**
     * Produces a compact key: lowercase, accents removed, '+' spelled as " plus ", every "fc"
     * letter pair removed wherever it occurs, then everything except letters and digits removed.
     * For example, "Canal+ FC" becomes "canalplus".
     */
    private fun normalizeChannelLookupKey(value: String): String {
        val cleaned = value.lowercase(Locale.US)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("+", " plus ")
            .replace("fc", "")
            .replace("[^a-z0-9]".toRegex(), "")
            .trim()

        return cleaned
    }

    /**
     * Runs one LIKE query per input name and takes the first hit for each. Output keeps input
     * order and skips channels whose normalized name already appeared. Names with no match add
     * nothing, so the result can be shorter than the input.
     */
    fun listLiveByNames(names: List<String>): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        val seen = HashSet<String>()

        for (name in names) {
            db.rawQuery(
                """
            SELECT name, logo, url, epg, category, stream_id
            FROM live
            WHERE name LIKE ? COLLATE NOCASE
            LIMIT 1
            """.trimIndent(),
                arrayOf("%$name%")
            ).use { c ->
                if (c.moveToFirst()) {
                    val channelName = c.getString(0) ?: ""
                    val channelUrl = c.getString(2) ?: ""
                    if (!channelName.isBlank() && !channelUrl.isBlank()) {
                        val key = normKey(channelName)
                        if (!seen.contains(key)) {
                            seen.add(key)
                            out.add(
                                liveItem(
                                    name = channelName,
                                    logo = c.getString(1) ?: "",
                                    url = channelUrl,
                                    epg = c.getString(3) ?: "",
                                    category = c.getString(4) ?: "",
                                    streamId = cursorStreamId(c, 5)
                                )
                            )
                        }
                    }
                }
            }
        }

        return out
    }

    // =========================
    // EPG Agenda Local
    // =========================
    fun salvarAgendamentoEPG(
        canalNome: String,
        canalLogo: String,
        canalUrl: String,
        titulo: String,
        inicio: Long,
        fim: Long
    ) {
        // A schedule is identified by channel url and start time. Saving the same program twice
        // leaves one row with status AGENDADO. listarAgendamentosEPG compares the times with
        // System.currentTimeMillis, so they are expected in epoch milliseconds.
        val db = dbHelper.writableDatabase

        // The delete and the insert are separate statements, not one transaction.
        db.execSQL(
            "DELETE FROM epg_agendamentos WHERE canal_url=? AND epg_start=?",
            arrayOf(canalUrl, inicio)
        )

        val cv = ContentValues().apply {
            put("canal_nome", canalNome)
            put("canal_logo", canalLogo)
            put("canal_url", canalUrl)
            put("epg_title", titulo)
            put("epg_start", inicio)
            put("epg_end", fim)
            put("status", "AGENDADO")
            put("criado_em", System.currentTimeMillis())
        }

        db.insert("epg_agendamentos", null, cv)
    }

    fun listarAgendamentosEPG(): List<EPGAgendamento> {
        // Returns only pending schedules whose end has not passed, earliest start first. The
        // current time is bound as a string argument.
        val db = dbHelper.readableDatabase
        val out = ArrayList<EPGAgendamento>()

        db.rawQuery(
            """
        SELECT id, canal_nome, canal_logo, canal_url, epg_title, epg_start, epg_end, status
        FROM epg_agendamentos
        WHERE epg_end >= ? AND status='AGENDADO'
        ORDER BY epg_start ASC
        """.trimIndent(),
            arrayOf(System.currentTimeMillis().toString())
        ).use { c ->
            while (c.moveToNext()) {
                val item = EPGAgendamento(
                    id = c.getLong(0),
                    canalNome = c.getString(1) ?: "",
                    canalLogo = c.getString(2) ?: "",
                    canalUrl = c.getString(3) ?: "",
                    titulo = c.getString(4) ?: "",
                    inicio = c.getLong(5),
                    fim = c.getLong(6),
                    status = c.getString(7) ?: ""
                )
                out.add(item)
            }
        }

        return out
    }

    /**
     * Removes a single schedule by row id, whatever its status.
     */
    fun apagarAgendamentoEPG(id: Long) {
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM epg_agendamentos WHERE id=?",
            arrayOf(id)
        )
    }

    /**
     * Marks the schedule EXECUTADO, which hides it from listarAgendamentosEPG without deleting it.
     */
    fun marcarAgendamentoExecutado(id: Long) {
        dbHelper.writableDatabase.execSQL(
            "UPDATE epg_agendamentos SET status='EXECUTADO' WHERE id=?",
            arrayOf(id)
        )
    }

// =========================
// Listagem do banco local em segundo plano
// =========================
    fun listLiveByCategoryFromDb(category: String, onDone: (List<LiveItem>) -> Unit) {
        // Reads on a new thread and calls onDone on that thread. Errors become an empty list.
        thread {
            val result = try {
                listLiveByCategory(category)
            } catch (_: Exception) {
                emptyList()
            }
            onDone(result)
        }
    }

    /**
     * Background wrapper for listLiveCategories. The callback runs off the main thread.
     */
    fun listLiveCategoriesFromDb(onDone: (List<String>) -> Unit) {
        thread {
            val result = try {
                listLiveCategories()
            } catch (_: Exception) {
                emptyList()
            }
            onDone(result)
        }
    }

    /**
     * Guests get an empty list. ORDER BY RANDOM() sorts the whole table on every call. Dedupe
     * happens after LIMIT, so duplicate names can leave fewer than limit items. A negative limit
     * means no limit in SQLite.
     */
    fun listRandomSeries(limit: Int): List<SeriesItem> {
        if (GuestMode.isGuest(appCtx)) return emptyList()

        return try {
            val db = dbHelper.readableDatabase
            val out = ArrayList<SeriesItem>(limit)
            val seen = HashSet<String>()

            val sql = """
                SELECT serie, poster, category
                FROM series
                ORDER BY RANDOM()
                LIMIT ?
            """.trimIndent()

            // The limit is bound as text. SQLite converts it for LIMIT.
            db.rawQuery(sql, arrayOf(limit.toString())).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0) ?: ""
                    if (name.isBlank()) continue

                    val poster = c.getString(1) ?: ""
                    val category = c.getString(2) ?: ""
                    val k = normKey(name)
                    if (k in seen) continue
                    seen.add(k)

                    out.add(
                        SeriesItem(
                            nome = name,
                            logo = normalizePoster(poster),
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

    /**
     * Guests get the provider's random movies. Rows without a name or url are dropped after LIMIT,
     * so the result can be shorter than limit.
     */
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
                            nome = name,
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

    /**
     * The main fuzzy movie category page, reached through listMoviesByCategory and
     * listMoviesByCategoryFast. Like the series version, it runs an SQL filter from
     * resolveCategoryMatch, then a full scan with rowMatchesCategory, then the remote API, each
     * only when the earlier stages are empty. A cache hit returns from the whole function through
     * a non-local return.
     */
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
                val safeLimit = limit.coerceIn(1, 180)
                val version = catalogCacheVersion()
                // The key holds both the lowercased and the normalized category, plus the version,
                // offset and limit.
                val cacheKey = "category|$version|${wanted.lowercase()}|${normKey(wanted)}|${safeOffset}|${safeLimit}"
                moviePageGet(cacheKey)?.let { return it }

                val db = dbHelper.readableDatabase
                val out = ArrayList<MovieItem>(safeLimit)
                val seen = HashSet<String>()
                // The match is resolved once and shared by the SQL filter and both fallbacks.
                val categoryMatch = resolveCategoryMatch("movies", wanted)
                val (where, args) = buildCategoryWhere(categoryMatch, "category")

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
                        while (c.moveToNext() && out.size < safeLimit) {
                            val name = c.getString(0) ?: ""
                            val url = c.getString(2) ?: ""
                            if (name.isBlank() || url.isBlank()) continue

                            val cat = c.getString(3) ?: ""
                            // Dedupe by URL, or by name and category when the URL is blank
                            val dedupeKey = url.trim().ifBlank { "${normKey(name)}|${normKey(cat)}" }
                            if (dedupeKey.isBlank() || !seen.add(dedupeKey)) continue

                            // seenRows counts deduplicated matching rows. The first safeOffset of
                            // them are skipped.
                            val rowIndex = seenRows
                            seenRows++
                            if (rowIndex < safeOffset) continue

                            val rating = (c.getString(4) ?: "").replace(",", ".").toFloatOrNull()
                            out.add(
                                MovieItem(
                                    nome = name,
                                    logo = normalizePoster(c.getString(1)),
                                    url = url,
                                    category = cat,
                                    tmdb_rating = rating
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // On failure, fall through to the fallbacks below.
                }

                // The scan catches categories whose stored text matches only by containment or
                // list membership.
                if (out.isEmpty()) {
                    out += listMoviesByCategoryPagedFallback(wanted, safeOffset, safeLimit, categoryMatch)
                }

                if (out.isEmpty()) {
                    out += listMoviesByCategoryPagedRemoteFallback(wanted, safeOffset, safeLimit, categoryMatch)
                }

                val finalResult = out.toList()
                if (shouldCachePage(finalResult, safeOffset)) {
                    moviePagePut(cacheKey, finalResult)
                }
                finalResult
            }
        }
    }

    /**
     * Scans every playable movie in display order and keeps the rows rowMatchesCategory accepts.
     * The cost scales with the table size.
     */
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
                    // The match test runs before dedupe, so non-matching rows never take a dedupe
                    // key.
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

    /**
     * Deletes every schedule whose end has passed, whatever its status.
     */
    fun limparAgendamentosVencidos() {
        val db = dbHelper.writableDatabase
        val agora = System.currentTimeMillis()
        db.execSQL("DELETE FROM epg_agendamentos WHERE epg_end < ?", arrayOf(agora))
    }

    /**
     * Returns the stored poster as is, without normalization, or an empty string.
     */
    fun getSeriesPosterByName(serie: String): String {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT poster FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        )
        cursor.use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    /**
     * Updates every movie row with exactly this name. It does not call invalidateFastCache, so
     * cached pages keep the old poster until the version changes or the entry is evicted.
     */
    fun saveMoviePoster(title: String, poster: String) {
        dbHelper.writableDatabase.apply {
            val cv = ContentValues().apply { put("poster", poster) }
            update("movies", cv, "name=?", arrayOf(title))
        }
    }

    /**
     * Returns the first matching row's raw poster, or an empty string.
     */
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

    /**
     * Updates every series row with exactly this name, without touching the page caches.
     */
    fun saveSeriesPoster(serie: String, poster: String) {
        dbHelper.writableDatabase.apply {
            val cv = ContentValues().apply { put("poster", poster) }
            update("series", cv, "serie=?", arrayOf(serie))
        }
    }

    /**
     * Same lookup as getSeriesPosterByName.
     */
    fun getSeriesPoster(serie: String): String {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("SELECT poster FROM series WHERE serie=? LIMIT 1", arrayOf(serie))
        cursor.use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    /**
     * Creates the table and index if they are missing, on every call. The UNIQUE constraint on
     * serie, season and episode is what makes markEpisodeWatched's REPLACE act as an upsert.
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

    /**
     * Season and episode are bound as text in an exact match on the series name.
     */
    fun isEpisodeWatched(serie: String, season: Int, episode: Int): Boolean {
        ensureEpisodesWatchedTable()
        val cursor = dbHelper.readableDatabase.rawQuery(
            "SELECT 1 FROM episodes_watched WHERE serie=? AND season=? AND episode=? LIMIT 1",
            arrayOf(serie, season.toString(), episode.toString())
        )
        cursor.use { return it.moveToFirst() }
    }

    /**
     * Marking an episode again replaces its row and refreshes watched_at.
     */
    fun markEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        dbHelper.writableDatabase.apply {
            val cv = ContentValues().apply {
                put("serie", serie)
                put("season", season)
                put("episode", episode)
                put("watched_at", System.currentTimeMillis())
            }
            insertWithOnConflict(
                "episodes_watched",
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Removes a single mark. It does nothing if the episode was not marked.
     */
    fun unmarkEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM episodes_watched WHERE serie=? AND season=? AND episode=?",
            arrayOf(serie, season.toString(), episode.toString())
        )
    }

    /**
     * Clears every mark for the exact series name.
     */
    fun clearWatchedForSerie(serie: String) {
        ensureEpisodesWatchedTable()
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM episodes_watched WHERE serie=?",
            arrayOf(serie)
        )
    }

    /**
     * Thin public entry point. The default limit is 24.
     */
    fun getRelatedMovies(title: String, limit: Int = 24): List<MovieItem> =
        getRelatedMoviesFromDb(title, limit)

    /**
     * Finds movies whose name contains any of up to four keywords from the title, in random order.
     * Any error returns an empty list. The limit is written directly into the SQL text as an Int.
     */
    private fun getRelatedMoviesFromDb(title: String, limit: Int): List<MovieItem> {
        return try {
            val cleanTitle = title.trim()
            if (cleanTitle.isBlank()) return emptyList()

            val db = dbHelper.readableDatabase

            // Accented letters are not folded as in normKey; they become spaces and split words.
            // For example, "Noite Sem Fim: Capítulo Dois" gives the keywords noite, tulo and dois.
            val normalized = cleanTitle
                .lowercase(Locale.getDefault())
                .replace("[^a-z0-9 ]".toRegex(), " ")

            // Words shorter than four characters are dropped, and only the first four distinct
            // words are kept.
            val keywords = normalized.split(" ")
                .map { it.trim() }
                .filter { it.length >= 4 }
                .distinct()
                .take(4)

            if (keywords.isEmpty()) return emptyList()

            val whereBuilder = StringBuilder()
            val args = ArrayList<String>()

            keywords.forEach { word ->
                if (whereBuilder.isNotEmpty()) whereBuilder.append(" OR ")
                whereBuilder.append("name LIKE ? COLLATE NOCASE")
                args.add("%$word%")
            }

            // The movie with the same title usually matches its own keywords, so it can appear in
            // the results.
            val cursor = db.rawQuery(
                """
            SELECT name, logo, url, category
            FROM movies
            WHERE (${whereBuilder})
            ORDER BY RANDOM()
            LIMIT $limit
            """.trimIndent(),
                args.toTypedArray()
            )

            val result = ArrayList<MovieItem>()
            val seen = HashSet<String>()

            cursor.use {
                while (it.moveToNext()) {
                    val name = it.getString(0).orEmpty()
                    val url = it.getString(2).orEmpty()

                    if (name.isBlank() || url.isBlank()) continue

                    val key = normKey(name)
                    if (seen.contains(key)) continue

                    seen.add(key)

                    result.add(
                        MovieItem(
                            nome = name,
                            logo = it.getString(1).orEmpty(),
                            url = url,
                            category = it.getString(3).orEmpty()
                        )
                    )
                }
            }

            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Returns the URL of the first substring match, in scan order, whose name contains HD, FHD or
     * SD in any case. Returns null when no match has such a tag.
     */
    fun getChannelUrlByNameAndQuality(name: String): String? {
        val db = dbHelper.readableDatabase

        val cursor = db.rawQuery(
            """
        SELECT name, url
        FROM live
        WHERE name LIKE ? COLLATE NOCASE
        """.trimIndent(),
            arrayOf("%${name.trim()}%")
        )

        cursor.use {
            while (it.moveToNext()) {
                val dbName = it.getString(0).orEmpty()
                val url = it.getString(1).orEmpty()

                // Every FHD name also contains HD, so the order of these checks expresses no
                // quality preference.
                if (
                    dbName.contains("HD", true) ||
                    dbName.contains("FHD", true) ||
                    dbName.contains("SD", true)
                ) {
                    return url
                }
            }
        }

        return null
    }

    /**
     * Joins continue-watching entries to live channels by url, the same way listFavoriteLive does.
     * LIMIT applies before the name dedupe, so fewer than limit items can come back.
     */
    fun listContinueWatchingLive(limit: Int = 80): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        val seen = HashSet<String>()

        // The saved logo wins over the channel logo when it is not empty. The channel category
        // wins over the saved one.
        db.rawQuery(
            """
    SELECT
        cw.nome,
        COALESCE(NULLIF(cw.logo, ''), l.logo, '') AS logo,
        cw.url,
        COALESCE(NULLIF(l.category, ''), cw.category, '') AS category,
        COALESCE(l.epg, '') AS epg,
        COALESCE(l.stream_id, 0) AS stream_id
    FROM continue_watching cw
    LEFT JOIN live l ON l.url = cw.url
    WHERE cw.tipo='live'
    ORDER BY cw.last_watched DESC
    LIMIT ?
    """.trimIndent(),
            arrayOf(limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val category = c.getString(3) ?: ""

                if (name.isBlank() || url.isBlank()) continue

                // Newest first, so each normalized name keeps its most recently watched row.
                val key = normKey(name)
                if (seen.contains(key)) continue

                seen.add(key)

                out.add(
                    liveItem(
                        name = name,
                        logo = logo,
                        url = url,
                        epg = c.getString(4) ?: "",
                        category = category,
                        streamId = cursorStreamId(c, 5)
                    )
                )
            }
        }

        return out
    }

    /**
     * Every channel with a name and url, in name order, without dedupe or guest routing.
     */
    fun listAllLiveChannels(): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live ORDER BY name COLLATE NOCASE",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val epg = c.getString(3) ?: ""
                val cat = c.getString(4) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                out.add(liveItem(name, logo, url, epg, cat, cursorStreamId(c, 5)))
            }
        }
        return out
    }

    /**
     * Uses SQL LIMIT and OFFSET over movies with a stored poster, ordered by name. Rows are
     * filtered after the limit, so a batch can be shorter than limit even when more rows remain.
     */
    fun getMoviePostersBatch(offset: Int, limit: Int = 15): List<Pair<String, String>> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<Pair<String, String>>(limit)
        db.rawQuery(
            """
            SELECT name, poster
            FROM movies
            WHERE poster IS NOT NULL AND poster <> ''
            ORDER BY name COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""
                if (name.isBlank() || poster.isBlank()) continue
                out.add(Pair(name, poster))
            }
        }
        return out
    }

    /**
     * Combines the series row with details from the JSON array kept in preferences. With no row
     * and no JSON match, it returns an object of blanks rather than null. It returns null only on
     * an error, such as malformed JSON.
     */
    fun getSeriesFullInfo(serie: String): SeriesInfoFull? {
        return try {
            val db = dbHelper.readableDatabase

            val base = db.rawQuery(
                "SELECT serie, poster, category FROM series WHERE serie=? LIMIT 1",
                arrayOf(serie)
            ).use { c -> if (c.moveToFirst()) Triple(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "") else Triple("", "", "") }

            val name = base.first
            var poster = base.second
            val category = base.third

            // The whole array is parsed on every call.
            val raw = prefsIptv.getString("cache_series_json", "[]") ?: "[]"
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // The first entry whose name equals the stored serie name, ignoring case, supplies
                // plot, rating_5based and the first backdrop_path. Its cover fills a missing
                // poster.
                if (o.optString("name", "").equals(name, ignoreCase = true)) {
                    val plot = o.optString("plot", "")
                    val rating = o.optDouble("rating_5based", 0.0).toFloat()
                    val backdropArr = o.optJSONArray("backdrop_path")
                    val backdrop = if (backdropArr != null && backdropArr.length() > 0) backdropArr.optString(0, "") else ""

                    if (poster.isBlank()) poster = o.optString("cover", "")

                    return SeriesInfoFull(
                        nome = name,
                        poster = poster,
                        categoria = category,
                        plot = plot,
                        rating = rating,
                        backdrop = backdrop
                    )
                }
            }

            // Reached when the JSON has no entry for this series.
            SeriesInfoFull(name, poster, category, "", 0f, "")
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Deletes the same nine tables as apagarTudo, in one transaction, then clears the memory
     * caches.
     */
    fun clearAllTables() {
        val db = dbHelper.writableDatabase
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
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    private fun ensureTextColumn(
        db: SQLiteDatabase,
        table: String,
        column: String,
        declaration: String
    ) {
        try {
            // getColumnIndex returns -1 when the column is missing, and the nameIdx check then
            // keeps found false.
            val exists = db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                val nameIdx = c.getColumnIndex("name")
                var found = false
                while (c.moveToNext()) {
                    if (nameIdx >= 0 && column.equals(c.getString(nameIdx), ignoreCase = true)) {
                        found = true
                        break
                    }
                }
                found
            }

            if (!exists) {
                db.execSQL("ALTER TABLE $table ADD COLUMN $column $declaration")
            }
        } catch (e: Exception) {
            Log.w("IPTVRepo", "Falha não fatal migrando $table.$column", e)
        }
    }

    /**
     * Replaces the whole order table with the given list. The position is the list index, counting
     * skipped blank names, so positions can have gaps. For example, [(1,A),(2,blank),(3,B)] stores
     * A at 0 and B at 2. Errors roll back silently.
     */
    private fun saveCategoryOrderWithIds(orderTable: String, categories: List<Pair<String, String>>) {
        if (categories.isEmpty()) return
        val db = dbHelper.writableDatabase

        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $orderTable (
                nome TEXT PRIMARY KEY,
                category_id TEXT DEFAULT '',
                posicao INTEGER
            )
            """.trimIndent()
        )

        // Older tables created without category_id get the column before the insert that uses it.
        ensureTextColumn(db, orderTable, "category_id", "TEXT DEFAULT ''")

        db.beginTransaction()
        try {
            // A later duplicate name replaces the earlier row through INSERT OR REPLACE on the
            // nome key.
            db.execSQL("DELETE FROM $orderTable")

            categories.forEachIndexed { index, pair ->
                val categoryId = pair.first.trim()
                val nome = pair.second.trim()
                if (nome.isBlank()) return@forEachIndexed

                db.execSQL(
                    "INSERT OR REPLACE INTO $orderTable(nome,category_id,posicao) VALUES(?,?,?)",
                    arrayOf(nome, categoryId, index)
                )
            }

            db.setTransactionSuccessful()
            invalidateFastCache()
        } catch (_: Exception) {
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Runs two steps, each ignoring its own failure. First it renames source rows' category to the
     * order table's name for the same category_id. Then it rebuilds the counts table from the
     * source, grouped by trimmed category. Callers run it inside their transaction, so it commits
     * together with the new order.
     */
    private fun repairSourceCategoriesAndCounts(
        db: SQLiteDatabase,
        sourceTable: String,
        orderTable: String,
        countTable: String
    ) {
        try {
            // Sempre que o item tem um category_id presente no mapa de ordem,
            // sobrescrevemos a categoria do item pelo nome registrado no mapa.
            db.execSQL(
                """
                UPDATE $sourceTable
                SET category = (
                    SELECT nome FROM $orderTable
                    WHERE $orderTable.category_id = $sourceTable.category_id
                    LIMIT 1
                )
                WHERE TRIM(COALESCE(category_id, '')) <> ''
                  AND EXISTS (
                    SELECT 1 FROM $orderTable
                    WHERE $orderTable.category_id = $sourceTable.category_id
                      AND TRIM(COALESCE(nome, '')) <> ''
                  )
                """.trimIndent()
            )
        } catch (_: Exception) {
        }

        // Counts are rebuilt from scratch, so renamed categories merge with existing ones of the
        // same name.
        try {
            db.execSQL("DELETE FROM $countTable")
            // posicao becomes the smallest item position in each category. category_id comes from
            // one of the grouped rows, as SQLite allows for a bare column in an aggregate.
            db.execSQL(
                """
                INSERT OR REPLACE INTO $countTable(category, category_id, total, posicao)
                SELECT TRIM(COALESCE(category, '')) AS category,
                       COALESCE(NULLIF(category_id, ''), '') AS category_id,
                       COUNT(1) AS total,
                       MIN(COALESCE(posicao, 0)) AS posicao
                FROM $sourceTable
                WHERE TRIM(COALESCE(category, '')) <> ''
                GROUP BY TRIM(COALESCE(category, ''))
                HAVING total > 0
                """.trimIndent()
            )
        } catch (_: Exception) {
        }
    }

    // busca o category_id de uma categoria pelo nome: primeiro nas contagens, depois na ordem salva
    private fun lookupCategoryIdForName(
        db: SQLiteDatabase,
        orderTable: String,
        countsTable: String,
        name: String
    ): String {
        // Must run before the order table is emptied, because that table is its second source.
        val n = name.trim()
        if (n.isBlank()) return ""

        try {
            db.rawQuery(
                "SELECT category_id FROM " + countsTable +
                    " WHERE category=? COLLATE NOCASE AND TRIM(COALESCE(category_id,''))<>'' LIMIT 1",
                arrayOf(n)
            ).use { cur ->
                if (cur.moveToFirst()) return cur.getString(0)?.trim() ?: ""
            }
        } catch (_: Exception) {
        }

        try {
            db.rawQuery(
                "SELECT category_id FROM " + orderTable +
                    " WHERE nome=? COLLATE NOCASE AND TRIM(COALESCE(category_id,''))<>'' LIMIT 1",
                arrayOf(n)
            ).use { cur ->
                if (cur.moveToFirst()) return cur.getString(0)?.trim() ?: ""
            }
        } catch (_: Exception) {
        }

        return ""
    }

    // ================== CATEGORIAS AO VIVO ==================
    fun saveLiveCategoriesOrder(lista: List<String>) {
        // Saves the user's category order by name while keeping each name's category_id. Ids are
        // looked up first, the table is cleared and rewritten with list indexes as positions, and
        // then source categories and counts are repaired. All of this happens in one transaction.
        val db = dbHelper.writableDatabase

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS live_categories_order (\n" +
                "    nome TEXT PRIMARY KEY,\n" +
                "    category_id TEXT DEFAULT '',\n" +
                "    posicao INTEGER\n" +
                ")"
        )

        db.beginTransaction()
        try {
            // preserva category_id existente por nome (contagens ou ordem salva)
            val keepById = HashMap<String, String>()
            lista.forEach { nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEach
                // A name listed twice is looked up twice and stored once.
                keepById[n] = lookupCategoryIdForName(db, "live_categories_order", "live_category_counts", n)
            }

            // The clear happens only after every id lookup finished.
            db.execSQL("DELETE FROM live_categories_order")

            // The index counts skipped blank names, and a repeated name ends with its later index.
            lista.forEachIndexed { index, nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEachIndexed
                val cid = keepById[n].orEmpty()
                db.execSQL(
                    "INSERT OR REPLACE INTO live_categories_order(nome,category_id,posicao) VALUES(?,?,?)",
                    arrayOf<Any>(n, cid, index)
                )
            }

            // Runs inside the transaction, so an exception here rolls back the whole order change.
            repairSourceCategoriesAndCounts(
                db,
                sourceTable = "live",
                orderTable = "live_categories_order",
                countTable = "live_category_counts"
            )

            db.setTransactionSuccessful()
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    // ================== CATEGORIAS DE SÉRIES ==================
    fun saveSeriesCategoriesOrder(lista: List<String>) {
        // Same steps as saveLiveCategoriesOrder, applied to the series tables.
        val db = dbHelper.writableDatabase

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS series_categories_order (\n" +
                "    nome TEXT PRIMARY KEY,\n" +
                "    category_id TEXT DEFAULT '',\n" +
                "    posicao INTEGER\n" +
                ")"
        )

        db.beginTransaction()
        try {
            // preserva category_id existente por nome (contagens ou ordem salva)
            val keepById = HashMap<String, String>()
            lista.forEach { nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEach
                keepById[n] = lookupCategoryIdForName(db, "series_categories_order", "series_category_counts", n)
            }

            db.execSQL("DELETE FROM series_categories_order")

            lista.forEachIndexed { index, nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEachIndexed
                val cid = keepById[n].orEmpty()
                db.execSQL(
                    "INSERT OR REPLACE INTO series_categories_order(nome,category_id,posicao) VALUES(?,?,?)",
                    arrayOf<Any>(n, cid, index)
                )
            }

            repairSourceCategoriesAndCounts(
                db,
                sourceTable = "series",
                orderTable = "series_categories_order",
                countTable = "series_category_counts"
            )

            db.setTransactionSuccessful()
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Downloads the whole remote series list on the calling thread and returns the id of the first
     * entry whose lowercased name contains the lowercased input. An empty input matches the first
     * entry. Any failure returns null.
     */
    fun getSeriesIdByName(name: String): String? {
        try {
            val host = prefsIptv.getString("host", "") ?: ""
            val user = prefsIptv.getString("user", "") ?: ""
            val pass = prefsIptv.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return null
            val url = BaseUrl.playerApiUrl(host, user, pass, "get_series")
            val req = Request.Builder().url(url).build()
            val resp = AppHttp.client.newCall(req).execute()
            // A response that is not successful is closed here, because its body is never read.
            if (!resp.isSuccessful) { resp.close(); return null }
            // string() reads the body fully and closes it.
            val json = resp.body?.string() ?: "[]"
            val arr = JSONArray(json)
            val needle = name.lowercase()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val sName = item.optString("name", "")
                // Returns on the first containing name in server order, not the closest name.
                if (sName.lowercase().contains(needle)) return item.optString("series_id")
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * The JSON is stored in its own preferences file keyed by series id. apply writes
     * asynchronously.
     */
    fun saveSeriesInfoCache(seriesId: String, json: String) {
        try {
            appCtx.mobileSharedPreferences("series_info_cache", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString(seriesId, json)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Returns an empty string when nothing is stored or on error.
     */
    fun getSeriesInfoCache(seriesId: String): String {
        return try {
            appCtx.mobileSharedPreferences("series_info_cache", android.content.Context.MODE_PRIVATE)
                .getString(seriesId, "") ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    // ================== CATEGORIAS DE FILMES ==================
    fun saveMovieCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS movie_categories_order (\n" +
                "    nome TEXT PRIMARY KEY,\n" +
                "    category_id TEXT DEFAULT '',\n" +
                "    posicao INTEGER\n" +
                ")"
        )

        db.beginTransaction()
        try {
            // preserva category_id existente por nome (contagens ou ordem salva)
            val keepById = HashMap<String, String>()
            lista.forEach { nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEach
                keepById[n] = lookupCategoryIdForName(db, "movie_categories_order", "movie_category_counts", n)
            }

            db.execSQL("DELETE FROM movie_categories_order")

            lista.forEachIndexed { index, nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEachIndexed
                val cid = keepById[n].orEmpty()
                db.execSQL(
                    "INSERT OR REPLACE INTO movie_categories_order(nome,category_id,posicao) VALUES(?,?,?)",
                    arrayOf<Any>(n, cid, index)
                )
            }

            repairSourceCategoriesAndCounts(
                db,
                sourceTable = "movies",
                orderTable = "movie_categories_order",
                countTable = "movie_category_counts"
            )

            db.setTransactionSuccessful()
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    // ================== SÉRIES (busca local) ==================
    fun getSeriesIdLocal(serie: String): String {
        // Tries three lookups, from exact to loose, and returns the first non-blank series_id. The
        // normalized pass reads at most 5000 rows, so a title beyond them is not found by it.
        val db = dbHelper.readableDatabase
        val key = serie.trim()
        if (key.isBlank()) return ""

        // 1) exact match
        db.rawQuery(
            "SELECT series_id FROM series WHERE serie=? LIMIT 1",
            arrayOf(key)
        ).use { cur ->
            if (cur.moveToFirst()) {
                val sid = cur.getString(0) ?: ""
                if (sid.isNotBlank()) return sid
            }
        }

        // 2) LIKE fallback
        db.rawQuery(
            "SELECT series_id FROM series WHERE serie LIKE ? COLLATE NOCASE AND series_id IS NOT NULL AND TRIM(series_id)<>'' LIMIT 1",
            arrayOf("%$key%")
        ).use { cur ->
            if (cur.moveToFirst()) {
                val sid = cur.getString(0) ?: ""
                if (sid.isNotBlank()) return sid
            }
        }

        // 3) normalized key match
        val needle = normKey(key)
        // Stops when normalization leaves nothing, such as for a punctuation-only title, which
        // would otherwise be contained in every key.
        if (needle.isBlank()) return ""
        db.rawQuery(
            "SELECT series_id, serie FROM series WHERE series_id IS NOT NULL AND TRIM(series_id)<>'' LIMIT 5000",
            null
        ).use { cur ->
            while (cur.moveToNext()) {
                val sid = cur.getString(0) ?: ""
                val title = cur.getString(1) ?: ""
                val hay = normKey(title)
                if (hay.isBlank()) continue
                // Containment in both directions lets a short stored title match a longer query,
                // and the reverse.
                if (hay == needle || hay.contains(needle) || needle.contains(hay)) {
                    return sid
                }
            }
        }

        return ""
    }

    /**
     * Returns 0 when there is no saved row, which callers cannot tell apart from a saved position
     * of 0.
     */
    fun getContinuePosition(tipo: String, url: String): Long {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT position FROM continue_watching WHERE tipo=? AND url=? LIMIT 1",
            arrayOf(tipo, url)
        ).use { cur ->
            if (cur.moveToFirst()) return cur.getLong(0)
        }
        return 0L
    }

    /**
     * Inserts with REPLACE into hero_cache. The title may be null, and missing image paths are
     * stored as empty strings. Errors are ignored.
     */
    fun salvarHeroCache(title: String?, backdropPath: String?, logoPath: String?) {
        try {
            val db = dbHelper.writableDatabase
            val cv = ContentValues()
            cv.put("title", title)
            cv.put("backdrop_path", backdropPath ?: "")
            cv.put("logo_path", logoPath ?: "")
            cv.put("updated_at", System.currentTimeMillis())
            db.insertWithOnConflict("hero_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {}
    }

    /**
     * Exact title lookup. Returns null on a miss or on error.
     */
    fun getHeroCache(title: String): Pair<String, String>? {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                "SELECT backdrop_path, logo_path FROM hero_cache WHERE title=? LIMIT 1",
                arrayOf(title)
            ).use { cur ->
                if (cur.moveToFirst()) {
                    Pair(cur.getString(0), cur.getString(1))
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Exact or substring title match. The most recently updated row wins.
     */
    fun getHeroCacheLike(title: String): Pair<String, String>? {
        return try {
            val db = dbHelper.readableDatabase
            val pattern = "%${title.trim()}%"
            db.rawQuery(
                "SELECT backdrop_path, logo_path\n" +
                    "FROM hero_cache\n" +
                    "WHERE title = ? OR title LIKE ? COLLATE NOCASE\n" +
                    "ORDER BY updated_at DESC\n" +
                    "LIMIT 1",
                arrayOf(title.trim(), pattern)
            ).use { cur ->
                if (cur.moveToFirst()) Pair(cur.getString(0), cur.getString(1)) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the most recently updated hero entry regardless of title.
     */
    fun getLatestHeroCache(): Pair<String, String>? {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                "SELECT backdrop_path, logo_path FROM hero_cache ORDER BY updated_at DESC LIMIT 1",
                null
            ).use { cur ->
                if (cur.moveToFirst()) {
                    Pair(cur.getString(0), cur.getString(1))
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Fetches the remote series categories on the calling thread and returns their names in server
     * order. It also saves the id and name pairs as the new series category order. On error it
     * returns whatever names were collected before the failure.
     */
    fun listSeriesCategoriesFromXtream(): List<String> {
        val labels = ArrayList<String>()
        val saveList = ArrayList<Pair<String, String>>() // categoryId -> categoryName

        return try {
            val host = prefsIptv.getString("host", "").orEmpty()
            val user = prefsIptv.getString("user", "").orEmpty()
            val pass = prefsIptv.getString("pass", "").orEmpty()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

            val url = URL(BaseUrl.playerApiUrl(host, user, pass, "get_series_categories"))
            val con: HttpURLConnection = url.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connectTimeout = 7000
            con.readTimeout = 9000
            // The connection is disconnected even when reading fails.
            val resp = try { con.inputStream.bufferedReader().use { it.readText() } } finally { con.disconnect() }
            val arr = JSONArray(resp)

            var i = 0
            while (i < arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.optString("category_id").trim()
                val name = obj.optString("category_name").trim()
                if (name.isNotBlank()) {
                    labels.add(name)
                    saveList.add(id to name)
                }
                i++
            }

            if (saveList.isNotEmpty()) {
                // The order table is written only after the whole array parsed, and only when at
                // least one name was found.
                saveCategoryOrderWithIds("series_categories_order", saveList)
            }
            labels
        } catch (e: Exception) {
            labels
        }
    }

    /**
     * Guests get an empty list. Names are deduplicated exactly, and nothing is saved locally.
     */
    fun listLiveCategoriesFromXtreamApi(): List<String> {
        if (GuestMode.isGuest(appCtx)) return emptyList()

        val out = ArrayList<String>()
        return try {
            val host = prefsIptv.getString("host", "").orEmpty()
            val user = prefsIptv.getString("user", "").orEmpty()
            val pass = prefsIptv.getString("pass", "").orEmpty()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

            val url = URL(BaseUrl.playerApiUrl(host, user, pass, "get_live_categories"))
            val con = url.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connectTimeout = 7000
            con.readTimeout = 9000
            val resp = try { con.inputStream.bufferedReader().use { it.readText() } } finally { con.disconnect() }
            val arr = JSONArray(resp)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val name = obj.optString("category_name").trim()
                // contains on an ArrayList is linear, so deduplication cost grows with the square
                // of the category count.
                if (name.isNotBlank() && !out.contains(name)) out.add(name)
            }
            out
        } catch (e: Exception) {
            out
        }
    }

    /**
     * Returns true when a row with exactly this title exists, and false on a miss or an error.
     */
    fun hasHeroCache(title: String): Boolean {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                "SELECT 1 FROM hero_cache WHERE title=? LIMIT 1",
                arrayOf(title)
            ).use { it.moveToFirst() }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Same flow as listSeriesCategoriesFromXtream for movie categories, with guests excluded.
     */
    fun listMovieCategoriesFromXtream(): List<String> {
        if (GuestMode.isGuest(appCtx)) return emptyList()

        val labels = ArrayList<String>()
        val saveList = ArrayList<Pair<String, String>>() // categoryId -> categoryName

        return try {
            val host = prefsIptv.getString("host", "").orEmpty()
            val user = prefsIptv.getString("user", "").orEmpty()
            val pass = prefsIptv.getString("pass", "").orEmpty()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

            val url = URL(BaseUrl.playerApiUrl(host, user, pass, "get_vod_categories"))
            val con: HttpURLConnection = url.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connectTimeout = 7000
            con.readTimeout = 9000
            val resp = try { con.inputStream.bufferedReader().use { it.readText() } } finally { con.disconnect() }
            val arr = JSONArray(resp)

            var i = 0
            while (i < arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.optString("category_id").trim()
                val name = obj.optString("category_name").trim()
                if (name.isNotBlank()) {
                    labels.add(name)
                    saveList.add(id to name)
                }
                i++
            }

            if (saveList.isNotEmpty()) {
                saveCategoryOrderWithIds("movie_categories_order", saveList)
            }
            labels
        } catch (e: Exception) {
            labels
        }
    }

    /**
     * Downloads the full remote movie list and sorts titles by the added timestamp, newest first.
     * Each title is then mapped to a local movie through getMovieByNameLike, keeping the first
     * limit distinct results. Titles not found locally are skipped, and each lookup is a separate
     * LIKE query.
     */
    fun listRecentMoviesFromXtream(limit: Int = 20): List<MovieItem> {
        // Logado: VOD recente do servidor (Xtream). Guest: PublicM3UProvider.
        if (GuestMode.isGuest(appCtx)) return PublicM3UProvider.recentMovies(appCtx, limit)

        val out = ArrayList<MovieItem>()
        return try {
            val host = prefsIptv.getString("host", "").orEmpty()
            val user = prefsIptv.getString("user", "").orEmpty()
            val pass = prefsIptv.getString("pass", "").orEmpty()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

            val con = URL(BaseUrl.playerApiUrl(host, user, pass, "get_vod_streams"))
                .openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connectTimeout = 12000
            con.readTimeout = 20000

            val resp = try { con.inputStream.bufferedReader().use { it.readText() } } finally { con.disconnect() }
            val arr = JSONArray(resp)

            val rows = ArrayList<Pair<Long, String>>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isBlank()) continue
                // Titles containing "legendad" in any letter case are left out of the recent list;
                // Locale.US keeps lowercasing the same on every device locale.
                if (name.lowercase(Locale.US).contains("legendad")) continue
                // A missing or non-numeric timestamp counts as 0 and sorts last.
                val added = obj.optString("added").trim().toLongOrNull() ?: 0L
                rows.add(added to name)
            }

            val seen = HashSet<String>()
            // sortedByDescending is stable, so titles with the same timestamp keep the server's
            // order.
            rows.sortedByDescending { it.first }
                .forEach { pair ->
                    val item = getMovieByNameLike(pair.second) ?: return@forEach
                    val key = normKey(item.nome)
                    if (key !in seen) {
                        seen.add(key)
                        out.add(item)
                        // Exits the whole function from inside the lambda, because forEach is
                        // inline.
                        if (out.size >= limit) return out
                    }
                }

            out
        } catch (e: Exception) {
            out
        }
    }

    /**
     * Series version of the recent list. Guests get an empty list, and titles are matched locally
     * through getSeriesByNameLike.
     */
    fun listRecentSeriesFromXtream(limit: Int = 20): List<SeriesItem> {
        // Guest: sem recentes de series -> vazio.
        if (GuestMode.isGuest(appCtx)) return emptyList()

        val out = ArrayList<SeriesItem>()
        return try {
            val host = prefsIptv.getString("host", "").orEmpty()
            val user = prefsIptv.getString("user", "").orEmpty()
            val pass = prefsIptv.getString("pass", "").orEmpty()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

            val con = URL(BaseUrl.playerApiUrl(host, user, pass, "get_series"))
                .openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connectTimeout = 12000
            con.readTimeout = 20000

            val resp = try { con.inputStream.bufferedReader().use { it.readText() } } finally { con.disconnect() }
            val arr = JSONArray(resp)

            val rows = ArrayList<Pair<Long, String>>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isBlank()) continue
                val lastModified = obj.optString("last_modified").trim().toLongOrNull()
                val added = obj.optString("added").trim().toLongOrNull()
                // last_modified takes precedence over added. With neither present, the score is 0.
                val score = lastModified ?: added ?: 0L
                rows.add(score to name)
            }

            val seen = HashSet<String>()
            rows.sortedByDescending { it.first }
                .forEach { pair ->
                    val item = getSeriesByNameLike(pair.second) ?: return@forEach
                    val key = normKey(item.nome)
                    if (key !in seen) {
                        seen.add(key)
                        out.add(item)
                        if (out.size >= limit) return out
                    }
                }

            out
        } catch (e: Exception) {
            out
        }
    }

    /**
     * Keeps the maxItems most recently updated titles and deletes the rest. Errors are ignored.
     */
    fun limparHeroCacheAntigo(maxItems: Int = 20) {
        try {
            val db = dbHelper.writableDatabase

            db.execSQL(
                """
        DELETE FROM hero_cache
        WHERE title NOT IN (
            SELECT title FROM hero_cache
            ORDER BY updated_at DESC
            LIMIT ?
        )
        """.trimIndent(),
                arrayOf(maxItems)
            )
        } catch (e: Exception) {}
    }

    /**
     * The table name is written into the SQL text. Only fixed names are passed in this class.
     */
    private fun count(db: SQLiteDatabase, table: String): Long {
        db.rawQuery("SELECT COUNT(1) FROM $table", null).use { c ->
            return if (c.moveToFirst()) c.getLong(0) else 0L
        }
    }

    /**
     * names are compared against category text, and ids against category_id and category_ids. Both
     * sets empty means the match selects nothing.
     */
    internal data class CategoryMatch(
        val names: Set<String>,
        val ids: Set<String>
    )

    /**
     * A category as listed by the remote API, reduced to its id and name.
     */
    private data class RemoteCategory(
        val id: String,
        val name: String
    )
}
