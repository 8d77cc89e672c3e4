/*
 * Builds the app's OkHttp clients from one base builder. That builder adds a network interceptor
 * that strips token headers from requests whose URL passes the retro API check. The shared client
 * is created lazily once, while createClient and newBuilder give separate clients with the same
 * interceptor and retry setting.
 */
package com.vellenix.plus.mobile

import com.vellenix.plus.AppHttpClientFactory
import com.vellenix.plus.TheFullTvApp
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cliente HTTP central do aplicativo.
 *
 * Além de compartilhar o cliente OkHttp, aplica um interceptor de rede
 * que remove headers de autenticação das requisições destinadas à API retro.
 */
object AppHttp {
    /**
     * As a network interceptor it runs on each request actually sent, including followed
     * redirects, and drops X-API-Token and Authorization before sending.
     */
    private val retroApiNetworkInterceptor = Interceptor { chain ->
        val request = chain.request()
        val isRetroApi = RetroApiSmartCache.isRetroApiUrl(request.url.toString())

        val safeRequest: Request = if (isRetroApi) {
            request.newBuilder()
                .removeHeader("X-API-Token")
                .removeHeader("Authorization")
                .build()
        } else {
            request
        }

        chain.proceed(safeRequest)
    }

    val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createClient()
    }

    /**
     * Evaluated on every read; if BaseUrl throws, callers get an empty string instead of an
     * exception.
     */
    val APP_TOKEN: String
        get() = try {
            BaseUrl.getAppToken()
        } catch (_: Throwable) {
            ""
        }

    fun newBuilder(): OkHttpClient.Builder {
        // If getting the app context or the factory builder throws, a plain builder is used; the
        // interceptor and retry flag are added in both cases.
        val builder = try {
            AppHttpClientFactory.newBuilder(TheFullTvApp.instance.applicationContext)
        } catch (_: Throwable) {
            OkHttpClient.Builder()
        }

        return builder
            .addNetworkInterceptor(retroApiNetworkInterceptor)
            .retryOnConnectionFailure(true)
    }

    fun createClient(
        connectTimeoutSeconds: Long = 15L,
        readTimeoutSeconds: Long = 20L,
        writeTimeoutSeconds: Long = 20L
    ): OkHttpClient {
        return newBuilder()
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
            .build()
    }

    fun requestBuilder(url: String): Request.Builder {
        return Request.Builder().url(url)
    }
}
