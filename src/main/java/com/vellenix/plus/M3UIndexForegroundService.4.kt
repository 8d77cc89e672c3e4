package com.vellenix.plus

import android.app.Service
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class M3UIndexForegroundService : Service() {

    companion object

    private fun rebuildCategoryCountCache(
        db: SQLiteDatabase,
        targetTable: String,
        sourceTable: String,
        categoryOrder: List<String>,
        nameColumn: String,
        validColumn: String
    ) {
        var stmt: SQLiteStatement? = null
        try {
            db.delete(targetTable, null, null)
            val counts = linkedMapOf<String, Int>()
            // For movies and series the table and columns are fixed here, and the nameColumn and
            // validColumn arguments are ignored.
            val sourceObjectTable = when (sourceTable) {
                "movies" -> "movie_catalog_index"
                "series" -> "series_catalog_index"
                else -> sourceTable
            }

            val safeName = when (sourceTable) {
                "movies" -> "name"
                "series" -> "serie"
                else -> nameColumn
            }
            val safeValid = when (sourceTable) {
                "movies" -> "url"
                "series" -> "series_id"
                else -> validColumn
            }

            db.rawQuery(
                "SELECT category, COUNT(1) FROM $sourceObjectTable " +
                    "WHERE category<>'' AND $safeName<>'' AND $safeValid<>'' " +
                    "GROUP BY category",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val cat = c.getString(0).orEmpty()
                    if (cat.isNotBlank()) counts[cat] = c.getInt(1)
                }
            }

            // Categories from categoryOrder come first, deduplicated and without blanks, followed
            // by any counted category not listed. A listed category with no rows is stored with
            // total 0.
            val orderedCategories = linkedSetOf<String>()
            categoryOrder.filter { it.isNotBlank() }.forEach { orderedCategories.add(it) }
            orderedCategories.addAll(counts.keys)

            stmt = db.compileStatement("INSERT OR REPLACE INTO $targetTable(category, total, posicao) VALUES(?, ?, ?)")
            var pos = 0
            for (cat in orderedCategories) {
                val total = counts[cat] ?: 0
                stmt.clearBindings()
                stmt.bindString(1, cat)
                stmt.bindLong(2, total.toLong())
                // posicao is the 0-based index in that combined order. For example, order [A, B]
                // with counts {C, A} gives A=0, B=1, C=2.
                stmt.bindLong(3, pos.toLong())
                stmt.executeInsert()
                pos++
            }
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha salvando totais de categorias em $targetTable", e)
        } finally {
            try { stmt?.close() } catch (_: Exception) {}
        }
    }

    private fun guessLiveExtension(o: JSONObject, knownUrl: String): String {
        val lower = knownUrl.lowercase()
        val ext = firstNotBlank(
            optAnyString(o, "container_extension"),
            optAnyString(o, "extension"),
            optAnyString(o, "ext")
        ).lowercase()
        // An extension given in the object wins over one found in the URL, and any non-blank value
        // is returned lowercased as-is.
        return when {
            ext == "m3u8" -> "m3u8"
            ext == "ts" -> "ts"
            ext.isNotBlank() -> ext
            lower.contains(".m3u8") -> "m3u8"
            lower.contains(".ts") -> "ts"
            else -> {
                val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
                val preferredByServer = runCatching {
                    XtreamPlaylistPreference.read(prefs)
                }.getOrNull()
                XtreamPlaylistPreference.preferredLiveExtension(prefs, preferredByServer)
            }
        }
    }

    private fun buildLiveUrl(o: JSONObject, host: String, u: String, p: String, id: String): String {
        val direct = firstNotBlank(
            optAnyString(o, "direct_source"),
            optAnyString(o, "source"),
            optAnyString(o, "stream_url"),
            optAnyString(o, "url"),
            optAnyString(o, "playlist_url")
        )
        if (direct.isNotBlank()) return direct
        if (host.isBlank() || u.isBlank() || p.isBlank() || id.isBlank()) return ""
        // direct is always blank at this point, so the extension comes from the object's fields or
        // the saved preference.
        val ext = guessLiveExtension(o, knownUrl = direct)
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        return if (XtreamPlaylistPreference.isXui(prefs)) {
            XtreamUrlBuilder.legacyXuiLiveStream(host, u, p, id, ext)
        } else {
            XtreamUrlBuilder.stream(host, u, p, "live", id, ext)
        }
    }

    private fun buildVodUrl(o: JSONObject, host: String, u: String, p: String, id: String): String {
        val direct = firstNotBlank(
            optAnyString(o, "direct_source"),
            optAnyString(o, "source"),
            optAnyString(o, "stream_url"),
            optAnyString(o, "url"),
            optAnyString(o, "playlist_url")
        )
        if (direct.isNotBlank()) return direct
        if (host.isBlank() || u.isBlank() || p.isBlank() || id.isBlank()) return ""
        val ext = firstNotBlank(
            optAnyString(o, "container_extension"),
            optAnyString(o, "containerExtension"),
            optAnyString(o, "extension"),
            "mp4"
        )
        return XtreamUrlBuilder.stream(host, u, p, "movie", id, ext)
    }

    /**
     * A saved path wins when it names a file longer than 2 bytes. Otherwise the per-namespace
     * cache file is tried, and any exception simply falls through to the next option.
     */
    private fun resolveCacheFile(prefs: SharedPreferences, pathKey: String, fileName: String): File? {
        try {
            val saved = prefs.getString(pathKey, "")?.trim().orEmpty()
            if (saved.isNotBlank()) {
                val file = File(saved)
                // Files of 2 bytes or less, such as an empty "[]" or "{}", count as missing.
                if (file.isFile && file.length() > 2L) return file
            }
        } catch (e: Exception) { }
        try {
            val ns = (prefs.getString("active_server_namespace", "default") ?: "").trim()
            // Only 1 to 80 letters, digits, '_' or '-' are accepted, so the namespace cannot
            // contain '/' or '.' and leave m3u_cache. Anything else uses "default".
            val safeNs = if (Regex("[A-Za-z0-9_-]{1,80}").matches(ns)) ns else "default"
            val file = File(filesDir, "m3u_cache/$safeNs/$fileName")
            if (file.isFile && file.length() > 2L) return file
        } catch (e: Exception) { }
        return null
    }

    /**
     * The caller owns the returned reader and must close it. null means the file could not be
     * opened.
     */
    private fun openCatalogReader(file: File): JsonReader? {
        return try {
            JsonReader(
                BufferedReader(
                    InputStreamReader(FileInputStream(file), StandardCharsets.UTF_8),
                    64 * 1024
                )
            ).apply {
                isLenient = true
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun readStreamObject(reader: JsonReader): JSONObject? {
        return try {
            val obj = JSONObject()
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                when (reader.peek()) {
                    // Numbers are kept as their text, so 123 is stored as "123". Nested objects
                    // and arrays are skipped.
                    JsonToken.STRING, JsonToken.NUMBER -> obj.put(key, reader.nextString())
                    JsonToken.BOOLEAN -> obj.put(key, reader.nextBoolean())
                    JsonToken.NULL -> {
                        reader.nextNull()
                        obj.put(key, JSONObject.NULL)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            obj
        } catch (_: Exception) {
            // This tries to skip the failed value so the reader can continue. null marks the
            // element as unusable.
            try { reader.skipValue() } catch (_: Exception) {}
            null
        }
    }

}
