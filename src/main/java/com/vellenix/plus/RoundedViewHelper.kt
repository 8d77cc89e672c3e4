package com.vellenix.plus

import android.view.View

/**
 * Cantos arredondados dos cards da TV: recorta a view pelo contorno (outline) com o raio em dp.
 */
object RoundedViewHelper {

    fun apply(view: View?, radiusDp: Int) {
        val v = view ?: return
        val radiusPx = radiusDp * v.resources.displayMetrics.density
        v.outlineProvider = LiveActivityForceRoundOutline1(radiusPx)
        v.clipToOutline = true
        // O contorno é recalculado no próximo layout (tamanho real da view).
        v.invalidateOutline()
    }
}
