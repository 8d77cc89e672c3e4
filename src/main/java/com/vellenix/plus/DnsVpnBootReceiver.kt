package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

/**
 * Reconecta a VPN de DNS ao reiniciar o aparelho ou atualizar o app.
 * So reabre se o usuario mantinha a VPN e a reconexao automatica ativas; ignora Fire TV.
 */
class DnsVpnBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        // A failed detection counts as not Fire TV.
        val isFireTv = runCatching { TvPerformanceProfiles.detect(context).fireTv }.getOrDefault(false)
        if (isFireTv) return

        if (!DnsVpnPreferences.isVpnEnabled(context)) return
        if (!DnsVpnPreferences.isAutoReconnect(context)) return
        // A non-null result means user consent is required, and a receiver cannot show that
        // dialog, so the reconnect is skipped.
        if (VpnService.prepare(context) != null) return

        DnsVpnController.startVpnBackground(context, DnsVpnPreferences.loadProfile(context))
    }
}
