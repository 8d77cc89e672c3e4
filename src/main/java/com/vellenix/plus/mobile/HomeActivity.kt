package com.vellenix.plus.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.vellenix.plus.AppBackgroundManager
import com.vellenix.plus.R
import com.vellenix.plus.TvAppUpdateManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.json.JSONObject

class HomeActivity : FragmentActivity() {


    companion object {
        private const val TAG = "HomeActivity"

    }



    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var homeScroll: NestedScrollView
    private lateinit var rootHome: View
    private lateinit var bottomMenu: View
    private lateinit var extraContainer: LinearLayout

    private lateinit var canaisHomeContainer: LinearLayout
    private lateinit var capasHomeContainer: LinearLayout
    private lateinit var continuarHomeContainer: LinearLayout
    private lateinit var filmesLancamentosHomeContainer: LinearLayout
    private lateinit var jogosFutebolHomeContainer: LinearLayout
    private lateinit var restanteHomeContainer: LinearLayout
    private lateinit var seriesRecentesHomeContainer: LinearLayout
    private lateinit var streamingsHomeContainer: LinearLayout
    private lateinit var top10FilmesHomeContainer: LinearLayout
    private lateinit var top10SeriesHomeContainer: LinearLayout

    private lateinit var heroBackdrop: ImageView
    private lateinit var heroTitle: TextView
    private lateinit var heroOverview: TextView
    private lateinit var heroRating: TextView
    private lateinit var heroCategory: TextView
    private lateinit var heroYear: TextView
    private lateinit var heroClassification: TextView
    private lateinit var heroDots: LinearLayout
    private lateinit var btnAssistir: Button

    private lateinit var homeLogo: ImageView
    private var homeClock: android.widget.TextView? = null
    private lateinit var btnPerfil: ImageView
    private lateinit var heroLogo: ImageView
    private lateinit var floatingHeader: View
    private var floatingHomeLogo: ImageView? = null
    private var floatingMenuButton: ImageView? = null
    private lateinit var btnHomeCast: MediaRouteButton
    private lateinit var floatingCastButton: MediaRouteButton


    private var homeForceRefresh = false
    private var modalVencimentoAberto = false
    private var modalAviso3DiasAberto = false

    private var expirationReceiverRegistered = false

    private val expirationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts with any other action are ignored.
            if (intent?.action != "com.vellenix.plus.ACTION_EXPIRATION_UPDATED") return
            val vencimento = intent.getStringExtra("expiration_text")?.trim().orEmpty()
            // Blank text is ignored, and the UI is not touched once the activity is finishing or
            // destroyed.
            if (vencimento.isNotBlank() && !isFinishing && !isDestroyed) {
                atualizarVencimentoTopo(vencimento)
            }
        }
    }

    private var monitoramentoContaIniciado = false

    private val heroPrefs: SharedPreferences by lazy { mobileSharedPreferences(this, "hero_home_cache", MODE_PRIVATE) }
    /**
     * 24 h = 86,400,000 ms.
     */
    private val homeSectionsCacheMs = TimeUnit.HOURS.toMillis(24)

    private val heroList = ArrayList<JSONObject>()
    private var heroIndex = 0
    private var heroMovieTitle: String = ""
    private val usadosTop10Filmes = HashSet<String>()

    private val heroBackdropOptions: RequestOptions = RequestOptions()
        .override(960, 540)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .centerCrop()
        .dontTransform()

    private val heroLogoOptions: RequestOptions = RequestOptions()
        .override(360, 180)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .fitCenter()

    private val topLogoOptions: RequestOptions = RequestOptions()
        .override(120, 120)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .fitCenter()

    private val http: OkHttpClient by lazy {
        // Cache HTTP em disco (50 MB) para as requisições da Home.
        val cacheDir = java.io.File(getMobileCacheDir(this), "http_cache")
        AppHttp.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .cache(Cache(cacheDir, 50L * 1024L * 1024L))
            .build()
    }

    /**
     * At most three Home background tasks run at once; any further tasks wait in the pool queue.
     */
    private val exec: ExecutorService = Executors.newFixedThreadPool(3, ThreadFactory { runnable ->
        Thread(runnable, "MobileHomeIO").apply {
            // Runs one step below normal priority so background work yields to the UI thread.
            priority = Thread.NORM_PRIORITY - 1
            // A per-thread handler takes precedence over the process default handler, so an
            // exception escaping a task started with execute() is logged instead of ending the
            // app. Tasks started with submit() keep their exception inside the Future and never
            // reach this handler.
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, throwable ->
                Log.e(TAG, "Falha assíncrona isolada na Home", throwable)
            }
        }
    })

    /**
     * If RAM detection throws, the device is treated as low-RAM, which selects the lighter Glide
     * memory category and longer delays.
     */
    private val lowMemoryHome: Boolean by lazy { runCatching { DevicePerformanceHelper.isLowRamDevice(this) }.getOrDefault(true) }
    internal val iptvRepo: IPTVRepo by lazy { IPTVRepo(this) }
    private var currentTheme: ThemeManager.ThemePayload = ThemeManager.presetFor("premium")
    /**
     * Read through on every access, so a changed remote config value takes effect at once.
     */
    private val TMDB_KEY: String get() = RemoteGeneralConfig.tmdbApiKey(this)

    private val mainHandler = Handler(Looper.getMainLooper())

    private val heroRunnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends the chain, so no further ticks touch views after
            // the activity finishes.
            if (isFinishing || isDestroyed) return
            if (heroList.isNotEmpty()) {
                // Wraps the index back to the start, so with five items the sequence runs 3, 4, 0,
                // 1. This only runs when the list is non-empty, which avoids a modulo by zero.
                heroIndex = (heroIndex + 1) % heroList.size
                atualizarHero(heroList[heroIndex])
            }
            // Reschedules even when the list is empty, so rotation starts by itself once hero
            // items arrive later.
            mainHandler.postDelayed(this, 8_000L)
        }
    }

    private val contaRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            buscarUsuario()
            // Refreshes the user every 60 s until the activity finishes.
            mainHandler.postDelayed(this, 60_000L)
        }
    }

    private val clockRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            runCatching {
                // Reads the default locale on each tick, so a locale change shows up at the next
                // update.
                homeClock?.text = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                    .format(java.util.Date())
            }
            // Updates every 30 s, so the shown minute can lag by up to that long. A formatting
            // failure skips only that one tick.
            mainHandler.postDelayed(this, 30_000L)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any failure while building the screen falls through to mostrarHomeSegura(). Fields
        // assigned after the failing step remain uninitialised lateinit values.
        try {
            BaseUrl.init(this)
            // Scheduler failures are swallowed so the Home still opens.
            runCatching { MobileDbAutoUpdateScheduler.ensureScheduled(applicationContext) }
            runCatching { MobileDbAutoUpdateScheduler.triggerIfDue(applicationContext) }
            runCatching {
                // Emulators and low-RAM devices get Glide's LOW memory category.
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
                // Checks again after the 1.8 s delay, because the activity may have closed in the
                // meantime.
                if (!isFinishing && !isDestroyed) TvAppUpdateManager.check(this)
            }, 1800)
            AppAccentManager.applyBlackBackground(this, R.id.mobile_rootHome)
            try { ContentAccessManager.warm(this) } catch (_: Throwable) {}
            // Aquece o cache de continuar assistindo.
            try { ContinueWatchingSyncManager.warm(this) } catch (_: Throwable) {}

            rootHome = findViewById(R.id.mobile_rootHome)
            bottomMenu = findViewById(R.id.mobile_bottomMenu)
            homeScroll = findViewById(R.id.mobile_homeScroll)
            bottomMenu.isClickable = false
            bottomMenu.isFocusable = false
            bottomMenu.isFocusableInTouchMode = false
            bottomMenu.setOnTouchListener(null)
            // Pads the root by the status bar height, grows the bottom menu by the navigation bar
            // height, and gives the scroll matching bottom padding so the last row is not hidden.
            // At density 3 with a 63 px navigation bar, the menu becomes 216 + 63 = 279 px.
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
            ajustarLayoutResponsivoHome()
            runCatching { AppBackgroundManager.loadInto(findViewById(R.id.mobile_homeBackground)) }
            configurarAnimacaoHeaderExemplo()

            configurarCastHomeExemplo()
            configurarAcoesHomeReferencia()

            // Stays empty when there is no saved user or the database read fails.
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

            // Applies the locally effective theme first, then asks for the remote one, so the
            // screen is never left unstyled while the network is pending.
            aplicarTema(ThemeManager.getEffectiveTheme(this))
            sincronizarTema(forceRemote = true)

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
            // The previous hero and the stored hero are restored before the network refresh below,
            // so the banner shows content right away.
            restaurarHeroAnterior()
            restaurarHeroDoBanco()

            btnAssistir.setOnClickListener { abrirHeroFilme() }
            swipe.setOnRefreshListener { atualizarHomeCompleta(forceRefresh = true) }

            atualizarHomeCompleta(false)

            // Guests skip the periodic account check.
            if (!GuestMode.isGuest(this)) iniciarMonitoramentoConta()

        } catch (e: Throwable) {
            Log.e(TAG, "Falha ao abrir HomeActivity: ${e.message}", e)
            mostrarHomeSegura()
        }
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning the newest intent.
        intent?.let { setIntent(it) }
        if (isFinishing || isDestroyed) return
        // Com a aba já aberta, o Android entra aqui sem recriar a tela; reaplica a navegação inferior.
        runCatching { MobileBottomNav.bind(this, MobileBottomNav.Item.HOME) }
        runCatching { AppAccentManager.styleBottomMenu(this, R.id.mobile_menuHome) }
        runCatching { applyAccessVisibility() }
    }


}
