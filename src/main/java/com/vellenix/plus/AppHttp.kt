/*
 * Builds OkHttp clients that share one interceptor, which adds an app token header and a matching
 * Bearer Authorization header to requests whose path is /api or below it. Callers use the lazily
 * built shared client, or start from newBuilder to add their own settings; createClient only adds
 * timeouts on top of that builder.
 */
package com.vellenix.plus

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

object AppHttp {
    private const val HEADER_APP_TOKEN = "X-App-Token"
    private const val HEADER_AUTHORIZATION = "Authorization"

    private val appTokenInterceptor = Interceptor { chain ->
        val original = chain.request()
        val builder = original.newBuilder()

        if (shouldAttachAppToken(original)) {
            // A failing or blank token read gives an empty string, so the request goes out without
            // the headers instead of failing the call.
            val token = runCatching { BaseUrl.getAppToken().trim() }.getOrNull().orEmpty()
            if (token.isNotBlank()) {
                builder.header(HEADER_APP_TOKEN, token)
                builder.header(HEADER_AUTHORIZATION, "Bearer $token")
            }
        }

        chain.proceed(builder.build())
    }

    private fun shouldAttachAppToken(request: Request): Boolean {
        val path = request.url.encodedPath
        // Matches /api exactly or followed by a slash, so a path such as /apix gets no token
        // headers.
        return (path == "/api" || path.startsWith("/api/"))
    }

    val client: OkHttpClient by lazy {
        createClient()
    }

    fun newBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .addInterceptor(appTokenInterceptor)
            .retryOnConnectionFailure(true)
    }

    fun createClient(
        connectTimeoutSeconds: Long = 15,
        readTimeoutSeconds: Long = 20,
        writeTimeoutSeconds: Long = 20
    ): OkHttpClient {
        return newBuilder()
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
            .build()
    }

    fun requestBuilder(url: String): Request.Builder = Request.Builder().url(url)
}
