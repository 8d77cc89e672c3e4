/*
 * Breaks ties left by an earlier game comparator by league priority, so a chain of these classes
 * builds a multi-key game ordering.
 */
package com.vellenix.plus

import com.vellenix.plus.ClassificacaoActivity.GameItem

internal class ClassificacaoGamesByLeaguePriority(
    private val previous: Comparator<GameItem>
) : Comparator<GameItem> {
    override fun compare(
        a: GameItem,
        b: GameItem
    ): Int {
        val previousComparison = previous.compare(a, b)
        return if (previousComparison != 0) previousComparison else {
            // Ascending: the game whose league gets the smaller competitionPriority result sorts
            // first.
            FootballGameSettings.competitionPriority(a.liga).compareTo(FootballGameSettings.competitionPriority(b.liga))
        }
    }
}
