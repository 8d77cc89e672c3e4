package com.vellenix.plus.mobile

import android.content.ContentValues

class IPTVRepo(private val dbHelper: IPTVDb) {

    /**
     * Reads every non-blank series row and filters by category in Kotlin, so the cost grows with
     * the whole table, not with offset + limit.
     */
    private fun listSeriesByCategoryPagedFallback(category: String, offset: Int, limit: Int, match: CategoryMatch = resolveCategoryMatch("series", category)): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        val seen = HashSet<String>()
        val sql = """
SELECT serie,
       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
       category,
       series_id,
       rating,
       category_id,
       category_ids
FROM series
WHERE serie IS NOT NULL AND TRIM(serie)<>''
ORDER BY posicao ASC, serie COLLATE NOCASE, id ASC
"""
        var i = 0

        try {
            db.rawQuery(sql, null).use { c ->
                while (c.moveToNext()) {
                    val rowCategory = c.getString(2) ?: ""
                    val rowCategoryId = c.getString(5)
                    val rowCategoryIds = c.getString(6)
                    // The raw, possibly null category column is passed here; the "" default above
                    // is used only for the key and the item.
                    if (!rowMatchesCategory(match, c.getString(2), rowCategoryId, rowCategoryIds)) {
                        continue
                    }

                    val serie = c.getString(0) ?: ""
                    val rawId = c.getString(3)?.trim().orEmpty()
                    // Rows without series_id are keyed by normalized name plus category, so one
                    // name in two categories stays as two entries.
                    val serieKey = if (rawId.isNotBlank()) rawId else "${normKey(serie)}|${normKey(rowCategory)}"
                    if (serieKey.isBlank() || !seen.add(serieKey)) {
                        continue
                    }
// Offset counts only distinct matching series. Duplicates and other categories never use up a
// position, so offset 40 with limit 20 returns distinct matches 40 to 59.
val idx = i++
                    if (idx < offset) {
                        continue
                    }

                    out.add(
                        SeriesItem(
                            serie = serie,
                            logo = normalizePoster(c.getString(1)),
                            category = rowCategory,
                            seriesId = c.getString(3) ?: "",
                            rating = (c.getString(4) ?: "").replace(",", ".").toFloatOrNull()
                        )
                    )
                    if (out.size >= limit) {
                        break
                    }
                }
            }
        } catch (_: Exception) {
            // Em caso de erro, devolve o que já foi lido.
        }

        return out
    }


    /**
     * First page only. Later pages need listSeriesByCategoryPaged with a non-zero offset.
     */
    fun listSeriesByCategoryFast(category: String, limit: Int = 72): List<SeriesItem> {
        return listSeriesByCategoryPaged(category, 0, limit)
    }

    fun searchSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        // Called before the cache lookup, so it runs even when the page is served from cache.
        ensureFastIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        // Page size is kept between 1 and 180. A limit of 0 still returns up to one item.
        val safeLimit = limit.coerceIn(1, 180)
        // The catalog version is part of the key, so pages cached before a catalog change are not
        // reused.
        val cacheKey = "search|${catalogCacheVersion()}|${q}|$safeOffset|$safeLimit"
        seriesPageGet(cacheKey)?.let { return it }
        val like = "%${q}%"
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()

        val sql = """
SELECT serie,
       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
       category,
       series_id,
       rating
FROM series
WHERE serie LIKE ? COLLATE NOCASE
  AND serie IS NOT NULL AND TRIM(serie)<>''
ORDER BY serie COLLATE NOCASE, id ASC
"""

        var i = 0
        db.rawQuery(sql, arrayOf(like)).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                if (serie.isBlank()) continue
                val rawId = c.getString(3)?.trim().orEmpty()
                val category = c.getString(2) ?: ""
                val key = if (rawId.isNotBlank()) rawId else "${normKey(serie)}|${normKey(category)}"
                if (key.isBlank() || !seen.add(key)) continue

                // Same rule as the category pages: skipped duplicates do not count toward the
                // offset.
                val idx = i++
                if (idx < safeOffset) continue
                out.add(
                    SeriesItem(
                        serie = serie,
                        logo = normalizePoster(c.getString(1)),
                        category = category,
                        seriesId = c.getString(3) ?: "",
                        rating = (c.getString(4) ?: "").replace(",", ".").toFloatOrNull()
                    )
                )
                if (out.size >= safeLimit) break
            }
        }
        // The cache and the caller receive the same list.
        val result = out.toList()
        seriesPagePut(cacheKey, result)
        return result
    }

    fun searchSeries(query: String): List<SeriesItem> {
        // A blank query becomes "%%", which matches every non-blank name.
        val like = "%${query.trim()}%"
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>()
        val seen = HashSet<String>()
        // Busca global limitada a 1200 resultados.
        val sql = """
SELECT serie,
       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
       category,
       series_id,
       rating
FROM series
WHERE serie LIKE ? COLLATE NOCASE
  AND serie IS NOT NULL AND TRIM(serie)<>''
ORDER BY serie COLLATE NOCASE
LIMIT 1200
"""
        db.rawQuery(sql, arrayOf(like)).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val logo = normalizePoster(c.getString(1))
                val category = c.getString(2) ?: ""
                // The untrimmed id is stored in the item. Only the key uses the trimmed value.
                val rawId = c.getString(3) ?: ""
                // A comma decimal such as "7,5" becomes 7.5f. Text that does not parse gives a
                // null rating.
                val rating = (c.getString(4) ?: "").replace(",", ".").toFloatOrNull()
                if (serie.isBlank()) continue
                val key = if (rawId.trim().isNotBlank()) rawId.trim() else "${normKey(serie)}|${normKey(category)}"
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(SeriesItem(serie, logo, category, rawId, rating))
            }
        }
        return out
    }

    fun listSeasonsForSerie(serie: String): List<Int> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<Int>()
        db.rawQuery("SELECT DISTINCT season FROM episodes WHERE serie=? ORDER BY season ASC", arrayOf(serie))
            .use { c ->
                while (c.moveToNext()) out.add(c.getInt(0))
            }
        return out
    }

    fun getSeriesInfoFromDb(serie: String): SeriesInfoFull? {
        val sql = """
SELECT 
    serie,
    poster,
    category,
    plot,
    rating,
    backdrop
FROM series
WHERE serie = ?
LIMIT 1
"""
        return try {
            dbHelper.readableDatabase.rawQuery(sql, arrayOf(serie)).use { c ->
                if (!c.moveToFirst()) return null
                SeriesInfoFull(
                    serie = c.getString(0) ?: "",
                    poster = c.getString(1) ?: "",
                    category = c.getString(2) ?: "",
                    plot = c.getString(3) ?: "",
                    rating = (c.getString(4)?.toFloatOrNull() ?: 0f),
                    backdrop = c.getString(5) ?: ""
                )
            }
        } catch (_: Exception) {
            // Query errors are reported the same way as a missing series.
            null
        }
    }

    fun listEpisodes(serie: String, season: Int): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()
        // Rows with a blank url are dropped, so episode numbers in the result can have gaps.
        db.rawQuery(
            "SELECT season, episode, url, logo, title FROM episodes WHERE serie=? AND season=? ORDER BY episode ASC",
            arrayOf(serie, season.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val url = c.getString(2) ?: ""
                if (url.isNotBlank()) out.add(EpisodeItem(c.getInt(0), c.getInt(1), url, c.getString(3) ?: ""))
            }
        }
        return out
    }

    fun listEpisodesAllBySerie(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()
        db.rawQuery(
            """SELECT season, episode, url, logo, title
FROM episodes
WHERE serie=?
ORDER BY season ASC, episode ASC""",
            arrayOf(serie)
        ).use { c ->
            while (c.moveToNext()) {
                val url = c.getString(2) ?: ""
                if (url.isNotBlank()) out.add(EpisodeItem(c.getInt(0), c.getInt(1), url, c.getString(3) ?: ""))
            }
        }
        return out
    }

    fun listEpisodesAllBySerieNorm(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()
        // Compara por nome normalizado: o nome da série ou o título do episódio precisa conter o nome buscado.
        val want = normKey(serie)
        // Every episode row is read and matched in Kotlin. A blank normalized name matches all
        // episodes, and a short name also matches any series or title that contains it.
        db.rawQuery(
            """SELECT season, episode, url, logo, title, serie
FROM episodes
ORDER BY season ASC, episode ASC""",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val url = c.getString(2) ?: ""
                val title = c.getString(4) ?: ""
                val currentSerie = c.getString(5) ?: ""
                val a = normKey(currentSerie)
                val b = normKey(title)
                if (url.isNotBlank() && (want.isBlank() || a.contains(want) || b.contains(want))) {
                    out.add(EpisodeItem(c.getInt(0), c.getInt(1), url, c.getString(3) ?: ""))
                }
            }
        }
        return out
    }

    // Favoritos
    fun isFavorite(type: String, url: String): Boolean {
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT 1 FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url)).use {
            // Returning inside use still closes the cursor.
            return it.moveToFirst()
        }
    }

    /**
     * Returns the new state: true when added, false when removed.
     */
    fun toggleFavorite(type: String, name: String, logo: String, url: String, category: String): Boolean {
        val db = dbHelper.writableDatabase
        val cursor = db.rawQuery("SELECT id FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url))
        val exists = cursor.moveToFirst()
        cursor.close()
        if (exists) {
            // Removes every row with this type and url, including duplicates.
            db.execSQL("DELETE FROM favorites WHERE tipo=? AND url=?", arrayOf(type, url))
            return false
        }
        val cv = ContentValues().apply {
            put("tipo", type)
            put("nome", name)
            put("logo", logo)
            put("url", url)
            put("category", category)
            put("criado_em", System.currentTimeMillis())
        }
        db.insert("favorites", null, cv)
        return true
    }

    fun listFavoriteSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, category FROM favorites WHERE tipo='series' ORDER BY nome COLLATE NOCASE", null).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                // Names equal after normalization collapse into one entry. The first in name order
                // wins.
                val k = normKey(name)
                if (seen.contains(k)) continue
                seen.add(k)
                out.add(SeriesItem(name, c.getString(1) ?: "", c.getString(2) ?: ""))
            }
        }
        return out
    }

    fun listFavoriteLive(): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        val seen = HashSet<String>()
        // The LEFT JOIN keeps favorites whose channel is no longer in live. The favorite's own
        // logo wins over the channel's, the channel's category wins over the saved one, and a
        // missing channel gives stream_id 0.
        val sql = """SELECT
                f.nome,
                COALESCE(NULLIF(f.logo, ''), l.logo, '') AS logo,
                f.url,
                COALESCE(l.epg, '') AS epg,
                COALESCE(NULLIF(l.category, ''), f.category, '') AS category,
                COALESCE(l.stream_id, 0) AS stream_id
              FROM favorites f
              LEFT JOIN live l ON l.url = f.url
              WHERE f.tipo='live'
              ORDER BY f.nome COLLATE NOCASE"""
        db.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                // Several live rows sharing one url give several joined rows. Only the first per
                // normalized name is kept.
                val k = normKey(name)
                if (seen.contains(k)) continue
                seen.add(k)
                out.add(liveItem(
                    name = name,
                    logo = c.getString(1) ?: "",
                    url = url,
                    epg = c.getString(3) ?: "",
                    category = c.getString(4) ?: "",
                    streamId = cursorStreamId(c, 5)
                ))
            }
        }
        return out
    }

}
