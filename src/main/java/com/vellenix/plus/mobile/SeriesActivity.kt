/*
 * Shows the series catalog as a paged poster grid with a category picker and a name search.
 * Categories load on a single background executor, and the chosen category or search term then
 * drives page loads on a second executor, whose results are applied on the main thread. An
 * AtomicBoolean lock tagged with a generation number keeps one page request in flight at a time.
 * Generation counters let results from an older category, search or a destroyed screen be dropped.
 * Pages that land during a scroll are deferred until the grid is idle, and appends restore the
 * scroll anchor so the grid does not jump.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.AlertDialog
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

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

class SeriesActivity : Activity() {

    /**
     * Scroll anchor: the adapter position of the first visible cell and the pixel top of that
     * cell's view, used with setSelectionFromTop.
     */
    private data class GridAnchor(val position: Int, val top: Int)

    private lateinit var spinnerCategorias: Spinner
    private lateinit var gridSeries: GridView

    private lateinit var btnSearch: ImageView

    private lateinit var txtEmptyState: TextView

    private lateinit var imgPageLoader: ImageView

    private lateinit var homeLogo: ImageView
    private var adapterSeries: SeriesGridAdapter? = null

    /**
     * Category loads and page loads use separate single-thread executors, so a slow category
     * refresh never delays a page, and pages run strictly one after another.
     */
    private val metadataExec = Executors.newSingleThreadExecutor()
    private val pageExec = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set first in onDestroy; posted callbacks and retries check it before touching views.
     */
    private var destroyed = false

    /**
     * Page lock: loadingPage is taken with compareAndSet, and loadingOwnerGeneration records which
     * generation holds it, so only that generation can release it (see releasePageLoading).
     */
    private val loadingPage = AtomicBoolean(false)
    private val loadingOwnerGeneration = AtomicInteger(-1)
    /**
     * Incremented for every new list (category change, search, destroy); a page result whose
     * generation no longer matches is discarded.
     */
    private val loadGeneration = AtomicInteger(0)
    /**
     * Incremented for each carregarCategorias call and on destroy, so only the newest category
     * request applies its results.
     */
    private val categoryGeneration = AtomicInteger(0)

    /**
     * A page application deferred while the grid scrolls; it is run when scrolling goes idle or on
     * onResume.
     */
    private var pendingPageApply: (() -> Unit)? = null

    /**
     * Offset into the raw (unfiltered) result set, so filtered-out items do not shift later pages.
     */
    private var currentOffset = 0
    /**
     * Replaced in onCreate by DevicePerformanceHelper.catalogPageSize; 48 only applies before
     * that.
     */
    private var pageSize = 48
    private var hasMore = true
    private var categoriasCache: List<CatalogCategory> = emptyList()
    private var categoriaAtual: CatalogCategory? = null
    private var queryAtual: String = ""

    /**
     * Tracked so aplicarPaginaSeries can postpone appends until the grid is idle.
     */
    private var gridScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
    /**
     * Number of times an empty first page has been retried while the catalog is still indexing;
     * capped at 3.
     */
    private var emptyRetryCount = 0
    /**
     * True while an append is being applied and the anchor restored; onScroll and
     * rememberStableScrollAnchor stop recording anchors then, because the grid may report
     * transient positions.
     */
    private var datasetMutationInProgress = false
    /**
     * Last trusted scroll anchor, kept for when the grid briefly reports position 0 during a
     * dataset change.
     */
    private var lastStableFirstVisible = 0
    private var lastStableFirstTop = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BaseUrl.init(this)

        // Guests are sent to the premium lock and the activity returns before any view is
        // assigned, so later code that touches lateinit views guards with isInitialized or try.
        if (GuestMode.isGuest(this)) {
            GuestMode.showPremiumLocked(this, true)
            return
        }

        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.parseColor("#121212")
        window.navigationBarColor = Color.parseColor("#121212")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        setContentView(R.layout.mobile_activity_series)
        AppAccentManager.applyBlackBackground(this, R.id.mobile_rootSeries)
        runCatching { AppBackgroundManager.loadInto(findViewById(R.id.mobile_seriesBackground)) }
        runCatching { AppBackgroundManager.syncAsync(applicationContext, false) }

        val root = findViewById<View>(R.id.mobile_rootSeries)
        val bottomMenu = findViewById<View>(R.id.mobile_bottomMenu)

        // Pads the root below the status bar and grows the bottom menu from 72dp by the navigation
        // bar height, padding its content above it. For example, a 48px nav bar at density 2.75
        // gives 198 + 48 = 246px.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, systemBars.top, 0, 0)
            val params = bottomMenu.layoutParams
            params.height = dpToPx(72) + systemBars.bottom
            bottomMenu.layoutParams = params
            bottomMenu.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }

        spinnerCategorias = findViewById(R.id.mobile_spinnerCategorias)
        gridSeries = findViewById(R.id.mobile_gridSeries)
        // Falls back to a second logo id when the layout has no mobile_homeLogo view.
        homeLogo = findViewById<ImageView>(R.id.mobile_homeLogo) ?: findViewById(R.id.mobile_logoTop)
        btnSearch = findViewById(R.id.mobile_btnSearch)

        txtEmptyState = findViewById(R.id.mobile_txtEmptyState)
        imgPageLoader = findViewById(R.id.mobile_imgPageLoader)
        try {
            Glide.with(this)
                .asGif()
                .load(R.drawable.loader)
                .into(imgPageLoader)
        } catch (_: Exception) {
            imgPageLoader.setImageResource(R.drawable.loader)
        }

        pageSize = DevicePerformanceHelper.catalogPageSize(this)
        PosterUi.configurePosterGrid(this, gridSeries)

        // Transcript mode is disabled so appending items never auto-scrolls the grid to the
        // bottom. The smooth scrollbar and scrolling cache are turned off, and friction is scaled
        // to 0.88 of the system value so flings travel farther.
        gridSeries.transcriptMode = AbsListView.TRANSCRIPT_MODE_DISABLED
        gridSeries.isSmoothScrollbarEnabled = false
        gridSeries.isScrollingCacheEnabled = false
        gridSeries.setFriction(ViewConfiguration.getScrollFriction() * 0.88f)

        // Glide image loads pause during a fling and resume when idle. Idle is also when a
        // deferred page is applied or, if none is waiting, when the near-end check runs.
        gridSeries.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                gridScrollState = scrollState
                when (scrollState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> {
                        runCatching { Glide.with(this@SeriesActivity).resumeRequests() }
                        rememberStableScrollAnchor()
                        // The pending action is cleared before posting so it cannot run twice if
                        // idle fires again before the post executes.
                        val action = pendingPageApply
                        if (action != null) {
                            pendingPageApply = null
                            mainHandler.post { action.invoke() }
                        } else {
                            mainHandler.post { carregarSePertoDoFim() }
                        }
                    }
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING -> {
                        runCatching { Glide.with(this@SeriesActivity).pauseRequests() }
                    }
                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Records the anchor on every scroll, except while an append is being applied.
                if (
                    totalItemCount > 0 &&
                    !datasetMutationInProgress &&
                    firstVisibleItem >= 0
                ) {
                    lastStableFirstVisible = firstVisibleItem
                    lastStableFirstTop = gridSeries.getChildAt(0)?.top ?: gridSeries.paddingTop
                }

                // Near-end check. Example: 9 visible items give a threshold of max(18, 12) = 18;
                // with firstVisibleItem 30 and 48 items, 30 + 9 >= 48 - 18, so the next page is
                // requested under the current generation.
                if (destroyed || loadingPage.get() || !hasMore || totalItemCount <= 0) return
                val threshold = (visibleItemCount * 2).coerceAtLeast(12)
                val pertoDoFim = firstVisibleItem + visibleItemCount >= totalItemCount - threshold
                if (pertoDoFim) carregarProximaPagina(loadGeneration.get())
            }
        })

        // Starts with an empty adapter; reiniciarLista clears it and appendItems fills it page by
        // page.
        adapterSeries = SeriesGridAdapter(this, emptyList()).also { gridSeries.adapter = it }

        AuthAssetLoader.loadLogo(
            this,
            homeLogo,
            BaseUrl.apiImage("logo.png"),
            72
        )

        btnSearch.setOnClickListener {
            abrirDialogBusca()
        }

        configurarMenu()
        marcarMenuSelecionado(R.id.mobile_menuSeries)
        AppAccentManager.styleBottomMenu(this, R.id.mobile_menuSeries)
        AppAccentManager.styleTopActionButtons(this, R.id.mobile_btnSearch)

        spinnerCategorias.isFocusable = false
        spinnerCategorias.isFocusableInTouchMode = false

        // Consuming every touch keeps the spinner's own dropdown from opening; the release opens
        // the custom category modal instead, so the spinner only shows a single label.
        spinnerCategorias.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) abrirModalCategorias()
            true
        }

        // Category loading selects a default category, which triggers the first page load.
        carregarCategorias()
    }

    // ==================== helper exclusivo de Series ====================

    private fun setEmptyState(message: String, visible: Boolean) {
        // A message containing "carregando" (any case), when visible, shows the animated loader
        // and hides the text. Any other visible message shows the text without the loader. For
        // example, "Carregando séries..." shows only the loader, while "Não foi possível carregar
        // as séries" shows only the text.
        val normalized = message.lowercase()
        val isLoading = visible && normalized.contains("carregando")

        if (::imgPageLoader.isInitialized) {
            imgPageLoader.visibility = if (isLoading) View.VISIBLE else View.GONE
        }

        if (!::txtEmptyState.isInitialized) return

        txtEmptyState.text = if (isLoading) "" else message
        txtEmptyState.visibility = if (visible && !isLoading) View.VISIBLE else View.GONE
    }

    private fun abrirTela(intent: Intent) {
        // Refuses to navigate once the activity is destroyed or finishing; GuestMode decides
        // whether the intent opens.
        if (destroyed || isFinishing || isDestroyed) return
        GuestMode.openOrBlock(this, intent)
    }

    // ==================== busca ====================

    private fun abrirDialogBusca() {
        // Builds the search modal, prefilled with the current query. The clear button appears only
        // when a query exists.
        if (destroyed || isFinishing || isDestroyed) return

        val view = layoutInflater.inflate(R.layout.mobile_modal_search_premium, null)
        AppAccentManager.applyToView(view)

        val input = view.findViewById<EditText>(R.id.mobile_inputSearchPremium)
        val txtTitle = view.findViewById<TextView>(R.id.mobile_txtSearchTitle)
        val txtSubtitle = view.findViewById<TextView>(R.id.mobile_txtSearchSubtitle)
        val btnCancel = view.findViewById<Button>(R.id.mobile_btnSearchCancel)
        val btnClear = view.findViewById<Button>(R.id.mobile_btnSearchClear)
        val btnSearchAction = view.findViewById<Button>(R.id.mobile_btnSearchDo)
        val searchCard = view.findViewById<View>(R.id.mobile_searchModalCard)

        txtTitle.text = "Pesquisar série"
        txtSubtitle.text = "Encontre rapidamente pelo nome da série"

        input.setText(queryAtual)
        input.setSelection(input.text?.length ?: 0)
        btnClear.visibility = if (queryAtual.isBlank()) View.GONE else View.VISIBLE

        val dialog = AlertDialog.Builder(this, R.style.Mobile_DialogThemePremium)
            .setView(view)
            .setCancelable(true)
            .create()

        // Dismiss is wrapped because the dialog may already be gone when a listener fires.
        fun fecharDialog() {
            try { dialog.dismiss() } catch (_: Exception) {}
        }

        btnCancel.setOnClickListener { fecharDialog() }

        // Clearing drops the search and reloads the current category from offset 0, restoring the
        // category label.
        btnClear.setOnClickListener {
            input.setText("")
            fecharDialog()
            queryAtual = ""
            atualizarBotaoCategorias(categoriaAtual?.name ?: "Categorias")
            categoriaAtual?.let { carregarSeries(it) }
        }

        // The search button and the keyboard action both trim the text; a blank term just closes
        // the dialog and keeps the current list.
        btnSearchAction.setOnClickListener {
            val termo = input.text?.toString()?.trim().orEmpty()
            fecharDialog()
            if (termo.isNotBlank()) pesquisar(termo)
        }

        input.setOnEditorActionListener { _, _, _ ->
            val termo = input.text?.toString()?.trim().orEmpty()
            fecharDialog()
            if (termo.isNotBlank()) pesquisar(termo)
            true
        }

        dialog.show()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The window is made transparent and sized to 92% of the screen width so the inflated card
        // draws its own background.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // A tap on the dimmed area outside the card closes the dialog; the card's empty listener
        // consumes its own taps so they do not reach the root.
        view.setOnClickListener { fecharDialog() }
        searchCard?.setOnClickListener {}

        input.requestFocus()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    // ==================== menu / UI ====================

    private fun configurarMenu() {
        MobileBottomNav.bind(this, MobileBottomNav.Item.NONE)        
    }

    private fun marcarMenuSelecionado(menuId: Int) {
        AppAccentManager.styleBottomMenu(this, menuId)           
    }

    /**
     * Replaces the spinner's adapter with a one-element list, so the spinner only shows the given
     * label, such as a category name or "Busca: term".
     */
    private fun atualizarBotaoCategorias(label: String) {
        val adapter = ArrayAdapter(
            this,
            R.layout.mobile_item_spinner_categoria,
            listOf(label)
        ).apply {
            setDropDownViewResource(R.layout.mobile_item_spinner_categoria_dropdown)
        }

        spinnerCategorias.adapter = adapter
    }

    // ==================== categorias ====================

    private fun carregarCategorias() {
        // Takes a new generation so any earlier request still running is ignored when it posts.
        // Shows the loader until a category is applied.
        val requestCategoryGeneration = categoryGeneration.incrementAndGet()
        setEmptyState("Carregando séries...", true)

        // Two phases on the metadata executor. First, categories already stored by the repo are
        // applied and select a default. Then the Xtream order is fetched and saved, and the list
        // is re-read and applied again.
        metadataExec.execute {
            val repo = IPTVRepo(this)

            val cache = try {
                adicionarCategoriasEspeciais(repo, filtrarCategorias(repo.listSeriesCatalogCategories()))
            } catch (_: Exception) {
                emptyList()
            }

            mainHandler.post {
                if (destroyed || requestCategoryGeneration != categoryGeneration.get()) return@post
                if (cache.isNotEmpty()) aplicarCategorias(cache, selecionar = true)
            }

            val ordem = try { repo.listSeriesCategoriesFromXtream() } catch (_: Exception) { emptyList() }
            if (ordem.isNotEmpty()) {
                try { repo.saveSeriesCategoriesOrder(ordem) } catch (_: Exception) {}
                val finalList = try {
                    adicionarCategoriasEspeciais(repo, filtrarCategorias(repo.listSeriesCatalogCategories()))
                } catch (_: Exception) {
                    emptyList()
                }

                mainHandler.post {
                    if (destroyed || requestCategoryGeneration != categoryGeneration.get()) return@post
                    if (finalList.isNotEmpty()) {
                        // Re-selects only when the first phase found nothing, so a category the
                        // user already picked is kept while the list refreshes.
                        aplicarCategorias(finalList, selecionar = cache.isEmpty())
                    }
                }
            } else if (cache.isEmpty()) {
                mainHandler.post {
                    if (!destroyed && requestCategoryGeneration == categoryGeneration.get()) {
                        setEmptyState("Carregando catálogo de séries...", true)
                        mainHandler.postDelayed({
                            if (!destroyed && requestCategoryGeneration == categoryGeneration.get()) {
                                carregarCategorias()
                            }
                        }, 1800)
                    }
                }
            }
        }
    }

    /**
     * Normalizes the repo list: names and ids are trimmed, and blank names, zero totals, blocked
     * categories and names containing the demo substrings are removed. Duplicates are collapsed by
     * id plus lowercase name. Categories whose name contains "novela" are moved to the end in
     * their original order. For example, [Drama, Novelas BR, Ação] becomes [Drama, Ação, Novelas
     * BR].
     */
    private fun filtrarCategorias(categorias: List<CatalogCategory>): List<CatalogCategory> {
        return categorias
            .map { category -> category.copy(id = category.id.trim(), name = category.name.trim()) }
            .filter { category -> category.name.isNotBlank() && category.total > 0 }
            .filterNot { category -> AdultContentFilter.isBlockedCategory(category.name) }
            .filterNot { category ->
                val normalizedName = category.name.lowercase()
                normalizedName.contains("demo") || normalizedName.contains("demonstra") || normalizedName.contains("demost")
            }
            .distinctBy { category -> category.id.trim() + "|" + category.name.lowercase() }
            .let { visible ->
                val novelas = visible.filter { category -> category.name.lowercase().contains("novela") }
                val outras = visible.filterNot { category -> category.name.lowercase().contains("novela") }
                outras + novelas
            }
    }

    private fun adicionarCategoriasEspeciais(
        repo: IPTVRepo,
        categorias: List<CatalogCategory>
    ): List<CatalogCategory> {
        val base = categorias.filterNot {
            it.name.equals("Todos", true) || it.name.equals("Continuar assistindo", true)
        }

        // If counting fails, the total is the sum of the remaining categories' totals.
        val totalSeries = try {
            repo.countSeries()
        } catch (_: Exception) {
            base.sumOf { it.total }
        }

        val totalContinue = try {
            repo.listContinueWatchingSeries().size
        } catch (_: Exception) {
            0
        }

        return listOf(
            CatalogCategory("__all__", "Todos", totalSeries, -2),
            CatalogCategory("__continue__", "Continuar assistindo", totalContinue, -1)
        ) + base
    }

    /**
     * The cache is always updated so the modal shows the newest list, even when selection is
     * skipped. Without selecionar, an existing choice is left untouched.
     */
    private fun aplicarCategorias(categorias: List<CatalogCategory>, selecionar: Boolean) {
        categoriasCache = categorias
        if (!selecionar && categoriaAtual != null) return
        if (categorias.isEmpty()) return

        val nomesNormalizados = categorias.map { it.name.lowercase() }
        val defaultIndex = nomesNormalizados
            .indexOf("todos")
            .takeIf { it != -1 }
            ?: nomesNormalizados.indexOfFirst { it.contains("em alta") }.takeIf { it != -1 }
            ?: nomesNormalizados.indexOfFirst { it.contains("lanç") || it.contains("lanc") }.takeIf { it != -1 }
            ?: 0

        categoriaAtual = categorias[defaultIndex]
        queryAtual = ""
        atualizarBotaoCategorias(categoriaAtual?.name ?: "Categorias")
        carregarSeries(categoriaAtual)
    }

    /**
     * Opens a full-screen category list that marks the current category. The spinner is disabled
     * while the modal is open, so repeated taps cannot stack dialogs, and it is re-enabled on
     * dismiss.
     */
    private fun abrirModalCategorias() {
        if (destroyed || categoriasCache.isEmpty()) return

        spinnerCategorias.isEnabled = false

        val view = layoutInflater.inflate(R.layout.mobile_modal_categorias_premium, null)

        val modalCard = view.findViewById<View>(R.id.mobile_modalCategoriasCard)
        val listCategorias = view.findViewById<ListView>(R.id.mobile_listCategorias)

        val categoriasExibidas = categoriasCache
        listCategorias.adapter = MobileCategoryAdapter(this, categoriasExibidas, categoriaAtual?.id)

        val dialog = AlertDialog.Builder(this, R.style.Mobile_DialogThemePremium)
            .setView(view)
            .setCancelable(true)
            .create()

        dialog.setOnDismissListener { if (!destroyed) spinnerCategorias.isEnabled = true }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setPadding(0, 0, 0, 0)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Tapping outside the card cancels; the card swallows its own taps.
        view.setOnClickListener { dialog.cancel() }
        modalCard?.setOnClickListener {}
        listCategorias.setOnTouchListener { _, _ -> false }
        listCategorias.setOnItemClickListener { _, _, position, _ ->
            val selecionada = categoriasExibidas.getOrNull(position) ?: return@setOnItemClickListener
            dialog.dismiss()
            // Reloads only when a different category is chosen or a search is active, so picking
            // the current category with no search does nothing.
            if (selecionada != categoriaAtual || queryAtual.isNotBlank()) {
                categoriaAtual = selecionada
                queryAtual = ""
                atualizarBotaoCategorias(selecionada.name)
                carregarSeries(categoriaAtual)
            }
        }
    }

    // ==================== séries / paginação ====================

    private fun carregarSePertoDoFim() {
        // Same near-end rule as onScroll, using the adapter count and the number of child views.
        // For example, 12 children and 60 items give a threshold of max(12, 24) = 24, so a load
        // starts once firstVisiblePosition + 12 >= 36.
        if (destroyed || loadingPage.get() || !hasMore) return
        val total = adapterSeries?.count ?: 0
        if (total <= 0) return

        val visible = gridSeries.childCount.coerceAtLeast(1)
        val atingiuFim = gridSeries.firstVisiblePosition + visible >= total - Math.max(12, visible * 2)
        if (atingiuFim) carregarProximaPagina(loadGeneration.get())
    }

    /**
     * A blank term falls back to reloading the current category. Otherwise the list is reset and a
     * new generation is started, so pages from the previous list are dropped.
     */
    private fun pesquisar(texto: String) {
        val term = texto.trim()
        if (term.isBlank()) {
            carregarSeries(categoriaAtual)
            return
        }

        queryAtual = term
        atualizarBotaoCategorias("Busca: $term")
        reiniciarLista()
        carregarProximaPagina(loadGeneration.incrementAndGet())
    }

    private fun carregarSeries(cat: CatalogCategory?) {
        // Ignores a null category or one with a blank name; otherwise clears any search and starts
        // a fresh generation from offset 0.
        if (cat == null || cat.name.isBlank()) return
        categoriaAtual = cat
        queryAtual = ""
        reiniciarLista()
        carregarProximaPagina(loadGeneration.incrementAndGet())
    }

    /**
     * Force-releases the page lock and clears its owner. A request still running from the old
     * generation then fails the generation check in aplicarPaginaSeries, and its
     * releasePageLoading cannot free the new owner's lock.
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
        setEmptyState("Carregando séries...", true)
        // Recreates the adapter if it was dropped, and reattaches it only when the grid holds a
        // different instance.
        val adapter = adapterSeries ?: SeriesGridAdapter(this, emptyList()).also { adapterSeries = it }
        adapter.clearItems()
        if (gridSeries.adapter !== adapter) gridSeries.adapter = adapter
        try { gridSeries.setSelection(0) } catch (_: Exception) {}
    }

    /**
     * Only one page request runs at a time: the compareAndSet fails while another holds the lock,
     * and this generation becomes the owner. State is copied on the main thread so the background
     * request uses one consistent category, query and offset.
     */
    private fun carregarProximaPagina(generation: Int) {
        if (!hasMore || destroyed) return
        if (!loadingPage.compareAndSet(false, true)) return
        loadingOwnerGeneration.set(generation)

        val offsetSnapshot = currentOffset
        val categoriaSnapshot = categoriaAtual
        val currentCategoryId = categoriaSnapshot?.id.orEmpty()
        val currentCategoryName = categoriaSnapshot?.name.orEmpty()
        val currentQuery = queryAtual

        pageExec.execute {
            val repo = IPTVRepo(this)
            val bruta = try {
                // A search takes precedence over the category. "__continue__" loads the whole list
                // and slices it by offset and page size locally.
                when {
                    currentQuery.isNotBlank() -> repo.searchSeriesPaged(currentQuery, offsetSnapshot, pageSize)
                    currentCategoryId == "__all__" -> repo.listAllSeriesPaged(offsetSnapshot, pageSize)
                    currentCategoryId == "__continue__" -> repo.listContinueWatchingSeries().drop(offsetSnapshot).take(pageSize)
                    else -> repo.listSeriesByCategoryPaged(
                        currentCategoryId,
                        currentCategoryName,
                        offsetSnapshot,
                        pageSize
                    )
                }
            } catch (_: Exception) {
                null
            }

            // On failure, only a first page of the current generation shows an error. The lock is
            // released either way so scrolling can retry.
            if (bruta == null) {
                mainHandler.post {
                    if (!destroyed && generation == loadGeneration.get() && offsetSnapshot == 0) {
                        setEmptyState("Não foi possível carregar as séries", true)
                    }
                    releasePageLoading(generation)
                }
                return@execute
            }

            // If the adult filter throws, the raw page is used unfiltered.
            val filtrada = try { AdultContentFilter.filterSeries(bruta) } catch (_: Exception) { bruta }

            // Both lists are passed on: the raw size drives offset and hasMore, while the filtered
            // list is what gets shown.
            mainHandler.post {
                aplicarPaginaSeries(generation, offsetSnapshot, bruta, filtrada, currentQuery)
            }
        }
    }


    // ==================== estabilização do GridView ====================

    private fun rememberStableScrollAnchor() {
        // Called when scrolling goes idle; skipped during an append or before the grid exists, and
        // when the grid has no children.
        if (datasetMutationInProgress || !::gridSeries.isInitialized) return
        val first = gridSeries.firstVisiblePosition
        if (first < 0 || gridSeries.childCount <= 0) return

        lastStableFirstVisible = first
        lastStableFirstTop = gridSeries.getChildAt(0)?.top ?: gridSeries.paddingTop
    }

    /**
     * Returns the anchor to restore after an append. If the grid reports position 0 or less while
     * a remembered anchor is beyond position 1, the grid is treated as having momentarily reset,
     * and the remembered anchor is returned. For example, remembered 40 and current 0 return 40.
     * Otherwise the current position (clamped to 0) is stored and returned.
     */
    private fun captureReliableScrollAnchor(): GridAnchor {
        val currentFirst = try { gridSeries.firstVisiblePosition } catch (_: Exception) { -1 }
        val currentTop = try {
            gridSeries.getChildAt(0)?.top ?: gridSeries.paddingTop
        } catch (_: Exception) {
            lastStableFirstTop
        }

        if (lastStableFirstVisible > 1 && currentFirst <= 0) {
            return GridAnchor(lastStableFirstVisible, lastStableFirstTop)
        }

        val resolvedPosition = currentFirst.coerceAtLeast(0)
        if (resolvedPosition >= 0) {
            lastStableFirstVisible = resolvedPosition
            lastStableFirstTop = currentTop
        }
        return GridAnchor(resolvedPosition, currentTop)
    }

    /**
     * Keeps the grid at the anchor after items are appended, in two passes. After the next layout,
     * the grid is reselected if its first visible position moved more than one row away from the
     * anchor. On the following animation frame, it is reselected again if it fell back into the
     * first row. Every exit path clears datasetMutationInProgress and calls onDone exactly once.
     */
    private fun restoreScrollAnchorAfterAppend(
        anchor: GridAnchor,
        generation: Int,
        onDone: () -> Unit
    ) {
        if (anchor.position <= 0 || destroyed || generation != loadGeneration.get()) {
            datasetMutationInProgress = false
            onDone()
            return
        }

        val columns = try { gridSeries.numColumns.coerceAtLeast(1) } catch (_: Exception) { 1 }
        gridSeries.post {
            if (destroyed || generation != loadGeneration.get()) {
                datasetMutationInProgress = false
                onDone()
                return@post
            }

            val currentFirst = gridSeries.firstVisiblePosition
            // With 3 columns and anchor 40, a first visible position of 0 gives |0 - 40| = 40 > 3,
            // so the anchor is reselected.
            val tooFarDown = currentFirst < 0 || kotlin.math.abs(currentFirst - anchor.position) > columns
            if (tooFarDown) {
                try { gridSeries.setSelectionFromTop(anchor.position, anchor.top) } catch (_: Exception) {}
            }

            gridSeries.postOnAnimation {
                if (destroyed || generation != loadGeneration.get()) {
                    datasetMutationInProgress = false
                    onDone()
                    return@postOnAnimation
                }

                val afterFirst = gridSeries.firstVisiblePosition
                val suddenJumpToTop = anchor.position > columns && afterFirst <= columns
                if (suddenJumpToTop) {
                    try { gridSeries.setSelectionFromTop(anchor.position, anchor.top) } catch (_: Exception) {}
                }

                // The restored anchor becomes the new stable anchor for the next append.
                lastStableFirstVisible = anchor.position
                lastStableFirstTop = anchor.top
                datasetMutationInProgress = false
                onDone()
            }
        }
    }

    // ==================== aplicação de paginação ====================

    private fun aplicarPaginaSeries(
        generation: Int,
        offset: Int,
        bruta: List<SeriesItem>,
        filtrada: List<SeriesItem>,
        query: String
    ) {
        // Applies a fetched page on the main thread. A stale generation or a destroyed screen
        // discards the page and only frees the lock if this generation owns it.
        if (destroyed || generation != loadGeneration.get()) {
            if (loadingOwnerGeneration.get() == generation) {
                pendingPageApply = null
            }
            releasePageLoading(generation)
            return
        }

        // An empty first page while the catalog is still indexing is retried up to 3 times, 1400
        // ms apart. The lock is released first so the retry's compareAndSet succeeds.
        if (offset == 0 && bruta.isEmpty() && emptyRetryCount < 3 && isCatalogStillIndexing()) {
            emptyRetryCount += 1
            releasePageLoading(generation)
            setEmptyState("Carregando catálogo de séries...", true)
            mainHandler.postDelayed({
                if (!destroyed && generation == loadGeneration.get()) carregarProximaPagina(generation)
            }, 1400)
            return
        }

        // Later pages that arrive mid-scroll are stored and replayed when scrolling goes idle. The
        // lock stays held meanwhile, so no other page starts.
        if (offset > 0 && gridScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            pendingPageApply = {
                aplicarPaginaSeries(generation, offset, bruta, filtrada, query)
            }
            return
        }

        val adapter = adapterSeries
        if (adapter == null) {
            releasePageLoading(generation)
            return
        }

        val beforeCount = adapter.count
        // The first page anchors at position 0, so no restore pass runs for it.
        val anchor = if (offset > 0) {
            captureReliableScrollAnchor()
        } else {
            GridAnchor(0, gridSeries.paddingTop)
        }

        // Advances by pageSize regardless of how many items the filter removed. A raw page shorter
        // than pageSize ends pagination; for example, 30 raw items with pageSize 48 set hasMore to
        // false.
        currentOffset = offset + pageSize
        if (bruta.size < pageSize) hasMore = false

        // Paginação por append no final do adapter.
        datasetMutationInProgress = offset > 0 && anchor.position > 0
        adapter.appendItems(filtrada)
        val afterCount = adapter.count

        // Runs after any anchor restore. It shows the empty message only when the adapter has
        // nothing and no pages remain, then frees the lock.
        fun finishCommit() {
            if (destroyed || generation != loadGeneration.get()) {
                releasePageLoading(generation)
                return
            }
            setEmptyState(
                if (query.isNotBlank()) "Nenhuma série encontrada para esta busca"
                else "Nenhum conteúdo encontrado nesta categoria",
                afterCount == 0 && !hasMore
            )
            releasePageLoading(generation)

            // If the raw page had items but the adapter count did not grow (for example, every
            // item was filtered out), the next page is fetched at once, since no scroll event
            // would trigger it. Otherwise a near-end check is posted in case the grid is already
            // near the end.
            if (hasMore && bruta.isNotEmpty() && afterCount == beforeCount) {
                carregarProximaPagina(generation)
            } else if (hasMore) {
                mainHandler.post { carregarSePertoDoFim() }
            }
        }

        if (datasetMutationInProgress) {
            restoreScrollAnchorAfterAppend(anchor, generation, ::finishCommit)
        } else {
            finishCommit()
        }
    }

    /**
     * Frees the lock only for its owner generation. For example, if generation 3 is superseded and
     * generation 4 takes the lock, a late release from 3 fails compareAndSet(3, -1) and the lock
     * stays held for 4.
     */
    private fun releasePageLoading(generation: Int) {
        if (loadingOwnerGeneration.compareAndSet(generation, -1)) {
            loadingPage.set(false)
        }
    }

    /**
     * Treats the catalog as still indexing while the "download_running" flag is set or
     * "cache_pronto" is not yet true in the "iptv" preferences.
     */
    private fun isCatalogStillIndexing(): Boolean {
        val sp = mobileSharedPreferences("iptv", MODE_PRIVATE)
        return sp.getBoolean("download_running", false) || !sp.getBoolean("cache_pronto", false)
    }

    /**
     * Reads the stored mac, keeps only hex digits and uppercases them (for example "aa:bb-cc"
     * becomes "AABBCC"), then posts it to the login endpoint on a new thread. Only a "status" of
     * "ok" passes "vencimento" (0 when absent) to VencimentoHelper on the UI thread. A blank mac
     * skips the request, and all errors are ignored.
     */
    private fun verificarVencimento() {
        val mac = try {
            UserDB(this).get()?.get("mac").orEmpty()
        } catch (_: Exception) {
            ""
        }
        if (mac.isBlank()) return

        val macLimpo = mac.replace(Regex("[^A-Fa-f0-9]"), "").uppercase()
        Thread {
            try {
                val body = FormBody.Builder().add("mac", macLimpo).build()
                val req = Request.Builder().url(BaseUrl.login()).post(body).build()
                val resp = AppHttp.client.newCall(req).execute()
                val txt = resp.body?.string().orEmpty()
                resp.close()
                val json = JSONObject(txt)
                if (json.optString("status") != "ok") return@Thread
                val vencimento = json.optLong("vencimento", 0L)
                runOnUiThread {
                    if (!destroyed && !isFinishing && !isDestroyed) {
                        VencimentoHelper.verificar(this, vencimento)
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Truncates the result; for example, 72dp at density 2.75 gives 198px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun onResume() {
        super.onResume()
        // Scroll state is reset to idle because a scroll callback may not arrive while paused.
        // This lets a page deferred during a fling be applied now instead of staying queued with
        // the lock held.
        gridScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
        pendingPageApply?.let { action ->
            pendingPageApply = null
            mainHandler.post { action.invoke() }
        }
        runCatching { AppBackgroundManager.loadInto(findViewById(R.id.mobile_seriesBackground)) }
        runCatching { Glide.with(this).resumeRequests() }
        // The expiry check runs on every resume, not only on creation.
        verificarVencimento()
    }

    override fun onPause() {
        runCatching { Glide.with(this).pauseRequests() }
        super.onPause()
    }

    /**
     * Marks the screen destroyed and advances both generations, so every posted callback and
     * in-flight result drops out. Pending handler messages, including delayed retries, are
     * removed, and both executors are shut down with interruption. The try blocks also cover the
     * guest path, where the views were never assigned.
     */
    override fun onDestroy() {
        destroyed = true
        loadGeneration.incrementAndGet()
        categoryGeneration.incrementAndGet()
        mainHandler.removeCallbacksAndMessages(null)
        pendingPageApply = null

        try { gridSeries.adapter = null } catch (_: Exception) {}
        try { Glide.with(this).clear(homeLogo) } catch (_: Exception) {}

        try { metadataExec.shutdownNow() } catch (_: Exception) {}
        try { pageExec.shutdownNow() } catch (_: Exception) {}

        super.onDestroy()
    }
}
