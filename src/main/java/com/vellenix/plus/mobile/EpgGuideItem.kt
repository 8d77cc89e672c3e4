/*
 * One guide entry: title, description, start and stop timestamps.
 */
package com.vellenix.plus.mobile

data class EpgGuideItem(
    val title: String,
    val description: String,
    val startTimestamp: Long,
    val stopTimestamp: Long
)
