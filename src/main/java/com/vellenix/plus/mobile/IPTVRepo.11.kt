package com.vellenix.plus.mobile

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import okhttp3.Request
import org.json.JSONArray

class IPTVRepo(
    private val appCtx: Context,
    private val dbHelper: IPTVDb,
    private val prefsIptv: SharedPreferences
) {

    // busca o category_id de uma categoria pelo nome: primeiro nas contagens, depois na ordem salva
    private fun lookupCategoryIdForName(
        db: SQLiteDatabase,
        orderTable: String,
        countsTable: String,
        name: String
    ): String {
        // The counts table is checked first, then the saved order. Names match case-insensitively
        // and rows with a blank category_id are skipped. A failed query, such as a missing table,
        // is ignored and the next source is tried.
        val n = name.trim()
        if (n.isBlank()) return ""

        try {
            db.rawQuery(
                "SELECT category_id FROM " + countsTable +
                    " WHERE category=? COLLATE NOCASE AND TRIM(COALESCE(category_id,''))<>'' LIMIT 1",
                arrayOf(n)
            ).use { cur ->
                if (cur.moveToFirst()) return cur.getString(0)?.trim() ?: ""
            }
        } catch (_: Exception) {
        }

        try {
            db.rawQuery(
                "SELECT category_id FROM " + orderTable +
                    " WHERE nome=? COLLATE NOCASE AND TRIM(COALESCE(category_id,''))<>'' LIMIT 1",
                arrayOf(n)
            ).use { cur ->
                if (cur.moveToFirst()) return cur.getString(0)?.trim() ?: ""
            }
        } catch (_: Exception) {
        }

        // An empty string means no id is known. The category is still saved, with an empty
        // category_id.
        return ""
    }

    // ================== CATEGORIAS AO VIVO ==================
    fun saveLiveCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS live_categories_order (\n" +
                "    nome TEXT PRIMARY KEY,\n" +
                "    category_id TEXT DEFAULT '',\n" +
                "    posicao INTEGER\n" +
                ")"
        )

        // The id lookups must run inside the transaction and before the DELETE, because the order
        // table itself is the second lookup source. Deleting first would drop every saved
        // category_id that is not also in the counts table.
        db.beginTransaction()
        try {
            // preserva category_id existente por nome (contagens ou ordem salva)
            val keepById = HashMap<String, String>()
            lista.forEach { nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEach
                keepById[n] = lookupCategoryIdForName(db, "live_categories_order", "live_category_counts", n)
            }

            db.execSQL("DELETE FROM live_categories_order")

            // The position is the index in the caller's list, so blank entries leave gaps: ["A", "
            // ", "B"] stores A at 0 and B at 2. Names that repeat after trimming keep only their
            // last index: ["A", "B", "A"] leaves A at 2.
            lista.forEachIndexed { index, nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEachIndexed
                val cid = keepById[n].orEmpty()
                db.execSQL(
                    "INSERT OR REPLACE INTO live_categories_order(nome,category_id,posicao) VALUES(?,?,?)",
                    arrayOf<Any>(n, cid, index)
                )
            }

            repairSourceCategoriesAndCounts(
                db,
                sourceTable = "live",
                orderTable = "live_categories_order",
                countsTable = "live_category_counts"
            )

            // Any exception before this line rolls back the delete, the inserts and the repair
            // together, so the old order survives.
            db.setTransactionSuccessful()
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    // ================== CATEGORIAS DE SÉRIES ==================
    fun saveSeriesCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS series_categories_order (\n" +
                "    nome TEXT PRIMARY KEY,\n" +
                "    category_id TEXT DEFAULT '',\n" +
                "    posicao INTEGER\n" +
                ")"
        )

        db.beginTransaction()
        try {
            // preserva category_id existente por nome (contagens ou ordem salva)
            val keepById = HashMap<String, String>()
            // Same sequence as the live categories: look up ids, delete, reinsert, repair, commit.
            lista.forEach { nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEach
                keepById[n] = lookupCategoryIdForName(db, "series_categories_order", "series_category_counts", n)
            }

            db.execSQL("DELETE FROM series_categories_order")

            lista.forEachIndexed { index, nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEachIndexed
                val cid = keepById[n].orEmpty()
                db.execSQL(
                    "INSERT OR REPLACE INTO series_categories_order(nome,category_id,posicao) VALUES(?,?,?)",
                    arrayOf<Any>(n, cid, index)
                )
            }

            repairSourceCategoriesAndCounts(
                db,
                sourceTable = "series",
                orderTable = "series_categories_order",
                countsTable = "series_category_counts"
            )

            db.setTransactionSuccessful()
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    fun getSeriesIdByName(name: String): String? {
        try {
            val host = prefsIptv.getString("host", "") ?: ""
            val user = prefsIptv.getString("user", "") ?: ""
            val pass = prefsIptv.getString("pass", "") ?: ""
            // Missing credentials return null without touching the network.
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return null
            val url = BaseUrl.playerApiUrl(host, user, pass, "get_series")
            val req = Request.Builder().url(url).build()
            // This is a blocking call, so it cannot run on the Android main thread.
            val resp = AppHttp.client.newCall(req).execute()
            if (!resp.isSuccessful) return null
            val json = resp.body?.string() ?: "[]"
            val arr = JSONArray(json)
            // This is a case-insensitive substring match, and the first series in server order
            // wins. An empty name matches every item, so it returns the first series.
            val needle = name.lowercase()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val sName = item.optString("name", "")
                if (sName.lowercase().contains(needle)) return item.optString("series_id")
            }
        } catch (e: Exception) {
        }
        // Null covers every failure: HTTP errors, a body that is not a JSON array, and no match.
        return null
    }

    fun saveSeriesInfoCache(seriesId: String, json: String) {
        try {
            // Entries are keyed by seriesId, and a new value overwrites the old one. Write errors
            // are dropped.
            mobileSharedPreferences(appCtx, "series_info_cache", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString(seriesId, json)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Returns "" when nothing is cached or reading fails.
     */
    fun getSeriesInfoCache(seriesId: String): String {
        return try {
            mobileSharedPreferences(appCtx, "series_info_cache", android.content.Context.MODE_PRIVATE)
                .getString(seriesId, "") ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    // ================== CATEGORIAS DE FILMES ==================
    fun saveMovieCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS movie_categories_order (\n" +
                "    nome TEXT PRIMARY KEY,\n" +
                "    category_id TEXT DEFAULT '',\n" +
                "    posicao INTEGER\n" +
                ")"
        )

        db.beginTransaction()
        try {
            // preserva category_id existente por nome (contagens ou ordem salva)
            val keepById = HashMap<String, String>()
            // Same sequence as the live categories: look up ids, delete, reinsert, repair, commit.
            lista.forEach { nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEach
                keepById[n] = lookupCategoryIdForName(db, "movie_categories_order", "movie_category_counts", n)
            }

            db.execSQL("DELETE FROM movie_categories_order")

            lista.forEachIndexed { index, nome ->
                val n = nome.trim()
                if (n.isBlank()) return@forEachIndexed
                val cid = keepById[n].orEmpty()
                db.execSQL(
                    "INSERT OR REPLACE INTO movie_categories_order(nome,category_id,posicao) VALUES(?,?,?)",
                    arrayOf<Any>(n, cid, index)
                )
            }

            repairSourceCategoriesAndCounts(
                db,
                sourceTable = "movies",
                orderTable = "movie_categories_order",
                countsTable = "movie_category_counts"
            )

            db.setTransactionSuccessful()
            invalidateFastCache()
        } finally {
            db.endTransaction()
        }
    }

    // ================== SÉRIES (busca local) ==================
    fun getSeriesIdLocal(serie: String): String {
        val db = dbHelper.readableDatabase
        val key = serie.trim()
        if (key.isBlank()) return ""

        // 1) exact match
        db.rawQuery(
            "SELECT series_id FROM series WHERE serie=? LIMIT 1",
            arrayOf(key)
        ).use { cur ->
            if (cur.moveToFirst()) {
                // A row with a blank series_id falls through to the LIKE search.
                val sid = cur.getString(0) ?: ""
                if (sid.isNotBlank()) return sid
            }
        }

        // 2) LIKE fallback
        db.rawQuery(
            "SELECT series_id FROM series WHERE serie LIKE ? COLLATE NOCASE AND series_id IS NOT NULL AND TRIM(series_id)<>'' LIMIT 1",
            arrayOf("%$key%")
        ).use { cur ->
            if (cur.moveToFirst()) {
                val sid = cur.getString(0) ?: ""
                if (sid.isNotBlank()) return sid
            }
        }

        // 3) normalized key match
        val needle = normKey(key)
        if (needle.isBlank()) return ""
        // At most 5000 rows are scanned. Containment is checked both ways, so a short normalized
        // title can match a longer needle. The first hit in table order wins.
        db.rawQuery(
            "SELECT series_id, serie FROM series WHERE series_id IS NOT NULL AND TRIM(series_id)<>'' LIMIT 5000",
            null
        ).use { cur ->
            while (cur.moveToNext()) {
                val sid = cur.getString(0) ?: ""
                val title = cur.getString(1) ?: ""
                val hay = normKey(title)
                if (hay.isBlank()) continue
                if (hay == needle || hay.contains(needle) || needle.contains(hay)) {
                    return sid
                }
            }
        }

        return ""
    }

    fun getContinuePosition(tipo: String, url: String): Long {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT position FROM continue_watching WHERE tipo=? AND url=? LIMIT 1",
            arrayOf(tipo, url)
        ).use { cur ->
            if (cur.moveToFirst()) return cur.getLong(0)
        }
        // 0 means there is no saved position, so playback starts from the beginning.
        return 0L
    }

    fun salvarHeroCache(title: String?, backdropPath: String?, logoPath: String?) {
        try {
            val db = dbHelper.writableDatabase
            val cv = ContentValues()
            cv.put("title", title)
            // Null paths are stored as "" so readers get empty strings instead of null.
            cv.put("backdrop_path", backdropPath ?: "")
            cv.put("logo_path", logoPath ?: "")
            cv.put("updated_at", System.currentTimeMillis())
            // CONFLICT_REPLACE deletes any row that clashes on a unique key before inserting, so
            // the whole cached entry for it is overwritten.
            db.insertWithOnConflict("hero_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {}
    }

    fun getHeroCache(title: String): Pair<String, String>? {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                "SELECT backdrop_path, logo_path FROM hero_cache WHERE title=? LIMIT 1",
                arrayOf(title)
            ).use { cur ->
                if (cur.moveToFirst()) {
                    Pair(cur.getString(0), cur.getString(1))
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    fun getHeroCacheLike(title: String): Pair<String, String>? {
        return try {
            val db = dbHelper.readableDatabase
            // A blank title gives the pattern "%%", which matches any non-null title and so
            // returns the newest entry.
            val pattern = "%${title.trim()}%"
            db.rawQuery(
                "SELECT backdrop_path, logo_path\n" +
                    "FROM hero_cache\n" +
                    "WHERE title = ? OR title LIKE ? COLLATE NOCASE\n" +
                    "ORDER BY updated_at DESC\n" +
                    "LIMIT 1",
                arrayOf(title.trim(), pattern)
            ).use { cur ->
                if (cur.moveToFirst()) Pair(cur.getString(0), cur.getString(1)) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * This is a fallback that ignores the title and returns the most recently saved entry.
     */
    fun getLatestHeroCache(): Pair<String, String>? {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                "SELECT backdrop_path, logo_path FROM hero_cache ORDER BY updated_at DESC LIMIT 1",
                null
            ).use { cur ->
                if (cur.moveToFirst()) {
                    Pair(cur.getString(0), cur.getString(1))
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

}
