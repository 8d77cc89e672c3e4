package com.vellenix.plus

import kotlin.collections.ArrayList
import kotlin.collections.HashSet

// This file shows one part of the IPTVRepo class. This part holds the paged search and listing
// functions for movies and series catalogs, including the kids and anime filters and the
// helpers that append rows from a query into a result list.
//
// Members used here but declared in other parts of the class:
//   fun getReadableDatabase(): SQLiteDatabase
//   fun searchSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem>
//   fun listKidsMovieCategories(): List<String>
//   fun listKidsSeriesCategories(): List<String>
//   private fun isKidsCategoryNameForRepo(category: String): Boolean
//   private fun isAnimeCategoryNameForRepo(category: String): Boolean
//   fun listAnimeSeriesCategories(): List<String>
//   private fun movieCatalogIndexIsCompleteSchema(): Boolean
//   private fun seriesCatalogIndexIsCompleteSchema(): Boolean
//   private fun ensureFastCatalogOpenIndexes()
//   private fun searchMoviesSourcePaged(query: String, offset: Int, limit: Int): List<MovieItem>
//   private fun searchSeriesSourcePaged(query: String, offset: Int, limit: Int): List<SeriesItem>
class IPTVRepo(
    private val dbHelper: IPTVDb
) {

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

}
