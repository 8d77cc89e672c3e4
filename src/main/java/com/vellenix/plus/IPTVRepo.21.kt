package com.vellenix.plus

import java.util.Locale

// Excerpt of IPTVRepo: this part holds the paged queries that read movies and series
// from the local database, including the plain, category, search and kids-filtered variants.
// Members used here but declared in other parts of the class:
//   private fun ensureKidsIndexes()
//   private fun isKidsCategoryNameForRepo(category: String): Boolean
//   private fun tableHasAnyRow(table: String): Boolean
class IPTVRepo(private val dbHelper: IPTVDb) {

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

}
