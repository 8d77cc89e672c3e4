/*
 * Shows a row of continue-watching posters, each with a title, a delete icon and a progress bar.
 * Every cell is sized by PosterUi, and the first twelve posters are preloaded when the adapter is
 * built. Progress comes from saved positions in the "PlayerPrefs" preferences, or from an average
 * over a series' episodes when no position is saved for that url. Clicks on the cell and on the
 * delete icon go back to the caller through onClick and onDelete.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vellenix.plus.R

class ContinueWatchingAdapter(
    private val act: Activity,
    private val items: List<MovieItem>,
    private val onClick: (MovieItem) -> Unit,
    private val onDelete: (MovieItem, Int) -> Unit
) : RecyclerView.Adapter<ContinueWatchingAdapter.VH>() {

    /**
     * Looks up the poster, title, delete icon, progress fill and progress track once per inflated
     * view, so binding does no view lookups.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.mobile_imgPoster)
        val title: TextView = v.findViewById(R.id.mobile_txtTitle)
        val delete: ImageView = v.findViewById(R.id.mobile_imgDelete)
        val progress: View = v.findViewById(R.id.mobile_progressBar)
        val progressContainer: FrameLayout = v.findViewById(R.id.mobile_progressContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(act)
            .inflate(R.layout.mobile_item_continue, parent, false)

        // Fixes each cell to the continue-row poster size rather than the size in the layout, so
        // the cell, the preload and the bound image all use the same dimensions.
        val posterWidth = PosterUi.continueWidthPx(act)
        val posterHeight = PosterUi.continueHeightPx(act)
        // Half the grid spacing on each side means two neighbouring cells add up to one full
        // spacing between posters.
        val margin = act.resources.getDimensionPixelSize(R.dimen.mobile_poster_grid_spacing) / 2

        val lateral = RecyclerView.LayoutParams(
            posterWidth,
            posterHeight
        ).apply {
            setMargins(margin, 0, margin, 0)
        }

        view.layoutParams = lateral
        SingleTapHelper.prepareItemView(view)

        return VH(view)
    }

    /**
     * Only the first 12 items are warmed. Each one uses the same cache key that onBindViewHolder
     * later asks for, so a preloaded poster can be reused.
     */
    init {
        PosterUi.preloadPosters(
            act,
            items.take(12).map { it.logo to posterKey(it) }
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // Styling is best effort: if the accent lookup or the drawing throws, the cell still
        // binds, with the bar's previous look.
        try {
            val accent = AppAccentManager.getAccentColor(act)
            holder.progress.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A radius far larger than the bar's height gives a pill shape, whatever the
                // height.
                cornerRadius = 999f
                setColor(accent)
            }
            // Gives the track a translucent white (alpha 52 of 255) behind the accent fill.
            holder.progressContainer.setBackgroundColor(Color.argb(52, 255, 255, 255))
        } catch (_: Throwable) {
        }

        PosterUi.bindPoster(
            ctx = act,
            img = holder.img,
            url = item.logo,
            cacheKey = posterKey(item),
            overrideW = PosterUi.continueWidthPx(act),
            overrideH = PosterUi.continueHeightPx(act)
        )
        PosterUi.bindTitle(holder.title, item.nome)

        val playerPrefs = act.mobileSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE)
        val seriePrefs = act.mobileSharedPreferences("series_cache", Context.MODE_PRIVATE)

        val pos = playerPrefs.getLong("movie_pos_${item.url}", 0L)
        val dur = playerPrefs.getLong("movie_dur_${item.url}", 0L)

        // For example, a saved position of 1,800,000 and a duration of 3,600,000 give 0.5. Both
        // must be positive, so a half-written pair falls through to the else branch.
        val progress = if (dur > 0 && pos > 0) {
            (pos.toFloat() / dur.toFloat()).coerceIn(0f, 1f)
        } else {
            // The same rule as posterKey: a blank url or a category containing "serie" counts as a
            // series, and its progress is computed per episode.
            if (item.url.isBlank() || item.category.contains("serie", true)) {
                calcularProgressoSerie(item.nome, seriePrefs)
            } else {
                0f
            }
        }

        // The width is reset before anything else because recycled holders keep the previous
        // item's fill width, which would flash until the posted update runs.
        val lpReset = holder.progress.layoutParams
        lpReset.width = 0
        holder.progress.layoutParams = lpReset

        if (progress > 0f) {
            holder.progressContainer.visibility = View.VISIBLE

            // Posted because the container's width is only known after layout; reading it during
            // the bind can give 0.
            holder.progressContainer.post {
                val total = holder.progressContainer.width
                // For example, a 300 px track at 0.5 gives 150 px. A progress of 0.005 gives 1 px,
                // raised to 3 px so that any progress stays visible.
                val width = (total * progress).toInt().coerceAtLeast(3)

                val lp = holder.progress.layoutParams
                lp.width = width
                holder.progress.layoutParams = lp
            }

        } else {
            holder.progressContainer.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            onClick(item)
        }

        holder.delete.setOnClickListener {
            // The position is the one captured at bind time and is passed to onDelete with the
            // item.
            onDelete(item, position)
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Clears the poster view's tag before the holder is reused for another item.
        holder.img.tag = null
        super.onViewRecycled(holder)
    }

    /**
     * Series and movies get different cache-key types, so the same url or name under both cannot
     * share a cached poster.
     */
    private fun posterKey(item: MovieItem): String {
        val tipo = if (item.category.contains("serie", ignoreCase = true) || item.url.isBlank()) {
            "series"
        } else {
            "movie"
        }
        return PosterUi.cacheKey(tipo, item.url, item.nome, item.category)
    }

    /**
     * Averages progress over every episode of the series that IPTVRepo lists for this name.
     * Finished episodes count as 1, partial ones as their ratio, and unstarted ones as 0. For
     * example, two done, one half-watched and one unstarted give (1+1+0.5+0)/4 = 0.625. Any
     * exception yields 0, which hides the bar.
     */
    private fun calcularProgressoSerie(serieNome: String, prefs: SharedPreferences): Float {
        return try {
            val repo = IPTVRepo(act)

            val episodios = repo.listEpisodesAllBySerie(serieNome)

            if (episodios.isEmpty()) return 0f

            var totalProgress = 0f
            var count = 0

            for (ep in episodios) {
                val epUrl = ep.url

                // A done flag takes priority over any stale position saved for the same episode.
                val done = prefs.getBoolean("series_done_$epUrl", false)
                if (done) {
                    totalProgress += 1f
                    count++
                    continue
                }

                val posEp = prefs.getLong("series_pos_$epUrl", 0L)
                val durEp = prefs.getLong("series_dur_$epUrl", 0L)

                if (durEp > 0 && posEp > 0) {
                    totalProgress += (posEp.toFloat() / durEp.toFloat()).coerceIn(0f, 1f)
                }

                count++
            }

            if (count == 0) 0f else (totalProgress / count).coerceIn(0f, 1f)

        } catch (_: Exception) {
            0f
        }
    }
}
