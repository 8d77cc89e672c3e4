/*
 * Orders Int-to-Int map entries by value, ascending; compareValues places a null entry or value
 * first.
 */
package com.vellenix.plus

import java.util.Comparator
import kotlin.comparisons.compareValues

class ControllerByValueComparator<T> : Comparator<MutableMap.MutableEntry<Int, Int>> {
      override fun compare(
          a: MutableMap.MutableEntry<Int, Int>?,
          b: MutableMap.MutableEntry<Int, Int>?
      ): Int = compareValues(a?.value, b?.value)
}
