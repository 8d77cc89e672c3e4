package com.vellenix.plus

import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import kotlin.concurrent.thread
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import okhttp3.Request
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var radioNormal: RadioButton
    private lateinit var radioMac: RadioButton
    private lateinit var radioCode: RadioButton
    internal lateinit var textStatus: TextView
    private lateinit var txtMacStatus: TextView

    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingPercent: TextView
    private lateinit var loadingText: TextView
    private lateinit var rootContent: View
    private lateinit var mainCardsRow: View

    @Volatile
    internal var currentLoginAttemptId = 0L

    @Volatile
    private var emRequisicao = false

    @Volatile
    private var jaEntrouHome = false

    @Volatile
    private var panelLookupBusy = false

    private var loginPaletteApplied = false
    private var macAtual = ""
    private var activeLoginModeFromPanel: String? = null

    private val macWaitingPollingIntervalMs: Long

    @Volatile
    private var macWaitingPollingActive = false

    @Volatile
    private var macWaitingPollingAttemptId = 0L

    private val trialActivationHandler: Handler
    private var trialActivationRunnable: Runnable? = null

    @Volatile
    private var trialActivationCountdownActive = false
    private val trialPropagationWaitMs: Long

    @Volatile
    private var trialAutoLoginRetriesRemaining = 0
    private val trialLoginRetryHandler: Handler
    private var trialLoginRetryRunnable: Runnable? = null

    private fun iniciarEsperaAtivacaoTesteNoLogin(result: TrialApiClient.Result) {
        // Stops any other countdown, retry or polling so only this flow drives the loading UI.
        cancelarSincronizacaoLoginTeste()
        cancelarPollingConfiguracaoLogin()
        cancelarPollingLiberacaoMac()

        trialActivationCountdownActive = true
        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        inputUser.isEnabled = false
        inputPass.isEnabled = false
        inputActivationCode.isEnabled = false

        val startedAt = SystemClock.elapsedRealtime()
        mostrarLoading("Teste criado. Ativando acesso...")
        loadingProgress.progress = 0
        loadingPercent.text = "30s"

        // Countdown while the trial account propagates; logs in automatically once the wait is over.
        val runnable = object : Runnable {
            override fun run() {
                // Returning without reposting ends the chain once the countdown is cancelled or
                // the screen is gone.
                if (!trialActivationCountdownActive || isFinishing || isDestroyed || jaEntrouHome) return

                // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or
                // stretch the countdown.
                val elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
                val remaining = (trialPropagationWaitMs - elapsed).coerceAtLeast(0L)
                // Rounds up to whole seconds so the label shows 0 only when no time is left, e.g.
                // 29001 ms remaining gives (29001 + 999) / 1000 = 30.
                val remainingSeconds = ((remaining + 999L) / 1000L).toInt()
                // Percentage of the wait already elapsed, clamped to 0..100; e.g. a 30000 ms wait
                // with 7500 ms elapsed gives 25.
                val progress = ((elapsed * 100L) / trialPropagationWaitMs).toInt().coerceIn(0, 100)

                loadingProgress.progress = progress
                loadingPercent.text = if (remainingSeconds > 0) "${remainingSeconds}s" else "100%"
                loadingText.text = if (remainingSeconds > 0) {
                    "Teste criado. Aguardando ativação... ${remainingSeconds}s"
                } else {
                    "Acesso pronto. Entrando automaticamente..."
                }
                textStatus.text = loadingText.text
                noteLoginProgress(progress)

                if (remaining <= 0L) {
                    trialActivationCountdownActive = false
                    trialActivationRunnable = null
                    // Refills the retry budget that agendarNovaTentativaDoTeste consumes when this
                    // automatic login needs another try.
                    trialAutoLoginRetriesRemaining = 3
                    emRequisicao = false

                    // An insertion-ordered set keeps the primary DNS first and drops duplicates,
                    // e.g. dns "a" with dnsList ["a", "b"] gives ["a", "b"].
                    val dnsList = linkedSetOf<String>()
                    result.dns.takeIf { it.isNotBlank() }?.let(dnsList::add)
                    result.dnsList.filter { it.isNotBlank() }.forEach(dnsList::add)
                    executarLogin(
                        loginType = "normal",
                        user = result.username,
                        pass = result.password,
                        activationCode = null,
                        forcedDnsList = dnsList.toList().takeIf { it.isNotEmpty() },
                        forcedDns = result.dns.takeIf { it.isNotBlank() } ?: dnsList.firstOrNull(),
                        forcedNome = null,
                        forcedWhatsapp = null,
                        forcedVencimento = result.expiration.takeIf { it.isNotBlank() },
                        forcedRevendedorId = null
                    )
                } else {
                    trialActivationHandler.postDelayed(this, 250L)
                }
            }
        }

        trialActivationRunnable = runnable
        // The first tick runs right away, then every 250 ms until the wait is over.
        trialActivationHandler.post(runnable)
    }

    private fun cancelarSincronizacaoLoginTeste() {
        // Removes pending posts; clearing the flag also stops a tick that has already been
        // dequeued.
        trialActivationRunnable?.let { trialActivationHandler.removeCallbacks(it) }
        trialActivationRunnable = null
        trialActivationCountdownActive = false

        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
    }

    internal fun setAuthUiLoading(loading: Boolean, message: String? = null) {
        emRequisicao = loading
        btnLogin.isEnabled = !loading
        aplicarVisibilidadeBotaoTeste(loading)
        inputUser.isEnabled = !loading
        inputPass.isEnabled = !loading
        inputActivationCode.isEnabled = !loading

        // Only the mode reported by the panel can be chosen; while that mode is null all three
        // stay disabled.
        radioNormal.isEnabled = !loading && activeLoginModeFromPanel == "normal"
        radioMac.isEnabled = !loading && activeLoginModeFromPanel == "mac"
        radioCode.isEnabled = !loading && activeLoginModeFromPanel == "activation_code"

        if (!loginPaletteApplied) {
            applyLoginPalette()
        }

        if (!message.isNullOrBlank() && textStatus.text.toString() != message) {
            textStatus.text = message
        }

        if (loading) {
            mostrarLoading(message ?: "Preparando acesso...")
        } else {
            resetLoginRecoveryWatchdog()
            esconderLoading()
            // Posted so the layout pass runs after the loading view hides; focusLogin runs even if
            // the layout adjustments throw.
            rootContent.post {
                if (!isFinishing && !isDestroyed) {
                    try {
                        aplicarLoginResponsivo(rootContent, mainCardsRow, findViewById(R.id.logo))
                        ajustarLoginParaTelaPequena()
                        rootContent.requestLayout()
                        rootContent.invalidate()
                    } catch (_: Exception) {
                    }
                    focusLogin()
                }
            }
        }
    }

    private fun cancelarPollingLiberacaoMac() {
        macWaitingPollingActive = false
        // Resetting the id makes the running poll thread fail its next check and exit.
        macWaitingPollingAttemptId = 0L
    }

    private fun deveContinuarPollingLiberacaoMac(attemptId: Long): Boolean {
        return macWaitingPollingActive &&
            macWaitingPollingAttemptId == attemptId &&
            currentLoginAttemptId == attemptId &&
            !jaEntrouHome &&
            !isFinishing &&
            !isDestroyed
    }

    private fun entrarEmModoAguardandoLiberacao(attemptId: Long) {
        runOnUiThread {
            // Ignores the call if a newer login attempt started or the screen is closing.
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            emRequisicao = false
            esconderLoading()
            textStatus.text = "Aguardando liberação"
            txtMacStatus.text = ""
            if (!loginPaletteApplied) {
                applyLoginPalette()
            }
            iniciarPollingLiberacaoMac(attemptId)
        }
    }

    private fun iniciarPollingLiberacaoMac(attemptId: Long) {
        // A second call for the same attempt does not start another thread.
        if (macWaitingPollingActive && macWaitingPollingAttemptId == attemptId) return

        macWaitingPollingActive = true
        macWaitingPollingAttemptId = attemptId

        // Background loop that keeps asking the panel until the MAC is released or the attempt changes.
        thread(name = "login-mac-poll", priority = 5) {
            try {
                while (deveContinuarPollingLiberacaoMac(attemptId)) {
                    try {
                        Thread.sleep(macWaitingPollingIntervalMs)
                    } catch (_: InterruptedException) {
                        break
                    }

                    // Checked again after the sleep because the attempt may have changed or been
                    // cancelled meanwhile.
                    if (!deveContinuarPollingLiberacaoMac(attemptId)) break

                    val keepPolling = executarPollingLiberacaoMac(attemptId)
                    if (!keepPolling) break
                }
            } finally {
                // Clears the flag only if no newer attempt has taken over polling, so an ending
                // old thread cannot switch off a newer poll.
                if (macWaitingPollingAttemptId == attemptId) {
                    macWaitingPollingActive = false
                }
            }
        }
    }

    private fun executarPollingLiberacaoMac(attemptId: Long): Boolean {
        // While another lookup is in flight, this round is skipped and true keeps the loop alive.
        if (panelLookupBusy) return true

        panelLookupBusy = true
        return try {
            // A result from MacPanelSync is used when present, avoiding the network request.
            val localLookup = MacPanelSync.lookupSync(applicationContext, macAtual)

            if (localLookup != null) {
                processarRespostaMacLookup(normalizarLookupDoPainel(localLookup), attemptId, true)
            } else getClient()
                .newCall(
                    Request.Builder()
                        .url(getMacLookupUrl())
                        .get()
                        .build()
                )
                .execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            if (attemptId == currentLoginAttemptId && !jaEntrouHome && !isFinishing && !isDestroyed) {
                                textStatus.text = "Erro de conexão. Tentando novamente..."
                            }
                        }
                        // A non-success response keeps polling instead of ending the wait.
                        return@use true
                    }

                    val body = response.body?.string()?.trim().orEmpty()
                    // An unparsable body becomes an empty object and is still handed to
                    // processarRespostaMacLookup.
                    val json = try {
                        JSONObject(body)
                    } catch (_: Exception) {
                        JSONObject()
                    }

                    processarRespostaMacLookup(
                        json = json,
                        attemptId = attemptId,
                        veioDoPolling = true
                    )
                }
        } catch (e: Exception) {
            runOnUiThread {
                if (attemptId == currentLoginAttemptId && !jaEntrouHome && !isFinishing && !isDestroyed) {
                    textStatus.text =
                        if (isConnectionError(e)) "Erro de conexão. Tentando novamente..."
                        else "Aguardando liberação..."
                }
            }
            // Any failure keeps the loop going; only processarRespostaMacLookup can end it from
            // here.
            true
        } finally {
            // Released in finally so an exception cannot leave later rounds skipped forever.
            panelLookupBusy = false
        }
    }

    private fun agendarNovaTentativaDoTeste(
        attemptId: Long,
        loginType: String,
        user: String?,
        pass: String?,
        activationCode: String?,
        forcedDnsList: List<String>?,
        forcedDns: String?,
        forcedNome: String?,
        forcedWhatsapp: String?,
        forcedVencimento: String?,
        forcedRevendedorId: Int?
    ): Boolean {
        // Only normal logins are retried, and only while budget remains.
        if (loginType != "normal" || trialAutoLoginRetriesRemaining <= 0) return false

        // The budget is decremented before scheduling, so a budget of 3 allows three retries,
        // showing (2), (1) and (0).
        val retriesLeft = (trialAutoLoginRetriesRemaining - 1).coerceAtLeast(0)
        trialAutoLoginRetriesRemaining = retriesLeft

        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            val status = "Teste criado. Ativando acesso...\nFalta pouco para o ponto… ($retriesLeft)"
            emRequisicao = true
            btnLogin.isEnabled = false
            btnTestarGratis.isEnabled = false
            inputUser.isEnabled = false
            inputPass.isEnabled = false
            inputActivationCode.isEnabled = false
            textStatus.text = status

            // Drops a still-pending retry so only one is ever scheduled.
            trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
            val runnable = Runnable {
                if (isFinishing || isDestroyed) return@Runnable
                emRequisicao = false
                executarLogin(
                    loginType = loginType,
                    user = user,
                    pass = pass,
                    activationCode = activationCode,
                    forcedDnsList = forcedDnsList,
                    forcedDns = forcedDns,
                    forcedNome = forcedNome,
                    forcedWhatsapp = forcedWhatsapp,
                    forcedVencimento = forcedVencimento,
                    forcedRevendedorId = forcedRevendedorId
                )
            }
            trialLoginRetryRunnable = runnable
            trialLoginRetryHandler.postDelayed(runnable, 3500L)
        }
        return true
    }

}
