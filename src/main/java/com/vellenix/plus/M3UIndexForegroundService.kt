/*
 * Rebuilds the local SQLite catalog of live channels, movies and series from catalog JSON that was
 * already saved to files or SharedPreferences, running in a foreground service. onStartCommand
 * starts one background worker for the requested server generation. That worker calls
 * indexFromCachedJson, which loads each catalog into a stage table, checks the row count and swaps
 * it into the real table, then rebuilds the fast catalog, category order and category count
 * tables. Progress and the final outcome go to the "iptv" SharedPreferences and to a notification
 * that shares its id with the foreground notification. The stored "server_generation" value is the
 * shared guard: helpers on the worker thread compare it with the generation kept in a ThreadLocal
 * and throw when it changed, so a worker for a replaced server aborts at its next check instead of
 * swapping tables or writing its final state.
 */
package com.vellenix.plus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Used only as a started service, since onBind returns null. Every start runs onStartCommand,
 * which returns START_NOT_STICKY on each path, so the system does not recreate the service after
 * killing it. The outcome is reported through preferences, the scheduler helpers and the
 * notification.
 */
class M3UIndexForegroundService : Service() {

    companion object {
        // Logs detalhados da indexação desativados.
        private const val DEBUG_INDEX_LOGS = false
        /**
         * The channel id is registered by ensureChannel before startForeground runs, because on
         * API 26+ a notification must name an existing channel.
         */
        private const val CHANNEL_ID = "m3u_index"
        /**
         * Shared by startForeground, updateProgress and the final notify call, so each update
         * replaces the foreground notification instead of adding a second one.
         */
        private const val NOTIF_ID = 911
        private const val TAG = "M3UIndexService"

        // Throttles para limitar a frequência de atualização da notificação.
        private const val UI_TICK_EVERY_MS = 700L

        /**
         * A percent change of at least this many points causes a post on its own, ignoring the
         * time throttle. For example, 82 to 85 posts, but 82 to 84 waits for the 700 ms tick or a
         * phase change.
         */
        private const val UI_TICK_PERCENT_STEP = 3
    }

    /**
     * Throttle state, together with lastNotifPercent and lastNotifPhase, read and written only by
     * updateProgress. The start values (0, -1 and an empty phase) guarantee that the first call
     * posts, because any real phase differs from "".
     */
    private var lastNotifAtMs = 0L
    private var lastNotifPercent = -1
    private var lastNotifPhase = ""
    /**
     * Volatile because the main thread writes it in onStartCommand and the worker reads and clears
     * it in clearKeepAliveAndStop. The thread stored here is the only worker allowed to stop the
     * service.
     */
    @Volatile private var workerThread: Thread? = null
    /**
     * Generation served by the worker in workerThread, reset to 0 when that worker ends.
     * onStartCommand compares it with a new request so that a repeated start for the same server
     * is ignored.
     */
    @Volatile private var activeWorkerGeneration = 0L
    /**
     * Set when the worker starts and removed when it finishes, so updateProgress and
     * ensureServerGenerationCurrent can read the worker's generation without a parameter. On any
     * other thread get() is null, the default generation becomes 0, and isServerGenerationCurrent
     * then returns true.
     */
    private val workerServerGeneration = ThreadLocal<Long>()
    /**
     * When true, updateProgress leaves cache_pronto alone, and every failure path keeps the
     * previous cache_pronto value instead of forcing it to false.
     */
    private val workerPreserveExistingDb = ThreadLocal<Boolean>()

    /**
     * The steps run in a fixed order: drop stale requests, create the channel, ignore duplicates,
     * interrupt a worker for another generation, enter the foreground, then spawn the worker. The
     * worker is started only after startForeground succeeds.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        // The generation comes from the intent extra and defaults to the stored value. With a null
        // intent, or an intent without the extra, it equals the stored generation and passes the
        // check below.
        val requestedServerGeneration =
            intent?.getLongExtra(
                "server_generation",
                prefs.getLong("server_generation", 0L)
            ) ?: prefs.getLong("server_generation", 0L)
        val preserveExistingDb =
            intent?.getBooleanExtra("preserve_existing_db", false) == true
        // Example: stored generation 7 and intent generation 6 means the start is dropped without
        // touching preferences. An intent generation of 0 or less always passes, because
        // isServerGenerationCurrent treats it as "no check".
        if (!isServerGenerationCurrent(prefs, requestedServerGeneration)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // The channel must exist before safeStartForeground posts the first notification.
        ensureChannel()

        val existing = workerThread
        // A live worker for the same generation already covers this request. A live worker for
        // another generation falls through and is replaced.
        if (existing != null && existing.isAlive && activeWorkerGeneration == requestedServerGeneration) {
            // Já existe uma indexação em andamento para esta geração do servidor.
            return START_NOT_STICKY
        }

        // Mudar servidor obriga a substituir qualquer tarefa antiga. Como o worker também revalida a
        // geração antes de gravar prefs, uma thread anterior não pode limpar o estado novo.
        if (existing != null && existing.isAlive) {
            // Interrupting only asks the thread to stop. The old worker actually ends when one of
            // its generation checks throws. Because workerThread is reassigned below, its
            // clearKeepAliveAndStop will neither stop the service nor clear the fields.
            try { existing.interrupt() } catch (e: Exception) {}
        }

        // If the platform refuses the foreground start, the run is recorded as not running and
        // still pending, with an error code, and the auto-update scheduler is marked due so it can
        // retry. cache_pronto stays true only when the caller asked to preserve the existing
        // database.
        if (!safeStartForeground()) {
            prefs.edit()
                .putBoolean("download_running", false)
                .putBoolean("cache_pronto", preserveExistingDb && prefs.getBoolean("cache_pronto", false))
                .putBoolean("xtream_index_pending", true)
                .putString("download_error", "index_foreground_start_blocked")
                .apply()
            try { DbAutoUpdateScheduler.markDue(this) } catch (e: Exception) {}
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Recorded before the worker is built, so the duplicate check above matches any later
        // start for this generation while the worker is alive.
        activeWorkerGeneration = requestedServerGeneration
        // Marca o heartbeat de indexação ativa enquanto o worker roda.
        try {
            // The heartbeat is set to true here and refreshed by every updateProgress call. It is
            // set back to false after the final state is written and again in
            // clearKeepAliveAndStop.
            CatalogIntegrityGuard.touchHeartbeat(this, true)
        } catch (e: Exception) {}

        val worker = Thread {
            // These must be set before indexFromCachedJson runs, because every nested generation
            // check and progress write on this thread reads them.
            workerServerGeneration.set(requestedServerGeneration)
            workerPreserveExistingDb.set(preserveExistingDb)

            // Runs from the finally block on every outcome, including the early returns for a
            // stale generation. Only the worker still stored in workerThread clears the shared
            // fields, and it stops the service only while its generation is still current. A
            // replaced worker therefore leaves the new worker's service and notification running.
            fun clearKeepAliveAndStop() {
                try {
                    CatalogIntegrityGuard.touchHeartbeat(this, false)
                } catch (e: Exception) {}

                val isCurrent = isServerGenerationCurrent(prefs, requestedServerGeneration)
                // Cleared so the generation and preserve flag do not outlive this run on the
                // thread.
                workerServerGeneration.remove()
                workerPreserveExistingDb.remove()

                val isActiveWorker = workerThread === Thread.currentThread()
                // stopSelf() without a start id stops the service regardless of how many starts
                // arrived. STOP_FOREGROUND_REMOVE also removes the notification posted under
                // NOTIF_ID.
                if (isCurrent && isActiveWorker) {
                    try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Exception) {}
                    stopSelf()
                }
                if (isActiveWorker) {
                    workerThread = null
                    activeWorkerGeneration = 0L
                }
            }
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch below.
            // Otherwise an out-of-memory failure would skip the failure bookkeeping and go
            // straight to finally.
            try {
                // Roda fora da main thread e com prioridade menor, para não travar a UI.
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                } catch (e: Exception) {}

                // The three index_* extras default to true. indexFromCachedJson honours them only
                // when selective_index is true, so a null intent or a non-selective start rebuilds
                // all three catalogs.
                val selectiveIndex = intent?.getBooleanExtra("selective_index", false) == true
                val indexLive = intent?.getBooleanExtra("index_live", true) ?: true
                val indexVod = intent?.getBooleanExtra("index_vod", true) ?: true
                val indexSeries = intent?.getBooleanExtra("index_series", true) ?: true
                // Returns false when the resulting tables look empty compared with the expected
                // sizes. It throws on a stale generation, a rejected stage table or a database
                // error, and those cases land in the catch blocks below.
                val okIndex = indexFromCachedJson(
                    prefs = prefs,
                    selectiveSync = selectiveIndex,
                    refreshLive = indexLive,
                    refreshVod = indexVod,
                    refreshSeries = indexSeries
                )

                // A worker whose server was replaced during indexing returns here without writing
                // any final preferences. The finally block still runs clearKeepAliveAndStop.
                if (!isServerGenerationCurrent(prefs, requestedServerGeneration)) {
                    return@Thread
                }

                // O estado final vai num único editor, aplicado depois do aquecimento do cache em memória.
                val editor = prefs.edit()
                    .putBoolean(
                        "cache_pronto",
                        okIndex || (preserveExistingDb && prefs.getBoolean("cache_pronto", false))
                    )
                    .putBoolean("download_running", false)
                    .putBoolean("xtream_index_pending", !okIndex)
                    .putString("download_phase", "done")
                    .putInt("download_percent", if (okIndex) 100 else 0)
                    .putString("download_error", if (okIndex) "" else "index_failed")

                // In the editor above, cache_pronto is true on success, or keeps an earlier true
                // value only when the run preserves the existing database. xtream_index_pending
                // and download_error mark a failed run so it can be retried.
                if (okIndex) {
                    // Wall-clock time is used here because the values are stored and compared
                    // across runs, unlike the elapsedRealtime used only for notification
                    // throttling.
                    val nowMs = System.currentTimeMillis()
                    // Clearing before the warm-up means that, on low-spec devices where warm-up is
                    // skipped, the memory cache does not keep rows from before this rebuild.
                    CatalogMemoryCache.clear()
                    // Em aparelhos fracos, ou se a detecção falhar, o cache em memória não é aquecido.
                    val lowSpec = runCatching {
                        TvPerformanceProfiles.detect(applicationContext).lowSpec
                    }.getOrDefault(true)
                    if (!lowSpec) {
                        try {
                            CatalogMemoryCache.warmAfterIndex(applicationContext)
                        } catch (oom: OutOfMemoryError) {
                            Log.w(TAG, "Cache em memória ignorado por falta de memória", oom)
                            CatalogMemoryCache.clear()
                        } catch (e: Exception) {
                            Log.w(TAG, "Falha ao aquecer cache em memória", e)
                        }
                    }
                    // These keys are written only after a successful index. The schema version
                    // value is a fixed constant stored alongside the success time and day key.
                    editor
                        .putLong("last_auto_update_success", nowMs)
                        .putString("last_auto_update_day", formatDayKey(nowMs))
                        .putInt("epg_stream_id_schema_version", 3)
                }
                // A single apply makes all final keys visible together. It happens after the
                // warm-up, so cache_pronto turns true only once the memory cache has been
                // refilled.
                editor.apply()

                // The heartbeat is cleared now that the final state is stored.
                // clearKeepAliveAndStop clears it again in finally.
                try { CatalogIntegrityGuard.touchHeartbeat(this, false) } catch (e: Exception) {}
                if (okIndex) {
                    // On failure, network repair is requested only when the starter passed
                    // auto_network_fallback. Otherwise the pending flag and the scheduler mark are
                    // the only retry signals.
                    try { CatalogIntegrityGuard.clearInvalid(this) } catch (e: Exception) {}
                } else if (intent?.getBooleanExtra("auto_network_fallback", false) == true) {
                    // A reindexação local falhou: pede reparo via rede.
                    try { CatalogIntegrityGuard.requestNetworkRepair(this, "local_live_reindex_failed") } catch (e: Exception) {}
                }

                // Atualiza a notificação final.
                try {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // The "done" phase chooses success or failure text from the percent, so 100
                    // reads as complete and 0 as failed.
                    nm.notify(NOTIF_ID, buildNotification(if (okIndex) 100 else 0, "done"))
                } catch (e: Exception) {}

                // Marca o resultado do auto update só depois de gravar o estado.
                try {
                    if (okIndex) HomeAutoUpdateManager.markSuccess(this) else HomeAutoUpdateManager.markFailed(this)
                } catch (e: Exception) {}
                try {
                    if (okIndex) {
                        // On success the scheduler is told the update finished and the saved
                        // session is validated. On failure the scheduler is only marked due, so a
                        // retry happens without touching the session.
                        DbAutoUpdateScheduler.onUpdateFinished(this)
                        AuthSessionManager.validateSavedSession(this)
                    } else {
                        DbAutoUpdateScheduler.markDue(this)
                    }
                } catch (e: Exception) {}
            } catch (oom: OutOfMemoryError) {
                // A worker replaced while running out of memory writes nothing, so it cannot
                // overwrite state that belongs to the new server.
                if (!isServerGenerationCurrent(prefs, requestedServerGeneration)) return@Thread
                Log.e(TAG, "OOM no indexador", oom)
                // Same failure bookkeeping as a normal failure, but with the error code index_oom.
                // cache_pronto survives only when preserving the existing database.
                prefs.edit()
                    .putBoolean(
                        "cache_pronto",
                        preserveExistingDb && prefs.getBoolean("cache_pronto", false)
                    )
                    .putBoolean("download_running", false)
                    .putBoolean("xtream_index_pending", true)
                    .putString("download_phase", "done")
                    .putInt("download_percent", 0)
                    .putString("download_error", "index_oom")
                    .apply()

                // Não mata a sessão nem marca auto-update como feito em OOM: mantém pendência para tentar depois.
                try {
                    HomeAutoUpdateManager.markFailed(this)
                } catch (e: Exception) {}
                try {
                    DbAutoUpdateScheduler.markDue(this)
                } catch (e: Exception) {}
            } catch (e: Exception) {
                // This path also receives StaleServerGenerationException, thrown by the generation
                // checks. Because the stored generation differs in that case, this check returns
                // silently and the replaced worker records no error.
                if (!isServerGenerationCurrent(prefs, requestedServerGeneration)) return@Thread
                Log.e(TAG, "Erro no indexador", e)
                // Covers stage validation failures such as stage_empty or stage_truncated, as well
                // as database errors. All of them are stored with the same error code.
                prefs.edit()
                    .putBoolean(
                        "cache_pronto",
                        preserveExistingDb && prefs.getBoolean("cache_pronto", false)
                    )
                    .putBoolean("download_running", false)
                    .putBoolean("xtream_index_pending", true)
                    .putString("download_phase", "done")
                    .putInt("download_percent", 0)
                    .putString("download_error", "index_exception")
                    .apply()

                // Não mata a sessão nem marca auto-update como feito: mantém pendência para tentar depois.
                try {
                    HomeAutoUpdateManager.markFailed(this)
                } catch (e2: Exception) {}
                try {
                    DbAutoUpdateScheduler.markDue(this)
                } catch (e2: Exception) {}
            } finally {
                // Runs after every return@Thread above, so the heartbeat and the ThreadLocals are
                // always reset.
                clearKeepAliveAndStop()
            }
        }

        // Assigned before start() so that, when the worker later compares workerThread with
        // Thread.currentThread(), it finds itself unless a newer start has replaced it.
        workerThread = worker
        worker.start()

        // START_NOT_STICKY means the system will not recreate this service after killing it.
        // Retries rely on the pending flags and the scheduler marks written above.
        return START_NOT_STICKY
    }

    // Lançada quando o servidor ativo mudou enquanto o worker ainda processava.
    private class StaleServerGenerationException : RuntimeException()

    /**
     * The system calls this when a foreground service of a time-limited type uses up its
     * allowance. Interrupting only asks the worker to stop. The worker keeps running until it
     * finishes or throws, and it may still write its own final state afterwards.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        try { workerThread?.interrupt() } catch (_: Exception) {}
        getSharedPreferences("iptv", MODE_PRIVATE)
            .edit()
            .putBoolean("download_running", false)
            .putString("download_error", "index_data_sync_timeout")
            .apply()
        try { DbAutoUpdateScheduler.markDue(this) } catch (_: Exception) {}
        /**
         * STOP_FOREGROUND_REMOVE also removes the notification before the service stops itself for
         * this start id.
         */
        try { @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf(startId)
    }

    /**
     * Posts the first notification at 80% with phase "index", which buildNotification shows with
     * its generic text. Returns false instead of throwing, so onStartCommand can record a blocked
     * start.
     */
    private fun safeStartForeground(): Boolean {
        return try {
            startForeground(NOTIF_ID, buildNotification(80, "index"))
            true
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao iniciar foreground do indexador", e)
            false
        }
    }

    /**
     * With expected at 0 or below the check is disabled and the method returns true. Example:
     * stored 5 and expected 5 gives true, while stored 6 and expected 5 gives false. The default
     * reads the ThreadLocal, so calls without an argument check the calling worker's own
     * generation.
     */
    private fun isServerGenerationCurrent(
        prefs: SharedPreferences,
        expected: Long = workerServerGeneration.get() ?: 0L,
    ): Boolean {
        if (expected <= 0L) return true
        return prefs.getLong("server_generation", 0L) == expected
    }

    /**
     * Throwing lets deep insert loops unwind at once to the atomic rebuild, which drops its stage
     * table, and then to the worker's catch.
     */
    private fun ensureServerGenerationCurrent() {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        if (!isServerGenerationCurrent(prefs)) {
            throw StaleServerGenerationException()
        }
    }

    /**
     * Locale.US keeps the digits ASCII, and the device's default time zone decides the day. An
     * empty string is returned if formatting throws.
     */
    private fun formatDayKey(time: Long): String {
        return try {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(time))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * If the generation is stale, nothing is written. Otherwise the preferences are written on
     * every call, while notification posts are throttled below.
     */
    private fun updateProgress(percent: Int, phase: String) {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        if (!isServerGenerationCurrent(prefs)) return
        // Clamped to 0..99, so 100% appears only in the final state written by the worker.
        val p = percent.coerceIn(0, 99)
        try {
            val ed = getSharedPreferences("iptv", MODE_PRIVATE)
                .edit()
                .putBoolean("download_running", true)
                .putString("download_phase", phase)
                .putInt("download_percent", p)
                .putString("download_error", "")
            // During a run, cache_pronto goes false unless the start asked to preserve the
            // existing database.
            if (workerPreserveExistingDb.get() != true) ed.putBoolean("cache_pronto", false)
            ed.apply()
            // Each progress write also refreshes the heartbeat, so it stays current during long
            // catalogs.
            CatalogIntegrityGuard.touchHeartbeat(this, true)
        } catch (_: Exception) {}

        val now = SystemClock.elapsedRealtime()
        // Example with the last post at 82 "live" 200 ms ago: 84 "live" waits, 85 "live" posts, 84
        // "live" posts once 700 ms have passed, and any "vod" call posts at once.
        val shouldUpdate =
            (phase != lastNotifPhase) ||
            (kotlin.math.abs(p - lastNotifPercent) >= UI_TICK_PERCENT_STEP) ||
            ((now - lastNotifAtMs) >= UI_TICK_EVERY_MS)

        if (!shouldUpdate) return
        lastNotifAtMs = now
        lastNotifPercent = p
        lastNotifPhase = phase

        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(p, phase))
        } catch (_: Exception) {}
    }

    /**
     * Stores this run's inserted counts next to the full table counts. In selective runs, skipped
     * catalogs show 0 inserted while their table count still reflects the rows they kept.
     */
    private fun setDebug(
        prefs: SharedPreferences,
        insertedLive: Int,
        insertedVod: Int,
        insertedSeries: Int,
        dbLive: Int,
        dbVod: Int,
        dbSeries: Int,
    ) {
        try {
            prefs.edit()
                .putInt("debug_insert_live", insertedLive)
                .putInt("debug_insert_vod", insertedVod)
                .putInt("debug_insert_series", insertedSeries)
                .putInt("debug_db_live", dbLive)
                .putInt("debug_db_vod", dbVod)
                .putInt("debug_db_series", dbSeries)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Caches grandes são salvos como arquivo dentro da área privada do app; lê pelo caminho
     * salvo, depois pelo namespace do servidor ativo, e cai para SharedPreferences por último.
     */
    private fun readCacheText(prefs: SharedPreferences, pathKey: String, oldKey: String): String {
        try {
            // The saved path is tried first. A missing file, or a file with only whitespace, falls
            // through to the next source.
            val path = prefs.getString(pathKey, "")?.trim().orEmpty()
            if (path.isNotBlank()) {
                val f = File(path)
                if (f.exists() && f.isFile) {
                    val text = f.readText(Charsets.UTF_8)
                    if (text.isNotBlank()) return text
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha lendo cache em arquivo: $pathKey", e)
        }
        try {
            // Only the six known path keys map to a file name in the namespace folder. Any other
            // key skips this step and goes straight to the preference fallback.
            val fileName = when (pathKey) {
                "cache_live_path" -> "cache_live.json"
                "cache_vod_path" -> "cache_vod.json"
                "cache_series_path" -> "cache_series.json"
                "cache_live_cat_path" -> "cache_live_cat.json"
                "cache_vod_cat_path" -> "cache_vod_cat.json"
                "cache_series_cat_path" -> "cache_series_cat.json"
                else -> ""
            }
            if (fileName.isNotBlank()) {
                val ns = prefs.getString("active_server_namespace", "default")
                    ?.trim()
                    .orEmpty()
                // The namespace must be 1 to 80 letters, digits, "_" or "-". A blank value, or one
                // such as "../x", becomes "default", which keeps the path inside
                // filesDir/m3u_cache.
                val safeNs = ns.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) } ?: "default"
                val f = File(filesDir, "m3u_cache/$safeNs/$fileName")
                if (f.exists() && f.isFile) {
                    val text = f.readText(Charsets.UTF_8)
                    if (text.isNotBlank()) return text
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha recuperando cache pelo namespace: $pathKey", e)
        }
        // Last resort is the legacy preference key, giving "" when nothing is stored.
        return prefs.getString(oldKey, "") ?: ""
    }

    /**
     * Returns an empty array for null, blank or unparsable input instead of throwing. The caller
     * then sees zero rows, and stage validation decides whether that counts as a failure.
     */
    private fun safeRootArray(json: String?): JSONArray {
        if (json.isNullOrBlank()) return JSONArray()
        return try {
            // A leading BOM is removed, and any text before the first "[" or "{" is cut away. For
            // example, "xx[{…}]" gives cut = 2 and is parsed as "[{…}]".
            val clean = json.removePrefix("\uFEFF").trim()
            val firstBracket = clean.indexOf('[')
            val firstBrace = clean.indexOf('{')
            // cut is the earlier of the two positions, or -1 when neither exists. A cut of 0
            // leaves the text unchanged.
            val cut = listOf(firstBracket, firstBrace).filter { it >= 0 }.minOrNull() ?: -1
            val cleaned = if (cut > 0) clean.substring(cut) else clean
            when {
                cleaned.startsWith("[") -> JSONArray(cleaned)
                // An object root is searched for a wrapped array instead of being rejected.
                cleaned.startsWith("{") -> extractArrayFromObject(JSONObject(cleaned))
                else -> JSONArray()
            }
        } catch (e: Exception) {
            Log.e(TAG, "JSON inválido", e)
            JSONArray()
        }
    }

    /**
     * Tries the candidate keys in the listed order and returns the first non-empty array found. It
     * also looks inside nested objects and string values that hold JSON text, down to depth 4.
     * Example: {"data":[],"items":[1]} returns items, and {"data":{"results":[…]}} returns
     * results.
     */
    private fun extractArrayFromObject(root: JSONObject, depth: Int = 0): JSONArray {
        if (depth > 4) return JSONArray()
        val candidates = arrayOf(
            "results", "data", "result", "payload", "items", "series", "movies", "streams",
            "categories", "records", "channels", "live_streams", "vod_streams",
            "live_categories", "vod_categories", "series_categories"
        )
        // Only an empty array found at this level is remembered. It is returned when no key yields
        // rows, so the result is never null.
        var emptyFallback: JSONArray? = null
        for (key in candidates) {
            when (val value = root.opt(key)) {
                is JSONArray -> {
                    if (value.length() > 0) return value
                    if (emptyFallback == null) emptyFallback = value
                }
                is JSONObject -> {
                    val nested = extractArrayFromObject(value, depth + 1)
                    // An empty result from a nested object is ignored, and the loop moves on to
                    // the next key.
                    if (nested.length() > 0) return nested
                }
                is String -> {
                    val text = value.removePrefix("\uFEFF").trim()
                    try {
                        if (text.startsWith("[")) {
                            val arr = JSONArray(text)
                            if (arr.length() > 0) return arr
                            if (emptyFallback == null) emptyFallback = arr
                        }
                        if (text.startsWith("{")) {
                            val nested = extractArrayFromObject(JSONObject(text), depth + 1)
                            if (nested.length() > 0) return nested
                        }
                    } catch (_: Exception) {}
                }
            }
        }
        return emptyFallback ?: JSONArray()
    }

    /**
     * Maps category id to display name for the item indexers. Entries without an id are skipped,
     * and a repeated id keeps the later name. The capacity is at least 16 even for tiny lists.
     */
    private fun mapCats(json: String?, fallback: String): HashMap<String, String> {
        val arr = safeRootArray(json)
        val out = HashMap<String, String>(arr.length().coerceAtLeast(16))
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = firstNotBlank(
                o.optAnyString("category_id"),
                o.optAnyString("id"),
                o.optAnyString("categoryId")
            )
            val name = firstNotBlank(
                o.optAnyString("category_name"),
                o.optAnyString("name"),
                o.optAnyString("title"),
                fallback
            )
            // A category with no name field still maps to the fallback, so its items are shown
            // under that label instead of the raw id.
            if (id.isNotBlank()) out[id] = name
        }
        return out
    }

    /**
     * Keeps the source order of category names and removes duplicates by trimmed, lowercased name,
     * keeping the first spelling seen. " Esportes" and "esportes" give one entry. Unnamed
     * categories all become the fallback, so they collapse into a single entry.
     */
    private fun orderedCategoryNames(json: String?, fallback: String): List<String> {
        val arr = safeRootArray(json)
        val out = ArrayList<String>(arr.length().coerceAtLeast(16))
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = firstNotBlank(
                o.optAnyString("category_name"),
                o.optAnyString("name"),
                o.optAnyString("title"),
                fallback
            )
            val key = name.trim().lowercase(Locale.ROOT)
            if (name.isNotBlank() && seen.add(key)) out.add(name)
        }
        return out
    }

    /**
     * An empty list leaves the existing order table unchanged. Otherwise all rows are replaced in
     * one transaction, with posicao equal to the list index starting at 0. If any insert fails,
     * setTransactionSuccessful is never reached, the transaction rolls back and the previous order
     * stays.
     */
    private fun replaceCategoryOrder(db: SQLiteDatabase, table: String, categories: List<String>) {
        if (categories.isEmpty()) return
        var stmt: SQLiteStatement? = null
        try {
            db.beginTransaction()
            try {
                db.delete(table, null, null)
                stmt = db.compileStatement("INSERT INTO $table(nome, posicao) VALUES(?, ?)")
                categories.forEachIndexed { index, name ->
                    stmt.clearBindings()
                    stmt.bindString(1, name)
                    stmt.bindLong(2, index.toLong())
                    stmt.executeInsert()
                }
                db.setTransactionSuccessful()
            } finally {
                try { db.endTransaction() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha salvando ordem de categorias em $table", e)
        } finally {
            try { stmt?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Gives the distinct non-empty category values, sorted without regard to case.
     * indexFromCachedJson uses them as the order when the category JSON produced no names. On a
     * query error the result is empty, and replaceCategoryOrder then changes nothing.
     */
    private fun listIndexedContentCategories(db: SQLiteDatabase, table: String, categoryColumn: String): List<String> {
        val out = ArrayList<String>()
        try {
            db.rawQuery(
                "SELECT DISTINCT $categoryColumn FROM $table WHERE $categoryColumn<>'' ORDER BY $categoryColumn COLLATE NOCASE",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val value = c.getString(0).orEmpty()
                    if (value.isNotBlank()) out.add(value)
                }
            }
            return out
        } catch (e: Exception) {
            Log.e(TAG, "Falha lendo categorias indexadas de $table", e)
        }
        return emptyList()
    }

    // Binders
    private fun bindString(stmt: SQLiteStatement, index: Int, value: String?) {
        // Values are trimmed, and blank or null values are stored as SQL NULL. Later filters
        // written as "col<>''" therefore skip those rows, because NULL<>'' is not true.
        val clean = value?.trim().orEmpty()
        if (clean.isBlank()) stmt.bindNull(index) else stmt.bindString(index, clean)
    }

    /**
     * No try here, so a query failure goes up through indexFromCachedJson to the worker's catch,
     * which records it as index_exception.
     */
    private fun countTable(db: SQLiteDatabase, table: String): Int {
        return db.rawQuery("SELECT COUNT(1) FROM $table", null).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * category is the primary key, so the INSERT OR REPLACE in rebuildCategoryCountCache
     * overwrites a category instead of duplicating it. Creation errors are swallowed, and the
     * later inserts then fail and are logged there.
     */
    private fun prepareCategoryCountTables(db: SQLiteDatabase) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS movie_category_counts(category TEXT PRIMARY KEY, total INTEGER NOT NULL DEFAULT 0, posicao INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE TABLE IF NOT EXISTS series_category_counts(category TEXT PRIMARY KEY, total INTEGER NOT NULL DEFAULT 0, posicao INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_category_counts_pos ON movie_category_counts(posicao, category COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_category_counts_pos ON series_category_counts(posicao, category COLLATE NOCASE)")
        } catch (_: Exception) {}
    }

    /**
     * Normalizes the name by lowercasing it, removing accents via NFD, turning punctuation into
     * spaces and collapsing spaces. "Animação Japonesa" becomes "animacao japonesa" and is
     * rejected as anime-like. "Desenhos Animados" contains "desenho" and is flagged as kids. If
     * normalization throws, only trimming and lowercasing are applied.
     */
    private fun isKidsCategoryForFastIndex(category: String): Boolean {
        val c = try {
            category
                .trim()
                .lowercase(Locale.ROOT)
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            category.trim().lowercase(Locale.ROOT)
        }

        val animeLike =
            c.contains("anime") ||
                c.contains("crunchyroll") ||
                c.contains("otaku") ||
                c.contains("japan") ||
                c.contains("japones") ||
                c.contains("japonesa") ||
                c.contains("animacao japonesa") ||
                c.contains("donghua")

        // The anime check runs first, so an anime name that also contains a kids word, such as
        // "animacao", is not flagged.
        if (animeLike) return false

        return c.contains("infant") ||
            c.contains("animacao") ||
            c.contains("cartoon") ||
            c.contains("desenho") ||
            c.contains("kids") ||
            c.contains("kid") ||
            c.contains("crianca") ||
            c.contains("criancas") ||
            c.contains("famil") ||
            c.contains("family")
    }

    private fun tableHasColumn(db: SQLiteDatabase, table: String, column: String): Boolean {
        return try {
            db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(1).orEmpty()
                    if (name.equals(column, ignoreCase = true)) return true
                }
            }
            false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A table without content_key is dropped so that prepareFastCatalogIndexTables can recreate it
     * with the current layout. An existing table gets its missing columns added with defaults, so
     * its rows stay valid. Errors are ignored.
     */
    private fun ensureFastCatalogIndexSchema(db: SQLiteDatabase) {
        try {
            if (tableExists(db, "movie_catalog_index")) {
                if (!tableHasColumn(db, "movie_catalog_index", "content_key")) {
                    db.execSQL("DROP TABLE IF EXISTS movie_catalog_index")
                } else {
                    addColumnIfMissing(db, "movie_catalog_index", "is_kids", "INTEGER NOT NULL DEFAULT 0")
                    addColumnIfMissing(db, "movie_catalog_index", "posicao", "INTEGER NOT NULL DEFAULT 0")
                    addColumnIfMissing(db, "movie_catalog_index", "movie_id", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "movie_catalog_index", "url", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "movie_catalog_index", "logo", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "movie_catalog_index", "category", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "movie_catalog_index", "name", "TEXT NOT NULL DEFAULT ''")
                }
            }

            if (tableExists(db, "series_catalog_index")) {
                if (!tableHasColumn(db, "series_catalog_index", "content_key")) {
                    db.execSQL("DROP TABLE IF EXISTS series_catalog_index")
                } else {
                    addColumnIfMissing(db, "series_catalog_index", "is_kids", "INTEGER NOT NULL DEFAULT 0")
                    addColumnIfMissing(db, "series_catalog_index", "posicao", "INTEGER NOT NULL DEFAULT 0")
                    addColumnIfMissing(db, "series_catalog_index", "series_id", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "series_catalog_index", "poster", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "series_catalog_index", "category", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "series_catalog_index", "serie", "TEXT NOT NULL DEFAULT ''")
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Table, column and definition are interpolated into the SQL. In this file they are always
     * literals.
     */
    private fun addColumnIfMissing(db: SQLiteDatabase, table: String, column: String, definition: String) {
        try {
            if (tableExists(db, table) && !tableHasColumn(db, table, column)) {
                db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Uses a bound parameter for the table name. A query error reads as "does not exist".
     */
    private fun tableExists(db: SQLiteDatabase, table: String): Boolean {
        return try {
            db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
                arrayOf(table)
            ).use { it.moveToFirst() }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * After ensureFastCatalogIndexSchema, a table still lacking content_key or is_kids (for
     * example because ALTER failed) is dropped, and CREATE TABLE IF NOT EXISTS rebuilds it. Each
     * index is created only when its columns are present, so a partly upgraded table does not make
     * index creation fail.
     */
    private fun prepareFastCatalogIndexTables(db: SQLiteDatabase) {
        try {
            ensureFastCatalogIndexSchema(db)

            if (tableExists(db, "movie_catalog_index") &&
                (!tableHasColumn(db, "movie_catalog_index", "content_key") || !tableHasColumn(db, "movie_catalog_index", "is_kids"))
            ) {
                db.execSQL("DROP TABLE IF EXISTS movie_catalog_index")
            }

            if (tableExists(db, "series_catalog_index") &&
                (!tableHasColumn(db, "series_catalog_index", "content_key") || !tableHasColumn(db, "series_catalog_index", "is_kids"))
            ) {
                db.execSQL("DROP TABLE IF EXISTS series_catalog_index")
            }

            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS movie_catalog_index (
                    content_key TEXT PRIMARY KEY,
                    name TEXT NOT NULL DEFAULT '',
                    logo TEXT NOT NULL DEFAULT '',
                    url TEXT NOT NULL DEFAULT '',
                    category TEXT NOT NULL DEFAULT '',
                    movie_id TEXT NOT NULL DEFAULT '',
                    posicao INTEGER NOT NULL DEFAULT 0,
                    is_kids INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )

            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS series_catalog_index (
                    content_key TEXT PRIMARY KEY,
                    serie TEXT NOT NULL DEFAULT '',
                    poster TEXT NOT NULL DEFAULT '',
                    category TEXT NOT NULL DEFAULT '',
                    series_id TEXT NOT NULL DEFAULT '',
                    posicao INTEGER NOT NULL DEFAULT 0,
                    is_kids INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )

            if (tableHasColumn(db, "movie_catalog_index", "posicao") && tableHasColumn(db, "movie_catalog_index", "name")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_catalog_index_pos ON movie_catalog_index(posicao, name COLLATE NOCASE)")
            }
            if (tableHasColumn(db, "movie_catalog_index", "category") && tableHasColumn(db, "movie_catalog_index", "posicao")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_catalog_index_cat ON movie_catalog_index(category, posicao)")
            }
            if (tableHasColumn(db, "movie_catalog_index", "is_kids") && tableHasColumn(db, "movie_catalog_index", "posicao")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_catalog_index_kids ON movie_catalog_index(is_kids, posicao)")
            }
            if (tableHasColumn(db, "movie_catalog_index", "name")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_catalog_index_name ON movie_catalog_index(name COLLATE NOCASE)")
            }

            if (tableHasColumn(db, "series_catalog_index", "posicao") && tableHasColumn(db, "series_catalog_index", "serie")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_catalog_index_pos ON series_catalog_index(posicao, serie COLLATE NOCASE)")
            }
            if (tableHasColumn(db, "series_catalog_index", "category") && tableHasColumn(db, "series_catalog_index", "posicao")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_catalog_index_cat ON series_catalog_index(category, posicao)")
            }
            if (tableHasColumn(db, "series_catalog_index", "is_kids") && tableHasColumn(db, "series_catalog_index", "posicao")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_catalog_index_kids ON series_catalog_index(is_kids, posicao)")
            }
            if (tableHasColumn(db, "series_catalog_index", "serie")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_catalog_index_name ON series_catalog_index(serie COLLATE NOCASE)")
            }
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha criando tabelas de índice rápido", e)
        }
    }

    /**
     * Rebuilds movie_catalog_index from movies in one transaction, so a failure rolls back and
     * keeps the previous index. Rows need a non-empty name and url. The key is
     * "movie_row_<rowid>", and posicao counts in rowid order, so rowids 3, 5 and 9 get posicao 0,
     * 1 and 2. Blank logo or category values are bound as NULL, and the REPLACE conflict rule
     * stores the column default '' for those NOT NULL columns.
     */
    private fun rebuildMovieFastCatalogIndex(db: SQLiteDatabase) {
        var stmt: SQLiteStatement? = null
        var txStarted = false
        try {
            prepareFastCatalogIndexTables(db)
            db.beginTransaction()
            txStarted = true
            db.delete("movie_catalog_index", null, null)

            stmt = db.compileStatement(
                """
                INSERT OR REPLACE INTO movie_catalog_index(content_key, name, logo, url, category, movie_id, posicao, is_kids)
                VALUES(?,?,?,?,?,?,?,?)
                """.trimIndent()
            )
            val statement = stmt ?: return

            db.rawQuery(
                """
                SELECT rowid, name, logo, url, category, movie_id
                FROM movies
                WHERE name<>'' AND url<>''
                ORDER BY rowid ASC
                """.trimIndent(),
                null
            ).use { c ->
                var pos = 0
                while (c.moveToNext()) {
                    val rowId = c.getLong(0)
                    val name = c.getString(1).orEmpty()
                    val logo = c.getString(2).orEmpty()
                    val url = c.getString(3).orEmpty()
                    val category = c.getString(4).orEmpty()
                    val movieId = c.getString(5).orEmpty()

                    if (name.isBlank() || url.isBlank()) continue
                    val key = "movie_row_$rowId"

                    statement.clearBindings()
                    bindString(statement, 1, key)
                    bindString(statement, 2, name)
                    bindString(statement, 3, logo)
                    bindString(statement, 4, url)
                    bindString(statement, 5, category)
                    bindString(statement, 6, movieId)
                    statement.bindLong(7, pos.toLong())
                    // is_kids is computed once per row at index time, so list queries can filter
                    // on it without matching names.
                    statement.bindLong(8, if (isKidsCategoryForFastIndex(category)) 1L else 0L)
                    statement.executeInsert()
                    pos++
                }
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha reconstruindo índice rápido de filmes", e)
        } finally {
            if (txStarted) {
                try {
                    db.endTransaction()
                } catch (_: Exception) {
                }
            }
            try {
                stmt?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Same scheme as the movie index, but the key is the trimmed series_id, so rows sharing an id
     * collapse. Under INSERT OR REPLACE the later rowid wins and keeps its own posicao. For
     * example, ids "12" at positions 0 and 4 leave one row with posicao 4.
     */
    private fun rebuildSeriesFastCatalogIndex(db: SQLiteDatabase) {
        var stmt: SQLiteStatement? = null
        var txStarted = false
        try {
            prepareFastCatalogIndexTables(db)
            db.beginTransaction()
            txStarted = true
            db.delete("series_catalog_index", null, null)

            stmt = db.compileStatement(
                """
                INSERT OR REPLACE INTO series_catalog_index(content_key, serie, poster, category, series_id, posicao, is_kids)
                VALUES(?,?,?,?,?,?,?)
                """.trimIndent()
            )
            val statement = stmt ?: return

            db.rawQuery(
                """
                SELECT rowid, serie, poster, category, series_id
                FROM series
                WHERE serie<>'' AND series_id<>''
                ORDER BY rowid ASC
                """.trimIndent(),
                null
            ).use { c ->
                var pos = 0
                while (c.moveToNext()) {
                    val rowId = c.getLong(0)
                    val serie = c.getString(1).orEmpty()
                    val poster = c.getString(2).orEmpty()
                    val category = c.getString(3).orEmpty()
                    val seriesId = c.getString(4).orEmpty()
                    if (serie.isBlank() || seriesId.isBlank()) continue

                    val key = seriesId.trim().ifBlank { "series_row_$rowId" }
                    statement.clearBindings()
                    bindString(statement, 1, key)
                    bindString(statement, 2, serie)
                    bindString(statement, 3, poster)
                    bindString(statement, 4, category)
                    bindString(statement, 5, seriesId)
                    statement.bindLong(6, pos.toLong())
                    statement.bindLong(7, if (isKidsCategoryForFastIndex(category)) 1L else 0L)
                    statement.executeInsert()
                    pos++
                }
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha reconstruindo índice rápido de séries", e)
        } finally {
            if (txStarted) {
                try {
                    db.endTransaction()
                } catch (_: Exception) {
                }
            }
            try {
                stmt?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Counts rows per category from the fast index tables, so it must run after
     * rebuildMovieFastCatalogIndex or rebuildSeriesFastCatalogIndex. Output order is the given
     * names first, then counted categories not in that list. Example: order [A, B] with counts {B:
     * 3, C: 2} stores A 0 at 0, B 3 at 1 and C 2 at 2. The delete and inserts run without an
     * explicit transaction here.
     */
    private fun rebuildCategoryCountCache(
        db: SQLiteDatabase,
        targetTable: String,
        sourceTable: String,
        categoryOrder: List<String>,
        nameColumn: String,
        validColumn: String
    ) {
        var stmt: SQLiteStatement? = null
        try {
            db.delete(targetTable, null, null)
            val counts = linkedMapOf<String, Int>()
            // For "movies" and "series", the source table and the name/valid columns are fixed to
            // the fast index layout, and the passed column names are not used. Any other source
            // table uses the arguments as given.
            val sourceObjectTable = when (sourceTable) {
                "movies" -> "movie_catalog_index"
                "series" -> "series_catalog_index"
                else -> sourceTable
            }

            val safeName = when (sourceTable) {
                "movies" -> "name"
                "series" -> "serie"
                else -> nameColumn
            }
            val safeValid = when (sourceTable) {
                "movies" -> "url"
                "series" -> "series_id"
                else -> validColumn
            }

            db.rawQuery(
                "SELECT category, COUNT(1) FROM $sourceObjectTable " +
                    "WHERE category<>'' AND $safeName<>'' AND $safeValid<>'' " +
                    "GROUP BY category",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val cat = c.getString(0).orEmpty()
                    if (cat.isNotBlank()) counts[cat] = c.getInt(1)
                }
            }

            val orderedCategories = linkedSetOf<String>()
            categoryOrder.filter { it.isNotBlank() }.forEach { orderedCategories.add(it) }
            orderedCategories.addAll(counts.keys)

            stmt = db.compileStatement("INSERT OR REPLACE INTO $targetTable(category, total, posicao) VALUES(?, ?, ?)")
            var pos = 0
            for (cat in orderedCategories) {
                val total = counts[cat] ?: 0
                stmt.clearBindings()
                stmt.bindString(1, cat)
                stmt.bindLong(2, total.toLong())
                stmt.bindLong(3, pos.toLong())
                stmt.executeInsert()
                pos++
            }
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha salvando totais de categorias em $targetTable", e)
        } finally {
            try { stmt?.close() } catch (_: Exception) {}
        }
    }

    /**
     * An explicit extension field wins and is lowercased, so "HLS" becomes "hls". Otherwise
     * ".m3u8" or ".ts" in knownUrl decides. The last resort is the extension preferred for the
     * saved server.
     */
    private fun guessLiveExtension(o: JSONObject, knownUrl: String): String {
        val lower = knownUrl.lowercase()
        val ext = firstNotBlank(
            o.optAnyString("container_extension"),
            o.optAnyString("extension"),
            o.optAnyString("ext")
        ).lowercase()
        return when {
            ext == "m3u8" -> "m3u8"
            ext == "ts" -> "ts"
            ext.isNotBlank() -> ext
            lower.contains(".m3u8") -> "m3u8"
            lower.contains(".ts") -> "ts"
            else -> {
                val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
                val preferredByServer = runCatching {
                    XtreamPlaylistPreference.read(prefs)
                }.getOrNull()
                XtreamPlaylistPreference.preferredLiveExtension(prefs, preferredByServer)
            }
        }
    }

    /**
     * A direct source URL from the item is returned unchanged. Without one, a URL is built only
     * when host, user, password and id are all present. An empty result makes the indexers skip
     * the channel.
     */
    private fun buildLiveUrl(o: JSONObject, host: String, u: String, p: String, id: String): String {
        val direct = firstNotBlank(
            o.optAnyString("direct_source"),
            o.optAnyString("source"),
            o.optAnyString("stream_url"),
            o.optAnyString("url"),
            o.optAnyString("playlist_url")
        )
        if (direct.isNotBlank()) return direct
        if (host.isBlank() || u.isBlank() || p.isBlank() || id.isBlank()) return ""
        val ext = guessLiveExtension(o, knownUrl = direct)
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        // The XUI check picks the legacy live path layout. Other servers use the standard stream
        // path with type "live".
        return if (XtreamPlaylistPreference.isXui(prefs)) {
            XtreamUrlBuilder.legacyXuiLiveStream(host, u, p, id, ext)
        } else {
            XtreamUrlBuilder.stream(host, u, p, "live", id, ext)
        }
    }

    /**
     * Same direct-URL rule as buildLiveUrl. The built URL uses type "movie" and defaults the
     * extension to "mp4" when the item gives none.
     */
    private fun buildVodUrl(o: JSONObject, host: String, u: String, p: String, id: String): String {
        val direct = firstNotBlank(
            o.optAnyString("direct_source"),
            o.optAnyString("source"),
            o.optAnyString("stream_url"),
            o.optAnyString("url"),
            o.optAnyString("playlist_url")
        )
        if (direct.isNotBlank()) return direct
        if (host.isBlank() || u.isBlank() || p.isBlank() || id.isBlank()) return ""
        val ext = firstNotBlank(
            o.optAnyString("container_extension"),
            o.optAnyString("containerExtension"),
            o.optAnyString("extension"),
            "mp4"
        )
        return XtreamUrlBuilder.stream(host, u, p, "movie", id, ext)
    }

    /**
     * A file counts only if it is larger than 2 bytes. An empty array "[]" is exactly 2 bytes and
     * is treated as absent, so the caller falls back to legacy JSON, while "[1]" qualifies. The
     * saved path is tried first, then the namespace folder, and null is returned if neither
     * qualifies.
     */
    private fun resolveCacheFile(prefs: SharedPreferences, pathKey: String, fileName: String): File? {
        try {
            val saved = prefs.getString(pathKey, "")?.trim().orEmpty()
            if (saved.isNotBlank()) {
                val file = File(saved)
                if (file.isFile && file.length() > 2L) return file
            }
        } catch (e: Exception) { }
        try {
            val ns = (prefs.getString("active_server_namespace", "default") ?: "").trim()
            val safeNs = if (Regex("[A-Za-z0-9_-]{1,80}").matches(ns)) ns else "default"
            val file = File(filesDir, "m3u_cache/$safeNs/$fileName")
            if (file.isFile && file.length() > 2L) return file
        } catch (e: Exception) { }
        return null
    }

    /**
     * A 64 KiB buffer reads large catalogs without loading them whole. Lenient mode accepts some
     * non-standard JSON. The caller must close the reader. A file that cannot be opened gives
     * null, which the file indexers turn into 0 rows.
     */
    private fun openCatalogReader(file: File): JsonReader? {
        return try {
            JsonReader(
                BufferedReader(
                    InputStreamReader(FileInputStream(file), StandardCharsets.UTF_8),
                    64 * 1024
                )
            ).apply {
                isLenient = true
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads one array element as a flat JSONObject. Strings and numbers are stored as text (a
     * numeric stream_id 123 becomes "123"), booleans and nulls keep their type, and nested arrays
     * or objects are skipped. On an error it tries to skip the current value and returns null, so
     * the caller can move on to the next element.
     */
    private fun readStreamObject(reader: JsonReader): JSONObject? {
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
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            obj
        } catch (_: Exception) {
            try { reader.skipValue() } catch (_: Exception) {}
            null
        }
    }

    // Indexes live and VOD catalog entries from a streamed JSON file into a database table.
    private fun indexLiveFromFile(
        db: SQLiteDatabase,
        file: File,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        expectedCount: Int,
        targetTable: String
    ): Int {
        // With no reader the result is 0. validateStageCount then throws when a positive size was
        // expected.
        val reader = openCatalogReader(file) ?: return 0
        var added = 0
        var inTx = false
        var statement: SQLiteStatement? = null
        try {
            // targetTable is the stage table passed by rebuildLiveAtomically, so rows land there
            // and not in live.
            statement = db.compileStatement("INSERT INTO $targetTable (name, logo, url, category, epg, stream_id, epg_channel_id, category_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")
            db.beginTransaction()
            inTx = true

            // The file must hold a top-level array. Any other root makes beginArray throw, which
            // is logged and rethrown below.
            reader.beginArray()
            var index = 0
            var batch = 0
            while (reader.hasNext()) {
                // Periodically make sure the source has not changed while indexing
                if ((index and 127) == 0) {
                    // (index and 127) is 0 at elements 0, 128, 256 and so on, so a change of
                    // server is noticed within 128 elements.
                    ensureServerGenerationCurrent()
                }
                // Unreadable elements still advance index, so the check cadence and the numbered
                // placeholder names count every element.
                val obj = readStreamObject(reader)
                if (obj == null) {
                    index++
                    continue
                }

                val streamId = firstNotBlank(
                    obj.optAnyString("stream_id"),
                    obj.optAnyString("id"),
                    obj.optAnyString("streamId"),
                    obj.optAnyString("num")
                )
                // The list passed to firstNotBlank ends with a numbered placeholder, so an unnamed
                // channel is not dropped for lack of a name.
                val displayName = firstNotBlank(
                    obj.optAnyString("name"),
                    obj.optAnyString("title"),
                    obj.optAnyString("stream_display_name"),
                    obj.optAnyString("stream_name"),
                    "Canal $index"
                )
                val logo = firstNotBlank(
                    obj.optAnyString("stream_icon"),
                    obj.optAnyString("cover"),
                    obj.optAnyString("logo"),
                    obj.optAnyString("icon"),
                    obj.optAnyString("stream_icon_url"),
                    obj.optAnyString("thumbnail")
                )
                val categoryId = obj.firstCategoryId()
                val epg = firstNotBlank(
                    obj.optAnyString("epg_channel_id"),
                    obj.optAnyString("epg"),
                    obj.optAnyString("tvg_id"),
                    obj.optAnyString("tvg-id")
                )
                // The category name comes from the category map by id, then from the item's own
                // group fields, then from the raw id, and finally from "Outros".
                val category = catMap[categoryId]
                    ?: firstNotBlank(
                        obj.optAnyString("category_name"),
                        obj.optAnyString("group"),
                        obj.optAnyString("group-title"),
                        categoryId.ifBlank { "Outros" }
                    )
                val url = buildLiveUrl(obj, host, user, pass, streamId)

                // Channels without a URL are skipped. Their insert errors are only logged, so one
                // bad item does not abort the file.
                if (displayName.isNotBlank() && url.isNotBlank()) {
                    try {
                        statement.clearBindings()
                        bindString(statement, 1, displayName)
                        bindString(statement, 2, logo)
                        bindString(statement, 3, url)
                        bindString(statement, 4, category)
                        bindString(statement, 5, epg)
                        // A non-numeric stream id is stored as 0.
                        statement.bindLong(6, streamId.toLongOrNull() ?: 0L)
                        // The same EPG id fills both epg and epg_channel_id.
                        bindString(statement, 7, epg)
                        bindString(statement, 8, categoryId)
                        statement.executeInsert()
                        added++
                        batch++
                    } catch (e: Exception) {
                        Log.w("M3UIndexService", "Ignorando canal inválido durante indexação streaming: $displayName", e)
                    }
                }

                // batch counts inserted rows, not elements read, so each commit holds about 1000
                // rows. Committed batches stay in the stage table after a later failure, and
                // rebuildLiveAtomically drops that table.
                index++
                if (batch >= 1000) {
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    inTx = false
                    batch = 0

                    db.beginTransaction()
                    inTx = true
                }
                // Progress is posted every 1000 elements, and only when the expected size is
                // known. Example: 5000 of 10000 gives 82 + 3 = 85. The added part is capped at 5,
                // so live progress stays between 82 and 87 even when more elements arrive than
                // expected.
                if (index % 1000 == 0 && expectedCount > 0) {
                    updateProgress(82 + (index * 6 / expectedCount.coerceAtLeast(1)).coerceAtMost(5), "live")
                }
            }
            reader.endArray()
            // A final generation check before the last commit keeps a stale run from committing
            // its final batch.
            ensureServerGenerationCurrent()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha index live streaming", e)
            // Rethrown so the atomic rebuild can drop the stage table and the worker can record
            // the failure.
            throw e
        } finally {
            try { reader.close() } catch (_: Exception) {}
            // An open transaction that never got setTransactionSuccessful rolls back only the
            // current batch.
            if (inTx) { try { db.endTransaction() } catch (_: Exception) {} }
            statement?.let { try { it.close() } catch (_: Exception) {} }
        }
        // The count of inserted rows, which validateStageCount compares with the expected size.
        return added
    }

    /**
     * Same streaming, batching and generation-check scheme as indexLiveFromFile, writing movies
     * into the given table. Progress runs from 88 to 93.
     */
    private fun indexVodFromFile(
        db: SQLiteDatabase,
        file: File,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        expectedCount: Int,
        targetTable: String = "movies"
    ): Int {
        val reader = openCatalogReader(file) ?: return 0
        var added = 0
        var inTx = false
        var statement: SQLiteStatement? = null
        try {
            // The poster column takes the item's own "poster" field when present, otherwise the
            // same image as logo.
            statement = db.compileStatement("INSERT INTO $targetTable (name, logo, url, category, poster, movie_id, tmdb_id) VALUES (?, ?, ?, ?, ?, ?, ?)")
            db.beginTransaction()
            inTx = true

            reader.beginArray()
            var index = 0
            var batch = 0
            while (reader.hasNext()) {
                // Periodically make sure the source has not changed while indexing
                if ((index and 127) == 0) {
                    ensureServerGenerationCurrent()
                }
                val obj = readStreamObject(reader)
                if (obj == null) {
                    index++
                    continue
                }

                // The id is tried from stream_id, then id, movie_id and num. buildVodUrl uses it
                // only when no direct source URL exists.
                val movieId = firstNotBlank(
                    obj.optAnyString("stream_id"),
                    obj.optAnyString("id"),
                    obj.optAnyString("movie_id"),
                    obj.optAnyString("num")
                )
                val displayName = firstNotBlank(
                    obj.optAnyString("name"),
                    obj.optAnyString("title"),
                    obj.optAnyString("stream_name"),
                    "Filme $index"
                )
                val poster = firstNotBlank(
                    obj.optAnyString("stream_icon"),
                    obj.optAnyString("cover"),
                    obj.optAnyString("movie_image"),
                    obj.optAnyString("logo"),
                    obj.optAnyString("icon"),
                    obj.optAnyString("thumbnail")
                )
                val categoryId = obj.firstCategoryId()
                // Category fallback chain as for live, but it ends in "Filmes".
                val category = catMap[categoryId]
                    ?: firstNotBlank(
                        obj.optAnyString("category_name"),
                        obj.optAnyString("group"),
                        categoryId.ifBlank { "Filmes" }
                    )
                val url = buildVodUrl(obj, host, user, pass, movieId)

                if (displayName.isNotBlank() && url.isNotBlank()) {
                    try {
                        val tmdbId = firstNotBlank(
                            obj.optAnyString("tmdb_id"),
                            obj.optAnyString("tmdb")
                        )
                        // A non-numeric TMDB id is stored as 0.
                        val tmdbIdLong = tmdbId.toLongOrNull() ?: 0L
                        statement.clearBindings()
                        bindString(statement, 1, displayName)
                        bindString(statement, 2, poster)
                        bindString(statement, 3, url)
                        bindString(statement, 4, category)
                        bindString(statement, 5, firstNotBlank(obj.optAnyString("poster"), poster))
                        bindString(statement, 6, movieId)
                        statement.bindLong(7, tmdbIdLong)
                        statement.executeInsert()
                        added++
                        batch++
                    } catch (e: Exception) {
                        Log.w("M3UIndexService", "Ignorando filme inválido durante indexação streaming: $displayName", e)
                    }
                }

                index++
                if (batch >= 1000) {
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    inTx = false
                    batch = 0

                    db.beginTransaction()
                    inTx = true
                }
                if (index % 1000 == 0 && expectedCount > 0) {
                    // Example: 3000 of 6000 gives 88 + 3 = 91. The added part is capped at 5, so
                    // the value stays within 88..93.
                    updateProgress(88 + (index * 6 / expectedCount.coerceAtLeast(1)).coerceAtMost(5), "vod")
                }
            }
            reader.endArray()
            ensureServerGenerationCurrent()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha index vod streaming", e)
            throw e
        } finally {
            try { reader.close() } catch (_: Exception) {}
            if (inTx) { try { db.endTransaction() } catch (_: Exception) {} }
            statement?.let { try { it.close() } catch (_: Exception) {} }
        }
        return added
    }

    /**
     * Streams series into the given table, committing every 500 inserted rows. A row needs both a
     * name and an id. Progress is posted every 500 elements as 94 + min(1, processed * 2 /
     * expected), so 500 of 2000 gives 94 and 1000 of 2000 gives 95.
     */
    private fun indexSeriesFromFile(db: SQLiteDatabase, file: File, catMap: HashMap<String, String>, expectedCount: Int, targetTable: String): Int {
        val reader = openCatalogReader(file) ?: return 0
        var total = 0
        var inTx = false
        val sql = "INSERT INTO $targetTable (serie, logo, poster, category, series_id, plot, rating, backdrop, year, tmdb_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        var stmt: SQLiteStatement? = null
        try {
            stmt = db.compileStatement(sql)
            db.beginTransaction()
            inTx = true
            var inTxCount = 0
            var processedObjects = 0
            reader.beginArray()
            while (reader.hasNext()) {
                // Abort early if the server configuration changed while indexing
                if ((processedObjects and 127) == 0) {
                    ensureServerGenerationCurrent()
                }
                val obj = readStreamObject(reader)
                if (obj != null) {
                    val sid = firstNotBlank(obj.optAnyString("series_id"), obj.optAnyString("stream_id"), obj.optAnyString("id"), obj.optAnyString("num"))
                    val serie = firstNotBlank(obj.optAnyString("name"), obj.optAnyString("title"), obj.optAnyString("series_name"), "Série $processedObjects")
                    val logo = firstNotBlank(obj.optAnyString("cover"), obj.optAnyString("stream_icon"), obj.optAnyString("poster"), obj.optAnyString("logo"), obj.optAnyString("icon"), obj.optAnyString("thumbnail"))
                    val catId = obj.firstCategoryId()
                    val cat = catMap[catId] ?: firstNotBlank(obj.optAnyString("category_name"), obj.optAnyString("group"), catId.ifBlank { "Séries" })
                    if (serie.isNotBlank() && sid.isNotBlank()) {
                        try {
                            val plot = firstNotBlank(obj.optAnyString("plot"), obj.optAnyString("description"), obj.optAnyString("overview"))
                            val rating = firstNotBlank(obj.optAnyString("rating"), obj.optAnyString("rating_5based"))
                            val backdrop = firstNotBlank(obj.optAnyString("backdrop"), obj.optAnyString("backdrop_path"))
                            // The year or release date is cut to 24 characters before it is
                            // stored.
                            val year = firstNotBlank(obj.optAnyString("year"), obj.optAnyString("releaseDate"), obj.optAnyString("release_date")).take(24)
                            val tmdbId = firstNotBlank(obj.optAnyString("tmdb_id"), obj.optAnyString("tmdb")).toLongOrNull() ?: 0L
                            stmt.clearBindings()
                            bindString(stmt, 1, serie)
                            bindString(stmt, 2, logo)
                            // The same image is bound to both logo and poster.
                            bindString(stmt, 3, logo)
                            bindString(stmt, 4, cat)
                            bindString(stmt, 5, sid)
                            bindString(stmt, 6, plot)
                            bindString(stmt, 7, rating)
                            bindString(stmt, 8, backdrop)
                            bindString(stmt, 9, year)
                            stmt.bindLong(10, tmdbId)
                            stmt.executeInsert()
                            total++
                            inTxCount++
                        } catch (t: Exception) {
                            Log.w("M3UIndexService", "Ignorando série inválida durante indexação streaming: $serie", t)
                        }
                    }
                    // Counted after the insert attempt, so progress and the check cadence see
                    // every readable element, whether or not it was inserted.
                    processedObjects++
                    // Commit in batches of 500 inserts to keep transactions short
                    if (inTxCount >= 500) {
                        db.setTransactionSuccessful()
                        db.endTransaction()
                        inTx = false
                        db.beginTransaction()
                        inTx = true
                        inTxCount = 0
                    }
                    if (processedObjects % 500 == 0 && expectedCount > 0) {
                        val denom = expectedCount.coerceAtLeast(1)
                        val p = 94 + ((processedObjects * 2) / denom).coerceAtMost(1)
                        updateProgress(p, "series")
                    }
                } else processedObjects++
            }
            reader.endArray()
            ensureServerGenerationCurrent()
            db.setTransactionSuccessful()
        } catch (t: Exception) {
            Log.e("M3UIndexService", "Falha index series streaming", t)
            throw t
        } finally {
            try { reader.close() } catch (_: Exception) {}
            if (inTx) try { db.endTransaction() } catch (_: Exception) {}
            try { stmt?.close() } catch (_: Exception) {}
        }
        return total
    }

    /**
     * Resolves credentials and cached inputs, rebuilds each chosen catalog atomically, then
     * rebuilds the derived tables. Success is judged by whole-table counts. A failed rebuild
     * throws, which skips the catalogs after it, while catalogs already swapped keep their new
     * rows.
     */
    private fun indexFromCachedJson(prefs: SharedPreferences, selectiveSync: Boolean = false, refreshLive: Boolean = true, refreshVod: Boolean = true, refreshSeries: Boolean = true): Boolean {
        ensureServerGenerationCurrent()
        // The connection is resolved once, and the same host, user and password build every live
        // and VOD URL in this run.
        val connection = XtreamEndpoint.resolve(prefs.getString("host", ""), prefs.getString("user", ""), prefs.getString("pass", ""))
        val host = connection.baseUrl
        val user = connection.username
        val pass = connection.password
        // Example: a selective run with only refreshVod true reads, rebuilds and re-derives only
        // movies, and the live and series tables keep their rows.
        val shouldRefreshLive = !selectiveSync || refreshLive
        val shouldRefreshVod = !selectiveSync || refreshVod
        val shouldRefreshSeries = !selectiveSync || refreshSeries

        // Category JSON is read as text, and catalog files are only located here. They are
        // streamed later by the file indexers.
        val liveCatJson = if (shouldRefreshLive) readCacheText(prefs, "cache_live_cat_path", "cache_live_cat") else ""
        val vodCatJson = if (shouldRefreshVod) readCacheText(prefs, "cache_vod_cat_path", "cache_vod_cat") else ""
        val seriesCatJson = if (shouldRefreshSeries) readCacheText(prefs, "cache_series_cat_path", "cache_series_cat") else ""
        val liveFile = if (shouldRefreshLive) resolveCacheFile(prefs, "cache_live_path", "cache_live.json") else null
        val vodFile = if (shouldRefreshVod) resolveCacheFile(prefs, "cache_vod_path", "cache_vod.json") else null
        val seriesFile = if (shouldRefreshSeries) resolveCacheFile(prefs, "cache_series_path", "cache_series.json") else null
        // Fall back to legacy in-preferences JSON only when no cache file exists
        val liveJson = if (shouldRefreshLive && liveFile == null) readCacheText(prefs, "cache_live_path", "cache_live_json") else ""
        val vodJson = if (shouldRefreshVod && vodFile == null) readCacheText(prefs, "cache_vod_path", "cache_vod_json") else ""
        val seriesJson = if (shouldRefreshSeries && seriesFile == null) readCacheText(prefs, "cache_series_path", "cache_series_json") else ""
        // The ordered names feed the order and count tables, while the id maps feed the category
        // lookup inside the indexers.
        val liveCats = if (shouldRefreshLive) orderedCategoryNames(liveCatJson, "Outros") else emptyList()
        val vodCats = if (shouldRefreshVod) orderedCategoryNames(vodCatJson, "Filmes") else emptyList()
        val seriesCats = if (shouldRefreshSeries) orderedCategoryNames(seriesCatJson, "Séries") else emptyList()
        val liveCatMap = if (shouldRefreshLive) mapCats(liveCatJson, "Outros") else HashMap()
        val vodCatMap = if (shouldRefreshVod) mapCats(vodCatJson, "Filmes") else HashMap()
        val seriesCatMap = if (shouldRefreshSeries) mapCats(seriesCatJson, "Séries") else HashMap()

        ensureServerGenerationCurrent()
        // The writable database is obtained only after the second generation check, so a request
        // that is already stale opens nothing.
        val dbHandle = IPTVDb.getInstance(this)
        val db = dbHandle.writableDatabase
        // The helper tables and fast index layout are prepared before any catalog swap, so the
        // later rebuilds and count queries find them.
        prepareCategoryCountTables(db)
        prepareFastCatalogIndexTables(db)

        val live = if (shouldRefreshLive) {
            ensureServerGenerationCurrent()
            updateProgress(82, "live")
            // The stored catalog size drives both progress and stage validation. A size of 0
            // disables both.
            rebuildLiveAtomically(db, liveFile, liveJson, liveCatMap, host, user, pass, prefs.getInt("cache_live_size", 0))
        } else 0

        val movies = if (shouldRefreshVod) {
            ensureServerGenerationCurrent()
            updateProgress(88, "vod")
            rebuildVodAtomically(db, vodFile, vodJson, vodCatMap, host, user, pass, prefs.getInt("cache_vod_size", 0))
        } else 0

        val series = if (shouldRefreshSeries) {
            ensureServerGenerationCurrent()
            updateProgress(94, "series")
            rebuildSeriesAtomically(db, seriesFile, seriesJson, seriesCatMap, prefs.getInt("cache_series_size", 0))
        } else 0

        // The fast indexes are rebuilt from the freshly swapped tables. The category counts read
        // those indexes, so they must come after.
        ensureServerGenerationCurrent()
        updateProgress(96, "catalogo")
        if (shouldRefreshVod) rebuildMovieFastCatalogIndex(db)
        if (shouldRefreshSeries) rebuildSeriesFastCatalogIndex(db)
        // When the category JSON gave no names, the distinct categories now in the table provide
        // an alphabetical order instead.
        if (shouldRefreshLive) replaceCategoryOrder(db, "live_categories_order", liveCats.ifEmpty { listIndexedContentCategories(db, "live", "category") })
        if (shouldRefreshVod) replaceCategoryOrder(db, "movie_categories_order", vodCats.ifEmpty { listIndexedContentCategories(db, "movies", "category") })
        if (shouldRefreshSeries) replaceCategoryOrder(db, "series_categories_order", seriesCats.ifEmpty { listIndexedContentCategories(db, "series", "category") })
        if (shouldRefreshVod) rebuildCategoryCountCache(db, "movie_category_counts", "movies", vodCats.ifEmpty { listIndexedContentCategories(db, "movies", "category") }, "name", "url")
        if (shouldRefreshSeries) rebuildCategoryCountCache(db, "series_category_counts", "series", seriesCats.ifEmpty { listIndexedContentCategories(db, "series", "category") }, "serie", "series_id")
        // These are full table counts, so catalogs left alone in a selective run still count
        // toward success.
        val totalLive = countTable(db, "live")
        val totalMovies = countTable(db, "movies")
        val totalSeries = countTable(db, "series")
        ensureServerGenerationCurrent()
        setDebug(prefs, live, movies, series, totalLive, totalMovies, totalSeries)

        val expectedLive = prefs.getInt("cache_live_size", 0)
        val expectedVod = prefs.getInt("cache_vod_size", 0)
        val expectedSeries = prefs.getInt("cache_series_size", 0)
        // Fails when a catalog with a known positive size ended empty, or when all three tables
        // are empty. Example: expected movies 500 and totalMovies 0 gives false, even if live has
        // rows.
        return !((expectedLive > 0 && totalLive <= 0)
            || (expectedVod > 0 && totalMovies <= 0)
            || (expectedSeries > 0 && totalSeries <= 0)
            || (totalLive <= 0 && totalMovies <= 0 && totalSeries <= 0))
    }

    /**
     * In-memory variant used when no cache file exists: the whole array is parsed first, then
     * inserted with commits every 1000 rows into targetTable, which the atomic rebuild sets to the
     * stage table.
     */
    private fun indexLive(db: SQLiteDatabase, json: String, catMap: HashMap<String, String>, host: String, user: String, pass: String, targetTable: String = "live"): Int {
        val arr = safeRootArray(json)
        var count = 0

        val sql = """
            INSERT INTO $targetTable (name, logo, url, category, epg, stream_id, epg_channel_id, category_id)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()

        // The statement is closed by the outer finally, and the inner finally ends any open
        // transaction, so both run on every exit.
        val stmt = db.compileStatement(sql)
        try {
            db.beginTransaction()
            var inTx = true
            var txCounter = 0
            val total = arr.length()
            try {
                for (i in 0 until total) {

                    // Re-check the server generation every 128 entries
                    if ((i and 0x7f) == 0) {
                        ensureServerGenerationCurrent()
                    }
                    // Non-object elements are skipped and count only toward i.
                    val o = arr.optJSONObject(i) ?: continue

                    val streamId = firstNotBlank(
                        o.optAnyString("stream_id"),
                        o.optAnyString("id"),
                        o.optAnyString("streamId"),
                        o.optAnyString("num")
                    )
                    val name = firstNotBlank(
                        o.optAnyString("name"),
                        o.optAnyString("title"),
                        o.optAnyString("stream_display_name"),
                        o.optAnyString("stream_name"),
                        "Canal $i"
                    )
                    val logo = firstNotBlank(
                        o.optAnyString("stream_icon"),
                        o.optAnyString("cover"),
                        o.optAnyString("logo"),
                        o.optAnyString("icon"),
                        o.optAnyString("stream_icon_url"),
                        o.optAnyString("thumbnail")
                    )
                    val catId = o.firstCategoryId()
                    val tvgId = firstNotBlank(
                        o.optAnyString("epg_channel_id"),
                        o.optAnyString("epg"),
                        o.optAnyString("tvg_id"),
                        o.optAnyString("tvg-id")
                    )

                    val category = catMap[catId]
                        ?: firstNotBlank(
                            o.optAnyString("category_name"),
                            o.optAnyString("group"),
                            o.optAnyString("group-title"),
                            catId.takeIf { it.isNotBlank() } ?: "Outros"
                        )

                    val url = buildLiveUrl(o, host, user, pass, streamId)

                    // Skipped items continue past the commit and progress checks, so progress is
                    // posted only for values of i that reach the end of the loop.
                    if (name.isBlank() || url.isBlank()) {
                        Log.d("M3UIndexService", "skip live idx=$i name=$name streamId=$streamId urlBlank=${url.isBlank()}")
                        continue
                    }

                    try {
                        stmt.clearBindings()
                        bindString(stmt, 1, name)
                        bindString(stmt, 2, logo)
                        bindString(stmt, 3, url)
                        bindString(stmt, 4, category)
                        bindString(stmt, 5, tvgId)
                        stmt.bindLong(6, streamId.toLongOrNull() ?: 0L)
                        bindString(stmt, 7, tvgId)
                        bindString(stmt, 8, catId)
                        stmt.executeInsert()
                        count++
                        txCounter++
                    } catch (e: Exception) {
                        Log.e("M3UIndexService", "insert live fail idx=$i name=$name", e)
                    }

                    // The generation is checked before each intermediate commit, so a stale run
                    // does not commit a further batch.
                    if (txCounter >= 1000) {
                        ensureServerGenerationCurrent()
                        db.setTransactionSuccessful()
                        db.endTransaction()
                        inTx = false
                        db.beginTransaction()
                        inTx = true
                        txCounter = 0
                    }

                    // i = 0 posts 82, and 3000 of 6000 gives 82 + 3 = 85. Since i is less than
                    // total, the added part is at most 5.
                    if (i % 1000 == 0) {
                        updateProgress(82 + ((i * 6) / total.coerceAtLeast(1)), "live")
                    }
                }
                ensureServerGenerationCurrent()
                db.setTransactionSuccessful()
            } finally {
                if (inTx) {
                    try { db.endTransaction() } catch (_: Exception) {}
                }
            }
            return count
        } finally {
            try { stmt.close() } catch (_: Exception) {}
        }
    }

    /**
     * The rows are built in a stage table, validated, then swapped in. On any failure the stage is
     * dropped while the server generation is still current, and the error is rethrown, leaving the
     * live table as it was.
     */
    private fun rebuildLiveAtomically(
        db: SQLiteDatabase,
        root: File?,
        json: String,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        expectedCount: Int
    ): Int {
        // root selects the streaming file path, and null falls back to the JSON text. Validation
        // runs before the swap, so a short or empty load never replaces the live table.
        val stage = "sync_live_stage"
        prepareStageTable(db, stage, "live")
        return try {
            val inserted = if (root != null) {
                indexLiveFromFile(db, root, catMap, host, user, pass, expectedCount, stage)
            } else {
                indexLive(db, json, catMap, host, user, pass, stage)
            }
            validateStageCount(stage, inserted, expectedCount)
            swapStageIntoLive(db, stage)
            inserted
        } catch (error: Exception) {
            if (isServerGenerationCurrent(getSharedPreferences("iptv", MODE_PRIVATE))) dropStageTable(db, stage)
            throw error
        }
    }

    /**
     * Same stage, validate and swap sequence as rebuildLiveAtomically, applied to the movies
     * table.
     */
    private fun rebuildVodAtomically(
        db: SQLiteDatabase,
        root: File?,
        json: String,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        expectedCount: Int
    ): Int {
        val stage = "sync_movies_stage"
        prepareStageTable(db, stage, "movies")
        return try {
            val inserted = if (root != null) {
                indexVodFromFile(db, root, catMap, host, user, pass, expectedCount, stage)
            } else {
                indexVod(db, json, catMap, host, user, pass, stage)
            }
            validateStageCount(stage, inserted, expectedCount)
            swapStageIntoMovies(db, stage)
            inserted
        } catch (error: Exception) {
            if (isServerGenerationCurrent(getSharedPreferences("iptv", MODE_PRIVATE))) dropStageTable(db, stage)
            throw error
        }
    }

    /**
     * Same sequence for series. Series rows carry no stream URL, so no host or credentials are
     * needed.
     */
    private fun rebuildSeriesAtomically(
        db: SQLiteDatabase,
        root: File?,
        json: String,
        catMap: HashMap<String, String>,
        expectedCount: Int
    ): Int {
        val stage = "sync_series_stage"
        prepareStageTable(db, stage, "series")
        return try {
            val inserted = if (root != null) {
                indexSeriesFromFile(db, root, catMap, expectedCount, stage)
            } else {
                indexSeries(db, json, catMap, stage)
            }
            validateStageCount(stage, inserted, expectedCount)
            swapStageIntoSeries(db, stage)
            inserted
        } catch (error: Exception) {
            if (isServerGenerationCurrent(getSharedPreferences("iptv", MODE_PRIVATE))) dropStageTable(db, stage)
            throw error
        }
    }

    // Recreates the staging table with the columns of the given target table
    private fun prepareStageTable(db: SQLiteDatabase, stage: String, kind: String) {
        // Dropping first discards rows left by an earlier aborted run. An unknown kind only drops
        // the stage and creates nothing.
        dropStageTable(db, stage)
        when (kind) {
            "live" -> db.execSQL(
                """
                CREATE TABLE $stage(
                  name TEXT, logo TEXT, url TEXT, category TEXT, epg TEXT,
                  stream_id INTEGER DEFAULT 0, epg_channel_id TEXT DEFAULT '', category_id TEXT DEFAULT ''
                )
                """.trimIndent()
            )
            "series" -> db.execSQL(
                """
                CREATE TABLE $stage(
                  serie TEXT, logo TEXT, poster TEXT DEFAULT '', category TEXT,
                  series_id TEXT DEFAULT '', plot TEXT DEFAULT '', rating TEXT DEFAULT '',
                  backdrop TEXT DEFAULT '', year TEXT DEFAULT '', tmdb_id INTEGER DEFAULT 0
                )
                """.trimIndent()
            )
            "movies" -> db.execSQL(
                """
                CREATE TABLE $stage(
                  name TEXT, logo TEXT, url TEXT, category TEXT, poster TEXT DEFAULT '',
                  movie_id TEXT DEFAULT '', tmdb_id INTEGER DEFAULT 0
                )
                """.trimIndent()
            )
        }
    }

    // Rejects an empty stage, or one holding less than 70% of the expected rows
    private fun validateStageCount(stage: String, inserted: Int, expected: Int) {
        // Example: expected 10 with 0 inserted throws stage_empty, while expected 10 with 3
        // inserted passes, because the ratio is checked only from 20 expected rows. Expected 1000
        // needs at least 700.
        if (expected > 0 && inserted <= 0) {
            throw IllegalStateException("stage_empty:$stage expected=$expected")
        }
        // Long arithmetic keeps expected * 70 from overflowing Int for very large expected counts.
        // coerceAtLeast(1) keeps the threshold at 1 or more.
        if (expected >= 20 && inserted < (expected * 70L / 100L).toInt().coerceAtLeast(1)) {
            throw IllegalStateException("stage_truncated:$stage inserted=$inserted expected=$expected")
        }
    }

    /**
     * The delete, copy and drop happen in one transaction. Because the generation is checked first
     * inside it, a stale worker throws before deleting and the live table is left as it was.
     * Columns are listed explicitly, so any other live columns take their defaults.
     */
    private fun swapStageIntoLive(db: SQLiteDatabase, stage: String) {
        db.beginTransaction()
        try {
            ensureServerGenerationCurrent()
            db.delete("live", null, null)
            db.execSQL(
                """
                INSERT INTO live(name,logo,url,category,epg,stream_id,epg_channel_id,category_id)
                SELECT name,logo,url,category,epg,stream_id,epg_channel_id,category_id FROM $stage
                """.trimIndent()
            )
            db.execSQL("DROP TABLE IF EXISTS $stage")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Same single-transaction swap for movies, with the generation checked before the old rows are
     * deleted.
     */
    private fun swapStageIntoMovies(db: SQLiteDatabase, stage: String) {
        db.beginTransaction()
        try {
            ensureServerGenerationCurrent()
            db.delete("movies", null, null)
            db.execSQL(
                """
                INSERT INTO movies(name,logo,url,category,poster,movie_id,tmdb_id)
                SELECT name,logo,url,category,poster,movie_id,tmdb_id FROM $stage
                """.trimIndent()
            )
            db.execSQL("DROP TABLE IF EXISTS $stage")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Same single-transaction swap for series.
     */
    private fun swapStageIntoSeries(db: SQLiteDatabase, stage: String) {
        db.beginTransaction()
        try {
            ensureServerGenerationCurrent()
            db.delete("series", null, null)
            db.execSQL(
                """
                INSERT INTO series(serie,logo,poster,category,series_id,plot,rating,backdrop,year,tmdb_id)
                SELECT serie,logo,poster,category,series_id,plot,rating,backdrop,year,tmdb_id FROM $stage
                """.trimIndent()
            )
            db.execSQL("DROP TABLE IF EXISTS $stage")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Errors are ignored so that cleanup in a catch block cannot replace the original exception.
     */
    private fun dropStageTable(db: SQLiteDatabase, stage: String) {
        try {
            db.execSQL("DROP TABLE IF EXISTS $stage")
        } catch (_: Exception) {}
    }

    /**
     * In-memory movie variant, with commits every 1000 inserted rows and progress at every
     * thousandth index, from 88 to 93. The generation is checked every 128 elements and before
     * each commit.
     */
    private fun indexVod(
        db: SQLiteDatabase,
        json: String,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        targetTable: String = "movie"
    ): Int {
        val root = safeRootArray(json)
        val sql = """
            INSERT INTO $targetTable (name, logo, url, category, poster, movie_id, tmdb_id)
            VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val stmt = db.compileStatement(sql)
        var count = 0
        var txCount = 0
        var txOpen = false
        try {
            db.beginTransaction(); txOpen = true
            for (i in 0 until root.length()) {
                if ((i and 0x7f) == 0) ensureServerGenerationCurrent()
                val obj = root.optJSONObject(i) ?: continue
                val streamId = firstNotBlank(obj.optAnyString("stream_id"), obj.optAnyString("id"), obj.optAnyString("movie_id"), obj.optAnyString("num"))
                val name = firstNotBlank(obj.optAnyString("name"), obj.optAnyString("title"), obj.optAnyString("stream_name"), "Filme $i")
                val poster = firstNotBlank(obj.optAnyString("stream_icon"), obj.optAnyString("cover"), obj.optAnyString("movie_image"), obj.optAnyString("logo"), obj.optAnyString("icon"), obj.optAnyString("thumbnail"))
                val rawCat = obj.firstCategoryId()
                val category = catMap[rawCat] ?: firstNotBlank(obj.optAnyString("category_name"), obj.optAnyString("group"), rawCat.ifBlank { "Filmes" })
                val playUrl = buildVodUrl(obj, host, user, pass, streamId)
                if (name.isBlank() || playUrl.isBlank()) {
                    Log.d(TAG, "skip vod idx=$i name=$name streamId=$streamId urlBlank=${playUrl.isBlank()}")
                    continue
                }
                try {
                    stmt.clearBindings()
                    val tmdbId = firstNotBlank(obj.optAnyString("tmdb_id"), obj.optAnyString("tmdb")).toLongOrNull() ?: 0L
                    bindString(stmt, 1, name)
                    bindString(stmt, 2, poster)
                    bindString(stmt, 3, playUrl)
                    bindString(stmt, 4, category)
                    bindString(stmt, 5, firstNotBlank(obj.optAnyString("poster"), poster))
                    bindString(stmt, 6, streamId)
                    stmt.bindLong(7, tmdbId)
                    stmt.executeInsert()
                    count++; txCount++
                } catch (e: Exception) {
                    Log.e(TAG, "insert vod fail idx=$i name=$name", e)
                }
                // Commit every 1000 inserts and continue in a fresh transaction
                if (txCount >= 1000) {
                    ensureServerGenerationCurrent()
                    db.setTransactionSuccessful(); db.endTransaction(); txOpen = false
                    db.beginTransaction(); txOpen = true
                    txCount = 0
                }
                if (i % 1000 == 0) {
                    val base = 88
                    val range = 6
                    val pct = base + ((i * range) / root.length().coerceAtLeast(1))
                    updateProgress(pct, "vod")
                }
            }
            ensureServerGenerationCurrent()
            // On the success path the transaction is ended here and txOpen is cleared, so the
            // finally block does not end it a second time.
            db.setTransactionSuccessful(); runCatching { db.endTransaction() }; txOpen = false
        } finally {
            if (txOpen) runCatching { db.endTransaction() }
            runCatching { stmt.close() }
        }
        return count
    }

    /**
     * In-memory series variant with commits every 500 inserted rows. Progress is posted every 500
     * indexes as 94 + i * 5 / length, and since i is less than length this stays within 94..98.
     */
    private fun indexSeries(
        db: SQLiteDatabase,
        json: String,
        catMap: HashMap<String, String>,
        targetTable: String = "series"
    ): Int {
        val root = safeRootArray(json)
        val sql = """
            INSERT INTO $targetTable (serie, logo, poster, category, series_id, plot, rating, backdrop, year, tmdb_id)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val stmt = db.compileStatement(sql)
        var count = 0
        var txCount = 0
        var txOpen = false
        try {
            db.beginTransaction(); txOpen = true
            for (i in 0 until root.length()) {
                if ((i and 0x7f) == 0) ensureServerGenerationCurrent()
                val obj = root.optJSONObject(i) ?: continue
                val seriesId = firstNotBlank(obj.optAnyString("series_id"), obj.optAnyString("stream_id"), obj.optAnyString("id"), obj.optAnyString("num"))
                val name = firstNotBlank(obj.optAnyString("name"), obj.optAnyString("title"), obj.optAnyString("series_name"), "Série $i")
                val poster = firstNotBlank(obj.optAnyString("cover"), obj.optAnyString("stream_icon"), obj.optAnyString("poster"), obj.optAnyString("logo"), obj.optAnyString("icon"), obj.optAnyString("thumbnail"))
                val rawCat = obj.firstCategoryId()
                val category = catMap[rawCat] ?: firstNotBlank(obj.optAnyString("category_name"), obj.optAnyString("group"), rawCat.ifBlank { "Séries" })
                if (name.isBlank() || seriesId.isBlank()) {
                    Log.d(TAG, "skip series idx=$i name=$name seriesId=$seriesId")
                    continue
                }
                try {
                    stmt.clearBindings()
                    val plot = firstNotBlank(obj.optAnyString("plot"), obj.optAnyString("description"), obj.optAnyString("overview"))
                    val rating = firstNotBlank(obj.optAnyString("rating"), obj.optAnyString("rating_5based"))
                    val backdrop = firstNotBlank(obj.optAnyString("backdrop"), obj.optAnyString("backdrop_path"))
                    val year = firstNotBlank(obj.optAnyString("year"), obj.optAnyString("releaseDate"), obj.optAnyString("release_date")).take(24)
                    val tmdbId = firstNotBlank(obj.optAnyString("tmdb_id"), obj.optAnyString("tmdb")).toLongOrNull() ?: 0L
                    bindString(stmt, 1, name)
                    bindString(stmt, 2, poster)
                    bindString(stmt, 3, poster)
                    bindString(stmt, 4, category)
                    bindString(stmt, 5, seriesId)
                    bindString(stmt, 6, plot)
                    bindString(stmt, 7, rating)
                    bindString(stmt, 8, backdrop)
                    bindString(stmt, 9, year)
                    stmt.bindLong(10, tmdbId)
                    stmt.executeInsert()
                    count++; txCount++
                } catch (e: Exception) {
                    Log.e(TAG, "insert series fail idx=$i name=$name", e)
                }
                // Commit every 500 inserts and continue in a fresh transaction
                if (txCount >= 500) {
                    ensureServerGenerationCurrent()
                    db.setTransactionSuccessful(); db.endTransaction(); txOpen = false
                    db.beginTransaction(); txOpen = true
                    txCount = 0
                }
                if (i % 500 == 0) {
                    val base = 94
                    val range = 5
                    val pct = base + ((i * range) / root.length().coerceAtLeast(1))
                    updateProgress(pct, "series")
                }
            }
            ensureServerGenerationCurrent()
            db.setTransactionSuccessful(); runCatching { db.endTransaction() }; txOpen = false
        } finally {
            if (txOpen) runCatching { db.endTransaction() }
            runCatching { stmt.close() }
        }
        return count
    }

    /**
     * Channels exist only from API 26. IMPORTANCE_LOW shows the notification without sound.
     * Repeated calls with the same id keep the existing channel's user settings.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Atualização IPTV", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Maps the phase to text. Unknown phases such as "index" use the generic text, and "done"
     * reads as success only at 100 or more. setOnlyAlertOnce keeps the frequent updates from
     * alerting again.
     */
    private fun buildNotification(progress: Int, phase: String): Notification {
        val text = when (phase) {
            "done" -> if (progress >= 100) "Lista atualizada 100%" else "Falha ao atualizar"
            "catalogo" -> "Finalizando catálogo... $progress%"
            "series" -> "Indexando séries... $progress%"
            "vod" -> "Indexando filmes... $progress%"
            "live" -> "Indexando canais ao vivo... $progress%"
            else -> "Indexando $progress%"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("THEFULL TV")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }

    /**
     * Binding is not supported, and the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

}
