/*
 * Runs a foreground service that rebuilds the on-disk IPTV catalog for one server on a single
 * background thread and then starts the index service. Each run resolves credentials and a
 * reachable base URL, then downloads six catalog files in turn and unwraps JSON that arrives
 * inside an object into plain arrays. When the full series list is empty it retries series per
 * category, and when nothing arrived at all it converts an M3U playlist into live and movie files.
 * Progress, errors and counts pass through the shared "iptv" preferences, and a server generation
 * number read there lets each step abandon work once another server has been selected. Starts that
 * arrive while a run is active are parked and replayed when the worker finishes.
 */
package com.vellenix.plus.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import androidx.core.app.NotificationCompat
import com.vellenix.plus.XtreamEndpoint
import java.io.File
import java.io.InputStreamReader
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads the Xtream catalog JSON files on a background worker and falls
 * back to converting the M3U playlist when no content is returned.
 */
class M3UCacheService : Service() {

    /**
     * One catalog download: the stored file name, the kind that selects which wrapper keys are
     * searched, the player_api actions tried in order, and the phase and percent reported just
     * before the fetch. categoryFile switches to the key list for category files.
     */
    private data class CatalogSpec(
        val fileName: String,
        val kind: String,
        val actions: List<String>,
        val phase: String,
        val percent: Int,
        val categoryFile: Boolean = false
    )

    /**
     * Outcome of fetchCatalog. success with count 0 means the server answered with an empty but
     * well-formed list.
     */
    private data class FetchResult(
        val success: Boolean,
        val count: Int,
        val baseUrl: String = ""
    )

    /**
     * Counts produced by the M3U conversion. process reads only live and movies.
     */
    private data class M3UResult(
        val live: Int,
        val movies: Int,
        val liveCategories: Int,
        val movieCategories: Int
    )

    /**
     * Thrown by ensureGeneration to unwind the whole download once the saved server generation no
     * longer matches. process catches it and only logs, leaving preferences to the newer run.
     */
    private class StaleGenerationException : RuntimeException()

    /**
     * Latest intent received while the worker was busy. A later one replaces an earlier one, so at
     * most one restart is queued. It is read and written under pendingLock together with
     * workerRunning.
     */
    @Volatile private var pendingStart: Intent? = null
    /**
     * True while the worker thread exists. It is set by compareAndSet in onStartCommand and
     * cleared in the worker's finally block under pendingLock, so a parked intent cannot slip in
     * between the worker's last check and the reset.
     */
    private val workerRunning = AtomicBoolean(false)
    private val pendingLock = Any()
    /**
     * Generation this run belongs to. A value of 0 or less turns off the staleness checks in
     * generationCurrent.
     */
    @Volatile private var expectedGeneration: Long = 0L
    /**
     * Namespace under which every catalog file of this run is stored. It is set in process before
     * any file is touched.
     */
    @Volatile private var namespace: String = "default"
    /**
     * Base URL that last answered. fetchCatalog tries it first and moves it to whichever base
     * produced a usable file, so later specs start with a host known to work.
     */
    @Volatile private var selectedBase: String = ""
    /**
     * Throttle state for the progress notification. Only updateProgress reads or writes it, and
     * only on the worker thread.
     */
    private var lastNotificationAt = 0L
    private var lastNotificationPercent = -1
    private var lastNotificationPhase = ""

    /**
     * One client, created on the first request and reused for every request of this service
     * instance.
     */
    private val client: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Enters the foreground at once, because a service launched with startForegroundService must
     * call startForeground within a short time or the system stops the app.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        startForegroundSafe(1, "start")
    }

    /**
     * Each start repeats the foreground call, then either claims the single worker slot or parks
     * the intent. The return value is always START_NOT_STICKY, so the system does not recreate the
     * service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        startForegroundSafe(1, "start")

        // The check-and-set and the parking of the intent happen under the same lock the worker
        // takes when it finishes. A start therefore either runs now or is replayed by the current
        // worker.
        synchronized(pendingLock) {
            if (!workerRunning.compareAndSet(false, true)) {
                // A copy of the intent is stored. A null intent is not parked and is never
                // replayed.
                if (intent != null) pendingStart = Intent(intent)
                return START_NOT_STICKY
            }
            startForegroundSafe(1, "start")
        }

        // Read on the calling thread so the worker's finally block can compare it with the
        // generation saved at the end. A missing intent yields 0, which always allows the
        // foreground to be removed.
        val requestedGeneration = intent?.getLongExtra(
            "server_generation",
            mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
                .getLong("server_generation", 0L)
        ) ?: 0L

        // All network and file work runs on this thread. The finally block runs even when process
        // throws, so the worker slot is always released.
        Thread({
            try {
                // Background priority keeps catalog parsing from competing with the UI thread. A
                // failure to set it is ignored.
                try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (_: Throwable) {}
                process(intent)
            } finally {
                synchronized(pendingLock) {
                    // A parked intent is taken and cleared before the slot is released, then
                    // restarted, and that restart's onStartCommand claims the slot again.
                    val next: Intent? = pendingStart
                    pendingStart = null
                    workerRunning.set(false)
                    if (next != null) {
                        try {
                            // From Android O on, a start from the background must go through
                            // startForegroundService. Plain startService is the retry when that
                            // call throws.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(next)
                            else startService(next)
                        } catch (_: Throwable) {
                            try { startService(next) } catch (_: Throwable) {}
                        }
                    } else {
                        // The foreground is removed only when no generation was requested or the
                        // saved generation still matches. A run made stale by a server switch
                        // leaves the notification in place.
                        val currentGeneration = mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
                            .getLong("server_generation", 0L)
                        if (requestedGeneration <= 0L || currentGeneration == requestedGeneration) {
                            stopForegroundCompat()
                        }
                        // stopSelfResult with this start id stops the service only if no later
                        // start has been delivered since.
                        stopSelfResult(startId)
                    }
                }
            }
        }, "M3UCacheWorker").start()

        return START_NOT_STICKY
    }

    /**
     * Reads the target server, resolves a working base, then downloads the specs and the
     * fallbacks. It records counts and hands off to the index service. Every failure path ends in
     * useExistingOrFail or fail, and a stale generation ends the run silently.
     */
    private fun process(intent: Intent?) {
        val prefs = mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
        // Example: an intent extra of 7 wins over the stored value. Without an intent, the stored
        // generation is used.
        expectedGeneration = intent?.getLongExtra("server_generation", prefs.getLong("server_generation", 0L))
            ?: prefs.getLong("server_generation", 0L)
        val fallbackNamespace = prefs.getString("active_server_namespace", "default").orEmpty().ifBlank { "default" }
        val requestedNamespace = intent?.getStringExtra("server_namespace")?.trim()
        namespace = requestedNamespace?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) } ?: fallbackNamespace
        // A stale start returns before touching any preferences or files.
        if (!generationCurrent(prefs)) return

        // Each credential comes from the intent first and falls back to the saved value when the
        // extra is missing or blank.
        val sourceHost = intent?.getStringExtra("saved_dns").orEmpty().ifBlank { prefs.getString("host", "").orEmpty() }
        val user = intent?.getStringExtra("saved_user").orEmpty().ifBlank { prefs.getString("user", "").orEmpty() }
        val password = intent?.getStringExtra("saved_pass").orEmpty().ifBlank { prefs.getString("pass", "").orEmpty() }
        val credentials = XtreamEndpoint.resolve(sourceHost, user, password)
        if (!credentials.isComplete) {
            fail(prefs, "Credenciais Xtream incompletas")
            return
        }
        val baseUrl = credentials.baseUrl
        val streamUser = credentials.username
        val streamPass = credentials.password

        // Probes once for a base that answers. A blank result falls back to the resolved base URL.
        selectedBase = resolveWorkingBase(baseUrl, streamUser, streamPass).ifBlank { baseUrl }
        val base = selectedBase
        // Errors while refreshing the expiration, including malformed JSON, are swallowed so they
        // never block the catalog download.
        runCatching { refreshXtreamExpiration(base, streamUser, streamPass, prefs) }
        // Existing files count as ready only when the saved flag is set and the policy reports a
        // usable database.
        val previousCacheReady = prefs.getBoolean("cache_pronto", false) && CatalogCachePolicy.hasUsableDatabase(this)
        // The intent can turn preservation off but not on. With previousCacheReady false the
        // result is false whatever the extra says.
        val preserveExisting = intent?.getBooleanExtra("preserve_existing_cache", previousCacheReady) == true &&
            previousCacheReady
        // Marks the run as started and clears the error. cache_pronto and arquivos_prontos stay
        // true only when the previous catalog is preserved.
        prefs.edit()
            .putString("host", base)
            .putString("user", streamUser)
            .putString("pass", streamPass)
            .putBoolean("download_running", true)
            .putBoolean("cache_pronto", preserveExisting)
            .putBoolean("arquivos_prontos", preserveExisting)
            .putString("download_error", "")
            .putString("download_phase", "download_live")
            .putInt("download_percent", 3)
            .putLong("download_progress_at", System.currentTimeMillis())
            .apply()
        updateProgress(prefs, 3, "download_live")

        // Order matters here. series_categories.json is written before series.json, so the
        // per-category fallback can read it. The percents rise from 8 to 76 in step with the
        // phases.
        val specs = listOf(
            CatalogSpec("live_categories.json", "live_categories", listOf("get_live_categories"), "download_live", 8, true),
            CatalogSpec("live_streams.json", "live", listOf("get_live_streams", "get_live_streams&category_id=0", "get_live_streams&cat_id=0"), "download_live", 23),
            CatalogSpec("vod_categories.json", "vod_categories", listOf("get_vod_categories"), "download_vod", 31, true),
            CatalogSpec("vod_streams.json", "vod", listOf("get_vod_streams", "get_vod_streams&category_id=0", "get_vod_streams&cat_id=0"), "download_vod", 51),
            CatalogSpec("series_categories.json", "series_categories", listOf("get_series_categories"), "download_series", 59, true),
            CatalogSpec("series.json", "series", listOf("get_series"), "download_series", 76)
        )

        try {
            CatalogJsonStore.clear(this, namespace)
            // Results are keyed by file name. A spec that fails on every base and action still
            // gets an entry with success false and count 0.
            val results = linkedMapOf<String, FetchResult>()
            for (spec in specs) {
                // Checked before each spec, so a server switch between downloads stops the loop at
                // the next file.
                ensureGeneration(prefs)
                updateProgress(prefs, spec.percent, spec.phase)
                results[spec.fileName] = fetchCatalog(base, streamUser, streamPass, spec)
            }

            var liveCount = results["live_streams.json"]?.count ?: 0
            var movieCount = results["vod_streams.json"]?.count ?: 0
            var seriesCount = results["series.json"]?.count ?: 0

            // The series fallback runs only when the full list yielded nothing but the category
            // list had entries, e.g. series.json count 0 with 12 categories.
            if (seriesCount <= 0 && (results["series_categories.json"]?.count ?: 0) > 0) {
                updateProgress(prefs, 79, "download_series")
                seriesCount = fetchSeriesByCategories(base, streamUser, streamPass)
            }

            // The M3U conversion is the last resort, used only when all three counts are zero. It
            // replaces the live and movie counts and leaves seriesCount at zero.
            if (liveCount <= 0 && movieCount <= 0 && seriesCount <= 0) {
                updateProgress(prefs, 80, "fallback_m3u")
                val fallback = fetchM3UFallback(base, streamUser, streamPass)
                liveCount = fallback.live
                movieCount = fallback.movies
            }

            // Checked again because the fallbacks may finish long after the loop's last check.
            ensureGeneration(prefs)
            if (liveCount <= 0 && movieCount <= 0 && seriesCount <= 0) {
                useExistingOrFail(prefs, base, streamUser, streamPass, "O servidor não retornou canais, filmes ou séries")
                return
            }

            // Counts are saved before the index service starts. download_running is not cleared on
            // this path.
            prefs.edit()
                .putInt("cache_live_size", liveCount)
                .putInt("cache_vod_size", movieCount)
                .putInt("cache_series_size", seriesCount)
                .putBoolean("cache_storage_files", true)
                .putLong("download_progress_at", System.currentTimeMillis())
                .apply()
            updateProgress(prefs, 83, "index")

            // The index service receives this run's generation and namespace so it targets the
            // files just written.
            val index = Intent(this, M3UIndexForegroundService::class.java).apply {
                putExtra("server_generation", expectedGeneration)
                putExtra("server_namespace", namespace)
            }
            // Same start-with-retry pattern as in onStartCommand. The run is treated as failed
            // only when both attempts throw.
            val foregroundStarted = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(index)
                else startService(index)
                true
            } catch (_: Throwable) {
                try { startService(index); true } catch (_: Throwable) { false }
            }
            if (!foregroundStarted) {
                useExistingOrFail(prefs, base, streamUser, streamPass, "Falha ao iniciar a indexação")
                return
            }
            updateProgress(prefs, 85, "index")

        } catch (_: StaleGenerationException) {
            // A stale run only logs here and writes nothing further.
            Log.i("M3UCacheService", "Download antigo cancelado após troca de servidor")
        } catch (oom: OutOfMemoryError) {
            // OutOfMemoryError is caught on its own so the log and the message name it. Both this
            // and the general case fall back to a matching existing catalog.
            Log.e("M3UCacheService", "Memória insuficiente ao preparar catálogo", oom)
            useExistingOrFail(prefs, base, streamUser, streamPass, "Memória insuficiente ao preparar catálogo")
        } catch (t: Throwable) {
            Log.e("M3UCacheService", "Erro ao preparar catálogo", t)
            useExistingOrFail(prefs, base, streamUser, streamPass, "Erro ao baixar dados do servidor")
        }
    }

    /**
     * Example: expected 5 with saved 6 gives false, while expected 0 gives true whatever is saved.
     */
    private fun generationCurrent(prefs: android.content.SharedPreferences): Boolean =
        expectedGeneration <= 0L || prefs.getLong("server_generation", 0L) == expectedGeneration

    private fun ensureGeneration(prefs: android.content.SharedPreferences) {
        if (!generationCurrent(prefs)) throw StaleGenerationException()
    }

    /**
     * Tries each candidate base in order. An authenticated account response wins, and otherwise a
     * non-empty live category list also qualifies. Both requests are sent for a base whose account
     * response fails the check. With no match, the normalized host is returned.
     */
    private fun resolveWorkingBase(host: String, user: String, pass: String): String {
        val candidates = XtreamEndpoint.candidateBases(host)
        for (base in candidates) {
            val response = requestText(XtreamUrlBuilder.playerApi(base, user, pass), 4L * 1024L * 1024L)
            if (response.isNotBlank() && looksAuthenticated(response)) return base
            if (isJsonCatalogResponse(requestText(XtreamUrlBuilder.playerApi(base, user, pass, "get_live_categories"), 8L * 1024L * 1024L))) {
                return base
            }
        }
        return XtreamEndpoint.normalizeBase(host)
    }

    private fun refreshXtreamExpiration(host: String, user: String, pass: String, prefs: android.content.SharedPreferences) {
        // Looks for the expiration in the nested account object first and then at the top level.
        // The first value that is neither blank nor the text null is stored. An empty response
        // leaves the stored date unchanged.
        val root = requestText(XtreamUrlBuilder.playerApi(host, user, pass), 4L * 1024L * 1024L)
        if (root.isBlank()) return
        val json = JSONObject(root.removePrefix("\uFEFF").trim())
        val fields = listOf("user_info", "user", "account", "cliente", "data", "result")
        val block = findObject(json, fields) ?: json
        val exp = firstNotBlank(
            anyString(block.opt("exp_date")),
            anyString(block.opt("expiration")),
            anyString(block.opt("expires_at")),
            anyString(json.opt("exp_date")),
            anyString(json.opt("expiration"))
        )
        if (exp.isNotBlank() && !exp.equals("null", true)) prefs.edit().putString("xtream_exp_date", exp).apply()
    }

    /**
     * Example: {"user_info":{"auth":1,"status":"Active"}} gives auth "1" and status "active",
     * which passes. The same object with status "Banned" fails, and a body that does not start
     * with a brace fails at once.
     */
    private fun looksAuthenticated(raw: String): Boolean {
        val clean = raw.removePrefix("\uFEFF").trim()
        if (!clean.startsWith("{")) return false
        return try {
            val root = JSONObject(clean)
            val fields = listOf("user_info", "user", "account", "cliente", "data", "result")
            val block = findObject(root, fields) ?: root
            val auth = firstNotBlank(anyString(block.opt("auth")), anyString(root.opt("auth")), anyString(block.opt("authenticated")))
            val status = firstNotBlank(anyString(block.opt("status")), anyString(root.opt("status"))).lowercase(Locale.US)
            // A missing status is accepted, but auth must be present and one of the listed truthy
            // values, compared without regard to case.
            listOf("1", "true", "yes", "active").any { auth.equals(it, true) } && (status.isBlank() || status in setOf("active", "enabled", "ok", "success", "trial"))
        } catch (_: Throwable) { false }
    }

    /**
     * Depth-first search through the given keys, returning the first object that carries auth,
     * username or status, either directly or inside an array. Key order decides which match wins,
     * and recursion stops past depth 4.
     */
    private fun findObject(root: JSONObject, keys: List<String>, depth: Int = 0): JSONObject? {
        if (depth > 4) return null
        keys.forEach { key ->
            val value = root.opt(key)
            if (value is JSONObject) {
                val found = if (value.has("auth") || value.has("username") || value.has("status")) value else findObject(value, keys, depth + 1)
                if (found != null) return found
            } else if (value is JSONArray) {
                for (index in 0 until value.length()) {
                    val item = value.optJSONObject(index) ?: continue
                    if (item.has("auth") || item.has("username") || item.has("status")) return item
                    findObject(item, keys, depth + 1)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Candidates are the last working base followed by the resolved host's bases, with duplicates
     * removed by the linked set. Every action is tried on each base until one file normalizes.
     */
    private fun fetchCatalog(host: String, user: String, pass: String, spec: CatalogSpec): FetchResult {
        val candidates = linkedSetOf<String>()
        if (selectedBase.isNotBlank()) candidates += selectedBase
        candidates += XtreamEndpoint.candidateBases(host)

        for (base in candidates) {
            for (action in spec.actions) {
                // A stale check before every attempt aborts even between retries.
                ensureGeneration(mobileSharedPreferences("iptv", Context.MODE_PRIVATE))
                val (command, preset) = XtreamUrlBuilder.splitAction(action)
                // Actions that split into a blank command are skipped.
                if (command.isBlank()) continue
                val url = XtreamUrlBuilder.playerApi(base, user, pass, command, preset)
                // nanoTime in the name keeps each attempt on its own raw file.
                val temp = File(mobileCacheDir, "m3u_${spec.fileName}.${System.nanoTime()}.raw")
                try {
                    if (!downloadToFile(url, temp)) continue
                    // -1 means the body was neither an array nor an object holding a known array,
                    // so the next action or base is tried. A count of 0 or more is accepted and
                    // ends the search.
                    val count = normalizeCatalogFile(temp, CatalogJsonStore.file(this, spec.fileName, namespace), spec.kind, spec.categoryFile)
                    if (count >= 0) {
                        selectedBase = base
                        return FetchResult(true, count, base)
                    }
                } finally {
                    // When the body was a plain array, the raw file has already been moved onto
                    // the target, so this delete only clears what is left.
                    try { temp.delete() } catch (_: Throwable) {}
                }
            }
        }
        return FetchResult(false, 0)
    }

    /**
     * Streams the response to target in 64 KiB chunks. It returns true only for a successful
     * status with a non-empty body. Any error yields false except a stale generation, which is
     * rethrown so the run stops.
     */
    private fun downloadToFile(url: String, target: File): Boolean {
        return try {
            target.parentFile?.mkdirs()
            val request = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "Mozilla/5.0 (Android TV) AppleWebKit/537.36 Chrome/120 Safari/537.36")
                .header("Accept", "application/json,text/plain,*/*")
                .header("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.7")
                .header("Connection", "keep-alive")
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body ?: return false
                if (!response.isSuccessful) return false
                body.byteStream().buffered(65536).use { input ->
                    target.outputStream().buffered(65536).use { output ->
                        val buffer = ByteArray(65536)
                        var lastProgressAt = System.currentTimeMillis()
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            output.write(buffer, 0, read)
                            // About every 2 seconds of streaming, the generation is rechecked and
                            // download_progress_at is refreshed. This keeps requestStart's
                            // 120-second check from treating a long transfer as hung.
                            if (System.currentTimeMillis() - lastProgressAt > 2_000L) {
                                ensureGeneration(mobileSharedPreferences("iptv", Context.MODE_PRIVATE))
                                mobileSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
                                    .putLong("download_progress_at", System.currentTimeMillis())
                                    .apply()
                                lastProgressAt = System.currentTimeMillis()
                            }
                        }
                    }
                }
                // Checked after the streams close, so a successful response with an empty body
                // counts as a failure.
                target.length() > 0L
            }
        } catch (stale: StaleGenerationException) {
            throw stale
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Chooses a path by the first non-whitespace byte. '[' is counted and moved into place as is,
     * '{' is unwrapped, and anything else, such as HTML or an empty file, gives -1 and leaves the
     * target untouched.
     */
    private fun normalizeCatalogFile(raw: File, target: File, kind: String, categoryFile: Boolean): Int {
        val firstByte = firstNonWhitespace(raw)
        target.parentFile?.mkdirs()
        return when (firstByte) {
            '[' -> countJsonArray(raw).also { count -> if (count >= 0) atomicReplace(raw, target) }
            '{' -> normalizeWrappedCatalog(raw, target, kind, categoryFile)
            else -> -1
        }
    }

    // Streams the first matching array found inside a wrapper object into target as a plain JSON array.
    private fun normalizeWrappedCatalog(raw: File, target: File, kind: String, categoryFile: Boolean): Int {
        // Keys are matched against lower-cased member names. Category files accept category and
        // generic names, and stream kinds accept their own names plus generic ones.
        val fields = when {
            categoryFile -> setOf("categories", kind, "live_categories", "vod_categories", "series_categories", "data", "results", "items", "records", "payload")
            kind == "live" -> setOf("live_streams", "channels", "streams", "data", "results", "items", "records", "payload")
            kind == "vod" -> setOf("vod_streams", "movies", "films", "streams", "data", "results", "items", "records", "payload")
            else -> setOf("series", "shows", "streams", "data", "results", "items", "records", "payload")
        }
        // Output goes to a sibling temp file and replaces the target only after a match, so a
        // failed unwrap keeps the previous target.
        val temp = File(target.parentFile, target.name + ".normalized.tmp")
        var count = -1
        try {
            JsonReader(InputStreamReader(raw.inputStream().buffered(65536), Charsets.UTF_8)).use { reader ->
                reader.isLenient = true
                temp.bufferedWriter(Charsets.UTF_8, 65536).use { writer ->
                    writer.write("[")
                    var first = true
                    // Only JSON objects are written. Scalars and nested arrays are dropped and not
                    // counted, and the comma goes before every element except the first.
                    fun writeValue(value: Any?): Boolean {
                        if (value !is JSONObject) return false
                        if (!first) writer.write(",")
                        writer.write(value.toString())
                        first = false
                        return true
                    }
                    // Handles lists sent as a JSON string, e.g. "data":"[{...}]". It returns null
                    // when the text is not an array, so the walk continues with the next member.
                    fun readStringArray(): Int? {
                        val text = reader.nextString().removePrefix("\uFEFF").trim()
                        if (!text.startsWith("[")) return null
                        return try {
                            val values = JSONArray(text)
                            var valid = 0
                            for (i in 0 until values.length()) {
                                if (writeValue(values.opt(i))) valid++
                            }
                            valid
                        } catch (_: Throwable) { null }
                    }
                    // Reads each element into memory one at a time, so only a single entry is held
                    // at once rather than the whole list.
                    fun readArray(): Int {
                        reader.beginArray()
                        var valid = 0
                        while (reader.hasNext()) {
                            if (writeValue(readJsonValue(reader))) valid++
                        }
                        reader.endArray()
                        return valid
                    }
                    // Example for kind live: {"data":{"items":[{..},{..},5]}} gives "data" as an
                    // object, which recurses; then "items" is a matching array with two objects
                    // written, so the result is 2. The first matching array ends the walk, and the
                    // rest of the input is never read.
                    fun walk(depth: Int): Int? {
                        // Depth beyond 5, or a value that is not an object, is skipped without
                        // matching.
                        if (depth > 5 || reader.peek() != JsonToken.BEGIN_OBJECT) {
                            reader.skipValue()
                            return null
                        }
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val name = reader.nextName().lowercase(Locale.US)
                            when (reader.peek()) {
                                JsonToken.BEGIN_ARRAY -> {
                                    if (name in fields) return readArray()
                                    reader.skipValue()
                                }
                                JsonToken.BEGIN_OBJECT -> {
                                    // A nested match returns its count at once. Otherwise the walk
                                    // continues with the next member of this object.
                                    walk(depth + 1)?.let { return it }
                                }
                                JsonToken.STRING -> {
                                    if (name in fields) readStringArray()?.let { return it }
                                    else reader.nextString()
                                }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        return null
                    }
                    // The closing bracket is written even when nothing matched. The temp file is
                    // then discarded below.
                    count = walk(0) ?: -1
                    writer.write("]")
                }
            }
            if (count < 0) {
                temp.delete(); return -1
            }
            atomicReplace(temp, target)
            return count
        } catch (_: Throwable) {
            if (count >= 0) return -1
            temp.delete()
            return -1
        }
    }

    /**
     * Converts the reader's next value into org.json types. Numbers become Long when integral,
     * otherwise Double, and otherwise stay as the raw text, e.g. "12" becomes 12L and "1.5"
     * becomes 1.5.
     */
    private fun readJsonValue(reader: JsonReader): Any = when (reader.peek()) {
        JsonToken.BEGIN_ARRAY -> JSONArray().also { array ->
            reader.beginArray(); while (reader.hasNext()) array.put(readJsonValue(reader)); reader.endArray()
        }
        JsonToken.BEGIN_OBJECT -> JSONObject().also { obj ->
            reader.beginObject(); while (reader.hasNext()) obj.put(reader.nextName(), readJsonValue(reader)); reader.endObject()
        }
        JsonToken.STRING -> reader.nextString()
        JsonToken.NUMBER -> {
            val n = reader.nextString(); n.toLongOrNull() ?: n.toDoubleOrNull() ?: n
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NULL -> { reader.nextNull(); JSONObject.NULL }
        else -> { reader.skipValue(); JSONObject.NULL }
    }

    /**
     * In-memory counterpart of the wrapper walk. Fields are tried in list order, and JSON held
     * inside strings is parsed, with parse errors ignored. Nesting is capped at depth 5.
     */
    private fun extractArray(root: JSONObject, kind: String, categoryFile: Boolean, depth: Int = 0): JSONArray? {
        if (depth > 5) return null
        val fields = when {
            categoryFile -> listOf("categories", kind, "live_categories", "vod_categories", "series_categories", "data", "results", "items", "records", "payload")
            kind == "live" -> listOf("live_streams", "channels", "streams", "data", "results", "items", "records", "payload")
            kind == "vod" -> listOf("vod_streams", "movies", "films", "streams", "data", "results", "items", "records", "payload")
            else -> listOf("series", "shows", "streams", "data", "results", "items", "records", "payload")
        }
        for (field in fields) {
            when (val value = root.opt(field)) {
                is JSONArray -> return value
                is JSONObject -> extractArray(value, kind, categoryFile, depth + 1)?.let { return it }
                is String -> {
                    val text = value.removePrefix("\uFEFF").trim()
                    try {
                        if (text.startsWith("[")) return JSONArray(text)
                        if (text.startsWith("{")) extractArray(JSONObject(text), kind, categoryFile, depth + 1)?.let { return it }
                    } catch (_: Throwable) {}
                }
            }
        }
        return null
    }

    /**
     * Rebuilds series.json by requesting each category separately and merging the results. The
     * target is replaced only when at least one series was written, and the count is returned.
     */
    private fun fetchSeriesByCategories(host: String, user: String, pass: String): Int {
        val categoryFile = CatalogJsonStore.file(this, "series_categories.json", namespace)
        if (!isJsonArrayFile(categoryFile)) return 0
        val targetSeries = CatalogJsonStore.file(this, "series.json", namespace)
        val temp = File(targetSeries.parentFile, targetSeries.name + ".by_category.tmp")
        var firstWritten = true
        var count = 0
        val keys = HashSet<String>()
        temp.bufferedWriter(Charsets.UTF_8, 65536).use { writer ->
            writer.write("[")
            JSONArray(categoryFile.readText(Charsets.UTF_8)).let { categories ->
                for (index in 0 until minOf(categories.length(), 100)) {
                    ensureGeneration(mobileSharedPreferences("iptv", Context.MODE_PRIVATE))
                    val category = categories.optJSONObject(index) ?: continue
                    // Categories with none of the id fields are skipped.
                    val categoryId = firstNotBlank(anyString(category.opt("category_id")), anyString(category.opt("id")), anyString(category.opt("categoryId")))
                    if (categoryId.isBlank()) continue
                    val fileName = "series_cat_${index}.json"
                    val temporaryFile = fetchTemporaryCatalog(host, user, pass, CatalogSpec(fileName, "series", listOf("get_series&category_id=$categoryId", "get_series&cat_id=$categoryId"), "download_series", 79))
                    temporaryFile?.let { source ->
                        try {
                            forEachJsonObject(source) { series ->
                                val key = firstNotBlank(anyString(series.opt("series_id")), anyString(series.opt("stream_id")), anyString(series.opt("id")), anyString(series.opt("name"))).lowercase(Locale.US)
                                if (key.isNotBlank() && keys.add(key)) {
                                    // Entries without their own category get the id of the
                                    // category request that returned them.
                                    if (firstNotBlank(anyString(series.opt("category_id")), anyString(series.opt("categoryId"))).isBlank()) series.put("category_id", categoryId)
                                    if (!firstWritten) writer.write(",")
                                    writer.write(series.toString())
                                    firstWritten = false
                                    count += 1
                                }
                            }
                        } finally {
                            // Each per-category file is deleted after merging, even when reading
                            // it throws.
                            source.delete()
                        }
                    }
                }
            }
            writer.write("]")
        }
        if (count > 0) atomicReplace(temp, targetSeries) else temp.delete()
        return count
    }

    /**
     * Downloads one spec into a normalized temp file and returns it for the caller to delete. The
     * raw download is always removed. It returns null when no base and action produced a usable
     * file.
     */
    private fun fetchTemporaryCatalog(host: String, user: String, pass: String, spec: CatalogSpec): File? {
        val candidates = XtreamEndpoint.candidateBases(selectedBase.ifBlank { host })
        for (base in candidates) {
            for (action in spec.actions) {
                val (command, preset) = XtreamUrlBuilder.splitAction(action)
                val raw = File(mobileCacheDir, "tmp_series_${System.nanoTime()}.raw")
                val normalized = File(mobileCacheDir, "tmp_series_${System.nanoTime()}.json")
                try {
                    if (!downloadToFile(XtreamUrlBuilder.playerApi(base, user, pass, command, preset), raw)) continue
                    if (normalizeCatalogFile(raw, normalized, "series", false) >= 0) return normalized
                } finally {
                    raw.delete()
                }
            }
        }
        return null
    }

    /**
     * Builds playlist URLs for every candidate base, downloads the first one that is a real M3U,
     * and splits its entries into live and movie JSON files with matching category files.
     */
    private fun fetchM3UFallback(host: String, user: String, pass: String): M3UResult {
        val urls = linkedSetOf<String>()
        val base = selectedBase.ifBlank { host }
        val candidates = XtreamEndpoint.candidateBases(base)
        val allowedOutputs = mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
            .getString("xtream_allowed_output_formats", "")
            .orEmpty()
            .lowercase(Locale.US)
        // Formats the account allows come first, and the linked set keeps insertion order without
        // duplicates. Example: allowed "m3u8,ts" gives m3u8, ts, mpegts, while an empty setting
        // gives ts, mpegts, m3u8.
        val preferredFormats = linkedSetOf<String?>()
        if ("m3u8" in allowedOutputs || "hls" in allowedOutputs) preferredFormats += "m3u8"
        if ("ts" in allowedOutputs) preferredFormats += "ts"
        if ("mpegts" in allowedOutputs || "mpeg-ts" in allowedOutputs) preferredFormats += "mpegts"
        preferredFormats += "ts"
        preferredFormats += "mpegts"
        preferredFormats += "m3u8"

        // For each base: m3u_plus in every format, then m3u in every format, then m3u with no
        // output format.
        for (candidate in candidates) {
            preferredFormats.forEach { format ->
                urls += XtreamUrlBuilder.getPlaylist(candidate, user, pass, "m3u_plus", format)
            }
            preferredFormats.forEach { format ->
                urls += XtreamUrlBuilder.getPlaylist(candidate, user, pass, "m3u", format)
            }
            // Playlist URL without an output format.
            urls += XtreamUrlBuilder.getPlaylist(candidate, user, pass, "m3u", null)
        }

        val temp = File(mobileCacheDir, "playlist_${System.nanoTime()}.m3u")
        try {
            // URLs are tried in order until one downloads and its first non-blank line starts with
            // #EXTM3U. If none qualifies, all counts are zero and the store files are left as they
            // were.
            urls.firstOrNull { url ->
                downloadToFile(url, temp) && firstMeaningfulLine(temp).startsWith("#EXTM3U", true)
            } ?: return M3UResult(0, 0, 0, 0)
            // Writes straight into the store's live and vod stream files, replacing whatever the
            // JSON pass left there.
            val liveTemp = CatalogJsonStore.file(this, "live_streams.json", namespace)
            val vodTemp = CatalogJsonStore.file(this, "vod_streams.json", namespace)
            val liveCategories = LinkedHashSet<String>()
            val movieCategories = LinkedHashSet<String>()
            var live = 0
            var movies = 0
            var liveFirst = true
            var movieFirst = true
            liveTemp.bufferedWriter(Charsets.UTF_8, 65536).use { liveWriter ->
                vodTemp.bufferedWriter(Charsets.UTF_8, 65536).use { vodWriter ->
                    liveWriter.write("[")
                    vodWriter.write("[")
                    // Values from the latest #EXTINF line apply to the next URL line. They are not
                    // reset, so a URL without its own #EXTINF reuses the previous entry's values.
                    var name = ""
                    var logo = ""
                    var group = "Outros"
                    var epg = ""
                    temp.bufferedReader(Charsets.UTF_8, 65536).useLines { lines ->
                        lines.forEach { raw ->
                            val line = raw.trim()
                            if (line.startsWith("#EXTINF", true)) {
                                // The display name is the text after the first comma, e.g.
                                // `#EXTINF:-1 tvg-logo="a.png",News` gives "News".
                                name = line.substringAfter(',', "").trim().ifBlank { "Conteúdo" }
                                logo = attr(line, "tvg-logo")
                                group = attr(line, "group-title").ifBlank { "Outros" }
                                epg = firstNotBlank(attr(line, "tvg-id"), attr(line, "epg-id"), attr(line, "channel-id"))
                            } else if (line.startsWith("http://", true) || line.startsWith("https://", true)) {
                                val movie = isMovieUrl(line)
                                val parsedId = extractStreamId(line)
                                // Without a numeric id in the URL, a hash-based positive id keeps
                                // the same URL mapping to the same id across runs.
                                val streamId = if (parsedId > 0) parsedId else stablePositiveId(line)
                                val item = JSONObject()
                                    .put("stream_id", streamId)
                                    .put("name", name.ifBlank { if (movie) "Filme" else "Canal" })
                                    .put("stream_icon", logo)
                                    .put("category_id", group)
                                    .put("category_name", group)
                                    .put("direct_source", line)
                                if (epg.isNotBlank()) item.put("epg_channel_id", epg)
                                if (movie) item.put("container_extension", detectExtension(line)) else item.put("stream_type", "live")
                                if (movie) {
                                    if (!movieFirst) vodWriter.write(",")
                                    vodWriter.write(item.toString())
                                    movies += 1
                                    movieCategories.add(group)
                                    movieFirst = false
                                } else {
                                    if (!liveFirst) liveWriter.write(",")
                                    liveWriter.write(item.toString())
                                    live += 1
                                    liveCategories.add(group)
                                    liveFirst = false
                                }
                            }
                        }
                    }
                    liveWriter.write("]")
                    vodWriter.write("]")
                }
            }
            // Category files are written only after both stream files have closed.
            writeCategoryFile("live_categories.json", liveCategories)
            writeCategoryFile("vod_categories.json", movieCategories)
            return M3UResult(live, movies, liveCategories.size, movieCategories.size)
        } finally {
            try { temp.delete() } catch (_: Throwable) {}
        }
    }

    /**
     * The group title itself serves as category_id, so stream entries, whose category_id is also
     * the group title, match their category, e.g. "Sports" gives category_id "Sports".
     */
    private fun writeCategoryFile(name: String, categories: Set<String>) {
        CatalogJsonStore.write(this, name, JSONArray().apply {
            categories.forEachIndexed { index, category ->
                put(JSONObject()
                    .put("category_id", category.ifBlank { index.toString() })
                    .put("category_name", category.ifBlank { "Outros" })
                    .put("parent_id", "0"))
            }
        }.toString(), namespace)
    }

    /**
     * Rejects the response when its declared length exceeds maxBytes. An unknown length passes,
     * and the text is then truncated to maxBytes characters. Any failure returns an empty string.
     */
    private fun requestText(url: String, maxBytes: Long): String = try {
        val request = Request.Builder().url(url).get().header("User-Agent", "Mozilla/5.0 (Android TV)").build()
        client.newCall(request).execute().use { response ->
            val body = response.body ?: return ""
            if (!response.isSuccessful || body.contentLength() > maxBytes) return ""
            body.string().take(maxBytes.toInt())
        }
    } catch (_: Throwable) { "" }

    /**
     * True for a non-empty top-level array, or for an object holding a non-empty array under a
     * category key.
     */
    private fun isJsonCatalogResponse(raw: String): Boolean {
        val clean = raw.removePrefix("\uFEFF").trim()
        if (clean.startsWith("[")) return runCatching { JSONArray(clean).length() > 0 }.getOrDefault(false)
        if (!clean.startsWith("{")) return false
        return runCatching { (extractArray(JSONObject(clean), "live_categories", true)?.length() ?: 0) > 0 }.getOrDefault(false)
    }

    /**
     * Counts top-level elements of any type without keeping them in memory. It returns -1 when the
     * file does not start with '[' or fails to parse.
     */
    private fun countJsonArray(file: File): Int {
        if (!isJsonArrayFile(file)) return -1
        var count = 0
        val reader = JsonReader(InputStreamReader(file.inputStream().buffered(65536), Charsets.UTF_8))
        return try {
            reader.isLenient = true
            reader.beginArray()
            while (reader.hasNext()) { reader.skipValue(); count++ }
            reader.endArray(); count
        } catch (_: Throwable) { -1 } finally { try { reader.close() } catch (_: Throwable) {} }
    }

    /**
     * Calls block for each top-level object in a JSON array file and skips other element types.
     * Parse errors reach the caller after the reader is closed.
     */
    private fun forEachJsonObject(file: File, block: (JSONObject) -> Unit) {
        val reader = JsonReader(InputStreamReader(file.inputStream().buffered(65536), Charsets.UTF_8))
        try {
            reader.isLenient = true
            reader.beginArray()
            while (reader.hasNext()) (readJsonValue(reader) as? JSONObject)?.let(block)
            reader.endArray()
        } finally {
            try { reader.close() } catch (_: Throwable) {}
        }
    }

    /**
     * Moves the current target aside as .bak, then renames source over it, falling back to copy
     * and delete when rename fails. If anything throws, the backup is restored when the target is
     * gone and the error is rethrown.
     */
    private fun atomicReplace(source: File, target: File) {
        target.parentFile?.mkdirs()
        val backup = File(target.parentFile, target.name + ".bak")
        try {
            backup.delete(); if (target.exists()) target.renameTo(backup)
            if (!source.renameTo(target)) { source.copyTo(target, overwrite = true); source.delete() }
            backup.delete()
        } catch (t: Throwable) {
            if (!target.exists() && backup.exists()) backup.renameTo(target)
            throw t
        }
    }

    private fun isJsonArrayFile(file: File): Boolean = firstNonWhitespace(file) == '['

    private fun firstNonWhitespace(file: File): Char {
        if (!file.exists() || file.length() == 0L) return '\u0000'
        return try {
            file.inputStream().buffered(8192).use { input ->
                var value: Int
                do { value = input.read() } while (value >= 0 && (value.toChar().isWhitespace() || value.toChar() == '\uFEFF'))
                if (value < 0) '\u0000' else value.toChar()
            }
        } catch (_: Throwable) { '\u0000' }
    }

    /**
     * First non-blank trimmed line, or an empty string when there is none or reading fails.
     */
    private fun firstMeaningfulLine(file: File): String = try {
        file.useLines(Charsets.UTF_8) { lines -> lines.map { it.trim() }.firstOrNull { it.isNotBlank() } ?: "" }
    } catch (_: Throwable) { "" }

    /**
     * JSON null and Kotlin null both become an empty string.
     */
    private fun anyString(value: Any?): String = if (value == null || value == JSONObject.NULL) "" else value.toString().trim()
    /**
     * Skips values that are blank or the literal text null in any case, e.g. ("", "NULL", " 12 ")
     * gives "12".
     */
    private fun firstNotBlank(vararg values: String?): String = values.firstNotNullOfOrNull { it?.trim()?.takeIf { value -> value.isNotBlank() && !value.equals("null", true) } } ?: ""
    /**
     * Reads a quoted attribute, case-insensitively, e.g. `group-title="News"` gives "News". A
     * missing attribute gives an empty string.
     */
    private fun attr(line: String, name: String): String = try { Regex("""${Regex.escape(name)}=["'](.*?)["']""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1).orEmpty().trim() } catch (_: Throwable) { "" }
    /**
     * A URL counts as a movie when its path contains /movie/ or ends in a common video file
     * extension, with the query ignored.
     */
    private fun isMovieUrl(url: String): Boolean { val clean = url.substringBefore('?').lowercase(Locale.US); return "/movie/" in clean || clean.endsWith(".mp4") || clean.endsWith(".mkv") || clean.endsWith(".avi") || clean.endsWith(".mov") }
    /**
     * Example: "x/1.M3U8?t=1" gives "m3u8". An unrecognized ending defaults to "mp4".
     */
    private fun detectExtension(url: String): String {
        val clean = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        return listOf("mkv", "avi", "mov", "mp4", "ts", "m3u8").firstOrNull { clean.endsWith(".$it") } ?: "mp4"
    }
    /**
     * Example: ".../live/u/p/123.ts" gives 123 and "...?stream=45" gives 45. A URL with no
     * positive match gives 0.
     */
    private fun extractStreamId(url: String): Int {
        val patterns = listOf(
            Regex("""[?&](?:stream|stream_id)=([0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""/(?:live|movie|series)/[^/]+/[^/]+/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val value = pattern.find(url)?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (value != null && value > 0) return value
        }
        return 0
    }
    /**
     * Clearing the sign bit keeps the hash non-negative, and 0 is raised to 1. A hash of -5
     * becomes 2147483643.
     */
    private fun stablePositiveId(value: String): Int = (value.hashCode() and Int.MAX_VALUE).coerceAtLeast(1)

    /**
     * Always saves progress for the current generation but throttles notifications. A repost needs
     * a new phase, a move of 3 points or more, or 800 ms since the last one.
     */
    private fun updateProgress(prefs: android.content.SharedPreferences, percent: Int, phase: String) {
        if (!generationCurrent(prefs)) return
        prefs.edit()
            .putBoolean("download_running", true)
            .putString("download_phase", phase)
            .putInt("download_percent", percent.coerceIn(0, 100))
            .putLong("download_progress_at", System.currentTimeMillis())
            .apply()

        val now = SystemClock.elapsedRealtime()
        // Example: after 23 in download_live, a new value of 25 within 800 ms is skipped, while 26
        // or a phase change is posted.
        val significant = phase != lastNotificationPhase || abs(percent - lastNotificationPercent) >= 3
        if (!significant && now - lastNotificationAt < 800L) return
        lastNotificationAt = now
        lastNotificationPercent = percent
        lastNotificationPhase = phase
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, notification(percent, phase))
        } catch (_: Throwable) {}
    }

    /**
     * Reuses the existing catalog only when it was built for the same host and credentials and the
     * database is usable. Otherwise the run fails. A stale run writes nothing.
     */
    private fun useExistingOrFail(prefs: android.content.SharedPreferences, host: String, user: String, pass: String, message: String) {
        if (!generationCurrent(prefs)) return
        val currentFingerprint = prefs.getString("catalog_fingerprint", "").orEmpty()
        val expectedFingerprint = CatalogCachePolicy.fingerprint(host, user, pass)
        if (currentFingerprint == expectedFingerprint && CatalogCachePolicy.hasUsableDatabase(this)) {
            prefs.edit()
                .putBoolean("cache_pronto", true)
                .putBoolean("arquivos_prontos", true)
                .putBoolean("download_running", false)
                .putString("download_phase", "done")
                .putInt("download_percent", 100)
                .putString("cache_warning", "$message; catálogo local reutilizado")
                .putString("download_error", "")
                .apply()
        } else {
            fail(prefs, message)
        }
    }

    /**
     * Clears the ready flags, ends the run with percent 0 and stores the message for the UI. A
     * stale run writes nothing.
     */
    private fun fail(prefs: android.content.SharedPreferences, message: String) {
        if (!generationCurrent(prefs)) return
        prefs.edit()
            .putBoolean("cache_pronto", false)
            .putBoolean("arquivos_prontos", false)
            .putBoolean("download_running", false)
            .putString("download_phase", "done")
            .putInt("download_percent", 0)
            .putString("download_error", message)
            .putLong("download_progress_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * Notification channels exist only from Android O on. Recreating an existing channel is
     * allowed, so this runs on every start.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "Atualização IPTV", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Download e preparação do catálogo IPTV"
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    /**
     * Failures are logged rather than thrown, so a refused foreground start does not stop the
     * download.
     */
    private fun startForegroundSafe(percent: Int, phase: String) { try { startForeground(NOTIFICATION_ID, notification(percent, phase)) } catch (t: Throwable) { Log.w(TAG, "Falha no foreground", t) } }
    /**
     * The text follows the phase, and percent is clamped to 0..100 in both the text and the
     * progress bar.
     */
    private fun notification(percent: Int, phase: String): Notification {
        val text = when (phase) { "fallback_m3u" -> "Convertendo playlist M3U"; "download_live" -> "Baixando canais"; "download_vod" -> "Baixando filmes"; "download_series" -> "Baixando séries"; "index" -> "Preparando banco local"; else -> "Preparando catálogo" }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Demo Player")
            .setContentText("$text ${percent.coerceIn(0, 100)}%")
            .setProgress(100, percent.coerceIn(0, 100), false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }
    /**
     * STOP_FOREGROUND_REMOVE also dismisses the progress notification.
     */
    private fun stopForegroundCompat() = try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "M3UCacheService"
        private const val CHANNEL_ID = "m3u_cache"
        private const val NOTIFICATION_ID = 910
        private const val START_DEBOUNCE_MS = 4_000L
        @Volatile private var lastStartAt = 0L

        /**
         * Starts the service unless a run is active and recent, or a start happened within the
         * last 4 seconds. force bypasses both checks. It returns whether a start was issued.
         */
        fun requestStart(context: Context, force: Boolean = false, extras: (Intent) -> Unit = {}): Boolean {
            val app = context.applicationContext
            val prefs = app.mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
            synchronized(this) {
                val now = SystemClock.elapsedRealtime()
                val running = prefs.getBoolean("download_running", false)
                val lastProgressAt = prefs.getLong("download_progress_at", 0L)
                // A running flag counts as stale when no progress time was ever saved or the last
                // one is over 120 seconds old, e.g. progress 3 minutes old allows a new start.
                val stale = running && (lastProgressAt == 0L || System.currentTimeMillis() - lastProgressAt > 120_000L)
                if (running && !force && !stale) return false
                // The debounce uses elapsedRealtime, so wall-clock changes do not affect it.
                if (!force && now - lastStartAt < START_DEBOUNCE_MS) return false
                lastStartAt = now
            }
            val intent = Intent(app, M3UCacheService::class.java).apply {
                putExtra("server_generation", prefs.getLong("server_generation", 0L))
                putExtra("server_namespace", prefs.getString("active_server_namespace", "default") ?: "default")
                // extras runs after the defaults, so callers can override the generation or
                // namespace.
                extras(this)
            }
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent)
                else app.startService(intent)
                true
            } catch (_: Throwable) {
                try { app.startService(intent); true } catch (_: Throwable) { false }
            }
        }
    }
}
