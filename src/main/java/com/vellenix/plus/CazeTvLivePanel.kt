/*
 * Runs a TV panel that fetches a payload of videos on a background thread and then shows one of
 * three modes: a live video in an embedded WebView player, a video the user picked from the cards,
 * or a horizontal row of video cards. A bottom strip of up to three sports cards can sit over any
 * of these modes. Fetches run on a single worker thread through CazeTvLiveApi.fetch, and the
 * worker never touches panel state; it posts the Result to the main Handler, where render chooses
 * the mode. A live event wins first, then a manual selection that is still in the payload, and
 * otherwise the card row is shown. Nothing renders or refreshes until setActive(true), and the
 * periodic refresh chain runs only while the panel is active and attached.
 */
package com.vellenix.plus

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Children are added in this order: liveHolder, offlineHolder, txtError, progress, txtStatus,
 * txtLiveTitle, sportsStrip. Later children draw on top, so the badge, the title and the sports
 * strip overlay the player and the card row.
 */
class CazeTvLivePanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * One thread serializes every fetch, and requestRunning also stops a second fetch from being
     * queued while one is in flight; destroyPanel shuts this thread down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Fetch results, the periodic refresh and deferred focus requests all run through this
     * main-looper Handler, so every state change after a fetch happens on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private val activityManager =
        context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

    /**
     * If the ActivityManager is missing or the call throws, the device counts as not low-RAM.
     */
    private val lowRamDevice = runCatching { activityManager?.isLowRamDevice == true }.getOrDefault(false)
    /**
     * Falls back to 512 when the manager is null or the call throws, and that value is above the
     * weak threshold.
     */
    private val memoryClassMb = runCatching { activityManager?.memoryClass ?: 512 }.getOrDefault(512)
    /**
     * A device is weak when it is low-RAM or its heap class is at most 256 MB. For example, a
     * memoryClass of 192 makes it weak even if isLowRamDevice is false, which selects the slower
     * refresh and the "medium" embed quality.
     */
    private val weakPlaybackDevice = lowRamDevice || memoryClassMb <= 256
    /**
     * The refresh period is 90 s on weak devices and 60 s otherwise. It is used by setActive,
     * onAttachedToWindow and refreshRunnable itself.
     */
    private val refreshIntervalMs = if (weakPlaybackDevice) 90_000L else 60_000L

    /**
     * liveHolder holds only the current WebView. offlineHolder holds the heading, the subtitle and
     * the scrolling card row. The text views are shared labels that each render mode restyles.
     */
    private val liveHolder = FrameLayout(context)
    private val offlineHolder = LinearLayout(context)
    private val upcomingRow = LinearLayout(context)
    private val progress = ProgressBar(context)
    private val txtStatus = TextView(context)
    private val txtLiveTitle = TextView(context)

    private val txtError = TextView(context)

    /**
     * Non-null only between createPlayer and stopPlayer; stopPlayer sets it to null before it
     * destroys the view.
     */
    private var webView: WebView? = null
    private var active = false
    /**
     * Set just before a fetch is queued and cleared in the main-thread callback, so refresh calls
     * made in between return at once.
     */
    private var requestRunning = false
    /**
     * Wall-clock millis of the last successful fetch. refresh uses it to reuse lastPayload for 45
     * s.
     */
    private var lastFetchAt = 0L
    /**
     * Id of the video loaded in the player, or empty when there is none. The render methods
     * compare it to avoid reloading the same video.
     */
    private var currentVideoId = ""
    /**
     * True after a card click. render uses it to keep showing the picked video across refreshes,
     * unless a live event appears or the id drops out of the payload.
     */
    private var manualPlayerSelection = false
    private var lastPayload: CazeTvLivePayload? = null

    /**
     * Signature of the cards currently built in upcomingRow. renderLive clears it so the row is
     * rebuilt after live ends. renderSelectedUpcoming leaves it alone, so the hidden row is reused
     * on Back.
     */
    private var renderedUpcomingSignature: String = ""

    /**
     * Id of the card the user clicked; it is only meaningful while manualPlayerSelection is true.
     */
    private var selectedUpcomingId: String = ""



    private val sportsStrip = LinearLayout(context)

    /**
     * At most three items, the same ones shown as cards in sportsStrip.
     */
    private var sportsItems: List<CazeSportsMiniItem> = emptyList()

    /**
     * Called with the clicked item's kind string; the panel itself does nothing else on a sports
     * card click.
     */
    var onSportsMiniClick: ((String) -> Unit)? = null

    /**
     * Tries targets in order: the first visible focusable card when the row is showing, then the
     * player when liveHolder is showing, then the first sports card. It returns false when the
     * panel is inactive or not visible, or when no target takes focus.
     */
    fun focusPrimaryContent(): Boolean {
        if (!active || visibility != View.VISIBLE) return false

        if (offlineHolder.visibility == View.VISIBLE) {
            for (index in 0 until upcomingRow.childCount) {
                val card = upcomingRow.getChildAt(index)

                if (card != null && card.visibility == View.VISIBLE && card.isFocusable) {
                    card.requestFocus()
                    return true
                }
            }
        }

        if (liveHolder.visibility == View.VISIBLE) {
            val player = webView

            if (player != null && player.visibility == View.VISIBLE && player.isFocusable) {
                player.requestFocus()
                return true
            }
        }

        // Sem card ou player focável, o foco vai para a primeira faixa
        // compacta de esportes dentro do próprio painel.
        return focusSportsCard(0)
    }

    /**
     * All three conditions must hold: a WebView exists, its holder is visible and a video id is
     * set. refresh and refreshRunnable use this to avoid rebuilding the player while someone is
     * watching.
     */
    fun isPlayerActive(): Boolean {
        return webView != null && liveHolder.visibility == View.VISIBLE && currentVideoId.isNotBlank()
    }

    /**
     * Each run reposts itself with the same delay, so one chain keeps going until the panel is
     * inactive. setActive and onAttachedToWindow remove any pending copy before they post, which
     * keeps it to a single chain.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (!active) return

            // Não renova o painel enquanto o player está aberto,
            // evitando recriar o WebView.
            if (isPlayerActive()) {
                // While the player is open the chain skips the fetch but stays alive, so
                // refreshing resumes once the player closes.
                main.postDelayed(this, refreshIntervalMs)
                return
            }

            // force skips the 45 s reuse window, but refresh still returns early if a fetch is
            // running or the player is active.
            refresh(force = true)
            main.postDelayed(this, refreshIntervalMs)
        }
    }

    init {
        // The container never takes focus itself; D-pad focus goes to the cards, the player or the
        // sports strip.
        isFocusable = false
        isFocusableInTouchMode = false
        setClipChildren(true)
        setClipToPadding(true)
        // Clips children to the rounded background outline so the WebView and the cards do not
        // draw past the 20 dp corners.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
        background = panelBackground(false)
        // A 1 dp inset keeps children inside the 1 dp stroke drawn by panelBackground.
        setPadding(dp(1), dp(1), dp(1), dp(1))

        liveHolder.visibility = View.GONE
        addView(liveHolder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        offlineHolder.orientation = LinearLayout.VERTICAL
        offlineHolder.setPadding(dp(20), dp(16), dp(20), dp(14))
        offlineHolder.visibility = View.GONE
        addView(offlineHolder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val heading = TextView(context).apply {
            text = "Gols da Rodada"
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
        }
        offlineHolder.addView(
            heading,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(34))
        )

        val subtitle = TextView(context).apply {
            text = "Selecione um vídeo para assistir aqui. O player inicia automaticamente e Voltar retorna aos cards."
            setTextColor(Color.parseColor("#BFC9D8"))
            textSize = 11f
            includeFontPadding = false
        }
        offlineHolder.addView(
            subtitle,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(30))
        )

        // Cards scroll horizontally. isFillViewport is false, so a short row stays at its natural
        // width instead of stretching.
        val scroller = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipToPadding = false
            isFillViewport = false
        }

        upcomingRow.orientation = LinearLayout.HORIZONTAL
        upcomingRow.gravity = Gravity.CENTER_VERTICAL
        scroller.addView(
            upcomingRow,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Height 0 with weight 1 gives the scroller whatever is left after the 34 dp heading and
        // the 30 dp subtitle.
        offlineHolder.addView(
            scroller,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        )

        txtError.setTextColor(Color.parseColor("#D8E2F0"))
        txtError.textSize = 12f
        txtError.gravity = Gravity.CENTER
        txtError.visibility = View.GONE
        txtError.setPadding(dp(24), dp(12), dp(24), dp(12))
        addView(txtError, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // This spinner is shown only while the first fetch runs, when there is no cached payload
        // to display.
        progress.isIndeterminate = true
        addView(progress, LayoutParams(dp(38), dp(38), Gravity.CENTER))

        // The top-left badge. renderLive and renderSelectedUpcoming rewrite its text and color for
        // the current mode.
        txtStatus.text = "AO VIVO • Gols da Rodada"
        txtStatus.setTextColor(Color.WHITE)
        txtStatus.background = roundedColor(Color.parseColor("#D9152B"), 12)
        txtStatus.setPadding(dp(12), dp(5), dp(12), dp(5))
        txtStatus.textSize = 11f
        txtStatus.typeface = Typeface.DEFAULT_BOLD
        txtStatus.visibility = View.GONE
        addView(
            txtStatus,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                leftMargin = dp(16)
                topMargin = dp(14)
            }
        )

        // The bottom caption over the player. applySportsInset raises its bottom margin above the
        // sports strip.
        txtLiveTitle.setTextColor(Color.WHITE)
        txtLiveTitle.background = roundedColor(Color.argb(196, 0, 0, 0), 12)
        txtLiveTitle.setPadding(dp(16), dp(8), dp(16), dp(8))
        txtLiveTitle.textSize = 13f
        txtLiveTitle.typeface = Typeface.DEFAULT_BOLD
        txtLiveTitle.maxLines = 2
        txtLiveTitle.ellipsize = TextUtils.TruncateAt.END
        txtLiveTitle.visibility = View.GONE
        addView(
            txtLiveTitle,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                leftMargin = dp(14)
                rightMargin = dp(14)
                bottomMargin = dp(14)
            }
        )

        // Faixa de esportes no rodapé do painel, exibida quando houver itens.
        sportsStrip.orientation = LinearLayout.HORIZONTAL
        sportsStrip.gravity = Gravity.CENTER_VERTICAL
        sportsStrip.visibility = View.GONE
        sportsStrip.clipChildren = false
        sportsStrip.clipToPadding = false
        sportsStrip.setPadding(dp(10), dp(5), dp(10), dp(7))
        // Added last so it draws above everything else. Its height of 88 or 96 dp matches the 91
        // or 99 dp inset in applySportsInset, which adds a 3 dp gap.
        addView(
            sportsStrip,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(if (lowRamDevice) 88 else 96),
                Gravity.BOTTOM
            )
        )
    }

    /**
     * Calling this with the current value does nothing, except that it triggers a first fetch when
     * active and nothing has loaded yet. A real change always removes the pending refresh before
     * it starts or stops anything.
     */
    fun setActive(value: Boolean) {
        if (active == value) {
            if (value && lastPayload == null) refresh(force = false)
            return
        }

        active = value
        main.removeCallbacks(refreshRunnable)

        if (value) {
            visibility = View.VISIBLE
            // Shows the cached payload at once, so the panel is not blank while refresh decides
            // whether to fetch.
            lastPayload?.let(::render)
            refresh(force = false)
            main.postDelayed(refreshRunnable, refreshIntervalMs)
        } else {
            visibility = View.GONE
            // Hiding the panel destroys the WebView, so playback does not go on while it is off
            // screen.
            stopPlayer()
        }
    }

    /**
     * Without force, a payload fetched less than 45 s ago is re-rendered instead of fetched again.
     * For example, 30 s after a fetch it only re-renders, while 50 s after it a new fetch is
     * queued. A fetch is never started while inactive, while a fetch is running or while the
     * player is active.
     */
    fun refresh(force: Boolean = false) {
        if (!active || requestRunning) return

        // Se o usuário está assistindo o vídeo, não recarregar nem reiniciar o iframe
        if (isPlayerActive()) return

        val now = System.currentTimeMillis()

        // Sem force, reaproveita o payload consultado há menos de 45 s.
        if (!force && lastPayload != null && now - lastFetchAt < 45_000L) {
            lastPayload?.let(::render)
            return
        }

        requestRunning = true

        // The spinner appears only when there is no cached payload; later refreshes happen
        // silently behind the current view.
        if (lastPayload == null) {
            progress.visibility = View.VISIBLE
        }

        worker.execute {
            // Any exception thrown by the fetch is captured in the Result, so the worker thread
            // never throws and the main callback decides what to show.
            val payload = runCatching { CazeTvLiveApi.fetch(context) }

            main.post {
                // Cleared before the active and attached checks, so a result dropped for either
                // reason still lets the next refresh start.
                requestRunning = false

                // If the panel was deactivated or detached while the fetch ran, the result is
                // ignored and lastPayload and lastFetchAt stay unchanged.
                if (!active || !isAttachedToWindow) return@post

                progress.visibility = View.GONE

                // Only a success updates the cache and the 45 s reuse timestamp; it also hides any
                // earlier error message.
                payload.onSuccess {
                    lastFetchAt = System.currentTimeMillis()
                    lastPayload = it
                    txtError.visibility = View.GONE
                    render(it)
                }

                // On failure with a cache, the stale payload is re-rendered and no error is shown.
                // Without a cache, every mode is torn down and only the error text stays visible.
                payload.onFailure {
                    val fallback = lastPayload

                    if (fallback != null) {
                        render(fallback)
                    } else {
                        stopPlayer()
                        liveHolder.visibility = View.GONE
                        offlineHolder.visibility = View.GONE
                        txtStatus.visibility = View.GONE
                        txtLiveTitle.visibility = View.GONE
                        txtError.text = "Não foi possível consultar os vídeos do Gols da Rodada agora."
                        txtError.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Chooses the mode by priority: a live event, then the manual selection, then the card row.
     */
    private fun render(payload: CazeTvLivePayload) {
        if (!active) return

        val live = payload.live

        // A live event counts only when isLive is true and its id is not blank; it cancels any
        // manual selection.
        if (live != null && live.isLive && live.id.isNotBlank()) {
            // Já existe AO VIVO. Ele tem prioridade e sobrepõe o vídeo avulso.
            manualPlayerSelection = false
            selectedUpcomingId = ""
            renderLive(live)
            return
        }

        // The user's pick survives a refresh only while its id is still in payload.upcoming. If
        // the id is gone, the selection is cleared and the card row is shown instead.
        if (manualPlayerSelection && selectedUpcomingId.isNotBlank()) {
            val selected = payload.upcoming.firstOrNull { it.id == selectedUpcomingId }

            if (selected != null) {
                renderSelectedUpcoming(selected)
                return
            }

            manualPlayerSelection = false
            selectedUpcomingId = ""
        }

        renderUpcoming(payload.upcoming)
    }

    /**
     * Switches to live mode with the red badge. The live title falls back to a fixed label when it
     * is blank.
     */
    private fun renderLive(event: CazeTvEvent) {
        renderedUpcomingSignature = ""

        offlineHolder.visibility = View.GONE
        txtError.visibility = View.GONE
        liveHolder.visibility = View.VISIBLE
        txtStatus.text = "AO VIVO • Gols da Rodada"
        txtStatus.background = roundedColor(Color.parseColor("#D9152B"), 12)
        txtStatus.visibility = View.VISIBLE
        txtLiveTitle.text = event.title.ifBlank { "Gols da Rodada" }
        txtLiveTitle.visibility = View.VISIBLE

        // With the same id and an existing WebView only the labels change, so a periodic refresh
        // never restarts a video that is playing.
        if (currentVideoId == event.id && webView != null) return

        currentVideoId = event.id
        createPlayer(event.id, autoplay = true)
    }

    /**
     * Plays a clicked card's video with a grey badge. The caption shows the title, plus the
     * formatted date when formatEventDate returns something.
     */
    private fun renderSelectedUpcoming(event: CazeTvEvent) {
        offlineHolder.visibility = View.GONE
        txtError.visibility = View.GONE
        liveHolder.visibility = View.VISIBLE
        txtStatus.text = "Gols da Rodada • VÍDEO"
        txtStatus.background = roundedColor(Color.parseColor("#273244"), 12)
        txtStatus.visibility = View.VISIBLE

        val eventDate = formatEventDate(event.scheduledAt)
        txtLiveTitle.text = if (eventDate.isBlank()) event.title else "${event.title}  •  $eventDate"
        txtLiveTitle.visibility = View.VISIBLE

        // Same guard as in renderLive: clicking the card that is already playing does not reload
        // the player.
        if (currentVideoId == event.id && webView != null) return

        currentVideoId = event.id
        createPlayer(event.id, autoplay = true)
    }

    /**
     * Always destroys the player and shows the card row. It rebuilds the cards only when the
     * capped event list differs from the one already built.
     */
    private fun renderUpcoming(events: List<CazeTvEvent>) {
        manualPlayerSelection = false
        selectedUpcomingId = ""

        stopPlayer()
        liveHolder.visibility = View.GONE
        txtStatus.visibility = View.GONE
        txtLiveTitle.visibility = View.GONE
        txtError.visibility = View.GONE
        offlineHolder.visibility = View.VISIBLE

        // At most 4 cards on low-RAM devices and 6 otherwise, which limits views and thumbnail
        // decodes.
        val safeEvents = events.take(if (lowRamDevice) 4 else 6)
        // Each event adds "id:scheduledAt:title", joined by "|". For example, two events give
        // "abc:0:X|def:0:Y". A change in any of the three fields forces a rebuild.
        val signature = safeEvents.joinToString("|") { "${it.id}:${it.scheduledAt}:${it.title}" }

        // Skipping the rebuild keeps the existing cards, their loaded thumbnails and any focus
        // across refreshes that return the same events.
        if (signature == renderedUpcomingSignature && upcomingRow.childCount > 0) {
            return
        }

        renderedUpcomingSignature = signature
        // The new signature is stored before the views are built, so an empty list stores "" and
        // its placeholder counts as the built row on the next pass.
        upcomingRow.removeAllViews()

        // An empty list shows one text placeholder that is 420 or 520 dp wide instead of cards.
        if (safeEvents.isEmpty()) {
            upcomingRow.addView(
                TextView(context).apply {
                    text = "Nenhum vídeo disponível no Gols da Rodada neste momento."
                    setTextColor(Color.parseColor("#D8E2F0"))
                    textSize = 12f
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), 0, dp(12), 0)
                },
                LinearLayout.LayoutParams(dp(if (lowRamDevice) 420 else 520), ViewGroup.LayoutParams.MATCH_PARENT)
            )
            return
        }

        // Cards are 252 or 286 dp wide and fill the row height, with a 10 dp gap before every card
        // except the first.
        safeEvents.forEachIndexed { index, event ->
            val card = buildUpcomingCard(event, index)
            upcomingRow.addView(
                card,
                LinearLayout.LayoutParams(dp(if (lowRamDevice) 252 else 286), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    if (index > 0) marginStart = dp(10)
                }
            )
        }
    }

    /**
     * Builds one focusable card: a thumbnail, a dark gradient, a label chip, and a title and date
     * pinned to the bottom. Click plays the video inside the panel, long click opens it outside
     * the app, and the D-pad keys move focus between the menu, the sports strip and the carousel.
     * index is used for the left-edge and focus-restore behaviour.
     */
    private fun buildUpcomingCard(event: CazeTvEvent, index: Int): View {
        val card = CardView(context).apply {
            radius = dp(18).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(Color.parseColor("#11151D"))
            isFocusable = true
            isFocusableInTouchMode = true
            useCompatPadding = false
        }

        val root = FrameLayout(context)
        card.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val thumb = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#141923"))
        }
        root.addView(thumb, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // The Glide request is tied to this view, and override limits the decoded bitmap size
        // (smaller on low-RAM devices). A failure to start the load leaves the plain placeholder
        // background.
        if (event.thumbnail.isNotBlank()) {
            runCatching {
                Glide.with(this)
                    .load(event.thumbnail)
                    .override(if (lowRamDevice) dp(320) else dp(420), if (lowRamDevice) dp(180) else dp(236))
                    .centerCrop()
                    .dontAnimate()
                    .into(thumb)
            }
        }

        // A gradient from nearly clear at the top to mostly black at the bottom keeps the white
        // title readable over any thumbnail.
        val overlay = View(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.argb(24, 0, 0, 0), Color.argb(224, 0, 0, 0))
            )
        }
        root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        root.addView(
            TextView(context).apply {
                text = "Gols da Rodada"
                setTextColor(Color.WHITE)
                textSize = 9f
                typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(9), dp(4), dp(9), dp(4))
                background = roundedColor(Color.parseColor("#D9152B"), 10)
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                leftMargin = dp(12)
                topMargin = dp(10)
            }
        )

        val textBox = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            setPadding(dp(12), dp(8), dp(12), dp(12))
        }

        textBox.addView(
            TextView(context).apply {
                text = event.title.ifBlank { "Gols da Rodada" }
                setTextColor(Color.WHITE)
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
        )

        textBox.addView(
            TextView(context).apply {
                text = formatEventDate(event.scheduledAt)
                setTextColor(Color.parseColor("#E2E8F0"))
                textSize = 10f
                setPadding(0, dp(5), 0, 0)
            }
        )

        root.addView(textBox, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        // On focus the card grows slightly. Low-RAM devices set the scale directly, while others
        // animate it over 90 ms. Pending animations are cancelled first so quick focus changes do
        // not stack.
        card.setOnFocusChangeListener { view, hasFocus ->
            view.animate().cancel()
            if (lowRamDevice) {
                view.scaleX = if (hasFocus) 1.012f else 1f
                view.scaleY = if (hasFocus) 1.012f else 1f
            } else {
                view.animate().scaleX(if (hasFocus) 1.022f else 1f).scaleY(if (hasFocus) 1.022f else 1f).setDuration(90L).start()
            }
        }

        // The selection is recorded before rendering so later render calls keep this video. Focus
        // is moved in a posted task, after the new WebView has been added to liveHolder.
        card.setOnClickListener {
            manualPlayerSelection = true
            selectedUpcomingId = event.id
            renderSelectedUpcoming(event)
            main.post {
                val player = webView
                if (player != null) {
                    player.requestFocus()
                } else {
                    // If no player was created, focus goes back to the same card so it is not
                    // lost.
                    focusUpcomingCard(index)
                }
            }
        }

        // Opens webpageUrl, or a YouTube watch URL built from the id when webpageUrl is blank, in
        // a new task. The long click counts as consumed only when startActivity does not throw.
        card.setOnLongClickListener {
            val url = event.webpageUrl.ifBlank { "https://www.youtube.com/watch?v=${event.id}" }
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
        }

        // Only ACTION_DOWN is handled. Any key that returns false here falls through to the
        // default focus search, such as right between cards.
        card.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    card.performClick()
                    true
                }

                // Left on the first card jumps to the menu button in the hosting layout. On later
                // cards it returns false, so normal focus search moves one card left.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (index == 0) {
                        rootView.findViewById<View>(R.id.btnMenuDestaques)?.requestFocus()
                        true
                    } else {
                        false
                    }
                }

                // Down goes first to the sports strip and then to the carousel in the hosting
                // layout. If neither can take focus the key is not consumed.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!focusSportsCard(0)) {
                        val fallbackHorizontal = rootView.findViewById<View>(R.id.featuredGameCarousel)

                        if (fallbackHorizontal != null && fallbackHorizontal.visibility == View.VISIBLE && fallbackHorizontal.isFocusable) {
                            fallbackHorizontal.requestFocus()
                            true
                        } else {
                            false
                        }
                    } else {
                        true
                    }
                }

                else -> false
            }
        }

        return card
    }

    /**
     * Returns false when no player is showing, so the caller can handle Back itself. Otherwise it
     * closes the player, rebuilds the cards from the cached payload, restores focus and schedules
     * a forced refresh 250 ms later.
     */
    fun handleBackPressed(): Boolean {
        if (webView == null || liveHolder.visibility != View.VISIBLE) return false

        // Cancela a seleção manual, fecha o player e volta à lista de vídeos.
        manualPlayerSelection = false
        selectedUpcomingId = ""

        stopPlayer()
        liveHolder.visibility = View.GONE
        txtStatus.visibility = View.GONE
        txtLiveTitle.visibility = View.GONE
        txtError.visibility = View.GONE

        // With no cached payload, this shows the empty-list placeholder.
        renderUpcoming(lastPayload?.upcoming ?: emptyList())

        // Posted so the focus request runs after the rebuilt row is in place. If no card can take
        // focus, focus falls back to the first sports card.
        main.post {
            if (!focusUpcomingCard(0)) {
                focusSportsCard(0)
            }
        }

        // Atualiza em segundo plano depois da volta visual.
        main.postDelayed({ refresh(force = true) }, 250L)

        // Returning true tells the caller the Back press was used to close the player.
        return true
    }

    /**
     * Keeps the first three items and rebuilds the strip on every call, with equal-weight cards 7
     * dp apart. It then moves the other content up or down to match whether the strip is shown.
     */
    fun setSportsMiniItems(items: List<CazeSportsMiniItem>) {
        sportsItems = items.take(3)
        sportsStrip.removeAllViews()

        if (sportsItems.isEmpty()) {
            sportsStrip.visibility = View.GONE
            applySportsInset(false)
            return
        }

        sportsStrip.visibility = View.VISIBLE
        sportsItems.forEachIndexed { index, item ->
            val card = buildSportsMiniCard(item, index)
            sportsStrip.addView(
                card,
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                ).apply {
                    if (index > 0) marginStart = dp(7)
                }
            )
        }

        applySportsInset(true)
    }

    /**
     * When the strip is showing, lifts the player, the card row and the error text by 91 or 99 dp,
     * which is the strip height plus 3 dp. The caption sits 14 dp above that. When the strip is
     * hidden the inset is 0.
     */
    private fun applySportsInset(visible: Boolean) {
        // Afasta player, lista e mensagem de erro da faixa de esportes.
        val inset = if (visible) dp(if (lowRamDevice) 91 else 99) else 0

        // Views whose layoutParams are not FrameLayout.LayoutParams are skipped. Params are
        // assigned again so the new margin triggers a layout.
        listOf(liveHolder, offlineHolder, txtError).forEach { view ->
            val params = view.layoutParams as? FrameLayout.LayoutParams ?: return@forEach
            params.bottomMargin = inset
            view.layoutParams = params
        }

        (txtLiveTitle.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            params.bottomMargin = inset + dp(14)
            txtLiveTitle.layoutParams = params
        }
    }

    /**
     * Out-of-range indexes are clamped; for example, index 5 with three cards focuses the card at
     * index 2. It returns false when the strip is hidden or empty, or when the card cannot take
     * focus.
     */
    private fun focusSportsCard(index: Int): Boolean {
        if (sportsStrip.visibility != View.VISIBLE || sportsStrip.childCount == 0) return false

        val safeIndex = index.coerceIn(0, sportsStrip.childCount - 1)
        val card = sportsStrip.getChildAt(safeIndex)

        if (card != null && card.visibility == View.VISIBLE && card.isFocusable) {
            card.requestFocus()
            return true
        }

        return false
    }

    /**
     * Same clamping as focusSportsCard, applied to the card row. It returns false whenever the
     * card row is not showing.
     */
    private fun focusUpcomingCard(index: Int): Boolean {
        if (offlineHolder.visibility != View.VISIBLE || upcomingRow.childCount == 0) return false

        val safeIndex = index.coerceIn(0, upcomingRow.childCount - 1)
        val card = upcomingRow.getChildAt(safeIndex)

        if (card != null && card.visibility == View.VISIBLE && card.isFocusable) {
            card.requestFocus()
            return true
        }

        return false
    }

    /**
     * Builds one compact sports card: an accent color chosen from kind, team logos on both sides
     * and three centered lines of text. Clicks report kind to onSportsMiniClick. The D-pad keys
     * lead back to the card row or the menu button.
     */
    private fun buildSportsMiniCard(item: CazeSportsMiniItem, index: Int): View {
        // kind is matched case-insensitively; any unknown kind gets the blue accent.
        val accent = when (item.kind.lowercase()) {
            "football" -> Color.parseColor("#2DBB73")
            "basketball" -> Color.parseColor("#FF9A32")
            "ufc" -> Color.parseColor("#FF4055")
            else -> Color.parseColor("#42A5F5")
        }

        val card = CardView(context).apply {
            radius = dp(13).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(Color.TRANSPARENT)
            isFocusable = true
            isFocusableInTouchMode = true
            useCompatPadding = false
        }

        val root = FrameLayout(context)
        card.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Futebol ganha uma imagem de fundo translúcida sob o gradiente.
        if (item.kind.equals("football", true)) {
            val soccerBackground = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                alpha = 0.36f
                setImageResource(R.drawable.fut)
            }
            root.addView(
                soccerBackground,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
        }

        // The gradient runs from near-black on the left to the accent divided by 5 per channel on
        // the right. For example, #2DBB73 (45,187,115) becomes (9,37,23) at alpha 180, a dark tint
        // of the accent.
        val overlay = View(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.argb(225, 7, 10, 15),
                    Color.argb(180, Color.red(accent) / 5, Color.green(accent) / 5, Color.blue(accent) / 5)
                )
            )
        }
        root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val leftLogo = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val rightLogo = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        // Logos are 34 dp with a 9 dp margin. The text box's 45 dp side padding leaves a 2 dp gap
        // next to each logo, so the text never overlaps them.
        root.addView(
            leftLogo,
            FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER_VERTICAL or Gravity.START).apply {
                leftMargin = dp(9)
            }
        )

        root.addView(
            rightLogo,
            FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER_VERTICAL or Gravity.END).apply {
                rightMargin = dp(9)
            }
        )

        val textBox = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(45), dp(5), dp(45), dp(5))
        }

        textBox.addView(
            TextView(context).apply {
                text = item.label
                setTextColor(accent)
                textSize = 8.5f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                includeFontPadding = false
                maxLines = 1
            }
        )

        textBox.addView(
            TextView(context).apply {
                text = item.title
                setTextColor(Color.WHITE)
                textSize = 10.5f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(3), 0, 0)
            }
        )

        textBox.addView(
            TextView(context).apply {
                text = item.subtitle
                setTextColor(Color.parseColor("#C9D2DE"))
                textSize = 8.5f
                gravity = Gravity.CENTER
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(2), 0, 0)
            }
        )

        root.addView(textBox, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        loadSportsMiniImage(leftLogo, item.leftImageUrl)
        loadSportsMiniImage(rightLogo, item.rightImageUrl)

        // Starts with the unfocused thin border; the focus listener replaces the drawable on every
        // focus change.
        root.background = sportsMiniFocusedBackground(accent, false)

        // Focus swaps in a thicker stroke in the app focus color, and the card scales the same way
        // the video cards do, but over 80 ms.
        card.setOnFocusChangeListener { _, hasFocus ->
            root.background = sportsMiniFocusedBackground(accent, hasFocus)
            card.animate().cancel()
            if (lowRamDevice) {
                card.scaleX = if (hasFocus) 1.010f else 1f
                card.scaleY = if (hasFocus) 1.010f else 1f
            } else {
                card.animate().scaleX(if (hasFocus) 1.018f else 1f).scaleY(if (hasFocus) 1.018f else 1f).setDuration(80L).start()
            }
        }

        card.setOnClickListener { onSportsMiniClick?.invoke(item.kind) }
        card.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    card.performClick()
                    true
                }

                // Left on the first sports card goes to the menu button; on other cards normal
                // focus search moves left.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (index == 0) {
                        rootView.findViewById<View>(R.id.btnMenuDestaques)?.requestFocus()
                        true
                    } else {
                        false
                    }
                }

                // Up tries the first video card and otherwise goes to the menu button. The key is
                // always consumed, even when neither target takes focus.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (!focusUpcomingCard(0)) rootView.findViewById<View>(R.id.btnMenuDestaques)?.requestFocus()
                    true
                }

                else -> false
            }
        }

        return card
    }

    /**
     * A blank URL makes the logo INVISIBLE rather than GONE, so its 34 dp slot stays in place. Any
     * failure to start the Glide load is swallowed.
     */
    private fun loadSportsMiniImage(image: ImageView, url: String) {
        if (url.isBlank()) {
            image.visibility = View.INVISIBLE
            return
        }
        image.visibility = View.VISIBLE
        runCatching {
            Glide.with(this).load(url).override(dp(44), dp(44)).fitCenter().dontAnimate().into(image)
        }
    }

    /**
     * The focused stroke is 3 dp in the app focus color. The unfocused stroke is 1 dp in the
     * accent at alpha 115.
     */
    private fun sportsMiniFocusedBackground(accent: Int, focused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = dp(13).toFloat()
            setStroke(
                dp(if (focused) 3 else 1),
                if (focused) AppAccentManager.getFocusColor(context) else Color.argb(115, Color.red(accent), Color.green(accent), Color.blue(accent))
            )
        }
    }

    /**
     * Destroys any previous WebView but keeps currentVideoId, because both callers set it just
     * before this call. It then builds a fresh player, attaches it and loads the embed URL.
     */
    private fun createPlayer(videoId: String, autoplay: Boolean) {
        stopPlayer(clearVideoId = false)

        val view = WebView(context).apply {
            setBackgroundColor(Color.BLACK)
            overScrollMode = View.OVER_SCROLL_NEVER
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            isFocusable = true
            isFocusableInTouchMode = true

            // JavaScript and DOM storage are needed by the embed page. With
            // mediaPlaybackRequiresUserGesture off, autoplay=1 can start playback without a touch.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = false
            settings.mediaPlaybackRequiresUserGesture = false
            settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            settings.useWideViewPort = false
            settings.loadWithOverviewMode = false
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.setGeolocationEnabled(false)
            settings.saveFormData = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setSupportMultipleWindows(false)
            runCatching {
                settings.userAgentString = android.webkit.WebSettings.getDefaultUserAgent(context)
            }
            settings.offscreenPreRaster = false
            // On API 26 and later the renderer gets important priority, and passing true gives up
            // that priority while the view is not visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
            }

            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Back is posted rather than handled inline because handleBackPressed destroys this
            // same WebView. Down returns whether the sports strip took focus, so the page keeps
            // the key when it did not.
            setOnKeyListener { _, keyCode, keyEvent ->
                if (keyEvent.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        main.post { handleBackPressed() }
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        focusSportsCard(0)
                    }

                    else -> false
                }
            }
            // Returning true blocks a navigation. Only a blank host, youtube.com and its
            // subdomains, youtu.be and the fixed origin host are allowed. For example,
            // m.youtube.com passes the suffix check, while notyoutube.com fails it because the
            // suffix must start with a dot.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val host = runCatching {
                        Uri.parse(url).host.orEmpty().lowercase(Locale.ROOT)
                    }.getOrDefault("")

                    val allowed = host.isBlank() ||
                        host == "youtube.com" ||
                        host.endsWith(".youtube.com") ||
                        host == "youtu.be" ||
                        host == "vd.player.example"

                    return !allowed
                }
            }
            webChromeClient = WebChromeClient()
            runCatching { WebView.setWebContentsDebuggingEnabled(false) }
        }

        liveHolder.removeAllViews()
        liveHolder.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        webView = view

        // Removes every character outside A–Z, a–z, 0–9, '_' and '-'. For example, "ab?c=1"
        // becomes "abc1", so the id cannot add extra query parameters to the URL.
        val safeId = videoId.replace(Regex("[^A-Za-z0-9_-]"), "")
        // The embed URL carries the autoplay flag, inline playback, controls, fullscreen and a
        // quality hint of "medium" on weak devices or "large" otherwise. The origin parameter is
        // the URL-encoded form of the same host used in Referer below.
        val embedUrl = buildString {
            append("https://www.youtube.com/embed/")
            append(safeId)
            append("?autoplay=")
            append(if (autoplay) 1 else 0)
            append("&playsinline=1&controls=1&rel=0&fs=1&vq=")
            append(if (weakPlaybackDevice) "medium" else "large")
            append("&origin=https%3A%2F%2Fvd.player.example")
        }

        // The Referer header matches the origin parameter, and Accept-Language asks for Portuguese
        // first.
        view.loadUrl(
            embedUrl,
            mapOf(
                "Referer" to "https://vd.player.example/",
                "Accept-Language" to "pt-BR,pt;q=0.9,en;q=0.7"
            )
        )
    }

    /**
     * The field is cleared before teardown so isPlayerActive and the focus code stop seeing the
     * old view. Each teardown step is wrapped on its own, so a failing step does not skip destroy.
     * liveHolder is emptied even when there was no WebView.
     */
    private fun stopPlayer(clearVideoId: Boolean = true) {
        webView?.let { view ->
            webView = null
            runCatching { view.loadUrl("about:blank") }
            runCatching { view.stopLoading() }
            runCatching { view.onPause() }
            runCatching { view.removeAllViews() }
            runCatching { view.destroy() }
        }
        liveHolder.removeAllViews()
        if (clearVideoId) {
            currentVideoId = ""
        }
    }

    /**
     * Final teardown. It removes every pending callback, including the refresh chain, posted focus
     * tasks and the delayed refresh from Back, and it stops the worker.
     */
    fun destroyPanel() {
        active = false
        main.removeCallbacksAndMessages(null)
        stopPlayer()
        runCatching { worker.shutdownNow() }
    }

    /**
     * Re-attaching an active panel renders the cached payload again, fetches if the cache is stale
     * and restarts a single refresh chain.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!active) return
        main.removeCallbacks(refreshRunnable)
        lastPayload?.let(::render)
        refresh(force = false)
        main.postDelayed(refreshRunnable, refreshIntervalMs)
    }

    /**
     * Detaching stops the refresh chain and destroys the player but leaves active set, so the next
     * attach resumes from the cached payload.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        main.removeCallbacks(refreshRunnable)
        stopPlayer()
    }

    /**
     * If AppAccentManager throws, a fixed blue is used. The focused stroke is 3 dp in the accent
     * color, and the normal stroke is 1 dp in a muted slate.
     */
    private fun panelBackground(focused: Boolean): GradientDrawable {
        val accent = runCatching { AppAccentManager.getFocusColor(context) }
            .getOrElse { Color.parseColor("#2EA8FF") }

        return GradientDrawable().apply {
            setColor(Color.parseColor("#0A0D12"))
            cornerRadius = dp(20).toFloat()
            setStroke(dp(if (focused) 3 else 1), if (focused) accent else Color.argb(130, 62, 83, 110))
        }
    }

    /**
     * Builds a solid rounded drawable for the badges. The radius is given in dp.
     */
    private fun roundedColor(color: Int, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
        }
    }

    /**
     * Takes epoch seconds. A value of zero or less, or any formatting error, returns the
     * placeholder "Horário a confirmar". Otherwise it formats weekday, day, month and time in
     * Portuguese for São Paulo time and capitalizes the first letter of the weekday.
     */
    private fun formatEventDate(epochSeconds: Long): String {
        if (epochSeconds <= 0L) return "Horário a confirmar"
        return runCatching {
            val formatter = SimpleDateFormat("EEE, dd MMM • HH:mm", Locale("pt", "BR")).apply {
                timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
            }
            // Seconds are multiplied by 1000 because Date expects milliseconds.
            formatter.format(Date(epochSeconds * 1000L)).replaceFirstChar { first ->
                first.titlecase(Locale("pt", "BR"))
            }
        }.getOrDefault("Horário a confirmar")
    }

    /**
     * Converts dp to pixels, rounding half up. For example, 13 dp at density 1.5 gives 19.5 + 0.5
     * = 20 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }
}
