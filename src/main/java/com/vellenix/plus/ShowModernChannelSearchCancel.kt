/*
 * Cancel action for the channel search dialog; it only dismisses the dialog.
 */
package com.vellenix.plus

import android.app.Dialog

internal class ShowModernChannelSearchCancel(
    private val dialog: Dialog,
) : () -> Unit {
    override fun invoke() {
                dialog.dismiss()
            }
}
