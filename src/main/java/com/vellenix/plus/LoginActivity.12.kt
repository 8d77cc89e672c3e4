package com.vellenix.plus

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    @Volatile private var jaEntrouHome = false

    private var macAtual: String = ""
    private lateinit var textStatus: TextView
    private lateinit var txtMacStatus: TextView
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    @Volatile private var trialActivationCountdownActive = false

    @Volatile private var emRequisicao = false
    @Volatile private var autoTrialDisparado = false
    @Volatile private var autoTrialFalhouNestaSessao = false

    /**
     * Uses the digits of the MAC, keeps the last 11 and left-pads with zeros. For example,
     * "AA:BB:12:34:56:78" gives "00012345678".
     */
    private fun whatsappAutomaticoTeste(): String {
        val mac = macAtual.filter { it.isDigit() }
        return mac.takeLast(11).padStart(11, '0')
    }

    /**
     * Never throws. It tries the whole body, then the span from the first '{' to the last '}', and
     * finally returns an error object. That object holds the text with tags stripped (at most 220
     * chars) plus up to 1000 raw chars.
     */
    private fun parseTrialJson(body: String): JSONObject {
        val clean = body.trim()
        if (clean.isBlank()) {
            return JSONObject()
                .put("status", "error")
                .put("message", "Resposta vazia do servidor")
        }

        try {
            return JSONObject(clean)
        } catch (_: Exception) {
        }

        val start = clean.indexOf('{')
        val end = clean.lastIndexOf('}')
        if (start >= 0 && end > start) {
            try {
                return JSONObject(clean.substring(start, end + 1))
            } catch (_: Exception) {
            }
        }

        val noHtml = clean
            .replace(Regex("<[^>]*>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(220)

        return JSONObject()
            .put("status", "error")
            .put("message", noHtml.ifBlank { "Resposta inválida do servidor" })
            .put("raw", clean.take(1000))
    }

    /**
     * The first non-blank of these keys wins, in this order.
     */
    private fun trialMessage(json: JSONObject, fallback: String): String {
        return listOf(
            json.optString("message").trim(),
            json.optString("mens").trim(),
            json.optString("erro").trim(),
            json.optString("error").trim(),
            json.optString("detail").trim()
        ).firstOrNull { it.isNotBlank() } ?: fallback
    }

    /**
     * Returns a lowercase status, or "" when nothing in the JSON decides it.
     */
    private fun normalizeTrialStatus(json: JSONObject): String {
        val direct = json.optString("status").trim().lowercase(Locale.US)
        if (direct.isNotBlank()) return direct

        // Sem campo status: deriva do campo result ou do statusCode.
        if (json.has("result")) {
            val result = json.opt("result")
            val ok = when (result) {
                is Boolean -> result
                is Number -> result.toInt() == 1
                is String -> result.trim().lowercase(Locale.US) in setOf("true", "1", "ok", "success", "sucesso", "created", "criado")
                else -> false
            }
            return if (ok) "success" else "error"
        }

        val httpCode = json.optInt("statusCode", 0)
        // Only a statusCode of 400–599 marks an error; any other code leaves the status undecided.
        if (httpCode in 400..599) return "error"
        return ""
    }

    /**
     * Retries only for a missing, error, creating or busy status whose message mentions busy,
     * creation or waiting.
     */
    private fun deveTentarTesteNovamente(json: JSONObject, status: String): Boolean {
        val msg = trialMessage(json, "").lowercase(Locale.US)
        return status in setOf("", "error", "creating", "busy") && (
            msg.contains("database_busy") ||
            msg.contains("database is locked") ||
            msg.contains("busy") ||
            msg.contains("criação") ||
            msg.contains("criacao") ||
            msg.contains("aguarde")
        )
    }

    private fun gerarTesteGratis(
        nome: String,
        whatsapp: String,
        automatico: Boolean = false,
        tentativa: Int = 1,
        resellerCode: String = ""
    ) {
        // Manual taps are ignored while a request is in flight, but automatic calls skip that
        // check. Nothing starts once the home screen has been entered.
        if (jaEntrouHome || (emRequisicao && !automatico)) return

        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false

        val msg = if (automatico) "Ativando teste automaticamente..." else "Gerando teste gratuito..."
        textStatus.text = msg
        mostrarLoading(msg)

        thread(name = "login-trial", priority = Thread.NORM_PRIORITY) {
            val result = TrialApiClient.create(
                getClient(),
                getTestUrl(),
                macAtual,
                panelDeviceType(),
                nome.ifBlank { nomeAutomaticoTeste() },
                whatsapp.ifBlank { whatsappAutomaticoTeste() },
                automatico,
                resellerCode
            )

            if (result.isSuccess) {
                if (resellerCode.isNotBlank()) {
                    ResellerCodeManager.saveCode(
                        applicationContext,
                        resellerCode,
                        result.revendaNome,
                        result.revendedorId
                    )
                }
                runOnUiThread {
                    // The activity may have finished, or home may have opened, while the request
                    // ran. These checks run on the UI thread before anything is touched.
                    if (!isFinishing && !isDestroyed && !jaEntrouHome) aplicarResultadoTeste(result, automatico)
                }
                return@thread
            }

            // At most 3 attempts in total. The wait grows with each attempt: 650 ms after the
            // first and 1300 ms after the second. It sleeps on the worker thread, not the UI
            // thread.
            if (tentativa < 3 && result.retryable) {
                Thread.sleep(650L * tentativa)
                runOnUiThread {
                    if (!isFinishing && !isDestroyed && !jaEntrouHome) {
                        // This flag is cleared before re-entering so the in-flight guard does not
                        // block the retry when it is not automatic.
                        emRequisicao = false
                        gerarTesteGratis(nome, whatsapp, automatico, tentativa + 1, resellerCode)
                    }
                }
                return@thread
            }

            runOnUiThread {
                // Records that the automatic attempt already ran and failed in this session.
                if (automatico) {
                    autoTrialFalhouNestaSessao = true
                    autoTrialDisparado = true
                }
                esconderLoading()
                liberarBotoes()
                val txt = when (result.status) {
                    "denied", "forbidden" -> "Teste não autorizado para este aparelho."
                    "blocked" -> result.message.ifBlank { "Este aparelho já gerou teste grátis." }
                    "expired" -> "Teste retornou vencido. Fale com seu revendedor."
                    "disabled" -> "Teste indisponível no momento"
                    "invalid" -> "Teste gerado, mas não validou no servidor."
                    else -> result.message.ifBlank { "Não foi possível gerar o teste agora" }
                }
                textStatus.text = if (automatico) "$txt. Aguardando liberação no painel." else txt
                if (automatico) txtMacStatus.text = ""
            }
        }
    }

    private fun aplicarResultadoTeste(result: TrialApiClient.Result, automatico: Boolean) {
        if (isFinishing || isDestroyed || jaEntrouHome) return

        val usuario = result.username.trim()
        val senha = result.password.trim()

        // Stops the login sync before the fields are overwritten with trial credentials.
        cancelarSincronizacaoLoginTeste()

        // Without both credentials there is nothing to log in with, so the buttons are re-enabled.
        if (usuario.isBlank() || senha.isBlank()) {
            esconderLoading()
            liberarBotoes()
            textStatus.text = "Teste gerado, mas o painel não devolveu usuário e senha."
            return
        }

        selectMode("normal")
        inputUser.setText(usuario)
        inputPass.setText(senha)

        // Puts the cursor at the end of the filled text. A failure here is ignored.
        try { inputUser.setSelection(inputUser.text?.length ?: 0) } catch (_: Exception) {}
        try { inputPass.setSelection(inputPass.text?.length ?: 0) } catch (_: Exception) {}
        inputUser.error = null
        inputPass.error = null

        if (automatico) {
            abrirBridgeTesteAutomaticoMac(result)
        } else {
            iniciarEsperaAtivacaoTesteNoLogin(result)
        }
    }

    private fun abrirBridgeTesteAutomaticoMac(result: TrialApiClient.Result? = null) {
        if (isFinishing || isDestroyed || jaEntrouHome) return
        // Polling stops before the handoff. The request flag stays set so no new trial starts
        // meanwhile.
        cancelarPollingConfiguracaoLogin()
        cancelarPollingLiberacaoMac()
        trialActivationCountdownActive = true
        emRequisicao = true

        val intent = Intent(this, VxLauncherBridgeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("vx_auto_mac_trial", true)
            putExtra("vx_auto_mac_trial_mac", macAtual)

            if (result != null) {
                putExtra("vx_trial_prefill_ready", true)
                putExtra("vx_trial_user", result.username)
                putExtra("vx_trial_pass", result.password)
                putExtra("vx_trial_dns", result.dns)
                // putStringArrayListExtra needs an ArrayList, so the list is copied.
                putStringArrayListExtra("vx_trial_dns_list", ArrayList(result.dnsList))
                putExtra("vx_trial_expiration", result.expiration)
            }
        }

        try {
            startActivity(intent)
            finish()
        } catch (_: Exception) {
            trialActivationCountdownActive = false
            emRequisicao = false
            if (result == null) return
            iniciarEsperaAtivacaoTesteNoLogin(result)
        }
    }
}
