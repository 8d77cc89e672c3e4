/*
 * Breaks ties of the wrapped comparator by comparing item names in natural order.
 */
package com.vellenix.plus

class PlayerActivityTvGetPanelQualityVariantsThenBy1(
    private val thenBy: Comparator<LiveItem>
) : Comparator<LiveItem> {
    override fun compare(p0: LiveItem, p1: LiveItem): Int {
        return thenBy.compare(p0, p1).takeIf { it != 0 } ?: compareValues(p0.nome, p1.nome)
    }

}
