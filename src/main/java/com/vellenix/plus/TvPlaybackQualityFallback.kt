package com.vellenix.plus

/*
 * Fallback de qualidade do player ao vivo (TvPlaybackTuner.findNextQualityFallbackIndex): fica
 * fora do TvPlaybackTuner porque lê a playlist do SharedPlayerManager.
 */

private fun qualityBaseName(name: String): String =
    name.replace(Regex("\\b(FHD|UHD|4K|HD|SD|AUTO|1080P?|720P?|480P?)\\b", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\[.*?]"), "")
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * Outro item da playlist com o mesmo nome de canal (sem marcas de qualidade) e uma URL ainda
 * não tentada; procura depois do atual e depois do início. -1 quando não há.
 */
fun TvPlaybackTuner.findNextQualityFallbackIndex(
    snapshot: List<SharedPlayerManager.ChannelEntry>,
    currentIndex: Int,
    currentChannelName: String,
    triedChannelUrls: Set<String>
): Int {
    val baseName = qualityBaseName(currentChannelName.ifBlank { snapshot.getOrNull(currentIndex)?.name.orEmpty() })
    if (baseName.isBlank()) return -1
    val order = ((currentIndex + 1) until snapshot.size) + (0 until currentIndex.coerceIn(0, snapshot.size))
    return order.firstOrNull { i ->
        val entry = snapshot[i]
        i != currentIndex &&
            entry.url.isNotBlank() &&
            entry.url !in triedChannelUrls &&
            qualityBaseName(entry.name).equals(baseName, ignoreCase = true)
    } ?: -1
}
