/*
 * Adds a tie-breaker to another comparator. The given comparator decides first, and only when it
 * returns 0 are both strings lowercased with Locale.ROOT and compared.
 */
package com.vellenix.plus

import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

class CarregarCategoriasFilmesThenByComparator(previous: Comparator<String>) :
    Comparator<String> {
    private val base = previous
    override fun compare(left: String?, right: String?): Int {
        var compare = base.compare(left, right)
        // For example, if the base ties "Zeta" and "alpha", the tie-break puts "alpha" first.
        if (compare == 0) {
            compare = compareValues(left!!.lowercase(Locale.ROOT), right!!.lowercase(Locale.ROOT))
        }
        return compare
    }
}
