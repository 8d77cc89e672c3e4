/*
 * Asks the server's check_update route whether the installed build matches the released one, then
 * either shows an update dialog or runs the caller's continuation. check reads the installed
 * version on the background executor, makes a blocking HTTP call and parses the JSON reply. Every
 * outcome is posted back to the main looper, where onAllowed or showDialog runs only if the
 * activity is still alive. Network failures, non-success responses and unparsable bodies all end
 * in onAllowed, so only an active reported mismatch stops the flow.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONObject

/**
 * Compara a versão instalada com a liberada no painel (check_update) e,
 * se divergir, mostra o aviso de atualização; caso contrário libera o fluxo.
 */
object MobileAppUpdateManager {

    /**
     * One worker thread, so concurrent check calls run one after another, each doing its blocking
     * I/O off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built on first use from the shared AppHttp builder, with its own connect and read timeouts
     * for this request.
     */
    private val client by lazy {
        AppHttp.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    fun check(activity: Activity, onAllowed: () -> Unit) {
        // For this exact package name the server is never asked, and onAllowed is posted at once.
        if (activity.packageName == "com.vellenix.plus") {
            main.post { if (!activity.isFinishing && !activity.isDestroyed) onAllowed() }
            return
        }

        executor.execute {
            val pInfo = runCatching {
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            }.getOrNull()
            // Missing package info leaves an empty name and code 0, and code 0 later turns off the
            // code comparison.
            val installedVersionName = pInfo?.versionName ?: ""
            val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo?.longVersionCode ?: 0L
            else @Suppress("DEPRECATION") (pInfo?.versionCode?.toLong() ?: 0L)

            val json = try {
                BaseUrl.init(activity.applicationContext)
                val url = BaseUrl.appRoute("check_update", mapOf(
                    "device_type" to DeviceFormFactor.type(activity),
                    "version_name" to installedVersionName,
                    "version_code" to installedCode.toString()
                ))
                val req = Request.Builder().url(url).header("Accept", "application/json").build()
                // A non-success status yields an empty body, which becomes "{}" below, so status
                // is not "ok" and the flow is allowed.
                client.newCall(req).execute().use { res ->
                    if (!res.isSuccessful) return@use ""
                    res.body?.string().orEmpty()
                }
            } catch (e: Exception) {
                // Any failure while building the URL or calling the server allows the flow rather
                // than blocking it.
                main.post { if (!activity.isFinishing && !activity.isDestroyed) onAllowed() }
                return@execute
            }

            try {
                val obj = JSONObject(json.ifBlank { "{}" })
                val active = obj.optString("status") == "ok" && obj.optBoolean("active", false)
                val liberada = obj.optString("version_name", "").trim()
                val liberadaCode = obj.optLong("version_code", 0L)
                // Codes decide when both are positive, so released 42 against installed 41 is a
                // mismatch. If either code is 0, the names are compared through AppVersionPolicy,
                // and with no released name there is no mismatch.
                val mismatch = if (liberadaCode > 0L && installedCode > 0L) liberadaCode != installedCode
                else if (liberada.isNotBlank()) AppVersionPolicy.isMismatch(installedVersionName, liberada)
                else false
                if (active && mismatch) {
                    val title = obj.optString("titulo", "Versão incompatível").ifBlank { "Versão incompatível" }
                    val message = obj.optString("mensagem", "A versão instalada é diferente da versão liberada no painel.").ifBlank { "A versão instalada é diferente da versão liberada no painel." }
                    val apkUrl = obj.optString("apk_url", "").trim()
                    // An absent force flag counts as forced.
                    val force = obj.optBoolean("force", true)
                    main.post {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            showDialog(activity, title, "$message\n\nInstalada: $installedVersionName ($installedCode)\nPainel: $liberada ($liberadaCode)", apkUrl, force, onAllowed)
                        }
                    }
                    return@execute
                }
            } catch (e: Exception) {
            }

            // Reached when the check is inactive, the versions match, or parsing threw.
            main.post { if (!activity.isFinishing && !activity.isDestroyed) onAllowed() }
        }
    }

    private fun showDialog(activity: Activity, title: String, message: String, apkUrl: String, force: Boolean, onAllowed: () -> Unit) {
        // A forced dialog ignores back presses and outside touches, so only its buttons act on it.
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(!force)
        if (apkUrl.isNotBlank()) {
            // The update button opens the APK link and does not call onAllowed.
            builder.setPositiveButton("Atualizar") { _, _ ->
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))) }
            }
        } else {
            // Without a link, a forced dialog closes the whole task stack, while an optional one
            // simply continues.
            builder.setPositiveButton(if (force) "Fechar aplicativo" else "OK") { _, _ ->
                if (force) activity.finishAffinity() else onAllowed()
            }
        }
        if (!force) builder.setNegativeButton("Continuar") { _, _ -> onAllowed() }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(!force)
        dialog.show()
    }
}
