package com.vellenix.plus

import android.app.NotificationManager
import android.app.Service
import android.content.SharedPreferences
import java.io.File
import java.util.Locale

class M3UCacheService : Service() {

    companion object {
        private const val KEY_DOWNLOAD_PERCENT = "download_percent"
        private const val KEY_DOWNLOAD_PHASE = "download_phase"
        private const val KEY_DOWNLOAD_ERROR = "download_error"

        private const val NOTIF_ID = 910

        private const val KEY_CACHE_LIVE_SIZE = "cache_live_size"
        private const val KEY_CACHE_VOD_SIZE = "cache_vod_size"
        private const val KEY_CACHE_SERIES_SIZE = "cache_series_size"
        private const val KEY_CACHE_LIVE_CAT_SIZE = "cache_live_cat_size"
        private const val KEY_CACHE_VOD_CAT_SIZE = "cache_vod_cat_size"
        private const val KEY_CACHE_SERIES_CAT_SIZE = "cache_series_cat_size"
    }

    @Volatile private var preserveExistingCacheReady: Boolean = false
    @Volatile private var activeCacheNamespace: String = "default"
    @Volatile private var workingCacheDir: File? = null

    private fun publishStagedCache(
        p: SharedPreferences,
        finalHost: String,
        finalUser: String,
        liveN: Int,
        vodN: Int,
        seriesN: Int,
        liveCatN: Int,
        vodCatN: Int,
        seriesCatN: Int
    ): PublishedCache {
        // Staging must exist before publishing. Otherwise nothing is compared or replaced.
        val stageDir = workingCacheDir ?: throw IllegalStateException("staging_missing")
        // Existing data is preserved only when preservation was requested and a previous cache was
        // already marked ready; either flag alone is not enough.
        val preserveExisting = preserveExistingCacheReady && p.getBoolean("cache_pronto", false)
        val oldLive = oldCount(p, this, KEY_CACHE_LIVE_SIZE, "cache_live.json")
        val oldVod = oldCount(p, this, KEY_CACHE_VOD_SIZE, "cache_vod.json")
        val oldSeries = oldCount(p, this, KEY_CACHE_SERIES_SIZE, "cache_series.json")
        val oldLiveCat = oldCount(p, this, KEY_CACHE_LIVE_CAT_SIZE, "cache_live_cat.json")
        val oldVodCat = oldCount(p, this, KEY_CACHE_VOD_CAT_SIZE, "cache_vod_cat.json")
        val oldSeriesCat = oldCount(p, this, KEY_CACHE_SERIES_CAT_SIZE, "cache_series_cat.json")

        val liveDecision = XtreamCatalogSyncState.decideSection(
            liveN,
            oldLive,
            stageDir.stagedFile("cache_live.json"),
            activeCacheFile("cache_live.json"),
            preserveExisting
        )
        val vodDecision = XtreamCatalogSyncState.decideSection(
            vodN,
            oldVod,
            stageDir.stagedFile("cache_vod.json"),
            activeCacheFile("cache_vod.json"),
            preserveExisting
        )
        val seriesDecision = XtreamCatalogSyncState.decideSection(
            seriesN,
            oldSeries,
            stageDir.stagedFile("cache_series.json"),
            activeCacheFile("cache_series.json"),
            preserveExisting
        )
        val liveCatDecision = XtreamCatalogSyncState.decideSection(
            liveCatN,
            oldLiveCat,
            stageDir.stagedFile("cache_live_cat.json"),
            activeCacheFile("cache_live_cat.json"),
            preserveExisting
        )
        val vodCatDecision = XtreamCatalogSyncState.decideSection(
            vodCatN,
            oldVodCat,
            stageDir.stagedFile("cache_vod_cat.json"),
            activeCacheFile("cache_vod_cat.json"),
            preserveExisting
        )
        val seriesCatDecision = XtreamCatalogSyncState.decideSection(
            seriesCatN,
            oldSeriesCat,
            stageDir.stagedFile("cache_series_cat.json"),
            activeCacheFile("cache_series_cat.json"),
            preserveExisting
        )

        // Each section is published before its categories. A throw here stops later sections,
        // skips recordSync and leaves the staging directory on disk.
        stageDir.publishFinal(this, preserveExisting, "cache_live.json", liveDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_live_cat.json", liveCatDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_vod.json", vodDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_vod_cat.json", vodCatDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_series.json", seriesDecision)
        stageDir.publishFinal(this, preserveExisting, "cache_series_cat.json", seriesCatDecision)

        // A section counts as changed if either its items or its categories changed.
        val liveChanged = liveDecision.changed || liveCatDecision.changed
        val vodChanged = vodDecision.changed || vodCatDecision.changed
        val seriesChanged = seriesDecision.changed || seriesCatDecision.changed

        // The key is the normalized host, then "|", then the trimmed user. Lowercasing uses
        // Locale.US so the key does not vary with the device language.
        XtreamCatalogSyncState.recordSync(
            p,
            activeCacheNamespace,
            "${XtreamEndpoint.normalizeBase(finalHost)}|${finalUser.trim().lowercase(Locale.US)}",
            liveChanged || vodChanged || seriesChanged,
            listOf(
                Triple("live", activeCacheFile("cache_live.json") to liveDecision.effectiveCount, liveDecision.changed),
                Triple("vod", activeCacheFile("cache_vod.json") to vodDecision.effectiveCount, vodDecision.changed),
                Triple("series", activeCacheFile("cache_series.json") to seriesDecision.effectiveCount, seriesDecision.changed),
                Triple("live_cat", activeCacheFile("cache_live_cat.json") to liveCatDecision.effectiveCount, liveCatDecision.changed),
                Triple("vod_cat", activeCacheFile("cache_vod_cat.json") to vodCatDecision.effectiveCount, vodCatDecision.changed),
                Triple("series_cat", activeCacheFile("cache_series_cat.json") to seriesCatDecision.effectiveCount, seriesCatDecision.changed)
            )
        )

        // Staging is removed only after the sync has been recorded.
        XtreamCatalogSyncState.deleteRecursivelySafe(stageDir)
        return PublishedCache(
            liveDecision.effectiveCount,
            vodDecision.effectiveCount,
            seriesDecision.effectiveCount,
            liveCatDecision.effectiveCount,
            vodCatDecision.effectiveCount,
            seriesCatDecision.effectiveCount,
            liveChanged,
            vodChanged,
            seriesChanged
        )
    }

    private fun File.stagedFile(name: String): File = File(this, name)

    /**
     * A saved count wins when positive. A negative or missing value becomes 0 and triggers a
     * recount of the active file. For example, a saved value of -3 falls back to counting
     * cache_live.json.
     */
    private fun oldCount(
        p: SharedPreferences,
        svc: M3UCacheService,
        key: String,
        fallbackName: String
    ): Int = p.getInt(key, 0).coerceAtLeast(0).let { saved ->
        if (saved > 0) saved else XtreamCatalogSyncState.countRootArray(svc.activeCacheFile(fallbackName))
    }

    /**
     * The checks run in a fixed order. Reordering them could delete a valid active section or keep
     * a stale one.
     */
    private fun File.publishFinal(
        svc: M3UCacheService,
        preserveExisting: Boolean,
        name: String,
        decision: XtreamCatalogSyncState.SectionDecision
    ) {
        val staged = stagedFile(name)
        val active = svc.activeCacheFile(name)

        if (decision.keepExisting) {
            // A failed delete is ignored. A leftover staged file goes away when the staging
            // directory is removed.
            try { staged.delete() } catch (_: Exception) {}
            return
        }

        // Unchanged sections keep their active file. If the active file is missing but a staged
        // copy exists, this falls through so the staged copy recreates it.
        if (!decision.changed && (active.isFile || !staged.isFile)) {
            try { staged.delete() } catch (_: Exception) {}
            return
        }

        if (staged.isFile) {
            if (!XtreamCatalogSyncState.replaceAtomically(staged, active)) {
                throw IllegalStateException("cache_commit_failed:$name")
            }
            return
        }

        // Reached only when there is no staged file for a changed or kept-empty section.
        if (decision.effectiveCount > 0 || preserveExisting) {
            // Proteção extra para não apagar uma seção válida anterior por falha de stage.
            throw IllegalStateException("cache_stage_missing:$name")
        }
        // Reached only for a section whose effective count is 0, with no staged file and no
        // preservation. The old active file is removed so it cannot outlive an empty result.
        try { active.delete() } catch (_: Exception) {}
    }

    private fun finishSuccessfulCheckWithoutReindex(p: SharedPreferences) {
        // Returns without touching preferences or the notification when the server generation is
        // not current.
        if (!isServerGenerationCurrent(p)) return

        val now = System.currentTimeMillis()
        p.edit()
            .putBoolean("cache_pronto", true)
            .putBoolean("xtream_index_pending", false)
            .putBoolean("download_running", false)
            .putBoolean("download_just_finished", false)
            .putString(KEY_DOWNLOAD_PHASE, "done")
            .putInt(KEY_DOWNLOAD_PERCENT, 100)
            .putString(KEY_DOWNLOAD_ERROR, "")
            .putLong("last_auto_update_success", now)
            .apply()

        // Each follow-up step is guarded on its own, so one failure does not stop the rest.
        // Preferences were already applied before these run.
        try { CatalogIntegrityGuard.clearInvalid(this) } catch (_: Exception) {}
        try { CatalogIntegrityGuard.touchHeartbeat(this, false) } catch (_: Exception) {}

        try { HomeAutoUpdateManager.markSuccess(this) } catch (_: Exception) {}
        try { DbAutoUpdateScheduler.onUpdateFinished(this) } catch (_: Exception) {}

        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIF_ID, buildNotification(100, "done"))
        } catch (_: Exception) {
        }
    }

    private fun saveCacheMeta(
        p: SharedPreferences,
        liveN: Int,
        vodN: Int,
        seriesN: Int,
        liveCatN: Int,
        vodCatN: Int,
        seriesCatN: Int
    ) {
        try {
            // All paths, counts and legacy-key removals go into one editor and are applied
            // asynchronously. Any exception is swallowed, so the metadata may not be saved.
            p.edit()
                .putString("cache_live_path", cacheFile("cache_live.json").absolutePath)
                .putString("cache_vod_path", cacheFile("cache_vod.json").absolutePath)
                .putString("cache_series_path", cacheFile("cache_series.json").absolutePath)
                .putString("cache_live_cat_path", cacheFile("cache_live_cat.json").absolutePath)
                .putString("cache_vod_cat_path", cacheFile("cache_vod_cat.json").absolutePath)
                .putString("cache_series_cat_path", cacheFile("cache_series_cat.json").absolutePath)
                .putInt(KEY_CACHE_LIVE_SIZE, liveN)
                .putInt(KEY_CACHE_VOD_SIZE, vodN)
                .putInt(KEY_CACHE_SERIES_SIZE, seriesN)
                .putInt(KEY_CACHE_LIVE_CAT_SIZE, liveCatN)
                .putInt(KEY_CACHE_VOD_CAT_SIZE, vodCatN)
                .putInt(KEY_CACHE_SERIES_CAT_SIZE, seriesCatN)
                .putBoolean("cache_storage_files", true)
                // Remove metadados antigos guardados nas SharedPreferences.
                .remove("cache_live_json")
                .remove("cache_vod_json")
                .remove("cache_series_json")
                .remove("cache_live_cat")
                .remove("cache_vod_cat")
                .remove("cache_series_cat")
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Actions are tried in order. A positive streamed count returns at once and 0 moves to the
     * next action. A negative result falls back to a full request parsed in memory.
     */
    private fun processXtreamStreamsToFile(
        host: String,
        user: String,
        pass: String,
        actions: List<String>,
        label: String,
        outputName: String
    ): Int {
        for (action in actions) {
            val (actionName, baseParams) = XtreamUrlBuilder.splitAction(action)
            if (actionName.isBlank()) continue
            val url = XtreamUrlBuilder.playerApi(host, user, pass, actionName, baseParams)

            val streamed = normalizeStreamsRequestToFileStreaming(url, label, outputName)
            if (streamed > 0) return streamed
            if (streamed == 0) continue

            val body = request(url)
            if (body.isBlank() || isEffectivelyEmpty(body)) continue

            val count = normalizeStreamsJsonToFile(body, label, outputName)
            if (count > 0) return count
        }

        // When every action yields nothing, an empty JSON file is still written, so the output
        // file exists and the result is 0.
        writeEmptyJsonFile(outputName)
        return 0
    }

}
