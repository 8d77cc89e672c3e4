/*
 * Each invoke builds a new single-thread executor whose worker thread is named series-io and runs
 * at normal priority.
 */
package com.vellenix.plus

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object SeriesIoExecutor : Function0<ExecutorService> {
    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "series-io").apply {
                priority = Thread.NORM_PRIORITY
            }
        }
    }
}
