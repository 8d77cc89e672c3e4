/*
 * Removes focusability across a view hierarchy, leaving only EditText fields focusable. apply
 * walks an activity's decor view through prepareTree, which recurses into every child. Lists,
 * adapter views and RecyclerViews also block focus for their descendants. Each RecyclerView gets
 * one child-attach listener, which runs prepareItemView on every item as it is attached, because
 * items bound later are not in the tree during the first walk. All exceptions are swallowed, so a
 * failure just leaves views unchanged.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

import com.vellenix.plus.R

object SingleTapHelper {
    fun apply(activity: Activity?) {
        val decor = activity?.window?.decorView ?: return
        try {
            // Posting defers the walk until the current main-thread work finishes, so views set up
            // in the same pass are included. If posting throws, the walk runs immediately.
            decor.post { prepareTree(decor) }
        } catch (_: Throwable) {
            prepareTree(decor)
        }
    }

    fun prepareItemView(view: View?) {
        if (view == null) return
        try {
            // For item views, descendant focus is blocked before the recursive walk. The walk then
            // still visits the item's children.
            if (!shouldKeepFocus(view)) {
                view.isFocusable = false
                view.isFocusableInTouchMode = false
            }
            if (view is ViewGroup) {
                view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            prepareTree(view)
        } catch (_: Throwable) {}
    }

    private fun prepareTree(view: View?) {
        if (view == null) return
        try {
            when (view) {
                is EditText -> return
                is Spinner -> {
                    view.isFocusable = false
                    view.isFocusableInTouchMode = false
                }
                is AbsListView -> {
                    view.isFocusable = false
                    view.isFocusableInTouchMode = false
                    view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
                is AdapterView<*> -> {
                    view.isFocusable = false
                    view.isFocusableInTouchMode = false
                    view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
                is RecyclerView -> {
                    view.isFocusable = false
                    view.isFocusableInTouchMode = false
                    view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    attachRecyclerPatch(view)
                }
                else -> {
                    if (!shouldKeepFocus(view)) {
                        view.isFocusableInTouchMode = false
                        if (view.isClickable || view is ViewGroup) {
                            view.isFocusable = false
                        }
                    }
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    prepareTree(view.getChildAt(i))
                }
            }
        } catch (_: Throwable) {}
    }

    private fun attachRecyclerPatch(recyclerView: RecyclerView) {
        try {
            // The tag marks a RecyclerView that already has the listener, so walking the tree
            // again, for example through another apply call, does not stack duplicates.
            if (recyclerView.getTag(R.id.mobile_tag_single_tap_helper) == true) return
            recyclerView.setTag(R.id.mobile_tag_single_tap_helper, true)
            recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    prepareItemView(view)
                }
                override fun onChildViewDetachedFromWindow(view: View) = Unit
            })
        } catch (_: Throwable) {}
    }

    private fun shouldKeepFocus(view: View): Boolean {
        // EditText is the only type exempted from focus removal.
        return view is EditText
    }
}
