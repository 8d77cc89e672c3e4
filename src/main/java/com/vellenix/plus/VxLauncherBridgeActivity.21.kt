package com.vellenix.plus

import android.content.BroadcastReceiver
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean

class VxLauncherBridgeActivity : LocalizedActivity() {

    companion object

    private val mainHandler = Handler(Looper.getMainLooper())
    private val clockHandler = Handler(Looper.getMainLooper())
    private val miscExec = Executors.newSingleThreadExecutor()
    private val topExec = Executors.newSingleThreadExecutor()
    private val jogosExec = Executors.newSingleThreadExecutor()
    private val recentExec = Executors.newSingleThreadExecutor()
    private val scheduleExec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var remoteCmdTask: java.util.concurrent.ScheduledFuture<*>? = null
    private var userTask: ScheduledFuture<*>? = null
    private var updateListHandler: Handler? = null
    private var updateProgressHandler: Handler? = null
    internal var updateReceiver: BroadcastReceiver? = null
    private val updateInProgress = AtomicBoolean(false)
    private val tzSPHome: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")

    private var activityAtiva = false
    private var currentRenderedTheme: String? = null
    @Volatile private var autoTrialFlowActive = false
    private var autoTrialCountdownRunnable: Runnable? = null

    private var lowRamDevice = false

    private var disableHeavyUi = false

    override fun onDestroy() {
        unregisterExpirationReceiverIfNeeded()
        activityAtiva = false
        autoTrialFlowActive = false
        autoTrialCountdownRunnable?.let {
            try { mainHandler.removeCallbacks(it) } catch (_: Exception) {}
        }
        autoTrialCountdownRunnable = null
        // The home VPN UI is released only when the auto-MAC trial flow is not active.
        if (!isAutoMacTrialFlow()) {
            getHomeVpnUi().release()
        }
        try {
            // Each cancel, handler clear and executor shutdown has its own try, so one failure
            // never skips the remaining cleanup steps.
            userTask?.cancel(true)
        } catch (_: Exception) {
        }
        try {
            remoteCmdTask?.cancel(true)
        } catch (_: Exception) {
        }

        try {
            // Pending callbacks are removed before the executors stop, so no queued UI work runs
            // against a destroyed activity.
            mainHandler.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }
        try {
            clockHandler.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }
        try {
            updateProgressHandler?.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }
        try {
            updateListHandler?.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }

        try {
            // shutdownNow interrupts running tasks and drops queued ones; the executors cannot be
            // reused afterwards.
            miscExec.shutdownNow()
        } catch (_: Exception) {
        }
        try {
            topExec.shutdownNow()
        } catch (_: Exception) {
        }
        try {
            jogosExec.shutdownNow()
        } catch (_: Exception) {
        }
        try {
            recentExec.shutdownNow()
        } catch (_: Exception) {
        }
        try {
            scheduleExec.shutdownNow()
        } catch (_: Exception) {
        }

        try {
            updateReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {
        }
        updateReceiver = null
        hideUpdateDownloadingOverlay()
        hideUpdateListDialog()
        // Reset only after the overlay and dialog are hidden, so the update UI is torn down before
        // the flag clears.
        updateInProgress.set(false)

        // Detach and clear the home sections.
        try {
            clearTop10MoviesSection(true)
            clearTop10SeriesSection(true)
            clearJogosPremiumSection(true)
        } catch (_: Exception) {}

        // Called last, after every section and receiver is released.
        super.onDestroy()
    }

    // =========================
    // Jogos Premium / Ao Vivo (Home Premium)
    // Returns 0 = live, 1 = waiting, 2 = postponed/cancelled, 3 = finished.
    private fun classificarStatusJogo(item: SportGameItem): Int {
        val raw = (item.status ?: "").trim().uppercase(Locale.getDefault())
        // Postponed or cancelled is checked first, so a status like "CANCELADO" never falls
        // through to the finished or timed rules.
        if (raw.contains("ADIADO") || raw.contains("CANCEL") || raw.contains("SUSPENS") || raw.contains("ABANDON")) {
            return 2
        }

        if (raw == "FT" || raw.contains("FIM") || raw.contains("ENCERR") || raw.contains("FINALIZADO") || raw.contains("TERMINADO")) {
            return 3
        }

        // Without a parseable start time the game is treated as waiting.
        val inicioMs = parseInicioJogoHome(item) ?: return 1
        val agora = System.currentTimeMillis()
        // This is negative for future games, but the agora < inicioMs check returns 1 before it is
        // used.
        val minutosAberto = ((agora - inicioMs) / 60000L).toInt()
        if (agora < inicioMs) return 1
        // From 108 minutes after start the game counts as finished. Starting 15:00 and now 16:48
        // gives 108, so 3; at 16:47 it is 107, so 0.
        return if (minutosAberto >= 108) 3 else 0
    }

    private fun parseInicioJogoHome(item: SportGameItem): Long? {
        try {
            val horario = (item.horario ?: "").trim()
            val dataRaw = (item.dataJogo ?: "").trim()
            if (horario.isBlank()) return null

            // "19:30" gives hh = 19 and mm = 30. A missing or non-numeric part returns null, so
            // the game is classed as waiting.
            val partes = horario.split(":")
            val hh = partes.getOrNull(0)?.toIntOrNull() ?: return null
            val mm = partes.getOrNull(1)?.toIntOrNull() ?: return null
            // The time is placed on today's date in São Paulo time. Seconds and millis are zeroed
            // so the start falls on the whole minute.
            val cal = java.util.Calendar.getInstance(tzSPHome).apply {
                set(java.util.Calendar.HOUR_OF_DAY, hh)
                set(java.util.Calendar.MINUTE, mm)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }

            val dataNorm = dataRaw.lowercase(Locale.getDefault())
            // Relative words shift today's date by one day. Any other text is tried as a full date
            // below.
            if (dataNorm.contains("amanh") ) {
                cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
            } else if (dataNorm.contains("ontem")) {
                cal.add(java.util.Calendar.DAY_OF_MONTH, -1)
            } else {
                val tentativas = listOf("yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm")
                for (fmt in tentativas) {
                    try {
                        val sdf = java.text.SimpleDateFormat(fmt, Locale("pt", "BR")).apply {
                            timeZone = tzSPHome
                        }
                        // The date and time are joined, as in "2024-05-10 19:30". If no format
                        // parses, the fallback is today at hh:mm.
                        val dt = sdf.parse("$dataRaw $horario")
                        if (dt != null) {
                            return dt.time
                        }
                    } catch (_: Exception) {
                    }
                }
            }
            return cal.timeInMillis
        } catch (_: Exception) {
            return null
        }
    }

    private fun buildMsgAguardandoHome(item: SportGameItem, minutosRestantes: Int): String {
        val inicioMs = parseInicioJogoHome(item)
        val horarioStr = when {
            inicioMs != null -> {
                val sdf = java.text.SimpleDateFormat("HH:mm", Locale("pt", "BR")).apply {
                    timeZone = tzSPHome
                }
                " às " + sdf.format(inicioMs)
            }
            !(item.horario ?: "").isBlank() -> " às " + item.horario
            else -> ""
        }
        // From 120 minutes on, hours are shown: 150 gives "2h 30min" and 180 gives "3h". Below
        // that, 90 stays "90min".
        val tempoStr = if (minutosRestantes >= 120) {
            val h = minutosRestantes / 60
            val m = minutosRestantes % 60
            val resto = if (m > 0) " ${m}min" else ""
            "${h}h${resto}"
        } else {
            "${minutosRestantes}min"
        }
        return "${item.time1} × ${item.time2}\n\nEste evento começa${horarioStr}.\nFalta: $tempoStr\n\nVolte quando estiver próximo de começar."
    }

    private fun mostrarDialogJogo(titulo: String, mensagem: String) {
        try {
            android.app.AlertDialog.Builder(this)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setPositiveButton("OK") { d, _ -> d.dismiss() }
                .setCancelable(true)
                .show()
        } catch (_: Exception) {
            // If the dialog cannot be shown, only the title is surfaced, as a toast.
            android.widget.Toast.makeText(this, titulo, android.widget.Toast.LENGTH_LONG).show()
        }
    }


    private fun salvarTemaManualEmCache(theme: String) {
        // The theme is normalized before caching, and cache failures are ignored.
        try { HomeWarmCache.putTheme(ThemeModeResolver.normalize(theme)) } catch (_: Exception) {}
    }

    private fun salvarTemaApiEmCache(theme: String) {
        try { HomeWarmCache.putThemeApi(ThemeModeResolver.normalize(theme)) } catch (_: Exception) {}
    }

    /**
     * The result is truncated, not rounded: 28 at density 2.75 gives 77 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun carregarPosterArredondado(url: String?, target: ImageView?) {
        if (url.isNullOrBlank() || target == null) return
        try {
            // Smaller decode sizes are used on low-RAM devices or when heavy UI is disabled,
            // keeping a 2:3 poster ratio.
            val w = if (lowRamDevice || disableHeavyUi) 220 else 320
            val h = if (lowRamDevice || disableHeavyUi) 330 else 480

            val request = Glide.with(this)
                .load(url)
                .dontAnimate()
                .thumbnail(0.08f)
                .placeholder(R.drawable.tmdb_placeholder)
                .error(R.drawable.tmdb_placeholder)
                .fallback(R.drawable.tmdb_placeholder)
                .override(w, h)

            // The premium_4 theme shows posters center-cropped without rounded corners.
            if (currentRenderedTheme == "premium_4") {
                request
                    .transform(CenterCrop())
                    .into(target)
            } else {
                val radius = dp(28)
                request
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                    .into(target)
            }
        } catch (_: Exception) {
            try {
                target.setImageResource(R.drawable.tmdb_placeholder)
            } catch (_: Exception) {
            }
        }
    }


    private fun carregarBackdropArredondado(url: String?, target: ImageView?) {
        if (target == null) return
        try {
            // Rounded geometry comes from XML background + outline clipping.
            // Fallback: enable outline clipping if the background can't be applied.
            try {
                // The rounded background is applied even when the URL is blank, so the placeholder
                // is clipped the same way.
                target.setBackgroundResource(R.drawable.legacy_bg_premium3_backdrop_round)
                RoundedViewHelper.apply(target, 18)
            } catch (_: Exception) {
                target.clipToOutline = true
            }

            if (url.isNullOrBlank()) {
                target.setImageResource(R.drawable.legacy_tmdb_placeholder)
                return
            }

            val radius = dp(18)
            // The backdrop keeps a 16:9 ratio at both sizes.
            val w = if (lowRamDevice || disableHeavyUi) 960 else 1280
            val h = if (lowRamDevice || disableHeavyUi) 540 else 720

            Glide.with(this)
                .load(url.trim())
                .dontAnimate()
                .thumbnail(0.12f)
                .placeholder(R.drawable.legacy_tmdb_placeholder)
                .error(R.drawable.legacy_tmdb_placeholder)
                .fallback(R.drawable.legacy_tmdb_placeholder)
                .override(w, h)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                .into(target)
        } catch (_: Exception) {
            try {
                target.setImageResource(R.drawable.legacy_tmdb_placeholder)
            } catch (_: Exception) {
            }
        }
    }

    private fun verificarVencimento(vencimentoMillis: Long) {}
}
