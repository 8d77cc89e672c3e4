/*
 * Filters series to one per key, recording keys in the set shared by the caller.
 */
package com.vellenix.plus

import java.util.HashSet

internal class SeriesDedupe(
    private val seenSeries: HashSet<String>,
    private val activity: GoogleTvSearchActivity
) : (SeriesItem) -> Boolean {
    override fun invoke(item: SeriesItem): Boolean {
        val dedupeKey = item.seriesId.ifBlank { activity.normalizeSearchKey(item.nome) }
        // HashSet.add returns false for a repeated key, rejecting that series.
        return seenSeries.add(dedupeKey)
    }
}
