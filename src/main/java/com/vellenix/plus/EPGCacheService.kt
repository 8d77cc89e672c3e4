/*
 * Rebuilds the app's program guide in the background by querying a remote endpoint once per live
 * channel group and storing the results in the local database and in JSON files. onHandleIntent
 * reads live channels from IPTVRepo, groups their names under one normalized key, and tries each
 * group's name variants until one returns programs. It then replaces the whole epg table in one
 * transaction and writes the cache files. Progress and errors go to SharedPreferences through
 * setState, and every return path reports to EpgNodeCacheScheduler: markDue after a failure,
 * onUpdateFinished after success or when the cache is still fresh.
 */
package com.vellenix.plus

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteStatement
import java.io.File
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * IntentService runs onHandleIntent on a single worker thread, one intent at a time, so the
 * blocking network and database calls below are allowed here.
 */
class EPGCacheService : IntentService("EPGCacheService") {

    /**
     * One guide entry, with times in epoch milliseconds after parseNodeResponse has converted
     * them.
     */
    data class NodeProgram(
        val title: String,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * Rows are buffered so the table is replaced only once, after every group has been fetched.
     */
    private data class PendingEpgRow(
        val channelName: String,
        val startTime: Long,
        val endTime: Long,
        val title: String
    )

    /**
     * Built on the first request and then reused for all sequential per-channel calls; the pool
     * keeps up to 8 idle connections for 5 minutes.
     */
    private val apiClient: OkHttpClient by lazy {
        AppHttpClientFactory.newBuilder(applicationContext)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
            .build()
    }

    override fun onHandleIntent(intent: Intent?) {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        val force = intent?.getBooleanExtra(EXTRA_FORCE, false) == true
        // The running flag is set before any check, so each early return below must write running
        // = false again.
        setState(prefs, running = true, ready = false, phase = "start", percent = 0, error = "")

        // While the main download holds its flag, the job gives up and uses markDue so the
        // scheduler retries later.
        if (prefs.getBoolean("download_running", false)) {
            setState(prefs, running = false, ready = false, phase = "done", percent = 0, error = "main_download_running")
            EpgNodeCacheScheduler.markDue(this)
            return
        }

        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        // Fresh-cache shortcut: if the last success is under 24 hours old and the file exists, no
        // network call is made. For example, a sync 20 hours ago with no force extra reports ready
        // at once.
        if (!force && last > 0 && now - last < CACHE_TTL_MS && epgCacheFile(this).exists()) {
            setState(prefs, running = false, ready = true, phase = "done", percent = 100, error = "")
            EpgNodeCacheScheduler.onUpdateFinished(this)
            return
        }

        // Usa o banco local de canais ao vivo como base da grade.
        val repo = IPTVRepo(this)
        // A failed read is treated the same as having no channels.
        val channels = try {
            repo.listLiveByCategory("")
        } catch (_: Exception) {
            emptyList()
        }

        if (channels.isEmpty()) {
            setState(prefs, running = false, ready = false, phase = "done", percent = 0, error = "live_channels_empty")
            EpgNodeCacheScheduler.markDue(this)
            return
        }

        // Names that share a canonical key form one group, in first-seen order. "Globo HD" and
        // "Globo SD" both reduce to "globo" and share a single request, and exact duplicate names
        // are stored only once.
        val requestGroups = linkedMapOf<String, MutableList<String>>()
        channels.forEach { channel ->
            val name = channel.nome.trim()
            if (name.isNotBlank()) {
                val key = canonicalKey(name)
                requestGroups.getOrPut(key) { mutableListOf() }
                    .let { list -> if (!list.contains(name)) list.add(name) }
            }
        }
        if (requestGroups.isEmpty()) {
            setState(prefs, running = false, ready = false, phase = "done", percent = 0, error = "live_channels_empty")
            EpgNodeCacheScheduler.markDue(this)
            return
        }

        val channelsJson = JSONArray()
        val programmesByChannel = JSONObject()
        val generatedAt = System.currentTimeMillis()
        val totalGroups = requestGroups.size
        var savedChannels = 0
        // Sized on a guess of about 8 programs per group.
        val pendingRows = ArrayList<PendingEpgRow>(totalGroups * 8)

        requestGroups.entries.forEachIndexed { index, entry ->
            val channelId = entry.key
            val names = entry.value
            val displayName = names.firstOrNull().orEmpty()
            // Candidates are each raw name followed by its base name, deduplicated in order. For
            // example, "ESPN HD 2" yields "ESPN HD 2" and then "ESPN 2".
            val requestKeys = LinkedHashSet<String>()
            names.forEach { source ->
                if (source.isNotBlank()) requestKeys.add(source)
                val baseName = normalizeBaseName(source)
                if (baseName.isNotBlank()) requestKeys.add(baseName)
            }

            // Stops at the first candidate that returns programs, then keeps at most 36 of them,
            // which are already sorted by start time.
            val programs = fetchFirstAvailable(requestKeys).take(MAX_PROGRAMS_PER_CHANNEL)
            if (programs.isEmpty()) {
                // Progress runs from 5 to 95 even for groups with no programs. With 4 groups,
                // finishing the second gives 5 + 0.5 × 90 = 50.
                val pct = 5 + (((index + 1).toDouble() / maxOf(1, totalGroups)) * 90.0).toInt()
                setState(prefs, running = true, ready = false, phase = "download_epg", percent = pct)
                return@forEachIndexed
            }

            savedChannels++
            val programsJson = JSONArray()
            programs.forEach { program ->
                programsJson.put(JSONObject()
                    .put("title", program.title)
                    .put("startTime", program.startTime)
                    .put("endTime", program.endTime))
                // Database rows use the group's first raw name, not the canonical key used in the
                // JSON.
                pendingRows.add(PendingEpgRow(displayName, program.startTime, program.endTime, program.title))
            }
            programmesByChannel.put(channelId, programsJson)
            channelsJson.put(JSONObject()
                .put("id", channelId)
                .put("name", displayName)
                .put("name_norm", normalizeChannelName(displayName))
                .put("base_norm", normalizeForMatch(normalizeBaseName(displayName))))

            val pct = 5 + (((index + 1).toDouble() / maxOf(1, totalGroups)) * 90.0).toInt()
            setState(prefs, running = true, ready = false, phase = "download_epg", percent = pct)
        }

        // No group returned any program.
        if (savedChannels <= 0) {
            setState(prefs, running = false, ready = false, phase = "done", percent = 0, error = "epg_node_empty")
            EpgNodeCacheScheduler.markDue(this)
            return
        }

        // The database is written before the files. On failure, KEY_LAST_SUCCESS is not updated,
        // so the next run will not treat the cache as fresh.
        if (!persistRows(repo, pendingRows)) {
            setState(prefs, running = false, ready = false, phase = "done", percent = 0, error = "epg_db_write_failed")
            EpgNodeCacheScheduler.markDue(this)
            return
        }

        val outFile = epgCacheFile(this)
        val xmlFile = epgXmlFile(this)
        val lastFile = epgLastFile(this)
        try {
            outFile.parentFile?.mkdirs()
            xmlFile.parentFile?.mkdirs()
            outFile.writeText(JSONObject()
                .put("generated_at", generatedAt)
                .put("source", "node_api")
                .put("api_base", EpgUrlResolver.cacheApiBase())
                .put("channels", channelsJson)
                .put("programmes_by_channel", programmesByChannel)
                .toString())
            // Cleared after the new file exists, so the next read loads the new data.
            EPGCacheRepo.invalidateMemoryCache()

            // Placeholder epg.xml and last-sync summary.
            xmlFile.writeText("<!-- node epg cache generated at=${generatedAt} -->")
            lastFile.writeText(JSONObject()
                .put("last_update", generatedAt)
                .put("last_ok", generatedAt)
                .put("channels", savedChannels)
                .put("source", "node_api")
                .toString())

            // KEY_LAST_SUCCESS is stored only after all files are written, because it drives the
            // freshness check at the start.
            prefs.edit()
                .putLong("epg_cache_generated_at", generatedAt)
                .putLong(KEY_LAST_SUCCESS, generatedAt)
                .putString("epg_cache_url", EpgUrlResolver.cacheApiBase())
                .putString("epg_cache_host", EpgUrlResolver.cacheApiBase())
                .putString("epg_cache_user", "node_api")
                .apply()
        } catch (_: Exception) {
            setState(prefs, running = false, ready = false, phase = "done", percent = 0, error = "epg_save_failed")
            EpgNodeCacheScheduler.markDue(this)
            return
        }

        // A failure to record the database timestamp does not fail the run.
        try { repo.markEpgDbUpdatedNow() } catch (_: Exception) {}
        setState(prefs, running = false, ready = true, phase = "done", percent = 100, error = "")
        EpgNodeCacheScheduler.onUpdateFinished(this)
    }

    /**
     * percent is clamped to 0–100. Because error defaults to empty, each progress update also
     * clears any earlier error. apply writes asynchronously.
     */
    private fun setState(
        prefs: SharedPreferences,
        running: Boolean,
        ready: Boolean,
        phase: String,
        percent: Int,
        error: String = ""
    ) {
        prefs.edit()
            .putBoolean("epg_cache_pronto", ready)
            .putBoolean("epg_download_running", running)
            .putString("epg_download_phase", phase)
            .putInt("epg_download_percent", percent.coerceIn(0, 100))
            .putString("epg_download_error", error)
            .apply()
    }

    /**
     * Each candidate costs one network request, so a group that finds nothing tries every
     * candidate before giving up.
     */
    private fun fetchFirstAvailable(candidates: Iterable<String>): List<NodeProgram> {
        candidates.forEach { candidate ->
            val clean = candidate.trim()
            if (clean.isNotBlank()) {
                val programs = requestPrograms(clean)
                if (programs.isNotEmpty()) return programs
            }
        }
        return emptyList()
    }

    /**
     * Any failure, whether URL building, network error, a non-2xx status or a missing body,
     * returns an empty list so the caller moves on to the next candidate; use closes the response
     * in every case.
     */
    private fun requestPrograms(channelName: String): List<NodeProgram> {
        try {
            val request = Request.Builder()
                .url(EpgUrlResolver.buildChannelUrl(channelName))
                .get()
                .header("User-Agent", "IPTV/AndroidTV")
                .build()
            apiClient.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return emptyList()
                return parseNodeResponse(body.string())
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    /**
     * Accepts either a bare JSON array or an object with an "items" array. Unparsable input yields
     * no programs.
     */
    private fun parseNodeResponse(body: String): List<NodeProgram> {
        if (body.isBlank()) return emptyList()
        val arr = try {
            if (body.trim().startsWith("[")) JSONArray(body)
            else {
                val root = JSONObject(body)
                root.optJSONArray("items") ?: JSONArray()
            }
        } catch (_: Exception) {
            JSONArray()
        }
        val out = ArrayList<NodeProgram>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The "title" key is preferred, then "name", then a fixed placeholder text.
            val title = o.optString("title", o.optString("name", "")).trim().ifBlank { "Sem programação" }
            // "start" and "end" are preferred over "startTime" and "endTime".
            var start = o.optLong("start", o.optLong("startTime", 0L))
            var end = o.optLong("end", o.optLong("endTime", 0L))
            // Values below 10^10 are treated as seconds and converted to milliseconds.
            if (start in 1..9_999_999_999L) start *= 1000L
            // For example, end 1700003600 becomes 1700003600000. Values already in milliseconds
            // lie above the range and are left unchanged.
            if (end in 1..9_999_999_999L) end *= 1000L
            // Entries with no start time, or whose end is not after their start, are dropped.
            if (start > 0L && end > start) out.add(NodeProgram(title, start, end))
        }
        // Ascending order means a later take(36) keeps the earliest programs.
        return out.sortedBy { it.startTime }
    }

    private fun canonicalKey(name: String): String = normalizeForMatch(normalizeBaseName(name))

    private fun normalizeChannelName(name: String): String {
        var s = name.trim()
        // Removes leading numbering such as "101 - ".
        s = s.replace(Regex("^\\d+\\s*-\\s*"), "")
        // Removes a trailing alternate or option tag in brackets, such as " (Alt)", so "101 - ESPN
        // (Alt)" ends as "ESPN".
        s = s.replace(Regex("\\s*[\\(\\[]\\s*(alt|backup|op\\s*\\d+|opc\\s*\\d+|op\\d+)\\s*[\\)\\]]\\s*$", RegexOption.IGNORE_CASE), "")
        // Removes a trailing quality suffix, including dotted forms like "H.D".
        s = s.replace(Regex("\\s+(sd|hd|fhd|uhd|4k|8k|h\\.?\\s*d\\.?|f\\.?\\s*h\\.?\\s*d\\.?)\\s*$", RegexOption.IGNORE_CASE), "")
        // Generic words are replaced with a space rather than removed, so the words around them
        // stay separate.
        s = s.replace(Regex("\\b(tv|canal|channel|ao\\s*vivo|aovivo|live)\\b", RegexOption.IGNORE_CASE), " ")
        // Punctuation separators become spaces, and spaces are collapsed on the next line.
        s = s.replace(Regex("[|_/\\\\\\-\\.\\(\\)\\[\\]]+"), " ")
        s = s.replace(Regex("\\s+"), " ").trim()
        return s
    }

    private fun normalizeBaseName(name: String): String {
        var s = normalizeChannelName(name)
        // Unlike the suffix rule above, this removes quality tags anywhere in the name, so "ESPN
        // HD 2" becomes "ESPN 2".
        s = s.replace(Regex("\\b(UHD|FHD|HD|SD|4K|8K)\\b", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("\\s+"), " ").trim()
        return s
    }

    private fun normalizeForMatch(value: String): String {
        // The value is lowercased both before and after normalizeChannelName so its
        // case-insensitive patterns and the later a–z filter work on the same text.
        var s = normalizeChannelName(value.lowercase(Locale.getDefault())).lowercase(Locale.getDefault())
        // NFD splits accented letters into base letter plus combining mark, and the next line
        // drops the marks, so "Música" becomes "musica".
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = s.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
        // Any remaining character outside a–z and 0–9, including letters from other scripts,
        // becomes a space.
        s = s.replace(Regex("[^a-z0-9 ]"), " ")
        s = s.replace(Regex("\\s+"), " ").trim()
        // Stop words and one-character tokens are dropped, and the rest are joined without spaces.
        // "espn 2" therefore becomes "espn", the same key as "ESPN".
        val stop = setOf("tv", "canal", "channel", "ao", "aovivo", "vivo", "live", "br", "brazil", "brasil")
        return s.split(" ")
            .filter { it.isNotBlank() && it.length > 1 && !stop.contains(it) }
            .joinToString("")
    }

    /**
     * Returns false when there are no rows, so an empty fetch never wipes the table.
     */
    private fun persistRows(repo: IPTVRepo, rows: List<PendingEpgRow>): Boolean {
        if (rows.isEmpty()) return false
        val db = try { repo.getWritableDatabase() } catch (_: Exception) { return false }
        var stmt: SQLiteStatement? = null
        return try {
            db.beginTransaction()
            stmt = db.compileStatement("INSERT INTO epg(channel_name,start_time,end_time,title,description) VALUES (?,?,?,?,?)")
            // The delete is inside the transaction, so the old rows survive if any insert fails.
            db.delete("epg", null, null)
            for (row in rows) {
                // One compiled statement is reused for every row, with bindings cleared between
                // rows. The description column is always stored empty.
                stmt.clearBindings()
                stmt.bindString(1, row.channelName)
                stmt.bindLong(2, row.startTime)
                stmt.bindLong(3, row.endTime)
                stmt.bindString(4, row.title)
                stmt.bindString(5, "")
                stmt.executeInsert()
            }
            db.setTransactionSuccessful()
            true
        } catch (_: Exception) {
            false
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls back the delete and inserts.
            try { db.endTransaction() } catch (_: Exception) {}
            try { stmt?.close() } catch (_: Exception) {}
        }
    }

    companion object {
        const val EXTRA_FORCE = "force"
        /**
         * 24 hours, which is 86,400,000 ms.
         */
        const val CACHE_TTL_MS = 24L * 60L * 60L * 1000L
        private const val KEY_LAST_SUCCESS = "epg_node_cache_last_success"
        private const val MAX_PROGRAMS_PER_CHANNEL = 36

        /**
         * All cache files live under the app-private files directory, in "epg".
         */
        fun epgDir(context: Context): File = File(context.filesDir, "epg")
        fun epgCacheFile(context: Context): File = File(epgDir(context), "epg_cache.json")
        fun epgXmlFile(context: Context): File = File(epgDir(context), "epg.xml")
        fun epgLastFile(context: Context): File = File(epgDir(context), "epg_last.json")
    }
}
