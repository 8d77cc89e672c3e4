/*
 * Reports a P2P configuration sync: a fixed success toast, or the manager's last diagnostic on
 * failure, then redraws the P2P detail if it is open.
 */
package com.vellenix.plus

import android.widget.Toast

internal class P2PSyncAction(
    private val activity: GoogleTvSettingsActivity
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        Toast.makeText(
            activity,
            if (success) {
                "Configuração P2P sincronizada"
            } else {
                P2PPanelConfigManager.lastDiagnostic(
                    activity
                )
            },
            Toast.LENGTH_LONG
        ).show()
        if (activity.currentDetail == "p2p") {
            activity.showP2PDetail(
                false
            )
        }
    }
}
