/*
 * Orders file-and-count pairs by count, highest first, by swapping the arguments; null counts sort
 * last.
 */
package com.vellenix.plus

import java.io.File
import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

class RomCandidateDescendingComparator<T> : Comparator<Pair<File, Int>> {
    override fun compare(
        a: Pair<File, Int>?,
        b: Pair<File, Int>?
    ): Int = compareValues(b?.second, a?.second)
}
