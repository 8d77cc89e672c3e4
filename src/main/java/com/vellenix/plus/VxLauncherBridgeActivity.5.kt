package com.vellenix.plus

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.content.Intent
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import okhttp3.Request

class VxLauncherBridgeActivity : LocalizedActivity() {

    private lateinit var btnLive: Button
    private lateinit var btnMovies: Button
    private lateinit var btnSeries: Button
    private lateinit var btnKids: Button
    private var btnGames: Button? = null
    private var btnHome: Button? = null
    private var btnClassificacao: Button? = null
    private lateinit var btnRenovar: Button
    private lateinit var bgHome: ImageView
    private lateinit var imgLogoHome: ImageView
	private var currentRenderedTheme: String = ""
    private var btnCrunchy: ImageButton? = null

    private var btnNetflix: ImageButton? = null
    private var btnHbo: ImageButton? = null
    private var btnDisney: ImageButton? = null
    private var btnPrime: ImageButton? = null
    private var btnParamount: ImageButton? = null
    private var btnGloboplay: ImageButton? = null
    private var btnAppleTv: ImageButton? = null
    private var btnNovelas: ImageButton? = null
    private var btnAnime: ImageButton? = null
    private var btnClassificacaoHome: Button? = null
    private lateinit var btnLoginHome: View
    private lateinit var btnConfigHome: View
    private lateinit var btnUpdateHome: View
    /**
     * A single thread, so config requests run one at a time, in order.
     */
    private val miscExec: ExecutorService = Executors.newFixedThreadPool(1)
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var vencimentoModalEnabledFromPanel: Boolean = false

    private fun mostrarStreaming() {

        btnNetflix?.visibility = View.VISIBLE
        btnHbo?.visibility = View.VISIBLE
        btnCrunchy?.visibility = View.VISIBLE
        btnDisney?.visibility = View.VISIBLE
        btnPrime?.visibility = View.VISIBLE
        btnGloboplay?.visibility = View.VISIBLE
        btnParamount?.visibility =
            View.VISIBLE
        btnAppleTv?.visibility = View.VISIBLE
        btnNovelas?.visibility = View.VISIBLE
        btnAnime?.visibility = View.VISIBLE

        // Each view is looked up in its own try, so one failure does not stop the others being
        // shown.
        try {
            findViewByIdOrNull<View>(R.id.streamingSection)?.visibility = View.VISIBLE
        } catch (_: Exception) {}

        try {
            findViewByIdOrNull<View>(R.id.streamingScroll)?.visibility = View.VISIBLE
        } catch (_: Exception) {}

        try {
            findViewByIdOrNull<View>(R.id.streamingButtonsContainer)?.visibility = View.VISIBLE
        } catch (_: Exception) {}

        try {
            findViewByIdOrNull<View>(R.id.txtStreamingLabel)?.visibility = View.VISIBLE
        } catch (_: Exception) {}
    }

    private fun removerFundosEscurosDoLayout() {
        // The window, decor view and content are made transparent so bgHome is the only visible
        // background.
        try { window.setBackgroundDrawableResource(android.R.color.transparent) } catch (_: Exception) {}
        try { window.decorView.setBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}
        try { findViewById<View>(android.R.id.content)?.setBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}

        try { bgHome.setBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}
        try { bgHome.alpha = 1f } catch (_: Exception) {}
    }

    private fun carregarLogoHome() {
        try {
            PanelBrandingManager.loadLogo(this, imgLogoHome, true)
        } catch (_: Exception) {
        }
    }

    private fun carregarFlagsUiDoPainel() {
        // The views are applied right away from the stored state, then again once the panel
        // answers.
        try { RenewFeatureGate.applyTvViews(this) } catch (_: Exception) {}
        miscExec.execute {
            try {
                // If the MAC cannot be read, the request is still sent, with an empty mac
                // parameter.
                val mac = try { DeviceIdentity.normalizedMac(this@VxLauncherBridgeActivity) } catch (_: Exception) { "" }
                val url = "${VxEndpointRuntime.Api.AUTH}&action=config&mac=${URLEncoder.encode(mac, "UTF-8")}"
                val req = Request.Builder().url(url).get().build()
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // A body that is not JSON throws here and is swallowed below, so the flags and
                    // views keep their earlier state.
                    val json = JSONObject(body)
                    // A missing key counts as enabled, so the renew button and the due-date modal
                    // stay on unless the panel sends 0 explicitly.
                    val enabled = json.optInt("renew_button_enabled", 1) == 1
                    val vencimentoModalEnabled = json.optInt("vencimento_modal_enabled", 1) == 1
                    // Falls back from owner_id to revendedor_id, then to 0. Negative values are
                    // clamped to 0.
                    val ownerId = json.optInt("owner_id", json.optInt("revendedor_id", 0)).coerceAtLeast(0)
                    // The field and the views are updated on the main thread; the request itself
                    // runs on miscExec.
                    mainHandler.post {
                        vencimentoModalEnabledFromPanel = vencimentoModalEnabled
                        RenewFeatureGate.setEnabled(this@VxLauncherBridgeActivity, enabled, ownerId)
                        RenewFeatureGate.applyTvViews(this@VxLauncherBridgeActivity)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun configurarBotoesFixos() {
        btnClassificacao?.setOnClickListener {
            abrirClassificacaoComFundoPronto()
        }

        // Only key-down is consumed for center/enter, so the screen opens once per press. Other
        // keys and key-up pass through to normal focus navigation.
        btnClassificacao?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val handled = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER
                if (handled) {
                    abrirClassificacaoComFundoPronto()
                }
                handled
            } else {
                false
            }
        }

        btnHome?.setOnClickListener {
        }

        btnLive.setOnClickListener {
            openPrimarySection("channels")
        }

        btnMovies.setOnClickListener {
            openPrimarySection("movies")
        }

        btnSeries.setOnClickListener {
            openPrimarySection("series")
        }

        btnKids.setOnClickListener {
            openPrimarySection("games")
        }

        // Jogos Retro: aplica o estado atual e depois confirma com o painel
        val enabled = RetroPanelAccessManager.isEnabled(this)
        btnKids.visibility = if (enabled) View.VISIBLE else View.GONE
        btnGames?.visibility = if (enabled) View.VISIBLE else View.GONE
        btnGames?.setOnClickListener { openPrimarySection("games") }
        RetroPanelAccessManager.refresh(this, true) { authorized ->
            if (!isFinishing && !isDestroyed) {
                btnKids.visibility = if (authorized) View.VISIBLE else View.GONE
                btnGames?.visibility = if (authorized) View.VISIBLE else View.GONE
            }
        }

        btnClassificacaoHome?.setOnClickListener {
            abrirClassificacaoComFundoPronto()
        }

        btnRenovar.setOnClickListener {
            RenewFeatureGate.openTv(this)
        }

        setupKidsTopImageButton()
        setupPremium2TopImageButtons()
        applyPremium4NavButtonsIfNeeded()

        btnConfigHome.setOnClickListener {
            startActivity(Intent(this, GoogleTvSettingsActivity::class.java))
        }

        btnUpdateHome.setOnClickListener {
            atualizarListaCompleta()
}

btnLoginHome.setOnClickListener {
    confirmarSairParaLogin()
}

btnLoginHome.setOnKeyListener { _, keyCode, event ->
    if (event.action == KeyEvent.ACTION_DOWN) {
        val handled = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        if (handled) {
            confirmarSairParaLogin()
        }
        handled
    } else {
        false
    }
}
}

    private fun setupPremium2TopImageButtons() {
        // The theme is trimmed and lowercased before comparing, so "Premium_2 " still matches.
        if (currentRenderedTheme.trim().lowercase(Locale.US) != "premium_2") return
        setupTopImageButton(btnClassificacao, R.drawable.futbol, 58, 30, "Futebol") {
            startActivity(Intent(this, ClassificacaoActivity::class.java))
        }
        // This already ran from configurarBotoesFixos. Repeating it only reassigns the same
        // properties.
        setupKidsTopImageButton()
    }

private fun setupTopImageButton(
    button: Button?,
    iconRes: Int,
    iconWdp: Int,
    iconHdp: Int,
    label: String,
    action: () -> Unit
) {
    if (button == null) return
    // If the drawable is missing, the button is left exactly as the layout defined it.
    val icon = try { ContextCompat.getDrawable(this, iconRes) } catch (e: Exception) { null } ?: return
    // Converts dp to px and truncates, e.g. 58 dp at density 2.0 is 116 px.
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    // setCompoundDrawables draws nothing without explicit bounds.
    icon.setBounds(0, 0, dp(iconWdp), dp(iconHdp))

    button.text = ""
    button.tag = null
    button.contentDescription = label
    button.gravity = Gravity.CENTER
    button.minWidth = 0
    button.minHeight = 0
    button.includeFontPadding = false
    button.stateListAnimator = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        button.defaultFocusHighlightEnabled = false
    }
    button.setPadding(dp(3), dp(2), dp(3), dp(2))
    button.setCompoundDrawables(icon, null, null, null)

    fun transparentBg(focused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(12).toFloat()
            setColor(Color.TRANSPARENT)
            // The unfocused state has a zero-width stroke, so only focus shows the accent outline.
            setStroke(if (focused) dp(2) else 0, if (focused) AppAccentManager.getAccentColor(this@VxLauncherBridgeActivity) else Color.TRANSPARENT)
        }
    }

    fun paint(focused: Boolean) {
        button.isSelected = focused
        button.isActivated = focused
        button.background = transparentBg(focused)
        button.animate().scaleX(if (focused) 1.06f else 1f).scaleY(if (focused) 1.06f else 1f).setDuration(80).start()
    }

    button.isFocusable = true
    // Touch taps click at once instead of first moving focus to the button.
    button.isFocusableInTouchMode = false
    button.setOnClickListener { action() }
    button.setOnFocusChangeListener { _, hasFocus -> paint(hasFocus) }
    button.background = transparentBg(false)
    button.isSelected = false
    button.isActivated = false
    // Runs after the first layout pass. It clears any focused look left by the state set above,
    // unless the button really holds focus.
    button.post {
        if (!button.hasFocus()) {
            button.isSelected = false
            button.isActivated = false
            button.background = transparentBg(false)
            button.scaleX = 1f
            button.scaleY = 1f
        }
    }
}

    private fun setupKidsTopImageButton() {
        try {
            val theme = currentRenderedTheme.trim().lowercase(Locale.US)
            fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_svg_games_start) ?: return
            val size = when (theme) {
                "premium" -> 16
                "premium_3" -> 28
                else -> 20
            }
            // Keeps bounds at least 1 px even if truncation would give 0.
            val sizePx = dp(size).coerceAtLeast(1)
            icon.setBounds(0, 0, sizePx, sizePx)
            btnKids.text = "Jogos Retro"
            btnKids.contentDescription = "Jogos Retro"
            btnKids.compoundDrawablePadding = dp(if (theme == "premium") 4 else 6)
            btnKids.minWidth = 0
            btnKids.minHeight = 0
            btnKids.includeFontPadding = false
            btnKids.stateListAnimator = null
            // Clears the tint so the theme's tint does not recolor the button background.
            try { btnKids.backgroundTintList = null } catch (_: Exception) {}
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try { btnKids.defaultFocusHighlightEnabled = false } catch (_: Exception) {}
            }
            btnKids.setCompoundDrawables(icon, null, null, null)
            btnKids.scaleX = 1f
            btnKids.scaleY = 1f
        } catch (_: Exception) {
        }
    }

    private fun applyPremium4NavButtonsIfNeeded() {
        if (currentRenderedTheme.trim().lowercase(Locale.US) != "premium_4") return
        // listOfNotNull skips optional buttons that are absent from the layout.
        listOfNotNull(btnHome, btnLive, btnMovies, btnSeries, btnKids, btnClassificacaoHome, btnRenovar)
            .forEach { normalizeButton(this, it) }
        setupButtonIcon(this, btnKids, R.drawable.ic_svg_games_start)
        setupButtonIcon(this, btnClassificacaoHome, R.drawable.futbol)
    }

}
