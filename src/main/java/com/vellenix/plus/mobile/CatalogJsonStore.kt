/*
 * Stores catalog JSON text as files under catalog/<namespace> in the cache directory. When no
 * namespace is passed, the active_server_namespace preference supplies it. Every path goes through
 * dir, which sanitizes the namespace and creates the folder, so even file() creates directories. A
 * blank body is written as "[]", and a missing or blank file reads back as "[]".
 */
package com.vellenix.plus.mobile

import android.content.Context
import java.io.File

/**
 * Namespaced filesystem JSON store.
 */
object CatalogJsonStore {
    const val LIVE_CATEGORIES = "live_categories.json"
    const val LIVE_STREAMS = "live_streams.json"
    const val VOD_CATEGORIES = "vod_categories.json"
    const val VOD_STREAMS = "vod_streams.json"
    const val SERIES_CATEGORIES = "series_categories.json"
    const val SERIES = "series.json"

    private fun safeNamespace(value: String?): String {
        val raw = value?.trim().orEmpty()
        // Null, blank, longer than 80 characters, or containing any other character, such as
        // "a/b", maps to "default".
        return if (raw.matches(Regex("[A-Za-z0-9_-]{1,80}"))) raw else "default"
    }

    private fun activeNamespace(context: Context): String =
        safeNamespace(
            context.mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
                .getString("active_server_namespace", "default")
        )

    /**
     * The default namespace is read again from preferences on each call.
     */
    private fun dir(context: Context, namespace: String = activeNamespace(context)): File =
        File(File(context.mobileCacheDir, "catalog"), safeNamespace(namespace)).apply {
            if (!exists()) mkdirs()
        }

    fun write(
        context: Context,
        name: String,
        body: String,
        namespace: String = activeNamespace(context)
    ) {
        file(context, name, namespace).writeText(body.ifBlank { "[]" }, Charsets.UTF_8)
    }

    fun read(
        context: Context,
        name: String,
        namespace: String = activeNamespace(context)
    ): String {
        val target = file(context, name, namespace)
        if (!target.exists()) return "[]"
        return target.readText(Charsets.UTF_8).ifBlank { "[]" }
    }

    fun file(
        context: Context,
        name: String,
        namespace: String = activeNamespace(context)
    ): File = File(dir(context, namespace), name)

    /**
     * Deletes the namespace's files but keeps its directory; errors are ignored.
     */
    fun clear(context: Context, namespace: String = activeNamespace(context)) {
        try {
            dir(context, namespace).listFiles()?.forEach { it.deleteRecursively() }
        } catch (_: Exception) {
        }
    }

    /**
     * Removes every namespace at once.
     */
    fun clearAll(context: Context) {
        try {
            File(context.mobileCacheDir, "catalog").deleteRecursively()
        } catch (_: Exception) {
        }
    }
}
