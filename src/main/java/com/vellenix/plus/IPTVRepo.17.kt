package com.vellenix.plus

import android.content.Context

class IPTVRepo(
    private val appCtx: Context,
    private val dbHelper: IPTVDb
) {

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
        CatalogMemoryCache.get(appCtx,cacheKey)?.let { return it }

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
                            streamIdRaw = streamId,
                            epgChannelIdRaw = epgChannelId,
                            categoryIdRaw = categoryId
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
                                streamIdRaw = streamId,
                                epgChannelIdRaw = epgChannelId,
                                categoryIdRaw = categoryId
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
                        streamIdRaw = streamId,
                        epgChannelIdRaw = epgChannelId,
                        categoryIdRaw = categoryId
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
}
