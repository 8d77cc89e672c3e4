/*
 * Accepts only regular files longer than 16 bytes; directories, missing files and tiny files are
 * rejected.
 */
package com.vellenix.plus

import java.io.File
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object RomCandidateFileFilter : Lambda<Boolean>(1), Function1<File, Boolean> {
  override fun invoke(it: File): Boolean = it.isFile && it.length() > 16L
}
