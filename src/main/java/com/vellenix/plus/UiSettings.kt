package com.vellenix.plus

import android.content.Context
import android.graphics.Color

/**
 * Cores de estado dos textos (status de pareamento, avisos) nas telas escuras da TV.
 * O context fica para quem quiser ler o tema; hoje as cores são fixas para fundo escuro.
 */
object UiSettings {
    fun textSecondary(context: Context): Int = Color.parseColor("#B3FFFFFF")

    fun warning(context: Context): Int = Color.parseColor("#FFC857")

    fun success(context: Context): Int = Color.parseColor("#4ADE80")

    fun danger(context: Context): Int = Color.parseColor("#FF6B6B")
}
