package com.vellenix.plus

import android.content.Context

/**
 * Holds the application context, so keeping the repository does not hold an Activity.
 */
class IPTVRepo(context: Context) {

    private val appCtx = context.applicationContext
    private val dbHelper = IPTVDb(appCtx)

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
                    streamIdRaw = streamId,
                    epgChannelIdRaw = epgChannelId,
                    categoryIdRaw = categoryId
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
                    streamIdRaw = c.getString(5) ?: "",
                    epgChannelIdRaw = c.getString(6) ?: "",
                    categoryIdRaw = c.getString(7) ?: ""
                )
            }
        }
        return out
    }

}
