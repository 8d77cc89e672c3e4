/*
 * Ignores an index outside modalGames. Otherwise it closes the dialog and activates the game at
 * that index through the launcher.
 */
package com.vellenix.plus

import android.app.AlertDialog

internal class ModalGameSelectAction(
    private val modalGames: List<TFA17.RemoteGame>,
    private val dialog: AlertDialog,
    private val launcher: TFA17
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (index < 0 || index >= modalGames.size) return
        dialog.dismiss()
        launcher.activateGameFromTouch(index)
    }
}
