/*
 * Formats one byte as two uppercase hex digits; a negative byte such as -1 gives FF.
 */
package com.vellenix.plus

internal object ByteParaHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02X".format(b)
}
