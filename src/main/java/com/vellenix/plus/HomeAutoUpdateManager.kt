/*
 * Keeps the state of a background catalog refresh in the "iptv" preferences: a running flag with
 * its start time, the last success time, and the time and reason of the last attempt.
 * checkAndStartIfNeeded hands the decision to DbAutoUpdateScheduler. startBackgroundUpdate asks
 * M3UCacheService to start with the saved credentials and records the running flag. markSuccess,
 * markFailed and forceReset clear that flag. Before the scheduler check, the start and the
 * isRunning read, normalizeLegacyRunningState drops a flag older than two hours unless the
 * service's "download_running" flag is set. Every public method catches all exceptions, so callers
 * never see a throw.
 */
package com.vellenix.plus

import android.content.Context

object HomeAutoUpdateManager {
    private const val PREFS_NAME = "iptv"

    private const val KEY_AUTO_HOME_UPDATE_RUNNING = "auto_home_update_running"
    private const val KEY_AUTO_HOME_UPDATE_STARTED_AT = "auto_home_update_started_at"
    private const val KEY_LAST_AUTO_HOME_UPDATE_AT = "last_auto_home_update_at"
    private const val KEY_LAST_AUTO_HOME_UPDATE_REASON = "last_auto_home_update_reason"
    private const val KEY_LAST_AUTO_HOME_UPDATE_TRY_AT = "last_auto_home_update_try_at"

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours; a running flag older than this counts
     * as stale.
     */
    private const val RUNNING_TIMEOUT_MS = 2 * 60 * 60 * 1000L

    /**
     * Returns whatever triggerIfDue returns, or false on any exception. A stale running flag is
     * cleared before the scheduler is consulted.
     */
    fun checkAndStartIfNeeded(context: Context): Boolean {
        return try {
            val app = context.applicationContext
            normalizeLegacyRunningState(app)
            DbAutoUpdateScheduler.ensureScheduled(app)
            DbAutoUpdateScheduler.triggerIfDue(
                context = app,
                markOnly = false
            )
        } catch (e: Exception) {
            false
        }
    }

    fun startBackgroundUpdate(context: Context, reason: String = "manual_or_due") {
        try {
            val app = context.applicationContext
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            val credentials = AuthSessionManager.getSavedCredentials(app)
            // With incomplete credentials no service start is tried, and the running flag is
            // cleared instead.
            if (!credentials.isComplete()) {
                markFailed(app)
                return
            }

            normalizeLegacyRunningState(app)

            val cacheExists = prefs.getBoolean("cache_pronto", false)

            // A "startup_missing_cache" reason never preserves the existing cache. For example,
            // cache_pronto=true with "manual_or_due" gives true, but with "startup_missing_cache"
            // it gives false.
            val allowCachedTrigger = cacheExists && reason != "startup_missing_cache"

            val now = System.currentTimeMillis()

            val started = M3UCacheService.requestStart(
                context = app,
                force = true,
                preserveExistingCache = allowCachedTrigger
            ) { intent ->
                intent.putExtra("auto_update", true)
                intent.putExtra("update_reason", reason)
                // Saved credentials travel as extras and auth validation is skipped, so the
                // service gets everything it needs from the intent.
                intent.putExtra("skip_auth_validation", true)
                intent.putExtra("saved_dns", credentials.dns)
                intent.putExtra("saved_user", credentials.username)
                intent.putExtra("saved_pass", credentials.password)
            }

            // An already running service download also counts as started. So the flag is set even
            // when requestStart returns false while "download_running" is true.
            val downloadRunning = prefs.getBoolean("download_running", false)
            if (started || downloadRunning) {
                prefs.edit()
                    .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, true)
                    .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, now)
                    .putLong(KEY_LAST_AUTO_HOME_UPDATE_TRY_AT, now)
                    .putString(KEY_LAST_AUTO_HOME_UPDATE_REASON, reason)
                    .apply()
            } else {
                markFailed(app)
            }

            // Reached after both the started and the failed branch, but not after an exception.
            DbAutoUpdateScheduler.ensureScheduled(app)
        } catch (e: Exception) {
            markFailed(context.applicationContext)
        }
    }

    /**
     * Records the success time that getLastRunAt reads and clears the running flag and start time.
     */
    fun markSuccess(context: Context) {
        try {
            val app = context.applicationContext
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()

            prefs.edit()
                .putLong(KEY_LAST_AUTO_HOME_UPDATE_AT, now)
                .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                .apply()

            DbAutoUpdateScheduler.ensureScheduled(app)
        } catch (e: Exception) {
        }
    }

    /**
     * Clears only the running flag and start time; the last success, last try and reason stay as
     * they were.
     */
    fun markFailed(context: Context) {
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            prefs.edit()
                .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * True while either this object's flag (after the staleness check) or the service's
     * "download_running" flag is set.
     */
    fun isRunning(context: Context): Boolean {
        return try {
            normalizeLegacyRunningState(context.applicationContext)
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            prefs.getBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false) ||
                    prefs.getBoolean("download_running", false)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Takes the later of the new success key and "last_auto_update_success". For example, 0 and
     * 1,700 give 1,700. The result is 0 when neither is stored or on error.
     */
    fun getLastRunAt(context: Context): Long {
        return try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            val newHome = prefs.getLong(KEY_LAST_AUTO_HOME_UPDATE_AT, 0L)
            val oldDb = prefs.getLong("last_auto_update_success", 0L)

            maxOf(newHome, oldDb)
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Writes exactly the same values as markFailed.
     */
    fun forceReset(context: Context) {
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                .apply()
        } catch (e: Exception) {
        }
    }

    private fun normalizeLegacyRunningState(context: Context) {
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Nothing to normalize unless the flag is set.
            if (!prefs.getBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)) return

            val startedAt = prefs.getLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
            val now = System.currentTimeMillis()

            // A start time of 0 or less counts as timed out, so a flag without a start time is
            // cleared at once. With 3 hours elapsed, 10,800,000 exceeds 7,200,000.
            val timedOut =
                startedAt <= 0L || now - startedAt > RUNNING_TIMEOUT_MS

            val serviceDownloadRunning = prefs.getBoolean("download_running", false)

            // While the service reports a running download, the flag is kept however old it is.
            if (timedOut && !serviceDownloadRunning) {
                prefs.edit()
                    .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                    .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                    .apply()
            }
        } catch (e: Exception) {
        }
    }
}
