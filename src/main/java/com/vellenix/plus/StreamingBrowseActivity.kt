/*
 * Shows a remote-friendly poster grid for the single provider named in the launching intent, with
 * a debounced search box and, once any movies are counted for that provider, a switch between
 * series and movies. Each load builds a state object holding several paged source cursors. One
 * background thread pulls pages from those cursors, merges them by normalized name, drops
 * duplicates and filtered entries, and posts each page to the main thread. The main thread appends
 * the page to the adapter and stores a per-key snapshot. The fields requestToken,
 * isInitialLoading, isLoadingMore, activeState and activeMovieState coordinate these steps, and
 * onCreate must bind every view before its first selectCategory call.
 */
package com.vellenix.plus

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import java.text.Normalizer
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import com.vellenix.plus.mobile.MovieDetailsActivity

class StreamingBrowseActivity : LocalizedActivity() {
    /**
     * Returns whichever of the three translations AppLanguageManager picks for this activity.
     * Every visible label in this screen goes through it.
     */
    private fun uiText(portuguese: String, english: String, spanish: String): String {
        return AppLanguageManager.text(this, portuguese, english, spanish)
    }

    /**
     * Decides which list, adapter, state and snapshot cache each shared method works on. Most
     * methods branch on it once at the top.
     */
    private enum class ContentMode {
        SERIES,
        MOVIES
    }

    private companion object {
        /**
         * Number of items one consumeNextPage or consumeNextMoviePage call tries to deliver to the
         * grid.
         */
        const val PAGE_SIZE = 12
        /**
         * Number of items requested from one source loader per call. This is deliberately larger
         * than PAGE_SIZE, so one fetch can feed several pages.
         */
        const val SOURCE_BATCH_SIZE = 24
        /**
         * Load-more starts once the last visible or selected index is within this many items of
         * the end. With 24 loaded items the trigger index is 20.
         */
        const val PRELOAD_THRESHOLD = 4
        /**
         * Upper bound on cached snapshots per mode, enforced through removeEldestEntry on both
         * LinkedHashMaps.
         */
        const val MAX_CATEGORY_CACHE = 2
    }

    /**
     * One paged upstream list. offset is the next index to request, and exhausted becomes true
     * after an empty, short or failing batch. buffer holds fetched items, sorted by normalized
     * name, that have not yet been emitted.
     */
    internal data class SeriesSourceCursor(
        val key: String,
        val loader: (offset: Int, limit: Int) -> List<SeriesItem>,
        var offset: Int = 0,
        var exhausted: Boolean = false,
        val buffer: ArrayDeque<SeriesItem> = ArrayDeque()
    )

    /**
     * Paging state for one series category and query. seen holds normalized names already taken,
     * so the same title from two sources appears once. prefetched holds a ready page for the next
     * request. endReached is set only when every source is exhausted and its buffer is empty.
     */
    internal data class BrowseState(
        val category: String,
        val queryNorm: String,
        val sources: List<SeriesSourceCursor>,
        val seen: HashSet<String> = HashSet(),
        var prefetched: List<SeriesItem>? = null,
        var endReached: Boolean = false
    ) {
        fun cacheKey(): String = category.lowercase(Locale.getDefault()) + "#" + queryNorm
    }

    /**
     * Cached result of a series load. state is shared by reference with activeState, so its
     * cursors keep their offsets. loadedItems is a copy of the grid list taken when the snapshot
     * is saved.
     */
    internal data class CategorySnapshot(
        val category: String,
        val queryNorm: String,
        val state: BrowseState,
        val loadedItems: ArrayList<SeriesItem>
    )

    /**
     * Movie counterpart of SeriesSourceCursor, with the same offset, exhaustion and buffer rules.
     */
    internal data class MovieSourceCursor(
        val key: String,
        val loader: (offset: Int, limit: Int) -> List<MovieItem>,
        var offset: Int = 0,
        var exhausted: Boolean = false,
        val buffer: ArrayDeque<MovieItem> = ArrayDeque()
    )

    /**
     * Movie counterpart of BrowseState. It has the same meaning for seen, prefetched and
     * endReached.
     */
    internal data class MovieBrowseState(
        val category: String,
        val queryNorm: String,
        val sources: List<MovieSourceCursor>,
        val seen: HashSet<String> = HashSet(),
        var prefetched: List<MovieItem>? = null,
        var endReached: Boolean = false
    )

    /**
     * Movie counterpart of CategorySnapshot, stored in movieCategorySnapshots.
     */
    internal data class MovieCategorySnapshot(
        val category: String,
        val queryNorm: String,
        val state: MovieBrowseState,
        val loadedItems: ArrayList<MovieItem>
    )

    internal lateinit var repo: IPTVRepo
    private lateinit var adapter: SeriesPosterAdapter
    private lateinit var movieAdapter: MoviePosterAdapter
    private lateinit var categoryAdapter: StreamingCategoryAdapter
    private lateinit var edtSearch: EditText
    private lateinit var grid: GridView
    private lateinit var categoryList: ListView
    private lateinit var imgProviderHeader: ImageView
    private lateinit var txtCurrentCategory: TextView
    private lateinit var txtGridStatus: TextView
    private lateinit var btnSeriesMode: TextView
    private lateinit var btnMoviesMode: TextView
    private lateinit var contentTypeSwitch: View

    /**
     * Backing list of series shown in the grid. It is only mutated on the main thread, inside
     * applyLoadedPage and restoreOrStart.
     */
    private val items = ArrayList<SeriesItem>()
    private val movieItems = ArrayList<MovieItem>()
    /**
     * Starts in SERIES. It only changes through switchContentMode, which refuses MOVIES until
     * moviesAvailable is true.
     */
    private var contentMode: ContentMode = ContentMode.SERIES
    /**
     * Set by detectMoviesAvailability once the summed movie count for all provider aliases is
     * above zero. It gates the movies button and several D-pad routes.
     */
    private var moviesAvailable = false
    /**
     * Holds a single entry, built from providerRaw in onCreate, so selectedCategoryIndex stays 0
     * in this screen.
     */
    private var categories: List<String> = emptyList()
    private var selectedCategoryIndex = 0

    /**
     * Main-looper handler. Background results, the search debounce and the delayed initial focus
     * are all posted through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so loads, prefetches and movie counts run one after another and never
     * mutate the same cursor concurrently.
     */
    private val ioExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Bumped by every fresh load and every mode switch; a posted first page whose captured value no
     * longer matches is dropped, and a stale load-more page is kept with its own state. Load-more
     * captures the value without bumping it, so a fresh load also keeps a pending load-more off the
     * grid.
     */
    private val requestToken = AtomicInteger(0)
    /**
     * Last scheduled debounce task, kept so a newer keystroke, Enter or Down can cancel it.
     */
    private var searchRunnable: Runnable? = null

    /**
     * Provider name from the intent. selectCategory later overwrites it with the chosen category,
     * and it feeds the header logo, the aliases and the source building.
     */
    private var providerRaw: String = ""
    private var isDoramaMode = false
    private var isAnimeMode = false
    /**
     * True while a first page is being fetched. Load-more is suppressed until the posted page
     * clears it.
     */
    private var isInitialLoading = false
    /**
     * Guards against overlapping load-more requests. The normal delivery path clears it on the
     * main thread.
     */
    private var isLoadingMore = false
    /**
     * Becomes true once a replacing load has moved focus into the grid. After that, later
     * replacing loads no longer force the selection to 0 without focus.
     */
    private var initialFocusDone = false
    /**
     * Last normalized search text seen by the text watcher, used to ignore edits that normalize to
     * the same query.
     */
    private var lastSearch: String = ""
    /**
     * Query the next load will use. It is updated by the watcher right away and again by
     * applySearchQuery when the debounce fires.
     */
    private var pendingQuery: String = ""
    private var activeState: BrowseState? = null
    private var activeMovieState: MovieBrowseState? = null
    /**
     * Per-category counts and ready flags read by StreamingCategoryAdapter. Concurrent maps are
     * used because they are written from the executor thread.
     */
    private val categoryCountMap = ConcurrentHashMap<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()

    // Small cache of loaded pages per category + query.
    private val categorySnapshots = object : LinkedHashMap<String, CategorySnapshot>() {
        // The maps keep insertion order, so adding a third distinct key evicts the oldest inserted
        // one. Re-putting an existing key does not move it.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CategorySnapshot>?): Boolean =
            size > MAX_CATEGORY_CACHE
    }
    private val movieCategorySnapshots = object : LinkedHashMap<String, MovieCategorySnapshot>() {
        // Same two-entry eviction rule as categorySnapshots, applied to the movie cache.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MovieCategorySnapshot>?): Boolean =
            size > MAX_CATEGORY_CACHE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fullscreen and keep-screen-on flags are applied before the layout is set, and applied
        // again whenever the window regains focus.
        manterTelaCheiaCelular()
        setContentView(R.layout.activity_streaming_browse)

        AppAccentManager.applyToActivity(this)
        // The themed background image is optional. Any failure while loading it is swallowed so
        // the screen still opens.
        try {
            val bgStreamingTheme = findViewById<ImageView>(R.id.bgStreamingTheme)
            bgStreamingTheme?.let {
                it.visibility = if (ThemeModeResolver.usesLoginBackground(this)) View.VISIBLE else View.GONE
                it.scaleType = ImageView.ScaleType.CENTER_CROP
                if (it.visibility == View.VISIBLE) AppBackgroundManager.loadInto(it)
            }
        } catch (_: Exception) {}

        repo = IPTVRepo(this)
        providerRaw = intent.getStringExtra("provider") ?: ""
        // Without a provider there is nothing to browse, so the activity closes before any view is
        // bound. The lateinit fields stay unset in that case.
        if (providerRaw.isBlank()) {
            finish()
            return
        }

        isDoramaMode = intent.getBooleanExtra("is_dorama_mode", false)
        isAnimeMode = intent.getBooleanExtra("is_anime_mode", false)
        // Extra provider names from the intent. They are merged into every alias set used to build
        // series and movie sources.
        providerAliases = intent.getStringArrayListExtra("provider_aliases") ?: ArrayList()

        edtSearch = findViewById(R.id.edtSearch)
        val imgLogo = findViewById<ImageView>(R.id.imgLogo)
        imgProviderHeader = findViewById(R.id.imgProviderHeader)
        val btnHome = findViewById<ImageView>(R.id.btnHome)
        val btnTV = findViewById<ImageButton>(R.id.btnTV)
        val btnFilme = findViewById<ImageButton>(R.id.btnFilme)
        val btnSerie = findViewById<ImageButton>(R.id.btnSerie)

        contentTypeSwitch = findViewById(R.id.contentTypeSwitch)
        btnSeriesMode = findViewById(R.id.btnSeriesMode)
        btnMoviesMode = findViewById(R.id.btnMoviesMode)
        txtCurrentCategory = findViewById(R.id.txtCurrentCategory)
        txtGridStatus = findViewById(R.id.txtGridStatus)
        edtSearch.hint = uiText("Buscar série neste streaming", "Search series in this streaming service", "Buscar series en este streaming")
        txtGridStatus.text = uiText("Carregando séries...", "Loading series...", "Cargando series...")

        // The category label and the category column are hidden, because only one category exists.
        try { txtCurrentCategory.visibility = View.GONE } catch (_: Exception) {}

        categoryList = findViewById(R.id.listCategories)
        grid = findViewById(R.id.gridSeries)
        try { (categoryList.parent as? View)?.visibility = View.GONE } catch (_: Exception) {}

        // Phone sizing runs before any adapter or listener is set up, so the later grid.post
        // measurement sees the compact paddings.
        aplicarLayoutCelularStreaming(btnHome)

        ApiBranding.loadApiLogo(imgLogo)
        updateHeaderBrand(providerRaw)
        updateSearchPremiumBackground(false)
        edtSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
        edtSearch.compoundDrawablePadding = AppAccentManager.dp(this, 8)
        edtSearch.setTextColor(Color.WHITE)
        edtSearch.setHintTextColor(Color.parseColor("#A8FFFFFF"))

        // Both adapters are created up front. Switching modes only swaps grid.adapter and never
        // recreates them.
        adapter = SeriesPosterAdapter(this, false)
        adapter.setFastImageMode(true)
        adapter.setItems(items)
        movieAdapter = MoviePosterAdapter(this, ArrayList<MovieItem>(), false, true)
        movieAdapter.setItems(movieItems)
        grid.adapter = adapter
        // Wires the series and movies buttons. They stay hidden until detectMoviesAvailability
        // reports movies.
        setupContentModeSwitch()

        try {
            // Turns off clipping on the grid and its parent, so the 3-unit focus stroke drawn by
            // aplicarBordaPosterNoFoco is not cut off at the cell edges.
            grid.clipToPadding = false
            (grid.parent as? ViewGroup)?.apply {
                clipChildren = false
                clipToPadding = false
            }
        } catch (_: Exception) {}

        // Provisional column count. The grid has no measured size yet, so the post block below
        // refines it.
        grid.numColumns = if (resources.displayMetrics.widthPixels >= AppAccentManager.dp(this, 760)) 5 else 4
        // Runs after the first layout pass, when grid.width and grid.height are known, and
        // recomputes columns, spacing and fixed cell sizes for both adapters.
        grid.post {
            try {
                val smallest = resources.configuration.smallestScreenWidthDp
                // Same phone test as aplicarLayoutCelularStreaming: a narrow window or
                // smallestScreenWidthDp below 700.
                val phoneLayout = resources.displayMetrics.widthPixels < AppAccentManager.dp(this, 900) || smallest < 700
                // Large screens always get 5 columns. Phones get 5 only when they are wide enough,
                // otherwise 4.
                val cols = when {
                    !phoneLayout -> 5
                    resources.displayMetrics.widthPixels >= AppAccentManager.dp(this, 760) -> 5
                    else -> 4
                }
                grid.numColumns = cols
                val hSpacing = AppAccentManager.dp(this, if (phoneLayout) 5 else 7)
                val vSpacing = hSpacing
                grid.horizontalSpacing = hSpacing
                grid.verticalSpacing = vSpacing

                // Space left for cells after padding. Two rows are fit into usableH.
                val usableW = grid.width - grid.paddingLeft - grid.paddingRight
                val usableH = grid.height - grid.paddingTop - grid.paddingBottom
                // Cell metrics derived from the grid's available size (two rows in height).
                val fixedW = ((usableW - (cols - 1) * hSpacing) / cols)
                    .coerceAtLeast(AppAccentManager.dp(this, if (phoneLayout) 96 else 130))
                if (phoneLayout) AppAccentManager.dp(this, 420)
                // Example: with usableH 600 and vSpacing 14, (600 - 14) / 2 = 293, then the result
                // is clamped to the per-layout range. Earlier, with usableW 1000, five columns and
                // hSpacing 14, the width is (1000 - 4 * 14) / 5 = 188 before its lower bound.
                val fixedH = ((usableH - vSpacing) / 2)
                    .coerceIn(
                        AppAccentManager.dp(this, if (phoneLayout) 142 else 178),
                        AppAccentManager.dp(this, if (phoneLayout) 250 else 310)
                    )
                // Inner poster height leaves room under the image inside each cell and is clamped
                // separately.
                val innerH = (fixedH - AppAccentManager.dp(this, if (phoneLayout) 24 else 28))
                    .coerceIn(
                        AppAccentManager.dp(this, if (phoneLayout) 116 else 150),
                        AppAccentManager.dp(this, if (phoneLayout) 226 else 282)
                    )
                // The same metrics go to both adapters, so switching modes keeps the cell size.
                adapter.setFixedGridMetrics(fixedW, fixedH, innerH)
                movieAdapter.setFixedGridMetrics(fixedW, fixedH, innerH)
            } catch (_: Exception) {}
        }

        // The grid and list must be focusable for D-pad navigation. The touch listeners below also
        // make a tap move focus there.
        grid.isFocusable = true
        grid.isFocusableInTouchMode = true
        categoryList.isFocusable = true
        categoryList.isFocusableInTouchMode = true
        categoryList.isClickable = true
        grid.isClickable = true

        // These touch listeners only request focus on ACTION_DOWN and return false, so normal
        // click and scroll handling still runs.
        grid.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) v.requestFocus()
            false
        }
        categoryList.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) v.requestFocus()
            false
        }
        edtSearch.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) v.requestFocus()
            false
        }

        // On losing focus every poster border is cleared. On gaining it the selected cell is
        // outlined, but only if it is currently on screen (offset inside childCount).
        grid.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                clearGridFocusVisual()
            } else {
                val selected = grid.selectedItemPosition
                if (selected >= 0) {
                    // Converts the adapter position to a child index. Example: selected 10 with
                    // firstVisiblePosition 8 gives child 2.
                    val offset = selected - grid.firstVisiblePosition
                    if (offset >= 0 && offset < grid.childCount) aplicarBordaPosterNoFoco(grid.getChildAt(offset), true)
                }
            }
        }

        // Any focus change repaints the category rows, because their stroke depends on
        // categoryList.hasFocus().
        categoryList.setOnFocusChangeListener { _, _ ->
            refreshCategoryVisualState()
        }

        // The search box redraws its own background on focus. Gaining focus also clears the grid
        // highlight, so only one area looks focused.
        edtSearch.setOnFocusChangeListener { _, hasFocus ->
            updateSearchPremiumBackground(hasFocus)
            if (hasFocus) {
                clearGridFocusVisual()
                refreshCategoryVisualState()
            }
        }

        applyIconFocus(btnHome)
        applyIconFocus(btnTV)
        applyIconFocus(btnFilme)
        applyIconFocus(btnSerie)

        btnHome.setOnClickListener { finish() }
        // D-pad right from Home goes to the Series button when the mode switch is shown, otherwise
        // straight to the search box.
        btnHome.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (moviesAvailable && contentTypeSwitch.visibility == View.VISIBLE) {
                    btnSeriesMode.requestFocus()
                } else {
                    edtSearch.requestFocus()
                }
                true
            } else false
        }
        // Consumes every touch: it focuses on press and clicks on release, so the default touch
        // handling for Home never runs.
        btnHome.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.requestFocus()
                MotionEvent.ACTION_UP -> v.performClick()
            }
            true
        }
        // The three section buttons open their screen and close this one, so it does not stay on
        // the back stack.
        btnTV.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
        btnFilme.setOnClickListener {
            startActivity(Intent(this, MoviesActivity::class.java))
            finish()
        }
        btnSerie.setOnClickListener {
            startActivity(Intent(this, SeriesActivity::class.java))
            finish()
        }

        // The fallback labels apply only when providerRaw is blank, which the earlier finish()
        // already rules out.
        val fixedCategory = providerRaw.ifBlank {
            if (isAnimeMode) uiText("Anime", "Anime", "Anime") else if (isDoramaMode) uiText("Doramas", "K-Dramas", "Dramas coreanos") else uiText("Catálogo", "Catalog", "Catálogo")
        }
        categories = listOf(fixedCategory)
        selectedCategoryIndex = 0
        categoryAdapter = StreamingCategoryAdapter()
        categoryList.adapter = categoryAdapter
        // Single-choice mode keeps the current category checked in the list.
        categoryList.choiceMode = ListView.CHOICE_MODE_SINGLE
        categoryList.setItemChecked(selectedCategoryIndex, true)
        categoryList.setSelection(selectedCategoryIndex)
        categoryList.setOnItemClickListener { _, _, position, _ ->
            selectCategory(position, moveFocusToGrid = true)
        }
        // Right, Center and Enter all confirm the selected row and send focus to the grid. Other
        // keys fall through to default list handling.
        categoryList.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // selectedItemPosition can be -1 with no selection, so it is clamped to 0.
            val pos = categoryList.selectedItemPosition.coerceAtLeast(0)
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    selectCategory(pos, moveFocusToGrid = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    selectCategory(pos, moveFocusToGrid = true)
                    true
                }
                else -> false
            }
        }
        // Moving the D-pad selection onto another row loads that category without moving focus.
        // Re-selecting the current row does nothing.
        categoryList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position != selectedCategoryIndex) selectCategory(position, moveFocusToGrid = false)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        grid.setOnItemClickListener { _, _, pos, _ -> abrirDetalhes(pos) }
        // Custom D-pad handling on the grid. It moves one row at a time, escapes upward to search
        // and pulls in more items at the bottom edge.
        grid.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val sel = grid.selectedItemPosition.coerceAtLeast(0)
                    // In the first row (sel < numColumns) Up leaves the grid for the search box,
                    // otherwise it moves exactly one row up.
                    if (sel < grid.numColumns) {
                        clearGridFocusVisual()
                        edtSearch.requestFocus()
                        true
                    } else {
                        grid.setSelection((sel - grid.numColumns).coerceAtLeast(0))
                        true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val count = grid.adapter?.count ?: 0
                    val sel = grid.selectedItemPosition.coerceAtLeast(0)
                    // Example: with 4 columns, 14 items and sel 11, target 15 is out of range, so
                    // a load-more is requested instead of moving.
                    val target = sel + grid.numColumns
                    if (target >= 0 && target < count) {
                        grid.setSelection(target)
                        maybeLoadMore(target)
                        true
                    } else {
                        // The key is consumed only when a load can actually start. Otherwise false
                        // lets the default handling run at the end of the list.
                        if (count > 0 && !isInitialLoading && !isLoadingMore && !currentEndReached()) {
                            loadMoreIfNeeded()
                            true
                        } else false
                    }
                }
                // Center and Enter open details for the selected position. With no selection (-1)
                // the key is not consumed.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    val p = grid.selectedItemPosition
                    if (p >= 0) {
                        abrirDetalhes(p)
                        true
                    } else false
                }
                else -> false
            }
        }
        // Scrolling also triggers load-more, based on the last visible index.
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (totalItemCount <= 0 || visibleItemCount <= 0) return
                // Clamped so the index never passes the last item. Example: first 8, visible 10,
                // total 15 gives min(17, 14) = 14.
                val last = (firstVisibleItem + visibleItemCount - 1).coerceAtMost(totalItemCount - 1)
                maybeLoadMore(last)
            }
        })

        // Down and Enter confirm the search at once instead of waiting for the debounce, then move
        // focus to the grid, or to Home when the grid is empty.
        edtSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER -> {
                    searchRunnable?.let { handler.removeCallbacks(it) }
                    // Compares against the query the active state was built for, so a confirmed
                    // query that is already loaded does not restart the load.
                    val currentQuery = if (contentMode == ContentMode.MOVIES) activeMovieState?.queryNorm else activeState?.queryNorm
                    if (currentQuery != pendingQuery) applySearchQuery(pendingQuery)
                    refreshCategoryVisualState()
                    if (grid.count > 0) grid.requestFocus() else btnHome.requestFocus()
                    true
                }
                // Left leaves the search box for the Movies button when the switch is shown,
                // otherwise for Home.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    clearGridFocusVisual()
                    if (moviesAvailable && contentTypeSwitch.visibility == View.VISIBLE) btnMoviesMode.requestFocus() else btnHome.requestFocus()
                    true
                }
                else -> false
            }
        }
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Debounces typing. Each change cancels the previous task and schedules the search 180
            // ms later, so a burst of keys causes one load.
            override fun afterTextChanged(s: Editable?) {
                val q = normalizeText(s?.toString())
                // Edits that normalize to the same text, such as extra spaces or accents, are
                // ignored. Example: "Dárk  " and "dark" both give "dark".
                if (q == lastSearch) return
                lastSearch = q
                pendingQuery = q
                searchRunnable?.let { handler.removeCallbacks(it) }
                val scheduled = Runnable { applySearchQuery(q) }
                searchRunnable = scheduled
                handler.postDelayed(scheduled, 180L)
            }
        })

        // The grid's item-selected listener is installed before the first load, so the first
        // selection already paints its border.
        applyGridFocusBorder()
        // Starts the first load. This must follow the adapter, listener and category setup above.
        selectCategory(selectedCategoryIndex, moveFocusToGrid = false)
        // The movie count is queued on the same single thread after the first series page task, so
        // it never delays that page.
        detectMoviesAvailability()

        // Gives the first page 120 ms to arrive before picking a focus target. If the grid is
        // still empty, focus goes to search.
        handler.postDelayed({
            if (grid.count > 0) grid.requestFocus() else edtSearch.requestFocus()
        }, 120L)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending debounce tasks and any page deliveries still queued on the main looper.
        handler.removeCallbacksAndMessages(null)
        // Interrupts the background thread and discards queued loads.
        ioExecutor.shutdownNow()
    }

    private fun preloadCategoryCounts() {
        val snapshot = categories.toList()
        ioExecutor.execute {
            snapshot.forEach { category ->
                val alreadyCounted = categoryCountReady[category] == true
                if (alreadyCounted) return@forEach
                val count = try { countStreamingCategory(category) } catch (_: Exception) { 0 }
                categoryCountMap[category] = count
                categoryCountReady[category] = true
                handler.post {
                    if (!isFinishing && !isDestroyed) categoryAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun countStreamingCategory(category: String): Int {
        val cat = normalizeText(category)
        return when {
            isAnimeMode && cat == "anime" -> {
                (repo.countSearchSeries("anime") +
                    repo.countSeriesByStreaming("Anime") +
                    repo.countSeriesByStreaming("Animes") +
                    repo.countSeriesByStreaming("Crunchyroll")).coerceAtLeast(0)
            }
            else -> {
                val direct = repo.countSeriesByStreaming(category)
                if (direct > 0) {
                    direct
                } else if (isDoramaMode || cat in setOf("dorama", "doramas", "kdrama", "k drama", "k-drama")) {
                    val aliases = buildList {
                        add(category)
                        add(providerRaw)
                        addAll(providerAliases)
                        addAll(listOf(
                            "Doramas", "Dorama", "K-Drama", "KDrama", "KDramas",
                            "Coreano", "Coreanos", "Asiático", "Asiáticos",
                            "Asian Drama", "C-Drama", "J-Drama", "Romance Coreano"
                        ))
                    }.distinct()
                    var sum = 0
                    aliases.forEach { alias -> sum += repo.countSeriesByStreaming(alias) }
                    sum.coerceAtLeast(repo.countSearchSeries("dorama"))
                } else {
                    direct
                }
            }
        }
    }

    /**
     * Switches to category `position`, or just refocuses the grid when that category is already
     * shown with items and no pending search differs.
     */
    private fun selectCategory(position: Int, moveFocusToGrid: Boolean) {
        // Out-of-range positions, including -1, are ignored.
        if (position !in categories.indices) return
        val alreadyLoadedForThisCategory = if (contentMode == ContentMode.MOVIES) {
            activeMovieState != null && movieItems.isNotEmpty()
        } else {
            activeState != null && items.isNotEmpty()
        }
        if (position == selectedCategoryIndex && alreadyLoadedForThisCategory && pendingQuery == lastSearch) {
            if (moveFocusToGrid) grid.requestFocus()
            return
        }
        // The outgoing state must be saved before providerRaw changes, because saveCurrentSnapshot
        // keys on the active state's own category.
        saveCurrentSnapshot()
        selectedCategoryIndex = position
        providerRaw = categories[position]
        txtCurrentCategory.text = providerRaw.uppercase(Locale.getDefault())
        updateHeaderBrand(providerRaw)
        categoryAdapter.notifyDataSetChanged()
        // Reuses a cached snapshot when one exists for the new key, otherwise starts a fresh load.
        restoreOrStart(moveFocusToGrid)
    }

    /**
     * Restores cached items and paging state for providerRaw plus pendingQuery in the current
     * mode, or falls back to startFreshLoad.
     */
    private fun restoreOrStart(moveFocusToGrid: Boolean) {
        // Example: providerRaw "Netflix" with pendingQuery "dark" gives "netflix#dark".
        val key = makeSnapshotKey(providerRaw, pendingQuery)
        if (contentMode == ContentMode.MOVIES) {
            // Snapshots with no items are ignored, so an empty earlier result gets fetched again.
            // The restored state keeps its cursor offsets and prefetched page, so paging resumes
            // where it stopped.
            movieCategorySnapshots[key]?.takeIf { it.loadedItems.isNotEmpty() }?.let { snapshot ->
                activeMovieState = snapshot.state
                movieItems.clear()
                movieItems.addAll(snapshot.loadedItems)
                movieAdapter.setItems(movieItems)
                grid.adapter = movieAdapter
                hideGridStatus()
                // Both loading flags are cleared, because any in-flight request belongs to a
                // different state.
                isInitialLoading = false
                isLoadingMore = false
                if (moveFocusToGrid && movieItems.isNotEmpty()) {
                    grid.setSelection(0)
                    grid.requestFocus()
                }
                updateModeUi()
                return
            }
        } else {
            categorySnapshots[key]?.takeIf { it.loadedItems.isNotEmpty() }?.let { snapshot ->
                activeState = snapshot.state
                items.clear()
                items.addAll(snapshot.loadedItems)
                adapter.setItems(items)
                grid.adapter = adapter
                hideGridStatus()
                isInitialLoading = false
                isLoadingMore = false
                if (moveFocusToGrid && items.isNotEmpty()) {
                    grid.setSelection(0)
                    grid.requestFocus()
                }
                updateModeUi()
                return
            }
        }
        // No usable snapshot, so fresh cursors are built.
        startFreshLoad(moveFocusToGrid)
    }

    /**
     * Resets the grid for a new series load of pendingQuery, then fetches two pages in the
     * background: one to show and one held as prefetched.
     */
    private fun startFreshLoad(moveFocusToGrid: Boolean) {
        if (contentMode == ContentMode.MOVIES) {
            startFreshMovieLoad(moveFocusToGrid)
            return
        }

        // Bumping the token here invalidates deliveries from any earlier first-page load.
        val token = requestToken.incrementAndGet()
        val state = buildStateForCurrentCategory(pendingQuery)
        activeState = state
        isInitialLoading = true
        isLoadingMore = false
        items.clear()
        // The grid is emptied immediately, so old posters never show under the new query while
        // loading.
        adapter.setItems(emptyList())
        grid.adapter = adapter
        updateModeUi()
        showGridStatus(if (pendingQuery.isBlank()) uiText("Carregando séries...", "Loading series...", "Cargando series...") else uiText("Buscando séries nesse streaming...", "Searching series in this streaming service...", "Buscando series en este streaming..."))

        ioExecutor.execute {
            // Runs on the executor thread. It may call several loaders until PAGE_SIZE matching
            // items are collected or every source runs dry.
            val first = consumeNextPage(state, PAGE_SIZE)
            // The second page is fetched only if sources remain. Storing it in prefetched lets the
            // first load-more return without touching the network.
            val second = if (!state.endReached) consumeNextPage(state, PAGE_SIZE) else emptyList()
            if (second.isNotEmpty()) state.prefetched = second
            handler.post {
                // Another load started after this one, so this page is discarded.
                if (token != requestToken.get()) return@post
                isInitialLoading = false
                applyLoadedPage(first, replace = true, moveFocusToGrid = moveFocusToGrid)
            }
        }
    }

    /**
     * Called by the debounce or by Enter. It saves the current results under their old query key
     * before loading the new query.
     */
    private fun applySearchQuery(queryNorm: String) {
        pendingQuery = queryNorm
        saveCurrentSnapshot()
        startFreshLoad(moveFocusToGrid = false)
    }

    /**
     * Appends the next page of the active state unless a load is already running or nothing is
     * left.
     */
    private fun loadMoreIfNeeded() {
        if (contentMode == ContentMode.MOVIES) {
            loadMoreMoviesIfNeeded()
            return
        }

        val state = activeState ?: return
        // endReached can already be true while prefetched still holds the final page, so both must
        // be checked before giving up.
        if (isInitialLoading || isLoadingMore || (state.endReached && state.prefetched == null)) return
        isLoadingMore = true
        // Captured but not bumped, so a fresh load or mode switch in the meantime is detectable on
        // delivery.
        val token = requestToken.get()

        ioExecutor.execute {
            // Takes the prefetched page if there is one, otherwise assembles a page from the
            // source buffers.
            val page = consumeNextPage(state, PAGE_SIZE)
            // Keeps one page ready ahead, so the next scroll to the end can be served at once.
            if (state.prefetched == null && !state.endReached) {
                val prefetch = consumeNextPage(state, PAGE_SIZE)
                if (prefetch.isNotEmpty()) state.prefetched = prefetch
            }
            handler.post {
                // The token changed while loading. isLoadingMore was already reset by whichever
                // fresh load or mode switch bumped it.
                if (token != requestToken.get()) {
                    // A page read for a state that is no longer shown stays with that state.
                    if (contentMode == ContentMode.SERIES && activeState === state) {
                        applyLoadedPage(page, replace = false, moveFocusToGrid = false)
                    } else {
                        // The page is appended to the cached snapshot only when that snapshot
                        // still holds this exact state. Otherwise the cursor has moved past items
                        // that are not kept anywhere.
                        categorySnapshots[makeSnapshotKey(state.category, state.queryNorm)]
                            ?.takeIf { it.state === state }?.loadedItems?.addAll(page)
                    }
                    return@post
                }
                isLoadingMore = false
                applyLoadedPage(page, replace = false, moveFocusToGrid = false)
            }
        }
    }

    /**
     * Shared trigger for scroll, selection and D-pad moves. It reads the list of the current mode.
     */
    private fun maybeLoadMore(lastVisibleItem: Int) {
        val total = if (contentMode == ContentMode.MOVIES) movieItems.size else items.size
        if (total <= 0) return
        // Example: 24 items and threshold 4 give trigger index 20. Any visible or selected index
        // of 20 or more starts a load.
        val triggerIndex = (total - PRELOAD_THRESHOLD).coerceAtLeast(0)
        if (lastVisibleItem >= triggerIndex) loadMoreIfNeeded()
    }

    /**
     * Main-thread delivery of a series page. It replaces or appends the list, saves a snapshot,
     * updates the status text and restores selection.
     */
    private fun applyLoadedPage(page: List<SeriesItem>, replace: Boolean, moveFocusToGrid: Boolean) {
        // Read before the list changes, so an append can put the selection back where the user
        // was.
        val stableSelection = grid.selectedItemPosition.coerceAtLeast(0)
        if (replace) clearGridFocusVisual()
        if (replace) items.clear()

        if (page.isNotEmpty()) {
            items.addAll(page)
            // On replace the adapter gets the whole list. On append only the new page goes to the
            // adapter, alongside items.
            if (replace) adapter.setItems(items) else adapter.addItems(page)
        } else if (replace) {
            adapter.setItems(emptyList())
        }

        // Saved after every page, so the cache always holds everything loaded so far for this key.
        saveCurrentSnapshot()

        // Empty-result messages appear only on a replacing load. An empty append leaves the grid
        // as it is.
        if (items.isNotEmpty()) hideGridStatus()
        else if (replace) {
            showGridStatus(if (pendingQuery.isNotBlank()) uiText("Nenhuma série encontrada nesse streaming", "No series found in this streaming service", "No se encontraron series en este streaming") else uiText("Nenhuma série disponível", "No series available", "No hay series disponibles"))
        }

        // The first branch focuses the grid. The second only selects item 0 until focus has once
        // been moved by a load. The third keeps the old selection after an append.
        if (replace && moveFocusToGrid && items.isNotEmpty()) {
            grid.setSelection(0)
            grid.requestFocus()
            initialFocusDone = true
        } else if (replace && !initialFocusDone && items.isNotEmpty()) {
            grid.setSelection(0)
        } else if (!replace && stableSelection in items.indices) {
            grid.setSelection(stableSelection)
        }

        // Reconciles the highlight with where focus actually is after the list changed.
        syncExclusiveFocusState()
    }

    /**
     * Stores the active state and a copy of the current list under its category and query. It
     * works for whichever mode is current, so callers must save before changing contentMode or
     * providerRaw.
     */
    private fun saveCurrentSnapshot() {
        if (contentMode == ContentMode.MOVIES) {
            val current = activeMovieState ?: return
            val key = makeSnapshotKey(current.category, current.queryNorm)
            movieCategorySnapshots[key] = MovieCategorySnapshot(
                category = current.category,
                queryNorm = current.queryNorm,
                state = current,
                loadedItems = ArrayList(movieItems)
            )
        } else {
            val current = activeState ?: return
            val key = makeSnapshotKey(current.category, current.queryNorm)
            categorySnapshots[key] = CategorySnapshot(
                category = current.category,
                queryNorm = current.queryNorm,
                state = current,
                loadedItems = ArrayList(items)
            )
        }
    }

    /**
     * Category is normalized, while queryNorm is already normalized by the text watcher. Example:
     * ("Prime Video", "dark") gives "prime video#dark".
     */
    private fun makeSnapshotKey(category: String, queryNorm: String): String = normalizeText(category) + "#" + queryNorm

    /**
     * Builds the series source cursors for providerRaw. There are three paths, for doramas, anime
     * and other providers. Each adds provider and alias cursors: listing cursors with no query,
     * provider-scoped search cursors with a query.
     */
    private fun buildStateForCurrentCategory(queryNorm: String): BrowseState {
        val cat = normalizeText(providerRaw)
        val sources = mutableListOf<SeriesSourceCursor>()

        // Dorama mode comes from the intent flag or from the provider's normalized name.
        if (isDoramaMode || cat in setOf("dorama", "doramas", "kdrama", "k drama", "k-drama")) {
            val aliases = linkedSetOf<String>().apply {
                add(providerRaw)
                addAll(providerAliases)
                addAll(listOf("Doramas", "Dorama", "K-Drama", "KDrama", "KDramas", "Coreano", "Coreanos", "Asiático", "Asiáticos", "Asian Drama", "C-Drama", "J-Drama", "Romance Coreano"))
            }

            // A non-blank query replaces the listing cursors with scoped searches on each alias.
            addStreamingOrScopedSearch(queryNorm, sources, aliases)

            // Global title searches are added whatever the query is. Their results still pass the
            // dorama filter and the query score in consumeNextPage.
            listOf("dorama", "doramas", "kdrama", "k-drama", "coreano", "asiatico", "asian drama").forEach { alias ->
                searchSource(sources, alias)
            }
        } else if (isAnimeMode || cat == "anime" || cat == "animes") {
            // Anime aliases follow the same pattern. Results are later restricted by
            // isAnimeSeriesItem.
            val aliases = linkedSetOf<String>().apply {
                add(providerRaw)
                addAll(providerAliases)
                addAll(listOf("Anime", "Animes", "Crunchyroll", "Animação japonesa", "Japan", "Otaku"))
            }

            addStreamingOrScopedSearch(queryNorm, sources, aliases)

            listOf("anime", "animes", "crunchyroll").forEach { alias ->
                searchSource(sources, alias)
            }
        } else {
            val aliases = linkedSetOf<String>().apply {
                add(providerRaw)
                addAll(providerAliases)
                // For this provider, global search cursors are added inside the alias block, so
                // they come before the streaming cursors in sources. Earlier sources win when two
                // heads tie in pickNextItem.
                if (cat == "globoplay" || cat == "globo play") {
                    addAll(listOf("Globoplay", "Globo Play", "GLOBO PLAY", "GLOBOPLAY", "Séries Globoplay", "Series Globoplay"))
                    listOf("globoplay", "globo play").forEach { alias -> searchSource(sources, alias) }
                }
            }

            addStreamingOrScopedSearch(queryNorm, sources, aliases)
        }

        // category keeps the unnormalized providerRaw. Snapshot keys normalize it.
        return BrowseState(category = providerRaw, queryNorm = queryNorm, sources = sources)
    }

    /**
     * Adds a cursor listing every series of one streaming name, unless a cursor with the same
     * normalized key exists.
     */
    private fun streamingSource(sources: MutableList<SeriesSourceCursor>, category: String) {
        if (category.isBlank()) return
        // Keys use normalized names, so "Globoplay" and "GLOBOPLAY" both become "stream:globoplay"
        // and share one cursor.
        val key = "stream:" + normalizeText(category)
        if (!sources.any { it.key == key }) {
            sources += SeriesSourceCursor(key = key, loader = { offset, limit ->
                repo.listSeriesByStreamingPaged(category, offset, limit)
            })
        }
    }

    /**
     * Adds a global title-search cursor, deduplicated by normalized query.
     */
    private fun searchSource(sources: MutableList<SeriesSourceCursor>, query: String) {
        if (query.isBlank()) return
        val key = "search:" + normalizeText(query)
        if (!sources.any { it.key == key }) {
            sources += SeriesSourceCursor(key = key, loader = { offset, limit ->
                repo.searchSeriesPaged(query, offset, limit)
            })
        }
    }

    /**
     * Adds a cursor searching within one streaming name. It does nothing when either the streaming
     * name or the query is blank.
     */
    private fun scopedStreamingSearchSource(
        queryNorm: String,
        sources: MutableList<SeriesSourceCursor>,
        streaming: String
    ) {
        if (streaming.isBlank() || queryNorm.isBlank()) return
        // The query is part of the key, so the same streaming name searched with different queries
        // would get separate cursors.
        val key = "stream_search:" + normalizeText(streaming) + ":" + queryNorm
        if (!sources.any { it.key == key }) {
            sources += SeriesSourceCursor(key = key, loader = { offset, limit ->
                repo.searchSeriesByStreamingPaged(streaming, queryNorm, offset, limit)
            })
        }
    }

    /**
     * Chooses per alias between the scoped search and the plain listing, depending on whether a
     * query is set.
     */
    private fun addStreamingOrScopedSearch(
        queryNorm: String,
        sources: MutableList<SeriesSourceCursor>,
        streamings: Iterable<String>
    ) {
        if (queryNorm.isNotBlank()) {
            streamings.forEach { streaming -> scopedStreamingSearchSource(queryNorm, sources, streaming) }
        } else {
            streamings.forEach { streaming -> streamingSource(sources, streaming) }
        }
    }

    private var providerAliases: ArrayList<String> = arrayListOf()

    /**
     * Sets labels, click handlers and the D-pad route between Home, the two mode buttons, the
     * search box and the grid.
     */
    private fun setupContentModeSwitch() {
        btnSeriesMode.text = uiText("Séries", "Series", "Series")
        btnMoviesMode.text = uiText("Filmes", "Movies", "Películas")
        btnSeriesMode.setOnClickListener { switchContentMode(ContentMode.SERIES) }
        btnMoviesMode.setOnClickListener { switchContentMode(ContentMode.MOVIES) }

        // From Series, Right skips the hidden Movies button when no movies exist, and Down goes to
        // the grid only if it has items.
        btnSeriesMode.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (moviesAvailable) btnMoviesMode.requestFocus() else edtSearch.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    findViewById<View>(R.id.btnHome).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (grid.count > 0) grid.requestFocus() else edtSearch.requestFocus()
                    true
                }
                else -> false
            }
        }

        btnMoviesMode.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    edtSearch.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    btnSeriesMode.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (grid.count > 0) grid.requestFocus() else edtSearch.requestFocus()
                    true
                }
                else -> false
            }
        }

        // Paints both buttons for the starting mode.
        updateModeUi()
    }

    /**
     * Counts movies across all provider aliases in the background, then shows the switch and
     * re-anchors the header when the total is above zero.
     */
    private fun detectMoviesAvailability() {
        // The alias set is copied on the main thread, because providerRaw may change later.
        val aliases = providerAliasSet().toList()
        ioExecutor.execute {
            // A failing count for one alias adds 0 instead of aborting the sum.
            val total = aliases.sumOf { alias ->
                try { repo.countMoviesByStreaming(alias) } catch (_: Exception) { 0 }
            }
            handler.post {
                // The activity may be gone by the time the count finishes.
                if (isFinishing || isDestroyed) return@post
                moviesAvailable = total > 0
                contentTypeSwitch.visibility = if (moviesAvailable) View.VISIBLE else View.GONE
                updateHeaderContentConstraints()
                updateModeUi()
            }
        }
    }

    /**
     * Re-anchors the header logo to the start of the mode switch when it is visible, otherwise to
     * the search box.
     */
    private fun updateHeaderContentConstraints() {
        try {
            val lp = imgProviderHeader.layoutParams as? RelativeLayout.LayoutParams ?: return
            lp.removeRule(RelativeLayout.START_OF)
            lp.addRule(RelativeLayout.START_OF, if (moviesAvailable) R.id.contentTypeSwitch else R.id.edtSearch)
            imgProviderHeader.layoutParams = lp
        } catch (_: Exception) {}
    }

    /**
     * Saves the current mode's results, flips mode, invalidates in-flight requests, then restores
     * or loads the other mode with focus on the grid.
     */
    private fun switchContentMode(mode: ContentMode) {
        // Movies cannot be chosen until detectMoviesAvailability has found some. Choosing the
        // current mode again does nothing.
        if (mode == ContentMode.MOVIES && !moviesAvailable) return
        if (contentMode == mode) return
        // Must run before contentMode changes, because saveCurrentSnapshot saves whichever mode is
        // current.
        saveCurrentSnapshot()
        contentMode = mode
        // The bump makes any pending first page of the old mode drop itself.
        requestToken.incrementAndGet()
        isInitialLoading = false
        isLoadingMore = false
        // Cleared so the new mode's first replacing load selects item 0 again.
        initialFocusDone = false
        updateModeUi()
        restoreOrStart(moveFocusToGrid = true)
    }

    /**
     * Repaints both mode buttons for the current mode and focus, and swaps the search hint between
     * series and movies.
     */
    private fun updateModeUi() {
        fun bg(accent: Int, selected: Boolean, focused: Boolean = false): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = AppAccentManager.dp(this@StreamingBrowseActivity, 14).toFloat()
                // A selected button is filled with the accent at alpha 210. An unselected one uses
                // a faint dark fill. Focus or selection turns the stroke to the accent.
                setColor(if (selected) Color.argb(210, Color.red(accent), Color.green(accent), Color.blue(accent)) else Color.parseColor("#20111927"))
                setStroke(AppAccentManager.dp(this@StreamingBrowseActivity, if (focused) 2 else 1), if (focused || selected) accent else Color.parseColor("#35FFFFFF"))
            }
        }

        val accent = try { AppAccentManager.getAccentColor(this) } catch (_: Exception) { 0xFF2F7BFF.toInt() }
        btnSeriesMode.background = bg(accent, selected = contentMode == ContentMode.SERIES, focused = btnSeriesMode.hasFocus())
        btnMoviesMode.background = bg(accent, selected = contentMode == ContentMode.MOVIES, focused = btnMoviesMode.hasFocus())
        // Setting a listener replaces the previous one, so calling this repeatedly does not stack
        // listeners. Each focus change repaints via this method.
        btnSeriesMode.setOnFocusChangeListener { _, _ -> updateModeUi() }
        btnMoviesMode.setOnFocusChangeListener { _, _ -> updateModeUi() }
        edtSearch.hint = if (contentMode == ContentMode.MOVIES) uiText("Buscar filme neste streaming", "Search movies in this streaming service", "Buscar películas en este streaming") else uiText("Buscar série neste streaming", "Search series in this streaming service", "Buscar series en este streaming")
    }

    /**
     * Builds the ordered, deduplicated provider names used for movie sources: providerRaw, the
     * intent aliases and fixed variants for a few known providers. Blank names are dropped.
     */
    private fun providerAliasSet(): LinkedHashSet<String> {
        return linkedSetOf<String>().apply {
            add(providerRaw)
            addAll(providerAliases)
            // Example: "Prime Video" normalizes to "prime video" and adds "Prime" and "Amazon
            // Prime". The second "Prime Video" is dropped by the set.
            when (normalizeText(providerRaw)) {
                "prime", "prime video", "primevideo" -> addAll(listOf("Prime", "Prime Video", "Amazon Prime"))
                "disney", "disney plus" -> addAll(listOf("Disney", "Disney+", "Disney Plus"))
                "hbo", "max", "hbo max" -> addAll(listOf("HBO", "HBO Max", "Max"))
                "paramount", "paramount plus" -> addAll(listOf("Paramount", "Paramount+", "Paramount Plus"))
                "globoplay", "globo play" -> addAll(listOf("Globoplay", "Globo Play", "GLOBOPLAY"))
                "apple tv", "appletv" -> addAll(listOf("Apple TV", "AppleTV", "Apple TV+"))
            }
        }.filterTo(linkedSetOf()) { it.isNotBlank() }
    }

    /**
     * Builds one movie cursor per provider alias. Each cursor lists the provider's movies when the
     * query is blank, otherwise searches them.
     */
    private fun buildMovieState(queryNorm: String): MovieBrowseState {
        val sources = mutableListOf<MovieSourceCursor>()
        providerAliasSet().forEach { source ->
            val key = "movie:" + normalizeText(source) + ":" + queryNorm
            // Names differing only in case or punctuation normalize to the same key and get one
            // cursor.
            if (sources.none { it.key == key }) {
                sources += MovieSourceCursor(key = key, loader = { offset, limit ->
                    if (queryNorm.isBlank()) repo.listMoviesByStreamingPaged(source, offset, limit)
                    else repo.searchMoviesByStreamingPaged(source, queryNorm, offset, limit)
                })
            }
        }
        return MovieBrowseState(category = providerRaw, queryNorm = queryNorm, sources = sources)
    }

    /**
     * Movie counterpart of startFreshLoad: it bumps the token, clears the grid and fetches a first
     * page plus a prefetched second page.
     */
    private fun startFreshMovieLoad(moveFocusToGrid: Boolean) {
        val token = requestToken.incrementAndGet()
        val state = buildMovieState(pendingQuery)
        activeMovieState = state
        isInitialLoading = true
        isLoadingMore = false
        movieItems.clear()
        movieAdapter.setItems(emptyList())
        grid.adapter = movieAdapter
        updateModeUi()
        showGridStatus(if (pendingQuery.isBlank()) uiText("Carregando filmes...", "Loading movies...", "Cargando películas...") else uiText("Buscando filmes nesse streaming...", "Searching movies in this streaming service...", "Buscando películas en este streaming..."))
        ioExecutor.execute {
            val first = consumeNextMoviePage(state, PAGE_SIZE)
            val second = if (!state.endReached) consumeNextMoviePage(state, PAGE_SIZE) else emptyList()
            if (second.isNotEmpty()) state.prefetched = second
            handler.post {
                if (token != requestToken.get()) return@post
                isInitialLoading = false
                applyLoadedMoviePage(first, replace = true, moveFocusToGrid = moveFocusToGrid)
            }
        }
    }

    /**
     * Movie counterpart of loadMoreIfNeeded, with the same guards, token check and snapshot
     * fallback for stale pages.
     */
    private fun loadMoreMoviesIfNeeded() {
        val state = activeMovieState ?: return
        if (isInitialLoading || isLoadingMore || (state.endReached && state.prefetched == null)) return
        isLoadingMore = true
        val token = requestToken.get()
        ioExecutor.execute {
            val page = consumeNextMoviePage(state, PAGE_SIZE)
            if (state.prefetched == null && !state.endReached) {
                val prefetch = consumeNextMoviePage(state, PAGE_SIZE)
                if (prefetch.isNotEmpty()) state.prefetched = prefetch
            }
            handler.post {
                if (token != requestToken.get()) {
                    if (contentMode == ContentMode.MOVIES && activeMovieState === state) {
                        applyLoadedMoviePage(page, replace = false, moveFocusToGrid = false)
                    } else {
                        movieCategorySnapshots[makeSnapshotKey(state.category, state.queryNorm)]
                            ?.takeIf { it.state === state }?.loadedItems?.addAll(page)
                    }
                    return@post
                }
                isLoadingMore = false
                applyLoadedMoviePage(page, replace = false, moveFocusToGrid = false)
            }
        }
    }

    /**
     * Movie counterpart of applyLoadedPage, with the same replace, snapshot, status and selection
     * rules applied to movieItems.
     */
    private fun applyLoadedMoviePage(page: List<MovieItem>, replace: Boolean, moveFocusToGrid: Boolean) {
        val stableSelection = grid.selectedItemPosition.coerceAtLeast(0)
        if (replace) clearGridFocusVisual()
        if (replace) movieItems.clear()
        if (page.isNotEmpty()) {
            movieItems.addAll(page)
            if (replace) movieAdapter.setItems(movieItems) else movieAdapter.addItems(page)
        } else if (replace) {
            movieAdapter.setItems(emptyList())
        }

        saveCurrentSnapshot()
        if (movieItems.isNotEmpty()) hideGridStatus()
        else if (replace) {
            showGridStatus(if (pendingQuery.isNotBlank()) uiText("Nenhum filme encontrado nesse streaming", "No movies found in this streaming service", "No se encontraron películas en este streaming") else uiText("Nenhum filme disponível", "No movies available", "No hay películas disponibles"))
        }

        if (replace && moveFocusToGrid && movieItems.isNotEmpty()) {
            grid.setSelection(0)
            grid.requestFocus()
            initialFocusDone = true
        } else if (replace && !initialFocusDone && movieItems.isNotEmpty()) {
            grid.setSelection(0)
        } else if (!replace && stableSelection in movieItems.indices) {
            grid.setSelection(stableSelection)
        }
        syncExclusiveFocusState()
    }

    /**
     * Returns the prefetched page if present. Otherwise it repeatedly refills buffers and takes
     * the alphabetically first head until `limit` new, matching movies are collected or no source
     * has items left.
     */
    private fun consumeNextMoviePage(state: MovieBrowseState, limit: Int): List<MovieItem> {
        state.prefetched?.let {
            state.prefetched = null
            return it
        }
        val out = ArrayList<MovieItem>(limit)
        // Items that fail the filters do not count toward `limit`, so one call may drain several
        // batches.
        while (out.size < limit && !state.endReached) {
            ensureMovieBuffers(state)
            val next = pickNextMovie(state)
            if (next != null) {
                val key = normalizeText(next.nome)
                // Deduplicates on normalized title across all sources. A name is marked seen even
                // when the query score then rejects it.
                if (key.isNotBlank() && state.seen.add(key)) {
                    if (state.queryNorm.isBlank() || scoreMovieSearch(next, state.queryNorm) > 0) out += next
                }
            } else {
                // No head available means every buffer is empty. The end is reached only if every
                // source is also exhausted.
                state.endReached = state.sources.all { it.exhausted && it.buffer.isEmpty() }
                break
            }
        }
        // Also covers a loop that stopped because endReached was already set, or that filtered
        // everything out.
        if (out.isEmpty()) state.endReached = state.sources.all { it.exhausted && it.buffer.isEmpty() }
        return out
    }

    /**
     * Fetches one batch for each source whose buffer is empty and that is not exhausted. Full
     * buffers are left alone until pickNextMovie drains them.
     */
    private fun ensureMovieBuffers(state: MovieBrowseState) {
        state.sources.forEach { source ->
            if (source.exhausted || source.buffer.isNotEmpty()) return@forEach
            // A failing loader is treated like an empty batch and marks the source exhausted.
            val batch = try { source.loader(source.offset, SOURCE_BATCH_SIZE) } catch (_: Exception) { emptyList() }
            if (batch.isEmpty()) {
                source.exhausted = true
                return@forEach
            }
            source.offset += batch.size
            // Example: the first call returns 24 (offset becomes 24); the next returns 10 (offset
            // 34, exhausted).
            if (batch.size < SOURCE_BATCH_SIZE) source.exhausted = true
            // Each batch is sorted by normalized name, so the merge in pickNextMovie is
            // alphabetical within what is currently buffered.
            batch.sortedWith(compareBy<MovieItem> { normalizeText(it.nome) }).forEach { source.buffer.addLast(it) }
        }
        // With no sources at all the state ends at once, so consumeNextMoviePage cannot loop.
        if (state.sources.isEmpty()) state.endReached = true
    }

    // Takes the alphabetically first head among all source buffers.
    private fun pickNextMovie(state: MovieBrowseState): MovieItem? {
        // The strict < keeps the earlier source when two heads have the same name. The later
        // duplicate is then dropped by seen.
        var bestSource: MovieSourceCursor? = null
        var bestItem: MovieItem? = null
        var bestName: String? = null
        state.sources.forEach { source ->
            val candidate = source.buffer.peekFirst() ?: return@forEach
            val candidateName = normalizeText(candidate.nome)
            if (bestItem == null || candidateName < (bestName ?: "")) {
                bestSource = source
                bestItem = candidate
                bestName = candidateName
            }
        }
        val source = bestSource ?: return null
        return source.buffer.pollFirst()
    }

    /**
     * Ranks a movie title against the query. Only score > 0 is used, to decide whether the movie
     * is kept.
     */
    private fun scoreMovieSearch(item: MovieItem, queryNorm: String): Int {
        val name = normalizeText(item.nome)
        if (name.isBlank()) return 0
        var score = 0
        // Example: query "dark" on "dark" scores 1000 + 500 + 250 + 50 = 1800. On "the dark
        // knight" it scores 250 + 50 = 300. Query "dark city" on "dark" scores 50, from one
        // matching word, so that movie is still kept.
        if (name == queryNorm) score += 1000
        if (name.startsWith(queryNorm)) score += 500
        if (name.contains(queryNorm)) score += 250
        queryNorm.split(' ').filter { it.isNotBlank() }.forEach { word ->
            if (name.contains(word)) score += 50
        }
        return score
    }

    /**
     * Reads the end flag of the state for the current mode. With no state yet it returns false.
     */
    private fun currentEndReached(): Boolean {
        return if (contentMode == ContentMode.MOVIES) activeMovieState?.endReached == true else activeState?.endReached == true
    }

    /**
     * Series counterpart of consumeNextMoviePage. It adds the anime and dorama filters before the
     * duplicate and query checks.
     */
    private fun consumeNextPage(state: BrowseState, limit: Int): List<SeriesItem> {
        state.prefetched?.let {
            state.prefetched = null
            return it
        }
        val out = ArrayList<SeriesItem>(limit)
        while (out.size < limit && !state.endReached) {
            // Refills only empty, non-exhausted buffers before each pick.
            ensureSeriesBuffers(state)
            // Example: buffers A ["alpha", "delta"] and B ["alpha", "beta"] yield alpha from A,
            // skip B's alpha as already seen, then take beta and delta.
            val next = pickNextItem(state)
            if (next != null) {
                val key = normalizeText(next.nome)
                // The filters apply in order. seen.add runs only for items passing the mode
                // filters, so a title rejected as non-anime can still be added from another
                // source.
                if (key.isNotBlank()
                    && (!isAnimeMode || isAnimeSeriesItem(next))
                    && (!isDoramaMode || (isDoramaSeriesItem(next) && !isAnimeSeriesItem(next)))
                    && state.seen.add(key)
                    && (state.queryNorm.isBlank() || scoreSearch(next, state.queryNorm) > 0)
                ) out += next
            } else {
                // Ends the loop when no buffer has a head. endReached becomes true only once every
                // source is exhausted as well.
                state.endReached = state.sources.all { it.exhausted && it.buffer.isEmpty() }
                break
            }
        }
        if (out.isEmpty()) state.endReached = state.sources.all { it.exhausted && it.buffer.isEmpty() }
        return out
    }

    /**
     * Series counterpart of ensureMovieBuffers, with the same batch size, exhaustion and sorting
     * rules.
     */
    private fun ensureSeriesBuffers(state: BrowseState) {
        state.sources.forEach { source ->
            if (source.exhausted || source.buffer.isNotEmpty()) return@forEach
            val batch = try { source.loader(source.offset, SOURCE_BATCH_SIZE) } catch (_: Exception) { emptyList() }
            if (batch.isEmpty()) {
                source.exhausted = true
                return@forEach
            }
            source.offset += batch.size
            if (batch.size < SOURCE_BATCH_SIZE) source.exhausted = true
            batch.sortedWith(compareBy<SeriesItem> { normalizeText(it.nome) }).forEach { source.buffer.addLast(it) }
        }
        if (state.sources.isEmpty()) state.endReached = true
    }

    // Takes the alphabetically first head among all source buffers.
    private fun pickNextItem(state: BrowseState): SeriesItem? {
        // Picks the source whose buffered head has the smallest normalized name, then removes and
        // returns that head. It returns null when every buffer is empty.
        var bestSource: SeriesSourceCursor? = null
        var bestItem: SeriesItem? = null
        var bestName: String? = null
        state.sources.forEach { source ->
            val candidate = source.buffer.peekFirst() ?: return@forEach
            val candidateName = normalizeText(candidate.nome)
            if (bestItem == null || candidateName < bestName.orEmpty()) {
                bestSource = source
                bestItem = candidate
                bestName = candidateName
            }
        }
        val source = bestSource ?: return null
        return source.buffer.pollFirst()
    }

    /**
     * Removes the focus stroke from every poster currently attached to the grid.
     */
    private fun clearGridFocusVisual() {
        for (i in 0 until grid.childCount) {
            aplicarBordaPosterNoFoco(grid.getChildAt(i), false)
        }
    }

    private fun refreshCategoryVisualState() {
        categoryAdapter.notifyDataSetChanged()
    }

    /**
     * Keeps the grid highlight only while the grid itself has focus.
     */
    private fun syncExclusiveFocusState() {
        if (!grid.hasFocus()) clearGridFocusVisual()
        if (categoryList.hasFocus()) refreshCategoryVisualState()
    }

    /**
     * Same scoring as scoreMovieSearch, applied to series titles.
     */
    private fun scoreSearch(item: SeriesItem, queryNorm: String): Int {
        val name = normalizeText(item.nome)
        if (name.isBlank()) return 0
        var score = 0
        if (name == queryNorm) score += 1000
        if (name.startsWith(queryNorm)) score += 500
        if (name.contains(queryNorm)) score += 250
        queryNorm.split(" ").filter { it.isNotBlank() }.forEach { word -> if (name.contains(word)) score += 50 }
        return score
    }

    /**
     * Substring match on normalized category and title. Example: category "Animes Dublados"
     * normalizes to contain "anime", so the item passes.
     */
    private fun isAnimeSeriesItem(item: SeriesItem): Boolean {
        val category = normalizeText(item.category)
        val name = normalizeText(item.nome)
        return category.contains("anime") ||
            category.contains("animes") ||
            category.contains("crunchyroll") ||
            category.contains("japan") ||
            name.contains("anime") ||
            name.contains("animes")
    }

    /**
     * Substring match for Korean and Asian drama markers. In dorama mode consumeNextPage also
     * rejects anything isAnimeSeriesItem accepts.
     */
    private fun isDoramaSeriesItem(item: SeriesItem): Boolean {
        val category = normalizeText(item.category)
        val name = normalizeText(item.nome)
        return category.contains("dorama") ||
            category.contains("doramas") ||
            category.contains("k drama") ||
            category.contains("kdrama") ||
            category.contains("k-drama") ||
            category.contains("coreano") ||
            category.contains("asiatico") ||
            category.contains("asian drama") ||
            name.contains("dorama") ||
            name.contains("kdrama") ||
            name.contains("k-drama")
    }

    /**
     * Normalizes names for keys, comparisons and searches. Example: "  Séries: Globo-Play! "
     * becomes "series globo play". Blank or null input gives "".
     */
    private fun normalizeText(text: String?): String {
        if (text.isNullOrBlank()) return ""
        // NFD splits accented letters so the combining marks can be stripped. The remaining
        // characters other than a-z, 0-9 and space then become spaces.
        return Normalizer.normalize(text.trim().lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Repaints poster borders on every selection change and uses the selected index as a load-more
     * trigger.
     */
    private fun applyGridFocusBorder() {
        grid.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val hasFocus = grid.hasFocus()
                for (i in 0 until grid.childCount) {
                    val child = grid.getChildAt(i)
                    // Maps the child index back to an adapter position, so only the selected,
                    // visible poster gets the stroke, and only while the grid has focus.
                    val modelPosition = grid.firstVisiblePosition + i
                    aplicarBordaPosterNoFoco(child, hasFocus && modelPosition == position)
                }
                maybeLoadMore(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                clearGridFocusVisual()
            }
        })
    }

    /**
     * Opens the details screen for the item at `pos` in the current mode. Positions outside the
     * list do nothing.
     */
    private fun abrirDetalhes(pos: Int) {
        if (contentMode == ContentMode.MOVIES) {
            val movie = movieItems.getOrNull(pos) ?: return
            val intent = Intent(this, MovieDetailsActivity::class.java)
            intent.putExtra("title", movie.nome)
            intent.putExtra("url", movie.url)
            intent.putExtra("logo", movie.logo)
            intent.putExtra("movie_id", movie.movieId)
            // Both extras carry movieId.
            intent.putExtra("stream_id", movie.movieId)
            intent.putExtra("movie_pos", pos)
            intent.putExtra("category", movie.category)
            // A rating is passed only when present and above zero.
            movie.tmdb_rating?.takeIf { it > 0f }?.let { intent.putExtra("rating", it) }
            startActivity(intent)
        } else {
            val serie = items.getOrNull(pos) ?: return
            // A series with a blank category falls back to the current provider name.
            startActivity(Intent(this, SeriesDetailsActivity::class.java)
                .putExtra("serie", serie.nome)
                .putExtra("category", serie.category.ifBlank { providerRaw })
                .putExtra("series_id", serie.seriesId)
            )
        }
    }

    /**
     * Chooses a logo by normalized provider name, or a generic series or movie icon for the
     * current mode when the name is not one of those listed.
     */
    private fun updateHeaderBrand(provider: String) {
        val normalizedProvider = normalizeText(provider)
        val logoRes = when (normalizedProvider) {
            "globoplay" -> R.drawable.ic_globoplay
            "prime", "prime video", "primevideo" -> R.drawable.ic_prime
            "disney" -> R.drawable.ic_disney
            "hbo" -> R.drawable.ic_hbo
            "netflix" -> R.drawable.ic_netflix
            "crunchyroll" -> R.drawable.ic_crunch
            "apple tv", "appletv" -> R.drawable.ic_appletv
            "paramount", "paramount plus", "paramount+" -> R.drawable.ic_paramount
            "dorama","kdrama","k drama","doramas","novelas"-> R.drawable.novelas
            else -> if (contentMode == ContentMode.MOVIES) R.drawable.ic_filme else R.drawable.ic_serie
        }
        imgProviderHeader.setImageResource(logoRes)
    }

    /**
     * Status text covers the loading and empty states. UI failures here are ignored.
     */
    private fun showGridStatus(message: String) {
        try {
            txtGridStatus.text = message
            txtGridStatus.visibility = View.VISIBLE
        } catch (_: Exception) {}
    }

    private fun hideGridStatus() {
        try {
            txtGridStatus.visibility = View.GONE
        } catch (_: Exception) {}
    }

    /**
     * Draws the search box background: an accent stroke and lighter fill while focused, a faint
     * stroke otherwise.
     */
    private fun updateSearchPremiumBackground(focused: Boolean) {
        val accent = try { AppAccentManager.getAccentColor(this) } catch (_: Exception) { 0xFF2F7BFF.toInt() }
        val stroke = if (focused) accent else Color.parseColor("#55FFFFFF")
        val fill = Color.parseColor(if (focused) "#2632414F" else "#1D111827")
        edtSearch.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppAccentManager.dp(this@StreamingBrowseActivity, 18).toFloat()
            setColor(fill)
            setStroke(AppAccentManager.dp(this@StreamingBrowseActivity, if (focused) 2 else 1), stroke)
        }
    }

    /**
     * Lists the categories with their counts. A count stays "..." until categoryCountReady has an
     * entry for that name.
     */
    private inner class StreamingCategoryAdapter : BaseAdapter() {
        override fun getCount(): Int = categories.size
        override fun getItem(position: Int): String = categories.getOrNull(position).orEmpty()

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(this@StreamingBrowseActivity)
                .inflate(R.layout.item_streaming_category, parent, false)
            val txtName = view.findViewById<TextView>(R.id.txtCategoryName)
            val txtCount = view.findViewById<TextView>(R.id.txtCategoryCount)
            val category = getItem(position)
            val isReady = categoryCountReady[category] == true
            txtName.text = category

            if (isReady) {
                val count = categoryCountMap[category] ?: 0
                txtCount.text = count.toString()
            } else {
                txtCount.text = "..."
            }

            // selected follows selectedCategoryIndex, while focused needs the list to hold focus
            // with that row selected.
            val selected = position == selectedCategoryIndex
            val focused = categoryList.hasFocus() && categoryList.selectedItemPosition == position
            view.background = createCategoryDrawable(selected, focused)
            // The rows themselves take no focus or clicks, so key and click events reach the
            // ListView handlers.
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.isClickable = false
            return view
        }
    }

    /**
     * The row background is an accent-tinted fill for the selected row, and the stroke is thicker
     * when selected or focused.
     */
    private fun createCategoryDrawable(selected: Boolean, focused: Boolean): GradientDrawable {
        val accent = AppAccentManager.getAccentColor(this)
        val strokeColor = if (focused || selected) accent else Color.parseColor("#40FFFFFF")
        val fillColor = if (selected) {
            Color.argb(64, Color.red(accent), Color.green(accent), Color.blue(accent))
        } else {
            Color.parseColor("#10151D")
        }

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppAccentManager.dp(this@StreamingBrowseActivity, 14).toFloat()
            setColor(fillColor)
            setStroke(AppAccentManager.dp(this@StreamingBrowseActivity, if (focused || selected) 2 else 1), strokeColor)
        }
    }

    /**
     * Gives the header icons a rounded border that thickens from 1 to 2 on focus through
     * AppAccentManager.
     */
    private fun applyIconFocus(view: View) {
        AppAccentManager.applyFocusBorder(
            view, this,
            fillColor = Color.parseColor("#22000000"),
            radiusDp = 22,
            normalStrokeWidthDp = 1,
            focusedStrokeWidthDp = 2
        )
    }

    /**
     * Gives a poster cell padding and a transparent background. Only the focused state has a
     * visible stroke, so focus never shifts the cell's content.
     */
    private fun aplicarBordaPosterNoFoco(view: View, focused: Boolean) {
        val customBorderColor = streamingFocusColor()
        try {
            // Clipping is disabled so the stroke drawn around the cell stays visible.
            if (view is ViewGroup) {
                view.clipChildren = false
                view.clipToPadding = false
            }
            val pad = AppAccentManager.dp(this, 3)
            view.setPadding(pad, pad, pad, pad)
        } catch (_: Exception) {}
        val normal = GradientDrawable().apply {
            cornerRadius = resources.displayMetrics.density * 16f
            setColor(Color.TRANSPARENT)
            setStroke(0, Color.TRANSPARENT)
        }
        val active = GradientDrawable().apply {
            cornerRadius = resources.displayMetrics.density * 16f
            setColor(Color.TRANSPARENT)
            setStroke(AppAccentManager.dp(this@StreamingBrowseActivity, 3), customBorderColor)
        }
        view.background = if (focused) active else normal
        // Scale is reset to 1 on every repaint.
        view.scaleX = 1f
        view.scaleY = 1f
    }

    /**
     * Returns the accent color for poster borders, replacing near-white accents with the fixed
     * blue.
     */
    private fun streamingFocusColor(): Int {
        val fallback = 0xFF2F7BFF.toInt()
        val selected = try { AppAccentManager.getAccentColor(this) } catch (_: Exception) { fallback }
        // Example: an accent of (240, 240, 240) is above 235 on every channel and is replaced.
        // (240, 240, 200) is kept.
        val isWhiteOrNearWhite = Color.red(selected) > 235 && Color.green(selected) > 235 && Color.blue(selected) > 235
        return if (isWhiteOrNearWhite) fallback else selected
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-hides the system bars whenever the window regains focus.
        if (hasFocus) manterTelaCheiaCelular()
    }

    /**
     * On phone-sized screens, shrinks paddings, the header, buttons, the search box and text, and
     * sets grid spacing. Larger screens return at once and keep the XML layout.
     */
    private fun aplicarLayoutCelularStreaming(btnHome: ImageView) {
        try {
            val dm = resources.displayMetrics
            // A narrow pixel width or smallestScreenWidthDp below 700 counts as a phone. The
            // grid.post block in onCreate uses the same test.
            val isPhone = dm.widthPixels < AppAccentManager.dp(this, 900) || resources.configuration.smallestScreenWidthDp < 700
            if (!isPhone) return

            findViewById<View>(R.id.rootColumn)?.setPadding(
                AppAccentManager.dp(this, 10),
                AppAccentManager.dp(this, 6),
                AppAccentManager.dp(this, 10),
                AppAccentManager.dp(this, 8)
            )

            findViewById<View>(R.id.topHeader)?.let { header ->
                (header.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.height = AppAccentManager.dp(this, 54)
                    it.bottomMargin = AppAccentManager.dp(this, 6)
                    header.layoutParams = it
                }
                header.setPadding(
                    AppAccentManager.dp(this, 8),
                    AppAccentManager.dp(this, 4),
                    AppAccentManager.dp(this, 8),
                    AppAccentManager.dp(this, 4)
                )
            }

            (btnHome.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.width = AppAccentManager.dp(this, 34)
                it.height = AppAccentManager.dp(this, 34)
                btnHome.layoutParams = it
            }

            (imgProviderHeader.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.width = AppAccentManager.dp(this, 118)
                it.height = AppAccentManager.dp(this, 40)
                it.marginStart = AppAccentManager.dp(this, 8)
                it.marginEnd = AppAccentManager.dp(this, 8)
                imgProviderHeader.layoutParams = it
            }

            (contentTypeSwitch.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.height = AppAccentManager.dp(this, 38)
                it.marginEnd = AppAccentManager.dp(this, 6)
                contentTypeSwitch.layoutParams = it
            }
            btnSeriesMode.layoutParams = btnSeriesMode.layoutParams.apply {
                width = AppAccentManager.dp(this@StreamingBrowseActivity, 66)
                height = AppAccentManager.dp(this@StreamingBrowseActivity, 32)
            }
            btnMoviesMode.layoutParams = btnMoviesMode.layoutParams.apply {
                width = AppAccentManager.dp(this@StreamingBrowseActivity, 66)
                height = AppAccentManager.dp(this@StreamingBrowseActivity, 32)
            }
            btnSeriesMode.textSize = 10.5f
            btnMoviesMode.textSize = 10.5f

            (edtSearch.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.width = if (dm.widthPixels < AppAccentManager.dp(this, 760)) AppAccentManager.dp(this, 150) else AppAccentManager.dp(this, 210)
                it.height = AppAccentManager.dp(this, 38)
                edtSearch.layoutParams = it
            }
            edtSearch.textSize = 12f

            try { (categoryList.parent as? View)?.visibility = View.GONE } catch (_: Exception) {}
            txtCurrentCategory.textSize = 15f

            // Same provisional column rule as onCreate. The post block overrides it once sizes are
            // known.
            grid.numColumns = if (dm.widthPixels >= AppAccentManager.dp(this, 760)) 5 else 4
            grid.horizontalSpacing = AppAccentManager.dp(this, 5)
            grid.verticalSpacing = AppAccentManager.dp(this, 5)
        } catch (_: Exception) {}
    }

    /**
     * Keeps the screen on and hides the status and navigation bars. Failures are ignored.
     */
    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // From API 30 the insets controller hides the bars and lets a swipe show them briefly.
            // Older versions use the immersive-sticky flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                window.insetsController?.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        } catch (_: Exception) {}
    }


    /**
     * Back is routed through NavigationHomeHelper.goHome instead of the default finish.
     */
    override fun onBackPressed() {
        NavigationHomeHelper.goHome(this)
    }

}
