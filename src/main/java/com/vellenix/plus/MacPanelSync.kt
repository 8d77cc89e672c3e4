/*
 * Queries a remote panel about this device's MAC address and turns the loosely shaped JSON reply
 * into a LookupResult or a FastSessionState that callers act on. lookupSync and fastSessionCheck
 * send their requests through two lazily built OkHttp clients. A shared tolerant parser finds the
 * most credential-like nested object and reads each field from several alias keys.
 * enforcePanelState, panelCredentialsChanged and the logout and block helpers then update or wipe
 * local account stores and can relaunch LoginActivity or DeviceBlockedActivity. A device snapshot
 * stored in SharedPreferences and an atomic reactivation flag are shared by the registration,
 * reactivation and logout paths.
 */
package com.vellenix.plus

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Calendar
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds process-wide state. There are two HTTP clients, built on first use, and one reactivation
 * flag. forceReactivation, clearPanelCredentialsOnLogout and forcarLogout share that flag, and
 * only clearPendingSnapshot clears it, so after one of them succeeds the others return early until
 * it is cleared.
 */
object MacPanelSync {
    /**
     * Name of the SharedPreferences file holding the last captured device snapshot.
     * captureDeviceSnapshot and preferredDeviceMac read it, persistSnapshot and preferredDeviceMac
     * write it, and clearPendingSnapshot empties it.
     */
    private const val PENDING_PREFS = "pending_device_snapshot"
    @Volatile private var sharedHttp: OkHttpClient? = null
    @Volatile private var sharedQuickHttp: OkHttpClient? = null
    /**
     * Set by compareAndSet(false, true) so that, when calls race, only one caller runs the
     * reactivation or logout cleanup.
     */
    private val reactivationInProgress = AtomicBoolean(false)

    /**
     * Flattened view of one mac_lookup reply. Booleans that the panel left out have already been
     * defaulted, and raw keeps the parsed root so that forcarBloqueio and the branding update can
     * read keys that are not copied into fields.
     */
    data class LookupResult(
        val status: String,
        val macRegistered: Boolean,
        val macPending: Boolean,
        val macHasCredentials: Boolean,
        val forceLogin: Boolean,
        val logout: Boolean,
        val reason: String,
        val message: String,
        val dns: String,
        val dnsList: List<String>,
        val servers: List<MultiServerManager.ServerProfile>,
        val username: String,
        val password: String,
        val vencimento: String,
        val nome: String,
        val whatsapp: String,
        val profileImageUrl: String,
        val profileUpdatedAt: Long,
        val blocked: Boolean,
        val blockReason: String,
        val blockTitle: String,
        val blockMessage: String,
        val blockQrUrl: String,
        val blockLogoUrl: String,
        val blockShowQr: Boolean,
        val revendedorId: Int,
        val logoUrl: String,
        val serverCount: Int,
        val serversUpdatedAt: Long,
        val credentialsSignature: String,
        val sessionToken: String,
        val lookupMac: String,
        val raw: JSONObject?
    )

    /**
     * Device and customer details sent with pending-registration and pulse requests. Only the
     * fields written by persistSnapshot survive between calls, and deviceType is recomputed each
     * time.
     */
    private data class DeviceSnapshot(
        val mac: String,
        val nome: String,
        val whatsapp: String,
        val deviceName: String,
        val deviceBrand: String,
        val deviceModel: String,
        val androidVersion: String,
        val appVersion: String,
        val androidId: String,
        val deviceType: String
    )

    /**
     * Labels the device for the panel. The label differs from "mobile" when the UI mode is
     * television or the leanback feature is present, and any exception while querying resources or
     * PackageManager yields the same non-mobile label.
     */
    private fun deviceType(context: Context): String {
        return try {
            val app = context.applicationContext
            val modeTv = (app.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
            val leanback = app.packageManager.hasSystemFeature("android.software.leanback")
            if (modeTv || leanback) "" else "mobile"
        } catch (_: Throwable) { "" }
    }

    /**
     * Double-checked lazy init: a second null check inside synchronized(this) stops two threads
     * from each building a client. The timeouts here allow up to 20 seconds per call, for full
     * lookups and registrations.
     */
    private fun panelHttp(context: Context): OkHttpClient = sharedHttp ?: synchronized(this) {
        sharedHttp ?: AppHttpClientFactory.newBuilder(context.applicationContext)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build().also { sharedHttp = it }
    }

    /**
     * Shorter timeouts, with a 7-second call cap, used only by fastSessionCheck, so a pulse fails
     * quickly instead of holding its caller.
     */
    private fun quickPanelHttp(context: Context): OkHttpClient = sharedQuickHttp ?: synchronized(this) {
        sharedQuickHttp ?: AppHttpClientFactory.newBuilder(context.applicationContext)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build().also { sharedQuickHttp = it }
    }

    /**
     * Resolves which MAC to ask about and runs one blocking lookup. A usable mac argument wins,
     * then the MAC from DeviceIdentity. The result is null when neither yields a non-blank value
     * or when lookupSingle fails.
     */
    fun lookupSync(context: Context, mac: String): LookupResult? {
        val app = context.applicationContext
        // Endpoint setup errors are ignored here. If the route then comes back blank, lookupSingle
        // returns null instead of throwing.
        runCatching { VxEndpointRuntime.init(app) }

        // The argument is normalized first, so "aa-bb-cc-dd-ee-ff" is looked up as
        // "AA:BB:CC:DD:EE:FF".
        val explicit = normalizeLookupMac(mac)
        if (explicit.isNotBlank()) return lookupSingle(app, explicit)

        val identified = runCatching {
            normalizeLookupMac(DeviceIdentity.normalizedMac(app))
        }.getOrDefault("")

        return if (identified.isNotBlank()) lookupSingle(app, identified) else null
    }

    /**
     * Posts mac_lookup and maps the reply field by field. It returns null for a blank route, for a
     * body with no parsable JSON object, or for any exception. Because the call is synchronous,
     * running it on the main thread throws NetworkOnMainThreadException, which the catch also
     * turns into null.
     */
    private fun lookupSingle(context: Context, mac: String): LookupResult? {
        return try {
            // The MAC goes under both "mac" and "mac_address", and the current panel session token
            // is included, so the reply can report whether this session is still the expected one.
            val form = FormBody.Builder()
                .add("api_action", "mac_lookup")
                .add("session_check", "1")
                .add("auto_trial_bridge", "1")
                .add("include_servers", "1")
                .add("multi_server", "1")
                .add("mac", mac)
                .add("mac_address", mac)
                .add("device_type", deviceType(context))
                .add("session_token", PanelSessionState.snapshot(context).token)
                .build()

            val url = VxEndpointRuntime.appRoute(
                "users",
                mapOf(
                    "include_servers" to "1",
                    "multi_sync" to VxEndpointRuntime.currentPanelEpochSeconds().toString()
                )
            )
            // A blank route stops the lookup before any network work.
            if (url.isBlank()) return null
            val request = Request.Builder()
                .url(url)
                .post(form)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache")
                .apply {
                    // The app token header is added only when a token exists; otherwise the
                    // request goes out without it.
                    val appToken = VxEndpointRuntime.getAppToken()
                    if (appToken.isNotBlank()) header(VxEndpointRuntime.appTokenHeaderName(), appToken)
                }
                .build()

            panelHttp(context).newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A non-2xx reply is logged but still parsed, because the panel may put status and
                // block details in an error body.
                if (!response.isSuccessful) {
                    android.util.Log.w("MacPanelSync", "mac_lookup HTTP ${response.code}; resposta ser\u00e1 interpretada")
                }
                // Without a JSON object the result is null rather than a LookupResult full of
                // defaults, so callers cannot mistake a broken reply for "not registered".
                val json = parsePanelJson(raw) ?: return null
                // Every firstX call below checks this best-scoring nested object before the root.
                val payload = findPayloadObject(json)
                val servers = MultiServerManager.parseFromResponse(json)
                val dnsList = readStringList(json, "dns_list", "dnsList", "dns_urls")
                val countFromRoot = firstInt(json, payload, "server_count", "servers_count", "total_servers", "servidores_total")
                // The larger of the declared and parsed counts wins: a declared count of 3 with 2
                // parsed profiles gives 3, which marks the parsed list as partial in
                // panelCredentialsChanged.
                val serverCount = maxOf(countFromRoot, servers.size)
                // Status aliases collapse to canonical values, so the later checks against
                // "waiting", "expired" or the active status work for Portuguese and English
                // replies alike.
                val status = normalizeStatus(firstString(json, payload, "status", "state"))
                val dns = firstString(json, payload, "dns", "dns_selected", "host").trim()
                val username = firstString(json, payload, "username", "user", "usuario").trim()
                val password = firstString(json, payload, "password", "pass", "senha").trim()
                // && binds tighter than ||, so this is true when any parsed server profile is
                // complete, or when dns, username and password are all non-blank.
                val hasDirectCredentials = servers.any { it.isComplete() } || dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()
                // An explicit panel flag overrides the inferred value. The inference is used only
                // when none of the alias keys holds a value readable as a boolean.
                val macHasCredentials = firstBoolean(json, payload, "mac_has_credentials", "has_credentials") ?: hasDirectCredentials
                // Without an explicit flag, the MAC counts as registered if usable credentials
                // came back or the status normalized to the active value.
                val macRegistered = firstBoolean(json, payload, "mac_registered", "registered", "cadastrado")
                    ?: (hasDirectCredentials || status == "")
                val effectiveStatus = status.ifBlank { "sem_status" }
                android.util.Log.i("MacPanelSync", "mac_lookup status=$effectiveStatus registered=$macRegistered credentials=$macHasCredentials servers=${servers.size}")
                // Several fields share alias keys: blockReason falls back to "reason" and
                // blockMessage to "message", so a plain message also fills blockMessage.
                // profileUpdatedAt and revendedorId are clamped to zero or more, blockShowQr
                // defaults to true, and blockTitle gets a Portuguese default.
                LookupResult(
                    status = status,
                    macRegistered = macRegistered,
                    macPending = firstBoolean(json, payload, "mac_pending", "pending", "pendente") ?: false,
                    macHasCredentials = macHasCredentials,
                    forceLogin = firstBoolean(json, payload, "force_login", "login_required") ?: false,
                    logout = firstBoolean(json, payload, "logout", "force_logout") ?: false,
                    reason = firstString(json, payload, "reason", "logout_reason", "pending_reason"),
                    message = firstString(json, payload, "message", "mensagem"),
                    dns = dns,
                    dnsList = dnsList,
                    servers = servers,
                    username = username,
                    password = password,
                    vencimento = firstString(json, payload, "vencimento", "expiration", "expires_at"),
                    nome = firstString(json, payload, "nome_cliente", "name", "nome"),
                    whatsapp = firstString(json, payload, "whatsapp", "phone", "telefone"),
                    profileImageUrl = firstString(json, payload, "profile_image_url"),
                    profileUpdatedAt = firstLong(json, payload, "profile_updated_at").coerceAtLeast(0L),
                    blocked = firstBoolean(json, payload, "blocked", "bloqueado") ?: false,
                    blockReason = firstString(json, payload, "block_reason", "reason"),
                    blockTitle = firstString(json, payload, "block_title", "title").ifBlank { "Aparelho bloqueado" },
                    blockMessage = firstString(json, payload, "block_message", "message"),
                    blockQrUrl = firstString(json, payload, "block_qrcode_payload", "block_qrcode_url", "qrcode"),
                    blockLogoUrl = firstString(json, payload, "block_logo_url", "logo"),
                    blockShowQr = firstBoolean(json, payload, "block_show_qrcode", "show_qrcode") ?: true,
                    revendedorId = firstInt(json, payload, "revendedor_id", "owner_id").coerceAtLeast(0),
                    logoUrl = firstString(json, payload, "logo_url", "revenda_logo_url"),
                    serverCount = serverCount,
                    serversUpdatedAt = firstLong(json, payload, "servers_updated_at", "server_updated_at"),
                    credentialsSignature = firstString(json, payload, "credentials_signature", "credential_signature", "credentials_hash"),
                    sessionToken = firstString(json, payload, "session_token"),
                    lookupMac = mac,
                    raw = json
                )
            }
        } catch (e: Exception) {
            // Only the exception class and message are logged. The null return tells callers the
            // lookup produced nothing usable.
            android.util.Log.w("MacPanelSync", "Falha no mac_lookup: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    private fun lookupStatusScore(result: LookupResult): Int = when {
        result.status == "" && result.macRegistered -> 4
        result.status == "" -> 3
        result.status == "waiting" -> 2
        result.status == "not_registered" -> 0
        else -> 1
    }

    /**
     * Maps several active words (active, ativo, success, sucesso) to one canonical active status
     * and the pending words to "waiting". Anything else is just trimmed and lowercased, so
     * "Expired " becomes "expired".
     */
    private fun normalizeStatus(value: String): String {
        return when (value.trim().lowercase(Locale.ROOT)) {
            "active", "ativo", "success", "sucesso" -> ""
            "pending", "pendente", "aguardando" -> "waiting"
            else -> value.trim().lowercase(Locale.ROOT)
        }
    }

    /**
     * Uppercases the value, turns dashes into colons and, when exactly 12 hex digits remain,
     * regroups them in colon-separated pairs: "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF". Input
     * with another count of hex digits comes back only trimmed, uppercased and with dashes as
     * colons.
     */
    private fun normalizeLookupMac(value: String): String {
        val cleaned = value.trim().uppercase(Locale.ROOT).replace('-', ':')
        val compact = cleaned.filter { it in '0'..'9' || it in 'A'..'F' }
        return if (compact.length == 12) compact.chunked(2).joinToString(":") else cleaned
    }

    /**
     * First tries the whole trimmed body as JSON. If that fails, it tries the span from the first
     * '{' to the last '}', so a body such as "notice{...}tail" still parses. Anything else,
     * including a blank body, gives null.
     */
    private fun parsePanelJson(raw: String): JSONObject? {
        val trimmed = raw.trim().removePrefix("")
        if (trimmed.isBlank()) return null
        // The return inside runCatching leaves parsePanelJson at once on success. A parse
        // exception is swallowed, and control falls through to the substring attempt.
        runCatching { return JSONObject(trimmed) }
        val start = trimmed.indexOf('{')
        val end = trimmed.lastIndexOf('}')
        if (start >= 0 && end > start) {
            runCatching { return JSONObject(trimmed.substring(start, end + 1)) }
        }
        return null
    }

    /**
     * Breadth-first search, up to three levels below the root, through well-known wrapper keys. It
     * returns the object that payloadScore rates highest, or the root itself when no child scores
     * higher.
     */
    private fun findPayloadObject(root: JSONObject): JSONObject {
        val nestedKeys = arrayOf("data", "result", "payload", "response", "user", "usuario", "credentials", "credenciais", "account", "conta", "client", "cliente")
        val queue = ArrayDeque<JSONObject>().also { it.add(root) }
        // Both the visited set and the depth map use identity, because two distinct JSONObjects
        // with equal contents are separate nodes. An object reached twice is scored only once.
        val found = Collections.newSetFromMap(IdentityHashMap<JSONObject, Boolean>()).also { it.add(root) }
        var best = root
        var bestScore = payloadScore(root)
        var bestDepth = 0
        val depths = IdentityHashMap<JSONObject, Int>().apply { put(root, 0) }
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            val depth = depths[current] ?: 0
            // Objects at depth 3 are still scored when they are found, but their own children are
            // not searched.
            if (depth >= 3) continue
            for (key in nestedKeys) {
                // A wrapper value may be an object or a string holding JSON. Strings that fail to
                // parse are skipped, as are arrays and other types.
                val child = when (val value = current.opt(key)) {
                    is JSONObject -> value
                    is String -> runCatching { JSONObject(value) }.getOrNull()
                    else -> null
                }
                if (child == null || !found.add(child)) continue
                depths[child] = depth + 1
                val score = payloadScore(child)
                // On a tie, the deeper object wins, but only when the score is above zero.
                // Example: root {status} scores 4 and data {dns, username, password} scores 65, so
                // data becomes the payload. An empty child never replaces the root.
                if (score > bestScore || score == bestScore && score > 0 && depth + 1 > bestDepth) {
                    best = child
                    bestScore = score
                    bestDepth = depth + 1
                }
                queue.add(child)
            }
        }
        return best
    }

    /**
     * Adds fixed weights for each group of keys present. Server lists count most (30) and status
     * least (4), so an object with dns and username scores 45 and beats a wrapper holding only
     * status and mac_registered, which scores 22.
     */
    private fun payloadScore(obj: JSONObject): Int {
        var score = 0
        if (obj.has("dns") || obj.has("dns_selected") || obj.has("host")) score += 25
        if (obj.has("username") || obj.has("user") || obj.has("usuario")) score += 20
        if (obj.has("password") || obj.has("pass") || obj.has("senha")) score += 20
        if (obj.has("servers") || obj.has("server_list") || obj.has("servidores") || obj.has("multi_servers")) score += 30
        if (obj.has("dns_list") || obj.has("dnsList") || obj.has("dns_urls")) score += 10
        if (obj.has("mac_registered") || obj.has("mac_pending") || obj.has("mac_has_credentials")) score += 18
        if (obj.has("blocked") || obj.has("block_reason") || obj.has("force_login") || obj.has("logout")) score += 12
        if (obj.has("vencimento") || obj.has("expiration") || obj.has("expires_at")) score += 8
        if (obj.has("status") || obj.has("state")) score += 4
        return score
    }

    /**
     * Searches the payload before the root and, within each, the keys in the order given,
     * returning the first usable value. Blank strings are skipped, and numbers and booleans are
     * stringified, so {"dns":"","host":"h"} yields "h" and 1 yields "1". With no match it returns
     * "".
     */
    private fun firstString(root: JSONObject, payload: JSONObject, vararg keys: String): String {
        for (source in arrayOf(payload, root)) {
            for (key in keys) {
                if (!source.has(key) || source.isNull(key)) continue
                val value = source.opt(key)
                if (value is String && value.isNotBlank()) return value
                if (value is Number || value is Boolean) return value.toString()
            }
        }
        return ""
    }

    /**
     * Unlike firstString, this returns at the first present, non-null key even when its value
     * cannot be read: a string like "maybe" or a nested object gives null without trying later
     * keys or the root.
     */
    private fun firstBoolean(root: JSONObject, payload: JSONObject, vararg keys: String): Boolean? {
        for (source in arrayOf(payload, root)) {
            for (key in keys) {
                if (!source.has(key) || source.isNull(key)) continue
                return when (val value = source.opt(key)) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    is String -> when (value.trim().lowercase(Locale.ROOT)) {
                        "1", "true", "yes", "sim", "on" -> true
                        "0", "false", "no", "n\u00e3o", "nao", "off" -> false
                        else -> null
                    }
                    else -> null
                }
            }
        }
        return null
    }

    /**
     * Numbers are truncated with toInt. Strings must parse fully after trimming, and ones that do
     * not are skipped so the next key is tried. With no match the result is 0, so a 0 from the
     * panel and an absent key look the same.
     */
    private fun firstInt(root: JSONObject, payload: JSONObject, vararg keys: String): Int {
        for (source in arrayOf(payload, root)) {
            for (key in keys) {
                if (!source.has(key) || source.isNull(key)) continue
                val value = source.opt(key)
                val number = when (value) {
                    is Number -> value.toInt()
                    is String -> value.trim().toIntOrNull()
                    else -> null
                }
                if (number != null) return number
            }
        }
        return 0
    }

    /**
     * Same search order and skipping rules as firstInt, but with long conversion, for epoch-like
     * values.
     */
    private fun firstLong(root: JSONObject, payload: JSONObject, vararg keys: String): Long {
        for (source in arrayOf(payload, root)) {
            for (key in keys) {
                if (!source.has(key) || source.isNull(key)) continue
                val value = source.opt(key)
                val number = when (value) {
                    is Number -> value.toLong()
                    is String -> value.trim().toLongOrNull()
                    else -> null
                }
                if (number != null) return number
            }
        }
        return 0L
    }

    /**
     * Reads the keys from the root first, then from the payload, and merges the values into an
     * insertion-ordered set, so duplicates across keys and sources are dropped. Example: "h1;
     * h2,h1" gives [h1, h2].
     */
    private fun readStringList(root: JSONObject, vararg keys: String): List<String> {
        val out = LinkedHashSet<String>()
        for (source in arrayOf(root, findPayloadObject(root))) {
            for (key in keys) {
                when (val value = source.opt(key)) {
                    is JSONArray -> for (i in 0 until value.length()) {
                        val item = value.optString(i).trim()
                        if (item.isNotBlank()) out.add(item)
                    }
                    is String -> {
                        val tokens = value.trim()
                        // A string that looks like a JSON array is parsed as one. If that parse
                        // fails, the value adds nothing and is not split as text.
                        if (tokens.startsWith("[")) {
                            runCatching {
                                val arr = JSONArray(tokens)
                                for (i in 0 until arr.length()) {
                                    val item = arr.optString(i).trim()
                                    if (item.isNotBlank()) out.add(item)
                                }
                            }
                        } else {
                            // Any other string is treated as a list separated by commas,
                            // semicolons or newlines, and empty pieces are dropped.
                            tokens.split(',', ';', '\n')
                                .map { it.trim() }
                                .filter { it.isNotBlank() }
                                .forEach { out.add(it) }
                        }
                    }
                    else -> Unit
                }
            }
        }
        return out.toList()
    }

    /**
     * Returns the installed versionName, or an empty value when it is null or the package lookup
     * fails.
     */
    private fun appVersion(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (_: Throwable) { "" }
    }

    /**
     * Builds a snapshot from the best source for each field. The stored pending snapshot comes
     * first, then the auth preferences for name and phone, then UserDB when no MAC is stored, and
     * finally DeviceIdentity for the MAC. Build fields and ANDROID_ID are read fresh each call.
     */
    private fun captureDeviceSnapshot(context: Context): DeviceSnapshot {
        val app = context.applicationContext
        val sp = app.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
        val auth = app.getSharedPreferences("", Context.MODE_PRIVATE)

        var mac = sp.getString("mac", "").orEmpty()
        var nome = sp.getString("nome", "").orEmpty().ifBlank { auth.getString("nome_cliente", "").orEmpty() }
        var whatsapp = sp.getString("whatsapp", "").orEmpty().ifBlank { auth.getString("whatsapp", "").orEmpty() }

        // UserDB is consulted only when no MAC is stored. A stored MAC means name and phone are
        // never taken from UserDB, even when both are still blank.
        if (mac.isBlank()) {
            val userDb = runCatching { UserDB.getInstance(app).get() }.getOrNull().orEmpty()
            mac = userDb["mac"].orEmpty()
            if (nome.isBlank()) nome = userDb["nome_cliente"].orEmpty()
            if (whatsapp.isBlank()) whatsapp = userDb["whatsapp"].orEmpty()
        }

        // Whatever source supplied the MAC, it is normalized here, so the snapshot and the
        // requests built from it use the colon format when the value has 12 hex digits.
        val cleanMac = normalizeLookupMac(mac.ifBlank { runCatching { DeviceIdentity.normalizedMac(app) }.getOrDefault("") })
        val androidId = try {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Throwable) { "" }

        // Joins MANUFACTURER and MODEL with a space and drops blank parts, so "Acme" plus "X1"
        // gives "Acme X1".
        val deviceName = listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.joinToString(" ").trim()

        return DeviceSnapshot(
            mac = cleanMac,
            nome = nome,
            whatsapp = whatsapp,
            deviceName = deviceName,
            deviceBrand = Build.BRAND.orEmpty(),
            deviceModel = Build.MODEL.orEmpty(),
            androidVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            appVersion = appVersion(app),
            androidId = androidId,
            deviceType = deviceType(app)
        )
    }

    /**
     * Writes the snapshot with apply(), so the write finishes in the background. deviceType is not
     * stored, and any failure is swallowed.
     */
    private fun persistSnapshot(context: Context, snapshot: DeviceSnapshot) {
        runCatching {
            context.applicationContext.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("mac", snapshot.mac)
                .putString("nome", snapshot.nome)
                .putString("whatsapp", snapshot.whatsapp)
                .putString("device_name", snapshot.deviceName)
                .putString("device_brand", snapshot.deviceBrand)
                .putString("device_model", snapshot.deviceModel)
                .putString("android_version", snapshot.androidVersion)
                .putString("app_version", snapshot.appVersion)
                .putString("android_id", snapshot.androidId)
                .apply()
        }
    }

    /**
     * Returns the stored MAC when there is one, otherwise the normalized fallback.
     */
    fun preferredDeviceMac(context: Context, fallback: String = ""): String {
        val prefs = context.applicationContext.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
        val stored = normalizeLookupMac(prefs.getString("mac", "").orEmpty())
        val clean = stored.ifBlank { normalizeLookupMac(fallback) }
        // The fallback is written back only when nothing was stored, so later calls and
        // captureDeviceSnapshot reuse it.
        if (clean.isNotBlank() && clean != stored) {
            prefs.edit().putString("mac", clean).apply()
        }
        return clean
    }

    /**
     * Besides emptying the snapshot, this re-arms the reactivation flag and the PanelSessionState
     * logout guard, so a later reactivation or logout can run again.
     */
    fun clearPendingSnapshot(context: Context) {
        runCatching {
            context.applicationContext.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }
        reactivationInProgress.set(false)
        PanelSessionState.resetLogoutGuard()
    }

    /**
     * Builds the POST for register_pending_device, or for clear_mac_credentials when
     * clearCredentials is set. It returns null when the users API is blank or the snapshot has no
     * MAC.
     */
    private fun pendingRequest(snapshot: DeviceSnapshot, clearCredentials: Boolean, reason: String, panelSession: PanelSessionState.Snapshot): Request? {
        val api = VxEndpointRuntime.Api.USERS_PANEL_API
        if (api.isBlank() || snapshot.mac.isBlank()) return null
        val form = FormBody.Builder()
            .add("api_action", if (clearCredentials) "clear_mac_credentials" else "register_pending_device")
            .add("mac", snapshot.mac)
            .add("device_type", snapshot.deviceType)
            .add("nome_cliente", snapshot.nome)
            .add("whatsapp", snapshot.whatsapp)
            .add("device_name", snapshot.deviceName)
            .add("device_brand", snapshot.deviceBrand)
            .add("device_model", snapshot.deviceModel)
            .add("android_version", snapshot.androidVersion)
            .add("app_version", snapshot.appVersion)
            .add("android_id", snapshot.androidId)
            .add("reason", reason)
            .add("expected_session_token", panelSession.token)
            .add("expected_credentials_signature", panelSession.credentialsSignature)
            .add("logout_event_id", PanelSessionState.newLogoutEventId())
            .build()
        val request = Request.Builder()
            .url(api)
            .post(form)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache, no-store, max-age=0")
            .apply {
                val appToken = VxEndpointRuntime.getAppToken()
                if (appToken.isNotBlank()) header(VxEndpointRuntime.appTokenHeaderName(), appToken)
            }
            .build()
        return request
    }

    /**
     * Captures the device snapshot and the panel session synchronously, then sends the request on
     * a new thread and returns at once. onDone runs on the main looper once, either when the
     * request finishes or after 2.5 seconds, whichever comes first.
     */
    fun ensurePendingRegistration(context: Context, clearCredentials: Boolean = false, reason: String = "login_screen", onDone: (() -> Unit)? = null) {
        val app = context.applicationContext
        val snapshot = captureDeviceSnapshot(app)
        // The session is read on the calling thread, before callers such as forceReactivation call
        // markLoggedOut, so the request carries the token that was active until then.
        val panelSession = PanelSessionState.snapshot(app)
        persistSnapshot(app, snapshot)
        // Shared between the timeout and the worker thread, and finishCallback uses it to run
        // onDone only once.
        val completed = AtomicBoolean(false)
        if (onDone != null) {
            // The 2.5-second timer lets the UI move on when the network is slow. A request that is
            // still running keeps going, and the callback does not fire a second time when it
            // ends.
            runCatching { Handler(Looper.getMainLooper()).postDelayed({ finishCallback(onDone, completed) }, 2500L) }
        }
        thread(name = "pending-device-register") {
            try {
                // When no request can be built, return@thread leaves the try block, but the
                // finally clause below still runs the callback.
                val request = pendingRequest(snapshot, clearCredentials, reason, panelSession) ?: return@thread
                // The body is read only so the response can be fully consumed and closed. Its
                // content is not used, and errors are ignored.
                panelHttp(app).newCall(request).execute().use { response ->
                    response.body?.string()
                }
            } catch (_: Throwable) {
            } finally {
                finishCallback(onDone, completed)
            }
        }
    }

    /**
     * The compareAndSet lets exactly one of the timeout and the worker run onDone. It normally
     * posts to the main looper; if posting throws, onDone runs on the current thread instead.
     */
    private fun finishCallback(onDone: (() -> Unit)?, completed: AtomicBoolean) {
        if (onDone == null || !completed.compareAndSet(false, true)) return
        runCatching {
            Handler(Looper.getMainLooper()).post { onDone() }
        }.onFailure { onDone() }
    }

    /**
     * True only when the value resolves to a positive instant at or before nowMillis. A blank
     * value, "0", "-", "null" or unparsable text counts as not expired.
     */
    fun isExpirationExpired(rawValue: String, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val value = rawValue.trim()
        if (value.isBlank() || value == "0" || value == "-" || value.equals("null", ignoreCase = true)) return false
        // Plain numbers under 100,000,000,000 are read as epoch seconds and multiplied by 1000, so
        // 1700000000 becomes 1700000000000 ms. Larger numbers are already milliseconds, and values
        // of zero or less become 0.
        val epoch = value.toLongOrNull()?.let { raw ->
            if (raw <= 0L) 0L else if (raw < 100_000_000_000L) raw * 1000L else raw
        } ?: run {
            // Patterns are tried in order, with time-bearing forms before date-only ones, and the
            // loop stops at the first one that yields a positive instant.
            val patterns = arrayOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssX",
                "dd/MM/yyyy HH:mm:ss",
                "dd/MM/yyyy HH:mm",
                "yyyy-MM-dd",
                "dd/MM/yyyy"
            )
            var parsed = 0L
            for (pattern in patterns) {
                // A date-only value is moved to 23:59:59.999 of that day in America/Sao_Paulo, so
                // an account stays valid through its whole last day.
                val endOfDay = pattern == "yyyy-MM-dd" || pattern == "dd/MM/yyyy"
                parsed = runCatching {
                    SimpleDateFormat(pattern, Locale.US).apply {
                        // Strict parsing rejects out-of-range parts such as month 13 instead of
                        // rolling them into the next year.
                        isLenient = false
                        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                    }.parse(value)?.let { date ->
                        if (endOfDay) {
                            Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo")).apply {
                                time = date
                                set(Calendar.HOUR_OF_DAY, 23)
                                set(Calendar.MINUTE, 59)
                                set(Calendar.SECOND, 59)
                                set(Calendar.MILLISECOND, 999)
                            }.timeInMillis
                        } else {
                            date.time
                        }
                    } ?: 0L
                }.getOrDefault(0L)
                if (parsed > 0L) break
            }
            parsed
        }
        // 1..nowMillis excludes 0, which is how unparsed or non-positive values end up as not
        // expired.
        return epoch in 1..nowMillis
    }

    /**
     * Pushes a non-blank expiration to AuthSessionManager and to the UserDB row, each step
     * isolated. UserDB is rewritten only when a row exists and its stored value differs.
     */
    private fun syncLocalExpiration(context: Context, rawValue: String) {
        val value = rawValue.trim()
        if (value.isBlank()) return
        val app = context.applicationContext
        runCatching { AuthSessionManager.updateExpiration(app, value) }
        runCatching {
            val db = UserDB.getInstance(app)
            val current = db.get() ?: return
            if (current["vencimento"].orEmpty().trim() == value) return
            // salvar takes the whole row, so every other column is copied back from the current
            // row and only the expiration changes.
            db.salvar(
                current["mac"].orEmpty(),
                current["dns"].orEmpty(),
                current["username"].orEmpty(),
                current["password"].orEmpty(),
                value,
                current["nome_cliente"].orEmpty(),
                current["whatsapp"].orEmpty()
            )
        }
    }

    /**
     * Result of fastSessionCheck. UNKNOWN covers network or parse failures and every reply that is
     * neither expired, terminal nor active.
     */
    enum class FastSessionState { ACTIVE, LOGIN_REQUIRED, EXPIRED, UNKNOWN }

    /**
     * Sends a device_pulse with the quick client and classifies the reply. Along the way it
     * updates the panel session token, syncs the expiration locally and may update the available
     * server list. Like lookupSingle it blocks, and any Throwable becomes UNKNOWN.
     */
    fun fastSessionCheck(context: Context, macHint: String = ""): FastSessionState {
        val app = context.applicationContext
        runCatching { VxEndpointRuntime.init(app) }
        return try {
            val snapshot = captureDeviceSnapshot(app)
            // The snapshot MAC comes first and the normalized hint is used only when it is blank.
            // With neither, the result is LOGIN_REQUIRED without any request.
            val mac = snapshot.mac.ifBlank { normalizeLookupMac(macHint) }
            if (mac.isBlank()) return FastSessionState.LOGIN_REQUIRED

            val form = FormBody.Builder()
                .add("api_action", "device_pulse")
                .add("mac", mac)
                .add("device_type", snapshot.deviceType)
                .add("session_token", PanelSessionState.snapshot(app).token)
                .add("device_name", snapshot.deviceName)
                .add("device_brand", snapshot.deviceBrand)
                .add("device_model", snapshot.deviceModel)
                .add("android_version", snapshot.androidVersion)
                .add("app_version", snapshot.appVersion)
                .add("android_id", snapshot.androidId)
                .add("nome_cliente", snapshot.nome)
                .add("whatsapp", snapshot.whatsapp)
                .build()
            val request = Request.Builder()
                .url(VxEndpointRuntime.Api.USERS_PANEL_API)
                .post(form)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .apply {
                    val appToken = VxEndpointRuntime.getAppToken()
                    if (appToken.isNotBlank()) header(VxEndpointRuntime.appTokenHeaderName(), appToken)
                }
                .build()
            quickPanelHttp(app).newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // An unparsable body gives UNKNOWN rather than a logout, so a garbled reply does
                // not end the session.
                val json = parsePanelJson(raw) ?: return FastSessionState.UNKNOWN
                val payload = findPayloadObject(json)
                // The token from the reply is handed to PanelSessionState on every parsed pulse,
                // before any of the checks below.
                PanelSessionState.updateToken(app, firstString(json, payload, "session_token"))
                val status = normalizeStatus(firstString(json, payload, "status", "state"))
                val registered = firstBoolean(json, payload, "mac_registered", "registered", "cadastrado")
                val hasCredentials = firstBoolean(json, payload, "mac_has_credentials", "has_credentials")
                val blockReason = firstString(json, payload, "block_reason", "reason").trim().lowercase(Locale.ROOT)
                // These block reasons mean the account or device is gone on the panel, and they
                // make the state terminal below.
                val revokedReason = blockReason in setOf(
                    "user_deleted", "credentials_removed", "mac_not_registered", "device_removed", "account_removed"
                )

                val parsedServers = runCatching { MultiServerManager.parseFromResponse(json) }.getOrElse { emptyList() }
                // A declared count of 0 or less falls back to the parsed size. With 3 declared and
                // 2 parsed, the set is partial and the signature branch is not used.
                val expectedServers = firstInt(json, payload, "server_count", "servers_count", "total_servers", "servidores_total")
                    .takeIf { it > 0 } ?: parsedServers.size
                val panelServerSetComplete = parsedServers.isNotEmpty() &&
                    (expectedServers <= 0 || parsedServers.size >= expectedServers)
                val setupInProgress = MultiServerManager.isServerSwitchSettling(app)

                // When the server set is complete and the local credentials are still allowed, the
                // available servers are synced from the panel as a side effect. A partial list
                // counts as unchanged. Without servers, the signatures are compared
                // case-insensitively, and only while no server switch is settling.
                val credentialsChanged = when {
                    panelServerSetComplete -> {
                        val localAllowed = MultiServerManager.activeCredentialsAreAllowed(app, parsedServers)
                        if (localAllowed) {
                            MultiServerManager.syncAvailableFromPanel(app, parsedServers)
                        }
                        !localAllowed && !setupInProgress
                    }
                    parsedServers.isNotEmpty() -> {
                        // Lista parcial de servidores não conta como troca de credenciais.
                        false
                    }
                    else -> {
                        val remoteSignature = firstString(json, payload, "credentials_signature", "credential_signature", "credentials_hash").trim()
                        val localSignature = MultiServerManager.credentialsSignature(app)
                        !setupInProgress && remoteSignature.isNotBlank() && localSignature.isNotBlank() && !remoteSignature.equals(localSignature, true)
                    }
                }

                val expiration = firstString(json, payload, "vencimento", "expiration", "expires_at").trim()
                // Any of three signals counts: status "expired", block reason "expired", or a
                // vencimento already in the past.
                val expired = status == "expired" || blockReason == "expired" || isExpirationExpired(expiration)
                // The expiration is synced even when it marks the account expired, so local
                // screens show the panel's date.
                if (expiration.isNotBlank()) syncLocalExpiration(app, expiration)

                val forcedLogout = firstBoolean(json, payload, "logout", "force_logout") == true ||
                    firstBoolean(json, payload, "force_login", "login_required") == true
                // Besides a forced logout or a revoked reason, both flags must be explicitly
                // false. A reply that leaves either one out never counts as terminal on that
                // ground alone.
                val terminal = forcedLogout || revokedReason || hasCredentials == false && registered == false

                // Precedence: expiry wins over a forced logout, and both win over an active
                // status, so an active but expired account is reported as EXPIRED.
                when {
                    expired -> FastSessionState.EXPIRED
                    terminal -> FastSessionState.LOGIN_REQUIRED
                    status == "" -> FastSessionState.ACTIVE
                    credentialsChanged -> FastSessionState.UNKNOWN
                    else -> FastSessionState.UNKNOWN
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w("MacPanelSync", "Falha no device_pulse: ${e.javaClass.simpleName}: ${e.message}")
            FastSessionState.UNKNOWN
        }
    }

    /**
     * Runs once until clearPendingSnapshot re-arms the flag. It tells the panel to clear this
     * MAC's credentials, marks the session logged out, wipes each local account store and opens
     * LoginActivity with reactivation extras.
     */
    fun forceReactivation(context: Context, mensagem: String, reason: String, clearRemoteCredentials: Boolean = true) {
        val app = context.applicationContext
        // A second caller while a reactivation or logout is in progress returns here without
        // touching local state.
        if (!reactivationInProgress.compareAndSet(false, true)) return
        persistSnapshot(app, captureDeviceSnapshot(app))
        // Registro remoto é melhor esforço, em segundo plano.
        ensurePendingRegistration(app, true, reason)
        PanelSessionState.markLoggedOut(app)

        // Limpeza local: cada etapa é isolada das demais.
        runCatching { SharedPlayerManager.release() }
        runCatching { UserDB.getInstance(app).limpar() }
        runCatching { MultiServerManager.clearAll(app) }
        runCatching { AuthSessionManager.clearSession(app, true) }
        runCatching {
            app.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).edit().clear().apply()
        }
        runCatching { AppBackgroundManager.switchOwner(app, 0) }
        runCatching { PanelProfileManager.clearAccountCache(app) }

        // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
        // together with NEW_TASK removes the existing back stack, so the user cannot navigate back
        // into the wiped session.
        val loginIntent = Intent(app, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("mensagem", mensagem)
            putExtra("force_clean_login", true)
            putExtra("reactivation_pending", true)
            putExtra("pending_reason", reason)
        }
        // The launch is posted to the main looper. If posting fails, it is attempted directly on
        // the current thread.
        runCatching {
            Handler(Looper.getMainLooper()).post {
                runCatching { app.startActivity(loginIntent) }
            }
        }.onFailure {
            runCatching { app.startActivity(loginIntent) }
        }
    }

    /**
     * Converts a lookup into candidate server profiles. A returned list keeps only complete
     * profiles. Without one, the top-level dns, username and password form one primary profile,
     * but only when all three are non-blank.
     */
    private fun panelServers(result: LookupResult): List<MultiServerManager.ServerProfile> {
        return if (result.servers.isNotEmpty()) {
            result.servers.filter { it.isComplete() }
        } else if (result.dns.isNotBlank() && result.username.isNotBlank() && result.password.isNotBlank()) {
            listOf(
                MultiServerManager.ServerProfile(
                    "panel_primary",
                    "Servidor principal",
                    result.dns,
                    result.username,
                    result.password,
                    true
                )
            )
        } else emptyList()
    }

    /**
     * Decides whether the panel's credentials differ from the local ones. It tries a complete
     * server set first, then signatures, then a direct comparison with the UserDB row.
     */
    fun panelCredentialsChanged(context: Context, result: LookupResult): Boolean {
        val app = context.applicationContext
        val servers = panelServers(result)
        // A set counts as complete when no count was declared or at least that many profiles are
        // usable. If the local credentials are allowed, the available list is synced and nothing
        // has changed; otherwise it counts as changed unless a server switch is settling.
        if (servers.isNotEmpty() && (result.serverCount <= 0 || servers.size >= result.serverCount)) {
            val localAllowed = MultiServerManager.activeCredentialsAreAllowed(app, servers)
            if (localAllowed) {
                MultiServerManager.syncAvailableFromPanel(app, servers)
                return false
            }
            return !MultiServerManager.isServerSwitchSettling(app)
        }
        if (servers.isNotEmpty()) {
            // Lista parcial de servidores não é tratada como alteração.
            return false
        }

        // Signatures decide the answer only when both are non-blank and no switch is settling, and
        // they are compared case-insensitively.
        val localSignature = MultiServerManager.credentialsSignature(app)
        val remoteSignature = result.credentialsSignature.trim()
        if (!MultiServerManager.isServerSwitchSettling(app) && localSignature.isNotBlank() && remoteSignature.isNotBlank()) {
            return !localSignature.equals(remoteSignature, true)
        }

        // A missing or unreadable UserDB row counts as changed.
        val localAuth = try { UserDB.getInstance(app).get() } catch (_: Exception) { null }
            ?: return true

        val localDns = localAuth["dns"].orEmpty().trim()
        val localUser = localAuth["username"].orEmpty().trim()
        val localPass = localAuth["password"].orEmpty()

        // Only a reply with all three credentials can count as changed. The DNS is compared
        // trimmed and case-insensitively, the username trimmed and exactly, and the password
        // exactly with no trimming.
        return result.dns.isNotBlank() && result.username.isNotBlank() && result.password.isNotBlank() && (
            !result.dns.trim().equals(localDns, ignoreCase = true) ||
            result.username.trim() != localUser ||
            result.password != localPass
            )
    }

    /**
     * Applies a lookup to local state. It returns true only when it launches the block screen.
     * Expiry, a cancelled session, credential changes and other statuses all return false without
     * logging out here, and nothing is done when no usable session exists.
     */
    fun enforcePanelState(context: Context, result: LookupResult): Boolean {
        val app = context.applicationContext
        val sessionActive = runCatching { SessionPersistenceGuard.hasUsableSession(app) }.getOrDefault(false)
        val local = try { UserDB.getInstance(app).get() } catch (_: Exception) { null }
        if (!sessionActive) return false

        // The token is adopted only from an active reply that carries one.
        if (result.status == "" && result.sessionToken.isNotBlank()) {
            PanelSessionState.updateToken(app, result.sessionToken)
        }
        // Uses the same three expiry signals as fastSessionCheck.
        val panelExpired =
            result.status == "expired" || result.blockReason == "expired" || isExpirationExpired(result.vencimento)
        // Uma renovação local ativa prevalece sobre o vencimento informado pelo painel.
        if (panelExpired && PaymentRenewalApplier.hasActiveLocalRenewal(app)) {
            // The renewal's own expiry text replaces the panel date, and no other panel data is
            // applied in this pass.
            AuthSessionManager.updateExpiration(app, PaymentRenewalApplier.expiryText(app))
            return false
        }
        // The expired date is stored locally, but the session is left in place for the caller to
        // handle.
        if (panelExpired) {
            syncLocalExpiration(app, result.vencimento)
            return false
        }

        // Logout, forced login or a revoked reason only stops processing here. Clearing the
        // session is left to other code.
        val cancelled = result.logout || result.forceLogin || setOf(
            "user_deleted", "credentials_removed", "mac_not_registered", "device_removed", "account_removed"
        ).contains(result.reason.trim().lowercase(Locale.ROOT))
        if (cancelled) return false

        // An inactive status, a blocked flag or an inactive or tv_blocked reason opens
        // DeviceBlockedActivity, using raw for the screen contents and a default Portuguese
        // message.
        if (result.status == "inactive" || result.blocked || result.blockReason == "tv_blocked" || result.blockReason == "inactive") {
            forcarBloqueio(app, result.blockMessage.ifBlank { "Acesso bloqueado pelo painel." }, result.raw)
            return true
        }

        if (result.status == "") {
            // When the credentials changed, branding and profile are not updated from this reply.
            if (panelCredentialsChanged(app, result)) return false
            try {
                // The logo version comes from "logo_version", then "logo_updated_at", then 0.
                // Branding failures are ignored so the profile sync still runs.
                PanelBrandingManager.updateRemoteBranding(
                    app,
                    result.revendedorId,
                    result.logoUrl,
                    result.raw?.optLong("logo_version", result.raw.optLong("logo_updated_at", 0L)) ?: 0L,
                    result.raw?.optString("branding_revision").orEmpty()
                )
            } catch (_: Exception) {}
            try {
                PanelProfileManager.applyRemoteProfile(
                    app,
                    result.lookupMac,
                    result.nome,
                    result.whatsapp,
                    result.profileImageUrl,
                    result.profileUpdatedAt
                )
            } catch (_: Exception) {}
            // Uses the row read at the top. If the row is missing, no local fields are updated.
            if (local != null) {
                val localExpiration = local["vencimento"].orEmpty().trim()
                // Blank panel values keep the local ones, so a reply without vencimento or name
                // never clears them.
                val remoteExpiration = result.vencimento.trim().ifBlank { localExpiration }
                val nextName = result.nome.ifBlank { local["nome_cliente"].orEmpty() }
                val nextPhone = result.whatsapp.ifBlank { local["whatsapp"].orEmpty() }
                // UserDB is rewritten only when the expiration, name or phone actually differ, and
                // AuthSessionManager is updated only for a non-blank expiration.
                if (remoteExpiration != localExpiration || nextName != local["nome_cliente"].orEmpty() || nextPhone != local["whatsapp"].orEmpty()) {
                    try {
                        UserDB.getInstance(app).salvar(
                            local["mac"].orEmpty(),
                            local["dns"].orEmpty(),
                            local["username"].orEmpty(),
                            local["password"].orEmpty(),
                            remoteExpiration,
                            nextName,
                            nextPhone
                        )
                        if (remoteExpiration.isNotBlank()) AuthSessionManager.updateExpiration(app, remoteExpiration)
                    } catch (_: Exception) {}
                }
            }
            return false
        }

        // Demais estados não removem a sessão local.
        return false
    }

    /**
     * Fire-and-forget form of verifyCurrentSessionAsync; the decision is discarded.
     */
    fun syncFromPanel(context: Context) {
        verifyCurrentSessionAsync(context)
    }

    /**
     * Runs lookupSync and enforcePanelState on a background daemon thread, so the blocking network
     * call stays off the caller's thread.
     */
    fun verifyCurrentSessionAsync(context: Context, onComplete: ((Boolean) -> Unit)? = null) {
        val app = context.applicationContext

        thread(isDaemon = true, name = "panel-session-guard") {
            val decision = runCatching {
                // A failed lookup resolves to false, the same value as "no block screen shown",
                // and exceptions are also mapped to false.
                val lookup = lookupSync(app, preferredDeviceMac(app)) ?: return@runCatching false
                enforcePanelState(app, lookup)
            }.getOrElse { false }
            // The callback runs on the worker thread, not the main thread, so UI work inside it
            // must switch threads.
            onComplete?.invoke(decision)
        }
    }

    /**
     * When both the reactivation flag and the PanelSessionState logout guard can be taken, this
     * clears the panel credentials in the background, wipes local stores and marks the session
     * logged out. Otherwise it just invokes onDone on the caller's thread.
     */
    fun clearPanelCredentialsOnLogout(context: Context, onDone: (() -> Unit)? = null) {
        val app = context.applicationContext
        if (reactivationInProgress.compareAndSet(false, true) && PanelSessionState.beginLogout()) {
            // onDone is passed through, so it runs on the main looper after the request ends or
            // 2.5 seconds pass, not when the local wipe below finishes.
            ensurePendingRegistration(app, true, "app_logout", { onDone?.invoke() })
            runCatching { SharedPlayerManager.release() }
            runCatching { UserDB.getInstance(app).limpar() }
            runCatching { MultiServerManager.clearAll(app) }
            runCatching { AuthSessionManager.clearSession(app, true) }
            runCatching {
                app.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                    .edit().clear().apply()
            }
            runCatching { AppBackgroundManager.switchOwner(app, 0) }
            runCatching { PanelProfileManager.clearAccountCache(app) }
            // Unlike forceReactivation, this path also clears the startup preloader and does not
            // open any activity.
            runCatching { VxCoreStartupPreloader.clear() }
            PanelSessionState.markLoggedOut(app)
            return
        }
        onDone?.invoke()
    }

    /**
     * Logs out because the panel demanded it or the session expired. It reports the event to the
     * panel, wipes local data and opens LoginActivity with session_expired set accordingly.
     */
    fun forcarLogout(context: Context, mensagem: String, sessionExpired: Boolean = false) {
        val appContext = context.applicationContext

        // An expired-session logout is skipped entirely while PaymentFlowGuard protects it, so a
        // payment in progress keeps its session.
        if (sessionExpired && PaymentFlowGuard.isProtectingExpiredLogout(appContext)) {
            return
        }

        if (!reactivationInProgress.compareAndSet(false, true)) {
            return
        }

        // Once the reactivation flag is taken here, a refused logout guard returns without
        // clearing it. Only clearPendingSnapshot resets it.
        if (!PanelSessionState.beginLogout()) {
            return
        }

        // The snapshot is persisted before the request, so the stored details are the ones sent
        // with clear_mac_credentials.
        runCatching { persistSnapshot(appContext, captureDeviceSnapshot(appContext)) }
        // The reason reported to the panel is "expired" for expired sessions and "panel_logout"
        // otherwise.
        ensurePendingRegistration(
            appContext,
            clearCredentials = true,
            reason = if (sessionExpired) "expired" else "panel_logout"
        )
        // Ordem: 1) snapshot, 2) register_pending_device, 3) limpeza.

        try { UserDB.getInstance(appContext).limpar() } catch (_: Exception) {}
        try { MultiServerManager.clearAll(appContext) } catch (_: Exception) {}
        try { AuthSessionManager.clearSession(appContext, true) } catch (_: Exception) {}
        try {
            appContext.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}
        try {
            AppBackgroundManager.switchOwner(appContext, 0)
        } catch (_: Exception) {}
        try { PanelProfileManager.clearAccountCache(appContext) } catch (_: Exception) {}
        try { VxCoreStartupPreloader.clear() } catch (_: Exception) {}

        // Marked after the wipe, but the request above already captured the earlier session token.
        PanelSessionState.markLoggedOut(appContext)

        // Unlike forceReactivation, the activity is started directly on the calling thread, and a
        // launch failure is ignored.
        val intent = Intent(appContext, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("mensagem", mensagem)
            putExtra("session_expired", sessionExpired)
            putExtra("force_clean_login", true)
        }
        try {
            appContext.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Opens DeviceBlockedActivity with its contents taken from the raw panel JSON. For each value
     * it tries the block_ key, then a secondary key, then a default.
     */
    fun forcarBloqueio(context: Context, mensagem: String, raw: JSONObject? = null) {
        val app = context.applicationContext
        val intent = Intent(app, DeviceBlockedActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // The title defaults to "Acesso bloqueado", while LookupResult.blockTitle uses
            // "Aparelho bloqueado", so the two can differ for the same reply.
            putExtra("title", raw?.optString("block_title").orEmpty().ifBlank { "Acesso bloqueado" })
            putExtra("message", raw?.optString("block_message").orEmpty().ifBlank { mensagem })
            // The background falls back to the maintenance background, so one screen can serve
            // both blocking and maintenance.
            putExtra("background", raw?.optString("block_background").orEmpty().ifBlank { raw?.optString("maintenance_background").orEmpty() })
            putExtra("logo", raw?.optString("block_logo_url").orEmpty().ifBlank { raw?.optString("logo").orEmpty() })
            putExtra("qrcode", raw?.optString("block_qrcode_payload").orEmpty().ifBlank { raw?.optString("block_qrcode_url").orEmpty() })
            // The QR code is shown unless the panel explicitly sends block_show_qrcode false; a
            // null raw also shows it.
            putExtra("show_qrcode", raw?.optBoolean("block_show_qrcode", true) ?: true)
            putExtra("reason", raw?.optString("block_reason").orEmpty())
        }
        try {
            app.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Opens the block screen from an optional LookupResult by passing its raw JSON to
     * forcarBloqueio.
     */
    fun abrirTelaBloqueio(context: Context, mensagem: String, result: LookupResult? = null) {
        forcarBloqueio(context, mensagem, result?.raw)
    }

    private fun md5Compat(s: String): String {
        return try {
            val md = MessageDigest.getInstance("")
            val digest = md.digest(s.toByteArray(Charsets.UTF_8))
            buildString {
                digest.forEach { b ->
                    append(String.format("", b))
                }
            }
        } catch (_: Exception) {
            ""
        }
    }
}
