/*
 * Breaks ties left by an earlier league comparator with a supplied comparator on league names.
 */
package com.vellenix.plus

import com.vellenix.plus.ClassificacaoActivity.LeagueInfo

internal class ClassificacaoLeagueByPriorityThenName(
    private val previous: Comparator<LeagueInfo>,
    private val comparator: Comparator<String?>
) : Comparator<LeagueInfo> {
    override fun compare(a: LeagueInfo, b: LeagueInfo): Int {
        val previousComparison = previous.compare(a, b)
        return if (previousComparison != 0) previousComparison else {
            // Reached only when the earlier comparator returns 0; the supplied comparator alone
            // decides how names order.
            comparator.compare(a.nome, b.nome)
        }
    }
}
