package com.vellenix.plus.mobile

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Indexes the catalogue files M3UCacheService leaves in CatalogJsonStore into the mobile database
 * (live, movies, series and their category order), then marks the cache ready for the splash.
 */
class M3UIndexForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            startForeground(911, NotificationCompat.Builder(this, "m3u_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Preparando banco local")
                .setOngoing(true)
                .build())
        } catch (t: Throwable) { Log.w(TAG, "Falha no foreground", t) }
        val generation = intent?.getLongExtra("server_generation", 0L) ?: 0L
        val namespace = intent?.getStringExtra("server_namespace").orEmpty().ifBlank { "default" }
        Thread({
            try { index(generation, namespace) } finally {
                try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
                stopSelfResult(startId)
            }
        }, "M3UIndexWorker").start()
        return START_NOT_STICKY
    }

    private fun index(generation: Long, namespace: String) {
        val prefs = mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
        fun current() = generation <= 0L || prefs.getLong("server_generation", 0L) == generation
        val host = prefs.getString("host", "").orEmpty()
        val user = prefs.getString("user", "").orEmpty()
        val pass = prefs.getString("pass", "").orEmpty()
        fun read(name: String) = runCatching { JSONArray(CatalogJsonStore.read(this, name, namespace)) }.getOrDefault(JSONArray())
        val db = IPTVDb(this).writableDatabase
        var total = 0
        try {
            db.beginTransaction()
            try {
                for ((table, files) in listOf(
                    "live" to (CatalogJsonStore.LIVE_CATEGORIES to CatalogJsonStore.LIVE_STREAMS),
                    "movies" to (CatalogJsonStore.VOD_CATEGORIES to CatalogJsonStore.VOD_STREAMS),
                    "series" to (CatalogJsonStore.SERIES_CATEGORIES to CatalogJsonStore.SERIES)
                )) {
                    val orderTable = if (table == "movies") "movie_categories_order" else "${table}_categories_order"
                    val countsTable = if (table == "movies") "movie_category_counts" else "${table}_category_counts"
                    db.execSQL("DELETE FROM $table")
                    db.execSQL("DELETE FROM $orderTable")
                    db.execSQL("DELETE FROM $countsTable")
                    val names = HashMap<String, String>()
                    val categories = read(files.first)
                    for (i in 0 until categories.length()) {
                        val c = categories.optJSONObject(i) ?: continue
                        val id = c.optString("category_id").trim()
                        val nome = c.optString("category_name").trim().ifBlank { id }
                        if (nome.isBlank()) continue
                        names[id] = nome
                        db.execSQL("INSERT OR REPLACE INTO $orderTable(nome, category_id, posicao) VALUES(?, ?, ?)", arrayOf(nome, id, i))
                    }
                    val items = read(files.second)
                    for (i in 0 until items.length()) {
                        val o = items.optJSONObject(i) ?: continue
                        val categoryId = o.optString("category_id").trim()
                        val category = names[categoryId] ?: o.optString("category_name").ifBlank { categoryId.ifBlank { "Outros" } }
                        total += insert(db, table, o, category, categoryId, i, host, user, pass)
                    }
                    db.execSQL(
                        "INSERT OR REPLACE INTO $countsTable(category, category_id, total, posicao) " +
                            "SELECT TRIM(category), COALESCE(category_id, ''), COUNT(1), MIN(posicao) FROM $table " +
                            "WHERE TRIM(COALESCE(category, '')) <> '' GROUP BY TRIM(category)"
                    )
                }
                if (!current()) return
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Falha ao indexar catálogo", t)
            total = 0
        }
        IPTVRepo.invalidateFastCache()
        if (!current()) return
        val edit = prefs.edit()
            .putBoolean("cache_pronto", total > 0)
            .putBoolean("arquivos_prontos", total > 0)
            .putBoolean("download_running", false)
            .putString("download_phase", "done")
            .putInt("download_percent", if (total > 0) 100 else 0)
            .putString("download_error", if (total > 0) "" else "Falha ao preparar o banco local")
            .putLong("download_progress_at", System.currentTimeMillis())
        if (total > 0) {
            edit.putLong("last_cache_update", System.currentTimeMillis())
                .putString("catalog_fingerprint", CatalogCachePolicy.fingerprint(host, user, pass))
                .remove("pending_catalog_fingerprint")
        }
        edit.apply()
    }

    private fun insert(
        db: android.database.sqlite.SQLiteDatabase, table: String, o: JSONObject, category: String,
        categoryId: String, posicao: Int, host: String, user: String, pass: String
    ): Int {
        val name = o.optString("name").trim()
        if (name.isBlank()) return 0
        val id = o.optString(if (table == "series") "series_id" else "stream_id").trim()
        val ext = o.optString("container_extension").trim()
        val url = o.optString("direct_source").trim().ifBlank {
            if (table == "series") "" else XtreamUrlBuilder.stream(host, user, pass, if (table == "live") "live" else "movie", id, ext.ifBlank { null })
        }
        if (table != "series" && url.isBlank()) return 0
        val logo = o.optString(if (table == "series") "cover" else "stream_icon").trim()
        when (table) {
            "live" -> db.execSQL(
                "INSERT INTO live(name, logo, url, category, epg, stream_id, category_id, epg_channel_id, posicao) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf(name, logo, url, category, o.optString("epg_channel_id"), id.toLongOrNull() ?: 0L, categoryId, o.optString("epg_channel_id"), posicao)
            )
            "movies" -> db.execSQL(
                "INSERT INTO movies(name, logo, url, category, movie_id, stream_id, category_id, container_extension, posicao, rating, plot, year, poster) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf(name, logo, url, category, id, id.toLongOrNull() ?: 0L, categoryId, ext, posicao, o.optString("rating"), o.optString("plot"), o.optString("year"), logo)
            )
            else -> db.execSQL(
                "INSERT INTO series(serie, logo, category, poster, rating, plot, backdrop, year, series_id, category_id, posicao) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf(name, logo, category, logo, o.optString("rating"), o.optString("plot"), o.optJSONArray("backdrop_path")?.optString(0).orEmpty(), o.optString("year"), id, categoryId, posicao)
            )
        }
        return 1
    }

    companion object {
        private const val TAG = "M3UIndexService"
    }
}
