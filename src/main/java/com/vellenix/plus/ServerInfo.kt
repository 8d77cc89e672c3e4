/*
 * Describes server details read from JSON by Gson, with each property bound by @SerializedName to
 * its snake_case key. Only url has no default, so it is the one argument that must be passed when
 * the class is built in code.
 */
package com.vellenix.plus

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class ServerInfo(
    @SerializedName("url") val url: String?,
    @SerializedName("port") val port: String? = null,
    @SerializedName("https_port") val httpsPort: String? = null,
    @SerializedName("rtmp_port") val rtmpPort: String? = null,
    @SerializedName("server_protocol") val serverProtocol: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("xui") val xui: String? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("version") val version: String? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("revision") val revision: String? = null,
    @JsonAdapter(LenientLongTypeAdapter::class)
    @SerializedName("timestamp_now") val timestampNow: Long? = null,
    @SerializedName("time_now") val timeNow: String? = null
)
