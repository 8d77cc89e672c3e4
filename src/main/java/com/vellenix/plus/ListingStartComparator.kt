package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgListing
import kotlin.comparisons.compareValues

/**
 * Comparator para ordenar EpgListing por timestamp de início.
 */
class ListingStartComparator<T> : Comparator<EpgListing?> {
    override fun compare(a: EpgListing?, b: EpgListing?): Int {
        // Both listings must be non-null, and a null argument throws NullPointerException.
        return compareValues(a!!.startTimestamp, b!!.startTimestamp)
    }
}
