/*
 * Keeps a category name only when it has at least one non-whitespace character.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object LiveActivityMontarCategoriasFinais2 : Lambda<Boolean>(1), Function1<String, Boolean> {
    override fun invoke(s: String): Boolean = !s.isBlank()
}
