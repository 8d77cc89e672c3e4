/*
 * Builds Xtream request URLs by passing every argument unchanged to XtreamEndpoint, renaming host
 * to base only for the player API call. It also parses raw action strings into an action name plus
 * extras. The builder methods hold no state, so they can be called in any order. splitAction works
 * on its own, and its result can feed playerApi's action and extras parameters.
 */
package com.vellenix.plus.mobile

import com.vellenix.plus.XtreamEndpoint

/**
 * Facade that delegates Xtream URL construction to [XtreamEndpoint].
 */
object XtreamUrlBuilder {
    fun playerApi(
        host: String,
        user: String,
        pass: String,
        action: String? = null,
        extras: Map<String, String?> = emptyMap(),
    ): String = XtreamEndpoint.playerApi(
        base = host,
        user = user,
        pass = pass,
        action = action,
        extras = extras,
    )

    /**
     * By default this asks for the m3u_plus playlist type with mpegts output; output is nullable
     * and is forwarded as given.
     */
    fun getPlaylist(
        host: String,
        user: String,
        pass: String,
        type: String = "m3u_plus",
        output: String? = "mpegts",
    ): String = XtreamEndpoint.playlist(host, user, pass, type, output)

    fun stream(
        host: String,
        user: String,
        pass: String,
        kind: String,
        streamId: String,
        extension: String? = null,
    ): String = XtreamEndpoint.stream(host, user, pass, kind, streamId, extension)

    fun legacyXuiLiveStream(
        host: String,
        user: String,
        pass: String,
        streamId: String,
        extension: String? = null,
    ): String = XtreamEndpoint.legacyXuiLiveStream(host, user, pass, streamId, extension)

    /**
     * Splits a raw action into its leading action name and the `key=value` extras that follow it.
     */
    fun splitAction(rawAction: String): Pair<String, Map<String, String>> {
        // Blank segments are dropped, so "get_vod_streams&&category_id=5&" yields only the parts
        // get_vod_streams and category_id=5.
        val parts = rawAction.split('&').map { it.trim() }.filter { it.isNotBlank() }
        // Empty or all-blank input gives an empty action name and no extras.
        val action = parts.firstOrNull().orEmpty()
        val extras = mutableMapOf<String, String>()

        parts.drop(1).forEach { token ->
            val idx = token.indexOf('=')
            // Tokens with no '=' or a leading '=' (empty key) are skipped. Text after the first
            // '=' is kept whole, so "a=b=c" maps a to "b=c", and a repeated key keeps its last
            // value.
            if (idx > 0) {
                val key = token.substring(0, idx).trim()
                val value = token.substring(idx + 1).trim()
                extras[key] = value
            }
        }

        return action to extras
    }

}
