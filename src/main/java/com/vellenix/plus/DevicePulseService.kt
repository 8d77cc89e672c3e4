/*
 * Runs a background heartbeat that posts device and session details to a panel API while any of
 * the app's activities is visible, then applies the JSON reply to local state. attach registers
 * lifecycle callbacks: a started activity raises a visible count and starts a fixed-delay
 * schedule, a stopped one lowers it and stops the schedule at zero, and a resumed one becomes
 * currentActivity and asks for an extra throttled tick. Every tick runs on one daemon scheduler
 * thread. It repairs local credential stores, sends the form, and passes the reply through ordered
 * checks, most of which can end the tick early. Fields shared by the main thread and that
 * scheduler thread are volatile or atomic.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object DevicePulseService {
    private const val DEVICE_TYPE = ""
    /**
     * Delay between the end of one tick and the start of the next. The longer low-spec value is
     * used when TvPerformanceProfiles flags the device and also when that detection throws.
     */
    private const val POLL_INTERVAL_MS = 4_000L
    private const val POLL_INTERVAL_LOW_SPEC_MS = 8_000L
    /**
     * Set by attach. tick returns at once while it is null, so nothing is sent before attach.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Makes attach register the lifecycle callbacks at most once per process.
     */
    @Volatile private var attached = false
    /**
     * Handle of the periodic schedule. Null or cancelled means no polling, which ensureRunning and
     * stop rely on.
     */
    private var future: ScheduledFuture<*>? = null
    /**
     * Last rules_updated_at seen from the panel. Zero means none yet, so the first reply only
     * records it.
     */
    @Volatile private var lastRulesTs = 0L
    @Volatile private var lastReactivationSignal = ""
    @Volatile private var lastReactivationSignalAtMs = 0L
    /**
     * elapsedRealtime of the last accepted immediate check, used to drop requests closer than 700
     * ms.
     */
    private val lastImmediateRequestAt = AtomicLong(0L)
    /**
     * Consecutive ticks that found no session while a session screen was in front. It is reset
     * whenever a session exists or another screen is in front.
     */
    private val missingLocalSessionCount = AtomicInteger(0)
    private val reactivationSignalCount = AtomicInteger(0)
    /**
     * Main-thread handler used for the delayed first start and for posting access refreshes to the
     * UI.
     */
    private val main by lazy(LazyThreadSafetyMode.NONE) { Handler(Looper.getMainLooper()) }
    /**
     * Number of started but not yet stopped activities. Reaching zero stops polling.
     */
    @Volatile private var visibleCount = 0
    /**
     * Activity last resumed. A pause clears it only when it is still the same instance, so a late
     * pause of an older activity can't clear a newer one.
     */
    @Volatile internal var currentActivity: Activity? = null
    /**
     * Short timeouts and no retry keep a stalled panel call from holding the only scheduler thread
     * for long.
     */
    private val http by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
    /**
     * With a single thread, scheduled and immediate ticks never overlap. Daemon status and minimum
     * priority keep this thread from holding the process open or competing with the UI.
     */
    private val scheduler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "tf-device-pulse").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }
    }

    fun attach(application: Application) {
        if (attached) return
        attached = true
        appContext = application.applicationContext
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                visibleCount += 1
                ensureRunning()
            }
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
                runCatching { RemoteMessageManager.checkAndShow(activity) }
                runCatching { ContentAccessManager.ensureLoaded(activity) }
                runCatching { (activity as? VxLauncherBridgeActivity)?.applyAccessVisibility() }
                // Each resume also requests an immediate tick, so the panel state is rechecked
                // when the user returns to a screen.
                requestImmediateCheck(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                if (currentActivity === activity) currentActivity = null
            }
            override fun onActivityStopped(activity: Activity) {
                // The floor at zero keeps the count from going negative when stops outnumber
                // starts, for example when attach ran after an activity had already started.
                visibleCount = (visibleCount - 1).coerceAtLeast(0)
                if (visibleCount == 0) stop()
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // The delayed start makes polling begin even when no start callback follows attach.
        main.postDelayed({ ensureRunning() }, 2500L)
    }

    private fun ensureRunning() {
        // A live schedule already exists, so the repeated calls from every start and resume don't
        // stack schedules.
        if (future != null && future?.isCancelled == false) return
        // The interval is read once per new schedule, so a change in the device profile only
        // applies after stop and restart.
        val interval = runCatching {
            val ctx = appContext
            if (ctx != null && TvPerformanceProfiles.detect(ctx).lowSpec) POLL_INTERVAL_LOW_SPEC_MS else POLL_INTERVAL_MS
        }.getOrDefault(POLL_INTERVAL_LOW_SPEC_MS)
        // The first tick follows after 300 ms. The runCatching matters because a scheduled task
        // that throws is never run again by a ScheduledExecutorService.
        future = scheduler.scheduleWithFixedDelay({
            runCatching { tick() }
        }, 300L, interval, TimeUnit.MILLISECONDS)
    }

    fun requestImmediateCheck(activity: Activity? = null) {
        if (activity != null) currentActivity = activity
        ensureRunning()
        val now = SystemClock.elapsedRealtime()
        val previous = lastImmediateRequestAt.get()
        // Throttle example: a request at 1000 ms is accepted, one at 1500 ms is dropped (500 <
        // 700), and one at 1800 ms is accepted.
        if (now - previous < 700L) return
        // If another thread accepted a request in between, this compare fails, so only one of them
        // queues a tick.
        if (!lastImmediateRequestAt.compareAndSet(previous, now)) return
        runCatching {
            // The tick is queued on the same single thread, so it runs after any tick already in
            // progress. runCatching absorbs a rejection by the executor.
            scheduler.execute { runCatching { tick() } }
        }
    }

    private fun stop() {
        // cancel(false) lets a running tick finish. Nulling the field lets the next ensureRunning
        // create a fresh schedule.
        future?.cancel(false)
        future = null
    }

    private fun tick() {
        val ctx = appContext ?: return
        // When the saved credentials are valid they are copied into UserDB first, so the database
        // read below sees them.
        if (runCatching { AuthSessionManager.hasValidSavedCredentials(ctx) }.getOrDefault(false)) {
            runCatching { SessionPersistenceGuard.repairUserDbFromPrefs(ctx) }
        }
        val user = try { UserDB.getInstance(ctx).get() } catch (_: Exception) { null }
        val macFromDb = user?.get("mac")?.trim().orEmpty()
        // Uses the stored MAC, else the device's own normalized MAC. Without either, no pulse is
        // sent.
        val currentMac = macFromDb.ifBlank { try { DeviceIdentity.normalizedMac(ctx) } catch (_: Exception) { "" } }
        if (currentMac.isBlank()) return

        // A local session needs non-blank dns, username and password in the UserDB row.
        val hasLocalSession = user != null &&
            user["dns"]?.trim().orEmpty().isNotBlank() &&
            user["username"]?.trim().orEmpty().isNotBlank() &&
            user["password"]?.trim().orEmpty().isNotBlank()
        var localCredentials = runCatching { AuthSessionManager.getSavedCredentials(ctx).isComplete() }.getOrDefault(false)
        // This is the reverse repair: the database row refills the preferences, and completeness
        // is then checked again.
        if (!localCredentials && hasLocalSession) {
            runCatching { SessionPersistenceGuard.repairPrefsFromUserDb(ctx) }
            localCredentials = runCatching { AuthSessionManager.getSavedCredentials(ctx).isComplete() }.getOrDefault(false)
        }
        val hasAnySession = localCredentials || hasLocalSession
        val onSessionScreen = currentActivity is VxCorePanelActivity || currentActivity is VxLauncherBridgeActivity
        // Without any session, a session screen in front stops the tick before the request. The
        // miss counter is raised unless login grace is active. On other screens the counter resets
        // and the pulse still goes out.
        if (hasAnySession) {
            missingLocalSessionCount.set(0)
        } else if (onSessionScreen) {
            if (PanelSessionState.isInLoginGrace(ctx)) return
            missingLocalSessionCount.incrementAndGet()
            return
        } else {
            missingLocalSessionCount.set(0)
        }
        // Taken before the request. A reply that arrives after the session has changed is
        // discarded.
        val sessionSnapshot = PanelSessionState.snapshot(ctx)
        PanelSessionState.isInLoginGrace(ctx, 45_000L)
        runCatching { currentActivity?.let { RemoteMessageManager.checkAndShow(it) } }

        val androidId = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        }.getOrDefault("")
        val appVersion = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty() }.getOrDefault("")
        val activeServer = runCatching { MultiServerManager.getActive(ctx) }.getOrNull()

        // Device name joins the non-blank manufacturer and model with a space, for example maker
        // "X" and model "Y" give "X Y". Any exception while building the form ends the tick
        // quietly.
        val form = try {
            FormBody.Builder()
                .add("api_action", "device_pulse")
                .add("mac", currentMac)
                .add("device_type", DEVICE_TYPE)
                .add("session_check", "1")
                .add("session_token", sessionSnapshot.token)
                .add("active_server_key", activeServer?.key.orEmpty())
                .add("active_server_namespace", activeServer?.let { MultiServerManager.namespaceFor(it) }.orEmpty())
                .add("nome_cliente", user?.get("nome_cliente").orEmpty())
                .add("whatsapp", user?.get("whatsapp").orEmpty())
                .add("device_name", listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" "))
                .add("device_brand", Build.BRAND.orEmpty())
                .add("device_model", Build.MODEL.orEmpty())
                .add("android_version", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                .add("app_version", appVersion)
                .add("android_id", androidId)
                .build()
        } catch (_: Exception) { return }

        val request = Request.Builder().url(VxEndpointRuntime.Api.USERS_PANEL_API).post(form).build()
        try {
            // use closes the response body on every path, including the early returns inside.
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (raw.isBlank()) return
                // First parses the trimmed body with a leading byte order mark removed. If that
                // fails, it parses the span from the first '{' to the last '}', so
                // "<pre>{...}</pre>" yields "{...}". Otherwise the tick ends.
                val obj = try { JSONObject(raw.trim().removePrefix("\uFEFF")) } catch (_: Throwable) {
                    val start = raw.indexOf('{')
                    val end = raw.lastIndexOf('}')
                    val parsed = if (start >= 0 && end > start) try { JSONObject(raw.substring(start, end + 1)) } catch (_: Throwable) { null } else null
                    parsed ?: return
                }

                // Drops the reply if the session snapshot taken before the request is no longer
                // current.
                if (!PanelSessionState.isCurrent(ctx, sessionSnapshot)) return

                // Branding fallbacks: revendedor_id, then owner_id, then 0, with negatives clamped
                // to 0. logo_url falls back to revenda_logo_url, and logo_version to
                // logo_updated_at.
                if (obj.has("logo_url") || obj.has("revenda_logo_url") || obj.has("branding_revision") || obj.has("logo_version")) {
                    runCatching {
                        PanelBrandingManager.updateRemoteBranding(
                            ctx,
                            obj.optInt("revendedor_id", obj.optInt("owner_id", 0)).coerceAtLeast(0),
                            obj.optString("logo_url").ifBlank { obj.optString("revenda_logo_url") },
                            obj.optLong("logo_version", obj.optLong("logo_updated_at", 0L)).coerceAtLeast(0L),
                            obj.optString("branding_revision")
                        )
                    }
                }

                // Locale.US keeps lowercasing independent of the device language.
                val status = obj.optString("status").trim().lowercase(Locale.US)
                if (status == "") PanelSessionState.updateToken(ctx, obj.optString("session_token"))
                val explicitLogout = obj.optBoolean("logout", false)
                val forceLogin = obj.optBoolean("force_login", false)
                val macPending = obj.optBoolean("mac_pending", false)
                val macHasCredentials = obj.optBoolean("mac_has_credentials", status == "")
                // Null when the key is absent, so the stale-registration check below only fires on
                // an explicit false.
                val macRegistered = if (obj.has("mac_registered")) obj.optBoolean("mac_registered") else null
                val blockReason = obj.optString("block_reason").trim().lowercase(Locale.US)
                val vencimentoPago = obj.optString("vencimento").trim()
                val expiredByStatus = status == "expired"
                // The account counts as expired if status says so, if block_reason is "expired",
                // or if MacPanelSync judges the vencimento date to be past.
                val expiredByDate = expiredByStatus ||
                    blockReason == "expired" ||
                    MacPanelSync.isExpirationExpired(vencimentoPago)
                if (expiredByDate) {
                    // An active local renewal wins: its expiry text is written and the rest of the
                    // reply is ignored.
                    if (PaymentRenewalApplier.hasActiveLocalRenewal(ctx)) {
                        AuthSessionManager.updateExpiration(ctx, PaymentRenewalApplier.expiryText(ctx))
                        return
                    }
                    // Conta vencida sem renovação local: só grava o vencimento informado pelo painel.
                    val userForClose = user ?: try { UserDB.getInstance(ctx).get() } catch (_: Exception) { null }
                    // Only rewrites the row when the panel's date is non-blank and differs from
                    // the stored one. Other fields are kept, and currentMac is used when the
                    // stored MAC is blank.
                    if (userForClose != null && vencimentoPago.isNotBlank() &&
                        vencimentoPago != (userForClose["vencimento"] ?: "").trim()
                    ) {
                        try {
                            UserDB.getInstance(ctx).salvar(
                                (userForClose["mac"] ?: "").ifBlank { currentMac },
                                userForClose["dns"] ?: "",
                                userForClose["username"] ?: "",
                                userForClose["password"] ?: "",
                                vencimentoPago,
                                userForClose["nome_cliente"] ?: "",
                                userForClose["whatsapp"] ?: ""
                            )
                            AuthSessionManager.updateExpiration(ctx, vencimentoPago)
                        } catch (_: Exception) {}
                    }
                    clearReactivationSignal()
                    return
                }

                // The panel's own reason is used if present. Otherwise logout maps to
                // user_deleted, a pending MAC or "waiting" maps to session_pending, and anything
                // else maps to panel_reactivation.
                val reason = obj.optString("reason").trim().ifBlank {
                    when {
                        explicitLogout -> "user_deleted"
                        macPending || status == "waiting" -> "session_pending"
                        else -> "panel_reactivation"
                    }
                }
                val terminalReason = reason.lowercase(Locale.US) in setOf(
                    "user_deleted",
                    "credentials_removed",
                    "mac_not_registered",
                    "device_removed",
                    "account_removed"
                )
                // macRegistered and macHasCredentials must both be false for this to match. A
                // missing mac_registered never matches.
                val staleMissingRegistration = macRegistered == false && macHasCredentials == false
                // While a session exists, any of these signals ends the tick after resetting the
                // reactivation tracking.
                if (hasAnySession && (explicitLogout || forceLogin || terminalReason || staleMissingRegistration)) {
                    clearReactivationSignal()
                    return
                }
                if (status != "") {
                    clearReactivationSignal()
                    return
                }

                val userBlocked = obj.optBoolean("blocked", false)
                // The tv_blocked and inactive reasons show a fixed message.
                if (userBlocked && (blockReason == "tv_blocked" || blockReason == "inactive")) {
                        MacPanelSync.forcarBloqueio(ctx, "Acesso bloqueado pelo painel.", obj); return
                    }
                    // Any other block shows the panel's block_message, or a default text when that
                    // is blank.
                    if (userBlocked) { MacPanelSync.forcarBloqueio(ctx, obj.optString("block_message").ifBlank { "Aplicativo em manutenção." }, obj); return }

                val rulesTs = obj.optLong("rules_updated_at", 0L)
                // Rules reload only when the timestamp grows past a known one. With a last value
                // of 100, a reply of 120 invalidates the cache, reloads it and refreshes the UI.
                // With a last value of 0, 120 is only stored.
                if (rulesTs > lastRulesTs && lastRulesTs > 0) {
                    runCatching { ContentAccessManager.invalidateCache() }
                    runCatching { ContentAccessManager.ensureLoaded(ctx) }
                    postAccessRefresh()
                }
                // A missing or zero timestamp keeps the previous value.
                if (rulesTs > 0) lastRulesTs = rulesTs

                val userForClose = user ?: try { UserDB.getInstance(ctx).get() } catch (_: Exception) { null }
                if (userForClose != null) {
                    val newVenc = obj.optString("vencimento").trim()
                    if (newVenc.isNotBlank()) {
                        val currentVencimento = (userForClose["vencimento"] ?: "").trim()
                        val savedVencimento = runCatching { AuthSessionManager.getSavedCredentials(ctx).vencimento.trim() }.getOrDefault("")
                        // Acts when the panel's date differs from either store. The database row
                        // is rewritten only if it differs there, while the preferences and the
                        // panel screen are always updated. Example: the database already has the
                        // new date but the preferences don't, so only the preferences change.
                        if (newVenc != currentVencimento || newVenc != savedVencimento) {
                            try {
                                if (newVenc != currentVencimento) {
                                    UserDB.getInstance(ctx).salvar(
                                        currentMac,
                                        userForClose["dns"] ?: "",
                                        userForClose["username"] ?: "",
                                        userForClose["password"] ?: "",
                                        newVenc,
                                        userForClose["nome_cliente"] ?: "",
                                        userForClose["whatsapp"] ?: ""
                                    )
                                }
                                // The screen refresh is posted to the UI thread because this code
                                // runs on the scheduler thread.
                                AuthSessionManager.updateExpiration(ctx, newVenc)
                                (currentActivity as? VxCorePanelActivity)?.runOnUiThread { (currentActivity as? VxCorePanelActivity)?.refreshAccountExpirationFromPanel() }
                            } catch (_: Exception) {}
                        }
                    }

                    // A parse failure is treated as an empty server list.
                    val servers = runCatching { MultiServerManager.parseFromResponse(obj) }.getOrDefault(emptyList())
                    // Defaults to the parsed size, so a missing server_count counts as complete.
                    val serverCount = obj.optInt("server_count", servers.size)
                    // A list counts as complete when it is non-empty and covers server_count. For
                    // example, 2 parsed servers against a count of 3 is incomplete, and neither
                    // branch below runs.
                    val completeServerSnapshot = servers.isNotEmpty() && (serverCount <= 0 || servers.size >= serverCount)
                    val serverSwitchSettling = MultiServerManager.isServerSwitchSettling(ctx)

                    if (completeServerSnapshot) {
                        // Allowed credentials sync the local list. Otherwise, while a session
                        // exists and no server switch is settling, the local selection is
                        // reconciled and the tick ends.
                        if (MultiServerManager.activeCredentialsAreAllowed(ctx, servers)) {
                            MultiServerManager.syncAvailableFromPanel(ctx, servers)
                        } else if (hasAnySession && !serverSwitchSettling) {
                            // As credenciais ativas não estão na lista do painel: reconcilia a seleção local.
                            MultiServerManager.reconcilePanelSelection(ctx, servers)
                            clearReactivationSignal()
                            return
                        }
                    } else if (servers.isEmpty()) {
                        // With no server list, credential signatures are compared
                        // case-insensitively. A mismatch ends the tick.
                        val panelSignature = obj.optString("credentials_signature").trim()
                        val localSignature = MultiServerManager.credentialsSignature(ctx)
                        val apiCredentialMismatch = hasAnySession && !serverSwitchSettling &&
                            panelSignature.isNotBlank() && localSignature.isNotBlank() &&
                            !panelSignature.equals(localSignature, ignoreCase = true)
                        if (apiCredentialMismatch) {
                            clearReactivationSignal()
                            return
                        }

                        val panelDns = obj.optString("dns").trim().trimEnd()
                        val panelUser = obj.optString("username").trim()
                        val panelPass = obj.optString("password")
                        val localDns = (userForClose["dns"] ?: "").trim().trimEnd()
                        val localUser = (userForClose["username"] ?: "").trim()
                        val localPass = userForClose["password"] ?: ""
                        // DNS compares case-insensitively, the username compares after trimming,
                        // and the password compares exactly as stored.
                        val dnsChanged = !localDns.equals(panelDns, ignoreCase = true)
                        val userChanged = localUser != panelUser
                        val passChanged = localPass != panelPass
                        // Applies only when the panel sent no signature but did send a full set of
                        // credentials that differ from the local ones.
                        val credentialsMissingButHeartbeatHasCredentials = hasAnySession && !serverSwitchSettling &&
                            panelSignature.isBlank() && panelDns.isNotBlank() && panelUser.isNotBlank() && panelPass.isNotBlank() &&
                            (dnsChanged || userChanged || passChanged)
                        if (credentialsMissingButHeartbeatHasCredentials) {
                            clearReactivationSignal()
                            return
                        }
                    }
                }
                // Reaching the end without an early return also resets the reactivation tracking.
                clearReactivationSignal()
            }
        } catch (_: Exception) {}
    }

    private fun clearReactivationSignal() {
        // Locks on the object, so the three fields are reset together and any other holder of the
        // same lock sees a consistent state.
        synchronized(this) {
            lastReactivationSignal = ""
            lastReactivationSignalAtMs = 0L
            reactivationSignalCount.set(0)
        }
    }

    private fun confirmReactivationSignal(reason: String): Boolean {
        synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            val sameSignal = lastReactivationSignal == reason
            val recent = lastReactivationSignalAtMs > 0L && now - lastReactivationSignalAtMs <= 25_000L
            lastReactivationSignal = reason
            lastReactivationSignalAtMs = now
            if (!sameSignal || !recent) {
                reactivationSignalCount.set(1)
                return false
            }
            return reactivationSignalCount.incrementAndGet() >= 2
        }
    }

    private fun postAccessRefresh() {
        // Posts twice, now and after 1.5 s. currentActivity is read when each post runs, so an
        // activity resumed in between is also refreshed.
        main.post { notifyAccessChanged(currentActivity) }
        main.postDelayed({ notifyAccessChanged(currentActivity) }, 1500L)
    }

    /**
     * getMethod only finds a public no-argument onAccessRulesChanged. When it is absent, the
     * resulting exception is absorbed by runCatching.
     */
    private fun notifyAccessChanged(activity: Activity?) {
        runCatching { (activity as? VxLauncherBridgeActivity)?.applyAccessVisibility() }
        if (activity != null) {
            // Telas que expõem onAccessRulesChanged() são avisadas por reflexão.
            runCatching { activity.javaClass.getMethod("onAccessRulesChanged").invoke(activity) }
        }
    }
}
