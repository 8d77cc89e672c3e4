package com.vellenix.plus.mobile

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Cliente das chamadas à API Xtream (player_api.php) nas telas de detalhes: parte do AppHttp,
 * com leitura mais longa porque get_series_info pode trazer respostas grandes.
 */
object MobileApiClient {
    val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AppHttp.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
