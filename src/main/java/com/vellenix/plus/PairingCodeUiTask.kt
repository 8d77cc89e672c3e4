/*
 * Asks ResellerPairingManager.create for a fresh pairing code for mac, then posts the outcome to
 * the UI thread. A code is accepted only when the status is "ok" and it is exactly four characters
 * long. It then becomes the shared activeCode and is shown to the user; otherwise a retry message
 * appears. Either way the next refresh is scheduled 3000 ms later.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.os.Handler
import android.widget.TextView
import com.vellenix.plus.mobile.ResellerPairingManager
import kotlin.jvm.internal.Ref

internal class PairingCodeUiTask(
    private val activity: LoginActivity,
    private val mac: String,
    private val completed: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val activeCode: Ref.ObjectRef<String>,
    private val codeView: TextView,
    private val stateView: TextView,
    private val handler: Handler,
    private val poll: Ref.ObjectRef<Runnable>
) : Function0<Unit> {
    override fun invoke() {
        val nextPairing = ResellerPairingManager.create(
            activity.applicationContext,
            mac
        )
        activity.runOnUiThread {
            // When pairing has completed or the dialog is closed, nothing is rescheduled, and that
            // ends the refresh loop.
            if (!completed.element && dialog.isShowing) {
                if (nextPairing?.status == "ok" && nextPairing.code.length == 4) {
                    activeCode.element = nextPairing.code
                    codeView.text = activeCode.element
                    stateView.text = "Novo código gerado. Envie-o ao revendedor."
                } else {
                    stateView.text = "Não foi possível atualizar agora. Tentando novamente..."
                }
                LoginActivity.abrirCodigoRevendedorScheduleNext(completed, activeCode, dialog, activity, handler, poll, 3000)
            }
        }
    }
}
