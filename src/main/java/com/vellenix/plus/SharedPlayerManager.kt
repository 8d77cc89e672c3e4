/*
 * Keeps one process-wide live-TV playback engine: an active ExoPlayer bound to whichever
 * PlayerView is attached, plus an optional paused warm player preloaded with a neighbouring
 * channel so a channel step can swap players instead of buffering from scratch. Channel switches
 * go through playEntry, which increments playGeneration; the surface guard, the playback nudge and
 * the loading failsafe capture that generation when posted and do nothing once it has moved on.
 * Playback errors and stalls walk a fallback chain (Xtream path variant, TS-to-HLS rewrite, Xtream
 * URL variants, another quality of the same channel) through the shared activeListener and
 * scheduleLoadingFailsafe. Alongside playback it refreshes the now-playing EPG into currentEpgNow
 * and posts a heartbeat every 10 s while the heartbeat loop runs.
 */
package com.vellenix.plus

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import android.view.TextureView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.vellenix.plus.player.StreamUrlCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object SharedPlayerManager {

    /**
     * url is the only field without a default. setPlaylist drops entries whose resolved url is
     * blank, and all eight fields feed buildPlaylistSignature, so a change to any of them makes
     * setPlaylist treat the list as new and reload the warm player.
     */
    data class ChannelEntry(
        val url: String,
        val name: String = "",
        val logo: String = "",
        val category: String = "",
        val epgAlias: String = "",
        val streamId: Int = 0,
        val epgChannelId: String = "",
        val categoryId: String = ""
    )

    /**
     * startTime and endTime are epoch milliseconds, and a list built from these items is sorted by
     * startTime.
     */
    data class EPGItem(
        val title: String?,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * An all-default instance means no program information, which is what release and the
     * no-context EPG path publish. startTime and endTime are epoch milliseconds; fetchedAt is
     * wall-clock time taken when the state was built.
     */
    data class EpgNowState(
        val channelName: String = "",
        val title: String = "",
        val timeText: String = "",
        val startTime: Long = 0L,
        val endTime: Long = 0L,
        val fetchedAt: Long = 0L
    )

    /**
     * Only one callback is held at a time. onShowLoading receives "buffering" from the debounce
     * and retry paths, or another reason such as "switch" from showLoading; onChannelChanged is
     * always delivered through mainHandler.post.
     */
    interface UiCallback {
        fun onShowLoading(reason: String = "buffering")
        fun onHideLoading()
        fun onChannelChanged() {}
    }

    /**
     * Guards creation and swapping of activePlayer in getActivePlayer, swapWarmToActive and
     * hardResetPlayerAfterDecoderFailure, and is held while hasReusableActivePlayback reads it;
     * the other fields of this object are not guarded by it.
     */
    private val stateLock = Any()
    private val warmExecutor = Executors.newSingleThreadExecutor()
    /**
     * Single background thread for heartbeat POSTs, so network calls stay off the main thread and
     * heartbeats go out one at a time in the order they were queued.
     */
    private val heartbeatExecutor = Executors.newSingleThreadExecutor()
    private val epgExecutor = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler for every delayed playback task; release and
     * releasePlaybackResourcesPreservingState clear its whole queue, which also drops pending warm
     * preparations and the buffering debounce.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Separate handler used only by the heartbeat loop, so stopHeartbeatLoop can clear its whole
     * queue without touching playback tasks on mainHandler.
     */
    private val heartbeatHandler = Handler(Looper.getMainLooper())

    /**
     * A buffering phase shorter than this never shows the spinner: the debounce runnable is posted
     * with this delay and hideLoading removes it as soon as playback is ready.
     */
    private const val BUFFERING_DEBOUNCE_MS = 900L
    /**
     * Re-checks the player when it fires, so a player that already left BUFFERING shows nothing;
     * when it does show the spinner it also arms the 6 s loading failsafe for the current
     * generation.
     */
    private val bufferingDebounceRunnable = Runnable {
        val p = activePlayer ?: return@Runnable
        if (p.playbackState == Player.STATE_BUFFERING) {
            uiCallback?.onShowLoading("buffering")
            scheduleLoadingFailsafe(playGeneration.get())
        }
    }
    /**
     * Incremented by playEntry, playPreparedEntry, retryPlaybackWithUrl and both release paths.
     * Delayed tasks compare their captured value with it: a nudge posted at generation 5 does
     * nothing after a channel switch has made it 6.
     */
    val playGeneration = AtomicInteger(0)
    /**
     * Incremented by each Xtream EPG refresh and by the release paths; an EPG result is only
     * published while its captured value is still current, so a slow answer for a previous channel
     * is discarded.
     */
    private val epgGeneration = AtomicInteger(0)

    private var appContext: Context? = null
    var activePlayer: ExoPlayer? = null
    // Track selector of the active player, used to apply live tuning profiles.
    var activeTrackSelector: DefaultTrackSelector? = null
    /**
     * Silent second player that preloads a neighbour; after a swap it holds the previously active
     * player until it is reloaded or released.
     */
    private var warmPlayer: ExoPlayer? = null
    var attachedView: PlayerView? = null
    /**
     * Incremented by every attach, detach, handoff and release path. A deferred attach posted by
     * attachToView only runs if the token is unchanged, so a later detach or attach cancels it.
     */
    private var attachToken = 0
    /**
     * Same latest-wins guard for warm preparations: prepareWarmEntry and prepareWarmForIndex post
     * work to the main thread, and only the most recent post acts.
     */
    private var pendingWarmGeneration: Int = 0
    private var mediaSessionBridge: TvMediaSessionBridge? = null
    /**
     * The warm player is only allowed while this is true; setFullScreenWarmEnabled sets it and
     * both release paths clear it.
     */
    @Volatile private var fullScreenWarmEnabled = false
    /**
     * Remembered so later automatic reattachments (after a swap, retry or hard reset) keep the
     * same full-screen mode.
     */
    @Volatile private var currentAttachedFullScreen = false
    /**
     * Non-zero while another component owns quality fallback; onPlayerError then skips the
     * Xtream-variant and playlist-quality steps, and the loading failsafe skips its quality
     * switch.
     */
    @Volatile private var externalQualityFallbackOwnerId = 0
    @Volatile private var heartbeatHttpClient: OkHttpClient? = null
    @Volatile private var epgHttpClient: OkHttpClient? = null

    private var playlist: List<ChannelEntry> = emptyList()
    /**
     * Concatenation built by buildPlaylistSignature; setPlaylist compares it to decide whether the
     * current warm player can be kept.
     */
    private var playlistSignature: String = ""
    /**
     * -1 means the current channel did not come from the playlist (playEntry's default,
     * playPreparedEntry and release); hasNext and hasPrevious are then false.
     */
    private var currentIndex = -1
    /**
     * Playlist index preloaded in the warm player, -1 for none, and -2 for an entry warmed by
     * prepareWarmEntry; since playEntry requires a non-negative matching index, -2 never triggers
     * a warm swap there.
     */
    private var warmedIndex: Int = -1
    private var warmedEntryOverride: ChannelEntry? = null

    /**
     * Resolved URL of the selected channel; retryPlaybackWithUrl overwrites it with the retry URL,
     * after which getCurrentEntry no longer finds the playlist entry by URL.
     */
    var currentUrl = ""
        private set
    /**
     * URL actually loaded into the player, which can differ from currentUrl when a P2P local URL
     * or an HLS rewrite is in use; fallback steps prefer it over currentUrl.
     */
    internal var activePlaybackUrl = ""
    internal var activePlaybackUsesP2P = false
    /**
     * Manifest URL that fallbackFromP2PToDirect loads when P2P playback fails; blank when the
     * current stream is not played through P2P.
     */
    private var activeP2PNodeFallbackUrl = ""
    /**
     * Each of these fallback-generation fields records the playGeneration in which that fallback
     * was last used, so a step is not repeated within the same generation; -1 means not used.
     */
    private var p2pFallbackGeneration = -1
    var decoderFallbackGeneration: Int = -1
    var deviceHlsFallbackGeneration: Int = -1
    var xuiPathFallbackGeneration: Int = -1
    var currentName = ""
        private set
    var currentLogo = ""
        private set
    var currentCategory = ""
        private set
    var currentEpgAlias = ""
        private set
    var currentEpgChannelId = ""
        private set
    var currentCategoryId = ""
        private set
    var currentStreamId = 0
        private set
    /**
     * elapsedRealtime of the last accepted switch, used by playEntry's 250 ms duplicate-tap guard;
     * callers set it to 0 to force a replay through the guard.
     */
    private var lastSwitchAtMs = 0L
    internal var lastPlaybackErrorAt = 0L

    /**
     * Set by activeListener when a frame renders; an unforced surface guard for the same
     * generation then does nothing.
     */
    @Volatile var renderedFirstFrameGeneration: Int = -1
    /**
     * Records the generation in which ensureVideoSurface already rebound the surface, so it acts
     * at most once per generation unless a forced call clears it.
     */
    @Volatile var surfaceGuardAttemptGeneration: Int = -1

    private var internalQualityAtFreeze  = ""   // SPM do canal que congelou
    /**
     * Quality label of the channel when the freeze-driven quality switch began;
     * findNextQualityIndexSpm skips it as a target. The next two fields count freeze recoveries
     * since the generation started and the time of the last one.
     */
    private var internalQualityCycles    = 0
    private var internalFreezeAttempts   = 0
    private var lastInternalRecoveryAt   = 0L
    /**
     * elapsedRealtime of the last accepted restartP2PPlayback call, for its 1.5 s double-call
     * guard.
     */
    private var lastP2pRestartAtMs       = 0L
    /**
     * Limits the loading failsafe to this many quality hops while internalQualityCycles has not
     * been reset.
     */
    private val MAX_INTERNAL_QUALITY_CYCLES = 1
    /**
     * +1 after moving forward, -1 after moving back; prepareWarmForNeighbors warms the neighbour
     * in this direction first.
     */
    private var lastMoveDirection = 1
    private const val HEARTBEAT_INTERVAL_MS = 10_000L

    /**
     * Volatile because it is written from EPG fetch callbacks and read by the UI; each write
     * replaces the whole snapshot.
     */
    @Volatile var currentEpgNow: EpgNowState = EpgNowState()

    // ------------------------------------------------------------------
    // Callback da UI
    // ------------------------------------------------------------------
    private var uiCallback: UiCallback? = null

    fun setUiCallback(callback: UiCallback?) {
        // Replaces any previously registered callback.
        uiCallback = callback
    }

    fun clearUiCallback(callback: UiCallback?) {
        // Clears only when the same instance is passed, so a screen torn down after a newer screen
        // registered does not remove the newer callback.
        if (uiCallback == callback) {
            uiCallback = null
        }
    }

    fun claimExternalQualityFallbackOwner(ownerId: Int) {
        // Ids of 0 or below are ignored because 0 means no owner; the most recent claim wins.
        if (ownerId <= 0) return
        externalQualityFallbackOwnerId = ownerId
    }

    fun releaseExternalQualityFallbackOwner(ownerId: Int) {
        if (ownerId <= 0) return
        // Only the current owner can clear ownership; a release with another id leaves it in
        // place.
        if (externalQualityFallbackOwnerId == ownerId) {
            externalQualityFallbackOwnerId = 0
        }
    }

    /**
     * Treats anything unknown as low RAM: a null context or a failing lookup returns true, and a
     * memory class of 192 MB or less also counts as low.
     */
    private fun isLowRamDevice(context: Context?): Boolean {
        if (context == null) return true
        return try {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.isLowRamDevice || manager.memoryClass <= 192
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Falls back to 128 MB when the context is null or the lookup fails, which keeps
     * shouldUseWarmPlayer's 384 MB threshold unmet.
     */
    private fun deviceMemoryClass(context: Context?): Int {
        if (context == null) return 128
        return try {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
        } catch (_: Exception) {
            128
        }
    }

    /**
     * Gate for running a second player; every check must pass. Beyond the 192 MB low-RAM cut it
     * still requires a memory class of at least 384 MB, and it returns false outside full screen
     * or with a playlist of one channel or fewer.
     */
    private fun shouldUseWarmPlayer(context: Context?): Boolean {
        if (context == null) return false
        if (!fullScreenWarmEnabled || playlist.size <= 1) return false

        val activeUrl = activePlaybackUrl.ifBlank { currentUrl }
        // An active stream that looks like MPEG-TS disables warming, checked against the URL
        // actually playing when one is set.
        if (activeUrl.isNotBlank() && StreamUrlCompat.isMpegTsStreamUrl(activeUrl)) return false

        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        // P2P counts as on when p2p_enabled is true, or when that key is absent and playback_mode
        // is "p2p"; playback_mode "p2p" also turns it on whatever the boolean says. The same
        // expression is repeated in preferP2PManifestUrl and resolveP2PPlaybackUrl.
        val p2pEnabled = prefs.getBoolean("p2p_enabled", prefs.getString("playback_mode", "iptv") == "p2p") || prefs.getString("playback_mode", "iptv") == "p2p"
        if (p2pEnabled && P2PNodeGateway.isConfigured(context)) return false
        if (TvPlaybackTuner.shouldPreferHdrCapableSurface(context)) return false
        if (isLowRamDevice(context)) return false

        // A failed profile detection yields null, which does not block warming by itself; only a
        // detected fireTv or lowSpec profile or a fragile codec does.
        val profile = runCatching { TvPerformanceProfiles.detect(context) }.getOrNull()
        if (profile?.fireTv == true || profile?.lowSpec == true || TvDeviceCompat.hasFragileVideoCodec()) return false

        return deviceMemoryClass(context) >= 384
    }

    /**
     * Built on first use and cached; 6 s timeouts and no automatic retry. With no context yet it
     * uses a plain OkHttp builder instead of the app factory.
     */
    private fun getHeartbeatHttpClient(): OkHttpClient {
        heartbeatHttpClient?.let { return it }
        val ctx = appContext?.applicationContext
        val client = if (ctx != null) {
            AppHttpClientFactory.newBuilder(ctx)
                .connectTimeout(6L, TimeUnit.SECONDS)
                .readTimeout(6L, TimeUnit.SECONDS)
                .writeTimeout(6L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        } else {
            OkHttpClient.Builder()
                .connectTimeout(6L, TimeUnit.SECONDS)
                .readTimeout(6L, TimeUnit.SECONDS)
                .writeTimeout(6L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        }
        heartbeatHttpClient = client
        return client
    }

    /**
     * Cached like the heartbeat client, with 5 s connect and read timeouts, built from the Xtream
     * builder when a context is available.
     */
    private fun getEpgHttpClient(): OkHttpClient {
        epgHttpClient?.let { return it }
        val ctx = appContext?.applicationContext
        val client = if (ctx != null) {
            AppHttpClientFactory.newXtreamBuilder(ctx)
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(5L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        } else {
            OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(5L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        }
        epgHttpClient = client
        return client
    }

    /**
     * true apenas quando o usuário entrou em player cheio.
     * false libera o warm player.
     */
    // ------------------------------------------------------------------
    // API PÚBLICA
    // ------------------------------------------------------------------
    fun setFullScreenWarmEnabled(enabled: Boolean) {
        // The flag is stored before the gate runs so shouldUseWarmPlayer sees the new value;
        // enabling only preloads when the device passes the gate, while disabling releases the
        // warm player at once.
        fullScreenWarmEnabled = enabled
        val ctx = getAppContextSafe()
        if (enabled) {
            if (!shouldUseWarmPlayer(ctx)) return
            prepareWarmForNeighbors(ctx)
        } else {
            releaseWarmPlayer()
        }
    }

    /**
     * Resolves every URL first and drops entries that resolve to blank, so the stored list can be
     * shorter than the one passed in.
     */
    fun setPlaylist(list: List<ChannelEntry>, index: Int) {
        val ctx = getAppContextSafe()
        val resolvedList = list.mapNotNull { entry ->
            val resolvedUrl = if (ctx == null) {
                entry.url.trim()
            } else {
                XtreamPlaybackUrlResolver.resolve(ctx, entry.url)
            }
            if (resolvedUrl.isBlank()) {
                null
            } else if (resolvedUrl != entry.url.trim()) {
                entry.copy(url = resolvedUrl)
            } else {
                entry
            }
        }
        // Clamped against the filtered list: with 2 surviving entries an index of 5 becomes 1, and
        // an empty list forces -1.
        val safeIndex = index.coerceIn(-1, if (resolvedList.isEmpty()) -1 else resolvedList.lastIndex)
        val newSignature = buildPlaylistSignature(resolvedList)
        // True when content and size match the stored playlist, which lets the existing warm
        // player be reused.
        val signatureUnchanged = playlistSignature == newSignature && playlist.size == resolvedList.size

        playlist = resolvedList
        playlistSignature = newSignature
        currentIndex = safeIndex

        // The playlist and index are stored before this check, so they stay updated even when
        // warming is not allowed.
        if (!shouldUseWarmPlayer(ctx)) {
            releaseWarmPlayer()
            return
        }

        if (signatureUnchanged) {
            // If the channel that was warmed is now the current one, forget it so a neighbour gets
            // warmed instead; otherwise prepareWarmForIndex returns early for an entry already
            // warmed.
            if (warmedIndex == currentIndex) warmedIndex = -1
            prepareWarmForNeighbors(ctx)
        } else {
            // Different content means warmedIndex may point at another channel, so the warm player
            // is dropped before preloading again.
            releaseWarmPlayer()
            prepareWarmForNeighbors(ctx)
        }
    }

    /**
     * Preloads a row the user is focusing; out-of-range indices and the current channel are
     * ignored.
     */
    fun warmSelectedIndex(context: Context, index: Int) {
        appContext = context.applicationContext
        if (!shouldUseWarmPlayer(context)) return
        if (index < 0 || index >= playlist.size) return
        if (index == currentIndex) return
        prepareWarmForIndex(context.applicationContext, index)
    }

    /**
     * Warms an entry that may not be in the playlist; blank URLs and the URL already playing are
     * ignored.
     */
    fun prepareWarmEntry(context: Context, entry: ChannelEntry) {
        appContext = context.applicationContext
        val resolvedUrl = XtreamPlaybackUrlResolver.resolve(context, entry.url)
        val resolvedEntry = if (resolvedUrl == entry.url.trim()) entry else entry.copy(url = resolvedUrl)
        if (resolvedUrl.isBlank()) return
        if (resolvedUrl == currentUrl.trim()) return
        if (!shouldUseWarmPlayer(context)) return

        // Captured generation lets a later warm request cancel this post before it runs.
        val generation = ++pendingWarmGeneration
        mainHandler.post {
            if (generation != pendingWarmGeneration) return@post
            try {
                if (warmPlayer == null) {
                    warmPlayer = buildPlayer(context.applicationContext, silent = true)
                }
                val wp = warmPlayer ?: return@post
                val existingUrl = try {
                    wp.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
                } catch (_: Exception) { "" }
                // The warm player is only reloaded when it holds a different URL, so repeated warm
                // calls for the same entry keep what it has buffered.
                if (existingUrl != resolvedUrl) {
                    try { wp.playWhenReady = false } catch (_: Exception) {}
                    try { wp.pause() } catch (_: Exception) {}
                    try { wp.stop() } catch (_: Exception) {}
                    try { wp.clearMediaItems() } catch (_: Exception) {}
                    wp.setMediaItem(buildMediaItem(resolvedUrl), true)
                    wp.prepare()
                }
                wp.playWhenReady = false
                warmedEntryOverride = resolvedEntry
                // -2 tells the index-based paths that the warm player holds a non-playlist entry;
                // a failure resets the marker to -1.
                warmedIndex = -2
            } catch (_: Exception) {
                warmedEntryOverride = null
                warmedIndex = -1
            }
        }
    }

    /**
     * Returns true only when the warm player holds exactly this resolved URL and is already READY;
     * otherwise nothing changes and the caller is expected to use the normal playEntry path.
     */
    fun playPreparedEntry(context: Context, entry: ChannelEntry): Boolean {
        appContext = context.applicationContext
        val resolvedUrl = XtreamPlaybackUrlResolver.resolve(context, entry.url)
        val resolvedEntry = if (resolvedUrl == entry.url.trim()) entry else entry.copy(url = resolvedUrl)
        if (resolvedUrl.isBlank()) return false
        val wp = warmPlayer ?: return false
        val warmUrl = try {
            wp.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        } catch (_: Exception) { "" }
        if (warmUrl != resolvedUrl) return false

        try {
            if (wp.playbackState != Player.STATE_READY) return false
            if (wp.currentMediaItem == null) return false
        } catch (_: Exception) {
            return false
        }

        // Starts a new generation and resets the per-generation frame, surface and freeze
        // counters, as playEntry does.
        val generation = playGeneration.incrementAndGet()
        renderedFirstFrameGeneration = -1
        surfaceGuardAttemptGeneration = -1
        internalFreezeAttempts     = 0
        internalQualityAtFreeze    = ""
        internalQualityCycles      = 0
        lastInternalRecoveryAt     = 0L

        // Promote the already prepared media item and reattach the current surface to it.
        swapWarmToActive(context, resolvedEntry, -1)
        // The remaining calls mirror the tail of playEntry's warm-swap branch: EPG refresh, nudge
        // and failsafe for the new generation, and the heartbeat.
        refreshEpgNowAsync(resolvedEntry.name)
        schedulePlaybackNudge(generation)
        scheduleLoadingFailsafe(generation)
        startHeartbeatLoop()
        sendHeartbeat()
        return true
    }

    /**
     * True when the active player still has a media item and is not IDLE; any exception while
     * reading it counts as false.
     */
    fun hasReusableActivePlayback(): Boolean {
        synchronized(stateLock) {
            val player = activePlayer ?: return false
            return runCatching {
                player.currentMediaItem != null &&
                    player.playbackState != Player.STATE_IDLE
            }.getOrDefault(false)
        }
    }

    /**
     * Returns a copy, so later setPlaylist calls do not change what the caller holds.
     */
    fun getPlaylistSnapshot(): List<ChannelEntry> = playlist.toList()

    /**
     * Resolves both the target and every entry before comparing, so a raw and an already resolved
     * form of the same channel URL match; each call resolves the whole playlist. Blank input or no
     * match gives -1.
     */
    fun findIndexByUrl(url: String?): Int {
        val target = url?.trim().orEmpty()
        if (target.isBlank()) return -1

        val ctx = getAppContextSafe()
        val resolvedTarget = if (ctx == null) target else XtreamPlaybackUrlResolver.resolve(ctx, target)

        return playlist.indexOfFirst { entry ->
            val entryUrl = if (ctx == null) {
                entry.url.trim()
            } else {
                XtreamPlaybackUrlResolver.resolve(ctx, entry.url)
            }
            entryUrl == resolvedTarget
        }
    }
    fun syncCurrentIndexWithUrl(url: String?): Int {
        // An unmatched URL leaves currentIndex unchanged, and that value is returned.
        val idx = findIndexByUrl(url)
        if (idx >= 0) currentIndex = idx
        return currentIndex
    }
    fun getCurrentIndex(): Int = currentIndex
    /**
     * Prefers the playlist entry with the same trimmed URL; otherwise builds an entry from the
     * current* fields. Returns null only when currentUrl is blank.
     */
    fun getCurrentEntry(): ChannelEntry? {
        val current = currentUrl.trim()
        if (current.isBlank()) return null
        return playlist.firstOrNull { entry -> entry.url.trim() == current } ?: ChannelEntry(
            url = currentUrl,
            name = currentName,
            logo = currentLogo,
            category = currentCategory,
            epgAlias = currentEpgAlias,
            streamId = currentStreamId,
            epgChannelId = currentEpgChannelId,
            categoryId = currentCategoryId
        )
    }

    /**
     * False when currentIndex is -1, so navigation is disabled for channels played outside the
     * playlist.
     */
    fun hasNext(): Boolean = playlist.isNotEmpty() && currentIndex >= 0 && currentIndex < playlist.lastIndex
    fun hasPrevious(): Boolean = playlist.isNotEmpty() && currentIndex > 0

    fun moveNext(context: Context): Boolean {
        if (!hasNext()) return false
        // Direction is stored before playIndex so the warm preload after the switch targets the
        // following channel.
        lastMoveDirection = 1
        val nextIndex = currentIndex + 1
        playIndex(context, nextIndex)
        return true
    }

    fun movePrevious(context: Context): Boolean {
        if (!hasPrevious()) return false
        lastMoveDirection = -1
        val previousIndex = currentIndex - 1
        playIndex(context, previousIndex)
        return true
    }

    /**
     * Creates the active player lazily under stateLock; the shared listener and the media session
     * are attached once, at creation.
     */
    fun getActivePlayer(context: Context): ExoPlayer {
        appContext = context.applicationContext
        synchronized(stateLock) {
            activePlayer?.let { return it }
            val player = buildPlayer(context.applicationContext, silent = false)
            installActiveListener(player)
            activePlayer = player
            attachMediaSession(context.applicationContext, player)
            return player
        }
    }

    /**
     * Attaching is deferred while the view is detached or has no size: the retry is posted on the
     * view and only runs if no other attach or detach bumped attachToken in between, so it keeps
     * retrying until the view is laid out or superseded.
     */
    fun attachToView(context: Context, view: PlayerView?, isFullScreen: Boolean = currentAttachedFullScreen) {
        appContext = context.applicationContext
        currentAttachedFullScreen = isFullScreen

        if (view == null) return

        try {
            view.setKeepContentOnPlayerReset(true)
        } catch (_: Exception) {}

        if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0) {
            val token = ++attachToken
            view.post {
                if (token != attachToken) return@post
                attachToView(context.applicationContext, view, isFullScreen)
            }
            return
        }

        val player = getActivePlayer(context)
        // Bumped even on the direct path so any deferred retry still queued for this or another
        // view is cancelled.
        attachToken++
        val sameView = attachedView === view
        // Same view already bound to the same player: only the UI lock, playback and surface guard
        // are refreshed.
        val samePlayer = sameView && view.player === player

        if (samePlayer) {
            lockPlayerViewUi(view)
            ensurePlayback(player)
            ensureVideoSurface(context, view, forceRebind = false)
            startHeartbeatLoop()
            return
        }

        val oldView = attachedView
        attachedView = view
        lockPlayerViewUi(view)

        try {
            if (oldView != null && oldView !== view && oldView.player === player) {
                // switchTargetView moves the video output from the old view to the new one without
                // unbinding the player in between.
                PlayerView.switchTargetView(player, oldView, view)
            } else if (view.player !== player) {
                view.setPlayer(null)
                view.setPlayer(player)
            }
        } catch (_: Exception) {
            // If switching fails, the old view is unbound and the new one bound directly, each
            // step in its own try so one failure does not stop the other.
            try {
                oldView?.setPlayer(null)
            } catch (_: Exception) {
            }

            try {
                if (view.player !== player) {
                    view.setPlayer(null)
                    view.setPlayer(player)
                }
            } catch (_: Exception) {
            }
        }

        ensurePlayback(player)
        ensureVideoSurface(context, view, forceRebind = false)
        startHeartbeatLoop()
    }

    /**
     * Delayed guard that rebinds the view when playback is ready but the surface is missing: 1.4 s
     * normally, 1.1 s when forced. It gives up if the generation changed, another view was
     * attached, the view has no size, or (unforced) a frame already rendered.
     */
    fun ensureVideoSurface(context: Context, view: PlayerView?, forceRebind: Boolean) {
        appContext = context.applicationContext
        if (view == null) return

        val generation = playGeneration.get()
        val delay = if (forceRebind) 1100L else 1400L

        if (forceRebind) {
            // Clearing the marker lets a forced rebind run even if an unforced guard already acted
            // in this generation.
            surfaceGuardAttemptGeneration = -1
        }

        mainHandler.postDelayed({
            if (generation != playGeneration.get()) return@postDelayed
            if (!forceRebind && renderedFirstFrameGeneration == generation) return@postDelayed

            val player = activePlayer ?: return@postDelayed
            if (attachedView !== view) return@postDelayed
            if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0) return@postDelayed

            try {
                // A forced rebind also accepts BUFFERING, since a missing surface can keep the
                // player from leaving it.
                val playbackReady = if (forceRebind) {
                    player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING
                } else {
                    player.playbackState == Player.STATE_READY
                }

                if (player.currentMediaItem == null || !playbackReady || !player.playWhenReady) return@postDelayed
                // Marked before rebinding so the guard runs at most once per generation.
                if (surfaceGuardAttemptGeneration == generation) return@postDelayed

                surfaceGuardAttemptGeneration = generation

                val samePlayerAttached = view.player === player
                // A SurfaceView needs a valid surface, a TextureView must be available, and any
                // other surface type is treated as not ready, which forces a rebind.
                val surfaceReady = when (val surfaceView = view.videoSurfaceView) {
                    is SurfaceView -> surfaceView.holder.surface != null && surfaceView.holder.surface.isValid
                    is TextureView -> surfaceView.isAvailable
                    else -> false
                }

                if (!samePlayerAttached || !surfaceReady) {
                    view.setPlayer(null)
                    view.setPlayer(player)
                }

                lockPlayerViewUi(view)
                player.playWhenReady = true
                player.play()
            } catch (_: Exception) {
            }
        }, delay)
    }

    /**
     * Reattaches the view, then, if the player lost its media item while a URL is still
     * remembered, replays the current entry; lastSwitchAtMs is zeroed so playEntry's 250 ms
     * duplicate guard cannot skip it.
     */
    fun resumeAndAttach(context: Context, view: PlayerView?, isFullScreen: Boolean = true) {
        appContext = context.applicationContext

        attachToView(context, view, isFullScreen)
        val player = getActivePlayer(context)

        val hasMediaItem = try {
            player.currentMediaItem != null
        } catch (_: Exception) {
            false
        }

        // Se o player estiver vazio mas houver URL salva, restaura a transmissão.
        if (!hasMediaItem && currentUrl.isNotBlank()) {
            getCurrentEntry()?.let { entry ->
                lastSwitchAtMs = 0L
                playEntry(context, entry, currentIndex)
                // Attached again after playEntry so the view binds to the player that now holds
                // the restored stream.
                attachToView(context, view, isFullScreen)
                return
            }
        }

        try {
            // A stopped player keeps its media item in IDLE, so preparing it again resumes the
            // same stream.
            if (player.playbackState == Player.STATE_IDLE && player.currentMediaItem != null) {
                player.prepare()
            }
            player.playWhenReady = true
            player.play()
        } catch (_: Exception) {
        }
    }

    /**
     * Only the tracked view clears attachedView and the full-screen flag and cancels deferred
     * attaches; any other view just loses its player binding.
     */
    fun detachFromView(view: PlayerView?) {
        if (view == null) return

        try {
            if (attachedView === view) {
                attachToken++
                view.setPlayer(null)
                attachedView = null
                currentAttachedFullScreen = false
            } else {
                view.setPlayer(null)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Unbinds the outgoing view but keeps the player playing so the next view attaches to a
     * running stream; the frame and surface markers are reset so the next view's surface guard can
     * act.
     */
    fun prepareViewHandoff(fromView: PlayerView?) {
        attachToken++
        renderedFirstFrameGeneration = -1
        surfaceGuardAttemptGeneration = -1

        try {
            if (fromView != null) {
                if (attachedView === fromView) {
                    fromView.setPlayer(null)
                    attachedView = null
                } else if (fromView.player === activePlayer) {
                    fromView.setPlayer(null)
                }
            }
        } catch (_: Exception) {
        }

        currentAttachedFullScreen = false

        try {
            activePlayer?.let { player ->
                player.playWhenReady = true
                player.play()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Reaplica a URL activa quando o P2P está activo localmente.
     */
    fun restartP2PPlayback() {
        // Does nothing without a context or when P2P is not enabled locally.
        val context = getAppContextSafe() ?: return
        if (!P2PPanelConfigManager.isLocallyEnabled(context)) return

        // Protege contra duplo clique ou chamadas duplicadas ao guardar.
        // Se já existe um restart há poucos ms, ignora a segunda chamada.
        val now = SystemClock.elapsedRealtime()
        if (now - lastP2pRestartAtMs < 1_500L) return
        lastP2pRestartAtMs = now

        try {
            // Both P2P engines are torn down before reapplyCurrentPlayback, which runs playEntry
            // and resolves a fresh P2P URL.
            NodeP2PEngine.stop()
            CdnbyeP2PHelper.release()
            reapplyCurrentPlayback(context)
        } catch (_: Throwable) {}
    }

    fun pauseP2PPlayback() {
        // Each engine is paused in its own try so a failure in one does not skip the other.
        try { NodeP2PEngine.pause() } catch (_: Throwable) {}
        try { CdnbyeP2PHelper.pause() } catch (_: Throwable) {}
    }

    fun pauseAndDetach() {
        // Bumping the token cancels any deferred attach for the view being left.
        attachToken++
        mainHandler.removeCallbacks(bufferingDebounceRunnable) // cancela debounce ao minimizar
        try { NodeP2PEngine.pause() } catch (_: Throwable) {}
        try { CdnbyeP2PHelper.pause() } catch (_: Throwable) {}
        try {
            activePlayer?.playWhenReady = false
            activePlayer?.pause()
        } catch (_: Exception) {}
        try {
            attachedView?.setPlayer(null)
        } catch (_: Exception) {}
        attachedView = null
        currentAttachedFullScreen = false
        // Não envia sendHeartbeatStopped nem para o loop aqui.
        // O stopAndDetach() é quem sinaliza o stop definitivo.
    }

    fun stopAndDetach() {
        // The heartbeat loop is stopped before the stopped heartbeat is sent. stop() keeps the
        // media item, so resumeAndAttach can prepare the same stream again.
        stopHeartbeatLoop()
        sendHeartbeatStopped()
        try {
            activePlayer?.playWhenReady = false
            activePlayer?.pause()
            activePlayer?.stop()
        } catch (_: Exception) {}
        detachFromView(attachedView)
    }

    /**
     * Exact trimmed match first; otherwise both sides are resolved and compared, and a missing
     * context or a resolver failure counts as no match.
     */
    fun isCurrentUrl(url: String?): Boolean {
        val target = url?.trim().orEmpty()
        val current = currentUrl.trim()
        if (target.isBlank() || current.isBlank()) return false
        if (target == current) return true

        val ctx = getAppContextSafe() ?: return false
        return runCatching {
            val resolvedTarget = XtreamPlaybackUrlResolver.resolve(ctx, target)
            val resolvedCurrent = XtreamPlaybackUrlResolver.resolve(ctx, current)
            resolvedTarget == resolvedCurrent
        }.getOrDefault(false)
    }

    fun showLoading(reason: String = "buffering") {
        // "buffering" is debounced; any other reason shows the spinner at once and arms the 6 s
        // failsafe for the current generation.
        if (reason == "buffering") {
            // Debounce: buffering curto não exibe o spinner.
            mainHandler.removeCallbacks(bufferingDebounceRunnable)
            mainHandler.postDelayed(bufferingDebounceRunnable, BUFFERING_DEBOUNCE_MS)
        } else {
            mainHandler.removeCallbacks(bufferingDebounceRunnable)
            uiCallback?.onShowLoading(reason)
            val generation = playGeneration.get()
            scheduleLoadingFailsafe(generation)
        }
    }

    fun hideLoading() {
        // Also cancels a debounced spinner that has not appeared yet.
        mainHandler.removeCallbacks(bufferingDebounceRunnable)  // cancela spinner pendente
        uiCallback?.onHideLoading()
    }

    // Notifica o UI sobre mudança de canal.
    // Chamado no MAIN thread via Handler pelo playEntry() e swapWarmToActive().
    private fun notifyChannelChanged() {
        // Posted so the callback runs on the main thread.
        mainHandler.post { uiCallback?.onChannelChanged() }
    }

    private fun hasUnsupportedPlaybackScheme(url: String): Boolean {
        val scheme = runCatching {
            Uri.parse(url)?.scheme.orEmpty().trim().lowercase(Locale.ROOT)
        }.getOrDefault("")

        if (scheme.isBlank()) return false

        val supportedSchemes = setOf(
            "http",
            "https",
            "rtsp",
            "rtmp",
            "udp",
            "file",
            "content"
        )
        return scheme !in supportedSchemes
    }

    // ------------------------------------------------------------------
    internal fun toHlsVariantUrl(originalUrl: String): String { return try {
        // Rewrites a TS live URL to its HLS form, keeping the query: ".../123.ts?token=1" becomes
        // ".../123.m3u8?token=1", and an extensionless ".../live/u/p/123" becomes
        // ".../live/u/p/123.m3u8". Blank and Xtream playlist URLs come back unchanged, HLS URLs
        // trimmed, and any failure returns the input.
        val raw = originalUrl.trim()
        if (raw.isBlank() || StreamUrlCompat.isXtreamPlaylistUrl(raw)) {
            originalUrl
        } else if (StreamUrlCompat.isHlsStreamUrl(raw)) {
            raw
        } else {
            val query = raw.substringAfter("?", "")
            val path = raw.substringBefore("?")
            val lastSegment = path.substringAfterLast('/')
            // A dot in the last path segment means it already has an extension, so "/live/" paths
            // with one are left alone.
            val hasMediaExtension = lastSegment.contains('.')
            val convertedPath = when {
                path.endsWith(".ts", ignoreCase = true) -> path.dropLast(3) + ".m3u8"
                path.endsWith(".mpegts", ignoreCase = true) -> path.dropLast(7) + ".m3u8"
                path.endsWith(".mpeg-ts", ignoreCase = true) -> path.dropLast(8) + ".m3u8"
                path.endsWith(".mpeg2ts", ignoreCase = true) -> path.dropLast(8) + ".m3u8"
                path.contains("/live/", ignoreCase = true) && !hasMediaExtension -> "$path.m3u8"
                else -> path
            }
            val sameExtension = if (query.isBlank()) convertedPath else "$convertedPath?$query"
            // Replaces only the value of output, type, format, extension or stream_type when it is
            // a TS synonym ending at &, # or the end: "?output=ts&x=1" becomes "?output=m3u8&x=1";
            // group 1 keeps the key.
            val normalizedQuery = Regex(
                pattern = "(?i)([?&](?:output|type|format|extension|stream_type)=)(?:ts|mpegts|mpeg-ts|mpeg2ts|mpeg2-ts)(?=(&|#|$))"
            )
            normalizedQuery.replace(sameExtension, "$1m3u8")
        }
    } catch (_: Throwable) {
        originalUrl
    } }

    /**
     * Off when the user picked "ts" as stream type, and otherwise allowed only on devices that
     * FireTvCompat reports via isFireTv or hasLeanback.
     */
    internal fun automaticHlsFallbackAllowed(context: Context?): Boolean {
        if (context == null) return false
        val selectedStreamType = runCatching {
            context.getSharedPreferences("player", Context.MODE_PRIVATE)
                .getString("player_stream_type", "auto")
                .orEmpty()
                .trim()
                .lowercase(Locale.ROOT)
        }.getOrDefault("auto")
        if (selectedStreamType == "ts") return false
        return FireTvCompat.isFireTv(context) || FireTvCompat.hasLeanback(context)
    }

    /**
     * rtsp and rtmp URLs never count as direct TS, whatever their path looks like.
     */
    internal fun looksLikeDirectLiveTs(url: String): Boolean {
        val raw = url.trim().lowercase(Locale.ROOT)
        return when {
            raw.isBlank() -> false
            raw.startsWith("rtsp://") || raw.startsWith("rtmp://") -> false
            else -> StreamUrlCompat.isMpegTsStreamUrl(url)
        }
    }

    /**
     * With P2P on, the URL is rewritten to its HLS variant since the P2P paths work on a manifest;
     * a preference failure returns the input.
     */
    private fun preferP2PManifestUrl(context: Context, originalUrl: String): String { return try {
        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        val p2pEnabled = prefs.getBoolean("p2p_enabled", prefs.getString("playback_mode", "iptv") == "p2p") || prefs.getString("playback_mode", "iptv") == "p2p"

        when {
            !p2pEnabled -> originalUrl
            else -> toHlsVariantUrl(originalUrl)
        }
    } catch (_: Throwable) {
        originalUrl
    } }

    /**
     * Result of P2P resolution: the URL to load, whether it goes through a P2P engine, whether the
     * media item must be typed as HLS, and the manifest URL to fall back to.
     */
    private data class PlaybackResolution(
        val url: String,
        val usesP2P: Boolean,
        val forceHls: Boolean = false,
        val nodeFallbackUrl: String = ""
    )

    /**
     * Tries the Cdnbye helper first, then the node gateway; a result is only used while the
     * captured generation is still current. Without P2P enabled in both the preferences and the
     * panel config it returns the original URL unchanged.
     */
    private fun resolveP2PPlaybackUrl(
        context: Context,
        player: ExoPlayer,
        originalUrl: String,
        entry: ChannelEntry,
        generation: Int
    ): PlaybackResolution { val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        val p2pFeatureEnabled = prefs.getBoolean("p2p_enabled", prefs.getString("playback_mode", "iptv") == "p2p") || prefs.getString("playback_mode", "iptv") == "p2p"
        if (!p2pFeatureEnabled || !P2PPanelConfigManager.isLocallyEnabled(context)) return PlaybackResolution(originalUrl, false)

        // Node P2P usa sempre manifest HLS; o endpoint é montado por P2PNodeGateway.buildManifestUrl().
        val hostKey = runCatching {
            val uri = Uri.parse(originalUrl)
            val host = uri.host.orEmpty()
            if (uri.port > 0) "$host:${uri.port}" else host
        }.getOrDefault("")
        /**
         * Prefers the entry's streamId, then a number in the URL, then the EPG channel id, the
         * name, and finally the URL's hash code.
         */
        val streamKey = entry.streamId.takeIf { it > 0 }?.toString()
            ?: extractStreamIdFromUrl(originalUrl).takeIf { it > 0 }?.toString()
            ?: entry.epgChannelId.ifBlank { entry.name.ifBlank { originalUrl.hashCode().toString() } }
        /**
         * Lower-cased with every run of other characters replaced by "_": host "example.com:8080"
         * and stream 123 give "live_example_com_8080_123", trimmed of leading and trailing
         * underscores and cut to 96 characters.
         */
        val roomId = ("live_" + listOf(hostKey, streamKey).filter { it.isNotBlank() }.joinToString("_"))
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_-]+"), "_")
            .trim('_')
            .take(96)

        if (roomId.isBlank()) return PlaybackResolution(originalUrl, false)

        val manifestUrl = preferP2PManifestUrl(context, originalUrl)
        val cdnbyeDirectUrl = runCatching {
            CdnbyeP2PHelper.resolve(context.applicationContext, player, manifestUrl, roomId)
        }.getOrDefault("")
        /**
         * A result from the helper is discarded if a newer switch started while it was resolving.
         */
        if (generation == playGeneration.get() && cdnbyeDirectUrl.isNotBlank()) {
            return PlaybackResolution(url = cdnbyeDirectUrl, usesP2P = true, forceHls = true, nodeFallbackUrl = manifestUrl)
        }

        if (!P2PNodeGateway.isConfigured(context)) return PlaybackResolution(originalUrl, false)

        /**
         * A blank manifest URL from the gateway ends P2P resolution with the original URL.
         */
        val p2pUrl = P2PNodeGateway.buildManifestUrl(context, originalUrl, roomId)
        if (p2pUrl.isBlank()) return PlaybackResolution(originalUrl, false)
        val started = runCatching { NodeP2PEngine.start(context.applicationContext, p2pUrl, roomId) }.getOrDefault("")
        if (generation == playGeneration.get() && started.isNotBlank()) {
            return PlaybackResolution(url = started, usesP2P = true, forceHls = true, nodeFallbackUrl = p2pUrl)
        }
        /**
         * When the node engine did not start or was superseded, it is stopped and the gateway
         * manifest is played directly, still typed as HLS, with usesP2P false.
         */
        NodeP2PEngine.stop()
        return PlaybackResolution(p2pUrl, false, forceHls = true)
    }

    /**
     * Main channel switch: resolve the URL, reject unsupported schemes, start a new generation,
     * publish the channel metadata, then either keep the already loaded URL, swap in the warm
     * player, or load the stream (through P2P if configured), and finally schedule the nudge,
     * failsafe, EPG refresh and heartbeat.
     */
    fun playEntry(context: Context, entry: ChannelEntry, index: Int = -1) {
        appContext = context.applicationContext

        val requestedUrl = entry.url.trim()
        val resolvedUrl = XtreamPlaybackUrlResolver.resolve(context, entry.url)
        val resolvedEntry = if (resolvedUrl == requestedUrl) entry else entry.copy(url = resolvedUrl)
        if (resolvedUrl.isBlank()) return
        val url = resolvedUrl
        // An unsupported scheme hides the spinner, shows a long toast and leaves the current
        // playback untouched.
        if (hasUnsupportedPlaybackScheme(url)) {
            hideLoading()
            try {
                Toast.makeText(
                    context.applicationContext,
                    "Formato P2P não suportado nesta versão",
                    Toast.LENGTH_LONG
                ).show()
            } catch (_: Throwable) {
            }
            return
        }
        val nowMs = SystemClock.elapsedRealtime()

        // Mesmo stream já ativo: ignora toque duplicado muito rápido.
        if (url == currentUrl && nowMs - lastSwitchAtMs < 250L) {
            // The duplicate-tap path only reattaches and resumes; no new generation is started.
            attachToView(context, attachedView)
            ensurePlayback(activePlayer)
            return
        }

        lastSwitchAtMs = nowMs

        // The new generation makes every pending task from the previous channel a no-op.
        val generation = playGeneration.incrementAndGet()
        renderedFirstFrameGeneration = -1
        surfaceGuardAttemptGeneration = -1
        internalFreezeAttempts = 0
        internalQualityAtFreeze = ""
        internalQualityCycles = 0
        lastInternalRecoveryAt = 0L

        // A default index of -1 marks a channel outside the playlist.
        currentIndex = index
        currentUrl = url
        currentName = resolvedEntry.name
        currentLogo = resolvedEntry.logo
        currentCategory = resolvedEntry.category
        currentEpgAlias = resolvedEntry.epgAlias
        currentStreamId = resolvedEntry.streamId
        currentEpgChannelId = resolvedEntry.epgChannelId
        currentCategoryId = resolvedEntry.categoryId

        // zera o EPG atual para não exibir programa do canal anterior
        // enquanto a atualização do novo canal ainda não retornou.
        val epgSource = resolvedEntry.epgAlias.ifBlank { resolvedEntry.name }
        currentEpgNow = EpgNowState(
            channelName = resolveEpgChannelName(epgSource)
        )

        // Shown at once, without the buffering debounce, and arms the failsafe for the new
        // generation.
        showLoading("switch")

        // notifica UI sobre a troca de canal
        notifyChannelChanged()

        val player = getActivePlayer(context)
        // The live 4K profile is applied to the active track selector before any media is loaded.
        TvPlaybackTuner.applyLive4kProfile(activeTrackSelector, subtitlesEnabled = false)
        // The per-generation fallback markers are re-armed for the new channel.
        decoderFallbackGeneration = -1
        deviceHlsFallbackGeneration = -1
        xuiPathFallbackGeneration = -1
        val activeUrl = try {
            player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        } catch (_: Exception) {
            ""
        }

        // The player already holds this exact URL: playback is resumed without reloading, and the
        // P2P flags are cleared.
        if (activeUrl == url) {
            activePlaybackUrl = url
            activePlaybackUsesP2P = false
            activeP2PNodeFallbackUrl = ""
            p2pFallbackGeneration = -1
            attachToView(context, attachedView)
            ensurePlayback(player)
            refreshEpgNowAsync(resolvedEntry.name)
            schedulePlaybackNudge(generation)
            scheduleLoadingFailsafe(generation)
            prepareWarmForNeighbors(context.applicationContext)
            startHeartbeatLoop()
            sendHeartbeat()
            return
        }

        // Warm swap only when the requested index equals warmedIndex; an index of -1 never
        // qualifies, so channels outside the playlist always load normally.
        if (shouldUseWarmPlayer(context) && warmPlayer != null && index >= 0 && index == warmedIndex) {
            swapWarmToActive(context, resolvedEntry, index)
            refreshEpgNowAsync(resolvedEntry.name)
            schedulePlaybackNudge(generation)
            scheduleLoadingFailsafe(generation)
            startHeartbeatLoop()
            sendHeartbeat()
            return
        }

        try {
            player.pause()
        } catch (_: Exception) {
        }

        try {
            player.playWhenReady = true

            // Falls back to the original URL with usesP2P false when P2P is not active.
            val playback = resolveP2PPlaybackUrl(context, player, url, resolvedEntry, generation)
            activePlaybackUrl = playback.url
            activePlaybackUsesP2P = playback.usesP2P
            activeP2PNodeFallbackUrl = playback.nodeFallbackUrl
            p2pFallbackGeneration = -1

            // On devices flagged by TvDeviceCompat the player is stopped and cleared first so the
            // codec is reset between channels.
            if (TvDeviceCompat.shouldResetCodecBetweenLiveStreams()) {
                try { player.stop() } catch (_: Exception) {}
                try { player.clearMediaItems() } catch (_: Exception) {}
            }
            player.setMediaItem(buildMediaItem(playback.url, forceHls = playback.forceHls), true)
            player.prepare()
        } catch (e: Exception) {
            hideLoading()
            throw e
        }

        try {
            player.play()
        } catch (_: Exception) {
        }

        // Attached after loading so the view binds to the player that now holds the new stream.
        attachToView(context, attachedView, currentAttachedFullScreen)
        prepareWarmForNeighbors(context.applicationContext)
        refreshEpgNowAsync(resolvedEntry.name)
        schedulePlaybackNudge(generation)
        scheduleLoadingFailsafe(generation)
        startHeartbeatLoop()
        sendHeartbeat()
    }

    // ------------------------------------------------------------------
    // PLAYBACK / NAVIGATION
    // ------------------------------------------------------------------
    fun playIndex(context: Context, index: Int) {
        // Out-of-range indices are ignored; the direction of travel is recorded so the warm
        // preload follows it.
        val safeEntry = playlist.getOrNull(index) ?: return
        val previousIndex = currentIndex
        if (previousIndex >= 0 && index != previousIndex) { lastMoveDirection = if (index > previousIndex) 1 else -1 }
        playEntry(context, safeEntry, index)
    }

    /**
     * Clearing the player first stops playEntry from taking its same-URL shortcut, and zeroing
     * lastSwitchAtMs bypasses the 250 ms guard. Returns false without a current entry or if
     * anything throws.
     */
    fun reapplyCurrentPlayback(context: Context): Boolean {
        val entry = getCurrentEntry() ?: return false
        return runCatching {
            lastSwitchAtMs = 0L
            activePlayer?.apply {
                pause()
                stop()
                clearMediaItems()
            }
            playEntry(context, entry, currentIndex)
            true
        }.getOrDefault(false)
    }

    /**
     * Unlike pauseAndDetach, this stops the heartbeat loop and reports a stopped state, keeps the
     * view bound and leaves the Cdnbye helper running.
     */
    fun pause() {
        try { NodeP2PEngine.pause() } catch (_: Throwable) {}
        stopHeartbeatLoop()
        sendHeartbeatStopped()
        try {
            activePlayer?.playWhenReady = false
            activePlayer?.pause()
        } catch (_: Exception) {
        }
    }

    /**
     * Releases both players, the P2P engines and the media session but keeps the playlist,
     * currentIndex, currentUrl and channel metadata, so resumeAndAttach can replay the same
     * channel later.
     */
    fun releasePlaybackResourcesPreservingState() {
        try { NodeP2PEngine.release() } catch (_: Throwable) {}
        try { CdnbyeP2PHelper.release() } catch (_: Throwable) {}
        stopHeartbeatLoop()
        sendHeartbeatStopped()
        // Incrementing both generations and clearing the main handler makes every pending
        // playback, EPG and warm task a no-op.
        playGeneration.incrementAndGet()
        epgGeneration.incrementAndGet()
        attachToken++
        mainHandler.removeCallbacksAndMessages(null)
        try { attachedView?.setPlayer(null) } catch (_: Exception) {}
        attachedView = null
        currentAttachedFullScreen = false
        releaseMediaSession()
        try {
            activePlayer?.removeListener(activeListener)
            activePlayer?.clearMediaItems()
            activePlayer?.release()
        } catch (_: Exception) {}
        activePlayer = null
        activeTrackSelector = null
        releaseWarmPlayer()
        warmedIndex = -1
        warmedEntryOverride = null
        activePlaybackUrl = ""
        activePlaybackUsesP2P = false
        activeP2PNodeFallbackUrl = ""
        p2pFallbackGeneration = -1
        decoderFallbackGeneration = -1
        xuiPathFallbackGeneration = -1
        renderedFirstFrameGeneration = -1
        surfaceGuardAttemptGeneration = -1
        internalFreezeAttempts = 0
        internalQualityAtFreeze = ""
        internalQualityCycles = 0
        lastInternalRecoveryAt = 0L
        // Reset de controle para preview/full. Não limpa a playlist nem o canal atual.
        fullScreenWarmEnabled = false
    }

    /**
     * Full teardown: like releasePlaybackResourcesPreservingState but also clears the playlist,
     * the current channel, the EPG snapshot, the UI callback and the stored context.
     */
    fun release() {
        try { NodeP2PEngine.release() } catch (_: Throwable) {}
        try { CdnbyeP2PHelper.release() } catch (_: Throwable) {}
        stopHeartbeatLoop()
        sendHeartbeatStopped()
        playGeneration.incrementAndGet()
        epgGeneration.incrementAndGet()
        attachToken++
        mainHandler.removeCallbacksAndMessages(null)

        try { attachedView?.setPlayer(null) } catch (_: Exception) {}
        attachedView = null

        releaseMediaSession()

        try {
            activePlayer?.removeListener(activeListener)
            activePlayer?.clearMediaItems()
            activePlayer?.release()
        } catch (_: Exception) {
        }
        activePlayer = null

        releaseWarmPlayer()
        warmedIndex = -1
        warmedEntryOverride = null

        currentIndex = -1
        playlistSignature = ""
        currentUrl = ""
        activePlaybackUrl = ""
        activePlaybackUsesP2P = false
        activeP2PNodeFallbackUrl = ""
        p2pFallbackGeneration = -1
        xuiPathFallbackGeneration = -1
        currentName = ""
        currentLogo = ""
        currentCategory = ""
        currentEpgAlias = ""
        currentStreamId = 0
        internalFreezeAttempts = 0
        internalQualityAtFreeze = ""
        internalQualityCycles = 0
        lastInternalRecoveryAt = 0L
        currentEpgChannelId = ""
        currentCategoryId = ""
        currentEpgNow = EpgNowState()

        renderedFirstFrameGeneration = -1
        surfaceGuardAttemptGeneration = -1

        playlist = emptyList()
        uiCallback = null
        // With no stored context, buildMediaItem uses the trimmed URL without resolving it until a
        // method taking a context stores one again.
        appContext = null
        fullScreenWarmEnabled = false
        currentAttachedFullScreen = false
        lastP2pRestartAtMs = 0L
    }
    /**
     * Exchanges roles: the warm player becomes active and the previous active player becomes the
     * warm one, paused 180 ms later and reused for the next preload. It does not change
     * playGeneration; callers do that first.
     */
    private fun swapWarmToActive(context: Context, entry: ChannelEntry, index: Int) {
        val warm = warmPlayer ?: return
        val safeUrl = XtreamPlaybackUrlResolver.resolve(context, entry.url)
        val safeEntry = if (safeUrl == entry.url.trim()) entry else entry.copy(url = safeUrl)
        // getActivePlayer may build a new player if none exists yet, which then becomes the warm
        // one.
        val oldPlayer = getActivePlayer(context)

        // Done under stateLock so getActivePlayer and hasReusableActivePlayback never see a
        // half-finished swap.
        synchronized(stateLock) {
            activePlayer = warm
            // A warm player whose selector is not a DefaultTrackSelector leaves
            // activeTrackSelector null.
            activeTrackSelector = warm.trackSelector as? DefaultTrackSelector
            warmPlayer = oldPlayer
            warmedIndex = -1
            warmedEntryOverride = null

            // The shared listener moves to the new active player and is removed from the old one
            // so its errors and buffering no longer drive the UI.
            installActiveListener(warm)
            try {
                warmPlayer?.removeListener(activeListener)
            } catch (_: Exception) {
            }
        }
        attachMediaSession(context.applicationContext, warm)

        // playPreparedEntry passes -1 here, so a promoted non-playlist entry disables next and
        // previous.
        currentIndex = index
        currentUrl = safeEntry.url.trim()
        activePlaybackUrl = currentUrl
        activePlaybackUsesP2P = false
        activeP2PNodeFallbackUrl = ""
        p2pFallbackGeneration = -1
        xuiPathFallbackGeneration = -1
        currentName = safeEntry.name
        currentLogo = safeEntry.logo
        currentCategory = safeEntry.category
        currentEpgAlias = safeEntry.epgAlias
        currentStreamId = safeEntry.streamId
        currentEpgChannelId = safeEntry.epgChannelId
        currentCategoryId = safeEntry.categoryId

        // limpa o EPG anterior antes de carregar o novo.
        val swapEpgSource = safeEntry.epgAlias.ifBlank { safeEntry.name }
        currentEpgNow = EpgNowState(channelName = resolveEpgChannelName(swapEpgSource))

        // Não reaplica mídia, não reseta o estado do player, não recria a view.
        // Apenas reconecta a mesma surface ao novo player já em READY.
        notifyChannelChanged()
        attachToView(context, attachedView, currentAttachedFullScreen)
        try {
            warm.playWhenReady = true
            warm.play()
        } catch (_: Exception) {
        }

        // O player antigo só é pausado depois da superfície já ter sido reaproveitada.
        mainHandler.postDelayed({
            try { oldPlayer.pause() } catch (_: Exception) {}
            try { oldPlayer.playWhenReady = false } catch (_: Exception) {}
        }, 180L)

        // The demoted player is now the warm one; prepareWarmForIndex replaces its media only if
        // the neighbour URL differs.
        prepareWarmForNeighbors(context.applicationContext)
    }

    // ------------------------------------------------------------------
    // WARM / PRELOAD
    // ------------------------------------------------------------------
    internal fun prepareWarmForNeighbors(context: Context?) {
        // Releases the warm player when warming is not allowed or there is no valid current index.
        if (context == null) return
        if (!shouldUseWarmPlayer(context) || playlist.isEmpty() || currentIndex !in playlist.indices) {
            releaseWarmPlayer()
            return
        }

        val nextIndex = if (currentIndex < playlist.lastIndex) currentIndex + 1 else -1
        val prevIndex = if (currentIndex > 0) currentIndex - 1 else -1
        // Prefers the neighbour in the last direction of travel, then the other side: at index 0
        // after moving back, the previous index is -1 so index 1 is chosen; at the last index the
        // previous one is used.
        val preferredIndex = when {
            lastMoveDirection > 0 && nextIndex >= 0 -> nextIndex
            lastMoveDirection < 0 && prevIndex >= 0 -> prevIndex
            nextIndex >= 0 -> nextIndex
            prevIndex >= 0 -> prevIndex
            else -> -1
        }

        if (preferredIndex >= 0 && preferredIndex in playlist.indices) {
            prepareWarmForIndex(context, preferredIndex)
        }
    }

    /**
     * Resolves the URL now but loads it in a main-thread post that a later warm request can
     * cancel; the warm player is built silent on first use.
     */
    private fun prepareWarmForIndex(context: Context, index: Int) {
        if (!shouldUseWarmPlayer(context)) return
        if (index !in playlist.indices || index == currentIndex) return
        // Nothing to do when this index is already warmed and the player exists.
        if (index == warmedIndex && warmPlayer != null) return

        val safeEntry = playlist[index]
        warmedEntryOverride = null
        val safeUrl = XtreamPlaybackUrlResolver.resolve(context, safeEntry.url)
        if (safeUrl.isBlank()) return
        // A warm player holding an unsupported scheme is released instead of loaded.
        if (hasUnsupportedPlaybackScheme(safeUrl)) {
            releaseWarmPlayer()
            warmedIndex = -1
            return
        }
        val generation = ++pendingWarmGeneration

        mainHandler.post {
            if (generation != pendingWarmGeneration) return@post
            try {
                if (warmPlayer == null) {
                    warmPlayer = buildPlayer(context.applicationContext, silent = true)
                }
                val wp = warmPlayer ?: return@post

                val existingUrl = try {
                    wp.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
                } catch (_: Exception) {
                    ""
                }

                if (existingUrl != safeUrl) {
                    try { wp.playWhenReady = false } catch (_: Exception) {}
                    try { wp.pause() } catch (_: Exception) {}
                    try { wp.stop() } catch (_: Exception) {}
                    try { wp.clearMediaItems() } catch (_: Exception) {}
                    wp.setMediaItem(buildMediaItem(safeUrl), true)
                    wp.prepare()
                }

                // The warm player is kept paused; warmedIndex is only updated after loading
                // succeeds, and set to -1 if any step throws.
                wp.playWhenReady = false
                try { wp.pause() } catch (_: Exception) {}
                warmedIndex = index
            } catch (_: Exception) {
                warmedIndex = -1
            }
        }
    }

    fun releaseWarmOnly() {
        releaseWarmPlayer()
    }

    /**
     * Each release step is wrapped separately so a failure does not stop the rest, and the index
     * marker is cleared with the player.
     */
    private fun releaseWarmPlayer() {
        try { warmPlayer?.stop() } catch (_: Exception) {}
        try { warmPlayer?.clearMediaItems() } catch (_: Exception) {}
        try { warmPlayer?.release() } catch (_: Exception) {}
        warmPlayer = null
        warmedIndex = -1
    }

    /**
     * One record per entry, fields trimmed and separated by "|", records ending in ";", e.g.
     * "u|n|l|c|a|7|e|k;"; an empty list gives "".
     */
    private fun buildPlaylistSignature(list: List<ChannelEntry>): String {
        if (list.isEmpty()) return ""
        val sb = StringBuilder(list.size * 32)
        list.forEach { item ->
            sb.append(item.url.trim()).append('|')
                .append(item.name.trim()).append('|')
                .append(item.logo.trim()).append('|')
                .append(item.category.trim()).append('|')
                .append(item.epgAlias.trim()).append('|')
                .append(item.streamId).append('|')
                .append(item.epgChannelId.trim()).append('|')
                .append(item.categoryId.trim())
                .append(';')
        }
        return sb.toString()
    }

    private fun isPhoneLike(context: Context?): Boolean {
        return try {
            val ctx = context
            // A smallest width under 700 dp counts as phone-like; a missing configuration assumes
            // 720 dp, which counts as TV.
            val sw = ctx?.resources?.configuration?.smallestScreenWidthDp ?: 720
            sw < 700
        } catch (_: Exception) {
            false
        }
    }

    /**
     * At most one bridge exists: the previous one is released before the new player gets its own,
     * and a failed creation leaves none.
     */
    private fun attachMediaSession(context: Context, player: ExoPlayer) {
        releaseMediaSession()
        mediaSessionBridge = runCatching {
            TvMediaSessionBridge(
                context = context.applicationContext,
                player = player,
                tag = "TheFullTV-Live"
            )
        }.getOrNull()
    }

    private fun releaseMediaSession() {
        runCatching { mediaSessionBridge?.release() }
        mediaSessionBridge = null
    }

    /**
     * silent builds the warm player: 3 s and 4.5 s data-source timeouts instead of 15 s and 20 s,
     * no audio focus handling, no noisy-audio handling, no foreground mode, and it does not
     * replace activeTrackSelector.
     */
    private fun buildPlayer(context: Context, silent: Boolean): ExoPlayer {
        // TV playback profile: the central tuner provides load control, renderers,
        // track selection and media source settings; the warm player uses smaller
        // data-source timeouts.
        val loadControl = TvPlaybackTuner.buildLoadControl(
            context = context,
            forLive = true,
            forWarm = silent
        )

        val renderersFactory = TvPlaybackTuner.buildRenderersFactory(context)

        val trackSelector = TvPlaybackTuner.buildTrackSelector(
            context = context,
            allow4k = false
        ).also { if (!silent) activeTrackSelector = it }

        val dataSourceFactory = PlaybackDataSourceFactory.create(
            context = context,
            connectTimeoutMs = if (silent) 3_000 else 15_000,
            readTimeoutMs = if (silent) 4_500 else 20_000
        )

        val mediaSourceFactory = TvPlaybackTuner.buildMediaSourceFactory(
            context = context,
            dataSourceFactory = dataSourceFactory,
            forLive = true
        )

        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(TvMediaAudioPolicy.attributes(), !silent)
            .build()
            .apply {
                setVideoChangeFrameRateStrategy(
                    TvPlaybackTuner.videoChangeFrameRateStrategy(context)
                )
                // Starts with playWhenReady true; warm preparation sets it back to false after
                // loading.
                playWhenReady = true
                // Phones scale to fit, other screens crop to fill, matching the resize mode set in
                // lockPlayerViewUi.
                videoScalingMode =
                    if (isPhoneLike(context))
                        C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                    else
                        C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING

                // Keeps the network awake while this player streams.
                setWakeMode(C.WAKE_MODE_NETWORK)
                // Playback state visual/controls belong only to the currently
                // attached player. Warm player must not subscribe OSD/audio.
                setHandleAudioBecomingNoisy(!silent)

                setPauseAtEndOfMediaItems(false)

                // Não solicitar foreground para o warm player.
                setForegroundMode(
                    !silent &&
                        TvPlaybackTuner.shouldRetainCodecInForeground(context)
                )
            }
    }
    /**
     * Single shared listener instance, moved between players by installActiveListener and
     * swapWarmToActive so only the active player reports.
     */
    private val activeListener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            // Marks the current generation as rendered, which stops the unforced surface guard and
            // hides the spinner.
            val generation = playGeneration.get()
            renderedFirstFrameGeneration = generation
            hideLoading()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // BUFFERING goes through the 900 ms debounce; READY and ENDED hide the spinner.
            if (playbackState == Player.STATE_BUFFERING) {
                // Debounce via showLoading("buffering")
                showLoading("buffering")
            } else if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                hideLoading()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Each step below returns after starting a retry; only when no step applies is the
            // spinner hidden and the error left in place.
            val generation = playGeneration.get()
            lastPlaybackErrorAt = SystemClock.elapsedRealtime()

            // Erros ligados a Dolby Vision/HDR apenas escondem o loading;
            // o player não é descartado aqui.
            if (ExoPlayerErrorRecovery.isDolbyVisionRelatedError(error)) {
                hideLoading()
                return
            }

            // Ordem de tentativa:
            //   1) variante de caminho Xtream
            //   2) TS direto para HLS local
            //   3) variantes Xtream da URL
            //   4) outra qualidade do mesmo canal na playlist
            // Com um dono externo de fallback de qualidade, os passos 3 e 4 não são feitos aqui.
            if (xuiPathFallbackGeneration != generation && !looksLikeDirectLiveTs(currentUrl)) {
                val currentFallbackUrl = activePlaybackUrl.ifBlank { currentUrl }
                val convertedUrl = TvPlaybackTuner.convertXuiDirectPathVariant(currentFallbackUrl).orEmpty()
                if (convertedUrl.isNotBlank()) {
                    xuiPathFallbackGeneration = generation
                    retryPlaybackWithUrl(convertedUrl, "variante De caminho xtream")
                    return
                }
            }

            // TS direto: tenta HLS local antes de mudar qualidade.
            if ((TvDeviceCompat.shouldAttemptLiveHlsFallback() || automaticHlsFallbackAllowed(getAppContextSafe())) && decoderFallbackGeneration != generation) {
                val currentFallbackUrl = activePlaybackUrl.ifBlank { currentUrl }
                if (looksLikeDirectLiveTs(currentFallbackUrl)) {
                    val hlsUrl = toHlsVariantUrl(currentFallbackUrl)
                    val hlsKind = hlsUrl.lowercase(Locale.ROOT)
                    if (hlsUrl.isNotBlank() && hlsUrl != currentFallbackUrl && hlsKind.contains("m3u8")) {
                        decoderFallbackGeneration = generation
                        retryPlaybackWithUrl(hlsUrl, "Fire TV · direct TS para HLS")
                        return
                    }
                }
            }

            // Step 3 tries the first non-blank variant that differs from currentUrl;
            // retryPlaybackWithUrl makes that variant the new currentUrl, so a later error builds
            // its variants from it.
            val xuiVariants = if (externalQualityFallbackOwnerId != 0) {
                emptyList()
            } else {
                TvPlaybackTuner.buildXuiFallbackUrls(currentUrl.trim())
            }
            val nextXuiIndex = xuiVariants.indexOfFirst { it.isNotBlank() && it != currentUrl.trim() }
            if (externalQualityFallbackOwnerId == 0 && nextXuiIndex >= 0) {
                retryPlaybackWithUrl(xuiVariants[nextXuiIndex], "variante Xtream ${nextXuiIndex + 1}")
                return
            }

            // Step 4 asks TvPlaybackTuner for another playlist entry of the same channel,
            // excluding the current URL; -1 means none.
            val qualityRetryIndex =
                if (externalQualityFallbackOwnerId != 0) -1
                else TvPlaybackTuner.findNextQualityFallbackIndex(
                    snapshot = playlist,
                    currentIndex = currentIndex,
                    currentChannelName = currentName,
                    triedChannelUrls = setOf(currentUrl)
                )

            if (qualityRetryIndex >= 0 && qualityRetryIndex in playlist.indices) {
                retryPlaybackWithIndex(qualityRetryIndex, "fallback de qualidade")
                return
            }

            hideLoading()
        }
    }

    private fun installActiveListener(player: ExoPlayer) {
        // Removing first makes sure the listener is never registered twice on the same player.
        player.removeListener(activeListener)
        player.addListener(activeListener)
    }

    /**
     * IDLE with media is prepared again, ENDED seeks back to 0, and then playback is resumed if it
     * is not running.
     */
    private fun ensurePlayback(player: ExoPlayer?) {
        if (player == null) return

        try {
            when (player.playbackState) {
                Player.STATE_IDLE -> {
                    if (player.currentMediaItem != null) player.prepare()
                }
                Player.STATE_ENDED -> {
                    player.seekTo(0L)
                }
            }
        } catch (_: Exception) {
        }

        try {
            if (!player.playWhenReady) player.playWhenReady = true
            if (!player.isPlaying) player.play()
        } catch (_: Exception) {
        }
    }

    /**
     * 700 ms after a switch, a READY player that is not playing is started; a BUFFERING player
     * only gets playWhenReady set.
     */
    internal fun schedulePlaybackNudge(generation: Int) {
        mainHandler.postDelayed({
            if (generation != playGeneration.get()) return@postDelayed
            val player = activePlayer ?: return@postDelayed
            try {
                when (player.playbackState) {
                    Player.STATE_READY -> {
                        if (!player.isPlaying) {
                            player.playWhenReady = true
                            player.play()
                        }
                    }
                    Player.STATE_BUFFERING -> {
                        player.playWhenReady = true
                    }
                }
            } catch (_: Exception) {
            }
        }, 700L)
    }

    /**
     * Turns off the built-in controller and buffering indicator, since the spinner is driven
     * through UiCallback, sets the resize mode and makes the view itself ignore clicks and long
     * clicks.
     */
    private fun lockPlayerViewUi(view: PlayerView) {
        try { view.setUseController(false) } catch (_: Exception) {}
        try { view.setControllerAutoShow(false) } catch (_: Exception) {}
        try { view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER) } catch (_: Exception) {}
        try {
            view.resizeMode = if (isPhoneLike(view.context)) {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        } catch (_: Exception) {}
        try { view.hideController() } catch (_: Exception) {}
        view.keepScreenOn = true
        view.setKeepContentOnPlayerReset(true)
        view.isClickable = false
        view.isLongClickable = false
    }

    /**
     * Escalating stall recovery, 6 s after it is armed, while the player is still BUFFERING or
     * IDLE: the first attempt kicks playback, the second tries an on-device HLS rewrite or another
     * quality, and any later attempt resets the counters and kicks playback again.
     */
    internal fun scheduleLoadingFailsafe(generation: Int) {
        mainHandler.postDelayed({
            if (generation != playGeneration.get()) return@postDelayed

            val player = activePlayer ?: run {
                hideLoading()
                return@postDelayed
            }

            // Any state other than BUFFERING or IDLE counts as recovered and just hides the
            // spinner.
            val buffering = player.playbackState == Player.STATE_BUFFERING
            val idle = player.playbackState == Player.STATE_IDLE

            if (!buffering && !idle) {
                hideLoading()
                return@postDelayed
            }

            val nowMs = SystemClock.elapsedRealtime()
            // Recovery runs at most once per 9 s. A follow-up failsafe that fires within 9 s of
            // the last recovery is posted again instead of acting, while playback is still wanted.
            if (nowMs - lastInternalRecoveryAt < 9_000L) {
                if (player.playWhenReady) scheduleLoadingFailsafe(generation)
                return@postDelayed
            }

            lastInternalRecoveryAt = nowMs
            internalFreezeAttempts++

            if (internalFreezeAttempts == 1) {
                try {
                    if (!player.playWhenReady) player.playWhenReady = true
                    if (player.playbackState == Player.STATE_IDLE && currentUrl.isNotBlank()) {
                        player.prepare()
                    }
                    player.play()
                } catch (_: Exception) {
                }
                return@postDelayed
            }

            // The HLS rewrite is only considered on the second attempt and once per generation, on
            // devices or settings that allow it.
            val eligibleForHlsRetry = (TvDeviceCompat.shouldAttemptLiveHlsFallback() || automaticHlsFallbackAllowed(getAppContextSafe())) &&
                internalFreezeAttempts == 2 && deviceHlsFallbackGeneration != generation
            val currentPlayingUrl = activePlaybackUrl.ifBlank { currentUrl }
            if (eligibleForHlsRetry && looksLikeDirectLiveTs(currentPlayingUrl)) {
                val hlsUrl = toHlsVariantUrl(currentPlayingUrl)
                val hlsKind = hlsUrl.lowercase(Locale.ROOT)

                if (hlsUrl.isNotBlank() && hlsUrl != currentPlayingUrl && hlsKind.contains("m3u8")) {
                    // Depois de 2 falhas em TS direto, converte no aparelho para HLS
                    // antes de mudar de qualidade.
                    deviceHlsFallbackGeneration = generation
                    try {
                        player.stop()
                        player.clearMediaItems()
                        player.setMediaItem(buildMediaItem(hlsUrl, forceHls = true), true)
                        activePlaybackUrl = hlsUrl
                        activePlaybackUsesP2P = false
                        player.playWhenReady = true
                        player.prepare()
                        player.play()
                        // Rearmed for the same generation, so the 9 s throttle above reposts it
                        // until recovery is due again.
                        scheduleLoadingFailsafe(generation)
                        return@postDelayed
                    } catch (_: Exception) {
                    }
                }
            }

            // The quality hop runs on the second attempt when no external owner exists and the
            // cycle limit is not reached; playIndex starts a new generation for the chosen entry.
            if (externalQualityFallbackOwnerId == 0 && internalFreezeAttempts == 2 &&
                internalQualityCycles < MAX_INTERNAL_QUALITY_CYCLES) {
                val idx  = currentIndex
                val snap = playlist
                val ctx  = getAppContextSafe()

                if (ctx != null && idx in snap.indices) {
                    val currentSpm = extractQualitySpm(snap[idx].name)
                    if (internalQualityAtFreeze.isBlank()) internalQualityAtFreeze = currentSpm

                    val spmNextIdx = findNextQualityIndexSpm(snap, idx, currentSpm)

                    if (spmNextIdx >= 0 && spmNextIdx != idx) {
                        // SSM: tenta próxima qualidade via playIndex (reset completo)
                        internalQualityCycles++
                        playIndex(ctx, spmNextIdx)
                        return@postDelayed
                    }
                }
            }

            // SSM: sem variante disponível ou ciclo encerrado —
            // reseta contadores e deixa o playback tentar se recuperar sozinho.
            internalQualityAtFreeze = ""
            // Counters are reset so the next stall starts again from the first attempt.
            internalQualityCycles   = 0
            internalFreezeAttempts  = 0
            try {
                if (!player.playWhenReady) player.playWhenReady = true
                if (player.playbackState == Player.STATE_IDLE && currentUrl.isNotBlank()) {
                    player.prepare()
                }
                player.play()
            } catch (_: Exception) {}
        }, 6_000L)
    }

    // ─────────────────────────────────────────────────────────────────
    // SSM: Helpers de Quality Ladder
    // ─────────────────────────────────────────────────────────────────

    private fun extractQualitySpm(name: String): String {
        // "FHD" or "1080" anywhere gives FHD and is checked first because "FHD" contains "HD"; HD
        // and SD need whitespace or "[" before and whitespace, "]" or the end after, so "Canal
        // [HD]" gives HD but "Canal HDTV" gives "".
        val u = name.uppercase()
        return when {
            u.contains("FHD") || u.contains("1080") -> "FHD"
            u.contains(Regex("(\\s|\\[)HD(\\s|]|$)")) -> "HD"
            u.contains(Regex("(\\s|\\[)SD(\\s|]|$)")) -> "SD"
            else -> ""
        }
    }

    /**
     * Strips quality tokens and bracketed text to get a base name ("Canal 5 [HD]" becomes "Canal
     * 5"), then looks for a same-base entry in a different quality, skipping
     * internalQualityAtFreeze. Returns -1 when none exists.
     */
    private fun findNextQualityIndexSpm(
        snap: List<ChannelEntry>,
        currentIdx: Int,
        currentQuality: String
    ): Int {
        val currentEntry = snap.getOrNull(currentIdx) ?: return -1
        val baseName = currentEntry.name
            .replace(
                Regex("\\b(FHD|HD|SD|AUTO|1080P?|720P?|480P?)\\b", RegexOption.IGNORE_CASE),
                ""
            )
            .replace(Regex("\\[.*?]"), "")
            .trim()

        // Searches downward first, then upward: from HD (position 1) the order is SD, unlabeled,
        // then FHD; from unlabeled (position 3) it is SD, HD, FHD.
        val qualityOrder  = listOf("FHD", "HD", "SD", "")
        val currentOrder  = qualityOrder.indexOf(currentQuality)
        // Tenta da próxima qualidade para baixo, depois retrocede
        val searchOrder   = ((currentOrder + 1) until qualityOrder.size).toList() +
                            (0 until currentOrder).reversed()

        for (ord in searchOrder) {
            val wantedQuality = qualityOrder[ord]
            if (wantedQuality == internalQualityAtFreeze) continue

            val found = snap.indexOfFirst { entry ->
                val entryBase = entry.name
                    .replace(
                        Regex("\\b(FHD|HD|SD|AUTO|1080P?|720P?|480P?)\\b", RegexOption.IGNORE_CASE),
                        ""
                    )
                    .replace(Regex("\\[.*?]"), "")
                    .trim()
                entryBase.equals(baseName, ignoreCase = true) &&
                extractQualitySpm(entry.name) == wantedQuality
            }
            // Base names compare ignoring case, and the first matching entry in playlist order
            // wins.
            if (found >= 0 && found != currentIdx) return found
        }
        return -1
    }

    /**
     * Tries three patterns in order and returns the first positive number: "...?stream_id=55"
     * gives 55, "/live/u/p/123.ts" gives 123, "/x/987.m3u8" gives 987. A number too large for Int
     * falls through to the next pattern; nothing found gives 0.
     */
    internal fun extractStreamIdFromUrl(rawUrl: String?): Int {
        val raw = rawUrl?.trim().orEmpty()
        if (raw.isBlank()) return 0

        val patterns = listOf(
            Regex("[?&](?:stream|stream_id|id)=([0-9]+)", RegexOption.IGNORE_CASE),
            Regex("/(?:live|movie|series)/[^/]+/[^/]+/([0-9]+)(?:\\.[^/?]+)?(?:\\?.*)?$", RegexOption.IGNORE_CASE),
            Regex("/([0-9]+)(?:\\.[^/?]+)?(?:\\?.*)?$")
        )
        for (regex in patterns) {
            val id = regex.find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (id != null && id > 0) return id
        }
        return 0
    }

    /**
     * Maps the entry onto a LiveItem and lets EpgManager decide the stream id; null gives 0.
     */
    internal fun resolveXtreamStreamId(entry: ChannelEntry?): Int {
        if (entry == null) return 0
        return EpgManager.resolveStreamId(
            LiveItem(
                nome = entry.name,
                logo = entry.logo,
                url = entry.url,
                epg = entry.epgAlias,
                categoria = entry.category,
                streamId = entry.streamId,
                epgChannelId = entry.epgChannelId,
                categoryId = entry.categoryId
            )
        )
    }

    // ─────────────────────────────────────────────────────────────────
    // HELPERS DE RETRY
    // ─────────────────────────────────────────────────────────────────

    // Recria o player após falha de decoder e reaplica a URL ativa.
    internal fun hardResetPlayerAfterDecoderFailure(generation: Int) {
        // A stale generation is ignored so a late decoder-failure report cannot rebuild the player
        // for a newer channel.
        if (generation != playGeneration.get()) return

        val ctx = getAppContextSafe() ?: return
        val savedView = attachedView
        val savedFullScreen = currentAttachedFullScreen
        val url = activePlaybackUrl.ifBlank { currentUrl }.trim()
        if (url.isBlank()) return

        // The old player is unbound from the saved view and released under stateLock, and
        // activePlayer is cleared so getActivePlayer builds a fresh one.
        synchronized(stateLock) {
            val oldPlayer = activePlayer
            releaseMediaSession()
            try { oldPlayer?.removeListener(activeListener) } catch (_: Throwable) {}
            try { if (savedView != null && savedView.player === oldPlayer) savedView.setPlayer(null) } catch (_: Throwable) {}
            try { oldPlayer?.stop() } catch (_: Throwable) {}
            try { oldPlayer?.clearMediaItems() } catch (_: Throwable) {}
            try { oldPlayer?.release() } catch (_: Throwable) {}
            activePlayer = null
        }

        try {
            val rebuilt = getActivePlayer(ctx)
            // The rebuilt player gets the full-HD fallback profile instead of the 4K profile
            // playEntry applies.
            TvPlaybackTuner.applyLiveFullHdFallback(activeTrackSelector, subtitlesEnabled = false)
            if (savedView != null) attachToView(ctx, savedView, savedFullScreen)
            rebuilt.stop()
            rebuilt.clearMediaItems()
            // The URL is reloaded without forcing a MIME type, and the generation is kept so the
            // caller's generation checks stay valid.
            rebuilt.setMediaItem(buildMediaItem(url), true)
            rebuilt.playWhenReady = true
            rebuilt.prepare()
            rebuilt.play()
            schedulePlaybackNudge(generation)
            scheduleLoadingFailsafe(generation)
        } catch (_: Throwable) {
            hideLoading()
        }
    }

    private fun retryPlaybackWithIndex(index: Int, label: String) {
        // The spinner is shown before playIndex, and nothing else happens without a context.
        uiCallback?.onShowLoading("buffering")
        val idx = index
        playIndex(getAppContextSafe() ?: return, idx)
    }

    /**
     * Reloads the active player with a new URL under a new generation. Unlike playEntry it keeps
     * currentIndex, the channel metadata and the fallback-generation markers, but replaces
     * currentUrl; it needs both an active player and a stored context.
     */
    private fun retryPlaybackWithUrl(url: String, label: String) {
        uiCallback?.onShowLoading("buffering")
        val player  = activePlayer ?: return
        val ctx     = appContext  ?: return
        val gen     = playGeneration.incrementAndGet()
        renderedFirstFrameGeneration  = -1
        surfaceGuardAttemptGeneration = -1
        internalFreezeAttempts        = 0
        lastInternalRecoveryAt        = 0L
        try {
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(buildMediaItem(url), true)
            currentUrl = url
            activePlaybackUrl = url
            activePlaybackUsesP2P = false
            player.playWhenReady = true
            player.prepare()
            player.play()
        } catch (_: Exception) {
            hideLoading(); return
        }
        attachToView(ctx, attachedView, currentAttachedFullScreen)
        schedulePlaybackNudge(gen)
        scheduleLoadingFailsafe(gen)
    }

    // ------------------------------------------------------------------
    // EPG - programa atual via Xtream pelo stream id
    // ------------------------------------------------------------------
    internal fun refreshEpgNowAsync(channelName: String) {
        // The name passed in is only used when the current entry has no name.
        refreshEpgNowFromXtream(channelName)
    }

    private fun resolveEpgNowFromLiveEpg(channel: String, candidates: List<String>, generation: Int) {
        val now = System.currentTimeMillis()
        val state = try {
            val ctx = appContext
            if (ctx == null) {
                EpgNowState(channelName = channel, title = "Sem EPG", fetchedAt = now)
            } else {
                val repo = IPTVRepo(ctx)
                val lookupName = channel.ifBlank { candidates.firstOrNull().orEmpty() }
                val program = LiveEpgManager.resolveDisplayState(
                    ctx,
                    repo,
                    getEpgHttpClient(),
                    lookupName,
                    candidates
                ).now
                if (program != null) {
                    EpgNowState(
                        channelName = channel.ifBlank { candidates.firstOrNull().orEmpty() },
                        title = program.title.trim().ifBlank { "Sem programação" },
                        timeText = LiveEpgManager.formatHour(program.startTime) + " - " +
                            LiveEpgManager.formatHour(program.endTime),
                        startTime = program.startTime,
                        endTime = program.endTime,
                        fetchedAt = now
                    )
                } else {
                    EpgNowState(
                        channelName = channel.ifBlank { candidates.firstOrNull().orEmpty() },
                        title = "Sem programação",
                        fetchedAt = now
                    )
                }
            }
        } catch (_: Exception) {
            EpgNowState(
                channelName = channel.ifBlank { candidates.firstOrNull().orEmpty() },
                title = "Sem EPG",
                fetchedAt = now
            )
        }
        if (generation == epgGeneration.get()) {
            currentEpgNow = state
        }
    }

    /**
     * Builds a LiveItem from the current entry, resolves its stream id, starts a new EPG
     * generation, and publishes "Sem EPG" when the id or the saved credentials are missing;
     * otherwise it publishes any cached entry at once and republishes from the cache when the
     * fetch completes.
     */
    private fun refreshEpgNowFromXtream(channelName: String) {
        // Drops results from an older generation. Times arrive in seconds and are multiplied by
        // 1000; timeText joins start and end with " - " only when both are present, e.g. "20:00 -
        // 21:00".
        fun publish(generation: Int, channel: String, entry: EpgManager.EpgEntry?) {
            if (generation != epgGeneration.get()) return

            currentEpgNow = if (entry != null) {
                EpgNowState(
                    channelName = channel,
                    title = entry.currentProgram?.trim().orEmpty().ifBlank { "Sem programação" },
                    timeText = "${entry.currentStart}${if (entry.currentStart.isNotBlank() && entry.currentEnd.isNotBlank()) " - " else ""}${entry.currentEnd}".trim(),
                    startTime = entry.startTimestamp * 1000L,
                    endTime = entry.stopTimestamp * 1000L,
                    fetchedAt = System.currentTimeMillis()
                )
            } else {
                EpgNowState(
                    channelName = channel,
                    title = "Sem EPG",
                    fetchedAt = System.currentTimeMillis()
                )
            }
        }

        val ctx = appContext ?: run {
            // Without a context the EPG snapshot is cleared to its empty default.
            currentEpgNow = EpgNowState()
            return
        }

        val entry = getCurrentEntry()
        // The entry's name wins over the name passed in; the other fields become empty strings
        // when there is no current entry.
        val safeName = entry?.name?.trim().orEmpty().ifBlank { channelName.trim() }
        val safeLogo = entry?.logo?.trim().orEmpty()
        val safeUrl = entry?.url?.trim().orEmpty()
        val safeAlias = entry?.epgAlias?.trim().orEmpty()
        val safeCategory = entry?.category?.trim().orEmpty()
        val safeEntryStreamId = entry?.streamId ?: 0
        val safeEpgChannelId = entry?.epgChannelId?.trim().orEmpty()
        val safeCategoryId = entry?.categoryId?.trim().orEmpty()

        val live = LiveItem(
            nome = safeName,
            logo = safeLogo,
            url = safeUrl,
            epg = safeAlias,
            categoria = safeCategory,
            streamId = safeEntryStreamId,
            epgChannelId = safeEpgChannelId,
            categoryId = safeCategoryId
        )

        val streamId = resolveXtreamStreamId(entry)
        val fetchLive = live.copy(streamId = streamId)
        val channel = live.nome.ifBlank { currentName.trim().ifBlank { channelName.trim() } }

        // The generation is bumped before any early return, so a fetch still running for an
        // earlier channel cannot publish.
        val generation = epgGeneration.incrementAndGet()

        if (streamId <= 0) {
            currentEpgNow = EpgNowState(
                channelName = channel,
                title = "Sem EPG",
                fetchedAt = System.currentTimeMillis()
            )
            return
        }

        val saved = AuthSessionManager.getSavedCredentials(ctx)
        if (!saved.isComplete()) {
            currentEpgNow = EpgNowState(
                channelName = channel,
                title = "Sem EPG",
                fetchedAt = System.currentTimeMillis()
            )
            return
        }

        val cache = EpgManager.getCachedEpg(streamId)
        if (cache != null) {
            publish(generation, channel, cache)
        }

        // The callback ignores its argument and re-reads the cache, so whatever the fetch stored
        // there is what gets published.
        EpgManager.fetchEpgAsync(fetchLive, saved.dns, saved.username, saved.password) { _ ->
            publish(generation, channel, EpgManager.getCachedEpg(streamId))
        }
    }

    private fun fetchEpgFromApi(channelName: String): List<EPGItem> {
        val resolvedName = resolveEpgChannelName(channelName)
        val url = EpgUrlResolver.buildChannelUrl(resolvedName)
        val request = Request.Builder().url(url).get().build()
        val response = getEpgHttpClient().newCall(request).execute()
        return response.use { http ->
            if (!http.isSuccessful) return emptyList()
            val body = http.body?.string().orEmpty()
            if (body.isBlank()) return emptyList()

            val array = try {
                when {
                    body.trim().startsWith("[") -> JSONArray(body)
                    else -> {
                        val obj = JSONObject(body)
                        when {
                            obj.has("data") && obj.opt("data") is JSONArray -> obj.optJSONArray("data")
                            obj.has("epg") && obj.opt("epg") is JSONArray -> obj.optJSONArray("epg")
                            obj.has("results") && obj.opt("results") is JSONArray -> obj.optJSONArray("results")
                            obj.has("items") && obj.opt("items") is JSONArray -> obj.optJSONArray("items")
                            else -> JSONArray()
                        }
                    }
                }
            } catch (_: Exception) {
                JSONArray()
            }

            buildList(array.length()) {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val title =
                        item.optString("title").ifBlank {
                            item.optString("program").ifBlank {
                                item.optString("name")
                            }
                        }

                    val startTime = item.extractTime(
                        "startTime",
                        "start",
                        "start_time",
                        "inicio"
                    )

                    val endTime = item.extractTime(
                        "endTime",
                        "end",
                        "end_time",
                        "fim"
                    )

                    if (startTime > 0L && endTime > startTime) {
                        add(
                            EPGItem(
                                title = title,
                                startTime = startTime,
                                endTime = endTime
                            )
                        )
                    }
                }
            }.sortedBy { it.startTime }
        }
    }

    private fun JSONObject.extractTime(vararg keys: String): Long {
        for (key in keys) {
            val value = opt(key) ?: continue

            when (value) {
                is Number -> {
                    val raw = value.toLong()
                    if (raw > 0L) {
                        return if (raw <= 9_999_999_999L) raw * 1000L else raw
                    }
                }

                is String -> {
                    parseAnyDate(value)
                        .takeIf { it > 0L }
                        ?.let { return it }
                }
            }
        }

        return 0L
    }
    private fun parseAnyDate(vararg values: String): Long {
        val candidates = values.asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }

        for (raw in candidates) {
            raw.toLongOrNull()?.let { num ->
                return if (num <= 9_999_999_999L) num * 1000L else num
            }

            val patterns = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "dd/MM/yyyy HH:mm:ss",
                "dd/MM/yyyy HH:mm"
            )

            for (pattern in patterns) {
                try {
                    val format = SimpleDateFormat(pattern, Locale.getDefault()).apply {
                        timeZone = TimeZone.getDefault()
                    }
                    format.parse(raw)?.time?.let { return it }
                } catch (_: Exception) {
                }
            }
        }

        return 0L
    }

    /**
     * Removes one trailing quality tag per form, in this order: "(HD)", "[HD]", then " - HD", " |
     * HD", " / HD" or " HD". "Canal 5 HD [SD]" loses " [SD]" and then " HD", giving "Canal 5".
     */
    private fun resolveEpgChannelName(channelName: String?): String {
        val raw = channelName?.trim().orEmpty()
        if (raw.isBlank()) return ""

        val normalized = raw
            .replace(Regex("\\s+\\((FHD|HD|SD|AUTO)\\)$", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s+\\[(FHD|HD|SD|AUTO)\\]$", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s+[-|/]?\\s*(FHD|HD|SD|AUTO)$", RegexOption.IGNORE_CASE), "")
            .trim()

        return normalized
    }

    private fun formatHour(timeMs: Long): String {
        return try {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeMs))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Sends, then reposts itself every 10 s until stopHeartbeatLoop clears the handler.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            sendHeartbeat()
            heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    internal fun startHeartbeatLoop() {
        // Removing first keeps a repeated start from creating a second chain.
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        heartbeatHandler.post(heartbeatRunnable)
    }

    private fun stopHeartbeatLoop() {
        // Clears the whole heartbeatHandler queue, which only the heartbeat loop uses.
        heartbeatHandler.removeCallbacksAndMessages(null)
    }

    internal fun sendHeartbeat() = sendHeartbeatInternal(stopped = false)

    internal fun sendHeartbeatStopped() = sendHeartbeatInternal(stopped = true)

    /**
     * Skips sending without a stored user that has a non-blank "mac". The form is built on the
     * calling thread from the current fields; only the POST runs on heartbeatExecutor, and its
     * response and any error are ignored.
     */
    private fun sendHeartbeatInternal(stopped: Boolean) {
        val ctx = appContext ?: getAppContextSafe() ?: return
        val savedUser = try {
            UserDB.getInstance(ctx).get()
        } catch (_: Exception) {
            null
        } ?: return

        val mac = savedUser["mac"]?.trim().orEmpty()
        if (mac.isBlank()) return

        val player = activePlayer
        // A stopped heartbeat reports position, duration and is_playing as 0; an unset or negative
        // duration, as on live streams, is sent as 0.
        val positionMs = if (stopped) 0L else (try { player?.currentPosition ?: 0L } catch (_: Exception) { 0L })
        val durationMs = if (stopped) 0L else (try {
            val value = player?.duration ?: 0L
            if (value == C.TIME_UNSET || value < 0L) 0L else value
        } catch (_: Exception) { 0L })
        val isPlaying = if (stopped) "0" else (try {
            if (player?.isPlaying == true) "1" else "0"
        } catch (_: Exception) { "0" })

        val body = FormBody.Builder()
            .add("mac", mac)
            // revendedor_id guardado no branding do painel.
            .add("revendedor_id", ctx.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).getInt("revendedor_id", 0).coerceAtLeast(0).toString())
            .add("device_type", "tv")
            .add("content_type", "live")
            .add("content_title", currentName)
            .add("content_logo", currentLogo)
            .add("content_url", currentUrl)
            .add("position_ms", positionMs.toString())
            .add("duration_ms", durationMs.toString())
            .add("is_playing", isPlaying)
            .add("app_screen", "SharedPlayerManager")
            .add("app_version", getAppVersionSafe(ctx))
            .build()

        heartbeatExecutor.execute {
            try {
                val request = Request.Builder()
                    .url(VxEndpointRuntime.Api.HEARTBEAT)
                    .post(body)
                    .build()

                getHeartbeatHttpClient().newCall(request).execute().use {
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun getAppVersionSafe(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        } catch (_: Exception) {
            "1.0"
        }
    }

    /**
     * Switches a failing P2P stream to its manifest URL, at most once per generation and only for
     * the current generation; the flags change before reloading, so a failed reload is not
     * retried. Returns true when the reload calls did not throw.
     */
    internal fun fallbackFromP2PToDirect(player: ExoPlayer, generation: Int): Boolean {
        if (!activePlaybackUsesP2P || generation != playGeneration.get()) return false
        if (p2pFallbackGeneration == generation) return false
        val directUrl = activeP2PNodeFallbackUrl.trim()
        if (directUrl.isBlank()) return false

        p2pFallbackGeneration = generation
        activePlaybackUsesP2P = false
        activePlaybackUrl = directUrl

        return try {
            player.pause()
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(buildMediaItem(directUrl, forceHls = true), true)
            player.prepare()
            player.playWhenReady = true
            player.play()
            true
        } catch (_: Throwable) {
            false
        }
    }

    internal fun getAppContextSafe(): Context? {
        return try {
            // Prefers the attached view's application context, then the stored one.
            attachedView?.context?.applicationContext ?: appContext
        } catch (_: Exception) {
            appContext
        }
    }

    /**
     * forceTs wins over forceHls, and without either the "player_stream_type" preference decides.
     * Xtream playlist URLs never get a MIME type; in "auto" or any unknown mode the type comes
     * from the URL, e.g. ".m3u8" gives HLS and a TS URL gives video/mp2t, and anything else is
     * left for ExoPlayer to detect.
     */
    fun buildMediaItem(url: String, forceHls: Boolean = false, forceTs: Boolean = false): MediaItem {
        val ctx = appContext
        val safeUrl = if (ctx == null) url.trim() else XtreamPlaybackUrlResolver.resolve(ctx, url)
        val mode = when {
            forceTs -> "ts"
            forceHls -> "m3u8"
            else -> ctx?.getSharedPreferences("player", Context.MODE_PRIVATE)
                ?.getString("player_stream_type", "auto") ?: "auto"
        }
        // Xtream playlist URLs keep automatic type detection; other URLs get a
        // MIME type from the selected mode or from their extension.
        val mime = if (StreamUrlCompat.isXtreamPlaylistUrl(safeUrl)) null else when (mode) {
            "ts" -> "video/mp2t"
            "m3u8" -> "application/x-mpegURL"
            else -> when {
                StreamUrlCompat.isHlsStreamUrl(safeUrl) -> "application/x-mpegURL"
                StreamUrlCompat.isMpegTsStreamUrl(safeUrl) -> "video/mp2t"
                else -> null
            }
        }
        return if (mime != null) {
            MediaItem.Builder()
                .setUri(Uri.parse(safeUrl))
                .setMimeType(mime)
                .build()
        } else {
            MediaItem.fromUri(Uri.parse(safeUrl))
        }
    }
}
