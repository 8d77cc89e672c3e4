package com.vellenix.plus

import android.app.Activity

/**
 * Voltar seguro: com outra tela do app por baixo só fecha esta; aberta sozinha (launcher, link)
 * leva ao catálogo de origem ou à home, para o Voltar não sair do app.
 */
object SafeBackNavigator {

    fun closeOrOpenHome(
        activity: Activity,
        returnSection: String,
        currentCategoryName: String,
        returnPosition: Int
    ) {
        if (!activity.isTaskRoot) {
            activity.finish()
            return
        }
        NavigationHomeHelper.goCatalog(activity, returnSection, currentCategoryName, returnPosition)
    }
}
