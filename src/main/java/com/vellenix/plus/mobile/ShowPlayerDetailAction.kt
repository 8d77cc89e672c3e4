/*
 * Opens the player detail view on the given ConfigActivity when invoked.
 */
package com.vellenix.plus.mobile

internal class ShowPlayerDetailAction(
    private val configActivity: ConfigActivity
) : () -> Unit {
    override fun invoke() {
        configActivity.showPlayerDetail()
    }
}
