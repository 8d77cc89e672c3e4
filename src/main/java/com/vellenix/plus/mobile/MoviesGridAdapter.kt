/*
 * Backs a movie poster grid. Incoming items pass through AdultContentFilter and are deduplicated
 * by a key built from the URL, or from the name and category. Each row then gets a title, a rating
 * text and a poster. When a poster value is not a valid HTTP URL, getView asks PosterRepairManager
 * once per poster key for a replacement and stores the result in repairedPosters. It rebinds only
 * if the view still carries that key, and the details screen also receives the repaired poster.
 * setItems and clearItems reset the dedup and repair state along with the list, so earlier keys do
 * not block items that are added again.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.vellenix.plus.R
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Stable IDs come from hashing the dedup key, so a row keeps its ID across appends as long as its
 * URL, or its name and category, stay the same.
 */
class MoviesGridAdapter(
    private val act: Activity,
    initialItems: List<MovieItem>?
) : BaseAdapter() {

    private val items = ArrayList<MovieItem>()
    /**
     * Dedup keys from buildKey for every item currently in items, cleared together with the list.
     */
    private val seenKeys = HashSet<String>()
    /**
     * Generated ratings by movie name; unlike the other maps, it survives setItems and clearItems.
     */
    private val ratingCache = HashMap<String, String>()
    /**
     * Poster key to the replacement URL written by the repair callback.
     */
    private val repairedPosters = ConcurrentHashMap<String, String>()
    /**
     * Poster keys with a repair request in flight; add returning false stops a second request for
     * the same key.
     */
    private val repairingPosters = Collections.synchronizedSet(HashSet<String>())

    init {
        appendItems(initialItems ?: emptyList())
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MovieItem? = items.getOrNull(position)

    override fun getItemId(position: Int): Long {
        // An out-of-range position falls back to the position itself as its ID.
        val item = items.getOrNull(position) ?: return position.toLong()
        return stableIdForKey(buildKey(item))
    }

    override fun hasStableIds(): Boolean = true

    fun setItems(list: List<MovieItem>) {
        items.clear()
        seenKeys.clear()
        repairedPosters.clear()
        repairingPosters.clear()
        // appendItems notifies only when it adds something, so an empty or fully filtered list
        // needs this explicit call to show the cleared grid.
        if (appendItems(list) == 0) notifyDataSetChanged()
    }

    fun appendItems(list: List<MovieItem>): Int {
        if (list.isEmpty()) return 0
        val beforeCount = items.size
        val newItems = ArrayList<MovieItem>(list.size)
        // Filtered items whose key is already in seenKeys are skipped, which also drops duplicates
        // within one list: for [a, a, b], only the first a and b are added.
        AdultContentFilter.filterMovies(list).forEach { item ->
            val key = buildKey(item)
            if (key.isNotBlank() && seenKeys.add(key)) {
                items += item
                newItems += item
            }
        }
        val addedCount = items.size - beforeCount
        if (addedCount > 0) {
            // Only the newly added items are preloaded, not the whole list.
            preloadPosters(newItems)
            notifyDataSetChanged()
        }
        return addedCount
    }

    fun clearItems() {
        items.clear()
        seenKeys.clear()
        repairedPosters.clear()
        repairingPosters.clear()
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holderData: ViewHolder
        val v: View

        // A view without a ViewHolder tag is inflated fresh instead of reused.
        if (convertView == null || convertView.tag !is ViewHolder) {
            v = LayoutInflater.from(act).inflate(R.layout.mobile_item_movie, parent, false)
            SingleTapHelper.prepareItemView(v)

            holderData = ViewHolder(
                image = v.findViewById(R.id.mobile_imgPoster),
                title = v.findViewById(R.id.mobile_txtMovieTitle),
                rating = v.findViewById(R.id.mobile_txtRating)
            )
            v.tag = holderData
            // The listener reads holderData.item at tap time, so a recycled view opens whatever
            // item it was last bound to.
            v.setOnClickListener { abrirDetalhes(holderData) }
        } else {
            v = convertView
            holderData = convertView.tag as ViewHolder
        }

        val item = items.getOrNull(position)
        holderData.item = item

        if (item == null) {
            holderData.cacheKey = ""
            holderData.title.text = ""
            holderData.rating.text = ""
            holderData.image.setImageResource(R.drawable.mobile_ic_poster_fallback)
            // Clearing the poster tag makes any pending repair callback for this view skip its
            // rebind.
            holderData.image.setTag(R.id.mobile_imgPoster, null)
            return v
        }

        PosterUi.bindTitle(holderData.title, item.nome)
        holderData.rating.text = ratingText(item.nome, item.tmdb_rating)

        val cacheKey = posterKey(item)
        holderData.cacheKey = cacheKey
        // The tag records which poster this view shows, and the repair callback compares it before
        // rebinding.
        holderData.image.setTag(R.id.mobile_imgPoster, cacheKey)

        val repaired = repairedPosters[cacheKey]
        // A stored repair takes priority over the item's own logo, and a blank repair is ignored.
        val posterValue = repaired?.takeIf(String::isNotBlank) ?: PosterUrlResolver.normalize(act, item.logo)

        PosterUi.bindPoster(
            ctx = act,
            img = holderData.image,
            url = posterValue,
            cacheKey = cacheKey
        )

        // Repair runs only for non-HTTP poster values and at most once at a time per key. The key
        // is removed when the callback runs, so a later bind retries if no URL came back.
        if (!PosterUrlResolver.isValidHttpUrl(posterValue) && repairingPosters.add(cacheKey)) {
            PosterRepairManager.repairMoviePoster(
                context = act,
                name = item.nome,
                url = item.url,
                category = item.category,
                currentPoster = item.logo
            ) { posterUrl ->
                repairingPosters.remove(cacheKey)

                try {
                    if (posterUrl.isNotBlank()) {
                        // The repair is cached even if the activity has since closed, so later
                        // binds use it directly.
                        repairedPosters[cacheKey] = posterUrl
                    }
                    // Only rebind if the view still shows the same poster.
                    if (!act.isFinishing &&
                        !act.isDestroyed &&
                        holderData.image.getTag(R.id.mobile_imgPoster) == cacheKey &&
                        posterUrl.isNotBlank()
                    ) {
                        PosterUi.bindPoster(
                            ctx = act,
                            img = holderData.image,
                            url = posterUrl,
                            cacheKey = cacheKey
                        )
                    }
                } catch (_: Exception) {
                }
            }
        }

        return v
    }

    private fun abrirDetalhes(holder: ViewHolder) {
        try {
            val item = holder.item ?: return
            if (act.isFinishing || act.isDestroyed) return

            // Recomputes the key if the holder was never bound with one.
            val cacheKey = holder.cacheKey.ifBlank { posterKey(item) }

            GuestMode.openOrBlock(act, Intent(act, MovieDetailsActivity::class.java).apply {
                putExtra("title", item.nome)
                putExtra("url", item.url)
                putExtra(
                    "logo",
                    repairedPosters[cacheKey] ?: PosterUrlResolver.normalize(act, item.logo)
                )
                putExtra("category", item.category)
                putExtra("guest_free", GuestMode.isPublicMovie(item))
            })
        } catch (_: Exception) {
        }
    }

    private fun ratingText(name: String, rating: Float?): String {
        return when {
            // A real rating above zero is shown with one decimal, e.g. 8.0f becomes "⭐ 8.0".
            rating != null && rating > 0f -> "⭐ %.1f".format(rating)
            ratingCache.containsKey(name) -> ratingCache[name].orEmpty()
            else -> {
                // Without a rating, a value in [6.0, 9.5) is drawn from a Random seeded with the
                // name's hash, so the same name gives the same text even before caching.
                val generated = "⭐ %.1f".format(Random(name.hashCode()).nextDouble(6.0, 9.5))
                ratingCache[name] = generated
                generated
            }
        }
    }

    private data class ViewHolder(
        val image: ImageView,
        val title: TextView,
        val rating: TextView,
        var item: MovieItem? = null,
        var cacheKey: String = ""
    )
    private fun preloadPosters(newItems: List<MovieItem>) {
        /**
         * The device-dependent limit caps both the list handed over and the preload call.
         */
        val limit = DevicePerformanceHelper.posterPreloadLimit(act)

        PosterUi.preloadPosters(
            ctx = act,
            posters = newItems
                .take(limit)
                .map { item ->
                    item.logo to posterKey(item)
                },
            limit = limit
        )
    }
    private fun posterKey(item: MovieItem): String = PosterUi.cacheKey(
        "movie",
        item.url,
        item.nome,
        item.category
    )

    private fun buildKey(item: MovieItem): String {
        // The key is the trimmed URL; if that is blank, it is the lowercased name and category,
        // e.g. " Matrix " and "Filmes" give "matrix|filmes".
        return item.url.trim().ifBlank {
            item.nome.trim().lowercase(Locale.ROOT) + "|" + item.category.trim().lowercase(Locale.ROOT)
        }
    }

    // 64-bit FNV-1a hash of the key.
    private fun stableIdForKey(key: String): Long {
        var hash = -0x340d631b7bdddcdbL
        key.forEach { ch ->
            hash = hash xor ch.code.toLong()
            hash *= 1099511628211L
        }
        return hash
    }
}
