/*
 * Formats one byte as two lowercase hex digits, e.g. -1 as "ff".
 */
package com.vellenix.plus

internal class LowerHexByteFormatter : Function1<Byte, CharSequence> {
    override fun invoke(b: Byte): CharSequence {
        return String.format("%02x", b)
    }
}
