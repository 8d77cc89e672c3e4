/*
 * Orders leagues by the competitionPriority of their names, ascending; equal priorities compare as
 * 0, which leaves the tie to a chained comparator.
 */
package com.vellenix.plus

import com.vellenix.plus.ClassificacaoActivity.LeagueInfo

internal class ClassificacaoLeagueByPriority : Comparator<LeagueInfo> {
    override fun compare(a: LeagueInfo, b: LeagueInfo): Int {
        return FootballGameSettings.competitionPriority(a.nome).compareTo(FootballGameSettings.competitionPriority(b.nome))
    }
}
