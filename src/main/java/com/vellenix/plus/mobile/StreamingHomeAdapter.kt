/*
 * Shows a fixed list of streaming providers as RecyclerView cards. onCreateViewHolder inflates
 * each card and passes it to SingleTapHelper. onBindViewHolder hands the entry at that position to
 * StreamingHolder.bind, which sets the icon, label, card background and a click listener that
 * forwards the entry to the onClick callback.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vellenix.plus.R

class StreamingHomeAdapter(
    private val activity: Activity,
    private val items: List<StreamingEntry>,
    private val onClick: (StreamingEntry) -> Unit
) : RecyclerView.Adapter<StreamingHomeAdapter.StreamingHolder>() {

    inner class StreamingHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imgStreaming: ImageView = view.findViewById(R.id.mobile_imgStreaming)
        private val txtStreaming: TextView = view.findViewById(R.id.mobile_txtStreaming)

        fun bind(item: StreamingEntry) {
            imgStreaming.setImageResource(item.iconRes)
            txtStreaming.text = item.provider
            // Background and alpha are set on every bind, so a recycled view gets the same card
            // look whatever it showed before.
            itemView.background =
                activity.getDrawable(R.drawable.mobile_bg_channel_card)
            itemView.alpha = 0.96f
            // The listener captures this bind's item, so rebinding a recycled holder replaces it
            // with the new entry.
            itemView.setOnClickListener { onClick(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamingHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.mobile_item_streaming, parent, false)
        SingleTapHelper.prepareItemView(view)
        return StreamingHolder(view)
    }

    override fun onBindViewHolder(holder: StreamingHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size
}
