/*
 * Keeps a daily catalog refresh running on non-TV devices through an AlarmManager broadcast, with
 * all state in the "iptv" preferences. ensureScheduled computes the next alarm from the last
 * success time; triggerIfDue decides whether to start M3UCacheService now after credential,
 * interval, running and retry checks; onUpdateFinished records success; markDue sets a pending
 * flag that makes the next check count as due. Every path except the TV-mode exit ends in
 * ensureScheduled, so the alarm is re-evaluated after each decision.
 */
package com.vellenix.plus.mobile

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.vellenix.plus.Catalog24hWorkScheduler
import com.vellenix.plus.DeviceExperienceManager

object MobileDbAutoUpdateScheduler {
    private const val PREFS = "iptv"
    /**
     * Shared by isArmed and pendingIntent so both refer to the same PendingIntent.
     */
    private const val REQUEST_CODE = 24032
    private const val INTERVAL_MS = 24L * 60L * 60L * 1000L
    private const val KEY_SCHEDULED_AT = "db_auto_update_alarm_at"
    private const val KEY_LAST_SUCCESS = "last_auto_update_success"
    private const val KEY_LAST_TRY = "last_auto_update_try"
    private const val KEY_PENDING_DUE = "db_auto_update_due"

    fun ensureScheduled(context: Context) {
        val app = context.applicationContext
        // TV mode skips scheduling; an alarm already set is not cancelled here.
        if (DeviceExperienceManager.savedMode(app) == "tv") return
        val prefs = app.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getInt("db_auto_update_interval_hours", 24) != 24) prefs.edit().putInt("db_auto_update_interval_hours", 24).apply()
        val now = System.currentTimeMillis()
        val cacheReady = prefs.getBoolean("cache_pronto", false)
        var lastSuccess = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        // When a cache exists but no success was recorded, seeds it from last_cache_update or else
        // now, so the first alarm lands a full interval later.
        if (lastSuccess <= 0L && cacheReady) {
            val lastCache = prefs.getLong("last_cache_update", 0L)
            lastSuccess = if (lastCache > 0L) lastCache else now
            prefs.edit().putLong(KEY_LAST_SUCCESS, lastSuccess).apply()
        }
        // One interval after the last success, but never sooner than 15 min: a success 23 h 50 min
        // ago gives now + 10 min, clamped to now + 15 min.
        val triggerAt = ((if (lastSuccess > 0L) lastSuccess else now) + INTERVAL_MS).coerceAtLeast(now + 15L * 60L * 1000L)
        val currentAt = prefs.getLong(KEY_SCHEDULED_AT, 0L)
        // An alarm recorded within ±5 min of the target, and still armed, is kept as is.
        if (currentAt in (triggerAt - 5L * 60L * 1000L)..(triggerAt + 5L * 60L * 1000L) && isArmed(app)) return
        // Without an alarm service nothing is recorded, so the next call tries again.
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pendingIntent(app)
        // Cancels the old alarm first so only one target time stays armed.
        runCatching { alarmManager.cancel(pi) }
        runCatching {
            // API 31+ without exact-alarm permission gets an inexact alarm; any exception from the
            // exact call also falls back to inexact.
            if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        }.onFailure { runCatching { alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi) } }
        // The target is recorded even if both set calls failed.
        prefs.edit().putLong(KEY_SCHEDULED_AT, triggerAt).apply()
    }

    fun triggerIfDue(context: Context, markOnly: Boolean = false): Boolean {
        val app = context.applicationContext
        if (DeviceExperienceManager.savedMode(app) == "tv") return false
        val prefs = app.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val host = prefs.getString("host", "") ?: ""
        val user = prefs.getString("user", "") ?: ""
        val pass = prefs.getString("pass", "") ?: ""
        // Without host, user and password no update can run, so it only re-arms.
        if (host.trim().isBlank() || user.trim().isBlank() || pass.trim().isBlank()) {
            ensureScheduled(app)
            return false
        }

        val now = System.currentTimeMillis()
        val cacheReady = prefs.getBoolean("cache_pronto", false)
        var lastSuccess = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        if (cacheReady && lastSuccess <= 0L) {
            val lastCache = prefs.getLong("last_cache_update", 0L)
            lastSuccess = if (lastCache > 0L) lastCache else now
            prefs.edit().putLong(KEY_LAST_SUCCESS, lastSuccess).putBoolean(KEY_PENDING_DUE, false).apply()
        }
        val pendingDue = prefs.getBoolean(KEY_PENDING_DUE, false)
        // Due when flagged, never successful, or 24 h have passed: a success 25 h ago is due.
        val due = pendingDue || lastSuccess <= 0L || (now - lastSuccess) >= INTERVAL_MS
        if (!due) {
            ensureScheduled(app)
            return false
        }
        val running = prefs.getBoolean("download_running", false)
        val lastTry = prefs.getLong(KEY_LAST_TRY, 0L)
        // A try 20 min ago blocks a new start; 30 min must pass since the last attempt.
        val retryReady = lastTry <= 0L || (now - lastTry) >= 30L * 60L * 1000L
        if (running || !retryReady) {
            ensureScheduled(app)
            return false
        }
        // Records the update as pending so a later non-markOnly call starts it even before 24 h.
        if (markOnly) {
            prefs.edit().putBoolean(KEY_PENDING_DUE, true).apply()
            ensureScheduled(app)
            return false
        }

        // Written before starting, so a failed start still blocks retries for 30 min.
        prefs.edit().putLong(KEY_LAST_TRY, now).apply()
        val start = M3UCacheService.requestStart(app, true) { intent ->
            intent.putExtra("auto_update", true)
            intent.putExtra("preserve_existing_cache", cacheReady)
            intent.putExtra("update_reason", "scheduled_24h")
        }
        // The pending flag stays set only when the service did not start.
        prefs.edit().putBoolean(KEY_PENDING_DUE, !start).apply()
        ensureScheduled(app)
        return start
    }

    /**
     * Clearing the last try and the pending flag makes the next due check measure purely from this
     * success.
     */
    fun onUpdateFinished(context: Context) {
        val app = context.applicationContext
        app.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SUCCESS, System.currentTimeMillis())
            .putBoolean(KEY_PENDING_DUE, false)
            .remove(KEY_LAST_TRY)
            .apply()
        ensureScheduled(app)
        runCatching { Catalog24hWorkScheduler.scheduleNext24h(app) }
    }

    fun markDue(context: Context) {
        val app = context.applicationContext
        app.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PENDING_DUE, true)
            .apply()
        ensureScheduled(app)
    }

    /**
     * FLAG_NO_CREATE yields null when no PendingIntent with this component, action and request
     * code exists.
     */
    private fun isArmed(context: Context): Boolean {
        val intent = Intent(context, MobileDbAutoUpdateReceiver::class.java)
            .setAction("com.vellenix.plus.mobile.DB_AUTO_UPDATE")
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        ) != null
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the existing PendingIntent, so cancel and set act on the same one
     * isArmed looks for.
     */
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MobileDbAutoUpdateReceiver::class.java)
            .setAction("com.vellenix.plus.mobile.DB_AUTO_UPDATE")
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
