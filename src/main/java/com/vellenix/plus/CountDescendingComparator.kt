/*
 * Orders file and count pairs so that the pair with the highest count comes first.
 */
package com.vellenix.plus

import java.io.File

class CountDescendingComparator<T> : Comparator<Pair<File, Int>> {
    override fun compare(a: Pair<File, Int>, b: Pair<File, Int>): Int = compareValues(b.second, a.second)
}
