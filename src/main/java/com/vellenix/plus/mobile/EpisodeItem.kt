/*
 * One episode: season, episode number, URL, logo and an optional title.
 */
package com.vellenix.plus.mobile

data class EpisodeItem(
    val season: Int,
    val episode: Int,
    val url: String,
    val logo: String,
    val title: String = ""
)
