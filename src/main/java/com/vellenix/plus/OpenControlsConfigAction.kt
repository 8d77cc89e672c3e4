/*
 * Closes the dialog held in the reference if one is set, then shows RetroControlsConfigDialog for
 * the launcher.
 */
package com.vellenix.plus

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class OpenControlsConfigAction(
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val launcher: TFA17
) : () -> Unit {
    override fun invoke() {
        dialog.element?.dismiss()
        RetroControlsConfigDialog.show(launcher)
    }
}
