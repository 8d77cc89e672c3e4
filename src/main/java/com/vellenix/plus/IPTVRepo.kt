package com.vellenix.plus

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayList
import kotlin.collections.HashSet
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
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
        /**
         * Volatile so that the read outside the lock sees a fully built snapshot. The cache lives
         * in the companion object, so all IPTVRepo instances share it.
         */
        // Shared across repo instances; guarded by adultCatalogSnapshotLock for writes.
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

        /**
         * The trailing AND sits outside the parentheses, so any category containing ANIME is
         * excluded whatever else it matches. Stripping hyphens and spaces lets "K-Drama" and "K
         * DRAMA" match KDRAMA.
         */
        const val PREMIUM_4NOVELAS_SQL_WHERE = """(
    UPPER(category) LIKE '%NOVELA%' OR
    UPPER(category) LIKE '%TELENOVELA%' OR
    UPPER(category) LIKE '%DORAMA%' OR
    REPLACE(REPLACE(UPPER(category), '-', ''), ' ', '') LIKE '%KDRAMA%' OR
    UPPER(category) LIKE '%COREANO%' OR
    UPPER(category) LIKE '%ASIATIC%'
)
AND UPPER(category) NOT LIKE '%ANIME%'"""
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

    fun countKidsSeriesFast(): Int {
        return try {
            // A non-empty cache is trusted as is, so it returns 0 without querying when no cached
            // category looks like kids content. Any exception also yields 0.
            val cachedCounts = readCategoryCountsCache("series_category_counts")
            if (cachedCounts.isNotEmpty()) {
                cachedCounts
                    .filterKeys { category -> isKidsCategoryNameForRepo(category) }
                    .values
                    .sum()
            } else {
            ensureKidsIndexes()
            val db = dbHelper.readableDatabase
            val sql = """
                SELECT COUNT(*)
                FROM series
                WHERE serie<>'' AND series_id<>'' AND category<>''
                  AND LOWER(category) NOT LIKE '%anime%'
                  AND LOWER(category) NOT LIKE '%crunchyroll%'
                  AND LOWER(category) NOT LIKE '%otaku%'
                  AND (
                    LOWER(category) LIKE '%infant%' OR
                    LOWER(category) LIKE '%animacao%' OR
                    LOWER(category) LIKE '%cartoon%' OR
                    LOWER(category) LIKE '%desenho%' OR
                    LOWER(category) LIKE '%kids%' OR
                    LOWER(category) LIKE '%kid%' OR
                    LOWER(category) LIKE '%crianca%' OR
                    LOWER(category) LIKE '%crianças%' OR
                    LOWER(category) LIKE '%famil%' OR
                    LOWER(category) LIKE '%family%'
                )
            """.trimIndent()
                db.rawQuery(sql, null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            }
        } catch (_: Exception) { 0 }
    }

    /**
     * Leaves epg_agendamentos, continue_watching, jogos_cache and episodes_watched untouched,
     * unlike apagarTudo. The transaction means either every table is emptied or none is.
     */
    fun clearAll() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Lowercases with the default locale, drops accents after NFD decomposition, and turns every
     * other non a-z0-9 character into a space, so "Crianças (HD)!" becomes "criancas hd". If
     * normalizing throws, only the trim and lowercase apply.
     */
    private fun normKey(s: String): String {
        return try {
            val lower = s.trim().lowercase(Locale.getDefault())
            val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
            val noDiacritics = nfd.replace("\\p{InCombiningDiacriticalMarks}".toRegex(), "")
            val clean = noDiacritics.replace("[^a-z0-9 ]".toRegex(), " ")
            clean.replace("\\s+".toRegex(), " ").trim()
        } catch (_: Exception) { s.trim().lowercase(Locale.getDefault()) }
    }

    /**
     * Strips technical tags from the end one at a time until nothing changes, so "Matrix 1080p HD"
     * becomes "matrix 1080p hd", then "matrix 1080p", then "matrix". The tags are matched on the
     * normKey output, not on the raw title.
     */
    fun catalogContentTitleKey(title: String): String {
        val normalized = normKey(title)
        if (normalized.isBlank()) return ""
        var cleaned = normalized
        while (true) {
            val next =
                catalogTrailingTechnicalTagsRegex
                    .replace(cleaned, "")
                    .trim()
            // Stops before a strip would leave nothing, so a title made only of tags, such as
            // "4K", keeps its last non-blank form.
            if (next == cleaned || next.isBlank()) break
            cleaned = next
        }
        // A blank title gives "". Otherwise the result is never blank and falls back to the plain
        // normalized key.
        return cleaned.ifBlank { normalized }
    }

    /**
     * Empties every table that clearAll does plus the four extra tables, all in one transaction.
     */
    fun apagarTudo() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg", null, null)
            db.delete("epg_agendamentos", null, null)
            db.delete("continue_watching", null, null)
            db.delete("jogos_cache", null, null)
            db.delete("episodes_watched", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Runs on a new thread, and onDone is called on that same thread, not the caller's. An
     * exception is delivered as an empty list.
     */
    fun listLiveCategoriesFromApi(onDone: (List<String>) -> Unit) {
        thread {
            onDone(try {
                listLiveCategories()
            } catch (_: Exception) { emptyList() })
        }
    }

    fun listLiveByCategoryFromApi(category: String, onDone: (List<LiveItem>) -> Unit) {
        thread {
            onDone(try {
                listLiveByCategory(category)
            } catch (_: Exception) { emptyList() })
        }
    }

    /**
     * Same threading as above. An exception is delivered as null.
     */
    fun findLiveChannelByNameLikeFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        thread {
            onDone(try { findLiveChannelByNameLike(name) } catch (_: Exception) { null })
        }
    }

    fun getLiveChannelByNameFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        thread {
            onDone(try { getLiveChannelByName(name) } catch (_: Exception) { null })
        }
    }

    private fun ensureMovieIndexes() {
        // Double-checked flag shared by every instance. It is set only after all indexes succeed,
        // so a failed attempt is retried on the next call.
        if (movieIndexesReadyGlobal) return
        synchronized(movieIndexLock) {
            if (movieIndexesReadyGlobal) return
            try {
                val db = dbHelper.writableDatabase
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_category_name ON movies(category, name COLLATE NOCASE)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_name ON movies(name COLLATE NOCASE)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_movie_id ON movies(movie_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_tipo_nome ON favorites(tipo, nome COLLATE NOCASE)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_continue_tipo_nome ON continue_watching(tipo, nome COLLATE NOCASE)")
                movieIndexesReadyGlobal = true
            } catch (_: Exception) {
                // fail-safe
            }
        }
    }

    private fun normalizeCategoryLoose(value: String?): String {
        var s = value?.trim().orEmpty()
        s = s.lowercase()
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = s.replace("\\p{InCombiningDiacriticalMarks}".toRegex(), "")
        s = s.replace("[^a-z0-9 ]".toRegex(), " ")
        s = s.replace("\\s+".toRegex(), " ").trim()
        return s
    }

    private fun isSpecialCategoryAliasMatch(requested: String, actual: String): Boolean {
        val req = normalizeCategoryLoose(requested)
        val act = normalizeCategoryLoose(actual)
        if (req.isBlank() || act.isBlank()) return false
        if (req == act) return true
        // Only "novela" and "lancamento" requests have aliases. Any other request must match
        // exactly after loose normalization.
        if (req.contains("novela")) return act.contains("novela")
        if (req.contains("lancamento")) {
            return act.contains("lancamento") ||
                act.contains("lancamentos") ||
                act.contains("lancamento do mes") ||
                act.contains("recente") ||
                act.contains("recem adicionado") ||
                act.contains("ultimos adicionados") ||
                act.contains("release")
        }
        return false
    }

    fun countMoviesByCategory(category: String): Int {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val exactCount = db.rawQuery(
            "SELECT COUNT(DISTINCT name)\nFROM movies\nWHERE category=? AND name<>'' AND url<>''",
            arrayOf(category)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        // The full scan with alias matching runs only when the exact match finds nothing and a
        // category was given.
        if (exactCount > 0 || category.isBlank()) return exactCount
        // Counts distinct title keys, so "Matrix" and "Matrix 4K" count once. The exact query
        // above counts distinct raw names instead.
        val seen = HashSet<String>()
        db.rawQuery(
            "SELECT name, category, url FROM movies WHERE name<>'' AND url<>''",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val title = cursor.getString(0).orEmpty()
                val actual = cursor.getString(1).orEmpty()
                if (isSpecialCategoryAliasMatch(category, actual)) {
                    seen.add(catalogContentTitleKey(title))
                }
            }
        }
        return seen.size
    }

    fun listLiveCategories(): List<String> = listLiveCategoriesFast()

    /**
     * The stored order comes first, kept only for categories still in the live table and spelled
     * as the table spells them. Categories it does not list follow in first-insertion order. For
     * example, stored [B, X] with table [A, B] gives [B, A].
     */
    fun listLiveCategoriesFast(): List<String> {
        CatalogMemoryCache.get<String>(appCtx, "cats:live")?.let { return it }
        ensureLiveIndexes()
        val ordered = listIndexedCategoryOrder("live_categories_order")
        val cachedOrder =
            if (ordered.isNotEmpty()) {
                ordered
            } else {
                listCachedCategoryOrder("cache_live_cat_path", "cache_live_cat")
            }
        val orderFromDb = listLiveCategoriesFromDbInsertionOrder()
        if (cachedOrder.isEmpty()) {
            return CatalogMemoryCache.put(appCtx, "cats:live", orderFromDb)
        }
        val keyToDbRaw = LinkedHashMap<String, String>()
        orderFromDb.forEach { raw ->
            val clean = raw.trim()
            if (clean.isNotBlank()) keyToDbRaw.putIfAbsent(normKey(clean), clean)
        }
        val merged = ArrayList<String>(cachedOrder.size + orderFromDb.size)
        val seenKeys = HashSet<String>()
        cachedOrder.forEach { raw ->
            val clean = raw.trim()
            if (clean.isBlank()) return@forEach
            // Stored entries with no matching table category are dropped.
            val resolved = keyToDbRaw[normKey(clean)] ?: return@forEach
            val k = normKey(resolved)
            if (seenKeys.add(k)) merged.add(resolved)
        }
        orderFromDb.forEach { raw ->
            val clean = raw.trim()
            val key = normKey(clean)
            if (clean.isBlank()) return@forEach
            if (seenKeys.add(key)) merged.add(clean)
        }
        return CatalogMemoryCache.put(appCtx, "cats:live", merged)
    }

    private fun listLiveCategoriesFromDbInsertionOrder(): List<String> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<String>(128)
        // Groups case-insensitively and orders by the first rowid seen. SQLite then returns the
        // category spelling of that first row.
        val sql =
            "SELECT category\n" +
                "FROM live\n" +
                "WHERE category IS NOT NULL\n" +
                "  AND TRIM(category) <> ''\n" +
                "GROUP BY category COLLATE NOCASE\n" +
                "ORDER BY MIN(rowid) ASC"
        db.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                val cat = c.getString(0)?.trim().orEmpty()
                if (cat.isNotBlank()) out.add(cat)
            }
        }
        return out
    }

    fun listLiveByCategory(category: String): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        // A blank category lists every channel in id order.
        val allCategories = category.isBlank()
        val sql = if (allCategories) {
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live ORDER BY id ASC"
        } else {
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live WHERE category=? ORDER BY id ASC"
        }
        val selectionArgs = if (allCategories) null else arrayOf(category)
        db.rawQuery(sql, selectionArgs).use { cur ->
            while (cur.moveToNext()) {
                val nome = cur.getString(0).orEmpty()
                val dbLogo = cur.getString(1).orEmpty().trim()
                // A channel without a logo gets a URI pointing at the bundled default drawable.
                val logo = if (dbLogo.isBlank()) {
                    "android.resource://${appCtx.packageName}/${com.vellenix.plus.R.drawable.ic_channel_default}"
                } else {
                    dbLogo
                }
                val url = cur.getString(2).orEmpty()
                val epg = cur.getString(3).orEmpty()
                val categoria = cur.getString(4).orEmpty()
                val streamId = cur.getString(5).orEmpty()
                val epgChannelId = cur.getString(6).orEmpty()
                val categoryId = cur.getString(7).orEmpty()
                // Rows lacking a name or a URL are skipped.
                if (nome.isBlank() || url.isBlank()) continue
                out.add(buildLiveItem(nome, logo, url, epg, categoria, streamId, epgChannelId, categoryId))
            }
        }
        return out
    }

    fun getReadableDatabase(): SQLiteDatabase = dbHelper.readableDatabase

    fun getWritableDatabase(): SQLiteDatabase = dbHelper.writableDatabase

    /**
     * No ready flag here, so the statements run on every call. IF NOT EXISTS makes repeats do
     * nothing, and failures are ignored.
     */
    private fun ensureLiveSearchIndexes() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_name_search ON live(name COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_category_search ON live(category COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_url_search ON live(url)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_stream_id_search ON live(stream_id)")
        } catch (_: Exception) {
            // fail-safe
        }
    }

    fun searchLive(query: String): List<LiveItem> {
        // Runs before the length check, so even a one-character query prepares the indexes.
        ensureLiveSearchIndexes()
        val q = query.trim()
        // Queries shorter than two characters after trimming return nothing instead of matching
        // most of the table.
        if (q.length < 2) return emptyList()
        val prefix = "$q%"
        val contains = "%$q%"
        val db = dbHelper.readableDatabase
        val results = ArrayList<LiveItem>(80)
        val seen = HashSet<String>()

        // Exact name matches first, then name prefixes, then category prefixes.
        db.rawQuery(
            """
            SELECT name, logo, url, epg, stream_id, epg_channel_id, category_id, category
            FROM live
            WHERE (name LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
              AND name<>'' AND url<>''
            ORDER BY CASE
                WHEN name = ? COLLATE NOCASE THEN 0
                WHEN name LIKE ? COLLATE NOCASE THEN 1
                WHEN category LIKE ? COLLATE NOCASE THEN 2
                ELSE 3
            END, name COLLATE NOCASE
            LIMIT 180
            """.trimIndent(),
            arrayOf(contains, contains, q, prefix, prefix)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                // Rows arrive in rank order, so when several rows share a normalized name, the
                // best-ranked one is kept and later ones are skipped.
                if (!seen.add(normKey(name))) continue
                results.add(
                    buildLiveItem(
                        name,
                        c.getString(1) ?: "",
                        url,
                        c.getString(3) ?: "",
                        c.getString(7) ?: "",
                        c.getString(4) ?: "",
                        c.getString(5) ?: "",
                        c.getString(6) ?: ""
                    )
                )
                // The SQL limit of 180 leaves room for rows dropped as blank or as duplicates, so
                // up to 80 distinct names can still be returned.
                if (results.size >= 80) break
            }
        }
        return results
    }

    fun saveChannelEPG(channelName: String, epg: String) {
        val db = dbHelper.writableDatabase
        // Updates every row whose name matches exactly and case-sensitively. If no row matches,
        // nothing is written.
        db.execSQL("UPDATE live SET epg=? WHERE name=?", arrayOf(epg, channelName))
    }

    fun getChannelEPG(channelName: String): String {
        val db = dbHelper.readableDatabase
        // With several rows of the same name, the row read is whichever SQLite returns first. A
        // missing row or a NULL epg both give an empty string.
        db.rawQuery("SELECT epg FROM live WHERE name=?", arrayOf(channelName)).use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    // ================= MOVIES =================
    fun listMovieCategories(): List<String> {
        val indexed = listIndexedMovieCategoriesFast()
        if (indexed.isNotEmpty()) return indexed
        return queryList("SELECT DISTINCT category FROM movies").filter{it.isNotEmpty()}
    }

    fun listIndexedMovieCategoriesFast(): List<String> {
        // A cached list is returned as is, including an empty one. The value stored on a miss is
        // whatever put returns.
        CatalogMemoryCache.get<String>(appCtx, "cats:movie")?.let { return it }
        val indexed = listIndexedCategoryOrder("movie_categories_order")
        val values = if (indexed.isNotEmpty()) indexed else listCachedCategoryOrder("cache_vod_cat_path", "cache_vod_cat")
        return CatalogMemoryCache.put(appCtx, "cats:movie", values)
    }

    fun listMoviesByCategory(category: String): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val movies = mutableListOf<MovieItem>()
        val seen = HashSet<String>()

        fun add(name: String, logo: String, url: String, cat: String, movieId: String) {
            if (name.isBlank() || url.isBlank()) return
            val key = catalogContentTitleKey(name)
            if (!seen.add(key)) return
            movies.add(MovieItem(name, logo, url, cat, movieId))
        }

        db.rawQuery(
            "SELECT name, logo, url, category, movie_id FROM movies WHERE category=? ORDER BY name COLLATE NOCASE",
            arrayOf(category)
        ).use {
            while (it.moveToNext()) {
                add(
                    name = it.getString(0) ?: "",
                    logo = it.getString(1) ?: "",
                    url = it.getString(2) ?: "",
                    cat = it.getString(3) ?: "",
                    movieId = it.getString(4) ?: ""
                )
            }
        }

        // Fallback: match rows whose stored category is an alias of the requested one.
        if (movies.isEmpty() && category.isNotBlank()) {
            db.rawQuery(
                "SELECT name, logo, url, category, movie_id FROM movies WHERE name<>'' AND url<>'' ORDER BY name COLLATE NOCASE",
                null
            ).use {
                while (it.moveToNext()) {
                    val rawCategory = it.getString(3) ?: ""
                    if (!isSpecialCategoryAliasMatch(category, rawCategory)) continue
                    add(
                        name = it.getString(0) ?: "",
                        logo = it.getString(1) ?: "",
                        url = it.getString(2) ?: "",
                        cat = rawCategory,
                        movieId = it.getString(4) ?: ""
                    )
                }
            }
        }
        return movies
    }

    fun searchMovies(query: String): List<MovieItem> {
        // A blank query becomes "%%", which matches every name, up to the 1200-row limit.
        val q = "%${query.trim()}%"
        val db = dbHelper.readableDatabase
        val results = mutableListOf<MovieItem>()
        val seen = HashSet<String>()

        db.rawQuery(
            """
            SELECT name, logo, url, category, movie_id
            FROM movies
            WHERE name LIKE ? COLLATE NOCASE
            ORDER BY name COLLATE NOCASE
            LIMIT 1200
            """.trimIndent(),
            arrayOf(q)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val category = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                val key = catalogContentTitleKey(name)
                // Deduplication happens after LIMIT, so fewer than 1200 items can come back even
                // when more titles match.
                if (!seen.add(key)) continue
                results.add(MovieItem(name, logo, url, category, movieId))
            }
        }
        return results
    }

    // ================= SERIES =================
    fun listSeriesCategories(): List<String> {
        val indexed = listIndexedSeriesCategoriesFast()
        if (indexed.isNotEmpty()) return indexed
        return queryList("SELECT DISTINCT category FROM series").filter{it.isNotEmpty()}
    }

    fun listIndexedSeriesCategoriesFast(): List<String> {
        CatalogMemoryCache.get<String>(appCtx, "cats:series")?.let { return it }
        val indexed = listIndexedCategoryOrder("series_categories_order")
        val values = if (indexed.isNotEmpty()) indexed else listCachedCategoryOrder("cache_series_cat_path", "cache_series_cat")
        return CatalogMemoryCache.put(appCtx, "cats:series", values)
    }

    private fun listIndexedCategoryOrder(table: String): List<String> {
        return try {
            val db = dbHelper.readableDatabase
            val out = ArrayList<String>()
            // The table name is spliced into the SQL, so it must be one of the fixed order table
            // names passed by this class.
            db.rawQuery("SELECT nome FROM $table WHERE nome<>'' ORDER BY posicao ASC", null).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0) ?: ""
                    if (name.isNotBlank()) out.add(name)
                }
            }
            out.distinct()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun listCachedCategoryOrder(pathKey: String, legacyKey: String): List<String> {
        val raw = try {
            // A configured file path takes precedence. If that file is missing or unreadable, the
            // result is empty and the legacy key is not consulted.
            val path = prefsIptv.getString(pathKey, "").orEmpty().trim()
            if (path.isNotBlank()) {
                val file = java.io.File(path)
                if (file.exists() && file.isFile) file.readText(Charsets.UTF_8) else ""
            } else {
                prefsIptv.getString(legacyKey, "").orEmpty()
            }
        } catch (_: Exception) {
            ""
        }
        if (raw.isBlank()) return emptyList()
        val arr = try {
            val trimmed = raw.trim()
            when {
                trimmed.startsWith("[") -> org.json.JSONArray(trimmed)
                // For an object, the first of these keys holding an array is used. An object with
                // none of them yields no categories.
                trimmed.startsWith("{") -> {
                    val obj = org.json.JSONObject(trimmed)
                    obj.optJSONArray("categories")
                        ?: obj.optJSONArray("results")
                        ?: obj.optJSONArray("data")
                        ?: obj.optJSONArray("items")
                        ?: obj.optJSONArray("vod_categories")
                        ?: obj.optJSONArray("series_categories")
                        ?: org.json.JSONArray()
                }
                else -> org.json.JSONArray()
            }
        } catch (_: Exception) {
            org.json.JSONArray()
        }
        val out = ArrayList<String>(arr.length().coerceAtLeast(16))
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped.
            val item = arr.optJSONObject(i) ?: continue
            val name = item.optString("category_name")
                .ifBlank { item.optString("name") }
                .ifBlank { item.optString("title") }
                .trim()
            val key = normKey(name)
            // Duplicates are compared by normKey, so the first spelling seen is the one kept.
            if (name.isNotBlank() && seen.add(key)) out.add(name)
        }
        return out
    }

    fun listSeriesByCategory(category: String): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()

        fun add(name: String, poster: String, cat: String, seriesId: String) {
            // Series without an id are dropped, because an entry that cannot be opened would be
            // useless.
            if (name.isBlank() || seriesId.isBlank()) return
            val key = catalogContentTitleKey(name)
            if (!seen.add(key)) return
            out.add(SeriesItem(name, poster, cat, seriesId))
        }

        db.rawQuery(
            "SELECT serie, poster, category, series_id FROM series WHERE category=? ORDER BY serie COLLATE NOCASE",
            arrayOf(category)
        ).use {
            while (it.moveToNext()) {
                add(
                    name = it.getString(0) ?: "",
                    poster = it.getString(1) ?: "",
                    cat = it.getString(2) ?: "",
                    seriesId = it.getString(3) ?: ""
                )
            }
        }

        // Fallback: match rows whose stored category is an alias of the requested one.
        if (out.isEmpty() && category.isNotBlank()) {
            db.rawQuery(
                "SELECT serie, poster, category, series_id FROM series WHERE serie<>'' AND series_id<>'' ORDER BY serie COLLATE NOCASE",
                null
            ).use {
                while (it.moveToNext()) {
                    val rawCategory = it.getString(2) ?: ""
                    if (!isSpecialCategoryAliasMatch(category, rawCategory)) continue
                    add(
                        name = it.getString(0) ?: "",
                        poster = it.getString(1) ?: "",
                        cat = rawCategory,
                        seriesId = it.getString(3) ?: ""
                    )
                }
            }
        }
        return out
    }

    fun searchSeries(query: String): List<SeriesItem> {
        // A blank query matches every series name, up to 1200 rows before deduplication.
        val q = "%${query.trim()}%"
        val db = dbHelper.readableDatabase
        val results = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()

        db.rawQuery(
            """
            SELECT serie, poster, category, series_id
            FROM series
            WHERE serie LIKE ? COLLATE NOCASE
            ORDER BY serie COLLATE NOCASE
            LIMIT 1200
            """.trimIndent(),
            arrayOf(q)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""
                val category = c.getString(2) ?: ""
                val seriesId = c.getString(3) ?: ""
                if (serie.isBlank() || seriesId.isBlank()) continue
                val key = catalogContentTitleKey(serie)
                if (!seen.add(key)) continue
                results.add(SeriesItem(serie, poster, category, seriesId))
            }
        }
        return results
    }

    fun listSeasonsForSerie(serie: String): List<Int> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<Int>()
        // The series name is matched exactly and case-sensitively. Seasons come back ascending and
        // without repeats.
        db.rawQuery("SELECT DISTINCT season FROM episodes WHERE serie=? ORDER BY season ASC", arrayOf(serie)).use {
            while (it.moveToNext()) out.add(it.getInt(0))
        }
        return out
    }

    /**
     * Any query failure returns null, the same as "not found", so callers cannot tell a missing
     * series from a database error.
     */
    fun getSeriesInfoFromDb(serie: String): SeriesInfoFull? {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT 
                    serie,
                    poster,
                    category,
                    plot,
                    rating,
                    backdrop
                FROM series
                WHERE serie = ?
                LIMIT 1
                """.trimIndent(),
                arrayOf(serie)
            ).use { c ->
                if (c.moveToFirst()) {
                    SeriesInfoFull(
                        nome = c.getString(0) ?: "",
                        poster = c.getString(1) ?: "",
                        categoria = c.getString(2) ?: "",
                        plot = c.getString(3) ?: "",
                        rating = c.getString(4)?.toFloatOrNull() ?: 0f,
                        backdrop = c.getString(5) ?: ""
                    )
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun listEpisodes(serie: String, season: Int): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()

        val cur = db.rawQuery(
            "SELECT season, episode, url, logo, title FROM episodes WHERE serie=? AND season=? ORDER BY episode ASC",
            arrayOf(serie, season.toString())
        )

        cur.use {
            while (it.moveToNext()) {
                val s = it.getInt(0)
                val e = it.getInt(1)
                val u = it.getString(2) ?: ""
                val l = it.getString(3) ?: ""
                // Rows with a blank url are skipped, so the list can have gaps in episode numbers.
                if (u.isNotBlank()) out.add(EpisodeItem(s, e, u, l))
            }
        }

        return out
    }

    fun listEpisodesAllBySerie(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()

        val cur = db.rawQuery(
            """
            SELECT season, episode, url, logo, title
            FROM episodes
            WHERE serie=?
            ORDER BY season ASC, episode ASC
            """.trimIndent(),
            arrayOf(serie)
        )

        cur.use {
            while (it.moveToNext()) {
                val s = it.getInt(0)
                val e = it.getInt(1)
                val u = it.getString(2) ?: ""
                val l = it.getString(3) ?: ""
                if (u.isNotBlank()) out.add(EpisodeItem(s, e, u, l))
            }
        }

        return out
    }

    fun listEpisodesAllBySerieNorm(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()
        // This scans the whole episodes table and filters in memory by normalized key. It cannot
        // be pushed into SQL because the match is on normKey output, not on the raw column.
        val key = normKey(serie)

        val cur = db.rawQuery(
            """
            SELECT season, episode, url, logo, title, serie
            FROM episodes
            ORDER BY season ASC, episode ASC
            """.trimIndent(),
            null
        )

        cur.use {
            while (it.moveToNext()) {
                val s = it.getInt(0)
                val e = it.getInt(1)
                val u = it.getString(2) ?: ""
                val l = it.getString(3) ?: ""
                val t = it.getString(4) ?: ""
                val serDb = it.getString(5) ?: ""
                if (u.isBlank()) continue

                val k1 = normKey(serDb)
                val k2 = normKey(t)

                // A blank key matches every row. Otherwise a row matches when either its serie or
                // its title contains the key, so a short key can pull in episodes of other series.
                if (key.isBlank() || k1.contains(key) || k2.contains(key)) {
                    out.add(EpisodeItem(s, e, u, l))
                }
            }
        }

        return out
    }

    fun isFavorite(type: String, url: String): Boolean {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT 1 FROM favorites WHERE tipo=? AND url=? LIMIT 1",
            arrayOf(type, url)
        ).use { c ->
            return c.moveToFirst()
        }
    }

    /**
     * Retorna:
     * - true  => virou FAVORITO
     * - false => REMOVIDO dos favoritos
     */
    fun toggleFavorite(type: String, name: String, logo: String, url: String, category: String): Boolean {
        val db = dbHelper.writableDatabase

        // Existence, delete and insert are all keyed on tipo plus url. The delete removes every
        // matching row, not just the first.
        val exists = db.rawQuery(
            "SELECT id FROM favorites WHERE tipo=? AND url=? LIMIT 1",
            arrayOf(type, url)
        ).use { it.moveToFirst() }

        if (exists) {
            db.execSQL("DELETE FROM favorites WHERE tipo=? AND url=?", arrayOf(type, url))
            return false
        } else {
            val cv = ContentValues().apply {
                put("tipo", type)
                put("nome", name)
                put("logo", logo)
                put("url", url)
                put("category", category)
                put("criado_em", System.currentTimeMillis())
            }
            db.insert("favorites", null, cv)
            return true
        }
    }

    /**
     * The result is a change token, not a time: count plus newest criado_em. For example, 3 rows
     * with a max of 1000 give 1003. Removing one older row gives 1002, so removals also change the
     * token.
     */
    fun getFavoritesChangedAt(): Long {
        val db = dbHelper.readableDatabase
        return try {
            db.rawQuery(
                "SELECT COUNT(1), COALESCE(MAX(criado_em), 0) FROM favorites",
                null
            ).use { c ->
                if (c.moveToFirst()) {
                    val count = c.getLong(0)
                    val maxTs = c.getLong(1)
                    count + maxTs
                } else {
                    0L
                }
            }
        } catch (_: Exception) {
            0L
        }
    }

    fun listFavoriteSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>()
        val seen = HashSet<String>()

        db.rawQuery(
            """
            SELECT nome, logo, category
            FROM favorites
            WHERE tipo IN ('series','serie','episodio','episode','episodes')
            ORDER BY nome COLLATE NOCASE
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val key = catalogContentTitleKey(nome)
                // Dedup is by catalogContentTitleKey. With the NOCASE name order, the first row
                // per key wins and later rows' logo and category are dropped.
                if (seen.contains(key)) continue

                seen.add(key)
                out.add(
                    SeriesItem(
                        nome = nome,
                        logo = c.getString(1) ?: "",
                        category = c.getString(2) ?: ""
                    )
                )
            }
        }

        return out
    }

    fun listLiveCategoriesSmart(): List<String> {
        val dbCategories = try { listLiveCategoriesFast() } catch (_: Exception) { emptyList() }
        // With no local categories, the remote list is returned as is. Otherwise remote only
        // decides the order, and remote-only names are dropped.
        if (dbCategories.isEmpty()) {
            return try { listLiveCategoriesRemoteOrdered() } catch (_: Exception) { emptyList() }
        }

        val remoteCategories = try { listLiveCategoriesRemoteOrdered() } catch (_: Exception) { emptyList() }
        if (remoteCategories.isEmpty()) {
            return dbCategories
        }

        val dbByKey = LinkedHashMap<String, String>(dbCategories.size)
        dbCategories.forEach { category ->
            val clean = category.trim()
            if (clean.isNotBlank()) {
                dbByKey[normalizeCategoryOrderKey(clean)] = clean
            }
        }

        val ordered = ArrayList<String>(dbCategories.size + 8)
        val emitted = HashSet<String>()

        for (remote in remoteCategories) {
            val key = normalizeCategoryOrderKey(remote)
            val dbCategory = dbByKey[key] ?: continue
            if (emitted.add(key)) {
                ordered.add(dbCategory)
            }
        }

        for (dbCategory in dbCategories) {
            val clean = dbCategory.trim()
            if (clean.isBlank()) continue
            if (emitted.add(normalizeCategoryOrderKey(clean))) {
                ordered.add(clean)
            }
        }

        return ordered
    }

    fun listLiveCategoriesRemoteOrdered(): List<String> {
        val out = ArrayList<String>()
        try {
            val saved = getSavedSession()
            val dns = saved.dns
            val user = saved.username
            val pass = saved.password

            if (!saved.isComplete()) {
                return emptyList()
            }

            // The early returns inside this try give an empty list. An exception part way through
            // the loop instead returns whatever was collected so far.
            val url = XtreamUrlBuilder.playerApi(dns, user, pass, "get_live_categories")
            val raw = xtreamGet(url)
            if (raw.isBlank()) {
                return emptyList()
            }

            val arr = JSONArray(raw)
            val seen = HashSet<String>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // category_name is used first, and name is the fallback when it is blank.
                val name = obj.optString("category_name").ifBlank { obj.optString("name") }.trim()
                if (name.isBlank()) continue
                val key = normalizeCategoryOrderKey(name)
                if (seen.add(key)) {
                    out.add(name)
                }
            }
        } catch (_: Exception) {}
        return out
    }

    fun listSeriesCategoriesSmart(): List<String> {
        val dbCategories = try { listSeriesCategories() } catch (_: Exception) { emptyList() }
        if (dbCategories.isEmpty()) {
            return try { listSeriesCategoriesRemoteOrdered() } catch (_: Exception) { emptyList() }
        }

        val remoteCategories = try { listSeriesCategoriesRemoteOrdered() } catch (_: Exception) { emptyList() }
        return mergeCategoriesPreservingRemoteOrder(dbCategories, remoteCategories)
    }

    fun listSeriesCategoriesRemoteOrdered(): List<String> {
        val out = ArrayList<String>()
        try {
            val saved = getSavedSession()
            if (!saved.isComplete()) {
                return emptyList()
            }

            val url = XtreamUrlBuilder.playerApi(saved.dns, saved.username, saved.password, "get_series_categories")
            val raw = xtreamGet(url)
            if (raw.isBlank()) return emptyList()

            val arr = JSONArray(raw)
            val seen = HashSet<String>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("category_name").ifBlank { obj.optString("name") }.trim()
                if (name.isBlank()) continue
                val key = normalizeCategoryOrderKey(name)
                if (seen.add(key)) {
                    out.add(name)
                }
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * Categories present in both lists come first, in remote order. The remaining local categories
     * follow in local order. For example, local [B, A, C] with remote [A, X, B] gives [A, B, C].
     */
    private fun mergeCategoriesPreservingRemoteOrder(
        dbCategories: List<String>,
        remoteCategories: List<String>,
        sendNovelasToEnd: Boolean = false
    ): List<String> {
        val dbByKey = LinkedHashMap<String, String>(dbCategories.size)
        dbCategories.forEach { category ->
            val clean = category.trim()
            if (clean.isNotBlank()) {
                // When two local entries share a key, the later spelling overwrites the earlier.
                // It is only emitted if remote lists that key; otherwise the second loop emits the
                // first spelling.
                dbByKey[normalizeCategoryOrderKey(clean)] = clean
            }
        }

        if (dbByKey.isEmpty()) {
            return emptyList()
        }

        val ordered = ArrayList<String>(dbCategories.size + 8)
        val emitted = HashSet<String>()

        for (remote in remoteCategories) {
            val key = normalizeCategoryOrderKey(remote)
            val dbCategory = dbByKey[key] ?: continue
            if (emitted.add(key)) {
                ordered.add(dbCategory)
            }
        }

        for (dbCategory in dbCategories) {
            val clean = dbCategory.trim()
            if (clean.isBlank()) continue
            if (emitted.add(normalizeCategoryOrderKey(clean))) {
                ordered.add(clean)
            }
        }

        if (!sendNovelasToEnd) {
            return ordered
        }

        // This is a stable partition: non-novela and novela categories each keep their merged
        // order.
        val prioritizedValues = ArrayList<String>(ordered.size)
        val deferredNovelas = ArrayList<String>()
        ordered.forEach { category ->
            if (isNovelaCategory(category)) {
                deferredNovelas.add(category)
            } else {
                prioritizedValues.add(category)
            }
        }

        val final = ArrayList<String>(ordered.size)
        final.addAll(prioritizedValues)
        final.addAll(deferredNovelas)
        return final
    }

    private fun isNovelaCategory(value: String?): Boolean {
        // A null or blank value is never a novela category.
        return value?.trim()?.lowercase(Locale.ROOT)?.contains("novela") == true
    }

    /**
     * Only the patterns are bound as arguments. categoryColumn is spliced into the SQL text, so it
     * must be a column name.
     */
    private fun adultCategorySqlWhere(categoryColumn: String): Pair<String, Array<String>> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        for (pattern in listOf(
            "%adult%",
            "%adulto%",
            "%adultos%",
            "%18+%",
            "%+18%",
            "%18 anos%",
            "%xxx%",
            "%porn%",
            "%porno%",
            "%pornô%",
            "%pornografia%",
            "%sex%",
            "%sexo%",
            "%sexy%",
            "%erotic%",
            "%erotico%",
            "%erotica%",
            "%erótico%",
            "%erótica%",
            "%erótic%",
            "%hentai%",
            "hot",
            "hot %",
            "% hot",
            "% hot %",
            "%playboy%",
            "%onlyfans%",
            "%brazzers%",
            "%redlight%",
            "%penthouse%",
            "%hustler%",
            "%dorcel%",
            "%sextreme%",
            "%vivid%",
            "%venus%"
        )) {
            clauses.add("LOWER(COALESCE($categoryColumn,'')) LIKE ?")
            args.add(pattern)
        }
        // There is one LIKE per pattern, so the args array lines up with the ? marks in the same
        // order.
        return clauses.joinToString(" OR ", prefix = "(", postfix = ")") to args.toTypedArray()
    }

    private fun listAdultCategories(table: String, categoryColumn: String): List<String> {
        val sql = "SELECT $categoryColumn FROM $table " +
            "WHERE TRIM(COALESCE($categoryColumn,'')) <> '' " +
            "GROUP BY $categoryColumn ORDER BY MIN(id) ASC"
        val out = mutableListOf<String>()
        dbHelper.readableDatabase.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                val category = c.getString(0)?.trim().orEmpty()
                // The case-insensitive check collapses variants that differ only in case after
                // trimming, keeping the first one seen.
                if (isAdultCategoryName(category) && out.none { it.equals(category, ignoreCase = true) }) {
                    out.add(category)
                }
            }
        }
        return out
    }

    fun listAdultLiveCategories(): List<String> = listAdultCategories("live", "category")

    fun listAdultMovieCategories(): List<String> = listAdultCategories("movies", "category")

    fun listAdultSeriesCategories(): List<String> = listAdultCategories("series", "category")

    fun peekAdultCatalogSnapshot(): AdultCatalogSnapshot? = adultCatalogSnapshotCache

    fun invalidateAdultCatalogSnapshot() {
        synchronized(adultCatalogSnapshotLock) {
            adultCatalogSnapshotCache = null
        }
    }

    // Snapshot único do Adultos para VODs e Séries, reaproveitado por até 5 minutos.
    fun getAdultCatalogSnapshotFast(forceRefresh: Boolean): AdultCatalogSnapshot {
        val now = System.currentTimeMillis()
        adultCatalogSnapshotCache?.let { cached ->
            if (!forceRefresh && now - cached.createdAt < 300_000L) return cached
        }
        synchronized(adultCatalogSnapshotLock) {
            // Checked again under the lock so that callers who waited while another thread built
            // the snapshot reuse it instead of rebuilding it. The time in now is taken before
            // waiting, so a forced refresh still rebuilds.
            adultCatalogSnapshotCache?.let { cached ->
                if (!forceRefresh && now - cached.createdAt < 300_000L) return cached
            }

            val movieCounts = filterAdultCounts(readCategoryCountsCache("movie_category_counts"))
            val seriesCounts = filterAdultCounts(readCategoryCountsCache("series_category_counts"))

            // Falls back to the full source build only when the cached counts have no adult
            // category with a positive count.
            if (movieCounts.isEmpty()) movieCounts.putAll(filterAdultCounts(buildMovieCategoryCountsFromSource()))
            if (seriesCounts.isEmpty()) seriesCounts.putAll(filterAdultCounts(buildSeriesCategoryCountsFromSource()))

            // Mescla também com as listas de categorias adultas, com contador zero quando faltam.
            runCatching { listAdultMovieCategories() }
                .getOrDefault(emptyList())
                .forEach { category -> movieCounts.putIfAbsent(category, 0) }

            runCatching { listCatalogMovieCategoriesIndexedOnly() }
                .getOrDefault(emptyList())
                .filter { isAdultCategoryName(it) }
                .forEach { category -> movieCounts.putIfAbsent(category, 0) }

            runCatching { listAdultSeriesCategories() }
                .getOrDefault(emptyList())
                .forEach { category -> seriesCounts.putIfAbsent(category, 0) }

            runCatching { listCatalogSeriesCategoriesIndexedOnly() }
                .getOrDefault(emptyList())
                .filter { isAdultCategoryName(it) }
                .forEach { category -> seriesCounts.putIfAbsent(category, 0) }

            val snapshot = AdultCatalogSnapshot(
                movieCounts.keys.toList(),
                seriesCounts.keys.toList(),
                movieCounts,
                seriesCounts,
                now
            )
            adultCatalogSnapshotCache = snapshot
            return snapshot
        }
    }

    private fun filterAdultCounts(source: Map<String, Int>): LinkedHashMap<String, Int> {
        val out = LinkedHashMap<String, Int>()
        source.forEach { (rawCategory, count) ->
            val category = rawCategory.trim()
            // Zero counts are dropped here, so a cache holding only zeros also triggers the source
            // rebuild. Keys are trimmed, so " X " and "X" collapse into one entry and the later
            // count wins.
            if (category.isNotBlank() && count > 0 && isAdultCategoryName(category)) {
                out[category] = count
            }
        }
        return out
    }

    fun listAdultMovieCatalogCategories(): List<String> {
        val direct = runCatching { listMovieCategoriesDirectFromDb() }.getOrDefault(emptyList())
        val smart = runCatching { listMovieCategories() }.getOrDefault(emptyList())
        val indexed = runCatching { listCatalogMovieCategoriesIndexedOnly() }.getOrDefault(emptyList())
        val legacyCache = runCatching { listAdultMovieCategories() }.getOrDefault(emptyList())

        return mergeAdultCatalogCategories(
            direct,
            smart,
            indexed,
            legacyCache
        )
    }

    fun listAdultSeriesCatalogCategories(): List<String> {
        val direct = runCatching { listSeriesCategoriesDirectFromDb() }.getOrDefault(emptyList())
        val smart = runCatching { listSeriesCategoriesSmart() }.getOrDefault(emptyList())
        val indexed = runCatching { listCatalogSeriesCategoriesIndexedOnly() }.getOrDefault(emptyList())
        val legacyCache = runCatching { listAdultSeriesCategories() }.getOrDefault(emptyList())

        return mergeAdultCatalogCategories(
            direct,
            smart,
            indexed,
            legacyCache
        )
    }

    private fun listMovieCategoriesDirectFromDb(): List<String> {
        return try {
            val out = mutableListOf<String>()
            val db = dbHelper.readableDatabase

            // Grouping with NOCASE merges categories that differ only in case. Ordering by
            // MIN(rowid) keeps the order in which each category first appeared.
            db.rawQuery(
                "SELECT category FROM movies WHERE TRIM(COALESCE(category,''))<>'' AND name<>'' AND url<>'' GROUP BY category COLLATE NOCASE ORDER BY MIN(rowid) ASC",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val category = (cursor.getString(0) ?: "").trim()
                    if (category.isNotBlank()) out.add(category)
                }
            }

            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun listSeriesCategoriesDirectFromDb(): List<String> {
        return try {
            val out = mutableListOf<String>()
            val db = dbHelper.readableDatabase

            db.rawQuery(
                "SELECT category FROM series WHERE TRIM(COALESCE(category,''))<>'' AND serie<>'' AND series_id<>'' GROUP BY category COLLATE NOCASE ORDER BY MIN(rowid) ASC",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val category = (cursor.getString(0) ?: "").trim()
                    if (category.isNotBlank()) out.add(category)
                }
            }

            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun mergeAdultCatalogCategories(vararg groups: List<String>): List<String> {
        val seen = LinkedHashMap<String, String>()

        groups.forEach { list ->
            list.forEach { item ->
                val value = item.trim()
                if (value.isBlank()) return@forEach

                // The first group to supply a normalized key wins. The argument order is therefore
                // the priority: direct, smart, indexed, then the legacy cache. The adult-name
                // filter runs after deduplication, on the spelling that was kept.
                val key = normalizeCategoryOrderKey(value)
                if (key.isBlank()) return@forEach

                seen.putIfAbsent(key, value)
            }
        }

        return seen.values
            .filter { isAdultCategoryName(it) }
    }

    fun listAdultMoviesByCategoryPaged(category: String, offset: Int, limit: Int): List<MovieItem> {
        // Each source is tried only when the one before it returned an empty page. Filtering
        // happens after paging, so a page can hold fewer items than limit.
        if (!isAdultCategoryName(category)) return emptyList()

        val indexed = listMoviesByCategoryIndexedPaged(category, offset, limit)
        if (indexed.isNotEmpty()) {
            return indexed.filter { isAdultCategoryName(it.category) }
        }

        val exact = listMoviesByCategoryPaged(category, offset, limit)
        if (exact.isNotEmpty()) {
            return exact.filter { isAdultCategoryName(it.category) }
        }

        return listMoviesByCategoryLoosePaged(category, offset, limit)
            .filter { isAdultCategoryName(it.category) }
    }

    fun listAdultSeriesByCategoryPaged(category: String, offset: Int, limit: Int): List<SeriesItem> {
        if (!isAdultCategoryName(category)) return emptyList()

        val indexed = listSeriesByCategoryIndexedPaged(category, offset, limit)
        if (indexed.isNotEmpty()) {
            return indexed.filter { isAdultCategoryName(it.category) }
        }

        val exact = listSeriesByCategoryPaged(category, offset, limit)
        if (exact.isNotEmpty()) {
            return exact.filter { isAdultCategoryName(it.category) }
        }

        return listSeriesByCategoryLoosePaged(category, offset, limit)
            .filter { isAdultCategoryName(it.category) }
    }

    private fun listMoviesByCategoryLoosePaged(category: String, offset: Int, limit: Int): List<MovieItem> {
        try {
            val wanted = normalizeCategoryLoose(category)
            if (wanted.isBlank()) return emptyList()

            val out = mutableListOf<MovieItem>()
            val seen = HashSet<String>()

            val db = dbHelper.readableDatabase
            db.rawQuery(
                "SELECT name, logo, url, category, movie_id FROM movies WHERE name<>'' AND url<>'' ORDER BY rowid ASC",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val rawCategory = cursor.getString(3) ?: ""
                    if (normalizeCategoryLoose(rawCategory) != wanted) continue

                    val item = MovieItem(
                        nome = cursor.getString(0) ?: "",
                        logo = cursor.getString(1) ?: "",
                        url = cursor.getString(2) ?: "",
                        category = rawCategory,
                        movieId = cursor.getString(4) ?: ""
                    )
                    // Deduplication happens before paging, so offsets count distinct items. The
                    // key is movieId, or url when movieId is blank, or the name when both are
                    // blank.
                    val key = item.movieId.ifBlank { item.url }.ifBlank { item.nome }
                    if (seen.add(key)) out.add(item)
                }
            }

            // A negative offset or limit throws inside the try, and the method then returns an
            // empty list.
            return if (offset >= out.size) emptyList() else out.drop(offset).take(limit)
        } catch (_: Exception) {
            return emptyList()
        }
    }

    private fun listSeriesByCategoryLoosePaged(category: String, offset: Int, limit: Int): List<SeriesItem> {
        try {
            val wanted = normalizeCategoryLoose(category)
            if (wanted.isBlank()) return emptyList()

            val out = mutableListOf<SeriesItem>()
            val seen = HashSet<String>()

            val db = dbHelper.readableDatabase
            db.rawQuery(
                "SELECT serie, COALESCE(NULLIF(poster,''), logo, ''), category, series_id FROM series WHERE serie<>'' AND series_id<>'' ORDER BY rowid ASC",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val rawCategory = cursor.getString(2) ?: ""
                    if (normalizeCategoryLoose(rawCategory) != wanted) continue

                    val item = SeriesItem(
                        nome = cursor.getString(0) ?: "",
                        logo = cursor.getString(1) ?: "",
                        category = rawCategory,
                        seriesId = cursor.getString(3) ?: ""
                    )
                    // When seriesId is blank, the name and the raw category together stand in as
                    // the key.
                    val key = item.seriesId.ifBlank { item.nome + "|" + item.category }
                    if (seen.add(key)) out.add(item)
                }
            }

            return if (offset >= out.size) emptyList() else out.drop(offset).take(limit)
        } catch (_: Exception) {
            return emptyList()
        }
    }

    fun listAllAdultLive(limit: Int = 1200): List<LiveItem> {
        val out = mutableListOf<LiveItem>()
        // The limit is clamped to 1..3000. For example, a limit of 1000 requests pages of 300,
        // 300, 300 and then 100.
        val max = limit.coerceIn(1, 3000)
        val pageSize = 300
        var offset = 0

        while (out.size < max) {
            val requested = minOf(pageSize, max - out.size)
            val currentPage = listAdultLivePaged(offset, requested)
            if (currentPage.isEmpty()) break
            out.addAll(currentPage)
            // Advance by the rows requested, since filtering can return fewer than were read.
            offset += requested
        }

        // Deduplication runs after collection, so the result can be shorter than max.
        return out.distinctBy { "${it.resolvedStreamId()}|${it.url}" }
    }

    fun listAdultLivePaged(
        offset: Int,
        limit: Int
    ): List<LiveItem> {
        val safeOffset = offset.coerceAtLeast(0)
        // For example, 0 becomes 1 and 1000 becomes 500. Both values are Ints, so they can be
        // placed straight into the SQL text.
        val safeLimit = limit.coerceIn(1, 500)
        val (whereSql, whereArgs) = adultCategorySqlWhere("category")

        val sql = """
            SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
            FROM live
            WHERE $whereSql
            ORDER BY id ASC
            LIMIT $safeLimit OFFSET $safeOffset
        """.trimIndent()

        val result = ArrayList<LiveItem>(safeLimit)
        dbHelper.readableDatabase.rawQuery(sql, whereArgs).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0).orEmpty()
                val url = c.getString(2).orEmpty()
                // Rows with a blank name or url are dropped here and not by the query, which is
                // another way a page can come back short.
                if (nome.isBlank() || url.isBlank()) continue

                // A blank logo is replaced with the bundled default channel drawable as an
                // android.resource URI.
                val logo = c.getString(1).orEmpty().ifBlank {
                    "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }

                result.add(
                    buildLiveItem(
                        nome = nome,
                        logo = logo,
                        url = url,
                        epg = c.getString(3).orEmpty(),
                        categoria = c.getString(4).orEmpty(),
                        streamId = c.getString(5).orEmpty(),
                        epgChannelId = c.getString(6).orEmpty(),
                        categoryId = c.getString(7).orEmpty()
                    )
                )
            }
        }
        // Duplicates are removed after LIMIT and after blank rows are skipped, so callers can get
        // a short page that is not the last one.
        val seenStreams = HashSet<String>()
        val deduped = ArrayList<LiveItem>()
        for (item in result) {
            // The key joins the resolved stream id with the url, so one stream id served from two
            // urls keeps both entries.
            val streamKey = item.resolvedStreamId().toString() + "|" + item.url
            if (seenStreams.add(streamKey)) deduped.add(item)
        }
        return deduped
    }

    fun listAdultMoviesPaged(
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 500)
        val (whereSql, whereArgs) = adultCategorySqlWhere("category")

        val sql = """
            SELECT name, logo, url, category, movie_id, tmdb_id
            FROM movies
            WHERE $whereSql
            ORDER BY id DESC
            LIMIT $safeLimit OFFSET $safeOffset
        """.trimIndent()

        val result = ArrayList<MovieItem>(safeLimit)
        dbHelper.readableDatabase.rawQuery(sql, whereArgs).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0).orEmpty()
                val url = c.getString(2).orEmpty()
                if (nome.isBlank() || url.isBlank()) continue
                result.add(
                    MovieItem(
                        nome = nome,
                        logo = c.getString(1).orEmpty(),
                        url = url,
                        category = c.getString(3).orEmpty(),
                        movieId = c.getString(4).orEmpty(),
                        tmdbId = c.getInt(5)
                    )
                )
            }
        }
        // Duplicates are removed after LIMIT, so a page can hold fewer than safeLimit items.
        // Duplicates that fall on different pages are not removed.
        val seenMovies = HashSet<String>()
        val deduped = ArrayList<MovieItem>()
        for (item in result) {
            // The key falls back from movieId to url to nome, so rows without a movie_id still
            // collapse when their url matches.
            val key = item.movieId.ifBlank { item.url }.ifBlank { item.nome }
            if (seenMovies.add(key)) deduped.add(item)
        }
        return deduped
    }

    fun listAdultMoviesByCategoriesPaged(
        categories: List<String>,
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        // Trimmed, non-blank adult category names only. Duplicates are judged by the normalized
        // key, so the first spelling wins, and at most 250 are kept, which caps the number of IN
        // placeholders.
        val safeCategories = categories.asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && isAdultCategoryName(it) }
            .distinctBy { normalizeCategoryOrderKey(it) }
            .take(250)
            .toList()
        // Returns early when no category survives filtering, so an empty IN () is never built.
        if (safeCategories.isEmpty()) return emptyList()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 500)

        // Runs before the schema check, so the index tables are prepared before the fast path is
        // chosen.
        ensureFastCatalogOpenIndexes()
        val placeholders = safeCategories.joinToString(",") { "?" }
        val fastRows = if (movieCatalogIndexIsCompleteSchema()) {
            try {
                val sql = """
                    SELECT name, logo, url, category, movie_id
                    FROM movie_catalog_index
                    WHERE category IN ($placeholders)
                      AND name<>'' AND url<>''
                    ORDER BY posicao ASC, name COLLATE NOCASE
                    LIMIT ? OFFSET ?
                """.trimIndent()
                // Category values fill the IN placeholders first, then limit and offset fill the
                // two trailing "?". This order must match the SQL.
                val args = (safeCategories + listOf(safeLimit.toString(), safeOffset.toString())).toTypedArray()
                ArrayList<MovieItem>(safeLimit).apply {
                    dbHelper.readableDatabase.rawQuery(sql, args).use { c ->
                        while (c.moveToNext()) add(MovieItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getString(4).orEmpty()))
                    }
                }
            } catch (_: Exception) { emptyList<MovieItem>() }
        } else emptyList()
        // An empty fast page, whether from a failed query or an offset past the end, falls through
        // to the movies table. That query sorts by id DESC, not posicao, so offsets there refer to
        // a different ordering.
        if (fastRows.isNotEmpty()) return fastRows.distinctBy { item -> item.movieId.ifBlank { item.url }.ifBlank { item.nome } }

        return try {
            val sql = """
                SELECT name, logo, url, category, movie_id, tmdb_id
                FROM movies
                WHERE category IN ($placeholders)
                  AND name<>'' AND url<>''
                ORDER BY id DESC
                LIMIT ? OFFSET ?
            """.trimIndent()
            val args = (safeCategories + listOf(safeLimit.toString(), safeOffset.toString())).toTypedArray()
            ArrayList<MovieItem>(safeLimit).apply {
                dbHelper.readableDatabase.rawQuery(sql, args).use { c ->
                    while (c.moveToNext()) add(MovieItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getString(4).orEmpty(), c.getInt(5)))
                }
            }.distinctBy { item -> item.movieId.ifBlank { item.url }.ifBlank { item.nome } }
        } catch (_: Exception) { emptyList() }
    }

    fun listAdultSeriesByCategoriesPaged(
        categories: List<String>,
        offset: Int,
        limit: Int
    ): List<SeriesItem> {
        val safeCategories = categories.asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && isAdultCategoryName(it) }
            .distinctBy { normalizeCategoryOrderKey(it) }
            .take(250)
            .toList()
        if (safeCategories.isEmpty()) return emptyList()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 500)

        ensureFastCatalogOpenIndexes()
        val placeholders = safeCategories.joinToString(",") { "?" }
        val fastRows = if (seriesCatalogIndexIsCompleteSchema()) {
            try {
                val sql = """
                    SELECT serie, poster, category, series_id
                    FROM series_catalog_index
                    WHERE category IN ($placeholders) AND serie<>'' AND series_id<>''
                    ORDER BY posicao ASC, serie COLLATE NOCASE
                    LIMIT ? OFFSET ?
                """.trimIndent()
                val args = (safeCategories + listOf(safeLimit.toString(), safeOffset.toString())).toTypedArray()
                ArrayList<SeriesItem>(safeLimit).apply {
                    dbHelper.readableDatabase.rawQuery(sql, args).use { c ->
                        while (c.moveToNext()) add(SeriesItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty()))
                    }
                }
            } catch (_: Exception) { emptyList<SeriesItem>() }
        } else emptyList()
        // Items with a blank seriesId are keyed by name plus category.
        if (fastRows.isNotEmpty()) return fastRows.distinctBy { item -> item.seriesId.ifBlank { item.nome + "|" + item.category } }

        return try {
            val sql = """
                SELECT serie, COALESCE(NULLIF(poster,''), logo, ''), category, series_id
                FROM series
                WHERE category IN ($placeholders) AND serie<>'' AND series_id<>''
                ORDER BY id DESC
                LIMIT ? OFFSET ?
            """.trimIndent()
            val args = (safeCategories + listOf(safeLimit.toString(), safeOffset.toString())).toTypedArray()
            ArrayList<SeriesItem>(safeLimit).apply {
                dbHelper.readableDatabase.rawQuery(sql, args).use { c ->
                    while (c.moveToNext()) add(SeriesItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty()))
                }
            }.distinctBy { item -> item.seriesId.ifBlank { item.nome + "|" + item.category } }
        } catch (_: Exception) { emptyList() }
    }

    fun isAdultCategoryName(value: String?): Boolean {
        return AdultContentManager.isAdultCategory(value)
    }

    private fun insertEpgData(db: SQLiteDatabase, channelName: String, startTime: Long, endTime: Long, title: String, description: String) {
        val values = ContentValues()
        values.put("channel_name", channelName)
        values.put("start_time", startTime)
        values.put("end_time", endTime)
        values.put("title", title)
        values.put("description", description)
        db.insert("epg", null, values)
    }

    fun insertEPGData(channelName: String, startTime: Long, endTime: Long, title: String, description: String) {
        insertEpgData(dbHelper.writableDatabase, channelName, startTime, endTime, title, description)
    }

    private fun ensureEpgIndexes() {
        try {
            val db = dbHelper.writableDatabase
            // IF NOT EXISTS makes repeated calls cheap. Failures are ignored, since the indexes
            // only affect speed.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_channel_time ON epg(channel_name, start_time, end_time)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_name ON live(name COLLATE NOCASE)")
        } catch (e: Exception) {
        }
    }

    fun getEpgDbUpdatedAt(): Long {
        return try {
            prefsIptv.getLong("epg_db_updated_at", 0L)
        } catch (e: Exception) {
            0L
        }
    }

    fun markEpgDbUpdatedNow() {
        try {
            prefsIptv.edit().putLong("epg_db_updated_at", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
        }
    }

    fun isEpgDbFresh(maxHours: Int = 24): Boolean {
        return try {
            val epgUpdated = getEpgDbUpdatedAt()
            // Zero means the table has never been marked as updated.
            if (epgUpdated <= 0L) return false
            val total = count(dbHelper.readableDatabase, "epg")
            // Needs both a stored time and at least one row. The default of 24 hours is 86,400,000
            // ms, computed as Long.
            total > 0L && (System.currentTimeMillis() - epgUpdated) < (maxHours * 3600000L)
        } catch (e: Exception) {
            false
        }
    }

    fun replaceEpgForChannel(channelName: String, items: List<EPGItem>) {
        // An empty list returns early and keeps the channel's old rows rather than clearing them.
        if (channelName.isBlank() || items.isEmpty()) return
        ensureEpgIndexes()
        val db = dbHelper.writableDatabase
        // Delete and inserts share one transaction, so a failed insert rolls back and the previous
        // programmes remain.
        db.beginTransaction()
        try {
            db.delete("epg", "channel_name=?", arrayOf(channelName))
            items.asSequence()
                .filter { p -> p.startTime > 0L && p.endTime > p.startTime }
                .sortedBy { p -> p.startTime }
                .forEach { p ->
                    insertEpgData(db, channelName, p.startTime, p.endTime, p.title, p.description)
                }
            db.setTransactionSuccessful()
            markEpgDbUpdatedNow()
        } finally { db.endTransaction() }
    }

    fun preloadEpgFromCacheFile(maxProgramsPerChannel: Int = 36): Int {
        ensureEpgIndexes()
        val file = EPGCacheService.epgCacheFile(appCtx)
        if (!file.exists()) return 0
        return try {
            // A read or parse failure here returns 0 before the transaction starts, so existing
            // rows stay untouched.
            val root = JSONObject(file.readText())
            val channels = root.optJSONArray("channels") ?: JSONArray()
            val programmesByChannel = root.optJSONObject("programmes_by_channel") ?: JSONObject()
            val db = dbHelper.writableDatabase
            var inserted = 0
            db.beginTransaction()
            try {
                // Clears the guide for every channel, not only those in the file. A file that
                // yields no programmes leaves the table empty without updating the freshness time.
                db.delete("epg", null, null)
                for (i in 0 until channels.length()) {
                    val channel = channels.optJSONObject(i) ?: continue
                    val id = channel.optString("id", "").trim()
                    val name = channel.optString("name", "").trim()
                    if (id.isBlank() || name.isBlank()) continue
                    // Programmes are keyed by channel id in the file but stored under the channel
                    // name, which is what the lookup methods query.
                    val programmes = programmesByChannel.optJSONArray(id) ?: continue
                    // Cap the number of programmes stored per channel
                    var perChannel = 0
                    for (j in 0 until programmes.length()) {
                        // Only programmes that pass the time check count toward the cap, so
                        // invalid entries do not use up a channel's slots.
                        if (perChannel >= maxProgramsPerChannel) break
                        val programme = programmes.optJSONObject(j) ?: continue
                        val title = programme.optString("title", "").trim()
                        val start = programme.optLong("startTime", 0L)
                        val end = programme.optLong("endTime", 0L)
                        if (start > 0L && end > start) {
                            insertEpgData(db, name, start, end, title, "")
                            inserted++
                            perChannel++
                        }
                    }
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            if (inserted > 0) markEpgDbUpdatedNow()
            inserted
        } catch (e: Exception) {
            0
        }
    }

    private fun queryList(sql: String): List<String> = dbHelper.readableDatabase.rawQuery(sql, null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) ?: "") } }

    fun findLiveChannelByNameLike(name: String): LiveItem? {
        return searchLiveCandidatesByName(name, 1).firstOrNull()
    }

    fun listFavoriteLive(): List<LiveItem> {
        // Only the first 500 favourites are returned.
        return listFavoriteLivePage(0, 500)
    }

    fun listFavoriteMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, url, category FROM favorites WHERE tipo IN ('movie','movies','filme','filmes') ORDER BY criado_em DESC", null).use { c ->
            while (c.moveToNext()) {
                val n = c.getString(0) ?: ""
                val u = c.getString(2) ?: ""
                if (n.isNotBlank() && u.isNotBlank()) {
                    // Rows are read newest first, so the most recent favourite wins when titles
                    // share a key.
                    val key = catalogContentTitleKey(n)
                    if (seen.add(key)) out.add(MovieItem(n, c.getString(1) ?: "", u, c.getString(3) ?: ""))
                }
            }
        }
        return out
    }

    fun listEPGChannels(): List<String> = queryList("SELECT DISTINCT channel_name FROM epg ORDER BY channel_name COLLATE NOCASE")

    fun listEPGByChannel(channelName: String): List<EPGItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EPGItem>()
        db.rawQuery("SELECT title, start_time, end_time, description FROM epg WHERE channel_name=? ORDER BY start_time ASC", arrayOf(channelName)).use { c ->
            while (c.moveToNext()) list.add(EPGItem(c.getString(0) ?: "", c.getLong(1), c.getLong(2), c.getString(3) ?: ""))
        }
        return list
    }

    fun listEPGByChannels(channelNames: List<String>): List<EPGItem> {
        val cleanChannels = channelNames.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (cleanChannels.isEmpty()) return emptyList()
        val db = dbHelper.readableDatabase
        // Window from 6 hours ago to 36 hours ahead
        val now = System.currentTimeMillis()
        val start = now - (6 * 3600_000L)
        val end = now + (36L * 3600_000L)
        // Returns the guide of the first channel name that has programmes
        for (ch in cleanChannels.take(20)) {
            val out = mutableListOf<EPGItem>()
            // The two bounds keep any programme that overlaps the window even partly, such as one
            // that began 7 hours ago and is still running.
            db.rawQuery("SELECT title, start_time, end_time, description FROM epg WHERE channel_name = ? COLLATE NOCASE AND end_time >= ? AND start_time <= ? ORDER BY start_time ASC LIMIT 120", arrayOf(ch, start.toString(), end.toString())).use { c ->
                while (c.moveToNext()) {
                    val s = c.getLong(1)
                    val e = c.getLong(2)
                    if (s > 0L && e > s) out.add(EPGItem(c.getString(0) ?: "", s, e, c.getString(3) ?: ""))
                }
            }
            if (out.isNotEmpty()) return out
        }
        return emptyList()
    }

    fun searchEPG(query: String): List<EPGItem> {
        val q = query.trim()
        // A blank query becomes "%%" and matches every title, up to 500 rows.
        val pattern = "%$q%"
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EPGItem>()
        db.rawQuery("SELECT title, start_time, end_time, description FROM epg WHERE title LIKE ? COLLATE NOCASE ORDER BY start_time ASC LIMIT 500", arrayOf(pattern)).use { c ->
            while (c.moveToNext()) list.add(EPGItem(c.getString(0) ?: "", c.getLong(1), c.getLong(2), c.getString(3) ?: ""))
        }
        return list
    }

    fun getEPGAtual(channelName: String): EPGItem? {
        // Compared against the local wall-clock time
        val now = System.currentTimeMillis()
        // Shifts the current instant by the device zone offset before comparing, so in a zone at
        // UTC-3 the lookup uses now minus 10,800,000 ms. listEPGByChannels applies no such shift.
        val local = now + TimeZone.getDefault().getOffset(now)
        
        val db = dbHelper.readableDatabase

        db.rawQuery("SELECT title, start_time, end_time, description FROM epg WHERE channel_name = ? AND start_time <= ? AND end_time > ? ORDER BY start_time DESC LIMIT 1", arrayOf(channelName, "$local", "$local")).use { c ->
            if (c.moveToFirst()) return EPGItem(c.getString(0) ?: "", c.getLong(1), c.getLong(2), c.getString(3) ?: "")
        }
        return null
    }

    fun getMovieByNameLike(title: String): MovieItem? {
        ensureFastCatalogOpenIndexes()
        val nome = title.trim()
        if (nome.isBlank()) return null
        val db = dbHelper.readableDatabase

        fun readOne(sql: String, args: Array<String>): MovieItem? {
            db.rawQuery(sql, args).use { c ->
                if (!c.moveToFirst()) return null
                val n = c.getString(0) ?: ""
                val l = c.getString(1) ?: ""
                val u = c.getString(2) ?: ""
                val cat = c.getString(3) ?: ""
                val mid = c.getString(4) ?: ""
                // A failed column read gives 0 instead of discarding the match.
                val tmdb = try { c.getInt(5) } catch (e: Exception) { 0 }
                // A row with a blank name or url yields null, so the next, looser query is tried.
                return if (n.isNotBlank() && u.isNotBlank()) MovieItem(n, l, u, cat, mid, tmdb) else null
            }
        }

        // Exact match first, then prefix, then substring
        return readOne("SELECT name, logo, url, category, movie_id, tmdb_id FROM movies WHERE name = ? COLLATE NOCASE LIMIT 1", arrayOf(nome))
            ?: readOne("SELECT name, logo, url, category, movie_id, tmdb_id FROM movies WHERE name LIKE ? COLLATE NOCASE ORDER BY id DESC LIMIT 1", arrayOf("$nome%"))
            ?: readOne("SELECT name, logo, url, category, movie_id, tmdb_id FROM movies WHERE name LIKE ? COLLATE NOCASE ORDER BY id DESC LIMIT 1", arrayOf("%$nome%"))
    }

    fun listAdultSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
        val maxLimit = 500
        val safeOffset = offset.coerceAtLeast(0)
        // Both values are clamped Ints, so only digits are placed into the SQL text.
        val safeLimit = limit.coerceIn(1, maxLimit)
        val (where, args) = adultCategorySqlWhere("category")
        // An empty poster falls back to the logo, then to an empty string.
        val sql = "SELECT serie, COALESCE(NULLIF(poster,''), logo, ''), category, series_id FROM series WHERE $where ORDER BY id DESC LIMIT $safeLimit OFFSET $safeOffset"
        
        val list = mutableListOf<SeriesItem>()
        dbHelper.readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val n = c.getString(0) ?: ""
                val sId = c.getString(3) ?: ""
                if (n.isNotBlank() && sId.isNotBlank()) list.add(SeriesItem(n, c.getString(1) ?: "", c.getString(2) ?: "", sId))
            }
        }
        // Rows with a blank series id were already dropped, so the key is the series id. Removing
        // duplicates after LIMIT can return fewer rows than requested.
        return list.distinctBy { it.seriesId.ifBlank { "${it.nome}|${it.category}" } }
    }

    private fun normalizeCategoryOrderKey(value: String?): String {
        // Locale.ROOT keeps lowercasing independent of the device language. For example, "Action
        // &amp; Adventure/Kids" becomes "action & adventure kids".
        return value.orEmpty()
            .trim()
            .lowercase(Locale.ROOT)
            .replace("&amp;", "&")
            .replace("|", " ")
            .replace("-", " ")
            .replace("_", " ")
            .replace("/", " ")
            .replace(Regex("\\s+"), " ")
    }

    private val db: IPTVDb get() = dbHelper

    fun getLiveChannelByUrl(url: String): LiveItem? {
        val u = url.trim()
        if (u.isBlank()) return null
        return db.readableDatabase.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live WHERE url = ? LIMIT 1",
            arrayOf(u)
        ).use { c ->
            if (!c.moveToFirst()) return null
            buildLiveItem(
                c.getString(0).orEmpty(),
                c.getString(1).orEmpty(),
                c.getString(2).orEmpty(),
                c.getString(3).orEmpty(),
                c.getString(4).orEmpty(),
                c.getString(5).orEmpty(),
                c.getString(6).orEmpty(),
                c.getString(7).orEmpty()
            )
        }
    }

    fun getLiveChannelByName(name: String): LiveItem? {
        val n = name.trim()
        if (n.isBlank()) return null
        db.readableDatabase.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live WHERE name = ? COLLATE NOCASE LIMIT 1",
            arrayOf(n)
        ).use { c ->
            if (c.moveToFirst()) {
                return buildLiveItem(
                    c.getString(0).orEmpty(),
                    c.getString(1).orEmpty(),
                    c.getString(2).orEmpty(),
                    c.getString(3).orEmpty(),
                    c.getString(4).orEmpty(),
                    c.getString(5).orEmpty(),
                    c.getString(6).orEmpty(),
                    c.getString(7).orEmpty()
                )
            }
        }
        // No exact match: fall back to the best partial-name candidate
        return searchLiveCandidatesByName(n, 1).firstOrNull()
    }

    /**
     * SQL LIMIT applies before blank and duplicate rows are skipped, so fewer than limit items may
     * come back.
     */
    fun searchLiveCandidatesByName(name: String, limit: Int = 40): List<LiveItem> {
        val n = name.trim()
        if (n.isBlank()) return emptyList()
        val like = "%$n%"
        val d = db.readableDatabase
        val out = ArrayList<LiveItem>(limit.coerceAtLeast(1))
        val seen = HashSet<String>()
        d.rawQuery(
            """
            SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
            FROM live
            WHERE name LIKE ? COLLATE NOCASE
            ORDER BY
                CASE WHEN LOWER(name) = LOWER(?) THEN 0 ELSE 1 END,
                LENGTH(name) ASC,
                name COLLATE NOCASE ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(like, n, limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val item = buildLiveItem(
                    c.getString(0).orEmpty(),
                    c.getString(1).orEmpty(),
                    c.getString(2).orEmpty(),
                    c.getString(3).orEmpty(),
                    c.getString(4).orEmpty(),
                    c.getString(5).orEmpty(),
                    c.getString(6).orEmpty(),
                    c.getString(7).orEmpty()
                )
                // Skip incomplete rows and channels whose normalized name was already returned
                if (item.nome.isBlank() || item.url.isBlank()) continue
                if (!seen.add(normKey(item.nome))) continue
                out += item
            }
        }
        return out
    }

    private fun footballCacheEntry(cacheKey: String): Pair<String, Long>? {
        val key = cacheKey.trim()
        if (key.isBlank()) return null
        // If several rows share a key, the newest atualizado_em wins, with the higher id breaking
        // ties.
        return db.readableDatabase.rawQuery(
            "SELECT json, atualizado_em\n" +
            "FROM jogos_cache\n" +
            "WHERE data=?\n" +
            "ORDER BY atualizado_em DESC, id DESC\n" +
            "LIMIT 1",
            arrayOf(key)
        ).use { c ->
            if (!c.moveToFirst()) return null
            val payload = c.getString(0).orEmpty()
            val updatedAt = c.getLong(1)
            // A blank payload is reported as no entry, the same as a missing row.
            if (payload.isBlank()) null else payload to updatedAt
        }
    }

    fun getCachedFootballJson(
        cacheKey: String,
        maxAgeMs: Long = 60 * 60 * 1000L,
        allowStale: Boolean = false
    ): String? {
        val (json, updatedAt) = footballCacheEntry(cacheKey) ?: return null
        // With allowStale the stored JSON is returned whatever its age.
        if (allowStale) return json
        // A zero or negative timestamp has no usable age, so it is a miss unless stale data was
        // allowed.
        if (updatedAt <= 0L) return null
        // Only ages from 0 to maxAgeMs count as fresh. A negative age, meaning a stored time later
        // than the current clock, is treated as stale.
        val age = System.currentTimeMillis() - updatedAt
        return if (age in 0..maxAgeMs) json else null
    }

    fun getCachedFootballUpdatedAt(cacheKey: String): Long {
        return footballCacheEntry(cacheKey)?.second ?: 0L
    }

    fun saveFootballJson(cacheKey: String, json: String) {
        val key = cacheKey.trim()
        val payload = json.trim()
        // Blank keys or payloads are ignored and nothing is written.
        if (key.isBlank() || payload.isBlank()) return
        val w = db.writableDatabase
        // The delete and insert run in one transaction, so each key keeps a single row and no
        // reader sees the key with no row between the two steps.
        w.beginTransaction()
        try {
            w.delete("jogos_cache", "data=?", arrayOf(key))
            val cv = ContentValues()
            cv.put("data", key)
            cv.put("json", payload)
            cv.put("atualizado_em", System.currentTimeMillis())
            w.insert("jogos_cache", null, cv)
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
    }

    fun getFootballHomeCardsCache(allowStale: Boolean = false): String? {
        return getCachedFootballJson(
            cacheKey = "football_home_cards_v2",
            maxAgeMs = 3600000L,
            allowStale = allowStale
        )
    }

    fun hasFreshFootballHomeCardsCache(): Boolean {
        return getFootballHomeCardsCache(allowStale = false) != null
    }

    fun saveFootballHomeCardsCache(json: String) {
        saveFootballJson("football_home_cards_v2", json)
    }

    fun getCachedJogosHoje(): String? {
        val tz = TimeZone.getTimeZone("UTC")
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = tz }
        // The key is the current UTC date, so it changes at UTC midnight rather than local
        // midnight. For example, 22:00 at UTC-3 is already the next UTC day. saveJogosHoje builds
        // the key the same way, so both sides must keep this format and zone.
        return getCachedFootballJson(df.format(Date()))
    }

    fun saveJogosHoje(json: String) {
        val tz = TimeZone.getTimeZone("UTC")
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = tz }
        saveFootballJson(df.format(Date()), json)
    }

    fun listByStreaming(provider: String): List<MovieItem> {
        val d = db.readableDatabase
        val out = ArrayList<MovieItem>()
        val p = provider.uppercase(Locale.US)
        // The provider is not trimmed. A blank provider gives "%%", which matches every non-null
        // category.
        val like = "%$p%"
        val seen = HashSet<String>()
        d.rawQuery("SELECT name, logo, url, category FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE", arrayOf(like)).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val url = c.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = catalogContentTitleKey(name)
                if (seen.contains(key)) continue
                seen.add(key)
                out += MovieItem(name, c.getString(1).orEmpty(), url, c.getString(3).orEmpty())
            }
        }
        // The seen set is shared with the movie pass, so a series is skipped when a movie with the
        // same title key was already added. Series entries carry an empty logo and url.
        d.rawQuery("SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE", arrayOf(like)).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                if (name.isBlank()) continue
                val key = catalogContentTitleKey(name)
                if (seen.contains(key)) continue
                seen.add(key)
                out += MovieItem(name, "", "", c.getString(1).orEmpty())
            }
        }
        return out
    }

    fun countMoviesByStreaming(provider: String): Int {
        ensureMovieIndexes()
        val p = provider.trim()
        if (p.isBlank()) return 0
        val like = "%${p.uppercase(Locale.US)}%"
        db.readableDatabase.rawQuery(
            """
            SELECT COUNT(DISTINCT name)
            FROM movies
            WHERE (UPPER(category) LIKE ? OR UPPER(name) LIKE ?)
              AND name<>'' AND url<>''
            """.trimIndent(),
            arrayOf(like, like)
        ).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun listMoviesByStreamingPaged(provider: String, offset: Int, limit: Int): List<MovieItem> {
        ensureMovieIndexes()
        // A limit of zero or less returns nothing before any query runs.
        if (limit <= 0) return emptyList()
        val p = provider.trim()
        if (p.isBlank()) return emptyList()
        val like = "%${p.uppercase(Locale.US)}%"
        val d = db.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        d.rawQuery(
            """
            SELECT
                name,
                MAX(logo) AS logo,
                MAX(url) AS url,
                MAX(category) AS category,
                MAX(movie_id) AS movie_id
            FROM movies
            WHERE (UPPER(category) LIKE ? OR UPPER(name) LIKE ?)
              AND name<>'' AND url<>''
            GROUP BY name COLLATE NOCASE
            ORDER BY name COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(like, like, limit.toString(), offset.coerceAtLeast(0).toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val logo = c.getString(1).orEmpty()
                val url = c.getString(2).orEmpty()
                val category = c.getString(3).orEmpty()
                val movieId = c.getString(4).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                out += MovieItem(nome = name, logo = logo, url = url, category = category, movieId = movieId)
            }
        }
        return out
    }

    fun searchMoviesByStreamingPaged(provider: String, query: String, offset: Int, limit: Int): List<MovieItem> {
        ensureMovieIndexes()
        if (limit <= 0) return emptyList()
        val p = provider.trim()
        val q = query.trim()
        // A blank provider searches the whole catalogue, and a blank query lists the provider's
        // titles.
        if (p.isBlank()) return searchMoviesPaged(query = q, offset = offset, limit = limit)
        if (q.isBlank()) return listMoviesByStreamingPaged(provider = p, offset = offset, limit = limit)
        val like = "%${p.uppercase(Locale.US)}%"
        val contains = "%$q%"
        val prefix = "$q%"
        val d = db.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        d.rawQuery(
            """
            SELECT
                name,
                MAX(logo) AS logo,
                MAX(url) AS url,
                MAX(category) AS category,
                MAX(movie_id) AS movie_id
            FROM movies
            WHERE (UPPER(category) LIKE ? OR UPPER(name) LIKE ?)
              AND name LIKE ? COLLATE NOCASE
              AND name<>'' AND url<>''
            GROUP BY name COLLATE NOCASE
            ORDER BY CASE
                WHEN name LIKE ? COLLATE NOCASE THEN 0
                WHEN name LIKE ? COLLATE NOCASE THEN 1
                ELSE 2
            END, name COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(like, like, contains, q, prefix, limit.toString(), offset.coerceAtLeast(0).toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val logo = c.getString(1).orEmpty()
                val url = c.getString(2).orEmpty()
                val category = c.getString(3).orEmpty()
                val movieId = c.getString(4).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                out += MovieItem(nome = name, logo = logo, url = url, category = category, movieId = movieId)
            }
        }
        return out
    }

    /*
     * Local catalog queries: streaming browse lists, series counts and paged searches,
     * and the premium novela listings.
     */
    /**
     * Movies come first, then series. Each kind is deduplicated separately, so one title can
     * appear once as a movie and once as a series.
     */
    fun listByStreamingUnified(provider: String): List<Any> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<Any>()
        val up = provider.uppercase(Locale.US)
        // Substring match on category, so a provider name matches any category that contains it.
        val like = "%$up%"
        val seenSeries = HashSet<String>()
        val seenMovies = HashSet<String>()
        var cursor = db.rawQuery(
            """SELECT name, logo, url, category
               FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE""",
            arrayOf(like)
        )
        cursor.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                // Movies without a name or a playable url are dropped.
                if (name.isBlank() || url.isBlank()) continue
                // Rows are read in name order, so the first title for each key is kept.
                val key = catalogContentTitleKey(name)
                if (seenMovies.contains(key)) continue
                seenMovies.add(key)
                list.add(MovieItem(name, c.getString(1) ?: "", url, c.getString(3) ?: ""))
            }
        }
        cursor = db.rawQuery(
            """SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE""",
            arrayOf(like)
        )
        cursor.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val cat = c.getString(1) ?: ""
                if (name.isBlank()) continue
                val key = catalogContentTitleKey(name)
                if (seenSeries.contains(key)) continue
                seenSeries.add(key)
                list.add(SeriesItem(name, "", cat))
            }
        }
        return list
    }

    fun getStreamingBrowseCategories(
        current: String,
        isAnimeMode: Boolean = false,
        isDoramaMode: Boolean = false,
        aliases: List<String> = emptyList()
    ): List<String> {
        val baseOptions = listOf(
            "Netflix", "HBO", "Crunchyroll", "Disney",
            "Prime video", "Globoplay", "Paramount+", "Apple TV", "Novelas", "Anime"
        )
        val valid = ArrayList<String>()
        for (option in baseOptions) {
            // The current provider is always kept, even with no content or when counting throws.
            // Anime counts a title search for "anime" or any alias with content.
            val hasContent = try {
                val normalized = normalizeProviderKey(option)
                if (normalized == "anime") {
                    countSearchSeries("anime") > 0 || aliases.any { alias -> countSeriesByStreaming(alias) > 0 }
                } else {
                    countSeriesByStreaming(option) > 0
                }
            } catch (_: Exception) {
                false
            } || normalizeProviderKey(option) == normalizeProviderKey(current)

            if (hasContent) valid.add(option)
        }

        // Garante que o provedor atual esteja na lista, no início
        if (valid.none { normalizeProviderKey(it) == normalizeProviderKey(current) } && current.isNotBlank()) {
            valid.add(0, current)
        }

        // Remove duplicatas pela chave normalizada
        val seen = HashSet<String>()
        val result = ArrayList<String>()
        for (item in valid) {
            val k = normalizeProviderKey(item)
            if (seen.add(k)) result.add(item)
        }
        return result
    }

    /**
     * Lowercases with the default locale, strips accents and turns other non-alphanumerics into
     * single spaces, e.g. "Paramount+" becomes "paramount" and "Prime video" becomes "prime
     * video".
     */
    private fun normalizeProviderKey(value: String): String {
        val lowered = value.trim().lowercase(Locale.getDefault())
        return Normalizer.normalize(lowered, Normalizer.Form.NFD)
            .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
            .replace("[^a-z0-9 ]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    fun listSeriesByStreaming(provider: String): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<SeriesItem>()
        val up = provider.uppercase(Locale.US)
        val like = "%$up%"
        val seen = HashSet<String>()
        val c = db.rawQuery(
            """SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE""",
            arrayOf(like)
        )
        c.use { cur ->
            while (cur.moveToNext()) {
                val name = cur.getString(0) ?: ""
                val cat = cur.getString(1) ?: ""
                if (name.isBlank()) continue
                val key = catalogContentTitleKey(name)
                if (seen.contains(key)) continue
                seen.add(key)
                list.add(SeriesItem(name, "", cat))
            }
        }
        return list
    }

    fun countSeriesByStreaming(provider: String): Int {
        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val up = provider.uppercase(Locale.US)
        val like = "%$up%"
        // DISTINCT here is case-sensitive, while the paged lists group with COLLATE NOCASE, so
        // titles differing only in case count more than once here.
        return db.rawQuery(
            """
            SELECT COUNT(DISTINCT serie)
            FROM series
            WHERE UPPER(category) LIKE ?
              AND serie<>'' AND series_id<>''
            """.trimIndent(),
            arrayOf(like)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    fun listSeriesByStreamingPaged(provider: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureSeriesIndexes()
        if (limit <= 0) return emptyList()
        val db = dbHelper.readableDatabase
        val up = provider.uppercase(Locale.US)
        val list = ArrayList<SeriesItem>(limit)
        // MAX is taken per column, so poster, category and series_id may come from different rows
        // of the same title group.
        db.rawQuery(
            """
            SELECT
                serie,
                MAX(poster) AS poster,
                MAX(category) AS category,
                MAX(series_id) AS series_id
            FROM series
            WHERE UPPER(category) LIKE ?
              AND serie<>'' AND series_id<>''
            GROUP BY serie COLLATE NOCASE
            ORDER BY serie COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf("%$up%", limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val poster = c.getString(1).orEmpty()
                val category = c.getString(2).orEmpty()
                val seriesId = c.getString(3).orEmpty()
                if (name.isBlank() || seriesId.isBlank()) continue
                list.add(SeriesItem(name, poster, category, seriesId))
            }
        }
        return list
    }

    fun searchSeriesByStreamingPaged(provider: String, query: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureSeriesIndexes()
        if (limit <= 0) return emptyList()

        val cleanProvider = provider.trim()
        val cleanQuery = query.trim()
        // A blank provider searches all series, and a blank query lists the provider without
        // filtering.
        if (cleanProvider.isBlank()) return searchSeriesPaged(cleanQuery, offset, limit)
        if (cleanQuery.isBlank()) return listSeriesByStreamingPaged(cleanProvider, offset, limit)

        val db = dbHelper.readableDatabase
        val list = ArrayList<SeriesItem>(limit)
        val providerLike = "%${cleanProvider.uppercase(Locale.US)}%"
        // Ranking is exact title (LIKE with no wildcard) first, then prefix, then substring, then
        // by name. Arguments are bound in order: provider, substring, exact, prefix, limit,
        // offset. Any % or _ typed in the query acts as a wildcard.
        db.rawQuery(
            """
            SELECT
                serie,
                MAX(poster) AS poster,
                MAX(category) AS category,
                MAX(series_id) AS series_id
            FROM series
            WHERE UPPER(category) LIKE ?
              AND serie LIKE ? COLLATE NOCASE
              AND serie<>'' AND series_id<>''
            GROUP BY serie COLLATE NOCASE
            ORDER BY CASE
                WHEN serie LIKE ? COLLATE NOCASE THEN 0
                WHEN serie LIKE ? COLLATE NOCASE THEN 1
                ELSE 2
            END, serie COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(providerLike, "%$cleanQuery%", cleanQuery, "$cleanQuery%", limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val poster = c.getString(1).orEmpty()
                val category = c.getString(2).orEmpty()
                val seriesId = c.getString(3).orEmpty()
                if (name.isBlank() || seriesId.isBlank()) continue
                list.add(SeriesItem(name, poster, category, seriesId))
            }
        }

        // An empty page also falls through to the fallback, including one whose offset is past the
        // end of the LIKE matches.
        if (list.isNotEmpty()) return list

        // Fallback: accent-insensitive title match over the provider's first 1600 series
        val normalizedQuery = normalizeProviderKey(cleanQuery)
        // A query made only of punctuation or symbols normalizes to blank and ends the search
        // empty.
        if (normalizedQuery.isBlank()) return list

        // Fallback paging happens in memory after filtering, so offset and limit count matching
        // titles only. Matches beyond the first 1600 grouped series of the provider are never
        // found.
        val fallback = ArrayList<SeriesItem>(offset.coerceAtLeast(0) + limit)
        val seen = HashSet<String>()
        db.rawQuery(
            """
            SELECT
                serie,
                MAX(poster) AS poster,
                MAX(category) AS category,
                MAX(series_id) AS series_id
            FROM series
            WHERE UPPER(category) LIKE ?
              AND serie<>'' AND series_id<>''
            GROUP BY serie COLLATE NOCASE
            ORDER BY serie COLLATE NOCASE
            LIMIT 1600
            """.trimIndent(),
            arrayOf(providerLike)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val poster = c.getString(1).orEmpty()
                val category = c.getString(2).orEmpty()
                val seriesId = c.getString(3).orEmpty()
                if (name.isBlank() || seriesId.isBlank()) continue
                val normalizedTitle = normalizeProviderKey(name)
                if (!normalizedTitle.contains(normalizedQuery)) continue
                val key = catalogContentTitleKey(name)
                if (seen.add(key)) fallback.add(SeriesItem(name, poster, category, seriesId))
            }
        }

        val from = offset.coerceAtLeast(0)
        // An offset past the end returns empty, and a negative one is treated as 0.
        if (from >= fallback.size) return emptyList()
        return fallback.drop(from).take(limit)
    }

    fun listPremium4NovelasIndexedPaged(offset: Int, limit: Int): List<SeriesItem> {
        ensureFastCatalogOpenIndexes()
        if (limit <= 0) return emptyList()
        val db = dbHelper.readableDatabase
        val safeOffset = offset.coerceAtLeast(0)

        // Any query error yields an empty page.
        return try {
            val source = when {
                seriesCatalogIndexIsCompleteSchema() -> "series_catalog_index"
                else -> "series"
            }
            val orderColumn = if (source == "series_catalog_index") "posicao" else "id"
            val provider = source == "series_catalog_index"

            // Rows are grouped case-insensitively and each title is ordered by its lowest
            // position, or lowest id when the plain series table is used.
            val sql = """
                SELECT
                    serie,
                    MAX(poster) AS poster,
                    MAX(category) AS category,
                    MAX(series_id) AS series_id,
                    MIN(${orderColumn}) AS ord
                FROM $source
                WHERE ${PREMIUM_4NOVELAS_SQL_WHERE}
                  AND serie<>'' AND series_id<>''
                GROUP BY serie COLLATE NOCASE
                ORDER BY ord ASC, serie COLLATE NOCASE
                LIMIT ? OFFSET ?
                """.trimIndent()
            db.rawQuery(sql, arrayOf(limit.toString(), safeOffset.toString())).use { c ->
                val out = ArrayList<SeriesItem>(limit)
                while (c.moveToNext()) {
                    val name = c.getString(0).orEmpty()
                    val poster = c.getString(1).orEmpty()
                    val category = c.getString(2).orEmpty()
                    val seriesId = c.getString(3).orEmpty()
                    if (name.isBlank() || seriesId.isBlank()) continue
                    out.add(SeriesItem(name, poster, category, seriesId))
                }
                out
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun countPremium4NovelasIndexedFast(): Int {
        ensureFastCatalogOpenIndexes()
        val db = dbHelper.readableDatabase
        return try {
            val source = if (seriesCatalogIndexIsCompleteSchema()) "series_catalog_index" else "series"
            // Grouping matches the paged listing, so this count equals the number of titles that
            // listing can return. Any query error yields 0.
            val sql = """
                SELECT COUNT(1)
                FROM (
                    SELECT serie
                    FROM $source
                    WHERE $PREMIUM_4NOVELAS_SQL_WHERE
                      AND serie<>'' AND series_id<>''
                    GROUP BY serie COLLATE NOCASE
                )
                """.trimIndent()
            db.rawQuery(sql, null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        } catch (_: Exception) {
            0
        }
    }

    // =========================================================
    // VÍDEOS PARADOS / CONTINUAR ASSISTINDO
    // =========================================================
    fun saveContinueWatching(
        tipo: String,
        nome: String,
        logo: String,
        url: String,
        category: String,
        position: Long,
        duration: Long,
        syncRemote: Boolean
    ) {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return

        val finalTipo = normalizeContinueType(tipo)
        // A blank name falls back to the url so the row always has a display name. Negative
        // position and duration are clamped to 0.
        val finalNome = nome.trim().ifBlank { cleanUrl }
        val finalLogo = logo.trim()
        val finalCategory = category.trim()
        val finalPosition = position.coerceAtLeast(0L)
        val finalDuration = duration.coerceAtLeast(0L)

        // Adult titles are never stored. Any earlier entry for the same url, or for the same tipo
        // and case-insensitive name, is deleted locally and remotely. Failures are ignored so
        // playback is not interrupted.
        if (AdultContentManager.isAdultHistoryContent(finalNome, finalCategory)) {
            runCatching {
                dbHelper.writableDatabase.delete(
                    "continue_watching",
                    "url=? OR (tipo=? AND nome=? COLLATE NOCASE)",
                    arrayOf(cleanUrl, finalTipo, finalNome)
                )
            }
            runCatching { ContinueWatchingSyncManager.remove(appCtx, finalTipo, cleanUrl) }
            return
        }

        val now = System.currentTimeMillis()

        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("tipo", finalTipo)
            put("nome", finalNome)
            put("logo", finalLogo)
            put("url", cleanUrl)
            put("category", finalCategory)
            put("position", finalPosition)
            put("duration", finalDuration)
            put("last_watched", now)
        }

        db.beginTransaction()
        try {
            // The url alone is the row key here, even though reads and removal also match tipo. An
            // existing row for this url is overwritten in place, including its tipo.
            val updated = db.update(
                "continue_watching",
                cv,
                "url=?",
                arrayOf(cleanUrl)
            )

            // An insert happens only when no row has this url yet. CONFLICT_REPLACE covers any
            // other unique constraint the table may have. The transaction makes the update and the
            // insert one step.
            if (updated <= 0) {
                db.insertWithOnConflict(
                    "continue_watching",
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // Remote sync runs only after the local commit, and its errors are swallowed. The local
        // row is kept even if the push fails.
        if (syncRemote) {
            runCatching {
                ContinueWatchingSyncManager.push(
                    context = appCtx,
                    tipo = finalTipo,
                    nome = finalNome,
                    logo = finalLogo,
                    url = cleanUrl,
                    category = finalCategory,
                    position = finalPosition,
                    duration = finalDuration
                )
            }
        }
    }

    fun removeContinueWatching(
        tipo: String,
        url: String
    ) {
        val finalTipo = normalizeContinueType(tipo)
        val cleanUrl = url.trim()
        // Deletes only when both tipo and url match. Remote removal is still attempted when no
        // local row was deleted.
        if (finalTipo.isBlank() || cleanUrl.isBlank()) return

        dbHelper.writableDatabase.execSQL(
            "DELETE FROM continue_watching WHERE tipo=? AND url=?",
            arrayOf(finalTipo, cleanUrl)
        )

        runCatching {
            ContinueWatchingSyncManager.remove(
                context = appCtx,
                tipo = finalTipo,
                urlOrName = cleanUrl
            )
        }
    }

    /**
     * Clears local rows only; nothing is removed remotely. Returns the number of rows deleted, or
     * 0 on failure.
     */
    fun clearContinueWatchingHistory(): Int =
        runCatching {
            dbHelper.writableDatabase.delete(
                "continue_watching",
                null,
                null
            )
        }.getOrDefault(0)

    fun purgeAdultContinueWatching(): Int {
        return runCatching {
            val db = dbHelper.writableDatabase
            val ids = ArrayList<Long>()
            // Adult filtering is done in Kotlin, not SQL, so matching rowids are gathered first
            // and then deleted in one statement. For example, ids 3 and 7 become "rowid IN (?,?)"
            // with args "3" and "7".
            db.rawQuery(
                "SELECT rowid, nome, category FROM continue_watching",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val rowId = cursor.getLong(0)
                    val nome = cursor.getString(1).orEmpty()
                    val category = cursor.getString(2).orEmpty()
                    if (AdultContentManager.isAdultHistoryContent(nome, category)) {
                        ids += rowId
                    }
                }
            }

            // Returns 0 when nothing matches or when any step throws, so callers can't tell those
            // cases apart.
            if (ids.isEmpty()) {
                0
            } else {
                val placeholders = ids.joinToString(",") { "?" }
                db.delete(
                    "continue_watching",
                    "rowid IN ($placeholders)",
                    ids.map { it.toString() }.toTypedArray()
                )
            }
        }.getOrDefault(0)
    }

    /**
     * Returns 0 for blank input, for a missing row and for negative stored values, so 0 also means
     * "start from the beginning".
     */
    fun getContinueWatchingPosition(
        tipo: String,
        url: String
    ): Long {
        val finalTipo = normalizeContinueType(tipo)
        val cleanUrl = url.trim()
        if (finalTipo.isBlank() || cleanUrl.isBlank()) return 0L

        dbHelper.readableDatabase.rawQuery(
            """
            SELECT position
            FROM continue_watching
            WHERE tipo=? AND url=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(finalTipo, cleanUrl)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getLong(0).coerceAtLeast(0L)
            }
        }

        return 0L
    }

    fun getContinueWatchingPositions(
        tipo: String
    ): Map<String, Long> {
        val finalTipo = normalizeContinueType(tipo)
        if (finalTipo.isBlank()) return emptyMap()

        // Keys are trimmed urls in query order. If two rows trim to the same url, the later row's
        // position wins.
        val positions = linkedMapOf<String, Long>()
        dbHelper.readableDatabase.rawQuery(
            """
            SELECT url, position
            FROM continue_watching
            WHERE tipo=? AND url IS NOT NULL AND url<>''
            """.trimIndent(),
            arrayOf(finalTipo)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val url = cursor.getString(0)?.trim().orEmpty()
                if (url.isNotBlank()) {
                    positions[url] = cursor.getLong(1).coerceAtLeast(0L)
                }
            }
        }

        return positions
    }

    fun listContinueWatchingMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seenTitles = HashSet<String>()

        db.rawQuery(
            """
            SELECT nome, logo, url, category, position, COALESCE(duration, 0)
            FROM continue_watching
            WHERE tipo IN ('movie','movies','filme','filmes')
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0).orEmpty()
                val logo = cursor.getString(1).orEmpty()
                val url = cursor.getString(2).orEmpty()
                val category = cursor.getString(3).orEmpty()
                // A value that can't be read as a long falls back to 0 instead of aborting the
                // whole list.
                val position = runCatching { cursor.getLong(4) }.getOrDefault(0L)
                val duration = runCatching { cursor.getLong(5) }.getOrDefault(0L)

                // Rows come newest first, so the dedupe below keeps only the most recently watched
                // entry for each title key. Adult rows are filtered again here in case they were
                // stored before the save-time check.
                if (nome.isBlank() || url.isBlank() || AdultContentManager.isAdultHistoryContent(nome, category)) continue
                val titleKey = catalogContentTitleKey(nome)
                if (!seenTitles.add(titleKey)) continue

                out.add(
                    MovieItem(
                        nome = nome,
                        logo = logo,
                        url = url,
                        category = category,
                        continuePosition = position.coerceAtLeast(0L),
                        continueDuration = duration.coerceAtLeast(0L)
                    )
                )
            }
        }

        return out
    }

    fun listContinueWatchingSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seenTitles = HashSet<String>()

        db.rawQuery(
            """
            SELECT nome, logo, category, url, position, COALESCE(duration, 0)
            FROM continue_watching
            WHERE tipo IN ('series','serie','episodio','episode','episodes')
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0).orEmpty()
                val logo = cursor.getString(1).orEmpty()
                val category = cursor.getString(2).orEmpty()
                val url = cursor.getString(3).orEmpty()
                val position = runCatching { cursor.getLong(4) }.getOrDefault(0L)
                val duration = runCatching { cursor.getLong(5) }.getOrDefault(0L)

                // Unlike movies, a blank url does not drop a series row. continueEpisodeUrl may be
                // empty.
                if (nome.isBlank() || AdultContentManager.isAdultHistoryContent(nome, category)) continue
                val titleKey = catalogContentTitleKey(nome)
                if (!seenTitles.add(titleKey)) continue

                out.add(
                    SeriesItem(
                        nome = nome,
                        logo = logo,
                        category = category,
                        continueUrl = url,
                        continuePosition = position.coerceAtLeast(0L),
                        continueDuration = duration.coerceAtLeast(0L)
                    )
                )
            }
        }

        return out
    }

    // =========================================================
    // NOMES DO CATÁLOGO
    // =========================================================
    fun getAllSeriesNames(): List<String> {
        val out = mutableListOf<String>()
        val db = dbHelper.readableDatabase

        val c = db.rawQuery(
            "SELECT DISTINCT serie FROM series",
            null
        )

        while (c.moveToNext()) {
            out.add(c.getString(0))
        }

        c.close()
        return out
    }

    fun getAllMovieNames(): List<String> {
        val out = mutableListOf<String>()
        val db = dbHelper.readableDatabase

        val c = db.rawQuery(
            "SELECT DISTINCT name FROM movies",
            null
        )

        while (c.moveToNext()) {
            out.add(c.getString(0))
        }

        c.close()
        return out
    }

    // =========================================================
    // BUSCA DE SÉRIE POR NOME
    // =========================================================

    fun getSeriesByNameLike(title: String): SeriesItem? {
        ensureFastCatalogOpenIndexes()

        val clean = title.trim()
        if (clean.isBlank()) return null

        val db = dbHelper.readableDatabase

        // A) Prioridade: nome exato.
        getSeriesByNameLikeReadOne(
            db = db,
            sql = "SELECT serie, poster, category, series_id FROM series WHERE serie = ? COLLATE NOCASE LIMIT 1",
            args = arrayOf(clean)
        )?.let { return it }

        // B) Se não existir exato, tenta começo do nome.
        getSeriesByNameLikeReadOne(
            db = db,
            sql = "SELECT serie, poster, category, series_id FROM series WHERE serie LIKE ? COLLATE NOCASE ORDER BY id DESC LIMIT 1",
            args = arrayOf("$clean%")
        )?.let { return it }

        // C) Último recurso: LIKE amplo.
        getSeriesByNameLikeReadOne(
            db = db,
            sql = "SELECT serie, poster, category, series_id FROM series WHERE serie LIKE ? COLLATE NOCASE ORDER BY id DESC LIMIT 1",
            args = arrayOf("%$clean%")
        )?.let { return it }

        return null
    }

    private fun getSeriesByNameLikeReadOne(
        db: android.database.sqlite.SQLiteDatabase,
        sql: String,
        args: Array<String>
    ): SeriesItem? {
        db.rawQuery(sql, args).use { cursor ->
            if (cursor.moveToFirst()) {
                val serie = cursor.getString(0).orEmpty()
                val poster = cursor.getString(1).orEmpty()
                val category = cursor.getString(2).orEmpty()
                val seriesId = cursor.getString(3).orEmpty()
                // Only the first row is checked. A match with a blank name or series_id returns
                // null, which sends the caller on to the next, looser tier.
                if (serie.isNotBlank() && seriesId.isNotBlank()) {
                    return SeriesItem(
                        nome = serie,
                        logo = poster,
                        category = category,
                        seriesId = seriesId
                    )
                }
            }
        }
        return null
    }

    // =========================================================
    // CANAIS AO VIVO POR NOME
    // =========================================================
    fun listLiveByNames(names: List<String>): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val seenUrls = HashSet<String>()

        // One query per requested name, taking only the first LIKE match. Output keeps the order
        // of names.
        for (name in names) {
            val c = db.rawQuery(
                """
            SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
            FROM live
            WHERE name LIKE ? COLLATE NOCASE
            LIMIT 1
            """.trimIndent(),
                arrayOf("%$name%")
            )

            c.use {
                if (it.moveToFirst()) {
                    val nome = it.getString(0).orEmpty()
                    val logo = it.getString(1).orEmpty()
                    val url = it.getString(2).orEmpty()
                    val epg = it.getString(3).orEmpty()
                    val categoria = it.getString(4).orEmpty()
                    val streamIdRaw = it.getString(5).orEmpty()
                    val epgChannelIdRaw = it.getString(6).orEmpty()
                    val categoryIdRaw = it.getString(7).orEmpty()

                    // A blank first match is skipped for this name. Other rows that also match are
                    // not tried.
                    if (nome.isBlank() || url.isBlank()) return@use

                    // Duplicates are detected by normalized channel name, not by url. Two
                    // requested names that hit the same channel yield one item.
                    val normalized = normKey(nome)
                    if (seenUrls.contains(normalized)) return@use
                    seenUrls.add(normalized)

                    out.add(
                        buildLiveItem(
                            nome = nome,
                            logo = logo,
                            url = url,
                            epg = epg,
                            categoria = categoria,
                            streamId = streamIdRaw,
                            epgChannelId = epgChannelIdRaw,
                            categoryId = categoryIdRaw
                        )
                    )
                }
            }
        }

        return out
    }

    // =========================================================
    // EPG / AGENDAMENTOS
    // =========================================================

    /**
     * Salva ou substitui um agendamento para o mesmo canal e mesmo horário.
     */
    fun salvarAgendamentoEPG(
        canalNome: String,
        canalLogo: String,
        canalUrl: String,
        titulo: String,
        inicio: Long,
        fim: Long
    ) {
        val db = dbHelper.writableDatabase

        // Delete and insert are not in one transaction. The pair (canal_url, epg_start) identifies
        // a schedule, so saving again replaces it and resets its status to AGENDADO.
        db.execSQL(
            "DELETE FROM epg_agendamentos WHERE canal_url=? AND epg_start=?",
            arrayOf(canalUrl, inicio)
        )

        val cv = ContentValues().apply {
            put("canal_nome", canalNome)
            put("canal_logo", canalLogo)
            put("canal_url", canalUrl)
            put("epg_title", titulo)
            put("epg_start", inicio)
            put("epg_end", fim)
            put("status", "AGENDADO")
            put("criado_em", System.currentTimeMillis())
        }

        db.insert("epg_agendamentos", null, cv)
    }

    fun listarAgendamentosEPG(): List<EPGAgendamento> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<EPGAgendamento>()

        // Only pending schedules whose end has not passed are returned, earliest start first.
        db.rawQuery(
            """
            SELECT id, canal_nome, canal_logo, canal_url, epg_title, epg_start, epg_end, status
            FROM epg_agendamentos
            WHERE epg_end >= ? AND status='AGENDADO'
            ORDER BY epg_start ASC
            """.trimIndent(),
            arrayOf(System.currentTimeMillis().toString())
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    EPGAgendamento(
                        id = c.getLong(0),
                        canalNome = c.getString(1).orEmpty(),
                        canalLogo = c.getString(2).orEmpty(),
                        canalUrl = c.getString(3).orEmpty(),
                        titulo = c.getString(4).orEmpty(),
                        inicio = c.getLong(5),
                        fim = c.getLong(6),
                        status = c.getString(7).orEmpty()
                    )
                )
            }
        }

        return out
    }

    fun apagarAgendamentoEPG(id: Long) {
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM epg_agendamentos WHERE id=?",
            arrayOf(id)
        )
    }

    /**
     * Executed schedules stay in the table but no longer appear in listarAgendamentosEPG.
     */
    fun marcarAgendamentoExecutado(id: Long) {
        dbHelper.writableDatabase.execSQL(
            "UPDATE epg_agendamentos SET status='EXECUTADO' WHERE id=?",
            arrayOf(id)
        )
    }

    /*
     * Queries that read and write random picks, paged movie lists, poster lookups
     * and episode-watched state in the local database.
     */
    fun listLiveByCategoryFromDb(
        category: String,
        onDone: (List<LiveItem>) -> Unit
    ) {
        // onDone runs on this background thread, not the caller's. Any failure is reported as an
        // empty list.
        thread {
            val items = try {
                listLiveByCategory(category)
            } catch (_: Exception) {
                emptyList()
            }

            onDone(items)
        }
    }

    fun listLiveCategoriesFromDb(onDone: (List<String>) -> Unit) {
        thread {
            val items = try {
                listLiveCategories()
            } catch (_: Exception) {
                emptyList()
            }

            onDone(items)
        }
    }

    /**
     * LIMIT applies before de-duplication by title key and before blank titles are dropped, so
     * fewer than limit items can come back. Any error yields an empty list.
     */
    fun listRandomSeries(limit: Int = 50): List<SeriesItem> {
        return try {
            val list = ArrayList<SeriesItem>(limit)
            val seen = HashSet<String>()
            val c = dbHelper.readableDatabase.rawQuery(
                """
                SELECT serie, poster, category
                FROM series
                ORDER BY RANDOM()
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            )
            c.use {
                while (it.moveToNext()) {
                    val title = it.getString(0) ?: ""
                    if (title.isBlank()) continue

                    val poster = it.getString(1) ?: ""
                    val category = it.getString(2) ?: ""
                    val key = catalogContentTitleKey(title)
                    if (seen.contains(key)) continue
                    seen.add(key)

                    list.add(SeriesItem(title, poster, category))
                }
            }
            list
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun listRandomMovies(limit: Int = 50): List<MovieItem> {
        return try {
            val list = ArrayList<MovieItem>(limit)
            val seen = HashSet<String>()
            val c = dbHelper.readableDatabase.rawQuery(
                """
                SELECT name, logo, url, category, movie_id
                FROM movies
                ORDER BY RANDOM()
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            )
            c.use {
                while (it.moveToNext()) {
                    val title = it.getString(0) ?: ""
                    val url = it.getString(2) ?: ""
                    // Rows without a title or URL are skipped, as are titles whose key was already
                    // seen.
                    if (title.isBlank() || url.isBlank()) continue

                    val logo = it.getString(1) ?: ""
                    val category = it.getString(3) ?: ""
                    val movieId = it.getString(4) ?: ""
                    val key = catalogContentTitleKey(title)
                    if (seen.contains(key)) continue
                    seen.add(key)

                    list.add(
                        MovieItem(
                            nome = title,
                            logo = logo,
                            url = url,
                            category = category,
                            movieId = movieId
                        )
                    )
                }
            }
            list
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun listMoviesByCategoryPaged(
        category: String,
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        // The cache key uses the trimmed, lower-cased category, so requests differing only in case
        // or surrounding spaces share one entry. The SQL below still matches the category exactly
        // as passed.
        val normalizedCategory = category.trim().lowercase(Locale.ROOT)
        val cacheKey = "movie:cat:$normalizedCategory:$offset:$limit"
        CatalogMemoryCache.get<MovieItem>(appCtx, cacheKey)?.let { return it }

        val indexedItems = listMoviesByCategoryIndexedPaged(category, offset, limit)
        // The indexed result is used only when it fills the whole page. A short page falls through
        // to the table scan. CatalogMemoryCache.put returns the list it stores, so it doubles as
        // the return value.
        if (indexedItems.size >= limit) return CatalogMemoryCache.put(appCtx, cacheKey, indexedItems)

        ensureMovieIndexes()

        val list = ArrayList<MovieItem>(limit)
        val db = dbHelper.readableDatabase
        db.rawQuery(
            """
            SELECT
                name,
                logo,
                url,
                category,
                movie_id
            FROM movies
            WHERE category=? AND name<>'' AND url<>''
            ORDER BY rowid ASC
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(category, limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val title = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val cat = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""

                if (title.isNotBlank() && url.isNotBlank()) {
                    list.add(
                        MovieItem(
                            nome = title,
                            logo = logo,
                            url = url,
                            category = cat,
                            movieId = movieId
                        )
                    )
                }
            }
        }

        // This fallback runs only when the scan found nothing. It pages the full category list in
        // memory: for offset 40, limit 20 and 50 items it returns items 40..49. An offset past the
        // end caches an empty page.
        if (list.isEmpty() && category.isNotBlank()) {
            val all = listMoviesByCategory(category)
            if (offset >= all.size) return CatalogMemoryCache.put(appCtx, cacheKey, emptyList())
            return CatalogMemoryCache.put(appCtx, cacheKey, all.drop(offset).take(limit))
        }

        return CatalogMemoryCache.put(appCtx, cacheKey, list)
    }

    fun searchMoviesPaged(
        query: String,
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        val indexedItems = searchMoviesIndexedPaged(query, offset, limit)
        if (indexedItems.size >= limit) return indexedItems

        ensureMovieIndexes()
        // The arguments must follow placeholder order: contains, contains, exact, prefix, limit,
        // offset. For query " Alien " they are "%Alien%", "%Alien%", "Alien", "Alien%".
        val like = "%${query.trim()}%"
        val list = ArrayList<MovieItem>(limit)
        val db = dbHelper.readableDatabase
        // Ranking puts exact name matches first, then name prefixes, then other name or category
        // hits. Within a rank, rows keep rowid order, which keeps paging stable. Unlike the
        // category path, search results are not cached.
        db.rawQuery(
            """
            SELECT
                name,
                logo,
                url,
                category,
                movie_id
            FROM movies
            WHERE (name LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
              AND name<>'' AND url<>''
            ORDER BY CASE
                WHEN name LIKE ? COLLATE NOCASE THEN 0
                WHEN name LIKE ? COLLATE NOCASE THEN 1
                ELSE 2
            END, rowid ASC
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(like, like, query.trim(), "${query.trim()}%", limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val title = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val cat = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""

                if (title.isNotBlank() && url.isNotBlank()) {
                    list.add(
                        MovieItem(
                            nome = title,
                            logo = logo,
                            url = url,
                            category = cat,
                            movieId = movieId
                        )
                    )
                }
            }
        }
        return list
    }

    fun countSearchMovies(query: String): Int {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val like = "%${query.trim()}%"

        val c = db.rawQuery(
            """
            SELECT COUNT(DISTINCT name)
            FROM movies
            WHERE (name LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
              AND name<>'' AND url<>''
            """.trimIndent(),
            arrayOf(like, like)
        )

        c.use {
            if (it.moveToFirst()) {
                return it.getInt(0)
            }
        }

        return 0
    }

    fun getMovieCategoryCounts(): Map<String, Int> {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val map = LinkedHashMap<String, Int>()

        db.rawQuery(
            """
            SELECT category, COUNT(DISTINCT name) as qtd
            FROM movies
            WHERE category<>'' AND name<>'' AND url<>''
            GROUP BY category
            ORDER BY category COLLATE NOCASE
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val cat = c.getString(0) ?: ""
                val qtd = c.getInt(1)
                if (cat.isNotBlank()) {
                    map[cat] = qtd
                }
            }
        }

        return map
    }

    fun limparAgendamentosVencidos() {
        val db = dbHelper.writableDatabase
        val agora = System.currentTimeMillis()
        // Removes schedules whose end time is earlier than now, in epoch milliseconds.
        db.execSQL("DELETE FROM epg_agendamentos WHERE epg_end < ?", arrayOf(agora))
    }

    fun getSeriesPosterByName(serie: String): String {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT poster FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        )

        return cursor.use {
            if (it.moveToFirst()) it.getString(0) ?: "" else ""
        }
    }

    fun saveMoviePoster(title: String, poster: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("poster", poster)

        // Every movie row with this exact name gets the poster, not just the first.
        db.update(
            "movies",
            cv,
            "name=?",
            arrayOf(title)
        )
    }

    fun getMoviePoster(title: String): String {
        val db = dbHelper.readableDatabase
        // With several rows of the same name, LIMIT 1 without ORDER BY gives no fixed choice. A
        // missing row or a null poster both yield "".
        val cursor = db.rawQuery(
            "SELECT poster FROM movies WHERE name=? LIMIT 1",
            arrayOf(title)
        )

        return cursor.use {
            if (it.moveToFirst()) it.getString(0) ?: "" else ""
        }
    }

    fun saveSeriesPoster(serie: String, poster: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("poster", poster)

        db.update(
            "series",
            cv,
            "serie=?",
            arrayOf(serie)
        )
    }

    fun getSeriesPoster(serie: String): String {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT poster FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        )

        cursor.use {
            return if (it.moveToFirst()) {
                it.getString(0) ?: ""
            } else {
                ""
            }
        }
    }

    /**
     * Every episode method calls this first. IF NOT EXISTS makes repeated calls harmless, so the
     * table needs no separate setup step.
     */
    private fun ensureEpisodesWatchedTable() {
        val db = dbHelper.writableDatabase
        // Tabela de episódios já assistidos. Chave = (serie, temporada, episodio).
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS episodes_watched (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                serie TEXT NOT NULL,
                season INTEGER NOT NULL,
                episode INTEGER NOT NULL,
                updated_at INTEGER NOT NULL DEFAULT 0,
                UNIQUE(serie, season, episode)
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_epswatched_serie ON episodes_watched(serie)"
        )
    }

    fun isEpisodeWatched(serie: String, season: Int, episode: Int): Boolean {
        ensureEpisodesWatchedTable()
        val s = serie.trim()
        // A blank name or a non-positive season or episode is never stored, so this returns false
        // without querying. The trimmed name must equal the stored trimmed name.
        if (s.isBlank() || season <= 0 || episode <= 0) return false
        val db = dbHelper.readableDatabase
        val cur = db.rawQuery(
            "SELECT 1\nFROM episodes_watched\nWHERE serie=? AND season=? AND episode=?\nLIMIT 1",
            arrayOf(s, season.toString(), episode.toString())
        )
        return cur.use { it.moveToFirst() }
    }

    fun getWatchedEpisodeKeys(serie: String): Set<String> {
        ensureEpisodesWatchedTable()
        val s = serie.trim()
        if (s.isBlank()) return emptySet()
        val db = dbHelper.readableDatabase
        val set = linkedSetOf<String>()
        val cur = db.rawQuery(
            "SELECT season, episode FROM episodes_watched WHERE serie=? ORDER BY season, episode",
            arrayOf(s)
        )
        cur.use {
            while (it.moveToNext()) {
                val se = it.getInt(0)
                val ep = it.getInt(1)
                // Keys have the form "season:episode", for example "2:5". They are inserted in
                // season, then episode order.
                if (se > 0 && ep > 0) set.add("$se:$ep")
            }
        }
        return set
    }

    fun markEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        val s = serie.trim()
        if (s.isBlank() || season <= 0 || episode <= 0) return
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("serie", s)
            put("season", season)
            put("episode", episode)
            put("updated_at", System.currentTimeMillis())
        }
        // CONFLICT_REPLACE relies on UNIQUE(serie, season, episode). Marking an episode again
        // replaces its row and refreshes updated_at instead of adding a duplicate.
        db.insertWithOnConflict(
            "episodes_watched", null, cv,
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun unmarkEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        val s = serie.trim()
        if (s.isBlank() || season <= 0 || episode <= 0) return
        val db = dbHelper.writableDatabase
        db.execSQL(
            "DELETE FROM episodes_watched WHERE serie=? AND season=? AND episode=?",
            arrayOf(s, season.toString(), episode.toString())
        )
    }

    fun clearWatchedForSerie(serie: String) {
        ensureEpisodesWatchedTable()
        val db = dbHelper.writableDatabase
        // The name is matched exactly as passed. The other episode methods trim it first.
        db.execSQL("DELETE FROM episodes_watched WHERE serie=?", arrayOf(serie))
    }

    fun getRelatedMovies(title: String, limit: Int = 24): List<MovieItem> {
        return getRelatedMoviesFromDb(title, limit)
    }

    private fun getRelatedMoviesFromDb(
        title: String,
        limit: Int = 24
    ): List<MovieItem> {

        val out = ArrayList<MovieItem>()

        return try {

            val clean = title.trim()
            if (clean.isBlank()) return emptyList()

            val db = dbHelper.readableDatabase

            // Only ASCII letters, digits and spaces survive, and words under 4 characters are
            // dropped. At most 4 distinct tokens are kept, so "The Dark Knight Rises" gives dark,
            // knight and rises.
            val tokens = clean.lowercase(Locale.getDefault())
                .replace(Regex("[^a-z0-9 ]"), " ")
                .split(" ")
                .map { it.trim() }
                .filter { it.length >= 4 }
                .distinct()
                .take(4)

            if (tokens.isEmpty()) return emptyList()

            val where = StringBuilder()
            val args = ArrayList<String>()

            // Tokens are joined with OR, so a movie sharing any one token with the title counts as
            // related. The source title itself can match too.
            tokens.forEachIndexed { index, token ->
                if (index > 0) where.append(" OR ")
                where.append("name LIKE ? COLLATE NOCASE")
                args.add("%$token%")
            }

            val sql = """
        SELECT name, logo, url, category, movie_id
        FROM movies
        WHERE ($where)
        ORDER BY RANDOM()
        LIMIT $limit
        """.trimIndent()

            db.rawQuery(sql, args.toTypedArray()).use { cursor ->

                // One entry per normalized title key.
                val seen = HashSet<String>()

                while (cursor.moveToNext()) {

                    val nome = cursor.getString(0) ?: ""
                    val url = cursor.getString(2) ?: ""

                    if (nome.isBlank() || url.isBlank()) continue

                    val key = catalogContentTitleKey(nome)

                    if (seen.contains(key)) continue

                    seen.add(key)

                    out += MovieItem(
                        nome,
                        cursor.getString(1) ?: "",
                        url,
                        cursor.getString(3) ?: "",
                        cursor.getString(4) ?: ""
                    )
                }
            }

            out

        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * If a call or the parse fails, whatever categories were read before the failure are returned.
     * An incomplete session or a blank body gives an empty list.
     */
    fun listMovieCategoriesFromXtream(): List<String> {
        val out = ArrayList<String>()

        try {
            val profile = getSavedSession()
            val dns = profile.dns
            val user = profile.username
            val pass = profile.password

            if (!profile.isComplete()) return emptyList()

            val json = xtreamGet(
                XtreamUrlBuilder.playerApi(
                    host = dns,
                    user = user,
                    pass = pass,
                    action = "get_vod_categories"
                )
            )

            if (json.isBlank()) return emptyList()

            val arr = JSONArray(json)

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // getString throws when category_name is missing, which stops the loop and keeps
                // the names read so far.
                out.add(obj.getString("category_name"))
            }

        } catch (_: Exception) {}

        return out
    }

    fun listSeriesCategoriesFromXtream(): List<String> {
        val out = ArrayList<String>()
        try {
            val profile = getSavedSession()
            val dns = profile.dns
            val user = profile.username
            val pass = profile.password

            if (!profile.isComplete()) return emptyList()

            val json = xtreamGet(
                XtreamUrlBuilder.playerApi(
                    host = dns,
                    user = user,
                    pass = pass,
                    action = "get_series_categories"
                )
            )

            if (json.isBlank()) return emptyList()

            val arr = JSONArray(json)

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                out.add(obj.getString("category_name"))
            }

        } catch (_: Exception) {}

        return out
    }

    fun listLiveCategoriesFromXtream(): List<String> {
        val out = ArrayList<String>()

        try {
            val profile = getSavedSession()
            val dns = profile.dns
            val user = profile.username
            val pass = profile.password

            if (!profile.isComplete()) return emptyList()

            val json = xtreamGet(
                XtreamUrlBuilder.playerApi(
                    host = dns,
                    user = user,
                    pass = pass,
                    action = "get_live_categories"
                )
            )

            if (json.isBlank()) return emptyList()

            val arr = JSONArray(json)

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                out.add(obj.getString("category_name"))
            }

        } catch (_: Exception) {}

        return out
    }

    /**
     * Row order is not fixed. The first name containing "HD" or "SD", in any case, wins. Null
     * means no such row.
     */
    fun getChannelUrlByNameAndQuality(name: String): String? {

        val db = dbHelper.readableDatabase

        db.rawQuery(
            """
        SELECT name, url
        FROM live
        WHERE name LIKE ? COLLATE NOCASE
        """.trimIndent(),
            arrayOf("%${name.trim()}%")
        ).use { c ->

            while (c.moveToNext()) {

                val foundName = c.getString(0) ?: ""
                val url = c.getString(1) ?: ""

                if (foundName.contains("HD", true) ||
                    foundName.contains("FHD", true) ||
                    foundName.contains("SD", true)
                ) {
                    return url
                }
            }
        }

        return null
    }

    fun listContinueWatchingLive(limit: Int = 80): List<LiveItem> {
        return listContinueWatchingLivePage(0, limit)
    }

    fun listAllLiveChannels(): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()

        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live ORDER BY name COLLATE NOCASE",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val epg  = c.getString(3) ?: ""
                // Rows without a name or URL are skipped.
                if (nome.isNotBlank() && url.isNotBlank()) {
                    out += buildLiveItem(
                        nome, logo, url, epg,
                        c.getString(4) ?: "",
                        c.getString(5) ?: "",
                        c.getString(6) ?: "",
                        c.getString(7) ?: ""
                    )
                }
            }
        }

        return out
    }
    /**
     * The paging stays stable only because of ORDER BY name. Blank names are filtered after LIMIT,
     * so a page can be short while more rows still follow.
     */
    fun getMoviePostersBatch(
        offset: Int,
        limit: Int = 15
    ): List<Pair<String,String>> {

        val db = dbHelper.readableDatabase
        val result = ArrayList<Pair<String,String>>(limit)

        db.rawQuery(
            """
        SELECT name, poster
        FROM movies
        WHERE poster IS NOT NULL AND poster <> ''
        ORDER BY name COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent(),
            arrayOf(limit.toString(), offset.toString())
        ).use { c ->

            while (c.moveToNext()) {

                val name = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""

                if (name.isNotBlank() && poster.isNotBlank()) {
                    result += name to poster
                }
            }
        }

        return result
    }

    /**
     * Null means no row matched or the query failed. The match ignores case and returns only the
     * first row.
     */
    fun getSeriesFullInfo(serie: String): SeriesInfoFull? {
        return try {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT serie, COALESCE(NULLIF(poster,''), logo, ''), category, " +
                    "COALESCE(plot,''), COALESCE(rating,''), COALESCE(backdrop,'') " +
                    "FROM series WHERE serie=? COLLATE NOCASE LIMIT 1",
            arrayOf(serie)
        ).use { c ->
            if (!c.moveToFirst()) return null
            SeriesInfoFull(
                c.getString(0) ?: "",
                c.getString(1) ?: "",
                c.getString(2) ?: "",
                c.getString(3) ?: "",
                (c.getString(4) ?: "").toFloatOrNull() ?: 0f,
                c.getString(5) ?: ""
            )
        }
      } catch (_: Exception) { null }
    }

    /**
     * All listed tables are emptied in one transaction, so either every delete applies or none
     * does. The category order tables are left untouched.
     */
    fun clearAllTables() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg", null, null)
            db.delete("epg_agendamentos", null, null)
            db.delete("continue_watching", null, null)
            db.delete("jogos_cache", null, null)
            db.delete("episodes_watched", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Delete and inserts share a transaction, so a failure keeps the previous order. Positions are
     * 0-based list indexes.
     */
    fun saveLiveCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        var st: SQLiteStatement? = null
        try {
            db.execSQL("DELETE FROM live_categories_order")

            st = db.compileStatement(
                "INSERT INTO live_categories_order(nome, posicao) VALUES(?,?)"
            )

            for (i in lista.indices) {
                st?.clearBindings()
                st?.bindString(1, lista[i])
                st?.bindLong(2, i.toLong())
                st?.executeInsert()
            }

            db.setTransactionSuccessful()
        } finally {
            // The statement is closed only after the transaction ends, and any error from close is
            // ignored.
            db.endTransaction()

            try {
                st?.close()
            } catch (_: Exception) {}
        }
    }

    fun saveSeriesCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase

        // The table is created outside the transaction, so it exists even when the rewrite below
        // rolls back.
        db.execSQL("""
        CREATE TABLE IF NOT EXISTS series_categories_order (
            nome TEXT PRIMARY KEY,
            posicao INTEGER
        )
    """.trimIndent())

        db.beginTransaction()
        try {

            db.execSQL("DELETE FROM series_categories_order")

            lista.forEachIndexed { index, nome ->
                db.execSQL(
                    "INSERT INTO series_categories_order(nome,posicao) VALUES(?,?)",
                    arrayOf(nome, index)
                )
            }

            db.setTransactionSuccessful()

        } finally {
            db.endTransaction()
        }
    }

    fun getSeriesIdByName(name: String): String? {
        // 1. Tenta DB local primeiro
        val fromDb: String? = try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                "SELECT series_id FROM series WHERE serie=? LIMIT 1",
                arrayOf(name)
            ).use { c ->
                if (c.moveToFirst()) {
                    val sid = c.getString(0) ?: ""
                    if (sid.isNotBlank()) sid else null
                } else null
            }
        } catch (_: Exception) { return null }

        if (fromDb != null) return fromDb

        // 2. Busca na API get_series
        return try {
            val profile = getSavedSession()
            val dns = profile.dns
            val user = profile.username
            val pass = profile.password

            if (!profile.isComplete()) return null

            val url = XtreamUrlBuilder.playerApi(
                host = dns,
                user = user,
                pass = pass,
                action = "get_series"
            )

            val client = xtreamHttp
            val json = client.newCall(
                Request.Builder().url(url).build()
            ).execute().use { response ->
                // An HTTP error status gives null, and so does any exception below.
                if (!response.isSuccessful) return null

                // A missing body is read as an empty array, which yields null.
                response.body?.string() ?: "[]"
            }
            val array = JSONArray(json)
            val nameLower = name.lowercase()

            var foundSid: String? = null
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val entryName = obj.optString("name", "").lowercase()

                // This is a case-insensitive substring match and the first entry wins. "Lost"
                // would also match "Lost in Space".
                if (entryName.contains(nameLower)) {
                    foundSid = obj.optString("series_id", "")
                    break
                }
            }

            if (foundSid != null && foundSid.isNotBlank()) {
                // 3. Salva no DB para próxima vez
                val cv = ContentValues()
                cv.put("series_id", foundSid)
                // The id is cached only on rows whose serie equals the name exactly, so a later
                // call finds it in the database.
                dbHelper.writableDatabase.update(
                    "series",
                    cv,
                    "serie=?",
                    arrayOf(name)
                )
                return foundSid
            }

            null

        } catch (_: Exception) { null }
    }

    fun getMovieById(movieId: String): MovieItem? {

        // This has to run before the lookup.
        ensureFastCatalogOpenIndexes()
        val db = dbHelper.readableDatabase

        db.rawQuery(
            """
        SELECT name, logo, url, category, movie_id
        FROM movies
        WHERE movie_id=?
        LIMIT 1
        """.trimIndent(),
            arrayOf(movieId)
        ).use {

            // Null means no movie with this id. Null columns become empty strings.
            return if (it.moveToFirst()) {
                MovieItem(
                    it.getString(0) ?: "",
                    it.getString(1) ?: "",
                    it.getString(2) ?: "",
                    it.getString(3) ?: "",
                    it.getString(4) ?: ""
                )
            } else null
        }
    }

    fun getLiveChannelById(liveId: String): LiveItem? {
        val r = dbHelper.readableDatabase.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live WHERE live_id=? LIMIT 1",
            arrayOf(liveId)
        )
        r.use {
            if (!it.moveToFirst()) return null
            val nome = it.getString(0) ?: ""
            val logo = it.getString(1) ?: ""
            val url = it.getString(2) ?: ""
            val epg = it.getString(3) ?: ""
            val cat = it.getString(4) ?: ""
            // A row that exists but has a blank name or url is treated as not found.
            if (nome.isBlank() || url.isBlank()) return null
            return buildLiveItem(nome, logo, url, epg, cat, it.getString(5) ?: "", it.getString(6) ?: "", it.getString(7) ?: "")
        }
    }

    fun getSeriesById(seriesId: String): SeriesItem? {
        ensureFastCatalogOpenIndexes()
        val r = dbHelper.readableDatabase.rawQuery(
            "SELECT serie, poster, category, series_id FROM series WHERE series_id=? LIMIT 1",
            arrayOf(seriesId)
        )

        r.use {
            if (!it.moveToFirst()) return null

            return SeriesItem(
                nome = it.getString(0) ?: "",
                logo = it.getString(1) ?: "",
                category = it.getString(2) ?: "",
                seriesId = it.getString(3) ?: ""
            )
        }
    }

    fun saveSeriesInfoCache(seriesId: String, json: String) {
        try {
            val prefs = appCtx.getSharedPreferences("series_info_cache", Context.MODE_PRIVATE)
            // apply() writes asynchronously. Failures are swallowed, so the cache may simply lack
            // the entry.
            prefs.edit().putString(seriesId, json).apply()
        } catch (_: Exception) {}
    }

    fun getSeriesInfoCache(seriesId: String): String {
        return try {
            val prefs = appCtx.getSharedPreferences("series_info_cache", Context.MODE_PRIVATE)
            // Returns "" both for a missing entry and for a read failure, so callers cannot tell
            // the two apart.
            prefs.getString(seriesId, "") ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    fun saveMovieCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase

        db.execSQL(
            """
CREATE TABLE IF NOT EXISTS movie_categories_order (
    nome TEXT PRIMARY KEY,
    posicao INTEGER
)
""".trimIndent()
        )

        // The DELETE and the inserts commit together. A failure, such as a duplicate name breaking
        // the PRIMARY KEY, rolls back to the previous order and the exception propagates. An empty
        // list clears the order.
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM movie_categories_order")

            lista.forEachIndexed { index, nome ->
                db.execSQL(
                    "INSERT INTO movie_categories_order(nome,posicao) VALUES(?,?)",
                    arrayOf(nome, index)
                )
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun getSeriesIdLocal(serie: String): String {
        val c = dbHelper.readableDatabase.rawQuery(
            "SELECT series_id FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        )
        return c.use {
            val id = if (it.moveToFirst()) it.getString(0) ?: "" else ""
            // A whitespace-only id is returned as "", the same as no row.
            if (id.isBlank()) "" else id
        }
    }

    private fun ensureSeriesIndexes() {
        // The flag lives in the companion object, so one successful run covers every IPTVRepo in
        // the process. The check is repeated inside the lock because another thread may have
        // finished while this one waited.
        if (seriesIndexesReadyGlobal) return

        synchronized(seriesIndexLock) {
            if (seriesIndexesReadyGlobal) return

            try {
                val db = dbHelper.writableDatabase
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_series_category_name ON series(category, serie COLLATE NOCASE)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_series_name ON series(serie COLLATE NOCASE)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_series_series_id ON series(series_id)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_favorites_tipo_nome ON favorites(tipo, nome COLLATE NOCASE)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_continue_tipo_nome ON continue_watching(tipo, nome COLLATE NOCASE)"
                )
                // Set only after all five statements succeed. If any of them throws, the flag
                // stays false and the next call tries again.
                seriesIndexesReadyGlobal = true
            } catch (_: Exception) {
            }
        }
    }

    fun countSeriesByCategory(category: String): Int {
        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val count = db.rawQuery(
            """
SELECT COUNT(DISTINCT serie)
FROM series
WHERE category=? AND serie<>'' AND series_id<>''
""".trimIndent(),
            arrayOf(category)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        // A blank category returns the exact count, which may be 0, without the full-table scan
        // below.
        if (count > 0 || category.isBlank()) return count

        // No exact category rows: count distinct titles whose category matches by alias
        val seen = HashSet<String>()
        db.rawQuery(
            "SELECT serie, category, series_id FROM series WHERE serie<>'' AND series_id<>''",
            null
        ).use { cursor ->
            var effectiveCount = 0
            while (cursor.moveToNext()) {
                val title = cursor.getString(0) ?: ""
                val rawCategory = cursor.getString(1) ?: ""
                if (isSpecialCategoryAliasMatch(category, rawCategory)) {
                    // Titles are deduplicated by catalogContentTitleKey, not by the raw serie
                    // text, so this count can be lower than a COUNT(DISTINCT serie) over the same
                    // rows.
                    val key = catalogContentTitleKey(title)
                    if (seen.add(key)) effectiveCount++
                }
            }
            return effectiveCount
        }
    }

    fun listSeriesByCategoryPaged(category: String, offset: Int, limit: Int): List<SeriesItem> {
        val cacheKey = "series:cat:${category.trim().lowercase()}:$offset:$limit"
        CatalogMemoryCache.get<SeriesItem>(appCtx, cacheKey)?.let { return it }

        val indexed = listSeriesByCategoryIndexedPaged(category, offset, limit)
        // The indexed result is used only when it fills the whole page. A short page is discarded
        // and the table query below decides the result.
        if (indexed.size >= limit) return CatalogMemoryCache.put(appCtx, cacheKey, indexed)

        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val items = mutableListOf<SeriesItem>()
        db.rawQuery(
            """
SELECT
    serie,
    poster,
    category,
    series_id
FROM series
WHERE category=? AND serie<>'' AND series_id<>''
ORDER BY rowid ASC
LIMIT ? OFFSET ?
""".trimIndent(),
            arrayOf(category, limit.toString(), offset.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0) ?: ""
                val poster = cursor.getString(1) ?: ""
                val cat = cursor.getString(2) ?: ""
                val sid = cursor.getString(3) ?: ""

                if (nome.isNotBlank() && sid.isNotBlank()) {
                    items.add(
                        SeriesItem(
                            nome = nome,
                            logo = poster,
                            category = cat,
                            seriesId = sid
                        )
                    )
                }
            }
        }

        // Nothing under the exact category name: page through the full category listing instead
        if (items.isEmpty() && category.isNotBlank()) {
            val matched = listSeriesByCategory(category)
            // An offset at or beyond the full match list yields an empty page. That empty page is
            // cached like any other result.
            if (offset >= matched.size) return CatalogMemoryCache.put(appCtx, cacheKey, emptyList())
            return CatalogMemoryCache.put(appCtx, cacheKey, matched.drop(offset).take(limit))
        }
        return CatalogMemoryCache.put(appCtx, cacheKey, items)
    }

    fun searchSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        val indexed = searchSeriesIndexedPaged(query, offset, limit)
        // Search pages are not put in CatalogMemoryCache, unlike the category listing.
        if (indexed.size >= limit) return indexed

        ensureSeriesIndexes()
        val q = query.trim()
        val like = "%$q%"
        val db = dbHelper.readableDatabase
        val items = mutableListOf<SeriesItem>()
        db.rawQuery(
            """
SELECT
    serie,
    poster,
    category,
    series_id
FROM series
WHERE (serie LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
  AND serie<>'' AND series_id<>''
ORDER BY CASE
    WHEN serie LIKE ? COLLATE NOCASE THEN 0
    WHEN serie LIKE ? COLLATE NOCASE THEN 1
    ELSE 2
END, rowid ASC
LIMIT ? OFFSET ?
""".trimIndent(),
            arrayOf(like, like, q, "$q%", limit.toString(), offset.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0) ?: ""
                val poster = cursor.getString(1) ?: ""
                val cat = cursor.getString(2) ?: ""
                val sid = cursor.getString(3) ?: ""
                if (nome.isNotBlank() && sid.isNotBlank()) {
                    items.add(SeriesItem(nome, poster, cat, sid))
                }
            }
        }
        return items
    }

    fun countSearchSeries(query: String): Int {
        ensureSeriesIndexes()
        val q = query.trim()
        val like = "%$q%"

        val db = dbHelper.readableDatabase
        // Counts distinct titles, while searchSeriesPaged returns rows. A title stored under
        // several categories is counted once but can appear more than once across pages.
        return db.rawQuery(
            """
SELECT COUNT(DISTINCT serie)
FROM series
WHERE (serie LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
  AND serie<>'' AND series_id<>''
""".trimIndent(),
            arrayOf(like, like)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    fun getSeriesCategoryCounts(): Map<String, Int> {
        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        // LinkedHashMap keeps the case-insensitive order from the query.
        val result = LinkedHashMap<String, Int>()

        db.rawQuery(
            """
SELECT category, COUNT(DISTINCT serie) as qtd
FROM series
WHERE category<>'' AND serie<>'' AND series_id<>''
GROUP BY category
ORDER BY category COLLATE NOCASE
""".trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val cat = c.getString(0) ?: ""
                val qtd = c.getInt(1)
                if (cat.isNotBlank()) result[cat] = qtd
            }
        }
        return result
    }

    /**
     * Unlike ensureSeriesIndexes this has no flag and runs on every call. IF NOT EXISTS makes
     * repeats no-ops, and the series index names match those created there.
     */
    private fun ensureKidsIndexes() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_category_name ON movies(category, name COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_name ON movies(name COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_movie_id ON movies(movie_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_category_name ON series(category, serie COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_name ON series(serie COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_series_id ON series(series_id)")
        } catch (_: Exception) {
        }
    }

    fun listKidsMovieCategories(): List<String> {
        ensureKidsIndexes()
        val found = LinkedHashMap<String, String>()

        fun add(category: String) {
            val clean = category.trim()
            val key = normKey(clean)
            if (clean.isBlank() || key.isBlank()) return
            if (isKidsCategoryNameForRepo(clean)) {
                // The fast source is read first, so its spelling wins when both sources give names
                // with the same normKey.
                found.putIfAbsent(key, clean)
            }
        }

        // Each source is guarded separately. If one fails, the other still contributes.
        try {
            listIndexedMovieCategoriesFast().forEach(::add)
        } catch (_: Exception) {
        }

        try {
            dbHelper.readableDatabase.rawQuery(
                "SELECT DISTINCT category FROM movies WHERE category<>'' ORDER BY category COLLATE NOCASE",
                null
            ).use { c ->
                while (c.moveToNext()) add(c.getString(0) ?: "")
            }
        } catch (_: Exception) {
        }

        return found.values.toList()
    }

    fun listKidsSeriesCategories(): List<String> {
        ensureKidsIndexes()
        val found = LinkedHashMap<String, String>()

        fun add(category: String) {
            val clean = category.trim()
            val key = normKey(clean)
            if (clean.isBlank() || key.isBlank()) return
            if (isKidsCategoryNameForRepo(clean)) {
                found.putIfAbsent(key, clean)
            }
        }

        // The fast source is read first, so its spelling wins when both sources give names with
        // the same normKey.
        try {
            listIndexedSeriesCategoriesFast().forEach(::add)
        } catch (_: Exception) {
        }

        try {
            dbHelper.readableDatabase.rawQuery(
                "SELECT DISTINCT category FROM series WHERE category<>'' ORDER BY category COLLATE NOCASE",
                null
            ).use { c ->
                while (c.moveToNext()) add(c.getString(0) ?: "")
            }
        } catch (_: Exception) {
        }

        return found.values.toList()
    }

    private fun isKidsCategoryNameForRepo(category: String): Boolean {
        val n = normKey(category)

        // Anime is checked first so that names like "animacao japonesa", which also contain
        // "animacao", never count as kids categories.
        if (isAnimeCategoryNameForRepo(category)) return false

        // These are substring checks on the normKey form, so any category whose key contains one
        // of these fragments matches, and shorter fragments also cover their longer forms.
        return n.contains("infant") ||
            n.contains("animacao") ||
            n.contains("cartoon") ||
            n.contains("desenho") ||
            n.contains("kids") ||
            n.contains("kid") ||
            n.contains("crianca") ||
            n.contains("criancas") ||
            n.contains("famil") ||
            n.contains("family")
    }
    private fun isAnimeCategoryNameForRepo(category: String): Boolean {
        val n = normKey(category)
        return n.contains("anime") ||
            n.contains("animes") ||
            n.contains("crunchyroll") ||
            n.contains("otaku") ||
            n.contains("japan") ||
            n.contains("japones") ||
            n.contains("japonesa") ||
            n.contains("animacao japonesa") ||
            n.contains("donghua")
    }
    fun listAnimeSeriesCategories(): List<String> {
        ensureKidsIndexes()
        // Keyed by normKey, so spellings that normalize to the same key collapse into one entry.
        // The first spelling seen wins, and the order is the order of first appearance.
        val out = linkedMapOf<String, String>()
        fun add(category: String) {
            val clean = category.trim()
            val key = normKey(clean)
            if (clean.isNotBlank() && key.isNotBlank() && isAnimeCategoryNameForRepo(clean)) out.putIfAbsent(key, clean)
        }
        try {
            // The indexed list is read first, so its spelling takes precedence. The raw table
            // below only adds keys that are still missing. Each source fails on its own, and if
            // both fail the result is empty.
            listIndexedSeriesCategoriesFast().forEach(::add)
        } catch (_: Exception) {}
        try {
            val db = dbHelper.readableDatabase
            db.rawQuery("SELECT DISTINCT category FROM series WHERE category<>'' ORDER BY category COLLATE NOCASE", null).use { cursor ->
                while (cursor.moveToNext()) add(cursor.getString(0) ?: "")
            }
        } catch (_: Exception) {}
        return out.values.toList()
    }

    /**
     * Runs on every access. Creation errors are swallowed, and a later query on a missing table
     * falls into the caller's catch and its default value.
     */
    private fun ensureKidsCacheTable() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS kids_home_cache (
                    cache_key TEXT PRIMARY KEY,
                    cache_json TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_kids_home_cache_updated ON kids_home_cache(updated_at)")
        } catch (_: Exception) {
        }
    }

    fun saveKidsHomeCache(json: String) {
        try {
            ensureKidsCacheTable()
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put("cache_key", "kids_home")
                put("cache_json", json)
                put("updated_at", System.currentTimeMillis())
            }
            // cache_key is the primary key, so REPLACE keeps exactly one "kids_home" row and
            // overwrites its JSON and timestamp.
            db.insertWithOnConflict("kids_home_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns "" when no row exists or on any error, so callers cannot tell a missing cache from a
     * failed read.
     */
    fun getKidsHomeCache(): String {
        return try {
            ensureKidsCacheTable()
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT cache_json
                FROM kids_home_cache
                WHERE cache_key='kids_home'
                LIMIT 1
                """.trimIndent(),
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) ?: "" else ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    fun getKidsHomeCacheUpdatedAt(): Long {
        return try {
            ensureKidsCacheTable()
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT updated_at
                FROM kids_home_cache
                WHERE cache_key='kids_home'
                LIMIT 1
                """.trimIndent(),
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    fun isKidsHomeCacheFresh(maxHours: Int = 24): Boolean {
        return try {
            val updatedAt = getKidsHomeCacheUpdatedAt()
            // The hours are widened to Long before multiplying, so large values cannot overflow
            // Int. For example, 24 hours is 86,400,000 ms. A stored time of 0 means the row is
            // missing or the read failed. A stored time later than now gives a negative age and
            // counts as fresh.
            if (updatedAt <= 0L) false else System.currentTimeMillis() - updatedAt < maxHours * 60L * 60L * 1000L
        } catch (_: Exception) {
            false
        }
    }

    fun clearKidsHomeCache() {
        try {
            ensureKidsCacheTable()
            dbHelper.writableDatabase.execSQL("DELETE FROM kids_home_cache WHERE cache_key='kids_home'")
        } catch (_: Exception) {
        }
    }
    private fun ensureEpgHttpCacheTable() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS epg_http_cache (
                    channel_key TEXT PRIMARY KEY,
                    channel_name TEXT NOT NULL,
                    epg_json TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_http_cache_updated ON epg_http_cache(updated_at)")
        } catch (_: Exception) {
        }
    }

    fun saveEpgHttpCache(channelKey: String, channelName: String, json: String) {
        try {
            // Blank keys and empty payloads are never stored. The key is trimmed here, and the
            // reads trim it the same way so lookups still match.
            if (channelKey.isBlank() || json.isBlank()) return
            ensureEpgHttpCacheTable()
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put("channel_key", channelKey.trim())
                put("channel_name", channelName.trim())
                put("epg_json", json)
                put("updated_at", System.currentTimeMillis())
            }
            db.insertWithOnConflict("epg_http_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {
        }
    }

    fun getEpgHttpCache(channelKey: String): String {
        return try {
            if (channelKey.isBlank()) return ""
            ensureEpgHttpCacheTable()
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT epg_json
                FROM epg_http_cache
                WHERE channel_key=?
                LIMIT 1
                """.trimIndent(),
                arrayOf(channelKey.trim())
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) ?: "" else ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    fun getEpgHttpCacheUpdatedAt(channelKey: String): Long {
        return try {
            if (channelKey.isBlank()) return 0L
            ensureEpgHttpCacheTable()
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT updated_at
                FROM epg_http_cache
                WHERE channel_key=?
                LIMIT 1
                """.trimIndent(),
                arrayOf(channelKey.trim())
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    fun isEpgHttpCacheFresh(channelKey: String, maxHours: Int = 24): Boolean {
        return try {
            val updatedAt = getEpgHttpCacheUpdatedAt(channelKey)
            // Same rule as the kids cache. A blank key reads as 0, so it is never fresh.
            if (updatedAt <= 0L) false else System.currentTimeMillis() - updatedAt < maxHours * 60L * 60L * 1000L
        } catch (_: Exception) {
            false
        }
    }

    fun clearOldEpgHttpCache(maxAgeHours: Int = 72) {
        try {
            ensureEpgHttpCacheTable()
            // With the default 72 hours, the cutoff is now minus 259,200,000 ms. Only rows
            // strictly older than that are deleted.
            val minKeep = System.currentTimeMillis() - maxAgeHours * 60L * 60L * 1000L
            dbHelper.writableDatabase.execSQL("DELETE FROM epg_http_cache WHERE updated_at < ?", arrayOf(minKeep))
        } catch (_: Exception) {
        }
    }

    fun listKidsMoviesPaged(offset: Int, limit: Int): List<MovieItem> {
        val indexed = listKidsMoviesIndexedPaged(offset, limit)
        // Query the raw movies table only when the catalog index has not been built yet.
        if (indexed.isNotEmpty() || tableHasAnyRow("movie_catalog_index")) return indexed

        ensureKidsIndexes()
        val categories = listKidsMovieCategories()
        if (categories.isEmpty()) return emptyList()

        val placeholders = categories.joinToString(",") { "?" }
        // The order must match the SQL: first one value per IN placeholder, then limit, then
        // offset for "LIMIT ? OFFSET ?".
        val args = ArrayList<String>().apply {
            addAll(categories)
            add(limit.toString())
            add(offset.toString())
        }.toTypedArray()

        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        // Grouping with NOCASE merges titles that differ only in letter case. Logo, url and
        // movie_id are each taken by a separate MAX, so they may come from different rows of the
        // group.
        val sql = """
        SELECT
            name,
            MAX(logo) as logo,
            MAX(url) as url,
            category,
            MAX(movie_id) as movie_id
        FROM movies
        WHERE category IN ($placeholders)
          AND name<>'' AND url<>''
        GROUP BY name COLLATE NOCASE
        ORDER BY name COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val n = c.getString(0) ?: ""
                val lg = c.getString(1) ?: ""
                val u = c.getString(2) ?: ""
                val cat = c.getString(3) ?: ""
                val mid = c.getString(4) ?: ""
                // The SQL only excludes exactly empty strings. This also drops whitespace-only
                // names and urls.
                if (n.isNotBlank() && u.isNotBlank()) out.add(MovieItem(n, lg, u, cat, mid))
            }
        }
        return out
    }

    fun countKidsMovies(): Int {
        ensureKidsIndexes()
        val categories = listKidsMovieCategories()
        if (categories.isEmpty()) return 0

        val placeholders = categories.joinToString(",") { "?" }
        val args = categories.toTypedArray()
        val db = dbHelper.readableDatabase
        val sql = """
        SELECT COUNT(DISTINCT name)
        FROM movies
        WHERE category IN ($placeholders)
          AND name<>'' AND url<>''
        """.trimIndent()
        return db.rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun listKidsSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
        val indexed = listKidsSeriesIndexedPaged(offset, limit)
        // Query the raw series table only when the catalog index has not been built yet.
        if (indexed.isNotEmpty() || tableHasAnyRow("series_catalog_index")) return indexed

        ensureKidsIndexes()
        val categories = listKidsSeriesCategories()
        if (categories.isEmpty()) return emptyList()

        val placeholders = categories.joinToString(",") { "?" }
        // Arguments follow the placeholder order: categories, then limit, then offset.
        val args = ArrayList<String>().apply {
            addAll(categories)
            add(limit.toString())
            add(offset.toString())
        }.toTypedArray()

        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        val sql = """
        SELECT
            serie,
            MAX(poster) as poster,
            category,
            MAX(series_id) as series_id
        FROM series
        WHERE category IN ($placeholders)
          AND serie<>'' AND series_id<>''
        GROUP BY serie COLLATE NOCASE
        ORDER BY serie COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val s = c.getString(0) ?: ""
                val p = c.getString(1) ?: ""
                val cat = c.getString(2) ?: ""
                val sid = c.getString(3) ?: ""
                // Whitespace-only titles or ids pass the SQL filter but are skipped here.
                if (s.isNotBlank() && sid.isNotBlank()) out.add(SeriesItem(s, p, cat, sid))
            }
        }
        return out
    }

    fun countKidsSeries(): Int {
        ensureKidsIndexes()
        val categories = listKidsSeriesCategories()
        if (categories.isEmpty()) return 0

        val placeholders = categories.joinToString(",") { "?" }
        val args = categories.toTypedArray()
        val db = dbHelper.readableDatabase
        val sql = """
        SELECT COUNT(DISTINCT serie)
        FROM series
        WHERE category IN ($placeholders)
          AND serie<>'' AND series_id<>''
        """.trimIndent()
        return db.rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun searchKidsMoviesPaged(query: String, offset: Int, limit: Int): List<MovieItem> {
        val indexados = searchKidsMoviesIndexedPaged(query, offset, limit)
        // The fallback query runs only when the indexed search returns nothing and catalog_index
        // is empty. If the index has rows but no match, the empty indexed result is returned as
        // is.
        if (indexados.isNotEmpty() || tableHasAnyRow("movie_catalog_index")) return indexados

        ensureKidsIndexes()

        val categorias = listKidsMovieCategories()
        if (categorias.isEmpty()) return emptyList()

        // One placeholder per category. Args must follow the SQL order: categories, then the LIKE
        // pattern, then LIMIT, then OFFSET.
        val inPh = categorias.joinToString(",") { "?" }

        // Grouping by name with NOCASE merges titles that differ only in case. Each MAX picks its
        // own row, so logo, url and movie_id may come from different rows of the same title.
        val sql = """
        SELECT
            name,
            MAX(logo) as logo,
            MAX(url) as url,
            category,
            MAX(movie_id) as movie_id
        FROM movies
        WHERE category IN ($inPh)
          AND name LIKE ? COLLATE NOCASE
          AND name<>'' AND url<>''
        GROUP BY name COLLATE NOCASE
        ORDER BY name COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent()

        val args = ArrayList<String>().apply {
            addAll(categorias)
            // A blank query gives "%%", which matches every name. Any % or _ typed by the user
            // acts as a wildcard.
            add("%${query.trim()}%")
            add(limit.toString())
            add(offset.toString())
        }

        val db = dbHelper.readableDatabase
        // A negative limit makes this constructor throw.
        val list = ArrayList<MovieItem>(limit)

        db.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val category = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""

                // Whitespace-only names pass the SQL <>'' test, so they are dropped here.
                if (nome.isNotBlank() && url.isNotBlank()) {
                    list.add(
                        MovieItem(
                            nome = nome,
                            logo = logo,
                            url = url,
                            category = category,
                            movieId = movieId
                        )
                    )
                }
            }
        }
        return list
    }

    /**
     * Conta os nomes distintos de filmes infantis que casam com a busca.
     */
    fun countSearchKidsMovies(query: String): Int {
        ensureKidsIndexes()

        val categorias = listKidsMovieCategories()
        if (categorias.isEmpty()) return 0

        val inPh = categorias.joinToString(",") { "?" }

        val sql = """
            SELECT COUNT(DISTINCT name)
            FROM movies
            WHERE category IN ($inPh)
              AND name LIKE ? COLLATE NOCASE
              AND name<>'' AND url<>''
        """.trimIndent()

        val args = ArrayList<String>().apply {
            addAll(categorias)
            add("%${query.trim()}%")
        }

        val db = dbHelper.readableDatabase
        db.rawQuery(sql, args.toTypedArray()).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun searchKidsSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        val indexados = searchKidsSeriesIndexedPaged(query, offset, limit)
        if (indexados.isNotEmpty() || tableHasAnyRow("series_catalog_index")) return indexados

        ensureKidsIndexes()

        val categorias = listKidsSeriesCategories()
        if (categorias.isEmpty()) return emptyList()

        val inPh = categorias.joinToString(",") { "?" }

        // Same grouping as the movie search. poster and series_id come from MAX independently of
        // each other.
        val sql = """
        SELECT
            serie,
            MAX(poster) as poster,
            category,
            MAX(series_id) as series_id
        FROM series
        WHERE category IN ($inPh)
          AND serie LIKE ? COLLATE NOCASE
          AND serie<>'' AND series_id<>''
        GROUP BY serie COLLATE NOCASE
        ORDER BY serie COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent()

        val args = ArrayList<String>().apply {
            addAll(categorias)
            add("%${query.trim()}%")
            add(limit.toString())
            add(offset.toString())
        }

        val db = dbHelper.readableDatabase
        val list = ArrayList<SeriesItem>(limit)

        db.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""
                val category = c.getString(2) ?: ""
                val seriesId = c.getString(3) ?: ""

                if (nome.isNotBlank() && seriesId.isNotBlank()) {
                    list.add(
                        SeriesItem(
                            nome = nome,
                            logo = poster,
                            category = category,
                            seriesId = seriesId
                        )
                    )
                }
            }
        }
        return list
    }

    /**
     * Conta os nomes distintos de séries infantis que casam com a busca.
     */
    fun countSearchKidsSeries(query: String): Int {
        ensureKidsIndexes()

        val categorias = listKidsSeriesCategories()
        if (categorias.isEmpty()) return 0

        val inPh = categorias.joinToString(",") { "?" }

        val sql = """
            SELECT COUNT(DISTINCT serie)
            FROM series
            WHERE category IN ($inPh)
              AND serie LIKE ? COLLATE NOCASE
              AND serie<>'' AND series_id<>''
        """.trimIndent()

        val args = ArrayList<String>().apply {
            addAll(categorias)
            add("%${query.trim()}%")
        }

        val db = dbHelper.readableDatabase
        db.rawQuery(sql, args.toTypedArray()).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * Conta os filmes infantis por franquia, lendo o catálogo em páginas de 300.
     * Sem itens, devolve um mapa vazio.
     */
    fun getKidsMovieFranchiseCounts(): Map<String, Int> {
        val rows = ArrayList<MovieItem>()
        var offset = 0
        while (true) {
            // A failing page ends the scan. Items collected so far are still counted.
            val page = try {
                listKidsMoviesPaged(offset, 300)
            } catch (e: Exception) {
                emptyList()
            }
            if (page.isEmpty()) break
            rows.addAll(page)
            // A page shorter than 300 is taken as the last one, so no extra empty query is needed.
            if (page.size < 300) break
            offset += page.size
        }

        // Linked map, so franchises keep the order in which they are first seen.
        val counts = linkedMapOf<String, Int>()
        rows.forEach { movie ->
            val key = extractKidsFranchise(movie.nome ?: "")
            counts[key] = (counts[key] ?: 0) + 1
        }
        return counts
    }

    fun getKidsSeriesFranchiseCounts(): Map<String, Int> {
        val rows = ArrayList<SeriesItem>()
        var offset = 0
        while (true) {
            val page = try {
                listKidsSeriesPaged(offset, 300)
            } catch (e: Exception) {
                emptyList()
            }
            if (page.isEmpty()) break
            rows.addAll(page)
            if (page.size < 300) break
            offset += page.size
        }

        val counts = linkedMapOf<String, Int>()
        rows.forEach { series ->
            val key = extractKidsFranchise(series.nome ?: "")
            counts[key] = (counts[key] ?: 0) + 1
        }
        return counts
    }

    // Reduz o título a um nome de franquia: tira acentos, anos e tags de qualidade
    // e usa as primeiras palavras relevantes.
    private fun extractKidsFranchise(nomeOriginal: String): String {
        // Any failure while parsing falls back to "Outros".
        return try {
            val raw = nomeOriginal.trim()
            if (raw.isBlank()) return "Outros"

            // NFD splits accented letters so their marks can be stripped, e.g. "Ação" becomes
            // "Acao".
            var nome = java.text.Normalizer.normalize(raw, java.text.Normalizer.Form.NFD)
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")

            // Example: "Toy Story 3 (2010) [4K] Dublado" drops the bracketed, parenthesized and
            // quality parts, leaving "Toy Story 3". Only years 1900–2099 standing as whole words
            // are removed.
            nome = nome
                .replace(Regex("\\[[^\\]]*]"), " ")
                .replace(Regex("\\([^)]*\\)"), " ")
                .replace(Regex("\\b(19\\d{2}|20\\d{2})\\b"), " ")
                .replace(Regex("(?i)\\b(4k|8k|uhd|fhd|full\\s*hd|fullhd|hd|sd|1080p|720p|480p|dublado|legendado|dual|audio|web-dl|bluray|brrip|webrip)\\b"), " ")
                .replace(Regex("[._\\-]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()

            if (nome.isBlank()) return "Outros"

            val stop = setOf(
                "o", "a", "os", "as", "um", "uma", "de", "da", "do", "das", "dos",
                "e", "em", "no", "na", "nos", "nas", "para", "com"
            )

            val words = nome.split(" ").filter { it.isNotBlank() }
            if (words.isEmpty()) return "Outros"

            // Stop words are compared in lowercase, so "Os" and "os" are both skipped.
            val notas = words.filterNot { stop.contains(it.lowercase(Locale.getDefault())) }
            // A title made only of stop words keeps its first word, capitalized.
            if (notas.isEmpty()) return words.first().replaceFirstChar { it.uppercase() }

            val p1 = notas.getOrNull(0).orEmpty()
            val p2 = notas.getOrNull(1).orEmpty()

            val key = when {
                // take(3) reads from words, not notas, so stop words stay in the key.
                p1.equals("turma", true) && words.getOrNull(1).equals("da", true) && words.size >= 3 -> words.take(3).joinToString(" ")
                p1.equals("dragon", true) && p2.equals("ball", true) -> "Dragon Ball"
                p1.equals("peppa", true) && p2.equals("pig", true) -> "Peppa Pig"
                p1.equals("patrulha", true) && p2.equals("canina", true) -> "Patrulha Canina"
                p1.equals("my", true) && p2.equals("little", true) && words.size >= 3 -> words.take(3).joinToString(" ")
                // A short first word (3 letters or fewer) is too generic alone, so the next word
                // is joined. "Toy Story 3" gives "Toy Story".
                p2.isNotBlank() && p1.length <= 3 -> listOf(p1, p2).joinToString(" ")
                else -> p1
            }

            // Only lowercase initials are changed. The rest of each word stays as is, so "toy
            // story" becomes "Toy Story".
            key.trim()
                .split(" ")
                .joinToString(" ") { word ->
                    word.replaceFirstChar { ch ->
                        if (ch.isLowerCase()) {
                            ch.titlecase(Locale.getDefault())
                        } else {
                            ch.toString()
                        }
                    }
                }
        } catch (e: Exception) {
            "Outros"
        }
    }

    /**
     * Blank category or query counts as no filter.
     */
    fun loadLivePage(category: String? = null, query: String? = null, offset: Int, limit: Int): List<LiveItem> {
        ensureLiveIndexes()

        val categoryClean = category?.takeIf { it.isNotBlank() }
        val queryClean = query?.takeIf { it.isNotBlank() }

        val sql = buildString {
            append(
                """
                SELECT
                    name,
                    MAX(logo) AS logo,
                    MAX(url) AS url,
                    MAX(category) AS category,
                    MAX(epg) AS epg,
                    MAX(stream_id) AS stream_id,
                    MAX(epg_channel_id) AS epg_channel_id,
                    MAX(category_id) AS category_id
                FROM live
                WHERE TRIM(name) <> ''
                  AND TRIM(url) <> ''
                """.trimIndent()
            )
            // Category must match exactly, case included. The argument is trimmed but the column
            // value is not.
            if (categoryClean != null) append(" AND category = ?")
            if (queryClean != null) append(" AND name LIKE ? COLLATE NOCASE")
            // Placeholders are appended in the same order as args below. LIMIT and OFFSET always
            // come last.
            append(" GROUP BY name COLLATE NOCASE ORDER BY name COLLATE NOCASE LIMIT ? OFFSET ?")
        }

        val args = ArrayList<String>(4)
        if (categoryClean != null) args.add(categoryClean.trim())
        if (queryClean != null) args.add("%${queryClean.trim()}%")
        args.add(limit.toString())
        args.add(offset.toString())

        val list = ArrayList<LiveItem>(limit)
        val db = dbHelper.readableDatabase

        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0)?.trim().orEmpty()
                val logoRaw = cursor.getString(1)?.trim().orEmpty()
                val url = cursor.getString(2)?.trim().orEmpty()
                val categoriaItem = cursor.getString(3)?.trim().orEmpty()
                val epg = cursor.getString(4)?.trim().orEmpty()
                val streamId = cursor.getString(5)?.trim().orEmpty()
                val epgChannelId = cursor.getString(6)?.trim().orEmpty()
                val categoryId = cursor.getString(7)?.trim().orEmpty()
                // Rows whose name or url is blank after trimming are skipped.
                if (nome.isBlank() || url.isBlank()) continue

                // A channel with no logo gets the app's default drawable as a resource URI.
                val logo = logoRaw.ifBlank {
                    "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }
                list.add(buildLiveItem(nome, logo, url, epg, categoriaItem, streamId, epgChannelId, categoryId))
            }
        }
        return list
    }

    fun listFavoriteLivePage(offset: Int, limit: Int): List<LiveItem> {
        ensureLiveIndexes()
        // A negative limit throws IllegalArgumentException here before any query runs. The list is
        // pre-sized because a full page holds at most limit items.
        val out = ArrayList<LiveItem>(limit)
        dbHelper.readableDatabase.rawQuery(
            """
            SELECT
                nome,
                MAX(logo) AS logo,
                MAX(url) AS url,
                MAX(category) AS category
            FROM favorites
            WHERE tipo = 'live'
              AND TRIM(nome) <> ''
              AND TRIM(url) <> ''
            GROUP BY nome COLLATE NOCASE
            ORDER BY MAX(criado_em) DESC, nome COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0)?.trim().orEmpty()
                val logo = c.getString(1)?.trim().orEmpty()
                val url = c.getString(2)?.trim().orEmpty()
                val category = c.getString(3)?.trim().orEmpty()
                // The WHERE clause already drops blank values before grouping. This check only
                // guards against nulls, and a skipped row leaves the page shorter than limit.
                if (name.isBlank() || url.isBlank()) continue
                // Items without a logo point at the bundled default channel drawable through an
                // android.resource URI.
                val finalLogo = logo.ifBlank {
                    "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }
                out += enrichLiveItemMetadata(
                    buildLiveItem(
                        nome = name,
                        logo = finalLogo,
                        url = url,
                        epg = "",
                        categoria = category
                    )
                )
            }
        }
        return out
    }

    fun listContinueWatchingLivePage(offset: Int, limit: Int): List<LiveItem> {
        ensureLiveIndexes()
        val out = ArrayList<LiveItem>(limit)
        dbHelper.readableDatabase.rawQuery(
            """
            SELECT
                nome,
                MAX(logo) AS logo,
                MAX(url) AS url,
                MAX(category) AS category
            FROM continue_watching
            WHERE tipo = 'live'
              AND TRIM(nome) <> ''
              AND TRIM(url) <> ''
            GROUP BY nome COLLATE NOCASE
            ORDER BY MAX(last_watched) DESC, nome COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0)?.trim().orEmpty()
                val logo = c.getString(1)?.trim().orEmpty()
                val url = c.getString(2)?.trim().orEmpty()
                val category = c.getString(3)?.trim().orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val finalLogo = logo.ifBlank {
                    "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }
                out += enrichLiveItemMetadata(
                    buildLiveItem(
                        nome = name,
                        logo = finalLogo,
                        url = url,
                        epg = "",
                        categoria = category
                    )
                )
            }
        }
        return out
    }

    fun countLiveByCategory(category: String): Int {
        ensureLiveIndexes()
        return dbHelper.readableDatabase.rawQuery(
            """
            SELECT COUNT(DISTINCT name)
            FROM live
            WHERE category = ?
              AND TRIM(name) <> ''
              AND TRIM(url) <> ''
            """.trimIndent(),
            arrayOf(category)
        ).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    // Tries the preferred category first, then Globo channels, then any channel.
    fun findFastStartupLiveChannel(preferredCategory: String = ""): LiveItem? {
        ensureLiveIndexes()
        val database = dbHelper.readableDatabase

        fun queryOne(sql: String, args: Array<String> = emptyArray()): LiveItem? {
            return database.rawQuery(sql.trimIndent(), args).use { c ->
                if (!c.moveToFirst()) return@use null
                val name = c.getString(0)?.trim().orEmpty()
                val logo = c.getString(1)?.trim().orEmpty()
                val url = c.getString(2)?.trim().orEmpty()
                val epg = c.getString(3)?.trim().orEmpty()
                val category = c.getString(4)?.trim().orEmpty()
                val streamId = c.getString(5)?.trim().orEmpty()
                val epgChannelId = c.getString(6)?.trim().orEmpty()
                val categoryId = c.getString(7)?.trim().orEmpty()
                // If the first row is unusable, null makes the caller fall through to the next
                // tier instead of trying later rows.
                if (name.isBlank() || url.isBlank()) return@use null
                buildLiveItem(
                    nome = name,
                    logo = logo.ifBlank { "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}" },
                    url = url,
                    epg = epg,
                    categoria = category,
                    streamId = streamId,
                    epgChannelId = epgChannelId,
                    categoryId = categoryId
                )
            }
        }

        if (preferredCategory.isNotBlank()) {
            queryOne(
                """
                SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
                FROM live
                WHERE category = ? AND TRIM(name) <> '' AND TRIM(url) <> ''
                ORDER BY id ASC
                LIMIT 1
                """,
                arrayOf(preferredCategory.trim())
            )?.let { return it }
        }

        // The first Globo match excludes names with globoplay or news. The next query accepts
        // those when nothing else matched.
        queryOne(
            """
            SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
            FROM live
            WHERE TRIM(name) <> '' AND TRIM(url) <> ''
              AND name LIKE '%globo%' COLLATE NOCASE
              AND name NOT LIKE '%globoplay%' COLLATE NOCASE
              AND name NOT LIKE '%news%' COLLATE NOCASE
            ORDER BY id ASC
            LIMIT 1
            """
        )?.let { return it }

        queryOne(
            """
            SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
            FROM live
            WHERE TRIM(name) <> '' AND TRIM(url) <> ''
              AND name LIKE '%globo%' COLLATE NOCASE
            ORDER BY id ASC
            LIMIT 1
            """
        )?.let { return it }

        // This is the last resort. It returns null only when no live row has a non-blank name and
        // url.
        return queryOne(
            """
            SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
            FROM live
            WHERE TRIM(name) <> '' AND TRIM(url) <> ''
            ORDER BY id ASC
            LIMIT 1
            """
        )
    }

    fun listLiveByCategoryPaged(category: String, offset: Int, limit: Int): List<LiveItem> {
        ensureLiveIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>(limit)
        val sql: String
        val args: Array<String>
        if (category.isBlank()) {
            args = arrayOf(limit.toString(), offset.toString())
            sql = """
                SELECT
                    name,
                    MAX(logo) as logo,
                    MAX(url) as url,
                    MAX(epg) as epg,
                    MAX(category) as category,
                    MAX(stream_id) as stream_id,
                    MAX(epg_channel_id) as epg_channel_id,
                    MAX(category_id) as category_id
                FROM live
                WHERE name<>'' AND url<>''
                GROUP BY name COLLATE NOCASE
                ORDER BY name COLLATE NOCASE
                LIMIT ? OFFSET ?
            """.trimIndent()
        } else {
            args = arrayOf(category, limit.toString(), offset.toString())
            sql = """
                SELECT
                    name,
                    MAX(logo) as logo,
                    MAX(url) as url,
                    MAX(epg) as epg,
                    category,
                    MAX(stream_id) as stream_id,
                    MAX(epg_channel_id) as epg_channel_id,
                    MAX(category_id) as category_id
                FROM live
                WHERE category=? AND name<>'' AND url<>''
                GROUP BY name COLLATE NOCASE
                ORDER BY name COLLATE NOCASE
                LIMIT ? OFFSET ?
            """.trimIndent()
        }
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = (c.getString(1) ?: "").trim()
                // Name and url are kept untrimmed here, and items skip enrichLiveItemMetadata,
                // unlike the favorites and continue-watching pages.
                val url = c.getString(2) ?: ""
                val epg = c.getString(3) ?: ""
                val category = c.getString(4) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                val finalLogo = logo.ifBlank { "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}" }

                out += buildLiveItem(
                    nome = name,
                    logo = finalLogo,
                    url = url,
                    epg = epg,
                    categoria = category,
                    streamId = c.getString(5) ?: "",
                    epgChannelId = c.getString(6) ?: "",
                    categoryId = c.getString(7) ?: ""
                )
            }
        }
        return out
    }

    fun listLiveFastPaged(category: String, offset: Int, limit: Int): List<LiveItem> {
        // A negative offset would be passed to OFFSET as is, so it is raised to 0.
        val safeOffset = offset.coerceAtLeast(0)
        // Keeps the page between 1 and 200 rows: 0 becomes 1 and 500 becomes 200.
        val safeLimit = limit.coerceIn(1, 200)
        val normalizedCategory = category.trim()
        // Built from the clamped values, so offset -3 and offset 0 share an entry. Example: " News
        // ", 0, 50 gives "live:fast:news:0:50".
        val cacheKey =
            "live:fast:${normalizedCategory.lowercase()}:$safeOffset:$safeLimit"
        // A cache hit returns before any index check or database access.
        CatalogMemoryCache.get<LiveItem>(appCtx,cacheKey)?.let { return it }

        // The category query names idx_live_category_id with INDEXED BY, and SQLite fails to
        // prepare such a statement if that index is missing, so the indexes are ensured before
        // querying.
        ensureLiveIndexes()
        val db = dbHelper.readableDatabase

        val out = ArrayList<LiveItem>(safeLimit)
        val args: Array<String>
        val sql: String
        if (normalizedCategory.isBlank()) {
            args = arrayOf(safeLimit.toString(), safeOffset.toString())
            sql =
                """
                SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
                FROM live
                WHERE TRIM(name) <> '' AND TRIM(url) <> ''
                ORDER BY id ASC
                LIMIT ? OFFSET ?
                """.trimIndent()
        } else {
            // Order matches the placeholders: category, then LIMIT, then OFFSET.
            args = arrayOf(normalizedCategory, safeLimit.toString(), safeOffset.toString())
            sql =
                """
                SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
                FROM live INDEXED BY idx_live_category_id
                WHERE category = ? AND TRIM(name) <> '' AND TRIM(url) <> ''
                ORDER BY id ASC
                LIMIT ? OFFSET ?
                """.trimIndent()
        }
        try {
            db.rawQuery(sql, args).use { c ->
                while (c.moveToNext()) {
                    // The SQL TRIM only strips spaces, so names and urls made of tabs or newlines
                    // still reach here and are dropped by the blank checks below.
                    val nome = c.getString(0)?.trim().orEmpty()
                    var logo = c.getString(1)?.trim().orEmpty()
                    val url = c.getString(2)?.trim().orEmpty()
                    if (nome.isBlank()) continue
                    if (url.isBlank()) continue
                    if (logo.isBlank()) {
                        // A missing logo falls back to a resource URI for the default channel
                        // drawable.
                        logo = "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                    }
                    val epg = c.getString(3)?.trim().orEmpty()
                    val cat = c.getString(4)?.trim().orEmpty()
                    val streamId = c.getString(5)?.trim().orEmpty()
                    val epgChannelId = c.getString(6)?.trim().orEmpty()
                    val categoryId = c.getString(7)?.trim().orEmpty()
                    out.add(
                        buildLiveItem(
                            nome = nome,
                            logo = logo,
                            url = url,
                            epg = epg,
                            categoria = cat,
                            streamId = streamId,
                            epgChannelId = epgChannelId,
                            categoryId = categoryId
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Retry with a plain query; rows read before a failure here are kept.
            out.clear()
            // Same columns, filters and placeholder order as the first query but without INDEXED
            // BY, so it still runs when the named index is unusable, and the same args array fits.
            val sqlFallback =
                if (normalizedCategory.isBlank()) {
                    "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live WHERE TRIM(name)<>'' AND TRIM(url)<>'' ORDER BY id ASC LIMIT ? OFFSET ?"
                } else {
                    "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live WHERE category=? AND TRIM(name)<>'' AND TRIM(url)<>'' ORDER BY id ASC LIMIT ? OFFSET ?"
                }
            // A second failure is swallowed, so whatever is in out, possibly empty, is still
            // cached and returned below.
            try {
                db.rawQuery(sqlFallback, args).use { c ->
                    while (c.moveToNext()) {
                        val nome = c.getString(0)?.trim().orEmpty()
                        var logo = c.getString(1)?.trim().orEmpty()
                        val url = c.getString(2)?.trim().orEmpty()
                        if (nome.isBlank()) continue
                        if (url.isBlank()) continue
                        if (logo.isBlank()) {
                            logo = "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                        }
                        val epg = c.getString(3)?.trim().orEmpty()
                        val cat = c.getString(4)?.trim().orEmpty()
                        val streamId = c.getString(5)?.trim().orEmpty()
                        val epgChannelId = c.getString(6)?.trim().orEmpty()
                        val categoryId = c.getString(7)?.trim().orEmpty()
                        out.add(
                            buildLiveItem(
                                nome = nome,
                                logo = logo,
                                url = url,
                                epg = epg,
                                categoria = cat,
                                streamId = streamId,
                                epgChannelId = epgChannelId,
                                categoryId = categoryId
                            )
                        )
                    }
                }
            } catch (_: Exception) {
            }
        }
        // The list is stored under cacheKey whichever query produced it.
        return CatalogMemoryCache.put(appCtx,cacheKey, out)
    }

    /**
     * offset and limit are used as given. A negative limit makes the ArrayList constructor throw.
     */
    fun searchLivePaged(query: String, offset: Int, limit: Int): List<LiveItem> {
        ensureLiveIndexes()
        // A blank query becomes "%%", which matches every non-empty name.
        val like = "%${query.trim()}%"
        val db = dbHelper.readableDatabase

        val out = ArrayList<LiveItem>(limit)

        // Rows with the same name, ignoring case, collapse into one. Each MAX is taken per column,
        // so logo and url may come from different rows of that group.
        val cursor = db.rawQuery(
            """
            SELECT
                name,
                MAX(logo) as logo,
                MAX(url) as url,
                MAX(epg) as epg,
                MAX(category) as category,
                MAX(stream_id) as stream_id,
                MAX(epg_channel_id) as epg_channel_id,
                MAX(category_id) as category_id
            FROM live
            WHERE name LIKE ? COLLATE NOCASE
              AND name<>'' AND url<>''
            GROUP BY name COLLATE NOCASE
            ORDER BY name COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(like, limit.toString(), offset.toString())
        )

        cursor.use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                var logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val epg = c.getString(3) ?: ""
                val cat = c.getString(4) ?: ""
                val streamId = c.getString(5) ?: ""
                val epgChannelId = c.getString(6) ?: ""
                val categoryId = c.getString(7) ?: ""

                if (nome.isBlank()) continue
                if (url.isBlank()) continue

                // Only the logo is trimmed here. name, url and the other fields are used as
                // stored.
                logo = logo.trim()
                if (logo.isBlank()) {
                    logo = "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }

                out.add(
                    buildLiveItem(
                        nome = nome,
                        logo = logo,
                        url = url,
                        epg = epg,
                        categoria = cat,
                        streamId = streamId,
                        epgChannelId = epgChannelId,
                        categoryId = categoryId
                    )
                )
            }
        }

        return out
    }

    fun countSearchLive(query: String): Int {
        ensureLiveIndexes()
        val db = dbHelper.readableDatabase
        val like = "%${query.trim()}%"
        db.rawQuery(
            """
            SELECT COUNT(DISTINCT name)
            FROM live
            WHERE name LIKE ? COLLATE NOCASE
              AND TRIM(name) <> ''
              AND TRIM(url) <> ''
            """.trimIndent(),
            arrayOf(like)
        ).use { c -> return if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    fun getLiveCategoryCounts(): Map<String, Int> {
        ensureLiveIndexes()
        val db = dbHelper.readableDatabase
        // LinkedHashMap keeps the case-insensitive category order produced by the query.
        val out = LinkedHashMap<String, Int>()
        db.rawQuery(
            """
            SELECT category, COUNT(DISTINCT name) as qtd
            FROM live
            WHERE category<>'' AND name<>'' AND url<>''
            GROUP BY category
            ORDER BY category COLLATE NOCASE
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val cat = c.getString(0) ?: ""
                val qtd = c.getInt(1)
                // Each value counts distinct names in that category, not rows.
                if (cat.isNotBlank()) out[cat] = qtd
            }
        }
        return out
    }

    fun listFavoriteLivePaged(offset: Int, limit: Int): List<LiveItem> {
        ensureLiveIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>(limit)
        db.rawQuery(
            """
            SELECT nome, logo, url, category
            FROM favorites
            WHERE tipo='live' AND nome<>'' AND url<>''
            ORDER BY nome COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0).orEmpty()
                var logo = c.getString(1).orEmpty()
                val url = c.getString(2).orEmpty()
                val cat = c.getString(3).orEmpty()
                if (nome.isBlank()) continue
                if (url.isBlank()) continue
                logo = logo.trim()
                if (logo.isBlank()) {
                    logo = "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }
                // favorites supplies only name, logo, url and category, so epg is passed empty and
                // enrichLiveItemMetadata is applied to the built item.
                out.add(enrichLiveItemMetadata(buildLiveItem(nome, logo, url, "", cat)))
            }
        }
        return out
    }

    fun countFavoriteLive(): Int {
        ensureLiveIndexes()
        val db = dbHelper.readableDatabase
        db.rawQuery(
            """
            SELECT COUNT(DISTINCT nome)
            FROM favorites
            WHERE tipo='live' AND nome<>'' AND url<>''
            """.trimIndent(),
            null
        ).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * Most recently watched entries come first.
     */
    fun listContinueWatchingLivePaged(offset: Int, limit: Int): List<LiveItem> {
        ensureLiveIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>(limit)
        db.rawQuery(
            """
            SELECT nome, logo, url, category
            FROM continue_watching
            WHERE tipo='live' AND nome<>'' AND url<>''
            ORDER BY last_watched DESC
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0).orEmpty()
                var logo = c.getString(1).orEmpty()
                val url = c.getString(2).orEmpty()
                val cat = c.getString(3).orEmpty()
                if (nome.isBlank()) continue
                if (url.isBlank()) continue
                logo = logo.trim()
                if (logo.isBlank()) {
                    logo = "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }
                out.add(enrichLiveItemMetadata(buildLiveItem(nome, logo, url, "", cat)))
            }
        }
        return out
    }

    /**
     * Counts distinct names, so one channel watched several times counts once. Rows with an empty
     * name or url are excluded. The indexes are ensured first because they include
     * continue_watching(tipo, nome).
     */
    fun countContinueWatchingLive(): Int {
        ensureLiveIndexes()
        return db.readableDatabase.rawQuery(
            """
            SELECT COUNT(DISTINCT nome)
            FROM continue_watching
            WHERE tipo='live' AND nome<>'' AND url<>''
            """.trimIndent(),
            null
        ).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    private fun count(db: SQLiteDatabase, table: String): Long {
        return db.rawQuery("SELECT COUNT(1) FROM $table", null).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }
    }

    fun getRecentAddedMovies(limit: Int = 18): List<MovieItem> {
        // Clamped to 1..50: for example, 0 becomes 1 and 200 becomes 50.
        val cappedLimit = limit.coerceIn(1, 50)
        val out = try {
            listRecentAddedMoviesPaged(0, cappedLimit, 50)
        } catch (_: Exception) {
            emptyList()
        }
        // An empty or failed recent-added page falls back to the general home candidates with the
        // same cap.
        if (out.isNotEmpty()) return out
        return try {
            listHomeMovieCandidates(cappedLimit)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * LIMIT applies before de-duplication by title key, so the result can hold fewer than limit
     * items. Any exception yields an empty list instead of propagating.
     */
    fun listHomeMovieCandidates(limit: Int = 120): List<MovieItem> {
        return try {
            ensureMovieIndexes()
            val out = ArrayList<MovieItem>(limit)
            val seen = HashSet<String>()
            db.readableDatabase.rawQuery(
                """
                SELECT name, logo, url, category, movie_id, tmdb_id
                FROM movies
                WHERE name<>'' AND url<>''
                ORDER BY CASE WHEN movie_id<>'' THEN 0 ELSE 1 END, id DESC
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0).orEmpty()
                    val url = c.getString(2).orEmpty()
                    if (name.isBlank() || url.isBlank()) continue
                    val key = catalogContentTitleKey(name)
                    if (seen.add(key)) {
                        // A tmdb_id that cannot be read as an int becomes 0.
                        val tmdbId = try { c.getInt(5) } catch (_: Exception) { 0 }
                        out.add(MovieItem(name, c.getString(1).orEmpty(), url, c.getString(3).orEmpty(), c.getString(4).orEmpty(), tmdbId))
                    }
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Same ordering and title de-duplication as the movie candidates: rows with a series_id come
     * first, then the highest id.
     */
    fun listHomeSeriesCandidates(limit: Int = 120): List<SeriesItem> {
        return try {
            val out = ArrayList<SeriesItem>(limit)
            val seen = HashSet<String>()
            db.readableDatabase.rawQuery(
                """
                SELECT serie, poster, category, series_id
                FROM series
                WHERE serie<>''
                ORDER BY CASE WHEN series_id<>'' THEN 0 ELSE 1 END, id DESC
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0).orEmpty()
                    if (name.isBlank()) continue
                    val key = catalogContentTitleKey(name)
                    if (seen.add(key)) {
                        out.add(SeriesItem(name, c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty()))
                    }
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun ensureLiveIndexes() {
        if (liveIndexesReadyGlobal) return
        synchronized(liveIndexLock) {
            if (liveIndexesReadyGlobal) return
            try {
                val w = db.writableDatabase
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_category_name ON live(category, name COLLATE NOCASE)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_category_id ON live(category, id)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_name ON live(name COLLATE NOCASE)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_url ON live(url)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_live_stream_id ON live(stream_id)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_tipo_nome ON favorites(tipo, nome COLLATE NOCASE)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_tipo_criado_em ON favorites(tipo, criado_em DESC)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_continue_tipo_nome ON continue_watching(tipo, nome COLLATE NOCASE)")
                w.execSQL("CREATE INDEX IF NOT EXISTS idx_continue_tipo_last_watched ON continue_watching(tipo, last_watched DESC)")
                liveIndexesReadyGlobal = true
            } catch (_: Exception) { }
        }
    }

    /**
     * Several tipo spellings are accepted. Unlike the home lists, query errors propagate to the
     * caller.
     */
    fun listFavoriteRetroGames(): List<RetroFavoriteGameItem> {
        val b = db.readableDatabase
        val out = mutableListOf<RetroFavoriteGameItem>()
        val seen = HashSet<String>()
        b.rawQuery(
            """
            SELECT nome, logo, url, category
            FROM favorites
            WHERE tipo IN ('game','games','retro_game','retro')
            ORDER BY criado_em DESC
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0).orEmpty()
                val logo = c.getString(1).orEmpty()
                val url = c.getString(2).orEmpty()
                val category = c.getString(3).orEmpty()
                if (nome.isBlank() || url.isBlank()) continue
                // Rows arrive newest first, so for a repeated normalized url the newest entry is
                // kept.
                val key = normKey(url.ifBlank { nome })
                if (!seen.add(key)) continue
                out.add(RetroFavoriteGameItem(nome, logo, url, category))
            }
        }
        return out
    }

    /**
     * "game" is one of the tipo values that listFavoriteRetroGames reads.
     */
    fun isRetroGameFavorite(slug: String): Boolean {
        return isFavorite("game", slug)
    }

    fun toggleRetroGameFavorite(title: String, cover: String, slug: String, platform: String): Boolean {
        // A blank slug never touches favorites and reports false.
        if (slug.isBlank()) return false
        return toggleFavorite("game", title, cover, slug, platform)
    }

    /**
     * Falls back to the trimmed raw key when normKey yields blank. Callers treat a result that is
     * still blank as "no key" and do nothing.
     */
    private fun normalizedCacheKey(key: String): String = normKey(key).ifBlank { key.trim() }

    private fun ensureTmdbMediaCacheTable() {
        val w = db.writableDatabase
        try {
            w.execSQL(
                """
                CREATE TABLE IF NOT EXISTS tmdb_media_cache (
                    media_type TEXT NOT NULL,
                    cache_key TEXT NOT NULL,
                    overview TEXT DEFAULT '',
                    release_date TEXT DEFAULT '',
                    rating REAL DEFAULT 0,
                    tmdb_id INTEGER DEFAULT 0,
                    logo_url TEXT DEFAULT '',
                    backdrop_url TEXT DEFAULT '',
                    updated_at INTEGER DEFAULT 0,
                    PRIMARY KEY(media_type, cache_key)
                )
                """.trimIndent()
            )
            w.execSQL("CREATE INDEX IF NOT EXISTS idx_tmdb_media_cache_type_key ON tmdb_media_cache(media_type, cache_key)")
        } catch (_: Exception) {
        }
    }

    private fun ensureTmdbEpisodeCacheTable() {
        val w = db.writableDatabase
        try {
            w.execSQL(
                """
                CREATE TABLE IF NOT EXISTS tmdb_episode_cache (
                    series_key TEXT NOT NULL,
                    season INTEGER NOT NULL,
                    episode INTEGER NOT NULL,
                    still_path TEXT DEFAULT '',
                    name TEXT DEFAULT '',
                    overview TEXT DEFAULT '',
                    vote_average REAL DEFAULT 0,
                    air_date TEXT DEFAULT '',
                    updated_at INTEGER DEFAULT 0,
                    PRIMARY KEY(series_key, season, episode)
                )
                """.trimIndent()
            )
            w.execSQL("CREATE INDEX IF NOT EXISTS idx_tmdb_episode_cache_key ON tmdb_episode_cache(series_key, season, episode)")
        } catch (_: Exception) {
        }
    }

    private fun ensureRetroGamesHomeCacheTable() {
        val w = db.writableDatabase
        try {
            w.execSQL(
                """
                CREATE TABLE IF NOT EXISTS retro_games_home_cache (
                    slug TEXT PRIMARY KEY,
                    title TEXT DEFAULT '',
                    cover TEXT DEFAULT '',
                    platform TEXT DEFAULT '',
                    genre TEXT DEFAULT '',
                    year TEXT DEFAULT '',
                    rating REAL DEFAULT 0,
                    sort_order INTEGER DEFAULT 0,
                    updated_at INTEGER DEFAULT 0
                )
                """.trimIndent()
            )
            w.execSQL("CREATE INDEX IF NOT EXISTS idx_retro_games_home_cache_order ON retro_games_home_cache(sort_order, updated_at DESC)")
        } catch (_: Exception) {
        }
    }

    private fun saveTmdbDetails(mediaType: String, key: String, overview: String, releaseDate: String, rating: Float, tmdbId: Int, logoUrl: String, backdropUrl: String) {
        // Blank keys are dropped before the table is created or written.
        val cacheKey = normalizedCacheKey(key)
        if (cacheKey.isBlank()) return
        ensureTmdbMediaCacheTable()
        val w = db.writableDatabase
        val cv = android.content.ContentValues().apply {
            put("overview", overview)
            put("release_date", releaseDate)
            put("rating", rating)
            put("tmdb_id", tmdbId)
            put("logo_url", logoUrl)
            put("backdrop_url", backdropUrl)
            put("updated_at", System.currentTimeMillis())
        }
        // Update first so an existing row keeps its place. If no row matched, the key columns are
        // added and a row is inserted. CONFLICT_REPLACE covers a row that appeared between the
        // update and the insert.
        val updated = try { w.update("tmdb_media_cache", cv, "media_type=? AND cache_key=?", arrayOf(mediaType, cacheKey)) } catch (_: Exception) { 0 }
        if (updated <= 0) {
            cv.put("media_type", mediaType)
            cv.put("cache_key", cacheKey)
            try { w.insertWithOnConflict("tmdb_media_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE) } catch (_: Exception) { }
        }
    }

    /**
     * Returns null both when no row exists and when the query fails.
     */
    private fun getTmdbDetails(mediaType: String, key: String): TmdbDetailsCache? {
        val cacheKey = normalizedCacheKey(key)
        if (cacheKey.isBlank()) return null
        ensureTmdbMediaCacheTable()
        return try {
            db.readableDatabase.rawQuery(
                "SELECT overview, release_date, rating, tmdb_id, logo_url, backdrop_url, updated_at FROM tmdb_media_cache WHERE media_type=? AND cache_key=? LIMIT 1",
                arrayOf(mediaType, cacheKey)
            ).use { c ->
                if (!c.moveToFirst()) return@use null
                TmdbDetailsCache(
                    overview = c.getString(0).orEmpty(),
                    releaseDate = c.getString(1).orEmpty(),
                    rating = c.getFloat(2),
                    tmdbId = c.getInt(3),
                    logoUrl = c.getString(4).orEmpty(),
                    backdropUrl = c.getString(5).orEmpty(),
                    updatedAt = c.getLong(6)
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only the one named column and updated_at are written, so other cached fields on an existing
     * row survive. A freshly inserted row gets the table defaults for the rest. A blank value is
     * skipped so it can never erase a stored asset.
     */
    private fun saveTmdbAsset(mediaType: String, key: String, column: String, value: String) {
        val cacheKey = normalizedCacheKey(key)
        if (cacheKey.isBlank() || value.isBlank()) return
        ensureTmdbMediaCacheTable()
        val w = db.writableDatabase
        val cv = android.content.ContentValues().apply {
            put(column, value)
            put("updated_at", System.currentTimeMillis())
        }
        val updated = try { w.update("tmdb_media_cache", cv, "media_type=? AND cache_key=?", arrayOf(mediaType, cacheKey)) } catch (_: Exception) { 0 }
        if (updated <= 0) {
            cv.put("media_type", mediaType)
            cv.put("cache_key", cacheKey)
            try { w.insertWithOnConflict("tmdb_media_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE) } catch (_: Exception) { }
        }
    }

    /**
     * The column name is placed into the SQL text rather than bound. The public wrappers pass only
     * "logo_url" or "backdrop_url".
     */
    private fun getTmdbAsset(mediaType: String, key: String, column: String): String {
        val cacheKey = normalizedCacheKey(key)
        if (cacheKey.isBlank()) return ""
        ensureTmdbMediaCacheTable()
        return try {
            db.readableDatabase.rawQuery(
                "SELECT $column FROM tmdb_media_cache WHERE media_type=? AND cache_key=? LIMIT 1",
                arrayOf(mediaType, cacheKey)
            ).use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() else "" }
        } catch (_: Exception) {
            ""
        }
    }

    fun saveMovieTmdbDetails(key: String, overview: String, releaseDate: String, rating: Float, tmdbId: Int, logoUrl: String, backdropUrl: String) {
        saveTmdbDetails("movie", key, overview, releaseDate, rating, tmdbId, logoUrl, backdropUrl)
        // Propagates a positive TMDB id into the catalog. Rows match the trimmed raw key either as
        // a case-insensitive name or as a movie_id, not the normalized cache key. Failures are
        // ignored.
        if (tmdbId > 0) {
            try {
                val raw = key.trim()
                if (raw.isNotBlank()) {
                    val cv = android.content.ContentValues().apply { put("tmdb_id", tmdbId) }
                    db.writableDatabase.update("movies", cv, "name = ? COLLATE NOCASE OR movie_id = ?", arrayOf(raw, raw))
                }
            } catch (_: Exception) {
            }
        }
    }

    fun getMovieTmdbDetails(key: String): TmdbDetailsCache? = getTmdbDetails("movie", key)
    fun saveMovieLogoTmdb(key: String, logoUrl: String) = saveTmdbAsset("movie", key, "logo_url", logoUrl)
    fun getMovieLogoTmdb(key: String): String = getTmdbAsset("movie", key, "logo_url")
    fun saveMovieBackdropTmdb(key: String, backdropUrl: String) = saveTmdbAsset("movie", key, "backdrop_url", backdropUrl)
    fun getMovieBackdropTmdb(key: String): String = getTmdbAsset("movie", key, "backdrop_url")

    fun saveSeriesTmdbDetails(key: String, overview: String, releaseDate: String, rating: Float, tmdbId: Int, logoUrl: String, backdropUrl: String) = saveTmdbDetails("series", key, overview, releaseDate, rating, tmdbId, logoUrl, backdropUrl)
    fun getSeriesTmdbDetails(key: String): TmdbDetailsCache? = getTmdbDetails("series", key)
    fun saveSeriesLogoTmdb(key: String, logoUrl: String) = saveTmdbAsset("series", key, "logo_url", logoUrl)
    fun getSeriesLogoTmdb(key: String): String = getTmdbAsset("series", key, "logo_url")
    fun saveSeriesBackdropTmdb(key: String, backdropUrl: String) = saveTmdbAsset("series", key, "backdrop_url", backdropUrl)
    fun getSeriesBackdropTmdb(key: String): String = getTmdbAsset("series", key, "backdrop_url")

    fun saveEpisodeTmdbInfo(
        seriesKey: String,
        season: Int,
        episode: Int,
        stillPath: String?,
        name: String?,
        overview: String?,
        voteAverage: Float,
        airDate: String?
    ) {
        val key = normalizedCacheKey(seriesKey)
        // A blank key or a season or episode of zero or below is ignored rather than stored,
        // matching the lookup, which returns null for the same input.
        if (key.isBlank() || season <= 0 || episode <= 0) return
        ensureTmdbEpisodeCacheTable()
        val values = ContentValues().apply {
            put("series_key", key)
            put("season", season)
            put("episode", episode)
            put("still_path", stillPath)
            put("name", name)
            put("overview", overview)
            put("vote_average", voteAverage)
            put("air_date", airDate)
            put("updated_at", System.currentTimeMillis())
        }
        // Any row that conflicts on a unique key is replaced rather than kept. Write errors are
        // dropped silently.
        try { dbHelper.writableDatabase.insertWithOnConflict("tmdb_episode_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE) } catch (_: Exception) {}
    }

    fun getEpisodeTmdbInfo(seriesKey: String, season: Int, episode: Int): EpisodeTmdbInfo? {
        val key = normalizedCacheKey(seriesKey)
        if (key.isBlank() || season <= 0 || episode <= 0) return null
        ensureTmdbEpisodeCacheTable()
        return try {
            dbHelper.readableDatabase.rawQuery(
                """
SELECT still_path, name, overview, vote_average, air_date, updated_at
FROM tmdb_episode_cache
WHERE series_key=? AND season=? AND episode=?
LIMIT 1
""".trimIndent(),
                arrayOf(key, season.toString(), episode.toString())
            ).use { c ->
                if (!c.moveToFirst()) return null
                // NULL text columns come back as empty strings, so callers cannot tell a stored
                // NULL from an empty value.
                EpisodeTmdbInfo(
                    seriesKey = key,
                    season = season,
                    episode = episode,
                    stillPath = c.getString(0) ?: "",
                    name = c.getString(1) ?: "",
                    overview = c.getString(2) ?: "",
                    voteAverage = c.getFloat(3),
                    airDate = c.getString(4) ?: "",
                    updatedAt = c.getLong(5)
                )
            }
        } catch (_: Exception) { null }
    }

    fun saveRetroGamesHomeCache(items: List<RetroHomeGameItem>) {
        ensureRetroGamesHomeCacheTable()
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            // Only the first 30 items are stored. Skipped items leave gaps in sort_order, since
            // the index comes from the input list. Rows from earlier saves are not deleted.
            items.take(30).forEachIndexed { index, item ->
                val slug = item.slug.trim().ifBlank { normalizedCacheKey(item.title) }
                if (slug.isBlank() || item.title.isBlank()) return@forEachIndexed
                val values = ContentValues().apply {
                    put("slug", slug)
                    put("title", item.title)
                    put("cover", item.cover)
                    put("platform", item.platform)
                    put("genre", item.genre)
                    put("year", item.year)
                    put("rating", item.rating)
                    put("sort_order", index)
                    put("updated_at", now)
                }
                db.insertWithOnConflict("retro_games_home_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // This is reached only if every insert succeeded. Any exception rolls back the whole
            // batch, and the caller is not told.
            db.setTransactionSuccessful()
        } catch (_: Exception) {
        } finally {
            try { db.endTransaction() } catch (_: Exception) {}
        }
    }

    /**
     * The default age is 24 hours, which is 86,400,000 ms. Rows older than now minus maxAgeMs are
     * filtered out but never deleted here.
     */
    fun getRetroGamesHomeCache(maxAgeMs: Long = 24L * 60L * 60L * 1000L): List<RetroHomeGameItem> {
        ensureRetroGamesHomeCacheTable()
        val now = System.currentTimeMillis()
        return try {
            // Rows from an older save still inside maxAgeMs can come back too. At equal sort_order
            // the newer row comes first.
            dbHelper.readableDatabase.rawQuery(
                """
SELECT title, cover, platform, slug, genre, year, rating
FROM retro_games_home_cache
WHERE updated_at>=?
ORDER BY sort_order ASC, updated_at DESC
LIMIT 30
""".trimIndent(),
                arrayOf((now - maxAgeMs).toString())
            ).use { c ->
                val out = ArrayList<RetroHomeGameItem>()
                while (c.moveToNext()) {
                    out.add(
                        RetroHomeGameItem(
                            title = c.getString(0) ?: "",
                            cover = c.getString(1) ?: "",
                            platform = c.getString(2) ?: "",
                            slug = c.getString(3) ?: "",
                            genre = c.getString(4) ?: "",
                            year = c.getString(5) ?: "",
                            rating = c.getFloat(6)
                        )
                    )
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * If creation fails the method returns early, so no column or index changes are attempted.
     */
    private fun ensureRetroCatalogCacheTable() {
        val db = dbHelper.writableDatabase
        try {
            db.execSQL(
                """
CREATE TABLE IF NOT EXISTS retro_catalog_cache (
    platform_slug TEXT NOT NULL,
    slug TEXT NOT NULL,
    title TEXT DEFAULT '',
    description TEXT DEFAULT '',
    cover TEXT DEFAULT '',
    platform TEXT DEFAULT '',
    genre TEXT DEFAULT '',
    year TEXT DEFAULT '',
    size TEXT DEFAULT '',
    rating TEXT DEFAULT '',
    downloads TEXT DEFAULT '',
    developer TEXT DEFAULT '',
    views TEXT DEFAULT '',
    version TEXT DEFAULT '',
    video_url TEXT DEFAULT '',
    created_at TEXT DEFAULT '',
    page INTEGER DEFAULT 1,
    query TEXT DEFAULT '',
    sort_order INTEGER DEFAULT 0,
    updated_at INTEGER DEFAULT 0,
    PRIMARY KEY(platform_slug, slug, query)
)
""".trimIndent()
            )
        } catch (_: Exception) { return }

        // CREATE TABLE IF NOT EXISTS leaves an older table unchanged, so the column list is read
        // here to add columns it lacks.
        val existing = HashSet<String>()
        try {
            db.rawQuery("PRAGMA table_info(retro_catalog_cache)", null).use { c ->
                val idx = c.getColumnIndex("name")
                while (c.moveToNext()) {
                    // A cursor without a "name" column adds nothing, so later ALTERs all run.
                    if (idx >= 0) existing.add(c.getString(idx) ?: "")
                }
            }
        } catch (_: Exception) {}

        try {
            val columns = listOf(
                "developer" to "TEXT DEFAULT ''",
                "views" to "TEXT DEFAULT ''",
                "version" to "TEXT DEFAULT ''",
                "video_url" to "TEXT DEFAULT ''",
                "created_at" to "TEXT DEFAULT ''"
            )
            columns.forEach { (col, def) ->
                if (!existing.contains(col)) {
                    try { db.execSQL("ALTER TABLE retro_catalog_cache ADD COLUMN $col $def") } catch (_: Exception) {}
                }
            }
            // This index matches the read path's platform_slug and query filter and its sort_order
            // ordering.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_retro_catalog_cache_platform ON retro_catalog_cache(platform_slug, query, sort_order, updated_at DESC)")
        } catch (_: Exception) {}
    }

    fun saveRetroCatalogGamesCache(platformSlug: String, query: String, page: Int, items: List<RetroCatalogGameItem>) {
        // The blank-to "all" and trimmed, lowercased query rules must stay identical to
        // getRetroCatalogGamesCache, or saved rows will never be found.
        val key = platformSlug.trim().ifBlank { "all" }
        val q = query.trim().lowercase(Locale.ROOT)
        // An empty list writes nothing and does not create the table.
        if (items.isEmpty()) return
        ensureRetroCatalogCacheTable()
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            items.forEachIndexed { index, item ->
                val slug = item.slug.trim().ifBlank { normalizedCacheKey(item.title) }
                if (slug.isBlank() || item.title.isBlank()) return@forEachIndexed
                val values = ContentValues().apply {
                    put("platform_slug", key)
                    put("slug", slug)
                    put("title", item.title)
                    put("description", item.description)
                    put("cover", item.cover)
                    put("platform", item.platform)
                    put("genre", item.genre)
                    put("year", item.year)
                    put("size", item.size)
                    put("rating", item.rating)
                    put("downloads", item.downloads)
                    put("developer", item.developer)
                    put("views", item.views)
                    put("version", item.version)
                    put("video_url", item.videoUrl)
                    put("created_at", item.createdAt)
                    put("page", page)
                    put("query", q)
                    // Rows are ordered across pages by giving each page its own block of 1000
                    // positions: page 3, index 5 gives 2005. A page below 1 counts as page 1. A
                    // page with more than 1000 items would overlap the next page's range.
                    put("sort_order", ((page.coerceAtLeast(1) - 1) * 1000) + index)
                    put("updated_at", now)
                }
                db.insertWithOnConflict("retro_catalog_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } catch (_: Exception) {
        } finally {
            try { db.endTransaction() } catch (_: Exception) {}
        }
    }

    /**
     * The default age is 7 days, which is 604,800,000 ms.
     */
    fun getRetroCatalogGamesCache(platformSlug: String, query: String = "", maxAgeMs: Long = 7L * 24L * 60L * 60L * 1000L, maxItems: Int = 1200): List<RetroCatalogGameItem> {
        // Same normalization as saveRetroCatalogGamesCache, so both sides agree on the key.
        val key = platformSlug.trim().ifBlank { "all" }
        val q = query.trim().lowercase(Locale.ROOT)
        // maxItems is clamped, so 0 reads 8 rows and 5000 reads 2000.
        val limit = maxItems.coerceIn(8, 2000)
        ensureRetroCatalogCacheTable()
        val now = System.currentTimeMillis()
        return try {
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT platform_slug, title, slug, description, cover, platform, genre, year, size, rating, downloads,
                       developer, views, version, video_url, created_at, page, query
                FROM retro_catalog_cache
                WHERE platform_slug=? AND query=? AND updated_at>=?
                ORDER BY sort_order ASC, updated_at DESC
                LIMIT $limit
                """.trimIndent(),
                arrayOf(key, q, (now - maxAgeMs).toString())
            ).use { c ->
                val out = ArrayList<RetroCatalogGameItem>(limit.coerceAtMost(512))
                while (c.moveToNext()) {
                    out.add(
                        RetroCatalogGameItem(
                            platformSlug = c.getString(0) ?: key,
                            title = c.getString(1) ?: "",
                            slug = c.getString(2) ?: "",
                            description = c.getString(3) ?: "",
                            cover = c.getString(4) ?: "",
                            platform = c.getString(5) ?: "",
                            genre = c.getString(6) ?: "",
                            year = c.getString(7) ?: "",
                            size = c.getString(8) ?: "",
                            rating = c.getString(9) ?: "",
                            downloads = c.getString(10) ?: "",
                            developer = c.getString(11) ?: "",
                            views = c.getString(12) ?: "",
                            version = c.getString(13) ?: "",
                            videoUrl = c.getString(14) ?: "",
                            createdAt = c.getString(15) ?: "",
                            page = c.getInt(16),
                            query = c.getString(17) ?: ""
                        )
                    )
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun ensureRetroRomNamesTable() {
        val db = dbHelper.writableDatabase
        try {
            db.execSQL(
                """
CREATE TABLE IF NOT EXISTS retro_rom_names (
    platform_slug TEXT NOT NULL,
    query TEXT NOT NULL DEFAULT '',
    slug TEXT NOT NULL,
    title TEXT NOT NULL DEFAULT '',
    description TEXT DEFAULT '',
    cover TEXT DEFAULT '',
    platform TEXT DEFAULT '',
    genre TEXT DEFAULT '',
    year TEXT DEFAULT '',
    size TEXT DEFAULT '',
    rating TEXT DEFAULT '',
    downloads TEXT DEFAULT '',
    developer TEXT DEFAULT '',
    views TEXT DEFAULT '',
    version TEXT DEFAULT '',
    video_url TEXT DEFAULT '',
    created_at TEXT DEFAULT '',
    page INTEGER NOT NULL DEFAULT 1,
    sort_order INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY(platform_slug, query, slug)
)
""".trimIndent()
            )
            // If creating the table fails, these index statements are skipped, because they share
            // the same try block.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_retro_rom_names_page ON retro_rom_names(platform_slug, query, page, sort_order)")
            // NOCASE on title serves only lookups or orderings that also compare titles with
            // NOCASE.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_retro_rom_names_title ON retro_rom_names(platform_slug, query, title COLLATE NOCASE)")
        } catch (_: Exception) {}
    }

    fun saveRetroRomNames(
        platformSlug: String,
        query: String,
        page: Int,
        items: List<RetroCatalogGameItem>
    ) {
        // Platform and query are normalized the same way in save, prune, last-updated and get;
        // change one and stored keys stop matching. A blank platform becomes "all".
        val cleanPlatform = platformSlug.trim().ifBlank { "all" }
        val cleanQuery = query.trim().lowercase()
        val cleanPage = page.coerceAtLeast(1)
        ensureRetroRomNamesTable()
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            // The whole page is replaced: rows missing from a refreshed page are dropped rather
            // than left beside the new ones.
            db.delete(
                "retro_rom_names",
                "platform_slug=? AND query=? AND page=?",
                arrayOf(cleanPlatform, cleanQuery, cleanPage.toString())
            )
            val now = System.currentTimeMillis()
            items.forEachIndexed { index, item ->
                val slug = item.slug.trim().ifBlank { normalizedCacheKey(item.title) }
                // Items whose slug and normalized title are both blank, or whose title is blank,
                // are skipped but still use up their index in sort_order.
                if (slug.isBlank() || item.title.isBlank()) return@forEachIndexed
                val row = ContentValues().apply {
                    put("platform_slug", cleanPlatform)
                    put("query", cleanQuery)
                    put("slug", slug)
                    put("title", item.title)
                    put("description", item.description)
                    put("cover", item.cover)
                    put("platform", item.platform)
                    put("genre", item.genre)
                    put("year", item.year)
                    put("size", item.size)
                    put("rating", item.rating)
                    put("downloads", item.downloads)
                    put("developer", item.developer)
                    put("views", item.views)
                    put("version", item.version)
                    put("video_url", item.videoUrl)
                    put("created_at", item.createdAt)
                    put("page", cleanPage)
                    // Keeps the original order across pages of up to 1000 items each.
                    put("sort_order", (cleanPage - 1) * 1000 + index)
                    put("updated_at", now)
                }
                db.insertWithOnConflict("retro_rom_names", null, row, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } catch (_: Exception) {
        } finally {
            try { db.endTransaction() } catch (_: Exception) {}
        }
    }

    /**
     * Deletes cached pages after lastPage for one platform and query; lastPage 0 or below removes
     * every page of that key.
     */
    fun pruneRetroRomNamesAfterPage(
        platformSlug: String,
        query: String,
        lastPage: Int
    ) {
        val cleanPlatform = platformSlug.trim().ifBlank { "all" }
        val cleanQuery = query.trim().lowercase()
        ensureRetroRomNamesTable()
        try {
            dbHelper.writableDatabase.delete(
                "retro_rom_names",
                "platform_slug=? AND query=? AND page>?",
                arrayOf(cleanPlatform, cleanQuery, lastPage.coerceAtLeast(0).toString())
            )
        } catch (_: Exception) {}
    }

    /**
     * Returns 0 when no rows exist for the key or the query fails.
     */
    fun getRetroRomNamesLastUpdatedAt(
        platformSlug: String,
        query: String = ""
    ): Long {
        val cleanPlatform = platformSlug.trim().ifBlank { "all" }
        val cleanQuery = query.trim().lowercase()
        ensureRetroRomNamesTable()
        return try {
            dbHelper.readableDatabase.rawQuery(
                "SELECT MAX(updated_at) FROM retro_rom_names WHERE platform_slug=? AND query=?",
                arrayOf(cleanPlatform, cleanQuery)
            ).use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * The default maxAgeMs of 3,888,000,000 ms is 45 days (45 × 86,400,000). maxItems is clamped
     * to 8..5000 and maxPage to at least 1.
     */
    fun getRetroRomNames(
        platformSlug: String,
        query: String = "",
        maxAgeMs: Long = 3888000000L,
        maxItems: Int = 5000,
        maxPage: Int = Int.MAX_VALUE
    ): List<RetroCatalogGameItem> {
        val cleanPlatform = platformSlug.trim().ifBlank { "all" }
        val cleanQuery = query.trim().lowercase()
        val cappedMaxItems = maxItems.coerceIn(8, 5000)
        val cappedMaxPage = maxPage.coerceAtLeast(1)
        ensureRetroRomNamesTable()
        // Rows older than the cutoff are excluded but not deleted; with the default, a row saved
        // 46 days ago is skipped.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        // Initial capacity stops at 512 so a large limit does not preallocate 5000 slots.
        val out = ArrayList<RetroCatalogGameItem>(cappedMaxItems.coerceAtMost(512))
        try {
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT platform_slug, title, slug, description, cover, platform, genre, year, size, rating, downloads,
                       developer, views, version, video_url, created_at, page, query
                FROM retro_rom_names
                WHERE platform_slug=? AND query=? AND updated_at>=? AND page<=?
                ORDER BY page ASC, sort_order ASC, title COLLATE NOCASE ASC
                LIMIT $cappedMaxItems
                """.trimIndent(),
                arrayOf(cleanPlatform, cleanQuery, cutoff.toString(), cappedMaxPage.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    // Arguments are positional and follow the SELECT column order; reordering
                    // either side shifts fields. A null page reads as 0.
                    out.add(
                        RetroCatalogGameItem(
                            c.getString(0) ?: cleanPlatform,
                            c.getString(1) ?: "",
                            c.getString(2) ?: "",
                            c.getString(3) ?: "",
                            c.getString(4) ?: "",
                            c.getString(5) ?: "",
                            c.getString(6) ?: "",
                            c.getString(7) ?: "",
                            c.getString(8) ?: "",
                            c.getString(9) ?: "",
                            c.getString(10) ?: "",
                            c.getString(11) ?: "",
                            c.getString(12) ?: "",
                            c.getString(13) ?: "",
                            c.getString(14) ?: "",
                            c.getString(15) ?: "",
                            c.getInt(16),
                            c.getString(17) ?: cleanQuery
                        )
                    )
                }
            }
            // Keeps the first row per slug (or normalized title when the slug is blank).
            return out.distinctBy { it.slug.ifBlank { normalizedCacheKey(it.title) } }
        } catch (_: Exception) {
            // A failed read returns the same empty list as a cache miss.
            return emptyList()
        }
    }

    private fun tableHasAnyRow(table: String): Boolean {
        return try {
            dbHelper.readableDatabase.rawQuery("SELECT 1 FROM $table LIMIT 1", null).use { c ->
                c.moveToFirst()
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun tableHasColumn(table: String, column: String): Boolean {
        return try {
            dbHelper.readableDatabase.rawQuery("PRAGMA table_info($table)", null).use { c ->
                while (c.moveToNext()) {
                    if ((c.getString(1) ?: "").equals(column, ignoreCase = true)) return true
                }
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun addColumnIfMissing(table: String, column: String, definition: String) {
        try {
            val db = dbHelper.writableDatabase
            // Columns are only added to a table that already exists; a missing table is left
            // alone.
            if (tableHasAnyRow(table) || tableExists(table)) {
                if (!tableHasColumn(table, column)) {
                    db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
                }
            }
        } catch (_: Exception) {}
    }

    private fun tableExists(table: String): Boolean {
        return try {
            dbHelper.readableDatabase.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
                arrayOf(table)
            ).use { c -> c.moveToFirst() }
        } catch (_: Exception) {
            false
        }
    }

    private fun movieCatalogIndexIsCompleteSchema(): Boolean {
        return tableHasAnyRow("movie_catalog_index") &&
            tableHasColumn("movie_catalog_index", "content_key") &&
            tableHasColumn("movie_catalog_index", "is_kids")
    }

    private fun seriesCatalogIndexIsCompleteSchema(): Boolean {
        return tableHasAnyRow("series_catalog_index") &&
            tableHasColumn("series_catalog_index", "content_key") &&
            tableHasColumn("series_catalog_index", "is_kids")
    }

    private fun ensureFastCatalogTableCompatibility() {
        try {
            if (tableExists("movie_catalog_index")) {
                // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given,
                // so existing rows get 0 or ''.
                addColumnIfMissing("movie_catalog_index", "is_kids", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing("movie_catalog_index", "posicao", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing("movie_catalog_index", "movie_id", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("movie_catalog_index", "url", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("movie_catalog_index", "logo", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("movie_catalog_index", "category", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("movie_catalog_index", "name", "TEXT NOT NULL DEFAULT ''")
            }
            if (tableExists("series_catalog_index")) {
                addColumnIfMissing("series_catalog_index", "is_kids", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing("series_catalog_index", "posicao", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing("series_catalog_index", "series_id", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("series_catalog_index", "poster", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("series_catalog_index", "category", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing("series_catalog_index", "serie", "TEXT NOT NULL DEFAULT ''")
            }
        } catch (_: Exception) {}
    }

    private fun ensureFastCatalogOpenIndexes() {
        // The check isn't synchronized, so two threads may both run the body; every statement uses
        // IF NOT EXISTS, so a second run only repeats work.
        if (fastCatalogOpenIndexesReady) return

        // Each statement fails on its own, so one missing table or column does not stop the other
        // indexes.
        fun safeIndex(db: SQLiteDatabase, sql: String, enabled: Boolean = true) {
            if (!enabled) return
            try { db.execSQL(sql) } catch (_: Exception) {}
        }

        try {
            val db = dbHelper.writableDatabase
            // Missing columns are added first, so the column checks below see the upgraded schema.
            ensureFastCatalogTableCompatibility()
            ensureTmdbMediaCacheTable()

            // Each index is created only when its table and every indexed column exist.
            val hasMoviesIndex = tableExists("movie_catalog_index") && tableHasColumn("movie_catalog_index", "category") && tableHasColumn("movie_catalog_index", "posicao")
            val hasMoviesKidsIndex = hasMoviesIndex && tableHasColumn("movie_catalog_index", "is_kids")
            val hasSeriesIndex = tableExists("series_catalog_index") && tableHasColumn("series_catalog_index", "category") && tableHasColumn("series_catalog_index", "posicao")
            val hasSeriesKidsIndex = hasSeriesIndex && tableHasColumn("series_catalog_index", "is_kids")
            val hasTmdbCacheIndex = tableExists("tmdb_media_cache") && tableHasColumn("tmdb_media_cache", "media_type") && tableHasColumn("tmdb_media_cache", "cache_key")

            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_movie_id ON movies(movie_id)")
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_name_nocase ON movies(name COLLATE NOCASE)")
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_category_pos ON movie_catalog_index(category, posicao)", hasMoviesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movie_catalog_name_nocase ON movie_catalog_index(name COLLATE NOCASE)", hasMoviesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_category_nocase ON movie_catalog_index(category COLLATE NOCASE)", hasMoviesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_movies_kids_pos ON movie_catalog_index(is_kids, posicao)", hasMoviesKidsIndex)

            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_series_id ON series(series_id)")
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_name_nocase ON series(serie COLLATE NOCASE)")
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_category_pos ON series_catalog_index(category, posicao)", hasSeriesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_catalog_name_nocase ON series_catalog_index(serie COLLATE NOCASE)", hasSeriesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_category_nocase ON series_catalog_index(category COLLATE NOCASE)", hasSeriesIndex)
            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_series_kids_pos ON series_catalog_index(is_kids, posicao)", hasSeriesKidsIndex)

            safeIndex(db, "CREATE INDEX IF NOT EXISTS idx_fast_tmdb_cache_key ON tmdb_media_cache(media_type, cache_key)", hasTmdbCacheIndex)
        } catch (_: Exception) {
        } finally {
            // Set in finally, so the flag flips even after a failure; later calls never retry the
            // index creation for this instance.
            fastCatalogOpenIndexesReady = true
        }
    }

    private fun listAllMoviesSourcePaged(offset: Int, limit: Int): List<MovieItem> {
        // Mostra os conteúdos na ordem em que foram gravados na base de dados (rowid).
        return try {
            // Any failure, including a database that cannot be opened, yields an empty list, which
            // callers cannot tell apart from the end of the data.
            val db = dbHelper.readableDatabase
            // Only rows with both name and url set are listed, and duplicates are not folded here,
            // unlike the category query. rawQuery binds every argument as a string; SQLite
            // converts the LIMIT and OFFSET text to integers.
            db.rawQuery(
                """
                SELECT name, logo, url, category, movie_id
                FROM movies
                WHERE name<>'' AND url<>''
                ORDER BY rowid ASC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(limit.toString(), offset.toString())
            ).use { c ->
                val out = ArrayList<MovieItem>(limit)
                while (c.moveToNext()) {
                    // getString gives null for a NULL column; orEmpty turns it into an empty
                    // string.
                    out.add(MovieItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getString(4).orEmpty()))
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Same ordering as the plain list, oldest rowid first; nothing here sorts by recency.
     */
    private fun listAllMoviesSourcePagedRecent(offset: Int, limit: Int): List<MovieItem> =
        listAllMoviesSourcePaged(offset, limit)

    private fun listMoviesByCategorySourcePaged(category: String, offset: Int, limit: Int): List<MovieItem> {
        return try {
            val db = dbHelper.readableDatabase
            // Rows sharing a movie_id, or with no id the same trimmed lowercase name, collapse to
            // one entry. Because the query uses MIN(rowid), SQLite takes the bare columns from
            // that first-stored row, so each entry shows its earliest copy and pages keep
            // insertion order. The ord column is never read.
            db.rawQuery(
                """
                SELECT name, logo, url, category, movie_id, MIN(rowid) AS ord
                FROM movies
                WHERE category=? AND name<>'' AND url<>''
                GROUP BY CASE WHEN movie_id<>'' THEN 'id:' || movie_id ELSE 'name:' || LOWER(TRIM(name)) END
                ORDER BY ord ASC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(category, limit.toString(), offset.toString())
            ).use { c ->
                val out = ArrayList<MovieItem>(limit)
                while (c.moveToNext()) {
                    out.add(MovieItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getString(4).orEmpty()))
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    fun listMoviesByCategoryCompletePaged(category: String, offset: Int, limit: Int): List<MovieItem> {
        ensureKidsIndexes()
        return listMoviesByCategorySourcePaged(category, offset, limit)
    }

    private fun searchMoviesSourcePaged(query: String, offset: Int, limit: Int): List<MovieItem> {
        return try {
            val like = "%${query.trim()}%"
            val db = dbHelper.readableDatabase
            // Ranking puts a whole-name match, ignoring case, first. Names starting with the query
            // come next, then any other hit on name or category, with rowid breaking ties. For
            // "up", "Up" ranks 0, "Upgrade" 1 and "Pixar Up" 2. The trimmed query goes in as is,
            // so % and _ in it act as LIKE wildcards, and an empty query matches every row.
            db.rawQuery(
                """
                SELECT name, logo, url, category, movie_id
                FROM movies
                WHERE name<>'' AND url<>'' AND (name LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
                ORDER BY CASE
                    WHEN name LIKE ? COLLATE NOCASE THEN 0
                    WHEN name LIKE ? COLLATE NOCASE THEN 1
                    ELSE 2
                END, rowid ASC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(like, like, query.trim(), query.trim() + "%", limit.toString(), offset.toString())
            ).use { c ->
                val out = ArrayList<MovieItem>(limit)
                while (c.moveToNext()) {
                    out.add(MovieItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getString(4).orEmpty()))
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun listAllSeriesSourcePaged(offset: Int, limit: Int): List<SeriesItem> {
        return try {
            val db = dbHelper.readableDatabase
            // Series need both a title and a series_id to be listed.
            db.rawQuery(
                """
                SELECT serie, poster, category, series_id
                FROM series
                WHERE serie<>'' AND series_id<>''
                ORDER BY rowid ASC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(limit.toString(), offset.toString())
            ).use { c ->
                val out = ArrayList<SeriesItem>(limit)
                while (c.moveToNext()) {
                    out.add(SeriesItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty()))
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Same ordering as the plain series list, oldest rowid first.
     */
    private fun listAllSeriesSourcePagedRecent(offset: Int, limit: Int): List<SeriesItem> =
        listAllSeriesSourcePaged(offset, limit)

    private fun listSeriesByCategorySourcePaged(category: String, offset: Int, limit: Int): List<SeriesItem> {
        return try {
            val db = dbHelper.readableDatabase
            // Same grouping as the movie query, keyed on series_id; the earliest-stored row of
            // each group supplies the returned columns.
            db.rawQuery(
                """
                SELECT serie, poster, category, series_id, MIN(rowid) AS ord
                FROM series
                WHERE category=? AND serie<>'' AND series_id<>''
                GROUP BY CASE WHEN series_id<>'' THEN 'id:' || series_id ELSE 'name:' || LOWER(TRIM(serie)) END
                ORDER BY ord ASC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(category, limit.toString(), offset.toString())
            ).use { c ->
                val out = ArrayList<SeriesItem>(limit)
                while (c.moveToNext()) {
                    out.add(SeriesItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty()))
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    fun listSeriesByCategoryCompletePaged(category: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureKidsIndexes()
        return listSeriesByCategorySourcePaged(category, offset, limit)
    }

    private fun searchSeriesSourcePaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        return try {
            val like = "%${query.trim()}%"
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT serie, poster, category, series_id
                FROM series
                WHERE serie<>'' AND series_id<>'' AND (serie LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)
                ORDER BY CASE
                    WHEN serie LIKE ? COLLATE NOCASE THEN 0
                    WHEN serie LIKE ? COLLATE NOCASE THEN 1
                    ELSE 2
                END, rowid ASC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(like, like, query.trim(), query.trim() + "%", limit.toString(), offset.toString())
            ).use { c ->
                val out = ArrayList<SeriesItem>(limit)
                while (c.moveToNext()) {
                    out.add(SeriesItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty()))
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun listKidsMoviesSourcePaged(offset: Int, limit: Int): List<MovieItem> {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT name, logo, url, category, movie_id
                FROM movies
                WHERE name<>'' AND url<>''
                ORDER BY rowid ASC
                """.trimIndent(),
                null
            ).use { c ->
                val out = ArrayList<MovieItem>(limit)
                var skipped = 0
                // The kids test runs in Kotlin, so SQL cannot page and the whole table is scanned.
                // The offset counts only kids rows: with offset 20 and limit 10, the first 20 kids
                // rows are skipped and the next 10 returned, however many other rows lie between.
                while (c.moveToNext()) {
                    val category = c.getString(3).orEmpty()
                    if (!isKidsCategoryNameForRepo(category)) continue
                    if (skipped < offset) { skipped++; continue }
                    out.add(MovieItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty(), category, c.getString(4).orEmpty()))
                    if (out.size >= limit) break
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun listKidsSeriesSourcePaged(offset: Int, limit: Int): List<SeriesItem> {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT serie, poster, category, series_id
                FROM series
                WHERE serie<>'' AND series_id<>''
                ORDER BY rowid ASC
                """.trimIndent(),
                null
            ).use { c ->
                val out = ArrayList<SeriesItem>(limit)
                var skipped = 0
                // Paging counts kids rows only, as in the movie variant.
                while (c.moveToNext()) {
                    val category = c.getString(2).orEmpty()
                    if (!isKidsCategoryNameForRepo(category)) continue
                    if (skipped < offset) { skipped++; continue }
                    out.add(SeriesItem(c.getString(0).orEmpty(), c.getString(1).orEmpty(), category, c.getString(3).orEmpty()))
                    if (out.size >= limit) break
                }
                out
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun searchKidsMoviesSourcePaged(query: String, offset: Int, limit: Int): List<MovieItem> {
        return try {
            val needle = query.trim().lowercase(Locale.ROOT)
            val out = ArrayList<MovieItem>(limit)
            var skipped = 0
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT name, logo, url, category, movie_id
                FROM movies
                WHERE name<>'' AND url<>''
                ORDER BY rowid ASC
                """.trimIndent(),
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0).orEmpty()
                    val category = c.getString(3).orEmpty()
                    if (!isKidsCategoryNameForRepo(category)) continue
                    // Both sides are lowercased with Locale.ROOT so matching does not change with
                    // the device language. An empty needle is contained in every string, so an
                    // empty query returns every kids movie in the window.
                    val matches = name.lowercase(Locale.ROOT).contains(needle) || category.lowercase(Locale.ROOT).contains(needle)
                    if (!matches) continue
                    if (skipped < offset) { skipped++; continue }
                    out.add(MovieItem(name, c.getString(1).orEmpty(), c.getString(2).orEmpty(), category, c.getString(4).orEmpty()))
                    if (out.size >= limit) break
                }
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    private fun searchKidsSeriesSourcePaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        return try {
            val needle = query.trim().lowercase(Locale.ROOT)
            val out = ArrayList<SeriesItem>(limit)
            var skipped = 0
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT serie, poster, category, series_id
                FROM series
                WHERE serie<>'' AND series_id<>''
                ORDER BY rowid ASC
                """.trimIndent(),
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0).orEmpty()
                    val category = c.getString(2).orEmpty()
                    if (!isKidsCategoryNameForRepo(category)) continue
                    // Same matching as the kids movie search; an empty query keeps every kids
                    // series.
                    val matches = name.lowercase(Locale.ROOT).contains(needle) || category.lowercase(Locale.ROOT).contains(needle)
                    if (!matches) continue
                    if (skipped < offset) { skipped++; continue }
                    out.add(SeriesItem(name, c.getString(1).orEmpty(), category, c.getString(3).orEmpty()))
                    if (out.size >= limit) break
                }
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    /**
     * True when either catalog index table holds at least one row; only both being empty gives
     * false.
     */
    fun hasFastCatalogIndex(): Boolean =
        tableHasAnyRow("movie_catalog_index") || tableHasAnyRow("series_catalog_index")

    // Indexed and fast catalogue queries: counting movies and series, listing categories,
    // and paging through movies and series, with fallbacks to the source tables.
    fun countMoviesIndexedFast(): Int {
        // A missing table or failed query counts as 0. Zero falls through to the cache and then to
        // a full count, so an empty index costs the slow path.
        val indexCount = try {
            dbHelper.readableDatabase.rawQuery("SELECT COUNT(1) FROM movie_catalog_index", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        } catch (e: Exception) {
            0
        }
        if (indexCount > 0) return indexCount
        // The cache sum stands in for the index count; zero means no usable cache.
        val cached = readCategoryCountsCache("movie_category_counts").values.sum()
        if (cached > 0) return cached
        return countMovies()
    }

    fun countSeriesIndexedFast(): Int {
        val indexCount = try {
            dbHelper.readableDatabase.rawQuery("SELECT COUNT(1) FROM series_catalog_index", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        } catch (e: Exception) {
            0
        }
        if (indexCount > 0) return indexCount
        val cached = readCategoryCountsCache("series_category_counts").values.sum()
        if (cached > 0) return cached
        return countSeries()
    }

    fun listCatalogMovieCategoriesIndexedOnly(): List<String> {
        val indexed = listIndexedMovieCategoriesFast()
        if (indexed.isNotEmpty()) return indexed

        val fromIndex = try {
            val list = ArrayList<String>()
            dbHelper.readableDatabase.rawQuery(
                "SELECT category FROM movie_catalog_index WHERE category<>'' GROUP BY category ORDER BY MIN(posicao) ASC",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0) ?: ""
                    if (n.isNotBlank()) list.add(n)
                }
            }
            list.distinct()
        } catch (e: Exception) {
            emptyList()
        }
        if (fromIndex.isNotEmpty()) return fromIndex

        // Categories cached with a zero count are left out.
        val cached = readCategoryCountsCache("movie_category_counts").filter { it.value > 0 }.keys.toList()
        if (cached.isNotEmpty()) return cached

        return listMovieCategoriesSourceFast()
    }

    fun listCatalogSeriesCategoriesIndexedOnly(): List<String> {
        val indexed = listIndexedSeriesCategoriesFast()
        if (indexed.isNotEmpty()) return indexed

        val fromIndex = try {
            val list = ArrayList<String>()
            dbHelper.readableDatabase.rawQuery(
                "SELECT category FROM series_catalog_index WHERE category<>'' GROUP BY category ORDER BY MIN(posicao) ASC",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0) ?: ""
                    if (n.isNotBlank()) list.add(n)
                }
            }
            list.distinct()
        } catch (e: Exception) {
            emptyList()
        }
        if (fromIndex.isNotEmpty()) return fromIndex

        val cached = readCategoryCountsCache("series_category_counts").filter { it.value > 0 }.keys.toList()
        if (cached.isNotEmpty()) return cached

        return listSeriesCategoriesSourceFast()
    }

    private fun listMovieCategoriesSourceFast(): List<String> = try {
        val list = ArrayList<String>()
        dbHelper.readableDatabase.rawQuery(
            "SELECT category, MIN(rowid) FROM movies WHERE category<>'' AND name<>'' AND url<>'' GROUP BY category ORDER BY MIN(rowid) ASC",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val n = c.getString(0) ?: ""
                if (n.isNotBlank()) list.add(n)
            }
        }
        list.distinct()
    } catch (e: Exception) {
        emptyList()
    }

    private fun listSeriesCategoriesSourceFast(): List<String> = try {
        val list = ArrayList<String>()
        dbHelper.readableDatabase.rawQuery(
            "SELECT category, MIN(rowid) FROM series WHERE category<>'' AND serie<>'' AND series_id<>'' GROUP BY category ORDER BY MIN(rowid) ASC",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val n = c.getString(0) ?: ""
                if (n.isNotBlank()) list.add(n)
            }
        }
        list.distinct()
    } catch (e: Exception) {
        emptyList()
    }

    fun listAllMoviesIndexedPaged(offset: Int, limit: Int): List<MovieItem> {
        // Without the full index schema, the whole page comes from the source table.
        if (!movieCatalogIndexIsCompleteSchema()) return listAllMoviesSourcePaged(offset, limit)
        val rows = try {
            val out = ArrayList<MovieItem>(limit)
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT m.name, m.logo, m.url, m.category, m.movie_id
                FROM movie_catalog_index m
                INNER JOIN (
                    SELECT CASE WHEN movie_id<>'' THEN movie_id ELSE LOWER(TRIM(name)) END AS k, MIN(posicao) AS p
                    FROM movie_catalog_index
                    WHERE name<>'' AND url<>''
                    GROUP BY k
                    ORDER BY p ASC
                    LIMIT ? OFFSET ?
                ) x ON x.k = CASE WHEN m.movie_id<>'' THEN m.movie_id ELSE LOWER(TRIM(m.name)) END AND x.p = m.posicao
                WHERE m.name<>'' AND m.url<>''
                GROUP BY x.k
                ORDER BY x.p ASC
                """.trimIndent(),
                arrayOf(limit.toString(), offset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(
                        MovieItem(
                            nome = c.getString(0) ?: "",
                            logo = c.getString(1) ?: "",
                            url = c.getString(2) ?: "",
                            category = c.getString(3) ?: "",
                            movieId = c.getString(4) ?: ""
                        )
                    )
                }
            }
            out
        } catch (e: Exception) {
            // A failed query returns an empty page here, with no source fallback.
            emptyList()
        }
        return rows
    }

    /**
     * Same ordering as listAllMoviesIndexedPaged: catalogue position, not a separate recency sort.
     */
    fun listAllMoviesIndexedPagedRecent(offset: Int, limit: Int): List<MovieItem> =
        listAllMoviesIndexedPaged(offset, limit)

    fun listAllSeriesIndexedPaged(offset: Int, limit: Int): List<SeriesItem> {
        if (!seriesCatalogIndexIsCompleteSchema()) return listAllSeriesSourcePaged(offset, limit)
        return try {
            val out = ArrayList<SeriesItem>(limit)
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT s.serie, s.poster, s.category, s.series_id
                FROM series_catalog_index s
                INNER JOIN (
                    SELECT CASE WHEN series_id<>'' THEN series_id ELSE LOWER(TRIM(serie)) END AS k, MIN(posicao) AS p
                    FROM series_catalog_index
                    WHERE serie<>'' AND series_id<>''
                    GROUP BY k
                    ORDER BY p ASC
                    LIMIT ? OFFSET ?
                ) x ON x.k = CASE WHEN s.series_id<>'' THEN s.series_id ELSE LOWER(TRIM(s.serie)) END AND x.p = s.posicao
                WHERE s.serie<>'' AND s.series_id<>''
                GROUP BY x.k
                ORDER BY x.p ASC
                """.trimIndent(),
                arrayOf(limit.toString(), offset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(
                        SeriesItem(
                            nome = c.getString(0) ?: "",
                            logo = c.getString(1) ?: "",
                            category = c.getString(2) ?: "",
                            seriesId = c.getString(3) ?: ""
                        )
                    )
                }
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Same ordering as listAllSeriesIndexedPaged.
     */
    fun listAllSeriesIndexedPagedRecent(offset: Int, limit: Int): List<SeriesItem> =
        listAllSeriesIndexedPaged(offset, limit)

    fun listMoviesByCategoryIndexedPaged(category: String, offset: Int, limit: Int): List<MovieItem> {
        ensureFastCatalogOpenIndexes()
        if (!movieCatalogIndexIsCompleteSchema()) return listMoviesByCategorySourcePaged(category, offset, limit)
        val indexed = try {
            val out = ArrayList<MovieItem>(limit)
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT name, logo, url, category, movie_id, MIN(posicao) AS ord
                FROM movie_catalog_index
                WHERE category=? AND name<>'' AND url<>''
                GROUP BY CASE WHEN movie_id<>'' THEN 'id:' || movie_id ELSE 'name:' || LOWER(TRIM(name)) END
                ORDER BY ord ASC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(category, limit.toString(), offset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(
                        MovieItem(
                            nome = c.getString(0) ?: "",
                            logo = c.getString(1) ?: "",
                            url = c.getString(2) ?: "",
                            category = c.getString(3) ?: "",
                            movieId = c.getString(4) ?: ""
                        )
                    )
                }
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
        // An empty page, including one past the end of the index, is answered by the source table.
        return if (indexed.isNotEmpty()) indexed else listMoviesByCategorySourcePaged(category, offset, limit)
    }

    fun listSeriesByCategoryIndexedPaged(category: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureFastCatalogOpenIndexes()
        if (!seriesCatalogIndexIsCompleteSchema()) return listSeriesByCategorySourcePaged(category, offset, limit)
        val indexed = try {
            val out = ArrayList<SeriesItem>(limit)
            dbHelper.readableDatabase.rawQuery(
                """
                SELECT serie, poster, category, series_id, MIN(posicao) AS ord
                FROM series_catalog_index
                WHERE category=? AND serie<>'' AND series_id<>''
                GROUP BY CASE WHEN series_id<>'' THEN 'id:' || series_id ELSE 'name:' || LOWER(TRIM(serie)) END
                ORDER BY ord ASC
                LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(category, limit.toString(), offset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(
                        SeriesItem(
                            nome = c.getString(0) ?: "",
                            logo = c.getString(1) ?: "",
                            category = c.getString(2) ?: "",
                            seriesId = c.getString(3) ?: ""
                        )
                    )
                }
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
        return if (indexed.isNotEmpty()) indexed else listSeriesByCategorySourcePaged(category, offset, limit)
    }

    // Mesmo filme = mesmo movie_id; sem id, a url; sem url, o nome.
    private fun movieLogicalKey(item: MovieItem): String = item.movieId.ifBlank { item.url }.ifBlank { item.nome }

    fun searchMoviesFastPaged(query: String, limit: Int): List<MovieItem> {
        val q = query.trim()
        // Queries shorter than two characters after trimming, or a non-positive limit, return
        // nothing without touching the database.
        if (q.length < 2 || limit <= 0) return emptyList()

        ensureFastCatalogOpenIndexes()
        if (!movieCatalogIndexIsCompleteSchema()) return searchMoviesPaged(q, 0, limit)

        val out = ArrayList<MovieItem>(limit)
        val seen = HashSet<String>()

        fun appendResults(sql: String, args: Array<String>) {
            if (out.size >= limit) return
            // Errors are swallowed so a failed pass keeps whatever earlier passes added.
            runCatching {
                dbHelper.readableDatabase.rawQuery(sql, args).use { c ->
                    while (c.moveToNext() && out.size < limit) {
                        val item = MovieItem(
                            nome = c.getString(0) ?: "",
                            logo = c.getString(1) ?: "",
                            url = c.getString(2) ?: "",
                            category = c.getString(3) ?: "",
                            movieId = c.getString(4) ?: ""
                        )
                        if (item.url.isBlank()) continue
                        val key = movieLogicalKey(item)
                        // seen is shared by both passes, so a title found by prefix is not added
                        // again by the contains pass.
                        if (seen.add(key)) out.add(item)
                    }
                }
            }
        }

        // INDEXED BY makes SQLite reject the statement if that index does not exist. runCatching
        // in appendResults then swallows the error and the contains pass below still runs.
        val prefixSql = """
            SELECT name, logo, url, category, movie_id
            FROM movie_catalog_index INDEXED BY idx_fast_movie_catalog_name_nocase
            WHERE name LIKE ? COLLATE NOCASE AND name<>'' AND url<>''
            ORDER BY CASE WHEN name=? COLLATE NOCASE THEN 0 ELSE 1 END,
                     name COLLATE NOCASE, posicao ASC
            LIMIT ?
        """.trimIndent()
        appendResults(prefixSql, arrayOf("$q%", q, limit.toString()))

        val remaining = limit - out.size
        if (remaining > 0) {
            val fallbackSql = """
                SELECT name, logo, url, category, movie_id
                FROM movie_catalog_index
                WHERE name LIKE ? COLLATE NOCASE AND name<>'' AND url<>''
                ORDER BY posicao ASC
                LIMIT ?
            """.trimIndent()
            // Over-fetches double the remaining slots because rows already taken by the prefix
            // pass or with a blank url are skipped. Example: limit 30, prefix pass found 12, so
            // remaining is 18 and 36 rows are read. coerceAtLeast keeps the count at least
            // remaining if the doubling overflows.
            appendResults(fallbackSql, arrayOf("%$q%", (remaining * 2).coerceAtLeast(remaining).toString()))
        }
        return out
    }

    /**
     * Queries shorter than two characters after trimming, or a non-positive limit, return nothing.
     * This runs before any index work.
     */
    fun searchSeriesFastPaged(query: String, limit: Int): List<SeriesItem> {
        val trimmed = query.trim()
        if (trimmed.length < 2 || limit <= 0) return emptyList()
        ensureFastCatalogOpenIndexes()
        // Without the complete series_catalog_index schema, this falls back to the general paged
        // search from offset 0.
        if (!seriesCatalogIndexIsCompleteSchema()) {
            return searchSeriesPaged(trimmed, offset = 0, limit = limit)
        }
        val out = ArrayList<SeriesItem>(limit)
        val seen = HashSet<String>()
        // Rows from both passes go through this helper. It stops once out reaches limit, so a full
        // first pass skips the second query entirely.
        fun append(sql: String, args: Array<String>) {
            if (out.size >= limit) return
            try {
                dbHelper.readableDatabase.rawQuery(sql, args).use { c ->
                    while (c.moveToNext() && out.size < limit) {
                        val item = SeriesItem(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "")
                        // Rows are only added when seriesId is non-blank, so in practice the
                        // dedupe key is the series id. A series found by both passes appears once.
                        val key = item.seriesId.ifBlank { item.nome.lowercase() }
                        if (item.nome.isNotBlank() && item.seriesId.isNotBlank() && seen.add(key)) out.add(item)
                    }
                }
            } catch (_: Exception) {
                // A failed query keeps whatever was already collected.
            }
        }
        // First pass is a prefix match on the NOCASE name index. An exact title sorts ahead of the
        // other prefix hits.
        append(
            "SELECT serie, poster, category, series_id\n" +
                "FROM series_catalog_index INDEXED BY idx_fast_series_catalog_name_nocase\n" +
                "WHERE serie LIKE ? COLLATE NOCASE AND serie<>'' AND series_id<>''\n" +
                "ORDER BY CASE WHEN serie=? COLLATE NOCASE THEN 0 ELSE 1 END,\n" +
                "         serie COLLATE NOCASE, posicao ASC\n" +
                "LIMIT ?",
            arrayOf("$trimmed%", trimmed, limit.toString())
        )
        // Second pass is a substring match that fills what the prefix pass left. It asks for twice
        // the shortfall because rows already taken by the prefix pass come back and are dropped as
        // duplicates. For example, limit 20 with 8 prefix hits asks for 24 rows to fill 12 slots.
        // If doubling overflows to a smaller value, coerceAtLeast keeps the request at least the
        // shortfall.
        val remaining = limit - out.size
        if (remaining > 0) {
            append(
                "SELECT serie, poster, category, series_id\n" +
                    "FROM series_catalog_index\n" +
                    "WHERE serie LIKE ? COLLATE NOCASE AND serie<>'' AND series_id<>''\n" +
                    "ORDER BY posicao ASC\n" +
                    "LIMIT ?",
                arrayOf("%$trimmed%", (remaining * 2).coerceAtLeast(remaining).toString())
            )
        }
        return out
    }

    fun searchMoviesIndexedPaged(query: String, offset: Int, limit: Int): List<MovieItem> {
        ensureFastCatalogOpenIndexes()
        // Without the complete movie index schema, the source tables are searched instead.
        if (!movieCatalogIndexIsCompleteSchema()) return searchMoviesSourcePaged(query, offset, limit)
        val indexed = try {
            val like = "%" + query.trim() + "%"
            val out = ArrayList<MovieItem>(limit)
            // Ranking order is exact name first, then name prefix, then anything else: substring
            // name matches or category-only matches. Ties keep catalog position, then name.
            dbHelper.readableDatabase.rawQuery(
                "SELECT name, logo, url, category, movie_id\n" +
                    "FROM movie_catalog_index\n" +
                    "WHERE (name LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)\n" +
                    "  AND name<>''\n" +
                    "  AND url<>''\n" +
                    "ORDER BY CASE\n" +
                    "    WHEN name LIKE ? COLLATE NOCASE THEN 0\n" +
                    "    WHEN name LIKE ? COLLATE NOCASE THEN 1\n" +
                    "    ELSE 2\n" +
                    "END, posicao ASC, name COLLATE NOCASE\n" +
                    "LIMIT ? OFFSET ?",
                arrayOf(like, like, query.trim(), query.trim() + "%", limit.toString(), offset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(MovieItem(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: ""))
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
        // An empty indexed result also falls back to the source search with the same offset and
        // limit. This covers a failed query, no matches, and an offset past the end.
        return indexed.ifEmpty { searchMoviesSourcePaged(query, offset, limit) }
    }

    fun searchSeriesIndexedPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureFastCatalogOpenIndexes()
        if (!seriesCatalogIndexIsCompleteSchema()) return searchSeriesSourcePaged(query, offset, limit)
        // Unlike the movie search, a failed or empty indexed query here returns an empty list and
        // does not fall back to the source tables.
        return try {
            val like = "%" + query.trim() + "%"
            val out = ArrayList<SeriesItem>(limit)
            dbHelper.readableDatabase.rawQuery(
                "SELECT serie, poster, category, series_id\n" +
                    "FROM series_catalog_index\n" +
                    "WHERE (serie LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE) AND serie<>'' AND series_id<>''\n" +
                    "ORDER BY CASE\n" +
                    "    WHEN serie LIKE ? COLLATE NOCASE THEN 0\n" +
                    "    WHEN serie LIKE ? COLLATE NOCASE THEN 1\n" +
                    "    ELSE 2\n" +
                    "END, posicao ASC, serie COLLATE NOCASE\n" +
                    "LIMIT ? OFFSET ?",
                arrayOf(like, like, query.trim(), query.trim() + "%", limit.toString(), offset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(SeriesItem(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: ""))
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * An item counts as anime when either its category or its own name passes the anime category
     * test.
     */
    private fun isAnimeCatalogItemForRepo(name: String, category: String): Boolean {
        return isAnimeCategoryNameForRepo(category) || isAnimeCategoryNameForRepo(name)
    }

    private fun scanKidsMoviesCatalogPaged(offset: Int, limit: Int, query: String = ""): List<MovieItem> {
        if (limit <= 0) return emptyList()
        ensureFastCatalogOpenIndexes()
        // Caminho indexado: SQL filtra por category IN (...); o filtro por
        // item abaixo confere a categoria de novo.
        val kidsCats = listKidsMovieCategories()
        if (kidsCats.isEmpty()) return emptyList()
        val placeholders = kidsCats.joinToString(",") { "?" }
        return try {
            // Capacity covers the categories plus two LIKE arguments, limit and offset. Arguments
            // must be added in placeholder order: categories, LIKEs, LIMIT, OFFSET.
            val args = ArrayList<String>(kidsCats.size + 4)
            args.addAll(kidsCats)
            val extraWhere = if (query.trim().isNotBlank()) {
                val like = "%${query.trim()}%"
                args.add(like); args.add(like)
                " AND (name LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)"
            } else ""
            // A negative offset is clamped to 0.
            args.add(limit.toString()); args.add(offset.coerceAtLeast(0).toString())
            val out = ArrayList<MovieItem>(limit)
            // rowid order keeps pages stable between calls.
            dbHelper.readableDatabase.rawQuery(
                "SELECT name, logo, url, category, movie_id FROM movies " +
                    "WHERE category IN ($placeholders) AND name<>'' AND url<>''" +
                    extraWhere +
                    " ORDER BY rowid ASC LIMIT ? OFFSET ?",
                args.toTypedArray()
            ).use { c ->
                while (c.moveToNext()) {
                    val item = MovieItem(
                        c.getString(0) ?: "",
                        c.getString(1) ?: "",
                        c.getString(2) ?: "",
                        c.getString(3) ?: "",
                        c.getString(4) ?: ""
                    )
                    // This check runs after LIMIT, so a page can hold fewer than limit items even
                    // when more rows follow.
                    if (isKidsCategoryNameForRepo(item.category)) out.add(item)
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun scanKidsSeriesCatalogPaged(offset: Int, limit: Int, query: String = ""): List<SeriesItem> {
        if (limit <= 0) return emptyList()
        ensureFastCatalogOpenIndexes()
        // See scanKidsMoviesCatalogPaged comment.
        val kidsCats = listKidsSeriesCategories()
        if (kidsCats.isEmpty()) return emptyList()
        val placeholders = kidsCats.joinToString(",") { "?" }
        return try {
            // Arguments follow placeholder order: categories, the two LIKEs, then LIMIT and
            // OFFSET.
            val args = ArrayList<String>(kidsCats.size + 4)
            args.addAll(kidsCats)
            val extraWhere = if (query.trim().isNotBlank()) {
                val like = "%${query.trim()}%"
                args.add(like); args.add(like)
                " AND (serie LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)"
            } else ""
            args.add(limit.toString()); args.add(offset.coerceAtLeast(0).toString())
            val out = ArrayList<SeriesItem>(limit)
            dbHelper.readableDatabase.rawQuery(
                "SELECT serie, poster, category, series_id FROM series " +
                    "WHERE category IN ($placeholders) AND serie<>'' AND series_id<>''" +
                    extraWhere +
                    " ORDER BY rowid ASC LIMIT ? OFFSET ?",
                args.toTypedArray()
            ).use { c ->
                while (c.moveToNext()) {
                    val item = SeriesItem(
                        c.getString(0) ?: "",
                        c.getString(1) ?: "",
                        c.getString(2) ?: "",
                        c.getString(3) ?: ""
                    )
                    // This filter runs after LIMIT, so a short page does not mean the list has
                    // ended.
                    if (isKidsCategoryNameForRepo(item.category)) out.add(item)
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun listAnimeSeriesIndexedPaged(offset: Int, limit: Int): List<SeriesItem> =
        scanAnimeSeriesCatalogPaged(offset, limit, query = "")

    fun searchAnimeSeriesIndexedPaged(query: String, offset: Int, limit: Int): List<SeriesItem> =
        scanAnimeSeriesCatalogPaged(offset, limit, query)

    private fun scanAnimeSeriesCatalogPaged(offset: Int, limit: Int, query: String): List<SeriesItem> {
        if (limit <= 0) return emptyList()
        ensureFastCatalogOpenIndexes()
        // Filtra via SQL category IN (...) com as categorias anime, em vez
        // de testar cada linha da tabela.
        val animeCats = try {
            listAnimeSeriesCategories()
        } catch (_: Exception) {
            emptyList()
        }
        if (animeCats.isEmpty()) return emptyList()
        val placeholders = animeCats.joinToString(",") { "?" }
        val out = ArrayList<SeriesItem>(limit)
        return try {
            val args = ArrayList<String>(animeCats.size + 4)
            args.addAll(animeCats)
            val extraWhere = if (query.trim().isNotBlank()) {
                val like = "%${query.trim()}%"
                args.add(like); args.add(like)
                " AND (serie LIKE ? COLLATE NOCASE OR category LIKE ? COLLATE NOCASE)"
            } else ""
            args.add(limit.toString()); args.add(offset.coerceAtLeast(0).toString())
            dbHelper.readableDatabase.rawQuery(
                "SELECT serie, poster, category, series_id FROM series " +
                    "WHERE category IN ($placeholders) AND serie<>'' AND series_id<>''" +
                    extraWhere +
                    " ORDER BY rowid ASC LIMIT ? OFFSET ?",
                args.toTypedArray()
            ).use { c ->
                while (c.moveToNext()) {
                    val item = SeriesItem(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "")
                    // This filter runs after LIMIT, so a page may come back shorter than limit.
                    if (isAnimeCatalogItemForRepo(item.nome, item.category)) out.add(item)
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun listKidsMoviesIndexedPaged(offset: Int, limit: Int): List<MovieItem> =
        scanKidsMoviesCatalogPaged(offset, limit)

    fun listKidsSeriesIndexedPaged(offset: Int, limit: Int): List<SeriesItem> =
        scanKidsSeriesCatalogPaged(offset, limit)

    fun searchKidsMoviesIndexedPaged(query: String, offset: Int, limit: Int): List<MovieItem> =
        scanKidsMoviesCatalogPaged(offset, limit, query)

    fun searchKidsSeriesIndexedPaged(query: String, offset: Int, limit: Int): List<SeriesItem> =
        scanKidsSeriesCatalogPaged(offset, limit, query)

    fun countRecentAddedMovies(maxItems: Int = 50): Int =
        countMovies().coerceAtMost(maxItems.coerceAtLeast(1))

    fun listRecentAddedMoviesPaged(offset: Int, limit: Int, maxItems: Int = 50): List<MovieItem> {
        ensureMovieIndexes()
        val max = maxItems.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        // An offset at or past the cap yields nothing, so paging stops at max items in total.
        if (safeOffset >= max) return emptyList()
        // The limit is clipped to what is left under the cap. With max 50, offset 40 and limit 20,
        // only 10 rows are read.
        val safeLimit = limit.coerceIn(1, max - safeOffset)
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        // The index table is used only once it holds at least one row. Otherwise the raw movies
        // table is read.
        val table = if (tableHasAnyRow("movie_catalog_index")) "movie_catalog_index" else "movies"
        val idCol = if (table == "movie_catalog_index") "movie_id" else "movie_id"
        try {
            // GLOB only checks that the id starts with a digit, and CAST keeps the leading digits,
            // so "12abc" sorts as 12. Ids not starting with a digit sort as 0, after all numeric
            // ones. Ties fall back to id DESC.
            db.rawQuery("""
                SELECT name, logo, url, category, $idCol
                FROM $table
                WHERE name<>'' AND url<>''
                ORDER BY CASE WHEN TRIM($idCol) GLOB '[0-9]*' THEN CAST($idCol AS INTEGER) ELSE 0 END DESC,
                         id DESC
                LIMIT ? OFFSET ?
                """.trimIndent(), arrayOf(safeLimit.toString(), safeOffset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(MovieItem(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: ""))
                }
            }
        } catch (e: Exception) {
            // Keep whatever rows were read before the failure.
        }
        return out
    }

    fun countRecentAddedSeries(maxItems: Int = 50): Int =
        countSeries().coerceAtMost(maxItems.coerceAtLeast(1))

    fun listRecentAddedSeriesPaged(offset: Int, limit: Int, maxItems: Int = 50): List<SeriesItem> {
        ensureSeriesIndexes()
        val max = maxItems.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        if (safeOffset >= max) return emptyList()
        val safeLimit = limit.coerceIn(1, max - safeOffset)
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val table = if (tableHasAnyRow("series_catalog_index")) "series_catalog_index" else "series"
        val idCol = if (table == "series_catalog_index") "series_id" else "series_id"
        try {
            db.rawQuery("""
                SELECT serie, poster, category, $idCol
                FROM $table
                WHERE serie<>'' AND $idCol<>''
                ORDER BY CASE WHEN TRIM($idCol) GLOB '[0-9]*' THEN CAST($idCol AS INTEGER) ELSE 0 END DESC,
                         id DESC
                LIMIT ? OFFSET ?
                """.trimIndent(), arrayOf(safeLimit.toString(), safeOffset.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(SeriesItem(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: ""))
                }
            }
        } catch (e: Exception) {
            // Keep whatever rows were read before the failure.
        }
        return out
    }

    fun listAllMoviesPaged(offset: Int, limit: Int): List<MovieItem> {
        val cacheKey = "movie:all:$offset:$limit"
        // The key includes both offset and limit, so the same rows asked for with a different
        // limit are cached separately.
        CatalogMemoryCache.get<MovieItem>(appCtx, cacheKey)?.let { return it }

        // An indexed page shorter than the limit is not trusted and is rebuilt from movies.
        listAllMoviesIndexedPaged(offset, limit).takeIf { it.size >= limit }?.let { cached ->
            return CatalogMemoryCache.put(appCtx, cacheKey, cached)
        }

        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        // Rows are deduplicated by movie_id, or by lower-cased trimmed name when movie_id is
        // empty. The first-inserted row of each key is kept. LIMIT/OFFSET apply to distinct keys,
        // so the offset counts titles, not raw rows.
        db.rawQuery("""
SELECT m.name, m.logo, m.url, m.category, m.movie_id
FROM movies m
INNER JOIN (
    SELECT CASE WHEN movie_id<>'' THEN movie_id ELSE LOWER(TRIM(name)) END AS k, MIN(rowid) AS r
    FROM movies
    WHERE name<>'' AND url<>''
    GROUP BY k
    ORDER BY r ASC
    LIMIT ? OFFSET ?
) x ON x.k = CASE WHEN m.movie_id<>'' THEN m.movie_id ELSE LOWER(TRIM(m.name)) END AND x.r = m.rowid
WHERE m.name<>'' AND m.url<>''
GROUP BY x.k
ORDER BY x.r ASC""".trimIndent(), arrayOf(limit.toString(), offset.toString())).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                // SQL only excludes empty strings. Whitespace-only values are dropped here, so a
                // page can hold fewer than limit items.
                if (name.isNotBlank() && url.isNotBlank()) {
                    out.add(MovieItem(name, c.getString(1) ?: "", url, c.getString(3) ?: "", c.getString(4) ?: ""))
                }
            }
        }
        return CatalogMemoryCache.put(appCtx, cacheKey, out)
    }

    fun listAllSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
        val cacheKey = "series:all:$offset:$limit"
        CatalogMemoryCache.get<SeriesItem>(appCtx, cacheKey)?.let { return it }

        listAllSeriesIndexedPaged(offset, limit).takeIf { it.size >= limit }?.let { cached ->
            return CatalogMemoryCache.put(appCtx, cacheKey, cached)
        }

        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        db.rawQuery("""
SELECT s.serie, s.poster, s.category, s.series_id
FROM series s
INNER JOIN (
    SELECT CASE WHEN series_id<>'' THEN series_id ELSE LOWER(TRIM(serie)) END AS k, MIN(rowid) AS r
    FROM series
    WHERE serie<>'' AND series_id<>''
    GROUP BY k
    ORDER BY r ASC
    LIMIT ? OFFSET ?
) x ON x.k = CASE WHEN s.series_id<>'' THEN s.series_id ELSE LOWER(TRIM(s.serie)) END AND x.r = s.rowid
WHERE s.serie<>'' AND s.series_id<>''
GROUP BY x.k
ORDER BY x.r ASC""".trimIndent(), arrayOf(limit.toString(), offset.toString())).use { c ->
            while (c.moveToNext()) {
                val title = c.getString(0) ?: ""
                val id = c.getString(3) ?: ""
                if (title.isNotBlank() && id.isNotBlank()) {
                    out.add(SeriesItem(title, c.getString(1) ?: "", c.getString(2) ?: "", id))
                }
            }
        }
        return CatalogMemoryCache.put(appCtx, cacheKey, out)
    }

    /**
     * Returns -1 both when the category has no row and when the read fails.
     */
    private fun readCategoryCountCache(table: String, category: String): Int {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery("SELECT total FROM $table WHERE category=? LIMIT 1", arrayOf(category)).use { c ->
                if (c.moveToFirst()) c.getInt(0) else -1
            }
        } catch (e: Exception) {
            -1
        }
    }

    private fun readCategoryCountsCache(table: String): Map<String, Int> {
        return try {
            val db = dbHelper.readableDatabase
            val out = LinkedHashMap<String, Int>()
            // Categories keep the stored posicao order. A repeated category keeps its first
            // position but takes the later total.
            db.rawQuery("SELECT category, total FROM $table WHERE category<>'' ORDER BY posicao ASC", null).use { c ->
                while (c.moveToNext()) {
                    val category = c.getString(0) ?: ""
                    if (category.isNotBlank()) out[category] = c.getInt(1)
                }
            }
            out
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun getMovieCategoryCountsCacheOnly(): Map<String, Int> =
        readCategoryCountsCache("movie_category_counts").filterValues { it >= 0 }

    fun getSeriesCategoryCountsCacheOnly(): Map<String, Int> =
        readCategoryCountsCache("series_category_counts").filterValues { it >= 0 }

    fun getMovieCategoryCountsCachedFirst(): Map<String, Int> =
        mergeCategoryCountMaps(readCategoryCountsCache("movie_category_counts"), buildMovieCategoryCountsFromSource())

    fun getSeriesCategoryCountsCachedFirst(): Map<String, Int> =
        mergeCategoryCountMaps(readCategoryCountsCache("series_category_counts"), buildSeriesCategoryCountsFromSource())

    /**
     * Counts from source win when positive, otherwise the cached count is kept. Cached order comes
     * first, and new source categories are appended. Example: cached {A:5, B:3} and source {B:7,
     * C:2} give {A:5, B:7, C:2}. The early returns skip the final filter that drops counts of zero
     * or less.
     */
    private fun mergeCategoryCountMaps(
        cached: Map<String, Int>,
        real: Map<String, Int>
    ): Map<String, Int> {
        if (cached.isEmpty()) return real
        if (real.isEmpty()) return cached

        val out = LinkedHashMap<String, Int>()
        cached.forEach { (category, cachedCount) ->
            val realCount = real[category] ?: 0
            out[category] = if (realCount > 0) realCount else cachedCount
        }
        real.forEach { (category, realCount) ->
            if (realCount > 0 && !out.containsKey(category)) out[category] = realCount
        }
        return out.filterValues { it > 0 }
    }

    private fun buildMovieCategoryCountsFromSource(): Map<String, Int> {
        return try {
            val db = dbHelper.readableDatabase
            val out = LinkedHashMap<String, Int>()
            // Categories are ordered by the first row that uses them. The filters match the ones
            // used when listing movies, so the counts agree with what is listed.
            db.rawQuery("SELECT category, COUNT(*) FROM movies WHERE category<>'' AND name<>'' AND url<>'' GROUP BY category ORDER BY MIN(rowid) ASC", null).use { c ->
                while (c.moveToNext()) {
                    val category = c.getString(0) ?: ""
                    val count = c.getInt(1)
                    if (category.isNotBlank() && count > 0) out[category] = count
                }
            }
            out
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun buildSeriesCategoryCountsFromSource(): Map<String, Int> {
        return try {
            val db = dbHelper.readableDatabase
            val out = LinkedHashMap<String, Int>()
            db.rawQuery("SELECT category, COUNT(*) FROM series WHERE category<>'' AND serie<>'' AND series_id<>'' GROUP BY category ORDER BY MIN(rowid) ASC", null).use { c ->
                while (c.moveToNext()) {
                    val category = c.getString(0) ?: ""
                    val count = c.getInt(1)
                    if (category.isNotBlank() && count > 0) out[category] = count
                }
            }
            out
        } catch (e: Exception) {
            emptyMap()
        }
    }

}
