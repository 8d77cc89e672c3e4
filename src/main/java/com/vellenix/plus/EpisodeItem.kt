/*
 * Immutable value holding one episode's season, number, url, logo and a title that defaults to
 * empty.
 */
package com.vellenix.plus

data class EpisodeItem(
    val season: Int,
    val episode: Int,
    val url: String,
    val logo: String,
    val title: String = ""
)
