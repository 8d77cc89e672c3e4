/*
 * Deduplication key for listings: start, stop and decoded title joined by pipes; a null decoded
 * title becomes empty text.
 */
package com.vellenix.plus

object PlayerActivityTvRequestUnifiedEpgFetchXtreamCandidate1CandidateUpcoming3 : (EpgManager.EpgListing) -> String{
    override fun invoke(p0: EpgManager.EpgListing): String {
        return  "${p0.startTimestamp}|${p0.stopTimestamp}|${EpgManager.decodeTitle(p0.title).orEmpty()}"
    }

}
