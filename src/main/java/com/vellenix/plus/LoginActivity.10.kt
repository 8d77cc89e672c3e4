package com.vellenix.plus

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

class LoginActivity : LocalizedActivity() {

    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var txtMacStatus: TextView

    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button

    private lateinit var textStatus: TextView

    private var loginPaletteApplied = false
    private var rootContent: View? = null
    private lateinit var leftPanel: View
    private lateinit var rightPanel: View
    private var paletteRefreshPosted = false

    private val loginLoadingHandler = Handler(Looper.getMainLooper())

    private var loginLoadingTicker: Runnable? = null

    @Volatile private var emRequisicao = false

    @Volatile private var autoLoginDisparado = false

    @Volatile private var autoTrialDisparado = false

    @Volatile private var jaEntrouHome = false

    @Volatile private var currentLoginAttemptId = 0L

    // Runnable de verificação do diálogo do revendedor; falha se ainda não foi atribuído.
    private fun pollRunnable(poll: Ref.ObjectRef<Runnable?>): Runnable =
        poll.element ?: throw UninitializedPropertyAccessException("lateinit property poll has not been initialized")

    // Reagenda a verificação automática enquanto houver código e o diálogo estiver aberto.
    private fun scheduleResellerPoll(
        finalizado: Ref.BooleanRef,
        codigo: Ref.ObjectRef<String>,
        dialog: AlertDialog,
        handler: Handler,
        poll: Ref.ObjectRef<Runnable?>,
        intervalMs: Long
    ) {
        // Rescheduling stops for good once the flow is finalized, the code is blank, the dialog is
        // closed or the activity is going away.
        if (!finalizado.element && codigo.element.isNotBlank() && dialog.isShowing && !isFinishing && !isDestroyed) {
            handler.postDelayed(pollRunnable(poll), intervalMs)
        }
    }

    private fun onResellerConfirmClick(
        enviando: Ref.BooleanRef,
        inputCodigo: EditText,
        texto: TextView,
        btnConfirmar: Button,
        vincularCodigo: (String) -> Unit
    ) {
        // Blocks double submission. This method never clears enviando or re-enables the button.
        if (enviando.element) return
        // The reseller code needs at least 4 characters after normalizing, while the activation
        // code must be exactly 4.
        val codigo = ResellerCodeManager.normalize(inputCodigo.text?.toString())
        if (codigo.length < 4) {
            texto.text = "Digite o código que o revendedor te passou."
            inputCodigo.requestFocus()
            return
        }
        enviando.element = true
        btnConfirmar.isEnabled = false
        texto.text = "Verificando código..."
        // vincularCodigo runs on a worker thread, so any view changes inside it must be posted to
        // the main thread.
        thread(name = "reseller-code-link") {
            vincularCodigo(codigo)
        }
    }

    private fun onResellerCancelClick(
        finalizado: Ref.BooleanRef,
        handler: Handler,
        poll: Ref.ObjectRef<Runnable?>,
        codigo: Ref.ObjectRef<String>,
        dialog: AlertDialog,
        cancelarPareamento: (String) -> Unit
    ) {
        // finalizado is set before the callback is removed, so a poll already running sees it and
        // does not reschedule itself. A second cancel skips straight to dismiss.
        if (!finalizado.element) {
            finalizado.element = true
            handler.removeCallbacks(pollRunnable(poll))
            // The code is copied before the thread starts, so later changes to codigo.element do
            // not affect which pairing is cancelled.
            val codigoAtual = codigo.element
            if (codigoAtual.isNotBlank()) {
                thread(name = "pairing-cancel") {
                    cancelarPareamento(codigoAtual)
                }
            }
        }
        dialog.dismiss()
        btnLogin.post { focusLogin() }
    }

    private fun onResellerDialogDismiss(handler: Handler, poll: Ref.ObjectRef<Runnable?>) {
        handler.removeCallbacks(pollRunnable(poll))
    }

    private fun executarLoginPorCodigo() {
        val codigo = inputActivationCode.text?.toString()?.trim().orEmpty()

        if (codigo.length != 4) {
            textStatus.text = "Digite o código de 4 dígitos"
            inputActivationCode.requestFocus()
            return
        }

        // The code goes in the fourth position, and every other credential is null.
        executarLogin("activation_code", null, null, codigo, null, null, null, null, null)
    }

    private fun atualizarTelaLoginAposLogout() {
        // Any exception is swallowed, so the screen may be left only partly reset.
        try {
            jaEntrouHome = false
            emRequisicao = false
            autoLoginDisparado = false
            autoTrialDisparado = false
            currentLoginAttemptId = 0L

            inputUser.setText("")
            inputPass.setText("")
            inputActivationCode.setText("")
            inputUser.error = null
            inputPass.error = null
            esconderLoading()
            setAuthUiReady()
            safeReapplyPalette()
            refreshPaletteSoon()
            btnLogin.post { focusLogin() }
        } catch (_: Exception) {
        }
    }

    /**
     * Many calls collapse into one post. If rootContent is null, nothing is posted and the flag
     * stays false.
     */
    private fun refreshPaletteSoon() {
        if (paletteRefreshPosted) return
        val root = rootContent ?: return
        paletteRefreshPosted = true
        root.post {
            // The flag is cleared before reapplying, so a call made during the refresh can
            // schedule another one.
            paletteRefreshPosted = false
            safeReapplyPalette()
        }
    }

    private fun safeReapplyPalette() {
        // Failures are ignored, and loginPaletteApplied then stays false, so onResume tries again.
        if (isFinishing) return
        try {
            applyLoginPalette()
        } catch (_: Exception) {
        }
    }

    private fun setAuthUiReady() {
        emRequisicao = false
        // The controls are enabled before the palette is applied because styleButton reads
        // isEnabled to pick the alpha.
        btnLogin.isEnabled = true
        aplicarVisibilidadeBotaoTeste(false)
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        inputActivationCode.isEnabled = true
        // This call is not guarded, so a styling exception reaches the caller.
        applyLoginPalette()
    }

    private fun applyLoginPalette() {
        stylePanel(leftPanel)
        stylePanel(rightPanel)
        styleInput(inputUser)
        styleInput(inputPass)
        styleInput(inputActivationCode)
        styleButton(btnLogin)
        styleButton(btnTestarGratis)
        textStatus.setTextColor(Color.parseColor("#FFE5E8"))
        txtMacStatus.setTextColor(Color.parseColor("#E6FFFFFF"))
        // Set only after every view has been styled.
        loginPaletteApplied = true
    }

    private fun stylePanel(panel: View?) {
        panel ?: return
        // Os painéis da tela de login ficam sem fundo próprio.
        if (panel.id == R.id.leftPanel || panel.id == R.id.rightPanel) {
            panel.background = null
            panel.alpha = 1f
            return
        }
        panel.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppAccentManager.dp(this@LoginActivity, 30).toFloat()
            setColor(Color.parseColor("#22110612"))
            setStroke(0, Color.TRANSPARENT)
        }
        panel.alpha = 1f
    }

    private fun styleInput(input: EditText?) {
        input ?: return
        val inputDp = AppAccentManager.dp(this, 13)
        // The framed background goes on the parent. If the parent is not a View, only the input's
        // own background is cleared.
        val container = input.parent as? View
        val accentInput = AppAccentManager.getAccentColor(this)
        val focusInput = AppAccentManager.getFocusColor(this)

        fun applyInputStyle(hasFocus: Boolean) {
            container?.background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.parseColor("#30110514"),
                    Color.parseColor("#1E0B0711")
                )
            ).apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = inputDp.toFloat()
                setStroke(
                    AppAccentManager.dp(this@LoginActivity, if (hasFocus) 2 else 1),
                    if (hasFocus) focusInput else accentInput
                )
            }
        }

        input.background = null
        input.setTextColor(Color.WHITE)
        input.setHintTextColor(Color.parseColor("#D9AEB4"))
        input.alpha = 1f
        applyInputStyle(input.hasFocus())
        // Colors are captured now, so an accent change needs another styleInput call. This
        // listener replaces any earlier one.
        input.setOnFocusChangeListener { _, hasFocus -> applyInputStyle(hasFocus) }
    }

    private fun styleDialogInput(input: EditText?) {
        input ?: return
        val accentInput = AppAccentManager.getAccentColor(this)
        val focusInput = AppAccentManager.getFocusColor(this)
        fun applyDialogInputStyle(hasFocus: Boolean) {
            input.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpLogin(12).toFloat()
                setColor(Color.parseColor(if (hasFocus) "#FF181818" else "#FF101010"))
                setStroke(dpLogin(if (hasFocus) 2 else 1), if (hasFocus) focusInput else accentInput)
            }
        }

        input.setTextColor(Color.WHITE)
        input.setHintTextColor(Color.parseColor("#CC9DA4"))
        applyDialogInputStyle(input.hasFocus())
        input.setOnFocusChangeListener { _, hasFocus -> applyDialogInputStyle(hasFocus) }
    }

    private fun styleButton(button: Button?) {
        button ?: return
        val btnDp = AppAccentManager.dp(this, 13)
        val accentBtn = AppAccentManager.getAccentColor(this)
        val focusBtn = AppAccentManager.getFocusColor(this)

        fun applyButtonStyle(hasFocus: Boolean) {
            button.background = if (button.id == R.id.btnLogin) {
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = btnDp.toFloat()
                    setColor(accentBtn)
                    setStroke(AppAccentManager.dp(this@LoginActivity, if (hasFocus) 2 else 1), if (hasFocus) focusBtn else accentBtn)
                }
            } else {
                GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(
                        Color.parseColor("#16101010"),
                        Color.parseColor("#120A0A0A")
                    )
                ).apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = btnDp.toFloat()
                    setStroke(AppAccentManager.dp(this@LoginActivity, if (hasFocus) 2 else 1), if (hasFocus) focusBtn else accentBtn)
                }
            }
            button.setTextColor(Color.WHITE)
            // Disabled buttons show at 60% opacity, based on isEnabled at the time of the last
            // focus change.
            button.alpha = if (button.isEnabled) 1f else 0.6f
            button.isClickable = true
            button.scaleX = 1f
            button.scaleY = 1f
        }

        applyButtonStyle(button.hasFocus())
        button.setOnFocusChangeListener { _, hasFocus -> applyButtonStyle(hasFocus) }
    }

    override fun onResume() {
        super.onResume()
        manterTelaCheiaCelular()

        if (!loginPaletteApplied) {
            refreshPaletteSoon()
        }

        // Config polling runs only while the home screen has not been entered. onPause cancels it
        // again.
        if (::btnLogin.isInitialized && !jaEntrouHome) {
            iniciarPollingConfiguracaoLogin()
        }
        refreshLoginUiAfterResume()
        if (!emRequisicao) {
            // Só devolve o foco ao login quando nenhuma view está focada.
            if (currentFocus == null) {
                btnLogin.post { focusLogin() }
            }
        }
    }

    override fun onPause() {
        cancelarPollingConfiguracaoLogin()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) manterTelaCheiaCelular()
    }

    override fun onDestroy() {
        cancelarSincronizacaoLoginTeste()
        cancelarPollingLiberacaoMac()
        cancelarPollingConfiguracaoLogin()
        // Removes the pending ticker so it cannot run against a destroyed activity.
        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }
        loginLoadingTicker = null
        resetLoginRecoveryWatchdog()
        super.onDestroy()
    }
}
