package com.vellenix.plus.mobile

import android.app.AlertDialog
import android.app.Dialog
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.vellenix.plus.AuthSessionManager
import com.vellenix.plus.PaymentFlowGuard
import com.vellenix.plus.R
import com.vellenix.plus.RenewFeatureGate
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HomeActivity : FragmentActivity() {

    private val ROW_TOP_MOVIES = "Top 5 Filmes"
    private val ROW_TOP_SERIES = "Top 5 S\u00e9ries"
    private val ROW_TMDB_MOVIES = "Lan\u00e7amentos de Filmes"
    private val ROW_TMDB_SERIES = "Lan\u00e7amentos de S\u00e9ries"

    private val exec: ExecutorService = Executors.newSingleThreadExecutor()

    private val mainHandler = Handler(Looper.getMainLooper())

    private var expirationReceiverRegistered = false
    private var modalVencimentoAberto = false
    private var modalAviso3DiasAberto = false

    private val heroRunnable = HeroRunnable()
    private val contaRunnable = ContaRunnable()
    private val clockRunnable = ClockRunnable()

    private lateinit var heroBackdrop: ImageView
    private lateinit var heroLogo: ImageView

    private val expirationReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
            if (intent == null) return

            runOnUiThread {
                // A missing extra becomes an empty string. The badge and header updates still run,
                // but the warning block is skipped.
                val vencimentoAtual = intent.getStringExtra(MobileExpirationService.EXTRA_VENCIMENTO).orEmpty()

                atualizarBadgeContaComVencimento(vencimentoAtual)
                atualizarVencimentoTopo(vencimentoAtual)

                validarVencimentoAtualEmTempoReal(vencimentoAtual)

                if (vencimentoAtual.isNotBlank() && !isVencido(vencimentoAtual)) {
                    // A valid, unexpired date clears the expired flag, so the expired modal can
                    // open again if a later update shows expiry.
                    modalVencimentoAberto = false
                    val diasRestantes = calcularDiasRestantesParaVencimento(vencimentoAtual)
                    // Only 1 to 3 days left gets a warning. Zero or fewer days is left to the
                    // expired checks, and exactly 1 day uses the "em breve" wording.
                    if (diasRestantes in 1..3) {
                        mostrarAvisoVencimento3Dias(diasRestantes, vencimentoAtual)
                    }
                }
            }
        }
    }

    private data class HomeCacheSection(
        val title: String,
        val kind: String,
        val showRank: Boolean = false,
        val contentType: String = "",
        val category: String = "",
        val screenTitle: String = "",
        val movies: List<MovieItem> = emptyList(),
        val series: List<SeriesItem> = emptyList()
    )


    private fun mostrarAvisoVencimento3Dias(diasRestantes: Int, vencimentoTexto: String) {
        /**
         * The 3-day warning never opens over the expired modal or over another copy of itself.
         */
        if (modalVencimentoAberto || modalAviso3DiasAberto || isFinishing || isDestroyed) return

        val prefs = mobileSharedPreferences("home_alerts", MODE_PRIVATE)
        /**
         * The key includes the due date, so each new due date gets its own warning. Once a date's
         * warning has been closed by either button, it never shows again for that date.
         */
        val keyAviso = "alerta_3dias_" + vencimentoTexto

        if (prefs.getBoolean(keyAviso, false)) return

        modalAviso3DiasAberto = true

        val dialog = AlertDialog.Builder(this)
            .setTitle("Plano vencendo")
            .setMessage(
                if (diasRestantes <= 1) {
                    "Seu plano vence em breve.\nVencimento: $vencimentoTexto\nFale com seu revendedor para renovar."
                } else {
                    "Seu plano vence em $diasRestantes dias.\nVencimento: $vencimentoTexto\nFale com seu revendedor para renovar."
                }
            )
            .setCancelable(true)
            .setPositiveButton("Entendi") { d, _ ->
                prefs.edit().putBoolean(keyAviso, true).apply()
                modalAviso3DiasAberto = false
                d.dismiss()
            }
            .setNegativeButton("Fechar") { d, _ ->
                prefs.edit().putBoolean(keyAviso, true).apply()
                modalAviso3DiasAberto = false
                d.dismiss()
            }
            .create()

        dialog.setOnDismissListener {
            modalAviso3DiasAberto = false
        }

        /**
         * If the dialog could not be shown, the flag is cleared so a later update can try again.
         */
        if (!safeShowHomeDialog(dialog)) {
            modalAviso3DiasAberto = false
        }
    }

    private fun mostrarModalVencido() {
        if (modalVencimentoAberto || isFinishing || isDestroyed) return

        modalVencimentoAberto = true
        // This value is read once, so the message, button label and click action all agree even if
        // the gate changes while the modal is open.
        val showPayment = RenewFeatureGate.isEnabled(this)
        if (showPayment) {
            PaymentFlowGuard.begin(this)
        }

        val dialog = Dialog(this)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.mobile_modal_vencimento)
        AppAccentManager.applyToView(dialog.window?.decorView)

        // The back key is consumed. Together with the non-cancelable setting, the only way out is
        // the button.
        dialog.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }

        dialog.findViewById<TextView>(R.id.mobile_txtModalTitle).text = "Plano vencido"
        dialog.findViewById<TextView>(R.id.mobile_txtModalMsg).text =
            if (showPayment) {
                "Seu plano está vencido.\nEscolha um plano e renove seu acesso pelo PIX."
            } else {
                "Seu plano está vencido.\nFale com seu revendedor para renovar o acesso."
            }

        val btn = dialog.findViewById<Button>(R.id.mobile_btnModalOk)
        btn.text = if (showPayment) "Renovar agora" else "Fechar"
        btn.setOnClickListener {
            dialog.dismiss()
            modalVencimentoAberto = false
            if (showPayment) {
                abrirPagamentoMovel()
            } else {
                abrirLoginPorVencimento()
            }
        }

        // Same as the 3-day warning: a failed show must not leave the modal marked open.
        if (!safeShowHomeDialog(dialog)) {
            modalVencimentoAberto = false
        }
    }

    private fun abrirPagamentoMovel() {
        runCatching { RenewFeatureGate.openMobile(this) }
            .onFailure {
                Toast.makeText(this, "Não foi possível abrir o pagamento", Toast.LENGTH_SHORT).show()
            }
    }

    private fun abrirLoginPorVencimento() {
        MacPanelSync.forcarLogout(this, "Conta vencida. Faça login novamente após a renovação.", "expired")
    }

    // =========================
    // HERO CACHE EM DISCO
    // Baixa a capa e a logo em background e salva em hero_cache/
    // =========================
    private fun heroCacheDir(): java.io.File {
        val dir = java.io.File(getMobileFilesDir(this), "hero_cache")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun baixarImagemLocal(url: String, nomeArquivo: String): String? {
        return try {
            if (url.isBlank()) return null
            val dir = heroCacheDir()
            val arq = java.io.File(dir, nomeArquivo)
            // Se ja existe e tem mais de 5KB, retorna direto
            if (arq.exists() && arq.length() > 5000L) return arq.absolutePath

            val req = okhttp3.Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "AndroidTV")
                .header("Cache-Control", "max-age=604800")
                .build()
            val resp = http.newCall(req).execute()
            val body = resp.body
            // The response is closed on this early exit as well as on success.
            if (!resp.isSuccessful || body == null) { resp.close(); return null }
            body.byteStream().use { input ->
                FileOutputStream(arq).use { output -> input.copyTo(output) }
            }
            resp.close()
            // A response of 5000 bytes or less stays on disk but is reported as a failure, so the
            // next call fetches it again.
            if (arq.exists() && arq.length() > 5000L) arq.absolutePath else null
        } catch (e: Exception) {
            android.util.Log.e("HomeActivity", "Erro baixarImagemLocal: ${e.message}", e)
            null
        }
    }

    private fun cacheHeroLocal(title: String, backdrop: String?, logo: String?) {
        // Downloads block on the network, so they run on the single background thread, one after
        // another.
        exec.execute {
            try {
                // Every character outside a-z and 0-9 becomes "_". For example, "Top Gun:
                // Maverick" becomes "top_gun__maverick". Titles that differ only in those
                // characters share the same files.
                val nomeBase = title.lowercase(java.util.Locale.US).replace(Regex("[^a-z0-9]"), "_")
                val arqBackdrop = java.io.File(heroCacheDir(), "bd_${nomeBase}.jpg")
                val arqLogo = java.io.File(heroCacheDir(), "lg_${nomeBase}.png")

                val bdLocal = if (arqBackdrop.exists() && arqBackdrop.length() > 5000L) {
                    arqBackdrop.absolutePath
                } else backdrop?.let { baixarImagemLocal(it, "bd_${nomeBase}.jpg") }

                val lgLocal = if (arqLogo.exists() && arqLogo.length() > 5000L) {
                    arqLogo.absolutePath
                } else logo?.let { baixarImagemLocal(it, "lg_${nomeBase}.png") }

                // Nothing is saved when neither image is available locally.
                if (bdLocal.isNullOrEmpty() && lgLocal.isNullOrEmpty()) return@execute

                try { iptvRepo.salvarHeroCache(title, bdLocal, lgLocal) } catch (_: Exception) {}
            } catch (e: Exception) {
                android.util.Log.e("HomeActivity", "Erro cacheHeroLocal: ${e.message}", e)
            }
        }
    }


    private fun registerExpirationReceiverIfNeeded() {
        if (expirationReceiverRegistered) return

        runCatching {
            val filter = IntentFilter("com.vellenix.plus.ACTION_EXPIRATION_UPDATED")
            // The flag overload exists from API 33. RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts from this app.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(
                    expirationReceiver,
                    filter,
                    android.content.Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                registerReceiver(expirationReceiver, filter)
            }
            // This is set only if registration did not throw, so a failed attempt is retried on
            // the next resume.
            expirationReceiverRegistered = true
        }
    }

    private fun unregisterExpirationReceiverIfNeeded() {
        if (!expirationReceiverRegistered) return

        runCatching { unregisterReceiver(expirationReceiver) }
        // The flag is cleared even if unregistering threw, so the next resume registers again.
        expirationReceiverRegistered = false
    }

    override fun onResume() {
        super.onResume()

        // Registered here and unregistered in onPause, so expiry broadcasts are handled only while
        // the Home is in the foreground.
        registerExpirationReceiverIfNeeded()
        runCatching {
            AuthSessionManager.getSavedCredentials(this).vencimento
                .trim()
                .takeIf { it.isNotBlank() }
                ?.let { vencimentoAtual ->
                    atualizarVencimentoTopo(vencimentoAtual)
                }
        }
        runCatching { MobileDbAutoUpdateScheduler.ensureScheduled(applicationContext) }
        runCatching { MobileDbAutoUpdateScheduler.triggerIfDue(applicationContext) }
        runCatching { applyAccessVisibility() }
        RemoteFeatureFlags.refresh(this) { flags ->
            if (!isFinishing && !isDestroyed) {
                findViewById<View>(R.id.mobile_homeActionRenew)?.visibility =
                    if (flags.renewEnabled) View.VISIBLE else View.GONE
                findViewById<View>(R.id.mobile_homeActionRetro)?.visibility =
                    if (flags.retroEnabled) View.VISIBLE else View.GONE
            }
        }

        // Trabalho adiado para não bloquear a renderização inicial da Home
        val deferredWork = Runnable {
            // The task can run after the activity began finishing, because it was posted with a
            // delay.
            if (!isFinishing && !isDestroyed) {
                runCatching { RemoteMessageManager.checkAndShow(this@HomeActivity) }
                runCatching { ContinueWatchingSyncManager.pull(this@HomeActivity, false) }
                runCatching { buscarUsuario() }
            }
        }
        // Each resume posts a new deferred task. Emulators wait longer before starting it.
        val deferredDelayMs = if (isEmulator()) 2500L else 700L
        mainHandler.postDelayed(deferredWork, deferredDelayMs)
    }

    private fun applyAccessVisibility() {
        runCatching { ContentAccessManager.ensureLoaded(this) }
        val canShowRenew = RenewFeatureGate.isEnabled(this)

        findViewById<View>(R.id.mobile_homeActionMovies)?.visibility =
            if (ContentAccessManager.isMoviesTabAllowed(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionSeries)?.visibility =
            if (ContentAccessManager.isSeriesTabAllowed(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionLive)?.visibility =
            if (ContentAccessManager.isLiveTabAllowed(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionKids)?.visibility =
            if (ContentAccessManager.isKidsTabAllowed(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionRetro)?.visibility =
            if (RetroAccessManager.isEnabled(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_homeActionRenew)?.visibility =
            if (canShowRenew) View.VISIBLE else View.GONE

        MobileBottomNav.bind(this, MobileBottomNav.Item.HOME)
    }

    override fun onPause() {
        unregisterExpirationReceiverIfNeeded()
        super.onPause()
    }

    override fun onDestroy() {
        unregisterExpirationReceiverIfNeeded()
        mainHandler.removeCallbacks(clockRunnable)
        mainHandler.removeCallbacks(heroRunnable)
        mainHandler.removeCallbacks(contaRunnable)
        // This also drops deferred resume work and any other pending posts that were not removed
        // by name.
        mainHandler.removeCallbacksAndMessages(null)

        // This interrupts any image download in progress. Work still queued is dropped and never
        // runs.
        exec.shutdownNow()

        // The hero views are lateinit. If they were never set, the access throws, and that is
        // swallowed here.
        try { Glide.with(this).clear(heroBackdrop) } catch (_: Exception) {}
        try { Glide.with(this).clear(heroLogo) } catch (_: Exception) {}

        super.onDestroy()
    }

    /**
     * Posted runnables can fire after the activity is finishing, so each one checks that state
     * before doing any work.
     */
    private inner class HeroRunnable : Runnable {

        override fun run() {
            if (isFinishing || isDestroyed) return
            pegarFilmeAleatorioParaHero()
        }
    }

    private inner class ContaRunnable : Runnable {

        override fun run() {
            if (isFinishing || isDestroyed) return
            buscarUsuario()
        }
    }

    private inner class ClockRunnable : Runnable {

        override fun run() {
            if (isFinishing || isDestroyed) return
            atualizarRelogio()
        }
    }
}
