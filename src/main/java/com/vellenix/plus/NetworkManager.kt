/*
 * Builds the HTTP stack for Xtream calls: an API client and a streaming client. Both send the same
 * fixed headers, and only the API client gets the retry and fallback interceptor. The constructor
 * first loads the saved DNS entries into DnsManager, which the interceptor later asks for a
 * fallback. getXtreamApi wraps the API client in a Retrofit service for one base URL.
 */
package com.vellenix.plus

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkManager(
    private val context: Context,
    private val dnsManager: DnsManager = DnsManager(context)
) {
    private val tag = "NetworkManager"

    init {
        // Loads the saved primary DNS followed by its extra list into DnsManager; runCatching
        // swallows any exception, so construction still succeeds.
        runCatching {
            val accounts = AuthSessionManager.getSavedCredentials(context.applicationContext)
            dnsManager.setDnsList(listOf(accounts.dns) + accounts.dnsList)
        }
    }

    /**
     * API calls are capped at 32 concurrent requests, 8 per host; streaming has its own dispatcher
     * with twice those limits, so the two do not share queues.
     */
    private val apiDispatcher = Dispatcher().apply {
        maxRequests = 32
        maxRequestsPerHost = 8
    }
    private val streamingDispatcher = Dispatcher().apply {
        maxRequests = 64
        maxRequestsPerHost = 16
    }

    /**
     * header() replaces any value the caller already set for these names on every request.
     */
    private val headerInterceptor = Interceptor { chain ->
        val original = chain.request()
        val request = original.newBuilder()
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .header("Accept", "application/json, text/plain, */*")
            .header("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7")
            .header("Connection", "keep-alive")
            .header("Cache-Control", "no-cache")
            .build()
        chain.proceed(request)
    }

    private val apiRetryInterceptor = Interceptor { chain ->
        executeXtreamRequestWithRetry(chain)
    }

    // Retries throttled (429/503) or failed calls; after repeated failures switches to an
    // alternate base URL or a fallback DNS and starts the retry count over.
    private fun executeXtreamRequestWithRetry(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val triedUrls = mutableSetOf<String>()
        triedUrls.add(request.url.toString())

        // Each pass of the outer loop tries one URL, and breaking out of the inner loop starts
        // attempt at 0 again for the new URL.
        while (true) {
            var attempt = 0
            while (true) {
                try {
                    val response = chain.proceed(request)
                    // Any status other than 429 or 503 is returned at once; a throttled response
                    // is also returned once attempt reaches 3.
                    if ((response.code != 429 && response.code != 503) || attempt >= 3) return response
                    val retryAfter = response.header("Retry-After")?.trim()?.toLongOrNull()
                    response.close()
                    // Retry-After seconds become milliseconds held between 500 and 12000, so 30
                    // becomes 12000; without it the waits are 1000, 2000 and 4000 ms.
                    val waitMs = retryAfter?.times(1000L)?.coerceIn(500L, 12_000L)
                        ?: ((1_000L shl attempt.coerceAtMost(3)).coerceAtMost(8_000L))
                    attempt++
                    Thread.sleep(waitMs)
                } catch (e: Exception) {
                    // A cancelled call or an interrupted wait is passed straight to the caller.
                    if (e is InterruptedException || chain.call().isCanceled()) throw e
                    // Exceptions share the attempt counter with throttled retries; after an
                    // exception, attempts 1 and 2 wait 1200 and 2400 ms.
                    attempt++
                    if (attempt < 3) {
                        val backoff = (attempt * 1_200L).coerceAtMost(4_500L)
                        Thread.sleep(backoff)
                        continue
                    }
                    // Takes the first alternate base whose rebased URL is not blank and not yet
                    // tried; triedUrls keeps the loop from cycling between bases.
                    val fallbackBase = XtreamEndpoint.candidateBases(request.url.toString())
                        .asSequence()
                        .map { XtreamEndpoint.rebaseRequestUrl(request.url.toString(), it) }
                        .firstOrNull { it.isNotBlank() && !triedUrls.contains(it) }
                    if (!fallbackBase.isNullOrBlank()) {
                        triedUrls.add(fallbackBase)
                        request = request.newBuilder().url(fallbackBase).build()
                        break
                    }
                    // DnsManager's fallback is asked for only when no untried alternate base is
                    // left.
                    if (dnsManager.fallback()) {
                        val newDns = dnsManager.getCurrentDns().orEmpty()
                        val rebased = XtreamEndpoint.rebaseRequestUrl(request.url.toString(), newDns)
                        if (rebased.isNotBlank() && triedUrls.add(rebased)) {
                            Log.i(tag, "Fallback Xtream para ${XtreamEndpoint.normalizeBase(newDns)}")
                            request = request.newBuilder().url(rebased).build()
                            break
                        }
                    }
                    // With no new base and no new DNS URL, the last exception goes to the caller.
                    throw e
                }
            }
        }
    }

    /**
     * The header interceptor runs before the retry one, so the retried and rebased requests are
     * built from a request that already has the headers.
     */
    val okHttpClient: OkHttpClient = AppHttpClientFactory.newXtreamBuilder(context.applicationContext)
        .dispatcher(apiDispatcher)
        .connectionPool(ConnectionPool(10, 5, TimeUnit.MINUTES))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .addInterceptor(headerInterceptor)
        .addInterceptor(apiRetryInterceptor)
        .build()

    /**
     * Unlike the API client, this client has no retry interceptor, a shorter 60 s read timeout and
     * a pool of 20 idle connections.
     */
    val streamingOkHttpClient: OkHttpClient = AppHttpClientFactory.newXtreamBuilder(context.applicationContext)
        .dispatcher(streamingDispatcher)
        .connectionPool(ConnectionPool(20, 5, TimeUnit.MINUTES))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .addInterceptor(headerInterceptor)
        .build()

    fun getXtreamApi(baseUrl: String): XtreamApiService {
        val normalized = XtreamEndpoint.normalizeBase(baseUrl)
        if (normalized.isBlank()) throw IllegalArgumentException("DNS Xtream vazia")
        // Retrofit needs a base URL that ends in '/', so one is added; a blank normalized base is
        // rejected just above.
        val finalBase = if (normalized.endsWith('/')) normalized else "$normalized/"
        // A new Retrofit is built on every call, and each one uses okHttpClient and so gets its
        // retry handling.
        return Retrofit.Builder()
            .baseUrl(finalBase)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(XtreamApiService::class.java)
    }
}
