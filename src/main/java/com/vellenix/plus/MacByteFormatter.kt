/*
 * Formats a byte as two uppercase hex digits: 10 gives 0A, and -1 gives FF.
 */
package com.vellenix.plus

internal object MacByteFormatter : kotlin.jvm.functions.Function1<Byte, CharSequence> {
            override fun invoke(b: Byte): CharSequence {
                return String.format("%02X", b)
            }
        }
