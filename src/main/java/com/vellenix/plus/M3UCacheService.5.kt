package com.vellenix.plus

import android.app.Service
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.util.Locale
import okio.buffer
import okio.sink
import org.json.JSONArray
import org.json.JSONObject

class M3UCacheService : Service() {

    private fun processXtreamLiveByCategoriesToFile(
        host: String,
        user: String,
        pass: String,
        fileName: String
    ): Int {
        val target = cacheFile(fileName)
        // Channels are streamed into a side file and only swapped in when something was written.
        val part = File(target.parentFile, "$fileName.livecat.part")
        return try {
            val categoriesBody = request(
                XtreamUrlBuilder.playerApi(host, user, pass, "get_live_categories")
            )
            // The categories response may be a bare array or an object holding it under one of
            // several keys. Anything else counts as no categories.
            val categories = when {
                categoriesBody.trim().startsWith("[") -> JSONArray(categoriesBody)
                categoriesBody.trim().startsWith("{") -> {
                    val cacheObj = JSONObject(categoriesBody)
                    cacheObj.optJSONArray("live_categories")
                        ?: cacheObj.optJSONArray("categories")
                        ?: cacheObj.optJSONArray("data")
                        ?: JSONArray()
                }
                else -> JSONArray()
            }
            // With no categories, no part file is created and the existing target is untouched.
            if (categories.length() <= 0) return 0

            part.parentFile?.mkdirs()
            // This removes a part file left over from an earlier interrupted run.
            runCatching { part.delete() }

            val seen = HashSet<String>()
            var count = 0
            part.sink().buffer().use { sink ->
                sink.writeUtf8("[")
                var first = true
                // At most 300 categories are fetched, one request each.
                val max = categories.length().coerceAtMost(300)
                for (i in 0 until max) {
                    // This runs before every category request, so a server switch stops the loop
                    // within one category. The message text is what the catch block matches on.
                    if (!isServerGenerationCurrent(getSharedPreferences("iptv", 0))) throw IllegalStateException("stale_server_generation")
                    val obj = categories.optJSONObject(i) ?: continue
                    val categoryId = firstNotBlank(
                        obj.optAnyString("category_id"),
                        obj.optAnyString("id"),
                        obj.optAnyString("categoryId")
                    )
                    val categoryName = firstNotBlank(
                        obj.optAnyString("category_name"),
                        obj.optAnyString("name"),
                        obj.optAnyString("title")
                    )
                    if (categoryId.isBlank()) continue

                    var streamsBody = request(
                        XtreamUrlBuilder.playerApi(
                            host,
                            user,
                            pass,
                            "get_live_streams",
                            mapOf("category_id" to categoryId)
                        )
                    )
                    // If a category returns nothing for category_id, it is retried once with
                    // cat_id after a 120 ms pause.
                    if (streamsBody.isBlank() || isEffectivelyEmpty(streamsBody)) {
                        safeNap(120)
                        streamsBody = request(
                            XtreamUrlBuilder.playerApi(
                                host,
                                user,
                                pass,
                                "get_live_streams",
                                mapOf("cat_id" to categoryId)
                            )
                        )
                    }
                    if (streamsBody.isBlank() || isEffectivelyEmpty(streamsBody)) continue

                    val streams = when {
                        streamsBody.trim().startsWith("[") -> JSONArray(streamsBody)
                        streamsBody.trim().startsWith("{") -> extractStreamArray(JSONObject(streamsBody), "live") ?: JSONArray()
                        else -> JSONArray()
                    }
                    for (j in 0 until streams.length()) {
                        val item = streams.optJSONObject(j) ?: continue
                        val key = firstNotBlank(
                            item.optAnyString("stream_id"),
                            item.optAnyString("id"),
                            item.optAnyString("direct_source"),
                            item.optAnyString("url"),
                            item.optAnyString("name").lowercase(Locale.US)
                        )
                        // Deduplication spans all categories. The key is the first non-blank of
                        // id, source or URL, and otherwise the lowercased name, so same-name
                        // channels with no id collapse into one. Items with no key at all are
                        // skipped.
                        if (key.isBlank() || !seen.add(key)) continue
                        // Category fields from the server are kept and only filled in when missing
                        // or blank.
                        if (!item.has("category_id") || item.optString("category_id").isBlank()) item.put("category_id", categoryId)
                        if (categoryName.isNotBlank() && (!item.has("category_name") || item.optString("category_name").isBlank())) item.put("category_name", categoryName)
                        // count grows only for written items, so the indexes passed here run
                        // 0..count-1 with no gaps.
                        val normalized = normalizeSingleStream(item, "live", count)
                        if (!first) sink.writeUtf8(",")
                        sink.writeUtf8(normalized.toString())
                        first = false
                        count++
                    }
                    // This pauses after every eighth category, when i is 7, 15, 23 and so on.
                    if ((i and 7) == 7) safeNap(80)
                }
                sink.writeUtf8("]")
            }
            // The target is replaced only when at least one channel was written. An empty or
            // failed run leaves the previous cache in place.
            if (count > 0) {
                // The target is deleted before renaming because File.renameTo's behaviour with an
                // existing destination varies by platform. If the rename still fails, the file is
                // copied and the part file removed.
                if (target.exists()) target.delete()
                if (!part.renameTo(target)) {
                    part.copyTo(target, overwrite = true)
                    part.delete()
                }
                count
            } else {
                part.delete()
                0
            }
        } catch (e: Exception) {
            // A stale server generation is rethrown so the caller sees it. Any other failure is
            // logged, drops the part file and is reported as 0 channels.
            if (e.message == "stale_server_generation") throw e
            Log.e("M3UCacheService", "Falha agregando canais por categoria", e)
            runCatching { part.delete() }
            0
        }
    }

    private fun processXtreamSeriesByCategoriesToFile(
        host: String,
        user: String,
        pass: String,
        fileName: String
    ): Int {
        val seen = HashSet<String>()
        val merged = JSONArray()
        try {
            val categoriesBody = request(XtreamUrlBuilder.playerApi(host, user, pass, "get_series_categories"))
            val categories = when {
                categoriesBody.trim().startsWith("[") -> JSONArray(categoriesBody)
                categoriesBody.trim().startsWith("{") -> {
                    val obj = JSONObject(categoriesBody)
                    obj.optJSONArray("series_categories") ?: obj.optJSONArray("categories") ?: obj.optJSONArray("data") ?: JSONArray()
                }
                else -> JSONArray()
            }
            // At most 80 series categories are fetched, with a 180 ms pause after each one.
            val max = categories.length().coerceAtMost(80)
            for (i in 0 until max) {
                val obj = categories.optJSONObject(i) ?: continue
                val categoryId = firstNotBlank(
                    obj.optAnyString("category_id"),
                    obj.optAnyString("id"),
                    obj.optAnyString("categoryId")
                )
                val categoryName = firstNotBlank(
                    obj.optAnyString("category_name"),
                    obj.optAnyString("name"),
                    obj.optAnyString("title")
                )
                if (categoryId.isBlank()) continue
                val streamsBody = request(
                    XtreamUrlBuilder.playerApi(
                        host,
                        user,
                        pass,
                        "get_series",
                        mapOf("category_id" to categoryId)
                    )
                )
                if (streamsBody.isBlank() || isEffectivelyEmpty(streamsBody)) continue
                val streams = when {
                    streamsBody.trim().startsWith("[") -> JSONArray(streamsBody)
                    streamsBody.trim().startsWith("{") -> extractStreamArray(JSONObject(streamsBody), "series") ?: JSONArray()
                    else -> JSONArray()
                }
                for (j in 0 until streams.length()) {
                    val item = streams.optJSONObject(j) ?: continue
                    val key = firstNotBlank(
                        item.optAnyString("series_id"),
                        item.optAnyString("stream_id"),
                        item.optAnyString("id"),
                        item.optAnyString("name").lowercase(Locale.ROOT)
                    )
                    if (key.isBlank() || !seen.add(key)) continue
                    if (!item.has("category_id") || item.optString("category_id").isBlank()) item.put("category_id", categoryId)
                    if (categoryName.isNotBlank() && (!item.has("category_name") || item.optString("category_name").isBlank())) item.put("category_name", categoryName)
                    // Unlike the live path, all series are held in memory as re-parsed copies and
                    // normalized in one pass at the end.
                    merged.put(JSONObject(item.toString()))
                }
                safeNap(180)
            }
            return if (merged.length() > 0) normalizeStreamsJsonToFile(merged.toString(), "series", fileName) else 0
        } catch (e: Exception) {
            Log.e("M3UCacheService", "Falha agregando séries por categoria", e)
            return 0
        }
    }

    private fun buildPlaylistCandidates(
        host: String,
        user: String,
        pass: String,
        hint: XtreamPlaylistPreference.Hint?
    ): List<String> {
        val outputs = XtreamPlaylistPreference.outputOrder(hint, getSharedPreferences("iptv", 0))
        val types = XtreamPlaylistPreference.typeOrder(hint)
        // Insertion-ordered sets keep the preference order and drop repeats. m3u is also tried
        // without an output parameter, and each URL is followed by its rebased variants.
        return linkedSetOf<String>().apply {
            for (type in types) {
                for (output in outputs) add(XtreamUrlBuilder.getPlaylist(host, user, pass, type, output))
                if (type == "m3u") add(XtreamUrlBuilder.getPlaylist(host, user, pass, type, null))
            }
        }.flatMap { url -> listOf(url) + XtreamEndpoint.candidateBases(url).map { base -> XtreamEndpoint.rebaseRequestUrl(url, base) } }
            .toCollection(linkedSetOf()).toList()
    }

    /**
     * Live-only M3U streaming over the playlist candidates for the saved hint.
     */
    private fun processPreferredM3ULive(
        host: String,
        user: String,
        pass: String,
        prefs: SharedPreferences
    ): M3UFallbackResult? {
        val hint = XtreamPlaylistPreference.read(prefs) ?: return null
        // Returns null when no hint is saved. Otherwise it returns the first candidate that yields
        // live channels.
        return buildPlaylistCandidates(host, user, pass, hint)
            .firstNotNullOfOrNull { url -> streamM3uCandidate(url, commitLiveOnly = true)?.takeIf { it.liveCount > 0 } }
    }

    private fun processM3UFallback(host: String, user: String, pass: String): M3UFallbackResult {
        for (url in buildPlaylistCandidates(host, user, pass, XtreamPlaylistPreference.read(getSharedPreferences("iptv", 0)))) {
            val parsed = streamM3uCandidate(url)
            // The first candidate with any live or VOD entries wins. Series alone do not count.
            if (parsed != null && (parsed.liveCount > 0 || parsed.vodCount > 0)) return parsed
        }

        // When every candidate fails, all six cache files are reset to empty.
        writeEmptyJsonFile("cache_live.json")
        writeEmptyJsonFile("cache_vod.json")
        writeEmptyJsonFile("cache_series.json")
        writeEmptyJsonFile("cache_live_cat.json")
        writeEmptyJsonFile("cache_vod_cat.json")
        writeEmptyJsonFile("cache_series_cat.json")
        return M3UFallbackResult(0, 0, 0, 0)
    }
}
