/*
 * Formats one byte as two uppercase hex digits, e.g. -1 as "FF".
 */
package com.vellenix.plus

internal class UpperHexByteFormatter : Function1<Byte, CharSequence> {
    override fun invoke(b: Byte): CharSequence {
        return String.format("%02X", b)
    }
}
