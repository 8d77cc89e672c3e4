package com.vellenix.plus

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoginActivity : LocalizedActivity() {

    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    private lateinit var inputActivationCode: EditText
    private lateinit var txtMac: TextView
    private lateinit var txtLoginTitle: TextView
    private lateinit var textStatus: TextView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var rightPanel: View

    private fun applyWideLoginCompactControls(heightDp: Int, compactHeight: Boolean) {
        // An exception in any step skips every step after it, so the sizes already applied stay in
        // place.
        try {
            // Heights below 540 dp take the smallest sizes even when compactHeight is false;
            // otherwise compactHeight picks the middle sizes.
            val compact = heightDp < 540
            fun resizeHeight(viewId: Int, normalDp: Int, compactDp: Int, shortDp: Int) {
                // A missing view or one without layout params is skipped, and the remaining
                // controls are still resized.
                val view = findViewById<View>(viewId) ?: return
                val params = view.layoutParams ?: return
                params.height = dpLogin(if (compact) shortDp else if (compactHeight) compactDp else normalDp)
                view.layoutParams = params
            }
            resizeHeight(R.id.inputUsuarioBox, 46, 41, 38)
            resizeHeight(R.id.inputSenhaBox, 46, 41, 38)
            resizeHeight(R.id.inputActivationCode, 46, 41, 38)
            resizeHeight(R.id.btnLogin, 48, 43, 40)
            resizeHeight(R.id.btnTestarGratis, 48, 43, 40)
            resizeHeight(R.id.btnLoginMac, 46, 41, 38)
            resizeHeight(R.id.txtMac, 38, 34, 32)
            // This size is read back in pixels on the next line, so the password field always
            // matches the user field.
            inputUser.setTextSize(if (compact) 12.5f else if (compactHeight) 13.5f else 14.5f)
            // textSize is in pixels, so it is applied as pixels
            inputPass.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputUser.textSize)
            btnLogin.setTextSize(if (compact) 13.0f else if (compactHeight) 14.0f else 15.0f)
            btnTestarGratis.setTextSize(if (compact) 11.5f else if (compactHeight) 12.5f else 13.5f)
            findViewById<Button>(R.id.btnLoginMac)?.setTextSize(if (compact) 12.0f else if (compactHeight) 13.0f else 14.5f)
            txtMac.setTextSize(if (compact) 11.5f else if (compactHeight) 12.5f else 13.5f)
            textStatus.setTextSize(if (compact) 9.5f else if (compactHeight) 10.5f else 11.5f)
            txtLoginTitle.setTextSize(if (compact) 17.5f else if (compactHeight) 19f else 22f)
            inputActivationCode.setTextSize(if (compact) 12.5f else if (compactHeight) 13.5f else 14f)
            findViewById<TextView>(R.id.txtLoginDivider)?.let { divider ->
                divider.setTextSize(if (compact) 10.5f else if (compactHeight) 11.5f else 13f)
                (divider.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    val side = dpLogin(if (compact) 13 else if (compactHeight) 17 else 22)
                    params.marginStart = side
                    params.marginEnd = side
                    divider.layoutParams = params
                }
            }
            findViewById<TextView>(R.id.txtLoginSubtitle)?.let { subtitle ->
                subtitle.setTextSize(if (compact) 10.5f else if (compactHeight) 11.5f else 13f)
                (subtitle.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    params.topMargin = dpLogin(if (compact) 5 else if (compactHeight) 7 else 10)
                    params.bottomMargin = dpLogin(if (compact) 9 else if (compactHeight) 12 else 16)
                    subtitle.layoutParams = params
                }
            }
            applyWideLoginCompactControlsCompactMargins(this, R.id.inputUsuarioBox, bottomDp = if (compact) 6 else if (compactHeight) 8 else 10)
            applyWideLoginCompactControlsCompactMargins(this, R.id.inputSenhaBox, bottomDp = if (compact) 8 else if (compactHeight) 10 else 14)
            applyWideLoginCompactControlsCompactMargins(this, R.id.loginActionRow, bottomDp = if (compact) 6 else if (compactHeight) 9 else 12)
            applyWideLoginCompactControlsCompactMargins(this, R.id.loginDividerRow, bottomDp = if (compact) 7 else if (compactHeight) 10 else 14)
            applyWideLoginCompactControlsCompactMargins(this, R.id.btnLoginMac, bottomDp = if (compact) 9 else if (compactHeight) 13 else 18)
            applyWideLoginCompactControlsCompactMargins(this, R.id.textStatus, topDp = if (compact) 5 else if (compactHeight) 7 else 9)
        } catch (_: Exception) {}
    }

    private fun applyWideLoginCompactControlsCompactMargins(
        activity: LoginActivity,
        viewId: Int,
        topDp: Int? = null,
        bottomDp: Int? = null
    ) {
        val view = activity.findViewById<View>(viewId) ?: return
        // Views whose params carry no margins are left unchanged; a null topDp or bottomDp leaves
        // that margin as it is.
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        topDp?.let { params.topMargin = activity.dpLogin(it) }
        bottomDp?.let { params.bottomMargin = activity.dpLogin(it) }
        view.layoutParams = params
    }

    private fun ajustarLogoResponsiva(logo: ImageView) {
        try {
            val metrics = resources.displayMetrics
            val config = resources.configuration
            // Usa dp da janela, nao px da tela inteira.
            val widthDp = config.screenWidthDp.takeIf { it > 0 } ?: (metrics.widthPixels / metrics.density).toInt()
            // A value of 0 means the configuration has no height, so it is worked out from the
            // pixel size and density.
            val heightDp = config.screenHeightDp.takeIf { it > 0 } ?: (metrics.heightPixels / metrics.density).toInt()
            val isLandscape = widthDp > heightDp
            // The order matters: a narrow window wins over a short one. For a width of 400 dp the
            // logo is 136 dp wide and 136 × 0.36 = 48, raised to 52 dp high.
            val logoWidthDp = when {
                widthDp <= 420 -> (widthDp * 0.34f).toInt().coerceIn(108, 145)
                // This case is a window wider than 420 dp but no taller than 420 dp. A width of
                // 900 gives 153, raised to 120..205 as 153 dp.
                heightDp <= 420 -> (widthDp * 0.17f).toInt().coerceIn(120, 205)
                isLandscape -> (widthDp * 0.22f).toInt().coerceIn(165, 290)
                else -> (widthDp * 0.42f).toInt().coerceIn(130, 230)
            }
            val logoHeightDp = (logoWidthDp * 0.36f).toInt().coerceIn(52, 108)

            logo.adjustViewBounds = true
            logo.scaleType = ImageView.ScaleType.FIT_CENTER

            // If the logo has no layout params, the exception is caught and the logo keeps its
            // size.
            val params = logo.layoutParams
            params.width = dpLogin(logoWidthDp)
            params.height = dpLogin(logoHeightDp)
            logo.layoutParams = params
            logo.requestLayout()
        } catch (_: Exception) {}
    }

    private fun aplicarLoginResponsivo(
        root: View,
        rowView: View,
        logo: ImageView
    ) {
        try {
            val loginPhoneUi = isLoginPhoneUi()
            // These are whole-display pixel sizes, unlike the window dp values used for the logo.
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels

            // Fora da interface de celular, telas com 1100dp ou mais mantêm o layout padrão.
            if (!loginPhoneUi && screenWidth >= AppAccentManager.dp(this, 1100)) {
                // Returning here also skips the logo sizing and every text size below.
                return
            }

            val compactWidth = screenWidth < AppAccentManager.dp(this, 720)
            val compactHeight = screenHeight < AppAccentManager.dp(this, 520)
            // shortHeight implies compactHeight, since 500 dp is below 520 dp.
            val shortHeight = screenHeight < AppAccentManager.dp(this, 500)

            val horizontalPadding = when {
                compactWidth -> AppAccentManager.dp(this, 14)
                else -> AppAccentManager.dp(this, 22)
            }

            val verticalPadding = when {
                compactHeight -> AppAccentManager.dp(this, 8)
                else -> AppAccentManager.dp(this, 14)
            }

            root.setPadding(
                horizontalPadding,
                verticalPadding,
                horizontalPadding,
                verticalPadding
            )

            ajustarLogoResponsiva(logo)

            // Ajusta apenas o painel da direita.
            (rightPanel.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.width = minOf(
                    if (screenWidth < AppAccentManager.dp(this, 720)) AppAccentManager.dp(this, 360) else AppAccentManager.dp(this, 420),
                    (screenWidth - horizontalPadding * 2).coerceAtLeast(AppAccentManager.dp(this, 300))
                )
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                // A zero weight stops the row from stretching the panel past the width set above.
                params.weight = 0f
                params.marginStart = 0
                params.marginEnd = 0
                rightPanel.layoutParams = params
            }

            (rowView as? LinearLayout)?.apply{
                gravity = Gravity.CENTER
                orientation = LinearLayout.HORIZONTAL
            }

            // The wide landscape size wins over the short height size.
            txtLoginTitle.setTextSize(
                if (isLoginWideLandscapeUi()) 24f else if (shortHeight) 18f else 20f
            )

            textStatus.setTextSize(
                if (shortHeight) 10.5f else 11.5f
            )

            btnLogin.setTextSize(
                if (isLoginWideLandscapeUi()) 16f else if (shortHeight) 12f else 13f
            )

            btnTestarGratis.setTextSize(
                if (isLoginWideLandscapeUi()) 14f else if (shortHeight) 12f else 13f
            )

            inputUser.setTextSize(
                if (isLoginWideLandscapeUi()) 15f else if (shortHeight) 13f else 14f
            )

            inputPass.setTextSize(
                if (isLoginWideLandscapeUi()) 15f else if (shortHeight) 13f else 14f
            )

            // The activation code field has no wide landscape size.
            inputActivationCode.setTextSize(
                if (shortHeight) 13f else 14f
            )

            // Alturas menores dos controles em telas baixas.
            val reducedHeight = screenHeight < AppAccentManager.dp(this, 560)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.inputUsuarioBox, 48, 42)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.inputSenhaBox, 48, 42)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.btnLogin, 52, 46)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.btnTestarGratis, 52, 46)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.btnLoginMac, 50, 44)
            aplicarLoginResponsivoResizeHeight(this, reducedHeight, R.id.txtMac, 42, 36)

            findViewById<View>(R.id.loadingCard)?.let { card ->
                card.layoutParams?.let{ params ->
                    val cardWidthDp = (resources.configuration.screenWidthDp.takeIf { it > 0 } ?: 360) - 32
                    params.width = AppAccentManager.dp(this, cardWidthDp.coerceIn(280, 340))
                    card.layoutParams = params
                }
                (card as? ViewGroup)?.setPadding(
                    AppAccentManager.dp(this, if (reducedHeight) 16 else 24),
                    AppAccentManager.dp(this, if (reducedHeight) 14 else 24),
                    AppAccentManager.dp(this, if (reducedHeight) 16 else 24),
                    AppAccentManager.dp(this, if (reducedHeight) 14 else 24)
                )
            }

            loadingProgress.layoutParams?.let { params ->
                val progressWidthDp = (resources.configuration.screenWidthDp.takeIf { it > 0 } ?: 360) - 100
                params.width = AppAccentManager.dp(this, progressWidthDp.coerceIn(180, 220))
                loadingProgress.layoutParams = params
            }

            root.requestLayout()
        } catch (_: Exception) {}
    }

    /**
     * A missing view or null params leaves that control at its current height.
     */
    private fun aplicarLoginResponsivoResizeHeight(activity: LoginActivity, compact: Boolean, viewId: Int, normalDp: Int, compactDp: Int) {
        val view = activity.findViewById<View>(viewId) ?: return
        val params = view.layoutParams ?: return
        params.height = AppAccentManager.dp(activity, if (compact) compactDp else normalDp)
        view.layoutParams = params
    }
}
