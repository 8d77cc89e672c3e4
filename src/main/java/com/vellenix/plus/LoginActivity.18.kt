package com.vellenix.plus

import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.net.NetworkInterface
import java.security.MessageDigest
import kotlin.concurrent.thread

class LoginActivity : LocalizedActivity() {

    private lateinit var textStatus: TextView
    private lateinit var btnLogin: Button

    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false

    private lateinit var loadingOverlay: View
    private lateinit var loadingText: TextView
    private lateinit var loadingPercent: TextView
    private lateinit var loadingProgress: ProgressBar

    private val loginLoadingHandler = Handler(Looper.getMainLooper())
    private var loginLoadingTicker: Runnable? = null
    private var loginLoadingLastProgress = 0
    private var loginLoadingStableDoneTicks = 0

    @Volatile private var loginWarmStarted = false
    @Volatile private var loginWarmFinished = false
    @Volatile private var loginWarmStartedAt = 0L


    private fun iniciarFluxoSplashDentroDoLogin() {
        mostrarLoading("Preparando catálogo...")
        loginLoadingLastProgress = 0
        loginLoadingStableDoneTicks = 0
        loginWarmStarted = false
        loginWarmFinished = false
        loginWarmStartedAt = 0L

        atualizarModalLoginStage(
            progressValue = 5,
            phase = "start_index",
            done = false
        )

        try {
            HomeStartupCoordinator.prepareHomeCaches(this, isLowSpecDeviceForLogin())
        } catch (_: Exception) {
        }

        garantirStartCacheLogin()

        // Cancels any earlier ticker so two pollers never run at the same time.
        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }

        val ticker = object : Runnable {
            override fun run() {
                // A finishing or destroyed activity stops the loop without any UI work.
                if (isFinishing || isDestroyed) return

                val p = getSharedPreferences("iptv", MODE_PRIVATE)
                val phase = p.getString("download_phase", "") ?: ""
                val downloadError = p.getString("download_error", "") ?: ""
                var rawPercent = p.getInt("download_percent", 0).coerceIn(0, 100)
                val cacheReady = p.getBoolean("cache_pronto", false)

                // O progresso exibido nunca regride em relação ao último valor mostrado.
                if (rawPercent < loginLoadingLastProgress) {
                    rawPercent = loginLoadingLastProgress
                }
                // The bar never goes backwards: if the last shown value was 60 and the preference
                // now reads 40, 60 is shown again and stays the baseline.
                loginLoadingLastProgress = rawPercent

                atualizarModalLoginStage(
                    progressValue = rawPercent,
                    phase = phase,
                    done = cacheReady && phase == "done"
                )

                // On a download error the ticker stops and the error key is removed, so the next
                // attempt does not fail at once; the flags are reset and focus returns to the
                // login button.
                if (downloadError.isNotBlank()) {
                    loginLoadingHandler.removeCallbacks(this)
                    loginLoadingTicker = null
                    try {
                        p.edit()
                            .remove("download_error")
                            .putBoolean("download_running", false)
                            .putString("download_phase", "")
                            .apply()
                    } catch (_: Exception) {
                    }
                    jaEntrouHome = false
                    emRequisicao = false
                    esconderLoading()
                    textStatus.text = "Erro ao carregar catálogo. Tente novamente."
                    btnLogin.post { focusLogin() }
                    return
                }

                // Warming starts at most once per flow, as soon as the download reaches 55%, the
                // cache is ready, or the phase is done.
                if (!loginWarmStarted && (rawPercent >= 55 || cacheReady || phase == "done")) {
                    loginWarmStarted = true
                    loginWarmStartedAt = SystemClock.elapsedRealtime()
                    preAquecerHomeLoginSeguro()
                }

                // Opening requires "done" on two consecutive ticks; any tick that is not done
                // resets the count, so at 700 ms per tick the earliest exit is one tick after done
                // is first seen.
                if (cacheReady && phase == "done") {
                    loginLoadingStableDoneTicks++
                } else {
                    loginLoadingStableDoneTicks = 0
                }

                val warmWaitMs = if (isLowSpecDeviceForLogin()) 4500L else 3000L
                val warmTimedOut = loginWarmStartedAt > 0L &&
                    SystemClock.elapsedRealtime() - loginWarmStartedAt >= warmWaitMs
                // The Home opens once warming never started, has finished, or has run past its
                // limit (4500 ms on low-spec devices, 3000 ms otherwise), so a stuck warm-up
                // cannot block the login.
                val canOpenPremium = !loginWarmStarted || loginWarmFinished || warmTimedOut

                if (cacheReady && phase == "done") {
                    // While the catalog is done but warming still runs, the bar holds at 96% or
                    // more under the "warm_home" label instead of showing done.
                    if (!canOpenPremium) {
                        atualizarModalLoginStage(
                            progressValue = maxOf(96, rawPercent),
                            phase = "warm_home",
                            done = false
                        )
                    }
                }

                if (loginLoadingStableDoneTicks >= 2 && canOpenPremium) {
                    atualizarModalLoginStage(
                        progressValue = 100,
                        phase = "done",
                        done = true
                    )
                    loginLoadingHandler.removeCallbacks(this)
                    loginLoadingTicker = null
                    abrirPremiumDepoisDoLogin()
                    return
                }

                // Polls every 700 ms; the loop ends only by returning without posting again.
                loginLoadingHandler.postDelayed(this, 700)
            }
        }

        loginLoadingTicker = ticker
        loginLoadingHandler.post(ticker)
    }

    private fun garantirStartCacheLogin() {
        val p = getSharedPreferences("iptv", MODE_PRIVATE)

        try {
            CatalogIntegrityGuard.repairStaleRunningFlag(this)
        } catch (_: Exception) {
        }

        val running = p.getBoolean("download_running", false)
        val cacheReady = p.getBoolean("cache_pronto", false)
        val indexReady = if (cacheReady) {
            runCatching { CatalogIntegrityGuard.isReadyForUse(this) }.getOrDefault(false)
        } else {
            false
        }

        // Nothing is started when a download is running or the index is already usable.
        if (running || indexReady) return

        val guardStarted = runCatching {
            CatalogIntegrityGuard.requestLiveRepair(this, "login_catalog_incomplete")
        }.getOrDefault(false)
        // The running flag is read again after the repair request, so the cache service is not
        // started while another download is already running.
        if (guardStarted || p.getBoolean("download_running", false)) return

        M3UCacheService.requestStart(this, true, cacheReady) { }
    }

    private fun atualizarModalLoginStage(progressValue: Int, phase: String, done: Boolean) {
        val percent = progressValue.coerceIn(0, 100)
        val label = when {
            phase == "done" -> "Pronto"
            phase == "warm_home" -> "Tela inicial"
            phase == "start_index" || phase == "catalogo" || phase == "index" || phase == "start_index_db" || phase == "indexing" -> "Catálogo local"
            phase == "download_live_playlist" || phase == "live" || phase == "index_live" || phase == "download_live_cat" || phase == "download_live" -> "Canais"
            phase == "download_vod_cat" || phase == "vod" || phase == "index_movies" || phase == "download_vod" -> "Filmes"
            phase == "download_series_cat" || phase == "series" || phase == "index_series" || phase == "download_series" -> "Séries"
            // Unknown phases fall back to the percentage: below 34 shows Canais, 34 to 67 Filmes,
            // 68 and above Séries.
            percent >= 68 -> "Séries"
            percent >= 34 -> "Filmes"
            else -> "Canais"
        }

        runOnUiThread {
            try {
                noteLoginProgress(percent)
                if (loadingOverlay.visibility != View.VISIBLE) {
                    mostrarLoading("")
                }
                val current = loadingProgress.progress
                if (current != percent) {
                    try {
                        // Animates from the value currently shown; if the animator fails, the
                        // value is set directly.
                        ObjectAnimator.ofInt(loadingProgress, "progress", current, percent).apply {
                            duration = 320L
                            interpolator = DecelerateInterpolator()
                        }.start()
                    } catch (_: Exception) {
                        loadingProgress.progress = percent
                    }
                }
                loadingText.text = if (done || percent >= 100) "✓ Pronto" else "Carregando $label"
                loadingPercent.text = "$percent%"
            } catch (_: Exception) {
            }
        }
    }

    private fun preAquecerHomeLoginSeguro() {
        // Daemon thread, so it does not keep the process alive; each step fails on its own without
        // stopping the others.
        thread(start = true, isDaemon = true, name = "login-home-warm") {
            try {
                val repo = IPTVRepo(this@LoginActivity)
                // Pré-carrega os candidatos usados pela Home.
                try {
                    repo.listHomeMovieCandidates(12)
                } catch (_: Exception) {
                }
                try {
                    repo.listHomeSeriesCandidates(12)
                } catch (_: Exception) {
                }
                try {
                    HomeStartupCoordinator.prepareHomeCaches(this@LoginActivity, isLowSpecDeviceForLogin())
                } catch (_: Exception) {
                }
                HomeWarmCache.markHomeReady(ThemeModeResolver.currentTheme(this@LoginActivity))
            } catch (_: Exception) {
            } finally {
                // Set in finally so the open gate is released even when any warm-up step throws.
                loginWarmFinished = true
            }
        }
    }

    private fun isLowSpecDeviceForLogin(): Boolean {
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // If the memory query fails, the device is treated as low-spec, which gives the longer
            // warm-up wait.
            am.isLowRamDevice || am.memoryClass <= 128 || am.largeMemoryClass <= 256
        } catch (_: Exception) {
            true
        }
    }

    private fun abrirPremiumDepoisDoLogin() {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread

            val creds = try {
                AuthSessionManager.getSavedCredentials(this)
            } catch (_: Exception) {
                null
            }

            // Without complete saved credentials the user is sent back to the login form instead
            // of opening the Home.
            if (creds == null || !creds.isComplete()) {
                jaEntrouHome = false
                emRequisicao = false
                esconderLoading()
                textStatus.text = "Não foi possível salvar a sessão. Tente entrar novamente."
                btnLogin.post { focusLogin() }
                return@runOnUiThread
            }

            // Marca a sessão atual como autenticada com o token salvo.
            try {
                val sessionSnapshot = PanelSessionState.snapshot(this)
                PanelSessionState.markAuthenticated(this, sessionSnapshot.token)
            } catch (_: Exception) {
            }

            try {
                // Marca o splash inicial como concluído.
                getSharedPreferences("home_boot_flow", MODE_PRIVATE)
                    .edit()
                    .putBoolean("first_splash_done", true)
                    .apply()
            } catch (_: Exception) {
            }

            val intent = Intent(this, HomeActivity::class.java)
            // Clears the task so that back from the Home does not return to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("start_section", "home")
            intent.putExtra("reload_db", true)
            intent.putExtra("from_login_modal", true)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
    }

    private fun getDeviceMacFormatted(): String {
        val deviceMac = try { DeviceIdentity.normalizedMac(this) } catch (_: Exception) { "" }
        if (deviceMac.isNotBlank() && deviceMac != "00:00:00:00:00:00") return deviceMac
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            for (ni in interfaces) {
                val mac = try { ni.hardwareAddress } catch (_: Exception) { null }
                // Only 6-byte addresses that are not all zero are used.
                if (mac != null && mac.size == 6 && mac.any { it != 0.toByte() }) {
                    val formatted = mac.joinToString(":") { "%02X".format(it) }
                    // The 02:00:00:00:00:00 and all-zero addresses are skipped.
                    if (formatted != "02:00:00:00:00:00" && formatted != "00:00:00:00:00:00") return formatted
                }
            }
        } catch (_: Exception) {
        }
        // Falls back to the all-zero address when nothing usable is found.
        return deviceMac.ifBlank { "00:00:00:00:00:00" }
    }

    private fun getAppVersion(): String {
        return try { packageManager.getPackageInfo(packageName, 0).versionName ?: "-" } catch (_: Exception) { "-" }
    }

    private fun md5Compat(text: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            // Lowercase hex digest; an empty string if MD5 is unavailable.
            md.digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) { "" }
    }

    override fun onBackPressed() {
        // Back is ignored while a request or the move to the Home is in progress.
        if (jaEntrouHome || emRequisicao) return
        mostrarModalSairLogin()
    }

    private fun mostrarModalSairLogin() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_home_exit)
        AppAccentManager.applyToView(dialog.window?.decorView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnNo = dialog.findViewById<Button>(R.id.btnExitNo)
        val btnYes = dialog.findViewById<Button>(R.id.btnExitYes)

        btnNo?.setOnClickListener { dialog.dismiss() }
        btnYes?.setOnClickListener {
            dialog.dismiss()
            finishAffinity()
        }
        // However the dialog is closed, focus goes back to the login button.
        dialog.setOnDismissListener { btnLogin.post { focusLogin() } }

        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Width is 42% of the screen, but never less than 320 dp.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.42f).toInt().coerceAtLeast(dpLogin(320)), ViewGroup.LayoutParams.WRAP_CONTENT)
        btnNo?.post { btnNo.requestFocus() }
    }
}
