/*
 * Calls the stored callback with the opposite of the captured checked state.
 */
package com.vellenix.plus.mobile

internal class AddToggleRowAction(
    private val onChanged: (Boolean) -> Unit,
    private val checked: Boolean
) : () -> Unit {
    override fun invoke() {
        onChanged(!checked)
    }
}
