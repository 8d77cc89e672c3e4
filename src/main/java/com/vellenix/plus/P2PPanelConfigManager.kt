/*
 * P2P entregue pelo painel: o painel manda o endereço e a chave do Node (p2p_node_url /
 * p2p_node_key, gravados por AppConfig.applyP2pPanelConfig em panel_p2p_config_v2) e o aparelho
 * só liga o P2P localmente (prefs "player": p2p_enabled / playback_mode, lidas pelo
 * SharedPlayerManager) quando esse Node está configurado. Sem Node, o player segue no IPTV normal.
 */
package com.vellenix.plus

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Keeps this device's P2P switch in step with the Node address and key that the panel delivers. A
 * local toggle in the "player" prefs counts only while both AppConfig.p2pNodeUrl and p2pNodeKey
 * are non-blank. ensureFresh pulls the panel's general_config route on a background thread, at
 * most once per 15-minute window unless forced. It hands the payload to
 * AppConfig.applyP2pPanelConfig and switches the toggle off when the Node is missing.
 * setLocallyEnabled writes the toggle and restarts playback. Both paths leave a readable status in
 * panel_p2p_config_v2, which lastDiagnostic returns. Concurrent ensureFresh calls share one fetch
 * through the fetching flag and the pending list, both guarded by the same lock.
 */
object P2PPanelConfigManager {
    /**
     * This prefs file is shared with the playback side. Every write in this object sets
     * p2p_enabled and playback_mode together, true with "p2p" or false with "iptv".
     */
    private const val PLAYER_PREFS = "player"
    private const val KEY_P2P_ENABLED = "p2p_enabled"
    private const val KEY_PLAYBACK_MODE = "playback_mode"

    private const val STATE_PREFS = "panel_p2p_config_v2"
    private const val KEY_LAST_FETCH = "last_fetch_at"
    private const val KEY_DIAGNOSTIC = "last_diagnostic"

    // Mesmo intervalo da configuração geral do painel (15 min).
    private const val FETCH_TTL_MS = 15L * 60L * 1000L

    /**
     * This flag is true while a fetch thread runs. The compareAndSet inside the pending lock lets
     * exactly one caller start a thread, while later callers only queue their callbacks.
     */
    private val fetching = AtomicBoolean(false)
    /**
     * These callbacks wait for the running fetch. The worker's finally block drains and clears
     * them, and each one is posted once with the final panelReady value.
     */
    private val pending = mutableListOf<(Boolean) -> Unit>()
    /**
     * Callbacks from both ensureFresh paths are posted through this handler, so callers receive
     * them on the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * This client has its own timeouts of 8 s to connect and 12 s per read, and it only serves the
     * general_config request.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /** O Node do painel está completo (endereço e chave). */
    private fun panelReady(context: Context): Boolean =
        AppConfig.p2pNodeUrl(context).isNotBlank() && AppConfig.p2pNodeKey(context).isNotBlank()

    /**
     * The effective state is the stored flag AND a complete Node. A flag left true after the panel
     * dropped the Node therefore reads as false here.
     */
    fun isLocallyEnabled(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_P2P_ENABLED, false) && panelReady(context)
    }

    /**
     * Liga ou desliga o P2P neste aparelho. Ligar só é aceito com o Node do painel configurado;
     * desligar sempre vale. Devolve se o pedido foi aplicado.
     */
    fun setLocallyEnabled(context: Context, enabled: Boolean): Boolean {
        val app = context.applicationContext
        // Disabling is always accepted, while enabling needs the panel Node. For example,
        // enabled=true with a blank key gives accepted=false and on=false. The prefs then get
        // false/"iptv", the diagnostic says the Node is missing, and the method returns false.
        val accepted = !enabled || panelReady(app)
        val on = enabled && accepted
        // commit() writes synchronously on the calling thread before the playback restart below
        // runs.
        app.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_P2P_ENABLED, on)
            .putString(KEY_PLAYBACK_MODE, if (on) "p2p" else "iptv")
            .commit()
        saveDiagnostic(
            app,
            when {
                on -> "P2P ativo via ${panelEngineLabel(app)}"
                enabled -> "P2P indisponível: o painel não enviou o servidor Node (URL e chave)."
                else -> "P2P desativado: IPTV normal"
            }
        )
        // Errors from the restart are swallowed, so the returned value reflects only the prefs
        // decision.
        runCatching { SharedPlayerManager.restartP2PPlayback() }
        return accepted
    }

    fun nodeBaseUrl(context: Context): String = AppConfig.p2pNodeUrl(context)

    fun engineLabel(context: Context): String = "Node P2P (HLS + WebRTC)"

    fun panelEngineLabel(context: Context): String {
        // A URL that fails to parse or has no host yields "", and the label falls back to
        // engineLabel alone, without a host suffix.
        val host = runCatching { android.net.Uri.parse(nodeBaseUrl(context)).host.orEmpty() }.getOrDefault("")
        return if (host.isBlank()) engineLabel(context) else "${engineLabel(context)} - $host"
    }

    /**
     * A saved diagnostic takes priority. When none is saved yet, a message is derived from the
     * current panel state.
     */
    fun lastDiagnostic(context: Context): String {
        val saved = context.applicationContext.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DIAGNOSTIC, "").orEmpty()
        return saved.ifBlank {
            if (panelReady(context)) "Servidor P2P configurado pelo painel"
            else "P2P ainda não configurado no painel"
        }
    }

    /**
     * apply() persists asynchronously. This is called from both the caller's thread and the fetch
     * thread.
     */
    private fun saveDiagnostic(context: Context, text: String) {
        context.applicationContext.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_DIAGNOSTIC, text).apply()
    }

    /**
     * Busca a configuração P2P no painel (rota general_config) quando forçado ou vencido o
     * intervalo. A rede roda numa thread; o callback recebe na main se o Node está pronto.
     */
    fun ensureFresh(context: Context, force: Boolean, callback: ((Boolean) -> Unit)? = null) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_FETCH, 0L)
        // last == 0 means a fetch never succeeded, so the first call always goes to the network.
        // For example, with force=false and a success 10 minutes ago, 10 < 15 and no fetch
        // happens. The callback then just gets the stored panelReady.
        if (!force && last > 0L && System.currentTimeMillis() - last < FETCH_TTL_MS) {
            // The callback is still delivered asynchronously on main, so callers see the same
            // timing as after a real fetch.
            callback?.let { cb -> mainHandler.post { cb(panelReady(app)) } }
            return
        }
        // Adding the callback and testing the flag under the lock that the finally block uses to
        // drain means no callback is lost. A call made before the drain rides on the running
        // fetch, and a call made after it starts a new one.
        synchronized(pending) {
            if (callback != null) pending.add(callback)
            if (!fetching.compareAndSet(false, true)) return
        }
        Thread {
            try {
                // Init failures are ignored here. A blank PANEL_BASE or route below turns them
                // into the "unavailable" diagnostic.
                runCatching { VxEndpointRuntime.init(app) }
                // The MAC defaults to "" when it cannot be read. The request is still built with
                // that empty value.
                val mac = runCatching { com.vellenix.plus.mobile.DeviceIdentity.normalizedMac(app) }.getOrDefault("")
                val url = VxEndpointRuntime.appRoute("general_config", mapOf("mac" to mac))
                if (VxEndpointRuntime.PANEL_BASE.isBlank() || url.isBlank()) {
                    saveDiagnostic(app, "Painel indisponível: configuração P2P não sincronizada")
                } else {
                    val request = Request.Builder().url(url)
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-cache, no-store")
                        .build()
                    http.newCall(request).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        // A non-2xx status, or a body with no '{', only records the HTTP code.
                        // last_fetch_at is not updated, so the next call tries again.
                        if (!response.isSuccessful || !body.contains('{')) {
                            saveDiagnostic(app, "Painel respondeu HTTP ${response.code} ao sincronizar o P2P")
                            return@use
                        }
                        // Parsing starts at the first '{' and skips any text before it. Invalid
                        // JSON throws and ends up in the catch below.
                        val json = JSONObject(body.substring(body.indexOf('{')))
                        // The P2P settings are taken from a "p2p" object, else from "data", else
                        // from the root object itself.
                        val payload = json.optJSONObject("p2p") ?: json.optJSONObject("data") ?: json
                        AppConfig.applyP2pPanelConfig(app, payload)
                        // The timestamp is saved only after a successful apply, so failed attempts
                        // never hold back a retry for 15 minutes.
                        prefs.edit().putLong(KEY_LAST_FETCH, System.currentTimeMillis()).apply()
                        // Sem Node válido o P2P local não pode ficar marcado como ligado.
                        if (!panelReady(app)) {
                            // This undoes a local toggle that an earlier setLocallyEnabled
                            // accepted while the Node was still present.
                            app.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE).edit()
                                .putBoolean(KEY_P2P_ENABLED, false)
                                .putString(KEY_PLAYBACK_MODE, "iptv")
                                .apply()
                            saveDiagnostic(app, "P2P ainda não configurado no painel")
                        } else if (!isLocallyEnabled(app)) {
                            // When P2P is already on, the existing "P2P ativo" diagnostic is kept
                            // instead of being overwritten.
                            saveDiagnostic(app, "Servidor P2P configurado pelo painel")
                        }
                    }
                }
            } catch (e: Exception) {
                // IO, timeout and JSON errors all end here. The message falls back to the
                // exception class name when it has no text.
                saveDiagnostic(app, "Falha ao sincronizar P2P: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // Clearing the flag and taking the callbacks happen under one lock, so a call that
                // arrives right after this starts a fresh fetch instead of waiting forever.
                val callbacks = synchronized(pending) {
                    fetching.set(false)
                    pending.toList().also { pending.clear() }
                }
                // readiness is computed once, so every waiting callback gets the same value. After
                // a failure that value is the previously stored config.
                val ready = panelReady(app)
                callbacks.forEach { cb -> mainHandler.post { cb(ready) } }
            }
        }.start()
    }
}
