/*
 * Holds a second fixed array of three hex string fragments.
 */
package com.vellenix.plus.mobile

object RetroEndpointPartB {
    val encodedOddHex = arrayOf("8f79c9c5a0", "aad221c807", "0e64")
}
