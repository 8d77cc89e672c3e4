package com.vellenix.plus

import java.util.LinkedHashMap

class LiveActivityGetQualidadesDisponiveisSortedBy1<T>(private val ordem: LinkedHashMap<String, Int>) : Comparator<T> {
    // Qualities missing from the order map sort last
    override fun compare(a: T, b: T): Int {
        // Keys must be Strings; any other type throws ClassCastException at the cast.
        return compareValues(ordem[a as String] ?: 999, ordem[b as String] ?: 999)
    }
}
