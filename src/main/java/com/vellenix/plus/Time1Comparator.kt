/*
 * Comparator that defers to a wrapped comparator and, only on a tie, orders SportGameItem elements
 * by time1 lowercased in the default locale.
 */
package com.vellenix.plus

import java.util.Comparator
import java.util.Locale

class Time1Comparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val base = comparator.compare(a, b)
            if (base != 0) return base
            return compareValues((a as SportGameItem).time1.lowercase(Locale.getDefault()), (b as SportGameItem).time1.lowercase(Locale.getDefault()))
        }
    }
