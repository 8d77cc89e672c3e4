package com.vellenix.plus

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    internal lateinit var textStatus: TextView
    private lateinit var btnLogin: Button

    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false

    private lateinit var rootContent: View
    private lateinit var imgQrFooter: ImageView
    private lateinit var txtMacFooter2: TextView
    private lateinit var txtSuporteLogin: TextView

    private lateinit var normalFieldsContainer: LinearLayout
    private lateinit var codeFieldsContainer: LinearLayout
    private lateinit var radioNormal: android.widget.RadioButton
    private lateinit var radioCode: android.widget.RadioButton
    private lateinit var radioMac: android.widget.RadioButton

    private var activeLoginModeFromPanel: String? = null
    @Volatile private var qrcodeEnabledFromPanel: Boolean = false

    @Volatile private var pendingPanelServers: List<MultiServerManager.ServerProfile>? = null

    private fun atualizarVisibilidadeSuporteLogin() {
        // O QR de suporte no rodape so aparece quando o painel o habilita.
        try {
            txtSuporteLogin.visibility = View.GONE
            txtMacFooter2.text = "escaneia o qrcode"

            // The QR box shows only when the panel enables it and the left panel is shown.
            val mostrarQrSuporte = qrcodeEnabledFromPanel && shouldShowLoginLeftPanel()
            try { findViewById<View?>(R.id.qrSupportBox)?.visibility = if (mostrarQrSuporte) View.VISIBLE else View.GONE } catch (_: Exception) {}
            txtMacFooter2.visibility = if (mostrarQrSuporte) View.VISIBLE else View.GONE
            imgQrFooter.visibility = if (mostrarQrSuporte) View.VISIBLE else View.GONE
            if (!qrcodeEnabledFromPanel) return

            // On the phone layout no image is loaded, though the views may still be visible.
            if (isLoginPhoneUi()) {
                return
            } else {
                // The bundled image is set first so a failing loadQr still leaves a QR shown.
                try { imgQrFooter.setImageResource(com.vellenix.plus.R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                try {
                    StartupImageCache.loadQr(imgQrFooter)
                    imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                } catch (_: Exception) {
                    try { imgQrFooter.setImageResource(com.vellenix.plus.R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun macHintLabel(): String {
        return "Seu aparelho sera ativado automaticamente."
    }

    private fun selectMode(mode: String) {
        // Any unknown mode falls back to "normal".
        val safeMode = when (mode) {
            "mac" -> "mac"
            "activation_code" -> "activation_code"
            else -> "normal"
        }
        activeLoginModeFromPanel = safeMode
        when (safeMode) {
            "mac" -> radioMac.isChecked = true
            "activation_code" -> radioCode.isChecked = true
            else -> radioNormal.isChecked = true
        }
        atualizarModoLoginUi()
    }

    private fun atualizarModoLoginUi() {
        manterMacSempreVisivel()
        val loginType = currentLoginType()

        if (loginType == "mac") {
            // MAC mode shares the normal fields container.
            normalFieldsContainer.visibility = View.VISIBLE
            codeFieldsContainer.visibility = View.GONE
            btnLogin.text = "→   Entrar"
            atualizarVisibilidadeSuporteLogin()
            // The palette is not reapplied while a request is in flight.
            if (!emRequisicao) applyLoginPalette()
            return
        }

        normalFieldsContainer.visibility = if (loginType == "normal") View.VISIBLE else View.GONE
        codeFieldsContainer.visibility = if (loginType == "activation_code") View.VISIBLE else View.GONE
        btnLogin.text = when (loginType) {
            "mac" -> "→   Entrar"
            "activation_code" -> "ATIVAR CÓDIGO"
            else -> "→   Entrar"
        }
        if (!emRequisicao) applyLoginPalette()
    }

    /**
     * This returns "" for missing keys, JSON null, nested objects or arrays, blank text, text
     * shaped like JSON, and "null" or "undefined" in any case. Numbers and booleans come back as
     * their text.
     */
    private fun valorTextoSeguro(source: JSONObject?, key: String): String {
        if (source == null || !source.has(key) || source.isNull(key)) return ""
        val value = source.opt(key) ?: return ""
        if (value is JSONObject || value is JSONArray) return ""
        val text = value.toString().trim()
        if (text.isBlank()) return ""
        if ((text.startsWith("{") && text.endsWith("}")) || (text.startsWith("[") && text.endsWith("]"))) return ""
        if (text.equals("null", true) || text.equals("undefined", true)) return ""
        return text
    }

    private fun optStringFrom(sources: List<JSONObject?>, keys: Array<String>): String {
        for (source in sources) {
            if (source == null) continue
            for (key in keys) {
                val value = valorTextoSeguro(source, key)
                if (value.isNotBlank()) return value
            }
        }
        return ""
    }

    private fun extrairRevendedorIdPainel(json: JSONObject): Int {
        val sources = listOf(
            json.optJSONObject("user"),
            json.optJSONObject("usuario"),
            json.optJSONObject("dados"),
            json.optJSONObject("data"),
            json.optJSONObject("account"),
            json.optJSONObject("cliente"),
            json
        )
        for (source in sources) {
            if (source == null) continue
            // optInt only falls back when a key is missing or not numeric. A present revendedor_id
            // of 0 stops the chain for that source, and the loop moves on to the next source.
            val id = source.optInt("revendedor_id", source.optInt("owner_id", source.optInt("usuario_id", 0)))
            if (id > 0) return id
        }
        return 0
    }

    internal fun montarCredenciaisPainel(json: JSONObject): JSONObject {
        // Only the first non-null object of each pair is searched. If "user" exists, "usuario" is
        // ignored here, unlike in extrairRevendedorIdPainel.
        val user = json.optJSONObject("user") ?: json.optJSONObject("usuario") ?: JSONObject()
        val dados = json.optJSONObject("dados") ?: json.optJSONObject("data") ?: JSONObject()
        val account = json.optJSONObject("account") ?: json.optJSONObject("cliente") ?: JSONObject()
        val sources = listOf(user, dados, account, json)

        // Sources are scanned before keys. A "login" in user beats a "username" at the root.
        val username = optStringFrom(sources, arrayOf("username", "login", "usuario", "user_name", "xtream_user", "user"))
        val password = optStringFrom(sources, arrayOf("password", "senha", "pass", "xtream_pass"))
        val dnsRaw = optStringFrom(sources, arrayOf("dns_selected", "dns_salva", "dns_url", "base_url", "url", "dns"))
        val parsedDns = XtreamEndpoint.resolve(dnsRaw, username, password)
        val finalUsername = parsedDns.username
        val finalPassword = parsedDns.password
        val finalDns = parsedDns.baseUrl
        val nome = optStringFrom(sources, arrayOf("nome_cliente", "nome", "name", "cliente"))
        val whatsapp = optStringFrom(sources, arrayOf("whatsapp", "telefone", "phone"))
        val vencimento = optStringFrom(sources, arrayOf("vencimento", "exp_date", "expires_at", "expiration"))
        val revendedorId = sources.asSequence()
            .map { it.optInt("revendedor_id", it.optInt("owner_id", it.optInt("usuario_id", 0))) }
            .firstOrNull { it > 0 } ?: 0

        val dnsList = extrairDnsList(json)
        // The resolved DNS goes to the front of the list so it is tried first.
        if (finalDns.isNotBlank() && finalDns !in dnsList) dnsList.add(0, finalDns)

        return JSONObject()
            .put("dns", finalDns.ifBlank { dnsList.firstOrNull().orEmpty() })
            .put("dns_raw", dnsRaw)
            .put("username", finalUsername)
            .put("password", finalPassword)
            .put("nome", nome)
            .put("whatsapp", whatsapp)
            .put("vencimento", vencimento)
            .put("revendedor_id", revendedorId)
            .put("owner_id", revendedorId)
            .put("dns_list", JSONArray(dnsList))
    }

    private fun sincronizarServidoresDaResposta(json: JSONObject) {
        val servidores = runCatching { MultiServerManager.parseFromResponse(json) }.getOrDefault(emptyList()).filter { it.isComplete() }

        // A parse failure or no complete profiles leaves the stored servers and the pending list
        // untouched.
        if (servidores.isEmpty()) return

        val dataUser = listOf(
            json,
            json.optJSONObject("data"),
            json.optJSONObject("result"),
            json.optJSONObject("user"),
            json.optJSONObject("usuario")
        )
        // The first block that has the allowed_servers key wins, even if its value is 0 or not a
        // number. A 0 counts as undeclared.
        val declared = dataUser.asSequence()
            .filterNotNull()
            .mapNotNull { bloco -> if (bloco.has("allowed_servers")) bloco.optInt("allowed_servers", 0) else null }
            .firstOrNull() ?: 0
        val locais = runCatching { MultiServerManager.getServers(applicationContext).size }.getOrDefault(0)
        // Saving is skipped when the list looks truncated. For example, if 3 servers are declared
        // and 2 are parsed, nothing is saved. With no declaration, having 4 stored locally and 2
        // parsed also skips the save.
        val dadosSuspeitos = (declared > 0 && servidores.size < declared) || (declared <= 0 && locais > servidores.size)

        if (!dadosSuspeitos) {
            pendingPanelServers = servidores
            runCatching { MultiServerManager.saveAvailable(applicationContext, servidores) }
        }
    }

    private fun sincronizarServidoresAposLogin(mac: String) {
        // The daemon thread does not keep the process alive, and runCatching swallows any failure.
        thread(start = true, isDaemon = true, name = "login-sync-multiserver") {
            runCatching {
                val sync = MacPanelSync.lookupSync(applicationContext, mac) ?: return@runCatching
                if (sync.status == "ok" && sync.servers.isNotEmpty()) {
                    val changed = MultiServerManager.syncAvailableFromPanel(applicationContext, sync.servers)
                    // The switch guard is finished only when the server list actually changed.
                    if (changed) {
                        MultiServerManager.finishServerSwitchGuard(applicationContext)
                    }
                }
            }
        }
    }

    private fun tentarEntrarComCredenciaisDoPainel(json: JSONObject, origem: String): Boolean {
        // This stops a second entry while a login is running or after home was entered.
        if (jaEntrouHome || emRequisicao) return false

        sincronizarServidoresDaResposta(json)

        val creds = montarCredenciaisPainel(json)
        val parsed = XtreamEndpoint.resolve(creds.optString("dns"), creds.optString("username"), creds.optString("password"))
        val dns = parsed.baseUrl
        val username = parsed.username
        val password = parsed.password
        // On incomplete credentials this returns before the polling is cancelled, so the polling
        // keeps running.
        if (!parsed.isComplete()) return false

        cancelarPollingConfiguracaoLogin()

        val dnsArray = creds.optJSONArray("dns_list") ?: JSONArray()
        val dnsList = ArrayList<String>()
        for (i in 0 until dnsArray.length()) {
            // Entries are normalized before deduplication, so variants of the same base collapse
            // into one.
            val item = XtreamEndpoint.normalizeBase(dnsArray.optString(i))
            if (item.isNotBlank() && item !in dnsList) dnsList.add(item)
        }
        if (dns.isNotBlank() && dns !in dnsList) dnsList.add(0, dns)

        val revendedorId = creds.optInt("revendedor_id", 0)
        textStatus.text = when (origem) {
            "config" -> "MAC cadastrado. Entrando..."
            else -> "Credenciais encontradas. Entrando..."
        }
        mostrarLoading("Preparando catálogo...")

        aplicarBrandingDaResposta(json, revendedorId)

        // The flag is cleared before the login is posted, so the in-flight checks elsewhere no
        // longer see a request running.
        emRequisicao = false
        rootContent.post {
            // This is checked again when the posted block runs, because the activity may have
            // finished or already entered home since it was posted.
            if (isFinishing || isDestroyed || jaEntrouHome) return@post
            executarLogin(
                "normal",
                username,
                password,
                null,
                dnsList,
                creds.optString("dns_raw").trim().ifBlank { dns },
                creds.optString("nome"),
                creds.optString("whatsapp"),
                creds.optString("vencimento"),
                creds.optInt("revendedor_id", 0)
            )
        }
        return true
    }

}
