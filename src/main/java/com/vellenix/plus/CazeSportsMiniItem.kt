/*
 * Immutable value holding a label, title, subtitle and two optional image URLs.
 */
package com.vellenix.plus

data class CazeSportsMiniItem(
    val kind: String,
    val label: String,
    val title: String,
    val subtitle: String = "",
    val leftImageUrl: String = "",
    val rightImageUrl: String = ""
)
