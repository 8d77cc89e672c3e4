package com.vellenix.plus

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class LoginActivity : LocalizedActivity() {

    private val loginUrl: String
        get() = VxEndpointRuntime.Api.AUTH

    private val testUrl: String
        get() = VxEndpointRuntime.Api.TESTE

    // "tv" for television UI mode or leanback devices, otherwise "mobile".
    internal fun panelDeviceType(): String {
        // uiMode also carries night-mode bits, so only the type bits are compared after masking.
        val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        return if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            "tv"
        } else {
            "mobile"
        }
    }

    /**
     * Built fresh on each read, so a changed MAC or device type is picked up by the next request.
     */
    private val loginConfigUrl: String
        get() = VxEndpointRuntime.Api.AUTH +
            "&action=config" +
            "&device_type=" + panelDeviceType() +
            "&mac=" + URLEncoder.encode(macAtual, "UTF-8")

    private val macLookupUrl: String
        get() = VxEndpointRuntime.Api.USERS_PANEL_API +
            "&api_action=mac_lookup" +
            "&device_type=" + panelDeviceType() +
            "&mac=" + URLEncoder.encode(macAtual, "UTF-8")

    /**
     * Unsynchronized lazy init, so the first access must not race between threads.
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
     * Short limits for the background config poll: the 12 s call timeout caps each whole request,
     * so a slow server cannot keep one poll hanging indefinitely.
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
     * Runs on the main thread, so the polling runnable can touch views and the non-volatile tick
     * counter directly.
     */
    private val configPollingHandler = Handler(Looper.getMainLooper())
    private val configPollingIntervalMs = 5000L
    // Polls the login config every tick and the MAC lookup every second tick.
    private val configPollingRunnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends the polling chain; clearing configPollingActive is
            // enough to stop it.
            if (!configPollingActive || jaEntrouHome || isFinishing || isDestroyed) return
            consultarConfiguracaoLogin(silent = true, fromPolling = true)
            // The counter is incremented before the check, so the MAC lookup runs on ticks 2, 4,
            // 6…, about every 10 s at a 5 s interval.
            configPollingTick++
            if (configPollingTick % 2 == 0 && !emRequisicao && !panelLookupBusy) {
                consultarMacNoPainel(iniciadoPeloUsuario = false)
            }
            // Reposted after the work is queued, so each delay counts from the end of the previous
            // run.
            configPollingHandler.postDelayed(this, configPollingIntervalMs)
        }
    }

    private val trialActivationHandler = Handler(Looper.getMainLooper())
    private val trialPropagationWaitMs = 30_000L
    private var trialActivationRunnable: Runnable? = null
    @Volatile private var trialActivationCountdownActive = false

    private val trialLoginRetryHandler = Handler(Looper.getMainLooper())
    private val trialAutoLoginRetryDelayMs = 2500L
    @Volatile private var trialAutoLoginRetriesRemaining = 0
    private var trialLoginRetryRunnable: Runnable? = null

    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioNormal: RadioButton
    private lateinit var radioCode: RadioButton
    private lateinit var radioMac: RadioButton
    private lateinit var btnLogin: Button
    private var btnTestarGratis: Button? = null
    private lateinit var txtMac: TextView
    private lateinit var txtMacFooter: TextView
    private lateinit var txtMacFooter2: TextView
    private lateinit var imgQrFooter: ImageView
    private var txtVersao: TextView? = null
    private var txtMacStatus: TextView? = null
    internal lateinit var textStatus: TextView
    private lateinit var loadingOverlay: View
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingText: TextView
    private lateinit var loadingPercent: TextView
    private var loadingGif: ImageView? = null
    private var loginLoadingTicker: Runnable? = null
    private var loginLoadingLastProgress = 0
    private var loginLoadingStableDoneTicks = 0
    private val loginLoadingHandler = Handler(Looper.getMainLooper())
    private val loginRecoveryHandler = Handler(Looper.getMainLooper())
    private var loginLastObservedProgress = -1
    private var loginLastProgressAt = 0L
    private var loginRecoveryStartedAt = 0L
    // Watchdog: restores the login UI when the loading overlay shows no progress for too long.
    private val loginRecoveryRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed || !::loadingOverlay.isInitialized) return
            // An overlay that is no longer visible means the operation ended, so the watchdog
            // resets and stops rescheduling itself.
            if (loadingOverlay.visibility != View.VISIBLE) {
                resetLoginRecoveryWatchdog()
                return
            }

            val now = SystemClock.elapsedRealtime()
            // After entering home a slower step is tolerated: 150 s before recovery instead of 60
            // s.
            val stallMs = if (jaEntrouHome) 150_000L else 60_000L
            val started = loginRecoveryStartedAt
            // Taking the later of the two times stops a progress timestamp from an earlier attempt
            // from counting as stalled time.
            val reference = maxOf(loginLastProgressAt, loginRecoveryStartedAt)
            val elapsedSinceStart = now - started
            val stalledFor = now - reference

            // Both windows must pass. Example: start at 10 s, last progress at 50 s, now 115 s
            // gives 105 s since start and 65 s stalled, so recovery runs with the 60 s limit. A
            // zero start time never triggers recovery.
            if (started > 0L && elapsedSinceStart >= stallMs && stalledFor >= stallMs) {
                recoverLoginUi("A operação demorou demais. Verifique a conexão e tente novamente.")
                return
            }

            // Rechecks every 5 s while the overlay stays visible.
            loginRecoveryHandler.postDelayed(this, 5_000L)
        }
    }

    private lateinit var txtLoginTitle: TextView
    private lateinit var txtEntrarHint: TextView
    private lateinit var txtSuporteLogin: TextView
    private var rootContent: View? = null
    private var leftPanel: View? = null
    private var rightPanel: View? = null
    private var mainCardsRow: View? = null
    private var loginPaletteApplied = false
    private var paletteRefreshPosted = false

    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false
    @Volatile private var configPollingActive = false
    private var configPollingTick = 0
    @Volatile private var configPollingBusy = false
    @Volatile private var panelLookupBusy = false
    @Volatile private var initialPanelLookupStarted = false
    @Volatile private var macWaitingPollingActive = false
    @Volatile internal var currentLoginAttemptId: Long = 0L
    @Volatile private var macWaitingPollingAttemptId: Long = 0L
    private val macWaitingPollingIntervalMs = 5_000L
    private var macAtual = ""
    private var activeLoginModeFromPanel = "normal"
    @Volatile private var autoLoginDisparado = false
    @Volatile private var autoMacTestEnabledFromPanel = false
    @Volatile private var autoTrialDisparado = false
    @Volatile private var autoTrialFalhouNestaSessao = false
    @Volatile private var autoTrialTentativaFinalizada = false
    @Volatile private var loginWarmStarted = false
    @Volatile private var loginWarmFinished = false
    @Volatile private var loginWarmStartedAt = 0L
    @Volatile private var macRegisteredOnPanel = false
    @Volatile private var macHasCredentialsOnPanel = false
    @Volatile private var monitorandoDownload = false
    @Volatile private var suppressPanelAutoLoginForExpiredSession = false
    @Volatile private var testButtonEnabledFromPanel = true
    @Volatile private var testEnabledFromPanel = true
    @Volatile private var qrcodeEnabledFromPanel = true
    @Volatile private var pendingPanelServers: List<MultiServerManager.ServerProfile> = emptyList()
    @Volatile private var lastAppliedConfigUiSignature = ""
    @Volatile private var lastAppliedBrandingSignature = ""
    @Volatile private var lastAppliedBrandingOwner = -1
    @Volatile private var lastAppliedQrSignature = ""

    private var normalFieldsContainer: LinearLayout? = null

    private var codeFieldsContainer: LinearLayout? = null

}
