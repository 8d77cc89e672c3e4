/*
 * Each invocation builds a new single-thread executor on a normal-priority thread named kids-io.
 */
package com.vellenix.plus

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val IoExecutor: () -> ExecutorService = {
    Executors.newSingleThreadExecutor { r ->
        Thread(r, "kids-io").apply { priority = Thread.NORM_PRIORITY }
    }
}
