/*
 * Puts live items whose category equals the current channel's, ignoring case, before all other
 * items.
 */
package com.vellenix.plus

class PlayerActivityTvFindAutoQualityCandidateInMemoryCompareByDescending2(
    private val current: SharedPlayerManager.ChannelEntry
) : Comparator<LiveItem> {
    private fun matches(item: LiveItem): Boolean {
        return current.category.isNotBlank() && item.categoria.equals(current.category, true)
    }
    override fun compare(p0: LiveItem, p1: LiveItem): Int {
        // Reversed arguments rank matches first; a blank current category leaves every pair tied.
        return compareValues(matches(p1), matches(p0))
    }

}
