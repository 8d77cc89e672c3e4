package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap

class MoviesActivity : LocalizedActivity() {

    private lateinit var listCategorias: ListView
    private lateinit var gridFilmes: GridView
    private lateinit var txtBuscarHint: TextView

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var categoriasAdapter: CategoriasAdapter
    private lateinit var filmesAdapter: MoviePosterAdapter
    private var filmesListaAll: List<MovieItem> = emptyList()
    val filmesListaPage: MutableList<MovieItem> = mutableListOf()
    private var adultEnabledSeen: Boolean? = null

    private val categoriasLista = ArrayList<String>()

    private val categoryCountMap = LinkedHashMap<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()
    private val categoryPreloading = HashSet<String>()
    private var ultimaCategoria = -1

    private var pendingCategoria: String? = null
    private var pendingCategoriaPos = 0
    private var currentSelectedCategory: String? = null
    private var lastCategoryFocusPosition = 0

    // Contagem preparada de uma categoria
    private data class CategoryPayload(
        val count: Int
    )

    // Cache de categorias liberadas no PIN.
    // Fica em memória e é LIMPO no onResume(), onPause() e onDestroy().
    private var unlockedCats = HashSet<String>()


    private fun isAdultSessionUnlocked(): Boolean = false

    private fun setAdultSessionUnlocked(unlocked: Boolean) {
    }

    private fun preloadNextCategories(currentCat: String) {
    }

    private val categoriaHoverHandler = Handler(Looper.getMainLooper())
    private var categoriaHoverRunnable: Runnable? = null

    private var movieFocusMoveInProgress: Boolean = false
    private var moviePendingFocusPosition: Int = -1
    private var movieFocusRequestToken: Int = 0
    private var lastMoviePosition: Int = -1

    // Cache de categorias visualmente preparadas (contagem por categoria)
    private val categoryCache = LinkedHashMap<String, CategoryPayload>()

    // ===== Relógio (status bar) =====
    private val clockHandler = Handler(Looper.getMainLooper())

    // ===== Busca =====
    private val buscaHandler = Handler(Looper.getMainLooper())

    // ===== Long press manual =====
    private val longPressHandler = Handler(Looper.getMainLooper())

    override fun onResume() {
        super.onResume()
        clearMovieGridContainerFocusArtifacts()
        try {
            filmesAdapter.clearVisibleFocusVisuals()
        } catch (_: Exception) {
        }

        // Recarrega as categorias se o conteúdo adulto foi ligado/desligado fora desta tela.
        val adultNow = AdultContentManager.isEnabled(this)
        // Null before the first resume, so the first visit never counts as a change. Example: seen
        // false, now true means the categories reload.
        val adultChangedWhileInSettings = adultEnabledSeen != null && adultEnabledSeen != adultNow
        adultEnabledSeen = adultNow

        RemoteMessageManager.checkAndShow(this)
        ContentAccessManager.warm(this)

        // Desbloqueios são temporários e só duram enquanto a tela de filmes está aberta.
        unlockedCats.clear()
        // Redraws the rows after the unlocks are cleared.
        categoriasAdapter.notifyDataSetChanged()
        if (adultChangedWhileInSettings) {
            carregarCategoriasDoDb()
            // A reload rebuilds the categories, so the old movie focus is not restored.
            return
        }

        // Se a categoria selecionada está bloqueada, não restaura seus filmes.
        val selectedCat = categoriasLista.getOrNull(ultimaCategoria)
        // With ultimaCategoria at -1, getOrNull gives null and the empty string is checked.
        if (isCategoryBlockedMovie(selectedCat.orEmpty())) {
            resetMoviePaging()
            filmesAdapter.setContinueWatchingMode(false)
            filmesAdapter.setItems(emptyList())
            txtBuscarHint.text = getTopHintText()
        }

        // Restaura o foco no último filme da grade.
        if (lastMoviePosition >= 0 && filmesListaPage.isNotEmpty()) {
            // Posted so it runs after onResume returns. The grid's visible range is read then.
            handler.postDelayed({
                try {
                    focusMoviePoster(lastMoviePosition)
                    val first = gridFilmes.firstVisiblePosition
                    // Example: first 12 and 8 children give last 19. With no children last is
                    // first - 1, and 0 is used for a negative value.
                    val last = first + gridFilmes.childCount - 1
                    filmesAdapter.preloadVisibleWindow(first.coerceAtLeast(0), last.coerceAtLeast(0))
                } catch (_: Exception) {
                }
            }, 40)
        } else {
            updateGridStatus()
        }
    }

    override fun onPause() {
        try {
            filmesAdapter.clearVisibleFocusVisuals()
        } catch (_: Exception) {
        }
        // The new token value differs from any token taken before the pause.
        movieFocusRequestToken++
        movieFocusMoveInProgress = false
        moviePendingFocusPosition = -1
        super.onPause()

        // Garante bloqueio novamente ao sair da tela.
        unlockedCats.clear()
        categoriasAdapter.notifyDataSetChanged()
    }

    private fun agendarCarregamentoCategoria(pos: Int) {
        val cat = categoriasLista.getOrNull(pos) ?: return

        // This handler only carries hover loads, so clearing it cancels just the earlier pending
        // category.
        categoriaHoverHandler.removeCallbacksAndMessages(null)
        pendingCategoria = cat
        pendingCategoriaPos = pos
        currentSelectedCategory = cat
        categoriaHoverRunnable = Runnable {
            val p = pendingCategoria ?: return@Runnable
            val posAtual = pendingCategoriaPos
            // Checked again when the runnable runs, because the list or the focused category may
            // have changed during the 20 ms wait.
            if (posAtual < 0 || posAtual >= categoriasLista.size) return@Runnable
            if (categoriasLista[posAtual] != p) return@Runnable
            if (currentSelectedCategory != p) return@Runnable
            if (isCategoryBlockedMovie(p)) {
                // Unlike the onResume path, this also drops the full list, not just the visible
                // page.
                filmesListaAll = emptyList()
                resetMoviePaging()
                filmesAdapter.setContinueWatchingMode(false)
                filmesAdapter.setItems(emptyList())
                txtBuscarHint.text = getTopHintText()
                return@Runnable
            }
            selecionarCategoria(posAtual, false)
        }

        // While the user scrolls quickly, each new row cancels the previous post, so only the row
        // left focused for 20 ms loads.
        categoriaHoverHandler.postDelayed(categoriaHoverRunnable!!, 20)
    }

private fun aplicarFundoApi() {
        try {
            
            val bgFundo = findViewById<ImageView>(R.id.bgFundo)
            bgFundo.visibility = View.VISIBLE
            bgFundo.alpha = 1f
            bgFundo.scaleType = ImageView.ScaleType.CENTER_CROP
            AppBackgroundManager.loadInto(bgFundo)
        } catch (_: Exception) {
            // If the setup above threw, this still tries to load the image without it.
            try {
                AppBackgroundManager.loadInto(findViewById<ImageView>(R.id.bgFundo))
            } catch (_: Exception) {
            }
        }
    }

    override fun onDestroy() {
        clockHandler.removeCallbacksAndMessages(null)
        buscaHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        longPressHandler.removeCallbacksAndMessages(null)
        categoriaHoverHandler.removeCallbacksAndMessages(null)
        unlockedCats.clear()
        // Each shutdown is wrapped so one failure does not skip the rest of the cleanup.
        try { ioExecutor.shutdownNow() } catch (_: Exception) {}
        try { metadataExecutor.shutdownNow() } catch (_: Exception) {}
        // Takes the map's monitor before clearing it.
        synchronized(categoryCache) { categoryCache.clear() }
        categoryPreloading.clear()
        categoryCountReady.clear()
        try { filmesAdapter.clearAll(); filmesAdapter.shutdown() } catch (_: Exception) {}
        // Called last, after all the handlers and caches are emptied.
        super.onDestroy()
    }


    inner class CategoriasAdapter : BaseAdapter() {

        override fun getCount(): Int = categoriasLista.size
        override fun getItem(position: Int): String = categoriasLista[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are reused, so every listener and flag below is set again on each bind for the
            // current position.
            val row = convertView ?: layoutInflater.inflate(R.layout.item_list_tv, parent, false)
            // Falls back to the row itself when the layout root is the TextView.
            val tvTitle = row.findViewById<TextView?>(R.id.textItem) ?: (row as? TextView)
            val tvCount = row.findViewById<TextView?>(R.id.textCount)
            if (ThemeModeResolver.usesLoginBackground(this@MoviesActivity)) {
                row.setPadding(tvGridDp(8), 0, tvGridDp(6), 0)
            }

            val cat = categoriasLista.getOrNull(position).orEmpty()
            tvTitle?.text = categoryDisplayName(cat)
            val usesWideBackgrounds = ThemeModeResolver.usesLoginBackground(this@MoviesActivity)
            tvTitle?.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (usesWideBackgrounds) 14f else 15f)
            tvTitle?.setSingleLine(!usesWideBackgrounds)
            tvTitle?.maxLines = if (usesWideBackgrounds) 2 else 1
            tvTitle?.ellipsize = if (usesWideBackgrounds) TextUtils.TruncateAt.END else TextUtils.TruncateAt.MARQUEE
            // -1 repeats the marquee forever. A marquee only runs while the view is selected.
            tvTitle?.marqueeRepeatLimit = if (usesWideBackgrounds) 0 else -1
            tvTitle?.setHorizontallyScrolling(!usesWideBackgrounds)
            tvTitle?.isSelected = row.hasFocus()

            // Só mostra a contagem depois que ela estiver pronta.
            // Antes disso fica vazio para não exibir número provisório.
            if (shouldShowCategoryCount(cat) && categoryCountReady[cat] == true) {
                tvCount?.visibility = View.VISIBLE
                tvCount?.text = (categoryCountMap[cat] ?: 0).toString()
                tvCount?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            } else {
                tvCount?.text = ""
                tvCount?.visibility = View.GONE
            }

            row.isFocusable = true
            // False keeps a touch from moving focus onto the row.
            row.isFocusableInTouchMode = false
            row.isClickable = true
            row.isLongClickable = false

            row.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    lastCategoryFocusPosition = position
                    ultimaCategoria = position
                    currentSelectedCategory = cat
                }
                row.background = buildCategoryBackground(hasFocus)
                tvTitle?.isSelected = hasFocus
                if (hasFocus) {
                    // Posted so the refresh runs after this focus change has finished.
                    handler.post { refreshCategoryFocusRows() }
                }
            }

            row.setOnKeyListener { _, keyCode, event ->
                handleMovieCategoryKey(position, keyCode, event)
            }

            row.setOnClickListener {
                // Goes through the ListView so its item click listener receives the click.
                listCategorias.performItemClick(row, position, getItemId(position))
            }

            // A reused row that already has focus gets no focus-change callback, so its state is
            // set here.
            if (row.hasFocus()) {
                lastCategoryFocusPosition = position
                ultimaCategoria = position
                currentSelectedCategory = cat
            }
            row.background = buildCategoryBackground(row.hasFocus())
            tvTitle?.isSelected = row.hasFocus()
            return row
        }
    }

}
