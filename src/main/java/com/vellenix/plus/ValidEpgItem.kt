/*
 * Accepts an EPG item only when startTime is positive and endTime falls strictly after it.
 */
package com.vellenix.plus

private val isValidEpgItem: (EPGItem) -> Boolean = { item ->
    item.startTime > 0L && item.endTime > item.startTime
}
