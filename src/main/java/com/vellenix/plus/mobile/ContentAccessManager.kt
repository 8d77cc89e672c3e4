/*
 * Fetches per-device content access rules from a server, keeps them in memory and in shared
 * preferences, and uses them to gate tabs and to filter movie, series and live lists. Every public
 * check calls rules(), which runs ensureLoaded. That method first restores the last saved JSON
 * response, then posts the device MAC and form factor on a background thread if the saved fetch is
 * older than a minute and no request is running. The parsed response replaces the cache. Until a
 * response with status "ok" has been parsed, Rules.loaded stays false and every check allows
 * everything.
 */
package com.vellenix.plus.mobile

import android.content.Context
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object ContentAccessManager {

    /**
     * Defaults allow everything; loaded is true only for rules built from an "ok" response. Every
     * set holds strings already normalized by norm, so lookups must normalize their keys too.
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

    private const val PREFS = "content_access_rules"
    private const val KEY_JSON = "json"
    /**
     * Holds the wall-clock time in ms of the last successful fetch; zero forces the next
     * ensureLoaded to fetch.
     */
    private const val KEY_FETCH = "fetch_at"
    private const val TTL_MS = 60_000L

    /**
     * Written on the io thread and read on caller threads, hence volatile.
     */
    @Volatile
    private var cached: Rules? = null

    /**
     * Set by invalidateCache and consumed by the next ensureLoaded, which also resets the stored
     * fetch time.
     */
    @Volatile
    private var _pendingInvalidate: Boolean = false

    /**
     * Set before a request is queued and cleared in its finally block, so repeated checks while a
     * fetch is in flight return early.
     */
    @Volatile
    private var loading: Boolean = false

    /**
     * Short timeouts with no retry; a failed fetch simply leaves the previous rules in place until
     * a later call tries again.
     */
    private val http = AppHttp.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * A single thread runs fetches one after another.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    fun warm(context: Context) = ensureLoaded(context)

    /**
     * Clearing cached alone would not refetch, because the stored fetch time is still fresh; the
     * flag makes ensureLoaded zero that time as well.
     */
    fun invalidateCache() { cached = null; _pendingInvalidate = true }

    fun ensureLoaded(context: Context) {
        if (_pendingInvalidate) {
            _pendingInvalidate = false
            cached = null
            context.applicationContext.mobileSharedPreferences(PREFS, 0)
                .edit().putLong(KEY_FETCH, 0L).apply()
        }

        val appCtx = context.applicationContext
        val prefs = appCtx.mobileSharedPreferences(PREFS, 0)
        val raw = prefs.getString(KEY_JSON, "").orEmpty()

        // Rebuilds memory rules from the saved response after an invalidation or a process start,
        // so checks have rules before any network reply.
        if ((cached == null || cached?.loaded != true) && raw.isNotBlank()) {
            cached = parse(raw)
        }

        if (loading) return
        // With a fetch 30,000 ms ago, age is under TTL_MS and loaded rules return here; with the
        // stored time at 0, age is the whole epoch time and a fetch follows.
        val age = System.currentTimeMillis() - prefs.getLong(KEY_FETCH, 0L)
        if (cached?.loaded == true && age < TTL_MS) return

        // Without a MAC no request is made, and checks keep using whatever cached holds.
        val mac = try { DeviceIdentity.normalizedMac(appCtx) } catch (_: Exception) { "" }
        if (mac.isBlank()) return

        loading = true
        io.execute {
            try {
                val formBody = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DeviceFormFactor.type(context))
                    .build()
                val req = Request.Builder()
                    .url(BaseUrl.Api.ACCESS_RULES)
                    .post(formBody)
                    .header("Cache-Control", "no-cache")
                    .build()
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // Only a successful, non-blank body replaces the saved JSON and fetch time. A
                    // body whose status is not "ok" is still saved but parses to unloaded rules,
                    // so the TTL check does not stop the next call from fetching again.
                    if (resp.isSuccessful && body.isNotBlank()) {
                        val parsed = parse(body)
                        prefs.edit()
                            .putString(KEY_JSON, body)
                            .putLong(KEY_FETCH, System.currentTimeMillis())
                            .apply()
                        cached = parsed
                        persistLegacyPrefs(appCtx, parsed)
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Runs after failures too, so an exception never leaves later calls skipping the
                // fetch.
                loading = false
            }
        }
    }

    /**
     * Blocked only when rules are loaded and say so; unloaded rules never block.
     */
    fun isMobileBlocked(context: Context): Boolean {
        val r = rules(context)
        return r.loaded && !r.allowMobile
    }

    fun isMoviesTabAllowed(context: Context): Boolean {
        val r = rules(context)
        // Movies need the mobile, tab and all-movies flags together; series below follow the same
        // pattern.
        return !r.loaded || (r.allowMobile && r.allowTabMovies && r.allowAllMovies)
    }

    fun isSeriesTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowMobile && r.allowTabSeries && r.allowAllSeries)
    }

    fun isLiveTabAllowed(context: Context): Boolean {
        val r = rules(context)
        // Live has no tab flag of its own, only the mobile and all-live flags.
        return !r.loaded || (r.allowMobile && r.allowAllLive)
    }

    fun isKidsTabAllowed(context: Context): Boolean {
        val r = rules(context)
        // Kids, anime, novelas and sports depend only on the mobile flag and their tab flag.
        return !r.loaded || (r.allowMobile && r.allowTabKids)
    }

    fun isAnimeTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowMobile && r.allowTabAnime)
    }

    fun isNovelasTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowMobile && r.allowTabNovelas)
    }

    fun isSportsTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowMobile && r.allowTabSports)
    }

    /**
     * Unloaded rules return the given list unchanged; any switched-off section flag empties it;
     * otherwise each item is checked on its own.
     */
    fun filterMovies(context: Context, list: List<MovieItem>): List<MovieItem> {
        val r = rules(context)
        if (!r.loaded) return list
        if (!r.allowMobile || !r.allowAllMovies || !r.allowTabMovies) return emptyList()
        return list.filter { isMovieAllowed(r, it) }
    }

    fun filterSeries(context: Context, list: List<SeriesItem>): List<SeriesItem> {
        val r = rules(context)
        if (!r.loaded) return list
        if (!r.allowMobile || !r.allowAllSeries || !r.allowTabSeries) return emptyList()
        return list.filter { isSeriesAllowed(r, it) }
    }

    fun filterLive(context: Context, list: List<LiveItem>): List<LiveItem> {
        val r = rules(context)
        if (!r.loaded) return list
        if (!r.allowMobile || !r.allowAllLive) return emptyList()
        return list.filter { isLiveAllowed(r, it) }
    }

    fun isMovieCategoryAllowed(context: Context, category: String): Boolean {
        val r = rules(context)
        if (!r.loaded) return true
        if (!r.allowMobile || !r.allowAllMovies || !r.allowTabMovies) return false
        // The category is normalized first, so " Action " matches a blocked "action".
        return norm(category) !in r.blockedMovieCategories
    }

    fun isSeriesCategoryAllowed(context: Context, category: String): Boolean {
        val r = rules(context)
        if (!r.loaded) return true
        if (!r.allowMobile || !r.allowAllSeries || !r.allowTabSeries) return false
        return norm(category) !in r.blockedSeriesCategories
    }

    fun isLiveCategoryAllowed(context: Context, category: String): Boolean {
        val r = rules(context)
        if (!r.loaded) return true
        if (!r.allowMobile || !r.allowAllLive) return false
        return norm(category) !in r.blockedLiveCategories
    }

    /**
     * An item is hidden if its category is blocked or if its URL-derived id, its name or its whole
     * URL appears in blockedMovieIds.
     */
    private fun isMovieAllowed(r: Rules, item: MovieItem): Boolean {
        if (norm(item.category) in r.blockedMovieCategories) return false
        val id = extractMovieId(item)
        if (id.isNotBlank() && id in r.blockedMovieIds) return false
        if (norm(item.nome) in r.blockedMovieIds || norm(item.url) in r.blockedMovieIds) return false
        return true
    }

    private fun extractMovieId(item: MovieItem): String {
        val url = item.url.trim()
        if (url.isBlank()) return ""
        val last = url.substringBefore('?').substringAfterLast('/').substringBefore('.')
        return norm(last)
    }

    private fun isSeriesAllowed(r: Rules, item: SeriesItem): Boolean {
        if (norm(item.category) in r.blockedSeriesCategories) return false
        // A series with a blank id is kept unless its category is blocked.
        return item.seriesId.isBlank() || norm(item.seriesId) !in r.blockedSeriesIds
    }

    private fun isLiveAllowed(r: Rules, item: LiveItem): Boolean {
        if (norm(item.categoria) in r.blockedLiveCategories) return false
        val id = extractLiveId(item)
        if (id.isNotBlank() && id in r.blockedLiveIds) return false
        if (norm(item.nome) in r.blockedLiveIds || norm(item.url) in r.blockedLiveIds) return false
        return true
    }

    /**
     * Same URL-to-id rule as extractMovieId, applied to live items.
     */
    private fun extractLiveId(item: LiveItem): String {
        val url = item.url.trim()
        if (url.isBlank()) return ""
        val last = url.substringBefore('?').substringAfterLast('/').substringBefore('.')
        return norm(last)
    }

    /**
     * Every check triggers ensureLoaded; with nothing cached, the all-allow default Rules() is
     * returned.
     */
    private fun rules(context: Context): Rules {
        ensureLoaded(context.applicationContext)
        return cached ?: Rules()
    }

    private fun parse(raw: String): Rules {
        return try {
            val o = JSONObject(raw)
            // A status other than "ok" yields unloaded rules, as does malformed JSON through the
            // catch below.
            if (!o.optString("status").equals("ok", ignoreCase = true)) return Rules()
            val allMovies = o.optBoolean("allow_all_movies", true)
            val allSeries = o.optBoolean("allow_all_series", true)
            val allLive = o.optBoolean("allow_all_live", true)
            // The movies and series tab flags default to their all-* flag when absent. Sports
            // reads "allow_tab_esportes" first, then "allow_tab_sports", then true.
            Rules(
                allowAllMovies = allMovies,
                allowAllSeries = allSeries,
                allowAllLive = allLive,
                allowTabMovies = o.optBoolean("allow_tab_movies", allMovies),
                allowTabSeries = o.optBoolean("allow_tab_series", allSeries),
                allowTabKids = o.optBoolean("allow_tab_kids", true),
                allowTabAnime = o.optBoolean("allow_tab_anime", true),
                allowTabNovelas = o.optBoolean("allow_tab_novelas", true),
                allowTabSports = o.optBoolean("allow_tab_esportes", o.optBoolean("allow_tab_sports", true)),
                allowTv = o.optBoolean("allow_tv", true),
                allowMobile = o.optBoolean("allow_mobile", true),
                blockedMovieIds = setOfStrings(o.optJSONArray("blocked_movie_ids")),
                blockedSeriesIds = setOfStrings(o.optJSONArray("blocked_series_ids")),
                blockedLiveIds = setOfStrings(o.optJSONArray("blocked_live_ids")),
                blockedMovieCategories = setOfStrings(o.optJSONArray("blocked_movie_categories")),
                blockedSeriesCategories = setOfStrings(o.optJSONArray("blocked_series_categories")),
                blockedLiveCategories = setOfStrings(o.optJSONArray("blocked_live_categories")),
                loaded = true
            )
        } catch (_: Exception) {
            Rules()
        }
    }

    /**
     * Entries are normalized and blanks dropped; the LinkedHashSet removes entries that become
     * equal after normalization.
     */
    private fun setOfStrings(arr: JSONArray?): Set<String> {
        if (arr == null) return emptySet()
        val out = LinkedHashSet<String>()
        for (i in 0 until arr.length()) {
            val v = norm(arr.optString(i, ""))
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    // Mirrors the rules into the older "iptv" preference keys.
    private fun persistLegacyPrefs(context: Context, rules: Rules) {
        // The derived allow_movies, allow_series and allow_live keys combine flags exactly as the
        // tab checks above do.
        context.mobileSharedPreferences("iptv", 0).edit()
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
            .putBoolean("allow_movies", rules.allowMobile && rules.allowAllMovies && rules.allowTabMovies)
            .putBoolean("allow_series", rules.allowMobile && rules.allowAllSeries && rules.allowTabSeries)
            .putBoolean("allow_live", rules.allowMobile && rules.allowAllLive)
            .apply()
    }

    /**
     * Null becomes empty; Locale.US keeps lowercasing independent of the device locale, such as
     * Turkish dotted and dotless i.
     */
    private fun norm(v: String?): String = (v ?: "").trim().lowercase(Locale.US)
}
