package com.vellenix.plus

import android.widget.ImageView

/**
 * Logo da API (revenda atual do painel) nos cabeçalhos das telas da TV. A logo vem do
 * PanelBrandingManager; sem logo remota fica a logo do app.
 */
object ApiBranding {

    fun loadApiLogo(imageView: ImageView?) {
        val view = imageView ?: return
        try {
            PanelBrandingManager.loadLogo(view.context, view)
        } catch (_: Exception) {
        }
    }
}
