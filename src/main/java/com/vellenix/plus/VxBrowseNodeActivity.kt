/*
 * Shows a searchable poster grid of series for one provider category. It merges several paged
 * repository sources into one de-duplicated, alphabetically interleaved stream.
 * buildStateForCurrentCategory picks the sources, and consumeNextPage merges their sorted batches
 * on a single background thread. The main-thread handler then applies each page to the grid. A
 * request token discards results from loads that a newer category or search has replaced. Up to
 * two category-and-query snapshots keep their loaded items, so returning to one needs no new
 * queries. Focus and key handling are built for D-pad movement between the header icons, the
 * search field and the grid.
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
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import java.text.Normalizer
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Requires the "provider" string extra. "provider_aliases", "is_dorama_mode" and "is_anime_mode"
 * widen which sources are merged and which items pass the filters.
 */
class VxBrowseNodeActivity : LocalizedActivity() {

    /**
     * One paged repository query. offset counts the rows already fetched. exhausted is set after
     * an empty, short or failed batch. buffer holds the current batch sorted by normalized name,
     * waiting to be merged.
     */
    internal data class SeriesSourceCursor(
        val key: String,
        val loader: (offset: Int, limit: Int) -> List<SeriesItem>,
        var offset: Int = 0,
        var exhausted: Boolean = false,
        val buffer: ArrayDeque<SeriesItem> = ArrayDeque()
    )

    /**
     * Everything needed to continue one category-plus-query listing: the source cursors, the
     * normalized names already emitted (seen), one page fetched ahead (prefetched), and whether
     * every source has run dry (endReached). The same instance is stored in snapshots, so a
     * restored listing resumes where it stopped.
     */
    internal data class BrowseState(
        val category: String,
        val queryNorm: String,
        val sources: List<SeriesSourceCursor>,
        val seen: HashSet<String> = HashSet(),
        var prefetched: List<SeriesItem>? = null,
        var endReached: Boolean = false
    ) {
        fun cacheKey(): String = "${category.lowercase(Locale.getDefault())}#$queryNorm"
    }

    /**
     * Saved listing for one category and query: the live BrowseState plus a copy of the shown
     * items, so restoreOrStart can refill the grid without querying again.
     */
    internal data class CategorySnapshot(
        val category: String,
        val queryNorm: String,
        val state: BrowseState,
        val loadedItems: ArrayList<SeriesItem>
    )

    /**
     * Renders the category list from categories. A count shows "..." until categoryCountReady
     * marks its category. Each row's border is rebuilt on every bind from selectedCategoryIndex
     * and the list's focus, so notifyDataSetChanged is how the highlight gets refreshed.
     */
    private inner class StreamingCategoryAdapter : BaseAdapter() {
        override fun getCount(): Int = categories.size
        override fun getItem(position: Int): String = categories.getOrNull(position).orEmpty()
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = convertView ?: LayoutInflater.from(this@VxBrowseNodeActivity)
                .inflate(R.layout.item_streaming_category, parent, false)
            val name = v.findViewById<TextView>(R.id.txtCategoryName)
            val count = v.findViewById<TextView>(R.id.txtCategoryCount)

            val cat = getItem(position)
            val ready = categoryCountReady[cat] == true
            name.text = cat
            count.text = if (ready) (categoryCountMap[cat] ?: 0).toString() else "..."

            val selected = position == selectedCategoryIndex
            val hasFocus = categoryList.hasFocus() && categoryList.selectedItemPosition == position
            v.background = createCategoryDrawable(selected, hasFocus)
            // Rows take no focus or clicks themselves, so the ListView keeps handling D-pad
            // selection and item clicks.
            v.isFocusable = false
            v.isFocusableInTouchMode = false
            v.isClickable = false
            return v
        }
    }

    internal lateinit var repo: IPTVRepo
    private lateinit var edtSearch: EditText
    private lateinit var txtCurrentCategory: TextView
    private lateinit var imgProviderHeader: ImageView
    private lateinit var categoryList: ListView
    private lateinit var grid: GridView
    /**
     * Backing list of loaded series. It is changed on the main thread and copied into each
     * snapshot.
     */
    private val items = ArrayList<SeriesItem>()
    private lateinit var adapter: SeriesPosterAdapter
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs every load in submission order, so the cursors inside a BrowseState are
     * never advanced by two loads at once.
     */
    private val ioExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Incremented by each fresh load, and a posted result whose captured token no longer matches
     * is dropped. Example: a search starts while the first category load is running, so the token
     * becomes 2. The category result then arrives carrying 1 and is ignored.
     */
    private val requestToken = AtomicInteger(0)

    private var providerRaw: String = ""
    private var isDoramaMode: Boolean = false
    private var isAnimeMode: Boolean = false
    private var providerAliases: ArrayList<String> = arrayListOf()
    /**
     * Holds exactly one entry built from the provider extra, which is why the list column is
     * hidden.
     */
    private lateinit var categories: List<String>
    private lateinit var categoryAdapter: StreamingCategoryAdapter
    private var selectedCategoryIndex: Int = 0
    private val categoryCountMap = ConcurrentHashMap<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()
    /**
     * Keeps at most MAX_CATEGORY_CACHE snapshots. The map keeps insertion order, so putting a
     * third distinct key drops the earliest inserted one. Re-putting an existing key does not move
     * it.
     */
    private val categorySnapshots = object : LinkedHashMap<String, CategorySnapshot>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CategorySnapshot>?): Boolean =
            size > MAX_CATEGORY_CACHE
    }

    /**
     * Set by the first load that moved focus into the grid. Until then, every replacing load
     * resets the selection to the first poster.
     */
    private var initialFocusDone: Boolean = false
    /**
     * Last normalized text seen by the watcher. It is used to ignore edits that normalize to the
     * same string, such as adding a trailing space or an accent.
     */
    private var lastSearch: String = ""
    /**
     * Normalized query used by the next load and by snapshot lookups. It is updated on each text
     * change, before the debounced search runs.
     */
    private var pendingQuery: String = ""
    private var activeState: BrowseState? = null
    /**
     * While either flag is set, loadMoreIfNeeded does nothing. A fresh load clears isLoadingMore,
     * because any older append result will fail the token check.
     */
    private var isInitialLoading: Boolean = false
    private var isLoadingMore: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manterTelaCheiaCelular()
        setContentView(R.layout.activity_streaming_browse)

        AppAccentManager.applyToActivity(this)
        repo = IPTVRepo(this)

        providerRaw = intent.getStringExtra("provider").orEmpty()
        // Nothing can be listed without a provider, so the activity closes before any views are
        // bound.
        if (providerRaw.isBlank()) { finish(); return }

        isDoramaMode = intent.getBooleanExtra("is_dorama_mode", false)
        isAnimeMode = intent.getBooleanExtra("is_anime_mode", false)
        providerAliases = intent.getStringArrayListExtra("provider_aliases") ?: arrayListOf()

        edtSearch = findViewById(R.id.edtSearch)
        val imgLogo = findViewById<ImageView>(R.id.imgLogo)
        imgProviderHeader = findViewById(R.id.imgProviderHeader)
        val btnHome = findViewById<ImageView>(R.id.btnHome)
        val iconTV = findViewById<ImageButton>(R.id.btnTV)
        val iconMovies = findViewById<ImageButton>(R.id.btnFilme)
        val iconSeries = findViewById<ImageButton>(R.id.btnSerie)
        txtCurrentCategory = findViewById(R.id.txtCurrentCategory)
        // The current-category label and the category column are hidden, leaving the grid as the
        // only content area.
        try {
            txtCurrentCategory.visibility = View.GONE
        } catch (_: Exception) {}
        categoryList = findViewById(R.id.listCategories)
        grid = findViewById(R.id.gridSeries)
        try {
            (categoryList.parent as? View)?.visibility = View.GONE
        } catch (_: Exception) {}

        // Compacts the header on non-tablet screens before the grid metrics below are computed.
        aplicarLayoutCelularStreaming(btnHome)
        ApiBranding.loadApiLogo(imgLogo)
        updateHeaderBrand(providerRaw)

        edtSearch.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppAccentManager.dp(this@VxBrowseNodeActivity, 14).toFloat()
            setColor(0x00000000)
            setStroke(AppAccentManager.dp(this@VxBrowseNodeActivity, 1), Color.parseColor("#66FFFFFF"))
        }
        edtSearch.setTextColor(Color.WHITE)
        edtSearch.setHintTextColor(Color.parseColor("#99FFFFFF"))

        adapter = SeriesPosterAdapter(this, false)
        adapter.setItems(items)
        grid.adapter = adapter
        try {
            grid.clipToPadding = false
            (grid.parent as? ViewGroup)?.clipChildren = false
            (grid.parent as? ViewGroup)?.clipToPadding = false
        } catch (_: Exception) {}
        // Provisional column count from the screen width. The post below recomputes it once the
        // grid has been measured.
        grid.numColumns = if (resources.displayMetrics.widthPixels < AppAccentManager.dp(this, 760)) 4 else 5

        // Runs after layout, so grid.width and grid.height are real. Example at density 1: take a
        // 400 dp smallest width, a 1000 px screen (phone, 5 columns) and 1000 by 400 usable grid
        // pixels. With spacing 5, cell width is (1000-4*5)/5 = 196. Cell height is (400-5)/2 =
        // 197, which is inside 142..250. Image height is 197-24 = 173, which is inside 116..226.
        grid.post {
            try {
                val sw = resources.configuration.smallestScreenWidthDp
                val isPhone = resources.displayMetrics.widthPixels < AppAccentManager.dp(this, 900) || sw < 700
                val targetCols = if (isPhone) {
                    if (resources.displayMetrics.widthPixels < AppAccentManager.dp(this, 760)) 4 else 5
                } else 5
                grid.numColumns = targetCols
                val hSpace = AppAccentManager.dp(this, if (isPhone) 5 else 7)
                val vSpace = hSpace
                grid.horizontalSpacing = hSpace
                grid.verticalSpacing = vSpace
                val usableW = grid.width - grid.paddingLeft - grid.paddingRight
                val usableH = grid.height - grid.paddingTop - grid.paddingBottom
                val cellW = ((usableW - ((targetCols - 1) * hSpace)) / targetCols)
                    .coerceAtLeast(AppAccentManager.dp(this, if (isPhone) 96 else 130))
                if (isPhone) AppAccentManager.dp(this, 420)
                // Cell height is chosen so that two rows fill the visible grid height, then
                // clamped to the phone or tablet range.
                val targetRows = 2
                val cellH = ((usableH - vSpace) / targetRows)
                    .coerceIn(
                        AppAccentManager.dp(this, if (isPhone) 142 else 178),
                        AppAccentManager.dp(this, if (isPhone) 250 else 310)
                    )
                val textH = if (isPhone) AppAccentManager.dp(this, 24) else AppAccentManager.dp(this, 28)
                // The poster image gets the cell height minus the title strip, clamped to its own
                // range.
                val imageH = (cellH - textH)
                    .coerceIn(
                        AppAccentManager.dp(this, if (isPhone) 116 else 150),
                        AppAccentManager.dp(this, if (isPhone) 226 else 282)
                    )
                adapter.setFixedGridMetrics(cellW, cellH, imageH)
            } catch (_: Exception) {}
        }

        grid.isFocusable = true
        grid.isFocusableInTouchMode = true
        categoryList.isFocusable = true
        categoryList.isFocusableInTouchMode = true
        categoryList.isClickable = true
        grid.isClickable = true
        // Touching any of these views moves focus to it first. Returning false lets normal click
        // and scroll handling continue.
        grid.setOnTouchListener { view, event -> if (event.action == MotionEvent.ACTION_DOWN) view.requestFocus(); false }
        categoryList.setOnTouchListener { view, event -> if (event.action == MotionEvent.ACTION_DOWN) view.requestFocus(); false }
        edtSearch.setOnTouchListener { view, event -> if (event.action == MotionEvent.ACTION_DOWN) view.requestFocus(); false }

        // On gaining focus, only the selected poster gets the border. GridView children are only
        // the visible cells, so firstVisiblePosition is subtracted to find the child index.
        grid.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) clearGridFocusVisual()
            else {
                val sel = grid.selectedItemPosition
                if (sel >= 0) {
                    val childIndex = sel - grid.firstVisiblePosition
                    if (childIndex >= 0 && childIndex < grid.childCount) {
                        aplicarBordaPosterNoFoco(grid.getChildAt(childIndex), true)
                    }
                }
            }
        }
        categoryList.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> refreshCategoryVisualState() }
        // Focusing the search field clears the grid border, so only one area looks focused.
        edtSearch.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) { clearGridFocusVisual(); refreshCategoryVisualState() }
        }

        applyIconFocus(btnHome)
        applyIconFocus(iconTV)
        applyIconFocus(iconMovies)
        applyIconFocus(iconSeries)
        btnHome.setOnClickListener { finish() }
        // Consumes every touch event. Focus is taken on ACTION_DOWN, and the click is fired by
        // hand on ACTION_UP.
        btnHome.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.requestFocus()
                MotionEvent.ACTION_UP -> v.performClick()
            }
            true
        }
        // Each section icon opens its own screen and closes this one.
        iconTV.setOnClickListener { startActivity(Intent(this, VxLauncherBridgeActivity::class.java)); finish() }
        iconMovies.setOnClickListener { startActivity(Intent(this, MoviesActivity::class.java)); finish() }
        iconSeries.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)); finish() }

        // One-element list holding the provider label.
        categories = listOf(providerRaw.ifBlank { if (isAnimeMode) "Anime" else if (isDoramaMode) "Doramas" else "Catálogo" })
        selectedCategoryIndex = 0

        categoryAdapter = StreamingCategoryAdapter()
        categoryList.adapter = categoryAdapter
        categoryList.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Checking and selecting the row up front keeps the single-choice highlight in step with
        // selectedCategoryIndex.
        categoryList.setItemChecked(selectedCategoryIndex, true)
        categoryList.setSelection(selectedCategoryIndex)

        categoryList.setOnItemClickListener { _, _, position, _ ->
            selectCategory(position, moveFocusToGrid = true)
        }
        // Centre, Enter and Right all commit the highlighted row and move focus into the grid. A
        // negative selection is treated as row 0.
        categoryList.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val sel = categoryList.selectedItemPosition.coerceAtLeast(0)
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    selectCategory(sel, moveFocusToGrid = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    selectCategory(sel, moveFocusToGrid = true)
                    true
                }
                else -> false
            }
        }
        // Moving the highlight with the D-pad switches category without taking focus. The index
        // check avoids reloading the category already shown.
        categoryList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position != selectedCategoryIndex) selectCategory(position, moveFocusToGrid = false)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        grid.setOnItemClickListener { _, _, position, _ -> abrirDetalhes(position) }
        // Handles vertical D-pad moves itself. This lets the top row hand focus to the search
        // field, and lets a move down past the loaded items request the next page.
        grid.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    val pos = grid.selectedItemPosition
                    if (pos < 0) return@setOnKeyListener false
                    abrirDetalhes(pos)
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val sel = grid.selectedItemPosition
                    val safeSel = if (sel < 0) 0 else sel
                    // Example with 5 columns: positions 0 to 4 form the top row, so Up from 3 goes
                    // to search, while Up from 8 selects 3.
                    if (safeSel < grid.numColumns) {
                        clearGridFocusVisual()
                        edtSearch.requestFocus()
                        return@setOnKeyListener true
                    }
                    val next = (safeSel - grid.numColumns).coerceAtLeast(0)
                    grid.setSelection(next)
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val total = grid.adapter?.count ?: 0
                    val sel = grid.selectedItemPosition
                    val safeSel = if (sel < 0) 0 else sel
                    val next = safeSel + grid.numColumns
                    // Example with 5 columns and 12 items: Down from 8 would reach 13, which is
                    // past the end. A page is then requested if nothing is loading and the listing
                    // is not finished, and the key is consumed. Otherwise it returns false and
                    // default handling applies.
                    if (next in 0 until total) {
                        grid.setSelection(next)
                        maybeLoadMore(next)
                        true
                    } else {
                        if (total > 0 && !isInitialLoading && !isLoadingMore && activeState?.endReached != true) {
                            loadMoreIfNeeded()
                            true
                        } else false
                    }
                }
                else -> false
            }
        }

        // Each scroll reports the last visible position, capped at the last item, so loading
        // starts before the user reaches the end.
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (totalItemCount <= 0 || visibleItemCount <= 0) return
                val lastVisible = (firstVisibleItem + visibleItemCount - 1).coerceAtMost(totalItemCount - 1)
                maybeLoadMore(lastVisible)
            }
        })

        // Left leaves search for the home button. Down and Enter go to the grid, or to home when
        // nothing has loaded.
        edtSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    clearGridFocusVisual()
                    btnHome.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER -> {
                    refreshCategoryVisualState()
                    if (grid.count > 0) grid.requestFocus() else btnHome.requestFocus()
                    true
                }
                else -> false
            }
        }

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Debounce: each change clears everything queued on the handler and schedules the
            // query 220 ms later. Only the last text in a burst of typing starts a search.
            override fun afterTextChanged(s: Editable?) {
                val q = normalizeText(s?.toString())
                if (q == lastSearch) return
                lastSearch = q
                pendingQuery = q
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({ applySearchQuery(q) }, 220)
            }
        })

        applyGridFocusBorder()
        // Loads the initial category. The delayed focus request lands on the grid if posters exist
        // after 120 ms, otherwise on the search field.
        selectCategory(selectedCategoryIndex, moveFocusToGrid = false)

        handler.postDelayed({
            if (grid.count > 0) grid.requestFocus() else edtSearch.requestFocus()
        }, 120)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        // shutdownNow interrupts any running load. Results already queued on the handler were
        // removed on the line above.
        ioExecutor.shutdownNow()
    }

    private fun preloadCategoryCounts() {
        val snapshot = categories.toList()
        ioExecutor.execute {
            snapshot.forEach { category ->
                if (categoryCountReady[category] == true) return@forEach
                val value = try { countStreamingCategory(category) } catch (_: Exception) { 0 }
                categoryCountMap[category] = value
                categoryCountReady[category] = true
                handler.post {
                    if (!isFinishing && !isDestroyed) categoryAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun countStreamingCategory(category: String): Int {
        val norm = normalizeText(category)

        if (isAnimeMode && norm == "anime") {
            var total = 0
            total += repo.countSearchSeries("anime")
            total += repo.countSeriesByStreaming("Anime")
            total += repo.countSeriesByStreaming("Animes")
            total += repo.countSeriesByStreaming("Crunchyroll")
            return total.coerceAtLeast(0)
        }

        val count = repo.countSeriesByStreaming(category)
        if (count > 0) return count

        val isDoramaCategory = isDoramaMode || setOf("dorama","doramas","kdrama","k drama","k-drama").contains(norm)
        if (!isDoramaCategory) return count

        val aliases = linkedSetOf<String>()
        aliases.add(category)
        aliases.add(providerRaw)
        aliases.addAll(providerAliases)
        aliases.addAll(listOf("Doramas","Dorama","K-Drama","KDrama","KDramas","Coreano","Coreanos","Asiático","Asiáticos","Asian Drama","C-Drama","J-Drama","Romance Coreano"))
        var total = 0
        aliases.forEach { alias ->
            total += repo.countSeriesByStreaming(alias)
        }

        return total.coerceAtLeast(repo.countSearchSeries("dorama"))
    }

    /**
     * Switches the visible listing to categories[position]. If that category is already shown with
     * items for the current query, it only moves focus when asked. Otherwise it saves the outgoing
     * listing under its own category and query, updates the header and the list highlight, then
     * restores a snapshot or loads.
     */
    private fun selectCategory(position: Int, moveFocusToGrid: Boolean) {
        if (position !in categories.indices) return
        if (position == selectedCategoryIndex && activeState != null && pendingQuery == lastSearch && items.isNotEmpty()) {
            if (moveFocusToGrid) grid.requestFocus()
            return
        }

        saveCurrentSnapshot()
        selectedCategoryIndex = position
        providerRaw = categories[position]
        txtCurrentCategory.text = providerRaw.uppercase(Locale.getDefault())
        updateHeaderBrand(providerRaw)
        categoryAdapter.notifyDataSetChanged()

        restoreOrStart(moveFocusToGrid)
    }

    /**
     * Looks up a snapshot for the current category and pendingQuery. A hit swaps in the saved
     * state and items with no repository calls and clears both loading flags. A miss starts a
     * fresh load.
     */
    private fun restoreOrStart(moveFocusToGrid: Boolean) {
        val key = makeSnapshotKey(providerRaw, pendingQuery)
        val snapshot = categorySnapshots[key]
        if (snapshot != null) {
            activeState = snapshot.state
            items.clear()
            items.addAll(snapshot.loadedItems)
            adapter.setItems(items)
            isInitialLoading = false
            isLoadingMore = false
            if (moveFocusToGrid && items.isNotEmpty()) {
                grid.setSelection(0)
                grid.requestFocus()
            }
            return
        }
        startFreshLoad(moveFocusToGrid)
    }

    /**
     * Starts a new listing. It increments the token, builds fresh cursors and clears the grid at
     * once. On ioExecutor it then takes the first page and fetches a second one ahead. Only the
     * first page is shown; the second waits in state.prefetched for loadMoreIfNeeded.
     */
    private fun startFreshLoad(moveFocusToGrid: Boolean) {
        val token = requestToken.incrementAndGet()
        val state = buildStateForCurrentCategory(pendingQuery)
        activeState = state
        isInitialLoading = true
        isLoadingMore = false
        items.clear()
        adapter.setItems(emptyList())

        ioExecutor.execute {
            val first = consumeNextPage(state, PAGE_SIZE)
            val second = if (!state.endReached) consumeNextPage(state, PAGE_SIZE) else emptyList()
            if (second.isNotEmpty()) state.prefetched = second
            handler.post {
                // A newer fresh load has replaced this one, so its result is discarded.
                if (token != requestToken.get()) return@post
                isInitialLoading = false
                applyLoadedPage(first, replace = true, moveFocusToGrid = moveFocusToGrid)
            }
        }
    }

    /**
     * Runs after the debounce. The old query's listing is saved first, then a new one is always
     * started. A snapshot that already exists for the new query is not reused on this path.
     */
    private fun applySearchQuery(queryNorm: String) {
        pendingQuery = queryNorm
        saveCurrentSnapshot()
        startFreshLoad(moveFocusToGrid = false)
    }

    /**
     * Appends one page to the grid. It serves the prefetched page when there is one, then fetches
     * a replacement ahead, so normally one page is always waiting. The token is read, not
     * incremented, so a fresh load started meanwhile makes this result stale.
     */
    private fun loadMoreIfNeeded() {
        val state = activeState ?: return
        if (isInitialLoading || isLoadingMore || (state.endReached && state.prefetched == null)) return
        isLoadingMore = true
        val token = requestToken.get()
        ioExecutor.execute {
            val page = consumeNextPage(state, PAGE_SIZE)
            if (state.prefetched == null && !state.endReached) {
                val extra = consumeNextPage(state, PAGE_SIZE)
                if (extra.isNotEmpty()) state.prefetched = extra
            }
            handler.post {
                if (token != requestToken.get()) return@post
                isLoadingMore = false
                applyLoadedPage(page, replace = false, moveFocusToGrid = false)
            }
        }
    }

    /**
     * Example with 24 items and threshold 4: any visible or selected position from 20 on asks for
     * more. With fewer than 4 items, every position qualifies.
     */
    private fun maybeLoadMore(lastVisibleItem: Int) {
        if (items.isEmpty()) return
        if (lastVisibleItem >= (items.size - PRELOAD_THRESHOLD).coerceAtLeast(0)) loadMoreIfNeeded()
    }

    /**
     * Main-thread step that puts a page into items and the adapter. With replace, both are reset,
     * as fresh loads need. Otherwise the page is appended and the previous selection restored. The
     * snapshot is refreshed each time, so a restored listing includes every appended page.
     */
    private fun applyLoadedPage(page: List<SeriesItem>, replace: Boolean, moveFocusToGrid: Boolean) {
        // Read before items change, so the append branch can put the selection back.
        val previousSelection = grid.selectedItemPosition.coerceAtLeast(0)

        if (replace) {
            clearGridFocusVisual()
        }

        if (replace) items.clear()
        if (page.isNotEmpty()) {
            items.addAll(page)
            if (replace) adapter.setItems(items) else adapter.addItems(page)
        } else if (replace) {
            adapter.setItems(emptyList())
        }

        saveCurrentSnapshot()

        // Focus moves into the grid only when the caller asked for it. Otherwise the first poster
        // is selected only until initialFocusDone is set.
        if (replace && moveFocusToGrid && items.isNotEmpty()) {
            grid.setSelection(0)
            grid.requestFocus()
            initialFocusDone = true
        } else if (replace && !initialFocusDone && items.isNotEmpty()) {
            grid.setSelection(0)
        } else if (!replace && previousSelection in items.indices) {
            grid.setSelection(previousSelection)
        }

        syncExclusiveFocusState()
    }

    private fun saveCurrentSnapshot() {
        val state = activeState ?: return
        categorySnapshots[makeSnapshotKey(state.category, state.queryNorm)] = CategorySnapshot(
            category = state.category,
            queryNorm = state.queryNorm,
            state = state,
            loadedItems = ArrayList(items)
        )
    }

    /**
     * The category is normalized here; queryNorm already is. Example: "Prime Video" with query
     * "dark" gives "prime video#dark".
     */
    private fun makeSnapshotKey(category: String, queryNorm: String): String = "${normalizeText(category)}#$queryNorm"

    /**
     * Chooses the sources to merge for the current category. Dorama and anime categories, taken
     * from the mode flags or the category's own name, add many streaming labels plus fixed search
     * terms. Globoplay adds its spellings and two searches. Any other category uses only its own
     * label and the intent's aliases.
     */
    private fun buildStateForCurrentCategory(queryNorm: String): BrowseState {
        val catNorm = normalizeText(providerRaw)
        val sources = ArrayList<SeriesSourceCursor>()
        // Dorama is checked first, so when both mode flags are set only dorama sources are built.
        val isDoramaCategory = isDoramaMode || setOf("dorama", "doramas", "kdrama", "k drama", "k-drama").contains(catNorm)
        val isAnimeCategory = isAnimeMode || catNorm == "anime" || catNorm == "animes"

        if (isDoramaCategory) {
            val aliases = linkedSetOf<String>()
            aliases.add(providerRaw)
            aliases.addAll(providerAliases)
            aliases.addAll(listOf("Doramas","Dorama","K-Drama","KDrama","KDramas","Coreano","Coreanos","Asiático","Asiáticos","Asian Drama","C-Drama","J-Drama","Romance Coreano"))
            aliases.forEach { label -> addStreamingSource(sources, label) }
            listOf("dorama","doramas","kdrama","k-drama","coreano","asiatico","asian drama").forEach { addSearchSource(sources, it) }
        } else if (isAnimeCategory) {
            val aliases = linkedSetOf<String>()
            aliases.add(providerRaw)
            aliases.addAll(providerAliases)
            aliases.addAll(listOf("Anime","Animes","Crunchyroll","Animação japonesa","Japan","Otaku"))
            aliases.forEach { label -> addStreamingSource(sources, label) }
            listOf("anime","animes","crunchyroll").forEach { addSearchSource(sources, it) }
        } else {
            val aliases = linkedSetOf<String>()
            aliases.add(providerRaw)
            aliases.addAll(providerAliases)
            // Here the search sources go in before the streaming ones. List order only decides
            // which source wins ties in pickNextItem.
            if (catNorm == "globoplay" || catNorm == "globo play") {
                aliases.addAll(listOf(
                    "Globoplay","Globo Play","GLOBO PLAY","GLOBOPLAY","Séries Globoplay","Series Globoplay"
                ))
                listOf("globoplay", "globo play").forEach { addSearchSource(sources, it) }
            }
            aliases.forEach { label -> addStreamingSource(sources, label) }
        }

        return BrowseState(
            category = providerRaw,
            queryNorm = queryNorm,
            sources = sources
        )
    }

    /**
     * Skips blank labels and labels whose normalized form is already present. For example,
     * "K-Drama" and "K Drama" both map to "stream:k drama", so only one cursor is added.
     */
    private fun addStreamingSource(list: ArrayList<SeriesSourceCursor>, category: String) {
        if (category.isBlank()) return
        val key = "stream:${normalizeText(category)}"
        if (list.any { it.key == key }) return
        list.add(SeriesSourceCursor(key, streamingSourceLoader(category)))
    }

    /**
     * Search cursors have their own key prefix, so a search term and a streaming label with the
     * same text both remain.
     */
    private fun addSearchSource(list: ArrayList<SeriesSourceCursor>, query: String) {
        if (query.isBlank()) return
        val key = "search:${normalizeText(query)}"
        if (list.any { it.key == key }) return
        list.add(SeriesSourceCursor(key, searchSourceLoader(query)))
    }

    /**
     * Each loader captures its term, so a cursor can later ask for any offset.
     */
    private fun searchSourceLoader(query: String): (Int, Int) -> List<SeriesItem> = { offset, limit ->
        repo.searchSeriesPaged(query = query, offset = offset, limit = limit)
    }

    private fun streamingSourceLoader(category: String): (Int, Int) -> List<SeriesItem> = { offset, limit ->
        repo.listSeriesByStreamingPaged(provider = category, offset = offset, limit = limit)
    }

    /**
     * Builds up to limit items for display, but returns a prefetched page whole when one is
     * waiting. Otherwise it refills empty buffers and takes the smallest head across sources. It
     * keeps that item only if its normalized name is non-blank, it passes the anime or dorama mode
     * filter, it was not emitted before, and it matches the query.
     */
    private fun consumeNextPage(state: BrowseState, limit: Int): List<SeriesItem> {
        state.prefetched?.let {
            state.prefetched = null
            return it
        }

        val out = ArrayList<SeriesItem>(limit)
        while (out.size < limit && !state.endReached) {
            ensureSeriesBuffers(state)
            val next = pickNextItem(state)
            if (next == null) {
                state.endReached = state.sources.all { it.exhausted && it.buffer.isEmpty() }
                break
            }

            val key = normalizeText(next.nome)
            if (key.isBlank()) continue
            if (isAnimeMode && !isAnimeSeriesItem(next)) continue
            if (isDoramaMode && (!isDoramaSeriesItem(next) || isAnimeSeriesItem(next))) continue
            // seen is updated after the mode filters, so a rejected item does not block a later
            // one with the same name. Names differing only by case, accents or punctuation count
            // as the same series.
            if (!state.seen.add(key)) continue
            // A score is positive only when the name contains at least one word of the query (see
            // scoreSearch).
            if (state.queryNorm.isNotBlank() && scoreSearch(next, state.queryNorm) <= 0) continue

            out.add(next)
        }

        // Recomputed for an empty page, so callers stop asking once every source is both exhausted
        // and drained.
        if (out.isEmpty()) {
            state.endReached = state.sources.all { it.exhausted && it.buffer.isEmpty() }
        }

        return out
    }

    /**
     * Fetches one batch of SOURCE_BATCH_SIZE for each source that is not exhausted and whose
     * buffer is empty. An empty or failed fetch marks the source exhausted. A short batch does
     * too, for example 10 of 24, which saves a query that would return nothing. Each batch is
     * sorted by normalized name before being queued, so pickNextItem compares sorted heads.
     */
    private fun ensureSeriesBuffers(state: BrowseState) {
        state.sources.forEach { source ->
            if (source.exhausted || source.buffer.isNotEmpty()) return@forEach
            val page = try {
                source.loader(source.offset, SOURCE_BATCH_SIZE)
            } catch (_: Exception) {
                emptyList()
            }
            if (page.isEmpty()) {
                source.exhausted = true
                return@forEach
            }
            source.offset += page.size
            if (page.size < SOURCE_BATCH_SIZE) source.exhausted = true
            page.sortedBy { normalizeText(it.nome) }.forEach { source.buffer.addLast(it) }
        }
        // A state with no sources can never produce items.
        if (state.sources.isEmpty()) state.endReached = true
    }

    // Intercala as fontes: tira o item de menor nome normalizado entre o início de cada buffer.
    private fun pickNextItem(state: BrowseState): SeriesItem? {
        var bestSource: SeriesSourceCursor? = null
        var bestItem: SeriesItem? = null
        var bestKey: String? = null

        state.sources.forEach { source ->
            val item = source.buffer.peekFirst() ?: return@forEach
            val key = normalizeText(item.nome)
            // Strict less-than means the earlier source in the list wins on equal keys. The same
            // name from the later source is picked next and then skipped by seen.
            if (bestItem == null || key < (bestKey ?: "")) {
                bestSource = source
                bestItem = item
                bestKey = key
            }
        }

        val chosen = bestSource ?: return null
        // Only the winning source advances; the others keep their heads for the next call.
        chosen.buffer.pollFirst()
        return bestItem
    }

    private fun clearGridFocusVisual() {
        // Only visible cells exist as children, so this clears every border that is drawn.
        for (i in 0 until grid.childCount) {
            aplicarBordaPosterNoFoco(grid.getChildAt(i), false)
        }
    }

    private fun refreshCategoryVisualState() {
        categoryAdapter.notifyDataSetChanged()
    }

    /**
     * Called after each page, so the grid border disappears when focus is elsewhere and the
     * category list redraws while it holds focus.
     */
    private fun syncExclusiveFocusState() {
        if (!grid.hasFocus()) {
            clearGridFocusVisual()
        }
        if (categoryList.hasFocus()) {
            refreshCategoryVisualState()
        }
    }

    /**
     * Example: query "dark" scores 800 against "dark matter": 500 for the prefix, 250 for
     * containing it, 50 for the word. Against "the dark" it scores 300, and against "matter" 0.
     * consumeNextPage only tests whether the score is positive, so it acts as a filter, not an
     * ordering.
     */
    private fun scoreSearch(item: SeriesItem, queryNorm: String): Int {
        val name = normalizeText(item.nome)
        if (name.isBlank()) return 0
        var score = 0
        if (name == queryNorm) score += 1000
        if (name.startsWith(queryNorm)) score += 500
        if (name.contains(queryNorm)) score += 250
        queryNorm.split(" ").filter { it.isNotBlank() }.forEach {
            if (name.contains(it)) score += 50
        }
        return score
    }

    /**
     * Substring test on the normalized category and name, so a category "Animes Dublados" or a
     * name containing "anime" both count.
     */
    private fun isAnimeSeriesItem(item: SeriesItem): Boolean {
        val cat = normalizeText(item.category)
        val name = normalizeText(item.nome)
        return cat.contains("anime") || cat.contains("animes") || cat.contains("crunchyroll") || cat.contains("japan") || name.contains("anime") || name.contains("animes")
    }

    /**
     * Same substring test for dorama labels. In dorama mode, consumeNextPage also rejects items
     * that isAnimeSeriesItem accepts.
     */
    private fun isDoramaSeriesItem(item: SeriesItem): Boolean {
        val cat = normalizeText(item.category)
        val name = normalizeText(item.nome)
        return cat.contains("dorama") || cat.contains("doramas") || cat.contains("k drama") || cat.contains("kdrama") || cat.contains("k-drama") || cat.contains("coreano") || cat.contains("asiatico") || cat.contains("asian drama") || name.contains("dorama") || name.contains("kdrama") || name.contains("k-drama")
    }

    /**
     * Example: "  Animação Japonesa! " is trimmed and lowercased to "animação japonesa!". NFD
     * decomposition plus removal of combining marks gives "animacao japonesa!". The punctuation
     * then becomes a space, and the final trim yields "animacao japonesa". Null gives an empty
     * string, and any character without an a-z or digit base becomes a space.
     */
    private fun normalizeText(text: String?): String {
        val value = text?.trim()?.lowercase(Locale.getDefault()) ?: return ""
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("[^a-z0-9 ]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    /**
     * Each selection change redraws every visible poster, so only the selected one shows the
     * border, and only while the grid has focus. The selected position also drives maybeLoadMore,
     * so D-pad moves load ahead just as scrolling does.
     */
    private fun applyGridFocusBorder() {
        grid.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val hasFocus = grid.hasFocus()
                for (i in 0 until grid.childCount) {
                    val child = grid.getChildAt(i)
                    val childPos = grid.firstVisiblePosition + i
                    aplicarBordaPosterNoFoco(child, hasFocus && childPos == position)
                }
                maybeLoadMore(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                clearGridFocusVisual()
            }
        })
    }

    /**
     * Positions come from clicks and key handlers, so out-of-range ones are ignored. The details
     * screen receives the series name and the current category label.
     */
    private fun abrirDetalhes(pos: Int) {
        if (pos !in items.indices) return
        val s = items[pos]
        startActivity(Intent(this, SeriesDetailsActivity::class.java).putExtra("serie", s.nome).putExtra("category", providerRaw))
    }

    /**
     * Example: "Prime Video" normalizes to "prime video" and shows the Prime logo. Any unlisted
     * provider falls back to the generic series icon.
     */
    private fun updateHeaderBrand(provider: String) {
        val key = normalizeText(provider)
        val brandIcon = when (key) {
            "crunchyroll" -> R.drawable.ic_crunch
            "netflix" -> R.drawable.ic_netflix
            "hbo" -> R.drawable.ic_hbo
            "disney" -> R.drawable.ic_disney
            "prime", "primevideo", "prime video" -> R.drawable.ic_prime
            "appletv", "apple tv" -> R.drawable.ic_appletv
            "paramount", "paramount+", "paramount plus" -> R.drawable.ic_paramount
            "globoplay" -> R.drawable.ic_globoplay
            "dorama", "kdrama", "k drama", "doramas", "novelas" -> R.drawable.novelas
            else -> R.drawable.ic_serie
        }
        imgProviderHeader.setImageResource(brandIcon)
    }

    /**
     * Selected rows get an accent fill at alpha 64 of 255. Selected or focused rows get a 2 dp
     * accent stroke; other rows get a 1 dp translucent white stroke.
     */
    private fun createCategoryDrawable(selected: Boolean, hasFocus: Boolean): GradientDrawable {
        val accent = AppAccentManager.getAccentColor(this)
        val stroke = if (selected || hasFocus) accent else Color.parseColor("#40FFFFFF")
        val fill = if (selected) Color.argb(64, Color.red(accent), Color.green(accent), Color.blue(accent)) else Color.parseColor("#10151D")
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppAccentManager.dp(this@VxBrowseNodeActivity, 14).toFloat()
            setColor(fill)
            setStroke(AppAccentManager.dp(this@VxBrowseNodeActivity, if (selected || hasFocus) 2 else 1), stroke)
        }
    }

    private fun applyIconFocus(view: View) {
        AppAccentManager.applyFocusBorder(
            view,
            this,
            fillColor = Color.parseColor("#22000000"),
            radiusDp = 22,
            normalStrokeWidthDp = 1,
            focusedStrokeWidthDp = 2
        )
    }

    /**
     * The 3 dp padding and disabled clipping leave room for the 3 dp stroke around the poster
     * content. Both states use a transparent fill, so only the stroke changes, and the scale is
     * always reset to 1.
     */
    private fun aplicarBordaPosterNoFoco(view: View, focus: Boolean) {
        val accent = streamingFocusColor()
        try {
            (view as? android.view.ViewGroup)?.clipChildren = false
            (view as? android.view.ViewGroup)?.clipToPadding = false
            val pad = AppAccentManager.dp(this, 3)
            view.setPadding(pad, pad, pad, pad)
        } catch (_: Exception) { }
        val normal = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = resources.displayMetrics.density * 16f
            setColor(android.graphics.Color.TRANSPARENT)
            setStroke(0, android.graphics.Color.TRANSPARENT)
        }
        val focused = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = resources.displayMetrics.density * 16f
            setColor(android.graphics.Color.TRANSPARENT)
            setStroke(AppAccentManager.dp(this@VxBrowseNodeActivity, 3), accent)
        }
        view.background = if (focus) focused else normal
        view.scaleX = 1f
        view.scaleY = 1f
    }

    private fun streamingFocusColor(): Int {
        // Falls back to the same blue when reading the accent throws.
        val accent = try { AppAccentManager.getAccentColor(this) } catch (_: Exception) { 0xFF2F7BFF.toInt() }
        val r = Color.red(accent)
        val g = Color.green(accent)
        val b = Color.blue(accent)
        // Acento quase branco não serve como cor da borda de foco dos pôsteres; usa o azul padrão.
        return if (r > 235 && g > 235 && b > 235) 0xFF2F7BFF.toInt() else accent
    }

    /**
     * Reapplies immersive mode whenever the window regains focus, since the system bars may have
     * been shown meanwhile.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) manterTelaCheiaCelular()
    }

    /**
     * Tablets keep the XML layout; here a tablet means at least 900 dp of width and a smallest
     * width of 700 dp. Every other screen gets a tighter header, a smaller search box and text,
     * and 4 or 5 columns. Any exception stops the remaining adjustments.
     */
    private fun aplicarLayoutCelularStreaming(btnHome: ImageView) {
        try {
            val dm = resources.displayMetrics
            val sw = resources.configuration.smallestScreenWidthDp
            val isTablet = dm.widthPixels >= AppAccentManager.dp(this, 900) && sw >= 700
            if (isTablet) return

            val small = dm.widthPixels < AppAccentManager.dp(this, 760)

            findViewById<View?>(R.id.rootColumn)?.setPadding(
                AppAccentManager.dp(this, 10),
                AppAccentManager.dp(this, 6),
                AppAccentManager.dp(this, 10),
                AppAccentManager.dp(this, 8)
            )

            findViewById<View?>(R.id.topHeader)?.let { header ->
                (header.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    height = AppAccentManager.dp(this@VxBrowseNodeActivity, 54)
                    bottomMargin = AppAccentManager.dp(this@VxBrowseNodeActivity, 6)
                    header.layoutParams = this
                }
                header.setPadding(
                    AppAccentManager.dp(this, 8),
                    AppAccentManager.dp(this, 4),
                    AppAccentManager.dp(this, 8),
                    AppAccentManager.dp(this, 4)
                )
            }

            (btnHome.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                width = AppAccentManager.dp(this@VxBrowseNodeActivity, 34)
                height = AppAccentManager.dp(this@VxBrowseNodeActivity, 34)
                btnHome.layoutParams = this
            }

            (imgProviderHeader.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                width = AppAccentManager.dp(this@VxBrowseNodeActivity, 118)
                height = AppAccentManager.dp(this@VxBrowseNodeActivity, 40)
                marginStart = AppAccentManager.dp(this@VxBrowseNodeActivity, 8)
                marginEnd = AppAccentManager.dp(this@VxBrowseNodeActivity, 8)
                imgProviderHeader.layoutParams = this
            }

            (edtSearch.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                width = AppAccentManager.dp(this@VxBrowseNodeActivity, if (small) 150 else 210)
                height = AppAccentManager.dp(this@VxBrowseNodeActivity, 38)
                edtSearch.layoutParams = this
            }
            edtSearch.textSize = 12f

            try {
                (categoryList.parent as? View)?.visibility = View.GONE
            } catch (_: Exception) { }
            txtCurrentCategory.textSize = 15f

            grid.numColumns = if (dm.widthPixels >= AppAccentManager.dp(this, 760)) 5 else 4
            grid.horizontalSpacing = AppAccentManager.dp(this, 5)
            grid.verticalSpacing = AppAccentManager.dp(this, 5)
        } catch (_: Exception) { }
    }

    /**
     * Keeps the screen on and hides the status and navigation bars. It uses the insets controller
     * from Android 11 on and the legacy system UI flags before that.
     */
    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                window.insetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
            }
        } catch (_: Exception) { }
    }

    /**
     * Back is routed to NavigationHomeHelper.goHome instead of the default finish.
     */
    override fun onBackPressed() { NavigationHomeHelper.goHome(this) }

    /**
     * PAGE_SIZE is the number of items shown per load, and SOURCE_BATCH_SIZE the rows fetched per
     * source query. PRELOAD_THRESHOLD is how near the end a position must be to load more, and
     * MAX_CATEGORY_CACHE is the number of snapshots kept.
     */
    private companion object {
        const val PAGE_SIZE = 12
        const val SOURCE_BATCH_SIZE = 24
        const val PRELOAD_THRESHOLD = 4
        const val MAX_CATEGORY_CACHE = 2
    }
}
