/*
 * Converts an EPG item into a panel upcoming-program entry with its trimmed title, using a fixed
 * placeholder when the title is blank, and its start and end.
 */
package com.vellenix.plus

object PlayerActivityTvRequestUnifiedEpgFetchByName1EntryUpcoming4 : (EPGItem) -> PlayerActivityTv.PanelUpcomingProgram{
    override fun invoke(p0: EPGItem): PlayerActivityTv.PanelUpcomingProgram {
        return PlayerActivityTv.PanelUpcomingProgram(
            p0.title.trim().ifBlank { "Sem título" },
            p0.startTime,
            p0.endTime,
        )
    }

}
