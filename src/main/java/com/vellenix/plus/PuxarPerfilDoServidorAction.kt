/*
 * Posts the device MAC to the user endpoint and, on a reply whose status is "ok", shows the
 * returned expiry date and the formatted MAC on the config screen. The HTTP call blocks, so invoke
 * must run off the UI thread, and the label updates are posted back with runOnUiThread.
 */
package com.vellenix.plus

import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class PuxarPerfilDoServidorAction(
    private val mac: String,
    private val activity: ConfigActivity
) : Function0<Unit> {
    override fun invoke() {
        try {
            val body = FormBody.Builder().add("mac", mac).build()
            val request = Request.Builder()
                .url(VxEndpointRuntime.Api.GET_USUARIO)
                .post(body)
                .build()
            val response = activity.http.newCall(request).execute()
            val text = response.body?.string().orEmpty()
            response.close()

            if (text.isBlank()) return

            val json = JSONObject(text)
            if (json.optString("status") != "ok") return

            // A missing key and a blank value both display as "-".
            val validade = json.optString("vencimento", "-").trim()
            activity.runOnUiThread {
                activity.txtValidade.text = "Validade: ${validade.ifBlank { "-" }}"
                activity.txtMac.text = "MAC: ${activity.formatarMacExibicao(activity.macNormalizado)}"
                activity.atualizarLabelsBotoes()
            }
        } catch (_: Exception) {
        }
    }
}
