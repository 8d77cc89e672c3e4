/*
 * Builds a deduplication key from the start, the end and the trimmed title, joined by pipes.
 */
package com.vellenix.plus

object PlayerActivityTvRequestUnifiedEpgFetchByName1EntryUpcoming3 : (EPGItem) -> String{
    override fun invoke(p0: EPGItem): String {
        return "${p0.startTime}|${p0.endTime}|${p0.title.trim()}"
    }
}
