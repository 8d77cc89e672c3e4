package com.vellenix.plus

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView

/**
 * Estado de carregamento dos pôsteres dos cards: fundo escuro enquanto a imagem carrega,
 * nada quando ela chega e a capa padrão (tmdb_placeholder) quando falha.
 */
object PremiumCardLoaderHelper {

    private fun loadingBackground(img: ImageView): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = 18f * img.resources.displayMetrics.density
            setColor(Color.rgb(17, 17, 17))
        }
    }

    fun show(img: ImageView?) {
        val v = img ?: return
        try { v.background = loadingBackground(v) } catch (_: Exception) {}
    }

    fun hide(img: ImageView?) {
        val v = img ?: return
        try { v.background = null } catch (_: Exception) {}
    }

    fun fail(img: ImageView?) {
        val v = img ?: return
        try {
            v.background = null
            v.setImageResource(R.drawable.tmdb_placeholder)
        } catch (_: Exception) {
        }
    }
}
