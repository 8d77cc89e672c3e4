/*
 * Gathers app settings from three sources: the packaged app.json asset (read once and cached), a
 * native library whose string getters are checked before use, and a private SharedPreferences file
 * holding P2P node settings taken from a panel payload. Native calls are wrapped so that a missing
 * library or a failed call gives an empty string or a fallback value instead of an exception. The
 * P2P readers return stored values only after applyP2pPanelConfig has set the remote-available
 * flag. Stored and incoming values pass through the same URL and key normalizers.
 */
package com.vellenix.plus

import android.content.Context
import android.graphics.Color
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object AppConfig {
    private const val APP_FILE_NAME = "app.json"
    private const val P2P_PREFS = "panel_p2p_config_v2"
    private const val P2P_REMOTE_AVAILABLE = "remote_available"
    private const val P2P_REMOTE_URL = "p2p_node_url"
    private const val P2P_REMOTE_KEY = "p2p_node_key"
    private const val P2P_REMOTE_VERSION = "version"
    private const val P2P_REMOTE_UPDATED_AT = "updated_at"

    @Volatile private var cachedApp: JSONObject? = null

    // Reads and caches the packaged app.json; an unreadable or invalid file is cached as an empty object.
    private fun appJson(context: Context): JSONObject {
        // This is double-checked locking. Because a failed read is cached as an empty object too,
        // the asset is never read again after a failure.
        cachedApp?.let { return it }
        synchronized(this) {
            cachedApp?.let { return it }
            return try {
                val source = context.applicationContext.assets.open(APP_FILE_NAME)
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                JSONObject(source).also { cachedApp = it }
            } catch (_: Exception) {
                JSONObject().also { cachedApp = it }
            }
        }
    }

    private external fun nDeveloperLabel(): String
    private external fun nRetroThemeSeed(): String
    private external fun nPanelBridgeId(): String
    private external fun nOwnerDigest(): String

    /**
     * A load failure is swallowed, so later external calls throw UnsatisfiedLinkError, and each
     * caller catches that through runCatching.
     */
    init { runCatching { System.loadLibrary("native_retro_bridge") } }

    /**
     * This is 32-bit FNV-1a over the UTF-8 bytes: XOR each byte in, then multiply by the FNV prime
     * with Int overflow wrapping. For an empty string it returns the offset basis unchanged.
     */
    private fun developerLabelChecksum(value: String): Int {
        var hash = 0x811c9dc5.toInt()
        for (byte in value.toByteArray(Charsets.UTF_8)) {
            hash = hash xor (byte.toInt() and 0xff)
            hash *= 0x01000193
        }
        return hash
    }

    private fun fallbackDeveloperLabel(): String {
        val encoded = intArrayOf()
        return buildString(24) { for (i in 0 until 24) append((encoded[i] xor 0x5a).toChar()) }
    }

    @JvmStatic
    fun developerLabel(): String {
        val native = runCatching { nDeveloperLabel().trim() }.getOrDefault("")
        // The native value is accepted only if it is exactly 24 characters long and matches the
        // expected checksum. Otherwise the fallback is tried under the same test, and "" is
        // returned if that also fails.
        if (native.length == 24 && developerLabelChecksum(native) == 937341422) return native
        val fallback = fallbackDeveloperLabel()
        return if (fallback.length == 24 && developerLabelChecksum(fallback) == 937341422) fallback else ""
    }

    private fun fallbackRetroThemeSeed(): String {
        val encoded = intArrayOf()
        return buildString(27) { for (i in 0 until 27) append((encoded[i] xor 0x5a).toChar()) }
    }

    private fun validatedRetroThemeSeed(): String {
        val native = runCatching { nRetroThemeSeed().trim() }.getOrNull().orEmpty()
        val source = native.ifBlank { fallbackRetroThemeSeed() }
        // A native value that fails the checksum is not retried; the fallback seed is returned as
        // is, without being checked.
        return if (developerLabelChecksum(source) == 1107818383) source else fallbackRetroThemeSeed()
    }

    @JvmStatic
    fun retroThemeColors(): IntArray {
        val parsed = validatedRetroThemeSeed()
            .split(*charArrayOf())
            .mapNotNull { part -> runCatching { Color.parseColor("#${part.trim()}") }.getOrNull() }
        // Color.parseColor failures are dropped, so the size counts only valid colors. Anything
        // other than exactly four gives the fixed dark palette.
        return if (parsed.size == 4) parsed.toIntArray() else intArrayOf(
            Color.rgb(2, 7, 18),
            Color.rgb(7, 20, 42),
            Color.rgb(19, 6, 31),
            Color.rgb(2, 7, 18)
        )
    }
    @JvmStatic
    fun retroThemeFingerprint(): String = developerLabelChecksum(validatedRetroThemeSeed()).toUInt().toString(16)

    @JvmStatic
    fun developerBrandingFingerprint(): String {
        val label = developerLabel()
        // With an empty label this yields "brand:811c9dc5:0", because the checksum of no bytes is
        // the FNV offset basis.
        return "brand:${developerLabelChecksum(label).toUInt().toString(16)}:${label.length}"
    }
    @JvmStatic
    fun panelBridgeId(): String {
        val native = runCatching { nPanelBridgeId().trim() }.getOrDefault("")
        // The value must be 24 to 96 characters long and use only letters, digits, '_' or '-'. For
        // example, a 23-character id or one containing a space returns "".
        if (native.length !in 24..96 || !native.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return ""

        return native
    }

    @JvmStatic
    fun ownerCredentialDigest(): String =
        runCatching { nOwnerDigest().trim().lowercase() }.getOrDefault("")

    @JvmStatic fun appToken(context: Context): String = appJson(context).optString("app_token").trim()
    @JvmStatic fun panelApi(context: Context): String = "3"
    @JvmStatic fun footballToken(context: Context): String = AppGeneralConfig.sportsApiToken(context)
    @JvmStatic fun gamesApiVxEndpointRuntime(context: Context): String =
        "https://files.example/file/roms-01"
    @JvmStatic fun gamesApiBaseUrl(context: Context): String = gamesApiVxEndpointRuntime(context)
    @JvmStatic fun panelSeed(context: Context): String = appJson(context).optString("token_url").trim()

    @JvmStatic
    fun p2pNodeUrl(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(P2P_PREFS, Context.MODE_PRIVATE)
        // Stored values are ignored until the panel has applied a config, and the result is still
        // normalized on read.
        val remote = if (prefs.getBoolean(P2P_REMOTE_AVAILABLE, false)) prefs.getString(P2P_REMOTE_URL, "").orEmpty() else ""
        return normalizeP2pUrl(remote)
    }

    @JvmStatic
    fun p2pNodeKey(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(P2P_PREFS, Context.MODE_PRIVATE)
        val remote = if (prefs.getBoolean(P2P_REMOTE_AVAILABLE, false)) prefs.getString(P2P_REMOTE_KEY, "").orEmpty() else ""
        return normalizeP2pKey(remote)
    }

    @JvmStatic
    fun applyP2pPanelConfig(context: Context, payload: JSONObject): Boolean {
        val hasUrl = payload.has("p2p_node_url")
        val hasKey = payload.has("p2p_node_key")
        if (!hasUrl && !hasKey) return false

        val app = context.applicationContext
        val prefs = app.getSharedPreferences(P2P_PREFS, Context.MODE_PRIVATE)
        // When the flag is unset, p2pNodeUrl and p2pNodeKey normalize an empty string, so oldUrl
        // and oldKey are "".
        val oldUrl = if (prefs.getBoolean(P2P_REMOTE_AVAILABLE, false)) normalizeP2pUrl(prefs.getString(P2P_REMOTE_URL, "").orEmpty()) else p2pNodeUrl(app)
        val oldKey = if (prefs.getBoolean(P2P_REMOTE_AVAILABLE, false)) normalizeP2pKey(prefs.getString(P2P_REMOTE_KEY, "").orEmpty()) else p2pNodeKey(app)
        // A field missing from the payload keeps its old value. A field that is present but
        // invalid is stored as "".
        val nextUrl = if (hasUrl) normalizeP2pUrl(payload.optString("p2p_node_url", "")) else oldUrl
        val nextKey = if (hasKey) normalizeP2pKey(payload.optString("p2p_node_key", "")) else oldKey
        val version = payload.optLong(P2P_REMOTE_VERSION, 0L)
        val updatedAt = payload.optString(P2P_REMOTE_UPDATED_AT, payload.optString("p2p_updated_at", "")).trim()
        // apply() writes to disk in the background, but later reads through the same preferences
        // file see the new values at once.
        prefs.edit()
            .putBoolean(P2P_REMOTE_AVAILABLE, true)
            .putString(P2P_REMOTE_URL, nextUrl)
            .putString(P2P_REMOTE_KEY, nextKey)
            .putLong(P2P_REMOTE_VERSION, version)
            .putString(P2P_REMOTE_UPDATED_AT, updatedAt)
            .apply()
        // This reports only URL or key changes. For example, a payload that changes just version
        // or updated_at returns false, yet it is still saved and sets the flag.
        return oldUrl != nextUrl || oldKey != nextKey
    }

    @JvmStatic
    fun p2pConfigComesFromPanel(context: Context): Boolean = context.applicationContext
        .getSharedPreferences(P2P_PREFS, Context.MODE_PRIVATE)
        .getBoolean(P2P_REMOTE_AVAILABLE, false)

    private fun normalizeP2pUrl(value: String?): String {
        val result = value?.trim().orEmpty().trimEnd(*charArrayOf())
        val valid = Regex("^https?://[^/\\s]+$", RegexOption.IGNORE_CASE).matches(result)
        return if (valid) result else ""
    }

    private fun normalizeP2pKey(value: String?): String {
        val key = value?.trim().orEmpty()
        // The key must have at least 24 characters after trimming and no whitespace inside it;
        // otherwise it is stored and returned as "".
        return if (key.length >= 24 && key.none { it.isWhitespace() }) key else ""
    }
}
