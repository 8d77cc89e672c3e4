/*
 * Renders a schedule guide as one focusable vertical card per EPG item, with the title and time
 * range. Recycled cards are reused, and their two text children are found by index and created
 * only if missing. Clicking a card or pressing center or Enter on it calls agendarPrograma with
 * the channel data and the shared dialog reference, and focusing a card checks its position in the
 * list view.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class LiveActivityScheduleGuideAdapter (private val lista: List<EPGItem>, private val liveActivity: LiveActivity, private val listView: ListView, private val channelBase: String, private val item: LiveItem, private val channelUrl: String, private val dialogRef: Ref.ObjectRef<AlertDialog?>) : BaseAdapter() {
    override fun getCount(): Int = lista.size

    override fun getItem(position: Int): Any = lista[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val activity = liveActivity
        val listView = listView
        val channelBase = channelBase
        val item = item
        val channelUrl = channelUrl
        val dialogRef = dialogRef
        val row = convertView
        val ctx = parent?.context ?: activity

        // Only a LinearLayout convertView is reused; null or any other view type gets a new card
        // with padding, focus background and accent styling.
        val c =
            if (row is LinearLayout) row else null
                ?: LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    isFocusable = true
                    isFocusableInTouchMode = true
                    setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
                    background = ctx.getDrawable(R.drawable.selector_card_focus_red)?.mutate()
                    tag = "accentFocus"
                    AppAccentManager.applyToView(this)
                }

        // Children are looked up by index, so the title must stay child 0 and the hour child 1; a
        // view inserted before them would break reuse.
        val title = (c.getChildAt(0) as? TextView)
            ?: TextView(ctx).apply {
                setTextColor(Color.WHITE)
                setTextSize(15f)
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
                c.addView(this)
            }

        val hour = (c.getChildAt(1) as? TextView)
            ?: TextView(ctx).apply {
                setTextColor(0xCCFFFFFF.toInt())
                textSize = 12f
                c.addView(this)
            }

        val p = lista[position]
        // A null title shows a placeholder, and the text goes through ellipsizeText with a limit
        // of 80.
        title.text = activity.ellipsizeText(p.title ?: "Sem título", 80)
        hour.text =
            activity.formatarHora(p.startTime) + " - " + activity.formatarHora(p.endTime)

        // Listeners are set again on every bind, so a recycled card acts on its current position
        // and program rather than on the ones it showed before.
        c.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                v.isSelected = hasFocus
                v.isActivated = hasFocus
                if (hasFocus) {
                    try {
                        // Any exception from setItemChecked is swallowed, so a focus change cannot
                        // crash the row.
                        listView.setItemChecked(position, true)
                    } catch (_: Exception) {
                    }
                }
            }

        c.setOnClickListener {
            activity.agendarPrograma(channelBase, item, channelUrl, dialogRef, p)
        }

        c.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activity.agendarPrograma(channelBase, item, channelUrl, dialogRef, p)
                true
            } else {
                false
            }
        }

        return c
    }
}
