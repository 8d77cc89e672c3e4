/*
 * Orders strings case-insensitively by lowercasing both in the default locale before comparing; a
 * null argument throws.
 */
package com.vellenix.plus

import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

class AbrirBloqueioSortedByComparator : Comparator<String> {
    override fun compare(a: String?, b: String?): Int {
        return compareValues(a!!.lowercase(Locale.getDefault()), b!!.lowercase(Locale.getDefault()))
    }
}
