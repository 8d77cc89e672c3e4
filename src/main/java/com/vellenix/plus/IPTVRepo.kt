package com.vellenix.plus

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class IPTVRepo(context: Context) {

    companion object {
        /**
         * Changing this key leaves previously stored entries unreachable.
         */
        const val FOOTBALL_HOME_CARDS_CACHE_KEY = "football_home_cards_v2"
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, one hour.
         */
        const val FOOTBALL_HOME_CARDS_TTL_MS = 60L * 60L * 1000L
        /**
         * 5 × 60 × 1000 = 300,000 ms.
         */
        private const val ADULT_CATALOG_SNAPSHOT_TTL_MS = 5L * 60L * 1000L
        @Volatile private var adultCatalogSnapshotCache: AdultCatalogSnapshot? = null
        private val adultCatalogSnapshotLock = Any()
        /**
         * These flags live in the companion, so they are shared by every instance in the process.
         * fastCatalogOpenIndexesReady below is per instance.
         */
        @Volatile private var liveIndexesReadyGlobal = false
        @Volatile private var movieIndexesReadyGlobal = false
        @Volatile private var seriesIndexesReadyGlobal = false
        private val liveIndexLock = Any()
        private val movieIndexLock = Any()
        private val seriesIndexLock = Any()
    }

    @Volatile private var fastCatalogOpenIndexesReady = false

    /**
     * The application context is held so the repository does not keep an Activity alive.
     */
    private val appCtx = context.applicationContext
    private val dbHelper = IPTVDb.getInstance(appCtx)
    private val prefsIptv = appCtx.getSharedPreferences("iptv", Context.MODE_PRIVATE)

    /**
     * The client is built on first request only.
     */
    private val xtreamHttp by lazy {
        AppHttpClientFactory.newXtreamBuilder(appCtx)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    // Matches quality/codec/audio/language tags trailing a catalog title
    private val catalogTrailingTechnicalTagsRegex = Regex(
        "(?:\\s+(?:8k|4k|uhd|fhd|full\\s*hd|hd|sd|2160p|1440p|1080p|720p|576p|480p|360p|hdr10|hdr|dolby\\s*vision|dv|10\\s*bit|hevc|x\\s*265|h\\s*265|x\\s*264|h\\s*264|av1|web\\s*dl|webdl|web\\s*rip|webrip|blu\\s*ray|bluray|brrip|bdremux|remux|dublado|dub|legendado|leg|dual\\s*audio|dual|multi\\s*audio|multiaudio|pt\\s*br|portugues|nacional|latino|aac(?:\\s*[257]\\s*1)?|ac3|eac3|ddp(?:\\s*[257]\\s*1)?|atmos))+$",
        RegexOption.IGNORE_CASE
    )

    /**
     * Returns the first non-blank body. Non-2xx responses, exceptions and empty bodies all move on
     * to the next URL, and "" means every attempt failed.
     */
    private fun xtreamGet(url: String): String {
        // Try the original URL first, then the same request rebased onto each candidate server base
        val requestUrls = linkedSetOf<String>().apply {
            add(url)
            XtreamEndpoint.candidateBases(url).forEach { candidate ->
                add(XtreamEndpoint.rebaseRequestUrl(url, candidate))
            }
        }
        for (requestUrl in requestUrls) {
            val body = try {
                val request = Request.Builder()
                    .url(requestUrl)
                    .get()
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120 Safari/537.36")
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Cache-Control", "no-cache")
                    .build()

                // use() closes the response on every path, including the early "" return.
                xtreamHttp.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use ""
                    response.body?.string().orEmpty()
                }
            } catch (_: Exception) {
                ""
            }

            if (body.isNotBlank()) return body
        }
        return ""
    }

    private fun getSavedSession(): AuthSessionManager.Credentials {
        return AuthSessionManager.getSavedCredentials(appCtx)
    }

    private fun hasAuthenticatedSession(): Boolean = getSavedSession().isComplete()

    /**
     * Null or blank maps to "movie". Unrecognised values pass through trimmed and lowercased.
     */
    private fun normalizeContinueType(value: String?): String {
        val normalized = value?.trim().orEmpty().lowercase()
        return when {
            normalized in setOf("movie", "movies", "filme", "filmes") -> "movie"
            normalized in setOf("series", "serie", "series", "episodio", "episode", "episodes") -> "series"
            normalized.isBlank() -> "movie"
            else -> normalized
        }
    }

    private fun buildLiveItem(
        nome: String,
        logo: String,
        url: String,
        epg: String = "",
        categoria: String = "",
        streamId: String = "",
        epgChannelId: String = "",
        categoryId: String = ""
    ): LiveItem {
        // A blank logo falls back to the bundled default channel drawable.
        val cleanLogo = logo.trim().ifBlank { "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}" }
        val cleanUrl = url.trim()
        val cleanEpg = epg.trim()
        // epg and epgChannelId back each other up, so if either is non-blank both end up filled.
        val cleanEpgId = epgChannelId.trim().ifBlank { cleanEpg }
        // Non-numeric, zero or negative ids become 0 before the resolver runs.
        val cleanStreamId = streamId.trim().toIntOrNull()?.takeIf { it > 0 } ?: 0

        return LiveItem(
            nome = nome.trim(),
            logo = cleanLogo,
            url = cleanUrl,
            epg = cleanEpg.ifBlank { cleanEpgId },
            categoria = categoria.trim(),
            streamId = cleanStreamId,
            epgChannelId = cleanEpgId,
            categoryId = categoryId.trim()
        ).let { item ->
            item.copy(streamId = EpgManager.resolveStreamId(item))
        }
    }

    private fun enrichLiveItemMetadata(item: LiveItem): LiveItem {
        // Skip the database lookup when every field it could supply is already present.
        if (
            item.streamId > 0 &&
            item.epgChannelId.isNotBlank() &&
            item.categoryId.isNotBlank()
        ) {
            return item
        }

        // Match on the exact URL or the name, ignoring blank values on either side. A row whose
        // URL matches ranks before name-only matches, and the newest id breaks ties.
        val cursor = dbHelper.readableDatabase.rawQuery(
            "SELECT epg, category, stream_id, epg_channel_id, category_id " +
                "FROM live " +
                "WHERE (url = ? AND TRIM(url) <> '') OR (name = ? AND TRIM(name) <> '') " +
                "ORDER BY CASE WHEN url = ? THEN 0 ELSE 1 END, id DESC LIMIT 1",
            arrayOf(item.url.trim(), item.nome.trim(), item.url.trim())
        )

        cursor.use {
            // With no matching row, only the stream id is resolved.
            if (!it.moveToFirst()) return item.copy(streamId = EpgManager.resolveStreamId(item))

            // The item's own non-blank fields always win. The row only fills the gaps.
            val epg = item.epg.ifBlank { it.getString(0).orEmpty() }
            val categoria = item.categoria.ifBlank { it.getString(1).orEmpty() }
            // The row's stream_id is used whenever the column is non-null, even if the item
            // already had one. buildLiveItem then turns a non-numeric or non-positive value into 0
            // before resolving it.
            val streamId = it.getString(2) ?: EpgManager.resolveStreamId(item).toString()
            val epgChannelId = item.epgChannelId.ifBlank { it.getString(3).orEmpty() }
            val categoryId = item.categoryId.ifBlank { it.getString(4).orEmpty() }

            return buildLiveItem(
                nome = item.nome,
                logo = item.logo,
                url = item.url,
                epg = epg,
                categoria = categoria,
                streamId = streamId,
                epgChannelId = epgChannelId,
                categoryId = categoryId
            )
        }
    }

    fun saveTmdbHomeShelf(sectionKey: String, items: List<TmdbShelfItem>) {
        val arr = JSONArray()
        // At most 12 items are stored per section.
        items.take(12).forEach { item ->
            arr.put(JSONObject().apply {
                put("title", item.title)
                put("subtitle", item.subtitle)
                put("posterUrl", item.posterUrl)
                put("backdropUrl", item.backdropUrl)
                put("overview", item.overview)
                put("mediaType", item.mediaType)
                put("targetSection", item.targetSection)
                put("tmdbId", item.tmdbId)
                put("logoUrl", item.logoUrl)
                put("category", item.category)
                put("year", item.year)
                put("voteAverage", item.voteAverage.toDouble())
                put("continuePosition", item.continuePosition)
                put("continueDuration", item.continueDuration)
                put("catalogId", item.catalogId)
                put("playbackUrl", item.playbackUrl)
                put("catalogLogo", item.catalogLogo)
            })
        }
        // Both keys go in one edit so the payload and its timestamp stay paired. apply() writes
        // asynchronously.
        prefsIptv.edit()
            .putString("tmdb_home_shelf_$sectionKey", arr.toString())
            .putLong("tmdb_home_shelf_${sectionKey}_at", System.currentTimeMillis())
            .apply()
    }

    fun getTmdbHomeShelf(sectionKey: String, maxAgeMs: Long = 24L * 60L * 60L * 1000L): List<TmdbShelfItem> {
        val savedAt = prefsIptv.getLong("tmdb_home_shelf_${sectionKey}_at", 0L)
        // A missing timestamp or one older than maxAgeMs (default 24 h = 86,400,000 ms) returns an
        // empty list without reading the JSON.
        if (savedAt <= 0L || System.currentTimeMillis() - savedAt > maxAgeMs) return emptyList()

        val raw = prefsIptv.getString("tmdb_home_shelf_$sectionKey", "").orEmpty()
        if (raw.isBlank()) return emptyList()

        // Malformed stored JSON throws from here to the caller.
        val arr = JSONArray(raw)
        val out = mutableListOf<TmdbShelfItem>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val posterUrl = item.optString("posterUrl")
            val backdropUrl = item.optString("backdropUrl")
            // Only entries with a TMDB-hosted poster or backdrop are returned. Others are silently
            // dropped.
            if (posterUrl.contains("image.tmdb.org", ignoreCase = true) ||
                backdropUrl.contains("image.tmdb.org", ignoreCase = true)
            ) {
                out.add(
                    TmdbShelfItem(
                        title = item.optString("title"),
                        subtitle = item.optString("subtitle"),
                        posterUrl = posterUrl,
                        backdropUrl = backdropUrl,
                        overview = item.optString("overview"),
                        mediaType = item.optString("mediaType", "movie"),
                        targetSection = item.optString("targetSection", "movies"),
                        tmdbId = item.optInt("tmdbId", 0),
                        logoUrl = item.optString("logoUrl"),
                        category = item.optString("category"),
                        year = item.optString("year"),
                        voteAverage = item.optDouble("voteAverage", 0.0).toFloat(),
                        continuePosition = item.optLong("continuePosition", 0L),
                        continueDuration = item.optLong("continueDuration", 0L),
                        catalogId = item.optString("catalogId", ""),
                        playbackUrl = item.optString("playbackUrl", ""),
                        catalogLogo = item.optString("catalogLogo", "")
                    )
                )
            }
        }
        return out
    }

    fun hasAnyData(): Boolean {
        val db = dbHelper.readableDatabase
        // Short-circuits at the first non-empty table.
        return count(db, "live") > 0L || count(db, "movies") > 0L ||
            count(db, "series") > 0L || count(db, "episodes") > 0L ||
            count(db, "epg") > 0L
    }

    fun countLive(): Int = count(dbHelper.readableDatabase, "live").toInt()

    fun countMovies(): Int = count(dbHelper.readableDatabase, "movies").toInt()

    fun countSeries(): Int = count(dbHelper.readableDatabase, "series").toInt()

    fun countEpisodes(): Int = count(dbHelper.readableDatabase, "episodes").toInt()

    fun countMoviesByCategoryFast(category: String): Int {
        return try {
            // The cache is read before the source query. A negative cached value counts as absent,
            // and any exception yields 0.
            val cached = readCategoryCountCache("movie_category_counts", category)
            val fromSource = countMoviesByCategorySource(category)
            // Prefer a live count; fall back to the cached value when the query yields nothing
            when {
                fromSource > 0 -> fromSource
                cached >= 0 -> cached
                else -> 0
            }
        } catch (_: Exception) {
            0
        }
    }

    fun countSeriesByCategoryFast(category: String): Int {
        return try {
            val cached = readCategoryCountCache("series_category_counts", category)
            val fromSource = countSeriesByCategorySource(category)
            when {
                fromSource > 0 -> fromSource
                cached >= 0 -> cached
                else -> 0
            }
        } catch (_: Exception) {
            0
        }
    }

    private fun countMoviesByCategorySource(category: String): Int {
        if (category.isBlank()) return 0
        return try {
            // Rows with a movie_id are de-duplicated by id, and the rest by lowercased, trimmed
            // name. For example, two rows with movie_id 7 plus rows "Foo" and " foo " count as 2.
            dbHelper.readableDatabase.rawQuery(
                "SELECT COUNT(DISTINCT CASE WHEN movie_id<>'' THEN 'id:' || movie_id ELSE 'name:' || LOWER(TRIM(name)) END) FROM movies WHERE category=? AND name<>'' AND url<>''",
                arrayOf(category)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        } catch (_: Exception) {
            0
        }
    }

    private fun countSeriesByCategorySource(category: String): Int {
        if (category.isBlank()) return 0
        return try {
            // Only rows with both serie and series_id non-empty are counted.
            dbHelper.readableDatabase.rawQuery(
                "SELECT COUNT(DISTINCT CASE WHEN series_id<>'' THEN 'id:' || series_id ELSE 'name:' || LOWER(TRIM(serie)) END) FROM series WHERE category=? AND serie<>'' AND series_id<>''",
                arrayOf(category)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        } catch (_: Exception) {
            0
        }
    }

    fun countKidsMoviesFast(): Int {
        return try {
            val cached = readCategoryCountsCache("movie_category_counts")
            // When any category counts are cached, the kids total is summed from the cache and the
            // table is never queried.
            if (cached.isNotEmpty()) {
                return cached.filterKeys { isKidsCategoryNameForRepo(it) }.values.sum()
            }
            // The indexes are ensured before the LIKE scan. This query counts rows, not distinct
            // titles.
            ensureKidsIndexes()
            dbHelper.readableDatabase.rawQuery(
                "SELECT COUNT(*)\nFROM movies\nWHERE name<>'' AND url<>'' AND category<>'' AND (\n" +
                    "    LOWER(category) LIKE '%infant%' OR\n" +
                    "    LOWER(category) LIKE '%anima%' OR\n" +
                    "    LOWER(category) LIKE '%famil%' OR\n" +
                    "    LOWER(category) LIKE '%kids%' OR\n" +
                    "    LOWER(category) LIKE '%kid%' OR\n" +
                    "    LOWER(category) LIKE '%crianca%' OR\n" +
                    "    LOWER(category) LIKE '%crian\u00e7as%' OR\n" +
                    "    LOWER(category) LIKE '%cartoon%' OR\n" +
                    "    LOWER(category) LIKE '%desenho%'\n)",
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        } catch (_: Exception) {
            0
        }
    }

}
