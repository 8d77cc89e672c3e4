package com.vellenix.plus.mobile

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class IPTVRepo(
    private val appCtx: Context,
    private val prefsIptv: SharedPreferences
) {

    /**
     * Builds an OR filter over category names, category_id and the category_ids list. Placeholders
     * are positional, so args must follow condition order: names, then ids, then each id's
     * category_ids args.
     */
    private fun buildCategoryWhere(match: CategoryMatch, categoryColumn: String): Pair<String, Array<String>> {
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (match.names.isNotEmpty()) {
            conditions += match.names.joinToString(
                prefix = "TRIM(COALESCE($categoryColumn, '')) COLLATE NOCASE IN (",
                postfix = ")",
                transform = { "?" }
            )
            args += match.names
        }
        if (match.ids.isNotEmpty()) {
            conditions += match.ids.joinToString(
                prefix = "category_id IN (",
                postfix = ")",
                transform = { "?" }
            )
            args += match.ids
            // Each id gets its own category_ids check, and its args are appended right after the
            // id list so they line up with that condition.
            match.ids.forEach { id ->
                conditions += categoryIdsContainsSql()
                addCategoryIdArgs(args, id)
            }
        }
        // With no names or ids this matches no rows instead of dropping the filter and matching
        // everything.
        if (conditions.isEmpty()) return "1=0" to emptyArray()
        return conditions.joinToString(separator = " OR ", prefix = "(", postfix = ")") to args.toTypedArray()
    }

    /**
     * A non-blank id takes precedence, and the name is used only when the id is blank. Both are
     * trimmed first.
     */
    private fun buildExactCategoryWhere(
        categoryId: String,
        categoryName: String,
        categoryColumn: String = "category"
    ): Pair<String, Array<String>> {
        val id = categoryId.trim()
        val name = categoryName.trim()
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (id.isNotBlank()) {
            conditions += "TRIM(COALESCE(category_id, '')) = ?"
            args += id
            conditions += categoryIdsContainsSql()
            addCategoryIdArgs(args, id)
        } else if (name.isNotBlank()) {
            conditions += "TRIM(COALESCE($categoryColumn, '')) = ? COLLATE NOCASE"
            args += name
        }
        if (conditions.isEmpty()) return "1=0" to emptyArray()
        return conditions.joinToString(separator = " OR ", prefix = "(", postfix = ")") to args.toTypedArray()
    }

    /**
     * The in-memory counterpart of buildCategoryWhere. An id hit wins. Otherwise names match
     * exactly ignoring case, by equal normalized key, or by containment either way when the
     * contained key has at least 4 characters, so very short keys do not match broadly.
     */
    private fun rowMatchesCategory(
        match: CategoryMatch,
        rowCategory: String?,
        rowCategoryId: String?,
        rowCategoryIds: String?
    ): Boolean {
        val category = rowCategory?.trim().orEmpty()
        val categoryId = rowCategoryId?.trim().orEmpty()
        // The row's single category_id is merged into its id list, so either source can satisfy an
        // id match.
        val categoryIds = splitCategoryIds(rowCategoryIds.orEmpty()).toMutableSet()
        if (categoryId.isNotBlank()) categoryIds += categoryId
        if (match.ids.any { it.isNotBlank() && categoryIds.contains(it) }) return true
        if (match.names.isEmpty()) return false
        val categoryKey = normKey(category)
        if (categoryKey.isBlank()) return false
        return match.names.any { rawTarget ->
            val target = rawTarget.trim()
            val targetKey = normKey(target)
            target.isNotBlank() && targetKey.isNotBlank() && (
                category.equals(target, ignoreCase = true) ||
                    categoryKey == targetKey ||
                    (targetKey.length >= 4 && categoryKey.contains(targetKey)) ||
                    (categoryKey.length >= 4 && targetKey.contains(categoryKey))
                )
        }
    }

    /**
     * Returns null when any of host, user or pass is blank. Callers then skip every remote
     * request.
     */
    private fun xtreamCreds(): Triple<String, String, String>? {
        val host = (prefsIptv.getString("host", "") ?: "").trim().trimEnd('/')
        val user = (prefsIptv.getString("user", "") ?: "").trim()
        val pass = (prefsIptv.getString("pass", "") ?: "").trim()
        if (host.isBlank() || user.isBlank() || pass.isBlank()) return null
        return Triple(host, user, pass)
    }

    /**
     * Never throws. Missing credentials, network or parse failures, and any body that is not a
     * JSON array (for example an error object) all give an empty array.
     */
    private fun fetchXtreamArray(action: String, extraParams: Map<String, String> = emptyMap()): JSONArray {
        val (host, user, pass) = xtreamCreds() ?: return JSONArray()
        return try {
            val conn = URL(BaseUrl.playerApiUrl(host, user, pass, action, extraParams)).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 18000
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                val body = reader.readText().trim()
                if (body.startsWith("[")) JSONArray(body) else JSONArray()
            }
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * Only movies and series have category actions. Any other kind returns empty without a
     * request.
     */
    private fun remoteCategories(kind: String): List<RemoteCategory> {
        val action = when (kind) {
            "movies" -> "get_vod_categories"
            "series" -> "get_series_categories"
            else -> return emptyList()
        }
        val arr = fetchXtreamArray(action)
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("category_id").trim()
                val name = obj.optString("category_name").trim()
                if (id.isNotBlank() && name.isNotBlank()) add(RemoteCategory(id, name))
            }
        }
    }

    /**
     * The order of candidates is selected ids found remotely, then name matches, then selected ids
     * absent from the remote list. Name containment here needs only 3 characters.
     */
    private fun remoteCategoryCandidates(kind: String, category: String, match: CategoryMatch): List<RemoteCategory> {
        val parsedName = parseCategoryQuery(category).second
        val selectedKey = normKey(parsedName)
        val selectedIds = match.ids.filter { it.isNotBlank() }.toSet()
        val categories = remoteCategories(kind)
        val out = mutableListOf<RemoteCategory>()

        fun add(candidate: RemoteCategory) {
            if (candidate.id.isNotBlank() && out.none { it.id == candidate.id }) out += candidate
        }

        categories.filter { it.id in selectedIds }.forEach(::add)
        if (selectedKey.isNotBlank()) {
            categories.filter { candidate ->
                val candidateKey = normKey(candidate.name)
                candidate.name.equals(parsedName, ignoreCase = true) ||
                    candidateKey == selectedKey ||
                    (selectedKey.length >= 3 && candidateKey.contains(selectedKey)) ||
                    (candidateKey.length >= 3 && selectedKey.contains(candidateKey))
            }.forEach(::add)
        }

        // Selected IDs missing from the remote category list are still queried directly.
        selectedIds.forEach { id ->
            if (out.none { it.id == id }) add(RemoteCategory(id, parsedName.ifBlank { "Categoria" }))
        }

        // At most 3 categories are kept, which bounds the number of stream requests per page.
        return out.distinctBy { it.id }.take(3)
    }

    /**
     * Skips blanks and the text "null" in any case, which org.json's optString returns for JSON
     * null.
     */
    private fun firstNotBlank(vararg values: String?): String =
        values.firstNotNullOfOrNull { value ->
            value?.trim().orEmpty().takeIf { it.isNotBlank() && it.lowercase(Locale.US) != "null" }
        }.orEmpty()

    private fun firstBackdropFromJson(o: JSONObject): String {
        val backdropArray = o.optJSONArray("backdrop_path")
        if (backdropArray != null && backdropArray.length() > 0) {
            return backdropArray.optString(0).trim()
        }
        return firstNotBlank(
            o.optString("backdrop_path"),
            o.optString("backdrop"),
            o.optString("cover_big")
        )
    }

    private fun firstYearFromJson(o: JSONObject): String {
        val raw = firstNotBlank(
            o.optString("year"),
            o.optString("releaseDate"),
            o.optString("release_date")
        )
        // Takes the first year from 1900 to 2099, e.g. "2019-05-03" gives "2019". Otherwise it
        // falls back to the first four characters.
        return Regex("(19|20)\\d{2}").find(raw)?.value ?: raw.take(4)
    }

    private fun listMoviesByCategoryPagedRemoteFallback(
        category: String,
        offset: Int,
        limit: Int,
        match: CategoryMatch
    ): List<MovieItem> {
        val (host, user, pass) = xtreamCreds() ?: return emptyList()
        val categories = remoteCategoryCandidates("movies", category, match)
        if (categories.isEmpty()) return emptyList()
        val rows = ArrayList<MovieItem>(limit)
        val seenStreams = HashSet<String>()
        for (remoteCategory in categories) {
            val arr = fetchXtreamArray("get_vod_streams", mapOf("category_id" to remoteCategory.id))
            var localOffset = 0
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // stream_id may arrive as a string or a number. Ids that are missing or not
                // positive are skipped.
                val streamId = o.optString("stream_id").trim().toIntOrNull() ?: o.optInt("stream_id", 0)
                if (streamId <= 0) continue
                val title = firstNotBlank(o.optString("title"), o.optString("name"))
                if (title.isBlank()) continue
                val ext = o.optString("container_extension", "mp4").trim().ifBlank { "mp4" }
                val direct = o.optString("direct_source").trim().ifBlank { "$host/movie/$user/$pass/$streamId.$ext" }
                // Streams are deduplicated by final URL across all fetched categories.
                if (direct.isBlank() || !seenStreams.add(direct)) continue
                // localOffset resets for every category, so the offset is skipped within each
                // category separately, counting only items not seen before.
                if (localOffset++ < offset) continue
                // A decimal comma is accepted, e.g. "7,5" gives 7.5. An unparsable rating becomes
                // null.
                rows += MovieItem(
                    title,
                    normalizePoster(PosterUrlResolver.bestFromJson(appCtx, host, o, listOf("stream_icon", "cover", "cover_big", "movie_image", "poster", "poster_path", "image", "thumbnail", "icon"))),
                    direct,
                    firstNotBlank(o.optString("category_name"), o.optString("category"), remoteCategory.name),
                    firstNotBlank(o.optString("rating"), o.optString("rating_5based")).replace(",", ".").toFloatOrNull()
                )
                if (rows.size >= limit) return rows
            }
        }
        return rows
    }

    private fun listSeriesByCategoryPagedRemoteFallback(
        category: String,
        offset: Int,
        limit: Int,
        match: CategoryMatch
    ): List<SeriesItem> {
        val (host, _, _) = xtreamCreds() ?: return emptyList()
        val categories = remoteCategoryCandidates("series", category, match)
        if (categories.isEmpty()) return emptyList()
        val rows = ArrayList<SeriesItem>(limit)
        val seenKeys = HashSet<String>()
        for (remoteCategory in categories) {
            val arr = fetchXtreamArray("get_series", mapOf("category_id" to remoteCategory.id))
            var localOffset = 0
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val seriesId = o.optString("series_id").trim()
                val title = firstNotBlank(o.optString("title"), o.optString("name"))
                if (title.isBlank()) continue
                // Without a series_id, the normalized title plus category id serves as the dedup
                // key.
                val key = seriesId.ifBlank { "${normKey(title)}|${remoteCategory.id}" }
                if (!seenKeys.add(key)) continue
                if (localOffset++ < offset) continue
                rows += SeriesItem(
                    title,
                    normalizePoster(PosterUrlResolver.bestFromJson(appCtx, host, o, listOf("cover", "stream_icon", "cover_big", "movie_image", "poster", "poster_path", "image", "thumbnail", "icon"))),
                    firstNotBlank(o.optString("category_name"), o.optString("category"), remoteCategory.name),
                    seriesId,
                    firstNotBlank(o.optString("rating"), o.optString("rating_5based")).replace(",", ".").toFloatOrNull()
                )
                if (rows.size >= limit) return rows
            }
        }
        return rows
    }

    /**
     * This reduces to caching whenever the page is non-empty or no catalog build is running. An
     * empty page during a build is not cached.
     */
    private fun shouldCachePage(result: List<*>, offset: Int): Boolean =
        result.isNotEmpty() ||
            (offset == 0 && !isCatalogBuilding()) ||
            !isCatalogBuilding()

}
