package com.vellenix.plus

import android.content.ContentValues
import java.util.Locale
import org.json.JSONArray

class IPTVRepo(private val dbHelper: IPTVDb) {

    companion object {
        // Shared across repo instances; guarded by adultCatalogSnapshotLock for writes.
        @Volatile
        private var adultCatalogSnapshotCache: AdultCatalogSnapshot? = null
        private val adultCatalogSnapshotLock = Any()
    }

    /**
     * Any query failure returns null, the same as "not found", so callers cannot tell a missing
     * series from a database error.
     */
    fun getSeriesInfoFromDb(serie: String): SeriesInfoFull? {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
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
                """.trimIndent(),
                arrayOf(serie)
            ).use { c ->
                if (c.moveToFirst()) {
                    SeriesInfoFull(
                        serieTitle = c.getString(0) ?: "",
                        posterUrl = c.getString(1) ?: "",
                        category = c.getString(2) ?: "",
                        plot = c.getString(3) ?: "",
                        rating = c.getString(4)?.toFloatOrNull() ?: 0f,
                        backdropUrl = c.getString(5) ?: ""
                    )
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun listEpisodes(serie: String, season: Int): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()

        val cur = db.rawQuery(
            "SELECT season, episode, url, logo, title FROM episodes WHERE serie=? AND season=? ORDER BY episode ASC",
            arrayOf(serie, season.toString())
        )

        cur.use {
            while (it.moveToNext()) {
                val s = it.getInt(0)
                val e = it.getInt(1)
                val u = it.getString(2) ?: ""
                val l = it.getString(3) ?: ""
                // Rows with a blank url are skipped, so the list can have gaps in episode numbers.
                if (u.isNotBlank()) out.add(EpisodeItem(s, e, u, l))
            }
        }

        return out
    }

    fun listEpisodesAllBySerie(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()

        val cur = db.rawQuery(
            """
            SELECT season, episode, url, logo, title
            FROM episodes
            WHERE serie=?
            ORDER BY season ASC, episode ASC
            """.trimIndent(),
            arrayOf(serie)
        )

        cur.use {
            while (it.moveToNext()) {
                val s = it.getInt(0)
                val e = it.getInt(1)
                val u = it.getString(2) ?: ""
                val l = it.getString(3) ?: ""
                if (u.isNotBlank()) out.add(EpisodeItem(s, e, u, l))
            }
        }

        return out
    }

    fun listEpisodesAllBySerieNorm(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<EpisodeItem>()
        // This scans the whole episodes table and filters in memory by normalized key. It cannot
        // be pushed into SQL because the match is on normKey output, not on the raw column.
        val key = normKey(serie)

        val cur = db.rawQuery(
            """
            SELECT season, episode, url, logo, title, serie
            FROM episodes
            ORDER BY season ASC, episode ASC
            """.trimIndent(),
            null
        )

        cur.use {
            while (it.moveToNext()) {
                val s = it.getInt(0)
                val e = it.getInt(1)
                val u = it.getString(2) ?: ""
                val l = it.getString(3) ?: ""
                val t = it.getString(4) ?: ""
                val serDb = it.getString(5) ?: ""
                if (u.isBlank()) continue

                val k1 = normKey(serDb)
                val k2 = normKey(t)

                // A blank key matches every row. Otherwise a row matches when either its serie or
                // its title contains the key, so a short key can pull in episodes of other series.
                if (key.isBlank() || k1.contains(key) || k2.contains(key)) {
                    out.add(EpisodeItem(s, e, u, l))
                }
            }
        }

        return out
    }

    fun isFavorite(type: String, url: String): Boolean {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT 1 FROM favorites WHERE tipo=? AND url=? LIMIT 1",
            arrayOf(type, url)
        ).use { c ->
            return c.moveToFirst()
        }
    }

    /**
     * Retorna:
     * - true  => virou FAVORITO
     * - false => REMOVIDO dos favoritos
     */
    fun toggleFavorite(type: String, name: String, logo: String, url: String, category: String): Boolean {
        val db = dbHelper.writableDatabase

        // Existence, delete and insert are all keyed on tipo plus url. The delete removes every
        // matching row, not just the first.
        val exists = db.rawQuery(
            "SELECT id FROM favorites WHERE tipo=? AND url=? LIMIT 1",
            arrayOf(type, url)
        ).use { it.moveToFirst() }

        if (exists) {
            db.execSQL("DELETE FROM favorites WHERE tipo=? AND url=?", arrayOf(type, url))
            return false
        } else {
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
    }

    /**
     * The result is a change token, not a time: count plus newest criado_em. For example, 3 rows
     * with a max of 1000 give 1003. Removing one older row gives 1002, so removals also change the
     * token.
     */
    fun getFavoritesChangedAt(): Long {
        val db = dbHelper.readableDatabase
        return try {
            db.rawQuery(
                "SELECT COUNT(1), COALESCE(MAX(criado_em), 0) FROM favorites",
                null
            ).use { c ->
                if (c.moveToFirst()) {
                    val count = c.getLong(0)
                    val maxTs = c.getLong(1)
                    count + maxTs
                } else {
                    0L
                }
            }
        } catch (_: Exception) {
            0L
        }
    }

    fun listFavoriteSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>()
        val seen = HashSet<String>()

        db.rawQuery(
            """
            SELECT nome, logo, category
            FROM favorites
            WHERE tipo IN ('series','serie','episodio','episode','episodes')
            ORDER BY nome COLLATE NOCASE
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val key = catalogContentTitleKey(nome)
                // Dedup is by catalogContentTitleKey. With the NOCASE name order, the first row
                // per key wins and later rows' logo and category are dropped.
                if (seen.contains(key)) continue

                seen.add(key)
                out.add(
                    SeriesItem(
                        serie = nome,
                        poster = c.getString(1) ?: "",
                        category = c.getString(2) ?: ""
                    )
                )
            }
        }

        return out
    }

    fun listLiveCategoriesSmart(): List<String> {
        val dbCategories = try { listLiveCategoriesFast() } catch (_: Exception) { emptyList() }
        // With no local categories, the remote list is returned as is. Otherwise remote only
        // decides the order, and remote-only names are dropped.
        if (dbCategories.isEmpty()) {
            return try { listLiveCategoriesRemoteOrdered() } catch (_: Exception) { emptyList() }
        }

        val remoteCategories = try { listLiveCategoriesRemoteOrdered() } catch (_: Exception) { emptyList() }
        if (remoteCategories.isEmpty()) {
            return dbCategories
        }

        val dbByKey = LinkedHashMap<String, String>(dbCategories.size)
        dbCategories.forEach { category ->
            val clean = category.trim()
            if (clean.isNotBlank()) {
                dbByKey[normalizeCategoryOrderKey(clean)] = clean
            }
        }

        val ordered = ArrayList<String>(dbCategories.size + 8)
        val emitted = HashSet<String>()

        for (remote in remoteCategories) {
            val key = normalizeCategoryOrderKey(remote)
            val dbCategory = dbByKey[key] ?: continue
            if (emitted.add(key)) {
                ordered.add(dbCategory)
            }
        }

        for (dbCategory in dbCategories) {
            val clean = dbCategory.trim()
            if (clean.isBlank()) continue
            if (emitted.add(normalizeCategoryOrderKey(clean))) {
                ordered.add(clean)
            }
        }

        return ordered
    }

    fun listLiveCategoriesRemoteOrdered(): List<String> {
        val out = ArrayList<String>()
        try {
            val saved = getSavedSession()
            val dns = saved.dns
            val user = saved.username
            val pass = saved.password

            if (!saved.isComplete()) {
                return emptyList()
            }

            // The early returns inside this try give an empty list. An exception part way through
            // the loop instead returns whatever was collected so far.
            val url = XtreamUrlBuilder.playerApi(dns, user, pass, "get_live_categories")
            val raw = xtreamGet(url)
            if (raw.isBlank()) {
                return emptyList()
            }

            val arr = JSONArray(raw)
            val seen = HashSet<String>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // category_name is used first, and name is the fallback when it is blank.
                val name = obj.optString("category_name").ifBlank { obj.optString("name") }.trim()
                if (name.isBlank()) continue
                val key = normalizeCategoryOrderKey(name)
                if (seen.add(key)) {
                    out.add(name)
                }
            }
        } catch (_: Exception) {}
        return out
    }

    fun listSeriesCategoriesSmart(): List<String> {
        val dbCategories = try { listSeriesCategories() } catch (_: Exception) { emptyList() }
        if (dbCategories.isEmpty()) {
            return try { listSeriesCategoriesRemoteOrdered() } catch (_: Exception) { emptyList() }
        }

        val remoteCategories = try { listSeriesCategoriesRemoteOrdered() } catch (_: Exception) { emptyList() }
        return mergeCategoriesPreservingRemoteOrder(dbCategories, remoteCategories)
    }

    fun listSeriesCategoriesRemoteOrdered(): List<String> {
        val out = ArrayList<String>()
        try {
            val saved = getSavedSession()
            if (!saved.isComplete()) {
                return emptyList()
            }

            val url = XtreamUrlBuilder.playerApi(saved.dns, saved.username, saved.password, "get_series_categories")
            val raw = xtreamGet(url)
            if (raw.isBlank()) return emptyList()

            val arr = JSONArray(raw)
            val seen = HashSet<String>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("category_name").ifBlank { obj.optString("name") }.trim()
                if (name.isBlank()) continue
                val key = normalizeCategoryOrderKey(name)
                if (seen.add(key)) {
                    out.add(name)
                }
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * Categories present in both lists come first, in remote order. The remaining local categories
     * follow in local order. For example, local [B, A, C] with remote [A, X, B] gives [A, B, C].
     */
    private fun mergeCategoriesPreservingRemoteOrder(
        dbCategories: List<String>,
        remoteCategories: List<String>,
        sendNovelasToEnd: Boolean = false
    ): List<String> {
        val dbByKey = LinkedHashMap<String, String>(dbCategories.size)
        dbCategories.forEach { category ->
            val clean = category.trim()
            if (clean.isNotBlank()) {
                // When two local entries share a key, the later spelling overwrites the earlier.
                // It is only emitted if remote lists that key; otherwise the second loop emits the
                // first spelling.
                dbByKey[normalizeCategoryOrderKey(clean)] = clean
            }
        }

        if (dbByKey.isEmpty()) {
            return emptyList()
        }

        val ordered = ArrayList<String>(dbCategories.size + 8)
        val emitted = HashSet<String>()

        for (remote in remoteCategories) {
            val key = normalizeCategoryOrderKey(remote)
            val dbCategory = dbByKey[key] ?: continue
            if (emitted.add(key)) {
                ordered.add(dbCategory)
            }
        }

        for (dbCategory in dbCategories) {
            val clean = dbCategory.trim()
            if (clean.isBlank()) continue
            if (emitted.add(normalizeCategoryOrderKey(clean))) {
                ordered.add(clean)
            }
        }

        if (!sendNovelasToEnd) {
            return ordered
        }

        // This is a stable partition: non-novela and novela categories each keep their merged
        // order.
        val prioritizedValues = ArrayList<String>(ordered.size)
        val deferredNovelas = ArrayList<String>()
        ordered.forEach { category ->
            if (isNovelaCategory(category)) {
                deferredNovelas.add(category)
            } else {
                prioritizedValues.add(category)
            }
        }

        val final = ArrayList<String>(ordered.size)
        final.addAll(prioritizedValues)
        final.addAll(deferredNovelas)
        return final
    }

    private fun isNovelaCategory(value: String?): Boolean {
        // A null or blank value is never a novela category.
        return value?.trim()?.lowercase(Locale.ROOT)?.contains("novela") == true
    }

    /**
     * Only the patterns are bound as arguments. categoryColumn is spliced into the SQL text, so it
     * must be a column name.
     */
    private fun adultCategorySqlWhere(categoryColumn: String): Pair<String, Array<String>> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        for (pattern in listOf(
            "%adult%",
            "%adulto%",
            "%adultos%",
            "%18+%",
            "%+18%",
            "%18 anos%",
            "%xxx%",
            "%porn%",
            "%porno%",
            "%pornô%",
            "%pornografia%",
            "%sex%",
            "%sexo%",
            "%sexy%",
            "%erotic%",
            "%erotico%",
            "%erotica%",
            "%erótico%",
            "%erótica%",
            "%erótic%",
            "%hentai%",
            "hot",
            "hot %",
            "% hot",
            "% hot %",
            "%playboy%",
            "%onlyfans%",
            "%brazzers%",
            "%redlight%",
            "%penthouse%",
            "%hustler%",
            "%dorcel%",
            "%sextreme%",
            "%vivid%",
            "%venus%"
        )) {
            clauses.add("LOWER(COALESCE($categoryColumn,'')) LIKE ?")
            args.add(pattern)
        }
        // There is one LIKE per pattern, so the args array lines up with the ? marks in the same
        // order.
        return clauses.joinToString(" OR ", prefix = "(", postfix = ")") to args.toTypedArray()
    }

    private fun listAdultCategories(table: String, categoryColumn: String): List<String> {
        val sql = "SELECT $categoryColumn FROM $table " +
            "WHERE TRIM(COALESCE($categoryColumn,'')) <> '' " +
            "GROUP BY $categoryColumn ORDER BY MIN(id) ASC"
        val out = mutableListOf<String>()
        dbHelper.readableDatabase.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                val category = c.getString(0)?.trim().orEmpty()
                // The case-insensitive check collapses variants that differ only in case after
                // trimming, keeping the first one seen.
                if (isAdultCategoryName(category) && out.none { it.equals(category, ignoreCase = true) }) {
                    out.add(category)
                }
            }
        }
        return out
    }

    fun listAdultLiveCategories(): List<String> = listAdultCategories("live", "category")

    fun listAdultMovieCategories(): List<String> = listAdultCategories("movies", "category")

    fun listAdultSeriesCategories(): List<String> = listAdultCategories("series", "category")

    fun peekAdultCatalogSnapshot(): AdultCatalogSnapshot? = adultCatalogSnapshotCache

    fun invalidateAdultCatalogSnapshot() {
        synchronized(adultCatalogSnapshotLock) {
            adultCatalogSnapshotCache = null
        }
    }

}
