/*
 * Click handler that dismisses the manual-ROM dialog, if one is present, and opens the local ROM
 * picker instead.
 */
package com.vellenix.plus

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class ManualRomDialogPicker(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val activity: TFB28
) : () -> Unit {
    override fun invoke() {
        dialog.element?.dismiss()
        activity.openLocalRomPicker()
    }
}
