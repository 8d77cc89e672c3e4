/*
 * Shows a paginated grid of movies for either a selected category or a typed search. Categories
 * are read on a background executor, first from local storage and then again after a remote
 * refresh, and are posted to the main thread, where a preferred one is picked and loaded. Each
 * page is fetched on a second single-thread executor and applied on the main thread. Generation
 * counters discard results from superseded categories or searches, and a loading flag tied to its
 * owning generation allows only one page request at a time. Pages that arrive mid-scroll wait
 * until the grid is idle, and after an append the first visible row is put back if the grid
 * jumped.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.bumptech.glide.Glide
import com.vellenix.plus.AppBackgroundManager
import com.vellenix.plus.R

import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

class MoviesActivity : Activity() {

    private lateinit var spinnerCategorias: Spinner
    private lateinit var gridFilmes: GridView
    private lateinit var btnSearch: ImageView
    private lateinit var logoTop: ImageView

    private var adapterFilmes: MoviesGridAdapter? = null

    private var txtEmptyState: TextView? = null
    private var imgPageLoader: ImageView? = null

    /**
     * Category loading runs on exec and page fetching runs on pageExec, so a slow category refresh
     * never delays a page request; each executor runs its own tasks one after another.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private val pageExec = Executors.newSingleThreadExecutor()
    /**
     * Every background result reaches the UI through this handler, so onDestroy can drop all
     * pending posts and delayed retries with a single removeCallbacksAndMessages call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted callbacks check this flag because they may already be queued or running when the
     * activity is torn down.
     */
    private val destroyedFlag = AtomicBoolean(false)

    /**
     * Acts as the single-page lock: a request proceeds only after a successful
     * compareAndSet(false, true), and it is cleared only through releasePageLoading or
     * reiniciarLista.
     */
    private val loadingPage = AtomicBoolean(false)
    /**
     * Records which generation holds the lock, with -1 meaning no owner. If category A starts
     * generation 3 and the user switches to B, reiniciarLista frees the lock and generation 4
     * takes it. When generation 3's result arrives, releasePageLoading(3) fails its compareAndSet,
     * so B's lock stays held.
     */
    private val loadingOwnerGeneration = AtomicInteger(-1)
    private var gridScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE

    /**
     * Incremented for every new list (category or search) and in onDestroy; page results carrying
     * an older value are dropped.
     */
    private val loadGeneration = AtomicInteger(0)
    /**
     * Incremented on each carregarCategorias call, so results from an earlier or retried category
     * load are ignored.
     */
    private val categoryGeneration = AtomicInteger(0)

    private var categoriaAtual: CatalogCategory? = null
    private var categoriasCache: List<CatalogCategory> = emptyList()
    private var queryAtual: String = ""

    /**
     * Raw offset of the next page, advanced by pageSize for every applied page however many items
     * survive filtering.
     */
    private var currentOffset: Int = 0

    /**
     * Replaced in onCreate by the device-specific size from DevicePerformanceHelper.
     */
    private var pageSize: Int = 48
    /**
     * Set to false once a raw page comes back shorter than pageSize; it is reset only by
     * reiniciarLista.
     */
    private var hasMore = true
    /**
     * Limits first-page retries during catalog indexing to three per list.
     */
    private var emptyRetryCount = 0

    /**
     * True from an append until the scroll anchor is restored; while it is set, onScroll and
     * rememberStableScrollAnchor skip recording positions.
     */
    private var datasetMutationInProgress = false
    /**
     * Holds at most one deferred page application. It runs when the grid goes idle or on onResume,
     * and it is cleared by reiniciarLista, onDestroy and stale results.
     */
    private var pendingPageApply: (() -> Unit)? = null

    /**
     * Adapter position of the first visible cell and its top pixel offset, in the form
     * setSelectionFromTop takes.
     */
    private data class GridAnchor(val position: Int, val top: Int)

    /**
     * Last first-visible position and top offset recorded while the dataset was not changing; used
     * as a fallback when firstVisiblePosition reads 0.
     */
    private var lastStableFirstVisible = 0
    private var lastStableFirstTop = 0

    /**
     * A shown message that contains "carregando" (any case) shows the loader image instead of the
     * text. For example, "Carregando filmes..." shows the loader with empty text, while "Nenhum
     * conteúdo encontrado nesta categoria" shows the text and hides the loader; show=false hides
     * both.
     */
    private fun setEmptyState(message: String?, show: Boolean) {
        val text = message.orEmpty()
        val showLoader = show && text.lowercase(Locale.ROOT).contains("carregando")
        imgPageLoader?.visibility = if (showLoader) View.VISIBLE else View.GONE
        txtEmptyState?.apply {
            this.text = if (showLoader) "" else text
            visibility = if (show && !showLoader) View.VISIBLE else View.GONE
        }
    }

    private fun abrirTela(intent: Intent) {
        if (isFinishing || isDestroyed || destroyedFlag.get()) return
        GuestMode.openOrBlock(this, intent)
    }

    /**
     * Opens a search modal prefilled with the current query. The search button and any keyboard
     * action trim the text and call pesquisar only when something remains, so a blank submit just
     * closes the dialog.
     */
    private fun abrirDialogBusca() {
        if (isFinishing || isDestroyed || destroyedFlag.get()) return

        val view = layoutInflater.inflate(R.layout.mobile_modal_search_premium, null)
        AppAccentManager.applyToView(view)
        val input = view.findViewById<EditText>(R.id.mobile_inputSearchPremium)

        val txtTitle = view.findViewById<TextView?>(R.id.mobile_txtSearchTitle)
        val txtSubtitle = view.findViewById<TextView?>(R.id.mobile_txtSearchSubtitle)
        val btnCancel = view.findViewById<Button>(R.id.mobile_btnSearchCancel)
        val btnClear = view.findViewById<Button>(R.id.mobile_btnSearchClear)
        val btnSearch = view.findViewById<Button>(R.id.mobile_btnSearchDo)
        val modalCard = view.findViewById<View?>(R.id.mobile_searchModalCard)

        txtTitle?.text = "Pesquisar filme"
        txtSubtitle?.text = "Encontre rapidamente pelo nome do filme"

        input.setText(queryAtual)
        input.setSelection(input.text?.length ?: 0)
        // The clear button appears only while a search is active.
        btnClear.visibility = if (queryAtual.isBlank()) View.GONE else View.VISIBLE

        val dialog = AlertDialog.Builder(this, R.style.Mobile_DialogThemePremium)
            .setView(view)
            .setCancelable(true)
            .create()

        fun fecharDialog() {
            try { dialog.dismiss() } catch (_: Exception) {}
        }

        btnCancel.setOnClickListener { fecharDialog() }

        // Clearing drops the search, puts the category label back in place of the "Busca:" label
        // and reloads the current category; with no category selected, nothing reloads.
        btnClear.setOnClickListener {
            input.setText("")
            fecharDialog()
            queryAtual = ""
            atualizarBotaoCategorias(categoriaAtual?.name ?: "Categorias")
            categoriaAtual?.let { carregarFilmes(it) }
        }

        btnSearch.setOnClickListener {
            val texto = input.text?.toString()?.trim().orEmpty()
            fecharDialog()
            if (texto.isNotBlank()) pesquisar(texto)
        }

        // Any editor action submits, and returning true consumes it.
        input.setOnEditorActionListener { _, _, _ ->
            val texto = input.text?.toString()?.trim().orEmpty()
            fecharDialog()
            if (texto.isNotBlank()) pesquisar(texto)
            true
        }

        dialog.show()

        // Width is 92% of the screen, truncated; for example, 1080 px gives 993 px. These window
        // settings are applied after show() on the created dialog window.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // A tap on the full-screen root closes the modal; the empty listener on the card consumes
        // taps so they never reach the root.
        view.setOnClickListener { fecharDialog() }
        modalCard?.setOnClickListener { }

        input.requestFocus()
        // The input has focus and the keyboard is forced visible so the user can type at once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before BaseUrl.apiImage is used for the logo further down.
        BaseUrl.init(this)

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.parseColor("#121212")
        window.navigationBarColor = Color.parseColor("#121212")

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        setContentView(R.layout.mobile_activity_movies)
        AppAccentManager.applyBlackBackground(this, R.id.mobile_rootMovies)

        // Background image failures are swallowed so the screen still opens without it.
        try {
            AppBackgroundManager.loadInto(findViewById<ImageView?>(R.id.mobile_moviesBackground))
        } catch (_: Throwable) {
        }
        try {
            AppBackgroundManager.syncAsync(applicationContext, false)
        } catch (_: Throwable) {
        }

        val root = findViewById<View>(R.id.mobile_rootMovies)
        val bottomMenu = findViewById<View>(R.id.mobile_bottomMenu)

        // Pads the root by the status bar height and makes the bottom menu 72dp plus the
        // navigation bar height, putting the extra inside as bottom padding. For example, at
        // density 2.75 with a 66 px bar, the menu is 198 + 66 = 264 px tall.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, sys.top, 0, 0)

            val lp = bottomMenu.layoutParams
            lp.height = dpToPx(72) + sys.bottom
            bottomMenu.layoutParams = lp
            bottomMenu.setPadding(0, 0, 0, sys.bottom)

            insets
        }

        spinnerCategorias = findViewById(R.id.mobile_spinnerCategorias)
        gridFilmes = findViewById(R.id.mobile_gridFilmes)
        logoTop = findViewById(R.id.mobile_logoTop)
        btnSearch = findViewById(R.id.mobile_btnSearch)

        txtEmptyState = findViewById(R.id.mobile_txtEmptyState)
        imgPageLoader = findViewById(R.id.mobile_imgPageLoader)
        // Loads the loader as an animated GIF through Glide and falls back to a static image
        // resource if that call throws.
        try {
            imgPageLoader?.let {
                Glide.with(this)
                    .asGif()
                    .load(R.drawable.loader)
                    .into(it)
            }
        } catch (_: Exception) {
            imgPageLoader?.setImageResource(R.drawable.loader)
        }
        pageSize = DevicePerformanceHelper.catalogPageSize(this)

        PosterUi.configurePosterGrid(this, gridFilmes)

        // Paginação segura: sem transcript mode, sem cache de scroll e com
        // fricção um pouco menor que a padrão.
        gridFilmes.transcriptMode = AbsListView.TRANSCRIPT_MODE_DISABLED
        gridFilmes.setSmoothScrollbarEnabled(false)
        gridFilmes.isScrollingCacheEnabled = false
        gridFilmes.setFriction(ViewConfiguration.getScrollFriction() * 0.88f)

        // Scroll state drives image pausing, anchor recording and deferred page application.
        gridFilmes.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                gridScrollState = scrollState

                // Enquanto o usuário está arrastando ou lançando o scroll, não
                // executamos nenhuma manutenção de posição. A referência e a
                // aplicação pendente acontecem somente depois que o grid fica
                // realmente idle.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Once idle: resume image loading, record the anchor, then run the deferred
                    // page if there is one. Otherwise it checks whether the list is near its end,
                    // because onScroll may have skipped a trigger while a page was loading.
                    try { Glide.with(this@MoviesActivity).resumeRequests() } catch (_: Throwable) {}
                    rememberStableScrollAnchor()
                    pendingPageApply?.let {
                        pendingPageApply = null
                        mainHandler.post { it.invoke() }
                    } ?: mainHandler.post { carregarSePertoDoFim() }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Only a fling pauses image requests; a finger drag keeps loading posters.
                    try { Glide.with(this@MoviesActivity).pauseRequests() } catch (_: Throwable) {}
                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Records the anchor on each scroll callback unless an append is being restored.
                if (totalItemCount > 0 && !datasetMutationInProgress && firstVisibleItem >= 0) {
                    lastStableFirstVisible = firstVisibleItem
                    lastStableFirstTop = gridFilmes.getChildAt(0)?.top ?: gridFilmes.paddingTop
                }

                if (destroyedFlag.get() || loadingPage.get() || !hasMore || totalItemCount <= 0) return
                // The prefetch threshold is at least 12 cells or two screens of cells. With 48
                // items and 9 visible, the threshold is 18, so the next page starts once the first
                // visible item is at 21 or beyond (21 + 9 >= 30).
                val threshold = maxOf(12, visibleItemCount * 2)
                if (firstVisibleItem + visibleItemCount >= totalItemCount - threshold) {
                    carregarProximaPagina(loadGeneration.get())
                }
            }
        })

        // An empty adapter is attached before any category exists, so the grid and the count
        // checks always have an adapter.
        adapterFilmes = MoviesGridAdapter(this, emptyList())
        gridFilmes.adapter = adapterFilmes

        AuthAssetLoader.loadLogo(this, logoTop, BaseUrl.apiImage("logo.png"), 72)

        btnSearch.setOnClickListener { abrirDialogBusca() }

        configurarMenu()
        marcarMenuSelecionado(R.id.mobile_menuMovies)
        AppAccentManager.styleBottomMenu(this, R.id.mobile_menuMovies)
        AppAccentManager.styleTopActionButtons(this, R.id.mobile_btnSearch)

        // ✅ NÃO abrir spinner automático. Usa seu modal.
        spinnerCategorias.isFocusable = false
        spinnerCategorias.isFocusableInTouchMode = false
        // Consuming every touch keeps the Spinner from opening its own dropdown; only ACTION_UP
        // opens the category modal.
        spinnerCategorias.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                abrirModalCategorias()
            }
            true
        }

        carregarCategorias()
    }

    private fun configurarMenu() {
        com.vellenix.plus.mobile.MobileBottomNav.bind(this, com.vellenix.plus.mobile.MobileBottomNav.Item.NONE)

    }

    private fun marcarMenuSelecionado(menuId: Int) {
        AppAccentManager.styleBottomMenu(this, menuId)
    }

    /**
     * The spinner serves only as a label: its adapter holds a single entry, the text to display.
     */
    private fun atualizarBotaoCategorias(label: String) {
        val adapter = ArrayAdapter(this, R.layout.mobile_item_spinner_categoria, listOf(label))
        adapter.setDropDownViewResource(R.layout.mobile_item_spinner_categoria_dropdown)
        spinnerCategorias.adapter = adapter
    }

    /**
     * Each call starts a new category generation. The local list is published first with
     * selection. After a successful remote fetch, the saved order is re-read from the repository
     * and published, selecting only if the local list was empty; otherwise only the cache is
     * updated. When both lists are empty, the whole load is retried after 1.8 s.
     */
    private fun carregarCategorias() {
        val generation = categoryGeneration.incrementAndGet()
        setEmptyState("Carregando filmes...", true)
        exec.execute {
            val repo = IPTVRepo(this)

            // Drops posts from older generations, after destroy, or with empty lists, so an empty
            // result never replaces the cache.
            fun publicar(categorias: List<CatalogCategory>, selecionar: Boolean) {
                mainHandler.post {
                    if (destroyedFlag.get() || generation != categoryGeneration.get() || categorias.isEmpty()) return@post
                    aplicarCategorias(categorias, selecionar)
                }
            }

            val categoriasLocais = try {
                adicionarCategoriasEspeciais(repo, filtrarCategorias(repo.listMovieCatalogCategories()))
            } catch (_: Exception) {
                emptyList()
            }
            if (categoriasLocais.isNotEmpty()) publicar(categoriasLocais, true)

            // Failures and empty results from the remote fetch both fall through to the retry
            // check below.
            val categoriasRemotas = try { repo.listMovieCategoriesFromXtream() } catch (_: Exception) { emptyList() }
            if (categoriasRemotas.isNotEmpty()) {
                try { repo.saveMovieCategoriesOrder(categoriasRemotas) } catch (_: Exception) {}
                val categoriasOrdenadas = try {
                    adicionarCategoriasEspeciais(repo, filtrarCategorias(repo.listMovieCatalogCategories()))
                } catch (_: Exception) {
                    emptyList()
                }
                if (categoriasOrdenadas.isNotEmpty()) publicar(categoriasOrdenadas, categoriasLocais.isEmpty())
                return@execute
            }

            // Nenhuma categoria disponível ainda: tenta novamente em instantes.
            if (categoriasLocais.isEmpty()) {
                mainHandler.post {
                    if (destroyedFlag.get() || generation != categoryGeneration.get()) return@post
                    setEmptyState("Carregando catálogo de filmes...", true)
                    mainHandler.postDelayed({
                        if (destroyedFlag.get() || generation != categoryGeneration.get()) return@postDelayed
                        carregarCategorias()
                    }, 1_800L)
                }
            }
        }
    }

    /**
     * Trims ids and names, drops blank names, zero totals, blocked names and names containing
     * "demo", "demonstra" or "demost", then keeps the first of any duplicates by id plus lowercase
     * name. For example, ("10", "Ação") and ("10", " AÇÃO ") become a single entry.
     */
    private fun filtrarCategorias(categorias: List<CatalogCategory>): List<CatalogCategory> {
        return categorias
            .map { it.copy(id = it.id.trim(), name = it.name.trim()) }
            .filter { it.name.isNotBlank() && it.total > 0 }
            .filterNot { AdultContentFilter.isBlockedCategory(it.name) }
            .filterNot { name ->
                val raw = name.name.lowercase(Locale.ROOT)
                raw.contains("demo") || raw.contains("demonstra") || raw.contains("demost")
            }
            .distinctBy { "${it.id}|${it.name.lowercase(Locale.ROOT)}" }
    }

    /**
     * Prepends the "__all__" and "__continue__" entries, which carregarProximaPagina routes to
     * dedicated queries. Existing categories with those names are removed so the list has no
     * duplicates. If countMovies fails, the total falls back to the sum of totals, so totals of
     * 120 and 80 give 200.
     */
    private fun adicionarCategoriasEspeciais(
        repo: IPTVRepo,
        categorias: List<CatalogCategory>
    ): List<CatalogCategory> {
        val semEspeciais = categorias.filter {
            !it.name.equals("Todos", ignoreCase = true) &&
                    !it.name.equals("Continuar assistindo", ignoreCase = true)
        }

        val totalTodos = try { repo.countMovies() } catch (_: Exception) { semEspeciais.sumOf { it.total } }
        val totalContinue = try { repo.listContinueWatchingMovies().size } catch (_: Exception) { 0 }

        return buildList {
            add(CatalogCategory("__all__", "Todos", totalTodos, -2))
            add(CatalogCategory("__continue__", "Continuar assistindo", totalContinue, -1))
            addAll(semEspeciais)
        }
    }

    /**
     * The cache is always replaced so the modal shows the newest list; the selection changes only
     * when asked to or when nothing is selected yet.
     */
    private fun aplicarCategorias(categorias: List<CatalogCategory>, selecionar: Boolean) {
        categoriasCache = categorias
        if (!selecionar && categoriaAtual != null) return
        if (categorias.isEmpty()) return
        selecionarCategoriaInicial(categorias)
    }

    private fun selecionarCategoriaInicial(categorias: List<CatalogCategory>) {
        val cat = categorias.firstOrNull { it.name.isNotBlank() } ?: return

        val first = categorias
            .filter { it.name.isNotBlank() }
            .let { filtered ->
                val lower = filtered.map { it.name.lowercase(Locale.ROOT) }
                val idx = lower.indexOf("todos").takeIf { it != -1 }
                    ?: lower.indexOfFirst { it.contains("em alta") }.takeIf { it != -1 }
                    ?: lower.indexOfFirst { it.contains("lanç") || it.contains("lanc") }.takeIf { it != -1 }
                    ?: 0
                filtered.getOrNull(idx) ?: cat
            }

        categoriaAtual = first
        queryAtual = ""
        atualizarBotaoCategorias(first.name)
        carregarFilmes(categoriaAtual)
    }

    /**
     * Opens a full-screen category list. The spinner stays disabled while the list is open so
     * repeated taps cannot stack dialogs, and the dismiss listener re-enables it.
     */
    private fun abrirModalCategorias() {
        if (destroyedFlag.get() || categoriasCache.isEmpty()) return

        spinnerCategorias.isEnabled = false

        val view = layoutInflater.inflate(R.layout.mobile_modal_categorias_premium, null)
        val modalCard = view.findViewById<View?>(R.id.mobile_modalCategoriasCard)
        val listView = view.findViewById<ListView>(R.id.mobile_listCategorias)

        val categorias = categoriasCache.filter { it.name.isNotBlank() }

        listView.adapter = MobileCategoryAdapter(
            this,
            categorias,
            categoriaAtual?.id
        )

        val dialog = AlertDialog.Builder(this, R.style.Mobile_DialogThemePremium)
            .setView(view)
            .setCancelable(true)
            .create()

        dialog.setOnDismissListener {
            if (!destroyedFlag.get()) spinnerCategorias.isEnabled = true
        }


        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // ✅ FORÇA fullscreen com padding zerado
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        view.setOnClickListener { dialog.cancel() }
        modalCard?.setOnClickListener { }

        listView.setOnTouchListener { _, _ ->
            // deixa o ListView consumir scroll e não vazar pro fundo
            false
        }

        listView.setOnItemClickListener { _, _, pos, _ ->
            val cat = categorias.getOrNull(pos) ?: return@setOnItemClickListener
            dialog.dismiss()

            // Reloads only for a different category or to leave an active search; choosing the
            // current category otherwise just closes the list.
            if (cat != categoriaAtual || queryAtual.isNotBlank()) {
                categoriaAtual = cat
                queryAtual = ""
                atualizarBotaoCategorias(cat.name)
                carregarFilmes(categoriaAtual)
            }
        }
    }

    /**
     * Applies the same threshold as onScroll but measures the grid's current children, so a load
     * can start without a scroll event, after an idle transition or after a page lands.
     */
    private fun carregarSePertoDoFim() {
        if (destroyedFlag.get() || loadingPage.get() || !hasMore) return
        val total = adapterFilmes?.count ?: 0
        if (total <= 0) return
        val visible = gridFilmes.childCount.coerceAtLeast(1)
        val first = gridFilmes.firstVisiblePosition
        val threshold = maxOf(12, visible * 2)
        if (first + visible >= total - threshold) {
            carregarProximaPagina(loadGeneration.get())
        }
    }

    /**
     * A blank text falls back to the current category; otherwise the list resets under a new
     * generation and its first search page is requested.
     */
    private fun pesquisar(texto: String) {
        val cleaned = texto.trim()
        if (cleaned.isBlank()) {
            carregarFilmes(categoriaAtual)
            return
        }
        queryAtual = cleaned
        atualizarBotaoCategorias("Busca: $cleaned")
        reiniciarLista()
        carregarProximaPagina(loadGeneration.incrementAndGet())
    }

    /**
     * Ignores null or blank categories; otherwise it clears any search and restarts paging from
     * offset 0 under a new generation.
     */
    private fun carregarFilmes(cat: CatalogCategory?) {
        if (cat == null || cat.name.isBlank()) return
        categoriaAtual = cat
        queryAtual = ""
        reiniciarLista()
        carregarProximaPagina(loadGeneration.incrementAndGet())
    }

    /**
     * Frees the page lock outright so the new generation can start at once. An older request still
     * in flight is later discarded as stale, and its releasePageLoading call does nothing.
     */
    private fun reiniciarLista() {
        hasMore = true
        currentOffset = 0
        emptyRetryCount = 0
        loadingOwnerGeneration.set(-1)
        loadingPage.set(false)
        pendingPageApply = null
        datasetMutationInProgress = false
        lastStableFirstVisible = 0
        lastStableFirstTop = 0

        setEmptyState("Carregando filmes...", true)

        val adapter = adapterFilmes ?: MoviesGridAdapter(this, emptyList()).also {
            adapterFilmes = it
        }
        adapter.clearItems()
        if (gridFilmes.adapter !== adapter) gridFilmes.adapter = adapter
        // Scroll reset errors are ignored, since the list is reloading anyway.
        try { gridFilmes.setSelection(0) } catch (_: Exception) {}
    }

    /**
     * Only one request runs at a time because of the compareAndSet. Category, query and offset are
     * captured before the background hop, so later UI changes cannot alter this request.
     */
    private fun carregarProximaPagina(generation: Int) {
        if (!hasMore || destroyedFlag.get()) return
        if (!loadingPage.compareAndSet(false, true)) return
        loadingOwnerGeneration.set(generation)

        val offset = currentOffset
        val catId = categoriaAtual?.id.orEmpty()
        val catName = categoriaAtual?.name.orEmpty()
        val q = queryAtual

        pageExec.execute {
            val repo = IPTVRepo(this)

            val brutos = try {
                when {
                    q.isNotBlank() -> repo.searchMoviesPaged(q, offset, pageSize)
                    catId == "__all__" -> repo.listAllMoviesPaged(offset, pageSize)
                    // The continue-watching source is sliced in memory: with offset 48 and page
                    // size 48, this yields items 48 to 95 of the full list.
                    catId == "__continue__" -> repo.listContinueWatchingMovies().drop(offset).take(pageSize)
                    else -> repo.listMoviesByCategoryPaged(catId, catName, offset, pageSize)
                }
            } catch (_: Exception) {
                null
            }

            // A null result means the fetch threw; an error message appears only for the first
            // page of the current list, and the lock is released either way.
            if (brutos == null) {
                mainHandler.post {
                    if (!destroyedFlag.get() && generation == loadGeneration.get() && offset == 0) {
                        setEmptyState("Não foi possível carregar os filmes", true)
                    }
                    releasePageLoading(generation)
                }
                return@execute
            }

            // If the adult filter throws, the unfiltered page is used.
            val filtrados = try { AdultContentFilter.filterMovies(brutos) } catch (_: Exception) { brutos }

            mainHandler.post {
                aplicarPaginaFilmes(generation, offset, brutos, filtrados, q)
            }
        }
    }

    /**
     * Reads the current first position and top. When the grid momentarily reports 0 while a stable
     * position beyond 1 was recorded, the stored pair is returned. For example, a read of 0 with
     * 24 stored gives (24, storedTop); any other reading replaces the stored pair.
     */
    private fun captureReliableScrollAnchor(): GridAnchor {
        val first = try { gridFilmes.firstVisiblePosition } catch (_: Exception) { -1 }
        val top = try { gridFilmes.getChildAt(0)?.top ?: gridFilmes.paddingTop } catch (_: Exception) { lastStableFirstTop }

        // firstVisiblePosition pode vir 0 momentaneamente; nesse caso a última
        // referência estável é reaproveitada. Uma posição real substitui a referência.
        return if (first <= 0 && lastStableFirstVisible > 1) {
            GridAnchor(lastStableFirstVisible, lastStableFirstTop)
        } else {
            val position = first.coerceAtLeast(0)
            if (position >= 0) {
                lastStableFirstVisible = position
                lastStableFirstTop = top
            }
            GridAnchor(position, top)
        }
    }

    /**
     * Called when the grid goes idle; skipped while an append is restoring position or before the
     * grid exists.
     */
    private fun rememberStableScrollAnchor() {
        if (datasetMutationInProgress || !::gridFilmes.isInitialized) return
        val first = gridFilmes.firstVisiblePosition
        if (first < 0 || gridFilmes.childCount <= 0) return
        lastStableFirstVisible = first
        lastStableFirstTop = gridFilmes.getChildAt(0)?.top ?: gridFilmes.paddingTop
    }

    /**
     * Restores in two steps and calls done on every path, always clearing
     * datasetMutationInProgress first. After a post, it repositions only if the first visible cell
     * drifted by more than one row. With 3 columns and anchor 30, a read of 27 is left alone but a
     * read of 0 jumps back to 30. On the next animation frame, it repositions again if the grid
     * fell back into the first row.
     */
    private fun restoreScrollAnchorAfterAppend(anchor: GridAnchor, generation: Int, done: () -> Unit) {
        if (anchor.position <= 0 || destroyedFlag.get() || generation != loadGeneration.get()) {
            datasetMutationInProgress = false
            done()
            return
        }

        val columns = try { gridFilmes.numColumns.coerceAtLeast(1) } catch (_: Exception) { 1 }

        fun restore() {
            if (destroyedFlag.get() || generation != loadGeneration.get()) {
                datasetMutationInProgress = false
                done()
                return
            }

            val currentFirst = gridFilmes.firstVisiblePosition
            if (currentFirst < 0 || kotlin.math.abs(currentFirst - anchor.position) > columns) {
                try { gridFilmes.setSelectionFromTop(anchor.position, anchor.top) } catch (_: Exception) {}
            }

            gridFilmes.postOnAnimation {
                if (destroyedFlag.get() || generation != loadGeneration.get()) {
                    datasetMutationInProgress = false
                    done()
                    return@postOnAnimation
                }

                val afterFirst = gridFilmes.firstVisiblePosition
                if (anchor.position > columns && (afterFirst < 0 || afterFirst <= columns)) {
                    try { gridFilmes.setSelectionFromTop(anchor.position, anchor.top) } catch (_: Exception) {}
                }

                lastStableFirstVisible = anchor.position
                lastStableFirstTop = anchor.top
                datasetMutationInProgress = false
                done()
            }
        }

        gridFilmes.post { restore() }
    }

    /**
     * Releases the lock only for the generation that owns it, so stale results cannot free a newer
     * request's lock.
     */
    private fun releasePageLoading(generation: Int) {
        if (loadingOwnerGeneration.compareAndSet(generation, -1)) {
            loadingPage.set(false)
        }
    }

    /**
     * Applies one page on the main thread. Stale results are dropped, an empty first page while
     * indexing is retried, pages that arrive mid-scroll are deferred, and the rest are appended,
     * followed by empty-state handling and prefetch of the next page.
     */
    private fun aplicarPaginaFilmes(
        generation: Int,
        offset: Int,
        brutos: List<MovieItem>,
        novos: List<MovieItem>,
        q: String
    ) {
        if (destroyedFlag.get() || generation != loadGeneration.get()) {
            if (loadingOwnerGeneration.get() == generation) pendingPageApply = null
            releasePageLoading(generation)
            return
        }

        // Catálogo ainda em indexação: tenta novamente algumas vezes antes de
        // mostrar o estado vazio.
        if (offset == 0 && brutos.isEmpty() && isCatalogStillIndexing() && emptyRetryCount < 3) {
            emptyRetryCount += 1
            releasePageLoading(generation)
            setEmptyState("Carregando catálogo de filmes...", true)
            mainHandler.postDelayed({
                if (!destroyedFlag.get() && generation == loadGeneration.get()) {
                    carregarProximaPagina(generation)
                }
            }, 1_400L)
            return
        }

        // A deferred page keeps the lock, so no other page starts until it is applied; first pages
        // always apply at once because they follow a reset.
        if (offset > 0 && gridScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            pendingPageApply = { aplicarPaginaFilmes(generation, offset, brutos, novos, q) }
            return
        }

        val adapter = adapterFilmes ?: run {
            releasePageLoading(generation)
            return
        }
        val countBefore = adapter.count
        val anchorBefore = if (offset > 0) captureReliableScrollAnchor() else GridAnchor(0, gridFilmes.paddingTop)

        // The offset advances by the raw page size. From offset 96 with size 48, the next offset
        // is 144, and a raw page of 30 items sets hasMore to false.
        currentOffset = offset + pageSize
        if (brutos.size < pageSize) hasMore = false

        // Position restoring is needed only when appending a later page to a grid scrolled past
        // the top.
        datasetMutationInProgress = offset > 0 && anchorBefore.position > 0
        adapter.appendItems(novos)
        val countAfter = adapter.count

        fun finish() {
            if (destroyedFlag.get() || generation != loadGeneration.get()) {
                releasePageLoading(generation)
                return
            }
            // Shows the message only when nothing is displayed and no pages remain; otherwise this
            // call hides both the message and the loader.
            setEmptyState(
                if (q.isNotBlank()) {
                    "Nenhum filme encontrado para esta busca"
                } else {
                    "Nenhum conteúdo encontrado nesta categoria"
                },
                show = (countAfter == 0 && !hasMore)
            )
            releasePageLoading(generation)

            // Página inteira descartada pelo filtro: busca a próxima direto;
            // caso contrário, verifica se a lista já está perto do fim.
            if (hasMore && brutos.isNotEmpty() && countAfter == countBefore) {
                carregarProximaPagina(generation)
            } else if (hasMore) {
                mainHandler.post { carregarSePertoDoFim() }
            }
        }

        if (datasetMutationInProgress) {
            restoreScrollAnchorAfterAppend(anchorBefore, generation, ::finish)
        } else {
            finish()
        }
    }

    /**
     * Treated as still indexing while "download_running" is true or "cache_pronto" is not yet true
     * in the "iptv" preferences.
     */
    private fun isCatalogStillIndexing(): Boolean {
        val prefs = mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
        return prefs.getBoolean("download_running", false) || !prefs.getBoolean("cache_pronto", false)
    }

    /**
     * Reads the stored MAC, keeps only hex digits and uppercases them, so "aa:bb:cc:11:22:33"
     * becomes "AABBCC112233". It posts that to the login URL on a raw thread, and only a response
     * with status "ok" passes "vencimento" (default 0) to VencimentoHelper on the UI thread. Every
     * failure is ignored silently.
     */
    private fun verificarVencimento() {
        val mac = try {
            UserDB(this).get()?.get("mac") ?: ""
        } catch (_: Exception) {
            ""
        }
        if (mac.isBlank()) return

        val macSemDoisPontos = mac.replace(Regex("[^A-Fa-f0-9]"), "").uppercase(Locale.ROOT)

        Thread {
            try {
                val body = FormBody.Builder()
                    .add("mac", macSemDoisPontos)
                    .build()

                val request = Request.Builder()
                    .url(BaseUrl.login())
                    .post(body)
                    .build()

                val resp = AppHttp.client.newCall(request).execute()
                val respBody = resp.body?.string().orEmpty()
                // The body is read into a string before the response is closed.
                resp.close()

                val json = JSONObject(respBody)

                if (json.optString("status") != "ok") return@Thread

                val vencimento = json.optLong("vencimento", 0)

                runOnUiThread {
                    if (destroyedFlag.get() || isFinishing || isDestroyed) return@runOnUiThread
                    VencimentoHelper.verificar(this, vencimento)
                }

            } catch (_: Exception) {
            }

        }.start()
    }

    /**
     * The result is truncated; for example, 72dp at density 2.625 gives 189 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Treats the grid as idle and runs any page deferred before the pause, so paging cannot stay
     * blocked on the held lock. It also reloads the background and re-runs the expiry check for
     * non-guests.
     */
    override fun onResume() {
        super.onResume()
        gridScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
        pendingPageApply?.let {
            pendingPageApply = null
            mainHandler.post { it.invoke() }
        }
        try {
            AppBackgroundManager.loadInto(findViewById<ImageView?>(R.id.mobile_moviesBackground))
        } catch (_: Throwable) {
        }
        try { Glide.with(this).resumeRequests() } catch (_: Throwable) {}
        if (!GuestMode.isGuest(this)) verificarVencimento()
    }

    override fun onPause() {
        try { Glide.with(this).pauseRequests() } catch (_: Throwable) {}
        super.onPause()
    }

    /**
     * The flag and both generations change first, so any result already in flight is treated as
     * stale. Clearing the handler drops pending retries, and shutdownNow stops both executors from
     * taking further tasks.
     */
    override fun onDestroy() {
        destroyedFlag.set(true)
        loadGeneration.incrementAndGet()
        categoryGeneration.incrementAndGet()
        mainHandler.removeCallbacksAndMessages(null)
        pendingPageApply = null
        try { gridFilmes.adapter = null } catch (_: Exception) {}
        try { Glide.with(this).clear(logoTop) } catch (_: Exception) {}
        try { exec.shutdownNow() } catch (_: Exception) {}
        try { pageExec.shutdownNow() } catch (_: Exception) {}
        super.onDestroy()
    }
}
