/*
 * Deferred action that opens the internal player at one position of the movie page list, doing
 * nothing when the position is outside it.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class AbrirPlayerLambda(
    private val pos: Int, private val activity: MoviesActivity, private val catAtual: String
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() { if (pos in activity.filmesListaPage.indices) activity.abrirPlayerInterno(pos, catAtual) }
}
