package com.vellenix.plus

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

class M3UCacheService : Service() {

    @Volatile
    private var workingCacheDir: File? = null

    /**
     * Seeded with wall-clock millis; each nextId() is unique and increasing within this instance.
     */
    private val seq = AtomicLong(System.currentTimeMillis())

    @Volatile
    private var activeCacheNamespace: String = "default"

    /**
     * Returns an empty string when the body is over maxBytes or reading fails, so callers cannot
     * tell those cases from an empty reply.
     */
    private fun readResponseTextBounded(body: ResponseBody, maxBytes: Long): String {
        val contentLength = body.contentLength()
        // contentLength() is -1 when the size is unknown, so chunked replies pass this check and
        // rely on the running total below.
        if (contentLength > maxBytes) {
            Log.w("M3UCacheService", "Resposta Xtream de compatibilidade ignorada: ${contentLength} bytes")
            return ""
        }
        return try {
            val output = ByteArrayOutputStream(64 * 1024)
            body.byteStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    total += read.toLong()
                    // The running total stops chunked bodies at the cap before they are buffered,
                    // e.g. a cap of 1_000_000 stops at the first read past it.
                    if (total > maxBytes) {
                        Log.w("M3UCacheService", "Resposta Xtream chunked excedeu limite seguro de ${maxBytes} bytes")
                        return ""
                    }
                    output.write(buffer, 0, read)
                }
            }
            output.toString(StandardCharsets.UTF_8.name())
        } catch (_: Exception) {
            ""
        }
    }

    private fun tryCopyRawField(src: JSONObject, dst: JSONObject, key: String) {
        try {
            if (src.has(key) && !src.isNull(key)) dst.put(key, src.get(key))
        } catch (_: Exception) {
        }
    }

    private fun extractStreamArray(obj: JSONObject, type: String): JSONArray? {
        // Type-specific keys are tried before generic ones; the first array found wins, and null
        // means no known key holds an array.
        return when (type) {
            "live" -> obj.optJSONArray("live_streams")
                ?: obj.optJSONArray("channels")
                ?: obj.optJSONArray("streams")
                ?: obj.optJSONArray("results")
                ?: obj.optJSONArray("data")
                ?: obj.optJSONArray("items")
                ?: obj.optJSONArray("records")

            "vod" -> obj.optJSONArray("vod_streams")
                ?: obj.optJSONArray("movies")
                ?: obj.optJSONArray("streams")
                ?: obj.optJSONArray("results")
                ?: obj.optJSONArray("data")
                ?: obj.optJSONArray("items")
                ?: obj.optJSONArray("records")

            "series" -> obj.optJSONArray("series")
                ?: obj.optJSONArray("streams")
                ?: obj.optJSONArray("results")
                ?: obj.optJSONArray("data")
                ?: obj.optJSONArray("items")
                ?: obj.optJSONArray("records")

            else -> obj.optJSONArray("results")
                ?: obj.optJSONArray("data")
                ?: obj.optJSONArray("items")
                ?: obj.optJSONArray("streams")
                ?: obj.optJSONArray("records")
        }
    }

    private fun isProbablyMovie(url: String): Boolean {
        val u = url.lowercase(Locale.ROOT)
        // The query is not removed here, so an extension only counts when it ends the URL.
        return u.contains("/movie/") || u.endsWith(".mp4") || u.endsWith(".mkv") || u.endsWith(".avi") || u.endsWith(".mov")
    }

    private fun detectExtension(url: String): String {
        // The query and fragment are removed before matching, e.g. "x.m3u8?token=1" gives "m3u8";
        // unknown endings give "mp4".
        val u = url.substringBefore("?").substringBefore("#").lowercase(Locale.ROOT)
        return when {
            u.endsWith(".mkv") -> "mkv"
            u.endsWith(".avi") -> "avi"
            u.endsWith(".mov") -> "mov"
            u.endsWith(".ts") -> "ts"
            u.endsWith(".m3u8") -> "m3u8"
            u.endsWith(".mp4") -> "mp4"
            else -> "mp4"
        }
    }

    private fun extractXtreamStreamIdFromUrl(rawUrl: String?): Int {
        val url = rawUrl?.trim().orEmpty()
        if (url.isBlank()) return 0
        // The query parameter is tried before the /live/ path form, e.g. "/live/u/p/123.ts" gives
        // 123.
        val patterns = listOf(
            Regex("""[?&](?:stream|stream_id)=([0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""/live/[^/]+/[^/]+/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val match = pattern.find(url)
            val value = match?.groupValues?.getOrNull(1)?.toIntOrNull()
            // Missing, zero or overflowing ids all give 0.
            if (value != null && value > 0) return value
        }
        return 0
    }

    private fun nextId(): Long = seq.incrementAndGet()

    private fun isEffectivelyEmpty(raw: String): Boolean {
        val s = raw.trim()
        if (s.isBlank()) return true
        if (s == "[]") return true
        if (s == "{}") return true
        if (s.equals("null", ignoreCase = true)) return true

        // Text that is not a JSON array or object, or fails to parse, is not treated as empty.
        return try {
            if (s.startsWith("[")) {
                val arr = JSONArray(s)
                arr.length() == 0
            } else if (s.startsWith("{")) {
                val obj = JSONObject(s)
                val arr =
                    obj.optJSONArray("results")
                        ?: obj.optJSONArray("data")
                        ?: obj.optJSONArray("items")
                        ?: obj.optJSONArray("streams")
                        ?: obj.optJSONArray("series")
                        ?: obj.optJSONArray("movies")
                        ?: obj.optJSONArray("channels")
                        ?: obj.optJSONArray("live_streams")
                        ?: obj.optJSONArray("vod_streams")
                        ?: obj.optJSONArray("categories")
                        ?: obj.optJSONArray("records")
                        ?: obj.optJSONArray("live_categories")
                        ?: obj.optJSONArray("vod_categories")
                        ?: obj.optJSONArray("series_categories")

                // An object without any known list counts as empty
                arr == null || arr.length() == 0
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun findAttr(line: String, attr: String): String {
        return try {
            // attr is used as regex text as given; the lazy group stops at the first closing
            // quote.
            val rx = Regex("$attr=\"(.*?)\"", RegexOption.IGNORE_CASE)
            rx.find(line)?.groupValues?.getOrNull(1)?.trim() ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun extractAfterComma(line: String): String {
        return try {
            val i = line.indexOf(',')
            // Text after the first comma, e.g. "#EXTINF:-1 tvg-id=\"a\",News" gives "News".
            if (i >= 0 && i + 1 < line.length) line.substring(i + 1).trim() else ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun safeNap(ms: Long) {
        try {
            // Waits are clamped to 0–1000 ms.
            val safeMs = ms.coerceIn(0L, 1000L)
            Thread.sleep(safeMs)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt()
        }
    }

    private fun activeCacheFile(name: String): File {
        val dir = XtreamCatalogSyncState.activeDir(this, activeCacheNamespace)
        return File(dir, name)
    }

    private fun cacheFile(name: String): File {
        // Prefers the working directory and creates it if missing; activeCacheFile always uses the
        // namespace's active directory and does not create it.
        val dir = workingCacheDir ?: XtreamCatalogSyncState.activeDir(this, activeCacheNamespace)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, name)
    }

    private fun clearOldCacheFiles() {
        // Only the working directory is cleared, so nothing is deleted when none is set.
        val dir = workingCacheDir ?: return
        val names = listOf(
            "cache_live.json",
            "cache_vod.json",
            "cache_series.json",
            "cache_live_cat.json",
            "cache_vod_cat.json",
            "cache_series_cat.json"
        )
        for (name in names) {
            try {
                val file = File(dir, name)
                if (file.exists()) file.delete()
                val part = File(dir, "$name.part")
                if (part.exists()) part.delete()
            } catch (_: Exception) {
            }
        }
    }

    private fun safeGc() {}

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile
        private var lastStartRequestAt: Long = 0L

        fun requestStart(
            context: Context,
            force: Boolean = false,
            preserveExistingCache: Boolean = false,
            extras: (Intent) -> Unit = {}
        ): Boolean {
            val appContext = context.applicationContext
            val prefs: SharedPreferences = appContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            try {
                // Repairs a stale running flag before download_running is read below; any failure
                // here is ignored.
                CatalogIntegrityGuard.repairStaleRunningFlag(appContext)
            } catch (_: Exception) {
            }
            // elapsedRealtime is monotonic, so the 6-second throttle below is unaffected by clock
            // changes.
            val now = SystemClock.elapsedRealtime()
            // Forced starts and outdated EPG schemas skip the start throttle
            val bypassThrottle = force || prefs.getInt("epg_stream_id_schema_version", 0) < 3
            // The lock makes the check and update of lastStartRequestAt atomic within this
            // process.
            synchronized(this) {
                val running = prefs.getBoolean("download_running", false)
                val lastTry = prefs.getLong("last_auto_update_try", 0L)
                // A running flag older than 20 minutes is treated as stale
                val stale = running && lastTry > 0L && System.currentTimeMillis() - lastTry > 1_200_000L
                if (running && !stale) return false
                if (!bypassThrottle && now - lastStartRequestAt < 6000L) return false
                lastStartRequestAt = now
            }
            // The cache stays marked ready only when the caller asks to preserve it and it was
            // already ready.
            val cacheReady = prefs.getBoolean("cache_pronto", false)
            prefs.edit()
                .putBoolean("cache_pronto", preserveExistingCache && cacheReady)
                .putBoolean("download_running", true)
                .putBoolean("download_just_finished", false)
                .putInt("download_percent", 0)
                .putString("download_phase", "start")
                .putLong("last_auto_update_try", System.currentTimeMillis())
                .putInt("catalog_sync_owner_pid", android.os.Process.myPid())
                .putLong("catalog_sync_heartbeat", System.currentTimeMillis())
                .remove("download_error")
                .apply()
            return try {
                val intent = Intent(appContext, M3UCacheService::class.java)
                intent.putExtra("preserve_existing_cache", preserveExistingCache && cacheReady)
                // Caller extras are applied first, so any server_generation or server_namespace
                // they set is kept over the defaults below.
                extras(intent)
                if (!intent.hasExtra("server_generation")) {
                    intent.putExtra("server_generation", prefs.getLong("server_generation", 0L))
                }
                if (!intent.hasExtra("server_namespace")) {
                    val namespace = prefs.getString("active_server_namespace", "default")
                    intent.putExtra("server_namespace", namespace ?: "default")
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    appContext.startForegroundService(intent)
                } else {
                    appContext.startService(intent)
                }
                true
            } catch (_: Exception) {
                // Clears the running flag so a failed start does not block later requests until
                // the 20-minute stale window passes.
                prefs.edit().putBoolean("download_running", false).apply()
                false
            }
        }
    }

    private data class M3UFallbackResult(
        val liveCount: Int,
        val vodCount: Int,
        val liveCatCount: Int,
        val vodCatCount: Int
    )
}
