package com.vellenix.plus

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.concurrent.thread

class LoginActivity : LocalizedActivity() {

    private var activeLoginModeFromPanel: String? = null
    private lateinit var rootContent: View
    lateinit var textStatus: TextView
    private var macAtual: String = ""
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var txtMac: TextView
    private lateinit var txtSuporteLogin: TextView
    @Volatile private var autoTrialDisparado = false
    @Volatile private var trialAutoLoginRetriesRemaining = 0
    @Volatile private var jaEntrouHome = false
    @Volatile private var emRequisicao = false
    private lateinit var radioGroup: android.widget.RadioGroup
    private lateinit var radioNormal: android.widget.RadioButton

    private fun mostrarAvisoLauncherSeNecessario() {
        // The comparison with true treats a null intent as false.
        val launcherLoginRequired = intent?.getBooleanExtra("launcher_login_required", false) == true
        if (!launcherLoginRequired) return

        // A missing or whitespace-only message falls back to the default text.
        val message = intent?.getStringExtra("login_message")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Faça login no app para abrir filmes, séries e canais pela launcher."

        try {
            textStatus.text = message
            textStatus.setTextColor(Color.WHITE)
        } catch (_: Exception) {
        }

        // Each step swallows its own failure, so the toast still shows if the status update
        // throws.
        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns true only when the background prepare thread was started. Without the auto_login
     * flag, or with a blank DNS, user or pass, it returns false. The trial path also returns
     * false, even though it queues a login.
     */
    private fun tentarAutoLoginPorIntent(): Boolean {
        if (intent == null || !intent.getBooleanExtra("auto_login", false)) return false

        val isTrialWaitCompleted = intent.getBooleanExtra("trial_wait_completed", false)

        val dns = XtreamEndpoint.normalizeBase(intent.getStringExtra("prefill_dns"))
        val user = intent.getStringExtra("prefill_user")?.trim().orEmpty()
        val pass = intent.getStringExtra("prefill_pass")?.trim().orEmpty()

        if (dns.isNullOrBlank() || user.isBlank() || pass.isBlank()) return false

        // Entries are normalized before blanks and duplicates are dropped. If the extra is missing
        // or nothing survives, the list falls back to the single prefill DNS.
        val dnsList = intent.getStringArrayListExtra("prefill_dns_list")
            ?.map { XtreamEndpoint.normalizeBase(it) }
            ?.filter { !it.isNullOrBlank() }
            ?.distinct()
            ?.takeIf { it.isNotEmpty() }
            ?: listOf(dns)

        val nome = intent.getStringExtra("prefill_nome")?.trim().orEmpty()
        val whatsapp = intent.getStringExtra("prefill_whatsapp")?.trim().orEmpty()
        val vencimento = intent.getStringExtra("prefill_vencimento")?.trim().orEmpty()
        // Uses the reseller id, then the owner id, then 0. Negative values are clamped to 0.
        val revendedorId = intent.getIntExtra(
            "prefill_revendedor_id",
            intent.getIntExtra("prefill_owner_id", 0)
        ).coerceAtLeast(0)

        // The trial path sets three retries and marks a request as in flight. The actual login is
        // deferred to a posted task.
        if (isTrialWaitCompleted) {
            autoTrialDisparado = true
            trialAutoLoginRetriesRemaining = 3
            selectMode("normal")
            inputUser.setText(user)
            inputPass.setText(pass)
            textStatus.text = "Acesso ativado. Entrando automaticamente..."
            emRequisicao = true

            rootContent.post {
                // The activity may have finished or already reached home before the posted task
                // runs.
                if (isFinishing || isDestroyed || jaEntrouHome) return@post
                emRequisicao = false
                executarLogin("normal", user, pass, null, dnsList, dns, nome, whatsapp, vencimento, revendedorId)
            }
            return false
        }

        // This flag is not cleared anywhere in this method. It stays set while the prepare thread
        // and the session hand-off run.
        emRequisicao = true

        // Auto-login de troca de servidor:
        // mostra o aviso antes de limpar o catálogo anterior em segundo plano.
        val isServerSwitchRelogin = intent?.getBooleanExtra("server_switch_relogin", false) == true
        if (isServerSwitchRelogin) {
            try {
                // The guard is extended on the main thread before the background clear begins.
                MultiServerManager.extendServerSwitchGuard(applicationContext)
                textStatus.text = "Servidor alterado. Preparando uma nova indexação..."
                mostrarLoading("Limpando catálogo anterior...")
            } catch (_: Exception) {
            }
        }

        // Order matters here. The server catalog is cleared first, then the general reset, and
        // only then is the session saved on the UI thread.
        thread(name = "login-auto-prepare", priority = Thread.NORM_PRIORITY) {
            if (isServerSwitchRelogin) {
                try {
                    MultiServerManager.clearForServerRelogin(applicationContext)
                } catch (_: Exception) {
                }
            }

            limparTudoAntesDoLogin(resetRuntimeState = false)

            runOnUiThread {
                // State is checked again because the thread may outlive the activity.
                if (isFinishing || isDestroyed || jaEntrouHome) return@runOnUiThread

                salvarSessaoEEntrar(
                    macAtual,
                    user,
                    pass,
                    dns,
                    dnsList,
                    nome,
                    whatsapp,
                    vencimento,
                    revendedorId
                )
            }
        }

        return true
    }

    private fun configurarSeletorModoLogin() {
        radioGroup.visibility = View.GONE
        radioGroup.setOnCheckedChangeListener { _, _ ->
            atualizarModoLoginUi()
        }
        activeLoginModeFromPanel = "normal"
        radioNormal.isChecked = true
        atualizarModoLoginUi()
    }

    private fun currentLoginType(): String {
        // A null or unknown mode always maps to "normal".
        val mode = activeLoginModeFromPanel ?: "normal"
        return when (mode) {
            "mac" -> "mac"
            "activation_code" -> "activation_code"
            else -> "normal"
        }
    }

    private fun manterMacSempreVisivel() {
        // Locale.US keeps uppercasing independent of the device language. A blank macAtual falls
        // back to the device MAC.
        val mac = macAtual.uppercase(Locale.US).ifBlank { getDeviceMacFormatted().uppercase(Locale.US) }
        txtMac.text = "MAC: $mac"
        txtMac.visibility = View.VISIBLE
        txtMac.setTextColor(Color.parseColor("#9FC2FF"))
        txtMac.gravity = Gravity.CENTER
        txtMac.textSize = if (isLoginPhoneUi()) 12f else 16f
        txtMac.setPadding(0, 0, 0, 0)
    }

    private fun configurarSuporteLogin() {
        try {
            txtSuporteLogin.text = "Quer suporte?"
            txtSuporteLogin.textSize = if (isLoginPhoneUi()) 12f else 13f
            txtSuporteLogin.setTextColor(Color.WHITE)
            txtSuporteLogin.gravity = Gravity.CENTER
            txtSuporteLogin.isFocusable = true
            // Focus in touch mode lets remote-control navigation land on this view.
            txtSuporteLogin.isFocusableInTouchMode = true
            txtSuporteLogin.isClickable = true
            txtSuporteLogin.letterSpacing = 0.06f
            txtSuporteLogin.setPadding(dpLogin(12), dpLogin(7), dpLogin(12), dpLogin(7))
            txtSuporteLogin.background = suporteBackground(false)

            txtSuporteLogin.setOnFocusChangeListener { view, hasFocus ->
                view.background = suporteBackground(hasFocus)
            }

            txtSuporteLogin.setOnClickListener {
                abrirModalSuporteQr()
            }

            // D-pad center and Enter are handled on key-up, and the event is consumed, so the
            // modal opens once per press.
            txtSuporteLogin.setOnKeyListener { _, keyCode, event ->
                if (event.action == android.view.KeyEvent.ACTION_UP &&
                    (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                    keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER)
                ) {
                    abrirModalSuporteQr()
                    true
                } else {
                    false
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun suporteBackground(focused: Boolean): android.graphics.drawable.GradientDrawable {
        val accent = AppAccentManager.getAccentColor(this)
        val focusColor = AppAccentManager.getFocusColor(this)

        return android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = dpLogin(18).toFloat()
            // The focused fill is the accent color at alpha 34 of 255, about 13%. The unfocused
            // fill is white at alpha 0x10, which is 16.
            setColor(
                if (focused) Color.argb(34, Color.red(accent), Color.green(accent), Color.blue(accent))
                else Color.parseColor("#10FFFFFF")
            )
            setStroke(
                dpLogin(if (focused) 2 else 1),
                if (focused) focusColor else Color.parseColor("#55FFFFFF")
            )
        }

    }

}
