/*
 * Forwards the base URL, token and URL check to com.vellenix.plus.RetroApiSmartCache, and narrows
 * its platform slugs to five supported ones. normalizePlatformSlug is the mapping the other
 * functions build on. Anything outside the five becomes an empty string.
 */
package com.vellenix.plus.mobile

import java.util.Locale

/**
 * Normalização das plataformas da API Retro; URL e token vêm de com.vellenix.plus.RetroApiSmartCache.
 */
object RetroApiSmartCache {
    val BASE_URL: String get() = com.vellenix.plus.RetroApiSmartCache.BASE_URL

    fun apiToken(): String = com.vellenix.plus.RetroApiSmartCache.apiToken()

    fun isRetroApiUrl(url: String): Boolean =
        com.vellenix.plus.RetroApiSmartCache.isRetroApiUrl(url)

    fun normalizePlatformSlug(name: String = "", slug: String = ""): String {
        // "Mega-Drive " is trimmed and lowercased to "megadrive", while "n64" gives "".
        val value = com.vellenix.plus.RetroApiSmartCache.normalizePlatformSlug(name, slug).trim().lowercase(Locale.ROOT)
        return when (value) {
            "mega-drive", "megadrive" -> "megadrive"
            "gba" -> "gba"
            "gbc" -> "gbc"
            "ps1" -> "ps1"
            "snes" -> "snes"
            else -> ""
        }
    }

    /**
     * Only Mega Drive differs in API form, where it takes the hyphen; an unsupported name still
     * gives "".
     */
    fun apiPlatformSlug(name: String = "", slug: String = ""): String =
        when (normalizePlatformSlug(name, slug)) {
            "megadrive" -> "mega-drive"
            "gba" -> "gba"
            "gbc" -> "gbc"
            "ps1" -> "ps1"
            "snes" -> "snes"
            else -> ""
        }

    fun isApiPlatform(name: String = "", slug: String = ""): Boolean =
        normalizePlatformSlug(name, slug) in API_PLATFORM_SLUGS

    /**
     * An unsupported slug is shown exactly as it was passed in.
     */
    fun platformDisplayName(slug: String): String =
        when (normalizePlatformSlug(slug = slug)) {
            "megadrive" -> "Mega Drive"
            "gba" -> "Game Boy Advance"
            "gbc" -> "Game Boy Color"
            "ps1" -> "PlayStation 1"
            "snes" -> "Super Nintendo"
            else -> slug
        }

    /**
     * A linked set keeps this order when iterated.
     */
    val API_PLATFORM_SLUGS: Set<String> = linkedSetOf("ps1", "snes", "megadrive", "gba", "gbc")
}
