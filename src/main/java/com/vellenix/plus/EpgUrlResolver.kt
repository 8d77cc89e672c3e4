/*
 * Builds EPG API addresses from fixed base URLs, turning a channel name into a
 * whitespace-normalised, URI-encoded channel query parameter.
 */
package com.vellenix.plus

import android.net.Uri

/**
 * Единая сборка URL для EPG-API.
 */
object EpgUrlResolver {

    // === ЕДИНЫЙ АДРЕС ДЛЯ ВСЕХ ===
    private const val PRIMARY_BASE = "https://epg.tvguide.example"
    private const val LEGACY_BASE = "https://epg.tvguide.example"

    fun cacheApiBase(): String = PRIMARY_BASE
    fun legacyApiBase(): String = LEGACY_BASE

    fun normalizeChannelParam(channelName: String): String =
        channelName.trim().replace(Regex("\\s+"), " ")

    fun buildChannelUrl(channelName: String): String {
        // A blank name yields an empty channel value. For example, " BBC   One " becomes "BBC One"
        // and is then encoded as "BBC%20One".
        val enc = normalizeChannelParam(channelName).let { if (it.isBlank()) "" else Uri.encode(it) }
        return "$PRIMARY_BASE/epg?channel=$enc"
    }
}
