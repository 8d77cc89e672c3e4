package com.vellenix.plus.mobile

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteButton
import com.vellenix.plus.R
import com.vellenix.plus.RenewFeatureGate
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HomeActivity : FragmentActivity() {
    // Buttons
    private lateinit var btnAssistir: Button
    private lateinit var btnPerfil: ImageView
    private var btnHomeCast: MediaRouteButton? = null
    private var homeClock: TextView? = null

    private var floatingHeader: View? = null
    private var floatingMenuButton: ImageView? = null
    private lateinit var homeLogo: ImageView
    private lateinit var homeScroll: NestedScrollView
    private lateinit var rootHome: View

    // Hero
    private lateinit var heroTitle: TextView
    private lateinit var heroRating: TextView
    private lateinit var heroCategory: TextView
    private lateinit var heroYear: TextView
    private lateinit var heroClassification: TextView
    private lateinit var heroOverview: TextView

    /**
     * One worker thread, so theme fetches run one at a time in submission order.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Used until a local or remote theme is applied.
     */
    private var currentTheme: ThemeManager.ThemePayload = ThemeManager.presetFor("premium")

    private fun ajustarLayoutResponsivoHome() {
        val metrics = resources.displayMetrics
        // Density is clamped to at least 1, so on low-density screens dp values are never scaled
        // below their pixel count.
        val density = metrics.density.coerceAtLeast(1f)
        // Prefers the configuration's dp size and falls back to pixels divided by density when it
        // reports 0.
        val screenWidthDp = resources.configuration.screenWidthDp.takeIf { it > 0 }
            ?: (metrics.widthPixels / density).toInt()
        val screenHeightDp = resources.configuration.screenHeightDp.takeIf { it > 0 }
            ?: (metrics.heightPixels / density).toInt()

        // A width of 600 dp or more wins first, whatever the height.
        val heroHeightDp = when {
            screenWidthDp >= 600 -> 320
            screenHeightDp <= 700 -> 220
            screenHeightDp <= 820 -> 238
            else -> 252
        }

        val logoWidthDp = when {
            screenWidthDp <= 340 -> 118
            screenWidthDp <= 380 -> 132
            screenWidthDp <= 430 -> 146
            else -> 160
        }

        val clockMaxWidthDp = when {
            screenWidthDp <= 340 -> 82
            screenWidthDp <= 380 -> 96
            screenWidthDp <= 430 -> 112
            else -> 132
        }

        // Truncates, e.g. 38 dp at density 2.75 gives 104.5, which becomes 104 px.
        fun dp(valueDp: Int): Int = (valueDp * density).toInt()

        // Missing views or layout params here are ignored so a layout variant cannot crash the
        // screen.
        try {
            homeLogo.layoutParams = homeLogo.layoutParams.apply {
                width = dp(logoWidthDp)
            }
            homeClock?.maxWidth = dp(clockMaxWidthDp)

            btnHomeCast?.layoutParams = btnHomeCast?.layoutParams?.apply {
                width = dp(if (screenWidthDp <= 360) 34 else 38)
                height = dp(if (screenWidthDp <= 360) 34 else 38)
            }
        } catch (_: Throwable) { }

        // Outside the try, but a missing hero container is skipped through the null-safe calls.
        findViewById<View>(R.id.mobile_heroContainer)?.layoutParams =
            findViewById<View>(R.id.mobile_heroContainer)?.layoutParams?.apply {
                height = dp(heroHeightDp)
            }
    }



    private fun configurarAcoesHomeReferencia() {
        // Renew opens through RenewFeatureGate instead of an intent; an unknown id does nothing.
        fun abrirDestinoHome(destino: Int) {
            val intent = when (destino) {
                R.id.mobile_homeActionLive -> Intent(this, LiveActivity::class.java)
                R.id.mobile_homeActionMovies -> Intent(this, MoviesActivity::class.java)
                R.id.mobile_homeActionSeries -> Intent(this, SeriesActivity::class.java)
                R.id.mobile_homeActionKids -> Intent(this, KidsActivity::class.java)
                R.id.mobile_homeActionRetro -> Intent(this, RetroGamesActivity::class.java)
                R.id.mobile_homeActionRenew -> {
                    RenewFeatureGate.openMobile(this)
                    return
                }
                else -> return
            }
            abrirTela(intent)
        }

        findViewById<View>(R.id.mobile_homeActionLive)?.setOnClickListener {
            abrirDestinoHome(R.id.mobile_homeActionLive)
        }
        findViewById<View>(R.id.mobile_homeActionMovies)?.setOnClickListener {
            abrirDestinoHome(R.id.mobile_homeActionMovies)
        }
        findViewById<View>(R.id.mobile_homeActionSeries)?.setOnClickListener {
            abrirDestinoHome(R.id.mobile_homeActionSeries)
        }

        findViewById<View>(R.id.mobile_homeActionRetro)?.let { actionView ->
            actionView.visibility = if (RetroAccessManager.isEnabled(this)) View.VISIBLE else View.GONE
            actionView.setOnClickListener {
                abrirDestinoHome(R.id.mobile_homeActionRetro)
            }
        }
        // The cached value above is shown at once; this callback may change it later, so it checks
        // first that the activity is still alive.
        RetroAccessManager.refresh(this) { enabled ->
            if (isFinishing || isDestroyed) return@refresh
            findViewById<View>(R.id.mobile_homeActionRetro)?.visibility =
                if (enabled) View.VISIBLE else View.GONE
        }

        findViewById<View>(R.id.mobile_homeActionKids)?.let { actionView ->
            actionView.visibility = if (ContentAccessManager.isKidsTabAllowed(this)) View.VISIBLE else View.GONE
            actionView.setOnClickListener {
                abrirDestinoHome(R.id.mobile_homeActionKids)
            }
        }

        findViewById<View>(R.id.mobile_homeActionRenew)?.let { actionView ->
            actionView.visibility = if (RenewFeatureGate.isEnabled(this)) View.VISIBLE else View.GONE
            actionView.setOnClickListener {
                abrirDestinoHome(R.id.mobile_homeActionRenew)
            }
        }

        // Remote flags run after the per-manager checks and set both Renew and Retro visibility;
        // whichever callback finishes last decides. Kids is not affected.
        RemoteFeatureFlags.refresh(this) { flags ->
            if (isFinishing || isDestroyed) return@refresh
            findViewById<View>(R.id.mobile_homeActionRenew)?.visibility =
                if (flags.renewEnabled) View.VISIBLE else View.GONE
            findViewById<View>(R.id.mobile_homeActionRetro)?.visibility =
                if (flags.retroEnabled) View.VISIBLE else View.GONE
        }

        try {
            AppAccentManager.applyToView(findViewById(R.id.mobile_rootHome))
        } catch (_: Throwable) { }
    }

    /**
     * Any matching heuristic counts as an emulator; a failure while reading Build fields yields
     * false.
     */
    private fun isEmulator(): Boolean {
        return try {
            val f = Build.FINGERPRINT.lowercase(Locale.US)
            val m = Build.MODEL.lowercase(Locale.US)
            val manuf = Build.MANUFACTURER.lowercase(Locale.US)
            val brand = Build.BRAND.lowercase(Locale.US)
            val product = Build.PRODUCT.lowercase(Locale.US)
            f.contains("generic") ||
                f.contains("unknown") ||
                m.contains("emulator") ||
                m.contains("android sdk built for") ||
                manuf.contains("genymotion") ||
                brand.startsWith("generic") ||
                product.contains("sdk") ||
                product.contains("emulator")
        } catch (_: Throwable) {
            false
        }
    }



    /**
     * Placeholder screen built in code; if building it throws, the activity finishes rather than
     * showing a half-made screen.
     */
    private fun mostrarHomeSegura() {
        try {
            window.statusBarColor = Color.BLACK
            window.navigationBarColor = Color.BLACK

            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24))
                setBackgroundColor(Color.BLACK)
            }

            val titulo = TextView(this).apply {
                text = "Preparando o aplicativo"
                setTextColor(Color.WHITE)
                textSize = 20f
                gravity = Gravity.CENTER
            }

            val texto = TextView(this).apply {
                text = "Aguarde enquanto o catálogo é organizado."
                setTextColor(Color.parseColor("#CCFFFFFF"))
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(0, dpToPx(10), 0, 0)
            }

            root.addView(titulo)
            root.addView(texto)
            setContentView(root)

            // Aguarda um pouco antes de verificar a sessão.
            mainHandler.postDelayed({
                continuarHomeSeguraQuandoSessaoPronta()
            }, 1400L)
        } catch (_: Throwable) {
            try { finish() } catch (_: Throwable) { }
        }
    }


    private fun continuarHomeSeguraQuandoSessaoPronta(tentativa: Int = 0) {
        // Runs from delayed posts, so the activity may already be closing by the time it fires.
        if (isFinishing || isDestroyed) return

        try {
            val prefs = mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
            val hostPrefs = prefs.getString("host", "").orEmpty().trim()
            val userPrefs = prefs.getString("user", "").orEmpty().trim()
            val passPrefs = prefs.getString("pass", "").orEmpty().trim()

            val creds = try { UserDB(this).get() } catch (_: Throwable) { null }
            val hostDb = creds?.get("dns").orEmpty().trim()
            val userDb = creds?.get("username").orEmpty().trim()
            val passDb = creds?.get("password").orEmpty().trim()

            // A session counts only when host, user and password are non-blank in both the "iptv"
            // prefs and UserDB; one blank value in either store fails the check.
            val temSessao = hostPrefs.isNotBlank() && userPrefs.isNotBlank() && passPrefs.isNotBlank() &&
                hostDb.isNotBlank() && userDb.isNotBlank() && passDb.isNotBlank()

            if (temSessao) {
                // CLEAR_TOP plus finish() leaves SplashActivity in place of this screen.
                startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
                return
            }

            // Durante a carência do login, tenta novamente antes de forçar o logout.
            if (PanelSessionState.isInLoginGrace(this, 30_000L) && tentativa < 18) {
                mainHandler.postDelayed({ continuarHomeSeguraQuandoSessaoPronta(tentativa + 1) }, 1500L)
                return
            }

            MacPanelSync.forcarLogout(this, "Acesso não configurado. Faça login novamente.", "local_session_missing")
        } catch (_: Throwable) {
            // On an exception, retry only inside the grace window; once the window closes or 18
            // tries are used, this stops without logging out.
            if (PanelSessionState.isInLoginGrace(this, 30_000L) && tentativa < 18) {
                mainHandler.postDelayed({ continuarHomeSeguraQuandoSessaoPronta(tentativa + 1) }, 1500L)
            }
        }
    }

    /**
     * Mode is reset to AUTO on every call. With forceRemote the local theme is not applied, and a
     * null remote result leaves the current theme unchanged.
     */
    private fun sincronizarTema(forceRemote: Boolean = false) {
        ThemeManager.setMode(this, ThemeManager.Mode.AUTO)

        if (!forceRemote) {
            aplicarTema(ThemeManager.getEffectiveTheme(this))
        }

        exec.execute {
            val payload = ThemeManager.fetchRemoteTheme(this)
            if (payload != null) {
                mainHandler.post {
                    if (!isFinishing && !isDestroyed) {
                        aplicarTema(payload)
                    }
                }
            }
        }
    }



    private fun configurarAnimacaoHeaderExemplo() {
        val header = floatingHeader ?: return
        header.visibility = View.GONE
        header.alpha = 0f
        header.translationY = -dpToPx(12).toFloat()
        homeLogo.alpha = 1f
        btnPerfil.alpha = 0.92f
        floatingMenuButton?.setOnClickListener {
            SideMenuHelper.open(this)
        }

        homeScroll.setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, _ ->
            val start = 0f
            val end = 150f
            // Maps the first 150 px of scroll to 0..1. For example, scrollY 75 gives 0.5: header
            // alpha 0.5, logo scale 0.96, profile alpha 0.745.
            val progress = ((scrollY.toFloat() - start) / (end - start)).coerceIn(0f, 1f)

            // The header stays GONE until progress passes 0.04, i.e. about 6 px of scroll.
            header.visibility = if (progress > 0.04f) View.VISIBLE else View.GONE
            header.alpha = progress
            header.translationY = dpToPx((-12 + (12 * progress))).toFloat()
            homeLogo.alpha = (1f - progress).coerceIn(0f, 1f)
            // Profile alpha fades from 0.92 down to 0.55 and never below.
            btnPerfil.alpha = (0.92f - (0.35f * progress)).coerceIn(0.55f, 0.92f)
            val scale = 1f - (0.08f * progress)
            homeLogo.scaleX = scale
            homeLogo.scaleY = scale
        })
    }



    /**
     * The theme is recorded even when views are not bound yet; styling is skipped in that case.
     */
    private fun aplicarTema(theme: ThemeManager.ThemePayload) {
        currentTheme = theme

        if (!::btnAssistir.isInitialized) return

        rootHome.setBackgroundColor(Color.BLACK)

        AppAccentManager.styleBottomMenu(this, R.id.mobile_menuHome)
        AppAccentManager.styleHomePrimaryButton(btnAssistir, this)
        AppAccentManager.styleTopActionButtons(
            this,
            R.id.mobile_btnPerfil,
            R.id.mobile_btnHomeCast,
            R.id.mobile_btnFloatingCast
        )

        aplicarPerfilDiscretoHome()
        aplicarBotoesCastDiscretos()

        // Hero
        heroTitle.setTextColor(theme.textOnAccent)
        // Rating keeps a fixed color regardless of the theme.
        heroRating.setTextColor(Color.parseColor("#FFD966"))
        heroCategory.setTextColor(theme.textOnAccent)
        heroYear.setTextColor(theme.textOnAccent)
        heroClassification.setTextColor(theme.textOnAccent)
        // Overview uses the theme text color at 86% alpha.
        heroOverview.setTextColor(adjustAlpha(theme.textOnAccent, 0.86f))

        marcarMenuSelecionado(R.id.mobile_menuHome)
        atualizarDotsHero(false)
    }

}
