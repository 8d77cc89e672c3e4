/*
 * Keeps app-wide settings that come from a remote "general_config" route: a TMDB key, a sports API
 * base URL and token, background image settings, and a language choice. Values live in private
 * SharedPreferences and are mirrored in volatile in-memory caches that the getters read. Each
 * getter first runs init, either with a given context or with the application instance, so callers
 * never see unloaded defaults after a context is available. syncAsync decides whether a fetch is
 * due, runs at most one network call at a time on a background thread, and feeds the JSON to
 * applyPayload. applyPayload updates caches and prefs, then reports the outcome to every queued
 * callback on the main thread.
 */
package com.vellenix.plus

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppGeneralConfig {
    /**
     * Used both as the initial cache value and as the fallback whenever a stored or received
     * sports URL fails validation or is blank.
     */
    @JvmField val DEFAULT_SPORTS_API_URL: String = SportsApiSecrets.defaultBaseUrl()
    const val DEFAULT_TMDB_API_KEY = ""

    /**
     * The versioned file name keeps these keys apart from other preference files.
     */
    private const val PREFS = "panel_general_config_v1"
    private const val KEY_TMDB = "tmdb_api_key"
    private const val KEY_SPORTS = "sports_api_url"
    private const val KEY_SPORTS_TOKEN = "sports_api_token"
    private const val KEY_OWNER_MAC = "owner_mac"
    private const val KEY_LAST_FETCH = "last_fetch_at"
    private const val KEY_LANGUAGE_REVISION = "applied_language_revision"
    private const val KEY_BACKGROUND_URL = "app_background_url"
    private const val KEY_BACKGROUND_REVISION = "app_background_revision"
    private const val KEY_BACKGROUND_MODE = "app_background_mode"
    private const val KEY_BACKGROUND_OWNER = "app_background_owner_id"

    /**
     * A fetch is due once 15 × 60 × 1000 = 900,000 ms have passed since the last successful one.
     */
    private const val FETCH_TTL_MS = 15L * 60L * 1000L

    /**
     * updated is true when any cached value or the accepted language revision differs from before;
     * languageChanged carries the result of AppLanguageManager.saveLanguage.
     */
    data class SyncResult(
        val updated: Boolean = false,
        val languageChanged: Boolean = false,
    )

    /**
     * Holds the application context once init has loaded the caches, and serves as the "already
     * loaded" marker.
     */
    @Volatile private var appContext: Context? = null

    @Volatile private var tmdbKeyCache: String = ""

    @Volatile private var sportsUrlCache: String = DEFAULT_SPORTS_API_URL

    @Volatile private var sportsTokenCache: String = ""

    @Volatile private var backgroundUrlCache: String = ""

    @Volatile private var backgroundRevisionCache: String = ""

    /**
     * "upload" is the mode used whenever none is stored, none is received or the received one is
     * blank.
     */
    @Volatile private var backgroundModeCache: String = "upload"

    /**
     * Never negative, because every write passes through coerceAtLeast(0).
     */
    @Volatile private var backgroundOwnerCache: Int = 0

    /**
     * True while a background fetch thread is running; read and changed under syncLock, together
     * with pendingCallbacks.
     */
    private val fetching = AtomicBoolean(false)
    private val syncLock = Any()
    /**
     * Callbacks from every syncAsync call made while a fetch is in flight, so a single network
     * result answers all of them.
     */
    private val pendingCallbacks = ArrayList<(SyncResult) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun init(
        context: Context,
    ) {
        // Normalizing to the application context keeps an Activity from being retained and makes
        // the identity check below stable.
        val ctx = context.applicationContext
        // Repeat calls with the same application are a cheap no-op that skips the prefs read.
        if (appContext === ctx) return
        synchronized(this) {
            // Each value is validated the same way as values from the network, so a malformed
            // stored value is read as blank or as the default.
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            tmdbKeyCache = normalizeTmdbKey(prefs.getString(KEY_TMDB, null))
            sportsUrlCache =
                normalizeSportsUrl(
                    prefs.getString(KEY_SPORTS, null),
                )
            sportsTokenCache =
                normalizeSportsToken(
                    prefs.getString(KEY_SPORTS_TOKEN, ""),
                )
            backgroundUrlCache =
                prefs.getString(KEY_BACKGROUND_URL, "")
                    .orEmpty()
                    .trim()
            backgroundRevisionCache =
                prefs.getString(KEY_BACKGROUND_REVISION, "")
                    .orEmpty()
                    .trim()
            backgroundModeCache =
                prefs.getString(KEY_BACKGROUND_MODE, "upload")
                    .orEmpty()
                    .trim()
                    .ifBlank { "upload" }
            backgroundOwnerCache = prefs.getInt(KEY_BACKGROUND_OWNER, 0).coerceAtLeast(0)
            // Set last, so appContext is non-null only after every cache has been filled.
            appContext = ctx
        }
    }

    @JvmStatic
    fun configuredTmdbApiKey(context: Context? = null): String {
        // A supplied context takes priority; without one, the application instance is tried, and
        // the cache keeps its default if that also fails.
        context?.let(::init)
        ensureInitializedFromApplication()
        return tmdbKeyCache
    }

    @JvmStatic
    fun tmdbApiKey(context: Context? = null): String = configuredTmdbApiKey(context)

    @JvmStatic
    fun premium3TmdbApiKey(context: Context? = null): String = tmdbApiKey(context)

    @JvmStatic
    fun appBackgroundUrl(context: Context? = null): String {
        context?.let(::init)
        ensureInitializedFromApplication()
        return backgroundUrlCache
    }

    @JvmStatic
    fun appBackgroundRevision(context: Context? = null): String {
        context?.let(::init)
        ensureInitializedFromApplication()
        return backgroundRevisionCache
    }

    @JvmStatic
    fun appBackgroundMode(context: Context? = null): String {
        context?.let(::init)
        ensureInitializedFromApplication()
        return backgroundModeCache
    }

    @JvmStatic
    fun sportsApiUrl(
        context: Context? = null,
    ): String {
        context?.let(::init)
        ensureInitializedFromApplication()
        // normalizeSportsUrl already returns the default for invalid input, so this guards only a
        // blank value.
        return sportsUrlCache.ifBlank { DEFAULT_SPORTS_API_URL }
    }

    @JvmStatic
    fun sportsApiToken(
        context: Context? = null,
    ): String {
        context?.let(::init)
        ensureInitializedFromApplication()
        return sportsTokenCache
    }

    /**
     * Skips the network unless forced, the device MAC differs from the one stored with the last
     * successful fetch, no fetch has ever succeeded, or the TTL has expired. Example: same MAC,
     * last fetch 600,000 ms ago → under 900,000 ms → the callback gets updated=false right away.
     */
    @JvmStatic
    fun syncAsync(
        context: Context,
        force: Boolean = false,
        callback: ((SyncResult) -> Unit)? = null,
    ) {
        init(context)
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A failed MAC lookup becomes an empty string, which counts as no change and is still sent
        // as the "mac" query value.
        val mac =
            runCatching { PanelPaymentClient.resolveMac(ctx) }
                .getOrNull()
                .orEmpty()
        val savedMac = prefs.getString(KEY_OWNER_MAC, "").orEmpty()
        val macChanged = mac.isNotBlank() && !mac.equals(savedMac, ignoreCase = true)
        val lastFetch = prefs.getLong(KEY_LAST_FETCH, 0L)
        val shouldFetch =
            force || macChanged || lastFetch <= 0L || now - lastFetch >= FETCH_TTL_MS

        if (!shouldFetch) {
            callbackOnMain(callback, SyncResult(updated = false))
            return
        }

        // Queueing and the in-flight check happen under one lock, so a caller arriving during a
        // fetch is always answered by that fetch's finally block.
        synchronized(syncLock) {
            if (callback != null) pendingCallbacks.add(callback)
            if (fetching.get()) return
            fetching.set(true)
        }

        Thread {
            var result = SyncResult()
            try {
                // The endpoint runtime is initialized lazily here; if that fails, appRoute may
                // give a blank URL and the request is skipped.
                if (VxEndpointRuntime.PANEL_BASE.isBlank()) {
                    runCatching { VxEndpointRuntime.init(ctx) }
                }
                val url =
                    VxEndpointRuntime.appRoute(
                        "general_config",
                        mapOf("mac" to mac),
                    )
                if (url.isNotBlank()) {
                    val request =
                        Request.Builder()
                            .url(url)
                            .header("Accept", "application/json")
                            .header("Accept-Language", AppLanguageManager.acceptLanguageHeader(ctx))
                            .header("Cache-Control", "no-cache, no-store")
                            .build()
                    val response =
                        buildClient(ctx).newCall(request).execute()
                    response.use {
                        if (it.isSuccessful) {
                            // Only a successful, non-empty body is parsed; any other response
                            // leaves result at its all-false default and the fetch time unchanged,
                            // so the next call will try again.
                            val body = it.body?.string().orEmpty()
                            if (body.isNotBlank()) {
                                val json = JSONObject(body)
                                // Accepts the settings either wrapped in a "data" object or at the
                                // top level.
                                val payload = json.optJSONObject("data") ?: json
                                result = applyPayload(ctx, payload)
                                // The fetch time and owner MAC are stored only after applyPayload
                                // returns, so a parse or apply error keeps the fetch due.
                                prefs.edit()
                                    .putLong(KEY_LAST_FETCH, System.currentTimeMillis())
                                    .putString(KEY_OWNER_MAC, mac)
                                    .apply()
                            }
                        }
                    }
                }
            } catch (_: Throwable) {
            } finally {
                // Clearing the flag and draining the queue under the same lock means no callback
                // can be added after the drain yet miss this result.
                val pending =
                    synchronized(syncLock) {
                        fetching.set(false)
                        val copy = pendingCallbacks.toMutableList()
                        pendingCallbacks.clear()
                        copy
                    }
                // Every drained callback gets the same result, even when an exception left it at
                // SyncResult().
                pending.forEach { callback -> callbackOnMain(callback, result) }
            }
        }.start()
    }

    /**
     * Merges one config payload into caches and prefs: absent fields mostly keep their old values,
     * and every value is normalized the same way init reads it.
     */
    @JvmStatic
    fun applyPayload(
        context: Context,
        payload: JSONObject,
    ): SyncResult {
        init(context)
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val oldTmdb = tmdbKeyCache
        val oldSports = sportsUrlCache
        val oldSportsToken = sportsTokenCache
        val oldBackgroundUrl = backgroundUrlCache
        val oldBackgroundRevision = backgroundRevisionCache
        val oldBackgroundMode = backgroundModeCache
        val oldBackgroundOwner = backgroundOwnerCache
        // "owner_id" takes priority over "revendedor_id"; a non-numeric value falls back to the
        // current owner. Example: old owner 3, payload owner_id 5 with no "app_background_url" →
        // URL and revision become "" and mode becomes "upload".
        val requestedOwner =
            when {
                payload.has("owner_id") ->
                    payload.optInt("owner_id", oldBackgroundOwner)
                payload.has("revendedor_id") ->
                    payload.optInt("revendedor_id", oldBackgroundOwner)
                else -> oldBackgroundOwner
            }.coerceAtLeast(0)
        // A different owner does not inherit the previous owner's background settings.
        val ownerChanged = requestedOwner != oldBackgroundOwner

        // An invalid or blank key in the payload keeps the previous key instead of clearing it.
        val tmdb =
            normalizeTmdbKey(
                payload.optString("tmdb_api_key", oldTmdb),
            ).ifBlank { oldTmdb }
        // A missing or invalid "sports_api_url" resets to the default URL; it does not keep the
        // old value.
        val sports =
            normalizeSportsUrl(
                payload.optString("sports_api_url", ""),
            )
                .ifBlank { DEFAULT_SPORTS_API_URL }
        // An explicitly present token, even an empty one, replaces the old token; only a missing
        // key keeps it.
        val sportsToken =
            if (payload.has("sports_api_token")) {
                normalizeSportsToken(payload.optString("sports_api_token", ""))
            } else {
                oldSportsToken
            }
        val backgroundUrl =
            payload.optString("app_background_url", if (ownerChanged) "" else oldBackgroundUrl)
                .trim()
        val backgroundRevision =
            payload.optString("app_background_revision", if (ownerChanged) "" else oldBackgroundRevision)
                .trim()
        val backgroundMode =
            payload.optString("app_background_mode", if (ownerChanged) "upload" else oldBackgroundMode)
                .trim()
                .ifBlank { "upload" }

        tmdbKeyCache = tmdb
        sportsUrlCache = sports
        sportsTokenCache = sportsToken
        backgroundUrlCache = backgroundUrl
        backgroundRevisionCache = backgroundRevision
        backgroundModeCache = backgroundMode
        backgroundOwnerCache = requestedOwner

        // The language is applied only when it is supported and comes with a new, non-blank
        // revision, so resending the same revision does not re-apply it.
        val previousLanguageRevision =
            prefs.getString(KEY_LANGUAGE_REVISION, "")
                .orEmpty()
        val language = payload.optString("app_language", "").trim()
        val languageRevision = payload.optString("language_revision", "").trim()
        val languageChanged =
            if (
                isSupportedLanguage(language) &&
                languageRevision.isNotBlank() &&
                languageRevision != previousLanguageRevision
            ) {
                AppLanguageManager.saveLanguage(ctx, language)
            } else {
                false
            }

        // The revision is saved whenever it is non-blank and the language is supported, even if it
        // matches the stored one, which then simply writes the same value again.
        prefs.edit()
            .putString(KEY_TMDB, tmdb)
            .putString(KEY_SPORTS, sports)
            .putString(KEY_SPORTS_TOKEN, sportsToken)
            .putString(KEY_BACKGROUND_URL, backgroundUrl)
            .putString(KEY_BACKGROUND_REVISION, backgroundRevision)
            .putString(KEY_BACKGROUND_MODE, backgroundMode)
            .putInt(KEY_BACKGROUND_OWNER, requestedOwner)
            .apply {
                if (languageRevision.isNotBlank() && isSupportedLanguage(language)) {
                    putString(KEY_LANGUAGE_REVISION, languageRevision)
                }
            }
            .apply()

        // Errors from the background manager are swallowed, so the settings saved above stay in
        // place.
        runCatching {
            AppBackgroundManager.applyRemoteConfig(
                ctx,
                backgroundUrl,
                backgroundRevision,
                backgroundMode,
                requestedOwner,
            )
        }

        // The language term repeats the same condition used for languageChanged, so updated can be
        // true even when saveLanguage returned false.
        val updated =
            oldTmdb != tmdb ||
                oldSports != sports ||
                oldSportsToken != sportsToken ||
                oldBackgroundOwner != requestedOwner ||
                oldBackgroundUrl != backgroundUrl ||
                oldBackgroundRevision != backgroundRevision ||
                oldBackgroundMode != backgroundMode ||
                (
                    languageRevision.isNotBlank() &&
                        isSupportedLanguage(language) &&
                        languageRevision != previousLanguageRevision
                )
        return SyncResult(
            updated = updated,
            languageChanged = languageChanged,
        )
    }

    /**
     * Fallback for callers without a context: the application singleton is used, and any failure
     * leaves the defaults in place.
     */
    private fun ensureInitializedFromApplication() {
        if (appContext != null) return
        runCatching { init(TheFullTvApp.getInstance().applicationContext) }
    }

    /**
     * Accepts exactly 32 hexadecimal characters after trimming; a 31-character value, or one with
     * a non-hex letter, becomes "".
     */
    private fun normalizeTmdbKey(value: String?): String {
        val key = value.orEmpty().trim()
        return if (Regex("^[A-Fa-f0-9]{32}$").matches(key)) key else ""
    }

    private fun normalizeSportsUrl(value: String?): String {
        val raw = value.orEmpty().trim().trimEnd('/')
        return if (Regex("^https?://[^\\s]+$", RegexOption.IGNORE_CASE).matches(raw)) {
            raw
        } else {
            DEFAULT_SPORTS_API_URL
        }
    }

    /**
     * Rejects tokens longer than 512 characters or containing control characters or whitespace;
     * "abc def" becomes "".
     */
    private fun normalizeSportsToken(value: String?): String {
        val token = value.orEmpty().trim()
        return token.takeIf { it.length <= 512 && it.all { char -> char >= ' ' && !char.isWhitespace() } }.orEmpty()
    }

    /**
     * Matching ignores case and surrounding spaces, so " PT-BR " counts as supported.
     */
    private fun isSupportedLanguage(value: String): Boolean =
        when (value.trim().lowercase()) {
            "en", "english", "en_us", "en-us" -> true
            "es", "spanish", "español", "espanol", "es_es", "es-es" -> true
            "pt", "portuguese", "português", "portugues", "pt_br", "pt-br" -> true
            else -> false
        }

    /**
     * Uses the shared builder with short timeouts; if that builder throws, a plain client with the
     * same connect and read timeouts is used.
     */
    private fun buildClient(context: Context): OkHttpClient =
        runCatching {
            AppHttpClientFactory.newBuilder(context)
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(4, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }.getOrNull()
            ?: OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .build()

    /**
     * Posting through the main-looper handler delivers every result on the UI thread, including
     * the immediate "no fetch needed" case.
     */
    private fun callbackOnMain(
        callback: ((SyncResult) -> Unit)?,
        result: SyncResult,
    ) {
        if (callback == null) return
        mainHandler.post { callback(result) }
    }
}
