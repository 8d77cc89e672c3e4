/*
 * Handles one step of a sequential walk over candidate stream ids for a full guide. The
 * short-guide response is parsed and offered to EpgManager. If it is not accepted, the next
 * candidate is tried, and null is posted once all candidates are used up.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgListing

internal class TryExtendedShortGuideCallback(
    private val index: Int, private val candidates: List<Int?>,
    private val primaryStreamId: Int, private val generationAtStart: Long,
    private val onResult: (List<EpgListing>?) -> Unit,
    private val dns: String, private val user: String, private val pass: String
) : (EpgTransport.RawResult) -> Unit {
    override fun invoke(result: EpgTransport.RawResult) {
        // Failed or unparsable responses leave this empty list, which is still offered for
        // acceptance.
        var shortListings = emptyList<EpgListing>()
        if (result.successful) {
            val shortSnapshot = EpgManager.parseSnapshot(result.body)
            if (shortSnapshot != null) {
                shortListings = shortSnapshot.listings
            }
        }

        if (!EpgManager.fetchFullGuideInternalAccept(
                primaryStreamId,
                generationAtStart,
                onResult,
                shortListings,
                "short_epg_limit_1000_post"
            )
        ) {
            // With three candidates, index 2 is the last: 2 + 1 < 3 fails, so the null result is
            // posted.
            if (index + 1 < candidates.size) {
                EpgManager.fetchFullGuideInternalTryExtendedShortGuide(
                    candidates, dns, user, pass, onResult, primaryStreamId,
                    generationAtStart, index + 1
                )
            } else {
                EpgManager.postResult(TryExtendedShortGuidePostAction(onResult))
            }
        }
    }
}
