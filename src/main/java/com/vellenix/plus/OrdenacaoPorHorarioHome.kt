/*
 * Chained comparator that keeps the previous comparator's order and breaks only its ties, by the
 * activity's home sort time, ascending.
 */
package com.vellenix.plus

class OrdenacaoPorHorarioHome<T>(
    private val comparadorAnterior: java.util.Comparator<T>,
    private val activity: VxLauncherBridgeActivity
) : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        var resultado = comparadorAnterior.compare(o1, o2)
        if (resultado != 0) return resultado
        // Both elements are cast to SportGameItem; compareValues puts a null time first.
        resultado = compareValues(activity.horarioOrdenacaoHome(o1 as SportGameItem), activity.horarioOrdenacaoHome(o2 as SportGameItem))
        return resultado
    }
}
