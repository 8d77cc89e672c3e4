/*
 * Describes one live channel and derives a positive stream id for it, trying the explicit id,
 * numbers in the URL, the EPG channel id, then a hash.
 */
package com.vellenix.plus

data class LiveItem(
    val nome: String,
    val logo: String,
    val url: String,
    val epg: String,
    val categoria: String = "",
    val streamId: Int = 0,
    val epgChannelId: String = "",
    val categoryId: String = ""
) {
    fun resolvedStreamId(): Int {
        if (streamId > 0) return streamId
        val direct = url.trim()
        if (direct.isNotBlank()) {
            val patterns = listOf(
                Regex("[?&](?:stream|stream_id|id)=([0-9]+)", RegexOption.IGNORE_CASE),
                Regex("/(?:live|movie|series)/[^/]+/[^/]+/([0-9]+)(?:\\.[^/?]+)?(?:\\?.*)?$", RegexOption.IGNORE_CASE),
                Regex("/([0-9]+)(?:\\.[^/?]+)?(?:\\?.*)?$")
            )
            patterns.forEach { pattern ->
                val found = pattern.find(direct)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 }
                if (found != null) return found
            }
        }
        val epgId = epgChannelId.trim().toIntOrNull()?.takeIf { it > 0 }
        if (epgId != null) return epgId
        // Fall back to a stable positive id derived from the URL, or the name when the URL is blank
        val source = direct.ifBlank { nome }
        // Masking the sign bit keeps the hash non-negative; coerceAtLeast turns 0 into 1.
        return (source.hashCode() and Int.MAX_VALUE).coerceAtLeast(1)
    }
}
