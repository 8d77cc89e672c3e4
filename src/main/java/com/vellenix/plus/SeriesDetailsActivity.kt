package com.vellenix.plus

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient

class SeriesDetailsActivity : LocalizedActivity() {

    private val BASE_URL = VxEndpointRuntime.BASE

    private lateinit var prefs: SharedPreferences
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
    private var didInitialFocus: Boolean = false
    private var btnDetailsBack: ImageButton? = null
    private var episodeAdapter: SeriesEpisodeCardAdapter? = null

    private lateinit var seasonContainer: LinearLayout
    private lateinit var seasonScroll: HorizontalScrollView
    private lateinit var episodesRecycler: RecyclerView

    private val handler = Handler(Looper.getMainLooper())
    private val seasonsList = ArrayList<Int>()
    private var currentSeasonEpisodes: List<EpisodeItem> = emptyList()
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

    private val seriesInfoLock = Any()
    @Volatile private var seriesInfoCache: String? = null
    @Volatile private var seriesInfoResolved: Boolean = false
    @Volatile private var backdropLoadCommitted: Boolean = false

    private val http = OkHttpClient()

    /**
     * Built on first use. It allows 20 s to connect, 60 s to read and 30 s to write, and retries
     * on connection failure.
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

    private val backdropOptions: RequestOptions =
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
            .disallowHardwareConfig()

    // ---------------- TMDb helpers ----------------
    private val TMDB_KEY: String
        get() = com.vellenix.plus.AppGeneralConfig.tmdbApiKey()
    /**
     * Starts as an empty string rather than null.
     */
    private var tmdbSerieBackdrop: String? = ""

    companion object {
        // Validade dos caches: 24 horas
        private const val EP_CACHE_TTL = 24L * 60L * 60L * 1000L
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
         */
        private const val SERIES_CACHE_TTL = 24L * 60L * 60L * 1000L

        /**
         * Companion state is shared by every instance of this activity and outlives a single
         * screen within the process. The profile is kept beside the cached list.
         */
        @Volatile private var seriesListMemory: String? = null
        @Volatile private var seriesListMemoryProfile: String? = null

    }

    private var lastEpisodesCache: List<EpisodeItem> = emptyList()
    private var lastSelectedSeasonBtn: View? = null
    private val episodesLoadGeneration = AtomicInteger(0)
    /**
     * A single thread runs submitted episode work one task at a time, in submission order.
     */
    private val episodesExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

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
        // Optional views fall back to detached instances so every lateinit is assigned. Later code
        // can write to them even when the layout lacks the id.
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
        aplicarCapaSerieTvSemEstourar()

        seasonContainer = findViewById(R.id.seasonContainer)
        seasonScroll = findViewById(R.id.seasonScroll)
        episodesRecycler = findViewById(R.id.episodesRecycler)
        setupEpisodesRecycler()

        // Prefers "serie", then "name", then an empty title.
        serieName = intent.getStringExtra("serie") ?: intent.getStringExtra("name") ?: ""
        posterRecebido = intent.getStringExtra("poster") ?: ""
        categoryRecebida = intent.getStringExtra("category") ?: ""
        seriesIdRecebido = intent.getStringExtra("series_id") ?: ""
        tmdbSeriesId = intent.getIntExtra("tmdb_id", 0)
        intentYear = intent.getStringExtra("year") ?: ""
        intentRating = intent.getFloatExtra("rating", 0f)
        // Trimmed and lowercased, with blank or missing falling back to "series", e.g. " Movies "
        // becomes "movies".
        returnHomeSection = (intent.getStringExtra("return_section")?.trim()?.lowercase(Locale.getDefault()) ?: "").ifBlank { "series" }
        var intentOverview = intent.getStringExtra("overview") ?: ""
        var intentTitleLogoUrl = intent.getStringExtra("title_logo") ?: intent.getStringExtra("logo_tmdb")
        // "series_pos" falls back to "movie_pos", then to 0. Negative values are clamped to 0.
        returnSeriesPosition = intent.getIntExtra("series_pos", intent.getIntExtra("movie_pos", 0)).coerceAtLeast(0)

        // Header instantâneo: nome e sinopse recebidos no intent.
        txtSerieTitle.text = serieName
        // A blank overview shows a placeholder, so the text area is never empty.
        aplicarSinopseSerieCompacta(if (intentOverview.isBlank()) "Sinopse indisponível no momento." else intentOverview)
        txtAudio.text = ""
        txtAudio.visibility = View.GONE
        try { findViewById<View?>(R.id.metaBox)?.visibility = View.GONE } catch (_: Exception) {}
        imgSerieTitleLogo.visibility = View.GONE
        txtSerieTitle.visibility = View.VISIBLE

        updateSeriesMetaLine(intentYear, intentRating.toDouble())
        updateSeriesPosterStars(intentRating.toDouble())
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
        // The containers do not take focus themselves.
        seasonScroll.isFocusable = false
        episodesRecycler.isFocusable = false

        setupMobileDetailsBackButton()

        // backdrop local + poster instantâneo
        carregarBackdropLocalRapido()
        // Without a poster in the intent, the poster is looked up on TMDb instead.
        if (posterRecebido.isNotEmpty()) carregarCapaSerie(posterRecebido)
        else buscarPosterFallbackTMDB()

        iniciarBackdropXtreamUnico()

        atualizarBotaoFavoritoSerie()
        btnFavHeartSerie.setOnClickListener {
            // The button state is refreshed right after the toggle to match the stored favorite.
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

        // Waits 260 ms for the first layout, and only grabs focus if nothing has set it yet.
        handler.postDelayed({ if (!didInitialFocus) { tryInitialFocusContinuar() } }, 260)
    }

    fun cleanUrl(u: String): String {
        val s = u.trim()
        val q = s.indexOf('?')
        return if (q >= 0) s.substring(0, q) else s
    }

    private fun carregarBackdropLocalRapido() {
        try {
            imgBackdrop.setImageDrawable(null)
            // INVISIBLE rather than GONE keeps the backdrop's space in the layout while no image
            // is set.
            imgBackdrop.visibility = View.INVISIBLE
        } catch (_: Exception) {}
        try {
            imgSerieTitleLogo.visibility = View.GONE
            txtSerieTitle.visibility = View.VISIBLE
        } catch (_: Exception) {}
    }

    private fun carregarCapaSerie(posterUrl: String) {
        try {
            // Glide loads asynchronously, so only exceptions thrown while starting the request
            // reach this catch. A download that fails later does not trigger the TMDb fallback.
            Glide.with(this)
                .load(posterUrl)
                .apply(posterOptions)
                .override(dp(600), dp(900))
                .into(imgSeriePoster)
        } catch (_: Exception) {
            buscarPosterFallbackTMDB()
        }
    }

}
