package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Pedido de publicação do Engage (Google TV): republica a fila "Continuar assistindo" salva.
 * Registrado em TheFullTvApp para com.google.android.engage.action.PUBLISH_CONTINUATION.
 */
class GoogleTvEngageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        GoogleTvEngageManager.republishAsync(context)
    }
}
