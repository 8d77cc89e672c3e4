package com.vellenix.plus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.util.Locale
import kotlin.concurrent.thread

class LoginActivity : LocalizedActivity() {

    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    internal lateinit var textStatus: TextView
    private lateinit var txtVersao: TextView
    private lateinit var txtMacFooter: TextView
    private lateinit var txtMacFooter2: TextView
    private lateinit var txtMac: TextView
    private lateinit var txtMacStatus: TextView
    private lateinit var txtSuporteLogin: TextView

    private lateinit var leftPanel: View
    private lateinit var rightPanel: View
    private lateinit var txtLoginTitle: TextView
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioNormal: RadioButton
    private lateinit var radioMac: RadioButton
    private lateinit var radioCode: RadioButton
    private lateinit var normalFieldsContainer: LinearLayout
    private lateinit var codeFieldsContainer: LinearLayout

    private lateinit var macAtual: String
    private lateinit var imgQrFooter: ImageView

    private lateinit var rootContent: View
    private lateinit var mainCardsRow: View
    private lateinit var loadingOverlay: View
    private lateinit var loadingGif: ImageView
    private lateinit var loadingText: TextView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingPercent: TextView
    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false
    @Volatile private var testEnabledFromPanel: Boolean = true
    @Volatile private var testButtonEnabledFromPanel: Boolean = true
    @Volatile private var qrcodeEnabledFromPanel: Boolean = true
    @Volatile private var suppressPanelAutoLoginForExpiredSession: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Startup helpers swallow their errors, so the login screen still opens when they fail.
        try { VxEndpointRuntime.init(applicationContext) } catch (_: Exception) {}

        try { PanelBrandingManager.prepare(applicationContext) } catch (_: Exception) {}
        qrcodeEnabledFromPanel = try {
            // Negative stored ids become 0, so they fall back to the shared "enabled" key.
            val rid = getSharedPreferences("panel_branding", MODE_PRIVATE).getInt("revendedor_id", 0).coerceAtLeast(0)
            val prefs = getSharedPreferences("panel_qrcode", MODE_PRIVATE)
            val key = "enabled_$rid"
            // A per-reseller key "enabled_<rid>" wins when present. The shared "enabled" key is
            // read only when rid is 0, and any other rid without its own key defaults to true.
            // Example: rid 7 with no "enabled_7" gives true even if "enabled" is false.
            if (prefs.contains(key)) prefs.getBoolean(key, true) else if (rid == 0) prefs.getBoolean("enabled", true) else true
        } catch (_: Exception) { true }
        testEnabledFromPanel = try { getSharedPreferences("panel_test", MODE_PRIVATE).getBoolean("enabled", true) } catch (_: Exception) { true }
        // The button flag starts equal to the test flag. The click handler requires both to be
        // true.
        testButtonEnabledFromPanel = testEnabledFromPanel

        manterTelaCheiaCelular()

        // The "logged_out" extra only chooses the logout refresh over the splash prefill further
        // down. Wiping state is driven by "force_clean_login" instead.
        val forceCleanLogin = intent?.getBooleanExtra("logged_out", false) == true
        val freshLoginRequested = intent?.getBooleanExtra("force_clean_login", false) == true
        val sessionExpiredRedirect = intent?.getBooleanExtra("session_expired", false) == true
        suppressPanelAutoLoginForExpiredSession = sessionExpiredRedirect
        val directAutoLoginRequested = intent?.getBooleanExtra("auto_login", false) == true

        if (freshLoginRequested) {
            try { limparTudoAntesDoLogin() } catch (_: Exception) {}
        }

        // This is a daemon thread, so it never keeps the process alive. It starts even when the
        // Home shortcut below finishes this activity.
        thread(start = true, isDaemon = true, name = "db-auto-lite") {
            try { DbAutoUpdateScheduler.ensureScheduled(applicationContext) } catch (_: Exception) {}
            try { DbAutoUpdateScheduler.triggerIfDue(applicationContext) } catch (_: Exception) {}
        }

        // The Home shortcut is taken only when none of the four extras is set. It runs before
        // setContentView, so the login layout is never inflated. The return keeps the lateinit
        // views from being touched. Any exception falls through to the normal login screen.
        if (!forceCleanLogin && !freshLoginRequested && !sessionExpiredRedirect && !directAutoLoginRequested) {
            try {
                if (AuthSessionManager.hasRecentValidatedSession(this)) {
                    val intent = Intent(this, HomeActivity::class.java)
                    // Clearing the task keeps Back from returning to this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("start_section", "home")
                    intent.putExtra("reload_db", true)
                    startActivity(intent)
                    finish()
                    return
                }
            } catch (_: Exception) {}
        }

        setContentView(R.layout.login)

        try { window.decorView.alpha = 1f } catch (_: Exception) {}
        rootContent = findViewById(R.id.rootContent)
        mainCardsRow = findViewById(R.id.mainCardsRow)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingGif = findViewById(R.id.loadingGif)
        loadingText = findViewById(R.id.loadingText)
        loadingProgress = findViewById(R.id.loadingProgress)
        try {
            loadingProgress.progressDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.bg_google_tv_progress)?.mutate()
            loadingProgress.progressTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE)
            loadingProgress.progressBackgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#33FFFFFF"))
            loadingProgress.indeterminateTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE)
        } catch (_: Exception) {}
        loadingPercent = findViewById(R.id.loadingPercent)

        inputUser = findViewById(R.id.inputUsuario)
        inputPass = findViewById(R.id.inputSenha)
        inputActivationCode = findViewById(R.id.inputActivationCode)
        btnLogin = findViewById(R.id.btnLogin)
        btnTestarGratis = findViewById(R.id.btnTestarGratis)
        aplicarVisibilidadeBotaoTeste()
        textStatus = findViewById(R.id.textStatus)
        mostrarAvisoLauncherSeNecessario()

        txtVersao = findViewById(R.id.txtVersao)
        txtMacFooter = findViewById(R.id.txtMacFooter)
        txtMacFooter2 = findViewById(R.id.txtMacFooter2)
        txtMac = findViewById(R.id.txtMac)
        txtMacStatus = findViewById(R.id.txtMacStatus)
        txtSuporteLogin = findViewById(R.id.txtSuporteLogin)
        configurarSuporteLogin()
        leftPanel = findViewById(R.id.leftPanel)
        rightPanel = findViewById(R.id.rightPanel)
        ajustarLoginParaTelaPequena()
        txtLoginTitle = findViewById(R.id.txtLoginTitle)
        radioGroup = findViewById(R.id.loginModeGroup)
        radioNormal = findViewById(R.id.radioLoginNormal)
        radioMac = findViewById(R.id.radioLoginMac)
        radioCode = findViewById(R.id.radioLoginCode)
        normalFieldsContainer = findViewById(R.id.normalFieldsContainer)
        codeFieldsContainer = findViewById(R.id.codeFieldsContainer)
        val bgLogin = findViewById<ImageView>(R.id.bgLogin)
        val logoLogin = findViewById<ImageView>(R.id.logo)
        imgQrFooter = findViewById(R.id.imgQrFooter)
        try { imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}

        try { AppBackgroundManager.loadInto(bgLogin) } catch (_: Exception) {}
        try { AppAccentManager.applyToActivity(this) } catch (_: Exception) {}
        applyLoginPalette()
        HomeStartupCoordinator.primeStartupVisuals(this, true)
        ajustarLogoResponsiva(logoLogin)
        try { PanelBrandingManager.loadLogo(this, logoLogin) } catch (_: Exception) {}
        // The bundled QR is set first, so something shows even if the cached load fails. The catch
        // below restores the same image.
        try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
        try {
            StartupImageCache.loadQr(imgQrFooter)
            imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            imgQrFooter.visibility = View.VISIBLE
        } catch (_: Exception) {
            try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
        }
        aplicarLoginResponsivo(rootContent, mainCardsRow, logoLogin)
        // Posting defers this until the view has been attached and laid out.
        rootContent.post { forceLoginFotoLayout() }

        val deviceMac = getDeviceMacFormatted()

        // Locale.US keeps case mapping independent of the device language. It is stored lowercase
        // and shown uppercase.
        macAtual = MacPanelSync.preferredDeviceMac(this, deviceMac).lowercase(Locale.US)
        val forcedByPanel = intent?.getBooleanExtra("reactivation_pending", false) == true
        // The extra is trimmed. When it is missing or blank, the reason becomes
        // "panel_reactivation" if reactivation_pending is set, else "login_screen".
        val pendingReason = intent?.getStringExtra("pending_reason")?.trim().orEmpty().ifBlank {
            if (forcedByPanel) "panel_reactivation" else "login_screen"
        }
        MacPanelSync.ensurePendingRegistration(this, false, pendingReason) {
            iniciarSincronizacaoAutoritativaInicial()
        }
        val macExibicao = macAtual.uppercase(Locale.US)
        txtMacFooter2.text = "escaneia o qrcode"
        txtMac.text = "MAC: $macExibicao"
        txtMacStatus.text = ""
        txtMacFooter.visibility = View.GONE
        txtMacFooter2.visibility = if (qrcodeEnabledFromPanel) View.VISIBLE else View.GONE
        try {
            findViewById<View>(R.id.qrSupportBox)?.visibility = if (qrcodeEnabledFromPanel) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
        txtMac.visibility = View.VISIBLE
        txtMacStatus.visibility = View.GONE

        txtVersao.text = "Versão: ${getAppVersion()}"
        manterMacSempreVisivel()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputUser.windowToken, 0)

        esconderLoading()
        setAuthUiReady()
        configurarSeletorModoLogin()

        // A successful intent auto-login returns here. That skips config polling, the click
        // listeners, the prefill and the reactivation banner.
        if (tentarAutoLoginPorIntent()) {
            return
        }

        consultarConfiguracaoLogin()
        iniciarPollingConfiguracaoLogin()

        btnLogin.post { focusLogin() }

        btnLogin.setOnClickListener {
            // These guards block a second submission while a request is in flight or after Home
            // was entered. Both flags are @Volatile, so writes from other threads are seen here.
            if (jaEntrouHome || emRequisicao) return@setOnClickListener
            val user = inputUser.text?.toString()?.trim().orEmpty()
            val pass = inputPass.text?.toString()?.trim().orEmpty()
            // Activation-code mode always uses code login. MAC mode uses MAC login only when both
            // fields are blank. Otherwise normal login runs, even in MAC mode.
            when {
                currentLoginType() == "activation_code" -> executarLoginPorCodigo()
                currentLoginType() == "mac" && user.isBlank() && pass.isBlank() -> executarLoginMac()
                else -> executarLoginNormal()
            }
        }

        btnTestarGratis.setOnClickListener {
            if (jaEntrouHome || emRequisicao) return@setOnClickListener
            if (!testButtonEnabledFromPanel || !testEnabledFromPanel) return@setOnClickListener
            abrirModalTesteGratis()
        }

        try {
            // The view may be absent from the layout. The nullable lookup then skips the listener.
            findViewById<View?>(R.id.btnLoginMac)?.setOnClickListener {
                if (jaEntrouHome || emRequisicao) return@setOnClickListener
                abrirCodigoRevendedor()
            }
        } catch (_: Exception) {}

        if (forceCleanLogin) {
            atualizarTelaLoginAposLogout()
        } else {
            aplicarPrefillSeVeioDaSplash()
        }

        // This runs after prefill or logout refresh, so the banner replaces whatever status they
        // set. A blank "mensagem" falls back to the default text.
        if (forcedByPanel) {
            val banner = intent?.getStringExtra("mensagem")?.trim().orEmpty().ifBlank {
                "Aparelho enviado ao painel. Aguarde uma nova ativação."
            }
            textStatus.text = banner
        }
    }

}
