package com.vellenix.plus

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.request.RequestOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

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

    private val handler = Handler(Looper.getMainLooper())
    private val buscaHandler = Handler(Looper.getMainLooper())
    private val clockHandler = Handler(Looper.getMainLooper())
    private val categoriaHoverHandler = Handler(Looper.getMainLooper())
    private val longPressHandler = Handler(Looper.getMainLooper())

    private var adultEnabledSeen: Boolean? = null
    private var categoriaHoverRunnable: Runnable? = null
    private var longPressRunnable: Runnable? = null
    private var longPressStartedAt = 0L
    private var longPressTriggered = false
    private var currentLoadedOffset = 0
    private var totalItemsCurrentCategory = 0
    private var isDbSearchMode = false
    private var isInitialLoading = false
    private var reachedEndOfPages = false
    private var moveFocusToGridAfterLoad = false
    private var lastMovieCategoryDirectionalAt = 0L
    private var lastMovieCategoryDirectionalKey = 0
    private var lastMovieDirectionalAt = 0L
    private var lastMovieDirectionalKey = 0
    private var movieCategoryFocusRequestToken = 0
    private var movieFocusMoveInProgress = false
    private var movieFocusRequestToken = 0
    private var movieGridScrolling = false
    private var suppressMovieDownFromSearchUntil = 0L
    private var suppressNextClickUntil = 0L

    private val categoriasLista = ArrayList<String>()
    private val categoryCountMap = LinkedHashMap<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()
    private val categoryPreloading = HashSet<String>()
    private var isAppendingPage = false
    private var emBusca = false
    private var filmesListaAll: List<MovieItem> = emptyList()
    private val filmesListaPage: MutableList<MovieItem> = ArrayList()
    private var ultimaCategoria = -1
    private var ultimaQuery = ""
    private var lastMoviePosition = -1

    /**
     * With 4 columns, one page of 96 posters fills 24 rows.
     */
    private val pageSizeMovies = 96
    private val loadMoreThresholdMovies = 40
    private var currentDbCategory = ""
    private var currentSearchQuery = ""
    private var numCols = 4
    private var lastMovieGridContentWidth = -1
    private var lastMovieGridContentHeight = -1
    private var pendingCategoria = ""
    private var pendingCategoriaPos = -1
    private var longPressActivePos = -1
    private var unlockedCats: HashSet<String> = hashSetOf()

    private data class CategoryPayload(val count: Int)

    /**
     * The access-order flag is true, so every read moves an entry to the end. Iteration therefore
     * starts at the least recently used category.
     */
    private val categoryCache = LinkedHashMap<String, CategoryPayload>(20, 0.75f, true)
    private val maxCategoryCacheEntries = 20
    /**
     * A single thread runs tasks one at a time, in the order they were submitted. The lazy
     * delegate means the thread is only created on first use.
     */
    private val ioExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * This is separate from ioExecutor, so metadata work never waits behind I/O tasks, or the
     * other way round.
     */
    private val metadataExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    private val loadToken = AtomicInteger(0)
    private var lastLoadedCategory: String = ""
    private var currentSelectedCategory: String = ""
    private var lastGridFocusPosition = -1
    private var lastCategoryFocusPosition = -1
    private var moviePendingFocusPosition = -1
    private var pendingMovieFocusAfterAppend = -1
    /**
     * MIN_VALUE marks that no directional key press has been recorded yet.
     */
    private var lastMovieDirectionalDownTime = Long.MIN_VALUE
    /**
     * Repeats of the same directional key arriving within 110 ms count as duplicates.
     */
    private val movieDirectionalDuplicateWindowMs = 110L
    private var lastMovieCategoryDirectionalDownTime = Long.MIN_VALUE
    private var movieSearchExitDownTime = Long.MIN_VALUE
    private val glideOptsBg: RequestOptions by lazy { RequestOptions() }
    private val glideOptsLogo: RequestOptions by lazy { RequestOptions() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake while this screen is in front, and hides the status bar.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_movies)

        prefs = getSharedPreferences("player", MODE_PRIVATE)
        repo = IPTVRepo(this)
        ContentAccessManager.warm(this)

        // A failure to load the background is swallowed so the rest of the screen still sets up.
        try {
            val bg = findViewById<ImageView>(R.id.bgFundo)
            AppBackgroundManager.loadInto(bg)
            bg.scaleType = ImageView.ScaleType.CENTER_CROP
        } catch (_: Exception) {}

        findViewById<ImageView>(R.id.btnHome).setOnClickListener {
            startActivity(
                Intent(this, VxLauncherBridgeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            // Finishing here means Back from the launcher does not come back to this screen.
            // CLEAR_TOP drops any activities above an existing launcher instance.
            finish()
        }

        inputBuscar = findViewById(R.id.inputBuscar)
        txtBuscarHint = findViewById(R.id.txtBuscarHint)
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
            // The wrapper is not focusable, so D-pad focus always lands on the text field inside
            // it.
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
        filmesAdapter.setOnPosterFocusChanged { position, hasFocus ->
            if (hasFocus) {
                val pendingPos = moviePendingFocusPosition
                // While a programmatic focus move has a pending target, focus events for other
                // cells are ignored. This keeps intermediate cells from overwriting
                // lastGridFocusPosition or triggering a page load.
                if (!movieFocusMoveInProgress || pendingPos < 0 || position == pendingPos) {
                    lastGridFocusPosition = position
                    try {
                        filmesAdapter.setFocusedPosition(position)
                    } catch (_: Exception) {}
                    maybeLoadMoreForMovieFocus(position)
                }
            }
        }
        filmesAdapter.setOnPosterKey { keyPosition, keyCode, event -> handleMoviePosterKey(keyPosition, keyCode, event) }

        // Cliques dentro da janela de supressão são ignorados.
        filmesAdapter.setOnPosterClick { pos ->
            if (SystemClock.elapsedRealtime() >= suppressNextClickUntil) {
                abrirPlayer(pos)
            }
        }

        // The column count is set before the spacing fix and the header focus setup run.
        numCols = 4
        gridFilmes.numColumns = numCols
        applyTvGridSpacingFix()
        configureCatalogHeaderFocus()

        applyMovieGridNoVisualCache()

        AppAccentManager.applyToActivity(this, true)
        ApiBranding.loadApiLogo(findViewById<android.widget.ImageView>(R.id.imgLogo))

        gridFilmes.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Touch scrolls and flings both count as scrolling. The focus highlight is
                // reapplied only once the grid is idle.
                movieGridScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                if (!movieGridScrolling) {
                    refreshMovieGridFocus(lastGridFocusPosition, lastGridFocusPosition)
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Skipping empty states keeps lastVisible from being computed against a list with
                // no items.
                if (visibleItemCount <= 0 || totalItemCount <= 0) return
                // The value is clamped to the last valid index. For example, first 90, visible 10
                // and total 96 gives 99, clamped to 95.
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

        // These steps run only after the adapters, focus, click and scroll listeners are attached.
        aplicarFundoApi()
        prepararSessaoAdulto()
        configurarBusca()
        configurarInteracao()
        carregarCategoriasDoDb()
        iniciarHoraESaudacao()
    }

}
