/*
 * Runs the movie catalog screen for D-pad TVs: a category list on the left, a poster grid on the
 * right and a search field on top. Category names, counts and movie pages are read from IPTVRepo
 * on single-thread executors. Each result is posted back to the main thread and dropped there if a
 * newer request has bumped loadToken or categoryListToken. Category pages and search pages share
 * one paging state and load 96 rows at a time; a new page is requested when focus or scrolling
 * gets within 40 items of the end. Focus in both lists is moved explicitly, and integer request
 * tokens cancel focus attempts that have gone stale. Adult categories stay locked until a PIN is
 * entered, and those unlocks live only in memory, cleared on resume, pause and destroy.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.request.RequestOptions
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import com.vellenix.plus.mobile.PlayerActivity
import com.vellenix.plus.mobile.MovieDetailsActivity

class MoviesActivity : LocalizedActivity() {

    private val BASE_URL = VxEndpointRuntime.BASE

    private lateinit var prefs: SharedPreferences
    private lateinit var repo: IPTVRepo

    private lateinit var listCategorias: ListView
    private lateinit var gridFilmes: GridView
    private lateinit var btnSerie: ImageButton
    private lateinit var btnFilme: ImageButton
    private lateinit var btnTV: ImageButton
    private lateinit var btnUpdateHome: ImageButton
    private lateinit var btnConfigHome: ImageButton
    private lateinit var btnAgendarDescanso: ImageButton
    private lateinit var inputBuscar: EditText
    private lateinit var txtBuscarHint: TextView
    private lateinit var txtHoraSaudacao: TextView

    private lateinit var categoriasAdapter: CategoriasAdapter

    private lateinit var filmesAdapter: MoviePosterAdapter

    /**
     * Each kind of delayed work has its own main-thread Handler, so one kind can be cancelled with
     * removeCallbacksAndMessages(null) without touching the others. buscaHandler is cleared on
     * every keystroke as a debounce, longPressHandler on every OK release, and
     * categoriaHoverHandler on a category click.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val buscaHandler = Handler(Looper.getMainLooper())
    private val clockHandler = Handler(Looper.getMainLooper())
    private val categoriaHoverHandler = Handler(Looper.getMainLooper())
    private val longPressHandler = Handler(Looper.getMainLooper())

    /**
     * Stays null until the first onResume, so the first resume never counts as the adult setting
     * having changed.
     */
    private var adultEnabledSeen: Boolean? = null
    private var categoriaHoverRunnable: Runnable? = null
    private var longPressRunnable: Runnable? = null
    private var longPressStartedAt = 0L
    private var longPressTriggered = false
    /**
     * Counts raw repository rows fetched for the current category or query, before any access or
     * adult filtering. This keeps the next page's offset in line with the database even when the
     * filters drop items.
     */
    private var currentLoadedOffset = 0
    /**
     * Total used for the status text. It holds the cached category count when one is ready,
     * otherwise the number of filtered items loaded so far.
     */
    private var totalItemsCurrentCategory = 0
    // Modo de busca global (DB)
    private var isDbSearchMode = false
    private var isInitialLoading = false
    // ✅ paginação da categoria
    private var reachedEndOfPages = false
    /**
     * Set by RIGHT or OK on a category row and read once when the first page is posted, so focus
     * can jump into the grid even if the items arrive after the key press.
     */
    private var moveFocusToGridAfterLoad = false
    /**
     * The timestamp, key and downTime pairs below record the last handled directional press, for
     * the category rows and the poster grid separately. They let duplicate or too-fast events be
     * consumed.
     */
    private var lastMovieCategoryDirectionalAt = 0L
    private var lastMovieCategoryDirectionalKey = 0
    private var lastMovieDirectionalAt = 0L
    private var lastMovieDirectionalKey = 0
    /**
     * Both request tokens are incremented by every focus request and by anything that invalidates
     * one. A posted focus attempt gives up when the token it captured no longer matches.
     */
    private var movieCategoryFocusRequestToken = 0
    private var movieFocusMoveInProgress = false
    private var movieFocusRequestToken = 0
    private var movieGridScrolling = false
    /**
     * Time window and downTime of the DOWN press that left the search field. The poster key
     * handler ignores that same press so focus does not drop a second row.
     */
    private var suppressMovieDownFromSearchUntil = 0L
    /**
     * Clicks before this elapsedRealtime value are ignored. A completed long press sets it 800 or
     * 1200 ms ahead, so the OK release does not also open the player.
     */
    private var suppressNextClickUntil = 0L

    private val categoriasLista = ArrayList<String>()
    // Contagem de itens por categoria
    private val categoryCountMap = LinkedHashMap<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()
    private val categoryPreloading = HashSet<String>()
    private var isAppendingPage = false
    private var emBusca = false
    /**
     * filmesListaPage is the list actually handed to the adapter and grown by appends.
     * filmesListaAll keeps only the most recent first page.
     */
    private var filmesListaAll: List<MovieItem> = emptyList()
    internal val filmesListaPage: MutableList<MovieItem> = ArrayList()
    /**
     * Index into categoriasLista of the category being shown; -1 until categories load.
     */
    private var ultimaCategoria = -1
    private var ultimaQuery = ""
    private var lastMoviePosition = -1

    /**
     * A fetch that returns fewer than 96 raw rows marks the last page. With 96 items loaded, the
     * 40-item threshold below requests the next page once position 56 is reached.
     */
    private val pageSizeMovies = 96
    private val loadMoreThresholdMovies = 40
    private var currentDbCategory = ""
    private var currentSearchQuery = ""
    /**
     * Set to 4 wherever it is assigned in this class. It is the column count used for D-pad row
     * math in handleMoviePosterKey.
     */
    private var numCols = 4
    /**
     * Last grid content size used for poster metrics; an unchanged size skips the recalculation.
     */
    private var lastMovieGridContentWidth = -1
    private var lastMovieGridContentHeight = -1
    private var pendingCategoria: String? = null
    private var pendingCategoriaPos = -1
    private var longPressActivePos = -1
    // Cache de categorias liberadas no PIN.
    // Fica em memória e é LIMPO no onResume(), onPause() e onDestroy().
    private var unlockedCats: HashSet<String> = hashSetOf()

    // Contagem por categoria
    // Contagem preparada de uma categoria
    private data class CategoryPayload(val count: Int)

    /**
     * Access-ordered LinkedHashMap: iteration starts at the least recently read or written entry,
     * which putCategoryCache evicts first. It is touched from the executors and the main thread,
     * so every access is wrapped in synchronized(categoryCache).
     */
    private val categoryCache = LinkedHashMap<String, CategoryPayload>(20, 0.75f, true)
    private val maxCategoryCacheEntries = 20
    /**
     * Single-thread executors run their tasks in submission order. Page loads cannot overlap each
     * other, and count metadata loads on their own thread. Both are created lazily on first use
     * and shut down in onDestroy.
     */
    private val ioExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    private val metadataExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    // ✅ Token de cancelamento de “geração”
    private val loadToken = AtomicInteger(0)
    // Token próprio da recarga da lista de categorias
    private val categoryListToken = AtomicInteger(0)
    private var lastLoadedCategory: String = ""
    // ÚNICA CATEGORIA PRA FILMES
    // Categoria atualmente selecionada
    private var currentSelectedCategory: String = ""
    private var lastGridFocusPosition = -1
    // Última posição focada na lista de categorias
    private var lastCategoryFocusPosition = -1
    private var moviePendingFocusPosition = -1
    private var pendingMovieFocusAfterAppend = -1
    /**
     * Long.MIN_VALUE matches no real event downTime, so the first press is never taken as a
     * duplicate.
     */
    private var lastMovieDirectionalDownTime = Long.MIN_VALUE
    private val movieDirectionalDuplicateWindowMs = 110L
    private var lastMovieCategoryDirectionalDownTime = Long.MIN_VALUE
    private var movieSearchExitDownTime = Long.MIN_VALUE
    private val glideOptsBg: RequestOptions by lazy { RequestOptions() }
    private val glideOptsLogo: RequestOptions by lazy { RequestOptions() }

    /**
     * The setup order matters. Views and adapters must be bound before carregarCategoriasDoDb
     * runs, because its posted callback uses txtBuscarHint, categoriasAdapter and the grid.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_movies)

        prefs = getSharedPreferences("player", MODE_PRIVATE)
        repo = IPTVRepo(this)
        ContentAccessManager.warm(this)

        try {
            val bg = findViewById<ImageView>(R.id.bgFundo)
            AppBackgroundManager.loadInto(bg)
            bg.scaleType = ImageView.ScaleType.CENTER_CROP
        } catch (_: Exception) {}

        // Returns to the launcher bridge with CLEAR_TOP and finishes this screen so it does not
        // stay on the back stack.
        findViewById<ImageView>(R.id.btnHome).setOnClickListener {
            startActivity(
                Intent(this, VxLauncherBridgeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
        }

        inputBuscar = findViewById(R.id.inputBuscar)
        txtBuscarHint = findViewById(R.id.txtBuscarHint)
        // Only the EditText is made focusable. The wrapper and icon stay unfocusable, so D-pad
        // focus lands directly on the text field.
        try {
            inputBuscar.visibility = View.VISIBLE
            inputBuscar.isFocusable = true
            inputBuscar.isFocusableInTouchMode = true

            // O contêiner da busca e o ícone não recebem foco; só o campo de texto.
            val wrap = findViewById<android.view.ViewGroup>(R.id.searchWrap)
            wrap.visibility = View.VISIBLE
            wrap.isFocusable = false
            wrap.isFocusableInTouchMode = false
            wrap.isClickable = false
            wrap.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            findViewById<android.view.View>(R.id.icoSearch).apply {
                isFocusable = false
                isFocusableInTouchMode = false
                isClickable = false
            }
        } catch (_: Exception) {}

        listCategorias = findViewById(R.id.listCategorias)
        gridFilmes = findViewById(R.id.gridFilmes)

        txtHoraSaudacao = findViewById(R.id.txtHoraSaudacao)
        btnUpdateHome = findViewById(R.id.btnUpdateHome)
        btnConfigHome = findViewById(R.id.btnConfigHome)
        btnAgendarDescanso = findViewById(R.id.btnAgendarDescanso)
        btnSerie = findViewById(R.id.btnSerie)
        btnFilme = findViewById(R.id.btnFilme)
        btnTV = findViewById(R.id.btnTV)

        // The toast appears only when M3UCacheService.requestStart returns true; failures are
        // swallowed.
        btnUpdateHome.setOnClickListener { try { if (M3UCacheService.requestStart(this@MoviesActivity)) Toast.makeText(this@MoviesActivity, "Atualizando lista...", Toast.LENGTH_SHORT).show() } catch (_: Exception) {} }
        btnConfigHome.setOnClickListener { try { startActivity(Intent(this@MoviesActivity, VxLauncherBridgeActivity::class.java)) } catch (_: Exception) {} }
        btnAgendarDescanso.setOnClickListener { try { startActivity(Intent(this@MoviesActivity, ConfigActivity::class.java)) } catch (_: Exception) {} }
        btnSerie.setOnClickListener { try { startActivity(Intent(this@MoviesActivity, SeriesActivity::class.java)) } catch (_: Exception) {} }
        btnFilme.setOnClickListener { try { startActivity(Intent(this@MoviesActivity, MoviesActivity::class.java)) } catch (_: Exception) {} }
        btnTV.setOnClickListener { try { ChannelScreenRouter.open(this@MoviesActivity) } catch (_: Exception) {} }

        categoriasAdapter = CategoriasAdapter()
        listCategorias.adapter = categoriasAdapter

        filmesAdapter = MoviePosterAdapter(this, ArrayList(), !ThemeModeResolver.usesLoginBackground(this))
        gridFilmes.adapter = filmesAdapter
        // While a programmatic focus move is in progress, focus events from other cells are
        // ignored, so lastGridFocusPosition follows the requested target and not cells passed
        // through during scrolling. Accepted focus also checks whether another page should be
        // loaded.
        filmesAdapter.onPosterFocusChanged = { position, hasFocus ->
            if (hasFocus) {
                val pendingPos = moviePendingFocusPosition
                if (!movieFocusMoveInProgress || pendingPos < 0 || position == pendingPos) {
                    lastGridFocusPosition = position
                    try {
                        filmesAdapter.setFocusedPosition(position)
                    } catch (_: Exception) {}
                    maybeLoadMoreForMovieFocus(position)
                }
            }
        }
        filmesAdapter.onPosterKey = { keyPosition, keyCode, event -> handleMoviePosterKey(keyPosition, keyCode, event) }

        // Cliques dentro da janela de supressão são ignorados.
        filmesAdapter.onPosterClick = { pos ->
            if (SystemClock.elapsedRealtime() >= suppressNextClickUntil) {
                // Clicks here and in the grid's item click listener respect the same suppression
                // window.
                abrirPlayer(pos)
            }
        }

        // The posted metrics update from the spacing setup also forces 4 columns, so both paths
        // agree.
        numCols = 4
        gridFilmes.numColumns = numCols
        applyTvGridSpacingFix()
        configureCatalogHeaderFocus()

        applyMovieGridNoVisualCache()

        AppAccentManager.applyToActivity(this, true)
        ApiBranding.loadApiLogo(findViewById<android.widget.ImageView>(R.id.imgLogo))

        // During a fling, refreshMovieGridFocus returns early. When scrolling stops, the visible
        // cells are rebound once to the remembered focus.
        gridFilmes.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                movieGridScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                if (!movieGridScrolling) {
                    refreshMovieGridFocus(lastGridFocusPosition, lastGridFocusPosition)
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (visibleItemCount <= 0 || totalItemCount <= 0) return
                // Last visible index, clamped to the last item. For example, first 8, visible 12
                // and total 16 give 19, clamped to 15. That range is preloaded and checked against
                // the load-more threshold.
                val lastVisible = (firstVisibleItem + visibleItemCount - 1).coerceAtMost(totalItemCount - 1)
                filmesAdapter.preloadVisibleWindow(firstVisibleItem, lastVisible)
                maybeLoadMoreByScroll(lastVisible)
            }
        })

        try {
            // Limpeza leve do campo de busca.
            inputBuscar.setText("")
            txtBuscarHint.setText("")
        } catch (_: Exception) {}

        // Categories load after search and interaction listeners exist, because their callback
        // selects and focuses the first category.
        aplicarFundoApi()
        prepararSessaoAdulto()
        configurarBusca()
        configurarInteracao()
        carregarCategoriasDoDb()
        iniciarHoraESaudacao()
    }

    /**
     * Turns off overscroll glow, fading edges, smooth scrollbar, scrolling and drawing caches, and
     * the cache color hint on the grid. Each setter is wrapped separately so one failure does not
     * skip the rest.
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
            // defaultFocusHighlightEnabled exists only from API 26, hence the version check.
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

    /**
     * Resets only the paging fields and lists. Callers must push new items to the adapter
     * themselves, and loadToken is not changed here.
     */
    private fun resetMoviePaging() {
        currentLoadedOffset = 0
        totalItemsCurrentCategory = 0
        isAppendingPage = false
        reachedEndOfPages = false
        isInitialLoading = false
        pendingMovieFocusAfterAppend = -1

        filmesListaAll = emptyList()
        filmesListaPage.clear()
    }

    /**
     * The lock check comes first, so a locked category shows the unlock message whatever prefix is
     * passed. In "Continuar assistindo" outside search, the hold-to-remove hint is prepended to
     * the prefix.
     */
    private fun getTopHintText(prefix: String = ""): String {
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

    /**
     * A non-blank prefix always wins. Otherwise, with shown 96, a ready total of 250 and more
     * pages, the text is "Mostrando 96 de 250". If the total is not ready, or is smaller than what
     * is shown (a stale count), the fallbacks "96 filmes carregados" or "96 filmes" are used.
     */
    private fun updateGridStatus(prefix: String = "") {
        val shown = filmesListaPage.size
        val total = totalItemsCurrentCategory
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

    /**
     * Every caller in this class invokes it from a main-thread post. categoryCountMap is a plain
     * map, while categoryCountReady is concurrent because the executors read it.
     */
    private fun setCategoryCount(cat: String, count: Int) {
        categoryCountMap[cat] = count
        categoryCountReady[cat] = true
    }

    /**
     * Favorites and continue-watching never show a count badge.
     */
    private fun shouldShowCategoryCount(cat: String): Boolean {
        return cat != "⭐ Favoritos" && cat != "Continuar assistindo"
    }

    private fun categoryDisplayName(cat: String): String {
        val base = when (cat) {
            "⭐ Favoritos" -> ""
            "Continuar assistindo" -> "⏱ "
            "Todos" -> "▦ "
            else -> "▶ "
        }
        return if (isCategoryBlockedMovie(cat)) "🔒 $base$cat" else "$base$cat"
    }

    // ✅ helper seguro para put no cache (mantém tamanho)
    private fun putCategoryCache(cat: String, payload: CategoryPayload) {
        // Because the map is in access order, the iterator head is the least recently used entry.
        // The loop removes heads until at most 20 remain.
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

    /**
     * Reloads the category list. The repository reads, deduplication and filtering run on
     * ioExecutor. The main thread then rebuilds the list with three fixed entries first, applies
     * known counts, starts the global count and selects and focuses position 0. Each call takes a
     * new categoryListToken, so only the latest call's result is applied.
     */
    private fun carregarCategoriasDoDb() {
        val myToken = categoryListToken.incrementAndGet()

        val act = this

        handler.post {
            txtBuscarHint.text = ""
        }

        ioExecutor.execute {

            // A failing repository call turns into an empty list or map, so the screen still shows
            // the fixed categories.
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

            // Duplicates are detected by normKey, and the first spelling wins. For example, "Ação"
            // followed by "acao " keeps only "Ação".
            val seenKeys = HashSet<String>()
            for (c0raw in catsRaw) {
                val c = c0raw.trim()
                if (c.isBlank()) continue
                if (seenKeys.add(act.normKey(c))) categorias.add(c)
            }

            // Categories are dropped when ContentAccessManager rejects them, and adult categories
            // are also dropped while adult content is disabled.
            val safeCats = categorias.filter { cat -> ContentAccessManager.isMovieCategoryAllowed(this, cat) }
            val categoriasFinal = safeCats.filter { cat -> AdultContentManager.isEnabled(this) || !AdultContentManager.isAdultCategory(cat) }

            handler.post {
                // A later reload (from onResume or onAccessRulesChanged) has taken a new token, so
                // this older result is discarded.
                if (myToken != categoryListToken.get()) return@post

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
                    // Fallback index by normalized name. If two cached names normalize to the same
                    // key, the later one overwrites the earlier.
                    val normMap = LinkedHashMap<String, Map.Entry<String, Int>>()
                    for (e in counts) normMap[act.normKey(e.key)] = e
                    for (cat in categoriasFinal) {
                        // Exact name first, then the normalized match. A zero count is accepted
                        // and shown as "0".
                        val n = counts[cat] ?: normMap[act.normKey(cat)]?.value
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

                // Selection starts the first page load. Focusing is posted so the rows refreshed
                // by notifyDataSetChanged exist before focusMovieCategory looks for child 0.
                selecionarCategoria(0, true)
                handler.post {
                    focusMovieCategory(0)
                }
            }
        }
    }

    /**
     * Stable split: adult-looking and collection names move to the end in their original relative
     * order. Blanks and normKey duplicates are removed. For example, [A, COLETÂNEA | X, B] becomes
     * [A, B, COLETÂNEA | X].
     */
    private fun ordenarCategoriasFilmes(originais: List<String>): List<String> {
        val normais = ArrayList<String>()
        val finaisSeguros = ArrayList<String>()
        val vistos = LinkedHashSet<String>()

        for (catRaw in originais) {
            val cat = catRaw.trim()
            if (cat.isBlank()) continue
            if (!vistos.add(normKey(cat))) continue

            if (shouldPushCategoryToEnd(cat)) {
                finaisSeguros.add(cat)
            } else {
                normais.add(cat)
            }
        }

        return ArrayList<String>(normais.size + finaisSeguros.size).apply {
            addAll(normais)
            addAll(finaisSeguros)
        }
    }

    private fun shouldPushCategoryToEnd(cat: String): Boolean {
        return isAdultCategoryByName(cat) || isCollectionCategoryByName(cat)
    }

    /**
     * Matches a raw "COLETÂNEA |" or "COLETANEA |" prefix in any case, or a normalized name that
     * starts with "coletanea" or contains "coletanea " followed by more text. "COLETÂNEA | Heróis"
     * normalizes to "coletanea herois" and matches.
     */
    private fun isCollectionCategoryByName(cat: String): Boolean {
        val raw = cat.trim()
        if (raw.isBlank()) return false
        val key = normKey(raw)
        return raw.startsWith("COLETÂNEA |", ignoreCase = true) ||
            raw.startsWith("COLETANEA |", ignoreCase = true) ||
            key.startsWith("coletanea ") ||
            key.startsWith("coletanea |") ||
            key.startsWith("coletanea") ||
            key.contains("coletanea ") ||
            key.contains("coletanea |")
    }

    // Contagem global de catálogo: carrega em background e atualiza a categoria "Todos" depois.
    private fun loadAllMoviesCountBadge() {
        metadataExecutor.execute {
            val c = try { repo.countMoviesIndexedFast() } catch (_: Exception) { 0 }
            if (c <= 0) return@execute
            putCategoryCache("Todos", CategoryPayload(count = c))
            try {
                getSharedPreferences("catalog_totals_cache", MODE_PRIVATE)
                    .edit().putInt("movies_all", c).apply()
            } catch (_: Exception) {
            }
            handler.post {
                setCategoryCount("Todos", c)
                updateVisibleMovieCategoryCount("Todos")
                // The adapter refresh is skipped once the activity is finishing or destroyed.
                if (!isFinishing && !isDestroyed) categoriasAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Uses only counts the repository already has cached and never computes new ones. Categories
     * that already have a ready count, and those that never show one, are skipped.
     */
    private fun preloadCategoryCounts(cats: List<String>) {
        metadataExecutor.execute {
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
                if (categoryCountReady[cat] == true) continue

                val c = cachedCounts[cat] ?: normalizedFallback[normKey(cat)]?.value ?: continue
                putCategoryCache(cat, CategoryPayload(count = c))
                handler.post {
                    setCategoryCount(cat, c)
                    updateVisibleMovieCategoryCount(cat)
                }
            }
        }
    }

    /**
     * Updates one badge in place without a full adapter refresh. For example, category index 12
     * with first visible position 10 is child 2. Rows off screen are skipped because getView binds
     * their count when they scroll in.
     */
    private fun updateVisibleMovieCategoryCount(cat: String) {
        val absoluteIndex = categoriasLista.indexOf(cat)
        if (absoluteIndex < 0) return
        val relativeIndex = absoluteIndex - listCategorias.firstVisiblePosition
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

    /**
     * Shows the first page of a category. A locked category clears the grid and returns without
     * touching loadToken. Its name is already in currentSelectedCategory, so an older load still
     * running is dropped by its category check.
     */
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
        // Bumping the focus token makes any posted focus attempt for the old grid contents give
        // up.
        movieFocusRequestToken += 1
        movieFocusMoveInProgress = false
        moviePendingFocusPosition = -1
        pendingMovieFocusAfterAppend = -1
        lastGridFocusPosition = -1
        try { filmesAdapter.setFocusedPosition(-1) } catch (_: Exception) {}

        filmesAdapter.setContinueWatchingMode(false)
        filmesAdapter.setItems(emptyList())
        updateGridStatus()

        // Only a ready, positive count is reused as the total; otherwise the total falls back to
        // the filtered first-page size.
        val cachedCount = if (categoryCountReady[cat] == true) categoryCountMap[cat]?.takeIf { it > 0 } else null

        ioExecutor.execute {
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

            // The offset counts raw rows. If 96 rows come back and the filters remove 10, 86 are
            // shown, the offset is 96 and paging continues.
            val loadedOffset = firstPage.size
            val total = cachedCount ?: firstPageFinal.size

            handler.post {
                // Both checks are needed. The token catches a newer load of any kind, and the
                // category check catches a selection change that did not start a new load.
                if (myToken != loadToken.get()) return@post
                if (cat != currentSelectedCategory) return@post

                refreshCategoryFocusRows()

                // Clears whatever paging state was written while the fetch ran, then installs this
                // page as the only content.
                resetMoviePaging()
                totalItemsCurrentCategory = total
                filmesListaPage.addAll(firstPageFinal)
                currentLoadedOffset = loadedOffset
                reachedEndOfPages = loadedOffset < pageSizeMovies
                isInitialLoading = false
                filmesListaAll = firstPageFinal
                filmesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                filmesAdapter.setItems(filmesListaPage)

                updateGridStatus()

                if (filmesListaPage.isNotEmpty()) {
                    // Posted so firstVisiblePosition and childCount describe the new items after
                    // layout. Focus moves into the grid only if a key asked for it or the grid
                    // already had focus.
                    gridFilmes.post {
                        try {
                            val startIdx = gridFilmes.firstVisiblePosition.coerceAtLeast(0)
                            val endIdx = (startIdx + gridFilmes.childCount - 1).coerceAtLeast(0)
                            filmesAdapter.preloadVisibleWindow(startIdx, endIdx)
                            if (moveFocusToGridAfterLoad || gridFilmes.hasFocus()) {
                                focusMoviePoster(0)
                            }
                        } catch (_: Exception) {
                        } finally {
                            moveFocusToGridAfterLoad = false
                        }
                    }
                } else if (!reachedEndOfPages) {
                    moveFocusToGridAfterLoad = false
                    handler.post { appendNextCategoryPage() }
                } else {
                    // Empty category with nothing more to load: focus goes back to the selected
                    // category row.
                    moveFocusToGridAfterLoad = false
                    focusSelectedCategory()
                }
            }
        }
    }

    /**
     * Appends the next page of the current category. isAppendingPage prevents two appends from
     * overlapping. Offset and token are captured before the background fetch and checked again
     * before the result is applied.
     */
    private fun appendNextCategoryPage() {
        if (isAppendingPage) return
        if (reachedEndOfPages) return
        if (isDbSearchMode) return

        if (currentDbCategory.isBlank()) return
        val cat = currentDbCategory
        val token = loadToken.get()
        val offset = currentLoadedOffset

        isAppendingPage = true

        ioExecutor.execute {
            val slice = try {
                // For the list-based categories, each call re-reads the whole list and slices it,
                // for example drop(96).take(96) for the second page.
                when (cat) {
                    "⭐ Favoritos" -> repo.listFavoriteMovies().drop(offset).take(pageSizeMovies)
                    "Adultos +18" -> repo.searchMovies("adult").drop(offset).take(pageSizeMovies)
                    "Continuar assistindo" -> repo.listContinueWatchingMovies().drop(offset).take(pageSizeMovies)
                    "Todos" -> repo.listAllMoviesPaged(offset, pageSizeMovies)
                    else -> repo.listMoviesByCategoryPaged(cat, offset, pageSizeMovies)
                }
            } catch (_: Exception) {
                emptyList()
            }

            val filteredSlice = try {
                filterAdultMoviesForCategory(ContentAccessManager.filterMovies(this, slice), cat)
            } catch (_: Exception) {
                emptyList()
            }

            val fetchedCount = slice.size
            val newOffset = offset + fetchedCount
            val endReached = fetchedCount < pageSizeMovies

            handler.post {
                try {
                    // isAppendingPage is cleared in finally, so a discarded result does not block
                    // later appends.
                    if (token != loadToken.get()) return@post
                    if (cat != currentSelectedCategory) return@post

                    currentLoadedOffset = newOffset
                    reachedEndOfPages = endReached

                    if (filteredSlice.isNotEmpty()) {
                        filmesListaPage.addAll(filteredSlice)
                        filmesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                        filmesAdapter.addItems(filteredSlice)
                        updateGridStatus()
                        // If a D-pad DOWN asked for an item beyond the loaded items, focus goes
                        // there now.
                        focusPendingMovieAfterAppendIfNeeded()
                    } else if (endReached) {
                        pendingMovieFocusAfterAppend = -1
                        updateGridStatus()
                    }
                } finally {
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

    /**
     * Starts a database search. Queries under 2 trimmed characters are ignored. The selected
     * category becomes "__BUSCA__" plus the query, so callbacks for categories and for older
     * queries fail their checks.
     */
    private fun loadSearchFirstPage(query: String) {
        val q = query.trim()
        if (q.length < 2) return

        val token = loadToken.incrementAndGet()
        currentSelectedCategory = "__BUSCA__$q"
        currentSearchQuery = q
        isDbSearchMode = true
        resetMoviePaging()
        movieFocusRequestToken++
        movieFocusMoveInProgress = false
        moviePendingFocusPosition = -1
        pendingMovieFocusAfterAppend = -1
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

                // For searches, the total is simply the number of filtered results loaded so far.
                totalItemsCurrentCategory = filtered.size
                filmesListaPage.clear()
                filmesListaPage.addAll(filtered)
                currentLoadedOffset = fetchedCount
                reachedEndOfPages = fetchedCount < pageSizeMovies
                filmesListaAll = filtered

                // Focus state is cleared again because the user may have moved around the empty
                // grid while the search ran.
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

    /**
     * Search counterpart of appendNextCategoryPage, with the same guards, offset rule and
     * empty-page chaining. After each page the result count is updated from the loaded list.
     */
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

    /**
     * With 96 loaded, the trigger is 56, so a last visible index of 60 requests more. With fewer
     * than 40 loaded, the trigger is 0 and any scroll qualifies.
     */
    private fun maybeLoadMoreByScroll(lastVisibleItem: Int) {
        if (isAppendingPage || reachedEndOfPages || filmesListaPage.isEmpty()) return
        val triggerAt = (filmesListaPage.size - loadMoreThresholdMovies).coerceAtLeast(0)
        if (lastVisibleItem >= triggerAt) {
            if (isDbSearchMode) appendNextSearchPage() else appendNextCategoryPage()
        }
    }

    /**
     * Same threshold as scrolling, applied to the focused poster position.
     */
    private fun maybeLoadMoreForMovieFocus(position: Int) {
        if (isAppendingPage || reachedEndOfPages || filmesListaPage.isEmpty()) return
        val triggerAt = (filmesListaPage.size - loadMoreThresholdMovies).coerceAtLeast(0)
        if (position >= triggerAt) {
            if (isDbSearchMode) appendNextSearchPage() else appendNextCategoryPage()
        }
    }

    /**
     * Public entry point used by click, PIN and search code. It delegates straight to the
     * first-page loader.
     */
    fun carregarFilmesCategoriaDoDb(cat: String, force: Boolean) {
        loadCategoryFirstPage(cat, force)
    }

    /**
     * A new screen starts with no adult category unlocked.
     */
    private fun prepararSessaoAdulto() { unlockedCats.clear()
    }

    /**
     * Clears earlier clock callbacks first, so calling this again does not start a second loop.
     * The runnable re-posts itself every second even after an exception, because postDelayed sits
     * outside the try. onDestroy stops it.
     */
    private fun iniciarHoraESaudacao() {
        clockHandler.removeCallbacksAndMessages(null)

        val r = object : Runnable {
            override fun run() {
                try {
                    // Time is read in the America/Sao_Paulo zone. For example, 04:59 shows "Boa
                    // noite • 04:59" and 12:00 shows "Boa tarde".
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

                clockHandler.postDelayed(this, 1000)
            }
        }

        clockHandler.post(r)
    }

    /**
     * Example: "Ação Épica!" is lowercased and NFD-decomposed, its accent marks are removed, "!"
     * becomes a space, and runs of spaces collapse, giving "acao epica". If normalization throws,
     * only trim and lowercase are applied.
     */
    private fun normKey(s: String): String {
        return try {
            val t = s.trim().lowercase(Locale.getDefault())
            val nfd = Normalizer.normalize(t, Normalizer.Form.NFD)
            nfd.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            s.trim().lowercase(Locale.getDefault())
        }
    }

    /**
     * A normalized query shorter than 2 characters returns the list unchanged. Otherwise it keeps
     * items whose normalized name contains the normalized query, and a null name counts as "".
     */
    private fun filterMoviesInMemory(list: List<MovieItem>, q: String): List<MovieItem> {
        val qq = normKey(q)
        if (qq.length < 2) return list
        return list.filter { normKey(it.nome ?: "").contains(qq) }
    }

    /**
     * An adult category the user has unlocked keeps every item. Anywhere else, items that
     * AdultContentManager flags by name or category are removed.
     */
    private fun filterAdultMoviesForCategory(list: List<MovieItem>, category: String?): List<MovieItem> {
        if (AdultContentManager.isAdultCategory(category) && isAdultCategoryUnlocked(category)) return list
        return list.filter { !AdultContentManager.isAdultContent(it.nome, it.category) }
    }

    /**
     * Matching is by substring on the normalized name, so any key appearing anywhere inside the
     * name marks the category as adult. The exception is "18", which counts only when not part of
     * a longer number: "+18" matches, "Filmes 2018" does not.
     */
    private fun isAdultCategoryByName(cat: String?): Boolean {
        val c = normKey(cat.orEmpty())
        val keys = listOf("adulto", "adultos", "18", "18+", "+18", "porno", "porn", "pornografia", "sex", "sexy", "xxx", "hentai", "erotico", "erotica", "hot")
        return keys.any { if (it == "18") Regex("(^|\\D)18(\\D|$)").containsMatchIn(c) else c.contains(it) }
    }

    /**
     * Compared ignoring case. A null category matches no entry.
     */
    private fun isAdultCategoryUnlocked(cat: String?): Boolean {
        return unlockedCats.any { it.equals(cat, ignoreCase = true) }
    }

    /**
     * Only a category AdultContentManager calls adult can be blocked, and it stays blocked until
     * its name is in unlockedCats.
     */
    private fun isCategoryBlockedMovie(cat: String?): Boolean {
        if (!AdultContentManager.isAdultCategory(cat)) return false
        return !isAdultCategoryUnlocked(cat)
    }

    private fun isAdultBlockEnabled(): Boolean = AdultContentManager.isEnabled(this)

    /**
     * Stops with a toast when adult content is off or no PIN is configured. The positive button is
     * given a null listener and overridden after show(), because getButton returns null before
     * show. The override keeps the dialog open on a wrong PIN. On success the category is added to
     * unlockedCats, the list is redrawn without the lock icon, and onOk runs after dismiss.
     */
    private fun pedirPin(cat: String?, onOk: () -> Unit) {
        if (!isAdultBlockEnabled()) return Toast.makeText(this, "Ative o conteúdo adulto em Google TV Settings", Toast.LENGTH_SHORT).show()
        if (!AdultContentManager.isPinConfigured(this)) return Toast.makeText(this, "Defina um código adulto de 4 a 12 dígitos em Google TV Settings", Toast.LENGTH_SHORT).show()
        val ctx = this
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 18, 24, 6)
        }
        val msg = TextView(ctx).apply {
            text = "Digite o código adulto para liberar:"
            setTextColor(Color.WHITE)
            textSize = 14f
        }
        val catLabel = TextView(ctx).apply {
            text = cat.orEmpty()
            setTextColor(AppAccentManager.getAccentColor(ctx))
            textSize = 13f
            setPadding(0, 6, 0, 12)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val pin = EditText(ctx).apply {
            hint = "Código adulto"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            // Numeric password input capped at 12 digits, matching the 4 to 12 digit rule in the
            // toast.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setSingleLine(true)
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
        }
        container.addView(msg)
        container.addView(catLabel)
        container.addView(pin)
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("Categoria adulta bloqueada")
            .setView(container)
            .setCancelable(true)
            .setPositiveButton("Liberar", null)
            .setNegativeButton("Cancelar", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val typed = pin.text?.toString()?.trim().orEmpty()
            if (!AdultContentManager.matchesPin(this, typed)) {
                Toast.makeText(this, "Código adulto incorreto", Toast.LENGTH_SHORT).show()
                pin.setText("")
                pin.requestFocus()
                return@setOnClickListener
            }
            unlockedCats.add(cat.orEmpty())
            handler.post {
                txtBuscarHint.text = ""
                categoriasAdapter.notifyDataSetChanged()
            }
            dialog.dismiss()
            onOk()
        }
        // Focus is requested 50 ms later, once the dialog window has its views attached.
        handler.postDelayed({ try { pin.requestFocus() } catch (_: Exception) {} }, 50)
    }

    /**
     * Builds a new drawable on every call. A focused row gets a darker fill (alpha 132 against
     * 102) and a 3 dp accent stroke; other rows get no stroke.
     */
    private fun buildCategoryBackground(isSelected: Boolean): GradientDrawable {
        val drawable = GradientDrawable().apply {
            cornerRadius = tvGridDp(14).toFloat()
            setColor(if (isSelected) Color.argb(132, 0, 0, 0) else Color.argb(102, 0, 0, 0))
            if (isSelected) {
                setStroke(tvGridDp(3), AppAccentManager.getAccentColor(this@MoviesActivity))
            } else {
                setStroke(0, Color.TRANSPARENT)
            }
        }
        return drawable
    }

    private fun configurarInteracao() {
        // A category click first clears any search text, then records the position and cancels a
        // pending hover selection. A locked category asks for the PIN and loads after it.
        listCategorias.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
            limparBuscaSeNecessario()
            val cat = categoriasLista.getOrNull(pos) ?: return@OnItemClickListener
            ultimaCategoria = pos
            currentSelectedCategory = cat
            lastCategoryFocusPosition = pos
            refreshCategoryFocusRows()
            categoriaHoverHandler.removeCallbacksAndMessages(null)
            if (isCategoryBlockedMovie(cat)) {
                pedirPin(cat) { carregarFilmesCategoriaDoDb(cat, true) }
                return@OnItemClickListener
            }
            selecionarCategoria(pos, true)
        }
        listCategorias.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                refreshCategoryFocusRows()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // The list itself has no key listener. Keys are handled per row through the listener set
        // in CategoriasAdapter.getView.
        listCategorias.setOnKeyListener(null)
        gridFilmes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                refreshMovieGridFocus(lastGridFocusPosition, lastGridFocusPosition)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                refreshMovieGridFocus(lastGridFocusPosition, lastGridFocusPosition)
            }
        }
        gridFilmes.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
            if (SystemClock.elapsedRealtime() < suppressNextClickUntil) {
                return@OnItemClickListener
            }
            abrirPlayer(pos)
        }

        // When the ListView container (not a row) takes focus, the posted block moves focus to the
        // remembered row, or to ultimaCategoria. The isFocused check skips this when a row already
        // took focus in the meantime.
        listCategorias.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && categoriasLista.isNotEmpty()) {
                handler.post {
                    if (!listCategorias.isFocused) return@post
                    val focusTarget = lastCategoryFocusPosition.takeIf { it in categoriasLista.indices } ?: ultimaCategoria
                    focusMovieCategory(focusTarget)
                }
            } else {
                handler.post { refreshCategoryFocusRows() }
            }
        }

        // Focus landing on the grid container is passed on to a concrete poster chosen by
        // getSafeMovieGridPosition.
        gridFilmes.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && filmesAdapter.count > 0) {
                handler.post { focusMoviePoster(getSafeMovieGridPosition()) }
            }
        }
    }

    /**
     * Returns true when a directional ACTION_DOWN should be ignored. A non-repeat event with the
     * same key and downTime as the last handled one counts as the same press delivered twice.
     * Repeats are dropped while under 75 ms have passed since the last handled one. For example,
     * repeats 50 ms apart alternate between handled and dropped.
     */
    private fun consumeMovieCategoryDirectionalDuplicate(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false
        val now = SystemClock.elapsedRealtime()
        if (event.repeatCount > 0) {
            if (keyCode == lastMovieCategoryDirectionalKey && event.downTime > 0L && event.downTime == lastMovieCategoryDirectionalDownTime && lastMovieCategoryDirectionalAt > 0L && now - lastMovieCategoryDirectionalAt < 75L) return true
            lastMovieCategoryDirectionalKey = keyCode
            lastMovieCategoryDirectionalDownTime = event.downTime
            lastMovieCategoryDirectionalAt = now
            return false
        }
        if (keyCode == lastMovieCategoryDirectionalKey && event.downTime > 0L && event.downTime == lastMovieCategoryDirectionalDownTime) return true
        lastMovieCategoryDirectionalKey = keyCode
        lastMovieCategoryDirectionalDownTime = event.downTime
        lastMovieCategoryDirectionalAt = now
        return false
    }

    private fun handleMovieCategoryKey(sourcePosition: Int, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (categoriasLista.isEmpty()) return false
        // Prefers the row that last had focus, then the row that sent the key, then
        // ultimaCategoria, and clamps the result to the list.
        val resolvedPosition = lastCategoryFocusPosition.takeIf { it in categoriasLista.indices }
            ?: sourcePosition.takeIf { it in categoriasLista.indices }
            ?: ultimaCategoria
        val safePos = resolvedPosition.coerceIn(0, categoriasLista.lastIndex)
        val cat = categoriasLista.getOrNull(safePos).orEmpty()

        if (consumeMovieCategoryDirectionalDuplicate(keyCode, event)) return true

        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && isCategoryBlockedMovie(cat)) {
            pedirPin(cat) { carregarFilmesCategoriaDoDb(cat, true) }
            return true
        }

        // UP on the first row goes to the Home button, and DOWN on the last row is consumed
        // without moving. Both bump the category focus token where needed so a pending row focus
        // does not steal focus back.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (safePos > 0) focusMovieCategory(safePos - 1)
                else {
                    movieCategoryFocusRequestToken++
                    findViewById<View>(R.id.btnHome)?.requestFocus()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                val next = (safePos + 1).coerceAtMost(categoriasLista.lastIndex)
                if (next != safePos) focusMovieCategory(next)
                return true
            }
            // RIGHT on a locked category is consumed but does nothing. Otherwise, if the grid is
            // empty, the category is loaded first, and moveFocusToGridAfterLoad lets the load move
            // focus once items arrive.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                movieCategoryFocusRequestToken++
                if (!isCategoryBlockedMovie(cat)) {
                    moveFocusToGridAfterLoad = true
                    if (filmesListaPage.isEmpty()) selecionarCategoria(safePos, true)
                    focusFirstMovieOrCategory()
                }
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                categoriaHoverHandler.removeCallbacksAndMessages(null)
                moveFocusToGridAfterLoad = true
                selecionarCategoria(safePos, true)
                focusFirstMovieOrCategory()
                return true
            }
        }
        return false
    }

    /**
     * OK segurado em "Continuar assistindo" remove o filme (iniciarLongPress/finalizarLongPress).
     * As setas andam pela grade com foco explícito; abaixo do último item carregado pede a
     * próxima página e foca o alvo quando ela chegar.
     */
    private fun handleMoviePosterKey(position: Int, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // OK is handled here only in "Continuar assistindo". Anywhere else it returns false,
            // so the normal click path opens the movie.
            if (categoriasLista.getOrNull(ultimaCategoria) != "Continuar assistindo") return false
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) iniciarLongPress(position)
            else if (event.action == KeyEvent.ACTION_UP) finalizarLongPress(position)
            return true
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false
        // Non-DOWN directional events are still consumed, so the GridView's own navigation never
        // runs.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        val now = SystemClock.elapsedRealtime()
        // O DOWN que saiu da busca já focou o primeiro card; não desce mais uma linha.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (event.downTime == movieSearchExitDownTime || now < suppressMovieDownFromSearchUntil)) return true
        if (keyCode == lastMovieDirectionalKey && event.downTime == lastMovieDirectionalDownTime && now - lastMovieDirectionalAt < movieDirectionalDuplicateWindowMs) return true
        lastMovieDirectionalKey = keyCode
        lastMovieDirectionalDownTime = event.downTime
        lastMovieDirectionalAt = now

        val cols = numCols.coerceAtLeast(1)
        val count = filmesAdapter.count
        when (keyCode) {
            // With 4 columns, position 8 is in column 0, so LEFT goes to the category list, while
            // position 9 goes to 8. RIGHT on column 3 or on the last item is consumed without
            // moving. UP on positions 0 to 3 goes to the search field.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (position % cols == 0) focusSelectedCategory() else focusMoviePoster(position - 1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (position % cols != cols - 1 && position + 1 < count) focusMoviePoster(position + 1)
            KeyEvent.KEYCODE_DPAD_UP -> if (position < cols) inputBuscar.requestFocus() else focusMoviePoster(position - cols)
            else -> {
                // With 96 items loaded, DOWN from 93 targets 97. If more pages exist, 97 is kept
                // as pending focus and a load is requested. At the end of the list, with 10 items,
                // DOWN from 6 (row 1, last row 2) focuses 9, and DOWN from 9 does nothing.
                val target = position + cols
                when {
                    target < count -> focusMoviePoster(target)
                    !reachedEndOfPages -> {
                        pendingMovieFocusAfterAppend = target
                        maybeLoadMoreForMovieFocus(count - 1)
                    }
                    // Última linha incompleta abaixo: vai para o último filme.
                    position / cols < (count - 1) / cols -> focusMoviePoster(count - 1)
                }
            }
        }
        return true
    }

    /**
     * Returns true when the request is finished: done, out of range or stale. Returns false when
     * the target cell is not laid out or refuses focus, so the caller can scroll and retry. A
     * stale token returns true without changing any state.
     */
    private fun focusMovieChildAndReveal(target: Int, token: Int): Boolean {
        if (token != movieFocusRequestToken) return true
        val count = filmesAdapter.count
        if (target !in 0 until count) {
            finishMovieFocusMove(token)
            return true
        }

        val first = gridFilmes.firstVisiblePosition
        val idx = target - first
        if (idx !in 0 until gridFilmes.childCount) return false

        val child = gridFilmes.getChildAt(idx)
        val rect = Rect(0, 0, child.width.coerceAtLeast(1), child.height.coerceAtLeast(1))

        // Padrão Android: primeiro mostra a linha; depois pede foco explícito; e reforça a visibilidade.
        try { child.requestRectangleOnScreen(rect, true) } catch (_: Exception) {}
        val gotFocus = try {
            if (!child.hasFocus()) child.requestFocus() else true
        } catch (_: Exception) {
            false
        }
        if (!gotFocus) return false
        try { child.requestRectangleOnScreen(rect, true) } catch (_: Exception) {}

        lastGridFocusPosition = target
        moviePendingFocusPosition = -1
        try { filmesAdapter.setFocusedPosition(target) } catch (_: Exception) {}
        refreshMovieGridFocus(target, target)
        finishMovieFocusMove(token)
        return true
    }

    /**
     * Ignored for stale tokens. Clears the in-progress flag, and the pending position too once
     * focus has reached it.
     */
    private fun finishMovieFocusMove(token: Int) {
        if (token != movieFocusRequestToken) return
        movieFocusMoveInProgress = false
        if (moviePendingFocusPosition == lastGridFocusPosition) {
            moviePendingFocusPosition = -1
        }
    }

    /**
     * One-shot. The 40 ms delay lets the appended items lay out. The target is clamped because
     * filtering may add fewer items than expected: pending 97 with 95 items focuses 94.
     */
    private fun focusPendingMovieAfterAppendIfNeeded() {
        val pending = pendingMovieFocusAfterAppend
        if (pending < 0) return
        pendingMovieFocusAfterAppend = -1
        gridFilmes.postDelayed({
            val count = filmesAdapter.count
            if (count > 0) focusMoviePoster(pending.coerceIn(0, count - 1))
        }, 40)
    }

    /**
     * Returns -1 for an empty adapter. Otherwise it prefers the last focused poster, then the
     * GridView selection, then the checked item, then 0.
     */
    private fun getSafeMovieGridPosition(): Int {
        val count = filmesAdapter.count
        if (count <= 0) return -1
        var pos = gridFilmes.selectedItemPosition
        val checked = gridFilmes.checkedItemPosition
        if (lastGridFocusPosition in 0 until count) pos = lastGridFocusPosition
        else if (pos !in 0 until count) {
            pos = if (checked in 0 until count) checked else 0
        }
        return pos.coerceIn(0, count - 1)
    }

    private fun selectMovieGridPosition(position: Int, @Suppress("UNUSED_PARAMETER") smooth: Boolean) {
        // Filmes usa foco puro. Nada de checked/selected no GridView para evitar highlight duplicado/pisca.
        focusMoviePoster(position)
    }

    /**
     * Foca o pôster da posição; se a célula ainda não está disposta, rola até ela e tenta de novo
     * após o layout.
     */
    private fun focusMoviePoster(position: Int) {
        if (position !in 0 until filmesAdapter.count) return
        // Pre-incrementing the token invalidates every earlier pending attempt before this one
        // starts.
        val token = ++movieFocusRequestToken
        movieFocusMoveInProgress = true
        moviePendingFocusPosition = position
        if (focusMovieChildAndReveal(position, token)) return
        // setSelection scrolls the grid so the cell is created. The posted retry runs after
        // layout, and if it still fails, finishMovieFocusMove clears the in-progress flag so later
        // focus events are accepted.
        gridFilmes.setSelection(position)
        gridFilmes.post {
            if (!focusMovieChildAndReveal(position, token)) finishMovieFocusMove(token)
        }
    }

    // Atualiza apenas as linhas de categorias visíveis.
    private fun refreshCategoryFocusRows() {
        try {
            val count = listCategorias.childCount
            for (i in 0 until count) {
                val child = listCategorias.getChildAt(i) ?: continue
                val hasFocus = child.hasFocus()
                child.background = buildCategoryBackground(hasFocus)
                child.isSelected = hasFocus
                child.isActivated = hasFocus
                child.scaleX = 1f
                child.scaleY = 1f
                child.findViewById<TextView>(R.id.textItem)?.isSelected = hasFocus
            }
        } catch (_: Exception) {
            try { categoriasAdapter.notifyDataSetChanged() } catch (_: Exception) {}
        }
    }

    /**
     * Both arguments are ignored. Nothing is done while the grid is scrolling. Otherwise every
     * visible child is rebound with its adapter position (first visible + child index).
     */
    private fun refreshMovieGridFocus(@Suppress("UNUSED_PARAMETER") oldPos: Int, @Suppress("UNUSED_PARAMETER") newPos: Int) {
        if (movieGridScrolling) return
        // Só altera o estado de foco nos itens visíveis.
        try {
            val first = gridFilmes.firstVisiblePosition
            val count = gridFilmes.childCount
            for (i in 0 until count) {
                val child = gridFilmes.getChildAt(i) ?: continue
                val pos = first + i
                filmesAdapter.bindFocusState(child, pos)
            }
        } catch (_: Exception) {
            try { gridFilmes.invalidateViews() } catch (_: Exception) {}
        }
    }

    /**
     * Cancels any earlier hold, which also redraws the status, then schedules removal 3000 ms
     * later. The removal runs only if the hold is still on the same position.
     */
    private fun iniciarLongPress(pos: Int) {
        cancelarLongPress()
        longPressActivePos = pos
        longPressStartedAt = SystemClock.elapsedRealtime()
        longPressTriggered = false
        val r = Runnable {
            if (longPressActivePos == pos) {
                removerDeContinuarAssistindo(pos)
            }
        }
        longPressRunnable = r
        longPressHandler.postDelayed(r, 3000L)
        txtBuscarHint.text = "Segure OK por 3s no filme para remover da lista"
    }

    /**
     * Elapsed time is read before cancelarLongPress resets the start time. An UP with no matching
     * DOWN leaves the start at 0, so elapsed is large and the release ends in the last branch
     * without opening the player.
     */
    private fun finalizarLongPress(pos: Int) {
        val elapsed = SystemClock.elapsedRealtime() - longPressStartedAt
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null

        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
        if (cat != "Continuar assistindo") {
            cancelarLongPress()
            return
        }

        // Já removeu no runnable. Soltar não deve abrir o player.
        if (longPressTriggered) {
            suppressNextClickUntil = SystemClock.elapsedRealtime() + 800L
            cancelarLongPress()
            return
        }

        // Se soltou antes dos 3s, comportamento normal: abrir o player.
        if (elapsed < 3000L) {
            cancelarLongPress()
            abrirPlayer(pos)
            return
        }

        // Caso extremo: aguardou os 3s, mas o runnable não chegou a apagar.
        suppressNextClickUntil = SystemClock.elapsedRealtime() + 800L
        cancelarLongPress()
    }

    private fun cancelarLongPress() {
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null
        longPressActivePos = -1
        longPressStartedAt = 0L
        longPressTriggered = false
        if (!emBusca) updateGridStatus()
    }

    /**
     * The item is captured on the main thread before the background removal, because the list is
     * replaced by the reload that follows. The reload only happens if the user is still on
     * "Continuar assistindo".
     */
    private fun removerDeContinuarAssistindo(pos: Int) {
        if (pos < 0 || pos >= filmesListaPage.size) {
            cancelarLongPress()
            return
        }
        val item = filmesListaPage[pos]
        // Bloqueia o clique que veio logo depois do KeyUp, evitando entrar no player por engano.
        longPressTriggered = true
        suppressNextClickUntil = SystemClock.elapsedRealtime() + 1200L
        // A failed removal is reported in the toast. The reload and cancel still run on the main
        // thread.
        ioExecutor.execute {
            val removed = try {
                repo.removeContinueWatching("movie", item.url)
                true
            } catch (_: Exception) {
                false
            }
            handler.post {
                Toast.makeText(this, if (removed) "Removido de Continuar assistindo" else "Não foi possível remover de Continuar assistindo", Toast.LENGTH_SHORT).show()
                if (categoriasLista.getOrNull(ultimaCategoria).orEmpty() == "Continuar assistindo") {
                    carregarFilmesCategoriaDoDb("Continuar assistindo", force = true)
                }
                cancelarLongPress()
            }
        }
    }

    private fun configurarBusca() {
        // DPAD DOWN no campo de busca leva o foco para o primeiro card da grade.
        inputBuscar.setOnKeyListener { _, keyCode, event ->
            when {
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN && filmesListaPage.isNotEmpty() -> {
                    val catName = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
                    // On a locked category the key is consumed and focus stays in the search
                    // field.
                    if (isCategoryBlockedMovie(catName)) return@setOnKeyListener true

                    // Only the first DOWN acts. The poster dedupe state is reset, this press's
                    // downTime and a 350 ms window are recorded so the poster handler ignores the
                    // same press, and poster 0 is focused after layout. With an empty grid, DOWN
                    // is not consumed here, so the view's default focus movement applies.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        suppressMovieDownFromSearchUntil = SystemClock.elapsedRealtime() + 350L
                        movieSearchExitDownTime = event.downTime
                        lastMovieDirectionalKey = 0
                        lastMovieDirectionalDownTime = Long.MIN_VALUE
                        lastMovieDirectionalAt = 0L
                        movieFocusRequestToken += 1
                        movieFocusMoveInProgress = false
                        moviePendingFocusPosition = -1
                        pendingMovieFocusAfterAppend = -1
                        lastGridFocusPosition = -1
                        try { filmesAdapter.setFocusedPosition(-1) } catch (_: Exception) {}
                        refreshMovieGridFocus(-1, -1)
                        gridFilmes.post {
                            if (!isFinishing && filmesAdapter.count > 0) focusMoviePoster(0)
                        }
                    }
                    true
                }
                else -> false
            }
        }

        inputBuscar.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                // Evita reprocessar sem real mudança, evitando carga extra.
                if (q == ultimaQuery) return
                ultimaQuery = q
                // 120 ms debounce: each change cancels the pending search and schedules a new one.
                // Typing "mat" quickly runs a single search for "mat".
                buscaHandler.removeCallbacksAndMessages(null)
                buscaHandler.postDelayed({ aplicarBusca(q) }, 120)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun aplicarBusca(qRaw: String) {
        val q = qRaw.trim()
        // The selected category decides both the lock check and where a cleared query returns to.
        // Clearing a query down to "a" after a search reloads that category.
        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()

        if (isCategoryBlockedMovie(cat)) {
            txtBuscarHint.text = getTopHintText()
            return
        }

        // Menos de 2 letras não pesquisa nada.
        // Se a busca antiga estava ativa, volta automaticamente para a categoria atual.
        if (q.length < 2) {
            if (emBusca) {
                emBusca = false
                txtBuscarHint.text = getTopHintText()
                carregarFilmesCategoriaDoDb(cat, force = false)
            }
            return
        }

        emBusca = true
        loadSearchFirstPage(q)
    }

    private fun limparBuscaSeNecessario() {
        // Limpa o texto da busca e volta ao estado sem filtro.
        if (inputBuscar.text.isNotEmpty()) {
            buscaHandler.removeCallbacksAndMessages(null)
            inputBuscar.setText("")
            ultimaQuery = ""
            emBusca = false
            txtBuscarHint.text = getTopHintText()
        }
    }

    /**
     * Out-of-range positions are ignored. A locked category records the selection but shows an
     * empty grid and the unlock hint instead of loading.
     */
    private fun selecionarCategoria(pos: Int, force: Boolean) {
        if (pos < 0 || pos >= categoriasLista.size) return
        ultimaCategoria = pos
        lastCategoryFocusPosition = pos
        val cat = categoriasLista[pos]
        currentSelectedCategory = cat
        refreshCategoryFocusRows()

        if (isCategoryBlockedMovie(cat)) {
            filmesListaAll = emptyList()
            resetMoviePaging()

            filmesAdapter.setContinueWatchingMode(false)
            filmesAdapter.setItems(emptyList())
            txtBuscarHint.setText(getTopHintText())
            return
        }

        carregarFilmesCategoriaDoDb(cat, force)
    }

    /**
     * Runs 30 ms later. If the grid is still empty (the load is still running), the category row
     * gets focus, and moveFocusToGridAfterLoad moves focus into the grid when the page arrives.
     */
    private fun focusFirstMovieOrCategory() {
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

    /**
     * Posted, and clamps ultimaCategoria into range, so it works even while the list is being
     * rebuilt.
     */
    private fun focusSelectedCategory() {
        handler.post {
            if (categoriasLista.isEmpty()) return@post
            val pos = ultimaCategoria.coerceIn(0, categoriasLista.lastIndex)
            focusMovieCategory(pos)
        }
    }

    // Foca a linha da categoria; rola até ela e foca após o layout, salvo se outro pedido chegou antes.
    private fun focusMovieCategory(pos: Int) {
        if (pos !in categoriasLista.indices) return
        val token = ++movieCategoryFocusRequestToken
        lastCategoryFocusPosition = pos
        listCategorias.setSelection(pos)
        listCategorias.post {
            if (token != movieCategoryFocusRequestToken) return@post
            // Child indices are relative to the first visible row, and a row still off screen
            // yields null.
            listCategorias.getChildAt(pos - listCategorias.firstVisiblePosition)?.requestFocus()
            refreshCategoryFocusRows()
        }
    }

    // ================= CLIQUE FILME =================
    fun openMovieFromAdapterPosition(position: Int) {
        try {
            abrirPlayer(position)
        } catch (_: Exception) { }
    }

    /**
     * A locked category opens the PIN dialog. The position is re-checked inside the callback
     * because the list can change while the dialog is open.
     */
    private fun abrirPlayer(position: Int) {
        val catAtual = categoriasLista.getOrNull(ultimaCategoria) ?: ""

        if (isCategoryBlockedMovie(catAtual)) {

            // Categoria bloqueada: só abre depois do PIN
            pedirPin(catAtual) {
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
        if (position !in 0..filmesListaPage.lastIndex) return

        // Remembered so onResume can refocus this poster when the user comes back.
        lastMoviePosition = position
        val item = filmesListaPage[position]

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
                putExtra("stream_id", movieIdNorm)
                putExtra("movie_pos", position)
                putExtra("category", item.category ?: "")
                // Passa o rating do catálogo só se for maior que zero
                item.tmdb_rating?.let { if (it > 0f) putExtra("rating", it) }
            }
        )
    }

    /**
     * With focus in the grid, BACK moves focus to the selected category. From anywhere else it
     * goes home.
     */
    override fun onBackPressed() {
        // Cancela long press pendente
        cancelarLongPress()
        when {
            gridFilmes.hasFocus() -> {
                focusSelectedCategory()
            }
            else -> NavigationHomeHelper.goHome(this)
        }
    }

    /**
     * Access rules are reloaded right away. Counts and caches are cleared 350 ms later, just
     * before the category list is rebuilt.
     */
    fun onAccessRulesChanged() {
        // Recarrega as regras de acesso, limpa caches de categoria e recarrega as categorias
        try { ContentAccessManager.ensureLoaded(this) } catch (_: Throwable) {}

        handler.postDelayed({
            try {
                categoryCountMap.clear()
                categoryCountReady.clear()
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
        // At density 1 with a 900 px width and no login background: effective width 928,
        // (928+2)/(124+2) = 7 columns (inside 5 to 9), minus one gives 6. With the login
        // background the 96 dp margin gives 1024, then 8, 7, and finally 6.
        val usePlayPanel = ThemeModeResolver.usesLoginBackground(this)

        val rightSafePx = if (usePlayPanel) tvGridDp(96) else 0
        val bottomSafeFloorPx = tvGridDp(28)

        val effectiveWidthPx = (contentWidthPx + rightSafePx + bottomSafeFloorPx)
            .coerceAtLeast(tvGridDp(520))

        val posterCardWidthPx = tvGridDp(124)
        val spacingPx = tvGridDp(2)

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
                // The category column is 224 dp with the login background theme and 144 dp
                // otherwise.
                width = tvGridDp(if (ThemeModeResolver.usesLoginBackground(this@MoviesActivity)) 224 else 144)
            }.also { listCategorias.layoutParams = it }

            listCategorias.setDividerHeight(tvGridDp(2))
            listCategorias.setPadding(tvGridDp(4), tvGridDp(4), tvGridDp(4), tvGridDp(4))
            listCategorias.setClipToPadding(true)
            listCategorias.setClipChildren(true)
            listCategorias.overScrollMode = View.OVER_SCROLL_NEVER

            // Lista de categorias focável por D-pad no Android TV.
            listCategorias.isFocusable = true
            listCategorias.isFocusableInTouchMode = false
            // itemsCanFocus lets the per-row focus and key listeners in CategoriasAdapter receive
            // D-pad focus.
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
            gridFilmes.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            gridFilmes.choiceMode = GridView.CHOICE_MODE_SINGLE
            gridFilmes.nextFocusLeftId = R.id.listCategorias
            listCategorias.nextFocusRightId = gridFilmes.id
            gridFilmes.isSmoothScrollbarEnabled = true
            gridFilmes.isFastScrollEnabled = false

            // Poster sizes need the grid's measured size, so they are computed after the first
            // layout and again whenever the width or height changes.
            gridFilmes.post { updateResponsivePosterGridMetrics() }
            gridFilmes.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val newWidth = right - left
                val newHeight = bottom - top
                val oldWidth = oldRight - oldLeft
                val oldHeight = oldBottom - oldTop
                if (newWidth != oldWidth || newHeight != oldHeight) {
                    updateResponsivePosterGridMetrics()
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Sizes the poster cells so about two rows fit. At density 1 with a 900×600 content area:
     * column width (900-6)/4 = 223, row space (600-4)/2 = 298, image space 290, natural width
     * 290/1.5+4 = 197. The final width is min(223, 197+38) = 223. The height is min(219×1.5 = 328,
     * 290) = 290, and the row is 290+8 = 298.
     */
    private fun updateResponsivePosterGridMetrics() {
        try {
            val viewportWidth = gridFilmes.width - gridFilmes.paddingLeft - gridFilmes.paddingRight
            val totalGridHeight = gridFilmes.height - gridFilmes.paddingTop - gridFilmes.paddingBottom
            // Sizes of 420 dp wide or 200 dp tall and below are skipped, since they come from a
            // grid not yet laid out.
            if (viewportWidth <= tvGridDp(420) || totalGridHeight <= tvGridDp(200)) return
            if (viewportWidth == lastMovieGridContentWidth && totalGridHeight == lastMovieGridContentHeight) return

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

    private fun isAdultSessionUnlocked(): Boolean = false

    private fun setAdultSessionUnlocked(unlocked: Boolean) {
    }

    private fun preloadNextCategories(currentCat: String) {
    }

    /**
     * Clears leftover focus visuals and drops every PIN unlock. If the adult setting changed since
     * the last resume, it reloads the categories and returns. Otherwise it empties the grid if the
     * selected category is now locked, and restores focus to the last opened movie 40 ms later.
     */
    override fun onResume() {
        super.onResume()
        clearMovieGridContainerFocusArtifacts()
        try {
            filmesAdapter.clearVisibleFocusVisuals()
        } catch (_: Exception) {
        }

        // Recarrega as categorias se o conteúdo adulto foi ligado/desligado fora desta tela.
        val adultNow = AdultContentManager.isEnabled(this)
        val adultChangedWhileInSettings = adultEnabledSeen != null && adultEnabledSeen != adultNow
        adultEnabledSeen = adultNow

        RemoteMessageManager.checkAndShow(this)
        ContentAccessManager.warm(this)

        // Desbloqueios são temporários e só duram enquanto a tela de filmes está aberta.
        unlockedCats.clear()
        categoriasAdapter.notifyDataSetChanged()
        if (adultChangedWhileInSettings) {
            carregarCategoriasDoDb()
            return
        }

        // Se a categoria selecionada está bloqueada, não restaura seus filmes.
        val selectedCat = categoriasLista.getOrNull(ultimaCategoria)
        // After a return the unlock is gone, so movies of an adult category opened earlier are
        // removed from the grid.
        if (isCategoryBlockedMovie(selectedCat.orEmpty())) {
            resetMoviePaging()
            filmesAdapter.setContinueWatchingMode(false)
            filmesAdapter.setItems(emptyList())
            txtBuscarHint.text = getTopHintText()
        }

        // Restaura o foco no último filme da grade.
        if (lastMoviePosition >= 0 && filmesListaPage.isNotEmpty()) {
            handler.postDelayed({
                try {
                    focusMoviePoster(lastMoviePosition)
                    val first = gridFilmes.firstVisiblePosition
                    val last = first + gridFilmes.childCount - 1
                    filmesAdapter.preloadVisibleWindow(first.coerceAtLeast(0), last.coerceAtLeast(0))
                } catch (_: Exception) {
                }
            }, 40)
        } else {
            updateGridStatus()
        }
    }

    /**
     * Bumps the focus token so posted focus attempts stop, and relocks every adult category before
     * the screen goes to the background.
     */
    override fun onPause() {
        try {
            filmesAdapter.clearVisibleFocusVisuals()
        } catch (_: Exception) {
        }
        movieFocusRequestToken++
        movieFocusMoveInProgress = false
        moviePendingFocusPosition = -1
        super.onPause()

        // Garante bloqueio novamente ao sair da tela.
        unlockedCats.clear()
        categoriasAdapter.notifyDataSetChanged()
    }

    /**
     * Selects a category 20 ms after it is scheduled, unless a newer schedule replaces it. The
     * runnable re-checks that the position still holds the same name and that it is still the
     * selected category. A locked category only clears the grid.
     */
    private fun agendarCarregamentoCategoria(pos: Int) {
        val cat = categoriasLista.getOrNull(pos) ?: return

        categoriaHoverHandler.removeCallbacksAndMessages(null)
        pendingCategoria = cat
        pendingCategoriaPos = pos
        currentSelectedCategory = cat
        categoriaHoverRunnable = Runnable {
            val p = pendingCategoria ?: return@Runnable
            val posAtual = pendingCategoriaPos
            if (posAtual < 0 || posAtual >= categoriasLista.size) return@Runnable
            if (categoriasLista[posAtual] != p) return@Runnable
            if (currentSelectedCategory != p) return@Runnable
            if (isCategoryBlockedMovie(p)) {
                filmesListaAll = emptyList()
                resetMoviePaging()
                filmesAdapter.setContinueWatchingMode(false)
                filmesAdapter.setItems(emptyList())
                txtBuscarHint.text = getTopHintText()
                return@Runnable
            }
            selecionarCategoria(posAtual, false)
        }

        categoriaHoverHandler.postDelayed(categoriaHoverRunnable!!, 20)
    }

/**
 * Shows the background view fully opaque with center crop. If that setup throws, it tries loading
 * the image alone once more.
 */
private fun aplicarFundoApi() {
        try {
            
            val bgFundo = findViewById<ImageView>(R.id.bgFundo)
            bgFundo.visibility = View.VISIBLE
            bgFundo.alpha = 1f
            bgFundo.scaleType = ImageView.ScaleType.CENTER_CROP
            AppBackgroundManager.loadInto(bgFundo)
        } catch (_: Exception) {
            try {
                AppBackgroundManager.loadInto(findViewById<ImageView>(R.id.bgFundo))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * All handlers are cleared before the executors are interrupted with shutdownNow. The caches
     * and the adapter's resources are then released.
     */
    override fun onDestroy() {
        clockHandler.removeCallbacksAndMessages(null)
        buscaHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        longPressHandler.removeCallbacksAndMessages(null)
        categoriaHoverHandler.removeCallbacksAndMessages(null)
        unlockedCats.clear()
        try { ioExecutor.shutdownNow() } catch (_: Exception) {}
        try { metadataExecutor.shutdownNow() } catch (_: Exception) {}
        synchronized(categoryCache) { categoryCache.clear() }
        categoryPreloading.clear()
        categoryCountReady.clear()
        try { filmesAdapter.clearAll(); filmesAdapter.shutdown() } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Inner class, so it reads categoriasLista and the count maps straight from the activity. Rows
     * are recycled, so every listener is set again on each bind with the current position.
     */
    inner class CategoriasAdapter : BaseAdapter() {

        override fun getCount(): Int = categoriasLista.size
        override fun getItem(position: Int): String = categoriasLista[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val row = convertView ?: layoutInflater.inflate(R.layout.item_list_tv, parent, false)
            val tvTitle = row.findViewById<TextView?>(R.id.textItem) ?: (row as? TextView)
            val tvCount = row.findViewById<TextView?>(R.id.textCount)
            if (ThemeModeResolver.usesLoginBackground(this@MoviesActivity)) {
                row.setPadding(tvGridDp(8), 0, tvGridDp(6), 0)
            }

            val cat = categoriasLista.getOrNull(position).orEmpty()
            tvTitle?.text = categoryDisplayName(cat)
            val usesWideBackgrounds = ThemeModeResolver.usesLoginBackground(this@MoviesActivity)
            tvTitle?.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (usesWideBackgrounds) 14f else 15f)
            // With the login background, titles wrap to two lines with an ellipsis. Otherwise they
            // are one line with an endless marquee, which only scrolls while the TextView is
            // selected. That is why isSelected follows the row's focus.
            tvTitle?.setSingleLine(!usesWideBackgrounds)
            tvTitle?.maxLines = if (usesWideBackgrounds) 2 else 1
            tvTitle?.ellipsize = if (usesWideBackgrounds) TextUtils.TruncateAt.END else TextUtils.TruncateAt.MARQUEE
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
            row.isFocusableInTouchMode = false
            row.isClickable = true
            row.isLongClickable = false

            // Focus records this row as the last focused category and redraws its background. A
            // post refreshes the other visible rows so the previously focused one loses its
            // highlight.
            row.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    lastCategoryFocusPosition = position
                }
                row.background = buildCategoryBackground(hasFocus)
                tvTitle?.isSelected = hasFocus
                if (hasFocus) {
                    handler.post { refreshCategoryFocusRows() }
                }
            }

            row.setOnKeyListener { _, keyCode, event ->
                handleMovieCategoryKey(position, keyCode, event)
            }

            // Routes the row's own click into the ListView's item click listener set in
            // configurarInteracao.
            row.setOnClickListener {
                listCategorias.performItemClick(row, position, getItemId(position))
            }

            if (row.hasFocus()) {
                lastCategoryFocusPosition = position
            }
            row.background = buildCategoryBackground(row.hasFocus())
            tvTitle?.isSelected = row.hasFocus()
            return row
        }
    }

}
