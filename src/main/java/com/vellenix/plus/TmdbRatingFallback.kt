/*
 * Builds placeholder rating text from a seed: a one-decimal number, a star-prefixed label, or a
 * five-star bar.
 */
package com.vellenix.plus

import java.util.Locale
import kotlin.math.abs

object TmdbRatingFallback {
    /**
     * Nota determinística derivada da semente, no intervalo 6.8 a 9.2.
     * Com semente vazia, usa System.nanoTime() como semente.
     */
    fun number(seed: String = ""): String {
        val safeSeed = seed.trim().ifBlank { System.nanoTime().toString() }
        // Bucket 0–24 adds tenths, so bucket 12 gives 8.0. abs(Int.MIN_VALUE) stays negative, and
        // coerceIn lifts that result to 6.8.
        val bucket = abs(safeSeed.hashCode()) % 25
        val rating = (6.8f + (bucket / 10f)).coerceIn(6.8f, 9.2f)
        return String.format(Locale.US, "%.1f", rating)
    }

    fun star(seed: String = ""): String = "⭐ ${number(seed)}"

    fun stars(seed: String = ""): String {
        val rating = number(seed).toFloatOrNull() ?: 8.0f
        // Halving and rounding up fills 4 stars for 6.8–8.0 and 5 stars above that.
        val filled = kotlin.math.ceil(rating / 2f).toInt().coerceIn(1, 5)
        return "★".repeat(filled) + "☆".repeat(5 - filled)
    }
}
