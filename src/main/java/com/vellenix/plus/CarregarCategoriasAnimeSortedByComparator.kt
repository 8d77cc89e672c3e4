/*
 * Orders strings case-insensitively by lowercasing both with Locale.ROOT, so the order does not
 * vary with device locale; a null argument throws.
 */
package com.vellenix.plus

import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

class CarregarCategoriasAnimeSortedByComparator :
    Comparator<String> {
    override fun compare(left: String?, right: String?): Int {
        val leftValue = left!!.lowercase(Locale.ROOT)
        val rightValue = right!!.lowercase(Locale.ROOT)

        return compareValues(leftValue, rightValue)
    }
}
