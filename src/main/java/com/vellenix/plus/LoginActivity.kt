/*
 * Runs the login screen: it forwards a recently validated session straight to HomeActivity, or
 * builds the form, registers the device MAC as pending on the panel and polls the panel
 * configuration every 5 seconds. Typed credentials, MAC lookups, activation codes, trials and
 * intent auto-logins all lead to executarLogin or salvarSessaoEEntrar, with direct Xtream
 * validation as a fallback. Worker threads do the network work and post back through
 * runOnUiThread, where results are dropped unless their attempt id still equals
 * currentLoginAttemptId. The flags emRequisicao and jaEntrouHome stop overlapping logins and a
 * second entry into Home.
 */
package com.vellenix.plus

import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.vellenix.plus.mobile.ResellerPairingManager
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    /**
     * A custom getter, not a stored value, so every request reads the current VxEndpointRuntime
     * address; this is the POST target of buildLoginRequest.
     */
    private val loginUrl: String
        get() = VxEndpointRuntime.Api.AUTH

    /**
     * Read on each access like loginUrl; gerarTesteGratis passes it to TrialApiClient.create as
     * the trial endpoint.
     */
    private val testUrl: String
        get() = VxEndpointRuntime.Api.TESTE

    // "tv" for television UI mode or leanback devices, otherwise "mobile".
    internal fun panelDeviceType(): String {
        // uiMode also carries night-mode bits, so it is masked with UI_MODE_TYPE_MASK before the
        // comparison; an unmasked comparison would miss televisions running in night mode.
        val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        // A device that reports the leanback feature is also treated as "tv" even when its UI mode
        // type says otherwise. The result is sent as device_type with config, MAC lookup, login,
        // trial and reseller-link requests.
        return if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            "tv"
        } else {
            "mobile"
        }
    }

    /**
     * Parameters are joined with "&", never "?", so this URL relies on VxEndpointRuntime.Api.AUTH
     * already carrying a query string. macAtual is URL-encoded and read at each access, so a MAC
     * rewritten by abrirCodigoRevendedor shows up in the next config request.
     */
    private val loginConfigUrl: String
        get() = VxEndpointRuntime.Api.AUTH +
            "&action=config" +
            "&device_type=" + panelDeviceType() +
            "&mac=" + URLEncoder.encode(macAtual, "UTF-8")

    /**
     * Built the same way as loginConfigUrl on the users-panel endpoint; consultarMacNoPainel and
     * executarPollingLiberacaoMac use it only when MacPanelSync.lookupSync returned null.
     */
    private val macLookupUrl: String
        get() = VxEndpointRuntime.Api.USERS_PANEL_API +
            "&api_action=mac_lookup" +
            "&device_type=" + panelDeviceType() +
            "&mac=" + URLEncoder.encode(macAtual, "UTF-8")

    /**
     * Client for login, trial and MAC lookups, built on first use by lazy(NONE) without locking.
     * callTimeout caps the whole call, retries included, at 60 seconds even though read and write
     * each allow 35.
     */
    private val client: OkHttpClient by lazy(LazyThreadSafetyMode.NONE) {
        AppHttpClientFactory.newBuilder(applicationContext)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Shorter limits for the config request, which runs every 5 seconds: the whole call ends
     * within 12 seconds, and while it runs configPollingBusy makes the following ticks skip
     * instead of stacking requests.
     */
    private val configClient: OkHttpClient by lazy(LazyThreadSafetyMode.NONE) {
        AppHttpClientFactory.newBuilder(applicationContext)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Main-looper handler, so configPollingRunnable and the calls it makes run on the UI thread;
     * the network parts start their own threads.
     */
    private val configPollingHandler = Handler(Looper.getMainLooper())
    /**
     * With this interval the config request fires every 5 seconds and the MAC lookup, which runs
     * on every second tick, every 10.
     */
    private val configPollingIntervalMs = 5000L
    // Polls the login config every tick and the MAC lookup every second tick.
    private val configPollingRunnable = object : Runnable {
        override fun run() {
            // Any of these conditions ends the chain: the method returns without reposting, and
            // only iniciarPollingConfiguracaoLogin starts it again.
            if (!configPollingActive || jaEntrouHome || isFinishing || isDestroyed) return
            consultarConfiguracaoLogin(silent = true, fromPolling = true)
            // Counted after the config call: the first run leaves the tick at 1 and skips the
            // lookup, the second reaches 2 and runs it, so lookups start about 10 seconds after
            // polling begins. The lookup is also skipped while a login request or another lookup
            // is busy.
            configPollingTick++
            if (configPollingTick % 2 == 0 && !emRequisicao && !panelLookupBusy) {
                consultarMacNoPainel(iniciadoPeloUsuario = false)
            }
            // Reposted only at the end, so the 5 seconds count from this run; the config request
            // itself runs on its own thread and does not delay the repost.
            configPollingHandler.postDelayed(this, configPollingIntervalMs)
        }
    }

    /**
     * Drives the 250 ms countdown of iniciarEsperaAtivacaoTesteNoLogin, which waits
     * trialPropagationWaitMs (30 s) after a trial is created before logging in with it.
     */
    private val trialActivationHandler = Handler(Looper.getMainLooper())
    private val trialPropagationWaitMs = 30_000L
    private var trialActivationRunnable: Runnable? = null
    /**
     * True while the trial countdown or the bridge handoff is active; config and lookup responses
     * check it so they do not start a second automatic trial meanwhile.
     */
    @Volatile private var trialActivationCountdownActive = false

    private val trialLoginRetryHandler = Handler(Looper.getMainLooper())
    /**
     * Delay used by executarNovaTentativaDoTeste; agendarNovaTentativaDoTeste uses its own fixed
     * 3500 ms instead.
     */
    private val trialAutoLoginRetryDelayMs = 2500L
    /**
     * Retry budget for logging in with a fresh trial account: set to 3 when a countdown ends or an
     * intent reports a finished trial wait, decremented by agendarNovaTentativaDoTeste, and zeroed
     * by a typed login, a saved session or a final error.
     */
    @Volatile private var trialAutoLoginRetriesRemaining = 0
    private var trialLoginRetryRunnable: Runnable? = null

    /**
     * All views below are assigned in onCreate after setContentView. When onCreate forwards a
     * valid session to Home it returns before that point, so code that can still run afterwards,
     * such as onResume, checks isInitialized first.
     */
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioNormal: RadioButton
    private lateinit var radioCode: RadioButton
    private lateinit var radioMac: RadioButton
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    private lateinit var txtMac: TextView
    private lateinit var txtMacFooter: TextView
    private lateinit var txtMacFooter2: TextView
    private lateinit var imgQrFooter: ImageView
    private lateinit var txtVersao: TextView
    private lateinit var txtMacStatus: TextView
    internal lateinit var textStatus: TextView
    private lateinit var loadingOverlay: View
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingText: TextView
    private lateinit var loadingPercent: TextView
    private lateinit var loadingGif: ImageView
    /**
     * The 700 ms runnable that follows catalog download progress; kept so recoverLoginUi,
     * onDestroy and a restart of the loader can remove it.
     */
    private var loginLoadingTicker: Runnable? = null
    /**
     * Highest percent shown so far; the ticker never displays less than this, so the bar does not
     * move backwards when the stored percent drops.
     */
    private var loginLoadingLastProgress = 0
    /**
     * Consecutive ticks on which the catalog reported ready with phase "done"; Home opens only
     * after at least two.
     */
    private var loginLoadingStableDoneTicks = 0
    private val loginLoadingHandler = Handler(Looper.getMainLooper())
    private val loginRecoveryHandler = Handler(Looper.getMainLooper())
    /**
     * -1 means nothing observed yet, so the first value passed to noteLoginProgress always counts
     * as progress and sets loginLastProgressAt.
     */
    private var loginLastObservedProgress = -1
    private var loginLastProgressAt = 0L
    /**
     * Elapsed-realtime moment the loading overlay was first armed; 0 means the watchdog is
     * disarmed.
     */
    private var loginRecoveryStartedAt = 0L
    // Login recovery: evita travar eternamente na tela de CARREGANDO se algum download/progresso morrer sem callback.
    // Watchdog: restores the login UI when the loading overlay shows no progress for too long.
    private val loginRecoveryRunnable = object : Runnable {
        override fun run() {
            // The overlay may not exist when onCreate left early, so the watchdog stops without
            // touching views.
            if (isFinishing || isDestroyed || !::loadingOverlay.isInitialized) return
            // A hidden overlay means nothing is loading: the watchdog clears its timestamps and
            // stops rescheduling itself.
            if (loadingOverlay.visibility != View.VISIBLE) {
                resetLoginRecoveryWatchdog()
                return
            }

            val now = SystemClock.elapsedRealtime()
            // Once Home entry has begun (jaEntrouHome is set while the catalog downloads) the
            // limit is 150 s; before that, a login that shows no progress gets 60 s.
            val stallMs = if (jaEntrouHome) 150_000L else 60_000L
            val started = loginRecoveryStartedAt
            // The later of the last progress change and the arming time. Worked example before
            // Home entry: armed at 0 s, last progress at 50 s, check at 70 s; elapsedSinceStart is
            // 70 s but stalledFor only 20 s, so it keeps waiting until 110 s.
            val reference = maxOf(loginLastProgressAt, loginRecoveryStartedAt)
            val elapsedSinceStart = now - started
            val stalledFor = now - reference

            // started > 0 rules out a disarmed watchdog; both the total time and the time without
            // progress must reach the limit before the form is restored.
            if (started > 0L && elapsedSinceStart >= stallMs && stalledFor >= stallMs) {
                recoverLoginUi("A operação demorou demais. Verifique a conexão e tente novamente.")
                return
            }

            // Checks again every 5 seconds while the overlay stays visible.
            loginRecoveryHandler.postDelayed(this, 5_000L)
        }
    }

    private lateinit var txtLoginTitle: TextView
    private lateinit var txtEntrarHint: TextView
    private lateinit var txtSuporteLogin: TextView
    private lateinit var rootContent: View
    private lateinit var leftPanel: View
    private lateinit var rightPanel: View
    private lateinit var mainCardsRow: View
    /**
     * Set by applyLoginPalette; onResume and setAuthUiLoading restyle only while it is still
     * false. paletteRefreshPosted lets refreshPaletteSoon keep at most one restyle queued.
     */
    private var loginPaletteApplied = false
    private var paletteRefreshPosted = false

    /**
     * True while a login, lookup, trial or trial wait owns the screen. Click handlers, lookups and
     * executarLogin all return early when it is set, so code that hands off to executarLogin
     * clears it immediately before the call.
     */
    @Volatile private var emRequisicao = false
    // evita entrar na home mais de uma vez
    @Volatile private var jaEntrouHome = false
    /**
     * Whether the 5-second config chain is scheduled. Cleared by cancelarPollingConfiguracaoLogin,
     * which pause, destroy, typed logins, expired accounts, trial flows and session saves all
     * call.
     */
    @Volatile private var configPollingActive = false
    private var configPollingTick = 0
    /**
     * Set only for polling calls to consultarConfiguracaoLogin and cleared in its finally block,
     * so one slow poll cannot overlap the next.
     */
    @Volatile private var configPollingBusy = false
    /**
     * Held while a MAC lookup is in flight, whether started by consultarMacNoPainel or by the
     * waiting loop in executarPollingLiberacaoMac; both skip while it is set.
     */
    @Volatile private var panelLookupBusy = false
    /**
     * Makes iniciarSincronizacaoAutoritativaInicial schedule its lookup only once per activity,
     * even if the registration callback fires again.
     */
    @Volatile private var initialPanelLookupStarted = false
    /**
     * Together with macWaitingPollingAttemptId, tells the background waiting loop whether to go
     * on; clearing either one stops the loop at its next check.
     */
    @Volatile private var macWaitingPollingActive = false
    /**
     * Each async callback compares its own id with this value and drops itself when they differ.
     * Written by each new attempt and read from the worker and UI threads to tell whether a result
     * is still current.
     */
    @Volatile internal var currentLoginAttemptId: Long = 0L
    /**
     * Attempt id that the running waiting loop belongs to; 0 means no loop owns the flags.
     */
    @Volatile private var macWaitingPollingAttemptId: Long = 0L
    /**
     * Sleep between lookups of the waiting loop, which runs on its own thread rather than on a
     * handler.
     */
    private val macWaitingPollingIntervalMs = 5_000L
    /**
     * Lowercase device MAC sent with every request; empty until onCreate resolves it, and replaced
     * by abrirCodigoRevendedor with its normalized form.
     */
    private var macAtual = ""
    /**
     * Panel-selected mode. consultarConfiguracaoLogin stores the raw server value here and
     * selectMode narrows it to "normal", "mac" or "activation_code"; currentLoginType maps any
     * other value to "normal".
     */
    private var activeLoginModeFromPanel = "normal"
    /**
     * Makes tentarLoginAutomaticoPorMac fire only once; a typed login, an expired account,
     * recoverLoginUi, the logout reset and the prefill step clear it so it may fire again.
     */
    @Volatile private var autoLoginDisparado = false
    /**
     * Taken from can_auto_trial when the config has it, otherwise from auto_mac_enabled combined
     * with mode "mac".
     */
    @Volatile private var autoMacTestEnabledFromPanel = false
    // Evita disparar trial 2x na mesma tela
    @Volatile private var autoTrialDisparado = false
    /**
     * Set after an automatic trial failed. With autoTrialTentativaFinalizada, which
     * gerarTesteAutomaticoPorMac sets when it starts one, it blocks any further automatic trial on
     * this activity instance.
     */
    @Volatile private var autoTrialFalhouNestaSessao = false
    @Volatile private var autoTrialTentativaFinalizada = false
    /**
     * Home warm-up state for the catalog loader: started once progress reaches 55 % or the catalog
     * is done, finished when the warm-up thread ends, and the start time bounds how long the
     * loader waits for it.
     */
    @Volatile private var loginWarmStarted = false
    @Volatile private var loginWarmFinished = false
    @Volatile private var loginWarmStartedAt = 0L
    /**
     * Last registration and credential flags reported by config or lookup responses;
     * deveGerarTesteAutomaticoPorMac treats an unregistered MAC as a reason to generate a trial.
     */
    @Volatile private var macRegisteredOnPanel = false
    @Volatile private var macHasCredentialsOnPanel = false
    /**
     * Holds the result of M3UCacheService.requestStart so a second start is skipped; cleared by
     * recoverLoginUi and limparTudoAntesDoLogin.
     */
    @Volatile private var monitorandoDownload = false
    // Ligada quando a conta vence ou quando o usuário digita o login à mão.
    @Volatile private var suppressPanelAutoLoginForExpiredSession = false
    /**
     * Panel toggles seeded from preferences in onCreate and overwritten by each config response;
     * the test button shows only when both test flags are true.
     */
    @Volatile private var testButtonEnabledFromPanel = true
    @Volatile private var testEnabledFromPanel = true
    @Volatile private var qrcodeEnabledFromPanel = true
    /**
     * Complete servers from the last response that sincronizarServidoresDaResposta accepted.
     * salvarSessaoEEntrar stores them again after login, and validarXtreamDireto tries their DNS
     * values as extra endpoints.
     */
    @Volatile private var pendingPanelServers: List<MultiServerManager.ServerProfile> = emptyList()
    /**
     * Pipe-joined signatures of the last applied config, branding and QR values. A poll that
     * returns the same values reapplies nothing, so mode, logo and QR image are not reloaded every
     * 5 seconds.
     */
    @Volatile private var lastAppliedConfigUiSignature = ""
    @Volatile private var lastAppliedBrandingSignature = ""
    @Volatile private var lastAppliedBrandingOwner = -1
    @Volatile private var lastAppliedQrSignature = ""

    /**
     * Visible in "normal" and "mac" modes; codeFieldsContainer is visible only in
     * "activation_code" mode.
     */
    private lateinit var normalFieldsContainer: LinearLayout

    private lateinit var codeFieldsContainer: LinearLayout

    /**
     * Order matters: endpoints and branding are prepared before any URL is built, the Home
     * shortcut is checked before setContentView, views are bound before the helpers that style
     * them, and the MAC is resolved before registration and the first config request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Errors are swallowed here and in most setup calls so a failing helper never keeps the
        // login screen from opening.
        try { VxEndpointRuntime.init(applicationContext) } catch (_: Exception) {}

        try { PanelBrandingManager.prepare(applicationContext) } catch (_: Exception) {}
        // The QR flag is stored per reseller as enabled_<id>. Without that key, owner 0 falls back
        // to the plain "enabled" key and any other owner to true; an id of 7 with no enabled_7 key
        // shows the QR even when "enabled" is false.
        qrcodeEnabledFromPanel = try {
            val rid = getSharedPreferences("panel_branding", MODE_PRIVATE).getInt("revendedor_id", 0).coerceAtLeast(0)
            val prefs = getSharedPreferences("panel_qrcode", MODE_PRIVATE)
            val key = "enabled_$rid"
            if (prefs.contains(key)) prefs.getBoolean(key, true) else if (rid == 0) prefs.getBoolean("enabled", true) else true
        } catch (_: Exception) { true }
        // The test button starts from the saved combined flag and is corrected by the first config
        // response.
        testEnabledFromPanel = try { getSharedPreferences("panel_test", MODE_PRIVATE).getBoolean("enabled", true) } catch (_: Exception) { true }
        testButtonEnabledFromPanel = testEnabledFromPanel

        manterTelaCheiaCelular()

        // Each of these four extras keeps the Home shortcut below from running. logged_out only
        // makes the screen reset its fields at the end of onCreate, while force_clean_login wipes
        // stored session data right away.
        val forceCleanLogin = intent?.getBooleanExtra("logged_out", false) == true
        val freshLoginRequested = intent?.getBooleanExtra("force_clean_login", false) == true
        val sessionExpiredRedirect = intent?.getBooleanExtra("session_expired", false) == true
        // After an expired session, config responses must not log the same account in again on
        // their own.
        suppressPanelAutoLoginForExpiredSession = sessionExpiredRedirect
        val directAutoLoginRequested = intent?.getBooleanExtra("auto_login", false) == true

        // The wipe runs before any later step reads the stored session or catalog.
        if (freshLoginRequested) {
            try { limparTudoAntesDoLogin() } catch (_: Exception) {}
        }

        // Catalog update scheduling runs on a daemon thread so it never delays the screen; each
        // call fails on its own.
        thread(start = true, isDaemon = true, name = "db-auto-lite") {
            try { DbAutoUpdateScheduler.ensureScheduled(applicationContext) } catch (_: Exception) {}
            try { DbAutoUpdateScheduler.triggerIfDue(applicationContext) } catch (_: Exception) {}
        }

        // Without any of those extras, a recently validated session skips the login screen.
        // finish() and return happen before setContentView, which is why the lateinit views stay
        // unassigned in that case.
        if (!forceCleanLogin && !freshLoginRequested && !sessionExpiredRedirect && !directAutoLoginRequested) {
            try {
                if (AuthSessionManager.hasRecentValidatedSession(this)) {
                    val intent = Intent(this, HomeActivity::class.java)
                    // CLEAR_TASK removes this activity from the back stack, so pressing back in
                    // Home does not return to login.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("start_section", "home")
                    intent.putExtra("reload_db", true)
                    startActivity(intent)
                    finish()
                    return
                }
            } catch (_: Exception) {}
        }

        setContentView(R.layout.login)

        try { window.decorView.alpha = 1f } catch (_: Exception) {}
        rootContent = findViewById(R.id.rootContent)
        mainCardsRow = findViewById(R.id.mainCardsRow)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingGif = findViewById(R.id.loadingGif)
        loadingText = findViewById(R.id.loadingText)
        loadingProgress = findViewById(R.id.loadingProgress)
        try {
            // mutate() gives this bar its own drawable state, so the tints below do not change
            // other views that load the same resource.
            loadingProgress.progressDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.bg_google_tv_progress)?.mutate()
            loadingProgress.progressTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE)
            loadingProgress.progressBackgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#33FFFFFF"))
            loadingProgress.indeterminateTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE)
        } catch (_: Exception) {}
        loadingPercent = findViewById(R.id.loadingPercent)

        inputUser = findViewById(R.id.inputUsuario)
        inputPass = findViewById(R.id.inputSenha)
        inputActivationCode = findViewById(R.id.inputActivationCode)
        btnLogin = findViewById(R.id.btnLogin)
        btnTestarGratis = findViewById(R.id.btnTestarGratis)
        // Needs only btnTestarGratis and btnLogin, both bound just above; textStatus is bound next
        // because mostrarAvisoLauncherSeNecessario writes to it.
        aplicarVisibilidadeBotaoTeste()
        textStatus = findViewById(R.id.textStatus)
        mostrarAvisoLauncherSeNecessario()

        txtVersao = findViewById(R.id.txtVersao)
        txtMacFooter = findViewById(R.id.txtMacFooter)
        txtMacFooter2 = findViewById(R.id.txtMacFooter2)
        txtMac = findViewById(R.id.txtMac)
        txtMacStatus = findViewById(R.id.txtMacStatus)
        txtSuporteLogin = findViewById(R.id.txtSuporteLogin)
        configurarSuporteLogin()
        leftPanel = findViewById(R.id.leftPanel)
        rightPanel = findViewById(R.id.rightPanel)
        // Runs after leftPanel and rightPanel are bound, since it hides and resizes them on small
        // portrait screens.
        ajustarLoginParaTelaPequena()
        txtLoginTitle = findViewById(R.id.txtLoginTitle)
        radioGroup = findViewById(R.id.loginModeGroup)
        radioNormal = findViewById(R.id.radioLoginNormal)
        radioMac = findViewById(R.id.radioLoginMac)
        radioCode = findViewById(R.id.radioLoginCode)
        normalFieldsContainer = findViewById(R.id.normalFieldsContainer)
        codeFieldsContainer = findViewById(R.id.codeFieldsContainer)
        val bgLogin = findViewById<ImageView>(R.id.bgLogin)
        val logoLogin = findViewById<ImageView>(R.id.logo)
        imgQrFooter = findViewById(R.id.imgQrFooter)
        // The QR box starts with the bundled image; StartupImageCache.loadQr may replace it, and
        // an exception brings the bundled image back so the box is never empty.
        try { imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}

        try { AppBackgroundManager.loadInto(bgLogin) } catch (_: Exception) {}
        try { AppAccentManager.applyToActivity(this) } catch (_: Exception) {}
        applyLoginPalette()
        HomeStartupCoordinator.primeStartupVisuals(this, true)
        ajustarLogoResponsiva(logoLogin)
        try { PanelBrandingManager.loadLogo(this, logoLogin) } catch (_: Exception) {}
        try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
        try {
            StartupImageCache.loadQr(imgQrFooter)
            imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            imgQrFooter.visibility = View.VISIBLE
        } catch (_: Exception) {
            try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
        }
        // aplicarLoginResponsivo sizes for phones and smaller screens now; forceLoginFotoLayout is
        // posted so the wide-landscape layout is applied after the first layout pass.
        aplicarLoginResponsivo(rootContent, mainCardsRow, logoLogin)
        rootContent.post { forceLoginFotoLayout() }

        val deviceMac = getDeviceMacFormatted()

        // MacPanelSync chooses between a stored MAC and the detected one; the result is lowercased
        // for requests, while the labels below show it uppercased.
        macAtual = MacPanelSync.preferredDeviceMac(this, deviceMac).lowercase(Locale.US)
        val forcedByPanel = intent?.getBooleanExtra("reactivation_pending", false) == true
        // Reason sent with the pending registration: the intent's pending_reason when not blank,
        // otherwise "panel_reactivation" when the panel forced a reactivation, otherwise
        // "login_screen".
        val pendingReason = intent?.getStringExtra("pending_reason")?.trim().orEmpty().ifBlank {
            if (forcedByPanel) "panel_reactivation" else "login_screen"
        }
        // The callback passed here starts the first MAC lookup through
        // iniciarSincronizacaoAutoritativaInicial, which runs it only once.
        MacPanelSync.ensurePendingRegistration(this, false, pendingReason) {
            iniciarSincronizacaoAutoritativaInicial()
        }
        val macExibicao = macAtual.uppercase(Locale.US)
        txtMacFooter2.text = "escaneia o qrcode"
        txtMac.text = "MAC: $macExibicao"
        txtMacStatus.text = ""
        txtMacFooter.visibility = View.GONE
        // The QR caption and box follow the saved panel flag until a config response arrives.
        txtMacFooter2.visibility = if (qrcodeEnabledFromPanel) View.VISIBLE else View.GONE
        try {
            findViewById<View>(R.id.qrSupportBox)?.visibility = if (qrcodeEnabledFromPanel) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
        txtMac.visibility = View.VISIBLE
        txtMacStatus.visibility = View.GONE

        txtVersao.text = "Versão: ${getAppVersion()}"
        manterMacSempreVisivel()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputUser.windowToken, 0)

        // esconderLoading posts its work, and setAuthUiReady clears emRequisicao and enables the
        // inputs, so the screen starts idle.
        esconderLoading()
        setAuthUiReady()
        configurarSeletorModoLogin()

        // When the intent carries finished credentials, tentarAutoLoginPorIntent saves them and
        // enters; it returns true and none of the setup below runs, including the click listeners.
        // After a trial wait it returns false, so setup finishes while the posted login runs.
        if (tentarAutoLoginPorIntent()) {
            return
        }

        // One immediate config request, then the 5-second chain whose first tick comes after one
        // interval.
        consultarConfiguracaoLogin()
        iniciarPollingConfiguracaoLogin()

        btnLogin.post { focusLogin() }

        // Ignored while a login runs or Home is being entered. Activation-code mode uses the code
        // field; MAC mode with both fields empty asks the panel about the MAC; any other case,
        // including MAC mode with typed text, logs in with the typed credentials.
        btnLogin.setOnClickListener {
            if (jaEntrouHome || emRequisicao) return@setOnClickListener
            val user = inputUser.text?.toString()?.trim().orEmpty()
            val pass = inputPass.text?.toString()?.trim().orEmpty()
            when {
                currentLoginType() == "activation_code" -> executarLoginPorCodigo()
                currentLoginType() == "mac" && user.isBlank() && pass.isBlank() -> executarLoginMac()
                else -> executarLoginNormal()
            }
        }

        // Both panel test flags must be true; aplicarVisibilidadeBotaoTeste already hides the
        // button then, but the handler checks again.
        btnTestarGratis.setOnClickListener {
            if (jaEntrouHome || emRequisicao) return@setOnClickListener
            if (!testButtonEnabledFromPanel || !testEnabledFromPanel) return@setOnClickListener
            abrirModalTesteGratis()
        }

        try {
            // The optional button with id btnLoginMac opens the reseller code and pairing dialog;
            // findViewById returns null when the layout lacks it.
            findViewById<View?>(R.id.btnLoginMac)?.setOnClickListener {
                if (jaEntrouHome || emRequisicao) return@setOnClickListener
                abrirCodigoRevendedor()
            }
        } catch (_: Exception) {}

        // After a logout the fields and flags are reset; otherwise a status hint may be shown for
        // credentials prefilled by the launching screen.
        if (forceCleanLogin) {
            atualizarTelaLoginAposLogout()
        } else {
            aplicarPrefillSeVeioDaSplash()
        }

        // A panel-forced reactivation replaces the status text with the intent's message or a
        // default notice.
        if (forcedByPanel) {
            val banner = intent?.getStringExtra("mensagem")?.trim().orEmpty().ifBlank {
                "Aparelho enviado ao painel. Aguarde uma nova ativação."
            }
            textStatus.text = banner
        }
    }

    /**
     * Shown only when the launching intent asks for it; the message goes both to the status line
     * and to a long toast.
     */
    private fun mostrarAvisoLauncherSeNecessario() {
        val launcherLoginRequired = intent?.getBooleanExtra("launcher_login_required", false) == true
        if (!launcherLoginRequired) return

        val message = intent?.getStringExtra("login_message")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Faça login no app para abrir filmes, séries e canais pela launcher."

        try {
            textStatus.text = message
            textStatus.setTextColor(Color.WHITE)
        } catch (_: Exception) {
        }

        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns true only when it takes over the screen by saving the intent's session directly. The
     * trial-wait case fills the form and posts a login but returns false, so onCreate continues.
     */
    private fun tentarAutoLoginPorIntent(): Boolean {
        // Requires auto_login plus a DNS, user and password; any missing value leaves the normal
        // screen in place.
        if (intent == null || !intent.getBooleanExtra("auto_login", false)) return false

        val isTrialWaitCompleted = intent.getBooleanExtra("trial_wait_completed", false)

        val dns = XtreamEndpoint.normalizeBase(intent.getStringExtra("prefill_dns"))
        val user = intent.getStringExtra("prefill_user")?.trim().orEmpty()
        val pass = intent.getStringExtra("prefill_pass")?.trim().orEmpty()

        if (dns.isNullOrBlank() || user.isBlank() || pass.isBlank()) return false

        // Every extra DNS is normalized, blanks and duplicates are dropped, and an empty result
        // becomes a list holding only the primary DNS.
        val dnsList = intent.getStringArrayListExtra("prefill_dns_list")
            ?.map { XtreamEndpoint.normalizeBase(it) }
            ?.filter { !it.isNullOrBlank() }
            ?.distinct()
            ?.takeIf { it.isNotEmpty() }
            ?: listOf(dns)

        val nome = intent.getStringExtra("prefill_nome")?.trim().orEmpty()
        val whatsapp = intent.getStringExtra("prefill_whatsapp")?.trim().orEmpty()
        val vencimento = intent.getStringExtra("prefill_vencimento")?.trim().orEmpty()
        // prefill_revendedor_id wins, prefill_owner_id is the fallback, and a missing or negative
        // id becomes 0.
        val revendedorId = intent.getIntExtra(
            "prefill_revendedor_id",
            intent.getIntExtra("prefill_owner_id", 0)
        ).coerceAtLeast(0)

        // After a trial wait the credentials go through a real login with three retries.
        // emRequisicao stays set until the posted block runs, so clicks and background lookups
        // cannot start a second login in between; the block clears it because executarLogin
        // refuses to start while it is set.
        if (isTrialWaitCompleted) {
            autoTrialDisparado = true
            trialAutoLoginRetriesRemaining = 3
            selectMode("normal")
            inputUser.setText(user)
            inputPass.setText(pass)
            textStatus.text = "Acesso ativado. Entrando automaticamente..."
            emRequisicao = true

            rootContent.post {
                if (isFinishing || isDestroyed || jaEntrouHome) return@post
                emRequisicao = false
                executarLogin("normal", user, pass, null, dnsList, dns, nome, whatsapp, vencimento, revendedorId)
            }
            return false
        }

        // Stays set for the rest of this path: salvarSessaoEEntrar takes over the screen and
        // nothing here clears it.
        emRequisicao = true

        // Auto-login de troca de servidor:
        // mostra o aviso antes de limpar o catálogo anterior em segundo plano.
        val isServerSwitchRelogin = intent?.getBooleanExtra("server_switch_relogin", false) == true
        // The server-switch guard is extended and the notice shown before the background cleanup
        // starts.
        if (isServerSwitchRelogin) {
            try {
                MultiServerManager.extendServerSwitchGuard(applicationContext)
                textStatus.text = "Servidor alterado. Preparando uma nova indexação..."
                mostrarLoading("Limpando catálogo anterior...")
            } catch (_: Exception) {
            }
        }

        // Cleanup runs off the UI thread. resetRuntimeState=false keeps emRequisicao and the
        // attempt flags intact while catalog and stored session are wiped.
        thread(name = "login-auto-prepare", priority = Thread.NORM_PRIORITY) {
            if (isServerSwitchRelogin) {
                try {
                    MultiServerManager.clearForServerRelogin(applicationContext)
                } catch (_: Exception) {
                }
            }

            limparTudoAntesDoLogin(resetRuntimeState = false)

            // The intent's credentials are saved as they are: no login request or Xtream
            // validation runs on this path.
            runOnUiThread {
                if (isFinishing || isDestroyed || jaEntrouHome) return@runOnUiThread

                salvarSessaoEEntrar(
                    macAtual,
                    user,
                    pass,
                    dns,
                    dnsList,
                    nome,
                    whatsapp,
                    vencimento,
                    revendedorId
                )
            }
        }

        return true
    }

    /**
     * The radio group stays hidden; the panel decides the mode, and the listener only refreshes
     * the UI when selectMode checks another button.
     */
    private fun configurarSeletorModoLogin() {
        radioGroup.visibility = View.GONE
        radioGroup.setOnCheckedChangeListener { _, _ ->
            atualizarModoLoginUi()
        }
        activeLoginModeFromPanel = "normal"
        radioNormal.isChecked = true
        atualizarModoLoginUi()
    }

    /**
     * Any mode other than "mac" or "activation_code", including a blank or unknown server value,
     * counts as "normal".
     */
    private fun currentLoginType(): String {
        val mode = activeLoginModeFromPanel ?: "normal"
        return when (mode) {
            "mac" -> "mac"
            "activation_code" -> "activation_code"
            else -> "normal"
        }
    }

    /**
     * Falls back to the detected device MAC while macAtual is still blank, so the label never
     * shows an empty MAC.
     */
    private fun manterMacSempreVisivel() {
        val mac = macAtual.uppercase(Locale.US).ifBlank { getDeviceMacFormatted().uppercase(Locale.US) }
        txtMac.text = "MAC: $mac"
        txtMac.visibility = View.VISIBLE
        txtMac.setTextColor(Color.parseColor("#9FC2FF"))
        txtMac.gravity = Gravity.CENTER
        txtMac.textSize = if (isLoginPhoneUi()) 12f else 16f
        txtMac.setPadding(0, 0, 0, 0)
    }

    /**
     * Made focusable and clickable for remote-control navigation. The key listener opens the modal
     * on key-up of center, enter or numpad enter and consumes only those keys.
     */
    private fun configurarSuporteLogin() {
        try {
            txtSuporteLogin.text = "Quer suporte?"
            txtSuporteLogin.textSize = if (isLoginPhoneUi()) 12f else 13f
            txtSuporteLogin.setTextColor(Color.WHITE)
            txtSuporteLogin.gravity = Gravity.CENTER
            txtSuporteLogin.isFocusable = true
            txtSuporteLogin.isFocusableInTouchMode = true
            txtSuporteLogin.isClickable = true
            txtSuporteLogin.letterSpacing = 0.06f
            txtSuporteLogin.setPadding(dpLogin(12), dpLogin(7), dpLogin(12), dpLogin(7))
            txtSuporteLogin.background = suporteBackground(false)

            // Swaps the background so the focused state gets the thicker accent border.
            txtSuporteLogin.setOnFocusChangeListener { view, hasFocus ->
                view.background = suporteBackground(hasFocus)
            }

            txtSuporteLogin.setOnClickListener {
                abrirModalSuporteQr()
            }

            txtSuporteLogin.setOnKeyListener { _, keyCode, event ->
                if (event.action == android.view.KeyEvent.ACTION_UP &&
                    (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                    keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER)
                ) {
                    abrirModalSuporteQr()
                    true
                } else {
                    false
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Focused: the accent color at alpha 34 of 255 as fill with a 2 dp focus-color stroke.
     * Unfocused: a faint translucent fill and a 1 dp translucent white stroke.
     */
    private fun suporteBackground(focused: Boolean): android.graphics.drawable.GradientDrawable {
        val accent = AppAccentManager.getAccentColor(this)
        val focusColor = AppAccentManager.getFocusColor(this)

        return android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = dpLogin(18).toFloat()
            setColor(
                if (focused) Color.argb(34, Color.red(accent), Color.green(accent), Color.blue(accent))
                else Color.parseColor("#10FFFFFF")
            )
            setStroke(
                dpLogin(if (focused) 2 else 1),
                if (focused) focusColor else Color.parseColor("#55FFFFFF")
            )
        }

    }

    /**
     * The text button is hidden every time this runs. The QR box appears only when the panel
     * enables it and the screen is wide enough for the left panel, and on phone-style UI the image
     * is not reloaded.
     */
    private fun atualizarVisibilidadeSuporteLogin() {
        // O QR de suporte no rodape so aparece quando o painel o habilita.
        try {
            txtSuporteLogin.visibility = View.GONE
            txtMacFooter2.text = "escaneia o qrcode"

            val mostrarQrSuporte = qrcodeEnabledFromPanel && shouldShowLoginLeftPanel()
            try { findViewById<View?>(R.id.qrSupportBox)?.visibility = if (mostrarQrSuporte) View.VISIBLE else View.GONE } catch (_: Exception) {}
            txtMacFooter2.visibility = if (mostrarQrSuporte) View.VISIBLE else View.GONE
            imgQrFooter.visibility = if (mostrarQrSuporte) View.VISIBLE else View.GONE
            if (!qrcodeEnabledFromPanel) return

            if (isLoginPhoneUi()) {
                return
            } else {
                try { imgQrFooter.setImageResource(com.vellenix.plus.R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                try {
                    StartupImageCache.loadQr(imgQrFooter)
                    imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                } catch (_: Exception) {
                    try { imgQrFooter.setImageResource(com.vellenix.plus.R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun macHintLabel(): String {
        return "Seu aparelho sera ativado automaticamente."
    }

    /**
     * Setting a radio triggers the group listener only when its state changes, so
     * atualizarModoLoginUi is also called directly, which refreshes the UI even when the same mode
     * is chosen again.
     */
    private fun selectMode(mode: String) {
        val safeMode = when (mode) {
            "mac" -> "mac"
            "activation_code" -> "activation_code"
            else -> "normal"
        }
        activeLoginModeFromPanel = safeMode
        when (safeMode) {
            "mac" -> radioMac.isChecked = true
            "activation_code" -> radioCode.isChecked = true
            else -> radioNormal.isChecked = true
        }
        atualizarModoLoginUi()
    }

    /**
     * MAC mode shows the user and password fields too, because a MAC-mode login with typed text
     * goes through executarLogin. The palette is not reapplied during a request, when the inputs
     * are disabled.
     */
    private fun atualizarModoLoginUi() {
        manterMacSempreVisivel()
        val loginType = currentLoginType()

        if (loginType == "mac") {
            normalFieldsContainer.visibility = View.VISIBLE
            codeFieldsContainer.visibility = View.GONE
            btnLogin.text = "→   Entrar"
            atualizarVisibilidadeSuporteLogin()
            if (!emRequisicao) applyLoginPalette()
            return
        }

        normalFieldsContainer.visibility = if (loginType == "normal") View.VISIBLE else View.GONE
        codeFieldsContainer.visibility = if (loginType == "activation_code") View.VISIBLE else View.GONE
        btnLogin.text = when (loginType) {
            "mac" -> "→   Entrar"
            "activation_code" -> "ATIVAR CÓDIGO"
            else -> "→   Entrar"
        }
        if (!emRequisicao) applyLoginPalette()
    }

    /**
     * Returns only plain text. Objects, arrays, text shaped like a JSON object or array, and the
     * words "null" or "undefined" in any case all come back empty, so a nested block is never
     * taken for a username or DNS.
     */
    private fun valorTextoSeguro(source: JSONObject?, key: String): String {
        if (source == null || !source.has(key) || source.isNull(key)) return ""
        val value = source.opt(key) ?: return ""
        if (value is JSONObject || value is JSONArray) return ""
        val text = value.toString().trim()
        if (text.isBlank()) return ""
        if ((text.startsWith("{") && text.endsWith("}")) || (text.startsWith("[") && text.endsWith("]"))) return ""
        if (text.equals("null", true) || text.equals("undefined", true)) return ""
        return text
    }

    /**
     * Source order comes first: every key is tried on the first source before the second source is
     * looked at. With sources [user, root], user.login "a" and root.username "b", the result is
     * "a".
     */
    private fun optStringFrom(sources: List<JSONObject?>, keys: Array<String>): String {
        for (source in sources) {
            if (source == null) continue
            for (key in keys) {
                val value = valorTextoSeguro(source, key)
                if (value.isNotBlank()) return value
            }
        }
        return ""
    }

    /**
     * Per source the ids are tried as revendedor_id, then owner_id, then usuario_id, but optInt
     * falls back only when the key is missing or not numeric, so a source with revendedor_id 0
     * yields 0 and the next source is tried.
     */
    private fun extrairRevendedorIdPainel(json: JSONObject): Int {
        val sources = listOf(
            json.optJSONObject("user"),
            json.optJSONObject("usuario"),
            json.optJSONObject("dados"),
            json.optJSONObject("data"),
            json.optJSONObject("account"),
            json.optJSONObject("cliente"),
            json
        )
        for (source in sources) {
            if (source == null) continue
            val id = source.optInt("revendedor_id", source.optInt("owner_id", source.optInt("usuario_id", 0)))
            if (id > 0) return id
        }
        return 0
    }

    /**
     * Collapses the many panel field names into one object with fixed keys. Only the first of
     * user/usuario, dados/data and account/cliente is used as a source, and the final username and
     * password come from XtreamEndpoint.resolve, not straight from the fields.
     */
    internal fun montarCredenciaisPainel(json: JSONObject): JSONObject {
        val user = json.optJSONObject("user") ?: json.optJSONObject("usuario") ?: JSONObject()
        val dados = json.optJSONObject("dados") ?: json.optJSONObject("data") ?: JSONObject()
        val account = json.optJSONObject("account") ?: json.optJSONObject("cliente") ?: JSONObject()
        val sources = listOf(user, dados, account, json)

        val username = optStringFrom(sources, arrayOf("username", "login", "usuario", "user_name", "xtream_user", "user"))
        val password = optStringFrom(sources, arrayOf("password", "senha", "pass", "xtream_pass"))
        val dnsRaw = optStringFrom(sources, arrayOf("dns_selected", "dns_salva", "dns_url", "base_url", "url", "dns"))
        val parsedDns = XtreamEndpoint.resolve(dnsRaw, username, password)
        val finalUsername = parsedDns.username
        val finalPassword = parsedDns.password
        val finalDns = parsedDns.baseUrl
        val nome = optStringFrom(sources, arrayOf("nome_cliente", "nome", "name", "cliente"))
        val whatsapp = optStringFrom(sources, arrayOf("whatsapp", "telefone", "phone"))
        val vencimento = optStringFrom(sources, arrayOf("vencimento", "exp_date", "expires_at", "expiration"))
        val revendedorId = sources.asSequence()
            .map { it.optInt("revendedor_id", it.optInt("owner_id", it.optInt("usuario_id", 0))) }
            .firstOrNull { it > 0 } ?: 0

        // The resolved DNS goes to the front of the list when the list lacks it; when no DNS was
        // resolved, the first list entry becomes "dns".
        val dnsList = extrairDnsList(json).toMutableList()
        if (finalDns.isNotBlank() && finalDns !in dnsList) dnsList.add(0, finalDns)

        // revendedor_id and owner_id always carry the same value, so readers of either key agree.
        return JSONObject()
            .put("dns", finalDns.ifBlank { dnsList.firstOrNull().orEmpty() })
            .put("dns_raw", dnsRaw)
            .put("username", finalUsername)
            .put("password", finalPassword)
            .put("nome", nome)
            .put("whatsapp", whatsapp)
            .put("vencimento", vencimento)
            .put("revendedor_id", revendedorId)
            .put("owner_id", revendedorId)
            .put("dns_list", JSONArray(dnsList))
    }

    /**
     * Only complete servers count, and the list is stored only when it does not look truncated.
     * Declared 3, received 2: suspicious. Nothing declared, 4 saved locally, 2 received:
     * suspicious. Declared 2 and 2 received: stored and kept in pendingPanelServers.
     */
    private fun sincronizarServidoresDaResposta(json: JSONObject) {
        val servidores = runCatching { MultiServerManager.parseFromResponse(json) }.getOrDefault(emptyList()).filter { it.isComplete() }

        if (servidores.isEmpty()) return

        val dataUser = listOf(
            json,
            json.optJSONObject("data"),
            json.optJSONObject("result"),
            json.optJSONObject("user"),
            json.optJSONObject("usuario")
        )
        // allowed_servers is read from the first of these blocks that has the key; 0 means nothing
        // was declared.
        val declared = dataUser.asSequence()
            .filterNotNull()
            .mapNotNull { bloco -> if (bloco.has("allowed_servers")) bloco.optInt("allowed_servers", 0) else null }
            .firstOrNull() ?: 0
        val locais = runCatching { MultiServerManager.getServers(applicationContext).size }.getOrDefault(0)
        val dadosSuspeitos = (declared > 0 && servidores.size < declared) || (declared <= 0 && locais > servidores.size)

        if (!dadosSuspeitos) {
            pendingPanelServers = servidores
            runCatching { MultiServerManager.saveAvailable(applicationContext, servidores) }
        }
    }

    /**
     * Runs on a daemon thread after login; the switch guard ends only when the panel's list
     * actually changed the saved servers.
     */
    private fun sincronizarServidoresAposLogin(mac: String) {
        thread(start = true, isDaemon = true, name = "login-sync-multiserver") {
            runCatching {
                val sync = MacPanelSync.lookupSync(applicationContext, mac) ?: return@runCatching
                if (sync.status == "ok" && sync.servers.isNotEmpty()) {
                    val changed = MultiServerManager.syncAvailableFromPanel(applicationContext, sync.servers)
                    if (changed) {
                        MultiServerManager.finishServerSwitchGuard(applicationContext)
                    }
                }
            }
        }
    }

    /**
     * Returns false when a login is already running or the panel data does not resolve to a
     * complete DNS, user and password. When it returns true the login is posted to the next frame,
     * so the current UI callback finishes first.
     */
    private fun tentarEntrarComCredenciaisDoPainel(json: JSONObject, origem: String): Boolean {
        if (jaEntrouHome || emRequisicao) return false

        sincronizarServidoresDaResposta(json)

        val creds = montarCredenciaisPainel(json)
        val parsed = XtreamEndpoint.resolve(creds.optString("dns"), creds.optString("username"), creds.optString("password"))
        val dns = parsed.baseUrl
        val username = parsed.username
        val password = parsed.password
        if (!parsed.isComplete) return false

        // Config polling stops only once complete credentials exist, so an incomplete response
        // keeps the polling alive.
        cancelarPollingConfiguracaoLogin()

        val dnsArray = creds.optJSONArray("dns_list") ?: JSONArray()
        val dnsList = ArrayList<String>()
        for (i in 0 until dnsArray.length()) {
            val item = XtreamEndpoint.normalizeBase(dnsArray.optString(i))
            if (item.isNotBlank() && item !in dnsList) dnsList.add(item)
        }
        // The resolved DNS is moved to the front of the list when missing from it.
        if (dns.isNotBlank() && dns !in dnsList) dnsList.add(0, dns)

        val revendedorId = creds.optInt("revendedor_id", 0)
        textStatus.text = when (origem) {
            "config" -> "MAC cadastrado. Entrando..."
            else -> "Credenciais encontradas. Entrando..."
        }
        mostrarLoading("Preparando catálogo...")

        aplicarBrandingDaResposta(json, revendedorId)

        emRequisicao = false
        rootContent.post {
            if (isFinishing || isDestroyed || jaEntrouHome) return@post
            // forcedDns gets the raw panel DNS when present, so executarLogin can find a playlist
            // preference in it; otherwise the normalized base.
            executarLogin(
                "normal",
                username,
                password,
                null,
                dnsList,
                creds.optString("dns_raw").trim().ifBlank { dns },
                creds.optString("nome"),
                creds.optString("whatsapp"),
                creds.optString("vencimento"),
                creds.optInt("revendedor_id", 0)
            )
        }
        return true
    }

    // Fetches the panel login configuration on a background thread and applies the
    // login mode, test button, QR code and logo it returns.
    internal fun consultarConfiguracaoLogin(silent: Boolean = false, fromPolling: Boolean = false) {
        // Polling calls skip while a previous poll runs, while a login is in flight, or once Home
        // entry started; calls from elsewhere are never skipped and do not touch
        // configPollingBusy.
        if (fromPolling) {
            if (configPollingBusy || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return
            configPollingBusy = true
        }
        thread(name = if (fromPolling) "login-config-poll" else "login-config", priority = 5) {
            try {
                val req = Request.Builder()
                    .url(loginConfigUrl)
                    .get()
                    .build()

                configClient.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // Leaving the thread from inside use still runs the finally block below, so
                    // configPollingBusy is always cleared.
                    if (!resp.isSuccessful || body.isBlank()) return@thread
                    val json = try {
                        JSONObject(body)
                    } catch (_: Exception) {
                        return@thread
                    }
                    // Only a response with status "ok" changes anything; every other status is
                    // ignored silently.
                    if (json.optString("status") != "ok") return@thread

                    val serverMode = json.optString("active_login_mode", "normal")
                    val serverMacRegistered = json.optBoolean("mac_registered", false)
                    val serverMacHasCredentials = json.optBoolean("mac_has_credentials", false)
                    // test_enabled defaults to the button flag, and a disabled test also disables
                    // the button. With test_button_enabled 1 and test_enabled 0 both flags end up
                    // false.
                    var serverTestButtonEnabled = json.optInt("test_button_enabled", 1) == 1
                    val serverTestEnabled = json.optInt("test_enabled", if (serverTestButtonEnabled) 1 else 0) == 1
                    if (!serverTestEnabled) serverTestButtonEnabled = false
                    val serverQrcodeEnabled = json.optInt("qrcode_app_enabled", 1) == 1
                    val serverOwnerId = extrairRevendedorIdPainel(json)
                    val serverQrPayload = json.optString("qrcode_payload", "").trim()
                    val serverQrImageUrl = json.optString("qrcode_image_url", "").trim()
                    // feature_updated_at wins over updated_at; with neither the version is 0, and
                    // only owner, flag, payload or URL can change the QR signature.
                    val qrVersion = json.optLong("feature_updated_at", json.optLong("updated_at", 0L))
                    val qrSignature = "$serverOwnerId|$serverQrcodeEnabled|$qrVersion|$serverQrPayload|$serverQrImageUrl"
                    val serverBrandingSources = listOf(
                        json.optJSONObject("branding"),
                        json.optJSONObject("user"),
                        json
                    )
                    val serverLogoUrl = optStringFrom(serverBrandingSources, arrayOf("logo_url", "revenda_logo_url")).trim()
                    val serverLogoVersion = json.optLong("logo_version", json.optLong("logo_updated_at", 0L)).coerceAtLeast(0L)
                    val serverBrandingSignature = "$serverOwnerId|$serverLogoVersion|$serverLogoUrl"
                    val serverAutoMacTestEnabled = json.optInt("auto_mac_enabled", 0) == 1
                    // An explicit can_auto_trial overrides the older combination of
                    // auto_mac_enabled and MAC mode.
                    val nextAutoMacTestEnabled = if (json.has("can_auto_trial")) {
                        json.optBoolean("can_auto_trial", false)
                    } else {
                        serverAutoMacTestEnabled && serverMode == "mac"
                    }

                    // All state changes and view updates happen on the UI thread; the finishing
                    // check drops results that arrive after the screen closed.
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread

                        activeLoginModeFromPanel = serverMode
                        macRegisteredOnPanel = serverMacRegistered
                        macHasCredentialsOnPanel = serverMacHasCredentials
                        testButtonEnabledFromPanel = serverTestButtonEnabled
                        testEnabledFromPanel = serverTestEnabled
                        try {
                            // Saved as one combined flag so the next onCreate starts with the
                            // right button state.
                            getSharedPreferences("panel_test", MODE_PRIVATE)
                                .edit()
                                .putBoolean("enabled", serverTestButtonEnabled && serverTestEnabled)
                                .apply()
                        } catch (_: Exception) {
                        }
                        qrcodeEnabledFromPanel = serverQrcodeEnabled
                        try {
                            // Stored per owner, and also under the plain key for owner 0, matching
                            // how onCreate reads it back.
                            val editor = getSharedPreferences("panel_qrcode", MODE_PRIVATE)
                                .edit()
                                .putBoolean("enabled_$serverOwnerId", serverQrcodeEnabled)
                            if (serverOwnerId == 0) editor.putBoolean("enabled", serverQrcodeEnabled)
                            editor.apply()
                        } catch (_: Exception) {
                        }
                        autoMacTestEnabledFromPanel = nextAutoMacTestEnabled
                        try {
                            val globalRenewEnabled = json.optInt("renew_button_enabled", 1) == 1
                            RenewFeatureGate.setEnabled(this@LoginActivity, globalRenewEnabled, serverOwnerId)
                        } catch (_: Exception) {
                        }
                        // MAC mode with automatic trials allowed and no credentials on the panel
                        // hands off to the bridge activity and finishes this one, so nothing else
                        // from this response is applied.
                        if (serverMode == "mac" && nextAutoMacTestEnabled && !serverMacHasCredentials && !autoTrialDisparado && !trialActivationCountdownActive) {
                            autoTrialDisparado = true
                            abrirBridgeTesteAutomaticoMac()
                            return@runOnUiThread
                        }
                        txtMacStatus.text = ""

                        val uiSignature = listOf(
                            serverMode,
                            serverMacRegistered,
                            serverMacHasCredentials,
                            serverTestButtonEnabled,
                            serverTestEnabled,
                            serverQrcodeEnabled,
                            nextAutoMacTestEnabled,
                            serverOwnerId
                        ).joinToString("|")
                        // Mode and layout are rebuilt only when one of these values changed since
                        // the last applied response.
                        if (uiSignature != lastAppliedConfigUiSignature) {
                            lastAppliedConfigUiSignature = uiSignature
                            selectMode(serverMode)
                            aplicarRestricaoModoPainel(serverMode)
                            aplicarVisibilidadePorModo()
                        }

                        // Branding is updated only on a changed signature, and the logo is
                        // reloaded with a forced fetch only when updateRemoteBranding reports a
                        // change.
                        if (serverBrandingSignature != lastAppliedBrandingSignature) {
                            lastAppliedBrandingSignature = serverBrandingSignature
                            lastAppliedBrandingOwner = serverOwnerId
                            val logoApplied = try {
                                PanelBrandingManager.updateRemoteBranding(
                                    applicationContext,
                                    serverOwnerId,
                                    serverLogoUrl,
                                    serverLogoVersion,
                                    json.optString("branding_revision")
                                )
                            } catch (_: Exception) {
                                false
                            }
                            if (logoApplied) {
                                try {
                                    val logoView = findViewById<ImageView?>(R.id.logo)
                                    if (logoView != null) {
                                        ajustarLogoResponsiva(logoView)
                                        PanelBrandingManager.loadLogo(this@LoginActivity, logoView, true)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                        }
                        // A blank image URL is passed as null so loadQr uses its own default
                        // source.
                        if (qrSignature != lastAppliedQrSignature) {
                            lastAppliedQrSignature = qrSignature
                            try {
                                StartupImageCache.loadQr(imgQrFooter, serverQrImageUrl.ifBlank { null })
                            } catch (_: Exception) {
                            }
                        }

                        // With credentials on the panel: an expired account after a
                        // session-expired redirect only shows a message; otherwise the suppression
                        // ends and the panel credentials are tried. If they cannot be used during
                        // polling and nothing else runs, a MAC lookup starts instead.
                        if (serverMacHasCredentials) {
                            val credsForExpirationCheck = montarCredenciaisPainel(json)
                            val panelAccountActuallyExpired = MacPanelSync.isExpirationExpired(credsForExpirationCheck.optString("vencimento"))
                            if (suppressPanelAutoLoginForExpiredSession && panelAccountActuallyExpired) {
                                val expiredMessage = "Conta vencida. Aguarde a renovação no painel."
                                if (textStatus.text.toString() != expiredMessage) {
                                    textStatus.text = expiredMessage
                                }
                                return@runOnUiThread
                            }

                            suppressPanelAutoLoginForExpiredSession = false
                            if (tentarEntrarComCredenciaisDoPainel(json, if (fromPolling) "config_poll" else "config")) return@runOnUiThread
                            if (fromPolling && !emRequisicao) {
                                // Sem login pelas credenciais do painel: consulta o MAC diretamente.
                                consultarMacNoPainel(false)
                                return@runOnUiThread
                            }
                        }

                        // Only a non-polling response may start the one-time automatic MAC login,
                        // and never after an expired session.
                        if (!fromPolling && !suppressPanelAutoLoginForExpiredSession) tentarLoginAutomaticoPorMac()
                    }
                }
            } catch (e: Exception) {
                // Errors are only logged; silent calls, which include every poll, change nothing,
                // and a visible call just redraws the current mode.
                Log.w("LoginActivity", "Falha na configuração do painel: ${e.javaClass.simpleName}: ${e.message}")
                if (silent) return@thread
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    txtMacStatus.text = ""
                    aplicarVisibilidadePorModo()
                }
            } finally {
                if (fromPolling) configPollingBusy = false
            }
        }
    }

    /**
     * Every radio is disabled and the group hidden, so the user cannot switch modes;
     * setAuthUiLoading later enables only the radio of the panel's mode.
     */
    private fun aplicarRestricaoModoPainel(mode: String) {
        val allowedMode = when (mode) {
            "mac", "activation_code" -> mode
            else -> "normal"
        }
        activeLoginModeFromPanel = allowedMode
        radioGroup.visibility = View.GONE
        radioNormal.isEnabled = false
        radioMac.isEnabled = false
        radioCode.isEnabled = false
    }

    /**
     * The default argument reads emRequisicao at call time. The button stays visible but disabled
     * during a request, and the right D-pad key from btnLogin points to it only while it is
     * visible.
     */
    private fun aplicarVisibilidadeBotaoTeste(loading: Boolean = emRequisicao) {
        if (!::btnTestarGratis.isInitialized) return
        val button = btnTestarGratis
        val visible = testButtonEnabledFromPanel && testEnabledFromPanel
        button.visibility = if (visible) View.VISIBLE else View.GONE
        button.isEnabled = visible && !loading
        button.isFocusable = visible
        button.isFocusableInTouchMode = visible
        button.alpha = if (visible) 1f else 0f
        if (::btnLogin.isInitialized) {
            btnLogin.nextFocusRightId = if (visible) R.id.btnTestarGratis else R.id.btnLogin
        }
    }

    /**
     * Rebuilds the screen for the current mode: QR layout first, then support QR and test button,
     * then the wide layout, and finally the mode's fields and title.
     */
    private fun aplicarVisibilidadePorModo() {
        manterMacSempreVisivel()

        val scenario = currentLoginType()

        aplicarLayoutQrDoPainel()

        rightPanel.visibility = View.VISIBLE

        val showQr = qrcodeEnabledFromPanel && shouldShowLoginLeftPanel()
        try {
            val qrSupportBox = findViewById<View?>(R.id.qrSupportBox)
            qrSupportBox?.visibility = if (showQr) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
        txtMacFooter2.visibility = if (showQr) View.VISIBLE else View.GONE
        imgQrFooter.visibility = if (showQr) View.VISIBLE else View.GONE
        if (showQr) {
            // Imagem local primeiro; depois tenta a do cache, voltando à local em caso de erro.
            try {
                imgQrFooter.setImageResource(R.drawable.qr_suporte_branco)
            } catch (_: Exception) {}
            try {
                StartupImageCache.loadQr(imgQrFooter)
                imgQrFooter.setBackgroundColor(0)
            } catch (_: Exception) {
                try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            }
        }

        aplicarVisibilidadeBotaoTeste()

        atualizarVisibilidadeSuporteLogin()

        forceLoginFotoLayout()

        if (scenario == "mac") {
            txtLoginTitle.text = "Faça login na sua conta"

            atualizarVisibilidadeSuporteLogin()

            normalFieldsContainer.visibility = View.VISIBLE
            codeFieldsContainer.visibility = View.GONE
            btnLogin.visibility = View.VISIBLE
            btnLogin.text = "→   Entrar"
            aplicarVisibilidadeBotaoTeste()

            // In MAC mode with tests disabled and no panel credentials, the user is told that
            // nothing will happen automatically.
            if (!testEnabledFromPanel && !macHasCredentialsOnPanel) {
                textStatus.text = "Teste desativado. Aguarde liberação do painel ou entre com credenciais liberadas."
            }

            forceLoginFotoLayout()
        } else {
            txtLoginTitle.text = "Faça login na sua conta"
            btnLogin.visibility = View.VISIBLE
            atualizarVisibilidadeSuporteLogin()
            atualizarModoLoginUi()

            aplicarVisibilidadeBotaoTeste()

            forceLoginFotoLayout()
        }
    }

    /**
     * True for wide landscape screens judged by pixels or by dp. A 1280x720 px screen passes by
     * pixels; a portrait 1080x2400 px phone fails both tests.
     */
    private fun shouldShowLoginLeftPanel(): Boolean {
        return try {
            val cfg = resources.configuration
            val screenWidthDp = if (cfg.screenWidthDp > 0) cfg.screenWidthDp else (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
            val screenHeightDp = if (cfg.screenHeightDp > 0) cfg.screenHeightDp else (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            val metrics = resources.displayMetrics
            // Tela larga em paisagem, medida em pixels ou em dp.
            val wideByPixels = metrics.widthPixels >= 900 && metrics.widthPixels > metrics.heightPixels && metrics.heightPixels >= 440
            val wideByDp = screenWidthDp >= 700 && screenHeightDp >= 360 && screenWidthDp > screenHeightDp
            wideByPixels || wideByDp
        } catch (_: Exception) { false }
    }

    /**
     * Wide landscape always counts as non-phone. Otherwise the UI is phone-style when the UI mode
     * is not television and the smallest width is under 700 dp; the fallback compares the raw
     * width with 900 dp.
     */
    private fun isLoginPhoneUi(): Boolean {
        return try {
            if (isLoginWideLandscapeUi()) return false
            val smallestDp = resources.configuration.smallestScreenWidthDp
            val uiMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK
            uiMode != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION && smallestDp < 700
        } catch (_: Exception) {
            !isLoginWideLandscapeUi() && resources.displayMetrics.widthPixels < AppAccentManager.dp(this, 900)
        }
    }

    /**
     * Pixel-only test: 1280x720 px is wide landscape, 800x480 px is not, and no portrait screen
     * is.
     */
    private fun isLoginWideLandscapeUi(): Boolean {
        return try {
            val widthPx = resources.displayMetrics.widthPixels
            val heightPx = resources.displayMetrics.heightPixels
            widthPx >= 900 && widthPx > heightPx
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Applies only to wide landscape and overrides the phone layout. With the QR shown on a 960 dp
     * wide screen, the root gets 34 dp left and 38 dp right padding, and the right panel is 380 dp
     * wide and sits 22 dp from the left panel.
     */
    private fun forceLoginFotoLayout() {
        try {
            // Só se aplica a telas largas em paisagem.
            if (!isLoginWideLandscapeUi()) return
            val cfg = resources.configuration
            val screenWidthDp = if (cfg.screenWidthDp > 0) cfg.screenWidthDp else (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
            val screenHeightDp = if (cfg.screenHeightDp > 0) cfg.screenHeightDp else (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            val showQr = shouldShowLoginLeftPanel()
            // Under 620 dp tall, vertical padding, title and subtitle shrink.
            val compactHeight = screenHeightDp < 620
            val basePad = if (showQr) (if (screenWidthDp < 1200) 34 else 58) else 14
            val rightPad = if (showQr) (if (screenWidthDp < 1200) 38 else 66) else 14
            val vPad = if (compactHeight) 8 else 18

            (rootContent as? LinearLayout)?.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(dpLogin(basePad), dpLogin(vPad), dpLogin(rightPad), dpLogin(vPad))
                clipChildren = false
                clipToPadding = false
                visibility = View.VISIBLE
            }

            (mainCardsRow as? LinearLayout)?.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                clipChildren = false
                clipToPadding = false
                visibility = View.VISIBLE
                layoutParams?.let { params ->
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    layoutParams = params
                }
            }

            leftPanel.visibility = if (showQr) View.VISIBLE else View.GONE
            rightPanel.visibility = View.VISIBLE

            (leftPanel.layoutParams as? LinearLayout.LayoutParams)?.apply {
                // When shown, the left panel takes all space the fixed-width right panel leaves,
                // through weight 1.
                width = if (showQr) 0 else 1
                height = LinearLayout.LayoutParams.WRAP_CONTENT
                weight = if (showQr) 1f else 0f
                marginStart = 0
                marginEnd = 0
                leftPanel.layoutParams = this
            }

            (rightPanel.layoutParams as? LinearLayout.LayoutParams)?.apply {
                width = dpLogin(
                    when {
                        // Narrow wide screens give the panel nearly the full width: 720 dp leaves
                        // 692 dp, never less than 300 dp.
                        screenWidthDp < 760 -> (screenWidthDp - 28).coerceAtLeast(300)
                        screenWidthDp < 1000 -> 380
                        screenWidthDp < 1200 -> 410
                        else -> 440
                    }
                )
                height = LinearLayout.LayoutParams.WRAP_CONTENT
                weight = 0f
                marginStart = if (showQr) dpLogin(if (screenWidthDp < 1200) 22 else 36) else 0
                marginEnd = 0
                rightPanel.layoutParams = this
            }

            try {
                (rightPanel as? ViewGroup)?.setPadding(
                    if (showQr) 0 else dpLogin(12),
                    if (compactHeight) dpLogin(4) else dpLogin(8),
                    if (showQr) 0 else dpLogin(12),
                    if (compactHeight) dpLogin(4) else dpLogin(8)
                )
            } catch (_: Exception) {}

            // The support QR needs both the wide layout and the panel flag.
            val showSupportQr = showQr && qrcodeEnabledFromPanel
            try {
                findViewById<View?>(R.id.qrSupportBox)?.visibility = if (showSupportQr) View.VISIBLE else View.GONE
            } catch (_: Exception) {}
            try { txtMacFooter2.visibility = if (showSupportQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            try {
                imgQrFooter.visibility = if (showSupportQr) View.VISIBLE else View.GONE
            } catch (_: Exception) {}
            if (showSupportQr) {
                try {
                    StartupImageCache.loadQr(imgQrFooter)
                } catch (_: Exception) {
                    try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                }
            }

            try {
                txtLoginTitle.text = "Faça login na sua conta"
                txtLoginTitle.gravity = Gravity.CENTER
                txtLoginTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
                txtLoginTitle.textSize = if (compactHeight) 19f else 24f
            } catch (_: Exception) {}

            try {
                findViewById<TextView?>(R.id.txtLoginSubtitle)?.apply {
                    text = "Entre com seu usuário e senha para continuar."
                    gravity = Gravity.CENTER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    textSize = if (compactHeight) 12f else 14f
                }
            } catch (_: Exception) {}
            try { btnLogin.text = "→   Entrar" } catch (_: Exception) {}
            try {
                btnTestarGratis.text = "Teste"
                try { aplicarVisibilidadeBotaoTeste() } catch (_: Exception) {}
            } catch (_: Exception) {}
            try { txtMac.visibility = View.VISIBLE } catch (_: Exception) {}
            try { txtMacStatus.visibility = View.GONE } catch (_: Exception) {}
            applyWideLoginCompactControls(screenHeightDp, compactHeight)
            rootContent.requestLayout()
            mainCardsRow.requestLayout()
        } catch (_: Exception) {}
    }

    /**
     * Three tiers by height: under 540 dp is short, under 620 dp (compactHeight) compact, anything
     * else normal. A 600 dp tall screen is compact, so input boxes become 41 dp and buttons 43 dp.
     */
    private fun applyWideLoginCompactControls(heightDp: Int, compactHeight: Boolean) {
        try {
            val compact = heightDp < 540
            fun resizeHeight(viewId: Int, normalDp: Int, compactDp: Int, shortDp: Int) {
                val view = findViewById<View>(viewId) ?: return
                val params = view.layoutParams ?: return
                params.height = dpLogin(if (compact) shortDp else if (compactHeight) compactDp else normalDp)
                view.layoutParams = params
            }
            resizeHeight(R.id.inputUsuarioBox, 46, 41, 38)
            resizeHeight(R.id.inputSenhaBox, 46, 41, 38)
            resizeHeight(R.id.inputActivationCode, 46, 41, 38)
            resizeHeight(R.id.btnLogin, 48, 43, 40)
            resizeHeight(R.id.btnTestarGratis, 48, 43, 40)
            resizeHeight(R.id.btnLoginMac, 46, 41, 38)
            resizeHeight(R.id.txtMac, 38, 34, 32)
            // Without a unit, setTextSize takes sp; each size steps down one tier for compact and
            // short heights.
            inputUser.setTextSize(if (compact) 12.5f else if (compactHeight) 13.5f else 14.5f)
            // textSize is in pixels, so it is applied as pixels
            inputPass.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputUser.textSize)
            btnLogin.setTextSize(if (compact) 13.0f else if (compactHeight) 14.0f else 15.0f)
            btnTestarGratis.setTextSize(if (compact) 11.5f else if (compactHeight) 12.5f else 13.5f)
            findViewById<Button>(R.id.btnLoginMac)?.setTextSize(if (compact) 12.0f else if (compactHeight) 13.0f else 14.5f)
            txtMac.setTextSize(if (compact) 11.5f else if (compactHeight) 12.5f else 13.5f)
            textStatus.setTextSize(if (compact) 9.5f else if (compactHeight) 10.5f else 11.5f)
            txtLoginTitle.setTextSize(if (compact) 17.5f else if (compactHeight) 19f else 22f)
            inputActivationCode.setTextSize(if (compact) 12.5f else if (compactHeight) 13.5f else 14f)
            findViewById<TextView>(R.id.txtLoginDivider)?.let { divider ->
                divider.setTextSize(if (compact) 10.5f else if (compactHeight) 11.5f else 13f)
                (divider.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    val side = dpLogin(if (compact) 13 else if (compactHeight) 17 else 22)
                    params.marginStart = side
                    params.marginEnd = side
                    divider.layoutParams = params
                }
            }
            findViewById<TextView>(R.id.txtLoginSubtitle)?.let { subtitle ->
                subtitle.setTextSize(if (compact) 10.5f else if (compactHeight) 11.5f else 13f)
                (subtitle.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    params.topMargin = dpLogin(if (compact) 5 else if (compactHeight) 7 else 10)
                    params.bottomMargin = dpLogin(if (compact) 9 else if (compactHeight) 12 else 16)
                    subtitle.layoutParams = params
                }
            }
            applyWideLoginCompactControlsCompactMargins(this, R.id.inputUsuarioBox, bottomDp = if (compact) 6 else if (compactHeight) 8 else 10)
            applyWideLoginCompactControlsCompactMargins(this, R.id.inputSenhaBox, bottomDp = if (compact) 8 else if (compactHeight) 10 else 14)
            applyWideLoginCompactControlsCompactMargins(this, R.id.loginActionRow, bottomDp = if (compact) 6 else if (compactHeight) 9 else 12)
            applyWideLoginCompactControlsCompactMargins(this, R.id.loginDividerRow, bottomDp = if (compact) 7 else if (compactHeight) 10 else 14)
            applyWideLoginCompactControlsCompactMargins(this, R.id.btnLoginMac, bottomDp = if (compact) 9 else if (compactHeight) 13 else 18)
            applyWideLoginCompactControlsCompactMargins(this, R.id.textStatus, topDp = if (compact) 5 else if (compactHeight) 7 else 9)
        } catch (_: Exception) {}
    }

    /**
     * Views without margin layout params are skipped; only the margins that were passed in are
     * changed.
     */
    private fun applyWideLoginCompactControlsCompactMargins(
        activity: LoginActivity,
        viewId: Int,
        topDp: Int? = null,
        bottomDp: Int? = null
    ) {
        val view = activity.findViewById<View>(viewId) ?: return
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        topDp?.let { params.topMargin = activity.dpLogin(it) }
        bottomDp?.let { params.bottomMargin = activity.dpLogin(it) }
        view.layoutParams = params
    }

    /**
     * Logo width in dp depends on screen shape; height is 36 % of width within 52..108 dp. A 400
     * dp wide screen gives 136x52 (48 raised to 52); 800x400 dp gives 136x52 through the
     * short-height rule; 960x540 landscape gives 211x75.
     */
    private fun ajustarLogoResponsiva(logo: ImageView) {
        try {
            val metrics = resources.displayMetrics
            val config = resources.configuration
            // Usa dp da janela, nao px da tela inteira.
            val widthDp = config.screenWidthDp.takeIf { it > 0 } ?: (metrics.widthPixels / metrics.density).toInt()
            val heightDp = config.screenHeightDp.takeIf { it > 0 } ?: (metrics.heightPixels / metrics.density).toInt()
            val isLandscape = widthDp > heightDp
            val logoWidthDp = when {
                widthDp <= 420 -> (widthDp * 0.34f).toInt().coerceIn(108, 145)
                heightDp <= 420 -> (widthDp * 0.17f).toInt().coerceIn(120, 205)
                isLandscape -> (widthDp * 0.22f).toInt().coerceIn(165, 290)
                else -> (widthDp * 0.42f).toInt().coerceIn(130, 230)
            }
            val logoHeightDp = (logoWidthDp * 0.36f).toInt().coerceIn(52, 108)

            logo.adjustViewBounds = true
            logo.scaleType = ImageView.ScaleType.FIT_CENTER

            val params = logo.layoutParams
            params.width = dpLogin(logoWidthDp)
            params.height = dpLogin(logoHeightDp)
            logo.layoutParams = params
            logo.requestLayout()
        } catch (_: Exception) {}
    }

    /**
     * Sizes the screen for phones and mid-size screens; outside phone UI, screens whose pixel
     * width reaches AppAccentManager.dp(1100) keep the inflated layout.
     */
    private fun aplicarLoginResponsivo(
        root: View,
        rowView: View,
        logo: ImageView
    ) {
        try {
            val loginPhoneUi = isLoginPhoneUi()
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels

            // Fora da interface de celular, telas com 1100dp ou mais mantêm o layout padrão.
            if (!loginPhoneUi && screenWidth >= AppAccentManager.dp(this, 1100)) {
                return
            }

            // compactWidth (under 720), compactHeight (under 520) and shortHeight (under 500)
            // choose tighter padding and smaller text.
            val compactWidth = screenWidth < AppAccentManager.dp(this, 720)
            val compactHeight = screenHeight < AppAccentManager.dp(this, 520)
            val shortHeight = screenHeight < AppAccentManager.dp(this, 500)

            val horizontalPadding = when {
                compactWidth -> AppAccentManager.dp(this, 14)
                else -> AppAccentManager.dp(this, 22)
            }

            val verticalPadding = when {
                compactHeight -> AppAccentManager.dp(this, 8)
                else -> AppAccentManager.dp(this, 14)
            }

            root.setPadding(
                horizontalPadding,
                verticalPadding,
                horizontalPadding,
                verticalPadding
            )

            // The logo is sized before the panel below, whose width is the smaller of the 360 or
            // 420 limit (420 from 720 up) and the screen minus both paddings, never under the 300
            // minimum.
            ajustarLogoResponsiva(logo)

            // Ajusta apenas o painel da direita.
            (rightPanel.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.width = minOf(
                    if (screenWidth < AppAccentManager.dp(this, 720)) AppAccentManager.dp(this, 360) else AppAccentManager.dp(this, 420),
                    (screenWidth - horizontalPadding * 2).coerceAtLeast(AppAccentManager.dp(this, 300))
                )
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                params.weight = 0f
                params.marginStart = 0
                params.marginEnd = 0
                rightPanel.layoutParams = params
            }

            (rowView as? LinearLayout)?.apply{
                gravity = Gravity.CENTER
                orientation = LinearLayout.HORIZONTAL
            }

            // Wide landscape text sizes win over the short-height ones.
            txtLoginTitle.setTextSize(
                if (isLoginWideLandscapeUi()) 24f else if (shortHeight) 18f else 20f
            )

            textStatus.setTextSize(
                if (shortHeight) 10.5f else 11.5f
            )

            btnLogin.setTextSize(
                if (isLoginWideLandscapeUi()) 16f else if (shortHeight) 12f else 13f
            )

            btnTestarGratis.setTextSize(
                if (isLoginWideLandscapeUi()) 14f else if (shortHeight) 12f else 13f
            )

            inputUser.setTextSize(
                if (isLoginWideLandscapeUi()) 15f else if (shortHeight) 13f else 14f
            )

            inputPass.setTextSize(
                if (isLoginWideLandscapeUi()) 15f else if (shortHeight) 13f else 14f
            )

            inputActivationCode.setTextSize(
                if (shortHeight) 13f else 14f
            )

            // Alturas menores dos controles em telas baixas.
            val reducedHeight = screenHeight < AppAccentManager.dp(this, 560)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.inputUsuarioBox, 48, 42)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.inputSenhaBox, 48, 42)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.btnLogin, 52, 46)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.btnTestarGratis, 52, 46)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.btnLoginMac, 50, 44)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.txtMac, 42, 36)

            // The card width passed to AppAccentManager.dp is screenWidthDp minus 32 within
            // 280..340, so 360 passes 328. The progress bar below uses width minus 100 within
            // 180..220, so 360 passes 220.
            findViewById<View>(R.id.loadingCard)?.let { card ->
                card.layoutParams?.let{ params ->
                    val cardWidthDp = (resources.configuration.screenWidthDp.takeIf { it > 0 } ?: 360) - 32
                    params.width = AppAccentManager.dp(this, cardWidthDp.coerceIn(280, 340))
                    card.layoutParams = params
                }
                (card as? ViewGroup)?.setPadding(
                    AppAccentManager.dp(this, if (reducedHeight) 16 else 24),
                    AppAccentManager.dp(this, if (reducedHeight) 14 else 24),
                    AppAccentManager.dp(this, if (reducedHeight) 16 else 24),
                    AppAccentManager.dp(this, if (reducedHeight) 14 else 24)
                )
            }

            loadingProgress.layoutParams?.let { params ->
                val progressWidthDp = (resources.configuration.screenWidthDp.takeIf { it > 0 } ?: 360) - 100
                params.width = AppAccentManager.dp(this, progressWidthDp.coerceIn(180, 220))
                loadingProgress.layoutParams = params
            }

            root.requestLayout()
        } catch (_: Exception) {}
    }

    /**
     * Two-tier counterpart of the resize helper in applyWideLoginCompactControls, converting
     * through AppAccentManager.dp.
     */
    private fun aplicarLoginResponsivoResizeHeight(activity: LoginActivity, compact: Boolean, viewId: Int, normalDp: Int, compactDp: Int) {
        val view = activity.findViewById<View>(viewId) ?: return
        val params = view.layoutParams ?: return
        params.height = AppAccentManager.dp(activity, if (compact) compactDp else normalDp)
        view.layoutParams = params
    }

    /**
     * Shows or hides the left QR panel and sets the right panel width, then calls
     * forceLoginFotoLayout, which overrides these sizes on wide landscape screens.
     */
    private fun aplicarLayoutQrDoPainel() {
        try {
            val row = mainCardsRow as? android.widget.LinearLayout

            val params = rightPanel.layoutParams as? android.widget.LinearLayout.LayoutParams

            val loginLeftEnabled = shouldShowLoginLeftPanel()
            leftPanel.visibility = if (loginLeftEnabled) View.VISIBLE else View.GONE

            val qrAtivo = loginLeftEnabled && qrcodeEnabledFromPanel
            try { findViewById<View>(R.id.qrSupportBox)?.visibility = if (qrAtivo) View.VISIBLE else View.GONE } catch (_: Exception) {}
            txtMacFooter2.visibility = if (qrAtivo) View.VISIBLE else View.GONE
            imgQrFooter.visibility = if (qrAtivo) View.VISIBLE else View.GONE
            // The image is cleared while the QR is hidden.
            if (!qrAtivo) {
                try { imgQrFooter.setImageDrawable(null) } catch (_: Exception) {}
            }

            if (qrAtivo) {
                // Nunca deixa o bloco ficar vazio enquanto o suporte está ativo.
                try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                try {
                    StartupImageCache.loadQr(imgQrFooter)
                    imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                } catch (_: Exception) {
                    try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                }
            }

            rightPanel.visibility = View.VISIBLE

            if (params != null) {
                val screenW = resources.displayMetrics.widthPixels
                val phoneLoginUi = isLoginPhoneUi()
                // The panel gets the smaller of the maximum and the screen width minus the
                // margins, but never less than the minimum; wide landscape always gets 440 dp and
                // a 40 dp left margin.
                val maxPanelW = if (phoneLoginUi) AppAccentManager.dp(this, 420) else AppAccentManager.dp(this, 500)
                val minPanelW = if (phoneLoginUi) AppAccentManager.dp(this, 300) else AppAccentManager.dp(this, 430)
                val marginTotal = if (phoneLoginUi) AppAccentManager.dp(this, 36) else AppAccentManager.dp(this, 110)
                val availableW = (screenW - marginTotal).coerceAtLeast(minPanelW)
                params.width = if (isLoginWideLandscapeUi()) dpLogin(440) else minOf(maxPanelW, availableW)
                params.weight = 0f
                params.marginStart = if (isLoginWideLandscapeUi()) dpLogin(40) else 0
                params.marginEnd = 0
                rightPanel.layoutParams = params
            }

            row?.gravity = Gravity.CENTER_VERTICAL
            mainCardsRow.requestLayout()
            forceLoginFotoLayout()
        } catch (_: Exception) {
        }
    }

    /**
     * Schedules the first MAC lookup 180 ms later, once per activity; it is skipped if a login
     * started or Home entry began in the meantime.
     */
    private fun iniciarSincronizacaoAutoritativaInicial() {
        if (initialPanelLookupStarted || jaEntrouHome || isFinishing || isDestroyed) return

        initialPanelLookupStarted = true

        rootContent.postDelayed({
            if (jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return@postDelayed

            consultarMacNoPainel(iniciadoPeloUsuario = false)
        }, 180)
    }

    /**
     * Rewrites a MacPanelSync result into the same JSON shape as the HTTP lookup, so
     * processarRespostaMacLookup handles both alike. The raw panel JSON is copied first and then
     * overwritten with the normalized fields.
     */
    private fun normalizarLookupDoPainel(result: com.vellenix.plus.MacPanelSync.LookupResult): JSONObject {
        val json = try {
            val raw = result.raw
            if (raw != null) JSONObject(raw.toString()) else JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }

        // Access counts as complete when any complete server exists or the primary DNS, user and
        // password resolve.
        val completeServers = result.servers.filter { it.isComplete() }
        val complete = completeServers.isNotEmpty() || com.vellenix.plus.XtreamEndpoint.resolve(
            result.dns,
            result.username,
            result.password
        ).isComplete

        // A blank status is derived: complete access gives "ok", a pending MAC "waiting", anything
        // else stays blank, which processarRespostaMacLookup treats as still waiting.
        val statusNormalizado = result.status.ifBlank {
            if (complete) "ok" else if (result.macPending) "waiting" else ""
        }

        json.put("status", statusNormalizado)
        json.put("mac_registered", result.macRegistered || statusNormalizado == "ok")
        json.put("mac_pending", result.macPending)
        json.put("mac_has_credentials", result.macHasCredentials || complete)
        json.put("access_ready", complete)
        json.put("force_login", result.forceLogin)
        json.put("logout", result.logout)
        json.put("reason", result.reason)
        json.put("message", result.message)
        json.put("dns", result.dns)
        json.put("username", result.username)
        json.put("password", result.password)
        json.put("vencimento", result.vencimento)
        json.put("nome_cliente", result.nome)
        json.put("whatsapp", result.whatsapp)
        json.put("revendedor_id", result.revendedorId)
        json.put("blocked", result.blocked)
        json.put("block_reason", result.blockReason)
        json.put("block_message", result.blockMessage)
        json.put("dns_list", org.json.JSONArray(result.dnsList))

        // Only complete servers are written, but server_count keeps the larger of the reported
        // count and the total number of servers received.
        if (result.servers.isNotEmpty()) {
            val serversArray = org.json.JSONArray()
            completeServers.forEach { server ->
                serversArray.put(JSONObject().apply {
                    put("key", server.key)
                    put("name", server.name)
                    put("dns", server.dns)
                    put("username", server.username)
                    put("password", server.password)
                    put("primary", server.primary)
                    put("updated_at", server.updatedAt)
                })
            }
            json.put("servers", serversArray)
            json.put("server_count", result.serverCount.coerceAtLeast(result.servers.size))
        }

        return json
    }

    /**
     * Runs at most once until autoLoginDisparado is cleared; the lookup is posted so the current
     * config callback completes first.
     */
    private fun tentarLoginAutomaticoPorMac() {
        if (currentLoginType() != "mac") return
        if (jaEntrouHome || emRequisicao || autoLoginDisparado) return

        autoLoginDisparado = true

        rootContent.post {
            consultarMacNoPainel(iniciadoPeloUsuario = false)
        }
    }

    /**
     * A second call while active does nothing. The tick resets, so the first lookup again comes on
     * the second run.
     */
    private fun iniciarPollingConfiguracaoLogin() {
        if (configPollingActive) return
        configPollingActive = true
        configPollingTick = 0
        configPollingHandler.removeCallbacks(configPollingRunnable)
        configPollingHandler.postDelayed(configPollingRunnable, configPollingIntervalMs)
    }

    /**
     * Also clears configPollingBusy, so a poll still running cannot make the first tick of a
     * restarted chain skip.
     */
    private fun cancelarPollingConfiguracaoLogin() {
        configPollingActive = false
        configPollingBusy = false
        configPollingTick = 0
        configPollingHandler.removeCallbacks(configPollingRunnable)
    }

    private fun consultarMacNoPainel(iniciadoPeloUsuario: Boolean) {
        // Only one lookup runs at a time, and none while another request is in flight: the lookup
        // takes over currentLoginAttemptId, which would drop the running login's replies.
        if (jaEntrouHome || panelLookupBusy || emRequisicao) return

        panelLookupBusy = true
        // elapsedRealtime serves as the attempt id, so every earlier attempt's callbacks see a
        // different id and drop themselves.
        val requestedAt = SystemClock.elapsedRealtime()
        currentLoginAttemptId = requestedAt

        // Ao consultar novamente, zera um polling antigo antes de aplicar a nova resposta.
        cancelarPollingLiberacaoMac()

        // A user-started lookup shows the loading overlay; a background one only updates the
        // status line and layout.
        if (iniciadoPeloUsuario) {
            setAuthUiLoading(true, "Entrando...")
        } else {
            textStatus.text = "Consultando acesso em segundo plano..."
            aplicarVisibilidadePorModo()
        }

        thread(start = true, name = "login-mac-lookup", priority = 5) {
            val erroPadrao = "Não foi possível consultar o MAC agora"
            try {
                // MacPanelSync is asked first; the raw HTTP lookup runs only when it returns null.
                val syncResult = MacPanelSync.lookupSync(applicationContext, macAtual)

                if (syncResult != null) {
                    val data = normalizarLookupDoPainel(syncResult)
                    processarRespostaMacLookup(data, requestedAt, veioDoPolling = false)
                    return@thread
                }

                client.newCall(Request.Builder().url(macLookupUrl).get().build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        finalizarTentativaComErro(erroPadrao, requestedAt)
                        return@thread
                    }

                    // A body that is not JSON becomes an empty object, which
                    // processarRespostaMacLookup treats as still waiting: it shows the waiting
                    // message and starts the waiting loop.
                    val bodyText = response.body?.string()?.trim()
                    val data = try {
                        JSONObject(bodyText.orEmpty())
                    } catch (_: Exception) {
                        JSONObject()
                    }

                    processarRespostaMacLookup(data, requestedAt, veioDoPolling = false)
                }
            } catch (e: Exception) {
                val msg = if (isConnectionError(e)) "Erro de conexão. Verifique sua internet" else erroPadrao
                finalizarTentativaComErro(msg, requestedAt)
            } finally {
                // Cleared on every exit, including the early returns above.
                panelLookupBusy = false
            }
        }
    }

    /**
     * Called on worker threads; every UI change is posted and dropped when attemptId is no longer
     * current. Returns true while the waiting loop should go on (still waiting, trial starting, or
     * credentials incomplete) and false when the attempt ended in an error, block, expiry or a
     * started login.
     */
    fun processarRespostaMacLookup(json: JSONObject, attemptId: Long, veioDoPolling: Boolean): Boolean {
        val status = json.optString("status").trim().lowercase(Locale.US)
        val mensagem = json.optString("message").trim().ifBlank { json.optString("mensagem").trim() }.ifBlank { json.optString("error").trim() }

        // "claimed"/"completed" só contam como sucesso quando o painel marca access_ready.
        val accessReady = json.optBoolean("access_ready", false)
        // "claimed" or "completed" without access_ready is not a success and is handled as still
        // waiting.
        val temStatusSucesso = status in setOf("ok", "success") ||
            (status in setOf("claimed", "completed") && accessReady)

        // Example for the waiting test below: an empty response has blank status, no pending flag
        // and no credentials, so it is treated as waiting; "invalid" and "expired" without
        // credentials are not, and fall through to their own handling.
        val macExibidoComoPendente = json.optBoolean("mac_pending", status == "waiting")
        val temCredenciais = json.optBoolean("mac_has_credentials", accessReady)
        macRegisteredOnPanel = json.optBoolean("mac_registered", status in setOf("waiting", "ok", "success"))
        macHasCredentialsOnPanel = temCredenciais

        // Ainda sem credenciais no painel: tenta o teste automático ou fica aguardando a liberação.
        if (!temStatusSucesso && (status == "waiting" || macExibidoComoPendente || (!temCredenciais && status !in setOf("invalid", "expired")))) {
            // A panel that allows it starts the automatic trial instead of waiting, once per
            // screen and never during a trial countdown.
            if (json.optBoolean("can_auto_trial", false) && !autoTrialDisparado && !trialActivationCountdownActive) {
                runOnUiThread {
                    if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
                    autoTrialDisparado = true
                    textStatus.text = "Gerando teste automático..."
                    abrirBridgeTesteAutomaticoMac()
                }
                return true
            }

            runOnUiThread {
                if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
                emRequisicao = false
                esconderLoading()
                textStatus.text = mensagem.ifBlank {
                    if (macRegisteredOnPanel) "Aguardando DNS, usuário e senha no painel." else "MAC enviado ao painel. Aguarde ativação."
                }
                txtMacStatus.text = ""
                // From the waiting loop the layout is left alone and no second loop is started,
                // since the caller is that loop.
                if (!veioDoPolling) aplicarVisibilidadePorModo()
                if (!veioDoPolling) iniciarPollingLiberacaoMac(attemptId)
            }
            return true
        }

        // From here the waiting loop is stopped, so the return value no longer keeps it running;
        // only a non-polling call with incomplete credentials below starts a new loop.
        cancelarPollingLiberacaoMac()

        val blockReason = json.optString("block_reason").trim().lowercase(Locale.US)
        val bloqueado = json.optBoolean("blocked", false) || status in setOf("blocked", "device_blocked", "disabled", "banned")
        val vencido = status == "expired" || blockReason == "expired"

        // An expired account switches to normal mode so the user can type other credentials, and
        // stops both pollers so the panel does not re-enter the same account.
        if (vencido) {
            runOnUiThread {
                if (attemptId != currentLoginAttemptId || isFinishing || isDestroyed) return@runOnUiThread
                // Volta ao modo normal para o usuário digitar outro login/senha.
                suppressPanelAutoLoginForExpiredSession = true
                cancelarPollingLiberacaoMac()
                cancelarPollingConfiguracaoLogin()
                autoLoginDisparado = false
                setAuthUiLoading(false, mensagem.ifBlank { "Conta vencida. Digite outro usuário e senha para continuar." })
                try {
                    selectMode("normal")
                    inputUser.requestFocus()
                    inputUser.setSelection(inputUser.text?.length ?: 0)
                } catch (_: Exception) {
                }
            }
            return false
        }

        // A blocked device, or a block reason of tv_blocked or inactive, is handed to
        // MacPanelSync.forcarBloqueio together with the panel JSON.
        if (bloqueado || blockReason in setOf("tv_blocked", "inactive")) {
            runOnUiThread { if (attemptId == currentLoginAttemptId && !isFinishing && !isDestroyed) MacPanelSync.forcarBloqueio(this, mensagem.ifBlank { "Acesso bloqueado pelo painel." }, json) }
            return false
        }

        // Denied credentials end the attempt with the panel message or a default one.
        if (status in setOf("denied", "unauthorized", "forbidden", "invalid")) {
            finalizarTentativaComErro(mensagem.ifBlank { "Usuário, senha ou DNS inválidos." }, attemptId)
            return false
        }

        // Any other status that is neither waiting nor success is treated as not yet activated.
        if (!temStatusSucesso) {
            finalizarTentativaComErro(mensagem.ifBlank { "MAC enviado ao painel. Aguarde ativação." }, attemptId)
            return false
        }

        // Success: the server list is remembered, then the DNS list and credentials are normalized
        // the same way as for config responses.
        sincronizarServidoresDaResposta(json)
        val cred = montarCredenciaisPainel(json)
        val dnsList = ArrayList<String>()
        val listaDns = cred.optJSONArray("dns_list") ?: JSONArray()
        for (i in 0 until listaDns.length()) {
            val dns = XtreamEndpoint.normalizeBase(listaDns.optString(i))
            if (dns.isNotBlank() && dns !in dnsList) dnsList.add(dns)
        }
        val dnsPrincipal = XtreamEndpoint.normalizeBase(cred.optString("dns"))
        val usuario = cred.optString("username").trim()
        val senha = cred.optString("password").trim()

        // A success without DNS, user and password keeps the screen waiting; only a call that did
        // not come from the waiting loop starts a new loop.
        if (dnsPrincipal.isBlank() || usuario.isBlank() || senha.isBlank()) {
            runOnUiThread {
                if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
                emRequisicao = false
                esconderLoading()
                textStatus.text = "Aguardando DNS, usuário e senha no painel."
                if (!veioDoPolling) {
                    iniciarPollingLiberacaoMac(attemptId)
                }
            }
            return true
        }

        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            textStatus.text = "Credenciais validadas. Entrando..."
            mostrarLoading("Preparando catálogo...")
            aplicarBrandingDaResposta(json, cred.optInt("revendedor_id", 0))
            // Libera emRequisicao antes de chamar executarLogin().
            emRequisicao = false
            // executarLogin checks the panel credentials again against the auth endpoint, using
            // the panel DNS list.
            executarLogin("normal", usuario, senha, null, dnsList, dnsPrincipal, cred.optString("nome"), cred.optString("whatsapp"), cred.optString("vencimento"), cred.optInt("revendedor_id", 0))
        }
        // false: the attempt now belongs to executarLogin, so the waiting loop must stop.
        return false
    }

    /**
     * A typed login cancels any pending trial retry, stops panel auto-login for this screen and
     * stops config polling, which stays off until onResume or recoverLoginUi starts it again, even
     * if executarLogin then rejects an empty field.
     */
    private fun executarLoginNormal() {
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
        suppressPanelAutoLoginForExpiredSession = true
        autoLoginDisparado = false
        cancelarPollingConfiguracaoLogin()
        val user = inputUser.text.toString().trim()
        val pass = inputPass.text.toString().trim()
        executarLogin("normal", user, pass, null, null, null, null, null, null)
    }
    private fun executarLoginMac() {
        consultarMacNoPainel(iniciadoPeloUsuario = true)
    }

    /**
     * One dialog with two ways to tie the device to a reseller: typing a reseller code, or showing
     * a 4-character pairing code that the reseller enters in the panel, checked every 3 seconds.
     * All state lives in locals captured by the listeners, and completed stops both.
     */
    private fun abrirCodigoRevendedor() {
        val context: Context = this
        // The MAC comes from macAtual or DeviceIdentity and is normalized; macAtual is rewritten
        // with it, so later requests send the same form.
        val macInformado = macAtual?.takeIf { it.isNotBlank() } ?: DeviceIdentity.normalizedMac(context)
        val mac = DeviceIdentity.normalizeMac(macInformado)
        if (mac.isBlank()) {
            textStatus.text = "Não foi possível identificar o MAC"
            return
        }
        macAtual = mac.lowercase(Locale.US)

        val content = layoutInflater.inflate(R.layout.dialog_reseller_code, null)
        val txtLinked = content.findViewById<TextView>(R.id.txtResellerLinked)
        val input = content.findViewById<EditText>(R.id.inputResellerCode)
        val btnLink = content.findViewById<Button>(R.id.btnLinkResellerCode)
        val txtStatus = content.findViewById<TextView>(R.id.txtResellerCodeStatus)
        val txtCodigoPareamento = content.findViewById<TextView>(R.id.txtPairingCode)
        val txtEstadoPareamento = content.findViewById<TextView>(R.id.txtPairingState)
        val btnClose = content.findViewById<Button>(R.id.btnCloseResellerDialog)

        styleDialogInput(input)
        styleButton(btnLink)
        styleButton(btnClose)

        val codigoSalvo = ResellerCodeManager.savedCode(context)
        val nomeRevendedor = ResellerCodeManager.savedName(context)
        if (codigoSalvo.isNotBlank()) {
            input.setText(codigoSalvo)
            txtLinked.text = if (nomeRevendedor.isNotBlank()) {
                "Vinculado a $nomeRevendedor · código $codigoSalvo"
            } else {
                "Código salvo: $codigoSalvo"
            }
            txtLinked.visibility = View.VISIBLE
        }

        val dialog = AlertDialog.Builder(context)
            .setView(content)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        // Screen width minus 32 dp, at most 460 dp.
        val width = (resources.displayMetrics.widthPixels - dpLogin(32)).coerceAtMost(dpLogin(460))
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        var codigoEmitido = ""
        var completed = false
        var checking = false
        var loading = false
        val handler = Handler(Looper.getMainLooper())
        // Declared before the click listener that removes it; the listener can only run after this
        // method has assigned poll further down.
        lateinit var poll: Runnable

        btnLink.setOnClickListener {
            // Ignored while a link request runs or once the flow completed. Codes shorter than 4
            // characters are rejected before any request.
            if (loading || completed) return@setOnClickListener
            val code = ResellerCodeManager.normalize(input.text?.toString())
            if (code.isBlank()) {
                txtStatus.setTextColor(UiSettings.textSecondary(context))
                txtStatus.text = "Digite o código do revendedor."
                return@setOnClickListener
            }
            if (code.length < 4) {
                txtStatus.setTextColor(UiSettings.warning(context))
                txtStatus.text = "Digite o código completo para vincular."
                return@setOnClickListener
            }

            loading = true
            btnLink.isEnabled = false
            input.isEnabled = false
            input.hint = "Verificando..."
            input.setText(code)
            txtStatus.setTextColor(UiSettings.textSecondary(context))
            txtStatus.text = "Verificando código..."

            thread(name = "reseller-link") {
                // Counts as linked only when the call succeeded and the panel reports the link.
                val ok = ResellerCodeManager.link(applicationContext, mac, code, panelDeviceType()).let { it.ok && it.linked }
                val name = ResellerCodeManager.savedName(applicationContext)
                runOnUiThread {
                    // Runs on the UI thread; a result that arrives after the dialog closed or the
                    // flow completed is dropped.
                    loading = false
                    if (completed || isFinishing || isDestroyed || !dialog.isShowing) return@runOnUiThread
                    input.isEnabled = true
                    input.hint = "Ex: 1234"
                    btnLink.isEnabled = true
                    if (ok) {
                        completed = true
                        // A successful link stops the pairing-code checks and closes the dialog
                        // 1.1 s later.
                        handler.removeCallbacks(poll)
                        txtLinked.text = if (name.isNotBlank()) {
                            "Vinculado a $name · código $code"
                        } else {
                            "Código $code vinculado com sucesso."
                        }
                        txtLinked.visibility = View.VISIBLE
                        txtStatus.setTextColor(UiSettings.success(context))
                        txtStatus.text = "Vinculado com sucesso!"
                        Toast.makeText(
                            context,
                            if (name.isNotBlank()) "Vinculado a $name" else "Código vinculado com sucesso.",
                            Toast.LENGTH_LONG
                        ).show()
                        handler.postDelayed({
                            if (!isFinishing && !isDestroyed && dialog.isShowing) dialog.dismiss()
                        }, 1100)
                    } else {
                        txtStatus.setTextColor(UiSettings.danger(context))
                        txtStatus.text = "Não foi possível vincular. Verifique o código e a conexão."
                    }
                }
            }
        }

        // Agenda a próxima consulta do código de pareamento enquanto o diálogo estiver aberto.
        fun scheduleNext(delayMs: Long = 3000L) {
            // No further check once completed, without an issued code, or after the dialog closed.
            if (completed || codigoEmitido.isBlank() || !dialog.isShowing || isFinishing || isDestroyed) return
            handler.postDelayed(poll, delayMs)
        }

        poll = object : Runnable {
            override fun run() {
                // checking keeps a slow check from overlapping the next scheduled one.
                if (completed || checking || codigoEmitido.isBlank() || isFinishing || isDestroyed || !dialog.isShowing) return
                checking = true
                val code = codigoEmitido
                thread(name = "pairing-check") {
                    val status = ResellerPairingManager.check(applicationContext, code)
                    runOnUiThread {
                        checking = false
                        if (completed || isFinishing || isDestroyed || !dialog.isShowing) return@runOnUiThread
                        // paired true, or status "claimed" or "completed", finishes the flow and
                        // saves the reseller data from the pairing.
                        if (status != null && (status.paired == true || status.status in setOf("claimed", "completed"))) {
                            completed = true
                            ResellerCodeManager.saveFromPairing(applicationContext, code, status)
                            txtEstadoPareamento.setTextColor(UiSettings.success(context))
                            txtEstadoPareamento.text = "MAC associado. Este código é válido apenas para este aparelho."
                            Toast.makeText(context, "MAC associado ao painel.", Toast.LENGTH_LONG).show()
                            handler.postDelayed({
                                if (!isFinishing && !isDestroyed && dialog.isShowing) dialog.dismiss()
                            }, 1500)
                            return@runOnUiThread
                        }
                        // An expired code or an error status stops the checks; a new code needs
                        // the dialog to be opened again.
                        val expirou = status?.expired == true || status?.status in setOf("expired", "error")
                        if (expirou) {
                            txtCodigoPareamento.text = "----"
                            txtEstadoPareamento.setTextColor(UiSettings.warning(context))
                            txtEstadoPareamento.text = "Código expirado. Feche e abra novamente para gerar outro."
                            return@runOnUiThread
                        }
                        txtEstadoPareamento.setTextColor(UiSettings.textSecondary(context))
                        txtEstadoPareamento.text = "Aguardando o revendedor digitar este código no painel..."
                        scheduleNext()
                    }
                }
            }
        }

        thread(name = "pairing-create") {
            val code = ResellerPairingManager.create(applicationContext, mac)
            runOnUiThread {
                if (completed || !dialog.isShowing || isFinishing || isDestroyed) return@runOnUiThread
                // Checks start 1.5 s after a code arrives, and only for status "ok" with exactly 4
                // characters. A null result or null message shows the no-connection text; a blank
                // message gets the generic one.
                if (code?.status == "ok" && code.code.length == 4) {
                    codigoEmitido = code.code
                    txtCodigoPareamento.text = codigoEmitido
                    txtEstadoPareamento.text = "Aguardando o revendedor digitar este código no painel..."
                    handler.postDelayed(poll, 1500)
                } else {
                    txtCodigoPareamento.text = "----"
                    txtEstadoPareamento.text = code?.message?.ifBlank { "Não foi possível gerar o código deste aparelho." }
                        ?: "Sem conexão com o painel para gerar o código."
                }
            }
        }

        btnClose.setOnClickListener {
            // completed also makes any check still in flight drop its result instead of touching
            // the closed dialog.
            completed = true
            handler.removeCallbacks(poll)
            dialog.dismiss()
        }

        // Any dismissal, including back or an outside tap, removes the queued check; checks
        // already running see the dialog closed and stop.
        dialog.setOnDismissListener {
            handler.removeCallbacks(poll)
        }

        input.requestFocus()
    }

    // Runnable de verificação do diálogo do revendedor; falha se ainda não foi atribuído.
    private fun pollRunnable(poll: Ref.ObjectRef<Runnable?>): Runnable =
        poll.element ?: throw UninitializedPropertyAccessException("lateinit property poll has not been initialized")

    // Reagenda a verificação automática enquanto houver código e o diálogo estiver aberto.
    private fun scheduleResellerPoll(
        finalizado: Ref.BooleanRef,
        codigo: Ref.ObjectRef<String>,
        dialog: AlertDialog,
        handler: Handler,
        poll: Ref.ObjectRef<Runnable?>,
        intervalMs: Long
    ) {
        // Same rule as scheduleNext in abrirCodigoRevendedor with the state held in Ref objects;
        // pollRunnable throws if the runnable was never set.
        if (!finalizado.element && codigo.element.isNotBlank() && dialog.isShowing && !isFinishing && !isDestroyed) {
            handler.postDelayed(pollRunnable(poll), intervalMs)
        }
    }

    /**
     * Ref-based confirm handler: rejects codes shorter than 4 characters, then marks the request
     * as sending and disables the button. It never clears enviando or re-enables the button;
     * vincularCodigo, run on a new thread, is left to do that.
     */
    internal fun onResellerConfirmClick(
        enviando: Ref.BooleanRef,
        inputCodigo: EditText,
        texto: TextView,
        btnConfirmar: Button,
        vincularCodigo: (String) -> Unit
    ) {
        if (enviando.element) return
        val codigo = ResellerCodeManager.normalize(inputCodigo.text?.toString())
        if (codigo.length < 4) {
            texto.text = "Digite o código que o revendedor te passou."
            inputCodigo.requestFocus()
            return
        }
        enviando.element = true
        btnConfirmar.isEnabled = false
        texto.text = "Verificando código..."
        thread(name = "reseller-code-link") {
            vincularCodigo(codigo)
        }
    }

    /**
     * Marks the flow finished once, stops the queued check and cancels an issued code on a
     * background thread; poll must already be assigned, because pollRunnable throws otherwise.
     * Focus returns to the login button after the dismissal.
     */
    private fun onResellerCancelClick(
        finalizado: Ref.BooleanRef,
        handler: Handler,
        poll: Ref.ObjectRef<Runnable?>,
        codigo: Ref.ObjectRef<String>,
        dialog: AlertDialog,
        cancelarPareamento: (String) -> Unit
    ) {
        if (!finalizado.element) {
            finalizado.element = true
            handler.removeCallbacks(pollRunnable(poll))
            val codigoAtual = codigo.element
            if (codigoAtual.isNotBlank()) {
                thread(name = "pairing-cancel") {
                    cancelarPareamento(codigoAtual)
                }
            }
        }
        dialog.dismiss()
        btnLogin.post { focusLogin() }
    }

    /**
     * Removes the queued check; like the cancel handler it requires poll to be set.
     */
    private fun onResellerDialogDismiss(handler: Handler, poll: Ref.ObjectRef<Runnable?>) {
        handler.removeCallbacks(pollRunnable(poll))
    }

    private fun executarLoginPorCodigo() {
        val codigo = inputActivationCode.text?.toString()?.trim().orEmpty()

        // Only the length is checked, so any 4 characters pass here; the panel decides whether the
        // code is valid.
        if (codigo.length != 4) {
            textStatus.text = "Digite o código de 4 dígitos"
            inputActivationCode.requestFocus()
            return
        }

        executarLogin("activation_code", null, null, codigo, null, null, null, null, null)
    }

    /**
     * Resets the flags a previous session left behind. Setting currentLoginAttemptId to 0 makes
     * every outstanding callback drop its result, because real ids are elapsedRealtime readings.
     */
    private fun atualizarTelaLoginAposLogout() {
        try {
            jaEntrouHome = false
            emRequisicao = false
            autoLoginDisparado = false
            autoTrialDisparado = false
            currentLoginAttemptId = 0L

            inputUser.setText("")
            inputPass.setText("")
            inputActivationCode.setText("")
            inputUser.error = null
            inputPass.error = null
            esconderLoading()
            setAuthUiReady()
            safeReapplyPalette()
            refreshPaletteSoon()
            btnLogin.post { focusLogin() }
        } catch (_: Exception) {
        }
    }

    /**
     * At most one restyle is queued; the flag clears when it runs.
     */
    private fun refreshPaletteSoon() {
        if (paletteRefreshPosted) return
        val root = rootContent ?: return
        paletteRefreshPosted = true
        root.post {
            paletteRefreshPosted = false
            safeReapplyPalette()
        }
    }

    private fun safeReapplyPalette() {
        if (isFinishing) return
        try {
            applyLoginPalette()
        } catch (_: Exception) {
        }
    }

    /**
     * Idle counterpart of setAuthUiLoading without touching the overlay: clears emRequisicao,
     * enables inputs, applies the panel test-button rules and restyles.
     */
    private fun setAuthUiReady() {
        emRequisicao = false
        btnLogin.isEnabled = true
        aplicarVisibilidadeBotaoTeste(false)
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        inputActivationCode.isEnabled = true
        applyLoginPalette()
    }

    /**
     * Restyles panels, inputs and buttons; it needs to run after enabled states change, because
     * styleButton reads alpha from isEnabled.
     */
    private fun applyLoginPalette() {
        stylePanel(leftPanel)
        stylePanel(rightPanel)
        styleInput(inputUser)
        styleInput(inputPass)
        styleInput(inputActivationCode)
        styleButton(btnLogin)
        styleButton(btnTestarGratis)
        textStatus.setTextColor(Color.parseColor("#FFE5E8"))
        txtMacStatus.setTextColor(Color.parseColor("#E6FFFFFF"))
        loginPaletteApplied = true
    }

    /**
     * The two login panels get no background at all; any other view passed in gets a rounded
     * translucent card.
     */
    private fun stylePanel(panel: View?) {
        panel ?: return
        // Os painéis da tela de login ficam sem fundo próprio.
        if (panel.id == R.id.leftPanel || panel.id == R.id.rightPanel) {
            panel.background = null
            panel.alpha = 1f
            return
        }
        panel.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppAccentManager.dp(this@LoginActivity, 30).toFloat()
            setColor(Color.parseColor("#22110612"))
            setStroke(0, Color.TRANSPARENT)
        }
        panel.alpha = 1f
    }

    /**
     * The border is drawn on the input's parent container, and focus swaps it between accent and
     * focus color. setOnFocusChangeListener replaces any earlier focus listener on the input.
     */
    private fun styleInput(input: EditText?) {
        input ?: return
        val inputDp = AppAccentManager.dp(this, 13)
        val container = input.parent as? View
        val accentInput = AppAccentManager.getAccentColor(this)
        val focusInput = AppAccentManager.getFocusColor(this)

        fun applyInputStyle(hasFocus: Boolean) {
            container?.background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.parseColor("#30110514"),
                    Color.parseColor("#1E0B0711")
                )
            ).apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = inputDp.toFloat()
                setStroke(
                    AppAccentManager.dp(this@LoginActivity, if (hasFocus) 2 else 1),
                    if (hasFocus) focusInput else accentInput
                )
            }
        }

        input.background = null
        input.setTextColor(Color.WHITE)
        input.setHintTextColor(Color.parseColor("#D9AEB4"))
        input.alpha = 1f
        applyInputStyle(input.hasFocus())
        input.setOnFocusChangeListener { _, hasFocus -> applyInputStyle(hasFocus) }
    }

    /**
     * Dialog inputs carry their own background instead of a container border; focus lightens the
     * fill and thickens the stroke.
     */
    private fun styleDialogInput(input: EditText?) {
        input ?: return
        val accentInput = AppAccentManager.getAccentColor(this)
        val focusInput = AppAccentManager.getFocusColor(this)
        fun applyDialogInputStyle(hasFocus: Boolean) {
            input.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpLogin(12).toFloat()
                setColor(Color.parseColor(if (hasFocus) "#FF181818" else "#FF101010"))
                setStroke(dpLogin(if (hasFocus) 2 else 1), if (hasFocus) focusInput else accentInput)
            }
        }

        input.setTextColor(Color.WHITE)
        input.setHintTextColor(Color.parseColor("#CC9DA4"))
        applyDialogInputStyle(input.hasFocus())
        input.setOnFocusChangeListener { _, hasFocus -> applyDialogInputStyle(hasFocus) }
    }

    /**
     * btnLogin gets a solid accent fill, other buttons a dark gradient with an accent border.
     * Alpha is read from isEnabled only when styling runs, so a later enable or disable shows at
     * the next focus change or styleButton call.
     */
    private fun styleButton(button: Button?) {
        button ?: return
        val btnDp = AppAccentManager.dp(this, 13)
        val accentBtn = AppAccentManager.getAccentColor(this)
        val focusBtn = AppAccentManager.getFocusColor(this)

        fun applyButtonStyle(hasFocus: Boolean) {
            button.background = if (button.id == R.id.btnLogin) {
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = btnDp.toFloat()
                    setColor(accentBtn)
                    setStroke(AppAccentManager.dp(this@LoginActivity, if (hasFocus) 2 else 1), if (hasFocus) focusBtn else accentBtn)
                }
            } else {
                GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(
                        Color.parseColor("#16101010"),
                        Color.parseColor("#120A0A0A")
                    )
                ).apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = btnDp.toFloat()
                    setStroke(AppAccentManager.dp(this@LoginActivity, if (hasFocus) 2 else 1), if (hasFocus) focusBtn else accentBtn)
                }
            }
            button.setTextColor(Color.WHITE)
            button.alpha = if (button.isEnabled) 1f else 0.6f
            button.isClickable = true
            button.scaleX = 1f
            button.scaleY = 1f
        }

        applyButtonStyle(button.hasFocus())
        button.setOnFocusChangeListener { _, hasFocus -> applyButtonStyle(hasFocus) }
    }

    /**
     * Polling restarts only when onCreate built the views and Home entry has not begun; focus
     * returns to login only when no view holds it and nothing is loading.
     */
    override fun onResume() {
        super.onResume()
        manterTelaCheiaCelular()

        if (!loginPaletteApplied) {
            refreshPaletteSoon()
        }

        if (::btnLogin.isInitialized && !jaEntrouHome) {
            iniciarPollingConfiguracaoLogin()
        }
        refreshLoginUiAfterResume()
        if (!emRequisicao) {
            // Só devolve o foco ao login quando nenhuma view está focada.
            if (currentFocus == null) {
                btnLogin.post { focusLogin() }
            }
        }
    }

    /**
     * Stops config polling while hidden; the background MAC waiting loop is not stopped here.
     */
    override fun onPause() {
        cancelarPollingConfiguracaoLogin()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) manterTelaCheiaCelular()
    }

    /**
     * Stops every handler-based timer. Worker threads are not interrupted; their UI callbacks
     * check isDestroyed and drop themselves.
     */
    override fun onDestroy() {
        cancelarSincronizacaoLoginTeste()
        cancelarPollingLiberacaoMac()
        cancelarPollingConfiguracaoLogin()
        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }
        loginLoadingTicker = null
        resetLoginRecoveryWatchdog()
        super.onDestroy()
    }

    /**
     * Callable from any thread because the work is posted. The current progress is kept, not
     * reset, and the watchdog is armed every time.
     */
    private fun mostrarLoading(msg: String) {
        runOnUiThread {
            try {
                rootContent.visibility = View.VISIBLE
                mainCardsRow.visibility = View.VISIBLE
                try { txtVersao.visibility = View.VISIBLE } catch (_: Exception) {}
                loadingOverlay.visibility = View.VISIBLE
                loadingOverlay.bringToFront()

                // A blank message, as sent by atualizarModalLoginStage when it reopens the
                // overlay, shows the default text.
                loadingText.text = if (msg.isBlank()) "Preparando catálogo..." else msg
                loadingProgress.max = 100
                if (loadingProgress.progress < 0) loadingProgress.progress = 0
                loadingPercent.text = "${loadingProgress.progress.coerceIn(0, 100)}%"

                // inicia watchdog da recuperação do login (evita ficar travado na tela de carregando)
                armLoginRecoveryWatchdog()

                // fallback: se o gif não carregou, usa o logo
                if (loadingGif.drawable == null) {
                    try {
                        PanelBrandingManager.loadLogo(this, loadingGif)
                    } catch (_: Exception) {
                        loadingGif.setImageResource(R.drawable.logo)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Hiding the overlay also disarms the watchdog, since nothing is loading any more.
     */
    private fun esconderLoading() {
        runOnUiThread {
            try {
                loadingOverlay.visibility = View.GONE
                rootContent.visibility = View.VISIBLE
                mainCardsRow.visibility = View.VISIBLE
                try { txtVersao.visibility = View.VISIBLE } catch (_: Exception) {}
                // tela já visível: desarma watchdog
                resetLoginRecoveryWatchdog()
            } catch (_: Exception) {}
        }
    }

    /**
     * Start and last-progress times are set only when 0, so re-arming never moves the deadline;
     * only noteLoginProgress with a new value pushes it.
     */
    private fun armLoginRecoveryWatchdog() {
        val now = SystemClock.elapsedRealtime()

        if (loginRecoveryStartedAt <= 0L) {
            loginRecoveryStartedAt = now
        }

        if (loginLastProgressAt <= 0L) {
            loginLastProgressAt = now
        }

        loginRecoveryHandler.removeCallbacks(loginRecoveryRunnable)

        // Verifica novamente em 5s.
        loginRecoveryHandler.postDelayed(loginRecoveryRunnable, 5000)
    }

    /**
     * Progress 40, 40, 40 updates the timestamp only for the first 40; the watchdog is re-armed
     * each time anyway.
     */
    private fun noteLoginProgress(progressoAtual: Int) {
        if (progressoAtual != loginLastObservedProgress) {
            loginLastObservedProgress = progressoAtual
            loginLastProgressAt = SystemClock.elapsedRealtime()
        }

        armLoginRecoveryWatchdog()
    }

    /**
     * -1 makes the next progress value count as new.
     */
    private fun resetLoginRecoveryWatchdog() {
        loginRecoveryHandler.removeCallbacks(loginRecoveryRunnable)
        loginRecoveryStartedAt = 0L
        loginLastProgressAt = 0L
        loginLastObservedProgress = -1
    }

    /**
     * Brings the form back after the watchdog fired: stops the loader ticker, clears every busy
     * flag, invalidates outstanding callbacks with attempt id 0, restores layout and config
     * polling, and 250 ms later retries the MAC lookup.
     */
    private fun recoverLoginUi(message: String) {
        if (isFinishing || isDestroyed) return

        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }
        loginLoadingTicker = null
        monitorandoDownload = false
        jaEntrouHome = false
        emRequisicao = false
        autoLoginDisparado = false
        currentLoginAttemptId = 0L
        resetLoginRecoveryWatchdog()
        esconderLoading()
        setAuthUiReady()
        textStatus.text = message
        safeReapplyPalette()
        aplicarLoginResponsivo(rootContent, mainCardsRow, findViewById(R.id.logo))
        forceLoginFotoLayout()
        iniciarPollingConfiguracaoLogin()

        // após reerguer a tela, consulta o MAC e devolve o foco ao login
        rootContent.postDelayed({
            if (!isFinishing && !isDestroyed && !emRequisicao && !jaEntrouHome) {
                consultarMacNoPainel(false)
                btnLogin.post { focusLogin() }
            }
        }, 250L)
    }

    /**
     * Re-runs the layout for a possibly changed window size. An overlay left visible with no
     * request or Home entry behind it is hidden; one that belongs to a running request only gets
     * its watchdog re-armed.
     */
    private fun refreshLoginUiAfterResume() {
        if (!::rootContent.isInitialized || this.isFinishing || this.isDestroyed) return

        try {
            aplicarLoginResponsivo(rootContent, mainCardsRow, findViewById(R.id.logo))
            ajustarLoginParaTelaPequena()
            aplicarLayoutQrDoPainel()
            forceLoginFotoLayout()
            manterMacSempreVisivel()
            safeReapplyPalette()
        } catch (_: Exception) {}

        if (loadingOverlay.visibility == View.VISIBLE) {
            if (emRequisicao || jaEntrouHome) {
                armLoginRecoveryWatchdog()
            } else {
                esconderLoading()
            }
        } else {
            if (!emRequisicao && !jaEntrouHome) {
                setAuthUiReady()
            }
        }
    }

    /**
     * The modal is built in code; the QR loads when the dialog is shown, and a loading failure
     * only changes the caption text.
     */
    private fun abrirModalSuporteQr() {
        if (isFinishing || isDestroyed) return

        val ctx = this
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(
                AppAccentManager.dp(ctx, 24), AppAccentManager.dp(ctx, 22),
                AppAccentManager.dp(ctx, 24), AppAccentManager.dp(ctx, 22)
            )
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = AppAccentManager.dp(ctx, 26).toFloat()
                setColor(Color.parseColor("#F2121212"))
                setStroke(AppAccentManager.dp(ctx, 2), Color.WHITE)
            }
        }

        val title = TextView(ctx).apply {
            text = "SUPORTE"
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            setTypeface(Typeface.DEFAULT_BOLD)
        }

        val texto = TextView(ctx).apply {
            text = "Escaneia para falar com seu revendedor"
            setTextColor(Color.parseColor("#E6FFFFFF"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, AppAccentManager.dp(ctx, 10), 0, AppAccentManager.dp(ctx, 14))
        }

        val qr = SafeImageView(ctx).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
        }

        val btnFecharQr = Button(ctx).apply {
            text = "FECHAR"
            isFocusable = true
            isFocusableInTouchMode = true
        }

        box.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        box.addView(texto, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        box.addView(qr, LinearLayout.LayoutParams(AppAccentManager.dp(ctx, 210), AppAccentManager.dp(ctx, 210)))
        box.addView(btnFecharQr, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppAccentManager.dp(ctx, 46)).apply {
            topMargin = AppAccentManager.dp(ctx, 16)
        })

        val dialog = AlertDialog.Builder(ctx)
            .setView(box)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.setOnShowListener {
            try {
                StartupImageCache.loadQr(qr)
            } catch (_: Exception) {
                texto.text = "Não foi possível carregar o QR Code agora. Verifique sua conexão e tente novamente."
            }
            styleButton(btnFecharQr)
            btnFecharQr.requestFocus()
        }

        btnFecharQr.setOnClickListener {
            dialog.dismiss()
            txtSuporteLogin.requestFocus()
        }

        dialog.show()

        // Screen width minus 48 dp, at most 420 dp, set after show() like the other dialogs here.
        val width = min(resources.displayMetrics.widthPixels - AppAccentManager.dp(ctx, 48), AppAccentManager.dp(ctx, 420))
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Collects a name, a whatsapp number and an optional reseller code before calling
     * gerarTesteGratis. Validation messages go to textStatus on the screen behind the dialog,
     * which stays open.
     */
    private fun abrirModalTesteGratis() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_teste_gratis, null)
        val inputNome = dialogView.findViewById<EditText>(R.id.inputNomeTeste)
        val inputWhatsapp = dialogView.findViewById<EditText>(R.id.inputWhatsappTeste)
        val inputCodigoRevendedor = dialogView.findViewById<EditText>(R.id.inputCodigoRevendedorTeste)
        val btnCancelar = dialogView.findViewById<Button>(R.id.btnCancelarTesteDialog)
        val btnConfirmar = dialogView.findViewById<Button>(R.id.btnConfirmarTesteDialog)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        val width = min(resources.displayMetrics.widthPixels - dpLogin(32), dpLogin(440))
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        styleDialogInput(inputNome)
        styleDialogInput(inputWhatsapp)
        styleDialogInput(inputCodigoRevendedor)
        try {
            inputCodigoRevendedor.setText(ResellerCodeManager.savedCode(this))
        } catch (_: Exception) {
        }
        try { dialogView.setBackgroundResource(R.drawable.bg_dialog_teste) } catch (_: Exception) {}
        styleButton(btnCancelar)
        styleButton(btnConfirmar)

        btnCancelar.setOnClickListener {
            dialog.dismiss()
            btnLogin.post { focusLogin() }
        }

        btnConfirmar.setOnClickListener {
            val nome = inputNome.text?.toString()?.trim().orEmpty()
            val whatsapp = inputWhatsapp.text?.toString()?.trim().orEmpty()
            // Only digits and plus signs are kept, so input made only of spaces and punctuation
            // counts as empty.
            val whatsappLimpo = sanitizarWhatsapp(whatsapp)
            
            if (nome.isBlank()) {
                textStatus.text = "Informe seu nome"
                inputNome.requestFocus()
                return@setOnClickListener
            }
            
            if (whatsappLimpo.isBlank()) {
                textStatus.text = "Informe seu WhatsApp"
                inputWhatsapp.requestFocus()
                return@setOnClickListener
            }
            
            val codigoRevendedor = ResellerCodeManager.normalize(inputCodigoRevendedor.text?.toString())
            // The reseller code may stay empty, but a non-empty one needs at least 4 characters.
            if (codigoRevendedor.isNotBlank() && codigoRevendedor.length < 4) {
                textStatus.text = "Código do revendedor incompleto"
                inputCodigoRevendedor.requestFocus()
                return@setOnClickListener
            }
            
            dialog.dismiss()
            gerarTesteGratis(nome, whatsappLimpo, resellerCode = codigoRevendedor)
        }
    }

    /**
     * Only in MAC mode. With both test flags on and no automatic trial tried yet it generates one;
     * if one was already tried it just returns; with automatic tests off it shows the waiting text
     * and falls back to a MAC login on the next frame.
     */
    @Throws(IOException::class)
    private fun gerarTesteAutomaticoPorMac() {
        if (currentLoginType() != "mac") return
        if (testEnabledFromPanel && autoMacTestEnabledFromPanel) {
            if (jaEntrouHome || autoTrialDisparado || autoTrialTentativaFinalizada || autoTrialFalhouNestaSessao) return

            autoTrialDisparado = true
            autoTrialTentativaFinalizada = true
            textStatus.text = "Ativando teste automaticamente..."
            gerarTesteGratis(nomeAutomaticoTeste(), whatsappAutomaticoTeste(), true)
            return
        }

        textStatus.text = "Aguardando liberação"
        rootContent.post { executarLoginMac() }
    }

    // Gera o nome do teste automático a partir do fim do MAC
    private fun nomeAutomaticoTeste(): String {
        // Example: macAtual "12:34:56:78:9a:bc" becomes "123456789ABC", suffix "9ABC", name
        // "Cliente MAC 9ABC"; a blank MAC gives "TV".
        val macFormatado = macAtual.replace(":", "").uppercase(Locale.US)
        val sufixo = macFormatado.takeLast(4)
        return "Cliente MAC ${if (sufixo.isBlank()) "TV" else sufixo}"
    }

    /**
     * Digits of the MAC only, last 11, left-padded with zeros: "12:34:56:78:9a:bc" keeps
     * "123456789" and becomes "00123456789".
     */
    private fun whatsappAutomaticoTeste(): String {
        val mac = macAtual.filter { it.isDigit() }
        return mac.takeLast(11).padStart(11, '0')
    }

    /**
     * Three attempts: the whole body as JSON, then the span from the first "{" to the last "}",
     * and finally an error object holding up to 220 characters of tag-stripped text and the first
     * 1000 characters of the raw body.
     */
    private fun parseTrialJson(body: String): JSONObject {
        val clean = body.trim()
        if (clean.isBlank()) {
            return JSONObject()
                .put("status", "error")
                .put("message", "Resposta vazia do servidor")
        }

        try {
            return JSONObject(clean)
        } catch (_: Exception) {
        }

        val start = clean.indexOf('{')
        val end = clean.lastIndexOf('}')
        if (start >= 0 && end > start) {
            try {
                return JSONObject(clean.substring(start, end + 1))
            } catch (_: Exception) {
            }
        }

        val noHtml = clean
            .replace(Regex("<[^>]*>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(220)

        return JSONObject()
            .put("status", "error")
            .put("message", noHtml.ifBlank { "Resposta inválida do servidor" })
            .put("raw", clean.take(1000))
    }

    /**
     * First non-blank of the message fields in this order, otherwise the fallback.
     */
    private fun trialMessage(json: JSONObject, fallback: String): String {
        return listOf(
            json.optString("message").trim(),
            json.optString("mens").trim(),
            json.optString("erro").trim(),
            json.optString("error").trim(),
            json.optString("detail").trim()
        ).firstOrNull { it.isNotBlank() } ?: fallback
    }

    /**
     * status wins when present. Otherwise result decides: true, 1, or strings such as "ok" or
     * "criado" mean success, anything else error; without result a statusCode of 400..599 means
     * error. {"result":1} gives "success", {"statusCode":503} gives "error", {} gives "".
     */
    private fun normalizeTrialStatus(json: JSONObject): String {
        val direct = json.optString("status").trim().lowercase(Locale.US)
        if (direct.isNotBlank()) return direct

        // Sem campo status: deriva do campo result ou do statusCode.
        if (json.has("result")) {
            val result = json.opt("result")
            val ok = when (result) {
                is Boolean -> result
                is Number -> result.toInt() == 1
                is String -> result.trim().lowercase(Locale.US) in setOf("true", "1", "ok", "success", "sucesso", "created", "criado")
                else -> false
            }
            return if (ok) "success" else "error"
        }

        val httpCode = json.optInt("statusCode", 0)
        if (httpCode in 400..599) return "error"
        return ""
    }

    /**
     * Needs both a non-final status (blank, error, creating or busy) and a message that mentions a
     * busy database or asks to wait; status "error" with "database is locked" qualifies, an error
     * about a wrong name does not.
     */
    private fun deveTentarTesteNovamente(json: JSONObject, status: String): Boolean {
        val msg = trialMessage(json, "").lowercase(Locale.US)
        return status in setOf("", "error", "creating", "busy") && (
            msg.contains("database_busy") ||
            msg.contains("database is locked") ||
            msg.contains("busy") ||
            msg.contains("criação") ||
            msg.contains("criacao") ||
            msg.contains("aguarde")
        )
    }

    /**
     * Manual requests are refused while another request runs; automatic ones are not blocked by
     * emRequisicao. Each call is one attempt of at most 3.
     */
    private fun gerarTesteGratis(
        nome: String,
        whatsapp: String,
        automatico: Boolean = false,
        tentativa: Int = 1,
        resellerCode: String = ""
    ) {
        if (jaEntrouHome || (emRequisicao && !automatico)) return

        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false

        val msg = if (automatico) "Ativando teste automaticamente..." else "Gerando teste gratuito..."
        textStatus.text = msg
        mostrarLoading(msg)

        // The network call runs off the UI thread; results come back through runOnUiThread and are
        // dropped if the screen closed or Home entry started.
        thread(name = "login-trial", priority = Thread.NORM_PRIORITY) {
            val result = TrialApiClient.create(
                client,
                testUrl,
                macAtual,
                panelDeviceType(),
                nome.ifBlank { nomeAutomaticoTeste() },
                whatsapp.ifBlank { whatsappAutomaticoTeste() },
                automatico,
                resellerCode
            )

            if (result.isSuccess) {
                // A trial created with a reseller code stores that code with the reseller name and
                // id the panel returned.
                if (resellerCode.isNotBlank()) {
                    ResellerCodeManager.saveCode(
                        applicationContext,
                        resellerCode,
                        result.revendaNome,
                        result.revendedorId
                    )
                }
                runOnUiThread {
                    if (!isFinishing && !isDestroyed && !jaEntrouHome) aplicarResultadoTeste(result, automatico)
                }
                return@thread
            }

            // Retryable failures try again up to 3 attempts in total, sleeping on this worker 650
            // ms before the second and 1300 ms before the third; emRequisicao is cleared so the
            // next call is accepted.
            if (tentativa < 3 && result.retryable) {
                Thread.sleep(650L * tentativa)
                runOnUiThread {
                    if (!isFinishing && !isDestroyed && !jaEntrouHome) {
                        emRequisicao = false
                        gerarTesteGratis(nome, whatsapp, automatico, tentativa + 1, resellerCode)
                    }
                }
                return@thread
            }

            runOnUiThread {
                // An automatic failure blocks further automatic trials on this screen, and the
                // status line adds that the device waits for panel release.
                if (automatico) {
                    autoTrialFalhouNestaSessao = true
                    autoTrialDisparado = true
                }
                esconderLoading()
                liberarBotoes()
                val txt = when (result.status) {
                    "denied", "forbidden" -> "Teste não autorizado para este aparelho."
                    "blocked" -> result.message.ifBlank { "Este aparelho já gerou teste grátis." }
                    "expired" -> "Teste retornou vencido. Fale com seu revendedor."
                    "disabled" -> "Teste indisponível no momento"
                    "invalid" -> "Teste gerado, mas não validou no servidor."
                    else -> result.message.ifBlank { "Não foi possível gerar o teste agora" }
                }
                textStatus.text = if (automatico) "$txt. Aguardando liberação no painel." else txt
                if (automatico) txtMacStatus.text = ""
            }
        }
    }

    /**
     * The trial must return a user and password; they are shown in the form, then an automatic
     * trial goes to the bridge activity and a manual one starts the 30-second wait on this screen.
     */
    private fun aplicarResultadoTeste(result: TrialApiClient.Result, automatico: Boolean) {
        if (isFinishing || isDestroyed || jaEntrouHome) return

        val usuario = result.username.trim()
        val senha = result.password.trim()

        cancelarSincronizacaoLoginTeste()

        if (usuario.isBlank() || senha.isBlank()) {
            esconderLoading()
            liberarBotoes()
            textStatus.text = "Teste gerado, mas o painel não devolveu usuário e senha."
            return
        }

        selectMode("normal")
        inputUser.setText(usuario)
        inputPass.setText(senha)

        try { inputUser.setSelection(inputUser.text?.length ?: 0) } catch (_: Exception) {}
        try { inputPass.setSelection(inputPass.text?.length ?: 0) } catch (_: Exception) {}
        inputUser.error = null
        inputPass.error = null

        if (automatico) {
            abrirBridgeTesteAutomaticoMac(result)
        } else {
            iniciarEsperaAtivacaoTesteNoLogin(result)
        }
    }

    /**
     * Hands the device to VxLauncherBridgeActivity and finishes this screen; both pollers stop and
     * the screen is marked busy first, so nothing here starts another login meanwhile. If the
     * start fails the flags are cleared and, when a trial result exists, the wait continues on
     * this screen.
     */
    private fun abrirBridgeTesteAutomaticoMac(result: TrialApiClient.Result? = null) {
        if (isFinishing || isDestroyed || jaEntrouHome) return
        cancelarPollingConfiguracaoLogin()
        cancelarPollingLiberacaoMac()
        trialActivationCountdownActive = true
        emRequisicao = true

        val intent = Intent(this, VxLauncherBridgeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("vx_auto_mac_trial", true)
            putExtra("vx_auto_mac_trial_mac", macAtual)

            if (result != null) {
                putExtra("vx_trial_prefill_ready", true)
                putExtra("vx_trial_user", result.username)
                putExtra("vx_trial_pass", result.password)
                putExtra("vx_trial_dns", result.dns)
                putStringArrayListExtra("vx_trial_dns_list", ArrayList(result.dnsList))
                putExtra("vx_trial_expiration", result.expiration)
            }
        }

        try {
            startActivity(intent)
            finish()
        } catch (_: Exception) {
            trialActivationCountdownActive = false
            emRequisicao = false
            if (result == null) return
            iniciarEsperaAtivacaoTesteNoLogin(result)
        }
    }

    /**
     * Disables the form and counts down trialPropagationWaitMs on the loading bar, then logs in
     * with the trial credentials and three retries.
     */
    private fun iniciarEsperaAtivacaoTesteNoLogin(result: TrialApiClient.Result) {
        cancelarSincronizacaoLoginTeste()
        cancelarPollingConfiguracaoLogin()
        cancelarPollingLiberacaoMac()

        trialActivationCountdownActive = true
        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        inputUser.isEnabled = false
        inputPass.isEnabled = false
        inputActivationCode.isEnabled = false

        val startedAt = SystemClock.elapsedRealtime()
        mostrarLoading("Teste criado. Ativando acesso...")
        loadingProgress.progress = 0
        loadingPercent.text = "30s"

        // Countdown while the trial account propagates; logs in automatically once the wait is over.
        val runnable = object : Runnable {
            override fun run() {
                if (!trialActivationCountdownActive || isFinishing || isDestroyed || jaEntrouHome) return

                val elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
                val remaining = (trialPropagationWaitMs - elapsed).coerceAtLeast(0L)
                // Seconds are rounded up, so 29 001 ms left shows 30 s and 1 ms shows 1 s;
                // progress is the elapsed share of 30 s, e.g. 15 s gives 50 %.
                val remainingSeconds = ((remaining + 999L) / 1000L).toInt()
                val progress = ((elapsed * 100L) / trialPropagationWaitMs).toInt().coerceIn(0, 100)

                loadingProgress.progress = progress
                loadingPercent.text = if (remainingSeconds > 0) "${remainingSeconds}s" else "100%"
                loadingText.text = if (remainingSeconds > 0) {
                    "Teste criado. Aguardando ativação... ${remainingSeconds}s"
                } else {
                    "Acesso pronto. Entrando automaticamente..."
                }
                textStatus.text = loadingText.text
                // Feeding the watchdog keeps a 30-second countdown from looking like a stalled
                // load.
                noteLoginProgress(progress)

                // The trial DNS goes first and duplicates are dropped by the insertion-ordered
                // set; emRequisicao is cleared so executarLogin accepts the call.
                if (remaining <= 0L) {
                    trialActivationCountdownActive = false
                    trialActivationRunnable = null
                    trialAutoLoginRetriesRemaining = 3
                    emRequisicao = false

                    val dnsList = linkedSetOf<String>()
                    result.dns.takeIf { it.isNotBlank() }?.let(dnsList::add)
                    result.dnsList.filter { it.isNotBlank() }.forEach(dnsList::add)
                    executarLogin(
                        loginType = "normal",
                        user = result.username,
                        pass = result.password,
                        activationCode = null,
                        forcedDnsList = dnsList.toList().takeIf { it.isNotEmpty() },
                        forcedDns = result.dns.takeIf { it.isNotBlank() } ?: dnsList.firstOrNull(),
                        forcedNome = null,
                        forcedWhatsapp = null,
                        forcedVencimento = result.expiration.takeIf { it.isNotBlank() },
                        forcedRevendedorId = null
                    )
                } else {
                    // Ticks every 250 ms until the wait is over.
                    trialActivationHandler.postDelayed(this, 250L)
                }
            }
        }

        trialActivationRunnable = runnable
        trialActivationHandler.post(runnable)
    }

    /**
     * Stops both the countdown and any queued retry login.
     */
    private fun cancelarSincronizacaoLoginTeste() {
        trialActivationRunnable?.let { trialActivationHandler.removeCallbacks(it) }
        trialActivationRunnable = null
        trialActivationCountdownActive = false

        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
    }

    /**
     * Single switch for busy and idle UI; when idle, only the radio of the panel's mode is
     * enabled. Loading shows the overlay with the message; idle hides it, disarms the watchdog and
     * relays out on the next frame before returning focus to login.
     */
    internal fun setAuthUiLoading(loading: Boolean, message: String? = null) {
        emRequisicao = loading
        btnLogin.isEnabled = !loading
        aplicarVisibilidadeBotaoTeste(loading)
        inputUser.isEnabled = !loading
        inputPass.isEnabled = !loading
        inputActivationCode.isEnabled = !loading

        radioNormal.isEnabled = !loading && activeLoginModeFromPanel == "normal"
        radioMac.isEnabled = !loading && activeLoginModeFromPanel == "mac"
        radioCode.isEnabled = !loading && activeLoginModeFromPanel == "activation_code"

        if (!loginPaletteApplied) {
            applyLoginPalette()
        }

        if (!message.isNullOrBlank() && textStatus.text.toString() != message) {
            textStatus.text = message
        }

        if (loading) {
            mostrarLoading(message ?: "Preparando acesso...")
        } else {
            resetLoginRecoveryWatchdog()
            esconderLoading()
            rootContent.post {
                if (!isFinishing && !isDestroyed) {
                    try {
                        aplicarLoginResponsivo(rootContent, mainCardsRow, findViewById(R.id.logo))
                        ajustarLoginParaTelaPequena()
                        rootContent.requestLayout()
                        rootContent.invalidate()
                    } catch (_: Exception) {
                    }
                    focusLogin()
                }
            }
        }
    }

    /**
     * Only flags change: the loop thread notices them at its next check, after its current sleep
     * or lookup.
     */
    private fun cancelarPollingLiberacaoMac() {
        macWaitingPollingActive = false
        macWaitingPollingAttemptId = 0L
    }

    /**
     * The loop goes on only while it owns the flags, its attempt is still the current login
     * attempt, Home entry has not begun and the screen is alive.
     */
    private fun deveContinuarPollingLiberacaoMac(attemptId: Long): Boolean {
        return macWaitingPollingActive &&
            macWaitingPollingAttemptId == attemptId &&
            currentLoginAttemptId == attemptId &&
            !jaEntrouHome &&
            !isFinishing &&
            !isDestroyed
    }

    /**
     * Used when the auth endpoint answers "waiting" in MAC mode: hides the overlay and starts the
     * waiting loop for this attempt.
     */
    private fun entrarEmModoAguardandoLiberacao(attemptId: Long) {
        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            emRequisicao = false
            esconderLoading()
            textStatus.text = "Aguardando liberação"
            txtMacStatus.text = ""
            if (!loginPaletteApplied) {
                applyLoginPalette()
            }
            iniciarPollingLiberacaoMac(attemptId)
        }
    }

    /**
     * A second call for the same attempt does nothing. A call for a new attempt takes over the
     * flags, and the old loop exits because its id no longer matches.
     */
    private fun iniciarPollingLiberacaoMac(attemptId: Long) {
        if (macWaitingPollingActive && macWaitingPollingAttemptId == attemptId) return

        macWaitingPollingActive = true
        macWaitingPollingAttemptId = attemptId

        // Background loop that keeps asking the panel until the MAC is released or the attempt changes.
        thread(name = "login-mac-poll", priority = 5) {
            try {
                while (deveContinuarPollingLiberacaoMac(attemptId)) {
                    try {
                        Thread.sleep(macWaitingPollingIntervalMs)
                    } catch (_: InterruptedException) {
                        break
                    }

                    if (!deveContinuarPollingLiberacaoMac(attemptId)) break

                    val keepPolling = executarPollingLiberacaoMac(attemptId)
                    if (!keepPolling) break
                }
            } finally {
                // Only the loop that still owns the flags clears them, so an ending old loop does
                // not stop a newer one.
                if (macWaitingPollingAttemptId == attemptId) {
                    macWaitingPollingActive = false
                }
            }
        }
    }

    /**
     * One loop step: skipped but continued while another lookup runs. HTTP errors and exceptions
     * keep the loop alive and show a retry message; otherwise processarRespostaMacLookup's result
     * decides.
     */
    private fun executarPollingLiberacaoMac(attemptId: Long): Boolean {
        if (panelLookupBusy) return true

        panelLookupBusy = true
        return try {
            val localLookup = MacPanelSync.lookupSync(applicationContext, macAtual)

            if (localLookup != null) {
                processarRespostaMacLookup(normalizarLookupDoPainel(localLookup), attemptId, true)
            } else client
                .newCall(
                    Request.Builder()
                        .url(macLookupUrl)
                        .get()
                        .build()
                )
                .execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            if (attemptId == currentLoginAttemptId && !jaEntrouHome && !isFinishing && !isDestroyed) {
                                textStatus.text = "Erro de conexão. Tentando novamente..."
                            }
                        }
                        return@use true
                    }

                    val body = response.body?.string()?.trim().orEmpty()
                    val json = try {
                        JSONObject(body)
                    } catch (_: Exception) {
                        JSONObject()
                    }

                    processarRespostaMacLookup(
                        json = json,
                        attemptId = attemptId,
                        veioDoPolling = true
                    )
                }
        } catch (e: Exception) {
            runOnUiThread {
                if (attemptId == currentLoginAttemptId && !jaEntrouHome && !isFinishing && !isDestroyed) {
                    textStatus.text =
                        if (isConnectionError(e)) "Erro de conexão. Tentando novamente..."
                        else "Aguardando liberação..."
                }
            }
            true
        } finally {
            panelLookupBusy = false
        }
    }

    /**
     * Only normal logins with budget left are retried. The budget is decremented on the calling
     * thread, so a budget of 3 shows (2) on the first retry. It returns true even when the UI
     * block later finds the attempt outdated and schedules nothing.
     */
    private fun agendarNovaTentativaDoTeste(
        attemptId: Long,
        loginType: String,
        user: String?,
        pass: String?,
        activationCode: String?,
        forcedDnsList: List<String>?,
        forcedDns: String?,
        forcedNome: String?,
        forcedWhatsapp: String?,
        forcedVencimento: String?,
        forcedRevendedorId: Int?
    ): Boolean {
        if (loginType != "normal" || trialAutoLoginRetriesRemaining <= 0) return false

        val retriesLeft = (trialAutoLoginRetriesRemaining - 1).coerceAtLeast(0)
        trialAutoLoginRetriesRemaining = retriesLeft

        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            val status = "Teste criado. Ativando acesso...\nFalta pouco para o ponto… ($retriesLeft)"
            emRequisicao = true
            btnLogin.isEnabled = false
            btnTestarGratis.isEnabled = false
            inputUser.isEnabled = false
            inputPass.isEnabled = false
            inputActivationCode.isEnabled = false
            textStatus.text = status

            trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
            val runnable = Runnable {
                if (isFinishing || isDestroyed) return@Runnable
                emRequisicao = false
                executarLogin(
                    loginType = loginType,
                    user = user,
                    pass = pass,
                    activationCode = activationCode,
                    forcedDnsList = forcedDnsList,
                    forcedDns = forcedDns,
                    forcedNome = forcedNome,
                    forcedWhatsapp = forcedWhatsapp,
                    forcedVencimento = forcedVencimento,
                    forcedRevendedorId = forcedRevendedorId
                )
            }
            trialLoginRetryRunnable = runnable
            // The retry runs 3.5 s later on the main looper; clearing emRequisicao first lets
            // executarLogin accept it.
            trialLoginRetryHandler.postDelayed(runnable, 3500L)
        }
        return true
    }

    // Reexecuta o login do teste após o atraso configurado, se a tentativa ainda for a atual.
    internal fun executarNovaTentativaDoTeste(
        attemptId: Long,
        retriesRemaining: Int,
        loginType: String,
        user: String,
        pass: String,
        activationCode: String,
        forcedDnsList: List<String>?,
        forcedDns: String?,
        forcedNome: String?,
        forcedWhatsapp: String?,
        forcedVencimento: String?,
        forcedRevendedorId: Int?
    ) {
        // Ignored once a newer attempt started, the screen closed or Home entry began.
        if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return

        emRequisicao = true
        // Attempt number from the remaining budget: 2 left shows 1/3, 0 left shows 3/3, and 3 left
        // is raised to 1/3.
        val mensagem = "Finalizando ativação do teste... tentativa ${(3 - retriesRemaining).coerceIn(1, 3)}/3"
        textStatus.text = mensagem
        mostrarLoading(mensagem)
        loadingProgress.progress = 100
        loadingPercent.text = "100%"

        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        val retry = Runnable {
            trialLoginRetryRunnable = null
            if (!jaEntrouHome && !isFinishing && !isDestroyed && attemptId == currentLoginAttemptId) {
                emRequisicao = false
                executarLogin(
                    loginType,
                    user,
                    pass,
                    activationCode,
                    forcedDnsList,
                    forcedDns,
                    forcedNome,
                    forcedWhatsapp,
                    forcedVencimento,
                    forcedRevendedorId
                )
            }
        }
        trialLoginRetryRunnable = retry
        // trialAutoLoginRetryDelayMs is 2.5 s; the runnable checks the attempt id again because a
        // newer login may start meanwhile.
        trialLoginRetryHandler.postDelayed(retry, trialAutoLoginRetryDelayMs)
    }

    /**
     * Ends an attempt: the retry budget is cleared at once on the calling thread, while the UI
     * reset happens only if the attempt is still current.
     */
    private fun finalizarTentativaComErro(message: String, attemptId: Long) {
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
            cancelarPollingLiberacaoMac()
            setAuthUiLoading(false, message)
        }
    }

    /**
     * Decomposes accents and strips the marks before lowercasing, so "não cadastrado" becomes "nao
     * cadastrado" and matches the plain-text checks.
     */
    private fun textoBusca(valor: String): String {
        val normalizado = try {
            Normalizer.normalize(valor, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
        } catch (_: Exception) {
            valor
        }
        return normalizado.lowercase(Locale.US)
    }

    /**
     * Decides whether a failed MAC login should lead to an automatic trial: never for statuses
     * that already identify the device, always when the panel says the MAC is unknown, otherwise
     * only when the MAC is not registered on the panel.
     */
    private fun deveGerarTesteAutomaticoPorMac(json: JSONObject): Boolean {
        val status = textoBusca(json.optString("status", "").trim())
        val message = textoBusca(
            listOf(
                json.optString("message", ""),
                json.optString("mensagem", ""),
                json.optString("error", "")
            ).joinToString(" ")
        )

        val statusJaIdentificaCadastro = status in setOf(
            "ok",
            "success",
            "blocked",
            "device_blocked",
            "disabled",
            "banned",
            "expired"
        )
        if (statusJaIdentificaCadastro) return false

        // Message checks need the word mac plus one of the phrases; "MAC não cadastrado" matches
        // after textoBusca.
        val painelMarcouMacNaoAchado =
            status in setOf("not_found", "not_registered", "missing") ||
                (
                    "mac" in message && (
                        "nao cadastrado" in message ||
                            "nao autorizado" in message ||
                            "not found" in message ||
                            "not registered" in message
                        )
                    )

        if (painelMarcouMacNaoAchado) return true

        // Se o painel ainda não liberou este MAC após a configuração da trial,
        // tratamos como ausente e avançamos direto para a área de gerar teste.
        return !macRegisteredOnPanel
    }

    /**
     * Maps a failed login to user text, checking status before message. Blank status with message
     * "Codigo invalido" gives the activation-code text, and an expired account is reported as
     * found access rather than as an error.
     */
    private fun inferirMensagemErroLogin(json: JSONObject): String {
        val status = json.optString("status", "").trim().lowercase(Locale.US)
        val message = json.optString("message", "").trim()
            .ifBlank { json.optString("mensagem", "").trim() }
            .ifBlank { json.optString("error", "").trim() }
            .lowercase(Locale.US)

        if (status in setOf("ok", "success")) return ""

        return when {
            status == "expired" -> "Acesso encontrado. Continue com o login."
            status == "not_found" -> "MAC não cadastrado no painel"
            message.contains("vencida") || message.contains("expired") ->
                "Acesso encontrado. Continue com o login."
            message.contains("código") || message.contains("codigo") -> "Código de ativação inválido"
            message.contains("mac") -> "MAC não autorizado no painel"
            // In normal mode every remaining case is reported as a wrong user or password.
            status in setOf("invalid", "unauthorized", "forbidden", "denied") || currentLoginType() == "normal" ->
                "Usuário ou senha inválidos"
            else -> "Não foi possível validar seu acesso"
        }
    }

    /**
     * SocketTimeoutException is itself an InterruptedIOException, and any interrupted I/O counts
     * as a connection problem.
     */
    private fun isConnectionError(error: Exception): Boolean {
        return error is SocketTimeoutException ||
            error is ConnectException ||
            error is UnknownHostException ||
            error is SocketException ||
            error is InterruptedIOException
    }

    /**
     * Fallback when the panel fails: tries every collected endpoint with every credential pair
     * against the Xtream player API in insertion order and returns the first authenticated,
     * unexpired combination. Calls run one after another on the caller's worker thread, so 3
     * endpoints and 2 pairs can mean 6 validations.
     */
    private fun validarXtreamDireto(
        json: JSONObject?,
        userInformado: String?,
        passInformado: String?,
        forcedDns: String?,
        forcedDnsList: List<String>?
    ): DirectXtreamAccess? {
        val endpoints = LinkedHashSet<String>()
        var preparedPlaylistHint = ""

        fun adicionarEndpoint(raw: String?) {
            val source = raw?.trim().orEmpty()
            if (source.isBlank()) return

            // The first raw source that parses as a playlist preference is kept as a hint before
            // it is cut down to its base URL.
            if (preparedPlaylistHint.isBlank() && XtreamPlaylistPreference.parse(source) != null) {
                preparedPlaylistHint = source
            }

            val base = XtreamEndpoint.normalizeBase(source)
            if (!base.isNullOrBlank()) endpoints.add(base)
        }

        // Endpoint priority: forced DNS and list, the launching intent, the panel response,
        // server_info, panel servers, saved servers, and last the saved session.
        adicionarEndpoint(forcedDns)
        forcedDnsList.orEmpty().forEach(::adicionarEndpoint)
        adicionarEndpoint(intent?.getStringExtra("prefill_dns"))

        val creds = try {
            json?.let { montarCredenciaisPainel(it) } ?: JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }
        adicionarEndpoint(creds.optString("dns_raw"))
        adicionarEndpoint(creds.optString("dns"))
        val dnsArray = creds.optJSONArray("dns_list") ?: JSONArray()
        for (i in 0 until dnsArray.length()) adicionarEndpoint(dnsArray.optString(i))
        try {
            json?.let { extrairDnsList(it).forEach(::adicionarEndpoint) }
        } catch (_: Exception) {
        }
        val serverInfo = json?.optJSONObject("server_info")
            ?: json?.optJSONObject("data")?.optJSONObject("server_info")
            ?: json?.optJSONObject("result")?.optJSONObject("server_info")
        if (serverInfo != null) {
            val protocol = serverInfo.optString("server_protocol", "http").trim().lowercase(Locale.US)
                .let { if (it == "https") it else "http" }
            val host = serverInfo.optString("url").ifBlank {
                serverInfo.optString("host")
            }.trim()
            val port = serverInfo.optString(
                if (protocol == "https") "https_port" else "port",
                ""
            ).trim().toIntOrNull()
            if (host.isNotBlank()) {
                val cleanHost = host
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .trimEnd('/')
                    .substringBefore('/')
                    .replace(Regex(":\\d+$"), "")
                val defaultPort = (protocol == "http" && port == 80) || (protocol == "https" && port == 443)
                val base = buildString {
                    append(protocol).append("://").append(cleanHost)
                    if (port != null && port in 1..65535 && !defaultPort) append(':').append(port)
                }
                adicionarEndpoint(base)
            }
        }
        pendingPanelServers.forEach { adicionarEndpoint(it.dns) }

        try {
            MultiServerManager.getSelected(applicationContext)?.let {
                adicionarEndpoint(it.dns)
            }
            MultiServerManager.getServers(applicationContext).forEach {
                adicionarEndpoint(it.dns)
            }
        } catch (_: Exception) {
        }

        val saved = try {
            AuthSessionManager.getSavedCredentials(applicationContext)
        } catch (_: Exception) {
            null
        }
        adicionarEndpoint(saved?.dns)
        saved?.dnsList?.forEach(::adicionarEndpoint)

        if (endpoints.isEmpty()) return null

        val credentialSet = LinkedHashSet<Pair<String, String>>()
        fun adicionarCredencial(user: String?, pass: String?) {
            val u = user?.trim().orEmpty()
            val p = pass?.trim().orEmpty()
            if (u.isNotBlank() && p.isNotBlank()) credentialSet.add(u to p)
        }

        // Credential priority: typed, panel creds, the response's user_info, then the saved
        // session; blank and duplicate pairs are skipped.
        adicionarCredencial(userInformado, passInformado)
        adicionarCredencial(creds.optString("username"), creds.optString("password"))
        val panelUserInfo = json?.optJSONObject("user_info")
            ?: json?.optJSONObject("data")?.optJSONObject("user_info")
            ?: json?.optJSONObject("result")?.optJSONObject("user_info")
        adicionarCredencial(panelUserInfo?.optString("username"), panelUserInfo?.optString("password"))
        adicionarCredencial(saved?.username, saved?.password)

        if (credentialSet.isEmpty()) return null

        for (endpoint in endpoints) {
            for ((user, pass) in credentialSet) {
                val resolved = XtreamEndpoint.resolve(endpoint, user, pass)
                if (!resolved.isComplete) continue

                // A validation that throws just moves on to the next combination.
                val validation = try {
                    AuthSessionManager.validateWithPlayerApi(
                        context = applicationContext,
                        dnsBase = resolved.baseUrl,
                        username = resolved.username,
                        password = resolved.password
                    )
                } catch (_: Exception) {
                    continue
                }

                if (validation.isAuthenticated && !validation.isExpired) {
                    val validatedDns = validation.resolvedDns
                        ?.takeIf { it.isNotBlank() }
                        ?: resolved.baseUrl

                    return DirectXtreamAccess(
                        dns = validatedDns,
                        username = resolved.username,
                        password = resolved.password,
                        dnsList = XtreamEndpoint.normalizeDnsList(
                            listOf(validatedDns, resolved.baseUrl) + endpoints.toList()
                        ),
                        expirationText = validation.expirationText,
                        playlistUrlHint = preparedPlaylistHint
                    )
                }
            }
        }

        return null
    }

    /**
     * Checks panel-issued credentials against the Xtream API on at most the first two endpoints. A
     * success returns access; otherwise the last non-transient failure becomes a definitive error,
     * and if every failure was transient the result is empty, so the login goes on with the
     * panel's data.
     */
    private fun confirmarXtreamAposLoginDoPainel(
        dns: String?,
        username: String,
        password: String,
        dnsList: List<String>,
        playlistUrlHint: String?
    ): XtreamConfirmation {
        val endpoints = LinkedHashSet<String>()

        fun add(raw: String?) {
            val source = raw?.trim().orEmpty()
            if (source.isBlank()) return
            val base = XtreamEndpoint.normalizeBase(source)
            if (!base.isNullOrBlank()) endpoints.add(base)
        }

        // The playlist hint is tried first, then the primary DNS, then the list.
        add(playlistUrlHint)
        add(dns)
        dnsList.forEach(::add)

        var lastExpiration = ""
        for (endpoint in endpoints.take(2)) {
            val resolved = XtreamEndpoint.resolve(endpoint, username, password)
            if (!resolved.isComplete) continue

            val validation = try {
                AuthSessionManager.validateWithPlayerApi(
                    context = applicationContext,
                    dnsBase = resolved.baseUrl,
                    username = resolved.username,
                    password = resolved.password
                )
            } catch (_: Exception) {
                continue
            }

            if (validation.isAuthenticated && !validation.isExpired) {
                val validatedDns = validation.resolvedDns
                    ?.takeIf { it.isNotBlank() }
                    ?: resolved.baseUrl
                return XtreamConfirmation(
                    access = DirectXtreamAccess(
                        dns = validatedDns,
                        username = resolved.username,
                        password = resolved.password,
                        dnsList = XtreamEndpoint.normalizeDnsList(
                            listOf(validatedDns, resolved.baseUrl) + endpoints.toList()
                        ),
                        expirationText = validation.expirationText,
                        playlistUrlHint = playlistUrlHint.orEmpty()
                    )
                )
            }

            if (!validation.isTransientFailure) {
                if (validation.isExpired) {
                    val expirationText = validation.expirationText.trim()
                    lastExpiration = if (expirationText.isNotBlank()) {
                        "Acesso Xtream expirado em $expirationText"
                    } else {
                        "Acesso Xtream expirado"
                    }
                } else {
                    lastExpiration = validation.message.trim().ifBlank {
                        "Usuário ou senha não aceitos pela Xtream"
                    }
                }
            }
        }

        return XtreamConfirmation(definitiveError = lastExpiration)
    }

    /**
     * Continues a directly validated login on the UI thread unless a newer attempt started or Home
     * entry began.
     */
    private fun entrarComXtreamValidadaDiretamente(
        access: DirectXtreamAccess,
        json: JSONObject?,
        attemptId: Long,
        forcedNome: String?,
        forcedWhatsapp: String?,
        forcedVencimento: String?,
        forcedRevendedorId: Int?
    ) {
        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread

            cancelarPollingLiberacaoMac()
            textStatus.text = getString(R.string.home_setting_up)
            mostrarLoading(getString(R.string.home_preparing))
            // Saves the session and enters through the same path as the other direct validation.
            onXtreamValidadaDiretamente(attemptId, json, forcedRevendedorId, access, forcedNome, forcedWhatsapp, forcedVencimento)
        }
    }

    /**
     * Form POST for the auth endpoint. The device name is manufacturer and model without
     * duplicates ("Android TV" when both are blank); optional fields are added only when
     * non-blank, so an unused activation code is never sent.
     */
    private fun buildLoginRequest(
        loginType: String,
        user: String?,
        pass: String?,
        activationCode: String?,
        mac: String,
        dnsSelected: String? = null
    ): Request {
        val normalizedDnsSelected = XtreamEndpoint.normalizeBase(dnsSelected)
        val brand = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val deviceName = listOf(brand, model)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android TV" }
        val appVersion = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
        val androidId = runCatching {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        }.getOrDefault("")

        return Request.Builder()
            .url(loginUrl)
            .post(FormBody.Builder().apply {
                add("login_type", loginType)
                add("mac", mac)
                add("device_type", panelDeviceType())
                add("device_name", deviceName)
                add("device_brand", brand)
                add("device_model", model)
                add("android_version", Build.VERSION.RELEASE.orEmpty())
                add("app_version", appVersion)
                add("android_id", androidId)
                if (!user.isNullOrBlank()) add("username", user)
                if (!pass.isNullOrBlank()) add("password", pass)
                if (!activationCode.isNullOrBlank()) add("activation_code", activationCode)
                if (normalizedDnsSelected.isNotBlank()) add("dns_selected", normalizedDnsSelected)
            }.build())
            .build()
    }

    /**
     * Does not fill the fields; it only sets a status hint. A prefilled user or password overrides
     * the session-expired text, and autoLoginDisparado is cleared so the MAC auto-login may fire.
     */
    private fun aplicarPrefillSeVeioDaSplash() {
        val prefillUser = intent.getStringExtra("prefill_user")?.trim().orEmpty()
        val prefillPass = intent.getStringExtra("prefill_pass")?.trim().orEmpty()
        // Values that look like JSON objects or arrays are discarded
        val safeUser = prefillUser.takeIf {
            !(it.startsWith("{") && it.endsWith("}")) && !(it.startsWith("[") && it.endsWith("]"))
        }.orEmpty()
        val safePass = prefillPass.takeIf {
            !(it.startsWith("{") && it.endsWith("}")) && !(it.startsWith("[") && it.endsWith("]"))
        }.orEmpty()
        autoLoginDisparado = false
        if (intent.getBooleanExtra("session_expired", false)) {
            textStatus.setText("Faça login para continuar.")
        }

        if (safeUser.isNotBlank() || safePass.isNotBlank()) {
            textStatus.setText("Acesso encontrado. Toque em Login para continuar.")
        }
    }

    // Runs once a direct Xtream validation succeeded; ignored if a newer login attempt started
    private fun onXtreamValidadaDiretamente(
        loginAttemptId: Long,
        json: JSONObject?,
        revendedorIdArg: Int?,
        access: DirectXtreamAccess,
        nome: String?,
        whatsapp: String?,
        vencimento: String?
    ) {
        // Dropped when a newer attempt started or the screen closed.
        if (loginAttemptId != currentLoginAttemptId) return
        if (jaEntrouHome || isFinishing || isDestroyed) return

        val safeJson = json ?: JSONObject()
        val credenciais = try {
            montarCredenciaisPainel(safeJson)
        } catch (_: Exception) {
            JSONObject()
        }

        // Owner id priority: the argument, then the normalized panel creds, then the root
        // revendedor_id; negatives become 0.
        val revendedorId = (
            revendedorIdArg
                ?: credenciais.optInt("revendedor_id", safeJson.optInt("revendedor_id", 0))
            ).coerceAtLeast(0)

        aplicarBrandingDaResposta(safeJson, revendedorId)

        textStatus.setText("Xtream validada. Preparando catálogo...")

        // Values given by the caller win; panel values fill the blanks, and the Xtream expiry text
        // is the last fallback for the due date.
        salvarSessaoEEntrar(
            mac = macAtual,
            user = access.username,
            pass = access.password,
            dnsFinal = access.dns,
            dnsList = access.dnsList,
            nome = nome?.takeIf { it.isNotBlank() }
                ?: credenciais.optString("nome").ifBlank { safeJson.optString("nome_cliente") },
            whatsapp = whatsapp?.takeIf { it.isNotBlank() }
                ?: sanitizarWhatsapp(
                    credenciais.optString("whatsapp").ifBlank { safeJson.optString("whatsapp") }
                ),
            vencimento = vencimento?.takeIf { it.isNotBlank() }
                ?: credenciais.optString("vencimento").ifBlank { access.expirationText },
            revendedorId = (
                revendedorIdArg
                    ?: credenciais.optInt("revendedor_id", safeJson.optInt("revendedor_id", 0))
                ).coerceAtLeast(0),
            sessionToken = safeJson.optString("session_token"),
            playlistUrlHint = access.playlistUrlHint
        )
    }

    /**
     * Central login: checks input, takes a new attempt id, shows the overlay and POSTs to the auth
     * endpoint on a worker. Failures may fall back to direct Xtream validation, a trial retry or
     * the MAC waiting loop; success confirms panel credentials with Xtream and saves the session.
     */
    private fun executarLogin(
        loginType: String,
        user: String? = null,
        pass: String? = null,
        activationCode: String? = null,
        forcedDnsList: List<String>? = null,
        forcedDns: String? = null,
        forcedNome: String? = null,
        forcedWhatsapp: String? = null,
        forcedVencimento: String? = null,
        forcedRevendedorId: Int? = null
    ) {
        // Refuses to start while another request runs, so callers clear emRequisicao right before
        // calling.
        if (jaEntrouHome || this.emRequisicao) return
        cancelarPollingLiberacaoMac()

        val cleanUser = user?.trim() ?: ""
        val cleanPass = pass?.trim() ?: ""
        val cleanCodigo = activationCode?.trim() ?: ""

        inputUser.error = null
        inputPass.error = null
        inputActivationCode.error = null

        // An empty user or password stops here with a field error, before the attempt id changes.
        if (loginType == "normal") {
            if (cleanUser.isEmpty()) {
                textStatus.text = "Informe o usuário"
                inputUser.error = "Digite seu usuário"
                inputUser.requestFocus()
                return
            }

            if (cleanPass.isEmpty()) {
                textStatus.text = "Informe a senha"
                inputPass.error = "Digite sua senha"
                inputPass.requestFocus()
                return
            }
        }

        if (loginType == "activation_code" && cleanCodigo.length != 4) {
            textStatus.text = "Digite o código de 4 dígitos"
            inputActivationCode.error = "Código inválido"
            inputActivationCode.requestFocus()
            return
        }

        // The new id makes callbacks of every older attempt drop themselves.
        val attemptId = SystemClock.elapsedRealtime().also {
            currentLoginAttemptId = it
        }
        setAuthUiLoading(true, "Preparando acesso...")

        thread(name = "login-auth", priority = 5) {
            try {
                // forcedDns is sent as dns_selected, next to the MAC and device details.
                client.newCall(buildLoginRequest(loginType, cleanUser, cleanPass, cleanCodigo, macAtual, forcedDns)).execute().use { response ->

                    if (!response.isSuccessful) {
                        // When the auth endpoint fails, a normal login tries the credentials
                        // straight against Xtream before giving up.
                        if (loginType == "normal") {
                            val directAccess = validarXtreamDireto(null, cleanUser, cleanPass, forcedDns, forcedDnsList)
                            if (directAccess != null) {
                                entrarComXtreamValidadaDiretamente(directAccess, null, attemptId, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)
                                return@thread
                            }
                        }
                        if (agendarNovaTentativaDoTeste(attemptId, loginType, cleanUser, cleanPass, cleanCodigo, forcedDnsList, forcedDns, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)) return@thread
                        finalizarTentativaComErro("Não foi possível validar seu acesso agora", attemptId)
                        return@thread
                    }

                    val body = response.body?.string()?.trim().orEmpty()
                    val json = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
                    val status = json.optString("status").trim().lowercase(Locale.US)

                    // A MAC login still waiting on the panel switches to the waiting loop.
                    if (status == "waiting" && loginType == "mac") {
                        entrarEmModoAguardandoLiberacao(attemptId)
                        return@thread
                    }

                    if (status == "waiting" && loginType == "mac") {
                        runOnUiThread {
                            if (attemptId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
                            textStatus.text = "Aguardando liberação"
                            mostrarLoading("Aguardando liberação")
                            rootContent.postDelayed({
                                if (!jaEntrouHome) {
                                    emRequisicao = false
                                    executarLoginMac()
                                }
                            }, 5000L)
                        }
                        return@thread
                    }

                    // An expired account stops panel auto-login and config polling before
                    // reporting the error.
                    if (status == "expired") {
                        suppressPanelAutoLoginForExpiredSession = true
                        cancelarPollingConfiguracaoLogin()
                        val expiredMessage = json.optString("message").trim()
                        finalizarTentativaComErro(expiredMessage.ifBlank { "Conta vencida. Digite outro usuário e senha para continuar." }, attemptId)
                        return@thread
                    }

                    if (status !in setOf("ok", "success")) {
                        // Direct Xtream validation is tried for normal logins only when the status
                        // is not a wait, expiry or block.
                        if (loginType == "normal" && status !in setOf("waiting", "expired", "blocked", "device_blocked", "disabled", "banned")) {
                            val directAccess = validarXtreamDireto(json, cleanUser, cleanPass, forcedDns, forcedDnsList)
                            if (directAccess != null) {
                                entrarComXtreamValidadaDiretamente(directAccess, json, attemptId, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)
                                return@thread
                            }
                        }
                        if (agendarNovaTentativaDoTeste(attemptId, loginType, cleanUser, cleanPass, cleanCodigo, forcedDnsList, forcedDns, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)) return@thread
                        // A MAC login the panel does not recognize starts the waiting loop, whose
                        // lookups can trigger the automatic trial.
                        if (loginType == "mac" && deveGerarTesteAutomaticoPorMac(json)) {
                            val generationAttemptId = attemptId
                            runOnUiThread {
                                if (generationAttemptId == currentLoginAttemptId && !jaEntrouHome) {
                                    emRequisicao = false
                                    esconderLoading()
                                    textStatus.text = "Gerando teste automático no painel..."
                                    iniciarPollingLiberacaoMac(generationAttemptId)
                                }
                            }
                            return@thread
                        }
                        finalizarTentativaComErro(inferirMensagemErroLogin(json), attemptId)
                        return@thread
                    }

                    sincronizarServidoresDaResposta(json)

                    val loginCredentials = montarCredenciaisPainel(json)
                    // A forced DNS list wins after normalization; otherwise the list comes from
                    // the response.
                    val fallbackDnsList = when {
                        !forcedDnsList.isNullOrEmpty() -> forcedDnsList.orEmpty().map { XtreamEndpoint.normalizeBase(it) }.filter { it.isNotBlank() }
                        else -> extrairDnsList(json)
                    }.toMutableList()
                    // First hint source that names a valid playlist preference
                    val playlistPreferenceHint = listOf(
                        forcedDns.orEmpty(),
                        loginCredentials.optString("dns_raw"),
                        intent?.getStringExtra("prefill_dns").orEmpty()
                    ).firstNotNullOfOrNull { hint -> hint.trim().takeIf { XtreamPlaylistPreference.parse(it) != null } }
                        .orEmpty()
                    // Forced DNS wins over the panel DNS; the panel's username and password win
                    // over the typed ones.
                    val fallbackDns = XtreamEndpoint.normalizeBase(forcedDns)
                        .ifBlank { XtreamEndpoint.normalizeBase(loginCredentials.optString("dns")) }
                    val fallbackUser = loginCredentials.optString("username").trim().ifBlank { cleanUser }
                    val fallbackPass = loginCredentials.optString("password").trim().ifBlank { cleanPass }
                    // Xtream confirmation runs only for normal logins with a known DNS; other
                    // types keep the panel data unchanged.
                    val panelConfirmation = if (loginType == "normal" && fallbackDns.isNotBlank()) {
                        confirmarXtreamAposLoginDoPainel(
                            fallbackDns,
                            fallbackUser,
                            fallbackPass,
                            fallbackDnsList,
                            playlistPreferenceHint
                        )
                    } else {
                        XtreamConfirmation()
                    }
                    // Only a definitive Xtream rejection ends the attempt; inconclusive checks
                    // keep the panel's values.
                    if (panelConfirmation.rejected) {
                        finalizarTentativaComErro(panelConfirmation.definitiveError, attemptId)
                        return@thread
                    }
                    val confirmedAccess = panelConfirmation.access
                    val resolvedDns = confirmedAccess?.dns ?: fallbackDns
                    val resolvedDnsList = confirmedAccess?.dnsList ?: fallbackDnsList
                    val resolvedExpiration = confirmedAccess?.expirationText.orEmpty()
                    val resolvedPlaylistHint = playlistPreferenceHint

                    // Saving runs on the UI thread and only for the current attempt.
                    runOnUiThread {
                        if (attemptId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
                        aplicarBrandingDaResposta(json, (forcedRevendedorId ?: loginCredentials.optInt("revendedor_id", json.optInt("revendedor_id", 0))).coerceAtLeast(0))

                        val macFinal = macAtual
                        // Caller-provided values win; the response fills the rest, and the Xtream
                        // expiry text fills a missing due date.
                        val nomeFinal = if (!forcedNome.isNullOrBlank()) forcedNome else json.optString("nome_cliente")
                        val whatsappFinal = if (!forcedWhatsapp.isNullOrBlank()) forcedWhatsapp else sanitizarWhatsapp(json.optString("whatsapp"))
                        val vencimentoFinal = if (!forcedVencimento.isNullOrBlank()) forcedVencimento else json.optString("vencimento").ifBlank { resolvedExpiration }
                        val revendedorFinal = (forcedRevendedorId ?: loginCredentials.optInt("revendedor_id", json.optInt("revendedor_id", 0))).coerceAtLeast(0)
                        val tokenFinal = json.optString("session_token")
                        salvarSessaoEEntrar(
                            macFinal,
                            fallbackUser,
                            fallbackPass,
                            resolvedDns,
                            resolvedDnsList,
                            nomeFinal,
                            whatsappFinal,
                            vencimentoFinal,
                            revendedorFinal,
                            tokenFinal,
                            resolvedPlaylistHint
                        )
                    }
                }
            } catch (e: Exception) {
                // On exceptions a normal login also tries Xtream directly, then a trial retry,
                // before reporting a connection or generic error.
                if (loginType == "normal") {
                    val directAccess = validarXtreamDireto(null, cleanUser, cleanPass, forcedDns, forcedDnsList)
                    if (directAccess != null) {
                        entrarComXtreamValidadaDiretamente(directAccess, null, attemptId, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)
                        return@thread
                    }
                }
                if (agendarNovaTentativaDoTeste(attemptId, loginType, cleanUser, cleanPass, cleanCodigo, forcedDnsList, forcedDns, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)) return@thread
                val erroFinal = if (isConnectionError(e)) {
                    "Erro de conexão. Verifique sua internet"
                } else {
                    "Não foi possível validar seu acesso agora"
                }
                finalizarTentativaComErro(erroFinal, attemptId)
            }
        }
    }

    /**
     * The response's owner id wins when positive, otherwise fallbackOwnerId is used. The logo
     * reloads only when updateRemoteBranding reports a change.
     */
    internal fun aplicarBrandingDaResposta(json: JSONObject, fallbackOwnerId: Int = 0) {
        try {
            val revendedorId = extrairRevendedorIdPainel(json)
                .takeIf { it > 0 }
                ?: fallbackOwnerId.coerceAtLeast(0)
            val branding = optStringFrom(
                listOf(
                    json.optJSONObject("branding"),
                    json.optJSONObject("user"),
                    json
                ),
                arrayOf("logo_url", "revenda_logo_url")
            ).trim()
            val version = json.optLong("logo_version", json.optLong("logo_updated_at", 0L))
                .coerceAtLeast(0L)

            val changed = PanelBrandingManager.updateRemoteBranding(
                context = applicationContext,
                ownerId = revendedorId,
                remoteLogoUrl = branding,
                remoteVersion = version,
                remoteRevisionId = json.optString("branding_revision", "")
            )

            if (changed && !isFinishing && !isDestroyed) {
                findViewById<ImageView>(R.id.logo)?.let { logo ->
                    ajustarLogoResponsiva(logo)
                    PanelBrandingManager.loadLogo(this, logo, forceFetch = true)
                }
            }
        } catch (_: Exception) {
        }
    }

    internal fun salvarBrandingOwner(revendedorId: Int) {
        try {
            val appContext = applicationContext
            PanelBrandingManager.switchOwner(appContext, revendedorId.coerceAtLeast(0))
        } catch (_: Exception) {
        }
    }

    /**
     * Persists the login and chooses how to enter Home. The catalog cache is reused only for the
     * same account with a ready, intact cache and no new playlist preference; a different account
     * first wipes all stored data.
     */
    private fun salvarSessaoEEntrar(
        mac: String,
        user: String,
        pass: String,
        dnsFinal: String,
        dnsList: List<String>,
        nome: String,
        whatsapp: String,
        vencimento: String,
        revendedorId: Int = 0,
        sessionToken: String = "",
        playlistUrlHint: String = ""
    ) {
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
        salvarBrandingOwner(revendedorId)
        cancelarPollingLiberacaoMac()
        cancelarPollingConfiguracaoLogin()

        // The explicit hint wins over a preference encoded in the DNS itself.
        val playlistPreference = XtreamPlaylistPreference.parse(playlistUrlHint)
            ?: XtreamPlaylistPreference.parse(dnsFinal)
        val loginConnection = XtreamEndpoint.resolve(dnsFinal, user, pass)
        val host = loginConnection.baseUrl
        val xtreamUser = loginConnection.username
        val xtreamPass = loginConnection.password
        val dnsListeSegura = XtreamEndpoint.normalizeDnsList(listOf(host) + dnsList)
        val ownerDisplay = nome.trim()
        val devicePhone = sanitizarWhatsapp(whatsapp)
        // var because the preferences are fetched again after the wipe below.
        var prefsAberto = getSharedPreferences("iptv", MODE_PRIVATE)
        val hostAnterior = prefsAberto.getString("host", "").orEmpty().trim()
        val userAnterior = prefsAberto.getString("user", "").orEmpty().trim()
        val passAnterior = prefsAberto.getString("pass", "").orEmpty().trim()
        val activeNamespace = prefsAberto.getString("active_server_namespace", "").orEmpty().trim()
        val cacheProntoAnterior = prefsAberto.getBoolean("cache_pronto", false)
        val arquivosProntosAnterior = prefsAberto.getBoolean("arquivos_prontos", cacheProntoAnterior)
        val playlistPreferenceAnterior = XtreamPlaylistPreference.read(prefsAberto)
        val playlistPreferenceMudou = playlistPreference != null && playlistPreference != playlistPreferenceAnterior
        // Same account means same user, same password, and the same account base as judged by
        // XtreamEndpoint.sameAccountBase.
        val mesmoLoginAnterior = userAnterior == xtreamUser &&
            passAnterior == xtreamPass &&
            XtreamEndpoint.sameAccountBase(hostAnterior, host)
        // The integrity check runs only when it can matter: the same account with the ready flag
        // set.
        val existingIntegrityValue = if (cacheProntoAnterior && mesmoLoginAnterior) {
            runCatching {
                CatalogIntegrityGuard.isReadyForUse(this)
            }.getOrDefault(false)
        } else {
            false
        }
        val dbUtilizaveis = cacheProntoAnterior && mesmoLoginAnterior && existingIntegrityValue
        // Example: same account, ready flag, intact catalog and unchanged preference reuse the
        // cache; a new playlist preference alone forces a full download.
        val reusarCacheValidado = mesmoLoginAnterior && dbUtilizaveis && !playlistPreferenceMudou
        val lastUpdateSuccess = prefsAberto.getLong("last_auto_update_success", 0L)
        // 24 h is 86 400 000 ms; a cache updated within that window is not refreshed right away.
        val cacheMaisRecenteQueUmDia = lastUpdateSuccess > 0L &&
            System.currentTimeMillis() - lastUpdateSuccess < 24L * 60L * 60L * 1000L

        // Conta/host diferente do login anterior: limpa todo o estado salvo antes de continuar.
        if (!mesmoLoginAnterior && (hostAnterior.isNotBlank() || userAnterior.isNotBlank() || cacheProntoAnterior)) {
            // resetRuntimeState=false keeps this login's flags alive while stored data is wiped.
            limparTudoAntesDoLogin(resetRuntimeState = false)
            try {
                getSharedPreferences(
                    "home_cache",
                    MODE_PRIVATE
                ).edit()
                    .remove("user_vencimento_text")
                    .remove("user_vencimento_millis")
                    .remove("user_vencimento_at")
                    .remove("user_vencimento_profile")
                    .remove("last_vencimento_modal_at")
                    .remove("last_vencimento_modal_type")
                    .commit()
            } catch (_: Exception) {
            }
            // Fetched again so the edits below go to the cleared preferences.
            prefsAberto = getSharedPreferences("iptv", MODE_PRIVATE)
        }
        // A known preference is saved; without one, the old preference survives only for the same
        // account.
        if (playlistPreference != null) {
            XtreamPlaylistPreference.save(prefsAberto, playlistPreference)
        } else if (!mesmoLoginAnterior) {
            XtreamPlaylistPreference.clear(prefsAberto)
        }

        val db = UserDB.getInstance(this)
        db.salvar(mac, host, xtreamUser, xtreamPass, vencimento, ownerDisplay, devicePhone)

        // markAuthenticated receives the panel's session token, which may be blank, before the
        // session is saved.
        PanelSessionState.markAuthenticated(this, sessionToken)
        MacPanelSync.clearPendingSnapshot(this)

        // Lowercase hex MD5 of mac|host|user|pass, stored as device_hash; empty if MD5 is
        // unavailable.
        val deviceKey = md5Compat(mac + "|" + host + "|" + xtreamUser + "|" + xtreamPass)
        val dnsListJson = JSONArray(dnsListeSegura).toString()

        // 0) salvar sessão completa
        AuthSessionManager.saveSession(
            context = this,
            host = host,
            user = xtreamUser,
            pass = xtreamPass,
            dnsListJson = dnsListJson,
            nome = ownerDisplay,
            whatsapp = devicePhone,
            vencimento = vencimento
        )
        val serverSwitchRelogin = intent?.getBooleanExtra("server_switch_relogin", false) == true
        // Servers accepted from earlier panel responses are stored now that the login went
        // through.
        if (pendingPanelServers.isNotEmpty()) {
            runCatching {
                MultiServerManager.saveAvailable(applicationContext, pendingPanelServers)
            }
        }
        val activatedProfile = runCatching {
            MultiServerManager.markActiveSession(applicationContext, host, xtreamUser, xtreamPass)
        }.getOrNull()
        // The intent's server key and name win; otherwise the profile marked active supplies them.
        val selectedServerKey = intent?.getStringExtra("selected_server_key").orEmpty()
            .ifBlank { activatedProfile?.key.orEmpty() }
        val selectedServerName = intent?.getStringExtra("selected_server_name").orEmpty()
            .ifBlank { activatedProfile?.name.orEmpty() }
        // A mesma conta mantém o namespace ativo; caso contrário usa o servidor selecionado.
        val selectedServerNamespace = if (!mesmoLoginAnterior || activeNamespace.isBlank()) {
            intent?.getStringExtra("selected_server_namespace").orEmpty()
                .ifBlank { activatedProfile?.let(MultiServerManager::namespaceFor).orEmpty() }
                .ifBlank { "default" }
        } else {
            activeNamespace
        }
        if (serverSwitchRelogin) {
            MultiServerManager.extendServerSwitchGuard(applicationContext)
        }
        // A server switch starts a new generation stamped with the current time (at least 1);
        // otherwise the stored generation is kept.
        val serverGeneration = when {
            serverSwitchRelogin -> System.currentTimeMillis().coerceAtLeast(1L)
            else -> prefsAberto.getLong("server_generation", 0L)
        }

        // 2) salvar cache rápido
        prefsAberto.edit()
            .putString("host", host)
            .putString("user", xtreamUser)
            .putString("pass", xtreamPass)
            .putString("dns_list", dnsListJson)
            .putString("device_hash", deviceKey)
            .putBoolean("cache_pronto", reusarCacheValidado)
            .putBoolean("download_running", false)
            // arquivos_prontos representa caches completos e utilizáveis, não
            // metadados parciais deixados por um download anterior interrompido.
            .putBoolean("arquivos_prontos", reusarCacheValidado && arquivosProntosAnterior)
            .putBoolean(
                    "force_reload_home",
                    serverSwitchRelogin || !reusarCacheValidado
                )
                .putLong("server_generation", serverGeneration)
                .putString("active_server_key", selectedServerKey)
            .putString("active_server_name", selectedServerName)
            .putString("active_server_namespace", selectedServerNamespace)
            .putInt("download_percent", 0)
            .putString("download_phase", if (serverSwitchRelogin) "server_switch" else if (reusarCacheValidado) "done" else "")
            .remove("download_error")
            .apply()

        // After any successful login the stored mode is "normal".
        getSharedPreferences("MAC_PANEL_PREFS", MODE_PRIVATE)
            .edit()
            .putString("LOGIN_MODE", "normal")
            .apply()
        try {
            Premium2NowPrefetch.start(applicationContext, host, xtreamUser, xtreamPass)
            Premium2NowReloadManager.start(applicationContext)
        } catch (_: Exception) {
        }

        // 3) atualização do catálogo em segundo plano
        if (reusarCacheValidado) {
            // A reused cache older than a day is refreshed in the background without dropping it;
            // a fresher one only makes sure the periodic update is scheduled.
            if (!cacheMaisRecenteQueUmDia) {
                // Já existe um cache concluído do login atual; atualiza em segundo plano com o catálogo atual.
                iniciarDownloadEmSegundoPlano(preserveExistingCache = true, force = true)
            } else {
                try {
                    DbAutoUpdateScheduler.ensureScheduled(applicationContext)
                } catch (_: Exception) {
                }
            }

            // In both branches the server list is synced with the panel in the background.
            sincronizarServidoresAposLogin(mac)

            // cache válido => entra no Premium rápido sem tela de splash
            if (!jaEntrouHome) {
                jaEntrouHome = true
                abrirPremiumDepoisDoLogin()
            }
        } else {
            // No reusable cache: the download starts and the loader follows it before Home opens.
            iniciarDownloadEmSegundoPlano()
            sincronizarServidoresAposLogin(mac)
            // primeira vez => mostra loader rápido e download automático
            mostrarLoaderRapidoEEntrarHome()
        }
    }

    /**
     * Does nothing during a request, so focus does not jump while inputs are disabled.
     */
    private fun focusLogin() {
        if (emRequisicao) return
        btnLogin.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    /**
     * Helpers that fill DNS lists from panel JSON for extrairDnsList, plus the Ref-based pairing
     * scheduler.
     */
    companion object {
        /**
         * Next poll of the pairing-code dialog (PairingStatusTask, PairingCodeUiTask): only while
         * the flow is open, a code exists and the activity is alive.
         */
        internal fun abrirCodigoRevendedorScheduleNext(
            completed: Ref.BooleanRef,
            activeCode: Ref.ObjectRef<String>,
            dialog: AlertDialog,
            activity: LoginActivity,
            handler: Handler,
            poll: Ref.ObjectRef<Runnable>,
            delayMs: Long
        ) {
            // Posts the next check only while the flow is open, a code exists and the activity is
            // alive.
            if (!completed.element && activeCode.element.isNotBlank() && dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
                handler.postDelayed(poll.element, delayMs)
            }
        }

        /**
         * Skips values that start like JSON, normalizes the rest, and keeps only the first copy of
         * each base.
         */
        private fun addDns(lista: MutableList<String>, valor: String) {
            val v = valor.trim()
            if (v.startsWith("{") || v.startsWith("[")) return

            val final = XtreamEndpoint.normalizeBase(valor)

            if (final.isNotBlank() && !lista.contains(final)) {
                lista.add(final)
            }
        }

        /**
         * Arrays under dns and dns_list come first, then the single-value keys; valorTextoSeguro
         * returns empty for arrays, so an array under dns is read only once.
         */
        private fun collectFrom(
            activity: LoginActivity,
            lista: MutableList<String>,
            obj: JSONObject?
        ) {
            if (obj == null) return

            obj.optJSONArray("dns")?.let { arr ->
                for (i in 0 until arr.length()) {
                    addDns(lista, arr.optString(i))
                }
            }

            obj.optJSONArray("dns_list")?.let { arr ->
                for (i in 0 until arr.length()) {
                    addDns(lista, arr.optString(i))
                }
            }

            addDns(lista, activity.valorTextoSeguro(obj, "dns_selected"))
            addDns(lista, activity.valorTextoSeguro(obj, "dns_salva"))
            addDns(lista, activity.valorTextoSeguro(obj, "dns_url"))
            addDns(lista, activity.valorTextoSeguro(obj, "base_url"))
            addDns(lista, activity.valorTextoSeguro(obj, "url"))
            addDns(lista, activity.valorTextoSeguro(obj, "dns"))
        }
    }

    /**
     * Source order sets priority: nested blocks first, root last. The first entry becomes the
     * default DNS in montarCredenciaisPainel.
     */
    private fun extrairDnsList(root: JSONObject): List<String> {
        val lista = mutableListOf<String>()

        collectFrom(this, lista, root.optJSONObject("user"))
        collectFrom(this, lista, root.optJSONObject("usuario"))
        collectFrom(this, lista, root.optJSONObject("dados"))
        collectFrom(this, lista, root.optJSONObject("data"))
        collectFrom(this, lista, root.optJSONObject("account"))
        collectFrom(this, lista, root.optJSONObject("cliente"))
        collectFrom(this, lista, root)

        return lista
    }

    /**
     * Keeps digits and plus signs: "(12) 345-678" becomes "12345678".
     */
    private fun sanitizarWhatsapp(valor: String): String {
        return valor
            .replace(Regex("[^0-9+]"), "")
            .trim()
    }

    private fun liberarBotoes() {
        setAuthUiLoading(false)
    }

    /**
     * Each service is stopped separately so one failure does not leave the others running.
     */
    private fun pararServicosDeCache() {
        val services = listOf(
            M3UCacheService::class.java,
            M3UIndexForegroundService::class.java,
            M3UIndexService::class.java,
            EPGCacheService::class.java,
            EpgIndexService::class.java,
            ClearAndCacheService::class.java,
            DBCleanService::class.java,
        )

        services.forEach { serviceClass ->
            try {
                stopService(Intent(this, serviceClass))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Stops cache services before deleting the database, files and preferences they use; each step
     * fails on its own. resetRuntimeState=false keeps in-flight login flags, for calls made in the
     * middle of a login.
     */
    private fun limparTudoAntesDoLogin(resetRuntimeState: Boolean = true) {
        try { pararServicosDeCache() } catch (_: Exception) {}
        try { UserDB.getInstance(this).limpar() } catch (_: Exception) {}
        try { IPTVRepo(this).apagarTudo() } catch (_: Exception) {}
        try { CatalogMemoryCache.clear() } catch (_: Exception) {}
        try { AuthSessionManager.clearSession(this, true) } catch (_: Exception) {}

        try {
            getSharedPreferences("iptv", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}


        try {
            getSharedPreferences("content_access_rules", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}

        // O estado de sincronização incremental pertence ao login anterior.
        try {
            getSharedPreferences("continue_sync_state", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}

        try {
            File(filesDir, "lista.m3u").delete()
        } catch (_: Exception) {}

        try {
            File(filesDir, "epg.xml").delete()
        } catch (_: Exception) {}

        try {
            EPGCacheService.epgDir(this).deleteRecursively()
        } catch (_: Exception) {}

        try { ContentAccessManager.invalidateCache() } catch (_: Exception) {}

        cancelarPollingLiberacaoMac()
        monitorandoDownload = false
        if (resetRuntimeState) {
            emRequisicao = false
            // Permite um novo auto-login e uma nova tentativa de login.
            autoTrialDisparado = false
            jaEntrouHome = false
            currentLoginAttemptId = 0L
        }
    }

    /**
     * Skipped while a start is already being monitored; requestStart's result decides whether
     * later calls are skipped.
     */
    private fun iniciarDownloadEmSegundoPlano(
        preserveExistingCache: Boolean = false,
        force: Boolean = false
    ) {
        if (monitorandoDownload) return
        monitorandoDownload = M3UCacheService.requestStart(
            context = this,
            force = force,
            preserveExistingCache = preserveExistingCache,
            extras = { status ->
                Log.d("LOGIN", "Download em segundo plano: $status (preservar cache: $preserveExistingCache)")
            }
        )
    }

    /**
     * Sets jaEntrouHome before the download completes: from now on other logins are refused and
     * the watchdog allows 150 s without progress.
     */
    private fun mostrarLoaderRapidoEEntrarHome() {
        if (jaEntrouHome) return
        cancelarPollingLiberacaoMac()
        cancelarPollingConfiguracaoLogin()
        jaEntrouHome = true
        iniciarFluxoSplashDentroDoLogin()
    }

    /**
     * Loader that reads the "iptv" preferences every 700 ms and opens Home once the catalog is
     * ready, stable for two ticks, and the Home warm-up finished or timed out. A stored download
     * error returns to the form.
     */
    private fun iniciarFluxoSplashDentroDoLogin() {
        mostrarLoading("Preparando catálogo...")
        loginLoadingLastProgress = 0
        loginLoadingStableDoneTicks = 0
        loginWarmStarted = false
        loginWarmFinished = false
        loginWarmStartedAt = 0L

        atualizarModalLoginStage(
            progressValue = 5,
            phase = "start_index",
            done = false
        )

        try {
            HomeStartupCoordinator.prepareHomeCaches(this, isLowSpecDeviceForLogin())
        } catch (_: Exception) {
        }

        garantirStartCacheLogin()

        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }

        val ticker = object : Runnable {
            override fun run() {
                if (isFinishing || isDestroyed) return

                val p = getSharedPreferences("iptv", MODE_PRIVATE)
                val phase = p.getString("download_phase", "") ?: ""
                val downloadError = p.getString("download_error", "") ?: ""
                // Stored percent clamped to 0..100. Stored values 40 then 35 still show 40.
                var rawPercent = p.getInt("download_percent", 0).coerceIn(0, 100)
                val cacheReady = p.getBoolean("cache_pronto", false)

                // O progresso exibido nunca regride em relação ao último valor mostrado.
                if (rawPercent < loginLoadingLastProgress) {
                    rawPercent = loginLoadingLastProgress
                }
                loginLoadingLastProgress = rawPercent

                atualizarModalLoginStage(
                    progressValue = rawPercent,
                    phase = phase,
                    done = cacheReady && phase == "done"
                )

                // A download error clears the stored error and running flag, returns to the form
                // and restarts config polling.
                if (downloadError.isNotBlank()) {
                    loginLoadingHandler.removeCallbacks(this)
                    loginLoadingTicker = null
                    try {
                        p.edit()
                            .remove("download_error")
                            .putBoolean("download_running", false)
                            .putString("download_phase", "")
                            .apply()
                    } catch (_: Exception) {
                    }
                    jaEntrouHome = false
                    emRequisicao = false
                    esconderLoading()
                    setAuthUiReady()
                    iniciarPollingConfiguracaoLogin()
                    textStatus.text = "Erro ao carregar catálogo. Tente novamente."
                    btnLogin.post { focusLogin() }
                    return
                }

                // Warm-up starts once, at 55 % or when the catalog is ready.
                if (!loginWarmStarted && (rawPercent >= 55 || cacheReady || phase == "done")) {
                    loginWarmStarted = true
                    loginWarmStartedAt = SystemClock.elapsedRealtime()
                    preAquecerHomeLoginSeguro()
                }

                if (cacheReady && phase == "done") {
                    loginLoadingStableDoneTicks++
                } else {
                    loginLoadingStableDoneTicks = 0
                }

                // Low-spec devices give the warm-up 4.5 s, others 3 s; Home opens anyway when that
                // time passes.
                val warmWaitMs = if (isLowSpecDeviceForLogin()) 4500L else 3000L
                val warmTimedOut = loginWarmStartedAt > 0L &&
                    SystemClock.elapsedRealtime() - loginWarmStartedAt >= warmWaitMs
                val canOpenPremium = !loginWarmStarted || loginWarmFinished || warmTimedOut

                // While waiting for the warm-up the bar shows at least 96 % with the Home label.
                if (cacheReady && phase == "done") {
                    if (!canOpenPremium) {
                        atualizarModalLoginStage(
                            progressValue = maxOf(96, rawPercent),
                            phase = "warm_home",
                            done = false
                        )
                    }
                }

                // Two consecutive done ticks mean the ready state held for at least one 700 ms
                // interval.
                if (loginLoadingStableDoneTicks >= 2 && canOpenPremium) {
                    atualizarModalLoginStage(
                        progressValue = 100,
                        phase = "done",
                        done = true
                    )
                    loginLoadingHandler.removeCallbacks(this)
                    loginLoadingTicker = null
                    abrirPremiumDepoisDoLogin()
                    return
                }

                loginLoadingHandler.postDelayed(this, 700)
            }
        }

        loginLoadingTicker = ticker
        loginLoadingHandler.post(ticker)
    }

    /**
     * Makes sure a catalog build runs when the index is not usable: a stale running flag is
     * repaired first, then a live repair is tried, and only if that does not start and nothing
     * runs is M3UCacheService forced, keeping the old cache when it was marked ready.
     */
    private fun garantirStartCacheLogin() {
        val p = getSharedPreferences("iptv", MODE_PRIVATE)

        try {
            CatalogIntegrityGuard.repairStaleRunningFlag(this)
        } catch (_: Exception) {
        }

        val running = p.getBoolean("download_running", false)
        val cacheReady = p.getBoolean("cache_pronto", false)
        val indexReady = if (cacheReady) {
            runCatching { CatalogIntegrityGuard.isReadyForUse(this) }.getOrDefault(false)
        } else {
            false
        }

        if (running || indexReady) return

        val guardStarted = runCatching {
            CatalogIntegrityGuard.requestLiveRepair(this, "login_catalog_incomplete")
        }.getOrDefault(false)
        if (guardStarted || p.getBoolean("download_running", false)) return

        M3UCacheService.requestStart(this, true, cacheReady) { }
    }

    /**
     * Known phases map to their label; unknown ones fall back by percent: 70 shows Séries, 40
     * Filmes, 10 Canais.
     */
    private fun atualizarModalLoginStage(progressValue: Int, phase: String, done: Boolean) {
        val percent = progressValue.coerceIn(0, 100)
        val label = when {
            phase == "done" -> "Pronto"
            phase == "warm_home" -> "Tela inicial"
            phase == "start_index" || phase == "catalogo" || phase == "index" || phase == "start_index_db" || phase == "indexing" -> "Catálogo local"
            phase == "download_live_playlist" || phase == "live" || phase == "index_live" || phase == "download_live_cat" || phase == "download_live" -> "Canais"
            phase == "download_vod_cat" || phase == "vod" || phase == "index_movies" || phase == "download_vod" -> "Filmes"
            phase == "download_series_cat" || phase == "series" || phase == "index_series" || phase == "download_series" -> "Séries"
            percent >= 68 -> "Séries"
            percent >= 34 -> "Filmes"
            else -> "Canais"
        }

        runOnUiThread {
            try {
                noteLoginProgress(percent)
                if (loadingOverlay.visibility != View.VISIBLE) {
                    mostrarLoading("")
                }
                // Animated over 320 ms from the shown value; if the animation throws, the value is
                // set directly.
                val current = loadingProgress.progress
                if (current != percent) {
                    try {
                        ObjectAnimator.ofInt(loadingProgress, "progress", current, percent).apply {
                            duration = 320L
                            interpolator = DecelerateInterpolator()
                        }.start()
                    } catch (_: Exception) {
                        loadingProgress.progress = percent
                    }
                }
                loadingText.text = if (done || percent >= 100) "✓ Pronto" else "Carregando $label"
                loadingPercent.text = "$percent%"
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The finally block marks warm-up finished even on failure, so a failing warm-up lets the
     * loader continue without waiting for the timeout.
     */
    private fun preAquecerHomeLoginSeguro() {
        thread(start = true, isDaemon = true, name = "login-home-warm") {
            try {
                val repo = IPTVRepo(this@LoginActivity)
                // Pré-carrega os candidatos usados pela Home.
                try {
                    repo.listHomeMovieCandidates(12)
                } catch (_: Exception) {
                }
                try {
                    repo.listHomeSeriesCandidates(12)
                } catch (_: Exception) {
                }
                try {
                    HomeStartupCoordinator.prepareHomeCaches(this@LoginActivity, isLowSpecDeviceForLogin())
                } catch (_: Exception) {
                }
                HomeWarmCache.markHomeReady(ThemeModeResolver.currentTheme(this@LoginActivity))
            } catch (_: Exception) {
            } finally {
                loginWarmFinished = true
            }
        }
    }

    /**
     * Low RAM, a heap class of at most 128 MB or a large heap of at most 256 MB counts as low
     * spec; an error counts as low spec too.
     */
    private fun isLowSpecDeviceForLogin(): Boolean {
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.isLowRamDevice || am.memoryClass <= 128 || am.largeMemoryClass <= 256
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Opens Home only with complete saved credentials; otherwise everything is reset so the user
     * can try again. The session is marked authenticated again with its stored token, and
     * first_splash_done is set before HomeActivity starts.
     */
    private fun abrirPremiumDepoisDoLogin() {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread

            val creds = try {
                AuthSessionManager.getSavedCredentials(this)
            } catch (_: Exception) {
                null
            }

            if (creds == null || !creds.isComplete()) {
                jaEntrouHome = false
                emRequisicao = false
                esconderLoading()
                setAuthUiReady()
                iniciarPollingConfiguracaoLogin()
                textStatus.text = "Não foi possível salvar a sessão. Tente entrar novamente."
                btnLogin.post { focusLogin() }
                return@runOnUiThread
            }

            // Marca a sessão atual como autenticada com o token salvo.
            try {
                val sessionSnapshot = PanelSessionState.snapshot(this)
                PanelSessionState.markAuthenticated(this, sessionSnapshot.token)
            } catch (_: Exception) {
            }

            try {
                // Marca o splash inicial como concluído.
                getSharedPreferences("home_boot_flow", MODE_PRIVATE)
                    .edit()
                    .putBoolean("first_splash_done", true)
                    .apply()
            } catch (_: Exception) {
            }

            val intent = Intent(this, HomeActivity::class.java)
            // The task is cleared, so this activity leaves the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("start_section", "home")
            intent.putExtra("reload_db", true)
            intent.putExtra("from_login_modal", true)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
    }

    /**
     * DeviceIdentity's MAC wins unless it is blank or all zeros; otherwise the first 6-byte,
     * non-zero interface address other than the two fixed values below is used in uppercase, and
     * all zeros is the last resort.
     */
    private fun getDeviceMacFormatted(): String {
        val deviceMac = try { DeviceIdentity.normalizedMac(this) } catch (_: Exception) { "" }
        if (deviceMac.isNotBlank() && deviceMac != "00:00:00:00:00:00") return deviceMac
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            for (ni in interfaces) {
                val mac = try { ni.hardwareAddress } catch (_: Exception) { null }
                if (mac != null && mac.size == 6 && mac.any { it != 0.toByte() }) {
                    val formatted = mac.joinToString(":") { "%02X".format(it) }
                    if (formatted != "02:00:00:00:00:00" && formatted != "00:00:00:00:00:00") return formatted
                }
            }
        } catch (_: Exception) {
        }
        return deviceMac.ifBlank { "00:00:00:00:00:00" }
    }

    private fun getAppVersion(): String {
        // versionName may be null; "-" is shown then and on any error.
        return try { packageManager.getPackageInfo(packageName, 0).versionName ?: "-" } catch (_: Exception) { "-" }
    }

    /**
     * 32-character lowercase hex digest of the UTF-8 bytes; an empty string if MD5 is unavailable.
     */
    private fun md5Compat(text: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            md.digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) { "" }
    }

    /**
     * Back is ignored during a request or Home entry; otherwise it asks before closing the app.
     */
    override fun onBackPressed() {
        if (jaEntrouHome || emRequisicao) return
        mostrarModalSairLogin()
    }

    /**
     * finishAffinity closes every activity of this task. The width is 42 % of the screen but at
     * least 320 dp, and any dismissal returns focus to login.
     */
    private fun mostrarModalSairLogin() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_home_exit)
        AppAccentManager.applyToView(dialog.window?.decorView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnNo = dialog.findViewById<Button>(R.id.btnExitNo)
        val btnYes = dialog.findViewById<Button>(R.id.btnExitYes)

        btnNo?.setOnClickListener { dialog.dismiss() }
        btnYes?.setOnClickListener {
            dialog.dismiss()
            finishAffinity()
        }
        dialog.setOnDismissListener { btnLogin.post { focusLogin() } }

        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.42f).toInt().coerceAtLeast(dpLogin(320)), ViewGroup.LayoutParams.WRAP_CONTENT)
        btnNo?.post { btnNo.requestFocus() }
    }

    /**
     * Credentials confirmed by the Xtream player API together with the endpoints tried, passed on
     * to salvarSessaoEEntrar.
     */
    private data class DirectXtreamAccess(
        val dns: String,
        val username: String,
        val password: String,
        val dnsList: List<String>,
        val expirationText: String,
        val playlistUrlHint: String = ""
    )

    /**
     * Three outcomes: access set means confirmed, a non-blank error means definitively rejected,
     * and neither means inconclusive, in which case the panel data is used.
     */
    private data class XtreamConfirmation(
        val access: DirectXtreamAccess? = null,
        val definitiveError: String = ""
    ) {
        val rejected: Boolean get() = definitiveError.isNotBlank()
    }

    /**
     * Compact single-panel layout for small screens that are not landscape. For 360x800 dp the
     * left panel hides and the right panel becomes 332 dp (width minus 28, within 300..390).
     */
    private fun ajustarLoginParaTelaPequena() {
        try {
            val metrics = resources.displayMetrics
            val screenWidthDp = resources.configuration.screenWidthDp
                .takeIf { it > 0 }
                ?: ((metrics.widthPixels / metrics.density).toInt())
            var screenHeightDp = resources.configuration.screenHeightDp
                .takeIf { it > 0 }
                ?: ((metrics.heightPixels / metrics.density).toInt())

            val wideLandscapeUi = isLoginWideLandscapeUi()
            val landscape = wideLandscapeUi || (screenWidthDp > screenHeightDp && screenWidthDp >= 700)
            val smallScreen = screenWidthDp < 900 || screenHeightDp < 520

            // The compact single-panel layout is only used on small screens outside wide landscape mode
            if (!smallScreen || landscape) {
                manterTelaCheiaCelular()
                return
            }

            leftPanel.visibility = View.GONE
            (rootContent as? ViewGroup)?.setPadding(dpLogin(12), dpLogin(6), dpLogin(12), dpLogin(6))

            rightPanel.layoutParams?.let { params ->
                params.width = dpLogin((screenWidthDp - 28).coerceIn(300, 390))
                rightPanel.layoutParams = params
            }

            findViewById<ImageView?>(R.id.logo)?.let { ajustarLogoResponsiva(it) }

            (rightPanel as? ViewGroup)?.setPadding(dpLogin(12), dpLogin(8), dpLogin(12), dpLogin(8))
            txtVersao.visibility = View.GONE

            mainCardsRow.layoutParams?.let { params ->
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                mainCardsRow.layoutParams = params
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Truncates toward zero: at density 1.5, 13 dp gives 19 px.
     */
    private fun dpLogin(value: Int): Int {
        val density = resources.displayMetrics.density
        return (value * density).toInt()
    }

    /**
     * Hides status and navigation bars and keeps the screen on; API 30 and later use the insets
     * controller, older versions the deprecated system UI flags. onCreate, onResume and regained
     * window focus all call it.
     */
    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(
                    WindowInsets.Type.statusBars() or
                        WindowInsets.Type.navigationBars()
                )
                window.insetsController?.systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
            }
        } catch (_: Exception) {
        }
    }

}
