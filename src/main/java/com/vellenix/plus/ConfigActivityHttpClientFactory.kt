/*
 * Builds a new OkHttpClient on every call, with an 8-second connect timeout and 12-second read and
 * write timeouts.
 */
package com.vellenix.plus

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object ConfigActivityHttpClientFactory : () -> OkHttpClient {
    override operator fun invoke(): OkHttpClient {
        return OkHttpClient.Builder().connectTimeout(8L, TimeUnit.SECONDS).readTimeout(12L, TimeUnit.SECONDS)
            .writeTimeout(12L, TimeUnit.SECONDS).build()
    }
}
