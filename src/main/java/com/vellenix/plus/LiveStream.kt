/*
 * A Gson model for one live channel. Each field accepts several JSON key names, so payloads with
 * different shapes fill the same object.
 */
package com.vellenix.plus

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * If more than one accepted key for a field is present, Gson keeps the last one it reads; streamId
 * and categoryId go through custom type adapters.
 */
data class LiveStream(
    @SerializedName(value = "name", alternate = ["title", "stream_name", "stream_display_name"])
    val name: String,

    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName(value = "stream_id", alternate = ["id", "num"])
    val streamId: Int,

    @SerializedName(value = "stream_icon", alternate = ["logo", "icon", "thumbnail", "cover"])
    val streamIcon: String?,

    @SerializedName("epg_channel_id")
    val epgChannelId: String? = null,

    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id")
    val categoryId: String? = null,

    @SerializedName(value = "category_name", alternate = ["group", "group-title"])
    val categoryName: String? = null,

    @SerializedName(value = "direct_source", alternate = ["source", "stream_url", "url"])
    val directSource: String? = null
)
