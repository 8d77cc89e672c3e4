/*
 * Carries the text, optional images and detail lines for one highlighted sports item.
 */
package com.vellenix.plus

data class SportsSpecialHighlight(
    val kind: String,
    val eyebrow: String,
    val title: String,
    val subtitle: String,
    val meta: String,
    val leftImageUrl: String = "",
    val rightImageUrl: String = "",
    val details: List<String> = emptyList()
)
