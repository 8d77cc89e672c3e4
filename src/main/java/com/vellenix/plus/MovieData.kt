/*
 * Gson model of one movie entry; each field accepts its main JSON key or any listed alternate.
 */
package com.vellenix.plus

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class MovieData(
    @SerializedName(value = "stream_id", alternate = ["movie_id", "id"])
    @JsonAdapter(LenientIntTypeAdapter::class) 
    val streamId: Int,
    @SerializedName(value = "container_extension", alternate = ["extension"]) val containerExtension: String?,
    @SerializedName("name") val name: String?
)
