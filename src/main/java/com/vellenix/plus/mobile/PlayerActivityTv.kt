/*
 * Plays one live channel full screen in landscape and shows its guide info (now, next and a
 * progress bar) over the video. onCreate either adopts a player handed over by LivePlayerHandoff
 * or builds a new ExoPlayer, then starts playback through prepararStreamCompat, which first
 * resolves plain playlist URLs on a worker thread. The shared fields streamUrlAtual,
 * streamAtualId, playerReady and lifecyclePlaybackAllowed are checked by every async callback, so
 * late results for an old channel or a paused screen are dropped. A heartbeat reports the channel
 * every 10 s. Leaving hands an adopted player back to the preview and returns the current channel
 * in the result intent.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.vellenix.plus.R
import com.vellenix.plus.TvMediaAudioPolicy
import com.vellenix.plus.optionalplayer.OptionalPlayerManager
import com.vellenix.plus.player.StreamUrlCompat

import java.io.BufferedReader
import java.lang.ref.WeakReference
import java.net.URI
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Owns the player until it is released, handed back to the preview, or released from outside
 * through the companion object.
 */
class PlayerActivityTv : Activity() {

    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var imgLoading: ImageView
    private lateinit var btnVoltar: ImageView
    private lateinit var txtNome: TextView

    private lateinit var txtAgora: TextView
    private lateinit var txtProx: TextView
    private lateinit var imgLogo: ImageView

    private lateinit var epgTop: LinearLayout
    private lateinit var epgBottom: LinearLayout

    private lateinit var epgProgressContainer: View
    private lateinit var epgProgressFill: View

    private lateinit var playerTopScrim: View
    private lateinit var playerBottomScrim: View

    private lateinit var btnTamanho: ImageView

    /**
     * Persisted under "live_video_expanded"; true zooms the video to fill the view, false fits it
     * inside the view.
     */
    private var videoExpanded = false

    /**
     * Comes from the "stream_id" extra, a repository lookup or the handoff session. A value of 0
     * or less turns off the guide and the guide dialog. It also serves as the marker that stale
     * guide results are checked against.
     */
    private var streamAtualId = 0

    /**
     * Used only to download plain playlists in resolverM3uCompat; it follows redirects, including
     * those that switch between http and https.
     */
    private val httpCompat: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Built from AppHttp's builder with shorter timeouts and used only for heartbeat posts.
     */
    internal val httpPanelCompat: OkHttpClient by lazy {
        AppHttp.newBuilder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept apart from handler so that tratarErroPlayerCompat, which clears every message on
     * handler, does not stop the heartbeat chain.
     */
    private val heartbeatHandler = Handler(Looper.getMainLooper())

    private var overlayVisible = true

    /**
     * Starts as the requested URL and is replaced by the resolved stream URL once a playlist is
     * resolved. Retries, onResume, the heartbeat and the result intent all read it.
     */
    internal var streamUrlAtual = ""
    internal var nomeCanalAtual = ""
    internal var logoCanalAtual = ""

    private var xtreamDns = ""
    private var xtreamUser = ""
    private var xtreamPass = ""

    /**
     * Set to false in onPause, onStop and the release paths, and back to true in onResume.
     * Worker-thread results and retries check it before they start playback.
     */
    @Volatile private var lifecyclePlaybackAllowed = true
    /**
     * Lets onResume skip re-preparing on the first resume, which follows onCreate, where playback
     * was already started.
     */
    private var hasEnteredForeground = false
    /**
     * The URL actually given to the player; it is passed back as the active URL when the player
     * returns to the preview.
     */
    private var actualPlaybackUrlCompat = ""
    private var usingLiveHandoff = false
    /**
     * Guards returnPlayerToLivePreview so that the player is handed back at most once.
     */
    private var returnedToLivePreview = false
    /**
     * True once a player is assigned. It becomes false after release or after the handoff back, so
     * later lifecycle calls leave the player alone.
     */
    private var playerReady = false
    private var playbackListener: Player.Listener? = null
    /**
     * Counts consecutive playback errors. STATE_READY resets it to 0, and it allows at most two
     * retries.
     */
    private var playerErrorRetryCount = 0
    private var playerRetryRunnable: Runnable? = null

    /**
     * After each send it reposts itself 10 s later. The first run is delayed 1.5 s from onCreate
     * or onResume.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            enviarHeartbeatCompat()
            heartbeatHandler.postDelayed(this, 10000)
        }
    }

    private val hideRunnable = Runnable { esconderOverlay() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When another player takes the intent, onCreate returns here. No view or player is set
        // up, and playerReady stays false.
        if (OptionalPlayerManager.routeIfSelected(this, intent, "live", "mobile")) return
        // A weak reference lets the companion reach this activity without keeping it alive after
        // it is destroyed.
        activeInstance = WeakReference(this)

        BaseUrl.init(this)

        requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        if (mobileSharedPreferences("player", MODE_PRIVATE).getBoolean("fullscreen", true)) {
            FullscreenHelper.applyImmersive(this)
        }

        setContentView(R.layout.mobile_activity_player_tv)

        val urlRecebida = intent.getStringExtra("url")

        // A URL is required; without one the screen closes straight away.
        if (urlRecebida.isNullOrBlank()) {
            finish()
            return
        }

        // Primary extra names are tried first, then the "canal_" variants; a missing name or logo
        // becomes an empty string.
        var nomeRecebido = intent.getStringExtra("nome") ?: intent.getStringExtra("canal_nome") ?: ""

        var logoRecebida =
            intent.getStringExtra("logo") ?: intent.getStringExtra("canal_logo") ?: ""

        val reuseLiveHandoffRequested =
            intent.getBooleanExtra("reuse_live_player", false)

        // A non-null session means an already playing player is reused; otherwise a new player is
        // built below.
        val handoffCompat =
            if (reuseLiveHandoffRequested) {
                LivePlayerHandoff.takeForFullscreen(urlRecebida)
            } else {
                null
            }

        usingLiveHandoff = handoffCompat != null

        streamAtualId =
            intent.getIntExtra("stream_id", 0)

        carregarCredenciaisCompat()

        // Without an id extra, the channel is looked up by URL and then by name. A miss or any
        // exception leaves 0, which disables the guide.
        if (streamAtualId <= 0) {
            streamAtualId = try {
                IPTVRepo(this)
                    .getLiveChannelByUrl(urlRecebida)
                    ?.streamId
                    ?: IPTVRepo(this)
                        .getLiveChannelByName(nomeRecebido)
                        ?.streamId
                    ?: 0
            } catch (e: Exception) {
                0
            }
        }

        playerView =
            findViewById(R.id.mobile_playerView)

        imgLoading =
            findViewById(R.id.mobile_imgLoading)

        // If the animated loader cannot be loaded, the same drawable is shown as a static image.
        try {
            Glide.with(this)
                .asGif()
                .load(R.drawable.loader)
                .into(imgLoading)
        } catch (e: Exception) {
            imgLoading.setImageResource(R.drawable.loader)
        }

        btnVoltar =
            findViewById(R.id.mobile_btnVoltar)

        txtNome =
            findViewById(R.id.mobile_txtNomeCanal)

        txtAgora =
            findViewById(R.id.mobile_txtAgora)

        txtProx =
            findViewById(R.id.mobile_txtProx)

        imgLogo =
            findViewById(R.id.mobile_imgLogoCanal)

        epgTop =
            findViewById(R.id.mobile_epgTopContainer)

        epgBottom =
            findViewById(R.id.mobile_epgBottomContainer)

        epgProgressContainer =
            findViewById(R.id.mobile_epgProgressContainer)

        epgProgressFill =
            findViewById(R.id.mobile_epgProgressFill)

        playerTopScrim =
            findViewById(R.id.mobile_playerTopScrim)

        playerBottomScrim =
            findViewById(R.id.mobile_playerBottomScrim)

        btnTamanho =
            findViewById(R.id.mobile_btnTamanho)

        AppAccentManager.styleTopIconButton(btnVoltar, this, 999)

        AppAccentManager.styleTopIconButton(btnTamanho, this, 999)

        AppAccentManager.stylePlayerOverlay(epgBottom, this, 18, 2)

        txtNome.text = nomeRecebido

        if (logoRecebida.isNotEmpty()) {
            Glide.with(this)
                .load(logoRecebida)
                .override(110, 110)
                .dontAnimate()
                .into(imgLogo)
        }

        AppAccentManager.applyLoginOrSplashTheme(this, findViewById<View>(android.R.id.content), null)

        imgLoading.visibility = View.VISIBLE

        // Starts the progress bar empty until guide data arrives.
        atualizarBarraEpgCompat(0f)

        btnVoltar.setOnClickListener { finishWithResult() }

        txtAgora.setOnClickListener { abrirGuiaEpgCompat() }

        txtProx.setOnClickListener { abrirGuiaEpgCompat() }

        // Restores the saved size mode without a toast, since feedback is false here.
        videoExpanded = mobileSharedPreferences("player", MODE_PRIVATE)
            .getBoolean("live_video_expanded", false)

        aplicarTamanhoVideo(false)

        // Each tap flips the mode, saves it at once, shows a toast and restarts the 7 s overlay
        // timer.
        btnTamanho.setOnClickListener {
            videoExpanded = !videoExpanded
            mobileSharedPreferences("player", MODE_PRIVATE)
                .edit()
                .putBoolean("live_video_expanded", videoExpanded)
                .apply()
            aplicarTamanhoVideo(true)
            mostrarOverlay()
        }

        // Short live buffers: keep 3 to 7 s loaded, start after 1 s, and resume after a rebuffer
        // once 2 s are loaded. These and the HTTP settings below apply only to a newly built
        // player, not to one taken over from the handoff.
        val loadControlCompat =
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    3000,
                    7000,
                    1000,
                    2000
                )
                .build()

        val httpDataSourceFactoryCompat =
            DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android) MegaFlix ExoPlayer")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000)
                .setDefaultRequestProperties(
                    mapOf(
                        "Connection" to "keep-alive",
                        "Accept" to "application/x-mpegURL, application/vnd.apple.mpegurl, video/*, */*"
                    )
                )

        val dataSourceFactoryCompat =
            DefaultDataSource.Factory(
                this,
                httpDataSourceFactoryCompat
            )

        val mediaSourceFactoryCompat =
            DefaultMediaSourceFactory(
                dataSourceFactoryCompat
            )

        // The adopted player is already loaded. Its active URL is used, falling back to the
        // received URL when blank, and its stream id is used when positive.
        if (handoffCompat != null) {
            player = handoffCompat.player
            actualPlaybackUrlCompat = handoffCompat.activeUrl.ifBlank { urlRecebida }
            streamAtualId = handoffCompat.streamId.takeIf { it > 0 } ?: streamAtualId
            playerReady = true
        } else {
            player = ExoPlayer.Builder(this)
                .setLoadControl(loadControlCompat)
                .setMediaSourceFactory(mediaSourceFactoryCompat)
                .build()
            playerReady = true
        }

        TvMediaAudioPolicy.configure(player, true)

        playerView.player = player

        playerView.useController = false

        // Subtitle tracks are disabled, so no text renderer is selected.
        player.trackSelectionParameters =
            player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(
                    C.TRACK_TYPE_TEXT,
                    true
                )
                .build()

        // READY resets the retry counter, hides the loader and briefly shows the overlay.
        // BUFFERING shows the loader. Errors go to tratarErroPlayerCompat.
        playbackListener = object : Player.Listener {

            override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY) {
                        playerErrorRetryCount = 0
                        imgLoading.visibility = View.GONE
                        mostrarOverlay()
                    }

                    if (state == Player.STATE_BUFFERING) {
                        imgLoading.visibility =
                            View.VISIBLE
                    }
            }

            override fun onPlayerError(
                error: PlaybackException
            ) {
                    tratarErroPlayerCompat()
            }
        }

        player.addListener(playbackListener!!)

        // The handoff's source URL takes priority, so streamUrlAtual holds the channel's own URL
        // even when the player runs a resolved one.
        streamUrlAtual = handoffCompat?.sourceUrl?.takeIf { !it.isNullOrBlank() } ?: urlRecebida

        if (handoffCompat?.channelName?.isNotBlank() == true) {
            nomeRecebido = handoffCompat.channelName.orEmpty()
            txtNome.text = nomeRecebido
        }
        nomeCanalAtual = nomeRecebido

        if (handoffCompat?.channelLogo?.isNotBlank() == true) {
            logoRecebida = handoffCompat.channelLogo.orEmpty()
            Glide.with(this)
                .load(logoRecebida)
                .override(110, 110)
                .dontAnimate()
                .into(imgLogo)
        }
        logoCanalAtual = logoRecebida

        // Only a new player needs media. An adopted one just syncs the loader with its current
        // state and applies the autoplay preference.
        if (handoffCompat == null) {
            prepararStreamCompat(urlRecebida)
        } else {
            imgLoading.visibility = if (player.playbackState == Player.STATE_READY) View.GONE else View.VISIBLE
            player.playWhenReady = mobileSharedPreferences("player", MODE_PRIVATE)
                .getBoolean("autoplay", true)
        }

        heartbeatHandler.postDelayed(
            heartbeatRunnable,
            1500
        )

        // Uses streamAtualId after the handoff may have replaced it.
        carregarEPGCompat(streamAtualId)

        // Each touch-down toggles the overlay. Returning true consumes the event, so the player
        // view gets no further touch handling.
        playerView.setOnTouchListener { _, event ->

            if (event.action == MotionEvent.ACTION_DOWN) {
                if (overlayVisible) esconderOverlay() else mostrarOverlay()
            }
            true
        }
    }

    private fun isPlainM3uUrl(url: String): Boolean {
        return StreamUrlCompat.isXtreamPlaylistUrl(url)
    }

    private fun criarMediaItemCompat(url: String): MediaItem {
        // HLS and MPEG-TS URLs get an explicit MIME type, so ExoPlayer picks the matching source
        // without relying on the URL extension. Any other URL leaves the type to be inferred.
        val mime = when {
            StreamUrlCompat.isHlsStreamUrl(url) -> MimeTypes.APPLICATION_M3U8
            StreamUrlCompat.isMpegTsStreamUrl(url) -> MimeTypes.VIDEO_MP2T
            else -> null
        }
        return if (mime != null) {
            MediaItem.Builder()
                .setUri(url)
                .setMimeType(mime)
                .build()
        } else {
            MediaItem.fromUri(url)
        }
    }

    // Downloads a plain playlist and returns its first stream entry, or the original URL on failure.
    private fun resolverM3uCompat(url: String): String {
        // URLs that are not plain playlists are returned unchanged, so the caller can call this on
        // any URL.
        if (!isPlainM3uUrl(url)) return url

        return try {
            httpCompat.newCall(
                Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android TV) MegaFlix")
                    .header("Accept", "audio/x-mpegurl, application/x-mpegURL, application/vnd.apple.mpegurl, text/plain, */*")
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) return url
                val body = response.body ?: return url
                var found = ""
                var lines = 0
                // Reuses the body's reader when it is already buffered; otherwise it wraps it with
                // an 8 KB buffer.
                val readerCompat =
                    if (body.charStream() is BufferedReader) {
                        body.charStream() as BufferedReader
                    } else {
                        BufferedReader(body.charStream(), 8 * 1024)
                    }
                // At most 10000 lines are read, which bounds the time spent on a large or endless
                // body.
                while (lines < 10000) {
                    val line = readerCompat.readLine() ?: break
                    lines++
                    val clean = line
                        .removePrefix("\uFEFF")
                        .trim()

                    // Blank lines and # directives such as #EXTM3U or #EXTINF are skipped, and a
                    // leading byte-order mark is removed first.
                    if (clean.isBlank()) continue
                    if (clean.startsWith("#")) continue
                    // The first line that looks like a URL or a path is taken as the stream, and
                    // reading stops there.
                    if (
                        clean.startsWith("http://", true) ||
                        clean.startsWith("https://", true) ||
                        clean.endsWith(".m3u8", true) ||
                        clean.endsWith(".ts", true) ||
                        clean.endsWith(".mpegts", true) ||
                        clean.contains("/")
                    ) {
                        found = clean
                        break
                    }
                }

                when {
                    found.contains("://") -> found
                    found.isNotBlank() -> URI(url).resolve(found).toString()
                    else -> url
                }
            }
        } catch (e: Exception) {
            // Any network, read or URI error falls back to the original URL instead of failing.
            url
        }
    }

    private fun iniciarPlaybackDireto(url: String) {
            // Does nothing once the screen is paused, finishing, destroyed or without a player, so
            // late callers cannot restart playback.
            if (!lifecyclePlaybackAllowed || isFinishing || isDestroyed || !playerReady) return

            try {
                actualPlaybackUrlCompat = url
                // Stopping and clearing first makes the new item replace any current one instead
                // of being queued.
                player.stop()
                player.clearMediaItems()
                player.setMediaItem(criarMediaItemCompat(url))
                player.prepare()
                // Whether playback starts on its own follows the "autoplay" preference, which
                // defaults to true.
                player.playWhenReady = mobileSharedPreferences("player", MODE_PRIVATE)
                    .getBoolean("autoplay", true)
            } catch (e: Exception) {
                // On failure only the loader is hidden; no retry is scheduled from here.
                imgLoading.visibility = View.GONE
            }
    }

    private fun prepararStreamCompat(url: String) {
        // The trimmed URL is stored before any async work, so the completion check below can tell
        // whether a newer stream was requested meanwhile.
        val originalUrl = url.trim()
        streamUrlAtual = originalUrl

        imgLoading.visibility =
            View.VISIBLE

        if (isPlainM3uUrl(originalUrl)) {
            // Playlist download is network I/O, so it runs on a worker thread and only its result
            // comes back to the UI thread.
            thread {
                val resolvedUrl =
                    resolverM3uCompat(
                        originalUrl
                    )

                runOnUiThread {
                    if (!isFinishing && !isDestroyed && playerReady && lifecyclePlaybackAllowed) {
                        // Ignore the result if another stream was requested meanwhile
                        if (streamUrlAtual != originalUrl) return@runOnUiThread
                        // The resolved URL replaces the playlist URL, so retries and
                        // re-preparation in onResume play it directly without downloading the
                        // playlist again.
                        streamUrlAtual =
                            resolvedUrl

                        iniciarPlaybackDireto(
                            resolvedUrl
                        )
                    }
                }
            }
        } else {
            iniciarPlaybackDireto(
                originalUrl
            )
        }
    }

    /**
     * Reads the stored user's server and login. A missing user or a read error leaves all three
     * blank, which turns off the guide and the guide dialog.
     */
    private fun carregarCredenciaisCompat() {
        val user =
            try {
                UserDB(this).get()
            } catch (e: Exception) {
                null
            }

        xtreamDns =
            user?.get("dns")?.trim() ?: ""

        xtreamUser =
            user?.get("username")?.trim() ?: ""

        xtreamPass =
            user?.get("password")?.trim() ?: ""
    }

    private fun aplicarTamanhoVideo(feedbackCompat: Boolean) {

        // Returns early when the views are not yet bound, so a call made before setContentView
        // does nothing.
        if (!::playerView.isInitialized) return
        if (!::btnTamanho.isInitialized) return

        playerView.resizeMode =
            if (videoExpanded) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT

        btnTamanho.alpha =
            if (videoExpanded) 1.0f else 0.78f

        btnTamanho.contentDescription =
            if (videoExpanded) "Diminuir e ajustar vídeo" else "Ampliar vídeo"

        if (feedbackCompat) {
            Toast.makeText(
                this,
                if (videoExpanded) "Tela ampliada" else "Tela ajustada",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun mostrarOverlay() {

        overlayVisible = true

        epgTop.visibility = View.VISIBLE

        epgBottom.visibility = View.VISIBLE

        playerTopScrim.visibility = View.VISIBLE

        playerBottomScrim.visibility = View.VISIBLE

        // Removing and then reposting makes every call restart the full 7 s before the overlay
        // hides.
        handler.removeCallbacks(hideRunnable)

        handler.postDelayed(
            hideRunnable,
            7000
        )
    }

    private fun esconderOverlay() {

        overlayVisible = false

        epgTop.visibility = View.GONE

        epgBottom.visibility = View.GONE

        playerTopScrim.visibility = View.GONE

        playerBottomScrim.visibility = View.GONE

        // Cancels a pending hide, since the overlay is already hidden.
        handler.removeCallbacks(hideRunnable)
    }

    private fun carregarEPGCompat(streamId: Int) {

        // Without an id or credentials, placeholders are shown and no request is made.
        if (
            streamId <= 0 ||
            xtreamDns.isBlank() ||
            xtreamUser.isBlank() ||
            xtreamPass.isBlank()
        ) {

            txtAgora.text =
                "AGORA: -"

            txtProx.text =
                "PROXIMO: -"

            atualizarBarraEpgCompat(0f)

            return
        }

        // Captures the channel id for this request; the callback compares it with streamAtualId to
        // drop results for a channel that has changed since.
        val marcadorOriginal =
            streamId

        txtAgora.text =
            "AGORA: carregando..."

        txtProx.text =
            "PROXIMO: -"

        atualizarBarraEpgCompat(0f)

        // Cached guide data is shown at once, and the async fetch below then replaces it.
        EpgManager
            .getCached(streamId)
            ?.let { cached ->
                txtAgora.text =
                    "AGORA: " + (cached.currentProgram ?: "-")

                txtProx.text =
                    "PROXIMO: " + (cached.nextProgram ?: "-")

                atualizarBarraEpgCompat(EpgManager.getProgress(cached))
            }

        EpgManager
            .fetchAsync(
                streamId,
                xtreamDns,
                xtreamUser,
                xtreamPass
            ) { epg ->

                if (isFinishing || isDestroyed) return@fetchAsync
                // Discard results for a channel that is no longer shown
                if (streamAtualId != marcadorOriginal) return@fetchAsync

                // A null result shows "-" for both programs and an empty bar, since the progress
                // is taken from that null result.
                txtAgora.text =
                    "AGORA: " + (epg?.currentProgram ?: "-")

                txtProx.text =
                    "PROXIMO: " + (epg?.nextProgram ?: "-")

                atualizarBarraEpgCompat(
                    EpgManager.getProgress(epg)
                )
            }
    }

    private fun atualizarBarraEpgCompat(progress: Float) {

        // Clamps the progress to the range 0 to 1, so out-of-range values give an empty or full
        // bar.
        val safeProgress =
            progress.coerceIn(
                0f,
                1f
            )

        // Posted so the container's width has been measured by layout before it is read.
        epgProgressContainer.post {

            val parentWidth =
                epgProgressContainer.width

            val params =
                epgProgressFill.layoutParams

            // With a width of 300, progress 0.25 gives 75 px. Progress 0.001 gives 0.3, which
            // becomes 0 and is raised to 1, so a program that has started always shows a sliver. A
            // width of 0 gives an empty bar.
            params.width =
                if (parentWidth > 0) {
                    (
                            parentWidth * safeProgress
                            ).toInt()
                        .coerceAtLeast(
                            if (safeProgress > 0f) 1 else 0
                        )
                } else {
                    0
                }

            epgProgressFill.layoutParams =
                params
        }
    }

    private fun tratarErroPlayerCompat() {

            // Errors after pause, finish or release are ignored, so no retry is queued for a
            // player that is stopped or gone.
            if (isFinishing || isDestroyed || !playerReady || !lifecyclePlaybackAllowed) return

            imgLoading.visibility = View.GONE

            // Clears every pending message on handler, including the overlay hide and any earlier
            // retry; the heartbeat is unaffected because it runs on its own handler.
            handler.removeCallbacksAndMessages(null)

            handler.post {
                mostrarOverlay()
            }

            // Allows two retries. The count goes 0 to 1 and then 1 to 2, and the third error
            // without a READY in between shows the unavailable message instead.
            if (!isFinishing && !isDestroyed && playerReady && playerErrorRetryCount < 2) {
                playerErrorRetryCount++
                playerRetryRunnable?.let { handler.removeCallbacks(it) }
                playerRetryRunnable = Runnable {
                    if (!isFinishing && !isDestroyed && playerReady && lifecyclePlaybackAllowed) {
                        try {
                            imgLoading.visibility = View.VISIBLE
                            player.stop()
                            player.clearMediaItems()
                            // Retries use streamUrlAtual, which is the resolved URL when a
                            // playlist was resolved.
                            iniciarPlaybackDireto(streamUrlAtual)
                        } catch (e: Exception) {
                            imgLoading.visibility = View.GONE
                        }
                    }
                }
                handler.postDelayed(playerRetryRunnable!!, 1400)
            } else if (!isFinishing && !isDestroyed && playerReady) {
                // The failure message reuses the guide text fields, replacing the guide info until
                // the next guide load.
                txtAgora.text =
                    "AGORA: canal indisponivel no momento"

                txtProx.text =
                    "Tente outro canal ou tente novamente depois"

                atualizarBarraEpgCompat(0f)
            }
    }

    private fun abrirGuiaEpgCompat() {

        val streamId =
            streamAtualId

        // Without an id or credentials the dialog is not opened and the tap does nothing.
        if (
            streamId <= 0 ||
            xtreamDns.isBlank() ||
            xtreamUser.isBlank() ||
            xtreamPass.isBlank()
        ) {
            return
        }

        EpgGuideDialog.show(
            this,
            nomeCanalAtual,
            streamId,
            xtreamDns,
            xtreamUser,
            xtreamPass
        )
    }

    /**
     * Uses the same keys that onCreate reads, so the caller can reopen this channel. The name
     * comes from the label, which may hold the handoff's channel name.
     */
    private fun buildResultIntent(): Intent {
        return Intent().apply {
            putExtra("url", streamUrlAtual)
            putExtra("nome", txtNome.text.toString())
            putExtra("logo", logoCanalAtual)
            putExtra("stream_id", streamAtualId)
        }
    }

    private fun releaseForExternalPlayer() {
        // Playback is disallowed first, so any callback that is still pending returns early
        // instead of touching a player that is being released.
        lifecyclePlaybackAllowed = false
        heartbeatHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        playerRetryRunnable?.let { handler.removeCallbacks(it) }
        playerRetryRunnable = null
        runCatching {
            // The player is detached from the handoff and then fully released. playerReady ends
            // false even if a step throws, so onDestroy does not release it again.
            if (playerReady) {
                LivePlayerHandoff.abandonFullscreen(player)
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
                player.release()
                playerReady = false
            }
        }.onFailure {
            playerReady = false
        }
        if (!isFinishing) {
            finish()
        }
    }

    private fun returnPlayerToLivePreview() {
        // Only a player that came from the preview goes back to it, and only once.
        if (!usingLiveHandoff || returnedToLivePreview || !playerReady) return
        returnedToLivePreview = true
        lifecyclePlaybackAllowed = false

        heartbeatHandler.removeCallbacksAndMessages(null)
        playerRetryRunnable?.let { handler.removeCallbacks(it) }
        playerRetryRunnable = null

        runCatching {
            // The listener and view are detached first, so this activity's callbacks and surface
            // no longer act on a player that the preview now owns.
            playbackListener?.let(player::removeListener)
            playbackListener = null
            playerView.player = null

            // The running URL is passed as the active URL, falling back to streamUrlAtual when
            // nothing was played here.
            val activeUrl = actualPlaybackUrlCompat.ifBlank { streamUrlAtual }
            LivePlayerHandoff.returnToPreview(
                LivePlayerHandoff.Session(
                    player,
                    streamUrlAtual,
                    activeUrl,
                    nomeCanalAtual,
                    logoCanalAtual,
                    streamAtualId
                )
            )
            // Clearing playerReady keeps onPause, onStop and onDestroy from pausing, stopping or
            // releasing the player the preview now uses.
            playerReady = false
        }.onFailure {
            // On failure the flag is reset so that a later call can try again; playerReady keeps
            // its value.
            returnedToLivePreview = false
        }
    }

    private fun finishWithResult() {
        // The player is handed back before finish, so the lifecycle callbacks that follow already
        // see playerReady as false.
        returnPlayerToLivePreview()
        setResult(Activity.RESULT_OK, buildResultIntent())
        finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is reapplied on every focus gain while the fullscreen preference is on.
        if (hasFocus && mobileSharedPreferences("player", MODE_PRIVATE).getBoolean("fullscreen", true)) {
            FullscreenHelper.applyImmersive(this)
        }
    }

    override fun onBackPressed() {
        // Back goes through the same path as the back button, handing the player back and
        // returning the result.
        finishWithResult()
    }

    override fun onResume() {
        super.onResume()
        // Checks whether this is a later resume; the first resume after onCreate does not
        // re-prepare.
        val hadEnteredForeground = hasEnteredForeground
        hasEnteredForeground = true
        lifecyclePlaybackAllowed = true
        // Removing before posting keeps a single heartbeat chain running, however many times
        // onResume runs.
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        heartbeatHandler.postDelayed(heartbeatRunnable, 1500)
        runCatching {
            if (hadEnteredForeground && playerReady && streamUrlAtual.isNotBlank()) {
                // After onStop cleared the items, playback is prepared again from streamUrlAtual.
                // After a plain pause, only the autoplay preference is applied.
                if (player.mediaItemCount == 0) {
                    prepararStreamCompat(streamUrlAtual)
                } else {
                    player.playWhenReady = mobileSharedPreferences("player", MODE_PRIVATE)
                        .getBoolean("autoplay", true)
                }
            }
        }
    }

    override fun onPause() {
        // Playback is disallowed before pausing, so a playlist resolution or retry that finishes
        // afterwards does not start playback. Media items are kept so that onResume can continue.
        lifecyclePlaybackAllowed = false
        playerRetryRunnable?.let { handler.removeCallbacks(it) }
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        runCatching {
            if (playerReady) {
                player.playWhenReady = false
                player.pause()
            }
        }
        super.onPause()
    }

    override fun onStop() {
        // Unlike onPause, media items are cleared, which makes onResume prepare the stream again.
        lifecyclePlaybackAllowed = false
        playerRetryRunnable?.let { handler.removeCallbacks(it) }
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        runCatching {
            if (playerReady) {
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
            }
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Cleared only when the reference still points to this instance, so a newer instance that
        // registered itself stays reachable.
        if (activeInstance?.get() === this) activeInstance = null
        handler.removeCallbacksAndMessages(null)

        heartbeatHandler.removeCallbacksAndMessages(null)

        try {
            if (playerReady) {
                // Runs only while this activity still owns the player; after the handback,
                // playerReady is false and the preview's player is left alone.
                LivePlayerHandoff.abandonFullscreen(player)
                playbackListener?.let(player::removeListener)
                playbackListener = null
                player.release()
                playerReady = false
            }
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    private fun enviarHeartbeatCompat() {

        // The MAC keeps only its hex digits, in upper case, so "aa:bb-cc" becomes "AABBCC". A
        // missing user or a read error gives an empty string.
        val mac = try {
            val user = UserDB(this).get()
            (user?.get("mac") ?: "")
                .replace(
                    Regex("[^A-Fa-f0-9]"),
                    ""
                )
                .uppercase()
        } catch (e: Exception) {
            ""
        }

        // Without a MAC nothing is sent, although the heartbeat chain keeps rescheduling itself.
        if (mac.isBlank()) return

        // The playing state is read here on the main thread, before the worker thread starts.
        val isPlaying = try {
            if (player.isPlaying) "1" else "0"
        } catch (e: Exception) {
            "0"
        }

        // The post runs on a worker thread. Position and duration are sent as 0 for live content,
        // the response is closed at once and every error is ignored.
        thread {
            try {

                val body = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DeviceFormFactor.type(this))
                    .add("content_type", "live")
                    .add(
                        "content_title",
                        nomeCanalAtual.ifBlank { "Canal ao vivo" }
                    )
                    .add(
                        "content_logo",
                        logoCanalAtual
                    )
                    .add(
                        "content_url",
                        streamUrlAtual
                    )
                    .add("position_ms", "0")
                    .add("duration_ms", "0")
                    .add("is_playing", isPlaying)
                    .add(
                        "app_screen",
                        "PlayerActivityTv"
                    )
                    .add(
                        "app_version",
                        try {
                            packageManager.getPackageInfo(packageName, 0)
                                .versionName ?: "-"
                        } catch (_: Exception) {
                            "-"
                        }
                    )
                    .build()

                val request =
                    Request.Builder()
                        .url(BaseUrl.heartbeat())
                        .post(body)
                        .build()

                httpPanelCompat.newCall(
                    request
                ).execute().close()

            } catch (ignored: Exception) {}
        }
    }

    companion object {
        /**
         * Points to the latest created instance, and only weakly, so the reference does not keep a
         * finished activity in memory.
         */
        @Volatile private var activeInstance: WeakReference<PlayerActivityTv>? = null

        /**
         * Can be called from any thread; the release is posted to the activity's UI thread, and
         * nothing happens when no live instance is registered.
         */
        @JvmStatic
        fun stopPlaybackForEmulator() {
            activeInstance?.get()?.let { activity ->
                activity.runOnUiThread { activity.releaseForExternalPlayer() }
            }
        }
    }
}
