/*
 * Fetches short programme-guide listings per stream id through EpgTransport, caches them for ten
 * minutes and hands results to callbacks on the main thread. fetchAsync and fetchGuideAsync first
 * try the TTL caches; on a miss they register the callback under the stream id and enqueue one
 * shared FetchTask. enqueueLocked merges repeated ids and bounds the queue, and drainQueueLocked
 * runs at most two fetches at once. Each fetch ends in finishFetch, which caches the parsed guide
 * and a derived EpgEntry, answers every waiting callback for that id and starts the next queued
 * task. All mutable state is guarded by lock.
 */
package com.vellenix.plus.mobile

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.util.ArrayDeque
import java.util.HashMap
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Being a singleton, its caches, queue and counters are shared by every caller in the process.
 */
object EpgManager {

    /**
     * Timestamps are milliseconds after normalizeTimestamp; startTimestamp 0 marks the placeholder
     * that finishFetch stores when no programme could be derived, and fetchedAt drives the TTL
     * check.
     */
    data class EpgEntry(
        val currentProgram: String?,
        val nextProgram: String?,
        val startTimestamp: Long,
        val stopTimestamp: Long,
        val fetchedAt: Long
    )

    private data class GuideCacheEntry(
        val items: List<EpgGuideItem>,
        val fetchedAt: Long
    )

    /**
     * 600000 ms; entries older than this are removed lazily when read.
     */
    private const val TTL_MS = 10 * 60 * 1000L
    private const val MAX_CONCURRENT = 2
    private const val MAX_QUEUE = 24
    /**
     * Limit applied separately to entryCache and guideCache by pruneCacheLocked.
     */
    private const val MAX_CACHE_ITEMS = 220

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    private val entryCache = HashMap<Int, EpgEntry>()
    private val guideCache = HashMap<Int, GuideCacheEntry>()
    /**
     * Several callers asking for the same id wait here on one fetch; finishFetch removes and
     * answers the whole list.
     */
    private val pendingEntryCallbacks = HashMap<Int, MutableList<(EpgEntry?) -> Unit>>()
    private val pendingGuideCallbacks = HashMap<Int, MutableList<(List<EpgGuideItem>) -> Unit>>()

    private val queue = ArrayDeque<FetchTask>()
    /**
     * An id sits in at most one of these sets, and enqueueLocked checks both so a waiting or
     * running id is not fetched twice.
     */
    private val queuedStreamIds = HashSet<Int>()
    private val inFlightStreamIds = HashSet<Int>()

    /**
     * Number of running fetches; drainQueueLocked starts no more once it reaches MAX_CONCURRENT.
     */
    private var activeCount = 0

    /**
     * Example: an entry fetched 660000 ms ago exceeds TTL_MS, so it is removed and null is
     * returned, forcing a new fetch.
     */
    fun getCached(streamId: Int): EpgEntry? {
        if (streamId <= 0) return null
        synchronized(lock) {
            val cached = entryCache[streamId] ?: return null
            if (System.currentTimeMillis() - cached.fetchedAt > TTL_MS) {
                entryCache.remove(streamId)
                return null
            }
            return cached
        }
    }

    /**
     * Invalid input yields null; a cache hit is delivered without queuing; otherwise the callback
     * waits for finishFetch.
     */
    fun fetchAsync(
        streamId: Int,
        dns: String,
        user: String,
        pass: String,
        callback: (EpgEntry?) -> Unit
    ) {
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postEntry(callback, null)
            return
        }

        getCached(streamId)?.let {
            postEntry(callback, it)
            return
        }

        synchronized(lock) {
            // The callback is registered before enqueueing, so even when the task is dropped as a
            // duplicate, the fetch already queued or running for this id still answers it.
            pendingEntryCallbacks.getOrPut(streamId) { mutableListOf() }.add(callback)
            // If a task for this id already exists, these credentials are ignored and the earlier
            // task's are used.
            enqueueLocked(FetchTask(streamId, dns, user, pass))
        }
    }

    /**
     * Uses the same queue and tasks as fetchAsync, so an entry request and a guide request for one
     * id share a single network fetch.
     */
    fun fetchGuideAsync(
        streamId: Int,
        dns: String,
        user: String,
        pass: String,
        callback: (List<EpgGuideItem>) -> Unit
    ) {
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postGuide(callback, emptyList())
            return
        }

        getCachedGuide(streamId)?.let {
            postGuide(callback, it)
            return
        }

        synchronized(lock) {
            pendingGuideCallbacks.getOrPut(streamId) { mutableListOf() }.add(callback)
            enqueueLocked(FetchTask(streamId, dns, user, pass))
        }
    }

    /**
     * Example: start 1000, stop 5000, now 2000 gives 1000 / 4000 = 0.25; times before start clamp
     * to 0 and after stop to 1, and placeholder entries give 0.
     */
    fun getProgress(entry: EpgEntry?): Float {
        if (entry == null) return 0f
        val start = entry.startTimestamp
        val stop = entry.stopTimestamp
        if (start <= 0L || stop <= start) return 0f
        val now = System.currentTimeMillis()
        val span = (stop - start).toFloat()
        return ((now - start).toFloat() / span).coerceIn(0f, 1f)
    }

    /**
     * Callbacks are gathered under the lock and posted only after it is released.
     */
    fun clearCache() {
        val entryCallbacks = ArrayList<(EpgEntry?) -> Unit>()
        val guideCallbacks = ArrayList<(List<EpgGuideItem>) -> Unit>()
        synchronized(lock) {
            entryCache.clear()
            guideCache.clear()
            // Callers waiting on queued fetches receive empty results; running fetches finish normally.
            for (streamId in queuedStreamIds) {
                pendingEntryCallbacks.remove(streamId)?.let { entryCallbacks.addAll(it) }
                pendingGuideCallbacks.remove(streamId)?.let { guideCallbacks.addAll(it) }
            }
            queue.clear()
            queuedStreamIds.clear()
        }
        entryCallbacks.forEach { cb -> postEntry(cb, null) }
        guideCallbacks.forEach { cb -> postGuide(cb, emptyList()) }
    }

    /**
     * Caller must hold lock.
     */
    private fun enqueueLocked(task: FetchTask) {
        if (queuedStreamIds.contains(task.streamId) || inFlightStreamIds.contains(task.streamId)) return
        // When 24 tasks wait, the oldest is discarded and its callbacks are posted null or empty
        // so they are not left waiting; the new task still goes to the tail.
        if (queue.size >= MAX_QUEUE) {
            // Drop the oldest queued request to make room
            queue.pollFirst()?.let { removed ->
                queuedStreamIds.remove(removed.streamId)
                pendingEntryCallbacks.remove(removed.streamId)?.forEach { cb -> mainHandler.post { cb(null) } }
                pendingGuideCallbacks.remove(removed.streamId)?.forEach { cb -> mainHandler.post { cb(emptyList()) } }
            }
        }
        queue.addLast(task)
        queuedStreamIds.add(task.streamId)
        drainQueueLocked()
    }

    /**
     * Takes tasks in FIFO order, moving each id from queued to in-flight before starting it.
     */
    private fun drainQueueLocked() {
        while (activeCount < MAX_CONCURRENT) {
            val next = queue.pollFirst() ?: return
            queuedStreamIds.remove(next.streamId)
            inFlightStreamIds.add(next.streamId)
            activeCount++
            startFetch(next)
        }
    }

    /**
     * Any throw from the transport or parser becomes an empty list, so finishFetch always runs and
     * the slot counted in activeCount is released.
     */
    private fun startFetch(task: FetchTask) {
        try {
            EpgTransport.fetchShortEpg(task.dns, task.user, task.pass, task.streamId) { raw ->
                val guideItems = try {
                    parseGuideItems(raw)
                } catch (_: Throwable) {
                    emptyList()
                }
                finishFetch(task.streamId, guideItems)
            }
        } catch (_: Throwable) {
            finishFetch(task.streamId, emptyList())
        }
    }

    /**
     * An empty result is cached too, so a failed fetch is served from cache as empty until the TTL
     * expires.
     */
    private fun finishFetch(streamId: Int, freshGuideItems: List<EpgGuideItem>) {
        val entryResult: EpgEntry?
        val guideResult: List<EpgGuideItem>
        val entryCallbacks: List<(EpgEntry?) -> Unit>
        val guideCallbacks: List<(List<EpgGuideItem>) -> Unit>
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val trimmedGuide = freshGuideItems.take(120)

            guideCache[streamId] = GuideCacheEntry(trimmedGuide, now)

            val entry = buildEntry(trimmedGuide, now)
            // With no usable items a placeholder with zero timestamps is stored instead of null.
            entryCache[streamId] = entry ?: EpgEntry(
                currentProgram = null,
                nextProgram = null,
                startTimestamp = 0L,
                stopTimestamp = 0L,
                fetchedAt = now
            )
            pruneCacheLocked()

            entryResult = entryCache[streamId]
            guideResult = guideCache[streamId]?.items.orEmpty()
            entryCallbacks = pendingEntryCallbacks.remove(streamId).orEmpty().toList()
            guideCallbacks = pendingGuideCallbacks.remove(streamId).orEmpty().toList()

            // Frees this fetch's slot and immediately starts the next queued task, if any.
            inFlightStreamIds.remove(streamId)
            // coerceAtLeast stops the count going negative.
            activeCount = (activeCount - 1).coerceAtLeast(0)
            drainQueueLocked()
        }

        // Each callback gets the same result objects read back from the caches.
        entryCallbacks.forEach { cb -> postEntry(cb, entryResult) }
        guideCallbacks.forEach { cb -> postGuide(cb, guideResult) }
    }

    /**
     * Same lazy TTL expiry as getCached, applied to the guide list.
     */
    private fun getCachedGuide(streamId: Int): List<EpgGuideItem>? {
        if (streamId <= 0) return null
        synchronized(lock) {
            val cached = guideCache[streamId] ?: return null
            if (System.currentTimeMillis() - cached.fetchedAt > TTL_MS) {
                guideCache.remove(streamId)
                return null
            }
            return cached.items
        }
    }

    /**
     * Example with items 10:00-11:00 and 11:00-12:00: at 10:30 the first is current and the second
     * next; at 09:00 the first upcoming item is chosen; after 12:00 none matches and index 0 is
     * used. Relies on items being sorted by start.
     */
    private fun buildEntry(items: List<EpgGuideItem>, fetchedAt: Long): EpgEntry? {
        if (items.isEmpty()) return null
        val now = System.currentTimeMillis()

        // Prefer the airing programme, then the next upcoming one, else the first item
        val currentIndex = items.indexOfFirst { item ->
            item.startTimestamp > 0L &&
                item.stopTimestamp > item.startTimestamp &&
                now in item.startTimestamp until item.stopTimestamp
        }.let { idx ->
            if (idx >= 0) idx
            else items.indexOfFirst { it.startTimestamp > now }.takeIf { it >= 0 } ?: 0
        }

        val current = items.getOrNull(currentIndex) ?: return null
        val next = items.getOrNull(currentIndex + 1)

        return EpgEntry(
            currentProgram = current.title.takeIf { it.isNotBlank() },
            nextProgram = next?.title?.takeIf { it.isNotBlank() },
            startTimestamp = current.startTimestamp,
            stopTimestamp = current.stopTimestamp,
            fetchedAt = fetchedAt
        )
    }

    /**
     * Accepts either a bare array or an object holding one of three array keys; other text yields
     * empty, and malformed JSON throws into startFetch's catch.
     */
    private fun parseGuideItems(raw: String?): List<EpgGuideItem> {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return emptyList()

        val listings = when {
            text.startsWith("{") -> {
                val obj = JSONObject(text)
                obj.optJSONArray("epg_listings")
                    ?: obj.optJSONArray("epg")
                    ?: obj.optJSONArray("data")
            }
            text.startsWith("[") -> JSONArray(text)
            else -> null
        } ?: return emptyList()

        val mapped = ArrayList<EpgGuideItem>(minOf(listings.length(), 120))
        for (index in 0 until listings.length()) {
            // Non-object array elements are skipped.
            val entry = listings.optJSONObject(index) ?: continue

            val rawTitle = firstNonBlank(
                entry.optString("title", ""),
                entry.optString("name", ""),
                entry.optString("programme", "")
            )
            // Items whose title is blank after the Base64 check are dropped.
            val title = decodeMaybeBase64(rawTitle).orEmpty().trim()
            if (title.isBlank()) continue

            val rawDesc = firstNonBlank(
                entry.optString("description", ""),
                entry.optString("desc", ""),
                entry.optString("plot", "")
            )
            val description = decodeMaybeBase64(rawDesc).orEmpty().trim()

            val startTs = normalizeTimestamp(
                readLong(entry, "start_timestamp", "start", "start_time")
            )
            val stopTs = normalizeTimestamp(
                readLong(entry, "stop_timestamp", "stop", "end", "end_timestamp", "stop_time")
            )
            // Items lacking a positive start or a stop after start are dropped.
            if (startTs <= 0L || stopTs <= startTs) continue

            mapped += EpgGuideItem(
                title = title.take(180),
                description = description.take(600),
                startTimestamp = startTs,
                stopTimestamp = stopTs
            )
        }

        // Sorting lets buildEntry treat the following item as the next programme; the result is
        // capped at 120.
        return mapped
            .sortedBy { it.startTimestamp }
            .take(120)
    }

    private fun firstNonBlank(vararg values: String): String {
        for (value in values) {
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * The first key holding a number or an integer string wins; non-numeric strings fall through
     * to the next key, and 0 is returned when none match. Fractional numbers are truncated by
     * toLong.
     */
    private fun readLong(obj: JSONObject, vararg keys: String): Long {
        for (key in keys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            val value = obj.opt(key)
            when (value) {
                is Number -> return value.toLong()
                is String -> {
                    val parsed = value.trim().toLongOrNull()
                    if (parsed != null) return parsed
                }
            }
        }
        return 0L
    }

    /**
     * Only text whose length is a multiple of four and uses the Base64 alphabet is decoded, so
     * ordinary words of such length also pass the shape check and rely on the validity test below
     * to be kept.
     */
    private fun decodeMaybeBase64(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null

        val maybeBase64 = value.length % 4 == 0 && value.matches(Regex("^[A-Za-z0-9+/=]+$"))
        if (!maybeBase64) return value

        return try {
            val decoded = String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8).trim()
            // Decoded text is kept only when it is non-blank and has no control characters other
            // than newline, carriage return and tab, or replacement characters. Otherwise the raw
            // value is returned.
            val hasControlChars = decoded.any { (it.isISOControl() && it != '\n' && it != '\r' && it != '\t') || it == '\uFFFD' }
            if (decoded.isBlank() || hasControlChars) value else decoded
        } catch (_: Throwable) {
            value
        }
    }

    /**
     * Evicts the entry with the oldest fetchedAt, one linear scan per removal; a single insert per
     * fetch usually means at most one eviction.
     */
    private fun pruneCacheLocked() {
        while (entryCache.size > MAX_CACHE_ITEMS) {
            val oldestKey = entryCache.minByOrNull { it.value.fetchedAt }?.key ?: break
            entryCache.remove(oldestKey)
        }
        while (guideCache.size > MAX_CACHE_ITEMS) {
            val oldestKey = guideCache.minByOrNull { it.value.fetchedAt }?.key ?: break
            guideCache.remove(oldestKey)
        }
    }

    /**
     * Runs the callback directly when already on the main thread, otherwise posts it there.
     */
    private fun postEntry(callback: (EpgEntry?) -> Unit, entry: EpgEntry?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback(entry)
        } else {
            mainHandler.post { callback(entry) }
        }
    }

    private fun postGuide(callback: (List<EpgGuideItem>) -> Unit, items: List<EpgGuideItem>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback(items)
        } else {
            mainHandler.post { callback(items) }
        }
    }

    /**
     * Example: 1700000000 is below the threshold and becomes 1700000000000, while values of
     * 100000000000 or more are kept as milliseconds.
     */
    private fun normalizeTimestamp(value: Long): Long {
        if (value <= 0L) return 0L
        // Values below this are treated as seconds and converted to milliseconds
        return if (value < 100_000_000_000L) value * 1000L else value
    }

    /**
     * Deduplication uses streamId alone through the id sets, not this class's equality.
     */
    private data class FetchTask(
        val streamId: Int,
        val dns: String,
        val user: String,
        val pass: String
    )
}
