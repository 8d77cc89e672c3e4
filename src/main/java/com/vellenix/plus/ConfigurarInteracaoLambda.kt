/*
 * Deferred action that reloads one category's movies from the database, always passing true as the
 * second argument.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class ConfigurarInteracaoLambda(
    private val activity: MoviesActivity, private val cat: String
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() { activity.carregarFilmesCategoriaDoDb(cat, true) }
}
