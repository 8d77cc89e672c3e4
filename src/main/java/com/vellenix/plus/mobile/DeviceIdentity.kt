/*
 * Produces a stable device identifier in MAC-address form. It tries, in order, the "mac" stored in
 * the UserDB record, then the hardware address of a wlan0 or eth0 interface, then the Android ID.
 * Every source passes through normalizeMac, so callers always get uppercase hex pairs separated by
 * colons once there are at least 12 hex digits.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.util.Collections

object DeviceIdentity {

    @JvmStatic
    fun normalizedMac(context: Context): String {
        val fromDb = try {
            UserDB(context).get()?.get("mac")?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }

        val normalizedDb = normalizeMac(fromDb)

        // A stored value wins, so the identifier stays the same even if the network interfaces
        // change.
        if (normalizedDb.isNotBlank()) return normalizedDb

        val fromNetwork = normalizeMac(readHardwareMac())
        if (fromNetwork.isNotBlank()) return fromNetwork

        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        // The Android ID is hex, so it also becomes MAC-shaped, from its first 12 hex digits.
        return normalizeMac(androidId)
    }

    @JvmStatic
    fun normalizeMac(raw: String?): String {
        val clean = raw
            .orEmpty()
            .trim()
            .replace(Regex("[^A-Fa-f0-9]"), "")
            .uppercase()

        // Removes every non-hex character and uppercases the rest. Fewer than 12 digits are
        // returned ungrouped, for example "ab-cd" becomes "ABCD". Otherwise the first 12 are
        // grouped, so "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF".
        if (clean.length < 12) return clean

        return clean
            .take(12)
            .chunked(2)
            .joinToString(":")
    }

    private fun readHardwareMac(): String {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())

            interfaces.forEach { networkInterface ->
                val name = networkInterface.name?.lowercase().orEmpty()

                // Only the wlan0 and eth0 interfaces are considered; any other interface is
                // skipped.
                if (name != "wlan0" && name != "eth0") return@forEach

                val bytes = networkInterface.hardwareAddress ?: return@forEach

                if (bytes.isEmpty()) return@forEach

                // Endereço só com zeros não serve como identificador.
                if (bytes.all { it == 0.toByte() }) return@forEach

                val mac = bytes.joinToString(":") { byte ->
                    "%02X".format(byte)
                }

                // These two fixed addresses are also rejected as identifiers, and the scan moves
                // on to the next interface.
                if (mac == "02:00:00:00:00:00" || mac == "00:00:00:00:00:00") {
                    return@forEach
                }

                // Returns from readHardwareMac itself, not just from the lambda, so the first
                // usable interface wins.
                return mac
            }

            ""
        } catch (_: Exception) {
            ""
        }
    }
}
