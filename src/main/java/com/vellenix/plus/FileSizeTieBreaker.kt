/*
 * Wraps another comparator and, only when it ranks two pairs equal, puts the longer file first.
 * For example, with equal counts a 200-byte file sorts before a 100-byte one.
 */
package com.vellenix.plus

import java.io.File

class FileSizeTieBreaker<T>(private val thenByDescending: Comparator<Pair<File, Int>>) : Comparator<Pair<File, Int>> {
    override fun compare(a: Pair<File, Int>, b: Pair<File, Int>): Int {
        val first = thenByDescending.compare(a, b)
        if (first != 0) return first
        return compareValues(b.first.length(), a.first.length())
    }
}
