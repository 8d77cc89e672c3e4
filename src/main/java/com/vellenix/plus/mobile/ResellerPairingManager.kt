package com.vellenix.plus.mobile

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Every failure returns null: a blank MAC, a network error, or a body that is not JSON. Callers
 * cannot tell these apart.
 */
object ResellerPairingManager {
    /**
     * Fields missing from the response become "", 0 or false through the opt* getters.
     */
    data class Pairing(val status: String, val code: String = "", val expiresIn: Int = 0, val claimed: Boolean = false, val message: String = "")

    private val http by lazy {
        AppHttp.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    fun create(context: Context, mac: String): Pairing? = call(context, mac, "pairing_create", "")
    fun status(context: Context, mac: String, code: String): Pairing? = call(context, mac, "pairing_status", code)

    private fun call(context: Context, mac: String, action: String, code: String): Pairing? {
        val safeMac = DeviceIdentity.normalizeMac(mac)
        if (safeMac.isBlank()) return null
        return try {
            val body = FormBody.Builder()
                .add("api_action", action)
                .add("mac", safeMac)
                .add("device_type", DeviceFormFactor.type(context))
                .apply { if (code.isNotBlank()) add("code", code) }
                .build()
            val request = Request.Builder()
                .url(BaseUrl.Api.USERS_PANEL_API)
                .post(body)
                .header("Cache-Control", "no-cache, no-store")
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty().trim()
                // The HTTP status is not checked, so any parseable JSON body yields a Pairing.
                val json = runCatching { JSONObject(text) }.getOrNull() ?: return@use null
                Pairing(
                    status = json.optString("status"),
                    code = json.optString("code"),
                    expiresIn = json.optInt("expires_in"),
                    claimed = json.optBoolean("claimed"),
                    message = json.optString("message"),
                )
            }
        } catch (e: Exception) {
            null
        }
    }
}
