/*
 * Runs a one-off maintenance pass that lowers its own thread's priority and may sleep first, so it
 * belongs on a background thread. In order, it refreshes the panel config, schedules and triggers
 * database updates, schedules the football card cache, cleans the premium cache, then revalidates
 * saved credentials. Each step has its own try block, so one failure never stops the later steps.
 */
package com.vellenix.plus

import android.content.Context
import android.os.Process

class MaintenanceBootTask(
    private val delayMs: Long,
    private val appCtx: Context
) : () -> Unit {
    override fun invoke() {
            // The priority change applies to the calling thread, and any failure to set it is
            // ignored.
            try { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) } catch (_: Exception) { }
            if (delayMs > 0L) {
                // An interrupted sleep ends the whole task, so every later step is skipped.
                try { Thread.sleep(delayMs) } catch (_: Exception) { return }
            }
            try { P2PPanelConfigManager.ensureFresh(appCtx, false) } catch (_: Exception) { }
            try { DbAutoUpdateScheduler.ensureScheduled(appCtx) } catch (_: Exception) { }
            try { DbAutoUpdateScheduler.triggerIfDue(appCtx) } catch (_: Exception) { }
            try { FootballCardsCacheScheduler.ensureScheduled(appCtx) } catch (_: Exception) { }
            try { PremiumCacheCleaner.runAuto(appCtx) } catch (_: Exception) { }
            // Revalidate saved credentials when never validated or last validated over 12 hours ago
            try {
                val savedAuth = AuthSessionManager.getSavedCredentials(appCtx)
                val lastValidatedAt = AuthSessionManager.getLastValidatedAt(appCtx)
                // For example, a validation 13 hours ago gives an age of 46,800,000 ms, past the
                // 43,200,000 ms interval, so validation runs again.
                val ageMs = System.currentTimeMillis() - lastValidatedAt
                val refreshIntervalMs = 12L * 60L * 60L * 1000L
                if (savedAuth.isComplete() && (lastValidatedAt <= 0L || ageMs >= refreshIntervalMs)) {
                    val result = AuthSessionManager.validateWithPlayerApi(
                        appCtx,
                        savedAuth.dns,
                        savedAuth.username,
                        savedAuth.password
                    )
                    // A failed validation leaves the stored session unchanged.
                    if (result.isAuthenticated) {
                        AuthSessionManager.saveSession(
                            appCtx,
                            savedAuth.dns,
                            savedAuth.username,
                            savedAuth.password,
                            dnsListJson = savedAuth.dnsListJson,
                            nome = savedAuth.nome,
                            whatsapp = savedAuth.whatsapp,
                            vencimento = result.expirationText.ifBlank { savedAuth.vencimento }
                        )
                    }
                }
            } catch (_: Exception) { }
        }
}
