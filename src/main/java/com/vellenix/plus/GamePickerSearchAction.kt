/*
 * Starts a new game picker search from the text field's contents, and stores that text so Next and
 * Prev reuse it.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class GamePickerSearchAction(
    private val query: Ref.ObjectRef<String>,
    private val search: EditText,
    private val info: TextView,
    private val rows: LinearLayout,
    private val activity: NetplayRoomsActivity,
    private val platform: NetplayRoomsActivity.CreatePlatform,
    private val page: Ref.IntRef,
    private val hasNext: Ref.BooleanRef,
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val draft: NetplayRoomsActivity.CreateRoomDraft,
) : () -> Unit {
    override fun invoke() {
        // A null text becomes an empty string, which the query ref then holds for later paging.
        query.element = search.text?.toString().orEmpty()
        // A new search always restarts at page 1.
        showGamePickerLoadPage(info, rows, activity, platform, page, hasNext, dialog, draft, 1, query.element)
    }
}
