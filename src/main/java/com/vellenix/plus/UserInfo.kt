package com.vellenix.plus

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * The user_info block of the Xtream auth answer. Every field is nullable, so a missing key leaves null.
 */
data class UserInfo(
    @SerializedName("username") val username: String? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("auth") val auth: String? = null,
    @SerializedName("status") val status: String? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("exp_date") val expDate: String? = null
)
