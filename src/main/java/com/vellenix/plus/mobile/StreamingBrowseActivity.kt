/*
 * Shows one streaming provider's catalogue as a grid of mixed movie and series entries, loaded in
 * the background and filtered as the user types. onCreate reads the provider name, title, logo and
 * aliases from the launching intent, builds the views and starts carregarConteudo. That method
 * queries the repository for each distinct alias on a worker thread, deduplicates the results
 * through addUnique and posts them back to the main thread. allItems keeps the full result, while
 * items, which the adapter shares, holds a visible slice of at most 240 entries that filter
 * rebuilds. Taps go through openItem to the movie or series details screen.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.vellenix.plus.R
import java.text.Normalizer
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Executors

class StreamingBrowseActivity : Activity() {

    private lateinit var grid: GridView
    private lateinit var subtitle: TextView
    private lateinit var search: EditText
    private lateinit var repo: IPTVRepo
    /**
     * The adapter holds this same list instance, so it must be changed in place and followed by
     * notifyDataSetChanged. Reassigning it would leave the grid showing the old list.
     */
    private val items = ArrayList<Any>()
    /**
     * Holds the full deduplicated load result. filter always reads from here, so clearing the
     * query brings back the whole list, capped again at 240.
     */
    private val allItems = ArrayList<Any>()
    /**
     * A single thread runs each load in turn, off the main thread.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set in onDestroy and checked by the posted result, because the worker can still post after
     * the pending callbacks are removed.
     */
    private var destroyed = false

    private var provider: String = ""
    private var providerTitle: String = ""
    private var providerLogo: Int = 0
    private var aliases: ArrayList<String> = ArrayList()
    private lateinit var adapter: MixedStreamingAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves grid, subtitle, search, repo and adapter uninitialised, so none of
        // the code below may run for guests.
        if (GuestMode.isGuest(this)) { GuestMode.showPremiumLocked(this, true); return }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        setContentView(R.layout.mobile_activity_streaming_browse)
        AppAccentManager.applyBlackBackground(this, R.id.mobile_rootStreamingBrowse)
        repo = IPTVRepo(this)

        provider = intent.getStringExtra("provider")?.trim().orEmpty()
        providerTitle = intent.getStringExtra("provider_title")?.trim().orEmpty().ifBlank { provider }
        providerLogo = intent.getIntExtra("provider_logo_res", 0)
        // This list is used when no aliases are passed. The two checks below add provider and
        // providerTitle if no case-insensitive match is present. For example, ["Max"] with
        // provider "hbo" becomes ["Max", "hbo"], and a blank title has already fallen back to
        // provider.
        aliases = intent.getStringArrayListExtra("provider_aliases") ?: arrayListOf(providerTitle, provider)
        if (aliases.none { it.equals(provider, true) }) aliases.add(provider)
        if (aliases.none { it.equals(providerTitle, true) }) aliases.add(providerTitle)

        grid = findViewById(R.id.mobile_gridStreaming)
        subtitle = findViewById(R.id.mobile_txtStreamingSubtitle)
        search = findViewById(R.id.mobile_edtStreamingSearch)
        val title = findViewById<TextView>(R.id.mobile_txtStreamingTitle)
        val logo = findViewById<ImageView>(R.id.mobile_imgProviderHeader)
        val back = findViewById<ImageView>(R.id.mobile_btnBackStreaming)

        title.text = providerTitle.ifBlank { "Streamings" }
        logo.setImageResource(if (providerLogo != 0) providerLogo else R.drawable.logo)
        back.setOnClickListener { finish() }
        runCatching { SideMenuHelper.setup(this) }
        configurarMenu()
        AppAccentManager.styleBottomMenu(this, R.id.mobile_menuHome)

        adapter = MixedStreamingAdapter(this, items) { openItem(it) }
        grid.adapter = adapter
        // Screen width in pixels is compared with dp-converted limits: below 390 dp gives 3
        // columns, below 720 dp gives 4, and anything wider gives 5.
        val density = resources.displayMetrics.widthPixels
        grid.numColumns = when {
            density < AppAccentManager.dp(this, 390) -> 3
            density < AppAccentManager.dp(this, 720) -> 4
            else -> 5
        }
        // getOrNull tolerates a position that no longer exists after items was rebuilt; openItem
        // ignores null.
        grid.setOnItemClickListener { _, _, position, _ -> openItem(items.getOrNull(position)) }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Filtering runs on every keystroke, synchronously on the main thread.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = filter(s?.toString().orEmpty())
            override fun afterTextChanged(s: Editable?) = Unit
        })
        carregarConteudo()
    }

    private fun carregarConteudo() {
        subtitle.text = "Carregando conteúdos de ${providerTitle.ifBlank { provider }}..."
        exec.execute {
            val result = ArrayList<Any>()
            val seen = HashSet<String>()
            try {
                // Aliases that differ only in case, accents or punctuation normalise to the same
                // key. For example, "HBO Max" and "hbo-max" are queried once.
                val aliasList = aliases.filter { it.isNotBlank() }.distinctBy { norm(it) }
                aliasList.forEach { alias ->
                    try {
                        // Each source has its own try, so one failing call keeps the results from
                        // the others. The unified listing is uncapped, and each search adds at
                        // most 80 per alias. The first item stored under a key wins, so earlier
                        // sources take precedence.
                        repo.listByStreamingUnified(alias).forEach { item -> addUnique(result, seen, item) }
                    } catch (_: Exception) {}
                    try { repo.searchMovies(alias).take(80).forEach { addUnique(result, seen, it) } } catch (_: Exception) {}
                    try { repo.searchSeries(alias).take(80).forEach { addUnique(result, seen, it) } } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
            // Results are applied on the main thread because the adapter and views read these
            // lists.
            mainHandler.post {
                if (destroyed) return@post
                allItems.clear(); allItems.addAll(result)
                // Display is capped at 240 entries, while allItems keeps everything for later
                // filtering.
                items.clear(); items.addAll(result.take(240))
                adapter.notifyDataSetChanged()
                subtitle.text = if (items.isEmpty()) "Nenhum conteúdo encontrado neste streaming" else "${items.size} conteúdos encontrados"
            }
        }
    }

    private fun addUnique(out: ArrayList<Any>, seen: HashSet<String>, item: Any) {
        // The type prefix keeps a movie and a series with the same name apart. Movies are keyed by
        // url, or by name when it is blank. Series are keyed by seriesId, or by name. Other types
        // are dropped.
        val key = when (item) {
            is MovieItem -> "m:" + item.url.ifBlank { item.nome }.lowercase(Locale.US)
            is SeriesItem -> "s:" + item.seriesId.ifBlank { item.nome }.lowercase(Locale.US)
            else -> return
        }
        if (seen.add(key)) out.add(item)
    }

    private fun filter(query: String) {
        val q = norm(query)
        items.clear()
        // Both sides go through norm, so "acao" matches "Ação". Entries of other types normalise
        // to an empty string and never match a non-blank query.
        val base = if (q.isBlank()) allItems else allItems.filter { norm(if (it is MovieItem) it.nome else if (it is SeriesItem) it.nome else "").contains(q) }
        items.addAll(base.take(240))
        adapter.notifyDataSetChanged()
        subtitle.text = if (items.isEmpty()) "Nenhum conteúdo encontrado" else "${items.size} conteúdos encontrados"
    }

    private fun openItem(item: Any?) {
        runCatching {
            when (item) {
                is MovieItem -> {
                    // A movie without a url cannot open movie details, so it goes to series
                    // details with an empty series id.
                    if (item.url.isBlank()) {
                        openSeriesDetails(item.nome, item.logo, item.category, "")
                        // Because runCatching is inline, this returns from openItem itself.
                        return
                    }
                    GuestMode.openOrBlock(this, Intent(this, MovieDetailsActivity::class.java).apply {
                        putExtra("title", item.nome); putExtra("url", item.url); putExtra("logo", item.logo); putExtra("category", item.category); putExtra("from_streaming", true)
                    })
                }
                is SeriesItem -> {
                    // A missing id or poster is looked up by name, and a failed lookup becomes an
                    // empty string instead of aborting the open.
                    val seriesId = item.seriesId.ifBlank { try { repo.getSeriesIdLocal(item.nome) } catch (_: Exception) { "" } }
                    val poster = item.logo.ifBlank { try { repo.getSeriesPoster(item.nome) } catch (_: Exception) { "" } }
                    openSeriesDetails(item.nome, poster, item.category, seriesId)
                }
            }
        }.onFailure {
            // Any exception raised while building or launching the intent ends up here.
            Toast.makeText(this, "Não foi possível abrir este conteúdo", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openSeriesDetails(nome: String, poster: String, category: String, seriesId: String) {
        GuestMode.openOrBlock(this, Intent(this, SeriesDetailsActivity::class.java).apply {
            // The name and poster are each sent under two extra keys.
            putExtra("serie", nome); putExtra("name", nome); putExtra("poster", poster); putExtra("logo", poster); putExtra("category", category); putExtra("series_id", seriesId); putExtra("from_streaming", true)
        })
    }

    private fun configurarMenu() {
        MobileBottomNav.bind(this, MobileBottomNav.Item.NONE)
    }

    /**
     * Lowercases, splits accents off with NFD and strips the combining marks, then turns each run
     * of other characters into one space and trims. For example, "Ação & Aventura!" becomes "acao
     * aventura".
     */
    private fun norm(value: String): String = Normalizer.normalize(value.lowercase(Locale.US), Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").replace("[^a-z0-9]+".toRegex(), " ").trim()

    override fun onDestroy() {
        destroyed = true
        // shutdownNow interrupts a load still running; the destroyed flag covers any result posted
        // after the handler is cleared.
        try { exec.shutdownNow() } catch (_: Exception) {}
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private class MixedStreamingAdapter(private val activity: Activity, private val data: List<Any>, private val onClick: (Any?) -> Unit) : BaseAdapter() {
        override fun getCount(): Int = data.size
        override fun getItem(position: Int): Any? = data[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled through convertView, so every branch below resets title, rating
            // and poster to avoid stale content.
            val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.mobile_item_movie, parent, false)
            SingleTapHelper.prepareItemView(view)
            val poster = view.findViewById<ImageView>(R.id.mobile_imgPoster)
            val title = view.findViewById<TextView>(R.id.mobile_txtMovieTitle)
            val rating = view.findViewById<TextView>(R.id.mobile_txtRating)
            // An out-of-range position yields null and falls into the empty-row branch.
            val item = data.getOrNull(position)
            when (item) {
                is MovieItem -> {
                    PosterUi.bindTitle(title, item.nome)
                    rating.text = "Filme"
                    PosterUi.bindPoster(activity, poster, item.logo, PosterUi.cacheKey("movie", item.url, item.nome, item.category))
                }
                is SeriesItem -> {
                    PosterUi.bindTitle(title, item.nome)
                    rating.text = "Série"
                    // A series with no logo gets its poster looked up by name, using a new
                    // repository instance on each bind.
                    val logo = item.logo.ifBlank {
                        try { IPTVRepo(activity).getSeriesPoster(item.nome) } catch (_: Exception) { "" }
                    }
                    PosterUi.bindPoster(activity, poster, logo, PosterUi.cacheKey("series", item.seriesId, item.nome, item.category))
                }
                else -> { title.text = ""; rating.text = ""; poster.setImageDrawable(null) }
            }
            // The listener is reset on every bind, since a recycled view would otherwise keep the
            // previous item's click target.
            if (item != null) view.setOnClickListener { onClick(item) } else view.setOnClickListener(null)
            return view
        }
    }
}
