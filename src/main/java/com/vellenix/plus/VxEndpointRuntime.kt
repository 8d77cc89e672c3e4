/*
 * Builds every server URL the app uses from a panel base that init resolves once. It tries a
 * manual seed from AppConfig first, then a seed from the native library, then an embedded table.
 * Api and appRoute turn a file or route name into a "route" query parameter on PANEL_BASE and add
 * a signed token, protocol, timestamp and nonce, leaving only the webhook file unsigned. Assets
 * adds a cache-buster that is kept in preferences and changes in six-hour steps. A server clock
 * offset learned from HTTP Date headers feeds the signature timestamps, and until init runs BASE
 * and PANEL_BASE are blank, so join yields relative paths.
 */
package com.vellenix.plus

import android.content.Context
import android.util.Base64
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

object VxEndpointRuntime {

    private const val DEFAULT_TOKEN_URL = ""
    private const val BASE_URL_MASK = 0x49

    private const val PREF_ASSET_BUSTER = "base_url_assets"
    private const val KEY_ASSET_BUSTER = "asset_cache_buster"
    private const val KEY_ASSET_BUSTER_AT = "asset_cache_buster_at"
    /**
     * Six hours in milliseconds (21,600,000), the step size for asset cache-buster values.
     */
    private const val ASSET_BUSTER_INTERVAL_MS = 6L * 60L * 60L * 1000L
    private const val PREF_PANEL_CLOCK = "panel_clock_sync_v1"
    private const val KEY_PANEL_CLOCK_OFFSET_SEC = "offset_sec"
    /**
     * Forty-five days in seconds (3,888,000); every stored or learned clock offset is clamped to
     * plus or minus this.
     */
    private const val MAX_PANEL_CLOCK_OFFSET_SEC = 45L * 24L * 60L * 60L
    private const val REQUIRE_SIGNATURE = true
    private const val APP_TOKEN_HEADER = "X-TF-Bridge"
    private const val APP_PROTOCOL = "3"
    private const val SIGN_SALT = "SIGN_SALT_PLACEHOLDER"

    /**
     * Read outside the lock and again inside it by init; volatile so other threads see the true
     * value written at the end of the synchronized block.
     */
    @Volatile private var initialized = false
    /**
     * Seconds added to the device clock to approximate server time; set by init from preferences
     * and by updatePanelClockFromHttpDate.
     */
    @Volatile private var panelClockOffsetSec: Long = 0L
    /**
     * Blank until init runs, so APP_TOKEN falls back to the native token before then.
     */
    @Volatile private var appTokenOverride: String = ""
    @Volatile private var panelSeedOverride: String = ""

    /**
     * Wraps the JNI calls. nativeAvailable is decided once, when this object is first used, by
     * trying to load the library. Any Throwable from a later native call turns it off for the rest
     * of the process, so each wrapper then returns its Kotlin fallback.
     */
    private object NativeConfig {
        @Volatile
        private var nativeAvailable = runCatching {
            System.loadLibrary("native_retro_bridge")
        }.isSuccess

        external fun nAppToken(): String
        external fun nPanelSeed(): String
        external fun nSegment(id: Int): String
        external fun nRevealSeed(seed: String): String
        external fun nConfigFileName(): String
        external fun nFile(id: Int): String

        private fun nativeString(fallback: String, block: () -> String): String {
            if (!nativeAvailable) return fallback
            return try {
                block().trim().ifBlank { fallback }
            } catch (e: Throwable) {
                nativeAvailable = false
                fallback
            }
        }

        // Base64 (padrão ou URL-safe sem padding) seguido de XOR 0x5A em cada byte.
        private fun revealSeedInKotlin(seed: String): String {
            if (seed.isBlank()) return ""
            // Standard Base64 is tried first and URL-safe without padding only if that throws; a
            // failure in either decode, or in the UTF-8 step, yields "".
            return runCatching {
                val decoded = try {
                    Base64.decode(seed, Base64.DEFAULT)
                } catch (e: Throwable) {
                    Base64.decode(seed, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                }
                val out = ByteArray(decoded.size)
                for (i in decoded.indices) {
                    out[i] = (decoded[i].toInt() xor 0x5A).toByte()
                }
                String(out, Charsets.UTF_8).trim()
            }.getOrDefault("")
        }

        /**
         * Unlike segment and file, no Kotlin fallback exists here: a missing library, a failing
         * call or a blank reply all give "".
         */
        fun appToken(): String {
            var result = ""
            if (nativeAvailable) {
                try {
                    result = nAppToken().trim().ifBlank { "" }
                } catch (e: Throwable) {
                    nativeAvailable = false
                }
            }
            return result
        }

        fun panelSeed(): String {
            var result = ""
            if (nativeAvailable) {
                try {
                    result = nPanelSeed().trim().ifBlank { "" }
                } catch (e: Throwable) {
                    nativeAvailable = false
                }
            }
            return result
        }

        /**
         * The Kotlin decode runs first so its result can stand in when the native reply is blank
         * or the call throws; a non-blank native reply always wins.
         */
        fun revealSeed(seed: String): String {
            var result = revealSeedInKotlin(seed)
            if (nativeAvailable) {
                try {
                    val kotlinResult = result
                    result = nRevealSeed(seed).trim().ifBlank { kotlinResult }
                } catch (e: Throwable) {
                    nativeAvailable = false
                }
            }
            return result
        }

        /**
         * Only ids 0 and 1 have built-in names; any other id is blank unless the native library
         * supplies one.
         */
        fun segment(id: Int): String {
            var result = when (id) {
                0 -> "wave"
                1 -> "api"
                else -> ""
            }
            if (nativeAvailable) {
                try {
                    val fallback = result
                    result = nSegment(id).trim().ifBlank { fallback }
                } catch (e: Throwable) {
                    nativeAvailable = false
                }
            }
            return result
        }

        /**
         * A non-blank native name for the id replaces the caller's fallback; otherwise the
         * fallback is returned unchanged.
         */
        fun file(id: Int, fallback: String): String {
            var result = fallback
            if (nativeAvailable) {
                try {
                    result = nFile(id).trim().ifBlank { fallback }
                } catch (e: Throwable) {
                    nativeAvailable = false
                }
            }
            return result
        }
    }

    /**
     * Code points decoded by the final step of revealPanelBase, read from the last element
     * backwards.
     */
    private val BASE_URL_DATA = intArrayOf()

    /**
     * Resolved panel base; written only by init.
     */
    var BASE: String = ""
        private set

    /**
     * BASE with each occurrence of "build" replaced by the wave segment; the root of every
     * endpoint and asset URL.
     */
    var PANEL_BASE: String = ""
        private set

    /**
     * Evaluated on each access, so a token set by init takes effect for all later signatures.
     */
    private val APP_TOKEN: String
        get() = appTokenOverride.ifBlank { NativeConfig.appToken() }

    private val waveSegment: String
        get() = NativeConfig.segment(0)

    private val apiSegment: String
        get() = NativeConfig.segment(1)

    /**
     * Recomputed on every read from RetroEndpointGuard; an exception there gives "".
     */
    @JvmStatic
    val NETPLAY_SERVER_BASE: String
        get() = normalizeBase(revealNetplayBase()).ifBlank { "" }

    /**
     * Double-checked locking makes only the first call do work, and contexts passed later are
     * ignored. The overrides are set before revealPanelBase because it reads panelSeedOverride.
     * The saved offset is restored before anything can be signed, and a preferences read failure
     * falls back to an offset of 0.
     */
    @JvmStatic
    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val app = context.applicationContext
            // A non-blank AppConfig token wins; otherwise the native token is stored, which may
            // itself be blank.
            appTokenOverride = AppConfig.appToken(app).ifBlank { NativeConfig.appToken() }
            panelSeedOverride = AppConfig.panelSeed(app)
            val savedOffset = runCatching {
                app.getSharedPreferences(PREF_PANEL_CLOCK, Context.MODE_PRIVATE)
                    .getLong(KEY_PANEL_CLOCK_OFFSET_SEC, 0L)
                    .coerceIn(-MAX_PANEL_CLOCK_OFFSET_SEC, MAX_PANEL_CLOCK_OFFSET_SEC)
            }.getOrDefault(0L)
            panelClockOffsetSec = savedOffset
            BASE = normalizeBase(revealPanelBase())
            // With the default segment, a base such as "h/build/x" becomes "h/wave/x"; a base
            // without "build" passes through unchanged.
            PANEL_BASE = normalizeBase(BASE.replace("build", waveSegment))
            Assets.refreshSessionCacheBuster(app)
            initialized = true
        }
    }

    /**
     * Comes from AppConfig alone and does not depend on PANEL_BASE or on init.
     */
    @JvmStatic
    fun gamesApiBaseUrl(context: Context): String =
        AppConfig.gamesApiVxEndpointRuntime(context)

    /**
     * Example: device time 1,000 s with an offset of -30 gives 970. Before init the offset is 0,
     * so this is plain device time.
     */
    @JvmStatic
    fun currentPanelEpochSeconds(): Long =
        (System.currentTimeMillis() / 1000L) + panelClockOffsetSec

    /**
     * Returns true only when the in-memory offset changed. Example: server 1,000,100 s against
     * device 1,000,000 s gives offset 100; if the current offset is 99 the difference of 1 is
     * within the 2 s tolerance, so nothing is written and false is returned. A failed preferences
     * write is swallowed, yet the new offset stays in memory and true is still returned.
     */
    @JvmStatic
    fun updatePanelClockFromHttpDate(context: Context, httpDate: String?): Boolean {
        val raw = httpDate?.trim().orEmpty()
        if (raw.isBlank()) return false

        val parsed = parseHttpDate(raw) ?: return false
        val nowSec = System.currentTimeMillis() / 1000L
        val newOffset = ((parsed / 1000L) - nowSec)
            .coerceIn(-MAX_PANEL_CLOCK_OFFSET_SEC, MAX_PANEL_CLOCK_OFFSET_SEC)
        if (abs(newOffset - panelClockOffsetSec) <= 2L) return false

        panelClockOffsetSec = newOffset
        runCatching {
            context.applicationContext
                .getSharedPreferences(PREF_PANEL_CLOCK, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_PANEL_CLOCK_OFFSET_SEC, newOffset)
                .apply()
        }
        return true
    }

    /**
     * Patterns are tried in order, each strict, in GMT and with US month names. The first one that
     * yields a positive time returns at once from inside runCatching. A parse exception only moves
     * on to the next pattern, and null means none matched.
     */
    private fun parseHttpDate(value: String): Long? {
        val patterns = arrayOf(
            "",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy"
        )
        for (pattern in patterns) {
            runCatching {
                val df = SimpleDateFormat(pattern, Locale.US)
                df.isLenient = false
                df.timeZone = TimeZone.getTimeZone("GMT")
                val parsed = df.parse(value)?.time
                if (parsed != null && parsed > 0L) return parsed
            }
        }
        return null
    }

    /**
     * Each name getter asks NativeConfig on every read, so a native name overrides the built-in
     * one. The last five entries are either fixed or aliases of CHECK_UPDATE_FILE and
     * GET_MAC_MESSAGE_FILE. The URL getters below rebuild through endpoint on each read, so every
     * read of a signed URL carries a new timestamp and nonce.
     */
    object Api {
        val AUTH_FILE: String get() = NativeConfig.file(0, "")
        val TESTE_FILE: String get() = NativeConfig.file(1, "teste.php")
        val DEVICE_CHECK_FILE: String get() = NativeConfig.file(2, "device_check.php")
        val CHECK_UPDATE_FILE: String get() = NativeConfig.file(3, "check_update.php")
        val GET_THEME_FILE: String get() = NativeConfig.file(4, "get_theme.php")
        val GET_USUARIO_FILE: String get() = NativeConfig.file(5, "get_usuario.php")
        val HOME_WEB_FILE: String get() = NativeConfig.file(6, "home_web.php")
        val REMOTE_CMD_FILE: String get() = NativeConfig.file(7, "remote_cmd.php")
        val HEARTBEAT_FILE: String get() = NativeConfig.file(8, "heartbeat.php")
        val PLANOS_FILE: String get() = NativeConfig.file(9, "planos.php")
        val GERAR_PIX_FILE: String get() = NativeConfig.file(10, "thefulltv_gerar_pix.php")
        val WEBHOOK_FILE: String get() = NativeConfig.file(11, "thefulltv_webhook.php")
        val UPDATE_PROFILE_FILE: String get() = NativeConfig.file(12, "update_profile.php")
        val TOP10_FILE: String get() = NativeConfig.file(13, "")
        val GET_DNS_FILE: String get() = NativeConfig.file(14, "get_dns.php")
        val GET_PURCHASE_KEY_FILE: String get() = NativeConfig.file(15, "get_purchase_key.php")
        val GET_MAC_MESSAGE_FILE: String get() = NativeConfig.file(17, "get_mac_message.php")
        val ACK_MAC_MESSAGE_FILE: String get() = NativeConfig.file(18, "ack_mac_message.php")
        val ACCESS_RULES_FILE: String get() = NativeConfig.file(19, "get_access_rules.php")
        val PROGRESS_SYNC_FILE: String get() = NativeConfig.file(20, "progress_sync.php")
        val REALTIME_CHECK_FILE: String get() = NativeConfig.file(21, "realtime_check.php")
        val MAC_STATUS_FILE: String get() = NativeConfig.file(22, "mac_status.php")
        val VENCIMENTO_CONFIG_FILE: String get() = "vencimento_config.php"
        val EMULADORES_CONFIG_FILE: String get() = "emuladores_config.php"
        val RESELLER_CODE_FILE: String get() = "reseller_code.php"
        val APP_UPDATE_FILE: String get() = CHECK_UPDATE_FILE
        val GLOBAL_MESSAGE_FILE: String get() = GET_MAC_MESSAGE_FILE

        /**
         * Drops everything from the first '?' and keeps the last path segment, so
         * "a/b/get_dns.php?x=1" gives "get_dns.php"; null or blank input gives "".
         */
        @JvmStatic fun fileNameFromUrl(url: String?): String {
            val clean = url?.trim().orEmpty()
            if (clean.isBlank()) return ""
            return clean.substringBefore('?').substringAfterLast('/').trim()
        }

        @JvmStatic fun pathForSign(fileName: String): String = "/${sanitizePhp(fileName)}"

        /**
         * Compares against the current WEBHOOK_FILE, which may be a native name, ignoring case;
         * every other file is signed.
         */
        @JvmStatic fun shouldSign(fileName: String): Boolean {
            val safe = sanitizePhp(fileName)
            return !safe.equals(WEBHOOK_FILE, ignoreCase = true)
        }

        @JvmStatic val AUTH: String get() = endpoint(AUTH_FILE)
        @JvmStatic val TESTE: String get() = endpoint(TESTE_FILE)
        @JvmStatic val DEVICE_CHECK: String get() = endpoint(DEVICE_CHECK_FILE)
        @JvmStatic val CHECK_UPDATE: String get() = endpoint(CHECK_UPDATE_FILE)
        @JvmStatic val GET_THEME: String get() = endpoint(GET_THEME_FILE)
        @JvmStatic val GET_USUARIO: String get() = endpoint(GET_USUARIO_FILE)
        @JvmStatic val HOME_WEB: String get() = endpoint(HOME_WEB_FILE)
        @JvmStatic val REMOTE_CMD: String get() = endpoint(REMOTE_CMD_FILE)
        @JvmStatic val HEARTBEAT: String get() = endpoint(HEARTBEAT_FILE)
        @JvmStatic val PLANOS: String get() = endpoint(PLANOS_FILE)
        @JvmStatic val GERAR_PIX: String get() = endpoint(GERAR_PIX_FILE)
        @JvmStatic val WEBHOOK: String get() = endpoint(WEBHOOK_FILE)
        @JvmStatic val UPDATE_PROFILE: String get() = endpoint(UPDATE_PROFILE_FILE)
        @JvmStatic val TOP10: String get() = endpoint(TOP10_FILE)
        @JvmStatic val GET_DNS: String get() = endpoint(GET_DNS_FILE)
        @JvmStatic val GET_PURCHASE_KEY: String get() = endpoint(GET_PURCHASE_KEY_FILE)
        @JvmStatic val GET_MAC_MESSAGE: String get() = endpoint(GET_MAC_MESSAGE_FILE)
        @JvmStatic val ACK_MAC_MESSAGE: String get() = endpoint(ACK_MAC_MESSAGE_FILE)
        @JvmStatic val ACCESS_RULES: String get() = endpoint(ACCESS_RULES_FILE)
        @JvmStatic val PROGRESS_SYNC: String get() = endpoint(PROGRESS_SYNC_FILE)
        @JvmStatic val REALTIME_CHECK: String get() = endpoint(REALTIME_CHECK_FILE)
        @JvmStatic val MAC_STATUS: String get() = endpoint(MAC_STATUS_FILE)
        @JvmStatic val VENCIMENTO_CONFIG: String get() = endpoint(VENCIMENTO_CONFIG_FILE)
        @JvmStatic val EMULADORES_CONFIG: String get() = endpoint(EMULADORES_CONFIG_FILE)
        @JvmStatic val RESELLER_CODE: String get() = endpoint(RESELLER_CODE_FILE)
        @JvmStatic val APP_UPDATE: String get() = endpoint(APP_UPDATE_FILE)
        @JvmStatic val GLOBAL_MESSAGE: String get() = endpoint(GLOBAL_MESSAGE_FILE)
        /**
         * Goes through appRoute, so it is always signed whatever shouldSign would say.
         */
        @JvmStatic val USERS_PANEL_API: String get() = appRoute("users")
    }

    object Assets {
        @Volatile
        private var sessionTs: Long = 0L

        /**
         * Floors to a six-hour boundary: 25,000,000 ms gives 21,600,000.
         */
        private fun bucketFor(now: Long): Long =
            (now / ASSET_BUSTER_INTERVAL_MS) * ASSET_BUSTER_INTERVAL_MS

        /**
         * With no context it keeps an existing value or takes the current bucket. With a context
         * it reuses the saved value when it was stamped less than six hours ago, otherwise it
         * starts a new bucket. The stamp is rewritten to now on every call, so calls less than six
         * hours apart keep the same value.
         */
        @JvmStatic fun refreshSessionCacheBuster(context: Context? = null) {
            val now = System.currentTimeMillis()
            val app = context?.applicationContext ?: run {
                sessionTs = if (sessionTs > 0L) sessionTs else bucketFor(now)
                return
            }

            try {
                val prefs = app.getSharedPreferences(PREF_ASSET_BUSTER, Context.MODE_PRIVATE)
                val saved = prefs.getLong(KEY_ASSET_BUSTER, 0L)
                val at = prefs.getLong(KEY_ASSET_BUSTER_AT, 0L)
                // Example: saved 21,600,000 stamped at 30,000,000 and now 40,000,000 gives a gap
                // of 10,000,000, below 21,600,000, so the saved value is kept.
                val next = if (saved > 0L && at > 0L && now - at < ASSET_BUSTER_INTERVAL_MS) saved else bucketFor(now)
                sessionTs = next
                prefs.edit()
                    .putLong(KEY_ASSET_BUSTER, next)
                    .putLong(KEY_ASSET_BUSTER_AT, now)
                    .apply()
            } catch (e: Exception) {
                // A preferences failure leaves only the in-memory value, or the current bucket if
                // none was set.
                sessionTs = if (sessionTs > 0L) sessionTs else bucketFor(now)
            }
        }

        @JvmStatic fun image(name: String, bustCache: Boolean = true): String {
            // Uses the literal "api" segment, not the native apiSegment used by endpoint.
            val url = join(PANEL_BASE, "api", "img", sanitizePathSegment(name))
            val ts = if (sessionTs > 0L) sessionTs else bucketFor(System.currentTimeMillis())
            return if (bustCache) appendCacheBuster(url, ts) else url
        }

        @JvmStatic fun panelImagePage(fileName: String, bustCache: Boolean = true): String {
            // app_image=1 is added only if the page name does not already carry that parameter.
            val url = appendQueryParam(join(PANEL_BASE, sanitizePhp(fileName)), "app_image", "1")
            val ts = if (sessionTs > 0L) sessionTs else bucketFor(System.currentTimeMillis())
            return if (bustCache) appendCacheBuster(url, ts) else url
        }

        /**
         * Each getter rebuilds its URL, picking up the current cache-buster value.
         */
        @JvmStatic val FUNDO: String get() = panelImagePage("fundo.php")
        @JvmStatic val FUNDOSPORT: String get() = image("")
        @JvmStatic val FUNDO2: String get() = image("fundo2.jpg")
        @JvmStatic val LOGO: String get() = panelImagePage("")
        @JvmStatic val QR_CODE: String get() = image("qrcode.png")
    }

    @JvmStatic fun getAppToken(): String = APP_TOKEN

    @JvmStatic fun appProtocol(): String = APP_PROTOCOL

    @JvmStatic fun appTokenHeaderName(): String = APP_TOKEN_HEADER

    @JvmStatic fun requireSignature(): Boolean = REQUIRE_SIGNATURE

    /**
     * Carries the values that appendSecurityParams puts on a URL, so a caller can also read them
     * directly.
     */
    data class RequestSignature(
        val token: String,
        val protocol: String,
        val timestamp: String,
        val nonce: String,
        val signature: String
    )

    // O payload fecha a assinatura em cima da rota:
    // signature = HMAC_SHA256(app_token + ":" + SIGN_SALT, route|app_ts|app_nonce|APP_PROTOCOL)
    @JvmStatic fun requestSignature(route: String): RequestSignature {
        /**
         * A blank route becomes "home_web", and that is the value signed.
         */
        val cleanRoute = sanitizeRoute(route)
        val token = APP_TOKEN
        val timestamp = currentPanelEpochSeconds().toString()
        /**
         * Hex of the monotonic clock plus the first three route characters, with any minus sign
         * removed; for example 255 and "home_web" give "ffhom".
         */
        val nonce = (System.nanoTime().toString(16) + cleanRoute.take(3)).replace("-", "")
        val payload = "$cleanRoute|$timestamp|$nonce|$APP_PROTOCOL"
        /**
         * The key is the token and salt joined by ':'; with a blank token the key still contains
         * the salt.
         */
        val signature = hmacSha256("$token:$SIGN_SALT", payload)
        return RequestSignature(
            token = token,
            protocol = APP_PROTOCOL,
            timestamp = timestamp,
            nonce = nonce,
            signature = signature
        )
    }

    /**
     * appendQueryParam skips names already on the URL, so a value the caller already placed under
     * one of these names is kept and the signed value is dropped.
     */
    private fun appendSecurityParams(
        urlIn: String,
        route: String
    ): String {
        val signed = requestSignature(route)
        var url = urlIn
        url = appendQueryParam(url, "app_token", signed.token)
        url = appendQueryParam(url, "app_protocol", signed.protocol)
        url = appendQueryParam(url, "app_ts", signed.timestamp)
        url = appendQueryParam(url, "app_nonce", signed.nonce)
        url = appendQueryParam(url, "", signed.signature)
        return url
    }

    /**
     * Any failure from the JCA provider yields "" instead of throwing.
     */
    private fun hmacSha256(key: String, data: String): String = runCatching {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        mac.doFinal(data.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it) }
    }.getOrDefault("")

    /**
     * The route name comes from the sanitized file name; the webhook file gets only the route
     * parameter, every other file is signed.
     */
    @JvmStatic fun endpoint(fileName: String): String {
        val safeFile = sanitizePhp(fileName)
        val route = routeNameFromFile(safeFile)
        val url = appendQueryParam(join(PANEL_BASE, apiSegment, ""), "route", route)
        if (!Api.shouldSign(safeFile)) return url
        return appendSecurityParams(url, route)
    }

    /**
     * The signature covers only the route. Extra params are added after the security params, so an
     * extra key matching "route" or an app_ name is ignored. Keys that are blank and values that
     * are blank or null are skipped.
     */
    @JvmStatic fun appRoute(
        route: String,
        params: Map<String, String> = emptyMap()
    ): String {
        val cleanRoute = sanitizeRoute(route)
        var url = appendQueryParam(join(PANEL_BASE, apiSegment, ""), "route", cleanRoute)
        url = appendSecurityParams(url, cleanRoute)
        params.forEach { (key, value) ->
            if (key.isNotBlank() && !value.isNullOrBlank()) url = appendQueryParam(url, key, value)
        }
        return url
    }

    /**
     * player_api.php goes to XtreamEndpoint.playerApi with username, password and action separated
     * out, and the other params passed as extras. Other scripts become host plus script with a
     * URL-encoded query. None of these URLs are signed. If every param is blank, or there are
     * none, no '?' is added.
     */
    @JvmStatic fun xtream(
        host: String,
        script: String,
        params: Map<String, String> = emptyMap()
    ): String {
        val safeScript = sanitizePhp(script)
        if (safeScript.equals("player_api.php", ignoreCase = true)) {
            val username = params["username"] ?: ""
            val password = params["password"] ?: ""
            val action = params["action"]
            val extra = params.filterKeys {
                !it.equals("username", ignoreCase = true) &&
                    !it.equals("password", ignoreCase = true) &&
                    !it.equals("action", ignoreCase = true)
            }
            return XtreamEndpoint.playerApi(host, username, password, action, extra)
        }
        if (safeScript.equals("", ignoreCase = true)) {
            val username = params["username"] ?: ""
            val password = params["password"] ?: ""
            val type = params["type"] ?: ""
            return XtreamEndpoint.playlist(host, username, password, type.ifBlank { "m3u_plus" }, params["output"])
        }
        val url = join(XtreamEndpoint.normalizeBase(host), safeScript)
        if (params.isEmpty()) return url
        val query = params.entries
            .filter { it.key.isNotBlank() && !it.value.isNullOrBlank() }
            .joinToString("&") { urlEncode(it.key) + "=" + urlEncode(it.value ?: "") }
        return if (query.isNotBlank()) "$url?$query" else url
    }

    private fun routeNameFromFile(fileName: String): String {
        val safe = sanitizePhp(fileName).substringBeforeLast("").trim().trim(*charArrayOf())
        return when (safe) {
            "remote_cmd" -> "remote_cmd"
            "thefulltv_gerar_pix" -> "thefulltv_gerar_pix"
            "thefulltv_webhook" -> "thefulltv_webhook"
            else -> safe
        }
    }

    private fun appendCacheBuster(url: String, token: Long): String {
        val separator = if (url.contains("?")) "&" else "?"
        return url + separator + "" + token
    }

    /**
     * A blank URL or key returns the URL unchanged. A key already present at the start or after
     * '?' or '&' keeps its first value. Only the value is encoded: "a" plus k="v w" gives
     * "a?k=v+w", while "a?route=x" plus route=y stays "a?route=x".
     */
    internal fun appendQueryParam(url: String, key: String, value: String): String {
        val cleanKey = key.trim()
        if (url.isBlank() || cleanKey.isBlank()) return url
        val encoded = urlEncode(value)
        val alreadyExists = Regex("""(?:^|[?&])${Regex.escape(cleanKey)}=""").containsMatchIn(url)
        return if (alreadyExists) url else url + (if (url.contains("?")) "&" else "?") + cleanKey + "=" + encoded
    }

    /**
     * Trimmed and lowercased with the US locale so signing does not vary with the device language;
     * a blank result falls back to "home_web".
     */
    private fun sanitizeRoute(route: String): String = route
        .trim()
        .lowercase(Locale.US)
        .replace(Regex(""), "")
        .ifBlank { "home_web" }

    private fun sanitizePhp(fileName: String): String {
        val safe = sanitizePathSegment(fileName)
        return if (safe.endsWith("", ignoreCase = true)) safe else "$safe"
    }

    /**
     * ".." is removed before backslashes become '/', so "a\..\b" becomes "a//b".
     */
    private fun sanitizePathSegment(value: String): String = value
        .trim()
        .replace("..", "")
        .replace("\\", "/")
        .trim(*charArrayOf())

    /**
     * Form encoding, so spaces become '+'; if encoding fails the raw value is used.
     */
    private fun urlEncode(value: String): String = try {
        URLEncoder.encode(value, "UTF-8")
    } catch (e: Exception) {
        value
    }

    private fun revealNetplayBase(): String =
        runCatching { RetroEndpointGuard.baseUrl() }.getOrDefault("")

    /**
     * Steps run in priority order, each inside runCatching so a failure falls through to the next.
     * A non-blank result returns from the whole function straight out of the lambda.
     */
    private fun revealPanelBase(): String {
        runCatching {
            val manualSeed = panelSeedOverride.trim()
            if (manualSeed.isNotBlank()) {
                normalizeBase(revealSeedCompat(manualSeed)).takeIf { it.isNotBlank() }?.let { return it }
            }
        }

        runCatching {
            val nativeSeed = NativeConfig.panelSeed()
            if (nativeSeed.isNotBlank()) {
                normalizeBase(revealSeedCompat(nativeSeed)).takeIf { it.isNotBlank() }?.let { return it }
            }
        }

        runCatching {
            normalizeBase(revealSeedCompat("")).takeIf { it.isNotBlank() }?.let { return it }
        }

        return runCatching {
            // Each output character takes a code from the end of the table and XORs it with the
            // fixed mask and with a mask that depends on its position.
            if (BASE_URL_DATA.isEmpty()) return@runCatching ""
            val out = CharArray(BASE_URL_DATA.size)
            for (i in out.indices) {
                val reversedCode = BASE_URL_DATA[BASE_URL_DATA.size - 1 - i]
                val mask = (i * 17 + 0x1F) and 0xFF
                out[i] = ((reversedCode xor BASE_URL_MASK) xor mask).toChar()
            }
            normalizeBase(String(out))
        }.getOrDefault("")
    }

    // Base64 URL-safe com padding restaurado; os bytes são lidos de trás para frente com máscara por posição.
    private fun revealSeedCompat(seedRaw: String): String {
        val seed = seedRaw.trim()
        if (!seed.startsWith("", ignoreCase = true)) return ""
        return try {
            val body = seed.substringAfter("").replace('-', '+').replace('_', '/')
            // Restores the padding removed by URL-safe encoding: a body of length 10 needs (4 - 2)
            // % 4 = 2 '=' characters, and a length of 8 needs none.
            val padding = (4 - body.length % 4) % 4
            val bytes = Base64.decode(body + "====".substring(0, padding), Base64.DEFAULT)
            val out = CharArray(bytes.size)
            for (i in out.indices) {
                val src = bytes.size - 1 - i
                // The mask depends on both the source index and the total length, so the same byte
                // decodes differently at different positions or in seeds of different lengths.
                val mask = ((src * 37 + 19) xor (bytes.size * 11)) and 0xFF
                out[i] = ((bytes[src].toInt() and 0xFF) xor mask xor 0xA7).toChar()
            }
            String(out)
        } catch (e: Exception) {
            ""
        }
    }

    @JvmStatic
    fun normalizeBase(url: String?): String {
        // Null or blank input gives ""; otherwise surrounding whitespace is trimmed.
        val clean = url?.trim().orEmpty()
        if (clean.isBlank()) return ""
        return clean.trimEnd(*charArrayOf())
    }

    @JvmStatic
    fun join(base: String, vararg parts: String): String {
        // Each part is trimmed and blank parts are dropped before joining with '/'. join("h", "
        // api ", "", "img") gives "h/api/img". A blank base returns only the parts, and no usable
        // parts returns only the base.
        val left = normalizeBase(base)
        val right = parts.map { it.trim().trim(*charArrayOf()) }.filter { it.isNotBlank() }.joinToString("/")
        return when {
            left.isBlank() -> right
            right.isBlank() -> left
            else -> "$left/$right"
        }
    }
}
