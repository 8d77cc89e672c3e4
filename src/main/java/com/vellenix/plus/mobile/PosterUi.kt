/*
 * Loads poster images and titles into list and grid views, and lays out poster grids. bindPoster
 * normalizes the URL through PosterUrlResolver and checks PosterDiskCache. It then picks one Glide
 * model: a cached file, a header-bearing URL or the fallback drawable. When no usable file exists
 * yet, it starts a disk preload for the next bind. Request size comes from the view, optional
 * overrides and card dimens, capped by DevicePerformanceHelper, and the view's tag records what it
 * shows so repeated binds are skipped.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.vellenix.plus.R
import java.io.File
import java.util.Locale

object PosterUi {
    /**
     * Joined with the cache key and the model's string form to mark which image a view is showing.
     */
    private const val TAG_PREFIX = "poster:model:"

    fun cornerPx(ctx: Context): Int = ctx.resources.getDimensionPixelSize(R.dimen.mobile_poster_corner_radius)
    fun widthPx(ctx: Context): Int = ctx.resources.getDimensionPixelSize(R.dimen.mobile_poster_card_width)
    fun heightPx(ctx: Context): Int = ctx.resources.getDimensionPixelSize(R.dimen.mobile_poster_card_height)
    fun continueWidthPx(ctx: Context): Int = ctx.resources.getDimensionPixelSize(R.dimen.mobile_continue_card_width)
    fun continueHeightPx(ctx: Context): Int = ctx.resources.getDimensionPixelSize(R.dimen.mobile_continue_card_height)

    /**
     * Null becomes empty and whitespace runs collapse to one space, so "  A \n  B " becomes "A B";
     * a blank result shows "Sem título".
     */
    fun cleanTitle(raw: String?): String {
        val cleaned = (raw ?: "")
            .replace(Regex(""), "")
            .replace(Regex("\\s+"), " ")
            .trim()
        return cleaned.ifBlank { "Sem título" }
    }

    fun requestOptions(
        ctx: Context,
        img: ImageView? = null,
        overrideW: Int? = null,
        overrideH: Int? = null
    ): RequestOptions {
        // Each side prefers a positive override, then the view's laid-out size (zero before
        // layout), then the card dimen.
        val w = overrideW?.takeIf { it > 0 }
            ?: img?.width?.takeIf { it > 0 }
            ?: widthPx(ctx)
        val h = overrideH?.takeIf { it > 0 }
            ?: img?.height?.takeIf { it > 0 }
            ?: heightPx(ctx)
        // posterCacheSize must return at least 80 by 120, because coerceIn rejects a range whose
        // maximum is below its minimum.
        val (maxW, maxH) = DevicePerformanceHelper.posterCacheSize(ctx)
        return RequestOptions()
            .override(w.coerceIn(80, maxW), h.coerceIn(120, maxH))
            .transform(CenterCrop(), RoundedCorners(cornerPx(ctx)))
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .dontAnimate()
    }

    fun bindTitle(txt: TextView?, raw: String?) {
        if (txt == null) return
        txt.text = cleanTitle(raw)
        txt.isSelected = false
    }

    fun bindPoster(
        ctx: Context,
        img: ImageView,
        url: String?,
        cacheKey: String,
        fallbackRes: Int = R.drawable.mobile_ic_poster_fallback,
        overrideW: Int? = null,
        overrideH: Int? = null
    ) {
        // Avoids starting a Glide load for a screen that is already going away.
        if (ctx is Activity && (ctx.isFinishing || ctx.isDestroyed)) return
        val safeUrl = PosterUrlResolver.normalize(ctx, url)
        // A blank key falls back to the normalized URL, or to "poster_fallback" when the URL is
        // also blank, so all URL-less posters share one key.
        val safeKey = cacheKey.trim().ifBlank { if (safeUrl.isBlank()) "poster_fallback" else safeUrl }
        // A failing cache lookup counts as no cached file, so the remote URL or the fallback is
        // used.
        val cachedFile = try {
            PosterDiskCache.getCacheFile(ctx.applicationContext, safeKey)
        } catch (_: Exception) {
            null
        }

        // Priority: a cached file larger than 1400 bytes, then a valid http(s) URL sent with
        // browser-like headers, else the fallback resource id.
        val model: Any = when {
            cachedFile.isUsableFile() -> cachedFile!!
            isValidUrl(safeUrl) -> {
                GlideUrl(
                    safeUrl,
                    LazyHeaders.Builder()
                        .addHeader("User-Agent", PosterUrlResolver.USER_AGENT)
                        .addHeader("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                        .build()
                )
            }
            else -> fallbackRes
        }

        // Skip rebinding when the view already shows this model.
        val tag = TAG_PREFIX + safeKey + "|" + model.toString()
        // The file path and the URL give different tags, so a bind after the preload has written
        // the file reloads from disk instead of being skipped.
        if (img.tag == tag) return
        // Set before the load so a second bind in the same frame is already skipped.
        img.tag = tag
        img.scaleType = ImageView.ScaleType.CENTER_CROP

        // Load failures are swallowed, and placeholder, error and null-model states all show the
        // fallback.
        try {
            Glide.with(img)
                .load(model)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .fallback(fallbackRes)
                .apply(requestOptions(ctx, img, overrideW, overrideH))
                .into(img)
        } catch (_: Exception) {
        }

        // Preloads only when Glide had to fetch remotely, so a later bind can take the disk-cache
        // branch.
        if (!cachedFile.isUsableFile() && isValidUrl(safeUrl)) {
            try {
                PosterDiskCache.preload(ctx.applicationContext, safeUrl, safeKey)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Pairs are (url, key), and invalid URLs or blank keys are dropped before take. For example,
     * with 20 pairs of which 5 are invalid, the first 12 valid ones are preloaded.
     */
    fun preloadPosters(ctx: Context, posters: List<Pair<String, String>>, limit: Int = 12) {
        posters.asSequence()
            .map { PosterUrlResolver.normalize(ctx, it.first) to it.second }
            .filter { isValidUrl(it.first) && it.second.isNotBlank() }
            .take(limit)
            .forEach { (url, key) ->
                try {
                    PosterDiskCache.preload(ctx.applicationContext, url, key)
                } catch (_: Exception) {
                }
            }
    }

    fun configurePosterGrid(ctx: Context, grid: GridView) {
        val res = ctx.resources
        val metrics = res.displayMetrics
        // Screen width in dp: 1080 px at density 2.625 is about 411 dp, giving 3 columns; 520 dp
        // or more gives 4.
        val widthDp = metrics.widthPixels / metrics.density
        val columns = if (widthDp >= 520f) 4 else 3
        val spacing = res.getDimensionPixelSize(R.dimen.mobile_poster_grid_spacing)
        val padH = res.getDimensionPixelSize(R.dimen.mobile_poster_grid_padding_h)
        val padTop = res.getDimensionPixelSize(R.dimen.mobile_poster_grid_padding_top)
        val padBottom = res.getDimensionPixelSize(R.dimen.mobile_poster_grid_padding_bottom)
        // Subtracts padding on both sides and the gaps between columns. For example, 1080 − 2·32 −
        // 2·16 = 984, so 3 columns are 328 px each, never below 96 dp.
        val availableWidth = metrics.widthPixels - (padH * 2) - ((columns - 1) * spacing)
        val columnWidth = (availableWidth / columns).coerceAtLeast((metrics.density * 96).toInt())

        grid.numColumns = columns
        grid.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        grid.columnWidth = columnWidth
        grid.horizontalSpacing = spacing
        grid.verticalSpacing = spacing
        grid.setPadding(padH, padTop, padH, padBottom)
        grid.clipToPadding = false
        grid.isVerticalScrollBarEnabled = false
        grid.cacheColorHint = Color.TRANSPARENT
        grid.setDrawSelectorOnTop(true)
        grid.overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun cacheKey(prefix: String, vararg parts: String?): String {
        // The prefix is kept as given; each part is null-to-empty, trimmed and lowercased, so
        // ("vod", " Foo ", null) gives "vod|foo|".
        return prefix + "|" + parts.joinToString("|") { (it ?: "").trim().lowercase(Locale.getDefault()) }
    }

    internal fun isValidUrl(url: String?): Boolean = PosterUrlResolver.isValidHttpUrl(url)

    /**
     * Files of 1400 bytes or less count as not usable, and any file-system exception counts as not
     * usable.
     */
    private fun File?.isUsableFile(): Boolean = try {
        this != null && exists() && length() > 1400L
    } catch (_: Exception) {
        false
    }
}
