package com.vellenix.plus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

class M3UIndexForegroundService : Service() {

    private class StaleServerGenerationException : RuntimeException()

    companion object {
        private const val TAG = "M3UIndexService"
        private const val CHANNEL_ID = "m3u_index"
    }
    private fun indexVod(
        db: SQLiteDatabase,
        json: String,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        targetTable: String = "movie"
    ): Int {
        val root = safeRootArray(json)
        val sql = """
            INSERT INTO $targetTable (name, logo, url, category, poster, movie_id, tmdb_id)
            VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val stmt = db.compileStatement(sql)
        var count = 0
        var txCount = 0
        var txOpen = false
        try {
            db.beginTransaction(); txOpen = true
            for (i in 0 until root.length()) {
                // The generation is checked every 128 entries (i = 0, 128, 256, ...) rather than
                // on each row.
                if ((i and 0x7f) == 0) ensureServerGenerationCurrent()
                val obj = root.optJSONObject(i) ?: continue
                val streamId = firstNotBlank(optAnyString(obj, "stream_id"), optAnyString(obj, "id"), optAnyString(obj, "movie_id"), optAnyString(obj, "num"))
                val name = firstNotBlank(optAnyString(obj, "name"), optAnyString(obj, "title"), optAnyString(obj, "stream_name"), "Filme $i")
                val poster = firstNotBlank(optAnyString(obj, "stream_icon"), optAnyString(obj, "cover"), optAnyString(obj, "movie_image"), optAnyString(obj, "logo"), optAnyString(obj, "icon"), optAnyString(obj, "thumbnail"))
                val rawCat = firstCategoryId(obj)
                // The category-map lookup wins, then a name from the item, then the raw category
                // id, then the "Filmes" default.
                val category = catMap[rawCat] ?: firstNotBlank(optAnyString(obj, "category_name"), optAnyString(obj, "group"), rawCat.ifBlank { "Filmes" })
                val playUrl = buildVodUrl(obj, host, user, pass, streamId)
                // Skipped rows and failed inserts do not advance txCount, so each batch holds 1000
                // successful inserts, not 1000 entries.
                if (name.isBlank() || playUrl.isBlank()) {
                    Log.d(TAG, "skip vod idx=$i name=$name streamId=$streamId urlBlank=${playUrl.isBlank()}")
                    continue
                }
                // A failed row is logged and dropped while the rest of the batch continues; count
                // only includes successful inserts.
                try {
                    stmt.clearBindings()
                    // A missing or non-numeric TMDB id is stored as 0.
                    val tmdbId = firstNotBlank(optAnyString(obj, "tmdb_id"), optAnyString(obj, "tmdb")).toLongOrNull() ?: 0L
                    bindString(stmt, 1, name)
                    bindString(stmt, 2, poster)
                    bindString(stmt, 3, playUrl)
                    bindString(stmt, 4, category)
                    bindString(stmt, 5, firstNotBlank(optAnyString(obj, "poster"), poster))
                    bindString(stmt, 6, streamId)
                    stmt.bindLong(7, tmdbId)
                    stmt.executeInsert()
                    count++; txCount++
                } catch (e: Exception) {
                    Log.e(TAG, "insert vod fail idx=$i name=$name", e)
                }
                // Commit every 1000 inserts and continue in a fresh transaction
                if (txCount >= 1000) {
                    // Runs before setTransactionSuccessful, so if it throws, the open batch is
                    // never marked successful and the finally block ends it as a rollback. Batches
                    // committed earlier stay in the table.
                    ensureServerGenerationCurrent()
                    db.setTransactionSuccessful(); db.endTransaction(); txOpen = false
                    db.beginTransaction(); txOpen = true
                    txCount = 0
                }
                if (i % 1000 == 0) {
                    val base = 88
                    val range = 6
                    // Maps position onto 88..93; e.g. i=5000 of 10000 gives 88 + 30000/10000 = 91.
                    // coerceAtLeast(1) guards the division, though the loop never runs on an empty
                    // array.
                    val pct = base + ((i * range) / root.length().coerceAtLeast(1))
                    updateProgress(pct, "vod")
                }
            }
            ensureServerGenerationCurrent()
            // txOpen is cleared after the final end so the finally block does not end the
            // transaction a second time.
            db.setTransactionSuccessful(); runCatching { db.endTransaction() }; txOpen = false
        } finally {
            // Reached with txOpen still true only when something threw. Ending without
            // setTransactionSuccessful discards just the current uncommitted batch.
            if (txOpen) runCatching { db.endTransaction() }
            runCatching { stmt.close() }
        }
        return count
    }

    private fun indexSeries(
        db: SQLiteDatabase,
        json: String,
        catMap: HashMap<String, String>,
        targetTable: String = "series"
    ): Int {
        val root = safeRootArray(json)
        val sql = """
            INSERT INTO $targetTable (serie, logo, poster, category, series_id, plot, rating, backdrop, year, tmdb_id)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val stmt = db.compileStatement(sql)
        var count = 0
        var txCount = 0
        var txOpen = false
        try {
            db.beginTransaction(); txOpen = true
            for (i in 0 until root.length()) {
                if ((i and 0x7f) == 0) ensureServerGenerationCurrent()
                val obj = root.optJSONObject(i) ?: continue
                val seriesId = firstNotBlank(optAnyString(obj, "series_id"), optAnyString(obj, "stream_id"), optAnyString(obj, "id"), optAnyString(obj, "num"))
                val name = firstNotBlank(optAnyString(obj, "name"), optAnyString(obj, "title"), optAnyString(obj, "series_name"), "Série $i")
                val poster = firstNotBlank(optAnyString(obj, "cover"), optAnyString(obj, "stream_icon"), optAnyString(obj, "poster"), optAnyString(obj, "logo"), optAnyString(obj, "icon"), optAnyString(obj, "thumbnail"))
                val rawCat = firstCategoryId(obj)
                val category = catMap[rawCat] ?: firstNotBlank(optAnyString(obj, "category_name"), optAnyString(obj, "group"), rawCat.ifBlank { "Séries" })
                // Series need a non-blank id, whereas movies are kept or dropped by whether a play
                // URL could be built.
                if (name.isBlank() || seriesId.isBlank()) {
                    Log.d(TAG, "skip series idx=$i name=$name seriesId=$seriesId")
                    continue
                }
                try {
                    stmt.clearBindings()
                    val plot = firstNotBlank(optAnyString(obj, "plot"), optAnyString(obj, "description"), optAnyString(obj, "overview"))
                    val rating = firstNotBlank(optAnyString(obj, "rating"), optAnyString(obj, "rating_5based"))
                    val backdrop = firstNotBlank(optAnyString(obj, "backdrop"), optAnyString(obj, "backdrop_path"))
                    // Date strings are cut to 24 characters.
                    val year = firstNotBlank(optAnyString(obj, "year"), optAnyString(obj, "releaseDate"), optAnyString(obj, "release_date")).take(24)
                    val tmdbId = firstNotBlank(optAnyString(obj, "tmdb_id"), optAnyString(obj, "tmdb")).toLongOrNull() ?: 0L
                    bindString(stmt, 1, name)
                    bindString(stmt, 2, poster)
                    // The same image fills both the logo and poster columns.
                    bindString(stmt, 3, poster)
                    bindString(stmt, 4, category)
                    bindString(stmt, 5, seriesId)
                    bindString(stmt, 6, plot)
                    bindString(stmt, 7, rating)
                    bindString(stmt, 8, backdrop)
                    bindString(stmt, 9, year)
                    stmt.bindLong(10, tmdbId)
                    stmt.executeInsert()
                    count++; txCount++
                } catch (e: Exception) {
                    Log.e(TAG, "insert series fail idx=$i name=$name", e)
                }
                // Commit every 500 inserts and continue in a fresh transaction
                if (txCount >= 500) {
                    ensureServerGenerationCurrent()
                    db.setTransactionSuccessful(); db.endTransaction(); txOpen = false
                    db.beginTransaction(); txOpen = true
                    txCount = 0
                }
                if (i % 500 == 0) {
                    val base = 94
                    val range = 5
                    // Maps position onto 94..98; e.g. i=1000 of 2000 gives 94 + 5000/2000 = 96.
                    val pct = base + ((i * range) / root.length().coerceAtLeast(1))
                    updateProgress(pct, "series")
                }
            }
            ensureServerGenerationCurrent()
            db.setTransactionSuccessful(); runCatching { db.endTransaction() }; txOpen = false
        } finally {
            if (txOpen) runCatching { db.endTransaction() }
            runCatching { stmt.close() }
        }
        return count
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26; older versions build notifications without
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Atualização IPTV", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun buildNotification(progress: Int, phase: String): Notification {
        // "done" below 100 is reported as a failure, not as a partial result.
        val text = when (phase) {
            "done" -> if (progress >= 100) "Lista atualizada 100%" else "Falha ao atualizar"
            "catalogo" -> "Finalizando catálogo... $progress%"
            "series" -> "Indexando séries... $progress%"
            "vod" -> "Indexando filmes... $progress%"
            "live" -> "Indexando canais ao vivo... $progress%"
            else -> "Indexando $progress%"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("THEFULL TV")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

}
