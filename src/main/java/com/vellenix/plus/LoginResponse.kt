/*
 * Gson model of a login reply, with nullable user and server sections.
 */
package com.vellenix.plus

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)
