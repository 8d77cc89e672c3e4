/*
 * Holds one standing row's position, team, badge URL and points as strings.
 */
package com.vellenix.plus

data class SportsStandingPreviewItem(
    val position: String,
    val team: String,
    val badgeUrl: String,
    val points: String
)
