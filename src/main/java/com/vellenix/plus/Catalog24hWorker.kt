/*
 * Runs the catalog update as a WorkManager worker. In tv or mobile device mode it hands the update
 * to the matching auto-update scheduler and turns the outcome into a work result. First it checks
 * the "iptv" preferences to see whether an update is due, and only then runs as a foreground
 * data-sync job with a low-priority ongoing notification. Both paths read the same flags:
 * "db_auto_update_due", "download_running" and the last success timestamps. Any other mode
 * finishes with success at once, and any exception from the work makes WorkManager retry it.
 */
package com.vellenix.plus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.vellenix.plus.mobile.MobileDbAutoUpdateScheduler
import com.vellenix.plus.mobile.mobileSharedPreferences

class Catalog24hWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {

    override fun doWork(): Result {
        val context = applicationContext
        // Any exception thrown below, including one from the schedulers, becomes Result.retry.
        // WorkManager then runs the work again using the backoff set in its request.
        return runCatching {
            val mode = DeviceExperienceManager.savedMode(context)
            when {
                // Modes other than tv and mobile have nothing to update, so they succeed without a
                // retry.
                mode == "tv" || mode == "mobile" -> {
                    // Só entra em primeiro plano quando o catálogo precisa ser atualizado.
                    if (isCatalogDue(context, mode)) {
                        // Blocks until the foreground promotion finishes. If promotion fails, the
                        // failure is swallowed and the update still runs in the background.
                        runCatching {
                            setForegroundAsync(buildForegroundInfo(context)).get()
                        }
                    }
                    if (mode == "mobile") {
                        runMobile(context)
                    } else {
                        runTv(context)
                    }
                }
                else -> Result.success()
            }
        }.getOrElse { Result.retry() }
    }

    /**
     * Decides whether the foreground notice is needed, checking in order. A running download gives
     * false, a set due flag gives true, and no recorded success gives true. Otherwise the result
     * is true once 24 hours have passed: a last success at 1,000 and now at 86,401,000 differ by
     * exactly 86,400,000, so the update is due. Any exception gives true.
     */
    private fun isCatalogDue(
        context: Context,
        mode: String,
    ): Boolean {
        val now = System.currentTimeMillis()
        return runCatching {
            val prefs: SharedPreferences =
                if (mode == "mobile") {
                    context.mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
                } else {
                    context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                }
            val due = prefs.getBoolean("db_auto_update_due", false)
            val running = prefs.getBoolean("download_running", false)
            // Prefers "last_auto_update_success", and falls back to "last_cache_update" when that
            // value is missing or 0.
            val lastSuccess =
                prefs.getLong("last_auto_update_success", 0L).takeIf { it > 0L }
                    ?: prefs.getLong("last_cache_update", 0L)
            if (running) return@runCatching false
            if (due) return@runCatching true
            if (lastSuccess <= 0L) return@runCatching true
            now - lastSuccess >= 86400000L
        }.getOrDefault(true)
    }

    /**
     * Builds the ongoing notification that keeps the work in the foreground. Notification channels
     * exist only from Android O, so the channel is created there before use. If the notification
     * service is unavailable, channel creation is simply skipped.
     */
    private fun buildForegroundInfo(context: Context): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (manager != null) {
                val channel =
                    NotificationChannel(
                        CHANNEL_ID,
                        "Atualização de conteúdos",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        description = "Atualização automática do catálogo a cada 24 horas"
                        setShowBadge(false)
                    }
                manager.createNotificationChannel(channel)
            }
        }
        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Atualizando conteúdos")
                .setContentText("Sincronizando canais, filmes e séries em segundo plano")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        // From Android Q a foreground service type is passed, and here it declares data sync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIF_ID,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(NOTIF_ID, notification)
        }
    }

    /**
     * Makes sure the tv scheduler is set up, asks it to start an update if one is due, then reads
     * the flags in the default "iptv" preferences. The result is success when an update started,
     * one is running or nothing is due; it is retry only when an update is still due but none
     * began.
     */
    private fun runTv(context: Context): Result {
        DbAutoUpdateScheduler.ensureScheduled(context)
        val triggered = DbAutoUpdateScheduler.triggerIfDue(context, false)
        val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val due = prefs.getBoolean("db_auto_update_due", false)
        val running = prefs.getBoolean("download_running", false)
        return if (triggered || running || !due) {
            Result.success()
        } else {
            Result.retry()
        }
    }

    /**
     * Makes the same decision as runTv, but through the mobile scheduler and the mobile preference
     * store.
     */
    private fun runMobile(context: Context): Result {
        MobileDbAutoUpdateScheduler.ensureScheduled(context)
        val triggered = MobileDbAutoUpdateScheduler.triggerIfDue(context, false)
        val prefs =
            context.mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
        val due = prefs.getBoolean("db_auto_update_due", false)
        val running = prefs.getBoolean("download_running", false)
        return if (triggered || running || !due) {
            Result.success()
        } else {
            Result.retry()
        }
    }

    companion object {
        /**
         * Because NOTIF_ID is fixed, every run reuses the same notification in this channel
         * instead of stacking new ones.
         */
        private const val CHANNEL_ID = "catalog_24h_background"
        private const val NOTIF_ID = 9240
    }
}
