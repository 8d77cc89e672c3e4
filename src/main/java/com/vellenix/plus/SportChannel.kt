/*
 * Sport channel data, where url and logo are read-only aliases of streamUrl and imgUrl.
 */
package com.vellenix.plus

data class SportChannel(
    val nome: String,
    val imgUrl: String,
    val streamUrl: String = "",
    val epg: String = "",
    val liveItem: LiveItem? = null
) {
    val url: String get() = streamUrl
    val logo: String get() = imgUrl
}
