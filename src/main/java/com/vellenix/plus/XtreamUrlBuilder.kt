/*
 * Forwards each URL request unchanged to XtreamEndpoint, adding default arguments such as playlist
 * type "m3u_plus" and output "mpegts". It also has one local helper, splitAction, which breaks an
 * action string into a name and its parameters.
 */
package com.vellenix.plus

/**
 * Delegates URL building to [XtreamEndpoint].
 */
object XtreamUrlBuilder {
    fun playerApi(
        host: String,
        user: String,
        pass: String,
        action: String? = null,
        extraParams: Map<String, String> = emptyMap()
    ): String = XtreamEndpoint.playerApi(host, user, pass, action, extraParams)

    fun getPlaylist(
        host: String,
        user: String,
        pass: String,
        type: String = "m3u_plus",
        output: String? = "mpegts"
    ): String = XtreamEndpoint.playlist(host, user, pass, type, output)

    fun stream(
        host: String,
        user: String,
        pass: String,
        kind: String,
        streamId: String,
        extension: String? = null
    ): String = XtreamEndpoint.stream(host, user, pass, kind, streamId, extension)

    fun legacyXuiLiveStream(
        host: String,
        user: String,
        pass: String,
        streamId: String,
        extension: String? = null
    ): String = XtreamEndpoint.legacyXuiLiveStream(host, user, pass, streamId, extension)

    fun resolve(host: String, user: String = "", pass: String = ""): XtreamEndpoint.Connection =
        XtreamEndpoint.resolve(host, user, pass)

    /** Splits a raw action into the action name and its trailing `key=value` parameters. */
    fun splitAction(rawAction: String): Pair<String, Map<String, String>> {
        // Blank segments, such as those from doubled or trailing ampersands, are dropped; the
        // first remaining segment is taken as the action name.
        val parts = rawAction.split('&').map { it.trim() }.filter { it.isNotBlank() }
        val action = parts.firstOrNull().orEmpty()
        val params = linkedMapOf<String, String>()
        parts.drop(1).forEach { part ->
            val idx = part.indexOf('=')
            // Requiring idx > 0 drops segments that have no "=" or start with "=". For example,
            // "get_series_info&series_id=42&=x&flag" yields ("get_series_info", {series_id=42}).
            if (idx > 0) {
                val key = part.substring(0, idx).trim()
                val value = part.substring(idx + 1).trim()
                // A repeated key overwrites the earlier value but keeps its first position in the
                // linked map.
                if (key.isNotBlank()) params[key] = value
            }
        }
        return action to params
    }
}
