/*
 * Loads the previous page of the game picker with the current search text, and stops at the first
 * page.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class GamePickerPrevAction(
    private val page: Ref.IntRef,
    private val query: Ref.ObjectRef<String>,
    private val info: TextView,
    private val rows: LinearLayout,
    private val activity: NetplayRoomsActivity,
    private val platform: NetplayRoomsActivity.CreatePlatform,
    private val hasNext: Ref.BooleanRef,
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val draft: NetplayRoomsActivity.CreateRoomDraft,
) : () -> Unit {
    override fun invoke() {
        // Pages start at 1, so on page 1 nothing happens; from page 4 it loads page 3.
        if (page.element > 1) {
            showGamePickerLoadPage(info, rows, activity, platform, page, hasNext, dialog, draft, page.element - 1, query.element)
        }
    }
}
