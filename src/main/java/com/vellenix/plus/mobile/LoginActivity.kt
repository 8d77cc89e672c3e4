/*
 * Runs the mobile login screen and gets the user into a session by one of several paths: a saved
 * session, a typed user and password, credentials found by polling the panel with the device MAC,
 * a free trial request, or linking a reseller code. The volatile flags jaEntrouHome and
 * emRequisicao are shared by every path, and each click, poll and delayed block checks them so
 * only one request or navigation runs at a time. Network work runs on worker threads and posts its
 * results back through runOnUiThread. Every successful path ends in salvarSessaoEProsseguir, which
 * writes preferences and UserDB and then hands off to the splash screen. Panel polling repeats
 * every four seconds on a main-thread Handler until a login attempt, a trial request or onDestroy
 * stops it.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import com.bumptech.glide.Glide
import com.vellenix.plus.R
import com.vellenix.plus.ResellerCodeManager
import com.vellenix.plus.XtreamEndpoint
import java.io.File
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlin.text.Regex
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single activity that holds all login state in its fields, so the worker threads and the helper
 * tasks it starts read and write the same flags; the volatile flags keep their writes visible
 * across those threads.
 */
class LoginActivity : Activity() {

    /**
     * The view fields are lateinit and are bound only after setContentView in montarTelaLeve, so
     * touching them earlier throws; carregarQrLogin and configurarBotaoWhatsApp check btnWhatsApp
     * with isInitialized for that reason.
     */
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var btnLogin: Button
    /**
     * Internal rather than private, so code elsewhere in the module that is given this activity
     * can enable or disable the trial button.
     */
    internal lateinit var btnTestarGratis: Button
    private lateinit var btnEntrarSemLogin: Button
    private lateinit var btnWhatsApp: AppCompatImageButton
    /**
     * Internal so code elsewhere in the module can report progress and errors on the status line;
     * every write must happen on the main thread.
     */
    internal lateinit var textStatus: TextView
    private lateinit var txtVersao: TextView
    private lateinit var txtMacFooter: TextView
    private lateinit var txtMacFooter2: TextView

    private var imgLoading: ImageView? = null

    /**
     * Shared HTTP client for the trial request, the DNS probes and the support lookup. The connect
     * timeout is 15 s and the read and write timeouts are 35 s, while callTimeout caps a whole
     * call, retries included, at 60 s. One slow candidate in validarDnsComCredenciais therefore
     * holds its pool thread for at most about a minute.
     */
    internal val client: OkHttpClient =
        AppHttp.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    /**
     * Becomes true once navigation to the splash screen begins and is never cleared in this class;
     * every handler and delayed block returns early when it is set, so no second navigation can
     * start.
     */
    @Volatile private var jaEntrouHome = false
    /**
     * True while a login or trial request is in flight. While it is set, clicks, panel polling and
     * back presses are ignored, and it stays set until liberarBotoes, prepararTentativaLogin or a
     * retry clears it.
     */
    @Volatile internal var emRequisicao = false
    /**
     * True while a panel MAC lookup is running; gerarTesteAutomaticoPorMac will not fire during a
     * lookup.
     */
    @Volatile private var autoMacConsultando = false
    /**
     * Defaults to true, so the manual trial works until configuration turns it off. The click
     * handler checks it again at click time, because liberarBotoes re-enables the button whatever
     * its value.
     */
    @Volatile internal var testEnabledFromPanel = true
    /**
     * Together with the next flag, this limits the automatic trial to one attempt per activity
     * instance. The first flag is set before the request starts and the second is set on any
     * failure, so neither a repeat config response nor a failure can trigger the trial again.
     */
    @Volatile private var autoTrialDisparado = false
    @Volatile private var autoTrialFalhouNestaSessao = false
    /**
     * Result of one successful DNS probe: the base that authenticated, plus the user and server
     * info objects that are later copied into the xtream_* preferences.
     */
    private data class ValidDns(
        val dns: String,
        val userInfo: JSONObject,
        val serverInfo: JSONObject
    )

    /**
     * Retry budget for the automatic login that follows a trial.
     * preencherTesteEEntrarAutomaticamente sets it to 4 and agendarNovaTentativaLoginTeste spends
     * it, and salvarSessaoEProsseguir clears it once a session is saved.
     */
    @Volatile private var autoLoginTesteAtivo = false
    @Volatile private var autoLoginTesteTentativasRestantes = 0
    /**
     * Controls whether the WhatsApp button is shown; configurarBotaoWhatsApp must be called again
     * after this value changes so the view picks it up.
     */
    @Volatile internal var qrcodeEnabledFromPanel = true
    /**
     * Raw contact value read when the WhatsApp button is pressed; it may be a full URL or a phone
     * number, and abrirWhatsAppConfigurado normalizes it.
     */
    @Volatile internal var qrLoginPayload = ""
    @Volatile internal var qrLoginImageUrl = ""
    /**
     * Polling state: Ativo means the loop should keep going, Rodando means one lookup is in flight
     * and keeps lookups from overlapping, and Tentativas counts the retries shown in the status
     * text.
     */
    @Volatile private var painelPollingAtivo = false
    @Volatile private var painelPollingRodando = false
    @Volatile private var painelPollingTentativas = 0
    /**
     * Defaults to false, so the automatic MAC trial stays off until configuration turns it on
     * explicitly.
     */
    @Volatile internal var autoMacTestEnabledFromPanel = false
    /**
     * Main-looper handler that holds at most one pending poll runnable, kept in painelPollRunnable
     * so it can be removed before a new one is posted or when polling stops.
     */
    private val painelPollHandler = Handler(Looper.getMainLooper())
    private var painelPollRunnable: Runnable? = null
    private val painelPollIntervalMs = 4_000L

    /**
     * A getter rather than a stored value, so BaseUrl is read on each access and only after
     * BaseUrl.init has run in onCreate.
     */
    internal val loginUrl: String
        get() = BaseUrl.auth()

    private val testUrl: String
        get() = BaseUrl.test()

    /**
     * Sizes the login card to the screen. Width and height are read in dp from the configuration,
     * falling back to pixels divided by density when the configuration reports 0. On a 360 dp wide
     * phone the card is 360 - 32 = 328 dp with 16 dp side padding, and on an 800 dp tablet it is
     * 480 dp with 24 dp padding.
     */
    private fun ajustarLayoutResponsivo() {
        // Density is floored at 1, so on a 0.75 density screen the dp-to-pixel math uses 1 and
        // nothing is scaled below its dp size.
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        val larguraDp =
            resources.configuration.screenWidthDp
                .takeIf { it > 0 } ?: (resources.displayMetrics.widthPixels / density).toInt()
        val alturaDp =
            resources.configuration.screenHeightDp
                .takeIf { it > 0 } ?: (resources.displayMetrics.heightPixels / density).toInt()

        val mobileContent = findViewById<View>(R.id.mobile_content)
        val mobileRoot = findViewById<LinearLayout>(R.id.mobile_rootContent)
        val logo = findViewById<ImageView>(R.id.mobile_logo)

        val larguraMaxDp =
            when {
                larguraDp >= 1200 -> 520
                larguraDp >= 600 -> 480
                else -> (larguraDp - 32).coerceIn(288, 460)
            }

        mobileContent.layoutParams =
            mobileContent.layoutParams.apply {
                width = (larguraMaxDp * density).toInt()
            }

        val paddingLateralDp =
            when {
                larguraDp >= 840 -> 32
                larguraDp >= 480 -> 24
                else -> 16
            }

        // Screens under 620 dp tall count as short. They drop the full-height minimum, use 14/28
        // dp top and bottom padding instead of 30/72, and shrink the logo.
        val telaBaixaAltura = alturaDp < 620
        // On taller screens the root is at least one screen high; on short screens the minimum is
        // 0, so the content takes only the height it needs.
        mobileRoot.minimumHeight = if (telaBaixaAltura) 0 else (alturaDp * density).toInt()
        val paddingPx = (paddingLateralDp * density).toInt()
        mobileRoot.setPadding(
            paddingPx,
            ((if (telaBaixaAltura) 14 else 30) * density).toInt(),
            paddingPx,
            ((if (telaBaixaAltura) 28 else 72) * density).toInt()
        )

        // The logo's layout size is only overridden on short screens; otherwise the size from the
        // layout file is kept.
        if (telaBaixaAltura) {
            logo.layoutParams =
                logo.layoutParams.apply {
                    width = (150 * density).toInt()
                    height = (78 * density).toInt()
                }
        }
    }

    /**
     * Restyles the login and trial buttons with an accent-colored border drawable and accent text
     * color, and hides the enter-without-login button.
     */
    private fun aplicarEstiloBotoesLogin() {
        val context = this
        val accent = AppAccentManager.getAccentColor(context)
        val glassBorder = Color.argb(82, 255, 255, 255)
        val textoBotao = AppAccentManager.getTextOnAccentColor(context)
        listOf(btnLogin, btnTestarGratis).forEach { button ->
            try {
                // Any background tint is cleared first so it does not recolor the drawable set
                // just below; the call is guarded because it can fail on some views.
                button.backgroundTintList = null
            } catch (_: Exception) {
            }
            button.background =
                AppAccentManager.createBorderDrawable(context, accent, glassBorder, 28, 1)
            button.setTextColor(textoBotao)
            try {
                button.compoundDrawableTintList = ColorStateList.valueOf(textoBotao)
            } catch (_: Exception) {
            }
            button.isAllCaps = false
        }
        // The button is hidden and disabled here. Later code that sets isEnabled = true on it does
        // not make it visible again.
        btnEntrarSemLogin.visibility = View.GONE
        btnEntrarSemLogin.isEnabled = false
        btnEntrarSemLogin.text = ""
    }

    /**
     * BaseUrl.init must run before montarTelaLeve, because loginUrl and testUrl, and the asset
     * URLs used while building the screen, all read from BaseUrl. The shared-state bridge is
     * wrapped in runCatching so its failure cannot stop the screen from opening.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { SharedPanelStateBridge.initializeForMobile(this) }
        BaseUrl.init(this)
        window.decorView.setBackgroundColor(Color.BLACK)
        montarTelaLeve()
    }

    /**
     * Builds the screen and decides the entry path. It sets the layout, loads the background and
     * logo, binds the views, applies theme and sizing, and fills the footer. It then either jumps
     * to the splash screen for a saved session, or starts the config lookup and panel polling and
     * wires the click listeners.
     */
    private fun montarTelaLeve() {
        if (isFinishing || isDestroyed) return
        setContentView(R.layout.mobile_login)

        val bgLogin = findViewById<ImageView>(R.id.mobile_bgLogin)
        val logo = findViewById<ImageView>(R.id.mobile_logo)

        val activity = this
        val root = findViewById<View>(android.R.id.content)
        // The root starts fully transparent and fades in over 150 ms after theming and sizing, so
        // the unstyled layout is never seen.
        root.alpha = 0f
        bgLogin.setBackgroundColor(Color.BLACK)
        AuthAssetLoader.loadPremium3Background(activity, bgLogin)
        AuthAssetLoader.loadLogo(
            activity,
            logo,
            PanelBrandingManager.resolveLogoUrl(this, BaseUrl.Assets.LOGO),
            170
        )

        AppAccentManager.applyLoginOrSplashTheme(activity, root)

        inputUser = findViewById(R.id.mobile_inputUsuario)
        inputPass = findViewById(R.id.mobile_inputSenha)
        btnLogin = findViewById(R.id.mobile_btnLogin)
        btnTestarGratis = findViewById(R.id.mobile_btnTestarGratis)
        btnEntrarSemLogin = findViewById(R.id.mobile_btnEntrarSemLogin)
        btnWhatsApp = findViewById(R.id.mobile_btnWhatsApp)
        textStatus = findViewById(R.id.mobile_textStatus)
        txtVersao = findViewById(R.id.mobile_txtVersao)
        txtMacFooter = findViewById(R.id.mobile_txtMacFooter)
        txtMacFooter2 = findViewById(R.id.mobile_txtMacFooter2)

        // Theme is applied a second time once the buttons are bound; the first call above ran
        // before those views were looked up.
        AppAccentManager.applyLoginOrSplashTheme(
            activity,
            root,
            null,
            btnLogin,
            btnTestarGratis,
            btnEntrarSemLogin
        )

        ajustarLayoutResponsivo()
        aplicarEstiloBotoesLogin()
        configurarBotaoWhatsApp()

        root.animate().alpha(1f).setDuration(150).start()

        // The MAC is kept lowercase for the requests and shown uppercase in the footer.
        val macClean = getDeviceMacFormatted().lowercase(Locale.US)
        txtMacFooter.text = "MAC:"
        txtMacFooter.setTextColor(Color.YELLOW)
        txtMacFooter2.text = macClean.uppercase(Locale.US)
        txtMacFooter2.setTextColor(Color.YELLOW)
        txtVersao.text = "Versão: ${getAppVersion()}"

        // A load_error extra means an earlier screen failed. The local account in UserDB and the
        // preferences are wiped and the message is shown. The extra is removed so the same intent
        // is not processed twice, and the saved-session shortcut below is skipped because the data
        // was just cleared.
        val sairPorErro = intent.getStringExtra("load_error").orEmpty().trim()
        if (sairPorErro.isNotBlank()) {
            try {
                UserDB(this).limpar()
            } catch (_: Exception) {
            }
            try {
                mobileSharedPreferences("", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
            } catch (_: Exception) {
            }
            intent.removeExtra("load_error")
            textStatus.text = sairPorErro
        }

        // Hides the soft keyboard so it does not open over the login card when the screen appears.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputUser.windowToken, 0)

        // With a stored session the activity goes straight to the splash screen and returns before
        // any listener is wired or any polling starts.
        if (sairPorErro.isBlank() && possuiSessaoSalva()) {
            textStatus.text = "Sessão encontrada. Preparando catálogo..."
            abrirSplashDeCarregamento()
            return
        }

        // Only reached without a saved session: the panel config lookup and the continuous MAC
        // polling both start here, each on its own worker.
        consultarConfiguracaoLoginMobile(macClean)
        iniciarVerificacaoContinuaPainel(macClean)

        // The MAC login button opens the reseller-code dialog; it is ignored while a request or
        // navigation is already in progress.
        findViewById<View>(R.id.mobile_btnLoginMac).setOnClickListener {
            if (emRequisicao || jaEntrouHome) return@setOnClickListener
            abrirCodigoRevendedor()
        }

        // Manual login. prepararTentativaLogin first stops polling so no poll result can act at
        // the same time. Empty fields only show a message. Otherwise emRequisicao is set, the
        // buttons are disabled, and LightLoginTask runs on a new thread. They stay disabled until
        // something calls liberarBotoes or the activity moves on.
        btnLogin.setOnClickListener {
            if (jaEntrouHome || emRequisicao) return@setOnClickListener

            prepararTentativaLogin()

            val user = inputUser.text.toString().trim()
            val pass = inputPass.text.toString().trim()

            if (user.isEmpty() || pass.isEmpty()) {
                textStatus.text = "Informe usuario e senha"
                return@setOnClickListener
            }

            emRequisicao = true

            btnLogin.isEnabled = false
            btnTestarGratis.isEnabled = false
            btnEntrarSemLogin.isEnabled = false
            textStatus.text = "Validando acesso..."

            thread(start = true) {
                LightLoginTask(this, user, pass, macClean).run()
            }
        }

        // Opens the trial form. Name and WhatsApp are required, while the reseller code is
        // optional but must have at least 4 characters once normalized. For example, a blank code
        // passes and "ab1" is rejected.
        btnTestarGratis.setOnClickListener {
            if (jaEntrouHome || emRequisicao) return@setOnClickListener
            if (!testEnabledFromPanel) {
                textStatus.text = "Teste indisponível no momento"
                return@setOnClickListener
            }

            val modalView = layoutInflater.inflate(R.layout.mobile_modal_teste_premium, null)
            AppAccentManager.applyToView(modalView)

            val edtNomeModal =
                modalView.findViewById<EditText>(R.id.mobile_edtNomeModal)
            val edtWhatsappModal =
                modalView.findViewById<EditText>(R.id.mobile_edtWhatsappModal)
            val edtCodigoRevendedorModal =
                modalView.findViewById<EditText>(R.id.mobile_edtCodigoRevendedorModal)
            val btnGerarTesteModal =
                modalView.findViewById<Button>(R.id.mobile_btnGerarTesteModal)

            // Pre-fills the reseller code saved by an earlier link; a failure to read it just
            // leaves the field empty.
            runCatching { edtCodigoRevendedorModal.setText(ResellerCodeManager.savedCode(this)) }

            val builder = AlertDialog.Builder(this).setView(modalView)
            val dialog = builder.create()
            // The dialog window is made transparent so the inflated layout draws its own
            // background and corners.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            btnGerarTesteModal.setOnClickListener {
                val nomeUsuario = edtNomeModal.text.toString().trim()
                val numeroWhatsapp = edtWhatsappModal.text.toString().trim()
                val resellerTeste = ResellerCodeManager.normalize(edtCodigoRevendedorModal.text?.toString())

                if (nomeUsuario.isEmpty() || numeroWhatsapp.isEmpty()) {
                    Toast.makeText(this, "Preencha todos os campos", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (resellerTeste.isNotBlank() && resellerTeste.length < 4) {
                    Toast.makeText(this, "Código do revendedor incompleto", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // The dialog is dismissed before the request starts; gerarTesteModal then owns the
                // status line and the button state.
                dialog.dismiss()
                gerarTesteModal(
                    nome = nomeUsuario,
                    whatsapp = numeroWhatsapp,
                    resellerCode = resellerTeste
                )
            }

            dialog.show()
        }
    }

    private fun montarTelaComAssetsPrecarregados() {
        thread(start = true) {
            val logoPrecarregada = preloadRemoteDrawable(PanelBrandingManager.resolveLogoUrl(this, BaseUrl.Assets.LOGO))

            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                setContentView(R.layout.mobile_login)

                val bgLogin = findViewById<ImageView>(R.id.mobile_bgLogin)
                val logo = findViewById<ImageView>(R.id.mobile_logo)

                val activity = this
                val root = findViewById<View>(android.R.id.content)
                root.alpha = 0f
                bgLogin.setBackgroundColor(Color.BLACK)
                AuthAssetLoader.loadPremium3Background(activity, bgLogin)
                if (logoPrecarregada != null) logo.setImageDrawable(logoPrecarregada)
                else ImageLoader.load(logo, PanelBrandingManager.resolveLogoUrl(this, BaseUrl.Assets.LOGO))

                AppAccentManager.applyLoginOrSplashTheme(activity, root)

                inputUser = findViewById(R.id.mobile_inputUsuario)
                inputPass = findViewById(R.id.mobile_inputSenha)
                btnLogin = findViewById(R.id.mobile_btnLogin)
                btnTestarGratis = findViewById(R.id.mobile_btnTestarGratis)
                btnEntrarSemLogin = findViewById(R.id.mobile_btnEntrarSemLogin)
                btnWhatsApp = findViewById(R.id.mobile_btnWhatsApp)
                textStatus = findViewById(R.id.mobile_textStatus)
                txtVersao = findViewById(R.id.mobile_txtVersao)
                txtMacFooter = findViewById(R.id.mobile_txtMacFooter)
                txtMacFooter2 = findViewById(R.id.mobile_txtMacFooter2)

                AppAccentManager.applyLoginOrSplashTheme(
                    activity,
                    root,
                    null,
                    btnLogin,
                    btnTestarGratis,
                    btnEntrarSemLogin
                )

                ajustarLayoutResponsivo()
                aplicarEstiloBotoesLogin()
                configurarBotaoWhatsApp()

                root.animate().alpha(1f).setDuration(150).start()

                val macClean = getDeviceMacFormatted().lowercase(Locale.US)
                txtMacFooter.text = "MAC:"
                txtMacFooter.setTextColor(Color.YELLOW)
                txtMacFooter2.text = macClean.uppercase(Locale.US)
                txtMacFooter2.setTextColor(Color.YELLOW)
                txtVersao.text = "Versão: ${getAppVersion()}"

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(inputUser.windowToken, 0)

                if (possuiSessaoSalva()) {
                    textStatus.text = "Sessão encontrada. Entrando..."
                    abrirSplashDeCarregamento()
                    return@runOnUiThread
                }

                btnLogin.setOnClickListener {
                    if (jaEntrouHome || emRequisicao) return@setOnClickListener

                    prepararTentativaLogin()

                    val user = inputUser.text.toString().trim()
                    val pass = inputPass.text.toString().trim()

                    if (user.isEmpty() || pass.isEmpty()) {
                        textStatus.text = "Informe usuário e senha"
                        return@setOnClickListener
                    }

                    emRequisicao = true

                    btnLogin.isEnabled = false
                    btnTestarGratis.isEnabled = false
                    btnEntrarSemLogin.isEnabled = false
                    textStatus.text = "Validando acesso..."

                    thread(start = true) {
                        AssetsPreloadLoginTask(this, user, pass, macClean).run()
                    }
                }

                btnTestarGratis.setOnClickListener {
                    if (jaEntrouHome || emRequisicao) return@setOnClickListener
                    if (!testEnabledFromPanel) {
                        textStatus.text = "Teste indisponível no momento"
                        return@setOnClickListener
                    }

                    val modalView = layoutInflater.inflate(R.layout.mobile_modal_teste_premium, null)
                    AppAccentManager.applyToView(modalView)

                    val edtNomeModal =
                        modalView.findViewById<EditText>(R.id.mobile_edtNomeModal)
                    val edtWhatsappModal =
                        modalView.findViewById<EditText>(R.id.mobile_edtWhatsappModal)
                    val edtCodigoRevendedorModal =
                        modalView.findViewById<EditText>(R.id.mobile_edtCodigoRevendedorModal)
                    val btnGerarTesteModal =
                        modalView.findViewById<Button>(R.id.mobile_btnGerarTesteModal)

                    runCatching { edtCodigoRevendedorModal.setText(ResellerCodeManager.savedCode(this)) }

                    val builder = AlertDialog.Builder(this).setView(modalView)
                    val dialog = builder.create()
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                    btnGerarTesteModal.setOnClickListener {
                        val nomeUsuario = edtNomeModal.text.toString().trim()
                        val numeroWhatsapp = edtWhatsappModal.text.toString().trim()
                        val resellerTeste = ResellerCodeManager.normalize(edtCodigoRevendedorModal.text?.toString())

                        if (nomeUsuario.isEmpty() || numeroWhatsapp.isEmpty()) {
                            Toast.makeText(this, "Preencha todos os campos", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        if (resellerTeste.isNotBlank() && resellerTeste.length < 4) {
                            Toast.makeText(this, "Código do revendedor incompleto", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }

                        dialog.dismiss()
                        gerarTesteModal(
                            nome = nomeUsuario,
                            whatsapp = numeroWhatsapp,
                            resellerCode = resellerTeste
                        )
                    }

                    dialog.show()
                }
            }
        }
    }

    /**
     * Refreshes the WhatsApp button from the current panel flags; it does nothing if the screen
     * has not been built yet.
     */
    internal fun carregarQrLogin() {
        if (!::btnWhatsApp.isInitialized) return
        configurarBotaoWhatsApp()
    }

    /**
     * Visibility, enabled state and alpha all follow qrcodeEnabledFromPanel. The click listener
     * checks the flag again at click time, because the flag can change on another thread after
     * this runs.
     */
    private fun configurarBotaoWhatsApp() {
        if (!::btnWhatsApp.isInitialized) return
        btnWhatsApp.visibility = if (qrcodeEnabledFromPanel) View.VISIBLE else View.GONE
        btnWhatsApp.isEnabled = qrcodeEnabledFromPanel
        btnWhatsApp.alpha = if (qrcodeEnabledFromPanel) 1f else 0f
        btnWhatsApp.setOnClickListener {
            if (qrcodeEnabledFromPanel) abrirWhatsAppConfigurado()
        }
    }

    private fun abrirWhatsAppConfigurado() {
        val raw = qrLoginPayload.trim()
        val normalized =
            when {
                raw.startsWith("https://", true) || raw.startsWith("http://", true) || raw.startsWith("whatsapp://", true) -> raw
                raw.filter { it.isDigit() }.length in 10..15 -> "https://wa.me/${raw.filter { it.isDigit() }}"
                else -> ""
            }

        if (normalized.isNotBlank()) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalized)))
                return
            } catch (_: Exception) {
                // The failure message is shown, and control then falls through to obterSuporte
                // below.
                textStatus.text = "Não foi possível abrir o WhatsApp"
            }
        }
        obterSuporte()
    }

    /**
     * The MAC is normalized first; a blank result skips the lookup entirely, and otherwise
     * ConfigLoadAction runs on a worker thread.
     */
    internal fun consultarConfiguracaoLoginMobile(mac: String) {
        val macClean = DeviceIdentity.normalizeMac(mac)
        if (macClean.isBlank()) return
        thread(start = true) {
            ConfigLoadAction(macClean, this).invoke()
        }
    }

    /**
     * Starts a trial without user input. It refuses while navigating, while a request or MAC
     * lookup is running, unless both panel flags allow it, or if a trial was already attempted or
     * failed in this session. autoTrialDisparado is set before the request, so a second call
     * cannot start another.
     */
    internal fun gerarTesteAutomaticoPorMac() {
        if (jaEntrouHome || emRequisicao || autoMacConsultando) return
        if (!testEnabledFromPanel || !autoMacTestEnabledFromPanel) return
        if (autoTrialDisparado || autoTrialFalhouNestaSessao) return
        autoTrialDisparado = true
        gerarTesteModal(
            nome = nomeAutomaticoTeste(),
            whatsapp = whatsappAutomaticoTeste(),
            automatico = true
        )
    }

    /**
     * The automatic trial name is the device form-factor label followed by the last four
     * characters of the processed device identifier, uppercased.
     */
    private fun nomeAutomaticoTeste(): String {
        val macFinal =
            getDeviceMacFormatted()
                .replace(Regex(""), "")
                .takeLast(4)
                .uppercase(Locale.US)
        val base = DeviceFormFactor.label(this)
        return "$base ${macFinal.ifBlank { if (DeviceFormFactor.isTv(this)) "" else "" }}"
    }

    /**
     * Builds an 11-digit placeholder number from the MAC digits. The last 11 digits are kept and
     * zeros are padded on the left, so "A4:5E:60:1B:2C:3D" gives the digits 4560123 and then
     * 00004560123.
     */
    private fun whatsappAutomaticoTeste(): String =
        getDeviceMacFormatted()
            .filter { it.isDigit() }
            .takeLast(11)
            .padStart(11, '0')

    private fun iniciarSemLoginGratis() {
        if (jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return

        emRequisicao = true
        autoMacConsultando = false

        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        btnEntrarSemLogin.isEnabled = false
        inputUser.isEnabled = false
        inputPass.isEnabled = false
        textStatus.text = "Abrindo modo grátis com canais públicos..."

        jaEntrouHome = true

        limparTudoAntesDoLogin()

        val context = this

        GuestMode.startGuest(context)

        context.mobileSharedPreferences("", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("force_reload_home", true)
            .apply()

        mainThreadDelay(250) {
            if (isFinishing || isDestroyed) return@mainThreadDelay

            val intent =
                Intent(this, HomeActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )

            startActivity(intent)
            finish()
        }
    }

    /**
     * Reseller linking dialog with two routes that run side by side. The user can type the
     * reseller's code, which is sent with submitResellerCode. Meanwhile the device asks for a
     * 4-character pairing code, shows it, and polls resolve every 2 s until the reseller enters
     * it. pairingCode, pairingCancelled and linkingInProgress are locals captured by every closure
     * and are changed only on the main thread.
     */
    private fun abrirCodigoRevendedor() {
        val context = this
        val macClean = DeviceIdentity.normalizeMac(getDeviceMacFormatted())
        // Pairing and linking are both keyed by the MAC, so without one the dialog is never shown.
        if (macClean.isBlank()) {
            textStatus.text = "Não foi possível identificar o MAC"
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.mobile_dialog_reseller_code, null)
        AppAccentManager.applyToView(dialogView)

        val txtLinked = dialogView.findViewById<TextView>(R.id.mobile_txtResellerLinked)
        val edtCode = dialogView.findViewById<EditText>(R.id.mobile_inputResellerCode)
        val btnLink = dialogView.findViewById<Button>(R.id.mobile_btnLinkResellerCode)
        val txtStatus = dialogView.findViewById<TextView>(R.id.mobile_txtResellerCodeStatus)
        val txtPairingCode = dialogView.findViewById<TextView>(R.id.mobile_txtPairingCode)
        val txtPairingState = dialogView.findViewById<TextView>(R.id.mobile_txtPairingState)
        val btnClose = dialogView.findViewById<Button>(R.id.mobile_btnCloseResellerDialog)

        val savedCode = ResellerCodeManager.savedCode(context)
        val savedName = ResellerCodeManager.savedName(context)
        if (savedCode.isNotBlank()) {
            edtCode.setText(savedCode)
            // An existing link is shown with the reseller name when one is saved, or with the code
            // alone otherwise.
            txtLinked.text = (if (savedName.isNotBlank()) "Vinculado a $savedName · código " else "Código salvo: ") + savedCode
            txtLinked.visibility = View.VISIBLE
        }

        val dialog = AlertDialog.Builder(context).setView(dialogView).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        var pairingCode = ""
        var pairingCancelled = false
        var linkingInProgress = false

        val handler = Handler(Looper.getMainLooper())
        // Declarado antes para permitir recursão via referência
        lateinit var pollRunnable: Runnable
        // Each run starts one worker that calls resolve. The next run is posted only after the
        // reply is handled, so one chain never has two polls in flight. A null reply keeps
        // retrying, success saves the code and closes the dialog after 1.3 s, and expired swaps in
        // the new code and keeps polling. Invalid stops polling and shows "----", and any other
        // status shows its message and keeps polling.
        pollRunnable =
            Runnable {
                if (pairingCancelled || pairingCode.isBlank()) return@Runnable
                thread(start = true, name = "reseller-pair-poll") {
                    val resolved = ResellerPairingManager.resolve(applicationContext, macClean, pairingCode)
                    runOnUiThread {
                        // The reply is dropped if the dialog was closed or cancelled, or the
                        // activity is finishing, while the worker was waiting.
                        if (pairingCancelled || !dialog.isShowing || isFinishing || isDestroyed) return@runOnUiThread
                        when {
                            resolved == null -> txtPairingState.text = "Sem conexão com o painel. Tentando novamente..."
                            resolved.status == "success" -> {
                                pairingCancelled = true
                                ResellerCodeManager.saveCode(
                                    context,
                                    resolved.resellerCode,
                                    resolved.revendaNome,
                                    resolved.revendedorId
                                )
                                txtPairingState.text = "Concluído. Este aparelho já pode gerar teste grátis."
                                handler.postDelayed({ if (dialog.isShowing) dialog.dismiss() }, 1300)
                                return@runOnUiThread
                            }
                            resolved.status == "expired" -> {
                                // If an expired reply has no replacement code, the old code stays
                                // on screen and polling continues with it.
                                pairingCode = resolved.novoCodigo.ifBlank { pairingCode }
                                txtPairingCode.text = pairingCode
                                txtPairingState.text = resolved.message
                            }
                            resolved.status == "invalid" -> {
                                pairingCancelled = true
                                txtPairingCode.text = "----"
                                txtPairingState.text = resolved.message
                                return@runOnUiThread
                            }
                            else -> txtPairingState.text = resolved.message
                        }
                        // Only the paths that fall through reach this line, so success and invalid
                        // end the poll chain.
                        handler.postDelayed(pollRunnable, 2000)
                    }
                }
            }

        // linkingInProgress blocks a second submit while one is running. On success, pairing is
        // cancelled and the pending poll is removed so a late poll reply cannot overwrite the
        // result. The code is saved using the server's code when it sends one, or the typed code
        // otherwise.
        btnLink.setOnClickListener {
            if (linkingInProgress) return@setOnClickListener
            val code = ResellerCodeManager.normalize(edtCode.text?.toString())
            if (code.length < 4) {
                txtStatus.text = "Digite o código que o revendedor te passou."
                edtCode.requestFocus()
                return@setOnClickListener
            }
            linkingInProgress = true
            btnLink.isEnabled = false
            txtStatus.text = "Verificando código..."
            thread(start = true, name = "reseller-code-link") {
                val result = ResellerPairingManager.submitResellerCode(applicationContext, macClean, code)
                runOnUiThread {
                    linkingInProgress = false
                    btnLink.isEnabled = true
                    if (result?.status == "success") {
                        pairingCancelled = true
                        handler.removeCallbacks(pollRunnable)
                        ResellerCodeManager.saveCode(
                            context,
                            result.resellerCode.ifBlank { code },
                            result.revendaNome,
                            result.revendedorId
                        )
                        txtLinked.text =
                            (if (result.revendaNome.isNotBlank()) "Vinculado a ${result.revendaNome} · código " else "Código salvo: ") + code
                        txtLinked.visibility = View.VISIBLE
                        txtStatus.text = "Revendedor vinculado com sucesso."
                        handler.postDelayed({ if (dialog.isShowing) dialog.dismiss() }, 1300)
                    } else {
                        // A null result and a blank server message both end in the generic
                        // invalid-code text.
                        txtStatus.text = result?.message?.ifBlank { "Código inválido." } ?: "Código inválido."
                    }
                }
            }
        }

        // Setting pairingCancelled also makes any poll reply still in flight ignore itself, which
        // removing the callback alone would not do.
        btnClose.setOnClickListener {
            pairingCancelled = true
            handler.removeCallbacks(pollRunnable)
            dialog.dismiss()
        }

        // Every way of closing the dialog, including back and outside taps, removes the pending
        // poll.
        dialog.setOnDismissListener {
            handler.removeCallbacks(pollRunnable)
        }

        dialog.show()

        // Gera o código de pareamento fora da thread principal.
        thread(start = true, name = "pairing-create") {
            val pairing = ResellerPairingManager.create(applicationContext, macClean)
            runOnUiThread {
                if (pairingCancelled || !dialog.isShowing || isFinishing || isDestroyed) return@runOnUiThread
                // The code is accepted only with the expected status and exactly four characters;
                // anything else shows "----" with the server message or a no-connection text. The
                // first poll runs 2 s after a code is shown.
                if (pairing != null && pairing.status == "" && pairing.code.length == 4) {
                    pairingCode = pairing.code
                    txtPairingCode.text = pairingCode
                    txtPairingState.text = "Aguardando o revendedor digitar este código no painel..."
                    handler.postDelayed(pollRunnable, 2000)
                } else {
                    txtPairingCode.text = "----"
                    txtPairingState.text =
                        pairing?.message?.ifBlank { "Não foi possível gerar o código deste aparelho." }
                            ?: "Sem conexão com o painel para gerar o código."
                }
            }
        }
    }


    /**
     * Each call creates its own Handler and keeps no reference to the posted block, so it cannot
     * be cancelled. Every caller therefore checks jaEntrouHome, emRequisicao and isFinishing again
     * inside the block.
     */
    private fun mainThreadDelay(delayMs: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({ block() }, delayMs)
    }


    /**
     * Starts the MAC polling loop. Calling it again while it is active does nothing, because
     * painelPollingAtivo is checked. The retry counter is reset, and the login controls stay
     * enabled so the user can still type credentials while the poll runs.
     */
    internal fun iniciarVerificacaoContinuaPainel(mac: String) {
        val macClean = DeviceIdentity.normalizeMac(mac)
        if (macClean.isBlank() || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return
        if (painelPollingAtivo) return

        painelPollingAtivo = true
        painelPollingTentativas = 0
        autoMacConsultando = true

        textStatus.text = "Verificando acesso no painel..."
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = true
        btnEntrarSemLogin.isEnabled = true
        inputUser.isEnabled = true
        inputPass.isEnabled = true

        executarVerificacaoPainel(macClean, primeiraConsulta = true)
    }

    /**
     * Runs one panel lookup. It skips if polling was stopped, a lookup is already running, or the
     * screen is leaving. The lookup runs on a worker, and the result is checked again on the main
     * thread because a manual login may have started meanwhile.
     */
    private fun executarVerificacaoPainel(macClean: String, primeiraConsulta: Boolean = false) {
        if (!painelPollingAtivo || painelPollingRodando || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) {
            return
        }

        painelPollingRodando = true
        autoMacConsultando = true

        if (primeiraConsulta) {
            textStatus.text = "Verificando acesso no painel..."
        }

        thread(start = true, name = "login-panel-poll") {
            try {
                val result = MacPanelSync.lookupSync(this, macClean)

                runOnUiThread {
                    // Rodando is cleared before the guard, so a stopped or pre-empted lookup never
                    // leaves the loop blocked.
                    painelPollingRodando = false
                    autoMacConsultando = false

                    if (!painelPollingAtivo || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) {
                        return@runOnUiThread
                    }

                    // The branch order matters. No reply or an inactive status retries; a
                    // maintenance block stops and forces the block screen; an expired or inactive
                    // block stops with a message. A mobile block without credentials keeps
                    // waiting, and only a full set of credentials logs in.
                    if (result == null) {
                        agendarProximaVerificacaoPainel(macClean, "Consultando /users.php novamente...")
                        return@runOnUiThread
                    }

                    if (result.status == "inactive") {
                        agendarProximaVerificacaoPainel(macClean, "Conta inativa no painel. Verificando novamente...")
                        return@runOnUiThread
                    }

                    if (result.blocked && result.blockReason == "maintenance") {
                        pararVerificacaoContinuaPainel()
                        MacPanelSync.forcarBloqueio(this, result.raw?.optString("block_message")?.takeIf { it.isNotBlank() } ?: "Aplicativo em manutenção", result.raw)
                        return@runOnUiThread
                    }

                    if (result.blocked && result.blockReason == "expired") {
                        pararVerificacaoContinuaPainel()
                        finalizarConsultaAutomaticaMac("Conta vencida. Fale com seu revendedor.")
                        return@runOnUiThread
                    }

                    val dns = result.dns.trim().trimEnd(*charArrayOf())
                    val user = result.username.trim()
                    val pass = result.password.trim()
                    // All three of DNS, user and password must be present; any one missing counts
                    // as no access.
                    val hasLoginAccess = dns.isNotBlank() && user.isNotBlank() && pass.isNotBlank()

                    if (result.blocked && result.blockReason == "inactive") {
                        pararVerificacaoContinuaPainel()
                        finalizarConsultaAutomaticaMac("Acesso bloqueado no painel.")
                        return@runOnUiThread
                    }

                    if (result.blocked && result.blockReason == "mobile_blocked" && !hasLoginAccess) {
                        agendarProximaVerificacaoPainel(macClean, "Aguardando DNS, usuário e senha no painel...")
                        return@runOnUiThread
                    }

                    // With the accepted status and complete credentials, polling stops and the
                    // fields are filled so the user sees them. The session is then saved, with the
                    // single DNS used as the list when the panel sent none.
                    if (result.status == "" && hasLoginAccess) {
                        pararVerificacaoContinuaPainel()
                        textStatus.text = "Acesso encontrado no painel. Entrando..."
                        try {
                            inputUser.setText(user)
                        } catch (_: Exception) {
                        }
                        try {
                            inputPass.setText(pass)
                        } catch (_: Exception) {
                        }
                        salvarSessaoEProsseguir(macClean, dns, user, pass, result.dnsList.ifEmpty { listOf(dns) }, result.vencimento, result.nome, result.whatsapp, preencherCampos = true, revendedorId = result.revendedorId, logoUrl = result.logoUrl, sessionToken = result.sessionToken)
                        return@runOnUiThread
                    }

                    // Every other outcome keeps polling with a message: not registered or logged
                    // out, waiting, invalid data, or a generic wait.
                    val statusMsg =
                        when {
                            result.logout || result.status == "not_registered" -> "MAC enviado ao painel. Preencha em /users.php para liberar."
                            result.status == "waiting" -> "Aguardando DNS, usuário e senha no painel..."
                            result.status == "invalid" -> "Dados do painel ainda inválidos. Corrija em /users.php."
                            else -> "Aguardando liberação no painel..."
                        }

                    agendarProximaVerificacaoPainel(macClean, statusMsg)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    painelPollingRodando = false
                    autoMacConsultando = false

                    if (!painelPollingAtivo || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) {
                        return@runOnUiThread
                    }

                    agendarProximaVerificacaoPainel(macClean, "Erro ao consultar painel. Tentando novamente...")
                }
            }
        }
    }

    /**
     * Counts the retry and shows it after the first one, so the third retry reads "message (3)".
     * Any pending runnable is removed before a new one is posted, which keeps exactly one poll
     * scheduled, 4 s ahead. The trial button follows the panel flag here, while the other controls
     * are re-enabled.
     */
    private fun agendarProximaVerificacaoPainel(macClean: String, message: String) {
        if (!painelPollingAtivo || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return

        painelPollingTentativas++
        textStatus.text = if (painelPollingTentativas > 1) "$message ($painelPollingTentativas)" else message
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = testEnabledFromPanel
        btnEntrarSemLogin.isEnabled = true
        inputUser.isEnabled = true
        inputPass.isEnabled = true

        painelPollRunnable?.let { painelPollHandler.removeCallbacks(it) }
        painelPollRunnable =
            Runnable {
                executarVerificacaoPainel(macClean)
            }
        painelPollHandler.postDelayed(painelPollRunnable!!, painelPollIntervalMs)
    }

    /**
     * Stops the loop and drops the pending runnable. A lookup already running finds
     * painelPollingAtivo false when it returns and discards its result.
     */
    internal fun pararVerificacaoContinuaPainel() {
        painelPollingAtivo = false
        painelPollingRodando = false
        autoMacConsultando = false
        painelPollRunnable?.let { painelPollHandler.removeCallbacks(it) }
        painelPollRunnable = null
    }

    /**
     * Requests a free trial from testUrl with a form POST carrying the MAC, device type, name,
     * WhatsApp and an optional reseller code. Polling is stopped even when the call then returns
     * early. An automatic trial skips the panel test flag, because gerarTesteAutomaticoPorMac has
     * already checked it.
     */
    private fun gerarTesteModal(
        nome: String,
        whatsapp: String,
        automatico: Boolean = false,
        resellerCode: String = ""
    ) {
        pararVerificacaoContinuaPainel()
        if (emRequisicao) return
        if (!testEnabledFromPanel && !automatico) {
            textStatus.text = "Teste indisponível no momento"
            return
        }

        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        btnEntrarSemLogin.isEnabled = false

        textStatus.text = if (automatico) "Ativando teste automaticamente..." else "Gerando teste gratuito..."

        val macClean = getDeviceMacFormatted().lowercase(Locale.US)

        thread(start = true) {
            try {
                val request =
                    Request
                        .Builder()
                        .url(testUrl)
                        .post(
                            FormBody
                                .Builder()
                                .add("mac", macClean)
                                .add("device_type", DeviceFormFactor.type(this))
                                .add("nome", nome)
                                .add("whatsapp", whatsapp)
                                .add("chatbot_notify", "1")
                                .apply { if (resellerCode.isNotBlank()) add("reseller_code", resellerCode) }
                                .build()
                        ).build()

                val response = client.newCall(request).execute()
                // A missing body parses as an empty object, which fails statusOk and ends in the
                // generic error text.
                val json = JSONObject(response.body?.string() ?: "{}")
                response.close()
                val status = json.optString("status")

                if (statusOk(json)) {
                    // The payload may sit under dados, data or result, or at the top level;
                    // firstJsonObject picks the first non-empty one and never returns null, so the
                    // opt calls below are safe to chain.
                    val data =
                        firstJsonObject(
                            json.opt("dados"),
                            json.opt("data"),
                            json.opt("result"),
                            json
                        )
                    val cred =
                        firstJsonObject(
                            data.opt("credenciais"),
                            data.opt("credentials"),
                            json.opt("credenciais"),
                            json.opt("credentials")
                        )

                    // The username is the first non-blank value among four key spellings, searched
                    // in the payload first, then the credentials object, then the top level; the
                    // password lookup uses the same order with three spellings.
                    val user =
                        firstNotBlank(
                            data.optString("username"),
                            data.optString("usuario"),
                            data.optString("user"),
                            data.optString("login"),
                            cred.optString("username"),
                            cred.optString("usuario"),
                            cred.optString("user"),
                            cred.optString("login"),
                            json.optString("username"),
                            json.optString("usuario"),
                            json.optString("user"),
                            json.optString("login")
                        )

                    val pass =
                        firstNotBlank(
                            data.optString("senha"),
                            data.optString("password"),
                            data.optString("pass"),
                            cred.optString("senha"),
                            cred.optString("password"),
                            cred.optString("pass"),
                            json.optString("senha"),
                            json.optString("password"),
                            json.optString("pass")
                        )

                    // A successful reply without both credentials counts as a failure, which stops
                    // any further automatic trial in this session.
                    if (user.isBlank() || pass.isBlank()) {
                        runOnUiThread {
                            if (automatico) autoTrialFalhouNestaSessao = true
                            liberarBotoes()
                            textStatus.text = "Teste gerado, mas não retornou usuário e senha."
                        }
                        return@thread
                    }

                    // The reseller code used for the trial is saved with the returned reseller
                    // name. The id comes from revendedor_id, then owner_id, then 0.
                    if (resellerCode.isNotBlank()) {
                        // Guarda o código do revendedor usado no teste.
                        ResellerCodeManager.saveCode(
                            applicationContext,
                            resellerCode,
                            json.optString("revenda_nome"),
                            json.optInt("revendedor_id", json.optInt("owner_id", 0))
                        )
                    }

                    runOnUiThread { preencherTesteEEntrarAutomaticamente(user, pass, automatico) }
                } else {
                    // Failure messages depend on the status field, and blocked and unknown
                    // statuses prefer the server's own message when it is not blank.
                    runOnUiThread {
                        if (automatico) autoTrialFalhouNestaSessao = true
                        liberarBotoes()
                        textStatus.text =
                            when (status) {
                                "blocked" -> json.optString("message").ifBlank { "Este aparelho já gerou teste grátis." }
                                "expired" -> "Teste retornou vencido. Fale com seu revendedor."
                                "invalid" -> "Teste gerado, mas não validou no servidor."
                                "disabled" -> "Teste indisponível no momento"
                                else -> json.optString("message").ifBlank { "Erro ao gerar teste" }
                            }
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (automatico) autoTrialFalhouNestaSessao = true
                    liberarBotoes()
                    textStatus.text = "Erro de conexão"
                }
            }
        }
    }

    /**
     * Fills the trial credentials, moves the cursor to the end of each field, and arms four
     * automatic login retries. After 1.8 s it clicks the login button, so the trial goes through
     * the same manual login path.
     */
    private fun preencherTesteEEntrarAutomaticamente(user: String, pass: String, automatico: Boolean) {
        if (jaEntrouHome || isFinishing || isDestroyed) return

        val cleanUser = user.trim()
        val cleanPass = pass.trim()
        if (cleanUser.isBlank() || cleanPass.isBlank()) {
            if (automatico) autoTrialFalhouNestaSessao = true
            liberarBotoes()
            textStatus.text = "Teste gerado, mas não retornou usuário e senha."
            return
        }

        inputUser.setText(cleanUser)
        inputPass.setText(cleanPass)
        try {
            inputUser.setSelection(inputUser.text?.length ?: 0)
        } catch (_: Exception) {
        }
        try {
            inputPass.setSelection(inputPass.text?.length ?: 0)
        } catch (_: Exception) {
        }

        // emRequisicao is cleared here, because the delayed click below would otherwise be ignored
        // by the login click handler.
        emRequisicao = false
        autoMacConsultando = false
        autoLoginTesteAtivo = true
        autoLoginTesteTentativasRestantes = 4
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = false
        btnEntrarSemLogin.isEnabled = false
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        textStatus.text =
            if (automatico) {
                "Teste criado. Entrando automaticamente..."
            } else {
                "Teste criado. Preenchendo acesso e entrando..."
            }

        mainThreadDelay(1800) {
            if (jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return@mainThreadDelay
            btnLogin.performClick()
        }
    }

    /**
     * Schedules another automatic login for a fresh trial, which gives the server time to activate
     * it. It returns false when retries are off or used up, the fields are empty, or the screen is
     * leaving. Each call spends one retry and waits longer: 1.6, 2.4, 3.4, then 4.6 s. A fifth
     * call returns false.
     */
    internal fun agendarNovaTentativaLoginTeste(): Boolean {
        if (!autoLoginTesteAtivo || autoLoginTesteTentativasRestantes <= 0 || jaEntrouHome || isFinishing || isDestroyed) {
            return false
        }

        val user =
            try {
                inputUser.text?.toString()?.trim().orEmpty()
            } catch (_: Exception) {
                ""
            }
        val pass =
            try {
                inputPass.text?.toString()?.trim().orEmpty()
            } catch (_: Exception) {
                ""
            }
        if (user.isBlank() || pass.isBlank()) return false

        autoLoginTesteTentativasRestantes -= 1
        emRequisicao = false
        autoMacConsultando = false
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = false
        btnEntrarSemLogin.isEnabled = false
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        // Attempt number counted from the budget of 4: with 3 left it is attempt 1, and with 0
        // left it is attempt 4, which uses the longest delay.
        val tentativaNumero = 4 - autoLoginTesteTentativasRestantes
        textStatus.text = "Teste criado. Sincronizando acesso..."

        val delayMs = when (tentativaNumero) {
            1 -> 1_600L
            2 -> 2_400L
            3 -> 3_400L
            else -> 4_600L
        }

        mainThreadDelay(delayMs) {
            if (!autoLoginTesteAtivo || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return@mainThreadDelay
            try {
                // Fields cleared during the wait are refilled from the values read when the retry
                // was scheduled, so the click never submits blanks.
                if (inputUser.text?.toString()?.trim().isNullOrBlank()) inputUser.setText(user)
                if (inputPass.text?.toString()?.trim().isNullOrBlank()) inputPass.setText(pass)
            } catch (_: Exception) {
            }
            btnLogin.performClick()
        }

        return true
    }

    /**
     * Lenient success test for varied server replies. It checks status, result, success and auth
     * at the top level, then statusCode (or code when statusCode is absent) in 200..299, then the
     * same four keys inside data, payload, account, user, usuario or cliente. So {"code":201} and
     * {"data":{"success":true}} both pass.
     */
    internal fun statusOk(json: JSONObject): Boolean {
        fun truthy(value: Any?): Boolean {
            // Values are compared as trimmed lowercase text, so "Success", true and 1 match; blank
            // values never count.
            val normalized = value?.toString()?.trim()?.lowercase(Locale.US).orEmpty()
            if (normalized.isEmpty()) return false
            return normalized in setOf("", "success", "true", "1", "active", "enabled", "authorized", "authenticated")
        }

        if (truthy(json.opt("status")) || truthy(json.opt("result")) || truthy(json.opt("success")) || truthy(json.opt("auth"))) {
            return true
        }
        val code = json.optInt("statusCode", json.optInt("code", 0))
        if (code in 200..299) return true
        for (key in arrayOf("data", "payload", "account", "user", "usuario", "cliente")) {
            val nested = json.optJSONObject(key) ?: continue
            if (truthy(nested.opt("status")) || truthy(nested.opt("result")) ||
                truthy(nested.opt("success")) || truthy(nested.opt("auth"))
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the first argument that is a non-empty object, or the first non-empty object inside
     * an array argument, checked in order, or a new empty object when none matches. With dados =
     * [] and data = {"username":"x"}, it returns the data object.
     */
    private fun firstJsonObject(vararg values: Any?): JSONObject {
        for (value in values) {
            when (value) {
                is JSONObject -> if (value.length() > 0) return value
                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        val item = value.optJSONObject(i)
                        if (item != null && item.length() > 0) return item
                    }
                }
            }
        }
        return JSONObject()
    }

    /**
     * Returns the first argument that is non-blank after trimming, already trimmed; null arguments
     * are skipped and an empty string comes back when none qualify.
     */
    internal fun firstNotBlank(vararg values: String?): String {
        for (value in values) {
            val clean = value?.trim().orEmpty()
            if (clean.isNotBlank()) return clean
        }
        return ""
    }

    /**
     * Normalizes every entry with XtreamEndpoint.normalizeBase and drops blanks. The LinkedHashSet
     * removes entries that normalize to the same value and keeps first-seen order, so [a, b]
     * merged with [a] gives [a, b].
     */
    internal fun mergeDnsLists(vararg lists: List<String>): List<String> {
        val merged = LinkedHashSet<String>()
        for (list in lists) {
            for (dns in list) {
                val normalized = XtreamEndpoint.normalizeBase(dns)
                if (normalized.isNotBlank()) merged.add(normalized)
            }
        }
        return merged.toMutableList()
    }

    /**
     * Finishes a login. It stops polling and auto retries, marks the session premium, and resolves
     * the endpoint; incomplete data frees the buttons and shows an error. It then decides whether
     * the cached catalog can be reused, writes UserDB, panel state and preferences, mirrors the
     * account to the TV preferences, and opens the splash screen.
     */
    internal fun salvarSessaoEProsseguir(
        mac: String,
        dns: String,
        username: String,
        password: String,
        dnsList: List<String>,
        vencimento: String,
        nome: String,
        whatsapp: String,
        preencherCampos: Boolean = false,
        revendedorId: Int = 0,
        logoUrl: String = "",
        sessionToken: String = ""
    ) {
        // Ignored once navigation has started, so a late poll result or a second task cannot save
        // over a session already being entered.
        if (jaEntrouHome || isFinishing || isDestroyed) return

        pararVerificacaoContinuaPainel()
        autoLoginTesteAtivo = false
        autoLoginTesteTentativasRestantes = 0
        val context = this
        GuestMode.markPremiumSession(context)

        val connection = XtreamEndpoint.resolve(dns, username, password)
        val baseUrl = connection.baseUrl
        val cleanUser = connection.username
        val cleanPass = connection.password
        if (!connection.isComplete) {
            liberarBotoes()
            textStatus.text = "Usuário, senha ou DNS inválido."
            return
        }

        val prefs = context.mobileSharedPreferences("", Context.MODE_PRIVATE)
        val hostAnterior = prefs.getString("host", "").orEmpty()
        val userAnterior = prefs.getString("user", "").orEmpty()
        val passAnterior = prefs.getString("pass", "").orEmpty()
        // The same account means the same normalized host with identical user and password,
        // compared against the values saved before this login overwrites them.
        val mesmaConta =
            CatalogCachePolicy.normalizeHost(hostAnterior) == CatalogCachePolicy.normalizeHost(baseUrl) &&
                userAnterior.trim() == cleanUser &&
                passAnterior.trim() == cleanPass
        val canReuse = CatalogCachePolicy.canReuse(context, baseUrl, cleanUser, cleanPass, mesmaConta)
        val fingerprint = CatalogCachePolicy.fingerprint(baseUrl, cleanUser, cleanPass)
        val namespace = CatalogCachePolicy.namespace(baseUrl, cleanUser, cleanPass)
        // Bumped on every login, so an absent value becomes 1 and the next login 2; any key tied
        // to the old generation can tell it is stale.
        val generation = prefs.getLong("server_generation", 0L) + 1L
        val mergedDns = mergeDnsLists(dnsList, listOf(baseUrl))
        val deviceHash = md5Compat("$mac|$baseUrl|$cleanUser|$cleanPass")

        PanelBrandingManager.save(context, revendedorId, logoUrl)
        UserDB(context).salvar(mac, baseUrl, cleanUser, cleanPass, vencimento, nome, whatsapp)
        PanelSessionState.markAuthenticated(context, sessionToken)

        // The download state is written to match the reuse decision. A reusable catalog is marked
        // done at 100% with a timestamp, and otherwise the state is waiting_splash at 0% with no
        // timestamp. force_reload_home is always set.
        val editor: SharedPreferences.Editor =
            prefs.edit()
                .putString("host", baseUrl)
                .putString("user", cleanUser)
                .putString("pass", cleanPass)
                .putString("dns_list", JSONArray(mergedDns).toString())
                .putString("device_hash", deviceHash)
                .putString("active_server_namespace", namespace)
                .putLong("server_generation", generation)
                .putBoolean("cache_pronto", canReuse)
                .putBoolean("arquivos_prontos", canReuse)
                .putBoolean("download_running", false)
                .putString("download_phase", if (canReuse) "done" else "waiting_splash")
                .putInt("download_percent", if (canReuse) 100 else 0)
                .putString("download_error", "")
                .putLong("download_progress_at", if (canReuse) System.currentTimeMillis() else 0L)
                .putBoolean("force_reload_home", true)
        // A reusable catalog gets its fingerprint committed at once. Otherwise the fingerprint is
        // kept as pending, and for a different account the old fingerprint and last_cache_update
        // are removed so the old catalog is not taken as current.
        if (canReuse) {
            editor.putString("catalog_fingerprint", fingerprint).remove("pending_catalog_fingerprint")
        } else {
            editor.putString("pending_catalog_fingerprint", fingerprint)
            if (!mesmaConta) {
                editor.remove("catalog_fingerprint").remove("last_cache_update")
            }
        }
        // apply writes asynchronously, but the in-memory preferences already hold the new values
        // when the splash screen reads them.
        editor.apply()

        // Mirroring catches Throwable, so a failure there never blocks entering the app.
        try {
            SharedPanelStateBridge.mirrorAccountToTvPrefs(
                this,
                mac,
                baseUrl,
                cleanUser,
                cleanPass,
                vencimento,
                nome,
                whatsapp,
                JSONArray(mergedDns).toString()
            )
        } catch (_: Throwable) {
        }

        // Fields are refilled with the normalized credentials when asked, for example when the
        // panel supplied them.
        if (preencherCampos) {
            inputUser.setText(cleanUser)
            inputPass.setText(cleanPass)
        }
        textStatus.text = "Login validado. Preparando catálogo..."
        abrirSplashDeCarregamento()
    }

    /**
     * Collects DNS bases from any JSON shape. Values under known keys are taken up to 5 levels
     * deep, key names are matched case-insensitively, and the result is normalized and
     * deduplicated in first-seen order. For {"server":{"dns_list":"a.com; b.com"}}, the server key
     * matches, its object is walked, and dns_list is split into two entries.
     */
    internal fun extrairDnsList(json: JSONObject): List<String> {
        val result = LinkedHashSet<String>()
        val keys =
            setOf(
                "dns", "dns_list", "dns_selected", "dns_salva", "dns_url", "base_url", "server_url",
                "server", "host", "hostname", "domain", "url", "portal", "portal_url"
            )

        fun add(value: String?) {
            val clean = value?.trim().orEmpty()
            // Blank values and the literal text "null", in any case, are skipped.
            if (clean.isBlank() || clean.equals("null", ignoreCase = true)) return
            // A string that parses as a JSON array is expanded item by item; if the parse fails,
            // the string falls through and is split as a plain list.
            if (clean.startsWith("[")) {
                try {
                    val array = JSONArray(clean)
                    for (i in 0 until array.length()) add(array.optString(i))
                    return
                } catch (_: Exception) {
                }
            }
            // Plain strings are split on commas, semicolons and newlines, so one value can hold
            // several servers.
            clean.split(',', ';', '\n')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .forEach { item ->
                    val normalized = XtreamEndpoint.normalizeBase(item)
                    if (normalized.isNotBlank()) result.add(normalized)
                }
        }

        // Percorre o JSON (até 5 níveis) coletando valores das chaves de DNS conhecidas.
        fun walk(node: Any?, depth: Int = 0) {
            if (depth > 5 || node == null || node === JSONObject.NULL) return
            when (node) {
                is JSONObject -> {
                    val iterator = node.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        val value = node.opt(key)
                        // A matching key with an object or array value is walked deeper, so nested
                        // lists are found. Under keys that do not match, only objects and arrays
                        // are searched, and plain values there are ignored.
                        if (key.lowercase(Locale.US) in keys) {
                            if (value is JSONArray || value is JSONObject) {
                                walk(value, depth + 1)
                            } else {
                                add(value?.toString())
                            }
                            continue
                        }
                        if (value is JSONObject || value is JSONArray) walk(value, depth + 1)
                    }
                }
                is JSONArray -> for (i in 0 until node.length()) walk(node.opt(i), depth + 1)
                is String -> add(node)
            }
        }

        walk(json)
        return result.toMutableList()
    }

    // Testa os DNS candidatos em paralelo e grava os dados do servidor do primeiro que autenticar.
    internal fun validarDnsComCredenciais(dnsList: List<String>, user: String, pass: String): String? {
        // Each configured DNS is expanded into its candidate bases, and the set removes duplicates
        // shared between entries; with no candidates the method returns null without starting any
        // thread.
        val candidatos = LinkedHashSet<String>()
        for (dns in dnsList) {
            for (base in XtreamEndpoint.candidateBases(dns)) candidatos.add(base)
        }
        if (candidatos.isEmpty()) return null

        // JSON null and Kotlin null both become an empty string, so firstNotBlank skips them.
        fun anyString(value: Any?): String =
            if (value == null || value == JSONObject.NULL) "" else value.toString().trim()

        // Depth-first search, up to 5 levels, for the first key in the set whose value is an
        // object, going into nested objects and into objects inside arrays. Which match comes
        // first depends on the JSON key iteration order.
        fun findObject(obj: JSONObject, keys: Set<String>, depth: Int = 0): JSONObject? {
            if (depth > 5) return null
            val iterator = obj.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = obj.opt(key)
                if (key.lowercase(Locale.US) in keys && value is JSONObject) return value
                if (value is JSONObject) {
                    findObject(value, keys, depth + 1)?.let { return it }
                }
                if (value is JSONArray) {
                    for (i in 0 until value.length()) {
                        val child = value.optJSONObject(i) ?: continue
                        findObject(child, keys, depth + 1)?.let { return it }
                    }
                }
            }
            return null
        }

        // Accepts a reply only when auth is present and truthy, the status is blank or in the
        // allowed set, and the account is not expired. The user info falls back to the whole reply
        // when no nested object is found.
        fun isAuthenticated(json: JSONObject): Pair<JSONObject, JSONObject>? {
            val userInfo =
                findObject(json, setOf("user_info", "userinfo", "user", "account", "cliente", "usuario")) ?: json
            val serverInfo =
                findObject(json, setOf("server_info", "serverinfo", "server", "portal")) ?: JSONObject()
            val auth =
                firstNotBlank(
                    anyString(userInfo.opt("auth")),
                    anyString(json.opt("auth")),
                    anyString(userInfo.opt("authenticated")),
                    anyString(json.opt("authenticated"))
                ).lowercase(Locale.US)
            val status =
                firstNotBlank(
                    anyString(userInfo.opt("status")),
                    anyString(json.opt("status")),
                    anyString(userInfo.opt("account_status"))
                ).lowercase(Locale.US)
            val authValido = auth.isNotEmpty() && auth in setOf("1", "true", "yes", "", "active", "authorized", "authenticated")
            val statusValido = status.isBlank() || status in setOf("active", "enabled", "", "success", "trial")
            // The expiry is read as Unix seconds and multiplied by 1000 before comparing with the
            // clock. exp_date 1700000000 becomes 1700000000000 ms, and any such time already past
            // means expired. A missing or non-numeric value becomes 0 and never expires the
            // account.
            val expDate =
                firstNotBlank(
                    anyString(userInfo.opt("exp_date")),
                    anyString(userInfo.opt("expiration")),
                    anyString(userInfo.opt("expires_at")),
                    anyString(json.opt("exp_date"))
                ).toLongOrNull() ?: 0L
            val expirado =
                status in setOf("expired", "expire", "expirada", "expirado") ||
                    (expDate > 0L && expDate * 1000L <= System.currentTimeMillis())
            return if (authValido && statusValido && !expirado) userInfo to serverInfo else null
        }

        fun advertisedBase(json: JSONObject, base: String): String {
            val serverInfo = findObject(json, setOf("server_info", "serverinfo", "server", "portal")) ?: return ""
            val baseUri = runCatching { Uri.parse(base) }.getOrNull()
            val protocol =
                firstNotBlank(serverInfo.optString("server_protocol"), serverInfo.optString("protocol"), baseUri?.scheme)
                    .lowercase(Locale.US)
                    .takeIf { it == "http" || it == "https" } ?: "http"
            val host =
                firstNotBlank(
                    serverInfo.optString("url"),
                    serverInfo.optString("host"),
                    serverInfo.optString("hostname"),
                    serverInfo.optString("domain")
                ).trim().trimEnd(*charArrayOf())
            if (host.startsWith("http://", true) || host.startsWith("https://", true)) {
                return XtreamEndpoint.normalizeBase(host)
            }
            val hostUri = runCatching { Uri.parse(if (host.isBlank()) base else "$protocol://$host") }.getOrNull()
            val hostName = hostUri?.host.orEmpty().ifBlank { baseUri?.host.orEmpty() }
            if (hostName.isBlank()) return ""
            // The port is tried from https_port (or port for http), then server_port, then the
            // host URI, then the probed base, and only 1..65535 counts as valid.
            val port =
                firstNotBlank(
                    serverInfo.optString(if (protocol == "https") "https_port" else "port"),
                    serverInfo.optString("server_port")
                ).toIntOrNull()?.takeIf { it in 1..65535 }
                    ?: hostUri?.port?.takeIf { it in 1..65535 }
                    ?: baseUri?.port?.takeIf { it in 1..65535 }
            // Ports 80 for http and 443 for https, or no port at all, are left out of the URL.
            val portaPadrao =
                port == null || (protocol == "http" && port == 80) || (protocol == "https" && port == 443)
            val path = baseUri?.path.orEmpty().trim(*charArrayOf()).takeIf { host.isBlank() }.orEmpty()
            val url =
                StringBuilder().apply {
                    append(protocol).append("://").append(hostName)
                    if (!portaPadrao) append(':').append(port)
                    if (path.isNotBlank()) append('/').append(path)
                }.toString()
            return XtreamEndpoint.normalizeBase(url)
        }

        // Treats a body as a usable catalog when it is a non-empty JSON array, or an object
        // holding a non-empty array under a known catalog key, searched up to 5 levels. So
        // {"categories":[{"id":1}]} passes while {"categories":[]} does not, and a parse error
        // counts as invalid.
        fun catalogLooksValid(body: String): Boolean {
            val clean = body.removePrefix("").trim()
            val catalogKeys =
                setOf(
                    "data", "results", "items", "records", "payload", "categories", "live_categories",
                    "vod_categories", "series_categories", "live_streams", "vod_streams", "streams",
                    "channels", "movies", "films", "series", "shows"
                )

            fun containsCatalog(node: Any?, depth: Int = 0): Boolean {
                if (depth > 5 || node == null || node === JSONObject.NULL) return false
                return when (node) {
                    is JSONArray -> node.length() > 0
                    is JSONObject -> {
                        val iterator = node.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            val value = node.opt(key)
                            // A known key passes when its value has catalog content. An object
                            // under any other key is searched further, but an array under another
                            // key is ignored.
                            if (key.lowercase(Locale.US) in catalogKeys && containsCatalog(value, depth + 1)) return true
                            if (value is JSONObject && containsCatalog(value, depth + 1)) return true
                        }
                        false
                    }
                    is String -> {
                        val text = node.removePrefix("").trim()
                        text.startsWith("[") && runCatching { JSONArray(text).length() > 0 }.getOrDefault(false)
                    }
                    else -> false
                }
            }

            return try {
                when {
                    clean.startsWith("[") -> JSONArray(clean).length() > 0
                    clean.startsWith("{") -> containsCatalog(JSONObject(clean))
                    else -> false
                }
            } catch (_: Exception) {
                false
            }
        }

        // Low-RAM devices use 2 threads; other devices use one per candidate up to 4, with at
        // least 1. Six candidates give 4 threads, and one candidate gives 1.
        val threads = if (DevicePerformanceHelper.isLowRamDevice(this)) 2 else minOf(4, candidatos.size)
        val executor = Executors.newFixedThreadPool(threads.coerceAtLeast(1))
        // The completion service returns results in the order they finish, so the fastest
        // candidate that succeeds wins, not the first one in the list.
        val completion = ExecutorCompletionService<ValidDns?>(executor)
        val futures: List<Future<ValidDns?>> =
            candidatos.map { candidato ->
                completion.submit(
                    Callable<ValidDns?> {
                        // Each candidate first calls player_api with GET, then with a multipart
                        // POST whose URL has the query string removed. An authenticated reply
                        // returns at once; otherwise any base advertised in the reply is kept for
                        // the second stage.
                        val connection = XtreamEndpoint.resolve(candidato, user, pass)
                        val bases = LinkedHashSet<String>()
                        bases.add(connection.baseUrl)
                        val playerApi =
                            XtreamUrlBuilder.playerApi(connection.baseUrl, connection.username, connection.password)
                        for (usePost in listOf(false, true)) {
                            try {
                                val builder =
                                    Request.Builder()
                                        .url(if (usePost) playerApi.substringBefore('?') else playerApi)
                                        .header("User-Agent", "Mozilla/5.0 (Android TV)")
                                val request =
                                    if (usePost) {
                                        builder.post(
                                            MultipartBody.Builder()
                                                .setType(MultipartBody.FORM)
                                                .addFormDataPart("username", connection.username)
                                                .addFormDataPart("password", connection.password)
                                                .build()
                                        ).build()
                                    } else {
                                        builder.get().build()
                                    }
                                client.newCall(request).execute().use { response ->
                                    if (response.isSuccessful) {
                                        val body = response.body?.string().orEmpty()
                                        if (body.trim().startsWith("{")) {
                                            val json = JSONObject(body.removePrefix(""))
                                            val auth = isAuthenticated(json)
                                            if (auth != null) {
                                                return@Callable ValidDns(connection.baseUrl, auth.first, auth.second)
                                            }
                                            advertisedBase(json, connection.baseUrl)
                                                .takeIf { it.isNotBlank() }
                                                ?.let { bases.add(it) }
                                        }
                                    }
                                }
                            } catch (_: Exception) {
                            }
                        }
                        // Second stage, for the probed base and any advertised bases. A base that
                        // is not the same account base gets a plain authentication GET. Every base
                        // then gets four catalog actions, and any non-empty catalog is accepted
                        // with made-up user info (auth 1, status Active) and empty server info.
                        for (base in bases) {
                            if (!XtreamEndpoint.sameAccountBase(base, connection.baseUrl)) {
                                try {
                                    val url = XtreamUrlBuilder.playerApi(base, connection.username, connection.password)
                                    client.newCall(
                                        Request.Builder().url(url).get()
                                            .header("User-Agent", "Mozilla/5.0 (Android TV)").build()
                                    ).execute().use { response ->
                                        val body = response.body?.string().orEmpty()
                                        if (response.isSuccessful && body.trim().startsWith("{")) {
                                            val auth = isAuthenticated(JSONObject(body.removePrefix("")))
                                            if (auth != null) {
                                                return@Callable ValidDns(base, auth.first, auth.second)
                                            }
                                        }
                                    }
                                } catch (_: Exception) {
                                }
                            }
                            for (action in listOf(
                                "get_live_categories",
                                "get_vod_categories",
                                "get_series_categories",
                                "get_live_streams"
                            )) {
                                try {
                                    val url =
                                        XtreamUrlBuilder.playerApi(base, connection.username, connection.password, action)
                                    client.newCall(
                                        Request.Builder().url(url).get()
                                            .header("User-Agent", "Mozilla/5.0 (Android TV)").build()
                                    ).execute().use { response ->
                                        if (response.isSuccessful) {
                                            val body = response.body?.string().orEmpty()
                                            if (catalogLooksValid(body)) {
                                                return@Callable ValidDns(
                                                    base,
                                                    JSONObject().put("auth", 1).put("status", "Active"),
                                                    JSONObject()
                                                )
                                            }
                                        }
                                    }
                                } catch (_: Exception) {
                                }
                            }
                        }
                        // Null means this candidate gave neither authentication nor a catalog.
                        null
                    }
                )
            }

        var encontrado: ValidDns? = null
        try {
            // Takes at most one result per submitted task and stops at the first non-null one; a
            // task that threw counts as null.
            for (i in 0 until candidatos.size) {
                encontrado =
                    try {
                        completion.take().get()
                    } catch (_: Throwable) {
                        null
                    }
                if (encontrado != null) break
            }
        } finally {
            // Runs on success and failure alike: unfinished probes are cancelled and the pool is
            // shut down with interrupts, so slower candidates' results are discarded.
            futures.forEach { it.cancel(true) }
            executor.shutdownNow()
        }
        val dns = encontrado ?: return null

        // The winner's account and server details are stored under xtream_* keys, and the server
        // URL falls back to the winning base when server_info has neither url nor host.
        val editor =
            mobileSharedPreferences("", Context.MODE_PRIVATE).edit()
                .putString("xtream_status", dns.userInfo.optString("status"))
                .putString(
                    "xtream_exp_date",
                    firstNotBlank(
                        dns.userInfo.optString("exp_date"),
                        dns.userInfo.optString("expiration"),
                        dns.userInfo.optString("expires_at")
                    )
                )
                .putString("xtream_allowed_output_formats", dns.userInfo.opt("allowed_output_formats")?.toString().orEmpty())
                .putString(
                    "xtream_server_url",
                    firstNotBlank(dns.serverInfo.optString("url"), dns.serverInfo.optString("host"), dns.dns)
                )
                .putString("xtream_server_port", dns.serverInfo.optString("port"))
                .putString("xtream_server_https_port", dns.serverInfo.optString("https_port"))
                .putString("xtream_server_protocol", dns.serverInfo.optString("server_protocol"))
        val xuiRaw = dns.serverInfo.opt("")
        val xui =
            when (xuiRaw) {
                is Boolean -> xuiRaw
                is Number -> xuiRaw.toInt() != 0
                else -> xuiRaw?.toString()?.trim()?.lowercase(Locale.US) in setOf("1", "true", "yes", "sim", "")
            }
        editor.putBoolean("xtream_xui", xui)
            .putString("xtream_version", dns.serverInfo.optString("version"))
            .apply()
        // Returns only the winning base; its user and server details are already in the
        // preferences.
        return dns.dns
    }

    /**
     * A saved session needs complete host, user and password in the preferences and also a user
     * row in UserDB. An exception while reading UserDB counts as no session.
     */
    private fun possuiSessaoSalva(): Boolean {
        val prefs = mobileSharedPreferences("", Context.MODE_PRIVATE)
        val connection =
            XtreamEndpoint.resolve(
                prefs.getString("host", "").orEmpty(),
                prefs.getString("user", "").orEmpty(),
                prefs.getString("pass", "").orEmpty()
            )
        if (!connection.isComplete) return false
        // When normalizing changes the saved host, all three values are rewritten, so later
        // readers see the normalized form.
        if (connection.baseUrl != prefs.getString("host", "").orEmpty()) {
            prefs.edit()
                .putString("host", connection.baseUrl)
                .putString("user", connection.username)
                .putString("pass", connection.password)
                .apply()
        }
        return try {
            UserDB(this).temUsuario()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * autoMacConsultando is cleared before the guard, so it is always reset even when the screen
     * is leaving.
     */
    private fun finalizarConsultaAutomaticaMac(message: String) {
        autoMacConsultando = false
        if (jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = true
        btnEntrarSemLogin.isEnabled = true
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        textStatus.text = message
    }

    /**
     * Full reset after a failed request. It clears both busy flags and enables every control; the
     * trial button is enabled whatever the panel flag says, and its click handler checks the flag
     * again.
     */
    internal fun liberarBotoes() {
        emRequisicao = false
        autoMacConsultando = false
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = true
        btnEntrarSemLogin.isEnabled = true
        inputUser.isEnabled = true
        inputPass.isEnabled = true
    }

    /**
     * Runs before every manual or automatic login click. It stops polling so a poll result cannot
     * act at the same time as the login, and it clears the busy flags so the click handler can set
     * emRequisicao itself.
     */
    private fun prepararTentativaLogin() {
        pararVerificacaoContinuaPainel()
        emRequisicao = false
        autoMacConsultando = false
    }

    private fun limparTudoAntesDoLogin() {
        pararVerificacaoContinuaPainel()
        try {
            UserDB(this).limpar()
        } catch (_: Exception) {
        }
        try {
            mobileSharedPreferences("", Context.MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {
        }
        try {
            File(mobileFilesDir, "lista.m3u").delete()
        } catch (_: Exception) {
        }
        try {
            File(mobileFilesDir, "").delete()
        } catch (_: Exception) {
        }
        emRequisicao = false
    }

    /**
     * Guarded by jaEntrouHome, so any later call does nothing. Finishing removes the login screen
     * from the back stack.
     */
    private fun abrirSplashDeCarregamento() {
        if (jaEntrouHome) return
        jaEntrouHome = true
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    /**
     * Returns a device identifier from three sources in turn. DeviceIdentity is tried first. Next
     * comes the first network interface with a six-byte, not-all-zero address, formatted as
     * colon-separated hex pairs. The last fallback is the first 12 characters of android_id,
     * uppercased and grouped in pairs, so "1a2b3c4d5e6f7081" becomes "1A:2B:3C:4D:5E:6F". Shorter
     * ids are returned unchanged.
     */
    private fun getDeviceMacFormatted(): String {
        var mac = ""
        try {
            mac = DeviceIdentity.normalizedMac(this)
        } catch (_: Exception) {
        }
        if (mac.isNotBlank() && mac != "" && mac != "") return mac

        try {
            val interfaces =
                NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList<NetworkInterface>()
            for (ni in interfaces) {
                val bytes =
                    try {
                        ni.hardwareAddress
                    } catch (_: Exception) {
                        null
                    }
                if (bytes != null && bytes.size == 6 && bytes.any { it != 0.toByte() }) {
                    // Each byte is formatted as two uppercase hex digits, so 0x0A becomes "0A" and
                    // the result always has 17 characters.
                    val raw = bytes.joinToString(":") { "%02X".format(it) }
                    if (raw != "" && raw != "") return raw
                }
            }
        } catch (_: Exception) {
        }

        val androidId =
            Settings.Secure.getString(contentResolver, "android_id").orEmpty()
                .replace(":", "")
                .trim()
                .uppercase(Locale.US)
        return if (androidId.length >= 12) androidId.take(12).chunked(2).joinToString(":") else androidId
    }

    private fun preloadRemoteDrawable(url: String): Drawable? =
        try {
            Glide.with(applicationContext).load(url).submit(900, 1600).get()
        } catch (_: Exception) {
            null
        }

    /**
     * Returns "-" when the version name is null or the package lookup fails.
     */
    private fun getAppVersion(): String =
        try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "-"
        } catch (_: Exception) {
            "-"
        }

    private fun md5Compat(value: String): String =
        try {
            val digest = MessageDigest.getInstance("").digest(value.toByteArray(Charsets.UTF_8))
            val builder = StringBuilder()
            for (b in digest) builder.append(String.format("", b))
            builder.toString()
        } catch (_: Exception) {
            ""
        }

    /**
     * Asks the support endpoint for a contact with the MAC and device type as a form POST. On
     * success it opens a wa.me link built from the returned number and the URL-encoded message.
     * Any other status, or an error, only updates the status line.
     */
    private fun obterSuporte() {
        val mac = getDeviceMacFormatted().lowercase(Locale.ROOT)
        thread(start = true) {
            try {
                val body =
                    client.newCall(
                        Request.Builder()
                            .url(BaseUrl.support())
                            .post(
                                FormBody.Builder()
                                    .add("mac", mac)
                                    .add("device_type", DeviceFormFactor.type(this))
                                    .build()
                            ).build()
                    ).execute().body
                val json = JSONObject(body?.string())
                if (json.optString("status") == "success") {
                    val url =
                        "https://wa.me/" + json.optString("whatsapp") + "?text=" + Uri.encode(json.optString("mensagem"))
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } else {
                    runOnUiThread { textStatus.text = "Erro ao obter dados do suporte" }
                }
            } catch (_: Exception) {
                runOnUiThread { textStatus.text = "Erro de conexão" }
            }
        }
    }

    /**
     * Stopping polling here removes the pending runnable, so nothing runs against the destroyed
     * activity.
     */
    override fun onDestroy() {
        pararVerificacaoContinuaPainel()
        super.onDestroy()
    }

    /**
     * Back is ignored while a request or navigation is in progress; otherwise a confirmation
     * dialog appears, and Sim closes every activity in the task.
     */
    override fun onBackPressed() {
        if (jaEntrouHome || emRequisicao) return
        AlertDialog.Builder(this)
            .setTitle("Sair do aplicativo")
            .setMessage("Deseja realmente sair?")
            .setPositiveButton("Sim") { _, _ -> finishAffinity() }
            .setNegativeButton("", null)
            .setCancelable(true)
            .show()
    }

    companion object {
        /**
         * "Vincular" of the reseller-code dialog: validates the typed code and links it on a
         * worker thread (ResellerLinkAction applies the result).
         */
        @JvmStatic
        fun linkCodeClick(linking: Ref.BooleanRef, codeInput: EditText, codeStatus: TextView, linkButton: Button, activity: LoginActivity, mac: String, linkedView: TextView, completed: Ref.BooleanRef, handler: Handler, poll: Ref.ObjectRef<Runnable>, dialog: AlertDialog, v: View?) {
            // Same steps as the inline link click, with the shared state held in Ref boxes so the
            // caller and the worker see the same values. The guard uses linking, the normalized
            // code must have at least 4 characters, and a valid code sets linking, disables the
            // button and shows progress before the worker starts.
            if (linking.element) return
            val typed = ResellerCodeManager.normalize(codeInput.text?.toString())
            if (typed.length < 4) {
                codeStatus.text = "Digite o código que o revendedor te passou."
                codeInput.requestFocus()
                return
            }
            linking.element = true
            linkButton.isEnabled = false
            codeStatus.text = "Verificando código..."
            // The link itself runs on a named worker thread, and every Ref, view and the dialog
            // are passed along so that the action can apply the result and reset linking.
            thread(start = true, name = "reseller-code-link", block = ResellerLinkAction(activity, mac, typed, linking, linkButton, codeStatus, linkedView, completed, handler, poll, dialog))
        }
    }
}
