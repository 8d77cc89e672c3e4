package com.vellenix.plus

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import kotlin.math.min

/**
 * Home screen whose shelves, top 10 rows and streaming buttons are shown or hidden according to
 * the rendered theme.
 */
class VxLauncherBridgeActivity : LocalizedActivity() {

    private var currentRenderedTheme: String = ""
    private var activityAtiva = false
    private var top10Adapter: Top10Adapter? = null
    private var top10SeriesAdapter: Top10SeriesAdapter? = null
    private var jogosPremiumAdapter: LegacySportGamesPremiumAdapter? = null
    private var premium2TrendingAdapter: Premium2TrendingAdapter? = null
    private var recyclerTop10: RecyclerView? = null
    private var recyclerTop10Series: RecyclerView? = null
    private var recyclerJogosPremium: RecyclerView? = null
    private var heroStripContainer: android.widget.LinearLayout? = null
    private var top10Container: android.widget.LinearLayout? = null
    private var txtTop10Label: android.widget.TextView? = null
    private var top10SeriesContainer: android.widget.LinearLayout? = null
    private var txtTop10SeriesLabel: android.widget.TextView? = null
    private var jogosPremiumContainer: android.widget.LinearLayout? = null
    private var txtJogosPremiumLabel: android.widget.TextView? = null
    private var launchesContainer: android.widget.LinearLayout? = null
    private var txtLaunchesLabel: android.widget.TextView? = null
    private var kidsShelfContainer: android.widget.LinearLayout? = null
    private var txtKidsShelfLabel: android.widget.TextView? = null
    private var novelasShelfContainer: android.widget.LinearLayout? = null
    private var txtNovelasShelfLabel: android.widget.TextView? = null
    private var btnNetflix: ImageButton? = null
    private var btnHbo: ImageButton? = null
    private var btnCrunchy: ImageButton? = null
    private var btnDisney: ImageButton? = null
    private var btnPrime: ImageButton? = null
    private var btnGloboplay: ImageButton? = null
    private var btnParamount: ImageButton? = null
    private var btnAppleTv: ImageButton? = null
    private var btnNovelas: ImageButton? = null
    private var btnAnime: ImageButton? = null
    private var btnGames: Button? = null
    private lateinit var btnKids: Button
    private lateinit var btnUpdateHome: View
    private var disableHeavyUi = false
    private var lowRamDevice = false

    /**
     * Shared setup for the horizontal rows. Low-RAM devices and the light UI mode get half the
     * prefetch and view cache (4 instead of 8) and a smaller pool (6 instead of 12).
     */
    private fun prepararRecycler(rv: RecyclerView?) {
        rv ?: return
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false).apply {
            initialPrefetchItemCount = if (disableHeavyUi || lowRamDevice) 4 else 8
        }
        rv.setHasFixedSize(true)
        rv.itemAnimator = null
        rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        rv.isFocusable = true
        rv.setBackgroundColor(Color.TRANSPARENT)
        rv.isNestedScrollingEnabled = false
        rv.setItemViewCacheSize(if (disableHeavyUi || lowRamDevice) 4 else 8)
        // The pool limit applies only to view type 0.
        rv.recycledViewPool.setMaxRecycledViews(0, if (disableHeavyUi || lowRamDevice) 6 else 12)
        rv.isDrawingCacheEnabled = false
    }

    private fun aplicarLayoutResponsivoPremium3() {
        // This sizing is applied only for the premium_3 theme.
        if (currentRenderedTheme.trim().lowercase(Locale.US) != "premium_3") return

        val content = findViewByIdOrNull<View>(R.id.premium3Content) ?: return
        val heroRow = findViewByIdOrNull<View>(R.id.premium3HeroRow) ?: return
        val recycler = recyclerTop10

        // Posted so that it runs after layout, when content.height has been measured.
        content.post {
            fun dp(density: Float, value: Int): Int = (value * density).toInt()

            try {
                // The activity may have finished before the posted block runs.
                if (!activityAtiva || isFinishing || isDestroyed) return@post

                val availableHeight = content.height
                // A zero height means the view is not laid out yet, so the block skips rather than
                // sizing from zero.
                if (availableHeight <= 0) return@post

                // Size the hero row from the space left after the top 10 cards
                val density = resources.displayMetrics.density.coerceAtLeast(1f)
                // Worked example at density 2 with a 1200 px content height and no padding. Row
                // height is 1200 (the floor is 840). Raw card height is 408, within the 380–600
                // range. Remaining height is 1200 − 362 − 408 = 430 (the floor is 370). Hero
                // height is min(408, 430) = 408, within the 380–620 range.
                val availableRowHeight = (availableHeight - content.paddingTop - content.paddingBottom)
                    .coerceAtLeast(dp(density, 420))

                val rawCardHeight = (availableRowHeight * 0.34f).toInt()
                val targetCardHeight = rawCardHeight
                    .coerceIn(dp(density, 190), dp(density, 300))

                val heroReserve = dp(density, 181)
                val remainingHeight = (availableRowHeight - heroReserve - targetCardHeight)
                    .coerceAtLeast(dp(density, 185))

                val targetHeroHeight = min(rawCardHeight, remainingHeight)
                    .coerceIn(dp(density, 190), dp(density, 310))

                val heroParams = heroRow.layoutParams
                // Reassigning layoutParams requests a new layout, so this only happens when the
                // height actually changes.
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
                    // Rebinds every visible card after the padding change.
                    it.adapter?.notifyDataSetChanged()
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun bindTop10Movies(items: List<MovieItem>, title: String = "Top Filmes") {
        // At most 8 items on low-RAM or light UI, otherwise 10. Shorter lists are kept whole.
        val list = ArrayList(items.take(if (disableHeavyUi || lowRamDevice) 8 else 10))
        // An empty list hides the section instead of showing an empty row.
        if (list.isEmpty()) {
            clearTop10MoviesSection()
            return
        }

        txtTop10Label?.text = title
        txtTop10Label?.visibility = android.view.View.VISIBLE
        top10Container?.visibility = android.view.View.VISIBLE

        val theme = currentRenderedTheme.trim().lowercase(Locale.US)
        val layoutRes = if (theme == "premium_3") R.layout.item_top10_premium3 else R.layout.item_top10_legacy

        // A new adapter is built only when the theme needs a different item layout. Otherwise the
        // current one is reused and only given the new list.
        val adapter = top10Adapter.let {
            if (it == null || !it.usesLayout(layoutRes)) {
                recyclerTop10?.adapter = null
                Top10Adapter(this, list, layoutRes).also { created -> top10Adapter = created }
            } else {
                it
            }
        }

        // The adapter is set only when it differs, so an unchanged row keeps its views and scroll
        // position.
        if (recyclerTop10?.adapter !== adapter) {
            recyclerTop10?.adapter = adapter
        }
        adapter.updateItems(list)
    }

    /**
     * By default the adapter is kept for reuse. With detach it is dropped, so the next bind builds
     * a fresh one.
     */
    private fun clearTop10MoviesSection(detach: Boolean = false) {
        top10Container?.visibility = android.view.View.GONE
        txtTop10Label?.visibility = android.view.View.GONE
        top10Adapter?.updateItems(emptyList())
        // Clearing the movie row also empties the trending adapter.
        premium2TrendingAdapter?.updateItems(emptyList())
        if (detach) {
            recyclerTop10?.adapter = null
            top10Adapter = null
        }
    }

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
        val showRank = theme != "premium_2"
        val layoutRes = if (theme == "premium_2") {
            R.layout.item_top10_legacy
        } else {
            R.layout.item_top10
        }

        // The series adapter is rebuilt when rank visibility changes. Rank visibility follows the
        // premium_2 check, as the layout does, so both change together.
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
     * The theme is matched exactly as given, without the trim and lowercase used elsewhere. Any
     * other value leaves visibility unchanged.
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

                // Under premium, the kids and games buttons appear only while retro panel access
                // is enabled.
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
                // premium_4 is the only theme that shows the shelves and hides the streaming
                // buttons.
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
        // Each lookup has its own try, so one failure does not stop the remaining views from being
        // hidden.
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
}
