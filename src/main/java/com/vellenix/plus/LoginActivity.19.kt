package com.vellenix.plus

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.TextView

class LoginActivity : LocalizedActivity() {

    private lateinit var leftPanel: View
    private lateinit var rightPanel: View
    private lateinit var rootContent: View
    private lateinit var mainCardsRow: View
    private lateinit var txtVersao: TextView

    private data class DirectXtreamAccess(
        val dns: String,
        val username: String,
        val password: String,
        val dnsList: List<String>,
        val expirationText: String,
        val playlistUrlHint: String = ""
    )

    private data class XtreamConfirmation(
        val access: DirectXtreamAccess? = null,
        val definitiveError: String = ""
    ) {
        /**
         * A blank error means not rejected, even when access is null.
         */
        val rejected: Boolean get() = definitiveError.isNotBlank()
    }

    private fun ajustarLoginParaTelaPequena() {
        try {
            val metrics = resources.displayMetrics
            // Configuration reports 0 when the width is undefined, so the width is rebuilt from
            // pixels and density instead.
            val screenWidthDp = resources.configuration.screenWidthDp
                .takeIf { it > 0 }
                ?: ((metrics.widthPixels / metrics.density).toInt())
            var screenHeightDp = resources.configuration.screenHeightDp
                .takeIf { it > 0 }
                ?: ((metrics.heightPixels / metrics.density).toInt())

            val wideLandscapeUi = isLoginWideLandscapeUi()
            val landscape = wideLandscapeUi || (screenWidthDp > screenHeightDp && screenWidthDp >= 700)
            // Either dimension alone makes a screen small, e.g. 1280x480dp is small because its
            // height is under 520.
            val smallScreen = screenWidthDp < 900 || screenHeightDp < 520

            // The compact single-panel layout is only used on small screens outside wide landscape mode
            if (!smallScreen || landscape) {
                // Only this branch requests full screen; the compact layout below keeps the system
                // bars.
                manterTelaCheiaCelular()
                return
            }

            leftPanel.visibility = View.GONE
            (rootContent as? ViewGroup)?.setPadding(dpLogin(12), dpLogin(6), dpLogin(12), dpLogin(6))

            rightPanel.layoutParams?.let { params ->
                params.width = dpLogin((screenWidthDp - 28).coerceIn(300, 390))
                rightPanel.layoutParams = params
            }

            findViewById<ImageView?>(R.id.logo)?.let { ajustarLogoResponsiva(it) }

            (rightPanel as? ViewGroup)?.setPadding(dpLogin(12), dpLogin(8), dpLogin(12), dpLogin(8))
            txtVersao.visibility = View.GONE

            mainCardsRow.layoutParams?.let { params ->
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                mainCardsRow.layoutParams = params
            }
        } catch (_: Exception) {
        }
    }

    private fun dpLogin(value: Int): Int {
        val density = resources.displayMetrics.density
        // Truncates toward zero, so 12dp at density 2.75 gives 33px.
        return (value * density).toInt()
    }

    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // WindowInsetsController exists from API 30; older devices use the deprecated
            // systemUiVisibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(
                    WindowInsets.Type.statusBars() or
                        WindowInsets.Type.navigationBars()
                )
                window.insetsController?.systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
            }
        } catch (_: Exception) {
        }
    }

}
