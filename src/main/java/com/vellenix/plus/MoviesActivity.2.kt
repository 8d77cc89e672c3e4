package com.vellenix.plus

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class MoviesActivity : LocalizedActivity() {

    private data class CategoryPayload(val count: Int)

    private lateinit var repo: IPTVRepo

    private lateinit var txtBuscarHint: TextView
    private lateinit var listCategorias: ListView
    private lateinit var gridFilmes: GridView

    private val handler = Handler(Looper.getMainLooper())

    private val categoriasLista = ArrayList<String>()
    private val categoryCountMap = LinkedHashMap<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()
    private lateinit var categoriasAdapter: CategoriasAdapter

    private var currentSelectedCategory: String? = null

    private var currentLoadedOffset = 0
    private var totalItemsCurrentCategory = 0
    private var isAppendingPage = false
    private var reachedEndOfPages = false

    private var isInitialLoading = false

    private var emBusca = false
    private var pendingMovieFocusAfterAppend = -1

    private var ultimaCategoria = -1

    private val filmesListaPage = mutableListOf<MovieItem>()
    private var filmesListaAll: List<MovieItem> = emptyList()

    // ✅ Cache para categorias de FILMES
    private val categoryCache = LinkedHashMap<String, CategoryPayload>()
    private val maxCategoryCacheEntries: Int

    // ✅ Token de cancelamento de “geração”
    private val loadToken = AtomicInteger(0)

    /**
     * Each setting has its own try, so one failing call does not skip the rest.
     */
    private fun applyMovieGridNoVisualCache() {
        clearMovieGridContainerFocusArtifacts()
        try { gridFilmes.overScrollMode = android.view.View.OVER_SCROLL_NEVER } catch (_: Exception) {}
        try { gridFilmes.isVerticalFadingEdgeEnabled = false } catch (_: Exception) {}
        try { gridFilmes.isHorizontalFadingEdgeEnabled = false } catch (_: Exception) {}
        try { gridFilmes.setFadingEdgeLength(0) } catch (_: Exception) {}
        try { gridFilmes.isSmoothScrollbarEnabled = false } catch (_: Exception) {}
        try { gridFilmes.setScrollingCacheEnabled(false) } catch (_: Exception) {}
        try { gridFilmes.setAnimationCacheEnabled(false) } catch (_: Exception) {}
        try { gridFilmes.setAlwaysDrawnWithCacheEnabled(false) } catch (_: Exception) {}
        try { gridFilmes.cacheColorHint = Color.TRANSPARENT } catch (_: Exception) {}
    }

    /**
     * Redefine seleção, foreground, destaque de foco, selector e fundo do grid de filmes.
     */
    private fun clearMovieGridContainerFocusArtifacts() {
        try {
            gridFilmes.isSelected = false
            gridFilmes.isActivated = false
            gridFilmes.foreground = null
            if (Build.VERSION.SDK_INT >= 26) {
                gridFilmes.defaultFocusHighlightEnabled = false
                listCategorias.defaultFocusHighlightEnabled = false
            }
            @Suppress("DEPRECATION")
            gridFilmes.selector = ColorDrawable(Color.TRANSPARENT)
            gridFilmes.setBackgroundResource(R.drawable.bg_live_header_glass)
            gridFilmes.refreshDrawableState()
        } catch (_: Exception) {}
    }

    private fun resetMoviePaging() {
        currentLoadedOffset = 0
        totalItemsCurrentCategory = 0
        isAppendingPage = false
        reachedEndOfPages = false
        isInitialLoading = false
        // -1 means no item waits for focus after a page append.
        pendingMovieFocusAfterAppend = -1

        filmesListaAll = emptyList()
        filmesListaPage.clear()
    }

    private fun getTopHintText(prefix: String = ""): String {
        // Before any category is selected, ultimaCategoria is -1, so the name is empty and only
        // the prefix is returned.
        val catName = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
        if (isCategoryBlockedMovie(catName)) {
            return "🔒 Conteúdo bloqueado (aperte OK para liberar)"
        }
        return when {
            catName == "Continuar assistindo" && !emBusca ->
                if (prefix.isNotBlank()) "Segure OK por 3s no filme para remover da lista • $prefix" else "Segure OK por 3s no filme para remover da lista"
            else -> prefix
        }
    }

    private fun updateGridStatus(prefix: String = "") {
        val shown = filmesListaPage.size
        val total = totalItemsCurrentCategory
        // The total is shown only when a count was recorded, is positive and is not below the
        // items already shown; otherwise the fallback texts apply.
        val countReady = (categoryCountReady[currentSelectedCategory] == true) && total >= shown && total > 0

        val msg = when {
            isInitialLoading -> prefix.ifBlank { "" }
            shown <= 0 -> prefix.ifBlank { "Sem itens" }

            // ✅ Mostra o total da categoria quando a contagem está pronta
            countReady && !reachedEndOfPages -> prefix.ifBlank { "Mostrando $shown de $total" }
            countReady && reachedEndOfPages -> prefix.ifBlank { "$shown filmes" }

            // fallback (contagem indisponível ou total < shown)
            !reachedEndOfPages -> prefix.ifBlank { "$shown filmes carregados" }
            else -> prefix.ifBlank { "$shown filmes" }
        }

        txtBuscarHint.text = getTopHintText(msg)
    }

    private fun setCategoryCount(cat: String, count: Int) {
        categoryCountMap[cat] = count
        categoryCountReady[cat] = true
    }

    private fun shouldShowCategoryCount(cat: String): Boolean {
        // These two lists never show a count badge.
        return cat != "⭐ Favoritos" && cat != "Continuar assistindo"
    }

    private fun categoryDisplayName(cat: String): String {
        val base = when (cat) {
            "⭐ Favoritos" -> ""
            "Continuar assistindo" -> "⏱ "
            "Todos" -> "▦ "
            else -> "▶ "
        }
        // The lock marker goes before the icon prefix.
        return if (isCategoryBlockedMovie(cat)) "🔒 $base$cat" else "$base$cat"
    }

    // ✅ helper seguro para put no cache (mantém tamanho)
    private fun putCategoryCache(cat: String, payload: CategoryPayload) {
        // Callers may run off the main thread. Eviction removes the oldest-inserted entries until
        // the size is within maxCategoryCacheEntries; with a limit of 3, a fourth new key drops
        // the first. Re-putting an existing key keeps its original position.
        synchronized(categoryCache) {
            categoryCache[cat] = payload
            while (categoryCache.size > maxCategoryCacheEntries) {
                val it = categoryCache.entries.iterator()
                if (!it.hasNext()) break
                it.next()
                it.remove()
            }
        }
    }

    private fun carregarCategoriasDoDb() {
        // Each call starts a new generation, so results posted by an older, slower load see a
        // newer token and are dropped.
        val myToken = loadToken.incrementAndGet()

        val act = this

        handler.post {
            txtBuscarHint.text = ""
        }

        getIoExecutor().execute {

            val catsRaw = try {
                act.repo.listMovieCategories()
            } catch (_: Exception) {
                emptyList()
            }
            val counts = try {
                act.repo.getMovieCategoryCountsCacheOnly()
            } catch (_: Exception) {
                emptyMap()
            }

            val totalAll = try {
                act.getSharedPreferences("catalog_totals_cache", MODE_PRIVATE).getInt("movies_all", 0)
            } catch (_: Exception) {
                0
            }.takeIf { it > 0 } ?: 0

            val categorias = ArrayList<String>()

            val seenKeys = HashSet<String>()
            for (c0raw in catsRaw) {
                val c = c0raw.trim()
                if (c.isBlank()) continue
                // Duplicates by normKey are dropped and the first spelling is kept.
                if (seenKeys.add(act.normKey(c))) categorias.add(c)
            }

            // Filters run after de-duplication, on the background thread.
            val safeCats = categorias.filter { cat -> ContentAccessManager.isMovieCategoryAllowed(this, cat) }
            val categoriasFinal = safeCats.filter { cat -> AdultContentManager.isEnabled(this) || !AdultContentManager.isAdultCategory(cat) }

            handler.post {
                // A newer load started after this one, so these results are stale and must not
                // overwrite the list.
                if (myToken != loadToken.get()) return@post

                categoriasLista.clear()
                categoriasLista.add("Todos")
                categoriasLista.add("Continuar assistindo")
                categoriasLista.add("⭐ Favoritos")
                categoriasLista.addAll(categoriasFinal)

                // ✅ Limpa contagens e cache das categorias
                categoryCountMap.clear()
                categoryCountReady.clear()
                synchronized(categoryCache) { categoryCache.clear() }

                // ✅ “Todos” = total salvo no cache do catálogo
                if (totalAll > 0) {
                    setCategoryCount("Todos", totalAll)
                    putCategoryCache("Todos", CategoryPayload(totalAll))
                }

                // ✅ Contagens do provider apenas quando o mapa já existe em cache
                if (counts.isNotEmpty()) {
                    val normMap = LinkedHashMap<String, Map.Entry<String, Int>>()
                    // Provider keys that normalize alike collapse, and the later entry wins.
                    for (e in counts) normMap[act.normKey(e.key)] = e
                    for (cat in categoriasFinal) {
                        // An exact-name match is tried before the normalized fallback.
                        val n = counts[cat] ?: normMap[act.normKey(cat)]?.value
                        // Zero is a valid count. Negative values are ignored.
                        if (n != null && n >= 0) {
                            setCategoryCount(cat, n)
                            putCategoryCache(cat, CategoryPayload(n))
                        }
                    }
                }

                categoriasAdapter.notifyDataSetChanged()
                loadAllMoviesCountBadge()

                ultimaCategoria = 0
                currentSelectedCategory = categoriasLista.getOrNull(0) ?: ""

                selecionarCategoria(0, true)
                // Posted separately, so focus is applied on a later main-loop pass, after this
                // message and the selection work it ran have finished.
                handler.post {
                    focusMovieCategory(0)
                }
            }
        }
    }

    private fun ordenarCategoriasFilmes(originais: List<String>): List<String> {
        val normais = ArrayList<String>()
        val finaisSeguros = ArrayList<String>()
        val vistos = LinkedHashSet<String>()

        for (catRaw in originais) {
            val cat = catRaw.trim()
            if (cat.isBlank()) continue
            // Skips names already seen, using the same normKey rule as the category load.
            if (!vistos.add(normKey(cat))) continue

            if (shouldPushCategoryToEnd(cat)) {
                finaisSeguros.add(cat)
            } else {
                normais.add(cat)
            }
        }

        // Both groups keep their input order. Adult and collection categories only move after all
        // the others.
        return ArrayList<String>(normais.size + finaisSeguros.size).apply {
            addAll(normais)
            addAll(finaisSeguros)
        }
    }

    private fun shouldPushCategoryToEnd(cat: String): Boolean {
        return isAdultCategoryByName(cat) || isCollectionCategoryByName(cat)
    }

    private fun isCollectionCategoryByName(cat: String): Boolean {
        val raw = cat.trim()
        if (raw.isBlank()) return false
        val key = normKey(raw)
        // Raw checks match the upper-case prefix with or without the accent. The normalized checks
        // match "coletanea" anywhere in the key.
        return raw.startsWith("COLETÂNEA |", ignoreCase = true) ||
            raw.startsWith("COLETANEA |", ignoreCase = true) ||
            key.startsWith("coletanea ") ||
            key.startsWith("coletanea |") ||
            key.startsWith("coletanea") ||
            key.contains("coletanea ") ||
            key.contains("coletanea |")
    }

}
