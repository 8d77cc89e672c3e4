package com.vellenix.plus

import android.content.Context

// This file is an excerpt of the IPTVRepo class. It holds the paged listing queries for adult live channels, movies and series,
// which read from the local catalog and remove duplicates. The members used here, declared in other parts:
// private fun buildLiveItem(nome: String, logo: String, url: String, epg: String, categoria: String, streamIdRaw: String, epgChannelIdRaw: String, categoryIdRaw: String): LiveItem
// fun getReadableDatabase(): SQLiteDatabase
// private fun adultCategorySqlWhere(categoryColumn: String): Pair<String, Array<String>>
// fun isAdultCategoryName(value: String): Boolean
// private fun normalizeCategoryOrderKey(value: String): String
// private fun movieCatalogIndexIsCompleteSchema(): Boolean
// private fun seriesCatalogIndexIsCompleteSchema(): Boolean
// private fun ensureFastCatalogOpenIndexes()
class IPTVRepo private constructor(
    private val appCtx: Context,
    private val dbHelper: IPTVDb
) {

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
                        streamIdRaw = c.getString(5).orEmpty(),
                        epgChannelIdRaw = c.getString(6).orEmpty(),
                        categoryIdRaw = c.getString(7).orEmpty()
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
            val streamKey = item.resolvedStreamId() + "|" + item.url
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

}
