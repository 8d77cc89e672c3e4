/*
 * Each call builds a new OkHttp client from AppHttp's builder with 12-second connect, 90-second
 * read and 20-second write timeouts.
 */
package com.vellenix.plus

import java.util.concurrent.TimeUnit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import okhttp3.OkHttpClient

internal object NativeGameHttpClient : Lambda<OkHttpClient>(0), Function0<OkHttpClient> {
  override fun invoke(): OkHttpClient = AppHttp.newBuilder()
      .connectTimeout(12, TimeUnit.SECONDS)
      .readTimeout(90, TimeUnit.SECONDS)
      .writeTimeout(20, TimeUnit.SECONDS)
      .build()
}
