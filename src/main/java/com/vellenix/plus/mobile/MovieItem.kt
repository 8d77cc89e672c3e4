/*
 * Holds one movie's catalog fields; the rating defaults to null.
 */
package com.vellenix.plus.mobile

data class MovieItem(
    val nome: String,
    val logo: String,
    val url: String,
    val category: String,
    val tmdb_rating: Float? = null
)
