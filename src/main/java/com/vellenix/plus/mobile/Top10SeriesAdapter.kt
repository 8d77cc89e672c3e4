/*
 * Shows series posters in a RecyclerView, either as a ranked list capped at ten cards or as a
 * plain list of named posters, chosen by showRank at construction. The constructor filters the
 * incoming list once and preloads the first posters through PosterUi, using the same cache key
 * that binding later uses. onCreateViewHolder picks the layout and card size, onBindViewHolder
 * fills rank, title and poster and wires the click that opens SeriesDetailsActivity through
 * GuestMode, and onViewRecycled clears the poster view's tag.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.vellenix.plus.R

import kotlin.math.min

class Top10SeriesAdapter(
    private val act: Activity,
    items: List<SeriesItem>,
    private val showRank: Boolean = false
) : RecyclerView.Adapter<Top10SeriesAdapter.VH>() {

    /**
     * Filtering runs once, here, on a lowercased copy of the name, so the match ignores case. Any
     * name with the word "leg" or "sub", or containing "legendad" or "subtitle", is dropped, and
     * getItemCount and binding only ever see the filtered list.
     */
    private val items = items.filter { item ->
        val p = item.nome.lowercase()
        // Splitting on runs of anything that is not a letter or digit turns "serie (leg)" into
        // words that include "leg", so the word checks match whole words only, while the contains
        // checks match anywhere in the name.
        val w = p.split(Regex("[^\\p{L}\\p{N}]+"))
        !AdultContentFilter.isBlockedSeries(item) &&
        !w.contains("leg") &&
        !p.contains("legendad") &&
        !w.contains("sub") &&
        !p.contains("subtitle")
    }

    init {
        // Only the first twelve filtered items are warmed, keyed with posterKey so that later
        // binds look up the same entries.
        PosterUi.preloadPosters(act, this.items.take(12).map { it.logo to posterKey(it) })
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.mobile_imgPosterTop)
        val rank: TextView = v.findViewById(R.id.mobile_txtRank)
        val name: TextView = v.findViewById(R.id.mobile_txtMovieName)
    }

    override fun onCreateViewHolder(p: ViewGroup, vt: Int): VH {
        val layoutRes = if (showRank) R.layout.mobile_item_top10 else R.layout.mobile_item_top10_normal
        val v = LayoutInflater.from(act).inflate(layoutRes, p, false)
        (v.findViewById<View>(R.id.mobile_framePoster) as? CardView)?.apply {
            radius = PosterUi.cornerPx(act).toFloat()
            preventCornerOverlap = false
            useCompatPadding = false
        }
        val width = if (showRank) {
            act.resources.getDimensionPixelSize(R.dimen.mobile_top10_card_width)
        } else {
            PosterUi.widthPx(act)
        }
        val height = if (showRank) {
            act.resources.getDimensionPixelSize(R.dimen.mobile_top10_card_height)
        } else {
            PosterUi.heightPx(act)
        }
        val spacing = act.resources.getDimensionPixelSize(R.dimen.mobile_poster_grid_spacing)
        v.layoutParams = RecyclerView.LayoutParams(
            width,
            height
        ).apply {
            // Only the right margin is set, so each card is followed by one grid spacing and has
            // no gap before it.
            setMargins(0, 0, spacing, 0)
        }
        SingleTapHelper.prepareItemView(v)
        return VH(v)
    }

    /**
     * In rank mode the count is capped, so 25 filtered series show as 10 cards; otherwise every
     * filtered item is shown.
     */
    override fun getItemCount(): Int = if (showRank) min(10, items.size) else items.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val item = items.getOrNull(i) ?: return
        val nome = item.nome
        h.rank.isVisible = showRank
        // The rank text is set even when the rank view is hidden, and it is one-based: position 0
        // shows 1.
        h.rank.text = (i + 1).toString()
        h.name.isVisible = !showRank
        PosterUi.bindTitle(h.name, nome)
        PosterUi.bindPoster(act, h.img, item.logo, posterKey(item))

        // Reset animações
        h.itemView.scaleX = 1f
        h.itemView.scaleY = 1f

        // Clique padrão
        h.itemView.setOnClickListener {
            try {
                if (act.isFinishing || act.isDestroyed) return@setOnClickListener
                val repo = IPTVRepo(act)
                // When the item carries no id, it is looked up locally by name; if that also comes
                // back blank, the series_id extra is left out and only name, poster and category
                // are sent.
                val seriesId = item.seriesId.ifBlank { repo.getSeriesIdLocal(nome) }
                val intent = Intent(
                    act,
                    SeriesDetailsActivity::class.java
                )
                if (seriesId.isNotBlank()) intent.putExtra("series_id", seriesId)
                intent.putExtra("serie", nome)
                intent.putExtra("poster", item.logo)
                intent.putExtra("category", item.category)
                GuestMode.openOrBlock(act, intent)
            } catch (_: Exception) { }
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Clearing the tag leaves a recycled holder's poster view with no value carried over from
        // its previous item.
        holder.img.tag = null
        super.onViewRecycled(holder)
    }

    /**
     * The key is built from the fixed type "series" plus id, name and category, so preload and
     * bind agree for the same item.
     */
    private fun posterKey(item: SeriesItem): String =
        PosterUi.cacheKey("series", item.seriesId, item.nome, item.category)
}
