/*
 * Builds a dedup key from start, end and trimmed title.
 */
package com.vellenix.plus

internal object OverlayFallbackUpcomingKey : (EPGItem) -> String {
    override fun invoke(it: EPGItem): String {
                    return "${it.startTime}|${it.endTime}|${it.title.trim()}"
                }
}
