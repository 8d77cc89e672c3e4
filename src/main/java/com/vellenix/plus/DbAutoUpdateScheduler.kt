/*
 * Keeps a 24-hour database auto-update cycle with a single AlarmManager alarm and three values in
 * the "iptv" preferences: the last success time, a pending-due flag, and the time the alarm was
 * last set for. ensureScheduled works out the next fire time and re-arms only when that time
 * moved. triggerIfDue decides whether to start M3UCacheService, just mark the update pending, or
 * skip. Every public entry point except intervalHours ends by calling ensureScheduled, so each
 * decision leaves the alarm re-armed.
 */
package com.vellenix.plus

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

object DbAutoUpdateScheduler {

    private const val PREFS = "iptv"
    private const val KEY_PENDING_DUE = "db_auto_update_due"
    private const val KEY_LAST_SUCCESS = "last_auto_update_success"
    private const val KEY_SCHEDULED_AT = "db_auto_update_alarm_at"
    private const val DEFAULT_INTERVAL_HOURS = 24

    /**
     * Ignores prefs and always returns 24.
     */
    fun intervalHours(prefs: SharedPreferences): Int {
        // A atualização automática usa cadência fixa de 24h.
        return DEFAULT_INTERVAL_HOURS
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The Long literals keep the product in Long.
     */
    private fun intervalMs(prefs: SharedPreferences): Long = intervalHours(prefs) * 60L * 60L * 1000L

    fun ensureScheduled(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Forces the stored interval key back to 24. Timing here never reads that key.
        if (prefs.getInt("db_auto_update_interval_hours", DEFAULT_INTERVAL_HOURS) != DEFAULT_INTERVAL_HOURS) {
            prefs.edit().putInt("db_auto_update_interval_hours", DEFAULT_INTERVAL_HOURS).apply()
        }
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        val base = if (last > 0L) last else now
        val due = prefs.getBoolean(KEY_PENDING_DUE, false)
        // If the update is pending and overdue, the next alarm is 24h from now. Otherwise it is
        // last success + 24h, but never sooner than 15 min. A success 23h50m ago gives now+10min,
        // which is raised to now+15min. A success 26h ago with nothing pending gives now+15min.
        val nextAt = if (due && base + intervalMs(prefs) <= now) now + intervalMs(prefs)
            else (base + intervalMs(prefs)).coerceAtLeast(now + 15 * 60_000L)

        // Já agendado a no máximo 5 min do horário desejado: nada a fazer
        val scheduledAt = prefs.getLong(KEY_SCHEDULED_AT, 0L)
        // Re-arming is skipped when the stored target lies within ±5 min of nextAt and the
        // PendingIntent is still registered. A stored 0 never matches, since nextAt is always at
        // least now+15min.
        val registered = PendingIntent.getBroadcast(app, 24031, Intent(app, DbAutoUpdateReceiver::class.java).setAction("com.vellenix.plus.DB_AUTO_UPDATE"), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null
        // The lookup uses the same request code, component and action as pendingIntent(), with
        // FLAG_NO_CREATE, so it finds the armed alarm without creating one.
        if (registered && scheduledAt <= nextAt + 5 * 60_000L && (nextAt - 5 * 60_000L) <= scheduledAt) {
            return
        }

        val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pendingIntent(app)
        try { am.cancel(pi) } catch (_: Exception) {}
        try {
            // From API 31, without the exact-alarm permission, it falls back to an inexact alarm
            // that still fires in Doze. The catch below does the same if the exact call throws.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi)
            }
        } catch (_: Exception) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi) } catch (_: Exception) {}
        }
        // This stored time is what the ±5 min check compares against on the next call.
        prefs.edit().putLong(KEY_SCHEDULED_AT, nextAt).apply()
    }

    /**
     * Returns true only when M3UCacheService reports that it started. The checks run in order:
     * credentials, first-success migration, due and throttle, then markOnly.
     */
    fun triggerIfDue(context: Context, markOnly: Boolean = false): Boolean {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val host = prefs.getString("host", "")?.trim().orEmpty()
        val user = prefs.getString("user", "")?.trim().orEmpty()
        val pass = prefs.getString("pass", "")?.trim().orEmpty()
        if (host.isBlank() || user.isBlank() || pass.isBlank()) {
            ensureScheduled(app)
            return false
        }

        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        val cachePronto = prefs.getBoolean("cache_pronto", false)
        val running = prefs.getBoolean("download_running", false)
        // The cache already exists but no success is recorded, so the success time is set to the
        // latest of the two stored times and now, which is never earlier than now. The next run
        // therefore moves 24h ahead without downloading.
        if (cachePronto && last <= 0L) {
            val movedRef = maxOf(
                prefs.getLong("last_cache_update", 0L),
                prefs.getLong("last_auto_home_update_at", 0L),
                now
            )
            prefs.edit().putLong(KEY_LAST_SUCCESS, movedRef).putBoolean(KEY_PENDING_DUE, false).apply()
            ensureScheduled(app)
            return false
        }
        val pending = prefs.getBoolean(KEY_PENDING_DUE, false)
        // With no success yet, the age equals the interval, so the age test passes as well.
        val ageMs = if (last > 0L) now - last else intervalMs(prefs)
        val shouldRun = pending || last <= 0L || ageMs >= intervalMs(prefs)
        val lastTry = prefs.getLong("last_auto_update_try", 0L)
        // Any attempt less than 30 min ago blocks a run. For example, an attempt 20 min ago leads
        // to a skip.
        if (!shouldRun || running || (lastTry > 0L && now - lastTry < 30 * 60_000L)) {
            ensureScheduled(app)
            return false
        }

        // This is the path the boot receiver uses: it records the due state without starting work.
        if (markOnly) {
            prefs.edit().putBoolean(KEY_PENDING_DUE, true).apply()
            ensureScheduled(app)
            return false
        }

        return try {
            val started = M3UCacheService.requestStart(
                app,
                true,
                cachePronto
            ) { intent ->
                intent.putExtra("auto_update", true)
                // Always yields "scheduled_24h".
                intent.putExtra("update_reason", "scheduled_${intervalHours(prefs)}h")
                intent.putExtra("skip_auth_validation", true)
            }
            // The flag stays set when the service did not start, so a later trigger retries.
            prefs.edit().putBoolean(KEY_PENDING_DUE, !started).apply()
            ensureScheduled(app)
            started
        } catch (_: Exception) {
            prefs.edit().putBoolean(KEY_PENDING_DUE, true).apply()
            ensureScheduled(app)
            false
        }
    }

    /**
     * Clearing the flag makes ensureScheduled count from the last success instead of now.
     */
    fun onUpdateFinished(context: Context) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING_DUE, false).apply()
        ensureScheduled(app)
        // Reagenda a janela de 24h dos workers a partir desta atualização
        try { Catalog24hWorkScheduler.scheduleNext24h(app) } catch (_: Throwable) {}
    }

    /**
     * With the flag set and the interval elapsed, the re-arm moves the alarm to now+24h.
     */
    fun markDue(context: Context) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING_DUE, true).apply()
        ensureScheduled(app)
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this request code. FLAG_IMMUTABLE
     * is required for PendingIntents from API 31.
     */
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, DbAutoUpdateReceiver::class.java).setAction("com.vellenix.plus.DB_AUTO_UPDATE")
        return PendingIntent.getBroadcast(
            context,
            24031,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
