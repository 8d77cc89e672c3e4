/*
 * Keeps EPG items that have a positive duration and start strictly after the current program's
 * start.
 */
package com.vellenix.plus

class PlayerActivityTvRequestUnifiedEpgFetchByName1EntryUpcoming1(
    private val now: LiveEpgManager.ProgramState
) : (EPGItem) -> Boolean {
    override fun invoke(p0: EPGItem): Boolean {
        val startTime = p0.startTime
        val endTime = p0.endTime
        // Example: with the current program starting at 100, an item from 100 to 200 is dropped
        // and one from 150 to 200 is kept.
        return endTime > startTime && startTime > now.startTime
    }

}
