/*
 * Chained comparator that breaks the previous comparator's ties by competition name, ignoring case
 * through lowercasing with the default locale.
 */
package com.vellenix.plus

import java.util.Locale

class OrdenacaoPorCompeticao<T>(
    private val comparadorAnterior: java.util.Comparator<T>
) : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        var resultado = comparadorAnterior.compare(o1, o2)
        if (resultado != 0) return resultado
        // For example, "Serie A" and "serie a" stay tied; an element that is not a SportGameItem
        // makes the cast throw.
        resultado = compareValues((o1 as SportGameItem).competicao.lowercase(Locale.getDefault()), (o2 as SportGameItem).competicao.lowercase(Locale.getDefault()))
        return resultado
    }
}
