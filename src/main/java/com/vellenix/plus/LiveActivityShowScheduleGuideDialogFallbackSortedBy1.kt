/*
 * Orders EPG items by ascending start time; elements of any other type fail the cast.
 */
package com.vellenix.plus

class LiveActivityShowScheduleGuideDialogFallbackSortedBy1 <T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as EPGItem).startTime, (b as EPGItem).startTime)
    }
}
