/*
 * Keeps one shelf tile per home section in memory, each with the time it was stored. putAll also
 * merges tiles into two parallel JSON strings in private SharedPreferences: one holds the items
 * and one holds the save times, both keyed by section. restoreToMemory reads them back, and it
 * never replaces a newer tile already in memory. Readers get only tiles younger than 30 minutes
 * unless they pass allowStale. Storage errors are swallowed, so a failed disk step leaves the
 * memory state as it was.
 */
package com.vellenix.plus

import android.content.Context
import org.json.JSONObject

/**
 * Tiles da home premium_4 (trending_movie, trending_series, releases, kids, novelas): um item por
 * seção na memória e em disco (prefs premium4_home_cache), para a home e a fileira do launcher
 * desenharem na hora.
 */
object Premium4HomeCache {

    private const val PREFS = "premium4_home_cache"
    /**
     * Both keys hold JSON objects keyed by section name, and a key in one is expected in the
     * other.
     */
    private const val KEY_ITEMS = "items"
    private const val KEY_SAVED_AT = "saved_at"

    /**
     * Mesmo prazo de 30 minutos do HomeDiskCache.
     */
    private const val TTL_MS = 30L * 60L * 1000L

    /**
     * The list order sets the order of what getFeatured and getRecommended return, and sections
     * missing from memory are dropped.
     */
    private val FEATURED_KEYS = listOf("trending_movie", "trending_series")
    private val RECOMMENDED_KEYS = listOf("releases", "kids", "novelas")

    /**
     * Insertion-ordered map, so getAll lists sections in the order they were first stored, and a
     * re-put keeps its place.
     */
    private val items = LinkedHashMap<String, TmdbShelfItem>()
    /**
     * A key with no timestamp here counts as stale.
     */
    private val itemsAt = HashMap<String, Long>()

    private fun now(): Long = System.currentTimeMillis()

    /**
     * Age must fall in 0..TTL_MS inclusive. Saved 10 minutes ago gives 600000 ms, which is fresh.
     * At 31 minutes it is stale, and a negative age from a clock moved back is also stale.
     */
    private fun isFresh(at: Long?): Boolean = at != null && at > 0L && now() - at in 0..TTL_MS

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun get(key: String): TmdbShelfItem? = items[key]

    /** Só memória; putAll também grava em disco. */
    @Synchronized
    fun put(key: String, item: TmdbShelfItem) {
        items[key] = item
        // The stamp is memory-only, so a later restore keeps this tile unless the disk copy has a
        // strictly newer time.
        itemsAt[key] = now()
    }

    @Synchronized
    fun putAll(context: Context, values: Map<String, TmdbShelfItem>) {
        // An empty map writes nothing, not even to memory.
        if (values.isEmpty()) return
        val at = now()
        values.forEach { (key, item) ->
            items[key] = item
            itemsAt[key] = at
        }
        try {
            val p = prefs(context)
            // Unreadable stored JSON falls back to an empty object, so that content is lost.
            // Otherwise the new tiles merge into the sections already stored.
            val stored = runCatching { JSONObject(p.getString(KEY_ITEMS, "{}") ?: "{}") }.getOrDefault(JSONObject())
            val storedAt = runCatching { JSONObject(p.getString(KEY_SAVED_AT, "{}") ?: "{}") }.getOrDefault(JSONObject())
            values.forEach { (key, item) ->
                stored.put(key, toJson(item))
                storedAt.put(key, at)
            }
            // Both strings go in one edit. apply() commits them asynchronously.
            p.edit().putString(KEY_ITEMS, stored.toString()).putString(KEY_SAVED_AT, storedAt.toString()).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Traz o disco para a memória. Sem includeFullSnapshot só entram seções dentro do prazo; com
     * ele entram todas (vencidas também), para a tela ter o que mostrar enquanto atualiza.
     */
    @Synchronized
    fun restoreToMemory(context: Context, includeFullSnapshot: Boolean = false) {
        try {
            val p = prefs(context)
            // A parse failure here ends the whole restore in the catch, but tiles loaded before
            // the failure stay.
            val stored = JSONObject(p.getString(KEY_ITEMS, "{}") ?: "{}")
            val storedAt = JSONObject(p.getString(KEY_SAVED_AT, "{}") ?: "{}")
            val keys = stored.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // A missing save time reads as 0, so that tile is loaded only with
                // includeFullSnapshot.
                val at = storedAt.optLong(key, 0L)
                if (!includeFullSnapshot && !isFresh(at)) continue
                // Um item mais novo já na memória não é trocado pelo do disco.
                if ((itemsAt[key] ?: 0L) >= at && items.containsKey(key)) continue
                // Entries that are not objects or that have a blank title are skipped.
                val item = fromJson(stored.optJSONObject(key)) ?: continue
                items[key] = item
                itemsAt[key] = at
            }
        } catch (_: Exception) {
        }
    }

    /**
     * True if any single tile is fresh.
     */
    @Synchronized
    fun hasFreshData(): Boolean = items.keys.any { isFresh(itemsAt[it]) }

    /** Há pelo menos um tile com imagem para desenhar já, mesmo vencido. */
    @Synchronized
    fun hasInstantVisualSnapshot(): Boolean =
        items.values.any { it.title.isNotBlank() && (it.posterUrl.isNotBlank() || it.backdropUrl.isNotBlank()) }

    /**
     * Returns a copy, so callers cannot change the cache through it.
     */
    @Synchronized
    fun getAll(allowStale: Boolean = false): Map<String, TmdbShelfItem> =
        LinkedHashMap(items.filterKeys { allowStale || isFresh(itemsAt[it]) })

    /**
     * Not synchronized itself. pick takes the lock.
     */
    fun getFeatured(allowStale: Boolean = false): List<TmdbShelfItem> = pick(FEATURED_KEYS, allowStale)

    fun getRecommended(allowStale: Boolean = false): List<TmdbShelfItem> = pick(RECOMMENDED_KEYS, allowStale)

    @Synchronized
    private fun pick(keys: List<String>, allowStale: Boolean): List<TmdbShelfItem> =
        keys.mapNotNull { key -> items[key]?.takeIf { allowStale || isFresh(itemsAt[key]) } }

    @Synchronized
    fun clear(context: Context) {
        items.clear()
        itemsAt.clear()
        // Clears the whole preferences file, both JSON strings included.
        try { prefs(context).edit().clear().apply() } catch (_: Exception) {}
    }

    /**
     * Field names must match the ones fromJson reads.
     */
    private fun toJson(item: TmdbShelfItem): JSONObject = JSONObject()
        .put("title", item.title)
        .put("subtitle", item.subtitle)
        .put("poster", item.posterUrl)
        .put("backdrop", item.backdropUrl)
        .put("overview", item.overview)
        .put("media_type", item.mediaType)
        .put("target_section", item.targetSection)
        .put("tmdb_id", item.tmdbId)
        .put("year", item.year)
        .put("vote", item.voteAverage.toDouble())

    private fun fromJson(obj: JSONObject?): TmdbShelfItem? {
        if (obj == null) return null
        val title = obj.optString("title").trim()
        if (title.isBlank()) return null
        return TmdbShelfItem(
            title = title,
            subtitle = obj.optString("subtitle"),
            posterUrl = obj.optString("poster"),
            backdropUrl = obj.optString("backdrop"),
            overview = obj.optString("overview"),
            mediaType = obj.optString("media_type", "movie"),
            targetSection = obj.optString("target_section", "movies"),
            tmdbId = obj.optInt("tmdb_id", 0),
            year = obj.optString("year"),
            voteAverage = obj.optDouble("vote", 0.0).toFloat()
        )
    }
}
