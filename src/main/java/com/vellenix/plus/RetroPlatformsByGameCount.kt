/*
 * Sorts retro platforms by gameCount descending, because o2 is compared against o1, so 40 comes
 * before 12.
 */
package com.vellenix.plus

import kotlin.comparisons.compareValues

class RetroPlatformsByGameCount : Comparator<KidsContentActivity.RetroPlatform> {
    override fun compare(o1: KidsContentActivity.RetroPlatform, o2: KidsContentActivity.RetroPlatform): Int {
        return compareValues(o2.gameCount, o1.gameCount)
    }
}
