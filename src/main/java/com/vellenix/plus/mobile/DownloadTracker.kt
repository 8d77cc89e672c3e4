/*
 * Keeps a lightweight record of downloads in a shared preferences store, with one JSON string per
 * download keyed by its file name. save writes or replaces a record, remove deletes it, get reads
 * one back, and list reads every stored string and sorts the results. Every method catches
 * exceptions: writes fail silently, get returns null and list returns an empty list. Missing JSON
 * fields fall back to empty strings, 0 and "movie".
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Registro leve de downloads: nome do arquivo -> info do download (poster/título).
 */
object DownloadTracker {
    private const val PREFS = "download_tracker"
    data class Entry(
        val downloadId: Long,
        val fileName: String,
        val title: String,
        val poster: String,
        val sourceUrl: String,
        val mediaType: String
    )

    fun save(context: Context, downloadId: Long, fileName: String, title: String, poster: String, sourceUrl: String, mediaType: String) {
        try {
            val obj = JSONObject().apply {
                put("downloadId", downloadId)
                put("fileName", fileName)
                put("title", title)
                put("poster", poster)
                put("sourceUrl", sourceUrl)
                put("mediaType", mediaType)
            }
            // The key is fileName, so saving the same file name again overwrites the earlier
            // entry. apply() writes asynchronously.
            prefs(context).edit().putString(fileName, obj.toString()).apply()
        } catch (_: Exception) { }
    }

    fun remove(context: Context, fileName: String) {
        try { prefs(context).edit().remove(fileName).apply() } catch (_: Exception) { }
    }

    fun list(context: Context): List<Entry> {
        return try {
            val all = prefs(context).all
            // Values that are not strings are skipped. One unparsable string makes JSONObject
            // throw, and the outer catch then returns an empty list for the whole store rather
            // than dropping only that entry.
            all.values.mapNotNull { v ->
                val raw = v as? String ?: return@mapNotNull null
                val obj = JSONObject(raw)
                Entry(
                    downloadId = obj.optLong("downloadId", 0L),
                    fileName = obj.optString("fileName", ""),
                    title = obj.optString("title", ""),
                    poster = obj.optString("poster", ""),
                    sourceUrl = obj.optString("sourceUrl", ""),
                    mediaType = obj.optString("mediaType", "movie")
                )
            }.sortedByDescending { it.downloadId }
        } catch (_: Exception) { emptyList() }
    }

    fun get(context: Context, fileName: String): Entry? {
        return try {
            // A missing key returns null before any parsing.
            val raw = prefs(context).getString(fileName, null) ?: return null
            val obj = JSONObject(raw)
            Entry(
                downloadId = obj.optLong("downloadId", 0L),
                fileName = obj.optString("fileName", ""),
                title = obj.optString("title", ""),
                poster = obj.optString("poster", ""),
                sourceUrl = obj.optString("sourceUrl", ""),
                mediaType = obj.optString("mediaType", "movie")
            )
        } catch (_: Exception) { null }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.mobileSharedPreferences(PREFS, 0)
}
