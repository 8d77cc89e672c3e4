/*
 * Runs one pairing status check off the UI thread and applies the result on the UI thread. run()
 * queries ResellerPairingManager for the snapshot code and decides, still off the UI thread,
 * whether a claimed pairing already carries usable panel credentials. On the UI thread it then
 * either schedules the next poll, renews a dead code or completes the login. State is shared with
 * PairingStatusPoller and the dialog through Ref holders, and setting completed stops all further
 * work.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.os.Handler
import android.os.SystemClock
import android.widget.TextView
import com.vellenix.plus.LoginActivity.Companion.abrirCodigoRevendedorScheduleNext
import com.vellenix.plus.mobile.ResellerPairingManager
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PairingStatusTask(
    private val activity: LoginActivity,
    private val mac: String,
    private val codeSnapshot: String,
    private val requestRunning: Ref.BooleanRef,
    private val completed: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val stateView: TextView,
    private val handler: Handler,
    private val poll: Ref.ObjectRef<Runnable>,
    private val activeCode: Ref.ObjectRef<String>,
    private val codeView: TextView
) : Runnable {
    override fun run() {
                    // Blocking call made on the pairing-status thread; a null result is handled
                    // below as having no connection to the panel.
                    val result = ResellerPairingManager.status(
                        activity.applicationContext,
                        mac,
                        codeSnapshot
                    )
                    // Both stay unset unless the pairing is claimed and access is ready, so the UI
                    // branch falls back to waiting.
                    var readyPayloadToLogin: JSONObject? = null
                    var readyPayloadIsFresh = false
                    // A pairing counts as claimed through either the flag or the status string;
                    // the same test is repeated in the UI branch.
                    if (result != null && (result.claimed || result.status == "claimed")) {
                        val credentialsForReady = activity.montarCredenciaisPainel(result.payload)
                        // Access is ready only when the server says so and the built credentials
                        // have non-blank dns, username and password after trimming; e.g.
                        // accessReady true with a password of spaces keeps the dialog waiting.
                        val accessReady = result.accessReady &&
                            credentialsForReady.optString("dns").trim().isNotBlank() &&
                            credentialsForReady.optString("username").trim().isNotBlank() &&
                            credentialsForReady.optString("password").trim().isNotBlank()
                        if (accessReady) {
                            readyPayloadToLogin = result.payload
                            readyPayloadIsFresh = true
                        }
                    }

                    activity.runOnUiThread {
                        // Cleared before the guard below, so a later tick can start a new check
                        // even if this result is dropped.
                        requestRunning.element = false
                        // A result that arrives after completion, after the dialog is dismissed or
                        // after the activity is torn down is discarded, and no further poll is
                        // scheduled.
                        if (completed.element || !dialog.isShowing || activity.isFinishing || activity.isDestroyed) {
                            return@runOnUiThread
                        }

                        when {
                            // No connection retries after 4 s, slower than the normal 3 s wait.
                            result == null -> {
                                stateView.text = "Sem conexão com o painel. Tentando novamente..."
                                abrirCodigoRevendedorScheduleNext(completed, activeCode, dialog, activity, handler, poll, 4000L)
                            }
                            result.status in setOf("expired", "not_found", "cancelled") -> {
                                stateView.text = "Atualizando o código..."
                                // A dead code is not polled again here; a new code is requested on
                                // a "pairing-renew" thread through PairingCodeUiTask.
                                thread(
                                    name = "pairing-renew",
                                    block = PairingCodeUiTask(
                                        activity,
                                        mac,
                                        completed,
                                        dialog,
                                        activeCode,
                                        codeView,
                                        stateView,
                                        handler,
                                        poll
                                    )
                                )
                            }
                            result.claimed || result.status == "claimed" -> {
                                if (readyPayloadIsFresh && readyPayloadToLogin != null) {
                                    // Marked complete and the pending poll removed first, so no
                                    // further status check runs; a null poll throws.
                                    completed.element = true
                                    handler.removeCallbacks(
                                        poll.element
                                            ?: throw UninitializedPropertyAccessException("lateinit property poll has not been initialized")
                                    )
                                    // Completion is reported on its own thread using the current
                                    // activeCode rather than codeSnapshot.
                                    thread(
                                        name = "pairing-complete",
                                        block = CompletePairingTask(activity, mac, activeCode.element)
                                    )
                                    dialog.dismiss()
                                    activity.textStatus.text = "Acesso liberado. Entrando..."
                                    activity.setAuthUiLoading(true, "Preparando acesso...")
                                    // The elapsed-realtime timestamp serves as the attempt id; it
                                    // is stored on the activity and passed to the lookup.
                                    val attemptId = SystemClock.elapsedRealtime()
                                    activity.currentLoginAttemptId = attemptId
                                    // The payload is copied through its JSON text and given fields
                                    // that describe an accepted, registered MAC with credentials,
                                    // so login takes the normal MAC-lookup path while
                                    // result.payload is left unchanged.
                                    activity.processarRespostaMacLookup(
                                        JSONObject(readyPayloadToLogin.toString())
                                            .put("status", "ok")
                                            .put("access_ready", true)
                                            .put("mac_registered", true)
                                            .put("mac_pending", false)
                                            .put("mac_has_credentials", true),
                                        attemptId,
                                        false
                                    )
                                } else {
                                    // " pela revenda" is added only when revendedorId is positive.
                                    val donoConfirmado = if (result.revendedorId > 0) " pela revenda" else ""
                                    stateView.text =
                                        "Código confirmado$donoConfirmado. Aguardando o link M3U ser salvo no painel..."
                                    activity.textStatus.text = "Cliente vinculado. Aguardando o revendedor concluir a ativação."
                                    // Claimed but not ready polls again after 1.5 s.
                                    abrirCodigoRevendedorScheduleNext(completed, activeCode, dialog, activity, handler, poll, 1500L)
                                }
                            }
                            else -> {
                                // Any other status keeps waiting and polls again after 3 s.
                                stateView.text = "Aguardando o revendedor digitar este código no painel..."
                                abrirCodigoRevendedorScheduleNext(completed, activeCode, dialog, activity, handler, poll, 3000L)
                            }
                        }
                    }
    }

    companion object {
        /**
         * Applies a pairing answer to the open dialog (posted by PairingUpdateRunnable): a 4-character
         * code with status "ok" is shown and polled, as when the dialog opens; otherwise the panel's
         * message is shown.
         */
        fun applyPairingStatus(
            completed: Ref.BooleanRef,
            linking: Ref.BooleanRef,
            dialog: AlertDialog,
            activity: LoginActivity,
            pairing: ResellerPairingManager.Pairing?,
            codeView: TextView,
            finished: Ref.BooleanRef,
            activeCode: Ref.ObjectRef<String>,
            handler: Handler,
            poll: Ref.ObjectRef<Runnable>,
            pending: Ref.ObjectRef<String>,
            mac: String,
            stateView: TextView
        ) {
            // Same guard as the UI branch of run(): nothing is applied once pairing is complete or
            // the dialog or activity is gone.
            if (completed.element || !dialog.isShowing || activity.isFinishing || activity.isDestroyed) return
            if (pairing?.status == "ok" && pairing.code.length == 4) {
                // Set before scheduling so that PairingStatusPoller finds a non-blank code to
                // check.
                activeCode.element = pairing.code
                codeView.text = activeCode.element
                stateView.text = "Aguardando o revendedor digitar este código no painel..."
                // The first check runs after 1.5 s, later ones every 3 s.
                abrirCodigoRevendedorScheduleNext(completed, activeCode, dialog, activity, handler, poll, 1500L)
            } else {
                // No poll is scheduled on this path, so no status check runs until a valid code is
                // applied.
                codeView.text = "----"
                // A null answer means the panel could not be reached.
                stateView.text = pairing?.message?.ifBlank { "Não foi possível gerar o código deste aparelho." }
                    ?: "Sem conexão com o painel para gerar o código."
            }
        }
    }
}
