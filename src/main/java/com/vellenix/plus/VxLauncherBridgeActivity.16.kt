package com.vellenix.plus

import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import org.json.JSONObject

class VxLauncherBridgeActivity : LocalizedActivity() {

    private var activityAtiva = false
    private val mainHandler = Handler(Looper.getMainLooper())

    private var disableHeavyUi = false
    private var lowRamDevice = false
    private var firstLoadMode = true
    private var currentRenderedTheme: String = ""
    private var updateRefreshingHome = false

    private var btnVpnHome: View? = null

    // ================= UPDATE DOWNLOAD (APK) =================

    private var modalUpdateAberto = false
    private var updateReceiver: BroadcastReceiver? = null
    private var pendingInstallFile: File? = null
    private val REQ_UNKNOWN_SOURCES = 7788

    private var updateDownloadDialog: Dialog? = null

    private val scheduleExec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var remoteCmdTask: ScheduledFuture<*>? = null
    private var updateProgressBar: android.widget.ProgressBar? = null
    private var updatePercentText: android.widget.TextView? = null
    private var updateProgressHandler: Handler? = null

    private var ultimoCmd: String? = null

    private val updateInProgress = AtomicBoolean(false)

    private fun traduzirErroAtualizacao(error: String): String {
        return when (error.lowercase(Locale.getDefault())) {
            "host_user_pass_required" -> "Configure host, usuário e senha antes de atualizar"
            "start_index_failed" -> "Erro ao iniciar indexação"
            "cache_exception" -> "Erro ao baixar a lista"
            "index_exception" -> "Erro ao indexar a lista"
            "cache_oom" -> "Memória insuficiente durante a atualização"
            "index_oom" -> "Memória insuficiente ao indexar"
            "index_failed" -> "Falha ao indexar conteúdo"
            else -> "Falha ao atualizar lista"
        }
    }

    private fun atualizarHomeCompleta() {
        if (updateRefreshingHome) return
        updateRefreshingHome = true
        updateInProgress.set(false)
        try { limparConteudoAtual() } catch (_: Exception) {}
        try { HomeMemoryCache.clear() } catch (_: Exception) {}
        firstLoadMode = false
        mainHandler.postDelayed({
            try {
                HomeStartupCoordinator.prepareHomeCaches(
                    this@VxLauncherBridgeActivity,
                    lowRamDevice || disableHeavyUi
                )
                carregarConteudoPorTema(currentRenderedTheme)
                buscarUsuario(true)
                renderizarVencimentoDoCache()
            } finally {
                updateRefreshingHome = false
            }
        }, 220)
    }

    private fun limparConteudoAtual() {
        try {
            clearTop10MoviesSection()
            clearTop10SeriesSection()
            clearJogosPremiumSection()
        } catch (_: Exception) {}
    }

    private fun verificarAtualizacao() {
        TvAppUpdateManager.check(this)
    }

    private fun mostrarModalUpdate(
        title: String,
        msg: String,
        apkUrl: String,
        forceUpdate: Boolean
    ) {
        if (modalUpdateAberto) return
        modalUpdateAberto = true

        val dialog = Dialog(this)
        dialog.setCancelable(!forceUpdate)

        dialog.setContentView(R.layout.modal_update)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val txtTitle = dialog.findViewById<TextView>(R.id.txtTitle)
        val txtMsg = dialog.findViewById<TextView>(R.id.txtMsg)
        val btnUpdate = dialog.findViewById<Button>(R.id.btnUpdate)
        // botão não atualizar
        val btnExit = dialog.findViewById<Button>(R.id.btnExit)

        txtTitle?.text = title
        txtMsg?.text = msg

        // Se for obrigatória: some o botão "Não atualizar"
        btnExit?.visibility = if (forceUpdate) View.GONE else View.VISIBLE

        btnUpdate?.text = if (apkUrl.isBlank()) "Fechar aplicativo" else "Atualizar"

        btnUpdate?.setOnClickListener {
            dialog.dismiss()
            modalUpdateAberto = false

            if (apkUrl.isBlank()) {
                finishAffinity()
            } else {
                baixarAPK(apkUrl)
            }
        }

        // Se não for obrigatória, permitir "Não atualizar"
        btnExit?.setOnClickListener {
            dialog.dismiss()
            modalUpdateAberto = false
        }

        dialog.setOnDismissListener { modalUpdateAberto = false }

        dialog.show()
    }


    private fun baixarAPK(url: String) {
        try {
            val target = File(getExternalFilesDir(null), "update.apk")
            if (target.exists()) target.delete()

            // ✅ overlay com progresso
            showUpdateDownloadingOverlay()

            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle("Atualização")
                .setDescription("Baixando nova versão")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE
                )
                .setDestinationInExternalFilesDir(
                    this,
                    null,
                    "update.apk"
                )

            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(req)

            // ✅ fica lendo o progresso e atualizando o overlay
            startPollingDownloadProgress(id)

            updateReceiver?.let {
                try { unregisterReceiver(it) } catch (_: Exception) {}
            }

            // Ao concluir o download, fecha o overlay e oferece a instalação
            updateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val finishedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                    if (finishedId != id) return

                    try { unregisterReceiver(this) } catch (_: Exception) {}
                    hideUpdateDownloadingOverlay()
                    mostrarModalInstalar(target)
                }
            }

            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(updateReceiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(updateReceiver, filter)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            hideUpdateDownloadingOverlay()
            Toast.makeText(
                this,
                "Falha ao baixar atualização: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // ---------- OVERLAY (PROGRESSO) ----------
    private fun showUpdateDownloadingOverlay() {
        try {
            if (!activityAtiva) return

            updateDownloadDialog = Dialog(this).apply {
                setCancelable(false)
            }

            updateDownloadDialog?.window?.setBackgroundDrawableResource(
                android.R.color.transparent
            )

            val root = FrameLayout(this).apply {
                setBackgroundColor(Color.TRANSPARENT)
            }

            val container = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(24, 24, 24, 24)
                setBackgroundColor(Color.TRANSPARENT)
            }

            val progress = ProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleHorizontal
            ).apply {
                max = 100
                setProgress(0)
                isIndeterminate = false
            }

            val percent = TextView(this).apply {
                setTextColor(Color.WHITE)
                textSize = 16f
                text = "Baixando... 0%"
                gravity = Gravity.CENTER
                setPadding(0, 12, 0, 0)
            }

            val lp = LinearLayout.LayoutParams(
                (280 * resources.displayMetrics.density).toInt(),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            container.addView(progress, lp)
            container.addView(percent)

            root.addView(
                container,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER }
            )

            updateDownloadDialog?.setContentView(root)
            updateDownloadDialog?.show()

            updateProgressBar = progress
            updatePercentText = percent

        } catch (_: Exception) {
        }
    }

    fun hideUpdateDownloadingOverlay() {
        try {
            updateProgressHandler?.removeCallbacksAndMessages(null)
        } catch (_: Exception) {}
        updateProgressHandler = null
        updateProgressBar = null
        updatePercentText = null

        try { updateDownloadDialog?.dismiss() } catch (_: Exception) {}
        updateDownloadDialog = null
    }

    private fun startPollingDownloadProgress(downloadId: Long) {
        try { updateProgressHandler?.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        updateProgressHandler = Handler(Looper.getMainLooper())

        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)

        val r = object : Runnable {
            override fun run() {
                if (!activityAtiva) return

                try {
                    val cursor = dm.query(query)
                    if (cursor != null && cursor.moveToFirst()) {
                        val statusIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                        val totalIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        val soFarIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)

                        val status = cursor.getInt(statusIdx)
                        val total = cursor.getLong(totalIdx)
                        val soFar = cursor.getLong(soFarIdx)

                        val percent = if (total > 0L) {
                            ((soFar * 100L) / total).toInt().coerceIn(0, 100)
                        } else 0

                        updateProgressBar?.progress = percent
                        updatePercentText?.text = "Baixando... $percent%"

                        if (status == DownloadManager.STATUS_FAILED) {
                            hideUpdateDownloadingOverlay()
                            try {
                                Toast.makeText(
                                    this@VxLauncherBridgeActivity,
                                    "Falha ao baixar atualização",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } catch (_: Exception) {}
                            cursor.close()
                            return
                        }

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            cursor.close()
                            return
                        }
                    }
                    cursor?.close()
                } catch (_: Exception) {
                }

                updateProgressHandler?.postDelayed(this, 500)
            }
        }

        updateProgressHandler?.post(r)
    }


    fun mostrarModalInstalar(file: File) {
        val dialog = Dialog(this)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.modal_update_install)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val txtTitle = dialog.findViewById<TextView>(R.id.txtTitle)
        val txtMsg = dialog.findViewById<TextView>(R.id.txtMsg)
        val btnInstall = dialog.findViewById<Button>(R.id.btnInstall)

        txtTitle?.text = "Atualização pronta"
        txtMsg?.text = "A nova versão foi baixada.\nClique em Instalar para continuar."

        btnInstall?.setOnClickListener {
            dialog.dismiss()
            pedirPermissaoEInstalar(file)
        }

        dialog.show()
    }

    private fun pedirPermissaoEInstalar(file: File) {
        pendingInstallFile = file

        if (Build.VERSION.SDK_INT >= 26) {
            val pm = packageManager
            val canInstall = pm.canRequestPackageInstalls()
            if (!canInstall) {
                val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:$packageName"))
                try {
                    startActivityForResult(i, REQ_UNKNOWN_SOURCES)
                } catch (_: Exception) {
                }
                return
            }
        }

        instalarAPK(file)
    }

    private fun instalarAPK(file: File) {
        try {
            if (!file.exists()) {
                Toast.makeText(this, "APK não encontrado", Toast.LENGTH_SHORT).show()
                return
            }

            val uri: Uri = FileProvider.getUriForFile(
                this,
                "$packageName.provider",
                file
            )

            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                putExtra(Intent.EXTRA_RETURN_RESULT, true)
            }

            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                val fallback = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(fallback)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                Toast.makeText(
                    this,
                    "Erro ao instalar APK: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            } catch (_: Exception) {}
        }
    }

    // ================= HOME =================

    private fun iniciarHomeWeb() {

        val web = findViewById<WebView>(R.id.webHome)
        btnVpnHome = findViewByIdOrNull(R.id.btnVpnHome)
        homeVpnUi.bindButton(btnVpnHome)

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.setBackgroundColor(Color.TRANSPARENT)
        web.isFocusable = true
        web.isFocusableInTouchMode = true
        web.requestFocus()

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = false

        s.loadsImagesAutomatically = !disableHeavyUi
        s.mediaPlaybackRequiresUserGesture = true

        s.useWideViewPort = true
        s.loadWithOverviewMode = true

        s.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        s.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        s.allowFileAccess = false
        s.allowContentAccess = true
        s.setSupportZoom(false)

        if (disableHeavyUi) {
            try {
                web.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } catch (_: Exception) {
            }
        }

        web.webViewClient = object : WebViewClient() {

            // API 24+
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {

                val url = request.url.toString()

                if (url.startsWith("thefull://")) {
                    val cmd = url
                        .removePrefix("thefull://")
                        .trim()
                        .lowercase(Locale.getDefault())

                    executarCmd(cmd)
                    return true
                }

                return false
            }

            // compatibilidade
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {

                if (url.startsWith("thefull://")) {
                    val cmd = url
                        .removePrefix("thefull://")
                        .trim()
                        .lowercase(Locale.getDefault())

                    executarCmd(cmd)
                    return true
                }

                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                try { view.setBackgroundColor(Color.TRANSPARENT) } catch (_: Exception) {}
                view.requestFocus()
            }
        }

        web.webChromeClient = WebChromeClient()
        web.loadUrl(VxEndpointRuntime.Api.getHOME_WEB())

        if (!disableHeavyUi) {
            mainHandler.postDelayed({
                if (!activityAtiva) return@postDelayed
                iniciarLeitorRemoto()
            }, 3500L)
        }
    }


    // ================= COMANDOS REMOTOS =================

    private fun iniciarLeitorRemoto() {

        try { remoteCmdTask?.cancel(true) } catch (_: Exception) {}

        val intervalSeconds = if (disableHeavyUi) 15L else 6L
        remoteCmdTask = scheduleExec.scheduleAtFixedRate({

            if (!activityAtiva || isFinishing || isDestroyed) return@scheduleAtFixedRate

            try {

                val realMac = getDeviceMacOrId()
                val mac = macSemPontos(realMac)

                val req = Request.Builder()
                    .url(VxEndpointRuntime.Api.getREMOTE_CMD() + "&mac=$mac&ts=${System.currentTimeMillis()}")
                    .build()

                http.newCall(req).execute().use { resp ->

                    val json = resp.body?.string().orEmpty()
                    if (json.isBlank()) return@use

                    val obj = JSONObject(json)
                    val cmd = obj.optString("cmd", "").trim()

                    if (cmd.isBlank()) return@use
                    if (cmd == ultimoCmd) return@use

                    ultimoCmd = cmd

                    mainHandler.post {
                        if (!activityAtiva) return@post
                        executarCmd(cmd)
                    }
                }

            } catch (_: Exception) {
            }

        }, 8, intervalSeconds, TimeUnit.SECONDS)
    }
}
