/*
 * Supplies catalog entries to an adapter-backed view, inflating or reusing one row per position
 * and filling its title, type label, optional rating and poster. submit swaps in a whole new list
 * and asks the view to redraw, so callers never mutate the list in place.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.vellenix.plus.R
import java.util.Locale

class MobileCatalogGridAdapter(
    private val activity: Activity,
    private var items: List<MobileCatalogEntry> = emptyList()
) : BaseAdapter() {
    private val inflater = LayoutInflater.from(activity)

    fun submit(newItems: List<MobileCatalogEntry>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Returns null for an out-of-range position, where getItem would throw.
     */
    fun itemAt(position: Int): MobileCatalogEntry? = items.getOrNull(position)

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Any = items[position]
    /**
     * The position doubles as the id, so ids shift whenever submit changes the list order.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row carries no cached holder, so the four lookups below run on every bind.
        val row = convertView ?: inflater.inflate(R.layout.mobile_item_catalog_search, parent, false)
        val item = items[position]

        val poster = row.findViewById<ImageView>(R.id.mobile_searchPoster)
        val title = row.findViewById<TextView>(R.id.mobile_searchTitle)
        val type = row.findViewById<TextView>(R.id.mobile_searchType)
        val rating = row.findViewById<TextView>(R.id.mobile_searchRating)

        title.text = item.title
        // Any type other than "series", including blank, is labeled as a film.
        type.text = if (item.type == "series") "SÉRIE" else "FILME"
        // Uses the default locale, so 8.46 shows as "★ 8.5" or "★ 8,5"; a zero or negative rating
        // hides the view entirely.
        rating.text = if (item.rating > 0f) String.format(Locale.getDefault(), "★ %.1f", item.rating) else ""
        rating.visibility = if (item.rating > 0f) View.VISIBLE else View.GONE

        runCatching {
            val url = PosterUrlResolver.normalize(activity, item.poster)
            // The cache key prefers seriesId and falls back to the entry url when seriesId is
            // blank.
            val key = PosterUi.cacheKey(item.type, if (item.seriesId.isNotBlank()) item.seriesId else item.url, item.title, item.category)
            PosterUi.bindPoster(activity, poster, url, key)
        }.onFailure {
            poster.setImageResource(R.drawable.mobile_ic_poster_fallback)
        }

        // Set on every bind, replacing the previous listener; focus enlarges the row by 2.5% and
        // unfocus dims it slightly.
        row.setOnFocusChangeListener { v, hasFocus ->
            v.alpha = if (hasFocus) 1f else 0.96f
            v.scaleX = if (hasFocus) 1.025f else 1f
            v.scaleY = if (hasFocus) 1.025f else 1f
        }
        return row
    }
}
