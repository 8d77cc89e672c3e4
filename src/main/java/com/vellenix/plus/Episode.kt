/*
 * Gson model for one series episode. Alternate key names let payloads that use different field
 * names fill the same properties.
 */
package com.vellenix.plus

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * id, season and episode number go through the named adapters instead of Gson's default
 * conversion. Every property is nullable, so a missing key leaves it null.
 */
data class Episode(
    @SerializedName(value = "id", alternate = ["episode_id"])
    @JsonAdapter(LenientStringTypeAdapter::class)
    val id: String?,
    @SerializedName("season")
    @JsonAdapter(LenientIntTypeAdapter::class)
    val season: Int?,
    @SerializedName(value = "episode_num", alternate = ["episode", "episodeNumber"])
    @JsonAdapter(LenientIntTypeAdapter::class)
    val episodeNum: Int?,
    @SerializedName(value = "title", alternate = ["name"])
    val title: String?,
    @SerializedName(value = "container_extension", alternate = ["extension"])
    val containerExtension: String?,
    @SerializedName("info")
    val info: EpisodeInfo?
)
