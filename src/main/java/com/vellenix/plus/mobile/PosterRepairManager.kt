/*
 * Fills in missing movie and series poster URLs by asking the player API for item info and writing
 * the result back to the local database. Each repair call skips items whose current poster already
 * normalizes to a valid http URL, then builds a lowercase key and checks two shared maps: resolved
 * holds posters found earlier, and inflight blocks a second fetch for a key while one is running.
 * The fetch runs on a background pool, reads host and credentials from preferences, finds the item
 * id, requests the info JSON, saves the poster and posts onReady on the main thread. Any failure
 * ends with no callback.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object PosterRepairManager {
    /**
     * Callbacks are posted through this handler, so onReady always runs on the main thread even
     * though the work runs on the pool.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Two worker threads at slightly lowered priority, so at most two repairs fetch at once and
     * the rest wait in the queue.
     */
    private val io = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "poster-repair").apply { priority = Thread.NORM_PRIORITY - 1 }
    }
    /**
     * Keys with a fetch under way; the value is never read, only the key's presence.
     */
    private val inflight = ConcurrentHashMap<String, Boolean>()
    /**
     * Successful posters by key, kept for the life of the process, so an item is fetched at most
     * once after it succeeds.
     */
    private val resolved = ConcurrentHashMap<String, String>()

    /**
     * Built on first use, which happens on a worker thread; the 14 second call timeout caps the
     * whole request, including connect and read.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(14, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun repairMoviePoster(
        context: Context,
        name: String,
        url: String,
        category: String,
        currentPoster: String?,
        onReady: (String) -> Unit
    ) {
        val appContext = context.applicationContext
        val current = PosterUrlResolver.normalize(appContext, currentPoster)
        if (PosterUrlResolver.isValidHttpUrl(current)) return
        // A blank url falls back to the name, and lowercasing lets case variants share one key,
        // e.g. url "", name "Dune", category "Sci" gives "movie|dune|sci".
        val key = "movie|${url.ifBlank { name }}|$category".lowercase(Locale.US)
        // Returns whenever the key is cached; the callback fires only for a non-blank poster.
        resolved[key]?.let { if (it.isNotBlank()) main.post { onReady(it) }; return }
        // putIfAbsent is atomic, so when two callers race only one starts a fetch and the other
        // returns with no callback.
        if (inflight.putIfAbsent(key, true) != null) return

        io.execute {
            try {
                val p = appContext.mobileSharedPreferences("", 0)
                val host = p.getString("host", "").orEmpty().trim().trimEnd()
                val user = p.getString("user", "").orEmpty().trim()
                val pass = p.getString("pass", "").orEmpty().trim()
                if (host.isBlank() || user.isBlank() || pass.isBlank()) return@execute
                val ids = findMovieIds(appContext, name, url)
                // The database id is preferred; if the lookup found nothing, the numeric last
                // segment of the url is tried.
                val vod = ids.first.ifBlank { parseVodId(url) }
                if (vod.isBlank()) return@execute
                val json = JSONObject(request(BaseUrl.playerApiUrl(host, user, pass, "get_vod_info", mapOf("" to vod))))
                val poster = PosterUrlResolver.bestFromXtreamInfo(appContext, host, json, moviePosterKeys)
                if (!PosterUrlResolver.isValidHttpUrl(poster)) return@execute
                saveMoviePoster(appContext, name, url, ids, poster)
                resolved[key] = poster
                main.post { onReady(poster) }
            } catch (_: Exception) {
            } finally {
                // Runs on success, early return and exception alike, so a failed key can be
                // retried by a later call.
                inflight.remove(key)
            }
        }
    }

    fun repairSeriesPoster(
        context: Context,
        name: String,
        seriesId: String,
        category: String,
        currentPoster: String?,
        onReady: (String) -> Unit
    ) {
        val appContext = context.applicationContext
        val current = PosterUrlResolver.normalize(appContext, currentPoster)
        if (PosterUrlResolver.isValidHttpUrl(current)) return
        val key = "series|${seriesId.ifBlank { name }}|$category".lowercase(Locale.US)
        resolved[key]?.let { if (it.isNotBlank()) main.post { onReady(it) }; return }
        if (inflight.putIfAbsent(key, true) != null) return

        io.execute {
            try {
                val p = appContext.mobileSharedPreferences("", 0)
                val host = p.getString("host", "").orEmpty().trim().trimEnd()
                val user = p.getString("user", "").orEmpty().trim()
                val pass = p.getString("pass", "").orEmpty().trim()
                if (host.isBlank() || user.isBlank() || pass.isBlank()) return@execute
                // A given seriesId is used as is; otherwise the id is looked up by exact series
                // name.
                val id = seriesId.ifBlank { findSeriesId(appContext, name) }
                if (id.isBlank()) return@execute
                val json = JSONObject(request(BaseUrl.playerApiUrl(host, user, pass, "get_series_info", mapOf("series_id" to id))))
                val poster = PosterUrlResolver.bestFromXtreamInfo(appContext, host, json, seriesPosterKeys)
                if (!PosterUrlResolver.isValidHttpUrl(poster)) return@execute
                saveSeriesPoster(appContext, name, id, poster)
                resolved[key] = poster
                main.post { onReady(poster) }
            } catch (_: Exception) {
            } finally {
                inflight.remove(key)
            }
        }
    }

    /**
     * Returns "{}" for a non-success status or a blank body, so the caller's JSONObject parses to
     * an empty object rather than throwing; a non-JSON body still throws, and the caller catches
     * it.
     */
    private fun request(url: String): String {
        val req = Request.Builder().url(url).get()
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 9; THEFULLTV) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
            .header("Accept", "application/json,text/plain,*/*")
            .build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return "{}"
            return res.body?.string().orEmpty().ifBlank { "{}" }
        }
    }

    /**
     * Returns the id to query first and the raw movie_id second; the first is movie_id when
     * non-empty, else stream_id as text. A url match is ranked above a name match, and any error
     * yields two empty strings.
     */
    private fun findMovieIds(context: Context, name: String, url: String): Pair<String, String> {
        return try {
            val db = IPTVDb(context)
            db.readableDatabase.rawQuery(
                """
                SELECT COALESCE(NULLIF(movie_id,''), CAST(stream_id AS TEXT)) AS vod_id,
                       COALESCE(movie_id, '') AS movie_id
                FROM movies
                WHERE (url=? AND TRIM(url)<>'') OR (name=? AND TRIM(name)<>'')
                ORDER BY CASE WHEN url=? THEN 0 ELSE 1 END
                LIMIT 1
                """.trimIndent(),
                arrayOf(url, name, url)
            ).use { c ->
                if (c.moveToFirst()) Pair(c.getString(0).orEmpty(), c.getString(1).orEmpty()) else Pair("", "")
            }
        } catch (_: Exception) { Pair("", "") }
    }

    /**
     * Rows with a blank or null series_id are skipped, so a found id is never empty.
     */
    private fun findSeriesId(context: Context, name: String): String {
        return try {
            val db = IPTVDb(context)
            db.readableDatabase.rawQuery(
                "SELECT series_id FROM series WHERE serie=? AND TRIM(COALESCE(series_id,''))<>'' LIMIT 1",
                arrayOf(name)
            ).use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() else "" }
        } catch (_: Exception) { "" }
    }

    private fun saveMoviePoster(context: Context, name: String, url: String, ids: Pair<String, String>, poster: String) {
        try {
            val db = IPTVDb(context)
            // Updates every row that matches by url, name, movie_id or stream_id, so duplicates of
            // the same title all get the poster; the TRIM checks stop empty ids from matching.
            db.writableDatabase.execSQL(
                """
                UPDATE movies
                SET logo=?, poster=?
                WHERE (url=? OR name=? OR (movie_id=? AND TRIM(movie_id)<>'') OR (CAST(stream_id AS TEXT)=? AND TRIM(CAST(stream_id AS TEXT))<>''))
                """.trimIndent(),
                arrayOf(poster, poster, url, name, ids.second, ids.first)
            )
            // Reached only when the update did not throw.
            IPTVRepo.invalidateFastCache()
        } catch (_: Exception) {
        }
    }

    private fun saveSeriesPoster(context: Context, name: String, seriesId: String, poster: String) {
        try {
            val db = IPTVDb(context)
            db.writableDatabase.execSQL(
                "UPDATE series SET logo=?, poster=? WHERE serie=? OR series_id=?",
                arrayOf(poster, poster, name, seriesId)
            )
            IPTVRepo.invalidateFastCache()
        } catch (_: Exception) {
        }
    }

    // Takes the last path segment without extension; returns it only if it is all digits.
    private fun parseVodId(url: String): String {
        val clean = url.substringBefore('?').trim()
        val last = clean.substringAfterLast('/').substringBeforeLast('.')
        return last.takeIf { it.all { ch -> ch.isDigit() } }.orEmpty()
    }

    /**
     * Candidate field names passed to bestFromXtreamInfo for movies; the series list holds the
     * same names, differing only in the order of the first three.
     */
    private val moviePosterKeys = listOf(
        "movie_image", "cover_big", "cover", "stream_icon", "poster", "poster_path", "image", "thumbnail", "icon"
    )

    private val seriesPosterKeys = listOf(
        "cover", "cover_big", "movie_image", "stream_icon", "poster", "poster_path", "image", "thumbnail", "icon"
    )
}
