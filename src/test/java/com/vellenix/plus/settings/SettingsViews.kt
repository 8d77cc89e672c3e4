package com.vellenix.plus.settings

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until what() holds (work started on threads posts back to it). */
fun waitFor(what: () -> Boolean) {
    val until = System.currentTimeMillis() + 5000
    while (!what() && System.currentTimeMillis() < until) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** The first view under root whose text starts with the label. */
fun viewWithText(root: View, label: String): View? {
    if (root is TextView && root.text?.toString()?.startsWith(label) == true) return root
    if (root is ViewGroup) {
        for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), label)?.let { return it }
    }
    return null
}

/** Clicks the clickable row or button that holds the label. */
fun clickText(root: View, label: String) {
    var view: View? = viewWithText(root, label) ?: error("no view with text '$label'")
    while (view != null && !view.isClickable) view = view.parent as? View
    view!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The first view of type T under root. */
inline fun <reified T : View> viewOf(root: View): T =
    allViews(root).filterIsInstance<T>().firstOrNull() ?: error("no ${T::class.java.simpleName}")

fun allViews(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()
