/*
 * Shows the P2P on/off chooser only after a panel refresh has finished. show checks that the
 * activity is still alive, shows a sync toast and asks P2PPanelConfigManager to refresh. When the
 * refresh calls back, it checks the activity again before building the dialog. The dialog shows
 * the current local flag, the server and the last diagnostic, and a single tap saves the new flag,
 * shows the outcome in a toast, dismisses the dialog and calls onSaved.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

object P2PAdvancedConfigDialog {
    fun show(
        activity: Activity,
        prefs: SharedPreferences,
        onSaved: () -> Unit = {}
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        Toast.makeText(activity, "Sincronizando P2P com o painel...", Toast.LENGTH_SHORT).show()
        // The refresh callback can arrive after the activity has closed, so the activity is
        // checked again inside it before any dialog is built.
        P2PPanelConfigManager.ensureFresh(activity, true) { panelReady ->
            if (activity.isFinishing || activity.isDestroyed) return@ensureFresh
            showResolvedDialog(activity, panelReady, onSaved)
        }
    }

    private fun showResolvedDialog(activity: Activity, panelReady: Boolean, onSaved: () -> Unit) {
        val enabled = P2PPanelConfigManager.isLocallyEnabled(activity)
        val options = arrayOf(
            "Ativar P2P configurado pelo painel",
            "Desativar P2P e usar IPTV normal"
        )
        // Falls back to the panel engine label when no node base URL is set, so the message never
        // shows an empty server.
        val server = P2PPanelConfigManager.nodeBaseUrl(activity).ifBlank {
            P2PPanelConfigManager.panelEngineLabel(activity)
        }
        val diagnostic = P2PPanelConfigManager.lastDiagnostic(activity)
        AlertDialog.Builder(activity)
            .setTitle("P2P")
            .setMessage("Servidor: $server\nEstado: $diagnostic\n\nO Node organiza os aparelhos por DNS/canal, gera HLS sob demanda e faz a sinalização WebRTC.")
            .setSingleChoiceItems(options, if (enabled) 0 else 1) { dialog, which ->
                val turnOn = which == 0
                // Turning P2P on after a failed panel refresh forces the flag off and shows the
                // diagnostic instead, and onSaved still runs.
                if (turnOn && !panelReady) {
                    P2PPanelConfigManager.setLocallyEnabled(activity, false)
                    Toast.makeText(activity, P2PPanelConfigManager.lastDiagnostic(activity), Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                    onSaved()
                    return@setSingleChoiceItems
                }
                val applied = P2PPanelConfigManager.setLocallyEnabled(activity, turnOn)
                // setLocallyEnabled can refuse to enable P2P; in that case the diagnostic explains
                // why, in place of the success label.
                val message = when {
                    turnOn && applied -> "P2P ativado: ${P2PPanelConfigManager.panelEngineLabel(activity)}"
                    turnOn -> P2PPanelConfigManager.lastDiagnostic(activity)
                    else -> "P2P desativado: IPTV normal"
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                dialog.dismiss()
                onSaved()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    fun engineLabel(context: Context): String = P2PPanelConfigManager.engineLabel(context)
}
