package com.vellenix.plus

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    internal lateinit var textStatus: TextView
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioNormal: RadioButton
    private lateinit var radioMac: RadioButton
    private lateinit var radioCode: RadioButton
    private lateinit var btnTestarGratis: Button
    private lateinit var btnLogin: Button
    private lateinit var imgQrFooter: ImageView
    private lateinit var txtMacStatus: TextView
    private var activeLoginModeFromPanel: String? = null
    @Volatile private var macRegisteredOnPanel: Boolean = false
    @Volatile private var macHasCredentialsOnPanel: Boolean = false
    @Volatile private var testButtonEnabledFromPanel: Boolean = false
    @Volatile private var testEnabledFromPanel: Boolean = false
    @Volatile private var qrcodeEnabledFromPanel: Boolean = false
    @Volatile private var autoMacTestEnabledFromPanel: Boolean = false
    @Volatile private var lastAppliedConfigUiSignature: String? = null
    @Volatile private var lastAppliedBrandingSignature: String? = null
    @Volatile private var lastAppliedQrSignature: String? = null
    @Volatile private var lastAppliedBrandingOwner: Int = 0
    @Volatile private var emRequisicao: Boolean = false
    @Volatile private var autoTrialDisparado: Boolean = false
    @Volatile private var jaEntrouHome: Boolean = false
    @Volatile private var configPollingBusy: Boolean = false
    @Volatile private var suppressPanelAutoLoginForExpiredSession: Boolean = false
    @Volatile private var trialActivationCountdownActive: Boolean = false


    // Fetches the panel login configuration on a background thread and applies the
    // login mode, test button, QR code and logo it returns.
    private fun consultarConfiguracaoLogin(silent: Boolean = false, fromPolling: Boolean = false) {
        if (fromPolling) {
            // Polling is skipped while an earlier poll is still running, after Home was entered,
            // during another request, or while the activity is closing. A manual fetch never
            // checks the busy flag.
            if (configPollingBusy || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return
            configPollingBusy = true
        }
        thread(name = if (fromPolling) "login-config-poll" else "login-config", priority = 5) {
            try {
                val req = Request.Builder()
                    .url(getLoginConfigUrl())
                    .get()
                    .build()

                getConfigClient().newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // A failed status, an empty body, invalid JSON or a status other than "ok" is
                    // dropped silently. No UI change is made and the error path is not reached.
                    if (!resp.isSuccessful || body.isBlank()) return@thread
                    val json = try {
                        JSONObject(body)
                    } catch (_: Exception) {
                        return@thread
                    }
                    if (json.optString("status") != "ok") return@thread

                    val serverMode = json.optString("active_login_mode", "normal")
                    val serverMacRegistered = json.optBoolean("mac_registered", false)
                    val serverMacHasCredentials = json.optBoolean("mac_has_credentials", false)
                    var serverTestButtonEnabled = json.optInt("test_button_enabled", 1) == 1
                    // When test_enabled is missing, it takes the button's value. With
                    // test_button_enabled=1 and test_enabled=0, the button ends up disabled.
                    val serverTestEnabled = json.optInt("test_enabled", if (serverTestButtonEnabled) 1 else 0) == 1
                    if (!serverTestEnabled) serverTestButtonEnabled = false
                    val serverQrcodeEnabled = json.optInt("qrcode_app_enabled", 1) == 1
                    val serverOwnerId = extrairRevendedorIdPainel(json)
                    val serverQrPayload = json.optString("qrcode_payload", "").trim()
                    val serverQrImageUrl = json.optString("qrcode_image_url", "").trim()
                    // The version falls back from feature_updated_at to updated_at, then to 0.
                    val qrVersion = json.optLong("feature_updated_at", json.optLong("updated_at", 0L))
                    // The owner id is part of the signature, so switching reseller reapplies the
                    // QR even when the payload and URL are unchanged.
                    val qrSignature = "$serverOwnerId|$serverQrcodeEnabled|$qrVersion|$serverQrPayload|$serverQrImageUrl"
                    // The logo is looked up in "branding" first, then "user", then the root
                    // object.
                    val serverBrandingSources = listOf(
                        json.optJSONObject("branding"),
                        json.optJSONObject("user"),
                        json
                    )
                    val serverLogoUrl = optStringFrom(serverBrandingSources, arrayOf("logo_url", "revenda_logo_url")).trim()
                    // Negative versions are clamped to 0.
                    val serverLogoVersion = json.optLong("logo_version", json.optLong("logo_updated_at", 0L)).coerceAtLeast(0L)
                    val serverBrandingSignature = "$serverOwnerId|$serverLogoVersion|$serverLogoUrl"
                    val serverAutoMacTestEnabled = json.optInt("auto_mac_enabled", 0) == 1
                    // An explicit can_auto_trial wins. Otherwise auto_mac_enabled counts only in
                    // "mac" mode.
                    val nextAutoMacTestEnabled = if (json.has("can_auto_trial")) {
                        json.optBoolean("can_auto_trial", false)
                    } else {
                        serverAutoMacTestEnabled && serverMode == "mac"
                    }

                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread

                        activeLoginModeFromPanel = serverMode
                        macRegisteredOnPanel = serverMacRegistered
                        macHasCredentialsOnPanel = serverMacHasCredentials
                        testButtonEnabledFromPanel = serverTestButtonEnabled
                        testEnabledFromPanel = serverTestEnabled
                        try {
                            getSharedPreferences("panel_test", MODE_PRIVATE)
                                .edit()
                                .putBoolean("enabled", serverTestButtonEnabled && serverTestEnabled)
                                .apply()
                        } catch (_: Exception) {
                        }
                        qrcodeEnabledFromPanel = serverQrcodeEnabled
                        try {
                            val editor = getSharedPreferences("panel_qrcode", MODE_PRIVATE)
                                .edit()
                                .putBoolean("enabled_$serverOwnerId", serverQrcodeEnabled)
                            // Owner 0 also writes the unscoped "enabled" key, alongside
                            // "enabled_0".
                            if (serverOwnerId == 0) editor.putBoolean("enabled", serverQrcodeEnabled)
                            editor.apply()
                        } catch (_: Exception) {
                        }
                        autoMacTestEnabledFromPanel = nextAutoMacTestEnabled
                        try {
                            val globalRenewEnabled = json.optInt("renew_button_enabled", 1) == 1
                            RenewFeatureGate.setEnabled(this@LoginActivity, globalRenewEnabled, serverOwnerId)
                        } catch (_: Exception) {
                        }
                        // The automatic trial starts at most once per activity instance and never
                        // during the activation countdown. It returns before the rest of the
                        // config is applied in this round.
                        if (serverMode == "mac" && nextAutoMacTestEnabled && !serverMacHasCredentials && !autoTrialDisparado && !trialActivationCountdownActive) {
                            autoTrialDisparado = true
                            abrirBridgeTesteAutomaticoMac()
                            return@runOnUiThread
                        }
                        txtMacStatus.text = ""

                        val uiSignature = listOf(
                            serverMode,
                            serverMacRegistered,
                            serverMacHasCredentials,
                            serverTestButtonEnabled,
                            serverTestEnabled,
                            serverQrcodeEnabled,
                            nextAutoMacTestEnabled,
                            serverOwnerId
                        ).joinToString("|")
                        // Mode selection and visibility run only when a relevant field changes, so
                        // repeated polls with the same config leave the UI alone.
                        if (uiSignature != lastAppliedConfigUiSignature) {
                            lastAppliedConfigUiSignature = uiSignature
                            selectMode(serverMode)
                            aplicarRestricaoModoPainel(serverMode)
                            aplicarVisibilidadePorModo()
                        }

                        if (serverBrandingSignature != lastAppliedBrandingSignature) {
                            // The signature is stored before the update, so a false or failing
                            // update is not retried until the URL, version or owner changes.
                            lastAppliedBrandingSignature = serverBrandingSignature
                            lastAppliedBrandingOwner = serverOwnerId
                            val logoApplied = try {
                                PanelBrandingManager.updateRemoteBranding(
                                    applicationContext,
                                    serverOwnerId,
                                    serverLogoUrl,
                                    serverLogoVersion,
                                    json.optString("branding_revision")
                                )
                            } catch (_: Exception) {
                                false
                            }
                            if (logoApplied) {
                                try {
                                    val logoView = findViewById<ImageView?>(R.id.logo)
                                    if (logoView != null) {
                                        ajustarLogoResponsiva(logoView)
                                        PanelBrandingManager.loadLogo(this@LoginActivity, logoView, true)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                        }
                        if (qrSignature != lastAppliedQrSignature) {
                            lastAppliedQrSignature = qrSignature
                            try {
                                // A blank image URL is passed as null.
                                StartupImageCache.loadQr(imgQrFooter, serverQrImageUrl.ifBlank { null })
                            } catch (_: Exception) {
                            }
                        }

                        if (serverMacHasCredentials) {
                            val credsForExpirationCheck = montarCredenciaisPainel(json)
                            val panelAccountActuallyExpired = MacPanelSync.isExpirationExpired(credsForExpirationCheck.optString("vencimento"))
                            // While the expired-session flag is set and the panel still reports
                            // expiry, auto-login is held back and only the message is shown. The
                            // flag is cleared once the credentials are no longer expired.
                            if (suppressPanelAutoLoginForExpiredSession && panelAccountActuallyExpired) {
                                val expiredMessage = "Conta vencida. Aguarde a renovação no painel."
                                if (textStatus.text.toString() != expiredMessage) {
                                    textStatus.text = expiredMessage
                                }
                                return@runOnUiThread
                            }

                            suppressPanelAutoLoginForExpiredSession = false
                            if (tentarEntrarComCredenciaisDoPainel(json, if (fromPolling) "config_poll" else "config")) return@runOnUiThread
                            // If panel credentials exist but did not log in, a poll falls back to
                            // a direct MAC lookup, unless a request is already running.
                            if (fromPolling && !emRequisicao) {
                                // Sem login pelas credenciais do painel: consulta o MAC diretamente.
                                consultarMacNoPainel(false)
                                return@runOnUiThread
                            }
                        }

                        // Automatic MAC login is tried only on a direct fetch, never from polling.
                        if (!fromPolling && !suppressPanelAutoLoginForExpiredSession) tentarLoginAutomaticoPorMac()
                    }
                }
            } catch (e: Exception) {
                Log.w("LoginActivity", "Falha na configuração do painel: ${e.javaClass.simpleName}: ${e.message}")
                // Only exceptions thrown outside the response checks reach here, such as network
                // failures. A silent call just logs them.
                if (silent) return@thread
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    txtMacStatus.text = ""
                    aplicarVisibilidadePorModo()
                }
            } finally {
                // Runs on every exit, including early return@thread paths, so one failed poll
                // never blocks later polls.
                if (fromPolling) configPollingBusy = false
            }
        }
    }

    private fun aplicarRestricaoModoPainel(mode: String) {
        // Any unknown mode is treated as "normal". The radio group is hidden and disabled, so only
        // the panel decides the mode.
        val allowedMode = when (mode) {
            "mac", "activation_code" -> mode
            else -> "normal"
        }
        activeLoginModeFromPanel = allowedMode
        radioGroup.visibility = View.GONE
        radioNormal.isEnabled = false
        radioMac.isEnabled = false
        radioCode.isEnabled = false
    }

    /**
     * The default reads emRequisicao at call time, so the button stays disabled while a request is
     * running.
     */
    private fun aplicarVisibilidadeBotaoTeste(loading: Boolean = emRequisicao) {
        // This may be called before the views are bound.
        if (!::btnTestarGratis.isInitialized) return
        val button = btnTestarGratis
        val visible = testButtonEnabledFromPanel && testEnabledFromPanel
        button.visibility = if (visible) View.VISIBLE else View.GONE
        button.isEnabled = visible && !loading
        button.isFocusable = visible
        button.isFocusableInTouchMode = visible
        button.alpha = if (visible) 1f else 0f
        if (::btnLogin.isInitialized) {
            // D-pad right from the login button moves to the test button only when it is visible.
            // Otherwise focus stays on the login button.
            btnLogin.nextFocusRightId = if (visible) R.id.btnTestarGratis else R.id.btnLogin
        }
    }

}
