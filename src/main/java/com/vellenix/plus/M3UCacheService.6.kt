package com.vellenix.plus

import android.app.Service
import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import okhttp3.Request
import okio.buffer
import okio.sink
import org.json.JSONObject

class M3UCacheService : Service() {

  // Fallback routine: streams an M3U playlist into temporary live and VOD cache files and
  // commits them when at least one usable entry was found.
  private fun streamM3uCandidate(url: String, commitLiveOnly: Boolean): M3UFallbackResult? {
    val liveFile = cacheFile("cache_live.json")
    val vodFile = cacheFile("cache_vod.json")
    val tmpLive = File(liveFile.parentFile, "cache_live.json.m3u.part")
    val tmpVod = File(vodFile.parentFile, "cache_vod.json.m3u.part")

    // Moves a finished part file over its target cache file.
    fun commit(part: File, target: File) {
      // If renaming fails, the content is copied instead, and the part file is removed afterwards.
      if (!part.renameTo(target)) {
        part.copyTo(target, overwrite = true)
      }
    }

    fun deletePartsQuietly() {
      try {
        tmpLive.delete()
      } catch (ignored: Exception) {
      }
      try {
        tmpVod.delete()
      } catch (ignored: Exception) {
      }
    }

    return try {
      tmpLive.parentFile?.mkdirs()
      deletePartsQuietly()

      val req = Request.Builder().url(url).get()
          .header(
              "User-Agent",
              "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120 Safari/537.36")
          .header("Accept", "*/*")
          .header("Cache-Control", "no-cache")
          .build()

      val liveCats = LinkedHashSet<String>()
      val vodCats = LinkedHashSet<String>()
      var liveCount = 0
      var vodCount = 0

      apiClient.newCall(req).execute().use { resp ->
        val body = if (resp.isSuccessful) resp.body else null
        // Rejects a declared length above 512 MiB; an unknown length (-1) is still streamed.
        if (body == null || body.contentLength() > 512L * 1024L * 1024L) {
          tmpLive.delete()
          tmpVod.delete()
          return null
        }

        BufferedReader(InputStreamReader(body.byteStream(), StandardCharsets.UTF_8), 65536).use { reader ->
          tmpLive.sink().buffer().use { liveSink ->
            tmpVod.sink().buffer().use { vodSink ->
              liveSink.writeUtf8("[")
              vodSink.writeUtf8("[")
              // True means nothing has been written yet; every later entry is preceded by a comma
              // to keep a valid JSON array.
              var firstLiveWritten = true
              var firstVodWritten = true
              var isM3u = false
              var currentName = ""
              var currentLogo = ""
              var currentGroup = ""
              var currentEpgId = ""

              fun writeLine(line: String) {
                if (line.startsWith("#EXTINF", ignoreCase = true)) {
                  currentName = extractAfterComma(line).ifBlank { "Canal" }
                  currentLogo = findAttr(line, "tvg-logo")
                  currentGroup = findAttr(line, "group-title").ifBlank { "Outros" }
                  currentEpgId = firstNotBlank(
                      findAttr(line, "tvg-id"),
                      findAttr(line, "epg-id"),
                      findAttr(line, "channel-id")
                  )
                  return
                }

                if (line.startsWith("http", ignoreCase = true)) {
                  val isMovie = isProbablyMovie(line)
                  val json = JSONObject()
                  val sid = extractXtreamStreamIdFromUrl(line)
                  // Any id that is not positive is stored as 0.
                  json.put("stream_id", if (sid > 0) sid else 0)
                  json.put("name", currentName.ifBlank { if (isMovie) "Filme" else "Canal" })
                  json.put("stream_icon", currentLogo)
                  val cat = currentGroup.ifBlank { "Outros" }
                  json.put("category_id", cat)
                  json.put("category_name", cat)
                  json.put("direct_source", line)
                  if (currentEpgId.isNotBlank()) {
                    json.put("epg_channel_id", currentEpgId)
                    json.put("epg", currentEpgId)
                  }

                  if (isMovie) {
                    json.put("container_extension", detectExtension(line))
                    if (!firstVodWritten) vodSink.writeUtf8(",")
                    vodSink.writeUtf8(json.toString())
                    vodCount++
                    vodCats.add(cat)
                    firstVodWritten = false
                  } else {
                    json.put("stream_type", "live")
                    if (!firstLiveWritten) liveSink.writeUtf8(",")
                    liveSink.writeUtf8(json.toString())
                    liveCount++
                    liveCats.add(cat)
                    firstLiveWritten = false
                  }

                  // Clears the metadata so a URL without its own #EXTINF line falls back to the
                  // default names instead of reusing the previous entry's.
                  currentName = ""
                  currentLogo = ""
                  currentGroup = ""
                  currentEpgId = ""
                }
              }

              var parsedLines = 0
              while (true) {
                // Abort when the active server changed meanwhile (checked every 256 entries).
                if ((liveCount + vodCount) and 0xFF == 0 &&
                    !isServerGenerationCurrent(getSharedPreferences("iptv", Context.MODE_PRIVATE))) {
                  throw IllegalStateException("stale_server_generation")
                }
                val raw = reader.readLine() ?: break
                val clean =
                    raw.removePrefix("\uFEFF")
                        .trim()
                if (clean.isBlank()) continue

                // The #EXTM3U header must appear among the first four non-blank lines; otherwise
                // reading stops and both counts stay zero, so the part files are discarded below.
                if (!isM3u) {
                  parsedLines++
                  if (clean.startsWith("#EXTM3U", ignoreCase = true)) {
                    isM3u = true
                    continue
                  }
                  if (parsedLines >= 4) break
                  continue
                }

                writeLine(clean)
              }

              if (isM3u) {
                liveSink.writeUtf8("]")
                vodSink.writeUtf8("]")
              }
            }
          }
        }
      }

      // With commitLiveOnly, live entries are required; otherwise either kind is enough, e.g. 0
      // live and 12 VOD still commits.
      if (liveCount <= 0 && (commitLiveOnly || vodCount <= 0)) {
        tmpLive.delete()
        tmpVod.delete()
        return null
      }

      commit(tmpLive, liveFile)
      writeCategoryListToFile(liveCats.toList(), "cache_live_cat.json")
      if (!commitLiveOnly) {
        commit(tmpVod, vodFile)
        writeEmptyJsonFile("cache_series.json")
        writeCategoryListToFile(vodCats.toList(), "cache_vod_cat.json")
        writeEmptyJsonFile("cache_series_cat.json")
      }

      // When only live is committed, the VOD part file is dropped here, leaving the old VOD cache
      // in place.
      M3UFallbackResult(liveCount, vodCount, liveCats.size, vodCats.size).also {
        tmpLive.delete()
        tmpVod.delete()
      }
    } catch (e: Exception) {
      // A server change propagates to the caller after cleanup; other failures are logged and
      // yield null.
      if (e.message == "stale_server_generation") {
        deletePartsQuietly()
        throw e
      }
      Log.w("M3UCacheService", "Fallback M3U streaming falhou em ${XtreamEndpoint.normalizeBase(url)}", e)
      deletePartsQuietly()
      null
    } catch (t: Throwable) {
      deletePartsQuietly()
      throw t
    }
  }
}
