/*
 * Talks to the users panel API for device pairing. Every call posts a form carrying an action
 * name, the normalized MAC, the device form factor and an optional code, then maps the JSON reply
 * into a Pairing or a Resolution. create, status, cancel, complete and check share one path
 * through call and request, and resolve maps the same reply using fallback field names.
 * submitResellerCode instead goes through ResellerCodeManager.link. A blank MAC, a network error
 * or a non-JSON reply comes back as null rather than as an exception.
 */
package com.vellenix.plus.mobile

import android.content.Context
import com.vellenix.plus.ResellerCodeManager
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

object ResellerPairingManager {
    /**
     * Fields missing from the reply fall back to the opt defaults: empty strings, zero and false.
     */
    data class Pairing(
        val status: String,
        val code: String = "",
        val expiresIn: Int = 0,
        val claimed: Boolean = false,
        val message: String = "",
        // The whole answer; once the code is claimed it carries the panel credentials.
        val payload: JSONObject = JSONObject(),
        val accessReady: Boolean = false,
        val revendedorId: Int = 0,
        val paired: Boolean = false,
        val expired: Boolean = false,
    )

    /**
     * One lazily built client serves every request; an 8 s connect and 10 s read timeout make a
     * stalled poll fail quickly.
     */
    private val http by lazy {
        AppHttp.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Outcome of a pairing code or a typed reseller code: status "success" (linked), "expired"
     * (novoCodigo replaces the shown code), "invalid", or any other text while still waiting.
     */
    data class Resolution(val status: String, val resellerCode: String = "", val revendaNome: String = "", val revendedorId: Int = 0, val novoCodigo: String = "", val message: String = "")

    /**
     * The lifecycle calls differ only in the api_action they send; create passes an empty code, so
     * request leaves the code field out of the form.
     */
    fun create(context: Context, mac: String): Pairing? = call(context, mac, "pairing_create", "")
    fun status(context: Context, mac: String, code: String): Pairing? = call(context, mac, "pairing_status", code)
    fun cancel(context: Context, mac: String, code: String): Pairing? = call(context, mac, "pairing_cancel", code)
    fun complete(context: Context, mac: String, code: String): Pairing? = call(context, mac, "pairing_complete", code)

    /** Checks a code issued to this device (its own MAC). */
    fun check(context: Context, code: String): Pairing? =
        call(context, DeviceIdentity.normalizedMac(context), "pairing_check", code)

    /**
     * Each field has a fallback key: reseller_code then codigo, revendedor_id then owner_id then
     * 0, novo_codigo then code, message then mensagem; a reply of
     * {"status":"expired","code":"AB12"} gives novoCodigo "AB12".
     */
    fun resolve(context: Context, mac: String, code: String): Resolution? =
        request(context, mac, "pairing_resolve", code)?.let { json ->
            Resolution(
                status = json.optString("status"),
                resellerCode = json.optString("reseller_code", json.optString("codigo")),
                revendaNome = json.optString("revenda_nome"),
                revendedorId = json.optInt("revendedor_id", json.optInt("owner_id", 0)),
                novoCodigo = json.optString("novo_codigo", json.optString("code")),
                message = json.optString("message", json.optString("mensagem")),
            )
        }

    /**
     * The typed code goes through the reseller_code link route (ResellerCodeManager); a linked
     * device reads as "success".
     */
    fun submitResellerCode(context: Context, mac: String, code: String): Resolution? {
        val result = ResellerCodeManager.link(context, mac, code, DeviceFormFactor.type(context))
        // Only ok and linked together become "success"; an ok but unlinked result passes the
        // link's own status through. This method returns a Resolution even when linking fails.
        return Resolution(
            status = if (result.ok && result.linked) "success" else result.status,
            resellerCode = result.code,
            revendaNome = result.revendaNome,
            revendedorId = result.revendedorId,
            message = result.message,
        )
    }

    /**
     * payload keeps the whole reply, so callers can read fields Pairing does not map.
     */
    private fun call(context: Context, mac: String, action: String, code: String): Pairing? =
        request(context, mac, action, code)?.let { json ->
            Pairing(
                status = json.optString("status"),
                code = json.optString("code"),
                expiresIn = json.optInt("expires_in"),
                claimed = json.optBoolean("claimed"),
                message = json.optString("message"),
                payload = json,
                accessReady = json.optBoolean("access_ready"),
                revendedorId = json.optInt("revendedor_id", json.optInt("owner_id", 0)),
                paired = json.optBoolean("paired"),
                expired = json.optBoolean("expired"),
            )
        }

    private fun request(context: Context, mac: String, action: String, code: String): JSONObject? {
        // Normalizing comes first; a MAC that is blank after normalizing sends nothing and returns
        // null.
        val safeMac = DeviceIdentity.normalizeMac(mac)
        if (safeMac.isBlank()) return null
        return try {
            val body = FormBody.Builder()
                .add("api_action", action)
                .add("mac", safeMac)
                .add("device_type", DeviceFormFactor.type(context))
                .apply { if (code.isNotBlank()) add("code", code) }
                .build()
            // The no-cache header asks any cache in between not to hand back a stored answer to
            // repeated status polls.
            val request = Request.Builder()
                .url(BaseUrl.Api.USERS_PANEL_API)
                .post(body)
                .header("Cache-Control", "no-cache, no-store")
                .build()
            // execute() is synchronous, so these methods must run off the main thread. use closes
            // the response on every path.
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty().trim()
                // The HTTP status is not checked: any body that parses as a JSON object is
                // returned, even from an error response, while a non-JSON body gives null.
                runCatching { JSONObject(text) }.getOrNull()
            }
        } catch (e: Exception) {
            // Timeouts and I/O errors end here as null, the same result as a blank MAC.
            null
        }
    }
}
