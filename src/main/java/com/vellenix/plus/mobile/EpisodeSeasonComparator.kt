/*
 * Orders episodes by season number alone, so same-season episodes compare equal.
 */
package com.vellenix.plus.mobile

import kotlin.comparisons.compareValues

private class EpisodeSeasonComparator : Comparator<EpisodeItem> {
    override fun compare(o1: EpisodeItem, o2: EpisodeItem): Int = compareValues(o1.season, o2.season)
}
