/*
 * Runs the mobile home screen. On creation it binds the views and restores the last hero banner
 * from preferences and the local database. It then schedules one startup task per home section;
 * each task reads the local IPTV repository, TMDB or the sports source on a three-thread pool and
 * posts an addSection call back through mainHandler. Rows go into fixed per-section containers
 * inside extraContainer, so their order does not depend on which fetch finishes first. Several
 * sections are stored as JSON files that stay fresh for 24 hours and are drawn from disk before
 * any network work. A repeating account check and a broadcast receiver keep the expiration text
 * and the account dialogs up to date.
 */
package com.vellenix.plus.mobile

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.vellenix.plus.AppBackgroundManager
import com.vellenix.plus.AuthSessionManager
import com.vellenix.plus.PaymentFlowGuard
import com.vellenix.plus.R
import com.vellenix.plus.RenewFeatureGate
import com.vellenix.plus.TvAppUpdateManager
import java.io.File
import java.io.FileOutputStream
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.Cache
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen. The loaders below fetch trending and recent titles off the main thread, build the
 * home sections, cache them and post them to the main thread. The helpers filter adult content and
 * pick premium categories.
 */
class HomeActivity : FragmentActivity() {


    companion object {
        private const val TAG = "HomeActivity"

        private var sharedHttpCache: Cache? = null

        /**
         * Returns one process-wide Cache that is created on the first call. Later calls ignore dir
         * and return the same object, so a recreated HomeActivity reuses the existing 50 MiB cache
         * (50 × 1024 × 1024 bytes) instead of opening the same directory again. The function is
         * synchronized on the companion, so two activities that build their http client at the
         * same moment cannot each create a Cache.
         */
        @Synchronized
        private fun httpCacheFor(dir: File): Cache =
            sharedHttpCache ?: Cache(dir, 50L * 1024L * 1024L).also { sharedHttpCache = it }

    }

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var homeScroll: NestedScrollView
    private lateinit var rootHome: View
    private lateinit var bottomMenu: View
    private lateinit var extraContainer: LinearLayout

    /**
     * Per-section slots that prepararContainersHome creates and rebuilds on every full load. They
     * stay null until then, which is why addSection picks its target through containerSeguro.
     * capasHomeContainer points at the same object as restanteHomeContainer and never gets a view
     * of its own.
     */
    private var canaisHomeContainer: LinearLayout? = null
    private var capasHomeContainer: LinearLayout? = null
    private var continuarHomeContainer: LinearLayout? = null
    private var filmesLancamentosHomeContainer: LinearLayout? = null
    private var jogosFutebolHomeContainer: LinearLayout? = null
    private var restanteHomeContainer: LinearLayout? = null
    private var seriesRecentesHomeContainer: LinearLayout? = null
    private var streamingsHomeContainer: LinearLayout? = null
    private var top10FilmesHomeContainer: LinearLayout? = null
    private var top10SeriesHomeContainer: LinearLayout? = null

    private lateinit var heroBackdrop: ImageView
    // Hero
    private lateinit var heroTitle: TextView
    private lateinit var heroOverview: TextView
    private lateinit var heroRating: TextView
    private lateinit var heroCategory: TextView
    private lateinit var heroYear: TextView
    private lateinit var heroClassification: TextView
    private lateinit var heroDots: LinearLayout
    // Buttons
    private lateinit var btnAssistir: Button

    private lateinit var homeLogo: ImageView
    private var homeClock: android.widget.TextView? = null
    private lateinit var btnPerfil: ImageView
    private lateinit var heroLogo: ImageView
    private var floatingHeader: View? = null
    private var floatingHomeLogo: ImageView? = null
    private var floatingMenuButton: ImageView? = null
    private var btnHomeCast: MediaRouteButton? = null
    private lateinit var floatingCastButton: MediaRouteButton

    /**
     * Set by atualizarHomeCompleta for the whole load. While it is true, both disk-cache readers
     * return false, so every section fetches again, and the flag is also passed to
     * SportsRepository.fetchJogos.
     */
    private var homeForceRefresh = false
    /**
     * These flags keep at most one account dialog open. modalAviso3DiasAberto is shared by the
     * panel warning and the three-day warning, so either one blocks the other. Each flag is
     * cleared by its dialog's dismiss listener, or when safeShowHomeDialog refuses to show the
     * dialog.
     */
    private var modalVencimentoAberto = false
    private var modalAviso3DiasAberto = false

    /**
     * Tracks whether the receiver is registered, so the register and unregister helpers can be
     * called any number of times from onResume, onPause and onDestroy.
     */
    private var expirationReceiverRegistered = false

    /**
     * Gets expiration updates only while registered, which is between onResume and onPause. Blank
     * text, or an activity that is finishing, is ignored, so the top bar keeps its last value.
     */
    private val expirationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != "com.vellenix.plus.ACTION_EXPIRATION_UPDATED") return
            val vencimento = intent.getStringExtra("expiration_text")?.trim().orEmpty()
            if (vencimento.isNotBlank() && !isFinishing && !isDestroyed) {
                atualizarVencimentoTopo(vencimento)
            }
        }
    }

    private var monitoramentoContaIniciado = false

    /**
     * Opened lazily. It holds the last hero shown, written by salvarEstadoHero and read by
     * restaurarHeroAnterior on the next launch, so the banner has content before any network call
     * returns.
     */
    private val heroPrefs: SharedPreferences by lazy { mobileSharedPreferences("hero_home_cache", MODE_PRIVATE) }
    /**
     * Freshness window for the home_sections_cache files. cacheFresh accepts a file only when its
     * saved_at is less than 86,400,000 ms (24 hours) old.
     */
    private val homeSectionsCacheMs = TimeUnit.HOURS.toMillis(24)

    /**
     * Hero carousel state, used only on the main thread. carregarHeroTMDB replaces the list and
     * resets heroIndex to 0, and heroRunnable advances the index. heroMovieTitle holds the title
     * last passed to atualizarHero: late background results compare against it to check they still
     * belong to the item on screen, and abrirHeroFilme uses it to look up the movie to open.
     */
    private val heroList = ArrayList<JSONObject>()
    private var heroIndex = 0
    private var heroMovieTitle: String = ""
    private val usadosTop10Filmes = HashSet<String>()

    /**
     * Glide options for the hero backdrop: decoded at 960×540, kept in both the disk and memory
     * caches, no fade. The same object is used for loads and preloads, so a preloaded image has
     * the same request options as the later load and can be served from cache.
     */
    private val heroBackdropOptions: RequestOptions = RequestOptions()
        .override(960, 540)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .centerCrop()
        .dontTransform()

    /**
     * Options for the hero logo, fitted inside 360×180. preloadHeroRange and
     * carregarLogosHeroEmSegundoPlano use them.
     */
    private val heroLogoOptions: RequestOptions = RequestOptions()
        .override(360, 180)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .fitCenter()

    /**
     * Options for the small 120×120 logo, shared by the preload in onCreate and by both header
     * logo views, so the preload warms the same entry those views later load.
     */
    private val topLogoOptions: RequestOptions = RequestOptions()
        .override(120, 120)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .fitCenter()

    /**
     * Built on first use from the shared AppHttp builder, with 8 s connect and 12 s read and write
     * timeouts and the shared disk cache. Requests from this class send Cache-Control max-age
     * headers, which let OkHttp answer from that cache while the stored response is young enough.
     */
    private val http: OkHttpClient by lazy {
        // Cache HTTP em disco (50 MB) para as requisições da Home.
        val cacheDir = java.io.File(mobileCacheDir, "http_cache")
        AppHttp.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .cache(httpCacheFor(cacheDir))
            .build()
    }

    /**
     * Three worker threads at slightly lower priority do all blocking repository, disk and network
     * work for this screen. An exception that escapes a task is only logged by the thread's
     * handler. onDestroy calls shutdownNow, which drops queued tasks and interrupts running ones;
     * results that still arrive are thrown away by the isFinishing/isDestroyed checks in their
     * main-thread posts.
     */
    private val exec: ExecutorService = Executors.newFixedThreadPool(3, ThreadFactory { runnable ->
        Thread(runnable, "MobileHomeIO").apply {
            priority = Thread.NORM_PRIORITY - 1
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, throwable ->
                Log.e(TAG, "Falha assíncrona isolada na Home", throwable)
            }
        }
    })

    /**
     * Counts as low-memory when the helper throws. When true, Glide's memory category is lowered
     * and the image preloader starts later (6 s instead of 3.5 s).
     */
    private val lowMemoryHome: Boolean by lazy { runCatching { DevicePerformanceHelper.isLowRamDevice(this) }.getOrDefault(true) }
    internal val iptvRepo: IPTVRepo by lazy { IPTVRepo(this) }
    private var currentTheme: ThemeManager.ThemePayload = ThemeManager.presetFor("premium")
    /**
     * A getter, so each TMDB URL is built with whatever key RemoteGeneralConfig returns at that
     * moment.
     */
    private val TMDB_KEY: String get() = RemoteGeneralConfig.tmdbApiKey(this)

    /**
     * Main-looper handler used for every UI post and timer in this class. onDestroy removes all of
     * its callbacks and messages.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Rotates the hero banner to the next item.
    private val heroRunnable = object : Runnable {
        // Each tick moves the index forward modulo the list size, so with three items the order is
        // 1, 2, 0, 1 and so on. It then posts itself again 8 s later. It keeps doing so even while
        // the list is empty, and stops only when the activity is finishing or destroyed or its
        // callbacks are removed.
        override fun run() {
            if (isFinishing || isDestroyed) return
            if (heroList.isNotEmpty()) {
                heroIndex = (heroIndex + 1) % heroList.size
                atualizarHero(heroList[heroIndex])
            }
            mainHandler.postDelayed(this, 8_000L)
        }
    }

    /**
     * Account poll. It calls buscarUsuario at once and then every 60 s. iniciarMonitoramentoConta
     * starts it at most once, and only for users who are not guests.
     */
    private val contaRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            buscarUsuario()
            mainHandler.postDelayed(this, 60_000L)
        }
    }

    /**
     * Writes the current time as HH:mm into homeClock every 30 s. atualizarVencimentoTopo writes
     * the expiration text into the same view.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            runCatching {
                homeClock?.text = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                    .format(java.util.Date())
            }
            mainHandler.postDelayed(this, 30_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole setup runs inside one try. Any throwable while binding views or wiring
        // listeners switches to mostrarHomeSegura, which replaces the layout and waits for a
        // usable session instead of letting the activity crash.
        try {
            BaseUrl.init(this)
            runCatching { MobileDbAutoUpdateScheduler.ensureScheduled(applicationContext) }
            runCatching { MobileDbAutoUpdateScheduler.triggerIfDue(applicationContext) }
            // Glide's memory category is set to LOW on emulators and low-RAM devices, which
            // shrinks its in-memory caches for the image-heavy rows.
            runCatching {
                com.bumptech.glide.Glide.get(this).setMemoryCategory(
                    if (isEmulator() || lowMemoryHome) com.bumptech.glide.MemoryCategory.LOW else com.bumptech.glide.MemoryCategory.NORMAL
                )
            }
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = android.graphics.Color.BLACK
            window.navigationBarColor = android.graphics.Color.BLACK

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            setContentView(R.layout.mobile_activity_home)
            // Checagem de atualização do app pouco depois de abrir a Home.
            mainHandler.postDelayed({
                if (!isFinishing && !isDestroyed) TvAppUpdateManager.check(this)
            }, 1800)
            AppAccentManager.applyBlackBackground(this, R.id.mobile_rootHome)
            try { ContentAccessManager.warm(this) } catch (_: Throwable) {}
            // Aquece o cache de continuar assistindo.
            try { ContinueWatchingSyncManager.warm(this) } catch (_: Throwable) {}

            rootHome = findViewById(R.id.mobile_rootHome)
            bottomMenu = findViewById(R.id.mobile_bottomMenu)
            homeScroll = findViewById(R.id.mobile_homeScroll)
            // The bottom menu container takes no taps or focus of its own. configurarMenu wires
            // the menu later through MobileBottomNav.bind.
            bottomMenu.isClickable = false
            bottomMenu.isFocusable = false
            bottomMenu.isFocusableInTouchMode = false
            bottomMenu.setOnTouchListener(null)
            // Applies the system bar insets by hand. The root gets the status bar height as top
            // padding. The bottom menu becomes 72 dp plus the navigation bar inset, with that
            // inset as its bottom padding. The scroll view gets the same total as bottom padding,
            // so the last row can scroll clear of the menu. Example at density 3 with a 48 px bar:
            // the menu is 216 + 48 = 264 px tall.
            ViewCompat.setOnApplyWindowInsetsListener(rootHome) { view: View, insets: WindowInsetsCompat ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(0, systemBars.top, 0, 0)

                val target = dpToPx(72)
                val params = bottomMenu.layoutParams
                params.height = target + systemBars.bottom
                bottomMenu.layoutParams = params
                bottomMenu.setPadding(0, 0, 0, systemBars.bottom)
                homeScroll.setPadding(
                    homeScroll.paddingLeft,
                    homeScroll.paddingTop,
                    homeScroll.paddingRight,
                    dpToPx(72) + systemBars.bottom
                )

                insets
            }

            swipe = findViewById(R.id.mobile_swipeRefresh)
            extraContainer = findViewById(R.id.mobile_extraContainer)


            heroBackdrop = findViewById(R.id.mobile_heroBackdrop)
            heroTitle = findViewById(R.id.mobile_heroTitle)
            heroOverview = findViewById(R.id.mobile_heroOverview)
            heroRating = findViewById(R.id.mobile_heroRating)
            heroCategory = findViewById(R.id.mobile_heroCategory)
            heroYear = findViewById(R.id.mobile_heroYear)
            heroClassification = findViewById(R.id.mobile_heroClassification)
            heroDots = findViewById(R.id.mobile_heroDots)
            btnAssistir = findViewById(R.id.mobile_btnAssistir)

            homeLogo = findViewById(R.id.mobile_homeLogo)
            homeClock = findViewById(R.id.mobile_txtClock)
            btnPerfil = findViewById(R.id.mobile_btnPerfil)
            heroLogo = findViewById(R.id.mobile_heroLogo)
            floatingHeader = findViewById(R.id.mobile_floatingHeader)
            floatingHomeLogo = findViewById(R.id.mobile_floatingHomeLogo)
            floatingMenuButton = findViewById(R.id.mobile_floatingMenuButton)
            btnHomeCast = findViewById(R.id.mobile_btnHomeCast)
            floatingCastButton = findViewById(R.id.mobile_btnFloatingCast)
            // Must run after all the views above are bound, because it resizes homeLogo,
            // homeClock, the cast button and the hero container from the screen size.
            ajustarLayoutResponsivoHome()
            runCatching { AppBackgroundManager.loadInto(findViewById(R.id.mobile_homeBackground)) }
            configurarAnimacaoHeaderExemplo()

            configurarCastHomeExemplo()
            configurarAcoesHomeReferencia()

            // Fills the top bar with the expiration stored in UserDB before any network check. A
            // missing record leaves the text empty, which atualizarVencimentoTopo shows as "Vence:
            // --".
            var vencimento = ""
            runCatching {
                val c = UserDB(this).get()
                c?.get("vencimento")?.let { vencimento = it }
            }
            atualizarVencimentoTopo(vencimento)
            // Aquece o cache de imagens da Home com atraso.
            mainHandler.postDelayed({
                if (!isFinishing && !isDestroyed) runCatching { HomeImagePreloader.warm(this) }
            }, if (lowMemoryHome) 6000L else 3500L)

            // The locally known theme is applied first. sincronizarTema(forceRemote = true) then
            // skips applying it again and only fetches the remote theme in the background.
            aplicarTema(ThemeManager.getEffectiveTheme(this))
            sincronizarTema(forceRemote = true)

            // Preloads the logo with topLogoOptions, then loads it into both header logos with the
            // same options, so all three requests share one cached decode.
            Glide.with(this)
                .load(BaseUrl.apiImage("logo.png"))
                .apply(topLogoOptions)
                .preload()

            Glide.with(this)
                .load(BaseUrl.apiImage("logo.png"))
                .apply(topLogoOptions)
                .into(homeLogo)

            floatingHomeLogo?.let { flogo ->
                Glide.with(this)
                    .load(BaseUrl.apiImage("logo.png"))
                    .apply(topLogoOptions)
                    .into(flogo)
            }

            floatingMenuButton?.setOnClickListener { SideMenuHelper.open(this) }

            btnPerfil.setOnClickListener {
                abrirTela(Intent(this, ConfigActivity::class.java))
            }

            configurarMenu()
            applyAccessVisibility()
            marcarMenuSelecionado(R.id.mobile_menuHome)
            AppAccentManager.styleBottomMenu(this, R.id.mobile_menuHome)
            // The hero is filled twice before the network answers. restaurarHeroAnterior fills it
            // synchronously from preferences. restaurarHeroDoBanco then runs in the background and
            // swaps in the backdrop file recorded in the database. carregarHeroTMDB later replaces
            // both.
            restaurarHeroAnterior()
            restaurarHeroDoBanco()

            btnAssistir.setOnClickListener { abrirHeroFilme() }
            swipe.setOnRefreshListener { atualizarHomeCompleta(forceRefresh = true) }

            // The first load uses the caches (forceRefresh false). Swipe-to-refresh calls the same
            // method with true to skip them.
            atualizarHomeCompleta(false)

            // Guests never start the 60-second account poll.
            if (!GuestMode.isGuest(this)) iniciarMonitoramentoConta()

        } catch (e: Throwable) {
            Log.e(TAG, "Falha ao abrir HomeActivity: ${e.message}", e)
            mostrarHomeSegura()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls return it.
        intent?.let { setIntent(it) }
        if (isFinishing || isDestroyed) return
        // Com a aba já aberta, o Android entra aqui sem recriar a tela; reaplica a navegação inferior.
        runCatching { MobileBottomNav.bind(this, MobileBottomNav.Item.HOME) }
        runCatching { AppAccentManager.styleBottomMenu(this, R.id.mobile_menuHome) }
        runCatching { applyAccessVisibility() }
    }

    /**
     * Sizes the header and hero from the configuration's screen size in dp, falling back to pixels
     * divided by density when the configuration reports 0. Tablets (width of 600 dp or more) get a
     * 320 dp hero; phones get 220, 238 or 252 dp depending on height. Example: a 393×851 dp phone
     * gets a 252 dp hero, because 851 is above 820, and a 146 dp logo and a 112 dp clock width,
     * because 393 falls in the band up to 430.
     */
    private fun ajustarLayoutResponsivoHome() {
        val metrics = resources.displayMetrics
        val density = metrics.density.coerceAtLeast(1f)
        val screenWidthDp = resources.configuration.screenWidthDp.takeIf { it > 0 }
            ?: (metrics.widthPixels / density).toInt()
        val screenHeightDp = resources.configuration.screenHeightDp.takeIf { it > 0 }
            ?: (metrics.heightPixels / density).toInt()

        val heroHeightDp = when {
            screenWidthDp >= 600 -> 320
            screenHeightDp <= 700 -> 220
            screenHeightDp <= 820 -> 238
            else -> 252
        }

        val logoWidthDp = when {
            screenWidthDp <= 340 -> 118
            screenWidthDp <= 380 -> 132
            screenWidthDp <= 430 -> 146
            else -> 160
        }

        val clockMaxWidthDp = when {
            screenWidthDp <= 340 -> 82
            screenWidthDp <= 380 -> 96
            screenWidthDp <= 430 -> 112
            else -> 132
        }

        // Truncates to whole pixels, so 146 dp at density 2.75 gives 401 px.
        fun dp(valueDp: Int): Int = (valueDp * density).toInt()

        // Resize failures for the header views are swallowed, so a layout without these views
        // still opens. The hero container lookup below is null-safe on its own.
        try {
            homeLogo.layoutParams = homeLogo.layoutParams.apply {
                width = dp(logoWidthDp)
            }
            homeClock?.maxWidth = dp(clockMaxWidthDp)

            btnHomeCast?.layoutParams = btnHomeCast?.layoutParams?.apply {
                width = dp(if (screenWidthDp <= 360) 34 else 38)
                height = dp(if (screenWidthDp <= 360) 34 else 38)
            }
        } catch (_: Throwable) { }

        findViewById<View>(R.id.mobile_heroContainer)?.layoutParams =
            findViewById<View>(R.id.mobile_heroContainer)?.layoutParams?.apply {
                height = dp(heroHeightDp)
            }
    }

    /**
     * Wires the home action tiles. Retro and Renew get their visibility twice: first from the
     * locally stored state, then again when RetroAccessManager.refresh and
     * RemoteFeatureFlags.refresh call back. Each callback first checks that the activity is still
     * alive. Kids visibility here comes only from ContentAccessManager.
     */
    private fun configurarAcoesHomeReferencia() {
        // Maps a tile id to its destination. Renew goes through RenewFeatureGate.openMobile
        // instead of abrirTela, and any other id does nothing.
        fun abrirDestinoHome(destino: Int) {
            val intent = when (destino) {
                R.id.mobile_homeActionLive -> Intent(this, LiveActivity::class.java)
                R.id.mobile_homeActionMovies -> Intent(this, MoviesActivity::class.java)
                R.id.mobile_homeActionSeries -> Intent(this, SeriesActivity::class.java)
                R.id.mobile_homeActionKids -> Intent(this, KidsActivity::class.java)
                R.id.mobile_homeActionRetro -> Intent(this, RetroGamesActivity::class.java)
                R.id.mobile_homeActionRenew -> {
                    RenewFeatureGate.openMobile(this)
                    return
                }
                else -> return
            }
            abrirTela(intent)
        }

        findViewById<View>(R.id.mobile_homeActionLive)?.setOnClickListener {
            abrirDestinoHome(R.id.mobile_homeActionLive)
        }
        findViewById<View>(R.id.mobile_homeActionMovies)?.setOnClickListener {
            abrirDestinoHome(R.id.mobile_homeActionMovies)
        }
        findViewById<View>(R.id.mobile_homeActionSeries)?.setOnClickListener {
            abrirDestinoHome(R.id.mobile_homeActionSeries)
        }

        findViewById<View>(R.id.mobile_homeActionRetro)?.let { actionView ->
            actionView.visibility = if (RetroAccessManager.isEnabled(this)) View.VISIBLE else View.GONE
            actionView.setOnClickListener {
                abrirDestinoHome(R.id.mobile_homeActionRetro)
            }
        }
        RetroAccessManager.refresh(this) { enabled ->
            if (isFinishing || isDestroyed) return@refresh
            findViewById<View>(R.id.mobile_homeActionRetro)?.visibility =
                if (enabled) View.VISIBLE else View.GONE
        }

        findViewById<View>(R.id.mobile_homeActionKids)?.let { actionView ->
            actionView.visibility = if (ContentAccessManager.isKidsTabAllowed(this)) View.VISIBLE else View.GONE
            actionView.setOnClickListener {
                abrirDestinoHome(R.id.mobile_homeActionKids)
            }
        }

        findViewById<View>(R.id.mobile_homeActionRenew)?.let { actionView ->
            actionView.visibility = if (RenewFeatureGate.isEnabled(this)) View.VISIBLE else View.GONE
            actionView.setOnClickListener {
                abrirDestinoHome(R.id.mobile_homeActionRenew)
            }
        }

        RemoteFeatureFlags.refresh(this) { flags ->
            if (isFinishing || isDestroyed) return@refresh
            findViewById<View>(R.id.mobile_homeActionRenew)?.visibility =
                if (flags.renewEnabled) View.VISIBLE else View.GONE
            findViewById<View>(R.id.mobile_homeActionRetro)?.visibility =
                if (flags.retroEnabled) View.VISIBLE else View.GONE
        }

        try {
            AppAccentManager.applyToView(findViewById(R.id.mobile_rootHome))
        } catch (_: Throwable) { }
    }

    /**
     * Heuristic check on build properties. Any single match, such as a fingerprint containing
     * "generic" or a product containing "sdk", counts as an emulator, and an error while reading
     * the properties counts as a real device. The result lowers Glide's memory use and lengthens
     * the deferred delay in onResume.
     */
    private fun isEmulator(): Boolean {
        return try {
            val f = Build.FINGERPRINT.lowercase(Locale.US)
            val m = Build.MODEL.lowercase(Locale.US)
            val manuf = Build.MANUFACTURER.lowercase(Locale.US)
            val brand = Build.BRAND.lowercase(Locale.US)
            val product = Build.PRODUCT.lowercase(Locale.US)
            f.contains("generic") ||
                f.contains("unknown") ||
                m.contains("emulator") ||
                m.contains("android sdk built for") ||
                manuf.contains("genymotion") ||
                brand.startsWith("generic") ||
                product.contains("sdk") ||
                product.contains("emulator")
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Fallback screen used when onCreate throws. It builds a plain black layout in code, without
     * the XML layout, and starts the session check after 1.4 s. If even this fails, the activity
     * finishes.
     */
    private fun mostrarHomeSegura() {
        try {
            window.statusBarColor = Color.BLACK
            window.navigationBarColor = Color.BLACK

            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24))
                setBackgroundColor(Color.BLACK)
            }

            val titulo = TextView(this).apply {
                text = "Preparando o aplicativo"
                setTextColor(Color.WHITE)
                textSize = 20f
                gravity = Gravity.CENTER
            }

            val texto = TextView(this).apply {
                text = "Aguarde enquanto o catálogo é organizado."
                setTextColor(Color.parseColor("#CCFFFFFF"))
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(0, dpToPx(10), 0, 0)
            }

            root.addView(titulo)
            root.addView(texto)
            setContentView(root)

            // Aguarda um pouco antes de verificar a sessão.
            mainHandler.postDelayed({
                continuarHomeSeguraQuandoSessaoPronta()
            }, 1400L)
        } catch (_: Throwable) {
            try { finish() } catch (_: Throwable) { }
        }
    }

    /**
     * Decides where the fallback screen goes next. A session counts only when host, user and
     * password are all non-blank in both the iptv preferences and UserDB; in that case it restarts
     * from SplashActivity with CLEAR_TOP and finishes. Otherwise, while PanelSessionState reports
     * the login grace period, it retries every 1.5 s, at most 18 times (about 27 s). After that it
     * forces a logout.
     */
    private fun continuarHomeSeguraQuandoSessaoPronta(tentativa: Int = 0) {
        if (isFinishing || isDestroyed) return

        try {
            val prefs = mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
            val hostPrefs = prefs.getString("host", "").orEmpty().trim()
            val userPrefs = prefs.getString("user", "").orEmpty().trim()
            val passPrefs = prefs.getString("pass", "").orEmpty().trim()

            val creds = try { UserDB(this).get() } catch (_: Throwable) { null }
            val hostDb = creds?.get("dns").orEmpty().trim()
            val userDb = creds?.get("username").orEmpty().trim()
            val passDb = creds?.get("password").orEmpty().trim()

            val temSessao = hostPrefs.isNotBlank() && userPrefs.isNotBlank() && passPrefs.isNotBlank() &&
                hostDb.isNotBlank() && userDb.isNotBlank() && passDb.isNotBlank()

            if (temSessao) {
                startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
                return
            }

            // Durante a carência do login, tenta novamente antes de forçar o logout.
            if (PanelSessionState.isInLoginGrace(this, 30_000L) && tentativa < 18) {
                mainHandler.postDelayed({ continuarHomeSeguraQuandoSessaoPronta(tentativa + 1) }, 1500L)
                return
            }

            MacPanelSync.forcarLogout(this, "Acesso não configurado. Faça login novamente.", "local_session_missing")
        } catch (_: Throwable) {
            // On an exception it only retries while the grace period lasts. Outside that period no
            // logout is forced and the placeholder screen stays.
            if (PanelSessionState.isInLoginGrace(this, 30_000L) && tentativa < 18) {
                mainHandler.postDelayed({ continuarHomeSeguraQuandoSessaoPronta(tentativa + 1) }, 1500L)
            }
        }
    }

    /**
     * Always switches the theme mode to AUTO first. With forceRemote false it applies the
     * effective local theme at once. In both cases the remote payload is fetched on exec and
     * applied on the main thread, but only if it is non-null and the activity is still alive.
     */
    private fun sincronizarTema(forceRemote: Boolean = false) {
        ThemeManager.setMode(this, ThemeManager.Mode.AUTO)

        if (!forceRemote) {
            aplicarTema(ThemeManager.getEffectiveTheme(this))
        }

        exec.execute {
            val payload = ThemeManager.fetchRemoteTheme(this)
            if (payload != null) {
                mainHandler.post {
                    if (!isFinishing && !isDestroyed) {
                        aplicarTema(payload)
                    }
                }
            }
        }
    }

    /**
     * Drives the floating header from the scroll position: progress goes from 0 to 1 over the
     * first 150 pixels of scroll. Example at scrollY 75: progress is 0.5, the header shows at
     * alpha 0.5, shifted up by about 6 dp, the main logo is at alpha 0.5 and scale 0.96, and the
     * profile button is at alpha 0.745. The header stays GONE until progress passes 0.04, which is
     * 6 px of scroll.
     */
    private fun configurarAnimacaoHeaderExemplo() {
        val header = floatingHeader ?: return
        header.visibility = View.GONE
        header.alpha = 0f
        header.translationY = -dpToPx(12).toFloat()
        homeLogo.alpha = 1f
        btnPerfil.alpha = 0.92f
        floatingMenuButton?.setOnClickListener {
            SideMenuHelper.open(this)
        }

        homeScroll.setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, _ ->
            val start = 0f
            val end = 150f
            val progress = ((scrollY.toFloat() - start) / (end - start)).coerceIn(0f, 1f)

            header.visibility = if (progress > 0.04f) View.VISIBLE else View.GONE
            header.alpha = progress
            header.translationY = dpToPx((-12 + (12 * progress))).toFloat()
            homeLogo.alpha = (1f - progress).coerceIn(0f, 1f)
            btnPerfil.alpha = (0.92f - (0.35f * progress)).coerceIn(0.55f, 0.92f)
            val scale = 1f - (0.08f * progress)
            homeLogo.scaleX = scale
            homeLogo.scaleY = scale
        })
    }

    /**
     * Stores the theme before the guard, so dotDrawable can read it even when called before the
     * views exist. The rest restyles the hero text, buttons and menu and needs the views bound,
     * hence the isInitialized check on btnAssistir. The overview text uses the theme text color at
     * 86% of its alpha, and the rating always keeps a fixed gold.
     */
    private fun aplicarTema(theme: ThemeManager.ThemePayload) {
        currentTheme = theme

        if (!::btnAssistir.isInitialized) return

        rootHome.setBackgroundColor(Color.BLACK)

        AppAccentManager.styleBottomMenu(this, R.id.mobile_menuHome)
        AppAccentManager.styleHomePrimaryButton(btnAssistir, this)
        AppAccentManager.styleTopActionButtons(
            this,
            R.id.mobile_btnPerfil,
            R.id.mobile_btnHomeCast,
            R.id.mobile_btnFloatingCast
        )

        aplicarPerfilDiscretoHome()
        aplicarBotoesCastDiscretos()

        // Hero
        heroTitle.setTextColor(theme.textOnAccent)
        heroRating.setTextColor(Color.parseColor("#FFD966"))
        heroCategory.setTextColor(theme.textOnAccent)
        heroYear.setTextColor(theme.textOnAccent)
        heroClassification.setTextColor(theme.textOnAccent)
        heroOverview.setTextColor(adjustAlpha(theme.textOnAccent, 0.86f))

        marcarMenuSelecionado(R.id.mobile_menuHome)
        atualizarDotsHero(false)
    }

    /**
     * The icon is tinted white at alpha 230 of 255 on a neutral background. The profile button and
     * the floating menu button get the same style.
     */
    private fun aplicarPerfilDiscretoHome() {
        val botaoPerfil = btnPerfil ?: return
        val corIcone = Color.argb(230, 255, 255, 255)
        botaoPerfil.setBackgroundResource(R.drawable.mobile_bg_profile_neutral_white)
        botaoPerfil.imageTintList = ColorStateList.valueOf(corIcone)
        botaoPerfil.alpha = 0.96f

        floatingMenuButton?.apply {
            setBackgroundResource(R.drawable.mobile_bg_profile_neutral_white)
            imageTintList = ColorStateList.valueOf(corIcone)
            alpha = 0.96f
        }
    }

    /**
     * Both cast buttons get a fully rounded border drawable (radius 999) with a faint white fill
     * and stroke. A button that is null is skipped.
     */
    private fun aplicarBotoesCastDiscretos() {
        val accentSoft = Color.argb(64, 255, 255, 255)
        val fillColor = Color.parseColor("#22FFFFFF")
        listOf(btnHomeCast, floatingCastButton).forEach { button ->
            button?.apply {
                background = AppAccentManager.createBorderDrawable(this@HomeActivity, fillColor, accentSoft, 999, 1)
                alpha = 0.96f
            }
        }
    }

    /**
     * Tries to attach each cast button to the Cast framework. If that throws, the button instead
     * opens CastMediaHelper's device chooser on click. The one-time tutorial is posted 850 ms
     * later, because it reads measured view positions.
     */
    private fun configurarCastHomeExemplo() {
        listOf(btnHomeCast, floatingCastButton).forEach { button ->
            button ?: return@forEach
            try {
                CastButtonFactory.setUpMediaRouteButton(this, button)
                button.visibility = View.VISIBLE
            } catch (_: Throwable) {
                button.setOnClickListener { CastMediaHelper.openDeviceChooser(this) }
            }
        }
        mainHandler.postDelayed({ mostrarTutorialCastHome() }, 850L)
    }

    /**
     * Shows the cast tutorial once, as recorded in the cast_tutorial_home preferences. It returns
     * early unless the button is shown and the root is a measured FrameLayout. It marks the
     * tutorial as seen before building anything, so a failure later in this method still counts as
     * seen.
     */
    private fun mostrarTutorialCastHome() {
        try {
            val prefs = mobileSharedPreferences("cast_tutorial_home", MODE_PRIVATE)
            if (prefs.getBoolean("seen", false)) return

            val targetButton = btnHomeCast ?: return
            if (!targetButton.isShown) return
            val root = rootHome as? FrameLayout ?: return
            if (root.width <= 0 || root.height <= 0) return
            prefs.edit().putBoolean("seen", true).apply()

            val accent = AppAccentManager.getAccentColor(this)
            val darkAccent = mixWithBlack(accent, 0.35f)

            val overlay = FrameLayout(this).apply {
                setBackgroundColor(Color.TRANSPARENT)
                isClickable = true
                isFocusable = true
            }

            val buttonLocation = IntArray(2)
            val rootLocation = IntArray(2)
            targetButton.getLocationOnScreen(buttonLocation)
            root.getLocationOnScreen(rootLocation)
            // Center of the cast button in root coordinates, found by subtracting the root's
            // screen position from the button's. The glow ring below is centered on this point by
            // subtracting half of its 72 dp size.
            val targetX = buttonLocation[0] - rootLocation[0] + targetButton.width / 2
            val targetY = buttonLocation[1] - rootLocation[1] + targetButton.height / 2

            // Card ocupa metade da largura da tela, alinhado à direita.
            val cardWidth = (root.width / 2).coerceAtLeast(dpToPx(180))
            // Container transparente alinhado à direita para a peça nunca invadir a esquerda.
            val pieceContainer = FrameLayout(this).apply {
                isClickable = false
                clipChildren = false
                clipToPadding = false
            }
            val containerLp = FrameLayout.LayoutParams(cardWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END)
            overlay.addView(pieceContainer, containerLp)

            // Diâmetro do balão circular: limitado à faixa direita, entre 180dp e 285dp.
            val balloonSize = cardWidth.coerceAtMost(dpToPx(285)).coerceAtLeast(dpToPx(180))

            val balloon = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.argb(238, Color.red(darkAccent), Color.green(darkAccent), Color.blue(darkAccent)))
                    setStroke(dpToPx(2), Color.argb(230, 255, 255, 255))
                }
                elevation = dpToPx(24).toFloat()
            }

            val title = TextView(this).apply {
                text = getString(R.string.mobile_introducing_cast)
                setTextColor(Color.WHITE)
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                includeFontPadding = false
                setShadowLayer(3f, 0f, 2f, Color.argb(120, 0, 0, 0))
            }
            val subtitle = TextView(this).apply {
                text = "Toque no ícone para transmitir na sua TV"
                setTextColor(Color.argb(230, 255, 255, 255))
                textSize = 12.5f
                gravity = Gravity.CENTER
                setPadding(dpToPx(10), dpToPx(10), dpToPx(10), 0)
                includeFontPadding = false
            }
            balloon.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            balloon.addView(subtitle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // Balão abaixo do botão Cast, sem ultrapassar a base da tela.
            val bubbleTop = (targetY + dpToPx(56)).coerceAtMost(root.height - balloonSize - dpToPx(28)).coerceAtLeast(dpToPx(96))
            val baseParams = FrameLayout.LayoutParams(balloonSize, balloonSize, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = bubbleTop
            }
            pieceContainer.addView(balloon, baseParams)

            val targetSize = dpToPx(72)
            val targetGlowView = View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.argb(62, Color.red(accent), Color.green(accent), Color.blue(accent)))
                    setStroke(dpToPx(3), Color.WHITE)
                }
                elevation = dpToPx(30).toFloat()
            }
            val glowLp = FrameLayout.LayoutParams(targetSize, targetSize).apply {
                leftMargin = targetX - targetSize / 2
                topMargin = targetY - targetSize / 2
            }
            overlay.addView(targetGlowView, glowLp)

            // Destaca também o botão real com um leve aumento e elevação.
            val originalButtonElevation = targetButton.elevation
            val originalScaleX = targetButton.scaleX
            val originalScaleY = targetButton.scaleY
            targetButton.elevation = dpToPx(32).toFloat()
            targetButton.animate().scaleX(1.13f).scaleY(1.13f).setDuration(180).start()

            fun dismiss() {
                targetButton.elevation = originalButtonElevation
                targetButton.animate().scaleX(originalScaleX).scaleY(originalScaleY).setDuration(160).start()
                overlay.animate().alpha(0f).setDuration(180).withEndAction {
                    root.removeView(overlay)
                }.start()
            }
            overlay.setOnClickListener { dismiss() }

            root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlay.postDelayed({ dismiss() }, 6500L)
        } catch (_: Throwable) {
        }
    }

    /**
     * Rounded rectangle with a 2 dp stroke. The radius is given in dp and truncated to pixels.
     */
    private fun roundedDrawable(fillColor: Int, strokeColor: Int, radiusDp: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(radiusDp).toFloat()
            setColor(fillColor)
            setStroke(dpToPx(2), strokeColor)
        }
    }

    /**
     * Both overloads multiply by the display density and truncate toward zero, so 3 dp at density
     * 2.75 becomes 8 px. Negative inputs, such as the header's upward offset, give negative pixel
     * values.
     */
    private fun dpToPx(value: Float): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun dpToPx(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun circleDrawable(fillColor: Int, strokeColor: Int, radiusDp: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(radiusDp).toFloat()
            setColor(fillColor)
            setStroke(dpToPx(2), strokeColor)
        }
    }

    /**
     * Rounds only the top-left and top-right corners. The first four radii are the top pair (an x
     * and a y each); the last four are the bottom pair, left at zero.
     */
    private fun topRoundedDrawable(fillColor: Int, strokeColor: Int, topRadius: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = floatArrayOf(
                dpToPx(topRadius).toFloat(),
                dpToPx(topRadius).toFloat(),
                dpToPx(topRadius).toFloat(),
                dpToPx(topRadius).toFloat(),
                0f,
                0f,
                0f,
                0f
            )
            setColor(fillColor)
            setStroke(dpToPx(2), strokeColor)
        }
    }

    /**
     * The active dot uses the theme's focus color. Inactive dots use the theme's text color at 42%
     * of its alpha.
     */
    private fun dotDrawable(active: Boolean): GradientDrawable {
        val color = if (active) currentTheme.focusColor else adjustAlpha(currentTheme.textOnAccent, 0.42f)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(3).toFloat()
            setColor(color)
        }
    }

    /**
     * Restyles every existing dot for the current heroIndex. The active dot grows to 26 dp wide
     * with full alpha and a slight vertical stretch; the others are 8 dp wide at alpha 0.58. A
     * duration of 0 applies the change at once, which is used after theme changes and when the
     * dots are created.
     */
    private fun atualizarDotsHero(animated: Boolean = true) {
        val dots = heroDots ?: return
        for (i in 0 until dots.childCount) {
            val child = dots.getChildAt(i)
            val active = i == heroIndex
            child.background = dotDrawable(active)
            val lp = (child.layoutParams as? LinearLayout.LayoutParams) ?: LinearLayout.LayoutParams(dpToPx(8), dpToPx(3))
            lp.width = dpToPx(if (active) 26 else 8)
            lp.height = dpToPx(3)
            lp.setMargins(dpToPx(3), 0, dpToPx(3), 0)
            child.layoutParams = lp
            child.animate()
                .alpha(if (active) 1f else 0.58f)
                .scaleY(if (active) 1.18f else 1f)
                .setDuration(if (animated) 220 else 0)
                .start()
        }
    }

    /**
     * Fades and slides in the visible hero views one after another. Each position in the list adds
     * 16 ms of delay, hidden views included, and the delay is capped at 95 ms, so the eighth view
     * (btnAssistir, 7 × 16 = 112 ms) starts at 95 ms. Running animations are cancelled first, so
     * quick hero changes start each animation over.
     */
    private fun animarHeroInfo() {
        val views = listOf(heroLogo, heroTitle, heroRating, heroOverview, heroCategory, heroYear, heroClassification, btnAssistir)
        var delay = 0L
        views.forEach { v ->
            if (v.visibility == View.VISIBLE) {
                v.animate().cancel()
                v.alpha = 0f
                v.translationY = dpToPx(10).toFloat()
                v.animate().alpha(1f).translationY(0f).setStartDelay(delay.coerceAtMost(95L)).setDuration(260).start()
            }
            delay += 16L
        }
    }

    /**
     * Scales only the alpha channel. Opaque white with factor 0.86 gets alpha 219 (255 × 0.86 =
     * 219.3, truncated).
     */
    private fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = (Color.alpha(color) * factor).toInt().coerceIn(0, 255)
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Darkens toward black by keeping (1 − ratio) of each channel, so with ratio 0.35 a red value
     * of 200 becomes 130. The alpha is dropped and the result is opaque.
     */
    private fun mixWithBlack(color: Int, blackRatio: Float): Int {
        val ratio = blackRatio.coerceIn(0f, 1f)
        val keep = 1f - ratio
        return Color.rgb(
            (Color.red(color) * keep).toInt().coerceIn(0, 255),
            (Color.green(color) * keep).toInt().coerceIn(0, 255),
            (Color.blue(color) * keep).toInt().coerceIn(0, 255)
        )
    }

    /**
     * The single path for opening other screens from this activity. It does nothing once the
     * activity is finishing; otherwise it leaves the decision to GuestMode.openOrBlock.
     */
    internal fun abrirTela(intent: Intent) {
        if (isFinishing || isDestroyed) return
        GuestMode.openOrBlock(this, intent)
    }

    private fun configurarMenu() {
        MobileBottomNav.bind(this, MobileBottomNav.Item.HOME)
    }

    private fun marcarMenuSelecionado(menuId: Int) {
        AppAccentManager.styleBottomMenu(this, menuId)
    }

    /**
     * Starts a full home load. Each section runs as its own main-thread task, staggered by 0 to
     * 300 ms. The hero task is posted first but runs after prepararContainersHome, which executes
     * synchronously and rebuilds every container. The refresh spinner is hidden after 550 ms
     * whether or not the sections have finished.
     */
    private fun atualizarHomeCompleta(forceRefresh: Boolean) {
        homeForceRefresh = forceRefresh
        swipe.isRefreshing = forceRefresh

        runHomeStartupTask("hero", if (forceRefresh) 0L else 80L) { carregarHeroTMDB() }
        prepararContainersHome()
        runHomeStartupTask("streamings", 0L) { carregarCarrosselStreamings() }
        runHomeStartupTask("continuar", 0L) { carregarContinuarAssistindo() }
        runHomeStartupTask("jogos", 120L) { carregarJogosFutebolHome() }
        runHomeStartupTask("canais", 120L) { carregarCarrosselCanais() }
        runHomeStartupTask("top10_filmes", 200L) { carregarTop10FilmesTMDB() }
        runHomeStartupTask("top10_series", 200L) { carregarTop10SeriesHome() }
        runHomeStartupTask("extras", 300L) { carregarFaixasExtrasHome() }

        mainHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            if (::swipe.isInitialized) swipe.isRefreshing = false
        }, 550L)
    }

    // Helper central: a falha de uma seção da Home (inclusive falta de memória)
    // fica isolada naquele bloco; as demais seções continuam carregando normalmente.
    private fun runHomeStartupTask(tag: String, delayMs: Long, block: () -> Unit) {
        mainHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            try {
                block()
            } catch (error: OutOfMemoryError) {
                Log.e("HomeActivity", "Memória insuficiente carregando seção $tag", error)
                try { Glide.get(this).clearMemory() } catch (_: Throwable) {}
                try { System.gc() } catch (_: Throwable) {}
            } catch (error: Throwable) {
                Log.e("HomeActivity", "Falha isolada carregando seção $tag", error)
            }
        }, delayMs)
    }

    /**
     * Clears all previously drawn sections and creates new containers, then adds them in display
     * order: streamings, continue watching, football, channels, top movies, movie releases, top
     * series, recent series, then the rest. Because each loader targets its own container, the
     * rows keep this order however late their data arrives.
     */
    private fun prepararContainersHome() {
        extraContainer.removeAllViews()

        streamingsHomeContainer = criarContainerHomeSecao()
        continuarHomeContainer = criarContainerHomeSecao()
        canaisHomeContainer = criarContainerHomeSecao()
        jogosFutebolHomeContainer = criarContainerHomeSecao()
        top10FilmesHomeContainer = criarContainerHomeSecao()
        filmesLancamentosHomeContainer = criarContainerHomeSecao()
        top10SeriesHomeContainer = criarContainerHomeSecao()
        seriesRecentesHomeContainer = criarContainerHomeSecao()
        restanteHomeContainer = criarContainerHomeSecao()
        capasHomeContainer = restanteHomeContainer

        streamingsHomeContainer?.let { extraContainer.addView(it) }
        continuarHomeContainer?.let { extraContainer.addView(it) }
        jogosFutebolHomeContainer?.let { extraContainer.addView(it) }
        canaisHomeContainer?.let { extraContainer.addView(it) }
        top10FilmesHomeContainer?.let { extraContainer.addView(it) }
        filmesLancamentosHomeContainer?.let { extraContainer.addView(it) }
        top10SeriesHomeContainer?.let { extraContainer.addView(it) }
        seriesRecentesHomeContainer?.let { extraContainer.addView(it) }
        restanteHomeContainer?.let { extraContainer.addView(it) }
    }

    private fun criarContainerHomeSecao(): LinearLayout {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        container.setClipToPadding(false)
        container.setClipChildren(false)
        return container
    }

    // Falls back to the first container that exists when no target is given.
    private fun containerSeguro(container: LinearLayout?): LinearLayout {
        return container ?: restanteHomeContainer ?: capasHomeContainer ?: extraContainer
    }

    /**
     * Appends a titled horizontal row to the chosen container. Titles that start with "Top 10"
     * (any case) are uppercased and shown in 16 sp bold; all others are 18 sp regular. A "Ver
     * mais" link is added only when onVerMais is given. Nothing is added once the activity is
     * finishing.
     */
    private fun addSection(
        titulo: String,
        adapter: RecyclerView.Adapter<*>,
        onVerMais: (() -> Unit)? = null,
        targetContainer: LinearLayout? = null
    ) {
        if (isFinishing || isDestroyed) return
        val titlePadding = dpToPx(10)

        val titleRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, titlePadding, 0, dpToPx(6))
            gravity = Gravity.CENTER_VERTICAL
        }
        val isTop10 = titulo.startsWith("Top 10", ignoreCase = true)

        titleRow.addView(View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(AppAccentManager.getAccentColor(this@HomeActivity))
            }
            layoutParams = LinearLayout.LayoutParams(dpToPx(10), dpToPx(10)).apply {
                marginStart = 0
                marginEnd = dpToPx(10)
            }
        })

        titleRow.addView(TextView(this).apply {
            text = if (isTop10) titulo.uppercase(Locale.getDefault()) else titulo
            textSize = if (isTop10) 16f else 18f
            typeface = if (isTop10) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        })

        if (onVerMais != null) {
            titleRow.addView(TextView(this).apply {
                text = "Ver mais"
                textSize = 14f
                setTextColor(AppAccentManager.getAccentColor(this@HomeActivity))
                setPadding(dpToPx(12), 0, 0, 0)
                isClickable = true
                isFocusable = false
                setOnClickListener { onVerMais() }
            })
        }

        val recyclerView = RecyclerView(this)

        // Row tuning: 8 items are prefetched on first layout, 14 off-screen views are kept, up to
        // 20 recycled views of type 0 are pooled, item animations are off, and nested scrolling is
        // disabled so vertical scrolling stays with the outer NestedScrollView.
        recyclerView.apply {
            layoutManager =
                LinearLayoutManager(
                    this.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                ).apply {
                    initialPrefetchItemCount = 8
                }

            setHasFixedSize(true)

            setItemViewCacheSize(14)

            recycledViewPool.setMaxRecycledViews(
                0,
                20
            )

            itemAnimator = null

            isNestedScrollingEnabled = false

            overScrollMode =
                android.view.View.OVER_SCROLL_NEVER

            this.adapter = adapter
        }

        // The container is chosen at this moment. With no target and no prepared containers, the
        // row goes straight into extraContainer.
        val activeContainer = containerSeguro(targetContainer)
        activeContainer.addView(titleRow)
        activeContainer.addView(recyclerView)
    }

    /**
     * Folder for the section cache files under mobileFilesDir, created when missing.
     */
    private fun homeSectionCacheDir(): File {
        val dir = File(mobileFilesDir, "home_sections_cache")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Replaces every character other than a letter, digit, underscore or hyphen with an
     * underscore, so a key such as "em alta" maps to em_alta.json.
     */
    private fun homeSectionCacheFile(key: String): File {
        val safe = key.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        return File(homeSectionCacheDir(), "$safe.json")
    }

    /**
     * A file is fresh when saved_at is positive and less than 24 hours old. A file without
     * saved_at reads as 0 and is never fresh.
     */
    private fun cacheFresh(root: JSONObject): Boolean {
        val savedAt = root.optLong("saved_at", 0L)
        return savedAt > 0L && System.currentTimeMillis() - savedAt < homeSectionsCacheMs
    }

    /**
     * Only the fields the home rows need are saved. tmdb_rating is written only when present, so
     * movieFromJson can give null back for items that had none.
     */
    private fun movieToJson(item: MovieItem): JSONObject {
        return JSONObject().apply {
            put("nome", item.nome)
            put("logo", item.logo)
            put("url", item.url)
            put("category", item.category)
            item.tmdb_rating?.let { put("tmdb_rating", it.toDouble()) }
        }
    }

    private fun seriesToJson(item: SeriesItem): JSONObject {
        return JSONObject().apply {
            put("nome", item.nome)
            put("logo", item.logo)
            put("category", item.category)
            put("seriesId", item.seriesId)
            item.tmdb_rating?.let { put("tmdb_rating", it.toDouble()) }
        }
    }

    /**
     * Missing string fields come back as empty strings from optString.
     */
    private fun movieFromJson(obj: JSONObject): MovieItem {
        return MovieItem(
            nome = obj.optString("nome"),
            logo = obj.optString("logo"),
            url = obj.optString("url"),
            category = obj.optString("category"),
            tmdb_rating = if (obj.has("tmdb_rating")) obj.optDouble("tmdb_rating").toFloat() else null
        )
    }

    private fun seriesFromJson(obj: JSONObject): SeriesItem {
        return SeriesItem(
            nome = obj.optString("nome"),
            logo = obj.optString("logo"),
            category = obj.optString("category"),
            seriesId = obj.optString("seriesId"),
            tmdb_rating = if (obj.has("tmdb_rating")) obj.optDouble("tmdb_rating").toFloat() else null
        )
    }

    /**
     * Both arrays are always written. The kind field tells renderHomeCacheSection which one to
     * use.
     */
    private fun sectionToJson(section: HomeCacheSection): JSONObject {
        val movies = JSONArray().apply { section.movies.forEach { put(movieToJson(it)) } }
        val series = JSONArray().apply { section.series.forEach { put(seriesToJson(it)) } }
        return JSONObject().apply {
            put("title", section.title)
            put("kind", section.kind)
            put("showRank", section.showRank)
            put("contentType", section.contentType)
            put("category", section.category)
            put("screenTitle", section.screenTitle)
            put("movies", movies)
            put("series", series)
        }
    }

    /**
     * Reads leniently: missing arrays become empty, entries that are not objects are skipped, and
     * missing flags default to false or to empty text.
     */
    private fun sectionFromJson(obj: JSONObject): HomeCacheSection {
        val moviesJson = obj.optJSONArray("movies") ?: JSONArray()
        val seriesJson = obj.optJSONArray("series") ?: JSONArray()
        val movies = ArrayList<MovieItem>()
        val series = ArrayList<SeriesItem>()
        for (i in 0 until moviesJson.length()) {
            moviesJson.optJSONObject(i)?.let { movies.add(movieFromJson(it)) }
        }
        for (i in 0 until seriesJson.length()) {
            seriesJson.optJSONObject(i)?.let { series.add(seriesFromJson(it)) }
        }
        return HomeCacheSection(
            title = obj.optString("title"),
            kind = obj.optString("kind"),
            showRank = obj.optBoolean("showRank", false),
            contentType = obj.optString("contentType"),
            category = obj.optString("category"),
            screenTitle = obj.optString("screenTitle"),
            movies = movies,
            series = series
        )
    }

    /**
     * Routes a cached section by its lowercased title. Titles starting with "top 10 filmes" go to
     * the top movies slot. Titles containing lançamento or lancamento, or exactly "recentes", go
     * to movie releases. Titles starting with "top 10 séries" or "top 10 series" go to top series,
     * and titles containing "séries recentes" or "series recentes" go to recent series. Everything
     * else goes to the general container. The titles the loaders write follow these rules, so
     * cached rows land where live rows would.
     */
    private fun targetContainerForSection(section: HomeCacheSection): LinearLayout? {
        val title = section.title.lowercase(Locale.getDefault())
        return when {
            title.startsWith("top 10 filmes") -> top10FilmesHomeContainer
            title.contains("lançamento") || title.contains("lancamento") || title == "recentes" ->
                filmesLancamentosHomeContainer
            title.startsWith("top 10 séries") || title.startsWith("top 10 series") ->
                top10SeriesHomeContainer
            title.contains("séries recentes") || title.contains("series recentes") ->
                seriesRecentesHomeContainer
            else -> restanteHomeContainer
        }
    }

    /**
     * Turns a cached section back into a row. It returns false and draws nothing when the title is
     * blank or the list for its kind is empty. Kind "series" uses the series adapter and any other
     * kind the movie adapter. A title of "Recentes" is shown as "Filmes em lançamentos". The Ver
     * mais action depends on contentType: a category screen for movie or series with a category,
     * the full movies or series screen for the *_screen types, and none otherwise.
     */
    private fun renderHomeCacheSection(section: HomeCacheSection, targetContainer: LinearLayout? = null): Boolean {
        if (section.title.isBlank()) return false
        val adapter = if (section.kind == "series") {
            if (section.series.isEmpty()) return false
            Top10SeriesAdapter(this, ArrayList(section.series), section.showRank)
        } else {
            if (section.movies.isEmpty()) return false
            Top10Adapter(this, ArrayList(section.movies), section.showRank)
        }
        val displayTitle = if (section.title.equals("Recentes", ignoreCase = true)) {
            "Filmes em lançamentos"
        } else {
            section.title
        }
        val onVerMais: (() -> Unit)? = when {
            section.contentType == "movie" && section.category.isNotBlank() -> {
                {
                    abrirCategoriaCompleta(
                        "movie",
                        section.category,
                        section.screenTitle.ifBlank { displayTitle }
                    )
                }
            }
            section.contentType == "series" && section.category.isNotBlank() -> {
                {
                    abrirCategoriaCompleta(
                        "series",
                        section.category,
                        section.screenTitle.ifBlank { displayTitle }
                    )
                }
            }
            section.contentType == "movies_screen" -> {
                { abrirTela(Intent(this, MoviesActivity::class.java)) }
            }
            section.contentType == "series_screen" -> {
                { abrirTela(Intent(this, SeriesActivity::class.java)) }
            }
            else -> null
        }
        addSection(displayTitle, adapter, onVerMais, targetContainer ?: targetContainerForSection(section))
        return true
    }

    /**
     * Draws a single-section cache file synchronously inside the calling main-thread task. Any
     * miss returns false so the caller fetches fresh data: a forced refresh, no file, a stale
     * file, no section, a refused render or a parse error.
     */
    private fun tryRenderHomeSectionCache(key: String): Boolean {
        if (homeForceRefresh) return false
        return try {
            val file = homeSectionCacheFile(key)
            if (!file.exists()) return false
            val root = JSONObject(file.readText())
            if (!cacheFresh(root)) return false
            val section = root.optJSONObject("section") ?: return false
            renderHomeCacheSection(sectionFromJson(section))
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Writes {saved_at, section} as one JSON file. Write failures are ignored, so the next launch
     * simply fetches again.
     */
    private fun saveHomeSectionCache(key: String, section: HomeCacheSection) {
        runCatching {
            val root = JSONObject().apply {
                put("saved_at", System.currentTimeMillis())
                put("section", sectionToJson(section))
            }
            homeSectionCacheFile(key).writeText(root.toString())
        }
    }

    /**
     * Variant for files holding several sections. It draws every section in the file and returns
     * true if at least one produced a row, so the caller skips the fetch even when some cached
     * sections were empty.
     */
    private fun tryRenderHomeCompositeCache(key: String): Boolean {
        if (homeForceRefresh) return false
        return try {
            val file = homeSectionCacheFile(key)
            if (!file.exists()) return false
            val root = JSONObject(file.readText())
            if (!cacheFresh(root)) return false
            val sections = root.optJSONArray("sections") ?: return false
            var rendered = false
            for (i in 0 until sections.length()) {
                val obj = sections.optJSONObject(i) ?: continue
                val section = sectionFromJson(obj) ?: continue
                if (renderHomeCacheSection(section)) rendered = true
            }
            rendered
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * An empty list returns without writing, so any earlier file stays unchanged.
     */
    private fun saveHomeCompositeCache(key: String, sections: List<HomeCacheSection>) {
        if (sections.isEmpty()) return
        try {
            val root = JSONObject().apply {
                put("saved_at", System.currentTimeMillis())
                put("sections", JSONArray().apply {
                    sections.forEach { section -> put(sectionToJson(section)) }
                })
            }
            homeSectionCacheFile(key).writeText(root.toString())
        } catch (_: Throwable) {
        }
    }

    // =====================================================
    // Continuar Assistindo (filmes + séries)
    // =====================================================
    private fun carregarContinuarAssistindo() {
        // Continue watching is skipped entirely for guests.
        if (GuestMode.isGuest(this)) return
        exec.execute {
            try {
                val itens = ArrayList<MovieItem>()
                itens.addAll(safeMovies(iptvRepo.listContinueWatchingMovies()))

                // Series enter the list as movie items without a stream url
                for (item in safeSeries(iptvRepo.listContinueWatchingSeries())) {
                    // The empty url marks a series item, which opens its details screen.
                    itens.add(MovieItem(item.nome, item.logo, "", item.category))
                }

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    // An empty list adds no row, so the continue-watching slot stays empty.
                    if (itens.isEmpty()) return@post

                    // Clicks depend on the url. An empty url (a series) goes to
                    // HomeContinuarClick; a movie opens the player directly. The remove callback
                    // only drops the item from this local list.
                    addSection(
                        "Continuar assistindo",
                        ContinueWatchingAdapter(
                            this,
                            itens,
                            { item ->
                                if (item.url.isEmpty()) HomeContinuarClick(this).invoke(item)
                                else abrirTela(
                                    Intent(this, PlayerActivityTv::class.java)
                                        .putExtra("url", item.url)
                                        .putExtra("nome", item.nome)
                                        .putExtra("logo", item.logo)
                                )
                            },
                            { item, _ -> itens.remove(item) }
                        ),
                        targetContainer = continuarHomeContainer
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

    // =====================================================
    // Carrosséis
    // =====================================================
    private fun carregarCarrosselStreamings() {
        // Fixed list of ten provider entries. providerQuery and the aliases are passed to
        // StreamingBrowseActivity. Only the last entry turns on dorama mode.
        val all = listOf(
            StreamingEntry("Netflix", R.drawable.ic_netflix, providerQuery = "Netflix"),
            StreamingEntry("HBO", R.drawable.ic_hbo, providerQuery = "HBO"),
            StreamingEntry("Crunchyroll", R.drawable.ic_crunch, providerQuery = "Crunchyroll"),
            StreamingEntry("Disney+", R.drawable.ic_disney, providerQuery = "Disney", aliases = arrayListOf("Disney+", "Disney Plus")),
            StreamingEntry("Prime Video", R.drawable.ic_prime, providerQuery = "Prime video", aliases = arrayListOf("Prime", "Amazon Prime", "Prime Video")),
            StreamingEntry("Globoplay", R.drawable.ic_globoplay, providerQuery = "Globoplay"),
            StreamingEntry("Paramount+", R.drawable.ic_paramount, providerQuery = "Paramount+", aliases = arrayListOf("Paramount", "Paramount Plus")),
            StreamingEntry("Apple TV", R.drawable.ic_appletv, providerQuery = "Apple TV", aliases = arrayListOf("AppleTV", "Apple TV+", "Apple TV Plus")),
            StreamingEntry("Novelas", R.drawable.ic_globoplay, providerQuery = "Novelas", aliases = arrayListOf("Novela", "Novelas", "Globoplay")),
            StreamingEntry("Doramas", R.drawable.ic_animes, providerQuery = "Doramas", aliases = arrayListOf("Doramas", "Dorama", "K-Drama", "KDrama", "KDramas", "Coreano", "Coreanos", "Asiáticos", "Asiatico", "Asian Drama", "C-Drama", "J-Drama", "Romance Coreano"), isDoramaMode = true)
        )

        addSection("Streamings", StreamingHomeAdapter(this, all) { entry ->
            val i = Intent(this, StreamingBrowseActivity::class.java).apply {
                // Falls back to the display name when providerQuery is blank.
                putExtra("provider", entry.providerQuery.ifBlank { entry.provider })
                putExtra("provider_title", entry.provider)
                putExtra("provider_logo_res", entry.iconRes)
                putExtra("is_dorama_mode", entry.isDoramaMode)
                putExtra("is_anime_mode", entry.isAnimeMode)
                putStringArrayListExtra("provider_aliases", ArrayList(entry.aliases))
            }
            abrirTela(i)
        }, targetContainer = streamingsHomeContainer)
    }

    /**
     * Merges duplicate fixtures. Items with the same chaveUnicaJogoHome key collapse into one,
     * combined by escolherJogoHomeMaisCompleto, and the LinkedHashMap keeps the position where the
     * key first appeared.
     */
    private fun deduplicarJogosHome(jogos: List<JogoItem>): List<JogoItem> {
        if (jogos.isEmpty()) return jogos

        val mapa = LinkedHashMap<String, JogoItem>()
        for (jogo in jogos) {
            val chave = chaveUnicaJogoHome(jogo)
            val atual = mapa[chave]
            mapa[chave] = if (atual == null) jogo else escolherJogoHomeMaisCompleto(atual, jogo)
        }

        return mapa.values.toList()
    }

    /**
     * Picks the richer of two duplicate entries by score, then fills its blank fields from the
     * other. Example: a live entry with a score text scores 100 + 25 = 125. A scheduled entry with
     * a channel, both team logos, a league logo, a start time and an hour scores 10 + 4 + 4 + 2 +
     * 2 + 1 = 23. The live entry wins and takes its hour and channel from the other if its own are
     * blank. On equal scores, a is kept.
     */
    private fun escolherJogoHomeMaisCompleto(a: JogoItem, b: JogoItem): JogoItem {
        // Higher score means a more complete entry
        fun score(item: JogoItem): Int {
            var score = 0
            if (item.status.equals("ao_vivo", ignoreCase = true)) score += 100
            if (!item.placar.isNullOrBlank()) score += 25
            if (!item.minuto.isNullOrBlank()) score += 15
            if (!item.canal.isNullOrBlank()) score += 10
            if (!item.logoCasa.isNullOrBlank()) score += 4
            if (!item.logoFora.isNullOrBlank()) score += 4
            if (!item.logoLiga.isNullOrBlank()) score += 2
            if (item.startAtMs > 0L) score += 2
            if (!item.hora.isNullOrBlank()) score += 1
            return score
        }

        val melhor = if (score(b) > score(a)) b to a else a to b
        val principal = melhor.first
        val fallback = melhor.second

        return principal.copy(
            hora = principal.hora.ifBlank { fallback.hora },
            canal = principal.canal.ifBlank { fallback.canal },
            logoLiga = principal.logoLiga.ifBlank { fallback.logoLiga },
            logoCanal = principal.logoCanal.ifBlank { fallback.logoCanal },
            logoCasa = principal.logoCasa.ifBlank { fallback.logoCasa },
            logoFora = principal.logoFora.ifBlank { fallback.logoFora },
            status = principal.status.ifBlank { fallback.status },
            minuto = principal.minuto.ifBlank { fallback.minuto },
            placar = principal.placar.ifBlank { fallback.placar }
        )
    }

    /**
     * Builds the dedup key as day|teams. Both normalized team names, with blanks dropped, are
     * sorted and joined by an underscore, so home and away order does not matter: "Estrela FC" vs
     * "Rio" and "Rio" vs "Estrela" both give estrela_rio. The day is the first ten characters of
     * the normalized date. The league takes the place of the teams only when both names normalize
     * to blank.
     */
    private fun chaveUnicaJogoHome(jogo: JogoItem): String {
        val times = listOf(
            normalizarTimeChaveJogoHome(jogo.timeCasa),
            normalizarTimeChaveJogoHome(jogo.timeFora)
        ).filter { it.isNotBlank() }.sorted().joinToString("_")

        val dia = normalizarChaveJogoHome(jogo.data).take(10)
        val liga = if (times.isNotBlank()) times else normalizarChaveJogoHome(jogo.liga)
        return listOf(dia, liga).joinToString(separator = "|")
    }

    /**
     * Lowercases, strips accents through NFD decomposition, removes common club words such as fc,
     * ec or clube as whole words, then removes every character other than a–z and 0–9. If
     * normalization throws, only the lowercase and alphanumeric steps run.
     */
    private fun normalizarTimeChaveJogoHome(valor: String): String {
        return try {
            valor.trim()
                .lowercase(Locale.getDefault())
                .let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD) }
                .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
                .replace("\\b(fc|sc|ec|ac|afc|cf|club|clube|futebol|futbol|time)\\b".toRegex(), "")
                .replace("[^a-z0-9]".toRegex(), "")
        } catch (_: Exception) {
            valor.trim()
                .lowercase(Locale.getDefault())
                .replace("[^a-z0-9]".toRegex(), "")
        }
    }

    /**
     * Strips accents the same way but keeps words and punctuation; runs of whitespace collapse to
     * one space.
     */
    private fun normalizarChaveJogoHome(valor: String): String {
        return try {
            valor.trim()
                .lowercase(Locale.getDefault())
                .let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD) }
                .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
                .replace("\\s+".toRegex(), " ")
                .trim()
        } catch (_: Exception) {
            valor.trim()
                .lowercase(Locale.getDefault())
                .replace("\\s+".toRegex(), " ")
                .trim()
        }
    }

    /**
     * Looks up live channels that match a fixed list of fifteen name keywords and shows them as
     * one row. An empty result or any exception adds nothing.
     */
    private fun carregarCarrosselCanais() {
        exec.execute {
            try {
                val keywords = listOf(
                    "TELECINE ACTION",
                    "HBO",
                    "ESPN",
                    "MEGAPIX",
                    "SONY",
                    "CINEMAX",
                    "WARNER CHANNEL",
                    "TNT",
                    "SPORTV",
                    "SPACE",
                    "STUDIO UNIVERSAL",
                    "GLOBO",
                    "SBT",
                    "RECORD",
                    "BAND"
                )

                val itens = iptvRepo.listLiveByNames(keywords)
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (itens.isEmpty()) return@post
                    addSection("Canais ao vivo", LiveMiniAdapter(this, itens) { item ->
                        abrirTela(
                            Intent(this, PlayerActivityTv::class.java)
                                .putExtra("url", item.url)
                                .putExtra("nome", item.nome)
                                .putExtra("logo", item.logo)
                                .putExtra("stream_id", item.streamId)
                        )
                    }, targetContainer = canaisHomeContainer)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Keeps fixtures with at least one team name, merges duplicates and caps the row at 12. The
     * container is emptied before adding, so a later load does not stack a second football row.
     */
    private fun carregarJogosFutebolHome() {
        exec.execute {
            try {
                val jogos = SportsRepository
                    .fetchJogos(this, homeForceRefresh)
                    .filter { it.timeCasa.isNotBlank() || it.timeFora.isNotBlank() }
                    .let { deduplicarJogosHome(it) }
                    .take(12)

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (jogos.isEmpty()) return@post
                    val adapter = JogoHomeAdapter(this, jogos) { jogo -> abrirJogoNoCanalHome(jogo) }
                    jogosFutebolHomeContainer?.removeAllViews()
                    addSection("Jogos de futebol", adapter, targetContainer = jogosFutebolHomeContainer)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Opens the player on the local live channel that matches the fixture's channel name. When
     * there is no match, the url is blank, or an exception occurs, it opens SportsActivity
     * instead.
     */
    fun abrirJogoNoCanalHome(jogo: JogoItem) {
        try {
            val canal = iptvRepo.findLiveChannelForSportsChannel(jogo.canal)
            if (canal != null && !canal.url.isNullOrBlank()) {
                val i = Intent(this, PlayerActivityTv::class.java)
                    .putExtra("url", canal.url)
                    .putExtra("nome", canal.nome)
                    .putExtra("logo", canal.logo)
                    .putExtra("stream_id", canal.streamId)
                abrirTela(i)
                return
            }
        } catch (_: Exception) {
        }

        abrirTela(Intent(this, com.vellenix.plus.mobile.SportsActivity::class.java))
    }

    /**
     * Uses the disk cache when it is fresh. Otherwise it fetches the weekly trending movies, drops
     * adult-flagged or text-blocked results, keeps only titles found in the local catalog and tops
     * the list up to between 10 and 15 items. The result is cached before it is posted.
     */
    private fun carregarTop10FilmesTMDB() {
        if (tryRenderHomeSectionCache("top10_filmes")) return
        exec.execute {
            try {
                val url = "https://api.themoviedb.org/3/trending/movie/week?api_key=$TMDB_KEY&language=pt-BR"
                val resp = http.newCall(
                    Request.Builder().url(url).header("Cache-Control", "max-age=1800").build()
                ).execute()

                // The body is read in full before the response is closed. An empty body ends the
                // task with nothing shown.
                val body = resp.body?.string() ?: ""
                resp.close()
                if (body.isEmpty()) return@execute

                // Only the first ten results are examined, so fewer than ten may match. The top-up
                // below fills the gap.
                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val itens = ArrayList<MovieItem>()

                for (i in 0 until minOf(10, results.length())) {
                    val obj = results.getJSONObject(i)
                    if (obj.optBoolean("adult", false)) continue

                    val title = obj.optString("title")
                    val overview = obj.optString("overview")
                    if (AdultContentFilter.isBlockedText(title, overview)) continue

                    val local = iptvRepo.getMovieByNameLike(title)
                    if (local != null && !AdultContentFilter.isBlockedMovie(local)) {
                        itens.add(local)
                    }
                }

                // Example: if only 4 trending titles exist locally, the random pass can fill the
                // list up to 15, and the recent-movies pass runs only if it still has fewer than
                // 10.
                val listaFinal = completarListaFilmes(itens, minimo = 10, maximo = 15)
                if (listaFinal.isNotEmpty()) {
                    saveHomeSectionCache(
                        "top10_filmes",
                        HomeCacheSection(
                            title = "Top 10 filmes em alta",
                            kind = "movie",
                            showRank = true,
                            movies = listaFinal
                        )
                    )
                }

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (listaFinal.isEmpty()) return@post
                    addSection("Top 10 filmes em alta", Top10Adapter(this, listaFinal, true), targetContainer = top10FilmesHomeContainer)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Fetches the weekly trending TV list and keeps up to ten series that match locally and are
     * not blocked, each rebuilt with its local series id. There is no cache and no top-up.
     */
    private fun carregarTop10SeriesTMDB() {
        exec.execute {
            try {
                val req = Request.Builder()
                    .url("https://api.themoviedb.org/3/trending/tv/week?api_key=${TMDB_KEY}&language=pt-BR")
                    .header("Cache-Control", "max-age=1800")
                    .build()
                val resp = http.newCall(req).execute()
                val body = resp.body?.string()
                resp.close()
                if (body.isNullOrEmpty()) return@execute
                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val encontrados = ArrayList<SeriesItem>()
                val limite = minOf(10, results.length())
                for (i in 0 until limite) {
                    val item = results.getJSONObject(i)
                    val nome = item.optString("name")
                    if (nome.isBlank()) continue
                    if (AdultContentFilter.isBlockedText(nome, item.optString("overview"))) continue
                    val local = iptvRepo.getSeriesByNameLike(nome) ?: continue
                    if (AdultContentFilter.isBlockedSeries(local)) continue
                    encontrados.add(
                        SeriesItem(
                            local.nome,
                            local.logo,
                            local.category,
                            iptvRepo.getSeriesIdLocal(local.nome)
                        )
                    )
                }
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (encontrados.isEmpty()) return@post
                    addSection(
                        "Top 10 séries em alta",
                        Top10SeriesAdapter(this@HomeActivity, encontrados, showRank = true),
                        targetContainer = top10SeriesHomeContainer
                    )
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Scans up to 20 trending results of all kinds, reading title or else name, and stops once 15
     * local movies are found.
     */
    private fun carregarEmAltaSemana() {
        exec.execute {
            try {
                val req = Request.Builder()
                    .url("https://api.themoviedb.org/3/trending/all/week?api_key=${TMDB_KEY}&language=pt-BR")
                    .header("Cache-Control", "max-age=1800")
                    .build()
                val resp = http.newCall(req).execute()
                val body = resp.body?.string()
                resp.close()
                if (body.isNullOrEmpty()) return@execute
                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val encontrados = ArrayList<MovieItem>()
                val limite = minOf(20, results.length())
                for (i in 0 until limite) {
                    val item = results.getJSONObject(i)
                    if (item.optBoolean("adult", false)) continue
                    val nome = item.optString("title", item.optString("name"))
                    if (AdultContentFilter.isBlockedText(nome, item.optString("overview"))) continue

                    val localFilme = iptvRepo.getMovieByNameLike(nome)
                    if (localFilme != null && !AdultContentFilter.isBlockedMovie(localFilme)) {
                        encontrados.add(localFilme)
                    }
                    if (encontrados.size == 15) break
                }
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (encontrados.isEmpty()) return@post
                    addSection("Em alta da semana", Top10Adapter(this@HomeActivity, encontrados))
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Picks up to three movie and three series categories from preferred terms, loads up to 15
     * recent movies and series, and posts rows for each non-empty list, each with a Ver mais
     * action.
     */
    private fun carregarFaixasExtrasPremium() {
        exec.execute {
            try {
                val categoriasFilmes = escolherCategoriasPremium(
                    iptvRepo.listMovieCategories(),
                    listOf("lançamentos", "lancamentos", "em alta", "alta", "marvel", "ação", "acao"),
                    maxItens = 3
                )

                val categoriasSeries = escolherCategoriasPremium(
                    iptvRepo.listSeriesCategories(),
                    listOf("novelas", "novela", "doramas", "dorama", "animes", "anime"),
                    maxItens = 3
                )

                val recentesFilmes: List<MovieItem> =
                    safeMovies(iptvRepo.listRecentMoviesFromXtream(15))

                val recentesSeries: List<SeriesItem> =
                    safeSeries(iptvRepo.listRecentSeriesFromXtream(15))

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    if (recentesFilmes.isNotEmpty()) {
                        addSection(
                            "Recém adicionados",
                            Top10Adapter(this, ArrayList(recentesFilmes)),
                            onVerMais = HomeFaixaRecemFilmes(this, recentesFilmes)
                        )
                    }

                    categoriasFilmes.forEach { categoria ->
                        val lista = safeMovies(iptvRepo.listMoviesByCategory(categoria).shuffled())
                            .take(15)

                        if (lista.isNotEmpty()) {
                            val tituloPremium = tituloPremium(categoria)
                            addSection(
                                tituloPremium,
                                Top10Adapter(this, ArrayList(lista)),
                                onVerMais = HomeFaixaCategoriaFilmes(this, categoria)
                            )
                        }
                    }

                    if (recentesSeries.isNotEmpty()) {
                        addSection(
                            "Séries recém adicionadas",
                            Top10SeriesAdapter(this, ArrayList(recentesSeries)),
                            onVerMais = HomeFaixaRecemSeries(this, recentesSeries)
                        )
                    }

                    categoriasSeries.forEach { categoria ->
                        val lista = safeSeries(iptvRepo.listSeriesByCategory(categoria).shuffled())
                            .take(15)

                        if (lista.isNotEmpty()) {
                            val tituloPremium = tituloPremium(categoria)
                            addSection(
                                tituloPremium,
                                Top10SeriesAdapter(this, ArrayList(lista)),
                                onVerMais = HomeFaixaCategoriaSeries(this, categoria)
                            )
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Series version of the top movies loader. It uses the cache first, then the weekly trending
     * TV list, reading at most ten results and skipping blank names and blocked text. Each match
     * is rebuilt with its local series id, then the list is topped up to 10–15 items and cached
     * under top10_series.
     */
    private fun carregarTop10SeriesHome() {
        if (tryRenderHomeSectionCache("top10_series")) return

        exec.execute {
            try {
                val req = Request.Builder()
                    .url("https://api.themoviedb.org/3/trending/tv/week?api_key=${TMDB_KEY}&language=pt-BR")
                    .header("Cache-Control", "max-age=1800")
                    .build()

                val resp = http.newCall(req).execute()
                val body = resp.body?.string()
                resp.close()

                if (body.isNullOrEmpty()) return@execute

                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val encontrados = ArrayList<SeriesItem>()
                val limite = minOf(10, results.length())

                for (i in 0 until limite) {
                    val item = results.getJSONObject(i)
                    val nome = item.optString("name")
                    if (nome.isBlank()) continue
                    if (AdultContentFilter.isBlockedText(nome, item.optString("overview"))) continue

                    val local = iptvRepo.getSeriesByNameLike(nome) ?: continue
                    if (AdultContentFilter.isBlockedSeries(local)) continue

                    encontrados.add(
                        SeriesItem(
                            local.nome,
                            local.logo,
                            local.category,
                            iptvRepo.getSeriesIdLocal(local.nome)
                        )
                    )
                }

                val finalItems = completarListaSeries(encontrados, 10, 15)
                if (finalItems.isNotEmpty()) {
                    saveHomeSectionCache(
                        "top10_series",
                        HomeCacheSection(
                            title = "Top 10 séries em alta",
                            kind = "series",
                            showRank = true,
                            series = finalItems
                        )
                    )
                }

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (finalItems.isEmpty()) return@post
                    addSection(
                        "Top 10 séries em alta",
                        Top10SeriesAdapter(this@HomeActivity, finalItems, showRank = true),
                        targetContainer = top10SeriesHomeContainer
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Same flow for the mixed weekly trending list: up to 20 results are scanned and the scan
     * stops at 15 local movies. The list is topped up to 10–15, cached under em_alta_semana and
     * placed in the general container.
     */
    private fun carregarEmAltaSemanaHome() {
        if (tryRenderHomeSectionCache("em_alta_semana")) return

        exec.execute {
            try {
                val req = Request.Builder()
                    .url("https://api.themoviedb.org/3/trending/all/week?api_key=${TMDB_KEY}&language=pt-BR")
                    .header("Cache-Control", "max-age=1800")
                    .build()

                val resp = http.newCall(req).execute()
                val body = resp.body?.string()
                resp.close()

                if (body.isNullOrEmpty()) return@execute

                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val encontrados = ArrayList<MovieItem>()
                val limite = minOf(20, results.length())

                for (i in 0 until limite) {
                    val item = results.getJSONObject(i)
                    if (item.optBoolean("adult", false)) continue

                    val nome = item.optString("title", item.optString("name"))
                    if (AdultContentFilter.isBlockedText(nome, item.optString("overview"))) continue

                    val localFilme = iptvRepo.getMovieByNameLike(nome)
                    if (localFilme != null && !AdultContentFilter.isBlockedMovie(localFilme)) {
                        encontrados.add(localFilme)
                    }

                    if (encontrados.size == 15) break
                }

                val finalItems = completarListaFilmes(encontrados, 10, 15)
                if (finalItems.isNotEmpty()) {
                    saveHomeSectionCache(
                        "em_alta_semana",
                        HomeCacheSection(
                            title = "Em alta da semana",
                            kind = "movie",
                            movies = finalItems
                        )
                    )
                }

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (finalItems.isEmpty()) return@post
                    addSection(
                        "Em alta da semana",
                        Top10Adapter(this@HomeActivity, finalItems),
                        targetContainer = restanteHomeContainer
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Builds the lower rows in one background pass: recent movies and series topped up to 10–15
     * items, plus up to three preferred categories each for movies and series. All rows are cached
     * together under faixas_extras_home and posted at once. When that cache is fresh, the whole
     * pass is skipped.
     */
    private fun carregarFaixasExtrasHome() {
        if (tryRenderHomeCompositeCache("faixas_extras_home")) return

        exec.execute {
            try {
                val categoriasFilmes = escolherCategoriasPremium(
                    iptvRepo.listMovieCategories(),
                    listOf("lançamentos", "lancamentos", "em alta", "alta", "marvel", "ação", "acao"),
                    maxItens = 3
                )

                val categoriasSeries = escolherCategoriasPremium(
                    iptvRepo.listSeriesCategories(),
                    listOf("novelas", "novela", "doramas", "dorama", "animes", "anime"),
                    maxItens = 3
                )

                // The recent lists go through the top-up, so they reach 10 whenever the catalog
                // has enough items. The size checks below drop them otherwise.
                val recentesFilmes = completarListaFilmes(iptvRepo.listRecentMoviesFromXtream(15), 10, 15)
                val recentesSeries = completarListaSeries(iptvRepo.listRecentSeriesFromXtream(15), 10, 15)

                // Category rows are only shown when they have at least 10 titles.
                val faixasFilmes = categoriasFilmes.mapNotNull { categoria ->
                    val lista = safeMovies(iptvRepo.listMoviesByCategory(categoria).shuffled())
                        .take(15)

                    if (lista.size >= 10) categoria to ArrayList(lista) else null
                }

                val faixasSeries = categoriasSeries.mapNotNull { categoria ->
                    val lista = safeSeries(iptvRepo.listSeriesByCategory(categoria).shuffled())
                        .take(15)

                    if (lista.size >= 10) categoria to ArrayList(lista) else null
                }

                // The cache entries mirror the rows posted below. Their titles and contentType
                // values are ones that renderHomeCacheSection and targetContainerForSection map
                // back to the same containers and Ver mais actions.
                val cacheSections = ArrayList<HomeCacheSection>()
                if (recentesFilmes.size >= 10) {
                    cacheSections.add(
                        HomeCacheSection(
                            title = "Filmes em lançamentos",
                            kind = "movie",
                            contentType = "movies_screen",
                            movies = recentesFilmes
                        )
                    )
                }
                faixasFilmes.forEach { (categoria, lista) ->
                    cacheSections.add(
                        HomeCacheSection(
                            title = tituloPremium(categoria),
                            kind = "movie",
                            contentType = "movie",
                            category = categoria,
                            screenTitle = tituloPremium(categoria),
                            movies = lista
                        )
                    )
                }
                if (recentesSeries.size >= 10) {
                    cacheSections.add(
                        HomeCacheSection(
                            title = "Series recentes",
                            kind = "series",
                            contentType = "series_screen",
                            series = recentesSeries
                        )
                    )
                }
                faixasSeries.forEach { (categoria, lista) ->
                    cacheSections.add(
                        HomeCacheSection(
                            title = tituloPremium(categoria),
                            kind = "series",
                            contentType = "series",
                            category = categoria,
                            screenTitle = tituloPremium(categoria),
                            series = lista
                        )
                    )
                }
                saveHomeCompositeCache("faixas_extras_home", cacheSections)

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    if (recentesFilmes.size >= 10) {
                        addSection(
                            "Filmes em lançamentos",
                            Top10Adapter(this, recentesFilmes),
                            onVerMais = HomeFaixaAbrirFilmes(this),
                            targetContainer = filmesLancamentosHomeContainer
                        )
                    }

                    faixasFilmes.forEach { (categoria, lista) ->
                        addSection(
                            tituloPremium(categoria),
                            Top10Adapter(this, lista),
                            onVerMais = HomeFaixaPremiumCategoriaFilmes(this, categoria),
                            targetContainer = restanteHomeContainer
                        )
                    }

                    if (recentesSeries.size >= 10) {
                        addSection(
                            "Series recentes",
                            Top10SeriesAdapter(this, recentesSeries),
                            onVerMais = HomeFaixaAbrirSeries(this),
                            targetContainer = seriesRecentesHomeContainer
                        )
                    }

                    faixasSeries.forEach { (categoria, lista) ->
                        addSection(
                            tituloPremium(categoria),
                            Top10SeriesAdapter(this, lista),
                            onVerMais = HomeFaixaPremiumCategoriaSeries(this, categoria),
                            targetContainer = restanteHomeContainer
                        )
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Both helpers hand the list to AdultContentFilter, and the loaders call them before a list
     * reaches a row.
     */
    private fun safeMovies(items: List<MovieItem>): List<MovieItem> = AdultContentFilter.filterMovies(items)
    private fun safeSeries(items: List<SeriesItem>): List<SeriesItem> = AdultContentFilter.filterSeries(items)

    /**
     * Picks up to [maxItens] categories: first the ones matching [preferidas], then random others.
     */
    private fun escolherCategoriasPremium(
        originais: List<String>,
        preferidas: List<String>,
        maxItens: Int = 2
    ): List<String> {
        // Cleans the input: trims, drops blanks and blocked categories, and removes duplicates.
        val limpas = originais
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot { AdultContentFilter.isBlockedCategory(it) }
            .distinct()

        if (limpas.isEmpty()) return emptyList()

        // For each preferred term, the first category containing it (any case) is taken. Several
        // terms can hit the same category, which the set keeps only once. With seven terms there
        // can be more than maxItens picks at this stage.
        val escolhidas = linkedSetOf<String>()

        preferidas.forEach { alvo ->
            val encontrada = limpas.firstOrNull {
                it.contains(alvo, ignoreCase = true)
            }
            if (encontrada != null) escolhidas.add(encontrada)
        }

        // Fills the remaining places from the other categories in a time-seeded random order. The
        // final take(maxItens) is what enforces the cap. Example: with three preferred hits and
        // maxItens 3, one random category is still added before the break, and take then drops it.
        for (categoria in limpas.filterNot { it in escolhidas }.shuffled(Random(System.currentTimeMillis()))) {
            escolhidas.add(categoria)
            if (escolhidas.size >= maxItens) break
        }

        return escolhidas.take(maxItens)
    }

    /**
     * Collects up to maximo playable movies without duplicates, keyed by the trimmed url. Items
     * with a blank url or blocked by the filter are skipped. If fewer than minimo remain after
     * base, up to maximo × 3 random movies are offered, then maximo × 2 recent ones, each pass
     * stopping at maximo. With 10 and 15 that means 45 random and 30 recent candidates.
     */
    private fun completarListaFilmes(
        base: List<MovieItem>,
        minimo: Int,
        maximo: Int
    ): ArrayList<MovieItem> {
        val resultado = ArrayList<MovieItem>(maximo)
        val vistos = HashSet<String>()

        fun adicionar(itens: List<MovieItem>) {
            itens.forEach { item ->
                if (resultado.size < maximo && item.url.isNotBlank() && !AdultContentFilter.isBlockedMovie(item)) {
                    val chave = item.url.trim().ifBlank { normalizarChaveHome(item.nome) }
                    if (vistos.add(chave)) resultado.add(item)
                }
            }
        }

        adicionar(base)
        if (resultado.size < minimo) adicionar(iptvRepo.listRandomMovies(maximo * 3))
        if (resultado.size < minimo) adicionar(iptvRepo.listRecentMoviesFromXtream(maximo * 2))

        return ArrayList(resultado.take(maximo))
    }

    /**
     * Series version. It has no url requirement, and the key is the trimmed seriesId or, when that
     * is blank, the normalized name, so two entries without an id but with the same title collapse
     * into one.
     */
    private fun completarListaSeries(
        base: List<SeriesItem>,
        minimo: Int = 10,
        maximo: Int = 15
    ): ArrayList<SeriesItem> {
        val resultado = ArrayList<SeriesItem>(maximo)
        val vistos = HashSet<String>()

        fun adicionar(itens: List<SeriesItem>) {
            itens.forEach { item ->
                if (resultado.size < maximo && !AdultContentFilter.isBlockedSeries(item)) {
                    val chave = item.seriesId.trim().ifBlank { normalizarChaveHome(item.nome) }
                    if (vistos.add(chave)) resultado.add(item)
                }
            }
        }

        adicionar(base)
        if (resultado.size < minimo) adicionar(iptvRepo.listRandomSeries(maximo * 3))
        if (resultado.size < minimo) adicionar(iptvRepo.listRecentSeriesFromXtream(maximo * 2))

        return ArrayList(resultado.take(maximo))
    }

    /**
     * Lowercases, strips accents and keeps only a–z and 0–9, so "Série Nova!" becomes serienova.
     */
    private fun normalizarChaveHome(value: String): String {
        return Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("[^a-z0-9]".toRegex(), "")
    }

    /**
     * Opens the full category listing. content_type is "movie" or "series", the same values the
     * cached Ver mais actions use.
     */
    fun abrirCategoriaCompleta(contentType: String, category: String, screenTitle: String) {
        abrirTela(
            Intent(this, CategoryContentsActivity::class.java)
            .putExtra("content_type", contentType)
            .putExtra("category", category)
            .putExtra("screen_title", screenTitle)
        )
    }

    /**
     * The member function and the String extension both compile to tituloPremium(String) on the
     * JVM, so one of them needs a different JVM name.
     */
    @JvmName("tituloPremiumDe")
    fun tituloPremium(texto: String): String = texto.tituloPremium()

    /**
     * Maps "em alta" or "alta" (any case) to "Em alta agora". Anything else gets its first letter
     * capitalized with pt-BR rules, so "marvel" becomes "Marvel" and "Ação" is unchanged.
     */
    fun String.tituloPremium(): String {
        val limpo = this.trim()
        val texto = if (limpo.equals("em alta", ignoreCase = true) || limpo.equals("alta", ignoreCase = true)) "Em alta agora" else limpo
        return if (texto.isEmpty()) texto else texto.replaceFirstChar { char ->
            if (char.isLowerCase()) char.titlecase(java.util.Locale("pt", "BR")) else char.toString()
        }
    }

    /**
     * Replaces the backdrop with the file recorded in the latest hero cache entry in the database
     * and hides the logo. The text fields stay as restaurarHeroAnterior set them. A missing entry
     * or a blank path does nothing.
     */
    private fun restaurarHeroDoBanco() {
        exec.execute {
            try {
                val cached = iptvRepo.getLatestHeroCache() ?: return@execute
                val filePath = cached.first?.takeIf { it.isNotBlank() } ?: return@execute

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    try {
                        Glide.with(this)
                            .load(File(filePath))
                            .apply(heroBackdropOptions)
                            .placeholder(ColorDrawable(Color.BLACK))
                            .error(ColorDrawable(Color.BLACK))
                            .into(heroBackdrop)

                        heroLogo.visibility = View.GONE
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Collects up to ten hero items from the weekly trending list, then from the popular list if
     * still short. An item needs a result that is not marked adult and has a title, a local movie
     * that is neither subtitled nor blocked, a backdrop, and a local name not used yet; names are
     * compared trimmed and lowercased. The stored item uses the local name with TMDB's overview,
     * year and rating; classification and logo start empty.
     */
    private fun carregarHeroTMDB() {
        exec.execute {
            try {
                val endpoints = listOf(
                    "https://api.themoviedb.org/3/trending/movie/week?api_key=${TMDB_KEY}&language=pt-BR",
                    "https://api.themoviedb.org/3/movie/popular?api_key=${TMDB_KEY}&language=pt-BR&page=1"
                )

                val itens = mutableListOf<JSONObject>()
                val titulosAdicionados = mutableSetOf<String>()

                for (endpoint in endpoints) {
                    // Once ten items are collected, the second request is never made.
                    if (itens.size >= 10) break

                    val request = Request.Builder()
                        .url(endpoint)
                        .header("Cache-Control", "max-age=1800")
                        .build()

                    // use closes the response even when parsing throws. return@use moves on to the
                    // next endpoint.
                    http.newCall(request).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (body.isBlank()) return@use

                        val results = JSONObject(body).optJSONArray("results") ?: return@use

                        for (i in 0 until results.length()) {
                            if (itens.size >= 10) break

                            val obj = results.optJSONObject(i) ?: continue

                            if (obj.optBoolean("adult", false)) continue

                            val titulo = obj.optString("title").trim()
                            if (titulo.isBlank()) continue
                            if (AdultContentFilter.isBlockedText(titulo, obj.optString("overview"))) continue

                            val local = encontrarFilmeLocalHero(iptvRepo, titulo) ?: continue

                            if (local.nome.contains("legendad", true)) continue
                            if (AdultContentFilter.isBlockedMovie(local)) continue

                            val chave = local.nome.trim().lowercase(Locale.US)
                            if (titulosAdicionados.contains(chave)) continue

                            val backdrop = obj.optString("backdrop_path").trim()
                            if (backdrop.isBlank()) continue

                            val ano = obj.optString("release_date").take(4)
                            val tmdbId = obj.optInt("id", 0)

                            itens.add(
                                JSONObject().apply {
                                    put("title", local.nome)
                                    put("overview", obj.optString("overview"))
                                    put("year", ano)
                                    put("rating", obj.optDouble("vote_average", 0.0))
                                    put("category", limparCategoriaHero(local.category))
                                    put("classification", "")
                                    put("tmdb_id", tmdbId)
                                    // The backdrop width is w780 on low-RAM devices and w1280
                                    // otherwise; the helper is asked again for each item.
                                    put(
                                        "backdrop",
                                        "https://image.tmdb.org/t/p/${if (DevicePerformanceHelper.isLowRamDevice(this@HomeActivity)) "w780" else "w1280"}$backdrop"
                                    )
                                    put("logo", "")
                                }
                            )

                            titulosAdicionados.add(chave)
                        }
                    }
                }

                if (itens.isEmpty()) return@execute

                // Runs on the worker thread and waits up to 12 s for the first backdrop, so the
                // first hero shown below usually comes from cache. The backdrop URLs then go to
                // HomeImagePreloader with a count of 3 on low-RAM devices or 7 otherwise.
                preloadPrimeiroHeroBloqueante(itens.firstOrNull())

                try {
                    HomeImagePreloader.preloadUrls(
                        this@HomeActivity,
                        itens.map { it.optString("backdrop") },
                        if (DevicePerformanceHelper.isLowRamDevice(this@HomeActivity)) 3 else 7
                    )
                } catch (_: Throwable) {}

                // The list swap, the dots and the first display happen on the main thread. The
                // rotation callback is removed before it is posted again, so a refresh never
                // leaves two 8-second chains running.
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    heroList.clear()
                    heroList.addAll(itens)
                    heroIndex = 0

                    criarDots(heroList.size)
                    atualizarHero(heroList[0])
                    preloadHeroRange(0, minOf(4, heroList.size))

                    mainHandler.removeCallbacks(heroRunnable)
                    mainHandler.postDelayed(heroRunnable, 8000)
                }
            } catch (e: Exception) {
                Log.e("HomeActivity", "Erro carregarHeroTMDB: ${e.message}", e)
            }
        }
    }

    /**
     * First tries the like-lookup with the cleaned title and takes it unless it is subtitled or
     * blocked. Otherwise it takes the first search hit that is playable, not subtitled, not
     * blocked, and whose cleaned name contains the cleaned term. Search errors give null.
     */
    private fun encontrarFilmeLocalHero(repo: IPTVRepo, remoteTitle: String): MovieItem? {
        val termo = limparTituloHero(remoteTitle)

        iptvRepo.getMovieByNameLike(termo)?.let { direto ->
            if (!direto.nome.contains("legendad", true) && !AdultContentFilter.isBlockedMovie(direto)) return direto
        }

        return try {
            iptvRepo.searchMovies(termo).firstOrNull { item ->
                item.url.isNotBlank() &&
                    !item.nome.contains("legendad", true) &&
                    !AdultContentFilter.isBlockedMovie(item) &&
                    limparTituloHero(item.nome).contains(termo, true)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Downloads into Glide's disk cache and blocks the calling worker thread until done. A blank
     * url returns at once, and timeouts or errors are ignored.
     */
    private fun preloadPrimeiroHeroBloqueante(item: JSONObject?) {
        val url = item?.optString("backdrop")?.trim().orEmpty()
        if (url.isBlank()) return
        try {
            Glide.with(applicationContext)
                .downloadOnly()
                .load(url)
                .submit()
                .get(12, TimeUnit.SECONDS)
        } catch (_: Throwable) {}
    }

    /**
     * Fetches logos for the first 4 hero items on low-RAM devices, or 10 otherwise, with one
     * request each on the worker. Each result is written into the matching heroList entry on the
     * main thread, matched by TMDB id or by title, and preloaded.
     */
    private fun carregarLogosHeroEmSegundoPlano(itens: List<JSONObject>) {
        if (itens.isEmpty()) return
        exec.execute {
            val limite = if (DevicePerformanceHelper.isLowRamDevice(this@HomeActivity)) itens.size.coerceAtMost(4) else itens.size.coerceAtMost(10)
            for (index in 0 until limite) {
                if (isFinishing || isDestroyed) return@execute
                val item = itens[index]
                val tmdbId = item.optInt("tmdb_id", 0)
                val title = item.optString("title").trim()
                if (tmdbId <= 0 || title.isBlank()) continue

                val logo = buscarLogoTmdb(tmdbId)
                if (logo.isBlank()) continue

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    val atual = heroList.firstOrNull {
                        it.optInt("tmdb_id", 0) == tmdbId || it.optString("title").equals(title, ignoreCase = true)
                    } ?: return@post
                    atual.put("logo", logo)
                    try {
                        Glide.with(this@HomeActivity).load(logo).apply(heroLogoOptions).preload()
                    } catch (_: Throwable) {}
                    if (heroMovieTitle.equals(title, ignoreCase = true)) {
                        aplicarLogoHeroAtual(title, logo)
                    }
                }
            }
        }
    }

    /**
     * Acts only while title is still the hero on screen. It clears the logo view and leaves the
     * text title visible.
     */
    private fun aplicarLogoHeroAtual(title: String, logoUrl: String) {
        if (!heroMovieTitle.equals(title, ignoreCase = true)) return
        heroLogo.visibility = View.GONE
        heroLogo.setImageDrawable(null)
        heroLogo.tag = null
        heroTitle.visibility = View.VISIBLE
    }

    /**
     * Picks the best logo path for a movie. The language scores 300 for pt, 200 for en, 100 for
     * none and 10 for any other, plus the integer part of the vote average. Example: a pt logo
     * voted 5.3 scores 305 and beats an en logo voted 9.9, which scores 209. Returns the w500
     * image URL, or an empty string on any miss or error.
     */
    private fun buscarLogoTmdb(tmdbId: Int): String {
        if (tmdbId <= 0) return ""

        return try {
            val url = "https://api.themoviedb.org/3/movie/$tmdbId/images?api_key=$TMDB_KEY&language=pt-BR&include_image_language=pt-BR,pt,en,null"

            val req = Request.Builder()
                .url(url)
                .header("Cache-Control", "max-age=86400")
                .build()

            http.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                if (body.isBlank()) return ""

                val root = JSONObject(body)
                val logos = root.optJSONArray("logos") ?: return ""

                if (logos.length() <= 0) return ""

                var bestPath = ""
                var bestScore = -1

                for (i in 0 until logos.length()) {
                    val logo = logos.optJSONObject(i) ?: continue
                    val path = logo.optString("file_path").orEmpty()
                    if (path.isBlank()) continue

                    val lang = logo.optString("iso_639_1").orEmpty().lowercase(Locale.US)
                    val voteAverage = logo.optDouble("vote_average", 0.0)

                    val langScore = when (lang) {
                        "pt" -> 300
                        "en" -> 200
                        else -> if (lang.isBlank() || lang == "null") 100 else 10
                    }

                    val score = langScore + voteAverage.toInt()

                    if (score > bestScore) {
                        bestScore = score
                        bestPath = path
                    }
                }

                if (bestPath.isBlank()) "" else "https://image.tmdb.org/t/p/w500$bestPath"
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Turns a 0–10 rating into five stars by halving and rounding, with at least one star: 7.4
     * gives four filled stars (★★★★☆) and 0 still gives one.
     */
    private fun estrelasHero(rating10: Double): String {
        val total = 5
        val filled = (rating10 / 2.0).let { kotlin.math.round(it).toInt() }.coerceIn(1, total)
        return "★".repeat(filled) + "☆".repeat(total - filled)
    }

    /**
     * Turns separators into spaces, collapses whitespace and caps the label at 18 characters; a
     * blank label becomes "Filme". Example: "Ação | Aventura" becomes "Ação Aventura".
     */
    private fun limparCategoriaHero(raw: String): String {
        val s = raw
            .replace("|", " ")
            .replace("/", " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        return when {
            s.isBlank() -> "Filme"
            s.length > 18 -> s.take(18).trim()
            else -> s
        }
    }

    /**
     * Returns the first non-blank Brazilian certification for a movie id, uppercased, or "L" when
     * there is none. A successful lookup is cached per id in tmdb_classificacao_cache, including
     * the "L" default when BR has no certification. A network error returns "L" without caching,
     * so a later call tries again. Ids of 0 or less return "L" without a request.
     */
    private fun buscarClassificacaoTmdb(tmdbId: Int): String {
        if (tmdbId <= 0) return "L"

        val sp = mobileSharedPreferences("tmdb_classificacao_cache", 0)
        val cacheKey = "movie_$tmdbId"
        sp.getString(cacheKey, null)?.takeIf { it.isNotBlank() }?.let { return it }

        return try {
            val url = "https://api.themoviedb.org/3/movie/$tmdbId/release_dates?api_key=$TMDB_KEY"
            val req = Request.Builder()
                .url(url)
                .header("Cache-Control", "max-age=604800")
                .build()

            http.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                if (body.isBlank()) return@use "L"
                val root = JSONObject(body)
                val results = root.optJSONArray("results") ?: return@use "L"

                var certBr = ""
                for (i in 0 until results.length()) {
                    val item = results.optJSONObject(i) ?: continue
                    if (!item.optString("iso_3166_1").equals("BR", true)) continue
                    val releaseDates = item.optJSONArray("release_dates") ?: continue
                    for (j in 0 until releaseDates.length()) {
                        val entry = releaseDates.optJSONObject(j) ?: continue
                        val cert = entry.optString("certification")?.trim().orEmpty()
                        if (cert.isNotBlank()) {
                            certBr = cert.uppercase(Locale.US)
                            break
                        }
                    }
                    if (certBr.isNotBlank()) break
                }
                val finalCert = certBr.ifBlank { "L" }
                sp.edit().putString(cacheKey, finalCert).apply()
                finalCert
            }
        } catch (_: Exception) {
            "L"
        }
    }

    /**
     * Removes bracketed and parenthesized parts and quality or dub tags, replaces every character
     * other than an ASCII letter, digit or space with a space, and collapses spaces. Example:
     * "Title: Part Two (Dub) [HDR]" becomes "Title Part Two".
     */
    private fun limparTituloHero(value: String): String {
        val semTags = value
            .replace(Regex("\\[.*?\\]|\\(.*?\\)|4k|hdr|legendado|legend|dubbed|dublado", RegexOption.IGNORE_CASE), "")
            .replace(Regex("[^A-Za-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        return semTags
    }

    /**
     * Rebuilds the dot row with one inactive 8×3 dp dot per item, then styles the active one
     * without animation.
     */
    private fun criarDots(qtd: Int) {
        heroDots.removeAllViews()
        repeat(qtd) {
            val dot = View(this)
            val lp = LinearLayout.LayoutParams(dpToPx(8), dpToPx(3))
            lp.setMargins(dpToPx(3), 0, dpToPx(3), 0)
            dot.layoutParams = lp
            dot.alpha = 0.58f
            dot.background = dotDrawable(false)
            heroDots.addView(dot)
        }
        atualizarDotsHero(false)
    }

    /**
     * Shows one hero item. Missing fields get display defaults: "Destaque", "----", "Filme" and
     * "L". Only the title, overview and rating views are left visible. After setting the views it
     * loads the backdrop, starts the entry animation, preloads the next items, and saves the item
     * both to preferences and as local image files.
     */
    private fun atualizarHero(obj: JSONObject) {
        if (isFinishing || isDestroyed) return
        try {
            val backdrop = obj.optString("backdrop", "")?.trim().orEmpty()
            val title = obj.optString("title", "")?.trim().orEmpty()
            val overview = obj.optString("overview", "")?.trim().orEmpty()
            val rating = obj.optDouble("rating", 0.0)
            val year = obj.optString("year", "")?.trim().orEmpty()
            val category = obj.optString("category", "")?.trim().orEmpty().ifBlank { "Filme" }
            val rawClassification = obj.optString("classification", "")?.trim().orEmpty()
            val classification = rawClassification.ifBlank { "L" }
            val tmdbId = obj.optInt("tmdb_id", 0)
            val logo = obj.optString("logo", "")?.trim().orEmpty()

            heroMovieTitle = title
            heroTitle.text = title.ifBlank { "Destaque" }
            heroTitle.isVisible = true
            heroLogo.isVisible = false
            heroOverview.text = overview
            heroOverview.isVisible = overview.isNotBlank()
            // The rating is shown with one decimal in the device locale and clamped at 0, so 7.46
            // shows as 7.5 (or 7,5) out of 10.
            heroRating.text = String.format(Locale.getDefault(), "★ %.1f / 10", rating.coerceAtLeast(0.0))
            heroCategory.text = category
            heroYear.text = year.ifBlank { "----" }
            heroClassification.text = classification
            heroRating.isVisible = true
            heroCategory.isVisible = false
            heroYear.isVisible = false
            heroClassification.isVisible = false

            // Sem classificação no item: busca no TMDB e aplica se o hero ainda for o mesmo
            if (rawClassification.isBlank() && tmdbId > 0) {
                exec.execute {
                    val fallback = buscarClassificacaoTmdb(tmdbId)
                    mainHandler.post {
                        // The late classification is applied only if the same title is still
                        // shown. It is also written to preferences, so the hero restored on the
                        // next launch carries it.
                        if (!isFinishing && !isDestroyed && heroMovieTitle == title) {
                            heroClassification.text = fallback
                            heroPrefs.edit().putString("classification", fallback).apply()
                        }
                    }
                }
            }

            // A local cached file is preferred over the remote URL.
            val backdropSource = resolveHeroImageSource(title, backdrop, isLogo = false)
            resolveHeroImageSource(title, logo, isLogo = true)

            if (backdropSource != null) {
                // A tag evita recarregar o mesmo backdrop
                val key = "hero:backdrop:${backdropSource.toString()}"
                if (heroBackdrop.tag != key) {
                    heroBackdrop.tag = key
                    Glide.with(this)
                        .load(backdropSource)
                        .apply(heroBackdropOptions)
                        .placeholder(ColorDrawable(Color.BLACK))
                        .error(ColorDrawable(Color.BLACK))
                        .into(heroBackdrop)
                }
            }

            heroLogo.setImageDrawable(null)
            heroLogo.tag = null
            heroLogo.isVisible = false
            heroTitle.isVisible = true
            heroTitle.text = title.ifBlank { "Destaque" }
            atualizarDotsHero(true)
            animarHeroInfo()
            // Warms up to the next three items, wrapping past the end of the list. An empty list
            // preloads nothing.
            preloadHeroRange(heroIndex + 1, minOf(3, heroList.size))
            // Saved on every change: preferences hold the text for restaurarHeroAnterior on the
            // next launch, and cacheHeroLocal writes the images to hero_cache on the worker.
            salvarEstadoHero(title, overview, rating, year, category, classification, backdrop, logo)
            cacheHeroLocal(title, backdrop, logo)
        } catch (e: Exception) {
            Log.e("HomeActivity", "Erro atualizarHero: ${e.message}", e)
        }
    }

    /**
     * Preloads count items starting at startIndex, wrapping modulo the list size. With five items,
     * start 4 and count 3, it warms items 4, 0 and 1.
     */
    private fun preloadHeroRange(startIndex: Int, count: Int) {
        if (heroList.isEmpty()) return
        for (offset in 0 until count) {
            val index = (startIndex + offset) % heroList.size
            val obj = heroList[index]
            val title = obj.optString("title", "")?.trim().orEmpty()
            val backdrop = obj.optString("backdrop", "")?.trim().orEmpty()
            val logo = obj.optString("logo", "")?.trim().orEmpty()

            val backdropSource = resolveHeroImageSource(title, backdrop, isLogo = false)
            val logoSource = resolveHeroImageSource(title, logo, isLogo = true)

            if (backdropSource != null) {
                Glide.with(this)
                    .load(backdropSource)
                    .apply(heroBackdropOptions)
                    .preload()
            }

            if (logoSource != null) {
                Glide.with(this)
                    .load(logoSource)
                    .apply(heroLogoOptions)
                    .preload()
            }
        }
    }

    /**
     * Returns a File or a String for Glide, or null. It checks, in order: the hero_cache file
     * named from the sanitized title (bd_ or lg_ prefix) if larger than 5,000 bytes, then the path
     * in the database record under the same size rule, then the remote URL if it is not blank.
     * Titles that differ only in punctuation or case share one file name.
     */
    private fun resolveHeroImageSource(title: String, remoteUrl: String, isLogo: Boolean): Any? {
        val safe = title.lowercase(java.util.Locale.US).replace(Regex("[^a-z0-9]"), "_")

        val cached = java.io.File(heroCacheDir(), if (isLogo) "lg_$safe.png" else "bd_$safe.jpg")
        if (cached.exists() && cached.length() > 5_000L) return cached

        try {
            val repo = IPTVRepo(this)
            val paths = repo.getHeroCacheLike(title)
            val localPath = if (isLogo) paths?.second else paths?.first
            if (!localPath.isNullOrBlank()) {
                val file = java.io.File(localPath)
                if (file.exists() && file.length() > 5_000L) return file
            }
        } catch (_: Exception) { }

        return remoteUrl.takeIf { it.isNotBlank() }
    }

    /**
     * Rebuilds the last hero from preferences. The rebuilt item has no tmdb_id, so no
     * classification lookup starts, and nothing happens when both title and backdrop are blank.
     */
    private fun restaurarHeroAnterior() {
        try {
            val title = heroPrefs.getString("title", "")?.trim().orEmpty()
            val overview = heroPrefs.getString("overview", "")?.trim().orEmpty()
            val year = heroPrefs.getString("year", "")?.trim().orEmpty()
            val rating = heroPrefs.getFloat("rating", 0f).toDouble()
            val category = heroPrefs.getString("category", "")?.trim().orEmpty()
            val classification = heroPrefs.getString("classification", "")?.trim().orEmpty()
            val backdrop = heroPrefs.getString("backdrop", "")?.trim().orEmpty()
            val logo = heroPrefs.getString("logo", "")?.trim().orEmpty()
            if (title.isBlank() && backdrop.isBlank()) return

            atualizarHero(
                JSONObject().apply {
                    put("title", title)
                    put("overview", overview)
                    put("year", year)
                    put("rating", rating)
                    put("category", category)
                    put("classification", classification)
                    put("backdrop", backdrop)
                    put("logo", logo)
                }
            )
        } catch (_: Exception) { }
    }

    /**
     * The rating is stored as a float, matching the getFloat read in restaurarHeroAnterior.
     */
    private fun salvarEstadoHero(
        title: String,
        overview: String,
        rating: Double,
        year: String,
        category: String,
        classification: String,
        backdropUrl: String,
        logoUrl: String
    ) {
        heroPrefs.edit()
            .putString("title", title)
            .putString("overview", overview)
            .putString("year", year)
            .putString("category", category)
            .putString("classification", classification)
            .putFloat("rating", rating.toFloat())
            .putString("backdrop", backdropUrl)
            .putString("logo", logoUrl)
            .apply()
    }

    /**
     * Looks up the movie by the current hero title on the worker and opens its details screen.
     * guest_free comes from the movie's category, and when no movie matches nothing happens.
     */
    private fun abrirHeroFilme() {
        exec.execute {
            try {
                val movie = iptvRepo.getMovieByNameLike(heroMovieTitle) ?: return@execute
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    val intent = Intent(this, MovieDetailsActivity::class.java)
                    intent.putExtra("title", movie.nome)
                    intent.putExtra("url", movie.url)
                    intent.putExtra("logo", movie.logo)
                    intent.putExtra("category", movie.category)
                    intent.putExtra("guest_free", GuestMode.isPublicCategory(movie.category))
                    GuestMode.openOrBlock(this, intent)
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Writes the expiration into the homeClock view as "Vence: <date>", or as "Vence: --" when the
     * formatter returns nothing.
     */
    private fun atualizarVencimentoTopo(raw: String) {
        if (homeLogo == null || isFinishing || isDestroyed) return

        val data = formatarVencimentoTopo(raw)
        homeClock?.text = if (data.isBlank()) "Vence: --" else "Vence: $data"
    }

    /**
     * Converts expiration text to dd/MM/yyyy. All-digit input is read as an epoch value: below
     * 100,000,000,000 it counts as seconds and is multiplied by 1,000; above that, as
     * milliseconds. Other input is tried against five patterns in strict mode, and since parse
     * reads from the start of the text, trailing extra text does not stop a match. If nothing
     * parses, the first space-separated token, cut to 18 characters, is returned.
     */
    private fun formatarVencimentoTopo(raw: String): String {
        val txt = raw.trim()
        if (txt.isBlank()) return ""

        runCatching {
            if (txt.all { it.isDigit() }) {
                val epochMillis = txt.toLongOrNull() ?: 0L
                if (epochMillis > 0L) {
                    val millis = if (epochMillis < 100_000_000_000L) epochMillis * 1000L else epochMillis
                    return java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale("pt", "BR")).format(java.util.Date(millis))
                }
            }
        }

        val patterns = arrayOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy"
        )

        for (p in patterns) {
            runCatching {
                val input = java.text.SimpleDateFormat(p, java.util.Locale("pt", "BR")).apply {
                    isLenient = false
                }
                val date = input.parse(txt) ?: return@runCatching
                return java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale("pt", "BR")).format(date)
            }
        }

        return txt.substringBefore(' ').take(18)
    }

    /**
     * Guarded by a flag, so repeated calls never start a second polling chain.
     */
    private fun iniciarMonitoramentoConta() {
        if (monitoramentoContaIniciado) return
        monitoramentoContaIniciado = true

        mainHandler.post(contaRunnable)
    }

    /**
     * Account check, run on the worker. The device id is the saved mac or, if that is blank,
     * ANDROID_ID, normalized by DeviceIdentity; a blank id stops the check. The first POST returns
     * the active state and the expiration. An inactive account opens the blocking modal and stops
     * the check.
     */
    private fun buscarUsuario() {
        exec.execute {
            try {
                val userSalvo = try { UserDB(this).get() } catch (_: Exception) { null }

                val macSalvo = userSalvo?.get("mac").orEmpty()
                val macRaw = if (macSalvo.isNotBlank()) {
                    macSalvo
                } else {
                    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                }
                val mac = DeviceIdentity.normalizeMac(macRaw)

                if (mac.isBlank()) return@execute

                val form = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DeviceFormFactor.type(this))
                    .build()

                val request = Request.Builder()
                    .url(BaseUrl.getUsuario())
                    .post(form)
                    .header("Cache-Control", "no-cache")
                    .build()

                val response = http.newCall(request).execute()
                val body = response.body?.string()
                response.close()

                if (body.isNullOrEmpty()) return@execute

                val json = JSONObject(body)
                if (json.optString("status") != "ok") return@execute

                // A missing ativo field counts as active.
                val ativo = json.optBoolean("ativo", true)
                val vencimento = json.optString("vencimento", "")

                if (vencimento.isNotBlank()) {
                    mainHandler.post { atualizarVencimentoTopo(vencimento) }
                }

                if (!ativo) {
                    mainHandler.post { mostrarModalVencido() }
                    return@execute
                }

                // A second POST fetches the expiration settings. With status ok, the renew gate
                // and the Renew tile are updated. When that config is also active, it decides the
                // rest itself (the expired modal or the optional panel warning) and returns. So
                // the local three-day check below runs only when there is no active config.
                val cfg = consultarVencimentoConfig(mac)
                if (cfg?.optString("status") == "ok") {
                    val renewEnabled = cfg.optBoolean("renew_button_enabled", true)
                    // The owner id falls back to revendedor_id, then to 0, and is never negative.
                    val ownerIdForRenew = cfg.optInt("owner_id", cfg.optInt("revendedor_id", 0)).coerceAtLeast(0)
                    RenewFeatureGate.setEnabled(this, renewEnabled, ownerIdForRenew)
                    mainHandler.post {
                        if (!isFinishing && !isDestroyed) {
                            findViewById<android.view.View>(R.id.mobile_homeActionRenew)?.visibility = if (renewEnabled) View.VISIBLE else View.GONE
                        }
                    }
                }
                if (cfg?.optString("status") == "ok" && cfg.optBoolean("ativo", false)) {
                    val txt = cfg.optString("vencimento_text", vencimento).ifBlank { vencimento }
                    if (txt.isNotBlank()) mainHandler.post { atualizarVencimentoTopo(txt) }

                    if (cfg.optBoolean("expired", false)) {
                        mainHandler.post { mostrarModalVencido() }
                        return@execute
                    }

                    if (cfg.optBoolean("show_modal", false)) {
                        val diasApi = cfg.optInt("dias_restantes", 0).coerceAtLeast(0)
                        val vencTxt = cfg.optString("vencimento_text", vencimento).ifBlank { vencimento }
                        val tituloPainel = cfg.optString("titulo", "Plano vencendo")
                        val mensagemPainel = cfg.optString("mensagem", "Faça login novamente ou fale com seu revendedor para renovar.")
                        val mostrarQr = cfg.optBoolean("mostrar_qrcode", false)
                        val qrPayload = cfg.optString("qrcode_payload", cfg.optString("support_url", "")).trim()
                        val qrImage = cfg.optString("qrcode_image_url", cfg.optString("qrcode_url", "")).trim()
                        val renewEnabledModal = cfg.optBoolean("renew_button_enabled", true)
                        mainHandler.post {
                            mostrarAvisoVencimentoPainel(
                                diasRestantes = diasApi,
                                vencimentoTexto = vencTxt,
                                titulo = tituloPainel,
                                mensagem = mensagemPainel,
                                mostrarQr = mostrarQr,
                                renovarHabilitado = renewEnabledModal,
                                qrPayload = qrPayload,
                                qrImageUrl = qrImage
                            )
                        }
                    }
                    return@execute
                }

                // Local fallback: parses the expiration as yyyy-MM-dd HH:mm:ss. A past date opens
                // the expired modal; a date within 3 days opens a warning with the days rounded
                // up. Example: 30 hours left gives ceil(1.25) = 2 days.
                if (vencimento.isBlank()) return@execute

                val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale("pt", "BR"))
                val venc = fmt.parse(vencimento) ?: return@execute

                val diff = venc.time - System.currentTimeMillis()

                if (diff <= 0) {
                    mainHandler.post { mostrarModalVencido() }
                    return@execute
                }

                val tresDiasMs = 3L * 24L * 60L * 60L * 1000L
                if (diff <= tresDiasMs) {
                    val dias = Math.ceil(diff / (1000.0 * 60.0 * 60.0 * 24.0)).toInt().coerceAtLeast(1)
                    mainHandler.post { mostrarAvisoVencimento3Dias(dias, vencimento) }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns the parsed body only for a 2xx reply with a non-blank body. Network errors, other
     * status codes and malformed JSON all give null.
     */
    private fun consultarVencimentoConfig(mac: String): JSONObject? {
        return try {
            val form = FormBody.Builder()
                .add("mac", mac)
                .add("device_type", DeviceFormFactor.type(this))
                .build()

            val req = Request.Builder()
                .url(BaseUrl.Api.VENCIMENTO_CONFIG)
                .post(form)
                .header("Cache-Control", "no-cache")
                .build()

            val resp = http.newCall(req).execute()
            resp.use {
                val body = it.body?.string().orEmpty()
                if (!it.isSuccessful || body.isBlank()) null else JSONObject(body)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Warning configured by the panel. It shares modalAviso3DiasAberto with the three-day warning.
     * It is remembered per expiration text and day count, so pressing "Entendi" hides it until
     * either value changes, while closing it any other way lets it show again on the next poll.
     * The Renew button appears only when enabled.
     */
    private fun mostrarAvisoVencimentoPainel(
        diasRestantes: Int,
        vencimentoTexto: String,
        titulo: String,
        mensagem: String,
        mostrarQr: Boolean,
        renovarHabilitado: Boolean,
        qrPayload: String,
        qrImageUrl: String
    ) {
        if (modalVencimentoAberto || modalAviso3DiasAberto) return
        if (isFinishing || isDestroyed) return

        val prefs = mobileSharedPreferences("home_alerts", MODE_PRIVATE)
        val chaveAviso = "alerta_painel_${vencimentoTexto}_$diasRestantes"
        if (prefs.getBoolean(chaveAviso, false)) return

        val finalMsg = buildString {
            append(if (mensagem.isBlank()) "Fale com seu revendedor para renovar." else mensagem)
            if (vencimentoTexto.isNotBlank()) append("\nVencimento: $vencimentoTexto")
            if (diasRestantes > 0) append("\nRestam $diasRestantes ${if (diasRestantes == 1) "dia." else "dias."}")
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
        }

        val tv = TextView(this).apply {
            text = finalMsg
            textSize = 16f
        }
        root.addView(tv)

        val qrPayloadClean = qrPayload.trim()

        // The QR code is shown when enabled and a payload or an image URL exists. A payload is
        // rendered on the device at 520 px; the image URL is loaded only when no bitmap comes out.
        if (mostrarQr && (qrPayloadClean.isNotBlank() || qrImageUrl.isNotBlank())) {
            val imageSize = (210 * resources.displayMetrics.density).toInt()
            val iv = ImageView(this).apply {
                adjustViewBounds = true
                layoutParams = LinearLayout.LayoutParams(imageSize, imageSize).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = (18)
                }
                contentDescription = "QR Code para renovação"
            }

            val qrBitmap = if (qrPayloadClean.isNotBlank()) QrCodeHelper.createBlackOnWhite(qrPayloadClean, 520) else null

            if (qrBitmap != null) {
                iv.setImageBitmap(qrBitmap)
            } else {
                ImageLoader.load(iv, qrImageUrl)
            }

            root.addView(iv)
        }

        modalAviso3DiasAberto = true

        val dlg = AlertDialog.Builder(this)
            .setTitle(if (titulo.isBlank()) "Plano vencendo" else titulo)
            .setView(root)
            .setCancelable(true)

            .setNegativeButton("Entendi") { d, _ ->
                prefs.edit().putBoolean(chaveAviso, true).apply()
                d.dismiss()
            }
            .apply {
                if (renovarHabilitado) {
                    setPositiveButton("Renovar") { _, _ -> abrirPagamentoMovel() }
                }
            }
            .create()

        dlg.setOnDismissListener {
            modalAviso3DiasAberto = false
        }

        if (!safeShowHomeDialog(dlg)) {
            modalAviso3DiasAberto = false
        }
    }

    /**
     * Shows a dialog only while the activity is alive, has window focus and has a window token. It
     * returns false instead of throwing, so callers can reset their open flag.
     */
    private fun safeShowHomeDialog(dialog: Dialog): Boolean {
        if (isFinishing || isDestroyed || !hasWindowFocus()) return false
        val tokenOk = try { window?.decorView?.windowToken != null } catch (_: Throwable) { false }
        if (!tokenOk) return false
        return try {
            dialog.show()
            true
        } catch (_: Throwable) {
            false
        }
    }

    private val ROW_TOP_MOVIES = "Top 5 Filmes"
    private val ROW_TOP_SERIES = "Top 5 S\u00e9ries"
    private val ROW_TMDB_MOVIES = "Lan\u00e7amentos de Filmes"
    private val ROW_TMDB_SERIES = "Lan\u00e7amentos de S\u00e9ries"

    /**
     * One cached row. kind "series" selects the series list and any other kind the movie list.
     * contentType and category decide the Ver mais action in renderHomeCacheSection.
     */
    private data class HomeCacheSection(
        val title: String,
        val kind: String,
        val showRank: Boolean = false,
        val contentType: String = "",
        val category: String = "",
        val screenTitle: String = "",
        val movies: List<MovieItem> = emptyList(),
        val series: List<SeriesItem> = emptyList()
    )

    /**
     * Local three-day warning, shown once per expiration text. Both buttons mark it as seen and
     * clear the shared flag.
     */
    private fun mostrarAvisoVencimento3Dias(diasRestantes: Int, vencimentoTexto: String) {
        if (modalVencimentoAberto || modalAviso3DiasAberto || isFinishing || isDestroyed) return

        val prefs = mobileSharedPreferences("home_alerts", MODE_PRIVATE)
        val keyAviso = "alerta_3dias_" + vencimentoTexto

        if (prefs.getBoolean(keyAviso, false)) return

        modalAviso3DiasAberto = true

        val dialog = AlertDialog.Builder(this)
            .setTitle("Plano vencendo")
            .setMessage(
                if (diasRestantes <= 1) {
                    "Seu plano vence em breve.\nVencimento: $vencimentoTexto\nFale com seu revendedor para renovar."
                } else {
                    "Seu plano vence em $diasRestantes dias.\nVencimento: $vencimentoTexto\nFale com seu revendedor para renovar."
                }
            )
            .setCancelable(true)
            .setPositiveButton("Entendi") { d, _ ->
                prefs.edit().putBoolean(keyAviso, true).apply()
                modalAviso3DiasAberto = false
                d.dismiss()
            }
            .setNegativeButton("Fechar") { d, _ ->
                prefs.edit().putBoolean(keyAviso, true).apply()
                modalAviso3DiasAberto = false
                d.dismiss()
            }
            .create()

        dialog.setOnDismissListener {
            modalAviso3DiasAberto = false
        }

        if (!safeShowHomeDialog(dialog)) {
            modalAviso3DiasAberto = false
        }
    }

    /**
     * Blocking dialog for an expired plan. It cannot be cancelled, and the key listener consumes
     * Back. With the renew gate on, PaymentFlowGuard.begin runs first and the button opens
     * payment; otherwise the button forces a logout.
     */
    private fun mostrarModalVencido() {
        if (modalVencimentoAberto || isFinishing || isDestroyed) return

        modalVencimentoAberto = true
        val showPayment = RenewFeatureGate.isEnabled(this)
        if (showPayment) {
            PaymentFlowGuard.begin(this)
        }

        val dialog = Dialog(this)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.mobile_modal_vencimento)
        AppAccentManager.applyToView(dialog.window?.decorView)

        dialog.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }

        dialog.findViewById<TextView>(R.id.mobile_txtModalTitle).text = "Plano vencido"
        dialog.findViewById<TextView>(R.id.mobile_txtModalMsg).text =
            if (showPayment) {
                "Seu plano está vencido.\nEscolha um plano e renove seu acesso pelo PIX."
            } else {
                "Seu plano está vencido.\nFale com seu revendedor para renovar o acesso."
            }

        val btn = dialog.findViewById<Button>(R.id.mobile_btnModalOk)
        btn.text = if (showPayment) "Renovar agora" else "Fechar"
        btn.setOnClickListener {
            dialog.dismiss()
            modalVencimentoAberto = false
            if (showPayment) {
                abrirPagamentoMovel()
            } else {
                abrirLoginPorVencimento()
            }
        }

        if (!safeShowHomeDialog(dialog)) {
            modalVencimentoAberto = false
        }
    }

    /**
     * If opening the payment screen fails, a short toast is shown instead of the error
     * propagating.
     */
    private fun abrirPagamentoMovel() {
        runCatching { RenewFeatureGate.openMobile(this) }
            .onFailure {
                Toast.makeText(this, "Não foi possível abrir o pagamento", Toast.LENGTH_SHORT).show()
            }
    }

    private fun abrirLoginPorVencimento() {
        MacPanelSync.forcarLogout(this, "Conta vencida. Faça login novamente após a renovação.", "expired")
    }

    // =========================
    // HERO CACHE EM DISCO
    // Baixa a capa e a logo em background e salva em hero_cache/
    // =========================
    private fun heroCacheDir(): java.io.File {
        // Folder for hero images. File names here must follow the same bd_/lg_ naming that
        // resolveHeroImageSource looks for.
        val dir = java.io.File(mobileFilesDir, "hero_cache")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Downloads url into hero_cache. An existing file over 5,000 bytes is reused without a
     * request. The body is streamed into a .part file and renamed only after a full copy, so a
     * partial download never sits under the final name; if the rename fails, the temporary file is
     * deleted. Returns the path only when the final file is over 5,000 bytes, and null otherwise,
     * including on errors.
     */
    private fun baixarImagemLocal(url: String, nomeArquivo: String): String? {
        return try {
            if (url.isBlank()) return null
            val dir = heroCacheDir()
            val arq = java.io.File(dir, nomeArquivo)
            // Se ja existe e tem mais de 5KB, retorna direto
            if (arq.exists() && arq.length() > 5000L) return arq.absolutePath

            val req = okhttp3.Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "AndroidTV")
                .header("Cache-Control", "max-age=604800")
                .build()
            val resp = http.newCall(req).execute()
            val body = resp.body
            if (!resp.isSuccessful || body == null) { resp.close(); return null }
            val tmp = java.io.File(dir, "$nomeArquivo.part")
            try {
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                tmp.delete()
                resp.close()
                throw e
            }
            resp.close()
            if (!tmp.renameTo(arq)) tmp.delete()
            if (arq.exists() && arq.length() > 5000L) arq.absolutePath else null
        } catch (e: Exception) {
            android.util.Log.e("HomeActivity", "Erro baixarImagemLocal: ${e.message}", e)
            null
        }
    }

    /**
     * Stores the hero backdrop and logo as bd_<title>.jpg and lg_<title>.png, using the same title
     * sanitizing as resolveHeroImageSource. It then records the paths in the database when at
     * least one file exists.
     */
    private fun cacheHeroLocal(title: String, backdrop: String?, logo: String?) {
        exec.execute {
            try {
                val nomeBase = title.lowercase(java.util.Locale.US).replace(Regex("[^a-z0-9]"), "_")
                val arqBackdrop = java.io.File(heroCacheDir(), "bd_${nomeBase}.jpg")
                val arqLogo = java.io.File(heroCacheDir(), "lg_${nomeBase}.png")

                val bdLocal = if (arqBackdrop.exists() && arqBackdrop.length() > 5000L) {
                    arqBackdrop.absolutePath
                } else backdrop?.let { baixarImagemLocal(it, "bd_${nomeBase}.jpg") }

                val lgLocal = if (arqLogo.exists() && arqLogo.length() > 5000L) {
                    arqLogo.absolutePath
                } else logo?.let { baixarImagemLocal(it, "lg_${nomeBase}.png") }

                if (bdLocal.isNullOrEmpty() && lgLocal.isNullOrEmpty()) return@execute

                try { iptvRepo.salvarHeroCache(title, bdLocal, lgLocal) } catch (_: Exception) {}
            } catch (e: Exception) {
                android.util.Log.e("HomeActivity", "Erro cacheHeroLocal: ${e.message}", e)
            }
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered. The flag is set only after registration succeeds.
     */
    private fun registerExpirationReceiverIfNeeded() {
        if (expirationReceiverRegistered) return

        runCatching {
            val filter = IntentFilter("com.vellenix.plus.ACTION_EXPIRATION_UPDATED")
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(
                    expirationReceiver,
                    filter,
                    android.content.Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                registerReceiver(expirationReceiver, filter)
            }
            expirationReceiverRegistered = true
        }
    }

    /**
     * Clears the flag even if unregisterReceiver throws, so the next onResume registers again.
     */
    private fun unregisterExpirationReceiverIfNeeded() {
        if (!expirationReceiverRegistered) return

        runCatching { unregisterReceiver(expirationReceiver) }
        expirationReceiverRegistered = false
    }

    /**
     * Runs every time the screen comes back. It registers the receiver again, refreshes the top
     * expiration from the saved credentials, runs the DB update scheduler and the access
     * visibility again, and refreshes the feature flags. Remote messages, continue-watching sync
     * and the account check are delayed by 700 ms, or 2.5 s on emulators.
     */
    override fun onResume() {
        super.onResume()

        registerExpirationReceiverIfNeeded()
        runCatching {
            AuthSessionManager.getSavedCredentials(this).vencimento
                .trim()
                .takeIf { it.isNotBlank() }
                ?.let { vencimentoAtual ->
                    atualizarVencimentoTopo(vencimentoAtual)
                }
        }
        runCatching { MobileDbAutoUpdateScheduler.ensureScheduled(applicationContext) }
        runCatching { MobileDbAutoUpdateScheduler.triggerIfDue(applicationContext) }
        runCatching { applyAccessVisibility() }
        RemoteFeatureFlags.refresh(this) { flags ->
            if (!isFinishing && !isDestroyed) {
                findViewById<View>(R.id.mobile_homeActionRenew)?.visibility =
                    if (flags.renewEnabled) View.VISIBLE else View.GONE
                findViewById<View>(R.id.mobile_homeActionRetro)?.visibility =
                    if (flags.retroEnabled) View.VISIBLE else View.GONE
            }
        }

        // Trabalho adiado para não bloquear a renderização inicial da Home
        val deferredWork = Runnable {
            if (!isFinishing && !isDestroyed) {
                runCatching { RemoteMessageManager.checkAndShow(this@HomeActivity) }
                runCatching { ContinueWatchingSyncManager.pull(this@HomeActivity, false) }
                runCatching { buscarUsuario() }
            }
        }
        val deferredDelayMs = if (isEmulator()) 2500L else 700L
        mainHandler.postDelayed(deferredWork, deferredDelayMs)
    }

    /**
     * Makes sure ContentAccessManager is loaded, shows each home action tile only when its access
     * check allows it, and binds the bottom navigation again.
     */
    private fun applyAccessVisibility() {
        runCatching { ContentAccessManager.ensureLoaded(this) }
        val canShowRenew = RenewFeatureGate.isEnabled(this)

        findViewById<View>(R.id.mobile_homeActionMovies)?.visibility =
            if (ContentAccessManager.isMoviesTabAllowed(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionSeries)?.visibility =
            if (ContentAccessManager.isSeriesTabAllowed(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionLive)?.visibility =
            if (ContentAccessManager.isLiveTabAllowed(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionKids)?.visibility =
            if (ContentAccessManager.isKidsTabAllowed(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionRetro)?.visibility =
            if (RetroAccessManager.isEnabled(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionRenew)?.visibility =
            if (canShowRenew) View.VISIBLE else View.GONE

        MobileBottomNav.bind(this, MobileBottomNav.Item.HOME)
    }

    /**
     * Unregistering here means expiration broadcasts are not handled while the screen is in the
     * background.
     */
    override fun onPause() {
        unregisterExpirationReceiverIfNeeded()
        super.onPause()
    }

    /**
     * Stops all timers and pending posts, interrupts the worker pool and clears the Glide requests
     * on the hero views before the activity goes away.
     */
    override fun onDestroy() {
        unregisterExpirationReceiverIfNeeded()
        mainHandler.removeCallbacks(clockRunnable)
        mainHandler.removeCallbacks(heroRunnable)
        mainHandler.removeCallbacks(contaRunnable)
        mainHandler.removeCallbacksAndMessages(null)

        exec.shutdownNow()

        try { Glide.with(this).clear(heroBackdrop) } catch (_: Exception) {}
        try { Glide.with(this).clear(heroLogo) } catch (_: Exception) {}

        super.onDestroy()
    }


}
