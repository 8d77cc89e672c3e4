/*
 * Decides whether the locally indexed catalog is usable and starts a repair when it is not. It
 * compares the counts stored in the "iptv" preferences with the row counts reported by IPTVRepo.
 * All shared state lives in those preferences: download_running, the owner pid and the heartbeat
 * coordinate with whichever process runs a sync, and the integrity-invalid flag keeps a failure
 * recorded across calls. requestLiveRepair first clears an orphaned running flag and stops early
 * if a sync is running or the catalog is fine. It then marks the catalog invalid and either
 * reindexes Live from the cached JSON through M3UIndexForegroundService or falls back to
 * requestNetworkRepair, which asks M3UCacheService for a download.
 */
package com.vellenix.plus

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File
import kotlin.math.max

/**
 * Verificação de integridade do catálogo.
 *
 * Esta classe centraliza:
 *  - validacao real do conteudo que deveria existir;
 *  - marca explicita de invalidade;
 *  - recuperacao a partir do JSON ja baixado, sem rede quando possivel;
 *  - fallback de rede quando nao ha arquivo local utilizavel.
 */
object CatalogIntegrityGuard {

    const val KEY_INTEGRITY_INVALID = "catalog_integrity_invalid"
    const val KEY_INTEGRITY_REASON = "catalog_integrity_reason"
    /**
     * The owner pid and heartbeat are written and removed together by touchHeartbeat, and
     * repairStaleRunningFlag also removes them when it clears download_running.
     */
    const val KEY_SYNC_OWNER_PID = "catalog_sync_owner_pid"
    const val KEY_SYNC_HEARTBEAT = "catalog_sync_heartbeat"

    private const val TAG = "CatalogIntegrity"

    // Heartbeat com mais de 30 min indica sincronizacao abandonada.
    private const val MAX_HEARTBEAT_AGE_MS = 30 * 60 * 1000L

    /**
     * Expected counts come from preferences and db counts come from the repository; usable is true
     * only when every required section has rows.
     */
    data class Snapshot(
        val readyFlag: Boolean,
        val expectedLive: Int,
        val expectedVod: Int,
        val expectedSeries: Int,
        val dbLive: Int,
        val dbVod: Int,
        val dbSeries: Int,
        val explicitlyInvalid: Boolean
    ) {
        val liveRequired: Boolean get() = expectedLive > 0
        /**
         * A section is required only when its expected count is positive, so expectedVod=0 with
         * dbVod=0 is still usable, while expectedLive=1 with dbLive=0 makes liveUsable false.
         */
        val liveUsable: Boolean get() = !liveRequired || dbLive > 0
        val vodUsable: Boolean get() = expectedVod <= 0 || dbVod > 0
        val seriesUsable: Boolean get() = expectedSeries <= 0 || dbSeries > 0
        /**
         * Even when nothing is expected, at least one table must hold rows, so all-zero
         * expectations with the ready flag set still give usable=false.
         */
        val anyDbData: Boolean get() = dbLive > 0 || dbVod > 0 || dbSeries > 0
        val usable: Boolean get() = readyFlag && !explicitlyInvalid && liveUsable &&
            vodUsable && seriesUsable && anyDbData
    }

    /**
     * With running=false both keys are removed, so a download_running flag left set afterwards is
     * treated as having no owner by repairStaleRunningFlag.
     */
    fun touchHeartbeat(context: Context, running: Boolean = true) {
        val prefs = context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        prefs.edit()
            .apply {
                if (running) {
                    putInt(KEY_SYNC_OWNER_PID, Process.myPid())
                    putLong(KEY_SYNC_HEARTBEAT, System.currentTimeMillis())
                } else {
                    remove(KEY_SYNC_OWNER_PID)
                    remove(KEY_SYNC_HEARTBEAT)
                }
            }
            .apply()
    }

    /**
     * Limpa a flag download_running quando o dono e outro processo,
     * quando nao ha dono registrado ou quando o heartbeat expirou.
     */
    fun repairStaleRunningFlag(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("download_running", false)) return false

        val ownerPid = prefs.getInt(KEY_SYNC_OWNER_PID, 0)
        val heartbeat = prefs.getLong(KEY_SYNC_HEARTBEAT, 0L)
        val now = System.currentTimeMillis()
        // Any pid other than the current process counts here, without checking whether that
        // process still exists; a stored pid of 0 or less counts as a missing owner instead.
        val deadOwner = ownerPid > 0 && ownerPid != Process.myPid()
        val missingOwner = ownerPid <= 0
        // A heartbeat of 0 never counts as expired; one written 31 minutes ago does, even when the
        // pid matches the current process.
        val expiredHeartbeat = heartbeat > 0L && now - heartbeat > MAX_HEARTBEAT_AGE_MS
        if (!deadOwner && !missingOwner && !expiredHeartbeat) return false

        prefs.edit()
            .putBoolean("download_running", false)
            .putString("download_phase", "")
            .remove("download_error")
            .remove(KEY_SYNC_OWNER_PID)
            .remove(KEY_SYNC_HEARTBEAT)
            .apply()

        Log.w(TAG, "Estado download_running órfão recuperado owner=$ownerPid current=${Process.myPid()}")
        return true
    }

    fun inspect(context: Context): Snapshot {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val repo = IPTVRepo(app)
        // The category count only raises the expectation to 1, so cache_live_size=0 with
        // cache_live_cat_size=5 gives expectedLive=1 and makes Live required.
        val expectedLive = max(
            prefs.getInt("cache_live_size", 0),
            if (prefs.getInt("cache_live_cat_size", 0) > 0) 1 else 0
        )
        val expectedVod = max(
            prefs.getInt("cache_vod_size", 0),
            if (prefs.getInt("cache_vod_cat_size", 0) > 0) 1 else 0
        )
        val expectedSeries = max(
            prefs.getInt("cache_series_size", 0),
            if (prefs.getInt("cache_series_cat_size", 0) > 0) 1 else 0
        )
        return Snapshot(
            readyFlag = prefs.getBoolean("cache_pronto", false),
            expectedLive = expectedLive,
            expectedVod = expectedVod,
            expectedSeries = expectedSeries,
            dbLive = runCatching { repo.countLive() }.getOrDefault(0),
            dbVod = runCatching { repo.countMovies() }.getOrDefault(0),
            dbSeries = runCatching { repo.countSeries() }.getOrDefault(0),
            explicitlyInvalid = prefs.getBoolean(KEY_INTEGRITY_INVALID, false)
        )
    }

    /**
     * Any exception from inspect, including one from building IPTVRepo, yields false.
     */
    fun isReadyForUse(context: Context): Boolean =
        runCatching { inspect(context).usable }.getOrDefault(false)

    fun markInvalid(context: Context, reason: String) {
        context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_INTEGRITY_INVALID, true)
            .putString(KEY_INTEGRITY_REASON, reason.take(120))
            .apply()
    }

    fun clearInvalid(context: Context) {
        context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_INTEGRITY_INVALID, false)
            .remove(KEY_INTEGRITY_REASON)
            .apply()
    }

    /**
     * After trimming, only 1 to 80 letters, digits, underscores or hyphens are accepted; anything
     * else becomes "default", which keeps the value a single path segment.
     */
    private fun namespace(context: Context, prefs: SharedPreferences): String {
        val raw = prefs.getString("active_server_namespace", "default").orEmpty().trim()
        return if (raw.matches(Regex("[A-Za-z0-9_-]{1,80}"))) raw else "default"
    }

    private fun resolveLiveCacheFile(context: Context): File? {
        val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val stored = prefs.getString("cache_live_path", "").orEmpty().trim()
        if (stored.isNotBlank()) {
            val file = File(stored)
            // Files of 2 bytes or less are rejected, so a stored file holding only "[]" falls
            // through to the namespaced path.
            if (file.isFile && file.length() > 2L) return file
        }
        val byNamespace = File(context.filesDir, "m3u_cache/${namespace(context, prefs)}/cache_live.json")
        if (byNamespace.isFile && byNamespace.length() > 2L) return byNamespace
        return null
    }

    /**
     * Quando o catalogo nao esta utilizavel, tenta primeiro reindexar Live a partir
     * do arquivo local; sem arquivo local, recorre a rede.
     */
    fun requestLiveRepair(context: Context, reason: String): Boolean {
        val app = context.applicationContext
        repairStaleRunningFlag(app)
        val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        // Another sync is active, so nothing is started and false is returned.
        if (prefs.getBoolean("download_running", false)) return false

        val snapshot = runCatching { inspect(app) }.getOrNull()
        // The catalog is usable and has Live rows, so any stale invalid flag is cleared and no
        // repair runs.
        if (snapshot?.usable == true && snapshot.dbLive > 0) {
            clearInvalid(app)
            return false
        }
        // The flag stays set until a later call finds the catalog usable and calls clearInvalid.
        markInvalid(app, reason)

        val localFile = resolveLiveCacheFile(app)
        val localReportedNonZero = prefs.getInt("cache_live_size", 0) > 0
        // With cache_live_size=0, a 10-byte file goes to the network path, while a 500-byte file
        // is reindexed locally; a positive cache_live_size always uses an existing local file.
        if (localFile == null || (!localReportedNonZero && localFile.length() <= 16L)) {
            return requestNetworkRepair(app, reason)
        }

        return try {
            // The running flag and heartbeat are written before the service starts, so concurrent
            // callers see download_running and return false.
            prefs.edit()
                .putBoolean("download_running", true)
                .putBoolean("xtream_index_pending", true)
                .putString("download_phase", "repair_live_cache")
                .putInt("download_percent", 82)
                .remove("download_error")
                .apply()
            touchHeartbeat(app, running = true)
            // Only Live is indexed and the existing database is preserved; the service also
            // receives the current server generation and namespace.
            val intent = Intent(app, M3UIndexForegroundService::class.java).apply {
                putExtra(
                    "server_generation",
                    prefs.getLong("server_generation", 0L)
                )
                putExtra(
                    "server_namespace",
                    prefs.getString("active_server_namespace", "default") ?: "default"
                )
                putExtra("selective_index", true)
                putExtra("index_live", true)
                putExtra("index_vod", false)
                putExtra("index_series", false)
                putExtra("preserve_existing_db", true)
                putExtra("auto_network_fallback", true)
            }
            // On Android O and later, background processes must use startForegroundService, which
            // obliges the service to enter the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent)
            } else {
                app.startService(intent)
            }
            true
        } catch (e: Exception) {
            // The running flag is reset first because requestNetworkRepair would otherwise see
            // download_running=true and return false without doing anything.
            prefs.edit().putBoolean("download_running", false).apply()
            touchHeartbeat(app, running = false)
            requestNetworkRepair(app, reason)
        }
    }

    fun requestNetworkRepair(context: Context, reason: String): Boolean {
        val app = context.applicationContext
        repairStaleRunningFlag(app)
        val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        if (prefs.getBoolean("download_running", false)) return false
        // The third argument to requestStart is taken from cache_pronto, and the block adds extras
        // that skip auth validation and tag the reason.
        val foreground = prefs.getBoolean("cache_pronto", false)
        return M3UCacheService.requestStart(app, true, foreground) {
            it.putExtra("skip_auth_validation", true)
            it.putExtra("update_reason", "integrity_repair:${reason}")
        }
    }
}
