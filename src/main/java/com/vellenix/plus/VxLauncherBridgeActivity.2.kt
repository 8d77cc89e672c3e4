package com.vellenix.plus

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class VxLauncherBridgeActivity : LocalizedActivity() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var activityAtiva = false
    private lateinit var repo: IPTVRepo
    private lateinit var performanceProfile: TvPerformanceProfile
    private var firstLoadMode = false
    private var secondAccessMode = false
    private var disableHeavyUi = false
    private var bridgeShownAtElapsed: Long = 0L

    private val homePreloadReady = AtomicBoolean(false)
    @Volatile private var autoTrialFlowActive = false
    private var autoTrialCountdownRunnable: Runnable? = null
    private val autoTrialPropagationWaitMs = 0L

    /**
     * Treats a failed lookup as low spec. A memory class of 128 MB or less also counts.
     */
    private fun isLowSpecHint(): Boolean = try {
        val activityManager = getSystemService(android.content.Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.isLowRamDevice || activityManager.memoryClass <= 128
    } catch (_: Exception) {
        true
    }

    private fun getHomePrefs(): SharedPreferences = getSharedPreferences("home_cache", MODE_PRIVATE)

    private fun isAutoMacTrialFlow(): Boolean =
        intent?.getBooleanExtra("vx_auto_mac_trial", false) == true

    private fun showAutoTrialBridgeScreen() {
        bridgeShownAtElapsed = SystemClock.elapsedRealtime()
        try {
            setContentView(R.layout.activity_splash)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            val bar = findViewById<ProgressBar?>(R.id.splashProgress)
            val txt = findViewById<TextView?>(R.id.splashTxt)
            bar?.apply {
                visibility = View.VISIBLE
                isIndeterminate = true
                max = 100
                progress = 0
            }
            txt?.apply {
                visibility = View.VISIBLE
                text = "Gerando teste automático..."
            }

            ApiBranding.loadApiLogo(findViewById(R.id.splashLogo))
        } catch (_: Exception) {
        }
    }

    private fun iniciarTesteAutomaticoNaPonte(tentativa: Int = 1) {
        if (!autoTrialFlowActive || isFinishing || isDestroyed) return

        val prefillReady = intent?.getBooleanExtra("vx_trial_prefill_ready", false) == true
        // Credentials already passed in the intent skip the network request and go straight to the
        // countdown. With a blank user or password, a new trial is requested by MAC.
        if (prefillReady) {
            val user = intent?.getStringExtra("vx_trial_user").orEmpty().trim()
            val pass = intent?.getStringExtra("vx_trial_pass").orEmpty().trim()
            val dns = intent?.getStringExtra("vx_trial_dns").orEmpty().trim()
            val dnsList = intent?.getStringArrayListExtra("vx_trial_dns_list").orEmpty()
            val exp = intent?.getStringExtra("vx_trial_expiration").orEmpty().trim()

            if (user.isNotBlank() && pass.isNotBlank()) {
                iniciarContagemAtivacaoNaPonte(
                    TrialApiClient.Result(
                        status = "success",
                        username = user,
                        password = pass,
                        systemType = "panel",
                        dns = dns,
                        dnsList = dnsList,
                        expiration = exp
                    )
                )
                return
            }
        }

        // The intent's MAC takes precedence. If the device lookup throws, the empty result makes
        // the blank check below report the failure.
        val macInput = intent?.getStringExtra("vx_auto_mac_trial_mac").orEmpty()
            .ifBlank { try { DeviceIdentity.normalizedMac(this) } catch (_: Exception) { "" } }
        val macAddress = DeviceIdentity.normalizeMac(macInput)

        if (macAddress.isBlank()) {
            falharTesteAutomaticoNaPonte("Não foi possível identificar o MAC do aparelho.")
            return
        }

        val txt = findViewById<TextView?>(R.id.splashTxt)
        txt?.text = if (tentativa <= 1) "Gerando teste automático..." else "Confirmando teste automático..."
        findViewById<ProgressBar?>(R.id.splashProgress)?.isIndeterminate = true

        Thread {
            // Last four hex digits of the MAC in upper case, e.g. "aa:bb:cc:dd:ee:ff" gives
            // "EEFF". The fallback "TV" applies only when no characters remain.
            val suffix = macAddress.replace(":", "")
                .uppercase(Locale.US)
                .takeLast(4)
                .ifBlank { "TV" }
            val result = TrialApiClient.create(
                client = getTrialHttp(),
                urlTeste = VxEndpointRuntime.Api.TESTE,
                macAddress = macAddress,
                getSerial = "tv",
                clientName = "Cliente MAC $suffix",
                phone = macAddress.filter { it.isDigit() }.takeLast(11).padStart(11, '0'),
                allowRegistrationRetry = true
            )

            mainHandler.post {
                // The request ran off the main thread, so the activity may have finished or the
                // flow may have been cancelled meanwhile. Results arriving after that are dropped.
                if (!autoTrialFlowActive || isFinishing || isDestroyed) return@post

                if (result.isSuccess) {
                    iniciarContagemAtivacaoNaPonte(result)
                } else if (result.retryable && tentativa < 3) {
                    // Linear backoff with at most three attempts: a retryable failure on attempt 1
                    // waits 1.2 s, and on attempt 2 waits 2.4 s. Attempt 3 always ends in failure
                    // or success.
                    mainHandler.postDelayed({
                        iniciarTesteAutomaticoNaPonte(tentativa + 1)
                    }, 1_200L * tentativa)
                } else {
                    falharTesteAutomaticoNaPonte(result.message.ifBlank { "Não foi possível gerar o teste automático." })
                }
            }
        }.apply {
            name = "vx-auto-trial"
            isDaemon = true
        }.start()
    }

    private fun iniciarContagemAtivacaoNaPonte(result: TrialApiClient.Result) {
        if (!autoTrialFlowActive || isFinishing || isDestroyed) return

        val bar = findViewById<ProgressBar?>(R.id.splashProgress)
        val txt = findViewById<TextView?>(R.id.splashTxt)
        bar?.apply {
            visibility = View.VISIBLE
            isIndeterminate = false
            max = 100
            progress = 0
        }

        val startedAt = SystemClock.elapsedRealtime()
        // Cancels any earlier countdown so that only one ticking loop updates the bar and text.
        autoTrialCountdownRunnable?.let { mainHandler.removeCallbacks(it) }

        val runnable = object : Runnable {
            override fun run() {
                if (!autoTrialFlowActive || isFinishing || isDestroyed) return

                val elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
                val restante = (autoTrialPropagationWaitMs - elapsed).coerceAtLeast(0L)
                // Rounds remaining milliseconds up to whole seconds, so 1001 ms shows "2s" and
                // only exactly 0 ms shows the ready text.
                val segundos = ((restante + 999L) / 1000L).toInt()
                val progresso = (elapsed * 100L / autoTrialPropagationWaitMs).toInt().coerceIn(0, 100)

                bar?.progress = progresso
                txt?.text = if (segundos > 0) {
                    "Teste criado. Ativando acesso... ${segundos}s"
                } else {
                    "Acesso pronto. Entrando automaticamente..."
                }

                if (restante <= 0L) {
                    autoTrialCountdownRunnable = null
                    abrirLoginDepoisDoTeste(result)
                } else {
                    mainHandler.postDelayed(this, 250L)
                }
            }
        }

        autoTrialCountdownRunnable = runnable
        mainHandler.post(runnable)
    }

    private fun abrirLoginDepoisDoTeste(result: TrialApiClient.Result) {
        if (!autoTrialFlowActive || isFinishing || isDestroyed) return
        // Cleared before launching login so that any still-pending tick or retry returns at its
        // guard instead of opening login a second time.
        autoTrialFlowActive = false

        // Keeps insertion order and drops duplicates, so the primary dns comes first even if it
        // also appears in dnsList.
        val orderedDns = LinkedHashSet<String>()
        result.dns?.takeIf { it.isNotBlank() }?.let { orderedDns.add(it) }
        result.dnsList.filter { it.isNotBlank() }.forEach { orderedDns.add(it) }
        // A non-blank primary dns wins. Otherwise the first non-blank list entry is used, and an
        // empty result fails below.
        val chosenDns = result.dns?.takeIf { it.isNotBlank() }
            ?: orderedDns.firstOrNull().orEmpty()

        if (chosenDns.isBlank() || result.username.isNullOrBlank() || result.password.isNullOrBlank()) {
            falharTesteAutomaticoNaPonte("Teste criado, mas o painel não devolveu todos os dados de acesso.")
            return
        }

        val i = Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK replaces the whole task, so Back from login cannot return
            // to this bridge.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("auto_login", true)
            putExtra("trial_wait_completed", true)
            putExtra("prefill_dns", chosenDns)
            putExtra("prefill_user", result.username)
            putExtra("prefill_pass", result.password)
            putExtra("prefill_vencimento", result.expiration)
            putStringArrayListExtra("prefill_dns_list", ArrayList(orderedDns))
        }
        startActivity(i)
        finish()
    }

    private fun falharTesteAutomaticoNaPonte(message: String) {
        if (isFinishing || isDestroyed) return
        autoTrialFlowActive = false
        autoTrialCountdownRunnable?.let { mainHandler.removeCallbacks(it) }
        autoTrialCountdownRunnable = null

        findViewById<ProgressBar?>(R.id.splashProgress)?.apply {
            isIndeterminate = false
            progress = 0
        }
        findViewById<TextView?>(R.id.splashTxt)?.text = message

        // The error stays on screen for 1.5 s before login opens and receives the same text as
        // login_message.
        mainHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            val i = Intent(this, LoginActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("login_message", message)
            }
            startActivity(i)
            finish()
        }, 1_500L)
    }

    private fun showBridgePreloadScreen() {
        bridgeShownAtElapsed = SystemClock.elapsedRealtime()
        try {
            setContentView(R.layout.activity_splash)
            findViewById<ProgressBar?>(R.id.splashProgress)?.visibility = View.GONE
            findViewById<TextView?>(R.id.splashTxt)?.visibility = View.GONE
            ApiBranding.loadApiLogo(findViewById(R.id.splashLogo))
        } catch (_: Exception) {
        }
    }

    private fun iniciarPonteDepoisDaConfiguracaoGeral() {
        // Without a complete session, and outside the login grace period, the user is logged out
        // and nothing below runs.
        if (!hasCompletePanelSession() && !PanelSessionState.isInLoginGrace(this)) {
            MacPanelSync.forcarLogout(this, "Acesso não configurado. Faça login novamente.")
            finish()
            return
        }
        detectarPerfilMemoria()
        performanceProfile = TvPerformanceProfiles.detect(this)
        repo = IPTVRepo(this)

        val cachePronto = getSharedPreferences("iptv", MODE_PRIVATE).getBoolean("cache_pronto", false)
        // Exactly one of the two modes is set, based on whether the catalog cache was marked
        // ready.
        firstLoadMode = !cachePronto
        secondAccessMode = cachePronto

        if (cachePronto) {
            try { HomeDiskCache.restoreToMemory(this) } catch (_: Exception) {}
        }
        try { Premium4HomeCache.restoreToMemory(this, includeFullSnapshot = true) } catch (_: Exception) {}
        val instantVisualReady = try { Premium4HomeCache.hasInstantVisualSnapshot() } catch (_: Exception) { false }
        // Readiness starts true when a cached visual snapshot already exists. Otherwise it waits
        // for the warm-up callback.
        homePreloadReady.set(instantVisualReady)

        Thread({
            try {
                // Deferred by 7 s on low-spec or heavy-UI-disabled devices and by 3.2 s otherwise.
                // Failures are swallowed.
                Thread.sleep(if (performanceProfile.lowSpec || disableHeavyUi) 7_000L else 3_200L)
                // Uses the application context and its own repo, so the thread holds no reference
                // to this activity.
                VxCoreStartupPreloader.start(applicationContext, IPTVRepo(applicationContext), performanceProfile)
            } catch (_: Exception) {
            }
        }, "vx-catalog-preload-deferred").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }

        try {
            Premium4StartupPreloader.startHomeWarm(
                context = applicationContext,
                repo = repo,
                timeoutMs = 6_500L,
                forceRemote = false,
                callback = { ready ->
                    if (ready || Premium4HomeCache.hasInstantVisualSnapshot()) {
                        homePreloadReady.set(true)
                    }
                }
            )
        } catch (_: Exception) {}

        HomeStartupCoordinator.prepareHomeCaches(this, performanceProfile.lowSpec || disableHeavyUi)
        val jaHaDadosQuentes = try {
            HomeWarmCache.hasFreshHomeReady() || HomeMemoryCache.hasAnyWarmData()
        } catch (_: Exception) {
            false
        }
        if (!jaHaDadosQuentes) {
            try { ContentAccessManager.warm(this) } catch (_: Exception) {}
            try { ContinueWatchingSyncManager.warm(this) } catch (_: Exception) {}
            try { HomeAutoUpdateManager.checkAndStartIfNeeded(this) } catch (_: Exception) {}
        } else {
            // Warm data is already available, so the remaining warm-ups are deferred
            mainHandler.postDelayed({
                if (!activityAtiva || isFinishing || isDestroyed) return@postDelayed
                try { ContentAccessManager.warm(this) } catch (_: Exception) {}
                try { ContinueWatchingSyncManager.warm(this) } catch (_: Exception) {}
                try { HomeAutoUpdateManager.checkAndStartIfNeeded(this) } catch (_: Exception) {}
            }, if (disableHeavyUi) 1_800L else 900L)
        }

        // Set only after the delayed warm-ups are scheduled. Those callbacks read it when they
        // fire, not when they are posted.
        activityAtiva = true
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.decorView.setBackgroundColor(Color.TRANSPARENT)
        try { window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) } catch (_: Exception) {}
        buscarTemaERenderizar()

        // The update check waits 5 s with heavy UI disabled and 2.5 s otherwise, and is skipped if
        // the activity is gone.
        mainHandler.postDelayed({
            if (!activityAtiva || isFinishing || isDestroyed) return@postDelayed
            try { verificarAtualizacao() } catch (_: Exception) {}
        }, if (disableHeavyUi) 5_000L else 2_500L)
    }

    private fun getAppPrefs(): SharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE)

    private fun aplicarIdiomaAtual() {
        try {
            val lang = getAppPrefs().getString("app_lang", "pt_BR") ?: "pt_BR"
            // Any value other than "es" or "en" falls back to Brazilian Portuguese.
            val wanted = when (lang) {
                "es" -> Locale("es")
                "en" -> Locale("en")
                else -> Locale("pt", "BR")
            }

            // Changes the process-wide default locale, not just this activity's.
            Locale.setDefault(wanted)

            val cfg = resources.configuration
            // Mutates the live resources configuration in place, unlike wrapLocale, which works on
            // a copy.
            cfg.setLocale(wanted)
            resources.updateConfiguration(cfg, resources.displayMetrics)
        } catch (_: Exception) {}
    }

    private fun wrapLocale(context: Context, lang: String): Context {
        val wanted = when (lang) {
            "es" -> Locale("es")
            "en" -> Locale("en")
            else -> Locale("pt", "BR")
        }

        Locale.setDefault(wanted)
        // The copy leaves the passed context's configuration untouched. The returned context
        // carries the chosen locale.
        val config = Configuration(context.resources.configuration)
        config.setLocale(wanted)
        return context.createConfigurationContext(config)
    }

}
