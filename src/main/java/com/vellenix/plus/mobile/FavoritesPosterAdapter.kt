/*
 * Binds each FavoriteItem to a poster cell showing its title, its poster and a rating label, and
 * passes the tapped item to the supplied callback. It reads the caller's list directly, so changes
 * show only after notifyDataSetChanged, which first preloads posters for the first 12 items.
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
import kotlin.random.Random

class FavoritesPosterAdapter(
    private val act: Activity,
    private val items: List<FavoriteItem>,
    private val onClick: (FavoriteItem) -> Unit
) : BaseAdapter() {

    /**
     * Keyed by name, so items with equal names share one label.
     */
    private val ratingCache = HashMap<String, String>()

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): FavoriteItem = items[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun notifyDataSetChanged() {
        try {
            PosterUi.preloadPosters(
                act,
                items.take(12).map { it.logo to posterKey(it) }
            )
        } catch (_: Exception) {
        }
        super.notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = convertView
            ?: LayoutInflater.from(act).inflate(R.layout.mobile_item_movie, parent, false)
        SingleTapHelper.prepareItemView(v)

        val imgPoster = v.findViewById<ImageView>(R.id.mobile_imgPoster)
        val txtTitle = v.findViewById<TextView>(R.id.mobile_txtMovieTitle)
        val txtRating = v.findViewById<TextView>(R.id.mobile_txtRating)

        val item = items[position]

        PosterUi.bindTitle(txtTitle, item.nome)
        txtRating.text = ratingText(item.nome)
        PosterUi.bindPoster(act, imgPoster, item.logo, posterKey(item))

        // Set again on every bind so a recycled view opens the item it now shows, not the one it
        // held before.
        v.setOnClickListener { onClick(item) }
        return v
    }

    private fun ratingText(name: String): String {
        return ratingCache.getOrPut(name) {
            // Seeding with the name's hash gives the same value for a name on every run, in the
            // range 6.0 up to but not including 9.5.
            String.format("⭐ %.1f", Random(name.hashCode()).nextDouble(6.0, 9.5))
        }
    }

    private fun posterKey(item: FavoriteItem): String {
        // Any tipo other than "series", ignoring case, is keyed as "movie".
        val tipo = if (item.tipo.equals("series", true)) "series" else "movie"
        return PosterUi.cacheKey(tipo, item.url, item.nome, item.tipo)
    }

}
