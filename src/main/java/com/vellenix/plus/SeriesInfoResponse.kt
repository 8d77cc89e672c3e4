/*
 * Wraps a series detail reply: its info plus string-keyed episode lists, both nullable.
 */
package com.vellenix.plus

import com.google.gson.annotations.SerializedName

data class SeriesInfoResponse(
    @SerializedName("info")
    val info: SeriesInfo?,
    @SerializedName("episodes")
    val episodes: Map<String, List<Episode>>?
)
