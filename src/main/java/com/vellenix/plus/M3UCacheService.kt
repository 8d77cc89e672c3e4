package com.vellenix.plus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class M3UCacheService : Service() {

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
        @Volatile private var lastStartRequestAt = 0L
    }

    private val seq = AtomicLong(System.currentTimeMillis())
    private val workerRunning = AtomicBoolean(false)
    @Volatile private var workerThread: Thread? = null
    @Volatile private var activeCacheNamespace = "default"
    @Volatile private var expectedServerGeneration = 0L
    @Volatile private var workingCacheDir: File? = null
    @Volatile private var preserveExistingCacheReady = false
    @Volatile private var foregroundReady = false
    private var lastNotifPercent = -1
    private var lastNotifPhase = ""
    private var lastNotifAtMs = 0L
    private val apiClient: OkHttpClient by lazy {
        AppHttpClientFactory.newXtreamBuilder(applicationContext)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(2, 2, TimeUnit.MINUTES))
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        foregroundReady = safeStartForeground(0, "start")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        // Retries the foreground start in case it failed in onCreate.
        if (!foregroundReady) foregroundReady = safeStartForeground(0, "start")
        if (!foregroundReady) {
            // Sem foreground não há como trabalhar: libera a flag e encerra.
            getSharedPreferences("iptv", MODE_PRIVATE).edit()
                .putBoolean("download_running", false)
                .putString("download_error", "foreground_start_blocked")
                .apply()
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Only one worker runs at a time. A start that arrives while one is running is dropped,
        // and its intent is never processed.
        if (!workerRunning.compareAndSet(false, true)) {
            Log.d(TAG, "Serviço já está processando; ignorando nova solicitação")
            return START_NOT_STICKY
        }
        // The intent extra takes priority. Without it, or with a null intent, the value stored in
        // prefs is used.
        val startGeneration = intent?.getLongExtra(
            "server_generation",
            getSharedPreferences("iptv", MODE_PRIVATE).getLong("server_generation", 0L)
        ) ?: getSharedPreferences("iptv", MODE_PRIVATE).getLong("server_generation", 0L)
        workerThread = Thread({
            try {
                try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (_: Exception) {}
                processIntent(intent)
            } finally {
                workerRunning.set(false)
                workerThread = null
                val latestGeneration = getSharedPreferences("iptv", MODE_PRIVATE).getLong("server_generation", 0L)
                // The foreground notification is removed only when no generation was captured or
                // server_generation is unchanged since this run started; if it changed, the
                // notification is left in place.
                if (startGeneration <= 0L || latestGeneration == startGeneration) {
                    stopForegroundCompat()
                }
                // stopSelfResult stops the service only if startId is still the most recent start
                // request.
                stopSelfResult(startId)
            }
        }, "M3UCacheWorker")
        workerThread?.start()
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Interrupting the worker and cancelling the HTTP calls lets it get out of blocking
        // network waits before the service stops.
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

    private fun safeStartForeground(percent: Int, phase: String): Boolean = try {
        startForeground(NOTIF_ID, buildNotification(percent, phase))
        true
    } catch (e: Exception) {
        Log.e(TAG, "Falha ao subir foreground", e)
        false
    }

    private fun updateProgress(percent: Int, phase: String) {
        val now = SystemClock.elapsedRealtime()
        // Repaints are throttled. A repaint happens only if the phase changed, the percent moved
        // by 4 or more, or 800 ms have passed. For example, 40 to 42 within 500 ms in the same
        // phase is skipped, but 40 to 44 is shown.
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

    private fun ensureChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "Atualização IPTV", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Download e preparação do cache IPTV"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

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

    private fun isServerGenerationCurrent(prefs: SharedPreferences): Boolean {
        // A generation of zero or less disables the staleness check.
        if (expectedServerGeneration <= 0L) return true
        return prefs.getLong("server_generation", 0L) == expectedServerGeneration
    }

    private fun setState(
        prefs: SharedPreferences,
        running: Boolean,
        pronto: Boolean,
        phase: String,
        percent: Int,
        err: String = ""
    ) {
        // Writes from a run whose generation is no longer current are dropped, so an outdated run
        // cannot overwrite the state of a newer one.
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
            // The raw percent is passed on; buildNotification clamps it to 0..100.
            updateProgress(percent, phase)
        } catch (_: Exception) {}
    }

    private fun failState(prefs: SharedPreferences, error: String) {
        // This check is repeated so that a stale run also skips markFailed and markDue, not just
        // the state write.
        if (!isServerGenerationCurrent(prefs)) return
        setState(prefs, false, false, "done", 0, error)
        try { HomeAutoUpdateManager.markFailed(this) } catch (_: Exception) {}
        try { DbAutoUpdateScheduler.markDue(this) } catch (_: Exception) {}
    }

    private fun resolveValidatedAccess(
        prefs: SharedPreferences,
        primaryDns: String,
        user: String,
        pass: String,
        savedCreds: AuthSessionManager.Credentials
    ): ValidatedAccess {
        // The set keeps insertion order and drops duplicates after normalization, so the primary
        // DNS is tried first and each base is tried only once per round.
        val dnsCandidates = linkedSetOf<String>()
        fun addDns(candidate: String) {
            val normalized = XtreamEndpoint.normalizeBase(candidate)
            if (normalized.isNotBlank()) dnsCandidates.add(normalized)
        }
        addDns(primaryDns)
        addDns(savedCreds.dns)
        savedCreds.dnsList.forEach { addDns(it) }

        if (dnsCandidates.isEmpty()) {
            // The unnormalized primaryDns is returned here because no candidate survived
            // normalization.
            return ValidatedAccess(primaryDns, AuthSessionManager.ValidationResult(false, false, null, "DNS ausente"))
        }

        var lastAttempt = ValidatedAccess(
            dnsCandidates.first(),
            AuthSessionManager.ValidationResult(false, false, null, "Aguardando ativacao")
        )
        var expiredAttempt: ValidatedAccess? = null

        // There are four rounds. The pauses before rounds 1, 2 and 3 are 2.5 s, 4.5 s and 4.5 s,
        // so the sleeps add up to 11.5 s at most, and progress shows 2%, 4% and 6%.
        repeat(4) { attempt ->
            if (attempt > 0) {
                setState(prefs, true, false, "auth_wait", (attempt * 2).coerceIn(1, 8), "")
                try { Thread.sleep(if (attempt == 1) 2_500L else 4_500L) } catch (_: InterruptedException) {}
            }
            for (dns in dnsCandidates) {
                val auth = AuthSessionManager.validateWithPlayerApi(this, dns, user, pass)
                lastAttempt = ValidatedAccess(auth.resolvedDns.ifBlank { dns }, auth)
                // Returns on the first authenticated candidate, in the order the set was built.
                if (auth.isAuthenticated) return lastAttempt
                if (auth.isExpired) expiredAttempt = lastAttempt
            }
            // Na primeira rodada, confirma o acesso também pelo próprio catálogo Xtream.
            if (attempt == 0) {
                for (dns in dnsCandidates) {
                    probeXtreamCatalogAccess(dns, user, pass)?.let { return it }
                }
            }
        }

        // An expired result is reported in preference to a generic failure, so the caller sees the
        // expiry.
        return expiredAttempt ?: lastAttempt
    }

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
        // Every base is tried with every action, stopping at the first response with a non-empty
        // catalog. That is up to six requests per base.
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

    private fun catalogItemCount(raw: String?): Int {
        // A leading BOM is removed before checking whether the text starts with [ or {.
        val text = raw.orEmpty().removePrefix("\uFEFF").trim()
        if (text.isBlank()) return 0
        return try {
            when {
                text.startsWith("[") -> JSONArray(text).length()
                text.startsWith("{") -> {
                    val root = JSONObject(text)
                    val errorText = root.optString("error").ifBlank { root.optString("message") }
                    val normalizedError = errorText.lowercase(Locale.US)
                    // A missing success field counts as true. An error or message containing
                    // "invalid" or "unauthorized" counts as zero items even if data is present.
                    if (root.optBoolean("success", true) == false || normalizedError.contains("invalid") || normalizedError.contains("unauthorized")) 0 else catalogItemCountFromObject(root)
                }
                else -> 0
            }
        } catch (_: Exception) { 0 }
    }

    private fun catalogItemCountFromObject(root: JSONObject, depth: Int = 0): Int {
        // Recursion stops after four nested objects, so deeply nested or self-similar payloads
        // return 0.
        if (depth > 4) return 0
        // The key order matters: the first key with a non-empty array or nested count wins.
        val keys = arrayOf("data", "result", "results", "payload", "items", "categories", "streams", "channels", "live_streams", "vod_streams", "series", "live_categories", "vod_categories", "series_categories")
        for (key in keys) {
            val value = root.opt(key)
            when (value) {
                is JSONArray -> if (value.length() > 0) return value.length()
                is JSONObject -> catalogItemCountFromObject(value, depth + 1).takeIf { it > 0 }?.let { return it }
                is String -> {
                    val text = value.removePrefix("\uFEFF").trim()
                    try {
                        // Handles string fields that contain serialized JSON. Text that fails to
                        // parse is ignored and the search moves on to the next key.
                        if (text.startsWith("[")) JSONArray(text).length().takeIf { it > 0 }?.let { return it }
                        else if (text.startsWith("{")) catalogItemCountFromObject(JSONObject(text), depth + 1).takeIf { it > 0 }?.let { return it }
                    } catch (_: Exception) {}
                }
            }
        }
        return 0
    }

}
