/*
 * Formats a byte as two uppercase hex digits; -1 gives FF.
 */
package com.vellenix.plus

object DeviceMacHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
