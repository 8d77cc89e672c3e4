/*
 * Installs a process-wide handler for uncaught exceptions that records recent crashes in shared
 * preferences before passing the error on. It counts crashes that fall within 30 seconds of the
 * previous one, and flags whether the crash came before the first splash finished.
 * consumeFirstBootLoginRecovery reads that flag once on a later start and then clears it.
 */
package com.vellenix.plus

import android.app.Application
import android.content.Context
import android.os.Process
import android.util.Log
import kotlin.system.exitProcess

object AppRuntimeGuard {
    private const val PREFS = "runtime_crash_guard_v2"
    private const val KEY_CRASH_COUNT = "crash_count"
    private const val KEY_LAST_CRASH_AT = "last_crash_at"
    private const val KEY_RECOVER_FIRST_BOOT_TO_LOGIN = "recover_first_boot_to_login"
    private const val CRASH_WINDOW_MS = 30_000L
    @Volatile
    private var installed = false

    fun install(app: Application) {
        // The volatile flag stops repeat calls from chaining the handler onto itself.
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val now = System.currentTimeMillis()
                val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val last = sp.getLong(KEY_LAST_CRASH_AT, 0L)
                // A crash more than 30 s after the last one resets the count. With last at 100000,
                // now at 125000 continues the count, while now at 140000 starts over at 1.
                val oldCount = if (last > 0L && now - last <= CRASH_WINDOW_MS) sp.getInt(KEY_CRASH_COUNT, 0) else 0
                val firstBootDone = app.getSharedPreferences("home_boot_flow", Context.MODE_PRIVATE)
                    .getBoolean("first_splash_done", false)
                sp.edit()
                    .putLong(KEY_LAST_CRASH_AT, now)
                    .putInt(KEY_CRASH_COUNT, (oldCount + 1).coerceAtMost(20))
                    .putBoolean(KEY_RECOVER_FIRST_BOOT_TO_LOGIN, !firstBootDone)
                    .commit()
                Log.e("AppRuntimeGuard", "Falha não tratada em ${thread.name}: ${error.javaClass.simpleName}: ${error.message}", error)
            } catch (_: Throwable) {
            }
            if (previous != null) {
                try {
                    previous.uncaughtException(thread, error)
                    return@setDefaultUncaughtExceptionHandler
                } catch (_: Throwable) {
                }
            }
            try {
                Process.killProcess(Process.myPid())
            } catch (_: Throwable) {
            }
            // Reached only when there is no previous handler or it threw.
            exitProcess(2)
        }
    }

    fun consumeFirstBootLoginRecovery(context: Context): Boolean {
        return try {
            val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val shouldRecover = sp.getBoolean(KEY_RECOVER_FIRST_BOOT_TO_LOGIN, false)
            // The flag is cleared before the session check, so recovery happens at most once per
            // recorded crash.
            if (!shouldRecover) return false
            sp.edit().putBoolean(KEY_RECOVER_FIRST_BOOT_TO_LOGIN, false).commit()
            val hasUsableSession = runCatching {
                SessionPersistenceGuard.hasUsableSession(context.applicationContext) ||
                    SessionPersistenceGuard.repairPrefsFromUserDb(context.applicationContext)
            }.getOrDefault(false)
            // True only when there is neither a usable session nor one repaired from the user
            // database.
            !hasUsableSession
        } catch (_: Throwable) {
            false
        }
    }
}
