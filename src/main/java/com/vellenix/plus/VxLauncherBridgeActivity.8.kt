package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class VxLauncherBridgeActivity : LocalizedActivity() {

    private lateinit var repo: IPTVRepo

    private val mainHandler = Handler(Looper.getMainLooper())
    private val miscExec: ExecutorService = Executors.newSingleThreadExecutor()

    private var currentRenderedTheme: String = ""

    // PREMIUM 4: cards do hub com rotação contínua e segura
    private var cardTrendingMovie: View? = null
    private var cardTrendingSeries: View? = null
    private var cardReleases: View? = null
    private var cardKids: View? = null
    private var cardNovelas: View? = null
    private var activityAtiva: Boolean = false

    private var premium4TrendingMovie: TmdbShelfItem? = null
    private var premium4TrendingSeries: TmdbShelfItem? = null
    private var premium4Releases: TmdbShelfItem? = null
    private var premium4Kids: TmdbShelfItem? = null
    private var premium4Novelas: TmdbShelfItem? = null

    /**
     * These three maps are keyed by card view id.
     */
    private val premium4TileItems = HashMap<Int, List<TmdbShelfItem>>()
    private val premium4TileIndex = HashMap<Int, Int>()
    private val premium4TileRunnables = HashMap<Int, Runnable>()

    // Card de games: título e capa, com ícone padrão quando não há capa
    private fun aplicarPremium4GamesItem(titleView: TextView?, item: RetroHomeGameItem?, cover: ImageView?) {
        // A missing or blank title falls back to "Games SNES".
        configurarTituloPremium4(titleView, item?.title?.takeIf { it.isNotBlank() } ?: "Games SNES")
        try {
            if (item != null && !item.cover.isNullOrBlank() && cover != null) {
                cover.visibility = View.VISIBLE
                Glide.with(this).load(item.cover).dontAnimate().centerCrop().into(cover)
                return
            }
            // With no cover, the gamepad icon tinted with the accent colour is shown. The catch
            // block shows the same icon.
            cover?.setImageResource(R.drawable.ic_gamepad_red)
            cover?.setColorFilter(AppAccentManager.getAccentColor(this))
        } catch (_: Exception) {
            cover?.setImageResource(R.drawable.ic_gamepad_red)
            cover?.setColorFilter(AppAccentManager.getAccentColor(this))
        }
    }

    private fun configurarPremium4OverlaysVisuais() {
        // Overlays apply only to the premium_4 theme, compared after trimming and lowercasing.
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
                // A repeat limit of -1 scrolls the marquee without end.
                marqueeRepeatLimit = -1
                isSelected = true
                setTextColor(android.graphics.Color.WHITE)
                alpha = 1f
            }

            (findViewByIdOrNull<TextView>(id)?.parent as? View)?.apply {
                visibility = View.VISIBLE
                alpha = 1f
                bringToFront()
                // The footer overlay goes on the title's parent, not on the title itself.
                setBackgroundResource(R.drawable.bg_premium_4_footer_overlay)
            }
        }
    }


    /**
     * Sources are tried in order: memory cache, disk cache, then repository. Any exception yields
     * null.
     */
    private fun premium4LocalFallback(fallbackSection: String, cardId: Int): TmdbShelfItem? {
        return try {
            when (cardId) {
                R.id.cardTrendingSeries, R.id.cardNovelas -> {
                    val serie = HomeMemoryCache.top10Series?.firstOrNull { it.logo.isNotBlank() }
                        ?: HomeDiskCache.loadTopSeries(this).firstOrNull { it.logo.isNotBlank() }
                        ?: try { repo.listHomeSeriesCandidates(80).firstOrNull { it.logo.isNotBlank() } } catch (_: Exception) { null }
                    // The logo serves as both poster and background.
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

    private fun configurarTituloPremium4(titleView: TextView?, title: String?) {
        if (titleView == null) return
        titleView.text = title
        titleView.isSingleLine = true
        titleView.ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
        titleView.marqueeRepeatLimit = -1
        titleView.isSelected = true
        // Titles stay unfocusable so D-pad focus remains on the card. isSelected keeps the marquee
        // running anyway.
        titleView.isFocusable = false
        titleView.isFocusableInTouchMode = false
    }

    private fun bindPremium4TileItem(
        card: View,
        image: ImageView,
        titleView: TextView,
        item: TmdbShelfItem,
        onLoaded: (TmdbShelfItem) -> Unit
    ) {
        // onLoaded runs first, and card.tag is then set to the same item. The focus listener reads
        // the tag before the per-card fields.
        onLoaded(item)
        card.tag = item
        card.alpha = 1f
        image.visibility = View.VISIBLE
        // Running fades are cancelled before alpha is reset to 0. Otherwise an unfinished fade
        // from the previous item could leave the new one half visible.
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
        // Only the trending movie card moves the page background on each bind. The other cards
        // change it only when focused.
        if (card.id == R.id.cardTrendingMovie) atualizarBackgroundPremium4(item, force = true)
    }

    private fun startPremium4TileRotation(
        card: View,
        image: ImageView,
        titleView: TextView,
        items: List<TmdbShelfItem>,
        onLoaded: (TmdbShelfItem) -> Unit
    ) {
        // Only items that have both a title and a poster are shown, at most 3 per card.
        val safeItems = items
            .filter { it.title.isNotBlank() && it.posterUrl.isNotBlank() }
            .take(3)

        if (safeItems.isEmpty()) return

        // Each card keeps at most one pending rotation. Dropping the old runnable first stops two
        // loops from rotating the same card at twice the rate.
        premium4TileRunnables.remove(card.id)?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
        }

        premium4TileItems[card.id] = safeItems
        premium4TileIndex[card.id] = 0
        bindPremium4TileItem(card, image, titleView, safeItems[0], onLoaded)

        // A single item is shown but never rotated.
        if (safeItems.size <= 1) return

        val runnable = object : Runnable {
            override fun run() {
                // A tick that finds the activity inactive or the theme changed returns without
                // reposting, so the loop ends for good. Only a new startPremium4TileRotation call
                // restarts it for this card.
                if (!activityAtiva || currentRenderedTheme != "premium_4") return

                val current = premium4TileItems[card.id].orEmpty()
                if (current.size <= 1) return

                // The list is read fresh from the map on every tick, so a newer start replaces the
                // items of a running loop. The index wraps: with 3 items it goes 0, 1, 2, 0.
                val nextIndex = ((premium4TileIndex[card.id] ?: 0) + 1) % current.size
                premium4TileIndex[card.id] = nextIndex
                bindPremium4TileItem(card, image, titleView, current[nextIndex], onLoaded)
                mainHandler.postDelayed(this, 12000L)
            }
        }
        premium4TileRunnables[card.id] = runnable
        mainHandler.postDelayed(runnable, 12000L)
    }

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
        // Until an item is bound, the card shows a placeholder title and a click opens
        // fallbackSection.
        configurarTituloPremium4(titleView, "Carregando...")
        card.setOnClickListener { openPrimarySection(fallbackSection) }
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

        // A cached or local item is shown at once so the tile is not empty while the request runs.
        // The network result later replaces it through startPremium4TileRotation.
        Premium4HomeCache.get(cacheKey)?.let { cached ->
            startPremium4TileRotation(card, image, titleView, listOf(cached), onLoaded)
        } ?: premium4LocalFallback(fallbackSection, card.id)?.let { fallback ->
            startPremium4TileRotation(card, image, titleView, listOf(fallback), onLoaded)
        }

        // The executor has a single thread, so tile requests run one at a time, in the order they
        // were submitted.
        miscExec.execute {
            try {
                val request = Request.Builder().url(url).build()
                // An empty body becomes "". JSONObject then throws, and the catch block falls back
                // to local content.
                val json = getHttp().newCall(request).execute().use{ it.body?.string() ?: "" }
                val results = JSONObject(json).optJSONArray("results") ?: JSONArray()
                val items = mutableListOf<TmdbShelfItem>()

                for (i in 0 until results.length()) {
                    val obj = results.optJSONObject(i) ?: continue
                    if (isConteudoAdultoTmdb(obj)) continue
                    // When media_type is missing, a first_air_date or name key marks the entry as
                    // tv.
                    val mediaType = obj.optString("media_type").ifBlank {
                        if (obj.has("first_air_date") || obj.has("name")) "tv" else "movie"
                    }
                    val title = obj.optString(if (mediaType == "tv") "name" else "title")
                        .ifBlank { obj.optString("title") }
                        .ifBlank { obj.optString("name") }
                        .trim()
                    val poterPath = obj.optString("poster_path")
                    val backdropPath = obj.optString("backdrop_path")
                    if (title.isBlank() || poterPath.isBlank()) continue

                    val posterUrl = "https://image.tmdb.org/t/p/w500$poterPath"
                    // Background uses the backdrop at w1280, or the poster at w780 when there is
                    // no backdrop.
                    val backgroundUrl = if (backdropPath.isNotBlank()) {
                        "https://image.tmdb.org/t/p/w1280$backdropPath"
                    } else {
                        "https://image.tmdb.org/t/p/w780$poterPath"
                    }

                    items.add(TmdbShelfItem(
                        title,
                        fallbackSection,
                        posterUrl,
                        backgroundUrl,
                        obj.optString("overview") ?: "",
                        mediaType,
                        if (fallbackSection == "kids") "kids" else if (mediaType == "tv") "series" else fallbackSection
                    ))

                    // Stops at 3 accepted items, the same cap that startPremium4TileRotation
                    // applies.
                    if (items.size >= 3) break
                }

                runOnUiThread {
                    if (items.isNotEmpty()) {
                        // Only the first item is cached, so a cached start shows one item and does
                        // not rotate.
                        Premium4HomeCache.put(cacheKey, items.first())
                        startPremium4TileRotation(card, image, titleView, items, onLoaded)
                    } else {
                        val fallback = premium4LocalFallback(fallbackSection, card.id)
                        if (fallback != null) {
                            Premium4HomeCache.put(cacheKey, fallback)
                            startPremium4TileRotation(card, image, titleView, listOf(fallback), onLoaded)
                        } else {
                            // Used when there is neither a result nor a fallback.
                            image.setImageDrawable(null)
                            titleView.text = "Sem destaque"
                        }
                    }
                }
            } catch (_: Exception) {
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

}
