/*
 * Shows EPG guide items in a RecyclerView, each with an HH:mm time range and a status measured
 * against the current clock. submit replaces the whole list. onBindViewHolder works out which item
 * is the first not yet started and passes that flag to ViewHolder.bind, which fills the texts and
 * picks the status.
 */
package com.vellenix.plus.mobile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vellenix.plus.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EpgGuideAdapter : RecyclerView.Adapter<EpgGuideAdapter.ViewHolder>() {

    private val items = mutableListOf<EpgGuideItem>()
    private val timeFormat = SimpleDateFormat("HH:mm", Locale("pt", "BR"))

    fun submit(newItems: List<EpgGuideItem>) {
        items.clear()
        items.addAll(newItems)
        // Every row is rebound, because the "A seguir" row depends on the whole list and not on
        // one item.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.mobile_item_epg_guide, parent, false)
        SingleTapHelper.prepareItemView(view)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only the first item that has not started shows "A seguir". Later future
        // items show "Programado".
        val now = System.currentTimeMillis()
        // The whole list is scanned on each bind. If items are not in start order, "A seguir" goes
        // to the first future item in list order, not to the earliest one. The result is -1 when
        // nothing is upcoming, so no row matches.
        val firstUpcoming = items.indexOfFirst { it.startTimestamp > now }
        holder.bind(items[position], position == firstUpcoming, timeFormat)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val txtTitle: TextView = view.findViewById(R.id.mobile_txtGuideTitle)
        private val txtTime: TextView = view.findViewById(R.id.mobile_txtGuideTime)
        private val txtDescription: TextView = view.findViewById(R.id.mobile_txtGuideDescription)
        private val txtStatus: TextView = view.findViewById(R.id.mobile_txtGuideStatus)

        fun bind(item: EpgGuideItem, firstUpcoming: Boolean, timeFormat: SimpleDateFormat) {
            val now = System.currentTimeMillis()
            val start = item.startTimestamp
            val end = item.stopTimestamp

            txtTitle.text = item.title
            txtTime.text = "${timeFormat.format(Date(start))} - ${timeFormat.format(Date(end))}"

            if (item.description.isNotBlank()) {
                txtDescription.text = item.description
                txtDescription.visibility = View.VISIBLE
            } else {
                txtDescription.text = ""
                txtDescription.visibility = View.GONE
            }

            // Example with now at 20:30: a 20:00–21:00 item shows "Agora". A flagged 21:00 start
            // shows "A seguir", and any other future item shows "Programado". An item ending
            // exactly at 20:30 shows "Encerrado" because the end time is exclusive.
            txtStatus.text = when {
                start <= now && now < end -> "Agora"
                start > now && firstUpcoming -> "A seguir"
                start > now -> "Programado"
                else -> "Encerrado"
            }
        }
    }
}
