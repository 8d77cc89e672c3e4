/*
 * Runs one TV screen that either lists home rows or shows a two-pane catalog, and routes movies,
 * series and kids to their own screens. abrirSecao normalises the requested section, bumps
 * loadGeneration and starts montarHome or carregarCategorias. Both load on the single io thread
 * and post back through runOnUiThread, where each callback checks its captured generation and
 * activityAtiva before touching views, so results for a section the user already left are dropped.
 * A category click feeds carregarItens, which fills the poster grid. Subclasses extend the home
 * through montarHome, addHomeRow and the generation helpers.
 */
package com.vellenix.plus

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Painel principal da TV (home e seções de conteúdo numa tela só). "start_section" escolhe a
 * seção: home (fileiras do topo 10 e dos jogos) ou anime/novelas (categorias à esquerda e pôsteres
 * à direita); movies/series/kids abrem as telas de filmes, séries e kids, como openPrimarySection
 * da ponte. O DevicePulseService trata esta tela como tela de sessão.
 */
open class VxCorePanelActivity : LocalizedActivity() {

    /**
     * Conferido pelos retornos em segundo plano antes de tocar nas views.
     */
    internal var activityAtiva: Boolean = false

    /**
     * Main-thread handler that drives the clock; onDestroy clears every callback it still holds.
     */
    protected val handler = Handler(Looper.getMainLooper())
    /**
     * Single worker thread, so background loads finish in the order they were submitted;
     * shutdownNow in onDestroy interrupts one that is running.
     */
    protected val io: ExecutorService = Executors.newSingleThreadExecutor()
    protected lateinit var repo: IPTVRepo
    /**
     * Holds "home" or a catalog section such as "anime". Movies, series and kids never land here
     * because they open other screens.
     */
    protected var section: String = "home"

    private lateinit var txtTitle: TextView
    private lateinit var homeScroll: View
    protected lateinit var homeRows: LinearLayout
    private lateinit var catalog: View
    private lateinit var recyclerCategories: RecyclerView
    private lateinit var recyclerGrid: RecyclerView
    private var txtClock: TextView? = null
    private var txtVencimento: TextView? = null
    private val homeVpnUi by lazy(LazyThreadSafetyMode.NONE) { HomeVpnUiDelegate(this) }
    /**
     * Raised on every re-render by abrirSecao. Async work captures it and drops its result if it
     * has changed. Example: anime is opened (1), then home (2) before the anime categories arrive;
     * that callback sees 1 != 2 and does nothing.
     */
    private var loadGeneration = 0

    /**
     * Reposts itself every 30 s for as long as the activity lives, keeps running while paused, and
     * stops only through removeCallbacksAndMessages in onDestroy.
     */
    private val clock = object : Runnable {
        override fun run() {
            txtClock?.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            handler.postDelayed(this, 30_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityAtiva = true
        repo = IPTVRepo(this)
        setContentView(R.layout.activity_premium_4_unified)

        // If the background fails to load, the layout's default background stays.
        try { AppBackgroundManager.loadInto(findViewById(R.id.bgHome)) } catch (_: Exception) {}
        ApiBranding.loadApiLogo(findViewById(R.id.imgLogoHome))
        txtClock = findViewById(R.id.txtClock)
        txtVencimento = findViewById(R.id.txtVencimento)
        // The views must be bound before configurarBotoes and abrirSecao run, since abrirSecao
        // writes txtTitle and the lateinit panels and would throw if they were unset.
        txtTitle = findViewById(R.id.txtPanelTitle)
        homeScroll = findViewById(R.id.panelHomeScroll)
        homeRows = findViewById(R.id.panelHomeRows)
        catalog = findViewById(R.id.panelCatalog)
        recyclerCategories = findViewById(R.id.panelCategories)
        recyclerGrid = findViewById(R.id.panelGrid)
        recyclerCategories.layoutManager = LinearLayoutManager(this)
        recyclerGrid.layoutManager = GridLayoutManager(this, 5)

        configurarBotoes()
        refreshAccountExpirationFromPanel()
        handler.post(clock)
        abrirSecao(intent?.getStringExtra("start_section"))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new extras. Since loadGeneration is
        // already above 0 here, movies, series or kids only launch their screen and leave the
        // panel as it is.
        setIntent(intent)
        abrirSecao(intent.getStringExtra("start_section"))
    }

    private fun configurarBotoes() {
        findViewById<Button>(R.id.btnHome).setOnClickListener { abrirSecao("home") }
        findViewById<Button>(R.id.btnLive).setOnClickListener { ChannelScreenRouter.open(this) }
        findViewById<Button>(R.id.btnMovies).setOnClickListener { abrirSecao("movies") }
        findViewById<Button>(R.id.btnSeries).setOnClickListener { abrirSecao("series") }
        findViewById<Button>(R.id.btnKids).setOnClickListener { abrirSecao("kids") }
        findViewById<Button>(R.id.btnPremium4Search).setOnClickListener { startActivity(Intent(this, GoogleTvSearchActivity::class.java)) }
        findViewById<Button>(R.id.btnClassificacao).setOnClickListener { startActivity(Intent(this, ClassificacaoActivity::class.java)) }
        VxLauncherBridgeActivity.setupStreamingButtons(this, ThemeModeResolver.currentTheme(this))
        findViewById<Button>(R.id.btnGames).setOnClickListener {
            RetroPanelAccessManager.ensureAllowed(this) { startActivity(Intent(this, TFA17::class.java)) }
        }
        findViewById<Button>(R.id.btnRenovar).setOnClickListener { RenewFeatureGate.openTv(this) }
        findViewById<Button>(R.id.btnConfigHome).setOnClickListener {
            startActivity(Intent(this, GoogleTvSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btnUpdateHome).setOnClickListener {
            // Como no cabeçalho: marca o cache como não pronto e pede a nova indexação.
            getSharedPreferences("iptv", Context.MODE_PRIVATE).edit().putBoolean("cache_pronto", false).apply()
            // The toast appears only when requestStart returns true.
            if (M3UCacheService.requestStart(this)) {
                Toast.makeText(this, "Atualizando lista...", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<Button>(R.id.btnLoginHome).setOnClickListener {
            // The task is closed and login opened only in the callback, after the credentials have
            // been cleared.
            MacPanelSync.clearPanelCredentialsOnLogout(this) {
                finishAffinity()
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
        homeVpnUi.bindButton(findViewById(R.id.btnVpnHome))
        // Failures while applying the renew views are ignored so the rest of the panel still gets
        // configured.
        try { RenewFeatureGate.applyTvViews(this) } catch (_: Exception) {}
    }

    /** Texto do vencimento salvo (o pulso do painel atualiza a credencial e chama aqui). */
    fun refreshAccountExpirationFromPanel() {
        // Falls back to "user_vencimento_text" in the "home_cache" prefs when the saved
        // credentials throw or hold a blank date. With both blank, the label is emptied rather
        // than showing a bare prefix.
        val venc = try { AuthSessionManager.getSavedCredentials(this).vencimento } catch (_: Exception) { "" }
            .ifBlank { getSharedPreferences("home_cache", Context.MODE_PRIVATE).getString("user_vencimento_text", "").orEmpty() }
        txtVencimento?.text = if (venc.isBlank()) "" else "Vencimento: $venc"
    }

    protected fun abrirSecao(raw: String?) {
        // Null or blank means home; " Movies " becomes "movies".
        val value = raw?.trim()?.lowercase(Locale.US).orEmpty().ifBlank { "home" }
        val tela = when (value) {
            "movies" -> MoviesActivity::class.java
            "series" -> SeriesActivity::class.java
            "kids" -> KidsContentActivity::class.java
            else -> null
        }
        // Example: the first call from onCreate with "series" starts SeriesActivity and, with
        // loadGeneration still 0, goes on to render the home beneath it.
        if (tela != null) {
            startActivity(Intent(this, tela))
            // Depois da primeira seção o painel fica como estava; antes dela, a home fica por baixo.
            if (loadGeneration > 0) return
        }
        // "explore" and the three screen sections all render as home. Any other value, such as
        // "sports", becomes the section itself: it is shown as the title and used as the single
        // category, whose item list comes back empty.
        section = if (value == "explore" || tela != null) "home" else value
        loadGeneration++
        if (section == "home") {
            txtTitle.text = "Início"
            catalog.visibility = View.GONE
            homeScroll.visibility = View.VISIBLE
            montarHome()
        } else {
            txtTitle.text = when (section) {
                "anime" -> "Animes"
                "novelas" -> "Novelas"
                else -> section
            }
            homeScroll.visibility = View.GONE
            catalog.visibility = View.VISIBLE
            carregarCategorias()
        }
    }

    /** Fileira do topo 10; HomeActivity acrescenta as suas depois desta. */
    protected open fun montarHome() {
        // Old rows are cleared synchronously, before the new ones load, so a re-render never
        // appends to the previous home.
        homeRows.removeAllViews()
        val gen = loadGeneration
        io.execute {
            val top = try {
                // The memory cache is tried first; otherwise the repo is asked for 10 candidates.
                // An exception leaves the list empty, so no row is added.
                HomeMemoryCache.getTop10MoviesOrNull() ?: repo.listHomeMovieCandidates(10)
            } catch (_: Exception) { emptyList() }
            runOnUiThread {
                if (!activityAtiva || gen != loadGeneration) return@runOnUiThread
                if (top.isNotEmpty()) addHomeRow("Top 10 filmes", Top10Adapter(this, top, R.layout.item_top10))
            }
        }
    }

    /**
     * For subclasses' async callbacks: besides checking the generation and activityAtiva, it also
     * requires home to be the section showing.
     */
    protected fun isHomeGeneration(gen: Int): Boolean = activityAtiva && gen == loadGeneration && section == "home"

    protected fun currentGeneration(): Int = loadGeneration

    /**
     * Adds a title and a horizontal list at the end of homeRows, so rows appear in call order. The
     * list is returned so callers can adjust it.
     */
    protected fun addHomeRow(title: String, adapter: RecyclerView.Adapter<*>): RecyclerView {
        homeRows.addView(TextView(this).apply {
            text = title
            textSize = 18f
            setTextColor(Color.WHITE)
            setPadding(0, dp(12), 0, dp(6))
        })
        val rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@VxCorePanelActivity, RecyclerView.HORIZONTAL, false)
            this.adapter = adapter
        }
        homeRows.addView(rv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return rv
    }

    private fun carregarCategorias() {
        val gen = loadGeneration
        val current = section
        // Both adapters are cleared first so the previous section's lists don't stay visible while
        // this one loads.
        recyclerCategories.adapter = null
        recyclerGrid.adapter = null
        io.execute {
            val cats = try {
                // Example: for novelas the title "Novelas" becomes the single category, which
                // carregarItens ignores when it loads the indexed novelas.
                when (current) {
                    "anime" -> repo.listAnimeSeriesCategories()
                    else -> listOf(txtTitle.text.toString())
                }
            } catch (_: Exception) { emptyList() }
            runOnUiThread {
                if (!activityAtiva || gen != loadGeneration) return@runOnUiThread
                recyclerCategories.adapter = TextListAdapter(cats, ::dp, ::focusBackground) { carregarItens(it) }
                // The first category is loaded at once, so the grid fills without a click; with no
                // categories the grid stays empty.
                cats.firstOrNull()?.let { carregarItens(it) }
            }
        }
    }

    /**
     * Category clicks don't change loadGeneration, so two quick clicks both apply. The single io
     * thread runs them in order, and the later click's items land last.
     */
    private fun carregarItens(category: String) {
        val gen = loadGeneration
        // The section is captured now, so the worker does not read a field the main thread may
        // change in the meantime.
        val current = section
        io.execute {
            // Only the first page of up to 120 items is loaded; a failing repo call shows an empty
            // grid.
            val items: List<SeriesItem> = try {
                when (current) {
                    "anime" -> repo.listSeriesByCategoryPaged(category, 0, 120)
                    "novelas" -> repo.listPremium4NovelasIndexedPaged(0, 120)
                    else -> emptyList()
                }
            } catch (_: Exception) { emptyList() }
            runOnUiThread {
                if (!activityAtiva || gen != loadGeneration) return@runOnUiThread
                recyclerGrid.adapter = PosterAdapter(items)
            }
        }
    }

    private fun abrirItem(s: SeriesItem) {
        // The details screen is identified by the name, category and series id extras.
        startActivity(Intent(this, SeriesDetailsActivity::class.java)
            .putExtra("serie", s.nome)
            .putExtra("category", s.category)
            .putExtra("series_id", s.seriesId))
    }

    /**
     * Truncates rather than rounds: at density 1.5, dp(6) is 9; at 2.625, dp(6) is 15.
     */
    protected fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    protected fun focusBackground(focused: Boolean): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(10).toFloat()
        // Same white fill, with alpha 90 when focused against 40 when not.
        setColor(if (focused) Color.argb(90, 255, 255, 255) else Color.argb(40, 255, 255, 255))
    }

    private inner class PosterAdapter(private val items: List<SeriesItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(posterCell(parent, ::dp, ::focusBackground)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Relies on posterCell's layout, with the image as child 0 and the title as child 1.
            val box = holder.itemView as LinearLayout
            val img = box.getChildAt(0) as ImageView
            (box.getChildAt(1) as TextView).text = item.nome
            RoundedViewHelper.apply(img, 10)
            try {
                // A logo that is blank after sanitizing becomes null, so Glide loads nothing and
                // shows the placeholder; load exceptions are ignored.
                Glide.with(img).load(RemoteImageFailureGuard.sanitize(item.logo).ifBlank { null })
                    .placeholder(R.drawable.tmdb_placeholder).error(R.drawable.tmdb_placeholder).into(img)
            } catch (_: Exception) {
            }
            // The listener is set on every bind, so a recycled cell opens its current item.
            box.setOnClickListener { abrirItem(item) }
        }

        override fun getItemCount(): Int = items.size
    }

    override fun onResume() {
        super.onResume()
        // Also set here, although only onDestroy clears it.
        activityAtiva = true
        refreshAccountExpirationFromPanel()
        homeVpnUi.onResume()
    }

    override fun onPause() {
        homeVpnUi.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Cleared first so that runOnUiThread blocks still queued return without touching views.
        activityAtiva = false
        handler.removeCallbacksAndMessages(null)
        homeVpnUi.release()
        // Interrupts a running load; anything it posts afterwards is dropped by the activityAtiva
        // check.
        io.shutdownNow()
        super.onDestroy()
    }
}

/** Poster cell of the TV panels: focusable box with the cover (child 0) and the title (child 1). */
internal fun posterCell(parent: ViewGroup, dp: (Int) -> Int, focus: (Boolean) -> GradientDrawable): LinearLayout {
    val box = LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        isFocusable = true
        isClickable = true
        setPadding(dp(6), dp(6), dp(6), dp(6))
        // Unlike the text rows, unfocused cells have no background; only focus draws the rounded
        // fill.
        setOnFocusChangeListener { v, f -> v.background = if (f) focus(true) else null }
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    box.addView(ImageView(parent.context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        // Fixed 120 x 176 dp cover, cropped to fill.
        layoutParams = LinearLayout.LayoutParams(dp(120), dp(176))
    })
    box.addView(TextView(parent.context).apply {
        textSize = 12f
        setTextColor(Color.WHITE)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
    })
    return box
}

/** The panel's one-line text list (categories): a focusable row per value, [onPick] on click. */
internal class TextListAdapter(
    private val values: List<String>,
    private val dp: (Int) -> Int,
    private val focus: (Boolean) -> GradientDrawable,
    private val onPick: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val tv = TextView(parent.context).apply {
            textSize = 15f
            setTextColor(Color.WHITE)
            isFocusable = true
            isClickable = true
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = focus(false)
            // Rows always show the faint background and switch to the brighter one while focused.
            setOnFocusChangeListener { v, f -> v.background = focus(f) }
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return object : RecyclerView.ViewHolder(tv) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val value = values[position]
        (holder.itemView as TextView).text = value
        // The click hands back the value bound at this position; rebinding replaces the listener
        // on recycled rows.
        holder.itemView.setOnClickListener { onPick(value) }
    }

    override fun getItemCount(): Int = values.size
}
