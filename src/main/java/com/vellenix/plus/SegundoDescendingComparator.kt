package com.vellenix.plus

import java.util.Comparator

// Orders pairs by their Int second value, highest first.
class SegundoDescendingComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            @Suppress("UNCHECKED_CAST")
            val pa = a as Pair<*, Int>
            @Suppress("UNCHECKED_CAST")
            val pb = b as Pair<*, Int>
            // Operands are swapped for descending order, e.g. seconds 3 and 7 put 7 first.
            return compareValues(pb.second, pa.second)
        }
    }
