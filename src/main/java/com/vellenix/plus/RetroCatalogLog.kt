/*
 * Writes catalog diagnostics to the Android log under one tag, ignoring any exception the logging
 * call throws, and gives a shortened form of URLs for messages.
 */
package com.vellenix.plus

import android.util.Log

object RetroCatalogLog {
    const val TAG = "RETRO-B2"

    fun info(message: String) {
        runCatching { Log.d(TAG, message) }
    }

    fun failure(message: String, error: Throwable?) {
        runCatching {
            val detail = error?.message ?: error?.javaClass?.simpleName ?: "erro desconhecido"
            Log.w(TAG, "$message -> $detail")
        }
    }

    // Drops scheme and host, and masks credential-like query values.
    fun safeUrl(url: String): String {
        val clean = url.trim()
        if (clean.isBlank()) return "(vazia)"
        val withoutScheme = clean.substringAfter("://", clean)
        val path = if (withoutScheme != clean) withoutScheme.substringAfter('/', "") else clean
        return "/" + path.replace(
            Regex("(?i)(authorization|token|key|secret)=[^&]*"),
            "$1=***"
        )
    }
}
