/*
 * Supplies a category row's bucket value as a sort key when ordering categories.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object LiveActivityMontarCategoriasFinaisCategoriasOrdenadas3 : Lambda<Comparable<*>?>(1), Function1<LiveActivity.CategoriaSortRow, Comparable<*>?> {
    override fun invoke(row: LiveActivity.CategoriaSortRow): Comparable<*>? = row.bucket
}
