/*
 * Comparator that defers to a wrapped comparator and, only on a tie, puts first the LiveItem whose
 * nome is shorter after the activity's normCanal.
 */
package com.vellenix.plus

import java.util.Comparator

class NormCanalComparator<T>(
        private val comparator: Comparator<T>,
        private val activity: VxLauncherBridgeActivity
    ) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val base = comparator.compare(a, b)
            if (base != 0) return base
            val ia = a as LiveItem
            val ib = b as LiveItem
            return compareValues(activity.normCanal(ia.nome).length, activity.normCanal(ib.nome).length)
        }
    }
