/*
 * Second key for live items: if the previous comparator ties, items whose EPG id equals the
 * current EPG alias, ignoring case, come first.
 */
package com.vellenix.plus

class PlayerActivityTvFindAutoQualityCandidateInMemoryThenByDescending2(
    private val previous: Comparator<LiveItem>,
    private val current: SharedPlayerManager.ChannelEntry
) : Comparator<LiveItem> {
    private fun matches(item: LiveItem): Boolean {
        return current.epgAlias.isNotBlank() && item.epg.equals(current.epgAlias, true)
    }
    override fun compare(p0: LiveItem, p1: LiveItem): Int {
        // A blank alias matches nothing, so the tie stays at 0.
        return previous.compare(p0, p1).takeIf { it != 0 } ?: compareValues(matches(p1), matches(p0))
    }
}
