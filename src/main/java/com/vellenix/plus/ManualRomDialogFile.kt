/*
 * Click handler that dismisses the manual-ROM dialog, if one has been assigned, and starts the
 * chosen local file with startManualRomFile.
 */
package com.vellenix.plus

import android.app.AlertDialog
import java.io.File
import kotlin.jvm.internal.Ref

internal class ManualRomDialogFile(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val activity: TFB28,
    private val file: File
) : () -> Unit {
    override fun invoke() {
        dialog.element?.dismiss()
        activity.startManualRomFile(file)
    }
}
