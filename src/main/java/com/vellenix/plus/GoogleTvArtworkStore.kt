/*
 * Resolves poster and backdrop artwork for titles, caching posters as JPEG files in private app
 * storage and handing them out as content URIs built by GoogleTvArtworkProvider. A poster request
 * normalizes the title and media type, hashes them into a file key, and serves a cached file that
 * is less than 30 days old without locking. Otherwise, under a per-key lock, it picks a TMDB image
 * URL from the candidates or from a TMDB search, then downloads and validates it. Failures are
 * recorded in SharedPreferences so the same key is not retried for 30 minutes. Backdrops are only
 * resolved to remote URLs and are never downloaded.
 */
package com.vellenix.plus

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Downloads TMDB artwork and stores it in private app storage.
 */
object GoogleTvArtworkStore {
    private const val TAG = "GoogleTvArtwork"
    private const val TMDB_IMAGE_HOST = "image.tmdb.org"
    private const val DIR_NAME = "google_tv_artwork"
    private const val MISS_PREF = "google_tv_artwork_misses_v1"
    /**
     * Thirty minutes, 1,800,000 ms, during which a recorded miss makes localPosterUri skip the
     * network for that key.
     */
    private const val MISS_TTL_MS = 30L * 60L * 1000L
    /**
     * Thirty days. An older file is no longer served on the fast path, but it is still returned
     * when a refresh attempt fails.
     */
    private const val REFRESH_AFTER_MS = 30L * 24L * 60L * 60L * 1000L
    /**
     * The 6 MiB limit is checked against the declared Content-Length and again against the bytes
     * actually copied.
     */
    private const val MAX_BYTES_PER_IMAGE = 6L * 1024L * 1024L
    private const val MAX_CACHE_FILES = 96
    private const val MAX_CACHE_BYTES = 160L * 1024L * 1024L

    /**
     * Holds one monitor object per cache key so that concurrent requests for the same title
     * download at most once at a time; entries are removed in localPosterUri's finally block.
     */
    private val locks = ConcurrentHashMap<String, Any>()
    /**
     * Built on first use. callTimeout caps the whole exchange at 12 s regardless of the per-phase
     * timeouts.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Ensures a local poster exists and returns a content URI for it, or null when none is available.
     * May perform network work, so it must not run on the main thread.
     */
    fun localPosterUri(
        context: Context,
        title: String,
        mediaType: String,
        candidateUrls: List<String>
    ): String? {
        val appContext = context.applicationContext
        val safeMediaType = normalizeMediaType(mediaType)
        val safeTitle = normalizeSearchTitle(title)
        if (safeTitle.isBlank()) return null

        // Lowercasing makes titles that differ only in case share one key. For example,
        // "poster|tv|breaking bad" is hashed by digest into a 24-hex-character name.
        val key = digest("poster|$safeMediaType|${safeTitle.lowercase(Locale.ROOT)}")
        val file = artworkFile(appContext, key)
        // Captured before locking so that a stale but usable file can still be returned as a
        // fallback if the refresh fails.
        val existingUri = if (isUsable(file)) GoogleTvArtworkProvider.uriFor(appContext, file.name).toString() else null

        // Serve immediately when the cache is fresh.
        if (isFreshUsable(file)) {
            return GoogleTvArtworkProvider.uriFor(appContext, file.name).toString()
        }

        val lock = locks.getOrPut(key) { Any() }
        synchronized(lock) {
            try {
                // Re-checked inside the lock because another thread holding it may have just
                // written a fresh file.
                if (isFreshUsable(file)) {
                    return GoogleTvArtworkProvider.uriFor(appContext, file.name).toString()
                }
                // Within the miss window no network work is done, and the caller gets the stale
                // file's URI or null.
                if (recentMiss(appContext, key)) return existingUri

                // Uses the first candidate that normalizes to a TMDB image URL, rewritten to the
                // w780 poster size; a TMDB search runs only if none qualifies.
                val directUrl = candidateUrls
                    .asSequence()
                    .map { normalizeTmdbImageUrl(it, landscape = false) }
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
                val imageUrl = directUrl.ifBlank {
                    searchTmdbImage(appContext, safeTitle, safeMediaType, landscape = false)
                }
                if (imageUrl.isBlank() || !downloadTmdbImage(imageUrl, file)) {
                    rememberMiss(appContext, key)
                    return existingUri
                }

                // The successful file is passed to cleanup as the one file it must not delete.
                clearMiss(appContext, key)
                cleanup(appContext, file)
                return GoogleTvArtworkProvider.uriFor(appContext, file.name).toString()
            } catch (throwable: Throwable) {
                // Any exception records a miss and returns the older file, if there is one.
                Log.d(TAG, "Capa TMDB indisponível para $title: ${throwable.javaClass.simpleName}")
                rememberMiss(appContext, key)
                return existingUri
            } finally {
                // The two-argument remove deletes the entry only while it still maps to this same
                // lock object.
                locks.remove(key, lock)
            }
        }
    }

    /**
     * Returns a plain HTTPS TMDB backdrop URL, or an empty string when none is found.
     */
    fun remoteBackdropUrl(context: Context, title: String, mediaType: String, candidateUrls: List<String>): String {
        // Any valid candidate is returned at w1280 with no network call; the TMDB search is the
        // fallback.
        candidateUrls
            .asSequence()
            .map { normalizeTmdbImageUrl(it, landscape = true) }
            .firstOrNull { it.isNotBlank() }
            ?.let { return it }

        val safeTitle = normalizeSearchTitle(title)
        if (safeTitle.isBlank()) return ""
        // Network or JSON errors become an empty string rather than propagating.
        return runCatching {
            searchTmdbImage(context.applicationContext, safeTitle, normalizeMediaType(mediaType), landscape = true)
        }.getOrDefault("")
    }

    internal fun fileForName(context: Context, fileName: String): File? {
        // Accepts only names shaped like digest output plus ".jpg", which rules out separators and
        // "..".
        if (!fileName.matches(Regex("^[a-f0-9]{24}\\.jpg$"))) return null
        val directory = artworkDir(context.applicationContext)
        val candidate = File(directory, fileName)
        val directoryPath = runCatching { directory.canonicalFile }.getOrNull() ?: return null
        val filePath = runCatching { candidate.canonicalFile }.getOrNull() ?: return null
        // The canonical parent must be the artwork directory itself, and the file must be
        // non-empty.
        return if (filePath.parentFile == directoryPath && filePath.isFile && filePath.length() > 0L) {
            filePath
        } else {
            null
        }
    }

    private fun artworkFile(context: Context, key: String): File = File(artworkDir(context), "$key.jpg")

    private fun artworkDir(context: Context): File {
        return File(context.filesDir, DIR_NAME).apply { if (!exists()) mkdirs() }
    }

    private fun isUsable(file: File): Boolean = file.isFile && file.length() >= 512L

    private fun isFreshUsable(file: File): Boolean {
        val ageMillis = System.currentTimeMillis() - file.lastModified()
        // A modification time in the future gives a negative age, which fails the range, so the
        // file is treated as stale.
        return isUsable(file) && ageMillis in 0L until REFRESH_AFTER_MS
    }

    private fun touch(file: File) {
        runCatching { file.setLastModified(System.currentTimeMillis()) }
    }

    internal fun normalizeTmdbImageUrl(raw: String, landscape: Boolean): String {
        val input = raw.trim()
        if (input.isBlank()) return ""
        val path = if (input.startsWith("/")) {
            input
        } else {
            val uri = runCatching { Uri.parse(input) }.getOrNull() ?: return ""
            if (!uri.scheme.equals("https", true) || !uri.host.equals(TMDB_IMAGE_HOST, true)) return ""
            val encodedPath = uri.encodedPath.orEmpty()
            val index = encodedPath.indexOf("/t/p/")
            if (index < 0) return ""
            val remainder = encodedPath.substring(index + "/t/p/".length)
            val slash = remainder.indexOf('/')
            // Rejects remainders with no size segment or nothing after the size, such as "w500/".
            if (slash < 0 || slash >= remainder.lastIndex) return ""
            remainder.substring(slash)
        }
        val size = if (landscape) "w1280" else "w780"
        return "https://$TMDB_IMAGE_HOST/t/p/$size$path"
    }

    private fun searchTmdbImage(
        context: Context,
        title: String,
        mediaType: String,
        landscape: Boolean
    ): String {
        val apiKey = AppGeneralConfig.tmdbApiKey(context).trim()
        // Without an API key no request is made.
        if (apiKey.isBlank()) return ""
        val language = AppLanguageManager.tmdbLanguage(context)
        // Form encoding turns spaces into "+", which TMDB accepts in the query string.
        val query = URLEncoder.encode(title, "UTF-8")
        val endpoint = "https://api.themoviedb.org/3/search/$mediaType?api_key=$apiKey&language=$language&include_adult=false&query=$query"
        val request = Request.Builder()
            .url(endpoint)
            .header("Accept", "application/json")
            .header("User-Agent", "MegaFlix-GoogleTV/1.0")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return ""
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return ""
            // Only the first search result is considered.
            val first = JSONObject(body).optJSONArray("results")?.optJSONObject(0) ?: return ""
            val primary = if (landscape) first.optString("backdrop_path") else first.optString("poster_path")
            val fallback = if (landscape) first.optString("poster_path") else first.optString("backdrop_path")
            // Falls back to the other artwork kind when the preferred path is blank.
            val selected = primary.ifBlank { fallback }.trim()
            // A path not starting with "/" would produce a malformed image URL, so it is rejected.
            if (!selected.startsWith("/")) return ""
            return "https://$TMDB_IMAGE_HOST/t/p/${if (landscape) "w1280" else "w780"}$selected"
        }
    }

    private fun downloadTmdbImage(url: String, target: File): Boolean {
        // Only HTTPS image.tmdb.org URLs with a size segment are fetched; the landscape flag
        // changes only the size, not whether the URL is accepted.
        if (normalizeTmdbImageUrl(url, landscape = false).isBlank() && normalizeTmdbImageUrl(url, landscape = true).isBlank()) {
            return false
        }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "image/jpeg,image/*;q=0.8")
            .header("User-Agent", "MegaFlix-GoogleTV/1.0")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            val responseBody = response.body ?: return false
            val type = responseBody.contentType()?.toString().orEmpty().lowercase(Locale.ROOT)
            // A missing content type is allowed, and the bitmap bounds check below still validates
            // the bytes.
            if (type.isNotBlank() && !type.startsWith("image/")) return false
            // An unknown length (-1) passes here, so the copy loop enforces the limit itself.
            if (responseBody.contentLength() > MAX_BYTES_PER_IMAGE) return false

            target.parentFile?.mkdirs()
            // Writing to a ".part" sibling means an interrupted download never overwrites a usable
            // target.
            val temporary = File(target.parentFile, "${target.name}.part")
            runCatching { temporary.delete() }
            var copied = 0L
            val success = runCatching {
                responseBody.byteStream().use { input ->
                    FileOutputStream(temporary).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE.coerceAtLeast(32 * 1024))
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read.toLong()
                            // Returns false from the output-stream block, which becomes the result
                            // of the whole copy.
                            if (copied > MAX_BYTES_PER_IMAGE) return@use false
                            output.write(buffer, 0, read)
                        }
                        // Forces the bytes to disk before the rename publishes the file.
                        output.fd.sync()
                        true
                    }
                }
            }.getOrDefault(false)

            if (!success || copied < 512L || copied > MAX_BYTES_PER_IMAGE) {
                temporary.delete()
                // A previous usable file (512 bytes or more) is kept on failure so existingUri
                // stays valid.
                if (target.length() < 512L) target.delete()
                return false
            }

            val moved = runCatching {
                // Decodes only the image bounds without allocating pixels; an undecodable file
                // leaves the width at -1 and is rejected by the 120 px check.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(temporary.absolutePath, options)
                if (options.outWidth < 120 || options.outHeight < 120) return@runCatching false

                if (target.exists()) target.delete()
                // If rename fails, a copy is accepted only when the target's length equals the
                // bytes downloaded.
                val renamed = temporary.renameTo(target) || run {
                    temporary.copyTo(target, overwrite = true)
                    target.isFile && target.length() == copied
                }
                // Resetting the modification time makes the file fresh for another 30 days and
                // newest in cleanup's ordering.
                if (renamed) target.setLastModified(System.currentTimeMillis())
                renamed
            }.getOrDefault(false)
            if (temporary.exists()) temporary.delete()
            if (!moved && target.length() < 512L) target.delete()
            return moved
        }
    }

    private fun normalizeMediaType(raw: String): String {
        // Anything other than "tv", "series" or "serie" is searched as a movie.
        return when (raw.trim().lowercase(Locale.ROOT)) {
            "tv", "series", "serie" -> "tv"
            else -> "movie"
        }
    }

    /**
     * Example: "Breaking Bad S01E02 [Dublado] (2008) 1080p" loses the quality tag, episode code,
     * bracket text and year, then whitespace is collapsed and trimmed, giving "Breaking Bad".
     */
    private fun normalizeSearchTitle(raw: String): String {
        return raw
            .replace(Regex("(?i)\\b(4k|uhd|fhd|full\\s*hd|1080p|720p|480p|h\\.?265|hevc|dual\\s*audio)\\b"), " ")
            .replace(Regex("(?i)\\bS\\d{1,3}\\s*E\\d{1,4}\\b"), " ")
            .replace(Regex("\\[(?:[^\\]]{1,40})]"), " ")
            .replace(Regex("\\((?:19|20)\\d{2}\\)"), " ")
            .replace(Regex("\\s+"), " ")
            .trim(' ', '-', '_', '.', ':')
    }

    private fun recentMiss(context: Context, key: String): Boolean {
        val preferences = context.getSharedPreferences(MISS_PREF, Context.MODE_PRIVATE)
        val lastMiss = preferences.getLong(key, 0L)
        // A stored 0 means no miss has been recorded.
        return lastMiss > 0L && System.currentTimeMillis() - lastMiss < MISS_TTL_MS
    }

    private fun rememberMiss(context: Context, key: String) {
        // apply writes asynchronously, so the miss is visible in memory at once and persisted
        // later.
        context.getSharedPreferences(MISS_PREF, Context.MODE_PRIVATE)
            .edit()
            .putLong(key, System.currentTimeMillis())
            .apply()
    }

    private fun clearMiss(context: Context, key: String) {
        context.getSharedPreferences(MISS_PREF, Context.MODE_PRIVATE).edit().remove(key).apply()
    }

    private fun cleanup(context: Context, keep: File) {
        runCatching {
            // Sorted newest first by modification time.
            val files = artworkDir(context)
                .listFiles()
                ?.filter { it.isFile && it.name.endsWith(".jpg") }
                ?.sortedByDescending { it.lastModified() }
                .orEmpty()
            var total = files.sumOf { it.length() }
            files.forEachIndexed { index, file ->
                if (file == keep) return@forEachIndexed
                // Files beyond the 96 newest are deleted, and any other file is deleted while the
                // running total exceeds 160 MiB; keep is always skipped.
                if (index >= MAX_CACHE_FILES || total > MAX_CACHE_BYTES) {
                    val size = file.length()
                    if (file.delete()) total -= size
                }
            }
        }
    }

    private fun digest(value: String): String {
        return runCatching {
            // Twelve digest bytes give 24 lowercase hex characters, matching the name check in
            // fileForName. The hashCode fallback is padded to the same length.
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).take(12)
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        }.getOrElse { value.hashCode().toUInt().toString(16).padStart(24, '0').takeLast(24) }
    }
}
