/*
 * Plays a series' episodes one after another with ExoPlayer and drives its own overlay bar instead
 * of the PlayerView controller. onCreate reads the playlist and series metadata from the intent
 * and wires the controls. iniciarPlayer builds the player and calls startEpisode, which resolves
 * the stream URL, restores the saved position and starts loading; the next/previous actions and
 * STATE_ENDED change index and call startEpisode again. Progress goes to SharedPreferences keyed
 * by the resolved URL and is pushed to a sync manager. Three main-thread loops run alongside
 * (progress every 900 ms, heartbeat every 10 s, stall watchdog every 5 s) until onDestroy stops
 * them and releases the player.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.vellenix.plus.DeviceExperienceManager
import com.vellenix.plus.R
import com.vellenix.plus.TvMediaAudioPolicy
import com.vellenix.plus.optionalplayer.OptionalPlayerManager

import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class SeriesPlayerActivity : Activity() {

    /**
     * The "series_cache" store: per-URL position, duration and done flags, plus per-series "last
     * episode" keys built from serieKey().
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Stream URLs in episode order, selected by index. onCreate finishes when this is empty, so
     * startEpisode reads playlist[index] without a size check.
     */
    private lateinit var playlist: ArrayList<String>

    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * While false, every call to aplicarLegendasDesativadas (at start and on each STATE_READY)
     * keeps the text track type disabled.
     */
    private var subtitlesEnabled: Boolean = false

    /**
     * Display titles parallel to playlist. They are always read with getOrNull, so this list may
     * be shorter than playlist.
     */
    private var titles: ArrayList<String> = ArrayList()
    private var index = 0


    private lateinit var playerView: PlayerView

    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnRewind15: ImageButton
    private lateinit var btnForward15: ImageButton

    private lateinit var btnBack: ImageButton
    private lateinit var btnForward: ImageButton

    private lateinit var btnFavorite: ImageButton
    private lateinit var btnSubtitle: ImageButton

    private lateinit var txtTitle: TextView
    private lateinit var btnTopBack: ImageButton

    private lateinit var barraPlayer: LinearLayout

    private lateinit var seekBar: SeekBar
    private lateinit var txtCurrentTime: TextView
    private lateinit var txtTotalTime: TextView

    private lateinit var imgCoverBarra: ImageView
    private lateinit var txtSerieNomeBarra: TextView
    private lateinit var txtEpisodioBarra: TextView

    private lateinit var imgLoading: ImageView
    private lateinit var imgLoadingBackdrop: ImageView
    private lateinit var loadingBackdropScrim: View
    private lateinit var loadingContentPanel: View
    private var backdropUrl: String = ""
    /**
     * Reset per episode by configurarBackdropInicial and set once the backdrop starts fading.
     * STATE_READY hides the loading panel only after this is true.
     */
    private var initialFrameRendered: Boolean = false
    /**
     * Bumped by each configurarBackdropInicial. Delayed hide callbacks capture it and give up if
     * it has changed, so a hide scheduled for the previous episode cannot remove the new episode's
     * backdrop.
     */
    private var loadingOverlayGeneration: Long = 0L

    private lateinit var iptvRepo: IPTVRepo

    /**
     * Mirrors the visibility of barraPlayer. dispatchKeyEvent and onBackPressed branch on it.
     */
    private var isButtonBarVisible = false
    private var hideBarRunnable: Runnable? = null
    /**
     * elapsedRealtime deadline. Until it passes, the auto-hide runnable re-posts itself instead of
     * hiding the bar.
     */
    private var bloqueioOcultarBarraAteMs: Long = 0L
    /**
     * True while the seek bar is being dragged. podeOcultarBarra refuses to hide during a drag
     * regardless of the deadline.
     */
    private var seekIsBeingChanged = false

    /**
     * Null before iniciarPlayer and after onDestroy. Every use goes through a null check.
     */
    var player: ExoPlayer? = null

    private val progressHandler = Handler(Looper.getMainLooper())
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    private val uiHandler = Handler(Looper.getMainLooper())

    private var serieName: String = ""
    private var serieLookupName: String = ""
    private var serieCover: String = ""
    /**
     * Season and episode use -1 for unknown. episodeNum is only stepped together with index when
     * it is positive, which assumes consecutive playlist entries are consecutive episodes.
     */
    private var seasonNum: Int = -1
    private var episodeNum: Int = -1
    private var episodeTitle: String = ""

    /**
     * Watchdog state. antiFreezeToken invalidates older loops, and the timestamps are
     * elapsedRealtime values.
     */
    val antiFreezeHandler = Handler(Looper.getMainLooper())
    var antiFreezeToken = 0
    var lastPlaybackOkAt = 0L
    var lastPosMs = 0L
    var lastPosCheckAt = 0L
    var currentPlayingUrl: String = ""

    /**
     * Throttling state for salvarProgressoLeve. A lastSavedPos of -1 forces the next light save,
     * and both values are reset on every episode change.
     */
    private var lastSavedAt = 0L
    private var lastSavedPos = -1L

    /**
     * Short timeouts, used by the heartbeat and the TMDB search. montarUrlFinal uses panelHttp,
     * which has OkHttp's default timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    val panelHttp: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Read from the remote config on each access, so each search uses the current value.
     */
    private val TMDB_KEY: String
        get() = RemoteGeneralConfig.tmdbApiKey(this)

    /**
     * Cover styling: 24 px rounded corners, no crossfade, and software bitmaps (hardware bitmaps
     * are disallowed).
     */
    private val coverOptions = RequestOptions()
        .transform(RoundedCorners(24))
        .dontAnimate()
        .disallowHardwareConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the optional-player manager takes the intent, onCreate returns here. No content
        // view, views or player are set up in that case.
        if (OptionalPlayerManager.routeIfSelected(this, intent, "series", if (DeviceExperienceManager.isTvMode(this)) OptionalPlayerManager.MODE_TV else "mobile")) return

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.mobile_activity_series_player)


        aplicarFullScreen()

        // Each lateinit field below must be assigned before iniciarPlayer, because startEpisode
        // and the listeners use them right away.
        prefs = mobileSharedPreferences("series_cache", MODE_PRIVATE)
        iptvRepo = IPTVRepo(applicationContext)

        playlist = intent.getStringArrayListExtra("playlist") ?: arrayListOf()
        titles = intent.getStringArrayListExtra("titles") ?: arrayListOf()
        index = intent.getIntExtra("index", 0)

        serieName = intent.getStringExtra("serie_name") ?: ""
        // Used when marking episodes watched. It falls back to the display name when the intent
        // does not provide one.
        serieLookupName = intent.getStringExtra("serie_lookup_name") ?: serieName
        serieCover = intent.getStringExtra("serie_cover") ?: ""

        // The loading backdrop falls back to the cover image when no separate backdrop is given.
        backdropUrl = intent.getStringExtra("backdrop") ?: serieCover

        seasonNum = intent.getIntExtra("season", -1)
        episodeNum = intent.getIntExtra("episode", -1)
        episodeTitle = intent.getStringExtra("episode_title") ?: ""

        if (playlist.isEmpty()) {
            finish()
            return
        }

        playerView = findViewById(R.id.mobile_playerView)

        imgLoading = findViewById(R.id.mobile_imgLoading)
        imgLoadingBackdrop = findViewById(R.id.mobile_imgLoadingBackdrop)
        loadingBackdropScrim = findViewById(R.id.mobile_loadingBackdropScrim)
        loadingContentPanel = findViewById(R.id.mobile_loadingContentPanel)

        findViewById<TextView>(R.id.mobile_txtLoadingTitle).text = serieName

        // Tries to animate the loader as a GIF and falls back to showing the static drawable if
        // Glide throws.
        try {
            Glide.with(this).asGif().load(R.drawable.loader).into(imgLoading)
        } catch (_: Exception) {
            imgLoading.setImageResource(R.drawable.loader)
        }

        // Shows the backdrop before the player exists so a black video surface is never visible.
        // startEpisode calls this again, which bumps the generation a second time.
        configurarBackdropInicial()

        // A tap on the video toggles the bar: it hides it when shown, and shows it with focus and
        // a 5 s auto-hide when hidden.
        playerView.setOnClickListener {
            if (isButtonBarVisible) {
                atualizarVisibilidadeControles(false)
            } else {
                mostrarBarraEAutoOcultar(focarBotoes = true)
            }
        }

        btnPlayPause = findViewById(R.id.mobile_btnPlayPause)
        btnRewind15 = findViewById(R.id.mobile_btnRewind15)
        btnForward15 = findViewById(R.id.mobile_btnForward15)

        btnBack = findViewById(R.id.mobile_btnBack)
        btnForward = findViewById(R.id.mobile_btnForward)

        btnFavorite = findViewById(R.id.mobile_btnFavorite)
        btnSubtitle = findViewById(R.id.mobile_btnSubtitle)

        txtTitle = findViewById(R.id.mobile_txtTitle)
        btnTopBack = findViewById(R.id.mobile_btnTopBack)
        barraPlayer = findViewById(R.id.mobile_barraPlayer)
        AppAccentManager.stylePlayerOverlay(barraPlayer, this, 18, 2)
        AppAccentManager.styleTopIconButton(btnTopBack, this, 999)
        btnTopBack.setOnClickListener { finish() }

        seekBar = findViewById(R.id.mobile_seekBar)
        txtCurrentTime = findViewById(R.id.mobile_txtCurrentTime)
        txtTotalTime = findViewById(R.id.mobile_txtTotalTime)

        imgCoverBarra = findViewById(R.id.mobile_imgCoverBarra)
        txtSerieNomeBarra = findViewById(R.id.mobile_txtSerieNomeBarra)
        txtEpisodioBarra = findViewById(R.id.mobile_txtEpisodioBarra)

        txtSerieNomeBarra.text = serieName
        // The top label shows "EPISÓDIO" when the intent carried no episode title. The lookup is
        // nullable and wrapped because the layout may not contain that view.
        try {
            val top = findViewById<TextView?>(R.id.mobile_txtEpisodioTop)
            top?.text = if (episodeTitle.isBlank()) "EPISÓDIO" else episodeTitle

        } catch (_: Throwable) {}

        // Only these six buttons get the focus border. The subtitle button and the bar cover are
        // hidden.
        aplicarBordaFoco(btnPlayPause)
        aplicarBordaFoco(btnRewind15)
        aplicarBordaFoco(btnForward15)
        aplicarBordaFoco(btnBack)
        aplicarBordaFoco(btnForward)
        aplicarBordaFoco(btnFavorite)
        btnSubtitle.visibility = View.GONE
        imgCoverBarra.visibility = View.GONE

        AppAccentManager.styleTopIconButton(btnTopBack, this, 999)

        btnPlayPause.setOnClickListener {
            togglePlayPause()
            mostrarBarraEAutoOcultar(focarBotoes = true)
        }

        btnRewind15.setOnClickListener {
            voltar15s()
            mostrarBarraEAutoOcultar(focarBotoes = false)
        }

        btnForward15.setOnClickListener {
            adiantar15s()
            mostrarBarraEAutoOcultar(focarBotoes = false)
        }

        btnBack.setOnClickListener {
            voltarEpisodio()
            mostrarBarraEAutoOcultar(focarBotoes = true)
        }

        btnForward.setOnClickListener {
            avancarEpisodio()
            mostrarBarraEAutoOcultar(focarBotoes = true)
        }

        btnFavorite.setOnClickListener {
            toggleFavorite()
            mostrarBarraEAutoOcultar(focarBotoes = true)
        }

        btnSubtitle.setOnClickListener { }

        // The seek bar works on a 0–100 percent scale, matching the progress updater. For example,
        // with a duration of 2,400,000 ms and progress 25, the player seeks to 600,000 ms.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                val p = player ?: return
                // Only user changes seek. The updater sets progress every 900 ms and would
                // otherwise trigger seeks on its own.
                if (fromUser) {
                    val dur = p.duration
                    if (dur > 0) {
                        val newPos = (dur * progress.toLong()) / 100L
                        p.seekTo(newPos)
                        salvarProgressoForcado()
                        bloquearOcultarBarra(1200L)
                    }
                }
            }

            // A 60 s block keeps the bar up while dragging. bloquearOcultarBarra only extends
            // deadlines, so the 1 s block on release does not shorten it.
            override fun onStartTrackingTouch(sb: SeekBar) {
                seekIsBeingChanged = true
                bloquearOcultarBarra(60_000L)
                mostrarBarraSemAgendarOcultar(focarBotoes = true)
            }

            override fun onStopTrackingTouch(sb: SeekBar) {
                seekIsBeingChanged = false
                bloquearOcultarBarra(1_000L)
                mostrarBarraEAutoOcultar(focarBotoes = false)
            }
        })

        iniciarPlayer()

        atualizarVisibilidadeControles(false)
        atualizarIconeFavorito()

        btnSubtitle.visibility = View.GONE

        // Loads the given cover, or looks one up on TMDB when the intent had none.
        atualizarCoverAutomatico()
    }

    /**
     * The view is focusable for D-pad use but not in touch mode, so taps do not leave a focus
     * highlight. The two drawables swap on focus, and gaining focus also re-shows the bar and
     * restarts the 5 s hide timer.
     */
    private fun aplicarBordaFoco(v: View) {
        v.isFocusable = true
        v.isFocusableInTouchMode = false

        val normal = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = 18f
            setStroke(0, Color.TRANSPARENT)
        }

        val focused = GradientDrawable().apply {
            setColor(Color.parseColor("#33FFFFFF"))
            cornerRadius = 18f
            setStroke(2, Color.WHITE)
        }

        // Overrides the transparent fill set above: unfocused buttons get a translucent dark fill
        // and a 1 px light stroke.
        normal.setColor(Color.parseColor("#22121212"))
        normal.setStroke(1, Color.parseColor("#40FFFFFF"))
        v.background = normal

        v.setOnFocusChangeListener { view, hasFocus ->
            view.background = if (hasFocus) focused else normal
            if (hasFocus) mostrarBarraEAutoOcultar(focarBotoes = false)
        }
    }

    /**
     * Compares by identity with every bar control, including the seek bar and the top back button.
     */
    private fun isFocusDentroDaBarra(): Boolean {
        val f = currentFocus ?: return false
        return f === btnPlayPause ||
                f === btnRewind15 ||
                f === btnForward15 ||
                f === btnBack ||
                f === btnForward ||
                f === btnFavorite ||
                f === seekBar ||
                f === btnTopBack
    }

    /**
     * Only ACTION_DOWN is intercepted. Branches that return true consume the key, and the rest
     * fall through to normal focus handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // With the bar hidden, left and right switch episodes. With the bar shown,
                    // they move focus between buttons.
                    if (!isButtonBarVisible) { mostrarBarraEAutoOcultar(focarBotoes = true); voltarEpisodio(); return true }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!isButtonBarVisible) { mostrarBarraEAutoOcultar(focarBotoes = true); avancarEpisodio(); return true }
                }
                // Media rewind and fast-forward keys are always consumed and always seek 15 s,
                // whether or not the bar is shown.
                KeyEvent.KEYCODE_MEDIA_REWIND -> { mostrarBarraEAutoOcultar(focarBotoes = true); voltar15s(); bloquearOcultarBarra(1200L); return true }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { mostrarBarraEAutoOcultar(focarBotoes = true); adiantar15s(); bloquearOcultarBarra(1200L); return true }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!isButtonBarVisible) { mostrarBarraEAutoOcultar(focarBotoes = true); return true }
                }
                // The first press only reveals the bar. If focus is outside the bar, the press
                // moves it to play/pause. Otherwise the key falls through, so the focused button
                // receives the click.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (!isButtonBarVisible) {
                        mostrarBarraEAutoOcultar(focarBotoes = true)
                        return true
                    }
                    if (!isFocusDentroDaBarra()) {
                        btnPlayPause.requestFocus()
                        bloquearOcultarBarra(1200L)
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only pushes the deadline later. For example, a block until now+60,000 ms stays in place when
     * a later call asks for 1,200 ms.
     */
    private fun bloquearOcultarBarra(ms: Long) {
        val now = SystemClock.elapsedRealtime()
        val novoLimite = now + ms
        if (novoLimite > bloqueioOcultarBarraAteMs) {
            bloqueioOcultarBarraAteMs = novoLimite
        }
    }

    private fun podeOcultarBarra(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (seekIsBeingChanged) return false
        return now >= bloqueioOcultarBarraAteMs
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space, so showing the bar again does not reflow
     * the screen.
     */
    private fun atualizarVisibilidadeControles(visivel: Boolean) {
        barraPlayer.visibility = if (visivel) View.VISIBLE else View.INVISIBLE
        btnTopBack.visibility = if (visivel) View.VISIBLE else View.INVISIBLE
        isButtonBarVisible = visivel
    }

    /**
     * The focus request is posted so it runs after the visibility change has been applied, and it
     * adds a 1.2 s block so the bar does not vanish right after focusing.
     */
    private fun mostrarBarraSemAgendarOcultar(focarBotoes: Boolean) {
        atualizarVisibilidadeControles(true)
        if (focarBotoes) {
            uiHandler.post {
                btnPlayPause.requestFocus()
                bloquearOcultarBarra(1200L)
            }
        }
    }

    private fun mostrarBarraEAutoOcultar(focarBotoes: Boolean) {
        mostrarBarraSemAgendarOcultar(focarBotoes)
        agendarOcultarBarra()
    }

    /**
     * Any pending hide is cancelled first, so each call restarts the 5 s countdown. While hiding
     * is blocked, the runnable re-posts the current hideBarRunnable every 400 ms.
     */
    private fun agendarOcultarBarra() {
        hideBarRunnable?.let { uiHandler.removeCallbacks(it) }

        val r = Runnable {
            if (!podeOcultarBarra()) {
                uiHandler.postDelayed(hideBarRunnable!!, 400L)
                return@Runnable
            }

            // Focus moves back to the player view so the next D-pad key takes the "bar hidden"
            // branches in dispatchKeyEvent.
            atualizarVisibilidadeControles(false)
            barraPlayer.clearFocus()
            playerView.requestFocus()
        }

        hideBarRunnable = r
        uiHandler.postDelayed(r, 5000L)
    }

    /**
     * Builds a per-series key that ignores accents, case and outer spaces. For example, "Café "
     * and "cafe" give the same key. The value is the String hashCode of the normalized name.
     */
    private fun serieKey(): String {
        val name = serieName.trim()
        val norm = Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .lowercase()
        return norm.hashCode().toString()
    }

    private fun keyLastUrl(): String = "series_last_url_${serieKey()}"
    private fun keyLastSeason(): String = "series_last_season_${serieKey()}"
    private fun keyLastSeasonNum(): String = "series_last_seasonnum_${serieKey()}"
    private fun keyLastEpisodeNum(): String = "series_last_episodenum_${serieKey()}"
    private fun keyLastIndex(): String = "series_last_index_${serieKey()}"

    /**
     * The local seasonNum shadows the field. keyLastSeason keeps the last known positive season by
     * writing back the stored value when the field is -1, while keyLastSeasonNum receives the
     * field as is, including -1.
     */
    private fun salvarUltimoGlobal(url: String) {
        val seasonNum = if (seasonNum > 0) seasonNum else prefs.getInt(keyLastSeason(), -1)
        prefs.edit()
            .putString(keyLastUrl(), url)
            .putInt(keyLastSeason(), seasonNum)
            .putInt(keyLastSeasonNum(), this.seasonNum)
            .putInt(keyLastEpisodeNum(), episodeNum)
            .putInt(keyLastIndex(), index)
            .apply()
    }

    /**
     * Does nothing unless both season and episode are positive. The episode is marked under the
     * lookup name and, if different, also under the display name, and exceptions are swallowed.
     */
    private fun marcarEpisodioAtualAssistido() {
        val s = seasonNum
        val e = episodeNum
        if (s <= 0 || e <= 0) return

        try {
            val target = serieLookupName.ifBlank { serieName }
            iptvRepo.markEpisodeWatched(target, s, e)

            if (serieName.isNotBlank() && serieName != target) {
                iptvRepo.markEpisodeWatched(serieName, s, e)
            }
            // Aberto pela TV: a marca vai também para o banco da TV, que os detalhes da TV leem.
            if (DeviceExperienceManager.isTvMode(this)) {
                // This fully qualified IPTVRepo is a different class from the type of the iptvRepo
                // field.
                com.vellenix.plus.IPTVRepo(applicationContext).markEpisodeWatched(serieName, s, e)
            }
        } catch (_: Exception) {}
    }

    /**
     * Marks the URL as finished and resets its position to 0. The duration comes from the player,
     * or from the stored value when there is no player. ExoPlayer reports C.TIME_UNSET (negative)
     * for an unknown duration, and that is stored as 0.
     */
    private fun salvarEpisodioAtualComoAssistido(url: String = currentPlayingUrl) {
        var dur = 0L
        try {
            dur = player?.duration ?: prefs.getLong("series_dur_$url", 0L)
        } catch (_: Exception) {}

        prefs.edit()
            .putBoolean("series_done_$url", true)
            .putLong("series_pos_$url", 0L)
            .putLong("series_dur_$url", dur.coerceAtLeast(0L))
            .apply()

        marcarEpisodioAtualAssistido()
        salvarUltimoGlobal(url)
    }

    /**
     * Builds the player, then starts the first episode and the loops, and then registers the state
     * listener. Small buffers are used (start after 700 ms, hold at most 4.5 s), which favours a
     * fast start over buffering ahead.
     */
    private fun iniciarPlayer() {

        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                700,
                4500,
                250,
                600
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Prefers Portuguese text tracks but disables the text track type entirely. After this,
        // aplicarLegendasDesativadas controls subtitles through the player's parameters.
        trackSelector = DefaultTrackSelector(
            this
        ).apply {
            setParameters(
                buildUponParameters()
                    .setPreferredTextLanguage("pt")
                    .setSelectUndeterminedTextLanguage(false)
                    .setIgnoredTextSelectionFlags(0)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            )
        }

        // Every HTTP request for the stream carries a browser user agent and the fixed headers
        // below. Redirects between http and https are followed.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(
                "Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
            .setDefaultRequestProperties(
                mapOf(
                    "User-Agent" to "Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                    "Accept" to "*/*",
                    "Accept-Language" to "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7",
                    "Connection" to "keep-alive",
                    "Origin" to "https://google.com",
                    "Referer" to "https://google.com/",
                    "Range" to "bytes=0-",
                    "Sec-Fetch-Dest" to "video",
                    "Sec-Fetch-Mode" to "no-cors",
                    "Sec-Fetch-Site" to "cross-site",
                    "Accept-Encoding" to "identity"
                )
            )

        // DefaultDataSource routes http(s) through the factory above and also handles local file,
        // asset and content URIs.
        val upstreamFactory = DefaultDataSource.Factory(
            this,
            dataSourceFactory
        )
        val mediaSourceFactory = DefaultMediaSourceFactory(upstreamFactory)

        player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        TvMediaAudioPolicy.configure(player, true)
        playerView.player = player
        // The built-in controller is off. All controls come from barraPlayer and dispatchKeyEvent.
        playerView.useController = false
        playerView.keepScreenOn = true

        aplicarLegendasDesativadas()

        startEpisode()
        startProgressUpdater()

        iniciarAntiTravamentoLoop()

        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        mostrarCarregamento()
                    }

                    // The loading panel is only hidden here once a frame has been shown; before
                    // that, the backdrop hide path takes care of it.
                    Player.STATE_READY -> {
                        if (initialFrameRendered) {
                            ocultarPainelCarregamento()
                        }
                        aplicarLegendasDesativadas()
                        btnPlayPause.setImageResource(android.R.drawable.ic_media_pause)
                        agendarOcultacaoSeguraDoBackdrop(260L)
                    }

                    // Marks the episode watched and moves on. At the last episode avancarEpisodio
                    // does nothing, so the player stays in the ended state.
                    Player.STATE_ENDED -> {
                        ocultarPainelCarregamento()
                        salvarEpisodioAtualComoAssistido(currentPlayingUrl)
                        avancarEpisodio()
                    }

                    else -> {}
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) agendarOcultacaoSeguraDoBackdrop(120L)
            }

            // Called without a generation, so this hide ignores the generation check.
            override fun onRenderedFirstFrame() {
                ocultarBackdropDepoisDoPrimeiroFrame()
            }

            // Only hides the spinner and shows a message. No retry is made here.
            override fun onPlayerError(error: PlaybackException) {
                imgLoading.visibility = View.GONE
                Toast.makeText(this@SeriesPlayerActivity, "Não foi possível reproduzir este conteúdo.", Toast.LENGTH_LONG).show()
            }
        })

        // Fallback in case no first-frame callback arrives: 1.2 s later, if the same episode is
        // READY and no frame was reported, the backdrop hide is checked immediately.
        val generateSnapshot = loadingOverlayGeneration
        playerView.postDelayed({
            if (generateSnapshot == loadingOverlayGeneration && !initialFrameRendered) {
                val p = player ?: return@postDelayed
                if (p.playbackState == Player.STATE_READY) {
                    agendarOcultacaoSeguraDoBackdrop(0L, generateSnapshot)
                }
            }
        }, 1200L)

        // The heartbeat starts 2 s after the player is created, then repeats every 10 s.
        heartbeatHandler.postDelayed({ startHeartbeat() }, 2000L)

    }

    /**
     * Starts a new overlay generation. Running fades are cancelled and alpha is restored, since a
     * fade from the previous episode would otherwise end by setting the view to GONE.
     */
    private fun configurarBackdropInicial() {
        loadingOverlayGeneration++
        initialFrameRendered = false

        val overlays = listOf(imgLoadingBackdrop, loadingBackdropScrim, loadingContentPanel)
        overlays.forEach {
            it.animate().cancel()
            it.alpha = 1f
            it.visibility = View.VISIBLE
        }

        imgLoading.visibility = View.VISIBLE

        val url = backdropUrl.ifBlank { serieCover }

        // With no image URL at all, a plain black backdrop is shown.
        if (url.isBlank()) {
            imgLoadingBackdrop.setImageDrawable(null)
            imgLoadingBackdrop.setBackgroundColor(Color.BLACK)
            return
        }

        Glide.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .centerCrop()
            .dontAnimate()
            .into(imgLoadingBackdrop)
    }

    /**
     * Only the spinner panel comes back, not the backdrop, so rebuffering mid-episode shows the
     * spinner over the video.
     */
    private fun mostrarCarregamento() {
        imgLoading.visibility = View.VISIBLE
        loadingContentPanel.animate().cancel()
        loadingContentPanel.alpha = 1f
        loadingContentPanel.visibility = View.VISIBLE
    }

    private fun ocultarPainelCarregamento() {
        imgLoading.visibility = View.GONE
        loadingContentPanel.animate().cancel()
        loadingContentPanel.animate()
            .alpha(0f)
            .setDuration(180L)
            .withEndAction { loadingContentPanel.visibility = View.GONE }
            .start()
    }

    /**
     * The default generation is captured at call time. The backdrop hides only when the player is
     * READY and is playing, is past 120 ms, or has already shown a frame. If reading the player
     * throws, the frame flag decides, and negative delays are clamped to 0.
     */
    private fun agendarOcultacaoSeguraDoBackdrop(delayMs: Long, expectedGeneration: Long = loadingOverlayGeneration) {
        uiHandler.postDelayed({
            if (expectedGeneration != loadingOverlayGeneration || isFinishing || isDestroyed) return@postDelayed
            val p = player ?: return@postDelayed
            val canHide = try {
                p.playbackState == Player.STATE_READY && (p.isPlaying || p.currentPosition > 120L || initialFrameRendered)
            } catch (_: Throwable) { initialFrameRendered }
            if (canHide) ocultarBackdropDepoisDoPrimeiroFrame(expectedGeneration)
        }, delayMs.coerceAtLeast(0L))
    }

    /**
     * A null generation skips the staleness check. The early return stops a repeated fade once the
     * backdrop and panel are already gone.
     */
    private fun ocultarBackdropDepoisDoPrimeiroFrame(expectedGeneration: Long? = null) {
        if (expectedGeneration != null && expectedGeneration != loadingOverlayGeneration) return
        if (initialFrameRendered && imgLoadingBackdrop.visibility != View.VISIBLE && loadingContentPanel.visibility != View.VISIBLE) return

        initialFrameRendered = true
        try { imgLoading.visibility = View.GONE } catch (_: Throwable) {}

        // All three layers fade over 220 ms and then become GONE. If animating throws, the view is
        // set to GONE at once.
        listOf(imgLoadingBackdrop, loadingBackdropScrim, loadingContentPanel).forEach { view ->
            try {
                view.animate().cancel()
                view.animate()
                    .alpha(0f)
                    .setDuration(220L)
                    .withEndAction { view.visibility = View.GONE }
                    .start()
            } catch (_: Throwable) {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Reads the current parameters and changes only the text-type flag, so other track choices
     * stay as they are.
     */
    private fun aplicarLegendasDesativadas() {
        try {
            val p = player ?: return
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .build()
        } catch (_: Exception) {}
    }

    /**
     * Flips the flag and reapplies it. The button stays hidden either way.
     */
    private fun toggleSubtitles() {
        subtitlesEnabled = !subtitlesEnabled
        aplicarLegendasDesativadas()
        btnSubtitle.visibility = View.GONE
        bloquearOcultarBarra(1200L)
    }

    private fun atualizarIconeLegenda() {
        btnSubtitle.setImageResource(
            if (subtitlesEnabled) android.R.drawable.presence_online
            else android.R.drawable.presence_invisible
        )
    }

    /**
     * Strips season/episode markers and separators. For example, "Show - S01E02 - Pilot" becomes
     * "Show -  - Pilot", then the dashes turn into spaces and the runs of spaces collapse, giving
     * "Show Pilot".
     */
    private fun makeCleanEpisodeTitle(raw: String): String {
        var s = raw

        s = s.replace(Regex("(?i)\\bS\\d{1,2}E\\d{1,2}\\b"), "")
        s = s.replace(Regex("(?i)\\bS\\d{1,2}\\s*E\\d{1,2}\\b"), "")

        s = s.replace(Regex("(?i)\\bTEMPORADA\\s*\\d+\\s*EPIS[ÓO]DIO\\s*\\d+\\b"), "")

        s = s.replace(Regex("(?i)\\bSEASON\\s*\\d+\\s*EPISODE\\s*\\d+\\b"), "")

        s = s.replace(Regex("[-–—|:]"), " ")

        s = s.replace(Regex("\\s+"), " ")

        return s.trim()
    }

    /**
     * Unknown numbers show as "?". A non-blank episodeTitle from the intent always wins over
     * titles[index]. For example, season 1, episode 3 and "Pilot" give "Temporada: 1 • Episódio: 3
     * • Pilot".
     */
    private fun renderTituloBarra() {
        val seasonN = if (seasonNum > 0) seasonNum.toString() else "?"
        val epN = if (episodeNum > 0) episodeNum.toString() else "?"

        val epTitleRaw = episodeTitle.ifBlank { titles.getOrNull(index) ?: "" }
        val cleanEp = makeCleanEpisodeTitle(epTitleRaw)

        txtTitle.text = serieName

        try {
            val top = findViewById<TextView?>(R.id.mobile_txtEpisodioTop)
            top?.text = if (episodeTitle.isBlank()) "EPISÓDIO" else episodeTitle

        } catch (_: Throwable) {}

        txtEpisodioBarra.text = if (cleanEp.isNotEmpty()) {
            "Temporada: $seasonN • Episódio: $epN • $cleanEp"
        } else {
            "Temporada: $seasonN • Episódio: $epN"
        }
    }

    /**
     * Plain substring checks where the first match wins, so order matters: ".m3u8" is tested
     * before ".ts", and ".mp4" before the others. Returning null leaves ExoPlayer to infer the
     * format itself.
     */
    private fun detectMime(url: String): String? {
        val u = url.lowercase()
        return when {
            u.contains(".m3u8") -> "application/x-mpegURL"

            u.contains(".mpd") -> "application/dash+xml"

            u.contains(".ism") || u.contains(".isml") -> "application/vnd.ms-sstr+xml"

            u.contains(".mp4") || u.contains(".m4v") -> "video/mp4"
            u.contains(".mkv") -> "video/x-matroska"
            u.contains(".webm") -> "video/webm"

            u.contains(".ts") -> "video/mp2t"

            u.contains(".avi") -> "video/avi"
            u.contains(".mov") -> "video/quicktime"
            u.contains(".flv") -> "video/x-flv"

            u.contains(".3gp") -> "video/3gpp"
            u.contains(".3g2") -> "video/3gpp2"

            u.contains(".wmv") -> "video/x-ms-wmv"

            else -> null
        }
    }

    /**
     * Resets the overlay, resolves the URL, and sets currentPlayingUrl before anything that reads
     * it (title bar, favourite icon, saved-progress keys). It then loads the item.
     */
    private fun startEpisode() {
        if (::imgLoadingBackdrop.isInitialized) {
            configurarBackdropInicial()
        }
        if (::imgLoading.isInitialized) {
            imgLoading.visibility = View.VISIBLE
        }

        try {
            findViewById<TextView?>(R.id.mobile_txtLoadingTitle)?.text =
                titles.getOrNull(index).orEmpty().ifBlank { serieName }
        } catch (_: Throwable) {}

        val raw = playlist[index]
        // montarUrlFinal makes a blocking HTTP request on the calling thread, here the main
        // thread, before the item is loaded.
        val url = montarUrlFinal(raw)

        currentPlayingUrl = url

        renderTituloBarra()

        // Saved progress is keyed by the resolved URL, not by the raw playlist entry. A finished
        // episode restarts from 0.
        val last = prefs.getLong("series_pos_$url", 0L)
        val done = prefs.getBoolean("series_done_$url", false)

        val headers = mapOf(
            "User-Agent" to "Mozilla/5.0",
            "Accept" to "*/*"
        )

        val mb = MediaItem.Builder()
            .setUri(Uri.parse(url))

        val urlLow = url.lowercase()
        // ".mp4" is matched directly; every other URL goes through detectMime.
        when {
            urlLow.contains(".mp4") -> mb.setMimeType("video/mp4")
            else -> {
                val mime = detectMime(url)
                if (!mime.isNullOrEmpty()) mb.setMimeType(mime)
            }
        }

        val item = mb.build()

        // resetPosition=true clears the previous episode's position. The seek that follows runs
        // before prepare, so playback starts at the saved point.
        player?.setMediaItem(item, true)
        if (!done && last > 0) {
            player?.seekTo(last)
        }
        player?.prepare()
        player?.playWhenReady = true

        salvarUltimoGlobal(url)

        atualizarIconeFavorito()
        mostrarBarraEAutoOcultar(focarBotoes = true)

        // The same first-frame fallback as in iniciarPlayer, tied to this episode's generation.
        val generateSnapshot = loadingOverlayGeneration
        playerView.postDelayed({
            if (generateSnapshot == loadingOverlayGeneration && !initialFrameRendered) {
                val p = player ?: return@postDelayed
                if (p.playbackState == Player.STATE_READY) {
                    agendarOcultacaoSeguraDoBackdrop(0L, generateSnapshot)
                }
            }
        }, 1200L)
    }

    /**
     * On the first episode this only restarts it. Otherwise the current episode's saved position
     * is zeroed, so coming back to it starts from the beginning.
     */
    private fun voltarEpisodio() {
        if (playlist.isEmpty()) return

        if (index - 1 < 0) {
            try {
                player?.seekTo(0)
                salvarProgressoForcado()
            } catch (_: Exception) {}
            return
        }

        prefs.edit().putLong("series_pos_$currentPlayingUrl", 0L).apply()

        index--
        if (episodeNum > 0) episodeNum--

        lastSavedPos = -1L
        lastSavedAt = 0L

        startEpisode()
    }

    /**
     * At the last episode this does nothing. Moving forward marks the current episode as watched,
     * even when it was skipped early.
     */
    private fun avancarEpisodio() {
        if (playlist.isEmpty()) return
        if (index + 1 >= playlist.size) return

        salvarEpisodioAtualComoAssistido(currentPlayingUrl)

        index++
        if (episodeNum > 0) episodeNum++

        lastSavedPos = -1L
        lastSavedAt = 0L

        startEpisode()
    }

    /**
     * Clamped at 0, so rewinding in the first 15 s goes to the start.
     */
    private fun voltar15s() {
        try {
            val p = player ?: return
            val pos = max(0L, p.currentPosition - 15_000L)
            p.seekTo(pos)
            salvarProgressoForcado()
            bloquearOcultarBarra(1200L)
        } catch (_: Exception) {}
    }

    /**
     * Capped 800 ms before the end. For example, with a duration of 600,000 ms and a position of
     * 590,000 ms, the target 605,000 becomes 599,200. With an unknown (negative) duration there is
     * no cap.
     */
    private fun adiantar15s() {
        try {
            val p = player ?: return
            val dur = p.duration
            val pos = p.currentPosition + 15_000L
            val target = if (dur > 0) min(pos, dur - 800L) else pos
            p.seekTo(max(0L, target))
            salvarProgressoForcado()
            bloquearOcultarBarra(1200L)
        } catch (_: Exception) {}
    }

    /**
     * Progress is force-saved only when pausing. The icon is set here, and STATE_READY also sets
     * the pause icon.
     */
    private fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) {
            p.pause()
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play)
            salvarProgressoForcado()
        } else {
            p.play()
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause)
        }
    }

    /**
     * The favourite key is the current episode's resolved URL, so favourites are stored per
     * episode URL. TV mode writes to the other repository.
     */
    private fun toggleFavorite() {
        val seriesUrl = currentPlayingUrl
        val key = seriesUrl

        val seriesTitle = serieName.ifBlank { titles.getOrNull(index) ?: seriesUrl }
        // Aberto pela TV: o favorito vai para o banco da TV, que as listas da TV leem.
        val favNow = if (DeviceExperienceManager.isTvMode(this)) {
            com.vellenix.plus.IPTVRepo(applicationContext).toggleFavorite("series", seriesTitle, serieCover, key, "Séries")
        } else iptvRepo.toggleFavorite(
            type = "series",
            name = seriesTitle,
            logo = serieCover,
            url = key,
            category = "Séries"
        )

        btnFavorite.setImageResource(
            if (favNow) android.R.drawable.btn_star_big_on
            else android.R.drawable.btn_star_big_off
        )
    }

    /**
     * Reads from the same repository and with the same key as toggleFavorite, so the icon matches
     * what a toggle would change.
     */
    private fun atualizarIconeFavorito() {
        val seriesUrl = currentPlayingUrl
        val key = seriesUrl

        val fav = if (DeviceExperienceManager.isTvMode(this)) com.vellenix.plus.IPTVRepo(applicationContext).isFavorite("series", key)
            else iptvRepo.isFavorite("series", key)
        btnFavorite.setImageResource(
            if (fav) android.R.drawable.btn_star_big_on
            else android.R.drawable.btn_star_big_off
        )
    }

    /**
     * Runs every 900 ms from start until onDestroy removes the callbacks. For example, a position
     * of 300,000 ms in a duration of 1,200,000 ms shows 25%. When the duration is not positive,
     * the total shows "--:--" and nothing is saved.
     */
    private fun startProgressUpdater() {
        progressHandler.post(object : Runnable {
            override fun run() {
                val p = player
                if (p != null) {
                    val dur = p.duration
                    val pos = p.currentPosition

                    if (dur > 0) {
                        val percent = (pos * 100L / dur).toInt().coerceIn(0, 100)
                        seekBar.progress = percent
                        txtCurrentTime.text = formatTime(pos)
                        txtTotalTime.text = formatTime(dur)

                        salvarProgressoLeve(pos, dur)
                    } else {
                        txtCurrentTime.text = formatTime(pos)
                        txtTotalTime.text = "--:--"
                    }
                }
                progressHandler.postDelayed(this, 900L)
            }
        })
    }

    // Throttled save: writes only when the position moved enough or enough time has passed
    private fun salvarProgressoLeve(pos: Long, dur: Long) {
        // Finished URLs are skipped. Reaching 97% marks the episode watched instead of saving a
        // position.
        val url = currentPlayingUrl
        val now = SystemClock.elapsedRealtime()

        if (prefs.getBoolean("series_done_$url", false)) return

        if (dur > 0) prefs.edit().putLong("series_dur_$url", dur).apply()

        if (dur > 0L) {
            val percent = pos * 100L / dur
            if (percent >= 97) {
                salvarEpisodioAtualComoAssistido(url)
                return
            }
        }

        // With 900 ms ticks during playback, the first tick moves 900 ms (below 1,200) and is
        // skipped, and the second moves 1,800 ms and saves. When paused, only the 2 s rule
        // triggers, so a save happens on every third tick.
        val posChangedEnough = if (lastSavedPos < 0) true else abs(pos - lastSavedPos) >= 1_200L
        val timeChangedEnough = now - lastSavedAt >= 2_000L
        if (!posChangedEnough && !timeChangedEnough) return

        lastSavedPos = pos
        lastSavedAt = now

        prefs.edit()
            .putLong("series_pos_$url", pos)
            .putBoolean("series_done_$url", false)
            .apply()

        salvarUltimoGlobal(url)

        try {
            ContinueWatchingSyncManager.push(
                this,
                "series",
                serieName,
                serieCover,
                url,
                "",
                if (dur > 0 && pos >= (dur * 97L / 100L)) 0L else pos,
                dur
            )
        } catch (_: Exception) {}
    }

    /**
     * Saves without throttling. At or past 97% (970,000 ms for a duration of 1,000,000 ms) the
     * position is reset to 0, the episode is marked watched, and 0 is pushed as the remote
     * position.
     */
    private fun salvarProgressoForcado() {
        val url = currentPlayingUrl
        val p = player ?: return
        val pos = p.currentPosition
        val dur = p.duration

        val done = dur > 0L && pos >= (dur * 97L / 100L)
        val remoteRemove = if (done) 0L else pos

        if (done) {
            prefs.edit()
                .putBoolean("series_done_$url", true)
                .putLong("series_pos_$url", 0L)
                .putLong("series_dur_$url", dur)
                .apply()
            marcarEpisodioAtualAssistido()
        } else {
            prefs.edit()
                .putLong("series_pos_$url", pos)
                .putLong("series_dur_$url", dur)
                .putBoolean("series_done_$url", false)
                .apply()
        }

        // Each forced save also refreshes the per-series "last episode" keys.
        salvarUltimoGlobal(url)

        try {
            ContinueWatchingSyncManager.push(
                this,
                "series",
                serieName,
                serieCover,
                url,
                "",
                remoteRemove,
                duration = dur.coerceAtLeast(0L),
                episodeTitle = currentEpisodeTitle()
            )
        } catch (_: Exception) {}
    }


    /**
     * Uses the intent's title first, then titles[index], and otherwise an empty string.
     */
    private fun currentEpisodeTitle(): String {
        return try {
            episodeTitle.takeIf { it.isNotBlank() }
                ?: titles.getOrNull(index)?.takeIf { it.isNotBlank() }.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Sends once immediately, then every 10 s until onDestroy clears the handler.
     */
    private fun startHeartbeat() {
        heartbeatHandler.post(object : Runnable {
            override fun run() {
                sendHeartbeat()
                heartbeatHandler.postDelayed(this, 10000)
            }
        })
    }

    /**
     * Sends nothing without a stored profile MAC. The form, with the raw playlist entry and the
     * player state, is built on the main thread and posted from a background thread. The response
     * is closed and failures are ignored.
     */
    private fun sendHeartbeat() {
        val context = this
        val profile = UserDB(context).get() ?: return
        val mac = profile["mac"] ?: return
        val url = playlist.getOrNull(index) ?: return

        val form = FormBody.Builder()
            .add("mac", mac)

            .add("content_type", "series")
            .add("content_title", serieName)
            .add("content_logo", serieCover)

            .add("content_url", url)

            .add("position_ms", (player?.currentPosition ?: 0L).toString())
            .add("duration_ms", (player?.duration ?: 0L).toString())
            .add("is_playing", if (player?.isPlaying == true) "1" else "0")


            .add("app_screen", "SeriesPlayerActivity")
            .add("app_version", "1.0")

            .add("device_type", DeviceFormFactor.type(context))
            .build()

        thread {
            try {
                val request = Request.Builder()
                    .url(BaseUrl.heartbeat())
                    .post(form)
                    .build()

                client.newCall(request).execute().close()
            } catch (_: Exception) {}
        }
    }

    /**
     * Minutes are not wrapped into hours. For example, 3,725,000 ms becomes 3,725 s and shows as
     * "62:05".
     */
    private fun formatTime(ms: Long): String {
        val totalSec = ms / 1000
        val m = totalSec / 60
        val s = totalSec % 60
        return String.format("%02d:%02d", m, s)
    }

    /**
     * Loads a given cover directly. Otherwise the TMDB search runs off the main thread, and the
     * result is applied on the main thread unless the activity is finishing or destroyed.
     */
    private fun atualizarCoverAutomatico() {
        if (serieCover.length > 0) {
            Glide.with(this).load(serieCover).apply(coverOptions).into(imgCoverBarra)
            return
        }

        val tituloOriginal = serieName
        thread {
            val capaTMDB = buscarCapaNoTMDB(tituloOriginal)

            uiHandler.post {
                if (isFinishing || isDestroyed) return@post
                serieCover = capaTMDB ?: ""

                if (serieCover.length > 0) {
                    Glide.with(this)
                        .load(serieCover)
                        .apply(coverOptions)
                        .into(imgCoverBarra)
                } else {
                    imgCoverBarra.setImageResource(android.R.drawable.ic_menu_report_image)
                }
            }
        }
    }

    /**
     * Takes the first search result and prefers its poster over its backdrop. The image path is
     * prefixed with the w500 base. Any failure, empty body or missing path returns null.
     */
    private fun buscarCapaNoTMDB(nome: String): String? {
        return try {
            val encoded = URLEncoder.encode(nome.trim(), "UTF-8")

            val url = "https://api.themoviedb.org/3/search/tv?api_key=$TMDB_KEY&query=$encoded&language=pt-BR"

            val request = Request.Builder().url(url).get().build()
            val resp = client.newCall(request).execute()

            val body = resp.body?.string().orEmpty()
            resp.close()

            if (body.isBlank()) return null

            val root = JSONObject(body)
            val arr = root.optJSONArray("results") ?: return null
            if (arr.length() <= 0) return null

            val first = arr.optJSONObject(0) ?: return null

            val poster = first.optString("poster_path", "")
            val backdrop = first.optString("backdrop_path", "")
            val path = when {
                poster.isNotEmpty() -> poster
                backdrop.isNotEmpty() -> backdrop
                else -> ""
            }
            if (path.isEmpty()) null else "$TMDB_IMG$path"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * With the bar hidden, the first back press only reveals it. A second press while it is shown
     * closes the activity.
     */
    override fun onBackPressed() {
        if (isButtonBarVisible) {
            super.onBackPressed()
        } else {
            mostrarBarraEAutoOcultar(focarBotoes = true)
        }
    }

    /**
     * Saves before pausing so the position survives the activity being killed in the background.
     */
    override fun onPause() {
        salvarProgressoForcado()
        super.onPause()
    }

    /**
     * Posts the profile MAC to the panel. When the reply has ok=true and a non-blank dns, the
     * result is that dns with its trailing slashes removed, followed by the original URL's encoded
     * path. The original query and fragment are dropped, and the original URL is returned on any
     * failure.
     */
    private fun montarUrlFinal(original: String): String {
        return try {
            val profile = UserDB(this).get() ?: return original
            val mac = profile["mac"] ?: return original

            val body = FormBody.Builder().add("mac", mac)
                .add("device_type", DeviceFormFactor.type(this)).build()

            val request = Request.Builder()
                .url(BaseUrl.getDns())
                .post(body)
                .build()

            val resp = panelHttp.newCall(request).execute()
            val json = resp.body?.string() ?: return original
            resp.close()

            val root = JSONObject(json)
            if (!root.optBoolean("ok", false)) return original

            val dns = root.optString("dns", "").trim().trimEnd('/')
            if (dns.isBlank()) return original

            val uri = Uri.parse(original)
            val path = uri.encodedPath ?: return original

            dns + path
        } catch (_: Exception) {
            original
        }
    }

    // Watchdog: restarts playback when the position stops advancing while playing
    private fun iniciarAntiTravamentoLoop() {
        // Each call bumps the token, so an older loop stops at its next run.
        lastPlaybackOkAt = SystemClock.elapsedRealtime()
        lastPosCheckAt = SystemClock.elapsedRealtime()
        lastPosMs = 0L

        antiFreezeToken++
        val token = antiFreezeToken

        antiFreezeHandler.post(object : Runnable {
            override fun run() {
                if (token != antiFreezeToken) return
                if (isFinishing || isDestroyed) return

                val p = player ?: return

                val now = SystemClock.elapsedRealtime()

                val state = p.playbackState
                val isBad =
                    state == Player.STATE_IDLE ||
                            p.playerError != null

                // Checks run every 5 s. While playing, a position move of more than 250 ms counts
                // as progress. If the position stays put for more than 12 s (the third check), the
                // loop toggles playWhenReady off and on and restarts the 12 s count.
                if (!isBad && (state == Player.STATE_READY || state == Player.STATE_BUFFERING)) {
                    val posNow = p.currentPosition

                    if (p.isPlaying) {
                        val delta = abs(posNow - lastPosMs)

                        if (delta > 250) {
                            lastPlaybackOkAt = now
                            lastPosMs = posNow
                            lastPosCheckAt = now
                        } else {
                            val frozenLongEnough = (now - lastPosCheckAt) > 12_000
                            if (frozenLongEnough) {
                                p.playWhenReady = false
                                p.playWhenReady = true
                                lastPosCheckAt = now
                            }
                        }
                    } else {
                        // While paused or not playing, the baseline is refreshed so a pause is
                        // never treated as a stall.
                        lastPlaybackOkAt = now
                        lastPosCheckAt = now
                        lastPosMs = posNow
                    }
                } else {
                    val tooLong = (now - lastPlaybackOkAt) > 30_000

                    if (tooLong) {
                        try {
                            lastPlaybackOkAt = SystemClock.elapsedRealtime()

                        } catch (_: Exception) {}
                    }
                }

                antiFreezeHandler.postDelayed(this, 5_000)
            }
        })
    }

    /**
     * Reapplied whenever window focus returns, because dialogs and system UI can bring the bars
     * back.
     */
    private fun aplicarFullScreen() {
        FullscreenHelper.applyImmersive(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) aplicarFullScreen()
    }

    /**
     * The loops are stopped first. The final save runs while the player still exists, since it
     * reads the position. The token bump stops the watchdog, and player is set to null after
     * release so any later code sees no player.
     */
    override fun onDestroy() {
        progressHandler.removeCallbacksAndMessages(null)
        heartbeatHandler.removeCallbacksAndMessages(null)
        hideBarRunnable?.let { uiHandler.removeCallbacks(it) }

        salvarProgressoForcado()

        antiFreezeToken++
        antiFreezeHandler.removeCallbacksAndMessages(null)

        try { player?.release() } catch (_: Exception) {}
        player = null

        super.onDestroy()
    }

    companion object {
        /**
         * Base URL for w500-sized TMDB images; the poster or backdrop path is appended to it.
         */
        private const val TMDB_IMG = "https://image.tmdb.org/t/p/w500"
    }

}
