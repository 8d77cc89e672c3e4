/*
 * Chains a second sort key: the wrapped comparator decides first, and episode number only breaks
 * its ties.
 */
package com.vellenix.plus.mobile

import kotlin.comparisons.compareValues

private class EpisodeThenByComparator(
    private val previous: Comparator<EpisodeItem>
) : Comparator<EpisodeItem> {
    override fun compare(o1: EpisodeItem, o2: EpisodeItem): Int {
        val primary = previous.compare(o1, o2)
        if (primary != 0) return primary

        return compareValues(o1.episode, o2.episode)
    }
}
