/*
 * Rebuilds a license URL from integer segments each time it is called, and picks the netplay
 * server base, preferring the runtime value whenever that value is not blank.
 */
package com.vellenix.plus.mobile

import com.vellenix.plus.VxEndpointRuntime

object SystemEndpointVault {
    private val encodedSegment1 = intArrayOf(53, 8, 239, 202, 170, 194, 56, 25, 49)

    private val encodedSegment2 = intArrayOf(21, 231, 211, 169, 222, 110, 93, 41, 9)

    private val encodedSegment3 = intArrayOf(249, 132, 186, 129, 115, 67, 106, 18, 226)

    private val encodedSegment4 = intArrayOf(206, 168, 132, 158, 106, 88, 114, 11, 242)

    private val encodedSegment5 = intArrayOf(201)

    fun licenseEndpoint(): String {
        val encoded = IntArray(
            encodedSegment1.size +
                encodedSegment2.size +
                encodedSegment3.size +
                encodedSegment4.size +
                encodedSegment5.size
        )
        // offset walks the segments in declaration order, so the segment order fixes the character
        // order; the 9+9+9+9+1 values give 37 characters.
        var offset = 0
        for (value in encodedSegment1) encoded[offset++] = value
        for (value in encodedSegment2) encoded[offset++] = value
        for (value in encodedSegment3) encoded[offset++] = value
        for (value in encodedSegment4) encoded[offset++] = value
        for (value in encodedSegment5) encoded[offset++] = value
        // Each value is XORed with a mask taken from its index: index 0 gives 93, index 1 gives
        // 124, and index 9 gives 372 and 0xFF = 116.
        return String(
            CharArray(encoded.size) { index ->
                val mask = ((31 * index) + 93) and 0xFF
                (encoded[index] xor mask).toChar()
            }
        )
    }

    fun netplayServerBase(): String {
        // ifBlank falls back to the BaseUrl constant when the runtime value is empty or only
        // whitespace.
        return VxEndpointRuntime.NETPLAY_SERVER_BASE.ifBlank { com.vellenix.plus.BaseUrl.NETPLAY_SERVER_BASE }
    }
}
