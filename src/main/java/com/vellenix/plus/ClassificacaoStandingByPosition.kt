/*
 * Sorts standings by the integer value of their position text, ascending.
 */
package com.vellenix.plus

import com.vellenix.plus.ClassificacaoActivity.StandingItem

internal class ClassificacaoStandingByPosition : Comparator<StandingItem> {
    override fun compare(a: StandingItem, b: StandingItem): Int {
        // Non-numeric text such as "1º" becomes Int.MAX_VALUE and sorts last.
        val pa = a.posicao.toIntOrNull() ?: Int.MAX_VALUE
        val pb = b.posicao.toIntOrNull() ?: Int.MAX_VALUE
        return pa.compareTo(pb)
    }
}
