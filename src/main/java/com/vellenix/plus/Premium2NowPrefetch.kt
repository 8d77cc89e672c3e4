/*
 * Finds a fixed set of live channels in the user's IPTV catalog, stores each one in
 * SharedPreferences with its current EPG entry and a TMDB match, and preloads their images through
 * Glide. start scans on one background thread and saves each channel as soon as it resolves.
 * warmTarget then fetches EPG and, when no cached TMDB match exists, queries TMDB on a separate
 * pool and saves again. Every write goes through saveSnapshotItem, which merges into a single JSON
 * array keyed by provider and user scope under a lock. A generation counter makes older scans and
 * callbacks drop their results once a newer start call begins.
 */
package com.vellenix.plus

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

object Premium2NowPrefetch {
    /**
     * TMDB details for the program airing on a channel; programTitle keeps the EPG title the
     * lookup was made for, so a cached match can be rejected once the program changes.
     */
    data class CachedTmdbInfo(
        val title: String,
        val backdropUrl: String,
        val year: String,
        val rating: Double,
        val mediaType: String,
        val overview: String,
        val programTitle: String
    )

    /**
     * Snapshot entry as read back by readCached. savedAt is the time of the last write for this
     * key and drives the 12-hour expiry.
     */
    data class CachedItem(
        val key: String,
        val displayName: String,
        val channel: LiveItem,
        val epg: EpgManager.EpgEntry?,
        val tmdb: CachedTmdbInfo?,
        val savedAt: Long
    )

    /**
     * A channel to look for. Candidates are searched by each alias. Any normalized channel name
     * containing a normalized excluded term is skipped.
     */
    internal data class Target(
        val key: String,
        val displayName: String,
        val aliases: List<String>,
        val excludedTerms: List<String> = emptyList()
    )

    /**
     * SharedPreferences file holding one scope string, the JSON array of items and the time of the
     * last write.
     */
    private const val PREFS = "premium2_now_prefetch"
    private const val KEY_SCOPE = "scope"
    private const val KEY_ITEMS = "items"
    private const val KEY_UPDATED_AT = "updated_at"

    /**
     * Delay between scan passes while not every target is resolved.
     */
    private const val POLL_INTERVAL_MS = 650L

    /**
     * Hard limit for one scan started by start; the loop exits after this even if nothing
     * resolved.
     */
    private const val POLL_TIMEOUT_MS = 35_000L

    /**
     * Stored items older than 12 hours are ignored on read.
     */
    private const val CHANNEL_SNAPSHOT_TTL_MS = 12L * 60L * 60L * 1000L

    /**
     * An EPG entry without a stop time is trusted for only 10 minutes after it was fetched.
     */
    private const val EPG_NO_TIMESTAMP_TTL_MS = 10L * 60L * 1000L

    /**
     * In seconds: a program that ended up to 30 minutes ago is still shown rather than dropped.
     */
    private const val EXPIRED_EPG_DISPLAY_GRACE_SEC = 30L * 60L

    /**
     * Bumped by every start call; scans and async callbacks compare their captured token with it
     * and stop when it moved on.
     */
    private val generation = AtomicInteger(0)

    /**
     * One daemon thread, so scans from successive start calls run one after another and never
     * overlap.
     */
    private val scannerExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "premium2-now-scan").apply { isDaemon = true }
    }

    /**
     * Up to three TMDB lookups run at once; daemon threads do not keep the process alive.
     */
    private val tmdbExecutor = Executors.newFixedThreadPool(3) { runnable ->
        Thread(runnable, "premium2-now-tmdb").apply { isDaemon = true }
    }

    /**
     * Lazily built HTTP client shared by all TMDB lookups; see tmdbClient.
     */
    private val tmdbClientRef = AtomicReference<OkHttpClient?>(null)

    /**
     * Order here fixes the order items are written to the JSON array. resolveChannel scores
     * aliases per target, and aliasPriorityBonus ranks the sony_channel aliases.
     */
    private val targets = listOf(
        Target(key = "megapix", displayName = "Megapix", aliases = listOf("megapix")),
        Target(key = "space", displayName = "Space", aliases = listOf("space")),
        Target(
            key = "",
            displayName = "",
            aliases = listOf(""),
            excludedTerms = listOf("sports", "sport")
        ),
        Target(
            key = "sony_channel",
            displayName = "Sony Channel",
            aliases = listOf("sony channel", "sony ch", "warner channel", "warner ch", "telecine premium", "tc premium")

            // No aliases bare "sony".

        ),
        Target(
            key = "telecine_premium",
            displayName = "Telecine Premium",
            aliases = listOf("telecine premium", "tc premium")
        ),
        Target(
            key = "",
            displayName = "",
            aliases = listOf(""),
            excludedTerms = listOf("", "", "family", "mundi", "pop", "xtreme", "signature", "plus")
        )
    )

    /**
     * Returns at once when dns, user or pass is blank after trimming. Otherwise it invalidates
     * earlier scans and preloads images already cached for this scope on the caller's thread. It
     * then polls the catalog in the background until enough targets resolve or the timeout passes.
     */
    fun start(context: Context, dns: String, user: String, pass: String) {
        val appContext = context.applicationContext
        val normalizedDns = XtreamEndpoint.normalizeBase(dns)
        val normalizedUser = user.trim()
        val normalizedPass = pass.trim()
        if (normalizedDns.isBlank() || normalizedUser.isBlank() || normalizedPass.isBlank()) return

        // Taking a new token makes any scan or EPG/TMDB callback from a previous call exit at its
        // next generation check.
        val token = generation.incrementAndGet()
        val scope = scopeOf(normalizedDns, normalizedUser)
        // Reads the stored snapshot for this scope, so cached logos and backdrops start loading
        // before the scan finds anything.
        warmExistingImages(appContext, scope)

        scannerExecutor.execute {
            val startedAt = System.currentTimeMillis()
            // If the repository cannot be created, the scan ends without touching the stored
            // snapshot.
            val repo = runCatching { IPTVRepo(appContext) }.getOrNull() ?: return@execute
            val resolved = LinkedHashMap<Target, LiveItem>()
            val warmedEpgKeys = HashSet<String>()
            var firstResolvedAt = 0L
            val targetCount = targets.size

            // Ends when a newer start call takes over, or 35 s after this scan began.
            while (
                generation.get() == token &&
                System.currentTimeMillis() - startedAt < POLL_TIMEOUT_MS
            ) {
                for (target in targets) {
                    // Resolved targets are not searched again, so each pass only retries the ones
                    // still missing.
                    if (resolved.containsKey(target)) continue
                    val channel = resolveChannelFast(repo, target) ?: continue
                    resolved[target] = channel
                    if (firstResolvedAt == 0L) firstResolvedAt = System.currentTimeMillis()
                    // Saves the channel right away with no EPG or TMDB. saveSnapshotItem still
                    // keeps earlier EPG and TMDB data if the stream URL and program did not
                    // change.
                    saveSnapshotItem(
                        context = appContext,
                        scope = scope,
                        target = target,
                        channel = channel,
                        epg = null,
                        tmdb = null
                    )
                    preloadChannelLogo(appContext, channel.logo)
                    // The set guarantees warmTarget runs at most once per target key within this
                    // scan.
                    if (warmedEpgKeys.add(target.key)) {
                        warmTarget(
                            context = appContext,
                            scope = scope,
                            token = token,
                            target = target,
                            channel = channel,
                            dns = normalizedDns,
                            user = normalizedUser,
                            pass = normalizedPass
                        )
                    }
                }

                val now = System.currentTimeMillis()
                // Three ways out after a pass: every target found, at least four found and 2.5 s
                // since the first find, or any found and 5 s since the first find. For example,
                // with two targets found at t=1 s, passes continue until the check at or after t=6
                // s.
                val shouldStopAll = resolved.size >= targetCount
                val shouldStopPartial =
                    resolved.size >= 4 &&
                        firstResolvedAt > 0L &&
                        now - firstResolvedAt >= 2_500L
                val shouldStopFast =
                    resolved.isNotEmpty() &&
                        firstResolvedAt > 0L &&
                        now - firstResolvedAt >= 5_000L
                if (shouldStopAll || shouldStopPartial || shouldStopFast) break
                // An interrupt of the scanner thread ends the scan quietly instead of propagating.
                try {
                    Thread.sleep(POLL_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }

    /**
     * Stores a channel, EPG and optional TMDB result for the target with this key, under the scope
     * of the saved credentials. Unknown keys and missing or incomplete credentials make it a
     * no-op. It also preloads the logo and a backdrop.
     */
    fun updateRuntime(
        context: Context,
        key: String,
        channel: LiveItem,
        epg: EpgManager.EpgEntry?,
        tmdb: CachedTmdbInfo? = null
    ) {
        val appContext = context.applicationContext
        val credentials = runCatching { AuthSessionManager.getSavedCredentials(appContext) }.getOrNull() ?: return
        if (!credentials.isComplete()) return
        val target = targets.firstOrNull { it.key == key } ?: return
        saveSnapshotItem(
            context = appContext,
            scope = scopeOf(credentials.dns, credentials.username),
            target = target,
            channel = channel,
            epg = epg,
            tmdb = tmdb
        )
        // New EPG data starts the reload manager; a failure there is swallowed.
        if (epg != null) {
            runCatching { Premium2NowReloadManager.start(appContext) }
        }
        preloadChannelLogo(appContext, channel.logo)
        tmdb?.backdropUrl?.takeIf { it.isNotBlank() }?.let { preloadRemoteImage(appContext, it, 320, 180) }
    }

    /**
     * Returns an empty map when credentials are missing or incomplete, so items from another
     * account are never returned.
     */
    fun readCached(context: Context): Map<String, CachedItem> {
        val appContext = context.applicationContext
        val credentials = runCatching { AuthSessionManager.getSavedCredentials(appContext) }.getOrNull() ?: return emptyMap()
        if (!credentials.isComplete()) return emptyMap()
        return readCachedForScope(appContext, scopeOf(credentials.dns, credentials.username))
    }

    /**
     * Rebuilds CachedItem values from the stored JSON array, keyed by target key. A different
     * stored scope, an empty store, or JSON that fails to parse all give an empty map. Unparsable
     * rows are skipped one by one.
     */
    private fun readCachedForScope(context: Context, expectedScope: String): Map<String, CachedItem> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if ((prefs.getString(KEY_SCOPE, "") ?: "") != expectedScope) return emptyMap()
        val raw = prefs.getString(KEY_ITEMS, "").orEmpty()
        if (raw.isBlank()) return emptyMap()
        return runCatching {
            val array = JSONArray(raw)
            val out = LinkedHashMap<String, CachedItem>()
            val nowMs = System.currentTimeMillis()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val key = obj.optString("key").trim()
                if (key.isBlank()) continue
                // Rows without their own saved_at fall back to the time of the last whole-array
                // write.
                val fallbackSavedAt = prefs.getLong(KEY_UPDATED_AT, 0L)
                val savedAt = obj.optLong("saved_at", fallbackSavedAt)
                // Drops rows with no usable time or older than 12 hours. Example: saved 13 hours
                // ago gives 46_800_000 > 43_200_000 ms, so the row is skipped.
                if (savedAt <= 0L || nowMs - savedAt > CHANNEL_SNAPSHOT_TTL_MS) continue
                val channel = LiveItem(
                    nome = obj.optString("channel_name"),
                    logo = obj.optString("channel_logo"),
                    url = obj.optString("channel_url"),
                    epg = obj.optString("channel_epg"),
                    categoria = obj.optString("channel_category"),
                    streamId = obj.optInt("stream_id", 0),
                    epgChannelId = obj.optString("epg_channel_id"),
                    categoryId = obj.optString("category_id")
                )
                // A channel without name or URL cannot be played, so the row is skipped.
                if (channel.nome.isBlank() || channel.url.isBlank()) continue
                val epg = readValidEpg(obj, nowMs, savedAt)
                val tmdb = readTmdb(obj, epg)
                out[key] = CachedItem(key, obj.optString("display_name"), channel, epg, tmdb, savedAt)
            }
            out
        }.getOrDefault(emptyMap())
    }

    /**
     * Rebuilds a stored EPG entry only while it is still current enough to show, and returns null
     * otherwise.
     */
    private fun readValidEpg(obj: JSONObject, nowMs: Long, savedAt: Long): EpgManager.EpgEntry? {
        if (!obj.optBoolean("", false)) return null
        val start = obj.optLong("start_ts", 0L)
        val stop = obj.optLong("stop_ts", 0L)
        val fetchedAt = obj.optLong("epg_fetched_at", savedAt)
        val nowSec = nowMs / 1000L
        // Timestamps are in seconds. With now = 1_000_000, stop = 998_000 is before 998_200, the
        // grace limit, so the entry is dropped. start = 1_001_500 is after 1_001_200, the
        // 20-minute look-ahead, so that entry is dropped too.
        if (stop > 0L && stop < nowSec - EXPIRED_EPG_DISPLAY_GRACE_SEC) return null
        if (start > 0L && start > nowSec + 20L * 60L) return null
        // Without a stop time, an entry fetched 11 minutes ago exceeds the 10-minute limit and is
        // dropped.
        if (stop <= 0L && nowMs - fetchedAt > EPG_NO_TIMESTAMP_TTL_MS) return null
        return EpgManager.EpgEntry(
            currentProgram = obj.optString("current_program").takeIf { it.isNotBlank() },
            nextProgram = obj.optString("next_program").takeIf { it.isNotBlank() },
            currentStart = obj.optString("current_start"),
            currentEnd = obj.optString("current_end"),
            startTimestamp = start,
            stopTimestamp = stop,
            fetchedAt = fetchedAt
        )
    }

    /**
     * Returns the stored TMDB data only if it was looked up for the same program the EPG shows
     * now. Titles are compared after normalizeTitle, so accents and punctuation do not matter.
     */
    private fun readTmdb(obj: JSONObject, epg: EpgManager.EpgEntry?): CachedTmdbInfo? {
        if (!obj.optBoolean("", false)) return null
        val currentProgram = epg?.currentProgram?.trim().orEmpty()
        val sourceProgram = obj.optString("tmdb_program").trim()
        if (currentProgram.isBlank() || sourceProgram.isBlank()) return null
        if (!normalizeTitle(currentProgram).equals(normalizeTitle(sourceProgram), ignoreCase = true)) return null
        val backdropUrl = obj.optString("tmdb_backdrop").trim()
        val title = obj.optString("").trim()
        // A row with neither title nor image carries nothing to display.
        if (title.isBlank() && backdropUrl.isBlank()) return null
        return CachedTmdbInfo(
            title = title.ifBlank { currentProgram },
            backdropUrl = backdropUrl,
            year = obj.optString(""),
            rating = obj.optDouble("tmdb_rating", 0.0),
            mediaType = obj.optString("tmdb_media_type"),
            overview = obj.optString("tmdb_overview"),
            programTitle = sourceProgram
        )
    }

    /**
     * Fetches EPG for one resolved channel and saves it. When the current program has no stored
     * TMDB match, it queues a TMDB lookup and saves again with the result. Failures to start the
     * fetch are swallowed.
     */
    private fun warmTarget(
        context: Context,
        scope: String,
        token: Int,
        target: Target,
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String
    ) {
        runCatching {
            EpgManager.fetchEpgAsync(channel, dns, user, pass) { entry ->
                if (generation.get() != token) return@fetchEpgAsync
                saveSnapshotItem(context, scope, target, channel, entry, null)
                if (entry != null) runCatching { Premium2NowReloadManager.start(context) }
                val currentProgram = entry?.currentProgram?.trim().orEmpty()
                if (currentProgram.isBlank()) return@fetchEpgAsync
                // Reuses the stored match for the same program to avoid a network request; only
                // its backdrop is preloaded.
                val cachedTmdb = cachedTmdbForProgram(context, scope, target.key, currentProgram)
                if (cachedTmdb != null) {
                    cachedTmdb.backdropUrl.takeIf { it.isNotBlank() }?.let {
                        preloadRemoteImage(context, it, 320, 180)
                    }
                    return@fetchEpgAsync
                }
                tmdbExecutor.execute {
                    // The token is checked before and after the network call, since the lookup can
                    // outlast a newer start call.
                    if (generation.get() != token) return@execute
                    val fetched = fetchTmdbForProgram(context, currentProgram) ?: return@execute
                    if (generation.get() != token) return@execute
                    saveSnapshotItem(context, scope, target, channel, entry, fetched)
                    fetched.backdropUrl.takeIf { it.isNotBlank() }?.let {
                        preloadRemoteImage(context, it, 320, 180)
                    }
                }
            }
        }
    }

    /**
     * Looks only at the first stored row with this key and returns its TMDB data when its program
     * title matches after normalization. Otherwise, or on a scope mismatch or parse error, it
     * returns null.
     */
    internal fun cachedTmdbForProgram(
        context: Context,
        scope: String,
        key: String,
        program: String
    ): CachedTmdbInfo? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if ((prefs.getString(KEY_SCOPE, "") ?: "") != scope) return null
        val raw = prefs.getString(KEY_ITEMS, "").orEmpty()
        if (raw.isBlank()) return null
        return runCatching {
            val array = JSONArray(raw)
            var result: CachedTmdbInfo? = null
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                if (obj.optString("key") != key) continue
                if (obj.optBoolean("", false) && normalizeTitle(obj.optString("tmdb_program")) == normalizeTitle(program)) {
                    result = CachedTmdbInfo(
                        title = obj.optString("").ifBlank { program },
                        backdropUrl = obj.optString("tmdb_backdrop"),
                        year = obj.optString(""),
                        rating = obj.optDouble("tmdb_rating", 0.0),
                        mediaType = obj.optString("tmdb_media_type"),
                        overview = obj.optString("tmdb_overview"),
                        programTitle = obj.optString("tmdb_program").trim()
                    )
                }
                // Stops at the first row with a matching key whether or not its TMDB data matched.
                break
            }
            result
        }.getOrNull()
    }

    /**
     * Merges one target's row into the stored array and writes it back with apply. The existing
     * row's EPG and TMDB data are carried forward when the new values are null and they still fit.
     */
    internal fun saveSnapshotItem(
        context: Context,
        scope: String,
        target: Target,
        channel: LiveItem,
        epg: EpgManager.EpgEntry?,
        tmdb: CachedTmdbInfo?
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Read-merge-write happens under the object's lock, so concurrent saves from the scanner,
        // the TMDB pool and EPG callbacks do not overwrite each other's rows.
        synchronized(this) {
            val savedScope = prefs.getString(KEY_SCOPE, "") ?: ""
            val map = LinkedHashMap<String, JSONObject>()
            // A different stored scope means another provider or user, so its rows are discarded
            // and the array restarts with only this item.
            if (savedScope == scope) {
                val raw = prefs.getString(KEY_ITEMS, "").orEmpty()
                runCatching {
                    val array = JSONArray(raw)
                    for (i in 0 until array.length()) {
                        val obj = array.optJSONObject(i) ?: continue
                        val key = obj.optString("key").trim()
                        if (key.isNotBlank()) map[key] = obj
                    }
                }
            }
            val existing = map[target.key]
            val nowMs = System.currentTimeMillis()
            // Used only to judge the old EPG entry's age. The row itself is written with the
            // current time.
            val savedAt = existing?.optLong("saved_at", nowMs) ?: nowMs
            val existingSameChannel = existing?.optString("channel_url")?.trim().orEmpty() == channel.url.trim()
            // Without a new EPG entry, the old one is kept only when the stream URL is unchanged
            // and readValidEpg still accepts it.
            val effectiveEpg = epg ?: readValidEpg(existing ?: JSONObject(), nowMs, savedAt).takeIf { existingSameChannel }
            val existingProgram = existing?.optString("current_program")?.trim().orEmpty()
            val newProgram = effectiveEpg?.currentProgram?.trim().orEmpty()
            // Old TMDB data is reused only if the new current program matches the old one after
            // normalization. A blank new program never matches.
            val sameProgram = newProgram.isNotBlank() && normalizeTitle(existingProgram) == normalizeTitle(newProgram)
            val effectiveTmdb = tmdb ?: if (sameProgram && existing?.optBoolean("", false) == true) {
                CachedTmdbInfo(
                    title = existing.optString(""),
                    backdropUrl = existing.optString("tmdb_backdrop"),
                    year = existing.optString(""),
                    rating = existing.optDouble("tmdb_rating", 0.0),
                    mediaType = existing.optString("tmdb_media_type"),
                    overview = existing.optString("tmdb_overview"),
                    programTitle = existing.optString("tmdb_program")
                )
            } else {
                null
            }
            val item = JSONObject()
                .put("key", target.key)
                .put("display_name", target.displayName)
                .put("channel_name", channel.nome)
                .put("channel_logo", channel.logo)
                .put("channel_url", channel.url)
                .put("channel_epg", channel.epg)
                .put("channel_category", channel.categoria)
                .put("stream_id", channel.streamId)
                .put("epg_channel_id", channel.epgChannelId)
                .put("category_id", channel.categoryId)
                .put("saved_at", nowMs)
                .put("", effectiveEpg != null)
            effectiveEpg?.let { entry ->
                item.put("current_program", entry.currentProgram ?: "")
                    .put("next_program", entry.nextProgram ?: "")
                    .put("current_start", entry.currentStart)
                    .put("current_end", entry.currentEnd)
                    .put("start_ts", entry.startTimestamp)
                    .put("stop_ts", entry.stopTimestamp)
                    .put("epg_fetched_at", entry.fetchedAt)
            }
            if (effectiveTmdb != null) {
                item.put("", true)
                    .put("tmdb_program", effectiveTmdb.programTitle)
                    .put("", effectiveTmdb.title)
                    .put("tmdb_backdrop", effectiveTmdb.backdropUrl)
                    .put("", effectiveTmdb.year)
                    .put("tmdb_rating", effectiveTmdb.rating)
                    .put("tmdb_media_type", effectiveTmdb.mediaType)
                    .put("tmdb_overview", effectiveTmdb.overview)
            } else {
                item.put("", false)
            }
            map[target.key] = item
            val out = JSONArray()
            // Rows are written in targets order, and rows whose key is not a configured target are
            // dropped.
            targets.forEach { configuredTarget -> map[configuredTarget.key]?.let { out.put(it) } }
            prefs.edit()
                .putString(KEY_SCOPE, scope)
                .putString(KEY_ITEMS, out.toString())
                .putLong(KEY_UPDATED_AT, nowMs)
                .apply()
        }
    }

    /**
     * Collects up to 12 search results per alias, removes duplicates by lowercased URL (or name
     * when the URL is blank), and picks the best-scoring one. Search failures count as no results.
     */
    private fun resolveChannelFast(repo: IPTVRepo, target: Target): LiveItem? {
        val candidates = ArrayList<LiveItem>(24)
        val seen = HashSet<String>()
        target.aliases.forEach { alias ->
            runCatching { repo.searchLiveCandidatesByName(alias, 12) }
                .getOrDefault(emptyList())
                .forEach { item ->
                    val key = (item.url.ifBlank { item.nome }).trim().lowercase()
                    if (key.isNotBlank() && seen.add(key)) candidates += item
                }
        }
        return resolveChannel(target, candidates)
    }

    /**
     * Scores each candidate by its best alias match, subtracts penalties for backup or alternative
     * feeds, a trailing 1 and long names, and returns the highest. Returns null when nothing
     * matches.
     */
    private fun resolveChannel(target: Target, channels: List<LiveItem>): LiveItem? {
        var best: LiveItem? = null
        var bestScore = Int.MIN_VALUE
        for (channel in channels) {
            val name = normalizeChannel(channel.nome)
            if (name.isBlank()) continue
            // Excluded terms are normalized the same way as names, so the check is a plain
            // substring test.
            if (target.excludedTerms.any { name.contains(normalizeChannel(it)) }) continue
            var score = Int.MIN_VALUE
            target.aliases.forEach { alias ->
                val cleanAlias = normalizeChannel(alias)
                if (cleanAlias.isBlank()) return@forEach
                // Exact name 1000, alias as first word 900, as last word 870, anywhere as
                // substring 650.
                val base = when {
                    name == cleanAlias -> 1000
                    name.startsWith("$cleanAlias ") -> 900
                    name.endsWith(" $cleanAlias") -> 870
                    Regex("" + Regex.escape(cleanAlias) + "").containsMatchIn(name) -> 840
                    name.contains(cleanAlias) -> 650
                    else -> Int.MIN_VALUE
                }
                // For sony_channel the bonus dominates. Any sony alias match, at least 3650 before
                // penalties, outranks any warner match, at most 3000.
                val aliasScore = if (base == Int.MIN_VALUE) Int.MIN_VALUE else base + aliasPriorityBonus(target.key, alias)
                if (aliasScore > score) score = aliasScore
            }
            // Channels that matched no alias are never picked.
            if (score == Int.MIN_VALUE) continue
            if (name.contains(" backup") || name.contains(" alternativo") || name.contains(" reserva")) {
                score -= 90
            }
            if (name.contains(" plus 1") || name.endsWith(" 1")) {
                score -= 35
            }
            // Longer names lose one point per five characters, at most 25. Example: "megapix hd"
            // scores 900 - 2 = 898, "megapix" scores 1000 - 1 = 999, and "megapix backup" scores
            // 900 - 90 - 2 = 808.
            score -= (name.length / 5).coerceAtMost(25)
            if (score > bestScore) {
                bestScore = score
                best = channel
            }
        }
        return best
    }

    /**
     * Applies only to sony_channel: a sony alias gets 3000, warner 2000 and telecine premium 1000.
     * The gaps exceed all penalties, so alias family outranks match quality.
     */
    private fun aliasPriorityBonus(targetKey: String, aliasRaw: String): Int {
        if (targetKey != "sony_channel") return 0
        val alias = normalizeChannel(aliasRaw)
        return when {
            alias.startsWith("sony") -> 3_000
            alias.startsWith("warner") -> 2_000
            alias.contains("telecine premium") || alias == "tc premium" -> 1_000
            else -> 0
        }
    }

    /**
     * Searches TMDB for the program and scores the first ten results by title similarity plus
     * popularity. It returns the best result only if it scores at least 120. Missing API key,
     * short query, HTTP error, empty body or bad JSON all return null.
     */
    internal fun fetchTmdbForProgram(context: Context, programTitle: String): CachedTmdbInfo? {
        val query = cleanProgramTitle(programTitle)
        if (query.length < 2) return null
        val apiKey = AppGeneralConfig.tmdbApiKey(context).trim()
        if (apiKey.isBlank()) return null
        val language = AppLanguageManager.tmdbLanguage(context).ifBlank { "" }
        // If encoding fails, the raw query is used as is.
        val encodedQuery = runCatching { URLEncoder.encode(query, "UTF-8") }.getOrDefault(query)
        val url = "https://api.themoviedb.org/3/search/multi?api_key=$apiKey&language=$language&query=$encodedQuery&page=1&include_adult=false"
        // A non-success status gives an empty body, which ends the lookup below.
        val responseText = runCatching {
            tmdbClient(context).newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) "" else response.body?.string().orEmpty()
            }
        }.getOrDefault("")
        if (responseText.isBlank()) return null
        return runCatching {
            // This return leaves fetchTmdbForProgram itself, since runCatching is inline.
            val results = JSONObject(responseText).optJSONArray("results") ?: return null
            val normalizedQuery = normalizeTitle(query)
            var best: JSONObject? = null
            var bestScore = Int.MIN_VALUE
            val max = minOf(results.length(), 10)
            for (i in 0 until max) {
                val item = results.optJSONObject(i) ?: continue
                val type = item.optString("media_type").lowercase(Locale.ROOT)
                if (type != "movie" && type != "") continue
                if (item.optBoolean("adult", false)) continue
                val title = if (type == "") item.optString("name").ifBlank { item.optString("original_name") } else item.optString("title").ifBlank { item.optString("original_title") }
                val cleanTitle = title.trim()
                if (cleanTitle.isBlank()) continue
                val normalizedTitle = normalizeTitle(cleanTitle)
                if (normalizedTitle.isBlank()) continue
                val tokenQuery = normalizedQuery.split(*charArrayOf()).filter { it.length > 2 }.toSet()
                val tokenTitle = normalizedTitle.split(*charArrayOf()).filter { it.length > 2 }.toSet()
                val commonCount = tokenQuery.intersect(tokenTitle).size
                // Exact title 1000, one a prefix of the other 850, one contained in the other 760.
                // Otherwise 120 for each shared word longer than two characters.
                val match = when {
                    normalizedTitle == normalizedQuery -> 1000
                    normalizedTitle.startsWith(normalizedQuery) || normalizedQuery.startsWith(normalizedTitle) -> 850
                    normalizedTitle.contains(normalizedQuery) || normalizedQuery.contains(normalizedTitle) -> 760
                    else -> 120 * commonCount
                }
                // Popularity is capped at 100, so it adds at most 20. Example: exact match with
                // popularity 60 gives 1000 + 12 = 1012.
                val popularity = item.optDouble("popularity", 0.0).coerceAtMost(100.0)
                val score = match + (popularity / 5.0).toInt()
                if (score > bestScore) {
                    bestScore = score
                    best = item
                }
            }
            val item = best ?: return null
            // A result sharing no word and no substring with the query scores at most 20 and is
            // rejected.
            if (bestScore < 120) return null
            val type = item.optString("media_type").lowercase(Locale.ROOT)
            val title = if (type == "") {
                item.optString("name").ifBlank { item.optString("original_name") }
            } else {
                item.optString("title").ifBlank { item.optString("original_title") }
            }.trim().ifBlank { query }
            // Literal "null" strings are treated as missing paths.
            val backdropPath = item.optString("backdrop_path").trim().takeIf { it.isNotBlank() && it != "null" }
            val posterPath = item.optString("poster_path").trim().takeIf { it.isNotBlank() && it != "null" }
            // Prefers the backdrop at w300 and falls back to the poster at w342; with neither, the
            // URL is empty.
            val backdropUrl = when {
                backdropPath != null -> "https://image.tmdb.org/t/p/w300$backdropPath"
                posterPath != null -> "https://image.tmdb.org/t/p/w342$posterPath"
                else -> ""
            }
            val date = item.optString(if (type == "") "first_air_date" else "release_date").take(4)
            CachedTmdbInfo(
                title = title,
                backdropUrl = backdropUrl,
                year = date.takeIf { it.length == 4 && it.all { c -> c.isDigit() } }.orEmpty(),
                rating = item.optDouble("vote_average", 0.0),
                mediaType = type,
                overview = item.optString("overview").trim(),
                programTitle = programTitle.trim()
            )
        }.getOrNull()
    }

    /**
     * Builds the client on first use. If two threads race, compareAndSet keeps the first one
     * stored and the other built client is discarded.
     */
    private fun tmdbClient(context: Context): OkHttpClient {
        tmdbClientRef.get()?.let { return it }
        val built = AppHttpClientFactory.newBuilder(context.applicationContext)
            .retryOnConnectionFailure(true)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
        return if (tmdbClientRef.compareAndSet(null, built)) built else tmdbClientRef.get() ?: built
    }

    /**
     * Preloads logos and backdrops of items that are still valid for this scope.
     */
    private fun warmExistingImages(context: Context, scope: String) {
        readCachedForScope(context, scope).values.forEach { item ->
            preloadChannelLogo(context, item.channel.logo)
            item.tmdb?.backdropUrl?.takeIf { it.isNotBlank() }?.let { preloadRemoteImage(context, it, 320, 180) }
        }
    }

    /**
     * Preloads only a non-blank backdrop, at the same 320x180 size used elsewhere so the disk
     * cache entry matches.
     */
    internal fun warmTmdbForReload(context: Context, tmdb: CachedTmdbInfo) {
        tmdb.backdropUrl.takeIf { it.isNotBlank() }?.let {
            preloadRemoteImage(context.applicationContext, it, 320, 180)
        }
    }

    /**
     * Resolves the logo through ChannelLogoResolver, treating failure as blank. Inline data: URIs
     * are not preloaded.
     */
    private fun preloadChannelLogo(context: Context, rawLogo: String) {
        val logo = runCatching { ChannelLogoResolver.resolve(context.applicationContext, rawLogo) }.getOrDefault("")
        if (logo.isNotBlank() && !logo.startsWith("data:", ignoreCase = true)) {
            preloadRemoteImage(context, logo, 180, 70)
        }
    }

    /**
     * Loads the image into Glide's memory and disk caches at the given size. Blank URLs are
     * ignored and Glide errors are swallowed.
     */
    internal fun preloadRemoteImage(context: Context, url: String, width: Int, height: Int) {
        if (url.isBlank()) return
        runCatching {
            Glide.with(context.applicationContext)
                .load(url)
                .dontAnimate()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .preload(width, height)
        }
    }

    private fun cleanProgramTitle(raw: String): String {
        return raw.trim()
            .trim(*charArrayOf())
    }

    /**
     * Strips accents, lowercases, and collapses every run of non-alphanumerics into one space, so
     * "Café, Noir!" becomes "cafe noir". If that fails, it falls back to trimmed lowercase.
     */
    private fun normalizeTitle(raw: String): String {
        return runCatching {
            Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                .lowercase(Locale.ROOT)
                .replace(Regex("[^a-z0-9]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        }.getOrDefault(raw.lowercase(Locale.ROOT).trim())
    }

    /**
     * Like normalizeTitle, but drops ampersands and turns + into the word plus, so "Sony+" becomes
     * "sony plus".
     */
    private fun normalizeChannel(raw: String): String {
        return runCatching {
            Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                .lowercase(Locale.ROOT)
                .replace("&", "")
                .replace("+", " plus ")
                .replace(Regex("[^a-z0-9]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        }.getOrDefault(raw.lowercase(Locale.ROOT).trim())
    }

    /**
     * Scope key is the normalized base URL and trimmed user, both lowercased, joined by a pipe.
     * Stored items belong to one provider and user at a time.
     */
    private fun scopeOf(dns: String, user: String): String {
        return "${XtreamEndpoint.normalizeBase(dns).lowercase(Locale.ROOT)}|${user.trim().lowercase(Locale.ROOT)}"
    }
}
