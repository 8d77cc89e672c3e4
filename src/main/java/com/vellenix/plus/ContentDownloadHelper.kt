/*
 * Starts video downloads through the system DownloadManager and keeps a local history of them.
 * startVideoDownload cleans the title, picks an extension from the URL, builds a timestamped file
 * name and destination, enqueues the request, and then records its id and metadata in shared
 * preferences. getDownloadDirs returns the same two folders a download can land in, so other code
 * can find saved files.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ContentDownloadHelper {
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36"

    fun startVideoDownload(
        activity: Activity,
        sourceUrl: String,
        title: String,
        subtitle: String = "",
        type: String = "movie",
        cover: String = "",
        backdrop: String = ""
    ) {
        val url = sourceUrl.trim()
        if (url.isBlank()) {
            Toast.makeText(activity, "Link do download não encontrado", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // A blank title becomes "video" before cleaning, and a subtitle that cleans to blank
            // is left out of the name.
            val cleanTitle = sanitizeFileName(title.ifBlank { "video" })
            val cleanSubtitle = sanitizeFileName(subtitle).takeIf { it.isNotBlank() }
            // The stamp has minute resolution, so two downloads of the same title within one
            // minute get the same name.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
            val ext = resolveExtension(url)
            // Example: title "Film: Part 1", subtitle "S1E2" and a .mkv URL give
            // "Film_Part_1_S1E2_<stamp>.mkv". takeLast(180) keeps the end of the name, so the
            // extension survives when it is cut.
            val fileName = buildString {
                append(cleanTitle)
                if (!cleanSubtitle.isNullOrBlank()) append("_").append(cleanSubtitle)
                append("_").append(stamp).append(".").append(ext)
            }.takeLast(180)

            // Spaces are the only characters escaped, and the same escaped URL is stored in the
            // history.
            val request = DownloadManager.Request(Uri.parse(url.replace(" ", "%20"))).apply {
                setTitle(title.ifBlank { "Download" })
                setDescription("Salvando vídeo do app")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // On Android 10 and later the file goes to a public Downloads subfolder. Older
                // versions, or an exception while setting that destination, fall back to the app's
                // external Downloads subfolder, which is created first.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "MegaFlix/$fileName")
                    } else {
                        val appDownloads = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MegaFlix")
                        if (!appDownloads.exists()) appDownloads.mkdirs()
                        setDestinationUri(Uri.fromFile(File(appDownloads, fileName)))
                    }
                } catch (_: Exception) {
                    val appDownloads = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MegaFlix")
                    if (!appDownloads.exists()) appDownloads.mkdirs()
                    setDestinationUri(Uri.fromFile(File(appDownloads, fileName)))
                }
                addRequestHeader("User-Agent", USER_AGENT)
                addRequestHeader("Accept", "*/*")
                addRequestHeader("Connection", "keep-alive")
                mimeTypeFor(ext)?.let { setMimeType(it) }
            }

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The history entry is written only after enqueue succeeds, so a rejected request
            // leaves no record.
            val id = dm.enqueue(request)
            recordDownload(activity, id, fileName, title.ifBlank { cleanTitle }, subtitle, ext, type, cover, backdrop, url.replace(" ", "%20"))
            Toast.makeText(activity, "Download iniciado", Toast.LENGTH_LONG).show()
        } catch (error: Exception) {
            Toast.makeText(activity, "Erro ao iniciar download: ${error.message ?: "link inválido"}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Candidates are ordered public first, then app-specific, skipping any whose lookup throws or
     * returns null. Duplicates are removed by path, and existence is not checked.
     */
    fun getDownloadDirs(context: Context): List<File> {
        val folders = mutableListOf<File>()
        runCatching {
            val publicDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MegaFlix")
            folders += publicDir
        }
        runCatching {
            val appDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { File(it, "MegaFlix") }
            if (appDir != null) folders += appDir
        }
        return folders.distinctBy { it.absolutePath }
    }

    private fun recordDownload(
        context: Context,
        downloadId: Long,
        fileName: String,
        title: String,
        subtitle: String,
        ext: String,
        type: String,
        cover: String,
        backdrop: String,
        sourceUrl: String
    ) {
        // Appends one entry to the JSON array under "items" and drops the oldest entries until at
        // most 120 remain. Invalid stored JSON or a write error is ignored, and nothing is
        // recorded.
        runCatching {
            val prefs = context.applicationContext.getSharedPreferences("content_downloads", Context.MODE_PRIVATE)
            val list = JSONArray(prefs.getString("items", "[]") ?: "[]")
            list.put(
                JSONObject()
                    .put("id", downloadId)
                    .put("file", fileName)
                    .put("title", title)
                    .put("subtitle", subtitle)
                    .put("ext", ext)
                    .put("type", type.ifBlank { "movie" })
                    .put("cover", cover)
                    .put("backdrop", backdrop)
                    .put("source_url", sourceUrl)
                    .put("created_at", System.currentTimeMillis())
            )
            while (list.length() > 120) list.remove(0)
            prefs.edit().putString("items", list.toString()).apply()
        }
    }

    /**
     * Uses the last path segment without query or fragment, and its text after the final dot. For
     * example, ".../Show.M2TS?x=1" gives "m2ts", which is stored as "ts", while a segment with no
     * dot gives "" and therefore "mp4".
     */
    private fun resolveExtension(url: String): String {
        val clean = url
            .substringBefore("?")
            .substringBefore("#")
            .substringAfterLast('/', "")
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
        // Only known video extensions are kept; anything else falls back to mp4
        return when {
            clean.length in 2..5 && clean.matches(Regex("[a-z0-9]+")) &&
                clean in setOf("mkv", "avi", "mov", "m3u8", "webm", "ts", "m2ts") -> {
                if (clean == "m2ts") "ts" else clean
            }
            else -> "mp4"
        }
    }

    /**
     * The three explicit types are set directly; other extensions are looked up in MimeTypeMap and
     * default to video/mp4.
     */
    private fun mimeTypeFor(ext: String): String? {
        return when (ext.lowercase(Locale.ROOT)) {
            "mkv" -> "video/x-matroska"
            "m3u8" -> "application/vnd.apple.mpegurl"
            "ts" -> "video/mp2t"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "video/mp4"
        }
    }

    /**
     * Reserved file-name characters become spaces, whitespace runs become one underscore, and
     * leading or trailing underscores, dots and spaces are stripped. The result is capped at 90
     * characters.
     */
    private fun sanitizeFileName(value: String): String {
        return value
            .trim()
            .replace(Regex("[\\\\/:*?\"<>|]+"), " ")
            .replace(Regex("\\s+"), "_")
            .trim('_', '.', ' ')
            .take(90)
    }
}
