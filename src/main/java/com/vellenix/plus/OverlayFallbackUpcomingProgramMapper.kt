/*
 * Turns a fallback guide item into an upcoming-panel entry, copying start and end times unchanged.
 */
package com.vellenix.plus

internal object OverlayFallbackUpcomingProgramMapper : (EPGItem) -> PlayerActivityTv.PanelUpcomingProgram {
    override fun invoke(it: EPGItem): PlayerActivityTv.PanelUpcomingProgram {
                    return PlayerActivityTv.PanelUpcomingProgram(
                        title = it.title.trim().ifBlank { "Sem título" },
                        startMs = it.startTime,
                        endMs = it.endTime,
                    )
                }
}
