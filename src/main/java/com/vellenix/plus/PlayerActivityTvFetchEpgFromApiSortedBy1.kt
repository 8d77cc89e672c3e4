/*
 * Comparator that orders EPG items by ascending start time.
 */
package com.vellenix.plus

class PlayerActivityTvFetchEpgFromApiSortedBy1 : Comparator<PlayerActivityTv.EPGItem> {
    override fun compare(p0: PlayerActivityTv.EPGItem, p1: PlayerActivityTv.EPGItem): Int {
        return compareValues(p0.startTime, p1.startTime)
    }

}
