/*
 * Orders fallback guide items by start time, earliest first.
 */
package com.vellenix.plus

class OverlayEpgFallbackStartComparator : Comparator<EPGItem> {
    override fun compare(o1: EPGItem, o2: EPGItem): Int {
        return compareValues(o1.startTime, o2.startTime)
    }
}
