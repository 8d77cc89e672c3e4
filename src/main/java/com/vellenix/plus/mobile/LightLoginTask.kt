/*
 * Runs the same two-step login as the preload task: a blocking POST to the login endpoint, then
 * selection and a credential check of a DNS, then an optional second POST with that DNS to refresh
 * the session token, and finally salvarSessaoEProsseguir on the UI thread. It must run off the
 * main thread. Apart from the HTTP-error path, every failure, including network and parse
 * exceptions, asks agendarNovaTentativaLoginTeste first and shows "Invalido" only when it returns
 * false.
 */
package com.vellenix.plus.mobile

import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

internal class LightLoginTask(private val activity: LoginActivity, private val user: String, private val pass: String, private val mac: String) : Runnable {
    override fun run() {
        try {
            val response = activity.client.newCall(
                Request.Builder().url(activity.loginUrl)
                    .post(
                        FormBody.Builder()
                            .add("login_type", "normal").add("username", user)
                            .add("password", pass).add("mac", mac)
                            .add("device_type", DeviceFormFactor.type(activity)).build()
                    ).build()
            ).execute()
            // A non-2xx reply closes the response and skips the retry hook; it is the only path
            // with a different message.
            if (!response.isSuccessful) { response.close(); activity.runOnUiThread { activity.liberarBotoes(); activity.textStatus.text = "Servidor indisponivel" }; return }
            // A null body is read as "{}", giving statusOk an empty object to judge.
            val loginBody = response.body?.string() ?: "{}"
            val loginJson = JSONObject(loginBody)
            response.close()
            if (!activity.statusOk(loginJson)) {
                activity.runOnUiThread { if (activity.agendarNovaTentativaLoginTeste()) return@runOnUiThread; activity.liberarBotoes(); activity.textStatus.text = "Invalido" }
                return
            }
            val dnsList = activity.extrairDnsList(loginJson)
            // Absent keys read as "", and the keys go to firstNotBlank in order, from dns_selected
            // to url.
            val primeira = activity.firstNotBlank(loginJson.optString("dns_selected"), loginJson.optString("dns_salva"), loginJson.optString("dns_url"), loginJson.optString("base_url"), loginJson.optString("url"))
            val candidatas = activity.mergeDnsLists(listOf(primeira), dnsList)
            // A null result from validation becomes "", so the blank check below also covers it.
            val dnsValida = activity.validarDnsComCredenciais(candidatas, user, pass) ?: ""
            if (dnsValida.isBlank()) {
                activity.runOnUiThread { if (activity.agendarNovaTentativaLoginTeste()) return@runOnUiThread; activity.liberarBotoes(); activity.textStatus.text = "Invalido" }
                return
            }
            var token = loginJson.optString("session_token")
            // Second login with the chosen DNS; a failure here keeps the first token.
            try {
                activity.client.newCall(
                    Request.Builder().url(activity.loginUrl)
                        .post(
                            FormBody.Builder()
                                .add("login_type", "normal").add("username", user)
                                .add("password", pass).add("mac", mac)
                                .add("device_type", DeviceFormFactor.type(activity))
                                .add("dns_selected", dnsValida).build()
                        ).build()
                ).execute().use { finalResponse ->
                    val finalBody = finalResponse.body?.string().orEmpty()
                    // The first token survives a blank body, a blank session_token or, through the
                    // catch below, an unparsable reply; use closes the response in each case.
                    if (finalBody.isNotBlank()) token = JSONObject(finalBody).optString("session_token").ifBlank { token }
                }
            } catch (_: Exception) {}
            activity.runOnUiThread {
                // revendedorId tries revendedor_id, then owner_id, then 0; logoUrl switches to
                // revenda_logo_url when logo_url is blank.
                activity.salvarSessaoEProsseguir(
                    mac, dnsValida, user, pass, dnsList,
                    loginJson.optString("vencimento"), loginJson.optString("nome_cliente"), loginJson.optString("whatsapp"),
                    revendedorId = loginJson.optInt("revendedor_id", loginJson.optInt("owner_id", 0)),
                    logoUrl = loginJson.optString("logo_url").ifBlank { loginJson.optString("revenda_logo_url") }, sessionToken = token
                )
            }
        } catch (_: Exception) {
            activity.runOnUiThread { if (activity.agendarNovaTentativaLoginTeste()) return@runOnUiThread; activity.liberarBotoes(); activity.textStatus.text = "Invalido" }
        }
    }
}
