/*
 * Tie-breaking comparator for LiveItems: when the previous comparator ties, the shorter name after
 * normCanal sorts first.
 */
package com.vellenix.plus

class OrdenacaoPorNomeNormalizado<T>(
    private val comparadorAnterior: java.util.Comparator<T>,
    private val activity: VxLauncherBridgeActivity
) : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        var resultado = comparadorAnterior.compare(o1, o2)
        if (resultado != 0) return resultado
        // Only lengths count: lengths 9 and 4 give a positive result, and equal lengths stay tied.
        resultado = compareValues(activity.normCanal((o1 as LiveItem).nome).length, activity.normCanal((o2 as LiveItem).nome).length)
        return resultado
    }
}
