/*
 * Turns raw poster strings, mostly from JSON, into absolute http(s) URLs or an empty string.
 * Values are unescaped first, then absolute URLs pass through, protocol-relative ones get a scheme
 * and relative ones are joined to a host. The host comes from an override or the stored "host"
 * preference. bestFromJson tries keys in order, building TMDB image URLs for path-style keys, and
 * bestFromXtreamInfo repeats that search across nested objects.
 */
package com.vellenix.plus.mobile

import android.content.Context
import java.util.Locale
import org.json.JSONObject

object PosterUrlResolver {
    /**
     * Sent by PosterUi with every remote poster request.
     */
    const val USER_AGENT = "Mozilla/5.0 (Linux; Android 9; THEFULLTV) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"

    /**
     * The scheme check is case-insensitive and runs on the unescaped value.
     */
    fun isValidHttpUrl(raw: String?): Boolean {
        val value = normalizeStringOnly(raw)
        if (value.isBlank()) return false
        val lower = value.lowercase(Locale.US)
        return (lower.startsWith("http://") || lower.startsWith("https://")) &&
            lower != "null"
    }

    fun normalize(context: Context?, raw: String?, hostOverride: String? = null): String {
        val value = normalizeStringOnly(raw)
        if (value.isBlank()) return ""
        val lower = value.lowercase(Locale.US)

        // Literal placeholder words from JSON resolve to no URL.
        if (lower == "undefined" || lower == "null" || lower == "false") return ""
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            // Absolute URLs are returned as-is apart from encoding spaces.
            return encodeUnsafeSpaces(value)
        }

        val host = resolveHost(context, hostOverride)
        if (value.startsWith("//")) {
            val scheme = if (host.lowercase(Locale.US).startsWith("https://")) "https" else "http"
            return encodeUnsafeSpaces("$scheme:$value")
        }

        if (host.isBlank()) return ""
        val cleanHost = host.trimEnd(*charArrayOf())
        return when {
            // A leading slash is appended to the host; other relative values are kept only if they
            // look like an image path, otherwise dropped.
            value.startsWith("/") -> encodeUnsafeSpaces(cleanHost + value)
            looksLikeImagePath(value) -> encodeUnsafeSpaces(cleanHost + "/" + value.trimStart(*charArrayOf()))
            else -> ""
        }
    }

    /**
     * The first key whose value resolves to a valid http(s) URL wins; blank or unresolvable values
     * fall through to the next key.
     */
    fun bestFromJson(context: Context?, hostOverride: String?, obj: JSONObject?, keys: List<String>): String {
        if (obj == null) return ""
        keys.forEach { key ->
            val rawValue = obj.optString(key, "").trim()
            if (rawValue.isNotBlank()) {
                val tmdb = tmdbImageIfNeeded(key, rawValue)
                val resolved = if (tmdb.isNotBlank()) tmdb else normalize(context, rawValue, hostOverride)
                if (isValidHttpUrl(resolved)) return resolved
            }
        }
        return ""
    }

    fun bestFromXtreamInfo(context: Context?, hostOverride: String?, root: JSONObject?, keys: List<String>): String {
        if (root == null) return ""
        // Searches "info", then the root itself, then "movie_data"; a missing nested object yields
        // an empty result.
        val fromInfo = bestFromJson(context, hostOverride, root.optJSONObject("info"), keys)
        if (fromInfo.isNotBlank()) return fromInfo
        val fromRoot = bestFromJson(context, hostOverride, root, keys)
        if (fromRoot.isNotBlank()) return fromRoot
        return bestFromJson(context, hostOverride, root.optJSONObject("movie_data"), keys)
    }

    private fun normalizeStringOnly(raw: String?): String {
        return (raw ?: "")
            .trim()
            .trim(*charArrayOf())
            .replace("\\/", "/")
            .replace("&amp;", "&")
            .replace("&#038;", "&")
            .replace("&amp;", "&")
            .trim()
    }

    private fun resolveHost(context: Context?, hostOverride: String?): String {
        val override = hostOverride?.trim().orEmpty().trimEnd(*charArrayOf())
        // A non-blank override wins over the stored preference; a missing context or any exception
        // gives an empty host.
        if (override.isNotBlank()) return override
        return try {
            val app = context?.applicationContext ?: return ""
            app.mobileSharedPreferences("", 0)
                ?.getString("host", "")
                ?.trim()
                ?.trimEnd(*charArrayOf())
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    private fun looksLikeImagePath(value: String): Boolean {
        val lower = value.lowercase(Locale.US)
        // The query string is ignored, so "cover.jpg?w=300" is matched on "cover.jpg".
        val pathOnly = lower.substringBefore('?')
        return pathOnly.endsWith(".jpg") ||
            pathOnly.endsWith(".jpeg") ||
            pathOnly.endsWith(".png") ||
            pathOnly.endsWith("") ||
            pathOnly.endsWith(".gif") ||
            pathOnly.contains("/images/") ||
            pathOnly.contains("/movie/") ||
            pathOnly.contains("/series/") ||
            pathOnly.contains("poster") ||
            pathOnly.contains("cover")
    }

    /**
     * Only spaces are encoded; other characters are passed through unchanged.
     */
    private fun encodeUnsafeSpaces(value: String): String = value.replace(" ", "%20")

    private fun tmdbImageIfNeeded(key: String, value: String): String {
        val clean = normalizeStringOnly(value)
        if (clean.isBlank()) return ""
        // Already-absolute values are returned directly, whatever the key.
        if (isValidHttpUrl(clean)) return clean
        val normalizedKey = key.lowercase(Locale.US)
        // Only poster_path or backdrop_path keys with a leading slash get the TMDB image base;
        // anything else returns empty so the caller normalizes it normally.
        if ((normalizedKey.contains("poster_path") || normalizedKey.contains("backdrop_path")) &&
            clean.startsWith("/")
        ) {
            val segment = if (normalizedKey.contains("backdrop")) "" else ""
            return "https://image.tmdb.org/t/p/$segment$clean"
        }
        return ""
    }
}
