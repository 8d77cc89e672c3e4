/*
 * Creates PIX charges and checks their status through one of two gateways, Mercado Pago or
 * PushinPay, and returns every outcome as a Result rather than throwing. create and status read
 * the bearer token for the chosen gateway from PaymentSecureStore and then dispatch to a
 * gateway-specific builder. Each builder hands its request to executeJson, which runs it on one
 * shared OkHttpClient, parses the body and lets a mapper lambda build the Result. Every call
 * blocks the calling thread until the response arrives or a timeout fires. Gateway status words
 * are reduced through normalizeStatus.
 */
package com.vellenix.plus

import android.content.Context
import android.util.Patterns
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object PaymentApiClient {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by all requests; callTimeout caps the whole call at 45 seconds,
     * whatever the connect, read and write limits allow.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * A failed result has ok false and only error filled; fields a gateway did not return stay as
     * empty strings.
     */
    data class Result(
        val ok: Boolean,
        val providerId: String = "",
        val status: String = "",
        val pixCode: String = "",
        val qrBase64: String = "",
        val externalReference: String = "",
        val error: String = ""
    )

    fun create(
        context: Context,
        gateway: String,
        plan: PaymentPlan,
        payerEmail: String,
        payerCpf: String,
        payerName: String
    ): Result {
        // Any gateway value other than "mercadopago" falls through to the PushinPay token.
        val token = when (gateway) {
            "mercadopago" -> PaymentSecureStore.mercadoPagoToken(context)
            else -> PaymentSecureStore.pushinToken(context)
        }.trim()
        if (token.isBlank()) return Result(ok = false, error = "Token do gateway não configurado")
        // Payer email, CPF and name are used only on the Mercado Pago path; PushinPay needs only
        // the amount.
        return if (gateway == "mercadopago") createMercadoPago(token, plan, payerEmail, payerCpf, payerName) else createPushinPay(token, plan)
    }

    fun status(context: Context, payment: LocalPayment): Result {
        val token = when (payment.gateway) {
            "mercadopago" -> PaymentSecureStore.mercadoPagoToken(context)
            else -> PaymentSecureStore.pushinToken(context)
        }.trim()
        if (token.isBlank()) return Result(ok = false, error = "Token do gateway não configurado")
        return if (payment.gateway == "mercadopago") getMercadoPagoStatus(token, payment.providerId) else getPushinPayStatus(token, payment.providerId)
    }

    private fun createPushinPay(token: String, plan: PaymentPlan): Result {
        // PushinPay expects the value in cents, at least 50
        val cents = (plan.amount * 100.0).roundToInt().coerceAtLeast(50)
        // Rounding instead of truncating matters: 19.9 * 100.0 is 1989.999…, which rounds to 1990,
        // while 0.30 gives 30 and is raised to 50.
        val body = JSONObject().apply { put("value", cents) }
        val request = Request.Builder()
            .url("https://api.pushinpay.com.br/api/pix/cashIn")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        return executeJson(request) { http, json ->
            val id = json.optString("id")
            // Success needs both a 2xx code and a non-blank id; a 2xx body without an id is still
            // reported as a failure.
            if (http !in 200..299 || id.isBlank()) Result(false, error = apiError(json, "Falha ao gerar PIX PushinPay (HTTP $http)"))
            else Result(true, providerId = id, status = normalizeStatus(json.optString("status", "created")), pixCode = json.optString("qr_code"), qrBase64 = json.optString("qr_code_base64"))
        }
    }

    private fun createMercadoPago(token: String, plan: PaymentPlan, email: String, cpfRaw: String, payerName: String): Result {
        val cleanEmail = email.trim()
        // Non-digits are dropped before the length check, so "123.456.789-09" becomes eleven
        // digits and passes.
        val cleanCpf = cpfRaw.filter { it.isDigit() }
        if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) return Result(false, error = "Informe um e-mail válido para o Mercado Pago")
        if (cleanCpf.length != 11) return Result(false, error = "Informe um CPF com 11 dígitos para o Mercado Pago")
        // The same value is sent as the idempotency key and returned in the Result. Because it is
        // generated on each call, it only deduplicates repeats of this one request.
        val externalReference = "THEFULL_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        // For "Maria da Silva" this gives first "Maria" and last "da Silva". A blank name falls
        // back to "Cliente" and "TheFullTV".
        val parts = payerName.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        val first = parts.firstOrNull() ?: "Cliente"
        val last = parts.drop(1).joinToString(" ").ifBlank { "TheFullTV" }
        val body = JSONObject().apply {
            put("transaction_amount", plan.amount)
            put("description", "Renovação THEFULL TV PLUS - ${plan.name}")
            put("payment_method_id", "pix")
            put("external_reference", externalReference)
            put("payer", JSONObject().apply {
                put("email", cleanEmail)
                put("first_name", first)
                put("last_name", last)
                put("identification", JSONObject().apply {
                    put("type", "CPF")
                    put("number", cleanCpf)
                })
            })
        }
        val request = Request.Builder()
            .url("https://api.mercadopago.com/v1/payments")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("X-Idempotency-Key", externalReference)
            .build()
        return executeJson(request) { http, json ->
            val id = json.opt("id")?.toString().orEmpty()
            if (http !in 200..299 || id.isBlank()) Result(false, error = apiError(json, "Falha ao gerar PIX Mercado Pago (HTTP $http)"))
            else {
                // The PIX copy code and QR image sit under point_of_interaction.transaction_data.
                // If that object is absent, the result is still ok but both fields are empty.
                val poi = json.optJSONObject("point_of_interaction")
                val tx = poi?.optJSONObject("transaction_data")
                Result(true, providerId = id, status = normalizeStatus(json.optString("status", "pending")), pixCode = tx?.optString("qr_code").orEmpty(), qrBase64 = tx?.optString("qr_code_base64").orEmpty(), externalReference = externalReference)
            }
        }
    }

    private fun getMercadoPagoStatus(token: String, id: String): Result {
        val request = Request.Builder()
            .url("https://api.mercadopago.com/v1/payments/${URLEncoder.encode(id, "UTF-8")}")
            .get()
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        // Unlike the create paths, any 2xx counts as success here, and a missing status becomes
        // "pending" through normalizeStatus.
        return executeJson(request) { http, json ->
            if (http !in 200..299) Result(false, error = apiError(json, "Falha ao consultar Mercado Pago (HTTP $http)"))
            else Result(true, providerId = id, status = normalizeStatus(json.optString("status")))
        }
    }

    private fun getPushinPayStatus(token: String, id: String): Result {
        val request = Request.Builder()
            .url("https://api.pushinpay.com.br/api/transactions/${URLEncoder.encode(id, "UTF-8")}")
            .get()
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        return executeJson(request) { http, json ->
            if (http !in 200..299) Result(false, error = apiError(json, "Falha ao consultar PushinPay (HTTP $http)"))
            else Result(true, providerId = id, status = normalizeStatus(json.optString("status")))
        }
    }

    private fun executeJson(request: Request, mapper: (Int, JSONObject) -> Result): Result {
        return try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // An empty body parses as {}. A non-JSON body is kept, cut to 500 characters,
                // under "message" so that apiError can show it.
                val json = try { JSONObject(raw.ifBlank { "{}" }) } catch (_: Exception) { JSONObject().put("message", raw.take(500)) }
                mapper(response.code, json)
            }
        } catch (e: Exception) {
            // Timeouts, connection errors and any exception thrown by the mapper all end here as a
            // failed Result.
            Result(false, error = e.message ?: "Falha de rede")
        }
    }

    /**
     * Prefers the gateway's "message", then "error", then the fallback that carries the HTTP code.
     */
    private fun apiError(json: JSONObject, fallback: String): String =
        json.optString("message").ifBlank { json.optString("error") }.ifBlank { fallback }

    // Maps gateway-specific status values to pending / paid / canceled / expired
    fun normalizeStatus(raw: String): String {
        // Matching is trimmed and case-insensitive, so " Approved " maps to "paid". An unlisted
        // value such as "IN_MEDIATION" passes through as "in_mediation", and blank input becomes
        // "pending".
        return when (raw.trim().lowercase(Locale.ROOT)) {
            "pending", "created", "in_process", "authorized" -> "pending"
            "approved", "paid", "completed", "accredited" -> "paid"
            "canceled", "cancelled", "rejected", "refunded", "charged_back" -> "canceled"
            "expired" -> "expired"
            else -> raw.trim().lowercase(Locale.ROOT).ifBlank { "pending" }
        }
    }
}
