/*
 * Applies the result of a server lookup against the panel to the settings screen. Each request
 * carries an id, and only the one matching serverSyncGeneration may clear the in-progress flag,
 * show a message and refresh the subtitle and server detail. When showMessage is set, exactly one
 * toast is chosen by the first matching case of the when.
 */
package com.vellenix.plus

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class ServerRefreshAction(
    private val requestId: Int,
    private val activity: GoogleTvSettingsActivity,
    private val showMessage: Boolean,
    private val result: MacPanelSync.LookupResult?,
    private val parsedCount: Ref.IntRef
) : () -> Unit {
    override fun invoke() {
        // Ignore results of a sync request that has since been superseded.
        if (requestId != activity.serverSyncGeneration) return

        // Cleared only for the current request, so an older request finishing late cannot end a
        // newer switch.
        activity.serverSwitchInProgress = false

        if (showMessage) {
            when {
                result == null -> {
                    Toast.makeText(
                        activity,
                        "Não foi possível acessar o painel agora.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                result.status != "ok" -> {
                    Toast.makeText(
                        activity,
                        "O painel não retornou uma conta ativa para o MAC ${result.lookupMac}.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Example: serverCount 5 with parsedCount 3 means two profiles arrived incomplete,
                // and the toast reports both numbers.
                result.serverCount > parsedCount.element -> {
                    Toast.makeText(
                        activity,
                        "O painel informou ${result.serverCount} servidores, mas enviou somente " +
                            "${parsedCount.element} perfis completos. A lista local foi preservada.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Reached only with status ok and no shortfall; an empty list then gets its own
                // message.
                activity.safeServers().isEmpty() -> {
                    Toast.makeText(
                        activity,
                        "Nenhum servidor foi liberado no painel.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                else -> {
                    // A total of 1 uses the singular text; any other count, such as 4, the plural.
                    val total = activity.safeServers().size
                    Toast.makeText(
                        activity,
                        if (total == 1) "1 servidor sincronizado." else "$total servidores sincronizados.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // The subtitle is refreshed whether or not a message was shown.
        activity.serverMenuSubtitleView?.text =
            activity.serverMenuSubtitle()

        if (activity.currentDetail == "servers") {
            activity.showServersDetail(false)
            // Focuses the active server's key, falling back to the selected server; if both are
            // null, null is passed.
            activity.focusSelectedServer(
                (activity.safeActiveServer()
                    ?: activity.safeSelectedServer())?.key
            )
        }
    }
}
