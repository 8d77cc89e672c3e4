package com.vellenix.plus

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap

class MoviesActivity : LocalizedActivity() {

    // Cache em RAM por categoria
    private val categoryCache = LinkedHashMap<String, CategoryPayload>()

    // Categoria atualmente selecionada
    private var currentSelectedCategory: String? = null

    // Última posição focada na lista de categorias
    private var lastCategoryFocusPosition = 0

    private lateinit var listCategorias: ListView
    private lateinit var gridFilmes: GridView
    private lateinit var filmesAdapter: MoviePosterAdapter
    private lateinit var txtBuscarHint: TextView
    private val handler = Handler(Looper.getMainLooper())

    private var filmesListaAll: List<MovieItem> = emptyList()

    // Contagem de itens por categoria
    private val categoryCountMap = LinkedHashMap<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()

    private val categoriasLista = ArrayList<String>()
    private var ultimaCategoria = -1

    internal val filmesListaPage = ArrayList<MovieItem>()

    private var numCols = 0
    private var lastMovieGridContentWidth = 0
    private var lastMovieGridContentHeight = 0
    private var lastMoviePosition = -1

    private fun selecionarCategoria(pos: Int, force: Boolean) {
        if (pos < 0 || pos >= categoriasLista.size) return
        ultimaCategoria = pos
        lastCategoryFocusPosition = pos
        val cat = categoriasLista[pos]
        currentSelectedCategory = cat
        refreshCategoryFocusRows()

        // A blocked category clears the grid and returns before any database load, so its titles
        // are never listed until the PIN flow.
        if (isCategoryBlockedMovie(cat)) {
            // Clears the stored list and the paging, not just the adapter, so no earlier
            // category's items stay reachable.
            filmesListaAll = emptyList()
            resetMoviePaging()

            filmesAdapter.setContinueWatchingMode(false)
            filmesAdapter.setItems(emptyList())
            txtBuscarHint.setText(getTopHintText())
            return
        }

        carregarFilmesCategoriaDoDb(cat, force)
    }

    private fun focusFirstMovieOrCategory() {
        // The 30ms delay lets the adapter update before focus is requested. Any failure falls back
        // to the category list.
        handler.postDelayed({
            try {
                if (filmesListaPage.isNotEmpty() == true) {
                    focusMoviePoster(0)
                } else {
                    focusSelectedCategory()
                }
            } catch (_: Exception) {
                focusSelectedCategory()
            }
        }, 30L)
    }

    private fun focusSelectedCategory() {
        handler.post {
            if (categoriasLista.isEmpty()) return@post
            // The empty check above is required, because coerceIn(0, -1) throws on an empty list.
            // The clamp handles ultimaCategoria being -1 or past the end after the list shrinks.
            val pos = ultimaCategoria.coerceIn(0, categoriasLista.lastIndex)
            focusMovieCategory(pos)
        }
    }

    // ================= CLIQUE FILME =================
    fun openMovieFromAdapterPosition(position: Int) {
        try {
            abrirPlayer(position)
        } catch (_: Exception) { }
    }

    private fun abrirPlayer(position: Int) {
        // With ultimaCategoria at -1 or out of range, this becomes the empty name and is treated
        // as a normal category.
        val catAtual = categoriasLista.getOrNull(ultimaCategoria) ?: ""

        if (isCategoryBlockedMovie(catAtual)) {

            // Categoria bloqueada: só abre depois do PIN
            pedirPin(catAtual) {
                // Checked again inside the PIN callback, since the page list can change while the
                // PIN is being asked.
                if (position in 0..filmesListaPage.lastIndex) {
                    abrirPlayerInterno(position, catAtual)
                }
            }
            return
        }

        if (position !in 0..filmesListaPage.lastIndex) return
        abrirPlayerInterno(position, catAtual)
    }

    internal fun abrirPlayerInterno(position: Int, catAtual: String) {
        // Checked again here because this is internal and can be reached without the caller's
        // check.
        if (position !in 0..filmesListaPage.lastIndex) return

        lastMoviePosition = position
        val item = filmesListaPage[position]

        // Matched by exact display name. Only this category skips the details screen and opens the
        // player directly.
        val isContinueWatching = (catAtual == "Continuar assistindo")

        // ✅ CONTINUE ASSISTINDO -> abre direto no PlayerActivity
        if (isContinueWatching) {
            startActivity(
                Intent(this, PlayerActivity::class.java).apply {
                    putExtra("title", item.nome ?: "")
                    putExtra("url", item.url ?: "")
                    putExtra("logo", item.logo ?: "")
                    putExtra("isFullScreen", true)
                }
            )
            return
        }

        // ✅ categorias normais -> Detalhes
        // movie_id null vira vazio; enviado também como stream_id
        val movieIdNorm = item.movieId ?: ""

        startActivity(
            Intent(this, MovieDetailsActivity::class.java).apply {
                putExtra("title", item.nome ?: "")
                putExtra("url", item.url ?: "")
                putExtra("logo", item.logo ?: "")
                putExtra("movie_id", movieIdNorm)
                // The same id goes under both keys, and an empty string is sent when movieId is
                // null.
                putExtra("stream_id", movieIdNorm)
                putExtra("movie_pos", position)
                putExtra("category", item.category ?: "")
                // Passa o rating do catálogo só se for maior que zero
                item.tmdb_rating?.let { if (it > 0f) putExtra("rating", it) }
            }
        )
    }

    override fun onBackPressed() {
        // Cancela long press pendente
        cancelarLongPress()
        // Back from the grid returns focus to the selected category. From anywhere else it leaves
        // to home.
        when {
            gridFilmes.hasFocus() -> {
                focusSelectedCategory()
            }
            else -> NavigationHomeHelper.goHome(this)
        }
    }

    fun onAccessRulesChanged() {
        // Recarrega as regras de acesso, limpa caches de categoria e recarrega as categorias
        try { ContentAccessManager.ensureLoaded(this) } catch (_: Throwable) {}

        // The 350ms delay runs the reload after ensureLoaded has returned. Counts and cache are
        // cleared first, so no count or payload from the old rules survives the reload.
        handler.postDelayed({
            try {
                categoryCountMap.clear()
                categoryCountReady.clear()
                // Holds the categoryCache lock while clearing, so this does not interleave with
                // other code that synchronizes on it.
                synchronized(categoryCache) {
                    categoryCache.clear()
                }
                carregarCategoriasDoDb()
            } catch (_: Throwable) {}
        }, 350L)
    }

    // ================= TV GRID RESPONSIVO / SEGURO =================
    private fun tvGridDp(value: Int): Int {
        val d = resources.displayMetrics.density
        return (value * d).toInt()
    }

    // Calcula o número de colunas a partir da largura útil; com fundo de login usa uma coluna a menos.
    private fun calculateResponsiveGridColumns(contentWidthPx: Int): Int {
        val usePlayPanel = ThemeModeResolver.usesLoginBackground(this)

        // Extra right margin is added only when the login background panel is shown.
        val rightSafePx = if (usePlayPanel) tvGridDp(96) else 0
        val bottomSafeFloorPx = tvGridDp(28)

        val effectiveWidthPx = (contentWidthPx + rightSafePx + bottomSafeFloorPx)
            .coerceAtLeast(tvGridDp(520))

        val posterCardWidthPx = tvGridDp(124)
        val spacingPx = tvGridDp(2)

        // Worked example at density 1 with 1000px content: no panel gives (1028 + 2) / 126 = 8 and
        // then 7 columns; with the panel, (1124 + 2) / 126 = 8, then 7, then 6.
        val rawColumns = ((effectiveWidthPx + spacingPx) / (posterCardWidthPx + spacingPx))
            .coerceIn(5, 9)

        val balanced = (rawColumns - 1).coerceIn(4, 8)

        return if (usePlayPanel) (balanced - 1).coerceIn(3, 7) else balanced
    }

    private fun configureCatalogHeaderFocus() {
        // Botões do topo descem o foco para o grid; Home desce para as categorias.
        try {
            val gridId = R.id.gridFilmes
            findViewById<View?>(R.id.btnHome)?.apply {
                nextFocusDownId = R.id.listCategorias
            }
            findViewById<View?>(R.id.btnLiveTop)?.apply {
                nextFocusDownId = gridId
            }
            findViewById<View?>(R.id.btnTV)?.apply {
                nextFocusDownId = gridId
            }
            findViewById<View?>(R.id.btnFilme)?.apply {
                nextFocusDownId = gridId
            }
            findViewById<View?>(R.id.btnSerie)?.apply {
                nextFocusDownId = gridId
            }
            findViewById<View?>(R.id.searchWrap)?.apply {
                nextFocusDownId = gridId
            }
            findViewById<View?>(R.id.inputBuscar)?.apply {
                nextFocusDownId = gridId
            }
        } catch (_: Exception) {
        }
    }

    private fun applyTvGridSpacingFix() {
        // Ajustes de margem, espaçamento e foco da lista de categorias e do grid.
        try {
            findViewById<ViewGroup?>(R.id.catalogContentContainer)?.apply {
                clipChildren = true
                clipToPadding = true
            }
            findViewById<View?>(R.id.headerContainer)?.let { header ->
                val lp = header.layoutParams as? ViewGroup.MarginLayoutParams
                if (lp != null) {
                    lp.marginStart = tvGridDp(8)
                    lp.marginEnd = tvGridDp(8)
                    header.layoutParams = lp
                }
            }

            listCategorias.layoutParams.apply {
                // The category column is wider with the login background, 224dp against 144dp.
                width = tvGridDp(if (ThemeModeResolver.usesLoginBackground(this@MoviesActivity)) 224 else 144)
            }.also { listCategorias.layoutParams = it }

            listCategorias.setDividerHeight(tvGridDp(2))
            listCategorias.setPadding(tvGridDp(4), tvGridDp(4), tvGridDp(4), tvGridDp(4))
            listCategorias.setClipToPadding(true)
            listCategorias.setClipChildren(true)
            listCategorias.overScrollMode = View.OVER_SCROLL_NEVER

            // Lista de categorias focável por D-pad no Android TV.
            listCategorias.isFocusable = true
            // Touch does not take focus, so only D-pad navigation moves the focus highlight.
            listCategorias.isFocusableInTouchMode = false
            listCategorias.itemsCanFocus = true
            listCategorias.choiceMode = ListView.CHOICE_MODE_SINGLE

            gridFilmes.setHorizontalSpacing(tvGridDp(2))
            gridFilmes.setVerticalSpacing(tvGridDp(4))
            gridFilmes.setStretchMode(GridView.NO_STRETCH)
            gridFilmes.setGravity(Gravity.CENTER_HORIZONTAL)
            gridFilmes.setPadding(0, tvGridDp(2), 0, tvGridDp(2))
            gridFilmes.setClipToPadding(true)
            gridFilmes.setClipChildren(true)
            gridFilmes.overScrollMode = View.OVER_SCROLL_NEVER
            gridFilmes.isFocusable = true
            gridFilmes.isFocusableInTouchMode = false
            // Poster cells get focus before the grid itself.
            gridFilmes.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            gridFilmes.choiceMode = GridView.CHOICE_MODE_SINGLE
            gridFilmes.nextFocusLeftId = R.id.listCategorias
            listCategorias.nextFocusRightId = gridFilmes.id
            gridFilmes.isSmoothScrollbarEnabled = true
            gridFilmes.isFastScrollEnabled = false

            // Posted so the first metrics pass runs once the grid has a measured size.
            gridFilmes.post { updateResponsivePosterGridMetrics() }
            gridFilmes.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val newWidth = right - left
                val newHeight = bottom - top
                val oldWidth = oldRight - oldLeft
                val oldHeight = oldBottom - oldTop
                // Only real size changes recompute, because the listener also fires for
                // position-only layout passes.
                if (newWidth != oldWidth || newHeight != oldHeight) {
                    updateResponsivePosterGridMetrics()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun updateResponsivePosterGridMetrics() {
        try {
            val viewportWidth = gridFilmes.width - gridFilmes.paddingLeft - gridFilmes.paddingRight
            val totalGridHeight = gridFilmes.height - gridFilmes.paddingTop - gridFilmes.paddingBottom
            // Skips sizes at or below 420dp wide or 200dp tall, which covers the 0 x 0 grid before
            // the first layout, and skips a size already applied so that layout callbacks do not
            // resize the adapter again.
            if (viewportWidth <= tvGridDp(420) || totalGridHeight <= tvGridDp(200)) return
            if (viewportWidth == lastMovieGridContentWidth && totalGridHeight == lastMovieGridContentHeight) return

            // Stored only after both guards pass, so a rejected small size never counts as
            // applied.
            lastMovieGridContentWidth = viewportWidth
            lastMovieGridContentHeight = totalGridHeight

            val columnSpacingPx = tvGridDp(2)
            val rowSpacingPx = tvGridDp(4)
            val posterTextSpacingPx = tvGridDp(8)
            val minPosterWidthPx = tvGridDp(96)

            // Sempre 4 colunas.
            val desiredColumns = 4
            if (numCols != desiredColumns || gridFilmes.numColumns != desiredColumns) {
                numCols = desiredColumns
                gridFilmes.numColumns = desiredColumns
            }

            // Largura base disponível por coluna
            val baseWidth = viewportWidth - (columnSpacingPx * (desiredColumns - 1))
            // Worked example at density 1 with a 800 x 600 viewport: column (800 - 6) / 4 = 198,
            // row (600 - 4) / 2 = 298, image height 290, ideal width 290 / 1.5 + 4 = 197, image
            // width min(198, 235) = 198, height from width 194 * 1.5 = 291 capped to 290, row
            // height 298.
            val baseColumnWidth = (baseWidth / desiredColumns).coerceAtLeast(minPosterWidthPx)

            // Altura disponível por linha (duas linhas visíveis)
            val baseColumnHeight = ((totalGridHeight - rowSpacingPx) / 2)
                .coerceAtLeast(tvGridDp(128))

            val rawImageHeight = (baseColumnHeight - posterTextSpacingPx)
                .coerceAtLeast(tvGridDp(110))

            // Ratio pôster (2/3 → 1.5)
            val targetImageRatio = 1.5f

            // Largura natural do pôster para a altura disponível
            val idealPosterWidth = ((rawImageHeight / targetImageRatio).toInt() + tvGridDp(4))
                .coerceAtLeast(tvGridDp(96))

            val desiredColumnWidth = baseColumnWidth

            // Trava pelo menor entre: espaço real da coluna ↔ tamanho natural do pôster.
            val imageWidth = desiredColumnWidth
                .coerceAtMost(idealPosterWidth + tvGridDp(38))
                .coerceAtLeast(tvGridDp(96))

            // Recalcula altura REAL do pôster a partir da largura estável (2:3 = 1.5)
            val safeWidthForRatio = (imageWidth - tvGridDp(4)).coerceAtLeast(tvGridDp(92))
            val rawHeightFromWidth = (safeWidthForRatio * targetImageRatio).toInt()

            // Evita crescer verticalmente acima do espaço disponível
            val finalImageHeight = rawHeightFromWidth
                .coerceAtMost(rawImageHeight)
                .coerceAtLeast(tvGridDp(110))

            // Altura TOTAL do item (imagem + espaço + texto)
            val rowHeight = (finalImageHeight + posterTextSpacingPx)
                .coerceAtMost(baseColumnHeight)
                .coerceAtLeast(tvGridDp(128))

            gridFilmes.columnWidth = imageWidth
            gridFilmes.stretchMode = GridView.NO_STRETCH
            gridFilmes.horizontalSpacing = columnSpacingPx
            gridFilmes.verticalSpacing = rowSpacingPx
            gridFilmes.gravity = Gravity.CENTER_HORIZONTAL

            filmesAdapter.setFixedGridMetrics(
                imageWidth,
                rowHeight,
                finalImageHeight
            )
        } catch (_: Exception) {
        }
    }

}
