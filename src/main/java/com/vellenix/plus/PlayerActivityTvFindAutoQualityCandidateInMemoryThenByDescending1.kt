/*
 * Tie-breaker for indexed channel entries: when the previous comparator returns 0, entries whose
 * EPG alias equals the current channel's, ignoring case, rank first.
 */
package com.vellenix.plus

class PlayerActivityTvFindAutoQualityCandidateInMemoryThenByDescending1(
    private val previous: Comparator<IndexedValue<SharedPlayerManager.ChannelEntry>>,
    private val current: SharedPlayerManager.ChannelEntry
) : Comparator<IndexedValue<SharedPlayerManager.ChannelEntry>> {
    private fun matches(ch: IndexedValue<SharedPlayerManager.ChannelEntry>): Boolean {
        return current.epgAlias.isNotBlank() && ch.value.epgAlias.equals(current.epgAlias, true)
    }
    override fun compare(
        p0: IndexedValue<SharedPlayerManager.ChannelEntry>,
        p1: IndexedValue<SharedPlayerManager.ChannelEntry>
    ): Int {
        // Example: if two entries both match the category and only one shares the alias, that one
        // sorts earlier.
        return previous.compare(p0, p1).takeIf { it != 0 } ?: compareValues(matches(p1), matches(p0))
    }

}
