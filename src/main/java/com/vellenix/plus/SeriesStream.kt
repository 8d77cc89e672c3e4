/*
 * Maps one series entry from a catalogue list and accepts several alternate key names for the
 * title, id, cover and category.
 */
package com.vellenix.plus

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * seriesId and categoryId are read through their named custom adapters, not Gson's defaults. name
 * is non-null in Kotlin, but Gson still leaves it null when no title key is present.
 */
data class SeriesStream(
    @SerializedName(value = "name", alternate = ["title", "series_name"])
    val name: String,
    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName(value = "series_id", alternate = ["stream_id", "id", "num"])
    val seriesId: Int,
    @SerializedName(value = "cover", alternate = ["stream_icon", "movie_image", "cover_big", "poster", "image", "thumbnail", "icon", "logo"])
    val cover: String?,
    @SerializedName("backdrop_path")
    val backdropPath: List<String>? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id")
    val categoryId: String? = null,
    @SerializedName(value = "category_name", alternate = ["group", "group-title"])
    val categoryName: String? = null
)
