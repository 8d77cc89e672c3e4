/*
 * Runs a search screen that fills a grid with matching movies and series. A search starts when
 * typing pauses for 240 ms or the keyboard's search key is pressed. The work runs on one
 * background thread and the results are posted back to the UI thread. A generation counter ties
 * each background run to the query that started it. A new query, a too-short query or onDestroy
 * bumps the counter, so results from an older run are dropped. Tapping a grid item builds a
 * details intent and passes it to GuestMode.openOrBlock.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.vellenix.plus.AppBackgroundManager
import com.vellenix.plus.R
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class MobileSearchActivity : Activity() {
    /**
     * Main-thread handler that holds the pending debounced search.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs searches one at a time in submission order; it is shut down in
     * onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Latest submitted search, cancelled before the next one is submitted.
     */
    private var future: Future<*>? = null
    // Bumped whenever pending results become stale; results are only shown if it still matches.
    private var generation = 0
    /**
     * Kept so the next keystroke can remove the search still waiting to run.
     */
    private var debounce: Runnable? = null
    private lateinit var repo: IPTVRepo
    private lateinit var adapter: MobileCatalogGridAdapter
    private lateinit var input: EditText
    private lateinit var grid: GridView
    private lateinit var hint: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BaseUrl.init(this)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.mobile_activity_search)
        AppAccentManager.applyBlackBackground(this, R.id.mobile_rootSearch)
        runCatching {
            AppBackgroundManager.loadInto(findViewById(R.id.mobile_searchBackground))
        }
        AuthAssetLoader.loadLogo(this, findViewById(R.id.mobile_searchLogo), BaseUrl.apiImage("logo.png"), 72)

        repo = IPTVRepo(this)
        input = findViewById(R.id.mobile_searchInput)
        grid = findViewById(R.id.mobile_searchGrid)
        hint = findViewById(R.id.mobile_searchHint)
        adapter = MobileCatalogGridAdapter(this)
        grid.adapter = adapter
        // Screens 600dp wide or wider get 5 columns; narrower ones get 3.
        grid.numColumns = if (resources.configuration.screenWidthDp >= 600) 5 else 3
        grid.setOnItemClickListener { _, _, position, _ ->
            adapter.itemAt(position)?.let(::openEntry)
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString()?.trim().orEmpty()
                // Each keystroke drops the waiting search and restarts the 240 ms timer, so typing
                // "abc" quickly runs only search("abc").
                debounce?.let(handler::removeCallbacks)
                val runnable = Runnable { search(query) }
                handler.postDelayed(runnable, 240L)
                debounce = runnable
            }
        })
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search key runs the query at once instead of waiting for the debounce.
                search(input.text?.toString()?.trim().orEmpty())
                true
            } else false
        }
        MobileBottomNav.bind(this, MobileBottomNav.Item.SEARCH)
        input.requestFocus()
    }

    private fun search(query: String) {
        val normalized = query.trim()
        // Queries under 2 characters clear the grid, and the generation bump discards any results
        // still in flight.
        if (normalized.length < 2) {
            generation++
            future?.cancel(true)
            adapter.submit(emptyList())
            hint.text = "Digite pelo menos 2 letras para pesquisar"
            return
        }
        // Captures this run's generation; results are shown only if no newer search has bumped it
        // by then.
        val currentGeneration = ++generation
        hint.text = "Pesquisando..."
        // cancel(true) interrupts the running task, but a finished or non-interruptible run can
        // still post results, which the generation check then filters.
        future?.cancel(true)
        future = executor.submit {
            val results = ArrayList<MobileCatalogEntry>()
            // Movies are keyed by "m:" plus the trimmed lowercase name, and series by "s:" plus
            // seriesId, or the lowercase name if the id is blank. A movie and a series with the
            // same title therefore both stay.
            val seen = LinkedHashMap<String, Boolean>()
            // An exception stops collection, and entries added before it are still shown. The
            // failure message appears only when the result list is empty.
            val failure = runCatching {
                AdultContentFilter.filterMovies(repo.searchMoviesPaged(normalized, 0, 60)).forEach { movie ->
                    val key = "m:${movie.nome.trim().lowercase(Locale.ROOT)}"
                    if (seen.putIfAbsent(key, true) == null) {
                        results += MobileCatalogEntry("movie", movie.nome, movie.logo, movie.category, movie.url, "", movie.tmdb_rating ?: 0f)
                    }
                }
                AdultContentFilter.filterSeries(repo.searchSeriesPaged(normalized, 0, 60)).forEach { series ->
                    val key = "s:${series.seriesId.ifBlank { series.nome.trim().lowercase(Locale.ROOT) }}"
                    if (seen.putIfAbsent(key, true) == null) {
                        results += MobileCatalogEntry("series", series.nome, series.logo, series.category, "", series.seriesId, series.tmdb_rating ?: 0f)
                    }
                }
            }.exceptionOrNull()
            failure?.let { Log.w("MobileSearchActivity", "Search failed", it) }
            // Titles starting with the query sort first, then all are ordered by lowercase title.
            // For query "ba", "Batman" comes before "Abba".
            results.sortWith(compareBy<MobileCatalogEntry> { if (it.title.startsWith(normalized, ignoreCase = true)) 0 else 1 }.thenBy { it.title.lowercase(Locale.ROOT) })
            runOnUiThread {
                // Skips the update if the activity is closing or a newer search has started.
                if (isFinishing || isDestroyed || currentGeneration != generation) return@runOnUiThread
                adapter.submit(results)
                hint.text = when (results.size) {
                    0 -> if (failure != null) "Falha na pesquisa. Tente novamente" else "Nenhum resultado encontrado"
                    1 -> "1 resultado encontrado"
                    else -> "${results.size} resultados encontrados"
                }
            }
        }
    }

    private fun openEntry(item: MobileCatalogEntry) {
        // Series intents carry series_id and movie intents carry url, under different title and
        // poster keys.
        val intent = if (item.type == "series") Intent(this, SeriesDetailsActivity::class.java)
            .putExtra("serie", item.title)
            .putExtra("poster", item.poster)
            .putExtra("series_id", item.seriesId)
        else Intent(this, MovieDetailsActivity::class.java)
            .putExtra("title", item.title)
            .putExtra("logo", item.poster)
            .putExtra("url", item.url)
        GuestMode.openOrBlock(this, intent)
    }

    override fun onResume() {
        super.onResume()
        MobileBottomNav.bind(this, MobileBottomNav.Item.SEARCH)
    }

    override fun onDestroy() {
        // The generation bump makes late results ignored; shutdownNow also interrupts a running
        // search.
        generation++
        debounce?.let(handler::removeCallbacks)
        future?.cancel(true)
        executor.shutdownNow()
        super.onDestroy()
    }
}
