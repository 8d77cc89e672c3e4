/*
 * Keeps a small persisted list of partly watched movies and series and mirrors it to the Google TV
 * Engage continuation cluster. The public publish and remove calls check their input on the
 * caller's thread. They then queue work on one background thread, which loads the list from
 * SharedPreferences, changes it, saves it and republishes the whole snapshot. Because a single
 * thread runs these tasks in submission order, the read-modify-write steps on the stored list
 * never overlap. Each entry is keyed by a hash, so publishing the same title again replaces its
 * old entry instead of adding one.
 */
package com.vellenix.plus

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.engage.common.datamodel.ContinuationCluster
import com.google.android.engage.common.datamodel.Entity
import com.google.android.engage.common.datamodel.Image
import com.google.android.engage.common.datamodel.PlatformSpecificUri
import com.google.android.engage.service.AppEngagePublishClient
import com.google.android.engage.service.PublishContinuationClusterRequest
import com.google.android.engage.video.datamodel.MovieEntity
import com.google.android.engage.video.datamodel.TvEpisodeEntity
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object GoogleTvEngageManager {
    private const val TAG = "GoogleTvEngage"
    private const val PREF = "google_tv_engage_v1"
    private const val KEY_ITEMS = "continuation_items"
    /**
     * Positions under one second are dropped by upsertAsync before anything is queued, so an
     * existing entry for the same key keeps its older state.
     */
    private const val MIN_CONTINUE_MS = 1_000L
    /**
     * Caps the list at every stage: load, upsert, save and publish each cut it to this many
     * entries.
     */
    private const val MAX_ITEMS = 10
    /**
     * A single worker runs every queued task in order. Being a daemon thread, it does not keep the
     * process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "megaflix-engage-tv").apply { isDaemon = true }
    }

    /**
     * One stored item. Movies carry season and episode 0 and an empty episodeTitle. updatedAt
     * decides the order and which entry is evicted first.
     */
    private data class Entry(
        val key: String,
        val kind: String,
        val title: String,
        val episodeTitle: String,
        val imageUrl: String,
        val deepLink: String,
        val positionMs: Long,
        val durationMs: Long,
        val season: Int,
        val episode: Int,
        val updatedAt: Long
    )

    fun publishMovieAsync(
        context: Context,
        title: String,
        backdropUrl: String,
        streamIdentity: String,
        positionMs: Long,
        durationMs: Long
    ) {
        val appContext = context.applicationContext
        if (!GoogleTvLauncherManager.isSupported(appContext)) return
        val clean = title.trim()
        /**
         * A blank title or identity returns without queuing anything, so the stored list is left
         * unchanged.
         */
        if (clean.isBlank() || streamIdentity.isBlank()) return
        /**
         * The key comes only from the stream identity, so one identity maps to one slot even if
         * the title changes.
         */
        val key = "movie:${digest(streamIdentity)}"
        upsertAsync(
            appContext,
            Entry(
                key = key,
                kind = "movie",
                title = clean,
                episodeTitle = "",
                imageUrl = normalizeLandscapeImage(backdropUrl),
                deepLink = buildDeepLink("movie", clean),
                positionMs = positionMs.coerceAtLeast(0L),
                durationMs = durationMs.coerceAtLeast(0L),
                season = 0,
                episode = 0,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    fun publishSeriesAsync(
        context: Context,
        seriesTitle: String,
        episodeTitle: String,
        backdropUrl: String,
        seriesIdentity: String,
        positionMs: Long,
        durationMs: Long,
        season: Int,
        episode: Int
    ) {
        val appContext = context.applicationContext
        if (!GoogleTvLauncherManager.isSupported(appContext)) return
        val clean = seriesTitle.trim()
        if (clean.isBlank() || seriesIdentity.isBlank()) return
        // The series key is built from the trimmed, lowercased title, not from seriesIdentity,
        // which is only checked for blankness. For example, "Show" and " show " share a slot.
        val normalizedIdentity = clean.lowercase(Locale.ROOT)
        val key = "series:${digest(normalizedIdentity)}"
        upsertAsync(
            appContext,
            Entry(
                key = key,
                kind = "series",
                title = clean,
                episodeTitle = episodeTitle.trim(),
                imageUrl = normalizeLandscapeImage(backdropUrl),
                deepLink = buildDeepLink("series", clean),
                positionMs = positionMs.coerceAtLeast(0L),
                durationMs = durationMs.coerceAtLeast(0L),
                season = season.coerceAtLeast(0),
                episode = episode.coerceAtLeast(0),
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * The support check happens inside removeAsync.
     */
    fun removeMovieAsync(context: Context, streamIdentity: String) {
        if (streamIdentity.isBlank()) return
        removeAsync(context.applicationContext, "movie:${digest(streamIdentity)}")
    }

    fun removeSeriesAsync(context: Context, seriesTitle: String) {
        if (seriesTitle.isBlank()) return
        // Must derive the key exactly as publishSeriesAsync does (trim, lowercase with
        // Locale.ROOT, digest), or the removal matches nothing.
        val key = "series:${digest(seriesTitle.trim().lowercase(Locale.ROOT))}"
        removeAsync(context.applicationContext, key)
    }

    /**
     * Publishes the stored list again without changing it.
     */
    fun republishAsync(context: Context) {
        val appContext = context.applicationContext
        if (!GoogleTvLauncherManager.isSupported(appContext)) return
        executor.execute {
            runCatching {
                publishSnapshot(appContext, load(appContext))
            }.onFailure {
                Log.w(TAG, "Falha ao republicar continuation", it)
            }
        }
    }

    private fun upsertAsync(context: Context, entry: Entry) {
        if (entry.positionMs < MIN_CONTINUE_MS) return
        executor.execute {
            runCatching {
                // The normalized URL is passed as the only candidate to GoogleTvArtworkStore, and
                // its result replaces imageUrl. A blank result keeps the entry out of the list
                // below.
                val resolved = entry.copy(
                    imageUrl = GoogleTvArtworkStore.remoteBackdropUrl(
                        context,
                        entry.title,
                        entry.kind,
                        listOf(entry.imageUrl)
                    )
                )
                val entries = load(context).toMutableList()
                // The old entry is removed first, so an upsert of a finished or imageless item
                // also deletes what was there before.
                entries.removeAll { it.key == resolved.key }
                // Finished items are not re-added, which removes them from the row once playback
                // nears the end.
                val finished = isFinished(resolved.positionMs, resolved.durationMs)
                if (!finished && resolved.imageUrl.isNotBlank()) {
                    entries += resolved
                }
                // Newest first, so adding an eleventh entry evicts the one with the oldest
                // updatedAt.
                val next = entries
                    .sortedByDescending { it.updatedAt }
                    .take(MAX_ITEMS)
                save(context, next)
                publishSnapshot(context, next)
            }.onFailure {
                Log.w(TAG, "Falha ao atualizar Engage Continue Watching", it)
            }
        }
    }

    private fun removeAsync(context: Context, key: String) {
        // An unsupported device returns without queuing, so stored entries stay on disk.
        if (!GoogleTvLauncherManager.isSupported(context)) return
        executor.execute {
            runCatching {
                val next = load(context).filter { it.key != key }
                save(context, next)
                publishSnapshot(context, next)
            }.onFailure {
                Log.w(TAG, "Falha ao remover continuation", it)
            }
        }
    }

    /**
     * Returns as soon as the availability check is scheduled, and the real publish runs later in
     * the task listener. If the client cannot be built, nothing is published and nothing is
     * logged.
     */
    private fun publishSnapshot(context: Context, entries: List<Entry>) {
        val client = runCatching {
            AppEngagePublishClient(context.applicationContext)
        }.getOrElse { return }
        runCatching {
            client.isServiceAvailable().addOnCompleteListener { task ->
                runCatching {
                    // Goes on only when the availability task succeeded with a result of exactly
                    // true.
                    if (!task.isSuccessful || task.result != true) return@runCatching
                    // An empty list clears the cluster on the service instead of publishing an
                    // empty one.
                    if (entries.isEmpty()) {
                        client.deleteContinuationCluster().addOnFailureListener {
                            Log.d(TAG, "Engage sem continuation para remover: ${it.javaClass.simpleName}")
                        }
                        return@runCatching
                    }
                    val builder = ContinuationCluster.Builder()
                        .setSyncAcrossDevices(false)
                    // Counts the entries buildEntity accepted. If none pass, the method returns
                    // without publishing or deleting, so whatever cluster was published before
                    // stays.
                    var added = 0
                    entries.take(MAX_ITEMS).forEach { entry ->
                        val entity = buildEntity(entry) ?: return@forEach
                        builder.addEntity(entity)
                        added += 1
                    }
                    if (added == 0) return@runCatching
                    client.publishContinuationCluster(
                        PublishContinuationClusterRequest.Builder()
                            .setContinuationCluster(builder.build())
                            .build()
                    ).addOnFailureListener {
                        Log.d(TAG, "Engage indisponível para publicação: ${it.javaClass.simpleName}")
                    }
                }.onFailure {
                    Log.d(TAG, "Engage não ativo neste aparelho: ${it.javaClass.simpleName}")
                }
            }
        }.onFailure {
            Log.d(TAG, "Engage service não acessível: ${it.javaClass.simpleName}")
        }
    }

    private fun buildEntity(entry: Entry): Entity? {
        // Entries with no usable image, no deep link or an unknown (zero) duration stay stored but
        // are never shown.
        if (entry.imageUrl.isBlank() || entry.deepLink.isBlank() || entry.durationMs <= 0L) return null
        val uri = runCatching { Uri.parse(entry.deepLink) }.getOrNull() ?: return null
        val image = runCatching {
            Image.Builder()
                .setImageUri(Uri.parse(entry.imageUrl))
                .setImageWidthInPixel(1280)
                .setImageHeightInPixel(720)
                .setAccessibilityText(entry.title)
                .build()
        }.getOrNull() ?: return null
        val platformUri = runCatching {
            PlatformSpecificUri.Builder()
                .setPlatformType(1)
                .setActionUri(uri)
                .build()
        }.getOrNull() ?: return null
        return runCatching {
            if (entry.kind == "series") {
                // Stored season or episode 0 is raised to 1, so a series saved without numbers is
                // shown as S1 E1.
                val episodeNumber = entry.episode.coerceAtLeast(1)
                val seasonNumber = entry.season.coerceAtLeast(1)
                TvEpisodeEntity.Builder()
                    .setEntityId(entry.key)
                    .setName(entry.episodeTitle.ifBlank { entry.title })
                    .setShowTitle(entry.title)
                    .setSeasonNumber(seasonNumber.toString())
                    .setEpisodeNumber(episodeNumber)
                    .setEpisodeDisplayNumber(episodeNumber.toString())
                    .setAvailability(1)
                    .setDurationMillis(entry.durationMs)
                    .setPlayBackUri(uri)
                    .addPlatformSpecificPlaybackUri(platformUri)
                    .addPosterImage(image)
                    .setWatchNextType(1)
                    .setLastEngagementTimeMillis(entry.updatedAt)
                    .setLastPlayBackPositionTimeMillis(entry.positionMs.coerceAtMost(entry.durationMs))
                    .addGenre("Séries")
                    .build()
            } else {
                MovieEntity.Builder()
                    .setEntityId(entry.key)
                    .setName(entry.title)
                    .setAvailability(1)
                    .setDurationMillis(entry.durationMs)
                    .setPlayBackUri(uri)
                    .addPlatformSpecificPlaybackUri(platformUri)
                    .addPosterImage(image)
                    .setWatchNextType(1)
                    .setLastEngagementTimeMillis(entry.updatedAt)
                    .setLastPlayBackPositionTimeMillis(entry.positionMs.coerceAtMost(entry.durationMs))
                    .addGenre("Filmes")
                    .build()
            }
        }.getOrElse {
            Log.d(TAG, "Entidade Engage ignorada: ${it.javaClass.simpleName}")
            null
        }
    }

    private fun load(context: Context): List<Entry> {
        // A missing key defaults to an empty JSON array, and orEmpty turns a null string into "",
        // which the blank check below turns into an empty list.
        val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, "[]")
            .orEmpty()
        if (raw.isBlank()) return emptyList()
        // Malformed JSON gives an empty list. The next save then overwrites the bad value.
        return runCatching {
            val arr = JSONArray(raw)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Array elements that are not objects are skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    val item = Entry(
                        key = o.optString("key"),
                        kind = o.optString("kind"),
                        title = o.optString("title"),
                        episodeTitle = o.optString("episodeTitle"),
                        imageUrl = o.optString("imageUrl"),
                        deepLink = o.optString("deepLink"),
                        positionMs = o.optLong("positionMs", 0L),
                        durationMs = o.optLong("durationMs", 0L),
                        season = o.optInt("season", 0),
                        episode = o.optInt("episode", 0),
                        updatedAt = o.optLong("updatedAt", 0L)
                    )
                    // Items missing a key or title are dropped. Other missing fields fall back to
                    // "" or 0.
                    if (item.key.isNotBlank() && item.title.isNotBlank()) add(item)
                }
            }.sortedByDescending { it.updatedAt }.take(MAX_ITEMS)
        }.getOrDefault(emptyList())
    }

    private fun save(context: Context, entries: List<Entry>) {
        val arr = JSONArray()
        // The list is saved in the order given, which callers have already sorted newest first.
        entries.take(MAX_ITEMS).forEach { entry ->
            arr.put(
                JSONObject().apply {
                    put("key", entry.key)
                    put("kind", entry.kind)
                    put("title", entry.title)
                    put("episodeTitle", entry.episodeTitle)
                    put("imageUrl", entry.imageUrl)
                    put("deepLink", entry.deepLink)
                    put("positionMs", entry.positionMs)
                    put("durationMs", entry.durationMs)
                    put("season", entry.season)
                    put("episode", entry.episode)
                    put("updatedAt", entry.updatedAt)
                }
            )
        }
        // apply() writes to disk in the background, but the in-memory preferences are updated at
        // once, so the next load in this process sees the new list.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, arr.toString())
            .apply()
    }

    private fun normalizeLandscapeImage(raw: String): String {
        val value = raw.trim()
        return if (value.startsWith("https://", ignoreCase = true) ||
            value.startsWith("http://", ignoreCase = true)
        ) {
            value
        } else {
            ""
        }
    }

    private fun buildDeepLink(kind: String, title: String): String {
        // The title is trimmed and URI-encoded, so "Dark Night" becomes title=Dark%20Night in the
        // query.
        return "thefulltv://open/$kind?title=${Uri.encode(title.trim())}"
    }

    private fun digest(value: String): String {
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            // Keeps the first 12 of the 32 hash bytes, giving a 24-character hex string. If
            // SHA-256 cannot be loaded, it falls back to the string's hashCode in hex.
            digest.digest(value.toByteArray(Charsets.UTF_8))
                .take(12)
                .joinToString("") { "%02x".format(it) }
        }.getOrElse { value.hashCode().toUInt().toString(16) }
    }

    private fun isFinished(positionMs: Long, durationMs: Long): Boolean {
        // Without a known duration, an item never counts as finished.
        if (durationMs <= 0L) return false
        // Finished means at least 95% watched or at most 90 seconds left. For a 10-minute item
        // (600,000 ms) at 520,000 ms, the ratio is only 0.867, but 80,000 ms remain, so it counts
        // as finished. The 90-second rule only decides the result for items shorter than 30
        // minutes.
        return positionMs.toDouble() / durationMs.toDouble() >= 0.95 ||
            durationMs - positionMs <= 90_000L
    }
}
