/*
 * Handles the raw transport result for one candidate stream. A successful body is parsed and
 * offered to EpgManager for acceptance. If it is rejected, the request moves on to EpgManager's
 * post fallback with a reason code.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgRequest
import com.vellenix.plus.EpgManager.FetchSnapshot
import com.vellenix.plus.EpgManager.RequestKey

internal class DispatchCandidateCallback(
    private val candidateStreamId: Int?,
    private val primaryKey: RequestKey,
    private val req: EpgRequest,
    private val index: Int,
    private val candidates: List<Int?>
) : (EpgTransport.RawResult) -> Unit {
    override fun invoke(result: EpgTransport.RawResult) {
        var snapshot: FetchSnapshot? = null
        if (result.successful) {
            snapshot = EpgManager.parseSnapshot(result.body)
        }

        // When EpgManager accepts this candidate's snapshot, handling stops here. A failed
        // response reaches this check with a null snapshot.
        if (EpgManager.dispatchCandidateCompleteIfValid(
                candidateStreamId,
                primaryKey,
                snapshot,
                "get_okhttp_direct"
            )
        ) {
            return
        }

        // A transport error takes priority, then a non-success code (code 404 gives get_http_404).
        // A successful response that was still not accepted gives get_vazio.
        val reason = if (result.error != null) {
            "get_" + result.error
        } else if (!result.successful) {
            "get_http_" + result.code
        } else {
            "get_vazio"
        }

        EpgManager.dispatchCandidateRequestPostFallback(
            req, candidateStreamId, primaryKey, index, candidates, reason
        )
    }
}
