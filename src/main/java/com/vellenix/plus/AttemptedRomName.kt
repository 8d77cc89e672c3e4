/*
 * Maps a path string to its last name part, e.g. "/roms/a/game.zip" becomes "game.zip".
 */
package com.vellenix.plus

import java.io.File
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object AttemptedRomName : Lambda<CharSequence>(1), Function1<String, CharSequence> {
  override fun invoke(it: String): CharSequence = File(it).name
}
