package com.vellenix.plus

import android.content.Context
import java.text.Normalizer
import java.util.Locale

/**
 * Local catalog queries: streaming browse lists, series counts and paged searches,
 * and the premium novela listings.
 */
class IPTVRepo(private val context: Context) {

    private val dbHelper = IPTVDb(context, context)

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

    companion object {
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
}
