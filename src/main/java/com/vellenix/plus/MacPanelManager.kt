package com.vellenix.plus

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Modo MAC da splash TV: MAC do aparelho, modo de login do painel (auth action=config) e
 * consulta de liberação do MAC (mac_lookup via MacPanelSync). Sem resposta do painel, o
 * callback recebe null (a splash segue o login normal ou continua aguardando).
 */
object MacPanelManager {
    data class PanelConfig(val loginType: String?)

    data class MacResult(
        val active: Boolean,
        val dns: String?,
        val username: String?,
        val password: String?
    )

    @Volatile private var http: OkHttpClient? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun client(context: Context): OkHttpClient = http ?: synchronized(this) {
        http ?: AppHttpClientFactory.newBuilder(context.applicationContext)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build().also { http = it }
    }

    fun getMacAddress(context: Context): String =
        try { DeviceIdentity.normalizedMac(context) } catch (_: Exception) { "" }

    fun fetchPanelConfig(context: Context, mac: String, dnsManager: DnsManager, callback: (PanelConfig?) -> Unit) {
        val app = context.applicationContext
        thread(name = "splash-panel-config") {
            val config = try {
                runCatching { VxEndpointRuntime.init(app) }
                val url = VxEndpointRuntime.Api.AUTH +
                    "&action=config" +
                    "&mac=" + URLEncoder.encode(mac, "UTF-8")
                val req = Request.Builder().url(url).get().build()
                client(app).newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful || body.isBlank()) return@use null
                    val json = JSONObject(body)
                    if (json.optString("status") != "ok") return@use null
                    PanelConfig(loginType = json.optString("active_login_mode", "normal"))
                }
            } catch (_: Exception) {
                null
            }
            mainHandler.post { callback(config) }
        }
    }

    fun checkMac(context: Context, mac: String, dnsManager: DnsManager, callback: (MacResult?) -> Unit) {
        val app = context.applicationContext
        thread(name = "splash-mac-check") {
            val result = try {
                MacPanelSync.lookupSync(app, mac)?.let { lookup ->
                    MacResult(
                        active = lookup.status.isBlank() && lookup.macHasCredentials && !lookup.blocked,
                        dns = lookup.dns,
                        username = lookup.username,
                        password = lookup.password
                    )
                }
            } catch (_: Exception) {
                null
            }
            mainHandler.post { callback(result) }
        }
    }
}
