/*
 * Each invoke builds a new single-thread executor whose worker thread is named series-metadata and
 * runs at minimum priority.
 */
package com.vellenix.plus

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object SeriesMetadataExecutor : Function0<ExecutorService> {
    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "series-metadata").apply {
                priority = Thread.MIN_PRIORITY
            }
        }
    }
}
