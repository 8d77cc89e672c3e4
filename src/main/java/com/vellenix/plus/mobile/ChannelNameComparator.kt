/*
 * Wraps a delegate comparator of channel variants and, only when the delegate returns zero, breaks
 * the tie by comparing item.nome in natural string order.
 */
package com.vellenix.plus.mobile

class ChannelNameComparator(
    private val delegate: Comparator<LiveActivity.ChannelVariant>
) : Comparator<LiveActivity.ChannelVariant> {
    override fun compare(
        a: LiveActivity.ChannelVariant,
        b: LiveActivity.ChannelVariant
    ): Int {
        val previousComparison = delegate.compare(a, b)
        return if (previousComparison != 0) previousComparison else compareValues(a.item.nome, b.item.nome)
    }
}
