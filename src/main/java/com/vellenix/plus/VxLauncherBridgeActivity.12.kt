package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Loads the top-10 movie and series rows from the TMDB trending lists and the local
// caches, then renders them on the home screen.
//
// Members used here and declared elsewhere in the class:
//   private val TMDB_KEY: String
//   private val http: OkHttpClient
//   private fun bindTop10Movies(items: List<MovieItem>, title: String)
//   private fun clearTop10MoviesSection(keepCache: Boolean = false)
//   private fun bindTop10Series(items: List<SeriesItem>, title: String)
//   private fun clearTop10SeriesSection(keepCache: Boolean = false)
//   private fun hasTopMoviesMinItems(): Boolean
//   private fun hasTopSeriesMinItems(): Boolean
//   private fun completarTopMoviesAte10(base: List<MovieItem>): ArrayList<MovieItem>
//   private fun completarTopSeriesAte10(base: List<SeriesItem>): ArrayList<SeriesItem>
//   private fun isLegendado(nome: String): Boolean
//   private fun limparSufixosIdioma(nome: String): String
//   private fun isConteudoAdultoTmdb(obj: JSONObject): Boolean
//   private fun isConteudoAdultoNome(nome: String): Boolean
class VxLauncherBridgeActivity : LocalizedActivity() {

    private var disableHeavyUi = false
    private var lowRamDevice = false
    private lateinit var repo: IPTVRepo
    private var txtTop10Label: TextView? = null
    private var txtTop10SeriesLabel: TextView? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each load is its own task and overlapping loads may run at once. Whichever task posts last
     * decides what is shown.
     */
    private val topExec: ExecutorService = Executors.newCachedThreadPool()
    private var activityAtiva = false

    /* ================= TOP 10 POR DADOS DO TMDB ================= */
    private fun carregarTop10(forceRefresh: Boolean) {
        try {
            // A cached list with enough items is rendered at once with no network call. If the
            // check throws, loading falls through to a fresh fetch.
            if (!forceRefresh && hasTopMoviesMinItems()) {
                renderizarTop10FilmesCache()
                return
            }
        } catch (_: Exception) {}

        topExec.execute {
            try {
                val result = ArrayList<MovieItem>(10)
                val seen = HashSet<String>()

                fun addFilme(m: MovieItem?) {
                    if (m == null) return
                    if (m.nome.isBlank()) return
                    if (isLegendado(m.nome)) return
                    if (isConteudoAdultoNome(m.nome)) return
                    // Titles are trimmed and lowercased with the default locale before
                    // deduplication, so "Dune " and "dune" count as one title. The first copy
                    // wins, which keeps TMDB-ranked matches ahead of the fallback pool.
                    val key = m.nome.trim().lowercase(Locale.getDefault())
                    if (seen.add(key)) result.add(m)
                }

                // On low-RAM devices, or when heavy UI is off, TMDB is skipped and the row is
                // built only from the local candidate pool.
                if (!disableHeavyUi && !lowRamDevice) {
                    try {
                        val lang = AppLanguageManager.tmdbLanguage()
                        val url =
                            "https://api.themoviedb.org/3/trending/movie/week?" +
                                    "api_key=$TMDB_KEY&language=$lang&include_adult=false"
                        val resp = http.newCall(Request.Builder().url(url).build()).execute()
                        val raw = resp.body?.string().orEmpty()
                        resp.close()

                        if (raw.isNotBlank()) {
                            val root = JSONObject(raw)
                            val results = root.optJSONArray("results") ?: JSONArray()
                            for (i in 0 until results.length()) {
                                // Stopping at 10 also stops further repository lookups for the
                                // remaining trending entries.
                                if (result.size >= 10) break
                                val o = results.optJSONObject(i) ?: continue
                                if (isConteudoAdultoTmdb(o)) continue
                                val t = o.optString("title", "").trim()
                                if (t.isBlank() || isConteudoAdultoNome(t)) continue
                                // Language suffixes are stripped before the local name lookup. A
                                // failed lookup gives null, which addFilme ignores.
                                val local = try { repo.getMovieByNameLike(limparSufixosIdioma(t)) } catch (_: Exception) { null }
                                addFilme(local)
                            }
                        }
                    } catch (_: Exception) {}
                }

                if (result.size < 10) {
                    // The pool goes through the same filters and deduplication, so titles already
                    // taken from TMDB are skipped here.
                    val pool = try { repo.listHomeMovieCandidates(120) } catch (_: Exception) { emptyList<MovieItem>() }
                    for (m in pool) {
                        if (result.size >= 10) break
                        addFilme(m)
                    }
                }

                val finalList = completarTopMoviesAte10(result)

                // An empty result is not cached, so any earlier cached list stays in place.
                if (finalList.isNotEmpty()) {
                    try {
                        HomeMemoryCache.putTop10Movies(finalList)
                        HomeDiskCache.saveTopMovies(this@VxLauncherBridgeActivity, finalList)
                    } catch (_: Exception) {}
                }

                mainHandler.post {
                    // The task can finish after the screen has gone, so the bind is dropped when
                    // the activity is no longer active. The caches were already written above, so
                    // the next visit can still use this result.
                    if (!activityAtiva) return@post
                    if (finalList.isEmpty()) clearTop10MoviesSection() else bindTop10Movies(
                        finalList,
                        txtTop10Label?.text?.toString().orEmpty().ifBlank { "Top Filmes" }
                    )
                }
            } catch (_: OutOfMemoryError) {
                // On out-of-memory the row is cleared rather than left partly bound.
                mainHandler.post { clearTop10MoviesSection() }
            } catch (_: Exception) {}
        }
    }

    private fun carregarTop10Series(forceRefresh: Boolean = false) {
        try {
            if (!forceRefresh && hasTopSeriesMinItems()) {
                renderizarTop10SeriesCache()
                return
            }
        } catch (_: Exception) {}

        topExec.execute {
            try {
                val result = ArrayList<SeriesItem>(10)
                val seen = HashSet<String>()

                fun addSerie(s: SeriesItem?) {
                    if (s == null) return
                    if (s.nome.isBlank()) return
                    if (isLegendado(s.nome)) return
                    if (isConteudoAdultoNome(s.nome)) return
                    val key = s.nome.trim().lowercase(Locale.getDefault())
                    if (seen.add(key)) result.add(s)
                }

                if (!disableHeavyUi && !lowRamDevice) {
                    try {
                        val lang = AppLanguageManager.tmdbLanguage()
                        val url =
                            "https://api.themoviedb.org/3/trending/tv/week?" +
                                    "api_key=$TMDB_KEY&language=$lang&include_adult=false"
                        val resp = http.newCall(Request.Builder().url(url).build()).execute()
                        val raw = resp.body?.string().orEmpty()
                        resp.close()

                        if (raw.isNotBlank()) {
                            val root = JSONObject(raw)
                            val results = root.optJSONArray("results") ?: JSONArray()
                            for (i in 0 until results.length()) {
                                if (result.size >= 10) break
                                val o = results.optJSONObject(i) ?: continue
                                if (isConteudoAdultoTmdb(o)) continue
                                // TV results hold the title under "name", unlike movie results,
                                // which use "title".
                                val name = o.optString("name", "").trim()
                                if (name.isBlank() || isConteudoAdultoNome(name)) continue
                                val local = try { repo.getSeriesByNameLike(limparSufixosIdioma(name)) } catch (_: Exception) { null }
                                addSerie(local)
                            }
                        }
                    } catch (_: Exception) {}
                }

                if (result.size < 10) {
                    val pool = try { repo.listHomeSeriesCandidates(120) } catch (_: Exception) { emptyList<SeriesItem>() }
                    for (s in pool) {
                        if (result.size >= 10) break
                        addSerie(s)
                    }
                }

                val finalList = completarTopSeriesAte10(result)

                if (finalList.isNotEmpty()) {
                    try {
                        HomeMemoryCache.putTop10Series(finalList)
                        HomeDiskCache.saveTopSeries(this@VxLauncherBridgeActivity, finalList)
                    } catch (_: Exception) {}
                }

                mainHandler.post {
                    if (!activityAtiva) return@post
                    if (finalList.isEmpty()) clearTop10SeriesSection() else bindTop10Series(
                        finalList,
                        txtTop10SeriesLabel?.text?.toString().orEmpty().ifBlank { "Top Séries" }
                    )
                }
            } catch (_: OutOfMemoryError) {
                mainHandler.post { clearTop10SeriesSection() }
            } catch (_: Exception) {}
        }
    }

    /**
     * Runs on the caller's thread and binds views directly. The network path instead posts its
     * result to the main looper.
     */
    private fun renderizarTop10FilmesCache() {
        try {
            HomeMemoryCache.clearExpired()
            // The memory cache is trimmed before it is read, so a low-RAM device may fall back to
            // the disk copy.
            if (lowRamDevice) HomeMemoryCache.trimForLowRam()

            var cached = HomeMemoryCache.getTop10Movies()
            if (cached == null) {
                // The disk copy is promoted into memory only when it is non-empty, so an empty
                // file never replaces a cache miss.
                cached = HomeDiskCache.loadTopMovies(this)
                    .takeIf { it.isNotEmpty() }
                    ?.also { HomeMemoryCache.putTop10Movies(it) }
            }

            if (cached.isNullOrEmpty()) {
                clearTop10MoviesSection()
                return
            }

            val padded = completarTopMoviesAte10(cached)
            if (padded.isEmpty()) {
                clearTop10MoviesSection()
                return
            }

            // The padded list is written back only when padding took a short cache up to 10. For
            // example, 7 cached items padded to 10 are saved, so later renders skip the padding
            // step.
            if (padded.size >= 10 && cached.size < 10) {
                try {
                    HomeMemoryCache.putTop10Movies(padded)
                    HomeDiskCache.saveTopMovies(this, padded)
                } catch (_: Exception) {}
            }

            bindTop10Movies(
                padded,
                txtTop10Label?.text?.toString().orEmpty().ifBlank { "Top Filmes" }
            )
        } catch (_: Exception) {}
    }

    private fun renderizarTop10SeriesCache() {
        try {
            HomeMemoryCache.clearExpired()
            if (lowRamDevice) HomeMemoryCache.trimForLowRam()

            var cached = HomeMemoryCache.getTop10Series()
            if (cached == null) {
                cached = HomeDiskCache.loadTopSeries(this)
                    .takeIf { it.isNotEmpty() }
                    ?.also { HomeMemoryCache.putTop10Series(it) }
            }

            if (cached.isNullOrEmpty()) {
                clearTop10SeriesSection()
                return
            }

            val padded = completarTopSeriesAte10(cached)
            if (padded.isEmpty()) {
                clearTop10SeriesSection()
                return
            }

            if (padded.size >= 10 && cached.size < 10) {
                try {
                    HomeMemoryCache.putTop10Series(padded)
                    HomeDiskCache.saveTopSeries(this, padded)
                } catch (_: Exception) {}
            }

            bindTop10Series(
                padded,
                txtTop10SeriesLabel?.text?.toString().orEmpty().ifBlank { "Top Séries" }
            )
        } catch (_: Exception) {}
    }

}
