package com.vellenix.plus

import android.app.Service
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale
import okhttp3.Request
import okio.BufferedSink
import okio.buffer
import okio.sink
import org.json.JSONArray
import org.json.JSONObject

class M3UCacheService : Service() {

    private fun normalizeStreamsRequestToFileStreaming(
        url: String,
        type: String,
        fileName: String
    ): Int {
        // Ordered and de-duplicated: the URL as given is tried first, then each rebased variant
        // once, skipping any that repeat it.
        val candidates = linkedSetOf<String>()
        candidates += url
        for (base in XtreamEndpoint.candidateBases(url)) {
            candidates += XtreamEndpoint.rebaseRequestUrl(url, base)
        }

        for (candidate in candidates) {
            // The staging file sits beside the cache file so a failed or partial download never
            // replaces the existing cache.
            val staging = File(cacheFile(fileName).parentFile, "$fileName.part")
            try {
                val request = Request.Builder()
                    .url(candidate)
                    .get()
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120 Safari/537.36")
                    .header("Accept", "application/json,text/plain,*/*")
                    .header("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7")
                    .header("Cache-Control", "no-cache")
                    .header("Connection", "Keep-Alive")
                    .build()

                var streamed: Int? = null
                getApiClient().newCall(request).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) return@use
                    JsonReader(BufferedReader(InputStreamReader(body.byteStream(), StandardCharsets.UTF_8), 65536)).use { reader ->
                        reader.isLenient = true
                        staging.parentFile?.mkdirs()
                        val sink = staging.sink().buffer()
                        sink.use {
                            // Null means no catalog array was found in the response, so the
                            // staging file is not promoted and the next candidate is tried.
                            streamed = streamNormalizedCatalogRoot(reader, it, type, depth = 0)
                            if (streamed != null) {
                                val target = cacheFile(fileName)
                                if (target.exists() && !target.delete()) {
                                    Log.w("M3UCacheService", "Não foi possível remover cache anterior $fileName")
                                }
                                // If rename fails, the staging file is copied over the target and
                                // then removed.
                                if (!staging.renameTo(target)) {
                                    staging.copyTo(target, overwrite = true)
                                    staging.delete()
                                }
                            }
                        }
                    }
                }

                if (streamed != null) {
                    if (staging.exists()) staging.delete()
                    return streamed!!
                }
            } catch (e: Exception) {
                // A server change aborts the whole download instead of trying the next candidate.
                // Other errors are logged and fall through to the next candidate.
                if (e.message == "stale_server_generation") {
                    staging.delete()
                    throw e
                }
                Log.w("M3UCacheService", "Streaming Xtream falhou em ${XtreamEndpoint.normalizeBase(candidate)}", e)
            } finally {
                // Runs on every exit path, so no ".part" file outlives this attempt.
                if (staging.exists()) staging.delete()
            }
        }
        // -1 means every candidate failed. 0 means an empty array was actually written.
        return -1
    }

    private fun streamNormalizedCatalogRoot(
        reader: JsonReader,
        sink: BufferedSink,
        type: String,
        depth: Int
    ): Int? {
        // Caps wrapper nesting. Deeper values are skipped and yield no catalog.
        if (depth > 3) {
            reader.skipValue()
            return null
        }

        return when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> streamNormalizedCatalogArray(reader, sink, type)
            JsonToken.BEGIN_OBJECT -> {
                var total: Int? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = try { reader.nextName() } catch (_: Exception) {
                        try { reader.skipValue() } catch (_: Exception) { }
                        continue
                    }
                    val token = try { reader.peek() } catch (_: Exception) { null }
                    // Only the first wrapper that yields an array counts. Later matching keys are
                    // skipped, but a wrapper that yielded null leaves later ones eligible.
                    if (total == null && token != null && isCatalogWrapperKey(name, type)) {
                        when (token) {
                            JsonToken.BEGIN_ARRAY, JsonToken.BEGIN_OBJECT -> {
                                total = streamNormalizedCatalogRoot(reader, sink, type, depth + 1)
                            }
                            else -> reader.skipValue()
                        }
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
                total
            }
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    private fun isCatalogWrapperKey(name: String, type: String): Boolean {
        // Locale.US keeps lowercasing independent of the device locale.
        val key = name.trim().lowercase(Locale.US)
        val common = setOf("data", "result", "items", "streams", "list", "content")
        if (key in common) return true
        val xt = type.lowercase(Locale.US)
        return when (xt) {
            "live" -> key in setOf("live", "live_streams", "channels", "channel_list")
            "movies", "vod", "movie" -> key in setOf("vod", "vod_streams", "movies", "movie_list")
            "series" -> key in setOf("series", "series_list", "shows", "tvshows")
            else -> false
        }
    }

    private fun streamNormalizedCatalogArray(reader: JsonReader, sink: BufferedSink, type: String): Int {
        var count = 0
        var first = true
        // The brackets are always written, so an empty source array still produces a valid "[]"
        // and a count of 0.
        sink.writeUtf8("[")
        reader.beginArray()
        while (reader.hasNext()) {
            // Every 128 items, abort if the active server changed meanwhile.
            if ((count and 127) == 0 && !isServerGenerationCurrent(getSharedPreferences("iptv", MODE_PRIVATE))) {
                throw IllegalStateException("stale_server_generation")
            }
            // Non-object entries and unreadable objects are dropped and not counted.
            val item = readStreamingObject(reader) ?: continue

            // count is the item's position among written items, not in the source array.
            val normalized = normalizeSingleStream(item, type, count)
            if (!first) sink.writeUtf8(",")
            sink.writeUtf8(normalized.toString())
            first = false
            count++
        }
        reader.endArray()
        sink.writeUtf8("]")
        return count
    }

    private fun readStreamingObject(reader: JsonReader): JSONObject? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            try { reader.skipValue() } catch (_: Exception) { }
            return null
        }
        return try {
            val obj = JSONObject()
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                when (reader.peek()) {
                    // Numbers are kept as their string text. Nested objects are skipped, and
                    // arrays keep only scalar elements.
                    JsonToken.STRING, JsonToken.NUMBER -> obj.put(key, reader.nextString())
                    JsonToken.BOOLEAN -> obj.put(key, reader.nextBoolean())
                    JsonToken.NULL -> {
                        reader.nextNull()
                        obj.put(key, JSONObject.NULL)
                    }
                    JsonToken.BEGIN_ARRAY -> {
                        val arr = JSONArray()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            when (reader.peek()) {
                                JsonToken.STRING, JsonToken.NUMBER -> arr.put(reader.nextString())
                                JsonToken.BOOLEAN -> arr.put(reader.nextBoolean())
                                JsonToken.NULL -> { reader.nextNull(); arr.put(JSONObject.NULL) }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endArray()
                        obj.put(key, arr)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            obj
        } catch (e: Exception) {
            Log.w("M3UCacheService", "Item Xtream inválido durante streaming", e)
            null
        }
    }

    private fun processXtreamCategoriesToFile(
        host: String,
        user: String,
        pass: String,
        actions: List<String>,
        fileName: String
    ): Int {
        // Actions are tried in order. The first that writes at least one category wins.
        actions.forEach { action ->
            val (baseAction, params) = XtreamUrlBuilder.splitAction(action)
            if (baseAction.isBlank()) return@forEach
            val url = XtreamUrlBuilder.playerApi(host, user, pass, baseAction, params)
            val body = request(url)
            if (body.isBlank() || isEffectivelyEmpty(body)) return@forEach
            val count = normalizeCategoriesRootToFile(body, fileName)
            if (count > 0) return count
        }

        // The file is always left in place, even if no action produced categories.
        writeEmptyJsonFile(fileName)
        return 0
    }

}
