/*
 * Stores the logged-in Xtream session in a SharedPreferences file and checks it against the
 * server's player_api. saveSession normalizes and writes the fields, and getSavedCredentials reads
 * them back into a Credentials snapshot. validateWithPlayerApi tries candidate base URLs in order
 * until one answers with user_info. A successful check stamps a time and an account key.
 * hasRecentValidatedSession compares that stamp with the credentials saved now, so switching
 * server or user makes the stamp stale. One OkHttpClient is built lazily and reused for every
 * validation.
 */
package com.vellenix.plus

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sessão deixada pelo login/painel: DNS Xtream, usuário, senha, lista de DNS, nome, WhatsApp e
 * vencimento, nas preferências de sessão. Valida as credenciais no player_api do servidor.
 */
object AuthSessionManager {
    // Arquivo de sessão compartilhado com MacPanelSync/VxLauncherBridgeActivity (mesmo nome).
    private const val PREFS = ""
    private const val KEY_HOST = "host"
    private const val KEY_USER = "user"
    private const val KEY_PASS = "pass"
    private const val KEY_DNS_LIST = "dns_list"
    private const val KEY_NOME = "nome_cliente"
    private const val KEY_WHATSAPP = "whatsapp"
    private const val KEY_VENCIMENTO = "vencimento"
    private const val KEY_VALIDATED_AT = "last_validated_at"
    private const val KEY_VALIDATED_ACCOUNT = "last_validated_account"

    /**
     * Snapshot of the saved session. Missing preferences come back as "" rather than null, and
     * isComplete decides whether the snapshot is usable for a login.
     */
    data class Credentials(
        val dns: String,
        val username: String,
        val password: String,
        val dnsListJson: String = "",
        val nome: String = "",
        val whatsapp: String = "",
        val vencimento: String = ""
    ) {
        /** DNS da lista salva (JSON), já normalizadas. */
        val dnsList: List<String>
            get() = try {
                // Blank JSON is read as an empty array. Malformed or non-array JSON throws and
                // falls into the catch, which gives an empty list.
                val arr = JSONArray(dnsListJson.ifBlank { "[]" })
                XtreamEndpoint.normalizeDnsList((0 until arr.length()).map { arr.optString(it) })
            } catch (_: Exception) {
                emptyList()
            }

        /**
         * Only the three access fields are required; the display fields nome, whatsapp and
         * vencimento may stay blank.
         */
        fun isComplete(): Boolean = dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }

    /**
     * Resultado da validação no player_api. isTransientFailure = rede/servidor sem resposta útil
     * (não é recusa da conta).
     */
    data class ValidationResult(
        val isAuthenticated: Boolean,
        val isExpired: Boolean,
        val expiry: String?,
        val message: String = "",
        val resolvedDns: String = "",
        val isTransientFailure: Boolean = false
    ) {
        /**
         * A null expiry gives "" so callers can test isBlank instead of null.
         */
        val expirationText: String get() = expiry?.trim().orEmpty()
    }

    /**
     * The volatile field and the second null check inside synchronized make concurrent first calls
     * share a single client. The 10 s connect and 20 s read timeouts apply only to validation
     * calls.
     */
    @Volatile private var http: OkHttpClient? = null

    private fun client(context: Context): OkHttpClient = http ?: synchronized(this) {
        http ?: AppHttpClientFactory.newXtreamBuilder(context.applicationContext)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build().also { http = it }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * dns and username are trimmed on read, but the password is returned verbatim, matching
     * saveSession, which stores it untrimmed.
     */
    fun getSavedCredentials(context: Context): Credentials {
        val p = prefs(context)
        return Credentials(
            dns = p.getString(KEY_HOST, "").orEmpty().trim(),
            username = p.getString(KEY_USER, "").orEmpty().trim(),
            password = p.getString(KEY_PASS, "").orEmpty(),
            dnsListJson = p.getString(KEY_DNS_LIST, "").orEmpty(),
            nome = p.getString(KEY_NOME, "").orEmpty(),
            whatsapp = p.getString(KEY_WHATSAPP, "").orEmpty(),
            vencimento = p.getString(KEY_VENCIMENTO, "").orEmpty()
        )
    }

    fun hasValidSavedCredentials(context: Context): Boolean = getSavedCredentials(context).isComplete()

    /** Grava a sessão; a lista de DNS vazia vira a própria DNS. */
    fun saveSession(
        context: Context,
        host: String,
        user: String,
        pass: String,
        dnsListJson: String = "",
        nome: String = "",
        whatsapp: String = "",
        vencimento: String = ""
    ) {
        // If normalizeBase yields a blank string, the trimmed raw host is stored instead. With an
        // empty dnsListJson, the stored list becomes a one-element JSON array holding that same
        // base.
        val base = XtreamEndpoint.normalizeBase(host).ifBlank { host.trim() }
        val list = dnsListJson.trim().ifBlank { JSONArray().put(base).toString() }
        prefs(context).edit()
            .putString(KEY_HOST, base)
            .putString(KEY_USER, user.trim())
            .putString(KEY_PASS, pass)
            .putString(KEY_DNS_LIST, list)
            .putString(KEY_NOME, normalizeAppName(nome))
            .putString(KEY_WHATSAPP, normalizeWhatsappNumber(whatsapp))
            .putString(KEY_VENCIMENTO, normalizeExpirationText(vencimento))
            .apply()
    }

    fun updateExpiration(context: Context, vencimento: String) {
        val text = normalizeExpirationText(vencimento)
        // Blank or literal "null" input returns early, so a failed lookup cannot wipe an expiry
        // that is already stored.
        if (text.isBlank()) return
        prefs(context).edit().putString(KEY_VENCIMENTO, text).apply()
    }

    /** Apaga a sessão; clearDevice também apaga o hash do aparelho ligado a ela. */
    fun clearSession(context: Context, clearDevice: Boolean) {
        // commit() writes synchronously, so the file is empty before this returns. clear() also
        // removes the validation stamp. The device hash lives in the separate "iptv" file.
        prefs(context).edit().clear().commit()
        if (clearDevice) {
            context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                .edit().remove("device_hash").apply()
        }
    }

    fun getLastValidatedAt(context: Context): Long = prefs(context).getLong(KEY_VALIDATED_AT, 0L)

    /** Validação bem-sucedida da conta salva há no máximo maxAgeMs. */
    fun hasRecentValidatedSession(context: Context, maxAgeMs: Long = 15L * 60L * 1000L): Boolean {
        val saved = getSavedCredentials(context)
        if (!saved.isComplete()) return false
        val p = prefs(context)
        val at = p.getLong(KEY_VALIDATED_AT, 0L)
        if (at <= 0L) return false
        // Worked example with the default 15 min (900000 ms): a stamp 600000 ms old passes. A
        // negative age, from a clock set back, is rejected like a stale one.
        val age = System.currentTimeMillis() - at
        if (age < 0L || age > maxAgeMs) return false
        // The account key must match the saved dns and username. A stamp written for another
        // account therefore gives false even if it is recent.
        return p.getString(KEY_VALIDATED_ACCOUNT, "") == accountKey(saved.dns, saved.username)
    }

    fun validateSavedSession(context: Context): ValidationResult {
        val saved = getSavedCredentials(context)
        // Missing fields are reported as a refusal, not as a transient failure, and no request is
        // made.
        if (!saved.isComplete()) return ValidationResult(false, false, null, "Sessão incompleta")
        return validateWithPlayerApi(context, saved.dns, saved.username, saved.password)
    }

    /**
     * Consulta {base}/player_api.php em cada base candidata. user_info.auth + status decidem;
     * exp_date (epoch s) vira o texto de vencimento. Falha de rede em todas = transitória.
     */
    fun validateWithPlayerApi(context: Context, dnsBase: String, username: String, password: String): ValidationResult {
        val connection = XtreamEndpoint.resolve(dnsBase, username, password)
        if (!connection.isComplete) return ValidationResult(false, false, null, "Dados de acesso incompletos")
        // A base is skipped on a network exception, a 5xx reply, a body that is not JSON, or a
        // missing user_info. The first base that returns user_info decides, whether it accepts or
        // refuses.
        for (base in XtreamEndpoint.candidateBases(connection.baseUrl)) {
            val url = XtreamEndpoint.playerApi(base, connection.username, connection.password)
            val body = try {
                // Only 5xx replies are discarded here. Other codes, 4xx included, still have their
                // body read and parsed.
                client(context).newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    if (resp.code in 500..599) null else resp.body?.string().orEmpty()
                }
            } catch (_: Exception) {
                null
            } ?: continue
            val json = try {
                // A leading UTF-8 byte-order mark is removed before parsing, because JSONObject
                // would reject it.
                JSONObject(body.removePrefix("\uFEFF").trim())
            } catch (_: Exception) {
                null
            } ?: continue
            val info = json.optJSONObject("user_info") ?: continue
            val authRaw = info.opt("auth")?.toString()?.trim()?.lowercase(Locale.US).orEmpty()
            val status = info.optString("status").trim().lowercase(Locale.US)
            val expiry = formatExpDate(info.opt("exp_date"))
            // exp_date is taken as epoch seconds. For example, "100" becomes 100000 ms. A
            // non-numeric or missing value becomes 0, which means no expiry.
            val expMillis = (info.opt("exp_date")?.toString()?.trim()?.toLongOrNull() ?: 0L) * 1000L
            val expired = status == "expired" || (expMillis > 0L && expMillis < System.currentTimeMillis())
            val auth = authRaw == "1" || authRaw == "true"
            // auth accepts "1" or "true", whether it came as a string, a number or a boolean.
            // status must be blank or "active". For example, auth 1 with status "banned" falls
            // through to "Acesso recusado".
            if (auth && !expired && (status.isBlank() || status == "active")) {
                val resolved = XtreamEndpoint.normalizeBase(base)
                // The stamp records the base that answered, normalized. hasRecentValidatedSession
                // later compares this key with one built from the saved dns.
                markValidated(context, resolved, connection.username)
                return ValidationResult(true, false, expiry, "", resolved)
            }
            return ValidationResult(
                false,
                expired,
                expiry,
                if (expired) "Conta expirada" else "Acesso recusado",
                XtreamEndpoint.normalizeBase(base)
            )
        }
        // Reached only when no candidate produced user_info, so the outcome is marked transient
        // rather than a refusal.
        return ValidationResult(false, false, null, "Servidor sem resposta", isTransientFailure = true)
    }

    /**
     * Runs of whitespace collapse to one space, so "  Meu   App " gives "Meu App". A literal
     * "null" in any letter case becomes "".
     */
    fun normalizeAppName(value: String?): String =
        value.orEmpty().trim().replace(Regex("\\s+"), " ").takeUnless { it.equals("null", true) }.orEmpty()

    /**
     * Keeps digits only, so "+1 (234) 5" gives "12345".
     */
    fun normalizeWhatsappNumber(value: String?): String = value.orEmpty().filter { it.isDigit() }

    fun normalizeExpirationText(value: String?): String =
        value.orEmpty().trim().takeUnless { it.equals("null", true) }.orEmpty()

    private fun markValidated(context: Context, dns: String, username: String) {
        prefs(context).edit()
            .putLong(KEY_VALIDATED_AT, System.currentTimeMillis())
            .putString(KEY_VALIDATED_ACCOUNT, accountKey(dns, username))
            .apply()
    }

    private fun accountKey(dns: String, username: String): String {
        val base = XtreamEndpoint.normalizeBase(dns).lowercase(Locale.US)
        return base.substringAfter("://") + "|" + username.trim()
    }

    // exp_date em segundos -> "yyyy-MM-dd HH:mm:ss" (America/Sao_Paulo); vazio/null = sem vencimento.
    private fun formatExpDate(raw: Any?): String {
        // A non-numeric value, zero or a negative value gives "". A new SimpleDateFormat is
        // created on each call because instances are not thread-safe.
        val seconds = raw?.toString()?.trim()?.toLongOrNull() ?: return ""
        if (seconds <= 0L) return ""
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }.format(Date(seconds * 1000L))
    }
}
