package com.vellenix.plus

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bridge screen before HomeActivity. It resolves and caches the theme, binds whichever home views
 * the layout has, then polls until the home is ready or a timeout passes before launching
 * HomeActivity and finishing.
 */
class VxLauncherBridgeActivity : LocalizedActivity() {

    private var activityAtiva: Boolean = false

    private lateinit var mainHandler: Handler
    private lateinit var miscExec: ExecutorService
    private lateinit var homePreloadReady: AtomicBoolean

    private var bridgeShownAtElapsed: Long = 0L
    private var secondAccessMode: Boolean = false

    private var lowRamDevice: Boolean = false
    private var disableHeavyUi: Boolean = false

    private var coreLaunchScheduled: Boolean = false
    private var coreLaunchPolling: Boolean = false

    private var themeFetchStarted: Boolean = false
    private var currentRenderedTheme: String? = null

    // UI Components
    private lateinit var bgHome: ImageView
    private lateinit var imgLogoHome: ImageView
    private lateinit var txtClock: TextView
    private var txtGreeting: TextView? = null
    private var txtVencimento: TextView? = null
    private var txtHeaderVencimento: TextView? = null
    private var imgFeaturedBackdrop: ImageView? = null
    private var txtFeaturedTitle: TextView? = null
    private var txtFeaturedStars: TextView? = null
    private var txtFeaturedOverview: TextView? = null
    private var txtFeaturedBadge: TextView? = null
    private var btnFeaturedWatch: View? = null

    private var btnHome: Button? = null
    private lateinit var btnLive: Button
    private lateinit var btnMovies: Button
    private lateinit var btnSeries: Button
    private lateinit var btnKids: Button
    private var btnGames: Button? = null
    private var btnClassificacaoHome: Button? = null
    private var btnClassificacao: Button? = null
    private lateinit var btnRenovar: Button
    private lateinit var btnConfigHome: View
    private lateinit var btnLoginHome: View
    private lateinit var btnUpdateHome: View
    private var btnVpnHome: View? = null

    private var btnNetflix: ImageButton? = null
    private var btnHbo: ImageButton? = null
    private var btnCrunchy: ImageButton? = null
    private var btnDisney: ImageButton? = null
    private var btnPrime: ImageButton? = null
    private var btnGloboplay: ImageButton? = null
    private var btnParamount: ImageButton? = null
    private var btnAppleTv: ImageButton? = null
    private var btnNovelas: ImageButton? = null
    private var btnAnime: ImageButton? = null

    private var recyclerTop10: RecyclerView? = null
    private var top10Container: LinearLayout? = null
    private var txtTop10Label: TextView? = null
    private var recyclerTop10Series: RecyclerView? = null
    private var top10SeriesContainer: LinearLayout? = null
    private var txtTop10SeriesLabel: TextView? = null
    private var recyclerHeroStrip: RecyclerView? = null
    private var recyclerLaunches: RecyclerView? = null
    private var recyclerKidsShelf: RecyclerView? = null
    private var recyclerNovelasShelf: RecyclerView? = null

    private var cardTrendingMovie: View? = null
    private var cardTrendingSeries: View? = null
    private var cardReleases: View? = null
    private var cardKids: View? = null
    private var cardNovelas: View? = null

    private var imgTrendingMovie: ImageView? = null
    private var imgTrendingSeries: ImageView? = null
    private var imgReleases: ImageView? = null
    private var imgKids: ImageView? = null
    private var imgNovelas: ImageView? = null

    private var txtTrendingMovieTitle: TextView? = null
    private var txtTrendingSeriesTitle: TextView? = null
    private var txtReleasesTitle: TextView? = null
    private var txtKidsTitle: TextView? = null
    private var txtNovelasTitle: TextView? = null

    private var recyclerJogosPremium: RecyclerView? = null
    private var jogosPremiumContainer: LinearLayout? = null
    private var txtJogosPremiumLabel: TextView? = null

    private fun getSelectedTimeZoneId(): String {
        // Falls back to America/Sao_Paulo when the preference is absent or stored as null.
        return getAppPrefs().getString("app_timezone", "America/Sao_Paulo")
            ?: "America/Sao_Paulo"
    }

    private fun detectarPerfilMemoria() {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            lowRamDevice = am.isLowRamDevice

            val memClass = am.memoryClass
            val largeMemClass = am.largeMemoryClass

            // Heavy UI is turned off on low-RAM devices or when the heap classes are small. For
            // example, memoryClass 192 with largeMemoryClass 256 still disables it.
            disableHeavyUi = lowRamDevice || memClass <= 128 || largeMemClass <= 256
        } catch (_: Exception) {
            // If the memory query fails, the weakest profile is assumed.
            lowRamDevice = true
            disableHeavyUi = true
        }
    }

    private fun requestCoreLaunchWhenHomeReady() {
        // Stops a second poller from starting and HomeActivity from being launched twice.
        if (coreLaunchScheduled || coreLaunchPolling) return
        if (isFinishing || isDestroyed) return

        coreLaunchPolling = true

        // The minimum on-screen time before handing off is fixed when polling starts: 140 ms on a
        // second access or when preload is already done, otherwise 700 ms.
        val minVisibleAfterInjectedTransition = if (secondAccessMode || homePreloadReady.get()) 140L else 700L

        val poller = object : Runnable {
            override fun run() {
                // Clearing coreLaunchPolling here lets a later call start a fresh poller once this
                // one has given up.
                if (!activityAtiva || isFinishing || isDestroyed || coreLaunchScheduled) {
                    coreLaunchPolling = false
                    return
                }

                // Home counts as ready if the preload flag is set, an instant snapshot is cached,
                // or this is a second access with warm memory data. If the cache check throws, a
                // second access counts as ready and a first access waits for the timeout.
                val preloadReady = homePreloadReady.get() || try {
                    Premium4HomeCache.hasInstantVisualSnapshot() || (secondAccessMode && HomeMemoryCache.hasAnyWarmData())
                } catch (_: Exception) {
                    secondAccessMode
                }

                val safetyTimeoutMs: Long = if (secondAccessMode) 650L else 3200L
                // If bridgeShownAtElapsed was never set, waitedMs takes the safety timeout itself,
                // so both the minimum-visible check and the timeout check pass and the launch
                // happens on the first poll.
                val waitedMs = if (bridgeShownAtElapsed > 0L) SystemClock.elapsedRealtime() - bridgeShownAtElapsed else safetyTimeoutMs
                val hasMinVisibleTime = waitedMs >= minVisibleAfterInjectedTransition

                // The launch needs the minimum visible time plus either readiness or the safety
                // timeout. On a first access with nothing preloaded, that is about 3200 ms. If
                // preload was not ready when polling began, it is never earlier than 700 ms.
                if (hasMinVisibleTime && (preloadReady || waitedMs >= safetyTimeoutMs)) {
                    // Set before startActivity, so any poll still queued exits at the top check.
                    coreLaunchScheduled = true
                    coreLaunchPolling = false

                    try {
                        AppAccentManager.applyToActivity(this@VxLauncherBridgeActivity)
                    } catch (_: Exception) {
                    }

                    val startSection = intent?.getStringExtra("start_section")
                        .orEmpty()
                        .ifBlank { "home" }

                    val homeIntent = Intent(this@VxLauncherBridgeActivity, HomeActivity::class.java).apply {
                        // Incoming extras are copied first, so start_section and the flags below
                        // override any extras with the same names.
                        intent?.extras?.let { putExtras(it) }
                        // "explore" is sent as "home"; a missing or blank section already became
                        // "home" above.
                        putExtra("start_section", if (startSection == "explore") "home" else startSection)
                        putExtra("vx_fast_entry", true)
                        putExtra("vx_bridge_preload_started", true)
                        // With CLEAR_TOP and SINGLE_TOP, an existing HomeActivity in the task is
                        // brought back and receives this intent instead of a new instance stacking
                        // on top.
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }

                    startActivity(homeIntent)
                    finish()
                    return
                }

                // Re-checks every 90 ms on the main thread, so a first access with nothing
                // preloaded polls about 36 times before the 3200 ms timeout.
                mainHandler.postDelayed(this, 90L)
            }
        }

        mainHandler.post(poller)
    }

    private fun buscarTemaERenderizar() {
        ThemeModeResolver.ensureSelectorMigration(this)

        val mode = getHomePrefs().getString("theme_mode", "auto")
            ?: "auto"

        val theme = ThemeModeResolver.currentTheme(this)
        // The locally resolved theme is cached and marked ready before polling starts, so the
        // handoff never waits on the network fetch below.
        currentRenderedTheme = theme

        try {
            HomeWarmCache.putTheme(theme)

            if (mode == "auto") {
                HomeWarmCache.putThemeApi(theme)
            }

            HomeDiskCache.saveTheme(this, theme)

            HomeWarmCache.markHomeReady(theme)
        } catch (_: Exception) {
        }

        requestCoreLaunchWhenHomeReady()

        // The server fetch runs only in "auto" mode and only one at a time. The flag is cleared in
        // finally, so a later call can fetch again even after a failure.
        if (mode == "auto" && !themeFetchStarted) {
            themeFetchStarted = true

            miscExec.execute {
                try {
                    val mac = getDeviceMacOrId()

                    val body = FormBody.Builder()
                        .add("mac", mac)
                        .build()

                    val req = Request.Builder()
                        .url(VxEndpointRuntime.Api.GET_THEME)
                        .post(body)
                        .build()

                    val res = getHttp().newCall(req).execute()
                    val raw = res.body?.string().orEmpty()
                    res.close()

                    // An empty response leaves the locally cached theme as it is.
                    if (raw.isBlank()) return@execute

                    val json = JSONObject(raw)

                    // A response without a theme key is treated as premium_2 before normalization.
                    val apiTheme = json.optString("theme", "premium_2")
                    val normalizedApiTheme = ThemeModeResolver.normalize(apiTheme)

                    // owner_id wins, then revendedor_id, then the stored owner; a negative result
                    // is clamped to 0.
                    val ownerId = json.optInt(
                        "owner_id",
                        json.optInt("revendedor_id", ThemeModeResolver.currentOwner(this))
                    ).coerceAtLeast(0)

                    HomeWarmCache.putThemeApi(normalizedApiTheme)

                    ThemeModeResolver.savePanelTheme(this, normalizedApiTheme, ownerId)

                    HomeDiskCache.saveTheme(this, normalizedApiTheme)
                } catch (_: Exception) {
                } finally {
                    themeFetchStarted = false
                }
            }
        }
    }

    private fun iniciarHomeUI(theme: String) {
        bgHome = findViewById(R.id.bgHome)
        imgLogoHome = findViewById(R.id.imgLogoHome)
        txtClock = findViewById(R.id.txtClock)
        txtGreeting = findViewByIdOrNull(R.id.txtGreeting)
        txtVencimento = findViewByIdOrNull(R.id.txtVencimento)
        txtHeaderVencimento = findViewByIdOrNull(R.id.txtHeaderVencimento)
        imgFeaturedBackdrop = findViewByIdOrNull(R.id.imgFeaturedBackdrop)
        try {
            RoundedViewHelper.apply(findViewByIdOrNull<View?>(R.id.premium3HeroCard), 18)
            RoundedViewHelper.apply(imgFeaturedBackdrop, 18)
        } catch (_: Exception) {
        }
        txtFeaturedTitle = findViewByIdOrNull(R.id.txtFeaturedTitle)
        txtFeaturedStars = findViewByIdOrNull(R.id.txtFeaturedStars)
        txtFeaturedOverview = findViewByIdOrNull(R.id.txtFeaturedOverview)
        txtFeaturedBadge = findViewByIdOrNull(R.id.txtFeaturedBadge)
        btnFeaturedWatch = findViewByIdOrNull(R.id.btnFeaturedWatch)
        btnFeaturedWatch?.setOnClickListener { abrirFeaturedPremium3() }
        findViewByIdOrNull<View?>(R.id.btnFeaturedInfo)?.setOnClickListener { abrirFeaturedInfoPremium3() }
        btnClassificacao = findViewByIdOrNull(R.id.btnClassificacao)

        btnHome = findViewByIdOrNull(R.id.btnHome)
        btnLive = findViewById(R.id.btnLive)
        btnMovies = findViewById(R.id.btnMovies)
        btnSeries = findViewById(R.id.btnSeries)
        btnKids = findViewById(R.id.btnKids)
        btnGames = findViewByIdOrNull(R.id.btnGames)
        btnClassificacaoHome = findViewByIdOrNull(R.id.btnClassificacaoHome)
        btnRenovar = findViewById(R.id.btnRenovar)
        btnConfigHome = findViewById(R.id.btnConfigHome)
        btnLoginHome = findViewById(R.id.btnLoginHome)
        btnUpdateHome = findViewById(R.id.btnUpdateHome)
        btnVpnHome = findViewByIdOrNull(R.id.btnVpnHome)

        btnNetflix = findViewByIdOrNull(R.id.btnNetflix)
        btnHbo = findViewByIdOrNull(R.id.btnHbo)
        btnCrunchy = findViewByIdOrNull(R.id.btnCrunchy)
        btnDisney = findViewByIdOrNull(R.id.btnDisney)
        btnPrime = findViewByIdOrNull(R.id.btnPrime)
        btnGloboplay = findViewByIdOrNull(R.id.btnGloboplay)
        btnParamount = findViewByIdOrNull(R.id.btnParamount)
        btnAppleTv = findViewByIdOrNull(R.id.btnAppleTv)
        btnNovelas = findViewByIdOrNull(R.id.btnNovelas)
        btnAnime = findViewByIdOrNull(R.id.btnAnime)

        recyclerTop10 = findViewByIdOrNull(R.id.recyclerTop10)
        top10Container = findViewByIdOrNull(R.id.top10Container)
        txtTop10Label = findViewByIdOrNull(R.id.txtTop10Label)
        findViewByIdOrNull<View?>(R.id.btnTop10Next)?.setOnClickListener {
            val rv = recyclerTop10 ?: return@setOnClickListener
            // Scrolls by 82% of the list width with a floor of 240 px. For example, a 1000 px list
            // moves 820 px and a 200 px list moves 240 px.
            rv.smoothScrollBy((rv.width * 0.82f).toInt().coerceAtLeast(240), 0)
        }
        recyclerTop10Series = findViewByIdOrNull(R.id.recyclerTop10Series)
        top10SeriesContainer = findViewByIdOrNull(R.id.top10SeriesContainer)
        txtTop10SeriesLabel = findViewByIdOrNull(R.id.txtTop10SeriesLabel)

        cardTrendingMovie = findViewByIdOrNull(R.id.cardTrendingMovie)
        cardTrendingSeries = findViewByIdOrNull(R.id.cardTrendingSeries)
        cardReleases = findViewByIdOrNull(R.id.cardReleases)
        cardKids = findViewByIdOrNull(R.id.cardKids)
        cardNovelas = findViewByIdOrNull(R.id.cardNovelas)

        imgTrendingMovie = findViewByIdOrNull(R.id.imgTrendingMovie)
        imgTrendingSeries = findViewByIdOrNull(R.id.imgTrendingSeries)
        imgReleases = findViewByIdOrNull(R.id.imgReleases)
        imgKids = findViewByIdOrNull(R.id.imgKids)
        imgNovelas = findViewByIdOrNull(R.id.imgNovelas)

        txtTrendingMovieTitle = findViewByIdOrNull(R.id.txtTrendingMovieTitle)
        txtTrendingSeriesTitle = findViewByIdOrNull(R.id.txtTrendingSeriesTitle)
        txtReleasesTitle = findViewByIdOrNull(R.id.txtReleasesTitle)
        txtKidsTitle = findViewByIdOrNull(R.id.txtKidsTitle)
        txtNovelasTitle = findViewByIdOrNull(R.id.txtNovelasTitle)

        recyclerJogosPremium = findViewByIdOrNull(R.id.recyclerJogosPremium)
        jogosPremiumContainer = findViewByIdOrNull(R.id.jogosPremiumContainer)
        txtJogosPremiumLabel = findViewByIdOrNull(R.id.txtJogosPremiumLabel)

        // premium_3 and premium_4 draw their cached state before the recyclers are prepared; only
        // premium_3 gets the responsive layout pass below.
        if (theme == "premium_3" || theme == "premium_4") {
            renderPremium3ImmediateState()
        }

        prepararRecycler(recyclerTop10)
        prepararRecycler(recyclerTop10Series)
        prepararRecycler(recyclerHeroStrip)
        prepararRecycler(recyclerLaunches)
        prepararRecycler(recyclerKidsShelf)
        prepararRecycler(recyclerNovelasShelf)
        prepararRecycler(recyclerJogosPremium)

        if (theme == "premium_3") {
            aplicarLayoutResponsivoPremium3()
        }

        removerFundosEscurosDoLayout()

        aplicarFundoPadraoHome()
        carregarLogoHome()
        iniciarRelogio()
        renderizarVencimentoDoCache()

        configurarBotoesFixos()
        carregarFlagsUiDoPainel()
        getHomeVpnUi().bindButton(btnVpnHome)

        configurarBotoesStreaming(theme)

        aplicarVisualDiscretoHome()
        aplicarVisibilidadePorTema(theme)
        carregarConteudoPorTema(theme)

        // Focus goes to btnLive when the current layout has no btnHome.
        mainHandler.postDelayed({
            if (!activityAtiva) return@postDelayed

            try {
                (btnHome ?: btnLive).requestFocus()
            } catch (_: Exception) {
            }
        }, 100L)

        // The classic theme never starts account monitoring.
        if (theme == "classic") return

        // Monitoring starts 4.5 s later, or 9 s when heavy UI is disabled; it is skipped if the
        // activity is no longer active by then.
        mainHandler.postDelayed({
            if (!activityAtiva) return@postDelayed
            try {
                iniciarMonitoramentoConta()
            } catch (_: Exception) {
            }
        }, if (disableHeavyUi) 9000L else 4500L)
    }

    private fun aplicarVisualDiscretoHome() {
        // Transparência fixa em 6%.
        val alpha = 0.94f
        // Ids missing from the current theme's layout are skipped by the null-safe lookup.
        val ids = listOf(
            R.id.btnHome, R.id.btnLive, R.id.btnMovies, R.id.btnSeries, R.id.btnKids,
            R.id.btnGames, R.id.btnClassificacaoHome, R.id.btnRenovar, R.id.btnUpdateHome,
            R.id.btnConfigHome, R.id.btnLoginHome, R.id.btnVpnHome,
            R.id.streamingSection, R.id.top10Container, R.id.top10SeriesContainer, R.id.jogosPremiumContainer
        )
        ids.forEach { id ->
            try {
                findViewByIdOrNull<View?>(id)?.alpha = alpha
            } catch (_: Exception) {
            }
        }
    }

}
