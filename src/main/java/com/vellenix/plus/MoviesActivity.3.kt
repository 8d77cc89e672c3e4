package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class MoviesActivity : LocalizedActivity() {

    // ===== Views =====
    private lateinit var listCategorias: ListView
    private lateinit var gridFilmes: GridView
    private lateinit var txtBuscarHint: TextView

    // ===== Services =====
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var repo: IPTVRepo

    // ===== Pagination (Grid) =====
    private val pageSizeMovies: Int
    private lateinit var filmesAdapter: MoviePosterAdapter

    val filmesListaPage: MutableList<MovieItem> = mutableListOf()
    private var filmesListaAll: List<MovieItem> = emptyList()

    private var currentDbCategory: String? = null
    private var currentSearchQuery: String = ""
    private var isDbSearchMode: Boolean = false
    private val loadToken = AtomicInteger(0)

    // ✅ paginação da categoria
    private var reachedEndOfPages = false
    private var isInitialLoading = false
    private var currentLoadedOffset = 0
    private var totalItemsCurrentCategory = 0
    private var lastLoadedCategory: String? = null
    private var currentSelectedCategory: String? = null
    private var moveFocusToGridAfterLoad = false

    // ===== Categorias =====
    private val categoriasLista = mutableListOf<String>()
    private lateinit var categoriasAdapter: CategoriasAdapter

    // Contagem por categoria
    private data class CategoryPayload(val count: Int)

    private val categoryCountMap = mutableMapOf<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()

    private var lastGridFocusPosition: Int = 0
    private var moviePendingFocusPosition = -1
    private var pendingMovieFocusAfterAppend = -1
    private var movieFocusRequestToken = 0
    private var movieFocusMoveInProgress = false

    // Contagem global de catálogo: carrega em background e atualiza a categoria "Todos" depois.
    private fun loadAllMoviesCountBadge() {
        getMetadataExecutor().execute {
            val c = try { repo.countMoviesIndexedFast() } catch (_: Exception) { 0 }
            if (c <= 0) return@execute
            setCategoryCount("Todos", c)
            putCategoryCache("Todos", CategoryPayload(count = c))
            try {
                getSharedPreferences("catalog_totals_cache", MODE_PRIVATE)
                    .edit().putInt("movies_all", c).apply()
            } catch (_: Exception) {
            }
            handler.post {
                updateVisibleMovieCategoryCount("Todos")
                // The result can arrive after the activity has finished, so the adapter is not
                // refreshed then.
                if (!isFinishing && !isDestroyed) categoriasAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun preloadCategoryCounts(cats: List<String>) {
        getMetadataExecutor().execute {
            val cachedCounts = try {
                repo.getMovieCategoryCountsCacheOnly()
            } catch (_: Exception) {
                emptyMap()
            }

            if (cachedCounts.isEmpty()) return@execute

            // Índice por chave normalizada, usado quando o nome exato não está no cache
            val normalizedFallback = LinkedHashMap<String, Map.Entry<String, Int>>()
            for ((key, value) in cachedCounts) {
                normalizedFallback[normKey(key)] = java.util.AbstractMap.SimpleEntry(key, value)
            }

            for (cat in cats) {
                if (!shouldShowCategoryCount(cat)) continue
                // Counts already marked ready are not overwritten by cached values.
                if (categoryCountReady[cat] == true) continue

                // An exact name match wins. Otherwise the normalized key is used, and when several
                // cached names normalize the same way, the last one inserted wins.
                val c = cachedCounts[cat] ?: normalizedFallback[normKey(cat)]?.value ?: continue
                setCategoryCount(cat, c)
                putCategoryCache(cat, CategoryPayload(count = c))
                handler.post { updateVisibleMovieCategoryCount(cat) }
            }
        }
    }

    private fun updateVisibleMovieCategoryCount(cat: String) {
        val absoluteIndex = categoriasLista.indexOf(cat)
        if (absoluteIndex < 0) return
        val relativeIndex = absoluteIndex - listCategorias.firstVisiblePosition
        // Only on-screen rows are updated here.
        if (relativeIndex < 0 || relativeIndex >= listCategorias.childCount) return
        val row = listCategorias.getChildAt(relativeIndex) ?: return
        val countView = row.findViewById<TextView?>(R.id.textCount) ?: return
        if (shouldShowCategoryCount(cat) && categoryCountReady[cat] == true) {
            countView.visibility = View.VISIBLE
            val count = categoryCountMap[cat] ?: 0
            countView.text = count.toString()
        } else {
            countView.text = ""
            countView.visibility = View.GONE
        }
    }

    private fun loadCategoryFirstPage(cat: String, forceFocus: Boolean) {
        currentSelectedCategory = cat
        currentDbCategory = cat
        currentSearchQuery = ""
        isDbSearchMode = false

        if (isCategoryBlockedMovie(cat)) {
            resetMoviePaging()
            filmesAdapter.setContinueWatchingMode(false)
            filmesAdapter.setItems(emptyList())
            txtBuscarHint.text = getTopHintText()
            return
        }

        val myToken = loadToken.incrementAndGet()
        lastLoadedCategory = cat

        resetMoviePaging()
        isInitialLoading = true
        movieFocusRequestToken += 1
        movieFocusMoveInProgress = false
        moviePendingFocusPosition = -1
        pendingMovieFocusAfterAppend = -1
        lastGridFocusPosition = -1
        try { filmesAdapter.setFocusedPosition(-1) } catch (_: Exception) {}

        filmesAdapter.setContinueWatchingMode(false)
        filmesAdapter.setItems(emptyList())
        updateGridStatus()

        // Read on the main thread before the background work starts. Only a ready, positive count
        // is used. Otherwise the total falls back to the filtered size of the first page.
        val cachedCount = if (categoryCountReady[cat] == true) categoryCountMap[cat]?.takeIf { it > 0 } else null

        getIoExecutor().execute {
            val firstPage = try {
                when (cat) {
                    "⭐ Favoritos" -> repo.listFavoriteMovies().take(pageSizeMovies)
                    "Continuar assistindo" -> repo.listContinueWatchingMovies().take(pageSizeMovies)
                    "Adultos +18" -> repo.searchMovies("adult").take(pageSizeMovies)
                    "Todos" -> repo.listAllMoviesPaged(0, pageSizeMovies)
                    else -> repo.listMoviesByCategoryPaged(cat, 0, pageSizeMovies)
                }
            } catch (_: Exception) {
                emptyList()
            }

            val firstPageFinal = try {
                filterAdultMoviesForCategory(ContentAccessManager.filterMovies(this, firstPage), cat)
            } catch (_: Exception) {
                emptyList<MovieItem>()
            }

            // The offset counts raw repository rows, not filtered items, so the next page starts
            // after every row already fetched, even those the access filters removed.
            val loadedOffset = firstPage.size
            val total = cachedCount ?: firstPageFinal.size

            handler.post {
                // A newer load has incremented the token since this one started, so this result is
                // stale and is dropped.
                if (myToken != loadToken.get()) return@post
                // A blocked category changes the selection without incrementing the token, so the
                // category is checked as well.
                if (cat != currentSelectedCategory) return@post

                refreshCategoryFocusRows()

                // Paging is reset again on the main thread, so state written after the first reset
                // cannot mix with this page.
                resetMoviePaging()
                totalItemsCurrentCategory = total
                filmesListaPage.addAll(firstPageFinal)
                currentLoadedOffset = loadedOffset
                // A short raw page means the source is exhausted. For example, with a page size of
                // 60, a first page of 42 rows sets this to true.
                reachedEndOfPages = loadedOffset < pageSizeMovies
                isInitialLoading = false
                filmesListaAll = firstPageFinal
                filmesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                filmesAdapter.setItems(filmesListaPage)

                updateGridStatus()

                if (filmesListaPage.isNotEmpty()) {
                    // Posted to the grid, so the visible position and child count are read after
                    // the new items are laid out.
                    gridFilmes.post {
                        try {
                            val startIdx = gridFilmes.firstVisiblePosition.coerceAtLeast(0)
                            // If the grid has no children, this is clamped to 0 instead of -1.
                            val endIdx = (startIdx + gridFilmes.childCount - 1).coerceAtLeast(0)
                            filmesAdapter.preloadVisibleWindow(startIdx, endIdx)
                            if (moveFocusToGridAfterLoad || gridFilmes.hasFocus()) {
                                focusMoviePoster(0)
                            }
                        } catch (_: Exception) {
                        } finally {
                            // Cleared even when preloading or focusing throws, so a later load
                            // does not move focus to the grid.
                            moveFocusToGridAfterLoad = false
                        }
                    }
                } else if (!reachedEndOfPages) {
                    moveFocusToGridAfterLoad = false
                    handler.post { appendNextCategoryPage() }
                } else {
                    moveFocusToGridAfterLoad = false
                    focusSelectedCategory()
                }
            }
        }
    }

}
