/*
 * Starts the TV home by first showing a splash screen, then taking one of three paths: an
 * automatic MAC-based trial, a direct redirect to HomeActivity, or a wait for general config sync
 * followed by warming caches, resolving the theme and starting HomeActivity once preload is ready.
 * The same class also holds the home rendering code for each theme: top movie and series shelves,
 * the premium_3 hero, premium_4 rotating tiles and the day's games list. It also handles
 * expiration text, full list updates, APK download and install, remote commands, and matching a
 * game's channel names to local live channels. Callbacks, executor tasks and polling runnables
 * share the activityAtiva flag and the finishing/destroyed checks, and they stop once those turn
 * false. onDestroy cancels the scheduled tasks, clears the handlers and shuts the worker executors
 * down, so every scheduled callback must tolerate running after teardown has begun.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.io.File
import java.net.NetworkInterface
import java.net.URLEncoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import com.vellenix.plus.mobile.PlayerActivity
import com.vellenix.plus.mobile.MovieDetailsActivity

/**
 * Deprecation warnings are suppressed for the whole class because it uses the older
 * Resources.updateConfiguration, startActivityForResult, drawing cache and broadcast registration
 * calls.
 */
@Suppress("DEPRECATION")
class VxLauncherBridgeActivity : LocalizedActivity() {

    /**
     * Intent extra keys and preference keys for the bridge and for screens that hand data to it,
     * plus static helpers that flatten and dedupe game JSON and wire the provider buttons, which
     * the TV home can call through the companion.
     */
    companion object {
        /**
         * The extra values must stay identical to the string literals read in isAutoMacTrialFlow
         * and iniciarTesteAutomaticoNaPonte, which do not use these constants; changing only one
         * side silently disables the trial hand-off.
         */
        const val EXTRA_AUTO_MAC_TRIAL = "vx_auto_mac_trial"
        const val EXTRA_AUTO_MAC_TRIAL_MAC = "vx_auto_mac_trial_mac"
        const val EXTRA_TRIAL_USER = "vx_trial_user"
        const val EXTRA_TRIAL_PASS = "vx_trial_pass"
        const val EXTRA_TRIAL_EXPIRATION = "vx_trial_expiration"
        const val EXTRA_TRIAL_DNS = "vx_trial_dns"
        const val EXTRA_TRIAL_DNS_LIST = "vx_trial_dns_list"
        const val EXTRA_TRIAL_PREFILL_READY = "vx_trial_prefill_ready"

        /**
         * Preference file names and keys; PREF_APP is read in attachBaseContext, while other
         * methods use the literal strings "app_settings" and "home_cache" with the same values.
         */
        private const val PREF_APP = "app_settings"
        private const val PREF_HOME = "home_cache"
        private const val KEY_APP_TIMEZONE = "app_timezone"
        private const val KEY_APP_LANG = "app_lang"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_THEME_MANUAL = "theme_manual"
        private const val KEY_THEME_API = "theme_api"
        private const val KEY_USER_VENCIMENTO_MILLIS = "user_vencimento_millis"
        private const val KEY_USER_VENCIMENTO_TEXT = "user_vencimento_text"
        private const val KEY_USER_VENCIMENTO_AT = "user_vencimento_at"
        /**
         * 600000 ms is ten minutes, the same window renderizarVencimentoDoCache writes as 10 * 60
         * * 1000L when it decides whether the cached expiration text may be shown.
         */
        private const val USER_VENCIMENTO_TTL_MS = 600000L
        private const val MODAL_TIPO_VENCIDO = "vencido"
        private const val MODAL_TIPO_AVISO = "aviso"
        private const val KEY_LAST_VENCIMENTO_MODAL_TYPE = "last_vencimento_modal_type"
        private const val KEY_LAST_VENCIMENTO_MODAL_AT = "last_vencimento_modal_at"

        /**
         * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
         */
        private const val AVISO_VENCIMENTO_JANELA_MS = 3L * 24L * 60L * 60L * 1000L
        /**
         * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000, the kind of interval
         * deveMostrarModalVencimento compares against the last time a modal of the same type was
         * shown.
         */
        private const val AVISO_MODAL_INTERVALO_MS = 12L * 60L * 60L * 1000L
        /**
         * Splash timing bounds. requestCoreLaunchWhenHomeReady uses the same numbers as literals:
         * 140 or 700 ms minimum visible time, and a 650 or 3200 ms safety timeout.
         */
        private const val BRIDGE_MIN_CACHED_ACCESS_MS = 140L
        private const val BRIDGE_MIN_FIRST_ACCESS_MS = 700L
        private const val BRIDGE_MAX_CACHED_VISIBLE_MS = 650L
        private const val BRIDGE_MAX_VISIBLE_MS = 3200L

        // Estados de um jogo na grade de jogos
        private const val JOGO_AO_VIVO = 0
        /**
         * These values match the integers classificarStatusJogo returns and abrirPlayerDoJogo
         * switches on: 0 live, 1 waiting, 2 unavailable, 3 finished.
         */
        private const val JOGO_AGENDADO = 1
        private const val JOGO_INDISPONIVEL = 2
        private const val JOGO_ENCERRADO = 3

        /**
         * Recursively walks a game payload object and appends every game found under the known
         * array names into out, tagging each with a route. vistos is shared across the whole walk
         * and across routes, so a game met twice is kept only once.
         */
        private fun baixarJogosPremium2JsonAnexarWalk(
            competicoesAoVivo: Boolean,
            vistos: HashSet<String>,
            out: JSONArray,
            obj: JSONObject,
            statusPadrao: String,
            nivel: Int
        ) {
            // Depth guard: anexar starts at level 0, so levels 0 through 4 are read and anything
            // nested deeper is ignored, which also bounds the recursion on self-similar payloads.
            if (nivel > 4) return
            // When the caller marks the route as live-only, every array reached through a generic
            // name is tagged "ao_vivo" regardless of the default passed for this level.
            val statusAtual = if (competicoesAoVivo) "ao_vivo" else statusPadrao
            val nomes = listOf("jogos", "items", "partidas", "matches", "events", "games")
            for (nome in nomes) {
                val arr = obj.optJSONArray(nome)
                if (arr != null) anexarArray(vistos, out, arr, statusAtual)
            }
            // Arrays named after a route always carry that route's own tag, even in a live-only
            // walk. anexarArray still keeps an item's existing rota_origem, so a tag already
            // present in the data wins.
            obj.optJSONArray("ao_vivo")?.let { anexarArray(vistos, out, it, "ao_vivo") }
            obj.optJSONArray("hoje")?.let { anexarArray(vistos, out, it, "hoje") }
            obj.optJSONArray("amanha")?.let { anexarArray(vistos, out, it, "amanha") }

            // Objects keyed by a route name are walked one level deeper with that route as the
            // default status; the live-only flag travels down unchanged.
            obj.optJSONObject("ao_vivo")?.let {
                baixarJogosPremium2JsonAnexarWalk(competicoesAoVivo, vistos, out, it, "ao_vivo", nivel + 1)
            }
            obj.optJSONObject("hoje")?.let {
                baixarJogosPremium2JsonAnexarWalk(competicoesAoVivo, vistos, out, it, "hoje", nivel + 1)
            }
            obj.optJSONObject("amanha")?.let {
                baixarJogosPremium2JsonAnexarWalk(competicoesAoVivo, vistos, out, it, "amanha", nivel + 1)
            }

            // Generic wrapper keys can hold either an array, appended directly, or an object,
            // walked deeper; both keep the current level's status.
            val nestedKeys = listOf("data", "result", "payload", "response")
            for (key in nestedKeys) {
                obj.optJSONArray(key)?.let { anexarArray(vistos, out, it, statusAtual) }
                obj.optJSONObject(key)?.let { baixarJogosPremium2JsonAnexarWalk(competicoesAoVivo, vistos, out, it, statusAtual, nivel + 1) }
            }
        }

        /**
         * Returns the first non-empty game array found by depth-first search, unlike the walk
         * above, which merges all of them. For example, with {"data":{"jogos":[...]}} level 0
         * finds no named array and "data" is an object rather than an array, so the search
         * recurses into "data" and returns its "jogos".
         */
        private fun parseJogosPremium2FindArray(obj: JSONObject?, nivel: Int = 0): JSONArray? {
            if (obj == null || nivel > 4) return null
            val nomes = listOf("jogos", "items", "partidas", "matches", "events", "games", "ao_vivo")
            for (nome in nomes) {
                obj.optJSONArray(nome)?.let { if (it.length() > 0) return it }
            }
            // "data" is accepted as an array only after every named key has been tried at this
            // level, so a "jogos" array at the same level takes precedence.
            obj.optJSONArray("data")?.let { if (it.length() > 0) return it }
            val nestedKeys = listOf("data", "result", "payload", "response", "hoje", "amanha")
            for (key in nestedKeys) {
                val found = parseJogosPremium2FindArray(obj.optJSONObject(key), nivel + 1)
                if (found != null) return found
            }
            return null
        }

        /**
         * Returns the first listed field whose trimmed value is neither blank nor the text "null"
         * (any case), or "" when none qualifies; callers pass the aliases in order of preference.
         */
        private fun parseJogosPremium2Field(obj: JSONObject, vararg names: String): String {
            for (name in names) {
                val value = obj.optString(name, "").trim()
                if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value
            }
            return ""
        }

        /**
         * Merges one channel into a map keyed by its normalized name. Blank incoming logo, stream
         * or EPG values keep what an earlier entry with the same key already had, and an existing
         * liveItem is always carried over. Example: adding "Canal 2" with no logo and then "canal
         * 2" with a logo leaves one entry named "canal 2" that has the logo.
         */
        private fun parseJogosPremium2AddCanal(
            activity: VxLauncherBridgeActivity,
            map: LinkedHashMap<String, SportChannel>,
            nome: String?,
            logo: String?,
            streamUrl: String?,
            epg: String?
        ) {
            val nomeLimpo = nome?.trim().orEmpty()
            if (nomeLimpo.isBlank()) return

            // normCanal can reduce a name made only of symbols, such as "---", to an empty key,
            // and such names are dropped instead of colliding under "".
            val key = activity.normCanal(nomeLimpo)
            if (key.isBlank()) return

            val atual = map[key]
            // The logo is normalized before the blank check, so a relative path becomes a full URL
            // under BASE_URL, and a blank one falls back to the earlier entry's logo.
            val logoLimpa = activity.normalizarUrlImagem((logo ?: "").trim())
                .ifBlank { atual?.imgUrl.orEmpty() }
            val streamLimpa = (streamUrl ?: "").trim().ifBlank { atual?.streamUrl.orEmpty() }
            val epgLimpo = (epg ?: "").trim().ifBlank { atual?.epg.orEmpty() }
            val liveItem = atual?.liveItem

            map[key] = SportChannel(
                nome = nomeLimpo,
                imgUrl = logoLimpa,
                streamUrl = streamLimpa,
                epg = epgLimpo,
                liveItem = liveItem
            )
        }

        /**
         * Adds a trimmed, non-blank value to the ordered set; the LinkedHashSet keeps first-insert
         * order and ignores repeats, so gerarTentativasCanalJogo's priority order is preserved.
         */
        private fun adicionarTentativa(
            tentativas: LinkedHashSet<String>,
            valor: String?
        ) {
            val limpo = valor?.trim().orEmpty()
            if (limpo.isNotBlank()) {
                tentativas.add(limpo)
            }
        }

        /**
         * Appends game objects from one array into destino, deduped through visto by a key of
         * league, date, time, home team and away team. Each item is copied so that adding
         * rota_origem never changes the source array.
         */
        private fun anexarArray(
            visto: HashSet<String>,
            destino: JSONArray,
            dados: JSONArray,
            rotaOrigem: String
        ) {
            for (i in 0 until dados.length()) {
                val origem = dados.optJSONObject(i) ?: continue
                // A JSON round-trip copy; putting a field into the original would also alter the
                // array that baixarJogosPremium2FindArray or a later route could read.
                val item = JSONObject(origem.toString())

                // An item that already names its route keeps it; only untagged items receive the
                // route of the array they came from.
                if (item.optString("rota_origem").isBlank()) {
                    item.put("rota_origem", rotaOrigem)
                }

                // Each part takes its primary field or falls back to an alias, then is trimmed and
                // lowercased. For example, liga "Liga X", hora "20:00", time1 "A" and time2 "B"
                // with no date give the key "liga x##20:00#a#b".
                val chave = listOf(
                    item.optString("liga").ifBlank { item.optString("competicao") },
                    item.optString("data").ifBlank { item.optString("data_jogo") },
                    item.optString("hora").ifBlank { item.optString("horario") },
                    item.optString("time_casa").ifBlank { item.optString("time1") },
                    item.optString("time_fora").ifBlank { item.optString("time2") }
                ).joinToString("#") { it.trim().lowercase() }

                // An item with all five parts empty yields "####", which carries no identity, so
                // it is skipped rather than made the one survivor of every empty item.
                if (chave.replace("#", "").isBlank()) continue

                // visto.add returns false for a repeat. baixarJogosPremium2Json processes the live
                // route first, so a game listed both live and today keeps the live tag.
                if (visto.add(chave)) {
                    destino.put(item)
                }
            }
        }

        /**
         * Botões de provedor, da ponte e da home da TV: cada um abre a tela do seu provedor.
         */
        internal fun setupStreamingButtons(activity: Activity, theme: String) {
            // Looks each button up by id on the given activity; a layout without that id gives
            // null, and setupProvider returns without doing anything.
            fun botao(id: Int): ImageButton? = activity.findViewById(id)
            setupProvider(activity, botao(R.id.btnNetflix), "Netflix", R.drawable.ic_netflix, theme)
            setupProvider(activity, botao(R.id.btnHbo), "HBO", R.drawable.ic_hbo, theme)
            setupProvider(activity, botao(R.id.btnCrunchy), "Crunchyroll", R.drawable.ic_crunch, theme)
            setupProvider(activity, botao(R.id.btnDisney), "Disney", R.drawable.ic_disney, theme)
            setupProvider(activity, botao(R.id.btnPrime), "Prime video", R.drawable.ic_prime, theme)
            setupProvider(activity, botao(R.id.btnGloboplay), "Globoplay", R.drawable.ic_globoplay, theme)
            setupProvider(activity, botao(R.id.btnParamount), "Paramount+", R.drawable.ic_paramount, theme)
            setupProvider(activity, botao(R.id.btnAppleTv), "Apple TV", R.drawable.ic_appletv, theme)
            // btnNovelas sends the same provider name and logo as btnGloboplay, so both open the
            // same browse screen.
            setupProvider(activity, botao(R.id.btnNovelas), "Globoplay", R.drawable.ic_globoplay, theme)

            // The btnAnime id is wired to the Doramas setup, which sends dorama mode and a list of
            // alias names instead of a single provider.
            setupDoramas(activity, botao(R.id.btnAnime))
        }

        /**
         * Styles one provider button and makes it open StreamingBrowseActivity with the provider
         * name and logo resource. Only the theme "premium_3", after trimming and lowercasing, gets
         * the dedicated button background.
         */
        internal fun setupProvider(context: Context, button: ImageButton?, name: String, logo: Int, theme: String) {
            if (button == null) return
            val isPremium3 = theme.trim().lowercase(Locale.US) == "premium_3"
            button.setBackgroundResource(
                if (isPremium3) R.drawable.bg_premium3_ref_provider_button
                else R.drawable.selector_streaming_focus
            )
            button.tag = "accentFocus"
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.visibility = android.view.View.VISIBLE

            // The click captures the context passed in, so the browse screen is started from
            // whichever activity set the button up.
            button.setOnClickListener {
                context.startActivity(
                    Intent(context, StreamingBrowseActivity::class.java)
                        .putExtra("provider", name)
                        .putExtra("provider_logo_res", logo)
                )
            }
        }

        /**
         * Same styling as setupProvider but always uses the streaming focus selector, whatever the
         * theme, and passes extras that switch the browse screen into dorama mode.
         */
        internal fun setupDoramas(context: Context, button: ImageButton?) {
            if (button == null) return

            button.setBackgroundResource(R.drawable.selector_streaming_focus)
            button.tag = "accentFocus"
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.visibility = android.view.View.VISIBLE

            // The alias list gives the browse screen several spellings to match category names
            // against; the order of the list is kept as written.
            button.setOnClickListener {
                context.startActivity(
                    Intent(context, StreamingBrowseActivity::class.java)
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
    }

    /**
     * Any Throwable from the session guard counts as no session, which sends the caller to the
     * login or forced-logout path instead of crashing.
     */
    private fun hasCompletePanelSession(): Boolean {
        return try {
            SessionPersistenceGuard.hasUsableSession(this)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Elapsed-realtime moment the splash was shown; 0 means it was never shown, and the launch
     * poller then treats the whole safety timeout as already elapsed.
     */
    private var bridgeShownAtElapsed: Long = 0L

    /**
     * Wraps the base context in the saved language before super attaches it, so resources inflated
     * from the first layout already use that locale; a missing value means pt_BR.
     */
    override fun attachBaseContext(newBase: Context) {
        val sp = newBase.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE)
        val lang = sp.getString(KEY_APP_LANG, "pt_BR") ?: "pt_BR"
        super.attachBaseContext(wrapLocale(newBase, lang))
    }

    /**
     * Order matters here: the language is applied before super.onCreate, and the trial branch
     * returns before any session check, because a trial device has no session yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        aplicarIdiomaAtual()
        super.onCreate(savedInstanceState)
        activityAtiva = true

        // Trial flow: the splash shows progress text while a test account is created, then
        // LoginActivity takes over; nothing else in onCreate runs.
        if (isAutoMacTrialFlow()) {
            autoTrialFlowActive = true
            showAutoTrialBridgeScreen()
            iniciarTesteAutomaticoNaPonte()
            return
        }

        // When a usable session exists, the home is opened directly and this activity finishes;
        // otherwise the splash path continues.
        if (redirectToSelectedLegacyHomeIfNeeded()) return

        showBridgePreloadScreen()
        aguardarConfiguracaoGeralAntesDaPonte()
    }

    /**
     * Redirects straight to HomeActivity when the requested section is home or explore and there
     * is a session or login grace period. Returns true only when it has started HomeActivity and
     * finished this screen.
     */
    private fun redirectToSelectedLegacyHomeIfNeeded(): Boolean {
        val requested = intent?.getStringExtra("start_section").orEmpty().ifBlank { "home" }
        // Any other requested section stays on the bridge path, where
        // requestCoreLaunchWhenHomeReady later forwards it.
        if (requested != "home" && requested != "explore") return false
        // Without a session this returns false; the bridge then runs
        // iniciarPonteDepoisDaConfiguracaoGeral, which performs the forced logout.
        if (!hasCompletePanelSession() && !PanelSessionState.isInLoginGrace(this)) return false

        ThemeModeResolver.currentTheme(this)
        startActivity(
            Intent(this, HomeActivity::class.java).apply {
                // All incoming extras are copied first, then start_section is overwritten with
                // "home", so explore is never forwarded as such.
                intent?.extras?.let { putExtras(it) }
                putExtra("start_section", "home")
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        )
        finish()
        return true
    }

    /**
     * Runs the bridge start exactly once, either when the general config sync answers or after 2.6
     * s, whichever comes first. If the sync reports a changed language, the app is restarted
     * instead.
     */
    private fun aguardarConfiguracaoGeralAntesDaPonte() {
        // The gate is reset before anything is scheduled, so a repeat call can run continuar
        // again.
        bridgeGeneralConfigGate.set(false)

        val continuar = Runnable {
            // compareAndSet lets only the first caller through; the timeout and the sync callback
            // race, and the loser returns without doing anything.
            if (!bridgeGeneralConfigGate.compareAndSet(false, true)) return@Runnable
            // Re-checked because the timeout or callback can fire after the user has left or the
            // activity was destroyed.
            if (!activityAtiva || isFinishing || isDestroyed) return@Runnable
            AppLanguageManager.applyToResources(this)
            AppUiTranslator.translateNow(this)
            iniciarPonteDepoisDaConfiguracaoGeral()
        }

        // Segue mesmo que a sincronização demore demais
        mainHandler.postDelayed(continuar, 2600L)

        // Only continuar is gated, so a language change reported after the timeout has already run
        // still restarts the app.
        AppGeneralConfig.syncAsync(this, true) { result ->
            if (result.languageChanged && activityAtiva && !isFinishing && !isDestroyed) {
                AppLanguageManager.restartApp(this)
            } else {
                continuar.run()
            }
        }
    }

    private var heroStripContainer: LinearLayout? = null

    /**
     * Set in iniciarPonteDepoisDaConfiguracaoGeral; reading it earlier throws, so only code that
     * runs after that point may use it.
     */
    private lateinit var performanceProfile: TvPerformanceProfile
    /**
     * Derived from the "cache_pronto" flag: without a ready catalog this is the first load,
     * otherwise secondAccessMode shortens the splash wait.
     */
    private var firstLoadMode: Boolean = false
    private var secondAccessMode: Boolean = false

    /**
     * Set by detectarPerfilMemoria; when true, delays grow, prefetch counts shrink, images are
     * smaller and TMDB lookups for the top shelves are skipped.
     */
    private var disableHeavyUi: Boolean = false

    private var lowRamDevice: Boolean = false

    /**
     * Panel base used by normalizarUrlImagem to turn relative image paths into full URLs.
     */
    private val BASE_URL: String = VxEndpointRuntime.PANEL_BASE
    private val UPDATE_API: String = VxEndpointRuntime.Api.CHECK_UPDATE

    /**
     * Read through a getter on every access, so a key delivered by a later config sync is used
     * without rebuilding anything; PREMIUM3_TMDB_KEY reads the same source.
     */
    private val TMDB_KEY: String
        get() = AppGeneralConfig.tmdbApiKey()

    private val PREMIUM3_TMDB_KEY: String
        get() = AppGeneralConfig.tmdbApiKey()

    /**
     * Built on first use; low-spec devices get a 12 s read timeout instead of 20 s, and connection
     * failures are retried by the client.
     */
    private val http: OkHttpClient by lazy(LazyThreadSafetyMode.NONE) {
        AppHttpClientFactory.newBuilder(applicationContext)
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(if (isLowSpecHint()) 12 else 20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Each worker executor has one thread, so tasks sent to the same executor run one after
     * another in submit order, and a slow request delays the tasks queued behind it.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A separate handler for the clock, so iniciarRelogio can clear every pending clock tick
     * without touching callbacks on mainHandler.
     */
    private val clockHandler = Handler(Looper.getMainLooper())

    /**
     * miscExec serves the theme fetch, panel flags, hero fetch, games card and premium_4 tiles;
     * topExec the top shelves; jogosExec the games refresh; recentExec the recent and trending
     * lists and opening items.
     */
    private val miscExec: ExecutorService = Executors.newSingleThreadExecutor()
    private val topExec: ExecutorService = Executors.newSingleThreadExecutor()
    private val jogosExec: ExecutorService = Executors.newSingleThreadExecutor()
    private val recentExec: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Four threads serve account monitoring and the remote command reader. removeOnCancelPolicy
     * drops cancelled periodic tasks from the queue instead of leaving them until their next run
     * time.
     */
    private val scheduleExec: ScheduledExecutorService = ScheduledThreadPoolExecutor(4).apply {
        removeOnCancelPolicy = true
    }

    /**
     * Checked by every delayed runnable and background callback before touching views; set false
     * in irParaLogin and onDestroy so late callbacks return early.
     */
    private var activityAtiva: Boolean = true

    private var expirationReceiverRegistered = false

    /**
     * Receives expiration updates sent inside the app; onResume registers it and onPause
     * unregisters it, so updates only reach a visible screen.
     */
    private val expirationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other actions are ignored, even though only this action is in the registered filter.
            if (intent?.action != "com.vellenix.plus.ACTION_EXPIRATION_UPDATED") return

            val expirationText = intent.getStringExtra("expiration_text")
                .orEmpty()
                .trim()

            // Sem vencimento no aviso: nada a atualizar na tela.
            if (expirationText.isBlank()) return

            if (isFinishing || isDestroyed) return

            aplicarVencimentoAtualizadoAoVivo(expirationText)
        }
    }

    /**
     * Volatile so a read from any thread sees the value written on the main thread by
     * carregarFlagsUiDoPainel.
     */
    @Volatile
    private var vencimentoModalEnabledFromPanel = true

    /**
     * The last remote command run; the reader skips a command equal to this, so the same command
     * sent twice in a row runs only once.
     */
    private var ultimoCmd: String = ""
    private var updateRefreshingHome = false

    /**
     * Set from preload callbacks on other threads and read by the launch poller on the main
     * thread, hence atomic.
     */
    private val homePreloadReady = AtomicBoolean(false)
    /**
     * One-shot gate for aguardarConfiguracaoGeralAntesDaPonte.
     */
    private val bridgeGeneralConfigGate = AtomicBoolean(false)
    /**
     * The trial countdown runs 30 s before auto-login is opened.
     */
    private val autoTrialPropagationWaitMs = 30000L

    /**
     * Client for trial creation, with longer read and write timeouts; callTimeout caps the whole
     * call at 60 s including retries.
     */
    private val trialHttp: OkHttpClient by lazy(LazyThreadSafetyMode.NONE) {
        AppHttpClientFactory.newBuilder(applicationContext)
            .retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Request code for the unknown-sources settings screen, matched in onActivityResult to resume
     * the pending install.
     */
    private val REQ_UNKNOWN_SOURCES = 9101
    /**
     * Allows one list update at a time; released on failure, on error, or when
     * atualizarHomeCompleta runs after success.
     */
    private val updateInProgress = AtomicBoolean(false)

    /**
     * Per-card rotation state keyed by the card view id: the items shown, the current index, and
     * the runnable that advances it.
     */
    private val premium4TileItems = linkedMapOf<Int, List<TmdbShelfItem>>()
    private val premium4TileIndex = linkedMapOf<Int, Int>()
    private val premium4TileRunnables = linkedMapOf<Int, Runnable>()

    /**
     * Created on first use, so the trial flow, which never binds the VPN button, does not create
     * it; onDestroy releases it only outside that flow.
     */
    private val homeVpnUi: HomeVpnUiDelegate by lazy(LazyThreadSafetyMode.NONE) {
        HomeVpnUiDelegate(this)
    }

    private val JOGOS_CACHE_PREF = "jogos_cache_home"
    private val JOGOS_CACHE_KEY_PREMIUM2 = "json_premium2"
    private val JOGOS_CACHE_TIME_PREMIUM2 = "time_premium2"
    /**
     * 900000 ms is fifteen minutes, the default age limit in carregarCacheJogos.
     */
    private val JOGOS_CACHE_TTL_MS = 900000L
    private val tzSPHome: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")

    /**
     * The theme being rendered, set in buscarTemaERenderizar; several helpers compare it after
     * trimming and lowercasing to choose layouts and styles.
     */
    private var currentRenderedTheme: String = ""

    /**
     * Volatile because the trial thread and the main thread both read it; every trial step stops
     * once it is false.
     */
    @Volatile private var autoTrialFlowActive: Boolean = false

    /**
     * The pending countdown tick, kept so a new countdown, a failure or onDestroy can remove it
     * from mainHandler.
     */
    private var autoTrialCountdownRunnable: Runnable? = null

    private lateinit var bgHome: ImageView
    private var btnAnime: ImageButton? = null
    private var btnAppleTv: ImageButton? = null
    private var btnClassificacao: Button? = null
    private var btnClassificacaoHome: Button? = null
    private lateinit var btnConfigHome: View
    private var btnCrunchy: ImageButton? = null
    private var btnDisney: ImageButton? = null
    private var btnFeaturedWatch: View? = null
    private var btnGames: Button? = null
    private var btnGloboplay: ImageButton? = null
    private var btnHbo: ImageButton? = null
    private var btnHome: Button? = null
    private lateinit var btnKids: Button
    private lateinit var btnLive: Button
    private lateinit var btnLoginHome: View
    private lateinit var btnMovies: Button
    private var btnNetflix: ImageButton? = null
    private var btnNovelas: ImageButton? = null
    private var btnParamount: ImageButton? = null
    private var btnPrime: ImageButton? = null
    private lateinit var btnRenovar: Button
    private lateinit var btnSeries: Button
    private lateinit var btnUpdateHome: View
    private var btnVpnHome: View? = null
    private var cardKids: View? = null
    private var cardNovelas: View? = null
    private var cardReleases: View? = null
    private var cardTrendingMovie: View? = null
    private var cardTrendingSeries: View? = null
    /**
     * coreLaunchPolling stops a second poller from starting; coreLaunchScheduled marks that
     * HomeActivity has already been started.
     */
    private var coreLaunchPolling = false
    private var coreLaunchScheduled = false
    private var currentFeaturedMovie: MovieItem? = null
    private var homeUiStarted = false
    private var imgFeaturedBackdrop: ImageView? = null
    private var imgKids: ImageView? = null
    private var imgLogoHome: ImageView? = null
    private var imgNovelas: ImageView? = null
    private var imgReleases: ImageView? = null
    private var imgTrendingMovie: ImageView? = null
    private var imgTrendingSeries: ImageView? = null
    private var jogosPremiumAdapter: LegacySportGamesPremiumAdapter? = null
    private var jogosPremiumContainer: LinearLayout? = null
    private var kidsShelfContainer: LinearLayout? = null
    private var launchesContainer: LinearLayout? = null
    /**
     * Guards single instances of the expiration modal and the update modal; each is reset by its
     * dialog's dismiss listener.
     */
    private var modalAberto = false
    private var modalUpdateAberto = false
    private var novelasShelfContainer: LinearLayout? = null
    /**
     * The downloaded APK, kept while the user is on the unknown-sources settings screen so
     * onActivityResult can install it.
     */
    private var pendingInstallFile: File? = null
    private var premium2TrendingAdapter: Premium2TrendingAdapter? = null
    private var premium4Kids: TmdbShelfItem? = null
    private var premium4Novelas: TmdbShelfItem? = null
    private var premium4Releases: TmdbShelfItem? = null
    private var premium4TrendingMovie: TmdbShelfItem? = null
    private var premium4TrendingSeries: TmdbShelfItem? = null
    private var recyclerHeroStrip: RecyclerView? = null
    private var recyclerJogosPremium: RecyclerView? = null
    private var recyclerKidsShelf: RecyclerView? = null
    private var recyclerLaunches: RecyclerView? = null
    private var recyclerNovelasShelf: RecyclerView? = null
    private var recyclerTop10: RecyclerView? = null
    private var recyclerTop10Series: RecyclerView? = null
    private var remoteCmdTask: ScheduledFuture<*>? = null
    private lateinit var repo: IPTVRepo
    private var themeFetchStarted = false
    private var top10Adapter: Top10Adapter? = null
    private var top10Container: LinearLayout? = null
    private var top10SeriesAdapter: Top10SeriesAdapter? = null
    private var top10SeriesContainer: LinearLayout? = null
    private lateinit var txtClock: TextView
    private var txtFeaturedBadge: TextView? = null
    private var txtFeaturedOverview: TextView? = null
    private var txtFeaturedStars: TextView? = null
    private var txtFeaturedTitle: TextView? = null
    private var txtGreeting: TextView? = null
    private var txtHeaderVencimento: TextView? = null
    private var txtJogosPremiumLabel: TextView? = null
    private var txtKidsShelfLabel: TextView? = null
    private var txtKidsTitle: TextView? = null
    private var txtLaunchesLabel: TextView? = null
    private var txtNovelasShelfLabel: TextView? = null
    private var txtNovelasTitle: TextView? = null
    private var txtReleasesTitle: TextView? = null
    private var txtTop10Label: TextView? = null
    private var txtTop10SeriesLabel: TextView? = null
    private var txtTrendingMovieTitle: TextView? = null
    private var txtTrendingSeriesTitle: TextView? = null
    private var txtVencimento: TextView? = null
    private var updateDownloadDialog: Dialog? = null
    private var updateListDialog: Dialog? = null
    private var updateListHandler: Handler? = null
    private var updateListPercentText: TextView? = null
    private var updateListPhaseText: TextView? = null
    private var updateListProgressBar: ProgressBar? = null
    private var updatePercentText: TextView? = null
    private var updateProgressBar: ProgressBar? = null
    private var updateProgressHandler: Handler? = null
    internal var updateReceiver: BroadcastReceiver? = null
    private var userTask: ScheduledFuture<*>? = null

    /**
     * Treats the device as low spec when the system flags it as low RAM or the per-app memory
     * class is 128 MB or less; any error also counts as low spec.
     */
    private fun isLowSpecHint(): Boolean = try {
        val activityManager = getSystemService(android.content.Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.isLowRamDevice || activityManager.memoryClass <= 128
    } catch (_: Exception) {
        true
    }

    /**
     * Same file as PREF_HOME; it holds the expiration cache and the last-modal markers.
     */
    private fun getHomePrefs(): SharedPreferences = getSharedPreferences("home_cache", MODE_PRIVATE)

    /**
     * Reads the literal key equal to EXTRA_AUTO_MAC_TRIAL; a missing extra means false.
     */
    private fun isAutoMacTrialFlow(): Boolean =
        intent?.getBooleanExtra("vx_auto_mac_trial", false) == true

    /**
     * Shows the splash with an indeterminate bar and text for trial creation and keeps the screen
     * on. Layout failures are swallowed, and later steps look views up as nullable so they still
     * run.
     */
    private fun showAutoTrialBridgeScreen() {
        bridgeShownAtElapsed = SystemClock.elapsedRealtime()
        try {
            setContentView(R.layout.activity_splash)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            val bar = findViewById<ProgressBar?>(R.id.splashProgress)
            val txt = findViewById<TextView?>(R.id.splashTxt)
            bar?.apply {
                visibility = View.VISIBLE
                isIndeterminate = true
                max = 100
                progress = 0
            }
            txt?.apply {
                visibility = View.VISIBLE
                text = "Gerando teste automático..."
            }

            ApiBranding.loadApiLogo(findViewById(R.id.splashLogo))
        } catch (_: Exception) {
        }
    }

    /**
     * Starts the trial: uses prefilled credentials when the intent carries them, otherwise creates
     * a test on a background thread. Retries up to three attempts in total, waiting 1.2 s after
     * the first failure and 2.4 s after the second.
     */
    private fun iniciarTesteAutomaticoNaPonte(tentativa: Int = 1) {
        if (!autoTrialFlowActive || isFinishing || isDestroyed) return

        // With prefill ready, the countdown starts from intent data and no network call is made.
        val prefillReady = intent?.getBooleanExtra("vx_trial_prefill_ready", false) == true
        if (prefillReady) {
            val user = intent?.getStringExtra("vx_trial_user").orEmpty().trim()
            val pass = intent?.getStringExtra("vx_trial_pass").orEmpty().trim()
            val dns = intent?.getStringExtra("vx_trial_dns").orEmpty().trim()
            val dnsList = intent?.getStringArrayListExtra("vx_trial_dns_list").orEmpty()
            val exp = intent?.getStringExtra("vx_trial_expiration").orEmpty().trim()

            // Both user and password are required; with either one missing, the prefill is ignored
            // and the API call below is made.
            if (user.isNotBlank() && pass.isNotBlank()) {
                iniciarContagemAtivacaoNaPonte(
                    TrialApiClient.Result(
                        status = "success",
                        username = user,
                        password = pass,
                        provider = "panel",
                        dns = dns,
                        dnsList = dnsList,
                        expiration = exp
                    )
                )
                return
            }
        }

        // The MAC from the extra comes first, then the device's normalized MAC; an exception gives
        // "" so the blank check below can fail cleanly.
        val macInput = intent?.getStringExtra("vx_auto_mac_trial_mac").orEmpty()
            .ifBlank { try { DeviceIdentity.normalizedMac(this) } catch (_: Exception) { "" } }
        // A MAC that normalizes to blank stops the flow with a message, and the user is later sent
        // to login.
        val macAddress = DeviceIdentity.normalizeMac(macInput)

        if (macAddress.isBlank()) {
            falharTesteAutomaticoNaPonte("Não foi possível identificar o MAC do aparelho.")
            return
        }

        val txt = findViewById<TextView?>(R.id.splashTxt)
        // The first attempt and the retries show different texts, so the user can tell a retry is
        // running.
        txt?.text = if (tentativa <= 1) "Gerando teste automático..." else "Confirmando teste automático..."
        findViewById<ProgressBar?>(R.id.splashProgress)?.isIndeterminate = true

        // Network work runs on a plain daemon thread; the result is handed back through
        // mainHandler.
        Thread {
            // The last four hex digits name the client: "AA:BB:CC:DD:EE:FF" becomes
            // "AABBCCDDEEFF", then "EEFF", giving "Cliente MAC EEFF".
            val suffix = macAddress.replace(":", "")
                .uppercase(Locale.US)
                .takeLast(4)
                .ifBlank { "TV" }
            // The whatsapp value keeps only the MAC's digits, takes the last 11 and left-pads with
            // zeros: "AA:BB:CC:11:22:33" gives digits "112233", sent as "00000112233".
            val result = TrialApiClient.create(
                client = trialHttp,
                url = VxEndpointRuntime.Api.TESTE,
                mac = macAddress,
                deviceType = "tv",
                name = "Cliente MAC $suffix",
                whatsapp = macAddress.filter { it.isDigit() }.takeLast(11).padStart(11, '0'),
                automatic = true
            )

            // Checked again on the main thread, since the user may have left during the request.
            mainHandler.post {
                if (!autoTrialFlowActive || isFinishing || isDestroyed) return@post

                if (result.isSuccess) {
                    iniciarContagemAtivacaoNaPonte(result)
                } else if (result.retryable && tentativa < 3) {
                    // The delay grows with the attempt: 1200 ms after attempt 1, 2400 ms after
                    // attempt 2.
                    mainHandler.postDelayed({
                        iniciarTesteAutomaticoNaPonte(tentativa + 1)
                    }, 1_200L * tentativa)
                } else {
                    falharTesteAutomaticoNaPonte(result.message.ifBlank { "Não foi possível gerar o teste automático." })
                }
            }
        }.apply {
            // A daemon thread does not keep the process alive if the app is closing during the
            // request.
            name = "vx-auto-trial"
            isDaemon = true
        }.start()
    }

    /**
     * Counts 30 s on the splash with a determinate bar, ticking every 250 ms, then opens login
     * with the trial credentials.
     */
    private fun iniciarContagemAtivacaoNaPonte(result: TrialApiClient.Result) {
        if (!autoTrialFlowActive || isFinishing || isDestroyed) return

        val bar = findViewById<ProgressBar?>(R.id.splashProgress)
        val txt = findViewById<TextView?>(R.id.splashTxt)
        bar?.apply {
            visibility = View.VISIBLE
            isIndeterminate = false
            max = 100
            progress = 0
        }

        val startedAt = SystemClock.elapsedRealtime()
        // A countdown already running is removed first, so two tickers never advance the bar
        // together.
        autoTrialCountdownRunnable?.let { mainHandler.removeCallbacks(it) }

        val runnable = object : Runnable {
            override fun run() {
                if (!autoTrialFlowActive || isFinishing || isDestroyed) return

                // Elapsed time is measured from one elapsed-realtime start and clamped at zero, so
                // wall-clock changes do not affect it.
                val elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
                val restante = (autoTrialPropagationWaitMs - elapsed).coerceAtLeast(0L)
                // Seconds are rounded up: 12,001 ms left gives (12,001 + 999) / 1000 = 13, so the
                // label shows 1 s until the time is fully spent.
                val segundos = ((restante + 999L) / 1000L).toInt()
                // For example, 15,000 ms elapsed of 30,000 gives 50; values outside 0..100 are
                // clamped.
                val progresso = (elapsed * 100L / autoTrialPropagationWaitMs).toInt().coerceIn(0, 100)

                bar?.progress = progresso
                txt?.text = if (segundos > 0) {
                    "Teste criado. Ativando acesso... ${segundos}s"
                } else {
                    "Acesso pronto. Entrando automaticamente..."
                }

                // On reaching zero the runnable stops re-posting itself and hands off to login.
                if (restante <= 0L) {
                    autoTrialCountdownRunnable = null
                    abrirLoginDepoisDoTeste(result)
                } else {
                    mainHandler.postDelayed(this, 250L)
                }
            }
        }

        autoTrialCountdownRunnable = runnable
        mainHandler.post(runnable)
    }

    /**
     * Builds the LoginActivity intent from the trial result and ends this task. The trial flag is
     * cleared first, so onResume, onPause and onDestroy stop treating this screen as the trial.
     */
    private fun abrirLoginDepoisDoTeste(result: TrialApiClient.Result) {
        if (!autoTrialFlowActive || isFinishing || isDestroyed) return
        autoTrialFlowActive = false

        // The ordered set puts the main DNS first and keeps list order after it, dropping blanks
        // and duplicates.
        val orderedDns = LinkedHashSet<String>()
        result.dns?.takeIf { it.isNotBlank() }?.let { orderedDns.add(it) }
        result.dnsList.filter { it.isNotBlank() }.forEach { orderedDns.add(it) }
        // Chooses the main DNS, or the first list entry when the main one is blank.
        val chosenDns = result.dns?.takeIf { it.isNotBlank() }
            ?: orderedDns.firstOrNull().orEmpty()

        // Without a DNS, user and password an auto-login cannot work, so the failure path sends
        // the user to login with a message instead.
        if (chosenDns.isBlank() || result.username.isNullOrBlank() || result.password.isNullOrBlank()) {
            falharTesteAutomaticoNaPonte("Teste criado, mas o painel não devolveu todos os dados de acesso.")
            return
        }

        // CLEAR_TASK with NEW_TASK makes login the only screen in the task, so Back cannot return
        // to this splash.
        val i = Intent(this, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("auto_login", true)
            putExtra("trial_wait_completed", true)
            putExtra("prefill_dns", chosenDns)
            putExtra("prefill_user", result.username)
            putExtra("prefill_pass", result.password)
            putExtra("prefill_vencimento", result.expiration)
            putStringArrayListExtra("prefill_dns_list", ArrayList(orderedDns))
        }
        startActivity(i)
        finish()
    }

    /**
     * Stops the trial, shows the message on the splash for 1.5 s, then opens login carrying the
     * message.
     */
    private fun falharTesteAutomaticoNaPonte(message: String) {
        if (isFinishing || isDestroyed) return
        autoTrialFlowActive = false
        autoTrialCountdownRunnable?.let { mainHandler.removeCallbacks(it) }
        autoTrialCountdownRunnable = null

        findViewById<ProgressBar?>(R.id.splashProgress)?.apply {
            isIndeterminate = false
            progress = 0
        }
        findViewById<TextView?>(R.id.splashTxt)?.text = message

        // The delay lets the message be read; it is cancelled implicitly if the activity is
        // finishing or destroyed by then.
        mainHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            val i = Intent(this, LoginActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("login_message", message)
            }
            startActivity(i)
            finish()
        }, 1_500L)
    }

    /**
     * Plain splash with only the logo; recording the time here starts the clock that the launch
     * poller's minimum and timeout use.
     */
    private fun showBridgePreloadScreen() {
        bridgeShownAtElapsed = SystemClock.elapsedRealtime()
        try {
            setContentView(R.layout.activity_splash)
            findViewById<ProgressBar?>(R.id.splashProgress)?.visibility = View.GONE
            findViewById<TextView?>(R.id.splashTxt)?.visibility = View.GONE
            ApiBranding.loadApiLogo(findViewById(R.id.splashLogo))
        } catch (_: Exception) {
        }
    }

    /**
     * Runs once after config sync: checks the session, profiles the device, restores caches,
     * starts background warm-ups, resolves the theme and begins polling for the home launch.
     */
    private fun iniciarPonteDepoisDaConfiguracaoGeral() {
        if (!hasCompletePanelSession() && !PanelSessionState.isInLoginGrace(this)) {
            MacPanelSync.forcarLogout(this, "Acesso não configurado. Faça login novamente.")
            finish()
            return
        }
        // The memory profile must be set before the deferred preload reads disableHeavyUi.
        detectarPerfilMemoria()
        performanceProfile = TvPerformanceProfiles.detect(this)
        repo = IPTVRepo(this)

        // "cache_pronto" decides whether this is a first load, with a longer splash wait, or a
        // later access, with the shorter one.
        val cachePronto = getSharedPreferences("iptv", MODE_PRIVATE).getBoolean("cache_pronto", false)
        firstLoadMode = !cachePronto
        secondAccessMode = cachePronto

        // The disk cache is restored into memory only when a catalog was already built.
        if (cachePronto) {
            try { HomeDiskCache.restoreToMemory(this) } catch (_: Exception) {}
        }
        // An instant visual snapshot counts as ready, letting the poller launch after the short
        // minimum.
        try { Premium4HomeCache.restoreToMemory(this, includeFullSnapshot = true) } catch (_: Exception) {}
        val instantVisualReady = try { Premium4HomeCache.hasInstantVisualSnapshot() } catch (_: Exception) { false }
        homePreloadReady.set(instantVisualReady)

        // Catalog preload starts 7 s later on weak devices, or 3.2 s later otherwise, at minimum
        // priority, using application context so it does not hold this activity.
        Thread({
            try {
                Thread.sleep(if (performanceProfile.lowSpec || disableHeavyUi) 7_000L else 3_200L)
                VxCoreStartupPreloader.start(applicationContext, IPTVRepo(applicationContext), performanceProfile)
            } catch (_: Exception) {
            }
        }, "vx-catalog-preload-deferred").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }

        try {
            // Warms the home data for up to 6.5 s; the callback marks ready on success or when a
            // visual snapshot exists.
            Premium4StartupPreloader.startHomeWarm(
                context = applicationContext,
                repo = repo,
                timeoutMs = 6_500L,
                forceRemote = false,
                callback = { ready ->
                    if (ready || Premium4HomeCache.hasInstantVisualSnapshot()) {
                        homePreloadReady.set(true)
                    }
                }
            )
        } catch (_: Exception) {}

        // When warm data is missing, the access, continue-watching and auto-update warm-ups run
        // now; otherwise they run 1.8 s or 0.9 s later, after the home has started.
        HomeStartupCoordinator.prepareHomeCaches(this, performanceProfile.lowSpec || disableHeavyUi)
        val jaHaDadosQuentes = try {
            HomeWarmCache.hasFreshHomeReady() || HomeMemoryCache.hasAnyWarmData()
        } catch (_: Exception) {
            false
        }
        if (!jaHaDadosQuentes) {
            try { ContentAccessManager.warm(this) } catch (_: Exception) {}
            try { ContinueWatchingSyncManager.warm(this) } catch (_: Exception) {}
            try { HomeAutoUpdateManager.checkAndStartIfNeeded(this) } catch (_: Exception) {}
        } else {
            // Warm data is already available, so the remaining warm-ups are deferred
            mainHandler.postDelayed({
                if (!activityAtiva || isFinishing || isDestroyed) return@postDelayed
                try { ContentAccessManager.warm(this) } catch (_: Exception) {}
                try { ContinueWatchingSyncManager.warm(this) } catch (_: Exception) {}
                try { HomeAutoUpdateManager.checkAndStartIfNeeded(this) } catch (_: Exception) {}
            }, if (disableHeavyUi) 1_800L else 900L)
        }

        // A transparent window keeps the splash from flashing a dark background during the
        // hand-off.
        activityAtiva = true
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.decorView.setBackgroundColor(Color.TRANSPARENT)
        try { window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) } catch (_: Exception) {}
        // Resolving the theme also starts the launch poller.
        buscarTemaERenderizar()

        // The app update check waits 5 s on weak devices and 2.5 s otherwise, so it does not
        // compete with startup.
        mainHandler.postDelayed({
            if (!activityAtiva || isFinishing || isDestroyed) return@postDelayed
            try { verificarAtualizacao() } catch (_: Exception) {}
        }, if (disableHeavyUi) 5_000L else 2_500L)
    }

    private fun getAppPrefs(): SharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE)

    /**
     * Maps the saved language ("es", "en", anything else pt-BR) onto the default Locale and this
     * activity's resources; the default Locale also affects later formatting that uses
     * Locale.getDefault().
     */
    private fun aplicarIdiomaAtual() {
        try {
            val lang = getAppPrefs().getString("app_lang", "pt_BR") ?: "pt_BR"
            val wanted = when (lang) {
                "es" -> Locale("es")
                "en" -> Locale("en")
                else -> Locale("pt", "BR")
            }

            Locale.setDefault(wanted)

            val cfg = resources.configuration
            cfg.setLocale(wanted)
            resources.updateConfiguration(cfg, resources.displayMetrics)
        } catch (_: Exception) {}
    }

    /**
     * Same mapping as aplicarIdiomaAtual, but applied to a copy of the configuration, returning a
     * new context and leaving the original untouched.
     */
    private fun wrapLocale(context: Context, lang: String): Context {
        val wanted = when (lang) {
            "es" -> Locale("es")
            "en" -> Locale("en")
            else -> Locale("pt", "BR")
        }

        Locale.setDefault(wanted)
        val config = Configuration(context.resources.configuration)
        config.setLocale(wanted)
        return context.createConfigurationContext(config)
    }

    /**
     * The user's chosen time zone for the clock and date texts, defaulting to São Paulo time.
     */
    private fun getSelectedTimeZoneId(): String {
        return getAppPrefs().getString("app_timezone", "America/Sao_Paulo")
            ?: "America/Sao_Paulo"
    }

    /**
     * Disables heavy UI when the device is low RAM, the memory class is 128 MB or less, or the
     * large memory class is 256 MB or less. For example, 192 MB and 512 MB leave it enabled; any
     * error disables it.
     */
    private fun detectarPerfilMemoria() {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            lowRamDevice = am.isLowRamDevice

            val memClass = am.memoryClass
            val largeMemClass = am.largeMemoryClass

            disableHeavyUi = lowRamDevice || memClass <= 128 || largeMemClass <= 256
        } catch (_: Exception) {
            lowRamDevice = true
            disableHeavyUi = true
        }
    }

    /**
     * Polls every 90 ms until the splash has shown long enough and the home preload is ready or
     * the safety timeout has passed, then starts HomeActivity and finishes.
     */
    private fun requestCoreLaunchWhenHomeReady() {
        // One poller at a time; a launch already scheduled is never repeated.
        if (coreLaunchScheduled || coreLaunchPolling) return
        if (isFinishing || isDestroyed) return

        coreLaunchPolling = true

        // Fixed when polling starts: 140 ms for a later access or a ready preload, otherwise 700
        // ms.
        val minVisibleAfterInjectedTransition = if (secondAccessMode || homePreloadReady.get()) 140L else 700L

        val poller = object : Runnable {
            override fun run() {
                if (!activityAtiva || isFinishing || isDestroyed || coreLaunchScheduled) {
                    coreLaunchPolling = false
                    return
                }

                // Readiness is rechecked every tick; if the cache check throws, a later access
                // counts as ready.
                val preloadReady = homePreloadReady.get() || try {
                    Premium4HomeCache.hasInstantVisualSnapshot() || (secondAccessMode && HomeMemoryCache.hasAnyWarmData())
                } catch (_: Exception) {
                    secondAccessMode
                }

                // With a first access and no readiness, HomeActivity starts about 3.2 s after the
                // splash; with a later access and warm memory, about 140 ms after.
                val safetyTimeoutMs: Long = if (secondAccessMode) 650L else 3200L
                // With no recorded splash time, waited time equals the timeout, which is above
                // either minimum, so the first tick launches.
                val waitedMs = if (bridgeShownAtElapsed > 0L) SystemClock.elapsedRealtime() - bridgeShownAtElapsed else safetyTimeoutMs
                val hasMinVisibleTime = waitedMs >= minVisibleAfterInjectedTransition

                // Both conditions must hold: the minimum time always, and then either readiness or
                // the timeout.
                if (hasMinVisibleTime && (preloadReady || waitedMs >= safetyTimeoutMs)) {
                    coreLaunchScheduled = true
                    coreLaunchPolling = false

                    try {
                        // The accent is applied before leaving so the transition shows the chosen
                        // color.
                        AppAccentManager.applyToActivity(this@VxLauncherBridgeActivity)
                    } catch (_: Exception) {
                    }

                    val startSection = intent?.getStringExtra("start_section")
                        .orEmpty()
                        .ifBlank { "home" }

                    val homeIntent = Intent(this@VxLauncherBridgeActivity, HomeActivity::class.java).apply {
                        intent?.extras?.let { putExtras(it) }
                        // Explore is forwarded as home; other sections pass through.
                        putExtra("start_section", if (startSection == "explore") "home" else startSection)
                        putExtra("vx_fast_entry", true)
                        putExtra("vx_bridge_preload_started", true)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }

                    startActivity(homeIntent)
                    // Finishing removes the splash from the back stack.
                    finish()
                    return
                }

                // Not ready yet; the check runs again in 90 ms.
                mainHandler.postDelayed(this, 90L)
            }
        }

        mainHandler.post(poller)
    }

    /**
     * Resolves the theme locally, records it in the warm and disk caches, and starts the launch
     * poller. In auto mode it also fetches the panel's theme in the background; that result is
     * only saved for later use, not applied to this screen.
     */
    private fun buscarTemaERenderizar() {
        ThemeModeResolver.ensureSelectorMigration(this)

        // "auto" is the default mode, so a fresh install asks the panel.
        val mode = getHomePrefs().getString("theme_mode", "auto")
            ?: "auto"

        val theme = ThemeModeResolver.currentTheme(this)
        currentRenderedTheme = theme

        // Cache writes are wrapped so a storage error never blocks the launch.
        try {
            HomeWarmCache.putTheme(theme)

            if (mode == "auto") {
                HomeWarmCache.putThemeApi(theme)
            }

            HomeDiskCache.saveTheme(this, theme)

            HomeWarmCache.markHomeReady(theme)
        } catch (_: Exception) {
        }

        // The poller starts right after the caches are updated, so HomeActivity reads the theme
        // just stored.
        requestCoreLaunchWhenHomeReady()

        // One fetch at a time; the flag is reset in finally, so a later call can fetch again.
        if (mode == "auto" && !themeFetchStarted) {
            themeFetchStarted = true

            // Runs on miscExec behind any earlier tasks on that executor.
            miscExec.execute {
                try {
                    val mac = getDeviceMacOrId()

                    val body = FormBody.Builder()
                        .add("mac", mac)
                        .build()

                    val req = Request.Builder()
                        .url(VxEndpointRuntime.Api.GET_THEME)
                        .post(body)
                        .build()

                    val res = http.newCall(req).execute()
                    val raw = res.body?.string().orEmpty()
                    res.close()

                    // An empty body returns early, and finally still clears the flag.
                    if (raw.isBlank()) return@execute

                    val json = JSONObject(raw)

                    // A response without "theme" is treated as "premium_2" before normalizing.
                    val apiTheme = json.optString("theme", "premium_2")
                    val normalizedApiTheme = ThemeModeResolver.normalize(apiTheme)

                    // The owner id comes from owner_id, then revendedor_id, then the locally known
                    // owner; negative values become 0.
                    val ownerId = json.optInt(
                        "owner_id",
                        json.optInt("revendedor_id", ThemeModeResolver.currentOwner(this))
                    ).coerceAtLeast(0)

                    HomeWarmCache.putThemeApi(normalizedApiTheme)

                    // Saved with the owner, so the theme is tied to the reseller that provided it.
                    ThemeModeResolver.savePanelTheme(this, normalizedApiTheme, ownerId)

                    HomeDiskCache.saveTheme(this, normalizedApiTheme)
                } catch (_: Exception) {
                } finally {
                    // Reset in every case, including errors.
                    themeFetchStarted = false
                }
            }
        }
    }

    /**
     * Binds the home views, configures shelves and buttons for the theme, then loads content.
     * Required views go into non-null fields through findViewById; optional ones use
     * findViewByIdOrNull and may stay null in layouts that lack them.
     */
    private fun iniciarHomeUI(theme: String) {
        bgHome = findViewById(R.id.bgHome)
        imgLogoHome = findViewById(R.id.imgLogoHome)
        txtClock = findViewById(R.id.txtClock)
        txtGreeting = findViewByIdOrNull(R.id.txtGreeting)
        txtVencimento = findViewByIdOrNull(R.id.txtVencimento)
        txtHeaderVencimento = findViewByIdOrNull(R.id.txtHeaderVencimento)
        imgFeaturedBackdrop = findViewByIdOrNull(R.id.imgFeaturedBackdrop)
        try {
            RoundedViewHelper.apply(findViewByIdOrNull<View?>(R.id.premium3HeroCard), 18)
            RoundedViewHelper.apply(imgFeaturedBackdrop, 18)
        } catch (_: Exception) {
        }
        txtFeaturedTitle = findViewByIdOrNull(R.id.txtFeaturedTitle)
        txtFeaturedStars = findViewByIdOrNull(R.id.txtFeaturedStars)
        txtFeaturedOverview = findViewByIdOrNull(R.id.txtFeaturedOverview)
        txtFeaturedBadge = findViewByIdOrNull(R.id.txtFeaturedBadge)
        btnFeaturedWatch = findViewByIdOrNull(R.id.btnFeaturedWatch)
        btnFeaturedWatch?.setOnClickListener { abrirFeaturedPremium3() }
        findViewByIdOrNull<View?>(R.id.btnFeaturedInfo)?.setOnClickListener { abrirFeaturedInfoPremium3() }
        btnClassificacao = findViewByIdOrNull(R.id.btnClassificacao)

        btnHome = findViewByIdOrNull(R.id.btnHome)
        btnLive = findViewById(R.id.btnLive)
        btnMovies = findViewById(R.id.btnMovies)
        btnSeries = findViewById(R.id.btnSeries)
        btnKids = findViewById(R.id.btnKids)
        btnGames = findViewByIdOrNull(R.id.btnGames)
        btnClassificacaoHome = findViewByIdOrNull(R.id.btnClassificacaoHome)
        btnRenovar = findViewById(R.id.btnRenovar)
        btnConfigHome = findViewById(R.id.btnConfigHome)
        btnLoginHome = findViewById(R.id.btnLoginHome)
        btnUpdateHome = findViewById(R.id.btnUpdateHome)
        btnVpnHome = findViewByIdOrNull(R.id.btnVpnHome)

        btnNetflix = findViewByIdOrNull(R.id.btnNetflix)
        btnHbo = findViewByIdOrNull(R.id.btnHbo)
        btnCrunchy = findViewByIdOrNull(R.id.btnCrunchy)
        btnDisney = findViewByIdOrNull(R.id.btnDisney)
        btnPrime = findViewByIdOrNull(R.id.btnPrime)
        btnGloboplay = findViewByIdOrNull(R.id.btnGloboplay)
        btnParamount = findViewByIdOrNull(R.id.btnParamount)
        btnAppleTv = findViewByIdOrNull(R.id.btnAppleTv)
        btnNovelas = findViewByIdOrNull(R.id.btnNovelas)
        btnAnime = findViewByIdOrNull(R.id.btnAnime)

        recyclerTop10 = findViewByIdOrNull(R.id.recyclerTop10)
        top10Container = findViewByIdOrNull(R.id.top10Container)
        txtTop10Label = findViewByIdOrNull(R.id.txtTop10Label)
        findViewByIdOrNull<View?>(R.id.btnTop10Next)?.setOnClickListener {
            val rv = recyclerTop10 ?: return@setOnClickListener
            rv.smoothScrollBy((rv.width * 0.82f).toInt().coerceAtLeast(240), 0)
        }
        recyclerTop10Series = findViewByIdOrNull(R.id.recyclerTop10Series)
        top10SeriesContainer = findViewByIdOrNull(R.id.top10SeriesContainer)
        txtTop10SeriesLabel = findViewByIdOrNull(R.id.txtTop10SeriesLabel)

        cardTrendingMovie = findViewByIdOrNull(R.id.cardTrendingMovie)
        cardTrendingSeries = findViewByIdOrNull(R.id.cardTrendingSeries)
        cardReleases = findViewByIdOrNull(R.id.cardReleases)
        cardKids = findViewByIdOrNull(R.id.cardKids)
        cardNovelas = findViewByIdOrNull(R.id.cardNovelas)

        imgTrendingMovie = findViewByIdOrNull(R.id.imgTrendingMovie)
        imgTrendingSeries = findViewByIdOrNull(R.id.imgTrendingSeries)
        imgReleases = findViewByIdOrNull(R.id.imgReleases)
        imgKids = findViewByIdOrNull(R.id.imgKids)
        imgNovelas = findViewByIdOrNull(R.id.imgNovelas)

        txtTrendingMovieTitle = findViewByIdOrNull(R.id.txtTrendingMovieTitle)
        txtTrendingSeriesTitle = findViewByIdOrNull(R.id.txtTrendingSeriesTitle)
        txtReleasesTitle = findViewByIdOrNull(R.id.txtReleasesTitle)
        txtKidsTitle = findViewByIdOrNull(R.id.txtKidsTitle)
        txtNovelasTitle = findViewByIdOrNull(R.id.txtNovelasTitle)

        recyclerJogosPremium = findViewByIdOrNull(R.id.recyclerJogosPremium)
        jogosPremiumContainer = findViewByIdOrNull(R.id.jogosPremiumContainer)
        txtJogosPremiumLabel = findViewByIdOrNull(R.id.txtJogosPremiumLabel)

        // The premium_3 and premium_4 hero is filled from cache before the recyclers are set up,
        // so the top of the screen is populated first.
        if (theme == "premium_3" || theme == "premium_4") {
            renderPremium3ImmediateState()
        }

        // prepararRecycler skips null recyclers, so layouts without a given shelf are fine.
        prepararRecycler(recyclerTop10)
        prepararRecycler(recyclerTop10Series)
        prepararRecycler(recyclerHeroStrip)
        prepararRecycler(recyclerLaunches)
        prepararRecycler(recyclerKidsShelf)
        prepararRecycler(recyclerNovelasShelf)
        prepararRecycler(recyclerJogosPremium)

        if (theme == "premium_3") {
            aplicarLayoutResponsivoPremium3()
        }

        // Backgrounds are cleared before the home background image is loaded.
        removerFundosEscurosDoLayout()

        aplicarFundoPadraoHome()
        carregarLogoHome()
        iniciarRelogio()
        renderizarVencimentoDoCache()

        configurarBotoesFixos()
        carregarFlagsUiDoPainel()
        homeVpnUi.bindButton(btnVpnHome)

        configurarBotoesStreaming(theme)

        aplicarVisualDiscretoHome()
        aplicarVisibilidadePorTema(theme)
        carregarConteudoPorTema(theme)

        // Focus goes to btnHome, or btnLive when there is none, after 100 ms, once layout has
        // settled.
        mainHandler.postDelayed({
            if (!activityAtiva) return@postDelayed

            try {
                (btnHome ?: btnLive).requestFocus()
            } catch (_: Exception) {
            }
        }, 100L)

        // The classic theme does not monitor the account.
        if (theme == "classic") return

        // Account polling starts 9 s or 4.5 s after the home, so it does not compete with the
        // first render.
        mainHandler.postDelayed({
            if (!activityAtiva) return@postDelayed
            try {
                iniciarMonitoramentoConta()
            } catch (_: Exception) {
            }
        }, if (disableHeavyUi) 9000L else 4500L)
    }

    /**
     * Sets the navigation buttons and shelf containers to a fixed 0.94 alpha; ids absent from the
     * layout are skipped.
     */
    private fun aplicarVisualDiscretoHome() {
        // Transparência fixa em 6%.
        val alpha = 0.94f
        val ids = listOf(
            R.id.btnHome, R.id.btnLive, R.id.btnMovies, R.id.btnSeries, R.id.btnKids,
            R.id.btnGames, R.id.btnClassificacaoHome, R.id.btnRenovar, R.id.btnUpdateHome,
            R.id.btnConfigHome, R.id.btnLoginHome, R.id.btnVpnHome,
            R.id.streamingSection, R.id.top10Container, R.id.top10SeriesContainer, R.id.jogosPremiumContainer
        )
        ids.forEach { id ->
            try {
                findViewByIdOrNull<View?>(id)?.alpha = alpha
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Configures a horizontal shelf for TV: fixed size, no item animations, transparent, focus
     * passed to children, and smaller caches on weak devices.
     */
    private fun prepararRecycler(rv: RecyclerView?) {
        rv ?: return
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false).apply {
            // Prefetches 4 items ahead on weak devices and 8 otherwise.
            initialPrefetchItemCount = if (disableHeavyUi || lowRamDevice) 4 else 8
        }
        rv.setHasFixedSize(true)
        rv.itemAnimator = null
        rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        rv.isFocusable = true
        rv.setBackgroundColor(Color.TRANSPARENT)
        rv.isNestedScrollingEnabled = false
        rv.setItemViewCacheSize(if (disableHeavyUi || lowRamDevice) 4 else 8)
        // Only view type 0 is capped (6 or 12 recycled views); other view types keep the pool
        // default.
        rv.recycledViewPool.setMaxRecycledViews(0, if (disableHeavyUi || lowRamDevice) 6 else 12)
        rv.isDrawingCacheEnabled = false
    }

    /**
     * After layout, sizes the premium_3 hero row from the content height, keeping room for the top
     * 10 cards.
     */
    private fun aplicarLayoutResponsivoPremium3() {
        if (currentRenderedTheme.trim().lowercase(Locale.US) != "premium_3") return

        val content = findViewByIdOrNull<View>(R.id.premium3Content) ?: return
        val heroRow = findViewByIdOrNull<View>(R.id.premium3HeroRow) ?: return
        val recycler = recyclerTop10

        // Posted so the content view has been measured; a height of 0 means layout has not
        // happened and the sizing is skipped.
        content.post {
            fun dp(density: Float, value: Int): Int = (value * density).toInt()

            try {
                if (!activityAtiva || isFinishing || isDestroyed) return@post

                val availableHeight = content.height
                // Skipped rather than computing sizes from zero.
                if (availableHeight <= 0) return@post

                // Size the hero row from the space left after the top 10 cards
                val density = resources.displayMetrics.density.coerceAtLeast(1f)
                val availableRowHeight = (availableHeight - content.paddingTop - content.paddingBottom)
                    .coerceAtLeast(dp(density, 420))

                // Example at density 1 with a 720 px content and no padding: the row height is
                // 720, rawCardHeight is 244, and the card height stays 244 within 190–300.
                val rawCardHeight = (availableRowHeight * 0.34f).toInt()
                val targetCardHeight = rawCardHeight
                    .coerceIn(dp(density, 190), dp(density, 300))

                val heroReserve = dp(density, 181)
                val remainingHeight = (availableRowHeight - heroReserve - targetCardHeight)
                    .coerceAtLeast(dp(density, 185))

                // Continuing the example: remaining is 720 − 181 − 244 = 295; min(244, 295) = 244,
                // inside 190–310, so the hero is 244 px tall.
                val targetHeroHeight = min(rawCardHeight, remainingHeight)
                    .coerceIn(dp(density, 190), dp(density, 310))

                val heroParams = heroRow.layoutParams
                if (heroParams.height != targetHeroHeight) {
                    heroParams.height = targetHeroHeight
                    heroRow.layoutParams = heroParams
                }

                recycler?.let {
                    it.clipToPadding = false
                    it.setPadding(
                        it.paddingLeft,
                        dp(density, 2),
                        it.paddingRight,
                        dp(density, 3)
                    )
                    it.requestLayout()
                    // The recycler's padding changed, so rows are rebound to take the new space.
                    it.adapter?.notifyDataSetChanged()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Shows up to 10 movies (8 on weak devices); the layout depends on the theme, and the adapter
     * is reused only when it already uses that layout.
     */
    private fun bindTop10Movies(items: List<MovieItem>, title: String = "Top Filmes") {
        // The list is copied, so later changes to items do not reach the adapter.
        val list = ArrayList(items.take(if (disableHeavyUi || lowRamDevice) 8 else 10))
        if (list.isEmpty()) {
            clearTop10MoviesSection()
            return
        }

        txtTop10Label?.text = title
        txtTop10Label?.visibility = android.view.View.VISIBLE
        top10Container?.visibility = android.view.View.VISIBLE

        val theme = currentRenderedTheme.trim().lowercase(Locale.US)
        val layoutRes = if (theme == "premium_3") R.layout.item_top10_premium3 else R.layout.item_top10_legacy

        // A mismatched layout detaches the old adapter before a new one is created, releasing
        // views inflated with the old layout.
        val adapter = top10Adapter.let {
            if (it == null || !it.usesLayout(layoutRes)) {
                recyclerTop10?.adapter = null
                Top10Adapter(this, list, layoutRes).also { created -> top10Adapter = created }
            } else {
                it
            }
        }

        // Reference check; setting the same adapter again would rebind every row.
        if (recyclerTop10?.adapter !== adapter) {
            recyclerTop10?.adapter = adapter
        }
        adapter.updateItems(list)
    }

    /**
     * Hides the movie shelf and empties both adapters that can sit on recyclerTop10; with detach
     * the adapter is removed and forgotten, so the next bind builds a new one.
     */
    private fun clearTop10MoviesSection(detach: Boolean = false) {
        top10Container?.visibility = android.view.View.GONE
        txtTop10Label?.visibility = android.view.View.GONE
        top10Adapter?.updateItems(emptyList())
        // The premium_2 trending adapter shares recyclerTop10, so it is emptied here too.
        premium2TrendingAdapter?.updateItems(emptyList())
        if (detach) {
            recyclerTop10?.adapter = null
            top10Adapter = null
        }
    }

    /**
     * Shows up to 10 series; premium_2 uses the legacy layout without a rank number, while other
     * themes show the rank.
     */
    private fun bindTop10Series(items: List<SeriesItem>, title: String = "Top Séries") {
        val list = ArrayList(items.take(if (disableHeavyUi || lowRamDevice) 8 else 10))
        if (list.isEmpty()) {
            clearTop10SeriesSection()
            return
        }

        txtTop10SeriesLabel?.text = title
        txtTop10SeriesLabel?.visibility = android.view.View.VISIBLE
        top10SeriesContainer?.visibility = android.view.View.VISIBLE

        val theme = currentRenderedTheme.trim().lowercase(Locale.US)
        // The adapter is rebuilt when rank visibility differs; themes that both show the rank
        // reuse the same adapter.
        val showRank = theme != "premium_2"
        val layoutRes = if (theme == "premium_2") {
            R.layout.item_top10_legacy
        } else {
            R.layout.item_top10
        }

        // The old adapter is detached before the new one is created.
        val adapter = top10SeriesAdapter.let { current ->
            if (current == null || current.isRankVisible() != showRank) {
                recyclerTop10Series?.adapter = null
                Top10SeriesAdapter(this, list, layoutRes, showRank).also { created ->
                    top10SeriesAdapter = created
                }
            } else {
                current
            }
        }

        if (recyclerTop10Series?.adapter !== adapter) {
            recyclerTop10Series?.adapter = adapter
        }
        adapter.updateItems(list)
    }

    private fun clearTop10SeriesSection(detach: Boolean = false) {
        top10SeriesContainer?.visibility = android.view.View.GONE
        txtTop10SeriesLabel?.visibility = android.view.View.GONE
        top10SeriesAdapter?.updateItems(emptyList())
        if (detach) {
            recyclerTop10Series?.adapter = null
            top10SeriesAdapter = null
        }
    }

    /**
     * Hides the games shelf and empties its adapter; detach also drops it.
     */
    private fun clearJogosPremiumSection(detach: Boolean = false) {
        jogosPremiumContainer?.visibility = android.view.View.GONE
        txtJogosPremiumLabel?.visibility = android.view.View.GONE
        jogosPremiumAdapter?.atualizarLista(emptyList())
        if (detach) {
            recyclerJogosPremium?.adapter = null
            jogosPremiumAdapter = null
        }
    }

    /**
     * Shows or hides sections per theme. Classic, premium, premium_2 and premium_3 clear the
     * shelves and show the provider buttons, while premium_4 shows every shelf and hides the
     * providers. Any other theme changes nothing here.
     */
    private fun aplicarVisibilidadePorTema(theme: String) {
        when (theme) {
            "classic" -> {
                clearTop10MoviesSection()
                clearTop10SeriesSection()
                clearJogosPremiumSection()
                mostrarStreaming()
            }

            "premium" -> {
                clearTop10MoviesSection()
                clearTop10SeriesSection()
                clearJogosPremiumSection()
                mostrarStreaming()

                // The premium theme also follows the retro panel access for the games buttons and
                // hides the update button.
                val enabled = RetroPanelAccessManager.isEnabled(this)
                btnKids.visibility =
                    if (enabled) android.view.View.VISIBLE else android.view.View.GONE
                btnGames?.visibility =
                    if (enabled) android.view.View.VISIBLE else android.view.View.GONE
                try {
                    btnUpdateHome.visibility = android.view.View.GONE
                } catch (_: Exception) {
                }
            }

            "premium_2" -> {
                clearTop10MoviesSection()
                clearTop10SeriesSection()
                clearJogosPremiumSection()
                mostrarStreaming()
            }

            "premium_3" -> {
                clearTop10MoviesSection()
                clearTop10SeriesSection()
                clearJogosPremiumSection()
                mostrarStreaming()
            }

            "premium_4" -> {
                // premium_4 shows the shelf containers here; ocultarPremium4CardsPesados may hide
                // them again when content loads.
                heroStripContainer?.visibility = android.view.View.VISIBLE
                top10Container?.visibility = android.view.View.VISIBLE
                txtTop10Label?.visibility = android.view.View.VISIBLE
                top10SeriesContainer?.visibility = android.view.View.VISIBLE
                txtTop10SeriesLabel?.visibility = android.view.View.VISIBLE
                launchesContainer?.visibility = android.view.View.VISIBLE
                txtLaunchesLabel?.visibility = android.view.View.VISIBLE
                kidsShelfContainer?.visibility = android.view.View.VISIBLE
                txtKidsShelfLabel?.visibility = android.view.View.VISIBLE
                novelasShelfContainer?.visibility = android.view.View.VISIBLE
                txtNovelasShelfLabel?.visibility = android.view.View.VISIBLE
                clearJogosPremiumSection()
                esconderStreaming()
            }
        }
    }

    /**
     * Hides every provider button and the section views around them; each lookup is wrapped
     * because not every layout has these ids.
     */
    private fun esconderStreaming() {
        btnNetflix?.visibility = android.view.View.GONE
        btnHbo?.visibility = android.view.View.GONE
        btnCrunchy?.visibility = android.view.View.GONE
        btnDisney?.visibility = android.view.View.GONE
        btnPrime?.visibility = android.view.View.GONE
        btnGloboplay?.visibility = android.view.View.GONE
        btnParamount?.visibility = android.view.View.GONE
        btnAppleTv?.visibility = android.view.View.GONE
        btnNovelas?.visibility = android.view.View.GONE
        btnAnime?.visibility = android.view.View.GONE
        try {
            findViewByIdOrNull<View>(R.id.streamingSection)?.visibility = android.view.View.GONE
        } catch (_: Exception) {
        }
        try {
            findViewByIdOrNull<View>(R.id.streamingScroll)?.visibility = android.view.View.GONE
        } catch (_: Exception) {
        }
        try {
            findViewByIdOrNull<View>(R.id.streamingButtonsContainer)?.visibility = android.view.View.GONE
        } catch (_: Exception) {
        }
        try {
            findViewByIdOrNull<View>(R.id.txtStreamingLabel)?.visibility = android.view.View.GONE
        } catch (_: Exception) {
        }
    }

    /**
     * The reverse of esconderStreaming, with the same guarded lookups.
     */
    private fun mostrarStreaming() {

        btnNetflix?.visibility = View.VISIBLE
        btnHbo?.visibility = View.VISIBLE
        btnCrunchy?.visibility = View.VISIBLE
        btnDisney?.visibility = View.VISIBLE
        btnPrime?.visibility = View.VISIBLE
        btnGloboplay?.visibility = View.VISIBLE
        btnParamount?.visibility =
            View.VISIBLE
        btnAppleTv?.visibility = View.VISIBLE
        btnNovelas?.visibility = View.VISIBLE
        btnAnime?.visibility = View.VISIBLE

        try {
            findViewByIdOrNull<View>(R.id.streamingSection)?.visibility = View.VISIBLE
        } catch (_: Exception) {}

        try {
            findViewByIdOrNull<View>(R.id.streamingScroll)?.visibility = View.VISIBLE
        } catch (_: Exception) {}

        try {
            findViewByIdOrNull<View>(R.id.streamingButtonsContainer)?.visibility = View.VISIBLE
        } catch (_: Exception) {}

        try {
            findViewByIdOrNull<View>(R.id.txtStreamingLabel)?.visibility = View.VISIBLE
        } catch (_: Exception) {}
    }

    /**
     * Makes the window, decor and content view transparent so only bgHome shows. The bgHome calls
     * are wrapped because the lateinit field throws if it has not been bound yet.
     */
    private fun removerFundosEscurosDoLayout() {
        try { window.setBackgroundDrawableResource(android.R.color.transparent) } catch (_: Exception) {}
        try { window.decorView.setBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}
        try { findViewById<View>(android.R.id.content)?.setBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}

        try { bgHome.setBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}
        try { bgHome.alpha = 1f } catch (_: Exception) {}
    }

    /**
     * Loads the panel logo into the header.
     */
    private fun carregarLogoHome() {
        try {
            // `imgLogoHome ?: return` leaves the method when the layout has no logo view.
            PanelBrandingManager.loadLogo(this, imgLogoHome ?: return, true)
        } catch (_: Exception) {
        }
    }

    /**
     * Applies the cached renew-button state at once, then asks the panel for current flags and
     * applies them on the main thread. Any failure keeps the cached state.
     */
    private fun carregarFlagsUiDoPainel() {
        // Applying before the fetch lets the button show its last known state with no wait.
        try { RenewFeatureGate.applyTvViews(this) } catch (_: Exception) {}
        miscExec.execute {
            try {
                val mac = try { DeviceIdentity.normalizedMac(this@VxLauncherBridgeActivity) } catch (_: Exception) { "" }
                // The MAC is URL-encoded; a blank MAC is still sent as an empty parameter.
                val url = "${VxEndpointRuntime.Api.AUTH}&action=config&mac=${URLEncoder.encode(mac, "UTF-8")}"
                val req = Request.Builder().url(url).get().build()
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    val json = JSONObject(body)
                    // Missing flags default to 1, so both features stay on unless the panel turns
                    // them off.
                    val enabled = json.optInt("renew_button_enabled", 1) == 1
                    val vencimentoModalEnabled = json.optInt("vencimento_modal_enabled", 1) == 1
                    val ownerId = json.optInt("owner_id", json.optInt("revendedor_id", 0)).coerceAtLeast(0)
                    // The flag and the gate are written on the main thread, the same thread that
                    // applies the views.
                    mainHandler.post {
                        vencimentoModalEnabledFromPanel = vencimentoModalEnabled
                        RenewFeatureGate.setEnabled(this@VxLauncherBridgeActivity, enabled, ownerId)
                        RenewFeatureGate.applyTvViews(this@VxLauncherBridgeActivity)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Wires click and key handlers for the fixed navigation buttons and applies theme-specific
     * icons.
     */
    private fun configurarBotoesFixos() {
        btnClassificacao?.setOnClickListener {
            abrirClassificacaoComFundoPronto()
        }

        // DPAD_CENTER and ENTER are handled on key down and consumed; other keys and key-up events
        // return false for normal handling.
        btnClassificacao?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val handled = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER
                if (handled) {
                    abrirClassificacaoComFundoPronto()
                }
                handled
            } else {
                false
            }
        }

        // A no-op listener; the button stays clickable but pressing it keeps the user on this
        // screen.
        btnHome?.setOnClickListener {
        }

        btnLive.setOnClickListener {
            openPrimarySection("channels")
        }

        btnMovies.setOnClickListener {
            openPrimarySection("movies")
        }

        btnSeries.setOnClickListener {
            openPrimarySection("series")
        }

        // btnKids opens the games section, which is gated by retro access.
        btnKids.setOnClickListener {
            openPrimarySection("games")
        }

        // Jogos Retro: aplica o estado atual e depois confirma com o painel
        val enabled = RetroPanelAccessManager.isEnabled(this)
        btnKids.visibility = if (enabled) View.VISIBLE else View.GONE
        btnGames?.visibility = if (enabled) View.VISIBLE else View.GONE
        btnGames?.setOnClickListener { openPrimarySection("games") }
        // The panel's answer replaces the state applied from local data just above, unless the
        // activity is closing.
        RetroPanelAccessManager.refresh(this, true) { authorized ->
            if (!isFinishing && !isDestroyed) {
                btnKids.visibility = if (authorized) View.VISIBLE else View.GONE
                btnGames?.visibility = if (authorized) View.VISIBLE else View.GONE
            }
        }

        btnClassificacaoHome?.setOnClickListener {
            abrirClassificacaoComFundoPronto()
        }

        btnRenovar.setOnClickListener {
            RenewFeatureGate.openTv(this)
        }

        // Order matters: the kids icon first, then the premium_2 icons (which set up the kids icon
        // again), then premium_4 normalizes the navigation buttons last.
        setupKidsTopImageButton()
        setupPremium2TopImageButtons()
        applyPremium4NavButtonsIfNeeded()

        btnConfigHome.setOnClickListener {
            startActivity(Intent(this, GoogleTvSettingsActivity::class.java))
        }

        btnUpdateHome.setOnClickListener {
            atualizarListaCompleta()
}

btnLoginHome.setOnClickListener {
    confirmarSairParaLogin()
}

// Same key handling as btnClassificacao, opening the logout confirmation.
btnLoginHome.setOnKeyListener { _, keyCode, event ->
    if (event.action == KeyEvent.ACTION_DOWN) {
        val handled = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        if (handled) {
            confirmarSairParaLogin()
        }
        handled
    } else {
        false
    }
}
}

    /**
     * On premium_2 only, turns btnClassificacao into a 58×30 dp football icon that opens
     * ClassificacaoActivity.
     */
    private fun setupPremium2TopImageButtons() {
        if (currentRenderedTheme.trim().lowercase(Locale.US) != "premium_2") return
        setupTopImageButton(btnClassificacao, R.drawable.futbol, 58, 30, "Futebol") {
            startActivity(Intent(this, ClassificacaoActivity::class.java))
        }
        setupKidsTopImageButton()
    }

/**
 * Makes an icon-only button: the text is cleared, the default highlights are removed, and focus is
 * drawn as a 2 dp accent stroke with a 1.06 scale.
 */
private fun setupTopImageButton(
    button: Button?,
    iconRes: Int,
    iconWdp: Int,
    iconHdp: Int,
    label: String,
    action: () -> Unit
) {
    if (button == null) return
    // If the icon cannot be loaded the method returns before touching the button, so it keeps its
    // text.
    val icon = try { ContextCompat.getDrawable(this, iconRes) } catch (e: Exception) { null } ?: return
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    icon.setBounds(0, 0, dp(iconWdp), dp(iconHdp))

    button.text = ""
    button.tag = null
    button.contentDescription = label
    button.gravity = Gravity.CENTER
    button.minWidth = 0
    button.minHeight = 0
    button.includeFontPadding = false
    button.stateListAnimator = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        button.defaultFocusHighlightEnabled = false
    }
    button.setPadding(dp(3), dp(2), dp(3), dp(2))
    button.setCompoundDrawables(icon, null, null, null)

    // A new drawable each time, because the stroke width and color depend on focus.
    fun transparentBg(focused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(12).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(if (focused) dp(2) else 0, if (focused) AppAccentManager.getAccentColor(this@VxLauncherBridgeActivity) else Color.TRANSPARENT)
        }
    }

    // Selected and activated follow focus, so state-based drawables agree with the painted stroke.
    fun paint(focused: Boolean) {
        button.isSelected = focused
        button.isActivated = focused
        button.background = transparentBg(focused)
        button.animate().scaleX(if (focused) 1.06f else 1f).scaleY(if (focused) 1.06f else 1f).setDuration(80).start()
    }

    button.isFocusable = true
    button.isFocusableInTouchMode = false
    button.setOnClickListener { action() }
    button.setOnFocusChangeListener { _, hasFocus -> paint(hasFocus) }
    button.background = transparentBg(false)
    button.isSelected = false
    button.isActivated = false
    // After layout, a button without focus is reset to the unfocused look, clearing any state left
    // during restore.
    button.post {
        if (!button.hasFocus()) {
            button.isSelected = false
            button.isActivated = false
            button.background = transparentBg(false)
            button.scaleX = 1f
            button.scaleY = 1f
        }
    }
}

    /**
     * Turns btnKids into "Jogos Retro" with a square icon sized by theme: 16 dp for premium, 28 dp
     * for premium_3, 20 dp otherwise. At density 2, premium_3 gets 56 px.
     */
    private fun setupKidsTopImageButton() {
        try {
            val theme = currentRenderedTheme.trim().lowercase(Locale.US)
            fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_svg_games_start) ?: return
            // The size comes from the trimmed, lowercased theme.
            val size = when (theme) {
                "premium" -> 16
                "premium_3" -> 28
                else -> 20
            }
            val sizePx = dp(size).coerceAtLeast(1)
            icon.setBounds(0, 0, sizePx, sizePx)
            btnKids.text = "Jogos Retro"
            btnKids.contentDescription = "Jogos Retro"
            btnKids.compoundDrawablePadding = dp(if (theme == "premium") 4 else 6)
            btnKids.minWidth = 0
            btnKids.minHeight = 0
            btnKids.includeFontPadding = false
            btnKids.stateListAnimator = null
            try { btnKids.backgroundTintList = null } catch (_: Exception) {}
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try { btnKids.defaultFocusHighlightEnabled = false } catch (_: Exception) {}
            }
            btnKids.setCompoundDrawables(icon, null, null, null)
            btnKids.scaleX = 1f
            btnKids.scaleY = 1f
        } catch (_: Exception) {
        }
    }

    /**
     * On premium_4, restyles the navigation buttons and gives the games and football buttons icons
     * instead of text.
     */
    private fun applyPremium4NavButtonsIfNeeded() {
        if (currentRenderedTheme.trim().lowercase(Locale.US) != "premium_4") return
        listOfNotNull(btnHome, btnLive, btnMovies, btnSeries, btnKids, btnClassificacaoHome, btnRenovar)
            .forEach { normalizeButton(this, it) }
        setupButtonIcon(this, btnKids, R.drawable.ic_svg_games_start)
        setupButtonIcon(this, btnClassificacaoHome, R.drawable.futbol)
    }

    /**
     * Converts dp to px, truncating: 13 dp at density 1.5 is 19.5, which becomes 19 px.
     */
    private fun dp(valor: Int): Int {
        return (valor * resources.displayMetrics.density).toInt()
    }

    /**
     * Navigation pill: transparent when unfocused; when focused, the accent color at alpha 54 of
     * 255 (about 21%) with a 2 dp accent stroke and 20 dp corners.
     */
    private fun navBg(context: Context, isFocused: Boolean): GradientDrawable {
        val accent = AppAccentManager.getAccentColor(context)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(20).toFloat()
            setColor(
                if (isFocused) {
                    // The red, green and blue come from the accent; only the alpha is replaced.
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

    /**
     * Strips tint, foreground, focus highlight and state animator, so navBg plus the text color is
     * the only focus indicator, then installs a focus listener that redraws it.
     */
    private fun normalizeButton(context: Context, button: Button?) {
        if (button == null) return

        button.tag = null
        button.background = navBg(context, button.hasFocus())

        try {
            button.backgroundTintList = null
        } catch (_: Exception) {

        }

        try {
            button.foreground = null
        } catch (_: Exception) {

        }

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

        // Replaces any earlier focus listener on the button; a focused button scales to 1.03 with
        // black text.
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

        // After layout, an unfocused button is forced back to its resting look.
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

    /**
     * Puts an icon in place of the text. The kids drawable is 72×34 dp, others 42×24 dp, and the
     * football icon widens the button to at least 126 dp.
     */
    private fun setupButtonIcon(context: Context, button: Button?, iconRes: Int) {
        if (button == null) return

        val drawable = try {
            ContextCompat.getDrawable(context, iconRes)
        } catch (_: Exception) {
            null
        } ?: return

        // Widths and heights are chosen by comparing the resource id.
        val width = dp(if (iconRes == R.drawable.kids) 72 else 42)
        val height = dp(if (iconRes == R.drawable.kids) 34 else 24)
        drawable.setBounds(0, 0, width, height)

        button.text = ""
        button.gravity = Gravity.CENTER
        button.compoundDrawablePadding = 0
        button.setCompoundDrawables(drawable, null, null, null)

        // Only the football icon changes the minimum width; other buttons keep theirs.
        val sportsMinWidth = if (iconRes == R.drawable.futbol) dp(126) else button.minWidth
        button.minWidth = sportsMinWidth
        button.minimumWidth = if (iconRes == R.drawable.futbol) dp(126) else button.minimumWidth
    }

    /**
     * Opens a section. Games are gated by retro access and channels go through the channel router;
     * the rest depend on whether the theme is premium_4.
     */
    private fun openPrimarySection(section: String) {
        // The start runs inside ensureAllowed's callback, so a denied check opens nothing.
        if (section == "games") {
            RetroPanelAccessManager.ensureAllowed(this) {
                startActivity(Intent(this, TFA17::class.java))
            }
            return
        }
        // Both channel aliases return here, before the theme-specific mappings.
        if (section == "channels" || section == "live") {
            ChannelScreenRouter.open(this)
            return
        }
        // The premium_4 branch knows sports and home; any unknown section opens LiveActivity
        // there, while other themes fall back to the channel router's intent.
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
                "kids" -> Intent(this, KidsContentActivity::class.java)
                "live" -> ChannelScreenRouter.intent(this)
                "games" -> Intent(this, TFA17::class.java)
                "channels" -> ChannelScreenRouter.intent(this)
                else -> ChannelScreenRouter.intent(this)
            }
        }
        startActivity(intent)
    }

    /**
     * Starts a Glide preload of R.drawable.fut at 12% thumbnail, then opens the standings screen;
     * a failed preload does not block it.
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

    /**
     * Only premium, premium_2 and premium_3 use provider buttons; other themes hide them.
     */
    private fun configurarBotoesStreaming(theme: String) {
        if (theme != "premium" && theme != "premium_2" && theme != "premium_3") {
            esconderStreaming()
            return
        }

        setupStreamingButtons(this, currentRenderedTheme)
        AppAccentManager.applyToActivity(this, false)
    }

    /**
     * Loads the shelves for the theme, using cached data first and network or database work
     * afterward, with delays that keep the first render light.
     */
    private fun carregarConteudoPorTema(theme: String) {
        when (theme) {
            "premium" -> {
                renderizarTop10FilmesCache()
                renderizarTop10SeriesCache()
                carregarTop10(false)
                // Series load 700 ms or 220 ms after movies, so both requests do not queue at
                // once.
                mainHandler.postDelayed({
                    if (!activityAtiva) return@postDelayed
                    carregarTop10Series(false)
                }, if (disableHeavyUi) 700L else 220L)
            }
            "premium_2" -> {
                // premium_2 has no series shelf; the adapter is detached because recyclerTop10
                // shows the trending list instead.
                clearTop10SeriesSection(detach = true)
                renderizarTopEmAltaPremium2Cache()
                renderizarJogosCache()
                jogosPremiumContainer?.visibility = android.view.View.VISIBLE
                txtJogosPremiumLabel?.text = "Jogos do Dia"
                txtJogosPremiumLabel?.visibility = android.view.View.VISIBLE

                carregarTopEmAltaPremium2(false)

                // Config values are captured before the sync, so the callback can tell what
                // changed.
                val beforeSportsKey = AppGeneralConfig.sportsApiUrl(this)
                val beforeTokenKey = AppGeneralConfig.sportsApiToken(this)
                val beforeTmdbKey = AppGeneralConfig.tmdbApiKey(this)
                // Recarrega jogos e destaques quando a sincronização altera a configuração.
                AppGeneralConfig.syncAsync(this, true) { result ->
                    if (!activityAtiva || isFinishing || isDestroyed) return@syncAsync
                    val sportsChanged = beforeSportsKey != AppGeneralConfig.sportsApiUrl(this) || beforeTokenKey != AppGeneralConfig.sportsApiToken(this)
                    val tmdbChanged = beforeTmdbKey != AppGeneralConfig.tmdbApiKey(this)
                    // Games reload when the sports URL or token changed or the sync reports any
                    // update.
                    if (sportsChanged || result.updated) carregarJogosPremium2(true)
                    if (tmdbChanged || (beforeTmdbKey.isBlank() && AppGeneralConfig.tmdbApiKey(this).isNotBlank())) {
                        carregarTopEmAltaPremium2(true)
                    }
                }
                // The games are always refreshed once, with force, 1.2 s or 0.42 s later, whatever
                // the sync result.
                mainHandler.postDelayed({
                    if (!activityAtiva) return@postDelayed
                    carregarJogosPremium2(true)
                }, if (disableHeavyUi) 1200L else 420L)
            }
            "premium_4" -> {
               // premium_4 starts by hiding its tiles; the shelf then comes from the top-movie
               // cache.
               ocultarPremium4CardsPesados()
                renderizarRecentAddedCache()
               // With at least 6 movies and a fresh hero the above-fold area counts as ready;
               // otherwise a refresh without force runs shortly after.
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
                // premium_3 also requires the cached hero to be complete, and its refresh is
                // forced.
                renderizarRecentAddedCache()
                val premium3Hero = HomeMemoryCache.getPremium3HeroStaleOrNull()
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
                        carregarRecentAddedPremium3(forceRefresh = true)
                    }, if (disableHeavyUi) 220L else 48L)
                }
            }
            "classic" -> {
                top10Container?.visibility = android.view.View.GONE
                txtTop10Label?.visibility = android.view.View.GONE
                top10SeriesContainer?.visibility = android.view.View.GONE
                txtTop10SeriesLabel?.visibility = android.view.View.GONE
                jogosPremiumContainer?.visibility = android.view.View.GONE
                txtJogosPremiumLabel?.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * Fills the premium_3 hero from memory, or else disk, with no network, so the first frame has
     * a title, rating, synopsis and image.
     */
    private fun renderPremium3ImmediateState() {
        try {
            txtGreeting?.text = "FILMES EM ALTA"
            txtFeaturedBadge?.visibility = View.VISIBLE
            txtFeaturedBadge?.text = "EM ALTA"
            txtFeaturedTitle?.text = currentFeaturedMovie?.nome?.takeIf { it.isNotBlank() } ?: "Top Filmes"
            txtFeaturedStars?.text = HomeMemoryCache.getPremium3HeroStaleOrNull()?.starsText?.takeIf { it.isNotBlank() } ?: "★ --"
            txtFeaturedOverview?.text = HomeMemoryCache.getPremium3HeroStaleOrNull()?.overview?.takeIf { it.isNotBlank() } ?: "Sem sinopse disponível."
            val cached = HomeMemoryCache.getPremium3HeroStaleOrNull() ?: try {
                HomeDiskCache.loadPremium3Hero(this)
            } catch (_: Exception) {
                null
            }
            findViewByIdOrNull<TextView>(R.id.txtFeaturedMeta)?.text = buildString {
                if (!cached?.releaseYear.isNullOrBlank()) append("•  ${cached?.releaseYear}")
                if (!cached?.genresText.isNullOrBlank()) {
                    if (isNotEmpty()) append("  •  ")
                    append(cached?.genresText)
                }
            }
            // Top movies fall back to disk; the first one becomes the featured movie for the Watch
            // and Info buttons.
            val fallbackMovies = HomeMemoryCache.top10Movies ?: try {
                HomeDiskCache.loadTopMovies(this)
            } catch (_: Exception) {
                emptyList()
            }
            val firstMovie = fallbackMovies?.firstOrNull()
            if (firstMovie != null) currentFeaturedMovie = firstMovie
            // The image is chosen in order: hero backdrop, hero poster, then the first movie's
            // logo.
            val imageUrl = cached?.backdropUrl?.takeIf { it.isNotBlank() }
                ?: cached?.posterUrl?.takeIf { it.isNotBlank() }
                ?: normalizarUrlImagem(firstMovie?.logo)
            // Disk data is put back into memory with its disk save time, or now if there is none,
            // so memory freshness counts from when it was saved.
            if (cached != null) {
                HomeMemoryCache.putPremium3Hero(cached, HomeDiskCache.getPremium3HeroSavedAt(this).takeIf { it > 0L } ?: System.currentTimeMillis())
            }
            if (!fallbackMovies.isNullOrEmpty()) {
                HomeMemoryCache.putTop10Movies(fallbackMovies, HomeDiskCache.getTopMoviesSavedAt(this).takeIf { it > 0L } ?: System.currentTimeMillis())
                txtFeaturedTitle?.text = cached?.displayTitle?.takeIf { it.isNotBlank() } ?: firstMovie?.nome ?: "Top Filmes"
            }
            if (!imageUrl.isNullOrBlank()) {
                carregarBackdropArredondado(imageUrl, imgFeaturedBackdrop)
                preloadPremium3HeroAssets(cached, firstMovie)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Downloads the hero backdrop and poster into Glide's disk cache with the application context,
     * so they load fast later without holding this activity.
     */
    private fun preloadPremium3HeroAssets(
        cached: HomeMemoryCache.Premium3HeroData?,
        firstMovie: MovieItem?
    ) {
        try {
            val urls = buildSet<String> {
                cached?.backdropUrl?.takeIf { it.isNotBlank() }?.let(::add)
                cached?.posterUrl?.takeIf { it.isNotBlank() }?.let(::add)
            }
            if (urls.isEmpty()) return
            // At most the two hero URLs; each is sanitized and skipped when that yields blank.
            urls.take(2).forEach { raw ->
                val safeUrl = RemoteImageFailureGuard.sanitize(raw)
                if (safeUrl.isBlank()) return@forEach
                try {
                    // downloadOnly fetches to the cache without decoding a bitmap.
                    Glide.with(applicationContext)
                        .downloadOnly()
                        .load(safeUrl)
                        .preload()
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Hides the premium_4 tiles and shelves and clears their images and titles, so stale content
     * is not shown while new data loads.
     */
    private fun ocultarPremium4CardsPesados() {
        try {
            listOf(cardTrendingMovie, cardTrendingSeries, cardReleases, cardKids, cardNovelas).forEach {
                it?.visibility = View.GONE
            }
            listOf(imgTrendingMovie, imgTrendingSeries, imgReleases, imgKids, imgNovelas).forEach {
                it?.setImageDrawable(null)
            }
            listOf(txtTrendingMovieTitle, txtTrendingSeriesTitle, txtReleasesTitle, txtKidsTitle, txtNovelasTitle).forEach {
                it?.text = ""
            }
            heroStripContainer?.visibility = View.GONE
            launchesContainer?.visibility = View.GONE
            kidsShelfContainer?.visibility = View.GONE
            novelasShelfContainer?.visibility = View.GONE
            txtLaunchesLabel?.visibility = View.GONE
            txtKidsShelfLabel?.visibility = View.GONE
            txtNovelasShelfLabel?.visibility = View.GONE
            top10SeriesContainer?.visibility = View.GONE
            txtTop10SeriesLabel?.visibility = View.GONE
            jogosPremiumContainer?.visibility = View.GONE
            txtJogosPremiumLabel?.visibility = View.GONE
        } catch (_: Exception) {
        }
    }

    /**
     * Builds the premium_4 home: restores the tile cache, hides shelves, styles the overlays,
     * loads four TMDB tiles and sets up the games card.
     */
    private fun carregarPremium4HomeData() {
        try {
            Premium4HomeCache.restoreToMemory(this)
        } catch (_: Exception) {
        }
        heroStripContainer?.visibility = View.GONE
        top10Container?.visibility = View.GONE
        txtTop10Label?.visibility = View.GONE
        top10SeriesContainer?.visibility = View.GONE
        txtTop10SeriesLabel?.visibility = View.GONE
        launchesContainer?.visibility = View.GONE
        txtLaunchesLabel?.visibility = View.GONE
        kidsShelfContainer?.visibility = View.GONE
        txtKidsShelfLabel?.visibility = View.GONE
        novelasShelfContainer?.visibility = View.GONE
        txtNovelasShelfLabel?.visibility = View.GONE

        configurarPremium4OverlaysVisuais()

        // Each tile has its own cache key, TMDB list URL and fallback section; the callback
        // records the item shown so focus can restore the background.
        carregarPremium4Tile(
            cacheKey = "trending_movie",
            url = "https://api.themoviedb.org/3/trending/movie/week?api_key=${TMDB_KEY}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false",
            card = cardTrendingMovie,
            image = imgTrendingMovie,
            titleView = txtTrendingMovieTitle,
            fallbackSection = "movies"
        ) { item ->
            premium4TrendingMovie = item
        }

        carregarPremium4Tile(
            cacheKey = "trending_series",
            url = "https://api.themoviedb.org/3/trending/tv/week?api_key=${TMDB_KEY}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false",
            card = cardTrendingSeries,
            image = imgTrendingSeries,
            titleView = txtTrendingSeriesTitle,
            fallbackSection = "series"
        ) { item ->
            premium4TrendingSeries = item
        }

        carregarPremium4Tile(
            cacheKey = "releases",
            url = "https://api.themoviedb.org/3/movie/now_playing?api_key=${TMDB_KEY}&language=${AppLanguageManager.tmdbLanguage()}&region=${AppLanguageManager.tmdbRegion()}",
            card = cardReleases,
            image = imgReleases,
            titleView = txtReleasesTitle,
            fallbackSection = "movies"
        ) { item ->
            premium4Releases = item
        }

        carregarPremium4Tile(
            cacheKey = "kids",
            url = "https://api.themoviedb.org/3/discover/movie?api_key=${TMDB_KEY}&language=${AppLanguageManager.tmdbLanguage()}&sort_by=popularity.desc&include_adult=false&with_genres=16,10751",
            card = cardKids,
            image = imgKids,
            titleView = txtKidsTitle,
            fallbackSection = "kids"
        ) { item ->
            premium4Kids = item
        }

        configurarPremium4GamesCard()
    }

    /**
     * Uses cardNovelas as a games card that opens the games section, showing the first cached
     * retro game or the first favorite as its cover.
     */
    private fun configurarPremium4GamesCard() {
        val card = cardNovelas ?: return
        val img = imgNovelas
        val title = txtNovelasTitle
        val badge = findViewByIdOrNull<TextView>(R.id.txtNovelasBadge)
        card.visibility = View.VISIBLE
        badge?.text = "SUPER NINTENDO"
        configurarTituloPremium4(title, "Games SNES")
        card.setOnClickListener { openPrimarySection("games") }
        // Focus passes null, which atualizarBackgroundPremium4 returns on at once, so focusing
        // this card leaves the background unchanged.
        card.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) atualizarBackgroundPremium4(null)
        }
        miscExec.execute {
            // Home cache first, then the first favorite game as a fallback
            val cachedGame = try {
                repo.getRetroGamesHomeCache().firstOrNull()
            } catch (_: Exception) {
                null
            } ?: try {
                repo.listFavoriteRetroGames().firstOrNull()?.let {
                    RetroHomeGameItem(
                        title = it.title,
                        cover = it.cover,
                        platform = it.platform.ifBlank { "SNES" },
                        slug = it.slug
                    )
                }
            } catch (_: Exception) {
                null
            }
            mainHandler.post {
                aplicarPremium4GamesItem(title, cachedGame, img)
            }
        }
    }

    // Card de games: título e capa, com ícone padrão quando não há capa
    private fun aplicarPremium4GamesItem(titleView: TextView?, item: RetroHomeGameItem?, cover: ImageView?) {
        configurarTituloPremium4(titleView, item?.title?.takeIf { it.isNotBlank() } ?: "Games SNES")
        try {
            // A null item or a blank cover falls through to the icon.
            if (item != null && !item.cover.isNullOrBlank() && cover != null) {
                cover.visibility = View.VISIBLE
                Glide.with(this).load(item.cover).dontAnimate().centerCrop().into(cover)
                return
            }
            cover?.setImageResource(R.drawable.ic_gamepad_red)
            cover?.setColorFilter(AppAccentManager.getAccentColor(this))
        } catch (_: Exception) {
            cover?.setImageResource(R.drawable.ic_gamepad_red)
            cover?.setColorFilter(AppAccentManager.getAccentColor(this))
        }
    }

    /**
     * On premium_4 only, brings badges and titles to the front in white, makes titles scroll as
     * marquees, and gives each title's parent the footer overlay background.
     */
    private fun configurarPremium4OverlaysVisuais() {
        if (currentRenderedTheme.trim().lowercase(java.util.Locale.US) != "premium_4") return

        listOf(
            R.id.txtTrendingMovieBadge,
            R.id.txtTrendingSeriesBadge,
            R.id.txtReleasesBadge,
            R.id.txtKidsBadge,
            R.id.txtNovelasBadge
        ).forEach { id ->
            findViewByIdOrNull<TextView>(id)?.apply {
                visibility = View.VISIBLE
                bringToFront()
                setTextColor(android.graphics.Color.WHITE)
                alpha = 1f
            }
        }

        listOf(
            R.id.txtTrendingMovieTitle,
            R.id.txtTrendingSeriesTitle,
            R.id.txtReleasesTitle,
            R.id.txtKidsTitle,
            R.id.txtNovelasTitle
        ).forEach { id ->
            (findViewByIdOrNull<TextView>(id))?.apply {
                visibility = View.VISIBLE
                bringToFront()
                isSingleLine = true
                ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
                marqueeRepeatLimit = -1
                isSelected = true
                setTextColor(android.graphics.Color.WHITE)
                alpha = 1f
            }

            (findViewByIdOrNull<TextView>(id)?.parent as? View)?.apply {
                // The parent is assumed to be a View; any other parent is skipped.
                visibility = View.VISIBLE
                alpha = 1f
                bringToFront()
                setBackgroundResource(R.drawable.bg_premium_4_footer_overlay)
            }
        }
    }

    /**
     * Picks a local item with a logo for a tile when TMDB has nothing: series for the
     * trending-series and novelas cards, kids movies for the kids card, top movies for the others.
     * The first match wins, from memory, then disk, then the database.
     */
    private fun premium4LocalFallback(fallbackSection: String, cardId: Int): TmdbShelfItem? {
        return try {
            when (cardId) {
                // The card id, not the section name, chooses the source.
                R.id.cardTrendingSeries, R.id.cardNovelas -> {
                    val serie = HomeMemoryCache.top10Series?.firstOrNull { it.logo.isNotBlank() }
                        ?: HomeDiskCache.loadTopSeries(this).firstOrNull { it.logo.isNotBlank() }
                        ?: try { repo.listHomeSeriesCandidates(80).firstOrNull { it.logo.isNotBlank() } } catch (_: Exception) { null }
                    serie?.let { TmdbShelfItem(it.nome, fallbackSection, normalizarUrlImagem(it.logo), normalizarUrlImagem(it.logo), mediaType = "tv", targetSection = "series") }
                }
                R.id.cardKids -> {
                    val movie = try { repo.listKidsMoviesPaged(0, 40).firstOrNull { it.logo.isNotBlank() } } catch (_: Exception) { null }
                    movie?.let { TmdbShelfItem(it.nome, "kids", normalizarUrlImagem(it.logo), normalizarUrlImagem(it.logo), mediaType = "movie", targetSection = "kids") }
                }
                else -> {
                    val movie = HomeMemoryCache.top10Movies?.firstOrNull { it.logo.isNotBlank() }
                        ?: HomeDiskCache.loadTopMovies(this).firstOrNull { it.logo.isNotBlank() }
                        ?: try { repo.listHomeMovieCandidates(60).firstOrNull { it.logo.isNotBlank() } } catch (_: Exception) { null }
                    movie?.let { TmdbShelfItem(it.nome, fallbackSection, normalizarUrlImagem(it.logo), normalizarUrlImagem(it.logo), mediaType = "movie", targetSection = "movies") }
                }
            }
        } catch (_: Exception) { null }
    }

    /**
     * A marquee needs single line and selected state; the title is not focusable, so D-pad focus
     * stays on the card.
     */
    private fun configurarTituloPremium4(titleView: TextView?, title: String?) {
        if (titleView == null) return
        titleView.text = title
        titleView.isSingleLine = true
        titleView.ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
        titleView.marqueeRepeatLimit = -1
        titleView.isSelected = true
        titleView.isFocusable = false
        titleView.isFocusableInTouchMode = false
    }

    /**
     * Shows one tile item: records it, fades the image in over 360 ms and the title over 420 ms,
     * and points the click at the item's section.
     */
    private fun bindPremium4TileItem(
        card: View,
        image: ImageView,
        titleView: TextView,
        item: TmdbShelfItem,
        onLoaded: (TmdbShelfItem) -> Unit
    ) {
        onLoaded(item)
        // The tag lets the focus listener find the item currently shown.
        card.tag = item
        card.alpha = 1f
        image.visibility = View.VISIBLE
        image.animate().cancel()
        titleView.animate().cancel()
        image.alpha = 0f
        titleView.alpha = 0f
        configurarTituloPremium4(titleView, item.title)
        configurarPremium4OverlaysVisuais()
        carregarPosterArredondado(item.posterUrl, image)
        image.animate().alpha(1f).setDuration(360).start()
        titleView.animate().alpha(1f).setDuration(420).start()
        card.setOnClickListener { openPrimarySection(item.targetSection) }
        // Only the trending-movie card sets the home background when it binds; the others change
        // it on focus.
        if (card.id == R.id.cardTrendingMovie) atualizarBackgroundPremium4(item, force = true)
    }

    /**
     * Shows up to three items with a title and poster on a card, cancels any earlier rotation for
     * that card, and rotates every 12 s when there is more than one.
     */
    private fun startPremium4TileRotation(
        card: View,
        image: ImageView,
        titleView: TextView,
        items: List<TmdbShelfItem>,
        onLoaded: (TmdbShelfItem) -> Unit
    ) {
        // Items without a title or poster are dropped before the limit; if none remain, the card
        // keeps what it shows.
        val safeItems = items
            .filter { it.title.isNotBlank() && it.posterUrl.isNotBlank() }
            .take(3)

        if (safeItems.isEmpty()) return

        // A previous rotation for this card is removed first, so two timers never advance one
        // card.
        premium4TileRunnables.remove(card.id)?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
        }

        premium4TileItems[card.id] = safeItems
        premium4TileIndex[card.id] = 0
        bindPremium4TileItem(card, image, titleView, safeItems[0], onLoaded)

        // A single item is shown without a rotation.
        if (safeItems.size <= 1) return

        val runnable = object : Runnable {
            override fun run() {
                // The rotation stops for good when the screen is inactive or the theme is no
                // longer premium_4; it is not re-posted.
                if (!activityAtiva || currentRenderedTheme != "premium_4") return

                val current = premium4TileItems[card.id].orEmpty()
                if (current.size <= 1) return

                // Wraps around: with three items the index goes 0, 1, 2, 0.
                val nextIndex = ((premium4TileIndex[card.id] ?: 0) + 1) % current.size
                premium4TileIndex[card.id] = nextIndex
                bindPremium4TileItem(card, image, titleView, current[nextIndex], onLoaded)
                mainHandler.postDelayed(this, 12000L)
            }
        }
        premium4TileRunnables[card.id] = runnable
        mainHandler.postDelayed(runnable, 12000L)
    }

    /**
     * Fills one premium_4 tile: shows the cached item or a local fallback at once, then fetches up
     * to three TMDB items in the background and rotates them.
     */
    private fun carregarPremium4Tile(
        cacheKey: String,
        url: String,
        card: View?,
        image: ImageView?,
        titleView: TextView?,
        fallbackSection: String,
        onLoaded: (TmdbShelfItem) -> Unit
    ) {
        if (card == null || image == null || titleView == null) return

        card.visibility = View.VISIBLE
        configurarTituloPremium4(titleView, "Carregando...")
        // Until data arrives, a click opens the fallback section.
        card.setOnClickListener { openPrimarySection(fallbackSection) }
        // On focus, the item comes from the card tag or, failing that, the field recorded for that
        // card id.
        card.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val focusedItem = card.tag as? TmdbShelfItem
                    ?: when (card.id) {
                        R.id.cardTrendingMovie -> premium4TrendingMovie
                        R.id.cardTrendingSeries -> premium4TrendingSeries
                        R.id.cardReleases -> premium4Releases
                        R.id.cardKids -> premium4Kids
                        R.id.cardNovelas -> premium4Novelas
                        else -> null
                    }
                atualizarBackgroundPremium4(focusedItem)
            }
        }

        // Cache first, then the local fallback, then nothing; a card with neither keeps
        // "Carregando..." until the fetch ends.
        Premium4HomeCache.get(cacheKey)?.let { cached ->
            startPremium4TileRotation(card, image, titleView, listOf(cached), onLoaded)
        } ?: premium4LocalFallback(fallbackSection, card.id)?.let { fallback ->
            startPremium4TileRotation(card, image, titleView, listOf(fallback), onLoaded)
        }

        // The fetch runs on miscExec, queued behind the other tile fetches.
        miscExec.execute {
            try {
                val request = Request.Builder().url(url).build()
                val json = http.newCall(request).execute().use{ it.body?.string() ?: "" }
                val results = JSONObject(json).optJSONArray("results") ?: JSONArray()
                val items = mutableListOf<TmdbShelfItem>()

                for (i in 0 until results.length()) {
                    val obj = results.optJSONObject(i) ?: continue
                    if (isConteudoAdultoTmdb(obj)) continue
                    // Without media_type, a first_air_date or name field marks the result as TV.
                    val mediaType = obj.optString("media_type").ifBlank {
                        if (obj.has("first_air_date") || obj.has("name")) "tv" else "movie"
                    }
                    val title = obj.optString(if (mediaType == "tv") "name" else "title")
                        .ifBlank { obj.optString("title") }
                        .ifBlank { obj.optString("name") }
                        .trim()
                    val poterPath = obj.optString("poster_path")
                    val backdropPath = obj.optString("backdrop_path")
                    // Results without a title or poster are skipped.
                    if (title.isBlank() || poterPath.isBlank()) continue

                    // Posters use the w500 size; the background uses the w1280 backdrop or,
                    // without one, the w780 poster.
                    val posterUrl = "https://image.tmdb.org/t/p/w500$poterPath"
                    val backgroundUrl = if (backdropPath.isNotBlank()) {
                        "https://image.tmdb.org/t/p/w1280$backdropPath"
                    } else {
                        "https://image.tmdb.org/t/p/w780$poterPath"
                    }

                    // The target section stays "kids" for the kids tile, is "series" for TV
                    // results, and is otherwise the tile's fallback section.
                    items.add(TmdbShelfItem(
                        title,
                        fallbackSection,
                        posterUrl,
                        backgroundUrl,
                        obj.optString("overview") ?: "",
                        mediaType,
                        if (fallbackSection == "kids") "kids" else if (mediaType == "tv") "series" else fallbackSection
                    ))

                    // Stops at three, the most a rotation shows.
                    if (items.size >= 3) break
                }

                runOnUiThread {
                    if (items.isNotEmpty()) {
                        // Only the first item is cached, so the next start shows one item until
                        // the fetch rotates.
                        Premium4HomeCache.put(cacheKey, items.first())
                        startPremium4TileRotation(card, image, titleView, items, onLoaded)
                    } else {
                        val fallback = premium4LocalFallback(fallbackSection, card.id)
                        if (fallback != null) {
                            Premium4HomeCache.put(cacheKey, fallback)
                            startPremium4TileRotation(card, image, titleView, listOf(fallback), onLoaded)
                        } else {
                            image.setImageDrawable(null)
                            titleView.text = "Sem destaque"
                        }
                    }
                }
            } catch (_: Exception) {
                // On error, a local fallback is shown if one exists; otherwise the tile shows "Sem
                // destaque" with no image.
                runOnUiThread {
                    premium4LocalFallback(fallbackSection, card.id)?.let { fallback ->
                        startPremium4TileRotation(card, image, titleView, listOf(fallback), onLoaded)
                    } ?: run {
                        image.setImageDrawable(null)
                        titleView.text = "Sem destaque"
                    }
                }
            }
        }
    }

    // Aplica o resultado da busca de um tile premium 4: usa os itens encontrados
    // ou, sem itens, o fallback local e, por último, só o título da seção.
    private fun aplicarResultadoPremium4Tile(
        items: List<TmdbShelfItem>,
        fallbackSection: String,
        card: View,
        image: ImageView,
        titleView: TextView,
        onLoaded: (TmdbShelfItem) -> Unit,
        cacheKey: String
    ) {
        // Returns when the activity has gone, since the card would no longer be visible.
        if (!activityAtiva || isFinishing || isDestroyed) return
        if (items.isEmpty()) {
            val fallback = premium4LocalFallback(fallbackSection, card.id)
            if (fallback != null) {
                startPremium4TileRotation(card, image, titleView, listOf(fallback), onLoaded)
            } else {
                // Dimmed to 0.55 with a capitalized section name as title: "movies" becomes
                // "Movies".
                card.alpha = 0.55f
                configurarTituloPremium4(
                    titleView,
                    fallbackSection.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                )
            }
        } else {
            try {
                Premium4HomeCache.putAll(this, mapOf(cacheKey to items.first()))
            } catch (_: Exception) { }
            startPremium4TileRotation(card, image, titleView, items, onLoaded)
        }
    }

    // Fallback de um tile premium 4 quando a busca falha.
    private fun falharPremium4Tile(
        fallbackSection: String,
        card: View,
        image: ImageView,
        titleView: TextView,
        onLoaded: (TmdbShelfItem) -> Unit
    ) {
        // Same fallback order as aplicarResultadoPremium4Tile's empty case.
        val fallback = premium4LocalFallback(fallbackSection, card.id)
        if (fallback != null) {
            startPremium4TileRotation(card, image, titleView, listOf(fallback), onLoaded)
        } else {
            configurarTituloPremium4(
                titleView,
                fallbackSection.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            )
            card.alpha = 0.55f
        }
    }

    /**
     * Sets the home background to the item's backdrop, or its poster; a null item or a blank URL
     * changes nothing.
     */
    private fun atualizarBackgroundPremium4(item: TmdbShelfItem?, force: Boolean = false) {
        item ?: return
        val url = item.backdropUrl.ifBlank { item.posterUrl }
        if (url.isBlank()) return

        try {
            bgHome.visibility = View.VISIBLE
            // Forced calls jump to 0.24 alpha; focus calls dip to 0.08 over 120 ms, then rise to
            // 0.22 over 420 ms.
            if (force) {
                bgHome.alpha = 0.24f
            } else {
                bgHome.animate().cancel()
                bgHome.animate().alpha(0.08f).setDuration(120).withEndAction {
                    bgHome.animate().alpha(0.22f).setDuration(420).start()
                }.start()
            }
            bgHome.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // The app background is the thumbnail, so something is drawn while the image loads; on
            // any exception the app background alone is loaded.
            Glide.with(this)
                .load(url)
                .dontAnimate()
                .thumbnail(
                    Glide.with(this)
                        .load(AppBackgroundManager.imageSource(this))
                        .dontAnimate()
                        .centerCrop()
                )
                .centerCrop()
                .into(bgHome)
        } catch (_: Exception) {
            try {
                Glide.with(this)
                    .load(AppBackgroundManager.imageSource(this))
                    .dontAnimate()
                    .centerCrop()
                    .into(bgHome)
            } catch (_: Exception) { }
        }
    }

    /**
     * Renders the premium_3 top movies and hero from cache only: memory, else disk (which refills
     * memory), padded to 10.
     */
    private fun renderizarRecentAddedCache() {
        try {
            // Memória primeiro; senão o disco, que também repõe a memória.
            val cached = HomeMemoryCache.top10Movies
                ?: HomeDiskCache.loadTopMovies(this)
                    .takeIf { it.isNotEmpty() }
                    ?.also { HomeMemoryCache.putTop10Movies(it) }
                ?: emptyList()
            // Padding can reach into the database to fill up to 10 entries.
            val base = completarTopMoviesAte10(cached)
            if (base.isEmpty()) {
                clearTop10MoviesSection()
                return
            }
            val top = ArrayList(base.take(10))
            txtTop10Label?.text = "Top Filmes"
            txtTop10Label?.visibility = View.VISIBLE
            top10Container?.visibility = View.VISIBLE
            txtGreeting?.text = "FILMES EM ALTA"
            txtFeaturedBadge?.visibility = View.VISIBLE
            txtFeaturedBadge?.text = "EM ALTA"
            bindTop10Movies(top, "Top Filmes")
            // The cached hero is used when it matches the first movie; otherwise the hero is built
            // from the movie's own data, without network.
            if (!aplicarHeroPremium3DoCache(base.firstOrNull())) {
                atualizarHeroPremium3(base.firstOrNull(), allowNetwork = false)
            }
        } catch (_: Exception) { }
    }

    /**
     * Refreshes the premium_3 top movies. Unless forced, with at least 6 cached movies it renders
     * the cache and fetches only a missing or incomplete hero; otherwise it maps TMDB's weekly
     * trending to local movies, pads, saves and renders.
     */
    private fun carregarRecentAddedPremium3(forceRefresh: Boolean = false) {
        try {
            // Fast path: cached shelf, and a network hero fetch only when the cached hero is stale
            // or incomplete.
            if (!forceRefresh && hasTopMoviesMinItems()) {
                renderizarRecentAddedCache()
                val staleHero = HomeMemoryCache.getPremium3HeroStaleOrNull()
                if (!HomeMemoryCache.hasFreshPremium3Hero() || !Premium3TmdbHeroResolver.isComplete(staleHero)) {
                    atualizarHeroPremium3(HomeMemoryCache.top10Movies?.firstOrNull(), allowNetwork = true)
                }
                return
            }
        } catch (_: Exception) {}

        // The rest runs on recentExec; results reach the views through runOnUiThread.
        recentExec.execute {
            val tmdbResults = ArrayList<MovieItem>(10)
            val seen = HashSet<String>()
            var heroData: HomeMemoryCache.Premium3HeroData? = null

            // Keeps only movies with a name and URL that are neither subtitled nor adult, deduped
            // by lowercased name.
            fun addFilme(item: MovieItem?) {
                item ?: return
                if (item.nome.isBlank() || item.url.isBlank()) return
                if (isLegendado(item.nome) || isConteudoAdultoNome(item.nome)) return
                val key = item.nome.trim().lowercase(Locale.getDefault())
                if (seen.add(key)) tmdbResults.add(item)
            }

            try {
                val url = "https://api.themoviedb.org/3/trending/movie/week?api_key=${PREMIUM3_TMDB_KEY}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false"
                val req = Request.Builder().url(url).header("Accept", "application/json").header("Cache-Control", "no-cache").build()
                try {
                    http.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) {
                            val raw = resp.body?.string().orEmpty()
                            if (raw.isNotBlank()) {
                                val results = JSONObject(raw).optJSONArray("results") ?: JSONArray()
                                val maxResults = results.length()
                                for (i in 0 until maxResults) {
                                    if (tmdbResults.size >= 10) break
                                    val obj = results.optJSONObject(i) ?: continue
                                    if (isConteudoAdultoTmdb(obj)) continue
                                    val title = obj.optString("title", "").trim()
                                    val originalTitle = obj.optString("original_title", "").trim()
                                    if (title.isBlank()) continue
                                    if (isConteudoAdultoNome(title)) continue
                                    // The title and original title are both cleaned of language
                                    // tags and tried in turn against the local catalog; "Filme
                                    // (Dublado) [L]" is searched as "Filme".
                                    val candidateNames = listOf(title, originalTitle)
                                        .map { titulo -> limparSufixosIdioma(titulo).trim() }
                                        .filter { it.isNotBlank() }
                                        .distinct()
                                    var match: MovieItem? = null
                                    for (candidate in candidateNames) {
                                        match = try { repo.getMovieByNameLike(candidate) } catch (_: Exception) { null }
                                        if (match != null) break
                                    }
                                    // The TMDB id and rating replace the local ones only when
                                    // positive; otherwise the local values stay.
                                    val matched = match?.copy(
                                        tmdbId = obj.optInt("id", match.tmdbId).takeIf { it > 0 } ?: match.tmdbId,
                                        tmdb_rating = obj.optDouble("vote_average", 0.0).takeIf { it > 0.0 }?.toFloat() ?: match.tmdb_rating
                                    )
                                    addFilme(matched)
                                    // Only the first matched movie with a TMDB id is resolved as
                                    // hero, and only a complete result is kept.
                                    if (heroData == null && matched != null && matched.tmdbId > 0) {
                                        val resolvedHero = Premium3TmdbHeroResolver.resolve(
                                            client = http,
                                            item = matched,
                                            fallbackImage = normalizarUrlImagem(matched.logo),
                                            cleanName = limparSufixosIdioma(matched.nome),
                                            apiKey = PREMIUM3_TMDB_KEY,
                                            language = AppLanguageManager.tmdbLanguage()
                                        )
                                        if (Premium3TmdbHeroResolver.isComplete(resolvedHero)) heroData = resolvedHero
                                    }
                                }
                            }
                        }
                    }
                } catch (_: Exception) {}
            } catch (_: Exception) {}

            try {
                // Local candidates fill the list to 10 when TMDB matched fewer.
                if (tmdbResults.size < 10) {
                    val localCandidates = try { repo.listHomeMovieCandidates(limit = 120) } catch (_: Exception) { emptyList<MovieItem>() }
                    for (candidate in localCandidates) {
                        if (tmdbResults.size >= 10) break
                        addFilme(candidate)
                    }
                }
                // Padding may add database movies; an empty list means nothing is saved and the
                // cache is shown.
                val finalList = completarTopMoviesAte10(tmdbResults)
                if (finalList.isNotEmpty()) {
                    try {
                        HomeMemoryCache.putTop10Movies(finalList)
                        HomeDiskCache.saveTopMovies(this, finalList)
                    } catch (_: Exception) { }

                    if (heroData != null && Premium3TmdbHeroResolver.isComplete(heroData)) {
                        HomeMemoryCache.putPremium3Hero(heroData)
                        try { HomeDiskCache.savePremium3Hero(this, heroData) } catch (_: Exception) { }
                        preloadPremium3HeroAssets(heroData, finalList.firstOrNull())
                    } else {
                        atualizarHeroPremium3(finalList.firstOrNull(), allowNetwork = true)
                    }
                }
                runOnUiThread {
                    if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread
                    // With nothing found, the cached shelf stays on screen.
                    if (finalList.isEmpty()) { renderizarRecentAddedCache(); return@runOnUiThread }
                    txtTop10Label?.text = "Top Filmes"
                    txtTop10Label?.visibility = View.VISIBLE
                    top10Container?.visibility = View.VISIBLE
                    txtGreeting?.text = "FILMES EM ALTA"
                    txtFeaturedBadge?.visibility = View.VISIBLE
                    txtFeaturedBadge?.text = "EM ALTA"
                    bindTop10Movies(finalList, "Top Filmes")
                    aplicarHeroPremium3DoCache(finalList.firstOrNull())
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Turns a raw expiration into epoch milliseconds, or 0 when absent. Numbers below
     * 100,000,000,000 are taken as seconds: 1,700,000,000 becomes 1,700,000,000,000, while a value
     * already that large is kept.
     */
    private fun parseVencimentoMillisFromAny(raw: Any?): Long {
        return try {
            when (raw) {
                is Number -> {
                    val n = raw.toLong()
                    when {
                        n <= 0L -> 0L
                        // Zero and negative numbers mean no expiration.
                        n < 100_000_000_000L -> n * 1000L
                        else -> n
                    }
                }

                is String -> {
                    val s = raw.trim()
                    // Blank, "0", "null" and "-" mean no expiration; digit-only strings follow the
                    // number rule, and anything else is parsed as a date.
                    if (s.isBlank() || s == "0" || s.equals("null", ignoreCase = true) || s == "-") {
                        0L
                    } else if (s.all { it.isDigit() }) {
                        val n = s.toLongOrNull() ?: 0L
                        when {
                            n <= 0L -> 0L
                            n < 100_000_000_000L -> n * 1000L
                            else -> n
                        }
                    } else {
                        parseDateStringToMillis(s)
                    }
                }

                else -> 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Parses a date in São Paulo time with the formats tried in order. A date without a time
     * counts until 23:59:59.999 of that day; any failure gives 0.
     */
    private fun parseDateStringToMillis(value: String): Long {
        val s = value.trim()
        if (s.isBlank()) return 0L
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm",
            "dd/MM/yyyy"
        )
        // Order matters: parse(String) accepts trailing text, so "yyyy-MM-dd" alone would also
        // accept a value with a time. The formats with seconds and minutes come first so they
        // match first.
        for (fmt in formats) {
            try {
                val sdf = SimpleDateFormat(fmt, Locale.US)
                // Non-lenient, so impossible dates such as day 32 fail instead of rolling over.
                sdf.isLenient = false
                sdf.timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                val d = sdf.parse(s)
                if (d != null) {
                    val millis = if (fmt == "yyyy-MM-dd" || fmt == "dd/MM/yyyy") {
                        // Date-only values count until the end of that day.
                        val c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"))
                        c.time = d
                        c.set(Calendar.HOUR_OF_DAY, 23)
                        c.set(Calendar.MINUTE, 59)
                        c.set(Calendar.SECOND, 59)
                        c.set(Calendar.MILLISECOND, 999)
                        c.timeInMillis
                    } else {
                        d.time
                    }
                    if (millis > 0L) return millis
                }
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    /**
     * Reads the expiration from the player API with the saved credentials. Any blank credential
     * returns 0 without a request.
     */
    private fun buscarVencimentoNoPlayerApi(): Long {
        return try {
            val creds = AuthSessionManager.getSavedCredentials(this)
            val dns = creds.dns.trim().trimEnd('/')
            val user = creds.username.trim()
            val pass = creds.password.trim()
            // DNS, user and password are all required.
            if (dns.isBlank() || user.isBlank() || pass.isBlank()) return 0L

            val playerApi = XtreamUrlBuilder.playerApi(dns, user, pass)

            val request = Request.Builder()
                .url(playerApi)
                .get()
                .build()

            val text = http.newCall(request).execute().use { response ->
                response.body?.string().orEmpty()
            }

            if (text.isBlank()) return 0L

            val json = JSONObject(text)
            val userInfo = json.optJSONObject("user_info")
            val serverInfo = json.optJSONObject("server_info")

            // user_info.exp_date is preferred, then a top-level exp_date.
            val raw = when {
                userInfo != null && userInfo.has("exp_date") -> userInfo.opt("exp_date")
                json.has("exp_date") -> json.opt("exp_date")
                else -> null
            }

            val parsed = parseVencimentoMillisFromAny(raw)

            // Se vier em segundos, converte para ms.
            if (parsed > 0L && serverInfo != null &&
                parseVencimentoMillisFromAny(serverInfo.opt("time_now")) > 0L &&
                parsed < 100_000_000_000L
            ) parsed * 1000L else parsed
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Shows the cached hero when it belongs to fallbackItem and returns true; returns false when
     * there is no cached hero or it is for another movie.
     */
    private fun aplicarHeroPremium3DoCache(fallbackItem: MovieItem?): Boolean {
        try {
            val hero0 = HomeMemoryCache.getPremium3HeroOrNull()
                ?: HomeDiskCache.loadPremium3Hero(this)?.also {
                    HomeMemoryCache.putPremium3Hero(it)
                }
                ?: return false
            val hero: HomeMemoryCache.Premium3HeroData = hero0

            // Ids are compared when both sides have one; otherwise the names are compared,
            // case-insensitively.
            if (fallbackItem != null) {
                val sameById = hero.movieId.isNotBlank() && fallbackItem.movieId.isNotBlank()
                val sameProvider = if (sameById) hero.movieId == fallbackItem.movieId else
                    hero.movieName.trim().equals(fallbackItem.nome.trim(), ignoreCase = true)
                if (!sameProvider) return false
            }

            // The matched movie becomes the target of the Watch and Info buttons.
            if (fallbackItem != null) currentFeaturedMovie = fallbackItem

            txtGreeting?.text = "FILMES EM ALTA"
            txtFeaturedBadge?.visibility = View.VISIBLE
            txtFeaturedBadge?.text = "EM ALTA"

            txtFeaturedTitle?.text = hero.displayTitle
                .takeIf { it.isNotBlank() }
                ?: (fallbackItem?.nome ?: "Top Filmes")

            findViewByIdOrNull<TextView>(R.id.txtFeaturedMeta)?.let { txtMeta ->
                val parts = StringBuilder()
                if (hero.releaseYear.isNotBlank()) parts.append("•  ").append(hero.releaseYear)
                if (hero.genresText.isNotBlank()) {
                    if (parts.isNotEmpty()) parts.append("  •  ")
                    parts.append(hero.genresText)
                }
                txtMeta.text = parts.toString()
            }

            // Without stars from TMDB, a fallback rating derived from the title is shown.
            txtFeaturedStars?.text = hero.starsText.ifBlank { TmdbRatingFallback.star(hero.displayTitle.ifBlank { hero.movieName }) }
            txtFeaturedOverview?.text = hero.overview.ifBlank { "Sem sinopse disponível." }

            // Backdrop first, then poster, then the provider's own image.
            val imagemHero = hero.backdropUrl.ifBlank {
                hero.posterUrl.ifBlank { normalizarUrlImagem(fallbackItem?.logo) }
            }

            carregarBackdropArredondado(imagemHero, imgFeaturedBackdrop)
            preloadPremium3HeroAssets(hero, fallbackItem)

            try { HomeWarmCache.markPremium3AboveFoldReady() } catch (_: Exception) {}

            return true
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Updates the hero for a movie: cache first, then placeholder text from the movie itself,
     * then, if allowed, one background TMDB fetch that re-applies the cache when done.
     */
    private fun atualizarHeroPremium3(
        item: MovieItem?,
        allowNetwork: Boolean = true
    ) {
        if (item == null) return

        currentFeaturedMovie = item

        val imagemFornecedor = normalizarUrlImagem(item.logo)

        val heroAplicado = aplicarHeroPremium3DoCache(item)
        val heroCache = HomeMemoryCache.getPremium3HeroStaleOrNull()
        // Stops when the cache was applied and either network is not allowed or the cached hero is
        // complete.
        if (heroAplicado && (!allowNetwork || Premium3TmdbHeroResolver.isComplete(heroCache))) {
            return
        }

        // Placeholders are drawn only when no cached hero matched.
        if (!heroAplicado) {
            txtGreeting?.text = "FILMES EM ALTA"
            txtFeaturedBadge?.visibility = View.VISIBLE
            txtFeaturedBadge?.text = "EM ALTA"

            txtFeaturedTitle?.text = item.nome.ifBlank { "Top Filmes" }

            // A rating of 7.44 shows as "★ 7.4 / 10"; Locale.US keeps the dot as separator; no
            // rating shows a text instead.
            txtFeaturedStars?.text = item.tmdb_rating?.let {
                String.format(Locale.US, "★ %.1f / 10", it)
            } ?: "Sem avaliação no TMDB"

            findViewByIdOrNull<TextView>(R.id.txtFeaturedMeta)?.text = ""

            txtFeaturedOverview?.text = "Carregando informações do TMDB..."

            carregarBackdropArredondado(imagemFornecedor, imgFeaturedBackdrop)
            preloadPremium3HeroAssets(null, item)
        }

        if (!allowNetwork) return
        // Only one hero fetch at a time across the app; endPremium3HeroFetch in finally releases
        // it even on errors or an early return.
        if (!HomeMemoryCache.tryBeginPremium3HeroFetch()) return

        // Shares miscExec, so the fetch waits behind tile and flag requests.
        val heroExecutor = miscExec

        heroExecutor.execute {
            try {
                val hero = buildPremium3HeroData(item, imagemFornecedor) ?: return@execute
                HomeMemoryCache.putPremium3Hero(hero)
                try { HomeDiskCache.savePremium3Hero(this@VxLauncherBridgeActivity, hero) } catch (_: Exception) {}
                preloadPremium3HeroAssets(hero, item)

                runOnUiThread {
                    if (isFinishing || isDestroyed || !activityAtiva) return@runOnUiThread
                    aplicarHeroPremium3DoCache(item)
                }
            } catch (_: Exception) {
            } finally {
                HomeMemoryCache.endPremium3HeroFetch()
            }
        }
    }

    /**
     * Resolves hero data from TMDB, using the cleaned title and the provider image as fallback;
     * may return null.
     */
    private fun buildPremium3HeroData(
        item: MovieItem,
        fallbackImage: String? = normalizarUrlImagem(item.logo)
    ): HomeMemoryCache.Premium3HeroData? {
        return Premium3TmdbHeroResolver.resolve(
            http,
            item,
            fallbackImage.orEmpty(),
            limparSufixosIdioma(item.nome),
            PREMIUM3_TMDB_KEY,
            AppLanguageManager.tmdbLanguage()
        )
    }

    /**
     * Plays the featured movie: the database entry is found by id, or else by name, and its URL
     * wins over the cached item's. Nothing starts when no URL is known.
     */
    private fun abrirFeaturedPremium3() {
        val item = currentFeaturedMovie ?: return

        recentExec.execute {
            val dbItem = try {
                if (item.movieId.isNotBlank()) {
                    repo.getMovieById(item.movieId)
                } else {
                    repo.getMovieByNameLike(item.nome)
                }
            } catch (_: Exception) {
                null
            }

            try {
                // A blank URL returns quietly.
                val playUrl = (dbItem?.url ?: item.url)
                    .trim()

                if (playUrl.isBlank()) return@execute

                val title = dbItem?.nome ?: item.nome
                val logo = dbItem?.logo ?: item.logo
                val cover = dbItem?.logo ?: item.logo

                runOnUiThread {
                    try {
                        val intent = Intent(this, PlayerActivity::class.java).apply {
                            putExtra("url", playUrl)
                            putExtra("title", title)
                            putExtra("logo", logo)
                            putExtra("cover", cover)
                        }
                        startActivity(intent)
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Opens details for the featured movie, preferring database fields and adding the cached
     * hero's synopsis and year.
     */
    private fun abrirFeaturedInfoPremium3() {
        val item = currentFeaturedMovie ?: return

        recentExec.execute {
            val dbItem = try {
                if (item.movieId.isNotBlank()) {
                    repo.getMovieById(item.movieId)
                } else {
                    repo.getMovieByNameLike(item.nome)
                }
            } catch (_: Exception) {
                null
            }

            try {
                runOnUiThread {
                    if (isFinishing || isDestroyed || !activityAtiva) return@runOnUiThread
                    try {
                        val heroCache = HomeMemoryCache.getPremium3HeroStaleOrNull()
                        val intent = Intent(this, MovieDetailsActivity::class.java).apply {
                            // Each extra falls back to the cached item when the database lookup
                            // returned null.
                            putExtra("movie_id", dbItem?.movieId ?: item.movieId)
                            putExtra("title", dbItem?.nome ?: item.nome)
                            putExtra("url", dbItem?.url ?: item.url)
                            putExtra("logo", dbItem?.logo ?: item.logo)
                            putExtra("cover", dbItem?.logo ?: item.logo)
                            heroCache?.let {
                                putExtra("overview", it.overview)
                                if (it.releaseYear.isNotBlank()) putExtra("year", it.releaseYear)
                            }
                        }
                        startActivity(intent)
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * True with at least 6 fresh movies in memory or at least 6 on disk; the disk list's age is
     * not checked.
     */
    private fun hasTopMoviesMinItems(): Boolean {
        val memory = HomeMemoryCache.top10Movies
        if (!memory.isNullOrEmpty() && HomeMemoryCache.hasFreshTop10Movies() && memory.size >= 6) {
            return true
        }
        val disk = try {
            HomeDiskCache.loadTopMovies(this)
        } catch (_: Exception) {
            emptyList()
        }
        // Example: memory empty and 7 movies on disk gives true.
        return disk.size >= 6
    }

    /**
     * The series version requires 10 instead of 6.
     */
    private fun hasTopSeriesMinItems(): Boolean {
        HomeMemoryCache.top10Series?.let { fresh ->
            if (fresh.isNotEmpty() && HomeMemoryCache.hasFreshTop10Series() && fresh.size >= 10) return true
        }

        val disk = try {
            HomeDiskCache.loadTopSeries(this)
        } catch (_: Exception) {
            emptyList()
        }
        if (disk.size >= 10) return true

        return false
    }

    /**
     * Builds up to 10 unique, non-subtitled, non-adult movies with names and URLs: the given list
     * first, then 180 home candidates, then 240 random ones.
     */
    private fun completarTopMoviesAte10(base: List<MovieItem>): ArrayList<MovieItem> {
        val out = ArrayList<MovieItem>(10)
        val seen = LinkedHashSet<String>()

        fun add(item: MovieItem?) {
            if (item == null || item.nome.isBlank() || item.url.isBlank()) return
            if (isLegendado(item.nome) || isConteudoAdultoNome(item.nome)) return
            val key = item.nome.trim().lowercase(Locale.getDefault())
            if (seen.add(key)) out.add(item)
        }

        // Input order is kept; with 4 usable inputs, 6 more come from the candidates.
        base.forEach(::add)

        if (out.size < 10) {
            try {
                repo.listHomeMovieCandidates(180).forEach(::add)
            } catch (_: Exception) {
            }
        }

        if (out.size < 10) {
            try {
                // Random movies are read only if the list is still short.
                repo.listRandomMovies(240).forEach(::add)
            } catch (_: Exception) {
            }
        }

        // A copy of at most 10 entries is returned.
        return ArrayList(out.take(10))
    }

    /**
     * Same as completarTopMoviesAte10 for series, except a series needs only a name, not a URL.
     */
    private fun completarTopSeriesAte10(base: List<SeriesItem>): ArrayList<SeriesItem> {
        val out = ArrayList<SeriesItem>(10)
        val seen = LinkedHashSet<String>()

        fun add(item: SeriesItem?) {
            if (item == null || item.nome.isBlank()) return
            if (isLegendado(item.nome) || isConteudoAdultoNome(item.nome)) return
            val key = item.nome.trim().lowercase(Locale.getDefault())
            if (seen.add(key)) out.add(item)
        }

        base.forEach(::add)

        if (out.size < 10) {
            try {
                repo.listHomeSeriesCandidates(180).forEach(::add)
            } catch (_: Exception) {
            }
        }

        if (out.size < 10) {
            try {
                repo.listRandomSeries(240).forEach(::add)
            } catch (_: Exception) {
            }
        }

        return ArrayList(out.take(10))
    }

    /**
     * Up to limit movies with a name and URL, skipping adult names and adult categories, deduped
     * by movie id or, without one, by lowercased name.
     */
    private fun filtrarRecentAddPremium2Seguro(items: List<MovieItem>, limit: Int = 10): ArrayList<MovieItem> {
        val out = ArrayList<MovieItem>(limit.coerceAtLeast(1))
        val seen = LinkedHashSet<String>()

        for (item in items) {
            if (out.size >= limit) break
            if (item.nome.isBlank() || item.url.isBlank()) continue
            val adultName = isConteudoAdultoNome(item.nome)

            // A failed category check counts as not adult; the name check still applies.
            val adult = try {
                repo.isAdultCategoryName(item.category)
            } catch (_: Exception) {
                false
            }
            if (adultName || adult) continue

            // Dedupe by movie id, falling back to the normalized name
            val key = item.movieId.trim().ifBlank { item.nome.trim().lowercase(Locale.getDefault()) }
            if (seen.add(key)) out.add(item)
        }

        return out
    }

    /**
     * Shows premium_2 recent additions from memory or disk; a list left empty after filtering
     * hides the shelf.
     */
    private fun renderizarRecentAddedPremium2Cache() {
        try {
            val cached = HomeMemoryCache.getRecentAddedMoviesStaleOrNull()
                ?: try {
                    HomeDiskCache.loadRecentAddedMovies(this)
                } catch (_: Exception) {
                    emptyList()
                }

            val items = filtrarRecentAddPremium2Seguro(cached, 10)

            if (items.isEmpty()) {
                clearTop10MoviesSection()
                return
            }

            txtTop10Label?.text = "Recent Add"
            txtTop10Label?.visibility = View.VISIBLE
            top10Container?.visibility = View.VISIBLE
            bindTop10Movies(items, "Recent Add")
        } catch (_: Exception) {
            clearTop10MoviesSection()
        }
    }

    /**
     * Refreshes recent additions: 6 or more fresh cached items are shown as is; otherwise 50 are
     * read from the database, filtered, cached and shown.
     */
    private fun carregarRecentAddedPremium2(forceRefresh: Boolean = false) {
        try {
            if (!forceRefresh && HomeMemoryCache.hasFreshRecentAddedMovies()) {
                val cached = filtrarRecentAddPremium2Seguro(
                    HomeMemoryCache.getRecentAddedMoviesOrNull().orEmpty(),
                    10
                )
                // Fewer than 6 valid cached items triggers a reload even when the cache is fresh.
                if (cached.size >= 6) {
                    renderizarRecentAddedPremium2Cache()
                    return
                }
            }
        } catch (_: Exception) {
        }

        // The database read runs on recentExec.
        recentExec.execute {
            val raw = try {
                repo.getRecentAddedMovies(50)
            } catch (_: Exception) {
                emptyList<MovieItem>()
            }

            try {
                val ready = filtrarRecentAddPremium2Seguro(raw, 10)

                if (ready.isNotEmpty()) {
                    try {
                        HomeMemoryCache.putRecentAddedMovies(ready)

                        HomeDiskCache.saveRecentAddedMovies(this, ready)
                    } catch (_: Exception) {
                    }
                }

                runOnUiThread {
                    if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread

                    // The series shelf is detached whatever the outcome.
                    clearTop10SeriesSection(true)

                    if (ready.isEmpty()) {
                        renderizarRecentAddedPremium2Cache()
                    } else {
                        txtTop10Label?.text = "Recent Add"
                        txtTop10Label?.visibility = View.VISIBLE
                        top10Container?.visibility = View.VISIBLE
                        bindTop10Movies(ready, "Recent Add")
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        renderizarRecentAddedPremium2Cache()
                    }
                }
            }
        }
    }

    /**
     * Shows the premium_2 trending shelf only with 10 items. With 1 to 9 it changes nothing; with
     * none it clears the shelf.
     */
    private fun bindTopEmAltaPremium2(items: List<TmdbShelfItem>) {
        val clean = items.take(10)
        // Keeps the previous content rather than showing a partial list.
        if (clean.size < 10) {
            if (clean.isEmpty()) clearTop10MoviesSection()
            return
        }

        txtTop10Label?.text = "Top em altas"
        txtTop10Label?.visibility = View.VISIBLE
        top10Container?.visibility = View.VISIBLE

        // A plain horizontal layout manager replaces the one from prepararRecycler, dropping its
        // prefetch setting.
        recyclerTop10?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // Created once; its click handler is bound at creation and later updates reuse it.
        val adapter = premium2TrendingAdapter ?: Premium2TrendingAdapter(this, clean) { item ->
            abrirTopEmAltaPremium2(item)
        }.also {
            premium2TrendingAdapter = it
        }

        if (recyclerTop10?.adapter !== adapter) recyclerTop10?.adapter = adapter
        adapter.updateItems(clean)
    }

    /**
     * Shows the saved trending list only when it has 10 items.
     */
    private fun renderizarTopEmAltaPremium2Cache() {
        try {
            val cached = Premium2TrendingRepository.loadCached(this)
            if (cached.size >= 10) bindTopEmAltaPremium2(cached)
        } catch (_: Exception) {
        }
    }

    /**
     * Refreshes trending: a fresh cache is shown as is; otherwise the stale cache is shown while a
     * fetch runs, and only a full result of 10 is saved.
     */
    private fun carregarTopEmAltaPremium2(forceRefresh: Boolean = false) {
        if (!forceRefresh && Premium2TrendingRepository.hasFreshCache(this)) {
            renderizarTopEmAltaPremium2Cache()
            return
        }

        // The stale cache goes up first so the shelf is not empty during the fetch.
        renderizarTopEmAltaPremium2Cache()
        recentExec.execute {
            val ready = try {
                Premium2TrendingRepository.fetch(
                    http,
                    TMDB_KEY,
                    AppLanguageManager.tmdbLanguage()
                )
            } catch (_: Exception) {
                emptyList()
            }

            // Only a full list is saved; a short result never replaces the saved one.
            if (ready.size >= 10) {
                try { Premium2TrendingRepository.save(this, ready) } catch (_: Exception) {}
            }

            runOnUiThread {
                if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread
                clearTop10SeriesSection(true)
                if (ready.size >= 10) bindTopEmAltaPremium2(ready) else renderizarTopEmAltaPremium2Cache()
            }
        }
    }

    /**
     * Opens a trending item: a local match opens its details page, otherwise the list screen opens
     * with the title as search query.
     */
    private fun abrirTopEmAltaPremium2(item: TmdbShelfItem) {
        recentExec.execute {
            try {
                // "tv" and "series" both count as series.
                val isSeries = item.mediaType.equals("tv", true) || item.mediaType.equals("series", true)
                if (isSeries) {
                    val serie = try {
                        repo.getSeriesByNameLike(item.title)
                    } catch (_: Exception) {
                        null
                    }
                    runOnUiThread {
                        if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread
                        if (serie != null) {
                            startActivity(
                                Intent(this, SeriesDetailsActivity::class.java).apply {
                                    putExtra("serie", serie.nome)
                                    putExtra("title", serie.nome)
                                    putExtra("poster", serie.logo.ifBlank { item.posterUrl })
                                    putExtra("logo", serie.logo.ifBlank { item.posterUrl })
                                    putExtra("category", serie.category)
                                    putExtra("series_id", serie.seriesId)
                                    putExtra("tmdb_id", item.tmdbId)
                                    if (item.voteAverage > 0f) putExtra("rating", item.voteAverage)
                                }
                            )
                        } else {
                            // With no local series, the search query lets the user look for it.
                            startActivity(Intent(this, SeriesActivity::class.java).putExtra("search_query", item.title))
                        }
                    }
                } else {
                    val movie = try {
                        repo.getMovieByNameLike(item.title)
                    } catch (_: Exception) {
                        null
                    }
                    runOnUiThread {
                        if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread
                        if (movie != null) {
                            startActivity(
                                Intent(this, MovieDetailsActivity::class.java).apply {
                                    putExtra("movie_id", movie.movieId)
                                    putExtra("stream_id", movie.movieId)
                                    putExtra("title", movie.nome)
                                    putExtra("url", movie.url)
                                    putExtra("logo", movie.logo.ifBlank { item.posterUrl })
                                    putExtra("cover", movie.logo.ifBlank { item.posterUrl })
                                    putExtra("category", movie.category)
                                    putExtra("tmdb_id", item.tmdbId)
                                    putExtra("overview", item.overview)
                                    if (item.year.isNotBlank()) putExtra("year", item.year)
                                    if (item.voteAverage > 0f) putExtra("rating", item.voteAverage)
                                }
                            )
                        } else {
                            startActivity(Intent(this, MoviesActivity::class.java).putExtra("search_query", item.title))
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /* ================= TOP 10 POR DADOS DO TMDB ================= */
    private fun carregarTop10(forceRefresh: Boolean) {
        // Refreshes the top movies: unless forced, at least 6 cached titles are rendered from
        // cache. Otherwise TMDB's weekly trending titles are matched to local movies, filled and
        // padded to 10, saved, and shown on the main thread.
        try {
            if (!forceRefresh && hasTopMoviesMinItems()) {
                renderizarTop10FilmesCache()
                return
            }
        } catch (_: Exception) {}

        topExec.execute {
            try {
                val result = ArrayList<MovieItem>(10)
                val seen = HashSet<String>()

                fun addFilme(m: MovieItem?) {
                    if (m == null) return
                    if (m.nome.isBlank()) return
                    if (isLegendado(m.nome)) return
                    if (isConteudoAdultoNome(m.nome)) return
                    val key = m.nome.trim().lowercase(Locale.getDefault())
                    if (seen.add(key)) result.add(m)
                }

                // Weak devices skip TMDB and use only local candidates.
                if (!disableHeavyUi && !lowRamDevice) {
                    try {
                        val lang = AppLanguageManager.tmdbLanguage()
                        val url =
                            "https://api.themoviedb.org/3/trending/movie/week?" +
                                    "api_key=$TMDB_KEY&language=$lang&include_adult=false"
                        val resp = http.newCall(Request.Builder().url(url).build()).execute()
                        val raw = resp.body?.string().orEmpty()
                        resp.close()

                        if (raw.isNotBlank()) {
                            val root = JSONObject(raw)
                            val results = root.optJSONArray("results") ?: JSONArray()
                            for (i in 0 until results.length()) {
                                if (result.size >= 10) break
                                val o = results.optJSONObject(i) ?: continue
                                if (isConteudoAdultoTmdb(o)) continue
                                val t = o.optString("title", "").trim()
                                if (t.isBlank() || isConteudoAdultoNome(t)) continue
                                // Language tags are removed from the TMDB title before the local
                                // search.
                                val local = try { repo.getMovieByNameLike(limparSufixosIdioma(t)) } catch (_: Exception) { null }
                                addFilme(local)
                            }
                        }
                    } catch (_: Exception) {}
                }

                // Up to 120 home candidates fill the list.
                if (result.size < 10) {
                    val pool = try { repo.listHomeMovieCandidates(120) } catch (_: Exception) { emptyList<MovieItem>() }
                    for (m in pool) {
                        if (result.size >= 10) break
                        addFilme(m)
                    }
                }

                // Padding may add more; the result can still be empty with an empty catalog.
                val finalList = completarTopMoviesAte10(result)

                if (finalList.isNotEmpty()) {
                    try {
                        HomeMemoryCache.putTop10Movies(finalList)
                        HomeDiskCache.saveTopMovies(this@VxLauncherBridgeActivity, finalList)
                    } catch (_: Exception) {}
                }

                mainHandler.post {
                    if (!activityAtiva) return@post
                    // The current label text is kept, defaulting to "Top Filmes".
                    if (finalList.isEmpty()) clearTop10MoviesSection() else bindTop10Movies(
                        finalList,
                        txtTop10Label?.text?.toString().orEmpty().ifBlank { "Top Filmes" }
                    )
                }
            } catch (_: OutOfMemoryError) {
                // Out-of-memory is caught separately and only clears the shelf.
                mainHandler.post { clearTop10MoviesSection() }
            } catch (_: Exception) {}
        }
    }

    /**
     * Series version of carregarTop10, with the threshold of 10 from hasTopSeriesMinItems and
     * TMDB's weekly TV trending.
     */
    private fun carregarTop10Series(forceRefresh: Boolean = false) {
        try {
            if (!forceRefresh && hasTopSeriesMinItems()) {
                renderizarTop10SeriesCache()
                return
            }
        } catch (_: Exception) {}

        topExec.execute {
            try {
                val result = ArrayList<SeriesItem>(10)
                val seen = HashSet<String>()

                fun addSerie(s: SeriesItem?) {
                    if (s == null) return
                    if (s.nome.isBlank()) return
                    if (isLegendado(s.nome)) return
                    if (isConteudoAdultoNome(s.nome)) return
                    val key = s.nome.trim().lowercase(Locale.getDefault())
                    if (seen.add(key)) result.add(s)
                }

                // The same weak-device skip as for movies.
                if (!disableHeavyUi && !lowRamDevice) {
                    try {
                        val lang = AppLanguageManager.tmdbLanguage()
                        val url =
                            "https://api.themoviedb.org/3/trending/tv/week?" +
                                    "api_key=$TMDB_KEY&language=$lang&include_adult=false"
                        val resp = http.newCall(Request.Builder().url(url).build()).execute()
                        val raw = resp.body?.string().orEmpty()
                        resp.close()

                        if (raw.isNotBlank()) {
                            val root = JSONObject(raw)
                            val results = root.optJSONArray("results") ?: JSONArray()
                            for (i in 0 until results.length()) {
                                if (result.size >= 10) break
                                val o = results.optJSONObject(i) ?: continue
                                if (isConteudoAdultoTmdb(o)) continue
                                val name = o.optString("name", "").trim()
                                if (name.isBlank() || isConteudoAdultoNome(name)) continue
                                val local = try { repo.getSeriesByNameLike(limparSufixosIdioma(name)) } catch (_: Exception) { null }
                                addSerie(local)
                            }
                        }
                    } catch (_: Exception) {}
                }

                if (result.size < 10) {
                    val pool = try { repo.listHomeSeriesCandidates(120) } catch (_: Exception) { emptyList<SeriesItem>() }
                    for (s in pool) {
                        if (result.size >= 10) break
                        addSerie(s)
                    }
                }

                val finalList = completarTopSeriesAte10(result)

                if (finalList.isNotEmpty()) {
                    try {
                        HomeMemoryCache.putTop10Series(finalList)
                        HomeDiskCache.saveTopSeries(this@VxLauncherBridgeActivity, finalList)
                    } catch (_: Exception) {}
                }

                mainHandler.post {
                    if (!activityAtiva) return@post
                    if (finalList.isEmpty()) clearTop10SeriesSection() else bindTop10Series(
                        finalList,
                        txtTop10SeriesLabel?.text?.toString().orEmpty().ifBlank { "Top Séries" }
                    )
                }
            } catch (_: OutOfMemoryError) {
                mainHandler.post { clearTop10SeriesSection() }
            } catch (_: Exception) {}
        }
    }

    /**
     * Renders the top movies from memory or disk, dropping expired memory first and trimming on
     * low RAM, then pads to 10 and binds.
     */
    private fun renderizarTop10FilmesCache() {
        try {
            // Expired entries are cleared first, so a stale list reloads from disk.
            HomeMemoryCache.clearExpired()
            if (lowRamDevice) HomeMemoryCache.trimForLowRam()

            var cached = HomeMemoryCache.top10Movies
            if (cached == null) {
                cached = HomeDiskCache.loadTopMovies(this)
                    .takeIf { it.isNotEmpty() }
                    ?.also { HomeMemoryCache.putTop10Movies(it) }
            }

            if (cached.isNullOrEmpty()) {
                clearTop10MoviesSection()
                return
            }

            val padded = completarTopMoviesAte10(cached)
            if (padded.isEmpty()) {
                clearTop10MoviesSection()
                return
            }

            // The padded list is saved only when padding raised a short list to 10; for example, 7
            // cached plus 3 candidates is written back.
            if (padded.size >= 10 && cached.size < 10) {
                try {
                    HomeMemoryCache.putTop10Movies(padded)
                    HomeDiskCache.saveTopMovies(this, padded)
                } catch (_: Exception) {}
            }

            bindTop10Movies(
                padded,
                txtTop10Label?.text?.toString().orEmpty().ifBlank { "Top Filmes" }
            )
        } catch (_: Exception) {}
    }

    /**
     * Series version of renderizarTop10FilmesCache.
     */
    private fun renderizarTop10SeriesCache() {
        try {
            HomeMemoryCache.clearExpired()
            if (lowRamDevice) HomeMemoryCache.trimForLowRam()

            var cached = HomeMemoryCache.top10Series
            if (cached == null) {
                cached = HomeDiskCache.loadTopSeries(this)
                    .takeIf { it.isNotEmpty() }
                    ?.also { HomeMemoryCache.putTop10Series(it) }
            }

            if (cached.isNullOrEmpty()) {
                clearTop10SeriesSection()
                return
            }

            val padded = completarTopSeriesAte10(cached)
            if (padded.isEmpty()) {
                clearTop10SeriesSection()
                return
            }

            if (padded.size >= 10 && cached.size < 10) {
                try {
                    HomeMemoryCache.putTop10Series(padded)
                    HomeDiskCache.saveTopSeries(this, padded)
                } catch (_: Exception) {}
            }

            bindTop10Series(
                padded,
                txtTop10SeriesLabel?.text?.toString().orEmpty().ifBlank { "Top Séries" }
            )
        } catch (_: Exception) {}
    }

    /**
     * Loads the day's games in layers, stopping at the first trusted source: fresh memory with
     * route tags, the repository's football cache, the preferences cache, and finally a background
     * refresh. Each source found is rendered as soon as it is parsed.
     */
    private fun carregarJogosPremium2(forceRefresh: Boolean) {
        try {
            if (!forceRefresh && HomeMemoryCache.hasFreshJogosPremium2()) {
                val mem = HomeMemoryCache.jogosPremium2
                // A memory list with no route tags is not trusted and falls through to the next
                // source.
                if (!mem.isNullOrEmpty() && mem.any { it.rotaOrigem.isNotBlank() }) {
                    renderizarJogosCache()
                    return
                }
            }
        } catch (_: Exception) {
        }

        try {
            // The fresh repository cache is tried first, then the stale one.
            val footballCacheFresh = repo.getFootballHomeCardsCache(false)
            val footballCacheRaw = footballCacheFresh
                ?: (repo.getFootballHomeCardsCache(true))

            if (!footballCacheRaw.isNullOrBlank()) {
                // At most 7 games are rendered from this source.
                val parsedFootball = parseJogosPremium2(footballCacheRaw)
                    .filter { jogoPremium2Permitido(it) }
                    .take(7)

                if (parsedFootball.isNotEmpty()) {

                    try {
                        HomeMemoryCache.putJogosPremium2(parsedFootball)
                    } catch (_: Exception) {
                    }

                    // Rendering is posted, because this method can run before the views are free.
                    mainHandler.post {
                        if (activityAtiva && !isFinishing && !isDestroyed) {
                            renderJogosPremium2(parsedFootball)
                        }
                    }

                    // Only a non-stale cache ends the load here
                    if (
                        !forceRefresh &&
                        !footballCacheFresh.isNullOrBlank()
                    ) {
                        return
                    }
                }
            }
        } catch (_: Exception) {
        }

        // The preferences cache, valid for 15 minutes, comes next.
        try {
            val cached = carregarCacheJogos(JOGOS_CACHE_KEY_PREMIUM2, JOGOS_CACHE_TIME_PREMIUM2)

            if (!cached.isNullOrBlank()) {
                val parsedCache = parseJogosPremium2(cached)

                if (parsedCache.isNotEmpty()) {
                    val parsedCacheFiltrado = parsedCache
                        .filter { jogoPremium2Permitido(it) }
                        .take(7)

                    if (parsedCacheFiltrado.isNotEmpty()) {
                        try {
                            HomeMemoryCache.putJogosPremium2(parsedCacheFiltrado)
                        } catch (_: Exception) {
                        }

                        mainHandler.post {
                            if (activityAtiva && !isFinishing && !isDestroyed) {
                                renderJogosPremium2(parsedCacheFiltrado)
                            }
                        }
                    }

                    // The check is a substring test on the raw JSON, not on the parsed items: it
                    // needs "rota_origem" and at least one route word somewhere in the text.
                    val cacheSerasTrustworthy = cached.contains("rota_origem") &&
                        (
                            cached.contains("ao_vivo") ||
                            cached.contains("hoje") ||
                            cached.contains("amanha")
                        )

                    // Only when not forced, tagged, and yielding games does this stop the load.
                    if (!forceRefresh && cacheSerasTrustworthy && parsedCacheFiltrado.isNotEmpty()) {
                        return
                    }
                }
            }
        } catch (_: Exception) {
        }

        // The background refresh goes through the shared football cache sync on jogosExec.
        jogosExec.execute {
            try {
                // May return null when no refresh is due; orEmpty turns that into the empty
                // branch.
                val cacheVindoSync = FootballCardsCacheSync.refreshHomeCardsIfDue(
                    this,
                    repo,
                    forceRefresh
                ).orEmpty()
                val cacheJson = cacheVindoSync
                if (!cacheJson.isNullOrBlank()) {
                    // The preferences cache is written only when the repository reports its cache
                    // as fresh.
                    if (repo.hasFreshFootballHomeCardsCache()) {
                        salvarCacheJogos(JOGOS_CACHE_KEY_PREMIUM2, JOGOS_CACHE_TIME_PREMIUM2, cacheJson)
                    }

                    val parsed = parseJogosPremium2(cacheJson)

                    if (parsed.isNotEmpty()) {
                        try {
                            HomeMemoryCache.putJogosPremium2(parsed)
                        } catch (_: Exception) {
                        }

                        mainHandler.post {
                            if (activityAtiva && !isFinishing && !isDestroyed) {
                                renderJogosPremium2(parsed)
                            }
                        }
                    }
                } else {
                    // Nothing fetched: rendering an empty list clears the shelf.
                    mainHandler.post {
                        if (activityAtiva && !isFinishing && !isDestroyed) {
                            renderJogosPremium2(emptyList())
                        }
                    }
                }
            } catch (error: OutOfMemoryError) {
                // Out-of-memory clears the shelf directly, without parsing or rendering.
                mainHandler.post { clearJogosPremiumSection() }
            } catch (error: Exception) {
                mainHandler.post {
                    if (activityAtiva && !isFinishing && !isDestroyed) {
                        renderJogosPremium2(emptyList())
                    }
                }
            }
        }
    }

    /**
     * Dedupes by competition, teams, date, time and status, sorts live first, then penalties,
     * others and finished, then by date, time and competition, and shows up to 7.
     */
    private fun renderJogosPremium2(lista: List<SportGameItem>) {
        val filtrados = lista
            .filter { jogoPremium2Permitido(it) }

        // Date and time sort as text: "09:00" comes before "10:00", but "9:00" sorts after
        // "10:00".
        val jogosLimitados = filtrados
            .distinctBy { item ->
                listOf(
                    item.competicao,
                    item.time1,
                    item.time2,
                    item.dataJogo,
                    item.horario,
                    item.status
                )
                    .joinToString("|")
                    .lowercase(Locale.getDefault())
            }
            .sortedWith(
                compareBy<SportGameItem> { prioridadeJogoHome(it) }
                    .thenBy { it.dataJogo }
                    .thenBy { it.horario }
                    .thenBy { it.competicao }
            )
            .take(7)

        // No games left hides the shelf.
        if (jogosLimitados.isEmpty()) {
            clearJogosPremiumSection()
            return
        }

        jogosPremiumContainer?.visibility = View.VISIBLE
        txtJogosPremiumLabel?.text = "Jogos do Dia"
        txtJogosPremiumLabel?.visibility = View.VISIBLE

        // The adapter is created once and updated afterward; it is re-attached when the recycler
        // lost it.
        val currentAdapter = jogosPremiumAdapter
        if (currentAdapter == null) {
            val newAdapter = LegacySportGamesPremiumAdapter(this, jogosLimitados)
            jogosPremiumAdapter = newAdapter
            recyclerJogosPremium?.adapter = newAdapter
        } else {
            if (recyclerJogosPremium?.adapter !== currentAdapter) {
                recyclerJogosPremium?.adapter = currentAdapter
            }
            currentAdapter.atualizarLista(jogosLimitados)
        }
    }

    /**
     * A game is rejected only when its competition or either team is blank.
     */
    private fun jogoPremium2Permitido(item: SportGameItem): Boolean {
        if (
            item.competicao.isBlank() ||
            item.time1.isBlank() ||
            item.time2.isBlank()
        ) {
            return false
        }

        val rota = item.rotaOrigem.trim().lowercase(Locale.getDefault())
        val status = item.status.trim().lowercase(Locale.getDefault())

        // Route and status do not restrict the list: every game with competition and teams is accepted
        return rota.contains("ao_vivo") ||
            rota.contains("hoje") ||
            rota.contains("amanha") ||
            rota == "jogos" ||
            status.contains("ao vivo") ||
            status.contains("live") ||
            status.contains("1t") ||
            status.contains("2t") ||
            status.contains("intervalo") ||
            status.contains("'") ||
            true
    }

    /**
     * Fetches the live, today and tomorrow routes in that order into one deduped array and returns
     * it as {"jogos":[...]}. The general games route is queried only when all three return
     * nothing. Returns "" if building fails.
     */
    private fun baixarJogosPremium2Json(): String {
        val result = JSONArray()
        val chaves = HashSet<String>()

        try {
            // Live comes first, so shared games keep the live tag, and only that route is walked
            // as live-only.
            listOf(
                Triple("ao_vivo", FutApiRoutes.aoVivo(this), true),
                Triple("hoje", FutApiRoutes.jogosHoje(this), false),
                Triple("amanha", FutApiRoutes.jogosAmanha(this), false)
            ).forEach { (origem, url, liveOnly) ->
                try {
                    http.newCall(FutApiRoutes.request(this, url)).execute().use { response ->
                        if (response.isSuccessful) {
                            anexar(result, chaves, response.body?.string().orEmpty(), origem, liveOnly)
                        }
                    }
                } catch (_: Exception) {
                }
            }

            // The general route is a fallback, not an addition.
            if (result.length() == 0) {
                try {
                    http.newCall(FutApiRoutes.request(this, FutApiRoutes.jogos(this))).execute().use { response ->
                        if (response.isSuccessful) {
                            anexar(result, chaves, response.body?.string().orEmpty(), "jogos")
                        }
                    }
                } catch (_: Exception) {
                }
            }

            // A single "jogos" key, the first name parseJogosPremium2FindArray looks for.
            return JSONObject().put("jogos", result).toString()
        } catch (_: Exception) {
            return ""
        }
    }


    /**
     * Appends games from one response and returns how many were added. An array root goes straight
     * to anexarArray; an object root is walked with the live-only flag.
     */
    private fun anexar(
        destino: JSONArray,
        visto: HashSet<String>,
        jsonStr: String,
        rotaOrigem: String,
        liveOnly: Boolean = false
    ): Int {
        val antes = destino.length()

        val json = jsonStr.trim()
        if (json.isBlank()) return 0

        // A root that starts with "[" is an array.
        if (json.startsWith("[")) {
            anexarArray(visto, destino, JSONArray(json), rotaOrigem)
            return destino.length() - antes
        }

        // Anything else must be an object; invalid JSON throws to the caller.
        val obj = JSONObject(json)
        baixarJogosPremium2JsonAnexarWalk(liveOnly, visto, destino, obj, rotaOrigem, 0)
        return destino.length() - antes
    }

    /**
     * Turns game JSON into SportGameItem objects, reading each field from several alias names,
     * merging channels and dropping repeats. Any error is logged and gives an empty list.
     */
    private fun parseJogosPremium2(jsonStr: String): List<SportGameItem> {
        return try {
            val raiz = jsonStr.trim()
            if (raiz.isBlank()) return emptyList()
            // An object root uses the first non-empty array found, searched up to five levels
            // deep.
            val arr = if (raiz.startsWith("[")) JSONArray(raiz) else {
                parseJogosPremium2FindArray(JSONObject(raiz)) ?: JSONArray()
            }

            val out = ArrayList<SportGameItem>()
            val vistos = HashSet<String>()

            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Aliases are tried in order; for example, "liga" wins over "league" when both are
                // present.
                val competicao = parseJogosPremium2Field(o, "liga", "competicao", "campeonato", "league", "league_name", "competition", "tournament")
                val dataJogo = parseJogosPremium2Field(o, "data", "data_jogo", "date", "match_date", "dateEvent", "date_event")
                val horario = parseJogosPremium2Field(o, "hora", "horario", "time", "match_time", "strTime", "hora_jogo")
                // Status falls back from "status" to "tempo" to "situacao"; the scores use similar
                // chains.
                val status = o.optString("status").ifBlank { o.optString("tempo") }.ifBlank { o.optString("situacao") }.trim()
                val placarCasa = o.optString("placar_casa").ifBlank { o.optString("gols_casa") }.ifBlank { o.optString("score_casa") }.ifBlank { o.optString("placar_time1") }.trim()
                val placarFora = o.optString("placar_fora").ifBlank { o.optString("gols_fora") }.ifBlank { o.optString("score_fora") }.ifBlank { o.optString("placar_time2") }.trim()
                val rotaOrigem = o.optString("rota_origem").trim()
                val time1 = parseJogosPremium2Field(o, "time_casa", "time1", "mandante", "home", "home_team", "homeTeam", "equipe_casa", "team_home")
                val time2 = parseJogosPremium2Field(o, "time_fora", "time2", "visitante", "away", "away_team", "awayTeam", "equipe_fora", "team_away")
                val logo1 = normalizarUrlImagem(parseJogosPremium2Field(o, "logo_casa", "img_time1_url", "home_logo", "logo_home", "homeTeamLogo", "badge_home"))
                val logo2 = normalizarUrlImagem(parseJogosPremium2Field(o, "logo_fora", "img_time2_url", "away_logo", "logo_away", "awayTeamLogo", "badge_away"))
                val logoCompeticao = normalizarUrlImagem(parseJogosPremium2Field(o, "logo_competicao", "logo_liga", "img_competicao_url", "league_logo", "competition_logo", "badge_league"))

                // Games without a competition and both teams are skipped before channels are read.
                if (competicao.isBlank() || time1.isBlank() || time2.isBlank()) continue

                // Channels are merged by normalized name, so variants of one channel become one
                // entry.
                val canais = LinkedHashMap<String, SportChannel>()
                val canaisArr = o.optJSONArray("canais")
                if (canaisArr != null) {
                    for (j in 0 until canaisArr.length()) {
                        val canalObj = canaisArr.optJSONObject(j)
                        if (canalObj != null) {
                            parseJogosPremium2AddCanal(
                                activity = this,
                                map = canais,
                                nome = canalObj.optString("nome").ifBlank { canalObj.optString("canal") },
                                logo = canalObj.optString("imgUrl").ifBlank { canalObj.optString("logo") }
                                    .ifBlank { canalObj.optString("logo_canal") },
                                streamUrl = canalObj.optString("streamUrl")
                                    .ifBlank { canalObj.optString("stream_url") }
                                    .ifBlank { canalObj.optString("url") },
                                epg = canalObj.optString("epg")
                            )
                        } else {
                            // String entries in "canais" take the game's logo_canal as logo and
                            // have no stream or EPG.
                            parseJogosPremium2AddCanal(
                                activity = this,
                                map = canais,
                                nome = canaisArr.optString(j).trim(),
                                logo = o.optString("logo_canal"),
                                streamUrl = "",
                                epg = ""
                            )
                        }
                    }
                }

                // A top-level "canal" merges into the same map; under the same name it only fills
                // blanks.
                parseJogosPremium2AddCanal(
                    activity = this,
                    map = canais,
                    nome = o.optString("canal"),
                    logo = o.optString("logo_canal"),
                    streamUrl = o.optString("stream_url").ifBlank { o.optString("url_canal") },
                    epg = o.optString("epg")
                )

                val jogo = SportGameItem(
                    competicao = competicao,
                    horario = horario,
                    dataJogo = dataJogo,
                    status = status,
                    time1 = time1,
                    time2 = time2,
                    imgTime1Url = logo1,
                    imgTime2Url = logo2,
                    imgCompeticaoUrl = logoCompeticao,
                    canais = canais.values.toList(),
                    placarTime1 = placarCasa,
                    placarTime2 = placarFora,
                    rotaOrigem = rotaOrigem
                )

                // Duplicate games are detected by competition, date, time, teams and channels
                val jogoKey = listOf(
                    jogo.competicao,
                    jogo.dataJogo,
                    jogo.horario,
                    jogo.time1,
                    jogo.time2,
                    jogo.canais.joinToString("|") { normCanal(it.nome) }
                ).joinToString("#") { it.trim().lowercase() }

                // The key includes the channels, so the same match listed with different channels
                // is kept twice.
                if (vistos.add(jogoKey)) {
                    out += jogo
                }
            }

            out
        } catch (e: Exception) {
            Log.e("JOGOS_PARSE", "erro parse jogos", e)
            emptyList()
        }
    }

    /**
     * Sort priority for the home list: live or half-time 0, penalties 1, finished 3, anything else
     * 2. The checks run in this order, so the first matching word decides.
     */
    internal fun prioridadeJogoHome(jogo: SportGameItem): Int {
        val st = (jogo.status ?: "").lowercase(Locale.getDefault())
        return when {
            st.contains("ao vivo") ||
            st.contains("intervalo") ||
                st.contains("1º tempo") || st.contains("2º tempo") || st.contains("1o tempo") || st.contains("2o tempo") -> 0
            // Matched by substring; "Intervalo" gives 0 and "Encerrado" gives 3, while "Agendado"
            // matches nothing and gives 2.
            st.contains("pen") -> 1
            st.contains("encerrado") || st.contains("fim de jogo") || st.contains("finalizado") -> 3
            else -> 2
        }
    }

    /**
     * Minutes since midnight for sorting: "20:30" gives 1230, a missing minute part counts as 0,
     * and a missing hour gives Long.MAX_VALUE, which sorts last.
     */
    fun horarioOrdenacaoHome(jogo: SportGameItem): Long {
        return try {
            val parts = (jogo.horario ?: "").trim().split(":")
            val h = parts.getOrNull(0)?.toIntOrNull() ?: return Long.MAX_VALUE
            val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
            h * 60L + m.toLong()
        } catch (_: Exception) {
            Long.MAX_VALUE
        }
    }

    /**
     * Loads the app background into bgHome; premium_3 uses the background manager's own loader,
     * other themes load through Glide with a 3% thumbnail. On error the view is cleared.
     */
    private fun aplicarFundoPadraoHome() {
        try {
            bgHome.visibility = View.VISIBLE
            bgHome.alpha = 1f
            bgHome.setBackgroundColor(Color.TRANSPARENT)

            val selectedTheme = currentRenderedTheme
            // The trimmed, lowercased theme selects the loader.
            if (selectedTheme.trim().lowercase(Locale.US) == "premium_3") {
                AppBackgroundManager.loadInto(bgHome)
                bgHome.alpha = 1f
                bgHome.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                Glide.with(this)
                    .load(AppBackgroundManager.imageSource(this))
                    .dontAnimate()
                    .thumbnail(0.03f)
                    .centerCrop()
                    .into(bgHome)
            }
        } catch (e: Exception) {
            try {
                bgHome.setBackgroundColor(Color.TRANSPARENT)
                bgHome.setImageDrawable(null)
            } catch (_: Exception) { }
        }
    }

    /**
     * Updates the clock once a second in the selected time zone; earlier ticks are removed first,
     * so calling it again does not run two clocks.
     */
    private fun iniciarRelogio() {
        // Only this handler is cleared; mainHandler callbacks are untouched.
        clockHandler.removeCallbacksAndMessages(null)
        clockHandler.post(object : Runnable {
            override fun run() {
                if (!activityAtiva) return

                try {
                    val cal = Calendar.getInstance(TimeZone.getTimeZone(getSelectedTimeZoneId()))
                    val hour = cal.get(Calendar.HOUR_OF_DAY)
                    val minute = cal.get(Calendar.MINUTE)
                    // Two-digit hour and minute, for example 09:05.
                    txtClock.text = String.format(Locale.getDefault(), "%02d:%02d", hour, minute)
                    txtGreeting?.text = ""
                } catch (_: Exception) { }

                clockHandler.postDelayed(this, 1_000L)
            }
        })
    }

    /**
     * Polls the account at a fixed rate on scheduleExec: the first run is after 30 s, then every
     * 240 s on weak devices or every 90 s otherwise. A separate one-off run happens after 1.8 s.
     */
    private fun iniciarMonitoramentoConta() {
        try {
            userTask?.cancel(true)
        } catch (_: Exception) {
        }
        // The interval is in seconds, as TimeUnit.SECONDS below states.
        val delayMin = if (disableHeavyUi) 240L else 90L
        userTask = scheduleExec.scheduleAtFixedRate({
            if (!activityAtiva || isFinishing || isDestroyed) return@scheduleAtFixedRate
            try { buscarUsuario() } catch (_: Exception) {}
        }, 30L, delayMin, TimeUnit.SECONDS)

        // This earlier run lets the expiration appear before the first scheduled poll.
        mainHandler.postDelayed({
            if (!activityAtiva || isFinishing || isDestroyed) return@postDelayed
            try { buscarUsuario() } catch (_: Exception) {}
        }, 1800L)
    }

    /**
     * True only when the timestamp is set and its age is between 0 and ttlMs inclusive; a future
     * timestamp gives a negative age and is not fresh.
     */
    private fun isFresh(at: Long, ttlMs: Long): Boolean {
        if (at <= 0L) return false
        val age = System.currentTimeMillis() - at
        // Example: saved 5 minutes ago with a 10-minute limit gives an age of 300,000 ms, which is
        // inside the range.
        return age in 0..ttlMs
    }

    /**
     * Stores the expiration millis, text and the moment of writing, which
     * renderizarVencimentoDoCache reads to judge freshness.
     */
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

    /**
     * Shows the cached expiration text when it is less than 10 minutes old and returns true;
     * buscarUsuario uses that to skip the network.
     */
    private fun renderizarVencimentoDoCache(): Boolean {
        return try {
            val prefs = getHomePrefs()
            val at = prefs.getLong("user_vencimento_at", 0L)
            // Stale or missing data returns false before any view is touched.
            if (!isFresh(at, 10 * 60 * 1000L)) return false
            val texto = prefs.getString("user_vencimento_text", null)
            val venc = prefs.getLong("user_vencimento_millis", 0L)
            // The header view is preferred; a layout without either view counts as not rendered.
            val target = txtHeaderVencimento ?: txtVencimento ?: return false
            if (texto.isNullOrBlank()) return false
            target.text = texto
            if (venc > 0L) verificarVencimento(venc)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Shows the games from memory, or from the preferences cache (which refills memory), or hides
     * the shelf.
     */
    private fun renderizarJogosCache() {
        try {
            HomeMemoryCache.clearExpired()
            if (lowRamDevice) {
                HomeMemoryCache.trimForLowRam()
            }

            // Memory is checked after expired entries were dropped.
            val memPremium2 = HomeMemoryCache.jogosPremium2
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
                if (jogos.isNotEmpty()) {
                    try { HomeMemoryCache.putJogosPremium2(jogos) } catch (_: Exception) {}
                    renderJogosPremium2(jogos)
                    return
                }
            }

            // No source found: the shelf is hidden.
            jogosPremiumContainer?.visibility = View.GONE
            txtJogosPremiumLabel?.visibility = View.GONE
            clearJogosPremiumSection()
        } catch (_: Exception) {
            clearJogosPremiumSection()
        }
    }

    /**
     * Resolves the account expiration: from cache unless forced, then from the panel by MAC, then
     * from the player API. Saves or clears the cache and posts the text to the header.
     */
    private fun buscarUsuario(forceRefresh: Boolean = false) {
        // A fresh cached text ends the call without any request.
        if (!forceRefresh && renderizarVencimentoDoCache()) return
        try {
            val vencimentoMillis = try {
                // The MAC is sent without separators, in upper case.
                val mac = macSemPontos(getDeviceMacOrId())
                val body = FormBody.Builder()
                    .add("mac", mac)
                    .build()

                val request = Request.Builder()
                    .url(VxEndpointRuntime.Api.GET_USUARIO)
                    .post(body)
                    .build()

                val response = http.newCall(request).execute()
                val resStr = response.body?.string().orEmpty()
                response.close()

                if (resStr.isBlank()) {
                    0L
                } else {
                    val resJson = JSONObject(resStr)
                    // Only status "ok" is accepted; anything else counts as no expiration.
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

            // The player API is asked only when the panel gave nothing usable.
            val resolvedVencimentoMillis = if (vencimentoMillis > 0L) {
                vencimentoMillis
            } else {
                buscarVencimentoNoPlayerApi()
            }

            // With no expiration from either source, "Sem vencimento" is shown and the cache is
            // removed, so the next call asks again.
            val texto = if (resolvedVencimentoMillis > 0L) textoVencimento(resolvedVencimentoMillis) else "Sem vencimento"
            if (resolvedVencimentoMillis > 0L) {
                salvarCacheVencimento(resolvedVencimentoMillis, texto)
            } else {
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

            // View changes happen on the main thread and only while the activity is active.
            mainHandler.post {
                if (!activityAtiva || isFinishing || isDestroyed) return@post
                val target = txtHeaderVencimento ?: txtVencimento
                target?.text = texto
                if (resolvedVencimentoMillis > 0L) verificarVencimento(resolvedVencimentoMillis)
            }

        } catch (_: Exception) {
        }
    }

    /**
     * Turns an expiration into text: 3 days and 5 hours left gives the date with "(3 dias)", 5.5
     * hours gives "5 horas", 30 seconds gives "1 minutos", and past dates give "Plano vencido".
     */
    private fun textoVencimento(vencimentoMillis: Long): String {
        val agora = System.currentTimeMillis()
        val diff = vencimentoMillis - agora

        if (diff <= 0) return "Plano vencido"

        // Integer division rounds down at each step, so 47 hours is 1 day.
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

    /**
     * Allows a modal when its type differs from the last one shown, or when the interval has
     * passed since then. For example, the same type shown 13 hours ago with a 12-hour interval is
     * allowed again; errors allow it.
     */
    private fun deveMostrarModalVencimento(tipo: String, intervaloMs: Long): Boolean {
        return try {
            val agora = System.currentTimeMillis()
            val prefs = getHomePrefs()
            val ultimoTipo = prefs.getString("last_vencimento_modal_type", "") ?: ""
            val ultimoMillis = prefs.getLong("last_vencimento_modal_at", 0L)
            // A change of type always shows at once.
            if (ultimoTipo != tipo) return true
            return (agora - ultimoMillis) >= intervaloMs
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Records the type and time that deveMostrarModalVencimento compares against.
     */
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

    /**
     * Formats as dd/MM/yyyy in the selected time zone; a failure gives "--/--/----".
     */
    private fun formatarData(millis: Long): String {
        return try {
            val tz = TimeZone.getTimeZone(getSelectedTimeZoneId())
            val fmt = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
            fmt.timeZone = tz
            fmt.format(Date(millis))
        } catch (_: Exception) { "--/--/----" }
    }

    /**
     * Shows the expiration modal once at a time, without dim or window background; the flag is
     * cleared on dismiss.
     */
    private fun mostrarModalPremium(titulo: String, msg: String, permitirFechar: Boolean) {
        // A modal already open or an inactive screen blocks a new one.
        if (!activityAtiva || modalAberto) return
        modalAberto = true
        val dialog = Dialog(this)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.modal_vencimento)
        AppAccentManager.applyToView(dialog.window?.decorView)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Dimming is cleared before show and again after it.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0f)

        dialog.findViewById<TextView?>(R.id.txtModalTitle)?.text = titulo
        dialog.findViewById<TextView?>(R.id.txtModalMsg)?.text = msg

        val btnFechar = dialog.findViewById<Button?>(R.id.btnModalClose)
        btnFechar?.visibility = View.VISIBLE
        btnFechar?.setOnClickListener { dialog.dismiss() }

        dialog.setOnDismissListener { modalAberto = false }

        // The window is sized to its content after show.
        dialog.show()
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0f)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Starts a full list update with a progress dialog and monitoring; a second request while one
     * is running only shows a toast.
     */
    private fun atualizarListaCompleta() {
        // compareAndSet lets exactly one update start.
        if (!updateInProgress.compareAndSet(false, true)) {
            try { Toast.makeText(this, "Já existe uma atualização em andamento", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
            return
        }
        try {
            val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
            val temCache = prefs.getBoolean("cache_pronto", false)
            // Memory caches are cleared so the home reloads after the update.
            try { HomeMemoryCache.clear() } catch (_: Exception) {}
            showUpdateListDialog()
            val iniciou = M3UCacheService.requestStart(this, true, temCache) { }
            // Monitoring also starts when a download was already running, even if this request did
            // not start one.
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

    /**
     * Polls the update state in preferences every 700 ms and shows phase and percent. It ends on
     * success (after a 500 ms pause it refreshes the home) or on an error.
     */
    private fun monitorarAtualizacaoFinal() {
        try { updateListHandler?.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        // A new handler replaces the old one, whose callbacks were removed just above.
        updateListHandler = Handler(Looper.getMainLooper())

        val action = object : Runnable {
            override fun run() {
                if (!activityAtiva || isFinishing || isDestroyed) return
                try {
                    val running = prefs.getBoolean("download_running", false)
                    val cacheReady = prefs.getBoolean("cache_pronto", false)
                    val percent = prefs.getInt("download_percent", 0).coerceIn(0, 100)
                    val phase = prefs.getString("download_phase", "start").orEmpty()
                    val error = prefs.getString("download_error", "").orEmpty()

                    updateListProgressBar?.progress = percent
                    updateListPercentText?.text = "$percent%"
                    updateListPhaseText?.text = traduzirFaseAtualizacao(phase, percent)

                    // Success needs three things together: not running, cache ready, and phase
                    // "done".
                    if (!running && cacheReady && phase == "done") {
                        updateListProgressBar?.progress = 100
                        updateListPercentText?.text = "100%"
                        updateListPhaseText?.text = "Atualização concluída"
                        // updateInProgress is released by atualizarHomeCompleta, which runs here.
                        updateListHandler?.postDelayed({
                            hideUpdateListDialog()
                            try { Toast.makeText(this@VxLauncherBridgeActivity, "Lista atualizada", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
                            atualizarHomeCompleta()
                        }, 500L)
                        return
                    }

                    // An error counts only after the running flag has dropped.
                    if (!running && error.isNotBlank()) {
                        updateInProgress.set(false)
                        hideUpdateListDialog()
                        try { Toast.makeText(this@VxLauncherBridgeActivity, traduzirErroAtualizacao(error), Toast.LENGTH_LONG).show() } catch (_: Exception) {}
                        return
                    }
                } catch (_: Exception) {}
                // Still running: check again in 700 ms.
                updateListHandler?.postDelayed(this, 700L)
            }
        }
        updateListHandler?.post(action)
    }

    /**
     * Shows the non-cancelable progress dialog once; a dialog already showing is reused.
     */
    private fun showUpdateListDialog() {
        if (!activityAtiva || isFinishing || isDestroyed) return
        if (updateListDialog?.isShowing == true) return
        try {
            val dialog = Dialog(this)
            // It cannot be dismissed by the user; only monitoring closes it.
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

    /**
     * Stops polling and closes the dialog; clearing the handler field also stops a runnable that
     * tries to re-post.
     */
    private fun hideUpdateListDialog() {
        try { updateListHandler?.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        updateListHandler = null
        updateListProgressBar = null
        updateListPercentText = null
        updateListPhaseText = null
        try { updateListDialog?.dismiss() } catch (_: Exception) {}
        updateListDialog = null
    }

    /**
     * Shows the expiration from preferences at once when stored, then forces a refresh on
     * miscExec.
     */
    private fun verificarVencimentoAoAbrirTela() {
        try {
            val prefs = getHomePrefs()
            val venc = prefs.getLong("user_vencimento_millis", 0L)
            // The text is recomputed from the stored millis, so the remaining time is current.
            if (venc > 0) {
                val target = txtHeaderVencimento ?: txtVencimento
                target?.text = textoVencimento(venc)
                verificarVencimento(venc)
            }
            // The forced refresh ignores the 10-minute cache.
            miscExec.execute {
                try {
                    buscarUsuario(forceRefresh = true)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Maps update phase codes to Portuguese labels; the percent appears only in phases that report
     * one, and unknown phases get a generic label.
     */
    private fun traduzirFaseAtualizacao(phase: String, percent: Int): String {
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

    /**
     * Maps update error codes to messages; unknown codes get a generic failure.
     */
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

    /**
     * Reloads the home after a list update: clears shelves and memory, then 220 ms later rebuilds
     * the caches, reloads content and refreshes the expiration.
     */
    private fun atualizarHomeCompleta() {
        // Guards against overlap; the flag is reset in finally after the delayed work.
        if (updateRefreshingHome) return
        updateRefreshingHome = true
        updateInProgress.set(false)
        try { limparConteudoAtual() } catch (_: Exception) {}
        try { HomeMemoryCache.clear() } catch (_: Exception) {}
        firstLoadMode = false
        // The delay lets the dialog close before the reload.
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

    /**
     * Hides and empties the movie, series and games shelves without detaching their adapters.
     */
    private fun limparConteudoAtual() {
        try {
            clearTop10MoviesSection()
            clearTop10SeriesSection()
            clearJogosPremiumSection()
        } catch (_: Exception) {}
    }

    /**
     * Delegates the version check; a newer version calls back into mostrarModalUpdate.
     */
    private fun verificarAtualizacao() {
        TvAppUpdateManager.check(this)
    }

    /**
     * Shows the update dialog. A forced update cannot be cancelled and hides the exit button, and
     * with no APK URL the button closes the app.
     */
    internal fun mostrarModalUpdate(
        title: String,
        msg: String,
        apkUrl: String,
        forceUpdate: Boolean
    ) {
        if (modalUpdateAberto) return
        modalUpdateAberto = true

        val dialog = Dialog(this)
        // Cancelable only when the update is optional.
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

        // The button label follows what pressing it will do.
        btnUpdate?.text = if (apkUrl.isBlank()) "Fechar aplicativo" else "Atualizar"

        btnUpdate?.setOnClickListener {
            dialog.dismiss()
            modalUpdateAberto = false

            // No URL: finishAffinity closes every activity in the task.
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

        // Any dismissal clears the flag, so the dialog can appear again.
        dialog.setOnDismissListener { modalUpdateAberto = false }

        dialog.show()
    }

    /**
     * Downloads the APK with DownloadManager to update.apk in the app's external files directory,
     * shows progress, and offers the install when the download completes.
     */
    private fun baixarAPK(url: String) {
        try {
            // An earlier file is deleted so the new download can use the same name.
            val target = File(getExternalFilesDir(null), "update.apk")
            if (target.exists()) target.delete()

            // ✅ overlay com progresso
            showUpdateDownloadingOverlay()

            // The system notification stays visible while downloading.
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
            // The id ties polling and the completion receiver to this download.
            val id = dm.enqueue(req)

            // ✅ fica lendo o progresso e atualizando o overlay
            startPollingDownloadProgress(id)

            // A receiver from an earlier download is removed, so only one completion handler
            // exists.
            updateReceiver?.let {
                try { unregisterReceiver(it) } catch (_: Exception) {}
            }

            // Ao concluir o download, fecha o overlay e oferece a instalação
            updateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // The id defaults to -1, which never matches a real download.
                    val finishedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                    // Completion broadcasts for other downloads are ignored.
                    if (finishedId != id) return

                    // The receiver unregisters itself after its one use.
                    try { unregisterReceiver(this) } catch (_: Exception) {}
                    hideUpdateDownloadingOverlay()
                    mostrarModalInstalar(target)
                }
            }

            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

            // Newer platform versions require the export flag when registering, so it is passed
            // there.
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
        // Builds the progress overlay in code: a horizontal bar 280 dp wide with a percent text,
        // in a non-cancelable dialog.
        try {
            if (!activityAtiva) return

            // The user cannot close it; polling or the receiver hides it.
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

            // The bar width is converted from dp by hand.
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

    /**
     * Stops polling and closes the overlay; safe to call when nothing is showing.
     */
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

    /**
     * Reads download progress every 500 ms. An unknown total shows 0%; failure hides the overlay
     * with a toast, and success stops polling, leaving the receiver to offer the install.
     */
    private fun startPollingDownloadProgress(downloadId: Long) {
        try { updateProgressHandler?.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        updateProgressHandler = Handler(Looper.getMainLooper())

        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // The query is filtered to this download only.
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

                        // Example: 3,000,000 of 12,000,000 bytes gives 25; a total of 0 or less
                        // shows 0.
                        val percent = if (total > 0L) {
                            ((soFar * 100L) / total).toInt().coerceIn(0, 100)
                        } else 0

                        updateProgressBar?.progress = percent
                        updatePercentText?.text = "Baixando... $percent%"

                        // On failure the cursor is closed before returning.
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

                        // Success stops the loop; the install offer comes from the completion
                        // receiver.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            cursor.close()
                            return
                        }
                    }
                    cursor?.close()
                } catch (_: Exception) {
                }

                // Re-posted through the field, so clearing the handler ends the loop.
                updateProgressHandler?.postDelayed(this, 500)
            }
        }

        updateProgressHandler?.post(r)
    }

    /**
     * A non-cancelable dialog with one Install button.
     */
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

    /**
     * On API 26 and up without install permission, opens this app's unknown-sources settings and
     * waits for onActivityResult; otherwise installs at once.
     */
    private fun pedirPermissaoEInstalar(file: File) {
        pendingInstallFile = file

        // The file is kept first, so the result callback can find it.
        if (Build.VERSION.SDK_INT >= 26) {
            val pm = packageManager
            val canInstall = pm.canRequestPackageInstalls()
            // Returns after opening settings; the install continues in onActivityResult.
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

    /**
     * Installs through the file provider; a missing file shows a toast.
     */
    private fun instalarAPK(file: File) {
        try {
            if (!file.exists()) {
                Toast.makeText(this, "APK não encontrado", Toast.LENGTH_SHORT).show()
                return
            }

            // The authority must match the file provider declared for this package.
            val uri: Uri = FileProvider.getUriForFile(
                this,
                "$packageName.provider",
                file
            )

            // The install intent grants read access to the content URI and asks for a result.
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                putExtra(Intent.EXTRA_RETURN_RESULT, true)
            }

            // When no installer handles ACTION_INSTALL_PACKAGE, a VIEW intent with the APK type is
            // used instead.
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

        // Cookies, including third-party ones, are accepted for the page.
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

        // On weak devices, images do not load automatically.
        s.loadsImagesAutomatically = !disableHeavyUi
        s.mediaPlaybackRequiresUserGesture = true

        s.useWideViewPort = true
        s.loadWithOverviewMode = true

        s.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        s.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        s.allowFileAccess = false
        s.allowContentAccess = true
        s.setSupportZoom(false)

        // Weak devices draw the WebView in software.
        if (disableHeavyUi) {
            try {
                web.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } catch (_: Exception) {
            }
        }

        // Links with the command scheme run a command and are consumed; any other link loads in
        // the WebView.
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

            // After each page, the background is made transparent again and focus returns to the
            // page.
            override fun onPageFinished(view: WebView, url: String) {
                try { view.setBackgroundColor(Color.TRANSPARENT) } catch (_: Exception) {}
                view.requestFocus()
            }
        }

        web.webChromeClient = WebChromeClient()
        web.loadUrl(VxEndpointRuntime.Api.HOME_WEB)

        // The remote command reader starts 3.5 s later, and not at all on weak devices.
        if (!disableHeavyUi) {
            mainHandler.postDelayed({
                if (!activityAtiva) return@postDelayed
                iniciarLeitorRemoto()
            }, 3500L)
        }
    }

    // ================= COMANDOS REMOTOS =================

    private fun iniciarLeitorRemoto() {

        // Polls the panel for a remote command every 15 s on weak devices or every 6 s otherwise,
        // starting after 8 s, and runs a new command on the main thread.
        try { remoteCmdTask?.cancel(true) } catch (_: Exception) {}

        // Interval in seconds.
        val intervalSeconds = if (disableHeavyUi) 15L else 6L
        // Any previous reader is cancelled above, so only one polls.
        remoteCmdTask = scheduleExec.scheduleAtFixedRate({

            if (!activityAtiva || isFinishing || isDestroyed) return@scheduleAtFixedRate

            try {

                // The device MAC or id, without separators.
                val realMac = getDeviceMacOrId()
                val mac = macSemPontos(realMac)

                // The ts parameter changes with every request, so each URL is distinct.
                val req = Request.Builder()
                    .url(VxEndpointRuntime.Api.REMOTE_CMD + "&mac=$mac&ts=${System.currentTimeMillis()}")
                    .build()

                http.newCall(req).execute().use { resp ->

                    val json = resp.body?.string().orEmpty()
                    if (json.isBlank()) return@use

                    val obj = JSONObject(json)
                    val cmd = obj.optString("cmd", "").trim()

                    if (cmd.isBlank()) return@use
                    // A command equal to the previous one is ignored; to run it again, a different
                    // command must come in between.
                    if (cmd == ultimoCmd) return@use

                    ultimoCmd = cmd

                    // Commands run on the main thread because they start activities and dialogs.
                    mainHandler.post {
                        if (!activityAtiva) return@post
                        executarCmd(cmd)
                    }
                }

            } catch (_: Exception) {
            }

        }, 8, intervalSeconds, TimeUnit.SECONDS)
    }

    /**
     * Runs a remote or web command by keyword; "open:" opens a URL externally and "play:" plays a
     * URL. Unknown words are ignored.
     */
    private fun executarCmd(cmd: String) {
        try {
            // Commands are trimmed and lowercased before matching.
            val c = cmd.trim().lowercase(Locale.getDefault())
            if (c.isBlank()) return

            when (c) {
                "live" -> {
                    ChannelScreenRouter.open(this)
                }
                "movies" -> {
                    startActivity(Intent(this, MoviesActivity::class.java))
                }
                "series" -> {
                    startActivity(Intent(this, SeriesActivity::class.java))
                }
                "kids" -> {
                    startActivity(Intent(this, KidsContentActivity::class.java))
                }
                "games", "jogos" -> {
                    RetroPanelAccessManager.ensureAllowed(this) {
                        startActivity(Intent(this, TFA17::class.java))
                    }
                }
                "renew", "renovar" -> RenewFeatureGate.openTv(this)
                "config", "settings" -> {
                    startActivity(Intent(this, GoogleTvSettingsActivity::class.java))
                }
                "update" -> atualizarListaCompleta()
                "logout", "sair" -> confirmarSairParaLogin()

                else -> {
                    // The prefix is removed and the rest is passed on as the URL.
                    if (c.startsWith("open:")) abrirUrlExterna(c.removePrefix("open:").trim())
                    else if (c.startsWith("play:")) abrirUrlNoPlayer(c.substringAfter("play:").trim())
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Opens the URL in whatever app handles it, in a new task.
     */
    private fun abrirUrlExterna(url: String) {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        } catch (_: Exception) {}
    }

    /**
     * Plays the URL in the TV player with no channel name or logo.
     */
    private fun abrirUrlNoPlayer(url: String) {
        try {
            val i = Intent(this, PlayerActivityTv::class.java)
            i.putExtra("url", url)
            i.putExtra("canal_nome", "")
            i.putExtra("canal_logo", "")
            startActivity(i)
        } catch (_: Exception) {}
    }

    /**
     * Opens the channel screen, or shows a toast if that fails.
     */
    private fun abrirPlayerLiveDireto() {
        try {
            ChannelScreenRouter.open(this)
        } catch (e: Exception) {
            try {
                Toast.makeText(this, "Erro ao abrir canais", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }
    }

    /**
     * Asks for confirmation; only "Sim" logs out.
     */
    private fun confirmarSairParaLogin() {

        AlertDialog.Builder(this)
            .setTitle("Confirmar")
            .setMessage("Deseja realmente sair e voltar para o login?")
            .setPositiveButton("Sim") { _, _ -> irParaLogin() }
            .setNegativeButton("Não", null)
            .show()
    }

    /**
     * Logs out: stops timers, handlers and the shared player, clears panel credentials, then in
     * the callback wipes local data and opens a clean login, closing every activity.
     */
    private fun irParaLogin() {
        try {
            // Set first, so callbacks already queued stop touching views.
            activityAtiva = false
            try { userTask?.cancel(true) } catch (_: Exception) {}
            try { remoteCmdTask?.cancel(true) } catch (_: Exception) {}
            try { mainHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
            try { clockHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
            try { updateListHandler?.removeCallbacksAndMessages(null) } catch (_: Exception) {}
            try { SharedPlayerManager.stopAndDetach() } catch (_: Exception) {}

            // The wipe and the navigation run only after the credentials are cleared.
            MacPanelSync.clearPanelCredentialsOnLogout(this) {
                limparTudoAntesDeIrProLogin()

                val i = Intent(this, LoginActivity::class.java)
                // Login opens as the only screen in a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                i.putExtra("force_clean_login", true)
                i.putExtra("session_expired", false)
                i.putExtra("logged_out", true)
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finishAffinity()
            }
        } catch (_: Exception) {}
    }

    /**
     * Wipes local data: stops cache services, clears databases and preferences, deletes lists, EPG
     * and caches, and removes files in filesDir except "lib".
     */
    private fun limparTudoAntesDeIrProLogin() {
        // Services are stopped first, so they do not write files while they are being deleted.
        try { pararServicosDeCache() } catch (_: Exception) {}
        try { UserDB.getInstance(this).limpar() } catch (_: Exception) {}
        try { IPTVRepo(this).apagarTudo() } catch (_: Exception) {}
        try { AuthSessionManager.clearSession(this, true) } catch (_: Exception) {}

        try { getSharedPreferences("iptv", MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try { getSharedPreferences("player", MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try { getSharedPreferences("home_cache", MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        // From the app settings only the last auto-login entry is removed, so language, theme and
        // time zone survive logout.
        try { getSharedPreferences("app_settings", MODE_PRIVATE).edit().remove("last_auto_login").apply() } catch (_: Exception) {}

        try { File(filesDir, "lista.m3u").delete() } catch (_: Exception) {}
        try { File(filesDir, "epg.xml").delete() } catch (_: Exception) {}
        try { EPGCacheService.epgDir(this).deleteRecursively() } catch (_: Exception) {}
        try { cacheDir?.deleteRecursively() } catch (_: Exception) {}
        try { externalCacheDir?.deleteRecursively() } catch (_: Exception) {}
        // Everything in filesDir except the entry named "lib" is deleted recursively.
        try {
            val dir = filesDir
            if (dir != null) {
                dir.listFiles()?.forEach { f ->
                    if (f.name != "lib") {
                        try { f.deleteRecursively() } catch (_: Exception) {}
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Stops each cache and index service; a service that is not running is not affected.
     */
    private fun pararServicosDeCache() {
        val cs = arrayOf(
            M3UCacheService::class.java,
            M3UIndexForegroundService::class.java,
            M3UIndexService::class.java,
            EPGCacheService::class.java,
            EpgIndexService::class.java,
            ClearAndCacheService::class.java,
            DBCleanService::class.java
        )
        for (c in cs) {
            try { stopService(Intent(this, c)) } catch (_: Exception) {}
        }
    }

    /**
     * Detecta pistas comuns de "LEG/LEGENDADO/[L]/(L)" no nome.
     */
    private fun isLegendado(nome: String): Boolean {
        // "LEG" counts only as a whole word; the other tags are substring checks.
        val n = nome.uppercase(Locale.getDefault())
        // Examples: "Filme LEG" is true, "LEGO" is false because of the word boundary, and "Filme
        // (L)" is true.
        return Regex("\\bLEG\\b").containsMatchIn(n) ||
                n.contains("LEGENDADO") ||
                n.contains("[L]") ||
                n.contains("(L)") ||
                n.contains("[LEG]") ||
                n.contains("(LEG)")
    }

    /**
     * Remove marcadores de idioma e trechos entre colchetes/parênteses do nome.
     */
    private fun limparSufixosIdioma(nome: String): String {
        // Example: "Filme [4K] (Dublado) LEG" becomes "Filme".
        return try {
            var s = nome
            // Non-greedy patterns remove each bracket group separately, so text between two groups
            // is kept.
            s = s.replace(Regex("\\[.*?\\]"), "")
            s = s.replace(Regex("\\(.*?\\)"), "")
            s = s.replace(Regex("\\bLEGENDADO\\b", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex("\\bDUBLADO\\b", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex("\\bLEG\\b", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex("\\bDUB\\b", RegexOption.IGNORE_CASE), "")
            // A standalone letter L anywhere in the name is also removed.
            s = s.replace(Regex("\\bL\\b", RegexOption.IGNORE_CASE), "")
            s.replace(Regex("\\s+"), " ").trim()
        } catch (_: Exception) {
            nome.trim()
        }
    }

    /**
     * Stores the games JSON with the write time that carregarCacheJogos checks.
     */
    private fun salvarCacheJogos(chaveJson: String, chaveTempo: String, json: String) {
        try {
            val p = getSharedPreferences(JOGOS_CACHE_PREF, MODE_PRIVATE)
            p.edit()
                .putString(chaveJson, json)
                .putLong(chaveTempo, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Returns the cached JSON when it is not blank and not older than ttlMs; a missing timestamp
     * reads as 0 and is always too old.
     */
    private fun carregarCacheJogos(chaveJson: String, chaveTempo: String, ttlMs: Long = JOGOS_CACHE_TTL_MS): String? {
        return try {
            val p = getSharedPreferences(JOGOS_CACHE_PREF, MODE_PRIVATE)
            val json = p.getString(chaveJson, null)
            val ts = p.getLong(chaveTempo, 0L)
            if (json.isNullOrBlank()) return null
            // Example: written 16 minutes ago with the 15-minute limit returns null.
            if (System.currentTimeMillis() - ts > ttlMs) return null
            json
        } catch (_: Exception) {
            null
        }
    }

    // DEVICE
    private fun getDeviceMacOrId(): String {
        // Reads the hardware address of wlan0, then eth0, and returns the first non-empty one as
        // colon-separated upper-case hex.
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            val candidates = listOf("wlan0", "eth0")
            for (name in candidates) {
                val nif = all.firstOrNull { it.name.equals(name, ignoreCase = true) }
                val mac = nif?.hardwareAddress
                if (mac != null && mac.isNotEmpty()) {
                    // Each byte becomes two upper-case hex digits, for example
                    // "0A:1B:2C:3D:4E:5F".
                    return mac.joinToString(":") { b -> "%02X".format(b) }
                }
            }
        } catch (_: Exception) {}
        // Without an interface address, the platform's ANDROID_ID is used, and "UNKNOWN_DEVICE"
        // when even that fails.
        return try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            androidId ?: "UNKNOWN_DEVICE"
        } catch (_: Exception) {
            "UNKNOWN_DEVICE"
        }
    }

    /**
     * Removes colons and dashes and upper-cases: "aa:bb-cc" becomes "AABBCC".
     */
    private fun macSemPontos(mac: String): String =
        mac.replace(":", "").replace("-", "").uppercase(Locale.US)

    /**
     * Returns null instead of throwing when a lookup fails.
     */
    private fun <T : View?> findViewByIdOrNull(id: Int): T? {
        return try { findViewById(id) } catch (_: Exception) { null }
    }

    /**
     * Gives the VPN delegate the first chance at the result, then handles the unknown-sources
     * return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result consumed by the VPN delegate stops here.
        if (homeVpnUi.handleActivityResult(requestCode, resultCode)) return

        // Without a pending file there is nothing to install.
        if (requestCode == REQ_UNKNOWN_SOURCES) {
            val pending = pendingInstallFile ?: return

            // Android 8+: libera instalação
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Permission is checked again, since the user may have left the toggle off.
                if (packageManager.canRequestPackageInstalls()) {
                    // Se liberou, instala
                    instalarAPK(pending)
                } else {
                    try { Toast.makeText(this, "Permissão negada para instalar", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
                }
            } else {
                // Android antigos: depois do ok, instala
                instalarAPK(pending)
            }
        }
    }

    /**
     * Opens the TV player for one channel, with extras that send it back toward the live screen.
     */
    fun abrirPlayer(url: String, nome: String, logo: String) {
        try {
            val intent = Intent(this, PlayerActivityTv::class.java)

            intent.putExtra("url", url)
            intent.putExtra("canal_nome", nome)
            intent.putExtra("canal_logo", logo)

            // These extras describe where the player returns to and where it was opened from.
            intent.putExtra("return_to_live_activity", true)
            intent.putExtra("live_activity_parent_present", false)
            intent.putExtra("from_premium2_now_channel", true)

            startActivity(intent)

        } catch (_: Exception) {
            try {
                Toast.makeText(this, "Erro ao abrir canal", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }
    }

    /**
     * Replaces the scheme, host and port of a stream URL with the selected DNS, keeping the
     * encoded path. Without a DNS the URL is unchanged; the query string is dropped.
     */
    private fun montarUrlFinal(urlOriginal: String): String {
        return try {
            val prefs = getSharedPreferences("iptv_player", MODE_PRIVATE)

            val dns = (prefs.getString("dns_selected", "") ?: "")
                .trim()
                .trimEnd('/')

            if (dns.isBlank()) {
                return urlOriginal
            }

            val uri = Uri.parse(urlOriginal)
            val path = uri.encodedPath ?: return urlOriginal

            "$dns$path"

        } catch (_: Exception) {
            urlOriginal
        }
    }

    /**
     * Strips accents, bracketed text, and quality, resolution, codec, audio, language and "live"
     * words from a name, then collapses runs of symbols and spaces.
     */
    private fun limparQualidadeHomeDireto(nome: String?): String {

        var t = nome

        // Null or blank gives "".
        if (t.isNullOrBlank()) return ""

        // remove acentos
        t = java.text.Normalizer.normalize(t, java.text.Normalizer.Form.NFD)
            .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")

        // [ ... ]
        t = t.replace("\\[[^\\]]+\\]".toRegex(), " ")

        // ( ... )
        t = t.replace("\\(([^)]+)\\)".toRegex(), " ")

        // qualidade padrão (4K / UHD / FHD / HD...)
        t = t.replace(
            "(?i)\\b(fhd|full\\s*hd|fullhd|uhd|4k|8k|2k|hd|sd)\\b".toRegex(),
            " "
        )

        // resoluções
        t = t.replace(
            "(?i)\\b(1080p|1080|720p|720|480p|480|240p|240)\\b".toRegex(),
            " "
        )

        // codecs
        t = t.replace(
            "(?i)\\b(h\\.\\s?265|h265|hevc|x265|av1|h\\.\\s?264|h264|x264)\\b".toRegex(),
            " "
        )

        // áudio
        t = t.replace(
            "(?i)\\b(aac|ac3|eac3|ddp|dd|dolby|dts|atmos)\\b".toRegex(),
            " "
        )

        // idiomas
        t = t.replace(
            "(?i)\\b(legendado|dublado|dual\\s*audio|dual|audio\\s*pt|audio\\s*br|pt\\-br|ptbr|br)\\b".toRegex(),
            " "
        )

        // palavras inúteis
        t = t.replace(
            "(?i)\\b(online|ao\\s*vivo|live)\\b".toRegex(),
            " "
        )

        // símbolos
        t = t.replace("[|•·_\\-]{2,}".toRegex(), " ")

        // espaços
        t = t.replace("\\s+".toRegex(), " ").trim()

        // Example: "Canal HD [BR] (Ao Vivo) 1080p" loses the bracket group, the parenthesis group,
        // "HD" and "1080p", leaving "Canal".
        return t
    }

    /**
     * Builds up to 10 unique search names for a game channel, in priority order: the raw name, a
     * cleaned name, a normalized name, plus-sign variants and fixed aliases for known channel
     * names.
     */
    private fun gerarTentativasCanalJogo(
        nomeCanalApi: String
    ): List<String> {
        val base = nomeCanalApi.trim()
        if (base.isBlank()) return emptyList()

        val tentativas = LinkedHashSet<String>()

        // Cleaning removes bracket and parenthesis groups; normalizing also replaces symbols and
        // quality words.
        val limpo = limparNomeBuscaJogo(base)
        val normalizado = normalizarNomeBuscaJogo(base)

        adicionarTentativa(tentativas, base)
        adicionarTentativa(tentativas, limpo)
        adicionarTentativa(tentativas, normalizado)

        // A name with "+" adds spaced, word and joined variants.
        if (base.contains("+")) {
            adicionarTentativa(tentativas, base.replace("+", " + "))
            adicionarTentativa(tentativas, base.replace("+", " Plus "))
            adicionarTentativa(tentativas, base.replace("+", "Plus"))
        }

        // The reverse for normalized names that contain "plus".
        if (normalizado.contains("plus")) {
            adicionarTentativa(tentativas, normalizado.replace("plus", "+"))
        }

        when {
            // Names are compared ignoring case against a fixed list; the matching branch adds
            // spaced and unspaced forms.
            base.equals("HBO MAX", true) || base.equals("MAX", true) -> {
                adicionarTentativa(tentativas, "HBO")
                adicionarTentativa(tentativas, "HBO MAX")
                adicionarTentativa(tentativas, "MAX")
            }

            base.equals("TNT SPORTS", true) -> {
                adicionarTentativa(tentativas, "TNT")
                adicionarTentativa(tentativas, "TNT SPORTS")
            }

            base.equals("CANAL GOAT", true) || base.equals("GOAT", true) -> {
                adicionarTentativa(tentativas, "CANAL GOAT")
                adicionarTentativa(tentativas, "GOAT")
            }

            base.equals("DISNEY+", true) || base.equals("DISNEY PLUS", true) -> {
                adicionarTentativa(tentativas, "DISNEY+")
                adicionarTentativa(tentativas, "DISNEY PLUS")
                adicionarTentativa(tentativas, "DISNEY")
            }

            base.equals("ESPN 4", true) -> {
                adicionarTentativa(tentativas, "ESPN4")
                adicionarTentativa(tentativas, "ESPN 4")
            }

            base.equals("ESPN 3", true) -> {
                adicionarTentativa(tentativas, "ESPN3")
                adicionarTentativa(tentativas, "ESPN 3")
            }

            base.equals("ESPN 2", true) -> {
                adicionarTentativa(tentativas, "ESPN2")
                adicionarTentativa(tentativas, "ESPN 2")
            }

            base.equals("SPORTV 3", true) -> {
                adicionarTentativa(tentativas, "SPORTV3")
                adicionarTentativa(tentativas, "SPORTV 3")
            }

            base.equals("SPORTV 2", true) -> {
                adicionarTentativa(tentativas, "SPORTV2")
                adicionarTentativa(tentativas, "SPORTV 2")
            }

            base.equals("PREMIERE 2", true) -> {
                adicionarTentativa(tentativas, "PREMIERE2")
                adicionarTentativa(tentativas, "PREMIERE 2")
            }

            base.equals("PREMIERE 3", true) -> {
                adicionarTentativa(tentativas, "PREMIERE3")
                adicionarTentativa(tentativas, "PREMIERE 3")
            }
        }

        // Example: "ESPN 2" yields ["ESPN 2", "ESPN2"], since the cleaned and normalized forms
        // repeat the original.
        return tentativas.take(10)
    }

    /**
     * Removes bracket and parenthesis groups and collapses spaces; any failure returns the trimmed
     * input.
     */
    private fun limparNomeBuscaJogo(nome: String): String {
        return try {
            nome
                .trim()
                .replace(Regex("\\[.*?\\]"), "")
                .replace(Regex("\\(.*?\\)"), "")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            nome.trim()
        }
    }

    /**
     * Example: "Canal+ HD" drops "HD", turns "+" into " plus ", and ends as "Canal plus"; letter
     * case is kept.
     */
    private fun normalizarNomeBuscaJogo(nome: String): String {
        return try {
            limparNomeBuscaJogo(nome)
                .replace("&", " e ")
                .replace("_", " ")
                .replace("-", " ")
                .replace("|", " ")
                .replace(Regex("(?i)\\b(full\\s*hd|fullhd|fhd|uhd|4k|8k|hd|sd)\\b"), " ")
                .replace(Regex("(?i)\\b(ao\\s*vivo|live|online)\\b"), " ")
                .replace("+", " plus ")
                .replace(Regex("[^A-Za-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            nome.trim()
        }
    }

    /**
     * On ioExecutor, finds local live channels for a game's channel names, builds a playlist and
     * starts the shared player on its first entry, with toasts for each failure point.
     */
    fun abrirJogoAoVivo(item: SportGameItem) {
        ioExecutor.execute {
            // Names are trimmed, blanks dropped and repeats removed before any lookup.
            try {
                val nomesCanais = item.canais.map { it.nome.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()

                if (nomesCanais.isEmpty()) {
                    runOnUiThread {
                        Toast.makeText(
                            this@VxLauncherBridgeActivity,
                            "Nenhum canal informado para este jogo",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@execute
                }

                val canaisEncontrados = ArrayList<LiveItem>()
                val idsJaAdicionados = HashSet<String>()

                // Dedupes found channels by lowercased name, so two names that resolve to the same
                // channel add it once.
                fun tentarAdicionarCanal(canal: LiveItem?) {
                    if (canal == null) return

                    val dedupKey = canal.nome.trim().lowercase(Locale.getDefault())
                    if (dedupKey.isBlank() || idsJaAdicionados.contains(dedupKey)) return

                    idsJaAdicionados.add(dedupKey)
                    canaisEncontrados.add(canal)
                }

                // Busca exata pelo nome e, se falhar, busca aproximada
                for (nome in nomesCanais) {
                    var achou: LiveItem? = null

                    try {
                        achou = repo.getLiveChannelByName(nome)
                    } catch (_: Exception) {
                    }

                    // An exact name match comes first, then a LIKE search.
                    if (achou == null) {
                        try {
                            achou = repo.findLiveChannelByNameLike(nome)
                        } catch (_: Exception) {
                        }
                    }

                    tentarAdicionarCanal(achou)
                }

                // fallback amplo no banco
                if (canaisEncontrados.isEmpty()) {
                    // Only when nothing matched is the batch name search used.
                    val canaisAmplos = try {
                        repo.listLiveByNames(nomesCanais)
                    } catch (_: Exception) {
                        emptyList()
                    }

                    canaisAmplos.forEach { tentarAdicionarCanal(it) }
                }

                if (canaisEncontrados.isEmpty()) {
                    runOnUiThread {
                        Toast.makeText(
                            this@VxLauncherBridgeActivity,
                            "Canal do jogo não encontrado",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@execute
                }

                // URLs are rewritten to the selected DNS; a blank result drops that channel.
                val playlist = canaisEncontrados.mapNotNull { canal ->
                    val urlFinal = montarUrlFinal(canal.url)
                    if (urlFinal.isBlank()) return@mapNotNull null

                    SharedPlayerManager.ChannelEntry(
                        url = urlFinal,
                        name = canal.nome,
                        logo = canal.logo,
                        category = canal.categoria.ifBlank { "Ao vivo" }
                    )
                }

                if (playlist.isEmpty()) {
                    runOnUiThread {
                        Toast.makeText(
                            this@VxLauncherBridgeActivity,
                            "Canal inválido para reprodução",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@execute
                }

                // The shared player is set up and started on the main thread.
                runOnUiThread {
                    try {
                        // The shared playlist and the intent extras list the same entries in the
                        // same order, so index 0 matches in both.
                        SharedPlayerManager.setPlaylist(playlist, 0)
                        val primeiro = playlist[0]
                        SharedPlayerManager.playEntry(this@VxLauncherBridgeActivity, primeiro, 0)

                        val intent = Intent(this@VxLauncherBridgeActivity, PlayerActivityTv::class.java).apply {
                            putExtra("reuse_shared_player", false)
                            putExtra("close_player_on_exit", true)

                            // Flag para indicar que veio dos jogos ao abrir o player
                            putExtra("opened_from_games", true)

                            putExtra("play_list_enabled", true)
                            putExtra("play_list_index", 0)
                            putStringArrayListExtra(
                                "play_list_names",
                                ArrayList(playlist.map { it.name })
                            )
                            putStringArrayListExtra(
                                "play_list_urls",
                                ArrayList(playlist.map { it.url })
                            )
                            putStringArrayListExtra(
                                "play_list_logos",
                                ArrayList(playlist.map { it.logo })
                            )
                            putStringArrayListExtra(
                                "play_list_categories",
                                ArrayList(playlist.map { it.category })
                            )

                            putExtra("url", primeiro.url)
                            putExtra("canal_nome", primeiro.name)
                            putExtra("canal_logo", primeiro.logo)
                            putExtra("play_list_category", primeiro.category)

                            putExtra("return_category_pos", 0)
                            putExtra("return_channel_pos", 0)
                        }

                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@VxLauncherBridgeActivity,
                            "Erro ao abrir transmissão",
                            Toast.LENGTH_SHORT
                        ).show()
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this@VxLauncherBridgeActivity,
                        "Erro ao abrir transmissão",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows an expiration that arrived from a broadcast or from saved credentials: a parseable
     * value is formatted and cached, and anything else is shown as raw text.
     */
    private fun aplicarVencimentoAtualizadoAoVivo(rawVencimento: String) {
        try {
            val millis = parseVencimentoMillisFromAny(rawVencimento)

            // Parsing gives 0 for unknown formats; the raw text is then shown instead of "Sem
            // vencimento".
            if (millis > 0L) {
                val txtFormatado = textoVencimento(millis)
                salvarCacheVencimento(millis, txtFormatado)
                (txtHeaderVencimento ?: txtVencimento)?.text = txtFormatado
            } else {
                (txtHeaderVencimento ?: txtVencimento)?.text = rawVencimento
            }
        } catch (_: Throwable) {
            try {
                (txtHeaderVencimento ?: txtVencimento)?.text = rawVencimento
            } catch (_: Throwable) {}
        }
    }

    /**
     * Registers the expiration receiver once; the flag prevents a second registration.
     */
    private fun registerExpirationReceiverIfNeeded() {
        if (expirationReceiverRegistered) return

        try {
            val filter = IntentFilter("com.vellenix.plus.ACTION_EXPIRATION_UPDATED")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(expirationReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(expirationReceiver, filter)
            }

            // Set only after registration succeeds, so a failed attempt is retried on the next
            // resume.
            expirationReceiverRegistered = true
        } catch (_: Throwable) {
        }
    }

    /**
     * Unregisters only if registered, then clears the flag even when unregistering throws.
     */
    private fun unregisterExpirationReceiverIfNeeded() {
        if (!expirationReceiverRegistered) return

        try {
            unregisterReceiver(expirationReceiver)
        } catch (_: Throwable) {
        }

        expirationReceiverRegistered = false
    }

    /**
     * Refreshes state on return: the expiration receiver and saved expiration first, then, outside
     * the trial flow, the session check, panel syncs, VPN state, access rules and focus.
     */
    override fun onResume() {
        super.onResume()
        // Registration happens before the trial check, so trial screens also get expiration
        // updates.
        registerExpirationReceiverIfNeeded()

        // Saved credentials can update the header before any network call.
        try {
            val creds = AuthSessionManager.getSavedCredentials(this)
            val vencRaw = creds.vencimento.trim()

            if (vencRaw.isNotBlank()) {
                aplicarVencimentoAtualizadoAoVivo(vencRaw)
            }
        } catch (_: Throwable) {
        }

        // The trial flow skips the session check, the syncs and the VPN UI. onPause tests the same
        // condition before calling homeVpnUi.onPause().
        if (isAutoMacTrialFlow() || autoTrialFlowActive) {
            activityAtiva = true
            return
        }

        // Without a session the app is logged out here; unlike the bridge start, this activity is
        // not finished.
        if (!hasCompletePanelSession() && !PanelSessionState.isInLoginGrace(this)) {
            MacPanelSync.forcarLogout(this, "Acesso não configurado. Faça login novamente.")
            return
        }

        // Device and message checks run on every resume.
        DevicePulseService.requestImmediateCheck(this)
        RemoteMessageManager.checkAndShow(this)
        carregarFlagsUiDoPainel()

        try {
            HomeAutoUpdateManager.checkAndStartIfNeeded(this)
        } catch (_: Exception) {
        }

        homeVpnUi.onResume()

        activityAtiva = true

        try {
            ContinueWatchingSyncManager.realtimeCheck(this)
        } catch (_: Exception) {
        }

        // Both callbacks are replaced on every resume, so they always point at the current
        // instance.
        ContinueWatchingSyncManager.onDeviceBlocked = {
            runOnUiThread {
                try {
                    applyAccessVisibility()
                } catch (_: Exception) {
                }
            }
        }

        ContinueWatchingSyncManager.onRulesChanged = {
            runOnUiThread {
                try {
                    applyAccessVisibility()
                } catch (_: Exception) {
                }
            }
        }

        // Shows the stored expiration and forces a refresh.
        try {
            verificarVencimentoAoAbrirTela()
        } catch (_: Exception) {
        }

        applyAccessVisibility()

        try {
            // Posted so focus is requested after layout.
            btnLive.post {
                try {
                    btnLive.requestFocus()
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The VPN pause is skipped in the trial flow, which never resumed it.
     */
    override fun onPause() {
        unregisterExpirationReceiverIfNeeded()

        if (!isAutoMacTrialFlow() && !autoTrialFlowActive) {
            homeVpnUi.onPause()
        }

        super.onPause()
    }

    /**
     * Shows or hides the live, movies, series and retro buttons by access rules; a failed check
     * leaves that button visible.
     */
    fun applyAccessVisibility() {
        try { ContentAccessManager.ensureLoaded(this) } catch (_: Exception) {}
        val allowMovies = try { !ContentAccessManager.isTvBlocked(this) && getSharedPreferences("", MODE_PRIVATE).getBoolean("allow_movies", true) } catch (_: Exception) { true }
        val allowSeries = try { !ContentAccessManager.isTvBlocked(this) && getSharedPreferences("", MODE_PRIVATE).getBoolean("allow_series", true) } catch (_: Exception) { true }
        val allowLive = try { !ContentAccessManager.isTvBlocked(this) && getSharedPreferences("", MODE_PRIVATE).getBoolean("allow_live", true) } catch (_: Exception) { true }
        // Each visibility change is wrapped, since the lateinit buttons may not be bound on every
        // path.
        try { btnMovies.visibility = if (allowMovies) View.VISIBLE else View.GONE } catch (_: Exception) {}
        try { btnSeries.visibility = if (allowSeries) View.VISIBLE else View.GONE } catch (_: Exception) {}
        try { btnLive.visibility = if (allowLive) View.VISIBLE else View.GONE } catch (_: Exception) {}
        try {
            val retroAllowed = RetroPanelAccessManager.isEnabled(this)
            btnKids.visibility = if (retroAllowed) View.VISIBLE else View.GONE
            btnGames?.visibility = if (retroAllowed) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
    }

    // Troca espaços por %20 e completa esquema ou base do painel quando faltam.
    private fun normalizarUrlImagem(url: String?): String {
        // Null or blank gives "".
        val raw = url?.trim().orEmpty()
        if (raw.isBlank()) return ""
        return try {
            // Spaces become %20 before the prefix checks.
            val clean = raw.replace(" ", "%20")
            when {
                clean.startsWith("//") -> "https:$clean"
                clean.startsWith("/") -> BASE_URL.trimEnd(*charArrayOf()) + clean
                clean.startsWith("http://", true) || clean.startsWith("https://", true) -> clean
                else -> BASE_URL.trimEnd(*charArrayOf()) + "/" + clean.trimStart(*charArrayOf())
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * True for absolute, protocol-relative or root-relative URLs; bare names are rejected.
     */
    private fun temUrlImagemValida(url: String?): Boolean {
        val clean = url?.trim().orEmpty()
        return clean.isNotBlank() && (
            clean.startsWith("https://", true) ||
            clean.startsWith("http://", true) ||
            clean.startsWith("//") ||
            clean.startsWith("/")
        )
    }

    /**
     * Reads TMDB's adult flag; null or missing counts as false.
     */
    private fun isConteudoAdultoTmdb(obj: JSONObject?): Boolean {
        if (obj == null) return false
        return try {
            obj.optBoolean("adult", false)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Lowercases the name and checks for any listed term as a plain substring, so a word only
     * needs to contain a term to match.
     */
    private fun isConteudoAdultoNome(nome: String?): Boolean {
        val n = nome?.trim()?.lowercase(Locale.getDefault()).orEmpty()
        val bloqueios = listOf(
            "porn", "porno", "pornô", "sexo", "xxx",
            "adult", "adulto", "18+", "18 anos", "erotic",
            "erótico", "erotico", "sensual", "hot", "onlyfans", "playboy"
        )
        // Null becomes "", which contains none of the terms.
        return bloqueios.any { n.contains(it) }
    }

    /**
     * Channel key: lowercased, accents removed, "+" turned into " plus ", other symbols into
     * spaces, spaces collapsed. Example: "Esporte+ Ação" becomes "esporte plus acao".
     */
    fun normCanal(value: String?): String {
        return try {
            val base = value.orEmpty().trim().lowercase(Locale.getDefault())
            // NFD splits accented letters so the combining marks can be removed.
            Normalizer.normalize(base, Normalizer.Form.NFD)
                .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
                .replace("+", " plus ")
                .replace("[^a-z0-9]+".toRegex(), " ")
                .replace("\\s+".toRegex(), " ")
                .trim()
        } catch (_: Exception) {
            value.orEmpty().trim().lowercase(Locale.getDefault())
        }
    }

    /**
     * Returns normCanal's output trimmed; no extra words are removed.
     */
    fun semQualidadeCanal(value: String?): String {
        return normCanal(value)
            .trim()
    }

    private fun tokensIgnoradosCanal(): Set<String> {
        return setOf(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", ""
        )
    }

    /**
     * Lists the name forms to search for a game channel: the original, the normalized form, and
     * expansions for known channel families.
     */
    private fun aliasesCanalJogo(nome: String?): List<String> {
        val original = nome?.trim().orEmpty()
        val norm = semQualidadeCanal(original)
        if (norm.isBlank()) return emptyList()

        val aliases = linkedSetOf<String>()
        fun add(vararg value: String?) {
            aliases.addAll(value.mapNotNull { it?.trim() }.filter { it.isNotBlank() })
        }

        // The original and normalized forms always come first.
        add(original, norm)

        when {
            norm == "globo" -> add(
                "globo", "tv globo", "globo sp", "", "globo rio", "globo rj", ""
            )
            norm == "record" -> add("record", "record tv", "tv record")
            norm == "" -> add("", "")
            norm == "espn" -> add("espn", "espn brasil", "espn br")
            // Example: "ESPN 2" normalizes to "espn 2", adds "espn 2" and "espn2", and returns
            // ["ESPN 2", "espn 2", "espn2"].
            norm.startsWith("espn ") -> {
                val final = norm.removePrefix("espn").trim()
                add("espn $final", "espn$final", "espn $final")
            }
            norm == "disney plus" || norm == "disney" -> add("disney+", "disney plus", "disneyplus", "disney")
            norm == "caze tv" || norm == "cazetv" -> add("caze tv", "cazetv", "youtube caze tv", "youtube cazetv")
            norm == "canal goat" || norm == "goat" -> add("canal goat", "goat", "youtube goat", "goat tv")
            norm == "bandsports" || norm == "band sports" -> add("bandsports", "band sports")
            norm == "band play" || norm == "bandplay" -> add("band play", "bandplay")
            norm == "onefootball" || norm == "one football" -> add("onefootball", "one football")
            norm == "sportynet" -> add("sportynet", "youtube sportynet")
            norm == "nsports" || norm == "n sports" -> add("nsports", "n sports", "youtube nsports", "youtube nspots")
            norm == "youtube" -> add("youtube", "youtube oficial")
            // A "youtube X" name also adds the bare "X".
            norm.startsWith("youtube ") -> {
                val final = norm.removePrefix("youtube ").trim()
                add("youtube $final", final)
            }
            norm == "fanatiz com" || norm == "fanatiz" -> add("fanatiz", "fanatiz.com")
            // Premiere numbers get spaced and joined forms.
            norm.startsWith("premiere") -> {
                val part = norm.replace("premiere", "").trim()
                if (part.isNotBlank()) add("premiere $part", "premiere$part")
                add(norm)
            }
        }

        // Normalized names with " plus " also get "+" and plain-space forms.
        if (norm.contains(" plus ")) {
            add(norm.replace(" plus ", "+"))
            add(norm.replace(" plus ", " "))
        }
        if (norm.contains("")) {
            add(norm.replace("", ""))
        }

        // Trimmed, non-blank, distinct, in insertion order.
        return aliases.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    /**
     * Groups a channel name into a family by keyword, for example "ESPN 4 HD" gives "espn". A name
     * without a known keyword returns its own normalized form.
     */
    private fun providerTypeCanal(nome: String?): String {
        val n = semQualidadeCanal(nome)
        return when {
            // Checks run in order, so a name with two keywords gets the first family.
            n.startsWith("youtube") || n == "youtube" -> "youtube"
            n.contains("disney") -> "disney"
            n.contains("espn") -> "espn"
            n.contains("sportv") -> "sportv"
            n.contains("premiere") -> "premiere"
            n.contains("bandsports") || n.contains("band sports") -> "bandsports"
            n.contains("band play") || n.contains("bandplay") -> "bandplay"
            n.contains("caze") -> "caze"
            n.contains("goat") -> "goat"
            n.contains("onefootball") || n.contains("one football") -> "onefootball"
            n.contains("sportynet") -> "sportynet"
            n.contains("nsports") || n.contains("n sports") || n.contains("nspots") -> "nsports"
            n.contains("fanatiz") -> "fanatiz"
            else -> n
        }
    }

    /**
     * Looks up candidates for every alias through three repository queries, or all live channels
     * if none were found. It keeps those whose name matches an alias or the same family and
     * returns the best by score, then the shorter name, then alphabetical order.
     */
    private fun resolverCanalJogoNoBancoExato(nomeCanalApi: String): LiveItem? {
        return try {
            val aliases = aliasesCanalJogo(nomeCanalApi)
            // Aliases are compared in normalized form.
            val aliasesNorm = aliases.map { semQualidadeCanal(it) }.filter { it.isNotBlank() }.distinct()
            if (aliasesNorm.isEmpty()) return null

            val candidatos = LinkedHashMap<String, LiveItem>()

            fun add(item: LiveItem?) {
                if (item == null) return
                // Candidates with a stream id are keyed by it; others by name, so repeats from
                // different queries merge.
                val key = item.streamId.takeIf { it > 0 }?.toString() ?: item.nome
                candidatos[key] = item
            }

            aliases.forEach { alias ->
                try { add(repo.getLiveChannelByName(alias)) } catch (_: Exception) {}
                try { repo.searchLiveCandidatesByName(alias, 12).forEach { add(it) } } catch (_: Exception) {}
                try { repo.searchLive(alias).take(12).forEach { add(it) } } catch (_: Exception) {}
            }

            // The full channel list is read only when every alias found nothing.
            if (candidatos.isEmpty()) {
                try { repo.listAllLiveChannels().forEach { add(it) } } catch (_: Exception) {}
            }

            // No score threshold applies here, unlike resolverCanalJogoNoBanco.
            candidatos.values
                .filter { ch ->
                    val normBanco = semQualidadeCanal(ch.nome)
                    normBanco in aliasesNorm || providerTypeCanal(normBanco) == providerTypeCanal(nomeCanalApi)
                }
                .sortedWith(
                    compareByDescending<LiveItem> { scoreCanalMatch(nomeCanalApi, it.nome) }
                        .thenBy { semQualidadeCanal(it.nome).length }
                        .thenBy { normCanal(it.nome) }
                )
                .firstOrNull()
        } catch (_: Exception) {
            null
        }
    }

    // Higher score means a closer match between the API channel name and a database channel name.
    private fun scoreCanalMatch(apiName: String, dbName: String): Int {
        // Example: "ESPN 2" against "ESPN 2" scores 1000 + 950 + 350 + 250 + 500 + 350 for
        // equality and containment, plus 170 for two shared words and 320 for the same family, a
        // total of 3890.
        val apiNorm = normCanal(apiName)
        val dbNorm = normCanal(dbName)
        if (apiNorm.isBlank() || dbNorm.isBlank()) return -1

        val apiBase = semQualidadeCanal(apiName)
        val dbBase = semQualidadeCanal(dbName)

        var score = 0

        // Exact and base equality weigh most; containment in either direction adds less.
        if (apiNorm == dbNorm) score += 1000
        if (apiBase == dbBase) score += 950
        if (dbNorm.contains(apiNorm)) score += 350
        if (apiNorm.contains(dbNorm)) score += 250
        if (dbBase.contains(apiBase)) score += 500
        if (apiBase.contains(dbBase)) score += 350

        val apiTokens = apiBase.split(" ").filter { it.isNotBlank() }
        val dbTokens = dbBase.split(" ").filter { it.isNotBlank() }
        // Each word shared by both base names adds 85.
        val commonTokens = apiTokens.intersect(dbTokens.toSet()).size
        score += commonTokens * 85

        val apiType = providerTypeCanal(apiName)
        val dbType = providerTypeCanal(dbName)
        // Example: "ESPN 2" against "ESPN2" shares no word and neither contains the other, so only
        // the family bonus counts: 320.
        if (apiType == dbType) {
            score += 320
        } else if (apiType != apiBase && dbType != dbBase) {
            score -= 500
        }

        // Premiere names with the same number get 400 more.
        if (apiBase.startsWith("premiere")) {
            val apiPrem = apiBase.replace("premiere", "").trim()
            val dbPrem = dbBase.replace("premiere", "").trim()
            if (apiPrem.isNotBlank() && apiPrem == dbPrem) score += 400
        }

        val ignored = tokensIgnoradosCanal()
        // The penalty applies only when every API word is present and the database name has more
        // words; each extra word costs 260.
        val extraTokens = dbTokens.filter { it !in apiTokens && it !in ignored }
        if (apiTokens.isNotEmpty() && commonTokens == apiTokens.size && extraTokens.isNotEmpty()) {
            score -= extraTokens.size * 260
        }

        // Crossing between online-video and broadcast families is penalized in both directions.
        if (apiType == "youtube" && dbType != "youtube") score -= 380
        if (apiType != "youtube" && dbType == "youtube") score -= 280

        // Plain network names lose 900 against news channels of the same brand.
        if (apiBase == "record" && (dbBase.contains("news") || dbBase.contains("jornal"))) score -= 900
        if (apiBase == "globo" && (dbBase.contains("news") || dbBase.contains("jornal"))) score -= 900

        return score
    }

    /**
     * Resolves a game channel to a playable SportChannel: the exact resolver first, then a wider
     * alias search scored with scoreCanalMatch. A best score below 420 gives null.
     */
    private fun resolverCanalJogoNoBanco(nomeCanalApi: String, logoCanalApi: String = ""): SportChannel? {
        return try {
            // An exact match is used only when its URL can be built.
            resolverCanalJogoNoBancoExato(nomeCanalApi)?.let { exact ->
                val logo = logoCanalApi.ifBlank { exact.logo }
                val urlFinal = montarUrlFinalLive(exact.url)
                if (urlFinal.isNotBlank()) {
                    Log.d("JOGO_CANAL", "match exato api=$nomeCanalApi${exact.nome} url=$urlFinal")
                    return SportChannel(
                        exact.nome,
                        logo,
                        urlFinal,
                        exact.epg,
                        LiveItem(exact.nome, logo, urlFinal, exact.epg, exact.categoria)
                    )
                }
            }

            // The wider search uses the LIKE and 24-result queries for every alias.
            val aliases = aliasesCanalJogo(nomeCanalApi)
            val candidatos = linkedMapOf<String, LiveItem>()

            aliases.forEach { alias ->
                try { resolverCanalJogoNoBancoAddCandidate(candidatos, this, repo.getLiveChannelByName(alias)) } catch (_: Exception) {}
                try { resolverCanalJogoNoBancoAddCandidate(candidatos, this, repo.findLiveChannelByNameLike(alias)) } catch (_: Exception) {}
                try { repo.searchLiveCandidatesByName(alias, 24).forEach { resolverCanalJogoNoBancoAddCandidate(candidatos, this, it) } } catch (_: Exception) {}
                try { repo.searchLive(alias).take(24).forEach { resolverCanalJogoNoBancoAddCandidate(candidatos, this, it) } } catch (_: Exception) {}
            }

            // With no candidates, every live channel is tested for containment or a shared family
            // against each alias.
            if (candidatos.isEmpty()) {
                try {
                    repo.listAllLiveChannels().forEach { item ->
                        val itemBase = semQualidadeCanal(item.nome)
                        val match = aliases.any { alias ->
                            val aliasBase = semQualidadeCanal(alias)
                            itemBase.contains(aliasBase) || aliasBase.contains(itemBase) || providerTypeCanal(aliasBase) == providerTypeCanal(itemBase)
                        }
                        if (match) resolverCanalJogoNoBancoAddCandidate(candidatos, this, item)
                    }
                } catch (_: Exception) {
                }
            }

            // Sorted by score; a tie keeps the earlier candidate.
            val melhor = candidatos.values
                .map { it to scoreCanalMatch(nomeCanalApi, it.nome) }
                .sortedByDescending { it.second }
                .firstOrNull()

            melhor?.let { (item, score) ->
                if (score < 420) {
                    Log.d("JOGO_CANAL", "sem match suficiente api=$nomeCanalApi melhor=${item.nome} score=$score")
                    return null
                }
                val logo = logoCanalApi.ifBlank { item.logo }
                val urlFinal = montarUrlFinalLive(item.url)
                Log.d("JOGO_CANAL", "api=$nomeCanalApi${item.nome} score=$score url=$urlFinal")
                SportChannel(
                    item.nome,
                    logo,
                    urlFinal,
                    item.epg,
                    LiveItem(item.nome, logo, urlFinal, item.epg, item.categoria)
                )
            }
        } catch (e: Exception) {
            Log.e("JOGO_CANAL", "erro ao resolver $nomeCanalApi", e)
            null
        }
    }

    /**
     * Keeps absolute URLs, adds https to protocol-relative ones, and prefixes anything else with
     * VxEndpointRuntime.BASE.
     */
    private fun montarUrlFinalLive(url: String?): String {
        return try {
            val raw = url?.trim().orEmpty()
            if (raw.isBlank()) return ""
            when {
                raw.startsWith("http://", true) || raw.startsWith("https://", true) -> raw
                raw.startsWith("//") -> "https:$raw"
                raw.startsWith("/") -> VxEndpointRuntime.BASE.trimEnd(*charArrayOf()) + raw
                else -> VxEndpointRuntime.BASE.trimEnd(*charArrayOf()) + "/" + raw.trimStart(*charArrayOf())
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Opens a game's channel after checking its status: waiting games more than an hour away,
     * unavailable games and finished games show a message instead. Otherwise the first channel
     * that resolves locally, or that has its own stream URL, is played.
     */
    fun abrirPlayerDoJogo(item: SportGameItem) {
        val status = classificarStatusJogo(item)
        val now = System.currentTimeMillis()
        val inicio = parseInicioJogoHome(item)

        // Only statuses 1, 2 and 3 can stop here; live games (0) go straight to the channel
        // lookup.
        when (status) {
            1 -> {
                val minRestantes = if (inicio != null) {
                    ((inicio - now) / 60000L).toInt()
                } else {
                    Int.MAX_VALUE
                }

                // Without a start time the wait is Int.MAX_VALUE, so the waiting dialog is shown;
                // games within 60 minutes open.
                if (minRestantes > 60) {
                    mostrarDialogJogo("⏰ Evento ainda não começou", buildMsgAguardandoHome(item, minRestantes))
                    return
                }
            }

            2 -> {
                Toast.makeText(this, "Evento indisponível no momento", Toast.LENGTH_SHORT).show()
                return
            }

            3 -> {
                // The estimated end is 108 minutes after the start; with no start, 120 minutes is
                // assumed, giving the second message.
                val terminoEstimado = inicio?.plus(108L * 60L * 1000L) ?: 0L
                val tempoDepois = if (terminoEstimado > 0L) {
                    ((now - terminoEstimado) / 60000L).toInt()
                } else {
                    120
                }

                // Under an hour after the estimated end, the message says content may be gone;
                // later, that transmissions have ended.
                val msg = when {
                    tempoDepois < 60 ->
                        "Este evento foi encerrado. O conteúdo pode não estar mais disponível."

                    else ->
                        "Este evento foi encerrado.\nPossíveis transmissões ao vivo foram encerradas."
                }

                mostrarDialogJogo("🏁 Evento encerrado", msg)
                return
            }
        }

        try {
            // Channels without a name are ignored.
            val canaisValidos = item.canais.filter { it.nome.isNotBlank() }
            if (canaisValidos.isEmpty()) {
                Toast.makeText(this, "Jogo sem canal vinculado", Toast.LENGTH_SHORT).show()
                return
            }

            var canalApi: SportChannel? = null
            // Channels are tried in order and the first hit wins; canalApi ends as the last
            // channel tried.
            val canalBanco = canaisValidos.firstNotNullOfOrNull { ch ->
                canalApi = ch
                val resolvido = resolverCanalJogoNoBanco(ch.nome, ch.imgUrl)?.liveItem
                if (resolvido != null && resolvido.url.isNotBlank()) {
                    return@firstNotNullOfOrNull resolvido
                }

                // Without a database match, the channel's own stream URL is used, built into a
                // full URL.
                val fallbackUrl = ch.streamUrl?.takeIf { it.isNotBlank() }?.let { montarUrlFinalLive(it) }.orEmpty()
                if (fallbackUrl.isNotBlank()) {
                    return@firstNotNullOfOrNull ch.liveItem ?: LiveItem(
                        nome = ch.nome,
                        logo = ch.imgUrl,
                        url = fallbackUrl,
                        epg = ch.epg,
                        categoria = "Ao vivo"
                    )
                }

                null
            }

            // No channel could be resolved.
            if (canalBanco == null || canalBanco.url.isBlank()) {
                Toast.makeText(this, "Canal do jogo não encontrado no banco", Toast.LENGTH_SHORT).show()
                Log.d("JOGO_CANAL", "falhou abrir: ${canaisValidos.joinToString { it.nome }}")
                return
            }

            // Built again, since the resolved URL may be relative.
            val finalUrl = montarUrlFinalLive(canalBanco.url)
            if (finalUrl.isBlank()) {
                Toast.makeText(this, "URL inválida do canal", Toast.LENGTH_SHORT).show()
                return
            }

            val nomeFinal = canalBanco.nome.ifBlank { canalApi?.nome.orEmpty() }
            val logoFinal = canalBanco.logo.ifBlank { canalApi?.imgUrl ?: "" }
            val categoriaFinal = canalBanco.categoria.ifBlank { "Ao vivo" }
            // A one-entry playlist.
            val currentList = listOf(
                SharedPlayerManager.ChannelEntry(
                    url = finalUrl,
                    name = nomeFinal,
                    logo = logoFinal,
                    category = categoriaFinal
                )
            )

            Log.d(
                "JOGO_CANAL",
                "abrindo nome=${nomeFinal} url=${finalUrl} logo=${logoFinal} categoria=${categoriaFinal}"
            )

            // The shared player starts before PlayerActivityTv opens.
            SharedPlayerManager.setPlaylist(currentList, 0)
            SharedPlayerManager.playIndex(this, 0)

            // The playlist extras mirror the shared playlist at index 0.
            val intent = Intent(this, PlayerActivityTv::class.java).apply {
                putExtra("play_list_enabled", true)
                putExtra("reuse_shared_player", false)
                putExtra("close_player_on_exit", true)
                putExtra("opened_from_games", true)
                putExtra("play_list_index", 0)
                putStringArrayListExtra("play_list_names", ArrayList(currentList.map { it.name }))
                putStringArrayListExtra("play_list_urls", ArrayList(currentList.map { it.url }))
                putStringArrayListExtra("play_list_logos", ArrayList(currentList.map { it.logo }))
                putStringArrayListExtra("play_list_categories", ArrayList(currentList.map { it.category }))
                currentList.firstOrNull()?.let {
                    putExtra("url", it.url)
                    putExtra("canal_nome", it.name)
                    putExtra("canal_logo", it.logo)
                    putExtra("play_list_category", it.category)
                }

                putExtra("return_category_pos", 0)
                putExtra("return_channel_pos", 0)
            }

            startActivity(intent)
        } catch (e: Exception) {
            Log.e("JOGO_CANAL", "erro ao abrir player do jogo", e)
            Toast.makeText(this, "Erro ao abrir canal do jogo", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tears down in order: receivers, flags and the trial countdown, the VPN outside the trial
     * flow, scheduled tasks, handlers, executors, update UI, and finally the shelf adapters.
     */
    override fun onDestroy() {
        unregisterExpirationReceiverIfNeeded()
        activityAtiva = false
        autoTrialFlowActive = false
        // The countdown is removed, so it cannot open login after destroy.
        autoTrialCountdownRunnable?.let {
            try { mainHandler.removeCallbacks(it) } catch (_: Exception) {}
        }
        autoTrialCountdownRunnable = null
        // The VPN release follows the same trial condition as onResume and onPause.
        if (!isAutoMacTrialFlow()) {
            homeVpnUi.release()
        }
        try {
            userTask?.cancel(true)
        } catch (_: Exception) {
        }
        try {
            remoteCmdTask?.cancel(true)
        } catch (_: Exception) {
        }

        // Handlers are cleared before the executors stop, so no posted callback runs afterward.
        try {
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

        // shutdownNow interrupts running tasks and drops queued ones; tasks then see activityAtiva
        // false or fail quietly.
        try {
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

        // The update receiver is removed even if the download never finished.
        try {
            updateReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {
        }
        updateReceiver = null
        hideUpdateDownloadingOverlay()
        hideUpdateListDialog()
        updateInProgress.set(false)

        // Detach and clear the home sections.
        try {
            // Adapters are detached, so recyclers stop holding them.
            clearTop10MoviesSection(true)
            clearTop10SeriesSection(true)
            clearJogosPremiumSection(true)
        } catch (_: Exception) {}

        super.onDestroy()
    }

    // =========================
    // Jogos Premium / Ao Vivo (Home Premium)
    // Returns 0 = live, 1 = waiting, 2 = postponed/cancelled, 3 = finished.
    private fun classificarStatusJogo(item: SportGameItem): Int {
        // Upper-cased keywords decide first: postponed, cancelled, suspended or abandoned gives 2,
        // checked before the finished words; for example, "Cancelado" gives 2.
        val raw = (item.status ?: "").trim().uppercase(Locale.getDefault())
        if (raw.contains("ADIADO") || raw.contains("CANCEL") || raw.contains("SUSPENS") || raw.contains("ABANDON")) {
            return 2
        }

        // "FT" must match exactly; the other words are substrings, so "Fim de jogo" gives 3.
        if (raw == "FT" || raw.contains("FIM") || raw.contains("ENCERR") || raw.contains("FINALIZADO") || raw.contains("TERMINADO")) {
            return 3
        }

        // Without a parseable start time the game is treated as waiting.
        val inicioMs = parseInicioJogoHome(item) ?: return 1
        // With a start time, the status depends only on elapsed time.
        val agora = System.currentTimeMillis()
        val minutosAberto = ((agora - inicioMs) / 60000L).toInt()
        // A game in the future is waiting.
        if (agora < inicioMs) return 1
        // Example: starting at 20:00, at 21:30 it is 90 minutes in and live; at 21:50, 110 minutes
        // in, finished.
        return if (minutosAberto >= 108) 3 else 0
    }

    /**
     * Builds a start time in São Paulo time from the HH:mm time and a date that may be "hoje",
     * "amanhã", "ontem" or a full date. A missing or unreadable time gives null.
     */
    private fun parseInicioJogoHome(item: SportGameItem): Long? {
        try {
            val horario = (item.horario ?: "").trim()
            val dataRaw = (item.dataJogo ?: "").trim()
            // A time is required; the date alone is not enough.
            if (horario.isBlank()) return null

            val partes = horario.split(":")
            val hh = partes.getOrNull(0)?.toIntOrNull() ?: return null
            val mm = partes.getOrNull(1)?.toIntOrNull() ?: return null
            // Starts from today at the given hour and minute, with seconds cleared.
            val cal = java.util.Calendar.getInstance(tzSPHome).apply {
                set(java.util.Calendar.HOUR_OF_DAY, hh)
                set(java.util.Calendar.MINUTE, mm)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }

            val dataNorm = dataRaw.lowercase(Locale.getDefault())
            // Relative words shift by one day; "amanh" also matches the accented form.
            if (dataNorm.contains("amanh") ) {
                cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
            } else if (dataNorm.contains("ontem")) {
                cal.add(java.util.Calendar.DAY_OF_MONTH, -1)
            } else {
                // A full date is tried in two formats combined with the time; the first parse
                // wins.
                val tentativas = listOf("yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm")
                for (fmt in tentativas) {
                    try {
                        val sdf = java.text.SimpleDateFormat(fmt, Locale("pt", "BR")).apply {
                            timeZone = tzSPHome
                        }
                        val dt = sdf.parse("$dataRaw $horario")
                        if (dt != null) {
                            return dt.time
                        }
                    } catch (_: Exception) {
                    }
                }
            }
            // An unreadable date counts as today.
            return cal.timeInMillis
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Builds the waiting message: teams, start time, and time left.
     */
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
        // From 120 minutes up, hours and minutes: 125 gives "2h 5min" and 180 gives "3h"; below
        // that, minutes only, such as "95min".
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

    /**
     * Shows a dialog with OK; if that fails, a long toast with the title.
     */
    private fun mostrarDialogJogo(titulo: String, mensagem: String) {
        try {
            android.app.AlertDialog.Builder(this)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setPositiveButton("OK") { d, _ -> d.dismiss() }
                .setCancelable(true)
                .show()
        } catch (_: Exception) {
            android.widget.Toast.makeText(this, titulo, android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Stores the normalized theme in the warm cache, ignoring errors.
     */
    private fun salvarTemaManualEmCache(theme: String) {
        try { HomeWarmCache.putTheme(ThemeModeResolver.normalize(theme)) } catch (_: Exception) {}
    }

    /**
     * Same for the panel theme.
     */
    private fun salvarTemaApiEmCache(theme: String) {
        try { HomeWarmCache.putThemeApi(ThemeModeResolver.normalize(theme)) } catch (_: Exception) {}
    }

    /**
     * Loads a poster at 220×330 on weak devices or 320×480 otherwise, with a placeholder.
     * premium_4 gets a plain crop; other themes get 28 dp rounded corners.
     */
    private fun carregarPosterArredondado(url: String?, target: ImageView?) {
        if (url.isNullOrBlank() || target == null) return
        try {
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

            // The theme decides whether corners are rounded.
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

    /**
     * Loads a hero backdrop at 960×540 on weak devices or 1280×720 otherwise, center-cropped with
     * 18 dp rounded corners.
     */
    private fun carregarBackdropArredondado(url: String?, target: ImageView?) {
        if (target == null) return
        try {
            // Rounded geometry comes from XML background + outline clipping.
            // Fallback: enable outline clipping if the background can't be applied.
            try {
                target.setBackgroundResource(R.drawable.legacy_bg_premium3_backdrop_round)
                RoundedViewHelper.apply(target, 18)
            } catch (_: Exception) {
                target.clipToOutline = true
            }

            // A blank URL shows the placeholder and loads nothing.
            if (url.isNullOrBlank()) {
                target.setImageResource(R.drawable.legacy_tmdb_placeholder)
                return
            }

            val radius = dp(18)
            // The size is capped so a large backdrop is never decoded at full resolution.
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

/**
 * Adds a live channel to the bucket under its normalized name, skipping channels without a name or
 * URL; a later channel with the same key replaces the earlier one.
 */
private fun resolverCanalJogoNoBancoExatoAdd(
    bucket: LinkedHashMap<String, LiveItem>,
    activity: VxLauncherBridgeActivity,
    item: LiveItem?
) {
    if (item == null) return

    val nameTrim = item.nome.trim()
    val urlNorm = item.url.trim()
    if (nameTrim.isBlank() || urlNorm.isBlank()) return

    bucket[activity.normCanal(nameTrim)] = item
}

/**
 * Same rule as resolverCanalJogoNoBancoExatoAdd; resolverCanalJogoNoBanco uses it to collect
 * candidates from every alias query.
 */
private fun resolverCanalJogoNoBancoAddCandidate(
    bucket: LinkedHashMap<String, LiveItem>,
    activity: VxLauncherBridgeActivity,
    item: LiveItem?
) {
    if (item == null) return

    val nameTrim = item.nome.trim()
    val urlNorm = item.url.trim()
    if (nameTrim.isBlank() || urlNorm.isBlank()) return

    bucket[activity.normCanal(nameTrim)] = item
}
