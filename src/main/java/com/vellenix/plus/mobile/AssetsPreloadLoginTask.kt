/*
 * Logs a user in through the login endpoint, picks and validates a server DNS, then hands the
 * session to the activity on the UI thread. The first POST returns JSON whose candidate URLs are
 * merged and checked against the credentials. A second POST sends the chosen DNS only to refresh
 * the session token. Because execute() blocks, this must run off the main thread, and every UI
 * change goes through runOnUiThread. Failures after a successful HTTP status call
 * agendarNovaTentativaLoginTeste first, and the buttons are released with an error shown only when
 * it returns false.
 */
package com.vellenix.plus.mobile

import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

internal class AssetsPreloadLoginTask(
    private val activity: LoginActivity,
    private val user: String,
    private val pass: String,
    private val mac: String
) : Runnable {
    override fun run() {
        try {
            val loginResp = activity.client.newCall(
                Request.Builder().url(activity.loginUrl)
                    .post(
                        FormBody.Builder().add("login_type", "normal").add("username", user)
                            .add("password", pass).add("mac", mac)
                            .add("device_type", DeviceFormFactor.type(activity))
                            .build()
                    ).build()
            ).execute()
            // A non-2xx status skips the retry hook and reports the server as unavailable straight
            // away.
            if (!loginResp.isSuccessful) {
                loginResp.close(); activity.runOnUiThread {
                    activity.liberarBotoes(); activity.textStatus.text = "Servidor indisponível"
                }; return
            }
            // A missing body becomes "{}", so statusOk sees an empty object; a non-JSON body
            // throws and ends in the outer catch as a connection error.
            val loginJson = JSONObject(loginResp.body?.string() ?: "{}"); loginResp.close()
            if (!activity.statusOk(loginJson)) {
                activity.runOnUiThread {
                    if (activity.agendarNovaTentativaLoginTeste()) return@runOnUiThread
                    activity.liberarBotoes(); activity.textStatus.text = "Usuário ou senha inválidos"
                }; return
            }
            val dnsList = activity.extrairDnsList(loginJson)
            // optString gives "" for absent keys, and the keys go to firstNotBlank in this order,
            // from dns_selected first to url last.
            val serverUrl = activity.firstNotBlank(
                loginJson.optString("dns_selected"), loginJson.optString("dns_salva"), loginJson.optString("dns_url"),
                loginJson.optString("base_url"), loginJson.optString("url")
            )
            val serverUrls = activity.mergeDnsLists(listOf(serverUrl), dnsList)
            val validatedDns = activity.validarDnsComCredenciais(serverUrls, user, pass)
            // Mapping null to "" lets one blank check cover both a missing and a blank validation
            // result.
            val finalDns = validatedDns ?: ""
            if (finalDns.isBlank()) {
                activity.runOnUiThread {
                    if (activity.agendarNovaTentativaLoginTeste()) return@runOnUiThread
                    activity.liberarBotoes(); activity.textStatus.text = "Usuário ou senha inválidos"
                }; return
            }
            var singleSessionToken = loginJson.optString("session_token")
            // Second login with the chosen DNS; a failure here keeps the first token.
            try {
                activity.client.newCall(
                    Request.Builder().url(activity.loginUrl)
                        .post(
                            FormBody.Builder().add("login_type", "normal").add("username", user).add("password", pass)
                                .add("mac", mac).add("device_type", DeviceFormFactor.type(activity))
                                .add("dns_selected", finalDns).build()
                        ).build()
                ).execute().use { response ->
                    val bodyText = response.body?.string() ?: ""
                    if (bodyText.isNotBlank()) {
                        // A blank or absent token in the second reply keeps the first one, so
                        // {"session_token":""} leaves the first login's token; a parse error is
                        // caught below with the same effect.
                        singleSessionToken = JSONObject(bodyText).optString("session_token").ifBlank { singleSessionToken }
                    }
                }
            } catch (_: Exception) {
            }
            activity.runOnUiThread {
                // revendedorId falls back from revendedor_id to owner_id and then to 0, so a reply
                // with only owner_id 7 gives 7; logoUrl uses revenda_logo_url when logo_url is
                // blank.
                activity.salvarSessaoEProsseguir(
                    mac, finalDns, user, pass, dnsList, loginJson.optString("vencimento"),
                    loginJson.optString("nome_cliente"), loginJson.optString("whatsapp"),
                    revendedorId = loginJson.optInt("revendedor_id", loginJson.optInt("owner_id", 0)),
                    logoUrl = loginJson.optString("logo_url").ifBlank { loginJson.optString("revenda_logo_url") },
                    sessionToken = singleSessionToken
                )
            }
        } catch (_: Exception) {
            activity.runOnUiThread {
                if (activity.agendarNovaTentativaLoginTeste()) return@runOnUiThread
                activity.liberarBotoes(); activity.textStatus.text = "Erro de conexão"
            }
        }
    }
}
