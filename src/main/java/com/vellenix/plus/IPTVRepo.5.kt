package com.vellenix.plus

class IPTVRepo(private val dbHelper: IPTVDb) {

    companion object {
        /**
         * Volatile so that the read outside the lock sees a fully built snapshot. The cache lives
         * in the companion object, so all IPTVRepo instances share it.
         */
        @Volatile
        private var adultCatalogSnapshotCache: AdultCatalogSnapshot? = null
        private val adultCatalogSnapshotLock = Any()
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
            val currentPage = listAdultLivePaged(offset, minOf(pageSize, max - out.size))
            if (currentPage.isEmpty()) break
            out.addAll(currentPage)
            offset += currentPage.size
            // A page shorter than pageSize means the source has no more rows.
            if (currentPage.size < pageSize) break
        }

        // Deduplication runs after collection, so the result can be shorter than max.
        return out.distinctBy { "${it.resolvedStreamId()}|${it.url}" }
    }

}
