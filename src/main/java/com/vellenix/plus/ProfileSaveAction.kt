/*
 * Saves a profile name and WhatsApp number to the panel, mirrors the returned profile into the
 * local UserDB, then reports back. The save and the database update run on the calling thread;
 * only the toast and the redraw go through postUi.
 */
package com.vellenix.plus

import android.widget.Toast

internal class ProfileSaveAction(
    private val row: Map<String, String>?,
    private val activity: GoogleTvSettingsActivity,
    private val name: String?,
    private val whatsapp: String?
) : () -> Unit {
    override fun invoke() {
        val saved = runCatching {
            // Uses the row's mac when present and non-blank, otherwise safeDeviceMac; any
            // exception from save leaves saved null.
            val mac = row?.get("mac").orEmpty().ifBlank { activity.safeDeviceMac() }
            PanelProfileManager.save(
                activity.applicationContext,
                mac,
                name,
                whatsapp,
                null,
                false
            )
        }.getOrNull()

        // The local copy takes the name and number from the returned profile, and its failure is
        // swallowed so the toast still appears.
        if (saved != null) {
            runCatching {
                UserDB
                    .getInstance(activity.applicationContext)
                    .atualizarPerfil(saved.name, saved.whatsapp)
            }
        }

        activity.postUi {
            Toast.makeText(
                activity,
                if (saved != null) {
                    "Perfil sincronizado"
                } else {
                    "Falha ao salvar no painel"
                },
                Toast.LENGTH_SHORT
            ).show()
            if (activity.currentDetail == "profile") {
                activity.showProfileDetail()
            }
        }
    }
}
