package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.VpnService
import android.view.View
import android.widget.Toast

/**
 * Botão de VPN de DNS da home: liga/desliga a VPN com o perfil salvo (DnsVpnPreferences) pelo
 * DnsVpnController. Ligar pede antes a permissão de VPN do sistema quando ela ainda não foi dada.
 */
class HomeVpnUiDelegate(private val activity: Activity) {

    companion object {
        private const val REQ_VPN_PREPARE = 9102
        private const val PREFS = "dns_vpn_prefs"
    }

    private var button: View? = null
    private var listening = false

    // Mudanças feitas nas configurações ou no boot também atualizam o botão.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        activity.runOnUiThread { refresh() }
    }

    fun bindButton(view: View?) {
        button = view
        view?.setOnClickListener { toggle() }
        refresh()
    }

    private fun refresh() {
        val b = button ?: return
        val enabled = DnsVpnPreferences.isVpnEnabled(activity)
        b.isSelected = enabled
        b.isActivated = enabled
        b.contentDescription = if (enabled) "VPN ligada" else "VPN desligada"
    }

    private fun toggle() {
        if (DnsVpnPreferences.isVpnEnabled(activity)) {
            DnsVpnPreferences.disable(activity)
            // Com o estado salvo desligado, restore fecha o túnel.
            try { DnsVpnController.restore(activity.applicationContext) } catch (_: Exception) {}
            toast("VPN desligada")
            refresh()
            return
        }
        val prepare = try { VpnService.prepare(activity) } catch (_: Exception) { null }
        if (prepare != null) {
            try {
                activity.startActivityForResult(prepare, REQ_VPN_PREPARE)
            } catch (_: Exception) {
                toast("Não foi possível abrir a permissão de VPN")
            }
            return
        }
        enable()
    }

    private fun enable() {
        val profile = DnsVpnPreferences.loadProfile(activity)
        if (!DnsVpnPreferences.activateProfile(activity, profile)) {
            toast("Não foi possível salvar a VPN")
            return
        }
        try { DnsVpnController.startVpnBackground(activity.applicationContext, profile) } catch (_: Exception) {}
        toast("VPN ligada: ${profile.name}")
        refresh()
    }

    /** true quando o resultado era o pedido de permissão de VPN feito aqui. */
    fun handleActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != REQ_VPN_PREPARE) return false
        if (resultCode == Activity.RESULT_OK) enable() else toast("Permissão de VPN negada")
        return true
    }

    fun onResume() {
        if (!listening) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsListener)
            listening = true
        }
        refresh()
    }

    fun onPause() {
        if (listening) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsListener)
            listening = false
        }
    }

    fun release() {
        onPause()
        button?.setOnClickListener(null)
        button = null
    }

    private fun toast(msg: String) {
        try { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
    }
}
