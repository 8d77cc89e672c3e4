/*
 * Submit action for the channel search dialog, passing the input, the dialog and the activity to
 * the activity's search handler.
 */
package com.vellenix.plus

import android.app.Dialog
import android.widget.EditText

internal class ShowModernChannelSearchSubmit(
    private val input: EditText,
    private val dialog: Dialog,
    private val tv: PlayerActivityTv,
) : () -> Unit {
    override fun invoke() {
                PlayerActivityTv.submitModernChannelSearch(input, dialog, tv)
            }
}
