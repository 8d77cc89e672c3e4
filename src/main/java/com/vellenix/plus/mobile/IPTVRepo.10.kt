package com.vellenix.plus.mobile

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import org.json.JSONArray
import java.util.Locale

// This file shows part 10 of 12 of the IPTVRepo class. It holds the database read
// helpers for related movies, live channels, posters and series details, plus the
// table-clearing and category-ordering maintenance helpers. It uses these members
// declared in the other parts:
// private fun normKey(s: String): String
// private fun cursorStreamId(cursor: Cursor, index: Int): Int
// private fun liveItem(name: String, logo: String, url: String, epg: String, category: String, streamId: Int): LiveItem
// companion object
class IPTVRepo(context: Context) {

    private val dbHelper = IPTVDb(context)

    private val prefsIptv: SharedPreferences =
        context.applicationContext.getSharedPreferences("iptv_cache", Context.MODE_PRIVATE)

    private fun getRelatedMoviesFromDb(title: String, limit: Int): List<MovieItem> {
        return try {
            val cleanTitle = title.trim()
            if (cleanTitle.isBlank()) return emptyList()

            val db = dbHelper.readableDatabase

            // Lowercasing uses the device locale, and then anything outside ASCII a-z, 0-9 and
            // space becomes a space, so accented letters split words apart. For example, "The Dark
            // Knight Rises 2012" gives the keywords dark, knight, rises, 2012.
            val normalized = cleanTitle
                .lowercase(Locale.getDefault())
                .replace("[^a-z0-9 ]".toRegex(), " ")

            // Keeps only words of at least four characters, drops repeats and uses the first four
            // left, so short words like "the" never widen the match.
            val keywords = normalized.split(" ")
                .map { it.trim() }
                .filter { it.length >= 4 }
                .distinct()
                .take(4)

            if (keywords.isEmpty()) return emptyList()

            val whereBuilder = StringBuilder()
            val args = ArrayList<String>()

            // The keywords are joined with OR, so a movie matching any single keyword is returned.
            keywords.forEach { word ->
                if (whereBuilder.isNotEmpty()) whereBuilder.append(" OR ")
                whereBuilder.append("name LIKE ? COLLATE NOCASE")
                args.add("%$word%")
            }

            // RANDOM ordering means each call can return a different set. The LIMIT is applied
            // before blank rows and repeated names are dropped, so the result can be shorter than
            // limit.
            val cursor = db.rawQuery(
                """
            SELECT name, logo, url, category
            FROM movies
            WHERE (${whereBuilder})
            ORDER BY RANDOM()
            LIMIT $limit
            """.trimIndent(),
                args.toTypedArray()
            )

            val result = ArrayList<MovieItem>()
            val seen = HashSet<String>()

            cursor.use {
                while (it.moveToNext()) {
                    val name = it.getString(0).orEmpty()
                    val url = it.getString(2).orEmpty()

                    if (name.isBlank() || url.isBlank()) continue

                    val key = normKey(name)
                    if (seen.contains(key)) continue

                    seen.add(key)

                    result.add(
                        MovieItem(
                            name = name,
                            logo = it.getString(1).orEmpty(),
                            url = url,
                            category = it.getString(3).orEmpty()
                        )
                    )
                }
            }

            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun getChannelUrlByNameAndQuality(name: String): String? {
        val db = dbHelper.readableDatabase

        // There is no ORDER BY, so when several channels match, which one is checked first depends
        // on the database.
        val cursor = db.rawQuery(
            """
        SELECT name, url
        FROM live
        WHERE name LIKE ? COLLATE NOCASE
        """.trimIndent(),
            arrayOf("%${name.trim()}%")
        )

        cursor.use {
            while (it.moveToNext()) {
                val dbName = it.getString(0).orEmpty()
                val url = it.getString(1).orEmpty()

                // Only a name carrying an HD, FHD or SD tag in any case is accepted. Matches
                // without a tag are skipped, and the method returns null if none has one.
                if (
                    dbName.contains("HD", true) ||
                    dbName.contains("FHD", true) ||
                    dbName.contains("SD", true)
                ) {
                    return url
                }
            }
        }

        return null
    }

    fun listContinueWatchingLive(limit: Int = 80): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        val seen = HashSet<String>()

        // The logo saved in continue_watching wins unless it is empty. The category comes from the
        // live table when present. Entries with no live row with the same url get epg "" and
        // stream_id 0.
        db.rawQuery(
            """
    SELECT
        cw.nome,
        COALESCE(NULLIF(cw.logo, ''), l.logo, '') AS logo,
        cw.url,
        COALESCE(NULLIF(l.category, ''), cw.category, '') AS category,
        COALESCE(l.epg, '') AS epg,
        COALESCE(l.stream_id, 0) AS stream_id
    FROM continue_watching cw
    LEFT JOIN live l ON l.url = cw.url
    WHERE cw.tipo='live'
    ORDER BY cw.last_watched DESC
    LIMIT ?
    """.trimIndent(),
            arrayOf(limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val category = c.getString(3) ?: ""

                if (name.isBlank() || url.isBlank()) continue

                // Rows arrive newest first, so this keeps the most recently watched entry for each
                // name. It also removes duplicates caused by several live rows sharing a url in
                // the join.
                val key = normKey(name)
                if (seen.contains(key)) continue

                seen.add(key)

                out.add(
                    liveItem(
                        name = name,
                        logo = logo,
                        url = url,
                        epg = c.getString(4) ?: "",
                        category = category,
                        streamId = cursorStreamId(c, 5)
                    )
                )
            }
        }

        return out
    }

    /**
     * Unlike the continue-watching list, channels with repeated names are not removed here.
     */
    fun listAllLiveChannels(): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live ORDER BY name COLLATE NOCASE",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val epg = c.getString(3) ?: ""
                val cat = c.getString(4) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                out.add(liveItem(name, logo, url, epg, cat, cursorStreamId(c, 5)))
            }
        }
        return out
    }

    /**
     * Offset paging over a name-sorted list. Rows with a blank name are skipped after LIMIT, so a
     * batch shorter than limit does not by itself mean the end of the data.
     */
    fun getMoviePostersBatch(offset: Int, limit: Int = 15): List<Pair<String, String>> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<Pair<String, String>>(limit)
        db.rawQuery(
            """
            SELECT name, poster
            FROM movies
            WHERE poster IS NOT NULL AND poster <> ''
            ORDER BY name COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            arrayOf(limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""
                if (name.isBlank() || poster.isBlank()) continue
                out.add(Pair(name, poster))
            }
        }
        return out
    }

    fun getSeriesFullInfo(serie: String): SeriesInfoFull? {
        return try {
            val db = dbHelper.readableDatabase

            // If the series is missing from the table, all three fields come back empty instead of
            // failing.
            val base = db.rawQuery(
                "SELECT serie, poster, category FROM series WHERE serie=? LIMIT 1",
                arrayOf(serie)
            ).use { c -> if (c.moveToFirst()) Triple(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "") else Triple("", "", "") }

            val name = base.first
            var poster = base.second
            val category = base.third

            // The cached JSON is scanned on every call and matched by name ignoring case. A parse
            // error ends in the catch and returns null.
            val raw = prefsIptv.getString("cache_series_json", "[]") ?: "[]"
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (o.optString("name", "").equals(name, ignoreCase = true)) {
                    val plot = o.optString("plot", "")
                    val rating = o.optDouble("rating_5based", 0.0).toFloat()
                    val backdropArr = o.optJSONArray("backdrop_path")
                    val backdrop = if (backdropArr != null && backdropArr.length() > 0) backdropArr.optString(0, "") else ""

                    // The poster from the database takes priority. The JSON cover is used only
                    // when the database poster is blank.
                    if (poster.isBlank()) poster = o.optString("cover", "")

                    return SeriesInfoFull(
                        name = name,
                        poster = poster,
                        category = category,
                        plot = plot,
                        rating5 = rating,
                        backdrop = backdrop
                    )
                }
            }

            SeriesInfoFull(name, poster, category, "", 0f, "")
        } catch (_: Exception) {
            null
        }
    }

    fun clearAllTables() {
        val db = dbHelper.writableDatabase
        // Everything is cleared in one transaction, so the tables end up either all emptied or all
        // untouched.
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg_agendamentos", null, null)
            db.delete("continue_watching", null, null)
            db.delete("jogos_cache", null, null)
            db.delete("episodes_watched", null, null)

            db.setTransactionSuccessful()
            // This runs after the transaction is marked successful, so endTransaction still
            // commits if it throws.
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    private fun ensureTextColumn(
        db: SQLiteDatabase,
        table: String,
        column: String,
        declaration: String
    ) {
        try {
            val exists = db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                val nameIdx = c.getColumnIndex("name")
                var found = false
                while (c.moveToNext()) {
                    if (nameIdx >= 0 && column.equals(c.getString(nameIdx), ignoreCase = true)) {
                        found = true
                        break
                    }
                }
                found
            }

            if (!exists) {
                db.execSQL("ALTER TABLE $table ADD COLUMN $column $declaration")
            }
        } catch (e: Exception) {
            Log.w("IPTVRepo", "Falha não fatal migrando $table.$column", e)
        }
    }

    private fun saveCategoryOrderWithIds(orderTable: String, categories: List<Pair<String, String>>) {
        // An empty list returns early and leaves the stored order unchanged.
        if (categories.isEmpty()) return
        val db = dbHelper.writableDatabase

        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $orderTable (
                nome TEXT PRIMARY KEY,
                category_id TEXT DEFAULT '',
                posicao INTEGER
            )
            """.trimIndent()
        )

        // This is needed for order tables created before category_id existed, because CREATE TABLE
        // IF NOT EXISTS won't alter them.
        ensureTextColumn(db, orderTable, "category_id", "TEXT DEFAULT ''")

        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM $orderTable")

            // The position is the index in the input list, so a skipped blank name leaves a gap,
            // for example 0, 2, 3. A repeated name keeps the id and position of its last
            // occurrence.
            categories.forEachIndexed { index, pair ->
                val categoryId = pair.first.trim()
                val nome = pair.second.trim()
                if (nome.isBlank()) return@forEachIndexed

                db.execSQL(
                    "INSERT OR REPLACE INTO $orderTable(nome,category_id,posicao) VALUES(?,?,?)",
                    arrayOf(nome, categoryId, index)
                )
            }

            db.setTransactionSuccessful()
            invalidateFastCache()
        } catch (_: Exception) {
        } finally {
            db.endTransaction()
        }
    }

    private fun repairSourceCategoriesAndCounts(
        db: SQLiteDatabase,
        sourceTable: String,
        orderTable: String,
        countTable: String
    ) {
        try {
            // Sempre que o item tem um category_id presente no mapa de ordem,
            // sobrescrevemos a categoria do item pelo nome registrado no mapa.
            db.execSQL(
                """
                UPDATE $sourceTable
                SET category = (
                    SELECT nome FROM $orderTable
                    WHERE $orderTable.category_id = $sourceTable.category_id
                    LIMIT 1
                )
                WHERE TRIM(COALESCE(category_id, '')) <> ''
                  AND EXISTS (
                    SELECT 1 FROM $orderTable
                    WHERE $orderTable.category_id = $sourceTable.category_id
                      AND TRIM(COALESCE(nome, '')) <> ''
                  )
                """.trimIndent()
            )
        } catch (_: Exception) {
        }

        // This runs even if the remap above failed. Rows are grouped by trimmed category.
        // category_id is not aggregated, so SQLite takes it from some row in the group, while
        // posicao is the smallest in the group.
        try {
            db.execSQL("DELETE FROM $countTable")
            db.execSQL(
                """
                INSERT OR REPLACE INTO $countTable(category, category_id, total, posicao)
                SELECT TRIM(COALESCE(category, '')) AS category,
                       COALESCE(NULLIF(category_id, ''), '') AS category_id,
                       COUNT(1) AS total,
                       MIN(COALESCE(posicao, 0)) AS posicao
                FROM $sourceTable
                WHERE TRIM(COALESCE(category, '')) <> ''
                GROUP BY TRIM(COALESCE(category, ''))
                HAVING total > 0
                """.trimIndent()
            )
        } catch (_: Exception) {
        }
    }

}
