/*
 * Feeds a GridView of series posters: each cell gets a title, a rating pill, an optional
 * continue-watching bar and a poster loaded with Glide, and the cell is repainted when it gains or
 * loses focus. Poster URLs and ratings are held in memory maps keyed by trimmed title; setItems
 * and addItems seed them from the list, and a single IO thread asks the repo for posters that are
 * still missing. A four-thread pool warms Glide's cache for windows of upcoming cells, using the
 * same request options as display. A dataVersion counter, bumped whenever the list changes, makes
 * lookups that finish after a change leave the cache alone, and all change notices go through one
 * delayed post.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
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
 * Hosts the whole adapter; zoomOnFocus only decides whether a focused cell is drawn at 1.03 scale,
 * while the ring, elevation and selection state apply either way.
 */
class SeriesPosterAdapter(
    private val ctx: Activity,
    private val zoomOnFocus: Boolean = true
) : BaseAdapter() {

    /**
     * Caches a cell's views in the row tag; the rating pill, its text and the progress bar are
     * nullable because getView accepts a layout that lacks them.
     */
    private data class PosterViewHolder(
        val root: FrameLayout,
        val cardContainer: LinearLayout,
        val posterFrame: FrameLayout,
        val img: ImageView,
        val title: TextView,
        val ratingPill: LinearLayout?,
        val txtRating: TextView?,
        val progress: ProgressBar?
    )

    /**
     * Backing list whose positions are the positions used by every callback and by the preload
     * windows.
     */
    private val items = mutableListOf<SeriesItem>()
    private val inflater = LayoutInflater.from(ctx)
    private val repo = IPTVRepo(ctx)
    /**
     * Read only for stored episode durations under keys of the form "series_dur_" plus
     * continueUrl.
     */
    private val playerPrefs = ctx.getSharedPreferences("series_cache", Context.MODE_PRIVATE)

    /**
     * Trimmed title to poster URL, filled from the item logo, the repo lookup, or the last URL
     * bound to a cell.
     */
    private val cacheMem = ConcurrentHashMap<String, String>()
    /**
     * Trimmed title to a rating rounded to one decimal in 1.0..10.0, taken from the provider or
     * from the title-hash fallback.
     */
    private val ratingMem = ConcurrentHashMap<String, Float>()
    /**
     * Titles with a repo lookup in flight, so each title is asked for once at a time.
     */
    private val fetchingDb = ConcurrentHashMap<String, Boolean>()
    /**
     * Title to the last ImageView bound for it, held weakly so recycled or detached cells can be
     * collected; used to push a late lookup result into the cell.
     */
    private val visibleImages = ConcurrentHashMap<String, WeakReference<ImageView>>()
    /**
     * Cover-block matcher results keyed like adultKey in getView; cleared whenever the matcher or
     * the list changes, because the old answers may no longer hold.
     */
    private val adultCoverResultCache = ConcurrentHashMap<String, Boolean>()
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One worker, so repo poster lookups run one after another and off the main thread.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "series-poster-io").apply { priority = Thread.NORM_PRIORITY }
    }

    var onPosterClick: ((Int) -> Unit)? = null
    var onPosterFocusChanged: ((Int, Boolean) -> Unit)? = null
    var onPosterKey: ((Int, Int, KeyEvent) -> Boolean)? = null

    private var continueWatchingMode = false
    private var focusedPosition = -1
    /**
     * Volatile because the IO thread compares it with the value captured when its lookup was
     * queued.
     */
    @Volatile private var dataVersion = 0
    /**
     * True while a notify is posted and not yet run, so further calls within that window add
     * nothing.
     */
    private var notifyPosted = false

    /**
     * Zero means no fixed metrics were set, and applyCompactEightGridSizing then derives sizes
     * from the grid width.
     */
    private var fixedPosterHeight = 0
    private var fixedCellWidth = 0
    private var fixedCellHeight = 0
    /**
     * Set from the parent in getView, so focus repaints can reach on-screen children without the
     * grid being passed in.
     */
    private var focusGridRef: WeakReference<GridView>? = null

    private var adultCoverBlocked = false
    private var adultCoverMatcher: ((SeriesItem) -> Boolean)? = null

    private var fastImageMode = false

    /**
     * Maps an adapter position to a child index by subtracting firstVisiblePosition, e.g. position
     * 14 with first visible 10 is child 4; positions off screen are skipped.
     */
    private fun refreshVisibleFocusDecoration(position: Int) {
        if (position < 0) return
        val grid = focusGridRef?.get() ?: return
        val firstVisible = grid.firstVisiblePosition
        val index = position - firstVisible
        if (index < 0 || index >= grid.childCount) return
        bindFocusState(grid.getChildAt(index), position)
    }

    /**
     * Rebinds every on-screen child, so each one takes its decoration from its own current focus.
     */
    private fun clearVisibleFocusDecorations() {
        val grid = focusGridRef?.get() ?: return
        val firstVisible = grid.firstVisiblePosition
        for (pos in firstVisible until (firstVisible + grid.childCount)) {
            bindFocusState(grid.getChildAt(pos - firstVisible), pos)
        }
    }

    /**
     * The old position is repainted before the new one, so the ring moves and is not left on two
     * cells; a negative position repaints all visible children. It also starts a detail prefetch
     * for the series, passing !fastImageMode, and warms posters from two before the position to 32
     * after it.
     */
    fun setFocusedPosition(position: Int) {
        val oldFocused = focusedPosition
        focusedPosition = position
        refreshVisibleFocusDecoration(oldFocused)
        refreshVisibleFocusDecoration(position)
        if (position < 0) clearVisibleFocusDecorations()
        val item = items.getOrNull(position)
        val seriesId = item?.seriesId.orEmpty()
        if (seriesId.isNotBlank()) {
            XtreamDetailPrefetcher.series(ctx, seriesId, !fastImageMode)
        }
        preloadFocusAhead(position)
    }

    /**
     * Unlike bindFocusState, this ignores hasFocus and forces every visible cell back to the plain
     * look, also resetting focusedPosition to -1.
     */
    fun clearVisibleFocusVisuals() {
        focusedPosition = -1
        val grid = focusGridRef?.get() ?: return
        for (i in 0 until grid.childCount) {
            val view = grid.getChildAt(i) ?: continue
            val holder = view.tag as? PosterViewHolder ?: continue
            applyPosterFocus(holder.root, holder.posterFrame, false)
            holder.root.isSelected = false
            holder.posterFrame.isSelected = false
            holder.title.isSelected = false
            try {
                holder.root.elevation = 0f
                holder.root.translationZ = 0f
                holder.root.scaleX = 1f
                holder.root.scaleY = 1f
            } catch (_: Exception) {}
        }
    }

    /**
     * The result cache is cleared with the matcher swap, so no cell keeps an answer from the old
     * matcher once the change notice rebinds it.
     */
    fun setAdultCoverBlock(enabled: Boolean, matcher: ((SeriesItem) -> Boolean)? = null) {
        adultCoverBlocked = enabled
        adultCoverMatcher = matcher
        adultCoverResultCache.clear()
        safeNotifyChanged()
    }

    /**
     * Switching modes changes which request options apply, so the preload window is reset and the
     * grid rebinds; preloading itself is skipped entirely while fast mode is on.
     */
    fun setFastImageMode(enabled: Boolean) {
        if (fastImageMode == enabled) return
        fastImageMode = enabled
        lastPreloadStart = -1
        lastPreloadEnd = -1
        safeNotifyChanged()
    }

    /**
     * Default poster request at 260x390 dp (a 2:3 ratio), decoded as RGB_565, which takes half the
     * memory per pixel of ARGB_8888, and kept in both the disk and memory caches.
     */
    private val imgOptions = RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565)
        .override(dpToPx(260), dpToPx(390))
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .transform(CenterCrop())

    /**
     * Smaller 176x264 dp variant used in fast mode.
     */
    private val fastImgOptions = RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565)
        .override(dpToPx(176), dpToPx(264))
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .transform(CenterCrop())

    /**
     * Volatile because preload threads read these options through currentImageOptions while the
     * main thread may replace them in setFixedGridMetrics.
     */
    @Volatile
    private var runtimeImgOptions: RequestOptions = imgOptions

    @Volatile
    private var runtimeFastImgOptions: RequestOptions = fastImgOptions

    private fun currentImageOptions(): RequestOptions = if (fastImageMode) runtimeFastImgOptions else runtimeImgOptions

    /**
     * Repaints one recycled cell from its real focus state; views without a PosterViewHolder tag
     * are ignored. applyPosterFocus resets scale to 1, so the scale is set after it.
     */
    fun bindFocusState(view: View?, position: Int) {
        val holder = view?.tag as? PosterViewHolder ?: return
        val focused = holder.root.hasFocus()
        applyPosterFocus(holder.root, holder.posterFrame, focused)
        holder.root.isSelected = focused
        holder.posterFrame.isSelected = focused
        holder.title.isSelected = focused
        try {
            holder.root.elevation = if (focused) dpToPx(10).toFloat() else 0f
            holder.root.translationZ = if (focused) dpToPx(10).toFloat() else 0f
            val scale = if (zoomOnFocus && focused) 1.03f else 1.00f
            holder.root.scaleX = scale
            holder.root.scaleY = scale
        } catch (_: Exception) {}
    }

    /**
     * Floors the sizes at 92, 128 and 110 dp, and returns early when nothing changes, so a caller
     * may invoke it on every layout pass.
     */
    fun setFixedGridMetrics(cellWidth: Int, cellHeight: Int, posterHeight: Int) {
        val safeCellWidth = cellWidth.coerceAtLeast(dpToPx(92))
        val safeCellHeight = cellHeight.coerceAtLeast(dpToPx(128))
        val safePosterHeight = posterHeight.coerceAtLeast(dpToPx(110))
        if (fixedCellWidth == safeCellWidth && fixedCellHeight == safeCellHeight && fixedPosterHeight == safePosterHeight) return
        fixedCellWidth = safeCellWidth
        fixedCellHeight = safeCellHeight
        fixedPosterHeight = safePosterHeight
        // The poster decode size follows the cell: width less 4 dp of padding, height equal to the
        // poster area, e.g. a 150 dp cell gives 146 dp wide.
        val targetWidth = (safeCellWidth - dpToPx(4)).coerceAtLeast(dpToPx(92))
        val targetHeight = safePosterHeight.coerceAtLeast(dpToPx(110))
        runtimeImgOptions = imgOptions.clone().override(targetWidth, targetHeight)
        // Fast mode keeps its own 176x264 dp ceiling, so a larger cell still decodes at most that
        // size.
        runtimeFastImgOptions = fastImgOptions.clone()
            .override(minOf(targetWidth, dpToPx(176)), minOf(targetHeight, dpToPx(264)))
        // Preloaded entries were decoded at the old size, and Glide keys its cache on the override
        // size, so they no longer count as warm.
        _preloaded.clear()
        lastPreloadStart = -1
        lastPreloadEnd = -1
        safeNotifyChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): SeriesItem = items[position]

    /**
     * The id hashes seriesId, falling back to continueUrl and then to nome, so an item keeps its
     * id when positions shift; an out-of-range position returns the position itself.
     */
    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position) ?: return position.toLong()
        val key = item.seriesId.ifBlank { item.continueUrl.ifBlank { item.nome } }
        return key.hashCode().toLong()
    }

    override fun hasStableIds(): Boolean = true

    fun setContinueWatchingMode(enabled: Boolean) {
        if (continueWatchingMode == enabled) return
        continueWatchingMode = enabled
        safeNotifyChanged()
    }

    /**
     * Replaces the list and prunes the poster and rating maps to titles in the new list, so
     * entries for titles that stay are kept and every other one is dropped.
     */
    fun setItems(list: List<SeriesItem>) {
        focusedPosition = -1
        // Bumping the version makes repo lookups that are still queued or running discard their
        // result rather than write it into the new list's cache.
        dataVersion++
        adultCoverResultCache.clear()
        val validTitles = HashSet<String>(list.size)
        list.forEach { item ->
            val title = item.nome.trim()
            if (title.isNotBlank()) {
                validTitles += title
                // Provider data wins over earlier cached values for titles in the list, and a
                // positive provider rating is stored already normalized.
                sanitizePosterUrl(item.logo).takeIf { it.isNotBlank() }?.let { cacheMem[title] = it }
                val providerRating = item.tmdb_rating ?: 0f
                if (providerRating > 0f) ratingMem[title] = normalizeRating(providerRating)
            }
        }
        items.clear()
        items.addAll(list)
        cacheMem.keys.toList().forEach { if (it !in validTitles) cacheMem.remove(it) }
        ratingMem.keys.toList().forEach { if (it !in validTitles) ratingMem.remove(it) }
        // Progress and preload bookkeeping are reset together; otherwise the window check in
        // preloadWindow would think the new list's first cells were already warmed.
        fetchingDb.clear()
        _preloading.clear()
        _preloaded.clear()
        lastPreloadStart = -1
        lastPreloadEnd = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1
        prefillRuntimeTmdbCache(list)
        safeNotifyChanged()
        // The first 28 cells are preloaded only outside fast mode, after a short delay so the
        // first bind goes out before it.
        if (!fastImageMode) preloadInitial()
    }

    /**
     * Appends without pruning; the new items' titles are seeded into the maps, and the version
     * bump still voids lookups queued before the append.
     */
    fun addItems(list: List<SeriesItem>) {
        if (list.isEmpty()) return
        dataVersion++
        list.forEach { item ->
            val title = item.nome.trim()
            if (title.isNotBlank()) {
                sanitizePosterUrl(item.logo).takeIf { it.isNotBlank() }?.let { cacheMem[title] = it }
                val providerRating = item.tmdb_rating ?: 0f
                if (providerRating > 0f) ratingMem[title] = normalizeRating(providerRating)
            }
        }
        items.addAll(list)
        lastVisibleStart = -1
        lastVisibleEnd = -1
        prefillRuntimeTmdbCache(list)
        safeNotifyChanged()
        // items.size - list.size is the index of the first appended item, e.g. 40 items after
        // adding 10 gives 30, so preloading starts at 28 and reaches 62.
        if (!fastImageMode) preloadAround(maxOf(0, items.size - list.size))
    }

    // Coalesces change notifications into one post per frame.
    private fun safeNotifyChanged() {
        if (notifyPosted) return
        notifyPosted = true
        // A 16 ms delay is roughly one 60 Hz frame; the flag is cleared before notifying, so a
        // call made during the notify schedules a new one.
        ui.postDelayed({
            notifyPosted = false
            // Skipped once the activity is finishing or destroyed, because the grid may already be
            // torn down.
            try { if (!ctx.isFinishing && !ctx.isDestroyed) notifyDataSetChanged() } catch (_: Exception) {}
        }, 16L)
    }

    /**
     * Looks only at the first eight items and fills only gaps: a poster when the cache has none
     * usable for that title, a rating when none is stored.
     */
    private fun prefillRuntimeTmdbCache(list: List<SeriesItem>) {
        var changed = false
        list.take(8).forEach { item ->
            val title = item.nome.trim()
            if (title.isBlank()) return@forEach
            val providerPoster = sanitizePosterUrl(item.logo)
            if (providerPoster.isNotBlank() && sanitizePosterUrl(cacheMem[title]).isBlank()) {
                cacheMem[title] = providerPoster
                changed = true
            }
            val providerRating = item.tmdb_rating ?: 0f
            if (providerRating > 0f && (ratingMem[title] ?: 0f) <= 0f) {
                ratingMem[title] = normalizeRating(providerRating)
                changed = true
            }
        }
        if (changed) safeNotifyChanged()
    }

    /**
     * Recording the parent here gives focus repaints a grid to walk. Listeners are set again on
     * every bind because they capture position, and a recycled row would otherwise report the
     * position it had before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        (parent as? GridView)?.let { focusGridRef = WeakReference(it) }
        val row: View
        val holder: PosterViewHolder
        if (convertView == null) {
            row = inflater.inflate(R.layout.item_series_poster, parent, false)
            holder = PosterViewHolder(
                root = row.findViewById(R.id.rootPoster),
                cardContainer = row.findViewById(R.id.cardContainer),
                posterFrame = row.findViewById(R.id.framePoster),
                img = row.findViewById(R.id.imgPoster),
                title = row.findViewById(R.id.txtTitle),
                ratingPill = row.findViewById(R.id.ratingPill),
                txtRating = row.findViewById(R.id.txtRating),
                progress = row.findViewById(R.id.progressPosterContinue)
            )
            // Title, rounding, focus and click settings are applied only when a row is inflated;
            // each later bind reuses them through the tag.
            row.tag = holder
            holder.title.setSingleLine(false)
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
            holder.root.isFocusable = true
            holder.root.isFocusableInTouchMode = false
            holder.root.isClickable = true
            holder.root.isLongClickable = false
            holder.posterFrame.isFocusable = false
            holder.posterFrame.isClickable = false
        } else {
            row = convertView
            holder = convertView.tag as PosterViewHolder
        }

        val item = getItem(position)
        val title = item.nome.trim()
        var poster = sanitizePosterUrl(item.logo)
        holder.title.text = title
        // Selection follows real focus, since a recycled row may have had focus while it showed
        // another item.
        holder.title.isSelected = holder.root.hasFocus()
        bindContinueWatchingProgress(holder, item)
        // The progress bar is bound first, because the sizing reads its visibility to add 6 dp to
        // the cell height.
        applyCompactEightGridSizing(row, holder, parent)

        // The pill is always shown when the layout has one; resolveRating never returns 0, since
        // it falls back to a title-hash rating.
        val ratingValue = resolveRating(title, item.tmdb_rating)
        val ratingPill = holder.ratingPill
        val txtRatingView = holder.txtRating
        if (ratingPill != null && txtRatingView != null) {
            ratingPill.visibility = View.VISIBLE
            txtRatingView.text = formatRating(ratingValue)
        }

        // A cached URL for the title overrides the item logo, so a URL from a repo lookup or the
        // last bind is reused.
        poster = sanitizePosterUrl(cacheMem[title]).takeIf { it.isNotBlank() } ?: poster

        // The block key prefers seriesId, then continueUrl, then nome joined to category with "|".
        val adultKey = item.seriesId.trim().ifBlank { item.continueUrl.trim() }.ifBlank { item.nome + "|" + item.category }
        if (adultCoverBlocked) {
            // The matcher runs once per key; later binds read the cached Boolean, and a missing
            // matcher counts as no match.
            val isAdult = adultCoverResultCache[adultKey] ?: run {
                val result = adultCoverMatcher?.invoke(item) == true
                adultCoverResultCache[adultKey] = result
                result
            }
            if (isAdult) {
                bindAdultBlockedImage(holder.img, title)
            } else {
                bindPosterImage(holder.img, title, poster)
            }
        } else {
            bindPosterImage(holder.img, title, poster)
        }

        val focused = holder.root.hasFocus()
        // applyPosterFocus resets scale to 1, so the focus scale must be applied after it, as
        // below.
        applyPosterFocus(holder.root, holder.posterFrame, focused)
        holder.root.isSelected = focused
        holder.posterFrame.isSelected = focused
        holder.title.isSelected = focused
        try {
            // The pivot is centered only once the view has a size, so an unmeasured row scales
            // from its default pivot.
            if (holder.root.width > 0 && holder.root.height > 0) {
                holder.root.pivotX = holder.root.width / 2f
                holder.root.pivotY = holder.root.height / 2f
            }
            holder.root.elevation = if (focused) dpToPx(10).toFloat() else 0f
            holder.root.translationZ = if (focused) dpToPx(10).toFloat() else 0f
            val scale = if (zoomOnFocus && focused) 1.03f else 1.00f
            holder.root.scaleX = scale
            holder.root.scaleY = scale
        } catch (_: Exception) {}

        // Losing focus clears focusedPosition only when it still names this cell, so the position
        // already set by a newly focused cell is kept.
        holder.root.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) setFocusedPosition(position) else if (focusedPosition == position) focusedPosition = -1
            applyPosterFocus(holder.root, holder.posterFrame, hasFocus)
            holder.root.isSelected = hasFocus
            holder.posterFrame.isSelected = hasFocus
            holder.title.isSelected = hasFocus
            try {
                holder.root.elevation = if (hasFocus) dpToPx(10).toFloat() else 0f
                holder.root.translationZ = if (hasFocus) dpToPx(10).toFloat() else 0f
                val scale = if (zoomOnFocus && hasFocus) 1.03f else 1.00f
                holder.root.scaleX = scale
                holder.root.scaleY = scale
            } catch (_: Exception) {}
            onPosterFocusChanged?.invoke(position, hasFocus)
        }

        // Returns false when no handler is set, so the grid does its usual key handling.
        holder.root.setOnKeyListener { _, keyCode, event ->
            onPosterKey?.invoke(position, keyCode, event) ?: false
        }

        holder.root.setOnClickListener { onPosterClick?.invoke(position) }

        // A row bound while it already holds focus reports it, so listeners learn of focus that
        // arrived before this bind.
        if (holder.root.hasFocus()) {
            focusedPosition = position
            onPosterFocusChanged?.invoke(position, true)
        }

        return row
    }

    /**
     * The bar is hidden and zeroed outside continue-watching mode or when no percent can be
     * computed, so a recycled row never shows the last item's progress.
     */
    private fun bindContinueWatchingProgress(holder: PosterViewHolder, item: SeriesItem) {
        val progress = holder.progress ?: return
        if (!continueWatchingMode) {
            progress.visibility = View.GONE
            progress.progress = 0
            return
        }
        val key = item.continueUrl.trim()
        // Without a continueUrl there is no key to look up, so duration stays 0 and the bar is
        // hidden.
        val duration = if (key.isBlank()) 0L else {
            try { playerPrefs.getLong("series_dur_" + key, 0L) } catch (_: Exception) { 0L }
        }
        val percent = calculatePercent(item.continuePosition, duration)
        if (percent <= 0) {
            progress.visibility = View.GONE
            progress.progress = 0
            return
        }
        progress.visibility = View.VISIBLE
        progress.max = 100
        progress.progress = percent
        AppAccentManager.tintBorderProgress(progress, ctx)
    }

    /**
     * Positions past the end count as 100. Example: 30,000 ms of 120,000 gives 25; 100 ms of
     * 1,000,000 rounds to 0 and is lifted to 1; any duration under 5 seconds gives 0.
     */
    private fun calculatePercent(position: Long, duration: Long): Int {
        if (position <= 0L || duration <= 0L) return 0
        if (duration < 5_000L) return 0
        val safePosition = minOf(position, duration)
        return ((safePosition * 100L) / duration).toInt().coerceIn(1, 100)
    }

    /**
     * The ring goes on the poster frame, not the root, and is a 3 dp accent-colored stroke with a
     * 20 dp radius around a transparent fill; root scale is reset to 1 every time.
     */
    private fun applyPosterFocus(root: FrameLayout, target: FrameLayout, focused: Boolean) {
        root.foreground = null
        if (focused) {
            target.foreground = GradientDrawable().apply {
                cornerRadius = dpToPx(20).toFloat()
                setColor(Color.TRANSPARENT)
                setStroke(
                    dpToPx(3),
                    posterFocusColor()
                )
            }
        } else {
            target.foreground = null
        }
        root.scaleX = 1f
        root.scaleY = 1f
    }

    private fun posterFocusColor(): Int = AppAccentManager.getAccentColor(ctx)

    /**
     * Without fixed metrics, the cell width comes from the grid's content width when it is over
     * 360 dp, otherwise from the screen width less 124 dp. Example at density 1: 1600 px content,
     * 5 columns, 3 px spacing gives (1600-12)/5 = 317 wide; the poster is (317-4)*1.5 = 469 high
     * and the cell 477 high with the bar hidden.
     */
    private fun applyCompactEightGridSizing(view: View, holder: PosterViewHolder, parent: ViewGroup) {
        val grid = parent as? GridView
        val columns = (grid?.numColumns ?: 5).coerceAtLeast(1)
        val outerWidth = grid?.width ?: 0
        val paddingH = (grid?.paddingLeft ?: 0) + (grid?.paddingRight ?: 0)
        val progress = holder.progress
        // A visible progress bar adds 6 dp under the poster.
        val progressExtra = if (progress != null && progress.visibility == View.VISIBLE) dpToPx(6) else 0
        // A spacing of zero or less is replaced by 3 dp.
        val hSpace = grid?.horizontalSpacing?.takeIf { it > 0 } ?: dpToPx(3)
        val gridContentWidthForCalc = if (grid != null) (outerWidth - paddingH) else 0
        val availableWidth = ctx.resources.displayMetrics.widthPixels - dpToPx(124)
        val posterHeight: Int
        val cellWidth: Int
        val cellHeight: Int
        // Fixed metrics are always set together by setFixedGridMetrics.
        if (fixedCellWidth > 0 && fixedPosterHeight > 0) {
            cellWidth = fixedCellWidth
            posterHeight = fixedPosterHeight
            // With no fixed cell height, the height is the poster height plus 8 dp, plus 6 dp when
            // the bar shows.
            cellHeight = if (fixedCellHeight > 0) fixedCellHeight else (dpToPx(8) + progressExtra + posterHeight)
        } else {
            val rawCellWidth = if (gridContentWidthForCalc > dpToPx(360)) {
                (gridContentWidthForCalc - ((columns - 1) * hSpace)) / columns
            } else {
                (availableWidth - ((columns - 1) * hSpace)) / columns
            }
            cellWidth = rawCellWidth.coerceAtLeast(dpToPx(112))
            val posterHorizontalPadding = dpToPx(4)
            val safePosterWidth = (cellWidth - posterHorizontalPadding).coerceAtLeast(dpToPx(96))
            // A 2:3 poster ratio, with width and height floors of 96 and 144 dp.
            posterHeight = (safePosterWidth * 1.5f).toInt().coerceAtLeast(dpToPx(144))
            val spacingY = (dpToPx(8) + progressExtra)
            cellHeight = posterHeight + spacingY
        }

        val targetLayoutParams = view.layoutParams as? AbsListView.LayoutParams
        // New layout params are set only on a size change, which avoids a layout request on every
        // bind.
        if (targetLayoutParams == null || targetLayoutParams.width != cellWidth || targetLayoutParams.height != cellHeight) {
            view.layoutParams = AbsListView.LayoutParams(cellWidth, cellHeight)
        }

        val frameParams = holder.posterFrame.layoutParams
        if (frameParams != null && frameParams.height != posterHeight) {
            frameParams.height = posterHeight
            holder.posterFrame.layoutParams = frameParams
        }

        // The title box is fixed at 36 dp, enough for the two lines set when the row is inflated.
        val titleParams = holder.title.layoutParams
        if (titleParams != null && titleParams.height != dpToPx(36)) {
            titleParams.height = dpToPx(36)
            holder.title.layoutParams = titleParams
        }
    }

    /**
     * Never returns less than dp itself, e.g. at density 0.75, 10 dp gives 7 and is lifted to 10;
     * at density 2 it gives 20.
     */
    private fun dpToPx(dp: Int): Int = (dp * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(dp)

    /**
     * Works in tenths so the output always has one decimal: 7.46 gives rint(74.6) = 75, shown as
     * "7.5", and 10 gives "10.0".
     */
    private fun formatRating(value: Float): String {
        val clamped = value.coerceIn(0f, 10f)
        val rounded = Math.rint((clamped * 10f).toDouble()).toFloat().toInt()
        val intPart = rounded / 10
        val decimal = rounded % 10
        return "$intPart.$decimal"
    }

    /**
     * A positive provider rating wins and is stored; otherwise the stored rating is used, and
     * failing both the title-hash rating is made and stored, so a title keeps the same value
     * across binds.
     */
    private fun resolveRating(title: String, providerRating: Float?): Float {
        val direct = normalizeRating(providerRating ?: 0f)
        if (direct > 0f) {
            ratingMem[title] = direct
            return direct
        }
        val cached = normalizeRating(ratingMem[title] ?: 0f)
        if (cached > 0f) return cached
        return generateFallbackRating(title).also { ratingMem[title] = it }
    }

    /**
     * Zero or negative means no rating; anything positive is held in 1..10 and rounded to tenths
     * with rint, which rounds halves to even, e.g. 7.25 gives 72.5, then 72, then 7.2, and 0.4
     * becomes 1.0.
     */
    private fun normalizeRating(value: Float): Float {
        if (value <= 0f) return 0f
        val clamped = value.coerceIn(1f, 10f)
        val rounded = Math.rint((clamped * 10f).toDouble()).toFloat() / 10f
        return rounded
    }

    // Stable pseudo-rating between 4.0 and 9.5 derived from the title.
    private fun generateFallbackRating(title: String): Float {
        val hash = title.lowercase(Locale.getDefault()).hashCode()
        // The bucket is 0..55, so the base is 4.0 to 9.5 in tenths, e.g. bucket 23 gives 6.3;
        // lowercasing first gives titles differing only in case the same value.
        val bucket = (kotlin.math.abs(hash) % 56)
        val base = 4.0f + (bucket / 10f)
        return normalizeRating(minOf(base, 9.5f))
    }

    /**
     * Asks the repo once per title for a poster when the cache holds no usable URL, and makes sure
     * the title has a rating either way.
     */
    private fun loadPosterAsync(title: String) {
        if (title.isBlank()) return
        if (sanitizePosterUrl(cacheMem[title]).isNotBlank()) {
            if ((ratingMem[title] ?: 0f) <= 0f) ratingMem[title] = generateFallbackRating(title)
            return
        }
        // putIfAbsent returns the earlier value when a lookup is already in flight, so only the
        // first caller queues work.
        if (fetchingDb.putIfAbsent(title, true) != null) return
        val requestDataVersion = dataVersion
        ioExecutor.execute {
            var posterUrl = ""
            try {
                try {
                    posterUrl = sanitizePosterUrl(repo.getSeriesPoster(title))
                } catch (_: Exception) {}
                // The result is kept only if the list has not changed since queuing and no other
                // path has cached a URL for the title in the meantime.
                if (posterUrl.isNotBlank() && requestDataVersion == dataVersion && sanitizePosterUrl(cacheMem[title]).isBlank()) {
                    val changed = cacheMem[title] != posterUrl
                    cacheMem[title] = posterUrl
                    if (changed) refreshVisiblePoster(title, posterUrl)
                }
                if ((ratingMem[title] ?: 0f) <= 0f) {
                    ratingMem[title] = generateFallbackRating(title)
                }
            } catch (_: Exception) {
                if ((ratingMem[title] ?: 0f) <= 0f) ratingMem[title] = generateFallbackRating(title)
            } finally {
                // Removing the flag in finally lets the title be looked up again on a later bind
                // even after an exception.
                fetchingDb.remove(title)
            }
        }
    }

    private val _preloading = ConcurrentHashMap<String, Boolean>()
    private val _preloaded = ConcurrentHashMap<String, Boolean>()
    /**
     * Four workers warm Glide's cache alongside the single repo lookup thread.
     */
    private val preloadExecutor = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "series-poster-preload").apply { priority = Thread.NORM_PRIORITY }
    }

    /**
     * Inclusive bounds of the last preloaded window; -1 means none, which lets the next window
     * run.
     */
    private var lastPreloadStart = -1
    private var lastPreloadEnd = -1
    private var lastVisibleStart = -1
    private var lastVisibleEnd = -1

    private fun preloadInitial() {
        // Covers positions 0..27 after a 20 ms delay.
        ui.postDelayed({ preloadWindow(0, 27) }, 20L)
    }

    /**
     * Warms two cells behind the position and 32 ahead, e.g. position 10 covers 8..42.
     */
    private fun preloadFocusAhead(position: Int) {
        if (position < 0 || items.isEmpty()) return
        val start = maxOf(0, position - 2)
        val end = position + 32
        preloadWindow(start, end)
    }

    /**
     * Both ends are clamped into the list, and a window lying wholly inside the last one is
     * skipped: after 0..27, a request for 2..26 does nothing, while 5..40 is run for every cell
     * from 5 to 40, with URLs already warmed or in flight skipped in preloadItemAt.
     */
    private fun preloadWindow(startInclusive: Int, endInclusive: Int) {
        if (fastImageMode) return
        if (items.isEmpty()) return
        val start = startInclusive.coerceIn(0, items.lastIndex)
        val end = endInclusive.coerceIn(start, items.lastIndex)
        if (lastPreloadStart >= 0 && lastPreloadEnd >= 0 && start >= lastPreloadStart && end <= lastPreloadEnd) return
        lastPreloadStart = start
        lastPreloadEnd = end
        for (i in start..end) preloadItemAt(i)
    }

    private fun preloadAround(centerPos: Int) {
        preloadFocusAhead(centerPos)
    }

    /**
     * Looks ahead three screens or at least 28 cells: visible 10..19 gives a lookahead of 30 and a
     * window of 8..49, while visible 10..13 uses 28 and ends at 41.
     */
    fun preloadVisibleWindow(firstVisible: Int, lastVisible: Int) {
        lastVisibleStart = firstVisible
        lastVisibleEnd = lastVisible
        if (firstVisible < 0 || lastVisible < firstVisible || items.isEmpty()) return
        val visibleCount = (lastVisible - firstVisible + 1).coerceAtLeast(1)
        val lookAhead = visibleCount * 3
        preloadWindow(maxOf(0, firstVisible - 2), lastVisible + maxOf(28, lookAhead))
    }

    /**
     * The URL is keyed after sanitizing, preferring the item logo and falling back to the cached
     * URL; the two maps keep each URL from being warmed twice or fetched twice at once.
     */
    private fun preloadItemAt(position: Int) {
        val item = items.getOrNull(position) ?: return
        val title = item.nome.trim()
        if (title.isBlank()) return
        val url = sanitizePosterUrl(item.logo.ifBlank { cacheMem[title] ?: "" })
        if (url.isBlank()) return
        if (_preloaded[url] == true) return
        if (_preloading.putIfAbsent(url, true) == true) return
        preloadExecutor.execute {
            var futureTarget: FutureTarget<Drawable>? = null
            try {
                // The application context keeps these loads apart from the activity's lifecycle,
                // and the same options as display make Glide's cache key match the later on-screen
                // load.
                futureTarget = Glide.with(ctx.applicationContext)
                    .load(url)
                    .apply(currentImageOptions())
                    .priority(Priority.LOW)
                    .submit()
                // Blocks this worker until the decode ends; only a finished load is marked as
                // warmed, so a failed URL can be tried again.
                futureTarget.get()
                _preloaded[url] = true
            } catch (_: Exception) {
            } finally {
                // The target is cleared in every case so Glide can reuse its resources, and the
                // in-flight mark is dropped so later windows can retry.
                clearPreloadTarget(futureTarget)
                _preloading.remove(url)
            }
        }
    }

    private fun clearPreloadTarget(futureTarget: FutureTarget<Drawable>?) {
        if (futureTarget == null) return
        try {
            Glide.with(ctx.applicationContext).clear(futureTarget)
        } catch (_: Exception) {}
    }

    /**
     * Empties the list and every cache while bumping the version, so lookups still running cannot
     * refill the cleared poster cache.
     */
    fun clearAll() {
        dataVersion++
        items.clear()
        cacheMem.clear()
        ratingMem.clear()
        visibleImages.clear()
        fetchingDb.clear()
        _preloading.clear()
        _preloaded.clear()
        adultCoverResultCache.clear()
        lastPreloadStart = -1
        lastPreloadEnd = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1
        safeNotifyChanged()
    }

    /**
     * shutdownNow interrupts running lookups and preloads and drops any still queued.
     */
    fun shutdown() {
        try {
            ioExecutor.shutdownNow()
        } catch (_: Exception) {}
        try {
            preloadExecutor.shutdownNow()
        } catch (_: Exception) {}
    }

    private fun sanitizePosterUrl(url: String?): String = RemoteImageFailureGuard.sanitize(url)

    /**
     * Tagging the poster as "adult_blocked" means no real URL matches it, so a later
     * bindPosterImage on this view always reloads rather than keeping the block image.
     */
    private fun bindAdultBlockedImage(img: ImageView, title: String) {
        visibleImages[title] = WeakReference(img)
        img.setTag(R.id.imgPoster, title)
        img.setTag(R.id.framePoster, "adult_blocked")
        // Glide is cleared before the drawable is set, so a pending request cannot overwrite the
        // block image when it completes.
        try { Glide.with(ctx).clear(img) } catch (_: Exception) {}
        PremiumCardLoaderHelper.hide(img)
        img.setImageDrawable(GradientDrawable().apply {
            cornerRadius = dpToPx(18).toFloat()
            setColor(0xFF111111.toInt())
            setStroke(dpToPx(1), 0x33FFFFFF)
        })
    }

    // The image tags hold the bound title and poster URL so stale Glide callbacks are ignored.
    private fun bindPosterImage(img: ImageView, title: String, poster: String) {
        // The view is registered under the title so a late repo result can find it through
        // refreshVisiblePoster.
        visibleImages[title] = WeakReference(img)
        img.setTag(R.id.imgPoster, title)
        // When the same URL is already bound and a drawable is showing, nothing is reloaded, which
        // avoids flicker on repeated binds.
        if (poster.isNotBlank() && (img.getTag(R.id.framePoster) as? String ?: "") == poster && img.drawable != null) return
        img.setTag(R.id.framePoster, poster)
        // With no URL, the placeholder is shown and a repo lookup is started; its result arrives
        // later through refreshVisiblePoster.
        if (poster.isBlank()) {
            loadPlaceholder(img)
            loadPosterAsync(title)
            return
        }
        // The bound URL is cached, so later binds of the title reuse it even when the item logo is
        // blank.
        cacheMem[title] = poster
        PremiumCardLoaderHelper.show(img)
        try {
            Glide.with(ctx)
                .load(poster)
                .apply(currentImageOptions())
                .priority(Priority.HIGH)
                .listener(
                    RemoteImageFailureGuard.drawableListener(
                        poster,
                        {
                            // Both callbacks check that the view still shows this title and URL,
                            // so a recycled view now showing another item is left alone; the first
                            // resets to the placeholder and clears the URL tag so the next bind
                            // tries again.
                            if (imageBoundName(img) == title && imageBoundPoster(img) == poster) {
                                img.setTag(R.id.framePoster, "")
                                loadPlaceholder(img)
                            }
                            // The cached URL is dropped whether or not the view still matches.
                            discardBrokenPoster(title, poster)
                        },
                        {
                            if (imageBoundName(img) == title && imageBoundPoster(img) == poster) {
                                PremiumCardLoaderHelper.hide(img)
                            }
                        }
                    )
                )
                .into(img)
        } catch (_: Exception) {
            loadPlaceholder(img)
        }
    }

    /**
     * Posts to the main thread and rebinds only if the activity is alive and the weakly held view
     * is still tagged with the title.
     */
    private fun refreshVisiblePoster(title: String, poster: String) {
        if (poster.isBlank()) return
        ui.post {
            if (!isActivityAlive()) return@post
            val ref = visibleImages[title] ?: return@post
            val img = ref.get() ?: return@post
            if (imageBoundName(img) != title) return@post
            bindPosterImage(img, title, poster)
        }
    }

    private fun loadPlaceholder(imageView: ImageView) {
        try { Glide.with(ctx).clear(imageView) } catch (_: Exception) {}
        PremiumCardLoaderHelper.fail(imageView)
    }

    private fun imageBoundName(img: ImageView): String = img.getTag(R.id.imgPoster) as? String ?: ""

    private fun imageBoundPoster(img: ImageView): String = img.getTag(R.id.framePoster) as? String ?: ""

    private fun isActivityAlive(): Boolean = !ctx.isFinishing && !ctx.isDestroyed

    /**
     * Compares against the normalized form of the URL and removes the cache entry only when it
     * holds exactly that value, so a newer URL stored for the title survives.
     */
    private fun discardBrokenPoster(title: String, failedUrl: String) {
        val normalized = RemoteImageFailureGuard.normalize(failedUrl)
        if (normalized.isNullOrBlank()) return
        if (cacheMem[title] == normalized) cacheMem.remove(title)
    }
}
