/*
 * Builds a new OkHttp client on each call from the shared app builder, with shorter timeouts: 8
 * seconds to connect and 10 to read and write.
 */
package com.vellenix.plus.mobile

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object AppAccentManagerHttpClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return AppHttp.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
