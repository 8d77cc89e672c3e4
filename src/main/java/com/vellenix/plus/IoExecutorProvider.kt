/*
 * Each call creates a new single-thread executor whose worker is named streaming-browse-io and
 * runs at normal priority.
 */
package com.vellenix.plus

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object IoExecutorProvider : () -> ExecutorService {
    override fun invoke(): ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "streaming-browse-io").apply { priority = Thread.NORM_PRIORITY } }
}
