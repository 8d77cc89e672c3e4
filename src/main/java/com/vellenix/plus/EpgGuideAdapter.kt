package com.vellenix.plus

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Linhas do guia de programação da TV (EpgGuideDialog): horário e título, com o programa no ar
 * marcado. Cada título é focável pelo controle; OK entrega o programa a onSelect.
 * now e os timestamps estão em segundos.
 */
class EpgGuideAdapter(
    private val items: List<EpgManager.EpgListing>,
    private val now: Long,
    private val onSelect: (EpgManager.EpgListing) -> Unit
) : RecyclerView.Adapter<EpgGuideAdapter.ProgramViewHolder>() {

    private val timeFormat = SimpleDateFormat("HH:mm", Locale("pt", "BR"))

    class ProgramViewHolder(
        root: LinearLayout,
        val timeView: TextView,
        val titleView: TextView
    ) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder {
        val ctx = parent.context
        val density = ctx.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()

        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(dp(12), dp(8), dp(12), dp(8))
        }
        val time = TextView(ctx).apply {
            setTextColor(Color.parseColor("#B3FFFFFF"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            minWidth = dp(120)
        }
        val title = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            isFocusable = true
            isClickable = true
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(Color.parseColor("#33FFFFFF")))
                addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
            }
        }
        row.addView(time)
        row.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return ProgramViewHolder(row, time, title)
    }

    override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        val item = items[position]
        val start = timeFormat.format(Date(item.startTimestamp * 1000L))
        val end = timeFormat.format(Date(item.stopTimestamp * 1000L))
        val onAir = item.startTimestamp <= now && now < item.stopTimestamp

        holder.timeView.text = "$start - $end"
        val title = EpgManager.decodeTitle(item.title) ?: "Sem título"
        holder.titleView.text = if (onAir) "● $title" else title
        holder.titleView.setTypeface(null, if (onAir) Typeface.BOLD else Typeface.NORMAL)

        holder.titleView.setOnClickListener { onSelect(item) }
        holder.titleView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                onSelect(item)
                true
            } else false
        }
    }

    override fun getItemCount(): Int = items.size
}
