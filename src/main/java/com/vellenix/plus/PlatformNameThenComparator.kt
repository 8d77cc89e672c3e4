/*
 * Defers to the base comparator and, only when it returns 0, orders the two platforms by the
 * natural order of their names.
 */
package com.vellenix.plus

import kotlin.comparisons.compareValues

class PlatformNameThenComparator(private val base: Comparator<KidsContentActivity.RetroPlatform>) : Comparator<KidsContentActivity.RetroPlatform> {
    override fun compare(o1: KidsContentActivity.RetroPlatform, o2: KidsContentActivity.RetroPlatform): Int {
        val c = base.compare(o1, o2)
        return if (c == 0) {
            compareValues(o1.name, o2.name)
        } else {
            c
        }
    }
}
