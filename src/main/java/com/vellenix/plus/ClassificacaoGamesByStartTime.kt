/*
 * Breaks ties left by an earlier game comparator by start time, which the activity parses from
 * each game.
 */
package com.vellenix.plus

import com.vellenix.plus.ClassificacaoActivity.GameItem

internal class ClassificacaoGamesByStartTime(
    private val previous: Comparator<GameItem>,
    private val activity: ClassificacaoActivity
) : Comparator<GameItem> {
    override fun compare(a: GameItem, b: GameItem): Int {
        val previousComparison = previous.compare(a, b)
        return if (previousComparison != 0) previousComparison else {
            // A null start time counts as Long.MAX_VALUE, so that game sorts after every game with
            // a known time, and two such games stay tied.
            val ta = activity.parseInicioJogoEsporte(a) ?: Long.MAX_VALUE
            val tb = activity.parseInicioJogoEsporte(b) ?: Long.MAX_VALUE
            ta.compareTo(tb)
        }
    }
}
