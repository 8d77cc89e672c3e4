/*
 * Comparator that defers to a wrapped comparator and, only on a tie, orders SportGameItem elements
 * ascending by the value the activity's prioridadeJogoHome returns.
 */
package com.vellenix.plus

import java.util.Comparator

class PrioridadeJogoComparator<T>(
        private val comparator: Comparator<T>,
        private val activity: VxLauncherBridgeActivity
    ) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val base = comparator.compare(a, b)
            if (base != 0) return base
            val ia = a as SportGameItem
            val ib = b as SportGameItem
            return compareValues(activity.prioridadeJogoHome(ia), activity.prioridadeJogoHome(ib))
        }
    }
