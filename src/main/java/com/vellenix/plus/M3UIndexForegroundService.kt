package com.vellenix.plus

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Process
import android.util.Log

class M3UIndexForegroundService : Service() {

    companion object {
        // Logs detalhados da indexação desativados.
        private const val DEBUG_INDEX_LOGS = false
        private const val CHANNEL_ID = "m3u_index"
        private const val NOTIF_ID = 911
        private const val TAG = "M3UIndexService"
    }

    private var lastNotifAtMs = 0L
    private var lastNotifPercent = -1
    private var lastNotifPhase = ""
    @Volatile private var workerThread: Thread? = null
    @Volatile private var activeWorkerGeneration = 0L
    /**
     * These are set per worker thread and removed in clearKeepAliveAndStop, so values never leak
     * into a later worker.
     */
    private val workerServerGeneration = ThreadLocal<Long>()
    private val workerPreserveExistingDb = ThreadLocal<Boolean>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        // Without the extra, the stored generation is used, so such a request always counts as
        // current.
        val requestedServerGeneration =
            intent?.getLongExtra(
                "server_generation",
                prefs.getLong("server_generation", 0L)
            ) ?: prefs.getLong("server_generation", 0L)
        val preserveExistingDb =
            intent?.getBooleanExtra("preserve_existing_db", false) == true
        if (!isServerGenerationCurrent(prefs, requestedServerGeneration)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        ensureChannel()

        val existing = workerThread
        // A repeated start for the same generation is ignored. A different generation falls
        // through and replaces the running worker.
        if (existing != null && existing.isAlive && activeWorkerGeneration == requestedServerGeneration) {
            // Já existe uma indexação em andamento para esta geração do servidor.
            return START_NOT_STICKY
        }

        // Mudar servidor obriga a substituir qualquer tarefa antiga. Como o worker também revalida a
        // geração antes de gravar prefs, uma thread anterior não pode limpar o estado novo.
        if (existing != null && existing.isAlive) {
            // Interrupting does not wait for the old thread to end. It may keep running, and its
            // generation checks keep it from writing prefs.
            try { existing.interrupt() } catch (e: Exception) {}
        }

        // If the service cannot go to the foreground, no worker is started. The index stays
        // pending, and the existing cache_pronto is kept only when preserve_existing_db was
        // requested.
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

        activeWorkerGeneration = requestedServerGeneration
        // Marca o heartbeat de indexação ativa enquanto o worker roda.
        try {
            CatalogIntegrityGuard.touchHeartbeat(this, true)
        } catch (e: Exception) {}

        val worker = Thread {
            workerServerGeneration.set(requestedServerGeneration)
            workerPreserveExistingDb.set(preserveExistingDb)

            fun clearKeepAliveAndStop() {
                try {
                    CatalogIntegrityGuard.touchHeartbeat(this, false)
                } catch (e: Exception) {}

                // Read before the ThreadLocals are cleared. A worker whose server generation is
                // stale leaves the foreground notification and the service to the newer request.
                val isCurrent = isServerGenerationCurrent(prefs, requestedServerGeneration)
                workerServerGeneration.remove()
                workerPreserveExistingDb.remove()

                // A replaced worker can finish after a newer one has started, so only the thread
                // still stored in workerThread may stop the service or reset the shared worker
                // fields.
                val isActiveWorker = workerThread === Thread.currentThread()
                if (isCurrent && isActiveWorker) {
                    try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Exception) {}
                    stopSelf()
                }
                if (isActiveWorker) {
                    workerThread = null
                    activeWorkerGeneration = 0L
                }
            }
            try {
                // Roda fora da main thread e com prioridade menor, para não travar a UI.
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                } catch (e: Exception) {}

                val selectiveIndex = intent?.getBooleanExtra("selective_index", false) == true
                // When no intent is given, every category is reindexed.
                val indexLive = intent?.getBooleanExtra("index_live", true) ?: true
                val indexVod = intent?.getBooleanExtra("index_vod", true) ?: true
                val indexSeries = intent?.getBooleanExtra("index_series", true) ?: true
                val okIndex = indexFromCachedJson(
                    prefs = prefs,
                    selective = selectiveIndex,
                    refreshLive = indexLive,
                    refreshVod = indexVod,
                    refreshSeries = indexSeries
                )

                // The server changed while indexing ran, so this result belongs to an old server
                // and no state is written.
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

                if (okIndex) {
                    val nowMs = System.currentTimeMillis()
                    // Cleared before warming so entries from the previous index never survive into
                    // the new one.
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
                    editor
                        .putLong("last_auto_update_success", nowMs)
                        .putString("last_auto_update_day", formatDayKey(nowMs))
                        .putInt("epg_stream_id_schema_version", 3)
                }
                // Applied only after warming, so the readiness flags and the memory cache change
                // together.
                editor.apply()

                try { CatalogIntegrityGuard.touchHeartbeat(this, false) } catch (e: Exception) {}
                if (okIndex) {
                    try { CatalogIntegrityGuard.clearInvalid(this) } catch (e: Exception) {}
                } else if (intent?.getBooleanExtra("auto_network_fallback", false) == true) {
                    // A reindexação local falhou: pede reparo via rede.
                    try { CatalogIntegrityGuard.requestNetworkRepair(this, "local_live_reindex_failed") } catch (e: Exception) {}
                }

                // Atualiza a notificação final.
                try {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    nm.notify(NOTIF_ID, buildNotification(if (okIndex) 100 else 0, "done"))
                } catch (e: Exception) {}

                // Marca o resultado do auto update só depois de gravar o estado.
                try {
                    // Runs after the editor is applied, so listeners already see the final prefs.
                    if (okIndex) HomeAutoUpdateManager.markSuccess(this) else HomeAutoUpdateManager.markFailed(this)
                } catch (e: Exception) {}
                try {
                    if (okIndex) {
                        DbAutoUpdateScheduler.onUpdateFinished(this)
                        AuthSessionManager.validateSavedSession(this)
                    } else {
                        DbAutoUpdateScheduler.markDue(this)
                    }
                } catch (e: Exception) {}
            } catch (oom: OutOfMemoryError) {
                // Stale generation: the failure of an old server's worker must not overwrite the
                // new server's state.
                if (!isServerGenerationCurrent(prefs, requestedServerGeneration)) return@Thread
                Log.e(TAG, "OOM no indexador", oom)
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
                if (!isServerGenerationCurrent(prefs, requestedServerGeneration)) return@Thread
                Log.e(TAG, "Erro no indexador", e)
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
                clearKeepAliveAndStop()
            }
        }

        // Assigned before start() so the worker's own identity check in clearKeepAliveAndStop sees
        // itself as the active worker.
        workerThread = worker
        worker.start()

        // The system will not restart this service with the same intent. A failed index is retried
        // through xtream_index_pending and markDue.
        return START_NOT_STICKY
    }

}
