package com.vellenix.plus.retro

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every view under root, depth first. */
fun allViews(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

/** The texts of the visible TextViews (buttons included) under root. */
fun visibleTexts(root: View): List<String> =
    allViews(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
