/*
 * Fills Premium4HomeCache with one tile per home shelf before the premium_4 home opens, then
 * reports through a callback on the main thread. The callback fires with true right away when the
 * theme is not premium_4 or the restored cache is fresh. Otherwise a timeout is armed, and at most
 * one background thread fetches each shelf's first usable TMDB result, falling back to the local
 * IPTV repo, stores what it found and reports. deliver's compareAndSet lets only the first of the
 * timeout, the thread's success or its failure reach the callback. Later reports from the same
 * call are dropped.
 */
package com.vellenix.plus

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Aquece os tiles da home premium_4 antes da ponte abrir a home: TMDB (as mesmas buscas da home)
 * e, sem resposta, um título do catálogo local. O callback roda uma vez, na thread principal:
 * true quando há tiles prontos, ou no fim do prazo com o que houver.
 */
object Premium4StartupPreloader {

    /**
     * Shared across all calls, so only one warm thread exists at a time.
     */
    private val running = AtomicBoolean(false)

    fun startHomeWarm(
        context: Context,
        repo: IPTVRepo,
        timeoutMs: Long,
        forceRemote: Boolean,
        callback: (Boolean) -> Unit
    ) {
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        // Per call, so each caller gets exactly one callback.
        val delivered = AtomicBoolean(false)
        fun deliver(ready: Boolean) {
            if (delivered.compareAndSet(false, true)) main.post { callback(ready) }
        }

        // A failed theme lookup becomes "", which counts as a non-premium theme and delivers true
        // at once.
        val theme = try { ThemeModeResolver.currentTheme(app) } catch (_: Exception) { "" }
            .trim().lowercase(Locale.US)
        // Outros temas não usam estes tiles: nada a esperar.
        if (theme != "premium_4") {
            deliver(true)
            return
        }
        // Loading the saved cache into memory first lets hasFreshData and the timeout's snapshot
        // check see it.
        Premium4HomeCache.restoreToMemory(app, includeFullSnapshot = true)
        if (!forceRemote && Premium4HomeCache.hasFreshData()) {
            deliver(true)
            return
        }
        // The timeout is armed before the running check, so a caller that starts no thread still
        // gets its callback. A negative timeout is clamped to 0 and fires on the next main-loop
        // turn.
        main.postDelayed({ deliver(Premium4HomeCache.hasInstantVisualSnapshot()) }, timeoutMs.coerceAtLeast(0L))
        // Um aquecimento por vez; o segundo pedido só espera o prazo.
        if (!running.compareAndSet(false, true)) return

        Thread({
            try {
                val out = linkedMapOf<String, TmdbShelfItem>()
                val http = AppHttpClientFactory.newBuilder(app)
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build()
                val key = AppGeneralConfig.tmdbApiKey(app)
                val lang = AppLanguageManager.tmdbLanguage(app)
                val requests = linkedMapOf(
                    "trending_movie" to ("https://api.themoviedb.org/3/trending/movie/week?api_key=$key&language=$lang&include_adult=false" to "movies"),
                    "trending_series" to ("https://api.themoviedb.org/3/trending/tv/week?api_key=$key&language=$lang&include_adult=false" to "series"),
                    "releases" to ("https://api.themoviedb.org/3/movie/now_playing?api_key=$key&language=$lang&region=${AppLanguageManager.tmdbRegion(app)}" to "movies"),
                    "kids" to ("https://api.themoviedb.org/3/discover/movie?api_key=$key&language=$lang&sort_by=popularity.desc&include_adult=false&with_genres=16,10751" to "kids")
                )
                // The linked map keeps the shelf order trending_movie, trending_series, releases,
                // kids. Without an API key, TMDB is skipped and only the local fallback is tried.
                // A shelf with neither source is left out.
                for ((cacheKey, req) in requests) {
                    val item = (if (key.isNotBlank()) fetchTile(http, req.first, req.second) else null)
                        ?: localFallback(repo, cacheKey)
                        ?: continue
                    out[cacheKey] = item
                }
                if (out.isNotEmpty()) Premium4HomeCache.putAll(app, out)
                // true only when at least one tile was stored. If the timeout already fired, this
                // call does nothing.
                deliver(out.isNotEmpty())
            } catch (_: Exception) {
                deliver(Premium4HomeCache.hasInstantVisualSnapshot())
            } finally {
                // Reset in finally so a failed run does not block later warm-ups.
                running.set(false)
            }
        }, "premium4-home-warm").apply {
            // A daemon thread does not keep the process alive, and minimum priority leaves CPU for
            // the starting UI.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }
    }

    /** Primeiro resultado com título e pôster, como nos tiles da home. */
    private fun fetchTile(http: OkHttpClient, url: String, fallbackSection: String): TmdbShelfItem? {
        return try {
            val body = http.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string().orEmpty() }
            if (body.isBlank()) return null
            val results = JSONObject(body).optJSONArray("results") ?: JSONArray()
            for (i in 0 until results.length()) {
                val obj = results.optJSONObject(i) ?: continue
                if (obj.optBoolean("adult", false)) continue
                // Non-trending endpoints omit media_type, so a first_air_date or name field marks
                // the item as tv.
                val mediaType = obj.optString("media_type").ifBlank {
                    if (obj.has("first_air_date") || obj.has("name")) "tv" else "movie"
                }
                // Tries the field that matches the media type first, then the other one. An item
                // with no title or poster is skipped.
                val title = obj.optString(if (mediaType == "tv") "name" else "title")
                    .ifBlank { obj.optString("title") }
                    .ifBlank { obj.optString("name") }
                    .trim()
                val poster = obj.optString("poster_path")
                val backdrop = obj.optString("backdrop_path")
                if (title.isBlank() || poster.isBlank()) continue
                // For example, poster "/a.jpg" gives the w500 URL. With no backdrop, the w780
                // poster URL is used as the backdrop. targetSection is kids for the kids shelf,
                // series for tv items, and otherwise the shelf's own section.
                return TmdbShelfItem(
                    title,
                    fallbackSection,
                    "https://image.tmdb.org/t/p/w500$poster",
                    if (backdrop.isNotBlank()) "https://image.tmdb.org/t/p/w1280$backdrop" else "https://image.tmdb.org/t/p/w780$poster",
                    obj.optString("overview"),
                    mediaType,
                    if (fallbackSection == "kids") "kids" else if (mediaType == "tv") "series" else fallbackSection
                )
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * trending_movie and releases both use the else branch, so they can get the same movie. The
     * repo logo serves as both poster and backdrop, and any repo failure yields null.
     */
    private fun localFallback(repo: IPTVRepo, cacheKey: String): TmdbShelfItem? {
        return try {
            when (cacheKey) {
                "trending_series" -> repo.listHomeSeriesCandidates(80).firstOrNull { it.logo.isNotBlank() }?.let {
                    TmdbShelfItem(it.nome, "series", it.logo, it.logo, mediaType = "tv", targetSection = "series")
                }
                "kids" -> repo.listKidsMoviesPaged(0, 40).firstOrNull { it.logo.isNotBlank() }?.let {
                    TmdbShelfItem(it.nome, "kids", it.logo, it.logo, mediaType = "movie", targetSection = "kids")
                }
                else -> repo.listHomeMovieCandidates(60).firstOrNull { it.logo.isNotBlank() }?.let {
                    TmdbShelfItem(it.nome, "movies", it.logo, it.logo, mediaType = "movie", targetSection = "movies")
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
