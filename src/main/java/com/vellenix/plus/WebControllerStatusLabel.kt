/*
 * Turns a player number into a short label, e.g. 3 becomes "P3".
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object WebControllerStatusLabel : Lambda<CharSequence>(1), Function1<Int, CharSequence> {
  override fun invoke(it: Int): CharSequence = "P$it"
}
