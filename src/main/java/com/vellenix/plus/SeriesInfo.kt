/*
 * Holds one series' detail metadata as Gson reads it, and any field can stay null when its key is
 * missing.
 */
package com.vellenix.plus

import com.google.gson.annotations.SerializedName

/**
 * Gson fills cover, plot and releaseDate from the main key or any of its alternate keys, so
 * differently named feeds still populate them, and backdropPath must be a JSON array of strings.
 */
data class SeriesInfo(
    @SerializedName("name")
    val name: String?,
    @SerializedName(value = "cover", alternate = ["stream_icon", "movie_image", "cover_big", "poster", "image", "thumbnail", "icon"])
    val cover: String?,
    @SerializedName(value = "plot", alternate = ["description", "overview"])
    val plot: String?,
    @SerializedName("cast")
    val cast: String?,
    @SerializedName("director")
    val director: String?,
    @SerializedName("genre")
    val genre: String?,
    @SerializedName(value = "releaseDate", alternate = ["release_date", "releasedate"])
    val releaseDate: String?,
    @SerializedName("rating")
    val rating: String?,
    @SerializedName("backdrop_path")
    val backdropPath: List<String>?
)
