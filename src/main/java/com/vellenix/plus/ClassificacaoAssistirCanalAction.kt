/*
 * Dismisses the current dialog first, then calls the activity's mostrarModalAssistirCanal for the
 * same game, so the first dialog is gone before the next opens.
 */
package com.vellenix.plus

import android.app.Dialog
import com.vellenix.plus.ClassificacaoActivity.GameItem

internal class ClassificacaoAssistirCanalAction(
    private val dialog: Dialog,
    private val activity: ClassificacaoActivity,
    private val item: GameItem
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.mostrarModalAssistirCanal(item)
    }
}
