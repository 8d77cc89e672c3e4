package com.vellenix.plus

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class IPTVRepo(private val appCtx: Context, private val dbHelper: IPTVDb) {

    fun isAdultCategoryName(value: String?): Boolean {
        return AdultContentManager.isAdultCategory(value)
    }

    private val prefsIptv = appCtx.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    private fun insertEpgData(db: SQLiteDatabase, channelName: String, startTime: Long, endTime: Long, title: String, description: String) {
        val values = ContentValues()
        values.put("channel_name", channelName)
        values.put("start_time", startTime)
        values.put("end_time", endTime)
        values.put("title", title)
        values.put("description", description)
        db.insert("epg", null, values)
    }

    fun insertEPGData(channelName: String, startTime: Long, endTime: Long, title: String, description: String) {
        insertEpgData(dbHelper.writableDatabase, channelName, startTime, endTime, title, description)
    }

    private fun ensureEpgIndexes() {
        try {
            val db = dbHelper.writableDatabase
            // IF NOT EXISTS makes repeated calls cheap. Failures are ignored, since the indexes
            // only affect speed.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_channel_time ON epg(channel_name, start_time, end_time)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_name ON live(name COLLATE NOCASE)")
        } catch (e: Exception) {
        }
    }

    fun getEpgDbUpdatedAt(): Long {
        return try {
            prefsIptv.getLong("epg_db_updated_at", 0L)
        } catch (e: Exception) {
            0L
        }
    }

    fun markEpgDbUpdatedNow() {
        try {
            prefsIptv.edit().putLong("epg_db_updated_at", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
        }
    }

    fun isEpgDbFresh(maxHours: Int = 24): Boolean {
        return try {
            val epgUpdated = getEpgDbUpdatedAt()
            // Zero means the table has never been marked as updated.
            if (epgUpdated <= 0L) return false
            val total = count(dbHelper.readableDatabase, "epg")
            // Needs both a stored time and at least one row. The default of 24 hours is 86,400,000
            // ms, computed as Long.
            total > 0L && (System.currentTimeMillis() - epgUpdated) < (maxHours * 3600000L)
        } catch (e: Exception) {
            false
        }
    }

    fun replaceEpgForChannel(channelName: String, items: List<EPGItem>) {
        // An empty list returns early and keeps the channel's old rows rather than clearing them.
        if (channelName.isBlank() || items.isEmpty()) return
        ensureEpgIndexes()
        val db = dbHelper.writableDatabase
        // Delete and inserts share one transaction, so a failed insert rolls back and the previous
        // programmes remain.
        db.beginTransaction()
        try {
            db.delete("epg", "channel_name=?", arrayOf(channelName))
            items.asSequence()
                .filter { p -> p.startTime > 0L && p.endTime > p.startTime }
                .sortedBy { p -> p.startTime }
                .forEach { p ->
                    insertEpgData(db, channelName, p.startTime, p.endTime, p.title, p.description)
                }
            db.setTransactionSuccessful()
            markEpgDbUpdatedNow()
        } finally { db.endTransaction() }
    }

    fun preloadEpgFromCacheFile(maxProgramsPerChannel: Int = 36): Int {
        ensureEpgIndexes()
        val file = EPGCacheService.epgCacheFile(appCtx)
        if (!file.exists()) return 0
        return try {
            // A read or parse failure here returns 0 before the transaction starts, so existing
            // rows stay untouched.
            val root = JSONObject(file.readText())
            val channels = root.optJSONArray("channels") ?: JSONArray()
            val programmesByChannel = root.optJSONObject("programmes_by_channel") ?: JSONObject()
            val db = dbHelper.writableDatabase
            var inserted = 0
            db.beginTransaction()
            try {
                // Clears the guide for every channel, not only those in the file. A file that
                // yields no programmes leaves the table empty without updating the freshness time.
                db.delete("epg", null, null)
                for (i in 0 until channels.length()) {
                    val channel = channels.optJSONObject(i) ?: continue
                    val id = channel.optString("id", "").trim()
                    val name = channel.optString("name", "").trim()
                    if (id.isBlank() || name.isBlank()) continue
                    // Programmes are keyed by channel id in the file but stored under the channel
                    // name, which is what the lookup methods query.
                    val programmes = programmesByChannel.optJSONArray(id) ?: continue
                    // Cap the number of programmes stored per channel
                    var perChannel = 0
                    for (j in 0 until programmes.length()) {
                        // Only programmes that pass the time check count toward the cap, so
                        // invalid entries do not use up a channel's slots.
                        if (perChannel >= maxProgramsPerChannel) break
                        val programme = programmes.optJSONObject(j) ?: continue
                        val title = programme.optString("title", "").trim()
                        val start = programme.optLong("startTime", 0L)
                        val end = programme.optLong("endTime", 0L)
                        if (start > 0L && end > start) {
                            insertEpgData(db, name, start, end, title, "")
                            inserted++
                            perChannel++
                        }
                    }
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            if (inserted > 0) markEpgDbUpdatedNow()
            inserted
        } catch (e: Exception) {
            0
        }
    }

    private fun queryList(sql: String): List<String> = dbHelper.readableDatabase.rawQuery(sql, null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) ?: "") } }

    fun findLiveChannelByNameLike(name: String): LiveItem? {
        return searchLiveCandidatesByName(name, 1).firstOrNull()
    }

    fun listFavoriteLive(): List<LiveItem> {
        // Only the first 500 favourites are returned.
        return listFavoriteLivePage(0, 500)
    }

    fun listFavoriteMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, url, category FROM favorites WHERE tipo IN ('movie','movies','filme','filmes') ORDER BY criado_em DESC", null).use { c ->
            while (c.moveToNext()) {
                val n = c.getString(0) ?: ""
                val u = c.getString(2) ?: ""
                if (n.isNotBlank() && u.isNotBlank()) {
                    // Rows are read newest first, so the most recent favourite wins when titles
                    // share a key.
                    val key = catalogContentTitleKey(n)
                    if (seen.add(key)) out.add(MovieItem(n, c.getString(1) ?: "", u, c.getString(3) ?: ""))
                }
            }
        }
        return out
    }

    fun listEPGChannels(): List<String> = queryList("SELECT DISTINCT channel_name FROM epg ORDER BY channel_name COLLATE NOCASE")

    fun listEPGByChannel(channelName: String): List<EPGItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EPGItem>()
        db.rawQuery("SELECT title, start_time, end_time, description FROM epg WHERE channel_name=? ORDER BY start_time ASC", arrayOf(channelName)).use { c ->
            while (c.moveToNext()) list.add(EPGItem(c.getString(0) ?: "", c.getLong(1), c.getLong(2), c.getString(3) ?: ""))
        }
        return list
    }

    fun listEPGByChannels(channelNames: List<String>): List<EPGItem> {
        val cleanChannels = channelNames.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (cleanChannels.isEmpty()) return emptyList()
        val db = dbHelper.readableDatabase
        // Window from 6 hours ago to 36 hours ahead
        val now = System.currentTimeMillis()
        val start = now - (6 * 3600_000L)
        val end = now + (36L * 3600_000L)
        // Returns the guide of the first channel name that has programmes
        for (ch in cleanChannels.take(20)) {
            val out = mutableListOf<EPGItem>()
            // The two bounds keep any programme that overlaps the window even partly, such as one
            // that began 7 hours ago and is still running.
            db.rawQuery("SELECT title, start_time, end_time, description FROM epg WHERE channel_name = ? COLLATE NOCASE AND end_time >= ? AND start_time <= ? ORDER BY start_time ASC LIMIT 120", arrayOf(ch, start.toString(), end.toString())).use { c ->
                while (c.moveToNext()) {
                    val s = c.getLong(1)
                    val e = c.getLong(2)
                    if (s > 0L && e > s) out.add(EPGItem(c.getString(0) ?: "", s, e, c.getString(3) ?: ""))
                }
            }
            if (out.isNotEmpty()) return out
        }
        return emptyList()
    }

    fun searchEPG(query: String): List<EPGItem> {
        val q = query.trim()
        // A blank query becomes "%%" and matches every title, up to 500 rows.
        val pattern = "%$q%"
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EPGItem>()
        db.rawQuery("SELECT title, start_time, end_time, description FROM epg WHERE title LIKE ? COLLATE NOCASE ORDER BY start_time ASC LIMIT 500", arrayOf(pattern)).use { c ->
            while (c.moveToNext()) list.add(EPGItem(c.getString(0) ?: "", c.getLong(1), c.getLong(2), c.getString(3) ?: ""))
        }
        return list
    }

    fun getEPGAtual(channelName: String): EPGItem? {
        // Compared against the local wall-clock time
        val now = System.currentTimeMillis()
        // Shifts the current instant by the device zone offset before comparing, so in a zone at
        // UTC-3 the lookup uses now minus 10,800,000 ms. listEPGByChannels applies no such shift.
        val local = now + TimeZone.getDefault().getOffset(now)
        
        val db = dbHelper.readableDatabase

        db.rawQuery("SELECT title, start_time, end_time, description FROM epg WHERE channel_name = ? AND start_time <= ? AND end_time > ? ORDER BY start_time DESC LIMIT 1", arrayOf(channelName, "$local", "$local")).use { c ->
            if (c.moveToFirst()) return EPGItem(c.getString(0) ?: "", c.getLong(1), c.getLong(2), c.getString(3) ?: "")
        }
        return null
    }

    fun getMovieByNameLike(title: String): MovieItem? {
        ensureFastCatalogOpenIndexes()
        val nome = title.trim()
        if (nome.isBlank()) return null
        val db = dbHelper.readableDatabase

        fun readOne(sql: String, args: Array<String>): MovieItem? {
            db.rawQuery(sql, args).use { c ->
                if (!c.moveToFirst()) return null
                val n = c.getString(0) ?: ""
                val l = c.getString(1) ?: ""
                val u = c.getString(2) ?: ""
                val cat = c.getString(3) ?: ""
                val mid = c.getString(4) ?: ""
                // A failed column read gives 0 instead of discarding the match.
                val tmdb = try { c.getInt(5) } catch (e: Exception) { 0 }
                // A row with a blank name or url yields null, so the next, looser query is tried.
                return if (n.isNotBlank() && u.isNotBlank()) MovieItem(n, l, u, cat, mid, tmdb) else null
            }
        }

        // Exact match first, then prefix, then substring
        return readOne("SELECT name, logo, url, category, movie_id, tmdb_id FROM movies WHERE name = ? COLLATE NOCASE LIMIT 1", arrayOf(nome))
            ?: readOne("SELECT name, logo, url, category, movie_id, tmdb_id FROM movies WHERE name LIKE ? COLLATE NOCASE ORDER BY id DESC LIMIT 1", arrayOf("$nome%"))
            ?: readOne("SELECT name, logo, url, category, movie_id, tmdb_id FROM movies WHERE name LIKE ? COLLATE NOCASE ORDER BY id DESC LIMIT 1", arrayOf("%$nome%"))
    }

    fun listAdultSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
        val maxLimit = 500
        val safeOffset = offset.coerceAtLeast(0)
        // Both values are clamped Ints, so only digits are placed into the SQL text.
        val safeLimit = limit.coerceIn(1, maxLimit)
        val (where, args) = adultCategorySqlWhere("category")
        // An empty poster falls back to the logo, then to an empty string.
        val sql = "SELECT serie, COALESCE(NULLIF(poster,''), logo, ''), category, series_id FROM series WHERE $where ORDER BY id DESC LIMIT $safeLimit OFFSET $safeOffset"
        
        val list = mutableListOf<SeriesItem>()
        dbHelper.readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val n = c.getString(0) ?: ""
                val sId = c.getString(3) ?: ""
                if (n.isNotBlank() && sId.isNotBlank()) list.add(SeriesItem(n, c.getString(1) ?: "", c.getString(2) ?: "", sId))
            }
        }
        // Rows with a blank series id were already dropped, so the key is the series id. Removing
        // duplicates after LIMIT can return fewer rows than requested.
        return list.distinctBy { it.seriesId.ifBlank { "${it.nome}|${it.category}" } }
    }

    private fun normalizeCategoryOrderKey(value: String?): String {
        // Locale.ROOT keeps lowercasing independent of the device language. For example, "Action
        // &amp; Adventure/Kids" becomes "action & adventure kids".
        return value.orEmpty()
            .trim()
            .lowercase(Locale.ROOT)
            .replace("&amp;", "&")
            .replace("|", " ")
            .replace("-", " ")
            .replace("_", " ")
            .replace("/", " ")
            .replace(Regex("\\s+"), " ")
    }
}
