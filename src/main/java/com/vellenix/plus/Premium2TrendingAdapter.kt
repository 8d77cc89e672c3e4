/*
 * Fills a RecyclerView with at most ten poster cards built from TmdbShelfItem data, loads rounded
 * posters with Glide and reports taps through onItemClick. updateItems filters and trims its
 * input, diffs it against a copy of the current list, replaces the backing list and then sends the
 * changes. Stable ids and DiffUtil identity come from the same key. Each bind sizes the card from
 * the parent RecyclerView and resets its focus and click listeners. Recycling clears the Glide
 * request and the focus border.
 */
package com.vellenix.plus

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.util.Locale

class Premium2TrendingAdapter(
    private val activity: Activity,
    items: List<TmdbShelfItem> = emptyList(),
    private val onItemClick: (TmdbShelfItem) -> Unit
) : RecyclerView.Adapter<Premium2TrendingAdapter.VH>() {

    private val data = ArrayList<TmdbShelfItem>()
    /**
     * The corner radius is 20 dp in pixels, with a floor of 16 px. At density 0.75 it computes 15,
     * which is raised to 16.
     */
    private val radiusPx: Int =
        (activity.resources.displayMetrics.density * 20f).toInt().coerceAtLeast(16)
    private val imageOptions = RequestOptions()
        .transform(CenterCrop(), RoundedCorners(radiusPx))
        .override(300, 450)
        .dontAnimate()
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    init {
        setHasStableIds(true)
        // setHasStableIds runs here while no observer is attached, because RecyclerView rejects
        // the change once observers exist.
        updateItems(items)
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.imgPosterTop)
        val rank: TextView = view.findViewById(R.id.txtRankTop)
        val title: TextView = view.findViewById(R.id.txtNomeTop)
        val rating: TextView = view.findViewById(R.id.txtStarsTop)
        val focusFrame: View = view.findViewById(R.id.posterFocusFrame)
    }

    fun updateItems(items: List<TmdbShelfItem>) {
        // Blank entries are dropped before the cap of ten, so invalid early items do not use up
        // slots.
        val incoming = items
            .filter { it.title.isNotBlank() && it.posterUrl.isNotBlank() }
            .take(10)

        val oldSnapshot = ArrayList(data)

        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldSnapshot.size
            override fun getNewListSize(): Int = incoming.size

            // Items are the same when their keys match, even if other fields changed. DiffUtil
            // then reports a change instead of a remove and insert.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return key(oldSnapshot[oldItemPosition]) == key(incoming[newItemPosition])
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldSnapshot[oldItemPosition] == incoming[newItemPosition]
            }
        })

        // The list is swapped before dispatch so getItemCount and onBindViewHolder already see the
        // new data when RecyclerView reacts.
        data.clear()
        data.addAll(incoming)

        diff.dispatchUpdatesTo(this)
    }

    /**
     * Lowercasing means a title that differs only in case keeps its identity. The same id with a
     * different title counts as a new item.
     */
    private fun key(item: TmdbShelfItem): String =
        "${item.mediaType.lowercase()}|${item.tmdbId}|${item.title.lowercase()}"

    override fun getItemId(position: Int): Long =
        key(data[position]).hashCode().toLong()

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_top10_legacy, parent, false)

        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        applyResponsiveCardSize(holder)

        val item = data[position]

        holder.rank.visibility = View.GONE
        holder.title.text = item.title
        holder.title.isSelected = false
        // Locale.US keeps a dot separator. A score of 0 or below shows "--".
        holder.rating.text =
            if (item.voteAverage > 0f) String.format(Locale.US, "%.1f", item.voteAverage)
            else "--"

        try {
            // The clear comes first so an earlier request for this reused view cannot fill it with
            // an older poster.
            Glide.with(activity).clear(holder.poster)

            Glide.with(activity)
                .load(item.posterUrl)
                .apply(imageOptions)
                .thumbnail(0.20f)
                .into(holder.poster)
        } catch (_: Exception) {
            // If the load throws, the view is emptied rather than left showing the previous item's
            // poster.
            holder.poster.setImageDrawable(null)
        }

        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        holder.itemView.isClickable = true

        applyFocus(holder.focusFrame, false)

        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            holder.title.isSelected = hasFocus
            applyFocus(holder.focusFrame, hasFocus)
        }

        holder.itemView.setOnClickListener {
            // The lambda captures this bind's item, and each rebind replaces the listener.
            onItemClick(item)
        }
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.title.isSelected = false
        applyFocus(holder.focusFrame, false)

        try {
            Glide.with(activity).clear(holder.poster)
        } catch (_: Exception) {}
    }

    private fun applyResponsiveCardSize(holder: VH) {
        val density = activity.resources.displayMetrics.density.coerceAtLeast(1f)
        val recycler = holder.itemView.parent as? RecyclerView
        val recyclerHeight = recycler?.height ?: 0
        val recyclerWidth = recycler?.let { it.width - it.paddingLeft - it.paddingRight } ?: 0

        // Example at density 2 with a 600 px high, 1200 px wide parent: height 552 gives 363, and
        // the width cap 250 is raised to 264. The card ends at 264 px. Before the view is
        // attached, the parent is null and both sizes are 0. At density 1 that gives 150 and 98,
        // raised to 114.
        val availableHeight = (recyclerHeight - dp(density, 24)).coerceAtLeast(dp(density, 150))
        val widthFromHeight = (availableHeight / 1.52f).toInt()

        // Largura máxima do card derivada da largura útil da lista, entre 132dp e 196dp.
        val maxCardWidth = if (recyclerWidth > dp(density, 500)) {
            (recyclerWidth / 4.80f).toInt()
        } else {
            dp(density, 176)
        }.coerceAtLeast(dp(density, 132)).coerceAtMost(dp(density, 196))

        val cardWidth = widthFromHeight
            .coerceIn(dp(density, 114), maxCardWidth)

        holder.itemView.layoutParams?.let { lp ->
            var changed = lp.width != cardWidth
            lp.width = cardWidth
            // layoutParams is reassigned only on a change, so a steady layout is not requested
            // again on every bind.
            if (lp is ViewGroup.MarginLayoutParams && lp.marginEnd != dp(density, 6)) {
                lp.marginEnd = dp(density, 6)
                changed = true
            }
            if (changed) holder.itemView.layoutParams = lp
        }
    }

    /**
     * The value rounds to the nearest pixel, for example 7 dp at density 1.5 gives 11.
     */
    private fun dp(density: Float, value: Int): Int =
        (value * density + 0.5f).toInt()

    private fun applyFocus(view: View?, focused: Boolean) {
        view ?: return
        // A new background drawable is built on every call from the current accent color.
        view.background = AppAccentManager.createFocusOnlyBorderDrawable(
            activity,
            focused,
            20,
            3,
            AppAccentManager.getAccentColor(activity)
        )
    }
}
