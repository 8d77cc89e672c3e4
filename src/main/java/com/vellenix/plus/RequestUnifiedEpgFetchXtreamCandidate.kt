/*
 * Callback for one Xtream candidate's EPG fetch in a chain that tries candidates in order. On
 * success it reads that candidate's cached guide, derives up to two upcoming programmes, stores
 * them under key in the activity's fallback map and completes the unified EPG. On failure it asks
 * the activity to fetch the candidate at index + 1, with the same credentials, key and channel.
 */
package com.vellenix.plus

internal class RequestUnifiedEpgFetchXtreamCandidate(
    private val candidate: LiveItem,
    private val tv: PlayerActivityTv,
    private val key: Int,
    private val index: Int,
    private val xtreamCandidates: List<LiveItem>,
    private val creds: AuthSessionManager.Credentials,
    private val channel: LiveItem,
) : (EpgManager.EpgEntry?) -> Unit {
    override fun invoke(entry: EpgManager.EpgEntry?) {
                        // A null entry or a blank current programme counts as failure and moves on
                        // to the next candidate.
                        val success = entry?.currentProgram?.isNotBlank() == true
                        if (success) {
                            // A missing cached guide becomes an empty list, so completion still
                            // happens with no upcoming programmes.
                            val candidateGuideProgrammes = EpgManager.getCachedGuide(candidate.streamId).orEmpty()

                            // Sorting before distinctBy keeps the earliest copy of each start/stop
                            // pair, and take(2) caps the result. Times are multiplied by 1000 into
                            // the millisecond fields, e.g. 3600 becomes 3600000.
                            val candidateUpcomingPrograms = candidateGuideProgrammes
                                .asSequence()
                                .filter { programme ->
                                    entry?.let { current ->
                                        programme.stopTimestamp > programme.startTimestamp &&
                                            programme.startTimestamp > current.startTimestamp
                                    } ?: false
                                }
                                .sortedBy { it.startTimestamp }
                                .distinctBy { it.startTimestamp to it.stopTimestamp }
                                .take(2)
                                .map { programme ->
                                    PlayerActivityTv.PanelUpcomingProgram(
                                        title = EpgManager.decodeTitle(programme.title).orEmpty().ifBlank { "Sem título" },
                                        startMs = programme.startTimestamp * 1000L,
                                        endMs = programme.stopTimestamp * 1000L,
                                    )
                                }
                                .toList()

                            // An empty result leaves any fallback list already stored for the key
                            // in place.
                            if (candidateUpcomingPrograms.isNotEmpty()) {
                                tv.modernPanelFallbackUpcoming[key] = candidateUpcomingPrograms
                            }
                            tv.completeUnifiedEpg(key, entry)
                        } else {
                            // Try the next Xtream candidate in the list
                            PlayerActivityTv.fetchUnifiedEpgXtreamCandidate(
                                xtreamCandidates,
                                creds,
                                tv,
                                key,
                                channel,
                                index + 1,
                            )
                        }
                    }
}
