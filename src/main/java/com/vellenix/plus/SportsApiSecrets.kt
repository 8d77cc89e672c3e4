/*
 * Exposes a base URL and a token stored as hex text, decoding each one on every call through
 * decodeHex.
 */
package com.vellenix.plus

import kotlin.text.Charsets

object SportsApiSecrets {
    // Stored hex-encoded and decoded at runtime.
    private const val DEFAULT_BASE_HEX = "68747470733a2f2f6675742e6e78636c6f75642e73697465"
    private const val DEFAULT_TOKEN_HEX = "74546e616f76617a616837386c6c74686566756c6c"

    @JvmStatic
    fun defaultBaseUrl(): String = decodeHex(DEFAULT_BASE_HEX)

    @JvmStatic
    fun defaultToken(): String = decodeHex(DEFAULT_TOKEN_HEX)

    private fun decodeHex(value: String): String {
        // An odd length can't split into byte pairs, so it yields an empty string.
        if (value.length % 2 != 0) return ""
        return try {
            val bytes = ByteArray(value.length / 2)
            var i = 0
            var j = 0
            while (i < value.length) {
                val high = Character.digit(value[i], 16)
                val low = Character.digit(value[i + 1], 16)
                // Character.digit returns -1 for a non-hex character, so any such character
                // empties the whole result.
                if (high < 0 || low < 0) return ""
                // Each pair becomes one byte with the high nibble first: "a","f" gives (10 shl 4)
                // or 15 = 0xAF.
                bytes[j] = ((high shl 4) or low).toByte()
                i += 2
                j++
            }
            String(bytes, Charsets.UTF_8)
        } catch (e: Throwable) {
            ""
        }
    }
}
