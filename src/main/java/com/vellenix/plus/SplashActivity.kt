/*
 * Shows a splash screen while it decides how the app signs in. It then waits for a background
 * catalog download, warms the home caches and opens either the launcher or the login screen.
 * onCreate reads the saved login mode and credentials and picks one of two paths. The user path
 * validates the session off the main thread, starts the cache service, then polls progress from
 * the "iptv" preferences once a second until the download is done and the home warm-up has
 * finished or timed out. The panel path fetches a config; in MAC mode it polls every 10 seconds
 * until the device is active, logs in through the DNS list, then joins the user path. Volatile
 * flags (activityAtiva, navegouMac, autenticandoMac) are rechecked in callbacks so nothing
 * navigates or reschedules after destroy or handoff.
 */
package com.vellenix.plus

import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.vellenix.plus.R
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * UI changes run on the main looper, either through handler, macCheckHandler or runOnUiThread.
 * Session validation and MAC login run on plain threads, and home warm-up runs on warmExec.
 */
class SplashActivity : LocalizedActivity() {

    private val BASE_URL = VxEndpointRuntime.PANEL_BASE
    /**
     * Main-looper handler that runs the progress ticker and posts the premium_3 image preloads;
     * onDestroy removes the ticker from it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned only after session validation succeeds, and kept so onDestroy can remove a pending
     * run.
     */
    private var ticker: Runnable? = null

    private val dnsManager by lazy { DnsManager(applicationContext) }
    /**
     * Counts MAC login attempts across DNS fallbacks; compared with dnsManager.getDnsCount() to
     * end the fallback chain, then reset to 0.
     */
    @Volatile private var dnsTentativas = 0

    /**
     * Read once in onCreate, sent with the panel requests and shown in upper case while waiting
     * for release.
     */
    @Volatile private var macAddress = ""
    private val macCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 10 seconds only while the activity is alive and no navigation or login
     * is under way. Once a guard fails it stops posting. Example: if autenticandoMac is true at a
     * tick, the chain ends, and only the failure paths of executarLoginMacAutomatico post it
     * again.
     */
    private val macCheckRunnable: Runnable = object : Runnable {
        override fun run() {
            if (activityAtiva && !isFinishing && !isDestroyed && !navegouMac && !autenticandoMac) {
                executarCheckMac()
                macCheckHandler.postDelayed(this, 10_000L)
            }
        }
    }

    @Volatile private var macModeAtivo = false
    /**
     * Set once the MAC credentials are accepted and never cleared, so later check answers and
     * login retries do nothing for the rest of this activity.
     */
    @Volatile private var navegouMac = false

    private val mensagens = listOf(
        "Só um instante… preparando...",
        "Conectando com nossos servidores…",
        "Carregando seu catálogo premium…",
        "Otimizando a experiência na sua TV…",
        "Aplicando os últimos ajustes…",
        "Quase lá… finalizando..."
    )

    private var tempoMsg = 0
    private var msgAtual = ""
    /**
     * Highest percent seen so far, so the bar never moves backwards when a new phase reports a
     * lower value. Example: readings 40 then 30 both show 40.
     */
    private var lastProgress = 0
    /**
     * Number of consecutive ticks with cache_pronto true and phase "done"; any other tick resets
     * it to 0.
     */
    private var stableDoneTicks = 0

    @Volatile private var activityAtiva = true
    /**
     * homeWarmStarted is written by the ticker on the main thread and homeWarmFinished by the
     * warmExec thread; volatile makes the worker's write visible to the next tick.
     */
    @Volatile private var homeWarmStarted = false
    @Volatile private var homeWarmFinished = false

    /**
     * Defaults only; detectarPerfilMemoria overwrites them in onCreate before anything reads them.
     */
    private var lowRamDevice = false
    private var disableHeavyUi = false
    private var memClassMb = 128

    /**
     * The first-splash flag is written both at the start of onCreate and again in irHome.
     */
    private val PREF_BOOT = "home_boot_flow"
    private val KEY_FIRST_SPLASH_DONE = "first_splash_done"

    /**
     * A single thread runs warm-up jobs one after another; onDestroy calls shutdownNow on it.
     */
    private val warmExec: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Built lazily on first use, usually from the warm-up thread. The 4-second connect and
     * 6-second read/write timeouts bound how long one warm-up call can hold the splash.
     */
    private val http: OkHttpClient by lazy {
        AppHttpClientFactory.newBuilder(applicationContext)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private val JOGOS_CACHE_PREF = "jogos_cache_home"
    private val JOGOS_CACHE_KEY_PREMIUM2 = "json_premium2"
    private val JOGOS_CACHE_TIME_PREMIUM2 = "time_premium2"
    /**
     * 15 min × 60 s × 1000 ms = 900000 ms; a games cache older than this counts as missing.
     */
    private val JOGOS_CACHE_TTL_MS = 15L * 60L * 1000L

    /**
     * Read through a getter on each access rather than stored once.
     */
    private val TMDB_KEY: String
        get() = AppGeneralConfig.tmdbApiKey()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Daemon thread at minimum priority, so database update scheduling neither competes with
        // startup nor keeps the process alive. Each call is caught separately, so a scheduling
        // failure still lets triggerIfDue run.
        Thread {
            try { DbAutoUpdateScheduler.ensureScheduled(applicationContext) } catch (_: Exception) {}
            try { DbAutoUpdateScheduler.triggerIfDue(applicationContext) } catch (_: Exception) {}
        }.apply {
            isDaemon = true
            name = "db-auto-lite"
            priority = Thread.MIN_PRIORITY
        }.start()

        // Written at the very start, so the flag is set even when this launch ends on the login
        // screen.
        try {
            getSharedPreferences(PREF_BOOT, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FIRST_SPLASH_DONE, true)
                .apply()
        } catch (_: Exception) {
        }

        // Must run before prepareHomeCaches, because the low-RAM and heavy-UI flags it sets choose
        // how the caches are prepared.
        detectarPerfilMemoria()
        HomeStartupCoordinator.prepareHomeCaches(this, lowRamDevice || disableHeavyUi)
        // Keeps the display on while the download runs, which can outlast the screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_splash)

        // Fade-in suave.
        try {
            // The window starts transparent and fades in over 260 ms; the try keeps an animation
            // error from aborting onCreate.
            window.decorView.alpha = 0f
            window.decorView.animate().alpha(1f).setDuration(260L).start()
        } catch (_: Exception) {}

        val bg = findViewById<ImageView>(R.id.splashBg)
        val logo = findViewById<ImageView>(R.id.splashLogo)
        val txt = findViewById<TextView>(R.id.splashTxt)
        val bar = findViewById<ProgressBar>(R.id.splashProgress)
        AppAccentManager.applyToActivity(this)
        bar.max = 100
        // If the drawable cannot be loaded, the bar keeps its default look.
        try {
            bar.progressDrawable = getDrawable(R.drawable.bg_google_tv_progress)
        } catch (_: Exception) {}
        HomeStartupCoordinator.primeStartupVisuals(this)

        try {
            bg?.visibility = android.view.View.VISIBLE
            bg?.let { AppBackgroundManager.loadInto(it) }
        } catch (_: Exception) {}

        // If the panel branding throws, the bundled logo is loaded through StartupImageCache
        // instead.
        try {
            logo?.let {
                PanelBrandingManager.loadLogo(this, it)
            }
        } catch (_: Exception) {
            logo?.let {
                StartupImageCache.loadLogo(it, R.drawable.logo)
            }
        }

        txt.gravity = android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.CENTER_VERTICAL
        txt.textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER

        limparMemoriaExpiradaAntes()

        macAddress = MacPanelManager.getMacAddress(this)

        val prefsMac = getSharedPreferences("MAC_PANEL_PREFS", Context.MODE_PRIVATE)
        val savedLoginMode = prefsMac.getString("LOGIN_MODE", null)
            ?.trim()
            ?.lowercase(Locale.US)

        // Either extra skips the panel; salvarCredenciasMacEIrHome sets both when it has to
        // restart this activity.
        val forceUserFlow =
            intent?.getBooleanExtra("force_user_flow", false) == true ||
                    intent?.getBooleanExtra("skip_session_validation", false) == true

        val prefsUser = getSharedPreferences("iptv", Context.MODE_PRIVATE)
        // Prefers AuthSessionManager. If that throws, it falls back to the raw host, user and pass
        // in "iptv", and all three must be non-blank after trimming.
        var temCredenciaisCompletas = try {
            AuthSessionManager.getSavedCredentials(this).isComplete()
        } catch (_: Exception) {
            val host = prefsUser.getString("host", "")?.trim().orEmpty()
            val user = prefsUser.getString("user", "")?.trim().orEmpty()
            val pass = prefsUser.getString("pass", "")?.trim().orEmpty()
            host.isNotBlank() && user.isNotBlank() && pass.isNotBlank()
        }

        // An explicit user, normal or activation_code mode forces the user path. So do complete
        // credentials, unless the saved mode is "mac". Example: saved mode null with complete
        // credentials goes to the user path; mode "mac" with complete credentials goes to the
        // panel.
        val modoUserForcado = savedLoginMode == "user" ||
                savedLoginMode == "normal" ||
                savedLoginMode == "activation_code" ||
                (temCredenciaisCompletas && savedLoginMode != "mac")

        // The return keeps the panel fetch from also starting.
        if (forceUserFlow || modoUserForcado) {
            iniciarFluxo(txt, bar)
            return
        }

        iniciarFluxoComPainel(txt, bar)
    }

    /**
     * Heavy UI is turned off if the device reports low RAM, the normal heap class is at most 128
     * MB, or the large heap class is at most 256 MB. Example: memoryClass 192 and largeMemoryClass
     * 256 give disableHeavyUi true and lowRamDevice false. On any error the weakest profile is
     * assumed.
     */
    private fun detectarPerfilMemoria() {
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            lowRamDevice = am.isLowRamDevice
            memClassMb = am.memoryClass
            val largeMemoryClass = am.largeMemoryClass
            disableHeavyUi = lowRamDevice || memClassMb <= 128 || largeMemoryClass <= 256
        } catch (_: Exception) {
            lowRamDevice = true
            disableHeavyUi = true
            memClassMb = 128
        }
    }

    private fun limparMemoriaExpiradaAntes() {
        HomeStartupCoordinator.prepareHomeCaches(this, lowRamDevice || disableHeavyUi)
    }

    /**
     * Validates the session, then drives the progress ticker until the download and the home
     * warm-up are done or an error sends the user to login.
     */
    private fun iniciarFluxo(txt: TextView, bar: ProgressBar) {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        // Validation is skipped only when the caller asked for it and AuthSessionManager reports a
        // session validated within the last 15 minutes; otherwise the full check runs.
        val skipValidation = intent?.getBooleanExtra("skip_session_validation", false) == true
        val recentValidatedSession = skipValidation && try {
            AuthSessionManager.hasRecentValidatedSession(this, 15L * 60L * 1000L)
        } catch (_: Exception) {
            false
        }

        // Starting at 12 instead of 5 shows that the shorter path was taken.
        updateSplashStage(
            txt = txt,
            bar = bar,
            progressValue = if (recentValidatedSession) 12 else 5,
            phase = "start_index",
            done = false
        )

        Thread {
            // With a recent session, the result is built locally from the saved credentials and no
            // network call is made. It counts as authenticated only if those credentials are
            // complete, and never as expired.
            val validation = if (recentValidatedSession) {
                val saved = AuthSessionManager.getSavedCredentials(this)
                AuthSessionManager.ValidationResult(
                    isAuthenticated = saved.isComplete(),
                    isExpired = false,
                    expiry = saved.vencimento
                )
            } else {
                AuthSessionManager.validateSavedSession(this)
            }

            runOnUiThread {
                // The activity may have finished during validation, so nothing is shown or started
                // in that case.
                if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread

                // A definite failure goes to login. A transient failure continues only if
                // SessionPersistenceGuard reports a usable stored session, and an exception there
                // counts as none.
                if (!validation.isAuthenticated) {
                    if (!validation.isTransientFailure) {
                        irLoginUI()
                        return@runOnUiThread
                    }
                    val hasUsableSession = runCatching {
                        SessionPersistenceGuard.hasUsableSession(this@SplashActivity)
                    }.getOrDefault(false)
                    if (!hasUsableSession) {
                        irLoginUI()
                        return@runOnUiThread
                    }
                }

                // The download is requested before the ticker starts, so the first tick can
                // already read its progress.
                garantirStartServices()

                ticker = object : Runnable {
                    override fun run() {
                        if (!activityAtiva || isFinishing || isDestroyed) return

                        // Each tick rereads the download state that the download side writes to
                        // the "iptv" preferences.
                        val downloadRunning = prefs.getBoolean("download_running", false)
                        val cachePronto = prefs.getBoolean("cache_pronto", false)
                        val error = prefs.getString("download_error", "")?.trim().orEmpty()
                        val rawProgress = prefs.getInt("download_percent", 0).coerceIn(0, 100)
                        val phase = prefs.getString("download_phase", "").orEmpty()

                        lastProgress = maxOf(lastProgress, rawProgress)

                        updateSplashStage(
                            txt = txt,
                            bar = bar,
                            progressValue = lastProgress,
                            phase = phase,
                            done = cachePronto && phase == "done"
                        )

                        // Any error text stops the ticker and clears the error and running flags,
                        // so a later launch does not see them again; then the user goes to login.
                        if (error.isNotBlank()) {
                            handler.removeCallbacks(this)
                            try {
                                prefs.edit()
                                    .remove("download_error")
                                    .putBoolean("download_running", false)
                                    .putString("download_phase", "")
                                    .apply()
                            } catch (_: Exception) {
                            }
                            irLoginUI()
                            return
                        }

                        // Warm-up starts only once, at 55% or when the download reports done. The
                        // flag and start time are set before the call so the next tick cannot
                        // start a second run.
                        if (!homeWarmStarted && (lastProgress >= 55 || cachePronto || phase == "done")) {
                            homeWarmStarted = true
                            homeWarmStartedAt = android.os.SystemClock.elapsedRealtime()
                            try { preAquecerHomeSeguro() } catch (_: Exception) {}
                        }

                        if (cachePronto && phase == "done") stableDoneTicks++ else stableDoneTicks = 0

                        val warmStartedAt = homeWarmStartedAt
                        // The timeout is 3 s, or 4.5 s on weak devices, measured with
                        // elapsedRealtime so changes to the wall clock do not affect it.
                        val warmTimeoutMs = if (disableHeavyUi) 4500L else 3000L
                        val warmTimeoutHit = warmStartedAt > 0L &&
                            android.os.SystemClock.elapsedRealtime() - warmStartedAt >= warmTimeoutMs

                        // Done when no warm-up started, it finished, or it timed out. Example:
                        // warm-up started at 10000 ms and now is 13100 ms on a normal device, so
                        // 3100 ≥ 3000 and it counts as done.
                        val warmDone = !homeWarmStarted || homeWarmFinished || warmTimeoutHit

                        // While the download is done but the warm-up is still running, the bar
                        // shows at least 96% under the "Tela inicial" stage.
                        if (cachePronto && phase == "done" && !warmDone) {
                            updateSplashStage(
                                txt = txt,
                                bar = bar,
                                progressValue = maxOf(lastProgress, 96),
                                phase = "warm_home",
                                done = false
                            )
                        }

                        // Needs two consecutive done ticks, about a second apart, so a single done
                        // reading does not navigate. The home reload flag is set before the
                        // launcher opens.
                        if (stableDoneTicks >= 2 && warmDone) {
                            updateSplashStage(txt, bar, 100, "done", true)
                            handler.removeCallbacks(this)
                            marcarReloadHome()
                            irHomeUI()
                            return
                        }

                        // Polls again one second later, unless an earlier branch has already
                        // returned.
                        handler.postDelayed(this, 1000L)
                    }
                }

                // The first run is posted at once; later runs reschedule themselves.
                handler.post(ticker!!)
            }
        }.start()
    }

    @Volatile private var homeWarmStartedAt = 0L

    private fun updateSplashStage(
        txt: TextView,
        bar: ProgressBar,
        progressValue: Int,
        phase: String,
        done: Boolean
    ) {
        // Phases map to fixed labels; an unknown phase falls back to thirds of the progress.
        // Example: phase "" at 50% is below 68, so it shows "Filmes"; at 80% it shows "Séries".
        val safeProgress = progressValue.coerceIn(0, 100)
        val stage = when {
            phase == "done" -> "Pronto"
            phase == "warm_home" -> "Tela inicial"
            phase == "download_live" || phase == "download_live_cat" ||
                phase == "download_live_playlist" || phase == "index_live" -> "Canais"
            phase == "download_vod" || phase == "download_vod_cat" || phase == "index_movies" -> "Filmes"
            phase == "download_series" || phase == "download_series_cat" || phase == "index_series" -> "Séries"
            phase == "start_index" || phase == "index" -> "Catálogo"
            safeProgress < 34 -> "Canais"
            safeProgress < 68 -> "Filmes"
            else -> "Séries"
        }

        // Animates from the current value over 420 ms, and only when the value changes, so
        // identical ticks do not restart the animation. If the animator fails, the value is set
        // directly.
        try {
            val oldProgress = bar.progress
            if (oldProgress != safeProgress) {
                ObjectAnimator.ofInt(bar, "progress", oldProgress, safeProgress).apply {
                    duration = 420L
                    interpolator = DecelerateInterpolator()
                    start()
                }
            }
        } catch (_: Exception) {
            try { bar.progress = safeProgress } catch (_: Exception) {}
        }

        // The check mark appears when done is passed or progress has reached 100, even if done is
        // false.
        txt.text = if (done || safeProgress >= 100) {
            "✓ Pronto"
        } else {
            "Carregando $stage  $safeProgress%"
        }
    }

    /**
     * Returns without starting anything when a download is running or the cache is ready. A
     * session validated in the last 15 minutes adds skip_auth_validation to the service start.
     */
    private fun garantirStartServices() {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        val downloadRunning = prefs.getBoolean("download_running", false)
        val cachePronto = prefs.getBoolean("cache_pronto", false)

        if (downloadRunning || cachePronto) return

        val recentValidatedSession = try {
            AuthSessionManager.hasRecentValidatedSession(this, 15L * 60L * 1000L)
        } catch (_: Exception) {
            false
        }

        M3UCacheService.requestStart(this) { intent ->
            if (recentValidatedSession) intent.putExtra("skip_auth_validation", true)
        }
    }

    /**
     * The resolved theme (premium_2 if resolving throws) chooses which caches to fill.
     * homeWarmFinished is set on both success and failure, so an error ends the ticker's wait
     * early instead of waiting for the timeout.
     */
    private fun preAquecerHomeSeguro() {
        warmExec.execute {
            try {
                // Checked only when the job starts; a job already running continues after destroy
                // until shutdownNow interrupts it.
                if (!activityAtiva) return@execute
                val repo = IPTVRepo(this@SplashActivity)
                val theme = (try { ThemeModeResolver.currentTheme(this@SplashActivity) } catch (_: Exception) { "premium_2" }).trim().lowercase(Locale.US)

                when (theme) {
                    "premium_3" -> {
                        aquecerRecentAddedPremium3(repo)
                        aquecerTopMovies(repo)
                        aquecerTopSeries(repo)
                        preloadTopPostersFromMemory(includeSeries = false)
                        try {
                            if (HomeMemoryCache.hasFreshRecentAddedMovies() && HomeMemoryCache.hasFreshPremium3Hero()) {
                                HomeWarmCache.markPremium3AboveFoldReady()
                            }
                        } catch (_: Exception) {}
                    }
                    "premium_2" -> {
                        try {
                            if (!Premium2TrendingRepository.hasFreshCache(this@SplashActivity)) {
                                val tmdbTop = Premium2TrendingRepository.fetch(
                                    client = http,
                                    apiKey = TMDB_KEY,
                                    language = AppLanguageManager.tmdbLanguage()
                                )
                                // A list with fewer than 10 entries is not saved, so hasFreshCache
                                // stays false and the next warm-up fetches again.
                                if (tmdbTop.size >= 10) {
                                    Premium2TrendingRepository.save(this@SplashActivity, tmdbTop)
                                }
                            }
                        } catch (_: Exception) { }
                        aquecerJogosPremium2Leve()
                    }
                    "premium" -> {
                        aquecerTopMovies(repo)
                        aquecerTopSeries(repo)
                        preloadTopPostersFromMemory(includeSeries = true)
                    }
                    else -> {
                        aquecerRecentAddedPremium3(repo)
                    }
                }

                ajustarMemoriaFinal()
                try { HomeWarmCache.markHomeReady(theme) } catch (_: Exception) {}
                homeWarmFinished = true
            } catch (_: Exception) {
                homeWarmFinished = true
            }
        }
    }

    /**
     * Gathers sanitized movie logos (and series logos when asked) in order without duplicates,
     * then downloads the first 2 or 4. submit().get() blocks the warm thread for each image, and
     * the loop stops once the activity is inactive.
     */
    private fun preloadTopPostersFromMemory(includeSeries: Boolean) {
        try {
            val urls = linkedSetOf<String>()
            HomeMemoryCache.getTop10MoviesOrNull()?.forEach { item ->
                val logo = RemoteImageFailureGuard.sanitize(item.logo).takeIf { it.isNotBlank() }
                if (logo != null) urls.add(logo)
            }
            if (includeSeries) {
                HomeMemoryCache.getTop10SeriesOrNull()?.forEach { item ->
                    val logo = RemoteImageFailureGuard.sanitize(item.logo).takeIf { it.isNotBlank() }
                    if (logo != null) urls.add(logo)
                }
            }
            val max = if (lowRamDevice || disableHeavyUi) 2 else 4
            urls.take(max).forEach { url ->
                if (!activityAtiva) return
                try {
                    Glide.with(applicationContext).downloadOnly().load(url).submit().get()
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    /**
     * Skipped while memory holds fresh top movies; the target is 6 or 10. Capable devices first
     * match weekly trending titles against the catalog, after stripping language tags, then
     * remaining slots are filled from up to 120 catalog candidates. Example: target 10 with 7
     * unique matches takes 3 from the catalog.
     */
    private fun aquecerTopMovies(repo: IPTVRepo) {
        try {
            if (HomeMemoryCache.hasFreshTop10Movies()) return
            val target = if (disableHeavyUi) 6 else 10
            val out = ArrayList<MovieItem>()
            val seen = HashSet<String>()

            // Drops null, blank and subtitled items and keeps only the first item for each trimmed
            // lower-case name.
            fun add(item: MovieItem?) {
                if (item == null || item.nome.isBlank() || isLegendado(item.nome)) return
                val key = item.nome.trim().lowercase(Locale.getDefault())
                if (seen.add(key)) out.add(item)
            }

            if (!disableHeavyUi && !lowRamDevice) {
                try {
                    val request = Request.Builder()
                        .url("https://api.themoviedb.org/3/trending/movie/week?api_key=$TMDB_KEY&language=${AppLanguageManager.tmdbLanguage()}")
                        .build()
                    val response = http.newCall(request).execute()
                    val body = response.body?.string().orEmpty()
                    response.close()

                    if (body.isNotBlank()) {
                        val root = JSONObject(body)
                        val array = root.optJSONArray("results") ?: JSONArray()
                        for (i in 0 until array.length()) {
                            // Stops reading trending results once the target is reached.
                            if (out.size >= target) break
                            val item = array.optJSONObject(i) ?: continue
                            val title = item.optString("title", "").trim()
                            if (title.isBlank()) continue
                            // A failed lookup yields null, which add ignores.
                            add(runCatching { repo.getMovieByNameLike(limparSufixosIdioma(title)) }.getOrNull())
                        }
                    }
                } catch (_: Exception) {}
            }

            if (out.size < target) {
                val catalogCandidates = runCatching { repo.listHomeMovieCandidates(120) }.getOrDefault(emptyList())
                // forEach cannot break; return@forEach only skips the rest of the items once the
                // target is met.
                catalogCandidates.forEach { item ->
                    if (out.size >= target) return@forEach
                    add(item)
                }
            }

            // Memory and disk are written only when something was found, so an empty run leaves
            // earlier data in place.
            if (out.isNotEmpty()) {
                val limited = ArrayList(out.take(target))
                HomeMemoryCache.putTop10Movies(limited)
                HomeDiskCache.saveTopMovies(this, limited)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Same steps as aquecerTopMovies, but with the weekly TV trending list and the series catalog.
     */
    private fun aquecerTopSeries(repo: IPTVRepo) {
        try {
            if (HomeMemoryCache.hasFreshTop10Series()) return
            val target = if (disableHeavyUi) 6 else 10
            val out = ArrayList<SeriesItem>()
            val seen = HashSet<String>()

            fun add(item: SeriesItem?) {
                if (item == null || item.nome.isBlank() || isLegendado(item.nome)) return
                val key = item.nome.trim().lowercase(Locale.getDefault())
                if (seen.add(key)) out.add(item)
            }

            if (!disableHeavyUi && !lowRamDevice) {
                try {
                    val request = Request.Builder()
                        .url("https://api.themoviedb.org/3/trending/tv/week?api_key=$TMDB_KEY&language=${AppLanguageManager.tmdbLanguage()}")
                        .build()
                    val response = http.newCall(request).execute()
                    val body = response.body?.string().orEmpty()
                    response.close()

                    if (body.isNotBlank()) {
                        val root = JSONObject(body)
                        val array = root.optJSONArray("results") ?: JSONArray()
                        for (i in 0 until array.length()) {
                            if (out.size >= target) break
                            val item = array.optJSONObject(i) ?: continue
                            // TV results carry their title in "name" rather than "title".
                            val title = item.optString("name", "").trim()
                            if (title.isBlank()) continue
                            add(runCatching { repo.getSeriesByNameLike(limparSufixosIdioma(title)) }.getOrNull())
                        }
                    }
                } catch (_: Exception) {}
            }

            if (out.size < target) {
                val catalogCandidates = runCatching { repo.listHomeSeriesCandidates(120) }.getOrDefault(emptyList())
                catalogCandidates.forEach { item ->
                    if (out.size >= target) return@forEach
                    add(item)
                }
            }

            if (out.isNotEmpty()) {
                val limited = ArrayList(out.take(target))
                HomeMemoryCache.putTop10Series(limited)
                HomeDiskCache.saveTopSeries(this, limited)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns early only when the recent list and hero are fresh and the hero is complete.
     * Otherwise it takes the 6 newest movies and drops those with a blank name or URL, subtitled
     * names, adult terms or repeated names. The first one left becomes the hero.
     */
    private fun aquecerRecentAddedPremium3(repo: IPTVRepo) {
        try {
            if (
                HomeMemoryCache.hasFreshRecentAddedMovies() &&
                HomeMemoryCache.hasFreshPremium3Hero() &&
                Premium3TmdbHeroResolver.isComplete(HomeMemoryCache.getPremium3HeroOrNull())
            ) {
                return
            }

            // Only 6 are fetched, so filtering can leave fewer than 6.
            val raw = runCatching { repo.getRecentAddedMovies(6) }.getOrDefault(emptyList())

            val filtered = raw
                .asSequence()
                .filter { it.nome.isNotBlank() && it.url.isNotBlank() }
                .filterNot { isLegendado(it.nome) }
                .filterNot { isConteudoAdultoNome(it.nome) }
                .distinctBy { it.nome.trim().lowercase(Locale.getDefault()) }
                .take(6)
                .toList()

            if (filtered.isNotEmpty()) {
                val cached = ArrayList(filtered.take(6))
                HomeMemoryCache.putRecentAddedMovies(cached)
                try { HomeDiskCache.saveRecentAddedMovies(this, cached) } catch (_: Exception) {}

                // The hero is resolved over the network on the warm thread; if it is null, the
                // recent list stays cached without a hero.
                val hero = buildPremium3HeroData(cached.first())
                if (hero != null) {
                    HomeMemoryCache.putPremium3Hero(hero)
                    try { HomeDiskCache.savePremium3Hero(this, hero) } catch (_: Exception) {}
                    preloadPremium3Images(hero, cached.first())
                }
            }
        } catch (_: Exception) {
        }
    }


    /**
     * Passes the normalized item logo as the fallback image and the name without language tags for
     * matching.
     */
    private fun buildPremium3HeroData(item: MovieItem): HomeMemoryCache.Premium3HeroData? {
        return Premium3TmdbHeroResolver.resolve(
            client = http,
            item = item,
            fallbackImage = normalizarUrlImagem(item.logo),
            cleanName = limparSufixosIdioma(item.nome),
            apiKey = AppGeneralConfig.tmdbApiKey(),
            language = AppLanguageManager.tmdbLanguage()
        )
    }

    /**
     * Backdrop then poster, without duplicates. Glide is called on the main thread with this
     * activity, and preload() does not block.
     */
    private fun preloadPremium3Images(hero: HomeMemoryCache.Premium3HeroData?, item: MovieItem) {
        try {
            val urls = linkedSetOf<String>()
            hero?.backdropUrl?.let { RemoteImageFailureGuard.sanitize(it)?.takeIf(String::isNotBlank) }?.let { urls.add(it) }
            hero?.posterUrl?.let { RemoteImageFailureGuard.sanitize(it)?.takeIf(String::isNotBlank) }?.let { urls.add(it) }
            if (urls.isEmpty()) return

            handler.post {
                if (!activityAtiva || isFinishing || isDestroyed) return@post
                urls.take(2).forEach { url ->
                    try {
                        Glide.with(this).downloadOnly().load(url).preload()
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
        }
    }


    private fun aquecerPremium4HomeSeNecessario() {
        try {
            Premium4HomeCache.restoreToMemory(this)
            if (Premium4HomeCache.hasFreshData()) return

            val currentTheme = (HomeWarmCache.getThemeApiOrNull() ?: HomeWarmCache.getThemeOrNull() ?: HomeDiskCache.loadTheme(this).orEmpty())
                .trim()
                .lowercase(Locale.getDefault())
            if (currentTheme != "premium_4") return

            val requests = linkedMapOf(
                "trending_movie" to "https://api.themoviedb.org/3/trending/movie/week?api_key=$TMDB_KEY&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false",
                "trending_series" to "https://api.themoviedb.org/3/trending/tv/week?api_key=$TMDB_KEY&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false",
                "releases" to "https://api.themoviedb.org/3/movie/now_playing?api_key=$TMDB_KEY&language=${AppLanguageManager.tmdbLanguage()}&region=${AppLanguageManager.tmdbRegion()}",
                "kids" to "https://api.themoviedb.org/3/discover/movie?api_key=$TMDB_KEY&language=${AppLanguageManager.tmdbLanguage()}&sort_by=popularity.desc&include_adult=false&with_genres=16,10751",
                "novelas" to "https://api.themoviedb.org/3/search/tv?api_key=$TMDB_KEY&language=${AppLanguageManager.tmdbLanguage()}&query=novela"
            )

            val out = linkedMapOf<String, TmdbShelfItem>()
            for ((sectionKey, url) in requests) {
                val item = fetchPremium4Tile(url, sectionKey) ?: continue
                out[sectionKey] = item
            }

            if (out.isNotEmpty()) {
                Premium4HomeCache.putAll(this, out)

                try {
                    val client = Glide.with(applicationContext).downloadOnly()
                    out.values.take(if (lowRamDevice || disableHeavyUi) 2 else 5).forEach { item ->
                        RemoteImageFailureGuard.sanitize(item.posterUrl)?.takeIf(String::isNotBlank)?.let { client.load(it).preload() }
                        if (!lowRamDevice && !disableHeavyUi) {
                            RemoteImageFailureGuard.sanitize(item.backdropUrl)?.takeIf(String::isNotBlank)?.let { client.load(it).preload() }
                        }
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun fetchPremium4Tile(url: String, fallbackSection: String): TmdbShelfItem? {
        return try {
            val response = http.newCall(Request.Builder().url(url).build()).execute()
            response.use {
                val body = it.body?.string().orEmpty()
                if (body.isBlank()) return null
                val results = JSONObject(body).optJSONArray("results") ?: JSONArray()
                for (i in 0 until results.length()) {
                    val row = results.optJSONObject(i) ?: continue
                    val title = (if (row.has("first_air_date") || row.has("name")) row.optString("name") else row.optString("title"))
                        .ifBlank { row.optString("title") }
                        .ifBlank { row.optString("name") }
                        .trim()
                    val poster = row.optString("poster_path")
                    val backdrop = row.optString("backdrop_path")
                    if (title.isBlank() || poster.isBlank()) continue
                    val mediaType = if (row.has("first_air_date") || row.has("name")) "tv" else "movie"
                    return TmdbShelfItem(
                        title = title,
                        subtitle = fallbackSection,
                        posterUrl = "https://image.tmdb.org/t/p/w500$poster",
                        backdropUrl = if (backdrop.isNotBlank()) "https://image.tmdb.org/t/p/w1280$backdrop" else "https://image.tmdb.org/t/p/w780$poster",
                        overview = row.optString("overview"),
                        mediaType = mediaType,
                        targetSection = if (fallbackSection == "kids") "kids" else if (mediaType == "tv") "series" else "movies"
                    )
                }
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun aquecerRetroHomeGamesPremium4Leve(repo: IPTVRepo) {
        try {
            if (HomeMemoryCache.hasFreshRetroHomeGames()) return
            var games = repo.getRetroGamesHomeCache().filter { it.title.isNotBlank() }.take(if (lowRamDevice || disableHeavyUi) 6 else 12)
            if (games.isNotEmpty()) {
                HomeMemoryCache.putRetroHomeGames(games)
                return
            }

            if (disableHeavyUi) return

            val retroGames = ArrayList<RetroHomeGameItem>()
            val url = "${AppConfig.gamesApiVxEndpointRuntime(applicationContext)}/api/games?page=1&limit=12&sort=download_count&order=desc&platform=snes"
            val body = BackblazeRetroCatalog.tryGetJson(applicationContext, url).orEmpty()
            val data = JSONObject(body).optJSONArray("data") ?: JSONArray()

            for (i in 0 until data.length()) {
                val jogo = data.optJSONObject(i) ?: continue
                val title = jogo.optString("title", "").trim()
                val slug = jogo.optString("slug", "").trim()
                val cover = jogo.optString("cover_image", "").trim()
                if (title.isBlank() || slug.isBlank()) continue

                retroGames.add(
                    RetroHomeGameItem(
                        title = title,
                        cover = cover,
                        platform = jogo.optString("platform", "SNES").ifBlank { "SNES" },
                        slug = slug,
                        genre = jogo.optString("genre", ""),
                        year = jogo.optString("release_year", ""),
                        rating = jogo.optString("rating", "0").toFloatOrNull() ?: 0f
                    )
                )
            }

            if (retroGames.isNotEmpty()) {
                HomeMemoryCache.putRetroHomeGames(retroGames)
                try { repo.saveRetroGamesHomeCache(retroGames) } catch (_: Exception) {}

                try {
                    val client = Glide.with(applicationContext).downloadOnly()
                    retroGames.take(if (lowRamDevice || disableHeavyUi) 1 else 3).forEach { item ->
                        item.cover?.takeIf { it.isNotBlank() }?.let { client.load(it).preload() }
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Skipped on weak devices or when memory already holds fresh games. A stale or missing
     * preference cache is refreshed first, then up to 8 games (low RAM) or 18 are put in memory.
     */
    private fun aquecerJogosPremium2Leve() {
        try {
            if (disableHeavyUi) return
            if (HomeMemoryCache.hasFreshJogosPremium2()) return

            // This network refresh blocks the warm thread.
            if (!hasValidPremium2GamesCache()) warmPremium2GamesCacheSync()

            // carregarCacheJogosPremium2 checks the age again; if the refresh failed and the old
            // copy is expired, it returns null and nothing is cached.
            val cached = carregarCacheJogosPremium2() ?: return
            val parsed = parseJogosPremium2Leve(cached)
            if (parsed.isNotEmpty()) {
                val limited = if (lowRamDevice) parsed.take(8) else parsed.take(18)
                HomeMemoryCache.putJogosPremium2(limited)
            }
        } catch (_: Exception) { }
    }

    /**
     * Valid means non-blank JSON, a positive timestamp and an age of at most 15 minutes. Example:
     * saved 14 minutes ago is valid; 16 minutes ago is not.
     */
    private fun hasValidPremium2GamesCache(): Boolean {
        return try {
            val prefs = getSharedPreferences(JOGOS_CACHE_PREF, MODE_PRIVATE)
            val cache = prefs.getString(JOGOS_CACHE_KEY_PREMIUM2, null)
            val time = prefs.getLong(JOGOS_CACHE_TIME_PREMIUM2, 0L)
            cache != null && cache.isNotBlank() && time > 0L && (System.currentTimeMillis() - time <= JOGOS_CACHE_TTL_MS)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Tries today's games first and the full list only if that comes back empty. Only a non-blank
     * body is saved, so a failed download keeps the previous cache.
     */
    private fun warmPremium2GamesCacheSync() {
        try {
            val url = FutApiRoutes.jogosHoje(this)
            var responseBody = baixar(this, url)
            if (responseBody.isBlank()) {
                responseBody = baixar(this, FutApiRoutes.jogos(this))
            }
            if (responseBody.isNotBlank()) salvarCacheJogosPremium2(responseBody)
        } catch (_: Exception) { }
    }

    /**
     * The current wall-clock time is stored with the JSON and used for the TTL checks.
     */
    private fun salvarCacheJogosPremium2(json: String) {
        try {
            getSharedPreferences(JOGOS_CACHE_PREF, MODE_PRIVATE)
                .edit()
                .putString(JOGOS_CACHE_KEY_PREMIUM2, json)
                .putLong(JOGOS_CACHE_TIME_PREMIUM2, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) { }
    }

    private fun carregarCacheJogosPremium2(): String? {
        return try {
            val prefs = getSharedPreferences(JOGOS_CACHE_PREF, MODE_PRIVATE)
            val cache = prefs.getString(JOGOS_CACHE_KEY_PREMIUM2, null)?.takeIf { it.isNotBlank() } ?: return null
            val time = prefs.getLong(JOGOS_CACHE_TIME_PREMIUM2, 0L)
            if (time <= 0L) return null
            val age = System.currentTimeMillis() - time
            if (age > JOGOS_CACHE_TTL_MS) return null
            cache
        } catch (_: Exception) { null }
    }

    /**
     * Reads the "jogos" array. Entries missing the league or either team are skipped, and so are
     * two leagues matched in lower case. Weak devices get empty image URLs, and each game has at
     * most one channel. Malformed JSON yields an empty list.
     */
    private fun parseJogosPremium2Leve(jsonStr: String): List<SportGameItem> {
        return try {
            val json = JSONObject(jsonStr)
            val arr = json.optJSONArray("jogos") ?: JSONArray()
            val out = ArrayList<SportGameItem>()
            val ignoredLeagues = setOf("afc champions league", "campeonato paulista a3")

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val liga = obj.optString("liga", "").trim()
                val data = obj.optString("data", "").trim()
                val hora = obj.optString("hora", "").trim()
                val timeCasa = obj.optString("time_casa", "").trim()
                val timeFora = obj.optString("time_fora", "").trim()
                val logoCasa = if (disableHeavyUi) "" else normalizarUrlImagem(obj.optString("logo_casa", "").trim())
                val logoFora = if (disableHeavyUi) "" else normalizarUrlImagem(obj.optString("logo_fora", "").trim())
                val canalNome = obj.optString("canal", "").trim()
                val canalLogo = if (disableHeavyUi) "" else normalizarUrlImagem(obj.optString("logo_canal", "").trim())

                if (liga.isBlank() || timeCasa.isBlank() || timeFora.isBlank()) continue
                if (ignoredLeagues.contains(liga.lowercase(Locale.getDefault()))) continue

                val channels = ArrayList<SportChannel>()
                if (canalNome.isNotBlank()) channels.add(SportChannel(canalNome, canalLogo))

                out.add(
                    SportGameItem(
                        competicao = liga,
                        horario = hora,
                        dataJogo = data,
                        status = "",
                        time1 = timeCasa,
                        time2 = timeFora,
                        imgTime1Url = logoCasa,
                        imgTime2Url = logoFora,
                        imgCompeticaoUrl = "",
                        canais = channels
                    )
                )

                // The limit is checked after each add, so enough entries give exactly 8 or 18.
                if (out.size >= if (lowRamDevice) 8 else 18) break
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * A blank URL, a non-2xx response or an exception all give "", which callers treat as no data.
     */
    private fun baixar(activity: SplashActivity, url: String): String {
        if (url.isBlank()) return ""
        return try {
            activity.http.newCall(FutApiRoutes.request(activity, url)).execute().use { response ->
                if (!response.isSuccessful) "" else response.body?.string().orEmpty()
            }
        } catch (_: Exception) {
            ""
        }
    }

    private fun normalizarUrlImagem(url: String): String {
        val raw = url.trim()
        if (raw.isBlank()) return ""
        if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) return raw
        if (raw.startsWith("//")) return "https:$raw"
        return raw
    }

    /**
     * Expired entries are always cleared; the low-RAM trim runs for any weak profile or a heap
     * class of at most 128 MB.
     */
    private fun ajustarMemoriaFinal() {
        try {
            HomeMemoryCache.clearExpired()
            if (lowRamDevice || disableHeavyUi || memClassMb <= 128) {
                HomeMemoryCache.trimForLowRam()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * This matches tags on the upper-cased name; LEG counts only as a whole word.
     */
    private fun isLegendado(nome: String): Boolean {
        val n = nome.uppercase(Locale.getDefault())
        return Regex("\\bLEG\\b").containsMatchIn(n) || n.contains("LEGENDADO") || n.contains("[L]") || n.contains("(L)") || n.contains("[LEG]") || n.contains("(LEG)")
    }

    /**
     * Removes bracketed and parenthesized text, then whole-word language tags ignoring case, then
     * collapses spaces. Example: "Filme X [4K] (Dublado) LEG" becomes "Filme X  " then "Filme X
     * LEG", then "Filme X    " after LEG is removed, and finally "Filme X". A lone letter L is
     * removed as well.
     */
    private fun limparSufixosIdioma(nome: String): String {
        return try {
            nome
                .replace(Regex("\\[.*?\\]"), "")
                .replace(Regex("\\(.*?\\)"), "")
                .replace(Regex("\\bLEGENDADO\\b", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\bDUBLADO\\b", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\bLEG\\b", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\bDUB\\b", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\bL\\b", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) { nome.trim() }
    }

    /**
     * Matching is by substring on the lower-cased name, so a term inside a longer word also
     * counts.
     */
    private fun isConteudoAdultoNome(nome: String): Boolean {
        val n = nome.trim().lowercase(Locale.getDefault())
        val terms = listOf("porn", "porno", "pornô", "sex", "sexo", "xxx", "adult", "adulto", "18+", "18 anos", "erotic", "erótico", "erotico", "sensual", "hot", "onlyfans", "playboy")
        return terms.any { n.contains(it) }
    }

    @Volatile private var autenticandoMac = false

    /**
     * Sets force_reload_home in "iptv" just before the ticker opens the home screen.
     */
    internal fun marcarReloadHome() {
        getSharedPreferences("iptv", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("force_reload_home", true)
            .apply()
    }

    /**
     * The panel config decides the mode; a missing login type counts as "normal". Saving a non-MAC
     * mode makes modoUserForcado true next time, so later launches skip the panel. A saved "mac"
     * keeps the panel path.
     */
    private fun iniciarFluxoComPainel(txt: TextView, bar: ProgressBar) {
        updateSplashStage(txt, bar, 3, "start_index", false)

        MacPanelManager.fetchPanelConfig(this, macAddress, dnsManager) { config: MacPanelManager.PanelConfig? ->
            if (!activityAtiva || isFinishing || isDestroyed) return@fetchPanelConfig

            val loginType = config?.loginType?.trim()?.lowercase(Locale.US) ?: "normal"
            val isMacMode = loginType == "mac"

            val prefs = getSharedPreferences("MAC_PANEL_PREFS", Context.MODE_PRIVATE)
            // A blank login type is stored as "normal".
            prefs.edit().putString("LOGIN_MODE", if (isMacMode) "mac" else loginType.ifBlank { "normal" }).apply()

            if (!isMacMode) {
                macModeAtivo = false
                iniciarFluxo(txt, bar)
            } else {
                macModeAtivo = true
                // Shows the MAC, checks once at once, and then polls every 10 seconds.
                mostrarMacNaTela(txt, bar)
                executarCheckMac()
                macCheckHandler.postDelayed(macCheckRunnable, 10_000L)
            }
        }
    }

    private fun mostrarMacNaTela(txt: TextView, bar: ProgressBar) {
        if (!activityAtiva || isFinishing || isDestroyed) return
        bar.isIndeterminate = false
        bar.progress = 0
        val macFormatado = macAddress.uppercase(Locale.US)
        txt.text = "Seu MAC:\n$macFormatado\n\nAguardando liberação..."
        txt.gravity = android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.CENTER_VERTICAL
        txt.textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER
    }

    /**
     * An inactive or null result only refreshes the waiting text, and polling goes on. An active
     * result needs a DNS (its own, or the DNS manager's current one), a username and a password;
     * without one of them it waits for the next poll. Polling stops before the login so checks do
     * not overlap it.
     */
    private fun executarCheckMac() {
        if (!activityAtiva || isFinishing || isDestroyed || navegouMac || autenticandoMac) return

        MacPanelManager.checkMac(this, macAddress, dnsManager) { result ->
            if (!activityAtiva || isFinishing || isDestroyed || navegouMac) return@checkMac
            if (result == null || !result.active) {
                atualizarStatusAguardando()
                return@checkMac
            }

            val dns = result.dns?.takeIf { it.isNotBlank() } ?: dnsManager.getCurrentDns() ?: return@checkMac
            val username = result.username ?: return@checkMac
            val password = result.password ?: return@checkMac

            pararCheckMac()
            executarLoginMacAutomatico(dns, username, password)
        }
    }

    /**
     * Looks up the text view again because no reference is kept outside the flows.
     */
    private fun atualizarStatusAguardando() {
        if (!activityAtiva || isFinishing || isDestroyed) return
        val macFormatado = macAddress.uppercase(Locale.US)
        try {
            val txt = findViewById<TextView?>(R.id.splashTxt) ?: return
            txt.text = "Seu MAC:\n$macFormatado\n\nAguardando liberação..."
        } catch (_: Exception) { }
    }

    /**
     * XtreamEndpoint.resolve builds the host and credentials; if they are incomplete, it keeps
     * waiting. The credentials are written to "iptv" and the DNS list is replaced by this host
     * before validation.
     */
    private fun executarLoginMacAutomatico(dns: String, user: String, pass: String) {
        if (autenticandoMac || navegouMac) return

        val connection = XtreamEndpoint.resolve(dns, user, pass)
        if (!connection.isComplete) {
            atualizarStatusAguardando()
            return
        }

        val host = connection.baseUrl
        val safeUser = connection.username
        val safePass = connection.password
        // Set before the thread starts, so poll ticks and checks skip while this attempt runs.
        autenticandoMac = true
        dnsTentativas++

        try {
            findViewById<TextView?>(R.id.splashTxt)?.text = "Validando acesso MAC..."
        } catch (_: Exception) { }

        val prefs = getSharedPreferences("iptv", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("host", host)
            .putString("user", safeUser)
            .putString("pass", safePass)
            .apply()

        dnsManager.clear()
        dnsManager.setDnsList(listOf(host))

        Thread {
            try {
                // Validates on a plain thread and posts the result back to the main thread.
                val sessionResult = AuthSessionManager.validateWithPlayerApi(this, host, safeUser, safePass)

                runOnUiThread {
                    if (!activityAtiva || isFinishing || isDestroyed || navegouMac) return@runOnUiThread
                    if (sessionResult != null && sessionResult.isAuthenticated) {
                        // Uses the DNS the API resolved when there is one, otherwise the host just
                        // tried.
                        salvarCredenciasMacEIrHome(
                            dns = sessionResult.resolvedDns.ifBlank { host },
                            user = safeUser,
                            pass = safePass
                        )
                        return@runOnUiThread
                    }

                    autenticandoMac = false

                    // Retries only while the attempt count is below the DNS count and the manager
                    // can move to another entry.
                    if (dnsTentativas < dnsManager.getDnsCount() && dnsManager.fallback()) {
                        val nextDns = dnsManager.getCurrentDns()
                        if (nextDns != null) {
                            executarLoginMacAutomatico(nextDns, safeUser, safePass)
                            return@runOnUiThread
                        }
                    }

                    // Once the entries run out, the counter resets and polling restarts after 10
                    // s. pararCheckMac removes any pending run first so only one chain exists.
                    dnsTentativas = 0
                    atualizarStatusAguardando()
                    pararCheckMac()
                    macCheckHandler.postDelayed(macCheckRunnable, 10_000L)
                }
            } catch (_: Exception) {
                // The exception path clears the flag on the worker thread, then restarts polling
                // on the main thread.
                autenticandoMac = false
                runOnUiThread {
                    if (!activityAtiva || isFinishing || isDestroyed || navegouMac) return@runOnUiThread
                    atualizarStatusAguardando()
                    pararCheckMac()
                    macCheckHandler.postDelayed(macCheckRunnable, 10_000L)
                }
            }
        }.start()
    }

    /**
     * Saves the session with a one-host DNS list and an empty expiry, resets the download state
     * for this account, and sets LOGIN_MODE to "normal" so later launches skip the panel. It then
     * continues the user path in place, or restarts this activity if the views are missing.
     */
    private fun salvarCredenciasMacEIrHome(dns: String, user: String, pass: String) {
        if (navegouMac) return

        val connection = XtreamEndpoint.resolve(dns, user, pass)
        if (!connection.isComplete) return

        val host = connection.baseUrl
        val safeUser = connection.username
        val safePass = connection.password
        // Set before any saving, so a check callback that arrives meanwhile returns at once.
        navegouMac = true
        pararCheckMac()

        try {
            AuthSessionManager.saveSession(
                context = this,
                host = host,
                user = safeUser,
                pass = safePass,
                dnsListJson = JSONArray(listOf(host)).toString(),
                vencimento = ""
            )
        } catch (_: Exception) { }

        val prefs = getSharedPreferences("iptv", Context.MODE_PRIVATE)
        // cache_pronto and download_running set to false mean garantirStartServices no longer
        // skips, so a download starts for the new account.
        prefs.edit()
            .putString("host", host)
            .putString("user", safeUser)
            .putString("pass", safePass)
            .putBoolean("cache_pronto", false)
            .putBoolean("download_running", false)
            .putInt("download_percent", 0)
            .putString("download_phase", "")
            .remove("download_error")
            .apply()

        try {
            getSharedPreferences("MAC_PANEL_PREFS", Context.MODE_PRIVATE)
                .edit()
                .putString("LOGIN_MODE", "normal")
                .apply()
        } catch (_: Exception) { }

        // The MAC mode and login flags are cleared because the activity continues here in ordinary
        // user flow. navegouMac stays set, so late check answers do nothing.
        macModeAtivo = false
        autenticandoMac = false
        navegouMac = true

        var txt: TextView? = null
        var bar: ProgressBar? = null
        try { txt = findViewById<TextView?>(R.id.splashTxt) } catch (_: Exception) { txt = null }
        try { bar = findViewById<ProgressBar?>(R.id.splashProgress) } catch (_: Exception) { bar = null }

        // Both views must be present to continue in place; progress restarts from 0.
        if (txt != null && bar != null) {
            txt.text = "Preparando catálogo..."
            bar.isIndeterminate = false
            updateSplashStage(txt, bar, 0, "start_index", false)
            garantirStartServices()
            iniciarFluxo(txt, bar)
        } else {
            // The two extras send onCreate straight to iniciarFluxo with the short validation
            // path, and the clear-task flags replace this instance.
            val intent = Intent(this, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("skip_session_validation", true)
                putExtra("force_user_flow", true)
            }
            startActivity(intent)
            finish()
        }
    }

    private fun pararCheckMac() {
        macCheckHandler.removeCallbacks(macCheckRunnable)
    }

    /**
     * Wraps navigation in runOnUiThread so it can be called from any thread.
     */
    internal fun irLoginUI() {
        runOnUiThread { irLogin() }
    }

    internal fun irHomeUI() {
        runOnUiThread { irHome() }
    }

    /**
     * Clears the task so Back cannot return to the splash, and passes force_clean_login.
     */
    private fun irLogin() {
        val i = Intent(this, LoginActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        i.putExtra("force_clean_login", true)
        startActivity(i)
        finish()
    }

    /**
     * The cache_pronto value is passed as both fast_cached_boot and vx_second_access.
     */
    private fun irHome() {
        try {
            getSharedPreferences(PREF_BOOT, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FIRST_SPLASH_DONE, true)
                .apply()
        } catch (_: Exception) {
        }

        val cachePronto = getSharedPreferences("iptv", MODE_PRIVATE)
            .getBoolean("cache_pronto", false)

        val intent = Intent(this, VxLauncherBridgeActivity::class.java).apply {
            putExtra("start_section", "home")
            putExtra("fast_cached_boot", cachePronto)
            putExtra("vx_second_access", cachePronto)
        }
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // Voltar desativado durante a splash.
    }

    /**
     * activityAtiva is cleared first, so callbacks that arrive during teardown return early. Then
     * the ticker and the MAC poll are removed and the warm thread is interrupted; posted image
     * preloads recheck the flag themselves.
     */
    override fun onDestroy() {
        activityAtiva = false
        super.onDestroy()
        ticker?.let { handler.removeCallbacks(it) }
        pararCheckMac()
        try { warmExec.shutdownNow() } catch (_: Exception) {}
    }
}
