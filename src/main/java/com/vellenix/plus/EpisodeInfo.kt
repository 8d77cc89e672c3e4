/*
 * Gson model for an episode's info block. Image and plot accept several alternate keys, while
 * duration and rating are kept as raw strings without parsing.
 */
package com.vellenix.plus

import com.google.gson.annotations.SerializedName

/**
 * When several alternate image keys appear in one object, Gson keeps the value it reads last.
 */
data class EpisodeInfo(
    @SerializedName(
        value = "movie_image",
        alternate = ["cover", "stream_icon", "cover_big", "poster", "image", "thumbnail", "icon"]
    )
    val movieImage: String?,
    @SerializedName(value = "plot", alternate = ["description", "overview"])
    val plot: String?,
    @SerializedName("duration")
    val duration: String?,
    @SerializedName("rating")
    val rating: String?
)
