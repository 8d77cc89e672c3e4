/*
 * Downloads an IPTV catalog of live channels, movies and series with their categories through the
 * player_api JSON interface, with M3U playlists as an alternative source, normalizes it into six
 * JSON array files and publishes them into a per-namespace active cache directory. requestStart
 * throttles callers and flags the run in the iptv SharedPreferences before starting the foreground
 * service, whose onStartCommand runs processIntent on one worker thread per instance.
 * processIntent validates access and writes every section into a staging directory (cacheFile
 * resolves there while workingCacheDir is set); publishStagedCache then moves only changed
 * sections into place. Progress, errors and cache_pronto go through setState, which, like the long
 * download loops, stops acting once the stored server_generation differs from the one the run
 * started with. Unless nothing changed and the existing index is intact, the run ends by handing
 * off to M3UIndexForegroundService with per-section index flags.
 */
package com.vellenix.plus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.buffer
import okio.sink
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-run state sits in volatile fields because processIntent runs on a worker thread while
 * lifecycle callbacks such as onTimeout arrive on the main thread; workerRunning allows only one
 * run per service instance.
 */
class M3UCacheService : Service() {

    /**
     * Companion members are process-wide, so the start throttle is shared by every caller and
     * every service instance.
     */
    companion object {
        private const val TAG = "M3UCacheService"
        private const val CHANNEL_ID = "m3u_cache"
        private const val NOTIF_ID = 910
        private const val START_DEBOUNCE_MS = 6_000L
        private const val FILE_LIVE_CAT_JSON = "cache_live_cat.json"
        private const val FILE_LIVE_JSON = "cache_live.json"
        private const val FILE_SERIES_CAT_JSON = "cache_series_cat.json"
        private const val FILE_SERIES_JSON = "cache_series.json"
        private const val FILE_VOD_CAT_JSON = "cache_vod_cat.json"
        private const val FILE_VOD_JSON = "cache_vod.json"
        const val KEY_EPG_STREAM_ID_SCHEMA_VERSION = "epg_stream_id_schema_version"
        const val EPG_STREAM_ID_SCHEMA_VERSION = 3
        /**
         * Elapsed-realtime time of the last accepted start request; requestStart reads and sets it
         * only inside its synchronized block, so the check and the update happen together.
         */
        @Volatile private var lastStartRequestAt = 0L

        private const val KEY_DOWNLOAD_PERCENT = "download_percent"
        private const val KEY_DOWNLOAD_PHASE = "download_phase"
        private const val KEY_DOWNLOAD_ERROR = "download_error"

        /**
         * Saved section sizes: saveCacheMeta writes them after a run and oldCount reads them on
         * the next run as the old counts that publishStagedCache compares against.
         */
        private const val KEY_CACHE_LIVE_SIZE = "cache_live_size"
        private const val KEY_CACHE_VOD_SIZE = "cache_vod_size"
        private const val KEY_CACHE_SERIES_SIZE = "cache_series_size"
        private const val KEY_CACHE_LIVE_CAT_SIZE = "cache_live_cat_size"
        private const val KEY_CACHE_VOD_CAT_SIZE = "cache_vod_cat_size"
        private const val KEY_CACHE_SERIES_CAT_SIZE = "cache_series_cat_size"

        private fun commitFile(file: File, target: File) {
            if (target.exists() && !target.delete()) {
                throw IllegalStateException("m3u_target_delete_failed:${target.name}")
            }
            // renomeia quando possível; senão copia e remove o temporário
            if (!file.renameTo(target)) {
                file.copyTo(target, overwrite = true)
                file.delete()
            }
        }

        /**
         * Returns true only when the service start call was issued, and false when a non-stale run
         * is already flagged, the throttle rejects the call, or starting the service throws. The
         * running flags are written before the start so other callers see the run at once. The
         * extras callback may add or override intent extras; server_generation and
         * server_namespace come from preferences only when the callback did not set them.
         */
        fun requestStart(
            context: Context,
            force: Boolean = false,
            preserveExistingCache: Boolean = false,
            extras: (Intent) -> Unit = {}
        ): Boolean {
            val appContext = context.applicationContext
            val prefs: SharedPreferences = appContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            try {
                // Called before the running flag is read below; any exception it throws is
                // swallowed so it can never block a start.
                CatalogIntegrityGuard.repairStaleRunningFlag(appContext)
            } catch (_: Exception) {
            }
            // Monotonic clock for the throttle, so wall-clock changes cannot reopen or block it;
            // the staleness check below uses wall-clock time because last_auto_update_try is
            // stored that way.
            val now = SystemClock.elapsedRealtime()
            // Forced starts and outdated EPG schemas skip the start throttle
            val bypassThrottle = force || prefs.getInt("epg_stream_id_schema_version", 0) < 3
            // Locks the companion object so two concurrent callers cannot both pass the running
            // and throttle checks and both start a run.
            synchronized(this) {
                val running = prefs.getBoolean("download_running", false)
                val lastTry = prefs.getLong("last_auto_update_try", 0L)
                // A running flag older than 20 minutes is treated as stale
                val stale = running && lastTry > 0L && System.currentTimeMillis() - lastTry > 1_200_000L
                // Example: running true with lastTry 5 minutes ago is not stale, so the call
                // returns false; with lastTry 25 minutes ago it is stale and the start proceeds as
                // if idle. A running flag with lastTry 0 is never treated as stale.
                if (running && !stale) return false
                // Example: a previous accepted request at 10_000 ms and this one at 13_000 ms
                // differ by 3_000, below 6000, so a non-forced call is rejected. A bypassing call
                // still records its time, which throttles the calls after it.
                if (!bypassThrottle && now - lastStartRequestAt < 6000L) return false
                lastStartRequestAt = now
            }
            // cache_pronto is cleared unless the caller asked to keep the existing cache and one
            // was ready; the same combined value travels in the intent, so processIntent makes the
            // same choice.
            val cacheReady = prefs.getBoolean("cache_pronto", false)
            // apply() updates the in-memory preferences at once, so the service reading the same
            // preferences in this process already sees these flags.
            prefs.edit()
                .putBoolean("cache_pronto", preserveExistingCache && cacheReady)
                .putBoolean("download_running", true)
                .putBoolean("download_just_finished", false)
                .putInt("download_percent", 0)
                .putString("download_phase", "start")
                .putLong("last_auto_update_try", System.currentTimeMillis())
                .putInt("catalog_sync_owner_pid", android.os.Process.myPid())
                .putLong("catalog_sync_heartbeat", System.currentTimeMillis())
                .remove("download_error")
                .apply()
            return try {
                val intent = Intent(appContext, M3UCacheService::class.java)
                intent.putExtra("preserve_existing_cache", preserveExistingCache && cacheReady)
                extras(intent)
                if (!intent.hasExtra("server_generation")) {
                    intent.putExtra("server_generation", prefs.getLong("server_generation", 0L))
                }
                if (!intent.hasExtra("server_namespace")) {
                    val namespace = prefs.getString("active_server_namespace", "default")
                    intent.putExtra("server_namespace", namespace ?: "default")
                }
                // From API 26 a start from the background must use startForegroundService, after
                // which the service must call startForeground promptly; onCreate does that.
                if (Build.VERSION.SDK_INT >= 26) {
                    appContext.startForegroundService(intent)
                } else {
                    appContext.startService(intent)
                }
                true
            } catch (_: Exception) {
                // Only the running flag is reset; the phase, percent and cache_pronto written
                // above stay as written.
                prefs.edit().putBoolean("download_running", false).apply()
                false
            }
        }
    }

    /**
     * Counter seeded with the current wall-clock time; nextId increments it to give series items
     * without any id a series_id that is distinct within this service instance.
     */
    private val seq = AtomicLong(System.currentTimeMillis())
    /**
     * Set by onStartCommand with compareAndSet so only one worker thread runs per instance; the
     * worker's finally block sets it back to false.
     */
    private val workerRunning = AtomicBoolean(false)
    /**
     * Kept so onTimeout can interrupt the running worker; cleared when the worker ends.
     */
    @Volatile private var workerThread: Thread? = null
    /**
     * Namespace chosen by processIntent; selects both the active cache directory through
     * XtreamCatalogSyncState.activeDir and the staging directory created for the run.
     */
    @Volatile private var activeCacheNamespace = "default"
    /**
     * Server generation this run belongs to; a value of 0 or less disables the checks in
     * isServerGenerationCurrent.
     */
    @Volatile private var expectedServerGeneration = 0L
    /**
     * Staging directory of the current run; while non-null, cacheFile writes there instead of into
     * the active directory. processIntent sets it to null after publishing and again in its
     * finally block.
     */
    @Volatile private var workingCacheDir: File? = null
    /**
     * True when the intent asked to keep the existing cache and cache_pronto was still set when
     * processIntent began; setState and publishStagedCache then keep the old ready flag and old
     * sections.
     */
    @Volatile private var preserveExistingCacheReady = false
    /**
     * Whether startForeground succeeded; onStartCommand retries once per start and abandons the
     * run if it still fails.
     */
    @Volatile private var foregroundReady = false
    /**
     * Last notified percent, phase and time, used by updateProgress to drop near-duplicate
     * notification updates; only the worker thread touches them.
     */
    private var lastNotifPercent = -1
    private var lastNotifPhase = ""
    private var lastNotifAtMs = 0L
    /**
     * Built on first use from the shared Xtream builder, with a 180 s read timeout and a pool of
     * two idle connections; onTimeout cancels its calls and evicts its connections.
     */
    private val apiClient: OkHttpClient by lazy {
        AppHttpClientFactory.newXtreamBuilder(applicationContext)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(2, 2, TimeUnit.MINUTES))
            .build()
    }

    /**
     * Enters the foreground as soon as the service is created, meeting the deadline that follows
     * startForegroundService; the result is kept for onStartCommand.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        foregroundReady = safeStartForeground(0, "start")
    }

    /**
     * Each start is either rejected (no foreground, or a worker already active) or launches one
     * worker thread that runs processIntent. START_NOT_STICKY means the system does not recreate
     * the service after killing it, so an interrupted run stays flagged until requestStart sees
     * the flag as stale.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        if (!foregroundReady) foregroundReady = safeStartForeground(0, "start")
        if (!foregroundReady) {
            // Sem foreground não há como trabalhar: libera a flag e encerra.
            getSharedPreferences("iptv", MODE_PRIVATE).edit()
                .putBoolean("download_running", false)
                .putString("download_error", "foreground_start_blocked")
                .apply()
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one.
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // A second start while a worker runs is dropped, and its extras, including a newer
        // server_generation, are not applied to the active run.
        if (!workerRunning.compareAndSet(false, true)) {
            Log.d(TAG, "Serviço já está processando; ignorando nova solicitação")
            return START_NOT_STICKY
        }
        // Captured on the main thread so the worker's finally block can tell whether a newer
        // server generation was stored while it ran.
        val startGeneration = intent?.getLongExtra(
            "server_generation",
            getSharedPreferences("iptv", MODE_PRIVATE).getLong("server_generation", 0L)
        ) ?: getSharedPreferences("iptv", MODE_PRIVATE).getLong("server_generation", 0L)
        workerThread = Thread({
            try {
                // Background priority makes the download and parsing compete less with the UI
                // thread; a refusal is ignored.
                try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (_: Exception) {}
                processIntent(intent)
            } finally {
                workerRunning.set(false)
                workerThread = null
                val latestGeneration = getSharedPreferences("iptv", MODE_PRIVATE).getLong("server_generation", 0L)
                // Example: started with generation 5 and prefs now holding 6 means a newer run was
                // requested, so the foreground notification is left in place; with 5 still stored,
                // or no generation at all (0), it is removed.
                if (startGeneration <= 0L || latestGeneration == startGeneration) {
                    stopForegroundCompat()
                }
                // Stops the service only if no newer start arrived, so a start queued during this
                // run keeps it alive.
                stopSelfResult(startId)
            }
        }, "M3UCacheWorker")
        workerThread?.start()
        return START_NOT_STICKY
    }

    /**
     * Platform callback when the foreground service's time limit for its type runs out. It
     * interrupts the worker and cancels in-flight HTTP calls so blocking reads fail, records the
     * timeout in preferences and stops the service.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        try { workerThread?.interrupt() } catch (_: Exception) {}
        try { apiClient.dispatcher.cancelAll() } catch (_: Exception) {}
        try { apiClient.connectionPool.evictAll() } catch (_: Exception) {}
        getSharedPreferences("iptv", MODE_PRIVATE).edit()
            .putBoolean("download_running", false)
            .putString("download_error", "data_sync_timeout")
            .apply()
        // Timeout de FGS não pode ficar como "pendente eterno": marca a atualização como devida.
        try { DbAutoUpdateScheduler.markDue(this) } catch (_: Exception) {}
        stopForegroundCompat()
        stopSelf(startId)
    }

    /**
     * Returns false instead of throwing because the platform can refuse startForeground; callers
     * treat false as unable to work.
     */
    private fun safeStartForeground(percent: Int, phase: String): Boolean = try {
        startForeground(NOTIF_ID, buildNotification(percent, phase))
        true
    } catch (e: Exception) {
        Log.e(TAG, "Falha ao subir foreground", e)
        false
    }

    /**
     * Example: phase download_vod at 38% then 40% within 500 ms differs by 2 and is skipped; 42%,
     * a phase change, or 800 ms elapsed posts a new notification.
     */
    private fun updateProgress(percent: Int, phase: String) {
        val now = SystemClock.elapsedRealtime()
        if (phase == lastNotifPhase && abs(percent - lastNotifPercent) < 4 && now - lastNotifAtMs < 800) return
        lastNotifAtMs = now
        lastNotifPercent = percent
        lastNotifPhase = phase
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIF_ID, buildNotification(percent, phase))
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao atualizar notificação", e)
        }
    }

    private fun stopForegroundCompat() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao remover foreground", e)
        }
    }

    /**
     * Creating a channel whose ID already exists does not duplicate it, so this runs on every
     * start; low importance keeps the progress notification silent.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "Atualização IPTV", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Download e preparação do cache IPTV"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Percent is clamped to 0..100 for both text and bar; phases not listed, such as start,
     * auth_wait, compare_catalog or done, fall into the generic text.
     */
    private fun buildNotification(percent: Int, phase: String): Notification {
        val safe = percent.coerceIn(0, 100)
        val text = when (phase) {
            "download_live", "download_live_cat", "download_live_playlist" -> "Carregando canais... $safe%"
            "download_vod", "download_vod_cat" -> "Carregando filmes... $safe%"
            "download_series", "download_series_cat" -> "Carregando séries... $safe%"
            "fallback_m3u" -> "Processando fallback M3U... $safe%"
            "download_jsons" -> "Baixando catálogo... $safe%"
            "start_index_db" -> "Organizando catálogo local... $safe%"
            "indexing" -> "Preparando acesso rápido... $safe%"
            else -> "Preparando atualização... $safe%"
        }
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once; ongoing
        // plus alert-once keep the repeated progress updates from alerting again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("THEFULL TV")
            .setContentText(text)
            .setProgress(100, safe, false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Lets a run superseded by a newer server selection stop writing shared state. Example:
     * expected 7 and stored 7 gives true; stored 8 gives false; expected 0 always gives true.
     */
    private fun isServerGenerationCurrent(prefs: SharedPreferences): Boolean {
        if (expectedServerGeneration <= 0L) return true
        return prefs.getLong("server_generation", 0L) == expectedServerGeneration
    }

    /**
     * The usual writer of progress fields during a run; it does nothing once the generation is
     * stale, so a superseded run never overwrites the newer run's state. Each write also refreshes
     * the heartbeat and the notification, and failures are swallowed.
     */
    private fun setState(
        prefs: SharedPreferences,
        running: Boolean,
        pronto: Boolean,
        phase: String,
        percent: Int,
        err: String = ""
    ) {
        if (!isServerGenerationCurrent(prefs)) return
        try {
            val safePercent = percent.coerceIn(0, 100)
            val alreadyReady = prefs.getBoolean("cache_pronto", false)
            // Quando pedido, mantém o cache_pronto anterior até a operação concluir.
            val keepReady = pronto || (preserveExistingCacheReady && alreadyReady)
            prefs.edit()
                .putBoolean("cache_pronto", keepReady)
                .putBoolean("download_running", running)
                .putString("download_phase", phase)
                .putInt("download_percent", safePercent)
                .putString("download_error", err)
                .apply()
            // Informa ao guardião de integridade se há trabalho em andamento.
            try { CatalogIntegrityGuard.touchHeartbeat(this, running) } catch (_: Exception) {}
            // The raw percent is passed on; buildNotification clamps it and updateProgress may
            // drop it.
            updateProgress(percent, phase)
        } catch (_: Exception) {}
    }

    /**
     * Records a finished, failed run with the given code in download_error, then flags the
     * automatic updaters; skipped entirely for a stale generation. cache_pronto survives only when
     * preservation applies, because setState keeps it in that case.
     */
    private fun failState(prefs: SharedPreferences, error: String) {
        if (!isServerGenerationCurrent(prefs)) return
        setState(prefs, false, false, "done", 0, error)
        try { HomeAutoUpdateManager.markFailed(this) } catch (_: Exception) {}
        try { DbAutoUpdateScheduler.markDue(this) } catch (_: Exception) {}
    }

    /**
     * Tries every distinct normalized DNS, the given primary first, then the saved session's
     * entries, against the player API for up to four rounds. Returns the first authenticated
     * result; otherwise the last expired result, so the caller can report expiry; otherwise the
     * last failure. An empty candidate list yields a failure for the given primary DNS.
     */
    private fun resolveValidatedAccess(
        prefs: SharedPreferences,
        primaryDns: String,
        user: String,
        pass: String,
        savedCreds: AuthSessionManager.Credentials
    ): ValidatedAccess {
        // The insertion-ordered set keeps the primary DNS first and drops entries that normalize
        // to the same base.
        val dnsCandidates = linkedSetOf<String>()
        fun addDns(candidate: String) {
            val normalized = XtreamEndpoint.normalizeBase(candidate)
            if (normalized.isNotBlank()) dnsCandidates.add(normalized)
        }
        addDns(primaryDns)
        addDns(savedCreds.dns)
        savedCreds.dnsList.forEach { addDns(it) }

        if (dnsCandidates.isEmpty()) {
            return ValidatedAccess(primaryDns, AuthSessionManager.ValidationResult(false, false, null, "DNS ausente"))
        }

        // Overwritten by the first validation in round 0, since the candidate list is not empty
        // here.
        var lastAttempt = ValidatedAccess(
            dnsCandidates.first(),
            AuthSessionManager.ValidationResult(false, false, null, "Aguardando ativacao")
        )
        var expiredAttempt: ValidatedAccess? = null

        // Rounds 1 to 3 first report auth_wait at 2, 4 and 6 percent and sleep 2.5 s, 4.5 s and
        // 4.5 s; an interrupt, such as from onTimeout, ends the wait with the best result so far
        // and keeps the interrupt flag set.
        repeat(4) { attempt ->
            if (attempt > 0) {
                setState(prefs, true, false, "auth_wait", (attempt * 2).coerceIn(1, 8), "")
                try { Thread.sleep(if (attempt == 1) 2_500L else 4_500L) } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return expiredAttempt ?: lastAttempt
                }
            }
            for (dns in dnsCandidates) {
                val auth = AuthSessionManager.validateWithPlayerApi(this, dns, user, pass)
                // The server may report a different resolved base; a blank one falls back to the
                // candidate tried.
                lastAttempt = ValidatedAccess(auth.resolvedDns.ifBlank { dns }, auth)
                if (auth.isAuthenticated) return lastAttempt
                if (auth.isExpired) expiredAttempt = lastAttempt
            }
            // Na primeira rodada, confirma o acesso também pelo próprio catálogo Xtream.
            if (attempt == 0) {
                // Any catalog action returning at least one item counts as authenticated, so a
                // server whose account check fails but serves catalog data is still accepted in
                // round 0.
                for (dns in dnsCandidates) {
                    probeXtreamCatalogAccess(dns, user, pass)?.let { return it }
                }
            }
        }

        return expiredAttempt ?: lastAttempt
    }

    /**
     * Resolves the endpoint and, for each candidate base, requests the six catalog actions in
     * order until one returns at least one item; returns an authenticated result bound to that
     * base, or null. Each request may itself retry several bases inside request.
     */
    private fun probeXtreamCatalogAccess(dns: String, user: String, pass: String): ValidatedAccess? {
        val endpoint = XtreamEndpoint.resolve(dns, user, pass)
        if (!endpoint.isComplete) return null
        val actions = listOf(
            "get_live_categories",
            "get_vod_categories",
            "get_series_categories",
            "get_live_streams",
            "get_vod_streams",
            "get_series"
        )
        XtreamEndpoint.candidateBases(endpoint.baseUrl).forEach { base ->
            actions.forEach { action ->
                val body = request(
                    XtreamUrlBuilder.playerApi(
                        base, endpoint.username, endpoint.password, action
                    )
                )
                if (catalogItemCount(body) > 0) {
                    Log.i(
                        TAG,
                        "Acesso Xtream confirmado pelo catálogo action=" + action + " em " +
                            XtreamEndpoint.normalizeBase(base)
                    )
                    val resolved = XtreamEndpoint.normalizeBase(base)
                    return ValidatedAccess(
                        resolved,
                        AuthSessionManager.ValidationResult(true, false, null, "", resolved)
                    )
                }
            }
        }
        return null
    }

    /**
     * Counts the items of a catalog response after stripping a UTF-8 byte-order mark. Examples: a
     * top-level array of 2 objects gives 2; {"success":false} gives 0; {"error":"Invalid user"}
     * gives 0; {"data":[1,2,3]} gives 3; plain text or malformed JSON gives 0.
     */
    private fun catalogItemCount(raw: String?): Int {
        val text = raw.orEmpty().removePrefix("\uFEFF").trim()
        if (text.isBlank()) return 0
        return try {
            when {
                text.startsWith("[") -> JSONArray(text).length()
                text.startsWith("{") -> {
                    val root = JSONObject(text)
                    // The error text comes from error, or from message when error is blank; the
                    // check is case-insensitive through lowercase.
                    val errorText = root.optString("error").ifBlank { root.optString("message") }
                    val normalizedError = errorText.lowercase(Locale.US)
                    if (root.optBoolean("success", true) == false || normalizedError.contains("invalid") || normalizedError.contains("unauthorized")) 0 else catalogItemCountFromObject(root)
                }
                else -> 0
            }
        } catch (_: Exception) { 0 }
    }

    /**
     * Checks the known wrapper keys in fixed order and returns the first positive count,
     * descending into nested objects and into string values that hold JSON text; recursion stops
     * beyond depth 4. Example: {"result":{"items":[a,b]}} gives 2.
     */
    private fun catalogItemCountFromObject(root: JSONObject, depth: Int = 0): Int {
        if (depth > 4) return 0
        val keys = arrayOf("data", "result", "results", "payload", "items", "categories", "streams", "channels", "live_streams", "vod_streams", "series", "live_categories", "vod_categories", "series_categories")
        for (key in keys) {
            val value = root.opt(key)
            when (value) {
                is JSONArray -> if (value.length() > 0) return value.length()
                is JSONObject -> catalogItemCountFromObject(value, depth + 1).takeIf { it > 0 }?.let { return it }
                is String -> {
                    // A string value holding JSON text is parsed the same way; parse errors are
                    // ignored and the next key is tried.
                    val text = value.removePrefix("\uFEFF").trim()
                    try {
                        if (text.startsWith("[")) JSONArray(text).length().takeIf { it > 0 }?.let { return it }
                        else if (text.startsWith("{")) catalogItemCountFromObject(JSONObject(text), depth + 1).takeIf { it > 0 }?.let { return it }
                    } catch (_: Exception) {}
                }
            }
        }
        return 0
    }

    /**
     * Runs one sync on the worker thread: resolves generation, namespace and credentials,
     * validates access, downloads each section into staging, publishes, then either finishes
     * without reindexing or hands off to the indexer. Each exit either writes a final state
     * through setState or failState, returns silently when the generation became stale, or leaves
     * the indexing hand-off state; the finally block removes any unpublished staging directory.
     */
    private fun processIntent(intent: Intent?) {
        val prefs = getSharedPreferences("iptv", Context.MODE_PRIVATE)

        // The intent extra wins; a null intent or a missing extra uses the stored generation.
        expectedServerGeneration = if (intent != null) {
            intent.getLongExtra(
                "server_generation",
                prefs.getLong("server_generation", 0L)
            )
        } else {
            prefs.getLong("server_generation", 0L)
        }

        activeCacheNamespace = if (intent != null) {
            val value = intent.getStringExtra("server_namespace")
            // Only 1 to 80 letters, digits, underscores or hyphens are accepted from the intent;
            // anything else, including a blank value, falls back to the stored active namespace,
            // then to default.
            if (value != null && value.trim().matches(Regex("[A-Za-z0-9_-]{1,80}"))) {
                value.trim()
            } else {
                prefs.getString("active_server_namespace", "default")
                    .orEmpty()
                    .ifBlank { "default" }
            }
        } else {
            prefs.getString("active_server_namespace", "default")
                .orEmpty()
                .ifBlank { "default" }
        }

        // Read before this run writes cache_pronto, so it reflects the ready state the run began
        // with.
        preserveExistingCacheReady = intent != null &&
            intent.getBooleanExtra("preserve_existing_cache", false) &&
            prefs.getBoolean("cache_pronto", false)

        // A run superseded before it started exits without touching shared state.
        if (!isServerGenerationCurrent(prefs)) return

        val savedCredentials = AuthSessionManager.getSavedCredentials(this)
        val selectedServer = MultiServerManager.getSelected(this)
        // Intent values win; blank ones fall back to the selected server, then to the saved session.
        val rawDns = intent?.getStringExtra("saved_dns").orEmpty().ifBlank {
            selectedServer?.dns?.takeUnless { it.isBlank() } ?: savedCredentials.dns
        }
        val rawUsername = intent?.getStringExtra("saved_user").orEmpty().ifBlank {
            selectedServer?.username?.takeUnless { it.isBlank() } ?: savedCredentials.username
        }
        val rawPassword = intent?.getStringExtra("saved_pass").orEmpty().ifBlank {
            selectedServer?.password?.takeUnless { it.isBlank() } ?: savedCredentials.password
        }
        // Normalizes the chosen DNS, user and password into one endpoint; everything below uses
        // its baseUrl, username and password instead of the raw values.
        val canonicalEndpoint = XtreamEndpoint.resolve(
            rawDns,
            rawUsername,
            rawPassword
        )
        val host = canonicalEndpoint.baseUrl
        val user = canonicalEndpoint.username
        val pass = canonicalEndpoint.password
        // Only the completeness check below uses this object; contact and DNS-list fields come
        // from the saved session.
        val credentials = AuthSessionManager.Credentials(
            dns = host,
            username = user,
            password = pass,
            dnsListJson = savedCredentials.dnsListJson,
            nome = savedCredentials.nome,
            whatsapp = savedCredentials.whatsapp
        )

        if (!credentials.isComplete()) {
            failState(prefs, "host_user_pass_required")
            return
        }

        val skipValidation = intent?.getBooleanExtra("skip_auth_validation", false) == true
        // Validation is skipped only when the intent asks for it and a validated session exists
        // from the last 120000 ms, two minutes; the access then uses host and the saved expiration
        // text.
        val access = if (skipValidation && AuthSessionManager.hasRecentValidatedSession(this, 120000L)) {
            ValidatedAccess(
                host,
                AuthSessionManager.ValidationResult(
                    true,
                    false,
                    savedCredentials.vencimento
                )
            )
        } else {
            resolveValidatedAccess(prefs, host, user, pass, savedCredentials)
        }

        val dns = access.dns
        // An expired account stores the reported expiration text when one exists, then fails with
        // account_expired; any other failure becomes auth_validation_failed.
        if (!access.isAuthenticated) {
            if (access.isExpired) {
                val exp = access.expirationText.trim().ifBlank { null }
                try {
                    if (exp != null) AuthSessionManager.updateExpiration(this, exp)
                } catch (_: Exception) {
                }
                failState(prefs, "account_expired")
            } else {
                failState(prefs, "auth_validation_failed")
            }
            return
        }

        // The session is saved again only when validation settled on a base that differs from the
        // saved one; contact fields are kept and a blank expiration falls back to the saved one.
        if (!XtreamEndpoint.sameAccountBase(dns, savedCredentials.dns)) {
            AuthSessionManager.saveSession(
                this,
                dns,
                user,
                pass,
                savedCredentials.dnsListJson,
                savedCredentials.nome,
                savedCredentials.whatsapp,
                access.expirationText.ifBlank { savedCredentials.vencimento }
            )
        }

        // The direct write after setState also runs when the generation check would skip setState,
        // and refreshes last_auto_update_try, which requestStart's staleness check reads.
        setState(prefs, true, false, "start", 0, "")
        try {
            prefs.edit()
                .putLong("last_auto_update_try", System.currentTimeMillis())
                .putBoolean("cache_pronto", preserveExistingCacheReady && prefs.getBoolean("cache_pronto", false))
                .putBoolean("download_running", true)
                .putString("download_phase", "start")
                .putInt("download_percent", 0)
                .remove("download_error")
                .apply()
        } catch (_: Exception) {
        }

        try {
            // Old staging directories for this namespace are removed, then a fresh one for this
            // generation becomes workingCacheDir, so every cacheFile call below writes into
            // staging.
            XtreamCatalogSyncState.cleanupStagingDirs(this, activeCacheNamespace)
            workingCacheDir = XtreamCatalogSyncState.createStagingDir(
                this,
                activeCacheNamespace,
                expectedServerGeneration
            )
            // Clears leftover section files inside the new staging directory; the active directory
            // is untouched because workingCacheDir is already set.
            clearOldCacheFiles()

            var liveCount = 0
            var vodCount = 0
            var seriesCount = 0
            var liveCatCount = 0
            var vodCatCount = 0
            var seriesCatCount = 0

            // A saved playlist preference makes the run try an M3U playlist for live channels
            // first; the player_api live path below runs only when that yields no channel.
            val rawPlaylistSource = XtreamPlaylistPreference.read(prefs)
            if (rawPlaylistSource != null) {
                setState(prefs, true, false, "download_live_playlist", 5, "")
                val rawResult = processPreferredM3ULive(dns, user, pass, prefs)
                if (rawResult != null && rawResult.liveCount > 0) {
                    liveCount = rawResult.liveCount
                    liveCatCount = rawResult.liveCatCount
                    // Records which playlist type and output produced the live section.
                    prefs.edit()
                        .putString(
                            "live_catalog_source",
                            "m3u:${rawPlaylistSource.type}:${rawPlaylistSource.output}"
                        )
                        .apply()
                }
            }

            // Example: the playlist gave 1200 channels, so this block is skipped and liveCatCount
            // comes from the playlist groups; with no preference or no channels, live categories
            // and streams come from player_api.
            if (liveCount <= 0) {
            setState(prefs, true, false, "download_live_cat", 7, "")
            liveCatCount = processXtreamCategoriesToFile(
                dns, user, pass,
                listOf("get_live_categories"),
                "cache_live_cat.json"
            )

            setState(prefs, true, false, "download_live", 12, "")
            // The cat_id=0 variant is tried only when the plain action produced nothing.
            liveCount = processXtreamStreamsToFile(
                dns, user, pass,
                listOf("get_live_streams", "get_live_streams&cat_id=0"),
                "live",
                "cache_live.json"
            )

            // A non-empty category list with no streams triggers one more plain request after 450
            // ms, then per-category requests as the last resort.
            if (liveCount <= 0 && liveCatCount > 0) {
                safeNap(450)
                liveCount = processXtreamStreamsToFile(
                    dns, user, pass,
                    listOf("get_live_streams"),
                    "live",
                    "cache_live.json"
                )
                if (liveCount <= 0) {
                    liveCount = processXtreamLiveByCategoriesToFile(dns, user, pass, "cache_live.json")
                }
            }

            if (liveCount > 0) {
                // Marks the live section as coming from player_api; the M3U path above stores its
                // own source tag instead.
                prefs.edit().putString("live_catalog_source", "player_api").apply()
            }
            }

            safeGc()

            setState(prefs, true, false, "download_vod_cat", 28, "")
            vodCatCount = processXtreamCategoriesToFile(
                dns, user, pass,
                listOf("get_vod_categories"),
                "cache_vod_cat.json"
            )

            setState(prefs, true, false, "download_vod", 38, "")
            // Movies use the same two-action sequence as live, without a per-category retry.
            vodCount = processXtreamStreamsToFile(
                dns, user, pass,
                listOf("get_vod_streams", "get_vod_streams&cat_id=0"),
                "vod",
                "cache_vod.json"
            )

            safeGc()

            setState(prefs, true, false, "download_series_cat", 50, "")
            seriesCatCount = processXtreamCategoriesToFile(
                dns, user, pass,
                listOf("get_series_categories"),
                "cache_series_cat.json"
            )

            setState(prefs, true, false, "download_series", 60, "")
            seriesCount = processXtreamStreamsToFile(
                dns, user, pass,
                listOf("get_series"),
                "series",
                "cache_series.json"
            )

            // Series get the per-category aggregation only when their categories exist but the
            // full list came back empty.
            if (seriesCount <= 0 && seriesCatCount > 0) {
                seriesCount = processXtreamSeriesByCategoriesToFile(dns, user, pass, "cache_series.json")
            }

            // Only when all three sections are empty does the run fall back to the full playlist,
            // which can fill live and VOD but not series; series counts are forced to 0 because
            // that path writes empty series files.
            if (liveCount <= 0 && vodCount <= 0 && seriesCount <= 0) {
                setState(prefs, true, false, "fallback_m3u", 70, "")
                val fallback = processM3UFallback(dns, user, pass)
                liveCount = fallback.liveCount
                vodCount = fallback.vodCount
                liveCatCount = fallback.liveCatCount
                vodCatCount = fallback.vodCatCount
                seriesCount = 0
                seriesCatCount = 0

                // With a preserved ready cache the run continues even with nothing downloaded, so
                // publishStagedCache can decide to keep the old sections.
                if (liveCount <= 0 && vodCount <= 0 && !preserveExistingCacheReady) {
                    failState(prefs, "empty_content")
                    return
                }
            }

            // Checked before publishing so a superseded run never replaces the active files.
            if (!isServerGenerationCurrent(prefs)) return

            setState(prefs, true, false, "compare_catalog", 76, "")
            // Moves changed sections into the active directory and returns the counts now in
            // effect, which are the old counts for sections kept as they were.
            val published = publishStagedCache(
                prefs,
                dns,
                user,
                liveCount,
                vodCount,
                seriesCount,
                liveCatCount,
                vodCatCount,
                seriesCatCount
            )
            // From here cacheFile resolves to the active directory; publishStagedCache already
            // removed the staging directory, so the finally block has nothing left to delete.
            workingCacheDir = null

            liveCount = published.liveCount
            vodCount = published.vodCount
            seriesCount = published.seriesCount
            liveCatCount = published.liveCatCount
            vodCatCount = published.vodCatCount
            seriesCatCount = published.seriesCatCount

            // Example: nothing downloaded with preservation on, but the kept sections hold 500 VOD
            // items, so the run continues; only when every effective count is 0 does it fail.
            if (liveCount <= 0 && vodCount <= 0 && seriesCount <= 0) {
                failState(prefs, "empty_content")
                return
            }

            // Runs after workingCacheDir was cleared, so the stored paths point at the active
            // directory.
            saveCacheMeta(
                prefs,
                liveCount,
                vodCount,
                seriesCount,
                liveCatCount,
                vodCatCount,
                seriesCatCount
            )

            safeGc()

            // Read before any index decision; cache_pronto here is the value this run preserved or
            // cleared.
            val previousCacheReady = prefs.getBoolean("cache_pronto", false)
            val previousIndexPending = prefs.getBoolean("xtream_index_pending", false)
            // A failed inspection counts as not intact, which forces a full rebuild below.
            val integrityReady = runCatching {
                val snapshot = CatalogIntegrityGuard.inspect(this)
                snapshot.liveUsable && snapshot.vodUsable && snapshot.seriesUsable && snapshot.anyDbData
            }.getOrDefault(false)

            // Reindexing is skipped only when nothing changed, a ready cache exists, no indexing
            // is pending and the database passes inspection; all four must hold.
            if (!published.anyChanged && previousCacheReady && !previousIndexPending && integrityReady) {
                finishSuccessfulCheckWithoutReindex(prefs)
                return
            }

            if (!integrityReady) {
                try {
                    CatalogIntegrityGuard.markInvalid(this, "db_incomplete_after_catalog_download")
                } catch (_: Exception) {
                }
            }
            // Passing previousCacheReady keeps the earlier readiness visible while indexing
            // starts.
            setState(prefs, true, previousCacheReady, "start_index_db", 82, "")

            try {
                if (!isServerGenerationCurrent(prefs)) return

                // Example: previously ready, nothing pending, database intact and only VOD changed
                // gives selective_index true with index_vod true and index_live and index_series
                // false; any failed condition gives a full rebuild with every section flagged.
                val preserveExisting = previousCacheReady && !previousIndexPending && integrityReady
                val fullRebuild = !preserveExisting

                // Set before starting the indexer; if it stays true, the next run's
                // previousIndexPending check forces a full rebuild.
                prefs.edit()
                    .putBoolean("xtream_index_pending", true)
                    .apply()

                val intentService = Intent(this, M3UIndexForegroundService::class.java)
                intentService.putExtra("server_generation", expectedServerGeneration)
                intentService.putExtra("server_namespace", activeCacheNamespace)
                intentService.putExtra("selective_index", !fullRebuild)
                intentService.putExtra("index_live", fullRebuild || published.liveChanged)
                intentService.putExtra("index_vod", fullRebuild || published.vodChanged)
                intentService.putExtra("index_series", fullRebuild || published.seriesChanged)
                intentService.putExtra("preserve_existing_db", previousCacheReady)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intentService)
                } else {
                    startService(intentService)
                }
            } catch (e: Exception) {
                Log.e("M3UCacheService", "Falha ao iniciar indexador", e)
                failState(prefs, "start_index_failed")
                return
            }

            // The run ends here with download_running still true at 95%; this service does not
            // clear the flag on this path.
            setState(prefs, true, false, "indexing", 95, "")

        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
            // recorded as cache_oom instead of escaping the worker.
            Log.e("M3UCacheService", "OOM no cache service", e)
            failState(prefs, "cache_oom")
        } catch (e: Exception) {
            Log.e("M3UCacheService", "Erro no cache service", e)
            // The stale_server_generation exception thrown by the download loops also lands here;
            // failState then writes nothing because the generation check fails.
            failState(prefs, "cache_exception")
        } finally {
            // Drop any staging directory that was not published.
            val stagingDir = workingCacheDir
            workingCacheDir = null
            if (stagingDir != null) {
                XtreamCatalogSyncState.deleteRecursivelySafe(stagingDir)
            }
        }
    }

    /**
     * Compares each staged section with the active one through decideSection, using the saved size
     * or the active file's array length as the old count, then applies the decisions with
     * publishFinal. A throw in publishFinal leaves later sections unpublished. Each section's
     * change flag merges its list and its category file. Throws staging_missing when no staging
     * directory is set.
     */
    private fun publishStagedCache(
        p: SharedPreferences,
        finalHost: String,
        finalUser: String,
        liveN: Int,
        vodN: Int,
        seriesN: Int,
        liveCatN: Int,
        vodCatN: Int,
        seriesCatN: Int
    ): PublishedCache {
        val stageDir = workingCacheDir ?: throw IllegalStateException("staging_missing")
        // Recomputed from cache_pronto, which setState kept true during the run only under
        // preservation.
        val preserveExisting = preserveExistingCacheReady && p.getBoolean("cache_pronto", false)
        val oldLive = oldCount(p, this, KEY_CACHE_LIVE_SIZE, "cache_live.json")
        val oldVod = oldCount(p, this, KEY_CACHE_VOD_SIZE, "cache_vod.json")
        val oldSeries = oldCount(p, this, KEY_CACHE_SERIES_SIZE, "cache_series.json")
        val oldLiveCat = oldCount(p, this, KEY_CACHE_LIVE_CAT_SIZE, "cache_live_cat.json")
        val oldVodCat = oldCount(p, this, KEY_CACHE_VOD_CAT_SIZE, "cache_vod_cat.json")
        val oldSeriesCat = oldCount(p, this, KEY_CACHE_SERIES_CAT_SIZE, "cache_series_cat.json")

        val liveDecision = XtreamCatalogSyncState.decideSection(
            liveN,
            oldLive,
            stageDir.stagedFile("cache_live.json"),
            activeCacheFile("cache_live.json"),
            preserveExisting
        )
        val vodDecision = XtreamCatalogSyncState.decideSection(
            vodN,
            oldVod,
            stageDir.stagedFile("cache_vod.json"),
            activeCacheFile("cache_vod.json"),
            preserveExisting
        )
        val seriesDecision = XtreamCatalogSyncState.decideSection(
            seriesN,
            oldSeries,
            stageDir.stagedFile("cache_series.json"),
            activeCacheFile("cache_series.json"),
            preserveExisting
        )
        val liveCatDecision = XtreamCatalogSyncState.decideSection(
            liveCatN,
            oldLiveCat,
            stageDir.stagedFile("cache_live_cat.json"),
            activeCacheFile("cache_live_cat.json"),
            preserveExisting
        )
        val vodCatDecision = XtreamCatalogSyncState.decideSection(
            vodCatN,
            oldVodCat,
            stageDir.stagedFile("cache_vod_cat.json"),
            activeCacheFile("cache_vod_cat.json"),
            preserveExisting
        )
        val seriesCatDecision = XtreamCatalogSyncState.decideSection(
            seriesCatN,
            oldSeriesCat,
            stageDir.stagedFile("cache_series_cat.json"),
            activeCacheFile("cache_series_cat.json"),
            preserveExisting
        )

        stageDir.publishFinal(this, preserveExisting, "cache_live.json", liveDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_live_cat.json", liveCatDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_vod.json", vodDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_vod_cat.json", vodCatDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_series.json", seriesDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_series_cat.json", seriesCatDecision)

        val liveChanged = liveDecision.changed || liveCatDecision.changed
        val vodChanged = vodDecision.changed || vodCatDecision.changed
        val seriesChanged = seriesDecision.changed || seriesCatDecision.changed

        // Records the sync under an account key of the normalized base and the trimmed, lowercased
        // user joined by a vertical bar, together with each section's active file, effective count
        // and change flag.
        XtreamCatalogSyncState.recordSync(
            p,
            activeCacheNamespace,
            "${XtreamEndpoint.normalizeBase(finalHost)}|${finalUser.trim().lowercase(Locale.US)}",
            liveChanged || vodChanged || seriesChanged,
            listOf(
                Triple("live", activeCacheFile("cache_live.json") to liveDecision.effectiveCount, liveDecision.changed),
                Triple("vod", activeCacheFile("cache_vod.json") to vodDecision.effectiveCount, vodDecision.changed),
                Triple("series", activeCacheFile("cache_series.json") to seriesDecision.effectiveCount, seriesDecision.changed),
                Triple("live_cat", activeCacheFile("cache_live_cat.json") to liveCatDecision.effectiveCount, liveCatDecision.changed),
                Triple("vod_cat", activeCacheFile("cache_vod_cat.json") to vodCatDecision.effectiveCount, vodCatDecision.changed),
                Triple("series_cat", activeCacheFile("cache_series_cat.json") to seriesCatDecision.effectiveCount, seriesCatDecision.changed)
            )
        )

        // The staging directory is removed here on success, so processIntent's finally block only
        // cleans up after failures.
        XtreamCatalogSyncState.deleteRecursivelySafe(stageDir)
        return PublishedCache(
            liveDecision.effectiveCount,
            vodDecision.effectiveCount,
            seriesDecision.effectiveCount,
            liveCatDecision.effectiveCount,
            vodCatDecision.effectiveCount,
            seriesCatDecision.effectiveCount,
            liveChanged,
            vodChanged,
            seriesChanged
        )
    }

    private fun File.stagedFile(name: String): File = File(this, name)

    /**
     * Prefers the size saved by saveCacheMeta; when that is 0, missing or negative it counts the
     * root array of the active file. Example: saved 0 with an active file of 42 items gives 42.
     */
    private fun oldCount(
        p: SharedPreferences,
        svc: M3UCacheService,
        key: String,
        fallbackName: String
    ): Int = p.getInt(key, 0).coerceAtLeast(0).let { saved ->
        if (saved > 0) saved else XtreamCatalogSyncState.countRootArray(svc.activeCacheFile(fallbackName))
    }

    /**
     * Applies one decision, checking in this order: keep the existing section, dropping the staged
     * file; unchanged with an active file present, or nothing staged, also drops it; a staged file
     * replaces the active one atomically or throws cache_commit_failed; nothing staged while items
     * are expected or preservation is on throws; otherwise the section is empty and the active
     * file is deleted.
     */
    private fun File.publishFinal(
        svc: M3UCacheService,
        preserveExisting: Boolean,
        name: String,
        decision: XtreamCatalogSyncState.SectionDecision
    ) {
        val staged = stagedFile(name)
        val active = svc.activeCacheFile(name)

        if (decision.keepExisting) {
            try { staged.delete() } catch (_: Exception) {}
            return
        }

        // Example: an unchanged live section with an active file present discards the staged copy
        // and leaves the active file as it is.
        if (!decision.changed && (active.isFile || !staged.isFile)) {
            try { staged.delete() } catch (_: Exception) {}
            return
        }

        if (staged.isFile) {
            if (!XtreamCatalogSyncState.replaceAtomically(staged, active)) {
                throw IllegalStateException("cache_commit_failed:$name")
            }
            return
        }

        if (decision.effectiveCount > 0 || preserveExisting) {
            // Proteção extra para não apagar uma seção válida anterior por falha de stage.
            throw IllegalStateException("cache_stage_missing:$name")
        }
        try { active.delete() } catch (_: Exception) {}
    }

    /**
     * Completes a run whose catalog did not change and whose database is intact: marks the cache
     * ready, clears pending indexing and errors, records the success time and posts a 100%
     * notification, which shows the generic text because the phase is done.
     */
    private fun finishSuccessfulCheckWithoutReindex(p: SharedPreferences) {
        if (!isServerGenerationCurrent(p)) return

        val now = System.currentTimeMillis()
        p.edit()
            .putBoolean("cache_pronto", true)
            .putBoolean("xtream_index_pending", false)
            .putBoolean("download_running", false)
            .putBoolean("download_just_finished", false)
            .putString(KEY_DOWNLOAD_PHASE, "done")
            .putInt(KEY_DOWNLOAD_PERCENT, 100)
            .putString(KEY_DOWNLOAD_ERROR, "")
            .putLong("last_auto_update_success", now)
            .apply()

        try { CatalogIntegrityGuard.clearInvalid(this) } catch (_: Exception) {}
        try { CatalogIntegrityGuard.touchHeartbeat(this, false) } catch (_: Exception) {}

        try { HomeAutoUpdateManager.markSuccess(this) } catch (_: Exception) {}
        try { DbAutoUpdateScheduler.onUpdateFinished(this) } catch (_: Exception) {}

        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIF_ID, buildNotification(100, "done"))
        } catch (_: Exception) {
        }
    }

    /**
     * Stores the absolute path and the effective count of each of the six sections; the counts
     * become the old sizes oldCount reads on the next run. Errors are swallowed, leaving the
     * previous metadata.
     */
    private fun saveCacheMeta(
        p: SharedPreferences,
        liveN: Int,
        vodN: Int,
        seriesN: Int,
        liveCatN: Int,
        vodCatN: Int,
        seriesCatN: Int
    ) {
        try {
            p.edit()
                .putString("cache_live_path", cacheFile("cache_live.json").absolutePath)
                .putString("cache_vod_path", cacheFile("cache_vod.json").absolutePath)
                .putString("cache_series_path", cacheFile("cache_series.json").absolutePath)
                .putString("cache_live_cat_path", cacheFile("cache_live_cat.json").absolutePath)
                .putString("cache_vod_cat_path", cacheFile("cache_vod_cat.json").absolutePath)
                .putString("cache_series_cat_path", cacheFile("cache_series_cat.json").absolutePath)
                .putInt(KEY_CACHE_LIVE_SIZE, liveN)
                .putInt(KEY_CACHE_VOD_SIZE, vodN)
                .putInt(KEY_CACHE_SERIES_SIZE, seriesN)
                .putInt(KEY_CACHE_LIVE_CAT_SIZE, liveCatN)
                .putInt(KEY_CACHE_VOD_CAT_SIZE, vodCatN)
                .putInt(KEY_CACHE_SERIES_CAT_SIZE, seriesCatN)
                .putBoolean("cache_storage_files", true)
                // Remove metadados antigos guardados nas SharedPreferences.
                .remove("cache_live_json")
                .remove("cache_vod_json")
                .remove("cache_series_json")
                .remove("cache_live_cat")
                .remove("cache_vod_cat")
                .remove("cache_series_cat")
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Tries each action in order: the streaming parser first, where a positive count wins, 0 means
     * an empty list so the next action is tried, and -1 means streaming failed on every base. In
     * that last case the whole body is fetched and parsed in memory. If every action fails, an
     * empty array file is written and 0 returned.
     */
    private fun processXtreamStreamsToFile(
        host: String,
        user: String,
        pass: String,
        actions: List<String>,
        label: String,
        outputName: String
    ): Int {
        for (action in actions) {
            // splitAction separates extra query parameters, such as cat_id=0, from the action
            // name.
            val (actionName, baseParams) = XtreamUrlBuilder.splitAction(action)
            if (actionName.isBlank()) continue
            val url = XtreamUrlBuilder.playerApi(host, user, pass, actionName, baseParams)

            val streamed = normalizeStreamsRequestToFileStreaming(url, label, outputName)
            if (streamed > 0) return streamed
            // A streamed 0 has already written an empty array file, which a later action may
            // overwrite.
            if (streamed == 0) continue

            val body = request(url)
            // This buffered path runs only after streaming failed, and request retries every base
            // again.
            if (body.isBlank() || isEffectivelyEmpty(body)) continue

            val count = normalizeStreamsJsonToFile(body, label, outputName)
            if (count > 0) return count
        }

        writeEmptyJsonFile(outputName)
        return 0
    }

    /**
     * Streams the response through JsonReader straight into a .part file, so a large catalog is
     * never held in memory as one string. Candidates are the given URL, then its rebased copies;
     * returns the item count of the first response containing a catalog array, or -1 when none
     * did. A stale generation aborts the run by rethrowing.
     */
    private fun normalizeStreamsRequestToFileStreaming(
        url: String,
        type: String,
        fileName: String
    ): Int {
        val candidates = linkedSetOf<String>()
        candidates += url
        for (base in XtreamEndpoint.candidateBases(url)) {
            candidates += XtreamEndpoint.rebaseRequestUrl(url, base)
        }

        for (candidate in candidates) {
            // The .part file sits next to the target and the finally block removes whatever
            // remains of it.
            val staging = File(cacheFile(fileName).parentFile, "$fileName.part")
            try {
                val request = Request.Builder()
                    .url(candidate)
                    .get()
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120 Safari/537.36")
                    .header("Accept", "application/json,text/plain,*/*")
                    .header("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7")
                    .header("Cache-Control", "no-cache")
                    .header("Connection", "Keep-Alive")
                    .build()

                var streamed: Int? = null
                apiClient.newCall(request).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) return@use
                    // Lenient mode lets JsonReader accept minor deviations from strict JSON in the
                    // response.
                    JsonReader(BufferedReader(InputStreamReader(body.byteStream(), StandardCharsets.UTF_8), 65536)).use { reader ->
                        reader.isLenient = true
                        staging.parentFile?.mkdirs()
                        val sink = staging.sink().buffer()
                        sink.use {
                            // Null means no catalog array was found; nothing is moved and the next
                            // candidate is tried.
                            streamed = streamNormalizedCatalogRoot(reader, it, type, depth = 0)
                            if (streamed != null) {
                                val target = cacheFile(fileName)
                                if (target.exists() && !target.delete()) {
                                    Log.w("M3UCacheService", "Não foi possível remover cache anterior $fileName")
                                }
                                // Moves the part file over the target; when rename fails it copies
                                // and then deletes.
                                if (!staging.renameTo(target)) {
                                    staging.copyTo(target, overwrite = true)
                                    staging.delete()
                                }
                            }
                        }
                    }
                }

                if (streamed != null) {
                    if (staging.exists()) staging.delete()
                    return streamed!!
                }
            } catch (e: Exception) {
                // The stale-generation abort is rethrown to end the run; other errors are only
                // logged and the next candidate is tried.
                if (e.message == "stale_server_generation") {
                    staging.delete()
                    throw e
                }
                Log.w("M3UCacheService", "Streaming Xtream falhou em ${XtreamEndpoint.normalizeBase(candidate)}", e)
            } finally {
                if (staging.exists()) staging.delete()
            }
        }
        return -1
    }

    /**
     * Finds the catalog array in a response: a top-level array is written directly; in an object,
     * keys accepted by isCatalogWrapperKey whose value is an array or object are searched
     * recursively and all other values skipped, keeping the reader in step. Nesting beyond depth 3
     * is skipped. Returns the written count or null. Example: {"user_info":{...},"data":[...]}
     * streams data and skips user_info.
     */
    private fun streamNormalizedCatalogRoot(
        reader: JsonReader,
        sink: BufferedSink,
        type: String,
        depth: Int
    ): Int? {
        if (depth > 3) {
            reader.skipValue()
            return null
        }

        return when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> streamNormalizedCatalogArray(reader, sink, type)
            JsonToken.BEGIN_OBJECT -> {
                var total: Int? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = try { reader.nextName() } catch (_: Exception) {
                        try { reader.skipValue() } catch (_: Exception) { }
                        continue
                    }
                    val token = try { reader.peek() } catch (_: Exception) { null }
                    // total stays null until a wrapper yields an array, so a wrapper object
                    // without one lets later wrappers be tried; once an array was written, even an
                    // empty one, the remaining keys are skipped and the output holds a single
                    // array.
                    if (total == null && token != null && isCatalogWrapperKey(name, type)) {
                        when (token) {
                            JsonToken.BEGIN_ARRAY, JsonToken.BEGIN_OBJECT -> {
                                total = streamNormalizedCatalogRoot(reader, sink, type, depth + 1)
                            }
                            else -> reader.skipValue()
                        }
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
                total
            }
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    /**
     * Case-insensitive wrapper check: a few generic names for every type plus type-specific ones.
     * Example: type live accepts channels but not movies; an unknown type accepts only the generic
     * names.
     */
    private fun isCatalogWrapperKey(name: String, type: String): Boolean {
        val key = name.trim().lowercase(Locale.US)
        val common = setOf("data", "result", "items", "streams", "list", "content")
        if (key in common) return true
        val xt = type.lowercase(Locale.US)
        return when (xt) {
            "live" -> key in setOf("live", "live_streams", "channels", "channel_list")
            "movies", "vod", "movie" -> key in setOf("vod", "vod_streams", "movies", "movie_list")
            "series" -> key in setOf("series", "series_list", "shows", "tvshows")
            else -> false
        }
    }

    /**
     * Writes each object element, normalized, into one JSON array; non-object elements and objects
     * that fail to read are dropped and not counted. The generation check runs whenever count is a
     * multiple of 128, including before the first item.
     */
    private fun streamNormalizedCatalogArray(reader: JsonReader, sink: BufferedSink, type: String): Int {
        var count = 0
        var first = true
        sink.writeUtf8("[")
        reader.beginArray()
        while (reader.hasNext()) {
            // Every 128 items, abort if the active server changed meanwhile.
            if ((count and 127) == 0 && !isServerGenerationCurrent(getSharedPreferences("iptv", MODE_PRIVATE))) {
                throw IllegalStateException("stale_server_generation")
            }
            // Dropped elements do not advance count, so normalizeSingleStream's fallback names
            // stay consecutive.
            val item = readStreamingObject(reader) ?: continue

            val normalized = normalizeSingleStream(item, type, count)
            if (!first) sink.writeUtf8(",")
            sink.writeUtf8(normalized.toString())
            first = false
            count++
        }
        reader.endArray()
        sink.writeUtf8("]")
        return count
    }

    /**
     * Reads one object into a JSONObject, keeping numbers as their source text, booleans and nulls
     * as such, arrays with scalar elements only, and dropping nested objects. Example:
     * {"stream_id":123,"tv_archive":true,"info":{...}} gives
     * {"stream_id":"123","tv_archive":true}. A non-object value is skipped and null returned; any
     * read error also returns null.
     */
    private fun readStreamingObject(reader: JsonReader): JSONObject? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            try { reader.skipValue() } catch (_: Exception) { }
            return null
        }
        return try {
            val obj = JSONObject()
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                when (reader.peek()) {
                    JsonToken.STRING, JsonToken.NUMBER -> obj.put(key, reader.nextString())
                    JsonToken.BOOLEAN -> obj.put(key, reader.nextBoolean())
                    JsonToken.NULL -> {
                        reader.nextNull()
                        obj.put(key, JSONObject.NULL)
                    }
                    JsonToken.BEGIN_ARRAY -> {
                        val arr = JSONArray()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            when (reader.peek()) {
                                JsonToken.STRING, JsonToken.NUMBER -> arr.put(reader.nextString())
                                JsonToken.BOOLEAN -> arr.put(reader.nextBoolean())
                                JsonToken.NULL -> { reader.nextNull(); arr.put(JSONObject.NULL) }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endArray()
                        obj.put(key, arr)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            obj
        } catch (e: Exception) {
            Log.w("M3UCacheService", "Item Xtream inválido durante streaming", e)
            null
        }
    }

    /**
     * Fetches each category action fully through request and writes the normalized list; the first
     * action with a positive count wins, otherwise an empty array file is written and 0 returned.
     */
    private fun processXtreamCategoriesToFile(
        host: String,
        user: String,
        pass: String,
        actions: List<String>,
        fileName: String
    ): Int {
        actions.forEach { action ->
            val (baseAction, params) = XtreamUrlBuilder.splitAction(action)
            if (baseAction.isBlank()) return@forEach
            val url = XtreamUrlBuilder.playerApi(host, user, pass, baseAction, params)
            val body = request(url)
            if (body.isBlank() || isEffectivelyEmpty(body)) return@forEach
            val count = normalizeCategoriesRootToFile(body, fileName)
            if (count > 0) return count
        }

        writeEmptyJsonFile(fileName)
        return 0
    }

    /**
     * Last-resort live path: fetches live categories, then the streams of at most the first 300
     * categories, de-duplicates channels and writes them into a side file that replaces the target
     * only when at least one channel was written. Returns the channel count; errors other than a
     * stale generation are logged and return 0 without touching the target.
     */
    private fun processXtreamLiveByCategoriesToFile(
        host: String,
        user: String,
        pass: String,
        fileName: String
    ): Int {
        val target = cacheFile(fileName)
        // Channels are streamed into a side file and only swapped in when something was written.
        val part = File(target.parentFile, "$fileName.livecat.part")
        return try {
            val categoriesBody = request(
                XtreamUrlBuilder.playerApi(host, user, pass, "get_live_categories")
            )
            val categories = when {
                // Accepts a bare array or an object holding live_categories, categories or data;
                // anything else counts as no categories and returns 0 below.
                categoriesBody.trim().startsWith("[") -> JSONArray(categoriesBody)
                categoriesBody.trim().startsWith("{") -> {
                    val cacheObj = JSONObject(categoriesBody)
                    cacheObj.optJSONArray("live_categories")
                        ?: cacheObj.optJSONArray("categories")
                        ?: cacheObj.optJSONArray("data")
                        ?: JSONArray()
                }
                else -> JSONArray()
            }
            if (categories.length() <= 0) return 0

            part.parentFile?.mkdirs()
            runCatching { part.delete() }

            val seen = HashSet<String>()
            var count = 0
            part.sink().buffer().use { sink ->
                sink.writeUtf8("[")
                var first = true
                val max = categories.length().coerceAtMost(300)
                for (i in 0 until max) {
                    // Checked before each category, so a server switch aborts between requests.
                    if (!isServerGenerationCurrent(getSharedPreferences("iptv", 0))) throw IllegalStateException("stale_server_generation")
                    val obj = categories.optJSONObject(i) ?: continue
                    val categoryId = firstNotBlank(
                        obj.optAnyString("category_id"),
                        obj.optAnyString("id"),
                        obj.optAnyString("categoryId")
                    )
                    val categoryName = firstNotBlank(
                        obj.optAnyString("category_name"),
                        obj.optAnyString("name"),
                        obj.optAnyString("title")
                    )
                    if (categoryId.isBlank()) continue

                    // When category_id yields nothing, the same request is retried with cat_id
                    // after 120 ms.
                    var streamsBody = request(
                        XtreamUrlBuilder.playerApi(
                            host,
                            user,
                            pass,
                            "get_live_streams",
                            mapOf("category_id" to categoryId)
                        )
                    )
                    if (streamsBody.isBlank() || isEffectivelyEmpty(streamsBody)) {
                        safeNap(120)
                        streamsBody = request(
                            XtreamUrlBuilder.playerApi(
                                host,
                                user,
                                pass,
                                "get_live_streams",
                                mapOf("cat_id" to categoryId)
                            )
                        )
                    }
                    if (streamsBody.isBlank() || isEffectivelyEmpty(streamsBody)) continue

                    val streams = when {
                        streamsBody.trim().startsWith("[") -> JSONArray(streamsBody)
                        streamsBody.trim().startsWith("{") -> extractStreamArray(JSONObject(streamsBody), "live") ?: JSONArray()
                        else -> JSONArray()
                    }
                    for (j in 0 until streams.length()) {
                        val item = streams.optJSONObject(j) ?: continue
                        // Dedup key is the first non-blank of stream_id, id, direct_source, url or
                        // the lowercased name; items with no key are dropped. Example: a channel
                        // listed under two categories is written once, with the first category's
                        // id.
                        val key = firstNotBlank(
                            item.optAnyString("stream_id"),
                            item.optAnyString("id"),
                            item.optAnyString("direct_source"),
                            item.optAnyString("url"),
                            item.optAnyString("name").lowercase(Locale.US)
                        )
                        if (key.isBlank() || !seen.add(key)) continue
                        // Category fields from the enclosing category fill in only when the item
                        // lacks them or they are blank.
                        if (!item.has("category_id") || item.optString("category_id").isBlank()) item.put("category_id", categoryId)
                        if (categoryName.isNotBlank() && (!item.has("category_name") || item.optString("category_name").isBlank())) item.put("category_name", categoryName)
                        val normalized = normalizeSingleStream(item, "live", count)
                        if (!first) sink.writeUtf8(",")
                        sink.writeUtf8(normalized.toString())
                        first = false
                        count++
                    }
                    // Pauses 80 ms after every eighth category processed, at i = 7, 15, 23 and so
                    // on.
                    if ((i and 7) == 7) safeNap(80)
                }
                sink.writeUtf8("]")
            }
            if (count > 0) {
                if (target.exists()) target.delete()
                if (!part.renameTo(target)) {
                    part.copyTo(target, overwrite = true)
                    part.delete()
                }
                count
            } else {
                part.delete()
                0
            }
        } catch (e: Exception) {
            if (e.message == "stale_server_generation") throw e
            Log.e("M3UCacheService", "Falha agregando canais por categoria", e)
            runCatching { part.delete() }
            0
        }
    }

    /**
     * Collects series from up to 80 categories into one in-memory array, de-duplicated by
     * series_id, stream_id, id or lowercased name, then writes it through
     * normalizeStreamsJsonToFile. It waits 180 ms after each category whose request returned data.
     * Any error is logged and gives 0.
     */
    private fun processXtreamSeriesByCategoriesToFile(
        host: String,
        user: String,
        pass: String,
        fileName: String
    ): Int {
        val seen = HashSet<String>()
        val merged = JSONArray()
        try {
            val categoriesBody = request(XtreamUrlBuilder.playerApi(host, user, pass, "get_series_categories"))
            val categories = when {
                categoriesBody.trim().startsWith("[") -> JSONArray(categoriesBody)
                categoriesBody.trim().startsWith("{") -> {
                    val obj = JSONObject(categoriesBody)
                    obj.optJSONArray("series_categories") ?: obj.optJSONArray("categories") ?: obj.optJSONArray("data") ?: JSONArray()
                }
                else -> JSONArray()
            }
            val max = categories.length().coerceAtMost(80)
            for (i in 0 until max) {
                val obj = categories.optJSONObject(i) ?: continue
                val categoryId = firstNotBlank(
                    obj.optAnyString("category_id"),
                    obj.optAnyString("id"),
                    obj.optAnyString("categoryId")
                )
                val categoryName = firstNotBlank(
                    obj.optAnyString("category_name"),
                    obj.optAnyString("name"),
                    obj.optAnyString("title")
                )
                if (categoryId.isBlank()) continue
                val streamsBody = request(
                    XtreamUrlBuilder.playerApi(
                        host,
                        user,
                        pass,
                        "get_series",
                        mapOf("category_id" to categoryId)
                    )
                )
                if (streamsBody.isBlank() || isEffectivelyEmpty(streamsBody)) continue
                val streams = when {
                    streamsBody.trim().startsWith("[") -> JSONArray(streamsBody)
                    streamsBody.trim().startsWith("{") -> extractStreamArray(JSONObject(streamsBody), "series") ?: JSONArray()
                    else -> JSONArray()
                }
                for (j in 0 until streams.length()) {
                    val item = streams.optJSONObject(j) ?: continue
                    val key = firstNotBlank(
                        item.optAnyString("series_id"),
                        item.optAnyString("stream_id"),
                        item.optAnyString("id"),
                        item.optAnyString("name").lowercase(Locale.ROOT)
                    )
                    if (key.isBlank() || !seen.add(key)) continue
                    if (!item.has("category_id") || item.optString("category_id").isBlank()) item.put("category_id", categoryId)
                    if (categoryName.isNotBlank() && (!item.has("category_name") || item.optString("category_name").isBlank())) item.put("category_name", categoryName)
                    merged.put(JSONObject(item.toString()))
                }
                safeNap(180)
            }
            // Returns 0 when nothing was merged, leaving the empty array file written earlier by
            // processXtreamStreamsToFile in place.
            return if (merged.length() > 0) normalizeStreamsJsonToFile(merged.toString(), "series", fileName) else 0
        } catch (e: Exception) {
            Log.e("M3UCacheService", "Falha agregando séries por categoria", e)
            return 0
        }
    }

    /**
     * Builds playlist URLs in preference order: every output for each type from
     * XtreamPlaylistPreference, plus an output-less URL for type m3u, each followed by its rebased
     * copies. The linked sets drop duplicates while keeping the first position.
     */
    private fun buildPlaylistCandidates(
        host: String,
        user: String,
        pass: String,
        hint: XtreamPlaylistPreference.Hint?
    ): List<String> {
        val outputs = XtreamPlaylistPreference.outputOrder(hint, getSharedPreferences("iptv", 0))
        val types = XtreamPlaylistPreference.typeOrder(hint)
        return linkedSetOf<String>().apply {
            for (type in types) {
                for (output in outputs) add(XtreamUrlBuilder.getPlaylist(host, user, pass, type, output))
                if (type == "m3u") add(XtreamUrlBuilder.getPlaylist(host, user, pass, type, null))
            }
        }.flatMap { url -> listOf(url) + XtreamEndpoint.candidateBases(url).map { base -> XtreamEndpoint.rebaseRequestUrl(url, base) } }
            .toCollection(linkedSetOf()).toList()
    }

    /**
     * Live-only M3U streaming over the playlist candidates for the saved hint.
     */
    private fun processPreferredM3ULive(
        host: String,
        user: String,
        pass: String,
        prefs: SharedPreferences
    ): M3UFallbackResult? {
        // Returns null without a saved hint; otherwise the first candidate whose playlist yields
        // at least one live entry, with only the live files committed.
        val hint = XtreamPlaylistPreference.read(prefs) ?: return null
        return buildPlaylistCandidates(host, user, pass, hint)
            .firstNotNullOfOrNull { url -> streamM3uCandidate(url, commitLiveOnly = true)?.takeIf { it.liveCount > 0 } }
    }

    /**
     * Tries every playlist candidate in full mode and returns the first that yields live or VOD
     * entries; if none does, all six section files are written as empty arrays and zero counts
     * returned.
     */
    private fun processM3UFallback(host: String, user: String, pass: String): M3UFallbackResult {
        for (url in buildPlaylistCandidates(host, user, pass, XtreamPlaylistPreference.read(getSharedPreferences("iptv", 0)))) {
            val parsed = streamM3uCandidate(url, commitLiveOnly = false)
            if (parsed != null && (parsed.liveCount > 0 || parsed.vodCount > 0)) return parsed
        }

        writeEmptyJsonFile("cache_live.json")
        writeEmptyJsonFile("cache_vod.json")
        writeEmptyJsonFile("cache_series.json")
        writeEmptyJsonFile("cache_live_cat.json")
        writeEmptyJsonFile("cache_vod_cat.json")
        writeEmptyJsonFile("cache_series_cat.json")
        return M3UFallbackResult(0, 0, 0, 0)
    }

    // Fallback routine: streams an M3U playlist into temporary live and VOD cache files and
    // commits them when at least one usable entry was found.
    private fun streamM3uCandidate(url: String, commitLiveOnly: Boolean): M3UFallbackResult? {
        // Part files sit beside the target files in the current cache directory, which is the
        // staging directory during a run.
        val liveFile = cacheFile("cache_live.json")
        val vodFile = cacheFile("cache_vod.json")
        val tmpLive = File(liveFile.parentFile, "cache_live.json.m3u.part")
        val tmpVod = File(vodFile.parentFile, "cache_vod.json.m3u.part")

        // Moves a finished part file over its target cache file.
        fun commit(part: File, target: File) {
            if (!part.renameTo(target)) {
                part.copyTo(target, overwrite = true)
            }
        }

        fun deletePartsQuietly() {
            try {
                tmpLive.delete()
            } catch (ignored: Exception) {
            }
            try {
                tmpVod.delete()
            } catch (ignored: Exception) {
            }
        }

        return try {
            tmpLive.parentFile?.mkdirs()
            deletePartsQuietly()

            val req = Request.Builder().url(url).get()
                    .header(
                            "User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120 Safari/537.36")
                    .header("Accept", "*/*")
                    .header("Cache-Control", "no-cache")
                    .build()

            val liveCats = LinkedHashSet<String>()
            val vodCats = LinkedHashSet<String>()
            var liveCount = 0
            var vodCount = 0

            apiClient.newCall(req).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body else null
                // A body declaring more than 512 MiB is refused up front; an unknown length (-1)
                // passes and is read to the end.
                if (body == null || body.contentLength() > 512L * 1024L * 1024L) {
                    tmpLive.delete()
                    tmpVod.delete()
                    return null
                }

                // The nested use blocks close the VOD sink, then the live sink, then the reader,
                // so both part files are flushed and closed before they are committed below.
                BufferedReader(InputStreamReader(body.byteStream(), StandardCharsets.UTF_8), 65536).use { reader ->
                    tmpLive.sink().buffer().use { liveSink ->
                        tmpVod.sink().buffer().use { vodSink ->
                            liveSink.writeUtf8("[")
                            vodSink.writeUtf8("[")
                            // These stay true until the first entry of that list has been written;
                            // a comma is written only after that.
                            var firstLiveWritten = true
                            var firstVodWritten = true
                            var isM3u = false
                            var currentName = ""
                            var currentLogo = ""
                            var currentGroup = ""
                            var currentEpgId = ""

                            // An #EXTINF line only stores name, logo, group and EPG id; the next
                            // http line turns them into one entry and resets them, so a URL
                            // without a preceding #EXTINF gets the default name and the group
                            // Outros. Other lines, such as further directives, are ignored.
                            fun writeLine(line: String) {
                                if (line.startsWith("#EXTINF", ignoreCase = true)) {
                                    currentName = extractAfterComma(line).ifBlank { "Canal" }
                                    currentLogo = findAttr(line, "tvg-logo")
                                    currentGroup = findAttr(line, "group-title").ifBlank { "Outros" }
                                    currentEpgId = firstNotBlank(
                                            findAttr(line, "tvg-id"),
                                            findAttr(line, "epg-id"),
                                            findAttr(line, "channel-id")
                                    )
                                    return
                                }

                                if (line.startsWith("http", ignoreCase = true)) {
                                    val isMovie = isProbablyMovie(line)
                                    val json = JSONObject()
                                    val sid = extractXtreamStreamIdFromUrl(line)
                                    json.put("stream_id", if (sid > 0) sid else 0)
                                    json.put("name", currentName.ifBlank { if (isMovie) "Filme" else "Canal" })
                                    json.put("stream_icon", currentLogo)
                                    val cat = currentGroup.ifBlank { "Outros" }
                                    // The group title serves as both category id and name,
                                    // matching the category files written below.
                                    json.put("category_id", cat)
                                    json.put("category_name", cat)
                                    json.put("direct_source", line)
                                    if (currentEpgId.isNotBlank()) {
                                        json.put("epg_channel_id", currentEpgId)
                                        json.put("epg", currentEpgId)
                                    }

                                    if (isMovie) {
                                        json.put("container_extension", detectExtension(line))
                                        if (!firstVodWritten) vodSink.writeUtf8(",")
                                        vodSink.writeUtf8(json.toString())
                                        vodCount++
                                        vodCats.add(cat)
                                        firstVodWritten = false
                                    } else {
                                        json.put("stream_type", "live")
                                        if (!firstLiveWritten) liveSink.writeUtf8(",")
                                        liveSink.writeUtf8(json.toString())
                                        liveCount++
                                        liveCats.add(cat)
                                        firstLiveWritten = false
                                    }

                                    currentName = ""
                                    currentLogo = ""
                                    currentGroup = ""
                                    currentEpgId = ""
                                }
                            }

                            var parsedLines = 0
                            while (true) {
                                // Abort when the active server changed meanwhile (checked every 256 entries).
                                if ((liveCount + vodCount) and 0xFF == 0 &&
                                        !isServerGenerationCurrent(getSharedPreferences("iptv", Context.MODE_PRIVATE))) {
                                    throw IllegalStateException("stale_server_generation")
                                }
                                val raw = reader.readLine() ?: break
                                val clean =
                                        raw.removePrefix("\uFEFF")
                                                .trim()
                                if (clean.isBlank()) continue

                                // #EXTM3U must appear within the first four non-blank lines;
                                // otherwise reading stops with no entries counted, and the zero
                                // counts make the candidate return null below.
                                if (!isM3u) {
                                    parsedLines++
                                    if (clean.startsWith("#EXTM3U", ignoreCase = true)) {
                                        isM3u = true
                                        continue
                                    }
                                    if (parsedLines >= 4) break
                                    continue
                                }

                                writeLine(clean)
                            }

                            if (isM3u) {
                                liveSink.writeUtf8("]")
                                vodSink.writeUtf8("]")
                            }
                        }
                    }
                }
            }

            // Live-only mode needs at least one live entry; full mode needs a live or VOD entry.
            // Example: a VOD-only playlist fails in live-only mode but succeeds in full mode.
            if (liveCount <= 0 && (commitLiveOnly || vodCount <= 0)) {
                tmpLive.delete()
                tmpVod.delete()
                return null
            }

            // The live file and its categories are written in both modes; VOD, VOD categories and
            // empty series files only in full mode, so live-only mode leaves those files to the
            // player_api downloads.
            commit(tmpLive, liveFile)
            writeCategoryListToFile(liveCats.toList(), "cache_live_cat.json")
            if (!commitLiveOnly) {
                commit(tmpVod, vodFile)
                writeEmptyJsonFile("cache_series.json")
                writeCategoryListToFile(vodCats.toList(), "cache_vod_cat.json")
                writeEmptyJsonFile("cache_series_cat.json")
            }

            // Category counts are the numbers of distinct group titles.
            M3UFallbackResult(liveCount, vodCount, liveCats.size, vodCats.size).also {
                tmpLive.delete()
                tmpVod.delete()
            }
        } catch (e: Exception) {
            if (e.message == "stale_server_generation") {
                deletePartsQuietly()
                throw e
            }
            Log.w("M3UCacheService", "Fallback M3U streaming falhou em ${XtreamEndpoint.normalizeBase(url)}", e)
            deletePartsQuietly()
            null
        } catch (t: Throwable) {
            deletePartsQuietly()
            throw t
        }
    }

    /**
     * In-memory counterpart of the streaming path: parses the whole body, takes the top-level
     * array or the one found by extractStreamArray, and rewrites it normalized. A blank body, text
     * that is not JSON or a parse failure writes an empty array and returns 0.
     */
    private fun normalizeStreamsJsonToFile(
        json: String,
        type: String,
        fileName: String
    ): Int {
        if (json.isBlank()) {
            writeEmptyJsonFile(fileName)
            return 0
        }

        var count = 0

        try {
            val trimmed = json.trim()

            when {
                trimmed.startsWith("[") -> {
                    val arr = JSONArray(trimmed)
                    count = writeNormalizedStreamsArrayToFile(arr, type, fileName)
                }

                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    val arr = extractStreamArray(root, type)
                    count = writeNormalizedStreamsArrayToFile(arr ?: JSONArray(), type, fileName)
                }

                else -> {
                    writeEmptyJsonFile(fileName)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha normalizando streams root type=$type", e)
            writeEmptyJsonFile(fileName)
        }

        return count
    }

    /**
     * The index passed to normalizeSingleStream is the position in the input array, so fallback
     * names skip numbers where non-objects were dropped.
     */
    private fun writeNormalizedStreamsArrayToFile(
        input: JSONArray,
        type: String,
        fileName: String
    ): Int {
        var written = 0
        var first = true

        val file = cacheFile(fileName)

        file.sink().buffer().use { sink ->
            sink.writeUtf8("[")

            for (i in 0 until input.length()) {
                val obj = input.optJSONObject(i) ?: continue
                val normalized = normalizeSingleStream(obj, type, i)

                if (!first) sink.writeUtf8(",")
                sink.writeUtf8(normalized.toString())

                written++
                first = false
            }

            sink.writeUtf8("]")
        }

        return written
    }

    /**
     * Maps one server item onto the field set the cache files use, taking the first non-blank
     * value among several source keys per field. Every output has stream_id, name, stream_icon,
     * category_id, category_name and direct_source; live adds EPG fields and stream_type, vod adds
     * container_extension, poster and tmdb_id when present, series adds series_id, cover, and
     * plot, rating, year, tmdb_id and backdrop when present.
     */
    private fun normalizeSingleStream(obj: JSONObject, type: String, index: Int): JSONObject {
        val out = JSONObject()

        val streamId = firstNotBlank(
            obj.optAnyString("stream_id"),
            obj.optAnyString("series_id"),
            obj.optAnyString("movie_id"),
            obj.optAnyString("id"),
            obj.optAnyString("num")
        )

        // Example: an item with only title News is named News; a vod item with no name fields at
        // index 5 is named Filme 5.
        val rawName = firstNotBlank(
            obj.optAnyString("name"),
            obj.optAnyString("title"),
            obj.optAnyString("stream_name"),
            obj.optAnyString("stream_display_name"),
            obj.optAnyString("series_name"),
            when (type) {
                "vod" -> "Filme ${index}"
                "series" -> "Série ${index}"
                else -> "Canal ${index}"
            }
        )

        val displayName = when (type) {
            "series" -> {
                // remove o ano entre parênteses e números repetidos no nome
                val withoutYear = rawName.replace(Regex("""\s*\(\d{4}\)"""), "")
                // Example: "Lost (2004)" becomes "Lost"; "Show 2 2" becomes "Show 2".
                withoutYear.replace(Regex("""(\b\d+)\s+\1\b"""), "$1").trim()
            }
            else -> rawName.trim()
        }

        val poster = firstNotBlank(
            obj.optAnyString("stream_icon"),
            obj.optAnyString("cover"),
            obj.optAnyString("movie_image"),
            obj.optAnyString("poster"),
            obj.optAnyString("logo"),
            obj.optAnyString("icon"),
            obj.optAnyString("thumbnail")
        )

        val categoryId = obj.firstCategoryId()
        val categoryName = firstNotBlank(
            obj.optAnyString("category_name"),
            obj.optAnyString("group"),
            obj.optAnyString("group-title")
        )

        val directSource = firstNotBlank(
            obj.optAnyString("direct_source"),
            obj.optAnyString("source"),
            obj.optAnyString("stream_url"),
            obj.optAnyString("url"),
            obj.optAnyString("playlist_url")
        )

        val normalizedStreamId = when {
            streamId.isNotBlank() -> streamId
            else -> {
                val extracted = extractXtreamStreamIdFromUrl(directSource)
                if (extracted > 0) extracted.toString() else ""
            }
        }

        out.put("stream_id", normalizedStreamId.ifBlank { "0" })
        out.put("name", displayName)
        out.put("stream_icon", poster)
        out.put("category_id", categoryId)
        out.put("category_name", categoryName)
        out.put("direct_source", directSource)

        if (type == "live") {
            val epgId = firstNotBlank(
                obj.optAnyString("epg_channel_id"),
                obj.optAnyString("epg"),
                obj.optAnyString("tvg_id"),
                obj.optAnyString("tvg-id"),
                obj.optAnyString("channel_id")
            )

            if (epgId.isNotBlank()) {
                out.put("epg_channel_id", epgId)
                out.put("epg", epgId)
            }

            // A stream_type sent by the server is kept; live is the default.
            out.put("stream_type", firstNotBlank(obj.optAnyString("stream_type"), "live"))
        }

        if (type == "vod") {
            // The extension falls back to the direct URL's suffix, which itself defaults to mp4.
            out.put(
                "container_extension",
                firstNotBlank(
                    obj.optAnyString("container_extension"),
                    obj.optAnyString("containerExtension"),
                    obj.optAnyString("extension"),
                    detectExtension(directSource)
                )
            )
            val tmdb = firstNotBlank(obj.optAnyString("tmdb_id"), obj.optAnyString("tmdb"))
            if (tmdb.isNotBlank()) out.put("tmdb_id", tmdb)
            out.put("poster", poster)
        }

        if (type == "series") {
            // Series without any id get a fresh number from nextId, distinct within this service
            // instance.
            out.put("series_id", if (streamId.isNotBlank()) streamId else nextId().toString())
            out.put("cover", poster)

            val plot = firstNotBlank(
                obj.optAnyString("plot"),
                obj.optAnyString("description"),
                obj.optAnyString("overview")
            )
            if (plot.isNotBlank()) out.put("plot", plot)

            val rating = firstNotBlank(
                obj.optAnyString("rating"),
                obj.optAnyString("rating_5based")
            )
            if (rating.isNotBlank()) out.put("rating", rating)

            // sem "year", extrai o ano da data de lançamento
            val year = firstNotBlank(obj.optAnyString("year"))
                .ifBlank {
                    val date = firstNotBlank(
                        obj.optAnyString("releaseDate"),
                        obj.optAnyString("release_date"),
                        obj.optAnyString("releasedate")
                    )
                    // Example: release_date 2012-09-17 gives year 2012; a date without a 19xx or
                    // 20xx year leaves year out.
                    Regex("""\b(19|20)\d{2}\b""").find(date)?.value ?: ""
                }
            if (year.isNotBlank()) out.put("year", year)

            val tmdbId = firstNotBlank(obj.optAnyString("tmdb_id"), obj.optAnyString("tmdb"))
            if (tmdbId.isNotBlank()) out.put("tmdb_id", tmdbId)

            // backdrop_path may be an array, whose first element is used, or a plain string.
            val backdrop = firstNotBlank(
                obj.optAnyString("backdrop"),
                obj.optAnyString("backdrop_url"),
                runCatching { obj.optJSONArray("backdrop_path")?.optString(0, "") ?: "" }.getOrDefault(""),
                obj.optAnyString("backdrop_path")
            )
            if (backdrop.isNotBlank()) out.put("backdrop", backdrop)
        }

        return out
    }

    /**
     * Parses a category response: a top-level array, or the first of several known list keys in an
     * object. Blank input, text that is not JSON, a parse failure or an object without a known
     * list end with an empty array file and 0.
     */
    private fun normalizeCategoriesRootToFile(json: String, fileName: String): Int {
        if (json.isBlank()) {
            writeEmptyJsonFile(fileName)
            return 0
        }

        var count = 0

        try {
            val trimmed = json.trim()
            when {
                trimmed.startsWith("[") -> {
                    count = writeNormalizedCategoriesArrayToFile(JSONArray(trimmed), fileName)
                }

                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    val arr = root.optJSONArray("categories")
                        ?: root.optJSONArray("results")
                        ?: root.optJSONArray("data")
                        ?: root.optJSONArray("items")
                        ?: root.optJSONArray("records")
                        ?: root.optJSONArray("live_categories")
                        ?: root.optJSONArray("vod_categories")
                        ?: root.optJSONArray("series_categories")
                        ?: JSONArray()

                    count = writeNormalizedCategoriesArrayToFile(arr, fileName)
                }

                else -> {
                    writeEmptyJsonFile(fileName)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha normalizando categories root", e)
            writeEmptyJsonFile(fileName)
        }

        return count
    }

    /**
     * Each object becomes category_id, category_name and parent_id; a missing id falls back to
     * slug or the element's position, a missing name to Outros and parent_id to 0. Example:
     * {"name":"Sports"} at position 3 gives id 3 and name Sports.
     */
    private fun writeNormalizedCategoriesArrayToFile(array: JSONArray, fileName: String): Int {
        var written = 0
        var first = true

        val file = cacheFile(fileName)

        file.sink().buffer().use { sink ->
            sink.writeUtf8("[")

            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue

                val out = JSONObject()

                val categoryId = firstNotBlank(
                    obj.optAnyString("category_id"),
                    obj.optAnyString("id"),
                    obj.optAnyString("categoryId"),
                    obj.optAnyString("slug"),
                    i.toString()
                )

                val categoryName = firstNotBlank(
                    obj.optAnyString("category_name"),
                    obj.optAnyString("name"),
                    obj.optAnyString("title"),
                    "Outros"
                )

                out.put("category_id", categoryId)
                out.put("category_name", categoryName)
                out.put("parent_id", firstNotBlank(obj.optAnyString("parent_id"), "0"))

                if (!first) sink.writeUtf8(",")
                sink.writeUtf8(out.toString())

                written++
                first = false
            }

            sink.writeUtf8("]")
        }

        return written
    }

    /**
     * Used for M3U group titles, where the title is both id and name and a blank title becomes
     * Outros; duplicates are not removed here, and the callers pass sets.
     */
    private fun writeCategoryListToFile(categories: List<String>, fileName: String): Int {
        var written = 0
        var first = true

        val file = cacheFile(fileName)

        file.sink().buffer().use { sink ->
            sink.writeUtf8("[")

            for (category in categories) {
                val safeCategory = category.trim().ifBlank { "Outros" }

                val obj = JSONObject()
                obj.put("category_id", safeCategory)
                obj.put("category_name", safeCategory)
                obj.put("parent_id", "0")

                if (!first) sink.writeUtf8(",")
                sink.writeUtf8(obj.toString())

                written++
                first = false
            }

            sink.writeUtf8("]")
        }

        return written
    }

    /**
     * Rethrows after logging, so a failure to write an empty section aborts the run through
     * processIntent's catch.
     */
    private fun writeEmptyJsonFile(fileName: String) {
        try {
            cacheFile(fileName).writeText("[]", Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Falha gravando arquivo vazio ${fileName}", e)
            throw e
        }
    }

    /**
     * Fetches a URL as text, trying the given URL and then each rebased candidate base; the first
     * successful, non-blank body wins. HTTP errors, oversized bodies and exceptions move on to the
     * next attempt; when all fail it returns an empty string, which callers treat as no data. Only
     * the last exception is logged.
     */
    private fun request(url: String): String {
        // tenta a URL original e depois as bases alternativas
        val attempts = linkedSetOf<String>()
        attempts.add(url)
        XtreamEndpoint.candidateBases(url).forEach { base ->
            attempts.add(XtreamEndpoint.rebaseRequestUrl(url, base))
        }

        var lastError: Exception? = null
        for (attempt in attempts) {
            try {
                val req = Request.Builder()
                    .url(attempt)
                    .get()
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120 Safari/537.36")
                    .header("Accept", "*/*")
                    .header("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7")
                    .header("Cache-Control", "no-cache")
                    .header("Connection", "Keep-Alive")
                    .build()

                apiClient.newCall(req).execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) {
                        Log.d(TAG, "HTTP Xtream falhou ${resp.code} em ${XtreamEndpoint.normalizeBase(attempt)}")
                        return@use
                    }
                    // 8_388_608 bytes is 8 MiB, the cap for bodies read whole into memory; the
                    // JSON streaming path reads without this cap.
                    val text = readResponseTextBounded(body, 8_388_608L)
                    if (text.isNotBlank()) return text
                }
            } catch (e: Exception) {
                lastError = e
            }
        }

        if (lastError != null) {
            Log.e(TAG, "Request Xtream falhou em ${XtreamEndpoint.normalizeBase(url)}", lastError)
        }
        return ""
    }

    /**
     * Rejects a body whose declared length exceeds maxBytes, then counts bytes while reading so
     * bodies of unknown length are cut off too; either case and any read error return an empty
     * string. Decoding as UTF-8 happens once at the end, so multibyte characters split across
     * reads stay intact.
     */
    private fun readResponseTextBounded(body: ResponseBody, maxBytes: Long): String {
        val contentLength = body.contentLength()
        if (contentLength > maxBytes) {
            Log.w("M3UCacheService", "Resposta Xtream de compatibilidade ignorada: ${contentLength} bytes")
            return ""
        }
        return try {
            val output = ByteArrayOutputStream(64 * 1024)
            body.byteStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    total += read.toLong()
                    if (total > maxBytes) {
                        Log.w("M3UCacheService", "Resposta Xtream chunked excedeu limite seguro de ${maxBytes} bytes")
                        return ""
                    }
                    output.write(buffer, 0, read)
                }
            }
            output.toString(StandardCharsets.UTF_8.name())
        } catch (_: Exception) {
            ""
        }
    }

    private fun tryCopyRawField(src: JSONObject, dst: JSONObject, key: String) {
        try {
            if (src.has(key) && !src.isNull(key)) dst.put(key, src.get(key))
        } catch (_: Exception) {
        }
    }

    /**
     * Picks the stream list from a wrapper object by trying type-specific keys first, then generic
     * ones, returning null when none holds an array. Example: {"movies":[...]} with type vod gives
     * movies; with type live it gives null.
     */
    private fun extractStreamArray(obj: JSONObject, type: String): JSONArray? {
        return when (type) {
            "live" -> obj.optJSONArray("live_streams")
                ?: obj.optJSONArray("channels")
                ?: obj.optJSONArray("streams")
                ?: obj.optJSONArray("results")
                ?: obj.optJSONArray("data")
                ?: obj.optJSONArray("items")
                ?: obj.optJSONArray("records")

            "vod" -> obj.optJSONArray("vod_streams")
                ?: obj.optJSONArray("movies")
                ?: obj.optJSONArray("streams")
                ?: obj.optJSONArray("results")
                ?: obj.optJSONArray("data")
                ?: obj.optJSONArray("items")
                ?: obj.optJSONArray("records")

            "series" -> obj.optJSONArray("series")
                ?: obj.optJSONArray("streams")
                ?: obj.optJSONArray("results")
                ?: obj.optJSONArray("data")
                ?: obj.optJSONArray("items")
                ?: obj.optJSONArray("records")

            else -> obj.optJSONArray("results")
                ?: obj.optJSONArray("data")
                ?: obj.optJSONArray("items")
                ?: obj.optJSONArray("streams")
                ?: obj.optJSONArray("records")
        }
    }

    private fun isProbablyMovie(url: String): Boolean {
        val u = url.lowercase(Locale.ROOT)
        return u.contains("/movie/") || u.endsWith(".mp4") || u.endsWith(".mkv") || u.endsWith(".avi") || u.endsWith(".mov")
    }

    private fun detectExtension(url: String): String {
        val u = url.substringBefore("?").substringBefore("#").lowercase(Locale.ROOT)
        return when {
            u.endsWith(".mkv") -> "mkv"
            u.endsWith(".avi") -> "avi"
            u.endsWith(".mov") -> "mov"
            u.endsWith(".ts") -> "ts"
            u.endsWith(".m3u8") -> "m3u8"
            u.endsWith(".mp4") -> "mp4"
            else -> "mp4"
        }
    }

    private fun extractXtreamStreamIdFromUrl(rawUrl: String?): Int {
        val url = rawUrl?.trim().orEmpty()
        if (url.isBlank()) return 0
        val patterns = listOf(
            Regex("""[?&](?:stream|stream_id)=([0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""/live/[^/]+/[^/]+/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val match = pattern.find(url)
            val value = match?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (value != null && value > 0) return value
        }
        return 0
    }

    private fun nextId(): Long = seq.incrementAndGet()

    /**
     * True for blank text, [], {}, null, an empty array, or an object whose first known list key
     * holds an empty array or that has none of those keys. Text that is not JSON, or fails to
     * parse, counts as non-empty so the caller still tries it. Example: {"user_info":{}} is empty.
     */
    private fun isEffectivelyEmpty(raw: String): Boolean {
        val s = raw.trim()
        if (s.isBlank()) return true
        if (s == "[]") return true
        if (s == "{}") return true
        if (s.equals("null", ignoreCase = true)) return true

        return try {
            if (s.startsWith("[")) {
                val arr = JSONArray(s)
                arr.length() == 0
            } else if (s.startsWith("{")) {
                val obj = JSONObject(s)
                val arr =
                    obj.optJSONArray("results")
                        ?: obj.optJSONArray("data")
                        ?: obj.optJSONArray("items")
                        ?: obj.optJSONArray("streams")
                        ?: obj.optJSONArray("series")
                        ?: obj.optJSONArray("movies")
                        ?: obj.optJSONArray("channels")
                        ?: obj.optJSONArray("live_streams")
                        ?: obj.optJSONArray("vod_streams")
                        ?: obj.optJSONArray("categories")
                        ?: obj.optJSONArray("records")
                        ?: obj.optJSONArray("live_categories")
                        ?: obj.optJSONArray("vod_categories")
                        ?: obj.optJSONArray("series_categories")

                // An object without any known list counts as empty
                arr == null || arr.length() == 0
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Matching is case-insensitive and the value ends at the next double quote. Example: for a
     * line containing group-title="News", asking for group-title gives News; a missing attribute
     * gives an empty string.
     */
    private fun findAttr(line: String, attr: String): String {
        return try {
            val rx = Regex("$attr=\"(.*?)\"", RegexOption.IGNORE_CASE)
            rx.find(line)?.groupValues?.getOrNull(1)?.trim() ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Example: #EXTINF:-1 tvg-id="a",Channel One gives Channel One; no comma, or nothing after it,
     * gives an empty string.
     */
    private fun extractAfterComma(line: String): String {
        return try {
            val i = line.indexOf(',')
            if (i >= 0 && i + 1 < line.length) line.substring(i + 1).trim() else ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Clamps the delay to 0..1000 ms; an interrupt ends the nap early and sets the interrupt flag
     * again so later blocking calls see it.
     */
    private fun safeNap(ms: Long) {
        try {
            val safeMs = ms.coerceIn(0L, 1000L)
            Thread.sleep(safeMs)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Always the published location, whether or not a staging directory is set.
     */
    private fun activeCacheFile(name: String): File {
        val dir = XtreamCatalogSyncState.activeDir(this, activeCacheNamespace)
        return File(dir, name)
    }

    /**
     * Resolves to the staging directory during a run and to the active directory otherwise,
     * creating the directory when missing; every download writer in this class goes through it.
     */
    private fun cacheFile(name: String): File {
        val dir = workingCacheDir ?: XtreamCatalogSyncState.activeDir(this, activeCacheNamespace)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, name)
    }

    /**
     * Works only inside the staging directory and does nothing without one; removes each section
     * file and its .part leftover, while other part names such as .m3u.part or .livecat.part are
     * not covered here.
     */
    private fun clearOldCacheFiles() {
        val dir = workingCacheDir ?: return
        val names = listOf(
            "cache_live.json",
            "cache_vod.json",
            "cache_series.json",
            "cache_live_cat.json",
            "cache_vod_cat.json",
            "cache_series_cat.json"
        )
        for (name in names) {
            try {
                val file = File(dir, name)
                if (file.exists()) file.delete()
                val part = File(dir, "$name.part")
                if (part.exists()) part.delete()
            } catch (_: Exception) {
            }
        }
    }

    private fun safeGc() {}

    /**
     * Start-only service; binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Counts from one M3U parse: entries and distinct group titles for live and VOD; the playlist
     * path never produces series.
     */
    private data class M3UFallbackResult(
        val liveCount: Int,
        val vodCount: Int,
        val liveCatCount: Int,
        val vodCatCount: Int
    )

    // Item and category counts of a published cache, with per-section change flags.
    private data class PublishedCache(
        val liveCount: Int,
        val vodCount: Int,
        val seriesCount: Int,
        val liveCatCount: Int,
        val vodCatCount: Int,
        val seriesCatCount: Int,
        val liveChanged: Boolean,
        val vodChanged: Boolean,
        val seriesChanged: Boolean
    ) {
        /**
         * Category-only changes count as well, because each section flag already includes its
         * category file.
         */
        val anyChanged: Boolean get() = liveChanged || vodChanged || seriesChanged
    }

    // A DNS paired with the validation result obtained for it.
    private data class ValidatedAccess(
        val dns: String,
        val result: AuthSessionManager.ValidationResult
    ) {
        val isAuthenticated: Boolean get() = result.isAuthenticated
        val isExpired: Boolean get() = result.isExpired
        val expirationText: String get() = result.expirationText
    }

}
