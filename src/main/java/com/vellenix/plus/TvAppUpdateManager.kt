/*
 * Asks the panel, on a background thread, whether the installed TV build differs from the released
 * one, and shows an update dialog on the main thread when it does. check builds the query from the
 * installed version name and code, parses the JSON answer, and hands the texts to either the
 * bridge activity's own modal or mostrarModal. modalAberto is read and written only on the main
 * thread and keeps a second dialog from stacking on the first.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

/**
 * Checagem de atualização da TV (check_update): se a versão liberada no painel for outra,
 * abre o modal_update; obrigatória (force, padrão true) esconde o "Não atualizar".
 * Falha de rede ou resposta inválida não mostra nada.
 */
object TvAppUpdateManager {

    /**
     * One worker thread runs every check in order, so the network call never blocks the UI and
     * checks started close together queue up instead of overlapping.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built on first use, which happens on the executor thread. The 8 s connect and 12 s read
     * timeouts bound how long one queued check can hold the worker.
     */
    private val client by lazy {
        AppHttp.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }
    private var modalAberto = false

    fun check(activity: Activity) {
        // Como no celular, o pacote de origem não consulta o painel.
        if (activity.packageName == "com.vellenix.plus") return

        executor.execute {
            val pInfo = runCatching { activity.packageManager.getPackageInfo(activity.packageName, 0) }.getOrNull()
            val installedName = pInfo?.versionName ?: ""
            // Uses longVersionCode from API 28 on and the deprecated int versionCode below it.
            // Missing package info leaves the name "" and the code 0, which pushes the comparison
            // to the names.
            val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo?.longVersionCode ?: 0L
            else @Suppress("DEPRECATION") (pInfo?.versionCode?.toLong() ?: 0L)

            // Any failure here ends the task silently: an unusable endpoint, an HTTP error status,
            // an I/O error or malformed JSON. A blank body becomes an empty object, whose missing
            // status makes active false.
            val obj = try {
                val url = VxEndpointRuntime.Api.CHECK_UPDATE.toHttpUrlOrNull()?.newBuilder()
                    ?.addQueryParameter("device_type", "tv")
                    ?.addQueryParameter("version_name", installedName)
                    ?.addQueryParameter("version_code", installedCode.toString())
                    ?.build() ?: return@execute
                val req = Request.Builder().url(url).header("Accept", "application/json").build()
                val body = client.newCall(req).execute().use { res ->
                    if (!res.isSuccessful) return@execute
                    res.body?.string().orEmpty()
                }
                JSONObject(body.ifBlank { "{}" })
            } catch (_: Exception) {
                return@execute
            }

            // Both status "ok" and active true are required; for example, status "ok" with no
            // active key shows nothing.
            val active = obj.optString("status") == "ok" && obj.optBoolean("active", false)
            val liberada = obj.optString("version_name", "").trim()
            val liberadaCode = obj.optLong("version_code", 0L)
            // O código de versão decide quando os dois existem; senão compara os nomes.
            val mismatch = if (liberadaCode > 0L && installedCode > 0L) liberadaCode != installedCode
            else AppVersionPolicy.isMismatch(installedName, liberada)
            // Example: a released code of 42 against an installed 41 is a mismatch whatever the
            // names say. If either code is 0, AppVersionPolicy.isMismatch decides from the names.
            if (!active || !mismatch) return@execute

            val title = obj.optString("titulo").ifBlank { "Atualização disponível" }
            val msg = obj.optString("mensagem").ifBlank { "Uma nova versão do aplicativo foi liberada." }
            val apkUrl = obj.optString("apk_url").trim()
            // force defaults to true, so an answer without the key makes the dialog mandatory.
            val force = obj.optBoolean("force", true)
            // Views can only be touched on the main thread, and the activity may have closed
            // during the request, hence the finishing and destroyed check.
            main.post {
                if (activity.isFinishing || activity.isDestroyed) return@post
                // Na ponte da TV, o modal dela baixa o APK e oferece a instalação (baixarAPK).
                if (activity is VxLauncherBridgeActivity) activity.mostrarModalUpdate(title, msg, apkUrl, force)
                else mostrarModal(activity, title, msg, apkUrl, force)
            }
        }
    }

    private fun mostrarModal(activity: Activity, title: String, msg: String, apkUrl: String, force: Boolean) {
        // modalAberto is reset only by the dismiss listener, so checks that finish while a dialog
        // is up are ignored.
        if (modalAberto) return
        modalAberto = true
        val dialog = Dialog(activity)
        // A forced update cannot be closed with Back or an outside touch. With the exit button
        // also hidden, btnUpdate is the only way out.
        dialog.setCancelable(!force)
        dialog.setContentView(R.layout.modal_update)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.findViewById<TextView>(R.id.txtTitle)?.text = title
        dialog.findViewById<TextView>(R.id.txtMsg)?.text = msg
        val btnUpdate = dialog.findViewById<Button>(R.id.btnUpdate)
        val btnExit = dialog.findViewById<Button>(R.id.btnExit)
        btnExit?.visibility = if (force) View.GONE else View.VISIBLE
        btnUpdate?.text = if (apkUrl.isBlank()) "Fechar aplicativo" else "Atualizar"
        btnUpdate?.setOnClickListener {
            // Dismissing first fires the dismiss listener, so modalAberto is cleared before the
            // app closes or leaves.
            dialog.dismiss()
            // With no APK URL the button closes every activity of the task instead of opening a
            // download. Otherwise the URL goes to whichever app handles ACTION_VIEW, and a missing
            // handler is swallowed by runCatching.
            if (apkUrl.isBlank()) {
                activity.finishAffinity()
            } else {
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))) }
            }
        }
        btnExit?.setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener { modalAberto = false }
        dialog.show()
    }
}
