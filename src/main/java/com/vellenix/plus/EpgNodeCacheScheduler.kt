/*
 * Keeps a daily EPG cache refresh on schedule using shared preferences and one alarm that targets
 * EpgNodeCacheReceiver. The preferences hold three values: a due flag, the time of the last
 * successful update and the trigger time of the alarm already set. markDue, triggerIfDue and
 * onUpdateFinished each change those values and then call ensureScheduled, which works out the
 * next trigger time and re-arms the alarm only if the stored time is not close to it. triggerIfDue
 * is the only method that starts EPGCacheService. onUpdateFinished must be called after a
 * successful run so the next deadline counts from that run.
 */
package com.vellenix.plus

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object EpgNodeCacheScheduler {
    private const val ACTION_EPG_NODE_CACHE_UPDATE = "com.vellenix.plus.EPG_NODE_CACHE_UPDATE"

    private const val PREFS = "iptv"
    private const val KEY_PENDING_DUE = "epg_node_cache_due"
    private const val KEY_LAST_SUCCESS = "epg_node_cache_last_success"
    private const val KEY_SCHEDULED_AT = "epg_node_cache_alarm_at"
    /**
     * The refresh interval is 24 hours in milliseconds. It is used both to decide when an update
     * is due and to compute the next trigger time.
     */
    private const val INTERVAL_MS = 24L * 60 * 60 * 1000
    /**
     * A fixed request code together with the fixed action makes every call resolve to the same
     * PendingIntent, so cancel and set always act on one alarm.
     */
    private const val REQUEST_CODE = 24041

    fun ensureScheduled(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastSuccess = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        // When there has never been a successful update, the interval is counted from the current
        // time.
        val base = if (lastSuccess > 0L) lastSuccess else now
        // The trigger is never sooner than 15 minutes from now. For example, if the last success
        // was at 10:00 yesterday and it is now 09:55, base plus 24h gives 10:00, but the 15-minute
        // floor of 10:10 wins.
        val triggerAt = (base + INTERVAL_MS).coerceAtLeast(now + 15L * 60 * 1000)
        val scheduledAt = prefs.getLong(KEY_SCHEDULED_AT, 0L)
        // An alarm within five minutes of the wanted time, whose PendingIntent still exists, is
        // already in place.
        if (scheduledAt in (triggerAt - 5L * 60 * 1000)..(triggerAt + 5L * 60 * 1000) && alarmExists(app)) return

        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pendingIntent(app)
        try {
            // Any previous alarm is cancelled before the new one is set. A failed cancel is
            // ignored because setting with the same PendingIntent still replaces it.
            alarmManager.cancel(pi)
        } catch (_: Exception) {
        }
        try {
            // On Android 12 and later, when exact alarms are not permitted, an inexact
            // idle-allowed alarm is used instead of throwing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        } catch (_: Exception) {
            try {
                // If the exact call fails for any reason, the code falls back once to an inexact
                // alarm. If that also fails, the step is skipped silently.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } catch (_: Exception) {
            }
        }
        // The trigger time is stored even when both set calls failed. A later call that computes a
        // similar time will then return early without retrying.
        prefs.edit().putLong(KEY_SCHEDULED_AT, triggerAt).apply()
    }

    fun triggerIfDue(context: Context, markOnly: Boolean = false): Boolean {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val downloadRunning = prefs.getBoolean("epg_download_running", false)
        val now = System.currentTimeMillis()
        val lastSuccess = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        // An update is due when the due flag is set, when there has never been a success, or when
        // 24h have passed since the last success.
        val due = prefs.getBoolean(KEY_PENDING_DUE, false) || lastSuccess <= 0L || now - lastSuccess >= INTERVAL_MS
        // A running download or a not-due state only refreshes the alarm and reports false.
        if (!due || downloadRunning) {
            ensureScheduled(app)
            return false
        }
        // With markOnly the due state is saved for later but no service is started.
        if (markOnly) {
            prefs.edit().putBoolean(KEY_PENDING_DUE, true).apply()
            ensureScheduled(app)
            return false
        }

        return try {
            // The due flag is cleared before the start so a later call does not launch a second
            // run. It is restored in the catch if startService throws.
            prefs.edit().putBoolean(KEY_PENDING_DUE, false).apply()
            app.startService(Intent(app, EPGCacheService::class.java).putExtra("force", true))
            ensureScheduled(app)
            true
        } catch (_: Exception) {
            prefs.edit().putBoolean(KEY_PENDING_DUE, true).apply()
            ensureScheduled(app)
            false
        }
    }

    /**
     * Records the current time as the last success and clears the due flag, which moves the next
     * trigger to roughly 24h from now.
     */
    fun onUpdateFinished(context: Context) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING_DUE, false)
            .putLong(KEY_LAST_SUCCESS, System.currentTimeMillis())
            .apply()
        ensureScheduled(app)
    }

    fun markDue(context: Context) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING_DUE, true).apply()
        ensureScheduled(app)
    }

    private fun alarmExists(context: Context): Boolean {
        val intent = Intent(context, EpgNodeCacheReceiver::class.java).setAction(ACTION_EPG_NODE_CACHE_UPDATE)
        val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags) != null
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, EpgNodeCacheReceiver::class.java).setAction(ACTION_EPG_NODE_CACHE_UPDATE)
        // FLAG_UPDATE_CURRENT keeps the same PendingIntent identity across calls, and
        // FLAG_IMMUTABLE prevents the intent from being altered by other apps.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }
}
