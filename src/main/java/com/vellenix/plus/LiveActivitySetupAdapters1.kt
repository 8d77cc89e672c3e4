/*
 * Adapts the category sidebar. Each row shows the display name from categoriasListaUI, while icon
 * and tint decisions use the name at the same position in categoriasListaReal, falling back to the
 * display name. A row is drawn as active when it has focus or its position equals lastCategoryPos,
 * and a focus listener rebuilds that background as focus moves.
 */
package com.vellenix.plus

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class LiveActivitySetupAdapters1 (private val liveActivity: LiveActivity, resource: Int, textViewResourceId: Int, objects: ArrayList<String>,) : ArrayAdapter<String>(liveActivity, resource, textViewResourceId, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_list_tv, parent, false)
        }
        
        val item = v.findViewById<TextView>(R.id.textItem)
        // A position beyond either list yields an empty display name instead of throwing.
        val nameUI = liveActivity.categoriasListaUI.getOrNull(position) ?: ""
        val nameReal = liveActivity.categoriasListaReal.getOrNull(position) ?: nameUI

        item.background = null
        item.text = nameUI

        val iconRes =
            when {
                liveActivity.isSpecialCategory(nameReal) -> 0
                liveActivity.isAdultCategory(nameReal) -> R.drawable.ic_category_adult
                liveActivity.is24hCategory(nameReal) -> R.drawable.ic_category_24h
                liveActivity.isRadioCategory(nameReal) -> R.drawable.ic_category_radio
                else -> R.drawable.ic_category_tv
            }

        // The icon id is cached in the tag so drawables are only reset when it changes
        val prevIcon = item.getTag(R.id.textItem) as? Int
        if (prevIcon != iconRes) {
            item.setTag(R.id.textItem, iconRes)
            if (iconRes == 0) {
                item.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                item.compoundDrawablePadding = 0
            } else {
                item.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
                item.compoundDrawablePadding = 16
            }
        }
        // Radio icons get the accent color as tint; every other row clears the tint, which matters
        // when a recycled row last showed a radio icon.
        item.compoundDrawableTintList =
            if (liveActivity.isRadioCategory(nameReal)) {
                ColorStateList.valueOf(AppAccentManager.getAccentColor(liveActivity))
            } else {
                null
            }

        val activeByFocus = v.hasFocus()
        val activeByPos = position == liveActivity.lastCategoryPos
        val active = activeByFocus || activeByPos
        v.foreground = null

        v.setPadding(liveActivity.dp(12), 0, liveActivity.dp(12), 0)
        v.background = liveActivity.buildCategorySidebarBackground(active)

        v.tag = position
        v.isFocusable = true
        v.isFocusableInTouchMode = true

        val activity = liveActivity
        val container = v
        v.setOnFocusChangeListener { _, hasFocus ->
            item.isSelected = hasFocus
            // lastCategoryPos is read when focus changes, not at bind time, so the background
            // follows the current selection.
            val isActive = hasFocus || position == activity.lastCategoryPos
            container.background = activity.buildCategorySidebarBackground(isActive)
        }

        return v
    }
}
