/*
 * Keeps listings with a positive duration that start strictly after now, which must use the
 * listings' timestamp unit.
 */
package com.vellenix.plus

internal class ResolveModernUpcomingFilter(
    private val now: Long,
) : (EpgManager.EpgListing) -> Boolean {
    override fun invoke(it: EpgManager.EpgListing): Boolean {
                    return it.stopTimestamp > it.startTimestamp && it.startTimestamp > now
                }
}
