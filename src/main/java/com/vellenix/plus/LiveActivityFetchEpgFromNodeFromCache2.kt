/*
 * Keeps only EPG items with a positive start time and an end strictly after that start.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object LiveActivityFetchEpgFromNodeFromCache2 : Lambda<Boolean>(1), Function1<EPGItem, Boolean> {
    override fun invoke(item: EPGItem): Boolean =
        item.startTime > 0L && item.endTime > item.startTime
}
