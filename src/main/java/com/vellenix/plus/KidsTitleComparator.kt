/*
 * Orders kids entries by the activity's normalizar applied to each title, so both keys are
 * normalized the same way before comparing.
 */
package com.vellenix.plus

import kotlin.comparisons.compareValues

class KidsTitleComparator(private val activity: KidsContentActivity) : Comparator<KidsContentActivity.KidsEntry> {
    override fun compare(o1: KidsContentActivity.KidsEntry, o2: KidsContentActivity.KidsEntry): Int {
        val k1 = activity.normalizar(o1.title())
        val k2 = activity.normalizar(o2.title())
        return compareValues(k1, k2)
    }
}
