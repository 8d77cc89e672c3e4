/*
 * Defers to a delegate comparator first and, only on a tie, orders channel variants by
 * qualityLabel through compareValues, so label order applies within equal delegate results.
 */
package com.vellenix.plus.mobile

class ChannelQualityComparator(
    private val delegate: Comparator<LiveActivity.ChannelVariant>
) : Comparator<LiveActivity.ChannelVariant> {
    override fun compare(
        a: LiveActivity.ChannelVariant,
        b: LiveActivity.ChannelVariant
    ): Int {
        val previousComparison = delegate.compare(a, b)
        return if (previousComparison != 0) previousComparison else compareValues(a.qualityLabel, b.qualityLabel)
    }
}
