/*
 * Builds a new OkHttpClient from AppHttp.newBuilder() on each call, with a 12 s connect timeout, a
 * 90 s read timeout and a 20 s write timeout.
 */
package com.vellenix.plus

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

private object EmulatorHttpClient : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = AppHttp.newBuilder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).build()
}
