/*
 * STAND-IN (stubs/vpn) for the app's DNS VPN controller. The VPN is a device service: on a device
 * the system's VpnService would open the tunnel and answer DNS through the chosen profile. Here
 * nothing is opened and no DNS address named in the profiles is ever contacted; the calls only log,
 * so the callers (TheFullTvApp, DnsVpnBootReceiver) run.
 */
package com.vellenix.plus

import android.content.Context
import android.util.Log

object DnsVpnController {
    private const val TAG = "DnsVpnController"

    /** On a device: brings the saved VPN state (DnsVpnPreferences) back. Here: logs it. */
    fun restore(context: Context) {
        Log.i(TAG, "stand-in: restore (vpn_enabled=${DnsVpnPreferences.isVpnEnabled(context)}), nenhum túnel aberto")
    }

    /** On a device: starts the VPN service with the profile. Here: logs it. */
    fun startVpnBackground(context: Context, profile: DnsVpnProfile) {
        Log.i(TAG, "stand-in: VPN de DNS '${profile.name}' não é aberta neste host")
    }
}
