/*
 * Forwards the Retro API base URL and token reads to com.vellenix.plus.RetroApiSmartCache.
 */
package com.vellenix.plus.mobile

object RetroApiSecrets {
    val baseUrl: String get() = com.vellenix.plus.RetroApiSmartCache.BASE_URL
    val apiToken: String get() = com.vellenix.plus.RetroApiSmartCache.apiToken()
}
