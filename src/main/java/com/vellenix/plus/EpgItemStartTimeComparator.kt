/*
 * Orders EPG items by ascending startTime with compareValues, which sorts nulls first.
 */
package com.vellenix.plus

import kotlin.comparisons.compareValues

private class EpgItemStartTimeComparator : Comparator<SharedPlayerManager.EPGItem> {
    override fun compare(first: SharedPlayerManager.EPGItem, second: SharedPlayerManager.EPGItem): Int = compareValues(first.startTime, second.startTime)
}
