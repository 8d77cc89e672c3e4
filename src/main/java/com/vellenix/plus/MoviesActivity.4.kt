package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.widget.GridView
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger

class MoviesActivity : LocalizedActivity() {

    private lateinit var repo: IPTVRepo
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var txtHoraSaudacao: TextView
    private lateinit var txtBuscarHint: TextView
    private lateinit var gridFilmes: GridView
    private lateinit var filmesAdapter: MoviePosterAdapter


    private var filmesListaAll: List<MovieItem> = emptyList()
    val filmesListaPage: MutableList<MovieItem> = mutableListOf()

    private val loadToken = AtomicInteger(0)

    // ÚNICA CATEGORIA PRA FILMES
    private var currentSelectedCategory: String? = null

    // Paginação incremental para filmes
    private val pageSizeMovies: Int
    private val loadMoreThresholdMovies: Int
    private var currentLoadedOffset = 0
    private var totalItemsCurrentCategory = 0
    private var reachedEndOfPages = false
    private var currentDbCategory: String = ""

    // Modo de busca global (DB)
    private var isDbSearchMode: Boolean = false
    private var currentSearchQuery: String = ""
    private var isAppendingPage = false

    private val clockHandler = Handler(Looper.getMainLooper())
    private var lastGridFocusPosition = 0
    private var moviePendingFocusPosition = 0
    private var movieFocusMoveInProgress = false
    private var movieFocusRequestToken = 0
    private var pendingMovieFocusAfterAppend: Int = -1


    private var unlockedCats = HashSet<String>()

    private fun appendNextCategoryPage() {
        if (isAppendingPage) return
        if (reachedEndOfPages) return
        if (isDbSearchMode) return

        // A blank category means no category first page is loaded, so there is nothing to
        // continue.
        if (currentDbCategory.isBlank()) return
        val cat = currentDbCategory
        val token = loadToken.get()
        val offset = currentLoadedOffset

        isAppendingPage = true

        ioExecutor.execute {
            // These three lists are sliced in memory with drop/take. The other categories are
            // paged by the repository.
            val slice = try {
                when (cat) {
                    "⭐ Favoritos" -> repo.listFavoriteMovies().drop(offset).take(pageSizeMovies)
                    "Adultos +18" -> repo.searchMovies("adult").drop(offset).take(pageSizeMovies)
                    "Continuar assistindo" -> repo.listContinueWatchingMovies().drop(offset).take(pageSizeMovies)
                    "Todos" -> repo.listAllMoviesPaged(offset, pageSizeMovies)
                    else -> repo.listMoviesByCategoryPaged(cat, offset, pageSizeMovies)
                }
            } catch (_: Exception) {
                // A failed fetch yields 0 items, which sets endReached, so paging for this
                // category stops instead of retrying.
                emptyList()
            }

            val filteredSlice = try {
                filterAdultMoviesForCategory(ContentAccessManager.filterMovies(this, slice), cat)
            } catch (_: Exception) {
                emptyList()
            }

            val fetchedCount = slice.size
            // Offset advances by the unfiltered slice size because it indexes repository rows.
            // Example: 50 fetched, 12 hidden by access filters, so 38 are shown but the offset
            // moves from 100 to 150.
            val newOffset = offset + fetchedCount
            // A short page marks the end. With pageSizeMovies 50, 50 fetched keeps paging and 49
            // stops it.
            val endReached = fetchedCount < pageSizeMovies

            handler.post {
                try {
                    // Drop results from a superseded load. The token changes on each new search,
                    // and the category check rejects pages for a category that is no longer
                    // selected.
                    if (token != loadToken.get()) return@post
                    if (cat != currentSelectedCategory) return@post

                    currentLoadedOffset = newOffset
                    reachedEndOfPages = endReached

                    if (filteredSlice.isNotEmpty()) {
                        filmesListaPage.addAll(filteredSlice)
                        filmesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                        filmesAdapter.addItems(filteredSlice)
                        updateGridStatus()
                        focusPendingMovieAfterAppendIfNeeded()
                    } else if (endReached) {
                        pendingMovieFocusAfterAppend = -1
                        updateGridStatus()
                    }
                } finally {
                    // Runs even on the stale early returns above. Otherwise isAppendingPage would
                    // stay true and block every later page.
                    isAppendingPage = false
                }

                // Continua carregando em background quando a página veio vazia,
                // mas já filtrada por acesso (ex.: conteúdo de adulto bloqueado).
                if (filteredSlice.isEmpty() && !reachedEndOfPages) {
                    handler.post { appendNextCategoryPage() }
                }
            }
        }
    }

    private fun loadSearchFirstPage(query: String) {
        val q = query.trim()
        // Queries under 2 characters are ignored and leave the current grid untouched.
        if (q.length < 2) return

        // Incrementing invalidates every in-flight page callback that captured the old token.
        val token = loadToken.incrementAndGet()
        // The prefix keeps a search from matching any real category name, so category append
        // callbacks fail their category check.
        currentSelectedCategory = "__BUSCA__$q"
        currentSearchQuery = q
        isDbSearchMode = true
        resetMoviePaging()
        movieFocusRequestToken++
        movieFocusMoveInProgress = false
        moviePendingFocusPosition = -1
        pendingMovieFocusAfterAppend = -1
        // -1 means no grid item is focused.
        lastGridFocusPosition = -1
        try { filmesAdapter.setFocusedPosition(-1) } catch (_: Exception) {}
        filmesAdapter.setContinueWatchingMode(false)
        filmesAdapter.setItems(emptyList())
        gridFilmes.post { refreshMovieGridFocus(-1, -1) }
        txtBuscarHint.text = "Buscando..."

        ioExecutor.execute {
            val firstPage = try {
                repo.searchMoviesPaged(q, 0, pageSizeMovies)
            } catch (_: Exception) {
                emptyList()
            }

            val filtered = try {
                filterAdultMoviesForCategory(ContentAccessManager.filterMovies(this@MoviesActivity, firstPage), "Todos")
            } catch (_: Exception) {
                emptyList()
            }
            val fetchedCount = firstPage.size

            handler.post {
                if (token != loadToken.get()) return@post
                if (currentSelectedCategory != "__BUSCA__$q") return@post

                // Counts only the visible items of the first page. appendNextSearchPage later
                // raises it to the full loaded size.
                totalItemsCurrentCategory = filtered.size
                filmesListaPage.clear()
                filmesListaPage.addAll(filtered)
                // Set from the unfiltered count, matching the offset rule used when appending.
                currentLoadedOffset = fetchedCount
                reachedEndOfPages = fetchedCount < pageSizeMovies
                filmesListaAll = filtered

                movieFocusRequestToken++
                movieFocusMoveInProgress = false
                moviePendingFocusPosition = -1
                pendingMovieFocusAfterAppend = -1
                lastGridFocusPosition = -1
                try { filmesAdapter.setFocusedPosition(-1) } catch (_: Exception) {}
                filmesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                filmesAdapter.setItems(filmesListaPage)
                gridFilmes.post { refreshMovieGridFocus(-1, -1) }
                val status = if (filmesListaPage.isEmpty()) "Resultados: 0" else "Resultados: ${filmesListaPage.size}"
                txtBuscarHint.text = getTopHintText(status)

                if (filmesListaPage.isNotEmpty()) {
                    gridFilmes.post {
                        try {
                            val first = gridFilmes.firstVisiblePosition.coerceAtLeast(0)
                            // Estimates the last visible position from childCount. It is clamped
                            // to 0 when the grid has no children yet.
                            val last = (first + gridFilmes.childCount - 1).coerceAtLeast(0)
                            filmesAdapter.preloadVisibleWindow(first, last)
                        } catch (_: Exception) {}
                    }
                } else if (!reachedEndOfPages) {
                    // Se a primeira página veio vazia após filtro (ex.: bloqueio adulto),
                    // tenta carregar a próxima página sem deixar o grid travado.
                    handler.post { appendNextSearchPage() }
                }
            }
        }
    }

    private fun appendNextSearchPage() {
        if (isAppendingPage) return
        if (reachedEndOfPages) return
        if (!isDbSearchMode) return
        if (currentSearchQuery.isBlank()) return
        val q = currentSearchQuery
        val token = loadToken.get()
        val offset = currentLoadedOffset

        isAppendingPage = true

        ioExecutor.execute {
            val slice = try {
                repo.searchMoviesPaged(q, offset, pageSizeMovies)
            } catch (_: Exception) {
                emptyList()
            }

            val filteredSlice = try {
                filterAdultMoviesForCategory(ContentAccessManager.filterMovies(this, slice), "Todos")
            } catch (_: Exception) {
                emptyList()
            }

            val fetchedCount = slice.size
            val newOffset = offset + fetchedCount
            val endReached = fetchedCount < pageSizeMovies

            handler.post {
                try {
                    if (token != loadToken.get()) return@post
                    if (currentSelectedCategory != "__BUSCA__$q") return@post

                    currentLoadedOffset = newOffset
                    reachedEndOfPages = endReached
                    if (filteredSlice.isNotEmpty()) {
                        filmesListaPage.addAll(filteredSlice)
                        filmesAdapter.setContinueWatchingMode(false)
                        filmesAdapter.addItems(filteredSlice)
                        focusPendingMovieAfterAppendIfNeeded()
                    } else if (endReached) {
                        pendingMovieFocusAfterAppend = -1
                    }
                    totalItemsCurrentCategory = filmesListaPage.size
                    txtBuscarHint.text = getTopHintText("Resultados: ${filmesListaPage.size}")
                } finally {
                    isAppendingPage = false
                }

                if (filteredSlice.isEmpty() && !reachedEndOfPages) {
                    handler.post { appendNextSearchPage() }
                }
            }
        }
    }

    private fun maybeLoadMoreByScroll(lastVisibleItem: Int) {
        if (isAppendingPage || reachedEndOfPages || filmesListaPage.isEmpty()) return
        // Example: 60 loaded with a threshold of 10 triggers at item 50. Small lists clamp to 0,
        // so any visible item triggers.
        val triggerAt = (filmesListaPage.size - loadMoreThresholdMovies).coerceAtLeast(0)
        if (lastVisibleItem >= triggerAt) {
            if (isDbSearchMode) appendNextSearchPage() else appendNextCategoryPage()
        }
    }

    /**
     * Same trigger rule as maybeLoadMoreByScroll, driven by the focused position instead of
     * scrolling.
     */
    private fun maybeLoadMoreForMovieFocus(position: Int) {
        if (isAppendingPage || reachedEndOfPages || filmesListaPage.isEmpty()) return
        val triggerAt = (filmesListaPage.size - loadMoreThresholdMovies).coerceAtLeast(0)
        if (position >= triggerAt) {
            if (isDbSearchMode) appendNextSearchPage() else appendNextCategoryPage()
        }
    }
    fun carregarFilmesCategoriaDoDb(cat: String, force: Boolean) {
        loadCategoryFirstPage(cat, force)
    }

    private fun prepararSessaoAdulto() { unlockedCats.clear()
    }
    private fun iniciarHoraESaudacao() {
        // Clears any earlier ticker so repeated calls don't stack several once-a-second updates.
        clockHandler.removeCallbacksAndMessages(null)

        val r = object : Runnable {
            override fun run() {
                try {
                    // The zone is fixed, so the greeting follows São Paulo time whatever the
                    // device zone is. Hours 0–4 fall into "Boa noite".
                    val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("America/Sao_Paulo"))
                    val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
                    val min = cal.get(java.util.Calendar.MINUTE)

                    val greeting = when (hour) {
                        in 5..11 -> "Bom dia"
                        in 12..17 -> "Boa tarde"
                        else -> "Boa noite"
                    }

                    val time = String.format("%02d:%02d", hour, min)
                    txtHoraSaudacao.text = "$greeting • $time"
                } catch (_: Exception) {}

                // Reschedules even after an exception, so the clock keeps ticking until the
                // handler's callbacks are removed.
                clockHandler.postDelayed(this, 1000)
            }
        }

        clockHandler.post(r)
    }

}
