/*
 * Tracks the panel login session in the panel_session_state preferences: the token, an epoch that
 * goes up on every login and logout, and the time of the last login. Callers take a Snapshot
 * before async work and later call isCurrent to learn whether a login, logout or token change
 * happened in between. An in-memory flag lets only one beginLogout caller win until
 * markAuthenticated or resetLogoutGuard clears it; markLoggedOut leaves the flag set.
 */
package com.vellenix.plus.mobile

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object PanelSessionState {
    private const val PREFS = "panel_session_state"
    private const val KEY_TOKEN = "session_token"
    private const val KEY_EPOCH = "session_epoch"
    private const val KEY_AUTH_AT = "authenticated_at"
    private val logoutInProgress = AtomicBoolean(false)

    data class Snapshot(
        val token: String,
        val epoch: Long,
        val credentialsSignature: String
    )

    fun markAuthenticated(context: Context, token: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank token keeps the stored one, but the epoch still goes up, so earlier snapshots
        // stop matching.
        val normalizedToken = token.trim().ifBlank { prefs.getString(KEY_TOKEN, "").orEmpty().trim() }
        prefs.edit()
            .putString(KEY_TOKEN, normalizedToken)
            .putLong(KEY_EPOCH, prefs.getLong(KEY_EPOCH, 0L) + 1L)
            .putLong(KEY_AUTH_AT, System.currentTimeMillis())
            .apply()
        logoutInProgress.set(false)
    }

    fun updateToken(context: Context, token: String) {
        val normalizedToken = token.trim()
        // The epoch is left unchanged here, so older snapshots fail isCurrent only because their
        // token no longer matches.
        if (normalizedToken.isBlank()) return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, normalizedToken)
            .apply()
    }

    fun snapshot(context: Context): Snapshot {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Snapshot(
            token = prefs.getString(KEY_TOKEN, "").orEmpty().trim(),
            epoch = prefs.getLong(KEY_EPOCH, 0L),
            credentialsSignature = credentialsSignature(appContext)
        )
    }

    fun isCurrent(context: Context, expected: Snapshot): Boolean {
        val current = snapshot(context)
        // credentialsSignature is not compared, so a change of credentials alone leaves a snapshot
        // current.
        return current.epoch == expected.epoch && current.token == expected.token
    }

    fun isInLoginGrace(context: Context, durationMs: Long = 25_000L): Boolean {
        val lastAuthAt = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_AUTH_AT, 0L)
        // An auth time of 0, as markLoggedOut writes, never counts. With the default, a login
        // 10000 ms ago is in grace and one 25000 ms ago is not.
        return lastAuthAt > 0L && System.currentTimeMillis() - lastAuthAt < durationMs
    }

    /**
     * Returns true only for the first caller since the flag was last cleared.
     */
    fun beginLogout(): Boolean = logoutInProgress.compareAndSet(false, true)

    fun markLoggedOut(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(KEY_TOKEN)
            .putLong(KEY_EPOCH, prefs.getLong(KEY_EPOCH, 0L) + 1L)
            .putLong(KEY_AUTH_AT, 0L)
            .apply()
    }

    fun resetLogoutGuard() {
        logoutInProgress.set(false)
    }

    fun newLogoutEventId(): String = UUID.randomUUID().toString()

    // SHA-256 hex of the stored credentials, each field prefixed with its UTF-8 byte length.
    private fun credentialsSignature(context: Context): String {
        // A failed UserDB read, a missing record or any blank field below gives an empty
        // signature.
        val user = try { UserDB(context).get() } catch (_: Exception) { null } ?: return ""
        val dns = user["dns"].orEmpty().trim().trimEnd('/')
        val username = user["username"].orEmpty().trim()
        val password = user["password"].orEmpty().trim()
        if (dns.isBlank() || username.isBlank() || password.isBlank()) return ""
        val normalizedDns = if (dns.startsWith("http://", true) || dns.startsWith("https://", true)) dns else "http://$dns"
        val raw = "${normalizedDns.toByteArray(Charsets.UTF_8).size}:${normalizedDns}|${username.toByteArray(Charsets.UTF_8).size}:$username|${password.toByteArray(Charsets.UTF_8).size}:$password"
        return try {
            MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        } catch (_: Exception) {
            ""
        }
    }
}
