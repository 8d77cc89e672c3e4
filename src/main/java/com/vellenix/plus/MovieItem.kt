/*
 * Immutable movie row; only name, logo, url and category are required, the rest default to empty,
 * zero or null.
 */
package com.vellenix.plus

data class MovieItem(
    val nome: String, val logo: String, val url: String, val category: String,
    val movieId: String = "", val tmdbId: Int = 0, val tmdb_rating: Float? = null,
    val continuePosition: Long = 0L, val continueDuration: Long = 0L
)
