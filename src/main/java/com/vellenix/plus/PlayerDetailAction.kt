/*
 * Calls the activity's showPlayerDetail when invoked, without any lifecycle checks.
 */
package com.vellenix.plus

internal class PlayerDetailAction(
    private val activity: GoogleTvSettingsActivity
) : () -> Unit {
    override fun invoke() {
        activity.showPlayerDetail()
    }
}
