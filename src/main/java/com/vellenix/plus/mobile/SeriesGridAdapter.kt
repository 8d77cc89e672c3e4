/*
 * Feeds a grid of series cards. Items arrive through setItems or appendItems, pass the
 * adult-content filter, and are deduplicated by series id or by lowercased name and category. Each
 * new batch gets its posters preloaded. getView recycles rows through a ViewHolder kept in the
 * view tag and binds the title, rating and poster. When the poster URL is not a valid HTTP URL, it
 * asks PosterRepairManager for a replacement once per poster key. Repaired URLs are read by later
 * binds and by the details intent, and are dropped whenever the list is reset.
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
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class SeriesGridAdapter(
    private val act: Activity,
    initialItems: List<SeriesItem>
) : BaseAdapter() {

    private val items = arrayListOf<SeriesItem>()
    /**
     * Holds every dedup key from buildKey for the current list, so an item seen in any earlier
     * batch is rejected.
     */
    private val seenKeys = hashSetOf<String>()
    private val ratingCache = hashMapOf<String, String>()
    private val repairedPosters = ConcurrentHashMap<String, String>()
    /**
     * Poster keys with a repair request in flight; a key is removed in the callback, so a later
     * bind can retry a failed repair.
     */
    private val repairingPosters = Collections.synchronizedSet(hashSetOf<String>())

    init {
        appendItems(initialItems)
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): SeriesItem = items[position]

    override fun getItemId(position: Int): Long {
        // A position past the end falls back to the position itself as the id.
        val item = items.getOrNull(position) ?: return position.toLong()
        return stableIdForKey(buildKey(item))
    }

    override fun hasStableIds(): Boolean = true

    fun setItems(list: List<SeriesItem>) {
        items.clear()
        seenKeys.clear()
        repairedPosters.clear()
        repairingPosters.clear()
        // appendItems already notifies when it adds something, so this only notifies when nothing
        // was added. An empty list still has to refresh the grid after the clear.
        if (appendItems(list) == 0) notifyDataSetChanged()
    }

    fun appendItems(list: List<SeriesItem>): Int {
        if (list.isEmpty()) return 0

        val before = items.size
        val newItemsToPreload = ArrayList<SeriesItem>(list.size)
        AdultContentFilter.filterSeries(list).forEach { item ->
            val key = buildKey(item)
            // A blank key is skipped. seenKeys.add returns false for a duplicate within this batch
            // or from an earlier one.
            if (key.isNotBlank() && seenKeys.add(key)) {
                items.add(item)
                newItemsToPreload.add(item)
            }
        }

        // The count covers only items that survived both the filter and the dedup.
        val added = items.size - before
        if (added > 0) {
            preloadPosters(newItemsToPreload)
            notifyDataSetChanged()
        }
        return added
    }

    fun clearItems() {
        items.clear()
        seenKeys.clear()
        repairedPosters.clear()
        repairingPosters.clear()
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val v: View

        if (convertView != null && convertView.tag is ViewHolder) {
            v = convertView
            holder = v.tag as ViewHolder
        } else {
            v = LayoutInflater.from(act).inflate(R.layout.mobile_item_movie, parent, false)
            SingleTapHelper.prepareItemView(v)
            holder = ViewHolder(
                image = v.findViewById(R.id.mobile_imgPoster),
                title = v.findViewById(R.id.mobile_txtMovieTitle),
                rating = v.findViewById(R.id.mobile_txtRating)
            )
            v.tag = holder
            // The listener is set once at inflation and reads holder.item at click time, so a
            // recycled row opens the item it currently shows.
            v.setOnClickListener { abrirDetalhes(holder) }
        }

        val item = items.getOrNull(position)
        holder.item = item

        if (item == null) {
            holder.cacheKey = ""
            holder.title.text = ""
            holder.rating.text = ""
            holder.image.setImageResource(R.drawable.mobile_ic_poster_fallback)
            holder.image.setTag(R.id.mobile_imgPoster, null)
            return v
        }

        PosterUi.bindTitle(holder.title, item.nome)
        holder.rating.text = ratingText(item.nome, item.tmdb_rating)

        val cacheKey = posterKey(item)
        holder.cacheKey = cacheKey
        // This tag lets the repair callback check that the view still shows the same poster before
        // rebinding.
        holder.image.setTag(R.id.mobile_imgPoster, cacheKey)

        val posterUrl = repairedPosters[cacheKey]
            ?.takeIf { it.isNotBlank() }
            ?: PosterUrlResolver.normalize(act, item.logo)

        PosterUi.bindPoster(act, holder.image, posterUrl, cacheKey)

        // Adding to the set fails if a repair for this key is already running, so rebinding the
        // same row does not start a second request.
        if (!PosterUrlResolver.isValidHttpUrl(posterUrl) && repairingPosters.add(cacheKey)) {
            PosterRepairManager.repairSeriesPoster(
                context = act,
                name = item.nome,
                seriesId = item.seriesId,
                category = item.category,
                currentPoster = item.logo
            ) { repaired ->
                repairingPosters.remove(cacheKey)
                try {
                    if (repaired.isNotBlank()) repairedPosters[cacheKey] = repaired
                    // The row may have been recycled to another item, or the activity finished,
                    // before the callback ran. In either case the repaired URL is only cached, not
                    // shown.
                    if (!act.isFinishing && !act.isDestroyed && holder.image.getTag(R.id.mobile_imgPoster) == cacheKey && repaired.isNotBlank()) {
                        PosterUi.bindPoster(act, holder.image, repaired, cacheKey)
                    }
                } catch (_: Exception) {}
            }
        }
        return v
    }

    private fun abrirDetalhes(holder: ViewHolder) {
        try {
            val item = holder.item ?: return
            if (act.isFinishing || act.isDestroyed) return
            val cacheKey = holder.cacheKey.ifBlank { posterKey(item) }
            val intent = Intent(act, SeriesDetailsActivity::class.java)
            if (item.seriesId.isNotBlank()) intent.putExtra("series_id", item.seriesId)
            intent.putExtra("serie", item.nome)
            // A repaired URL takes precedence over the item's own logo.
            intent.putExtra("poster", repairedPosters[cacheKey] ?: PosterUrlResolver.normalize(act, item.logo))
            intent.putExtra("category", item.category)
            GuestMode.openOrBlock(act, intent)
        } catch (_: Exception) {}
    }

    private fun ratingText(name: String, rating: Float?): String {
        return when {
            rating != null && rating > 0f -> String.format("⭐ %.1f", rating)
            // A name with no positive rating gets a value seeded by its hashCode, so the same name
            // always shows the same text. The cache skips the regeneration.
            ratingCache.containsKey(name) -> ratingCache[name].orEmpty()
            else -> {
                val value = Random(name.hashCode()).nextDouble(6.0, 9.5)
                String.format("⭐ %.1f", value).also { ratingCache[name] = it }
            }
        }
    }

    private fun posterKey(item: SeriesItem): String = PosterUi.cacheKey("series", item.seriesId, item.nome, item.category)

    private fun preloadPosters(newItems: List<SeriesItem>) {
        val preloadLimit = DevicePerformanceHelper.posterPreloadLimit(act)
        // Only the first preloadLimit items of the batch are mapped and preloaded.
        PosterUi.preloadPosters(act, newItems.take(preloadLimit).map { item -> item.logo to posterKey(item) }, preloadLimit)
    }

    private fun buildKey(item: SeriesItem): String {
        // The key is the trimmed seriesId, or failing that the lowercased name and category. For
        // example, " Show " in "Drama" gives "show|drama".
        return item.seriesId.trim().ifBlank {
            item.nome.trim().lowercase() + "|" + item.category.trim().lowercase()
        }
    }

    // 64-bit FNV-1a hash of the key
    private fun stableIdForKey(key: String): Long {
        var hash = 0xCBF29CE484222325uL
        key.forEach { ch ->
            hash = hash xor ch.code.toULong()
            hash *= 0x100000001B3u
        }
        // The unsigned hash is reinterpreted bit for bit, so ids may be negative. The same key
        // always yields the same id, which hasStableIds promises.
        return hash.toLong()
    }

    /**
     * Carries the bound item and poster key so click handling and async repair can read them after
     * the row is recycled.
     */
    private data class ViewHolder(
        val image: ImageView,
        val title: TextView,
        val rating: TextView,
        var item: SeriesItem? = null,
        var cacheKey: String = ""
    )
}
