/*
 * Walks a view tree depth-first, and for every ImageView it cancels that view's Glide request and
 * drops its drawable. Each step sits in its own try, so one failing step doesn't block the other.
 * clearActivity runs the same walk from the window's decor view and does nothing for a null
 * Activity.
 */
package com.vellenix.plus

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Limpia ImageViews (y Vistas con ImageView dentro) liberando sus drawables.
 *
 * Uso:
 *   override fun onPause() {
 *       super.onPause()
 *       ImageViewCleanup.clearTree(binding.root)
 *   }
 */
object ImageViewCleanup {

    fun clearTree(root: View?) {
        if (root == null) return

        if (root is ImageView) {
            try { Glide.with(root).clear(root) } catch (e: Exception) {}
            try { root.setImageDrawable(null) } catch (e: Exception) {}
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                clearTree(root.getChildAt(i))
            }
        }
    }

    fun clearActivity(activity: Activity?) {
        if (activity == null) return
        try { clearTree(activity.window?.decorView) } catch (e: Exception) {}
    }
}
