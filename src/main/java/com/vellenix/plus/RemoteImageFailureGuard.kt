/*
 * Tracks image URLs that recently failed to load, so callers can skip them for five minutes
 * instead of retrying. URLs are normalized by trimming, and blank values and the __NO_POSTER__
 * marker become empty. A failure records a timestamp in a concurrent map, and a success removes
 * it. TMDB image URLs are exempt from both recording and skipping. drawableListener connects this
 * to Glide: it records the outcome of a request, then runs optional callbacks.
 */
package com.vellenix.plus

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object RemoteImageFailureGuard {

    private const val TMDB_HOST = "image.tmdb.org"

    /**
     * Maps a normalized URL to the epoch millis of its latest failure; entries do not expire and
     * are only overwritten or removed by recordSuccess.
     */
    private val failureMap = ConcurrentHashMap<String, Long>()

    private const val FAILURE_BACKOFF_MS = 5L * 60L * 1000L

    /**
     * Apart from the marker check, matching is case-sensitive, so URLs that differ only in case
     * are separate map keys.
     */
    fun normalize(url: String?): String {
        val clean = url?.trim().orEmpty()
        if (clean.isBlank()) return ""
        if (clean.equals("__NO_POSTER__", ignoreCase = true)) return ""
        return clean
    }

    /**
     * Returns the URL ready to load, or an empty string when it is blank or still inside its
     * backoff window.
     */
    fun sanitize(url: String?): String {
        val normalized = normalize(url)
        if (normalized.isBlank()) return ""
        return if (shouldSkip(normalized)) "" else normalized
    }

    fun shouldSkip(url: String?): Boolean {
        val clean = normalize(url)
        // Empty input counts as skip, so callers never request a blank URL.
        if (clean.isBlank()) return true

        val lower = clean.lowercase(Locale.ROOT)

        // TMDB images are never backed off.
        if (lower.contains(TMDB_HOST) || lower.contains("themoviedb.org/t/p")) {
            return false
        }

        // An unknown URL is never skipped. Example: after a failure at t, a check at t+299999
        // skips, while one at t+300000 loads again.
        val last = failureMap[clean] ?: return false
        return System.currentTimeMillis() - last < FAILURE_BACKOFF_MS
    }

    fun recordFailure(url: String?) {
        val clean = normalize(url)
        if (clean.isBlank()) return

        val lower = clean.lowercase(Locale.ROOT)

        // Same exemption as in shouldSkip, so TMDB failures never enter the map.
        if (lower.contains(TMDB_HOST) || lower.contains("themoviedb.org/t/p")) {
            return
        }

        failureMap[clean] = System.currentTimeMillis()
    }

    fun recordSuccess(url: String?) {
        val clean = normalize(url)
        if (clean.isBlank()) return
        failureMap.remove(clean)
    }

    /**
     * The URL is normalized once here and captured; the model that Glide passes to the callbacks
     * is not used.
     */
    fun drawableListener(
        url: String?,
        onFailure: (() -> Unit)? = null,
        onSuccess: (() -> Unit)? = null
    ): RequestListener<Drawable> {
        val clean = normalize(url)
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                recordFailure(clean)
                // Exceptions from the callback are swallowed, so they cannot disrupt Glide's
                // failure handling.
                try {
                    onFailure?.invoke()
                } catch (_: Exception) {
                }
                // Returning false lets Glide continue its normal failure handling, such as showing
                // an error drawable.
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                recordSuccess(clean)
                try {
                    onSuccess?.invoke()
                } catch (_: Exception) {
                }
                // Returning false leaves Glide to deliver the resource to the target as usual.
                return false
            }
        }
    }
}
