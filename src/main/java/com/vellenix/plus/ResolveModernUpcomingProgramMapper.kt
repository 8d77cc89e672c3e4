/*
 * Turns a guide listing into an upcoming-panel entry, decoding the title and multiplying
 * timestamps by 1000 into the millisecond fields.
 */
package com.vellenix.plus

internal object ResolveModernUpcomingProgramMapper : (EpgManager.EpgListing) -> PlayerActivityTv.PanelUpcomingProgram {
    override fun invoke(it: EpgManager.EpgListing): PlayerActivityTv.PanelUpcomingProgram {
                        return PlayerActivityTv.PanelUpcomingProgram(
                            title = EpgManager.decodeTitle(it.title).orEmpty().ifBlank { "Sem título" },
                            startMs = it.startTimestamp * 1000L,
                            endMs = it.stopTimestamp * 1000L,
                        )
                    }
}
