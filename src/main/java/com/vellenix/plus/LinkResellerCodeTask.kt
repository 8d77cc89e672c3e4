/*
 * Links a typed reseller code by calling ResellerCodeManager.link on the invoking thread, then
 * applies the result on the UI thread. On failure it shows the returned message or a default text.
 * On success it shows the reseller, saves and applies branding, reloads the login configuration
 * and updates the activity status. The Ref holders are shared with the pairing dialog. This task
 * clears linking, sets completed to stop the poll, and cancels the pending pairing code on a
 * background thread.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.vellenix.plus.mobile.ResellerPairingManager
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

internal class LinkResellerCodeTask(
    private val activity: LoginActivity,
    private val mac: String,
    private val typed: String,
    private val linking: Ref.BooleanRef,
    private val btnLink: Button,
    private val txtCodeStatus: TextView,
    private val txtLinked: TextView,
    private val completed: Ref.BooleanRef,
    private val handler: Handler,
    private val poll: Ref.ObjectRef<Runnable>,
    private val activeCode: Ref.ObjectRef<String>,
    private val dialog: AlertDialog
) : Function0<Unit> {
    override fun invoke() {
        val result = ResellerCodeManager.link(
            activity.applicationContext,
            mac,
            typed,
            activity.panelDeviceType()
        )
        activity.runOnUiThread {
            linking.element = false
            // The link call can return after the activity is gone, so no view is touched then.
            // Linking has already been cleared by this point so that state stays consistent.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            btnLink.isEnabled = true
            if (!result.ok || !result.linked) {
                txtCodeStatus.text = result.message.ifBlank { "Não foi possível vincular agora." }
                return@runOnUiThread
            }

            val revendedor = result.revendaNome.ifBlank { "revenda" }
            txtLinked.text = "Vinculado a $revendedor · código ${result.code.ifBlank { typed }}"
            txtLinked.visibility = View.VISIBLE
            txtCodeStatus.text = if (result.already) "Este aparelho já estava nesta revenda." else "Pronto! Aparelho vinculado a $revendedor."
            activity.salvarBrandingOwner(result.revendedorId)
            activity.aplicarBrandingDaResposta(result.payload, result.revendedorId)
            activity.consultarConfiguracaoLogin(true)
            activity.textStatus.text = if (result.requiresActivation) "Aparelho vinculado a $revendedor. Faça o teste ou aguarde o revendedor liberar o acesso." else "Aparelho vinculado a $revendedor."
            // Completed makes the poll removal and pairing cancel run only once, even if a second
            // link also succeeds.
            if (!completed.element) {
                completed.element = true
                handler.removeCallbacks(poll.element ?: throw UninitializedPropertyAccessException("poll"))
                val pending = activeCode.element
                if (pending.isNotBlank()) thread(name = "pairing-cancel") { ResellerPairingManager.cancel(activity.applicationContext, mac, pending) }
            }
            // Keeps the success text visible for 1600 ms before closing. The isShowing check skips
            // a dialog the user already closed.
            handler.postDelayed({ if (dialog.isShowing) dialog.dismiss() }, 1600)
        }
    }
}
