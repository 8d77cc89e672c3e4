/*
 * Breaks ties left by an earlier game comparator by the normalized league name, so leagues whose
 * names normalize alike group together.
 */
package com.vellenix.plus

import com.vellenix.plus.ClassificacaoActivity.GameItem

internal class ClassificacaoGamesByNormalizedLeague(
    private val previous: Comparator<GameItem>
) : Comparator<GameItem> {
    override fun compare(a: GameItem, b: GameItem): Int {
        val previousComparison = previous.compare(a, b)
        return if (previousComparison != 0) previousComparison else {
            // Plain String compareTo orders by character code, not by locale collation.
            FootballGameSettings.normalize(a.liga).compareTo(FootballGameSettings.normalize(b.liga))
        }
    }
}
