/*
 * Builds a device identifier in colon-separated MAC form from the first non-blank source: the
 * stored value, a network interface address, then the Android ID. Every source passes through
 * normalizeMac, so each comes out in one format when it has at least 12 hex digits.
 */
package com.vellenix.plus

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/** Identificador no formato MAC: o salvo no UserDB, o de hardware ou, por ultimo, o ANDROID_ID. */
object DeviceIdentity {
    @JvmStatic
    fun normalizedMac(context: Context): String {
        val saved = try {
            UserDB.getInstance(context).get()?.get("mac").orEmpty().trim()
        } catch (_: Exception) {
            ""
        }
        return normalizeMac(saved)
            .ifBlank { normalizeMac(readHardwareMac()) }
            .ifBlank { normalizeMac(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)) }
    }

    @JvmStatic
    fun normalizeMac(raw: String?): String {
        // Example: "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF" and then "AA:BB:CC:DD:EE:FF"; fewer
        // than 12 hex digits, such as "abc", come back as "ABC" without colons.
        val clean = raw.orEmpty().trim().replace(Regex("[^A-Fa-f0-9]"), "").uppercase(Locale.US)
        if (clean.length < 12) return clean
        return clean.take(12).chunked(2).joinToString(":")
    }

    private fun readHardwareMac(): String {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { iface ->
                val name = iface.name?.lowercase(Locale.US).orEmpty()
                if (name != "wlan0" && name != "eth0") return@forEach
                val bytes = iface.hardwareAddress ?: return@forEach
                // This return leaves readHardwareMac from inside forEach, so the first of wlan0 or
                // eth0 with an address wins; masking with 0xff turns a byte of -1 into "FF".
                if (bytes.isNotEmpty()) return bytes.joinToString(":") { "%02X".format(it.toInt() and 0xff) }
            }
            ""
        } catch (_: Exception) {
            ""
        }
    }
}
