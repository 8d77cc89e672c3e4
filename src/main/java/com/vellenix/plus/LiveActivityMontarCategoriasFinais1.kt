/*
 * Trims surrounding whitespace from a category name before further filtering.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object LiveActivityMontarCategoriasFinais1 : Lambda<String>(1), Function1<String, String> {
    override fun invoke(s: String): String = s.trim()
}
