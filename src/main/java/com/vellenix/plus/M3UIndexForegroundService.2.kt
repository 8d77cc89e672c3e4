package com.vellenix.plus

import android.app.NotificationManager
import android.app.Service
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class M3UIndexForegroundService : Service() {

    companion object {
        private const val TAG = "M3UIndexService"

        // Throttles para limitar a frequência de atualização da notificação.
        private const val UI_TICK_EVERY_MS = 700L

        private const val UI_TICK_PERCENT_STEP = 3
        private const val NOTIF_ID = 911
    }

    // Lançada quando o servidor ativo mudou enquanto o worker ainda processava.
    private class StaleServerGenerationException : RuntimeException()

    /**
     * This is written by the worker setup and read from onTimeout on another thread.
     */
    @Volatile
    private var workerThread: Thread? = null

    private var lastNotifAtMs: Long = 0L

    /**
     * -1 and an empty phase make the first progress call always post a notification.
     */
    private var lastNotifPercent: Int = -1

    private var lastNotifPhase: String = ""

    /**
     * These are per thread, so each worker carries its own generation and preserve flag.
     */
    private val workerServerGeneration = ThreadLocal<Long>()

    private val workerPreserveExistingDb = ThreadLocal<Boolean>()

    /**
     * On a foreground-service timeout the worker is interrupted, the run is flagged as failed, and
     * an auto-update is marked due before stopping.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        try { workerThread?.interrupt() } catch (_: Exception) {}
        getSharedPreferences("iptv", MODE_PRIVATE)
            .edit()
            .putBoolean("download_running", false)
            .putString("download_error", "index_data_sync_timeout")
            .apply()
        try { DbAutoUpdateScheduler.markDue(this) } catch (_: Exception) {}
        try { @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf(startId)
    }

    private fun safeStartForeground(): Boolean {
        return try {
            // Startup failures return false instead of throwing, so the caller decides how to
            // stop.
            startForeground(NOTIF_ID, buildNotification(80, "index"))
            true
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao iniciar foreground do indexador", e)
            false
        }
    }

    private fun isServerGenerationCurrent(
        prefs: SharedPreferences,
        expected: Long = workerServerGeneration.get() ?: 0L,
    ): Boolean {
        // A value of zero or less means no generation was captured for this thread, so the check
        // always passes.
        if (expected <= 0L) return true
        return prefs.getLong("server_generation", 0L) == expected
    }

    private fun ensureServerGenerationCurrent() {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        if (!isServerGenerationCurrent(prefs)) {
            throw StaleServerGenerationException()
        }
    }

    /**
     * Locale.US keeps the key in ASCII digits. A failure returns an empty string.
     */
    private fun formatDayKey(time: Long): String {
        return try {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(time))
        } catch (_: Exception) {
            ""
        }
    }

    private fun updateProgress(percent: Int, phase: String) {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        // A worker whose server generation is outdated must not overwrite the progress keys now
        // owned by the newer server's run.
        if (!isServerGenerationCurrent(prefs)) return
        // Progress reported here stays between 0 and 99, e.g. 120 is stored as 99.
        val p = percent.coerceIn(0, 99)
        try {
            val ed = getSharedPreferences("iptv", MODE_PRIVATE)
                .edit()
                .putBoolean("download_running", true)
                .putString("download_phase", phase)
                .putInt("download_percent", p)
                .putString("download_error", "")
            // The cache is marked not ready during indexing only when the existing database is not
            // being preserved.
            if (workerPreserveExistingDb.get() != true) ed.putBoolean("cache_pronto", false)
            ed.apply()
            CatalogIntegrityGuard.touchHeartbeat(this, true)
        } catch (_: Exception) {}

        val now = SystemClock.elapsedRealtime()
        // Throttle example: same phase, last shown 40%, 500 ms ago. At 42% nothing is posted; at
        // 43%, or once 700 ms have passed, it is.
        val shouldUpdate =
            (phase != lastNotifPhase) ||
            (kotlin.math.abs(p - lastNotifPercent) >= UI_TICK_PERCENT_STEP) ||
            ((now - lastNotifAtMs) >= UI_TICK_EVERY_MS)

        if (!shouldUpdate) return
        lastNotifAtMs = now
        lastNotifPercent = p
        lastNotifPhase = phase

        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(p, phase))
        } catch (_: Exception) {}
    }

    private fun setDebug(
        prefs: SharedPreferences,
        insertedLive: Int,
        insertedVod: Int,
        insertedSeries: Int,
        dbLive: Int,
        dbVod: Int,
        dbSeries: Int,
    ) {
        try {
            prefs.edit()
                .putInt("debug_insert_live", insertedLive)
                .putInt("debug_insert_vod", insertedVod)
                .putInt("debug_insert_series", insertedSeries)
                .putInt("debug_db_live", dbLive)
                .putInt("debug_db_vod", dbVod)
                .putInt("debug_db_series", dbSeries)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Caches grandes são salvos como arquivo dentro da área privada do app; lê pelo caminho
     * salvo, depois pelo namespace do servidor ativo, e cai para SharedPreferences por último.
     */
    private fun readCacheText(prefs: SharedPreferences, pathKey: String, oldKey: String): String {
        try {
            val path = prefs.getString(pathKey, "")?.trim().orEmpty()
            if (path.isNotBlank()) {
                val f = File(path)
                if (f.exists() && f.isFile) {
                    val text = f.readText(Charsets.UTF_8)
                    if (text.isNotBlank()) return text
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha lendo cache em arquivo: $pathKey", e)
        }
        try {
            val fileName = when (pathKey) {
                "cache_live_path" -> "cache_live.json"
                "cache_vod_path" -> "cache_vod.json"
                "cache_series_path" -> "cache_series.json"
                "cache_live_cat_path" -> "cache_live_cat.json"
                "cache_vod_cat_path" -> "cache_vod_cat.json"
                "cache_series_cat_path" -> "cache_series_cat.json"
                else -> ""
            }
            if (fileName.isNotBlank()) {
                val ns = prefs.getString("active_server_namespace", "default")
                    ?.trim()
                    .orEmpty()
                // The namespace becomes a directory name, so only 1 to 80 letters, digits,
                // underscores or hyphens pass. Anything with a slash or a dot falls back to
                // "default" and cannot leave m3u_cache.
                val safeNs = ns.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) } ?: "default"
                val f = File(filesDir, "m3u_cache/$safeNs/$fileName")
                if (f.exists() && f.isFile) {
                    val text = f.readText(Charsets.UTF_8)
                    if (text.isNotBlank()) return text
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha recuperando cache pelo namespace: $pathKey", e)
        }
        // The legacy preference value is the last resort. A missing key yields an empty string.
        return prefs.getString(oldKey, "") ?: ""
    }

    private fun safeRootArray(json: String?): JSONArray {
        if (json.isNullOrBlank()) return JSONArray()
        return try {
            val clean = json.removePrefix("\uFEFF").trim()
            val firstBracket = clean.indexOf('[')
            val firstBrace = clean.indexOf('{')
            // Leading text before the first bracket or brace is dropped, e.g. "abc[1]" parses as
            // "[1]".
            val cut = listOf(firstBracket, firstBrace).filter { it >= 0 }.minOrNull() ?: -1
            val cleaned = if (cut > 0) clean.substring(cut) else clean
            when {
                cleaned.startsWith("[") -> JSONArray(cleaned)
                cleaned.startsWith("{") -> extractArrayFromObject(JSONObject(cleaned))
                else -> JSONArray()
            }
        } catch (e: Exception) {
            Log.e(TAG, "JSON inválido", e)
            JSONArray()
        }
    }

    private fun extractArrayFromObject(root: JSONObject, depth: Int = 0): JSONArray {
        // The depth cap stops recursion through deeply nested wrapper objects or nested JSON
        // strings.
        if (depth > 4) return JSONArray()
        val candidates = arrayOf(
            "results", "data", "result", "payload", "items", "series", "movies", "streams",
            "categories", "records", "channels", "live_streams", "vod_streams",
            "live_categories", "vod_categories", "series_categories"
        )
        // Non-empty arrays win in candidate key order. The first empty array found is returned
        // only when no key yields data.
        var emptyFallback: JSONArray? = null
        for (key in candidates) {
            when (val value = root.opt(key)) {
                is JSONArray -> {
                    if (value.length() > 0) return value
                    if (emptyFallback == null) emptyFallback = value
                }
                is JSONObject -> {
                    val nested = extractArrayFromObject(value, depth + 1)
                    if (nested.length() > 0) return nested
                }
                is String -> {
                    val text = value.removePrefix("\uFEFF").trim()
                    try {
                        if (text.startsWith("[")) {
                            val arr = JSONArray(text)
                            if (arr.length() > 0) return arr
                            if (emptyFallback == null) emptyFallback = arr
                        }
                        if (text.startsWith("{")) {
                            val nested = extractArrayFromObject(JSONObject(text), depth + 1)
                            if (nested.length() > 0) return nested
                        }
                    } catch (_: Exception) {}
                }
            }
        }
        return emptyFallback ?: JSONArray()
    }

    private fun mapCats(json: String?, fallback: String): HashMap<String, String> {
        val arr = safeRootArray(json)
        val out = HashMap<String, String>(arr.length().coerceAtLeast(16))
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = firstNotBlank(
                optAnyString(o, "category_id"),
                optAnyString(o, "id"),
                optAnyString(o, "categoryId")
            )
            val name = firstNotBlank(
                optAnyString(o, "category_name"),
                optAnyString(o, "name"),
                optAnyString(o, "title"),
                fallback
            )
            // Entries without any id are dropped. A repeated id keeps the name from the later
            // entry.
            if (id.isNotBlank()) out[id] = name
        }
        return out
    }

    private fun orderedCategoryNames(json: String?, fallback: String): List<String> {
        val arr = safeRootArray(json)
        val out = ArrayList<String>(arr.length().coerceAtLeast(16))
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = firstNotBlank(
                optAnyString(o, "category_name"),
                optAnyString(o, "name"),
                optAnyString(o, "title"),
                fallback
            )
            // Duplicates are matched case-insensitively after trimming, and the first spelling
            // seen is kept.
            val key = name.trim().lowercase(Locale.ROOT)
            if (name.isNotBlank() && seen.add(key)) out.add(name)
        }
        return out
    }

    private fun replaceCategoryOrder(db: SQLiteDatabase, table: String, categories: List<String>) {
        // An empty list leaves the stored order untouched, so a failed or empty category fetch
        // never wipes it.
        if (categories.isEmpty()) return
        var stmt: SQLiteStatement? = null
        try {
            db.beginTransaction()
            try {
                // The delete and the inserts share one transaction. Any failure rolls back to the
                // previous order and is only logged.
                db.delete(table, null, null)
                stmt = db.compileStatement("INSERT INTO $table(nome, posicao) VALUES(?, ?)")
                categories.forEachIndexed { index, name ->
                    stmt.clearBindings()
                    stmt.bindString(1, name)
                    stmt.bindLong(2, index.toLong())
                    stmt.executeInsert()
                }
                db.setTransactionSuccessful()
            } finally {
                try { db.endTransaction() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha salvando ordem de categorias em $table", e)
        } finally {
            try { stmt?.close() } catch (_: Exception) {}
        }
    }

    private fun listIndexedContentCategories(db: SQLiteDatabase, table: String, categoryColumn: String): List<String> {
        val out = ArrayList<String>()
        try {
            db.rawQuery(
                "SELECT DISTINCT $categoryColumn FROM $table WHERE $categoryColumn<>'' ORDER BY $categoryColumn COLLATE NOCASE",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val value = c.getString(0).orEmpty()
                    if (value.isNotBlank()) out.add(value)
                }
            }
            return out
        } catch (e: Exception) {
            Log.e(TAG, "Falha lendo categorias indexadas de $table", e)
        }
        // On a query failure the result is empty, even if some rows were read.
        return emptyList()
    }

    // Binders
    private fun bindString(stmt: SQLiteStatement, index: Int, value: String?) {
        // Blank or whitespace-only values are stored as NULL, never as empty strings.
        val clean = value?.trim().orEmpty()
        if (clean.isBlank()) stmt.bindNull(index) else stmt.bindString(index, clean)
    }

    private fun countTable(db: SQLiteDatabase, table: String): Int {
        // An empty cursor counts as 0.
        return db.rawQuery("SELECT COUNT(1) FROM $table", null).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    private fun prepareCategoryCountTables(db: SQLiteDatabase) {
        try {
            // The tables and indexes are created only if missing, and errors are ignored.
            db.execSQL("CREATE TABLE IF NOT EXISTS movie_category_counts(category TEXT PRIMARY KEY, total INTEGER NOT NULL DEFAULT 0, posicao INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE TABLE IF NOT EXISTS series_category_counts(category TEXT PRIMARY KEY, total INTEGER NOT NULL DEFAULT 0, posicao INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_category_counts_pos ON movie_category_counts(posicao, category COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_category_counts_pos ON series_category_counts(posicao, category COLLATE NOCASE)")
        } catch (_: Exception) {}
    }

}
