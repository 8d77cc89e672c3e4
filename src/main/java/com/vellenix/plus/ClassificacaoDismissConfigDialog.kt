/*
 * Callback that dismisses the dialog it was given when invoked.
 */
package com.vellenix.plus

import android.app.Dialog

internal class ClassificacaoDismissConfigDialog(
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}
