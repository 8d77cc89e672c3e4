package com.vellenix.plus

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Programa do get_short_epg / get_simple_data_table como o servidor Xtream envia: title e
 * description em base64, horários em texto e em epoch (texto ou número).
 */
data class EpgListing(
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("id")
    val id: String? = null,

    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName(value = "epg_id", alternate = ["epgId"])
    val epgId: String? = null,

    @SerializedName("title")
    val title: String? = null,

    @SerializedName(value = "start", alternate = ["start_time", "startTime"])
    val start: String? = null,

    @SerializedName(value = "end", alternate = ["stop", "end_time", "endTime"])
    val end: String? = null,

    @SerializedName(value = "description", alternate = ["desc"])
    val description: String? = null,

    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName(value = "start_timestamp", alternate = ["startTimestamp"])
    val startTimestamp: String? = null,

    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName(value = "stop_timestamp", alternate = ["end_timestamp", "stopTimestamp"])
    val stopTimestamp: String? = null,

    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName("now_playing")
    val nowPlaying: Int? = null,

    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName("has_archive")
    val hasArchive: Int? = null
)
