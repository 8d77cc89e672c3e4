/*
 * Keeps only items with a positive duration that start strictly after the current programme's
 * start.
 */
package com.vellenix.plus

internal class OverlayFallbackUpcomingFilter(
    private val current: LiveEpgManager.ProgramState,
) : (EPGItem) -> Boolean {
    override fun invoke(it: EPGItem): Boolean {
                    return it.endTime > it.startTime && it.startTime > current.startTime
                }
}
