package com.vellenix.plus

import android.content.ContentValues
import android.database.sqlite.SQLiteStatement
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.util.Locale

// This part of the IPTVRepo class holds the repository's
// queries for related movies, category lists, live channels, posters, series
// details and the saved category orders, plus a few single-item lookups.
//
// Members used here but declared in other parts of the class:
// private fun xtreamGet(url: String): String
// private fun getSavedSession(): AuthSessionManager.Credentials
// private fun buildLiveItem(nome: String, logo: String, url: String, epg: String, categoria: String, streamIdRaw: String, epgChannelIdRaw: String, categoryIdRaw: String): LiveItem
// fun catalogContentTitleKey(title: String): String
// fun listContinueWatchingLivePage(offset: Int, limit: Int): List<LiveItem>
// private fun ensureFastCatalogOpenIndexes()
class IPTVRepo(
    private val dbHelper: IPTVDb
) {

    private fun getRelatedMoviesFromDb(
        title: String,
        limit: Int = 24
    ): List<MovieItem> {

        val out = ArrayList<MovieItem>()

        return try {

            val clean = title.trim()
            if (clean.isBlank()) return emptyList()

            val db = dbHelper.readableDatabase

            // Only ASCII letters, digits and spaces survive, and words under 4 characters are
            // dropped. At most 4 distinct tokens are kept, so "The Dark Knight Rises" gives dark,
            // knight and rises.
            val tokens = clean.lowercase(Locale.getDefault())
                .replace(Regex("[^a-z0-9 ]"), " ")
                .split(" ")
                .map { it.trim() }
                .filter { it.length >= 4 }
                .distinct()
                .take(4)

            if (tokens.isEmpty()) return emptyList()

            val where = StringBuilder()
            val args = ArrayList<String>()

            // Tokens are joined with OR, so a movie sharing any one token with the title counts as
            // related. The source title itself can match too.
            tokens.forEachIndexed { index, token ->
                if (index > 0) where.append(" OR ")
                where.append("name LIKE ? COLLATE NOCASE")
                args.add("%$token%")
            }

            val sql = """
        SELECT name, logo, url, category, movie_id
        FROM movies
        WHERE ($where)
        ORDER BY RANDOM()
        LIMIT $limit
        """.trimIndent()

            db.rawQuery(sql, args.toTypedArray()).use { cursor ->

                // One entry per normalized title key.
                val seen = HashSet<String>()

                while (cursor.moveToNext()) {

                    val nome = cursor.getString(0) ?: ""
                    val url = cursor.getString(2) ?: ""

                    if (nome.isBlank() || url.isBlank()) continue

                    val key = catalogContentTitleKey(nome)

                    if (seen.contains(key)) continue

                    seen.add(key)

                    out += MovieItem(
                        nome,
                        cursor.getString(1) ?: "",
                        url,
                        cursor.getString(3) ?: "",
                        cursor.getString(4) ?: ""
                    )
                }
            }

            out

        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * If a call or the parse fails, whatever categories were read before the failure are returned.
     * An incomplete session or a blank body gives an empty list.
     */
    fun listMovieCategoriesFromXtream(): List<String> {
        val out = ArrayList<String>()

        try {
            val profile = getSavedSession()
            val dns = profile.dns
            val user = profile.username
            val pass = profile.password

            if (!profile.isComplete) return emptyList()

            val json = xtreamGet(
                XtreamUrlBuilder.playerApi(
                    dns = dns,
                    user = user,
                    pass = pass,
                    action = "get_vod_categories"
                )
            )

            if (json.isBlank()) return emptyList()

            val arr = JSONArray(json)

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // getString throws when category_name is missing, which stops the loop and keeps
                // the names read so far.
                out.add(obj.getString("category_name"))
            }

        } catch (_: Exception) {}

        return out
    }

    fun listSeriesCategoriesFromXtream(): List<String> {
        val out = ArrayList<String>()
        try {
            val profile = getSavedSession()
            val dns = profile.dns
            val user = profile.username
            val pass = profile.password

            if (!profile.isComplete) return emptyList()

            val json = xtreamGet(
                XtreamUrlBuilder.playerApi(
                    dns = dns,
                    user = user,
                    pass = pass,
                    action = "get_series_categories"
                )
            )

            if (json.isBlank()) return emptyList()

            val arr = JSONArray(json)

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                out.add(obj.getString("category_name"))
            }

        } catch (_: Exception) {}

        return out
    }

    fun listLiveCategoriesFromXtream(): List<String> {
        val out = ArrayList<String>()

        try {
            val profile = getSavedSession()
            val dns = profile.dns
            val user = profile.username
            val pass = profile.password

            if (!profile.isComplete) return emptyList()

            val json = xtreamGet(
                XtreamUrlBuilder.playerApi(
                    dns = dns,
                    user = user,
                    pass = pass,
                    action = "get_live_categories"
                )
            )

            if (json.isBlank()) return emptyList()

            val arr = JSONArray(json)

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                out.add(obj.getString("category_name"))
            }

        } catch (_: Exception) {}

        return out
    }

    /**
     * Row order is not fixed. The first name containing "HD" or "SD", in any case, wins. Null
     * means no such row.
     */
    fun getChannelUrlByNameAndQuality(name: String): String? {

        val db = dbHelper.readableDatabase

        db.rawQuery(
            """
        SELECT name, url
        FROM live
        WHERE name LIKE ? COLLATE NOCASE
        """.trimIndent(),
            arrayOf("%${name.trim()}%")
        ).use { c ->

            while (c.moveToNext()) {

                val foundName = c.getString(0) ?: ""
                val url = c.getString(1) ?: ""

                if (foundName.contains("HD", true) ||
                    foundName.contains("FHD", true) ||
                    foundName.contains("SD", true)
                ) {
                    return url
                }
            }
        }

        return null
    }

    fun listContinueWatchingLive(limit: Int = 80): List<LiveItem> {
        return listContinueWatchingLivePage(0, limit)
    }

    fun listAllLiveChannels(): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()

        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live ORDER BY name COLLATE NOCASE",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val epg  = c.getString(3) ?: ""
                // Rows without a name or URL are skipped.
                if (nome.isNotBlank() && url.isNotBlank()) {
                    out += buildLiveItem(
                        nome, logo, url, epg,
                        c.getString(4) ?: "",
                        c.getString(5) ?: "",
                        c.getString(6) ?: "",
                        c.getString(7) ?: ""
                    )
                }
            }
        }

        return out
    }
    /**
     * The paging stays stable only because of ORDER BY name. Blank names are filtered after LIMIT,
     * so a page can be short while more rows still follow.
     */
    fun getMoviePostersBatch(
        offset: Int,
        limit: Int = 15
    ): List<Pair<String,String>> {

        val db = dbHelper.readableDatabase
        val result = ArrayList<Pair<String,String>>(limit)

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

                if (name.isNotBlank() && poster.isNotBlank()) {
                    result += name to poster
                }
            }
        }

        return result
    }

    /**
     * Null means no row matched or the query failed. The match ignores case and returns only the
     * first row.
     */
    fun getSeriesFullInfo(serie: String): SeriesInfoFull? {
        return try {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT serie, COALESCE(NULLIF(poster,''), logo, ''), category, " +
                    "COALESCE(plot,''), COALESCE(rating,''), COALESCE(backdrop,'') " +
                    "FROM series WHERE serie=? COLLATE NOCASE LIMIT 1",
            arrayOf(serie)
        ).use { c ->
            if (!c.moveToFirst()) return null
            SeriesInfoFull(
                c.getString(0) ?: "",
                c.getString(1) ?: "",
                c.getString(2) ?: "",
                c.getString(3) ?: "",
                (c.getString(4) ?: "").toFloatOrNull() ?: 0f,
                c.getString(5) ?: ""
            )
        }
      } catch (_: Exception) { null }
    }

    /**
     * All listed tables are emptied in one transaction, so either every delete applies or none
     * does. The category order tables are left untouched.
     */
    fun clearAllTables() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg", null, null)
            db.delete("epg_agendamentos", null, null)
            db.delete("continue_watching", null, null)
            db.delete("jogos_cache", null, null)
            db.delete("episodes_watched", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Delete and inserts share a transaction, so a failure keeps the previous order. Positions are
     * 0-based list indexes.
     */
    fun saveLiveCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        var st: SQLiteStatement? = null
        try {
            db.execSQL("DELETE FROM live_categories_order")

            st = db.compileStatement(
                "INSERT INTO live_categories_order(nome, posicao) VALUES(?,?)"
            )

            for (i in lista.indices) {
                st?.clearBindings()
                st?.bindString(1, lista[i])
                st?.bindLong(2, i.toLong())
                st?.executeInsert()
            }

            db.setTransactionSuccessful()
        } finally {
            // The statement is closed only after the transaction ends, and any error from close is
            // ignored.
            db.endTransaction()

            try {
                st?.close()
            } catch (_: Exception) {}
        }
    }

    fun saveSeriesCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase

        // The table is created outside the transaction, so it exists even when the rewrite below
        // rolls back.
        db.execSQL("""
        CREATE TABLE IF NOT EXISTS series_categories_order (
            nome TEXT PRIMARY KEY,
            posicao INTEGER
        )
    """.trimIndent())

        db.beginTransaction()
        try {

            db.execSQL("DELETE FROM series_categories_order")

            lista.forEachIndexed { index, nome ->
                db.execSQL(
                    "INSERT INTO series_categories_order(nome,posicao) VALUES(?,?)",
                    arrayOf(nome, index)
                )
            }

            db.setTransactionSuccessful()

        } finally {
            db.endTransaction()
        }
    }

    fun getSeriesIdByName(name: String): String? {
        // 1. Tenta DB local primeiro
        val fromDb: String? = try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                "SELECT series_id FROM series WHERE serie=? LIMIT 1",
                arrayOf(name)
            ).use { c ->
                if (c.moveToFirst()) {
                    val sid = c.getString(0) ?: ""
                    if (sid.isNotBlank()) sid else null
                } else null
            }
        } catch (_: Exception) { return null }

        if (fromDb != null) return fromDb

        // 2. Busca na API get_series
        return try {
            val profile = getSavedSession()
            val dns = profile.dns
            val user = profile.username
            val pass = profile.password

            if (!profile.isComplete) return null

            val url = XtreamUrlBuilder.playerApi(
                dns = dns,
                user = user,
                pass = pass,
                action = "get_series"
            )

            val client = OkHttpClient()
            val response = client.newCall(
                Request.Builder().url(url).build()
            ).execute()

            // An HTTP error status gives null, and so does any exception below.
            if (!response.isSuccessful) return null

            // A missing body is read as an empty array, which yields null.
            val json = response.body?.string() ?: "[]"
            val array = JSONArray(json)
            val nameLower = name.lowercase()

            var foundSid: String? = null
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val entryName = obj.optString("name", "").lowercase()

                // This is a case-insensitive substring match and the first entry wins. "Lost"
                // would also match "Lost in Space".
                if (entryName.contains(nameLower)) {
                    foundSid = obj.optString("series_id", "")
                    break
                }
            }

            if (foundSid != null && foundSid.isNotBlank()) {
                // 3. Salva no DB para próxima vez
                val cv = ContentValues()
                cv.put("series_id", foundSid)
                // The id is cached only on rows whose serie equals the name exactly, so a later
                // call finds it in the database.
                dbHelper.writableDatabase.update(
                    "series",
                    cv,
                    "serie=?",
                    arrayOf(name)
                )
                return foundSid
            }

            null

        } catch (_: Exception) { null }
    }

    fun getMovieById(movieId: String): MovieItem? {

        // This has to run before the lookup.
        ensureFastCatalogOpenIndexes()
        val db = dbHelper.readableDatabase

        db.rawQuery(
            """
        SELECT name, logo, url, category, movie_id
        FROM movies
        WHERE movie_id=?
        LIMIT 1
        """.trimIndent(),
            arrayOf(movieId)
        ).use {

            // Null means no movie with this id. Null columns become empty strings.
            return if (it.moveToFirst()) {
                MovieItem(
                    it.getString(0) ?: "",
                    it.getString(1) ?: "",
                    it.getString(2) ?: "",
                    it.getString(3) ?: "",
                    it.getString(4) ?: ""
                )
            } else null
        }
    }
}
