/*
 * Builds a new OkHttpClient from AppHttp.newBuilder() on each invocation.
 */
package com.vellenix.plus.mobile

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

internal object M3UCacheClientFactory {
    /**
     * callTimeout of 220 s bounds the whole call, which is longer than the 180 s allowed for a
     * single read.
     */
    operator fun invoke(): OkHttpClient = AppHttp.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .callTimeout(220, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(4, 3, TimeUnit.MINUTES))
        .build()
}
