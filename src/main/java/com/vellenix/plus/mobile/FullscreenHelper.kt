package com.vellenix.plus.mobile

import android.app.Activity
import android.view.View
import android.view.WindowManager

/**
 * Tela cheia das Activities do mobile.
 * apply esconde só a barra de status; applyImmersive (players) esconde também a navegação,
 * que volta com um gesto e some de novo. Pode ser chamado várias vezes.
 */
object FullscreenHelper {
    fun apply(activity: Activity?) {
        val window = activity?.window ?: return
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @Suppress("DEPRECATION")
    fun applyImmersive(activity: Activity?) {
        val window = activity?.window ?: return
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
