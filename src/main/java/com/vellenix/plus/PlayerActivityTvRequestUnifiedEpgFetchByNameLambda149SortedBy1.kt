/*
 * Orders EPG items by ascending start time, for chronological listing.
 */
package com.vellenix.plus

class PlayerActivityTvRequestUnifiedEpgFetchByNameLambda149SortedBy1 : Comparator<EPGItem> {
    override fun compare(p0: EPGItem, p1: EPGItem): Int {
        return compareValues(p0.startTime, p1.startTime)
    }
}
