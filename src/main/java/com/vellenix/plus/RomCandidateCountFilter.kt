/*
 * Keeps file-and-count pairs whose count is positive, so zero or negative counts are dropped.
 */
package com.vellenix.plus

import java.io.File
import kotlin.Pair
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object RomCandidateCountFilter : Lambda<Boolean>(1), Function1<Pair<File, Int>, Boolean> {
  override fun invoke(it: Pair<File, Int>): Boolean = it.second > 0
}
