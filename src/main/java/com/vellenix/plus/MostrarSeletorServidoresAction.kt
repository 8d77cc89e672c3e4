/*
 * Activates the chosen server profile through MultiServerManager. It then refreshes the server
 * label, closes the picker dialog and shows a long toast. The toast text depends on whether the
 * result reports a DNS change.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.widget.Toast

internal class MostrarSeletorServidoresAction(
    private val activity: ConfigActivity,
    private val target: MultiServerManager.ServerProfile,
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        val result = MultiServerManager.activate(activity.applicationContext, target, true)

        // Views and dialogs must be touched on the main thread; runOnUiThread posts this block
        // there, or runs it at once if already on it.
        activity.runOnUiThread {
            activity.atualizarLabelServidor()
            dialog.dismiss()

            val message = if (result.dnsChanged) {
                "Servidor alterado. O catálogo anterior foi limpo e está sendo atualizado."
            } else {
                "Servidor alterado. Atualizando o catálogo..."
            }

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
