/*
 * Feeds a ListView from a mutable list of CategoryRow and draws each row as a single-line
 * TextView. The highlighted row is the one whose position equals selectedIndex.element. That value
 * is read again on every getView, so after the list or the Ref changes, the adapter must be
 * notified to redraw. Hidden rows get an OCULTO prefix and dimmed text.
 */
package com.vellenix.plus

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrdemCategoriasAdapter(
    private val rows: ArrayList<CategoryOrderManager.CategoryRow>,
    private val activity: ConfigActivity,
    private val selectedIndex: Ref.IntRef,
    private val accent: Int
) : BaseAdapter() {
    override fun getCount(): Int {
        return this.rows.size
    }

    override fun getItem(position: Int): CategoryOrderManager.CategoryRow {
        return this.rows[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses convertView only when it is already a TextView; otherwise it builds a new one
        // with fixed layout, and the row content is filled in below.
        val textView: TextView = (convertView as? TextView)
            ?: TextView(this.activity).apply {
                // -1 is MATCH_PARENT for width; the height is fixed at 46 dp.
                layoutParams = AbsListView.LayoutParams(-1, this@OrdemCategoriasAdapter.activity.dp(46))
                // 16 is Gravity.CENTER_VERTICAL.
                gravity = 16
                setPadding(this@OrdemCategoriasAdapter.activity.dp(14), 0, this@OrdemCategoriasAdapter.activity.dp(14), 0)
                textSize = 14.0f
                isSingleLine = true
                // The TextView is not focusable, so key focus and selection stay with the
                // ListView.
                isFocusable = false
            }
        val row = this.rows[position]
        // Text, color and background are set on every call, because a recycled view still carries
        // the previous row's state.
        textView.text = if (row.hidden) "OCULTO  " + row.name else row.name
        textView.setTextColor(if (row.hidden) Color.parseColor("#88FFFFFF") else Color.WHITE)
        // Example: with selectedIndex.element = 2, only position 2 gets the accent border of width
        // 2; other rows get a faint border of width 1.
        val selected = position == this.selectedIndex.element
        textView.background = this.activity.criarDrawableBorda(
            13,
            Color.parseColor(if (selected) "#2A2A2A" else "#151515"),
            if (selected) this.accent else Color.parseColor("#22FFFFFF"),
            if (selected) 2 else 1
        )
        return textView
    }
}
