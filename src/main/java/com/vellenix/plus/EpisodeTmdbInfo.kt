/*
 * Immutable per-episode record identified by seriesKey, season and episode, carrying display
 * fields and an updatedAt value.
 */
package com.vellenix.plus

data class EpisodeTmdbInfo(
    val seriesKey: String,
    val season: Int,
    val episode: Int,
    val stillPath: String,
    val name: String,
    val overview: String,
    val voteAverage: Float,
    val airDate: String,
    val updatedAt: Long
)
