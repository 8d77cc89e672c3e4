package com.vellenix.plus

/**
 * Tie-breaking comparator for LiveItems: when the previous comparator ties, the shorter name after
 * semQualidadeCanal sorts first.
 */
class OrdenacaoPorNomeSemQualidade<T>(
    private val comparadorAnterior: java.util.Comparator<T>,
    private val activity: VxLauncherBridgeActivity
) : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        var resultado = comparadorAnterior.compare(o1, o2)
        if (resultado != 0) return resultado
        // Only lengths are compared: lengths 5 and 8 give a negative result, and equal lengths
        // stay tied.
        resultado = compareValues(activity.semQualidadeCanal((o1 as LiveItem).nome).length, activity.semQualidadeCanal((o2 as LiveItem).nome).length)
        return resultado
    }
}
