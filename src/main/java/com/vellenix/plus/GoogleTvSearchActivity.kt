/*
 * Runs a remote-control search screen for movies and series. Each edit to the input is debounced
 * on the main handler, then carregarResultados cancels any earlier search and submits a new one to
 * a one-thread executor. That task queries the repo for both types, drops blank, adult and
 * duplicate titles, and interleaves the two lists. The UI callback applies the results only when
 * searchGeneration and lastQuery still match the request. Results go both to searchItems, which
 * abrirItem indexes to open a details screen, and to the inner adapter, which builds poster cells
 * in code and marks the D-pad selection with an accent outline.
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
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import com.vellenix.plus.mobile.MovieDetailsActivity

class GoogleTvSearchActivity : LocalizedActivity() {

    private lateinit var repo: IPTVRepo

    /**
     * Main-thread handler that holds the debounced search runnables and the delayed focus request;
     * onDestroy removes everything posted to it, so no search starts after the screen is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Supplies the debounce delay, the per-type result limit and the low-spec poster sizes read
     * further down.
     */
    private val performanceProfile by lazy { TvPerformanceProfiles.detect(this) }
    /**
     * One worker thread with an unbounded queue, so searches run one at a time in submit order.
     * carregarResultados cancels the running future and clears the queue before each submit, so
     * only the newest search waits.
     */
    private val searchExecutor: ThreadPoolExecutor by lazy {
        ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
    }

    private lateinit var inputBuscar: EditText
    private lateinit var gridResultados: GridView
    private lateinit var btnMovies: TextView
    private lateinit var btnSeries: TextView
    private lateinit var txtHint: TextView

    /**
     * Falls back to a fixed blue when AppAccentManager throws, so focus outlines always get a
     * colour.
     */
    private val accentColor by lazy {
        try {
            AppAccentManager.getFocusColor(this)
        } catch (_: Throwable) {
            Color.rgb(47, 123, 255)
        }
    }

    private val movieItems = ArrayList<MovieItem>()
    private val seriesItems = ArrayList<SeriesItem>()
    /**
     * Mirrors the adapter's list position for position. abrirItem reads from here and not from the
     * adapter, so every setItems call is paired with a refill of this list.
     */
    private val searchItems = ArrayList<SearchResultItem>()
    /**
     * Maps a normalizeSearchKey form of the query to its last result list. Every read and write is
     * made under a lock on the map itself.
     */
    private val searchCache = object : LinkedHashMap<String, List<SearchResultItem>>() {}

    private lateinit var searchAdapter: SearchUnifiedAdapter

    /**
     * Each carregarResultados call increments the generation; a background result is applied only
     * if the generation it captured is still the current one.
     */
    private var searchFuture: Future<*>? = null
    private var searchGeneration = 0
    private var pendingSearchRunnable: Runnable? = null

    private var mode = "all"
    /**
     * Trimmed query last seen by the text watcher; the background callback compares against it to
     * drop results for text that has since changed.
     */
    private var lastQuery = ""

    private var lastFocusPosition = -1
    /**
     * Used both for the grid's column count and by the DPAD_UP handler to detect the first row.
     */
    private var numCols = 5

    private val bgOptions: RequestOptions by lazy {
        RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .dontAnimate()
    }

    /**
     * Returns one of the three literal strings, chosen by AppLanguageManager for the current
     * language.
     */
    private fun uiText(ptBr: String, en: String, es: String): String {
        return AppLanguageManager.text(this, ptBr, en, es)
    }

    /**
     * One grid cell. type is "movie" or "series" as built in carregarResultados; series rows carry
     * an empty url, and rating is 0f when the repo has none. The epg fields keep their empty
     * defaults here.
     */
    data class SearchResultItem(
        val type: String,
        val title: String,
        val logo: String,
        val category: String,
        val id: String,
        val url: String,
        val rating: Float,
        val epg: String = "",
        val epgChannelId: String = "",
        val categoryId: String = ""
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Immersive mode is applied here and again in onResume.
         */
        manterTelaCheiaCelular()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        /**
         * The layout must be inflated before any findViewById below.
         */
        setContentView(R.layout.activity_google_tv_search)

        repo = IPTVRepo(this)

        /**
         * Each decorative step has its own try, so a missing view or a failing loader skips only
         * that step and onCreate carries on.
         */
        try {
            findViewById<ImageView>(R.id.bgFundoSearch)?.let { bg ->
                bg.visibility = View.VISIBLE
                bg.alpha = 0.24f
                AppBackgroundManager.loadInto(bg)
                bg.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        } catch (_: Exception) {}

        try {
            findViewById<View>(R.id.logoBoxSearch)?.background = premiumRoundBg(false, 16)
        } catch (_: Exception) {}

        try {
            findViewById<View>(R.id.headerSearch)?.background = premiumPanelBg()
        } catch (_: Exception) {}

        try {
            findViewById<View>(R.id.searchBoxFull)?.let { box ->
                box.background = premiumRoundBg(false, 18)
                box.setOnFocusChangeListener { v, hasFocus ->
                    v.background = premiumRoundBg(hasFocus, 18)
                }
            }
        } catch (_: Exception) {}

        try {
            val logo = findViewById<ImageView>(R.id.logoSearch)
            ApiBranding.loadApiLogo(logo)
        } catch (_: Exception) {}

        findViewById<ImageView>(R.id.btnBackSearch).setOnClickListener { finish() }

        inputBuscar = findViewById(R.id.inputBuscarSearch)
        gridResultados = findViewById(R.id.gridResultadosSearch)
        btnMovies = findViewById(R.id.btnSearchMovies)
        btnSeries = findViewById(R.id.btnSearchSeries)
        txtHint = findViewById(R.id.txtSearchHint)
        /**
         * Needs inputBuscar and txtHint assigned first; searchAdapter is still unset here, which
         * is why that function checks isInitialized.
         */
        applyLocalizedSearchTexts()

        /**
         * Must exist before aplicarModo, which attaches it to the grid and calls
         * carregarResultados.
         */
        searchAdapter = SearchUnifiedAdapter()

        configurarGrid()
        configurarBotoes()
        configurarBusca()

        mode = "all"
        /**
         * Runs the first carregarResultados with the empty input, which takes the short-query
         * branch: empty grid plus the type hint.
         */
        aplicarModo(mode)

        /**
         * Focus moves to the input 120 ms later rather than inside onCreate.
         */
        handler.postDelayed({
            inputBuscar.requestFocus()
        }, 120)
    }


    /**
     * Sets the localized static labels, then chooses the hint from the current state. Under 2
     * characters it shows the initial hint. With no results and an unfinished future it shows
     * "searching". With no results and a finished or null future (null makes the comparison false)
     * it shows "no results". Otherwise it shows the count. Called from onCreate and onResume; the
     * adapter refresh redraws the type labels that getView builds through uiText.
     */
    private fun applyLocalizedSearchTexts() {
        findViewById<TextView>(R.id.txtSearchTitle)?.text = getString(R.string.gtv_search_title)

        btnMovies.text = getString(R.string.gtv_search_movies)
        btnSeries.text = getString(R.string.gtv_search_series)
        inputBuscar.hint = getString(R.string.gtv_search_input_hint)
        findViewById<ImageView>(R.id.btnBackSearch)?.contentDescription = getString(R.string.gtv_search_back)
        findViewById<View>(R.id.searchBoxFull)?.contentDescription = getString(R.string.gtv_search_box_description)

        val query = inputBuscar.text?.toString()?.trim().orEmpty()
        txtHint.text = when {
            query.length < 2 -> getString(R.string.gtv_search_initial_hint)
            searchItems.isEmpty() && searchFuture?.isDone == false -> getString(R.string.gtv_search_searching)
            searchItems.isEmpty() -> getString(R.string.gtv_search_no_results)
            else -> localizedResultCount(searchItems.size)
        }

        if (::searchAdapter.isInitialized) {
            searchAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Picks singular for exactly 1 and plural otherwise (0 gives "0 … found"). Any language code
     * other than "en" gets the same wording as "es".
     */
    private fun localizedResultCount(count: Int): String {
        return when (AppLanguageManager.currentCode(this)) {
            "en" -> if (count == 1) "1 result found" else "$count results found"
            "es" -> if (count == 1) "1 resultado encontrado" else "$count resultados encontrados"
            else -> if (count == 1) "1 resultado encontrado" else "$count resultados encontrados"
        }
    }

    private fun configurarGrid() {
        gridResultados.numColumns = numCols
        gridResultados.stretchMode = GridView.STRETCH_COLUMN_WIDTH

        gridResultados.horizontalSpacing = dp(8)
        gridResultados.verticalSpacing = dp(8)
        gridResultados.setPadding(dp(6), dp(6), dp(6), dp(8))
        gridResultados.clipToPadding = false
        gridResultados.clipChildren = false
        // Cells never take focus themselves. The GridView keeps focus and the selection, and the
        // selection listener turns that into the adapter's highlight.
        gridResultados.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        gridResultados.choiceMode = AbsListView.CHOICE_MODE_SINGLE

        gridResultados.setOnItemClickListener { _, _, pos, _ -> abrirItem(pos) }

        gridResultados.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                aplicarFocoGrid(position)
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
                aplicarFocoGrid(-1)
            }
        }

        // A selected position of -1 is treated as 0. On UP, the first row is detected by pos -
        // numCols < 0: with 5 columns, pos 3 gives -2 and jumps to the input, while pos 7 gives 2
        // and returns false so GridView moves up itself. CENTER/ENTER opens the item here and
        // consumes the key, and BACK finishes the activity.
        gridResultados.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val pos = if (gridResultados.selectedItemPosition < 0) 0 else gridResultados.selectedItemPosition

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (pos - numCols < 0) {
                        inputBuscar.requestFocus()
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    abrirItem(pos)
                    return@setOnKeyListener true
                }
                KeyEvent.KEYCODE_BACK -> {
                    finish()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    /**
     * The mode buttons stay hidden and unfocusable, so DOWN from the input can only reach the
     * grid.
     */
    private fun configurarBotoes() {
        btnMovies.visibility = View.GONE
        btnSeries.visibility = View.GONE
        btnMovies.isFocusable = false
        btnSeries.isFocusable = false
    }

    private fun configurarBusca() {
        // The box outline follows the input's focus, in addition to the box's own focus listener
        // set in onCreate.
        inputBuscar.setOnFocusChangeListener { _, hasFocus ->
            try {
                findViewById<View>(R.id.searchBoxFull)?.background = premiumRoundBg(hasFocus, 18)
            } catch (_: Throwable) {
            }
        }

        // DOWN with results focuses the grid, selects cell 0 and highlights it right away rather
        // than waiting for the selection callback. With an empty grid it returns false so default
        // handling applies. BACK finishes the activity.
        inputBuscar.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val count = gridResultados.adapter?.count ?: 0
                    if (count > 0) {
                        gridResultados.requestFocus()
                        gridResultados.setSelection(0)
                        aplicarFocoGrid(0)
                        true
                    } else false
                }
                KeyEvent.KEYCODE_BACK -> {
                    finish()
                    true
                }
                else -> false
            }
        }

        inputBuscar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Compares trimmed text, so typing a trailing space (e.g. "abc" to "abc ") starts no
            // search. Each real change replaces the pending runnable, so a burst of keystrokes
            // yields one search after the last key plus searchDebounceMs.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString()?.trim().orEmpty()
                if (query == lastQuery) return
                lastQuery = query
                pendingSearchRunnable?.let { handler.removeCallbacks(it) }
                val runnable = Runnable { carregarResultados(query) }
                pendingSearchRunnable = runnable
                handler.postDelayed(runnable, performanceProfile.searchDebounceMs)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Keeps mode at "all" whatever is passed, attaches the adapter, resets the hint and reloads
     * results for the current input text.
     */
    private fun aplicarModo(novoModo: String) {
        mode = "all"

        btnMovies.visibility = View.GONE
        btnSeries.visibility = View.GONE

        gridResultados.adapter = searchAdapter

        txtHint.text = getString(R.string.gtv_search_initial_hint)

        val query = inputBuscar.text?.toString()?.trim().orEmpty()
        carregarResultados(query)
    }

    private fun carregarResultados(query: String) {
        // The increment happens before any branch, so even a short query invalidates a search
        // already in flight.
        val generation = ++searchGeneration
        val cleanQuery = query.trim()
        val cacheKey = normalizeSearchKey(cleanQuery)

        // Queries under 2 characters (after trimming) stop pending work and empty the grid without
        // touching the cache or the executor.
        if (cleanQuery.length < 2) {
            searchFuture?.cancel(true)
            searchExecutor.queue.clear()
            searchItems.clear()
            searchAdapter.setFocusedPosition(-1)
            searchAdapter.setItems(emptyList())
            if (gridResultados.adapter != searchAdapter) {
                gridResultados.adapter = searchAdapter
            }
            txtHint.text = getString(R.string.gtv_search_type_hint)
            gridResultados.post { updateGridMetrics() }
            return
        }

        // A non-empty cached list is shown at once, but a fresh search still runs below and
        // replaces it. An empty cached list counts as a miss and shows "searching".
        val cachedResult = synchronized(searchCache) {
            searchCache[cacheKey]
        }

        if (!cachedResult.isNullOrEmpty()) {
            searchItems.clear()
            searchItems.addAll(cachedResult)

            searchAdapter.setFocusedPosition(-1)
            searchAdapter.setItems(cachedResult)

            txtHint.text = localizedResultCount(cachedResult.size)
            gridResultados.post { updateGridMetrics() }
        } else {
            txtHint.text = getString(R.string.gtv_search_searching)
        }

        // cancel(true) interrupts the worker if it is mid-search; clearing the queue drops tasks
        // that were submitted but not yet started.
        searchFuture?.cancel(true)
        searchExecutor.queue.clear()

        searchFuture = searchExecutor.submit(Runnable {
            // Each type contributes at most searchLimitPerType items, so twice that is the most
            // the merged list can hold.
            val found = ArrayList<SearchResultItem>(performanceProfile.searchLimitPerType * 2)
            val seenMovies = HashSet<String>()
            val seenSeries = HashSet<String>()

            try {
                val perTypeLimit = performanceProfile.searchLimitPerType

                // Per-type pipeline: blank names, adult matches and repeated normalized titles are
                // dropped, then the list is capped. HashSet.add returns false for a repeat, so
                // "Matrix" and "matrix!" (both keyed "matrix") keep only the first. The repo is
                // asked for perTypeLimit rows before filtering, so a type can end up with fewer.
                val movies = repo.searchMoviesFastPaged(
                    cleanQuery,
                    perTypeLimit
                )
                    .asSequence()
                    .filter { it.nome.isNotBlank() }
                    .filter { movie ->
                        val rawCategory = movie.category

                        !isAdultContent(movie.nome, rawCategory)
                    }
                    .filter { seenMovies.add(normalizeSearchKey(it.nome)) }
                    .take(perTypeLimit)
                    .map {
                        SearchResultItem(
                            type = "movie",
                            title = it.nome,
                            logo = it.logo,
                            category = it.category,
                            id = it.movieId,
                            url = it.url,
                            rating = it.tmdb_rating ?: 0f
                        )
                    }
                    .toList()

                // Checked between the two repo calls, so a search cancelled during the movie query
                // skips the series query.
                if (Thread.currentThread().isInterrupted) return@Runnable

                val series = repo.searchSeriesFastPaged(
                    cleanQuery,
                    perTypeLimit
                )
                    .asSequence()
                    .filter { it.nome.isNotBlank() }
                    .filter { seriesItem ->
                        val rawCategory = seriesItem.category

                        !isAdultContent(seriesItem.nome, rawCategory)
                    }
                    .filter { seenSeries.add(normalizeSearchKey(it.nome)) }
                    .take(perTypeLimit)
                    .map {
                        SearchResultItem(
                            type = "series",
                            title = it.nome,
                            logo = it.logo,
                            category = it.category,
                            id = it.seriesId,
                            url = "",
                            rating = it.tmdb_rating ?: 0f
                        )
                    }
                    .toList()

                // Interleaves by index until both lists run out; movies [M1, M2, M3] and series
                // [S1] give M1, S1, M2, M3.
                val maxCount = maxOf(movies.size, series.size)

                for (index in 0 until maxCount) {
                    movies.getOrNull(index)?.let { found.add(it) }
                    series.getOrNull(index)?.let { found.add(it) }
                }

            } catch (_: Exception) {
            }

            // found is filled only by the loop above, so an exception from either repo call leaves
            // it empty. That empty list then shows the no-results hint and is cached, and a later
            // lookup treats the cached empty list as a miss.
            if (Thread.currentThread().isInterrupted) return@Runnable

            // Runs after an interruption check, so an interrupted search posts nothing.
            runOnUiThread {
                // Drops stale results. If "abc" is still searching when "abcd" starts, the "abc"
                // callback sees a newer generation and returns without touching the cache or the
                // grid.
                if (
                    generation != searchGeneration ||
                    cleanQuery != lastQuery.trim()
                ) {
                    return@runOnUiThread
                }

                synchronized(searchCache) {
                    searchCache[cacheKey] = found.toList()
                }

                searchItems.clear()
                searchItems.addAll(found)
                searchAdapter.setFocusedPosition(-1)
                searchAdapter.setItems(found)

                if (gridResultados.adapter != searchAdapter) {
                    gridResultados.adapter = searchAdapter
                }

                txtHint.text = if (found.isEmpty()) {
                    getString(R.string.gtv_search_no_results)
                } else {
                    localizedResultCount(found.size)
                }

                // Posted so the sizing runs after the grid has been laid out with the new item
                // count.
                gridResultados.post {
                    updateGridMetrics()
                }
            }
        })
    }

    /**
     * Sizes cells so that two rows fill the grid's height. At density 2 with a 1920×1000 grid:
     * availW = 1920 - 24 = 1896 and availH = 1000 - 28 = 972. Then colW = (1896 - 16×4) / 5 = 366.
     * cardH = (972 - 16) / 2 = 478, which lies inside 344..620. posterH = 478 - 96 = 382, which
     * lies inside 236..524. Until the size passes the thresholds, getView keeps its default dp
     * sizes.
     */
    private fun updateGridMetrics() {
        try {
            val availW = gridResultados.width - gridResultados.paddingLeft - gridResultados.paddingRight
            val availH = gridResultados.height - gridResultados.paddingTop - gridResultados.paddingBottom

            // Only resize once the grid has a usable laid-out size
            if (availW <= dp(360) || availH <= dp(220)) return

            val spacingH = if (gridResultados.horizontalSpacing > 0) gridResultados.horizontalSpacing else dp(6)
            val spacingV = if (gridResultados.verticalSpacing > 0) gridResultados.verticalSpacing else dp(8)

            val cols = numCols

            val colW = ((availW - spacingH * (cols - 1)) / cols).coerceAtLeast(dp(92))

            val maxCardHeight = dp(420)
            val rawCardH = ((availH - spacingV) / 2).coerceIn(dp(172), dp(310))
            val cardH = rawCardH
            val posterH = (cardH - dp(48)).coerceIn(dp(118), dp(262))

            gridResultados.columnWidth = colW
            gridResultados.stretchMode = GridView.STRETCH_COLUMN_WIDTH
            // The adapter calls notifyDataSetChanged only when one of the three values actually
            // changes.
            searchAdapter.setFixedGridMetrics(colW, cardH, posterH)
            gridResultados.invalidateViews()
        } catch (_: Exception) {
        }
    }

    /**
     * Only the old and new visible cells are redrawn, not the whole grid.
     */
    private fun aplicarFocoGrid(position: Int) {
        lastFocusPosition = position
        searchAdapter.setFocusedPosition(position)
    }

    /**
     * Negative or out-of-range positions are ignored, as is any type other than "movie" or
     * "series". For movies the same id goes in both movie_id and stream_id; rating is added only
     * when above 0.
     */
    private fun abrirItem(pos: Int) {
        if (pos < 0) return
        val item = searchItems.getOrNull(pos) ?: return

        when (item.type) {
            "movie" -> {
                val intent = Intent(this, MovieDetailsActivity::class.java).apply {
                    putExtra("title", item.title)
                    putExtra("url", item.url)
                    putExtra("logo", item.logo)
                    putExtra("movie_id", item.id)
                    putExtra("stream_id", item.id)
                    putExtra("movie_pos", pos)
                    putExtra("category", item.category)
                    if (item.rating > 0f) putExtra("rating", item.rating)
                }
                startActivity(intent)
            }
            "series" -> {
                val intent = Intent(this, SeriesDetailsActivity::class.java).apply {
                    putExtra("serie", item.title)
                    putExtra("poster", item.logo)
                    putExtra("category", item.category)
                    putExtra("series_id", item.id)
                    if (item.rating > 0f) putExtra("rating", item.rating)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Builds the key used for the cache, for de-duplication and for adult-word matching. "Ação 2!"
     * is lowercased, NFD splits ç and ã into base letters plus marks, and the marks are removed to
     * give "acao 2!". Runs of other characters become a space, giving "acao 2 ", which is trimmed
     * to "acao 2". Any letter outside a–z after this, such as a non-Latin script, turns into
     * spaces.
     */
    internal fun normalizeSearchKey(value: String): String {
        val base = value
            .trim()
            .lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        return base
    }

    /**
     * A category flagged by the repo wins outright. Otherwise the words below are matched as whole
     * words of the normalized "name category" text, not as plain substrings.
     */
    internal fun isAdultContent(name: String, category: String): Boolean {
        if (repo.isAdultCategoryName(category)) return true

        // Splits into whole words, so "Hot Wheels" gives {hot, wheels} and matches "hot", while
        // "Hotel Transylvania" gives {hotel, transylvania} and does not.
        val p = normalizeSearchKey("$name $category").split(" ").toSet()

        return listOf(
            "adult",
            "adulto",
            "adultos",
            "18",
            "18+",
            "xxx",
            "porn",
            "porno",
            "pornografia",
            "sex",
            "sexy",
            "hentai",
            "erotico",
            "erotica",
            "hot"
        ).any { it in p }
    }

    /**
     * Active tabs get a stronger white fill and a 2 dp accent stroke; inactive ones get a fainter
     * fill and a 1 dp translucent stroke.
     */
    private fun buildTabBackground(active: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(Color.argb(if (active) 78 else 34, 255, 255, 255))
            setStroke(
                dp(if (active) 2 else 1),
                if (active) accentColor else Color.argb(48, 255, 255, 255)
            )
        }
    }

    /**
     * Left-to-right two-colour gradient with 22 dp corners and a 1 dp translucent outline, used
     * behind the header.
     */
    private fun premiumPanelBg(): GradientDrawable {
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xCC071120.toInt(), 0xB5121B2E.toInt())
        ).apply {
            cornerRadius = dp(22).toFloat()
            setStroke(dp(1), 0x33FFFFFF)
        }
    }

    /**
     * Focused state uses a tinted fill and a 3 dp accent stroke; unfocused uses a dark translucent
     * fill and a 1 dp faint stroke.
     */
    private fun premiumRoundBg(focused: Boolean, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(if (focused) 0x331D5CFF else 0x26000000)
            setStroke(
                dp(if (focused) 3 else 1),
                if (focused) accentColor else 0x26FFFFFF
            )
        }
    }


    /**
     * Converts dp to pixels but never returns fewer pixels than the dp number. At density 0.75,
     * dp(8) computes 6 and is raised to 8.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt().coerceAtLeast(value)

    /**
     * Teardown runs in this order: pending handler posts are removed, then visible posters are
     * released and the adapter is emptied, then the search is cancelled and the executor is shut
     * down, which also interrupts its thread. Each step has its own try so a failure doesn't skip
     * the rest.
     */
    override fun onDestroy() {
        try {
            handler.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }

        try {
            if (::gridResultados.isInitialized) {
                for (i in 0 until gridResultados.childCount) {
                    clearImagesRecursive(gridResultados.getChildAt(i))
                }
                gridResultados.adapter = null
            }

            if (::searchAdapter.isInitialized) {
                searchAdapter.setItems(emptyList())
            }
        } catch (_: Exception) {
        }

        try {
            searchFuture?.cancel(true)
        } catch (_: Exception) {
        }

        try {
            searchExecutor.queue.clear()
        } catch (_: Exception) {
        }

        try {
            searchExecutor.shutdownNow()
        } catch (_: Exception) {
        }

        super.onDestroy()
    }

    /**
     * Walks the view tree depth-first. Each ImageView has its Glide request cleared and its
     * drawable and background dropped. Views that are neither image views nor groups are left as
     * they are.
     */
    private fun clearImagesRecursive(view: View?) {
        if (view == null) return

        if (view is ImageView) {
            try {
                Glide.with(this).clear(view)
            } catch (_: Exception) {
            }
            try {
                view.setImageDrawable(null)
            } catch (_: Exception) {
            }
            try {
                view.background = null
            } catch (_: Exception) {
            }
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                clearImagesRecursive(view.getChildAt(i))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        manterTelaCheiaCelular()
        // The lateinit checks skip the text refresh if the views were never assigned.
        if (::inputBuscar.isInitialized && ::txtHint.isInitialized) {
            applyLocalizedSearchTexts()
        }
    }

    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // API 30+ hides both system bars through the insets controller and lets a swipe show
            // them briefly; older releases use the legacy immersive-sticky flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.let { controller ->
                    controller.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                    controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Keeps its own copy of the results, the highlighted position and the pixel sizes from
     * updateGridMetrics, which stay 0 until the first successful measure.
     */
    private inner class SearchUnifiedAdapter : BaseAdapter() {
        private val data = ArrayList<SearchResultItem>()
        private var focusedPosition = -1
        private var fixedCellW = 0
        private var fixedCellH = 0
        private var fixedPosterH = 0

        private val opts = RequestOptions()
            .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .skipMemoryCache(false)
            .dontAnimate()
            .transform(FitCenter(), RoundedCorners(dp(18)))

        /**
         * Copies the list and clears the highlight, since old positions no longer match the new
         * items.
         */
        fun setItems(items: List<SearchResultItem>) {
            data.clear()
            data.addAll(items)
            focusedPosition = -1
            notifyDataSetChanged()
        }

        /**
         * No-op when the position is unchanged. Otherwise only the previously and newly focused
         * cells are restyled in place.
         */
        fun setFocusedPosition(position: Int) {
            val oldPosition = focusedPosition
            if (oldPosition == position) return
            focusedPosition = position
            refreshVisibleFocus(oldPosition)
            refreshVisibleFocus(position)
        }

        /**
         * Adapter positions are turned into child indices through firstVisiblePosition. With the
         * first visible at 10, position 13 is child 3. Off-screen cells give a null child and are
         * skipped; getView applies their highlight when they scroll in.
         */
        private fun refreshVisibleFocus(position: Int) {
            if (position < 0 || !::gridResultados.isInitialized) return
            val child = gridResultados.getChildAt(position - gridResultados.firstVisiblePosition) ?: return
            val h = child.tag as? Holder ?: return
            applyFocus(h, focusedPosition == position)
        }

        fun setFixedGridMetrics(cellW: Int, cellH: Int, posterH: Int) {
            if (fixedCellW == cellW && fixedCellH == cellH && fixedPosterH == posterH) return
            fixedCellW = cellW
            fixedCellH = cellH
            fixedPosterH = posterH
            notifyDataSetChanged()
        }

        override fun getCount(): Int = data.size
        override fun getItem(position: Int): Any = data[position]
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Recycled views carry their Holder in the tag. Layout params are set on every bind
         * because the grid metrics may have changed since the view was built.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val holder = if (convertView == null) {
                createHolder()
            } else {
                convertView.tag as Holder
            }

            val item = data[position]
            val cellW = if (fixedCellW > 0) fixedCellW else dp(160)
            val cellH = if (fixedCellH > 0) fixedCellH else dp(220)
            val posterH = if (fixedPosterH > 0) fixedPosterH else dp(190)
            holder.root.layoutParams = AbsListView.LayoutParams(cellW, cellH)
            holder.poster.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, posterH)

            holder.title.text = item.title
            holder.type.text = when (item.type) {
                "series" -> uiText("Série", "Series", "Serie")
                else -> uiText("Filme", "Movie", "Película")
            }

            applyFocus(holder, focusedPosition == position)
            bindPoster(holder.poster, item.logo, cellW, posterH)

            return holder.root
        }

        /**
         * Builds a cell as a vertical LinearLayout of poster, title and type label. The Holder is
         * stored in the root's tag for recycling and for refreshVisibleFocus.
         */
        private fun createHolder(): Holder {
            val root = LinearLayout(this@GoogleTvSearchActivity).apply {
                orientation = LinearLayout.VERTICAL
                clipChildren = false
                clipToPadding = false
                setPadding(dp(5), dp(5), dp(5), dp(5))
            }

            val poster = SafeImageView(this@GoogleTvSearchActivity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                background = roundedBg(Color.parseColor("#20242C"), dp(18).toFloat(), 0, 0)
                clipToOutline = true
            }

            val title = TextView(this@GoogleTvSearchActivity).apply {
                setTextColor(Color.WHITE)
                textSize = 12f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER
                setPadding(dp(3), dp(5), dp(3), 0)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            val type = TextView(this@GoogleTvSearchActivity).apply {
                setTextColor(Color.parseColor("#CCFFFFFF"))
                textSize = 9.5f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER
            }

            root.addView(poster)
            root.addView(title)
            root.addView(type)

            val holder = Holder(root, poster, title, type)
            root.tag = holder
            return holder
        }

        /**
         * An unfocused cell gets zero stroke width, which makes roundedBg skip the stroke
         * entirely. Scale is reset to 1 on each call.
         */
        private fun applyFocus(holder: Holder, focused: Boolean) {
            holder.root.background = roundedBg(
                fill = 0,
                radius = dp(18).toFloat(),
                stroke = if (focused) accentColor else 0,
                strokeWidth = if (focused) dp(2) else 0
            )
            holder.root.scaleX = 1f
            holder.root.scaleY = 1f
            holder.title.isSelected = focused
        }

        /**
         * The last requested URL is kept in the poster's tag, so a rebind with the same URL and a
         * drawable present skips the load. A blank URL clears any request and shows the
         * placeholder. On low-spec devices the decode size comes from the profile. Otherwise it is
         * 86% of the cell: at density 2 with cellW 366 and posterH 382 that is 314×328, above the
         * dp(110)/dp(140) minimums of 220/280.
         */
        private fun bindPoster(poster: ImageView, rawUrl: String, cellW: Int, posterH: Int) {
            val safeUrl = RemoteImageFailureGuard.sanitize(rawUrl)
            val oldUrl = poster.getTag(R.id.imgPoster) as? String

            if (oldUrl == safeUrl && poster.drawable != null) return

            poster.setTag(R.id.imgPoster, safeUrl)

            if (safeUrl.isBlank()) {
                try {
                    Glide.with(this@GoogleTvSearchActivity).clear(poster as View)
                } catch (_: Exception) {
                }
                poster.setImageResource(R.drawable.tmdb_placeholder)
                return
            }

            try {
                Glide.with(this@GoogleTvSearchActivity)
                    .load(safeUrl)
                    .placeholder(android.R.color.transparent)
                    .error(R.drawable.tmdb_placeholder)
                    .apply(
                        opts.override(
                            if (performanceProfile.lowSpec) performanceProfile.posterWidthPx else (cellW * 0.86f).toInt().coerceAtLeast(dp(110)),
                            if (performanceProfile.lowSpec) performanceProfile.posterHeightPx else (posterH * 0.86f).toInt().coerceAtLeast(dp(140))
                        )
                    )
                    .into(poster)
            } catch (_: Exception) {
                poster.setImageResource(R.drawable.tmdb_placeholder)
            }
        }

        /**
         * Draws a stroke only when strokeWidth is positive, so a 0 width leaves the shape with
         * fill only.
         */
        private fun roundedBg(fill: Int, radius: Float, stroke: Int, strokeWidth: Int): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = radius
                setColor(fill)
                if (strokeWidth > 0) setStroke(strokeWidth, stroke)
            }
        }

        private inner class Holder(
            val root: LinearLayout,
            val poster: SafeImageView,
            val title: TextView,
            val type: TextView
        )
    }
}
