package com.vellenix.plus

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import java.util.concurrent.ExecutorService

/**
 * Remove do Top 10 Movies qualquer item marcado como legendado antes da exibicao.
 * Top10 de filmes com fallback real ate 10.
 */

@Suppress("DEPRECATION")
class VxLauncherBridgeActivity : LocalizedActivity() {

    private lateinit var repo: IPTVRepo
    private lateinit var recentExec: ExecutorService

    private var top10Container: LinearLayout? = null
    private var recyclerTop10: RecyclerView? = null
    private var txtTop10Label: TextView? = null
    private var premium2TrendingAdapter: Premium2TrendingAdapter? = null

    private var activityAtiva = false

    /**
     * The memory cache counts only when it is fresh and holds 10 or more items. The disk copy
     * needs only 10 items and is not checked for age. A disk read error counts as empty.
     */
    private fun hasTopSeriesMinItems(): Boolean {
        HomeMemoryCache.getTop10Series()?.let { fresh ->
            if (fresh.isNotEmpty() && HomeMemoryCache.hasFreshTop10Series() && fresh.size >= 10) return true
        }

        val disk = try {
            HomeDiskCache.loadTopSeries(this)
        } catch (_: Exception) {
            emptyList()
        }
        if (disk.size >= 10) return true

        return false
    }

    private fun completarTopMoviesAte10(base: List<MovieItem>): ArrayList<MovieItem> {
        val out = ArrayList<MovieItem>(10)
        val seen = LinkedHashSet<String>()

        fun add(item: MovieItem?) {
            if (item == null || item.nome.isBlank() || item.url.isBlank()) return
            if (isLegendado(item.nome) || isConteudoAdultoNome(item.nome)) return
            // Names are trimmed and lowercased for deduping, so " Matrix" and "matrix" count as
            // one item. The first one seen is kept.
            val key = item.nome.trim().lowercase(Locale.getDefault())
            if (seen.add(key)) out.add(item)
        }

        base.forEach(::add)

        // Fallback sources are queried only while fewer than 10 items are collected. Each source's
        // errors are ignored.
        if (out.size < 10) {
            try {
                repo.listHomeMovieCandidates(180).forEach(::add)
            } catch (_: Exception) {
            }
        }

        if (out.size < 10) {
            try {
                repo.listRandomMovies(240).forEach(::add)
            } catch (_: Exception) {
            }
        }

        // The base list or a fallback can push the total past 10, so the result is cut back to 10.
        return ArrayList(out.take(10))
    }

    private fun completarTopSeriesAte10(base: List<SeriesItem>): ArrayList<SeriesItem> {
        val out = ArrayList<SeriesItem>(10)
        val seen = LinkedHashSet<String>()

        fun add(item: SeriesItem?) {
            if (item == null || item.nome.isBlank()) return
            if (isLegendado(item.nome) || isConteudoAdultoNome(item.nome)) return
            val key = item.nome.trim().lowercase(Locale.getDefault())
            if (seen.add(key)) out.add(item)
        }

        base.forEach(::add)

        if (out.size < 10) {
            try {
                repo.listHomeSeriesCandidates(180).forEach(::add)
            } catch (_: Exception) {
            }
        }

        if (out.size < 10) {
            try {
                repo.listRandomSeries(240).forEach(::add)
            } catch (_: Exception) {
            }
        }

        return ArrayList(out.take(10))
    }

    private fun filtrarRecentAddPremium2Seguro(items: List<MovieItem>, limit: Int = 10): ArrayList<MovieItem> {
        // The capacity is kept at 1 or more, because ArrayList rejects a negative capacity. A
        // limit of 0 or less still returns an empty list, because the loop breaks before adding
        // anything.
        val out = ArrayList<MovieItem>(limit.coerceAtLeast(1))
        val seen = LinkedHashSet<String>()

        for (item in items) {
            if (out.size >= limit) break
            if (item.nome.isBlank() || item.url.isBlank()) continue
            val adultName = isConteudoAdultoNome(item.nome)

            // If the category lookup fails, the item counts as non-adult and is dropped only for
            // an adult name.
            val adult = try {
                repo.isAdultCategoryName(item.category)
            } catch (_: Exception) {
                false
            }
            if (adultName || adult) continue

            // Dedupe by movie id, falling back to the normalized name
            val key = item.movieId.trim().ifBlank { item.nome.trim().lowercase(Locale.getDefault()) }
            if (seen.add(key)) out.add(item)
        }

        return out
    }

    private fun renderizarRecentAddedPremium2Cache() {
        try {
            // Stale memory is preferred over disk. Disk is read only when memory holds nothing.
            val cached = HomeMemoryCache.getRecentAddedMoviesStaleOrNull()
                ?: try {
                    HomeDiskCache.loadRecentAddedMovies(this)
                } catch (_: Exception) {
                    emptyList()
                }

            val items = filtrarRecentAddPremium2Seguro(cached, 10)

            if (items.isEmpty()) {
                clearTop10MoviesSection()
                return
            }

            txtTop10Label?.text = "Recent Add"
            txtTop10Label?.visibility = View.VISIBLE
            top10Container?.visibility = View.VISIBLE
            bindTop10Movies(items, "Recent Add")
        } catch (_: Exception) {
            clearTop10MoviesSection()
        }
    }

    private fun carregarRecentAddedPremium2(forceRefresh: Boolean = false) {
        try {
            if (!forceRefresh && HomeMemoryCache.hasFreshRecentAddedMovies()) {
                val cached = filtrarRecentAddPremium2Seguro(
                    HomeMemoryCache.getRecentAddedMoviesOrNull().orEmpty(),
                    10
                )
                // A fresh memory cache is used only if at least 6 items survive the filter.
                // Otherwise the list is fetched again, even though the cache is fresh.
                if (cached.size >= 6) {
                    renderizarRecentAddedPremium2Cache()
                    return
                }
            }
        } catch (_: Exception) {
        }

        recentExec.execute {
            val raw = try {
                repo.getRecentAddedMovies(50)
            } catch (_: Exception) {
                emptyList<MovieItem>()
            }

            try {
                val ready = filtrarRecentAddPremium2Seguro(raw, 10)

                if (ready.isNotEmpty()) {
                    try {
                        // Memory is written before disk. If the memory write throws, the disk save
                        // is skipped.
                        HomeMemoryCache.putRecentAddedMovies(ready)

                        HomeDiskCache.saveRecentAddedMovies(this, ready)
                    } catch (_: Exception) {
                    }
                }

                runOnUiThread {
                    // The fetch may finish after the screen was paused or closed, so nothing is
                    // bound unless the activity is still active and alive.
                    if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread

                    // The series Top 10 shares this shelf, so it is cleared before movies are
                    // bound into it.
                    clearTop10SeriesSection(true)

                    if (ready.isEmpty()) {
                        renderizarRecentAddedPremium2Cache()
                    } else {
                        txtTop10Label?.text = "Recent Add"
                        txtTop10Label?.visibility = View.VISIBLE
                        top10Container?.visibility = View.VISIBLE
                        bindTop10Movies(ready, "Recent Add")
                    }
                }
            } catch (_: Exception) {
                // If filtering or posting fails, the cached list is rendered instead, so the shelf
                // is not left blank.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        renderizarRecentAddedPremium2Cache()
                    }
                }
            }
        }
    }

    private fun bindTopEmAltaPremium2(items: List<TmdbShelfItem>) {
        val clean = items.take(10)
        // The trending shelf binds only a full 10 items. With 1 to 9 items it keeps what it
        // already shows, and only an empty list clears it.
        if (clean.size < 10) {
            if (clean.isEmpty()) clearTop10MoviesSection()
            return
        }

        txtTop10Label?.text = "Top em altas"
        txtTop10Label?.visibility = View.VISIBLE
        top10Container?.visibility = View.VISIBLE

        recyclerTop10?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The adapter is created once, with the first list. Later calls reuse it and pass new data
        // through updateItems.
        val adapter = premium2TrendingAdapter ?: Premium2TrendingAdapter(this, clean) { item ->
            abrirTopEmAltaPremium2(item)
        }.also {
            premium2TrendingAdapter = it
        }

        // The adapter is set again only when it differs, so the same instance is not attached
        // twice.
        if (recyclerTop10?.adapter !== adapter) recyclerTop10?.adapter = adapter
        adapter.updateItems(clean)
    }

    private fun renderizarTopEmAltaPremium2Cache() {
        try {
            val cached = Premium2TrendingRepository.loadCached(this)
            if (cached.size >= 10) bindTopEmAltaPremium2(cached)
        } catch (_: Exception) {
        }
    }

    private fun carregarTopEmAltaPremium2(forceRefresh: Boolean = false) {
        // With a fresh cache nothing is fetched. If that cache holds fewer than 10 items, nothing
        // is rendered.
        if (!forceRefresh && Premium2TrendingRepository.hasFreshCache(this)) {
            renderizarTopEmAltaPremium2Cache()
            return
        }

        // Cached items are shown first, so the shelf has content while the network fetch runs.
        renderizarTopEmAltaPremium2Cache()
        recentExec.execute {
            val ready = try {
                Premium2TrendingRepository.fetch(
                    getHttp(),
                    getTMDB_KEY(),
                    AppLanguageManager.tmdbLanguage()
                )
            } catch (_: Exception) {
                emptyList()
            }

            // A partial result is never saved, so it cannot overwrite a complete cached list.
            if (ready.size >= 10) {
                try { Premium2TrendingRepository.save(this, ready) } catch (_: Exception) {}
            }

            runOnUiThread {
                if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread
                clearTop10SeriesSection(true)
                if (ready.size >= 10) bindTopEmAltaPremium2(ready) else renderizarTopEmAltaPremium2Cache()
            }
        }
    }

    private fun abrirTopEmAltaPremium2(item: TmdbShelfItem) {
        recentExec.execute {
            try {
                // Only "tv" or "series", in any case, opens series. Every other media type is
                // treated as a movie.
                val isSeries = item.mediaType.equals("tv", true) || item.mediaType.equals("series", true)
                if (isSeries) {
                    val serie = try {
                        repo.getSeriesByNameLike(item.title)
                    } catch (_: Exception) {
                        null
                    }
                    runOnUiThread {
                        if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread
                        if (serie != null) {
                            startActivity(
                                Intent(this, SeriesDetailsActivity::class.java).apply {
                                    putExtra("serie", serie.nome)
                                    putExtra("title", serie.nome)
                                    putExtra("poster", serie.logo.ifBlank { item.posterUrl })
                                    putExtra("logo", serie.logo.ifBlank { item.posterUrl })
                                    putExtra("category", serie.category)
                                    putExtra("series_id", serie.seriesId)
                                    putExtra("tmdb_id", item.tmdbId)
                                    // The rating is added only when positive, so the receiving
                                    // screen sees no extra rather than a zero.
                                    if (item.voteAverage > 0f) putExtra("rating", item.voteAverage)
                                }
                            )
                        } else {
                            // With no local match, the catalog opens pre-searched by the title.
                            startActivity(Intent(this, SeriesActivity::class.java).putExtra("search_query", item.title))
                        }
                    }
                } else {
                    val movie = try {
                        repo.getMovieByNameLike(item.title)
                    } catch (_: Exception) {
                        null
                    }
                    runOnUiThread {
                        if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread
                        if (movie != null) {
                            startActivity(
                                Intent(this, MovieDetailsActivity::class.java).apply {
                                    putExtra("movie_id", movie.movieId)
                                    // The same id is sent under both keys.
                                    putExtra("stream_id", movie.movieId)
                                    putExtra("title", movie.nome)
                                    putExtra("url", movie.url)
                                    putExtra("logo", movie.logo.ifBlank { item.posterUrl })
                                    putExtra("cover", movie.logo.ifBlank { item.posterUrl })
                                    putExtra("category", movie.category)
                                    putExtra("tmdb_id", item.tmdbId)
                                    putExtra("overview", item.overview)
                                    if (item.year.isNotBlank()) putExtra("year", item.year)
                                    if (item.voteAverage > 0f) putExtra("rating", item.voteAverage)
                                }
                            )
                        } else {
                            startActivity(Intent(this, MoviesActivity::class.java).putExtra("search_query", item.title))
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

}
