/*
 * Applies the wrapped comparator and breaks its ties by nome, so only items equal on both compare
 * as equal.
 */
package com.vellenix.plus

class WarmNeighborThenByComparator(
    private val comparator: Comparator<LiveItem>,
) : Comparator<LiveItem> {
    override fun compare(a: LiveItem, b: LiveItem): Int {
        val stable = comparator.compare(a, b)
                    return if (stable != 0) stable else compareValues(a.nome, b.nome)
    }
}
