/*
 * Shows two to four live streams at once in a grid of panes, each pane with its own ExoPlayer and
 * only one pane audible at a time. onCreate reads the pane count and an optional first channel
 * from the intent, builds the header and pane host, then rebuildPanes lays out the panes and play
 * starts any channel already chosen. A pane gets a channel through two dialogs: categories, then
 * channels, each fetched on the single io thread and shown back on the UI thread. The
 * index-aligned arrays hold the state all methods share, and rebuildPanes clears every one except
 * selected, so chosen channels are replayed after a count change.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MultiScreenActivity : LocalizedActivity() {

  private lateinit var root: FrameLayout
  private lateinit var title: TextView
  private lateinit var panesHost: FrameLayout
  private lateinit var repo: IPTVRepo

  /**
   * All per-pane arrays are indexed by pane number 0..3 and sized for the largest layout; slots at
   * or past screenCount stay null after rebuildPanes.
   */
  private val players = arrayOfNulls<ExoPlayer>(4)
  private val playerViews = arrayOfNulls<PlayerView>(4)
  private val paneViews = arrayOfNulls<FrameLayout>(4)
  private val paneTitles = arrayOfNulls<TextView>(4)
  private val paneEmpty = arrayOfNulls<TextView>(4)
  private val paneLoaders = arrayOfNulls<ProgressBar>(4)
  /**
   * selected is the only per-pane array rebuildPanes leaves alone, so a channel hidden by
   * shrinking the layout starts again when the count grows back.
   */
  private val selected = arrayOfNulls<LiveItem>(4)

  /**
   * One background thread runs the repository queries in order, keeping dialog loading off the UI
   * thread; onDestroy shuts it down.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Every writer keeps screenCount in 2..4; activeAudio is the index of the pane whose player
   * plays at full volume.
   */
  private var screenCount: Int = 2
  private var activeAudio: Int = 0

  companion object {
    const val EXTRA_URL = "multi_url"
    const val EXTRA_NAME = "multi_name"
    const val EXTRA_LOGO = "multi_logo"
    const val EXTRA_CATEGORY = "multi_category"
    const val EXTRA_COUNT = "multi_count"
  }

  /**
   * Converts dp to pixels, rounding to nearest: 14 dp at density 2.0 gives 28.5, truncated to 28.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    )

    // Out-of-range counts are clamped, so 6 becomes 4 and 1 becomes 2; a missing extra gives 2.
    screenCount = intent.getIntExtra(EXTRA_COUNT, 2).coerceIn(2, 4)
    repo = IPTVRepo(this)

    buildUi()

    // Only a non-blank URL preloads pane 0; a blank name falls back to a default label and the EPG
    // id is left empty.
    val firstUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
    if (firstUrl.isNotBlank()) {
      selected[0] = LiveItem(
        nome = intent.getStringExtra(EXTRA_NAME).orEmpty().ifBlank { "Canal" },
        logo = intent.getStringExtra(EXTRA_LOGO).orEmpty(),
        url = firstUrl,
        epg = "",
        epgChannelId = "",
        categoria = intent.getStringExtra(EXTRA_CATEGORY).orEmpty()
      )
    }

    // buildUi must come first because rebuildPanes fills panesHost, and rebuildPanes must come
    // before play because play writes into the players and views it creates.
    rebuildPanes()
    selected[0]?.let { play(0, it) }
  }

  private fun buildUi() {
    root = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
    }

    // The background image is drawn at 34% alpha and then dimmed again by the translucent black
    // overlay added next.
    val bg = SafeImageView(this).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      alpha = 0.34f
      AppBackgroundManager.loadInto(this)
    }
    root.addView(bg, FrameLayout.LayoutParams(-1, -1))

    root.addView(View(this).apply {
      setBackgroundColor(0x88000000.toInt())
    }, FrameLayout.LayoutParams(-1, -1))

    // The content column holds a fixed-height header followed by panesHost, which takes all
    // remaining height through its weight of 1.
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(14), dp(10), dp(14), dp(12))
    }
    root.addView(content, FrameLayout.LayoutParams(-1, -1))

    val header = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }

    header.addView(ImageButton(this).apply {
      setImageResource(R.drawable.ic_back)
      setColorFilter(Color.WHITE)
      background = getDrawable(R.drawable.selector_catalog_circle)
      tag = "accentFocus"
      isFocusable = true
      contentDescription = "Voltar"
      setPadding(dp(9), dp(9), dp(9), dp(9))
      setOnClickListener { finish() }
    }, LinearLayout.LayoutParams(dp(42), dp(42)))

    title = TextView(this).apply {
      text = "MULTITELAS • $screenCount"
      setTextColor(Color.WHITE)
      textSize = 18f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      setPadding(dp(12), 0, dp(12), 0)
    }
    header.addView(title, LinearLayout.LayoutParams(0, dp(42), 1f))

    // Each count button reacts both to a click and to D-pad center or Enter on key down, consuming
    // the key by returning true.
    for (count in 2..4) {
      header.addView(TextView(this).apply {
        text = count.toString()
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 15f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        isFocusable = true
        isClickable = true
        background = getDrawable(R.drawable.selector_catalog_button)
        tag = "accentFocus"
        contentDescription = "$count telas"
        setOnClickListener { setScreenCount(count) }
        setOnKeyListener { _, keyCode, event ->
          if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            setScreenCount(count)
            true
          } else false
        }
      }, LinearLayout.LayoutParams(dp(40), dp(40)).apply {
        rightMargin = dp(7)
      })
    }

    header.addView(SafeImageView(this).apply {
      scaleType = ImageView.ScaleType.FIT_CENTER
      isFocusable = false
    }, LinearLayout.LayoutParams(dp(120), dp(38)))

    // The logo view is the last header child, fetched back by index; if loading throws, the
    // bundled logo drawable is shown instead.
    try { ApiBranding.loadApiLogo(header.getChildAt(header.childCount - 1) as ImageView) } catch (_: Throwable) {
      (header.getChildAt(header.childCount - 1) as ImageView).setImageResource(R.drawable.logo)
    }

    content.addView(header, LinearLayout.LayoutParams(-1, dp(46)).apply {
      bottomMargin = dp(8)
    })

    panesHost = FrameLayout(this)
    content.addView(panesHost, LinearLayout.LayoutParams(-1, 0, 1f))

    setContentView(root)
    AppAccentManager.applyToActivity(this)
  }

  /**
   * Returns early on an unchanged count so running players are not released for nothing.
   * activeAudio is clamped, e.g. 3 becomes 1 when shrinking to two screens. Because play ends by
   * calling setActiveAudio, the audible pane after the replay loop is the highest-index visible
   * pane that has a channel.
   */
  private fun setScreenCount(count: Int) {
    val newCount = count.coerceIn(2, 4)
    if (newCount == screenCount) return
    screenCount = newCount
    activeAudio = activeAudio.coerceIn(0, screenCount - 1)
    title.text = "MULTITELAS • $screenCount"
    rebuildPanes()
    for (i in 0 until screenCount) selected[i]?.let { play(i, it) }
  }

  /**
   * Builds a fresh drawable on each call: a focused pane gets a 3 dp stroke in the accent color,
   * an unfocused one a 1 dp translucent white stroke.
   */
  private fun paneBackground(focused: Boolean): GradientDrawable {
    return GradientDrawable().apply {
      cornerRadius = dp(18).toFloat()
      setColor(0xD9080A0D.toInt())
      setStroke(dp(if (focused) 3 else 1), if (focused) AppAccentManager.getAccentColor(this@MultiScreenActivity) else 0x44FFFFFF)
    }
  }

  /**
   * Stacks a PlayerView, an empty-state hint, a loader, a label at bottom-start and an audio badge
   * at top-end inside one card, then registers each in the arrays at index. Only the card is
   * focusable, so D-pad focus moves between whole panes.
   */
  private fun createPane(index: Int): FrameLayout {
    val card = FrameLayout(this).apply {
      id = View.generateViewId()
      isFocusable = true
      isFocusableInTouchMode = false
      isClickable = true
      background = paneBackground(false)
      setPadding(dp(3), dp(3), dp(3), dp(3))
      // Focusing a pane that has a channel moves the sound to it, so walking the grid with the
      // D-pad switches audio.
      onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        v.background = paneBackground(hasFocus)
        if (hasFocus && selected[index] != null) setActiveAudio(index)
      }
      setOnClickListener {
        if (selected[index] == null) showCategoryPicker(index) else setActiveAudio(index)
      }
      // Center or Enter opens the picker for an empty pane and otherwise makes it audible; Menu
      // always opens the picker, the only way to replace a filled pane's channel by remote.
      setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
        when (keyCode) {
          KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            if (selected[index] == null) showCategoryPicker(index) else setActiveAudio(index)
            true
          }
          KeyEvent.KEYCODE_MENU -> { showCategoryPicker(index); true }
          else -> false
        }
      }
    }

    val pv = PlayerView(this).apply {
      useController = false
      resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
      isFocusable = false
      isClickable = false
      setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
      try { setShutterBackgroundColor(Color.BLACK) } catch (_: Throwable) {}
    }
    card.addView(pv, FrameLayout.LayoutParams(-1, -1))

    val empty = TextView(this).apply {
      text = "+\nAdicionar canal"
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      textSize = 16f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      isFocusable = false
    }
    card.addView(empty, FrameLayout.LayoutParams(-1, -1))

    val loader = ProgressBar(this).apply {
      visibility = View.GONE
      isFocusable = false
    }
    card.addView(loader, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER))

    val label = TextView(this).apply {
      text = "Tela ${index + 1}"
      setTextColor(Color.WHITE)
      textSize = 12f
      setPadding(dp(9), dp(5), dp(9), dp(5))
      background = GradientDrawable().apply {
        cornerRadius = dp(10).toFloat()
        setColor(0xB0000000.toInt())
      }
    }
    card.addView(label, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply {
      setMargins(dp(8), 0, 0, dp(8))
    })

    // The tag "audio_<index>" lets setActiveAudio find this badge later with findViewWithTag.
    val audio = TextView(this).apply {
      text = if (index == activeAudio) "🔊" else "🔇"
      textSize = 15f
      gravity = Gravity.CENTER
      tag = "audio_$index"
      background = GradientDrawable().apply {
        cornerRadius = dp(12).toFloat()
        setColor(0xA0000000.toInt())
      }
    }
    card.addView(audio, FrameLayout.LayoutParams(dp(34), dp(30), Gravity.TOP or Gravity.END).apply {
      setMargins(0, dp(8), dp(8), 0)
    })

    playerViews[index] = pv
    paneViews[index] = card
    paneTitles[index] = label
    paneEmpty[index] = empty
    paneLoaders[index] = loader
    return card
  }

  /**
   * Releases players and clears views over all four slots, not just the current count, so no
   * player outlives its pane. Layouts: two halves side by side; for three, a left pane of 60%
   * width with the right 40% split top and bottom; for four, a 2x2 grid.
   */
  private fun rebuildPanes() {
    for (i in 0 until players.size) {
      players[i]?.release()
      players[i] = null
      playerViews[i] = null
      paneViews[i] = null
      paneTitles[i] = null
      paneEmpty[i] = null
      paneLoaders[i] = null
    }
    panesHost.removeAllViews()

    val gap = dp(8)
    when (screenCount) {
      2 -> {
        addPane(gap, 0, 0f, 0f, .5f, 1f)
        addPane(gap, 1, .5f, 0f, 1f, 1f)
      }
      3 -> {
        addPane(gap, 0, 0f, 0f, .6f, 1f)
        addPane(gap, 1, .6f, 0f, 1f, .5f)
        addPane(gap, 2, .6f, .5f, 1f, 1f)
      }
      else -> {
        addPane(gap, 0, 0f, 0f, .5f, .5f)
        addPane(gap, 1, .5f, 0f, 1f, .5f)
        addPane(gap, 2, 0f, .5f, .5f, 1f)
        addPane(gap, 3, .5f, .5f, 1f, 1f)
      }
    }

    // The delayed post focuses pane 0 after it is added; its focus listener then makes it audible
    // when it has a channel.
    panesHost.postDelayed({ paneViews[0]?.requestFocus() }, 100)
  }

  // Places the pane by fractions (l, t, r, b) of the host size once the host has been laid out.
  private fun addPane(gap: Int, index: Int, l: Float, t: Float, r: Float, b: Float) {
    val pane = createPane(index)
    panesHost.addView(pane, FrameLayout.LayoutParams(0, 0))
    // Example with host 1000x600 and gap 8: pane 3 of the 2x2 grid (.5,.5,1,1) gets width
    // 500-8=492, height 300-8=292, left margin 500+4=504 and top margin 300+4=304, leaving an 8 px
    // gap between neighbours.
    pane.post {
      val w = panesHost.width
      val h = panesHost.height
      val lp = FrameLayout.LayoutParams(
        ((r - l) * w).toInt() - gap,
        ((b - t) * h).toInt() - gap
      )
      lp.leftMargin = (l * w).toInt() + gap / 2
      lp.topMargin = (t * h).toInt() + gap / 2
      pane.layoutParams = lp
      pane.requestLayout()
    }
  }

  private fun showCategoryPicker(index: Int) {
    // A failed query gives an empty list, so the dialog still opens with only the first
    // all-categories entry; the other categories pass through ContentAccessManager before being
    // shown.
    io.execute {
      val categories = try {
        repo.listLiveCategoriesFast().filter { ContentAccessManager.isLiveCategoryAllowed(this, it) }
      } catch (_: Throwable) { emptyList() }
      val all = ArrayList<String>()
      all.add("Todos")
      all.addAll(categories)

      runOnUiThread {
        // The activity may have finished while the query ran; this guard keeps a dialog from
        // opening on a window that is gone.
        if (isFinishing || isDestroyed) return@runOnUiThread
        AlertDialog.Builder(this)
          .setTitle("Tela ${index + 1} • Categoria")
          .setItems(all.toTypedArray()) { _, which ->
            val category = if (which == 0) "" else all[which]
            showChannelPicker(index, category)
          }
          .setNegativeButton("Cancelar", null)
          .show()
      }
    }
  }

  private fun showChannelPicker(index: Int, category: String) {
    io.execute {
      val items = try {
        // Calls the paged query with 0 and 300; on failure the list is empty and the user gets a
        // toast instead of a dialog.
        repo.listLiveByCategoryPaged(category, 0, 300)
      } catch (_: Throwable) { emptyList() }
      val names = items.map { it.nome }.toTypedArray()
      runOnUiThread {
        if (isFinishing || isDestroyed) return@runOnUiThread
        if (items.isEmpty()) {
          Toast.makeText(this, "Nenhum canal nesta categoria", Toast.LENGTH_SHORT).show()
          return@runOnUiThread
        }
        AlertDialog.Builder(this)
          .setTitle("Tela ${index + 1} • Canal")
          .setItems(names) { _, which ->
            items.getOrNull(which)?.let {
              // The choice is stored before playing so setScreenCount can replay it after a layout
              // change.
              selected[index] = it
              play(index, it)
            }
          }
          .setNegativeButton("Voltar") { _, _ -> showCategoryPicker(index) }
          .show()
      }
    }
  }

  private fun play(index: Int, item: LiveItem) {
    // Ignores panes outside the current count and blank URLs, which also covers replaying a
    // channel whose pane is no longer shown.
    if (index !in 0 until screenCount || item.url.isBlank()) return
    paneEmpty[index]?.visibility = View.GONE
    paneLoaders[index]?.visibility = View.VISIBLE
    paneTitles[index]?.text = item.nome.ifBlank { "Tela ${index + 1}" }

    // The old player for this pane is released before a new one is built. Audio focus handling is
    // requested only when this pane is the audible one, and its volume starts at 1 or 0 to match.
    players[index]?.release()
    val player = ExoPlayer.Builder(this)
      .setAudioAttributes(TvMediaAudioPolicy.attributes(), index == activeAudio)
      .build().apply {
        volume = if (index == activeAudio) 1f else 0f
        setHandleAudioBecomingNoisy(index == activeAudio)
        playWhenReady = true
        addListener(object : Player.Listener {
          override fun onPlaybackStateChanged(playbackState: Int) {
            // The loader is hidden once playback is ready or ended.
            if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) paneLoaders[index]?.visibility = View.GONE
          }
        })
        setMediaItem(MediaItem.fromUri(item.url))
        prepare()
      }
    players[index] = player
    playerViews[index]?.player = player
    // Ending with setActiveAudio makes a newly played pane the audible one and mutes the rest.
    setActiveAudio(index)
  }

  /**
   * Clamps the index, then for each visible pane sets the volume, applies the audio policy and
   * updates the badge. With three screens and index 2, players 0 and 1 go to volume 0 and player 2
   * to 1.
   */
  private fun setActiveAudio(index: Int) {
    activeAudio = index.coerceIn(0, screenCount - 1)
    for (i in 0 until screenCount) {
      players[i]?.volume = if (i == activeAudio) 1f else 0f
      TvMediaAudioPolicy.configure(players[i], i == activeAudio)
      (paneViews[i]?.findViewWithTag<View>("audio_$i") as? TextView)?.text = if (i == activeAudio) "🔊" else "🔇"
    }
  }

  override fun onStart() {
    super.onStart()
    for (player in players) player?.playWhenReady = true
  }

  override fun onStop() {
    for (player in players) player?.playWhenReady = false
    super.onStop()
  }

  override fun onDestroy() {
    // Each release runs inside runCatching so one failure does not stop the others. shutdownNow
    // interrupts pending queries, and any callback already queued on the UI thread returns early
    // through its finishing check.
    for (player in players) runCatching { player?.release() }
    io.shutdownNow()
    super.onDestroy()
  }
}
