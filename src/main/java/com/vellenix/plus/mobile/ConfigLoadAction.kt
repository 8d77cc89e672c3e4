/*
 * Fetches the panel's login configuration for this MAC with a blocking form POST. The result sets
 * LoginActivity's feature flags, reseller branding and QR login data, and the views are then
 * updated through runOnUiThread. Network and parsing stay on the calling thread. Any exception
 * ends the run silently, and fields already written before it stay set.
 */
package com.vellenix.plus.mobile

import android.view.View
import com.vellenix.plus.RenewFeatureGate
import java.util.Locale
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

internal class ConfigLoadAction(private val macClean: String, private val activity: LoginActivity) : Function0<Unit> {
    override fun invoke() { try {
        val requestBody = FormBody.Builder().add("action", "config").add("mac", macClean).add("device_type", DeviceFormFactor.type(activity)).build()
        val response = activity.client.newCall(Request.Builder().url(activity.loginUrl).post(requestBody).build()).execute()
        var responseBody = response.body
        // A missing body parses as an empty object, so statusOk decides what an empty reply means;
        // the body is read fully before the response is closed.
        val json = JSONObject(if (responseBody != null) responseBody.string() else "{}")
        response.close()
        if (!activity.statusOk(json)) {
            return
        }
        val loginMode = json.optString("active_login_mode", "normal").trim().lowercase(Locale.US)
        // Both flags default to 1, so a panel that omits them shows the test button; test_enabled
        // 1 with test_button_enabled 0 hides it.
        activity.testEnabledFromPanel = json.optInt("test_enabled", 1) == 1 && json.optInt("test_button_enabled", 1) == 1
        // Here test_enabled defaults to 0, so automatic trials need can_auto_trial, or
        // auto_mac_enabled and test_enabled both sent as 1.
        activity.autoMacTestEnabledFromPanel = json.optBoolean("can_auto_trial", false) || (json.optInt("auto_mac_enabled", 0) == 1 && json.optInt("test_enabled", 0) == 1)
        activity.qrcodeEnabledFromPanel = json.optInt("qrcode_app_enabled", 1) == 1
        runCatching {
            // Owner id falls back from owner_id to revendedor_id to 0, and a negative id such as
            // -5 is clamped to 0.
            RenewFeatureGate.setEnabled(activity, json.optInt("renew_button_enabled", 1) == 1, json.optInt("owner_id", json.optInt("revendedor_id", 0)).coerceAtLeast(0))
        }
        PanelBrandingManager.saveFromJson(activity, json)
        var payload = json.optString("qrcode_payload", "").trim()
        // Without a QR payload the support URL is shown instead.
        if (payload.isBlank()) {
            payload = json.optString("support_url", "").trim()
        }
        activity.qrLoginPayload = payload
        val imageUrl = json.optString("qrcode_image_url", "").trim()
        // The plain QR URL is only used when there is no payload to render.
        activity.qrLoginImageUrl = if (imageUrl.isBlank()) {
            if (activity.qrLoginPayload.isNullOrBlank()) json.optString("qrcode_url", "").trim() else ""
        } else {
            imageUrl
        }
        val macHasCredentials = json.optBoolean("mac_has_credentials", false)
        activity.runOnUiThread(Runnable {
            if (activity.isFinishing || activity.isDestroyed) {
                return@Runnable
            }
            activity.btnTestarGratis.visibility = if (activity.testEnabledFromPanel) View.VISIBLE else View.GONE
            activity.btnTestarGratis.isEnabled = activity.testEnabledFromPanel && !activity.emRequisicao
            activity.carregarQrLogin()
            // The automatic test needs all three: mac login mode, the panel allowing it, and no
            // existing credentials for this MAC.
            if (loginMode == "mac" && activity.autoMacTestEnabledFromPanel && !macHasCredentials) {
                activity.gerarTesteAutomaticoPorMac()
            }
        })
    } catch (e: Exception) {
    } }
}
