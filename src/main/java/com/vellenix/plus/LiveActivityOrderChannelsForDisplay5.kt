/*
 * Supplies an indexed channel's original list position as its sort key.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object LiveActivityOrderChannelsForDisplay5 : Lambda<Comparable<*>?>(1), Function1<IndexedValue<LiveItem>, Comparable<*>?> {
    override fun invoke(value: IndexedValue<LiveItem>): Comparable<*>? = value.index
}
