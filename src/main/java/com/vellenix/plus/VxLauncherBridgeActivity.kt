package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient

class VxLauncherBridgeActivity : LocalizedActivity() {

    companion object {
        const val EXTRA_AUTO_MAC_TRIAL = "vx_auto_mac_trial"
        const val EXTRA_AUTO_MAC_TRIAL_MAC = "vx_auto_mac_trial_mac"
        const val EXTRA_TRIAL_USER = "vx_trial_user"
        const val EXTRA_TRIAL_PASS = "vx_trial_pass"
        const val EXTRA_TRIAL_EXPIRATION = "vx_trial_expiration"
        const val EXTRA_TRIAL_DNS = "vx_trial_dns"
        const val EXTRA_TRIAL_DNS_LIST = "vx_trial_dns_list"
        const val EXTRA_TRIAL_PREFILL_READY = "vx_trial_prefill_ready"

        private const val PREF_APP = "app_settings"
        private const val PREF_HOME = "home_cache"
        private const val KEY_APP_TIMEZONE = "app_timezone"
        private const val KEY_APP_LANG = "app_lang"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_THEME_MANUAL = "theme_manual"
        private const val KEY_THEME_API = "theme_api"
        private const val KEY_USER_VENCIMENTO_MILLIS = "user_vencimento_millis"
        private const val KEY_USER_VENCIMENTO_TEXT = "user_vencimento_text"
        private const val KEY_USER_VENCIMENTO_AT = "user_vencimento_at"
        /**
         * 600000 ms = 10 minutes before the cached due date is treated as stale.
         */
        private const val USER_VENCIMENTO_TTL_MS = 600000L
        private const val MODAL_TIPO_VENCIDO = "vencido"
        private const val MODAL_TIPO_AVISO = "aviso"
        private const val KEY_LAST_VENCIMENTO_MODAL_TYPE = "last_vencimento_modal_type"
        private const val KEY_LAST_VENCIMENTO_MODAL_AT = "last_vencimento_modal_at"

        /**
         * 3 days = 259,200,000 ms before expiry, when the warning window opens.
         */
        private const val AVISO_VENCIMENTO_JANELA_MS = 3L * 24L * 60L * 60L * 1000L
        /**
         * 12 h = 43,200,000 ms minimum between two warning modals.
         */
        private const val AVISO_MODAL_INTERVALO_MS = 12L * 60L * 60L * 1000L
        /**
         * Bounds in ms for how long the bridge stays visible, with separate minimum and maximum
         * values for cached and first access.
         */
        private const val BRIDGE_MIN_CACHED_ACCESS_MS = 140L
        private const val BRIDGE_MIN_FIRST_ACCESS_MS = 700L
        private const val BRIDGE_MAX_CACHED_VISIBLE_MS = 650L
        private const val BRIDGE_MAX_VISIBLE_MS = 3200L

        // Estados de um jogo na grade de jogos
        private const val JOGO_AO_VIVO = 0
        private const val JOGO_AGENDADO = 1
        private const val JOGO_INDISPONIVEL = 2
        private const val JOGO_ENCERRADO = 3
    }

    /**
     * Any error while checking the session, not just exceptions, is treated as having no usable
     * session.
     */
    private fun hasCompletePanelSession(): Boolean {
        return try {
            SessionPersistenceGuard.hasUsableSession(this)
        } catch (_: Throwable) {
            false
        }
    }

    private var bridgeShownAtElapsed: Long = 0L

    /**
     * The locale has to be wrapped before super.attachBaseContext so resources resolve in the
     * saved language. A missing or null value falls back to "pt_BR".
     */
    override fun attachBaseContext(newBase: Context) {
        val sp = newBase.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE)
        val lang = sp.getString(KEY_APP_LANG, "pt_BR") ?: "pt_BR"
        super.attachBaseContext(wrapLocale(newBase, lang))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        aplicarIdiomaAtual()
        super.onCreate(savedInstanceState)
        activityAtiva = true

        // The automatic trial flow skips both the home redirect and the general-config wait.
        if (isAutoMacTrialFlow()) {
            autoTrialFlowActive = true
            showAutoTrialBridgeScreen()
            iniciarTesteAutomaticoNaPonte()
            return
        }

        if (redirectToSelectedLegacyHomeIfNeeded()) return

        showBridgePreloadScreen()
        aguardarConfiguracaoGeralAntesDaPonte()
    }

    /**
     * A blank or missing start_section counts as "home". Only "home" and "explore" redirect, and
     * only with a usable panel session or during login grace.
     */
    private fun redirectToSelectedLegacyHomeIfNeeded(): Boolean {
        val requested = intent?.getStringExtra("start_section").orEmpty().ifBlank { "home" }
        if (requested != "home" && requested != "explore") return false
        if (!hasCompletePanelSession() && !PanelSessionState.isInLoginGrace(this)) return false

        ThemeModeResolver.currentTheme(this)
        startActivity(
            Intent(this, HomeActivity::class.java).apply {
                // Every incoming extra is forwarded, but start_section is then overwritten with
                // "home", including when "explore" was requested.
                intent?.extras?.let { putExtras(it) }
                putExtra("start_section", "home")
                // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity instead of stacking a
                // new one, and finish() drops the bridge from the back stack.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        )
        finish()
        return true
    }

    /**
     * Each call re-arms the gate, so the continuation below runs exactly once per call, whichever
     * of the timer or the sync callback fires first.
     */
    private fun aguardarConfiguracaoGeralAntesDaPonte() {
        bridgeGeneralConfigGate.set(false)

        val continuar = Runnable {
            // Only the first caller passes the compare-and-set; the later one returns without
            // starting the bridge a second time.
            if (!bridgeGeneralConfigGate.compareAndSet(false, true)) return@Runnable
            // The delayed or async path can fire after the activity has started finishing, so it
            // must not touch the UI then.
            if (!activityAtiva || isFinishing || isDestroyed) return@Runnable
            AppLanguageManager.applyToResources(this)
            AppUiTranslator.translateNow(this)
            iniciarPonteDepoisDaConfiguracaoGeral()
        }

        // Segue mesmo que a sincronização demore demais
        mainHandler.postDelayed(continuar, 2600L)

        // A language change restarts the app instead of continuing, since the resources loaded so
        // far are in the old language.
        AppGeneralConfig.syncAsync(this, true) { result ->
            if (result.languageChanged && activityAtiva && !isFinishing && !isDestroyed) {
                AppLanguageManager.restartApp(this)
            } else {
                continuar.run()
            }
        }
    }

    private lateinit var heroStripContainer: LinearLayout

    private var performanceProfile: TvPerformanceProfile? = null
    private var firstLoadMode: Boolean = false
    private var secondAccessMode: Boolean = false

    private var disableHeavyUi: Boolean = false

    private var lowRamDevice: Boolean = false

    private val BASE_URL: String = VxEndpointRuntime.PANEL_BASE
    private val UPDATE_API: String = VxEndpointRuntime.Api.CHECK_UPDATE

    private val TMDB_KEY: String
        get() = AppGeneralConfig.tmdbApiKey()

    private val PREMIUM3_TMDB_KEY: String
        get() = AppGeneralConfig.tmdbApiKey()

    /**
     * LazyThreadSafetyMode.NONE does not synchronise, so this client must be created from a single
     * thread. Low-spec devices get a 12 s read timeout instead of 20 s.
     */
    private val http: OkHttpClient by lazy(LazyThreadSafetyMode.NONE) {
        AppHttpClientFactory.newBuilder(applicationContext)
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(if (isLowSpecHint()) 12 else 20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Each single-thread executor runs its own area's tasks in submission order, so a slow task in
     * one area does not delay the others.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val clockHandler = Handler(Looper.getMainLooper())

    private val miscExec: ExecutorService = Executors.newSingleThreadExecutor()
    private val topExec: ExecutorService = Executors.newSingleThreadExecutor()
    private val jogosExec: ExecutorService = Executors.newSingleThreadExecutor()
    private val recentExec: ExecutorService = Executors.newSingleThreadExecutor()

    private val scheduleExec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    private var activityAtiva: Boolean = true

    private var expirationReceiverRegistered = false

    private val expirationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other actions delivered to this receiver are ignored.
            if (intent?.action != "com.vellenix.plus.ACTION_EXPIRATION_UPDATED") return

            val expirationText = intent.getStringExtra("expiration_text")
                .orEmpty()
                .trim()

            // Sem vencimento no aviso: nada a atualizar na tela.
            if (expirationText.isBlank()) return

            // Broadcasts can arrive after the activity has started finishing, and the screen must
            // not be updated then.
            if (isFinishing || isDestroyed) return

            aplicarVencimentoAtualizadoAoVivo(expirationText)
        }
    }

    /**
     * Written off the main thread and read on it, hence volatile.
     */
    @Volatile
    private var vencimentoModalEnabledFromPanel = true

    private var ultimoCmd: String = ""
    private var updateRefreshingHome = false

    private val homePreloadReady = AtomicBoolean(false)
    private val bridgeGeneralConfigGate = AtomicBoolean(false)
    /**
     * 30000 ms = 30 seconds.
     */
    private val autoTrialPropagationWaitMs = 30000L

    /**
     * The 60 s call timeout bounds the whole call, including retries, so a slow trial request
     * fails even though the connect, read and write limits each still allow more time.
     */
    private val trialHttp: OkHttpClient by lazy(LazyThreadSafetyMode.NONE) {
        AppHttpClientFactory.newBuilder(applicationContext)
            .retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Request code that identifies the result of the unknown-sources permission screen.
     */
    private val REQ_UNKNOWN_SOURCES = 9101
    private val updateInProgress = AtomicBoolean(false)

    /**
     * linkedMapOf keeps tiles in insertion order when iterated.
     */
    private val premium4TileItems = linkedMapOf<Int, List<TmdbShelfItem>>()
    private val premium4TileIndex = linkedMapOf<Int, Int>()
    private val premium4TileRunnables = linkedMapOf<Int, Runnable>()

    private val homeVpnUi: HomeVpnUiDelegate by lazy(LazyThreadSafetyMode.NONE) {
        HomeVpnUiDelegate(this)
    }

    private val JOGOS_CACHE_PREF = "jogos_cache_home"
    private val JOGOS_CACHE_KEY_PREMIUM2 = "json_premium2"
    private val JOGOS_CACHE_TIME_PREMIUM2 = "time_premium2"
    /**
     * 900000 ms = 15 minutes of validity for the cached games JSON.
     */
    private val JOGOS_CACHE_TTL_MS = 900000L
    /**
     * Fixed to São Paulo time regardless of the device's time zone.
     */
    private val tzSPHome: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")

    private var currentRenderedTheme: String = ""

    /**
     * Volatile because background work reads it to tell whether the auto trial flow is running.
     */
    @Volatile private var autoTrialFlowActive: Boolean = false

    private var autoTrialCountdownRunnable: Runnable? = null

    private var bgHome: ImageView? = null
    private var btnAnime: ImageButton? = null
    private var btnAppleTv: ImageButton? = null
    private var btnClassificacao: Button? = null
    private var btnClassificacaoHome: Button? = null
    private var btnConfigHome: View? = null
    private var btnCrunchy: ImageButton? = null
    private var btnDisney: ImageButton? = null
    private var btnFeaturedWatch: View? = null
    private var btnGames: Button? = null
    private var btnGloboplay: ImageButton? = null
    private var btnHbo: ImageButton? = null
    private var btnHome: Button? = null
    private var btnKids: Button? = null
    private var btnLive: Button? = null
    private var btnLoginHome: View? = null
    private var btnMovies: Button? = null
    private var btnNetflix: ImageButton? = null
    private var btnNovelas: ImageButton? = null
    private var btnParamount: ImageButton? = null
    private var btnPrime: ImageButton? = null
    private var btnRenovar: Button? = null
    private var btnSeries: Button? = null
    private var btnUpdateHome: View? = null
    private var btnVpnHome: View? = null
    private var cardKids: View? = null
    private var cardNovelas: View? = null
    private var cardReleases: View? = null
    private var cardTrendingMovie: View? = null
    private var cardTrendingSeries: View? = null
    private var coreLaunchPolling = false
    private var coreLaunchScheduled = false
    private var currentFeaturedMovie: MovieItem? = null
    private var homeUiStarted = false
    private var imgFeaturedBackdrop: ImageView? = null
    private var imgKids: ImageView? = null
    private var imgLogoHome: ImageView? = null
    private var imgNovelas: ImageView? = null
    private var imgReleases: ImageView? = null
    private var imgTrendingMovie: ImageView? = null
    private var imgTrendingSeries: ImageView? = null
    private var jogosPremiumAdapter: LegacySportGamesPremiumAdapter? = null
    private var jogosPremiumContainer: LinearLayout? = null
    private var kidsShelfContainer: LinearLayout? = null
    private var launchesContainer: LinearLayout? = null
    private var modalAberto = false
    private var modalUpdateAberto = false
    private var novelasShelfContainer: LinearLayout? = null
    private var pendingInstallFile: File? = null
    private var premium2TrendingAdapter: Premium2TrendingAdapter? = null
    private var premium4Kids: TmdbShelfItem? = null
    private var premium4Novelas: TmdbShelfItem? = null
    private var premium4Releases: TmdbShelfItem? = null
    private var premium4TrendingMovie: TmdbShelfItem? = null
    private var premium4TrendingSeries: TmdbShelfItem? = null
    private var recyclerHeroStrip: RecyclerView? = null
    private var recyclerJogosPremium: RecyclerView? = null
    private var recyclerKidsShelf: RecyclerView? = null
    private var recyclerLaunches: RecyclerView? = null
    private var recyclerNovelasShelf: RecyclerView? = null
    private var recyclerTop10: RecyclerView? = null
    private var recyclerTop10Series: RecyclerView? = null
    private var remoteCmdTask: ScheduledFuture<*>? = null
    private var repo: IPTVRepo? = null
    private var themeFetchStarted = false
    private var top10Adapter: Top10Adapter? = null
    private var top10Container: LinearLayout? = null
    private var top10SeriesAdapter: Top10SeriesAdapter? = null
    private var top10SeriesContainer: LinearLayout? = null
    private var txtClock: TextView? = null
    private var txtFeaturedBadge: TextView? = null
    private var txtFeaturedOverview: TextView? = null
    private var txtFeaturedStars: TextView? = null
    private var txtFeaturedTitle: TextView? = null
    private var txtGreeting: TextView? = null
    private var txtHeaderVencimento: TextView? = null
    private var txtJogosPremiumLabel: TextView? = null
    private var txtKidsShelfLabel: TextView? = null
    private var txtKidsTitle: TextView? = null
    private var txtLaunchesLabel: TextView? = null
    private var txtNovelasShelfLabel: TextView? = null
    private var txtNovelasTitle: TextView? = null
    private var txtReleasesTitle: TextView? = null
    private var txtTop10Label: TextView? = null
    private var txtTop10SeriesLabel: TextView? = null
    private var txtTrendingMovieTitle: TextView? = null
    private var txtTrendingSeriesTitle: TextView? = null
    private var txtVencimento: TextView? = null
    private var updateDownloadDialog: Dialog? = null
    private var updateListDialog: Dialog? = null
    private var updateListHandler: Handler? = null
    private var updateListPercentText: TextView? = null
    private var updateListPhaseText: TextView? = null
    private var updateListProgressBar: ProgressBar? = null
    private var updatePercentText: TextView? = null
    private var updateProgressBar: ProgressBar? = null
    private var updateProgressHandler: Handler? = null
    lateinit var updateReceiver: BroadcastReceiver
    private var userTask: ScheduledFuture<*>? = null

}
