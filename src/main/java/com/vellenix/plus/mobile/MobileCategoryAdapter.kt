/*
 * Renders a fixed list of categories as rows showing each name and total, with a rounded
 * background built in code for every bind. The list and the selected id are set only through the
 * constructor, so changing either needs a new adapter. View lookups are cached in a Holder stored
 * as the row's tag.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.vellenix.plus.R

class MobileCategoryAdapter(
    private val activity: Activity,
    private val items: List<CatalogCategory>,
    private val selectedId: String? = null
) : BaseAdapter() {

    private data class Holder(val name: TextView, val count: TextView)

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): CatalogCategory = items[position]
    /**
     * Ids come from the queryKey hash, so two keys with equal hashes share an id.
     */
    override fun getItemId(position: Int): Long = items[position].queryKey.hashCode().toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: Holder
        val tag = convertView?.getTag()
        // A recycled view whose tag is not a Holder is discarded and a fresh row is inflated.
        if (convertView != null && tag is Holder) {
            view = convertView
            holder = tag
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.mobile_item_categoria_premium, parent, false)
            holder = Holder(
                view.findViewById(R.id.mobile_txtCategoryName),
                view.findViewById(R.id.mobile_txtCategoryCount)
            ).also { view.setTag(it) }
        }
        val item = items[position]
        holder.name.setText(item.name)
        // Negative totals display as 0.
        holder.count.setText(item.total.coerceAtLeast(0).toString())

        // A null selectedId means no row is highlighted; matching is by id, not queryKey.
        val selected = selectedId != null && item.id == selectedId
        val density = activity.getResources().getDisplayMetrics().density
        // The selected category gets a darker fill and a thicker accent-colored border.
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // 14 dp corners converted to pixels.
            cornerRadius = 14f * density
            setColor(if (selected) Color.argb(105, 0, 0, 0) else Color.argb(92, 12, 12, 14))
            // Stroke width is 2 dp or 1 dp truncated to pixels with a floor of 1, so at density
            // 0.75 a 1 dp stroke gives 0 and is raised to 1 px.
            setStroke(((if (selected) 2f else 1f) * density).toInt().coerceAtLeast(1), if (selected) AppAccentManager.getAccentColor(activity) else Color.argb(42, 255, 255, 255))
        }
        view.setBackground(drawable)
        return view
    }
}
