/*
 * Shows a sports screen with a scrolling list of matches and a row of three highlight cards. Both
 * are fetched on a worker pool, and the results are posted back to the main thread. Guests are
 * sent to the locked screen before any layout is set. onCreate draws cached highlights, starts
 * fresh loads of matches and highlights, then syncs general config. If that sync changed the
 * sports API URL or token, both caches are cleared and both loads repeat with forceRefresh.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vellenix.plus.AppGeneralConfig
import com.vellenix.plus.R
import com.vellenix.plus.SportsSpecialHighlight
import com.vellenix.plus.SportsSpecialRepository
import java.util.concurrent.Executors

class SportsActivity : Activity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var txtSubtitle: TextView
    private lateinit var specialsContainer: LinearLayout

    /**
     * Two workers let the match load and the highlight load run at the same time. The pool is shut
     * down in onDestroy, so nothing can be submitted after that.
     */
    private val exec = Executors.newFixedThreadPool(2)
    /**
     * Worker results are posted through this handler because views may only be touched on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before the guest check, so it happens for guests too.
        BaseUrl.init(this)

        if (GuestMode.isGuest(this)) {
            GuestMode.showPremiumLocked(this, true)
            // Returning here leaves the lateinit views unset, so none of the loaders below may run
            // on this path.
            return
        }

        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        setContentView(R.layout.mobile_activity_sports)

        AppAccentManager.applyBlackBackground(this, R.id.mobile_rootSports)

        recyclerView = findViewById(R.id.mobile_recyclerSports)
        btnBack = findViewById(R.id.mobile_btnBackSports)
        txtSubtitle = findViewById(R.id.mobile_txtSportsSubtitle)
        specialsContainer = findViewById(R.id.mobile_sportsSpecials)

        recyclerView.layoutManager = LinearLayoutManager(this).apply { initialPrefetchItemCount = 4 }
        recyclerView.setHasFixedSize(true)
        recyclerView.setItemViewCacheSize(6)
        // With no item animator, swapping in a new adapter shows the new list without change
        // animations.
        recyclerView.itemAnimator = null

        AppAccentManager.styleTopActionButtons(this, R.id.mobile_btnBackSports)

        btnBack.setOnClickListener {
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        // Cached highlights are drawn at once, so the row is filled before carregarDestaques
        // replaces it. Kinds missing from the cache appear as placeholder cards.
        renderDestaques(SportsSpecialRepository.cachedHighlights(this))
        carregarJogos()
        carregarDestaques()

        // These values are captured before the sync so the callback can tell whether the sync
        // changed the sports endpoint or token.
        val sportsUrlBeforeSync = AppGeneralConfig.sportsApiUrl(this)
        val sportsTokenBeforeSync = AppGeneralConfig.sportsApiToken(this)

        AppGeneralConfig.syncAsync(this, false) {
            // The sync callback may arrive after the screen has closed, and then it does nothing.
            if (!isFinishing && !isDestroyed) {
                val sportsUrlChanged = sportsUrlBeforeSync != AppGeneralConfig.sportsApiUrl(this)
                val sportsTokenChanged = sportsTokenBeforeSync != AppGeneralConfig.sportsApiToken(this)
                if (sportsUrlChanged || sportsTokenChanged) {
                    // The caches are cleared before reloading so that neither repository serves
                    // data fetched with the old URL or token.
                    SportsRepository.clearCache()
                    SportsSpecialRepository.clearCache(this)
                    carregarJogos(forceRefresh = true)
                    carregarDestaques(forceRefresh = true)
                }
            }
        }
    }

    /**
     * Sets the loading subtitle on the calling thread and fetches matches on the pool. Back on the
     * main thread it shows the count and installs a new adapter whose click opens the match's
     * channel. For example, 12 matches give "12 jogos disponíveis" and an empty list gives "Nenhum
     * jogo encontrado no momento".
     */
    private fun carregarJogos(forceRefresh: Boolean = false) {
        txtSubtitle.text = "Carregando agenda esportiva..."
        exec.execute {
            val lista = SportsRepository.fetchJogos(this, forceRefresh)
            mainHandler.post {
                // Results that arrive after finish or destroy are dropped, so no views of a dead
                // activity are touched.
                if (isFinishing || isDestroyed) return@post
                txtSubtitle.text = if (lista.isEmpty()) "Nenhum jogo encontrado no momento" else "${lista.size} jogos disponíveis"
                recyclerView.adapter = SportsMatchAdapter(this, lista) { jogo ->
                    abrirJogoNoCanal(jogo)
                }
            }
        }
    }

    private fun carregarDestaques(forceRefresh: Boolean = false) {
        exec.execute {
            // Any exception from the fetch becomes an empty list, so the row falls back to three
            // placeholder cards.
            val itens = runCatching {
                SportsSpecialRepository.fetchHighlights(this, forceRefresh)
            }.getOrElse { emptyList() }
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                renderDestaques(itens)
            }
        }
    }

    /**
     * Always builds three cards in the fixed order ufc, basketball, formula1. Items of any other
     * kind are ignored, and if two items share a kind, associateBy keeps the last one.
     */
    private fun renderDestaques(items: List<SportsSpecialHighlight>) {
        // Old cards are removed first, so the second call (network after cache) replaces the row
        // instead of appending to it.
        specialsContainer.removeAllViews()
        val byKind = items.associateBy { it.kind }
        val ordered = listOf("ufc", "basketball", "formula1")
        ordered.forEachIndexed { index, kind ->
            val item = byKind[kind] ?: fallbackHighlight(kind)
            // A card counts as loaded only when a real item exists for its kind; a fallback card
            // is not loaded.
            val real = byKind[kind] != null
            val card = createHighlightCard(item, real)
            val params = LinearLayout.LayoutParams(dp(286), dp(138)).apply {
                // Each card is 286×138 dp, and every card after the first gets a 10 dp start gap.
                if (index > 0) marginStart = dp(10)
            }
            specialsContainer.addView(card, params)
        }
    }

    /**
     * Every kind other than ufc and basketball gets the formula1 placeholder.
     */
    private fun fallbackHighlight(kind: String): SportsSpecialHighlight {
        return when (kind) {
            "ufc" -> SportsSpecialHighlight("ufc", "LUTAS • UFC", "Próximo evento", "Card principal", "Carregando da API...")
            "basketball" -> SportsSpecialHighlight("basketball", "BASQUETE • NBA", "Próximo jogo", "Agenda da NBA", "Carregando da API...")
            else -> SportsSpecialHighlight("formula1", "AUTOMOBILISMO • FÓRMULA 1", "Próximo GP", "Treinos, classificação e corrida", "Carregando da API...")
        }
    }

    private fun createHighlightCard(item: SportsSpecialHighlight, loaded: Boolean): FrameLayout {
        // In each palette, [0] and [1] are the gradient's start and end, and [2] is the eyebrow
        // text color. Unknown kinds use the third palette.
        val colors = when (item.kind) {
            "ufc" -> intArrayOf(Color.parseColor("#A21D2D"), Color.parseColor("#210B0E"), Color.parseColor("#FF7581"))
            "basketball" -> intArrayOf(Color.parseColor("#235FC4"), Color.parseColor("#0B1830"), Color.parseColor("#7AB5FF"))
            else -> intArrayOf(Color.parseColor("#C91D31"), Color.parseColor("#17090B"), Color.parseColor("#FF6574"))
        }
        val accent = AppAccentManager.getAccentColor(this)

        val card = FrameLayout(this).apply {
            // Placeholder cards cannot be clicked or focused and are dimmed to 0.76 alpha.
            isClickable = loaded
            isFocusable = loaded
            alpha = if (loaded) 1f else 0.76f
            setPadding(dp(15), dp(12), dp(15), dp(10))
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(colors[0], colors[1])).apply {
                cornerRadius = dp(18).toFloat()
                // The border is the accent color at alpha 175 of 255.
                setStroke(dp(1), Color.argb(175, Color.red(accent), Color.green(accent), Color.blue(accent)))
            }
            elevation = dp(2).toFloat()
        }

        TextView(this).apply {
            text = item.eyebrow
            setTextColor(colors[2])
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            includeFontPadding = false
        }.also {
            // Text is placed by fixed offsets inside the FrameLayout: eyebrow at the top, title 25
            // dp down, subtitle 72 dp down and meta at the bottom. The right margins of 66–74 dp
            // keep the text clear of the images at the end.
            card.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(20), Gravity.TOP or Gravity.START).apply {
                rightMargin = dp(74)
            })
        }

        TextView(this).apply {
            text = item.title
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }.also {
            card.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(46), Gravity.TOP or Gravity.START).apply {
                topMargin = dp(25)
                rightMargin = dp(72)
            })
        }

        TextView(this).apply {
            text = item.subtitle
            setTextColor(Color.parseColor("#E8FFFFFF"))
            textSize = 11.5f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }.also {
            card.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(20), Gravity.TOP or Gravity.START).apply {
                topMargin = dp(72)
                rightMargin = dp(66)
            })
        }

        TextView(this).apply {
            text = item.meta
            setTextColor(Color.parseColor("#B8FFFFFF"))
            textSize = 10f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }.also {
            card.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(20), Gravity.BOTTOM or Gravity.START).apply {
                rightMargin = dp(66)
            })
        }

        val rightImage = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // The larger image is centred vertically at the end of the card.
        card.addView(rightImage, FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER_VERTICAL or Gravity.END).apply {
            rightMargin = dp(7)
        })

        val leftImage = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            alpha = 0.78f
        }
        // The smaller image sits at the bottom end, shifted 47 dp inward so it overlaps the left
        // side of the larger image.
        card.addView(leftImage, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.BOTTOM or Gravity.END).apply {
            rightMargin = dp(47)
            bottomMargin = dp(7)
        })

        loadHighlightImage(leftImage, item.leftImageUrl)
        loadHighlightImage(rightImage, item.rightImageUrl)

        // When both URLs are blank, the images are hidden and a text badge takes their place: F1,
        // NBA, or UFC for any other kind.
        if (item.leftImageUrl.isBlank() && item.rightImageUrl.isBlank()) {
            rightImage.visibility = View.GONE
            leftImage.visibility = View.GONE
            TextView(this).apply {
                text = when (item.kind) {
                    "formula1" -> "F1"
                    "basketball" -> "NBA"
                    else -> "UFC"
                }
                setTextColor(Color.argb(210, 255, 255, 255))
                textSize = 22f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
            }.also {
                card.addView(it, FrameLayout.LayoutParams(dp(58), dp(58), Gravity.CENTER_VERTICAL or Gravity.END).apply {
                    rightMargin = dp(8)
                })
            }
        }

        // The listener is only added for loaded cards, which matches isClickable above.
        if (loaded) {
            card.setOnClickListener { showHighlightDialog(item) }
        }
        return card
    }

    /**
     * A blank URL hides the view. Glide.with(view) ties the request to the view's lifecycle, and
     * dontAnimate skips the crossfade.
     */
    private fun loadHighlightImage(view: ImageView, url: String) {
        if (url.isBlank()) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        Glide.with(view)
            .load(url)
            .fitCenter()
            .dontAnimate()
            .into(view)
    }

    /**
     * Builds the message from the title, then the subtitle only if it differs from the title
     * ignoring case, then the meta. If there are details, a blank line follows and then at most
     * the first 10 details. For example, title "A", subtitle "a", empty meta and 12 details give
     * "A", a blank line, and details 1 to 10.
     */
    private fun showHighlightDialog(item: SportsSpecialHighlight) {
        val full = ArrayList<String>()
        if (item.title.isNotBlank()) full.add(item.title)
        if (item.subtitle.isNotBlank() && !item.subtitle.equals(item.title, ignoreCase = true)) full.add(item.subtitle)
        if (item.meta.isNotBlank()) full.add(item.meta)
        if (item.details.isNotEmpty()) {
            full.add("")
            full.addAll(item.details.take(10))
        }
        AlertDialog.Builder(this)
            .setTitle(item.eyebrow)
            .setMessage(full.joinToString("\n"))
            .setPositiveButton("OK", null)
            .show()
    }

    private fun dp(value: Int): Int = AppAccentManager.dp(this, value)

    /**
     * Looks up the IPTV live channel for the match's channel. If none is found or its URL is
     * blank, the tap does nothing. Otherwise the player intent goes through GuestMode.openOrBlock.
     */
    private fun abrirJogoNoCanal(jogo: JogoItem) {
        val repo = IPTVRepo(this)
        val canalTv = repo.findLiveChannelForSportsChannel(jogo.canal)
        if (canalTv != null && canalTv.url.isNotBlank()) {
            GuestMode.openOrBlock(this, Intent(this, PlayerActivityTv::class.java)
                .putExtra("url", canalTv.url)
                .putExtra("nome", canalTv.nome)
                .putExtra("logo", canalTv.logo)
                .putExtra("stream_id", canalTv.streamId))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts fetches still running. Posts already queued are still guarded by
        // the isFinishing/isDestroyed checks.
        exec.shutdownNow()
    }
}
