package com.vellenix.plus

// Indexed and fast catalogue queries: counting movies and series, listing categories,
// and paging through movies and series, with fallbacks to the source tables.
class IPTVRepo(private val dbHelper: IPTVDb) {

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
                            name = c.getString(0) ?: "",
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
                            name = c.getString(0) ?: "",
                            poster = c.getString(1) ?: "",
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
                            name = c.getString(0) ?: "",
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
                            name = c.getString(0) ?: "",
                            poster = c.getString(1) ?: "",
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
                            name = c.getString(0) ?: "",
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

}
