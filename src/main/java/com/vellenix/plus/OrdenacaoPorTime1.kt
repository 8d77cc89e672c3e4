/*
 * Chained comparator that breaks the previous comparator's ties by time1, ignoring case through
 * lowercasing with the default locale.
 */
package com.vellenix.plus

import java.util.Locale

class OrdenacaoPorTime1<T>(
    private val comparadorAnterior: java.util.Comparator<T>
) : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        var resultado = comparadorAnterior.compare(o1, o2)
        if (resultado != 0) return resultado
        // For example, "Flamengo" sorts before "palmeiras"; an element that is not a SportGameItem
        // makes the cast throw.
        resultado = compareValues((o1 as SportGameItem).time1.lowercase(Locale.getDefault()), (o2 as SportGameItem).time1.lowercase(Locale.getDefault()))
        return resultado
    }
}
