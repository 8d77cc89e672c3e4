/*
 * Startup screen that chooses between guest home, cached home, a catalog load, or login. It shares
 * state with M3UCacheService through keys in the "iptv" preferences: download_running,
 * download_phase, download_percent, download_error, cache_pronto and download_progress_at. When a
 * load is needed, the splash resets those keys, asks the service to start, then polls them every
 * 350 ms on the main looper to drive the bar and text. Polling ends by going to login on an error,
 * or to home once completion is confirmed. onDestroy cancels the poll through ticker.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.vellenix.plus.R

class SplashActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the polling runnable so onDestroy can remove it from handler.
     */
    private var ticker: Runnable? = null
    /**
     * Highest progress shown so far. It keeps the bar from moving backwards.
     */
    private var lastProgress = 0
    private var msgAtual = ""
    /**
     * Counts poll ticks since the message last changed. At 8 ticks, about 2.8 s, a new random
     * message is picked and the count resets to 0.
     */
    private var tempoMsg = 0

    private val mensagens = listOf(
        "Só um instante… preparando...",
        "Conectando com nossos servidores…",
        "Carregando seu catálogo premium…",
        "Otimizando a experiência na sua TV…",
        "Aplicando os últimos ajustes…",
        "Quase lá… finalizando..."
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on while a load runs.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.setBackgroundColor(android.graphics.Color.BLACK)

        // Initialized before the logo load below reads BaseUrl.Assets.LOGO.
        BaseUrl.init(this)
        montarSplashLeve()
    }

    private fun montarSplashLeve() {
        if (isFinishing || isDestroyed) return

        setContentView(R.layout.mobile_activity_splash)

        val bg = findViewById<ImageView>(R.id.mobile_splashBg)
        val logo = findViewById<ImageView>(R.id.mobile_splashLogo)
        val txt = findViewById<TextView>(R.id.mobile_splashTxt)
        val bar = findViewById<ProgressBar>(R.id.mobile_splashProgress)
        val content = findViewById<View>(android.R.id.content)

        // Content starts transparent and fades in over 150 ms once backgrounds, logo and theme are
        // applied.
        content.alpha = 0f
        bar.max = 100
        bg.setBackgroundColor(android.graphics.Color.BLACK)

        AuthAssetLoader.loadPremium3Background(this, bg)
        AuthAssetLoader.loadLogo(this, logo, BaseUrl.Assets.LOGO, 164)

        AppAccentManager.applyLoginOrSplashTheme(this, content, bar)
        txt.gravity = android.view.Gravity.CENTER
        txt.textAlignment = View.TEXT_ALIGNMENT_CENTER
        content.animate().alpha(1f).setDuration(150).start()

        iniciarFluxo(txt, bar)
    }

    private fun iniciarFluxo(txt: TextView, bar: ProgressBar) {
        val prefs = mobileSharedPreferences("iptv", 0)

        // Guests skip the credential and cache checks and go straight home.
        if (GuestMode.isGuest(this)) {
            txt.text = "Abrindo modo grátis..."
            bar.progress = 100
            marcarReloadHome()
            irHomeUI()
            return
        }

        val host = prefs.getString("host", "")?.trim().orEmpty()
        val user = prefs.getString("user", "")?.trim().orEmpty()
        val pass = prefs.getString("pass", "")?.trim().orEmpty()
        // All three of host, user and pass must be non-blank. Otherwise the flow goes to login.
        val hasCredentials = host.isNotBlank() && user.isNotBlank() && pass.isNotBlank()

        if (hasCredentials) {
            val cachePronto = prefs.getBoolean("cache_pronto", false)
            val podeReutilizarCache = CatalogCachePolicy.canReuse(
                this,
                host,
                user,
                pass,
                true
            )

            // Home can open without loading when cache_pronto is set and a usable database exists,
            // or when the cache policy allows reuse. The done state is written first so later
            // readers see a finished load.
            if ((cachePronto && CatalogCachePolicy.hasUsableDatabase(this)) || podeReutilizarCache) {
                prefs.edit()
                    .putBoolean("cache_pronto", true)
                    .putBoolean("arquivos_prontos", true)
                    .putBoolean("download_running", false)
                    .putString("download_phase", "done")
                    .putInt("download_percent", 100)
                    .putString("download_error", "")
                    .apply()
                marcarReloadHome()
                irHomeUI()
                return
            }

            // Reaching this point with cache_pronto true means the flag is stale. It must be
            // cleared, because garantirStartServices never starts the service while cache_pronto
            // is true.
            if (cachePronto) {
                prefs.edit()
                    .putBoolean("cache_pronto", false)
                    .putBoolean("arquivos_prontos", false)
                    .putString("download_phase", "waiting_splash")
                    .putInt("download_percent", 0)
                    .apply()
            }

            garantirStartServices()

            val r = object : Runnable {
                override fun run() {
                    tempoMsg++

                    if (msgAtual.isEmpty() || tempoMsg >= 8) {
                        msgAtual = mensagens.random()
                        tempoMsg = 0
                    }

                    val running = prefs.getBoolean("download_running", false)
                    val phase = prefs.getString("download_phase", "").orEmpty()
                    val err = prefs.getString("download_error", "").orEmpty()
                    val realProgress = prefs.getInt("download_percent", 0).coerceIn(0, 100)
                    val pronto = prefs.getBoolean("cache_pronto", false)

                    // Example: after showing 55, a stored 40 still shows 55.
                    val safeProgress = if (realProgress < lastProgress) lastProgress else realProgress
                    lastProgress = safeProgress
                    bar.progress = safeProgress

                    val phaseLabel = when (phase) {
                        "download_live" -> "baixando tv"
                        "download_vod" -> "baixando filmes"
                        "download_series" -> "baixando séries"
                        "index_live" -> "indexando tv"
                        "index_movies" -> "indexando filmes"
                        "index_series" -> "indexando séries"
                        "done" -> "finalizando"
                        "waiting_splash" -> "iniciando carregamento"
                        "index" -> "preparando banco"
                        else -> "processando"
                    }

                    txt.text = if (err.isNotBlank()) {
                        "Erro!\n$err"
                    } else {
                        "Carregando ${bar.progress}%\n$msgAtual\n$phaseLabel"
                    }

                    // An error stops polling and opens login with the error text.
                    if (err.isNotBlank()) {
                        handler.removeCallbacks(this)
                        irLoginUI(err)
                        return
                    }

                    // Because tempoMsg only runs from 0 to 7, tempoMsg % 5 == 0 hits on ticks 0
                    // and 5, so a running load is rechecked about twice per message cycle.
                    // garantirStartServices itself decides whether to start anything.
                    if (!pronto && (!running || tempoMsg % 5 == 0)) {
                        garantirStartServices()
                    }

                    // Finishing needs three things at once: cache_pronto, phase "done", and a
                    // usable database. The flag alone is not trusted.
                    val serviceDoneConfirmado = pronto && phase == "done" && CatalogCachePolicy.hasUsableDatabase(this@SplashActivity)
                    if (serviceDoneConfirmado) {
                        bar.progress = 100
                        handler.removeCallbacks(this)
                        marcarReloadHome()
                        irHomeUI()
                        return
                    }

                    // The poll is rescheduled only when no exit branch returned above.
                    handler.postDelayed(this, 350L)
                }
            }

            ticker = r
            handler.post(r)
        } else {
            irLoginUI()
        }
    }

    private fun garantirStartServices() {
        val prefs = mobileSharedPreferences("iptv", 0)
        val jaRodando = prefs.getBoolean("download_running", false)
        val cachePronto = prefs.getBoolean("cache_pronto", false)
        val last = prefs.getLong("download_progress_at", 0L)
        // A run counts as stale when it is flagged as running but has no progress timestamp, or
        // the last update is over 90 s old. For example, a last update 100 s ago is stale, and
        // stale is passed to requestStart.
        val stale = jaRodando && !cachePronto && (last == 0L || System.currentTimeMillis() - last > 90_000L)
        if ((!jaRodando || stale) && !cachePronto) {
            val generation = prefs.getLong("server_generation", 0L)
            // A blank or missing namespace becomes "default".
            val namespace = prefs.getString("active_server_namespace", "default")?.ifBlank { "default" } ?: "default"
            val started = M3UCacheService.requestStart(this, stale) {
                it.putExtra("server_generation", generation)
                it.putExtra("server_namespace", namespace)
            }
            // On a successful start, progress is set to 1 and the phase to download_live right
            // away, so the poll shows a moving state before the service reports.
            if (started) {
                prefs.edit()
                    .putBoolean("download_running", true)
                    .putBoolean("cache_pronto", false)
                    .putInt("download_percent", 1)
                    .putString("download_phase", "download_live")
                    .putLong("download_progress_at", System.currentTimeMillis())
                    .apply()
            } else if (!prefs.getBoolean("download_running", false)) {
                prefs.edit()
                    .putBoolean("cache_pronto", false)
                    .putString("download_error", "Erro ao iniciar carregamento")
                    .apply()
            }
        }
    }

    private fun marcarReloadHome() {
        mobileSharedPreferences("iptv", 0).edit()
            .putBoolean("force_reload_home", true)
            .apply()
    }

    /**
     * These wrappers run navigation on the UI thread.
     */
    private fun irLoginUI(err: String = "") = runOnUiThread { irLogin(err) }
    private fun irHomeUI() = runOnUiThread { irHome() }

    private fun irLogin(err: String = "") {
        val i = Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (err.isNotBlank()) i.putExtra("load_error", err)
        startActivity(i)
        finish()
    }

    private fun irHome() {
        val i = Intent(this, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Signals HomeActivity to reload its database. force_reload_home is also set in
        // preferences before this.
        i.putExtra("reload_db", true)
        startActivity(i)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the poll so it cannot run against a destroyed activity.
        ticker?.let { handler.removeCallbacks(it) }
    }

    /**
     * super is not called, so Back is ignored while the splash is showing.
     */
    override fun onBackPressed() {
    }
}
