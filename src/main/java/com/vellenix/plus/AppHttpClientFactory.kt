package com.vellenix.plus

import android.content.Context
import okhttp3.OkHttpClient

/**
 * Builders OkHttp do app. Todos partem de um cliente base único, então dividem pool de conexões
 * e dispatcher; cada chamador acrescenta os próprios timeouts e interceptors.
 */
object AppHttpClientFactory {
    @Volatile private var base: OkHttpClient? = null

    private fun baseClient(): OkHttpClient = base ?: synchronized(this) {
        base ?: OkHttpClient.Builder()
            .dns(DnsAppResolver)
            .retryOnConnectionFailure(true)
            .build().also { base = it }
    }

    /** Painel, imagens e APIs auxiliares. */
    fun newBuilder(context: Context): OkHttpClient.Builder = baseClient().newBuilder()

    /** Servidor Xtream: segue redirecionamentos (inclusive http <-> https). */
    fun newXtreamBuilder(context: Context): OkHttpClient.Builder = newBuilder(context)
        .followRedirects(true)
        .followSslRedirects(true)
}
