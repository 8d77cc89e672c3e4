/*
 * Stores one prepared "now playing" item per key, each holding an EPG entry and TMDB info, as a
 * single JSON string in SharedPreferences tagged with the current server and user. save builds a
 * JSON item and merges it into the stored root object, while read rebuilds a PreparedItem and
 * drops entries that are expired. saveTmdbHint reads first and then calls save. Every public
 * method is synchronized on the object, so the read-modify-write of the shared JSON string does
 * not interleave across threads.
 */
package com.vellenix.plus

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Locale

object Premium2NowReloadCache {
    private const val PREFS = "premium2_now_reload_cache"
    private const val KEY_DATA = "data"
    private const val KEY_SCOPE = "scope"
    /**
     * Three hours: 3 × 60 × 60 × 1000 = 10,800,000 ms; read discards older entries.
     */
    private const val MAX_AGE_MS = 3 * 60 * 60 * 1000L

    data class PreparedItem(
        val key: String,
        val baseProgram: String,
        val expectedSwapAtSec: Long,
        val epg: EpgManager.EpgEntry?,
        val tmdb: Premium2NowPrefetch.CachedTmdbInfo?,
        val tmdbDone: Boolean,
        val preparedAt: Long
    ) {
        /**
         * Needs a nonblank current program and a finished TMDB step; a null epg makes this false.
         */
        fun isComplete(): Boolean {
            return !epg?.currentProgram.isNullOrBlank() && tmdbDone
        }
    }

    @Synchronized
    fun save(
        context: Context,
        key: String,
        baseProgram: String,
        expectedSwapAtSec: Long,
        epg: EpgManager.EpgEntry?,
        tmdb: Premium2NowPrefetch.CachedTmdbInfo?,
        tmdbDone: Boolean
    ) {
        val appContext = context.applicationContext
        // Without complete saved credentials nothing is written.
        val scope = currentScope(appContext) ?: return
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val oldScope = prefs.getString(KEY_SCOPE, "").orEmpty()
        // If the stored scope differs (another login, or empty on first use), all earlier entries
        // are dropped instead of merged; unparseable stored JSON also falls back to an empty root.
        val root = if (oldScope == scope) {
            runCatching { JSONObject(prefs.getString(KEY_DATA, "{}").orEmpty()) }.getOrNull() ?: JSONObject()
        } else {
            JSONObject()
        }
        // prepared_at is always the time of this save and is what read checks for expiry.
        val now = System.currentTimeMillis()
        val item = JSONObject()
            .put("key", key)
            .put("base_program", baseProgram)
            .put("swap_at", expectedSwapAtSec)
            .put("prepared_at", now)
            .put("tmdb_done", tmdbDone)
            .put("has_epg", epg != null)

        if (epg != null) {
            item.put("current_program", epg.currentProgram.orEmpty())
                .put("next_program", epg.nextProgram.orEmpty())
                .put("current_start", epg.currentStart)
                .put("current_end", epg.currentEnd)
                .put("start_ts", epg.startTimestamp)
                .put("stop_ts", epg.stopTimestamp)
                .put("epg_fetched_at", epg.fetchedAt)
        }

        item.put("has_tmdb", tmdb != null)
        if (tmdb != null) {
            item.put("tmdb_program", tmdb.programTitle)
                .put("tmdb_title", tmdb.title)
                .put("tmdb_backdrop", tmdb.backdropUrl)
                .put("tmdb_year", tmdb.year)
                .put("tmdb_rating", tmdb.rating)
                .put("tmdb_media_type", tmdb.mediaType)
                .put("tmdb_overview", tmdb.overview)
        }

        // Saving the same key again replaces the earlier item.
        root.put(key, item)
        // Scope and data go in one edit so they stay consistent; apply commits asynchronously.
        prefs.edit()
            .putString(KEY_SCOPE, scope)
            .putString(KEY_DATA, root.toString())
            .apply()
    }

    @Synchronized
    fun read(context: Context, key: String): PreparedItem? {
        val appContext = context.applicationContext
        val scope = currentScope(appContext) ?: return null
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An entry from another login is ignored but left in place.
        if (prefs.getString(KEY_SCOPE, "").orEmpty() != scope) return null

        val root = runCatching { JSONObject(prefs.getString(KEY_DATA, "{}").orEmpty()) }.getOrNull() ?: return null
        val item = root.optJSONObject(key) ?: return null
        val preparedAt = item.optLong("prepared_at", 0L)
        // Example: saved at 1,000,000 and read at 11,900,000 gives 10,900,000 > 10,800,000, so the
        // entry is removed and null returned; a missing prepared_at reads as 0 and is removed too.
        if (preparedAt <= 0L || System.currentTimeMillis() - preparedAt > MAX_AGE_MS) {
            clear(context, key)
            return null
        }

        // Blank program names come back as null so isComplete treats them as absent; fetchedAt
        // falls back to preparedAt.
        val epg = if (item.optBoolean("has_epg", false)) {
            EpgManager.EpgEntry(
                currentProgram = item.optString("current_program").takeIf { it.isNotBlank() },
                nextProgram = item.optString("next_program").takeIf { it.isNotBlank() },
                currentStart = item.optString("current_start"),
                currentEnd = item.optString("current_end"),
                startTimestamp = item.optLong("start_ts", 0L),
                stopTimestamp = item.optLong("stop_ts", 0L),
                fetchedAt = item.optLong("epg_fetched_at", preparedAt)
            )
        } else null

        val tmdb = if (item.optBoolean("has_tmdb", false)) {
            Premium2NowPrefetch.CachedTmdbInfo(
                title = item.optString("tmdb_title"),
                backdropUrl = item.optString("tmdb_backdrop"),
                year = item.optString("tmdb_year"),
                rating = item.optDouble("tmdb_rating", 0.0),
                mediaType = item.optString("tmdb_media_type"),
                overview = item.optString("tmdb_overview"),
                programTitle = item.optString("tmdb_program")
            )
        } else null

        return PreparedItem(
            key = key,
            baseProgram = item.optString("base_program"),
            expectedSwapAtSec = item.optLong("swap_at", 0L),
            epg = epg,
            tmdb = tmdb,
            tmdbDone = item.optBoolean("tmdb_done", false),
            preparedAt = preparedAt
        )
    }

    @Synchronized
    fun saveTmdbHint(
        context: Context,
        key: String,
        baseProgram: String,
        expectedSwapAtSec: Long,
        nextProgram: String,
        tmdb: Premium2NowPrefetch.CachedTmdbInfo?
    ) {
        // Null when the entry is absent, expired or from another scope, which leaves epg null.
        val previous = read(context, key)
        // Keep the cached EPG only if it already describes the upcoming program
        val epg = previous?.epg?.takeIf {
            // Example: "  The   News " and "the news" both normalize to "the news" and count as a
            // match.
            normalize(it.currentProgram.orEmpty()) == normalize(nextProgram)
        }
        // tmdbDone is passed as true even when tmdb is null, so the lookup counts as finished.
        save(context, key, baseProgram, expectedSwapAtSec, epg, tmdb, true)
    }

    @Synchronized
    fun clear(context: Context, key: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Removes the key without checking scope; if the stored JSON cannot be parsed, nothing is
        // changed.
        val root = runCatching { JSONObject(prefs.getString(KEY_DATA, "{}").orEmpty()) }.getOrNull() ?: return
        root.remove(key)
        prefs.edit().putString(KEY_DATA, root.toString()).apply()
    }

    @Synchronized
    fun clearAll(context: Context) {
        // This also removes the stored scope, so the next save starts from an empty root.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // Cache entries are tied to the logged-in server and user
    private fun currentScope(context: Context): String? {
        val credentials = runCatching { AuthSessionManager.getSavedCredentials(context) }.getOrNull()
            ?: return null
        if (!credentials.isComplete()) return null
        // The scope is the lowercased normalized base and the trimmed lowercased username joined
        // by "|".
        val base = XtreamEndpoint.normalizeBase(credentials.dns).lowercase(Locale.ROOT)
        val user = credentials.username.trim().lowercase(Locale.ROOT)
        return "$base|$user"
    }

    private fun normalize(value: String): String {
        // Runs of whitespace collapse to a single space after trimming and lowercasing.
        return value.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
    }
}
