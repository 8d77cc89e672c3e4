/*
 * Holds one listed series, and its defaults leave the continue-watching fields empty or zero and
 * the rating null.
 */
package com.vellenix.plus

data class SeriesItem(
    val nome: String,
    val logo: String,
    val category: String,
    val seriesId: String = "",
    val tmdb_rating: Float? = null,
    val continueUrl: String = "",
    val continuePosition: Long = 0L,
    val continueDuration: Long = 0L
)
