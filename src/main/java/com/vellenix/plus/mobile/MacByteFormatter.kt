/*
 * Formats one byte as two uppercase hex digits: 10 gives 0A, -1 gives FF.
 */
package com.vellenix.plus.mobile

internal object MacByteFormatter : Function1<Byte, CharSequence> {
    override fun invoke(value: Byte): CharSequence = String.format("%02X", value)
}
