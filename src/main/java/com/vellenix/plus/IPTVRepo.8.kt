package com.vellenix.plus

import android.content.ContentValues
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class IPTVRepo {
    private val db: IPTVDb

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
                out += MovieItem(name = name, logo = logo, url = url, category = category, movieId = movieId)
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
                out += MovieItem(name = name, logo = logo, url = url, category = category, movieId = movieId)
            }
        }
        return out
    }

}
