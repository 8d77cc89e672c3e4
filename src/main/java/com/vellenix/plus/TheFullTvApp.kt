/*
 * Bootstraps the whole app process. onCreate runs a fixed sequence of initializers, each in its
 * own try/catch Throwable so a failing step is skipped and the rest still run. On television
 * devices it then calls ensureTvExperienceInitialized. The TV and mobile entry points are each
 * gated by an AtomicBoolean. Each registers ActivityLifecycleCallbacks that style activities by
 * class-name prefix: the mobile package versus the rest of com.vellenix.plus. The TV path also
 * checks identity, restores the DNS VPN and posts deferred work to the main looper, with delays
 * chosen by the device profile.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.cast.framework.CastContext
import com.vellenix.plus.mobile.FullscreenHelper
import com.vellenix.plus.mobile.MobileBottomNav
import com.vellenix.plus.mobile.SharedPanelStateBridge
import com.vellenix.plus.mobile.SingleTapHelper
import com.vellenix.plus.mobile.VencimentoHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.startsWith

class TheFullTvApp : Application() {

    /**
     * Built on first access, not in onCreate, using applicationContext rather than this.
     */
    val networkManager: NetworkManager by lazy { NetworkManager(applicationContext) }
    /**
     * Set only by registerGoogleTvEngageReceiver; a non-null value makes later registration
     * attempts return early.
     */
    private var googleTvEngageReceiver: GoogleTvEngageReceiver? = null

    /** Evita repetir bootstraps (acentos, lifecycle, receivers) que já rodaram num lado só. */
    private val tvExperienceInitialized = AtomicBoolean(false)
    /**
     * Flipped by compareAndSet in ensureMobileExperienceInitialized, so only the first caller
     * proceeds, even when calls race on different threads.
     */
    private val mobileExperienceInitialized = AtomicBoolean(false)

    /** Registro único do callback de acento da TV (registrado em ensureTvExperienceInitialized). */
    private val tvAccentLifecycleRegistered = AtomicBoolean(false)

    /**
     * If language wrapping throws, the unwrapped base context is attached, so the process still
     * starts with the system locale.
     */
    override fun attachBaseContext(base: Context) {
        val wrapped = try { AppLanguageManager.wrap(base) } catch (_: Throwable) { base }
        super.attachBaseContext(wrapped)
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so getInstance works from here on; calling it before onCreate throws
        // UninitializedPropertyAccessException from the lateinit field.
        instance = this

        // Every step below has its own try so one failure does not cancel the ones after it.
        try { CatalogIntegrityGuard.repairStaleRunningFlag(this) } catch (_: Throwable) {}

        try { AppLanguageManager.applyToResources(this) } catch (_: Throwable) {}

        // Guard de runtime antes de abrir qualquer Activity.
        try { AppRuntimeGuard.install(this) } catch (_: Throwable) {}

        try { VxEndpointRuntime.init(this) } catch (_: Throwable) {}

        try { AppGeneralConfig.init(this) } catch (_: Throwable) {}

        try { AppBackgroundManager.prepare(this) } catch (_: Throwable) {}

        // Sincronização de configuração de app geral em segundo plano.
        try { AppGeneralConfig.syncAsync(this, false) } catch (_: Throwable) {}

        // Agenda o trabalho de catálogo de 24 h.
        try { Catalog24hWorkScheduler.ensureScheduled(this) } catch (_: Throwable) {}

        // Only TV devices are bootstrapped here; the mobile bootstrap runs only when
        // ensureMobileExperienceInitialized is called.
        if (isTelevisionDevice()) {
            ensureTvExperienceInitialized()
        }
    }

    /**
     * Observa lifecycle para aplicar FullscreenHelper/SingleTapHelper em QUALQUER Activity
     * do mobile automaticamente.
     * Idempotente: chamar duas vezes não duplica callbacks.
     */
    fun ensureMobileExperienceInitialized() {
        // The first call changes false to true and continues; any later call sees true and
        // returns, so the callbacks below are never registered twice.
        if (!mobileExperienceInitialized.compareAndSet(false, true)) return

        try { Catalog24hWorkScheduler.ensureScheduled(this) } catch (_: Throwable) {}
        try { Catalog24hWorkScheduler.enqueueCatchUpIfPending(this) } catch (_: Throwable) {}

        // Every hook filters on the class-name prefix com.vellenix.plus.mobile.; an activity named
        // com.vellenix.plus.mobile.HomeActivity is handled, com.vellenix.plus.MainActivity is
        // ignored.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private fun applyMobile(activity: Activity) {
                if (!activity.javaClass.name.startsWith("com.vellenix.plus.mobile.")) return
                try { FullscreenHelper.apply(activity) } catch (_: Throwable) {}
                try { SingleTapHelper.apply(activity) } catch (_: Throwable) {}
            }
            // applyMobile runs on create, start and resume, so fullscreen and single-tap handling
            // are reapplied whenever the activity comes back to the foreground.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                applyMobile(activity)
                // Acento de cor somente para Activities do mobile.
                if (activity.javaClass.name.startsWith("com.vellenix.plus.mobile.")) {
                    // The accent is applied with true on creation and with false on resume.
                    try { com.vellenix.plus.mobile.AppAccentManager.applyToActivity(activity, true) } catch (_: Throwable) {}
                    try { AppBackgroundManager.applyToActivity(activity) } catch (_: Throwable) {}
                    // Auto-bind do BottomNav somente em Activities mobile.
                    try { MobileBottomNav.bind(activity) } catch (_: Throwable) {}
                }
            }
            override fun onActivityStarted(activity: Activity) = applyMobile(activity)
            override fun onActivityResumed(activity: Activity) {
                applyMobile(activity)
                if (activity.javaClass.name.startsWith("com.vellenix.plus.mobile.")) {
                    try { com.vellenix.plus.mobile.AppAccentManager.applyToActivity(activity, false) } catch (_: Throwable) {}
                    // BottomNav (re-bind defensivo).
                    try { MobileBottomNav.bind(activity) } catch (_: Throwable) {}
                }
            }
            // Dismissed on both pause and destroy, so nothing shown by VencimentoHelper stays tied
            // to an activity that has left the foreground.
            override fun onActivityPaused(activity: Activity) {
                if (activity.javaClass.name.startsWith("com.vellenix.plus.mobile.")) {
                    try { VencimentoHelper.dismissFor(activity) } catch (_: Throwable) {}
                }
            }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (activity.javaClass.name.startsWith("com.vellenix.plus.mobile.")) {
                    try { VencimentoHelper.dismissFor(activity) } catch (_: Throwable) {}
                }
            }
        })

        try { SharedPanelStateBridge.initializeForMobile(this) } catch (_: Throwable) {}
        // Pré-inicializa Cast (Chromecast), exceto em Fire TV.
        if (!FireTvCompat.isFireTv(this)) {
            try { CastContext.getSharedInstance(this) } catch (_: Throwable) {}
        }
        try { DevicePulseService.attach(this) } catch (_: Throwable) {}
    }

    /**
     * Inicializa a experiência Android TV.
     *
     * Idempotente: chamar múltiplas vezes não duplica nada.
     */
    fun ensureTvExperienceInitialized() {
        // Same one-shot gate as the mobile path.
        if (!tvExperienceInitialized.compareAndSet(false, true)) return

        try { Catalog24hWorkScheduler.ensureScheduled(this) } catch (_: Throwable) {}
        try { Catalog24hWorkScheduler.enqueueCatchUpIfPending(this) } catch (_: Throwable) {}

        // Registration has its own flag in addition to the gate above.
        if (tvAccentLifecycleRegistered.compareAndSet(false, true)) {
            registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
                // True only for app activities outside the mobile package: com.vellenix.plus.X
                // qualifies, com.vellenix.plus.mobile.X and activities from other packages do not.
                private fun isTvModule(activity: Activity): Boolean {
                    val name = activity.javaClass.name
                    return name.startsWith("com.vellenix.plus.") && !name.startsWith("com.vellenix.plus.mobile.")
                }
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    if (isTvModule(activity)) {
                        try { AppAccentManager.applyToActivity(activity, true) } catch (_: Throwable) {}
                        try { AppBackgroundManager.applyToActivity(activity) } catch (_: Throwable) {}
                    }
                }
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {
                    if (isTvModule(activity)) {
                        try { AppAccentManager.applyToActivity(activity, false) } catch (_: Throwable) {}
                        try { AppBackgroundManager.applyToActivity(activity) } catch (_: Throwable) {}
                    }
                }
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
        }

        // Perfil do aparelho; se a detecção falhar, usa um perfil conservador.
        val deviceProfile = try { TvPerformanceProfiles.detect(applicationContext) } catch (_: Throwable) {
            // Fallback used when detection throws; its fireTv and lowSpec values decide every
            // delay and skip below.
            TvPerformanceProfile(true, false, 128, 176, 264, 3, 24, 28, 260L)
        }
        val fireTv = deviceProfile.fireTv
        val lowSpec = deviceProfile.lowSpec
        // Verifica identidade antes de continuar; se falhar, interrompe a inicialização.
        val identityOk = try { OwnerCredentialGuard.install(this) } catch (_: Throwable) { true }
        // Returning here leaves tvExperienceInitialized set, so a later call will not retry the
        // remaining steps.
        if (!identityOk) return

        try { VxEndpointRuntime.init(this) } catch (_: Throwable) {}
        try { AppGeneralConfig.init(this) } catch (_: Throwable) {}
        // Limpa o cache DNS de apps ao iniciar.
        try { DnsAppResolver.clearCache() } catch (_: Throwable) {}
        try { registerGoogleTvEngageReceiver() } catch (_: Throwable) {}

        // Restaura a VPN; sem auto-reconnect, desativa antes de restaurar.
        if (!fireTv) {
            try {
                if (DnsVpnPreferences.isVpnEnabled(applicationContext) &&
                    !DnsVpnPreferences.isAutoReconnect(applicationContext)
                ) {
                    DnsVpnPreferences.disable(applicationContext)
                }
                DnsVpnController.restore(applicationContext)
                if (DnsVpnPreferences.isVpnEnabled(applicationContext) &&
                    DnsVpnPreferences.isAutoReconnect(applicationContext)
                ) {
                    // The profile is loaded when the delayed task runs, not when it is posted.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            DnsVpnController.startVpnBackground(
                                applicationContext,
                                DnsVpnPreferences.loadProfile(applicationContext),
                            )
                        } catch (_: Throwable) {}
                    }, 2500L)
                }
            } catch (_: Throwable) {}
        }

        // Pastas de BIOS: adiadas, e puladas em Fire TV ou TV fraca para não disputar o boot.
        if (!fireTv && !lowSpec) {
            Handler(Looper.getMainLooper()).postDelayed({
                try { NativeSystemFiles.ensureTheFullBiosFolders(applicationContext) } catch (_: Throwable) {}
            }, 4_000L)
        }

        // Pré-aquece o catálogo em memória após a indexação; mais tarde em aparelhos fracos.
        Handler(Looper.getMainLooper()).postDelayed({
            try { CatalogMemoryCache.warmAfterIndex(applicationContext) } catch (_: Throwable) {}
        }, if (!fireTv && !lowSpec) 250L else 550L)

        // Pulse e cache de futebol são tarefas frias; adiadas para não competir com a montagem da UI.
        Handler(Looper.getMainLooper()).postDelayed({
            try { DevicePulseService.attach(this) } catch (_: Throwable) {}
            if (!fireTv) {
                try { FootballCardsCacheScheduler.ensureScheduled(this) } catch (_: Throwable) {}
                try { PremiumCacheCleaner.runAuto(this) } catch (_: Throwable) {}
            }
        }, if (!fireTv && !lowSpec) 8_000L else 15_000L)
    }

    /**
     * Any one of four signals marks a TV: UI mode, the leanback feature, the television feature or
     * the Fire TV feature. Any exception yields false, so onCreate then skips the TV bootstrap.
     */
    private fun isTelevisionDevice(): Boolean {
        return try {
            val uiModeType = (getSystemService(UI_MODE_SERVICE) as? UiModeManager)?.currentModeType
            uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                packageManager.hasSystemFeature("android.hardware.type.television") ||
                packageManager.hasSystemFeature("amazon.hardware.fire_tv")
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Registers once, and only where GoogleTvLauncherManager reports support.
     */
    private fun registerGoogleTvEngageReceiver() {
        if (!GoogleTvLauncherManager.isSupported(applicationContext)) return
        if (googleTvEngageReceiver != null) return

        val receiver = GoogleTvEngageReceiver()
        val filter = IntentFilter("com.google.android.engage.action.PUBLISH_CONTINUATION")
        // Exported, but broadcasts are delivered only from senders holding the REQUEST_ENGAGE_DATA
        // permission; a null scheduler runs onReceive on the main thread.
        ContextCompat.registerReceiver(
            applicationContext,
            receiver,
            filter,
            "com.google.android.engage.REQUEST_ENGAGE_DATA",
            null,
            ContextCompat.RECEIVER_EXPORTED,
        )
        // Stored after registration succeeds, so a throw from registerReceiver leaves the field
        // null and a later call can try again.
        googleTvEngageReceiver = receiver
    }

    companion object {
        /**
         * Set in onCreate; reading it earlier throws.
         */
        internal lateinit var instance: TheFullTvApp

        @JvmStatic
        fun getInstance(): TheFullTvApp = instance
    }
}
