/*
 * Formats a byte as two lowercase hex digits; 10 gives 0a.
 */
package com.vellenix.plus

object Sha256ByteFormatterOne : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
