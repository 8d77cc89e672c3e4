/*
 * Recolors each RecyclerView row as it attaches by reading the stored palette for the row's
 * context and applying it across the row's view tree. Any failure is swallowed, so the row still
 * shows with its existing colors.
 */
package com.vellenix.plus.mobile

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Aplica a paleta atual a cada filho anexado ao RecyclerView.
 */
class AppAccentManagerApplyRecursiveListener internal constructor() : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(view: View) {
        try {
            val palette = AppAccentManager.getPalette(view.context)
            AppAccentManager.applyRecursive(view, palette, null)
        } catch (_: Throwable) {
        }
    }

    override fun onChildViewDetachedFromWindow(view: View) = Unit
}
