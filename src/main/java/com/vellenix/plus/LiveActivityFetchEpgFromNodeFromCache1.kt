/*
 * Converts a cached local EPG entry into an EPGItem, using an empty title when it is null and
 * leaving the fourth field empty.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object LiveActivityFetchEpgFromNodeFromCache1 : Lambda<EPGItem>(1), Function1<EPGCacheRepo.EPGItemLocal, EPGItem> {
    override fun invoke(local: EPGCacheRepo.EPGItemLocal): EPGItem =
        EPGItem(
            local.title ?: "",
            local.startTime,
            local.endTime,
            "",
        )
}
