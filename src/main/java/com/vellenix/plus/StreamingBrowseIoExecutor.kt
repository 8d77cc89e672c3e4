package com.vellenix.plus

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

    // Single background thread for the browse screen's repository queries.
    internal val streamingBrowseIoExecutor: ExecutorService by lazy {
        // One thread runs queries strictly in submission order; it is created on first use.
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "streaming-browse-io").apply {
                priority = Thread.NORM_PRIORITY
            }
        }
    }
