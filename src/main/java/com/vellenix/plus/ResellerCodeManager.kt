/*
 * Works out which reseller owns this device by posting its MAC and an optional code to a panel
 * endpoint, then stores the returned code, reseller name and owner id in shared preferences. Both
 * link and info go through call, which builds a form POST and turns the JSON reply into a Result;
 * only a reply with ok status and linked true gets saved. The saved readers later return these
 * values without a network call, and give an empty string or zero on any error. OkHttp's execute
 * blocks, so link and info block their caller.
 */
package com.vellenix.plus

import android.content.Context
import com.vellenix.plus.mobile.ResellerPairingManager
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Código do revendedor. O código/revenda já identificado fica gravado no aparelho
 * e pode ser lido depois sem nova consulta ao painel.
 */
object ResellerCodeManager {

    /**
     * Preferences file name shared by saveCode and every saved reader.
     */
    private const val PREFS = "reseller_code"

    /**
     * Parsed panel reply. payload keeps the whole JSON for fields that are not mapped here.
     */
    data class Result(
        val status: String,
        val message: String = "",
        val linked: Boolean = false,
        val already: Boolean = false,
        val revendedorId: Int = 0,
        val revendaNome: String = "",
        val code: String = "",
        val logoUrl: String = "",
        val requiresActivation: Boolean = true,
        val payload: JSONObject = JSONObject()
    ) {
        /**
         * Only the exact string "ok" counts; when the JSON has no status, call derives one from
         * the HTTP result.
         */
        val ok: Boolean get() = status == "ok"
    }

    /**
     * Uppercases, drops every character outside A-Z and 0-9, then folds look-alikes, so the result
     * holds no 0, 1 or L. Example: " ab-10l " becomes "AB10L", then "AB1OL", "ABIOL", "ABIOI". A
     * null input gives "".
     */
    fun normalize(raw: String?): String = (raw ?: "")
        .uppercase()
        .replace(Regex("[^A-Z0-9]"), "")
        .replace('0', 'O')
        .replace('1', 'I')
        .replace('L', 'I')

    /** Vincula o código informado ao aparelho. */
    fun link(context: Context, mac: String, code: String, deviceType: String): Result {
        val clean = normalize(code)
        // The length check runs after normalization, so "a-1" becomes "AI" and is rejected without
        // a request.
        if (clean.length < 4) return Result("error", "Digite o código do revendedor.")
        val result = call(context, mac, deviceType, "link", clean)
        if (result.ok && result.linked) {
            // If the panel returns a blank code, the typed code in its normalized form is stored
            // instead.
            saveCode(context, result.code.ifBlank { clean }, result.revendaNome, result.revendedorId)
        }
        return result
    }

    /** Consulta no painel o vínculo atual do aparelho e grava o resultado. */
    fun info(context: Context, mac: String, deviceType: String): Result {
        // The empty code makes call leave the code field out of the form.
        val result = call(context, mac, deviceType, "info", "")
        if (result.ok && result.linked) {
            // The server code is saved as returned. saveCode normalizes it, so a blank value is
            // stored as "".
            saveCode(context, result.code, result.revendaNome, result.revendedorId)
        }
        return result
    }

    fun savedCode(context: Context): String = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("code", "") ?: ""
    } catch (_: Throwable) { "" }

    fun savedName(context: Context): String = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("name", "") ?: ""
    } catch (_: Throwable) { "" }

    /** owner_id do revendedor deste aparelho (0 = não identificado). */
    fun savedOwnerId(context: Context): Int = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("owner_id", 0)
    } catch (_: Throwable) { 0 }

    /**
     * A negative owner id is stored as 0. apply writes in the background, and any failure is
     * ignored.
     */
    fun saveCode(context: Context, code: String, name: String, ownerId: Int) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("code", normalize(code))
                .putString("name", name.trim())
                .putInt("owner_id", ownerId.coerceAtLeast(0))
                .apply()
        } catch (_: Throwable) {}
    }

    /** Guarda o código pareado com a revenda que o painel informou ao confirmar. */
    fun saveFromPairing(context: Context, code: String, pairing: ResellerPairingManager.Pairing) {
        // The name comes from the pairing payload's "revenda_nome" and is "" when that key is
        // absent.
        saveCode(context, code, pairing.payload.optString("revenda_nome"), pairing.revendedorId)
    }

    private fun call(context: Context, mac: String, deviceType: String, action: String, code: String): Result {
        val normalizedMac = DeviceIdentity.normalizeMac(mac)
        // A MAC that normalizes to blank fails before any runtime or network work.
        if (normalizedMac.isBlank()) return Result("error", "Não foi possível identificar o aparelho.")

        try {
            // Init failures are ignored, because a missing URL is caught by the blank check below.
            VxEndpointRuntime.init(context.applicationContext)
        } catch (_: Throwable) {}
        val url = try { VxEndpointRuntime.Api.RESELLER_CODE } catch (_: Throwable) { "" }
        if (url.isBlank()) return Result("error", "Painel não configurado.")

        return try {
            val form = FormBody.Builder()
                .add("api_action", action)
                .add("mac", normalizedMac)
                .add("device_type", deviceType)
            if (code.isNotBlank()) form.add("code", code)
            val request = Request.Builder()
                .url(url)
                .post(form.build())
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store")
                .build()

            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty().trim()
                val json = parseJson(raw)
                if (json == null) {
                    // If the body is not JSON, the error names the HTTP code when the response
                    // failed, and otherwise reports an invalid reply.
                    Result("error", if (!response.isSuccessful) "Painel respondeu HTTP ${response.code}" else "Resposta inválida do painel")
                } else {
                    // A status in the JSON overrides the HTTP result. revendedor_id falls back to
                    // owner_id and then 0. codigo falls back to code. requires_activation defaults
                    // to true.
                    Result(
                        status = json.optString("status").ifBlank { if (response.isSuccessful) "ok" else "error" },
                        message = json.optString("message"),
                        linked = json.optBoolean("linked", false),
                        already = json.optBoolean("already", false),
                        revendedorId = json.optInt("revendedor_id", json.optInt("owner_id", 0)),
                        revendaNome = json.optString("revenda_nome"),
                        code = json.optString("codigo", json.optString("code")),
                        logoUrl = json.optString("logo_url"),
                        requiresActivation = json.optBoolean("requires_activation", true),
                        payload = json
                    )
                }
            }
        } catch (_: Exception) {
            // Any Exception during the request or while reading it becomes this connection
            // message.
            Result("error", "Sem conexão com o painel. Tente novamente.")
        }
    }

    /** Lê o JSON da resposta; se houver texto em volta, tenta o trecho entre o primeiro '{' e o último '}'. */
    private fun parseJson(raw: String): JSONObject? {
        if (raw.isBlank()) return null
        return try { JSONObject(raw) } catch (_: Throwable) {
            val start = raw.indexOf('{')
            val end = raw.lastIndexOf('}')
            // Example: 'x{"a":1}y' is retried as '{"a":1}'. With no '{' before a '}', the result
            // is null.
            if (start >= 0 && end > start) try { JSONObject(raw.substring(start, end + 1)) } catch (_: Throwable) { null } else null
        }
    }

    /**
     * Built on first use from the AppHttp builder, with tighter connect, read and write timeouts.
     */
    private val http: OkHttpClient by lazy {
        AppHttp.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
