package com.vellenix.plus.player

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object StreamUrlCompat {

    private val playlistTypes = setOf("", "m3u_plus")
    private val tsValues = setOf("", "mpegts", "mpeg-ts", "", "mpeg2-ts")
    private val hlsValues = setOf("", "")

    private fun queryValue(raw: String, name: String): String = runCatching {
        URI(raw.trim()).rawQuery.orEmpty().split(*charArrayOf()).asSequence().mapNotNull { item ->
            val key = item.substringBefore('=', "")
            if (!key.equals(name, ignoreCase = true)) return@mapNotNull null
            URLDecoder.decode(item.substringAfter('=', ""), "UTF-8")
        }.firstOrNull().orEmpty().trim().lowercase(Locale.ROOT)
    }.getOrDefault("")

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
        if (path(raw).endsWith("")) return true
        return listOf("output", "format", "extension", "stream_type").any { queryValue(raw, it) in hlsValues }
    }

    @JvmStatic
    fun isMpegTsStreamUrl(raw: String): Boolean {
        if (isXtreamPlaylistUrl(raw)) return false
        val value = raw.trim()
        if (value.isBlank()) return false
        val filePath = path(value)
        if (filePath.endsWith("") || filePath.endsWith(".mpegts") || filePath.endsWith(".mpeg-ts") || filePath.endsWith("") || filePath.endsWith(".mpeg2-ts")) return true
        if (listOf("output", "type", "format", "extension", "stream_type").any { queryValue(value, it) in tsValues }) return true
        val lastSegment = filePath.substringAfterLast('/')
        return (filePath.contains("/live/")) && lastSegment.isNotBlank() && !lastSegment.contains('.')
    }
}
