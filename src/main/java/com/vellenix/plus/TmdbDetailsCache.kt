/*
 * Plain data holder for one title's TMDB details plus an updatedAt value.
 */
package com.vellenix.plus

data class TmdbDetailsCache(
    val overview: String,
    val releaseDate: String,
    val rating: Float,
    val tmdbId: Int,
    val logoUrl: String,
    val backdropUrl: String,
    val updatedAt: Long
)
