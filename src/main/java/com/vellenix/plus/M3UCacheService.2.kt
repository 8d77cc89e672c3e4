package com.vellenix.plus

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Downloads the catalog for one server generation and namespace into a staging directory,
 * publishes it, then hands indexing to M3UIndexForegroundService.
 */
class M3UCacheService : Service() {

    @Volatile
    private var workingCacheDir: File? = null
    @Volatile
    private var expectedServerGeneration: Long = 0L
    @Volatile
    private var preserveExistingCacheReady: Boolean = false
    @Volatile
    private var activeCacheNamespace: String = "default"

    private fun processIntent(intent: Intent?) {
        val prefs = getSharedPreferences("iptv", Context.MODE_PRIVATE)

        // The intent's generation wins over the stored one. isServerGenerationCurrent is checked
        // again before publishing and before starting the indexer, so a run for a stale generation
        // stops without writing.
        expectedServerGeneration = if (intent != null) {
            intent.getLongExtra(
                "server_generation",
                prefs.getLong("server_generation", 0L)
            )
        } else {
            prefs.getLong("server_generation", 0L)
        }

        activeCacheNamespace = if (intent != null) {
            val value = intent.getStringExtra("server_namespace")
            // A namespace is taken only after trimming, and only if it is 1 to 80 letters, digits,
            // '_' or '-'. For example, " srv_1 " becomes "srv_1", while "a/b" falls back to the
            // stored namespace, and a blank stored namespace becomes "default".
            if (value != null && value.trim().matches(Regex("[A-Za-z0-9_-]{1,80}"))) {
                value.trim()
            } else {
                prefs.getString("active_server_namespace", "default")
                    .orEmpty()
                    .ifBlank { "default" }
            }
        } else {
            prefs.getString("active_server_namespace", "default")
                .orEmpty()
                .ifBlank { "default" }
        }

        // Preserving needs both the intent flag and a cache already marked ready.
        preserveExistingCacheReady = intent != null &&
            intent.getBooleanExtra("preserve_existing_cache", false) &&
            prefs.getBoolean("cache_pronto", false)

        if (!isServerGenerationCurrent(prefs)) return

        val savedCredentials = AuthSessionManager.getSavedCredentials(this)
        val selectedServer = MultiServerManager.getSelected(this)
        // Intent values win; blank ones fall back to the selected server, then to the saved session.
        val rawDns = intent?.getStringExtra("saved_dns").orEmpty().ifBlank {
            selectedServer?.dns?.takeUnless { it.isBlank() } ?: savedCredentials.dns
        }
        val rawUsername = intent?.getStringExtra("saved_user").orEmpty().ifBlank {
            selectedServer?.username?.takeUnless { it.isBlank() } ?: savedCredentials.username
        }
        val rawPassword = intent?.getStringExtra("saved_pass").orEmpty().ifBlank {
            selectedServer?.password?.takeUnless { it.isBlank() } ?: savedCredentials.password
        }
        val canonicalEndpoint = XtreamEndpoint.resolve(
            rawDns,
            rawUsername,
            rawPassword
        )
        val host = canonicalEndpoint.baseUrl
        val user = canonicalEndpoint.username
        val pass = canonicalEndpoint.password
        val credentials = AuthSessionManager.Credentials(
            dns = host,
            username = user,
            password = pass,
            dnsListJson = savedCredentials.dnsListJson,
            nome = savedCredentials.nome,
            whatsapp = savedCredentials.whatsapp
        )

        if (!credentials.isComplete()) {
            failState(prefs, "host_user_pass_required")
            return
        }

        val skipValidation = intent?.getBooleanExtra("skip_auth_validation", false) == true
        // Validation is skipped only when the intent asks for it and a session was validated
        // within the last 120000 ms (2 minutes). In that case the saved expiration is reused.
        val access = if (skipValidation && AuthSessionManager.hasRecentValidatedSession(this, 120000L)) {
            ValidatedAccess(
                host,
                AuthSessionManager.ValidationResult(
                    true,
                    false,
                    savedCredentials.vencimento
                )
            )
        } else {
            resolveValidatedAccess(prefs, host, user, pass, savedCredentials)
        }

        // Use the host returned by validation, not the resolved one, for every request below.
        val dns = access.dns
        if (!access.isAuthenticated) {
            if (access.isExpired) {
                val exp = access.expirationText.trim().ifBlank { null }
                try {
                    // A failure while storing the expiration must not prevent the failure state
                    // from being written.
                    if (exp != null) AuthSessionManager.updateExpiration(this, exp)
                } catch (_: Exception) {
                }
                failState(prefs, "account_expired")
            } else {
                failState(prefs, "auth_validation_failed")
            }
            return
        }

        // The session is rewritten only when validation moved the account to a different base.
        if (!XtreamEndpoint.sameAccountBase(dns, savedCredentials.dns)) {
            AuthSessionManager.saveSession(
                this,
                dns,
                user,
                pass,
                savedCredentials.dnsListJson,
                savedCredentials.nome,
                savedCredentials.whatsapp,
                access.expirationText.ifBlank { savedCredentials.vencimento }
            )
        }

        setState(prefs, true, false, "start", 0, "")
        try {
            prefs.edit()
                .putLong("last_auto_update_try", System.currentTimeMillis())
                .putBoolean("cache_pronto", preserveExistingCacheReady && prefs.getBoolean("cache_pronto", false))
                .putBoolean("download_running", true)
                .putString("download_phase", "start")
                .putInt("download_percent", 0)
                .remove("download_error")
                .apply()
        } catch (_: Exception) {
        }

        try {
            // Leftover staging directories from earlier runs are removed before this generation's
            // directory is created.
            XtreamCatalogSyncState.cleanupStagingDirs(this, activeCacheNamespace)
            workingCacheDir = XtreamCatalogSyncState.createStagingDir(
                this,
                activeCacheNamespace,
                expectedServerGeneration
            )
            clearOldCacheFiles()

            var liveCount = 0
            var vodCount = 0
            var seriesCount = 0
            var liveCatCount = 0
            var vodCatCount = 0
            var seriesCatCount = 0

            val rawPlaylistSource = XtreamPlaylistPreference.read(prefs)
            if (rawPlaylistSource != null) {
                setState(prefs, true, false, "download_live_playlist", 5, "")
                val rawResult = processPreferredM3ULive(dns, user, pass, prefs)
                // The playlist result counts only if it has live channels; otherwise the
                // player_api path below runs.
                if (rawResult != null && rawResult.liveCount > 0) {
                    liveCount = rawResult.liveCount
                    liveCatCount = rawResult.liveCatCount
                    prefs.edit()
                        .putString(
                            "live_catalog_source",
                            "m3u:${rawPlaylistSource.type}:${rawPlaylistSource.output}"
                        )
                        .apply()
                }
            }

            if (liveCount <= 0) {
            setState(prefs, true, false, "download_live_cat", 7, "")
            liveCatCount = processXtreamCategoriesToFile(
                dns, user, pass,
                listOf("get_live_categories"),
                "cache_live_cat.json"
            )

            setState(prefs, true, false, "download_live", 12, "")
            liveCount = processXtreamStreamsToFile(
                dns, user, pass,
                listOf("get_live_streams", "get_live_streams&cat_id=0"),
                "live",
                "cache_live.json"
            )

            // Categories exist but no streams came back. Retry the plain action once after 450 ms,
            // then fetch category by category.
            if (liveCount <= 0 && liveCatCount > 0) {
                safeNap(450)
                liveCount = processXtreamStreamsToFile(
                    dns, user, pass,
                    listOf("get_live_streams"),
                    "live",
                    "cache_live.json"
                )
                if (liveCount <= 0) {
                    liveCount = processXtreamLiveByCategoriesToFile(dns, user, pass, "cache_live.json")
                }
            }

            if (liveCount > 0) {
                prefs.edit().putString("live_catalog_source", "player_api").apply()
            }
            }

            safeGc()

            setState(prefs, true, false, "download_vod_cat", 28, "")
            vodCatCount = processXtreamCategoriesToFile(
                dns, user, pass,
                listOf("get_vod_categories"),
                "cache_vod_cat.json"
            )

            setState(prefs, true, false, "download_vod", 38, "")
            vodCount = processXtreamStreamsToFile(
                dns, user, pass,
                listOf("get_vod_streams", "get_vod_streams&cat_id=0"),
                "vod",
                "cache_vod.json"
            )

            safeGc()

            setState(prefs, true, false, "download_series_cat", 50, "")
            seriesCatCount = processXtreamCategoriesToFile(
                dns, user, pass,
                listOf("get_series_categories"),
                "cache_series_cat.json"
            )

            setState(prefs, true, false, "download_series", 60, "")
            seriesCount = processXtreamStreamsToFile(
                dns, user, pass,
                listOf("get_series"),
                "series",
                "cache_series.json"
            )

            if (seriesCount <= 0 && seriesCatCount > 0) {
                seriesCount = processXtreamSeriesByCategoriesToFile(dns, user, pass, "cache_series.json")
            }

            // The M3U fallback replaces every count. It yields no series, so the series counts are
            // zeroed.
            if (liveCount <= 0 && vodCount <= 0 && seriesCount <= 0) {
                setState(prefs, true, false, "fallback_m3u", 70, "")
                val fallback = processM3UFallback(dns, user, pass)
                liveCount = fallback.liveCount
                vodCount = fallback.vodCount
                liveCatCount = fallback.liveCatCount
                vodCatCount = fallback.vodCatCount
                seriesCount = 0
                seriesCatCount = 0

                // With preservation on, an empty download still goes on to publishing instead of
                // failing here.
                if (liveCount <= 0 && vodCount <= 0 && !preserveExistingCacheReady) {
                    failState(prefs, "empty_content")
                    return
                }
            }

            if (!isServerGenerationCurrent(prefs)) return

            setState(prefs, true, false, "compare_catalog", 76, "")
            val published = publishStagedCache(
                prefs,
                dns,
                user,
                liveCount,
                vodCount,
                seriesCount,
                liveCatCount,
                vodCatCount,
                seriesCatCount
            )
            workingCacheDir = null

            // From here on the counts come from the published cache, not the staged download.
            liveCount = published.liveCount
            vodCount = published.vodCount
            seriesCount = published.seriesCount
            liveCatCount = published.liveCatCount
            vodCatCount = published.vodCatCount
            seriesCatCount = published.seriesCatCount

            if (liveCount <= 0 && vodCount <= 0 && seriesCount <= 0) {
                failState(prefs, "empty_content")
                return
            }

            saveCacheMeta(
                prefs,
                liveCount,
                vodCount,
                seriesCount,
                liveCatCount,
                vodCatCount,
                seriesCatCount
            )

            safeGc()

            val previousCacheReady = prefs.getBoolean("cache_pronto", false)
            val previousIndexPending = prefs.getBoolean("xtream_index_pending", false)
            // Any exception during inspection counts as an unusable database.
            val integrityReady = runCatching {
                val snapshot = CatalogIntegrityGuard.inspect(this)
                snapshot.liveUsable && snapshot.vodUsable && snapshot.seriesUsable && snapshot.anyDbData
            }.getOrDefault(false)

            // Reindexing is skipped only when nothing changed, the cache was ready, no index was
            // left pending and the database passed inspection.
            if (!published.anyChanged && previousCacheReady && !previousIndexPending && integrityReady) {
                finishSuccessfulCheckWithoutReindex(prefs)
                return
            }

            if (!integrityReady) {
                try {
                    CatalogIntegrityGuard.markInvalid(this, "db_incomplete_after_catalog_download")
                } catch (_: Exception) {
                }
            }
            setState(prefs, true, previousCacheReady, "start_index_db", 82, "")

            try {
                if (!isServerGenerationCurrent(prefs)) return

                // A selective index needs a ready cache, no pending index and an intact database.
                // Otherwise all three catalogs are reindexed. For example, if only vod changed
                // under preservation, only index_vod is true.
                val preserveExisting = previousCacheReady && !previousIndexPending && integrityReady
                val fullRebuild = !preserveExisting

                // Pending is set before the indexer starts. If the start fails or is interrupted,
                // the next run sees previousIndexPending and does a full rebuild.
                prefs.edit()
                    .putBoolean("xtream_index_pending", true)
                    .apply()

                val intentService = Intent(this, M3UIndexForegroundService::class.java)
                intentService.putExtra("server_generation", expectedServerGeneration)
                intentService.putExtra("server_namespace", activeCacheNamespace)
                intentService.putExtra("selective_index", !fullRebuild)
                intentService.putExtra("index_live", fullRebuild || published.liveChanged)
                intentService.putExtra("index_vod", fullRebuild || published.vodChanged)
                intentService.putExtra("index_series", fullRebuild || published.seriesChanged)
                intentService.putExtra("preserve_existing_db", previousCacheReady)

                // From API 26 (O), a service started from here must go through
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intentService)
                } else {
                    startService(intentService)
                }
            } catch (e: Exception) {
                Log.e("M3UCacheService", "Falha ao iniciar indexador", e)
                failState(prefs, "start_index_failed")
                return
            }

            setState(prefs, true, false, "indexing", 95, "")

        } catch (e: OutOfMemoryError) {
            Log.e("M3UCacheService", "OOM no cache service", e)
            failState(prefs, "cache_oom")
        } catch (e: Exception) {
            Log.e("M3UCacheService", "Erro no cache service", e)
            failState(prefs, "cache_exception")
        } finally {
            // Drop any staging directory that was not published.
            val stagingDir = workingCacheDir
            workingCacheDir = null
            if (stagingDir != null) {
                XtreamCatalogSyncState.deleteRecursivelySafe(stagingDir)
            }
        }
    }

}
