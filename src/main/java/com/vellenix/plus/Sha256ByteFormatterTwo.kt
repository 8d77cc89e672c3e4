/*
 * Formats a byte as two lowercase hex digits; -1 gives ff.
 */
package com.vellenix.plus

object Sha256ByteFormatterTwo : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
