package com.vellenix.plus

import android.app.Activity
import android.content.Intent
import java.util.Locale

/**
 * Volta das telas de catálogo/detalhes: para a home (pela ponte VxLauncherBridgeActivity) ou para o
 * catálogo de origem. CLEAR_TOP traz de volta a tela que já está na pilha em vez de empilhar outra.
 */
object NavigationHomeHelper {

    fun goHome(activity: Activity) {
        try {
            activity.startActivity(
                Intent(activity, VxLauncherBridgeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } catch (_: Exception) {
        }
        activity.finish()
    }

    fun goCatalog(activity: Activity, section: String, categoryName: String, position: Int) {
        val target = when (section.trim().lowercase(Locale.getDefault())) {
            "movies", "filmes" -> MoviesActivity::class.java
            "series", "séries" -> SeriesActivity::class.java
            else -> null
        }
        if (target == null) {
            goHome(activity)
            return
        }
        try {
            activity.startActivity(
                Intent(activity, target)
                    .putExtra("category", categoryName)
                    .putExtra(if (target == MoviesActivity::class.java) "movie_pos" else "series_pos", position.coerceAtLeast(0))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        } catch (_: Exception) {
        }
        activity.finish()
    }
}
