/*
 * Formats one byte as two uppercase hex digits, e.g. 10 becomes 0A.
 */
package com.vellenix.plus

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02X".format(it)
}
