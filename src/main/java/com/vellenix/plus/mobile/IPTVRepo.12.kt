package com.vellenix.plus.mobile

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray

// Loading of category and recent movie/series lists from the Xtream API, hero cache cleanup
// and row counting, plus the nested category types and the companion cache helpers.
//
// Members declared elsewhere in this class that this code uses:
//   companion: private val moviePageMemory: LinkedHashMap<String, List<MovieItem>>
//   companion: private val seriesPageMemory: LinkedHashMap<String, List<SeriesItem>>
//   companion: private val liveCategoryMemory: LinkedHashMap<String, List<LiveItem>>
//   private fun normKey(s: String): String
//   fun getMovieByNameLike(title: String): MovieItem?
//   fun getSeriesByNameLike(title: String): SeriesItem?
//   private fun saveCategoryOrderWithIds(orderTable: String, pairs: List<Pair<String, String>>)
class IPTVRepo(
    private val appCtx: Context,
    private val dbHelper: IPTVDb,
    private val prefsIptv: SharedPreferences
) {

    fun listSeriesCategoriesFromXtream(): List<String> {
        val labels = ArrayList<String>()
        val saveList = ArrayList<Pair<String, String>>() // categoryId -> categoryName

        // Any failure returns the labels collected so far. If parsing fails midway, the category
        // order is not saved.
        return try {
            val host = prefsIptv.getString("host", "").orEmpty()
            val user = prefsIptv.getString("user", "").orEmpty()
            val pass = prefsIptv.getString("pass", "").orEmpty()
            // Missing credentials give an empty list without any network call.
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

            val url = URL(BaseUrl.playerApiUrl(host, user, pass, "get_series_categories"))
            val con: HttpURLConnection = url.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            val resp = con.inputStream.bufferedReader().readText()
            val arr = JSONArray(resp)

            var i = 0
            while (i < arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.optString("category_id").trim()
                val name = obj.optString("category_name").trim()
                // A blank name is skipped, but a blank id is still saved with its name. Duplicate
                // names are kept.
                if (name.isNotBlank()) {
                    labels.add(name)
                    saveList.add(id to name)
                }
                i++
            }

            if (saveList.isNotEmpty()) {
                saveCategoryOrderWithIds("series_categories_order", saveList)
            }
            labels
        } catch (e: Exception) {
            labels
        }
    }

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
            // Short timeouts bound how long a failed fetch stalls. On timeout the partial list is
            // returned.
            con.connectTimeout = 7000
            con.readTimeout = 9000
            val resp = con.inputStream.bufferedReader().readText()
            val arr = JSONArray(resp)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val name = obj.optString("category_name").trim()
                // Unlike the movie and series lists, live categories drop repeated names, keeping
                // the first occurrence.
                if (name.isNotBlank() && !out.contains(name)) out.add(name)
            }
            out
        } catch (e: Exception) {
            out
        }
    }

    /**
     * Any database error is reported as "not cached".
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
            val resp = con.inputStream.bufferedReader().readText()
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

            // The saved order is only replaced when the server returned at least one named
            // category.
            if (saveList.isNotEmpty()) {
                saveCategoryOrderWithIds("movie_categories_order", saveList)
            }
            labels
        } catch (e: Exception) {
            labels
        }
    }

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
            // The stream list can be large, so these timeouts are longer than for category
            // fetches.
            con.connectTimeout = 12000
            con.readTimeout = 20000

            val resp = con.inputStream.bufferedReader().readText()
            val arr = JSONArray(resp)

            val rows = ArrayList<Pair<Long, String>>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isBlank()) continue
                // Titles containing "legend" in any letter case are left out of the recent list;
                // Locale.US keeps lowercasing the same on every device locale.
                if (name.lowercase(Locale.US).contains("legend")) continue
                val added = obj.optString("added").trim().toLongOrNull() ?: 0L
                rows.add(added to name)
            }

            val seen = HashSet<String>()
            // Newest first. A missing or non-numeric "added" counts as 0 and sorts last; the sort
            // is stable, so ties keep server order.
            rows.sortedByDescending { it.first }
                .forEach { pair ->
                    val item = getMovieByNameLike(pair.second) ?: return@forEach
                    // Several server names can resolve to the same local item, so duplicates are
                    // dropped by the normalized local name.
                    val key = normKey(item.nome)
                    if (key !in seen) {
                        seen.add(key)
                        out.add(item)
                        // This returns from the whole function, not just the lambda, once the
                        // limit is reached. With limit 0 or below, the first matched item already
                        // satisfies the check, so one item comes back.
                        if (out.size >= limit) return out
                    }
                }

            out
        } catch (e: Exception) {
            out
        }
    }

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

            val resp = con.inputStream.bufferedReader().readText()
            val arr = JSONArray(resp)

            val rows = ArrayList<Pair<Long, String>>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isBlank()) continue
                val lastModified = obj.optString("last_modified").trim().toLongOrNull()
                val added = obj.optString("added").trim().toLongOrNull()
                // last_modified wins over added when both parse, so an edited series ranks by its
                // last change. With neither, the score is 0.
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

    fun limparHeroCacheAntigo(maxItems: Int = 20) {
        try {
            val db = dbHelper.writableDatabase

            // Keeps only the maxItems most recently updated titles. For example, with 25 rows and
            // maxItems 20, the 5 oldest are deleted. Errors are ignored and leave the table
            // untouched.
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

    private fun count(db: SQLiteDatabase, table: String): Long {
        // The table name is interpolated into the SQL, so it must be a fixed table name from code
        // and never outside input. An empty table gives 0.
        db.rawQuery("SELECT COUNT(1) FROM $table", null).use { c ->
            return if (c.moveToFirst()) c.getLong(0) else 0L
        }
    }



    internal data class CategoryMatch(
        val names: Set<String>,
        val ids: Set<String>
    )

    private data class RemoteCategory(
        val id: String,
        val name: String
    )

    companion object {
        @Volatile
        private var movieCategoriesMemory: List<CatalogCategory>? = null
        @Volatile
        private var seriesCategoriesMemory: List<CatalogCategory>? = null
        @Volatile
        private var liveCategoriesMemory: List<CatalogCategory>? = null

        /**
         * All three in-memory caches are cleared together under the companion lock, so a
         * synchronized get or put never sees a half-cleared state.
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
         * LinkedHashMap is not thread-safe, so every read and write goes through these helpers,
         * which share the companion monitor.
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
}
