package com.vellenix.plus

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object BackblazeRetroCatalog {
    /**
     * Serves as both the prefix a request must carry to count as an API call (see relativePath)
     * and the root of every rewritten asset URL.
     */
    const val BASE_URL = "https://f005.backblazeb2.com/file/retro-catalog-01"
    const val DATABASE_URL = "$BASE_URL/data/retro.db"

    /**
     * Names the directory under filesDir that holds the downloaded index, the remembered source
     * URLs and the kind marker. Renaming it abandons all existing cached downloads.
     */
    private const val CACHE_DIR = "retro_backblaze_catalog_v4"
    private const val DB_FILE = "retro.db"
    private const val DB_SOURCE_FILE = "db_source.txt"
    private const val JSON_FILE = "retro.json"
    private const val JSON_SOURCE_FILE = "json_source.txt"
    /**
     * Written as "json" after a JSON download and emptied after a database download. loadRows
     * reads it to decide which format to try first.
     */
    private const val CATALOG_KIND_FILE = "catalog_kind.txt"
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. A cached index older than this is
     * re-downloaded, but it is still used if every download fails.
     */
    private const val DB_TTL_MS = 24L * 60L * 60L * 1000L
    private const val JSON_TTL_MS = 24L * 60L * 60L * 1000L
    /**
     * Any file smaller than this is treated as not a database, both here and in isValidSqlite.
     */
    private const val MIN_DB_BYTES = 100L
    /**
     * 256 * 1024 * 1024 = 268,435,456 bytes. The limit is checked against the declared
     * Content-Length and again while streaming.
     */
    private const val MAX_DB_BYTES = 256L * 1024L * 1024L
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes. isValidJsonCatalog also uses it as the upper bound.
     */
    private const val MAX_JSON_BYTES = 64L * 1024L * 1024L

    // O bucket público precisa expor UM destes arquivos.
    // O primeiro que abrir vira o catálogo usado pelo app.
    private val DATABASE_CANDIDATES = listOf(
        DATABASE_URL,
        "$BASE_URL/retro.db",
        "$BASE_URL/data/roms.db",
        "$BASE_URL/roms.db",
        "$BASE_URL/data/catalog.db",
        "$BASE_URL/catalog.db"
    )

    // Alternativa em JSON. Use arquivo com extensão .json. Pode ser um array direto
    // ou um objeto contendo data/items/games/roms/results.
    private val JSON_CANDIDATES = listOf(
        "$BASE_URL/data/retro.json",
        "$BASE_URL/retro.json",
        "$BASE_URL/data/roms.json",
        "$BASE_URL/roms.json",
        "$BASE_URL/data/catalog.json",
        "$BASE_URL/catalog.json",
        "$BASE_URL/data/index.json",
        "$BASE_URL/index.json"
    )

    /**
     * Rows are stored as serialized strings, so every caller gets freshly parsed JSONObjects it
     * can mutate freely. A stamp of -1 marks the cache empty. Both the database and the JSON
     * loaders share this one cache.
     */
    @Volatile private var rowsCache: List<String> = emptyList()
    @Volatile private var rowsCacheStamp = -1L

    /**
     * One client is built lazily and shared by both download paths.
     */
    private val downloadClient: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder().build()
    }

    /**
     * Only URLs that start with BASE_URL qualify. Query and fragment are dropped before matching,
     * so "/api/games?page=2" matches the list route. The prefix routes also accept a trailing
     * slash with nothing after it.
     */
    fun isApiRequest(url: String): Boolean {
        val path = relativePath(url) ?: return false
        return path == "/api/platforms" ||
            path == "/api-platforms" ||
            path == "/api/games" ||
            path == "/api-games" ||
            path.startsWith("/api/games/") ||
            path.startsWith("/api-game-detail/") ||
            path.startsWith("/api/game-detail/")
    }

    /**
     * Returns null when the URL is not handled, so the caller can fall through to other handling.
     * Failures from loadRows are not caught here and surface as exceptions.
     */
    fun tryGetJson(context: Context, url: String): String? {
        if (!isApiRequest(url)) return null
        val path = relativePath(url) ?: return null
        return when {
            path == "/api/platforms" || path == "/api-platforms" ->
                platformsJson(context)

            path == "/api/games" || path == "/api-games" ->
                gamesJson(context, url)

            // The slug is whatever follows the prefix, percent-decoded. For example,
            // "/api/games/super%20mario" looks up "super mario".
            path.startsWith("/api/games/") ->
                detailJson(context, decode(path.removePrefix("/api/games/").substringBefore('?')))

            path.startsWith("/api-game-detail/") ->
                detailJson(context, decode(path.removePrefix("/api-game-detail/").substringBefore('?')))

            path.startsWith("/api/game-detail/") ->
                detailJson(context, decode(path.removePrefix("/api/game-detail/").substringBefore('?')))

            else -> null
        }
    }

    /**
     * Has four outcomes. Blank input or the text "null" in any case gives "". A URL already under
     * BASE_URL is returned unchanged. A relative value is mapped through b2ObjectUrl. An absolute
     * URL is rewritten onto the bucket when its path holds a storage folder or the bucket name,
     * and is otherwise returned as is.
     */
    fun assetUrl(value: String): String {
        val raw = value.trim()
        if (raw.isBlank() || raw.equals("null", ignoreCase = true)) return ""
        if (raw.startsWith(BASE_URL, ignoreCase = true)) return raw
        if (!raw.startsWith("http://", ignoreCase = true) && !raw.startsWith("https://", ignoreCase = true)) {
            return b2ObjectUrl(raw)
        }

        // Any parsing failure leaves the original string untouched.
        return runCatching {
            val uri = Uri.parse(raw)
            val host = uri.host.orEmpty().lowercase(Locale.ROOT)
            val path = uri.encodedPath.orEmpty()
            val query = uri.encodedQuery?.let { "?$it" }.orEmpty()

            // Se o banco guardou uma URL antiga/local como https://site.example/storage/covers/...,
            // reaproveita apenas o trecho a partir de /storage/... sobre o bucket público.
            val storageStart = listOf("/storage/roms/", "/storage/covers/")
                .map { path.indexOf(it) }
                .filter { it >= 0 }
                .minOrNull()
                ?: -1

            // The earliest storage marker in the path wins, and it takes priority over the
            // bucket-name check. Path and query stay in encoded form. For example, a path
            // "/app/storage/covers/a.png" with query "v=2" becomes BASE_URL +
            // "/storage/covers/a.png?v=2".
            when {
                storageStart >= 0 -> "$BASE_URL${path.substring(storageStart)}$query"
                host.contains("backblazeb2.com") &&
                    path.contains("/retro-catalog-01/") -> {
                    val marker = "/retro-catalog-01/"
                    val index = path.indexOf(marker)
                    // Keeps only what follows the bucket name. For example,
                    // "/file/retro-catalog-01/data/x.db" becomes BASE_URL + "/data/x.db".
                    if (index >= 0) "$BASE_URL/${path.substring(index + marker.length)}$query" else raw
                }

                else -> raw
            }
        }.getOrDefault(raw)
    }

    /**
     * Returns "" for blank input. Otherwise it builds BASE_URL + "/" + the pieces from the split,
     * with each piece passed through Uri.encode, empty pieces dropped, and the rest joined by "/".
     */
    private fun b2ObjectUrl(value: String): String {
        val clean = value.trim().trimStart(*charArrayOf())
        if (clean.isBlank()) return ""
        return "$BASE_URL/" + clean.split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .joinToString("/") { part -> Uri.encode(part) }
    }

    /**
     * Used only when a row has a dedicated ROM path value. Absolute URLs go through romUrl and its
     * host check. Relative paths with no known root are filed under storage/roms/: "nes/x.zip" and
     * "roms/nes/x.zip" both become "storage/roms/nes/x.zip" on the bucket.
     */
    private fun romPathUrl(value: String): String {
        val raw = value.trim()
        if (raw.isBlank() || raw.equals("null", ignoreCase = true)) return ""
        if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) return romUrl(raw)
        val clean = raw.trimStart(*charArrayOf())
        val relative = when {
            clean.startsWith("storage/roms/", ignoreCase = true) -> clean
            clean.startsWith("roms/", ignoreCase = true) -> "storage/$clean"
            clean.startsWith("uploads/roms/", ignoreCase = true) -> clean
            else -> "storage/roms/$clean"
        }
        return b2ObjectUrl(relative)
    }

    /**
     * Unlike romPathUrl, a relative path with no known prefix is not moved under storage/roms/; it
     * is placed directly at the bucket root. An absolute URL that cannot be mapped onto the bucket
     * and is not on a backblaze host yields "", which leaves the download URL blank.
     */
    private fun romUrl(value: String): String {
        val raw = value.trim()
        if (raw.isBlank() || raw.equals("null", ignoreCase = true)) return ""

        if (!raw.startsWith("http://", ignoreCase = true) && !raw.startsWith("https://", ignoreCase = true)) {
            val path = raw.trimStart(*charArrayOf())
            return when {
                // Caminhos relativos viram URLs do bucket; roms/... ganha o prefixo storage/.
                path.startsWith("storage/roms/", ignoreCase = true) -> b2ObjectUrl(path)
                path.startsWith("roms/", ignoreCase = true) -> b2ObjectUrl("storage/$path")
                path.startsWith("uploads/roms/", ignoreCase = true) -> b2ObjectUrl(path)
                else -> b2ObjectUrl(path)
            }
        }

        val resolved = assetUrl(raw)
        if (resolved.isBlank()) return ""
        // assetUrl has already mapped this onto the bucket.
        if (resolved.startsWith(BASE_URL, ignoreCase = true)) return resolved

        return runCatching {
            val host = Uri.parse(resolved).host.orEmpty().lowercase(Locale.ROOT)
            // Checks the host by suffix. If parsing fails, the result is "".
            if (host.endsWith("backblazeb2.com") || host.endsWith("backblaze.com")) resolved else ""
        }.getOrDefault("")
    }

    /**
     * Returns a file that passed validation, or throws. It checks, in order: a fresh valid cache,
     * then each candidate URL, then a stale valid cache, then fails with an error listing the
     * accepted names.
     */
    @Synchronized
    private fun ensureDatabase(context: Context): File {
        val dir = File(context.applicationContext.filesDir, CACHE_DIR).apply { mkdirs() }
        val file = File(dir, DB_FILE)
        val sourceFile = File(dir, DB_SOURCE_FILE)
        // A valid cache must fall within the size bounds and start with the SQLite header. Past
        // the TTL it is reused only after every download attempt has failed.
        val validCached = file.isFile &&
            file.length() in MIN_DB_BYTES..MAX_DB_BYTES &&
            isValidSqlite(file)

        // The file's age comes from lastModified, which is reset explicitly after each successful
        // replacement.
        if (validCached && System.currentTimeMillis() - file.lastModified() < DB_TTL_MS) {
            return file
        }

        // A missing or unreadable source file yields "". That value is then ignored because it
        // does not start with BASE_URL.
        val lastWorkingUrl = runCatching { sourceFile.readText().trim() }.getOrDefault("")
        // The URL that last worked is tried first. distinct() keeps it from being fetched twice
        // when it is also in the fixed list.
        val candidates = buildList {
            if (lastWorkingUrl.startsWith(BASE_URL)) add(lastWorkingUrl)
            addAll(DATABASE_CANDIDATES)
        }.distinct()

        var lastError: Throwable? = null
        for ((index, url) in candidates.withIndex()) {
            // Each attempt gets its own temp file, and any leftover from an earlier run is removed
            // first.
            val tmp = File(dir, "$DB_FILE.$index.tmp").apply { delete() }
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("Accept", "application/octet-stream,application/x-sqlite3,*/*")
                    .header("Accept-Encoding", "identity")
                    .header("User-Agent", "RETROAPP-Backblaze-Retro/2.0")
                    .build()

                // use closes the response even when error() throws inside the block.
                downloadClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("HTTP " + response.code + "" + url)
                    val body = response.body ?: error("arquivo vazio em $url")
                    // contentLength is -1 when the server sends no length, so this check only
                    // rejects declared sizes. The byte count in the loop below catches the rest.
                    if (body.contentLength() > MAX_DB_BYTES) error("catálogo maior que 256 MB")

                    body.byteStream().use { input ->
                        tmp.outputStream().buffered(128 * 1024).use { output ->
                            val buffer = ByteArray(128 * 1024)
                            var downloaded = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read == 0) continue
                                downloaded += read.toLong()
                                // The count is checked before writing, so at most MAX_DB_BYTES
                                // bytes ever reach the temp file.
                                if (downloaded > MAX_DB_BYTES) error("catálogo maior que 256 MB")
                                output.write(buffer, 0, read)
                            }
                            output.flush()
                        }
                    }
                }
                // The download is validated before the live file is touched, so a bad download
                // never replaces a good cache.
                if (tmp.length() < MIN_DB_BYTES || !isValidSqlite(tmp)) {
                    error("$url não contém um SQLite válido")
                }
                // Deletes the live file, then renames the temp file over it. If the rename fails,
                // the temp file is copied instead and then removed.
                if (file.exists() && !file.delete()) error("não foi possível substituir o catálogo local")
                if (!tmp.renameTo(file)) {
                    tmp.copyTo(file, overwrite = true)
                    tmp.delete()
                }
                // Remembers the winning URL for the next refresh. An empty kind marker makes
                // loadRows prefer the database format.
                sourceFile.writeText(url)
                File(dir, CATALOG_KIND_FILE).writeText("")
                file.setLastModified(System.currentTimeMillis())
                // Drops rows parsed from the previous file so the next load re-reads this one.
                rowsCache = emptyList(); rowsCacheStamp = -1
                return file
            } catch (error: Throwable) {
                // Catches every Throwable, including the IllegalStateException that error() raises
                // for bad status, size or content. Those move on to the next candidate.
                lastError = error
                tmp.delete()
                // Falha de rede ou acesso negado encerra as tentativas.
                if (error is IOException || error.message?.startsWith("HTTP 401") == true || error.message?.startsWith("HTTP 403") == true) {
                    break
                }
            }
        }

        // A stale but valid cache is preferred over failing.
        if (validCached) return file
        val details = lastError?.message ?: "nenhum índice encontrado"
        error(
            "Catálogo Backblaze indisponível ($details). " +
                "O bucket precisa conter um índice SQLite em um destes nomes: " +
                DATABASE_CANDIDATES.joinToString { it.removePrefix("$BASE_URL/") }
        )
    }

    /**
     * Reads up to 16 bytes, looping over short reads, and compares them as ASCII with the standard
     * SQLite header text. Any I/O error counts as invalid.
     */
    private fun isValidSqlite(file: File): Boolean {
        if (!file.isFile || file.length() < MIN_DB_BYTES) return false
        return runCatching {
            val header = ByteArray(16)
            file.inputStream().use { input ->
                var filled = 0
                while (filled < header.size) {
                    val read = input.read(header, filled, header.size - filled)
                    if (read <= 0) break
                    filled += read
                }
            }
            String(header, Charsets.US_ASCII).startsWith("SQLite format 3")
        }.getOrDefault(false)
    }

    /**
     * Follows the same sequence as ensureDatabase, with JSON-specific limits. The minimum size is
     * 2 bytes, validity needs a non-empty games array, the kind marker becomes "json", and the
     * final error carries only the last failure message.
     */
    @Synchronized
    private fun ensureJsonCatalog(context: Context): File {
        val dir = File(context.applicationContext.filesDir, CACHE_DIR).apply { mkdirs() }
        val file = File(dir, JSON_FILE)
        val sourceFile = File(dir, JSON_SOURCE_FILE)
        val validCached = file.isFile &&
            file.length() in 2L..MAX_JSON_BYTES &&
            isValidJsonCatalog(file)

        if (validCached && System.currentTimeMillis() - file.lastModified() < JSON_TTL_MS) {
            return file
        }

        // The remembered source URL is used only when it starts with BASE_URL, and the fixed
        // candidates follow it without duplicates.
        val lastWorkingUrl = runCatching { sourceFile.readText().trim() }.getOrDefault("")
        val candidates = buildList {
            if (lastWorkingUrl.startsWith(BASE_URL)) add(lastWorkingUrl)
            addAll(JSON_CANDIDATES)
        }.distinct()

        var lastError: Throwable? = null
        for ((index, url) in candidates.withIndex()) {
            val tmp = File(dir, "$JSON_FILE.$index.tmp").apply { delete() }
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("Accept", "application/json,text/json,*/*")
                    .header("Accept-Encoding", "identity")
                    .header("User-Agent", "RETROAPP-Backblaze-Retro/3.0")
                    .build()

                downloadClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("HTTP " + response.code + "" + url)
                    val body = response.body ?: error("arquivo vazio em $url")
                    if (body.contentLength() > MAX_JSON_BYTES) error("catálogo JSON maior que 64 MB")

                    body.byteStream().use { input ->
                        tmp.outputStream().buffered(128 * 1024).use { output ->
                            val buffer = ByteArray(128 * 1024)
                            var downloaded = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read == 0) continue
                                downloaded += read.toLong()
                                if (downloaded > MAX_JSON_BYTES) error("catálogo JSON maior que 64 MB")
                                output.write(buffer, 0, read)
                            }
                            output.flush()
                        }
                    }
                }
                // No separate minimum-size check is needed here, because isValidJsonCatalog
                // enforces the 2-byte to 64 MiB range itself.
                if (!isValidJsonCatalog(tmp)) error("$url não contém um catálogo JSON válido")
                if (file.exists() && !file.delete()) error("não foi possível substituir o catálogo JSON local")
                if (!tmp.renameTo(file)) {
                    tmp.copyTo(file, overwrite = true)
                    tmp.delete()
                }
                sourceFile.writeText(url)
                // The "json" marker makes loadRows try this format before the database next time.
                File(dir, CATALOG_KIND_FILE).writeText("json")
                file.setLastModified(System.currentTimeMillis())
                rowsCache = emptyList(); rowsCacheStamp = -1
                return file
            } catch (error: Throwable) {
                lastError = error
                tmp.delete()
                // Falha de rede ou acesso negado encerra as tentativas.
                if (error is IOException || error.message?.startsWith("HTTP 401") == true || error.message?.startsWith("HTTP 403") == true) {
                    break
                }
            }
        }

        if (validCached) return file
        error(lastError?.message ?: "nenhum índice JSON encontrado")
    }

    /**
     * Reads the whole file as UTF-8. The text must begin with "[" or "{" and yield a non-empty
     * array from extractGamesArray. Parse errors count as invalid.
     */
    private fun isValidJsonCatalog(file: File): Boolean {
        if (!file.isFile || file.length() !in 2L..MAX_JSON_BYTES) return false
        return runCatching {
            val text = file.readText(Charsets.UTF_8).trim()
            if (!text.startsWith("[") && !text.startsWith("{")) return false
            // For an object root, the file is valid when a known key holds a non-empty array, or
            // when merging the top-level arrays yields at least one object.
            extractGamesArray(text).length() > 0
        }.getOrDefault(false)
    }

    /**
     * A kind of "json" means JSON is tried first, then the database; any other value reverses the
     * order. Only the first error is kept for the message. The fallback loader runs its own ensure
     * step, so a failed database path can trigger a JSON download.
     */
    private fun loadRows(context: Context): List<JSONObject> {
        val dir = File(context.applicationContext.filesDir, CACHE_DIR).apply { mkdirs() }
        val kind = runCatching { File(dir, CATALOG_KIND_FILE).readText().trim() }.getOrDefault("")
        var lastError: Throwable? = null

        val fromIndex = when (kind) {
            "json" -> runCatching { loadRowsFromJson(context) }.getOrElse { lastError = it; null }
                ?: runCatching { loadRowsFromDatabase(context) }.getOrElse { lastError = lastError ?: it; null }
            else -> runCatching { loadRowsFromDatabase(context) }.getOrElse { lastError = it; null }
                ?: runCatching { loadRowsFromJson(context) }.getOrElse { lastError = lastError ?: it; null }
        }

        // Reached only when one of the index loaders succeeded.
        if (fromIndex?.isNotEmpty() == true) return fromIndex

        // Older response caches are consulted only after both index formats have failed.
        val cachedFallback = loadRowsFromLegacyCache(context)
        if (cachedFallback.isNotEmpty()) return cachedFallback

        error(
            "Catálogo Backblaze indisponível. O bucket precisa conter um índice de jogos. " +
                "SQLite aceitos: ${DATABASE_CANDIDATES.joinToString { it.removePrefix("$BASE_URL/") }}. " +
                "JSON aceitos: ${JSON_CANDIDATES.joinToString { it.removePrefix("$BASE_URL/") }}. " +
                (lastError?.message.orEmpty())
        )
    }

    /**
     * The stamp is lastModified xor length xor a per-format constant, so a database and a JSON
     * file with the same time and size still get different stamps. For example, with time 1000 and
     * length 200, 1000 xor 200 = 800, and 800 xor 0x44 = 868 here versus 874 with the JSON
     * constant 0x4A.
     */
    private fun loadRowsFromDatabase(context: Context): List<JSONObject> {
        val file = ensureDatabase(context)
        val signature = file.lastModified() xor file.length() xor 0x44L
        // On a cache hit, each call gets newly parsed copies, so callers never mutate the shared
        // rows.
        rowsCache.takeIf { rowsCacheStamp == signature && it.isNotEmpty() }?.let { cache ->
            return cache.mapNotNull { item -> runCatching { JSONObject(item) }.getOrNull() }
        }

        // The database is opened read-only and closed in the finally block, even when no table or
        // no valid row is found.
        val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            val table = firstExistingTable(db, listOf("games", "roms", "retro_games"))
                ?: error("catálogo SQLite sem tabela games/roms")
            val items = mutableListOf<String>()
            // Backticks are removed from the table name before it is quoted, so the name cannot
            // end the quoted identifier early.
            db.rawQuery("SELECT * FROM `${table.replace("`", "")}`", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val raw = cursorToJson(cursor)
                    val item = normalizeGame(raw)
                    // Rows still missing a title or slug after normalization are skipped.
                    if (item.optString("title").isNotBlank() && item.optString("slug").isNotBlank()) {
                        items += item.toString()
                    }
                }
            }
            // Throwing on zero rows lets loadRows try the other format.
            if (items.isEmpty()) error("catálogo SQLite sem jogos válidos")
            rowsCache = items
            rowsCacheStamp = signature
            return items.map { JSONObject(it) }
        } finally {
            db.close()
        }
    }

    /**
     * Uses the same cache and stamp scheme as the database path, with 0x4A as the constant.
     */
    private fun loadRowsFromJson(context: Context): List<JSONObject> {
        val file = ensureJsonCatalog(context)
        val signature = file.lastModified() xor file.length() xor 0x4AL
        rowsCache.takeIf { rowsCacheStamp == signature && it.isNotEmpty() }?.let { cache ->
            return cache.mapNotNull { item -> runCatching { JSONObject(item) }.getOrNull() }
        }

        val array = extractGamesArray(file.readText(Charsets.UTF_8).trim())
        val items = mutableListOf<String>()
        for (index in 0 until array.length()) {
            // Array entries that are not objects are skipped.
            val raw = array.optJSONObject(index) ?: continue
            val item = normalizeGame(raw)
            if (item.optString("title").isNotBlank() && item.optString("slug").isNotBlank()) {
                items += item.toString()
            }
        }
        if (items.isEmpty()) error("catálogo JSON sem jogos válidos")
        rowsCache = items
        rowsCacheStamp = signature
        return items.map { JSONObject(it) }
    }

    /**
     * An array root is returned as is. For an object root, the first of data, games, items, roms
     * or results that holds an array wins. Failing that, object entries from every top-level array
     * are merged in key iteration order, so {"nes":[a,b],"snes":[c]} yields a, b and c. Malformed
     * text throws JSONException.
     */
    private fun extractGamesArray(text: String): JSONArray {
        val cleanText = text.trim()
        if (cleanText.startsWith("[")) return JSONArray(cleanText)
        val root = JSONObject(cleanText)
        listOf("data", "games", "items", "roms", "results").forEach { key ->
            root.optJSONArray(key)?.let { return it }
        }
        // Aceita formatos como {"xbox360":[...], "nes":[...]}
        val merged = JSONArray()
        val keys = root.keys()
        while (keys.hasNext()) {
            val value = root.optJSONArray(keys.next()) ?: continue
            for (index in 0 until value.length()) value.optJSONObject(index)?.let(merged::put)
        }
        return merged
    }

    /**
     * Scans up to the 80 newest .json files in each of two cache folders. Each file is an object
     * whose "body" string holds a response. Rows are keyed by slug: a repeated slug replaces the
     * stored object but keeps its first position. Unlike the index loaders, rows are not filtered
     * by title here.
     */
    private fun loadRowsFromLegacyCache(context: Context): List<JSONObject> {
        val dirs = listOf(
            File(context.applicationContext.cacheDir, "retro_api_nxcloud_v2"),
            File(context.applicationContext.cacheDir, "retro_backblaze_v3")
        )
        val bySlug = LinkedHashMap<String, JSONObject>()
        dirs.filter { it.isDirectory }.forEach { dir ->
            dir.listFiles { file -> file.isFile && file.extension.equals("json", true) }
                ?.sortedByDescending { it.lastModified() }
                ?.take(80)
                ?.forEach { file ->
                    runCatching {
                        // Files that are empty or over 4 * 1024 * 1024 = 4,194,304 bytes are
                        // skipped. The return only leaves this file's runCatching block, and any
                        // parse failure skips just that file.
                        if (file.length() <= 0L || file.length() > 4L * 1024L * 1024L) return@runCatching
                        val cacheItem = JSONObject(file.readText())
                        val rawBody = cacheItem.optString("body").trim()
                        if (rawBody.isBlank()) return@runCatching
                        val body = JSONObject(rawBody)
                        // Takes the array under data, then the one under items. When neither
                        // exists, data is read as a single game object.
                        val list = body.optJSONArray("data") ?: body.optJSONArray("items")
                        if (list != null) {
                            for (index in 0 until list.length()) {
                                val item = list.optJSONObject(index) ?: continue
                                val normalized = normalizeGame(item)
                                val slug = normalized.optString("slug")
                                if (slug.isNotBlank()) bySlug[slug] = normalized
                            }
                        } else {
                            val data = body.optJSONObject("data")
                            if (data != null) {
                                val normalized = normalizeGame(data)
                                val slug = normalized.optString("slug")
                                if (slug.isNotBlank()) bySlug[slug] = normalized
                            }
                        }
                    }
                }
        }
        return bySlug.values.toList()
    }

    /**
     * Counts rows per normalized platform slug and ignores rows whose slug is blank. Slugs named
     * in order come first, the remaining ones follow alphabetically, and distinct() drops repeats.
     */
    private fun platformsJson(context: Context): String {
        val counts = linkedMapOf<String, Int>()
        loadRows(context).forEach { item ->
            val slug = normalizePlatform(item.optString("platform_slug"), item.optString("platform"))
            if (slug.isNotBlank()) counts[slug] = (counts[slug] ?: 0) + 1
        }
        val order = listOf("", "", "", "", "", "")
        val array = JSONArray()
        (order + counts.keys.filterNot { it in order }.sorted())
            .distinct()
            .forEach { slug ->
                counts[slug]?.let { count ->
                    if (count <= 0) return@let
                    array.put(JSONObject().apply {
                        put("", slug)
                        put("name", platformName(slug))
                        put("slug", slug)
                        put("game_count", count)
                        put("count", count)
                    })
                }
            }
        // total is the number of platform entries, not the number of games.
        return JSONObject()
            .put("", true)
            .put("data", array)
            .put("total", array.length())
            .toString()
    }

    /**
     * Filters, sorts and pages the rows. For example, with 45 matches, limit 20 and page 3: from =
     * 40, to = 45, five items returned, total_pages = (45 + 19) / 20 = 3, has_next false, has_prev
     * true. A page past the end returns an empty data array.
     */
    private fun gamesJson(context: Context, requestUrl: String): String {
        val uri = Uri.parse(requestUrl)
        val page = uri.getQueryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // A missing or non-numeric limit gives 20. Values are then clamped, so "0" becomes 1 and
        // "500" becomes 100.
        val requestedLimit = uri.getQueryParameter("limit")?.toIntOrNull() ?: 20
        val limit = requestedLimit.coerceIn(1, 100)
        // The same parameter is passed as both slug and name, so the query gets the same alias
        // mapping as the rows it is compared with.
        val platform = normalizePlatform(uri.getQueryParameter("platform").orEmpty(), uri.getQueryParameter("platform").orEmpty())
        val search = uri.getQueryParameter("search").orEmpty().trim().lowercase(Locale.ROOT)
        val genre = uri.getQueryParameter("genre").orEmpty().trim().lowercase(Locale.ROOT)
        val sort = uri.getQueryParameter("sort").orEmpty().trim().lowercase(Locale.ROOT).ifBlank { "title" }
        val order = uri.getQueryParameter("order").orEmpty().trim().lowercase(Locale.ROOT)

        // The platform filter is an exact match after normalizing both sides. Search and genre are
        // case-insensitive substring matches on title and genre.
        var filtered = loadRows(context).asSequence()
        if (platform.isNotBlank()) filtered = filtered.filter {
            normalizePlatform(it.optString("platform_slug"), it.optString("platform")) == platform
        }
        if (search.isNotBlank()) filtered = filtered.filter {
            it.optString("title").lowercase(Locale.ROOT).contains(search)
        }
        if (genre.isNotBlank()) filtered = filtered.filter {
            it.optString("genre").lowercase(Locale.ROOT).contains(genre)
        }

        // sortWith is stable, so equal keys keep catalog order, and that still holds when the
        // comparator is reversed for "desc".
        val sorted = filtered.toMutableList().apply {
            val comparator = comparatorFor(sort)
            sortWith(if (order == "desc") comparator.reversed() else comparator)
        }
        val total = sorted.size
        // Both ends are capped at total, so a page past the end gives an empty range instead of an
        // index error.
        val fromIndex = ((page - 1) * limit).coerceAtMost(total)
        val toIndex = (fromIndex + limit).coerceAtMost(total)
        val data = JSONArray()
        for (index in fromIndex until toIndex) data.put(sorted[index])
        // This is ceiling division, and an empty result still reports one page.
        val totalPages = if (total == 0) 1 else ((total + limit - 1) / limit)
        return JSONObject()
            .put("", true)
            .put("data", data)
            .put("pagination", JSONObject().apply {
                put("page", page)
                put("limit", limit)
                put("total", total)
                put("total_pages", totalPages)
                put("has_next", page < totalPages)
                put("has_prev", page > 1)
            })
            .toString()
    }

    /**
     * Matches the slug exactly, ignoring case. A missing game returns an error payload instead of
     * null. An empty comments array is added when the row has none.
     */
    private fun detailJson(context: Context, slug: String): String {
        val wanted = slug.trim()
        val game = loadRows(context).firstOrNull { it.optString("slug").equals(wanted, true) }
        return if (game == null) {
            JSONObject().put("", false).put("error", "jogo_nao_encontrado").toString()
        } else {
            val data = JSONObject(game.toString())
            if (!data.has("comments")) data.put("comments", JSONArray())
            JSONObject().put("", true).put("data", data).toString()
        }
    }

    /**
     * Numeric sorts read through opt getters, so missing or non-numeric values count as 0.
     * created_at is compared as plain text. An unknown sort key falls back to case-insensitive
     * title order.
     */
    private fun comparatorFor(sort: String): Comparator<JSONObject> = when (sort) {
        "views_count" -> compareBy { it.optLong("views_count") }
        "download_count" -> compareBy { it.optLong("download_count") }
        "rating" -> compareBy { it.optDouble("rating", 0.0) }
        "release_year" -> compareBy { it.optInt("release_year") }
        "created_at" -> compareBy { it.optString("created_at") }
        else -> Comparator { a, b -> a.optString("title", "").compareTo(b.optString("title", ""), ignoreCase = true) }
    }

    /**
     * Works on a copy of the raw row, so unknown fields pass through unchanged. It then overwrites
     * title, slug, platform, download URL and cover. When no slug field exists, the slug is
     * derived from the title.
     */
    private fun normalizeGame(raw: JSONObject): JSONObject {
        val item = JSONObject(raw.toString())
        val title = raw.firstString("title", "name", "game_title")
        val slug = raw.firstString("slug", "game_slug").ifBlank { slugify(title) }
        val platformName = raw.firstString("platform", "platform_name", "system", "console")
        val platformSlug = normalizePlatform(raw.firstString("platform_slug", "system_slug", "console_slug"), platformName)
        val romPath = raw.firstString("")
        // When the first lookup yields a value, it goes through romPathUrl, which files bare names
        // under storage/roms/. Otherwise the first non-blank value among the listed fields goes
        // through romUrl.
        val romFilesUrl = if (romPath.isNotBlank()) romPathUrl(romPath) else romUrl(
            raw.firstString(
                "",
                "b2_path",
                "object_key",
                "storage_key",
                "storage_path",
                "file_path",
                "",
                "rom_filename",
                "file_name",
                "download_url",
                "",
                "url",
                "path"
            )
        )
        // Fields are checked in priority order; bucket path fields win over plain image URLs.
        val coverValue = raw.firstString(
            "b2_cover_path",
            "cover_storage_path",
            "cover_path",
            "cover_file",
            "cover_filename",
            "cover_image",
            "cover_url",
            "image",
            "poster"
        )
        val manualValue = raw.firstString("manual_url", "manual_path")
        val videoValue = raw.firstString("video_url", "video_path")

        item.put("title", title)
        item.put("slug", slug)
        // A recognised slug also sets a canonical display name. Otherwise the raw platform name is
        // kept.
        if (platformSlug.isNotBlank()) {
            item.put("platform_slug", platformSlug)
            item.put("platform", platformName(platformSlug))
        } else if (platformName.isNotBlank()) {
            item.put("platform", platformName)
        }
        // Existing values are kept. A missing description is filled from the other description
        // field or from summary.
        if (!item.has("short_description")) item.put("short_description", raw.firstString("description", "summary"))
        if (!item.has("description")) item.put("description", raw.firstString("short_description", "summary"))
        // download_url is always overwritten, and it is "" when no ROM field was found or romUrl
        // rejected the host.
        item.put("download_url", romFilesUrl)
        item.put("", romFilesUrl)
        if (romPath.isNotBlank()) item.put("", romPath)
        // cover_image is always set, and assetUrl returns "" when no cover field exists.
        item.put("cover_image", assetUrl(coverValue))
        if (manualValue.isNotBlank()) item.put("manual_url", assetUrl(manualValue))
        if (videoValue.isNotBlank()) item.put("video_url", assetUrl(videoValue))
        return item
    }

    /**
     * Missing keys read as "". The exact text "null" is also skipped, which covers SQL NULL
     * columns stored by cursorToJson as JSONObject.NULL.
     */
    private fun JSONObject.firstString(vararg names: String): String {
        for (name in names) {
            val value = optString(name, "").trim()
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    /**
     * Prefers the slug over the name. It lowercases, turns underscores into hyphens and collapses
     * whitespace. Known aliases map to one slug, so "Sega Genesis" becomes "mega-drive". Anything
     * else has spaces replaced by hyphens and is kept only if it matches [a-z0-9-]+: "Nintendo 64"
     * becomes "nintendo-64", while a name with an accented letter becomes "".
     */
    internal fun normalizePlatform(slug: String = "", name: String = ""): String {
        val raw = slug.trim().ifBlank { name.trim() }.lowercase(Locale.ROOT)
        val normalized = Regex("\\s+").replace(raw.replace('_', '-'), " ").trim()
        return when (normalized) {
            "snes", "super-nintendo", "super nintendo", "super nintendo entertainment system" -> "snes"
            "mega-drive", "megadrive", "mega drive", "sega mega drive", "sega genesis", "genesis" -> "mega-drive"
            "gba", "game boy advance", "gameboy advance", "game-boy-advance",
            "gbc", "game boy color", "gameboy color", "game-boy-color",
            "nes", "nintendo", "nintendo entertainment system",
            "ps1", "psx", "playstation", "playstation 1", "sony playstation" -> ""
            else -> normalized.replace(' ', '-').takeIf { it.matches(Regex("[a-z0-9-]+")) }.orEmpty()
        }
    }

    /**
     * Known slugs get fixed display names. Any other slug is turned into a display name from its
     * own text.
     */
    private fun platformName(slug: String): String = when (slug) {
        "gba" -> "Game Boy Advance"
        "gbc" -> "Game Boy Color"
        "nes" -> "Nintendo"
        "snes" -> "Super Nintendo"
        "mega-drive" -> "Mega Drive"
        "ps1" -> "PlayStation 1"
        else -> slug.replace('-', ' ').split(*charArrayOf())
            .joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.ROOT) } }
    }

    /**
     * Each column is mapped by its SQLite storage type. BLOB columns are left out. A repeated
     * column name keeps the value of the last column with that name.
     */
    private fun cursorToJson(cursor: Cursor): JSONObject {
        val item = JSONObject()
        for (index in 0 until cursor.columnCount) {
            val name = cursor.getColumnName(index)
            when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_NULL -> item.put(name, JSONObject.NULL)
                Cursor.FIELD_TYPE_INTEGER -> item.put(name, cursor.getLong(index))
                Cursor.FIELD_TYPE_FLOAT -> item.put(name, cursor.getDouble(index))
                Cursor.FIELD_TYPE_STRING -> item.put(name, cursor.getString(index) ?: "")
                else -> Unit
            }
        }
        return item
    }

    /**
     * Reads every table name from sqlite_master. A preferred name matches regardless of case and
     * is returned in the candidate's spelling. Otherwise it falls back to the first table whose
     * lowercased name passes the substring test. It returns null when the file has no tables.
     */
    private fun firstExistingTable(db: SQLiteDatabase, candidates: List<String>): String? {
        val tables = mutableSetOf<String>()
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { cursor ->
            while (cursor.moveToNext()) tables += cursor.getString(0)
        }
        return candidates.firstOrNull { candidate -> tables.any { it.equals(candidate, true) } }
            ?: tables.firstOrNull { table ->
                val value = table.lowercase(Locale.ROOT)
                value.contains("game") || value.contains("")
            }
    }

    /**
     * The prefix test ignores case. The fragment is cut first, then the query, and a leading slash
     * is ensured. For example, BASE_URL + "api/games?x=1" gives "/api/games", and BASE_URL alone
     * gives "/".
     */
    private fun relativePath(url: String): String? {
        val raw = url.trim()
        if (!raw.startsWith(BASE_URL, ignoreCase = true)) return null
        val path = raw.substring(BASE_URL.length)
        if (path.isBlank()) return "/"
        return path.substringBefore('#').substringBefore('?').let { if (it.startsWith('/')) it else "/$it" }
    }

    /**
     * Applies URLDecoder's form decoding, so '+' becomes a space. Malformed escapes throw, and in
     * that case the input is returned unchanged.
     */
    private fun decode(value: String): String = runCatching {
        URLDecoder.decode(value, "UTF-8")
    }.getOrDefault(value)

    /**
     * Lowercases the text and turns every run of characters outside [a-z0-9] into a single hyphen,
     * then caps the result at 120 characters. For example, "Super Mario World" becomes
     * "super-mario-world", and "Pokémon" becomes "pok-mon".
     */
    private fun slugify(value: String): String = value
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim(*charArrayOf())
        .take(120)
}
