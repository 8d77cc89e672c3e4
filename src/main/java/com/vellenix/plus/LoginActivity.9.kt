package com.vellenix.plus

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var txtMacStatus: TextView
    lateinit var textStatus: TextView

    @Volatile
    private var jaEntrouHome = false

    @Volatile
    private var autoLoginDisparado = false

    @Volatile
    private var autoTrialDisparado = false

    // Ligada quando a conta vence ou quando o usuário digita o login à mão.
    @Volatile
    private var suppressPanelAutoLoginForExpiredSession = false

    @Volatile
    private var trialActivationCountdownActive = false

    @Volatile
    private var trialAutoLoginRetriesRemaining = 0
    private val trialLoginRetryHandler = Handler(Looper.getMainLooper())
    private var trialLoginRetryRunnable: Runnable? = null

    // ===== CONTROLE =====
    @Volatile
    private var emRequisicao = false

    // ===== MAC =====
    private var macAtual: String? = null
    @Volatile
    private var macRegisteredOnPanel = false
    @Volatile
    private var macHasCredentialsOnPanel = false
    @Volatile
    var currentLoginAttemptId: Long = 0L

    /**
     * Returns true while the MAC is still waiting on the panel (pending, auto trial started, or
     * credentials incomplete) and false once an outcome is settled (expired, blocked, denied,
     * failed, or login started). All UI work is posted with runOnUiThread. Each posted block drops
     * itself when attemptId no longer matches currentLoginAttemptId, so a late reply from an older
     * attempt changes nothing.
     */
    fun processarRespostaMacLookup(json: JSONObject, attemptId: Long, veioDoPolling: Boolean): Boolean {
        val status = json.optString("status").trim().lowercase(Locale.US)
        val mensagem = json.optString("message").trim().ifBlank { json.optString("mensagem").trim() }.ifBlank { json.optString("error").trim() }

        // "claimed"/"completed" só contam como sucesso quando o painel marca access_ready.
        val accessReady = json.optBoolean("access_ready", false)
        // "ok"/"success" count on their own. "claimed"/"completed" also need access_ready.
        val temStatusSucesso = status in setOf("ok", "success") ||
            (status in setOf("claimed", "completed") && accessReady)

        // The fallbacks apply when the fields are absent: pending follows status "waiting",
        // credentials follow access_ready, and registered is true for waiting/ok/success.
        val macExibidoComoPendente = json.optBoolean("mac_pending", status == "waiting")
        val temCredenciais = json.optBoolean("mac_has_credentials", accessReady)
        macRegisteredOnPanel = json.optBoolean("mac_registered", status in setOf("waiting", "ok", "success"))
        macHasCredentialsOnPanel = temCredenciais

        // Ainda sem credenciais no painel: tenta o teste automático ou fica aguardando a liberação.
        if (!temStatusSucesso && (status == "waiting" || macExibidoComoPendente || (!temCredenciais && status !in setOf("invalid", "expired")))) {
            // The auto trial fires at most once per activity and never while the trial countdown
            // runs. This branch leaves emRequisicao and the loading view untouched.
            if (json.optBoolean("can_auto_trial", false) && !autoTrialDisparado && !trialActivationCountdownActive) {
                runOnUiThread {
                    if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
                    autoTrialDisparado = true
                    textStatus.text = "Gerando teste automático..."
                    abrirBridgeTesteAutomaticoMac()
                }
                return true
            }

            runOnUiThread {
                if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
                emRequisicao = false
                esconderLoading()
                textStatus.text = mensagem.ifBlank {
                    if (macRegisteredOnPanel) "Aguardando DNS, usuário e senha no painel." else "MAC enviado ao painel. Aguarde ativação."
                }
                txtMacStatus.text = ""
                // Only the first reply starts polling. Replies that come from polling reuse the
                // running poll instead of starting another.
                if (!veioDoPolling) aplicarVisibilidadePorModo()
                if (!veioDoPolling) iniciarPollingLiberacaoMac(attemptId)
            }
            return true
        }

        // Every branch below settles the lookup or retries with full data, so the release poll is
        // no longer needed.
        cancelarPollingLiberacaoMac()

        val blockReason = json.optString("block_reason").trim().lowercase(Locale.US)
        val bloqueado = json.optBoolean("blocked", false) || status in setOf("blocked", "device_blocked", "disabled", "banned")
        // Expiry is checked before blocking. An expired account that is also flagged blocked goes
        // back to manual login, not the block screen.
        val vencido = status == "expired" || blockReason == "expired"

        if (vencido) {
            runOnUiThread {
                // Unlike the other branches, this one does not check jaEntrouHome.
                if (attemptId != currentLoginAttemptId || isFinishing || isDestroyed) return@runOnUiThread
                // Volta ao modo normal para o usuário digitar outro login/senha.
                suppressPanelAutoLoginForExpiredSession = true
                cancelarPollingLiberacaoMac()
                cancelarPollingConfiguracaoLogin()
                autoLoginDisparado = false
                setAuthUiLoading(false, mensagem.ifBlank { "Conta vencida. Digite outro usuário e senha para continuar." })
                try {
                    selectMode("normal")
                    inputUser.requestFocus()
                    inputUser.setSelection(inputUser.text?.length ?: 0)
                } catch (_: Exception) {
                }
            }
            return false
        }

        // block_reason "tv_blocked" or "inactive" blocks even when "blocked" is false and the
        // status is not a block status.
        if (bloqueado || blockReason in setOf("tv_blocked", "inactive")) {
            runOnUiThread { if (attemptId == currentLoginAttemptId && !isFinishing && !isDestroyed) MacPanelSync.forcarBloqueio(this, mensagem.ifBlank { "Acesso bloqueado pelo painel." }, json) }
            return false
        }

        if (status in setOf("denied", "unauthorized", "forbidden", "invalid")) {
            finalizarTentativaComErro(mensagem.ifBlank { "Usuário, senha ou DNS inválidos." }, attemptId)
            return false
        }

        // Any unknown status that isn't a success ends the attempt with the pending-activation
        // text.
        if (!temStatusSucesso) {
            finalizarTentativaComErro(mensagem.ifBlank { "MAC enviado ao painel. Aguarde ativação." }, attemptId)
            return false
        }

        // Servers from the response are synced before the credentials are built from it.
        sincronizarServidoresDaResposta(json)
        val cred = montarCredenciaisPainel(json)
        val dnsList = ArrayList<String>()
        val listaDns = cred.optJSONArray("dns_list") ?: JSONArray()
        // Entries are normalized, then blanks and duplicates are dropped, keeping panel order.
        // ["a/", "a", ""] gives one entry if both normalize alike.
        for (i in 0 until listaDns.length()) {
            val dns = XtreamEndpoint.normalizeBase(listaDns.optString(i))
            if (dns.isNotBlank() && dns !in dnsList) dnsList.add(dns)
        }
        val dnsPrincipal = XtreamEndpoint.normalizeBase(cred.optString("dns"))
        val usuario = cred.optString("username").trim()
        val senha = cred.optString("password").trim()

        // A success without DNS, user or password is treated as still pending, so it returns true
        // and keeps polling.
        if (dnsPrincipal.isBlank() || usuario.isBlank() || senha.isBlank()) {
            runOnUiThread {
                if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
                emRequisicao = false
                esconderLoading()
                textStatus.text = "Aguardando DNS, usuário e senha no painel."
                if (!veioDoPolling) {
                    iniciarPollingLiberacaoMac(attemptId)
                }
            }
            return true
        }

        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            textStatus.text = "Credenciais validadas. Entrando..."
            mostrarLoading("Preparando catálogo...")
            aplicarBrandingDaResposta(json, cred.optInt("revendedor_id", 0))
            // Libera emRequisicao antes de chamar executarLogin().
            emRequisicao = false
            executarLogin("normal", usuario, senha, null, dnsList, dnsPrincipal, cred.optString("nome"), cred.optString("whatsapp"), cred.optString("vencimento"), cred.optInt("revendedor_id", 0))
        }
        return false
    }

    /**
     * Pending trial retries are cancelled so they cannot fire over the credentials the user typed.
     */
    private fun executarLoginNormal() {
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
        suppressPanelAutoLoginForExpiredSession = true
        autoLoginDisparado = false
        cancelarPollingConfiguracaoLogin()
        val user = inputUser.text.toString().trim()
        val pass = inputPass.text.toString().trim()
        executarLogin("normal", user, pass, null, null, null, null, null, null)
    }
    private fun executarLoginMac() {
        consultarMacNoPainel(iniciadoPeloUsuario = true)
    }

    private fun abrirCodigoRevendedor() {
        val context: Context = this
        // Falls back to the device's own MAC when none is known yet.
        val macInformado = macAtual?.takeIf { it.isNotBlank() } ?: DeviceIdentity.normalizedMac(context)
        val mac = DeviceIdentity.normalizeMac(macInformado)
        if (mac.isBlank()) {
            textStatus.text = "Não foi possível identificar o MAC"
            return
        }
        macAtual = mac.lowercase(Locale.US)

        val content = layoutInflater.inflate(R.layout.dialog_reseller_code, null)
        val txtLinked = content.findViewById<TextView>(R.id.txtResellerLinked)
        val input = content.findViewById<EditText>(R.id.inputResellerCode)
        val btnLink = content.findViewById<Button>(R.id.btnLinkResellerCode)
        val txtStatus = content.findViewById<TextView>(R.id.txtResellerCodeStatus)
        val txtCodigoPareamento = content.findViewById<TextView>(R.id.txtPairingCode)
        val txtEstadoPareamento = content.findViewById<TextView>(R.id.txtPairingState)
        val btnClose = content.findViewById<Button>(R.id.btnCloseResellerDialog)

        styleDialogInput(input)
        styleButton(btnLink)
        styleButton(btnClose)

        val codigoSalvo = ResellerCodeManager.savedCode(context)
        val nomeRevendedor = ResellerCodeManager.savedName(context)
        if (codigoSalvo.isNotBlank()) {
            input.setText(codigoSalvo)
            txtLinked.text = if (nomeRevendedor.isNotBlank()) {
                "Vinculado a $nomeRevendedor · código $codigoSalvo"
            } else {
                "Código salvo: $codigoSalvo"
            }
            txtLinked.visibility = View.VISIBLE
        }

        val dialog = AlertDialog.Builder(context)
            .setView(content)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        // Screen width minus a 32dp margin, capped at 460dp. If dpLogin(32)=64 and
        // dpLogin(460)=920, a 720 px screen gives 656 and a 1920 px screen gives 920.
        val width = (resources.displayMetrics.widthPixels - dpLogin(32)).coerceAtMost(dpLogin(460))
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        // This dialog state is captured by the listeners and runnables and is only changed on the
        // main thread. completed ends both the link flow and the pairing flow.
        var codigoEmitido = ""
        var completed = false
        var checking = false
        var loading = false
        val handler = Handler(Looper.getMainLooper())
        // lateinit because the link listener and scheduleNext refer to poll before it is assigned.
        lateinit var poll: Runnable

        btnLink.setOnClickListener {
            if (loading || completed) return@setOnClickListener
            val code = normalizeManualResellerLookupCode(input.text?.toString())
            if (code.isBlank()) {
                txtStatus.setTextColor(UiSettings.textSecondary(context))
                txtStatus.text = "Digite o código do revendedor."
                return@setOnClickListener
            }
            // Codes shorter than 4 characters are rejected before any network call.
            if (code.length < 4) {
                txtStatus.setTextColor(UiSettings.warning(context))
                txtStatus.text = "Digite o código completo para vincular."
                return@setOnClickListener
            }

            loading = true
            btnLink.isEnabled = false
            input.isEnabled = false
            input.hint = "Verificando..."
            // Writes the normalized code back so the field shows what is sent.
            input.setText(code)
            txtStatus.setTextColor(UiSettings.textSecondary(context))
            txtStatus.text = "Verificando código..."

            thread(name = "reseller-link") {
                val ok = ResellerCodeManager.link(applicationContext, mac, code)
                val name = ResellerCodeManager.savedName(applicationContext)
                runOnUiThread {
                    loading = false
                    // loading is cleared even when the dialog is gone, so the flag never stays
                    // set.
                    if (completed || isFinishing || isDestroyed || !dialog.isShowing) return@runOnUiThread
                    input.isEnabled = true
                    input.hint = "Ex: 1234"
                    btnLink.isEnabled = true
                    if (ok) {
                        completed = true
                        // A manual link also stops pairing-code polling.
                        handler.removeCallbacks(poll)
                        txtLinked.text = if (name.isNotBlank()) {
                            "Vinculado a $name · código $code"
                        } else {
                            "Código $code vinculado com sucesso."
                        }
                        txtLinked.visibility = View.VISIBLE
                        txtStatus.setTextColor(UiSettings.success(context))
                        txtStatus.text = "Vinculado com sucesso!"
                        Toast.makeText(
                            context,
                            if (name.isNotBlank()) "Vinculado a $name" else "Código vinculado com sucesso.",
                            Toast.LENGTH_LONG
                        ).show()
                        // The short delay keeps the success text visible before the dialog closes.
                        handler.postDelayed({
                            if (!isFinishing && !isDestroyed && dialog.isShowing) dialog.dismiss()
                        }, 1100)
                    } else {
                        txtStatus.setTextColor(UiSettings.danger(context))
                        txtStatus.text = "Não foi possível vincular. Verifique o código e a conexão."
                    }
                }
            }
        }

        // Agenda a próxima consulta do código de pareamento enquanto o diálogo estiver aberto.
        fun scheduleNext(delayMs: Long = 3000L) {
            // Stops rescheduling once paired or linked, when no code was issued, or when the
            // dialog is closed.
            if (completed || codigoEmitido.isBlank() || !dialog.isShowing || isFinishing || isDestroyed) return
            handler.postDelayed(poll, delayMs)
        }

        poll = object : Runnable {
            override fun run() {
                // checking allows only one pairing check in flight. A poll that fires during a
                // check is skipped.
                if (completed || checking || codigoEmitido.isBlank() || isFinishing || isDestroyed || !dialog.isShowing) return
                checking = true
                val code = codigoEmitido
                thread(name = "pairing-check") {
                    val status = ResellerPairingManager.check(applicationContext, code)
                    runOnUiThread {
                        checking = false
                        if (completed || isFinishing || isDestroyed || !dialog.isShowing) return@runOnUiThread
                        // Paired when the flag is true or the status is "claimed"/"completed".
                        if (status != null && (status.paired == true || status.status in setOf("claimed", "completed"))) {
                            completed = true
                            ResellerCodeManager.saveFromPairing(applicationContext, code, status)
                            txtEstadoPareamento.setTextColor(UiSettings.success(context))
                            txtEstadoPareamento.text = "MAC associado. Este código é válido apenas para este aparelho."
                            Toast.makeText(context, "MAC associado ao painel.", Toast.LENGTH_LONG).show()
                            handler.postDelayed({
                                if (!isFinishing && !isDestroyed && dialog.isShowing) dialog.dismiss()
                            }, 1500)
                            return@runOnUiThread
                        }
                        // "error" is handled like expiry. Polling stops for good and a new code
                        // needs the dialog reopened.
                        val expirou = status?.expired == true || status?.status in setOf("expired", "error")
                        if (expirou) {
                            txtCodigoPareamento.text = "----"
                            txtEstadoPareamento.setTextColor(UiSettings.warning(context))
                            txtEstadoPareamento.text = "Código expirado. Feche e abra novamente para gerar outro."
                            return@runOnUiThread
                        }
                        txtEstadoPareamento.setTextColor(UiSettings.textSecondary(context))
                        txtEstadoPareamento.text = "Aguardando o revendedor digitar este código no painel..."
                        // A null status also lands here, so a lost connection keeps polling every
                        // 3 s.
                        scheduleNext()
                    }
                }
            }
        }

        // A pairing code is requested as soon as the dialog opens. It is accepted only when status
        // is "ok" and it has exactly 4 characters.
        thread(name = "pairing-create") {
            val code = ResellerPairingManager.create(applicationContext, mac)
            runOnUiThread {
                if (completed || !dialog.isShowing || isFinishing || isDestroyed) return@runOnUiThread
                if (code?.status == "ok" && code.code.length == 4) {
                    codigoEmitido = code.code
                    txtCodigoPareamento.text = codigoEmitido
                    txtEstadoPareamento.text = "Aguardando o revendedor digitar este código no painel..."
                    // The first check runs after 1.5 s. Later checks run every 3 s.
                    handler.postDelayed(poll, 1500)
                } else {
                    txtCodigoPareamento.text = "----"
                    // A blank server message gets a generic text. A null response means the panel
                    // could not be reached.
                    txtEstadoPareamento.text = code?.message?.ifBlank { "Não foi possível gerar o código deste aparelho." }
                        ?: "Sem conexão com o painel para gerar o código."
                }
            }
        }

        // Setting completed makes results from threads still running be discarded.
        btnClose.setOnClickListener {
            completed = true
            handler.removeCallbacks(poll)
            dialog.dismiss()
        }

        // Closing by back or an outside tap does not set completed. Pending results are still
        // dropped because the dialog is no longer showing.
        dialog.setOnDismissListener {
            handler.removeCallbacks(poll)
        }

        input.requestFocus()
    }

}
