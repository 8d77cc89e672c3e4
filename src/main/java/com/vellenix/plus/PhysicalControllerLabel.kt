/*
 * Formats a device-id-to-player-number entry as "P<number> <device name>".
 */
package com.vellenix.plus

import android.view.InputDevice
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object PhysicalControllerLabel : Lambda<CharSequence>(1), Function1<Map.Entry<Int, Int>, CharSequence> {
  override fun invoke(entry: Map.Entry<Int, Int>): CharSequence {
      // A missing device or blank name falls back to "Gamepad", e.g. key 5, value 2 gives "P2
      // Gamepad".
      val name = InputDevice.getDevice(entry.key)?.name.orEmpty().ifBlank { "Gamepad" }
      return "P${entry.value} $name"
  }
}
