package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    lateinit var textStatus: TextView

    @Volatile
    private var emRequisicao = false

    @Volatile
    private var jaEntrouHome = false

    @Volatile
    var currentLoginAttemptId: Long = 0L

    @Volatile
    private var panelLookupBusy = false

    @Volatile
    private var autoLoginDisparado = false

    @Volatile
    private var initialPanelLookupStarted = false

    private lateinit var rootContent: View

    private val configPollingHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var configPollingActive = false

    @Volatile
    private var configPollingBusy = false

    private var configPollingTick = 0

    private val configPollingIntervalMs = 15000L
    private val configPollingRunnable = object : Runnable {
        override fun run() {
            // Reposts itself every 15 s only while polling is active, Home has not been entered
            // and the activity is alive. Once any of these fails, the chain ends and is not
            // rescheduled.
            if (configPollingActive && !jaEntrouHome && !isFinishing && !isDestroyed) {
                configPollingHandler.postDelayed(this, configPollingIntervalMs)
            }
        }
    }

    private lateinit var leftPanel: View
    private lateinit var rightPanel: View
    private lateinit var mainCardsRow: View
    private lateinit var imgQrFooter: ImageView
    private lateinit var txtMacFooter2: TextView
    private var macAtual: String? = null
    @Volatile private var qrcodeEnabledFromPanel = false

    private fun aplicarLayoutQrDoPainel() {
        try {
            val row = mainCardsRow as? android.widget.LinearLayout

            val params = rightPanel.layoutParams as? android.widget.LinearLayout.LayoutParams

            val loginLeftEnabled = shouldShowLoginLeftPanel()
            leftPanel.visibility = if (loginLeftEnabled) View.VISIBLE else View.GONE

            // The QR is shown only when the left panel is also visible.
            val qrAtivo = loginLeftEnabled && qrcodeEnabledFromPanel
            try { findViewById<View>(R.id.qrSupportBox)?.visibility = if (qrAtivo) View.VISIBLE else View.GONE } catch (_: Exception) {}
            txtMacFooter2.visibility = if (qrAtivo) View.VISIBLE else View.GONE
            imgQrFooter.visibility = if (qrAtivo) View.VISIBLE else View.GONE
            if (!qrAtivo) {
                try { imgQrFooter.setImageDrawable(null) } catch (_: Exception) {}
            }

            if (qrAtivo) {
                // Nunca deixa o bloco ficar vazio enquanto o suporte está ativo.
                try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                try {
                    StartupImageCache.loadQr(imgQrFooter)
                    imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                } catch (_: Exception) {
                    try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                }
            }

            rightPanel.visibility = View.VISIBLE

            if (params != null) {
                val screenW = resources.displayMetrics.widthPixels
                val phoneLoginUi = isLoginPhoneUi()
                val maxPanelW = if (phoneLoginUi) AppAccentManager.dp(this, 420) else AppAccentManager.dp(this, 500)
                val minPanelW = if (phoneLoginUi) AppAccentManager.dp(this, 300) else AppAccentManager.dp(this, 430)
                val marginTotal = if (phoneLoginUi) AppAccentManager.dp(this, 36) else AppAccentManager.dp(this, 110)
                // Available width never drops below the minimum. On a 320 dp phone screen,
                // 320−36=284 is raised to 300, so the width is min(420, 300)=300.
                val availableW = (screenW - marginTotal).coerceAtLeast(minPanelW)
                // Wide landscape ignores the computed width and uses a fixed 440 dp.
                params.width = if (isLoginWideLandscapeUi()) dpLogin(440) else minOf(maxPanelW, availableW)
                // Weight 0 makes the LinearLayout honour the explicit width.
                params.weight = 0f
                params.marginStart = if (isLoginWideLandscapeUi()) dpLogin(40) else 0
                params.marginEnd = 0
                rightPanel.layoutParams = params
            }

            row?.gravity = Gravity.CENTER_VERTICAL
            mainCardsRow.requestLayout()
            forceLoginFotoLayout()
        } catch (_: Exception) {
        }
    }

    private fun iniciarSincronizacaoAutoritativaInicial() {
        if (initialPanelLookupStarted || jaEntrouHome || isFinishing || isDestroyed) return

        // Set before posting, so repeated calls schedule at most one initial lookup.
        initialPanelLookupStarted = true

        rootContent.postDelayed({
            // State is checked again after the 180 ms delay, since Home or a request may have
            // started meanwhile.
            if (jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return@postDelayed

            consultarMacNoPainel(iniciadoPeloUsuario = false)
        }, 180)
    }

    private fun normalizarLookupDoPainel(result: com.vellenix.plus.MacPanelSync.LookupResult): JSONObject {
        // The raw payload is copied as the base. If parsing fails, it starts empty. The puts below
        // overwrite any matching keys.
        val json = try {
            val raw = result.raw
            if (raw != null) JSONObject(raw.toString()) else JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }

        val completeServers = result.servers.filter { it.isComplete }
        val complete = completeServers.isNotEmpty() || com.vellenix.plus.XtreamEndpoint.resolve(
            result.dns,
            result.username,
            result.password
        ).isComplete

        // A blank status is inferred: "ok" when complete, "waiting" when pending, and ""
        // otherwise.
        val statusNormalizado = result.status.ifBlank {
            if (complete) "ok" else if (result.macPending) "waiting" else ""
        }

        json.put("status", statusNormalizado)
        json.put("mac_registered", result.macRegistered || statusNormalizado == "ok")
        json.put("mac_pending", result.macPending)
        json.put("mac_has_credentials", result.macHasCredentials || complete)
        json.put("access_ready", complete)
        json.put("force_login", result.forceLogin)
        json.put("logout", result.logout)
        json.put("reason", result.reason)
        json.put("message", result.message)
        json.put("dns", result.dns)
        json.put("username", result.username)
        json.put("password", result.password)
        json.put("vencimento", result.vencimento)
        json.put("nome_cliente", result.nome)
        json.put("whatsapp", result.whatsapp)
        json.put("revendedor_id", result.revendedorId)
        json.put("blocked", result.blocked)
        json.put("block_reason", result.blockReason)
        json.put("block_message", result.blockMessage)
        json.put("dns_list", org.json.JSONArray(result.dnsList))

        // With no servers, both keys are omitted. The array holds only complete servers, but the
        // count uses the full list. For example, 3 servers with 1 complete and serverCount 0 give
        // a 1-entry array and server_count 3.
        if (result.servers.isNotEmpty()) {
            val serversArray = org.json.JSONArray()
            completeServers.forEach { server ->
                serversArray.put(JSONObject().apply {
                    put("key", server.key)
                    put("name", server.name)
                    put("dns", server.dns)
                    put("username", server.username)
                    put("password", server.password)
                    put("primary", server.primary)
                    put("updated_at", server.updatedAt)
                })
            }
            json.put("servers", serversArray)
            json.put("server_count", result.serverCount.coerceAtLeast(result.servers.size))
        }

        return json
    }

    private fun tentarLoginAutomaticoPorMac() {
        if (currentLoginType() != "mac") return
        if (jaEntrouHome || emRequisicao || autoLoginDisparado) return

        // This is one-shot per activity instance, so a later call never retries the automatic
        // login.
        autoLoginDisparado = true

        rootContent.post {
            consultarMacNoPainel(iniciadoPeloUsuario = false)
        }
    }

    private fun iniciarPollingConfiguracaoLogin() {
        // Calling it again while active is a no-op, so the tick count is not reset midway.
        if (configPollingActive) return
        configPollingActive = true
        configPollingTick = 0
        // Removes any pending run first, so only one copy of the runnable is ever queued.
        configPollingHandler.removeCallbacks(configPollingRunnable)
        configPollingHandler.postDelayed(configPollingRunnable, configPollingIntervalMs)
    }

    private fun cancelarPollingConfiguracaoLogin() {
        configPollingActive = false
        configPollingBusy = false
        configPollingTick = 0
        configPollingHandler.removeCallbacks(configPollingRunnable)
    }

    private fun consultarMacNoPainel(iniciadoPeloUsuario: Boolean) {
        // Only one lookup runs at a time. A user-initiated lookup is also refused while another
        // request is in flight, but a background lookup is not.
        if (jaEntrouHome || panelLookupBusy || (emRequisicao && iniciadoPeloUsuario)) return

        panelLookupBusy = true
        val requestedAt = SystemClock.elapsedRealtime()
        // Each lookup gets a fresh, monotonic id. The same value is passed to the result and error
        // handlers as requestedAt.
        currentLoginAttemptId = requestedAt

        // Ao consultar novamente, zera um polling antigo antes de aplicar a nova resposta.
        cancelarPollingLiberacaoMac()

        if (iniciadoPeloUsuario) {
            setAuthUiLoading(true, "Entrando...")
        } else {
            textStatus.text = "Consultando acesso em segundo plano..."
            aplicarVisibilidadePorModo()
        }

        thread(start = true, name = "login-mac-lookup", priority = 5) {
            val erroPadrao = "Não foi possível consultar o MAC agora"
            try {
                val syncResult = MacPanelSync.lookupSync(applicationContext, macAtual)

                // A panel sync result takes precedence. Only a null result falls back to the HTTP
                // lookup.
                if (syncResult != null) {
                    val data = normalizarLookupDoPainel(syncResult)
                    processarRespostaMacLookup(data, requestedAt, veioDoPolling = false)
                    return@thread
                }

                getClient().newCall(Request.Builder().url(getMacLookupUrl()).get().build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        finalizarTentativaComErro(erroPadrao, requestedAt)
                        return@thread
                    }

                    val bodyText = response.body?.string()?.trim()
                    // An empty or malformed body becomes an empty JSONObject and is still
                    // processed as a response, not as an error.
                    val data = try {
                        JSONObject(bodyText.orEmpty())
                    } catch (_: Exception) {
                        JSONObject()
                    }

                    processarRespostaMacLookup(data, requestedAt, veioDoPolling = false)
                }
            } catch (e: Exception) {
                val msg = if (isConnectionError(e)) "Erro de conexão. Verifique sua internet" else erroPadrao
                finalizarTentativaComErro(msg, requestedAt)
            } finally {
                // Runs on every exit, including the early return@thread paths, so the busy flag
                // never stays stuck.
                panelLookupBusy = false
            }
        }
    }

}
