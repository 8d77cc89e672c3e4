/*
 * Builds an OkHttpClient from AppHttp's builder with a 7 s connect timeout and 10 s read and write
 * timeouts.
 */
package com.vellenix.plus.mobile

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object PanelHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return AppHttp.newBuilder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
