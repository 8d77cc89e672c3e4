/*
 * Renews an account once per approved payment, and returns a (success, message) pair whose message
 * is shown as is. It first checks that the payment is paid and not already applied in
 * PaymentLocalStore. It then asks the remote renewal API to add the days. Only after that succeeds
 * does it extend the expiry and write it to these preferences, AuthSessionManager and UserDB. The
 * payment is marked applied last, once the remote call and every local write have run.
 */
package com.vellenix.plus

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object PaymentRenewalApplier {
    /**
     * Preferences file holding the locally verified expiry in epoch ms and the provider id of the
     * last payment applied.
     */
    private const val PREF = "payment_renewal_v1"
    private const val KEY_EXPIRY = "verified_paid_expiry"
    private const val KEY_LAST_PAYMENT = "last_applied_payment"
    /**
     * One shared client serves every renewal call, so the timeouts apply to all of them.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Returns 0 when no renewal was ever applied, so hasActiveLocalRenewal is then false.
     */
    fun activeLocalExpiry(context: Context): Long =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_EXPIRY, 0L)

    fun hasActiveLocalRenewal(context: Context): Boolean = activeLocalExpiry(context) > System.currentTimeMillis()

    /**
     * Returns an empty string when nothing is stored, because format maps 0 to "".
     */
    fun expiryText(context: Context): String = format(activeLocalExpiry(context))

    fun applyVerified(context: Context, payment: LocalPayment): Pair<Boolean, String> {
        if (!payment.isPaid) return false to "Pagamento ainda não aprovado"
        val store = PaymentLocalStore.get(context)
        // The stored record wins over the passed copy, so a duplicate call reports success without
        // calling the API again.
        if ((store.get(payment.providerId) ?: payment).renewalApplied) {
            return true to "Renovação já aplicada"
        }
        // The remote renewal runs before any local write, so a refusal leaves local expiry
        // untouched.
        val remote = renewRemoteIfConfigured(context, payment.days)
        if (!remote.first) return remote

        val now = System.currentTimeMillis()
        val currentExpiry = activeLocalExpiry(context)
        // A missing or unparsable server expiry counts as 0 and cannot lower the base.
        val currentServerExpiry = runCatching { parseExpiration(AuthSessionManager.getSavedCredentials(context).vencimento) }.getOrDefault(0L)
        // New days stack on the latest known expiry. For example, with now at day 10, local expiry
        // at day 20 and server expiry at day 15, 30 days give day 50.
        val base = maxOf(now, currentExpiry, currentServerExpiry)
        // At least one day is added; 30 days is 2,592,000,000 ms, kept in Long by the 24L factor.
        val newExpiry = base + payment.days.coerceAtLeast(1) * 24L * 60L * 60L * 1000L
        val newExpiryText = format(newExpiry)
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_EXPIRY, newExpiry)
            .putString(KEY_LAST_PAYMENT, payment.providerId)
            .apply()

        // Failures here are swallowed, so the renewal is still reported as successful.
        runCatching { AuthSessionManager.updateExpiration(context, newExpiryText) }
        // Rewrites the existing user record with only vencimento changed; nothing is written when
        // no record exists.
        runCatching {
            val db = UserDB.getInstance(context)
            db.get()?.let { c ->
                db.salvar(
                    mac = c["mac"].orEmpty(),
                    dns = c["dns"].orEmpty(),
                    username = c["username"].orEmpty(),
                    password = c["password"].orEmpty(),
                    vencimento = newExpiryText,
                    nome = c["nome_cliente"].orEmpty(),
                    whatsapp = c["whatsapp"].orEmpty()
                )
            }
        }
        store.markApplied(payment.providerId)
        return true to "Pagamento aprovado e conta renovada"
    }

    private fun renewRemoteIfConfigured(context: Context, days: Int): Pair<Boolean, String> {
        // A blank URL, a missing token, or a blank saved username each stop the renewal before any
        // request is sent.
        val endpoint = PaymentSecureStore.renewalApiUrl(context).trim()
        if (endpoint.isBlank()) return false to "Configure a URL da API de renovação em Pagamentos"
        val token = PaymentSecureStore.renewalApiToken(context).trim()
        // A token may instead already be embedded in the URL as a token= query parameter.
        if (token.isBlank() && !endpoint.contains("token=")) {
            return false to "Configure o token da API de renovação em Pagamentos"
        }
        val username = runCatching { AuthSessionManager.getSavedCredentials(context).username }.getOrDefault("").trim()
        if (username.isBlank()) return false to "Usuário IPTV não encontrado para renovar"

        // For example, ".../renovar.php" with token abc becomes ".../renovar.php?token=abc"; "&"
        // is used if a query already exists.
        val requestUrl = if (token.isNotBlank() && !endpoint.contains("token=")) {
            val separator = if (endpoint.contains('?')) "&" else "?"
            endpoint + separator + "token=" + URLEncoder.encode(token, "UTF-8")
        } else endpoint
        return try {
            val body = JSONObject().apply {
                put("usuario", username)
                put("dias", days.coerceAtLeast(1))
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(requestUrl)
                .post(body)
                .header("Accept", "application/json")
                .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // Any non-2xx status is a failure that reports the HTTP code.
                if (!response.isSuccessful) return false to "Falha ao renovar conta remota (HTTP ${response.code})"
                // A body that is not JSON yields null and is accepted on a 2xx status.
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (json != null && json.has("ok") && !json.optBoolean("ok", true)) {
                    return false to json.optString("message").ifBlank { "API de renovação recusou a operação" }
                }
                // A status of error or erro, or success "false", is also a refusal, using the
                // server's message when present.
                if (json != null && json.optString("status").equals("error", true) || json?.optString("status").equals("erro", true) || json?.optString("success").equals("false", true)) {
                    return false to json?.optString("message").orEmpty().ifBlank { "API de renovação recusou a operação" }
                }
                // On success the raw response text becomes the message.
                true to text
            }
        } catch (e: Exception) {
            // Network and I/O exceptions become a failure carrying the exception message.
            false to (e.message ?: "Falha na API de renovação")
        }
    }

    private fun parseExpiration(rawValue: String): Long {
        val raw = rawValue.trim()
        if (raw.isBlank()) return 0L
        // Numbers below 1e11 are treated as epoch seconds, larger ones as milliseconds.
        raw.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000L else it }
        // Patterns are tried in order with strict parsing in São Paulo time. Longer patterns come
        // first because parse ignores trailing text, so "dd/MM/yyyy" alone would drop the time.
        val patterns = arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", "yyyy-MM-dd")
        for (pattern in patterns) {
            try {
                val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false; timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }
                format.parse(raw)?.time?.takeIf { it > 0L }?.let { return it }
            } catch (_: Exception) { }
        }
        return 0L
    }

    /**
     * Writes the same layout as the first parse pattern, so the values it produces can be parsed
     * back.
     */
    private fun format(ms: Long): String {
        if (ms <= 0L) return ""
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }.format(Date(ms))
    }
}
