/*
 * Checks on a worker thread whether the snapshotted pairing code has been claimed, then acts in
 * the dialog on the UI thread. A claim ends pairing and starts the activity's continuous panel
 * check. A dead code hands off to PairingRenewAction. Anything else reschedules the poll. Each run
 * follows one of these three paths.
 */
package com.vellenix.plus.mobile

import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

internal class PairingStatusAction(private val activity: LoginActivity, private val mac: String, private val codeSnapshot: String, private val completed: Ref.BooleanRef, private val dialog: AlertDialog, private val stateView: TextView, private val handler: Handler, private val poll: Ref.ObjectRef<Runnable>, private val activeCode: Ref.ObjectRef<String>, private val codeView: TextView) : Function0<Unit> {
    override fun invoke() {
        val pairing = ResellerPairingManager.status(activity.applicationContext, mac, codeSnapshot)
        activity.runOnUiThread(Runnable {
            // Once another path has completed pairing or the dialog is closed, this returns
            // without rescheduling, so the loop stops.
            if (completed.element || !dialog.isShowing) {
                return@Runnable
            }
            if (pairing?.claimed == true || pairing?.status == "claimed") {
                completed.element = true
                dialog.dismiss()
                activity.textStatus.text = "Cliente vinculado. Buscando acesso no painel..."
                activity.pararVerificacaoContinuaPainel()
                // The continuous check is stopped before being started again for this MAC.
                activity.iniciarVerificacaoContinuaPainel(mac)
                return@Runnable
            }
            // A code that is no longer valid is replaced by a newly generated one.
            if (pairing?.status == "expired" || pairing?.status == "not_found" || pairing?.status == "cancelled") {
                stateView.text = "Atualizando o código..."
                thread(name = "pairing-renew", start = true, isDaemon = false, contextClassLoader = null, priority = -1, block = PairingRenewAction(activity, mac, completed, dialog, activeCode, codeView, stateView, handler, poll))
                // No postDelayed here, because PairingRenewAction reschedules poll after its
                // request.
                return@Runnable
            }
            stateView.text = if (pairing == null) "Sem conexão com o painel. Tentando novamente..." else "Aguardando o revendedor digitar este código no painel..."
            handler.postDelayed(poll.element, 5000)
        })
    }
}
