/*
 * Adapter showing movie posters either as a ranked top-ten strip or as plain titled cards,
 * depending on showRank. The source list is filtered once at construction, and the first twelve
 * remaining posters are preloaded under the same cache key used when binding. Binding fills the
 * rank or the title plus the poster. A tap opens MovieDetailsActivity through GuestMode.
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
import androidx.recyclerview.widget.RecyclerView
import com.vellenix.plus.R

class Top10Adapter(
    private val act: Activity,
    source: List<MovieItem>,
    private val showRank: Boolean = false
) : RecyclerView.Adapter<Top10Adapter.VH>() {
    // Drops blocked titles and subtitled releases
    private val items = source.filter { m ->
        val n = m.nome.lowercase()
        // Short markers (leg, sub) match by whole word, long ones by substring, on the lowercased title.
        val w = n.split(Regex("[^\\p{L}\\p{N}]+"))
        // Splitting on runs of non-letters and non-digits means "Filme [LEG]" yields the word
        // "leg" and is dropped, while "Legado" is kept because it is neither the word "leg" nor
        // contains "legendad".
        !AdultContentFilter.isBlockedMovie(m) && !w.contains("leg") && !n.contains("legendad") && !w.contains("sub") && !n.contains("subtitle")
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById<ImageView>(R.id.mobile_imgPosterTop)
        val rank: TextView = v.findViewById<TextView>(R.id.mobile_txtRank)
        val name: TextView = v.findViewById<TextView>(R.id.mobile_txtMovieName)
    }

    init {
        // Preloading uses key(), the same key onBindViewHolder passes, so the preloaded posters
        // are the ones looked up later.
        PosterUi.preloadPosters(act, items.take(12).map { it.logo to key(it) })
    }

    override fun onCreateViewHolder(p: ViewGroup, vt: Int): VH {
        // Ranked cards take their width and height from the top-ten dimensions; plain cards take
        // PosterUi's width and a taller height that leaves room for the title.
        val layout = if (showRank) R.layout.mobile_item_top10 else R.layout.mobile_item_top10_normal
        val view = LayoutInflater.from(act).inflate(layout, p, false)
        (view.findViewById<View>(R.id.mobile_framePoster) as? CardView)?.let {
            it.radius = PosterUi.cornerPx(act).toFloat()
            it.preventCornerOverlap = false
            it.useCompatPadding = false
        }
        // Only a right margin is set, which spaces each card from the one after it.
        val lp = RecyclerView.LayoutParams(
            if (showRank) act.resources.getDimensionPixelSize(R.dimen.mobile_top10_card_width) else PosterUi.widthPx(act),
            if (showRank) act.resources.getDimensionPixelSize(R.dimen.mobile_top10_card_height) else act.resources.getDimensionPixelSize(R.dimen.mobile_poster_card_with_title_height)
        ).apply { setMargins(0, 0, act.resources.getDimensionPixelSize(R.dimen.mobile_poster_grid_spacing), 0) }
        view.layoutParams = lp
        com.vellenix.plus.mobile.SingleTapHelper.prepareItemView(view)
        return VH(view)
    }

    /**
     * Ranked mode caps the count at 10 even when more items passed the filter; plain mode shows
     * them all.
     */
    override fun getItemCount() = if (showRank) minOf(10, items.size) else items.size

    private fun key(m: MovieItem) = PosterUi.cacheKey("movie", m.url, m.nome, m.category)

    override fun onBindViewHolder(h: VH, i: Int) {
        // A position past the filtered list leaves the holder unbound instead of throwing.
        val m = items.getOrNull(i) ?: return
        val nome = m.nome
        h.rank.visibility = if (showRank) android.view.View.VISIBLE else android.view.View.GONE
        // Rank is the position plus one, so the first item shows "1".
        h.rank.text = (i + 1).toString()
        h.name.visibility = if (showRank) android.view.View.GONE else android.view.View.VISIBLE
        PosterUi.bindTitle(h.name, nome)
        PosterUi.bindPoster(act, h.img, m.logo, key(m))
        // Scale is reset so a reused view starts at normal size whatever scale it held before.
        h.itemView.scaleX = 1f
        h.itemView.scaleY = 1f
        h.itemView.setOnClickListener {
            try {
                // No activity is launched once the host activity is finishing or destroyed, and
                // any exception from building or opening the intent is swallowed.
                if (!act.isFinishing && !act.isDestroyed) {
                    val next = Intent(act, MovieDetailsActivity::class.java)
                    next.putExtra("title", nome)
                    next.putExtra("url", m.url)
                    next.putExtra("logo", m.logo)
                    next.putExtra("category", m.category)
                    next.putExtra("guest_free", GuestMode.isPublicMovie(m))
                    GuestMode.openOrBlock(act, next)
                }
            } catch (_: Exception) {}
        }
    }

    override fun onViewRecycled(h: VH) {
        // The ImageView tag is cleared when the holder is recycled, so the reused view keeps no
        // tag from its previous binding.
        h.img.tag = null
        super.onViewRecycled(h)
    }
}
