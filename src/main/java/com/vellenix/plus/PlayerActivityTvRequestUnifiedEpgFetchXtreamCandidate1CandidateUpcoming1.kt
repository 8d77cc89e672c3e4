/*
 * Filters EPG listings to those whose stop is after their start and that begin strictly after the
 * current entry's start timestamp.
 */
package com.vellenix.plus

class PlayerActivityTvRequestUnifiedEpgFetchXtreamCandidate1CandidateUpcoming1(
    private val entry: EpgManager.EpgEntry
) : (EpgManager.EpgListing) -> Boolean {
    override fun invoke(p0: EpgManager.EpgListing): Boolean {
        val startTimestamp = p0.startTimestamp
        val stopTimestamp = p0.stopTimestamp
        return stopTimestamp > startTimestamp && startTimestamp > entry.startTimestamp
    }

}
