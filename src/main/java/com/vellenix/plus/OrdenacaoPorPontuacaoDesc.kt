/*
 * Orders Pairs by their Int second value, highest first, because o2 is compared before o1.
 */
package com.vellenix.plus

import kotlin.Pair

class OrdenacaoPorPontuacaoDesc<T> : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as Pair<*, Int>).second, (o1 as Pair<*, Int>).second)
}
