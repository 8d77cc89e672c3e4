/*
 * Builds a new OkHttpClient from AppHttp's builder on each invoke, with a 7-second connect timeout
 * and 10-second read and write timeouts.
 */
package com.vellenix.plus.mobile

import java.util.concurrent.TimeUnit
import kotlin.jvm.functions.Function0
import okhttp3.OkHttpClient

private object PanelHttpClient : Function0<OkHttpClient> {
    override fun invoke(): OkHttpClient {
        return AppHttp.newBuilder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
