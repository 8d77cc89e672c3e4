package com.vellenix.plus

import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    private lateinit var rootContent: View

    private lateinit var textStatus: TextView
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText

    private var macAtual: String? = null

    /**
     * Written by each new attempt and read from the worker and UI threads to tell whether a result
     * is still current.
     */
    @Volatile
    private var currentLoginAttemptId: Long = 0L

    @Volatile
    private var emRequisicao = false

    @Volatile
    private var jaEntrouHome = false

    @Volatile
    private var suppressPanelAutoLoginForExpiredSession = false

    private fun executarLogin(
        loginType: String,
        user: String? = null,
        pass: String? = null,
        activationCode: String? = null,
        forcedDnsList: List<String>? = null,
        forcedDns: String? = null,
        forcedNome: String? = null,
        forcedWhatsapp: String? = null,
        forcedVencimento: String? = null,
        forcedRevendedorId: Int? = null
    ) {
        // A call made while a request is in flight or after home has been entered is dropped
        // silently, so a double tap never starts a second request.
        if (jaEntrouHome || this.emRequisicao) return
        cancelarPollingLiberacaoMac()

        val cleanUser = user?.trim() ?: ""
        val cleanPass = pass?.trim() ?: ""
        val cleanCodigo = activationCode?.trim() ?: ""

        inputUser.error = null
        inputPass.error = null
        inputActivationCode.error = null

        if (loginType == "normal") {
            if (cleanUser.isEmpty()) {
                textStatus.text = "Informe o usuário"
                inputUser.error = "Digite seu usuário"
                inputUser.requestFocus()
                return
            }

            if (cleanPass.isEmpty()) {
                textStatus.text = "Informe a senha"
                inputPass.error = "Digite sua senha"
                inputPass.requestFocus()
                return
            }
        }

        // Only the length is checked, after trimming: " 1234 " passes, "123" and "12345" are
        // rejected.
        if (loginType == "activation_code" && cleanCodigo.length != 4) {
            textStatus.text = "Digite o código de 4 dígitos"
            inputActivationCode.error = "Código inválido"
            inputActivationCode.requestFocus()
            return
        }

        // The attempt id is a monotonic timestamp. Every UI-thread callback compares it with
        // currentLoginAttemptId and exits when they differ, so results from a superseded attempt
        // never touch the screen or the session.
        val attemptId = SystemClock.elapsedRealtime().also {
            currentLoginAttemptId = it
        }
        setAuthUiLoading(true, "Preparando acesso...")

        thread(name = "login-auth", priority = 5) {
            try {
                // execute() blocks, which is why this runs on its own thread. use closes the
                // response on every return path.
                getClient().newCall(buildLoginRequest(loginType, cleanUser, cleanPass, cleanCodigo, macAtual, forcedDns)).execute().use { response ->

                    if (!response.isSuccessful) {
                        // For a normal login, a non-2xx panel answer still lets the credentials be
                        // checked directly against the Xtream server before any retry or error.
                        if (loginType == "normal") {
                            val directAccess = validarXtreamDireto(null, cleanUser, cleanPass, forcedDns, forcedDnsList)
                            if (directAccess != null) {
                                entrarComXtreamValidadaDiretamente(directAccess, null, attemptId, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)
                                return@thread
                            }
                        }
                        if (agendarNovaTentativaDoTeste(attemptId, loginType, cleanUser, cleanPass, cleanCodigo, forcedDnsList, forcedDns, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)) return@thread
                        finalizarTentativaComErro("Não foi possível validar seu acesso agora", attemptId)
                        return@thread
                    }

                    val body = response.body?.string()?.trim().orEmpty()
                    // An unparsable body becomes an empty object, so status is "" and the flow
                    // falls into the failure branch below.
                    val json = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
                    val status = json.optString("status").trim().lowercase(Locale.US)

                    if (status == "waiting" && loginType == "mac") {
                        entrarEmModoAguardandoLiberacao(attemptId)
                        return@thread
                    }

                    if (status == "waiting" && loginType == "mac") {
                        runOnUiThread {
                            if (attemptId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
                            textStatus.text = "Aguardando liberação"
                            mostrarLoading("Aguardando liberação")
                            rootContent.postDelayed({
                                if (!jaEntrouHome) {
                                    emRequisicao = false
                                    executarLoginMac()
                                }
                            }, 5000L)
                        }
                        return@thread
                    }

                    // Marks the session as expired and stops configuration polling before the
                    // error is shown.
                    if (status == "expired") {
                        suppressPanelAutoLoginForExpiredSession = true
                        cancelarPollingConfiguracaoLogin()
                        val expiredMessage = json.optString("message").trim()
                        finalizarTentativaComErro(expiredMessage.ifBlank { "Conta vencida. Digite outro usuário e senha para continuar." }, attemptId)
                        return@thread
                    }

                    if (status !in setOf("ok", "success")) {
                        // Direct validation is skipped for statuses where the panel explicitly
                        // refused the account, so those refusals can't be bypassed this way.
                        if (loginType == "normal" && status !in setOf("waiting", "expired", "blocked", "device_blocked", "disabled", "banned")) {
                            val directAccess = validarXtreamDireto(json, cleanUser, cleanPass, forcedDns, forcedDnsList)
                            if (directAccess != null) {
                                entrarComXtreamValidadaDiretamente(directAccess, json, attemptId, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)
                                return@thread
                            }
                        }
                        // A scheduled retry takes priority over generating an automatic test and
                        // over showing an error.
                        if (agendarNovaTentativaDoTeste(attemptId, loginType, cleanUser, cleanPass, cleanCodigo, forcedDnsList, forcedDns, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)) return@thread
                        if (loginType == "mac" && deveGerarTesteAutomaticoPorMac(json)) {
                            val generationAttemptId = attemptId
                            runOnUiThread {
                                if (generationAttemptId == currentLoginAttemptId && !jaEntrouHome) {
                                    // emRequisicao is cleared on the UI thread before polling
                                    // starts, so a later executarLogin call is not blocked by the
                                    // guard at the top.
                                    emRequisicao = false
                                    esconderLoading()
                                    textStatus.text = "Gerando teste automático no painel..."
                                    iniciarPollingLiberacaoMac(generationAttemptId)
                                }
                            }
                            return@thread
                        }
                        finalizarTentativaComErro(inferirMensagemErroLogin(json), attemptId)
                        return@thread
                    }

                    sincronizarServidoresDaResposta(json)

                    val loginCredentials = montarCredenciaisPainel(json)
                    // A non-empty forced list replaces the one in the response. Entries are
                    // normalized, and entries that end up blank are dropped.
                    val fallbackDnsList = when {
                        !forcedDnsList.isNullOrEmpty() -> forcedDnsList.orEmpty().map { XtreamEndpoint.normalizeBase(it) }.filter { it.isNotBlank() }
                        else -> extrairDnsList(json)
                    }.toMutableList()
                    // First hint source that names a valid playlist preference
                    val playlistPreferenceHint = listOf(
                        forcedDns.orEmpty(),
                        loginCredentials.optString("dns_raw"),
                        intent?.getStringExtra("prefill_dns").orEmpty()
                    ).firstNotNullOfOrNull { hint -> hint.trim().takeIf { XtreamPlaylistPreference.parse(it) != null } }
                        .orEmpty()
                    val fallbackDns = XtreamEndpoint.normalizeBase(forcedDns)
                        .ifBlank { XtreamEndpoint.normalizeBase(loginCredentials.optString("dns")) }
                    // Credentials returned by the panel win over the typed ones. A blank field
                    // falls back to the trimmed input.
                    val fallbackUser = loginCredentials.optString("username").trim().ifBlank { cleanUser }
                    val fallbackPass = loginCredentials.optString("password").trim().ifBlank { cleanPass }
                    // Only a normal login with a known DNS is confirmed against the Xtream server.
                    // Other logins go on with a default confirmation.
                    val panelConfirmation = if (loginType == "normal" && fallbackDns.isNotBlank()) {
                        confirmarXtreamAposLoginDoPainel(
                            fallbackDns,
                            fallbackUser,
                            fallbackPass,
                            fallbackDnsList,
                            playlistPreferenceHint
                        )
                    } else {
                        XtreamConfirmation()
                    }
                    if (panelConfirmation.rejected) {
                        finalizarTentativaComErro(panelConfirmation.definitiveError, attemptId)
                        return@thread
                    }
                    val confirmedAccess = panelConfirmation.access
                    // Values confirmed by the Xtream server take precedence over the ones derived
                    // from the panel response.
                    val resolvedDns = confirmedAccess?.dns ?: fallbackDns
                    val resolvedDnsList = confirmedAccess?.dnsList ?: fallbackDnsList
                    val resolvedExpiration = confirmedAccess?.expirationText.orEmpty()
                    val resolvedPlaylistHint = playlistPreferenceHint

                    runOnUiThread {
                        if (attemptId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
                        // Reseller id precedence is the forced value, then the credentials, then
                        // the top-level response, then 0. Negative ids clamp to 0, so -3 becomes
                        // 0.
                        aplicarBrandingDaResposta(json, (forcedRevendedorId ?: loginCredentials.optInt("revendedor_id", json.optInt("revendedor_id", 0))).coerceAtLeast(0))

                        val macFinal = macAtual
                        // Forced values are used only when non-blank. Otherwise the response field
                        // is used, and for vencimento an empty field falls back to the confirmed
                        // expiration.
                        val nomeFinal = if (!forcedNome.isNullOrBlank()) forcedNome else json.optString("nome_cliente")
                        val whatsappFinal = if (!forcedWhatsapp.isNullOrBlank()) forcedWhatsapp else sanitizarWhatsapp(json.optString("whatsapp"))
                        val vencimentoFinal = if (!forcedVencimento.isNullOrBlank()) forcedVencimento else json.optString("vencimento").ifBlank { resolvedExpiration }
                        val revendedorFinal = (forcedRevendedorId ?: loginCredentials.optInt("revendedor_id", json.optInt("revendedor_id", 0))).coerceAtLeast(0)
                        val tokenFinal = json.optString("session_token")
                        salvarSessaoEEntrar(
                            macFinal,
                            fallbackUser,
                            fallbackPass,
                            resolvedDns,
                            resolvedDnsList,
                            nomeFinal,
                            whatsappFinal,
                            vencimentoFinal,
                            revendedorFinal,
                            tokenFinal,
                            resolvedPlaylistHint
                        )
                    }
                }
            } catch (e: Exception) {
                // A thrown exception follows the same order as an HTTP failure: direct Xtream
                // check, then a scheduled retry, then an error message.
                if (loginType == "normal") {
                    val directAccess = validarXtreamDireto(null, cleanUser, cleanPass, forcedDns, forcedDnsList)
                    if (directAccess != null) {
                        entrarComXtreamValidadaDiretamente(directAccess, null, attemptId, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)
                        return@thread
                    }
                }
                if (agendarNovaTentativaDoTeste(attemptId, loginType, cleanUser, cleanPass, cleanCodigo, forcedDnsList, forcedDns, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)) return@thread
                // Connection failures get a message pointing at the network, and every other
                // exception gets the generic one.
                val erroFinal = if (isConnectionError(e)) {
                    "Erro de conexão. Verifique sua internet"
                } else {
                    "Não foi possível validar seu acesso agora"
                }
                finalizarTentativaComErro(erroFinal, attemptId)
            }
        }
    }

}
