/*
 * Decides whether the locally cached catalog can be reused for a login instead of being fetched
 * again. canReuse requires a cache timestamp in the "iptv" preferences that is under six hours
 * old, at least one row in the live, movies or series tables, and a matching stored fingerprint.
 * When no fingerprint was saved, matching saved credentials are accepted instead, but only if the
 * caller allows it. namespace turns the fingerprint into a name for a cache directory.
 */
package com.vellenix.plus.mobile

import android.content.Context
import java.security.MessageDigest
import java.util.Locale

object CatalogCachePolicy {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val REUSE_WINDOW_MS = 6L * 60L * 60L * 1000L

    fun normalizeHost(value: String): String = value.trim().trimEnd('/').lowercase(Locale.US)

    fun fingerprint(host: String, user: String, pass: String): String {
        val value = "${normalizeHost(host)}|${user.trim()}|${pass.trim()}"
        return runCatching {
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.getOrElse { value.hashCode().toUInt().toString(16) }
    }

    /**
     * "srv_" plus 24 hex chars is 28 characters, within the 1 to 80 letters, digits, underscores
     * and hyphens that CatalogJsonStore accepts.
     */
    fun namespace(host: String, user: String, pass: String): String =
        "srv_" + fingerprint(host, user, pass).take(24)

    fun hasUsableDatabase(context: Context): Boolean = runCatching {
        val db = IPTVDb(context.applicationContext).readableDatabase
        // A missing table or failed query counts as empty; any other failure makes the whole
        // result false.
        fun count(table: String): Long = try {
            db.rawQuery("SELECT 1 FROM $table LIMIT 1", null).use { cursor ->
                if (cursor.moveToFirst()) 1L else 0L
            }
        } catch (_: Throwable) { 0L }
        count("live") > 0L || count("movies") > 0L || count("series") > 0L
    }.getOrDefault(false)

    fun canReuse(
        context: Context,
        host: String,
        user: String,
        pass: String,
        allowLegacySameCredentials: Boolean = false
    ): Boolean {
        val prefs = context.mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
        val lastUpdate = prefs.getLong("last_cache_update", 0L)
        if (lastUpdate <= 0L || System.currentTimeMillis() - lastUpdate > REUSE_WINDOW_MS) return false
        if (!hasUsableDatabase(context)) return false

        val requestFingerprint = fingerprint(host, user, pass)
        val storedFingerprint = prefs.getString("catalog_fingerprint", "").orEmpty()
        // A stored fingerprint alone decides the result.
        if (storedFingerprint.isNotBlank()) return storedFingerprint == requestFingerprint

        // No stored fingerprint: when allowed, fall back to comparing the saved credentials.
        if (!allowLegacySameCredentials) return false

        val oldHost = prefs.getString("host", "").orEmpty()
        val oldUser = prefs.getString("user", "").orEmpty()
        val oldPass = prefs.getString("pass", "").orEmpty()
        return normalizeHost(oldHost) == normalizeHost(host) &&
            oldUser.trim() == user.trim() &&
            oldPass.trim() == pass.trim()
    }
}
