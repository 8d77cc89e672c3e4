/*
 * Publishes the app's home content to the Android TV provider as a preview channel of poster tiles
 * built from the home cache, plus Watch Next continue rows built from playback progress. Public
 * calls check device support on the caller's thread, then hand provider work to one single-thread
 * executor, so reads and writes run in order and never overlap. Rows are matched by
 * internal_provider_id keys made from a prefix plus a truncated SHA-256 digest, so a repeated
 * publish updates a row instead of adding a duplicate. SharedPreferences hold the channel id, the
 * last preview signature, the browsable-request flag and the keys of tiles the user removed, and
 * removed keys are skipped on later writes.
 */
package com.vellenix.plus

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.util.Log
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Google TV / Android TV launcher publisher for MegaFlix.
 *
 * What lives behind this object:
 * - [TvContract] Watch Next: "Continue watching" on the home launcher.
 * - [TvContract] Preview programs: tiles inside the MegaFlix channel row on home.
 *
 * Writes are queued on a single background executor and failures are caught
 * so they never propagate to the caller.
 */
object GoogleTvLauncherManager {
    private const val TAG = "GoogleTvLauncher"
    /**
     * Every persisted value below lives in this one private preferences file.
     */
    private const val PREF = "google_tv_launcher_v1"
    private const val KEY_CHANNEL_ID = "channel_id"
    /**
     * Holds the signature of the last synced preview set, which lets syncHomeNow skip a run whose
     * tiles have not changed.
     */
    private const val KEY_SIGNATURE = "home_signature"
    /**
     * This key and the next hold string sets of stable keys the user disabled, checked before each
     * preview or Watch Next write.
     */
    private const val KEY_DISABLED_PREVIEW = "disabled_preview"
    private const val KEY_DISABLED_WATCH = "disabled_watch"
    /**
     * Set only after requestChannelBrowsable returns without throwing, so the system prompt is
     * asked for at most once while the preferences survive.
     */
    private const val KEY_BROWSABLE_REQUESTED = "browsable_requested"

    /**
     * Stored as the channel's internal_provider_id so findChannel can locate the channel again
     * when the saved id is missing or stale.
     */
    private const val CHANNEL_KEY = "megaflix_home_v1"
    /**
     * Both prefixes mark rows as ours: the query helpers drop rows whose key lacks them, and the
     * stale-tile cleanup only deletes prefixed keys.
     */
    private const val PREVIEW_PREFIX = "megaflix:preview:"
    private const val WATCH_PREFIX = "megaflix:watch:"
    /**
     * Progress below one second is not published at all.
     */
    private const val MIN_CONTINUE_MS = 1_000L
    /**
     * Upper bound on tiles written to the channel per sync.
     */
    private const val MAX_PROGRAMS = 18

    /**
     * With a single thread, syncs, progress writes and removals run strictly in submission order;
     * the daemon flag keeps this thread from holding the process open.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "megaflix-tv-provider").apply { isDaemon = true }
    }
    /**
     * True from the moment a sync is queued until its task's finally block; the rerun flag below
     * records that at least one more request arrived in that window.
     */
    private val homeQueued = AtomicBoolean(false)
    private val homeRerun = AtomicBoolean(false)

    /** True for leanback / television devices on Android O or newer, never Fire TV. */
    fun isSupported(context: Context): Boolean {
        // Fire TV is excluded before any other check, even if it reports leanback.
        if (FireTvCompat.isFireTv(context)) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val packageManager = context.packageManager
            // Masking keeps only the device-type bits of uiMode, dropping night-mode bits.
            val uiModeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
            val hasLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            hasLeanback || uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (_: Throwable) {
            false
        }
    }

    /** Queues a home sync; a request arriving while one is queued triggers a single rerun. */
    fun syncHomeAsync(context: Context, requestBrowsable: Boolean = false) {
        val appContext = context.applicationContext
        if (!isSupported(appContext)) return
        // Only the caller that flips the flag queues work; the others just set the rerun flag, so
        // three calls during one sync produce exactly one follow-up sync.
        if (!homeQueued.compareAndSet(false, true)) {
            homeRerun.set(true)
            return
        }
        executor.execute {
            try {
                // Without saved credentials nothing is synced, but the finally block still clears
                // the flags.
                if (!hasSession(appContext)) return@execute
                // The cache is restored into memory first because syncHomeNow reads its tiles from
                // there.
                Premium4HomeCache.restoreToMemory(appContext, true)
                syncHomeNow(appContext, requestBrowsable)
            } catch (throwable: Throwable) {
                Log.w(TAG, "Falha ao sincronizar capas da Home", throwable)
            } finally {
                // The queued flag is cleared before the rerun check so the recursive call can
                // claim it; the rerun always passes false for requestBrowsable.
                homeQueued.set(false)
                if (homeRerun.getAndSet(false)) syncHomeAsync(appContext, false)
            }
        }
    }

    /**
     * Forwards to the Engage manager, which receives the backdrop rather than the poster, then
     * queues a Watch Next row keyed by the digest of streamIdentity, so each stream keeps one row.
     * Engage failures are swallowed so the Watch Next write still happens.
     */
    fun publishMovieProgressAsync(
        context: Context,
        title: String,
        posterUrl: String,
        backdropUrl: String,
        streamIdentity: String,
        positionMs: Long,
        durationMs: Long
    ) {
        val appContext = context.applicationContext
        if (!isSupported(appContext) || title.isBlank() || streamIdentity.isBlank()) return
        try {
            GoogleTvEngageManager.publishMovieAsync(
                appContext,
                title,
                backdropUrl,
                streamIdentity,
                positionMs,
                durationMs
            )
        } catch (_: Throwable) {
        }
        // A blank poster falls back to the backdrop.
        publishProgressAsync(
            context = appContext,
            key = WATCH_PREFIX + "movie:" + digest(streamIdentity),
            // TYPE_MOVIE
            type = 0,
            title = title,
            episodeTitle = "",
            posterUrl = posterUrl.ifBlank { backdropUrl },
            backdropUrl = backdropUrl,
            mediaType = "movie",
            positionMs = positionMs,
            durationMs = durationMs
        )
    }

    /**
     * The Watch Next key comes from the normalized series title, not the episode identity, so
     * every episode of a series shares one row and the latest progress replaces the earlier one.
     */
    fun publishSeriesProgressAsync(
        context: Context,
        seriesTitle: String,
        episodeTitle: String,
        posterUrl: String,
        backdropUrl: String,
        episodeIdentity: String,
        positionMs: Long,
        durationMs: Long,
        season: Int = 0,
        episode: Int = 0
    ) {
        val appContext = context.applicationContext
        if (!isSupported(appContext) || seriesTitle.isBlank() || episodeIdentity.isBlank()) return
        try {
            GoogleTvEngageManager.publishSeriesAsync(
                appContext,
                seriesTitle,
                episodeTitle,
                backdropUrl,
                episodeIdentity,
                positionMs,
                durationMs,
                season,
                episode
            )
        } catch (_: Throwable) {
        }
        // Trim plus lowercase makes " Dark " and "dark" produce the same key;
        // removeSeriesProgressAsync repeats this exact normalization.
        val normalizedSeries = seriesTitle.trim().lowercase(Locale.ROOT)
        publishProgressAsync(
            context = appContext,
            key = WATCH_PREFIX + "series:" + digest(normalizedSeries),
            // TYPE_TV_EPISODE
            type = 3,
            title = seriesTitle,
            episodeTitle = episodeTitle,
            posterUrl = posterUrl.ifBlank { backdropUrl },
            backdropUrl = backdropUrl,
            mediaType = "tv",
            positionMs = positionMs,
            durationMs = durationMs
        )
    }

    /**
     * The key is derived exactly as in publishMovieProgressAsync; the Watch Next delete is queued
     * only on supported devices, which removeWatchKeyAsync checks.
     */
    fun removeMovieProgressAsync(context: Context, streamIdentity: String) {
        if (streamIdentity.isBlank()) return
        try {
            GoogleTvEngageManager.removeMovieAsync(context.applicationContext, streamIdentity)
        } catch (_: Throwable) {
        }
        removeWatchKeyAsync(context, WATCH_PREFIX + "movie:" + digest(streamIdentity))
    }

    fun removeSeriesProgressAsync(context: Context, seriesTitle: String) {
        if (seriesTitle.isBlank()) return
        try {
            GoogleTvEngageManager.removeSeriesAsync(context.applicationContext, seriesTitle)
        } catch (_: Throwable) {
        }
        // Must match the normalization at publish time, or the row would never be found.
        val key = WATCH_PREFIX + "series:" + digest(seriesTitle.trim().lowercase(Locale.ROOT))
        removeWatchKeyAsync(context, key)
    }

    /** Handles a tile the user removed from the platform UI. */
    fun handleBrowsableDisabledAsync(context: Context, action: String, programId: Long) {
        val appContext = context.applicationContext
        // Only positive ids can name provider rows, so other ids are ignored.
        if (!isSupported(appContext) || programId <= 0L) return
        executor.execute {
            try {
                when (action) {
                    "android.media.tv.action.PREVIEW_PROGRAM_BROWSABLE_DISABLED" -> {
                        val uri = TvContract.buildPreviewProgramUri(programId)
                        // The stable key is read before the delete, because afterwards the row is
                        // gone; only prefixed keys are remembered, so rows of other apps never
                        // enter the set.
                        val stableKey = internalId(appContext, uri)
                        if (stableKey.startsWith(PREVIEW_PREFIX)) rememberDisabled(appContext, KEY_DISABLED_PREVIEW, stableKey)
                        safeDelete(appContext, uri)
                    }
                    "android.media.tv.action.WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED" -> {
                        val uri = TvContract.buildWatchNextProgramUri(programId)
                        val stableKey = internalId(appContext, uri)
                        if (stableKey.startsWith(WATCH_PREFIX)) rememberDisabled(appContext, KEY_DISABLED_WATCH, stableKey)
                        safeDelete(appContext, uri)
                    }
                }
            } catch (throwable: Throwable) {
                Log.w(TAG, "Falha ao processar item removido da launcher", throwable)
            }
        }
    }

    /**
     * Resolves the channel, picks up to MAX_PROGRAMS tiles with local artwork, compares against
     * the stored signature and provider rows, then inserts or updates wanted tiles and deletes
     * stale ones.
     */
    private fun syncHomeNow(context: Context, requestBrowsable: Boolean) {
        val channelId = ensureChannel(context, requestBrowsable) ?: return

        // Featured items come first, then recommended, then all; because the first occurrence of a
        // key wins, earlier lists take priority.
        val items = ArrayList<TmdbShelfItem>().apply {
            addAll(Premium4HomeCache.getFeatured(true))
            addAll(Premium4HomeCache.getRecommended(true))
            addAll(Premium4HomeCache.getAll(true).values)
        }
        val downloaded = LinkedHashMap<String, Pair<TmdbShelfItem, String>>()
        // Counts artwork lookups, capped at 30, so failing downloads cannot walk the whole list;
        // for example, 30 lookups with only 10 successes stop the loop at 10 tiles.
        var attempts = 0
        for (item in items) {
            if (downloaded.size >= MAX_PROGRAMS || attempts >= 30) break
            if (item.title.isBlank()) continue
            // An item counts as series or movie from either its media type or its target section,
            // compared case-insensitively; items matching neither are skipped.
            val isTv = item.mediaType.equals("tv", true) || item.targetSection.equals("series", true)
            val isMovie = item.mediaType.equals("movie", true) || item.targetSection.equals("movies", true)
            if (!isTv && !isMovie) continue
            val key = previewKey(item)
            // Duplicates are skipped before the attempt counter rises, so they cost no lookup.
            if (key in downloaded) continue
            attempts++
            val local = GoogleTvArtworkStore.localPosterUri(
                context,
                item.title,
                if (isTv) "tv" else "movie",
                listOf(item.posterUrl, item.backdropUrl)
            ) ?: continue
            downloaded[key] = item to local
        }

        // Disabled keys are left out of the signature and of the writes, but they stay in
        // downloaded, so the cleanup loop does not see them as stale.
        val disabled = disabledSet(context, KEY_DISABLED_PREVIEW)
        val eligibleDownloaded = downloaded.keys.filterNot { it in disabled }
        // Each entry is key@localUri@title joined by '|', so a new artwork path or title changes
        // the signature and forces a rewrite.
        val signature = eligibleDownloaded.joinToString("|") { key ->
            val pair = downloaded.getValue(key)
            "$key@${pair.second}@${pair.first.title}"
        }
        val existing = queryPreviewPrograms(context, channelId)
        val expectedKeys = eligibleDownloaded.toSet()
        val currentSignature = prefs(context).getString(KEY_SIGNATURE, "").orEmpty()
        // Even with a matching signature, rows missing from the provider force a rewrite.
        val programsUpToDate = existing.keys.containsAll(expectedKeys)
        if (signature == currentSignature && programsUpToDate) return

        // Existing rows are updated by id and new keys are inserted; insert failures are ignored
        // so one bad tile does not stop the rest.
        for ((key, pair) in downloaded) {
            if (key in disabled) continue
            val item = pair.first
            val localPosterUri = pair.second
            val values = previewValues(context, channelId, key, item, localPosterUri)
            val id = existing[key]
            if (id != null) safeUpdate(context, TvContract.buildPreviewProgramUri(id), values)
            else try { context.contentResolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values) } catch (_: Throwable) {}
        }

        // Remove MegaFlix previews that are no longer part of the wanted set.
        for ((key, id) in existing) {
            if (!key.startsWith(PREVIEW_PREFIX)) continue
            if (key !in downloaded.keys) safeDelete(context, TvContract.buildPreviewProgramUri(id))
        }
        // Stored after the writes so the next sync can compare against it.
        prefs(context).edit().putString(KEY_SIGNATURE, signature).apply()
    }

    /**
     * Uses the saved id only if it is positive and the row still exists, then searches by
     * CHANNEL_KEY, then inserts a new channel; a null return makes syncHomeNow stop.
     */
    private fun ensureChannel(context: Context, requestBrowsable: Boolean): Long? {
        val stored = prefs(context).getLong(KEY_CHANNEL_ID, -1L).takeIf { it > 0L }?.takeIf { channelExists(context, it) }
        val id = stored ?: findChannel(context) ?: run {
            val values = ContentValues().apply {
                put("type", "TYPE_PREVIEW")
                put("display_name", "MegaFlix")
                put("app_link_intent_uri", homeIntent(context).toUri(Intent.URI_INTENT_SCHEME))
                put("internal_provider_id", CHANNEL_KEY)
            }
            // The row id is parsed from the returned URI; a null URI or a thrown error yields
            // null.
            val newId = try { context.contentResolver.insert(TvContract.Channels.CONTENT_URI, values)?.let(ContentUris::parseId) } catch (_: Throwable) { null }
            if (newId != null && newId > 0L) {
                prefs(context).edit().putLong(KEY_CHANNEL_ID, newId).apply()
                // The logo is written only when the channel is first created.
                storeChannelLogo(context, newId)
            }
            newId
        }
        // Browsability is requested only when the caller asks for it, the id is valid and no
        // earlier request succeeded.
        if (id != null && id > 0L && requestBrowsable && !prefs(context).getBoolean(KEY_BROWSABLE_REQUESTED, false)) {
            try {
                TvContract.requestChannelBrowsable(context, id)
                prefs(context).edit().putBoolean(KEY_BROWSABLE_REQUESTED, true).apply()
            } catch (_: Throwable) {
            }
        }
        return id
    }

    private fun channelExists(context: Context, id: Long): Boolean = try {
        // True only when the query returns at least one row.
        context.contentResolver.query(TvContract.buildChannelUri(id), arrayOf("_id"), null, null, null)?.use { it.moveToFirst() } ?: false
    } catch (_: Throwable) { false }

    /**
     * The return inside use leaves findChannel with the first matching id, and use still closes
     * the cursor.
     */
    private fun findChannel(context: Context): Long? = try {
        context.contentResolver.query(TvContract.Channels.CONTENT_URI, arrayOf("_id", "internal_provider_id"), null, null, null)?.use { cursor ->
            val idIndex = cursor.getColumnIndex("_id")
            val keyIndex = cursor.getColumnIndex("internal_provider_id")
            while (cursor.moveToNext()) {
                if (idIndex >= 0 && keyIndex >= 0 && (cursor.getString(keyIndex).orEmpty()) == CHANNEL_KEY) {
                    return cursor.getLong(idIndex)
                }
            }
            null
        }
    } catch (_: Throwable) { null }

    /**
     * Draws the app logo centered on a square tile filled with a fixed color, scaled to 82% of the
     * largest fit, and writes it as PNG to the channel's logo URI.
     */
    private fun storeChannelLogo(context: Context, channelId: Long) {
        try {
            val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logoapp) ?: return
            val density = context.resources.displayMetrics.density.coerceAtLeast(1f)
            // At density 2 the side is 160 px; a 512×256 logo then scales by min(0.3125,
            // 0.625)×0.82 = 0.25625 to 131.2×65.6 and is centered.
            val size = (80f * density).toInt().coerceAtLeast(80)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.rgb(10, 13, 19))
            val scale = minOf(size.toFloat() / logo.width, size.toFloat() / logo.height) * 0.82f
            val w = logo.width * scale
            val h = logo.height * scale
            canvas.drawBitmap(logo, null, RectF((size - w) / 2f, (size - h) / 2f, (size + w) / 2f, (size + h) / 2f), null)
            context.contentResolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            logo.recycle()
            bitmap.recycle()
        } catch (_: Throwable) {
        }
    }

    /**
     * internal_provider_id gets the hashed key used for matching, and content_id gets the readable
     * content key; the description is cut to 220 characters.
     */
    private fun previewValues(context: Context, channelId: Long, key: String, item: TmdbShelfItem, localPosterUri: String): ContentValues {
        val isTv = item.mediaType.equals("tv", true) || item.targetSection.equals("series", true)
        return ContentValues().apply {
            put("channel_id", channelId)
            // TYPE_TV_SERIES or TYPE_MOVIE
            put("type", if (isTv) 1 else 0)
            put("title", item.title)
            put("short_description", item.overview.take(220))
            put("poster_art_uri", localPosterUri)
            put("intent_uri", detailIntent(context, item).toUri(Intent.URI_INTENT_SCHEME))
            put("internal_provider_id", key)
            put("content_id", contentKey(item))
        }
    }

    /**
     * Maps the key of each prefixed preview row in the channel to its row id; on failure it
     * returns whatever was collected before the error.
     */
    private fun queryPreviewPrograms(context: Context, channelId: Long): Map<String, Long> {
        val out = LinkedHashMap<String, Long>()
        try {
            context.contentResolver.query(TvContract.buildPreviewProgramsUriForChannel(channelId), arrayOf("_id", "internal_provider_id"), null, null, null)?.use { cursor ->
                val idIndex = cursor.getColumnIndex("_id")
                val keyIndex = cursor.getColumnIndex("internal_provider_id")
                while (cursor.moveToNext()) {
                    if (idIndex < 0 || keyIndex < 0) continue
                    val key = cursor.getString(keyIndex).orEmpty()
                    if (key.startsWith(PREVIEW_PREFIX)) out[key] = cursor.getLong(idIndex)
                }
            }
        } catch (_: Throwable) {
        }
        return out
    }

    private fun publishProgressAsync(
        context: Context,
        key: String,
        type: Int,
        title: String,
        episodeTitle: String,
        posterUrl: String,
        backdropUrl: String,
        mediaType: String,
        positionMs: Long,
        durationMs: Long
    ) {
        val appContext = context.applicationContext
        // The position threshold is checked on the caller's thread, before anything is queued.
        if (!isSupported(appContext) || positionMs < MIN_CONTINUE_MS) return
        executor.execute {
            publishProgressNow(appContext, key, type, title, episodeTitle, posterUrl, backdropUrl, mediaType, positionMs, durationMs)
        }
    }

    private fun publishProgressNow(
        context: Context,
        key: String,
        type: Int,
        title: String,
        episodeTitle: String,
        posterUrl: String,
        backdropUrl: String,
        mediaType: String,
        positionMs: Long,
        durationMs: Long
    ) {
        try {
            // A key the user disabled is never written again.
            val disabled = disabledSet(context, KEY_DISABLED_WATCH)
            if (key in disabled) return
            val duration = durationMs.coerceAtLeast(0L)
            // Finished playback removes the row instead of updating it.
            if (isFinished(positionMs, duration)) {
                removeWatchKeyNow(context, key)
                return
            }
            // The shelf item exists only to feed detailIntent; the episode title fills its
            // overview.
            val item = TmdbShelfItem(
                title = title,
                posterUrl = posterUrl,
                backdropUrl = backdropUrl,
                overview = episodeTitle,
                mediaType = mediaType,
                targetSection = if (mediaType == "tv") "series" else "movies"
            )
            // Without local artwork nothing is published.
            val local = GoogleTvArtworkStore.localPosterUri(context, title, mediaType, listOf(posterUrl, backdropUrl))
                ?: return
            val values = ContentValues().apply {
                put("type", type)
                // WATCH_NEXT_TYPE_CONTINUE
                put("watch_next_type", 0)
                put("title", title)
                if (episodeTitle.isNotBlank()) put("episode_title", episodeTitle)
                put("short_description", episodeTitle.take(220))
                put("poster_art_uri", local)
                put("intent_uri", detailIntent(context, item).toUri(Intent.URI_INTENT_SCHEME))
                put("internal_provider_id", key)
                put("content_id", key)
                // Engagement time is the current wall clock, taken when the task runs.
                put("last_engagement_time_utc_millis", System.currentTimeMillis())
                put("last_playback_position_millis", positionMs)
                // Duration is written only when it is known.
                if (duration > 0L) put("duration_millis", duration)
            }
            // Each publish reads all of our Watch Next rows to find this key's id.
            val current = queryWatchNext(context)[key]
            if (current != null) safeUpdate(context, TvContract.buildWatchNextProgramUri(current), values)
            else try { context.contentResolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values) } catch (_: Throwable) {}
        } catch (throwable: Throwable) {
            Log.w(TAG, "Falha ao publicar Continue watching", throwable)
        }
    }

    private fun removeWatchKeyAsync(context: Context, key: String) {
        val appContext = context.applicationContext
        if (!isSupported(appContext)) return
        executor.execute { removeWatchKeyNow(appContext, key) }
    }

    /**
     * Does nothing when no row has this key.
     */
    private fun removeWatchKeyNow(context: Context, key: String) {
        val id = queryWatchNext(context)[key] ?: return
        safeDelete(context, TvContract.buildWatchNextProgramUri(id))
    }

    /**
     * Same scan as queryPreviewPrograms, across every Watch Next row but keeping only WATCH_PREFIX
     * keys.
     */
    private fun queryWatchNext(context: Context): Map<String, Long> {
        val out = LinkedHashMap<String, Long>()
        try {
            context.contentResolver.query(TvContract.WatchNextPrograms.CONTENT_URI, arrayOf("_id", "internal_provider_id"), null, null, null)?.use { cursor ->
                val idIndex = cursor.getColumnIndex("_id")
                val keyIndex = cursor.getColumnIndex("internal_provider_id")
                while (cursor.moveToNext()) {
                    if (idIndex < 0 || keyIndex < 0) continue
                    val key = cursor.getString(keyIndex).orEmpty()
                    if (key.startsWith(WATCH_PREFIX)) out[key] = cursor.getLong(idIndex)
                }
            }
        } catch (_: Throwable) {
        }
        return out
    }

    /**
     * The action selects series or movie details; the title goes into three extras, poster and
     * logo share one preferred image, and catalogId goes to series_id or movie_id.
     */
    private fun detailIntent(context: Context, item: TmdbShelfItem): Intent {
        val isTv = item.mediaType.equals("tv", true) || item.targetSection.equals("series", true)
        return Intent(context, LauncherDeepLinkActivity::class.java).apply {
            action = if (isTv) "com.vellenix.plus.launcher.OPEN_SERIES_DETAILS" else "com.vellenix.plus.launcher.OPEN_MOVIE_DETAILS"
            putExtra("title", item.title)
            putExtra("name", item.title)
            putExtra("serie", item.title)
            putExtra("poster", preferredImage(item))
            putExtra("logo", preferredImage(item))
            putExtra("backdrop", item.backdropUrl)
            putExtra("overview", item.overview)
            putExtra("tmdb_id", item.tmdbId)
            putExtra("year", item.year)
            putExtra("category", item.category)
            if (isTv) putExtra("series_id", item.catalogId) else putExtra("movie_id", item.catalogId)
            // These flags reuse an open instance instead of stacking another copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    }

    /**
     * Becomes the channel's app link after serialization with URI_INTENT_SCHEME in ensureChannel.
     */
    private fun homeIntent(context: Context): Intent = Intent(context, LauncherDeepLinkActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse("thefulltv://open/home")
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    private fun preferredImage(item: TmdbShelfItem): String = item.posterUrl.trim().takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) } ?: item.backdropUrl.trim().takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }.orEmpty()

    /**
     * Tile keys are the preview prefix plus the digest of contentKey.
     */
    private fun previewKey(item: TmdbShelfItem): String = PREVIEW_PREFIX + digest(contentKey(item))

    /**
     * For media type "Movie", tmdbId 42, catalogId " 7 " and title "Up" this gives
     * "movie|42|7|up".
     */
    private fun contentKey(item: TmdbShelfItem): String = listOf(
        item.mediaType.lowercase(Locale.ROOT),
        item.tmdbId.toString(),
        item.catalogId.trim(),
        item.title.trim().lowercase(Locale.ROOT)
    ).joinToString("|")

    /**
     * Keeps the first 12 bytes of SHA-256 as 24 hex characters; if hashing throws, the hex of the
     * string's hash code is used instead.
     */
    private fun digest(value: String): String = try {
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).take(12).joinToString("") { "%02x".format(it) }
    } catch (_: Throwable) { value.hashCode().toUInt().toString(16) }

    /**
     * A missing row or failure yields a blank result, which fails the prefix checks in the caller.
     */
    private fun internalId(context: Context, uri: Uri): String = try {
        context.contentResolver.query(uri, arrayOf("internal_provider_id"), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }.orEmpty()
    } catch (_: Throwable) { "" }

    /**
     * A copy is returned so callers never hold the set instance that preferences handed out.
     */
    private fun disabledSet(context: Context, key: String): Set<String> = try {
        HashSet(prefs(context).getStringSet(key, emptySet()) ?: emptySet())
    } catch (_: Throwable) { emptySet() }

    /**
     * Read-modify-write of the set; it is called only from tasks on the single executor, so within
     * this object those updates never interleave.
     */
    private fun rememberDisabled(context: Context, prefKey: String, value: String) {
        val next = disabledSet(context, prefKey).toMutableSet().apply { add(value) }
        prefs(context).edit().putStringSet(prefKey, next).apply()
    }

    /**
     * Errors are swallowed, as in safeDelete below.
     */
    private fun safeUpdate(context: Context, uri: Uri, values: ContentValues) {
        try { context.contentResolver.update(uri, values, null, null) } catch (_: Throwable) {}
    }

    private fun safeDelete(context: Context, uri: Uri) {
        try { context.contentResolver.delete(uri, null, null) } catch (_: Throwable) {}
    }

    /**
     * Any failure is treated as having no session.
     */
    private fun hasSession(context: Context): Boolean = try { AuthSessionManager.hasValidSavedCredentials(context) } catch (_: Throwable) { false }
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Finished means at least 95% watched or at most 90 s left: 2,300,000 of 2,400,000 ms gives
     * 0.958 and counts as finished, while 3,400,000 of 3,600,000 gives 0.944 with 200 s left and
     * does not; an unknown duration never counts.
     */
    private fun isFinished(positionMs: Long, durationMs: Long): Boolean {
        if (durationMs <= 0L) return false
        return positionMs.toDouble() / durationMs >= 0.95 || durationMs - positionMs <= 90_000L
    }

}
