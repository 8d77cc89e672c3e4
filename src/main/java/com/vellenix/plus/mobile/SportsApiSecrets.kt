/*
 * Supplies a default base URL by decoding a hex constant into UTF-8 text each time it is called.
 */
package com.vellenix.plus.mobile

object SportsApiSecrets {

    private const val DEFAULT_BASE_HEX = "68747470733a2f2f6675742e6e78636c6f75642e73697465"

    @JvmStatic
    fun defaultBaseUrl(): String {
        return decodeHex(DEFAULT_BASE_HEX)
    }

    /**
     * Each pair of hex digits becomes one byte, high digit shifted left 4 and ORed with the low
     * one; for example, "4a" gives 4×16+10=74. An odd length, a non-hex character or any thrown
     * error returns an empty string.
     */
    private fun decodeHex(value: String): String {
        if (value.length % 2 != 0) return ""
        return try {
            val data = ByteArray(value.length / 2)
            var index = 0
            var byteIndex = 0
            while (index < value.length) {
                val high = Character.digit(value[index], 16)
                val low = Character.digit(value[index + 1], 16)
                if (high < 0 || low < 0) return ""
                data[byteIndex] = ((high shl 4) or low).toByte()
                index += 2
                byteIndex++
            }
            String(data, Charsets.UTF_8)
        } catch (e: Throwable) {
            ""
        }
    }
}
