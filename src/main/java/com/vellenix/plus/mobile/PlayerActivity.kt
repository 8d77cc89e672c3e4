/*
 * Plays one movie stream full screen with ExoPlayer. It shows a backdrop and loading panel until
 * the first video frame renders, and an auto-hiding control bar driven by touch or D-pad keys.
 * onCreate reads the intent and wires views and listeners; iniciarPlayer then builds the player
 * and resumes from the position saved under movie_pos_ plus the URL. It also starts two
 * main-thread loops: a 900 ms progress updater that refreshes the seek bar and stores the
 * position, and a 10 s heartbeat that posts playback state to a server from a background thread.
 * Hiding the bar depends on a shared deadline, bloqueioOcultarBarraAteMs, which user actions push
 * later, and on a seek-drag flag. onStop saves progress; onDestroy also cancels the loops and
 * releases the player.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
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

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import okhttp3.FormBody
import okhttp3.Request

/**
 * Every view field is lateinit and assigned by the findViewById calls in onCreate, so none may be
 * read before those calls have run.
 */
class PlayerActivity : Activity() {

    private lateinit var playerView: PlayerView
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var btnForward: ImageButton
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnSubtitle: ImageButton
    private lateinit var btnTopBack: ImageButton
    private lateinit var seekBar: SeekBar
    private lateinit var txtCurrentTime: TextView
    private lateinit var txtTotalTime: TextView
    private lateinit var txtTitle: TextView
    private lateinit var imgCover: ImageView
    private lateinit var barraPlayer: LinearLayout
    private lateinit var imgLoading: ImageView
    private lateinit var imgLoadingBackdrop: ImageView
    private lateinit var loadingBackdropScrim: android.view.View
    private lateinit var loadingContentPanel: android.view.View

    /**
     * Null until iniciarPlayer builds it and again after onDestroy releases it.
     */
    private var player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private lateinit var prefs: SharedPreferences
    private lateinit var iptvRepo: IPTVRepo

    /**
     * Also forms the prefs keys for saved position and duration, so the same URL resumes where it
     * stopped.
     */
    private var streamUrl = ""
    private var contentTitle = ""
    private var contentLogo = ""
    private var backdropUrl = ""
    /**
     * Starts false, so text tracks stay disabled each time aplicarLegendas runs.
     */
    private var subtitlesEnabled = false
    private var isFullScreen = false

    /**
     * Separate handlers let onDestroy clear the progress and heartbeat loops with
     * removeCallbacksAndMessages(null) without touching uiHandler.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * The pending hide task; agendarOcultarBarra replaces it and cancels the old one, so only one
     * countdown runs.
     */
    private var hideBarRunnable: Runnable? = null
    /**
     * True while the user drags the seek bar; podeOcultarBarra refuses to hide during the drag.
     */
    private var seekIsBeingChanged = false
    /**
     * Set once a first frame shows; keeps the backdrop fade to a single run and lets STATE_READY
     * hide the loading panel only after that.
     */
    private var initialFrameRendered = false
    /**
     * elapsedRealtime deadline before which the bar must not hide; bloquearOcultarBarra only ever
     * moves it later.
     */
    private var bloqueioOcultarBarraAteMs = 0L

    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Short connect and read timeouts bound how long each heartbeat request holds its background
     * thread.
     */
    private val client = AppHttp.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    private val coverOptions: RequestOptions = RequestOptions()
        .transform(RoundedCorners(28))
        .dontAnimate()
        .disallowHardwareConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the router handles the intent it returns true, and this activity then does no setup
        // at all; the mode string depends on the TV check.
        if (OptionalPlayerManager.routeIfSelected(this, intent, "movie", if (DeviceExperienceManager.isTvMode(this)) OptionalPlayerManager.MODE_TV else "mobile")) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.mobile_activity_player)

        // Display settings come from the player prefs file, kept apart from PlayerPrefs below,
        // where positions are stored.
        val prefsPlayer = mobileSharedPreferences("player", MODE_PRIVATE)
        val fullscreenEnabled = prefsPlayer.getBoolean("fullscreen", true)
        if (fullscreenEnabled) {
            aplicarFullScreen()
        }

        prefs = mobileSharedPreferences("PlayerPrefs", MODE_PRIVATE)
        iptvRepo = IPTVRepo(applicationContext)

        // Missing extras fall back to defaults, and the backdrop falls back to the logo; an empty
        // URL finishes the activity at once.
        streamUrl = intent.getStringExtra("url") ?: ""
        contentTitle = intent.getStringExtra("title") ?: "Sem título"
        contentLogo = intent.getStringExtra("logo") ?: ""
        backdropUrl = intent.getStringExtra("backdrop") ?: contentLogo
        isFullScreen = intent.getBooleanExtra("isFullScreen", false)

        if (streamUrl.isEmpty()) {
            finish()
            return
        }

        playerView = findViewById(R.id.mobile_playerView)
        imgLoading = findViewById(R.id.mobile_imgLoading)
        imgLoadingBackdrop = findViewById(R.id.mobile_imgLoadingBackdrop)
        loadingBackdropScrim = findViewById(R.id.mobile_loadingBackdropScrim)
        loadingContentPanel = findViewById(R.id.mobile_loadingContentPanel)
        findViewById<TextView>(R.id.mobile_txtLoadingTitle).text = contentTitle

        // The loader animates as a GIF through Glide; if that throws, the same drawable is set as
        // a static image.
        try {
            Glide.with(this)
                .asGif()
                .load(R.drawable.loader)
                .into(imgLoading)
        } catch (_: Exception) {
            imgLoading.setImageResource(R.drawable.loader)
        }

        // Must come after the loading views are looked up above, since it changes all of them.
        configurarBackdropInicial()

        // Tapping the video toggles the bar: it hides the bar if shown, otherwise shows it with
        // focus and a 5 s hide countdown.
        playerView.setOnClickListener {
            if (barraPlayer.visibility == View.VISIBLE) {
                atualizarVisibilidadeControles(visivel = false)
            } else {
                mostrarBarraEAutoOcultar(focarBotoes = true)
            }
        }

        btnPlayPause = findViewById(R.id.mobile_btnPlayPause)
        btnBack = findViewById(R.id.mobile_btnBack)
        btnForward = findViewById(R.id.mobile_btnForward)
        btnFavorite = findViewById(R.id.mobile_btnFavorite)
        btnSubtitle = findViewById(R.id.mobile_btnSubtitle)
        btnTopBack = findViewById(R.id.mobile_btnTopBack)
        txtTitle = findViewById(R.id.mobile_txtTitle)
        imgCover = findViewById(R.id.mobile_imgCover)
        barraPlayer = findViewById(R.id.mobile_barraPlayer)
        seekBar = findViewById(R.id.mobile_seekBar)
        txtCurrentTime = findViewById(R.id.mobile_txtCurrentTime)
        txtTotalTime = findViewById(R.id.mobile_txtTotalTime)

        AppAccentManager.stylePlayerOverlay(barraPlayer, this, 18, 2)
        AppAccentManager.styleTopIconButton(btnTopBack, this, 999)

        btnTopBack.setOnClickListener { finish() }

        txtTitle.text = contentTitle

        // Tenta sincronizar um título espelhado (opcional)
        try {
            findViewById<TextView>(R.id.mobile_txtTitleMirror)?.text = contentTitle
        } catch (_: Throwable) { }

        if (contentLogo.isNotEmpty()) Glide.with(this).load(contentLogo).apply(coverOptions).into(imgCover)

        // The buttons take focus for D-pad navigation but not from touch, so tapping one does not
        // move focus to it.
        listOf(btnPlayPause, btnBack, btnForward, btnFavorite).forEach { AppAccentManager.applyConfigButtonStyle(it, this) }
        btnSubtitle.setVisibility(View.GONE)
        imgCover.setVisibility(View.GONE)
        listOf(btnPlayPause, btnBack, btnForward, btnFavorite, btnSubtitle).forEach {
            it.isFocusable = true
            it.isFocusableInTouchMode = false
        }
        // Each button action also reshows the bar and restarts the hide countdown.
        btnPlayPause.setOnClickListener { togglePlayPause(); mostrarBarraEAutoOcultar(true) }
        btnBack.setOnClickListener { seekBack(); mostrarBarraEAutoOcultar(true) }
        btnForward.setOnClickListener { seekForward(); mostrarBarraEAutoOcultar(true) }
        btnFavorite.setOnClickListener { toggleFavorite(); mostrarBarraEAutoOcultar(true) }
        btnSubtitle.setOnClickListener { }

        // The seek bar is kept out of focus so D-pad navigation cannot land on it; key seeking
        // goes through seekBack and seekForward.
        seekBar.isFocusable = false
        seekBar.isFocusableInTouchMode = false
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress is a 0 to 100 percentage: with a duration of 7,200,000 ms, progress 25
            // seeks to 1,800,000 ms. Updates from the progress loop arrive with fromUser false and
            // do not seek.
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                val p = player
                if (fromUser && p != null && p.duration > 0) {
                    val target = (p.duration * progress / 100)
                    p.seekTo(target)
                    bloquearOcultarBarra(1200)
                }
            }
            // A drag blocks hiding for up to 60 s and shows the bar without a countdown; release
            // clears the flag, leaves 1 s of grace and restarts the 5 s countdown.
            override fun onStartTrackingTouch(sb: SeekBar) {
                seekIsBeingChanged = true
                bloquearOcultarBarra(60_000)
                mostrarBarraSemAgendarOcultar(true)
            }
            override fun onStopTrackingTouch(sb: SeekBar) {
                seekIsBeingChanged = false
                bloquearOcultarBarra(1000)
                mostrarBarraEAutoOcultar(false)
            }
        })

        // The player starts while the bar is hidden; 350 ms later the bar appears with focus on
        // play/pause.
        iniciarPlayer()
        atualizarVisibilidadeControles(visivel = false)
        uiHandler.postDelayed({
            mostrarBarraEAutoOcultar(focarBotoes = true)
            btnPlayPause.requestFocus()
        }, 350)

        btnSubtitle.visibility = View.GONE
    }

    /**
     * Only these controls count as inside the bar; focus anywhere else, or no focus, returns
     * false.
     */
    private fun isFocusDentroDaBarra(): Boolean {
        val cur = currentFocus ?: return false
        return cur == btnPlayPause || cur == btnBack || cur == btnForward || cur == btnFavorite || cur == seekBar || cur == btnTopBack
    }

    /**
     * Only key-down events are intercepted. With the bar hidden, center, enter, up and down just
     * reveal it and consume the key, while left and right also seek 10 s. With the bar visible,
     * center or enter pulls focus to play/pause when focus is outside the bar. Otherwise keys pass
     * to normal dispatch, so the focused button handles them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (barraPlayer.getVisibility() != View.VISIBLE) {
                        mostrarBarraEAutoOcultar(true)
                        // Posted so the focus request runs on a later main-loop pass, after the
                        // bar was made visible in this one.
                        uiHandler.post { btnPlayPause.requestFocus() }
                        return true
                    }
                    if (!isFocusDentroDaBarra()) {
                        btnPlayPause.requestFocus()
                        bloquearOcultarBarra(1200)
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (barraPlayer.getVisibility() != View.VISIBLE) {
                        mostrarBarraEAutoOcultar(true)
                        uiHandler.post { btnPlayPause.requestFocus() }
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (barraPlayer.getVisibility() != View.VISIBLE) {
                        mostrarBarraEAutoOcultar(true)
                        seekBack()
                        uiHandler.post { btnPlayPause.requestFocus() }
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (barraPlayer.getVisibility() != View.VISIBLE) {
                        mostrarBarraEAutoOcultar(true)
                        seekForward()
                        uiHandler.post { btnPlayPause.requestFocus() }
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Extends the no-hide deadline but never shortens it: with 60 s pending from a drag, a 1200 ms
     * call leaves the deadline unchanged.
     */
    private fun bloquearOcultarBarra(ms: Long) {
        val until = SystemClock.elapsedRealtime() + ms
        if (until > bloqueioOcultarBarraAteMs) bloqueioOcultarBarraAteMs = until
    }

    /**
     * Hiding is allowed only when no drag is active and the deadline has passed.
     */
    private fun podeOcultarBarra(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (seekIsBeingChanged) return false
        return now >= bloqueioOcultarBarraAteMs
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space of both views reserved.
     */
    private fun atualizarVisibilidadeControles(visivel: Boolean) {
        barraPlayer.visibility = if (visivel) View.VISIBLE else View.INVISIBLE
        btnTopBack.visibility = if (visivel) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The posted block defers the focus request to a later main-loop pass, and its 1200 ms block
     * keeps the bar up at least that long after focus lands.
     */
    private fun mostrarBarraSemAgendarOcultar(focarBotoes: Boolean) {
        atualizarVisibilidadeControles(visivel = true)
        if (focarBotoes) {
            uiHandler.post {
                btnPlayPause.requestFocus()
                bloquearOcultarBarra(1200)
            }
        }
    }

    private fun mostrarBarraEAutoOcultar(focarBotoes: Boolean) {
        mostrarBarraSemAgendarOcultar(focarBotoes)
        agendarOcultarBarra()
    }

    /**
     * Cancels any pending hide and schedules a new one 5 s out. If it fires while hiding is
     * blocked, it reposts itself every 400 ms until allowed, then hides the bar and moves focus to
     * the video view. Example: bar shown at t=0 and center pressed with focus outside the bar at
     * 4.5 s sets the deadline to 5.7 s, so the runs at 5.0 and 5.4 s defer and the one at 5.8 s
     * hides.
     */
    private fun agendarOcultarBarra() {
        hideBarRunnable?.let { uiHandler.removeCallbacks(it) }
        hideBarRunnable = Runnable {
            if (!podeOcultarBarra()) {
                uiHandler.postDelayed(hideBarRunnable!!, 400)
                return@Runnable
            }
            atualizarVisibilidadeControles(visivel = false)
            barraPlayer.clearFocus()
            playerView.requestFocus()
        }
        uiHandler.postDelayed(hideBarRunnable!!, 5000)
    }

    private fun iniciarPlayer() {
        // Buffer targets in ms: keep between 2.5 and 8 s buffered, start once 500 ms is ready
        // (1200 after a rebuffer), and let these time targets take precedence over byte limits.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(2500, 8000, 500, 1200)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Text tracks start disabled, with Portuguese preferred once enabled. The video size cap
        // comes from quality prefs, each read from two keys, either of which turns it on; SD is
        // checked first, so it wins when both are set, and 1280x720 is the default.
        trackSelector = DefaultTrackSelector(this).apply {
            parameters = buildUponParameters()
                .setPreferredTextLanguage("pt")
                .setSelectUndeterminedTextLanguage(false)
                .setIgnoredTextSelectionFlags(0)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .apply {
                    val prefsPlayer = this@PlayerActivity.mobileSharedPreferences("player", MODE_PRIVATE)
                    if (prefsPlayer.getBoolean("q_sd", false) || prefsPlayer.getBoolean("quality_sd", false)) setMaxVideoSize(854, 480)
                    else if (prefsPlayer.getBoolean("q_fhd", false) || prefsPlayer.getBoolean("quality_fhd", false)) setMaxVideoSize(1920, 1080)
                    else setMaxVideoSize(1280, 720)
                }
                .build()
        }

        // Every HTTP request carries these headers, including an open-ended Range, and redirects
        // between http and https are followed.
        val ua = "Mozilla/5.0"
        val dsFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(ua)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(
                mapOf(
                    "User-Agent" to ua,
                    "Accept" to "*/*",
                    "Connection" to "keep-alive",
                    "Range" to "bytes=0-"
                )
            )
        // DefaultDataSource wraps the HTTP factory, so the file URIs that setMediaUrl builds also
        // load.
        val dataSourceFactory = DefaultDataSource.Factory(this, dsFactory)

        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector!!)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()

        TvMediaAudioPolicy.configure(player, true)

        playerView.player = player
        // The built-in controller is off; the custom bar is the only control UI.
        playerView.useController = false
        playerView.keepScreenOn = true
        aplicarLegendas()

        // Resume point written by the progress loop and the save calls; 0 when none is stored,
        // which starts from the beginning.
        val startPos = prefs.getLong("movie_pos_$streamUrl", 0L)
        setMediaUrl(streamUrl, startPos)
        startProgressUpdater()
        // First heartbeat goes out 2 s after start, then every 10 s.
        heartbeatHandler.postDelayed({ startHeartbeat() }, 2000)

        player?.addListener(object : Player.Listener {
            // READY hides the loading panel only once a frame has shown, so on first load the
            // backdrop waits for its fade; each READY also reapplies the subtitle setting.
            // BUFFERING brings back the spinner and panel but not the backdrop.
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        if (initialFrameRendered) {
                            ocultarPainelCarregamento()
                        }
                        aplicarLegendas()
                    }
                    Player.STATE_BUFFERING -> mostrarCarregamento()
                    Player.STATE_ENDED -> ocultarPainelCarregamento()
                }
            }

            override fun onRenderedFirstFrame() {
                ocultarBackdropDepoisDoPrimeiroFrame()
            }

            // On error the spinner stops and a toast shows; the backdrop and panel keep their
            // current state.
            override fun onPlayerError(error: PlaybackException) {
                imgLoading.visibility = View.GONE
                Toast.makeText(this@PlayerActivity, "Não foi possível reproduzir este conteúdo.", Toast.LENGTH_LONG).show()
            }
        })
        // Fallback: if the player is READY 1200 ms after setup but no first-frame callback has
        // arrived, the backdrop fades anyway.
        playerView.postDelayed({
            if (!initialFrameRendered && player?.playbackState == Player.STATE_READY) {
                ocultarBackdropDepoisDoPrimeiroFrame()
            }
        }, 1200)
    }

    /**
     * Resets to the pre-playback look: cancels any fade, restores full opacity, and loads the
     * backdrop or the logo cropped to fill; with neither, the backdrop is plain black.
     */
    private fun configurarBackdropInicial() {
        initialFrameRendered = false
        listOf(imgLoadingBackdrop, loadingBackdropScrim, loadingContentPanel).forEach {
            it.animate().cancel()
            it.alpha = 1f
            it.visibility = View.VISIBLE
        }
        imgLoading.visibility = View.VISIBLE
        val imageSource = backdropUrl.ifBlank { contentLogo }
        if (imageSource.isBlank()) {
            imgLoadingBackdrop.setImageDrawable(null)
            imgLoadingBackdrop.setBackgroundColor(android.graphics.Color.BLACK)
            return
        }
        Glide.with(this)
            .load(imageSource)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .centerCrop()
            .dontAnimate()
            .into(imgLoadingBackdrop)
    }

    private fun mostrarCarregamento() {
        imgLoading.visibility = View.VISIBLE
        loadingContentPanel.animate().cancel()
        loadingContentPanel.alpha = 1f
        loadingContentPanel.visibility = View.VISIBLE
    }

    /**
     * Fades only the panel over 180 ms and sets it GONE at the end; the backdrop is left to
     * ocultarBackdropDepoisDoPrimeiroFrame.
     */
    private fun ocultarPainelCarregamento() {
        imgLoading.visibility = View.GONE
        loadingContentPanel.animate().cancel()
        loadingContentPanel.animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction { loadingContentPanel.visibility = View.GONE }
            .start()
    }

    /**
     * Runs once until configurarBackdropInicial clears the flag: fades backdrop, scrim and panel
     * to transparent over 320 ms, then takes them out of the layout.
     */
    private fun ocultarBackdropDepoisDoPrimeiroFrame() {
        if (initialFrameRendered) return
        initialFrameRendered = true
        imgLoading.visibility = View.GONE
        listOf(imgLoadingBackdrop, loadingBackdropScrim, loadingContentPanel).forEach { view ->
            view.animate().cancel()
            view.animate()
                .alpha(0f)
                .setDuration(320)
                .withEndAction { view.visibility = View.GONE }
                .start()
        }
    }

    /**
     * URLs starting with http in any case, https included, are parsed as network URIs; anything
     * else is taken as a local file path. Stop and clear come first so the old item stops. The
     * seek is queued before prepare so loading starts at the resume point, and a startPos of 0
     * leaves the default start.
     */
    private fun setMediaUrl(url: String, startPos: Long = 0L) {
        val p = player ?: return
        val uri: Uri = if (url.startsWith("http", true)) Uri.parse(url) else Uri.fromFile(File(url))
        p.stop()
        p.clearMediaItems()
        p.setMediaItem(MediaItem.Builder().setUri(uri).build(), true)
        if (startPos > 0) p.seekTo(startPos)
        p.prepare()
        // Whether playback starts on its own follows the autoplay pref, on by default.
        p.playWhenReady = mobileSharedPreferences("player", MODE_PRIVATE).getBoolean("autoplay", true)
    }

    /**
     * Enables text tracks exactly when subtitlesEnabled is true; any exception from the parameter
     * update is ignored.
     */
    private fun aplicarLegendas() {
        try {
            val p = player ?: return
            val params = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .build()
            p.trackSelectionParameters = params
        } catch (_: Exception) {
        }
    }

    private fun toggleSubtitles() {
        subtitlesEnabled = !subtitlesEnabled
        aplicarLegendas()
        btnSubtitle.visibility = View.GONE
        bloquearOcultarBarra(1200)
    }

    private fun atualizarIconeLegenda() {
        btnSubtitle.setImageResource(
            if (subtitlesEnabled) android.R.drawable.presence_online else android.R.drawable.presence_invisible
        )
    }

    /**
     * Pausing writes progress at once, so the pause point is stored without waiting for the next
     * progress tick.
     */
    private fun togglePlayPause() {
        player?.let { p ->
            if (p.isPlaying) {
                p.pause()
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play)
                salvarProgressoForcado()
            } else {
                p.play()
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause)
            }
        }
    }

    /**
     * Writes the same resume key the progress loop uses, then reports position and duration to
     * ContinueWatchingSyncManager. An unknown duration, which is negative, is sent as 0, and sync
     * errors are ignored.
     */
    private fun salvarProgressoForcado() {
        player?.let {
            prefs.edit().putLong("movie_pos_$streamUrl", it.currentPosition).apply()
            try {
                ContinueWatchingSyncManager.push(
                    this,
                    "movie",
                    contentTitle,
                    contentLogo,
                    streamUrl,
                    "",
                    it.currentPosition,
                    it.duration.coerceAtLeast(0L)
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Steps back 10 s, clamped at 0: from 4,000 ms it seeks to 0.
     */
    private fun seekBack() {
        try {
            val p = player ?: return
            p.seekTo((p.currentPosition - 10_000).coerceAtLeast(0))
            salvarProgressoForcado()
            bloquearOcultarBarra(1200)
        } catch (_: Exception) {
        }
    }

    /**
     * Steps forward 10 s but stops 800 ms before the end when the duration is known: at 55,000 ms
     * of 60,000 the target 65,000 becomes 59,200. With an unknown duration the raw target is used.
     */
    private fun seekForward() {
        try {
            val p = player ?: return
            val dur = p.duration
            val target = p.currentPosition + 10_000
            if (dur > 0) {
                p.seekTo(target.coerceAtMost(dur - 800))
            } else {
                p.seekTo(target)
            }
            salvarProgressoForcado()
            bloquearOcultarBarra(1200)
        } catch (_: Exception) {
        }
    }

    private fun toggleFavorite() {
        // Aberto pela TV: o favorito vai para o banco da TV, que as listas da TV leem.
        val newState = if (DeviceExperienceManager.isTvMode(this)) com.vellenix.plus.IPTVRepo(applicationContext).toggleFavorite("movie", contentTitle, contentLogo, streamUrl, "")
            else iptvRepo.toggleFavorite("movie", contentTitle, contentLogo, streamUrl, "")
        // The state returned by the toggle picks the star icon.
        btnFavorite.setImageResource(if (newState) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
    }

    /**
     * Every 900 ms: with a known duration it sets the percentage seek bar and both time labels and
     * stores position and duration in prefs; otherwise only the current time updates. Example:
     * 1,800,000 of 7,200,000 ms gives progress 25. It reschedules itself until onDestroy clears
     * the handler.
     */
    private fun startProgressUpdater() {
        progressHandler.post(object : Runnable {
            override fun run() {
                player?.let {
                    if (it.duration > 0) {
                        seekBar.progress = ((it.currentPosition * 100) / it.duration).toInt()
                        txtCurrentTime.text = formatTime(it.currentPosition)
                        txtTotalTime.text = formatTime(it.duration)
                        salvarProgressoLeve(it.currentPosition)
                        prefs.edit().putLong("movie_dur_$streamUrl", it.duration).apply()
                    } else {
                        txtCurrentTime.text = formatTime(it.currentPosition)
                    }
                }
                progressHandler.postDelayed(this, 900)
            }
        })
    }

    /**
     * Light save: prefs only, with no sync push, since it runs on every progress tick.
     */
    private fun salvarProgressoLeve(position: Long) {
        prefs.edit().putLong("movie_pos_$streamUrl", position).apply()
    }

    /**
     * Self-rescheduling loop: each tick sends one heartbeat, then waits 10 s.
     */
    private fun startHeartbeat() {
        heartbeatHandler.post(object : Runnable {
            override fun run() {
                sendHeartbeat()
                heartbeatHandler.postDelayed(this, 10_000)
            }
        })
    }

    /**
     * Without a stored user mac no heartbeat is sent. The form body is built here on the main
     * thread, where player state is read; only the network call runs on a new thread, the response
     * is closed unread and any failure is dropped.
     */
    private fun sendHeartbeat() {
        val ctx: Context = this
        val mac = UserDB(ctx).get()?.get("mac") ?: return
        val body = FormBody.Builder()
            .add("mac", mac)
            .add("content_type", "movie")
            .add("content_title", contentTitle)
            .add("content_logo", contentLogo)
            .add("content_url", streamUrl)
            .add("position_ms", (player?.currentPosition ?: 0L).toString())
            .add("duration_ms", (player?.duration ?: 0L).toString())
            .add("is_playing", if (player?.isPlaying == true) "1" else "0")
            .add("app_screen", "PlayerActivity")
            .add("app_version", "1.0")
            .add("device_type", DeviceFormFactor.type(ctx))
            .build()

        thread {
            try {
                val req = Request.Builder().url(BaseUrl.heartbeat()).post(body).build()
                client.newCall(req).execute().close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Minutes are not wrapped into hours: 3,725,000 ms gives 3725 s and prints 62:05.
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        return String.format("%02d:%02d", s / 60, s % 60)
    }

    /**
     * Back with the bar shown leaves; with the bar hidden, the first press only reveals it.
     */
    override fun onBackPressed() {
        if (barraPlayer.getVisibility() == View.VISIBLE) finish()
        else mostrarBarraEAutoOcultar(true)
    }

    /**
     * Saves before pausing so the stored position is the one at leave time.
     */
    override fun onStop() {
        salvarProgressoForcado()
        player?.pause()
        super.onStop()
    }

    private fun aplicarFullScreen() {
        FullscreenHelper.applyImmersive(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is reapplied on each focus gain while the fullscreen preference is on.
        if (hasFocus && mobileSharedPreferences("player", MODE_PRIVATE).getBoolean("fullscreen", true)) aplicarFullScreen()
    }

    /**
     * The loops stop first so no tick touches the player during release; progress is saved while
     * the player still exists, then it is released and nulled.
     */
    override fun onDestroy() {
        heartbeatHandler.removeCallbacksAndMessages(null)
        progressHandler.removeCallbacksAndMessages(null)
        hideBarRunnable?.let { uiHandler.removeCallbacks(it) }
        salvarProgressoForcado()
        player?.release()
        player = null
        super.onDestroy()
    }
}
