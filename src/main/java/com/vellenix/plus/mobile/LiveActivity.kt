/*
 * Runs the mobile live-TV screen, which has a category list, a channel list and an embedded
 * ExoPlayer preview with EPG, favorite, quality and cast controls. Categories and channels load
 * from IPTVRepo on a two-thread executor, and their results are posted back through mainHandler.
 * Raw LiveItem rows then pass through filtrar, which groups them by a normalized base name into
 * GroupedLiveChannel entries with one ChannelVariant per quality. selecionarCanal updates the
 * header and EPG and, when asked, starts playback through tocarCanal. Fullscreen hands the running
 * player to PlayerActivityTv through LivePlayerHandoff and takes it back in onActivityResult or
 * onResume, while abrindoTelaCheia and lifecyclePlaybackAllowed gate preview playback.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.vellenix.plus.AppBackgroundManager
import com.vellenix.plus.R
import com.vellenix.plus.TvMediaAudioPolicy
import com.vellenix.plus.player.StreamUrlCompat
import java.io.File
import java.net.URI
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Regex
import kotlin.text.RegexOption
import okhttp3.Cache
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * One OkHttp Cache object for the whole process, held outside the activity so every LiveActivity
 * instance reuses it; httpCacheFor creates it on first use.
 */
private var sharedHttpCache: Cache? = null

/**
 * Synchronized so two threads calling this at the same moment cannot both see null and build two
 * Cache objects on the same directory. The first caller's dir wins, and later dir arguments are
 * ignored. The size is 50 MiB, that is 52,428,800 bytes.
 */
@Synchronized
private fun httpCacheFor(dir: File): Cache =
    sharedHttpCache ?: Cache(dir, 50L * 1024L * 1024L).also { sharedHttpCache = it }

/**
 * All view and list mutation happens on the main thread. Repository, grouping, M3U and network
 * work runs on exec, and its results come back through mainHandler.post, guarded by
 * isFinishing/isDestroyed checks.
 */
class LiveActivity : Activity() {

    /**
     * One playable stream of a grouped channel. priority comes from qualityPriority, and lower
     * values sort first, so an HD variant (0) comes before an FHD one (1).
     */
    data class ChannelVariant(
        val item: LiveItem,
        val qualityLabel: String,
        val priority: Int
    )

    /**
     * Every LiveItem whose parsed base name reduces to the same key, which is the lowercase
     * alphanumeric form from normalizarTextoCanalBase. The key is how the current channel is found
     * again after a refilter or a return from fullscreen.
     */
    private data class GroupedLiveChannel(
        val key: String,
        val displayName: String,
        val logo: String,
        val category: String,
        val variants: List<ChannelVariant>
    ) {
        fun defaultVariant(): ChannelVariant {
            // minByOrNull keeps the first of several equal priorities, and agruparCanais already
            // sorts variants by priority, so the result is the head of the list. agruparCanais
            // only creates a group after adding its first variant. On an empty list, first()
            // throws NoSuchElementException.
            return variants.minByOrNull { it.priority } ?: variants.first()
        }
    }

    /**
     * Output of parseChannelName: the name with trailing quality tags removed, plus a label that
     * is FHD, UHD, 4K, HD, SD or empty.
     */
    private data class ParsedChannelName(
        val baseName: String,
        val qualityLabel: String
    )

    /**
     * Holds canaisAgrupadosFiltrados by reference, so the activity changes that list in place and
     * then calls notifyDataSetChanged. Rows are built in code instead of inflated from a layout,
     * and every tap goes to onClick with the bound group.
     */
    private class CanalMarqueeAdapter(
        private val ctx: Activity,
        private val items: List<GroupedLiveChannel>,
        private val credentialsProvider: () -> Triple<String, String, String>,
        private val onClick: (GroupedLiveChannel) -> Unit
    ) : BaseAdapter() {

        /**
         * Child views of a row, kept in the row's tag so recycled rows skip findViewById and
         * rebuilding.
         */
        private class Holder(
            val root: View,
            val logo: ImageView,
            val nome: TextView
        ) {
            /**
             * Stream id of the default variant last bound to this row; getView overwrites it on
             * every bind.
             */
            var boundStreamId: Int = 0
        }

        override fun getCount(): Int = items.size

        /**
         * Out-of-range positions get an empty placeholder group so the non-null Any return type
         * holds.
         */
        override fun getItem(position: Int): Any = items.getOrNull(position)
            ?: GroupedLiveChannel(
                key = "",
                displayName = "",
                logo = "",
                category = "",
                variants = emptyList()
            )

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Only a new row is built and styled. The binding part below runs on every call, for new
         * and recycled rows alike.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val holder: Holder
            val view: View

            if (convertView == null) {
                // Rows have a fixed height of 58dp with 11dp horizontal and 8dp vertical padding.
                // At density 2.0 the row is 116 px tall.
                val root = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    val horizontalPadding = dp(11, ctx)
                    val verticalPadding = dp(8, ctx)
                    setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                    gravity = Gravity.CENTER_VERTICAL
                    background = ctx.getDrawable(R.drawable.mobile_bg_live_row_premium_selector)
                    isClickable = true
                    layoutParams = AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(58, ctx)
                    )
                }

                // The logo is a 40dp square inside a badge background with 5dp padding on each
                // side, so the drawable gets 30dp.
                val logo = ImageView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        dp(40, ctx),
                        dp(40, ctx)
                    )
                    background = ctx.getDrawable(R.drawable.mobile_bg_live_logo_badge)
                    setPadding(
                        dp(5, ctx),
                        dp(5, ctx),
                        dp(5, ctx),
                        dp(5, ctx)
                    )
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }

                val textArea = LinearLayout(ctx).apply {
                    // A width of 0 with weight 1 makes the text column take whatever width the
                    // logo and padding leave.
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply {
                        marginStart = dp(10, ctx)
                    }
                    orientation = LinearLayout.VERTICAL
                }

                // A marquee only scrolls on a single-line, horizontally scrolling TextView in the
                // selected state. marqueeRepeatLimit -1 makes it repeat forever.
                val nome = TextView(ctx).apply {
                    setTextColor(Color.WHITE)
                    textSize = 13.5f
                    includeFontPadding = false
                    setSingleLine(true)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.MARQUEE
                    marqueeRepeatLimit = -1
                    isSelected = true
                    setHorizontallyScrolling(true)
                }

                textArea.addView(nome)
                root.addView(logo)
                root.addView(textArea)

                holder = Holder(root, logo, nome)
                root.tag = holder
                view = root
            } else {
                // This cast holds because every row this adapter hands out carries a Holder tag.
                holder = convertView.tag as Holder
                view = convertView
            }

            // Positions past the end return the row unbound.
            val c = items.getOrNull(position) ?: return view
            val streamId = c.defaultVariant().item.streamId

            holder.nome.text = c.displayName
            // isSelected is set again on each bind because a recycled row may have lost the
            // selected state that keeps the marquee running.
            holder.nome.isSelected = true
            holder.boundStreamId = streamId

            // Glide's clear runs before the default icon is set, so a load still pending for this
            // recycled row's previous channel cannot replace the icon later.
            if (c.logo.isBlank()) {
                try {
                    Glide.with(ctx).clear(holder.logo)
                } catch (_: Exception) {
                }
                holder.logo.setImageResource(R.drawable.mobile_ic_channel_default)
            } else {
                // Loading into() an ImageView cancels any earlier Glide request on it. The
                // override asks for a bitmap at the row's 40dp pixel size.
                Glide.with(ctx)
                    .load(c.logo)
                    .override(dp(40, ctx), dp(40, ctx))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .into(holder.logo)
            }

            // The listener is replaced on every bind so a recycled row reports the channel now at
            // its position.
            view.setOnClickListener {
                onClick(c)
            }

            return view
        }

        private fun dp(dp: Int, context: Activity): Int {
            // The result is truncated, not rounded: 11dp at density 2.625 is 28.875, which becomes
            // 28 px.
            return (dp * context.resources.displayMetrics.density).toInt()
        }
    }

    /**
     * Reuses the platform simple_list_item_1 row and restyles its text1 into a single-line white
     * marquee on every getView.
     */
    private class CategoriaMarqueeAdapter(
        context: Activity,
        private val items: List<String>
    ) : ArrayAdapter<String>(
        context,
        android.R.layout.simple_list_item_1,
        items
    ) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val tv = view.findViewById<TextView>(android.R.id.text1)

            // The background and padding are set on every call, so recycled rows get them too.
            view.background = view.context.getDrawable(R.drawable.mobile_bg_live_row_premium_selector)
            // The constructor's context parameter is not a property, so context here is
            // ArrayAdapter's getContext(), which returns the Activity passed in; that is why it
            // can be cast.
            view.setPadding(
                0,
                dp(3, context as Activity),
                0,
                dp(3, context as Activity)
            )

            // The outer view gets 3dp vertical padding and the text gets 16dp horizontal and 14dp
            // vertical padding, at the same 13.5sp size as the channel rows.
            tv.apply {
                setSingleLine(true)
                maxLines = 1

                ellipsize = TextUtils.TruncateAt.MARQUEE
                marqueeRepeatLimit = -1

                isSelected = true
                setHorizontallyScrolling(true)

                includeFontPadding = false
                textSize = 13.5f
                setTextColor(Color.WHITE)
                setPadding(
                    dp(16, context as Activity),
                    dp(14, context as Activity),
                    dp(16, context as Activity),
                    dp(14, context as Activity)
                )
            }

            return view
        }

        private fun dp(dp: Int, context: Activity): Int {
            return (dp * context.resources.displayMetrics.density).toInt()
        }
    }

    /**
     * Every lateinit view below is assigned in onCreate before any listener or loader can touch
     * it.
     */
    private lateinit var playerView: PlayerView
    private lateinit var listCategorias: ListView
    private lateinit var listCanais: ListView
    private lateinit var mainContainer: LinearLayout
    private lateinit var btnPerfil: ImageView
    private lateinit var btnCastLive: ImageView
    private lateinit var edtSearch: EditText
    private lateinit var logoTop: ImageView
    private lateinit var imgLoading: ImageView
    private lateinit var txtEpgAgora: TextView
    private lateinit var epgProgressContainer: View
    private lateinit var epgProgressFill: View
    private lateinit var imgCanalLogo: ImageView
    private lateinit var txtCanalNome: TextView
    private lateinit var btnFavoriteChannel: ImageView
    private lateinit var btnChannelQuality: Button

    /**
     * This is true only between onResume and onPause/onStop, and it is cleared while fullscreen
     * opens. startDirectPreview and the delayed M3U callback check it before playing. Volatile
     * makes writes on the main thread visible to other threads.
     */
    @Volatile
    private var lifecyclePlaybackAllowed: Boolean = false
    /**
     * This is the URL actually given to the player, which can be a resolved playlist entry or the
     * alternate path from onPlayerError. currentUrl holds the selected source, and
     * alternateXtreamLivePath works from this one.
     */
    private var activePlayerUrl: String = ""

    /**
     * Reloaded from UserDB in onCreate and onResume. Any blank value turns off EPG loading, the
     * EPG guide and the alternate-path retry.
     */
    private var xtreamDns = ""
    private var xtreamUser = ""
    private var xtreamPass = ""

    private lateinit var player: ExoPlayer
    private lateinit var repo: IPTVRepo
    /**
     * For non-guests, indices 0 and 1 are the fixed Continue and Favorites entries, and the real
     * categories start at index 2.
     */
    private val categorias = ArrayList<String>()
    /**
     * canais holds the raw items of the open category or fixed list. canaisAgrupadosFiltrados is
     * the grouped, search-filtered view the channel adapter shows.
     */
    private val canais = ArrayList<LiveItem>()
    private val canaisAgrupadosFiltrados = ArrayList<GroupedLiveChannel>()

    private lateinit var categoriasAdapter: CategoriaMarqueeAdapter
    private lateinit var canaisAdapter: CanalMarqueeAdapter

    /**
     * Set to the unresolved source before any playlist lookup and replaced by the resolved URL
     * afterwards. tocarCanal compares it against the source to drop late lookup results.
     */
    private var currentUrl: String = ""
    private var canalAtualNome: String = ""
    /**
     * carregarEPG compares against this before applying a fetched result, so EPG data for a
     * channel the user has already left is dropped.
     */
    private var canalAtualStreamId: Int = 0
    private var canalAtualAgrupado: GroupedLiveChannel? = null
    private var varianteAtual: ChannelVariant? = null

    private val PREF_CONTINUE = "continue_live"
    private val KEY_CONTINUE = "lista_continue"
    private val PREF_LIVE_STATE = "live_category_state"
    private val KEY_LAST_CATEGORY = "last_live_category"

    /**
     * When categories are re-applied, this in-memory choice takes precedence over the saved
     * preference.
     */
    private var categoriaAtualSelecionada: String = ""
    /**
     * Re-applied by every loader, so switching category keeps the current search filter.
     */
    private var ultimoTextoBusca: String = ""

    private val mainHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    /**
     * Two worker threads are shared by the loaders, grouping, playlist resolution and the expiry
     * check. onDestroy shuts them down.
     */
    private val exec = Executors.newFixedThreadPool(2)
    /**
     * Each filtrar call takes a new number, and only the result whose number is still current
     * reaches the list.
     */
    private val filtroVersion = AtomicInteger(0)

    private var epgSelecionadoRunnable: Runnable? = null

    /**
     * Each carregarEPG call takes a new number, so answers to older requests are ignored.
     */
    private val epgRequestVersion = AtomicInteger(0)

    /**
     * Built on first use, which happens in resolverM3uCompat on an executor thread. It uses a 10 s
     * connect timeout, 15 s read and write timeouts and the shared 50 MiB cache in
     * live_http_cache.
     */
    private val http: OkHttpClient by lazy {
        val cacheDir = File(mobileCacheDir, "live_http_cache")

        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .cache(httpCacheFor(cacheDir))
            .build()
    }

    /** Cliente HTTP usado na verificação de vencimento. */
    private val panelHttp: OkHttpClient by lazy { PanelHttpClientFactory() }

    /**
     * Glide's override is in pixels, so the top logo is decoded at 130×130 px and the channel logo
     * at 96×96 px, whatever the screen density.
     */
    private val logoOptions: RequestOptions = RequestOptions()
        .override(130, 130)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .fitCenter()

    private val canalLogoOptions: RequestOptions = RequestOptions()
        .override(96, 96)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .fitCenter()

    /**
     * Limits onPlayerError to one alternate-path retry per channel start. tocarCanal clears it
     * each time a channel starts.
     */
    private var xuiPathFallbackTried = false

    /**
     * The header name and the EPG line use the same endless marquee settings as the list rows.
     */
    private fun prepararViewsTexto() {
        txtCanalNome.apply {
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1
            isSelected = true
            setHorizontallyScrolling(true)
        }

        txtEpgAgora.apply {
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1
            isSelected = true
            setHorizontallyScrolling(true)
        }
    }

    /**
     * When the read fails or a key is missing, the value becomes an empty string, which every
     * caller treats as having no credentials.
     */
    private fun carregarCredenciaisXtream() {
        val creds = try {
            UserDB(this).get()
        } catch (_: Exception) {
            null
        }

        xtreamDns = creds?.get("dns")?.trim().orEmpty()
        xtreamUser = creds?.get("username")?.trim().orEmpty()
        xtreamPass = creds?.get("password")?.trim().orEmpty()
    }

    /**
     * For the channel on screen, this prefers the variant the user picked. If FHD variant 502 is
     * active it returns 502, while any other channel returns its default variant's id.
     */
    private fun streamIdParaEpg(canal: GroupedLiveChannel): Int {
        val variant = if (canal.key == canalAtualAgrupado?.key) {
            varianteAtual
        } else {
            null
        }

        return variant?.item?.streamId?.takeIf { it > 0 }
            ?: canal.defaultVariant().item.streamId
    }

    /**
     * Posted so the container has been laid out before its width is read. With a width of 300 px,
     * p 0.5 gives 150 px, p 0.0005 gives 0 which is raised to 1 px so a started program still
     * shows, and p 0 gives 0. An unmeasured container gives 0.
     */
    private fun atualizarBarraEpg(progress: Float) {
        val p = progress.coerceIn(0f, 1f)

        epgProgressContainer.post {
            val total = epgProgressContainer.width
            val params = epgProgressFill.layoutParams
            params.width = if (total > 0) {
                (total * p).toInt().coerceAtLeast(if (p > 0f) 1 else 0)
            } else {
                0
            }
            epgProgressFill.layoutParams = params
        }
    }

    /**
     * The guide opens only with a positive stream id and all three credentials present; otherwise
     * a tap on the EPG line does nothing.
     */
    private fun abrirGuiaEpgAtual() {
        val streamId = canalAtualStreamId
        if (streamId <= 0 || xtreamDns.isBlank() || xtreamUser.isBlank() || xtreamPass.isBlank()) {
            return
        }

        EpgGuideDialog.show(
            this,
            canalAtualNome,
            streamId,
            xtreamDns,
            xtreamUser,
            xtreamPass
        )
    }

    /**
     * The preload and the display use identical RequestOptions, so both requests share one Glide
     * cache key for the logo.
     */
    private fun prepararLogoTopo() {
        val logoUrl = BaseUrl.apiImage("logo.png")

        Glide.with(this)
            .load(logoUrl)
            .apply(logoOptions)
            .preload()

        Glide.with(this)
            .load(logoUrl)
            .apply(logoOptions)
            .into(logoTop)
    }

    @OptIn(UnstableApi::class)
    private fun prepararPlayer() {
        // The buffers are kept short: a 2 s minimum, a 6 s maximum, 1 s buffered before playback
        // starts and 1.5 s after a rebuffer, so that switching channels starts fast.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(2000, 6000, 1000, 1500)
            .build()

        // A fixed TV user agent with 10 s connect and 15 s read timeouts. Cross-protocol redirects
        // let a stream redirect between http and https.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Android TV)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(15_000)

        // DefaultDataSource sends http(s) URIs to httpFactory and handles the other URI schemes
        // itself.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        TvMediaAudioPolicy.configure(player, true)

        playerView.player = player
        // There is no on-screen controller; a tap on the view goes to the click listener in
        // prepararEventos, which opens fullscreen.
        playerView.useController = false
        playerView.keepScreenOn = true

        player.addListener(object : Player.Listener {
            // Shows the loading GIF while buffering and hides it once ready. Other states leave it
            // as it is, and errors hide it in onPlayerError.
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> imgLoading.visibility = View.VISIBLE
                    Player.STATE_READY -> imgLoading.visibility = View.GONE
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Tenta uma única vez o caminho Xtream alternativo antes de esconder o carregamento
                if (!xuiPathFallbackTried) {
                    // alternateXtreamLivePath returns its input when it cannot rewrite, so the
                    // inequality check ends the retry chain. startDirectPreview then records alt
                    // as activePlayerUrl.
                    val alt = alternateXtreamLivePath(activePlayerUrl)
                    if (alt.isNotBlank() && alt != activePlayerUrl) {
                        xuiPathFallbackTried = true
                        currentUrl = alt
                        startDirectPreview(alt)
                        return
                    }
                }
                imgLoading.visibility = View.GONE
            }
        })
    }

    /**
     * Deriva uma URL alternativa do stream ao vivo a partir do trecho user/pass do caminho atual.
     * Devolve a própria URL quando não há alternativa.
     */
    private fun alternateXtreamLivePath(rawUrl: String): String {
        if (rawUrl.isBlank() || xtreamDns.isBlank() || xtreamUser.isBlank() || xtreamPass.isBlank()) return rawUrl
        // Any exception, such as a malformed URI, yields rawUrl. return@runCatching leaves only
        // this lambda, so every early exit below also yields rawUrl.
        return runCatching {
            val uri = URI(rawUrl)
            // A path like /live/u/p/1234.ts splits into the segments live, u, p and 1234.ts; empty
            // pieces from double slashes are dropped.
            val segments = (uri.path ?: "").split('/').filter { it.isNotBlank() }
            // At least user, password and file segments are needed, so shorter paths are not
            // rewritten.
            if (segments.size < 3) return@runCatching rawUrl

            // Divide em streamId + extensão (ex.: "1234.ts" -> 1234, "ts")
            fun splitFile(file: String): Pair<String, String?> {
                // With no dot the whole name is the id and the extension is null. "a.b.ts" gives
                // the id "a" and the extension "b.ts".
                val streamId = file.substringBefore('.').trim()
                val ext = file.substringAfter('.', "").trim()
                return streamId to ext.takeIf { it.isNotBlank() }
            }

            // Identifica se estamos num path /live/user/pass/<resource>
            val liveIndex = segments.indexOfFirst { it.equals("live", ignoreCase = true) }

            // The branch with a live segment needs three more segments after it. For
            // live/u/p/1234.ts, liveIndex is 0 and the size 4 is over 3, so with u and p matching
            // the stored credentials the path comes from legacyXuiLiveStream with "1234" and "ts".
            val newPath: String = if (liveIndex >= 0 && segments.size > liveIndex + 3) {
                // The comparison is exact and case-sensitive against the stored user and password;
                // a URL made for another account is left alone.
                if (segments[liveIndex + 1] != xtreamUser || segments[liveIndex + 2] != xtreamPass) {
                    return@runCatching rawUrl
                }
                val (streamId, ext) = splitFile(segments[liveIndex + 3])
                if (streamId.isBlank()) return@runCatching rawUrl
                XtreamUrlBuilder.legacyXuiLiveStream(xtreamDns, xtreamUser, xtreamPass, streamId, ext)
            } else {
                // Other paths must end in user/password/file, as in /u/p/1234.ts. The earlier size
                // check keeps lastIndex - 2 at zero or above.
                if (segments[segments.lastIndex - 2] != xtreamUser ||
                    segments[segments.lastIndex - 1] != xtreamPass
                ) {
                    return@runCatching rawUrl
                }
                val (streamId, ext) = splitFile(segments.last())
                val ext2 = ext?.lowercase(Locale.US)
                // Only a missing extension or one of the listed MPEG-TS/HLS extensions is
                // rewritten. 1234.mp4, for example, returns rawUrl.
                if (streamId.isBlank() ||
                    (ext2 != null && ext2 !in setOf("ts", "mpegts", "mpeg-ts", "mpeg2ts", "mpeg2-ts", "m3u8"))
                ) {
                    return@runCatching rawUrl
                }
                XtreamUrlBuilder.stream(xtreamDns, xtreamUser, xtreamPass, "live", streamId, ext)
            }

            // The original raw query and fragment are copied onto the new path unchanged.
            StringBuilder().apply {
                append(newPath)
                uri.rawQuery?.takeIf { it.isNotBlank() }?.let { append('?').append(it) }
                uri.rawFragment?.takeIf { it.isNotBlank() }?.let { append('#').append(it) }
            }.toString()
        }.getOrDefault(rawUrl)
    }

    private fun prepararAdapters() {
        categoriasAdapter = CategoriaMarqueeAdapter(
            this,
            categorias
        )

        // The channel list reads the filtered grouped list by reference. A tap always starts from
        // the group's default variant, not from the quality chosen earlier.
        canaisAdapter = CanalMarqueeAdapter(
            this,
            canaisAgrupadosFiltrados,
            { Triple(xtreamDns, xtreamUser, xtreamPass) },
            { canalAgrupado ->
                val variant = canalAgrupado.defaultVariant()

                // A guest never gets a preview: the channel is selected without playback and goes
                // straight to fullscreen as a public channel.
                if (GuestMode.isGuest(this)) {
                    selecionarCanal(canalAgrupado, variant, false)
                    abrirPlayerCanalPublico(canalAgrupado, variant)
                } else {
                    val mesmoCanal = canalAgrupado.key == canalAtualAgrupado?.key
                    // currentUrl may already be the resolved playlist entry, so the variant's own
                    // URL is also matched against the active variant.
                    val mesmaUrl = currentUrl == variant.item.url || varianteAtual?.item?.url == variant.item.url
                    val tocando = player.playbackState == Player.STATE_READY && player.isPlaying

                    // A tap on the channel already playing opens fullscreen; any other tap selects
                    // it and starts the preview.
                    if (mesmoCanal && mesmaUrl && tocando) {
                        abrirTelaCheia()
                    } else {
                        selecionarCanal(canalAgrupado, variant, true)
                    }
                }
            }
        )

        listCategorias.adapter = categoriasAdapter
        listCanais.adapter = canaisAdapter
    }

    private fun transmitirCanalAtualNaTv() {
        // With nothing selected, the device chooser still opens so the user can connect before
        // picking a channel.
        val url = currentUrl.trim()
        if (url.isBlank()) {
            Toast.makeText(this, "Escolha um canal para transmitir", Toast.LENGTH_SHORT).show()
            CastMediaHelper.openDeviceChooser(this)
            return
        }
        // The poster is the active variant's logo when present, otherwise the group logo.
        val poster = varianteAtual?.item?.logo?.takeIf { it.isNotBlank() }
            ?: canalAtualAgrupado?.logo.orEmpty()
        val subtitle = canalAtualAgrupado?.category.orEmpty()
        CastMediaHelper.castOrConnect(
            this,
            canalAtualNome.ifBlank { "Canal ao vivo" },
            subtitle.ifBlank { "Ao vivo" },
            url,
            poster,
            true,
            false
        )
    }

    private fun prepararEventos() {
        btnPerfil.setOnClickListener { SideMenuHelper.open(this) }
        btnCastLive.setOnClickListener { transmitirCanalAtualNaTv() }

        // Fullscreen opens from the name or the video only while something is actually playing.
        txtCanalNome.setOnClickListener {
            if (currentUrl.isNotEmpty() && player.isPlaying) abrirTelaCheia()
        }

        txtEpgAgora.setOnClickListener {
            abrirGuiaEpgAtual()
        }

        btnChannelQuality.setOnClickListener {
            mostrarMenuQualidades()
        }

        btnFavoriteChannel.setOnClickListener {
            alternarFavoritoCanalAtual()
        }

        playerView.setOnClickListener {
            if (currentUrl.isNotEmpty() && player.isPlaying) abrirTelaCheia()
        }

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Debounced by 180 ms: each keystroke cancels the pending search, so typing four
            // letters quickly runs filtrar once with the final text.
            override fun afterTextChanged(s: Editable?) {
                ultimoTextoBusca = s?.toString().orEmpty()
                searchRunnable?.let { mainHandler.removeCallbacks(it) }
                searchRunnable = Runnable { filtrar(ultimoTextoBusca) }
                mainHandler.postDelayed(searchRunnable!!, 180)
            }
        })

        // Only a user tap saves the category for next time; the automatic opening in
        // aplicarCategoriasNaTela does not.
        listCategorias.setOnItemClickListener { _, _, pos, _ ->
            abrirCategoriaPorIndice(index = pos, persistir = true)
        }
    }

    private fun abrirTela(intent: Intent) {
        GuestMode.openOrBlock(this, intent)
    }

    private fun marcarMenuSelecionado(menuId: Int) {
        AppAccentManager.styleBottomMenu(this, menuId)
    }

    private fun configurarMenu() {
        MobileBottomNav.bind(this, MobileBottomNav.Item.NONE)
    }

    private fun carregarCategorias() {
        // Runs entirely on exec. A failed warm-up is ignored, and a failed listing becomes an
        // empty list, so the screen still shows the fixed entries.
        exec.execute {
            try {
                repo.warmLiveFastAccess()
            } catch (_: Exception) {
            }

            val listaBase = try {
                repo.listLiveCategories()
            } catch (_: Exception) {
                emptyList()
            }

            try {
                val listaFinalOrdenada = ordenarCategoriasLivePremium(listaBase)

                // The finishing check stops a late result from touching views of an activity that
                // is closing.
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    aplicarCategoriasNaTela(listaFinalOrdenada)
                }

                // Runs on this same worker thread after the post, so the cached list reaches the
                // screen before any network refresh.
                atualizarCategoriasLiveEmSegundoPlano()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Rebuilds the whole category list and reopens a category, which triggers a new channel load.
     * This happens both on first load and after a background refresh that changed the list.
     */
    private fun aplicarCategoriasNaTela(listaFinalOrdenada: List<String>) {
        categorias.clear()

        // The fixed entries are left out for guests, which shifts every real category down by two.
        if (!GuestMode.isGuest(this)) {
            categorias.add("▶ Continuar Assistindo")
            categorias.add("⭐ Favoritos")
        }

        categorias.addAll(listaFinalOrdenada)

        categoriasAdapter.notifyDataSetChanged()

        if (categorias.isNotEmpty()) {
            val posicao = escolherIndiceCategoriaInicial()
            listCategorias.setItemChecked(posicao, true)
            listCategorias.setSelection(posicao)
            // persistir is false because this is an automatic choice, not a user tap.
            abrirCategoriaPorIndice(index = posicao, persistir = false)
        }
    }

    /**
     * The order is: the in-memory choice, then the saved preference, each matched
     * case-insensitively, then the first category containing the hard-coded keyword, then index 2
     * for a non-guest with more than two entries, else 0. A non-guest with five entries and no
     * match opens index 2, the first real category.
     */
    private fun escolherIndiceCategoriaInicial(): Int {
        val prefs = mobileSharedPreferences(PREF_LIVE_STATE, Context.MODE_PRIVATE)
        val ultimaCategoria = categoriaAtualSelecionada.ifBlank {
            prefs.getString(KEY_LAST_CATEGORY, "").orEmpty()
        }

        if (ultimaCategoria.isNotBlank()) {
            val encontrado = categorias.indexOfFirst { it.equals(ultimaCategoria, ignoreCase = true) }
            if (encontrado >= 0) return encontrado
        }

        val telecine = categorias.indexOfFirst { it.contains("telecine", ignoreCase = true) }
        if (telecine >= 0) return telecine

        return if (!GuestMode.isGuest(this) && categorias.size > 2) 2 else 0
    }

    private fun abrirCategoriaPorIndice(index: Int, persistir: Boolean) {
        // An index out of range does nothing.
        val categoria = categorias.getOrNull(index) ?: return
        categoriaAtualSelecionada = categoria

        // The fixed entries are matched by exact label. They get their own loaders and are never
        // saved as the last category.
        when (categoria) {
            "▶ Continuar Assistindo" -> carregarContinuarAssistindo()
            "⭐ Favoritos" -> carregarFavoritos()
            else -> {
                if (persistir) {
                    mobileSharedPreferences(PREF_LIVE_STATE, Context.MODE_PRIVATE).edit()
                        .putString(KEY_LAST_CATEGORY, categoria)
                        .apply()
                }
                carregarCanais(categoria)
            }
        }
    }

    /**
     * Called on an exec thread. The network refresh runs at most once every 6 hours, that is
     * 21,600,000 ms, measured from the timestamp in live_fast_cache.
     */
    private fun atualizarCategoriasLiveEmSegundoPlano() {
        try {
            val fastCache = mobileSharedPreferences("live_fast_cache", Context.MODE_PRIVATE)
            val ultimaAtualizacao = fastCache.getLong("live_categories_refresh_at", 0L)
            val agora = System.currentTimeMillis()

            if (agora - ultimaAtualizacao < 6 * 60 * 60 * 1000L) return

            val categoriasApi = try {
                repo.listLiveCategoriesFromXtreamApi()
            } catch (_: Exception) {
                emptyList()
            }

            // An empty API answer leaves the timestamp unchanged, so the next screen load tries
            // again.
            if (categoriasApi.isEmpty()) return

            try {
                repo.saveLiveCategoriesOrder(categoriasApi)
            } catch (_: Exception) {
            }

            fastCache.edit().putLong("live_categories_refresh_at", agora).apply()

            // Reads back the repository's list after saving the new order; if that read fails, the
            // raw API list is used.
            val agoraLista = try {
                repo.listLiveCategories()
            } catch (_: Exception) {
                categoriasApi
            }

            val listaFinalOrdenada = ordenarCategoriasLivePremium(agoraLista)

            mainHandler.post {
                if (isFinishing || isDestroyed) return@post

                // The first two entries are dropped before comparing, since for a non-guest they
                // are the fixed ones. An equal list is not re-applied, which would otherwise
                // reopen the category and reload channels.
                val listaAtual = categorias.drop(2)
                if (listaAtual == listaFinalOrdenada) return@post

                aplicarCategoriasNaTela(listaFinalOrdenada)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Trims names, drops blanks and splits them in stable order into normal, 24-hour and adult
     * groups; the adult test wins over the 24-hour one. ["Adult 24h", "News", "Cine 24h"] becomes
     * ["News", "Cine 24h", "Adult 24h"].
     */
    private fun ordenarCategoriasLivePremium(originais: List<String>): List<String> {
        if (originais.isEmpty()) return emptyList()

        val base = originais
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val normais = mutableListOf<String>()
        val categorias24h = mutableListOf<String>()
        val adulto = mutableListOf<String>()

        base.forEach { categoria ->
            val c = categoria.lowercase(Locale("pt", "BR"))

            val ehAdulto = c.contains("adult") ||
                    c.contains("xxx") ||
                    c.contains("+18") ||
                    c.contains("18+")

            val eh24 = c.contains("24h") ||
                    c.contains("24 h") ||
                    c.contains("24horas") ||
                    c.contains("24 horas") ||
                    c.contains("[24h]") ||
                    c.contains("| 24")

            when {
                ehAdulto -> adulto.add(categoria)
                eh24 -> categorias24h.add(categoria)
                else -> normais.add(categoria)
            }
        }

        return normais + categorias24h + adulto
    }

    private fun carregarContinuarAssistindo() {
        // Rebuilds Continue Watching from the saved JSON array, most recent first, filling gaps
        // from the channel database. Any exception, such as corrupt JSON, drops the whole load and
        // leaves the previous list on screen.
        exec.execute {
            try {
                val prefs = mobileSharedPreferences(PREF_CONTINUE, Context.MODE_PRIVATE)
                val json = prefs.getString(KEY_CONTINUE, "[]") ?: "[]"
                val array = JSONArray(json)

                val temp = ArrayList<LiveItem>()

                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)

                    val url = obj.optString("url")
                    // The lookup is by URL first and falls back to the saved name.
                    val infoBanco = repo.getLiveChannelByUrl(url)
                        ?: repo.getLiveChannelByName(obj.optString("nome"))

                    // optString and optInt use the database value only when the key is missing
                    // from the saved object. A blank saved URL is replaced by the database URL,
                    // and the category always comes from the database.
                    temp.add(
                        LiveItem(
                            obj.optString("nome"),
                            obj.optString("logo", infoBanco?.logo ?: ""),
                            url.ifBlank { infoBanco?.url ?: "" },
                            "",
                            infoBanco?.categoria ?: "",
                            obj.optInt("streamId", infoBanco?.streamId ?: 0)
                        )
                    )
                }

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    // The swap happens on the main thread, and filtrar is called with the current
                    // search text so the grouped list and the selection follow.
                    canais.clear()
                    canais.addAll(temp)
                    filtrar(ultimoTextoBusca)
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun carregarFavoritos() {
        // Same pattern as the category loader: a repository failure leaves the old list in place.
        exec.execute {
            try {
                val lista = repo.listFavoriteLive()

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    canais.clear()
                    canais.addAll(lista)
                    filtrar(ultimoTextoBusca)
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun carregarCanais(categoria: String) {
        // The category name is passed to the repository as shown on screen, already trimmed by
        // ordenarCategoriasLivePremium.
        exec.execute {
            try {
                val lista = repo.listLiveByCategory(categoria)

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    canais.clear()
                    canais.addAll(lista)
                    filtrar(ultimoTextoBusca)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The first channel starts playing only when nothing has been played yet (currentUrl is
     * blank); otherwise its details are shown and the current playback continues. An empty list
     * clears the header.
     */
    private fun selecionarPrimeiroCanal() {
        if (canaisAgrupadosFiltrados.isNotEmpty()) {
            val primeiro = canaisAgrupadosFiltrados[0]
            val variant = primeiro.defaultVariant()
            listCanais.setSelection(0)
            selecionarCanal(primeiro, variant, currentUrl.isBlank())
        } else {
            limparCanalSelecionado()
        }
    }

    /**
     * Must run on the main thread because it snapshots canais and the current selection; calls
     * from other threads repost themselves.
     */
    private fun filtrar(txt: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { filtrar(txt) }
            return
        }

        // The snapshots below are taken on the main thread, so the worker reads its own copies and
        // never the live lists.
        val versao = filtroVersion.incrementAndGet()
        val query = txt.trim()
        // The query goes through the same name parsing as the channels, so a quality word is
        // stripped: "Cine HD" searches for "cine".
        val normalized = normalizarChaveCanal(query)
        val listaOriginal = ArrayList(canais)
        val keyAtual = canalAtualAgrupado?.key
        val urlAtual = currentUrl
        val qualidadeAtual = varianteAtual?.qualityLabel.orEmpty()

        exec.execute {
            val agrupadaBase = try {
                agruparCanais(listaOriginal)
            } catch (_: Exception) {
                emptyList()
            }

            val agrupada = try {
                if (normalized.isBlank()) {
                    agrupadaBase
                } else {
                    // A group matches on a case-insensitive substring of its display name or on
                    // the normalized form. "Canal-Um" matches the query "canal um" through
                    // "canalum".
                    agrupadaBase.filter {
                        it.displayName.contains(query, ignoreCase = true) ||
                                normalizarTextoCanalBase(it.displayName).contains(normalized)
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }

            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                // A newer filtrar call has started, so this result is stale and is dropped.
                if (versao != filtroVersion.get()) return@post

                canaisAgrupadosFiltrados.clear()
                canaisAgrupadosFiltrados.addAll(agrupada)
                canaisAdapter.notifyDataSetChanged()

                // If the current channel is still in the list, it stays selected without
                // restarting playback. The variant is chosen by the same URL, then the same
                // quality label, then the default.
                val agrupadoAtual = keyAtual
                    ?.let { key -> canaisAgrupadosFiltrados.firstOrNull { it.key == key } }

                if (agrupadoAtual != null) {
                    val variantMesmaUrl = agrupadoAtual.variants.firstOrNull { it.item.url == urlAtual }
                    val variant = variantMesmaUrl
                        ?: agrupadoAtual.variants.firstOrNull { it.qualityLabel == qualidadeAtual }
                        ?: agrupadoAtual.defaultVariant()

                    selecionarCanal(agrupadoAtual, variant, false)
                    return@post
                }

                // The current channel was filtered out, so the first one is shown instead.
                selecionarPrimeiroCanal()
            }
        }
    }

    private fun isPlainM3uUrl(url: String): Boolean {
        return StreamUrlCompat.isXtreamPlaylistUrl(url)
    }

    /**
     * When StreamUrlCompat recognizes the URL as HLS or MPEG-TS, the MIME type is set explicitly
     * so the media source factory does not have to infer the format from the URI.
     */
    @OptIn(UnstableApi::class)
    private fun criarMediaItemCompat(url: String): MediaItem {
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

    /**
     * Resolve URLs M3U para a primeira URL de stream da lista.
     * Executar sempre fora da thread principal.
     */
    private fun resolverM3uCompat(url: String): String {
        // Anything StreamUrlCompat does not flag as a playlist URL is returned unchanged without a
        // request.
        if (!isPlainM3uUrl(url)) return url

        // OkHttp's builder throws on an unparsable URL; in that case the original string is
        // returned.
        val req = try {
            Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android TV) ExampleTV")
                .header(
                    "Accept",
                    "audio/x-mpegurl, application/x-mpegURL, application/vnd.apple.mpegurl, text/plain, */*"
                )
                .build()
        } catch (_: Exception) {
            return url
        }

        try {
            // use closes the response on every exit, including the early returns.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return url

                val reader = resp.body?.charStream()?.buffered() ?: return url
                var line: String?
                var lines = 0

                // Reads at most 10,000 lines, skipping a leading BOM, blank lines and #
                // directives.
                while (reader.readLine().also { line = it } != null) {
                    lines++
                    if (lines > 10_000) break

                    val v = line.orEmpty()
                        .removePrefix("\uFEFF")
                        .trim()

                    if (v.isBlank() || v.startsWith("#")) continue

                    if (v.startsWith("http://", true) ||
                        v.startsWith("https://", true) ||
                        v.endsWith(".m3u8", true) ||
                        v.endsWith(".ts", true) ||
                        v.endsWith(".mpegts", true) ||
                        v.contains("/")
                    ) {
                        return if (v.contains("://")) v else URI(url).resolve(v).toString()
                    }
                }
            }
        } catch (_: Throwable) {
            // fallback abaixo
        }

        return url
    }

    private fun startDirectPreview(url: String) {
        // Returns silently unless the activity is resumed, not opening fullscreen and not closing,
        // so late callbacks cannot start audio in the background.
        if (!lifecyclePlaybackAllowed || abrindoTelaCheia || isFinishing || isDestroyed) return
        try {
            // Recorded before playback so onPlayerError derives its alternate path from this URL.
            activePlayerUrl = url
            // Stopping and clearing first makes the player drop the previous stream before the new
            // item is prepared.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(criarMediaItemCompat(url))
            player.prepare()
            player.playWhenReady = true
        } catch (_: Exception) {
            imgLoading.visibility = View.GONE
        }
    }

    private fun tocarCanal(url: String?, cardLogo: String?) {
        // A blank or null URL leaves the current playback untouched.
        val target = url?.trim().orEmpty()
        if (target.isBlank()) return

        // currentUrl is set to the source before resolution so that the async branch can tell
        // whether the user picked another channel meanwhile.
        currentUrl = target
        xuiPathFallbackTried = false
        imgLoading.visibility = View.VISIBLE

        // Continue Watching is saved only when playback is actually started, and it stores the
        // resolved URL under the current channel name.
        val playUrl: (String) -> Unit = { resolvedUrl ->
            currentUrl = resolvedUrl
            if (lifecyclePlaybackAllowed && !abrindoTelaCheia && !isFinishing && !isDestroyed) {
                startDirectPreview(resolvedUrl)
                salvarContinuarAssistindo(
                    canalAtualNome,
                    resolvedUrl,
                    cardLogo ?: "",
                    streamId = varianteAtual?.item?.streamId ?: canalAtualStreamId
                )
            }
        }

        if (isPlainM3uUrl(target)) {
            // The playlist lookup does network I/O, so it runs on exec and comes back on the main
            // thread.
            exec.execute {
                val resolved = resolverM3uCompat(target)
                mainHandler.post {
                    if (isFinishing || isDestroyed || !lifecyclePlaybackAllowed || abrindoTelaCheia) return@post
                    // Another channel was chosen while this playlist was being fetched, so its
                    // result is discarded.
                    if (currentUrl != target) return@post
                    playUrl(resolved)
                }
            }
        } else {
            playUrl(target)
        }
    }

    private fun selecionarCanal(canal: GroupedLiveChannel, variant: ChannelVariant, playNow: Boolean) {
        canalAtualAgrupado = canal
        varianteAtual = variant
        canalAtualNome = canal.displayName
        // A variant with no positive stream id borrows the default variant's id for EPG and
        // fullscreen.
        canalAtualStreamId = variant.item.streamId.takeIf { it > 0 } ?: canal.defaultVariant().item.streamId

        txtCanalNome.text = canal.displayName

        val canalLogoUrl = variant.item.logo.ifBlank { canal.logo }
        Glide.with(this)
            .load(canalLogoUrl)
            .apply(canalLogoOptions)
            .into(imgCanalLogo)

        atualizarBotaoFavorito(canal)
        atualizarBotaoQualidade(canal, variant)
        // The EPG request runs after the selection state is updated, because carregarEPG checks
        // canalAtualStreamId.
        carregarEpgSelecionadoComDebounce(canalAtualStreamId)

        if (playNow) {
            tocarCanal(
                variant.item.url,
                variant.item.logo.ifBlank { canal.logo }
            )
        }
    }

    /**
     * Only the header and controls are reset; the player and currentUrl stay as they are.
     */
    private fun limparCanalSelecionado() {
        canalAtualAgrupado = null
        varianteAtual = null
        canalAtualNome = ""
        canalAtualStreamId = 0
        txtCanalNome.text = ""
        epgSelecionadoRunnable?.let { mainHandler.removeCallbacks(it) }
        epgSelecionadoRunnable = null
        txtEpgAgora.text = "AGORA: -"
        atualizarBarraEpg(0f)
        imgCanalLogo.setImageDrawable(null)
        atualizarBotaoFavorito(null)
        atualizarBotaoQualidade(null, null)
    }

    private fun atualizarBotaoQualidade(canal: GroupedLiveChannel?, variant: ChannelVariant?) {
        // An empty label shows as AUTO, and the button is active only when the group has at least
        // two variants.
        btnChannelQuality.text = variant?.qualityLabel?.takeIf { it.isNotBlank() } ?: "AUTO"

        btnChannelQuality.isEnabled = (canal?.variants?.size ?: 0) > 1
        btnChannelQuality.alpha = if (btnChannelQuality.isEnabled) 1f else 0.65f
    }

    private fun mostrarMenuQualidades() {
        val canal = canalAtualAgrupado ?: return
        if (canal.variants.size <= 1) return

        val popup = PopupMenu(this, btnChannelQuality, Gravity.END)
        // Counts how often each label appears. Since agruparCanais drops variants with a repeated
        // non-blank label, only blank labels repeat, and they show as "AUTO", "AUTO 2", and so on.
        val usado = HashMap<String, Int>()

        canal.variants.forEachIndexed { index, variant ->
            val base = variant.qualityLabel.ifBlank { "AUTO" }
            val qtd = (usado[base] ?: 0) + 1
            usado[base] = qtd

            val label = if (qtd > 1) "$base $qtd" else base
            // The menu item id is the variant's index, which the click handler uses to look it up.
            popup.menu.add(0, index, index, label)
        }

        popup.setOnMenuItemClickListener { item ->
            val selected = canal.variants.getOrNull(item.itemId) ?: return@setOnMenuItemClickListener false
            // Picking a quality always restarts playback on that variant.
            selecionarCanal(canal, selected, true)
            true
        }

        popup.show()
    }

    /**
     * Keeps a most-recent-first list with one entry per channel name, capped at 20. Watching B
     * with [A, B, C] saved gives [B, A, C]. A JSON error skips the save silently.
     */
    private fun salvarContinuarAssistindo(nome: String, url: String, logo: String, streamId: Int) {
        try {
            val prefs = mobileSharedPreferences(PREF_CONTINUE, Context.MODE_PRIVATE)
            val array = JSONArray(prefs.getString(KEY_CONTINUE, "[]") ?: "[]")
            val novoArray = JSONArray()

            val atual = JSONObject().apply {
                put("nome", nome)
                put("url", url)
                put("logo", logo)
                put("streamId", streamId)
            }

            novoArray.put(atual)

            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                if (item.optString("nome") != nome) novoArray.put(item)
            }

            val finalArray = JSONArray()
            val limite = minOf(novoArray.length(), 20)

            for (i in 0 until limite) {
                finalArray.put(novoArray.getJSONObject(i))
            }

            prefs.edit().putString(KEY_CONTINUE, finalArray.toString()).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Debounced by 120 ms, so quick successive selections load EPG only for the last one.
     */
    private fun carregarEpgSelecionadoComDebounce(streamId: Int) {
        epgSelecionadoRunnable?.let { mainHandler.removeCallbacks(it) }
        epgSelecionadoRunnable = Runnable { carregarEPG(streamId) }
        mainHandler.postDelayed(epgSelecionadoRunnable!!, 120)
    }

    private fun carregarEPG(streamId: Int) {
        // The version is taken before the early returns, so even a cleared or failed request makes
        // older pending answers stale.
        val requestVersion = epgRequestVersion.incrementAndGet()

        if (streamId <= 0 || xtreamDns.isBlank() || xtreamUser.isBlank() || xtreamPass.isBlank()) {
            txtEpgAgora.text = "AGORA: -"
            atualizarBarraEpg(0f)
            return
        }

        txtEpgAgora.text = "AGORA: carregando..."
        atualizarBarraEpg(0f)

        // A cached entry is applied synchronously and no fetch is made.
        val cached = EpgManager.getCached(streamId)
        if (cached != null) {
            txtEpgAgora.text = "AGORA: ${cached.currentProgram ?: "-"}"
            atualizarBarraEpg(EpgManager.getProgress(cached))
            return
        }

        EpgManager.fetchAsync(streamId, xtreamDns, xtreamUser, xtreamPass) { entry ->
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                if (requestVersion != epgRequestVersion.get()) return@post
                if (canalAtualStreamId != streamId) return@post

                txtEpgAgora.text = "AGORA: ${entry?.currentProgram ?: "-"}"
                atualizarBarraEpg(EpgManager.getProgress(entry))
            }
        }
    }

    private fun prefetchEpgLista(canais: List<GroupedLiveChannel>) {
        // Requests EPG for at most the first two channels of the given list.
        val metade = canais.take(2)

        metade.forEach { solicitarEpgLista(it) }
    }

    private fun solicitarEpgLista(canal: GroupedLiveChannel) {
        val streamId = streamIdParaEpg(canal)

        if (streamId <= 0 || xtreamDns.isBlank() || xtreamUser.isBlank() || xtreamPass.isBlank()) return
        // Channels without usable credentials or a positive id, and those already cached, are
        // skipped.
        if (EpgManager.getCached(streamId) != null) return

        EpgManager.fetchAsync(streamId, xtreamDns, xtreamUser, xtreamPass) {
            // Resultado em cache; atualiza a lista visível no máximo uma vez por rajada.
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                scheduleEpgListRefresh()
            }
        }
    }

    /**
     * True while a list refresh is pending on mainHandler; it is read and written only on the main
     * thread.
     */
    private var epgNotifyScheduled = false

    /**
     * Coalesces bursts: the first completed fetch schedules one notifyDataSetChanged 350 ms later,
     * and the fetches that finish in that window share it.
     */
    private fun scheduleEpgListRefresh() {
        if (epgNotifyScheduled) return
        epgNotifyScheduled = true
        mainHandler.postDelayed({
            epgNotifyScheduled = false
            if (isFinishing || isDestroyed) return@postDelayed
            try {
                canaisAdapter.notifyDataSetChanged()
            } catch (_: Exception) { }
        }, 350L)
    }

    private fun atualizarBotaoFavorito(canal: GroupedLiveChannel?) {
        // A group counts as favorite when any of its variant URLs is a favorite. A null group
        // shows the empty heart at 45% opacity.
        val favorito = canal?.variants?.any { repo.isFavorite("live", it.item.url) } == true

        btnFavoriteChannel.setImageResource(
            if (favorito) R.drawable.mobile_ic_heart_on
            else R.drawable.mobile_ic_heart_off
        )

        btnFavoriteChannel.setColorFilter(if (favorito) AppAccentManager.getAccentColor(this) else Color.WHITE)
        btnFavoriteChannel.alpha = if (canal == null) 0.45f else 1f
    }

    private fun alternarFavoritoCanalAtual() {
        val canal = canalAtualAgrupado ?: return

        // The target state is fixed once before the loop. If any variant is a favorite,
        // toggleFavorite is called only for those reported as favorite; otherwise only for those
        // not reported as favorite. The toast also follows this initial state.
        val existeFavorito = canal.variants.any { repo.isFavorite("live", it.item.url) }

        canal.variants.forEach { variant ->
            val item = variant.item
            val favoritoAtual = repo.isFavorite("live", item.url)

            when {
                existeFavorito -> {
                    if (favoritoAtual) {
                        repo.toggleFavorite(
                            "live",
                            item.nome,
                            item.logo,
                            item.url,
                            item.categoria
                        )
                    }
                }
                else -> {
                    if (!favoritoAtual) {
                        repo.toggleFavorite(
                            "live",
                            item.nome,
                            item.logo,
                            item.url,
                            item.categoria
                        )
                    }
                }
            }
        }

        atualizarBotaoFavorito(canal)

        Toast.makeText(
            this,
            if (existeFavorito) "Canal removido dos favoritos" else "Canal adicionado aos favoritos",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The request code that onActivityResult matches before it applies the returned channel.
     */
    private val PLAYER_REQ_CODE = 999

    /**
     * The guest path sets the selection state directly, without a preview, and opens fullscreen
     * marked as a public channel.
     */
    private fun abrirPlayerCanalPublico(canal: GroupedLiveChannel, variant: ChannelVariant) {
        val url = variant.item.url.trim()

        if (url.isBlank()) {
            Toast.makeText(this, "Canal sem URL disponível", Toast.LENGTH_SHORT).show()
            return
        }

        currentUrl = url
        canalAtualAgrupado = canal
        varianteAtual = variant
        canalAtualNome = canal.displayName
        canalAtualStreamId = variant.item.streamId
            .takeIf { it > 0 }
            ?: canal.defaultVariant().item.streamId

        abrirTelaCheia(
            urlOverride = url,
            nomeOverride = canal.displayName,
            streamIdOverride = canalAtualStreamId,
            logoOverride = variant.item.logo.ifBlank { canal.logo },
            guestPublic = true
        )
    }

    private fun abrirTelaCheia(
        urlOverride: String? = null,
        nomeOverride: String? = null,
        streamIdOverride: Int? = null,
        logoOverride: String? = null,
        guestPublic: Boolean = false
    ) {
        // An explicit URL wins; otherwise the current selection's URL is used.
        val target = urlOverride?.trim().orEmpty().ifBlank { currentUrl.trim() }

        if (target.isBlank()) {
            Toast.makeText(this, "Escolha um canal primeiro", Toast.LENGTH_SHORT).show()
            return
        }

        // Both flags are set before anything else, so onPause, onStop and the preview callbacks
        // leave the player alone while fullscreen takes over.
        abrindoTelaCheia = true
        lifecyclePlaybackAllowed = false
        var reuseFullscreenPlayer = false

        // The player is handed over only if it holds media and is not idle; otherwise fullscreen
        // gets a flag of false and only the URL.
        val playerValido = try {
            player.mediaItemCount > 0 &&
                player.playbackState != Player.STATE_IDLE &&
                !isFinishing &&
                !isDestroyed
        } catch (_: Throwable) {
            false
        }

        if (playerValido) {
            reuseFullscreenPlayer = try {
                // The player is detached from the preview view before it is passed to
                // LivePlayerHandoff in a Session, together with the source URL, the URL actually
                // playing, the name, the logo and the stream id.
                playerView.player = null

                LivePlayerHandoff.offerForFullscreen(
                    LivePlayerHandoff.Session(
                        player,
                        target,
                        activePlayerUrl.ifBlank { target },
                        nomeOverride ?: canalAtualNome,
                        logoOverride?.takeIf { it.isNotBlank() }
                            ?: varianteAtual?.item?.logo
                            ?: canalAtualAgrupado?.logo.orEmpty(),
                        streamIdOverride
                            ?: varianteAtual?.item?.streamId
                            ?: canalAtualStreamId
                    )
                )

                true
            } catch (_: Throwable) {
                // If the handoff throws, the player is reattached to the preview and paused, and
                // reuse is reported as false.
                try {
                    playerView.player = player
                    player.playWhenReady = false
                    player.pause()
                } catch (_: Throwable) {
                }

                false
            }
        } else {
            try {
                player.playWhenReady = false
                player.pause()
            } catch (_: Exception) {
            }
        }

        val intent = Intent(this, PlayerActivityTv::class.java).apply {
            // The reuse flag tells PlayerActivityTv whether a player session was offered. The
            // stream id and logo use the same fallback chains as the Session.
            putExtra("reuse_live_player", reuseFullscreenPlayer)
            putExtra("url", target)
            putExtra("nome", nomeOverride ?: canalAtualNome)

            putExtra(
                "stream_id",
                streamIdOverride
                    ?: varianteAtual?.item?.streamId
                    ?: canalAtualStreamId
            )
            if (guestPublic) {
                putExtra("guest_public_channel", true)
            }

            val finalLogo = logoOverride?.takeIf { it.isNotBlank() }
                ?: varianteAtual?.item?.logo
                ?: canalAtualAgrupado?.logo

            if (!finalLogo.isNullOrBlank()) {
                putExtra("logo", finalLogo)
            }
        }

        try {
            startActivityForResult(intent, PLAYER_REQ_CODE)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (_: Throwable) {
            abrindoTelaCheia = false
            lifecyclePlaybackAllowed = true

            LivePlayerHandoff.cancelFullscreen()?.let { session ->
                player = session.player
                playerView.player = player

                try {
                    player.playWhenReady = true
                } catch (_: Throwable) {
                }
            }

            Toast.makeText(this, "Não foi possível abrir a tela cheia", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns false and changes nothing when no session is waiting. Otherwise the field player is
     * replaced by the session's instance; blank session fields keep the current values, and the
     * stream id is taken only when positive.
     */
    private fun restaurarPlayerDaTelaCheia(): Boolean {
        val session = LivePlayerHandoff.takeForPreview() ?: return false

        return try {
            player = session.player
            currentUrl = session.sourceUrl.ifBlank { currentUrl }
            activePlayerUrl = session.activeUrl.ifBlank { currentUrl }
            canalAtualNome = session.channelName.ifBlank { canalAtualNome }
            session.streamId
                .takeIf { it > 0 }
                ?.let { canalAtualStreamId = it }

            playerView.player = player
            playerView.useController = false
            playerView.keepScreenOn = true
            true
        } catch (_: Throwable) {
            false
        }
    }

    @Deprecated("Deprecated in favor of Activity Result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared first so onResume, which the platform calls after this, resumes the preview
        // normally.
        abrindoTelaCheia = false

        // The player is taken back whatever the result code, so a cancelled fullscreen still
        // restores the preview.
        restaurarPlayerDaTelaCheia()

        if (requestCode == PLAYER_REQ_CODE && resultCode == RESULT_OK && data != null) {
            data.getStringExtra("nome")?.let { nome ->
                canalAtualNome = nome
                canalAtualStreamId = data.getIntExtra("stream_id", canalAtualStreamId)

                // The returned name may be another channel if the user zapped in fullscreen. It is
                // matched by normalized key, and the variant is chosen by URL, then stream id,
                // then the previous variant, then the default. Playback is not restarted.
                val canalAgrupado = encontrarCanalAgrupado(canalAtualNome) ?: canalAtualAgrupado

                if (canalAgrupado != null) {
                    val variant = canalAgrupado.variants.firstOrNull { it.item.url == currentUrl }
                        ?: canalAgrupado.variants.firstOrNull { it.item.streamId == canalAtualStreamId }
                        ?: varianteAtual
                        ?: canalAgrupado.defaultVariant()

                    selecionarCanal(canalAgrupado, variant, false)
                }
            }
        }
    }

    /**
     * The name is reduced to a key with its quality suffix stripped, so "Canal Um FHD" finds the
     * group with key canalum. The filtered list is searched first, then the full unfiltered list
     * is regrouped on the calling thread.
     */
    private fun encontrarCanalAgrupado(nome: String): GroupedLiveChannel? {
        val key = normalizarChaveCanal(nome)
        return canaisAgrupadosFiltrados.firstOrNull { it.key == key }
            ?: agruparCanais(canais).firstOrNull { it.key == key }
    }

    /**
     * LinkedHashMap keeps groups in the order their names first appear. Rows with a blank URL, or
     * whose name normalizes to nothing, are skipped.
     */
    private fun agruparCanais(items: List<LiveItem>): List<GroupedLiveChannel> {
        if (items.isEmpty()) return emptyList()

        val map = LinkedHashMap<String, MutableList<ChannelVariant>>()
        val displayNameByKey = HashMap<String, String>()
        val logoByKey = HashMap<String, String>()
        val categoryByKey = HashMap<String, String>()

        items.forEach { item ->
            if (item.url.isBlank()) return@forEach

            val parsed = parseChannelName(item.nome)
            val key = normalizarTextoCanalBase(parsed.baseName)
            if (key.isBlank()) return@forEach

            val lista = map.getOrPut(key) { mutableListOf() }
            val qualidade = normalizeQualityLabel(parsed.qualityLabel)
            // The first variant wins, and a later row is dropped when it has the same URL or the
            // same non-blank quality label. Several unlabeled rows with different URLs all stay.
            val duplicado = lista.any {
                it.item.url == item.url ||
                        (qualidade.isNotBlank() && it.qualityLabel.equals(qualidade, ignoreCase = true))
            }

            if (!duplicado) {
                lista.add(
                    ChannelVariant(
                        item = item,
                        qualityLabel = qualidade,
                        priority = qualityPriority(qualidade)
                    )
                )
            }

            // The display name and category come from the first row of each group; the logo comes
            // from the first row that has one.
            if (!displayNameByKey.containsKey(key)) {
                displayNameByKey[key] = parsed.baseName
            }

            if (logoByKey[key].isNullOrBlank() && item.logo.isNotBlank()) {
                logoByKey[key] = item.logo
            }

            if (!categoryByKey.containsKey(key)) {
                categoryByKey[key] = item.categoria
            }
        }

        // Variants are ordered by priority, then with-logo first, then by name. "Canal Um [FHD]",
        // "Canal Um HD" and "Canal Um" group under canalum as HD, FHD and then the unlabeled one.
        // The group logo prefers the first ordered variant that has a logo.
        return map.map { (key, variants) ->
            val ordered = variants.sortedWith(
                compareBy<ChannelVariant> { it.priority }
                    .thenBy { it.item.logo.isBlank() }
                    .thenBy { it.item.nome }
            )
            GroupedLiveChannel(
                key = key,
                displayName = displayNameByKey[key].orEmpty().ifBlank { ordered.first().item.nome },
                logo = ordered.firstOrNull { it.item.logo.isNotBlank() }?.item?.logo.orEmpty().ifBlank { logoByKey[key].orEmpty() },
                category = categoryByKey[key].orEmpty(),
                variants = ordered
            )
        }
    }

    private fun parseChannelName(rawName: String): ParsedChannelName {
        // Runs of whitespace are collapsed first, so the regexes and the keys see single spaces.
        val normalized = rawName.trim().replace(Regex("\\s+"), " ")
        if (normalized.isBlank()) return ParsedChannelName("", "")

        val suffixRegex = Regex("\\s*(?:\\[(.*?)\\]|\\((.*?)\\))\\s*$")
        var working = normalized
        var quality = ""

        // Bracketed suffixes are peeled from the end while they read as quality tags. "Canal Um
        // (BR) [HD]" removes [HD], then stops at (BR), because BR is no quality, giving the base
        // name "Canal Um (BR)".
        while (true) {
            val match = suffixRegex.find(working) ?: break
            val token = listOf(match.groupValues[1], match.groupValues[2])
                .joinToString(separator = "")
                .trim()

            if (!isQualityToken(token)) break

            // With several tags, the rightmost one sets the label.
            if (quality.isBlank()) quality = token
            working = working.removeRange(match.range).trim()
        }

        if (quality.isBlank()) {
            // Without a bracketed tag, a trailing quality word counts when it follows the start, a
            // space, '-' or '|'. "Canal Um - FHD" gives FHD and "Canal Um -", and the line below
            // trims the dash.
            val inlineQuality = Regex("(?:^|[\\s\\-|])((?:FULL\\s*HD)|FHD|UHD|4K|HD|SD)\\s*$", RegexOption.IGNORE_CASE)
                .find(working)
            if (inlineQuality != null) {
                quality = inlineQuality.groupValues[1]
                working = working.removeRange(inlineQuality.range).trim()
            }
        }

        // A name that was only a tag falls back to the full string: "[HD]" keeps the base name
        // "[HD]" and the key hd.
        val cleanedName = working.replace(Regex("[-|]\\s*$"), "").trim().ifBlank { normalized }

        return ParsedChannelName(
            baseName = cleanedName,
            qualityLabel = normalizeQualityLabel(quality)
        )
    }

    private fun isQualityToken(token: String): Boolean {
        return normalizeQualityLabel(token).isNotBlank()
    }

    private fun normalizeQualityLabel(value: String): String {
        // The tests run in order, which resolves overlaps: FULL HD becomes FHD before the HD test,
        // UHD is tested before HD, and "ULTRA HD 4K" becomes 4K. "HD+" matches nothing and gives
        // an empty label.
        val upper = value.trim().uppercase(Locale.ROOT)
        if (upper.isBlank()) return ""

        return when {
            (upper.contains("FULL") && upper.contains("HD")) || upper.contains("FHD") -> "FHD"
            upper.contains("UHD") -> "UHD"
            upper.contains("4K") -> "4K"
            upper == "HD" || upper.endsWith(" HD") -> "HD"
            upper.contains("SD") -> "SD"
            else -> ""
        }
    }

    /**
     * Sets which variant is the default: HD comes first, then FHD, then 4K/UHD, then SD, and an
     * unlabeled stream comes last.
     */
    private fun qualityPriority(label: String): Int {
        return when (normalizeQualityLabel(label)) {
            "HD" -> 0
            "FHD" -> 1
            "4K", "UHD" -> 2
            "SD" -> 3
            "" -> 4
            else -> 5
        }
    }

    /**
     * Used for search queries and returned names, so they match group keys built the same way in
     * agruparCanais.
     */
    private fun normalizarChaveCanal(value: String): String {
        return normalizarTextoCanalBase(parseChannelName(value).baseName)
    }

    /**
     * NFD splits accented letters so the marks can be removed: "São Paulo" becomes "saopaulo". Any
     * character outside a-z and 0-9 is then removed, so a name written only in other scripts
     * yields an empty key.
     */
    private fun normalizarTextoCanalBase(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]"), "")
            .trim()
    }

    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun verificarVencimento() {
        val mac = try {
            UserDB(this).get()?.get("mac").orEmpty()
        } catch (_: Exception) { "" }
        if (mac.isBlank()) return
        // Keeps only hex digits, in uppercase: "aa:bb-cc" becomes "AABBCC".
        val macClean = mac.replace(Regex("[^A-Fa-f0-9]"), "").uppercase()
        // The POST runs on exec, and only a response with status ok is passed on, with vencimento
        // defaulting to 0. Every failure is ignored, and the helper runs on the main thread.
        exec.execute {
            try {
                val body = FormBody.Builder().add("mac", macClean).build()
                val request = Request.Builder()
                    .url(BaseUrl.login())
                    .post(body)
                    .build()
                val resp = panelHttp.newCall(request).execute()
                val texto = resp.body?.string().orEmpty()
                resp.close()
                val json = JSONObject(texto)
                if (json.optString("status") != "ok") return@execute
                val vencimento = json.optLong("vencimento", 0L)
                mainHandler.post {
                    if (!isFinishing && !isDestroyed) VencimentoHelper.verificar(this, vencimento)
                }
            } catch (_: Exception) { }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            AppBackgroundManager.loadInto(findViewById(R.id.mobile_liveBackground))
        } catch (_: Throwable) { }

        // While fullscreen is still opening, the session stays with PlayerActivityTv; otherwise a
        // waiting session is taken back here.
        if (!abrindoTelaCheia) restaurarPlayerDaTelaCheia()
        lifecyclePlaybackAllowed = true

        // Credentials and the expiry check are refreshed on every resume.
        carregarCredenciaisXtream()
        verificarVencimento()

        try {
            if (currentUrl.isNotEmpty() && !abrindoTelaCheia) {
                // onPause clears the media items, so a normal resume rebuilds playback from
                // currentUrl; a player that still holds media only resumes.
                if (player.mediaItemCount == 0) {
                    startDirectPreview(currentUrl)
                } else {
                    player.playWhenReady = true
                }
            }
        } catch (_: Exception) {
        }
    }

    override fun onPause() {
        // The flag is cleared before stopping so no callback can restart playback during or after
        // the pause.
        lifecyclePlaybackAllowed = false
        // The player is left alone while fullscreen is opening, because the other activity may be
        // using it.
        if (!abrindoTelaCheia) {
            try {
                player.playWhenReady = false
                player.pause()
            } catch (_: Throwable) {
            }
            try {
                // Stop and clear release the stream, so nothing keeps downloading while the screen
                // is hidden.
                player.stop()
                player.clearMediaItems()
            } catch (_: Throwable) {
            }
        }
        super.onPause()
    }

    override fun onStop() {
        // Repeats the pause logic, for lifecycle paths where only onStop does it.
        lifecyclePlaybackAllowed = false
        if (!abrindoTelaCheia) {
            try {
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
            } catch (_: Throwable) {
            }
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Drops the pending search, EPG and list-refresh callbacks posted on mainHandler.
        try { mainHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}

        try {
            Glide.with(this).clear(imgCanalLogo)
            Glide.with(this).clear(logoTop)
        } catch (_: Exception) {
        }

        try {
            // The player is not released while LivePlayerHandoff reports owning it.
            if (!LivePlayerHandoff.owns(player)) player.release()
        } catch (_: Exception) {
        }

        // shutdownNow interrupts running tasks and discards queued ones.
        exec.shutdownNow()
        super.onDestroy()
    }

    /**
     * True from abrirTelaCheia until onActivityResult or a failed launch; while set, the lifecycle
     * methods keep their hands off the player.
     */
    private var abrindoTelaCheia: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // BaseUrl is initialized before prepararLogoTopo and verificarVencimento build URLs with
        // it.
        BaseUrl.init(this)
        // Glide is set to its low memory category while this screen is in use.
        Glide.get(this).setMemoryCategory(MemoryCategory.LOW)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        window.statusBarColor = Color.parseColor("#121212")
        window.navigationBarColor = Color.parseColor("#121212")

        setContentView(R.layout.mobile_activity_live)
        try {
            AppBackgroundManager.loadInto(findViewById(R.id.mobile_liveBackground))
        } catch (_: Throwable) { }
        try {
            AppBackgroundManager.syncAsync(applicationContext, false)
        } catch (_: Throwable) { }

        val menu = findViewById<View>(R.id.mobile_bottomMenu)
        val root = findViewById<View>(R.id.mobile_rootLive)

        mainContainer = findViewById(R.id.mobile_mainContainer)

        // Pads the root by the status bar and grows the bottom menu by the navigation bar inset.
        // At density 3 with a 48 px inset, the menu is 216 + 48 = 264 px tall, and the content
        // gets 264 px of bottom padding so it stays visible above the menu.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            val menuAltura = dpToPx(72)

            v.setPadding(0, bars.top, 0, 0)

            val menuParams = menu.layoutParams
            menuParams.height = menuAltura + bars.bottom
            menu.layoutParams = menuParams

            menu.setPadding(0, 0, 0, bars.bottom)

            mainContainer.setPadding(
                mainContainer.paddingLeft,
                mainContainer.paddingTop,
                mainContainer.paddingRight,
                menuAltura + bars.bottom
            )

            insets
        }

        configurarMenu()
        marcarMenuSelecionado(R.id.mobile_menuLive)
        AppAccentManager.styleBottomMenu(this, R.id.mobile_menuLive)

        repo = IPTVRepo(this)

        playerView = findViewById(R.id.mobile_playerView)
        listCategorias = findViewById(R.id.mobile_listLeft)
        listCanais = findViewById(R.id.mobile_listRight)

        btnPerfil = findViewById(R.id.mobile_btnPerfil)
        btnCastLive = findViewById(R.id.mobile_btnCastLive)
        imgLoading = findViewById(R.id.mobile_imgLoading)
        // If Glide cannot start the GIF load, the drawable is shown as a still image.
        try {
            Glide.with(this)
                .asGif()
                .load(R.drawable.loader)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(imgLoading)
        } catch (_: Exception) {
            imgLoading.setImageResource(R.drawable.loader)
        }

        logoTop = findViewById(R.id.mobile_logoTop)
        edtSearch = findViewById(R.id.mobile_edtSearch)
        txtEpgAgora = findViewById(R.id.mobile_txtEpgAgora)
        epgProgressContainer = findViewById(R.id.mobile_epgProgressContainer)
        epgProgressFill = findViewById(R.id.mobile_epgProgressFill)
        imgCanalLogo = findViewById(R.id.mobile_imgCanalLogo)
        txtCanalNome = findViewById(R.id.mobile_txtCanalNome)
        btnFavoriteChannel = findViewById(R.id.mobile_btnFavoriteChannel)
        btnChannelQuality = findViewById(R.id.mobile_btnChannelQuality)

        AppAccentManager.styleTopActionButtons(
            this,
            R.id.mobile_btnPerfil,
            R.id.mobile_btnFavoriteChannel
        )

        AppAccentManager.styleFilledButton(btnChannelQuality, this, 14)

        prepararViewsTexto()
        prepararLogoTopo()

        // The player must exist before prepararAdapters and prepararEventos, because their
        // handlers read it.
        prepararPlayer()

        // Credentials are loaded before the adapters and category loading so the first EPG request
        // can use them.
        carregarCredenciaisXtream()

        prepararAdapters()
        prepararEventos()

        // Inicializa menu lateral premium
        SideMenuHelper.setup(this)

        try {
            // clipToOutline clips the panel, the clip view and the video to their background
            // outlines.
            findViewById<View>(R.id.mobile_playerPremiumPanel).clipToOutline = true
            findViewById<View>(R.id.mobile_livePlayerClip).clipToOutline = true
            playerView.clipToOutline = true
        } catch (_: Throwable) { }

        // Starts with the quality button showing AUTO and disabled, and an empty EPG bar, until a
        // channel is selected.
        atualizarBotaoQualidade(null, null)

        atualizarBarraEpg(0f)

        // Runs last because its result drives the adapters and list views set up above.
        carregarCategorias()
    }
}
