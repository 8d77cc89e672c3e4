/*
 * Loads the next page of the game picker when the shared hasNext flag says another page exists,
 * and keeps the current search text.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class GamePickerNextAction(
    private val hasNext: Ref.BooleanRef,
    private val page: Ref.IntRef,
    private val query: Ref.ObjectRef<String>,
    private val info: TextView,
    private val rows: LinearLayout,
    private val activity: NetplayRoomsActivity,
    private val platform: NetplayRoomsActivity.CreatePlatform,
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val draft: NetplayRoomsActivity.CreateRoomDraft,
) : () -> Unit {
    override fun invoke() {
        // If hasNext is false the tap does nothing.
        if (hasNext.element) {
            // The target page is the current page plus one, so page 2 becomes 3.
            showGamePickerLoadPage(info, rows, activity, platform, page, hasNext, dialog, draft, page.element + 1, query.element)
        }
    }
}
