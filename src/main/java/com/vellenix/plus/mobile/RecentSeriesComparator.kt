/*
 * Sorts pairs in descending order of their Long first value, so 5 comes before 3; the second value
 * is ignored.
 */
package com.vellenix.plus.mobile

import kotlin.comparisons.compareValues

class RecentSeriesComparator<T> : Comparator<Pair<Long, T>> {
            override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int {
                return compareValues(b.first, a.first)
            }
        }
