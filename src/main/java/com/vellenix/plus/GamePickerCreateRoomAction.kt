/*
 * Closes the game picker dialog, then asks the activity to create a room from the chosen draft,
 * platform and game.
 */
package com.vellenix.plus

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class GamePickerCreateRoomAction(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val activity: NetplayRoomsActivity,
    private val draft: NetplayRoomsActivity.CreateRoomDraft,
    private val platform: NetplayRoomsActivity.CreatePlatform,
    private val game: NetplayRoomsActivity.CreateGame,
) : () -> Unit {
    override fun invoke() {
        // The dialog is read from the shared reference when the action runs, so it must be set
        // before then.
        val shown: AlertDialog = dialog.element
            ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
        shown.dismiss()
        activity.createRoomFromGame(draft, platform, game)
    }
}
