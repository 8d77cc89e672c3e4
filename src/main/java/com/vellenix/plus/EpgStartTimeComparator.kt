/*
 * Orders EPG items by ascending startTime, so the earliest programme sorts first.
 */
package com.vellenix.plus

import kotlin.comparisons.compareValues

class EpgStartTimeComparator : Comparator<EPGItem> {
    override fun compare(o1: EPGItem, o2: EPGItem): Int {
        return compareValues(o1.startTime, o2.startTime)
    }
}
