package com.vellenix.plus

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Login screen whose layout and visibility follow panel flags and screen size.
 */
class LoginActivity : LocalizedActivity() {
    private lateinit var rootContent: View
    private lateinit var mainCardsRow: View
    private lateinit var leftPanel: View
    private lateinit var rightPanel: View
    private lateinit var txtLoginTitle: TextView
    private lateinit var txtMac: TextView
    private lateinit var codeFieldsContainer: LinearLayout
    private lateinit var normalFieldsContainer: LinearLayout
    private lateinit var btnTestarGratis: Button
    private lateinit var btnLogin: Button
    private lateinit var txtMacStatus: TextView
    private lateinit var imgQrFooter: ImageView
    private lateinit var txtMacFooter2: TextView
    lateinit var textStatus: TextView
    /**
     * Volatile so a write from another thread is seen by the UI thread on the next read.
     */
    @Volatile
    private var testEnabledFromPanel = false
    @Volatile
    private var macHasCredentialsOnPanel = false
    @Volatile
    private var qrcodeEnabledFromPanel = false

    /**
     * Sets visibility for the current login type; forceLoginFotoLayout runs again after each
     * branch so the wide layout wins over earlier changes.
     */
    private fun aplicarVisibilidadePorModo() {
        manterMacSempreVisivel()

        val scenario = currentLoginType()

        aplicarLayoutQrDoPainel()

        rightPanel.visibility = View.VISIBLE

        // The support QR shows only when the panel enables it and the screen counts as wide, so a
        // narrow screen never shows it even with the flag on.
        val showQr = qrcodeEnabledFromPanel && shouldShowLoginLeftPanel()
        try {
            val qrSupportBox = findViewById<View?>(R.id.qrSupportBox)
            qrSupportBox?.visibility = if (showQr) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
        txtMacFooter2.visibility = if (showQr) View.VISIBLE else View.GONE
        imgQrFooter.visibility = if (showQr) View.VISIBLE else View.GONE
        if (showQr) {
            // Imagem local primeiro; depois tenta a do cache, voltando à local em caso de erro.
            try {
                imgQrFooter.setImageResource(R.drawable.qr_suporte_branco)
            } catch (_: Exception) {}
            try {
                StartupImageCache.loadQr(imgQrFooter)
                // Clears any background once the cached image loads; on failure the bundled image
                // is set again.
                imgQrFooter.setBackgroundColor(0)
            } catch (_: Exception) {
                try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            }
        }

        aplicarVisibilidadeBotaoTeste()

        atualizarVisibilidadeSuporteLogin()

        forceLoginFotoLayout()

        // The "mac" type always shows the user and password fields and hides the code fields.
        if (scenario == "mac") {
            txtLoginTitle.text = "Faça login na sua conta"

            atualizarVisibilidadeSuporteLogin()

            normalFieldsContainer.visibility = View.VISIBLE
            codeFieldsContainer.visibility = View.GONE
            btnLogin.visibility = View.VISIBLE
            btnLogin.text = "→   Entrar"
            aplicarVisibilidadeBotaoTeste()

            // Shown only when neither a test nor credentials on the panel allow entry.
            if (!testEnabledFromPanel && !macHasCredentialsOnPanel) {
                textStatus.text = "Teste desativado. Aguarde liberação do painel ou entre com credenciais liberadas."
            }

            forceLoginFotoLayout()
        } else {
            txtLoginTitle.text = "Faça login na sua conta"
            btnLogin.visibility = View.VISIBLE
            atualizarVisibilidadeSuporteLogin()
            atualizarModoLoginUi()

            aplicarVisibilidadeBotaoTeste()

            forceLoginFotoLayout()
        }
    }


    /**
     * True for wide landscape screens, by either pixels or dp; false if reading resources fails.
     */
    private fun shouldShowLoginLeftPanel(): Boolean {
        return try {
            val cfg = resources.configuration
            // Falls back to pixels divided by density when the configuration reports 0, e.g. 1920
            // px at density 2.0 gives 960 dp.
            val screenWidthDp = if (cfg.screenWidthDp > 0) cfg.screenWidthDp else (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
            val screenHeightDp = if (cfg.screenHeightDp > 0) cfg.screenHeightDp else (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            val metrics = resources.displayMetrics
            // Tela larga em paisagem, medida em pixels ou em dp.
            val wideByPixels = metrics.widthPixels >= 900 && metrics.widthPixels > metrics.heightPixels && metrics.heightPixels >= 440
            val wideByDp = screenWidthDp >= 700 && screenHeightDp >= 360 && screenWidthDp > screenHeightDp
            wideByPixels || wideByDp
        } catch (_: Exception) { false }
    }


    /**
     * True for non-TV screens whose smallest width is under 700 dp, and never for wide landscape
     * screens.
     */
    private fun isLoginPhoneUi(): Boolean {
        return try {
            // Any wide landscape screen counts as non-phone before the TV and smallest-width
            // checks run.
            if (isLoginWideLandscapeUi()) return false
            val smallestDp = resources.configuration.smallestScreenWidthDp
            val uiMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK
            uiMode != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION && smallestDp < 700
        } catch (_: Exception) {
            !isLoginWideLandscapeUi() && resources.displayMetrics.widthPixels < AppAccentManager.dp(this, 900)
        }
    }


    private fun isLoginWideLandscapeUi(): Boolean {
        return try {
            val widthPx = resources.displayMetrics.widthPixels
            val heightPx = resources.displayMetrics.heightPixels
            // Raw pixels only, with no density, e.g. 1920x1080 is true and 1080x1920 is false.
            widthPx >= 900 && widthPx > heightPx
        } catch (_: Exception) {
            false
        }
    }


    /**
     * Rebuilds the side-by-side card layout for wide landscape screens and does nothing otherwise;
     * any exception leaves the layout partly applied.
     */
    private fun forceLoginFotoLayout() {
        try {
            // Só se aplica a telas largas em paisagem.
            if (!isLoginWideLandscapeUi()) return
            val cfg = resources.configuration
            val screenWidthDp = if (cfg.screenWidthDp > 0) cfg.screenWidthDp else (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
            val screenHeightDp = if (cfg.screenHeightDp > 0) cfg.screenHeightDp else (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            val showQr = shouldShowLoginLeftPanel()
            // Below 620 dp high, paddings and text sizes shrink.
            val compactHeight = screenHeightDp < 620
            val basePad = if (showQr) (if (screenWidthDp < 1200) 34 else 58) else 14
            val rightPad = if (showQr) (if (screenWidthDp < 1200) 38 else 66) else 14
            val vPad = if (compactHeight) 8 else 18

            (rootContent as? LinearLayout)?.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(dpLogin(basePad), dpLogin(vPad), dpLogin(rightPad), dpLogin(vPad))
                clipChildren = false
                clipToPadding = false
                visibility = View.VISIBLE
            }

            (mainCardsRow as? LinearLayout)?.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                clipChildren = false
                clipToPadding = false
                visibility = View.VISIBLE
                layoutParams?.let { params ->
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    // Setting the params again makes the view pick up the changed size.
                    layoutParams = params
                }
            }

            leftPanel.visibility = if (showQr) View.VISIBLE else View.GONE
            rightPanel.visibility = View.VISIBLE

            (leftPanel.layoutParams as? LinearLayout.LayoutParams)?.apply {
                // With the QR shown, width 0 and weight 1 let the left panel take whatever the
                // fixed-width right panel leaves.
                width = if (showQr) 0 else 1
                height = LinearLayout.LayoutParams.WRAP_CONTENT
                weight = if (showQr) 1f else 0f
                marginStart = 0
                marginEnd = 0
                leftPanel.layoutParams = this
            }

            (rightPanel.layoutParams as? LinearLayout.LayoutParams)?.apply {
                width = dpLogin(
                    when {
                        // Narrow widths leave 28 dp of slack, floored at 300 dp, e.g. 720 dp gives
                        // 692 dp and 320 dp gives 300 dp.
                        screenWidthDp < 760 -> (screenWidthDp - 28).coerceAtLeast(300)
                        screenWidthDp < 1000 -> 380
                        screenWidthDp < 1200 -> 410
                        else -> 440
                    }
                )
                height = LinearLayout.LayoutParams.WRAP_CONTENT
                weight = 0f
                marginStart = if (showQr) dpLogin(if (screenWidthDp < 1200) 22 else 36) else 0
                marginEnd = 0
                rightPanel.layoutParams = this
            }

            // With the QR shown, the root's side padding already spaces the cards, so the right
            // panel drops its own.
            try {
                (rightPanel as? ViewGroup)?.setPadding(
                    if (showQr) 0 else dpLogin(12),
                    if (compactHeight) dpLogin(4) else dpLogin(8),
                    if (showQr) 0 else dpLogin(12),
                    if (compactHeight) dpLogin(4) else dpLogin(8)
                )
            } catch (_: Exception) {}

            // Uses the same rule as aplicarVisibilidadePorModo, so both passes leave the QR views
            // in the same state.
            val showSupportQr = showQr && qrcodeEnabledFromPanel
            try {
                findViewById<View?>(R.id.qrSupportBox)?.visibility = if (showSupportQr) View.VISIBLE else View.GONE
            } catch (_: Exception) {}
            try { txtMacFooter2.visibility = if (showSupportQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            try {
                imgQrFooter.visibility = if (showSupportQr) View.VISIBLE else View.GONE
            } catch (_: Exception) {}
            if (showSupportQr) {
                try {
                    StartupImageCache.loadQr(imgQrFooter)
                } catch (_: Exception) {
                    try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                }
            }

            try {
                txtLoginTitle.text = "Faça login na sua conta"
                txtLoginTitle.gravity = Gravity.CENTER
                txtLoginTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
                txtLoginTitle.textSize = if (compactHeight) 19f else 24f
            } catch (_: Exception) {}

            try {
                findViewById<TextView?>(R.id.txtLoginSubtitle)?.apply {
                    text = "Entre com seu usuário e senha para continuar."
                    gravity = Gravity.CENTER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    textSize = if (compactHeight) 12f else 14f
                }
            } catch (_: Exception) {}
            try { btnLogin.text = "→   Entrar" } catch (_: Exception) {}
            try {
                btnTestarGratis.text = "Teste"
                try { aplicarVisibilidadeBotaoTeste() } catch (_: Exception) {}
            } catch (_: Exception) {}
            try { txtMac.visibility = View.VISIBLE } catch (_: Exception) {}
            try { txtMacStatus.visibility = View.GONE } catch (_: Exception) {}
            applyWideLoginCompactControls(screenHeightDp, compactHeight)
            // Layout params changed above, so both rows need a new layout pass.
            rootContent.requestLayout()
            mainCardsRow.requestLayout()
        } catch (_: Exception) {}
    }

}
