/*
 * Fetches, caches and serves programme guide data for live channels through EpgTransport, and
 * delivers every result on the main thread. Public calls resolve a stream id, check two
 * access-ordered ten-minute caches (a current/next banner entry per stream and a listing guide per
 * stream), and go to the network only on a miss. Banner fetches pass through a bounded queue:
 * fetchInternal merges duplicates by RequestKey, drainQueue starts at most four, dispatch tries
 * each candidate id by GET then POST, and completeRequest stores the result, answers every waiter
 * and drains again. Full-guide fetches skip the queue and chain their own requests. One lock
 * guards all shared state, and a generation counter, bumped on an account change or clearCache,
 * keeps late responses out of the caches.
 */
package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object EpgManager {
    /**
     * 10 * 60 * 1000 = 600,000 ms; an item fetched at time T stays fresh through T + 600,000,
     * because isFresh compares with <=.
     */
    private const val CACHE_TTL_MS = 10 * 60 * 1000L
    /**
     * Cap on queued banner fetches running at once; drainQueue stops taking from queue at this
     * count, and completeRequest frees a slot.
     */
    private const val MAX_ACTIVE = 4
    private const val TAG = "EpgManager"

    /**
     * Used by postResult to move callbacks onto the UI thread when they finish on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single monitor guarding the queue, the maps, the counters, the scope and the generation.
     */
    private val lock = Any()
    /**
     * Pending banner requests in FIFO order; queuedKeys mirrors their keys so fetchInternal can
     * spot a duplicate without scanning the deque.
     */
    private val queue = ArrayDeque<EpgRequest>()
    private val queuedKeys = LinkedHashSet<RequestKey>()
    /**
     * Keys currently on the network; only membership matters, because the value stored is always
     * true.
     */
    private val inFlight = LinkedHashMap<RequestKey, Boolean>()
    /**
     * Callbacks waiting for a key, including the callback of the request that was dispatched for
     * it; completeRequest removes the list and calls each one once.
     */
    private val pendingCallbacks = LinkedHashMap<RequestKey, MutableList<(FetchSnapshot?) -> Unit>>()
    /**
     * Access-ordered (third constructor argument true), so every read moves a stream to the end
     * and trimCachesLocked, which removes from the front, evicts the least recently used stream.
     */
    private val cache = LinkedHashMap<Int, CacheState>(180, 0.75f, true)
    /**
     * Listings per stream; isFull separates a guide stored by fetchFullGuideInternal from short
     * listings stored by completeRequest.
     */
    private val guideCache = LinkedHashMap<Int, GuideCacheState>(180, 0.75f, true)
    private var activeRequests = 0
    /**
     * Lowercased "base|account" of the account whose data the caches hold; empty at start and
     * after clearCache.
     */
    private var cacheScope = ""
    /**
     * Incremented whenever state is thrown away; requests capture it, and results are cached only
     * while it is unchanged.
     */
    private var cacheGeneration = 0L

    private fun extractStreamIdInfo(rawUrl: String?): UrlStreamId {
        val value = rawUrl?.trim().orEmpty()
        if (value.isBlank()) return UrlStreamId(id = 0, strong = false)

        val strongPatterns = listOf(
            Regex("""[?&](?:stream|stream_id)=([0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""/(?:live)/[^/]+/[^/]+/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""", RegexOption.IGNORE_CASE)
        )
        // firstNotNullOfOrNull stops at the first pattern whose capture parses to a positive Int,
        // so the query form wins when both strong forms match.
        strongPatterns.firstNotNullOfOrNull { regex ->
            regex.find(value)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 }
        }?.let { return UrlStreamId(id = it, strong = true) }

        val weakPatterns = listOf(
            Regex("""[?&]id=([0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""")
        )
        weakPatterns.firstNotNullOfOrNull { regex ->
            regex.find(value)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 }
        }?.let { return UrlStreamId(id = it, strong = false) }
        return UrlStreamId(id = 0, strong = false)
    }

    private fun extractStreamIdFromUrl(rawUrl: String?): Int {
        return extractStreamIdInfo(rawUrl).id
    }

    /**
     * Chooses the single id used for cache and request keys: the channel's own streamId unless it
     * is non-positive or equals the hash fallback, then the id from the URL, then epgChannelId
     * when it is a positive integer, else 0, which every caller treats as no EPG possible.
     */
    fun resolveStreamId(channel: LiveItem): Int {
        val explicitId = channel.streamId
        if (explicitId > 0 && !isGeneratedFallbackStreamId(channel, explicitId)) {
            return explicitId
        }
        val urlId = extractStreamIdInfo(channel.url)
        if (urlId.id > 0) return urlId.id
        channel.epgChannelId.trim().toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        return 0
    }

    /**
     * True when the id equals the value derived from the URL (or from nome when the URL is blank)
     * by taking its String hashCode, clearing the sign bit and raising 0 to 1, so such an id is
     * not treated as a server id. A blank URL and name give false.
     */
    private fun isGeneratedFallbackStreamId(channel: LiveItem, candidate: Int): Boolean {
        if (candidate <= 0) return false
        val base = channel.url.trim().ifBlank { channel.nome.trim() }
        if (base.isBlank()) return false
        val generated = (base.hashCode() and Int.MAX_VALUE).coerceAtLeast(1)
        return candidate == generated
    }

    /**
     * Ordered list of ids that fetches try one after another: accepted streamId, URL id, numeric
     * epgChannelId, then the raw streamId even when it matched the hash fallback. LinkedHashSet
     * keeps first-insertion order and drops repeats; non-positive values are skipped, so the list
     * can be empty.
     */
    private fun epgStreamCandidates(channel: LiveItem): List<Int> {
        val values = LinkedHashSet<Int>()
        fun add(value: Int?) {
            if (value != null && value > 0) values.add(value)
        }

        add(channel.streamId.takeIf { it > 0 && !isGeneratedFallbackStreamId(channel, it) })
        add(extractStreamIdInfo(channel.url).id)
        add(channel.epgChannelId.trim().toIntOrNull())
        add(channel.streamId)
        return values.toList()
    }


    /**
     * Joins the normalised server base and the trimmed account name, both lowercased; the password
     * is not part of the scope. Either part blank gives an empty scope, which ensureScope ignores.
     */
    private fun makeScope(dns: String, user: String): String {
        val base = XtreamEndpoint.normalizeBase(dns).lowercase()
        val account = user.trim().lowercase()
        return if (base.isBlank() || account.isBlank()) "" else "$base|$account"
    }

    /**
     * Switches all cached and queued state to a new account and returns the computed scope even
     * when blank, so callers can reject missing credentials.
     */
    private fun ensureScope(dns: String, user: String): String {
        val scope = makeScope(dns, user)
        synchronized(lock) {
            // Only a non-blank, changed scope resets; a blank scope leaves the previous account's
            // caches in place. The reset empties pendingCallbacks, so callbacks of requests
            // already on the network are not called, and the bumped generation keeps their results
            // out of the caches.
            if (scope.isNotBlank() && cacheScope != scope) {
                cacheScope = scope
                cacheGeneration += 1L
                queue.clear()
                queuedKeys.clear()
                inFlight.clear()
                pendingCallbacks.clear()
                cache.clear()
                guideCache.clear()
                // New requests can start at once; completeRequest for an old key finds it missing
                // from inFlight and does not decrement a second time.
                activeRequests = 0
            }
        }
        return scope
    }

    /**
     * Banner entry without network, or null for a non-positive id, a miss or stale data; a fresh
     * guide is used to rebuild it first (see getCachedEpgLocked).
     */
    fun getCachedEpg(streamId: Int): EpgEntry? {
        if (streamId <= 0) return null
        synchronized(lock) {
            return getCachedEpgLocked(streamId)
        }
    }

    /**
     * Fresh listings whether full or short; getCachedFullGuide is the variant that accepts only a
     * complete guide.
     */
    fun getCachedGuide(streamId: Int): List<EpgListing>? {
        if (streamId <= 0) return null
        synchronized(lock) {
            return getCachedGuideLocked(streamId)
        }
    }

    /**
     * Retorna a programação em cache apenas quando ela foi salva como guia
     * completo. O `get_short_epg` do banner não é tratado como guia da tela.
     */
    private fun getCachedFullGuide(streamId: Int): List<EpgListing>? {
        if (streamId <= 0) return null
        synchronized(lock) {
            val guideState = guideCache[streamId] ?: return null
            // Stale guides are removed when read, not by a timer.
            if (!isFresh(guideState.fetchedAt)) {
                guideCache.remove(streamId)
                return null
            }
            // A fresh short guide gives null but stays cached, so a caller that needs a full guide
            // goes to the network while banner reads keep using it.
            return guideState.listings.takeIf { guideState.isFull }
        }
    }

    /**
     * Banner lookup: answers from the cache at once, otherwise queues through fetchInternal.
     * ensureScope runs before the cache read so an account change never serves the previous
     * account's entry. onResult runs on the main thread, inline when the caller is already there.
     */
    fun fetchEpgAsync(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (EpgEntry?) -> Unit
    ) {
        ensureScope(dns, user)
        val entry = getCachedEpg(resolveStreamId(channel))
        if (entry != null) {
            postResult { onResult(entry) }
            return
        }
        fetchInternal(channel, dns, user, pass) { snapshot ->
            postResult { onResult(snapshot?.entry) }
        }
    }

    /**
     * Forces a network fetch by evicting both cache entries for the stream first; otherwise
     * fetchInternal would answer from either cache. A full guide is evicted too, so the next
     * fetchGuideAsync refetches it.
     */
    fun refreshEpgAsync(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (EpgEntry?) -> Unit
    ) {
        val scope = ensureScope(dns, user)
        val streamId = resolveStreamId(channel)
        // Rejecting before eviction leaves the caches untouched for an unusable request.
        if (streamId <= 0 || scope.isBlank() || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postResult { onResult(null) }
            return
        }
        synchronized(lock) {
            cache.remove(streamId)
            guideCache.remove(streamId)
        }
        fetchInternal(channel, dns, user, pass) { snapshot ->
            postResult { onResult(snapshot?.entry) }
        }
    }

    /**
     * Schedule lookup: only a full guide counts as a hit, otherwise fetchFullGuideInternal runs
     * its chain; an empty result reaches onResult as null.
     */
    fun fetchGuideAsync(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (List<EpgListing>?) -> Unit
    ) {
        ensureScope(dns, user)
        val streamId = resolveStreamId(channel)

        val cachedGuide = getCachedFullGuide(streamId)
        if (cachedGuide != null) {
            postResult { onResult(cachedGuide) }
            return
        }

        fetchFullGuideInternal(channel, dns, user, pass) { listings ->
            if (listings != null && listings.isNotEmpty()) {
                postResult { onResult(listings) }
            } else {
                postResult { onResult(null) }
            }
        }
    }

    /**
     * Carrega o guia completo e a entrada atual (banner) do mesmo canal.
     */
    fun fetchGuideAndEntryAsync(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (List<EpgListing>, EpgEntry?) -> Unit
    ) {
        // Both must be cached to skip the network; getCachedEpg rebuilds the entry from any fresh
        // guide, so a cached full guide with a current programme normally brings its entry with
        // it.
        ensureScope(dns, user)
        val streamId = resolveStreamId(channel)
        val cachedGuide = getCachedFullGuide(streamId)
        val cachedEntry = getCachedEpg(streamId)
        if (cachedGuide != null && cachedEntry != null) {
            postResult {
                onResult(cachedGuide, cachedEntry)
            }
            return
        }

        fetchFullGuideInternal(channel, dns, user, pass) { listings ->
            if (listings != null && listings.isNotEmpty()) {
                // Reads back the entry stored with the guide; buildEntry covers the case where the
                // cache was emptied in between.
                val entry = getCachedEpg(streamId) ?: buildEntry(listings)
                postResult { onResult(listings, entry) }
            } else {
                // Failure gives an empty list rather than null, so callers need no null check on
                // listings.
                postResult { onResult(emptyList(), null) }
            }
        }
    }

    /**
     * Loads a complete guide by trying each candidate id with get_simple_data_table, then, when
     * all fail, each candidate with get_short_epg limited to 1000 items, GET first and POST
     * second. Steps chain through transport callbacks, so one request is outstanding at a time and
     * onResult is reached once per chain: with the stored listings on the first usable response,
     * or null when candidates run out. These calls are neither queued nor merged with other
     * requests.
     */
    private fun fetchFullGuideInternal(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (List<EpgListing>?) -> Unit
    ) {
        val streamId = resolveStreamId(channel)
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postResult { onResult(null) }
            return
        }

        val cachedGuide = getCachedFullGuide(streamId)
        if (cachedGuide != null) {
            postResult { onResult(cachedGuide) }
            return
        }

        // Captured before any network call; results arriving after an account switch or clearCache
        // are then refused by storeAndFinishIfValid.
        val generation = synchronized(lock) { cacheGeneration }
        // The fallback keeps at least the resolved id, which is positive at this point.
        val candidates = epgStreamCandidates(channel).ifEmpty { listOf(streamId) }

        // Cleans a response (positive duration, duplicates by start|stop|decoded title dropped,
        // sorted by start), stores it as a full guide with its derived entry, and reports it.
        // Returns false without calling onResult when nothing is left or the generation moved, so
        // the caller tries the next source.
        fun storeAndFinishIfValid(
            listings: List<EpgListing>,
            source: String
        ): Boolean {
            val safeListings = listings
                .filter { listing -> listing.stopTimestamp > listing.startTimestamp }
                .distinctBy { listing ->
                    "${listing.startTimestamp}|${listing.stopTimestamp}|${decodeTitle(listing.title).orEmpty()}"
                }
                .sortedBy { it.startTimestamp }

            if (safeListings.isEmpty()) return false

            synchronized(lock) {
                // Once the generation has moved, every later attempt fails here too, so the chain
                // runs out and ends with null.
                if (generation != cacheGeneration) return false
                val fetchedAt = System.currentTimeMillis()
                guideCache[streamId] = GuideCacheState(
                    listings = safeListings,
                    fetchedAt = fetchedAt,
                    isFull = true
                )
                // The entry gets the guide's timestamp so both caches expire together.
                buildEntry(safeListings)?.let { entry ->
                    cache[streamId] = CacheState(entry, fetchedAt)
                }
                trimCachesLocked()
            }

            Log.d(TAG, "Guia completo ok stream=$streamId fonte=$source itens=${safeListings.size}")
            postResult { onResult(safeListings) }
            return true
        }

        // Final stage, walking the candidates again from index 0; the POST for a candidate is sent
        // only when its GET gives nothing storable.
        fun tryExtendedShortGuide(index: Int) {
            val candidate = candidates.getOrNull(index)
            if (candidate == null || candidate <= 0) {
                postResult { onResult(null) }
                return
            }

            // Último recurso: get_short_epg com limite 1000, por GET e depois por POST.
            EpgTransport.get(dns.trim(), user.trim(), pass.trim(), "get_short_epg", candidate, 1000) { getResult ->
                val parsed = if (getResult.successful) parseSnapshot(getResult.body) else null
                val listings = parsed?.listings.orEmpty()
                if (storeAndFinishIfValid(listings, "short_epg_limit_1000_get")) return@get

                EpgTransport.postShortEpg(dns.trim(), user.trim(), pass.trim(), candidate, 1000) { postResponse ->
                    val postParsed = if (postResponse.successful) parseSnapshot(postResponse.body) else null
                    if (!storeAndFinishIfValid(postParsed?.listings.orEmpty(), "short_epg_limit_1000_post")) {
                        tryExtendedShortGuide(index + 1)
                    }
                }
            }
        }

        // First stage: one get_simple_data_table GET per candidate; the failure reason is used
        // only for the log.
        fun tryCandidate(index: Int) {
            val candidate = candidates.getOrNull(index)
            if (candidate == null || candidate <= 0) {
                postResult { onResult(null) }
                return
            }

            // Primeiro tenta o guia completo (get_simple_data_table) para cada candidato.
            EpgTransport.get(
                dns.trim(),
                user.trim(),
                pass.trim(),
                "get_simple_data_table",
                candidate
            ) { getResult ->
                val parsed = if (getResult.successful) parseSnapshot(getResult.body) else null
                val listings = parsed?.listings.orEmpty()
                if (storeAndFinishIfValid(listings, "simple_data_okhttp_direct")) return@get

                val failureReason = when {
                    getResult.error != null -> "okhttp_${getResult.error}"
                    !getResult.successful -> "okhttp_http_${getResult.code}"
                    else -> "okhttp_vazio"
                }
                Log.w(TAG, "Guia completo sem dados stream=$candidate motivo=$failureReason")

                // After the last candidate the chain moves on to the short-guide stage instead of
                // failing.
                if (index + 1 < candidates.size) {
                    tryCandidate(index + 1)
                } else {
                    tryExtendedShortGuide(0)
                }
            }
        }

        tryCandidate(0)
    }

    /**
     * Derives the banner entry: the listing whose closed interval contains now, else the one
     * starting nearest to now, with next as the first later-starting listing in list order. E.g.
     * at now=1000 with [900..1100 A, 1100..1300 B], A is current (endpoints inclusive) and B next;
     * with only [2000..2100 C], C is current and next is null. Null when no listing has stop after
     * start.
     */
    fun buildEntry(listings: List<EpgListing>): EpgEntry? {
        val safeListings = listings
            .filter { it.stopTimestamp > it.startTimestamp }
            .distinctBy { listing ->
                "${listing.startTimestamp}|${listing.stopTimestamp}|${decodeTitle(listing.title).orEmpty()}"
            }
        if (safeListings.isEmpty()) return null

        val refNow = nowSeconds()
        val current = safeListings.find { refNow in it.startTimestamp..it.stopTimestamp }
            ?: safeListings.minByOrNull { abs(it.startTimestamp - refNow) }
            ?: return null
        // Relies on list order: with input sorted by start, as every caller here passes it, this
        // is the programme right after current.
        val next = safeListings.firstOrNull { it !== current && it.startTimestamp > current.startTimestamp }

        return EpgEntry(
            currentProgram = decodeTitle(current.title),
            nextProgram = decodeTitle(next?.title),
            currentStart = formatTs(current.startTimestamp),
            currentEnd = formatTs(current.stopTimestamp),
            startTimestamp = current.startTimestamp,
            stopTimestamp = current.stopTimestamp,
            fetchedAt = System.currentTimeMillis()
        )
    }

    /**
     * Elapsed share of the programme, clamped to 0..1; total is at least 1 second so a zero-length
     * entry cannot divide by zero. E.g. start 1000, stop 4600, now 2800 gives 1800 / 3600 = 0.5;
     * before start gives 0 and after stop 1.
     */
    fun getProgramProgress(entry: EpgEntry?): Float {
        if (entry == null) return 0f
        val total = (entry.stopTimestamp - entry.startTimestamp).coerceAtLeast(1L)
        val current = (nowSeconds() - entry.startTimestamp).coerceIn(0L, total)
        return (current.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    }

    /**
     * Gives a display title: the base64-decoded text when the input looks like base64 and decodes
     * to mostly printable characters, else the trimmed original; blank input or a blank result
     * gives null.
     */
    fun decodeTitle(raw: String?): String? {
        val original = raw?.trim().orEmpty()
        if (original.isBlank()) return null
        val compact = original.replace("\n", "").replace("\r", "")
        var decoded = ""
        if (looksLikeBase64(compact)) {
            runCatching {
                // Restores missing '=' padding: length 10 needs (4 - 2) % 4 = 2, length 12 needs
                // (4 - 0) % 4 = 0. A decode error leaves decoded empty, so the original is used.
                val padded = compact + "=".repeat((4 - compact.length % 4) % 4)
                String(Base64.decode(padded, Base64.DEFAULT)).trim()
            }.onSuccess { decoded = it }
        }
        val base = when {
            // The readability check keeps the original when ordinary text that happens to fit the
            // base64 alphabet decodes to mostly control characters.
            decoded.isNotBlank() && isReadable(decoded) -> decoded
            else -> original
        }
        return base.trim().ifBlank { null }
    }

    /**
     * Formats epoch seconds as local HH:mm; non-positive timestamps and formatting errors give an
     * empty string. A new formatter per call avoids sharing a SimpleDateFormat, which is not
     * thread-safe, across threads.
     */
    fun formatTs(timestampSeconds: Long): String {
        if (timestampSeconds <= 0L) return ""
        return runCatching {
            val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
            formatter.timeZone = TimeZone.getDefault()
            formatter.format(timestampSeconds * 1000L)
        }.getOrDefault("")
    }

    /**
     * Queued banner fetch behind fetchEpgAsync and refreshEpgAsync. Answers from either cache when
     * it can; otherwise it attaches the callback to an identical queued or in-flight key, or
     * queues a new request and starts drainQueue. The callback gets entry plus listings, or null
     * on invalid input or when every candidate fails.
     */
    internal fun fetchInternal(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (FetchSnapshot?) -> Unit
    ) {
        val streamId = resolveStreamId(channel)
        val scope = ensureScope(dns, user)
        if (streamId <= 0 || scope.isBlank() || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postResult { onResult(null) }
            return
        }

        synchronized(lock) {
            val cachedEntry = getCachedEpgLocked(streamId)
            val cachedGuide = getCachedGuideLocked(streamId)
            // Either cache is enough: a guide with no current programme still returns its listings
            // with a null entry.
            if (cachedEntry != null || cachedGuide != null) {
                postResult { onResult(FetchSnapshot(cachedEntry, cachedGuide ?: emptyList())) }
                return
            }

            // The generation is part of the key, so a request from before a reset never merges
            // with one after it.
            val key = RequestKey(scope, streamId, cacheGeneration)
            // Waiters on a queued key sit in pendingCallbacks; drainQueue later adds the queued
            // request's own callback to the same list, so all receive one result.
            if (key in inFlight || key in queuedKeys) {
                pendingCallbacks.getOrPut(key) { mutableListOf() }.add(onResult)
                return
            }

            queuedKeys.add(key)
            queue.addLast(
                EpgRequest(
                    channel = channel,
                    dns = dns.trim(),
                    user = user.trim(),
                    pass = pass.trim(),
                    scope = scope,
                    generation = cacheGeneration,
                    callback = onResult
                )
            )
        }
        // Called after the lock is released; drainQueue takes it again.
        drainQueue()
    }

    /**
     * Moves requests into flight while fewer than MAX_ACTIVE are active. Decisions are made under
     * the lock but collected in two lists, so callbacks are posted and network calls started after
     * it is released. A request ends here without network when its generation is stale or id
     * invalid (null to it and its waiters), its key is already in flight (callback joins the
     * waiters), or data was cached after it was queued.
     */
    private fun drainQueue() {
        val immediateCallbacks = mutableListOf<Pair<((FetchSnapshot?) -> Unit), FetchSnapshot?>>()
        val dispatchNow = mutableListOf<EpgRequest>()

        synchronized(lock) {
            while (activeRequests < MAX_ACTIVE && queue.isNotEmpty()) {
                val request = queue.removeFirst()
                val streamId = request.streamId
                val key = request.key
                queuedKeys.remove(key)

                if (streamId <= 0 || request.generation != cacheGeneration) {
                    immediateCallbacks.add(request.callback to null)
                    pendingCallbacks.remove(key)?.forEach { pending -> immediateCallbacks.add(pending to null) }
                    continue
                }

                if (key in inFlight) {
                    pendingCallbacks.getOrPut(key) { mutableListOf() }.add(request.callback)
                    continue
                }

                val cachedEntry = getCachedEpgLocked(streamId)
                val cachedGuide = getCachedGuideLocked(streamId)
                if (cachedEntry != null || cachedGuide != null) {
                    val snapshot = FetchSnapshot(cachedEntry, cachedGuide ?: emptyList())
                    immediateCallbacks.add(request.callback to snapshot)
                    pendingCallbacks.remove(key)?.forEach { pending -> immediateCallbacks.add(pending to snapshot) }
                    continue
                }

                // The dispatched request's own callback joins pendingCallbacks, so completeRequest
                // answers it like any other waiter.
                inFlight[key] = true
                activeRequests += 1
                pendingCallbacks.getOrPut(key) { mutableListOf() }.add(request.callback)
                dispatchNow.add(request)
            }
        }

        immediateCallbacks.forEach { (callback, snapshot) ->
            postResult { callback(snapshot) }
        }
        dispatchNow.forEach(::dispatch)
    }

    /**
     * Runs one queued request: for each candidate id a get_short_epg GET, then a POST when the GET
     * is empty or fails, then the next candidate. The first snapshot with an entry or listings
     * completes the request under its primary key, even when it came from another candidate id;
     * running out of candidates completes it with null. Each path ends in completeRequest, which
     * frees the slot in activeRequests.
     */
    private fun dispatch(req: EpgRequest) {
        val primaryKey = req.key
        val candidates = epgStreamCandidates(req.channel).ifEmpty {
            listOf(req.streamId)
        }

        fun tryNext(index: Int) {
            val candidate = candidates.getOrNull(index)
            if (candidate == null || candidate <= 0) {
                completeRequest(primaryKey, null)
                return
            }

            fun handleCandidateResult(source: String, snapshot: FetchSnapshot?): Boolean {
                // Success means an entry or a non-empty list; a null snapshot fails both, since
                // isNullOrEmpty is true for null.
                if (snapshot?.entry != null || !snapshot?.listings.isNullOrEmpty()) {
                    val count = snapshot?.listings?.size ?: 0
                    Log.d(TAG, "EPG ok stream=$candidate fonte=$source itens=$count")
                    completeRequest(primaryKey, snapshot)
                    return true
                }
                return false
            }

            // POST stage for the same candidate; previousReason carries the GET failure so the log
            // shows both.
            fun requestPostFallback(previousReason: String) {
                EpgTransport.postShortEpg(
                    dns = req.dns,
                    user = req.user,
                    pass = req.pass,
                    streamId = candidate
                ) { postResult: EpgTransport.RawResult ->
                    val postSnapshot = if (postResult.successful) parseSnapshot(postResult.body) else null
                    if (!handleCandidateResult("post_okhttp_direct", postSnapshot)) {
                        val reason = when {
                            postResult.error != null -> "post_${postResult.error}"
                            !postResult.successful -> "post_http_${postResult.code}"
                            else -> "post_vazio"
                        }
                        Log.w(TAG, "EPG sem dados stream=$candidate motivo=$previousReason|$reason")
                        if (index + 1 < candidates.size) {
                            tryNext(index + 1)
                        } else {
                            completeRequest(primaryKey, null)
                        }
                    }
                }
            }

            // Primeiro tenta get_short_epg por GET; o POST entra quando o GET
            // volta vazio ou falha.
            EpgTransport.get(
                dns = req.dns,
                user = req.user,
                pass = req.pass,
                action = "get_short_epg",
                streamId = candidate
            ) { getResult: EpgTransport.RawResult ->
                val getSnapshot = if (getResult.successful) parseSnapshot(getResult.body) else null
                if (!handleCandidateResult("get_okhttp_direct", getSnapshot)) {
                    val reason = when {
                        getResult.error != null -> "get_${getResult.error}"
                        !getResult.successful -> "get_http_${getResult.code}"
                        else -> "get_vazio"
                    }
                    requestPostFallback(reason)
                }
            }
        }

        tryNext(0)
    }

    private fun normalizeApiListing(input: com.vellenix.plus.EpgListing): EpgListing? {
        val start = firstTimestampSeconds(
            input.startTimestamp,
            input.start
        )
        val stop = firstTimestampSeconds(
            input.stopTimestamp,
            input.end
        )
        return if (start > 0L && stop > start) {
            EpgListing(
                id = input.id,
                epgId = input.epgId,
                title = input.title,
                start = input.start,
                end = input.end,
                description = input.description,
                startTimestamp = start,
                stopTimestamp = stop,
                nowPlaying = input.nowPlaying ?: 0,
                hasArchive = input.hasArchive ?: 0
            )
        } else {
            null
        }
    }

    /**
     * Finishes a dispatched key: frees its slot, caches the result if the generation still
     * matches, then delivers the snapshot to every waiter and drains the queue to refill the slot.
     * The slot is released only if the key was still in inFlight, so a completion after a reset
     * leaves the new count alone.
     */
    private fun completeRequest(key: RequestKey, snapshot: FetchSnapshot?) {
        val callbacks = synchronized(lock) {
            if (inFlight.remove(key) != null) {
                activeRequests = (activeRequests - 1).coerceAtLeast(0)
            }
            if (key.generation == cacheGeneration) {
                // The entry keeps its own fetchedAt from buildEntry, so it expires on its own
                // clock.
                snapshot?.entry?.let { entry ->
                    cache[key.streamId] = CacheState(entry, entry.fetchedAt)
                }
                snapshot?.listings?.takeIf { listings -> listings.isNotEmpty() }?.let { listings ->
                    // get_short_epg nunca substitui guia completo já confirmado.
                    val currentGuide = guideCache[key.streamId]
                    // Short listings replace a cached guide only when it is missing, already
                    // short, or stale; a fresh full guide is kept.
                    if (currentGuide == null || !currentGuide.isFull || !isFresh(currentGuide.fetchedAt)) {
                        guideCache[key.streamId] = GuideCacheState(
                            listings = listings,
                            fetchedAt = System.currentTimeMillis(),
                            isFull = false
                        )
                    }
                }
                trimCachesLocked()
            }
            pendingCallbacks.remove(key).orEmpty()
        }
        // Called after the lock is released; with a null snapshot every waiter receives null.
        callbacks.forEach { callback ->
            postResult { callback(snapshot) }
        }
        drainQueue()
    }

    /**
     * Turns a response body into listings sorted by start plus the entry built from them. Null for
     * a blank body or when no listing survives; malformed JSON arrives here as an empty list.
     */
    internal fun parseSnapshot(body: String): FetchSnapshot? {
        if (body.isBlank()) return null
        val parsed = parseShortEpgResponse(body)
        val listings = parsed.epgListings.orEmpty()
        val safeListings = listings
            .filter { it.stopTimestamp > it.startTimestamp }
            .sortedBy { it.startTimestamp }
        val entry = buildEntry(safeListings)
        // buildEntry is null only for an empty list here, so null is returned exactly when no
        // valid listing was found.
        return if (entry == null && safeListings.isEmpty()) null else FetchSnapshot(entry, safeListings)
    }

    /**
     * Accepts a JSON object, searched for a listings array, or a bare JSON array; other text or a
     * JSON syntax error gives an empty list instead of an exception.
     */
    private fun parseShortEpgResponse(body: String): ShortEpgResponse {
        val trimmed = body.trim()
        if (trimmed.isBlank()) return ShortEpgResponse(emptyList())
        return try {
            when {
                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    ShortEpgResponse(parseListingsArray(findListingsArray(root) ?: JSONArray()))
                }
                trimmed.startsWith("[") -> {
                    ShortEpgResponse(parseListingsArray(JSONArray(trimmed)))
                }
                else -> ShortEpgResponse(emptyList())
            }
        } catch (e: Exception) {
            ShortEpgResponse(emptyList())
        }
    }

    /**
     * Checks the known listing keys in fixed order, recursing into nested objects down to depth 3.
     * An array value is returned as is; an object value is searched first and then read as a map
     * whose object values form the array, e.g. {"epg_listings":{"a":{...},"b":{...}}} gives
     * [{...},{...}].
     */
    private fun findListingsArray(root: JSONObject, depth: Int = 0): JSONArray? {
        if (depth > 3) return null
        val names = arrayOf("epg_listings", "epgListings", "listings", "data", "epg")
        names.forEach { name ->
            if (root.has(name) && !root.isNull(name)) {
                when (val value = root.opt(name)) {
                    is JSONArray -> return value
                    is JSONObject -> {
                        findListingsArray(value, depth + 1)?.let { return it }
                        val array = JSONArray()
                        val keys = value.keys()
                        while (keys.hasNext()) {
                            (value.opt(keys.next()) as? JSONObject)?.let(array::put)
                        }
                        if (array.length() > 0) return array
                    }
                }
            }
        }
        return null
    }

    /**
     * Builds listings from the array's object elements, skipping other elements and items without
     * a positive start and a stop after it. For each field the listed names are tried in order.
     */
    private fun parseListingsArray(array: JSONArray): List<EpgListing> {
        val output = LinkedHashMap<String, EpgListing>()
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index) ?: continue
            val start = firstTimestampSeconds(obj.opt("start_timestamp"), obj.opt("startTimestamp"), obj.opt("start"))
            val stop = firstTimestampSeconds(obj.opt("stop_timestamp"), obj.opt("stopTimestamp"), obj.opt("end"))
            if (start <= 0L || stop <= start) continue
            val item = EpgListing(
                id = optString(obj, "id", "listing_id"),
                epgId = optString(obj, "epg_id", "epgId"),
                title = optString(obj, "title", "name", "program"),
                start = optString(obj, "start", "start_time"),
                end = optString(obj, "end", "stop", "stop_time"),
                description = optString(obj, "description", "desc", "plot"),
                startTimestamp = start,
                stopTimestamp = stop,
                nowPlaying = firstInt(obj, "now_playing", "nowPlaying"),
                hasArchive = firstInt(obj, "has_archive", "hasArchive")
            )
            // Items with the same start, stop and decoded title collapse: LinkedHashMap keeps the
            // first item's position but the last item's values.
            output[listOf(item.startTimestamp, item.stopTimestamp, decodeTitle(item.title).orEmpty()).joinToString("|")] = item
        }
        return output.values.toList()
    }

    /**
     * Called only under lock. Rebuilding from a fresh guide comes first so the current programme
     * follows the clock, and the stored entry is used only when no guide gives one.
     */
    private fun getCachedEpgLocked(streamId: Int): EpgEntry? {
        rebuildEntryFromGuideLocked(streamId)?.let { return it }
        val cacheState = cache[streamId] ?: return null
        if (!isFresh(cacheState.fetchedAt)) {
            cache.remove(streamId)
            return null
        }
        return cacheState.entry
    }

    /**
     * The rebuilt entry is written back with the guide's fetchedAt, so it cannot outlive the
     * guide. A stale guide is dropped; a guide that gives no entry returns null and leaves the
     * stored entry in place.
     */
    private fun rebuildEntryFromGuideLocked(streamId: Int): EpgEntry? {
        val guideState = guideCache[streamId] ?: return null
        if (!isFresh(guideState.fetchedAt)) {
            guideCache.remove(streamId)
            return null
        }
        val entry = buildEntry(guideState.listings) ?: return null
        cache[streamId] = CacheState(entry, guideState.fetchedAt)
        return entry
    }

    private fun getCachedGuideLocked(streamId: Int): List<EpgListing>? {
        val guideState = guideCache[streamId] ?: return null
        if (!isFresh(guideState.fetchedAt)) {
            guideCache.remove(streamId)
            return null
        }
        return guideState.listings
    }

    /**
     * Like a scope change, but the scope is forgotten too, so the next call with any non-blank
     * account resets once more.
     */
    fun clearCache() {
        synchronized(lock) {
            cacheGeneration += 1L
            queue.clear()
            queuedKeys.clear()
            inFlight.clear()
            pendingCallbacks.clear()
            cache.clear()
            guideCache.clear()
            activeRequests = 0
            cacheScope = ""
        }
    }

    /**
     * Evicts the least recently accessed streams until each map holds at most maxItems (240);
     * access order comes from the maps' constructors.
     */
    private fun trimCachesLocked(maxItems: Int = 240) {
        while (cache.size > maxItems) {
            val iterator = cache.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
        while (guideCache.size > maxItems) {
            val iterator = guideCache.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
    }

    /**
     * A fetchedAt of 0 or less counts as stale; a clock moved backwards gives a negative age,
     * which counts as fresh.
     */
    private fun isFresh(fetchedAt: Long): Boolean {
        if (fetchedAt <= 0L) return false
        return System.currentTimeMillis() - fetchedAt <= CACHE_TTL_MS
    }

    /**
     * First argument that parses to a positive epoch second wins, so the order of arguments sets
     * the priority between fields.
     */
    private fun firstTimestampSeconds(vararg values: Any?): Long {
        values.forEach { value ->
            val ts = parseTimestampSeconds(value)
            if (ts > 0L) return ts
        }
        return 0L
    }

    /**
     * Accepts numbers, numeric strings and several date-time text forms, returning epoch seconds
     * or 0. Numbers are truncated to Long and, like numeric strings, read as milliseconds when
     * above 9,999,999,999.
     */
    private fun parseTimestampSeconds(value: Any?): Long {
        val raw = when (value) {
            null -> return 0L
            is Number -> value.toLong()
            else -> value.toString().trim()
        }

        if (raw is Long) {
            return normalizeEpochSeconds(raw)
        }

        val text = raw as String
        if (text.isBlank()) return 0L
        text.toLongOrNull()?.let { return normalizeEpochSeconds(it) }

        // Tried in order with the device time zone and lenient parsing; the first positive result
        // wins, and the X patterns use the offset written in the text instead of the device zone.
        val patterns = arrayOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm"
        )
        patterns.forEach { pattern ->
            val parsed = runCatching {
                val formatter = SimpleDateFormat(pattern, Locale.getDefault())
                formatter.timeZone = TimeZone.getDefault()
                formatter.isLenient = true
                formatter.parse(text)?.time ?: 0L
            }.getOrDefault(0L)
            if (parsed > 0L) return parsed / 1000L
        }
        return 0L
    }

    private fun normalizeEpochSeconds(value: Long): Long {
        // Above 9,999,999,999 the value is read as milliseconds: 1,700,000,000,000 becomes
        // 1,700,000,000, while 1,700,000,000 is kept.
        return if (value > 9_999_999_999L) value / 1000L else value
    }

    /**
     * At least 8 characters from the base64 alphabet with up to two trailing '='; the length need
     * not be a multiple of 4 because decodeTitle pads.
     */
    private fun looksLikeBase64(value: String): Boolean {
        if (value.length < 8) return false
        return Regex("""^[A-Za-z0-9+/]*={0,2}$""").matches(value)
    }

    /**
     * Readable means at least 80% of characters are newline, carriage return, tab or non-control
     * characters other than the U+FFFD replacement character:
     * 10 characters need 8 such.
     */
    private fun isReadable(value: String): Boolean {
        if (value.isBlank()) return false
        val printable = value.count { ch -> ch == '\n' || ch == '\r' || ch == '\t' || (!Character.isISOControl(ch) && ch != '\uFFFD') }
        return printable >= value.length * 0.8f
    }

    /**
     * First key holding non-blank text wins; blank values fall through to later keys, and JSON
     * null counts as absent.
     */
    private fun optString(obj: JSONObject, vararg keys: String): String? {
        keys.forEach { key ->
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.optString(key).trim()
                if (value.isNotBlank()) return value
                val fallback = obj.opt(key)?.toString()?.trim().orEmpty()
                if (fallback.isNotBlank()) return fallback
            }
        }
        return null
    }

    /**
     * First key holding a number (truncated to Int) or an integer string wins; other types and
     * unparsable strings fall through, and 0 is the default.
     */
    private fun firstInt(obj: JSONObject, vararg keys: String): Int {
        keys.forEach { key ->
            if (obj.has(key) && !obj.isNull(key)) {
                when (val value = obj.opt(key)) {
                    is Number -> return value.toInt()
                    is String -> value.trim().toIntOrNull()?.let { return it }
                }
            }
        }
        return 0
    }

    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000L

    /**
     * Runs the action inline on the main thread, otherwise posts it; a caller on the main thread
     * can therefore receive its callback before the async call returns.
     */
    internal fun postResult(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    /**
     * Banner data for one programme: decoded titles, HH:mm times for display, epoch-second bounds
     * for progress, and fetchedAt in milliseconds for freshness.
     */
    data class EpgEntry(
        val currentProgram: String?,
        val nextProgram: String?,
        val currentStart: String,
        val currentEnd: String,
        val startTimestamp: Long,
        val stopTimestamp: Long,
        val fetchedAt: Long
    )

    /**
     * One programme; timestamps are epoch seconds, and title may still be base64 until decodeTitle
     * runs.
     */
    data class EpgListing(
        val id: String? = null,
        val epgId: String? = null,
        val title: String? = null,
        val start: String? = null,
        val end: String? = null,
        val description: String? = null,
        val startTimestamp: Long = 0L,
        val stopTimestamp: Long = 0L,
        val nowPlaying: Int = 0,
        val hasArchive: Int = 0
    )

    /**
     * parseShortEpgResponse always fills epgListings, empty on failure.
     */
    data class ShortEpgResponse(
        val epgListings: List<EpgListing>? = null
    )

    /**
     * id is 0 when the URL holds nothing usable.
     */
    private data class UrlStreamId(
        val id: Int,
        val strong: Boolean
    )

    /**
     * fetchedAt is in milliseconds and checked by isFresh.
     */
    private data class CacheState(
        val entry: EpgEntry,
        val fetchedAt: Long
    )

    /**
     * isFull is set only by fetchFullGuideInternal; completeRequest stores short listings with
     * false.
     */
    private data class GuideCacheState(
        val listings: List<EpgListing>,
        val fetchedAt: Long,
        val isFull: Boolean = false
    )

    /**
     * entry can be null while listings is non-empty; listings is empty rather than null when
     * nothing was found.
     */
    internal data class FetchSnapshot(
        val entry: EpgEntry?,
        val listings: List<EpgListing>
    )

    /**
     * Identity of a banner fetch; equality covers all three fields, so the same stream under
     * another scope or generation is a separate request.
     */
    internal data class RequestKey(
        val scope: String,
        val streamId: Int,
        val generation: Long
    )

    /**
     * Queued banner fetch carrying trimmed credentials and the generation current when it was
     * queued.
     */
    internal data class EpgRequest(
        val channel: LiveItem,
        val dns: String,
        val user: String,
        val pass: String,
        val scope: String,
        val generation: Long,
        val callback: (FetchSnapshot?) -> Unit
    ) {
        // Derived with the same resolveStreamId as fetchInternal, so key equals the key that
        // fetchInternal added to queuedKeys.
        val streamId: Int = resolveStreamId(channel)
        val key: RequestKey = RequestKey(scope, streamId, generation)
    }
}
