/*
 * Builds a new single-threaded executor with an unbounded queue on each call, so its tasks run one
 * at a time, in submission order.
 */
package com.vellenix.plus

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object SearchExecutorProvider : () -> ThreadPoolExecutor {
    override fun invoke(): ThreadPoolExecutor {
        return ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue<Runnable>(),
        ThreadFactory { runnable ->
            Thread(runnable, "google-tv-search-fast").apply {
                // Set explicitly so the thread does not inherit the creating thread's priority.
                priority = Thread.NORM_PRIORITY
            }
        }
        )
    }
}
