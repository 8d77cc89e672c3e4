/*
 * Decides which catalog tabs, categories and items a TV device may show, using a JSON rule set
 * fetched per device from a remote endpoint and kept both in memory and in shared preferences.
 * Every public check goes through rules(), which calls ensureLoaded first. ensureLoaded restores
 * stored JSON into memory when needed, and posts a background fetch keyed by the device MAC when
 * the stored fetch time is at least a minute old or was reset by invalidateCache. Until a parse
 * yields loaded = true, checks allow everything and filters return their input unchanged. A
 * successful fetch is also mirrored into a second preferences file.
 */
package com.vellenix.plus

import android.content.Context
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object ContentAccessManager {
    private const val PREFS = "content_access_rules"
    private const val KEY_JSON = "json"
    private const val KEY_FETCH = "fetch_at"
    private const val DEVICE_TYPE = "tv"
    /**
     * Age limit for stored rules: a fetch 59 999 ms old is reused, while one 60 000 ms or older
     * triggers a new request.
     */
    private const val TTL_MS = 60_000L

    /**
     * Every flag defaults to true and every set to empty, so Rules() allows everything; loaded
     * becomes true only when parse accepts a status "ok" payload, and all checks treat loaded =
     * false as no restriction.
     */
    data class Rules(
        val allowAllMovies: Boolean = true,
        val allowAllSeries: Boolean = true,
        val allowAllLive: Boolean = true,
        val allowTabMovies: Boolean = true,
        val allowTabSeries: Boolean = true,
        val allowTabKids: Boolean = true,
        val allowTabAnime: Boolean = true,
        val allowTabNovelas: Boolean = true,
        val allowTabSports: Boolean = true,
        val allowTv: Boolean = true,
        val allowMobile: Boolean = true,
        val blockedMovieIds: Set<String> = emptySet(),
        val blockedSeriesIds: Set<String> = emptySet(),
        val blockedLiveIds: Set<String> = emptySet(),
        val blockedMovieCategories: Set<String> = emptySet(),
        val blockedSeriesCategories: Set<String> = emptySet(),
        val blockedLiveCategories: Set<String> = emptySet(),
        val loaded: Boolean = false
    )

    /**
     * Each phase times out after 6 seconds and failed connections are not retried; any failure
     * leaves the previous cached rules in effect.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * One worker thread, so fetches run one at a time in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Read by every check; written on the caller thread when stored JSON is re-parsed and on the
     * io thread after a fetch.
     */
    @Volatile
    private var cached: Rules? = null

    @Volatile
    private var loading = false

    /**
     * Set by invalidateCache and consumed by the next ensureLoaded, which has the Context needed
     * to reset the stored fetch time.
     */
    @Volatile
    private var _pendingInvalidate = false

    /**
     * Starts a load ahead of the first check; it returns before any fetch completes.
     */
    fun warm(context: Context) {
        ensureLoaded(context)
    }

    /**
     * Only clears memory here; the stored JSON is re-parsed and a refetch forced on the next
     * ensureLoaded call.
     */
    fun invalidateCache() {
        cached = null
        _pendingInvalidate = true
    }

    /**
     * Never waits on the network: the caller pays at most a preferences read and a parse. The
     * request is skipped while one is in flight, while loaded rules are under TTL_MS old, or when
     * no MAC is available.
     */
    fun ensureLoaded(context: Context) {
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply a pending invalidation: drop the cache and force a refetch
        if (_pendingInvalidate) {
            _pendingInvalidate = false
            cached = null
            // A zero timestamp makes age equal the current epoch time, far above TTL_MS, so the
            // freshness check below cannot skip the fetch.
            prefs.edit().putLong(KEY_FETCH, 0L).apply()
        }
        val raw = prefs.getString(KEY_JSON, "").orEmpty()
        // Re-parse only when memory holds no loaded rules; if the stored text's status is not
        // "ok", parse returns unloaded defaults and this repeats on the next call.
        if ((cached?.loaded != true) && raw.isNotBlank()) {
            cached = parse(raw)
        }
        if (loading) return
        // With no stored timestamp the default 0 gives an age equal to the current time, so the
        // first call always fetches.
        val age = System.currentTimeMillis() - prefs.getLong(KEY_FETCH, 0L)
        if (cached?.loaded == true && age < TTL_MS) return

        // A failing identity lookup counts as a missing MAC, which skips the fetch and keeps the
        // current rules.
        val mac = try {
            DeviceIdentity.normalizedMac(ctx)
        } catch (_: Exception) {
            ""
        }
        if (mac.isBlank()) return

        // Set before submitting so callers reaching the check above return early; the finally
        // block clears it on every outcome.
        loading = true
        io.execute {
            try {
                val body = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DEVICE_TYPE)
                    .build()
                val req = Request.Builder()
                    .url(VxEndpointRuntime.Api.ACCESS_RULES)
                    .post(body)
                    .header("Cache-Control", "no-cache")
                    .build()
                // A non-success status or empty body returns without touching prefs, cached or the
                // fetch time, so the next call tries again.
                http.newCall(req).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful || text.isBlank()) return@use
                    val parsed = parse(text)
                    // Text and time are stored even when parse returned unloaded defaults; because
                    // cached.loaded is then false, the next call fetches again regardless of age.
                    prefs.edit()
                        .putString(KEY_JSON, text)
                        .putLong(KEY_FETCH, System.currentTimeMillis())
                        .apply()
                    cached = parsed
                    persistLegacyPrefs(ctx, parsed)
                }
            } catch (_: Exception) {
            } finally {
                loading = false
            }
        }
    }

    /**
     * Only loaded rules with allow_tv false block; unloaded rules never do.
     */
    fun isTvBlocked(context: Context): Boolean {
        val r = rules(context)
        return r.loaded && !r.allowTv
    }

    /**
     * Needs TV access, the tab flag and the global movies flag; kids, anime, novelas and sports
     * below depend only on allowTv and their own tab flag.
     */
    fun isMoviesTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabMovies && r.allowAllMovies)
    }

    fun isSeriesTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabSeries && r.allowAllSeries)
    }

    fun isKidsTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabKids)
    }

    fun isAnimeTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabAnime)
    }

    fun isNovelasTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabNovelas)
    }

    fun isSportsTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabSports)
    }

    /**
     * Unloaded rules return the same list instance; a false TV, global or tab flag empties it;
     * otherwise each item goes through isMovieAllowed.
     */
    fun filterMovies(context: Context, list: List<MovieItem>): List<MovieItem> {
        val r = rules(context)
        if (!r.loaded) return list
        if (!r.allowTv || !r.allowAllMovies || !r.allowTabMovies) return emptyList()
        return list.filter { isMovieAllowed(r, it) }
    }

    fun filterSeries(context: Context, list: List<SeriesItem>): List<SeriesItem> {
        val r = rules(context)
        if (!r.loaded) return list
        if (!r.allowTv || !r.allowAllSeries || !r.allowTabSeries) return emptyList()
        return list.filter { isSeriesAllowed(r, it) }
    }

    /**
     * Live has no tab flag, so only allowTv and allowAllLive gate the whole list.
     */
    fun filterLive(context: Context, list: List<LiveItem>): List<LiveItem> {
        val r = rules(context)
        if (!r.loaded) return list
        if (!r.allowTv || !r.allowAllLive) return emptyList()
        return list.filter { isLiveAllowed(r, it) }
    }

    fun isMovieCategoryAllowed(context: Context, category: String): Boolean {
        val r = rules(context)
        if (!r.loaded) return true
        if (!r.allowTv || !r.allowAllMovies || !r.allowTabMovies) return false
        // Both sides are normalized, so " Drama " matches a stored "drama".
        return norm(category) !in r.blockedMovieCategories
    }

    fun isSeriesCategoryAllowed(context: Context, category: String): Boolean {
        val r = rules(context)
        if (!r.loaded) return true
        if (!r.allowTv || !r.allowAllSeries || !r.allowTabSeries) return false
        return norm(category) !in r.blockedSeriesCategories
    }

    fun isLiveCategoryAllowed(context: Context, category: String): Boolean {
        val r = rules(context)
        if (!r.loaded) return true
        if (!r.allowTv || !r.allowAllLive) return false
        return norm(category) !in r.blockedLiveCategories
    }

    /**
     * Returns what is cached now; a fetch started by this call does not affect this result, and
     * with nothing cached the permissive default is returned.
     */
    private fun rules(context: Context): Rules {
        ensureLoaded(context.applicationContext)
        return cached ?: Rules()
    }

    private fun parse(raw: String): Rules {
        return try {
            val json = JSONObject(raw)
            // Invalid JSON, a missing status or any status other than "ok" (case-insensitive)
            // gives unloaded defaults; absent keys take the given defaults.
            if (!json.optString("status").equals("ok", true)) return Rules()
            val allowAllMovies = json.optBoolean("allow_all_movies", true)
            val allowAllSeries = json.optBoolean("allow_all_series", true)
            val allowAllLive = json.optBoolean("allow_all_live", true)
            Rules(
                allowAllMovies = allowAllMovies,
                allowAllSeries = allowAllSeries,
                allowAllLive = allowAllLive,
                allowTabMovies = json.optBoolean("allow_tab_movies", allowAllMovies),
                allowTabSeries = json.optBoolean("allow_tab_series", allowAllSeries),
                allowTabKids = json.optBoolean("allow_tab_kids", true),
                allowTabAnime = json.optBoolean("allow_tab_anime", true),
                allowTabNovelas = json.optBoolean("allow_tab_novelas", true),
                allowTabSports = json.optBoolean("allow_tab_esportes", json.optBoolean("allow_tab_sports", true)),
                allowTv = json.optBoolean("allow_tv", true),
                allowMobile = json.optBoolean("allow_mobile", true),
                blockedMovieIds = json.optJSONArray("blocked_movie_ids").asSetOfStrings(),
                blockedSeriesIds = json.optJSONArray("blocked_series_ids").asSetOfStrings(),
                blockedLiveIds = json.optJSONArray("blocked_live_ids").asSetOfStrings(),
                blockedMovieCategories = json.optJSONArray("blocked_movie_categories").asSetOfStrings(),
                blockedSeriesCategories = json.optJSONArray("blocked_series_categories").asSetOfStrings(),
                blockedLiveCategories = json.optJSONArray("blocked_live_categories").asSetOfStrings(),
                loaded = true
            )
        } catch (_: Exception) {
            Rules()
        }
    }

    /**
     * A null array gives an empty set; entries are normalized, blanks dropped and order kept, so
     * ["Action", " action ", ""] becomes {"action"}.
     */
    private fun JSONArray?.asSetOfStrings(): Set<String> {
        if (this == null) return emptySet()
        val out = LinkedHashSet<String>()
        for (i in 0 until length()) {
            val value = norm(optString(i, ""))
            if (value.isNotBlank()) out.add(value)
        }
        return out
    }

    /**
     * A blocked category wins over the ID; a blank ID never matches, so such items are filtered by
     * category only.
     */
    private fun isMovieAllowed(r: Rules, item: MovieItem): Boolean {
        if (norm(item.category) in r.blockedMovieCategories) return false
        val id = norm(item.movieId)
        return id.isBlank() || id !in r.blockedMovieIds
    }

    private fun isSeriesAllowed(r: Rules, item: SeriesItem): Boolean {
        if (norm(item.category) in r.blockedSeriesCategories) return false
        val id = norm(item.seriesId)
        return id.isBlank() || id !in r.blockedSeriesIds
    }

    /**
     * The live ID set is matched three ways, against the URL-derived ID, the normalized name and
     * the whole normalized URL; any match removes the item.
     */
    private fun isLiveAllowed(r: Rules, item: LiveItem): Boolean {
        if (norm(item.categoria) in r.blockedLiveCategories) return false
        val liveId = extractLiveId(item)
        if (liveId.isNotBlank() && liveId in r.blockedLiveIds) return false
        if (norm(item.nome) in r.blockedLiveIds) return false
        if (norm(item.url) in r.blockedLiveIds) return false
        return true
    }

    // last path segment of the stream URL, without query and extension
    private fun extractLiveId(item: LiveItem): String {
        val url = item.url.trim()
        if (url.isBlank()) return ""
        val base = url.substringBefore('?')
        val tail = base.substringAfterLast('/').substringBefore('.')
        return norm(tail)
    }

    /**
     * The combined allow_movies, allow_series and allow_live values equal the whole-list
     * conditions used by filterMovies, filterSeries and filterLive.
     */
    private fun persistLegacyPrefs(context: Context, rules: Rules) {
        context.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
            .putStringSet("blocked_movie_cats", rules.blockedMovieCategories)
            .putStringSet("blocked_series_cats", rules.blockedSeriesCategories)
            .putStringSet("blocked_live_cats", rules.blockedLiveCategories)
            .putBoolean("allow_tv", rules.allowTv)
            .putBoolean("allow_mobile", rules.allowMobile)
            .putBoolean("allow_tab_movies", rules.allowTabMovies)
            .putBoolean("allow_tab_series", rules.allowTabSeries)
            .putBoolean("allow_tab_kids", rules.allowTabKids)
            .putBoolean("allow_tab_anime", rules.allowTabAnime)
            .putBoolean("allow_tab_novelas", rules.allowTabNovelas)
            .putBoolean("allow_tab_esportes", rules.allowTabSports)
            .putBoolean("allow_movies", rules.allowTv && rules.allowAllMovies && rules.allowTabMovies)
            .putBoolean("allow_series", rules.allowTv && rules.allowAllSeries && rules.allowTabSeries)
            .putBoolean("allow_live", rules.allowTv && rules.allowAllLive)
            .apply()
    }

    /**
     * Null becomes empty; Locale.US keeps lowercasing independent of the device locale, so "TITLE"
     * always becomes "title".
     */
    private fun norm(v: String?): String = v?.trim().orEmpty().lowercase(Locale.US)
}
