/*
 * Holds one programme entry: a title, start and end times, and a description.
 */
package com.vellenix.plus

data class EPGItem(
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val description: String
)
