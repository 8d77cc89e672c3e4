/*
 * Classifies stream and playlist URLs from their lowercased path and selected query parameters.
 * queryValue and path parse with java.net.URI and fall back quietly on malformed input, so the
 * public checks do not throw on a bad URI. isHlsStreamUrl and isMpegTsStreamUrl first call
 * isXtreamPlaylistUrl, so a URL it accepts is reported as neither stream type.
 */
package com.vellenix.plus.player

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object StreamUrlCompat {

    private val playlistTypes = setOf("m3u", "m3u_plus")
    private val tsValues = setOf("ts", "mpegts", "mpeg-ts", "mpeg2ts", "mpeg2-ts")
    private val hlsValues = setOf("m3u8", "hls")

    /**
     * Returns the decoded, trimmed, lowercased value of the first parameter whose key matches name
     * case-insensitively; for example "?Type=M3U_Plus" gives "m3u_plus" for "type". A missing key,
     * a token without '=' or an unparseable URI gives an empty string.
     */
    private fun queryValue(raw: String, name: String): String = runCatching {
        URI(raw.trim()).rawQuery.orEmpty().split('&').asSequence().mapNotNull { item ->
            val key = item.substringBefore('=', "")
            if (!key.equals(name, ignoreCase = true)) return@mapNotNull null
            URLDecoder.decode(item.substringAfter('=', ""), "UTF-8")
        }.firstOrNull().orEmpty().trim().lowercase(Locale.ROOT)
    }.getOrDefault("")

    /**
     * If URI parsing fails, the path is approximated by cutting the raw text at the first '?' and
     * then at '#'.
     */
    private fun path(raw: String): String = runCatching {
        URI(raw.trim()).path.orEmpty().trim().lowercase(Locale.ROOT)
    }.getOrElse { raw.trim().substringBefore('?').substringBefore('#').lowercase(Locale.ROOT) }

    @JvmStatic
    fun isXtreamPlaylistUrl(raw: String): Boolean {
        val value = raw.trim()
        if (value.isBlank()) return false
        val filePath = path(value)
        val type = queryValue(value, "type")
        if ((filePath.endsWith("") || filePath == "") && type in playlistTypes) return true
        return filePath.endsWith("") && !filePath.endsWith("")
    }

    @JvmStatic
    fun playlistOutput(raw: String): String = queryValue(raw, "output")

    @JvmStatic
    fun isHlsStreamUrl(raw: String): Boolean {
        if (isXtreamPlaylistUrl(raw)) return false
        if (path(raw).endsWith(".m3u8")) return true
        // Values are compared after lowercasing, so "?output=HLS" counts as HLS.
        return listOf("output", "format", "extension", "stream_type").any { queryValue(raw, it) in hlsValues }
    }

    @JvmStatic
    fun isMpegTsStreamUrl(raw: String): Boolean {
        if (isXtreamPlaylistUrl(raw)) return false
        val value = raw.trim()
        if (value.isBlank()) return false
        val filePath = path(value)
        if (filePath.endsWith(".ts") || filePath.endsWith(".mpegts") || filePath.endsWith(".mpeg-ts") || filePath.endsWith(".mpeg2ts") || filePath.endsWith(".mpeg2-ts")) return true
        // Unlike the HLS check, this one also looks at the type parameter.
        if (listOf("output", "type", "format", "extension", "stream_type").any { queryValue(value, it) in tsValues }) return true
        // A /live/ path whose last segment has no dot, such as /live/u/p/123, is treated as
        // MPEG-TS.
        val lastSegment = filePath.substringAfterLast('/')
        return (filePath.contains("/live/")) && lastSegment.isNotBlank() && !lastSegment.contains('.')
    }
}
