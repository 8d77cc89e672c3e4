/*
 * Keeps a single RTC_WAKEUP alarm that broadcasts the refresh action to FootballCardsCacheReceiver
 * about once an hour. ensureScheduled re-arms only when no alarm in the expected window is
 * recorded, while scheduleNext always moves the alarm to one hour from now. Both go through
 * scheduleAt, which cancels the old alarm, sets the new one and records its trigger time. That
 * time is stored in the same preferences file the sync code writes to.
 */
package com.vellenix.plus

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object FootballCardsCacheScheduler {
    private const val ACTION_REFRESH = "com.vellenix.plus.FOOTBALL_CARDS_REFRESH"
    private const val PREFS = "football_cards_refresh"
    private const val KEY_SCHEDULED_AT = "scheduled_at"
    private const val REQUEST_CODE = 24061
    /**
     * Two-minute slack applied at both ends of the one-hour window checked by ensureScheduled.
     */
    private const val SCHEDULE_TOLERANCE_MS = 120_000L

    fun ensureScheduled(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Reads 0 when nothing was ever scheduled, which always fails the window check. Example: a
        // recorded time later than now plus 2 minutes and no later than now plus 62 minutes counts
        // as pending; one due within two minutes, or already past, is replaced.
        val scheduledAt = prefs.getLong(KEY_SCHEDULED_AT, 0L)
        // An alarm roughly one hour ahead is already pending
        val hasFutureAlarm =
            scheduledAt > now + SCHEDULE_TOLERANCE_MS &&
                scheduledAt <= now + 3_600_000L + SCHEDULE_TOLERANCE_MS
        if (hasFutureAlarm) return
        scheduleAt(appContext, now + 3_600_000L)
    }

    fun scheduleNext(context: Context) {
        scheduleAt(context.applicationContext, System.currentTimeMillis() + 3_600_000L)
    }

    private fun scheduleAt(context: Context, triggerAt: Long) {
        // If the alarm service is unavailable this returns silently and records nothing.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = pendingIntent(context)
        try {
            // The PendingIntent has a fixed request code and action, so cancel removes the
            // previous alarm and only the new one remains pending.
            alarmManager.cancel(pendingIntent)
        } catch (_: Exception) {
        }
        try {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent
            )
            // The time is saved only after the alarm is set, so a failed set leaves the previously
            // recorded time in place.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_SCHEDULED_AT, triggerAt)
                .apply()
        } catch (_: Exception) {
        }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, FootballCardsCacheReceiver::class.java).apply {
            action = ACTION_REFRESH
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
