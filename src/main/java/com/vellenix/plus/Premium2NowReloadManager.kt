/*
 * Runs a per-channel clock that warms the next program's EPG entry and TMDB metadata shortly
 * before the current program ends, then swaps it in just after the end. start ties all state to a
 * scope built from the saved credentials and then calls rescheduleAll. scheduleItem arms timers on
 * one clock thread, while prepareNext, rollover and the refresh callbacks do their I/O on a
 * two-thread worker pool. Prepared candidates are stored in Premium2NowReloadCache;
 * promotePreparedIfReady copies them into the prefetch cache, bumps visibleVersion and arms the
 * next cycle. The maps below are keyed by item key and shared between the clock thread and the
 * workers.
 */
package com.vellenix.plus

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Pre-aquecedor por horário de término do programa.
 * Não usa loop global curto e não consulta EPG por repetição cega.
 */
object Premium2NowReloadManager {
    /**
     * Warm-up fires this long before the program's stop time, so the next title's metadata can be
     * fetched before the swap.
     */
    private const val PREPARE_BEFORE_END_MS = 75_000L
    /**
     * Commit runs this long after the stop time; an end that falls within this margin of now
     * counts as already reached.
     */
    private const val COMMIT_GRACE_MS = 1_200L
    /**
     * Retry delays double from this base: 8 s, 16 s, 32 s, then 64 s, which RETRY_MAX_MS caps to
     * 60 s.
     */
    private const val RETRY_MIN_MS = 8_000L
    private const val RETRY_MAX_MS = 60_000L
    /**
     * Slow recheck interval for items that have no current title or no usable stop time.
     */
    private const val UNKNOWN_END_RECHECK_MS = 3 * 60_000L

    /**
     * A single thread, so timer callbacks run one at a time; the heavy work is handed to worker.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "premium2-epg-reload-clock").apply {
            // Daemon, so this thread does not keep the process alive.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    // Duas threads para o trabalho de I/O do reload.
    private val worker: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "premium2-epg-reload-io").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }

    /**
     * Holds the commit, retry or unknown-end future for each key; prepare futures are not tracked
     * here.
     */
    private val scheduled = ConcurrentHashMap<String, ScheduledFuture<*>>()
    /**
     * Last armed "normalized title|end ms" per key, so an unchanged program is not rescheduled.
     */
    private val scheduleToken = ConcurrentHashMap<String, String>()
    /**
     * Keys with a rollover or unknown-end refresh running; add() returning false makes a second
     * one return at once.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    /**
     * Consecutive failed rollovers per key; feeds the backoff and is reset on promotion.
     */
    private val retryCount = ConcurrentHashMap<String, Int>()
    /**
     * Incremented on every promotion, so callers of version() can see that some item changed.
     */
    private val visibleVersion = AtomicInteger(0)
    /**
     * Blank until start finds complete credentials; scopeMatches fails while it is blank.
     */
    @Volatile private var activeScope: String = ""

    /**
     * Without readable, complete credentials it returns before touching any state or scheduling
     * anything.
     */
    fun start(context: Context) {
        val app = context.applicationContext
        val scope = runCatching { AuthSessionManager.getSavedCredentials(app) }
            .getOrNull()
            ?.takeIf { it.isComplete() }
            ?.let { scopeOf(it.dns, it.username) }
            ?: return

        // Double-checked under the lock. On a scope change every pending future is cancelled
        // without interrupting tasks already running, and all maps are cleared. The reload cache
        // is cleared only when an earlier scope existed.
        if (scope != activeScope) synchronized(this) {
            if (scope != activeScope) {
                scheduled.values.forEach { it.cancel(false) }
                scheduled.clear()
                scheduleToken.clear()
                inFlight.clear()
                retryCount.clear()
                if (activeScope.isNotBlank()) Premium2NowReloadCache.clearAll(app)
                activeScope = scope
            }
        }

        // Runs even when the scope is unchanged; the token check in scheduleItem keeps repeated
        // calls from re-arming timers that are still pending.
        rescheduleAll(app)
    }

    fun version(): Int = visibleVersion.get()

    fun rescheduleAll(context: Context) {
        val app = context.applicationContext
        val cached = Premium2NowPrefetch.readCached(app)
        if (cached.isEmpty()) return
        cached.values.forEach { scheduleItem(app, it) }
    }

    /**
     * Chooses a path for one item: the slow recheck when the title or end is unknown, an immediate
     * rollover when the end has passed, or otherwise a prepare timer plus a commit timer.
     */
    private fun scheduleItem(context: Context, item: Premium2NowPrefetch.CachedItem) {
        val epg = item.epg
        if (epg == null) {
            scheduleUnknownEnd(context, item.key)
            return
        }

        val currentProgram = epg.currentProgram?.trim().orEmpty()
        if (currentProgram.isBlank()) {
            scheduleUnknownEnd(context, item.key)
            return
        }

        // stopTimestamp is in seconds: 3600 becomes 3_600_000 ms. Zero or negative values count as
        // unknown.
        val endMs = epg.stopTimestamp.takeIf { it > 0L }?.times(1000L)
        if (endMs == null) {
            scheduleUnknownEnd(context, item.key)
            return
        }

        val token = "${normalize(currentProgram)}|$endMs"
        // The same program and end, with its commit still pending, means the existing timers
        // stand.
        if (scheduleToken[item.key] == token && scheduled[item.key]?.isDone == false) return

        scheduled.remove(item.key)?.cancel(false)
        scheduleToken[item.key] = token
        val now = System.currentTimeMillis()

        // The end is already past or within 1.2 s, so there is no time to warm up; roll over in
        // 250 ms.
        if (endMs <= now + COMMIT_GRACE_MS) {
            scheduled[item.key] = scheduler.schedule({ rollover(context, item.key) }, 250L, TimeUnit.MILLISECONDS)
            return
        }

        // With the end 600_000 ms away, prepare runs at 525_000 and commit at 601_200. With the
        // end 30 s away, the prepare delay is negative and is raised to 250 ms.
        val prepareDelay = (endMs - PREPARE_BEFORE_END_MS - now).coerceAtLeast(250L)
        // Not stored in scheduled. A stale prepare is not cancelled here; prepareNext drops it
        // through the token comparison.
        scheduler.schedule({ prepareNext(context, item.key, token) }, prepareDelay, TimeUnit.MILLISECONDS)

        val commitDelay = (endMs + COMMIT_GRACE_MS - now).coerceAtLeast(500L)
        scheduled[item.key] = scheduler.schedule({ rollover(context, item.key) }, commitDelay, TimeUnit.MILLISECONDS)
    }

    /**
     * Leaves any pending future for the key alone, including a commit timer.
     */
    private fun scheduleUnknownEnd(context: Context, key: String) {
        val existing = scheduled[key]
        if (existing != null && !existing.isDone) return
        scheduled[key] = scheduler.schedule({ refreshUnknownEnd(context, key) }, UNKNOWN_END_RECHECK_MS, TimeUnit.MILLISECONDS)
    }

    private fun prepareNext(context: Context, key: String, expectedToken: String) {
        worker.execute {
            if (!scopeMatches(context)) return@execute
            val item = Premium2NowPrefetch.readCached(context)[key] ?: return@execute
            val epg = item.epg ?: return@execute
            // The cached EPG changed after this timer was armed, so this prepare is stale.
            if ("${normalize(epg.currentProgram.orEmpty())}|${epg.stopTimestamp * 1000L}" != expectedToken) return@execute

            // Prefers the locally cached guide. promoteWhenDue=false only stores the candidate;
            // the commit timer does the swap.
            val cachedNext = nextFromCachedGuide(item)
            if (cachedNext != null) {
                prepareCandidate(context, item, cachedNext, promoteWhenDue = false)
                return@execute
            }

            // Sem guia local suficiente, não consulta o EPG: usa o nome do próximo programa
            // já conhecido e só aquece os metadados dele.
            val expectedNext = epg.nextProgram?.trim().orEmpty()
            if (expectedNext.isNotBlank() && normalize(expectedNext) != normalize(epg.currentProgram.orEmpty())) {
                val existing = Premium2NowReloadCache.read(context, key)
                // A hint for this same title is already saved, so the TMDB fetch is skipped.
                if (existing?.tmdbDone == true && normalize(existing.tmdb?.programTitle.orEmpty()) == normalize(expectedNext)) return@execute
                val tmdb = Premium2NowPrefetch.fetchTmdbForProgram(context, expectedNext)
                tmdb?.let { Premium2NowPrefetch.warmTmdbForReload(context, it) }
                Premium2NowReloadCache.saveTmdbHint(context, key, epg.currentProgram.orEmpty(), epg.stopTimestamp, expectedNext, tmdb)
            }
        }
    }

    private fun rollover(context: Context, key: String) {
        // Scope has changed, or another rollover or refresh for this key is running.
        if (!scopeMatches(context) || !inFlight.add(key)) return
        val app = context.applicationContext
        worker.execute {
            // Once the async refresh is started, its callback releases inFlight and the outer
            // finally must not.
            var handedOff = false
            try {
                val item = Premium2NowPrefetch.readCached(app)[key] ?: return@execute
                val streamId = EpgManager.resolveStreamId(item.channel)
                val cachedEpg = streamId.takeIf { it > 0 }?.let { EpgManager.getCachedEpg(it) }

                // isNewProgram is true only when cachedEpg has a non-blank title, which makes the
                // !! below non-null.
                if (isNewProgram(item.epg, cachedEpg)) {
                    // O próprio tick do término pode promover a troca imediatamente.
                    val prepared = Premium2NowReloadCache.read(app, key)
                    val preparedProgram = prepared?.epg?.currentProgram?.let { normalize(it) }
                    // If the prepared entry matches the cached program and promotes, the work is
                    // done. Otherwise a candidate is built from cachedEpg and promoted when due.
                    if (preparedProgram != normalize(cachedEpg?.currentProgram.orEmpty()) || !promotePreparedIfReady(app, item)) {
                        prepareCandidate(app, item, cachedEpg!!, promoteWhenDue = true)
                    }
                    return@execute
                }

                // The EPG cache still shows the old program, but a candidate stored during warm-up
                // may already be due.
                if (promotePreparedIfReady(app, item)) return@execute

                val creds = AuthSessionManager.getSavedCredentials(app)
                if (!creds.isComplete() || !scopeMatches(app)) return@execute
                handedOff = true
                EpgManager.refreshEpgAsync(item.channel, creds.dns, creds.username, creds.password) { fresh ->
                    worker.execute {
                        try {
                            // Re-reads the item, since it may have changed during the network
                            // call; falls back to the earlier snapshot.
                            val current = Premium2NowPrefetch.readCached(app)[key] ?: item
                            if (isNewProgram(current.epg, fresh)) {
                                prepareCandidate(app, current, fresh!!, promoteWhenDue = true)
                            } else {
                                // The server still reports the old program, so the rollover is
                                // retried with backoff.
                                scheduleRetry(app, key)
                            }
                        } finally {
                            inFlight.remove(key)
                        }
                    }
                }
            } finally {
                if (!handedOff) inFlight.remove(key)
            }
        }
    }

    /**
     * Runs on the clock thread up to the async call; the result is handled on a worker.
     */
    private fun refreshUnknownEnd(context: Context, key: String) {
        if (!scopeMatches(context) || !inFlight.add(key)) return
        val app = context.applicationContext
        val item = Premium2NowPrefetch.readCached(app)[key]
        val creds = AuthSessionManager.getSavedCredentials(app)
        if (item == null || !creds.isComplete() || !scopeMatches(app)) {
            inFlight.remove(key)
            // Sem item ou credenciais válidas, mantém apenas a agenda lenta.
            if (scopeMatches(app)) {
                // This method runs inside the future stored under the key, which is not done yet,
                // so it is removed first. Without that, scheduleUnknownEnd would see it pending
                // and not re-arm.
                scheduled.remove(key)
                scheduleUnknownEnd(app, key)
            }
            return
        }

        EpgManager.refreshEpgAsync(item.channel, creds.dns, creds.username, creds.password) { fresh ->
            worker.execute {
                try {
                    if (fresh?.currentProgram.isNullOrBlank()) {
                        scheduleUnknownEnd(app, key)
                    } else if (isNewProgram(item.epg, fresh)) {
                        prepareCandidate(app, item, fresh!!, promoteWhenDue = true)
                    } else {
                        // Same program as before: stores the fresh entry, which may now carry a
                        // stop time, and runs the normal scheduling on it.
                        Premium2NowPrefetch.updateRuntime(app, key, item.channel, fresh!!, item.tmdb)
                        val updated = Premium2NowPrefetch.readCached(app)[key] ?: item
                        scheduleItem(app, updated)
                    }
                } finally {
                    inFlight.remove(key)
                }
            }
        }
    }

    /**
     * Does nothing when the candidate has no title or has the current title. Otherwise it saves
     * the candidate with TMDB data and, if asked, tries to promote it.
     */
    private fun prepareCandidate(
        context: Context,
        current: Premium2NowPrefetch.CachedItem,
        candidate: EpgManager.EpgEntry,
        promoteWhenDue: Boolean
    ) {
        val nextTitle = candidate.currentProgram?.trim().orEmpty()
        if (nextTitle.isBlank() || normalize(nextTitle) == normalize(current.epg?.currentProgram.orEmpty())) return

        val existing = Premium2NowReloadCache.read(context, current.key)
        // Reuses TMDB data already saved for this title; fetches it only when the titles differ.
        val tmdb = existing?.takeIf { normalize(it.tmdb?.programTitle.orEmpty()) == normalize(nextTitle) }?.tmdb
            ?: Premium2NowPrefetch.fetchTmdbForProgram(context, nextTitle)
        tmdb?.let { Premium2NowPrefetch.warmTmdbForReload(context, it) }

        // Stores the current title and stop time, or the candidate's start when the current entry
        // has none, with the candidate.
        Premium2NowReloadCache.save(
            context,
            current.key,
            current.epg?.currentProgram.orEmpty(),
            current.epg?.stopTimestamp ?: candidate.startTimestamp,
            candidate,
            tmdb,
            true
        )

        if (promoteWhenDue) {
            val latest = Premium2NowPrefetch.readCached(context)[current.key] ?: current
            // Not ready yet, for example because the start lies ahead, so a rollover retry is
            // queued.
            if (!promotePreparedIfReady(context, latest)) scheduleRetry(context, current.key)
        }
    }

    /**
     * Returns true only after a complete prepared entry with a new title has been applied.
     */
    private fun promotePreparedIfReady(context: Context, current: Premium2NowPrefetch.CachedItem): Boolean {
        val prepared = Premium2NowReloadCache.read(context, current.key) ?: return false
        if (!prepared.isComplete()) return false

        val nextEpg = prepared.epg ?: return false
        val nextTitle = nextEpg.currentProgram?.trim().orEmpty()
        if (nextTitle.isBlank() || normalize(nextTitle) == normalize(current.epg?.currentProgram.orEmpty())) return false

        val nowSec = System.currentTimeMillis() / 1000L
        // Handoff is the later of the stored swap time and the candidate's start. With swap 1000,
        // start 1005 and now 1003, 1004 < 1005, so it waits; promotion may come up to 1 s early.
        val handoffSec = listOfNotNull(
            prepared.expectedSwapAtSec?.takeIf { it > 0L },
            nextEpg.startTimestamp.takeIf { it > 0L }
        ).maxOrNull() ?: 0L
        if (handoffSec > 0L && nowSec + 1L < handoffSec) return false

        // Apply, then clear the prepared entry, retries and bump the version, then schedule from
        // the updated item so the next cycle is armed.
        Premium2NowPrefetch.updateRuntime(context, current.key, current.channel, nextEpg, prepared.tmdb)
        Premium2NowReloadCache.clear(context, current.key)
        retryCount.remove(current.key)
        visibleVersion.incrementAndGet()
        Premium2NowPrefetch.readCached(context)[current.key]?.let { scheduleItem(context, it) }
        return true
    }

    /**
     * Finds the earliest guide listing with a new, non-blank title that starts no earlier than 30
     * s before the current end. It returns that listing as an entry whose next title is the
     * listing that follows it in the guide.
     */
    private fun nextFromCachedGuide(current: Premium2NowPrefetch.CachedItem): EpgManager.EpgEntry? {
        val currentEpg = current.epg ?: return null
        val streamId = EpgManager.resolveStreamId(current.channel)
        if (streamId <= 0) return null
        val guide = EpgManager.getCachedGuide(streamId).orEmpty()
        if (guide.isEmpty()) return null

        val currentEnd = currentEpg.stopTimestamp
        val currentNorm = normalize(currentEpg.currentProgram.orEmpty())
        val next = guide
            .filter { listing ->
                val title = EpgManager.decodeTitle(listing.title).orEmpty().trim()
                title.isNotBlank() &&
                    normalize(title) != currentNorm &&
                    (currentEnd <= 0L || listing.startTimestamp <= 0L || listing.startTimestamp >= currentEnd - 30L)
            }
            .sortedBy { if (it.startTimestamp > 0L) it.startTimestamp else Long.MAX_VALUE }
            .firstOrNull()
            ?: return null

        // The following title comes from the guide's own order, not from the sorted order.
        val nextIndex = guide.indexOf(next)
        val after = guide.getOrNull(nextIndex + 1)
        return EpgManager.EpgEntry(
            EpgManager.decodeTitle(next.title)?.trim(),
            EpgManager.decodeTitle(after?.title)?.trim()?.takeIf { it.isNotBlank() },
            EpgManager.formatTs(next.startTimestamp),
            EpgManager.formatTs(next.stopTimestamp),
            next.startTimestamp,
            next.stopTimestamp,
            System.currentTimeMillis()
        )
    }

    /**
     * Only a non-blank fresh title counts. A blank old title with any fresh title is new;
     * otherwise the normalized titles must differ.
     */
    private fun isNewProgram(old: EpgManager.EpgEntry?, fresh: EpgManager.EpgEntry?): Boolean {
        val oldTitle = old?.currentProgram?.trim().orEmpty()
        val freshTitle = fresh?.currentProgram?.trim().orEmpty()
        if (freshTitle.isBlank()) return false
        if (oldTitle.isBlank()) return true
        return normalize(oldTitle) != normalize(freshTitle)
    }

    private fun scheduleRetry(context: Context, key: String) {
        inFlight.remove(key)
        val count = retryCount[key] ?: 0
        retryCount[key] = count + 1
        // count 0 gives 8 s, 1 gives 16 s, 2 gives 32 s; from 3 on the shift stays at 3, giving 64
        // s, capped to 60 s.
        val delay = (RETRY_MIN_MS * (1L shl count.coerceAtMost(3))).coerceAtMost(RETRY_MAX_MS)
        // Replaces any pending timer, so the key has one retry queued at most.
        scheduled[key]?.cancel(false)
        scheduled[key] = scheduler.schedule({ rollover(context.applicationContext, key) }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * False when the credentials can't be read or are incomplete, when no scope is active, or when
     * the account differs from the one start bound.
     */
    private fun scopeMatches(context: Context): Boolean {
        val creds = runCatching { AuthSessionManager.getSavedCredentials(context.applicationContext) }.getOrNull() ?: return false
        if (!creds.isComplete()) return false
        val scope = scopeOf(creds.dns, creds.username)
        return activeScope.isNotBlank() && scope == activeScope
    }

    /**
     * The scope is the normalized base address plus the user, both trimmed or normalized and
     * lowercased, so case differences do not change it.
     */
    private fun scopeOf(dns: String, user: String): String =
        "${XtreamEndpoint.normalizeBase(dns).lowercase(Locale.ROOT)}|${user.trim().lowercase(Locale.ROOT)}"

    /**
     * Trims, lowercases and collapses whitespace runs, so "Late  News" matches "late news".
     */
    private fun normalize(value: String): String =
        value.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
}
