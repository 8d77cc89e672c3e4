/*
 * Orders channel variants by ascending priority and takes no delegate, so it can start a
 * comparator chain.
 */
package com.vellenix.plus.mobile

class ChannelPriorityComparator() : Comparator<LiveActivity.ChannelVariant> {
    override fun compare(
        a: LiveActivity.ChannelVariant,
        b: LiveActivity.ChannelVariant
    ): Int = compareValues(a.priority, b.priority)
}
