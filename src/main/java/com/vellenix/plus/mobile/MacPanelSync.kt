/*
 * Keeps the locally saved account in step with the remote panel, using the device MAC as the
 * lookup key. lookupSync sends several GET requests and one POST for the same MAC. parseResponse
 * and parseLookupJson turn each reply into a LookupResult, and lookupSync keeps the best-ranked
 * one. syncFromPanel runs that lookup on a worker thread, then forces logout, shows the block
 * screen, or reconciles servers and rewrites the UserDB record. The two logout paths and the
 * non-maintenance block path wipe the same local stores. The logout paths also mark the session
 * logged out and send a clear_mac_credentials request to the panel on a separate thread.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.vellenix.plus.PanelProfileManager
import com.vellenix.plus.PaymentFlowGuard
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Sincronização com o painel usando o MAC como identidade.
 */
object MacPanelSync {

    /**
     * Created on first use and shared by every lookup and by the remote clear. The connect timeout
     * is 7 s and read/write timeouts are 10 s, so one failing request can block its thread for
     * several seconds.
     */
    private val http: OkHttpClient by lazy {
        AppHttp.newBuilder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * A flattened view of one panel reply. status has already been normalized by parseLookupJson.
     * raw keeps the whole JSON so that block-screen fields such as block_message and block_title
     * can be read later.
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
        val revendedorId: Int,
        val logoUrl: String,
        val blocked: Boolean,
        val blockReason: String,
        val sessionToken: String,
        val credentialsSignature: String,
        val raw: JSONObject?
    )

    /**
     * Blocking network call, so it must run off the Android main thread. It returns null when the
     * MAC normalizes to blank, or when every request fails or returns no parsable JSON object.
     */
    fun lookupSync(context: Context, mac: String): LookupResult? {
        val macLimpo = DeviceIdentity.normalizeMac(mac)
        if (macLimpo.isBlank()) return null

        /**
         * Collects one entry per request that produced a result. Failed attempts add nothing
         * because executeLookup returns null for them.
         */
        val resultados = mutableListOf<LookupResult>()
        val deviceType = DeviceFormFactor.type(context)
        /**
         * The token is read once here for the GET URLs. The POST below reads a fresh snapshot.
         */
        val sessionToken = PanelSessionState.snapshot(context).token

        /**
         * First pass, without panel_login. buildLookupUrls yields at most two distinct URLs, the
         * app route and the direct API URL.
         */
        for (url in buildLookupUrls(macLimpo, deviceType, includePanelLogin = false, sessionToken = sessionToken)) {
            executeLookup(
                Request.Builder()
                    .url(url)
                    .get()
                    .header("Cache-Control", "no-cache, no-store")
                    .build()
            )?.let { resultados.add(it) }
        }

        /**
         * Second pass with the panel_login flags. The GETs and the POST run one after another, so
         * in the worst case their timeouts add up.
         */
        for (url in buildLookupUrls(macLimpo, deviceType, includePanelLogin = true, sessionToken = sessionToken)) {
            executeLookup(
                Request.Builder()
                    .url(url)
                    .get()
                    .header("Cache-Control", "no-cache, no-store")
                    .build()
            )?.let { resultados.add(it) }
        }

        /**
         * Any exception here only drops the POST result. The GET results already collected are
         * kept.
         */
        runCatching {
            val form = FormBody.Builder()
                .add("api_action", "mac_lookup")
                .add("panel_login", "1")
                .add("fast_panel_login", "1")
                .add("include_servers", "1")
                .add("multi_server", "1")
                .add("mac", macLimpo)
                .add("device_type", deviceType)
                .add("session_check", "1")
                .add("session_token", PanelSessionState.snapshot(context).token)
                .build()

            executeLookup(
                Request.Builder()
                    .url(BaseUrl.Api.USERS_PANEL_API)
                    .post(form)
                    .header("Cache-Control", "no-cache, no-store")
                    .header("Pragma", "no-cache")
                    .build()
            )?.let { resultados.add(it) }
        }

        /**
         * Ranks by status level, then server count, then complete credentials, then DNS list size.
         * For two success results, one device-blocked with 5 servers and one unblocked with 1
         * server, the unblocked one wins (3 beats 2). maxWithOrNull returns null for an empty list
         * and keeps the earliest-added result on a full tie.
         */
        return resultados.maxWithOrNull(
            compareBy<LookupResult> { result ->
                when {
                    // Level 3 is the success status that is not blocked only for this device type.
                    result.status == "" && !isDeviceOnlyBlocked(result) -> 3
                    // Level 2 is success but blocked as mobile_blocked or tv_blocked.
                    result.status == "" -> 2
                    // A logout reply still outranks other non-success replies, so a logout signal
                    // is not hidden by a waiting reply from another endpoint.
                    result.logout -> 1
                    else -> 0
                }
            }
                .thenBy { it.servers.size }
                .thenBy { if (hasCompleteCredentials(it)) 1 else 0 }
                .thenBy { it.dnsList.size }
        )
    }

    /**
     * Requires the success status as well. Fields that contain only whitespace count as missing.
     */
    private fun hasCompleteCredentials(result: LookupResult): Boolean =
        result.status == "" &&
            result.dns.trim().isNotBlank() &&
            result.username.trim().isNotBlank() &&
            result.password.trim().isNotBlank()

    /**
     * Only these two reasons count as a device-only block. blockReason is already lowercased by
     * parseLookupJson, so the extra trim and lowercase change nothing for parsed results.
     */
    private fun isDeviceOnlyBlocked(result: LookupResult): Boolean {
        val reason = result.blockReason.trim().lowercase(Locale.US)
        return result.blocked && (reason == "mobile_blocked" || reason == "tv_blocked")
    }

    /**
     * Builds the same parameter set for the app route and for the direct API. linkedMapOf keeps
     * insertion order, so the panel_login keys always come after the base keys. Blank URLs are
     * dropped, and distinct removes a duplicate when both forms are identical.
     */
    private fun buildLookupUrls(macLimpo: String, deviceType: String, includePanelLogin: Boolean, sessionToken: String): List<String> {
        val params = linkedMapOf(
            "api_action" to "mac_lookup",
            "mac" to macLimpo,
            "device_type" to deviceType,
            "include_servers" to "1",
            "multi_server" to "1",
            "session_check" to "1",
            "session_token" to sessionToken,
            "" to System.currentTimeMillis().toString()
        )
        if (includePanelLogin) {
            params["panel_login"] = "1"
            params["fast_panel_login"] = "1"
        }

        return listOf(
            BaseUrl.appRoute("users", params),
            appendParams(BaseUrl.Api.USERS_PANEL_API, params)
        ).filter { it.isNotBlank() }.distinct()
    }

    /**
     * The HTTP status code is not checked. An error body is parsed like any other, and it only
     * becomes null if it holds no parsable JSON object or an exception is thrown.
     */
    private fun executeLookup(request: Request): LookupResult? {
        return try {
            http.newCall(request).execute().use { response ->
                parseResponse(response.body?.string()?.trim() ?: "")
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tolerates text before the first brace. For example, a body of OK followed by a JSON object
     * is parsed from the brace onward. With no brace, indexOf gives -1, which is coerced to 0, and
     * the startsWith check then rejects the text.
     */
    private fun parseResponse(text: String): LookupResult? {
        if (text.isBlank()) return null
        val trimmed = text.substring(text.indexOf('{').coerceAtLeast(0)).trim()
        if (!trimmed.startsWith("{")) return null

        // Malformed JSON yields null rather than a partial result.
        val json = try { JSONObject(trimmed) } catch (_: Exception) { return null }
        return parseLookupJson(json)
    }

    /**
     * Normalizes status first. success becomes the success status. Any other explicit status is
     * kept, lowercased, so Inactive becomes inactive. A missing status becomes the success status
     * when mac_has_credentials is true, not_registered when logout is true, and waiting otherwise.
     */
    private fun parseLookupJson(json: JSONObject): LookupResult {
        var status = json.optString("status").trim().lowercase(Locale.US)
        val macHasCredentials = json.optBoolean("mac_has_credentials", false)
        if (status != "success") {
            when {
                status.isNotBlank() -> Unit
                macHasCredentials || json.optBoolean("", false) -> status = ""
                json.optBoolean("logout", false) -> status = "not_registered"
                json.optBoolean("mac_pending", false) -> status = "waiting"
                else -> status = "waiting"
            }
        } else {
            status = ""
        }

        // The top-level object comes first, then the nested objects in the listed order.
        // fromSources scans nodes in the outer loop and keys in the inner loop, so any listed key
        // at the top level beats every nested value.
        val nodes = mutableListOf<JSONObject>().apply {
            add(json)
            listOf("data", "dados", "credenciais", "credentials", "usuario", "user", "account").forEach { key ->
                json.optJSONObject(key)?.let(::add)
            }
        }
        // Gathers every DNS-like value from all nodes in discovery order, without duplicates.
        // Array entries come before scalar fields within each node.
        val dnsCandidates = mutableListOf<String>()
        for (node in nodes) {
            (node.optJSONArray("dns_list") ?: node.optJSONArray("dns"))?.let { array ->
                for (i in 0 until array.length()) addDns(dnsCandidates, array.optString(i))
            }
            addDns(dnsCandidates, node.optString("dns"))
            addDns(dnsCandidates, node.optString("dns_selected"))
            addDns(dnsCandidates, node.optString("dns_salva"))
            addDns(dnsCandidates, node.optString("dns_url"))
            addDns(dnsCandidates, node.optString("base_url"))
            addDns(dnsCandidates, node.optString("url"))
            addDns(dnsCandidates, node.optString("host"))
        }

        // Sem DNS explícito, usa o primeiro candidato encontrado.
        val dns = nodes.fromSources("dns", "dns_selected", "dns_salva", "dns_url", "base_url", "url", "host")
            .trimEnd(*charArrayOf())
            .ifBlank { dnsCandidates.firstOrNull() ?: "" }
        // The chosen dns is inserted at the front only when it is missing from the list. If it was
        // already collected at position 2, it stays there, so dnsList[0] is not always equal to
        // dns.
        if (dns.isNotBlank() && dns !in dnsCandidates) dnsCandidates.add(0, dns)

        val username = nodes.fromSources("username", "login", "usuario", "user_name", "xtream_user", "user")
        val password = nodes.fromSources("password", "senha", "pass", "xtream_pass")

        // A success reply lacking dns, username or password is downgraded to waiting. The defaults
        // for macRegistered, macPending and macHasCredentials still use the pre-downgrade status.
        // For example, a success reply with no password gets status waiting but macPending false,
        // unless the reply sets it.
        return LookupResult(
            status = if (status == "" && (dns.isBlank() || username.isBlank() || password.isBlank())) "waiting" else status,
            macRegistered = json.optBoolean("mac_registered", status in setOf("waiting", "")),
            macPending = json.optBoolean("mac_pending", status == "waiting"),
            macHasCredentials = json.optBoolean("mac_has_credentials", status == ""),
            forceLogin = json.optBoolean("force_login", false),
            logout = json.optBoolean("logout", false),
            reason = nodes.fromSources("reason", "logout_reason", "pending_reason"),
            message = nodes.fromSources("message", "mensagem"),
            dns = dns,
            dnsList = dnsCandidates,
            servers = MultiServerManager.parseFromResponse(json),
            username = username,
            password = password,
            vencimento = nodes.fromSources("vencimento", "vencimento_painel", "vencimento_xui", "expiration", "expira"),
            nome = nodes.fromSources("nome_cliente", "nome", "name", "cliente"),
            whatsapp = nodes.fromSources("whatsapp", "telefone", "phone"),
            profileImageUrl = nodes.fromSources("profile_image_url"),
            profileUpdatedAt = nodes.fromSources("profile_updated_at").toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
            revendedorId = nodes.fromSources("revendedor_id", "owner_id", "usuario_id").toIntOrNull()?.coerceAtLeast(0) ?: 0,
            logoUrl = nodes.fromSources("logo_url", "revenda_logo_url"),
            blocked = json.optBoolean("blocked", false) || status in setOf("blocked", "device_blocked", "disabled", "banned"),
            blockReason = json.optString("block_reason").trim().lowercase(Locale.US),
            sessionToken = nodes.fromSources("session_token"),
            credentialsSignature = nodes.fromSources("credentials_signature"),
            raw = json
        )
    }

    /**
     * Trimmed values and the literal text null count as absent. The result is empty when no node
     * has any of the keys.
     */
    private fun List<JSONObject>.fromSources(vararg keys: String): String {
        for (node in this) {
            for (key in keys) {
                val value = node.optString(key).trim()
                if (value.isNotBlank() && value != "null") return value
            }
        }
        return ""
    }

    /**
     * Deduplication uses exact string equality, so two spellings that differ only by a trailing
     * slash or by case are both kept.
     */
    private fun addDns(list: MutableList<String>, raw: String?) {
        val value = raw?.trim().orEmpty().trimEnd(*charArrayOf())
        if (value.isNotBlank() && value != "null" && value !in list) list.add(value)
    }

    /**
     * Skips parameters with a blank key or value, and keys already in the URL. A base URL that
     * already carries api_action keeps its own value, and later parameters are joined with an
     * ampersand. A blank session token is therefore omitted entirely.
     */
    private fun appendParams(baseUrl: String, params: Map<String, String>): String {
        var url = baseUrl
        for ((key, value) in params) {
            if (key.isBlank() || value.isBlank() || hasQueryKey(url, key)) continue
            val separator = if (url.contains("?")) "&" else "?"
            url += "$separator${encode(key)}=${encode(value)}"
        }
        return url
    }

    /**
     * The key is regex-escaped and must follow the start, a question mark or an ampersand, so mac
     * does not match inside xmac=.
     */
    private fun hasQueryKey(url: String, key: String): Boolean =
        Regex("(?:^|[?&])${Regex.escape(key)}=").containsMatchIn(url)

    /**
     * URLEncoder uses form encoding, so spaces become plus signs. On failure the raw value is used
     * unencoded.
     */
    private fun encode(value: String): String = try {
        URLEncoder.encode(value, "UTF-8")
    } catch (_: Exception) {
        value
    }

    /**
     * Atualiza em uma thread própria os dados da conta a partir do painel.
     * Força logout ou bloqueio quando o painel indicar.
     */
    fun syncFromPanel(context: Context) {
        // The application context is used so the worker thread does not keep an Activity alive.
        val appCtx = context.applicationContext
        // Fire-and-forget. There is no callback, and every exception is swallowed by the outer
        // catch.
        thread(name = "mac-panel-sync") {
            try {
                // Without a stored account or a stored MAC, nothing is looked up or changed.
                val cred = UserDB(appCtx).get() ?: return@thread
                val mac = cred["mac"]?.trim().orEmpty()
                if (mac.isBlank()) return@thread

                // When every lookup fails, nothing local changes, so a network outage never logs
                // the user out.
                val lookup = lookupSync(appCtx, mac) ?: return@thread

                // Branding and profile are applied before the logout and block checks. A logout or
                // non-maintenance block that follows clears them again.
                PanelBrandingManager.save(appCtx, lookup.revendedorId, lookup.logoUrl)
                PanelProfileManager.applyRemoteProfile(
                    context = appCtx,
                    mac = mac,
                    remoteName = lookup.nome,
                    remoteWhatsapp = lookup.whatsapp,
                    remoteImageUrl = lookup.profileImageUrl,
                    remoteUpdatedAt = lookup.profileUpdatedAt
                )

                // A reply counts as a logout when it has the logout or force_login flag, when its
                // status is not_registered, or when it is waiting, pending and has no credentials.
                // For example, a reply with no status, mac_pending true and mac_has_credentials
                // false becomes waiting with macHasCredentials false, which forces logout.
                val isLogout = lookup.logout || lookup.forceLogin ||
                    lookup.status == "not_registered" ||
                    (lookup.status == "waiting" && lookup.macPending && !lookup.macHasCredentials)

                if (isLogout) {
                    val msg = lookup.message.takeIf { it.isNotBlank() }
                        ?: "Sua conta foi removida ou as credenciais foram apagadas no painel."
                    // Falls back to a generic reason when the panel gives none.
                    forcarLogout(appCtx, msg, lookup.reason.ifBlank { "panel_session_invalid" })
                    return@thread
                }

                // An expired block goes to logout instead of the block screen. forcarLogout
                // ignores it while PaymentFlowGuard protects the payment flow.
                if (lookup.blocked && lookup.blockReason == "expired") {
                    forcarLogout(appCtx, "Conta vencida. Faça login novamente.", "expired")
                    return@thread
                }

                // Checked before the success gate because inactive is a non-success status.
                if (lookup.status == "inactive") {
                    forcarBloqueio(appCtx, "Sua conta não está mais ativa no painel.", lookup.raw)
                    return@thread
                }

                // Any other non-success status, for example waiting with credentials, stops here
                // and leaves the stored account untouched.
                if (lookup.status != "") return@thread

                // Only these two reasons get the mobile-specific message. tv_blocked and other
                // reasons fall through to the generic block below.
                if (lookup.blocked && lookup.blockReason in setOf("mobile_blocked", "inactive")) {
                    forcarBloqueio(appCtx, "Acesso por celular bloqueado pelo painel.", lookup.raw)
                    return@thread
                }

                // Uses the panel's block_message when present. forcarBloqueio would prefer that
                // field from raw anyway.
                if (lookup.blocked) {
                    val msg = lookup.raw?.optString("block_message")?.takeIf { it.isNotBlank() }
                        ?: "Aplicativo temporariamente indisponível."
                    forcarBloqueio(appCtx, msg, lookup.raw)
                    return@thread
                }

                // Sem lista de servidores, monta um a partir das credenciais principais.
                val fallbackServer = if (lookup.dns.isNotBlank() && lookup.username.isNotBlank() && lookup.password.isNotBlank()) {
                    // The key is derived from the dns and username, so the same pair gives the
                    // same key on every sync. The profile is marked primary because it is the only
                    // one.
                    listOf(
                        MultiServerManager.ServerProfile(
                            key = "legacy_${md5Compat(lookup.dns + "|" + lookup.username).take(20)}",
                            name = "Servidor principal",
                            dns = lookup.dns,
                            username = lookup.username,
                            password = lookup.password,
                            primary = true
                        )
                    )
                } else emptyList()

                // A non-empty server list from the panel always wins over the single fallback
                // profile.
                val serversAtualizados =
                    if (lookup.servers.isNotEmpty()) lookup.servers else fallbackServer

                // When no active profile can be reconciled, the stored account is not rewritten.
                val activeProfile = MultiServerManager.reconcilePanelSelection(appCtx, serversAtualizados)
                    ?: return@thread

                // Used to keep the saved expiry when the panel sends none.
                val vencimentoSalvo = cred["vencimento"]?.trim().orEmpty()
                val vencimentoEfetivo = lookup.vencimento.trim()

                // Só regrava a conta se vencimento, nome ou whatsapp mudaram.
                if ((vencimentoEfetivo.isNotBlank() && vencimentoEfetivo != vencimentoSalvo) ||
                    (lookup.nome.isNotBlank() && lookup.nome != cred["nome_cliente"]) ||
                    (lookup.whatsapp.isNotBlank() && lookup.whatsapp != cred["whatsapp"])
                ) {
                    // Runs only when expiry, name or WhatsApp changed. A change in just DNS,
                    // username or password does not by itself trigger this save. Blank remote
                    // values keep the stored ones.
                    UserDB(appCtx).salvar(
                        mac      = mac,
                        dns      = activeProfile.dns,
                        username = activeProfile.username,
                        password = activeProfile.password,
                        vencimento = vencimentoEfetivo.takeIf { it.isNotBlank() } ?: vencimentoSalvo,
                        nome     = lookup.nome.takeIf { it.isNotBlank() } ?: cred["nome_cliente"].orEmpty(),
                        whatsapp = lookup.whatsapp.takeIf { it.isNotBlank() } ?: cred["whatsapp"].orEmpty()
                    )
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Logout disparado pelo usuário. Limpa os dados locais da conta e pede ao
     * painel para limpar as credenciais deste MAC.
     */
    fun clearPanelCredentialsOnLogout(context: Context, onDone: (() -> Unit)? = null) {
        // The application context is used because the callback and the worker thread may outlive
        // the caller.
        val appCtx = context.applicationContext
        // When beginLogout refuses, onDone still runs, synchronously on the caller's thread, so a
        // waiting screen is not left hanging.
        if (!PanelSessionState.beginLogout()) {
            onDone?.invoke()
            return
        }

        // The snapshot is taken before markLoggedOut, so the remote request can carry the session
        // token and credentials signature the app held.
        val expected = PanelSessionState.snapshot(appCtx)
        // Must be read before UserDB is cleared on the next line, or only the device MAC fallback
        // would remain.
        val mac = sessionMac(appCtx)

        // Each store is cleared in its own try, so one failure does not stop the rest of the wipe.
        try { UserDB(appCtx).limpar() } catch (_: Exception) { }
        try { MultiServerManager.clearAll(appCtx) } catch (_: Exception) { }
        try { appCtx.mobileSharedPreferences("", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) { }
        try { SharedPanelStateBridge.clearSharedAccount(appCtx) } catch (_: Exception) { }
        try { appCtx.mobileSharedPreferences("continue_sync_state", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) { }
        try { PanelBrandingManager.clear(appCtx) } catch (_: Exception) { }
        try { PanelProfileManager.clearAccountCache(appCtx) } catch (_: Exception) { }
        // Runs after all local stores are wiped.
        PanelSessionState.markLoggedOut(appCtx)
        // The remote clear starts only after the local wipe. onDone fires when that request
        // finishes, whether it succeeded or failed.
        sendRemoteClear(appCtx, mac, expected, "app_logout", onDone)
    }

    /**
     * Prefers the MAC saved with the account and falls back to the device MAC. If both fail, it
     * returns an empty string and sendRemoteClear then skips the network call.
     */
    private fun sessionMac(context: Context): String =
        try {
            UserDB(context).get()?.get("mac")?.trim().orEmpty()
                .ifBlank { DeviceIdentity.normalizedMac(context) }
        } catch (_: Exception) {
            try { DeviceIdentity.normalizedMac(context) } catch (_: Exception) { "" }
        }

    /**
     * Asks the panel to clear this MAC's credentials. The expected token and signature let the
     * panel match the request to the session being ended.
     */
    private fun sendRemoteClear(
        context: Context,
        mac: String,
        expected: PanelSessionState.Snapshot,
        reason: String,
        onDone: (() -> Unit)?
    ) {
        // Runs on its own thread so callers, including forcarLogout, never block on the network.
        thread(name = "mac-panel-safe-logout") {
            try {
                // With a blank MAC no request is sent, but the finally block still delivers
                // onDone.
                if (mac.isNotBlank()) {
                    val form = FormBody.Builder()
                        .add("api_action", "clear_mac_credentials")
                        .add("mac", mac)
                        .add("device_type", DeviceFormFactor.type(context))
                        .add("reason", reason)
                        .add("expected_session_token", expected.token)
                        .add("expected_credentials_signature", expected.credentialsSignature)
                        .add("logout_event_id", PanelSessionState.newLogoutEventId())
                        .build()

                    // The body is read and discarded, and the result is not checked. Any failure
                    // is swallowed.
                    http.newCall(
                        Request.Builder()
                            .url(BaseUrl.Api.USERS_PANEL_API)
                            .post(form)
                            .build()
                    ).execute().use { it.body?.string() }
                }
            } catch (_: Exception) {
            } finally {
                // The finally block guarantees the callback runs exactly once per call.
                onDone?.let { callback ->
                    try {
                        // Delivered on the main looper so the callback can touch UI. If posting
                        // throws, it runs on this worker thread instead.
                        Handler(Looper.getMainLooper()).post { callback() }
                    } catch (_: Exception) {
                        callback()
                    }
                }
            }
        }
    }

    /**
     * Mostra a tela de bloqueio. Fora de manutenção, também limpa a conta salva localmente.
     * Se a tela de bloqueio não puder ser aberta, força logout.
     */
    fun forcarBloqueio(context: Context, mensagem: String, raw: JSONObject? = null) {
        // Uses the application context, which is why the intent below needs
        // FLAG_ACTIVITY_NEW_TASK.
        val appCtx = context.applicationContext
        // Block-screen data is saved before the activity starts so BlockedActivity can read it.
        // Fields from raw override the defaults, and show_qrcode defaults to true.
        try {
            appCtx.mobileSharedPreferences("block_screen", Context.MODE_PRIVATE).edit()
                .putString("title", raw?.optString("block_title")?.takeIf { it.isNotBlank() } ?: "Acesso bloqueado")
                .putString("message", raw?.optString("block_message")?.takeIf { it.isNotBlank() } ?: mensagem)
                .putBoolean("show_qrcode", raw?.optBoolean("block_show_qrcode", true) ?: true)
                .putString("qrcode_url", raw?.optString("block_qrcode_url") ?: "")
                .putString("qrcode_payload", raw?.optString("block_qrcode_payload") ?: raw?.optString("block_qrcode_url") ?: "")
                .putString("logo_url", raw?.optString("logo_url") ?: raw?.optString("revenda_logo_url") ?: "")
                .putString("background_url", raw?.optString("block_background") ?: raw?.optString("maintenance_background") ?: "")
                .putString("reason", raw?.optString("block_reason") ?: "")
                .apply()
        } catch (_: Exception) { }
        // A maintenance block keeps the saved account so the user can continue once maintenance
        // ends.
        val isMaintenance = raw?.optString("block_reason")?.equals("maintenance", ignoreCase = true) == true
        if (!isMaintenance) {
            try { UserDB(appCtx).limpar() } catch (_: Exception) { }
            try { MultiServerManager.clearAll(appCtx) } catch (_: Exception) { }
            try { appCtx.mobileSharedPreferences("", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) { }
            try { SharedPanelStateBridge.clearSharedAccount(appCtx) } catch (_: Exception) { }
            try { PanelBrandingManager.clear(appCtx) } catch (_: Exception) { }
            try { PanelProfileManager.clearAccountCache(appCtx) } catch (_: Exception) { }
            try { appCtx.mobileSharedPreferences("continue_sync_state", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) { }
        }
        try {
            // These flags clear the current task, so Back cannot return to the blocked content.
            val intent = Intent(appCtx, BlockedActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // If the activity cannot be started, forcarLogout runs with its default reason
            // instead.
            appCtx.startActivity(intent)
        } catch (_: Exception) {
            // Se a BlockedActivity não estiver disponível, usa logout como fallback seguro.
            forcarLogout(appCtx, mensagem)
        }
    }

    /**
     * Forced logout. It asks the panel to clear credentials, wipes local data and opens a clean
     * login screen.
     */
    fun forcarLogout(context: Context, mensagem: String, reason: String = "panel_logout") {
        val appCtx = context.applicationContext
        // Logout por expiração é ignorado enquanto o fluxo de pagamento estiver protegido.
        if (reason.trim().equals("expired", ignoreCase = true) &&
            PaymentFlowGuard.isProtectingExpiredLogout(appCtx)
        ) return
        // When beginLogout refuses, the call returns without wiping anything or opening the login
        // screen.
        if (!PanelSessionState.beginLogout()) return

        // Taken before markLoggedOut so the remote request carries the session that is ending.
        val expected = PanelSessionState.snapshot(appCtx)
        // sessionMac is read here, before UserDB is cleared below. The request thread then runs
        // alongside the local wipe.
        sendRemoteClear(appCtx, sessionMac(appCtx), expected, reason, null)
        try { UserDB(appCtx).limpar() } catch (_: Exception) { }
        try { MultiServerManager.clearAll(appCtx) } catch (_: Exception) { }
        try { appCtx.mobileSharedPreferences("", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) { }
        try { SharedPanelStateBridge.clearSharedAccount(appCtx) } catch (_: Exception) { }
        try { appCtx.mobileSharedPreferences("continue_sync_state", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) { }
        try { PanelBrandingManager.clear(appCtx) } catch (_: Exception) { }
        try { PanelProfileManager.clearAccountCache(appCtx) } catch (_: Exception) { }
        // Marked only after every store is wiped.
        PanelSessionState.markLoggedOut(appCtx)

        try {
            // The extras tell LoginActivity why the user was logged out and to start from a clean
            // login.
            val intent = Intent(appCtx, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("logged_out", true)
                .putExtra("logout_reason", mensagem)
                .putExtra("force_clean_login", true)
            // A failure to open the login screen is swallowed. The local data has already been
            // wiped.
            appCtx.startActivity(intent)
        } catch (_: Exception) { }
    }

    private fun md5Compat(s: String): String = try {
        val md = MessageDigest.getInstance("")
        md.digest(s.toByteArray()).joinToString("") { "".format(it) }
    } catch (_: Exception) { "" }
}
