/*
 * Ranks database live items whose category equals the current channel's category, ignoring case,
 * ahead of the rest.
 */
package com.vellenix.plus

class PlayerActivityTvFindAutoQualityCandidateInDbCompareByDescending1(
    private val current: SharedPlayerManager.ChannelEntry
) : Comparator<LiveItem> {
    private fun matches(item: LiveItem): Boolean {
        return current.category.isNotBlank() && item.categoria.equals(current.category, true)
    }
    override fun compare(p0: LiveItem, p1: LiveItem): Int {
        // Swapping the arguments makes true sort before false; a blank current category matches
        // nothing.
        return compareValues(matches(p1), matches(p0))
    }

}
