/*
 * Binds a list of LiveItem entries to small channel tiles in a RecyclerView. Each logo is loaded
 * through Glide, and a tap reports the bound item through the onClick callback. Items are looked
 * up by adapter position, so the item count and bindings stay consistent only while the list is
 * unchanged.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vellenix.plus.R

class LiveMiniAdapter(
    private val act: Activity,
    private val items: List<LiveItem>,
    private val onClick: (LiveItem) -> Unit
) :
    RecyclerView.Adapter<LiveMiniAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.mobile_imgChannelMini)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(act).inflate(R.layout.mobile_item_channel_mini, parent, false)
        // prepareItemView runs once per inflated view, not on every bind.
        SingleTapHelper.prepareItemView(v)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // Each logo is decoded at 80x80 pixels without animation, and the default channel drawable
        // is shown if loading fails.
        Glide.with(act)
            .load(item.logo)
            .override(80, 80)
            .dontAnimate()
            .error(R.drawable.mobile_ic_channel_default)
            .into(holder.img)

        // The listener is replaced on every bind, so a recycled view reports the item it currently
        // shows.
        holder.itemView.setOnClickListener {
            onClick(item)
        }
    }
}
