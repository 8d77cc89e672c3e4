/*
 * Caches response bodies by request URL in two tiers: a small in-memory LRU map, and JSON files
 * under the app's cache directory. Both tiers use the same key, a hex digest of the URL, so read,
 * write and invalidate all reach the same entry. read checks memory first, then falls back to disk
 * and copies a valid disk hit into memory. write fills memory, saves to disk through a temp file
 * and then prunes old files. The platform helpers map loose console names onto the slugs in
 * API_PLATFORM_SLUGS, and every cache method is synchronized on the object so the map is never
 * touched by two threads at once.
 */
package com.vellenix.plus

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest

object RetroApiSmartCache {

    private const val DIR_NAME = "retro_backblaze_v3"
    private const val MAX_MEMORY_ITEMS = 12
    private const val MAX_DISK_ITEMS = 48
    /**
     * Bodies longer than this many characters are kept on disk only, so a few large responses
     * cannot crowd out the memory tier.
     */
    private const val MAX_MEMORY_BODY_CHARS = 600_000
    /**
     * Bounds both the file size that read will parse and the body length that write accepts;
     * anything larger is treated as a miss.
     */
    private const val MAX_FILE_BYTES = 2_500_000L

    val BASE_URL = "https://f005.backblazeb2.com/file/example-bucket-01"

    val API_PLATFORM_SLUGS: Set<String> = linkedSetOf(
        "ps1",
        "snes",
        "mega-drive",
        "gba",
        "gbc"
    )

    data class CacheEntry(
        val body: String,
        val savedAt: Long
    ) {
        // Clamped at zero, so a save time later than now reads as brand new: savedAt 1000 and now
        // 900 gives 0, not -100.
        fun ageMs(now: Long = System.currentTimeMillis()): Long =
            (now - savedAt).coerceAtLeast(0L)
    }

    // Access-ordered LRU map holding at most MAX_MEMORY_ITEMS entries.
    private val memory =
        object : LinkedHashMap<String, CacheEntry>(
            MAX_MEMORY_ITEMS,
            0.75f,
            true
        ) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, CacheEntry>?
            ): Boolean {
                // Runs after each insert; because access order is on, the eldest entry is the
                // least recently read or written one, so storing a 13th key evicts it.
                return size > MAX_MEMORY_ITEMS
            }
        }

    fun apiToken(): String {
        return RetroApiSecrets.apiToken
    }

    fun isRetroApiUrl(url: String): Boolean {
        val value = url.trim()
        // Requiring the slash means a URL that only extends the base string, such as the base
        // followed by "x", is not accepted.
        return value.startsWith("$BASE_URL/") || value == BASE_URL
    }

    fun normalizePlatformSlug(
        name: String = "",
        slug: String = ""
    ): String {
        // A non-blank slug wins over name. Underscores become hyphens and whitespace runs
        // collapse, so "Mega_Drive" becomes "mega-drive" and "  Super   Nintendo " becomes "super
        // nintendo", which maps to "snes".
        val raw = slug.trim()
            .lowercase()
            .ifBlank { name.trim().lowercase() }
            .replace('_', '-')
            .replace(Regex("\\s+"), " ")
            .trim()

        // Unknown input returns an empty string, which isApiPlatform treats as false and
        // platformDisplayName replaces with the raw slug.
        return when (raw) {
            "ps1",
            "playstation 1",
            "playstation",
            "sony playstation" -> "ps1"

            "snes",
            "super nintendo",
            "super nintendo entertainment system" -> "snes"

            "mega drive",
            "megadrive",
            "mega-drive",
            "mega driver",
            "mega-driver",
            "genesis",
            "sega genesis" -> "mega-drive"

            "gba",
            "game boy advance",
            "gameboy advance" -> "gba"

            "gbc",
            "game boy color",
            "game boy colour",
            "gameboy color",
            "gameboy colour" -> "gbc"

            else -> ""
        }
    }

    fun isApiPlatform(name: String = "", slug: String = ""): Boolean {
        return API_PLATFORM_SLUGS.contains(
            normalizePlatformSlug(name, slug)
        )
    }

    fun platformDisplayName(slug: String): String {
        return when (normalizePlatformSlug(slug = slug)) {
            "ps1" -> "PlayStation 1"
            "snes" -> "Super Nintendo"
            "mega-drive" -> "Mega Drive"
            "gba" -> "Game Boy Advance"
            "gbc" -> "Game Boy Color"
            else -> slug
        }
    }

    fun applyAuth(
        connection: HttpURLConnection,
        url: String
    ) {
        // No authorization is added to the connection.
    }

    @Synchronized
    fun read(
        context: Context,
        url: String,
        maxAgeMs: Long
    ): CacheEntry? {
        val key = key(url)

        memory[key]?.let {
            // A stale memory entry is left in place and the disk copy is tried next; maxAgeMs is
            // given per call, so one entry can be fresh for one caller and stale for another.
            if (it.ageMs() <= maxAgeMs) return it
        }

        val file = fileFor(context, key)

        if (!file.isFile || file.length() <= 0L || file.length() > MAX_FILE_BYTES) {
            return null
        }

        return try {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            val entry = CacheEntry(
                body = json.optString("body", ""),
                savedAt = json.optLong("saved_at", 0L)
            )

            // Missing fields default to "" and 0, so such a file is a miss; unlike a parse
            // failure, it is not deleted.
            if (entry.body.isBlank() || entry.savedAt <= 0L || entry.ageMs() > maxAgeMs) {
                null
            } else {
                if (entry.body.length <= MAX_MEMORY_BODY_CHARS) {
                    memory[key] = entry
                }
                entry
            }
        } catch (_: Exception) {
            // Deleting a file that cannot be parsed stops later reads from failing on it again.
            runCatching { file.delete() }
            null
        }
    }

    @Synchronized
    fun write(
        context: Context,
        url: String,
        body: String
    ) {
        if (body.isBlank() || body.length > MAX_FILE_BYTES) return

        val key = key(url)
        val now = System.currentTimeMillis()
        val entry = CacheEntry(body, now)

        if (body.length <= MAX_MEMORY_BODY_CHARS) {
            memory[key] = entry
        } else {
            // Removing the key stops an older, smaller memory entry from hiding the newer body
            // that is now stored only on disk.
            memory.remove(key)
        }

        try {
            val dir = cacheDir(context)
            val file = File(dir, "$key.json")
            // The body goes to a .tmp file first and is then renamed, so a complete .json file
            // takes the place of the old one; cleanup lists only .json files.
            val temp = File(dir, "$key.tmp")

            val json = JSONObject().apply {
                put("saved_at", now)
                put("body", body)
            }

            temp.writeText(
                json.toString(),
                Charsets.UTF_8
            )

            if (file.exists()) file.delete()

            if (!temp.renameTo(file)) {
                file.writeText(json.toString(), Charsets.UTF_8)
                temp.delete()
            }

            // Any I/O failure is ignored, and the memory entry set above stays, so this process
            // can still read the body.
            cleanupIfNeeded(dir)
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun invalidate(url: String) {
        // Clears memory only; the disk file stays, and read will load it again while it is within
        // maxAgeMs.
        memory.remove(key(url))
    }

    @Synchronized
    fun clearMemory() {
        memory.clear()
    }

    @Synchronized
    fun invalidate(context: Context, url: String) {
        val key = key(url)
        memory.remove(key)
        runCatching {
            fileFor(context.applicationContext, key).delete()
        }
    }

    private fun cacheDir(context: Context): File {
        return File(
            context.applicationContext.cacheDir,
            DIR_NAME
        ).apply {
            if (!exists()) mkdirs()
        }
    }

    private fun fileFor(
        context: Context,
        key: String
    ): File {
        return File(
            cacheDir(context),
            "$key.json"
        )
    }

    private fun key(value: String): String {
        return try {
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") {
                    "%02x".format(it)
                }
        } catch (_: Exception) {
            // Used only if the digest throws; this gives a 32-bit hex hash instead of a
            // 64-character digest.
            value.hashCode().toUInt().toString(16)
        }
    }

    // Trims the disk cache down to the newest MAX_DISK_ITEMS files once it exceeds that by more than 8.
    private fun cleanupIfNeeded(dir: File) {
        try {
            val files = dir.listFiles { file ->
                file.isFile && file.extension == "json"
            }?.sortedByDescending { it.lastModified() }
                ?: emptyList()

            // The slack of 8 means pruning starts at 57 files and keeps the 48 most recently
            // modified, so it runs at most once every nine new files rather than on each write.
            if (files.size <= MAX_DISK_ITEMS + 8) return

            files.drop(MAX_DISK_ITEMS).forEach { file ->
                runCatching { file.delete() }
            }
        } catch (_: Exception) {
        }
    }
}

/**
 * Cache (RetroApiSmartCache) -> catálogo local (BackblazeRetroCatalog) -> rede; com [rateLimit], HTTP 429 vira a exceção que
 * ele dá (segundos de Retry-After, 60 sem cabeçalho).
 */
internal fun fetchRetroJson(
    context: Context,
    http: OkHttpClient,
    url: String,
    maxAgeMs: Long,
    rateLimit: ((Int) -> Exception)? = null
): JSONObject {
    RetroApiSmartCache.read(context, url, maxAgeMs)?.let { return JSONObject(it.body) }
    val body = BackblazeRetroCatalog.tryGetJson(context, url) ?: http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
        if (resp.code == 429 && rateLimit != null) throw rateLimit(resp.header("Retry-After")?.toIntOrNull() ?: 60)
        if (!resp.isSuccessful) error("HTTP ${resp.code}")
        resp.body?.string().orEmpty()
    }
    RetroApiSmartCache.write(context, url, body)
    return JSONObject(body)
}
