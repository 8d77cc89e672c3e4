/*
 * Fetches trending movies and TV series from TMDB, merges them into a ten-item list that
 * alternates movie and series, and caches that list in SharedPreferences for three hours. fetch
 * calls fetchType once per media type and interleaves the two halves. save and loadCached both
 * pass the list through normalizeFiveAndFive, so what is stored or returned is either exactly ten
 * alternating items or empty. hasFreshCache combines the saved timestamp with a full parse of the
 * stored list.
 */
package com.vellenix.plus

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Busca tendências reais no TMDB, separadas por tipo.
 * Ordem final: 1 filme, 1 série, 1 filme...
 */
object Premium2TrendingRepository {

    /**
     * One preferences file holds both the JSON items and their timestamp; save writes the two keys
     * in the same edit, so the timestamp always dates the stored list.
     */
    private const val PREF = "premium2_tmdb_trending"
    private const val KEY_ITEMS = "items"
    private const val KEY_SAVED_AT = "saved_at"

    /** Validade do cache: 3h. */
    private const val TTL_MS = 3L * 60L * 60L * 1000L

    /**
     * Paths from TMDB results are appended to these bases unchanged.
     */
    private const val POSTER_BASE = "https://image.tmdb.org/t/p/w500"
    private const val BACKDROP_BASE = "https://image.tmdb.org/t/p/w1280"

    /**
     * A missing timestamp reads as 0 and counts as stale. The range check also rejects a negative
     * age, which happens if the clock moved backwards. For example, an item saved 2 hours ago is
     * 7,200,000 ms old, which is within the 10,800,000 ms TTL. The size check re-parses the cache,
     * and after normalization that list can only hold ten items or none.
     */
    fun hasFreshCache(context: Context): Boolean {
        val p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val savedAt = p.getLong(KEY_SAVED_AT, 0L)
        if (savedAt <= 0L) return false
        val age = System.currentTimeMillis() - savedAt
        return age in 0..TTL_MS && loadCached(context).size >= 10
    }

    /**
     * Any parse failure returns an empty list. An entry without a title or poster, or one the
     * adult filter rejects, is dropped before normalization. That can leave fewer than five of one
     * type, which turns the whole result empty.
     */
    fun loadCached(context: Context): List<TmdbShelfItem> {
        return try {
            val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY_ITEMS, "")
                .orEmpty()
            if (raw.isBlank()) return emptyList()

            val arr = JSONArray(raw)
            val out = mutableListOf<TmdbShelfItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val title = o.optString("title").trim()
                val subtitle = o.optString("subtitle").trim()
                val posterUrl = o.optString("posterUrl").trim()
                val backdropUrl = o.optString("backdropUrl").trim()
                val overview = o.optString("overview").trim()
                // An entry with no mediaType is treated as a movie, so it fills the movie half.
                val mediaType = o.optString("mediaType").trim().ifBlank { "movie" }
                val targetSection = o.optString("targetSection").trim().ifBlank { "movies" }
                val tmdbId = o.optInt("tmdbId", 0)
                val year = o.optString("year").trim()
                val voteAverage = o.optDouble("voteAverage", 0.0).toFloat()

                val item = TmdbShelfItem(
                    title = title,
                    subtitle = subtitle,
                    posterUrl = posterUrl,
                    backdropUrl = backdropUrl,
                    overview = overview,
                    mediaType = mediaType,
                    targetSection = targetSection,
                    tmdbId = tmdbId,
                    year = year,
                    voteAverage = voteAverage
                )
                if (item.title.isNotBlank() && item.posterUrl.isNotBlank() && !isAdultTitle(item.title)) {
                    out += item
                }
            }
            normalizeFiveAndFive(out)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * If normalization yields fewer than ten items, nothing is written, so the previous list and
     * its timestamp stay in place. Errors are swallowed, and apply() writes asynchronously.
     */
    fun save(context: Context, items: List<TmdbShelfItem>) {
        // Grava somente se tiver uma grade válida 1 filme/1 série, X10.
        val clean = normalizeFiveAndFive(items)
        if (clean.size < 10) return
        try {
            val arr = JSONArray()
            clean.forEach { item ->
                arr.put(JSONObject().apply {
                    put("title", item.title)
                    put("subtitle", item.subtitle)
                    put("posterUrl", item.posterUrl)
                    put("backdropUrl", item.backdropUrl)
                    put("overview", item.overview)
                    put("mediaType", item.mediaType)
                    put("targetSection", item.targetSection)
                    put("tmdbId", item.tmdbId)
                    put("year", item.year)
                    put("voteAverage", item.voteAverage)
                })
            }
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ITEMS, arr.toString())
                .putLong(KEY_SAVED_AT, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {
        }
    }

    /**
     * A blank key returns an empty list without any network call. fetchType uses OkHttp's
     * synchronous execute, so this blocks the calling thread for up to four requests: a week and a
     * day request for each type.
     */
    fun fetch(
        client: OkHttpClient,
        apiKey: String,
        language: String
    ): List<TmdbShelfItem> {
        val key = apiKey.trim()
        if (key.isBlank()) return emptyList()

        val lang = language.trim().ifBlank { "pt-BR" }
        val movies = fetchType(client, key, lang, "movie", 5)
        val series = fetchType(client, key, lang, "tv", 5)

        // Retorna grade somente quando as duas partes vieram corretas.
        if (movies.size < 5 || series.size < 5) return emptyList()

        val out = mutableListOf<TmdbShelfItem>()
        for (i in 0 until 5) {
            out += movies[i]
            out += series[i]
        }
        return out
    }

    /**
     * The weekly trending list is read first. The daily list is requested only if fewer than limit
     * items were collected. A failed request, a non-2xx response, an empty body or malformed JSON
     * just skips that window.
     */
    private fun fetchType(
        client: OkHttpClient,
        apiKey: String,
        language: String,
        type: String,
        limit: Int
    ): List<TmdbShelfItem> {
        val out = mutableListOf<TmdbShelfItem>()
        val seen = mutableSetOf<Int>()

        for (window in listOf("week", "day")) {
            if (out.size >= limit) break
            val url = "https://api.themoviedb.org/3/trending/$type/$window" +
                "?api_key=$apiKey&language=$language&include_adult=false"

            val raw = try {
                client.newCall(Request.Builder().url(url).get().build())
                    .execute()
                    .use { res -> if (res.isSuccessful) res.body?.string().orEmpty() else "" }
            } catch (_: Exception) {
                ""
            }

            if (raw.isBlank()) continue

            val json = try {
                JSONObject(raw)
            } catch (_: Exception) {
                continue
            }

            val results = json.optJSONArray("results") ?: JSONArray()
            for (i in 0 until results.length()) {
                if (out.size >= limit) break
                val obj = results.optJSONObject(i) ?: continue
                if (obj.optBoolean("adult", false)) continue
                val tmdbId = obj.optInt("id", 0)
                // seen.add returns false for an id already taken from the weekly list, so the
                // daily list cannot add it twice.
                if (tmdbId <= 0 || !seen.add(tmdbId)) continue

                // Series use name/original_name and movies use title/original_title, which matches
                // the field names in TMDB's payloads for each type.
                val title = if (type == "tv") {
                    obj.optString("name").trim().ifBlank { obj.optString("original_name").trim() }
                } else {
                    obj.optString("title").trim().ifBlank { obj.optString("original_title").trim() }
                }
                if (title.isBlank() || isAdultTitle(title)) continue

                val poster = obj.optString("poster_path").trim()
                // org.json's optString returns the text "null" for a JSON null, so that case is
                // rejected along with blanks.
                if (poster.isBlank() || poster == "null") continue
                val backdrop = obj.optString("backdrop_path").trim()
                val rawYear = if (type == "tv") obj.optString("first_air_date") else obj.optString("release_date")
                // Example: "2023-11-02" becomes "2023". An empty date stays "", because all() on
                // an empty string is true. A value like "TBA" fails the digit check and becomes
                // "".
                val year = rawYear.take(4).takeIf { it.all { ch -> ch.isDigit() } } ?: ""

                out += TmdbShelfItem(
                    title = title,
                    subtitle = if (type == "tv") "Série em alta" else "Filme em alta",
                    posterUrl = POSTER_BASE + poster,
                    backdropUrl = if (backdrop.isNotBlank() && backdrop != "null") BACKDROP_BASE + backdrop else POSTER_BASE + poster,
                    overview = obj.optString("overview").trim(),
                    mediaType = type,
                    targetSection = if (type == "tv") "series" else "movies",
                    tmdbId = tmdbId,
                    year = year,
                    voteAverage = obj.optDouble("vote_average", 0.0).toFloat()
                )
            }
        }

        return out.take(limit)
    }

    /**
     * Deduplicates by the pair of id and lowercased title, then keeps the first five of each type
     * in input order. "series" is accepted as a TV type alongside "tv". For example, six movies
     * and four series return an empty list.
     */
    private fun normalizeFiveAndFive(items: List<TmdbShelfItem>): List<TmdbShelfItem> {
        val movies = items
            .filter { it.mediaType.equals("movie", true) }
            .distinctBy { it.tmdbId to it.title.lowercase() }
            .take(5)
        val series = items
            .filter { it.mediaType.equals("tv", true) || it.mediaType.equals("series", true) }
            .distinctBy { it.tmdbId to it.title.lowercase() }
            .take(5)

        if (movies.size < 5 || series.size < 5) return emptyList()

        val out = mutableListOf<TmdbShelfItem>()
        // Even indices hold movies and odd indices hold series, giving the order movie, series,
        // movie, and so on.
        for (i in 0 until 5) {
            out += movies[i]
            out += series[i]
        }
        return out
    }

    /**
     * Matches substrings of the lowercased title, so a listed word anywhere in the title rejects
     * it.
     */
    private fun isAdultTitle(title: String): Boolean {
        val v = title.lowercase()
        return listOf(
            "porn", "porno", "pornô", "xxx", "hentai", "erotic", "erótica", "erotica",
            "sex tape", "sexo explícito"
        ).any { v.contains(it) }
    }
}
