/*
 * Orders channel entries by the rank their normalized category has in the given map, so a sort
 * follows the configured category order.
 */
package com.vellenix.plus

class PlayerActivityTvApplyCategoryOrderToActivePlaylistCompareBy1(
    private val categoryRank: Map<String, Int>
) : Comparator<SharedPlayerManager.ChannelEntry> {
    override fun compare(p0: SharedPlayerManager.ChannelEntry, p1: SharedPlayerManager.ChannelEntry): Int {
        // A category missing from the map gets Int.MAX_VALUE and sorts after every ranked one.
        val aRank = categoryRank[CategoryOrderManager.normalizeName(p0.category)] ?: Int.MAX_VALUE
        val bRank = categoryRank[CategoryOrderManager.normalizeName(p1.category)] ?: Int.MAX_VALUE
        return compareValues(aRank, bRank)
    }

}
