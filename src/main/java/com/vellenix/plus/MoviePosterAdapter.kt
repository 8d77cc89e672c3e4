/*
 * Backs a GridView of movie posters: getView binds a reused cell with title, rating, optional
 * continue-watching progress and a Glide-loaded cover, sizing the cell from fixed or measured grid
 * metrics. Lists enter through setItems or addItems, which seed name-keyed caches of poster URLs
 * and ratings, schedule a coalesced notifyDataSetChanged on the main thread and start background
 * preloading of covers into Glide's caches. Focus is kept in focusedPosition and drawn directly on
 * visible children, and a focus change also starts a detail prefetch and a preload window ahead of
 * the focused item. An optional adult-cover filter swaps only the displayed image, and shutdown
 * stops the preload threads.
 */
package com.vellenix.plus

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestOptions

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The items list is mutated in place by setItems, addItems and clearAll, so the list passed in
 * always mirrors what the grid shows.
 */
class MoviePosterAdapter(
    private val ctx: Activity,
    private val items: MutableList<MovieItem>,
    private val zoomOnFocus: Boolean = true,
    private val lowSpecImageMode: Boolean = false
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(ctx)
    private val repo = IPTVRepo(ctx)
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Read only in continue-watching mode, for movie durations keyed by the item url.
     */
    private val playerPrefs = ctx.getSharedPreferences("iptv_player", Activity.MODE_PRIVATE)

    private var continueWatchingMode = false

    private var dataVersion = 0
    /**
     * Poster URL per trimmed movie name; an entry here replaces the item's own logo in getView and
     * is removed when that URL fails to load.
     */
    private val cacheMem = ConcurrentHashMap<String, String>()
    /**
     * Normalized rating per trimmed name, including generated fallbacks stored by resolveRating.
     */
    private val ratingMem = ConcurrentHashMap<String, Float>()
    private val fetchingDb = ConcurrentHashMap<String, Boolean>()
    /**
     * Keyed by poster URL: preloading marks a Glide preload in flight, preloaded one that
     * finished, so a URL is not preloaded twice until these maps are cleared.
     */
    private val preloading = ConcurrentHashMap<String, Boolean>()
    private val preloaded = ConcurrentHashMap<String, Boolean>()
    /**
     * Last ImageView bound for each name, held weakly so recycled or detached cells can still be
     * collected.
     */
    private val visibleImages = ConcurrentHashMap<String, WeakReference<ImageView>>()
    /**
     * Matcher result per cover key, cleared whenever the matcher or the item list changes.
     */
    private val adultCoverResultCache = ConcurrentHashMap<String, Boolean>()
    private var adultCoverBlocked = false
    private var adultCoverMatcher: ((MovieItem) -> Boolean)? = null

    private val dbExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "movie-poster-db").apply { priority = Thread.NORM_PRIORITY }
    }

    /**
     * Two threads in low-spec mode, four otherwise; each preload task blocks its thread until
     * Glide finishes the decode.
     */
    private val preloadExecutor = Executors.newFixedThreadPool(if (lowSpecImageMode) 2 else 4) { r ->
        Thread(r, "movie-poster-preload").apply { priority = Thread.NORM_PRIORITY }
    }

    private val posterWidth = 288
    private val posterHeight = 432

    /**
     * Base request: RGB_565 decoding, a density-scaled target size that is smaller in low-spec
     * mode, full disk caching and center crop; setFixedGridMetrics derives the runtime size from
     * it.
     */
    private fun makeImgOptions(): RequestOptions {
        return RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .override(dp(if (lowSpecImageMode) 176 else 260), dp(if (lowSpecImageMode) 264 else 390))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .dontAnimate()
            .transform(CenterCrop())
    }

    private val imgOptions: RequestOptions = makeImgOptions()

    /**
     * Written on the main thread by setFixedGridMetrics and read on preload threads, hence
     * volatile; display and preload both use it, so a preloaded cover is decoded at the size later
     * requested for display.
     */
    @Volatile private var runtimeImgOptions: RequestOptions = imgOptions
    /**
     * Zero until setFixedGridMetrics runs; zero makes applyCompactEightGridSizing compute sizes
     * from the grid instead.
     */
    private var fixedCellWidth = 0
    private var fixedCellHeight = 0
    private var fixedPosterHeight = 0
    /**
     * Last range accepted by preloadWindow; -1 means none, so the next request always runs.
     */
    private var lastPreloadStart = -1
    private var lastPreloadEnd = -1
    private var lastVisibleStart = -1
    private var lastVisibleEnd = -1
    /**
     * Adapter position of the focused card, or -1 when none.
     */
    private var focusedPosition = -1
    /**
     * Grid captured in getView and held weakly, used to reach visible children without a full
     * rebind.
     */
    private var focusGridRef: WeakReference<GridView>? = null
    /**
     * True while a notify is pending, so repeated calls collapse into one.
     */
    private var notifyPosted = false

    var onPosterFocusChanged: ((Int, Boolean) -> Unit)? = null
    var onPosterClick: ((Int) -> Unit)? = null
    var onPosterKey: ((Int, Int, KeyEvent) -> Boolean)? = null

    fun setFocusedPosition(position: Int) {
        // Both the old and the new position are redrawn, each from its own view's real focus
        // rather than from focusedPosition.
        val previous = focusedPosition
        focusedPosition = position

        // Atualiza apenas foco/zoom dos cards visíveis, sem notifyDataSetChanged.
        refreshVisibleFocusDecoration(previous)
        refreshVisibleFocusDecoration(position)
        // A negative position redraws every visible child so no card keeps a stale focus ring.
        if (position < 0) clearVisibleFocusDecorations()

        // Detail prefetch runs only for items with a non-blank movieId; the flag passed is true
        // except in low-spec mode.
        items.getOrNull(position)?.movieId?.takeIf { it.isNotBlank() }?.let {
            XtreamDetailPrefetcher.movie(ctx, it, !lowSpecImageMode)
        }
        preloadFocusAhead(position)
    }

    /**
     * Maps the adapter position to a child index: with firstVisiblePosition 20 and position 23,
     * child 3 is rebound; positions off screen are ignored.
     */
    private fun refreshVisibleFocusDecoration(position: Int) {
        if (position < 0) return
        val grid = focusGridRef?.get() ?: return
        val first = grid.firstVisiblePosition
        val index = position - first
        if (index < 0 || index >= grid.childCount) return
        val child = grid.getChildAt(index)
        bindFocusState(child, position)
    }

    private fun clearVisibleFocusDecorations() {
        val grid = focusGridRef?.get() ?: return
        val first = grid.firstVisiblePosition
        for (i in 0 until grid.childCount) {
            val child = grid.getChildAt(i)
            bindFocusState(child, first + i)
        }
    }

    /**
     * Limpa o foco visual dos cards visíveis sem chamar notifyDataSetChanged.
     */
    fun clearVisibleFocusVisuals() {
        // Unlike clearVisibleFocusDecorations, this forces the unfocused look on every child
        // whatever its real focus state.
        focusedPosition = -1
        val grid = focusGridRef?.get() ?: return
        for (i in 0 until grid.childCount) {
            val child = grid.getChildAt(i)
            val vh = child?.tag as? VH ?: continue
            applyPosterFocus(vh.root, vh.posterFrame, false)
            vh.root.isSelected = false
            vh.posterFrame.isSelected = false
            vh.title.isSelected = false
            try {
                vh.root.elevation = 0f
                vh.root.translationZ = 0f
                vh.root.scaleX = 1f
                vh.root.scaleY = 1f
            } catch (_: Exception) {}
        }
    }

    /**
     * Changing the filter invalidates every cached match, then redraws through the coalesced
     * notify.
     */
    fun setAdultCoverBlock(enabled: Boolean, matcher: ((MovieItem) -> Boolean)? = null) {
        adultCoverBlocked = enabled
        adultCoverMatcher = matcher
        adultCoverResultCache.clear()
        safeNotifyChanged()
    }

    /**
     * Reads focus from the view itself; applyPosterFocus resets scale to 1, so the zoom has to be
     * set after it, as here.
     */
    fun bindFocusState(view: View?, position: Int) {
        val vh = view?.tag as? VH ?: return
        val focused = vh.root.hasFocus()
        applyPosterFocus(vh.root, vh.posterFrame, focused)
        vh.root.isSelected = focused
        vh.posterFrame.isSelected = focused
        vh.title.isSelected = focused
        try {
            vh.root.elevation = if (focused) dp(10).toFloat() else 0f
            vh.root.translationZ = if (focused) dp(10).toFloat() else 0f
            val scale = if (zoomOnFocus && focused) 1.07f else 1.0f
            vh.root.scaleX = scale
            vh.root.scaleY = scale
        } catch (_: Exception) {}
    }

    /**
     * Sizes below the minimums are raised, and an unchanged triple returns early so no preload
     * reset or redraw happens.
     */
    fun setFixedGridMetrics(cellWidth: Int, cellHeight: Int, posterHeight: Int) {
        val safeWidth = cellWidth.coerceAtLeast(dp(92))
        val safeCell = cellHeight.coerceAtLeast(dp(128))
        val safePoster = posterHeight.coerceAtLeast(dp(110))
        if (fixedCellWidth == safeWidth && fixedCellHeight == safeCell && fixedPosterHeight == safePoster) return
        fixedCellWidth = safeWidth
        fixedCellHeight = safeCell
        fixedPosterHeight = safePoster

        // Decodifica as capas no tamanho fixo da célula.
        val targetW = (safeWidth - dp(4)).coerceAtLeast(dp(92))
        // At density 1, a cell width of 200 and poster height of 300 give a decode size of 196 by
        // 300.
        val targetH = safePoster.coerceAtLeast(dp(110))
        runtimeImgOptions = imgOptions.clone().override(targetW, targetH)

        // Covers preloaded at the old size no longer match, so preload state is reset and the next
        // window request loads again.
        preloaded.clear()
        lastPreloadStart = -1
        lastPreloadEnd = -1
        safeNotifyChanged()
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): MovieItem = items[position]

    // ID estável derivado de movieId, url ou nome.
    override fun hasStableIds(): Boolean = true

    /**
     * The id is the hash of the first non-blank of movieId and url, else the name, so items
     * sharing that key share an id; past the end the position itself is returned.
     */
    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position) ?: return position.toLong()
        val key = item.movieId?.takeIf { it.isNotBlank() }
            ?: item.url?.takeIf { it.isNotBlank() }
            ?: item.nome
        return key.hashCode().toLong()
    }

    fun setContinueWatchingMode(enabled: Boolean) {
        if (continueWatchingMode == enabled) return
        continueWatchingMode = enabled
        safeNotifyChanged()
    }

    /**
     * Replaces the whole list; caches are seeded from the new items before pruning, so entries for
     * names still present survive.
     */
    fun setItems(list: List<MovieItem>) {
        focusedPosition = -1
        dataVersion++

        val validNames = HashSet<String>(list.size)
        // Preserva poster/nota já retornados pela API.
        list.forEach { item ->
            val key = item.nome.trim()
            // Blank names are neither cached nor kept as valid, so their old entries are pruned.
            if (key.isBlank()) return@forEach
            validNames.add(key)
            val apiPoster = sanitizePosterUrl(item.logo)
            if (!apiPoster.isNullOrBlank()) cacheMem[key] = apiPoster
            val rating = item.tmdb_rating ?: 0f
            if (rating > 0f) ratingMem[key] = normalizeRating(rating)
        }
        items.clear()
        items.addAll(list)
        // Cover keys may now belong to different items, so filter results are recomputed on the
        // next bind.
        adultCoverResultCache.clear()

        // Remove do cache os nomes que não estão mais na lista.
        cacheMem.keys.toList().forEach { key -> if (!validNames.contains(key)) cacheMem.remove(key) }
        ratingMem.keys.toList().forEach { key -> if (!validNames.contains(key)) ratingMem.remove(key) }
        // Preload marks are dropped; a preload still running will mark its URL preloaded when it
        // ends.
        fetchingDb.clear()
        preloading.clear()
        preloaded.clear()

        lastPreloadStart = -1
        lastPreloadEnd = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1

        warmMemoryCacheFromItems(list)
        safeNotifyChanged()
        // The initial preload runs after a short delay on the main thread and covers the first
        // items.
        preloadInitial()
    }

    /**
     * Appends a page without clearing caches or preload state; preloading starts from the first
     * new item.
     */
    fun addItems(list: List<MovieItem>) {
        if (list.isEmpty()) return
        dataVersion++

        // Preserva poster/nota já retornados pela API ao adicionar novas páginas.
        list.forEach { item ->
            val key = item.nome.trim()
            if (key.isBlank()) return@forEach
            val apiPoster = sanitizePosterUrl(item.logo)
            if (!apiPoster.isNullOrBlank()) cacheMem[key] = apiPoster
            val rating = item.tmdb_rating ?: 0f
            if (rating > 0f) ratingMem[key] = normalizeRating(rating)
        }
        items.addAll(list)
        lastVisibleStart = -1
        lastVisibleEnd = -1

        warmMemoryCacheFromItems(list)
        safeNotifyChanged()
        // items.size - list.size is the first appended index: with 40 old and 20 new items it is
        // 40, giving a requested window 38..72, clamped to 59.
        preloadAround(items.size - list.size)
    }

    /**
     * Posts one delayed notifyDataSetChanged; calls while it is pending are absorbed, and it is
     * skipped once the activity is finishing or destroyed.
     */
    private fun safeNotifyChanged() {
        if (notifyPosted) return
        notifyPosted = true
        ui.postDelayed({
            notifyPosted = false
            try {
                if (!ctx.isFinishing && !ctx.isDestroyed) notifyDataSetChanged()
            } catch (_: Exception) {}
        }, 16L)
    }

    /**
     * Looks only at the first 8 items and fills a poster or rating only where none is cached yet,
     * redrawing if anything was filled.
     */
    private fun warmMemoryCacheFromItems(list: List<MovieItem>) {
        var changed = false
        list.take(8).forEach { item ->
            val key = item.nome.trim()
            if (key.isBlank()) return@forEach
            sanitizePosterUrl(item.logo)?.takeIf { it.isNotBlank() }?.let {
                if (sanitizePosterUrl(cacheMem[key]).isNullOrBlank()) {
                    cacheMem[key] = it
                    changed = true
                }
            }
            val rating = item.tmdb_rating ?: 0f
            if (rating > 0f && (ratingMem[key] ?: 0f) <= 0f) {
                ratingMem[key] = normalizeRating(rating)
                changed = true
            }
        }
        if (changed) safeNotifyChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The grid is taken on each bind so the focus helpers can reach visible children.
        if (parent is GridView) focusGridRef = WeakReference(parent)
        val holder: VH
        val view: View

        // A new cell gets its holder and one-time title, rounding and focus setup; a reused cell
        // keeps that setup and only rebinds data.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_movie_poster, parent, false)
            holder = VH(
                view.findViewById(R.id.rootPoster),
                view.findViewById(R.id.cardContainer),
                view.findViewById(R.id.framePoster),
                view.findViewById(R.id.imgPoster),
                view.findViewById(R.id.txtTitle),
                view.findViewById(R.id.ratingPill),
                view.findViewById(R.id.txtRating),
                view.findViewById(R.id.progressPosterContinue)
            )
            view.tag = holder

            holder.title.isSingleLine = false
            holder.title.maxLines = 2
            holder.title.ellipsize = TextUtils.TruncateAt.END
            holder.title.marqueeRepeatLimit = 0
            holder.title.setHorizontallyScrolling(false)
            holder.title.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            holder.img.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.img.clipToOutline = true
            RoundedViewHelper.apply(holder.cardContainer, 20)

            RoundedViewHelper.apply(holder.posterFrame, 18)
            RoundedViewHelper.apply(holder.img, 18)

            // Only the root takes focus and clicks; the poster frame stays passive so focus
            // changes reach the root listener.
            holder.root.isFocusable = true
            holder.root.isFocusableInTouchMode = false
            holder.root.isClickable = true
            holder.root.isLongClickable = false
            holder.posterFrame.isFocusable = false
            holder.posterFrame.isClickable = false

        } else {
            view = convertView
            holder = view.tag as VH
        }

        val movie = getItem(position)
        val nome = movie.nome.trim()
        // The item's logo is the default cover; a cached URL for the same name replaces it below.
        var poster = sanitizePosterUrl(movie.logo)

        holder.title.text = nome
        holder.title.isSelected = holder.root.hasFocus()
        bindContinueWatchingProgress(holder, movie)
        // Sizing runs after the progress bar is bound because the cell height adds space when the
        // bar is visible.
        applyCompactEightGridSizing(view, holder, parent)

        // Todo card de filme exibe nota. Se vier da API usa; se faltar, usa nota simulada 4.0-9.5.
        val rating = resolveRating(nome, movie.tmdb_rating)
        if (holder.ratingPill != null && holder.txtRating != null) {
            holder.ratingPill.visibility = LinearLayout.VISIBLE
            holder.txtRating.text = formatRating(rating)
        }

        cacheMem[nome]?.let { cached ->
            val safeCached = sanitizePosterUrl(cached)
            if (!safeCached.isNullOrBlank()) poster = safeCached
        }

        // Filtro de capas adultas: não troca os itens, apenas a imagem exibida.
        val movieIdForCover = movie.movieId?.trim().orEmpty()
        val streamUrlForCover = movie.url?.trim().orEmpty()
        // The cover key prefers movieId, then the stream url, then name plus category.
        val adultKey = if (movieIdForCover.isNotBlank()) movieIdForCover else if (streamUrlForCover.isNotBlank()) streamUrlForCover else movie.nome + "|" + movie.category
        // With the filter off nothing is blocked; otherwise the matcher runs once per key and a
        // missing matcher counts as not blocked.
        val adultBlocked = if (!adultCoverBlocked) false else {
            adultCoverResultCache[adultKey] ?: (((adultCoverMatcher?.invoke(movie)) == true).also { adultCoverResultCache[adultKey] = it })
        }

        if (adultBlocked) {
            bindAdultBlockedImage(holder.img, nome)
        } else {
            bindPosterImage(holder.img, nome, poster)
        }

        // Focus is redrawn from the view because a reused cell may still hold focus from an
        // earlier bind.
        val focused = holder.root.hasFocus()
        applyPosterFocus(holder.root, holder.posterFrame, focused)
        holder.root.isSelected = focused
        holder.posterFrame.isSelected = focused
        holder.title.isSelected = focused

        // Eleva e amplia o card focado para ficar acima dos vizinhos.
        try {
            if (holder.root.width > 0 && holder.root.height > 0) {
                holder.root.pivotX = holder.root.width / 2f
                holder.root.pivotY = holder.root.height / 2f
            }
            holder.root.elevation = if (focused) dp(10).toFloat() else 0f
            holder.root.translationZ = if (focused) dp(10).toFloat() else 0f
            val scale = if (zoomOnFocus && focused) 1.07f else 1.0f
            holder.root.scaleX = scale
            holder.root.scaleY = scale
        } catch (_: Exception) {}

        // Listeners are replaced on every bind so they capture the current position of a reused
        // cell.
        holder.root.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) setFocusedPosition(position) else if (focusedPosition == position) focusedPosition = -1
            applyPosterFocus(holder.root, holder.posterFrame, hasFocus)
            holder.root.isSelected = hasFocus
            holder.posterFrame.isSelected = hasFocus
            holder.title.isSelected = hasFocus
            try {
                holder.root.elevation = if (hasFocus) dp(10).toFloat() else 0f
                holder.root.translationZ = if (hasFocus) dp(10).toFloat() else 0f
                val scale = if (zoomOnFocus && hasFocus) 1.07f else 1.0f
                holder.root.scaleX = scale
                holder.root.scaleY = scale
            } catch (_: Exception) {}
            onPosterFocusChanged?.invoke(position, hasFocus)
        }

        holder.root.setOnKeyListener { _, keyCode, event ->
            onPosterKey?.invoke(position, keyCode, event) ?: false
        }

        holder.root.setOnClickListener {
            onPosterClick?.invoke(position)
        }
        // A cell that already has focus when bound reports it, keeping focusedPosition and the
        // callback in step after a rebind.
        if (holder.root.hasFocus()) {
            focusedPosition = position
            onPosterFocusChanged?.invoke(position, true)
        }

        return view
    }

    /**
     * Position comes from the item and duration from player preferences keyed by url; the bar is
     * hidden when the mode is off or the percent is zero.
     */
    private fun bindContinueWatchingProgress(holder: VH, movie: MovieItem) {
        val bar = holder.progress ?: return
        if (!continueWatchingMode) {
            bar.visibility = View.GONE
            bar.progress = 0
            return
        }

        val current = movie.continuePosition
        val duration = try { playerPrefs.getLong("movie_dur_" + movie.url, 0L) } catch (_: Exception) { 0L }
        val percent = calculatePercent(current, duration)

        if (percent <= 0) {
            bar.visibility = View.GONE
            bar.progress = 0
            return
        }

        bar.visibility = View.VISIBLE
        bar.max = 100
        bar.progress = percent
        AppAccentManager.tintBorderProgress(bar, ctx)
    }

    /**
     * Durations under 5000 give 0. Example: 30000 of 120000 gives 25; 100 of 1000000 rounds to 0
     * but is raised to 1, so any progress shows; a position past the end caps at 100.
     */
    private fun calculatePercent(position: Long, duration: Long): Int {
        if (position <= 0L || duration <= 0L || duration < 5_000L) return 0
        val safePosition = position.coerceAtMost(duration)
        val percent = ((safePosition * 100L) / duration).toInt()
        return percent.coerceIn(1, 100)
    }

    /**
     * Draws a rounded accent stroke on the poster frame when focused, clears the root foreground
     * and resets root scale to 1, which callers then override.
     */
    private fun applyPosterFocus(root: FrameLayout, target: FrameLayout, hasFocus: Boolean) {
        root.foreground = null
        if (hasFocus) {
            target.foreground = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(Color.TRANSPARENT)
                setStroke(dp(4), posterFocusColor())
            }
        } else {
            target.foreground = null
        }
        root.scaleX = 1.0f
        root.scaleY = 1.0f
    }

    private fun posterFocusColor(): Int = AppAccentManager.getAccentColor(ctx)

    /**
     * Cell width comes from the fixed metrics, or from the measured grid width when wider than
     * dp(360), else the screen width minus a margin, split over the columns; the poster is 1.5
     * times its width. At density 1 with 5 columns, width 1200 and spacing 3: cell 237, poster 233
     * by 349, cell height 357 without the bar.
     */
    private fun applyCompactEightGridSizing(view: View, holder: VH, parent: ViewGroup?) {
        val lp = view.layoutParams as? AbsListView.LayoutParams
        val grid = parent as? GridView
        // Five columns are assumed when the parent is not a GridView.
        val cols = (grid?.numColumns ?: 5).coerceAtLeast(1)

        val side = dp(0)
        val topExtra = side + if (holder.progress?.visibility == View.VISIBLE) dp(6) else 0

        val horizontalSpacing = grid?.horizontalSpacing?.takeIf { it > 0 } ?: dp(3)
        val verticalSpacing = grid?.verticalSpacing?.takeIf { it > 0 } ?: dp(3)
        val measuredGridWidth = grid?.let { (it.width - it.paddingLeft - it.paddingRight) } ?: 0
        val measuredGridHeight = grid?.let { (it.height - it.paddingTop - it.paddingBottom) } ?: 0
        val screenWidth = ctx.resources.displayMetrics.widthPixels - dp(124)
        val screenHeight = ctx.resources.displayMetrics.heightPixels - dp(162)

        val targetCellWidth = fixedCellWidth.takeIf { it > 0 } ?: run {
            val totalWidth = measuredGridWidth.takeIf { it > dp(360) } ?: screenWidth
            ((totalWidth - (cols - 1) * horizontalSpacing) / cols).coerceAtLeast(dp(112))
        }
        val rawPosterWidth = (targetCellWidth - dp(4)).coerceAtLeast(dp(96))

        val targetPosterHeight = fixedPosterHeight.takeIf { it > 0 } ?: (rawPosterWidth * 1.50f).toInt().coerceAtLeast(dp(144))
        val targetCellHeight = fixedCellHeight.takeIf { it > 0 } ?: (topExtra + targetPosterHeight + dp(8))

        // Layout params are replaced only when the size differs, so an unchanged cell keeps its
        // params.
        if (lp == null || lp.width != targetCellWidth || lp.height != targetCellHeight) {
            view.layoutParams = AbsListView.LayoutParams(targetCellWidth, targetCellHeight)
        }

        val posterLp = holder.posterFrame.layoutParams
        if (posterLp != null && posterLp.height != targetPosterHeight) {
            posterLp.height = targetPosterHeight
            holder.posterFrame.layoutParams = posterLp
        }

        val titleLp = holder.title.layoutParams
        val titleHeight = dp(36)
        if (titleLp != null && titleLp.height != titleHeight) {
            titleLp.height = titleHeight
            holder.title.layoutParams = titleLp
        }
    }

    /**
     * Never returns less than the raw value: at density 2 dp(10) is 20, at density 0.75 it stays
     * 10.
     */
    private fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(v)
    /**
     * Rounds to tenths with rint, which rounds halves to even: 7.25 becomes 72 and prints 7.2,
     * while 8.06 becomes 81 and prints 8.1.
     */
    private fun formatRating(value: Float): String {
        val clean = value.coerceIn(0f, 10f)
        val whole = Math.rint((clean * 10f).toDouble()).toFloat().toInt()
        return "${whole / 10}.${whole % 10}"
    }

    /**
     * A positive item rating wins and is cached; else a cached rating; else a generated one,
     * stored so later calls find it in the cache.
     */
    private fun resolveRating(nome: String, itemRating: Float?): Float {
        // A nota enviada no item tem prioridade.
        val incoming = normalizeRating(itemRating ?: 0f)
        if (incoming > 0f) {
            ratingMem[nome] = incoming
            return incoming
        }

        val cached = normalizeRating(ratingMem[nome] ?: 0f)
        if (cached > 0f) return cached

        // Não deixa poster sem nota. Só usada se o item ainda não trouxe valor.
        val fallback = generateFallbackRating(nome)
        ratingMem[nome] = fallback
        return fallback
    }

    /**
     * Zero or negative means no rating; 0.5 becomes 1.0 and 12 becomes 10.0.
     */
    private fun normalizeRating(value: Float): Float {
        if (value <= 0f) return 0f
        // Limita a 1-10 e arredonda para uma casa decimal.
        return (Math.rint((value.coerceIn(1f, 10f) * 10f).toDouble()).toFloat() / 10f)
    }

    /**
     * Derives a repeatable rating from the lowercased name hash: a remainder of 0 to 55 maps to
     * 4.0 to 9.5.
     */
    private fun generateFallbackRating(nome: String): Float {
        val seed = nome.lowercase(Locale.getDefault()).hashCode()
        val value = 4.0f + ((Math.abs(seed) % 56) / 10.0f)
        return normalizeRating(value.coerceAtMost(9.5f))
    }
    private fun preloadInitial() {
        ui.postDelayed({ preloadWindow(0, if (lowSpecImageMode) 15 else 27) }, 20L)
    }

    /**
     * The window starts two items before the position and reaches 32 ahead, or 18 in low-spec
     * mode.
     */
    private fun preloadFocusAhead(position: Int) {
        if (position < 0 || items.isEmpty()) return
        val ahead = if (lowSpecImageMode) 18 else 32
        preloadWindow((position - 2).coerceAtLeast(0), position + ahead)
    }

    /**
     * Clamps the range to the list and skips it when it lies inside the last range. After 0..27, a
     * request for 2..20 does nothing, while 5..40 runs all of 5..40 and relies on preloadItemAt to
     * skip URLs already done.
     */
    private fun preloadWindow(startInclusive: Int, endInclusive: Int) {
        if (items.isEmpty()) return
        val start = startInclusive.coerceIn(0, items.lastIndex)
        val end = endInclusive.coerceIn(start, items.lastIndex)
        if (lastPreloadStart >= 0 && lastPreloadEnd >= 0 && start >= lastPreloadStart && end <= lastPreloadEnd) return
        lastPreloadStart = start
        lastPreloadEnd = end
        for (idx in start..end) preloadItemAt(idx)
    }

    private fun preloadAround(centerPos: Int) {
        preloadFocusAhead(centerPos)
    }

    /**
     * Example: visible 10..19 gives a count of 10, 30 items ahead (20 in low-spec) and a window of
     * 8..49 (8..39).
     */
    fun preloadVisibleWindow(firstVisible: Int, lastVisible: Int) {
        lastVisibleStart = firstVisible
        lastVisibleEnd = lastVisible
        if (firstVisible < 0 || lastVisible < firstVisible || items.isEmpty()) return

        val visibleCount = (lastVisible - firstVisible + 1).coerceAtLeast(1)
        val aheadRows = if (lowSpecImageMode) maxOf(16, visibleCount * 2) else maxOf(28, visibleCount * 3)
        val start = (firstVisible - 2).coerceAtLeast(0)
        val end = lastVisible + aheadRows
        preloadWindow(start, end)
    }

    /**
     * Uses the item's logo, or the cached URL when the logo is blank; putIfAbsent lets only one
     * caller start a given URL.
     */
    private fun preloadItemAt(index: Int) {
        val item = items.getOrNull(index) ?: return
        val nome = item.nome.trim()
        if (nome.isBlank()) return
        val poster = sanitizePosterUrl(item.logo.ifBlank { cacheMem[nome] ?: "" })
        if (poster.isNullOrBlank()) return
        if (preloaded[poster] == true) return
        if (preloading.putIfAbsent(poster, true) == true) return

        preloadExecutor.execute {
            var future: FutureTarget<Drawable>? = null
            try {
                future = Glide.with(ctx.applicationContext)
                    .load(poster)
                    .apply(runtimeImgOptions)
                    .priority(Priority.LOW)
                    .submit()
                // Blocks this pool thread until Glide has the decoded cover, so a later display
                // request with the same options can be served from Glide's caches.
                future.get()
                preloaded[poster] = true
            } catch (_: Exception) {
            } finally {
                // The target is cleared after use and the in-flight mark is always removed; a
                // failed load is not marked preloaded, so it may be tried again.
                try { future?.let { Glide.with(ctx.applicationContext).clear(it) } } catch (_: Exception) {}
                preloading.remove(poster)
            }
        }
    }

    /**
     * Resets every cache, preload mark and window, leaving an empty grid after the coalesced
     * notify.
     */
    fun clearAll() {
        dataVersion++
        items.clear()
        cacheMem.clear()
        ratingMem.clear()
        preloading.clear()
        preloaded.clear()
        visibleImages.clear()
        fetchingDb.clear()
        adultCoverResultCache.clear()
        lastPreloadStart = -1
        lastPreloadEnd = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1
        safeNotifyChanged()
    }

    /**
     * Interrupts running preload tasks; the executors accept no new work afterwards.
     */
    fun shutdown() {
        try { preloadExecutor.shutdownNow() } catch (_: Exception) {}
        try { dbExecutor.shutdownNow() } catch (_: Exception) {}
    }

    private fun sanitizePosterUrl(url: String?): String? {
        return RemoteImageFailureGuard.sanitize(url)
    }

    /**
     * Cancels any pending cover load, hides the loader and shows a plain dark rounded panel; the
     * marker tag makes a later bindPosterImage with a real URL load it instead of treating the
     * image as current.
     */
    private fun bindAdultBlockedImage(img: ImageView, nome: String) {
        visibleImages[nome] = WeakReference(img)
        img.setTag(R.id.imgPoster, nome)
        img.setTag(R.id.framePoster, "adult_blocked")
        try { Glide.with(ctx).clear(img) } catch (_: Exception) {}
        PremiumCardLoaderHelper.hide(img)
        img.setImageDrawable(GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(Color.rgb(17, 17, 17))
            setStroke(dp(1), Color.argb(51, 255, 255, 255))
        })
    }

    /**
     * Name and URL are kept as view tags; if the same URL is already shown the call returns, and a
     * blank URL shows the placeholder.
     */
    private fun bindPosterImage(img: ImageView, nome: String, poster: String?) {
        visibleImages[nome] = WeakReference(img)
        img.setTag(R.id.imgPoster, nome)
        if ((img.getTag(R.id.framePoster) as? String ?: "") == poster && img.drawable != null) return
        img.setTag(R.id.framePoster, poster)

        if (poster.isNullOrBlank()) {
            loadPlaceholder(img)
            loadPosterFromDbAsync(nome)
            return
        }

        cacheMem[nome] = poster
        PremiumCardLoaderHelper.show(img)
        try {
            Glide.with(ctx)
                .load(poster)
                .apply(runtimeImgOptions)
                .priority(Priority.HIGH)
                .listener(RemoteImageFailureGuard.drawableListener(poster, {
                    if (imageBoundName(img) == nome && imageBoundPoster(img) == poster) {
                        img.setTag(R.id.framePoster, "")
                        loadPlaceholder(img)
                    }
                    discardBrokenPoster(nome, poster)
                }, {
                    if (imageBoundName(img) == nome && imageBoundPoster(img) == poster) PremiumCardLoaderHelper.hide(img)
                }))
                .into(img)
        } catch (_: Exception) {
            loadPlaceholder(img)
        }
    }

    /**
     * Rebinds on the main thread only if the activity is alive and the weakly held view still
     * shows this name.
     */
    private fun refreshVisiblePoster(nome: String, poster: String) {
        if (poster.isBlank()) return
        ui.post {
            if (!isActivityAlive()) return@post
            val ref = visibleImages[nome] ?: return@post
            val img = ref.get() ?: return@post
            if (imageBoundName(img) != nome) return@post
            bindPosterImage(img, nome, poster)
        }
    }

    private fun loadPlaceholder(img: ImageView) {
        try { Glide.with(ctx).clear(img) } catch (_: Exception) {}
        PremiumCardLoaderHelper.fail(img)
    }

    private fun imageBoundName(img: ImageView): String = img.getTag(R.id.imgPoster) as? String ?: ""
    private fun imageBoundPoster(img: ImageView): String = img.getTag(R.id.framePoster) as? String ?: ""
    private fun isActivityAlive(): Boolean = !ctx.isFinishing && !ctx.isDestroyed

    /**
     * Removes the cached URL only if it equals the normalized failed URL, so a newer URL for the
     * name is kept.
     */
    private fun discardBrokenPoster(nome: String, failedUrl: String?) {
        val clean = RemoteImageFailureGuard.normalize(failedUrl)
        if (clean.isNullOrBlank()) return
        if (cacheMem[nome] == clean) cacheMem.remove(nome)
    }

    private fun loadPosterFromDbAsync(nome: String) {
        // Não consulta o banco por item na grade de filmes.
    }

    /**
     * Holder stored in the cell tag; the rating pill, rating text and progress bar are nullable
     * and every use checks for them.
     */
    private data class VH(
        val root: FrameLayout,
        val cardContainer: LinearLayout,
        val posterFrame: FrameLayout,
        val img: ImageView,
        val title: TextView,
        val ratingPill: LinearLayout?,
        val txtRating: TextView?,
        val progress: ProgressBar?
    )
}
