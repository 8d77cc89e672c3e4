/*
 * Keeps the panel login session in its own SharedPreferences: a token, an epoch counter and the
 * time of the last login. Each login or logout raises the epoch by one, so a Snapshot taken before
 * async work can be checked with isCurrent afterwards and stale results dropped. An in-memory flag
 * lets only one logout run at a time: beginLogout claims it, and markAuthenticated or
 * resetLogoutGuard releases it.
 */
package com.vellenix.plus

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object PanelSessionState {
    data class Snapshot(
        val token: String,
        val epoch: Long,
        val credentialsSignature: String
    )

    private const val PREFS = "panel_session_state"
    private const val KEY_TOKEN = "session_token"
    private const val KEY_EPOCH = "session_epoch"
    private const val KEY_AUTH_AT = "authenticated_at"
    private val logoutInProgress = AtomicBoolean(false)

    fun markAuthenticated(context: Context, token: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank token keeps the stored one, so a login without a new token still raises the
        // epoch.
        val effectiveToken = token.trim().ifBlank {
            prefs.getString(KEY_TOKEN, "").orEmpty().trim()
        }
        // commit finishes the write before returning, unlike the apply in updateToken.
        prefs.edit()
            .putString(KEY_TOKEN, effectiveToken)
            .putLong(KEY_EPOCH, prefs.getLong(KEY_EPOCH, 0L) + 1L)
            .putLong(KEY_AUTH_AT, System.currentTimeMillis())
            .commit()
        logoutInProgress.set(false)
    }

    fun updateToken(context: Context, token: String) {
        val trimmed = token.trim()
        if (trimmed.isBlank()) return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, trimmed)
            .apply()
    }

    fun snapshot(context: Context): Snapshot {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val signature = runCatching {
            MultiServerManager.credentialsSignature(appContext)
        }.getOrDefault("")
        return Snapshot(
            token = prefs.getString(KEY_TOKEN, "").orEmpty().trim(),
            epoch = prefs.getLong(KEY_EPOCH, 0L),
            credentialsSignature = signature
        )
    }

    fun isCurrent(context: Context, expected: Snapshot): Boolean {
        val current = snapshot(context)
        // Only the epoch and the token are compared; credentialsSignature plays no part. For
        // example, a snapshot taken at epoch 3 fails once a logout moves the epoch to 4, and it
        // also fails after updateToken changes the token.
        return current.epoch == expected.epoch && current.token == expected.token
    }

    fun isInLoginGrace(context: Context, durationMs: Long = 25_000L): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val startedAt = prefs.getLong(KEY_AUTH_AT, 0L)
        // The grace period applies only after a recorded login; markLoggedOut sets the time to 0,
        // which ends it at once.
        return startedAt > 0L && System.currentTimeMillis() - startedAt < durationMs
    }

    /**
     * Returns true only for the first caller, until markAuthenticated or resetLogoutGuard clears
     * the flag.
     */
    fun beginLogout(): Boolean = logoutInProgress.compareAndSet(false, true)

    fun markLoggedOut(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The token is removed and the epoch raised, so every snapshot taken before the logout now
        // fails isCurrent.
        prefs.edit()
            .remove(KEY_TOKEN)
            .putLong(KEY_EPOCH, prefs.getLong(KEY_EPOCH, 0L) + 1L)
            .putLong(KEY_AUTH_AT, 0L)
            .commit()
    }

    fun resetLogoutGuard() {
        logoutInProgress.set(false)
    }

    fun newLogoutEventId(): String = UUID.randomUUID().toString()
}
