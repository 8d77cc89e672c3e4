/*
 * Orders indexed in-memory channel entries so that those sharing the current channel's category,
 * ignoring case, come first; the index is not compared here.
 */
package com.vellenix.plus

class PlayerActivityTvFindAutoQualityCandidateInMemoryCompareByDescending1(
    private val current: SharedPlayerManager.ChannelEntry
) : Comparator<IndexedValue<SharedPlayerManager.ChannelEntry>> {
    private fun matches(ch: IndexedValue<SharedPlayerManager.ChannelEntry>): Boolean {
        return current.category.isNotBlank() && ch.value.category.equals(current.category, true)
    }
    override fun compare(
        p0: IndexedValue<SharedPlayerManager.ChannelEntry>,
        p1: IndexedValue<SharedPlayerManager.ChannelEntry>
    ): Int {

        // Comparing p1 against p0 makes true sort before false; with a blank current category
        // every pair ties.
        return compareValues(matches(p1), matches(p0))
    }

}
