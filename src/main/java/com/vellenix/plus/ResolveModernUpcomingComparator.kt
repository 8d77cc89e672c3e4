/*
 * Orders guide listings by start timestamp, earliest first, for the upcoming list.
 */
package com.vellenix.plus

object ResolveModernUpcomingComparator : Comparator<EpgManager.EpgListing> {
    override fun compare(o1: EpgManager.EpgListing, o2: EpgManager.EpgListing): Int {
        return compareValues(o1.startTimestamp, o2.startTimestamp)
    }
}
