/*
 * Wraps a base order and breaks its ties by file size, larger first, e.g. equal counts with 4 MB
 * and 1 MB files put the 4 MB one first.
 */
package com.vellenix.plus

import java.io.File
import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

class RomCandidateThenByDescendingComparator<T>(
    private val base: Comparator<Pair<File, Int>>
) : Comparator<Pair<File, Int>> {
    override fun compare(
        a: Pair<File, Int>?,
        b: Pair<File, Int>?
    ): Int = base.compare(a, b).takeIf { it != 0 } ?: compareValues(b?.first?.length(), a?.first?.length())
}
