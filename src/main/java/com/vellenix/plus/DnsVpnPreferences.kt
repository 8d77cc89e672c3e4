/*
 * Stores the VPN on/off flag, an auto-reconnect flag and one DNS profile in private shared
 * preferences, checking IPv4 addresses both when writing and when reading. Every change to the
 * enabled flag or to the profile also stamps a revision time. activateProfile and disable write
 * synchronously and report whether the write succeeded, while the other writers save
 * asynchronously. loadProfile maps a stored address pair back to a matching preset, and
 * configurationFingerprint joins the flag and the loaded profile into one comparable string.
 */
package com.vellenix.plus

import android.content.Context
import android.content.SharedPreferences

object DnsVpnPreferences {
    private const val PREFS = "dns_vpn_prefs"
    private const val KEY_VPN_ENABLED = "vpn_enabled"
    private const val KEY_AUTO_RECONNECT = "auto_reconnect"
    private const val KEY_PROFILE_NAME = "profile_name"
    private const val KEY_PROFILE_DNS1 = "profile_dns1"
    private const val KEY_PROFILE_DNS2 = "profile_dns2"
    private const val KEY_PROFILE_REVISION = "profile_revision"

    /**
     * Goes through the application context, so every caller context reaches the same preferences
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isVpnEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VPN_ENABLED, false)

    fun setVpnEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_VPN_ENABLED, enabled)
            .putLong(KEY_PROFILE_REVISION, System.currentTimeMillis())
            .apply()
    }

    fun isAutoReconnect(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_RECONNECT, false)

    /**
     * This is the only writer that leaves the revision stamp unchanged.
     */
    fun setAutoReconnect(context: Context, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_AUTO_RECONNECT, enabled)
            .apply()
    }

    fun saveProfile(context: Context, profile: DnsVpnProfile) {
        val normalized = sanitize(profile)
        prefs(context).edit()
            .putString(KEY_PROFILE_NAME, normalized.name)
            .putString(KEY_PROFILE_DNS1, normalized.dns1)
            .putString(KEY_PROFILE_DNS2, normalized.dns2)
            .putLong(KEY_PROFILE_REVISION, System.currentTimeMillis())
            .apply()
    }

    /**
     * Profile and enabled flag go into a single commit, so they change together; the result is
     * false if the write to storage fails.
     */
    fun activateProfile(context: Context, profile: DnsVpnProfile): Boolean {
        val normalized = sanitize(profile)
        return prefs(context).edit()
            .putString(KEY_PROFILE_NAME, normalized.name)
            .putString(KEY_PROFILE_DNS1, normalized.dns1)
            .putString(KEY_PROFILE_DNS2, normalized.dns2)
            .putBoolean(KEY_VPN_ENABLED, true)
            .putLong(KEY_PROFILE_REVISION, System.currentTimeMillis())
            .commit()
    }

    fun disable(context: Context): Boolean {
        return prefs(context).edit()
            .putBoolean(KEY_VPN_ENABLED, false)
            .putLong(KEY_PROFILE_REVISION, System.currentTimeMillis())
            .commit()
    }

    fun loadProfile(context: Context): DnsVpnProfile {
        val name = prefs(context)
            .getString(KEY_PROFILE_NAME, DnsVpnProfile.DEFAULT.name)
            .orEmpty()
            .trim()
        val dns1 = prefs(context)
            .getString(KEY_PROFILE_DNS1, DnsVpnProfile.DEFAULT.dns1)
            .orEmpty()
            .trim()
        val dns2 = prefs(context)
            .getString(KEY_PROFILE_DNS2, DnsVpnProfile.DEFAULT.dns2)
            .orEmpty()
            .trim()
        // An invalid stored primary address discards the whole stored profile, name included, and
        // falls back to the Google preset.
        if (!isValidIpv4(dns1)) return DnsVpnProfile.DEFAULT

        val saved = DnsVpnProfile(
            name = name.ifBlank { DnsVpnProfile.DEFAULT.name },
            dns1 = dns1,
            dns2 = dns2.takeIf { isValidIpv4(it) }.orEmpty()
        )
        return DnsVpnProfile.ALL.firstOrNull { preset ->
            preset.dns1 == saved.dns1 && preset.dns2 == saved.dns2
        } ?: saved
    }

    fun configurationFingerprint(context: Context): String {
        val enabled = if (isVpnEnabled(context)) 1 else 0
        val profile = loadProfile(context)
        return "$enabled|${profile.dns1}|${profile.dns2}|${profile.name.lowercase()}"
    }

    private fun sanitize(profile: DnsVpnProfile): DnsVpnProfile {
        val primary = profile.dns1.trim().takeIf { isValidIpv4(it) } ?: DnsVpnProfile.DEFAULT.dns1
        val secondary = profile.dns2.trim().takeIf { isValidIpv4(it) }.orEmpty()
        return DnsVpnProfile(
            name = profile.name.trim().ifBlank { "DNS personalizado" },
            dns1 = primary,
            dns2 = secondary
        )
    }

    private fun isValidIpv4(value: String): Boolean {
        val parts = value.trim().split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotBlank() &&
                part.length <= 3 &&
                part.all { it.isDigit() } &&
                (part.toIntOrNull() ?: -1) in 0..255
        }
    }
}
