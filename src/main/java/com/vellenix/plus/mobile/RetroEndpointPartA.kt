/*
 * Holds a fixed array of three hex string fragments and no logic.
 */
package com.vellenix.plus.mobile

object RetroEndpointPartA {
    val encodedEvenHex = arrayOf("9ec9f04be6", "6d107bea40", "e0c5")
}
