/*
 * Saves a profile name and WhatsApp number to the panel and copies a successful save into the
 * local UserDB. It then shows the outcome in a toast on the UI thread and redraws the profile
 * detail if it is on screen.
 */
package com.vellenix.plus.mobile

import android.widget.Toast
import com.vellenix.plus.PanelProfileManager

internal class EditProfileFieldAction(
    private val row: Map<String, String>?,
    private val configActivity: ConfigActivity,
    private val name: String?,
    private val whatsapp: String?
) : () -> Unit {
    override fun invoke() {
        // Uses the row's "mac" entry, falling back to the device's normalized MAC when the row is
        // null or the entry is blank.
        val usernameValue = row?.get("mac").orEmpty().ifBlank { DeviceIdentity.normalizedMac(configActivity.applicationContext) }
        val saved = PanelProfileManager.save(
            context = configActivity.applicationContext,
            mac = usernameValue,
            name = name,
            whatsapp = whatsapp,
            deviceModel = null,
            updateLastSeen = false
        )
        if (saved != null) {
            runCatching {
                UserDB(configActivity.applicationContext).atualizarPerfil(saved.name, saved.whatsapp)
            }
        }
        configActivity.runOnUiThread {
            Toast.makeText(
                configActivity,
                if (saved != null) "Perfil sincronizado" else "Não foi possível salvar no painel",
                Toast.LENGTH_SHORT
            ).show()
            if (configActivity.showingDetail && configActivity.currentDetailTitle == "Perfil") {
                configActivity.showProfileDetail()
            }
        }
    }
}
