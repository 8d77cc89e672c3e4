package com.vellenix.plus

import android.app.Service
import android.util.Log
import java.io.File
import okhttp3.Request
import okio.buffer
import okio.sink
import org.json.JSONArray
import org.json.JSONObject

class M3UCacheService : Service() {

    companion object {
        private const val TAG = "M3UCacheService"

        private fun commitFile(file: File, target: File) {
            // Deletes an existing target first, because File.renameTo may fail when the
            // destination already exists on some platforms.
            if (target.exists() && !target.delete()) {
                throw IllegalStateException("m3u_target_delete_failed:${target.name}")
            }
            // renomeia quando possível; senão copia e remove o temporário
            if (!file.renameTo(target)) {
                // Falls back to copying when rename fails, for example across filesystems. The
                // temporary file is removed only after the copy has returned.
                file.copyTo(target, overwrite = true)
                file.delete()
            }
        }
    }

    private fun normalizeStreamsJsonToFile(
        json: String,
        type: String,
        fileName: String
    ): Int {
        if (json.isBlank()) {
            writeEmptyJsonFile(fileName)
            return 0
        }

        var count = 0

        try {
            val trimmed = json.trim()

            when {
                trimmed.startsWith("[") -> {
                    val arr = JSONArray(trimmed)
                    count = writeNormalizedStreamsArrayToFile(arr, type, fileName)
                }

                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    val arr = extractStreamArray(root, type)
                    // A root object without a recognized array still produces a "[]" file and a
                    // count of 0.
                    count = writeNormalizedStreamsArrayToFile(arr ?: JSONArray(), type, fileName)
                }

                else -> {
                    // Input that starts with neither "[" nor "{" is treated as empty, and count
                    // stays 0.
                    writeEmptyJsonFile(fileName)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha normalizando streams root type=$type", e)
            // Parse or write failures overwrite the file with "[]". count stays 0 because it is
            // assigned only after the writer returns.
            writeEmptyJsonFile(fileName)
        }

        return count
    }

    private fun writeNormalizedStreamsArrayToFile(
        input: JSONArray,
        type: String,
        fileName: String
    ): Int {
        var written = 0
        var first = true

        val file = cacheFile(fileName)

        file.sink().buffer().use { sink ->
            sink.writeUtf8("[")

            for (i in 0 until input.length()) {
                // Non-object entries are skipped, so the count can be lower than input.length().
                // Placeholder names still use the original index i.
                val obj = input.optJSONObject(i) ?: continue
                val normalized = normalizeSingleStream(obj, type, i)

                // Streams one element at a time with a comma before every element but the first,
                // so the whole output array is never held in memory.
                if (!first) sink.writeUtf8(",")
                sink.writeUtf8(normalized.toString())

                written++
                first = false
            }

            sink.writeUtf8("]")
        }

        return written
    }

    private fun normalizeSingleStream(obj: JSONObject, type: String, index: Int): JSONObject {
        val out = JSONObject()

        // The first non-blank key wins, so this order sets the priority between source formats.
        val streamId = firstNotBlank(
            optAnyString(obj, "stream_id"),
            optAnyString(obj, "series_id"),
            optAnyString(obj, "movie_id"),
            optAnyString(obj, "id"),
            optAnyString(obj, "num")
        )

        val rawName = firstNotBlank(
            optAnyString(obj, "name"),
            optAnyString(obj, "title"),
            optAnyString(obj, "stream_name"),
            optAnyString(obj, "stream_display_name"),
            optAnyString(obj, "series_name"),
            when (type) {
                "vod" -> "Filme ${index}"
                "series" -> "Série ${index}"
                else -> "Canal ${index}"
            }
        )

        // Only series names are cleaned; other types are just trimmed.
        val displayName = when (type) {
            "series" -> {
                // remove o ano entre parênteses e números repetidos no nome
                val withoutYear = rawName.replace(Regex("""\s*\(\d{4}\)"""), "")
                // Collapses a number repeated after whitespace into one. For example, "Show (2019)
                // 2 2" becomes "Show 2 2" after the year is removed, and then "Show 2".
                withoutYear.replace(Regex("""(\b\d+)\s+\1\b"""), "$1").trim()
            }
            else -> rawName.trim()
        }

        val poster = firstNotBlank(
            optAnyString(obj, "stream_icon"),
            optAnyString(obj, "cover"),
            optAnyString(obj, "movie_image"),
            optAnyString(obj, "poster"),
            optAnyString(obj, "logo"),
            optAnyString(obj, "icon"),
            optAnyString(obj, "thumbnail")
        )

        val categoryId = firstCategoryId(obj)
        val categoryName = firstNotBlank(
            optAnyString(obj, "category_name"),
            optAnyString(obj, "group"),
            optAnyString(obj, "group-title")
        )

        val directSource = firstNotBlank(
            optAnyString(obj, "direct_source"),
            optAnyString(obj, "source"),
            optAnyString(obj, "stream_url"),
            optAnyString(obj, "url"),
            optAnyString(obj, "playlist_url")
        )

        val normalizedStreamId = when {
            streamId.isNotBlank() -> streamId
            else -> {
                // Only a positive result counts as a found id; anything else leaves the id blank,
                // and it is written as "0" below.
                val extracted = extractXtreamStreamIdFromUrl(directSource)
                if (extracted > 0) extracted.toString() else ""
            }
        }

        // stream_id is always present and falls back to "0".
        out.put("stream_id", normalizedStreamId.ifBlank { "0" })
        out.put("name", displayName)
        out.put("stream_icon", poster)
        out.put("category_id", categoryId)
        out.put("category_name", categoryName)
        out.put("direct_source", directSource)

        if (type == "live") {
            val epgId = firstNotBlank(
                optAnyString(obj, "epg_channel_id"),
                optAnyString(obj, "epg"),
                optAnyString(obj, "tvg_id"),
                optAnyString(obj, "tvg-id"),
                optAnyString(obj, "channel_id")
            )

            if (epgId.isNotBlank()) {
                out.put("epg_channel_id", epgId)
                // The same id is written under both keys.
                out.put("epg", epgId)
            }

            // Defaults to "live" when the source has no stream_type.
            out.put("stream_type", firstNotBlank(optAnyString(obj, "stream_type"), "live"))
        }

        if (type == "vod") {
            out.put(
                "container_extension",
                firstNotBlank(
                    optAnyString(obj, "container_extension"),
                    optAnyString(obj, "containerExtension"),
                    optAnyString(obj, "extension"),
                    detectExtension(directSource)
                )
            )
            val tmdb = firstNotBlank(optAnyString(obj, "tmdb_id"), optAnyString(obj, "tmdb"))
            if (tmdb.isNotBlank()) out.put("tmdb_id", tmdb)
            out.put("poster", poster)
        }

        if (type == "series") {
            // Uses only an explicit id from the source. A URL-derived stream id is not used here,
            // and an item without an explicit id gets nextId() instead.
            out.put("series_id", if (streamId.isNotBlank()) streamId else nextId().toString())
            out.put("cover", poster)

            val plot = firstNotBlank(
                optAnyString(obj, "plot"),
                optAnyString(obj, "description"),
                optAnyString(obj, "overview")
            )
            if (plot.isNotBlank()) out.put("plot", plot)

            val rating = firstNotBlank(
                optAnyString(obj, "rating"),
                optAnyString(obj, "rating_5based")
            )
            if (rating.isNotBlank()) out.put("rating", rating)

            // sem "year", extrai o ano da data de lançamento
            val year = firstNotBlank(optAnyString(obj, "year"))
                .ifBlank {
                    val date = firstNotBlank(
                        optAnyString(obj, "releaseDate"),
                        optAnyString(obj, "release_date"),
                        optAnyString(obj, "releasedate")
                    )
                    // Keeps only a 19xx or 20xx year found in the date. For example, "2019-05-03"
                    // gives "2019"; a date with no such year leaves year blank and it is not
                    // written.
                    Regex("""\b(19|20)\d{2}\b""").find(date)?.value ?: ""
                }
            if (year.isNotBlank()) out.put("year", year)

            val tmdbId = firstNotBlank(optAnyString(obj, "tmdb_id"), optAnyString(obj, "tmdb"))
            if (tmdbId.isNotBlank()) out.put("tmdb_id", tmdbId)

            val backdrop = firstNotBlank(
                optAnyString(obj, "backdrop"),
                optAnyString(obj, "backdrop_url"),
                runCatching { obj.optJSONArray("backdrop_path")?.optString(0, "") ?: "" }.getOrDefault(""),
                optAnyString(obj, "backdrop_path")
            )
            if (backdrop.isNotBlank()) out.put("backdrop", backdrop)
        }

        return out
    }

    private fun normalizeCategoriesRootToFile(json: String, fileName: String): Int {
        if (json.isBlank()) {
            writeEmptyJsonFile(fileName)
            return 0
        }

        var count = 0

        try {
            val trimmed = json.trim()
            when {
                trimmed.startsWith("[") -> {
                    count = writeNormalizedCategoriesArrayToFile(JSONArray(trimmed), fileName)
                }

                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    // The first array found in this key order is used; if none is found, the
                    // output is empty.
                    val arr = root.optJSONArray("categories")
                        ?: root.optJSONArray("results")
                        ?: root.optJSONArray("data")
                        ?: root.optJSONArray("items")
                        ?: root.optJSONArray("records")
                        ?: root.optJSONArray("live_categories")
                        ?: root.optJSONArray("vod_categories")
                        ?: root.optJSONArray("series_categories")
                        ?: JSONArray()

                    count = writeNormalizedCategoriesArrayToFile(arr, fileName)
                }

                else -> {
                    writeEmptyJsonFile(fileName)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha normalizando categories root", e)
            writeEmptyJsonFile(fileName)
        }

        return count
    }

    private fun writeNormalizedCategoriesArrayToFile(array: JSONArray, fileName: String): Int {
        var written = 0
        var first = true

        val file = cacheFile(fileName)

        file.sink().buffer().use { sink ->
            sink.writeUtf8("[")

            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue

                val out = JSONObject()

                val categoryId = firstNotBlank(
                    optAnyString(obj, "category_id"),
                    optAnyString(obj, "id"),
                    optAnyString(obj, "categoryId"),
                    optAnyString(obj, "slug"),
                    i.toString()
                )

                val categoryName = firstNotBlank(
                    optAnyString(obj, "category_name"),
                    optAnyString(obj, "name"),
                    optAnyString(obj, "title"),
                    "Outros"
                )

                out.put("category_id", categoryId)
                out.put("category_name", categoryName)
                out.put("parent_id", firstNotBlank(optAnyString(obj, "parent_id"), "0"))

                if (!first) sink.writeUtf8(",")
                sink.writeUtf8(out.toString())

                written++
                first = false
            }

            sink.writeUtf8("]")
        }

        return written
    }

    private fun writeCategoryListToFile(categories: List<String>, fileName: String): Int {
        var written = 0
        var first = true

        val file = cacheFile(fileName)

        file.sink().buffer().use { sink ->
            sink.writeUtf8("[")

            for (category in categories) {
                // Blank names become "Outros", so several entries can share that id. The id always
                // equals the name.
                val safeCategory = category.trim().ifBlank { "Outros" }

                val obj = JSONObject()
                obj.put("category_id", safeCategory)
                obj.put("category_name", safeCategory)
                obj.put("parent_id", "0")

                if (!first) sink.writeUtf8(",")
                sink.writeUtf8(obj.toString())

                written++
                first = false
            }

            sink.writeUtf8("]")
        }

        return written
    }

    private fun writeEmptyJsonFile(fileName: String) {
        try {
            cacheFile(fileName).writeText("[]", Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Falha gravando arquivo vazio ${fileName}", e)
            // Rethrows, so a failure here propagates out of the callers' catch blocks.
            throw e
        }
    }

    private fun request(url: String): String {
        // tenta a URL original e depois as bases alternativas
        val attempts = linkedSetOf<String>()
        attempts.add(url)
        XtreamEndpoint.candidateBases(url).forEach { base ->
            attempts.add(XtreamEndpoint.rebaseRequestUrl(url, base))
        }

        var lastError: Exception? = null
        for (attempt in attempts) {
            try {
                val req = Request.Builder()
                    .url(attempt)
                    .get()
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120 Safari/537.36")
                    .header("Accept", "*/*")
                    .header("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7")
                    .header("Cache-Control", "no-cache")
                    .header("Connection", "Keep-Alive")
                    .build()

                apiClient.newCall(req).execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) {
                        Log.d(TAG, "HTTP Xtream falhou ${resp.code} em ${XtreamEndpoint.normalizeBase(attempt)}")
                        // Leaves only the use block, so a failed status or missing body moves on
                        // to the next candidate.
                        return@use
                    }
                    // Reads at most 8,388,608 bytes (8 MiB) of the response.
                    val text = readResponseTextBounded(body, 8_388_608L)
                    // A blank body also falls through to the next candidate rather than ending the
                    // loop.
                    if (text.isNotBlank()) return text
                }
            } catch (e: Exception) {
                lastError = e
            }
        }

        if (lastError != null) {
            Log.e(TAG, "Request Xtream falhou em ${XtreamEndpoint.normalizeBase(url)}", lastError)
        }
        // Every failure ends in an empty string; the normalizers treat that as blank input and
        // write "[]".
        return ""
    }

}
