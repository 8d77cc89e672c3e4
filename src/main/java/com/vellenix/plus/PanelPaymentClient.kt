/*
 * Talks to a payment panel over HTTP to list renewal plans, create PIX charges and poll their
 * status, all keyed by the device MAC. Each public call resolves the MAC, builds its URL through
 * VxEndpointRuntime, and goes through executeGet or executePost, which retry once when a 403 leads
 * to a panel clock resync. Responses are read leniently with org.json opt getters into
 * PlansResult, CreateResult or StatusResult, which carry ok plus data or an error message rather
 * than throwing. Statuses from every source are collapsed by normalizeStatus, and since OkHttp's
 * execute blocks, callers must stay off the main thread.
 */
package com.vellenix.plus

import android.content.Context
import android.provider.Settings
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object PanelPaymentClient {
    /**
     * One shared client for every request; retryOnConnectionFailure lets OkHttp retry some
     * connection failures on its own, separate from the clock retry done in executeGet and
     * executePost.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Built either by createPix from the creation response, where the manual approval fields keep
     * their defaults, or by parsePayment from the status listing.
     */
    data class PixPayment(
        val paymentId: String,
        val gateway: String,
        val planId: Int,
        val planName: String,
        val days: Int,
        val amount: Double,
        val pixCode: String,
        val qrBase64: String,
        val status: String,
        val createdAt: Long = 0L,
        val manualApproval: Boolean = false,
        val renewedUntil: String = "",
        val renewedUntilTs: Long = 0L,
    ) {
        // Normalizes again, so a status stored in raw panel form such as "approved" still counts
        // as paid.
        val isPaid: Boolean get() = normalizeStatus(status) == "paid"
    }

    data class PlansResult(
        val ok: Boolean,
        val plans: List<PaymentPlan> = emptyList(),
        val error: String = "",
    )

    data class CreateResult(
        val ok: Boolean,
        val payment: PixPayment? = null,
        val error: String = "",
    )

    data class StatusResult(
        val ok: Boolean,
        val payments: List<PixPayment> = emptyList(),
        val error: String = "",
    )

    /**
     * Tries MacPanelSync.preferredDeviceMac, given DeviceIdentity's MAC, then the "mac" saved in
     * UserDB; each step is wrapped in runCatching, so a throwing source counts as blank and the
     * next is tried, and the result is "" when all fail.
     */
    fun resolveMac(context: Context): String {
        val app = context.applicationContext
        val normalizedMac = runCatching { DeviceIdentity.normalizedMac(app) }.getOrDefault("")
        return runCatching {
            MacPanelSync.preferredDeviceMac(app, normalizedMac)
        }.getOrDefault("").uppercase(Locale.ROOT).ifBlank {
            runCatching {
                UserDB.getInstance(app).get()?.get("mac")?.trim()?.uppercase(Locale.ROOT).orEmpty()
            }.getOrDefault("")
        }
    }

    /**
     * Sends whatever resolveMac returns, including an empty string, because no blank check runs
     * here.
     */
    fun fetchPlans(context: Context): PlansResult {
        return try {
            val mac = resolveMac(context)
            // The route is built inside a lambda, so it is rebuilt for each attempt rather than
            // reused on the retry.
            val (ok, error, body) = executeGet(context) {
                VxEndpointRuntime.appRoute("planos", mapOf("mac" to mac))
            }
            if (!ok) return PlansResult(false, error = error)

            // The body must be a top-level JSON array; anything else throws and is turned into an
            // error result by the catch below.
            val array = JSONArray(body)
            val plans = buildList {
                // Only the first three entries are examined and invalid ones are skipped, not
                // replaced: for [a, bad, c, d] the result is a and c, and d is never read.
                for (i in 0 until minOf(array.length(), 3)) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = item.optInt("id", 0)
                    val name = item.optString("nome").trim()
                    val days = item.optInt("dias", 0)
                    val amount = item.optDouble("valor", 0.0)
                    // opt getters return 0, 0.0 or "" for missing or mistyped keys, so this check
                    // drops entries lacking any required field.
                    if (id > 0 && name.isNotBlank() && days > 0 && amount > 0.0) {
                        add(PaymentPlan(id = id, name = name, days = days, amount = amount))
                    }
                }
            }
            PlansResult(true, plans)
        } catch (e: Exception) {
            PlansResult(false, error = e.message ?: "Não foi possível carregar os planos")
        }
    }

    fun createPix(context: Context, plan: PaymentPlan): CreateResult {
        val app = context.applicationContext
        val mac = resolveMac(app)
        // Stops before any network call, since the panel ties the charge to this MAC.
        if (mac.isBlank()) return CreateResult(false, error = "MAC do dispositivo não encontrado")

        // Missing credentials leave nome at a fixed placeholder and whatsapp empty instead of
        // failing.
        val creds = runCatching { AuthSessionManager.getSavedCredentials(app) }.getOrNull()
        val deviceId = runCatching {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()

        val payload = JSONObject().apply {
            put("plan_id", plan.id)
            put("nome", creds?.nome.orEmpty().ifBlank { "Cliente THEFULL" })
            put("whatsapp", creds?.whatsapp.orEmpty())
            put("mac", mac)
            put("device_id", deviceId)
            // The plan id is sent twice, top-level as plan_id and inside payment_context as
            // plano_id.
            put("payment_context", JSONObject().apply {
                put("type", "app_renovacao")
                put("plano_id", plan.id)
            })
        }

        return try {
            val (ok, error, body) = executePost(
                context = context,
                urlProvider = { VxEndpointRuntime.Api.GERAR_PIX },
                body = payload.toString()
            )
            if (!ok) return CreateResult(false, error = error)

            val json = JSONObject(body)
            // A 2xx reply can still report failure; its message is taken from error, then message,
            // then a default.
            if (!json.optBoolean("success", false)) {
                return CreateResult(false, error = json.optString("error").ifBlank { json.optString("message") }.ifBlank { "Não foi possível gerar o PIX" })
            }

            val paymentId = json.optString("payment_id").trim()
            if (paymentId.isBlank()) return CreateResult(false, error = "O painel não retornou o ID do pagamento")

            CreateResult(
                ok = true,
                payment = PixPayment(
                    paymentId = paymentId,
                    gateway = json.optString("gateway_nome"),
                    planId = plan.id,
                    planName = plan.name,
                    days = plan.days,
                    amount = json.optDouble("valor_gerado", json.optDouble("total", plan.amount)),
                    pixCode = json.optString("pix_code").ifBlank { json.optString("pix_chave") },
                    qrBase64 = json.optString("qr_code_base64"),
                    status = normalizeStatus(json.optString("status", "pending")),
                    createdAt = System.currentTimeMillis(),
                )
            )
        } catch (e: Exception) {
            CreateResult(false, error = e.message ?: "Falha ao gerar PIX")
        }
    }

    /**
     * With no ids the panel is asked for every payment of this MAC; blank ids are dropped, so
     * ["a", " ", "b"] becomes "a,b".
     */
    fun fetchPayments(context: Context, paymentIds: Collection<String> = emptyList()): StatusResult {
        val mac = resolveMac(context)
        if (mac.isBlank()) return StatusResult(false, error = "MAC do dispositivo não encontrado")
        return try {
            val params = linkedMapOf("mac" to mac)
            if (paymentIds.isNotEmpty()) {
                params["payment_ids"] = paymentIds.filter { it.isNotBlank() }.joinToString(",")
            }
            val (ok, error, body) = executeGet(context) {
                VxEndpointRuntime.appRoute("thefulltv_pagamentos", params)
            }
            if (!ok) return StatusResult(false, error = error)

            val root = JSONObject(body)
            // A missing pagamentos array gives an empty list with ok still true.
            val arr = root.optJSONArray("pagamentos") ?: JSONArray()
            val payments = buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    parsePayment(item)?.let { add(it) }
                }
            }
            StatusResult(true, payments)
        } catch (e: Exception) {
            StatusResult(false, error = e.message ?: "Falha ao consultar pagamentos")
        }
    }

    /**
     * Plan fields come from produtos and fall back to payment_context field by field; payments
     * without a payment_id are discarded.
     */
    private fun parsePayment(o: JSONObject?): PixPayment? {
        if (o == null) return null
        val paymentId = o.optString("payment_id").trim()
        if (paymentId.isBlank()) return null

        val prod = o.optJSONObject("produtos") ?: JSONObject()
        val ctxObj = o.optJSONObject("payment_context") ?: JSONObject()
        val planId = prod.optInt("id", ctxObj.optInt("plano_id", 0))
        val planName = prod.optString("nome").ifBlank { ctxObj.optString("nome") }
        val days = prod.optInt("dias", ctxObj.optInt("dias", 0))
        // criado_em is read as seconds and turned into milliseconds, so 1000 becomes 1000000; zero
        // or negative values stay 0.
        val createdAt = o.optLong("criado_em", 0L).let { if (it > 0L) it * 1000L else 0L }
        val manual = o.optJSONObject("manual_result") ?: JSONObject()
        val renewedUntil = manual.optString("novo_vencimento").trim()
        val renewedUntilTs = manual.optLong("novo_vencimento_ts", 0L)

        return PixPayment(
            paymentId = paymentId,
            gateway = o.optString("gateway_nome"),
            planId = planId,
            planName = planName,
            days = days,
            amount = o.optDouble("total", o.optDouble("valor_gerado", prod.optDouble("valor", 0.0))),
            pixCode = o.optString("pix_code").ifBlank { o.optString("pix_chave") },
            qrBase64 = o.optString("qr_code_base64"),
            status = normalizeStatus(o.optString("status", "pending")),
            createdAt = createdAt,
            manualApproval = o.optBoolean("aprovado_manual", false),
            renewedUntil = renewedUntil,
            renewedUntilTs = renewedUntilTs,
        )
    }

    /**
     * Returns (ok, error, body); the body is read in full before the status check so extractError
     * can use it.
     */
    private fun executeGet(
        context: Context,
        urlProvider: () -> String,
    ): Triple<Boolean, String, String> {
        fun once(): Triple<Boolean, String, String> {
            return client.newCall(
                Request.Builder().url(urlProvider()).get().header("Accept", "application/json").build()
            ).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A 403 may come from a skewed panel clock; resync from the Date header and signal a retry.
                if (response.code == 403 && VxEndpointRuntime.updatePanelClockFromHttpDate(context, response.header("Date"))) {
                    // This return leaves once early, and use still closes the response on the way
                    // out.
                    return Triple(false, "retry_clock", body)
                }
                if (!response.isSuccessful) {
                    return Triple(false, extractError(body, "HTTP ${response.code}"), body)
                }
                Triple(true, "", body)
            }
        }
        val first = once()
        // Only one retry is made; the second result is returned as is, even if it is again
        // retry_clock.
        if (!first.first && first.second == "retry_clock") return once()
        return first
    }

    /**
     * Mirrors executeGet for JSON bodies, wrapping the same body string anew on each attempt.
     */
    private fun executePost(
        context: Context,
        urlProvider: () -> String,
        body: String,
    ): Triple<Boolean, String, String> {
        fun once(): Triple<Boolean, String, String> {
            val request = Request.Builder()
                .url(urlProvider())
                .post(body.toRequestBody(jsonMedia))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build()
            return client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A 403 may come from a skewed panel clock; resync from the Date header and signal a retry.
                if (response.code == 403 && VxEndpointRuntime.updatePanelClockFromHttpDate(context, response.header("Date"))) {
                    return Triple(false, "retry_clock", text)
                }
                if (!response.isSuccessful) {
                    return Triple(false, extractError(text, "HTTP ${response.code}"), text)
                }
                Triple(true, "", text)
            }
        }
        val first = once()
        if (!first.first && first.second == "retry_clock") return once()
        return first
    }

    /**
     * For a JSON object the panel's error or message wins; otherwise tags are stripped and
     * whitespace collapsed, so "<h1>Bad Gateway</h1>" with fallback "HTTP 502" gives "HTTP 502 •
     * Bad Gateway".
     */
    private fun extractError(raw: String, fallback: String): String {
        return try {
            val json = JSONObject(raw)
            json.optString("error").ifBlank { json.optString("message") }.ifBlank { fallback }
        } catch (_: Exception) {
            // Reached also for empty bodies and JSON arrays, since JSONObject rejects both; a
            // blank result leaves just the fallback, and long text is cut to 120 characters.
            raw.replace(Regex("<[^>]+>"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                .takeIf { it.isNotBlank() }
                ?.let { "$fallback • ${it.take(120)}" }
                ?: fallback
        }
    }

    /**
     * Null, blank and unknown values all map to pending, so a new panel status is treated as still
     * open.
     */
    fun normalizeStatus(raw: String?): String = when (raw.orEmpty().trim().lowercase()) {
        "paid", "approved", "accredited", "completed" -> "paid"
        "expired" -> "expired"
        "canceled", "cancelled", "rejected", "refunded", "charged_back" -> "canceled"
        else -> "pending"
    }
}
