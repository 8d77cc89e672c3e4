package com.vellenix.plus

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource

/**
 * Fonte de dados do ExoPlayer para as reproduções da TV (player ativo, warm e VOD pré-carregado):
 * HTTP com timeouts do chamador e redirecionamentos entre http/https; outros esquemas (file,
 * content, asset) passam pelo DefaultDataSource.
 */
object PlaybackDataSourceFactory {
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    fun create(
        context: Context,
        connectTimeoutMs: Int = 15_000,
        readTimeoutMs: Int = 20_000
    ): DataSource.Factory {
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(connectTimeoutMs)
            .setReadTimeoutMs(readTimeoutMs)
        return DefaultDataSource.Factory(context.applicationContext, http)
    }
}
