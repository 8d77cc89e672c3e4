/*
 * Requests a fresh pairing code for the MAC on a worker thread and shows the result in the pairing
 * dialog on the UI thread. PairingStatusAction starts it when the current code is no longer valid.
 */
package com.vellenix.plus.mobile

import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class PairingRenewAction(private val activity: LoginActivity, private val mac: String, private val completed: Ref.BooleanRef, private val dialog: AlertDialog, private val activeCode: Ref.ObjectRef<String>, private val codeView: TextView, private val stateView: TextView, private val handler: Handler, private val poll: Ref.ObjectRef<Runnable>) : Function0<Unit> {
    override fun invoke() {
        val pairing = ResellerPairingManager.create(activity.applicationContext, mac)
        activity.runOnUiThread(Runnable {
            if (completed.element || !dialog.isShowing) {
                return@Runnable
            }
            // Only an ok status with exactly four characters replaces the shared code that the
            // next poll snapshots; otherwise the old code stays.
            if (pairing != null && pairing.status == "ok" && pairing.code.length == 4) {
                activeCode.element = pairing.code
                codeView.text = activeCode.element
                stateView.text = "Novo código gerado. Envie-o ao revendedor."
            } else {
                stateView.text = "Não foi possível atualizar agora. Tentando novamente..."
            }
            // Both branches reschedule poll, so status polling resumes after 5000 ms whether or
            // not renewal worked.
            handler.postDelayed(poll.element, 5000)
        })
    }
}
