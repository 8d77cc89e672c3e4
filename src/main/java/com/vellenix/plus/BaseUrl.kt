/*
 * Builds every URL the app uses to reach its panel server: the panel base, signed API endpoints,
 * routed app calls, Xtream-style script URLs and image URLs with a cache buster. `init` must run
 * first; it resolves the base from a stored seed, then a native seed, then an embedded table, and
 * derives PANEL_BASE from it. `endpoint` and `appRoute` join PANEL_BASE with the API segment, add
 * a `route` parameter and, where required, token, timestamp, nonce and HMAC parameters. `Assets`
 * keeps a time-bucketed cache-buster value, persisted in SharedPreferences, that image URLs
 * append.
 */
package com.vellenix.plus

import android.content.Context
import android.util.Base64
import java.net.URLEncoder
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object BaseUrl {

    // Parâmetros da assinatura das rotas do painel.
    private const val APP_PROTOCOL = "3"
    private const val SIGN_SALT = "SIGN_SALT_PLACEHOLDER"

    /**
     * Guards the double-checked `init`; it is volatile so a thread that reads true also sees the
     * fields written before it.
     */
    @Volatile private var initialized = false
    @Volatile private var appTokenOverride = ""
    @Volatile private var panelSeedOverride = ""
    /**
     * Written only by `init` and empty until then; `join` then returns just the suffix, so URLs
     * built before `init` have no host.
     */
    var BASE: String = ""
        private set
    var PANEL_BASE: String = ""
        private set

    /**
     * Loads the native library on first use of this object; if loading throws, every accessor
     * returns its Kotlin fallback.
     */
    private object NativeConfig {
        @Volatile
        private var available = try {
            System.loadLibrary("native_retro_bridge")
            true
        } catch (_: Throwable) {
            false
        }

        /**
         * Returns the fallback when the library is unavailable or the block throws; one failure
         * clears `available`, so every later native call in the process goes straight to its
         * fallback.
         */
        private inline fun <T> nativeCall(fallback: T, block: () -> T): T =
            if (!available) fallback
            else try {
                block()
            } catch (_: Throwable) {
                available = false
                fallback
            }

        fun appToken(): String = nativeCall("") { nAppToken().trim().ifBlank { "" } }
        /**
         * Ids 0 and 1 fall back to "wave" and "api", and any other id to an empty string; the same
         * fallback replaces a blank native result.
         */
        fun segment(id: Int): String = nativeCall(when (id) { 0 -> "wave"; 1 -> "api"; else -> "" }) { nSegment(id).trim().ifBlank { when (id) { 0 -> "wave"; 1 -> "api"; else -> "" } } }
        fun file(id: Int, fallback: String): String = nativeCall(fallback) { nFile(id).trim().ifBlank { fallback } }
        fun panelSeed(): String = nativeCall("") { nPanelSeed().trim().ifBlank { "" } }
        /**
         * The Kotlin result is computed eagerly, even when the native call succeeds, so it is
         * ready as the fallback.
         */
        fun revealSeed(seed: String): String {
            val fallback = revealSeedInKotlin(seed)
            return nativeCall(fallback) { nRevealSeed(seed).trim().ifBlank { fallback } }
        }

        /**
         * Tries standard Base64 first, then URL-safe without padding or wrapping, XORs each byte
         * with 0x5A, decodes UTF-8 and trims; any failure yields an empty string.
         */
        private fun revealSeedInKotlin(seed: String): String {
            if (seed.isBlank()) return ""
            return runCatching {
                val decoded = runCatching { Base64.decode(seed, Base64.DEFAULT) }
                    .getOrElse { Base64.decode(seed, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
                String(ByteArray(decoded.size) { i -> (decoded[i].toInt() xor 0x5A).toByte() }, Charsets.UTF_8).trim()
            }.getOrDefault("")
        }

        external fun nConfigFileName(): String
        external fun nAppToken(): String
        external fun nSegment(id: Int): String
        external fun nFile(id: Int): String
        external fun nPanelSeed(): String
        external fun nRevealSeed(seed: String): String
    }

    // Fallback mascarado usado quando nenhuma semente de painel está disponível.
    private const val BASE_URL_MASK = 73
    private val BASE_URL_DATA = intArrayOf()

    /**
     * Runs once per process. The order matters: the token and seed overrides are stored before
     * `revealPanelBase` reads them, BASE is set before PANEL_BASE is derived from it, and
     * `initialized` is set last.
     */
    @JvmStatic
    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val dbToken = AppConfig.appToken(context.applicationContext)
            // A token stored through AppConfig takes priority over the native token.
            appTokenOverride = dbToken.ifBlank { NativeConfig.appToken() }
            panelSeedOverride = AppConfig.panelSeed(context.applicationContext)
            BASE = normalizeBase(revealPanelBase())
            // Every occurrence of "build" in BASE is replaced with the native wave segment, or
            // "wave" when native code is unavailable.
            PANEL_BASE = normalizeBase(BASE.replace("build", waveSegment))
            Assets.refreshSessionCacheBuster(context.applicationContext)
            // Set only after all fields are written, so a caller that returns early at the first
            // check never sees half-initialised values.
            initialized = true
        }
    }

    /**
     * Tries three sources in order, stored seed, native seed, embedded table, and returns the
     * first non-blank result; each source is wrapped so an exception counts as blank.
     */
    private fun revealPanelBase(): String {
        val envOverride = runCatching {
            panelSeedOverride.trim().takeIf { it.isNotBlank() }?.let { normalizeBase(revealSeedCompat(it)) }.orEmpty()
        }.getOrDefault("")
        if (envOverride.isNotBlank()) return envOverride
        val seedBase = runCatching {
            NativeConfig.panelSeed().takeIf { it.isNotBlank() }?.let { normalizeBase(revealSeedCompat(it)) }.orEmpty()
        }.getOrDefault("")
        if (seedBase.isNotBlank()) return seedBase
        return runCatching {
            if (BASE_URL_DATA.isEmpty()) return@runCatching ""
            val out = CharArray(BASE_URL_DATA.size)
            for (i in BASE_URL_DATA.indices) {
                // The per-position key is (i*17+31) masked to a byte; for example i=0 gives 31 and
                // i=1 gives 48.
                val keyPart = ((i * 17) + 31) and 255
                // The table is read from its last element backwards, and each element is XORed
                // with the mask before the position key is applied.
                val dataPart = BASE_URL_DATA[BASE_URL_DATA.size - 1 - i] xor BASE_URL_MASK
                out[i] = (dataPart xor keyPart).toChar()
            }
            normalizeBase(String(out))
        }.getOrDefault("")
    }

    private fun revealSeedCompat(seed: String): String {
        val clean = seed.trim()
        if (!clean.startsWith("", ignoreCase = true)) return NativeConfig.revealSeed(clean)
        return runCatching {
            val raw = clean.substringAfter("").replace('-', '+').replace('_', '/')
            // Restores the Base64 padding that URL-safe input may drop; a length of 10 gives
            // (4-2)%4 = 2 pad characters, and a length of 8 gives none.
            val padAmount = (4 - (raw.length % 4)) % 4
            val bytes = Base64.decode(raw + "====".substring(0, padAmount), Base64.DEFAULT)
            String(CharArray(bytes.size) { index ->
                val value = bytes[bytes.size - 1 - index].toInt() and 255
                // Infix `xor` and `and` rank below arithmetic, so this is ((37*j+19) xor (n*11))
                // and 255, where j = n-1-index; for example n=2, index=0 gives (56 xor 22) = 46.
                val key = (37 * (bytes.size - 1 - index) + 19 xor bytes.size * 11) and 255
                (value xor key xor 0xA7).toChar()
            }).trim()
        }.getOrDefault("")
    }

    /**
     * Recomputed on each read; any exception from RetroEndpointGuard yields an empty string.
     */
    @JvmStatic
    val NETPLAY_SERVER_BASE: String
        get() = normalizeBase(revealNetplayBase()).ifBlank { "" }

    private fun revealNetplayBase(): String = runCatching {
        RetroEndpointGuard.baseUrl()
    }.getOrDefault("")

    /**
     * Re-queries the native token on every read while the override is blank, for example before
     * `init` has run.
     */
    private val APP_TOKEN: String
        get() = appTokenOverride.ifBlank { NativeConfig.appToken() }

    /**
     * Not cached; each read goes through NativeConfig.
     */
    private val waveSegment: String
        get() = NativeConfig.segment(0)

    private val apiSegment: String
        get() = NativeConfig.segment(1)

    @JvmStatic
    fun getAppToken(): String = APP_TOKEN

    @JvmStatic
    fun appProtocol(): String = APP_PROTOCOL

    /**
     * The file name is sanitised, turned into the `route` query value and appended to PANEL_BASE
     * plus the API segment; the security parameters are added unless `shouldSign` excludes the
     * file.
     */
    @JvmStatic
    fun endpoint(fileName: String): String {
        val safeFile = sanitizePhp(fileName)
        var url = join(PANEL_BASE, apiSegment, "")
        val route = routeNameFromFile(safeFile)
        url = appendQueryParam(url, "route", route)
        if (Api.shouldSign(safeFile)) {
            url = appendSecurityParams(url, route)
        }
        return url
    }

    /**
     * Unlike `endpoint`, always signs. Caller parameters are added after the security parameters,
     * and because `appendQueryParam` keeps the first occurrence, a caller key such as `route` or
     * `app_token` is silently dropped.
     */
    @JvmStatic
    fun appRoute(route: String, params: Map<String, String?> = emptyMap()): String {
        val safeRoute = sanitizeRoute(route)
        var url = appendQueryParam(join(PANEL_BASE, apiSegment, ""), "route", safeRoute)
        url = appendSecurityParams(url, safeRoute)
        for ((k, v) in params) {
            val key = k.trim()
            // A null value skips the entry.
            val value = v ?: continue
            if (key.isBlank() || value.isBlank()) continue
            url = appendQueryParam(url, key, value)
        }
        return url
    }

    /**
     * Entries with a blank key or value are dropped, and both key and value are URL-encoded;
     * unlike `appendQueryParam`, duplicates are not checked.
     */
    @JvmStatic
    fun xtream(host: String, script: String, params: Map<String, String?> = emptyMap()): String {
        var url = join(normalizeBase(host), sanitizePhp(script))
        if (params.isNotEmpty()) {
            val query = params.entries.filter { (k, v) ->
                !k.isNullOrBlank() && !v.isNullOrBlank()
            }.joinToString("&") { (k, v) ->
                "${urlEncode(k)}=${urlEncode(v ?: "")}"
            }
            if (query.isNotBlank()) url += "?$query"
        }
        return url
    }

    /**
     * Each file-name getter asks native code on every access and falls back to the literal given;
     * VENCIMENTO_CONFIG_FILE and EMULADORES_CONFIG_FILE are fixed and never come from native code.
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
        val VENCIMENTO_CONFIG_FILE: String = "vencimento_config.php"

        val EMULADORES_CONFIG_FILE: String = "emuladores_config.php"

        /**
         * Each getter rebuilds the URL on every read, so signed endpoints get a fresh timestamp
         * and nonce each time; a cached string would carry a stale signature.
         */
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


        /**
         * Helper para telas que consultam a API de perfis do painel.
         */
        @JvmStatic
        val USERS_PANEL_API: String
            get() = appRoute("users")

        @JvmStatic
        fun fileNameFromUrl(url: String?): String {
            val clean = url?.trim().orEmpty()
            if (clean.isBlank()) return ""
            val noQuery = clean.substringBefore('?')
            return noQuery.substringAfterLast('/').trim()
        }

        @JvmStatic
        fun pathForSign(fileName: String): String = "/" + sanitizePhp(fileName)

        /**
         * Compared case-insensitively against the webhook name currently resolved through
         * NativeConfig.
         */
        @JvmStatic
        fun shouldSign(fileName: String): Boolean {
            return !sanitizePhp(fileName).equals(WEBHOOK_FILE, ignoreCase = true)
        }
    }

    /**
     * Keeps a cache-buster value, aligned to 6-hour buckets, that image URLs append so cached
     * images are refetched at most once per bucket.
     */
    object Assets {
        private const val PREF_ASSET_BUSTER = "base_url_assets"
        private const val KEY_ASSET_BUSTER = "asset_cache_buster"
        private const val KEY_ASSET_BUSTER_AT = "asset_cache_buster_at"
        /**
         * 6 hours, which is 21,600,000 ms.
         */
        private const val ASSET_BUSTER_INTERVAL_MS = 6L * 60L * 60L * 1000L
        /**
         * Zero means no value has been chosen yet.
         */
        @Volatile private var sessionTs: Long = 0L

        /**
         * Without a context, it keeps any existing value or computes the current bucket. With a
         * context, it reuses the saved value if it was saved less than 6 hours ago and writes it
         * back with the current time.
         */
        @JvmStatic
        fun refreshSessionCacheBuster(context: Context? = null) {
            val now = System.currentTimeMillis()
            val ctx = context?.applicationContext
            if (ctx == null) {
                sessionTs = sessionTs.takeIf { it > 0L } ?: bucketFor(now)
                return
            }

            try {
                val prefs = ctx.getSharedPreferences(PREF_ASSET_BUSTER, Context.MODE_PRIVATE)
                val savedValue = prefs.getLong(KEY_ASSET_BUSTER, 0L)
                val savedAt = prefs.getLong(KEY_ASSET_BUSTER_AT, 0L)
                // Because the save time is rewritten on every call, a value stays in use for as
                // long as calls come less than 6 hours apart. A save time in the future makes the
                // age negative, which also counts as reusable.
                val reusable = savedValue > 0L && savedAt > 0L && (now - savedAt) < ASSET_BUSTER_INTERVAL_MS
                val next = if (reusable) savedValue else bucketFor(now)
                sessionTs = next
                prefs.edit()
                    .putLong(KEY_ASSET_BUSTER, next)
                    .putLong(KEY_ASSET_BUSTER_AT, now)
                    .apply()
            } catch (e: Exception) {
                // A preferences failure keeps the value already in memory rather than resetting
                // it.
                sessionTs = sessionTs.takeIf { it > 0L } ?: bucketFor(now)
            }
        }

        /**
         * Rounds down to the bucket start; now=25,000,000 gives 1*21,600,000 = 21,600,000.
         */
        private fun bucketFor(now: Long): Long = (now / ASSET_BUSTER_INTERVAL_MS) * ASSET_BUSTER_INTERVAL_MS

        @JvmStatic
        fun image(name: String, bustCache: Boolean = true): String {
            // The path uses the literal "api" segment, not the native API segment that `endpoint`
            // uses.
            val safeFile = sanitizePathSegment(name)
            val url = join(PANEL_BASE, "api", "img", safeFile)
            // Falls back to the current bucket when `refreshSessionCacheBuster` has never run.
            val value = sessionTs.takeIf { it > 0L } ?: bucketFor(System.currentTimeMillis())
            return if (bustCache) appendCacheBuster(url, value) else url
        }

        @JvmStatic
        fun panelImagePage(fileName: String, bustCache: Boolean = true): String {
            val safeFile = sanitizePhp(fileName)
            // Adds app_image=1 before the cache buster, so the buster always comes after it.
            val url = join(PANEL_BASE, safeFile).let { appendQueryParam(it, "app_image", "1") }
            val value = sessionTs.takeIf { it > 0L } ?: bucketFor(System.currentTimeMillis())
            return if (bustCache) appendCacheBuster(url, value) else url
        }

        @JvmStatic val FUNDO: String get() = panelImagePage("fundo.php")
        @JvmStatic val FUNDOSPORT: String get() = image("")
        @JvmStatic val FUNDO2: String get() = image("fundo2.jpg")
        @JvmStatic val LOGO: String get() = panelImagePage("")
        @JvmStatic val QR_CODE: String get() = image("qrcode.png")
    }

    /**
     * Returns the URL unchanged when the URL or key is blank, or when the key already appears
     * after ?, after & or at the start, followed by =. Only the value is encoded; "a?route=x" with
     * key "route" stays "a?route=x".
     */
    internal fun appendQueryParam(url: String, key: String, value: String): String {
        val cleanKey = key.trim()
        if (url.isBlank() || cleanKey.isBlank()) return url
        val separator = if (url.contains('?')) '&' else '?'
        val encodedValue = urlEncode(value)
        // Mantém idempotência: se o caller/página já mandou o mesmo parâmetro,
        // não repetimos route/app_image/app_token/assinatura etc.
        val exists = Regex("(?:^|[?&])" + Regex.escape(cleanKey) + "=").containsMatchIn(url)
        return if (exists) url else url + separator + cleanKey + "=" + encodedValue
    }

    /**
     * A null input becomes an empty string.
     */
    @JvmStatic
    fun normalizeBase(url: String?): String {
        return url?.trim().orEmpty().trimEnd(*charArrayOf())
    }

    /**
     * Parts are trimmed and blank ones dropped before joining with "/"; join("h", " api ", "",
     * "x") gives "h/api/x".
     */
    @JvmStatic
    fun join(base: String, vararg parts: String): String {
        val b = normalizeBase(base)
        val cleanParts = parts.map { it.trim().trim(*charArrayOf()) }.filter { it.isNotBlank() }
        val suffix = cleanParts.joinToString("/")

        return when {
            b.isBlank() -> suffix
            suffix.isBlank() -> b
            else -> "$b/$suffix"
        }
    }

    private fun routeNameFromFile(phpFileName: String): String {
        val route = sanitizePhp(phpFileName)
            .substringBeforeLast("")
            .trim()
            .trim(*charArrayOf())

        // Mantém o mapa crítico explícito para não depender apenas do fallback por nome.
        return when (route) {
            "remote_cmd" -> "remote_cmd"
            "thefulltv_gerar_pix" -> "thefulltv_gerar_pix"
            "thefulltv_webhook" -> "thefulltv_webhook"
            else -> route
        }
    }


    /**
     * Appends app_token first, then the protocol, timestamp and nonce. The signed payload is the
     * sanitised route, the timestamp in seconds, the nonce and the protocol, joined by "|", for
     * example "users|<ts>|<nonce>|3". It is keyed with the token and SIGN_SALT joined by ":".
     */
    private fun appendSecurityParams(urlIn: String, route: String): String {
        var url = urlIn
        val token = APP_TOKEN
        url = appendQueryParam(url, "app_token", token)

        // Proteção API v3: assinatura HMAC-SHA256 com timestamp, nonce e protocolo explícitos.
        val ts = (System.currentTimeMillis() / 1000L).toString()
        // `nanoTime` can be negative, and its hex form then starts with "-", which the replace
        // removes; the first three characters of the route are appended.
        val nonce = (System.nanoTime().toString(16) + route.take(3)).replace("-", "")
        val safeRoute = sanitizeRoute(route)
        val payload = "$safeRoute|$ts|$nonce|$APP_PROTOCOL"
        val sig = hmacSha256("$token:$SIGN_SALT", payload)

        url = appendQueryParam(url, "app_protocol", APP_PROTOCOL)
        url = appendQueryParam(url, "app_ts", ts)
        url = appendQueryParam(url, "app_nonce", nonce)
        url = appendQueryParam(url, "", sig)
        return url
    }

    /**
     * Any failure, such as a missing algorithm, returns an empty string instead of throwing.
     */
    private fun hmacSha256(key: String, value: String): String {
        return runCatching {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            mac.doFinal(value.toByteArray(Charsets.UTF_8)).joinToString("") { b -> "".format(b) }
        }.getOrDefault("")
    }

    private fun sanitizeRoute(route: String): String =
        route.trim().lowercase(Locale.US).replace(Regex(""), "").ifBlank { "home_web" }

    /**
     * Unlike `appendQueryParam`, this does not check for an existing parameter, so calling it
     * twice appends the value twice.
     */
    private fun appendCacheBuster(url: String, token: Long): String {
        val separator = if (url.contains('?')) '&' else '?'
        return "$url$separator" + "" + token
    }

    private fun sanitizePhp(raw: String): String {
        val v = sanitizePathSegment(raw)
        return if (v.endsWith("", ignoreCase = true)) v else v + ""
    }

    /**
     * ".." is removed before backslashes become slashes.
     */
    private fun sanitizePathSegment(raw: String): String =
        raw.trim().replace("..", "").replace('\\', '/').trim(*charArrayOf())

    /**
     * Uses form encoding, so a space becomes "+"; if encoding throws, the raw text is returned.
     */
    internal fun urlEncode(raw: String): String =
        try {
            URLEncoder.encode(raw, "UTF-8")
        } catch (e: Exception) {
            raw
        }
}
