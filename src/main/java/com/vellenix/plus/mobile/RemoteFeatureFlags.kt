package com.vellenix.plus.mobile

import android.content.Context
import com.vellenix.plus.RenewFeatureGate

/**
 * Botões da Home ligados/desligados pelo painel: Renovar (RenewFeatureGate, vindo da
 * configuração do painel) e Jogos Retro (RetroAccessManager, consultado online).
 */
object RemoteFeatureFlags {

    data class Flags(
        val renewEnabled: Boolean,
        val retroEnabled: Boolean
    )

    /** O callback roda na thread principal; sem internet valem os últimos valores salvos. */
    fun refresh(context: Context, callback: (Flags) -> Unit) {
        val app = context.applicationContext
        RetroAccessManager.refresh(app) { retroEnabled ->
            callback(Flags(RenewFeatureGate.isEnabled(app), retroEnabled))
        }
    }
}
