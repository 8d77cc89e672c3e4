/*
 * Gson model for a short EPG reply whose listings may arrive under several keys, or be null.
 */
package com.vellenix.plus

import com.google.gson.annotations.SerializedName
import com.vellenix.plus.EpgManager.EpgListing

data class ShortEpgResponse(
    @SerializedName(value = "epg_listings", alternate = ["epgListings", "listings", "data"])
    val epgListings: List<EpgListing>?
)
