/*
 * Works out, for a live channel, which program is on now, which comes next, and a window of nearby
 * programs. A channel name is normalized into a canonical key plus alias variants. Programs are
 * then looked up from a local EPG cache, then the IPTV database, then an HTTP JSON endpoint, and
 * later sources are used only when earlier ones give too little. Results go into a shared,
 * size-bounded map that every caller locks on. Entries expire after a short TTL, or once the
 * current program has ended. The same sorted program list feeds the now/next pair, the display
 * window and the progress value.
 */
package com.vellenix.plus

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object LiveEpgManager {

    /**
     * Lifetime of a cached state that has programs: two minutes.
     */
    private const val TTL_MS = 2 * 60_000L
    /**
     * Upper bound on how many programs a ChannelState carries in its programs window.
     */
    private const val DISPLAY_WINDOW_ITEMS = 48
    /**
     * Shorter lifetime for states with no programs, so a channel that had no guide data is retried
     * sooner than one that did.
     */
    private const val EMPTY_TTL_MS = 45_000L

    data class ProgramState(
        val title: String,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * programs is a display window of at most DISPLAY_WINDOW_ITEMS entries, not the full schedule;
     * now and next are copied from items in the list the window was cut from.
     */
    data class ChannelState(
        val programs: List<EPGItem> = emptyList(),
        val now: ProgramState? = null,
        val next: ProgramState? = null,
        val fetchedAt: Long = 0L
    )

    private data class CacheEntry(
        val state: ChannelState,
        val fetchedAt: Long
    )

    /**
     * Access order is on (third argument true), so reads refresh an entry's recency, and
     * removeEldestEntry drops the least recently used entry once more than 180 are held. The map
     * has no locking of its own, so every read and write goes through synchronized(memory).
     */
    private val memory = object : LinkedHashMap<String, CacheEntry>(180, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?): Boolean {
            return size > 180
        }
    }

    /**
     * Example: "RecordTV Interior FHD" loses FHD in cleanQuality, becomes "recordtv interior" in
     * normalizeText, is split to "record tv interior", and the interior removal leaves "record
     * tv".
     */
    fun canonicalChannelName(name: String): String {
        var out = normalizeText(cleanQuality(name))
        // These plain replacements run after normalizeText, so they only ever see lowercase text
        // with no accents or punctuation.
        out = out.replace("recordtv", "record tv")
            .replace("redetv", "rede tv")
            .replace("tvglobo", "tv globo")
            .replace("spor tv", "sportv")
        // Whole-word removal of regional qualifiers lets affiliate feeds share the network's key.
        out = out.replace("\\bafilhada\\b".toRegex(), " ")
            .replace("\\bafiliada\\b".toRegex(), " ")
            .replace("\\binterior\\b".toRegex(), " ")
            .replace("\\bregional\\b".toRegex(), " ")
            .replace("\\blocal\\b".toRegex(), " ")
        // Collapses the gaps the removals left behind.
        return out.replace("\\s+".toRegex(), " ").trim()
    }

    /**
     * Returns the trimmed raw name first, then the canonical name, then spelling variants. The
     * linked set keeps that order and drops repeats. Order matters because the single-source
     * loaders try aliases in turn and stop at the first hit. The result is empty when the
     * canonical name is blank, even if the raw name is not.
     */
    fun aliases(channelName: String): List<String> {
        val canonical = canonicalChannelName(channelName)
        if (canonical.isBlank()) return emptyList()

        val out = linkedSetOf<String>()
        fun add(v: String?) {
            val t = v?.trim().orEmpty()
            if (t.isNotBlank()) out += t
        }

        add(channelName.trim())
        add(canonical)
        add(canonical.replace(" tv ", " "))
        add(canonical.replace("tv ", ""))
        // For example "record tv" gives "record" here, and "tv globo" gives "globo" on the line
        // above.
        add(canonical.replace(" tv", ""))
        add(canonical.replace("record tv", "recordtv"))
        add(canonical.replace("rede tv", "redetv"))
        add(canonical.replace("tv globo", "globo"))
        add(canonical.replace("sportv", "spor tv"))
        add(canonical.replace("sbt hd", "sbt"))
        add(canonical.replace("globo hd", "globo"))
        add(canonical.replace("band hd", "band"))

        return out.toList()
    }

    /**
     * Single-name lookup keyed by the canonical name. A cache miss builds outside the lock, so two
     * callers missing together both build, and the later write wins.
     */
    fun getChannelState(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String
    ): ChannelState {
        val key = canonicalChannelName(channelName)
        // A name that canonicalizes to nothing gets an empty state that is never cached.
        if (key.isBlank()) return ChannelState(fetchedAt = System.currentTimeMillis())

        val now = System.currentTimeMillis()
        synchronized(memory) {
            val cached = memory[key]
            if (cached != null) {
                val ttl = if (cached.state.programs.isEmpty()) EMPTY_TTL_MS else TTL_MS
                // A hit must be both inside its TTL and still useful; a state whose current
                // program ended over 30 seconds ago is rebuilt even within TTL.
                if (now - cached.fetchedAt <= ttl && stateStillUseful(cached.state, now)) {
                    return cached.state
                }
            }
        }

        // Loading runs outside the lock so database and network I/O do not block other lookups.
        val built = buildState(context, repo, client, channelName, now)
        synchronized(memory) {
            // Stored with the time taken before the build, so time spent building counts against
            // the TTL.
            memory[key] = CacheEntry(built, now)
        }
        return built
    }


    /**
     * Multi-alias lookup. Cache keys are normalizeText of the raw name and of each extra alias,
     * not canonical names, so "Globo HD" is stored under "globo hd" here while getChannelState
     * uses "globo". The canonical name is used as a key only when every key normalizes to blank.
     */
    fun getBestChannelState(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String,
        extraAliases: List<String> = emptyList()
    ): ChannelState {
        val candidates = buildQueryCandidates(channelName, extraAliases)
        if (candidates.isEmpty()) return ChannelState(fetchedAt = System.currentTimeMillis())

        val now = System.currentTimeMillis()
        val cacheKeys = buildList {
            add(channelName)
            addAll(extraAliases)
        }
            .map { normalizeText(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .ifEmpty { listOf(canonicalChannelName(channelName)).filter { it.isNotBlank() } }

        // The first key with a fresh, useful entry wins, tried in the order the caller gave.
        synchronized(memory) {
            for (key in cacheKeys) {
                val cached = memory[key] ?: continue
                val ttl = if (cached.state.programs.isEmpty()) EMPTY_TTL_MS else TTL_MS
                if (now - cached.fetchedAt <= ttl && stateStillUseful(cached.state, now)) {
                    return cached.state
                }
            }
        }

        // dedup lives across the mergeAndBuild calls, so each later source adds to the programs
        // already gathered. Keys are title|start|end, and a repeat keeps the first position but
        // takes the later item.
        val dedup = linkedMapOf<String, EPGItem>()
        fun mergeAndBuild(items: List<EPGItem>): ChannelState {
            items.forEach { item ->
                if (item.startTime <= 0L || item.endTime <= item.startTime) return@forEach
                val key = item.title + "|" + item.startTime + "|" + item.endTime
                dedup[key] = item
            }
            return buildStateFromPrograms(dedup.values.sortedBy { it.startTime }, now)
        }

        // Sources escalate: repo cache, then database, then API. Each step runs only when the
        // merged state has no current program and nothing starting within 30 minutes.
        var best = mergeAndBuild(loadFromRepoCacheCandidates(context, candidates))
        if (!hasCurrentOrUsefulUpcoming(best, now)) {
            best = mergeAndBuild(loadFromDbCandidates(repo, candidates))
        }
        if (!hasCurrentOrUsefulUpcoming(best, now)) {
            best = mergeAndBuild(loadFromApiCandidates(client, candidates))
        }
        // fetchedAt is reset once loading is done, so the TTL counts from completion, unlike
        // getChannelState.
        best = best.copy(fetchedAt = System.currentTimeMillis())

        // The same state goes under every cache key, so a later lookup by any of the aliases hits
        // it.
        synchronized(memory) {
            for (key in cacheKeys) {
                memory[key] = CacheEntry(best, best.fetchedAt)
            }
        }
        return best
    }

    /**
     * Returns the airing program, or else the next one only if it starts within upcomingWindowMs.
     * Example: at 20:00 with the default window, a next program at 20:08 is returned, but one at
     * 20:15 gives null.
     */
    fun getCurrentOrUpcomingProgram(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String,
        extraAliases: List<String> = emptyList(),
        upcomingWindowMs: Long = 10 * 60_000L
    ): ProgramState? {
        val state = getBestChannelState(context, repo, client, channelName, extraAliases)
        state.now?.let { return it }
        val now = System.currentTimeMillis()
        val next = state.next ?: return null
        // A cached next may already have started since the state was built; it is then neither
        // current nor upcoming.
        if (next.startTime <= now) return null
        if (next.startTime - now > upcomingWindowMs) return null
        return next
    }

    /**
     * Candidates keep insertion order and are capped at 24, so the raw name's variants come first
     * and trailing extra aliases may be cut.
     */
    fun buildQueryCandidates(
        channelName: String,
        extraAliases: List<String> = emptyList()
    ): List<String> {
        val out = linkedSetOf<String>()
        addQueryCandidate(out, channelName)
        extraAliases.forEach { addQueryCandidate(out, it) }
        return out.take(24)
    }

    /**
     * Each variant found here is added raw, quality-cleaned, canonical and with all its aliases.
     */
    private fun addQueryCandidate(out: MutableSet<String>, raw: String?) {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return

        fun addSimple(v: String?) {
            val t = v?.trim().orEmpty()
            if (t.isBlank()) return
            out += t
            cleanQuality(t).takeIf { it.isNotBlank() }?.let { out += it }
            canonicalChannelName(t).takeIf { it.isNotBlank() }?.let { out += it }
            aliases(t).forEach { alias -> alias.trim().takeIf { it.isNotBlank() }?.let { out += it } }
        }

        addSimple(value)

        // Example: "BR: 101 - Globo HD" loses "BR: " here and "101 - " on the next step, leaving
        // "Globo HD".
        val noCountry = value.replace(Regex("^\\s*(?:\\[[^]]+]|BR|BRA|BRASIL)\\s*[:|\\-]\\s*", RegexOption.IGNORE_CASE), "").trim()
        if (noCountry != value) addSimple(noCountry)

        val noNumber = noCountry.replace(Regex("^\\s*\\d{1,4}\\s*[-:]\\s*"), "").trim()
        if (noNumber != noCountry) addSimple(noNumber)

        // Every piece of a name split on |, / or \ that is at least two characters long is also
        // tried on its own.
        value.split('|', '/', '\\')
            .map { it.trim() }
            .filter { it.length >= 2 }
            .forEach { addSimple(it) }

        // Drops a trailing backup marker such as "(ALT)", "[BACKUP]" or "(OPC 2)".
        val stripped = value.replace(Regex("\\s*[\\[(](?:ALT|BACKUP|OPC?\\s*\\d+|OP\\s*\\d+)[\\])]\\s*$", RegexOption.IGNORE_CASE), "").trim()
        if (stripped != value) addSimple(stripped)
    }
    /**
     * Like getCurrentOrUpcomingProgram but returns the whole state. A soon-starting next is copied
     * into now, while next and programs stay unchanged, so now and next can then be the same
     * program.
     */
    fun resolveDisplayState(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String,
        extraAliases: List<String> = emptyList(),
        upcomingWindowMs: Long = 10 * 60_000L
    ): ChannelState {
        val state = getBestChannelState(context, repo, client, channelName, extraAliases)
        if (state.now != null) return state
        val now = System.currentTimeMillis()
        val next = state.next
        if (next != null && next.startTime > now && next.startTime - now <= upcomingWindowMs) {
            return state.copy(now = next)
        }
        return state
    }

    private fun hasCurrentOrUsefulUpcoming(state: ChannelState, now: Long): Boolean {
        if (state.now != null) return true
        val next = state.next ?: return false
        // Uses a fixed 30-minute horizon for deciding whether to try more sources, wider than the
        // 10-minute display default.
        return next.startTime > now && next.startTime - now <= 30L * 60_000L
    }

    /**
     * One batched query for all candidates. A failure counts as no data, null titles become "" and
     * descriptions are not carried over.
     */
    private fun loadFromRepoCacheCandidates(context: Context, candidates: List<String>): List<EPGItem> {
        val repo = EPGCacheRepo(context)
        val items = try {
            repo.getProgramsForChannels(candidates)
        } catch (_: Exception) {
            emptyList()
        }
        return items
            .map { EPGItem(it.title ?: "", it.startTime, it.endTime, "") }
            .filter { it.startTime > 0L && it.endTime > it.startTime }
    }

    /**
     * Batched database query; any exception yields an empty list so the API step can still run.
     */
    private fun loadFromDbCandidates(repo: IPTVRepo, candidates: List<String>): List<EPGItem> {
        return try {
            repo.listEPGByChannels(candidates)
                .filter { it.startTime > 0L && it.endTime > it.startTime }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Skips candidates whose canonical name was already tried and returns the first non-empty API
     * result. After 8 distinct canonical names it gives up, and each of those calls may itself
     * request several aliases.
     */
    private fun loadFromApiCandidates(client: OkHttpClient, candidates: List<String>): List<EPGItem> {
        val seen = linkedSetOf<String>()
        for (candidate in candidates) {
            val raw = candidate.trim()
            if (raw.isBlank()) continue
            val canonical = canonicalChannelName(raw)
            if (canonical.isBlank() || !seen.add(canonical)) continue
            val items = loadFromApi(client, raw)
            if (items.isNotEmpty()) return items
            if (seen.size >= 8) break
        }
        return emptyList()
    }

    /**
     * No merging here: the first source with any items is used whole. Items are sorted, then
     * invalid time ranges are dropped.
     */
    private fun buildState(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String,
        now: Long
    ): ChannelState {
        val fromRepo = loadFromRepoCache(context, channelName)
        val fromDb = if (fromRepo.isNotEmpty()) fromRepo else loadFromDb(repo, channelName)
        val list = if (fromDb.isNotEmpty()) fromDb else loadFromApi(client, channelName)
        val sorted = list
            .sortedBy { it.startTime }
            .filter { it.startTime > 0L && it.endTime > it.startTime }
        return buildStateFromPrograms(sorted, now)
    }

    /**
     * Expects programs sorted by start time. Current is the first program with start <= now < end.
     * Next is the first program starting at or after current's end, or failing that the first
     * starting after now.
     */
    private fun buildStateFromPrograms(allPrograms: List<EPGItem>, now: Long): ChannelState {
        if (allPrograms.isEmpty()) return ChannelState(programs = emptyList(), fetchedAt = now)

        val current = allPrograms.firstOrNull { now < it.endTime && it.startTime <= now }
        val next = if (current != null) {
            allPrograms.firstOrNull { it.startTime >= current.endTime && it.endTime > it.startTime }
                ?: allPrograms.firstOrNull { it.startTime > now && it.endTime > it.startTime }
        } else {
            allPrograms.firstOrNull { it.startTime > now && it.endTime > it.startTime }
        }

        // The anchor is the current program, or the one just before next, or index 0 when
        // everything is in the past.
        val anchorIndex = when {
            current != null -> allPrograms.indexOf(current)
            next != null -> (allPrograms.indexOf(next) - 1).coerceAtLeast(0)
            else -> 0
        }
        // The window begins up to 6 programs before the anchor and holds up to 48. Example: with
        // 100 programs and the anchor at 20, it covers indexes 14 to 61; with the anchor at 3 it
        // covers 0 to 47.
        val start = (anchorIndex - 6).coerceAtLeast(0)
        val end = (start + DISPLAY_WINDOW_ITEMS).coerceAtMost(allPrograms.size)
        val window = allPrograms.subList(start, end)

        return ChannelState(
            programs = window,
            now = current?.let { ProgramState(it.title, it.startTime, it.endTime) },
            next = next?.let { ProgramState(it.title, it.startTime, it.endTime) },
            fetchedAt = now
        )
    }

    /**
     * Tries aliases in order, and an exception on one alias just moves on to the next. The first
     * alias returning any rows is final even if filtering then leaves none.
     */
    private fun loadFromRepoCache(context: Context, channelName: String): List<EPGItem> {
        val repo = EPGCacheRepo(context)
        for (alias in aliases(channelName)) {
            val items = try {
                repo.getProgramsForChannel(alias)
            } catch (_: Exception) {
                emptyList()
            }
            if (items.isNotEmpty()) {
                return items
                    .map { EPGItem(it.title ?: "", it.startTime, it.endTime, "") }
                    .filter { it.startTime > 0L && it.endTime > it.startTime }
            }
        }
        return emptyList()
    }

    /**
     * Same alias order and first-hit rule as loadFromRepoCache, over the database.
     */
    private fun loadFromDb(repo: IPTVRepo, channelName: String): List<EPGItem> {
        for (alias in aliases(channelName)) {
            val items = try {
                repo.listEPGByChannel(alias)
            } catch (_: Exception) {
                emptyList()
            }
            if (items.isNotEmpty()) {
                return items.filter { it.startTime > 0L && it.endTime > it.startTime }
            }
        }
        return emptyList()
    }

    /**
     * Issues one GET per alias. A non-2xx status, an empty body, an unparseable payload or any
     * exception moves on to the next alias. Returning from inside use still closes the response,
     * since use closes it in a finally.
     */
    private fun loadFromApi(client: OkHttpClient, channelName: String): List<EPGItem> {
        for (alias in aliases(channelName)) {
            try {
                val req = Request.Builder()
                    .url(EpgUrlResolver.buildChannelUrl(alias))
                    .header("Accept", "application/json")
                    .get()
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val raw = resp.body?.string().orEmpty()
                    if (raw.isBlank()) return@use
                    val parsed = parsePayload(raw)
                    if (parsed.isNotEmpty()) return parsed
                }
            } catch (_: Exception) {
            }
        }
        return emptyList()
    }

    /**
     * Accepts a top-level array, or an object holding the array under the first of several known
     * keys. Other text or malformed JSON gives an empty list.
     */
    private fun parsePayload(raw: String): List<EPGItem> {
        val text = raw.trim()
        if (text.isBlank()) return emptyList()
        return try {
            when {
                text.startsWith("[") -> parseArray(JSONArray(text))
                text.startsWith("{") -> {
                    val obj = JSONObject(text)
                    val arr = obj.optJSONArray("items")
                        ?: obj.optJSONArray("data")
                        ?: obj.optJSONArray("results")
                        ?: obj.optJSONArray("programs")
                        ?: obj.optJSONArray("epg")
                        ?: obj.optJSONArray("list")
                        ?: JSONArray()
                    parseArray(arr)
                }
                else -> emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Non-object entries are skipped, field names fall back in a fixed order, and entries without
     * a title or with an invalid range are dropped. The result is sorted by start.
     */
    private fun parseArray(arr: JSONArray): List<EPGItem> {
        val out = ArrayList<EPGItem>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val title = obj.optString("title", obj.optString("name", obj.optString("program_title", ""))).trim()
            val start = parseTimeValue(obj.opt("startTime") ?: obj.opt("start") ?: obj.opt("start_time") ?: obj.opt("from") ?: obj.opt("begin"))
            val end = parseTimeValue(obj.opt("endTime") ?: obj.opt("end") ?: obj.opt("end_time") ?: obj.opt("to") ?: obj.opt("stop"))
            val desc = obj.optString("description", obj.optString("desc", obj.optString("plot", "")))
            if (title.isNotBlank() && start > 0L && end > start) {
                out.add(EPGItem(title, start, end, desc))
            }
        }
        return out.sortedBy { it.startTime }
    }

    /**
     * Numbers from 1 up to just under 10,000,000,000 are taken as seconds and scaled to
     * milliseconds, so 1,600,000,000 becomes 1,600,000,000,000. Larger values are kept as
     * milliseconds. Zero or negative values pass through and are rejected by callers' positive
     * checks.
     */
    private fun parseTimeValue(value: Any?): Long {
        if (value == null) return 0L
        val raw = when (value) {
            is Number -> value.toLong()
            is String -> value.trim()
            else -> value.toString().trim()
        }
        // A fractional number has already lost its fraction through toLong.
        if (raw is Long) return if (raw in 1 until 10_000_000_000L) raw * 1000L else raw
        val text = raw as String
        if (text.isBlank()) return 0L
        text.toLongOrNull()?.let { return if (it in 1 until 10_000_000_000L) it * 1000L else it }

        val formats = arrayOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm"
        )
        // Patterns are tried in order in the device time zone with lenient parsing, and the first
        // positive result wins; if nothing matches, 0 is returned.
        for (pattern in formats) {
            try {
                val fmt = SimpleDateFormat(pattern, Locale.getDefault())
                fmt.timeZone = TimeZone.getDefault()
                fmt.isLenient = true
                val parsed = fmt.parse(text)?.time ?: 0L
                if (parsed > 0L) return parsed
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    /**
     * A state without a current program never expires by this rule. One with a current program
     * stays useful until 30 seconds after that program ends.
     */
    private fun stateStillUseful(state: ChannelState, now: Long): Boolean {
        val current = state.now ?: return true
        return now < current.endTime + 30_000L
    }

    /**
     * NFD decomposition followed by removing combining marks strips accents ("São" becomes "sao").
     * Then every character outside a-z, 0-9 and space becomes a space.
     */
    private fun normalizeText(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
            .lowercase(Locale.getDefault())

        return normalized
            .replace("[^a-z0-9 ]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    /**
     * Keeps the original case. Bracketed and parenthesized text is removed, as are quality, codec,
     * audio, language and live tags matched case-insensitively as whole words.
     */
    private fun cleanQuality(name: String): String {
        var out = name
        if (out.isBlank()) return ""

        out = Normalizer.normalize(out, Normalizer.Form.NFD)
            .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")

        out = out
            .replace("\\[[^\\]]+\\]".toRegex(), " ")
            .replace("\\(([^)]+)\\)".toRegex(), " ")
            .replace("(?i)\\b(fhd|full\\s*hd|fullhd|uhd|4k|8k|2k|hd|sd)\\b".toRegex(), " ")
            .replace("(?i)\\b(1080p|1080|720p|720|480p|480|240p|240)\\b".toRegex(), " ")
            .replace("(?i)\\b(h\\.\\s?265|h265|hevc|x265|av1|h\\.\\s?264|h264|x264)\\b".toRegex(), " ")
            .replace("(?i)\\b(aac|ac3|eac3|ddp|dd|dolby|dts|atmos)\\b".toRegex(), " ")
            .replace("(?i)\\b(legendado|dublado|dual\\s*audio|dual|audio\\s*pt|audio\\s*br|pt\\-br|ptbr|br)\\b".toRegex(), " ")
            .replace("(?i)\\b(online|ao\\s*vivo|live)\\b".toRegex(), " ")
            .replace("(?i)\\b(tv aberta|aberta|nacional)\\b".toRegex(), " ")

        return out.replace("\\s+".toRegex(), " ").trim()
    }

    /**
     * Formats as a 24-hour local clock time, or "" if formatting throws.
     */
    fun formatHour(timeMs: Long): String {
        return try {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeMs))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Cuts to maxChars and trims trailing space; no ellipsis character is added.
     */
    fun ellipsize(text: String, maxChars: Int): String {
        val clean = text.trim()
        if (clean.length <= maxChars) return clean
        return clean.substring(0, maxChars).trimEnd()
    }

    /**
     * Progress in thousandths. Example: a 60-minute program 15 minutes in gives 250; before the
     * start it gives 0 and after the end 1000. A null or zero-length program gives 0.
     */
    fun progress(nowState: ProgramState?, nowMs: Long = System.currentTimeMillis()): Int {
        if (nowState == null || nowState.endTime <= nowState.startTime) return 0
        val duration = (nowState.endTime - nowState.startTime).coerceAtLeast(1)
        val elapsed = (nowMs - nowState.startTime).coerceIn(0, duration)
        return ((elapsed * 1000L) / duration).toInt().coerceIn(0, 1000)
    }
}
