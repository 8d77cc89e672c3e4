package com.vellenix.plus

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import java.util.Locale

/**
 * Home screen whose sections, streaming buttons and delayed loads depend on the theme string in
 * currentRenderedTheme.
 */
class VxLauncherBridgeActivity : LocalizedActivity() {

    private var btnDisney: ImageButton? = null
    private var btnAppleTv: ImageButton? = null
    private var btnPrime: ImageButton? = null
    private var btnNetflix: ImageButton? = null
    private var btnGloboplay: ImageButton? = null
    private var btnParamount: ImageButton? = null
    private var btnHbo: ImageButton? = null
    private var btnNovelas: ImageButton? = null
    private var btnCrunchy: ImageButton? = null
    private var btnAnime: ImageButton? = null

    private var txtTop10Label: TextView? = null
    private var top10Container: LinearLayout? = null

    private var txtTop10SeriesLabel: TextView? = null
    private var top10SeriesContainer: LinearLayout? = null
    private var jogosPremiumContainer: LinearLayout? = null
    private var txtJogosPremiumLabel: TextView? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var activityAtiva = false
    private var currentRenderedTheme: String = "premium"
    private var disableHeavyUi = false

    private fun dp(valor: Int): Int {
        // Truncates rather than rounds. For example, 20 dp at density 2.625 gives 52.5, which
        // becomes 52 px.
        return (valor * resources.displayMetrics.density).toInt()
    }

    private fun navBg(context: Context, isFocused: Boolean): GradientDrawable {
        val accent = AppAccentManager.getAccentColor(context)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(20).toFloat()
            setColor(
                if (isFocused) {
                    // Alpha 54 of 255 gives the accent at about 21% opacity as the focus fill.
                    Color.argb(54, Color.red(accent), Color.green(accent), Color.blue(accent))
                } else {
                    Color.TRANSPARENT
                }
            )
            setStroke(
                if (isFocused) dp(2) else 0,
                if (isFocused) accent else Color.TRANSPARENT
            )
        }
    }

    private fun normalizeButton(context: Context, button: Button?) {
        if (button == null) return

        button.tag = null
        // Sets the starting look from the current focus, before the focus listener exists.
        button.background = navBg(context, button.hasFocus())

        // Each failure is swallowed so that the remaining resets still run.
        try {
            button.backgroundTintList = null
        } catch (_: Exception) {

        }

        try {
            button.foreground = null
        } catch (_: Exception) {

        }

        // defaultFocusHighlightEnabled only exists from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                button.defaultFocusHighlightEnabled = false
            } catch (_: Exception) {

            }
        }

        button.stateListAnimator = null
        button.isAllCaps = false
        button.isSelected = false
        button.isActivated = false
        button.isPressed = false
        button.alpha = 1f
        button.scaleX = 1f
        button.scaleY = 1f
        button.setTextColor(if (button.hasFocus()) Color.BLACK else Color.WHITE)

        // Replaces any earlier focus listener. A focused button is scaled up by 3% and gets black
        // text.
        button.setOnFocusChangeListener { view, hasFocus ->
            val safe = view as? Button ?: return@setOnFocusChangeListener
            safe.background = navBg(context, hasFocus)
            safe.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
            safe.isSelected = false
            safe.isActivated = false
            safe.isPressed = false
            safe.clearAnimation()
            safe.animate().cancel()
            safe.scaleX = if (hasFocus) 1.03f else 1f
            safe.scaleY = if (hasFocus) 1.03f else 1f
            safe.invalidate()
        }

        // Runs on a later main-loop pass and re-applies the unfocused look, overwriting state set
        // in between. A focused button is left as the listener styled it.
        button.post {
            if (!button.hasFocus()) {
                button.background = navBg(context, false)
                button.setTextColor(Color.WHITE)
                button.isSelected = false
                button.isActivated = false
                button.isPressed = false
                button.scaleX = 1f
                button.scaleY = 1f
                button.invalidate()
            }
        }
    }

    private fun setupButtonIcon(context: Context, button: Button?, iconRes: Int) {
        if (button == null) return

        // If the drawable is missing or fails to load, the button is left unchanged.
        val drawable = try {
            ContextCompat.getDrawable(context, iconRes)
        } catch (_: Exception) {
            null
        } ?: return

        // The kids icon is drawn at 72x34 dp and all other icons at 42x24 dp.
        val width = dp(if (iconRes == R.drawable.kids) 72 else 42)
        val height = dp(if (iconRes == R.drawable.kids) 34 else 24)
        drawable.setBounds(0, 0, width, height)

        button.text = ""
        button.gravity = Gravity.CENTER
        button.compoundDrawablePadding = 0
        button.setCompoundDrawables(drawable, null, null, null)

        // Only the futbol icon gets a 126 dp minimum width. Other buttons keep their current
        // minimums.
        val sportsMinWidth = if (iconRes == R.drawable.futbol) dp(126) else button.minWidth
        button.minWidth = sportsMinWidth
        button.minimumWidth = if (iconRes == R.drawable.futbol) dp(126) else button.minimumWidth
    }

    private fun openPrimarySection(section: String) {
        if (section == "games") {
            // Games open only from inside the access callback, never directly.
            RetroPanelAccessManager.ensureAllowed(this) {
                startActivity(Intent(this, TFA17::class.java))
            }
            return
        }
        if (section == "channels" || section == "live") {
            ChannelScreenRouter.open(this)
            return
        }
        // In premium_4 unknown sections fall back to LiveActivity. In other themes they fall back
        // to the router's channel intent.
        val intent = if (currentRenderedTheme == "premium_4") {
            when (section) {
                "home", "explore" -> Intent(this, HomeActivity::class.java).putExtra("start_section", "home")
                "live", "channels" -> Intent(this, LiveActivity::class.java)
                "movies" -> Intent(this, MoviesActivity::class.java)
                "series" -> Intent(this, SeriesActivity::class.java)
                "sports" -> Intent(this, ClassificacaoActivity::class.java)
                "kids" -> Intent(this, KidsContentActivity::class.java)
                "games" -> Intent(this, TFA17::class.java)
                else -> Intent(this, LiveActivity::class.java)
            }
        } else {
            when (section) {
                "movies" -> Intent(this, MoviesActivity::class.java)
                "series" -> Intent(this, SeriesActivity::class.java)
                "kids" -> Intent(this, KidsActivity::class.java)
                "live" -> ChannelScreenRouter.intent(this)
                "games" -> Intent(this, TFA17::class.java)
                "channels" -> ChannelScreenRouter.intent(this)
                else -> ChannelScreenRouter.intent(this)
            }
        }
        startActivity(intent)
    }

    /**
     * Starts loading a 12%-scale thumbnail of the background before launching. A failure here does
     * not stop the screen from opening.
     */
    private fun abrirClassificacaoComFundoPronto() {
        try {
            Glide.with(this)
                .load(R.drawable.fut)
                .thumbnail(0.12f)
                .preload()
        } catch (_: Exception) {
        }
        startActivity(Intent(this, ClassificacaoActivity::class.java))
    }

    private fun configurarBotoesStreaming(theme: String) {
        // Only premium, premium_2 and premium_3 show streaming buttons. Every other theme hides
        // them.
        if (theme != "premium" && theme != "premium_2" && theme != "premium_3") {
            esconderStreaming()
            return
        }

        setupProvider(this, btnNetflix, "Netflix", R.drawable.ic_netflix)
        setupProvider(this, btnHbo, "HBO", R.drawable.ic_hbo)
        setupProvider(this, btnCrunchy, "Crunchyroll", R.drawable.ic_crunch)
        setupProvider(this, btnDisney, "Disney", R.drawable.ic_disney)
        setupProvider(this, btnPrime, "Prime video", R.drawable.ic_prime)
        setupProvider(this, btnGloboplay, "Globoplay", R.drawable.ic_globoplay)
        setupProvider(this, btnParamount, "Paramount+", R.drawable.ic_paramount)
        setupProvider(this, btnAppleTv, "Apple TV", R.drawable.ic_appletv)
        setupProvider(this, btnNovelas, "Globoplay", R.drawable.ic_globoplay)

        setupDoramas(this, btnAnime)
        AppAccentManager.applyToActivity(this, false)
    }

    private fun setupProvider(context: Context, button: ImageButton?, name: String, logo: Int) {
        if (button == null) return
        // Trimmed and lowercased with Locale.US, so case or padding in the theme string does not
        // change the background chosen.
        val isPremium3 = currentRenderedTheme.trim().lowercase(Locale.US) == "premium_3"
        button.setBackgroundResource(
            if (isPremium3) R.drawable.bg_premium3_ref_provider_button
            else R.drawable.selector_streaming_focus
        )
        button.tag = "accentFocus"
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        button.visibility = android.view.View.VISIBLE

        // Each listener captures its own name and logo, which are passed as extras to the browse
        // screen.
        button.setOnClickListener {
            context.startActivity(
                Intent(context, VxBrowseNodeActivity::class.java)
                    .putExtra("provider", name)
                    .putExtra("provider_logo_res", logo)
            )
        }
    }

    private fun setupDoramas(context: Context, button: ImageButton?) {
        if (button == null) return

        button.setBackgroundResource(R.drawable.selector_streaming_focus)
        button.tag = "accentFocus"
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        button.visibility = android.view.View.VISIBLE

        // Sets dorama mode on and anime mode off explicitly, and sends the alias list with the
        // intent.
        button.setOnClickListener {
            context.startActivity(
                Intent(context, VxBrowseNodeActivity::class.java)
                    .putExtra("provider", "Doramas")
                    .putExtra("provider_logo_res", R.drawable.ic_animes)
                    .putExtra("is_dorama_mode", true)
                    .putExtra("is_anime_mode", false)
                    .putStringArrayListExtra(
                        "provider_aliases",
                        arrayListOf(
                            "Doramas",
                            "Dorama",
                            "K-Drama",
                            "KDrama",
                            "KDramas",
                            "Coreano",
                            "Coreanos",
                            "Asiáticos",
                            "Asiatico",
                            "Asian Drama",
                            "C-Drama",
                            "J-Drama",
                            "Romance Coreano"
                        )
                    )
            )
        }
    }

    private fun carregarConteudoPorTema(theme: String) {
        when (theme) {
            "premium" -> {
                renderizarTop10FilmesCache()
                renderizarTop10SeriesCache()
                carregarTop10(false)
                // Series load after movies, 220 ms later (700 ms with heavy UI disabled). The task
                // is skipped if the activity is no longer active when it fires.
                mainHandler.postDelayed({
                    if (!activityAtiva) return@postDelayed
                    carregarTop10Series(false)
                }, if (disableHeavyUi) 700L else 220L)
            }
            "premium_2" -> {
                // premium_2 detaches the series top 10 and shows the daily games section instead.
                clearTop10SeriesSection(detach = true)
                renderizarTopEmAltaPremium2Cache()
                renderizarJogosCache()
                jogosPremiumContainer?.visibility = android.view.View.VISIBLE
                txtJogosPremiumLabel?.text = "Jogos do Dia"
                txtJogosPremiumLabel?.visibility = android.view.View.VISIBLE

                carregarTopEmAltaPremium2(false)

                // These snapshots must be taken before syncAsync starts, or the callback would
                // compare post-sync values with themselves and never see a change.
                val beforeSportsKey = AppGeneralConfig.sportsApiUrl(this)
                val beforeTokenKey = AppGeneralConfig.sportsApiToken(this)
                val beforeTmdbKey = AppGeneralConfig.tmdbApiKey(this)
                // Recarrega jogos e destaques quando a sincronização altera a configuração.
                AppGeneralConfig.syncAsync(this, true) { result ->
                    if (!activityAtiva || isFinishing || isDestroyed) return@syncAsync
                    // Compares the sports URL and token read before the sync with their values
                    // now. A change in either, or a sync that reports an update, forces the games
                    // list to reload.
                    val sportsChanged = beforeSportsKey != AppGeneralConfig.sportsApiUrl(this) || beforeTokenKey != AppGeneralConfig.sportsApiToken(this)
                    val tmdbChanged = beforeTmdbKey != AppGeneralConfig.tmdbApiKey(this)
                    if (sportsChanged || result.updated) carregarJogosPremium2(true)
                    if (tmdbChanged || (beforeTmdbKey.isBlank() && AppGeneralConfig.tmdbApiKey(this).isNotBlank())) {
                        carregarTopEmAltaPremium2(true)
                    }
                }
                // This reload runs whether or not the sync changes anything. It waits 1200 ms when
                // heavy UI is disabled and 420 ms otherwise.
                mainHandler.postDelayed({
                    if (!activityAtiva) return@postDelayed
                    carregarJogosPremium2(true)
                }, if (disableHeavyUi) 1200L else 420L)
            }
            "premium_4" -> {
               ocultarPremium4CardsPesados()
                renderizarRecentAddedCache()
               // If the cache already holds enough top movies and a fresh hero, the above-fold
               // section is marked ready and nothing is fetched. Otherwise the fetch runs with
               // forceRefresh false.
               if (hasTopMoviesMinItems() && HomeMemoryCache.hasFreshPremium3Hero()) {
                   try {
                       HomeWarmCache.markPremium3AboveFoldReady()
                   } catch (_: Exception) {
                   }
                } else {
                   mainHandler.postDelayed({
                       if (!activityAtiva) return@postDelayed
                       carregarRecentAddedPremium3(forceRefresh = false)
                   }, if (disableHeavyUi) 220L else 48L)
                }
            }
            "premium_3" -> {
                renderizarRecentAddedCache()
                val premium3Hero = HomeMemoryCache.getPremium3HeroStaleOrNull()
                // The cached hero may be stale or null. It is trusted only if it is fresh and the
                // resolver reports it complete.
                val heroLooksTrustworthy = HomeMemoryCache.hasFreshPremium3Hero() &&
                    Premium3TmdbHeroResolver.isComplete(premium3Hero)
                if (hasTopMoviesMinItems() && heroLooksTrustworthy) {
                    try {
                        HomeWarmCache.markPremium3AboveFoldReady()
                    } catch (_: Exception) {
                    }
                } else {
                    mainHandler.postDelayed({
                        if (!activityAtiva) return@postDelayed
                        // Unlike premium_4, this theme always forces a refresh when the cache is
                        // not trusted.
                        carregarRecentAddedPremium3(forceRefresh = true)
                    }, if (disableHeavyUi) 220L else 48L)
                }
            }
            "classic" -> {
                // The classic theme hides every content section and starts no loads.
                top10Container?.visibility = android.view.View.GONE
                txtTop10Label?.visibility = android.view.View.GONE
                top10SeriesContainer?.visibility = android.view.View.GONE
                txtTop10SeriesLabel?.visibility = android.view.View.GONE
                jogosPremiumContainer?.visibility = android.view.View.GONE
                txtJogosPremiumLabel?.visibility = android.view.View.GONE
            }
        }
    }

}
