package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Tela de canais ao vivo aberta pelos botões "Canais"/"Ao vivo" da home, dos cabeçalhos e dos
 * comandos remotos: a lista de canais por categoria (LiveActivity).
 */
object ChannelScreenRouter {

    fun intent(context: Context): Intent = Intent(context, LiveActivity::class.java)

    fun open(activity: Activity) {
        activity.startActivity(intent(activity))
    }
}
