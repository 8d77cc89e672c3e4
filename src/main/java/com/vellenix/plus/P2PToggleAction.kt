/*
 * Applies a P2P on or off choice, then reports and redraws. The flag is set true only when
 * enabling is requested and setLocallyEnabled accepts it; every other outcome, a request to
 * disable included, writes false.
 */
package com.vellenix.plus

import android.widget.Toast

internal class P2PToggleAction(
    private val activity: GoogleTvSettingsActivity
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            // Short-circuit: when enabled is false, setLocallyEnabled(true) is never called and
            // success is false.
            val success =
                enabled &&
                P2PPanelConfigManager.setLocallyEnabled(
                    activity,
                    true
                )
            // Writes false after a declined or failed enable, so the stored flag does not stay
            // marked enabled.
            if (!success) {
                P2PPanelConfigManager.setLocallyEnabled(
                    activity,
                    false
                )
            }
            Toast.makeText(
                activity,
                if (success) {
                    "P2P ativado: ${
                        P2PPanelConfigManager
                            .panelEngineLabel(
                                activity
                            )
                    }"
                } else {
                    // On any non-success, disabling included, the toast shows lastDiagnostic
                    // instead of a fixed text.
                    P2PPanelConfigManager.lastDiagnostic(
                        activity
                    )
                },
                Toast.LENGTH_LONG
            ).show()
            // Redraws the P2P detail only if it is still current.
            if (activity.currentDetail == "p2p") {
                activity.showP2PDetail(
                    false
                )
            }
        }
    }
}
