/*
 * Calls the activity's showAdultDetail when invoked, with no arguments or checks.
 */
package com.vellenix.plus

internal class AdultDetailAction(
    private val activity: GoogleTvSettingsActivity
) : () -> Unit {
    override fun invoke() {
        activity.showAdultDetail()
    }
}
