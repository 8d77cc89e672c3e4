/*
 * Reports the opposite of the captured checked state to onChanged when invoked.
 */
package com.vellenix.plus

internal class AddToggleRowAction(
    private val onChanged: (Boolean) -> Unit,
    private val checked: Boolean
) : () -> Unit {
    override fun invoke() {
        onChanged(!checked)
    }
}
