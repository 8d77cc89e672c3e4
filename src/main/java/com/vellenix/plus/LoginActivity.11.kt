package com.vellenix.plus

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.IOException
import java.util.Locale
import kotlin.math.min

/**
 * Login screen. A watchdog restores the form if the loading overlay stays up for 5s without being
 * rearmed or hidden.
 */
class LoginActivity : LocalizedActivity() {

    // ===== HANDLER =====
 
    private val loginRecoveryHandler = Handler(Looper.getMainLooper())
    // ===== UI LOGIN AREA =====
    private lateinit var btnLogin: Button
    private lateinit var rootContent: View
    private lateinit var mainCardsRow: View
    internal lateinit var textStatus: TextView
    private lateinit var txtSuporteLogin: TextView

    // ===== UI COMPONENTS =====
    
    private lateinit var txtVersao: TextView
    private lateinit var loadingOverlay: View
    private lateinit var loadingText: TextView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingPercent: TextView
    private lateinit var loadingGif: ImageView

    private var loginRecoveryStartedAt = 0L
    private var loginLastProgressAt = 0L
    /**
     * -1 means no progress seen since the last reset.
     */
    private var loginLastObservedProgress = -1

// Login recovery: evita travar eternamente na tela de CARREGANDO se algum download/progresso morrer sem callback.
    private val loginRecoveryRunnable = object : Runnable {
        override fun run() {
            // Runs 5s after the last arm unless a reset comes first. The current loading text
            // becomes the status, or "Tela recuperada" if it is blank.
            if (!isFinishing && !isDestroyed) {
                recoverLoginUi(
                    loadingText.text?.toString()?.ifBlank { "Tela recuperada" } ?: "Tela recuperada"
                )
            }
        }
    }

    @Volatile private var monitorandoDownload = false
    @Volatile private var autoLoginDisparado = false
    @Volatile internal var currentLoginAttemptId = 0L
    private var macAtual: String = ""
    @Volatile private var testEnabledFromPanel = false
    @Volatile private var autoMacTestEnabledFromPanel = false
    @Volatile private var autoTrialDisparado = false
    @Volatile private var autoTrialTentativaFinalizada = false
    @Volatile private var autoTrialFalhouNestaSessao = false

    private fun mostrarLoading(msg: String) {
        runOnUiThread {
            try {
                rootContent.visibility = View.VISIBLE
                mainCardsRow.visibility = View.VISIBLE
                try { txtVersao.visibility = View.VISIBLE } catch (_: Exception) {}
                loadingOverlay.visibility = View.VISIBLE
                loadingOverlay.bringToFront()

                loadingText.text = if (msg.isBlank()) "Preparando catálogo..." else msg
                loadingProgress.max = 100
                // A negative progress is raised to 0, and the label is clamped to 0..100.
                if (loadingProgress.progress < 0) loadingProgress.progress = 0
                loadingPercent.text = "${loadingProgress.progress.coerceIn(0, 100)}%"

                // inicia watchdog da recuperação do login (evita ficar travado na tela de carregando)
                armLoginRecoveryWatchdog()

                // fallback: se o gif não carregou, usa o logo
                if (loadingGif.drawable == null) {
                    try {
                        PanelBrandingManager.loadLogo(this, loadingGif)
                    } catch (_: Exception) {
                        loadingGif.setImageResource(R.drawable.logo)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    private fun esconderLoading() {
        runOnUiThread {
            try {
                loadingOverlay.visibility = View.GONE
                rootContent.visibility = View.VISIBLE
                mainCardsRow.visibility = View.VISIBLE
                try { txtVersao.visibility = View.VISIBLE } catch (_: Exception) {}
                // tela já visível: desarma watchdog
                resetLoginRecoveryWatchdog()
            } catch (_: Exception) {}
        }
    }

    private fun armLoginRecoveryWatchdog() {
        val now = SystemClock.elapsedRealtime()

        // Start times are set on the first arm and kept until reset, so later arming never moves
        // them forward.
        if (loginRecoveryStartedAt <= 0L) {
            loginRecoveryStartedAt = now
        }

        if (loginLastProgressAt <= 0L) {
            loginLastProgressAt = now
        }

        // Removing first keeps at most one check pending, and each call pushes the 5s deadline
        // back.
        loginRecoveryHandler.removeCallbacks(loginRecoveryRunnable)

        // Verifica novamente em 5s.
        loginRecoveryHandler.postDelayed(loginRecoveryRunnable, 5000)
    }

    private fun noteLoginProgress(progressoAtual: Int) {
        // The timestamp moves only when the value changes, but the countdown below restarts on
        // every call, even for a repeated value.
        if (progressoAtual != loginLastObservedProgress) {
            loginLastObservedProgress = progressoAtual
            loginLastProgressAt = SystemClock.elapsedRealtime()
        }

        armLoginRecoveryWatchdog()
    }

    private fun resetLoginRecoveryWatchdog() {
        loginRecoveryHandler.removeCallbacks(loginRecoveryRunnable)
        loginRecoveryStartedAt = 0L
        loginLastProgressAt = 0L
        // -1 makes the first reported value, including 0, count as a change.
        loginLastObservedProgress = -1
    }

    private fun recoverLoginUi(message: String) {
        if (isFinishing || isDestroyed) return

        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }
        loginLoadingTicker = null
        // Every attempt flag returns to idle, and the attempt id goes back to 0, so the screen
        // accepts a new login.
        monitorandoDownload = false
        jaEntrouHome = false
        emRequisicao = false
        autoLoginDisparado = false
        currentLoginAttemptId = 0L
        resetLoginRecoveryWatchdog()
        esconderLoading()
        setAuthUiReady()
        textStatus.text = message
        safeReapplyPalette()
        aplicarLoginResponsivo(rootContent, mainCardsRow, findViewById(R.id.logo))
        forceLoginFotoLayout()
        iniciarPollingConfiguracaoLogin()

        // após reerguer a tela, consulta o MAC e devolve o foco ao login
        rootContent.postDelayed({
            // Checked again after 250ms because a new request or entry into home may have started
            // in between.
            if (!isFinishing && !isDestroyed && !emRequisicao && !jaEntrouHome) {
                consultarMacNoPainel(false)
                btnLogin.post { focusLogin() }
            }
        }, 250L)
    }

    private fun refreshLoginUiAfterResume() {
        // Lateinit views throw if read before they are set, so a resume before setup does nothing.
        if (!::rootContent.isInitialized || this.isFinishing || this.isDestroyed) return

        try {
            aplicarLoginResponsivo(rootContent, mainCardsRow, findViewById(R.id.logo))
            ajustarLoginParaTelaPequena()
            aplicarLayoutQrDoPainel()
            forceLoginFotoLayout()
            manterMacSempreVisivel()
            safeReapplyPalette()
        } catch (_: Exception) {}

        // A visible overlay with work still running keeps its watchdog. With nothing running it is
        // stale and gets hidden.
        if (loadingOverlay.visibility == View.VISIBLE) {
            if (emRequisicao || jaEntrouHome) {
                armLoginRecoveryWatchdog()
            } else {
                esconderLoading()
            }
        } else {
            // Login controls are re-enabled only when no request is running and home was not
            // entered.
            if (!emRequisicao && !jaEntrouHome) {
                setAuthUiReady()
            }
        }
    }

    private val loginLoadingHandler = Handler(Looper.getMainLooper())
    private var loginLoadingTicker: Runnable? = null
    @Volatile private var jaEntrouHome = false
    @Volatile private var emRequisicao = false

    private fun abrirModalSuporteQr() {
        if (isFinishing || isDestroyed) return

        val ctx = this
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(
                AppAccentManager.dp(ctx, 24), AppAccentManager.dp(ctx, 22),
                AppAccentManager.dp(ctx, 24), AppAccentManager.dp(ctx, 22)
            )
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = AppAccentManager.dp(ctx, 26).toFloat()
                setColor(Color.parseColor("#F2121212"))
                setStroke(AppAccentManager.dp(ctx, 2), Color.WHITE)
            }
        }

        val title = TextView(ctx).apply {
            text = "SUPORTE"
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            setTypeface(Typeface.DEFAULT_BOLD)
        }

        val texto = TextView(ctx).apply {
            text = "Escaneia para falar com seu revendedor"
            setTextColor(Color.parseColor("#E6FFFFFF"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, AppAccentManager.dp(ctx, 10), 0, AppAccentManager.dp(ctx, 14))
        }

        val qr = SafeImageView(ctx).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
        }

        val btnFecharQr = Button(ctx).apply {
            text = "FECHAR"
            isFocusable = true
            isFocusableInTouchMode = true
        }

        box.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        box.addView(texto, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        box.addView(qr, LinearLayout.LayoutParams(AppAccentManager.dp(ctx, 210), AppAccentManager.dp(ctx, 210)))
        box.addView(btnFecharQr, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppAccentManager.dp(ctx, 46)).apply {
            topMargin = AppAccentManager.dp(ctx, 16)
        })

        val dialog = AlertDialog.Builder(ctx)
            .setView(box)
            .setCancelable(true)
            .create()

        // The transparent window lets only the box's rounded background show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The QR loads once the dialog is shown. If it throws, the hint text is replaced and the
        // dialog stays open.
        dialog.setOnShowListener {
            try {
                StartupImageCache.loadQr(qr)
            } catch (_: Exception) {
                texto.text = "Não foi possível carregar o QR Code agora. Verifique sua conexão e tente novamente."
            }
            styleButton(btnFecharQr)
            btnFecharQr.requestFocus()
        }

        btnFecharQr.setOnClickListener {
            dialog.dismiss()
            // Focus returns to the support link so remote or keyboard navigation continues from
            // there.
            txtSuporteLogin.requestFocus()
        }

        dialog.show()

        // Sized after show(). The width is the screen minus 48dp, capped at 420dp. At density 2 on
        // a 720px screen that is min(720-96, 840) = 624px; on a 1920px screen it is 840px.
        val width = min(resources.displayMetrics.widthPixels - AppAccentManager.dp(ctx, 48), AppAccentManager.dp(ctx, 420))
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun abrirModalTesteGratis() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_teste_gratis, null)
        val inputNome = dialogView.findViewById<EditText>(R.id.inputNomeTeste)
        val inputWhatsapp = dialogView.findViewById<EditText>(R.id.inputWhatsappTeste)
        val inputCodigoRevendedor = dialogView.findViewById<EditText>(R.id.inputCodigoRevendedorTeste)
        val btnCancelar = dialogView.findViewById<Button>(R.id.btnCancelarTesteDialog)
        val btnConfirmar = dialogView.findViewById<Button>(R.id.btnConfirmarTesteDialog)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        // Same rule with a 32dp margin and a 440dp cap.
        val width = min(resources.displayMetrics.widthPixels - dpLogin(32), dpLogin(440))
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        styleDialogInput(inputNome)
        styleDialogInput(inputWhatsapp)
        styleDialogInput(inputCodigoRevendedor)
        try {
            // Prefills the saved reseller code. If that fails, the field is left empty.
            inputCodigoRevendedor.setText(ResellerCodeManager.savedCode(this))
        } catch (_: Exception) {
        }
        try { dialogView.setBackgroundResource(R.drawable.bg_dialog_teste) } catch (_: Exception) {}
        styleButton(btnCancelar)
        styleButton(btnConfirmar)

        btnCancelar.setOnClickListener {
            dialog.dismiss()
            btnLogin.post { focusLogin() }
        }

        btnConfirmar.setOnClickListener {
            val nome = inputNome.text?.toString()?.trim().orEmpty()
            val whatsapp = inputWhatsapp.text?.toString()?.trim().orEmpty()
            val whatsappLimpo = sanitizarWhatsapp(whatsapp)
            
            // Errors go to textStatus behind the dialog, and the dialog stays open for correction.
            if (nome.isBlank()) {
                textStatus.text = "Informe seu nome"
                inputNome.requestFocus()
                return@setOnClickListener
            }
            
            // Checked after sanitizing, so input that sanitizes to empty is rejected.
            if (whatsappLimpo.isBlank()) {
                textStatus.text = "Informe seu WhatsApp"
                inputWhatsapp.requestFocus()
                return@setOnClickListener
            }
            
            val codigoRevendedor = ResellerCodeManager.normalize(inputCodigoRevendedor.text?.toString())
            // An empty code is allowed. A code of 1 to 3 characters after normalizing is rejected.
            if (codigoRevendedor.isNotBlank() && codigoRevendedor.length < 4) {
                textStatus.text = "Código do revendedor incompleto"
                inputCodigoRevendedor.requestFocus()
                return@setOnClickListener
            }
            
            // The dialog is dismissed before the trial request starts.
            dialog.dismiss()
            gerarTesteGratis(nome, whatsappLimpo, codigoRevendedor = codigoRevendedor)
        }
    }

    @Throws(IOException::class)
    private fun gerarTesteAutomaticoPorMac() {
        // Applies only to MAC login.
        if (currentLoginType() != "mac") return
        if (testEnabledFromPanel && autoMacTestEnabledFromPanel) {
            // Each flag limits the automatic trial to one attempt per session.
            if (jaEntrouHome || autoTrialDisparado || autoTrialTentativaFinalizada || autoTrialFalhouNestaSessao) return

            // Both flags are set before the call, so a re-entry returns early even if generation
            // is still running.
            autoTrialDisparado = true
            autoTrialTentativaFinalizada = true
            textStatus.text = "Ativando teste automaticamente..."
            gerarTesteGratis(nomeAutomaticoTeste(), whatsappAutomaticoTeste(), true)
            return
        }

        // Without both panel flags this falls back to MAC login, posted so it runs after the
        // current message.
        textStatus.text = "Aguardando liberação"
        rootContent.post { executarLoginMac() }
    }

    // Gera o nome do teste automático a partir do fim do MAC
    private fun nomeAutomaticoTeste(): String {
        // "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", the suffix is "EEFF", and the name is
        // "Cliente MAC EEFF". A blank MAC gives "Cliente MAC TV".
        val macFormatado = macAtual.replace(":", "").uppercase(Locale.US)
        val sufixo = macFormatado.takeLast(4)
        return "Cliente MAC ${if (sufixo.isBlank()) "TV" else sufixo}"
    }

}
