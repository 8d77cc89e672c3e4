/*
 * Shows the details screen for one series. It paints a header at once from intent extras, then
 * fills in synopsis, rating, genre, trailer and logo from TMDb, and the backdrop and episode list
 * from the Xtream get_series_info response, all on background threads that post every view change
 * back through the main-thread handler. The series info text is resolved at most once per screen
 * and shared by the backdrop and episode loaders. Choosing a season queues a load on a
 * single-thread executor that builds card models with watched and progress state, guarded by a
 * generation counter so only the newest load reaches the adapter. Play, download and trailer
 * actions read the shown season list and the progress kept in SharedPreferences and the
 * repository.
 */
package com.vellenix.plus

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import com.vellenix.plus.mobile.SeriesPlayerActivity
import com.vellenix.plus.mobile.DownloadsActivity

/**
 * onCreate assigns every lateinit view before any background work starts. Optional views missing
 * from a layout are replaced by detached views created in code, so later writes to them never
 * fail.
 */
class SeriesDetailsActivity : LocalizedActivity() {

    private val BASE_URL = VxEndpointRuntime.BASE

    /**
     * Holds the per-series keys built from serieKey(): last season, last played URL, positions,
     * durations and done flags.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Holds the server host, user and pass used to build every stream URL, plus the timestamps
     * that age the on-disk episode cache.
     */
    private lateinit var prefsIptv: SharedPreferences
    private lateinit var repo: IPTVRepo

    // Views
    private lateinit var imgBackdrop: ImageView
    private lateinit var imgSeriePoster: ImageView
    private lateinit var txtSerieTitle: TextView
    private lateinit var imgSerieTitleLogo: ImageView
    private lateinit var txtSerieMetaLine: TextView
    private lateinit var txtSerieOverview: TextView

    private lateinit var ratingBar: TextView
    private lateinit var txtAudio: TextView
    private lateinit var loadingMeta: ProgressBar
    private lateinit var btnFavHeartSerie: ImageButton
    private lateinit var btnSeriesTrailer: Button
    private lateinit var btnSeriesPlay: Button
    private lateinit var txtSeriesImdbRating: TextView
    private lateinit var txtSeriesEpisodeCount: TextView
    private lateinit var txtSeriesQualityValue: TextView
    private lateinit var txtSeriesAudioValue: TextView
    /**
     * Set by carregarSeasons or tryInitialFocusContinuar once a first focus target is chosen; the
     * delayed fallback posted in onCreate acts only while this is still false.
     */
    private var didInitialFocus: Boolean = false
    private var btnDetailsBack: ImageButton? = null
    private lateinit var episodeAdapter: SeriesEpisodeCardAdapter

    private lateinit var seasonContainer: LinearLayout
    private lateinit var seasonScroll: HorizontalScrollView
    private lateinit var episodesRecycler: RecyclerView

    private val handler = Handler(Looper.getMainLooper())
    private val seasonsList = ArrayList<Int>()
    /**
     * The deduplicated, sorted episodes of the season last pushed to the adapter. Adapter position
     * N is element N here, which abrirPlayer relies on when a card is clicked.
     */
    private var currentSeasonEpisodes: List<EpisodeItem> = emptyList()
    /**
     * Season currently selected, or -1 before any selection; abrirPlayer returns without doing
     * anything while this is not positive.
     */
    private var ultimaSeason = -1

    private var serieName = ""
    private var posterRecebido = ""
    private var categoryRecebida = ""
    private var seriesIdRecebido = ""
    private var tmdbSeriesId = 0
    private var intentYear = ""
    private var intentRating = 0f
    private var returnHomeSection = "series"
    private var returnSeriesPosition = 0
    private var resolvedSeriesGenre: String = ""
    private var resolvedTrailerUrl: String = ""

    /**
     * Guards the one-time resolution in obterSeriesInfoXtreamTexto; the two volatile fields below
     * let callers that arrive after resolution skip the lock.
     */
    private val seriesInfoLock = Any()
    @Volatile private var seriesInfoCache: String? = null
    @Volatile private var seriesInfoResolved: Boolean = false
    /**
     * Becomes true once a backdrop request has been handed to Glide, so a later source cannot
     * replace the image; it is reset only when starting the request throws.
     */
    @Volatile private var backdropLoadCommitted: Boolean = false

    /**
     * Plain client used for the TMDb calls; Xtream calls go through apiClient instead.
     */
    private val http = OkHttpClient()

    /**
     * Built on the first Xtream request, with a 20 s connect, 60 s read and 30 s write timeout and
     * retry on connection failure.
     */
    private val apiClient by lazy {
        AppHttpClientFactory.newXtreamBuilder(this)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private val serverBase: String by lazy {
        (prefsIptv.getString("server_base", "https://server.example") ?: "https://server.example").trim().trimEnd('/')
    }

    // ---------------- Glide ----------------
    private val posterOptions: RequestOptions =
        RequestOptions()
            .transform(RoundedCorners(22))
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
            .disallowHardwareConfig()

    /**
     * Same caching as posterOptions but without the rounded-corner transform;
     * disallowHardwareConfig keeps decoded bitmaps in software memory.
     */
    private val backdropOptions: RequestOptions =
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
            .disallowHardwareConfig()

    // ---------------- TMDb helpers ----------------
    private val TMDB_KEY: String
        get() = com.vellenix.plus.AppGeneralConfig.tmdbApiKey()

    // Backdrop da série vindo do TMDB.
    private var tmdbSerieBackdrop: String = ""

    companion object {
        // Validade dos caches: 24 horas
        private const val EP_CACHE_TTL = 24L * 60L * 60L * 1000L
        private const val SERIES_CACHE_TTL = 24L * 60L * 60L * 1000L

        // In-memory copy of the series list, valid only for the profile it was read for
        @Volatile private var seriesListMemory: String? = null
        @Volatile private var seriesListMemoryProfile: String? = null

    }

    // Cache de episódios
    /** Cache local dos episódios já carregados na tela. */
    private var lastEpisodesCache: List<EpisodeItem> = emptyList()
    /**
     * Last season button that gained focus or was clicked; selectedSeasonView prefers it when
     * D-pad up leaves the episode row.
     */
    private var lastSelectedSeasonBtn: View? = null
    /**
     * Incremented for every episode load request and in onDestroy; a load whose captured value no
     * longer matches drops its result at the next check.
     */
    private val episodesLoadGeneration = AtomicInteger(0)
    /**
     * Runs episode loads one at a time in request order, so two season switches never build models
     * concurrently; shut down in onDestroy.
     */
    private val episodesExecutor = Executors.newSingleThreadExecutor()

    /**
     * Order matters here: views are bound first, then intent extras are read, then the header is
     * painted from those extras, and only then are network loads started, because every loader
     * reads serieName, seriesIdRecebido and posterRecebido.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hides the system bars before the content view is set; the same call runs again on resume
        // and whenever window focus returns.
        manterTelaCheiaCelular()
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_details)

        try { window.decorView.alpha = 1f } catch (_: Exception) {}
        try { AppAccentManager.applyToActivity(this) } catch (_: Exception) {}

        prefs = getSharedPreferences("series_cache", MODE_PRIVATE)
        prefsIptv = getSharedPreferences("iptv", MODE_PRIVATE)
        repo = IPTVRepo(this)

        imgBackdrop = findViewById(R.id.imgBackdrop)
        imgSeriePoster = findViewById(R.id.imgSeriePoster)
        try { RoundedViewHelper.apply(imgSeriePoster, 18) } catch (_: Exception) {}
        // A layout without the title logo gets a detached image view, so the lateinit field is
        // always assigned and writes to it have no visible effect.
        imgSerieTitleLogo = findViewByIdOrNull(R.id.imgSerieTitleLogo) ?: SafeImageView(this)
        txtSerieTitle = findViewById(R.id.txtSerieTitle)
        txtSerieMetaLine = findViewByIdOrNull(R.id.txtSerieMetaLine) ?: TextView(this)
        txtSerieOverview = findViewById(R.id.txtSerieOverview)

        ratingBar = findViewById(R.id.ratingBar)
        txtAudio = findViewById(R.id.txtAudio)
        loadingMeta = findViewById(R.id.loadingMeta)
        btnSeriesPlay = findViewByIdOrNull(R.id.btnSeriesPlay) ?: Button(this)
        btnSeriesTrailer = findViewByIdOrNull(R.id.btnSeriesTrailer) ?: Button(this)
        txtSeriesImdbRating = findViewByIdOrNull(R.id.txtSeriesImdbRating) ?: TextView(this)
        txtSeriesEpisodeCount = findViewByIdOrNull(R.id.txtSeriesEpisodeCount) ?: TextView(this)
        txtSeriesQualityValue = findViewByIdOrNull(R.id.txtSeriesQualityValue) ?: TextView(this)
        txtSeriesAudioValue = findViewByIdOrNull(R.id.txtSeriesAudioValue) ?: TextView(this)
        try {
          btnSeriesPlay.visibility = View.VISIBLE
          btnSeriesPlay.isFocusable = true
          btnSeriesPlay.isClickable = true
        } catch (_: Exception) {}
        btnFavHeartSerie = findViewById(R.id.btnFavHeartSerie)
        btnDetailsBack = findViewByIdOrNull(R.id.btnDetailsBack)
        // Sizes the poster column from the screen dimensions before any content arrives, so the
        // first frame already has its final layout.
        aplicarCapaSerieTvSemEstourar()

        seasonContainer = findViewById(R.id.seasonContainer)
        seasonScroll = findViewById(R.id.seasonScroll)
        episodesRecycler = findViewById(R.id.episodesRecycler)
        setupEpisodesRecycler()

        // The name comes from the serie extra, else name, else empty; it keys favorites, the
        // progress preference keys and the TMDb search.
        serieName = intent.getStringExtra("serie") ?: intent.getStringExtra("name") ?: ""
        posterRecebido = intent.getStringExtra("poster") ?: ""
        categoryRecebida = intent.getStringExtra("category") ?: ""
        seriesIdRecebido = intent.getStringExtra("series_id") ?: ""
        tmdbSeriesId = intent.getIntExtra("tmdb_id", 0)
        intentYear = intent.getStringExtra("year") ?: ""
        intentRating = intent.getFloatExtra("rating", 0f)
        // Trimmed and lowercased; a missing or blank value becomes series, the section the back
        // button returns to.
        returnHomeSection = (intent.getStringExtra("return_section")?.trim()?.lowercase(Locale.getDefault()) ?: "").ifBlank { "series" }
        var intentOverview = intent.getStringExtra("overview") ?: ""
        var intentTitleLogoUrl = intent.getStringExtra("title_logo") ?: intent.getStringExtra("logo_tmdb")
        // Falls back from series_pos to movie_pos to 0, and any negative value is clamped to 0.
        returnSeriesPosition = intent.getIntExtra("series_pos", intent.getIntExtra("movie_pos", 0)).coerceAtLeast(0)

        // Header instantâneo: nome e sinopse recebidos no intent.
        txtSerieTitle.text = serieName
        // A blank intent overview shows the unavailable placeholder until TMDb supplies a
        // synopsis.
        aplicarSinopseSerieCompacta(if (intentOverview.isBlank()) "Sinopse indisponível no momento." else intentOverview)
        txtAudio.text = ""
        txtAudio.visibility = View.GONE
        try { findViewById<View?>(R.id.metaBox)?.visibility = View.GONE } catch (_: Exception) {}
        imgSerieTitleLogo.visibility = View.GONE
        txtSerieTitle.visibility = View.VISIBLE

        // Shows the intent's year and rating before TMDb answers; both are refreshed when
        // aplicarSerieMetaTmdb runs.
        updateSeriesMetaLine(intentYear, intentRating.toDouble())
        updateSeriesPosterStars(intentRating.toDouble())
        // A count of 0 shows the episodes label without a number until carregarSeasons reports the
        // real total.
        updateSeriesInfoChips(0)
        loadingMeta.visibility = View.GONE
        // Logo do app no cabeçalho, quando o layout tiver a view.
        try {
            findViewByIdOrNull<ImageView>(R.id.imgDetailsAppLogo)?.let { appLogo ->
                appLogo.visibility = View.VISIBLE
                com.vellenix.plus.PanelBrandingManager.loadLogo(this, appLogo)
            }
        } catch (_: Exception) {}
        aplicarLimitesTextoSerieCompacto()
        aplicarLayoutCelularDetalhes()
        // The scroll containers themselves take no focus, so D-pad focus lands on their season
        // buttons and episode cards.
        seasonScroll.isFocusable = false
        episodesRecycler.isFocusable = false

        setupMobileDetailsBackButton()

        // backdrop local + poster instantâneo
        carregarBackdropLocalRapido()
        // A poster from the intent is loaded directly; without one, the first TMDb search result
        // supplies it.
        if (posterRecebido.isNotEmpty()) carregarCapaSerie(posterRecebido)
        else buscarPosterFallbackTMDB()

        // Resolves the backdrop from the Xtream series info on a background thread; the poster
        // already shown stays while it loads.
        iniciarBackdropXtreamUnico()

        atualizarBotaoFavoritoSerie()
        // Favorites are keyed by the series name, so the heart state follows the name and not the
        // series id.
        btnFavHeartSerie.setOnClickListener {
            repo.toggleFavorite("series", serieName, posterRecebido, serieName, categoryRecebida)
            atualizarBotaoFavoritoSerie()
        }

        btnSeriesPlay.setOnClickListener { abrirPrimeiroOuContinuar() }
        btnSeriesTrailer.setOnClickListener { abrirTrailerSerie() }
        findViewByIdOrNull<Button>(R.id.btnSeriesDownload)?.setOnClickListener { abrirEscolhaDownloadEpisodio() }

        // Carrega detalhes do TMDb e as temporadas depois do layout.
        handler.post {
            buscarTMDBDetalhesEBackdrop(serieName)
            carregarSeasons()
        }

        // Fallback after 260 ms: if carregarSeasons has not chosen focus yet, the cached last
        // season is selected or the heart button takes focus.
        handler.postDelayed({ if (!didInitialFocus) { tryInitialFocusContinuar() } }, 260)
    }

    /**
     * Trims and drops everything from the first question mark, so two links differing only in
     * their query compare equal; a URL ending in 1.mp4?t=5 becomes one ending in 1.mp4. With no
     * question mark the trimmed text is returned.
     */
    fun cleanUrl(u: String): String {
        val s = u.trim()
        val q = s.indexOf('?')
        return if (q >= 0) s.substring(0, q) else s
    }

    /**
     * INVISIBLE rather than GONE keeps the backdrop's layout space while it is empty, so the
     * screen does not shift when loadSeriesBackdrop later shows it.
     */
    private fun carregarBackdropLocalRapido() {
        try {
            imgBackdrop.setImageDrawable(null)
            imgBackdrop.visibility = View.INVISIBLE
        } catch (_: Exception) {}
        try {
            imgSerieTitleLogo.visibility = View.GONE
            txtSerieTitle.visibility = View.VISIBLE
        } catch (_: Exception) {}
    }

    /**
     * Only exceptions raised while building the Glide request reach the catch; a download that
     * fails later does not start the TMDb fallback.
     */
    private fun carregarCapaSerie(posterUrl: String) {
        try {
            Glide.with(this)
                .load(posterUrl)
                .apply(posterOptions)
                .override(dp(600), dp(900))
                .into(imgSeriePoster)
        } catch (_: Exception) {
            buscarPosterFallbackTMDB()
        }
    }

    /**
     * Searches TMDb by the cleaned name and takes the first result's poster_path at width 500;
     * unlike buscarTMDBDetalhesEBackdrop, the results are not scored.
     */
    private fun buscarPosterFallbackTMDB() {
        thread {
            try {
                val nomeBusca = URLEncoder.encode(limparNomeSerie(serieName), "UTF-8")
                val url = "https://api.themoviedb.org/3/search/tv?api_key=${TMDB_KEY}&language=${AppLanguageManager.tmdbLanguage()}&query=$nomeBusca"

                val req = Request.Builder().url(url).build()
                val resp = http.newCall(req).execute()

                // On an HTTP error the response is closed and the spinner hidden; the poster stays
                // empty.
                if (!resp.isSuccessful) {
                    resp.close()
                    handler.post { loadingMeta.visibility = View.GONE }
                    return@thread
                }

                val body = resp.body?.string().orEmpty()
                val json = JSONObject(body)
                val arr = json.optJSONArray("results")

                if (arr == null || arr.length() == 0) {
                    handler.post { loadingMeta.visibility = View.GONE }
                    return@thread
                }

                // The first result is used as is, whatever its name; an empty poster_path leaves
                // the poster view untouched.
                val o = arr.getJSONObject(0)
                val poster = o.optString("poster_path")

                handler.post {
                    if (poster.isNotEmpty()) {
                        try {
                            Glide.with(this@SeriesDetailsActivity)
                                .load("https://image.tmdb.org/t/p/w500$poster")
                                .apply(posterOptions)
                                .override(dp(600), dp(900))
                                .into(imgSeriePoster)
                        } catch (_: Exception) {}
                    }
                }

            } catch (_: Exception) {
                // falha silenciosa
            }
        }
    }

    /**
     * Picks one backdrop in this order: info.backdrop_path, then info.cover or movie_image, then
     * the poster from the intent. A missing or invalid info text skips straight to the poster.
     */
    private fun iniciarBackdropXtreamUnico() {
        thread {
            val infoText = try { obterSeriesInfoXtreamTexto() } catch (_: Exception) { null }

            // Ordem do fundo: info.backdrop_path, depois info.cover/movie_image e, por último,
            // o pôster recebido da lista.

            var backdropOficial = ""
            var coverOficial = ""

            try {
                val info = if (infoText != null) JSONObject(infoText).optJSONObject("info") else null
                if (info != null) {
                    // backdrop_path may be a JSON array, a string holding a JSON array, or a plain
                    // string; in the first two cases the first element is used, and text starting
                    // with a bracket that fails to parse is used as is.
                    backdropOficial = when (val bp = info.opt("backdrop_path")) {
                        is JSONArray -> bp.optString(0, "")
                        is String -> {
                            val texto = bp.trim()
                            if (texto.startsWith("[")) {
                                try { JSONArray(texto).optString(0, "") } catch (_: Exception) { texto }
                            } else {
                                texto
                            }
                        }
                        else -> ""
                    }.trim()

                    // movie_image is read only when the cover key is absent; a present but empty
                    // cover does not fall through to it.
                    coverOficial = info.optString("cover", info.optString("movie_image", "")).trim()
                }
            } catch (_: Exception) {
                // JSON inválido: cai no pôster recebido da lista.
            }

            val bestRemote = backdropOficial.ifBlank { coverOficial }

            // A blank final URL is ignored by loadSeriesBackdrop, leaving the backdrop invisible.
            val finalUrl = bestRemote.ifBlank { posterRecebido.trim() }
            handler.post {
                // The thread may finish after the screen closes, so nothing is loaded into a
                // finishing or destroyed activity.
                if (!isFinishing && !isDestroyed) {
                    loadSeriesBackdrop(finalUrl)
                }
            }
        }
    }

    /**
     * Double-checked resolution: the unlocked check returns the remembered text once resolved, and
     * the check inside the lock stops a thread that waited on the lock from fetching a second
     * time.
     */
    private fun obterSeriesInfoXtreamTexto(): String? {
        // A API get_series_info serve tanto para o backdrop_path oficial da série quanto para
        // o cache de episódios. O resultado é resolvido no máximo uma vez por tela.
        if (seriesInfoResolved) return seriesInfoCache

        synchronized(seriesInfoLock) {
            if (seriesInfoResolved) return seriesInfoCache
            val host = prefsIptv.getString("host", "").orEmpty().trim().trimEnd('/')
            val user = prefsIptv.getString("user", "").orEmpty().trim()
            val pass = prefsIptv.getString("pass", "").orEmpty().trim()
            // The intent's series id is preferred; otherwise the repository looks one up by name.
            val seriesId = seriesIdRecebido.ifBlank { repo.getSeriesIdLocal(serieName) }

            // Missing credentials or series id resolve to null, and that null is remembered too,
            // so no request is retried for the life of this screen.
            val text = if (host.isBlank() || user.isBlank() || pass.isBlank() || seriesId.isBlank()) {
                null
            } else {
                // Three tiers: XtreamDetailCache, then the on-disk episode file if younger than 24
                // hours, then the get_series_info request.
                var value = XtreamDetailCache.get(this, "series", seriesId)
                if (value.isNullOrBlank()) value = readEpisodesCache(seriesId)
                if (!value.isNullOrBlank()) {
                    // Text found in the file tier is copied into XtreamDetailCache so the next
                    // lookup hits the first tier.
                    XtreamDetailCache.put(this, "series", seriesId, value)
                } else {
                    value = httpGetText(XtreamUrlBuilder.playerApi(host, user, pass, "get_series_info", mapOf("series_id" to seriesId)))
                    if (!value.isNullOrBlank()) {
                        XtreamDetailCache.put(this, "series", seriesId, value)
                        // A network result is stored in both tiers; a blank or failed response is
                        // stored in neither and the method yields null.
                        saveEpisodesCache(seriesId, value)
                    }
                }
                value
            }

            // The text is written before the resolved flag; with both fields volatile, a thread
            // that sees seriesInfoResolved true outside the lock also sees the text.
            seriesInfoCache = text
            seriesInfoResolved = true
            return text
        }
    }

    /**
     * Accepts the first non-blank URL whose request starts without throwing. The URL is kept in
     * tmdbSerieBackdrop and in the view tag, where resolvedSeriesBackdrop reads it, and the image
     * is requested at 1280x720 dp with center crop.
     */
    private fun loadSeriesBackdrop(url: String) {
        val finalUrl = url.trim()
        if (finalUrl.isBlank() || backdropLoadCommitted) return

        backdropLoadCommitted = true
        try {
            tmdbSerieBackdrop = finalUrl
            imgBackdrop.setImageDrawable(null)
            imgBackdrop.visibility = View.VISIBLE
            imgBackdrop.alpha = 1f
            imgBackdrop.tag = finalUrl

            Glide.with(this)
                .load(finalUrl)
                .apply(backdropOptions)
                .override(dp(1280), dp(720))
                .centerCrop()
                .into(imgBackdrop)
        } catch (_: Exception) {
            backdropLoadCommitted = false
        }
    }

    /**
     * Sizes the poster column in dp from the screen. At 960x540 dp: not very small, not large, so
     * the rating row shows (50) and the info chips hide; available height is 540 − 56 − 18 − 58 =
     * 408, under the 430 cap, so the poster is 408 tall, its width is min(270, 220) = 220 and the
     * column is 238.
     */
    private fun aplicarCapaSerieTvSemEstourar() {
        try {
            val dm = resources.displayMetrics
            val density = dm.density.coerceAtLeast(1f)
            val wDp = (dm.widthPixels / density).toInt()
            val hDp = (dm.heightPixels / density).toInt()
            // Só celular em retrato estreito (menos de 700dp) fica sem a coluna do pôster.
            val isTv = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
                android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                hDp <= wDp || wDp >= 700
            val isVerySmallTv = hDp < 520
            val isLargeTv = hDp >= 700

            val infoRows = findViewById<android.view.View?>(R.id.seriesInfoChips)
            val ratingRow = findViewById<android.view.View?>(R.id.seriesRatingRow)

            fun hide(vararg views: android.view.View?) {
                views.forEach { it?.visibility = android.view.View.GONE }
            }
            fun show(vararg views: android.view.View?) {
                views.forEach { it?.visibility = android.view.View.VISIBLE }
            }

            // Narrow portrait screens hide the poster column, rating row and info chips, and no
            // sizes are set.
            if (!isTv) {
                hide(findViewById<android.view.View?>(R.id.posterColumn), ratingRow, infoRows)
                return
            }
            show(findViewById<android.view.View?>(R.id.posterColumn))

            if (isVerySmallTv) hide(ratingRow) else show(ratingRow)
            // The info chips need a screen at least 700 dp tall and 1050 dp wide.
            if (isLargeTv && wDp >= 1050) show(infoRows) else hide(infoRows)

            // Heights of the visible rows are reserved before the poster height is computed, so
            // the text block below keeps room.
            val ratingH = if (ratingRow?.visibility == android.view.View.VISIBLE) 50 else 0
            val infoH = if (infoRows?.visibility == android.view.View.VISIBLE) 56 else 0
            val reservedRows = ratingH + infoH

            val topChrome = if (isVerySmallTv) 44 else if (!isLargeTv) 56 else 72
            val edgeSlack = if (isVerySmallTv) 12 else if (!isLargeTv) 18 else 26
            val textMargin = reservedRows + 8
            // The floor is 170 dp on very small screens and 230 dp otherwise, and posterH applies
            // the same floor again after the cap.
            val availableH = (hDp - topChrome - edgeSlack - textMargin).coerceAtLeast(if (isVerySmallTv) 170 else 230)

            val maxH = if (isLargeTv) 492 else 430
            val posterH = minOf(maxH, availableH).coerceAtLeast(if (isVerySmallTv) 170 else 230)

            val aspect = 0.662f
            val posterWByHeight = (posterH * aspect).toInt()
            // Screens under 1100 dp wide give the poster 23 percent of the width, wider ones 25.5
            // percent; the smaller of this and the height-derived width wins.
            val posterWByScreen = (wDp * if (wDp < 1100) 0.23f else 0.255f).toInt()
            val posterW = minOf(posterWByHeight, posterWByScreen).coerceAtLeast(if (isVerySmallTv) 112 else 150)
            val columnWidth = posterW + (if (isLargeTv) 28 else 18)

            findViewById<android.view.View?>(R.id.posterColumn)?.let { col ->
                val lp = col.layoutParams as? android.view.ViewGroup.MarginLayoutParams
                if (lp != null) {
                    lp.width = dp(columnWidth)
                    lp.marginEnd = dp(if (wDp >= 1100) 34 else 18)
                    col.layoutParams = lp
                }
            }
            findViewById<android.view.View?>(R.id.posterFrame)?.let { frame ->
                val lp = frame.layoutParams as? android.view.ViewGroup.MarginLayoutParams
                if (lp != null) {
                    lp.width = dp(posterW)
                    lp.height = dp(posterH)
                    frame.layoutParams = lp
                }
            }
        } catch (_: Exception) {
        }
    }

     /**
      * Title and overview sizes follow the same TV test as the poster column. At 960x540 dp the
      * screen is TV, not compact and not large, so the title is 31 sp over up to 2 lines and the
      * overview 12.5 sp; a narrow portrait phone gets 22 sp and 11.5 sp.
      */
     private fun aplicarLimitesTextoSerieCompacto() {
        try {
            val dm = resources.displayMetrics
            val density = dm.density.coerceAtLeast(1f)
            val wDp = (dm.widthPixels / density).toInt()
            val hDp = (dm.heightPixels / density).toInt()
            val isTv = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
                android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                hDp <= wDp || wDp >= 700
            val isCompact = hDp < 520 || wDp < 640
            val isLarge = hDp >= 700 && wDp >= 1050

            txtSerieTitle.textSize = when {
                !isTv -> 22f
                isCompact -> 25f
                !isLarge -> 31f
                wDp < 1500 -> 37f
                else -> 42f
            }

            txtSerieOverview.textSize = when {
                !isTv || isCompact -> 11.5f
                isLarge -> 14f
                else -> 12.5f
            }

            // Título pode ocupar até 2 linhas; descrição limitada a 2 linhas.
            txtSerieTitle.maxLines = if (isCompact) 1 else 2
            txtSerieTitle.ellipsize = android.text.TextUtils.TruncateAt.END

            // A descrição mostra as primeiras linhas e corta com reticências.
            txtSerieOverview.setSingleLine(false)
            // Two lines with an end ellipsis; the synopsis text is flattened to one paragraph
            // beforehand so no line is lost to a break.
            txtSerieOverview.maxLines = 2
            txtSerieOverview.minLines = 1
            txtSerieOverview.ellipsize = android.text.TextUtils.TruncateAt.END
            txtSerieOverview.includeFontPadding = false
            txtSerieOverview.isVerticalScrollBarEnabled = false
            txtSerieOverview.setHorizontallyScrolling(false)
            txtSerieOverview.setLineSpacing(0f, 1.05f)
        } catch (_: Exception) {
        }
    }

    /**
     * Collapses carriage returns, newlines and runs of whitespace into single spaces so the
     * two-line view shows as many words as possible; a blank result shows the unavailable
     * placeholder.
     */
    private fun aplicarSinopseSerieCompacta(texto: String) {
        try {
            val linhaUnica = texto
                .replace("\r", " ")
                .replace("\n", " ")
                .replace(Regex("\\s+"), " ")
                .trim()

            txtSerieOverview.text = linhaUnica.ifBlank {
                "Sinopse indisponível no momento."
            }

            // Reapplies the line and size limits after the text change.
            aplicarLimitesTextoSerieCompacto()
        } catch (_: Exception) {
            // If the flattening throws, the trimmed original text is shown instead, with the same
            // placeholder for blank input.
            try {
                txtSerieOverview.text = texto.trim().ifBlank {
                    "Sinopse indisponível no momento."
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Three screen classes drive every size: portrait phone (not TV mode, taller than wide, under
     * 700 dp wide), compact (under 520 dp tall or 640 wide) and small (under 700 tall or 1050
     * wide). A 411x891 dp phone is all three, so the top bar is 44 dp and the action buttons share
     * the row by weight. Runs in onCreate and on every resume.
     */
    private fun aplicarLayoutCelularDetalhes() {
        try {
            val dm = resources.displayMetrics
            val density = dm.density.coerceAtLeast(1f)
            val screenWidthDp = (dm.widthPixels / density).toInt()
            val screenHeightDp = (dm.heightPixels / density).toInt()

            val isTvMode =
                (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                    Configuration.UI_MODE_TYPE_TELEVISION

            // Celular em pé: fora do modo TV, tela mais alta que larga e estreita.
            val deviceMobileByResolution =
                !isTvMode &&
                    screenHeightDp > screenWidthDp &&
                    screenWidthDp < 700

            // Tela baixa ou estreita demais para o layout completo.
            val compactScreen = screenHeightDp < 520 || screenWidthDp < 640

            // Abaixo de 1050x700dp usa as medidas reduzidas.
            val smallScreen = screenHeightDp < 700 || screenWidthDp < 1050

            val topBarHeightDp = when {
                deviceMobileByResolution || compactScreen -> 44
                smallScreen -> 56
                else -> 72
            }

            val root = findViewById<View?>(R.id.rootSerieDetails)
            root?.setPadding(0, 0, 0, 0)

            findViewById<View?>(R.id.topBarDetails)?.apply {
                layoutParams?.let { lp ->
                    lp.height = dp(topBarHeightDp)
                    layoutParams = lp
                }

                setPadding(
                    dp(if (smallScreen) 10 else 28),
                    0,
                    dp(if (smallScreen) 14 else 34),
                    0
                )
            }

            btnDetailsBack?.apply {
                layoutParams?.let { lp ->
                    lp.width = dp(if (smallScreen) 40 else 52)
                    lp.height = dp(if (smallScreen) 40 else 52)
                    layoutParams = lp
                }
            }

            findViewByIdOrNull<ImageView?>(R.id.imgDetailsAppLogo)?.apply {
                layoutParams?.let { lp ->
                    lp.width = dp(if (smallScreen) 108 else 154)
                    lp.height = dp(if (smallScreen) 38 else 50)
                    layoutParams = lp
                }
            }

            findViewById<View?>(R.id.panelDetails)?.apply {
                setPadding(
                    dp(if (deviceMobileByResolution) 14 else if (smallScreen) 22 else 52),
                    dp(if (compactScreen) 2 else 4),
                    dp(if (deviceMobileByResolution) 14 else if (smallScreen) 22 else 44),
                    dp(if (compactScreen) 6 else if (smallScreen) 10 else 22)
                )
            }

            // The poster and text limits are recomputed here too, so a size change seen on resume
            // reaches them.
            aplicarCapaSerieTvSemEstourar()
            aplicarLimitesTextoSerieCompacto()

            txtSerieMetaLine.textSize = if (smallScreen) 12f else 15f

            findViewByIdOrNull<LinearLayout?>(R.id.actionsRow)?.let { row ->
                (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                    lp.topMargin = dp(if (compactScreen) 7 else if (smallScreen) 12 else 22)
                    row.layoutParams = lp
                }
            }

            val actionButtonHeightDp = if (smallScreen) 42 else 56
            val actionWidth = if (smallScreen) 42 else 56

            // Applies one height, text size and padding to each action button, creating layout
            // params when the button has none.
            fun resizeButton(
                button: Button,
                widthDp: Int,
                weight: Float,
                marginEndDp: Int
            ) {
                val lp =
                    (button.layoutParams as? LinearLayout.LayoutParams)
                        ?: LinearLayout.LayoutParams(dp(widthDp), dp(actionButtonHeightDp))

                lp.height = dp(actionButtonHeightDp)
                // With a positive weight the width is 0 so LinearLayout splits the free space by
                // weight; otherwise the fixed dp width applies.
                lp.width = if (weight > 0f) 0 else dp(widthDp)
                lp.weight = weight
                lp.marginEnd = dp(marginEndDp)
                button.layoutParams = lp
                button.textSize = if (smallScreen) 12f else 15f
                button.setPadding(
                    dp(if (smallScreen) 7 else 12),
                    0,
                    dp(if (smallScreen) 7 else 12),
                    0
                )
            }

            // No celular em pé os botões dividem a linha por peso.
            val playWeight = if (deviceMobileByResolution) 1.15f else 0f
            // In portrait phone layout play, trailer and download get weights 1.15, 0.95 and 1.05;
            // elsewhere all weights are 0 and fixed widths are used.
            val trailerWeight = if (deviceMobileByResolution) 0.95f else 0f

            val btnSeriesDownload = findViewByIdOrNull<Button?>(R.id.btnSeriesDownload)

            resizeButton(
                button = btnSeriesPlay,
                widthDp = if (smallScreen) 132 else 178,
                weight = playWeight,
                marginEndDp = if (smallScreen) 6 else 12
            )

            resizeButton(
                button = btnSeriesTrailer,
                widthDp = if (smallScreen) 108 else 148,
                weight = trailerWeight,
                marginEndDp = if (smallScreen) 6 else 12
            )

            btnSeriesDownload?.let {
                resizeButton(
                    button = it,
                    widthDp = if (smallScreen) 126 else 166,
                    weight = if (deviceMobileByResolution) 1.05f else 0f,
                    marginEndDp = if (smallScreen) 6 else 12
                )
            }

            (btnFavHeartSerie.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width = dp(actionWidth)
                it.height = dp(actionButtonHeightDp)
                it.weight = 0f
                btnFavHeartSerie.layoutParams = it
            }

            (txtSerieOverview.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = dp(if (compactScreen) 7 else if (smallScreen) 11 else 20)
                txtSerieOverview.layoutParams = it
            }

            findViewByIdOrNull<TextView?>(R.id.txtSeasonLabel)?.apply {
                textSize = if (smallScreen) 14f else 17f
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.topMargin = dp(if (compactScreen) 6 else if (smallScreen) 10 else 18)
                    layoutParams = it
                }
            }

            seasonScroll.layoutParams?.let {
                it.height = dp(if (compactScreen) 38 else if (smallScreen) 44 else 50)
                seasonScroll.layoutParams = it
            }

            (seasonScroll.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = dp(if (smallScreen) 3 else 6)
                seasonScroll.layoutParams = it
            }

            findViewByIdOrNull<TextView?>(R.id.txtEpisodesLabel)?.apply {
                textSize = if (smallScreen) 14f else 17f
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.topMargin = dp(if (compactScreen) 4 else if (smallScreen) 6 else 10)
                    layoutParams = it
                }
            }

            episodesRecycler.layoutParams?.let {
                // The row height steps from 116 to 132 to 154 dp across compact, small and full
                // screens.
                it.height = dp(if (compactScreen) 116 else if (smallScreen) 132 else 154)

                if (it is ViewGroup.MarginLayoutParams) {
                    it.topMargin = dp(if (smallScreen) 4 else 7)
                }

                episodesRecycler.layoutParams = it
            }

            episodesRecycler.setPadding(
                dp(4),
                dp(3),
                dp(if (smallScreen) 10 else 18),
                dp(4)
            )

            // With clipping off, cards may draw into the padding around the list.
            episodesRecycler.clipChildren = false
            episodesRecycler.clipToPadding = false
        } catch (_: Exception) {
        }
    }

    /**
     * Does nothing when the layout has no back button.
     */
    private fun setupMobileDetailsBackButton() {
        val btnDetailsBack = this.btnDetailsBack ?: return

        btnDetailsBack.visibility = View.VISIBLE
        btnDetailsBack.isFocusable = true
        btnDetailsBack.isFocusableInTouchMode = false

        try {
            btnDetailsBack.setBackgroundResource(R.drawable.btn_fav_heart_bg)
        } catch (_: Exception) {
        }

        btnDetailsBack.setOnClickListener {
            // Returns to the catalog section, category and list position the screen was opened
            // from.
            NavigationHomeHelper.goCatalog(
                this@SeriesDetailsActivity,
                returnHomeSection,
                categoryRecebida,
                returnSeriesPosition
            )
        }

        // The listener returns true for every event, so default touch handling never runs; focus
        // is taken on ACTION_DOWN and the click fires on ACTION_UP.
        btnDetailsBack.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    view.requestFocus()
                }

                android.view.MotionEvent.ACTION_UP -> {
                    view.performClick()
                }
            }

            true
        }
    }

    private fun applySeriesTitleLogo(url: String) {
        try {
            imgSerieTitleLogo.visibility = ImageView.GONE
            txtSerieTitle.visibility = TextView.VISIBLE
        } catch (_: Exception) {
        }
    }

    /**
     * Joins year, the fixed Séries label and genre with bullets, dropping blanks and duplicates. A
     * first_air_date of 2019-05-10 with genre Drama / Crime gives 2019  •  Séries  •  Drama /
     * Crime; with no usable year or genre the line is just Séries.
     */
    private fun updateSeriesMetaLine(releaseOrYear: String, rating: Double) {
        // Only the first four characters are used, and only when there are four; otherwise the
        // intent year is tried the same way.
        val year = releaseOrYear.trim().take(4).takeIf { it.length == 4 }
            ?: intentYear.trim().take(4).takeIf { it.length == 4 }
            ?: ""

        // The TMDb genre wins; otherwise the category is used unless it is a generic series label.
        val genre = resolvedSeriesGenre.trim().ifBlank {
            categoryRecebida.trim()
                .takeUnless {
                    it.equals("series", ignoreCase = true) ||
                        it.equals("série", ignoreCase = true) ||
                        it.equals("séries", ignoreCase = true)
                }
                ?: ""
        }

        val formatoMeta = listOf(
            year,
            "Séries",
            genre
        )
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("  •  ")

        txtSerieMetaLine.text = formatoMeta
    }

    /**
     * Two phases: a cached record from the repository, looked up by TMDb id, then name, then
     * series id, is applied at once on the main thread; a background refresh then always runs and
     * overwrites it.
     */
    private fun buscarTMDBDetalhesEBackdrop(nomeOriginal: String) {
        val cached = try {
            when {
                tmdbSeriesId > 0 -> repo.getSeriesTmdbDetails(tmdbSeriesId.toString())
                else -> null
            } ?: repo.getSeriesTmdbDetails(serieName)
            ?: if (seriesIdRecebido.isNotBlank()) repo.getSeriesTmdbDetails(seriesIdRecebido) else null
        } catch (e: Exception) { null }
        if (cached != null) {
            // Taking the cached TMDb id lets the refresh skip the search request.
            if ((cached.tmdbId ?: 0) > 0) tmdbSeriesId = cached.tmdbId!!
            aplicarSerieMetaTmdb(cached.overview, cached.backdropUrl, cached.logoUrl, cached.rating.toDouble(), cached.releaseDate, "")
        }

        loadingMeta.visibility = View.VISIBLE
        thread {
            try {
                val nomeLimpo = limparNomeSerie(nomeOriginal)
                var sinopse = ""; var backdropPath = ""; var voteAvg = 0.0; var originalLang = ""; var releaseDate = ""
                var genreLabel = ""; var trailerUrl = ""
                var targetId = 0

                val matchedS: JSONObject

                // A known id skips the search; the empty object then serves as the search result,
                // so every field fallback below is its literal default.
                if (tmdbSeriesId > 0) {
                    targetId = tmdbSeriesId
                    matchedS = JSONObject()
                } else {
                    val queryEnc = URLEncoder.encode(nomeLimpo, "UTF-8")
                    val searchUrl = "https://api.themoviedb.org/3/search/tv?api_key=${TMDB_KEY}&language=${AppLanguageManager.tmdbLanguage()}&query=$queryEnc"
                    val sResp = http.newCall(Request.Builder().url(searchUrl).build()).execute()
                    if (sResp.isSuccessful) {
                        // Missing or empty results end the thread early.
                        val sResults = JSONObject(sResp.body?.string() ?: "").optJSONArray("results") ?: return@thread
                        if (sResults.length() == 0) return@thread
                        matchedS = escolherSerieTmdbExata(sResults, nomeLimpo) ?: return@thread
                        targetId = matchedS.optInt("id", 0)
                        // The chosen id is kept so later calls go straight to the details request.
                        if (targetId > 0) tmdbSeriesId = targetId
                    } else { sResp.close(); return@thread }
                }

                var detailsS = matchedS
                if (targetId > 0) {
                    // append_to_response=videos puts the video list in the same response for
                    // resolveTmdbSeriesTrailer.
                    val detailsUrl = "https://api.themoviedb.org/3/tv/$targetId?api_key=${TMDB_KEY}&language=${AppLanguageManager.tmdbLanguage()}&append_to_response=videos"
                    val detailsResp = http.newCall(Request.Builder().url(detailsUrl).build()).execute()
                    if (detailsResp.isSuccessful) {
                        // If the details request fails, the search result is used for every field.
                        detailsS = JSONObject(detailsResp.body?.string() ?: "{}")
                    } else detailsResp.close()
                }

                // Each field prefers the details response and falls back to the search result.
                sinopse     = detailsS.optString("overview", matchedS.optString("overview", ""))
                backdropPath= detailsS.optString("backdrop_path", matchedS.optString("backdrop_path", ""))
                voteAvg     = detailsS.optDouble("vote_average", matchedS.optDouble("vote_average", 0.0))
                originalLang= detailsS.optString("original_language", matchedS.optString("original_language", ""))
                releaseDate = detailsS.optString("first_air_date", matchedS.optString("first_air_date", ""))
                run {
                    val genres = detailsS.optJSONArray("genres")
                    genreLabel = buildString {
                        // At most the first two genre names, joined with a slash.
                        if (genres != null) for (gi in 0 until minOf(genres.length(), 2)) {
                            val name = genres.optJSONObject(gi)?.optString("name", "")?.trim().orEmpty()
                            if (name.isNotBlank()) { if (isNotEmpty()) append(" / "); append(name) }
                        }
                    }
                }
                trailerUrl = resolveTmdbSeriesTrailer(detailsS)

                // Obter logo TMDB via endpoint /images com include_image_language
                val logoUrl = fetchTmdbLogoUrl("tv", targetId)

                // The backdrop path is turned into a 1280-wide image URL, empty when TMDb has
                // none.
                val backdropFull = if (backdropPath.isNotBlank()) "https://image.tmdb.org/t/p/w1280$backdropPath" else ""
                handler.post {
                    try {
                        aplicarSerieMetaTmdb(sinopse, backdropFull, logoUrl, voteAvg, releaseDate, originalLang, genreLabel, trailerUrl)
                        // Saved under the name, the series id and the TMDb id, the three keys the
                        // cached lookup at the top tries.
                        repo.saveSeriesTmdbDetails(serieName, sinopse, releaseDate, voteAvg.toFloat(), targetId, logoUrl, backdropFull)
                        if (seriesIdRecebido.isNotBlank()) repo.saveSeriesTmdbDetails(seriesIdRecebido, sinopse, releaseDate, voteAvg.toFloat(), targetId, logoUrl, backdropFull)
                        if (targetId > 0) repo.saveSeriesTmdbDetails(targetId.toString(), sinopse, releaseDate, voteAvg.toFloat(), targetId, logoUrl, backdropFull)
                    } catch (e: Exception) {}
                    loadingMeta.visibility = View.GONE
                }
            } catch (e: Exception) {
                handler.post { loadingMeta.visibility = View.GONE }
            }
        }
    }

    /**
     * Returns the highest-scoring named result, the earlier one on ties, and stops at the first
     * perfect 100. The best score starts at -1, so the first named result is returned even when
     * every score is 0; null comes back only when no result has a name.
     */
    private fun escolherSerieTmdbExata(arr: JSONArray, nomeLimpo: String): JSONObject? {
        val alvo = chaveTmdbSerie(nomeLimpo)
        var melhor: JSONObject? = null
        var melhorScore = -1
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val tmdbNome = item.optString("name").ifBlank { item.optString("original_name") }.trim()
            if (tmdbNome.isBlank()) continue
            val score = scoreSerieTmdb(alvo, chaveTmdbSerie(tmdbNome))
            if (score > melhorScore) {
                melhorScore = score; melhor = item
            }
            if (melhorScore >= 100) break
        }
        return melhor
    }

    /**
     * Lowercases, strips accents, removes articles, the words serie, series and temporada and the
     * quality tags, turns other symbols into spaces and collapses them. The Office HD becomes
     * office.
     */
    private fun chaveTmdbSerie(texto: String): String {
        return Normalizer.normalize(texto.trim().lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace(
                Regex("\\b(the|a|an|o|a|os|as|serie|series|temporada|dublado|legendado|hd|fhd|uhd|4k)\\b"),
                " "
            )
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Percentage of target words found in the candidate, plus 12 when one key is a prefix of the
     * other, minus 18 for each candidate word not shared, clamped to 0..100. Target dark against
     * candidate dark matter: 100 + 12 − 18 = 94.
     */
    private fun scoreSerieTmdb(alvo: String, candidato: String): Int {
        if (alvo.isBlank() || candidato.isBlank()) return 0
        if (alvo == candidato) return 100

        val palavrasAlvo = alvo.split(" ").filter { it.isNotBlank() }
        val palavrasCandidato = candidato.split(" ").filter { it.isNotBlank() }
        if (palavrasAlvo.isEmpty() || palavrasCandidato.isEmpty()) return 0

        val comuns = palavrasAlvo.count { palavra -> palavrasCandidato.any { it == palavra } }
        val proporcao = comuns * 100 / palavrasAlvo.size.coerceAtLeast(1)
        val inicioBonus = if (candidato.startsWith(alvo) || alvo.startsWith(candidato)) 12 else 0
        val penalidadeExtra = (palavrasCandidato.size - comuns).coerceAtLeast(0) * 18
        return (proporcao + inicioBonus - penalidadeExtra).coerceIn(0, 100)
    }

    /**
     * A blank overview, genre or trailer leaves the current value in place; the stars and meta
     * line are always refreshed, and a 0 rating falls back to the intent rating.
     */
    private fun aplicarSerieMetaTmdb(
        overview: String, backdropUrl: String, logoUrl: String, voteAvg: Double,
        releaseDate: String, originalLang: String,
        genreLabel: String = "", trailerUrl: String = ""
    ) {
        if (overview.isNotBlank()) aplicarSinopseSerieCompacta(overview)
        if (genreLabel.isNotBlank()) resolvedSeriesGenre = genreLabel
        if (trailerUrl.isNotBlank()) resolvedTrailerUrl = trailerUrl
        updateSeriesPosterStars(voteAvg)
        updateSeriesMetaLine(releaseDate, voteAvg)
        // A known original language clears and hides the audio label.
        if (originalLang.isNotBlank()) { txtAudio.text = ""; txtAudio.visibility = View.GONE }
        // Salvar logo TMDB
        if (logoUrl.isNotBlank()) {
            try {
                repo.saveSeriesLogoTmdb(serieName, logoUrl)
                if (seriesIdRecebido.isNotBlank()) repo.saveSeriesLogoTmdb(seriesIdRecebido, logoUrl)
            } catch (_: Exception) {}
        }
    }

    // Busca o logo do TMDB via /images
    private fun fetchTmdbLogoUrl(mediaType: String, tmdbId: Int): String {
        // Asks /images for logos in the app's image languages and picks the first tagged pt, else
        // en, else untagged, else the first logo of any language, at width 500. An id of 0 or
        // less, an HTTP error or any exception gives an empty string.
        if (tmdbId <= 0) return ""
        return try {
            val url = "https://api.themoviedb.org/3/$mediaType/$tmdbId/images" +
                "?api_key=${TMDB_KEY}&include_image_language=${AppLanguageManager.tmdbImageLanguages()}"
            val resp = http.newCall(Request.Builder().url(url).build()).execute()
            if (!resp.isSuccessful) { resp.close(); return "" }
            val body = JSONObject(resp.body?.string() ?: "{}")
            val logos = body.optJSONArray("logos") ?: return ""
            var best = ""
            for (lang in listOf("pt", "en", "")) {
                for (i in 0 until logos.length()) {
                    val logo = logos.optJSONObject(i) ?: continue
                    val iso  = logo.optString("iso_639_1", "")
                    val path = logo.optString("file_path", "")
                    if (path.isBlank()) continue
                    // In the last pass lang is blank, so only logos without a language tag match.
                    if (iso == lang || (lang.isBlank() && iso.isBlank())) {
                        best = path; break
                    }
                }
                if (best.isNotBlank()) break
            }
            if (best.isBlank() && logos.length() > 0)
                best = logos.optJSONObject(0)?.optString("file_path", "") ?: ""
            if (best.isNotBlank()) "https://image.tmdb.org/t/p/w500$best" else ""
        } catch (_: Exception) { "" }
    }

    /**
     * A favorite shows a filled heart in the accent color, otherwise a white outline; a repository
     * error counts as not favorite.
     */
    private fun atualizarBotaoFavoritoSerie() {
        val isFav = try { repo.isFavorite("series", serieName) } catch (_: Exception) { false }
        try {
            btnFavHeartSerie.setImageResource(
                if (isFav) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline
            )
            btnFavHeartSerie.imageTintList = ColorStateList.valueOf(
                if (isFav) AppAccentManager.getAccentColor(this) else 0xFFFFFFFF.toInt()
            )
        } catch (_: Exception) {}
    }

    /**
     * Strips accents, lowercases and hashes the name, so Série and serie share one key; the hash
     * may be negative, giving a key with a minus sign.
     */
    private fun serieKey(): String {
        val norm = java.text.Normalizer.normalize(serieName.trim(), java.text.Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        return norm.lowercase().hashCode().toString()
    }

    private fun keyLastSeason() = "series_last_season_${serieKey()}"

    /**
     * Key of the last played URL across seasons; it applies to a season only when keyLastSeasonNum
     * holds the same season.
     */
    private fun keyLastUrl() = "series_last_url_${serieKey()}"

    // --------------------------------------------------------------------
    // KEYS (SharedPreferences)
    // --------------------------------------------------------------------
    private fun keyLastSeasonNum() = "series_last_seasonnum_${serieKey()}"

    /**
     * Per-season variant of the last URL key; season 2 adds the suffix _s2.
     */
    private fun keyLastUrlPerSeason(seasonNum: Int) = "series_last_url_${serieKey()}_s$seasonNum"

    /**
     * Written on every season selection, so reopening the screen restores the last chosen season.
     */
    private fun salvarUltimaSeasonCache(seasonNum: Int) {
        prefs.edit().putInt(keyLastSeason(), seasonNum).apply()
    }

    /**
     * -1 when nothing has been stored.
     */
    private fun carregarUltimaSeasonCache(): Int =
        safePrefInt(keyLastSeason(), -1)

    // --------------------------------------------------------------------
    // NORMALIZAÇÃO
    // --------------------------------------------------------------------
    private fun limparNomeSerie(nome: String): String {
        // Cleans a catalog name for TMDb search: accents, years in parentheses and any four-digit
        // run, bracketed and parenthesized text, and the tags l, dublado, legendado, hd, fhd, uhd
        // and 4k are removed. Dark (2017) [L] Dublado becomes dark; a title made only of four
        // digits becomes empty.
        val lower = nome.lowercase(java.util.Locale.ROOT)
        val normalized = Normalizer.normalize(lower, Normalizer.Form.NFD)
        val semAcento = normalized.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")

        return semAcento
            .replace(Regex("\\(\\d{4}\\)"), "")
            .replace(Regex("\\d{4}"), "")
            .replace(Regex("\\[[^]]*]"), "")
            .replace(Regex("\\([^)]*\\)"), "")
            .replace(Regex("\\b(l|dublado|legendado|hd|fhd|uhd|4k)\\b"), "")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun normalizeSerieNameLocal(s: String): String {
        return s.trim()
            .replace(Regex("\\[.*?]"), " ")
            .replace(Regex("\\(.*?\\)"), " ")
            .let { text -> Normalizer.normalize(text, Normalizer.Form.NFD) }
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(java.util.Locale.ROOT)
            .replace(Regex("[^a-z0-9\\- ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun getSessionKey(): String {
        val tmp = prefsIptv.getString("bot_session_key", "")?.trim().orEmpty()
        if (tmp.isNotBlank()) return tmp
        return prefsIptv.getString("session_key", "")?.trim().orEmpty()
    }

    private fun httpGetJsonObject(url: String): JSONObject? {
        return try {
            val req = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "IPTV/AndroidTV")
                .header("Accept", "application/json")
                .header("Connection", "Keep-Alive")
                .build()
            apiClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                JSONObject(body.string())
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun httpGetWithRetry(url: String, tries: Int = 2): JSONObject? {
        repeat(tries) {
            try {
                try {
                    httpGetJsonObject(url)?.let { return it }
                } catch (_: Exception) {
                }
                Thread.sleep(120)
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * Returns the body text, or null on an HTTP error, a missing body, a declared length over 4
     * MiB, or any exception. A body of unknown length reports -1 and passes the size check; use
     * closes the response.
     */
    private fun httpGetText(url: String): String? {
        return try {
            val req = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "IPTV/AndroidTV")
                .header("Accept", "application/json")
                .header("Connection", "Keep-Alive")
                .build()
            apiClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                if (body.contentLength() > 4_194_304) return null
                body.string()
            }
        } catch (_: Exception) {
            null
        }
    }

    // --------------------------------------------------------------------
    // EPISÓDIOS - APENAS XTREAM API DA SÉRIE ESPECÍFICA
    // --------------------------------------------------------------------
    private fun fetchEpisodesFromXtreamSelectedSerie(): List<EpisodeItem> {
        // Builds the episode list from the shared series info text; an empty list comes back when
        // credentials or the series id are missing, the text is unavailable, or parsing fails.
        return try {
            val host0 = prefsIptv.getString("host", "")?.trim().orEmpty().trimEnd('/')
            val user = prefsIptv.getString("user", "")?.trim().orEmpty()
            val pass = prefsIptv.getString("pass", "")?.trim().orEmpty()

            if (host0.isBlank() || user.isBlank() || pass.isBlank()) {
                return emptyList()
            }

            // The intent's series id is preferred; otherwise the repository looks one up by name.
            val sid = if (seriesIdRecebido.isNotBlank()) {
                seriesIdRecebido
            } else {
                repo.getSeriesIdLocal(serieName)
            }

            if (sid.isNullOrBlank()) {
                return emptyList()
            }
            
            // Buscar episodes diretamente do Xtream API
            val json = obterSeriesInfoXtreamTexto() ?: return emptyList()
            
            val obj = JSONObject(json)
            
            // Pegar info da série (rating, cover, etc)
            try {
                val info = obj.optJSONObject("info")
                if (info != null) {
                    // The rating is read as text; a non-numeric or zero value leaves the stars
                    // unchanged.
                    val rating = (info.optString("rating", "0")).toFloatOrNull() ?: 0f
                    if (rating > 0) {
                        handler.post { updateSeriesPosterStars(rating.toDouble()) }
                    }
                    
                    // A non-blank cover replaces the poster, once the screen is still alive when
                    // the post runs.
                    val cover = info.optString("cover", "")
                    if (cover.isNotBlank()) {
                        handler.post {
                            if (isFinishing || isDestroyed) return@post
                            Glide.with(this)
                                .load(cover)
                                .apply(posterOptions)
                                .override(dp(600), dp(900))
                                .into(imgSeriePoster)
                        }
                    }
                }
            } catch (_: Exception) {}
            
            // Episodes are grouped in an object whose keys are season numbers.
            val episodesObj = obj.optJSONObject("episodes") ?: return emptyList()
            
            val out = ArrayList<EpisodeItem>(512)
            val seasonKeys = episodesObj.keys()
            
            while (seasonKeys.hasNext()) {
                val seasonKey = seasonKeys.next()
                val episodeArray = episodesObj.optJSONArray(seasonKey) ?: continue
                
                for (i in 0 until episodeArray.length()) {
                    val epObj = episodeArray.optJSONObject(i) ?: continue
                    
                    val streamId = epObj.optString("id", "")
                    val episodeNumStr = epObj.optString("episode_num", "")
                    // The season comes from the episode's own field, then from the map key, else
                    // 0; under key 2, an episode without a season field is season 2.
                    val season = epObj.optString("season", seasonKey).toIntOrNull()
                        ?: seasonKey.toIntOrNull()
                        ?: 0
                    val episode = episodeNumStr.toIntOrNull() ?: 0
                    
                    // Episodes without an id or number, or with a season or episode that is not
                    // positive, are skipped.
                    if (streamId.isNotBlank() && episodeNumStr.isNotBlank() && season > 0 && episode > 0) {
                        // The container extension defaults to mp4 and becomes the stream URL's
                        // file extension.
                        val ext = epObj.optString("container_extension", "mp4")
                        val streamUrl = XtreamUrlBuilder.stream(host0, user, pass, "series", streamId, ext)
                        
                        // Every episode carries the series poster as its image.
                        out.add(EpisodeItem(season, episode, streamUrl, posterRecebido))
                    }
                }
            }
            
            // Sorted by season, then episode, whatever order the seasons arrived in.
            out.sortedWith(
                compareBy<EpisodeItem>({ it.season }, { it.episode })
            )
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Single entry point for the seasons, the download dialog and the refresh on resume; the
     * local-first order lives in the cache tiers of obterSeriesInfoXtreamTexto.
     */
    private fun resolveEpisodesPreferLocalThenApi(): List<EpisodeItem> {
        return fetchEpisodesFromXtreamSelectedSerie()
    }

    // --------------------------------------------------------------------
    // SEASONS LOAD
    // --------------------------------------------------------------------
    private fun carregarSeasons() {
        // Fetches the episodes off the main thread, keeps them in lastEpisodesCache for every
        // later season switch, then builds one button per distinct positive season in ascending
        // order.
        thread {
            val list = resolveEpisodesPreferLocalThenApi()
            lastEpisodesCache = list

            handler.post { updateSeriesInfoChips(list.size) }

            val seasons = list
                .asSequence()
                .map { it.season }
                .filter { it > 0 }
                .toSet()
                .toList()
                .sorted()

            handler.post {
                if (isFinishing || isDestroyed) return@post

                seasonsList.clear()
                seasonContainer.removeAllViews()
                seasonsList.addAll(seasons)

                seasonsList.forEach { seasonNum ->
                    val btn = Button(this)
                    // Labels are padded to two digits: season 3 reads T03 and season 12 reads T12.
                    btn.text = "T" + seasonNum.toString().padStart(2, '0')

                    btn.background = getDrawable(R.drawable.season_selector)
                    btn.tag = "accentFocus"
                    btn.isAllCaps = false
                    btn.setTextColor(Color.WHITE)
                    btn.setPadding(dp(16), dp(5), dp(16), dp(5))
                    btn.textSize = 13f

                    val params = LinearLayout.LayoutParams(
                        dp(82),
                        dp(42)
                    )

                    params.marginEnd = dp(12)
                    btn.layoutParams = params

                    btn.isFocusable = true
                    btn.isFocusableInTouchMode = false

                    btn.setOnFocusChangeListener { view, hasFocus ->
                        if (hasFocus) {
                            lastSelectedSeasonBtn = view
                        }
                        // The current season stays highlighted after focus leaves its button,
                        // because selected also holds while seasonNum equals ultimaSeason.
                        view.isSelected = hasFocus || (seasonNum == ultimaSeason)
                    }

                    btn.setOnClickListener {
                        lastSelectedSeasonBtn = btn
                        selecionarSeasonUI(seasonNum, focusEpisodes = true)
                    }

                    // Only key-down presses of D-pad center or Enter select the season; other keys
                    // fall through to default handling.
                    btn.setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            lastSelectedSeasonBtn = btn
                            selecionarSeasonUI(seasonNum, focusEpisodes = true)
                            return@setOnKeyListener true
                        }
                        false
                    }

                    seasonContainer.addView(btn)
                    AppAccentManager.applyToView(btn)
                }

                // Selection order: the season of the last played URL, then the last selected
                // season, then the first season.
                var seasonToSelect = safePrefInt(keyLastSeasonNum(), -1)

                if (seasonToSelect <= 0 || !seasonsList.contains(seasonToSelect)) {
                    seasonToSelect = carregarUltimaSeasonCache()
                }
                if (seasonToSelect <= 0 || !seasonsList.contains(seasonToSelect)) {
                    seasonToSelect = seasonsList.firstOrNull() ?: -1
                }

                // Either branch marks initial focus as done, so the delayed fallback from onCreate
                // does nothing.
                if (seasonToSelect > 0) {
                    selecionarSeasonUI(seasonToSelect, focusEpisodes = true)
                    didInitialFocus = true
                } else {
                    btnFavHeartSerie.requestFocus()
                    didInitialFocus = true
                }
            }
        }
    }

    /**
     * Clears every button's selected state, marks the matching one, records the season in memory
     * and prefs, then queues the async episode load; the adapter shows the previous season until
     * that load posts.
     */
    private fun selecionarSeasonUI(season: Int, focusEpisodes: Boolean) {
        for (idx in 0 until seasonContainer.childCount) {
            val child = seasonContainer.getChildAt(idx)
            child.isSelected = false
        }

        // Before the buttons exist no match is found, but the season is still recorded and loaded.
        findSeasonBtn(season)?.isSelected = true

        ultimaSeason = season
        salvarUltimaSeasonCache(season)

        carregarEpisodiosHorizontal(season, requestFocusAfterBuild = focusEpisodes)
    }

    /**
     * Resolve a melhor posição de foco a partir da lista pronta (modelos), sem repetir heurísticas.
     * Ordem: último episódio tocado na temporada → último tocado global (mesma temporada) → primeiro não assistido.
     */
    private fun resolveFocusIndexFromModels(
        season: Int,
        models: List<SeriesEpisodeCardModel>
    ): Int {
        // Uses the precomputed watched flag, which also covers episodes at 97 percent or more; a
        // remembered URL whose episode is watched is skipped.
        if (models.isEmpty()) return 0

        val lastUrlSeason = safePrefString(keyLastUrlPerSeason(season))
        val lastUrlGlobal = safePrefString(keyLastUrl())
        val lastSeasonGlobal = safePrefInt(keyLastSeasonNum(), -1)

        fun watchedModel(model: SeriesEpisodeCardModel): Boolean = model.watched

        // Stored URLs are compared with the montarUrlFinal form of each episode, the same form
        // abrirPlayer sends in the playlist.
        if (lastUrlSeason.isNotBlank()) {
            val idx = models.indexOfFirst { model ->
                montarUrlFinal(model.item.url) == lastUrlSeason &&
                    !watchedModel(model)
            }
            if (idx >= 0) return idx
        }

        if (lastUrlGlobal.isNotBlank() && lastSeasonGlobal == season) {
            val idx = models.indexOfFirst { model ->
                montarUrlFinal(model.item.url) == lastUrlGlobal &&
                    !watchedModel(model)
            }
            if (idx >= 0) return idx
        }
        // When every episode is watched, the first position is returned.
        return models.indexOfFirst { !it.watched }.takeIf { it >= 0 } ?: 0
    }

    /**
     * Same order as resolveFocusIndexFromModels, but watched state is computed per episode through
     * isEpisodeWatched, which may query the repository once per episode.
     */
    private fun resolveFocusIndexBest(season: Int, list: List<EpisodeItem>): Int {
        if (list.isEmpty()) return 0

        val lastUrlSeason = safePrefString(keyLastUrlPerSeason(season))
        val lastUrlGlobal = safePrefString(keyLastUrl())
        val lastSeasonGlobal = safePrefInt(keyLastSeasonNum(), -1)

        if (lastUrlSeason.isNotBlank()) {
            val idx = list.indexOfFirst {
                montarUrlFinal(it.url) == lastUrlSeason && !isEpisodeWatched(it)
            }
            if (idx >= 0) return idx
        }

        if (lastUrlGlobal.isNotBlank() && lastSeasonGlobal == season) {
            val idx = list.indexOfFirst {
                montarUrlFinal(it.url) == lastUrlGlobal && !isEpisodeWatched(it)
            }
            if (idx >= 0) return idx
        }

        return list.indexOfFirst { !isEpisodeWatched(it) }
            .takeIf { it >= 0 }
            ?: 0
    }

    /**
     * Selecting the cached season here queues the load from lastEpisodesCache, which is empty
     * until carregarSeasons fills it; the list then shows no cards until a later load.
     */
    private fun tryInitialFocusContinuar() {
        if (didInitialFocus) return

        val lastSeason = carregarUltimaSeasonCache()

        if (lastSeason <= 0) {
            btnFavHeartSerie.requestFocus()
            didInitialFocus = true
            return
        }

        // já renderiza UI naquela temporada e tenta focar no último assistido
        selecionarSeasonUI(lastSeason, focusEpisodes = true)

        didInitialFocus = true
    }

    /**
     * Matches by substring of the padded number; buttons are added in ascending order, so with T01
     * and T101 present, season 1 finds T01 first.
     */
    private fun findSeasonBtn(season: Int): View? {
        for (i in 0 until seasonContainer.childCount) {
            val child = seasonContainer.getChildAt(i)
            if (child is Button) {
                val t = child.text?.toString().orEmpty()
                if (t.contains(season.toString().padStart(2, '0'))) return child
            }
        }
        return null
    }

    /**
     * If the key holds another type, getString throws ClassCastException and the raw value's text
     * is used instead; any other exception propagates through getOrThrow.
     */
    private fun safePrefString(key: String, fallback: String = ""): String {
        return runCatching {
            prefs.getString(key, fallback) ?: fallback
        }.recoverCatching { e ->
            if (e !is ClassCastException) throw e
            prefs.all[key]?.toString() ?: fallback
        }.getOrThrow()
    }

    /**
     * A value stored under another type is converted: a Long or Double is truncated to Int and a
     * String such as 3 parses to 3, while unparsable text gives the fallback.
     */
    private fun safePrefInt(key: String, fallback: Int = -1): Int {
        return runCatching {
            prefs.getInt(key, fallback)
        }.recoverCatching { e ->
            if (e !is ClassCastException) throw e
            when (val value = prefs.all[key]) {
                is Int -> value
                is Long -> value.toInt()
                is Float -> value.toInt()
                is Double -> value.toInt()
                is Number -> value.toInt()
                is String -> value.toIntOrNull() ?: fallback
                else -> fallback
            }
        }.getOrThrow()
    }

    /**
     * Values of other types count as true for a nonzero number or the text true or 1.
     */
    private fun safePrefBoolean(key: String): Boolean {
        return runCatching {
            prefs.getBoolean(key, false)
        }.recoverCatching { e ->
            if (e !is ClassCastException) throw e
            when (val value = prefs.all[key]) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true) || value == "1"
                else -> false
            }
        }.getOrThrow()
    }

    /**
     * Never returns a negative value; a negative or unparsable stored value becomes 0.
     */
    private fun safePrefLong(key: String): Long {
        return runCatching {
            prefs.getLong(key, 0L).coerceAtLeast(0L)
        }.recoverCatching { e ->
            if (e !is ClassCastException) throw e
            when (val value = prefs.all[key]) {
                is Number -> value.toLong().coerceAtLeast(0L)
                is String -> value.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                else -> 0L
            }
        }.getOrThrow()
    }

    /**
     * Both the raw and the host-rewritten URL are returned when they differ, so progress saved
     * under either form is found.
     */
    private fun episodeUrls(ep: EpisodeItem): List<String> =
        buildList {
            add(ep.url.trim())
            add(montarUrlFinal(ep.url).trim())
        }.filter { it.isNotBlank() }.distinct()

    /**
     * With a batch set of season:episode keys no per-episode repository call is made; the keys
     * must use that colon form to match. Without a set, the done flag is checked first and the
     * repository is asked only when no URL is marked.
     */
    private fun isEpisodeWatched(ep: EpisodeItem, watchedKeys: Set<String>? = null): Boolean {
        val key = "${ep.season}:${ep.episode}"
        val urlDone = episodeUrls(ep).any { safePrefBoolean("series_done_$it") }
        if (watchedKeys != null) {
            return key in watchedKeys || urlDone
        }
        return urlDone || try {
            repo.isEpisodeWatched(serieName.trim(), ep.season, ep.episode)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Percent is the largest saved position over the largest duration. Positions 2,700,000 over
     * 2,800,000 give 96; 2,730,000 gives 97, which counts as 100.
     */
    private fun getEpisodePercent(
        ep: EpisodeItem,
        watchedKeys: Set<String>? = null,
        continuePositions: Map<String, Long>? = null
    ): Int {
        return try {
            if (isEpisodeWatched(ep, watchedKeys)) return 100

            val urls = episodeUrls(ep)
            if (urls.isEmpty()) return 0
            var best = 0L
            var dur = 0L

            for (url in urls) {
                val pos = safePrefLong("series_pos_$url")
                val roomPos = continuePositions?.get(url)
                    ?: try {
                        repo.getContinueWatchingPosition("series", url)
                    } catch (_: Exception) {
                        0L
                    }
                val duration = safePrefLong("series_dur_$url")

                // Takes the largest position across both URL forms and both stores, prefs and
                // repository.
                best = maxOf(best, pos, roomPos)
                dur = maxOf(dur, duration)
            }

            // Without a positive duration and position the result is 0, even when a position alone
            // exists.
            if (dur > 0 && best > 0) {
                val percent = ((best * 100.0) / dur).toInt().coerceIn(0, 100)

                // Near the end counts as fully watched
                if (percent >= 97) 100 else percent
            } else 0
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Card clicks pass the adapter position straight to abrirPlayer, which indexes the same
     * ordered season list.
     */
    private fun setupEpisodesRecycler() {
        episodeAdapter = SeriesEpisodeCardAdapter { pos, _ -> abrirPlayer(pos) }

        episodesRecycler.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.HORIZONTAL,
            false
        ).apply {
            initialPrefetchItemCount = 6
        }

        episodesRecycler.adapter = episodeAdapter
        episodesRecycler.setHasFixedSize(true)
        episodesRecycler.itemAnimator = null
        episodesRecycler.isNestedScrollingEnabled = false

        // View type 0 keeps up to 18 recycled views, and 8 views are cached off-screen.
        episodesRecycler.recycledViewPool.setMaxRecycledViews(0, 18)
        episodesRecycler.setItemViewCacheSize(8)
        episodesRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * Each request takes a new generation before it is queued, so a quick second season choice
     * invalidates the first. A screen that is closing or a shut-down executor skips the load.
     */
    private fun carregarEpisodiosHorizontal(season: Int, requestFocusAfterBuild: Boolean) {
        if (isFinishing || isDestroyed || episodesExecutor.isShutdown) return
        val generation = episodesLoadGeneration.incrementAndGet()
        try {
            episodesExecutor.execute {
                carregarEpisodiosHorizontalLoad(generation, season, requestFocusAfterBuild)
            }
        } catch (_: RejectedExecutionException) {
            // Executor no longer accepts tasks; the load is skipped.
        }
    }

    /**
     * Builds card models off the main thread and posts them, checking the generation before work
     * starts, after sorting, per episode and again on the main thread.
     */
    private fun carregarEpisodiosHorizontalLoad(gen: Int, season: Int, focarPrimeiro: Boolean) {
        try {
            // A newer load bumps the generation; stale results are dropped.
            if (gen != episodesLoadGeneration.get()) return
            // A season of 0 or less shows every episode in the cache.
            val lista = if (season > 0) {
                lastEpisodesCache.filter { it.season == season }
            } else {
                lastEpisodesCache
            }
            // Keys are season_episode, or u_ plus the query-free URL when either number is
            // missing; putIfAbsent keeps the first copy, so duplicates later in the list are
            // dropped.
            val dedup = LinkedHashMap<String, EpisodeItem>(lista.size.coerceAtLeast(16))
            for (ep in lista) {
                val key = if (ep.season > 0 && ep.episode > 0) {
                    "${ep.season}_${ep.episode}"
                } else {
                    "u_${cleanUrl(ep.url)}"
                }
                dedup.putIfAbsent(key, ep)
            }
            val ordered = dedup.values.sortedWith(
                compareBy<EpisodeItem> { it.season }.thenBy { it.episode }.thenBy { cleanUrl(it.url) }
            )
            if (gen != episodesLoadGeneration.get()) return

            // Watched keys and continue positions are read once for the whole season instead of
            // once per episode.
            val watchedKeys = try {
                repo.getWatchedEpisodeKeys(serieName.trim())
            } catch (_: Exception) {
                emptySet<String>()
            }
            val continuePositions = try {
                repo.getContinueWatchingPositions("series")
            } catch (_: Exception) {
                emptyMap<String, Long>()
            }
            val lastContinueUrl = safePrefString(keyLastUrlPerSeason(season))
            val globalLastUrl = safePrefString(keyLastUrl())
            val globalLastSeason = safePrefInt(keyLastSeasonNum(), -1)
            val models = ArrayList<SeriesEpisodeCardModel>(ordered.size)
            for (ep in ordered) {
                if (gen != episodesLoadGeneration.get()) return
                val watched = isEpisodeWatched(ep, watchedKeys)
                val percent = getEpisodePercent(ep, watchedKeys, continuePositions)
                val epUrlFinal = montarUrlFinal(ep.url)
                // Last played means the season's stored URL, or the global one when its stored
                // season is this one.
                val isLast = (epUrlFinal == lastContinueUrl) ||
                    (epUrlFinal == globalLastUrl && globalLastSeason == season)
                val hasSaved = episodeUrls(ep).any { u ->
                    (continuePositions[u] ?: 0L) > 0L || safePrefLong("series_pos_$u") > 0L
                }
                // A card shows as continue when the episode is unwatched and either partly played,
                // has any saved position, or is the last played.
                val isContinue = !watched && ((percent in 1..99) || hasSaved || isLast)
                models.add(
                    SeriesEpisodeCardModel(
                        ep,
                        watched || percent >= 100,
                        percent,
                        isContinue
                    )
                )
            }
            // Clamped to a valid index, or 0 for an empty list.
            val focusIndex = resolveFocusIndexFromModels(season, models)
                .coerceIn(0, (models.size - 1).coerceAtLeast(0))
            handler.post {
                if (gen != episodesLoadGeneration.get() || isFinishing || isDestroyed) return@post
                // The ordered list is stored together with the models it matches, so positions
                // stay aligned for abrirPlayer.
                currentSeasonEpisodes = ordered
                // The callback runs after the list is applied, so scrolling and focus target the
                // new cards.
                episodeAdapter.submitList(models) {
                    if (gen != episodesLoadGeneration.get()) return@submitList
                    if (models.isEmpty()) {
                        // An empty season sends focus back to its button.
                        lastSelectedSeasonBtn?.requestFocus()
                        return@submitList
                    }
                    val focusPos = focusIndex.coerceIn(0, models.lastIndex)
                    episodesRecycler.scrollToPosition(focusPos)
                    if (focarPrimeiro) {
                        focusEpisodePosition(focusPos)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The series id is preferred; the name is used when the screen was opened without one.
     */
    private fun episodeCacheKey(): String {
        return if (seriesIdRecebido.isBlank()) serieName else seriesIdRecebido
    }

    /**
     * Episode 5 named Pilot gives E05 • Pilot; with no name from TMDb or the item, just E05.
     */
    private fun episodeDisplayTitle(ep: EpisodeItem, tmdbName: String?): String {
        val rawTitle = tmdbName?.trim().orEmpty().ifBlank { ep.title.trim() }
        return if (rawTitle.isNotBlank()) {
            "E${ep.episode.toString().padStart(2, '0')} • $rawTitle"
        } else {
            "E${ep.episode.toString().padStart(2, '0')}"
        }
    }

    /**
     * The holder may not exist until the next layout pass, so the request is retried up to 6
     * times, 60 ms apart.
     */
    private fun focusEpisodePosition(position: Int, attempt: Int = 0) {
        if (position < 0 || episodeAdapter.itemCount <= 0 || isFinishing || isDestroyed) return
        val safePos = position.coerceIn(0, episodeAdapter.itemCount - 1)
        (episodesRecycler.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(safePos, dp(4))
            ?: episodesRecycler.scrollToPosition(safePos)
        episodesRecycler.post {
            val holder = episodesRecycler.findViewHolderForAdapterPosition(safePos)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else if (attempt < 6) {
                episodesRecycler.postDelayed(
                    { focusEpisodePosition(safePos, attempt + 1) },
                    60L
                )
            }
        }
    }

    /**
     * Posted so the child's left edge is measured after layout; the scroll leaves 40 pixels before
     * it and never goes below 0.
     */
    private fun smoothScrollSeasonToChild(v: View) {
        try {
            seasonScroll.post {
                val targetX = (v.left - 40).coerceAtLeast(0)
                seasonScroll.smoothScrollTo(targetX, 0)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The button is disabled while episodes are resolved and re-enabled when the result is posted.
     */
    private fun abrirEscolhaDownloadEpisodio() {
        val btnDownload = findViewByIdOrNull<Button>(R.id.btnSeriesDownload)
        btnDownload?.isEnabled = false

        thread {
            // Reuses the loaded episodes when present; otherwise fetches them on this thread.
            val episodios = if (lastEpisodesCache.isNotEmpty()) lastEpisodesCache else resolveEpisodesPreferLocalThenApi()
            // Candidates need a URL and positive season and episode, keep one entry per query-free
            // URL, and are sorted by season and episode.
            val candidatos = episodios
                .filter { ep -> ep.url.isNotBlank() && ep.season > 0 && ep.episode > 0 }
                .distinctBy { cleanUrl(it.url) }
                .sortedWith(
                    compareBy<EpisodeItem> { it.season }
                        .thenBy { it.episode }
                )

            handler.post {
                btnDownload?.isEnabled = true
                if (candidatos.isEmpty()) {
                    android.widget.Toast.makeText(
                        this,
                        "Nenhum episódio encontrado para baixar",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    return@post
                }

                // Labels use the cached TMDb episode name when present; the label text also
                // becomes the download's episode title.
                val labels = candidatos.map { ep ->
                    val displayTitle = try {
                        repo.getEpisodeTmdbInfo(episodeCacheKey(), ep.season, ep.episode)?.name
                    } catch (_: Exception) {
                        null
                    }
                    episodeDisplayTitle(ep, displayTitle).ifBlank {
                        "T${ep.season.toString().padStart(2, '0')}E${ep.episode.toString().padStart(2, '0')}"
                    }
                }.toTypedArray()

                val dialog = android.app.AlertDialog.Builder(this)
                    .setTitle("Escolher episódio para baixar")
                    .setItems(labels) { parentDialog, which ->
                        parentDialog.dismiss()
                        // Guards against an index outside the candidate list.
                        val ep = candidatos.getOrNull(which) ?: return@setItems
                        val epTitle = labels.getOrNull(which).orEmpty().ifBlank { "Episódio" }
                        val finalUrl = montarUrlFinal(ep.url)
                        val safeSeries = serieName.ifBlank { "Série" }
                        val poster = ep.logo.ifBlank { posterRecebido }
                        // The download gets the host-rewritten URL, the series name or Série, the
                        // episode's image or the series poster, and the resolved backdrop; the
                        // downloads screen opens afterwards.
                        ContentDownloadHelper.startVideoDownload(
                            this,
                            finalUrl,
                            safeSeries,
                            epTitle,
                            "series",
                            poster,
                            resolvedSeriesBackdrop()
                        )
                        startActivity(Intent(this, DownloadsActivity::class.java))
                    }
                    .setNegativeButton("Cancelar", null)
                    .create()
                dialog.show()
            }
        }
    }

    /**
     * Plays the selected season, or the first season when none is selected yet, starting at the
     * episode the focus rules pick.
     */
    private fun abrirPrimeiroOuContinuar() {
        val seasonAlvo = if (ultimaSeason > 0) {
            ultimaSeason
        } else if (seasonsList.isNotEmpty()) {
            seasonsList.first()
        } else {
            -1
        }

        if (seasonAlvo <= 0) return

        // Selecting here sets ultimaSeason right away, which abrirPlayer needs, even though the
        // card list reloads asynchronously.
        if (ultimaSeason != seasonAlvo) {
            selecionarSeasonUI(seasonAlvo, focusEpisodes = false)
        }

        // The shown list is used only when it belongs to the target season; otherwise the season
        // is rebuilt from the cache, deduplicated by season and episode.
        val list = if (currentSeasonEpisodes.isNotEmpty() && currentSeasonEpisodes.all { it.season == seasonAlvo }) {
            currentSeasonEpisodes
        } else {
            lastEpisodesCache.asSequence()
                .filter { it.season == seasonAlvo }
                .distinctBy { "${it.season}:${it.episode}" }
                .sortedWith(compareBy({ it.season }, { it.episode }))
                .toList()
        }

        if (list.isEmpty()) return

        // The adapter's models are used only when their count and season match the list being
        // played.
        val rvVisible = ::episodeAdapter.isInitialized && episodeAdapter.currentList.size == list.size

        val focus = if (rvVisible) {
            if (episodeAdapter.currentList.all { it.item.season == seasonAlvo }) {
                resolveFocusIndexFromModels(seasonAlvo, episodeAdapter.currentList)
            } else {
                resolveFocusIndexBest(seasonAlvo, list)
            }
        } else {
            resolveFocusIndexBest(seasonAlvo, list)
        }.coerceIn(0, list.lastIndex)

        // abrirPlayer rebuilds the same list, so this index refers to the same episode.
        abrirPlayer(focus)
    }

/**
 * Sends the whole season as parallel lists of URLs, titles, season and episode numbers, with the
 * start index, series name, cover and backdrop.
 */
private fun abrirPlayer(pos: Int) {
    val seasonAlvo = ultimaSeason
    if (seasonAlvo <= 0) return

    // Uses the shown season list when it is current, otherwise rebuilds it from the cache.
    val list = if (
        currentSeasonEpisodes.isNotEmpty() &&
        currentSeasonEpisodes.all { it.season == seasonAlvo }
    ) {
        currentSeasonEpisodes
    } else {
        lastEpisodesCache.asSequence()
            .filter { it.season == seasonAlvo }
            .distinctBy { "${it.season}:${it.episode}" }
            .sortedWith(compareBy({ it.season }, { it.episode }))
            .toList()
    }

    if (list.isEmpty()) return

    val playlist = ArrayList<String>(list.size)
    val titles = ArrayList<String>(list.size)
    val seasons = ArrayList<Int>(list.size)
    val episodes = ArrayList<Int>(list.size)

    // Out-of-range positions are clamped to the first or last episode.
    val safePos = pos.coerceIn(0, list.lastIndex)
    val e = list[safePos]

    for (ep in list) {
        playlist.add(montarUrlFinal(ep.url))

        val tmdbName = try {
            repo.getEpisodeTmdbInfo(episodeCacheKey(), ep.season, ep.episode)?.name
        } catch (_: Exception) {
            null
        }

        titles.add(episodeDisplayTitle(ep, tmdbName))
        seasons.add(ep.season)
        episodes.add(ep.episode)
    }

    val i = Intent(this, SeriesPlayerActivity::class.java)

    i.putStringArrayListExtra("playlist", playlist)
    i.putStringArrayListExtra("titles", titles)
    i.putIntegerArrayListExtra("season_numbers", seasons)
    i.putIntegerArrayListExtra("episode_numbers", episodes)

    i.putExtra("index", safePos)

    i.putExtra("serie_name", serieName)
    i.putExtra("serie_cover", posterRecebido)
    i.putExtra("backdrop", resolvedSeriesBackdrop())

    i.putExtra("return_to_series_details", true)

    i.putExtra("season", e.season)
    i.putExtra("episode", e.episode)

    // The season is padded to two digits and the episode to three: season 1 episode 5 gives
    // S01E005 after the name.
    i.putExtra(
        "episode_title",
        serieName +
            " S" + e.season.toString().padStart(2, '0') +
            "E" + e.episode.toString().padStart(3, '0')
    )

    startActivity(i)
}

    /**
     * A zero rating falls back to the intent rating. 7.3 halves to 3.65 and rounds to 4 stars;
     * Math.rint rounds halves to even, so 5.0 halves to 2.5 and shows 2 stars. The numeric label
     * shows one decimal, or -- without a rating.
     */
    private fun updateSeriesPosterStars(fallbackRating10: Double) {
        try {
            val resolved = when {
                fallbackRating10 > 0.0 -> fallbackRating10
                intentRating > 0f -> intentRating.toDouble()
                else -> 0.0
            }.coerceIn(0.0, 10.0)

            val stars5 = if (resolved > 0.0) {
                (resolved / 2.0).coerceIn(0.0, 5.0)
            } else {
                0.0
            }

            val filled = if (stars5 > 0.0) Math.rint(stars5).toInt() else 0
            val rendered = buildString {
                for (i in 1..5) {
                    append(if (i <= filled) '★' else '☆')
                }
            }

            ratingBar.text = rendered
            ratingBar.setTextColor(AppAccentManager.getAccentColor(this))
            ratingBar.visibility = View.VISIBLE

            if (::txtSeriesImdbRating.isInitialized) {
                txtSeriesImdbRating.text = if (resolved > 0.0) {
                    String.format(Locale.getDefault(), "%.1f", resolved)
                } else {
                    "--"
                }
            }

        } catch (_: Exception) {
            // Falhas ao montar a nota são ignoradas.
        }
    }

    /**
     * With a count the label reads, for example, 24 Episódios; quality reads Ultra HD when the
     * name or category contains 4K or UHD, and Full HD when it contains FHD or 1080.
     */
    private fun updateSeriesInfoChips(totalEpisodes: Int) {
        try {
            if (::txtSeriesEpisodeCount.isInitialized) {
                txtSeriesEpisodeCount.text = if (totalEpisodes > 0) {
                    "$totalEpisodes Episódios"
                } else {
                    "Episódios"
                }
            }

            if (::txtSeriesQualityValue.isInitialized) {
                val source = "${serieName} ${categoryRecebida}".uppercase(Locale.getDefault())
                txtSeriesQualityValue.text = when {
                    source.contains("4K") || source.contains("UHD") -> "Ultra HD"
                    source.contains("FHD") || source.contains("1080") -> "Full HD"
                    else -> "Ultra HD"
                }
            }

            if (::txtSeriesAudioValue.isInitialized) {
                txtSeriesAudioValue.text = "5.1 Áudio"
            }

        } catch (_: Exception) {
            // Falhas ao preencher os chips são ignoradas.
        }
    }

    /**
     * Considers only YouTube videos with a key. An official Trailer wins at once; otherwise the
     * last Trailer seen wins, and failing that the first YouTube video. For an unofficial Trailer
     * B followed by unofficial Trailer C, C is used.
     */
    private fun resolveTmdbSeriesTrailer(details: JSONObject): String {
        return try {
            val videos = details.optJSONObject("videos") ?: return ""
            val results = videos.optJSONArray("results") ?: return ""

            var bestKey = ""
            var fallbackKey = ""

            for (i in 0 until results.length()) {
                val video = results.optJSONObject(i) ?: continue
                val site = video.optString("site", "")
                if (!site.equals("YouTube", true)) continue

                val key = video.optString("key", "").trim()
                if (key.isBlank()) continue

                if (fallbackKey.isBlank()) fallbackKey = key

                val type = video.optString("type", "")
                if (type.equals("Trailer", true)) {
                    if (video.optBoolean("official", false)) {
                        bestKey = key
                        break
                    }
                    bestKey = key
                }
            }

            val key = if (bestKey.isNotBlank()) bestKey else fallbackKey
            if (key.isBlank()) "" else "https://www.youtube.com/watch?v=$key"

        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Without a resolved trailer, a YouTube search for the name plus trailer oficial is opened;
     * any failure to start the view intent shows a short toast.
     */
    private fun abrirTrailerSerie() {
        try {
            val url = if (resolvedTrailerUrl.isNotBlank()) {
                resolvedTrailerUrl
            } else {
                val q = URLEncoder.encode(
                    "${serieName} trailer oficial",
                    "UTF-8"
                )
                "https://www.youtube.com/results?search_query=$q"
            }

            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

        } catch (_: Exception) {
            Toast.makeText(this, "Não foi possível abrir o trailer", Toast.LENGTH_SHORT).show()
        }
    }

    /* ================= HELPERS ================= */
    private fun resolvedSeriesBackdrop(): String {
        // Precedence: the loaded backdrop URL, then the view tag, then the series poster.
        return try {
            when {
                tmdbSerieBackdrop.isNotBlank() -> tmdbSerieBackdrop
                imgBackdrop.tag is String && (imgBackdrop.tag as String).isNotBlank() -> imgBackdrop.tag as String
                else -> posterRecebido
            }
        } catch (_: Exception) {
            posterRecebido
        }
    }

    /**
     * Replaces scheme and host with the stored host and keeps the encoded path, dropping query and
     * fragment: host H with a URL whose path is P gives H followed by P. A blank host, an empty
     * path or any exception returns the input unchanged.
     */
    private fun montarUrlFinal(original: String): String {
        return try {
            val host = (prefsIptv.getString("host", "") ?: "")
                .trim()
                .trimEnd('/')

            if (host.isBlank()) return original

            val encoded = Uri.parse(original.trim()).encodedPath ?: return original
            if (encoded.isBlank()) original else host + encoded

        } catch (_: Exception) {
            original
        }
    }

    /**
     * D-pad up moves from episodes to the selected season and from seasons to play; down moves
     * from any action button to the selected season and from seasons to the episode chosen by the
     * focus rules.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (episodesRecycler.findFocus() != null || episodesRecycler.hasFocus()) {
                // avança para temporadas sem perder lógica de foco
                val topSelected = selectedSeasonView()
                if (topSelected != null) {
                    topSelected.requestFocus()
                    smoothScrollSeasonToChild(topSelected)
                }

                // Up from the episodes is consumed even when no season view exists.
                return true
            }
            if (seasonContainer.hasFocus() || seasonContainer.findFocus() != null) {
                btnSeriesPlay.requestFocus()

                return true
            }
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (btnSeriesPlay.hasFocus() || btnSeriesTrailer.hasFocus() || findViewByIdOrNull<Button>(R.id.btnSeriesDownload)?.hasFocus() == true || btnFavHeartSerie.hasFocus()) {
                if (seasonContainer.childCount > 0) {
                    val topSelected = selectedSeasonView()
                    if (topSelected != null) {
                        topSelected.requestFocus()
                        smoothScrollSeasonToChild(topSelected)
                        return true
                    }
                }
            }

            // temporadas -> episódios
            if (seasonContainer.hasFocus() || seasonContainer.findFocus() != null) {
                if (episodeAdapter.itemCount > 0) {
                    // Focus goes to the card the continue rules pick, not to the first card.
                    val fallbackTarget = resolveFocusIndexFromModels(ultimaSeason, episodeAdapter.currentList)
                    val targetPos = fallbackTarget.coerceIn(0, max(0, episodeAdapter.itemCount - 1))
                    focusEpisodePosition(targetPos)
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    // ================= UTILS =================
    private fun selectedSeasonView(): View? {
        // Prefers the last focused or clicked season button, then any selected child, then the
        // first button.
        return lastSelectedSeasonBtn ?: run {
            for (i in 0 until seasonContainer.childCount) {
                val child = seasonContainer.getChildAt(i)
                if (child.isSelected) return child
            }
            if (seasonContainer.childCount > 0) seasonContainer.getChildAt(0) else null
        }
    }

    /**
     * A server namespace of my server:1 becomes my_server_1, cut to 48 characters; a blank value
     * becomes default, so caches of different servers never share files.
     */
    private fun detailProfileKey(): String {
        val raw = prefsIptv.getString("active_server_namespace", "") ?: "default"
        val clean = raw.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(48)
        return clean.ifBlank { "default" }
    }

    /**
     * One file per server profile and series id, inside the app's iptv_cache folder.
     */
    private fun localEpisodesFile(seriesId: String): File = File(iptvCacheDir(), "${detailProfileKey()}_episodes_${seriesId}.json")

    /**
     * The file is written before its timestamp; if writing throws, the timestamp is not updated.
     */
    private fun saveEpisodesCache(seriesId: String, txt: String) {
        try {
            val file = localEpisodesFile(seriesId)
            file.writeText(txt)
            prefsIptv.edit()
                .putLong("ep_cache_${detailProfileKey()}_${seriesId}", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Files under 20 bytes, older than 24 hours, or with no timestamp, which reads as 0, are
     * treated as missing.
     */
    private fun readEpisodesCache(seriesId: String): String? {
        val file = localEpisodesFile(seriesId)
        if (!file.exists() || file.length() < 20) return null
        val savedTime = prefsIptv.getLong("ep_cache_${detailProfileKey()}_${seriesId}", 0L)
        if (System.currentTimeMillis() - savedTime > 24 * 60 * 60 * 1000) return null
        return try { file.readText() } catch (_: Exception) { null }
    }

    private fun findSeriesIdLocal(serieNorm: String, rawTxt: String): String {
        return try {
            val rootArr = try { JSONArray(rawTxt) } catch (_: Exception) {
                val obj = JSONObject(rawTxt)
                obj.optJSONArray("series") ?: JSONArray()
            }
            for (i in 0 until rootArr.length()) {
                val obj = rootArr.optJSONObject(i) ?: continue
                val name = obj.optString("name", "")
                if (normalizeSerieNameLocal(name).contains(serieNorm)) {
                    return obj.optString("series_id", "")
                }
            }
            ""
        } catch (_: Exception) { "" }
    }

    /**
     * Back goes through SafeBackNavigator with the same section, category and position as the
     * on-screen back button.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        SafeBackNavigator.closeOrOpenHome(
            activity = this,
            returnSection = returnHomeSection,
            currentCategoryName = categoryRecebida,
            returnPosition = returnSeriesPosition
        )
    }

    /**
     * The folder is created on first use.
     */
    private fun iptvCacheDir(): File = File(filesDir, "iptv_cache").apply { if (!exists()) mkdirs() }
    private fun localSeriesFile(): File = File(iptvCacheDir(), "${detailProfileKey()}_series_list.json")

    private fun saveSeriesCache(txt: String) {
        try {
            val file = localSeriesFile()
            file.writeText(txt)
            prefsIptv.edit().putLong("series_cache_time_${detailProfileKey()}", System.currentTimeMillis()).apply()
            seriesListMemory = txt
            seriesListMemoryProfile = detailProfileKey()
        } catch (_: Exception) {}
    }

    private fun readSeriesCache(): String? {
        val currentKey = detailProfileKey()
        if (seriesListMemoryProfile == currentKey && seriesListMemory != null) return seriesListMemory
        val file = localSeriesFile()
        if (!file.exists() || file.length() < 10) return null
        val savedTime = prefsIptv.getLong("series_cache_time_${detailProfileKey()}", 0L)
        if (System.currentTimeMillis() - savedTime > 24 * 60 * 60 * 1000) return null
        return try {
            file.readText().also {
                seriesListMemory = it
                seriesListMemoryProfile = currentKey
            }
        } catch (_: Exception) { null }
    }

    /**
     * Refreshes watched and progress marks after returning from the player without moving focus.
     */
    private fun atualizarEpisodiosAoVoltarDoPlayer() {
        try {
            if (!::episodesRecycler.isInitialized || !::seasonContainer.isInitialized) return
            // Season order: the selected season, then the last played season, then the first
            // season.
            val seasonToRefresh = when {
                ultimaSeason > 0 -> ultimaSeason
                safePrefInt(keyLastSeasonNum(), -1) > 0 -> safePrefInt(keyLastSeasonNum(), -1)
                seasonsList.isNotEmpty() -> seasonsList.first()
                else -> -1
            }
            if (seasonToRefresh <= 0) return

            // With an empty cache the episodes are fetched again off the main thread, and the
            // refresh runs only if that finds any.
            if (lastEpisodesCache.isEmpty()) {
                val season = seasonToRefresh
                thread(start = true) {
                    val rebuilt = resolveEpisodesPreferLocalThenApi()
                    if (rebuilt.isNotEmpty()) {
                        handler.post {
                            lastEpisodesCache = rebuilt
                            carregarEpisodiosHorizontal(season, requestFocusAfterBuild = false)
                        }
                    }
                }
            } else {
                carregarEpisodiosHorizontal(seasonToRefresh, requestFocusAfterBuild = false)
            }
        } catch (_: Exception) {}
    }

    /**
     * The generation bump comes first so queued loads and pending posts discard their results;
     * shutdownNow then interrupts a running load and the adapter is detached from the list.
     */
    override fun onDestroy() {
        episodesLoadGeneration.incrementAndGet()
        handler.removeCallbacksAndMessages(null)
        try { episodesExecutor.shutdownNow() } catch (_: Exception) {}
        try { if (::episodesRecycler.isInitialized) episodesRecycler.adapter = null } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Converts dp to pixels but never returns less than the dp value: at density 0.75, dp(40)
     * computes 30 and returns 40.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt().coerceAtLeast(value)
    /**
     * Returns null instead of throwing when a lookup fails; a missing id already yields null from
     * findViewById.
     */
    private fun <T : View?> findViewByIdOrNull(id: Int): T? = try { findViewById<T>(id) } catch (_: Exception) { null }

    /**
     * Reapplies full screen and layout, then posts the episode refresh so it runs after resume
     * completes.
     */
    override fun onResume() {
        super.onResume()
        manterTelaCheiaCelular()
        aplicarLayoutCelularDetalhes()

        try {
            handler.post { atualizarEpisodiosAoVoltarDoPlayer() }
        } catch (_: Exception) {}
    }

    /**
     * Bars shown by a swipe or a dialog are hidden again when the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            manterTelaCheiaCelular()
        }
    }

    /**
     * Android 11 and later hide status and navigation bars through the insets controller, and a
     * swipe shows them briefly; older versions use the deprecated immersive sticky flags.
     */
    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(
                    WindowInsets.Type.statusBars() or
                            WindowInsets.Type.navigationBars()
                )
                window.insetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        } catch (_: Exception) {}
    }

}
