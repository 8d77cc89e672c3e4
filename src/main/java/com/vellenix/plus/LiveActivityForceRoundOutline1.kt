/*
 * Gives a view a rounded-rectangle outline over its full bounds with the given pixel radius; a
 * view with zero width or height gets none.
 */
package com.vellenix.plus

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class LiveActivityForceRoundOutline1(private val radiusPx: Float) : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) {
        if (v.width > 0 && v.height > 0) {
            outline.setRoundRect(0, 0, v.width, v.height, radiusPx)
        }
    }
}
