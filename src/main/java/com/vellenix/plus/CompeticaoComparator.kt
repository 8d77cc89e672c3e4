/*
 * Comparator that defers to a wrapped comparator and, only on a tie, orders SportGameItem elements
 * by competicao lowercased in the default locale.
 */
package com.vellenix.plus

import java.util.Comparator
import java.util.Locale

class CompeticaoComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val base = comparator.compare(a, b)
            if (base != 0) return base
            // Every element reaching a tie must be a SportGameItem, or the cast throws.
            return compareValues((a as SportGameItem).competicao.lowercase(Locale.getDefault()), (b as SportGameItem).competicao.lowercase(Locale.getDefault()))
        }
    }
