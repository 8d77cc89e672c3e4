package com.vellenix.plus

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

// This file is one excerpt of VxLauncherBridgeActivity. It covers the home screen's
// account-monitoring timers, the subscription expiry text and its cache, the modal
// shown on expiry, and the update-list dialog with its progress polling.
// Members used here but declared in other parts of the class:
//   private fun getHttp(): OkHttpClient
//   private fun getHomePrefs(): SharedPreferences
//   private fun getSelectedTimeZoneId(): String
//   private fun clearJogosPremiumSection(z: Boolean = false)
//   private fun parseVencimentoMillisFromAny(raw: Any?): Long
//   private fun buscarVencimentoNoPlayerApi(): Long
//   private fun renderJogosPremium2(lista: List<SportGameItem>)
//   private fun parseJogosPremium2(jsonStr: String): List<SportGameItem>
//   private fun traduzirErroAtualizacao(error: String): String
//   private fun atualizarHomeCompleta()
//   private fun carregarCacheJogos(key: String, timeKey: String, maxAgeMs: Long = ...): String?
//   private fun getDeviceMacOrId(): String
//   private fun macSemPontos(mac: String): String
//   private fun verificarVencimento(vencimentoMillis: Long)
class VxLauncherBridgeActivity : LocalizedActivity() {

    private var txtVencimento: TextView? = null
    private var txtHeaderVencimento: TextView? = null
    private var txtJogosPremiumLabel: TextView? = null
    private var jogosPremiumContainer: LinearLayout? = null

    private var userTask: ScheduledFuture<*>? = null
    private var modalAberto = false
    private val miscExec: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * removeOnCancelPolicy drops a cancelled task from the queue at once, so a cancelled userTask
     * does not wait in the queue until its next run time.
     */
    private val scheduleExec: ScheduledExecutorService = ScheduledThreadPoolExecutor(4).apply {
        removeOnCancelPolicy = true
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val updateInProgress = AtomicBoolean(false)
    private var updateListDialog: Dialog? = null
    private var updateListProgressBar: ProgressBar? = null
    private var updateListPercentText: TextView? = null
    private var updateListPhaseText: TextView? = null
    private var updateListHandler: Handler? = null
    private var disableHeavyUi: Boolean = false
    private var activityAtiva: Boolean = false
    private var lowRamDevice: Boolean = false
    private val JOGOS_CACHE_KEY_PREMIUM2: String

    private val JOGOS_CACHE_TIME_PREMIUM2: String

    private fun iniciarMonitoramentoConta() {
        try {
            // Cancels the previous repeating task so calling this again does not stack a second
            // poller.
            userTask?.cancel(true)
        } catch (_: Exception) {
        }
        // Period in seconds: the first run comes after 30 s, then one every 240 s with heavy UI
        // disabled or every 90 s otherwise.
        val delayMin = if (disableHeavyUi) 240L else 90L
        userTask = scheduleExec.scheduleAtFixedRate({
            // An inactive activity only skips this run; the schedule keeps going until cancelled.
            if (!activityAtiva || isFinishing || isDestroyed) return@scheduleAtFixedRate
            try { buscarUsuario() } catch (_: Exception) {}
        }, 30L, delayMin, TimeUnit.SECONDS)

        mainHandler.postDelayed({
            if (!activityAtiva || isFinishing || isDestroyed) return@postDelayed
            try { buscarUsuario() } catch (_: Exception) {}
        }, 1800L)
    }

    /**
     * Returns false when the value was never saved (0) and when the age is negative, such as a
     * saved time in the future after a clock change. With a 10-minute TTL, an entry saved 9
     * minutes ago is fresh and one saved 11 minutes ago is not.
     */
    private fun isFresh(at: Long, ttlMs: Long): Boolean {
        if (at <= 0L) return false
        val age = System.currentTimeMillis() - at
        return age in 0..ttlMs
    }

    private fun salvarCacheVencimento(vencimentoMillis: Long, texto: String) {
        try {
            getHomePrefs()
                .edit()
                .putLong("user_vencimento_millis", vencimentoMillis)
                .putString("user_vencimento_text", texto)
                .putLong("user_vencimento_at", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {
        }
    }

    private fun renderizarVencimentoDoCache(): Boolean {
        return try {
            val prefs = getHomePrefs()
            val at = prefs.getLong("user_vencimento_at", 0L)
            // The cached expiry text is trusted for 10 minutes (600000 ms).
            if (!isFresh(at, 10 * 60 * 1000L)) return false
            val texto = prefs.getString("user_vencimento_text", null)
            val venc = prefs.getLong("user_vencimento_millis", 0L)
            // Prefers the header view. If neither view exists, returns false so the caller fetches
            // from the network.
            val target = txtHeaderVencimento ?: txtVencimento ?: return false
            if (texto.isNullOrBlank()) return false
            target.text = texto
            // venc 0 shows the stored text without the expiry check.
            if (venc > 0L) verificarVencimento(venc)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun renderizarJogosCache() {
        try {
            // Expired entries are dropped first. On low-RAM devices the cache is trimmed before
            // reading.
            HomeMemoryCache.clearExpired()
            if (lowRamDevice) {
                HomeMemoryCache.trimForLowRam()
            }

            val memPremium2 = HomeMemoryCache.getJogosPremium2()
            if (!memPremium2.isNullOrEmpty()) {
                renderJogosPremium2(memPremium2)
                return
            }

            val cachedP2 = carregarCacheJogos(
                JOGOS_CACHE_KEY_PREMIUM2,
                JOGOS_CACHE_TIME_PREMIUM2
            )

            if (!cachedP2.isNullOrBlank()) {
                val jogos = parseJogosPremium2(cachedP2)
                // A cache entry that parses to an empty list falls through to hiding the section.
                // A non-empty one is also put back into memory.
                if (jogos.isNotEmpty()) {
                    try { HomeMemoryCache.putJogosPremium2(jogos) } catch (_: Exception) {}
                    renderJogosPremium2(jogos)
                    return
                }
            }

            jogosPremiumContainer?.visibility = View.GONE
            txtJogosPremiumLabel?.visibility = View.GONE
            clearJogosPremiumSection()
        } catch (_: Exception) {
            clearJogosPremiumSection()
        }
    }

    private fun buscarUsuario(forceRefresh: Boolean = false) {
        // A forced refresh ignores the cache. Otherwise a fresh cached text returns without any
        // network call.
        if (!forceRefresh && renderizarVencimentoDoCache()) return
        try {
            val vencimentoMillis = try {
                val mac = macSemPontos(getDeviceMacOrId())
                val body = FormBody.Builder()
                    .add("mac", mac)
                    .build()

                val request = Request.Builder()
                    .url(VxEndpointRuntime.Api.GET_USUARIO)
                    .post(body)
                    .build()

                val response = getHttp().newCall(request).execute()
                val resStr = response.body?.string().orEmpty()
                response.close()

                if (resStr.isBlank()) {
                    0L
                } else {
                    val resJson = JSONObject(resStr)
                    if (resJson.optString("status") != "ok") {
                        0L
                    } else {
                        val vencRaw = resJson.opt("vencimento")
                        parseVencimentoMillisFromAny(vencRaw)
                    }
                }
            } catch (_: Exception) {
                0L
            }

            // A date of 0 means the response was blank, had a status other than "ok", failed to
            // parse or threw. In each of these cases the player API is asked instead.
            val resolvedVencimentoMillis = if (vencimentoMillis > 0L) {
                vencimentoMillis
            } else {
                buscarVencimentoNoPlayerApi()
            }

            val texto = if (resolvedVencimentoMillis > 0L) textoVencimento(resolvedVencimentoMillis) else "Sem vencimento"
            if (resolvedVencimentoMillis > 0L) {
                salvarCacheVencimento(resolvedVencimentoMillis, texto)
            } else {
                // With no date, the cached values are removed so the 10-minute cache cannot bring
                // back an old date.
                try {
                    getHomePrefs()
                        .edit()
                        .remove("user_vencimento_text")
                        .remove("user_vencimento_millis")
                        .remove("user_vencimento_at")
                        .apply()
                } catch (_: Exception) {
                }
            }

            // Views may only be touched on the main thread, and this method also runs on scheduler
            // and miscExec threads. The activity state is checked again because it may have closed
            // during the request.
            mainHandler.post {
                if (!activityAtiva || isFinishing || isDestroyed) return@post
                val target = txtHeaderVencimento ?: txtVencimento
                target?.text = texto
                if (resolvedVencimentoMillis > 0L) verificarVencimento(resolvedVencimentoMillis)
            }

        } catch (_: Exception) {
        }
    }

    private fun textoVencimento(vencimentoMillis: Long): String {
        val agora = System.currentTimeMillis()
        val diff = vencimentoMillis - agora

        if (diff <= 0) return "Plano vencido"

        // Integer division truncates. A 3-day 5-hour diff gives "(3 dias)", 90 minutes gives "1
        // horas", and 30 seconds gives minutos 0, shown as 1 so the text never reads "0 minutos".
        val minutos = diff / (1000 * 60)
        val horas = minutos / 60
        val dias = horas / 24

        return if (dias >= 1) {
            "Vence em ${formatarData(vencimentoMillis)} (${dias} dias)"
        } else if (horas >= 1) {
            "Vence em ${horas} horas"
        } else {
            "Vence em ${if (minutos < 1) 1L else minutos} minutos"
        }
    }

    private fun deveMostrarModalVencimento(tipo: String, intervaloMs: Long): Boolean {
        return try {
            val agora = System.currentTimeMillis()
            val prefs = getHomePrefs()
            val ultimoTipo = prefs.getString("last_vencimento_modal_type", "") ?: ""
            val ultimoMillis = prefs.getLong("last_vencimento_modal_at", 0L)
            // A different modal type is always shown. The same type is shown again only once
            // intervalMs has passed since it was marked. If prefs cannot be read, the modal is
            // shown.
            if (ultimoTipo != tipo) return true
            return (agora - ultimoMillis) >= intervaloMs
        } catch (_: Exception) {
            true
        }
    }

    private fun marcarModalVencimentoExibido(tipo: String) {
        try {
            getHomePrefs()
                .edit()
                .putString("last_vencimento_modal_type", tipo)
                .putLong("last_vencimento_modal_at", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {
        }
    }

    private fun formatarData(millis: Long): String {
        return try {
            val tz = TimeZone.getTimeZone(getSelectedTimeZoneId())
            // A new formatter on each call, because SimpleDateFormat is not thread-safe and this
            // runs off the main thread through textoVencimento. An unknown zone id makes TimeZone
            // fall back to GMT.
            val fmt = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
            fmt.timeZone = tz
            fmt.format(Date(millis))
        } catch (_: Exception) { "--/--/----" }
    }

    private fun mostrarModalPremium(titulo: String, msg: String, permitirFechar: Boolean) {
        // modalAberto keeps a second modal from opening on top of the first. The dismiss listener
        // clears it.
        if (!activityAtiva || modalAberto) return
        modalAberto = true
        val dialog = Dialog(this)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.modal_vencimento)
        AppAccentManager.applyToView(dialog.window?.decorView)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0f)

        dialog.findViewById<TextView?>(R.id.txtModalTitle)?.text = titulo
        dialog.findViewById<TextView?>(R.id.txtModalMsg)?.text = msg

        val btnFechar = dialog.findViewById<Button?>(R.id.btnModalClose)
        btnFechar?.visibility = View.VISIBLE
        btnFechar?.setOnClickListener { dialog.dismiss() }

        dialog.setOnDismissListener { modalAberto = false }

        dialog.show()
        // Dim and size are set again after show() so the window the user sees has no dim and wraps
        // its content.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0f)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    private fun atualizarListaCompleta() {
        // compareAndSet lets only one update run at a time. Every failure path below sets the flag
        // back to false.
        if (!updateInProgress.compareAndSet(false, true)) {
            try { Toast.makeText(this, "Já existe uma atualização em andamento", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
            return
        }
        try {
            val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
            val temCache = prefs.getBoolean("cache_pronto", false)
            // Clears in-memory lists before the download so the home screen does not render data
            // the update is replacing.
            try { HomeMemoryCache.clear() } catch (_: Exception) {}
            showUpdateListDialog()
            val iniciou = M3UCacheService.requestStart(this, true, temCache) { }
            // If requestStart refuses but a download is already running, progress is monitored
            // instead of reporting a failure.
            if (iniciou || prefs.getBoolean("download_running", false)) {
                monitorarAtualizacaoFinal()
            } else {
                updateInProgress.set(false)
                hideUpdateListDialog()
                try { Toast.makeText(this, "Não foi possível iniciar a atualização", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
            }
        } catch (_: Exception) {
            updateInProgress.set(false)
            hideUpdateListDialog()
            try { Toast.makeText(this, "Erro ao iniciar atualização", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
        }
    }

    private fun monitorarAtualizacaoFinal() {
        // Removes callbacks from an earlier loop so only one poller reads progress.
        try { updateListHandler?.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        updateListHandler = Handler(Looper.getMainLooper())

        val action = object : Runnable {
            override fun run() {
                if (!activityAtiva || isFinishing || isDestroyed) return
                try {
                    // Progress comes from the "iptv" prefs. The poll repeats every 700 ms until
                    // done or error, and stops without rescheduling once the activity is inactive.
                    val running = prefs.getBoolean("download_running", false)
                    val cacheReady = prefs.getBoolean("cache_pronto", false)
                    val percent = prefs.getInt("download_percent", 0).coerceIn(0, 100)
                    val phase = prefs.getString("download_phase", "start").orEmpty()
                    val error = prefs.getString("download_error", "").orEmpty()

                    updateListProgressBar?.progress = percent
                    updateListPercentText?.text = "$percent%"
                    updateListPhaseText?.text = traduzirFaseAtualizacao(phase, percent)

                    // Completion needs all three: not running, cache ready and phase "done".
                    if (!running && cacheReady && phase == "done") {
                        updateListProgressBar?.progress = 100
                        updateListPercentText?.text = "100%"
                        updateListPhaseText?.text = "Atualização concluída"
                        // The 500 ms delay lets 100% be seen before the dialog closes.
                        updateListHandler?.postDelayed({
                            hideUpdateListDialog()
                            try { Toast.makeText(this@VxLauncherBridgeActivity, "Lista atualizada", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
                            atualizarHomeCompleta()
                        }, 500L)
                        return
                    }

                    // An error counts only after the download has stopped running.
                    if (!running && error.isNotBlank()) {
                        updateInProgress.set(false)
                        hideUpdateListDialog()
                        try { Toast.makeText(this@VxLauncherBridgeActivity, traduzirErroAtualizacao(error), Toast.LENGTH_LONG).show() } catch (_: Exception) {}
                        return
                    }
                } catch (_: Exception) {}
                updateListHandler?.postDelayed(this, 700L)
            }
        }
        updateListHandler?.post(action)
    }

    private fun showUpdateListDialog() {
        if (!activityAtiva || isFinishing || isDestroyed) return
        if (updateListDialog?.isShowing == true) return
        try {
            val dialog = Dialog(this)
            // Not cancelable, so back cannot close the dialog while the poller is still running.
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.dialog_update_list)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            updateListProgressBar = dialog.findViewById(R.id.progressDialogUpdate)
            updateListPercentText = dialog.findViewById(R.id.txtDialogUpdatePercent)
            updateListPhaseText = dialog.findViewById(R.id.txtDialogUpdatePhase)

            updateListProgressBar?.max = 100
            updateListProgressBar?.progress = 0
            updateListPercentText?.text = "0%"
            updateListPhaseText?.text = "Preparando..."

            updateListDialog = dialog
            dialog.show()
        } catch (_: Exception) {}
    }

    private fun hideUpdateListDialog() {
        // Polling stops before the views are released, so a pending poll does not write into a
        // dismissed dialog.
        try { updateListHandler?.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        updateListHandler = null
        updateListProgressBar = null
        updateListPercentText = null
        updateListPhaseText = null
        try { updateListDialog?.dismiss() } catch (_: Exception) {}
        updateListDialog = null
    }

    private fun verificarVencimentoAoAbrirTela() {
        try {
            val prefs = getHomePrefs()
            val venc = prefs.getLong("user_vencimento_millis", 0L)
            if (venc > 0) {
                val target = txtHeaderVencimento ?: txtVencimento
                // The text is rebuilt from the stored millis, not the stored text, so the
                // remaining time is current.
                target?.text = textoVencimento(venc)
                verificarVencimento(venc)
            }
            // A forced refresh runs on the single-thread miscExec, so refreshes started from here
            // run one after another.
            miscExec.execute {
                try {
                    buscarUsuario(forceRefresh = true)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {
        }
    }

    private fun traduzirFaseAtualizacao(phase: String, percent: Int): String {
        // Phases are compared in lower case. Any unlisted phase shows the generic text with the
        // percent.
        return when (phase.lowercase(Locale.getDefault())) {
            "start" -> "Preparando atualização..."
            "download" -> "Iniciando download..."
            "download_jsons" -> "Baixando listas..."
            "start_index_db" -> "Preparando banco local..."
            "live" -> "Atualizando canais ao vivo... $percent%"
            "vod" -> "Atualizando filmes... $percent%"
            "series" -> "Atualizando séries... $percent%"
            "indexing" -> "Finalizando indexação..."
            "fallback_m3u" -> "Processando M3U..."
            "index" -> "Indexando conteúdo..."
            "done" -> "Concluído"
            else -> "Atualizando... $percent%"
        }
    }

}
