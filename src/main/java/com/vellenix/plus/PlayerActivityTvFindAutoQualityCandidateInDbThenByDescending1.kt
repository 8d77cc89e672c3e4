/*
 * Tie-breaker for live items: when the previous comparator returns 0, items whose EPG id equals
 * the current channel's EPG alias, ignoring case, come first.
 */
package com.vellenix.plus

class PlayerActivityTvFindAutoQualityCandidateInDbThenByDescending1(
    private val previous: Comparator<LiveItem>,
    private val current: SharedPlayerManager.ChannelEntry
) : Comparator<LiveItem> {
    private fun matches(item: LiveItem): Boolean {
        return current.epgAlias.isNotBlank() && item.epg.equals(current.epgAlias, true)
    }
    override fun compare(p0: LiveItem, p1: LiveItem): Int {
        // Any non-zero result from the previous comparator wins; the swapped arguments put matches
        // first.
        return previous.compare(p0, p1).takeIf { it != 0 } ?: compareValues(matches(p1), matches(p0))
    }

}
