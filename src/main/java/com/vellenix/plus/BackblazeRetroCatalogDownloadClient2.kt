/*
 * Builds a new OkHttp client on every call. It allows 7 s to connect, 15 s per write and 20 s per
 * read, caps each whole call at 25 s, and retries on connection failures.
 */
package com.vellenix.plus

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

private object BackblazeRetroCatalogDownloadClient2 :
    Function0<OkHttpClient> {
    override fun invoke(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
}
